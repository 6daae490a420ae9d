/*
 * Lets the user browse folders, starting from MainActivity.session.directorioRaiz, and pick a
 * .canav file. verArchivosDirectorio builds two parallel lists, display names and full paths, so
 * that a tapped position indexes the path list. The click handler set up by registrarEventos works
 * in two ways: for a tapped directory it calls verArchivosDirectorio again; for a .canav file it
 * stores the file's folder back into the session and hands the absolute path to CompetenciaInicio.
 * Errors go to logcat and, through LogError, to a text file on external storage.
 */
package com.alvilia.canav;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
*
*
* Aqui mostramos las carpetas y los archivos .canav del directorio elegido para abrir una competencia
*
*
* */
public class CompetenciaArchivo extends AppCompatActivity{

    String Nombre_archivo_error = "Error_log.txt";  //Aqui indicamos el nombre del archivo para registrar los errores por escrito

    private ArrayAdapter<String> adaptador;
    private List<String> listaNombresArchivos;
    private List<String> listaRutasArchivos;
    private ListView listadoArchivo;
    private TextView carpetaActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competencia_archivo);

        try {
            carpetaActual = (TextView) findViewById(R.id.txt_ruta_actual);
            listadoArchivo = (ListView) findViewById(R.id.txt_lista_archivos);
            // The listener only reads listaRutasArchivos when a click happens, so registering it
            // before the first listing is enough.
            registrarEventos();

            listadoArchivo.setClickable(true);
            // The click handler sets this field to the folder of the chosen file before this
            // screen finishes.
            verArchivosDirectorio(MainActivity.session.directorioRaiz);

        } catch (Exception e){
            Log.e("onCreate()", e.toString() + " | " + e.getMessage());
            LogError("onCreate()", e.toString() + " | " + e.getMessage());
        }
    }

    //Aqui listamos las carpetas y los archivos .canav del directorio indicado, ocultando los que empiezan con "."
    private void verArchivosDirectorio(String rutaDirectorio) {
        try {
            File directorioActual = new File(rutaDirectorio);
            // listFiles returns null when the path is not a readable directory; then a toast is
            // shown and the current lists and adapter stay as they were.
            File[] listaArchivos = directorioActual.listFiles();

            if (listaArchivos == null) {
                Toast.makeText(getApplicationContext(), "Directorio no accesible. Verificar permisos de la aplicacion.", Toast.LENGTH_SHORT).show();
            } else {
                carpetaActual.setText("Estas en: " + rutaDirectorio);
                listaNombresArchivos = new ArrayList<String>();
                listaRutasArchivos = new ArrayList<String>();

                int x = 0;
                // Every folder except the exact path "/storage" gets a "../" entry paired with its
                // parent path; x records that the name list already holds this entry.
                if (!rutaDirectorio.equals("/storage")) {
                    listaNombresArchivos.add("../");
                    listaRutasArchivos.add(directorioActual.getParent());
                    x = 1;
                }

                for (File archivo : listaArchivos) {
                    if (archivo.isFile()) {
                        // A file is kept only if ".canav" occurs after position 0 and the name
                        // does not start with ".", so "ruta.canav" is kept while ".canav" and
                        // "notas.txt" are not. Directories are kept unless their name starts with
                        // ".".
                        if(archivo.getName().indexOf(".canav") > 0 && archivo.getName().indexOf(".") != 0)
                            listaRutasArchivos.add(archivo.getPath());
                    }else if (archivo.getName().indexOf(".") != 0) {
                        listaRutasArchivos.add(archivo.getPath());
                    }
                }

                // The sort is case-insensitive on the full path, so folders and files appear mixed
                // in one alphabetical order.
                Collections.sort(listaRutasArchivos, String.CASE_INSENSITIVE_ORDER);

                // Names are added for paths from index x on, so both lists end up the same size
                // and a click position selects the matching path; folder names get a leading "/".
                for (int i = x; i < listaRutasArchivos.size(); i++) {
                    File f = new File(listaRutasArchivos.get(i));
                    if (f.isFile()) {
                        listaNombresArchivos.add(f.getName());
                    }else {
                        listaNombresArchivos.add("/" + f.getName());
                    }
                }
                // Only a directory with no entries at all gets the placeholder. Its path is the
                // current folder, so tapping it lists the same folder again.
                if (listaArchivos.length < 1) {
                    listaNombresArchivos.add("No hay ningun archivo");
                    listaRutasArchivos.add(rutaDirectorio);
                }

                adaptador = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, listaNombresArchivos);
                listadoArchivo.setAdapter(adaptador);
            }

        } catch (Exception e){
            Log.e("verArchivosDirectorio()", e.toString() + " | " + e.getMessage());
            LogError("verArchivosDirectorio()", e.toString() + " | " + e.getMessage());
        }
    }

    //Aqui registramos los eventos para cuando hacemos click en cada archivo para abrirlo en "CompetenciaInicio.class" o nos muestre otra lista de archivos recorriendo las carpetas
    private void registrarEventos(){
        try {
            listadoArchivo.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    File archivoAdjunto = new File(listaRutasArchivos.get(position));

                    if (archivoAdjunto.isFile()) {
                        if (archivoAdjunto.getName().indexOf(".canav") > 0) {
                            // The chosen file's folder is stored in the session and Save() is
                            // called before CompetenciaInicio starts with the absolute path in the
                            // "archivo" extra; finish() then closes this screen.
                            MainActivity.session.directorioRaiz = archivoAdjunto.getParent();
                            MainActivity.session.Save();
                            Intent intento_nuevo = new Intent(CompetenciaArchivo.this, CompetenciaInicio.class);
                            intento_nuevo.putExtra("archivo",archivoAdjunto.getAbsolutePath());
                            CompetenciaArchivo.this.startActivity(intento_nuevo);
                            CompetenciaArchivo.this.finish();
                        }
                    }else{
                        // Anything that is not a file, including the "../" entry and the
                        // placeholder, is listed again as a directory.
                        verArchivosDirectorio(listaRutasArchivos.get(position));
                    }
                }
            });

        } catch (Exception e){
            Log.e("registrarEventos()", e.toString() + " | " + e.getMessage());
            LogError("registrarEventos()", e.toString() + " | " + e.getMessage());
        }
    }

    //Esta funcion utilizaremos para cuando detectemos algun error dentro de las funciones, nos ayudara a ver donde han surgido los posibles errores en dicha funcion y con que detalle.
    private void LogError(String funcion, String detalle) {
        // Appends "funcion<TAB>detalle" plus CR LF to Error_log.txt at the external storage root,
        // creating the file empty first if needed; an IOException is only written to logcat.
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
}
