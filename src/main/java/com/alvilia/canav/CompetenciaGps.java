/*
 * Runs a rally navigation screen that follows GPS readings against the waypoint rows of one etapa,
 * validates each waypoint by distance, times special sections and links, and scores penalties.
 * onCreate loads the rows from the competition file into DatosWp, or builds one test row in prueba
 * mode. It reuses MainActivity.session progress when the row shape matches, creates the .gpx and
 * .txt track files, then starts GPS updates and a one-second timer. Each location update runs
 * DistanciaTotal, SalteoWp, DistanciaWp, VelocidadMax, Crono and DireccionWp in that order,
 * appends track points and may save the session. Clasificar turns DatosWp into penalty totals in
 * the session, and DumpResults and DumpGpxWaypoints finish the output files when the etapa ends.
 */
package com.alvilia.canav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CompetenciaGps extends AppCompatActivity implements View.OnClickListener,View.OnLongClickListener, LocationListener {

    /**
     * Intent extras kept as strings. data_prueba is compared with "false" to choose competition
     * mode; any other value runs the single-point prueba mode.
     */
    String data_prueba;
    String data_prueba_nombre;
    String data_prueba_latitud;
    String data_prueba_longitud;
    String data_archivo;
    /**
     * data_numero, data_categoria and data_etapa are static, so every instance shares them.
     * data_categoria equal to "true" selects the RR rules and file prefix; anything else selects
     * the NAV rules.
     */
    static String data_numero;
    String data_clave;
    static String data_categoria;
    static String data_etapa;
    ImageButton boton_menos;
    ImageButton boton_control;
    ImageButton boton_mas;
    ImageButton boton_plano;
    ImageButton boton_clasificacion;
    ImageButton boton_pamarillo;
    TextView odo_menos;
    TextView odo_mas;
    TextView crono;
    TextView wp_numero;
    TextView wp_numero_grande;
    TextView rumbo;
    TextView velocidad;
    TextView total;
    EditText aux_total;
    TextView reloj;
    TextView parcial;
    TextView dz;
    TextView wp_distancia;
    TextView wp_cercano;
    TextView km_wp;
    LinearLayout flecha;
    /**
     * Set by DireccionWp on each update: the GPS heading, the clockwise difference to the
     * waypoint, and the bearing to the waypoint, all in degrees.
     */
    Integer calc_angulo;
    Integer calc_angulo_calculado;
    Integer calc_angulo_wp;

    /**
     * Wpactual indexes the DatosWp row being navigated to, and Wpmaximo is the last valid index
     * (row count minus one). CambioWp copies Wpactual into the session.
     */
    Integer Wpactual;
    Integer Wpmaximo;

    String gps_fecha;
    String gps_angulo;
    TextView gps_estado;
    Integer gps_velocidad;
    /**
     * Current and previous position. The previous pair stays 0.0 until the second update, and
     * DistanciaTotal adds no segment while either value is 0.
     */
    double latitud=0.0;
    double latitud1=0.0;
    double longitud=0.0;
    double longitud1=0.0;
    /**
     * -1 means there is no earlier reading, so the first update never writes a track point.
     */
    Integer gps_velocidad_ant=-1;
    Integer gps_angulo_ant=-1;

    /**
     * Distances in kilometres. DistanciaParcial is the trip that a tap on its label resets,
     * DistanciaWpProximo is the last distance to the current waypoint, and DistanciaAcumulada is
     * the odometer, which is copied into the session.
     */
    double DistanciaParcial=0.0;
    double DistanciaWpProximo=0.0;
    Double DistanciaAcumulada=0.0;

    /**
     * Earth radius in kilometres used by DistanciaEntrePuntos, so every distance it returns is in
     * km.
     */
    double RADIO=6378.16;

    // -1: ningun crono corriendo; si no, la fila donde empezo.
    int wp_inicio_ss_zt=-1;
    /**
     * Same convention for the link timer: -1 while no link is running, otherwise the row whose
     * validation started it.
     */
    int wp_inicio_enlace=-1;

    /**
     * dateFormat and timeFormatLocal keep the device time zone. dateFormat builds gps_fecha and
     * the column 16 timestamps, and subtracting two of its parses gives elapsed milliseconds.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    DateFormat timeFormatLocal = new SimpleDateFormat("HH:mm:ss");
    DateFormat gpxdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    DateFormat timeFormatHHMM = new SimpleDateFormat("HH:mm");
    DateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd");

    LocationManager locationManager;

    boolean GpsActivo=false;
    int Posiciones=0;
    int Wpvisible=0;

    double DistanciaVisible=0.0;

    static String Nombre_archivo_error="Error_log.txt";
    static String Nombre_archivo_base;
    /**
     * Set by CambioWp so that the next location update saves the session once; onLocationChanged
     * clears it after the save.
     */
    boolean save_ses=false;
    int toggle=0;
    /**
     * not_actualization_count counts timer ticks since the last location update.
     * first_time_actualization is 1 until an update arrives and again after each GPS warning,
     * which selects the 60-tick threshold instead of the 10-tick one.
     */
    int not_actualization_count=0;
    int first_time_actualization=1;

    /**
     * Shows a modal alert whose OK button finishes the activity. show() returns at once, so the
     * caller keeps running after this call, and the activity ends only when the user presses OK.
     */
    void FatalErrorMessage(String title, String msg)
    {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    { finish(); }
                })
                .show();
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            // Keeps the display on while this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                int screen_width_dp = getResources().getConfiguration().smallestScreenWidthDp;
                if(screen_width_dp>=599)
                {
                    setContentView(R.layout.activity_competencia_gps_grande);
                }
                else
                {
                    setContentView(R.layout.activity_competencia_gps);
                }
            }
            else
            {
                setContentView(R.layout.activity_competencia_gps);
            }

            setContentView(R.layout.activity_competencia_gps);

            data_prueba=getIntent().getStringExtra("prueba"); // true=Prueba false=Competencia.
            data_prueba_nombre=getIntent().getStringExtra("nombre");
            data_prueba_latitud=getIntent().getStringExtra("latitud");
            data_prueba_longitud=getIntent().getStringExtra("longitud");
            Log.e("XXX",data_prueba_nombre+" "+data_prueba_latitud+" "+data_prueba_longitud);
            data_numero=getIntent().getStringExtra("numero");
            data_clave=getIntent().getStringExtra("clave");
            data_categoria=getIntent().getStringExtra("categoria");
            data_etapa=getIntent().getStringExtra("etapa");
            data_archivo=getIntent().getStringExtra("archivo"); // Ruta completa del archivo de competencia.

            boton_menos=(ImageButton)findViewById(R.id.btn_menos);
            boton_mas=(ImageButton)findViewById(R.id.btn_mas);
            boton_plano=(ImageButton)findViewById(R.id.btn_plano);
            boton_control=(ImageButton)findViewById(R.id.btn_control);
            boton_clasificacion=(ImageButton)findViewById(R.id.btn_clasificacion);
            rumbo=(TextView)findViewById(R.id.txt_rumbo);
            velocidad=(TextView)findViewById(R.id.txt_velocidad);
            total=(TextView)findViewById(R.id.txt_total);
            aux_total=(EditText) findViewById(R.id.txt_aux_total);
            parcial=(TextView)findViewById(R.id.txt_parcial);
            wp_numero=(TextView)findViewById(R.id.txt_wp_numero);
            wp_distancia=(TextView)findViewById(R.id.txt_dwp);
            odo_menos=(TextView)findViewById(R.id.txt_odo_menos);
            odo_mas=(TextView)findViewById(R.id.txt_odo_mas);
            dz = (TextView)findViewById(R.id.txt_dz);
            wp_cercano = (TextView)findViewById(R.id.txt_wp_cercano);
            crono = (TextView)findViewById(R.id.txt_crono);
            reloj = (TextView)findViewById(R.id.txt_clock);
            km_wp = (TextView)findViewById(R.id.txt_km_wp);
            flecha = (LinearLayout)findViewById(R.id.txt_rimg_linear);

            boton_mas.setOnClickListener(this);
            boton_menos.setOnClickListener(this);
            boton_plano.setOnClickListener(this);
            boton_control.setOnClickListener(this);
            boton_clasificacion.setOnClickListener(this);
            odo_menos.setOnClickListener(this);
            odo_mas.setOnClickListener(this);
            parcial.setOnClickListener(this);

            // UTC (zero offset, no daylight saving) makes these two formats work on durations.
            // Formatting 3,723,000 ms gives "01:02:03", and parsing "01:30" with timeFormatHHMM
            // gives 5,400,000 ms. The GPX time is UTC too. timeFormatLocal keeps the device zone
            // for the wall clock.
            TimeZone timezone = TimeZone.getTimeZone("UTC");
            timeFormat.setTimeZone(timezone);
            gpxdateFormat.setTimeZone(timezone);
            timeFormatHHMM.setTimeZone(timezone);

            // ODO Manual Keyboard
            keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // A long press clears the manual odometer field and forces the soft keyboard up for a
            // new value.
            aux_total.setOnLongClickListener(new View.OnLongClickListener(){
                public boolean onLongClick(View v) {
                    aux_total.setText("");
                    keyboard.showSoftInput(aux_total, InputMethodManager.SHOW_FORCED);
                    return true;
                }
            });
            // A plain tap only toggles the keyboard and leaves the field's text as it is.
            aux_total.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0); }
            });
            aux_total.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    try
                    {
                        if(actionId==EditorInfo.IME_ACTION_DONE)
                        {
                            // A decimal comma is turned into a dot before parsing, so "12,5" sets
                            // the odometer to 12.5 km. Empty text or a value of 1000 or more
                            // leaves the odometer unchanged. Text that does not parse throws, and
                            // the catch only toggles the keyboard.
                            aux_total.setText(aux_total.getText().toString().replace(",","."));
                            if(!aux_total.getText().toString().isEmpty() && Float.valueOf(aux_total.getText().toString())<1000)
                            {
                                DistanciaAcumulada=Double.valueOf(aux_total.getText().toString());
                                MainActivity.session.DistanciaAcumulada=DistanciaAcumulada;
                                String tot = String.format("%.2f", DistanciaAcumulada);
                                total.setText(tot);
                            }
                        }
                        keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                    }
                catch(Exception ex)
                    {
                        keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                    }
                    return true;
                }
            });

            //**************************
            // Recuperar datos del waypoint asignado a esta categoria y etapa desde un archivo.
            // Cargar array DatosWp[]

            File tarjeta = Environment.getExternalStorageDirectory();

            Log.e("Prueba",data_prueba); // true=Prueba false=Competencia.

            // Competition mode builds the output base name, then reads the competition file twice:
            // the first pass counts rows so the array can be sized, and the second pass fills the
            // rows.
            if(data_prueba.equals("false"))
            {
                if(data_categoria.equals("true")) {Nombre_archivo_base="RR_";} else{Nombre_archivo_base="NAV_";}
                // For etapa "3" and numero "7" in NAV this gives NAV_03_007, then an underscore
                // and the yyyy-MM-dd date, so all runs on one day share the same files. A
                // non-numeric etapa or numero makes parseInt throw into the generic catch at the
                // end of onCreate.
                Nombre_archivo_base = Nombre_archivo_base + String.format("%02d",Integer.parseInt(data_etapa)) + "_" + String.format("%03d",Integer.parseInt(data_numero));
                Nombre_archivo_base = Nombre_archivo_base + "_" + dateFormatDate.format(Calendar.getInstance().getTime());
                Toast.makeText(getApplicationContext(), "Nombre de archivo: "+Nombre_archivo_base, Toast.LENGTH_LONG).show();

                boolean categoria_rr = (data_categoria.equals("true"));
                Integer Wp=0;
                Integer Fila=0;
                //Leer archivo de WPs de competencia y etapa con el fin de establecer dimension del master file (NO va a ser igual de acuerdo a etapa,WPE..)
                File filewp = new File(data_archivo);
                BufferedReader br = new BufferedReader(new FileReader(filewp));
                String line;
                // Each line passes through CompetenciaInicio.decryptIt before it is split on tabs.
                // Only Waypoint lines whose field 1 equals the etapa are counted, and in RR names
                // containing WPE are skipped, so the count matches what the second pass stores. A
                // line without exactly 13 fields raises the alert, but counting continues.
                while ((line = br.readLine()) != null)
                {
                    line=CompetenciaInicio.decryptIt(line);
                    String[] datos = line.split("\t");

                    if (datos[0].trim().equals("Waypoint"))
                    {
                        if(datos.length !=13 ) FatalErrorMessage("Error en el archivo de competencia","Cantidad de campos En Linea: "+line);
                        if(categoria_rr && datos[2].contains("WPE")) continue;
                        if(datos[1].trim().equals(data_etapa)) Wp=Wp+1;
                    }
                }
                br.close();

                int DatosWp_campos = 25;
                boolean valid_ses;
                // A session is reused only when its row count and its 25 columns match this file.
                // In that case columns 8 and 16 to 24 keep their saved progress, while the other
                // columns are reloaded from the file below. Otherwise a fresh array is allocated
                // and every session counter is reset.
                if(MainActivity.session.DatosWp.length==Wp && MainActivity.session.DatosWp[0].length==DatosWp_campos)
                {
                    // La sesion que se esta restaurando es valida.
                    valid_ses=true;
                }
                else
                {
                    // Inicializar la sesion.
                    MainActivity.session.DatosWp=new String[Wp][DatosWp_campos];
                    MainActivity.session.Wpactual=0;
                    MainActivity.session.DistanciaAcumulada=0.0;
                    MainActivity.session.wp_inicio_ss_zt=-1;
                    MainActivity.session.wp_inicio_enlace=-1;
                    MainActivity.session.etapa_terminada=false;
                    MainActivity.session.gpx_tkr_open=false;
                    MainActivity.session.gpx_tkrseg_open=false;
                    MainActivity.session.track_fail_secs=0;
                    MainActivity.session.cant_wp_mal=0;
                    MainActivity.session.penal_wp_total=0;
                    MainActivity.session.ss_zt_fails=0;
                    MainActivity.session.ss_zt_count=0;
                    MainActivity.session.pena_zt_total=0;
                    MainActivity.session.dz_count=0;
                    MainActivity.session.pena_dz_total=0;
                    MainActivity.session.dz_fails=0;
                    MainActivity.session.cp_fails=0;
                    MainActivity.session.pena_cp_total=0;
                    MainActivity.session.cp_count=0;
                    MainActivity.session.enl_fails=0;
                    MainActivity.session.pena_enl_total=0;
                    MainActivity.session.enl_count=0;
                    valid_ses=false;
                }

                // DatosWp is the same array object as MainActivity.session.DatosWp, so every later
                // write to a row also changes the session's array.
                DatosWp=MainActivity.session.DatosWp;
                Wpactual=MainActivity.session.Wpactual;
                DistanciaAcumulada=MainActivity.session.DistanciaAcumulada;
                wp_inicio_ss_zt=MainActivity.session.wp_inicio_ss_zt;
                wp_inicio_enlace=MainActivity.session.wp_inicio_enlace;

                String line1;
                BufferedReader br1 = new BufferedReader(new FileReader(filewp));
                //*****************************************************************
                while ((line1 = br1.readLine()) != null)
                {
                    line1=CompetenciaInicio.decryptIt(line1);
                    String[] datos1 = line1.split("\t");

                    if(datos1[0].trim().equals("Waypoint"))
                    {
                        // An empty field on any Waypoint line raises the alert, even on lines of
                        // other etapas or skipped WPE lines.
                        for (int ix = 0; ix < datos1.length; ix++)
                        {
                            if (datos1[ix] == null || datos1[ix].trim().isEmpty())
                            {
                                FatalErrorMessage("Error en el archivo de competencia","Campo vacio En Linea: "+line1);
                            }
                        }
                        if (categoria_rr && datos1[2].contains("WPE")){  continue;}
                        if (datos1[1].trim().equals(data_etapa))
                        {
                            DatosWp[Fila][0] = datos1[2].trim(); // nombre
                            DatosWp[Fila][1] = datos1[3].trim(); // numero wp

                            // *Tiempos en ZT 00:05 *********************************************************
                            DatosWp[Fila][2] = datos1[4].trim(); //DES: Tiempo/Tiempos ZT *
                            // For names containing ZT, column 2 must be a plain count of minutes;
                            // a colon or "0" is rejected. Crono and Clasificar read it as an
                            // integer.
                            if(DatosWp[Fila][0].contains("ZT") && (DatosWp[Fila][2].indexOf(':')>=0 || DatosWp[Fila][2].equals("0"))) FatalErrorMessage("Error en el archivo de competencia","Error en tiempo ZT En Linea: "+line1);
                            // *******************************************************************************

                            //Coordenadas WP.
                            DatosWp[Fila][3]= datos1[5].trim().replace(",","."); //DES: Coordenadas Latitud *
                            DatosWp[Fila][4]= datos1[6].trim().replace(",",".");//DES: Coordenadas Longitud *
                            // Debemos verificar que los datos coincidan con el siguiente formato: -30.77065 -72.13746;
                            if(DatosWp[Fila][3].indexOf('-')<0 || DatosWp[Fila][3].indexOf('.')<0 || Double.valueOf(DatosWp[Fila][3])>-21.0 || Double.valueOf(DatosWp[Fila][3])<-55.0 || DatosWp[Fila][4].indexOf('-')<0 || DatosWp[Fila][4].indexOf('.')<0 || Double.valueOf(DatosWp[Fila][4])>-53.0 || Double.valueOf(DatosWp[Fila][4])<-76.0) FatalErrorMessage("Error en el archivo de competencia","Error en Coordenadas En Linea: "+line1);
                            // Coordenadas WP fin...

                            // *DataWP.DistanciaInicio
                            DatosWp[Fila][5] = datos1[7].trim(); //DES: Kilometraje/Mileage
                            // Mileage must be whole metres with no sign, dot, comma or colon. It
                            // is divided by 1000 for display and for the odometer reset in
                            // DistanciaWp.
                            if(DatosWp[Fila][5].indexOf('-')>=0 || DatosWp[Fila][5].indexOf('.')>=0 || DatosWp[Fila][5].indexOf(',')>=0 || DatosWp[Fila][5].indexOf(':')>=0)  FatalErrorMessage("Error en el archivo de competencia","Error en los KM del WP En Linea: "+line1);
                            // *DataWP.

                            // *DataWP.Tipo Visible
                            DatosWp[Fila][6] = datos1[8].trim(); //DES: 800-300-3000 Distancia Visible
                            // Visible distance in whole metres. DistanciaWp shows the distance
                            // only inside it or inside the validation radius, and Clasificar
                            // treats the values 800, 300 and 3000 as penalty classes.
                            if(DatosWp[Fila][6].indexOf('-')>=0 || DatosWp[Fila][6].indexOf('.')>=0 || DatosWp[Fila][6].indexOf(',')>=0 || DatosWp[Fila][6].indexOf(':')>=0) FatalErrorMessage("Error en el archivo de competencia","Error en la Dist Visble del WP En Linea: "+line1);
                            // Tipo Visible

                            // *Tiempo CP
                            DatosWp[Fila][7] = datos1[9].trim(); //DES: Tiempos CP hh:mm
                            // Column 7 is "0" or an hh:mm duration. Crono and Clasificar parse it
                            // with the UTC HH:mm format, so "01:30" means 5,400,000 ms.
                            if(!DatosWp[Fila][7].equals("0") && (DatosWp[Fila][7].indexOf('-')>=0 || DatosWp[Fila][7].indexOf('.')>=0 || DatosWp[Fila][7].indexOf(',')>=0 || DatosWp[Fila][7].indexOf(':')<0)) FatalErrorMessage("Error en el archivo de competencia","Error en tiempo de CP o Enlace En Linea: "+line1);
                            // *Tiempo CP

                            if(!valid_ses) DatosWp[Fila][8] = datos1[10].trim(); // Validado?
                            // The validated flag comes from the file only for a fresh session; a
                            // restored session keeps its own value. In both cases the value must
                            // be "true" or "false".
                            if(!DatosWp[Fila][8].equals("false") && !DatosWp[Fila][8].equals("true")) FatalErrorMessage("Error en el archivo de competencia","Error en el estado true/false del WP En Linea: "+line1);
                            DatosWp[Fila][9] = datos1[11].trim(); //DES: Distancia final del WP.
                            // Validation radius in whole metres. Values of 19.9 or less are
                            // rejected, so the smallest accepted radius is 20.
                            if(DatosWp[Fila][9].indexOf('-')>=0 || DatosWp[Fila][9].indexOf('.')>=0 || DatosWp[Fila][9].indexOf(',')>=0 || DatosWp[Fila][9].indexOf(':')>=0 || Double.valueOf(DatosWp[Fila][9])<=19.9) FatalErrorMessage("Error en el archivo de competencia","Error en la distancia de validacion del WP En Linea: "+line1);

                            // Field 12 can hold one limit per category, marked by R and N.
                            // "R80N60" gives 80 in RR and 60 in NAV, and "N70" gives "0" in RR. A
                            // value with neither letter, such as "60", applies to both categories.
                            // "0" later means no defined limit.
                            String velocidad_texto = datos1[12].trim();
                            int r_idx=velocidad_texto.indexOf('R');
                            int n_idx=velocidad_texto.indexOf('N');
                            if(r_idx>=0 || n_idx>=0)
                            {
                                if(data_categoria.equals("true"))
                                {
                                    if(r_idx>=0)
                                    {
                                        if(n_idx>r_idx) velocidad_texto = velocidad_texto.substring(r_idx+1,n_idx);
                                        else velocidad_texto = velocidad_texto.substring(r_idx+1);
                                    }
                                    else velocidad_texto="0";
                                }
                                else
                                {
                                    if(n_idx>=0)
                                    {
                                        if(r_idx>n_idx) velocidad_texto=velocidad_texto.substring(n_idx+1,r_idx);
                                        else velocidad_texto=velocidad_texto.substring(n_idx+1);
                                    }
                                    else velocidad_texto="0";
                                }
                            }
                            DatosWp[Fila][10] = velocidad_texto;

                            // Progress columns 16 to 24 get their starting values only for a fresh
                            // session, so restored progress survives.
                            if(!valid_ses) FilaNueva(DatosWp[Fila]);

                            // Fila indexes the stored rows and ends at the first pass count,
                            // because both passes apply the same etapa and WPE filters.
                            Fila=Fila+1; // Incremento de Linea Dataset DatosWp[X][Y]
                        }
                    }
                }
                br1.close();
            } // !prueba
            else
            {
                Log.e("Inicio Prueba","");
                // Prueba mode builds one row from the extras. A visible distance of 2,000,000 m
                // keeps the distance always shown, the radius is 10 m, and the 999 speed limit
                // keeps the speed display out of red at real speeds.
                Nombre_archivo_base = "PRUEBA_" + data_prueba_nombre + "_" + dateFormatDate.format(Calendar.getInstance().getTime());
                data_categoria="false"; // Sin categoria el punto se valida como en NAV.
                DatosWp= new String[1][25];
                Log.e("DatosWp",String.valueOf(DatosWp.length));
                DatosWp[0][0]= data_prueba_nombre; //DES: Nombre WayPoint
                DatosWp[0][1]="1"; //DES: Numero WP
                DatosWp[0][2]="1"; //DES: Tiempo/Tiempos ZT
                DatosWp[0][3]= String.valueOf(data_prueba_latitud).replace(",","."); //DES: Coordenadas Latitud
                DatosWp[0][4]= String.valueOf(data_prueba_longitud).replace(",","."); //DES: Coordenadas Longitud
                DatosWp[0][5]="0"; //DES: Mileage
                DatosWp[0][6]="2000000"; //DES: 800-300-3000 Distancia Visible
                DatosWp[0][7]="0"; //DES: Enlace
                DatosWp[0][8]="false"; //true=Validado false=No Validado
                DatosWp[0][9]="10"; //DES: Distancia de validacion
                DatosWp[0][10]="0"; //DES: Velocidad Deniega Zona
                FilaNueva(DatosWp[0]);
                Wpactual=0;
                velocidad_permitida=999; // Sin categoria no hay velocidad permitida.
                Log.e("Datos()", DatosWp[0][0]+" "+DatosWp[0][3]+" "+DatosWp[0][4]);
            }
            Log.e("Cantidad WP", String.valueOf(DatosWp.length));

            // Creo el archivo .gpx
            try
            {
                String TrkFileName = Nombre_archivo_base+".gpx";
                File root = new File(tarjeta.getAbsolutePath(), TrkFileName);
                // Headers are written only when the file does not exist yet, so a restart on the
                // same day appends to the earlier track. The flags record that trk and trkseg are
                // open, so DumpGpxWaypoints knows to close them.
                if (!root.exists())
                {
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(root));
                    osw.flush();
                    osw.close();

                    File sdCardFile = new File(tarjeta.getAbsolutePath(), TrkFileName);
                    FileWriter fWriter = new FileWriter(sdCardFile,true);
                    fWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
                    fWriter.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"CANAV App\" version=\"1.1\"\n");
                    fWriter.write("\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
                    fWriter.write("\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
                    fWriter.write("\n<trk>\n<trkseg>\n");
                    fWriter.flush();
                    fWriter.close();
                }
                MainActivity.session.gpx_tkrseg_open=true;
                MainActivity.session.gpx_tkr_open=true;

                // Creo el archivo .txt
                String TrkFileName_txt = Nombre_archivo_base+".txt";
                File root_txt = new File(tarjeta.getAbsolutePath(), TrkFileName_txt);
                // The text track gets a tab-separated header once. onLocationChanged appends
                // Trackpoint lines in the same column order.
                if (!root_txt.exists())
                {
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(root_txt));
                    osw.flush();
                    osw.close();

                    File sdCardFile = new File(tarjeta.getAbsolutePath(), TrkFileName_txt);
                    FileWriter fWriter = new FileWriter(sdCardFile,true);
                    fWriter.write("Grid\tLat/Long hddd.ddddd°\r\n");
                    fWriter.write("Datum\tWGS 84\r\n");
                    fWriter.write("\r\n");
                    fWriter.write("Header\tPosition\tTime\tAltitude\tDepth\tTemperature\tLeg Length\tLeg Time\tLeg Speed\tLeg Course\r\n");
                    fWriter.write("\r\n");
                    fWriter.flush();
                    fWriter.close();
                }
            }
            catch (Exception ex)
            {
                new AlertDialog.Builder(CompetenciaGps.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("No se pudo guardar el Track")
                    .setMessage("Revise el dispositivo, reinicie la Aplicacion.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            }

            // Saves straight after loading, so a freshly reset or restored session is stored
            // before tracking starts.
            MainActivity.session.Save();

            Log.e("Debug","Iniciando GPS");
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            GpsActivo = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (GpsActivo == true)
            {
                // Asks the GPS provider for a reading about every 1000 ms with no minimum
                // distance. Each reading calls onLocationChanged on this activity.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }
            else
            {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("GPS Inactivo")
                        .setMessage("Debe encender la recepción por GPS.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            { finish(); }
                        })
                        .show();
            }

            // With zero rows Wpmaximo is -1, and the following DatosWp[Wpactual] access throws
            // into the generic catch, leaving the screen without a target.
            Wpmaximo=DatosWp.length-1;
            if(Wpmaximo>=0) wp_numero.setText(DatosWp[Wpactual][1]);
            // Shows the target line. For example, mileage 12500 and visible distance 800 give "Km
            // 12.50 / Wp: name / AP 800m".
            km_wp.setText("Km "+String.format("%.2f", Double.valueOf(DatosWp[Wpactual][5])/1000)+" / Wp: "+ DatosWp[Wpactual][0]+ " / AP "+DatosWp[Wpactual][6] + "m");

            // Startup Actions
            if(data_prueba.equals("false"))
            {
                // Sets the limit for the starting waypoint by the same rule as CambioWp: "0" means
                // 999 in RR and 90 in NAV.
                if(DatosWp[Wpactual][10].equals("0"))
                {
                    // Si el Waypoint no tiene velocidad permitida definida.
                    if(data_categoria.equals("true")) velocidad_permitida=999; else velocidad_permitida=90;
                }
                else
                {
                    // Existe la velocidad permitida.
                    velocidad_permitida=Integer.valueOf(DatosWp[Wpactual][10]);
                }
            }

            // Starts the one-second timer that drives the WPC highlight, the speed grace period
            // and the GPS watchdog. onDestroy removes it.
            timer_handler.postDelayed(timer_runnable,1000);
        }
        catch(SecurityException xx) { Log.e("Crear gps txt", xx.toString()); LogError("Crear gps txt", xx.toString());
            // requestLocationUpdates throws SecurityException when location permission is missing.
            // This dialog then finishes the activity.
            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("No se pudo iniciar el GPS")
                .setMessage("Revise los permisos.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    { finish(); }
                })
                .show();
                }
        catch(IOException ex) { Log.e("GPS", ex.toString()+" | "+ex.getMessage()); LogError("GPS", ex.toString()+" | "+ex.getMessage());
            // Read errors on the competition file close the activity through FatalErrorMessage.
            // Any other exception is only logged, and the screen stays open.
            FatalErrorMessage("No se pudo leer el archivo de competencia", ex.toString());}
        catch (Exception ex)
        {
            Log.e("Creación servicio GPS", ex.toString()+" | "+ex.getMessage());
            LogError("Creación servicio GPS", ex.toString());
        }

    } // OnCreate

    @Override
    protected void onDestroy()
    {
        // Al salir se desconecta el GPS y se detiene el timer.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        timer_handler.removeCallbacks(timer_runnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back asks for confirmation, and only OK saves the session and finishes. Returning true
        // consumes the key, so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) // back button
        {
            try
            {
                new AlertDialog.Builder(CompetenciaGps.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Salir")
                        .setMessage("Se desconectará el GPS. Estás seguro?")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                MainActivity.session.Save();
                                finish();
                            }
                        })
                        .show();
                return true;
            }
            catch( Exception ex)
            {
                Log.d("onKeyDown()",ex.toString());
                LogError("onKeyDown()",ex.toString());
            }
        }

        return super.onKeyDown(keyCode, event);
    } // onKeyDown()

    // GPS Listener.
    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            // Any reading resets the watchdog count. Setting first_time_actualization to 0
            // switches the watchdog to the 10-tick threshold.
            not_actualization_count=0;
            first_time_actualization=0;

            // getSpeed is in metres per second, and multiplying by 3600 then dividing by 1000
            // gives km/h, so 10 m/s shows 36.
            String vel= String.valueOf(Math.round(((location.getSpeed()*3600)/1000)));
            Double dirr = Double.valueOf(location.getBearing());
            String rum = String.valueOf(dirr.intValue());

            gps_velocidad= Math.round(((location.getSpeed()*3600)/1000));
            // gps_fecha uses the device zone in dd/MM/yyyy HH:mm:ss. This is what column 16 stores
            // and what Crono parses back.
            gps_fecha= dateFormat.format(location.getTime());
            gps_angulo=String.valueOf(dirr.intValue());

            reloj.setText(timeFormatLocal.format(location.getTime()));
            velocidad.setText(vel);
            // The heading text updates only above 2 km/h; at lower speeds the last value stays on
            // screen.
            if(gps_velocidad>2) rumbo.setText(rum);

            // Setup Location.
            latitud1=latitud;
            longitud1=longitud;
            latitud= location.getLatitude();
            longitud= location.getLongitude();

            // Order matters. The odometer runs first. SalteoWp may validate a skippable row before
            // DistanciaWp checks the current one, and DistanciaWp may advance Wpactual.
            // VelocidadMax and Crono then use the possibly new target.
            DistanciaTotal();
            SalteoWp();
            DistanciaWp();
            VelocidadMax();
            Crono();
            // The arrow is recomputed only while moving. getBearing takes latitude before
            // longitude for both points, unlike DistanciaEntrePuntos.
            if(gps_velocidad>0) DireccionWp(Double.valueOf(getBearing(latitud,longitud,Double.valueOf(DatosWp[Wpactual][3]),Double.valueOf(DatosWp[Wpactual][4]))).intValue(),dirr.intValue());

            // Se registra un punto solo si cambia la velocidad en mas de 3 o el rumbo en mas de 15 grados.
            if(gps_angulo_ant!=-1 && gps_velocidad_ant!=-1 && ((gps_velocidad!=gps_velocidad_ant && gps_velocidad>0 && (gps_velocidad>(gps_velocidad_ant+3) || gps_velocidad<(gps_velocidad_ant-3))) || (dirr.intValue() !=gps_angulo_ant && (dirr.intValue()>(gps_angulo_ant+15) || dirr.intValue() <(gps_angulo_ant-15)))))
            {
                // A point is written only when speed changes by more than 3 km/h while moving, or
                // heading by more than 15 degrees. For example, 50 to 54 km/h passes because 54 >
                // 53, and a heading change from 100 to 120 passes too. The heading test compares
                // raw degrees, so 355 to 5 also counts as a change.
                try
                {
                    File tarjeta = Environment.getExternalStorageDirectory();

                    // Archivo GPX.
                    if(!MainActivity.session.etapa_terminada)
                    {
                        // GPX points stop once the etapa is finished, because the closing tags
                        // were written at that moment. The text track keeps growing.
                        String TrkFileName = Nombre_archivo_base+".gpx";
                        File sdCardFile = new File(tarjeta.getAbsolutePath(), TrkFileName);
                        FileWriter fWriter = new FileWriter(sdCardFile, true);
                        fWriter.write("<trkpt lat=\"" + String.format(Locale.US, "%.5f", latitud) + "\" lon=\"" + String.format(Locale.US, "%.5f", longitud) + "\"> <time>" + gpxdateFormat.format(location.getTime()) + "</time> <speed>" + String.format(Locale.US, "%.2f", location.getSpeed()) + "</speed> <course>" + gps_angulo + "</course> </trkpt>\n");
                        fWriter.flush();
                        fWriter.close();
                    }

                    // Archivo Track en .txt
                    String Track_file = Nombre_archivo_base+".txt";
                    File sdCardFile = new File(tarjeta.getAbsolutePath(), Track_file);
                    FileWriter fWriter = new FileWriter(sdCardFile, true);
                    // Writes the position with fixed S and W letters and the minus removed, which
                    // matches the coordinate ranges checked at load.
                    fWriter.write("Trackpoint"+"\t"+"S"+String.format(Locale.US, "%.5f", latitud).replace("-","")+" "+"W"+String.format(Locale.US, "%.5f", longitud).replace("-","")+"\t"+gps_fecha+"\t\t\t0 m\t0 m\t0:00:00\t"+vel+" kph\t"+gps_angulo+"° true\r\n");
                    fWriter.flush();
                    fWriter.close();
                }
                catch (Exception e)
                {
                    new AlertDialog.Builder(CompetenciaGps.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("No se pudo guardar el Track")
                            .setMessage("Revise el dispositivo, reinicie la Aplicacion.")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
            // Previous speed and heading are updated on every reading, logged or not, so each
            // comparison is against the last reading.
            gps_angulo_ant=dirr.intValue();
            gps_velocidad_ant=gps_velocidad;

            // Saves at most once per reading, and only after CambioWp has set save_ses.
            if(save_ses) MainActivity.session.Save();
            save_ses=false;

        }
        catch (Exception ex)
        {
            Log.d("onLocationChanged()",ex.toString()+" | "+DatosWp[Wpactual][3]+" | "+DatosWp[Wpactual][4]);
            LogError("onLocationChanged()",ex.toString()+" | "+DatosWp[Wpactual][3]+" | "+DatosWp[Wpactual][4] );
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
    // GPS Listener END..

    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.btn_menos:CambioWp(false);break;
                case R.id.btn_mas:CambioWp(true);break;
                // Sends up to six rows before Wpactual that are validated and not WPE, as
                // "name;lat;lon" under wp0, wp1 and so on, with wp_total as their count. For
                // Wpactual 10 it looks at rows 4 to 9.
                case R.id.btn_plano:Intent intent = new Intent(this, CompetenciaMapa.class);
                    int count = 0;
                    int inicio = 0;
                    if (Wpactual > 6) { inicio = Wpactual - 6; } // Enviar 6 atras del listado.
                    for (int i = inicio; i < Wpactual; i++) // Solo enviar los 6 anteriores.
                    {
                        if (Boolean.valueOf(DatosWp[i][8]) && !DatosWp[i][0].contains("WPE"))
                        {
                            intent.putExtra("wp" + String.valueOf(count), DatosWp[i][0] + ";" + DatosWp[i][3] + ";" + DatosWp[i][4]);
                            count++;
                        }
                    }
                    intent.putExtra("wp_total", String.valueOf(count)); // Cantidad de posiciones a representar.
                    intent.putExtra("archivo", data_archivo);
                    intent.putExtra("categoria", data_categoria);
                    intent.putExtra("etapa", data_etapa);
                    intent.putExtra("numero", data_numero);
                    intent.putExtra("clave", data_clave);
                    intent.putExtra("prueba", data_prueba);
                    intent.putExtra("lat", String.format("%.5f", latitud));
                    intent.putExtra("lng", String.format("%.5f", longitud));
                    startActivity(intent);
                    break;
                case R.id.btn_control:
                    Intent i = new Intent(this, CompetenciaControl.class);
                    int j=0;
                    // Sends every non-WPE row as name, number, validated flag, time of best
                    // approach and best distance, joined by semicolons.
                    for (int ix=0;ix<DatosWp.length;ix++)
                    {
                        if(!DatosWp[ix][0].contains("WPE"))
                        {
                            i.putExtra("wp"+String.valueOf(j), DatosWp[ix][0]+";"+DatosWp[ix][1]+";"+DatosWp[ix][8]+";"+DatosWp[ix][16]+";"+DatosWp[ix][17]);
                            j++;
                        }
                    }
                    i.putExtra("wp_total", String.valueOf(j));
                    i.putExtra("archivo", data_archivo);
                    i.putExtra("categoria", data_categoria);
                    i.putExtra("etapa", data_etapa);
                    i.putExtra("numero", data_numero);
                    i.putExtra("clave", data_clave);
                    startActivity(i);
                    break;
                case R.id.btn_clasificacion:
                    // Recomputes the penalty totals and saves the session before opening the
                    // classification screen.
                    Clasificar();
                    MainActivity.session.Save();
                    Intent intent_i = new Intent(this, Clasificacion.class);
                    startActivity(intent_i);
                    break;
                // A tap on the trip distance resets it to zero. The minus and plus labels move the
                // odometer by 0.100 km and copy the new value into the session.
                case R.id.txt_parcial:DistanciaParcial=0;parcial.setText(String.format("%.2f", DistanciaParcial));break;
                case R.id.txt_odo_menos:DistanciaAcumulada=DistanciaAcumulada-0.100; // Decrementar en 100mts.
                    MainActivity.session.DistanciaAcumulada=DistanciaAcumulada;
                    total.setText(String.format("%.2f", DistanciaAcumulada));
                    break;
                case R.id.txt_odo_mas:DistanciaAcumulada=DistanciaAcumulada+0.100; // Incrementar en 100mts.
                    MainActivity.session.DistanciaAcumulada=DistanciaAcumulada;
                    total.setText(String.format("%.2f", DistanciaAcumulada));
                    break;
            }
        }
        catch( Exception ex)
        {
            Log.d("onClick()",ex.toString());
            LogError("onClick()",ex.toString());
        }
    } // onClick(View v)

    @Override
    public boolean onLongClick(View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.txt_total:
                    view.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    break;
            }
        }
        catch(Exception ex)
        {
            Log.d("onLongClick()",ex.toString());
            LogError("onLongClick()",ex.toString());
        }
        return true;
    } // public boolean onLongClick(View view)

    /**
     * Set in onCreate before the aux_total listeners that use it are attached.
     */
    InputMethodManager keyboard;

    // Columnas 16 a 24 de una fila sin avance.
    private void FilaNueva(String[] fila)
    {
        fila[16] = "00/00/0000 00:00:00";
        // 5000 m is the starting best distance, so the first approach closer than 5 km gets
        // recorded by DistanciaWp or SalteoWp. "00:00:00" in column 18 means no section time,
        // which Clasificar and DumpResults count as a failed section.
        fila[17] = "5000";
        fila[18] = "00:00:00";
        fila[19] = "0";
        fila[20] = "0";
        fila[21] = "0";
        fila[22] = "0";
        fila[23] = "0";
        fila[24] = "0";
    }

    // Mathematical Functions

    // DistanciaTotal
    private void DistanciaTotal()
    {
        try
        {
            // The first reading has no previous point, so nothing is added. Each later segment is
            // added to both the odometer and the trip, and both labels are refreshed in every
            // case.
            if(latitud1 !=0 && longitud1!=0)
            {
                double Dist;
                Dist=DistanciaEntrePuntos(longitud1,latitud1,longitud,latitud);
                DistanciaAcumulada=DistanciaAcumulada+Dist;
                MainActivity.session.DistanciaAcumulada=DistanciaAcumulada;
                DistanciaParcial=DistanciaParcial+Dist;
            }
            String tot = String.format("%.2f", DistanciaAcumulada);
            total.setText(tot);
            parcial.setText(String.format("%.2f", DistanciaParcial));
        }
        catch(Exception ex){ LogError("DistanciaTotal()", ex.toString()+" "+String.valueOf(DistanciaAcumulada)); }
    } // private void DistanciaTotal()

    // DistanciaWp
    private void DistanciaWp()
    {
        try
        {
            // A WPC that is still unvalidated while the next row is already validated is not
            // processed at all, so its distance, best approach and flag stay as they are.
            if(DatosWp[Wpactual][0].contains("WPC") && Wpactual<Wpmaximo && Boolean.valueOf(DatosWp[Wpactual+1][8]) && !Boolean.valueOf(DatosWp[Wpactual][8])) return;
            double Dist;
            Dist=DistanciaEntrePuntos(Double.valueOf(DatosWp[Wpactual][4]),Double.valueOf(DatosWp[Wpactual][3]),longitud,latitud);
            // Dist is in km and is multiplied by 1000 before comparing with the metre columns. The
            // distance is shown only inside the larger of the visible distance and the validation
            // radius. Outside both, pasar_wp is cleared and the method returns, so a pending
            // advance happens only while still in range. A FIN or LLEGADA row is then ignored
            // until the odometer reaches 5 km.
            DistanciaWpProximo=Dist;

            //****************************************
            if (1000*Dist<Double.valueOf(DatosWp[Wpactual][6]) || 1000*Dist<Double.valueOf(DatosWp[Wpactual][9])) wp_distancia.setText(String.format("%.2f", Dist)); else {pasar_wp=false; wp_distancia.setText(""); return;}
            //*****************************************

            if( (DatosWp[Wpactual][0].contains("FIN") || DatosWp[Wpactual][0].contains("LLEGADA")) && DistanciaAcumulada<5) return; // Finalizo la etapa prematuramente.

            //Historial distancia al WP para reportes.
            if(1000*Dist<Double.valueOf(DatosWp[Wpactual][17]))
            {
                // Keeps the smallest distance seen in column 17 as whole metres, so 0.0345 km
                // becomes 34. The time of that approach goes to column 16 only before validation.
                DatosWp[Wpactual][17]=String.format("%d",(int)(1000*Dist));
                if(!Boolean.valueOf(DatosWp[Wpactual][8]))
                {
                    DatosWp[Wpactual][16]=gps_fecha;
                }
            }
            //

            if(1000*Dist<Double.valueOf(DatosWp[Wpactual][9]) && !Boolean.valueOf(DatosWp[Wpactual][8]))
            {
                // Validation sets the flag and arms pasar_wp, so the next in-range reading
                // advances to the following row through the else branch below.
                DatosWp[Wpactual][8]="true";
                pasar_wp=true;

                // Corregir Odometro con distancia real al WP.
                if(!DatosWp[Wpactual][0].contains("WPC"))
                {
                    // The odometer is reset to the waypoint mileage minus the remaining distance:
                    // mileage 12500 m with 0.030 km left gives 12.47 km. A WPC row leaves the
                    // odometer alone and instead keeps the arrow green for five timer ticks.
                    DistanciaAcumulada=(Double.valueOf(DatosWp[Wpactual][5])/1000)-Dist;
                    MainActivity.session.DistanciaAcumulada=DistanciaAcumulada;
                    String tot = String.format("%.2f", DistanciaAcumulada);
                    total.setText(tot);
                }
                else
                {
                    wpc_green_timer=5; // Display verde durante 5 segundos antes de pasar al siguiente WPC.
                }
                wp_numero.setBackgroundColor(getResources().getColor(R.color.colorVerdeRumbo));
                flecha.setBackgroundColor(getResources().getColor(R.color.colorVerdeRumbo));
                //*******************************
                // Enlace ZT ,SS ,ASS.
                //*******************************
                DatosWp[Wpactual][16]=gps_fecha; // De momento es simultaneo grabar DatosWp[Wpactual][17].

                // Reaching an ASS row in RR or an AZT row in NAV stops the special-section timer.
                // If the row that started it is validated, column 18 gets the time between the two
                // column 16 timestamps, so 10:00:00 to 10:17:30 gives 00:17:30.
                if((data_categoria.equals("true") && DatosWp[Wpactual][0].contains("ASS")) || (!data_categoria.equals("true") && DatosWp[Wpactual][0].contains("AZT")))
                {
                    if(wp_inicio_ss_zt>=0 && DatosWp[wp_inicio_ss_zt][8].equals("true"))
                    {
                        DatosWp[Wpactual][18]=timeFormat.format(dateFormat.parse(DatosWp[Wpactual][16]).getTime()-dateFormat.parse(DatosWp[wp_inicio_ss_zt][16]).getTime()); // Se calcula el tiempo transcurrido.
                    }
                    wp_inicio_ss_zt=-1; // Se corta el crono.
                    MainActivity.session.wp_inicio_ss_zt=wp_inicio_ss_zt;
                }
                // A DSS row closes a running link timer in the same way, in both categories.
                if(DatosWp[Wpactual][0].contains("DSS"))
                {
                    if(wp_inicio_enlace>=0 && DatosWp[wp_inicio_enlace][8].equals("true"))
                    {
                        DatosWp[Wpactual][18]=timeFormat.format(dateFormat.parse(DatosWp[Wpactual][16]).getTime()-dateFormat.parse(DatosWp[wp_inicio_enlace][16]).getTime());
                    }
                    wp_inicio_enlace=-1;
                    MainActivity.session.wp_inicio_enlace=wp_inicio_enlace;
                }
                // The same row may then start a new section: DSS in RR or DZT in NAV. The stop
                // checks run first, so a DSS row in RR ends the link and starts the section in
                // that order.
                if((data_categoria.equals("true") && DatosWp[Wpactual][0].contains("DSS")) || (!data_categoria.equals("true") && DatosWp[Wpactual][0].contains("DZT"))) // Inicio de SS/ZT.
                {
                    wp_inicio_ss_zt=Wpactual;
                    MainActivity.session.wp_inicio_ss_zt=wp_inicio_ss_zt;
                }

                // Any non-CP row with a column 7 time starts the link timer, which Crono counts
                // down from that time.
                if(!DatosWp[Wpactual][0].contains("CP") && !DatosWp[Wpactual][7].equals("0"))
                {
                    // Si no es CP y tiene tiempo asignado de enlace se considera tiempo de enlace.
                    wp_inicio_enlace=Wpactual;
                    MainActivity.session.wp_inicio_enlace=wp_inicio_enlace;
                }

                //*******************************

                WriteResult("WpOk"+"\t"+DatosWp[Wpactual][1]+"\t"+DatosWp[Wpactual][0]+"\t"+DatosWp[Wpactual][8]+"\t"+DatosWp[Wpactual][16]+"\t"+DatosWp[Wpactual][17]+"\t"+DatosWp[Wpactual][18]+"\t"+DatosWp[Wpactual][19]+"\t"+DatosWp[Wpactual][20]);

                // Reaching FIN or LLEGADA scores the etapa. The result dump and the GPX closing
                // tags are written only the first time, guarded by etapa_terminada, and the
                // session is saved after every validation.
                if(DatosWp[Wpactual][0].contains("FIN") || DatosWp[Wpactual][0].contains("LLEGADA"))
                {
                    Clasificar();
                    if(!MainActivity.session.etapa_terminada)
                    {
                        DumpResults();
                        DumpGpxWaypoints();
                    }
                    MainActivity.session.etapa_terminada=true;
                }
                MainActivity.session.Save();
            }
            else
            {
                // The reading after a validation advances because pasar_wp is set. A row validated
                // earlier that is still within its radius also advances. In both cases pasar_wp is
                // cleared afterwards.
                if(pasar_wp || (1000*Dist< Double.valueOf(DatosWp[Wpactual][9]) && Boolean.valueOf(DatosWp[Wpactual][8])) )
                {
                    CambioWp(true);
                }
                pasar_wp=false;
            }
        }
        catch (Exception ex) { Log.d("DistanciaWP()", ex.toString()); LogError("DistanciaWP()",ex.toString()); }
    } // private void DistanciaWp()

    // SalteoWp
    private void SalteoWp()
    {
        try
        {
            // Looks for the nearest unvalidated row, starting from the distance to the current row
            // even when that row is validated. Rows more than five past the best candidate so far
            // are considered only if they are WPE.
            int min_dist_wp=Wpactual;
            double min_dist_wp_dist=DistanciaEntrePuntos(Double.valueOf(DatosWp[Wpactual][4]),Double.valueOf(DatosWp[Wpactual][3]),longitud,latitud);

            for(int i=0;i<=Wpmaximo;i++) // Buscar entre 0 y MAX.
            {
                if(Boolean.valueOf(DatosWp[i][8])) continue; // No agregar wp's ya validados como cercanos.
                if(i>(min_dist_wp+5) && !DatosWp[i][0].contains("WPE")) continue; // Si el wp de destino (min_dist_wp) es > WP+5, procesar solo WPE.

                double dist=DistanciaEntrePuntos(Double.valueOf(DatosWp[i][4]),Double.valueOf(DatosWp[i][3]),longitud,latitud);
                if(dist<min_dist_wp_dist)
                {
                    min_dist_wp_dist=dist;
                    min_dist_wp=i;
                }
            }

            wp_cercano.setText("");
            // The near-waypoint label is cleared on every reading. The rest runs only when a
            // different row is nearer than the current target.
            if(Wpactual!=min_dist_wp)
            {
                //Historial distancia al WP para reportes.
                if(1000*min_dist_wp_dist<Double.valueOf(DatosWp[min_dist_wp][17]))
                {
                    DatosWp[min_dist_wp][17]=String.format("%d",(int)(1000*min_dist_wp_dist));
                    if(!Boolean.valueOf(DatosWp[min_dist_wp][8]))
                    {
                        DatosWp[min_dist_wp][16]=gps_fecha;
                    }
                }
                //
                if(1000*min_dist_wp_dist<Double.valueOf(DatosWp[min_dist_wp][9]))
                {
                    // Inside its validation radius only a WPE row is validated here, out of order,
                    // then logged and saved. Wpactual does not change, and CambioWp steps over WPE
                    // rows.
                    if(DatosWp[min_dist_wp][0].contains("WPE")) // Solo el WPE es salteable.
                    {
                        DatosWp[min_dist_wp][8]="true";
                        DatosWp[min_dist_wp][16]=gps_fecha;
                        WriteResult("WpOk"+"\t"+DatosWp[min_dist_wp][1]+"\t"+DatosWp[min_dist_wp][0]+"\t"+DatosWp[min_dist_wp][8]+"\t"+DatosWp[min_dist_wp][16]+"\t"+DatosWp[min_dist_wp][17]+"\t"+DatosWp[min_dist_wp][18]+"\t"+DatosWp[min_dist_wp][19]+"\t"+DatosWp[min_dist_wp][20]);
                        MainActivity.session.Save();
                    }

                }
                else if (!DatosWp[min_dist_wp][0].contains("WPE")&& 1000*min_dist_wp_dist<Double.valueOf(DatosWp[min_dist_wp][6]))
                {
                    // Otherwise a nearby non-WPE row inside its visible distance is named, cut to
                    // 14 characters, so "WP12: CRUCE RIO" shows as "WP12: CRUCE RI".
                    String text = "WP"+DatosWp[min_dist_wp][1]+": "+ DatosWp[min_dist_wp][0];
                    text=text.substring(0,text.length()>14?14:text.length()); // Solo los 14 primeros caracteres.
                    wp_cercano.setText(text);
                }
            }
        } catch (Exception ex) { Log.d("SalteoWp()", ex.toString());LogError("Salteop()",ex.toString()); }
    } // private void SalteoWp()

    // Crono
    private void Crono()
    {
        try
        {
            // The special-section timer takes precedence over the link timer. When neither runs,
            // the display shows a grey 00:00:00Cro.
            if(wp_inicio_ss_zt>=0)
            {
                long elapsed=dateFormat.parse(gps_fecha).getTime()-dateFormat.parse(DatosWp[wp_inicio_ss_zt][16]).getTime();
                // RR shows the time since the start row counting up, on red.
                if(data_categoria.equals("true")) // RR
                {
                    crono.setText(timeFormat.format(elapsed)+"Ss");
                    crono.setBackgroundColor(getResources().getColor(R.color.colorRojoDwp));
                    crono.setTextColor(getResources().getColor(R.color.colorNegro));
                }
                else
                {
                    // NACIONAL
                    elapsed=elapsed-(Integer.valueOf(DatosWp[wp_inicio_ss_zt][2])*60L*1000L);
                    // NAV subtracts the ZT minutes in column 2 of the start row. Started at
                    // 10:00:00, now 10:03:30, with ZT 5, this gives -90,000 ms, shown as 00:01:30
                    // on green as time left. Once the time is used up, the overrun shows on red.
                    if(elapsed < 0)
                    {
                        crono.setText(timeFormat.format(-elapsed)+"Zt");
                        crono.setBackgroundColor(getResources().getColor(R.color.colorVerdeRumbo));
                        crono.setTextColor(getResources().getColor(R.color.colorNegro));
                    }
                    else
                    {
                        crono.setText(timeFormat.format(elapsed)+"Zt");
                        crono.setBackgroundColor(getResources().getColor(R.color.colorRojoDwp));
                        crono.setTextColor(getResources().getColor(R.color.colorNegro));
                    }
                }
            }
            else if(wp_inicio_enlace>=0)
            {
                // The column 7 link time is parsed with the UTC HH:mm format, so "01:30" subtracts
                // 5,400,000 ms. A negative result is time left, shown in red text on white. Up to
                // 60 s late shows green, and anything later shows red.
                long elapsed=dateFormat.parse(gps_fecha).getTime()-dateFormat.parse(DatosWp[wp_inicio_enlace][16]).getTime() - timeFormatHHMM.parse(DatosWp[wp_inicio_enlace][7]).getTime();
                if(elapsed<0)
                {
                    crono.setText(timeFormat.format(-elapsed) + "Enl");
                    crono.setBackgroundColor(getResources().getColor(R.color.colorBlanco));
                    crono.setTextColor(getResources().getColor(R.color.colorRojoDwp));
                }
                else
                {
                    crono.setText(timeFormat.format(elapsed) + "Enl");
                    if(elapsed>60000){crono.setBackgroundColor(getResources().getColor(R.color.colorRojoDwp));}
                    else{crono.setBackgroundColor(getResources().getColor(R.color.colorVerdeRumbo));}
                    crono.setTextColor(getResources().getColor(R.color.colorBlanco));
                }

            }
            else
            {
                crono.setText("00:00:00Cro");
                crono.setBackgroundColor(getResources().getColor(R.color.colorGrisParcial));
                crono.setTextColor(getResources().getColor(R.color.colorGrisApp));
            }

        } catch (Exception ex) { Log.d("Crono()", ex.toString()); LogError("Crono()",ex.toString()); }
    }//private void Crono()

    // DistanciaEntrePuntos (formula de Haversine)
    private double DistanciaEntrePuntos(double GPS_longitud1,double GPS_latitud1,double GPS_longitud2,double GPS_latitud2)
    {
        // Each point is given longitude first. The result is in km: 0.001 degree of latitude at
        // the same longitude gives about 6378.16 × 0.00001745 ≈ 0.111 km. An exception leaves the
        // result at 0.0.
        double Dist=0.0;
        try
        {
            double dlong = Math.toRadians((GPS_longitud2 - GPS_longitud1));
            double dlat = Math.toRadians((GPS_latitud2 - GPS_latitud1));
            double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians((GPS_latitud1)))
                    * Math.cos(Math.toRadians((GPS_latitud2))) * (Math.sin(dlong / 2) * Math.sin(dlong / 2));
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            Dist = RADIO * c; //En Kilometros
        }
        catch (Exception ex) { LogError("DistanciaEntrePuntos()", ex.toString()); }

        return Dist;

    } // private double DistanciaEntrePuntos(...)

    // Velocidad_Max
    Integer velocidad_permitida;
    /**
     * velocidad_permitida is the current limit in km/h, set by onCreate and CambioWp. dz_tolerance
     * drops by one per timer tick, and while it is above zero an over-limit speed colours the
     * display but is not recorded.
     */
    int dz_tolerance=0;
    private void VelocidadMax()
    {
        try
        {
            // The speed shows red above the limit, yellow within 5 km/h below it (85 to 90 for a
            // 90 limit), and light blue otherwise. The highest over-limit speed goes into column
            // 20 of the current row.
            if(gps_velocidad>velocidad_permitida)
            {
                velocidad.setBackgroundColor(getResources().getColor(R.color.colorRojoDwp));
                velocidad.setTextColor(getResources().getColor(R.color.colorNegro));
                if(Integer.valueOf(DatosWp[Wpactual][20])<gps_velocidad && dz_tolerance==0) DatosWp[Wpactual][20]=gps_velocidad.toString();
            }
            else if(gps_velocidad>=velocidad_permitida-5)
            {
                velocidad.setBackgroundColor(getResources().getColor(R.color.colorAmarillo));
                velocidad.setTextColor(getResources().getColor(R.color.colorNegro));
            }
            else
            {
                velocidad.setBackgroundColor(getResources().getColor(R.color.colorCelesteVelocidad));
                velocidad.setTextColor(getResources().getColor(R.color.colorBlanco));
            }
            // With a defined limit its value is shown. Without one a dot blinks, alternating on
            // each reading.
            if(!DatosWp[Wpactual][10].equals("0"))
            {
                dz.setText(String.valueOf(velocidad_permitida));
            }
            else
            {
                if(toggle==0){dz.setText("."); toggle=1;}else{dz.setText(" "); toggle=0;}
            }
        }
        catch (Exception ex) { LogError("VelocidadMax()", ex.toString()+" | "+velocidad_permitida.toString()); }
    }

    // CambioWp
    private void CambioWp(boolean tipo)
    {
        try
        {
            // Moving forward steps over WPE rows but stops at the last row even if it is WPE;
            // moving back stops at row 0. At either end the call returns with nothing changed.
            if(tipo)
            {
                // Incremento
                if((Wpactual+1)>Wpmaximo) return;

                Wpactual++;

                // Skip Salteados.
                while(Wpactual<Wpmaximo && DatosWp[Wpactual][0].contains("WPE")){
                    Wpactual++;
                }
            }
            else
            {
                // Decremento
                if((Wpactual-1)<0) return;

                Wpactual--;

                // Skip Salteados.
                while(Wpactual>0 && DatosWp[Wpactual][0].contains("WPE")){
                    Wpactual--;
                }
            }

            km_wp.setText("Km "+String.format("%.2f", Double.valueOf(DatosWp[Wpactual][5])/1000)+" / Wp: "+ DatosWp[Wpactual][0]+ " / AP "+DatosWp[Wpactual][6] + "m");

            MainActivity.session.Wpactual=Wpactual;

            wp_numero.setText(DatosWp[Wpactual][1]);

            // Green marks a validated target and red an unvalidated one. The arrow keeps its green
            // while the five-tick WPC highlight is still counting.
            if(Boolean.valueOf(DatosWp[Wpactual][8]))
            {
                wp_numero.setBackgroundColor(getResources().getColor(R.color.colorVerdeRumbo));
                flecha.setBackgroundColor(getResources().getColor(R.color.colorVerdeRumbo));
            }
            else
            {
                wp_numero.setBackgroundColor(getResources().getColor(R.color.colorRojoDwp));
                if(wpc_green_timer==0) flecha.setBackgroundColor(getResources().getColor(R.color.colorTransparente)); // Si no estaba verde por elegir otro WPC volvemos a la normalidad.
            }

            // A "0" limit means 999 in RR and 90 in NAV. A defined limit starts a six-tick grace
            // period before over-limit speeds are recorded.
            if(DatosWp[Wpactual][10].equals("0"))
            {
                // Si el Waypoint no tiene velocidad permitida definida.
                if(data_categoria.equals("true")) velocidad_permitida=999; else velocidad_permitida=90;
            }
            else
            {
                // Existe la velocidad permitida.
                velocidad_permitida=Integer.valueOf(DatosWp[Wpactual][10]);
                dz_tolerance=6;
            }
            // The session is saved on the next location update, not here.
            save_ses=true;
        }
        catch(Exception ex) { Log.d("CambioWP()", ex.toString()+" | "+ex.getMessage()); LogError("CambioWP()",ex.toString()+" | "+ex.getMessage()); }
    }

    // DireccionWp
    private void DireccionWp(Integer angulo,Integer direccion)
    {
        try
        {
            // angulo is the bearing to the waypoint and direccion the GPS heading. angulo_real is
            // the clockwise turn from heading to bearing, from 0 to 359: heading 350 with bearing
            // 10 gives 20, and heading 10 with bearing 350 gives 340.
            Integer angulo_real;
            calc_angulo=direccion;
            calc_angulo_wp=angulo;

            if(direccion>angulo)
            {
                angulo_real= 360-direccion+angulo;
            }
            else
            {
                angulo_real= angulo-direccion;
            }
            calc_angulo_calculado=angulo_real;

            TextView imagen_direccion = (TextView) findViewById(R.id.txt_rimg);

            // Until the waypoint is validated or within its visible distance, the arrow shows the
            // plain heading text on a white background.
            if(!Boolean.valueOf(DatosWp[Wpactual][8]) && !(DistanciaWpProximo*1000< Double.valueOf(DatosWp[Wpactual][6])))
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion_blanco);
                imagen_direccion.setText(rumbo.getText());
                return;
            }
            else
            {
                imagen_direccion.setText("");
            }

            // Sixteen images in steps of about 22.5 degrees, with each bound halfway between two
            // steps. So 20 selects direccion022, 340 selects direccion337, and 349 or more wraps
            // to direccion000.
            if(angulo_real<12)
            {

                imagen_direccion.setBackgroundResource(R.drawable.direccion000);
            }
            else if(angulo_real<34)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion022);
            }
            else if(angulo_real<57)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion045);
            }
            else if(angulo_real<79)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion067);
            }
            else if(angulo_real<102)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion090);
            }
            else if(angulo_real<124)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion112);
            }
            else if(angulo_real<147)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion135);
            }
            else if(angulo_real<169)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion157);
            }
            else if(angulo_real<192)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion180);
            }
            else if(angulo_real<214)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion202);
            }
            else if(angulo_real<237)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion225);
            }
            else if(angulo_real<259)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion247);
            }
            else if(angulo_real<282)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion270);
            }
            else if(angulo_real<304)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion292);
            }
            else if(angulo_real<327)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion315);
            }
            else if(angulo_real<349)
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion337);
            }
            else
            {
                imagen_direccion.setBackgroundResource(R.drawable.direccion000);
            }
        } catch (Exception ex){ Log.d("DireccionWP()",ex.toString()); LogError("DireccionWP()",ex.toString());}
    }

    private double radians(double n){ return n * (Math.PI/180); }
    private double degrees(double n){ return n * (180/Math.PI); }
    // Rumbo loxodromico entre dos puntos, en grados (0-360).
    private double getBearing(double x1,double y1,double x2,double y2)
    {
        // x holds latitude and y longitude. dphi is the difference of Mercator-stretched
        // latitudes, so the result is a constant-heading course in degrees clockwise from north.
        // Due north gives 0, and due east on the equator gives 90.
        double dlong=0,dphi,angulo=0;

        try
        {
        x1 = radians(x1); y1 = radians(y1); x2 = radians(x2); y2 = radians(y2);
        dlong = (y2 - y1);
        dphi= Math.log(Math.tan((x2/2 + Math.PI/4))/Math.tan((x1/2 + Math.PI/4)));
        // Takes the shorter way across the 180 meridian. From longitude 179 to -179, dlong is -358
        // degrees, which becomes +2, so the course points east.
        if (Math.abs(dlong) > Math.PI) {if (dlong > 0){ dlong = -(2*Math.PI - dlong);}else{ dlong = (2 * Math.PI + dlong);}}
        angulo=(degrees((Math.atan2(dlong, dphi))) + 360) % 360;
        }catch (Exception ex){LogError("radians()", ex.toString());}

        return angulo;
    } // private double getBearing(double x1,double y1,double x2,double y2)

    // TIMERS
    private Handler timer_handler=new Handler();
    /**
     * pasar_wp is set when DistanciaWp validates the current row, so the next reading advances.
     * wpc_green_timer holds the ticks left of the green WPC highlight.
     */
    boolean pasar_wp=false;
    int wpc_green_timer=0;

    /**
     * Posted on the Handler created with this activity. The runnable reposts itself every second
     * until onDestroy removes it.
     */
    private Runnable timer_runnable=new Runnable()
    {
        public void run()
        {
            if(wpc_green_timer>0)
            {
                wpc_green_timer--;
                // When the highlight ends, the arrow goes transparent unless the current target is
                // validated.
                if((wpc_green_timer==0) && !Boolean.valueOf(DatosWp[Wpactual][8])) flecha.setBackgroundColor(getResources().getColor(R.color.colorTransparente));
            }
            // Counts down the speed grace period that CambioWp starts, one tick per second.
            if(dz_tolerance>0) dz_tolerance--;

            not_actualization_count++;
            // Warns after 60 ticks without a location update at start or after a warning, or after
            // 10 ticks once updates have been arriving. From row index 2 on, the ticks are added
            // to track_fail_secs. Setting first_time_actualization back to 1 means the next
            // warning needs another 60 ticks.
            if((first_time_actualization==1 && not_actualization_count>=60) || (first_time_actualization==0 && not_actualization_count>=10))
            {
                if(Wpactual>1) MainActivity.session.track_fail_secs=MainActivity.session.track_fail_secs+not_actualization_count;
                first_time_actualization=1;
                not_actualization_count=0;
                new AlertDialog.Builder(CompetenciaGps.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("El GPS no responde")
                        .setMessage("Revise el dispositivo, reactive el GPS, reinicie la Aplicacion, reinicie el dispositivo. O Espere.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            timer_handler.postDelayed(this,1000); // Repetir cada 1 segundo.
        }
    };

    // Clasificar()
    private void Clasificar()
    {
        try
        {
            // Recomputes every penalty from DatosWp in one pass over all rows. Totals start from
            // zero on each call, and the per-row penalty columns are overwritten wherever a
            // penalty applies.
            boolean categoria_rr=(data_categoria.equals("true"));
            // GENERALES.
            int cant_wp_mal=0;
            int penal_wp_total=0;
            // TIEMPOS ESPECIALES.
            int ss_zt_fails=0;
            long sum_ss=0;
            int ss_zt_count=0;
            int pena_zt_total=0;
            // VELOCIDAD.
            int dz_mark=0;
            int dz_count=0;
            int pena_dz_total=0;
            int dz_fails=0;
            // CHECK POINT.
            int cp_fails=0;
            int pena_cp_total=0;
            int cp_count=0;
            // ENLACE.
            int enl_mark=0;
            int enl_start=0;
            int enl_fails=0;
            int pena_enl_total=0;
            int enl_count=0;

            for(int i=0; i<DatosWp.length;i++)
            {
                //**********************************************************************************************************************
                // Rutina general de WP.
                //**********************************************************************************************************************
                if(!Boolean.valueOf(DatosWp[i][8]))
                {
                    // An unvalidated row with visible distance 800, 300 or 3000 costs 15 in RR and
                    // 10 in NAV. Otherwise a WPC costs 15 or 5. Otherwise a WPE is not counted in
                    // RR, and in NAV costs 5 if the best approach was over 100 m, else 2.
                    int penal_wp=0;

                    // GENERALES
                    cant_wp_mal++;
                    int tipo_wp=Integer.valueOf(DatosWp[i][6]);
                    if(tipo_wp==800)
                    {
                        if(categoria_rr) penal_wp=15;
                        else penal_wp=10;
                    }
                    else if(tipo_wp==300)
                    {
                        if(categoria_rr) penal_wp=15;
                        else penal_wp=10;
                    }
                    else if(tipo_wp==3000)
                    {
                        if(categoria_rr) penal_wp=15;
                        else penal_wp=10;
                    }
                    else if(DatosWp[i][0].contains("WPC")){
                        if(categoria_rr) penal_wp=15;
                        else penal_wp=5;
                    }
                    else if(DatosWp[i][0].contains("WPE")){
                        if(categoria_rr){ cant_wp_mal--; }
                        else
                        {
                            if(Double.valueOf(DatosWp[i][17])>100) penal_wp=5; // Mayor a 100mts no validado se penaliza a 5puntos.
                            else penal_wp=2;
                        }
                    }
                    DatosWp[i][19]=String.format("%d",penal_wp);
                    penal_wp_total=penal_wp_total+penal_wp;
                }
                //**********************************************************************************************************************
                // Tiempos especiales.
                if((categoria_rr && DatosWp[i][0].contains("ASS"))||(!categoria_rr && DatosWp[i][0].contains("AZT")))
                {
                    // RR adds up the section times into sum_ss. NAV charges half a point per whole
                    // minute over the ZT minutes: 00:17:00 against ZT 10 is 7 minutes, which gives
                    // 3 points. The charge is capped at 20, and an unvalidated section costs 20 in
                    // NAV.
                    ss_zt_count++;

                    int pena_zt = 0;
                    if(!DatosWp[i][18].equals("00:00:00"))
                    {
                        if (categoria_rr)
                        { sum_ss = sum_ss + (timeFormat.parse(DatosWp[i][18]).getTime()); }
                        else
                        {
                            long delta = (timeFormat.parse(DatosWp[i][18]).getTime() / 60000) - Integer.valueOf(DatosWp[i][2]);
                            if (delta > 0)
                            {
                                ss_zt_fails++;
                                pena_zt = (int) delta / 2;
                            }
                        }
                    }
                    else
                    {
                        // Algún Tiempo ZT Ss No Validado.
                        ss_zt_fails++;
                        if (!categoria_rr) pena_zt = 20;
                    }

                    if(!categoria_rr)// Rutina ZT nacional, maximo 20 puntos.
                    {
                        if (pena_zt > 20) pena_zt = 20;
                        DatosWp[i][21] = String.format("%d", pena_zt);
                        pena_zt_total += pena_zt;
                    }
                }
                //**********************************************************************************************************************
                // Fallas en velocidad.

                if(!DatosWp[i][10].equals("0")) // Comprobar inicio de Denegación de Zona.
                {
                    // Marca Inicio
                    if(dz_mark==0)
                    {
                        // No se encuentra en Denegación la última posición.
                        dz_count++;
                        // dz_count counts runs of consecutive rows with a limit, and the mark
                        // resets on the first row without one.
                        dz_mark=1;
                    }
                }
                else
                {
                    if(dz_mark==1)
                    {
                        dz_mark=0;
                    }
                }

                if(!DatosWp[i][20].equals("0"))
                {
                    // Any recorded top speed counts as a failure. The charge is half the excess
                    // over the row limit, or over 90 when the row has none, capped at 20: 101
                    // against 90 gives 5.
                    dz_fails++;
                    int limit;
                    if(!DatosWp[i][10].equals("0")) limit=Integer.valueOf(DatosWp[i][10]); else limit=90; // Ajustar velocidad límite.
                    int excess=Integer.valueOf(DatosWp[i][20])-limit;
                    int pena_dz=(excess/2);
                    if(pena_dz>20) pena_dz=20;
                    DatosWp[i][22]=String.format("%d",pena_dz);
                    pena_dz_total+=pena_dz;
                }

                // Fallas en CP y Enlace.
                if(DatosWp[i][0].contains("CP"))
                {
                    cp_count++;
                    if(!DatosWp[i][7].equals("0")) // Si tenia asignado tiempo de Enlace.
                    {
                        int pena_cp=0;
                        // A CP with a column 7 time is checked against row index 1: CP time minus
                        // row 1 time minus row 1's column 7 duration, in whole minutes, one point
                        // per five, capped at 10. Row 1 at 10:00:00 with 02:00 and the CP at
                        // 12:23:00 give 23 minutes, which is 4 points. If either row is
                        // unvalidated, the CP costs 10.
                        if(Boolean.valueOf(DatosWp[1][8]) && Boolean.valueOf(DatosWp[i][8]))
                        {
                            // Si el WP 1 y el CP se acreditaron continuar.
                            long excess = ( dateFormat.parse(DatosWp[i][16]).getTime() - dateFormat.parse(DatosWp[1][16]).getTime() - timeFormatHHMM.parse(DatosWp[1][7]).getTime() )/60000;
                            if(excess>0) // Tiempo excedido al acreditar el CP.
                            {
                                pena_cp=(int)excess/5;
                                cp_fails++;
                            }
                        }
                        else
                        {
                            // 10 por CP no acreditado.
                            pena_cp=10;
                            cp_fails++;
                        }
                        if(pena_cp>10) pena_cp=10;
                        DatosWp[i][23]=String.format("%d",pena_cp);
                        pena_cp_total+=pena_cp;
                    }
                }
                // Fallas en Enlace.
                if(enl_mark>0 && DatosWp[i][0].contains("DSS"))
                {

                    // A DSS row closes the link opened by the last validated link row. If the DSS
                    // row is validated, the excess is its column 18 time minus the link time, in
                    // seconds. More than 60 s late costs ((minutes − 1) / 2) + 1 in NAV and
                    // ((minutes − 1) / 6) + 1 in RR, so 200 s gives 2 and 1. Arriving early in RR
                    // costs whole minutes plus one, so 130 s early gives 3. The charge is capped
                    // at 40.
                    enl_mark=0;
                    int pena_enl=0;
                    if(Boolean.valueOf(DatosWp[i][8])) // Si se acreditó el WP se considerará tiempo de enlace.
                    {
                        // Tiempo de Enlace.
                        long excess=((timeFormat.parse(DatosWp[i][18]).getTime())-(timeFormatHHMM.parse(DatosWp[enl_start][7]).getTime()))/1000; // En segundos.
                        if(excess>60)// Enlace acreditado pero excedido en mas de 60 segundos.
                        {
                            if(categoria_rr) pena_enl=(int)((excess/60)-1)/6+1; else pena_enl=(int)((excess/60)-1)/2+1;
                        }
                        else if(excess<0 && categoria_rr) // Enlace acreditado antes de tiempo.
                        {
                            pena_enl=(int)(excess/-60)+1;
                        }
                    }
                    else
                    {
                        // Enlace no acreditado.
                        enl_fails++;
                    }
                    if(pena_enl>40) pena_enl=40;
                    DatosWp[i][24]=String.format("%d",pena_enl);
                    pena_enl_total+=pena_enl;
                }
                // Link rows are the non-CP rows with a column 7 time. This check follows the DSS
                // check, so a row that closes one link can open the next.
                if(!DatosWp[i][7].equals("0") && !DatosWp[i][0].contains("CP"))
                {
                    enl_count++;
                    if(Boolean.valueOf(DatosWp[i][8])) // Enlace acreditado.
                    {
                        enl_start=i;
                        enl_mark=1;
                    }
                    else
                    {
                        // No se acredito wp de enlace no se cuantifica fallas por enlace.
                        enl_fails++;
                    }
                }

            } // For

            // Ajustar totales a maximo del reglamento.
            if(categoria_rr && penal_wp_total>120) penal_wp_total=120;
            // Each total is capped at 120 in RR and 100 in NAV. The ZT total has only a NAV cap,
            // because RR never adds ZT points.
            if(!categoria_rr && penal_wp_total>100) penal_wp_total=100;
            if(!categoria_rr && pena_zt_total>100) pena_zt_total=100;
            if(categoria_rr && pena_dz_total>120) pena_dz_total=120; // Deniega Zona.
            if(!categoria_rr && pena_dz_total>100) pena_dz_total=100;
            if(categoria_rr && pena_cp_total>120) pena_cp_total=120; // Check Point.
            if(!categoria_rr && pena_cp_total>100) pena_cp_total=100;
            if(categoria_rr && pena_enl_total>120) pena_enl_total=120; // Enlace.
            if(!categoria_rr && pena_enl_total>100) pena_enl_total=100;
            // Almacenar datos consolidados en las variables de sesion.
            MainActivity.session.sum_ss=timeFormat.format(sum_ss);
            MainActivity.session.cant_wp_mal=cant_wp_mal;
            MainActivity.session.penal_wp_total=penal_wp_total;
            MainActivity.session.ss_zt_fails=ss_zt_fails;
            MainActivity.session.ss_zt_count=ss_zt_count;
            MainActivity.session.pena_zt_total=pena_zt_total;
            MainActivity.session.dz_count=dz_count;
            MainActivity.session.pena_dz_total=pena_dz_total;
            MainActivity.session.dz_fails=dz_fails;
            MainActivity.session.cp_fails=cp_fails;
            MainActivity.session.pena_cp_total=pena_cp_total;
            MainActivity.session.cp_count=cp_count;
            MainActivity.session.enl_fails=enl_fails;
            MainActivity.session.pena_enl_total=pena_enl_total;
            MainActivity.session.enl_count=enl_count;
        }
        catch (Exception ex)
        {
            Log.d("Clasificar()", ex.toString()); LogError("Clasificar()",ex.toString());
        }
    }

    /**
     * Appends one CRLF-terminated line to the base name plus _RESULT.txt in external storage,
     * creating the file first if needed. IO errors only go to logcat.
     */
    private void WriteResult(String linea)
    {
        try
        {
            File tarjeta = Environment.getExternalStorageDirectory();
            File root = new File(tarjeta.getAbsolutePath(),Nombre_archivo_base+"_RESULT.txt");
            if (!root.exists())
            {
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(root));
                osw.flush();
                osw.close();
            }

            FileWriter fWriter = new FileWriter(root,true);
            fWriter.write(linea + "\r\n");
            fWriter.flush();
            fWriter.close();
        }
        catch(IOException ex)
        {
            Log.d("LogError()",ex.toString());
        }
        return;
    }

    /**
     * Writes the end-of-etapa report after the WpOk lines already logged: unvalidated rows, failed
     * special sections, total special time and over-limit speeds, separated by blank lines. Its
     * total adds validated section times in both categories and replaces the session.sum_ss that
     * Clasificar set.
     */
    private void DumpResults()
    {
        try
        {
            // Escribir archivo de resultados.
            WriteResult("");
            for(int i=0;i<=Wpmaximo;i++)
            {
                if(!Boolean.valueOf(DatosWp[i][8]))
                {
                    WriteResult("WpFail"+"\t"+DatosWp[i][1]+"\t"+DatosWp[i][0]+"\t"+DatosWp[i][8]+"\t"+DatosWp[i][16]+"\t"+DatosWp[i][17]+"\t"+DatosWp[i][18]+"\t"+DatosWp[i][19]+"\t"+DatosWp[i][20]);
                }
            }
            WriteResult("");
            // TIEMPOS ESPECIALES
            double sum_ss=0;
            for(int i=0;i<=Wpmaximo;i++)
            {
                if((data_categoria.equals("true") && DatosWp[i][0].contains("ASS"))||(!data_categoria.equals("true") && DatosWp[i][0].contains("AZT")))
                {
                    if(!DatosWp[i][18].equals("00:00:00"))
                    { sum_ss=sum_ss+(timeFormat.parse(DatosWp[i][18]).getTime()); }
                    else
                    {
                        WriteResult("SS/ZT_Fail"+"\t"+DatosWp[i][0]);
                    }
                }
            }

            MainActivity.session.sum_ss= timeFormat.format(sum_ss);
            WriteResult("");
            WriteResult("TIEMPO_ESPECIALES:"+"\t"+MainActivity.session.sum_ss);
            WriteResult("");

            // Exceso de velocidad.

            for(int i=0;i<=Wpmaximo;i++)
            {
                if(!DatosWp[i][20].equals("0"))
                {
                    WriteResult("VEL_Fail"+"\t"+DatosWp[i][0]+"\t"+DatosWp[i][10]+"\t"+DatosWp[i][20]);
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("DumpResults()", ex.toString());
        }
    }

    /**
     * Closes trkseg and trk if they are open, then the gpx root. Clearing the flags keeps the
     * section tags from being written twice, but </gpx> has no guard, so callers run this once, as
     * DistanciaWp does through etapa_terminada.
     */
    private void DumpGpxWaypoints()
    {
        try
        {
            File tarjeta = Environment.getExternalStorageDirectory();
            String TrkFileName = Nombre_archivo_base+".gpx";
            File sdCardFile = new File(tarjeta.getAbsolutePath(), TrkFileName);
            FileWriter fWriter = new FileWriter(sdCardFile,true);
            if(MainActivity.session.gpx_tkrseg_open) fWriter.write("\n</trkseg>\n");
            if(MainActivity.session.gpx_tkr_open) fWriter.write("\n</trk>\n");
            MainActivity.session.gpx_tkrseg_open=false;
            MainActivity.session.gpx_tkr_open=false;
            fWriter.write("\n</gpx>\n");
            fWriter.flush();
            fWriter.close();
        }
        catch(Exception ex){Log.d("LogError()",ex.toString());}
        return;
    }

    /**
     * Appends the function name, a tab and the detail to Error_log.txt in external storage. IO
     * failures here only go to logcat.
     */
    private void LogError(String funcion, String detalle)
    {
        try
        {
            File tarjeta = Environment.getExternalStorageDirectory();
            File root = new File(tarjeta.getAbsolutePath(),Nombre_archivo_error);
            if (!root.exists()) {
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(root));
                osw.flush();
                osw.close();
            }

            FileWriter fWriter = new FileWriter(root,true);
            fWriter.write(funcion + "\t" + detalle+ "\r\n");
            fWriter.flush();
            fWriter.close();
        }
        catch(IOException ex){ Log.d("LogError()",ex.toString());}
        return;
    }

    /**
     * One row per waypoint of this etapa. Columns: 0 name, 1 number, 2 ZT minutes, 3 and 4
     * latitude and longitude, 5 mileage in metres, 6 visible distance in metres, 7 CP or link time
     * as hh:mm or "0", 8 validated as "true"/"false", 9 validation radius in metres, 10 speed
     * limit or "0", 16 time of best approach or validation, 17 best distance in metres, 18 section
     * time HH:mm:ss, 19 waypoint penalty, 20 top speed over the limit, 21 ZT penalty, 22 speed
     * penalty, 23 CP penalty, 24 link penalty. In prueba mode it holds the one test point.
     */
    String[][] DatosWp;

} // public class CompetenciaGps extends AppCompatActivity implements View.OnClickListener,View.OnLongClickListener, LocationListener
