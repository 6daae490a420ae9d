/*
 * Drives the app in tests as a pilot would. It writes route files to external storage and presses
 * buttons. Each screen is built from the intent that the previous one started, and GPS fixes go
 * through the shadow LocationManager. The static fields nanos and ultima carry state between
 * calls: nanos keeps fix clocks rising, and ultima keeps the last built screen for destruir.
 */
package com.alvilia.canav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

// Recorre la aplicacion como un piloto: pantallas abiertas desde el intento de la anterior y
// posiciones del GPS simuladas.
class Ruta {

    /**
     * Tab-separated header lines for a stage file.
     */
    static final String ETAPAS = "Etapas\t2\tP1\t-33.00000\t-70.00000\tP2\t-34.00000\t-71.00000";
    /**
     * Keys for the rr and nav categories; etapa sends rr1 or nav1, the first of each.
     */
    static final String CLAVES = "Clave_rr\trr1\trr2\nClave_nav\tnav1\tnav2";
    /**
     * Elapsed-realtime clock for fixes, advanced by one second per fix and never reset, so it
     * keeps rising across tests in the same JVM.
     */
    static long nanos = 0;
    /**
     * Controller of the screen last built by siguiente; it stays null until siguiente runs.
     */
    static ActivityController<? extends Activity> ultima;

    static File externo(String nombre) {
        return new File(Environment.getExternalStorageDirectory(), nombre);
    }

    /**
     * Overwrites the file under external storage, joining the lines with "\n" and ending it with a
     * newline; parent folders are created first.
     */
    static File escribir(String nombre, String... lineas) throws Exception {
        File archivo = externo(nombre);
        archivo.getParentFile().mkdirs();
        FileWriter w = new FileWriter(archivo);
        w.write(String.join("\n", lineas) + "\n");
        w.close();
        return archivo;
    }

    static List<String> leer(String nombre) throws Exception {
        // Reads back as ISO-8859-1, one list entry per line.
        return Files.readAllLines(externo(nombre).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    // Linea Waypoint de la etapa 1, a "dlat" grados al norte de -33.
    static String wp(String nombre, int numero, String zt, double dlat, int km, int visible, String cp, String vel) {
        // Locale.US keeps the decimal point as '.'; for example, dlat 0.01 gives latitude
        // "-32.99000".
        return String.format(Locale.US, "Waypoint\t1\t%s\t%d\t%s\t%.5f\t-70.00000\t%d\t%d\t%s\tfalse\t50\t%s", nombre, numero, zt, -33 + dlat, km, visible, cp, vel);
    }

    /**
     * Expects the current screen to have started an activity, otherwise intento is null; the named
     * class is built with that intent and run through setup.
     */
    static Activity siguiente(Activity actual) {
        Intent intento = shadowOf(actual).getNextStartedActivity();
        try {
            ultima = Robolectric.buildActivity(Class.forName(intento.getComponent().getClassName()).asSubclass(Activity.class), intento).setup();
            return ultima.get();
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    // Android destruye la ultima pantalla cuando termina.
    static void destruir() {
        // Pauses, stops and destroys the last built screen in that order; it needs a prior call to
        // siguiente.
        ultima.pause().stop().destroy();
    }

    static MainActivity principal() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Goes from a new MainActivity through the single-file screen, types the file name and presses
     * "new file" to reach CompetenciaInicio.
     */
    static CompetenciaInicio inicio(String archivo) {
        MainActivity main = principal();
        main.findViewById(R.id.boton_archivo_solo).performClick();
        CompetenciaArchivoSolo solo = (CompetenciaArchivoSolo) siguiente(main);
        ((EditText) solo.findViewById(R.id.txt_ruta_archivo)).setText(archivo);
        solo.findViewById(R.id.btn_archivo_nuevo).performClick();
        return (CompetenciaInicio) siguiente(solo);
    }

    static void formulario(CompetenciaInicio inicio, boolean nav, boolean rr, String etapa, String numero, String clave) {
        ((CheckBox) inicio.findViewById(R.id.check_categoria_nav)).setChecked(nav);
        ((CheckBox) inicio.findViewById(R.id.check_categoria_rr)).setChecked(rr);
        ((EditText) inicio.findViewById(R.id.edit_numero_etapa)).setText(etapa);
        ((EditText) inicio.findViewById(R.id.edit_numero)).setText(numero);
        ((EditText) inicio.findViewById(R.id.edit_clave)).setText(clave);
        inicio.findViewById(R.id.boton_competencia_inicio).performClick();
    }

    static LocationManager gps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    // Entra a la etapa 1 del archivo con el numero 7 y la clave de su categoria.
    static CompetenciaGps etapa(String archivo, boolean rr) {
        gps();
        CompetenciaInicio inicio = inicio(archivo);
        // Nav is checked only when rr is not, so exactly one category is sent.
        formulario(inicio, !rr, rr, "1", "7", rr ? "rr1" : "nav1");
        return (CompetenciaGps) siguiente(inicio);
    }

    static long hora(String hhmmss) {
        try {
            // Parses the time on a fixed day in the default time zone, giving epoch milliseconds
            // for Location.setTime.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("17/12/2026 " + hhmmss).getTime();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void fijo(double lat, double lng, double kmh, float rumbo, String hhmmss) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Location speed is in metres per second, so 40 km/h becomes about 11.11.
        l.setSpeed((float) (kmh / 3.6));
        l.setBearing(rumbo);
        l.setTime(hora(hhmmss));
        // The clock advances even when two fixes share a wall time, as in pasar, so the fixes
        // still differ in elapsed time.
        nanos += 1000000000L;
        l.setElapsedRealtimeNanos(nanos);
        shadowOf(gps()).simulateLocation(l);
        // Idling the main looper runs the location callbacks before the call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Valida el waypoint a "dlat" grados al norte de -33 y lo pasa con una segunda posicion.
    static void pasar(double dlat, double kmh, String hhmmss) {
        // Two identical fixes with heading 0 at the same time, 1 s apart in elapsed time.
        fijo(-33 + dlat, -70, kmh, 0, hhmmss);
        fijo(-33 + dlat, -70, kmh, 0, hhmmss);
    }
}
