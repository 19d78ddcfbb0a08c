/*
 * Drives Visor, the category reports and Historico against a TdsServer on the loopback address,
 * which each test seeds over jTDS. Sites are saved through MetodosDB with the address, port and
 * password under test, and ModoConexion picks local or remote. esperar idles the main looper until
 * the app's background work is done. Reports are checked by extracting the text of the PDF whose
 * path reaches ViewPdfActivity. sinSesionesAbiertas then checks that the app closed its SQL
 * session.
 */
package com.elsalor.electronica.SMCI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsalor.electronica.SMCI.db.MetodosDB;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import tds.TdsServer;

/** State view, category reports and history against the site's SQL Server (the stand-in), which each test starts. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

    /**
     * The local-mode port. A site may store another port, as
     * localStateViewCountsEachStateOnPort1433 does with REMOTO, and local mode still reaches this
     * one.
     */
    private static final int LOCAL = 1433;
    /**
     * The remote-mode port, which the app takes from the site's stored port.
     */
    private static final int REMOTO = 14330;
    /**
     * Eight placeholders for eight columns. UltimoEvento is passed as 17 digits,
     * yyyyMMddHHmmssSSS; the report prints 20190315142530000 as 2019-03-15 14:25:30.
     */
    private static final String DISPOSITIVO = "INSERT INTO Dispositivos (MacroGrupo, Nodo, Lazo, Numero, Estado,"
            + " Etiqueta, FallaTipo, UltimoEvento) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Each row carries its date twice: Fecha as a yyyyMMdd number and Dia as dd/MM/yyyy text,
     * which the report prints, as in 10/03/2019.
     */
    private static final String HISTORICO = "INSERT INTO Historico (MacroGrupo, Nodo, Lazo, Numero, Evento,"
            + " Fecha, Descripcion, Dia) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The same database, user and password go to the server and to each saved site, so login
     * succeeds unless a test saves another password, such as otra.
     */
    private static final String BASE = "smci";
    private static final String USUARIO = "sa";
    private static final String CLAVE = "clave";

    /**
     * Saves a site named Planta and returns its row id, which the screens take as the _id extra.
     * ipLocal serves local mode, while dns and puerto serve remote mode.
     */
    private static long sitio(String ipLocal, String dns, String puerto, String clave) {
        MetodosDB db = new MetodosDB(RuntimeEnvironment.getApplication());
        db.abrir();
        long id = db.crearSitio(ipLocal, dns, puerto, "Planta", BASE, USUARIO, clave);
        db.cerrar();
        return id;
    }

    /**
     * prepareSQL=0 makes jTDS send prepared statements as plain SQL batches, the only requests the
     * server answers.
     */
    private static Connection conectar(int puerto) throws Exception {
        // Loading the class registers the jTDS driver with DriverManager before getConnection is
        // called.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        return DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + puerto + ";databaseName=" + BASE
                + ";user=" + USUARIO + ";password=" + CLAVE + ";prepareSQL=0");
    }

    /**
     * Runs the statement once for each row, binding the row's values in order to parameters 1 to
     * n. A single new Object[0] runs a statement without parameters once, as the DROP TABLE does.
     */
    private static void ejecutar(int puerto, String sql, Object[]... filas) throws Exception {
        try (Connection con = conectar(puerto); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] fila : filas) {
                for (int i = 0; i < fila.length; i++) {
                    ps.setObject(i + 1, fila[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    /**
     * Waits until the stand-in holds no session but its own and this check's: the app has closed its connection.
     * Unlike esperar it runs no app work and waits briefly, so the garbage collector has little chance to close a
     * leaked socket first.
     */
    private static void sinSesionesAbiertas(int puerto) throws Exception {
        long fin = System.currentTimeMillis() + 2_000;
        while (true) {
            try (Connection con = conectar(puerto);
                 ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
                rs.next();
                // While the app still holds its connection the count is 3, and the loop retries
                // every 50 ms until the 2 s bound runs out.
                if (rs.getInt(1) == 2) {
                    return;
                }
            }
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("conexión abierta");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    private static void esperar(BooleanSupplier listo) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30_000;
        // A 30 s bound. Idling the main looper each round lets work posted from background threads
        // run, such as toasts and view updates.
        while (!listo.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("tiempo agotado");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Null when a test never starts a server. apagar closes it so the next test can bind the same
     * port again.
     */
    private TdsServer servidor;

    @Before
    public void permisos() {
        // Granted before every test, so the report screens go on to write into Download > SMCI
        // instead of stopping as they do after a denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void apagar() throws Exception {
        if (servidor != null) {
            servidor.close();
        }
    }

    private void arrancar(int puerto) throws Exception {
        // No SQL file is given, so the server starts with its schema only, and the rows below go
        // in over jTDS.
        servidor = new TdsServer(puerto, BASE, USUARIO, CLAVE, null);
        // By the counts the state view asserts: Estado 2 gives 2 fallas, Estado 4 gives 2 alarmas,
        // Estado 0 gives 1 deshabilitado, and no row has Estado 3, the prealarma. The MacroGrupo 5
        // row with Estado 2 is not in the falla count.
        ejecutar(puerto, DISPOSITIVO,
                new Object[]{2, 1, 2, 15, 2, "Pasillo", "Sucio", "20190315142530000"},
                new Object[]{3, 1, 2, 16, 2, "Bomba", "Abierto", "20190316080910000"},
                new Object[]{1, 4, 0, 0, 4, "Central 4", null, "20190317101112000"},
                new Object[]{3, 2, 1, 7, 4, "Puerta", null, "20190318000000000"},
                new Object[]{2, 1, 1, 3, 0, "Sala", null, "20190301000000000"},
                new Object[]{2, 1, 1, 4, 1, "Cocina", null, "20190301000000000"},
                new Object[]{5, 1, 1, 5, 2, "Sin grupo", null, "20190301000000000"});
    }

    private static Visor visor(long sitio) throws InterruptedException {
        Visor visor = Robolectric.buildActivity(Visor.class, new Intent().putExtra("_id", sitio)).setup().get();
        // Waits until the view closes on failure, or until it has shown the success toast and
        // filled the falla counter. showedToast looks at every toast of the test, so in a second
        // call only the counter's text keeps it from returning early.
        esperar(() -> visor.isFinishing()
                || ShadowToast.showedToast("Conexión exitosa al servidor") && ((TextView) visor.findViewById(R.id.cntfalla)).length() > 0);
        return visor;
    }

    private static ElegirCategoria elegir(long sitio) {
        return Robolectric.buildActivity(ElegirCategoria.class, new Intent().putExtra("_id", sitio)).setup().get();
    }

    /** Taps the categories in turn and waits for the screen to close; returns the report's text or null. */
    private static String reporte(long sitio, int... categorias) throws Exception {
        ElegirCategoria elegir = elegir(sitio);
        for (int categoria : categorias) {
            elegir.findViewById(categoria).performClick();
        }
        // The screen finishes both when the PDF has been opened and when the attempt fails, so
        // finishing marks the end of the background work either way.
        esperar(elegir::isFinishing);
        return pdfAbierto();
    }

    private static String pdfAbierto() throws Exception {
        Intent visto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null when nothing was started, which the tests take to mean that no report was opened.
        if (visto == null) {
            return null;
        }
        assertEquals(ViewPdfActivity.class.getName(), visto.getComponent().getClassName());
        File pdf = new File(visto.getStringExtra("path"));
        // The PDF must lie in a folder named SMCI, the Download > SMCI that the success toast
        // names.
        assertEquals("SMCI", pdf.getParentFile().getName());
        PdfReader lector = new PdfReader(pdf.getAbsolutePath());
        StringBuilder texto = new StringBuilder();
        // PdfReader numbers pages from 1. A newline after each page keeps text from separate pages
        // from running together.
        for (int pagina = 1; pagina <= lector.getNumberOfPages(); pagina++) {
            texto.append(PdfTextExtractor.getTextFromPage(lector, pagina)).append('\n');
        }
        lector.close();
        return texto.toString();
    }

    @Test
    public void localStateViewCountsEachStateOnPort1433() throws Exception {
        arrancar(LOCAL);
        // btnencasa sets local mode. The site stores port 14330 while the server listens on 1433,
        // so success shows that local mode uses ipLocal on 1433.
        Robolectric.setupActivity(MenuPrincipal.class).findViewById(R.id.btnencasa).performClick();
        Visor visor = visor(sitio("127.0.0.1", "127.0.0.1", String.valueOf(REMOTO), CLAVE));

        assertFalse(visor.isFinishing());
        TextView fallas = visor.findViewById(R.id.cntfalla);
        assertEquals("Eventos: 2", fallas.getText().toString());
        // A state with events shows black text and its own picture. An empty one shows grey
        // 0xFF9E9E9E and its "no" picture, as prealarma does here.
        assertEquals(Color.BLACK, fallas.getCurrentTextColor());
        assertEquals(R.drawable.falla, shadowOf(((ImageView) visor.findViewById(R.id.falla)).getDrawable()).getCreatedFromResId());
        assertEquals("Eventos: 2", ((TextView) visor.findViewById(R.id.cntalarma)).getText().toString());
        assertEquals("Eventos: 1", ((TextView) visor.findViewById(R.id.cntdeshabilitado)).getText().toString());
        TextView prealarmas = visor.findViewById(R.id.cntprealarma);
        assertEquals("Sin eventos", prealarmas.getText().toString());
        assertEquals(0xFF9E9E9E, prealarmas.getCurrentTextColor());
        assertEquals(R.drawable.noprealarma,
                shadowOf(((ImageView) visor.findViewById(R.id.prealarma)).getDrawable()).getCreatedFromResId());
        // Checked after the view is filled, so the app must have closed its session by the time
        // the counts appeared.
        sinSesionesAbiertas(LOCAL);
    }

    @Test
    public void remoteModeUsesTheDnsAndStoredPort() throws Exception {
        arrancar(REMOTO);
        // Remote mode goes to the site's dns and stored port, here localhost:14330.
        ModoConexion.setModoConexion("remoto");
        Visor visor = visor(sitio("127.0.0.1", "localhost", String.valueOf(REMOTO), CLAVE));
        assertFalse(visor.isFinishing());
        assertEquals("Eventos: 2", ((TextView) visor.findViewById(R.id.cntfalla)).getText().toString());

        ModoConexion.setModoConexion("local");
        // The same site in local mode goes to 1433, where nothing listens in this test, so the
        // view closes with the connection toast.
        assertTrue(visor(sitio("127.0.0.1", "localhost", String.valueOf(REMOTO), CLAVE)).isFinishing());
        assertEquals("No se pudo establecer la conexión al servidor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLoginOrFailedQueryClosesTheStateView() throws Exception {
        arrancar(LOCAL);
        ModoConexion.setModoConexion("local");
        // With the password otra the server refuses the login, and the app reports it with the
        // same toast as an unreachable server.
        assertTrue(visor(sitio("127.0.0.1", "", "", "otra")).isFinishing());
        assertEquals("No se pudo establecer la conexión al servidor", ShadowToast.getTextOfLatestToast());

        // The login now succeeds but the device query fails, which gives a toast of its own.
        ejecutar(LOCAL, "DROP TABLE Dispositivos", new Object[0]);
        assertTrue(visor(sitio("127.0.0.1", "", "", CLAVE)).isFinishing());
        assertEquals("Error de consulta a Base de Datos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryReportListsTheRowsWithLabelsDatesAndPercentage() throws Exception {
        arrancar(LOCAL);
        ModoConexion.setModoConexion("local");
        long sitio = sitio("127.0.0.1", "", "", CLAVE);

        String fallas = reporte(sitio, R.id.imgfallas);
        assertTrue(fallas, fallas.contains("Tipo de Reporte: Fallas"));
        // The label is N plus Nodo, L plus Lazo, then D for MacroGrupo 2 or M for MacroGrupo 3,
        // plus Numero. Etiqueta, FallaTipo and the formatted UltimoEvento follow.
        assertTrue(fallas, fallas.contains("N1L2D15 Pasillo Sucio 2019-03-15 14:25:30"));
        assertTrue(fallas, fallas.contains("N1L2M16 Bomba Abierto 2019-03-16 08:09:10"));
        // 2 of 5 is 40.00%. The expected text is built with String.format in the default locale,
        // so its decimal mark matches.
        assertTrue(fallas, fallas.contains(String.format("2 de 5 Dispositivos= %.2f%%", 40f)));
        assertEquals("Reporte guardado en Download > SMCI", ShadowToast.getTextOfLatestToast());

        // a second tap while the first report is under way is ignored
        String alarmas = reporte(sitio, R.id.imgalarma, R.id.imgfallas);
        // The Fallas tap was dropped, so the one report opened is Alarmas, and Pasillo, a falla
        // row, is not in it.
        assertTrue(alarmas, alarmas.contains("Tipo de Reporte: Alarmas"));
        // A central (MacroGrupo 1) shows only N and its Nodo, here N4, with no lazo or device
        // part.
        assertTrue(alarmas, alarmas.contains("N4 Central 4 2019-03-17 10:11:12"));
        assertTrue(alarmas, alarmas.contains("N2L1M7 Puerta 2019-03-18 00:00:00"));
        assertFalse(alarmas, alarmas.contains("Pasillo"));

        // centrals (MacroGrupo 1) are listed and counted alike
        ejecutar(LOCAL, DISPOSITIVO,
                new Object[]{1, 3, 0, 0, 3, "Central 3", null, "20190319000000000"},
                new Object[]{2, 3, 1, 1, 3, "Humo", null, "20190319000000000"},
                new Object[]{1, 5, 0, 0, 0, "Central 5", null, "20190320000000000"});
        String prealarmas = reporte(sitio, R.id.imgprealarma);
        assertTrue(prealarmas, prealarmas.contains("N3 Central 3 2019-03-19 00:00:00"));
        assertTrue(prealarmas, prealarmas.contains("2 Registros"));
        // After the three new rows the total is 9, so 2 of 9 is 200/9 = 22.22%.
        assertTrue(prealarmas, prealarmas.contains(String.format("2 de 9 Dispositivos= %.2f%%", 200f / 9)));
        String deshabilitados = reporte(sitio, R.id.imgdeshabilitado);
        assertTrue(deshabilitados, deshabilitados.contains("2 Registros"));
        // Central 5 has Estado 0, so it joins Sala in the deshabilitados report: 2 Registros.
        assertTrue(deshabilitados, deshabilitados.contains("N5 Central 5 2019-03-20 00:00:00"));
    }

    @Test
    public void categoryReportWithoutRowsServerOrFolderOpensNothing() throws Exception {
        ModoConexion.setModoConexion("local");
        long sitio = sitio("127.0.0.1", "", "", CLAVE);
        // No server is running yet, so the report fails at connecting and nothing is opened.
        assertNull(reporte(sitio, R.id.imgseguridad));
        assertEquals("No se pudo conectar al servidor SMCI", ShadowToast.getTextOfLatestToast());

        arrancar(LOCAL);
        // None of the seeded rows falls under seguridad, so the report stops with the no-events
        // toast.
        assertNull(reporte(sitio, R.id.imgseguridad));
        assertEquals("No hay eventos para mostrar", ShadowToast.getTextOfLatestToast());

        // a broken link stands where the SMCI folder should be made
        Path descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toPath();
        Files.createSymbolicLink(descargas.resolve("SMCI"), descargas.resolve("ausente"));
        // Falla rows do exist, so only saving the file can fail here.
        assertNull(reporte(sitio, R.id.imgfallas));
        assertEquals("No se pudo guardar el reporte en Download > SMCI", ShadowToast.getTextOfLatestToast());
    }

    private static void fecha(Historico historico, int boton, int anio, int mes, int dia) {
        historico.findViewById(boton).performClick();
        // The tap opens a DatePickerDialog; it is taken as the latest dialog.
        DatePickerDialog selector = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are 0-based in DatePickerDialog, so 2 is March; 425 shows 01/03/2019.
        selector.updateDate(anio, mes, dia);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback update the screen's labels before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyReportHoldsTheRowsInRange() throws Exception {
        arrancar(LOCAL);
        // Four rows have Evento 2, the Falla type. The one dated 01/04/2019 is outside the range,
        // and the Evento 4 row is another type, so 3 rows remain.
        ejecutar(LOCAL, HISTORICO,
                new Object[]{2, 1, 2, 15, 2, 20190310, "Falla de lazo", "10/03/2019"},
                new Object[]{1, 3, 0, 0, 2, 20190312, "Falla de red", "12/03/2019"},
                new Object[]{5, 0, 0, 0, 2, 20190331, "Falla SMCI", "31/03/2019"},
                new Object[]{2, 1, 2, 16, 2, 20190401, "Fuera de rango", "01/04/2019"},
                new Object[]{2, 1, 2, 17, 4, 20190311, "Alarma", "11/03/2019"});
        ModoConexion.setModoConexion("local");
        ElegirCategoria elegir = elegir(sitio("127.0.0.1", "", "", CLAVE));
        shadowOf(elegir).getNextStartedActivity(); // the permission request
        elegir.findViewById(R.id.imghistorico).performClick();
        // Historico is built from the very intent ElegirCategoria started, so it gets the site id
        // just as the app passes it.
        Historico historico = Robolectric.buildActivity(Historico.class, shadowOf(elegir).getNextStartedActivity())
                .setup().get();

        ((Spinner) historico.findViewById(R.id.spinerEventos)).setSelection(3); // Falla
        ((Spinner) historico.findViewById(R.id.spinerMacro)).setSelection(0); // Todos
        // Idling lets the spinners' selection callbacks run before any date is picked.
        shadowOf(Looper.getMainLooper()).idle();
        fecha(historico, R.id.cdesde, 2019, 2, 1);
        // Ending on 31 March makes the range cover the whole month and leaves out the 01/04/2019
        // row.
        fecha(historico, R.id.chasta, 2019, 2, 31);
        assertEquals("01/03/2019", ((TextView) historico.findViewById(R.id.dateDesde)).getText().toString());
        historico.findViewById(R.id.generar).performClick();
        // The second tap comes while the first report is under way. The run must still finish and
        // close its session, which is checked next.
        historico.findViewById(R.id.generar).performClick();
        esperar(historico::isFinishing);
        sinSesionesAbiertas(LOCAL);

        String texto = pdfAbierto();
        assertTrue(texto, texto.contains("Tipo de Reporte: Historico"));
        assertTrue(texto, texto.contains("3 Registros"));
        // A history line holds the event name, the device label, Descripcion and Dia. A MacroGrupo
        // 5 row shows SMCI in place of a label, as on 31/03/2019.
        assertTrue(texto, texto.contains("Falla N1L2D15 Falla de lazo 10/03/2019"));
        assertTrue(texto, texto.contains("Falla N3 Falla de red 12/03/2019"));
        assertTrue(texto, texto.contains("Falla SMCI Falla SMCI 31/03/2019"));
        assertFalse(texto, texto.contains("Fuera de rango"));
    }

    @Test
    public void historyWithoutDatesHasNoEvents() throws Exception {
        arrancar(LOCAL);
        ModoConexion.setModoConexion("local");
        // Built straight from the site id, with no date picked, so generar has no range to query.
        Historico historico = Robolectric.buildActivity(Historico.class,
                new Intent().putExtra("_id", sitio("127.0.0.1", "", "", CLAVE))).setup().get();
        historico.findViewById(R.id.generar).performClick();
        esperar(historico::isFinishing);
        assertEquals("No hay eventos para mostrar", ShadowToast.getTextOfLatestToast());
        // Nothing is opened after the no-events toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
