/*
 * Each test writes a stage file with Ruta and opens it in CompetenciaGps through Ruta.etapa. Some
 * tests then replay passes or fixes. Each test then triggers the classification and checks
 * counters and DatosWp cells on the static MainActivity.session. The file must be written before
 * Ruta.etapa opens it. The first test runs the same file with the flag false and then true, and
 * the two runs differ in row count, per-row limits and penalties.
 */
package com.alvilia.canav;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

// Penalizaciones que calcula CompetenciaGps al tocar btn_clasificacion, leidas en la sesion.
@RunWith(RobolectricTestRunner.class)
public class ClasificarTest {

    /**
     * The result is read from the static MainActivity.session after the click, so it is whatever
     * the classification left there.
     */
    private Session clasificar(CompetenciaGps gps) {
        gps.findViewById(R.id.btn_clasificacion).performClick();
        return MainActivity.session;
    }

    @Test
    public void waypointsSinValidarPorDistanciaVisibleNombreYCategoria() throws Exception {
        // A mutable list is needed because the last block of this test appends seven more
        // waypoints to these same lines and rewrites the file.
        List<String> lineas = new ArrayList<String>(Arrays.asList(Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 500, "0", "0"),
                Ruta.wp("V800", 2, "0", 0.01, 0, 800, "0", "0"),
                Ruta.wp("V300", 3, "0", 0.01, 0, 300, "0", "0"),
                Ruta.wp("WPC4", 4, "0", 0.01, 0, 3000, "0", "0"),
                Ruta.wp("WPC5", 5, "0", 0.01, 0, 500, "0", "0"),
                Ruta.wp("WPE6", 6, "0", 0.01, 0, 500, "0", "0"),
                Ruta.wp("DZT7", 7, "30", 0.01, 0, 500, "0", "R80N60"),
                Ruta.wp("AZT8", 8, "30", 0.01, 0, 500, "0", "0"),
                Ruta.wp("CP9", 9, "0", 0.01, 0, 500, "01:00", "0"),
                Ruta.wp("ENL10", 10, "0", 0.01, 0, 500, "01:00", "R70"),
                Ruta.wp("ASS11", 11, "0", 0.01, 0, 500, "0", "60")));
        Ruta.escribir("e.canav", lineas.toArray(new String[0]));

        // No passes are fed, so every loaded waypoint counts as missed, 11 in this run.
        Session nav = clasificar(Ruta.etapa("e.canav", false));
        assertEquals(11, nav.DatosWp.length);
        // The limit string R80N60 yields 60 in this run and 80 in the true run below. R70 yields 0
        // here but 70 there.
        assertEquals("60", nav.DatosWp[6][10]);
        assertEquals("0", nav.DatosWp[9][10]);
        assertEquals(11, (int) nav.cant_wp_mal);
        assertEquals(10 + 10 + 10 + 5 + 5, (int) nav.penal_wp_total);
        assertEquals(1, (int) nav.ss_zt_count);
        assertEquals(20, (int) nav.pena_zt_total);
        assertEquals(2, (int) nav.dz_count);
        assertEquals(10, (int) nav.pena_cp_total);
        assertEquals(1, (int) nav.cp_fails);
        assertEquals(1, (int) nav.enl_count);
        assertEquals(1, (int) nav.enl_fails);

        // With the flag true one earlier row is dropped: DZT7 moves from index 6 to 5 and ENL10
        // from 9 to 8, leaving ten missed waypoints.
        Session rr = clasificar(Ruta.etapa("e.canav", true));
        assertEquals(10, rr.DatosWp.length);
        assertEquals("80", rr.DatosWp[5][10]);
        assertEquals("70", rr.DatosWp[8][10]);
        assertEquals(10, (int) rr.cant_wp_mal);
        assertEquals(15 * 4, (int) rr.penal_wp_total);
        assertEquals(1, (int) rr.ss_zt_count);
        assertEquals(1, (int) rr.ss_zt_fails);
        // The zone is counted and failed in this run, yet its penalty total stays 0, unlike the 20
        // of the false run.
        assertEquals(0, (int) rr.pena_zt_total);
        assertEquals(2, (int) rr.dz_count);

        // Seven extra unvisited rows raise the waypoint penalty from 40 to 100 in the false run
        // and from 60 to 120 in the true run.
        for (int i = 0; i < 7; i++) lineas.add(Ruta.wp("V3000", 20 + i, "0", 0.01, 0, 3000, "0", "0"));
        Ruta.escribir("e.canav", lineas.toArray(new String[0]));
        assertEquals(100, (int) clasificar(Ruta.etapa("e.canav", false)).penal_wp_total);
        assertEquals(120, (int) clasificar(Ruta.etapa("e.canav", true)).penal_wp_total);
    }

    @Test
    public void ztExcedidaCpTardeYExcesoDeVelocidad() throws Exception {
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 500, "0", "0"),
                Ruta.wp("WP1", 2, "0", 0.01, 1100, 500, "02:00", "0"),
                Ruta.wp("DZT2", 3, "30", 0.02, 2200, 500, "0", "0"),
                Ruta.wp("AZT3", 4, "30", 0.03, 3300, 500, "0", "0"),
                Ruta.wp("CP4", 5, "0", 0.04, 4400, 500, "01:00", "0"),
                Ruta.wp("WP5", 6, "0", 0.05, 5500, 500, "0", "R50N60"),
                Ruta.wp("FIN", 7, "0", 0.06, 6600, 500, "0", "0"));
        // DZT2 is passed at 08:10 and AZT3 at 08:51, so 41 minutes are stored in column 18 against
        // the 30 written on both zone rows.
        CompetenciaGps gps = Ruta.etapa("e.canav", false);
        Ruta.pasar(0, 0, "07:50:00");
        Ruta.pasar(0.01, 0, "08:00:00");
        Ruta.pasar(0.02, 0, "08:10:00");
        Ruta.pasar(0.03, 0, "08:51:00");
        Ruta.pasar(0.04, 0, "10:23:00");
        // The looper is advanced seven seconds before the 75 km/h fix, the same wait
        // CompetenciaGpsTest uses before its overspeed fix.
        CompetenciaGpsTest.esperar(7);
        Ruta.fijo(-32.95, -70, 75, 0, "10:30:00");

        Session nav = clasificar(gps);
        assertEquals("00:41:00", nav.DatosWp[3][18]);
        assertEquals(5, (int) nav.pena_zt_total);
        assertEquals(1, (int) nav.ss_zt_fails);
        assertEquals(4, (int) nav.pena_cp_total);
        assertEquals(1, (int) nav.cp_fails);
        assertEquals(7, (int) nav.pena_dz_total);
        assertEquals(1, (int) nav.dz_fails);
        assertEquals(1, (int) nav.cant_wp_mal);
        assertEquals(0, (int) nav.penal_wp_total);
    }

    @Test
    public void especialYEnlaceTardeYTemprano() throws Exception {
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 500, "0", "0"),
                Ruta.wp("ENL1", 2, "0", 0.01, 1100, 500, "01:00", "0"),
                Ruta.wp("DSS2", 3, "0", 0.02, 2200, 500, "0", "0"),
                Ruta.wp("ASS3", 4, "0", 0.03, 3300, 500, "0", "0"),
                Ruta.wp("ENL4", 5, "0", 0.04, 4400, 500, "01:00", "0"),
                Ruta.wp("DSS5", 6, "0", 0.05, 5500, 500, "0", "0"),
                Ruta.wp("FIN", 7, "0", 0.06, 6600, 500, "0", "0"));
        CompetenciaGps gps = Ruta.etapa("e.canav", true);
        Ruta.pasar(0, 0, "08:00:00");
        Ruta.pasar(0.01, 0, "09:00:00");
        // The special section runs from DSS2 at 10:02 to ASS3 at 10:30, which gives the 28 minutes
        // expected in sum_ss.
        Ruta.pasar(0.02, 0, "10:02:00");
        Ruta.pasar(0.03, 0, "10:30:00");
        Ruta.pasar(0.04, 0, "10:40:00");
        Ruta.pasar(0.05, 0, "11:37:50");

        Session rr = clasificar(gps);
        assertEquals("00:28:00", rr.sum_ss);
        assertEquals(1, (int) rr.ss_zt_count);
        assertEquals(0, (int) rr.ss_zt_fails);
        assertEquals(2, (int) rr.enl_count);
        assertEquals(0, (int) rr.enl_fails);
        // The ENL1 to DSS2 leg takes 1:02 against 01:00 and records 1 on DSS2's row. The ENL4 to
        // DSS5 leg takes 57:50 and records 3. pena_enl_total is their sum, 4, while enl_fails
        // stays 0.
        assertEquals("1", rr.DatosWp[2][24]);
        assertEquals("3", rr.DatosWp[5][24]);
        assertEquals(4, (int) rr.pena_enl_total);
    }

    @After
    public void zona() {
        // Resetting the default zone to null keeps the Santiago zone set below from reaching later
        // tests.
        TimeZone.setDefault(null);
    }

    // Santiago tiene horario de verano el 1/1/1970, dia de las duraciones.
    @Test
    public void enlaceDesdeLaPrimeraFila() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"));
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES,
                Ruta.wp("SALIDA", 1, "0", 0, 0, 500, "00:02", "0"),
                Ruta.wp("DSS2", 2, "0", 0.01, 1100, 500, "0", "0"),
                Ruta.wp("FIN", 3, "0", 0.02, 2200, 500, "0", "0"));
        CompetenciaGps gps = Ruta.etapa("e.canav", true);
        Ruta.pasar(0, 0, "10:15:01");
        // After SALIDA is passed, the chrono shows its 00:02 time with the Enl suffix, even though
        // SALIDA is the first row.
        assertEquals("00:02:00Enl", CompetenciaGpsTest.texto(gps, R.id.txt_crono));
        Ruta.pasar(0.01, 0, "10:18:12");

        Session rr = clasificar(gps);
        // SALIDA at 10:15:01 to DSS2 at 10:18:12 is 3:11, which is 1:11 over the 00:02 allowed,
        // and DSS2's row gets 1.
        assertEquals("00:03:11", rr.DatosWp[1][18]);
        assertEquals("1", rr.DatosWp[1][24]);
    }
}
