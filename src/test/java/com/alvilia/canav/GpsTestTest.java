/*
 * Finds, among the package's launcher activities, the one labelled CANAV GPS Test, then starts
 * GpsTest with that class name and presses boton_gps_iniciar. Each fix rewrites txt_gps_datos as
 * latitude, longitude and Vel with the speed. Destroying the activity must leave no location
 * listener registered.
 */
package com.alvilia.canav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GpsTestTest {

    @Test
    public void lanzadorAbrePruebaGpsYMuestraCadaPosicion() {
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.alvilia.canav");
        String nombre = null;
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(lanzador, 0))
            if ("CANAV GPS Test".equals(r.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString())) nombre = r.activityInfo.name;
        Ruta.gps();
        ActivityController<GpsTest> control = Robolectric.buildActivity(GpsTest.class, new Intent(lanzador).setClassName("com.alvilia.canav", nombre)).setup();
        Activity prueba = control.get();
        prueba.findViewById(R.id.boton_gps_iniciar).performClick();

        Ruta.fijo(-33.1, -70.2, 36, 0, "08:00:00");
        assertEquals("-33.1 | -70.2 | Vel: 36", ((TextView) prueba.findViewById(R.id.txt_gps_datos)).getText().toString());
        Ruta.fijo(-33.2, -70.3, 72, 0, "08:00:01");
        assertEquals("-33.2 | -70.3 | Vel: 72", ((TextView) prueba.findViewById(R.id.txt_gps_datos)).getText().toString());
        // Pause, stop and destroy run in order, so the listener check comes after a full lifecycle
        // end.
        control.pause().stop().destroy();
        assertTrue(shadowOf(Ruta.gps()).getLocationUpdateListeners().isEmpty());
    }
}
