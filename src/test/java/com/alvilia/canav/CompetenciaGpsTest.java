/*
 * Drives CompetenciaGps with the Ruta helpers and checks on-screen fields, background colors,
 * dialogs, the session and the files written beside the stage. The static helpers read a view's
 * text or ColorDrawable color, resolve a color resource, advance the paused main looper and fetch
 * the latest alert message. ClasificarTest reuses texto and esperar. Tests that change the default
 * time zone or locale rely on the @After method to restore both.
 */
package com.alvilia.canav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CompetenciaGpsTest {

    static String texto(CompetenciaGps gps, int id) {
        return ((TextView) gps.findViewById(id)).getText().toString();
    }

    static int fondo(CompetenciaGps gps, int id) {
        // Works only when the background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) gps.findViewById(id).getBackground()).getColor();
    }

    static int color(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    static void esperar(int segundos) {
        // idleFor moves the main looper clock forward and runs the tasks that fall due. This is
        // how the timers in CompetenciaGps are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    static String mensaje() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Captured when the class loads, before any test changes the locale, so zonaYLocal can put it
     * back.
     */
    static final Locale LOCAL = Locale.getDefault();

    @After
    public void zonaYLocal() {
        TimeZone.setDefault(null);
        Locale.setDefault(LOCAL);
    }

    @Test
    public void navegaAlPuntoDePrueba() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"));
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES);
        Ruta.gps();
        CompetenciaInicio inicio = Ruta.inicio("e.canav");
        inicio.findViewById(R.id.boton_prueba1).performClick();
        CompetenciaGps gps = (CompetenciaGps) Ruta.siguiente(inicio);

        Ruta.fijo(-33.01, -70, 36, 0, "08:00:00");
        // 0.01 degree of latitude is about 1.11 km, which matches the two-decimal km readout.
        assertEquals("1.11", texto(gps, R.id.txt_dwp));
        assertEquals("36", texto(gps, R.id.txt_velocidad));
        assertEquals(R.drawable.direccion000, shadowOf(gps.findViewById(R.id.txt_rimg).getBackground()).getCreatedFromResId());

        Ruta.fijo(-33.005, -70, 36, 90, "08:00:10");
        // Moving 0.005 degree adds 0.56 km to the total.
        assertEquals("0.56", texto(gps, R.id.txt_total));
        assertEquals("0.56", texto(gps, R.id.txt_dwp));
        assertEquals(R.drawable.direccion270, shadowOf(gps.findViewById(R.id.txt_rimg).getBackground()).getCreatedFromResId());

        // The locale switches to es_CL before the next fix, yet the file lines checked below still
        // hold dot decimals.
        Locale.setDefault(new Locale("es", "CL"));
        Ruta.fijo(-33.00005, -70, 7, 90, "08:00:20");
        assertEquals(color(R.color.colorVerdeRumbo), fondo(gps, R.id.txt_wp_numero));
        // File names use the current system date in the default zone, not the date carried by the
        // fixes.
        String base = "PRUEBA_P1_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // 7 km/h is written as 1.94 m/s (7 / 3.6), and 08:00:20 Santiago time becomes 11:00:20Z,
        // three hours ahead.
        assertTrue(Ruta.leer(base + ".gpx").contains("<trkpt lat=\"-33.00005\" lon=\"-70.00000\"> <time>2026-12-17T11:00:20Z</time> <speed>1.94</speed> <course>90</course> </trkpt>"));
        assertTrue(Ruta.leer(base + "_RESULT.txt").get(0).startsWith("WpOk\t1\tP1\ttrue\t17/12/2026 08:00:20\t5\t"));
        List<String> track = Ruta.leer(base + ".txt");
        // Takes whatever follows the ddddd marker on the track file's first line and expects the
        // trackpoint's heading to end with it.
        String grado = track.get(0).substring(track.get(0).indexOf("ddddd") + 5);
        assertTrue(track.get(6).startsWith("Trackpoint\tS33.00005 W70.00000") && track.get(6).endsWith("\t90" + grado + " true"));
        // Neither a null.txt nor an Error_log.txt file may appear in the external folder.
        assertFalse(Ruta.externo("null.txt").exists() || Ruta.externo("Error_log.txt").exists());
    }

    @Test
    public void recorreLaEtapaHastaElFin() throws Exception {
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 300, "0", "0"),
                Ruta.wp("WP2", 2, "0", 0.02, 2200, 300, "0", "R90N60"),
                Ruta.wp("WPE3", 3, "0", 0.03, 3300, 300, "0", "0"),
                Ruta.wp("FIN", 4, "0", 0.05, 5600, 300, "0", "0"),
                "Waypoint\t2\tOTRA\t1\t0\t-33.00000\t-70.00000\t0\t300\t0\tfalse\t50\t0");
        CompetenciaGps gps = Ruta.etapa("e.canav", false);
        String base = "NAV_01_007_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The hand-written Waypoint line is not loaded: five waypoint lines are written, but four
        // rows are expected.
        assertEquals(4, MainActivity.session.DatosWp.length);
        assertTrue(Ruta.leer(base + ".gpx").get(0).startsWith("<?xml"));
        assertTrue(Ruta.leer(base + ".txt").get(1).equals("Datum\tWGS 84"));

        // At the start there are two still fixes: the first colors the number green and the second
        // moves on to waypoint 2.
        Ruta.fijo(-33, -70, 0, 0, "08:00:00");
        assertEquals(color(R.color.colorVerdeRumbo), fondo(gps, R.id.txt_wp_numero));
        Ruta.fijo(-33, -70, 0, 0, "08:00:01");
        assertEquals("2", texto(gps, R.id.txt_wp_numero));
        Ruta.fijo(-33.01, -70, 57, 0, "08:01:00");
        assertEquals("1.11", texto(gps, R.id.txt_total));
        assertEquals("1.11", texto(gps, R.id.txt_parcial));
        // 57 km/h against the 60 shown in txt_dz gives a yellow speed background; 80 km/h after
        // the seven-second wait turns it red.
        assertEquals(color(R.color.colorAmarillo), fondo(gps, R.id.txt_velocidad));
        assertEquals("60", texto(gps, R.id.txt_dz));
        esperar(7);
        // Stopping 0.0002 degree short of WP2 still validates it at 08:02:00, as its result line
        // shows.
        Ruta.fijo(-32.98 - 0.0002, -70, 80, 0, "08:02:00");
        assertEquals("2.18", texto(gps, R.id.txt_total));
        assertEquals(color(R.color.colorRojoDwp), fondo(gps, R.id.txt_velocidad));
        Ruta.fijo(-32.98, -70, 57, 0, "08:02:01");
        // Once WP2 is taken the counter shows 4, not WPE3's number 3.
        assertEquals("4", texto(gps, R.id.txt_wp_numero));
        Ruta.fijo(-32.97, -70, 57, 90, "08:03:00");
        Ruta.fijo(-32.95, -70, 30, 0, "08:05:00");
        assertEquals("5.60", texto(gps, R.id.txt_total));
        // Reaching FIN sets etapa_terminada. The result file then holds a WpOk line for each of
        // the four rows, plus summary lines such as TIEMPO_ESPECIALES and VEL_Fail.
        assertTrue(MainActivity.session.etapa_terminada);

        List<String> resultado = Ruta.leer(base + "_RESULT.txt");
        assertEquals("WpOk\t1\tSALIDA\ttrue\t17/12/2026 08:00:00\t0\t00:00:00\t0\t0", resultado.get(0));
        assertTrue(resultado.get(1).startsWith("WpOk\t2\tWP2\ttrue\t17/12/2026 08:02:00\t22\t"));
        assertTrue(resultado.get(2).startsWith("WpOk\t3\tWPE3\ttrue\t17/12/2026 08:03:00"));
        assertTrue(resultado.get(3).startsWith("WpOk\t4\tFIN\ttrue\t17/12/2026 08:05:00"));
        assertTrue(resultado.contains("TIEMPO_ESPECIALES:\t00:00:00"));
        assertTrue(resultado.contains("VEL_Fail\tWP2\t60\t80"));
        List<String> gpx = Ruta.leer(base + ".gpx");
        // The gpx file must end with </gpx> as its last line.
        assertEquals("</gpx>", gpx.get(gpx.size() - 1));
        assertTrue(gpx.toString().contains("<trkpt lat=\"-32.98020\" lon=\"-70.00000\">"));
        assertTrue(Ruta.leer(base + ".txt").toString().contains("Trackpoint\tS32.97000 W70.00000\t17/12/2026 08:03:00"));
    }

    @Test
    public void controlesManuales() throws Exception {
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 300, "0", "0"),
                Ruta.wp("WPE2", 2, "0", 0.005, 500, 300, "0", "0"),
                Ruta.wp("WP3", 3, "0", 0.01, 1100, 300, "0", "0"));
        CompetenciaGps gps = Ruta.etapa("e.canav", false);
        // The GPS-silence alert appears only after a full 60 seconds with no fix: nothing shows at
        // 59, and the dialog shows one second later.
        esperar(59);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        esperar(1);
        assertEquals("El GPS no responde", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Manual stepping goes to 3 and then back to 1, and neither step stops on WPE2's number.
        gps.findViewById(R.id.btn_mas).performClick();
        assertEquals("3", texto(gps, R.id.txt_wp_numero));
        gps.findViewById(R.id.btn_menos).performClick();
        assertEquals("1", texto(gps, R.id.txt_wp_numero));
        gps.findViewById(R.id.btn_mas).performClick();
        Ruta.fijo(-33.0009, -70, 0, 0, "08:00:00");
        // The 0.0018 degree between the two fixes gives the 0.20 km partial, and tapping the
        // partial zeroes it.
        Ruta.fijo(-32.9991, -70, 0, 0, "08:00:01");
        assertEquals("WP1: SALIDA", texto(gps, R.id.txt_wp_cercano));
        assertEquals("0.20", texto(gps, R.id.txt_parcial));
        gps.findViewById(R.id.txt_parcial).performClick();
        assertEquals("0.00", texto(gps, R.id.txt_parcial));
        // Each odometer button shifts the total by 0.10 km: 0.20 goes to 0.30, then two steps down
        // give 0.10.
        gps.findViewById(R.id.txt_odo_mas).performClick();
        assertEquals("0.30", texto(gps, R.id.txt_total));
        gps.findViewById(R.id.txt_odo_menos).performClick();
        gps.findViewById(R.id.txt_odo_menos).performClick();
        assertEquals("0.10", texto(gps, R.id.txt_total));

        EditText aux = (EditText) gps.findViewById(R.id.txt_aux_total);
        // A comma decimal is accepted and shown as 12.50. An empty entry and 1000 leave the total
        // unchanged, and the session's DistanciaAcumulada holds the same value.
        aux.setText("12,5");
        aux.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("12.50", texto(gps, R.id.txt_total));
        aux.setText("");
        aux.onEditorAction(EditorInfo.IME_ACTION_DONE);
        aux.setText("1000");
        aux.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("12.50", texto(gps, R.id.txt_total));
        assertEquals(12.5, MainActivity.session.DistanciaAcumulada, 0.001);

        // Back asks for confirmation. After the positive button and the posted tasks run, the
        // activity finishes and the saved session keeps 12.5 km.
        gps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Salir", shadowOf(salir).getTitle().toString());
        salir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(0);
        assertTrue(gps.isFinishing());
        assertEquals(12.5, Session.Load(Ruta.externo("canav_app_session").getPath()).DistanciaAcumulada, 0.001);
    }

    @Test
    public void retomaLaEtapaAlVolver() throws Exception {
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 300, "0", "0"),
                Ruta.wp("WP2", 2, "0", 0.02, 2200, 300, "0", "0"),
                Ruta.wp("FIN", 3, "0", 0.05, 5600, 300, "0", "0"));
        CompetenciaGps gps = Ruta.etapa("e.canav", false);
        Ruta.pasar(0, 0, "08:00:00");
        Ruta.fijo(-33.01, -70, 0, 0, "08:01:00");
        gps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(0);
        // After the exit and Ruta.destruir, reopening the same stage must register exactly one
        // location listener. It must also resume on WP2 with SALIDA marked true in column 8.
        Ruta.destruir();

        gps = Ruta.etapa("e.canav", false);
        assertEquals(1, shadowOf(Ruta.gps()).getLocationUpdateListeners().size());
        assertEquals("2", texto(gps, R.id.txt_wp_numero));
        assertTrue(texto(gps, R.id.txt_km_wp).contains("WP2"));
        assertEquals("true", MainActivity.session.DatosWp[0][8]);
        Ruta.fijo(-33.01, -70, 0, 0, "08:02:00");
        // A fix at the same position as before the exit leaves the total at 1.11.
        assertEquals("1.11", texto(gps, R.id.txt_total));
    }

    @Test
    public void campoErroneoMuestraElError() throws Exception {
        // A coordinate of 20 on SALIDA makes loading show a coordinate error, and an empty third
        // field shows the empty-field one. Both messages name the Waypoint line.
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES, Ruta.wp("SALIDA", 1, "0", 20, 0, 300, "0", "0"));
        Ruta.etapa("e.canav", false);
        assertTrue(mensaje().startsWith("Error en Coordenadas En Linea: Waypoint"));
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES, Ruta.wp("SALIDA", 1, "", 0, 0, 300, "0", "0"));
        Ruta.etapa("e.canav", false);
        assertTrue(mensaje().startsWith("Campo vacio En Linea: Waypoint"));
    }
}
