/*
 * Shows live GPS readings on a test screen. Pressing the button registers this activity with the
 * LocationManager for GPS updates. Each fix is then written to a TextView as latitude, longitude
 * and speed in km/h. onDestroy removes the updates, and errors while handling a fix are appended
 * to Error_log.txt through LogError.
 */
package com.alvilia.canav;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class GpsTest extends AppCompatActivity implements View.OnClickListener,LocationListener {
    Button boton_iniciar_gps;
    TextView Gps_datos;
    LocationManager locationManager;
    boolean GpsActivo;
    String Nombre_archivo_error ="Error_log.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_test);

// Layouts
        boton_iniciar_gps = (Button) findViewById(R.id.boton_gps_iniciar);
        Gps_datos = (TextView)findViewById(R.id.txt_gps_datos);
//Listeners
        boton_iniciar_gps.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.boton_gps_iniciar:

                try{

                    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    // Updates are requested only when the GPS provider is enabled; otherwise the
                    // click changes nothing on screen.
                    GpsActivo= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (GpsActivo) {
                        // The request asks for at most one update per 1000 ms with no minimum
                        // distance, so fixes keep arriving while the device is stationary.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                    }
                }catch (SecurityException SE){
                    Log.d("Crear gps txt", SE.toString());
                }catch (Exception ex){
                    Log.d("Creación servicio GPS",ex.toString());
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Al salir se desconecta el GPS.
        ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        try{

            // getSpeed is in metres per second; multiplying by 3600 and dividing by 1000 gives
            // km/h, so 12.5 m/s becomes 45, which is then rounded to a whole number.
            Double velocidadkmh = Double.valueOf(((location.getSpeed()*3600)/1000));
            String Velocidad = String.valueOf(Math.round(velocidadkmh));

            Gps_datos.setText(String.valueOf(location.getLatitude()) + " | " + String.valueOf(location.getLongitude())+ " | Vel: "+Velocidad);
        }catch (Exception ex){
            Log.d("onLocationChanged()",ex.toString());
            LogError("onLocationChanged();",ex.toString());
        }
    }
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}
    @Override
    public void onProviderEnabled(String s) {}
    @Override
    public void onProviderDisabled(String s) {}


    /**
     * Each call appends one tab-separated, CRLF-terminated line to Error_log.txt on external
     * storage, creating the file first if needed.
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
}
