package com.alvilia.canav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Arranque de la aplicacion bajo Robolectric: pide al gestor de paquetes la actividad de inicio,
 * como lo hace el lanzador del telefono, la crea e imprime lo que muestra su pantalla.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        Intent intento = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        Activity actividad = Robolectric.buildActivity(Class.forName(intento.getComponent().getClassName()).asSubclass(Activity.class), intento).setup().get();
        imprimir(actividad.getWindow().getDecorView());
    }

    private void imprimir(View vista) {
        if (vista instanceof TextView) System.out.println(((TextView) vista).getText());
        else if (vista.getContentDescription() != null) System.out.println("[" + vista.getContentDescription() + "]");
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
    }
}
