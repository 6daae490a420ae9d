/*
 * Checks the start screen. A session is saved beforehand with root directory "/rally". After the
 * competition button is pressed, MainActivity must hold that session and open CompetenciaArchivo,
 * and the title must read "CANAV App 1.0".
 */
package com.alvilia.canav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tituloConVersionYCompetenciaCargaLaSesion() {
        // The session is saved before MainActivity is built, so the stored file already holds
        // "/rally" when the activity starts.
        Session guardada = Session.Load(Ruta.externo("canav_app_session").getPath());
        guardada.directorioRaiz = "/rally";
        guardada.Save();

        MainActivity main = Ruta.principal();
        assertEquals("CANAV App 1.0", ((TextView) main.findViewById(R.id.titulo)).getText().toString());

        main.findViewById(R.id.boton_competencia).performClick();
        assertEquals("/rally", MainActivity.session.directorioRaiz);
        Intent intento = shadowOf(main).getNextStartedActivity();
        assertEquals(CompetenciaArchivo.class.getName(), intento.getComponent().getClassName());
    }
}
