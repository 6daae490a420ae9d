/*
 * Shows a read-only list of waypoints handed over by the launching screen, each marked with a good
 * or bad icon, and offers one button that closes the screen. onCreate copies the pilot, key,
 * category, stage and file extras into fields. It then reads a "wp_total" count and one
 * semicolon-separated "wp<i>" extra per waypoint, turns them into Weather rows and hands them to a
 * WeatherAdapter. Failures are written to logcat and appended by LogError to a text file on
 * external storage.
 */
package com.alvilia.canav;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CompetenciaControl extends AppCompatActivity implements View.OnClickListener {

    private ArrayAdapter<String> adaptador;
    String data_wp,data_numero,data_clave,data_categoria,data_etapa,data_archivo,data_nom,data_estado;
    ImageButton boton_principal;
    ListView listadoWp;
    /**
     * Name of the file in the external storage root that LogError appends to.
     */
    String Nombre_archivo_error="Error_log.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competencia_control);

        data_numero=getIntent().getStringExtra("numero");
        data_clave=getIntent().getStringExtra("clave");
        data_categoria=getIntent().getStringExtra("categoria");
        data_etapa=getIntent().getStringExtra("etapa");
        data_archivo=getIntent().getStringExtra("archivo");

        boton_principal=(ImageButton)findViewById(R.id.btn_principal);
        boton_principal.setOnClickListener(this);


        try{
            String[] datos;
            data_wp=getIntent().getStringExtra("wp_total");
            List<Weather> data = new ArrayList<Weather>();
            // The count is parsed on every pass; a missing or non-numeric wp_total throws before
            // any row is built, and the catch below leaves the list without an adapter.
            for(int i=0;i<Integer.valueOf(data_wp);i++){
                datos=getIntent().getStringExtra("wp"+i).split(";");
                // The label joins field 0, field 3 with its first 11 characters dropped, and field
                // 4 plus "m". A waypoint with fewer than five fields, or a field 3 shorter than 11
                // characters, throws. The adapter is set only after the loop, so then no rows are
                // shown at all.
                data_nom=datos[0]+" "+datos[3].substring(11)+" "+datos[4] +"m";
                data_estado=datos[2];
                // Only the exact text "false" in field 2 gets the wp_mal icon; any other value
                // gets wp_bien.
                if(data_estado.equals("false"))
                    data.add(new Weather(R.drawable.wp_mal, data_nom));
                else
                    data.add(new Weather(R.drawable.wp_bien, data_nom));

            }
            WeatherAdapter adapter = new WeatherAdapter(this, data);
            listadoWp=(ListView)findViewById(R.id.txt_lista_wp);

            listadoWp.setAdapter(adapter);
        }
        catch(Exception e){
            Log.e("onCreate()", e.toString()+" | "+e.getMessage());
            LogError("onCreate()", e.toString());
        }
    }

    private void LogError(String funcion,String detalle){
        try
        {
            File tarjeta= Environment.getExternalStorageDirectory();
            File file  = new File(tarjeta.getAbsolutePath(), Nombre_archivo_error);
            if(!file.exists())
            {
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file));
                osw.flush();osw.close();
            }
            FileWriter fWriter;
            fWriter = new FileWriter(file,true);
            // One entry per line: the function name, a tab, the detail, then CRLF.
            fWriter.write(funcion+"\t" + detalle+"\r\n");
            fWriter.flush();
            fWriter.close();
        }
        catch (IOException e) {
            // I/O errors only reach logcat, so LogError never throws back into the catch blocks
            // that call it.
            Log.d("LogError()",e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_principal:
                    finish();
                    break;
            }
        }catch (Exception e){Log.d("onClick()",e.toString());LogError("onClick()",e.toString());}
    }
}
