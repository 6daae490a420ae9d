/*
 * Builds the results screen for one pilot and stage as a 7 by 4 table created in code, then fills
 * it once in onCreate from the counters and penalty totals in MainActivity.session and from the
 * CompetenciaGps data fields. The string CompetenciaGps.data_categoria picks one of two modes.
 * When it equals "true", the special-stage result is the summed time and the footer adds penalty
 * minutes to it; otherwise everything is summed as penalty points. Every row listens for clicks,
 * and onClick walks session.DatosWp to build a detail dialog for five of the rows. Exceptions in
 * either path go to logcat and are appended by LogError to a text file on external storage.
 */
package com.alvilia.canav;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
*
*
* Pagina de clasificacion de la competencia, detalla el puntaje obtenido en cada valla, junto con los tiempos obtenidos
*
*
* */
public class Clasificacion extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bare file name, joined by LogError to the external storage root; the other screens use the
     * same name, so their entries end up in the same file.
     */
    String Nombre_archivo_error = "Error_log.txt";  //Aqui indicamos el nombre del archivo para registrar los errores por escrito
    TextView txt_extra, etapa_txt, foot_etapa, foot_tiempo, foot_pen, foot_total;
    TableLayout table;

    /**
     * Row and column indices for the rows, cells and icons arrays; the row order here is the order
     * rows are added to the table, and COL_ITEM is the icon column for every row but the header.
     */
    public static final int ROWS_COUNT = 7;
    public static final int COLS_COUNT = 4;
    public static final int ROW_HEADER = 0;
    public static final int ROW_WP = 1;
    public static final int ROW_SS = 2;
    public static final int ROW_DZ = 3;
    public static final int ROW_ENL = 4;
    public static final int ROW_CP = 5;
    public static final int ROW_TRACK = 6;
    public static final int COL_ITEM = 0;
    public static final int COL_CANT = 1;
    public static final int COL_ESTADO = 2;
    public static final int COL_RESULT = 3;

    /**
     * Filled in onCreate: icons[ROW_HEADER] stays null because the header has no icon, and
     * cells[i][COL_ITEM] stays null for every other row because that slot holds an ImageView
     * instead.
     */
    TableRow[] rows = new TableRow[ROWS_COUNT];
    TextView cells[][] = new TextView[ROWS_COUNT][COLS_COUNT];
    ImageView[] icons = new ImageView[ROWS_COUNT];

    /**
     * Used both to parse session.sum_ss and to format the footer total, so sum_ss must be in
     * HH:mm:ss form; the zone is set to UTC in onCreate before any use.
     */
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clasificacion);

        try {
            //Usamos UTC (desfase 0, sin horario de verano) para que los tiempos se formateen como duraciones
            TimeZone tz = TimeZone.getTimeZone("UTC");
            timeFormat.setTimeZone(tz);

            txt_extra = (TextView) findViewById(R.id.txtExtra);
            etapa_txt = (TextView) findViewById(R.id.txt_etapa);
            foot_etapa = (TextView) findViewById(R.id.txt_etapa_bot);
            foot_tiempo = (TextView) findViewById(R.id.txt_etapa_neto);
            foot_pen = (TextView) findViewById(R.id.txt_etapa_penal);
            foot_total = (TextView) findViewById(R.id.txt_etapa_total);
            table = (TableLayout) findViewById(R.id.table);

            // Each pass builds one row: the header gets four TextViews, the others an ImageView
            // followed by three TextViews, so every row has COLS_COUNT children.
            for (int i = 0; i < ROWS_COUNT; i++) {
                TableRow tableRow = new TableRow(this);
                TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                tableRow.setLayoutParams(tableRowParams);
                for (int j = 0; j < COLS_COUNT; j++) {
                    // Non-header rows put an icon in the item column and leave the matching cells
                    // entry null, so code must not set text on it.
                    if (i != ROW_HEADER && j == COL_ITEM) {
                        ImageView iv = new ImageView(this);
                        TableRow.LayoutParams cellParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.MATCH_PARENT);
                        iv.setLayoutParams(cellParam);
                        icons[i] = iv;
                        tableRow.addView(iv);
                    } else {
                        TextView tv = new TextView(this);
                        if (i == ROW_HEADER) {
                            tv.setTextColor(Color.WHITE);
                            tv.setBackgroundColor(Color.BLACK);
                        }
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(25f);
                        tv.setTypeface(null, Typeface.BOLD);
                        cells[i][j] = tv;
                        tableRow.addView(cells[i][j]);
                    }
                }
                // The header row also gets the listener, but onClick sets no dialog for it or for
                // ROW_TRACK, since it only matches five of the rows[] entries.
                tableRow.setOnClickListener(this);
                rows[i] = tableRow;
                table.addView(tableRow);
            }

            cells[ROW_HEADER][ COL_ITEM].setText("ITEM");
            cells[ROW_HEADER][ COL_CANT].setText("CANTIDAD");
            cells[ROW_HEADER][ COL_ESTADO].setText("ESTADO");
            cells[ROW_HEADER][ COL_RESULT].setText("RESULTADO");

            icons[ROW_WP].setImageResource(R.drawable.wp_ico);
            icons[ROW_SS].setImageResource(R.drawable.ss_ico);
            icons[ROW_DZ].setImageResource(R.drawable.dz_ico);
            icons[ROW_ENL].setImageResource(R.drawable.enl_ico);
            icons[ROW_CP].setImageResource(R.drawable.cp_ico);
            icons[ROW_TRACK].setImageResource(R.drawable.track_ico);

            //Aqui mostramos el estado de las VALLAS DE VALIDACION, cuantas no se lograron marcar y la penalizacion obtenida por esto mismo
            cells[ROW_WP][ COL_CANT].setText("" + MainActivity.session.DatosWp.length);
            // Failures are shown as negative by prefixing "-" to the count, e.g. 3 missed gives
            // "-3"; every row below follows the same pattern.
            cells[ROW_WP][ COL_ESTADO].setText("-" + Integer.toString(MainActivity.session.cant_wp_mal));
            cells[ROW_WP][ COL_RESULT].setText(Integer.toString(MainActivity.session.penal_wp_total));

            //DATOS ESPECIALES
            //Aqui mostramos el total de los ESPECIALES (SS/ZT) y los no realizados.
            //Segun la categoria el resultado es el tiempo sumado de los SS o la penalizacion de las ZT.
            cells[ROW_SS][ COL_CANT].setText(Integer.toString(MainActivity.session.ss_zt_count));
            cells[ROW_SS][ COL_ESTADO].setText("-" + Integer.toString(MainActivity.session.ss_zt_fails));
            // data_categoria is a String compared with "true"; any other value, including "false",
            // takes the points branch. A null value would throw and jump to the catch, leaving the
            // later rows and the footer unset.
            if (CompetenciaGps.data_categoria.equals("true"))
                cells[ROW_SS][ COL_RESULT].setText(MainActivity.session.sum_ss);
            else
                cells[ROW_SS][ COL_RESULT].setText(Integer.toString(MainActivity.session.pena_zt_total));

            cells[ROW_DZ][ COL_CANT].setText(Integer.toString(MainActivity.session.dz_count));
            cells[ROW_DZ][ COL_ESTADO].setText("-" + Integer.toString(MainActivity.session.dz_fails));
            cells[ROW_DZ][ COL_RESULT].setText(Integer.toString(MainActivity.session.pena_dz_total));

            //Aqui mostramos el estado en cuanto a VALLAS DE ENLACE, cuantas y las marcadas mal y la penalizacion correspondiente
            cells[ROW_ENL][ COL_CANT].setText(Integer.toString(MainActivity.session.enl_count));
            cells[ROW_ENL][ COL_ESTADO].setText("-" + Integer.toString(MainActivity.session.enl_fails));
            cells[ROW_ENL][ COL_RESULT].setText(Integer.toString(MainActivity.session.pena_enl_total));

            cells[ROW_CP][ COL_CANT].setText(Integer.toString(MainActivity.session.cp_count));
            cells[ROW_CP][ COL_ESTADO].setText("-" + Integer.toString(MainActivity.session.cp_fails));
            cells[ROW_CP][ COL_RESULT].setText(Integer.toString(MainActivity.session.pena_cp_total));

            //Minutos fuera del track
            cells[ROW_TRACK][ COL_ESTADO].setText("-" + Integer.toString(MainActivity.session.track_fail_secs / 60));

            //Mostramos el numero de piloto y la etapa
            txt_extra.setText("Piloto " + CompetenciaGps.data_numero);
            foot_etapa.setText("Etapa " + CompetenciaGps.data_etapa);
            // The stage value appears twice: bare in the top text and with the "Etapa " prefix in
            // the footer.
            etapa_txt.setText(CompetenciaGps.data_etapa);

            //Hacemos los calculos totales: suma los minutos de penalizacion al tiempo total de los especiales
            if(CompetenciaGps.data_categoria.equals("true")) {
                // Time mode sums four penalty totals and leaves pena_zt_total out; the points
                // branch below adds all five.
                int tot_pena = (MainActivity.session.penal_wp_total + MainActivity.session.pena_dz_total + MainActivity.session.pena_cp_total + MainActivity.session.pena_enl_total);
                // With the format in UTC, parsing "01:30:00" gives 5,400,000 ms. A penalty of 5
                // adds 5 * 60 * 1000 = 300,000 ms, so the total prints as "01:35:00". A sum_ss
                // that does not match HH:mm:ss makes parse throw into the catch.
                Date tiempo_neto = timeFormat.parse(MainActivity.session.sum_ss);
                String tiempo_total = timeFormat.format(tiempo_neto.getTime() + (tot_pena * 60 * 1000));
                foot_tiempo.setText(MainActivity.session.sum_ss);
                foot_pen.setText("" + tot_pena);
                foot_total.setText(tiempo_total);
            } else { //Solo se suman los puntos de penalizacion
                // In points mode the footer time and penalty fields are blanked and only the
                // five-way point sum is shown, e.g. 2 + 0 + 1 + 3 + 0 gives "6".
                int tot_pena = (MainActivity.session.penal_wp_total + MainActivity.session.pena_dz_total + MainActivity.session.pena_cp_total + MainActivity.session.pena_zt_total + MainActivity.session.pena_enl_total);
                foot_tiempo.setText("");
                foot_pen.setText("");
                foot_total.setText("" + tot_pena);
            }
        } catch (Exception e){
            // Any exception, such as a missing session field or a parse failure, stops the filling
            // at that point; cells set before it keep their values.
            Log.e("onCreate()", e.toString() + " | " + e.getMessage());
            LogError("onCreate()", e.toString());
        }
    }

    //Esta funcion utilizaremos para cuando detectemos algun error dentro de las funciones, nos ayudara a ver donde han surgido los posibles errores en dicha funcion y con que detalle.
    private void LogError(String funcion, String detalle) {
        // Each call appends one line "funcion<TAB>detalle" ended by CR LF to Error_log.txt at the
        // external storage root. The FileWriter is opened in append mode, so earlier entries are
        // kept. An IOException is only written to logcat and is not passed to the caller.
        try {
            File tarjeta = Environment.getExternalStorageDirectory();
            File file = new File (tarjeta.getAbsolutePath(), Nombre_archivo_error);

            // A missing file is first created empty by opening and closing a stream on it.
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
            Log.d("LogError ()", ioe.toString());
        }
    }

    //Esto hace referencia cuando hacemos CLICK en las casillas para mostrar los resultados de cada uno, segun su categoria
    @Override
    public void onClick(final View view) {
        // One of the branches below builds msg and title; show stays false for views that match
        // none, so those clicks open nothing.
        String msg = "";
        String title = "";
        boolean show = false;
        try {
            if (view == rows[ROW_SS]) {
                int i;
                title = "Detalle Especiales SS/ZT\nPiloto " + CompetenciaGps.data_numero;
                show = true;
                for (i = 0; i < MainActivity.session.DatosWp.length; i++) {
                    // In time mode only entries whose column 0 contains "ASS" are listed,
                    // otherwise only those containing "AZT".
                    if((CompetenciaGps.data_categoria.equals("true") && MainActivity.session.DatosWp[i][0].contains("ASS")) || (!CompetenciaGps.data_categoria.equals("true") && MainActivity.session.DatosWp[i][0].contains("AZT"))) {
                        msg = msg + MainActivity.session.DatosWp[i][0] + ": ";
                        // A column 18 value of exactly "00:00:00" is reported as "No realizada";
                        // any other value is shown as is. When data_categoria is "false", column
                        // 21 is appended with a "p" suffix, e.g. 00:12:30 and 4 give "00:12:30
                        // 4p".
                        if (!MainActivity.session.DatosWp[i][18].equals("00:00:00")) {
                            msg = msg + MainActivity.session.DatosWp[i][18];
                            if (CompetenciaGps.data_categoria.equals("false")) {
                                msg = msg + " " + MainActivity.session.DatosWp[i][21] + "p";
                            }
                        } else {
                            msg = msg + "No realizada";
                        }

                        msg = msg + "\n";
                    }
                }
            } else if (view == rows[ROW_WP]) {
                int i;
                title = "Detalle WayPoints No Validados\nPiloto " + CompetenciaGps.data_numero;
                show = true;
                for (i = 0; i < MainActivity.session.DatosWp.length; i++) {
                    // An entry is listed when Boolean.valueOf on column 8 is false (true only for
                    // "true" in any case) and, in time mode only, its column 0 does not contain
                    // "WPE".
                    if ((!Boolean.valueOf(MainActivity.session.DatosWp[i][8])) && (!CompetenciaGps.data_categoria.equals("true") || !MainActivity.session.DatosWp[i][0].contains("WPE"))) {
                        msg = msg + MainActivity.session.DatosWp[i][0] + ": " + MainActivity.session.DatosWp[i][19];
                        // Every branch picks the unit the same way: "min" when data_categoria is
                        // "true", "p" otherwise.
                        if (CompetenciaGps.data_categoria.equals("true")) {
                            msg = msg + "min";
                        } else {
                            msg = msg + "p";
                        }
                        // Column 16 is cut from index 11 on and column 17 gets an "m" suffix; a
                        // column 16 value shorter than 11 characters throws, the catch logs it and
                        // no dialog is shown.
                        msg = msg + " " + MainActivity.session.DatosWp[i][16].substring(11) + " " + MainActivity.session.DatosWp[i][17] + "m";
                        msg = msg + "\n";
                    }
                }
            } else if (view == rows[ROW_DZ]) {
                int i;
                title = "Detalle DZ Exceso velocidad\nPiloto " + CompetenciaGps.data_numero;
                show = true;
                for (i = 0; i < MainActivity.session.DatosWp.length; i++) {
                    // Entries whose column 22 is anything but "0" are listed; the same test on
                    // columns 23 and 24 selects the CP and ENL entries below.
                    if (!MainActivity.session.DatosWp[i][22].equals("0")) {
                        String limite;
                        // Column 10 is shown as the limit unless it is "0", in which case the text
                        // "90" is shown instead.
                        if (!MainActivity.session.DatosWp[i][10].equals("0"))
                            limite = MainActivity.session.DatosWp[i][10];
                        else
                            limite = "90";

                        msg = msg + MainActivity.session.DatosWp[i][0] + ": " + MainActivity.session.DatosWp[i][20] + " " + limite + " " + MainActivity.session.DatosWp[i][22];
                        if (CompetenciaGps.data_categoria.equals("true"))
                            msg = msg + "min";
                        else
                            msg = msg + "p";
                        msg = msg + "\n";
                    }
                }
            } else if (view == rows[ROW_CP]) {
                int i;
                title = "Detalle penalizacion CP\nPiloto " + CompetenciaGps.data_numero;
                show = true;
                for (i = 0; i < MainActivity.session.DatosWp.length; i++) {
                    if (!MainActivity.session.DatosWp[i][23].equals("0")) {
                        msg = msg + MainActivity.session.DatosWp[i][0] + ": " + MainActivity.session.DatosWp[i][7] + " " + MainActivity.session.DatosWp[i][23];
                        if (CompetenciaGps.data_categoria.equals("true"))
                            msg = msg + "min";
                        else
                            msg = msg + "p";
                        msg = msg + "\n";
                    }
                }
            } else if (view == rows[ROW_ENL]) {
                int i;
                title = "Detalle penalizacion ENLACE\nPiloto " + CompetenciaGps.data_numero;
                show = true;
                for (i = 0; i < MainActivity.session.DatosWp.length; i++) {
                    if (!MainActivity.session.DatosWp[i][24].equals("0")) {
                        msg = msg + MainActivity.session.DatosWp[i][0] + ": " + MainActivity.session.DatosWp[i][18] + " " + MainActivity.session.DatosWp[i][24];
                        if (CompetenciaGps.data_categoria.equals("true"))
                            msg = msg + "min";
                        else
                            msg = msg + "p";
                        msg = msg + "\n";
                    }
                }
            }

            // An empty msg still opens the dialog, only with no body text; the OK button has a
            // null listener, so it just closes the dialog.
            if (show) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }catch (Exception e){
            // Errors from any branch are logged and the dialog is skipped, for example a short
            // column 16 value, a DatosWp row with too few columns or a null cell.
            Log.d("onClick()", e.toString());
            LogError("onClick()", e.toString());
        }
    }
}
