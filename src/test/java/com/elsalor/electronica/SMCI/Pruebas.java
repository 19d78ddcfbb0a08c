package com.elsalor.electronica.SMCI;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elsalor.electronica.SMCI.db.MetodosDB;

import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;

/** Shared steps: a stored site, rows on the SQL Server stand-in, and waiting for the app's threads. */
final class Pruebas {

    static final String BASE = "smci";
    static final String USUARIO = "sa";
    static final String CLAVE = "clave";

    private Pruebas() {
    }

    static long sitio(String ipLocal, String dns, String puerto, String clave) {
        MetodosDB db = new MetodosDB(RuntimeEnvironment.getApplication());
        db.abrir();
        long id = db.crearSitio(ipLocal, dns, puerto, "Planta", BASE, USUARIO, clave);
        db.cerrar();
        return id;
    }

    static void ejecutar(int puerto, String sql, Object[]... filas) throws Exception {
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        String url = "jdbc:jtds:sqlserver://127.0.0.1:" + puerto + ";databaseName=" + BASE
                + ";user=" + USUARIO + ";password=" + CLAVE + ";prepareSQL=0";
        try (Connection con = DriverManager.getConnection(url); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] fila : filas) {
                for (int i = 0; i < fila.length; i++) {
                    ps.setObject(i + 1, fila[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30_000;
        while (!listo.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("tiempo agotado");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
