/*
 * Shows a start screen with the app title and its installed version. Each of the two buttons loads
 * the saved Session from external storage into a static field and then opens a different
 * competition screen.
 */
package com.alvilia.canav;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The field is static, so screens opened from here can share the loaded session as
     * MainActivity.session; it is null until a button is pressed.
     */
    static Session session;
    TextView main_titulo;
    ImageButton boton_competencia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        main_titulo=(TextView)findViewById(R.id.titulo);
        // If the package lookup fails, only the stack trace is printed and the title keeps its
        // layout text.
        try {
            main_titulo.setText("CANAV App "+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boton_competencia=(ImageButton)findViewById(R.id.boton_competencia);
        boton_competencia.setOnClickListener(this);
        findViewById(R.id.boton_archivo_solo).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.boton_competencia:
            case R.id.boton_archivo_solo:
                // The session is reloaded on every press, which picks up what other screens saved;
                // if the file is missing or unreadable, Load returns a fresh default Session.
                session = Session.Load(Environment.getExternalStorageDirectory().getAbsolutePath()+"/canav_app_session");
                Log.e("Vers:",String.valueOf(Build.VERSION.SDK_INT));
                // boton_competencia opens CompetenciaArchivo, and boton_archivo_solo opens
                // CompetenciaArchivoSolo.
                Intent intent = new Intent(this,v.getId()==R.id.boton_competencia?CompetenciaArchivo.class:CompetenciaArchivoSolo.class);
                startActivity(intent);
                break;
            default:break;
        }
    }

}
