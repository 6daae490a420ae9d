/*
 * Opens a competition file whose name is typed in. onCreate shows the external storage root in
 * Ruta, and onClick joins that text, "/" and the typed name into a path. An existing file whose
 * name contains ".canav" after position 0 is passed as the "archivo" extra to CompetenciaInicio,
 * and then this screen finishes; the other cases only show a toast. Errors in onClick go to logcat
 * and, through LogError, to a text file on external storage.
 */
package com.alvilia.canav;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/*
*
*
* Permite abrir un archivo .canav indicando su nombre dentro del almacenamiento externo.
*
*
* */
public class CompetenciaArchivoSolo extends AppCompatActivity implements View.OnClickListener {

    String Nombre_archivo_error = "Error_log.txt";  //Aqui indicamos el nombre del archivo para registrar los errores por escrito

    EditText Archivo;
    TextView Ruta;
    Button Boton_archivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competencia_archivo_solo);

        Archivo = (EditText) findViewById(R.id.txt_ruta_archivo);
        Ruta = (TextView) findViewById(R.id.txt_ruta_actual);
        Boton_archivo = (Button) findViewById(R.id.btn_archivo_nuevo);
        Boton_archivo.setOnClickListener(this);
        // onClick reads back the path shown here as the folder, so the typed name must be relative
        // to the external storage root.
        Ruta.setText(Environment.getExternalStorageDirectory().getPath());
    }

    //Esta funcion utilizaremos para cuando detectemos algun error dentro de las funciones, nos ayudara a ver donde han surgido los posibles errores en dicha funcion y con que detalle.
    private void LogError(String funcion, String detalle) {
        // Appends one "funcion<TAB>detalle" line ended by CR LF to Error_log.txt at the external
        // storage root, creating the file empty first; an IOException is only written to logcat.
        try {
            File tarjeta = Environment.getExternalStorageDirectory();
            File file = new File (tarjeta.getAbsolutePath(), Nombre_archivo_error);

            if (!file.exists()) {
                OutputStreamWriter fout=
                        new OutputStreamWriter(
                                new FileOutputStream(file));
                fout.flush();
                fout.close();
            }

            FileWriter fWriter = new FileWriter(file,true);
            fWriter.write(funcion + "\t" + detalle + "\r\n");
            fWriter.flush();
            fWriter.close();

        } catch (IOException ioe) {
            Log.d("LogError()", ioe.toString());
        }
    }

    //Al hacer click en "btn_archivo_nuevo" abrimos el archivo .canav indicado dentro de la ruta mostrada en "txt_ruta_actual"
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_archivo_nuevo:
                    // Only a completely empty field is rejected; a name made of spaces goes on to
                    // the file check.
                    if (Archivo.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "Debe ingresar el nombre del archivo.", Toast.LENGTH_LONG).show();
                    } else {
                        File archivoAAbrir = new File(Ruta.getText() + "/" + Archivo.getText());

                        // isFile is false both for a missing path and for a directory, so a folder
                        // name also reports "No se encontró el archivo.".
                        if(archivoAAbrir.isFile()) {
                            Toast.makeText(getApplicationContext(), "Has seleccionado el archivo: " + Ruta.getText() + "/" + Archivo.getText(), Toast.LENGTH_LONG).show();
                            // The selection toast appears before the extension test, so
                            // "datos.txt" shows it and then the extension error; ".canav" alone
                            // also fails, because indexOf returns 0.
                            if(archivoAAbrir.getName().indexOf(".canav") > 0) {
                                Intent intento_nuevo = new Intent(this, CompetenciaInicio.class);
                                // The extra is the same joined string used for the check, not a
                                // path taken from the File object.
                                intento_nuevo.putExtra("archivo",Ruta.getText() + "/" + Archivo.getText());
                                startActivity(intento_nuevo);
                                CompetenciaArchivoSolo.this.finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "La extensión del archivo debe ser .canav.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "No se encontró el archivo.", Toast.LENGTH_LONG).show();
                        }
                    }
                break;
            }
        }catch(Exception e){
            Log.d("onClick()", e.toString());
            LogError("onClick()",e.toString() + " " + e.getLocalizedMessage());
        }
    }
}
