/*
 * Robolectric tests of the sites flow. CrearSitio saves a site and clears its form, and it refuses
 * to save while a required field is empty. ListaSitios lists saved sites, opens ElegirCategoria on
 * a tap, and offers Editar and Borrar on a long press. Editing reopens CrearSitio filled in and
 * returns RESULT_OK, and the list then reloads; deleting asks first. Each test checks what was
 * written by reading the site store back through MetodosDB.
 */
package com.elsalor.electronica.SMCI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.elsalor.electronica.SMCI.db.MetodosDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** New site, sites list, edit and delete, through CrearSitio and ListaSitios. */
@RunWith(RobolectricTestRunner.class)
public class SitiosTest {

    /**
     * The form fields in the order llenar fills them: name, database, local IP, DNS, remote port,
     * user and password.
     */
    private static final int[] CAMPOS = {R.id.editnombresitio, R.id.nombrebase, R.id.editiplocal,
            R.id.editdns, R.id.editpuertoremoto, R.id.editnombreusuario, R.id.editnombreconstraseña};

    /**
     * Values come in CAMPOS order, one per field. Fewer than seven throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void llenar(Activity pantalla, String... valores) {
        for (int i = 0; i < CAMPOS.length; i++) {
            ((EditText) pantalla.findViewById(CAMPOS[i])).setText(valores[i]);
        }
    }

    private static String campo(Activity pantalla, int id) {
        return ((EditText) pantalla.findViewById(id)).getText().toString();
    }

    /**
     * Counts saved sites straight from the store. Both the cursor and the store are closed even if
     * the count throws.
     */
    private static int sitiosGuardados() {
        MetodosDB db = new MetodosDB(RuntimeEnvironment.getApplication());
        db.abrir();
        try (Cursor c = db.listarSitios()) {
            return c.getCount();
        } finally {
            db.cerrar();
        }
    }

    private static ListaSitios lista() {
        ListaSitios lista = Robolectric.setupActivity(ListaSitios.class);
        ListView vista = lista.getListView();
        // A ListView has no child views until it is measured and laid out. Without this,
        // getChildAt in menuContextual would give null.
        vista.measure(0, 0);
        vista.layout(0, 0, 480, 800);
        return lista;
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private static void menuContextual(ListaSitios lista, int fila, String opcion) {
        // performLongClick gives true only when the press was handled, here by opening the context
        // menu.
        assertTrue(lista.getListView().getChildAt(fila).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView opciones = menu.getListView();
        for (int i = 0; i < opciones.getAdapter().getCount(); i++) {
            if (opcion.equals(opciones.getAdapter().getItem(i).toString())) {
                shadowOf(opciones).performItemClick(i);
                // Idling lets the activity handle the chosen entry before the caller checks what
                // it did.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("sin opción " + opcion);
    }

    private static void agregar(String nombre) {
        CrearSitio alta = Robolectric.setupActivity(CrearSitio.class);
        // All seven fields are filled, so an edit form opened later shows them, such as
        // sitio.example as the DNS.
        llenar(alta, nombre, "smci", "127.0.0.1", "sitio.example", "1433", "sa", "clave");
        alta.findViewById(R.id.btnagregar).performClick();
    }

    @Test
    public void newSiteIsSavedAndTheFormCleared() {
        CrearSitio alta = Robolectric.setupActivity(CrearSitio.class);
        assertFalse(alta.findViewById(R.id.btneditar).isEnabled());
        // DNS and remote port are empty and the site still saves, so those two fields are
        // optional.
        llenar(alta, "Planta", "smci", "127.0.0.1", "", "", "sa", "clave");
        alta.findViewById(R.id.btnagregar).performClick();

        assertEquals(1, sitiosGuardados());
        assertEquals("", campo(alta, R.id.editnombresitio));
        assertTrue(ShadowToast.showedToast("Ha Añadido un Sitio SMCI"));
    }

    @Test
    public void theFirstEmptyRequiredFieldIsReportedAndNothingSaved() {
        CrearSitio alta = Robolectric.setupActivity(CrearSitio.class);
        llenar(alta, "Planta", "smci", "", "", "", "", "");
        alta.findViewById(R.id.btnagregar).performClick();
        // IP, user and password are all empty, and the toast names the IP.
        assertEquals("Debe ingresar una direccion IP", ShadowToast.getTextOfLatestToast());

        llenar(alta, "Planta", "smci", "127.0.0.1", "", "", "sa", "");
        alta.findViewById(R.id.btnagregar).performClick();
        // With user filled but password empty the password is named, so the fields are checked one
        // at a time and only the first empty one is reported.
        assertEquals("Debe ingresar contraseña de Base de datos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sitiosGuardados());
    }

    @Test
    public void listShowsTheSiteNamesAndATapOpensItsReports() {
        agregar("Planta");
        agregar("Oficina");
        ListaSitios lista = lista();

        assertEquals(2, lista.getListView().getCount());
        ListView vista = lista.getListView();
        // Position 1 is the second row, whose row id must reach ElegirCategoria as _id.
        shadowOf(vista).performItemClick(1);
        Intent reportes = shadowOf(lista).getNextStartedActivity();
        assertEquals(ElegirCategoria.class.getName(), reportes.getComponent().getClassName());
        assertEquals(vista.getItemIdAtPosition(1), reportes.getLongExtra("_id", -1));
    }

    @Test
    public void editOpensTheFilledFormAndSavingRefreshesTheList() {
        agregar("Planta");
        ListaSitios lista = lista();
        menuContextual(lista, 0, "Editar");

        // Editar is started for a result, which lets the list reload when the form returns
        // RESULT_OK.
        Intent edicion = shadowOf(lista).getNextStartedActivityForResult().intent;
        CrearSitio editar = Robolectric.buildActivity(CrearSitio.class, edicion).setup().get();
        assertEquals("Planta", campo(editar, R.id.editnombresitio));
        assertEquals("sitio.example", campo(editar, R.id.editdns));
        // In edit mode btnagregar is disabled and btneditar enabled, the reverse of a new form.
        assertFalse(editar.findViewById(R.id.btnagregar).isEnabled());
        assertTrue(editar.findViewById(R.id.btneditar).isEnabled());

        ((EditText) editar.findViewById(R.id.editnombresitio)).setText("Planta Norte");
        editar.findViewById(R.id.btneditar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editar).getResultCode());
        assertTrue(editar.isFinishing());

        // Robolectric does not pass results between activities, so the result is handed to the
        // list by hand. The list's cursor must then show the new name while the count stays 1,
        // which means the site was updated in place.
        shadowOf(lista).receiveResult(edicion, Activity.RESULT_OK, null);
        Cursor filas = ((android.widget.CursorAdapter) lista.getListAdapter()).getCursor();
        filas.moveToFirst();
        assertEquals("Planta Norte", filas.getString(filas.getColumnIndexOrThrow("nombreSitio")));
        assertEquals(1, sitiosGuardados());
    }

    @Test
    public void deleteAsksFirstCancelKeepsAndAcceptDeletes() {
        agregar("Planta");
        ListaSitios lista = lista();

        menuContextual(lista, 0, "Borrar");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sitiosGuardados());

        menuContextual(lista, 0, "Borrar");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sitiosGuardados());
        assertEquals(0, lista.getListView().getCount());
        assertEquals("Eliminación confirmada", ShadowToast.getTextOfLatestToast());
    }
}
