/*
 * Robolectric tests of the main menu. Each image opens its screen, and the two site-list images
 * also set ModoConexion's mode: remoto for btnfueracasa, local for btnencasa. A last test checks
 * that the manual screen holds its viewer and that the bundled asset is a PDF.
 */
package com.elsalor.electronica.SMCI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalTest {

    /**
     * Taps the view with that id and returns the Intent it started, or null if none. Each call
     * takes one intent off the shadow's queue, so taps and reads must alternate.
     */
    private Intent pulsar(MenuPrincipal menu, int boton) {
        menu.findViewById(boton).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void eachImageOpensItsScreenAndSetsTheConnectionMode() {
        MenuPrincipal menu = Robolectric.setupActivity(MenuPrincipal.class);

        assertEquals(ListaSitios.class.getName(), pulsar(menu, R.id.btnfueracasa).getComponent().getClassName());
        assertEquals("remoto", ModoConexion.getModoConexion());
        assertEquals(ListaSitios.class.getName(), pulsar(menu, R.id.btnencasa).getComponent().getClassName());
        assertEquals("local", ModoConexion.getModoConexion());
        assertEquals(CrearSitio.class.getName(), pulsar(menu, R.id.btnsitio).getComponent().getClassName());
        assertEquals("local", ModoConexion.getModoConexion());
        assertEquals(ManualOp.class.getName(), pulsar(menu, R.id.btnacerca).getComponent().getClassName());
    }

    @Test
    public void manualOpensTheBundledAsset() throws Exception {
        ManualOp manual = Robolectric.setupActivity(ManualOp.class);
        assertNotNull(manual.findViewById(R.id.pdfviewmanual));
        // A PDF file begins with the four bytes %PDF, so this shows the asset exists under that
        // name and is a PDF. The viewer itself is only checked to be in the layout.
        try (InputStream asset = manual.getAssets().open("SMCI App.pdf")) {
            assertEquals("%PDF", new String(asset.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }
}
