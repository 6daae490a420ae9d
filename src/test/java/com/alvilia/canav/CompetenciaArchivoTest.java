/*
 * Covers two ways of choosing a .canav file. One is the list browser CompetenciaArchivo, reached
 * from MainActivity's boton_competencia. The other is CompetenciaArchivoSolo, reached from
 * boton_archivo_solo, where a name is typed. Helpers read the browser rows as adapter item strings
 * and tap a row by its text. A valid choice starts CompetenciaInicio with the path in the archivo
 * extra, while a rejected one starts nothing and shows a toast.
 */
package com.alvilia.canav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompetenciaArchivoTest {

    private CompetenciaArchivo navegador() {
        MainActivity main = Ruta.principal();
        main.findViewById(R.id.boton_competencia).performClick();
        return (CompetenciaArchivo) Ruta.siguiente(main);
    }

    private List<String> filas(CompetenciaArchivo archivo) {
        ListAdapter adaptador = ((ListView) archivo.findViewById(R.id.txt_lista_archivos)).getAdapter();
        List<String> filas = new ArrayList<String>();
        for (int i = 0; i < adaptador.getCount(); i++) filas.add(adaptador.getItem(i).toString());
        return filas;
    }

    private void tocar(CompetenciaArchivo archivo, String fila) {
        // The row is found by its displayed text, so labels such as ../ or /rally must match
        // exactly. The position comes from the listing at the moment of the tap.
        shadowOf((ListView) archivo.findViewById(R.id.txt_lista_archivos)).performItemClick(filas(archivo).indexOf(fila));
    }

    @Test
    public void entraEnCarpetaYAbreCanav() throws Exception {
        File canav = Ruta.escribir("rally/e1.canav", Ruta.ETAPAS);
        CompetenciaArchivo archivo = navegador();
        tocar(archivo, "/rally");
        // Folders are shown with a leading slash and files without one, and ../ heads each listing
        // checked here.
        assertEquals(Arrays.asList("../", "e1.canav"), filas(archivo));

        tocar(archivo, "e1.canav");
        Intent intento = shadowOf(archivo).getNextStartedActivity();
        assertEquals(CompetenciaInicio.class.getName(), intento.getComponent().getClassName());
        assertEquals(canav.getAbsolutePath(), intento.getStringExtra("archivo"));
        // Opening a file also stores its folder as the session root, read back here from the
        // canav_app_session file.
        assertEquals(canav.getParent(), Session.Load(Ruta.externo("canav_app_session").getPath()).directorioRaiz);
    }

    @Test
    public void ordenOcultosCarpetaVaciaYSinAcceso() throws Exception {
        Ruta.escribir("b.canav", "x");
        Ruta.escribir("A.canav", "x");
        Ruta.escribir(".oculto.canav", "x");
        Ruta.escribir("nota.txt", "x");
        Ruta.escribir(".git/config", "x");
        Ruta.externo("Vacia").mkdirs();
        CompetenciaArchivo archivo = navegador();
        // Names starting with a dot, whether files or folders, and files without the .canav
        // extension are left out. A.canav comes before b.canav, and the folder follows the files.
        assertEquals(Arrays.asList("../", "A.canav", "b.canav", "/Vacia"), filas(archivo));

        tocar(archivo, "/Vacia");
        assertEquals(Arrays.asList("../", "No hay ningun archivo"), filas(archivo));
        // The placeholder row does nothing when tapped, and ../ brings back the parent listing.
        tocar(archivo, "No hay ningun archivo");
        assertEquals(Arrays.asList("../", "No hay ningun archivo"), filas(archivo));
        tocar(archivo, "../");
        assertEquals(Arrays.asList("../", "A.canav", "b.canav", "/Vacia"), filas(archivo));

        // The root is saved before the browser reopens, so the new browser starts from a directory
        // that does not exist and must show the permissions toast.
        MainActivity.session.directorioRaiz = Ruta.externo("no_existe").getPath();
        MainActivity.session.Save();
        navegador();
        assertEquals("Directorio no accesible. Verificar permisos de la aplicacion.", ShadowToast.getTextOfLatestToast());
    }

    private CompetenciaArchivoSolo porNombre() {
        MainActivity main = Ruta.principal();
        main.findViewById(R.id.boton_archivo_solo).performClick();
        return (CompetenciaArchivoSolo) Ruta.siguiente(main);
    }

    private Intent abrir(CompetenciaArchivoSolo solo, String nombre) {
        ((EditText) solo.findViewById(R.id.txt_ruta_archivo)).setText(nombre);
        solo.findViewById(R.id.btn_archivo_nuevo).performClick();
        return shadowOf(solo).getNextStartedActivity();
    }

    @Test
    public void abrePorNombre() throws Exception {
        File canav = Ruta.escribir("rally/e1.canav", Ruta.ETAPAS);
        Intent intento = abrir(porNombre(), "rally/e1.canav");
        assertEquals(CompetenciaInicio.class.getName(), intento.getComponent().getClassName());
        // Here the expected extra is getPath of the written file, not getAbsolutePath as in the
        // browser test.
        assertEquals(canav.getPath(), intento.getStringExtra("archivo"));
    }

    @Test
    public void porNombreRechazaVacioInexistenteYExtension() throws Exception {
        Ruta.escribir("nota.txt", "x");
        CompetenciaArchivoSolo solo = porNombre();
        assertNull(abrir(solo, ""));
        assertEquals("Debe ingresar el nombre del archivo.", ShadowToast.getTextOfLatestToast());
        // The empty name is reported before anything else. nota.txt exists, so only its extension
        // is at fault in the third case.
        assertNull(abrir(solo, "otra.canav"));
        assertEquals("No se encontró el archivo.", ShadowToast.getTextOfLatestToast());
        assertNull(abrir(solo, "nota.txt"));
        assertEquals("La extensión del archivo debe ser .canav.", ShadowToast.getTextOfLatestToast());
    }
}
