/*
 * Robolectric tests of the category screen. On setup it asks for storage permission, and the state
 * image opens Visor with the site id. After storage is denied, the report images start nothing,
 * but a tap still records its category in ModoConexion. The PDF viewer's title follows that
 * category.
 */
package com.elsalor.electronica.SMCI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ElegirCategoriaTest {

    /**
     * Builds the screen and runs it through create, start and resume, with the site id in the
     * "_id" extra.
     */
    private static ElegirCategoria elegir(long id) {
        Intent intent = new Intent().putExtra("_id", id);
        return Robolectric.buildActivity(ElegirCategoria.class, intent).setup().get();
    }

    @Test
    public void asksForStorageAndEstadosHandsTheSiteToVisor() {
        ElegirCategoria elegir = elegir(7L);
        // The request is read before any tap, so the screen must make it during setup.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(elegir).getLastRequestedPermission().requestedPermissions);

        elegir.findViewById(R.id.imgestado).performClick();
        Intent visor = shadowOf(elegir).getNextStartedActivity();
        assertEquals(Visor.class.getName(), visor.getComponent().getClassName());
        assertEquals(7L, visor.getExtras().getLong("_id"));
    }

    @Test
    public void deniedStorageLeavesTheReportsWithoutEffect() {
        ElegirCategoria elegir = elegir(7L);
        shadowOf(elegir).getNextStartedActivity(); // the permission request
        // Robolectric records permission requests but never answers them, so the denial is handed
        // back by hand with request code 2.
        elegir.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("El permiso para el almacenamiento está denegado", ShadowToast.getTextOfLatestToast());

        // Neither tap starts anything or closes the screen, yet the last tap's category, Fallas,
        // is still kept.
        elegir.findViewById(R.id.imghistorico).performClick();
        elegir.findViewById(R.id.imgfallas).performClick();
        assertNull(shadowOf(elegir).getNextStartedActivity());
        assertFalse(elegir.isFinishing());
        assertEquals("Fallas", ModoConexion.getCategory());
    }

    @Test
    public void viewerIsTitledByTheCategory() {
        // Only the title is checked here; it comes from the category set just before the viewer is
        // built.
        Intent intent = new Intent().putExtra("path", new File("reporte.pdf").getAbsolutePath());
        ModoConexion.setCategory("Historico");
        assertEquals("REPORTE DE HISTORICO",
                Robolectric.buildActivity(ViewPdfActivity.class, intent).setup().get().getTitle().toString());
        // Alarmas, a state category, gives REPORTE DE ESTADO rather than a title with its own
        // name.
        ModoConexion.setCategory("Alarmas");
        assertEquals("REPORTE DE ESTADO",
                Robolectric.buildActivity(ViewPdfActivity.class, intent).setup().get().getTitle().toString());
    }
}
