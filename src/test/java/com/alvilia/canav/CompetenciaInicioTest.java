/*
 * Each test starts from the e.canav written in @Before and opens it in CompetenciaInicio through
 * Ruta.inicio. The first opening stores the file's first line in encrypted form, which decryptIt
 * turns back into the ETAPAS line. The form checks category, stage, pilot number and key before
 * starting CompetenciaGps with the values as string extras. The P1 and P2 buttons start
 * CompetenciaGps in test mode with a named point.
 */
package com.alvilia.canav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompetenciaInicioTest {

    @Before
    public void archivo() throws Exception {
        Ruta.escribir("e.canav", Ruta.ETAPAS, Ruta.CLAVES, Ruta.wp("SALIDA", 1, "0", 0, 0, 300, "0", "0"));
    }

    @Test
    public void cifraElArchivoYEntraConLaClave() throws Exception {
        CompetenciaInicio inicio = Ruta.inicio("e.canav");
        String cifrada = Ruta.leer("e.canav").get(0);
        // The plain word Etapas is gone from the stored line, yet decryptIt restores exactly
        // Ruta.ETAPAS.
        assertFalse(cifrada.contains("Etapas"));
        assertEquals(Ruta.ETAPAS, CompetenciaInicio.decryptIt(cifrada));
        assertEquals("P1", ((Button) inicio.findViewById(R.id.boton_prueba1)).getText().toString());
        assertEquals("P2", ((Button) inicio.findViewById(R.id.boton_prueba2)).getText().toString());

        Ruta.formulario(inicio, true, false, "1", "7", "nav1");
        Intent intento = shadowOf(inicio).getNextStartedActivity();
        assertEquals(CompetenciaGps.class.getName(), intento.getComponent().getClassName());
        // All extras are strings: prueba is false for a real run, and categoria is false when only
        // the first category box is ticked.
        assertEquals("false", intento.getStringExtra("prueba"));
        assertEquals(Ruta.externo("e.canav").getPath(), intento.getStringExtra("archivo"));
        assertEquals("false", intento.getStringExtra("categoria"));
        assertEquals("1", intento.getStringExtra("etapa"));
        assertEquals("7", intento.getStringExtra("numero"));
        assertEquals("nav1", intento.getStringExtra("clave"));
        // Saving the session lets the next Ruta.inicio refill the form.
        MainActivity.session.Save();

        // Segunda apertura: el archivo queda como esta y el formulario viene de la sesion.
        inicio = Ruta.inicio("e.canav");
        // The already-encrypted line is left exactly as it was.
        assertEquals(cifrada, Ruta.leer("e.canav").get(0));
        assertEquals("P1", ((Button) inicio.findViewById(R.id.boton_prueba1)).getText().toString());
        assertEquals("7", ((EditText) inicio.findViewById(R.id.edit_numero)).getText().toString());
        assertEquals("nav1", ((EditText) inicio.findViewById(R.id.edit_clave)).getText().toString());
        assertEquals("1", ((EditText) inicio.findViewById(R.id.edit_numero_etapa)).getText().toString());
    }

    private void rechaza(boolean nav, boolean rr, String etapa, String numero, String clave, String aviso) {
        CompetenciaInicio inicio = Ruta.inicio("e.canav");
        Ruta.formulario(inicio, nav, rr, etapa, numero, clave);
        assertNull(shadowOf(inicio).getNextStartedActivity());
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechazosDelFormulario() {
        // Each call breaks one field, keeps the others valid, and expects that field's toast with
        // no activity started.
        rechaza(false, false, "1", "7", "nav1", "Debe seleccionar una categoria");
        rechaza(true, true, "1", "7", "rr1", "Debe seleccionar solamente una categoria");
        rechaza(true, false, "", "7", "nav1", "Debe ingresar la etapa");
        // Stage 3 exceeds the maximum of 2 given in the message.
        rechaza(true, false, "3", "7", "nav1", "El número de etapas máximo es: 2");
        rechaza(true, false, "1", "", "nav1", "Debe ingresar el N° de piloto");
        rechaza(true, false, "1", "7", "", "Debe ingresar la clave");
        // Keys depend on both stage and category: nav1 fits stage 1 with the first category and
        // rr2 fits stage 2 with the second. rr1 on the first category, nav2 on the second and rr2
        // on stage 1 are all refused.
        rechaza(true, false, "1", "7", "rr1", "La contraseña es incorrecta!");
        rechaza(false, true, "2", "7", "nav2", "La contraseña es incorrecta!");
        rechaza(false, true, "1", "7", "rr2", "La contraseña es incorrecta!");
        CompetenciaInicio inicio = Ruta.inicio("e.canav");
        // A non-numeric stage starts nothing, and no toast text is checked for it.
        Ruta.formulario(inicio, true, false, "x", "7", "nav1");
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    @Test
    public void claveDeLaColumnaDeLaEtapaYCategoria() {
        CompetenciaInicio inicio = Ruta.inicio("e.canav");
        // rr2 with the second category and stage 2 is accepted and gives categoria true.
        Ruta.formulario(inicio, false, true, "2", "7", "rr2");
        Intent intento = shadowOf(inicio).getNextStartedActivity();
        assertEquals("true", intento.getStringExtra("categoria"));
        assertEquals("2", intento.getStringExtra("etapa"));
    }

    @Test
    public void botonesDePruebaAbrenSuPunto() throws Exception {
        CompetenciaInicio inicio = Ruta.inicio("e.canav");
        inicio.findViewById(R.id.boton_prueba2).performClick();
        Intent intento = shadowOf(inicio).getNextStartedActivity();
        assertEquals(CompetenciaGps.class.getName(), intento.getComponent().getClassName());
        assertEquals("true", intento.getStringExtra("prueba"));
        assertEquals("P2", intento.getStringExtra("nombre"));
        // The coordinates come back as Double text, -34.0 and -71.0.
        assertEquals("-34.0", intento.getStringExtra("latitud"));
        assertEquals("-71.0", intento.getStringExtra("longitud"));

        // Sin punto de prueba 1, o con su nombre vacio, su boton no abre nada.
        Ruta.escribir("s.canav", "Etapas\t2", Ruta.CLAVES);
        inicio = Ruta.inicio("s.canav");
        inicio.findViewById(R.id.boton_prueba1).performClick();
        assertNull(shadowOf(inicio).getNextStartedActivity());
        // Here the P1 name field is empty while its coordinates are present.
        Ruta.escribir("s.canav", "Etapas\t2\t\t-33\t-70\tP2\t-34\t-71", Ruta.CLAVES);
        inicio = Ruta.inicio("s.canav");
        inicio.findViewById(R.id.boton_prueba1).performClick();
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }
}
