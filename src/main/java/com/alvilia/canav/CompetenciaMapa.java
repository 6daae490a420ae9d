/*
 * Draws a small map of a stage's waypoints and the tail of the recorded GPS track onto a 440x220
 * bitmap, then shows it in an ImageView. onCreate reads the waypoints from intent extras "wp0",
 * "wp1" and so on, each split on ";" into name, latitude and longitude. It builds scaled bounds
 * from their coordinate magnitudes and plots each waypoint. It then reads the track text file and
 * joins the trackpoints in its last 100 lines with line segments in the same frame. The bounds
 * fields must be filled before any point is projected, so the bounds pass comes before every
 * drawing pass. Failures go to logcat and, through LogError, to Error_log.txt on external storage.
 */
package com.alvilia.canav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CompetenciaMapa extends AppCompatActivity implements View.OnClickListener {

    String data_prueba;
    String data_numero;
    String data_clave;
    String data_categoria;
    String data_etapa;
    String data_archivo;
    String data_wp;
    String data_nom;
    String data_lat;
    String data_long;
    String[] PuntoMapa;
    ImageView Imagen;
    String lat,lng;
    Paint pintar;

    Canvas canvas;
    Bitmap bmp;
    /**
     * Latitud_linea and Longitud_linea hold the previous projected track point; they stay null
     * until the first trackpoint, so no segment starts from nowhere.
     */
    Double Latitud,Longitud,Latitud_linea,Longitud_linea;
    /**
     * multiplicador turns degrees into units of 0.0001 degree, ancho and alto are the bitmap size
     * in pixels, and borde is the margin as a percentage of the coordinate range.
     */
    int multiplicador,ancho, alto, borde,borde_real_lat,borde_real_long;



    TextView coords;

    ImageButton boton_principal;
    String Nombre_archivo_error ="Error_log.txt";
    /**
     * Zero marks a bound as not yet set; the first waypoint replaces it.
     */
    double Lat_max=0, Lat_min=0, Long_max=0, Long_min=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competencia_mapa);

        data_numero= getIntent().getStringExtra("numero");
        data_clave= getIntent().getStringExtra("clave");
        data_categoria= getIntent().getStringExtra("categoria");
        data_etapa= getIntent().getStringExtra("etapa");
        data_archivo= getIntent().getStringExtra("archivo");
        data_prueba= getIntent().getStringExtra("prueba");
        lat= getIntent().getStringExtra("lat");
        lng= getIntent().getStringExtra("lng");

        boton_principal = (ImageButton)findViewById(R.id.btn_principal);
        boton_principal.setOnClickListener(this);
        coords = (TextView)findViewById(R.id.txt_coords);
        coords.setText("lat="+lat+" long="+lng);

        try{
         data_wp = getIntent().getStringExtra("wp_total");

        multiplicador =10000;
        borde =10;
        borde_real_lat=0;
        borde_real_long=0;
        ancho =440;
        alto =220;


        // With two or more waypoints the frame is fitted to them; otherwise the single point is
        // centred. A null or non-numeric wp_total throws here and lands in the outer catch,
        // leaving the image unset.
        if(Integer.valueOf(data_wp)>1) {
/*Primero recorremos pra sacar los maximos*/
        for (int esta_wp=0;esta_wp<Integer.valueOf(data_wp);esta_wp++) {

            // Minus signs are stripped so the bounds are built from magnitudes; the drawing pass
            // negates the raw values instead, which gives the same magnitudes for negative
            // coordinates.
            String[] PuntoMapa = getIntent().getStringExtra("wp" + esta_wp).split(";");
            data_long = PuntoMapa[2].replace("-", "");
            data_lat = PuntoMapa[1].replace("-", "");
            data_nom = PuntoMapa[0];

            if (Lat_max == 0) {
                Lat_max = Double.valueOf(data_lat);
                Lat_min = Double.valueOf(data_lat);
            } else {
                if (Lat_max < Double.valueOf(data_lat)) {
                    Lat_max = Double.valueOf(data_lat);
                }

                if (Lat_min > Double.valueOf(data_lat)) {
                    Lat_min = Double.valueOf(data_lat);
                }
            }

            if (Long_max == 0) {
                Long_max = Double.valueOf(data_long);
                Long_min = Double.valueOf(data_long);
            } else {
                if (Long_max < Double.valueOf(data_long)) {
                    Long_max = Double.valueOf(data_long);
                }

                if (Long_min > Double.valueOf(data_long)) {
                    Long_min = Double.valueOf(data_long);
                }
            }


        }
            Log.e("Calculos","");
//Convertir
            Lat_max=Lat_max*multiplicador;
            Lat_min=Lat_min*multiplicador;
            Long_max=Long_max*multiplicador;
            Long_min=Long_min*multiplicador;
//Max Y Min
            Log.e("Max Min",""+Lat_max+" "+Lat_min+" | "+Long_max+" "+Long_min);
//Calcular el borde para los puntos
            borde_real_lat=Double.valueOf(Lat_max-Lat_min).intValue()*borde/100;
            borde_real_long=Double.valueOf(Long_max-Long_min).intValue()*borde/100;
            // Sin rango se usa el borde de un solo punto.
            if(Lat_max==Lat_min) borde_real_lat=10;
            if(Long_max==Long_min) borde_real_long=10;

            Log.e("Borde",""+borde_real_lat+" | "+borde_real_long);
//Aplicar borde en Min y en Max

            Lat_max=Lat_max+borde_real_lat;
            Lat_min=Lat_min-borde_real_lat;

            Long_max=Long_max+borde_real_long;
            Long_min=Long_min-borde_real_long;

//Max Y Min
            Log.e("Max Min ret",""+Lat_max+" "+Lat_min+" | "+Long_max+" "+Long_min);

//Ahora proceso e imprimo puntos en mapa
            Imagen = (ImageView)findViewById(R.id.im_dibujo);
            pintar = new Paint();
            pintar.setColor(Color.BLUE);
            pintar.setStyle(Paint.Style.STROKE);
            pintar.setStrokeJoin(Paint.Join.ROUND);
            pintar.setStrokeCap(Paint.Cap.ROUND);

        pintar.setTextSize(14.0f);

        // A new ARGB_8888 bitmap starts fully transparent, so only the drawn shapes and text cover
        // the ImageView background.
        bmp = Bitmap.createBitmap(ancho, alto,Bitmap.Config.ARGB_8888);
        // Creamos el Canvas
        canvas = new Canvas(bmp);

            for (int esta_wp=0;esta_wp<Integer.valueOf(data_wp);esta_wp++){
                String[] PuntoMapa=getIntent().getStringExtra("wp"+esta_wp).split(";");
                data_long=PuntoMapa[2];
                data_lat=PuntoMapa[1];
                data_nom=PuntoMapa[0];

//Conversion invertida
                Latitud=Double.valueOf(data_lat)*-multiplicador;
                // With Lat_min 334000 and Lat_max 335000, a latitude of -33.45 becomes 334500 and
                // maps to (500*220)/1000 = 110, the vertical middle; larger magnitudes land lower
                // on the bitmap.
                Latitud=((Latitud-Lat_min)*alto)/(Lat_max-Lat_min);

                Longitud=Double.valueOf(data_long)*-multiplicador;
                // A longitude magnitude equal to Long_max maps to x 0, and one equal to Long_min
                // maps to x 440.
                Longitud=((Long_max-Longitud)*ancho)/(Long_max-Long_min); // Oeste a la izquierda.

            //Proceso imprimo el punto

                pintar.setColor(Color.BLUE);
                pintar.setStrokeWidth(3.0f);
                // The paint style is STROKE, so each waypoint is a hollow circle of radius 5, with
                // its name drawn from the same pixel.
                canvas.drawCircle(Longitud.intValue(), Latitud.intValue(), 5.0f, pintar);

                Log.e("Punto()",Longitud.intValue()+" "+Latitud.intValue());
                // Each waypoint leaves the paint black with width 2, and the track segments later
                // reuse that paint.
                pintar.setColor(Color.BLACK);
                pintar.setStrokeWidth(2.0f);
                canvas.drawText(" "+data_nom,  Longitud.intValue(), Latitud.intValue(), pintar);

            }

        } else {


            //Ahora proceso e imprimo puntos en mapa
            Imagen = (ImageView)findViewById(R.id.im_dibujo);
            pintar = new Paint();
            pintar.setColor(Color.BLUE);
            pintar.setStyle(Paint.Style.STROKE);
            pintar.setStrokeJoin(Paint.Join.ROUND);
            pintar.setStrokeCap(Paint.Cap.ROUND);

            pintar.setTextSize(14.0f);

            bmp = Bitmap.createBitmap(ancho, alto,Bitmap.Config.ARGB_8888);
            // Creamos el Canvas
            canvas = new Canvas(bmp);

            Log.e("Mapa","Datos antes");
                String[] PuntoMapa=getIntent().getStringExtra("wp0").split(";");
                data_nom=PuntoMapa[0];
                // The lone waypoint is placed at the bitmap centre, pixel (220, 110), without
                // projection.
                Latitud = Double.valueOf(alto)/2;
                Longitud = Double.valueOf(ancho)/2;

            Log.e("Max Min",""+data_nom+" "+PuntoMapa[1]+" "+PuntoMapa[2]);

            // The bounds sit 10 units (0.001 degree) either side of the point's magnitude, so the
            // track projection also puts this point at the centre. For example, a magnitude of
            // 334500 gives bounds 334490 to 334510, and (10*220)/20 = 110.
            Lat_max=Double.valueOf(PuntoMapa[1].replace("-",""))*multiplicador+10;
            Lat_min=Double.valueOf(PuntoMapa[1].replace("-",""))*multiplicador-10;

            Long_max=Double.valueOf(PuntoMapa[2].replace("-",""))*multiplicador+10;
            Long_min=Double.valueOf(PuntoMapa[2].replace("-",""))*multiplicador-10;


//Max Y Min
            Log.e("Max Min ret",""+Lat_max+" "+Lat_min+" | "+Long_max+" "+Long_min);

                pintar.setColor(Color.RED);
                pintar.setStrokeWidth(3.0f);
                canvas.drawCircle(Longitud.intValue(), Latitud.intValue(), 5.0f, pintar);
                pintar.setColor(Color.BLACK);
                pintar.setStrokeWidth(2.0f);
                canvas.drawText(" " + data_nom, Longitud.intValue(), Latitud.intValue(), pintar);

        }

        //Luego abro el archivo y dibujo los ultimos puntos del recorrido

            File rutasd = Environment.getExternalStorageDirectory();
            // The track file is named by CompetenciaGps.Nombre_archivo_base and read from the root
            // of external storage.
            File rutaarchivo = new File(rutasd, CompetenciaGps.Nombre_archivo_base+".txt");

            try {
                //Cuento los registros
                BufferedReader br = new BufferedReader(new FileReader(rutaarchivo));
                String linea="";
                int lines = 0,lines_actual=0;
                String[] Datos;

                while(( linea = br.readLine()) != null ) {
                    lines++;

                }
                br.close();

                br = new BufferedReader(new FileReader(rutaarchivo));

                while(( linea = br.readLine()) != null ) {

                    // lines_actual counts from 0, so with 250 lines, indices 150 to 249 pass,
                    // which is exactly 100 lines.
                    if (lines_actual >= lines-100) {
                        Datos = linea.split("\t");

                        // Only rows whose first tab-separated field is "Trackpoint" are drawn;
                        // other rows still use up places in the 100-line window.
                        if (Datos[0].equals("Trackpoint")) {

                            //Proceso y dibujo las líneas
                            Latitud = Double.valueOf(Datos[1].substring(1, 9).replace(",", "."))* multiplicador;
                            Latitud = ((Latitud - Lat_min) * alto) / (Lat_max - Lat_min);

                            Longitud = Double.valueOf(Datos[1].substring(11, 19).replace(",", "."))* multiplicador;
                            Longitud = ((Long_max - Longitud) * ancho) / (Long_max - Long_min);

                            // Each segment joins the previous trackpoint to the current one, so n
                            // trackpoints give n-1 segments; points outside the bounds project off
                            // the bitmap and are clipped.
                            if(Latitud_linea!=null && Longitud_linea!=null){
                                canvas.drawLine(Longitud_linea.intValue(), Latitud_linea.intValue(), Longitud.intValue(), Latitud.intValue(), pintar);

                                Log.e("LatLong()",Latitud_linea.intValue()+" "+Longitud_linea.intValue()+" "+Latitud.intValue()+" "+Longitud.intValue());
                            }
                            Latitud_linea=Latitud;
                            Longitud_linea=Longitud;
                        }
                    }
                    lines_actual++;
                }
                br.close();

            }
            catch (IOException e) {
                Log.e("LeerTxt()",e.toString()+" | "+e.getMessage());
                LogError("LeerTxt()",e.toString());
            }

            Imagen.setImageBitmap(bmp);


        } catch (Exception e1) {
            Log.d("onCreate()",e1.toString()+" | "+e1.getMessage());
            LogError("onCreate()",e1.toString());
        }
    }

    /**
     * Appends one "funcion<TAB>detalle" line ending in CRLF to Error_log.txt in the external
     * storage root, creating the empty file first if it is absent; its own IOExceptions go only to
     * logcat.
     */
    private void LogError(String funcion,String detalle) {

        try {
            File sdCard = Environment.getExternalStorageDirectory ();
            File dir = new File (sdCard.getAbsolutePath ());
            File file = new File(dir, Nombre_archivo_error);

            if(!file.exists())
            {
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file));
                osw.flush();
                osw.close();
            }

            FileWriter fWriter;

            fWriter = new FileWriter(file,true);
            fWriter.write(funcion+"\t"+detalle+"\r\n");
            fWriter.flush();
            fWriter.close();


        } catch (IOException e) {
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
        }catch (Exception ex){
            Log.d("onClick()",ex.toString());
            LogError("onClick()",ex.toString());
        }
    }
}
