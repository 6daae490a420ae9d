/*
 * Opens the map, control list and classification screens from a running stage, using a route that
 * Ruta writes and drives. Each test builds a stage file, enters it as pilot 7 and feeds GPS fixes.
 * It then presses a CompetenciaGps button and builds the opened screen from its intent with
 * Ruta.siguiente. Screen contents are checked through view ids and Robolectric shadows of the
 * canvas, drawables and intents.
 */
package com.alvilia.canav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Plano, lista de control y clasificacion, abiertos desde los botones de CompetenciaGps.
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    /**
     * Four waypoints lie north of -33 on longitude -70: SALIDA at +0, WP2 at +0.01, WPE3 at +0.015
     * and FIN at +0.02 degrees. The rr flag picks the category, and with it the key sent by
     * Ruta.etapa.
     */
    private CompetenciaGps etapa(boolean rr) throws Exception {
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 300, "0", "0"),
                Ruta.wp("WP2", 2, "0", 0.01, 1100, 300, "0", "0"),
                Ruta.wp("WPE3", 3, "0", 0.015, 1600, 500, "0", "0"),
                Ruta.wp("FIN", 4, "0", 0.02, 6000, 300, "0", "0"));
        CompetenciaGps gps = Ruta.etapa("e.canav", rr);
        // SALIDA is passed at 08:00:00, a fix halfway to WP2 follows at 08:00:30, and WP2 is
        // passed at 08:01:00; WPE3 and FIN are never reached.
        Ruta.pasar(0, 0, "08:00:00");
        Ruta.fijo(-33.005, -70, 40, 10, "08:00:30");
        Ruta.pasar(0.01, 20, "08:01:00");
        return gps;
    }

    private String texto(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void planoDibujaLosWaypointsValidados() throws Exception {
        // Only WP2's longitude is moved, from -70.00000 to -69.99000, so the plan has a point east
        // of SALIDA; the replace works because wp always writes "-70.00000".
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 300, "0", "0"),
                Ruta.wp("WP2", 2, "0", 0.01, 1100, 300, "0", "0").replace("-70.00000", "-69.99000"),
                Ruta.wp("FIN", 3, "0", 0.02, 6000, 300, "0", "0"));
        CompetenciaGps gps = Ruta.etapa("e.canav", false);
        Ruta.pasar(0, 0, "08:00:00");
        // Both fixes sit on the moved WP2, and the coordinate label must show the last one to five
        // decimals.
        Ruta.fijo(-32.99, -69.99, 40, 10, "08:01:00");
        Ruta.fijo(-32.99, -69.99, 40, 10, "08:01:01");
        gps.findViewById(R.id.btn_plano).performClick();
        CompetenciaMapa mapa = (CompetenciaMapa) Ruta.siguiente(gps);
        assertEquals("lat=-32.99000 long=-69.99000", texto(mapa.findViewById(R.id.txt_coords)));
        // The second circle must be drawn right of the first, matching WP2's greater longitude.
        assertTrue(shadowOf(mapa.canvas).getDrawnCircle(1).centerX > shadowOf(mapa.canvas).getDrawnCircle(0).centerX);
        BitmapDrawable dibujo = (BitmapDrawable) ((ImageView) mapa.findViewById(R.id.im_dibujo)).getDrawable();
        // The plan bitmap is expected to be 440 by 220 pixels.
        assertEquals(440, dibujo.getBitmap().getWidth());
        assertEquals(220, dibujo.getBitmap().getHeight());
        mapa.findViewById(R.id.btn_principal).performClick();
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void controlListaCadaWaypointConSuIcono() throws Exception {
        CompetenciaGps gps = etapa(false);
        gps.findViewById(R.id.btn_control).performClick();
        CompetenciaControl control = (CompetenciaControl) Ruta.siguiente(gps);
        ListView lista = (ListView) control.findViewById(R.id.txt_lista_wp);
        // The list must hold three rows for the four waypoints written by etapa.
        assertEquals(3, lista.getAdapter().getCount());
        ViewGroup fila = (ViewGroup) lista.getAdapter().getView(0, null, lista);
        // Row 0 is the passed SALIDA, shown with the wp_bien icon and its pass time; row 2 is the
        // unreached FIN, shown with wp_mal and 00:00:00.
        assertEquals(R.drawable.wp_bien, shadowOf(((ImageView) fila.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("SALIDA 08:00:00 0m", texto(fila.getChildAt(1)));
        fila = (ViewGroup) lista.getAdapter().getView(2, null, lista);
        assertEquals(R.drawable.wp_mal, shadowOf(((ImageView) fila.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("FIN 00:00:00 5000m", texto(fila.getChildAt(1)));
    }

    private Clasificacion clasificacion(boolean rr) throws Exception {
        CompetenciaGps gps = etapa(rr);
        gps.findViewById(R.id.btn_clasificacion).performClick();
        return (Clasificacion) Ruta.siguiente(gps);
    }

    /**
     * Reads the text at a row and column of the classification table; the cell view is assumed to
     * be a TextView.
     */
    private String celda(Clasificacion c, int fila, int columna) {
        return texto(((TableRow) ((TableLayout) c.findViewById(R.id.table)).getChildAt(fila)).getChildAt(columna));
    }

    @Test
    public void clasificacionMuestraTablaPieYDetalle() throws Exception {
        Clasificacion c = clasificacion(false);
        // In the waypoint row the result 15 equals the two penalties in the detail below: 5 for
        // WPE3 plus 10 for FIN.
        assertEquals("4", celda(c, Clasificacion.ROW_WP, Clasificacion.COL_CANT));
        assertEquals("-2", celda(c, Clasificacion.ROW_WP, Clasificacion.COL_ESTADO));
        assertEquals("15", celda(c, Clasificacion.ROW_WP, Clasificacion.COL_RESULT));
        assertEquals("0", celda(c, Clasificacion.ROW_SS, Clasificacion.COL_RESULT));
        assertEquals("Piloto 7", texto(c.findViewById(R.id.txtExtra)));
        assertEquals("Etapa 1", texto(c.findViewById(R.id.txt_etapa_bot)));
        assertEquals("", texto(c.findViewById(R.id.txt_etapa_neto)));
        assertEquals("15", texto(c.findViewById(R.id.txt_etapa_total)));

        ((TableLayout) c.findViewById(R.id.table)).getChildAt(Clasificacion.ROW_WP).performClick();
        // A click on the waypoint row must produce one line per missed waypoint, read back through
        // CompetenciaGpsTest.mensaje().
        assertEquals("WPE3: 5p 00:00:00 5000m\nFIN: 10p 00:00:00 5000m\n",
                CompetenciaGpsTest.mensaje());
    }

    @Test
    public void pieDeCategoriaPorTiempo() throws Exception {
        // In the rr category the same 15 penalty points appear as 00:15:00 in the total, with a
        // net stage time of 00:00:00.
        Clasificacion c = clasificacion(true);
        assertEquals("00:00:00", celda(c, Clasificacion.ROW_SS, Clasificacion.COL_RESULT));
        assertEquals("00:00:00", texto(c.findViewById(R.id.txt_etapa_neto)));
        assertEquals("15", texto(c.findViewById(R.id.txt_etapa_penal)));
        assertEquals("00:15:00", texto(c.findViewById(R.id.txt_etapa_total)));
    }
}
