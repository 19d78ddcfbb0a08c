/*
 * Shows a grid of category images for one stored site and turns a tap into either another screen
 * or a PDF report of that site's device states. A report tap records the category, then crearPdf
 * has verificaBase load the site's connection settings from the local database and choose a detail
 * query, two count queries and a table header. The dBThread worker connects to SQL Server through
 * jTDS, fills the shared row list and counts, and hands control back to the UI thread, where
 * DatosThread writes the PDF. Report and history taps act only after write-storage permission is
 * granted.
 */
package com.elsalor.electronica.SMCI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.elsalor.electronica.SMCI.db.MetodosDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class ElegirCategoria extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int CODIGO_PERMISOS_ALMACENAMIENTO = 2;

    String modoconexion = null;
    /**
     * Local row id of the selected site, taken from the launching intent's extras or from saved
     * state. It is forwarded to Visor and Historico, and verificaBase uses it to look up the
     * connection settings.
     */
    private Long mRowId;

    Cursor todo;

    /**
     * Connection settings copied from the site's local row by verificaBase and read later by the
     * worker thread to build the JDBC address and credentials; sitio also titles the PDF.
     */
    private String iplocal, dns, puertoRem, sitio, base, usuDb, conDb;
    /**
     * Column aliases: the count queries name their result with these strings and procesoQuery
     * reads the column by the same name, so both sides must change together.
     */
    private String resultado = "resultado";
    private String total = "total";

    /**
     * Outcome flags written by the worker and read in the UI-thread callback it posts; queryOk
     * turns true only once the detail query returns at least one row.
     */
    private boolean conexionOk = false;
    private boolean queryOk = false;
    int filas = 0;
    int columnas = 0;
    /**
     * Host and port text appended by the worker; crearPdf hands it a fresh builder before the run.
     */
    private StringBuilder dirDb = null;
    /**
     * Count of devices matching the category and count of all devices in its macro groups, both
     * filled from the count queries and shown in the PDF.
     */
    int cuentaEventos, totalDispositivos;
    /**
     * The detail query, the matching-count query and the total-count query chosen by category in
     * verificaBase; porcentaje holds the formatted ratio of the two counts.
     */
    private String consulta, consulta2, consulta3, porcentaje, categoria;
    /**
     * Scratch buffer for reformatting one event timestamp, cleared after each row is added.
     */
    private StringBuilder fecha;

    /**
     * Column titles for the PDF table; verificaBase replaces this empty array with three or four
     * titles that match the width of the rows built for that category.
     */
    private String[] header = new String[]{};
    /**
     * Table rows, one String array per record of the detail query, appended by the worker thread
     * and passed to TemplatePDF.createTable.
     */
    ArrayList<String[]> row = new ArrayList<>();

    private dBThread abrirDB = new dBThread();
    /**
     * A Thread can be started only once, so crearPdf starts it for the first report tap alone.
     * Every outcome of the report ends by finishing this activity.
     */
    private Thread conectDB = new Thread(abrirDB);

    /**
     * Set only by permisoDeAlmacenamientoConcedido; while false, report and history taps record
     * their category but do nothing else.
     */
    private boolean tienePermisoAlmacenamiento = false;
    
    ImageView iestados, ideshabilitados, inodos, ifallas, isupervision, ialarmas, iseguridad, iprealarmas, ihistorico;

    TemplatePDF templatePDF;

    /**
     * Timestamp captured when the activity is created, in day-month-year hour:minute:second form;
     * it is passed to TemplatePDF both when opening the document and as the report title's time.
     */
    String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which is why these
        // calls come ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seleccioncategorias);
        // requireNonNull makes a missing action bar fail here with a NullPointerException rather
        // than later at setIcon.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icantu1);

        iestados = findViewById(R.id.imgestado);
        inodos = findViewById(R.id.imgnodo);
        ideshabilitados = findViewById(R.id.imgdeshabilitado);
        ifallas = findViewById(R.id.imgfallas);
        iprealarmas = findViewById(R.id.imgprealarma);
        ialarmas = findViewById(R.id.imgalarma);
        isupervision = findViewById(R.id.imgsupervision);
        iseguridad = findViewById(R.id.imgseguridad);
        ihistorico = findViewById(R.id.imghistorico);

        modoconexion = ModoConexion.getModoConexion();

        mRowId = null;

        Bundle extras = getIntent().getExtras();

        // Saved state is read first, then extras override it; Bundle.getLong returns 0 when the
        // key is absent, so whenever extras exist mRowId ends up non-null.
        mRowId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        if (extras != null)
            mRowId = extras.getLong("_id");

        // The state view is not gated on storage permission and passes the site id straight to
        // Visor, closing this screen.
        iestados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent visor = new Intent(ElegirCategoria.this, Visor.class);
                visor.putExtra("_id", mRowId);
                startActivity(visor);
                finish();
            }
        });
        // Each report image stores its category name in ModoConexion, which crearPdf reads back,
        // and builds the report only once storage permission is known to be granted. The string
        // must match a case in the switch in verificaBase.
        inodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Nodos");
                if(tienePermisoAlmacenamiento) {
                    crearPdf();
                }
            }
        });

        ideshabilitados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Deshabilitados");
                if(tienePermisoAlmacenamiento) {
                    crearPdf();
                }
            }
        });

        ifallas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Fallas");
                if(tienePermisoAlmacenamiento) {
                    crearPdf();
                }
            }
        });
        iprealarmas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Prealarmas");
                if(tienePermisoAlmacenamiento) {
                    crearPdf();
                }
            }
        });

        ialarmas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Alarmas");
                if(tienePermisoAlmacenamiento) {
                    crearPdf();
                }
            }
        });

        isupervision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Supervision");
                if(tienePermisoAlmacenamiento) {
                    crearPdf();
                }
            }
        });

        iseguridad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Seguridad");
                if(tienePermisoAlmacenamiento) {
                    crearPdf();
                }
            }
        });

        // History opens its own screen instead of taking the PDF path, but it still requires
        // storage permission and passes on the site id.
        ihistorico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModoConexion.setCategory("Historico");
                if(tienePermisoAlmacenamiento) {
                    Intent hist = new Intent(ElegirCategoria.this, Historico.class);
                    hist.putExtra("_id", mRowId);
                    startActivity(hist);
                    finish();
                }
            }
        });

        // If permission is already held, the flag is set at once; otherwise the answer arrives
        // later in onRequestPermissionsResult.
        verificarYPedirPermisosDeAlmacenamiento();

    }

    @Override
    protected void onResume() {
       super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void crearPdf() {
        // Returns at once after the first start, so later taps are ignored while the report runs
        // or after it ends.
        if (conectDB.getState() != Thread.State.NEW) return;

        categoria = ModoConexion.getCategory();
        // Fresh builders keep a previous address or timestamp from carrying into this run.
        dirDb = new StringBuilder();
        fecha = new StringBuilder();

        // verificaBase runs on the UI thread before the worker starts, so the settings, queries
        // and header it fills are in place when run() reads them. Thread.start also makes these
        // writes visible to the worker.
        verificaBase();

        conectDB.start();
    }

    /**
     * Reads the site row from the local database and, from the current category, picks the SQL
     * text and table header. When mRowId is null it does nothing, leaving those fields unset.
     */
    private void verificaBase() {
        MetodosDB metodosDB = new MetodosDB(this);
        metodosDB.abrir();
        if (mRowId != null) {
            // The cursor is handed to startManagingCursor so the activity manages it along with
            // its own lifecycle.
            todo = metodosDB.obtenerSitio(mRowId);
            startManagingCursor(todo);
            filas = todo.getCount();
            columnas = todo.getColumnCount();
            todo.moveToFirst();
            // The inner switch on j only decides which of seven named columns to copy, looking
            // each one up by name, so column order in the cursor does not matter. j stops at the
            // cursor's column count, so extra columns are skipped. With several rows, the last
            // row's values win.
            for (int i = 0; i < filas; i++) {
                for (int j = 0; j < columnas; j++) {
                    switch (j) {
                        case 0:
                            iplocal = todo.getString(todo.getColumnIndexOrThrow("iplocal"));
                            break;
                        case 1:
                            dns = todo.getString(todo.getColumnIndexOrThrow("ipremoto"));
                            break;
                        case 2:
                            puertoRem = todo.getString(todo.getColumnIndexOrThrow("puerto"));
                            break;
                        case 3:
                            sitio = todo.getString(todo.getColumnIndexOrThrow("nombreSitio"));
                            break;
                        case 4:
                            base = todo.getString(todo.getColumnIndexOrThrow("nombreBase"));
                            break;
                        case 5:
                            usuDb = todo.getString(todo.getColumnIndexOrThrow("usuarioCon"));
                            break;
                        case 6:
                            conDb = todo.getString(todo.getColumnIndexOrThrow("passwordCon"));
                            break;
                        default:
                            break;
                    }
                }
                todo.moveToNext();
            }

            // Each category maps to one Estado value used in both its detail query and its
            // matching count. Every category reads macro groups 1 to 3 except Fallas, which leaves
            // out group 1. consulta3 counts all devices in the same groups, which gives the
            // percentage. An unknown category leaves the queries null and the header empty.
            switch (categoria) {
                case "Nodos":
                    // Nodos joins fault records to each node's own device row, the one with Lazo 0
                    // and Numero 0. It counts Estado 2 among macro group 1 against all macro group
                    // 1 devices.
                    consulta = "SELECT NodosFallas.Nodo, NodosFallas.FallaTipo, Dispositivos.Etiqueta, NodosFallas.UltimoEvento, Dispositivos.MacroGrupo, Dispositivos" +
                            ".Lazo, Dispositivos.Numero FROM NodosFallas INNER JOIN\n" +
                            "Dispositivos ON NodosFallas.Nodo = Dispositivos.Nodo WHERE (Dispositivos.Lazo = 0) AND (Dispositivos.Numero = 0)\n" +
                            "ORDER BY NodosFallas.Nodo, NodosFallas.FallaTipo";
                    consulta2 = "Select count(*) as " + resultado + " from Dispositivos WHERE Estado=2 and Macrogrupo=1";
                    consulta3 = "Select count(*) as " + total + " from Dispositivos WHERE (Macrogrupo=1)";
                    // Four titles here because Nodos and Fallas rows carry a fault-type cell; the
                    // other categories build three-cell rows.
                    header = new String[]{"Dispositivo", "Etiqueta", " Tipo Falla", "Ultimo Evento"};
                    break;
                case "Deshabilitados":
                    consulta = "Select MacroGrupo, Nodo, Lazo, Numero, Etiqueta, UltimoEvento from Dispositivos WHERE Estado=0"
                            + " and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1) ORDER BY Nodo ASC, Macrogrupo ASC, Lazo ASC, Numero ASC";
                    consulta2 = "Select count(*) as " + resultado
                            + " from Dispositivos WHERE Estado=0 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    consulta3 = "Select count(*) as " + total
                            + " from Dispositivos WHERE (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    header = new String[]{"Dispositivo", "Etiqueta", "Ultimo Evento"};
                    break;
                case "Fallas":
                    consulta = "Select MacroGrupo, Nodo, Lazo, Numero, Etiqueta, FallaTipo, UltimoEvento from Dispositivos WHERE Estado=2"
                            + " and (Macrogrupo=2 or Macrogrupo=3) ORDER BY Nodo ASC, Macrogrupo ASC, Lazo ASC, Numero ASC";
                    consulta2 = "Select count(*) as " + resultado
                            + " from Dispositivos WHERE Estado=2 and (Macrogrupo=2 or Macrogrupo=3)";
                    consulta3 = "Select count(*) as " + total
                            + " from Dispositivos WHERE (Macrogrupo=2 or Macrogrupo=3)";
                    header = new String[]{"Dispositivo", "Etiqueta", " Tipo Falla", "Ultimo Evento"};
                    break;
                case "Prealarmas":
                    consulta = "Select MacroGrupo, Nodo, Lazo, Numero, Etiqueta, UltimoEvento from Dispositivos WHERE Estado=3"
                            + " and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1) ORDER BY Nodo ASC, Macrogrupo ASC, Lazo ASC, Numero ASC";
                    consulta2 = "Select count(*) as " + resultado
                            + " from Dispositivos WHERE Estado=3 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    consulta3 = "Select count(*) as " + total
                            + " from Dispositivos WHERE (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    header = new String[]{"Dispositivo", "Etiqueta", "Ultimo Evento"};
                    break;
                case "Alarmas":
                    consulta = "Select MacroGrupo, Nodo, Lazo, Numero, Etiqueta, UltimoEvento from Dispositivos WHERE Estado=4"
                            + " and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1) ORDER BY Nodo ASC, Macrogrupo ASC, Lazo ASC, Numero ASC";
                    consulta2 = "Select count(*) as " + resultado
                            + " from Dispositivos WHERE Estado=4 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    consulta3 = "Select count(*) as " + total
                            + " from Dispositivos WHERE (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    header = new String[]{"Dispositivo", "Etiqueta", "Ultimo Evento"};
                    break;
                case "Supervision":
                    consulta = "Select MacroGrupo, Nodo, Lazo, Numero, Etiqueta, UltimoEvento from Dispositivos WHERE Estado=6"
                            + " and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1) ORDER BY Nodo ASC, Macrogrupo ASC, Lazo ASC, Numero ASC";
                    consulta2 = "Select count(*) as " + resultado
                            + " from Dispositivos WHERE Estado=6 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    consulta3 = "Select count(*) as " + total
                            + " from Dispositivos WHERE (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    header = new String[]{"Dispositivo", "Etiqueta", "Ultimo Evento"};
                    break;
                case "Seguridad":
                    consulta = "Select MacroGrupo, Nodo, Lazo, Numero, Etiqueta, UltimoEvento from Dispositivos WHERE Estado=7"
                            + " and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1) ORDER BY Nodo ASC, Macrogrupo ASC, Lazo ASC, Numero ASC";
                    consulta2 = "Select count(*) as " + resultado
                            + " from Dispositivos WHERE Estado=7 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    consulta3 = "Select count(*) as " + total
                            + " from Dispositivos WHERE (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    header = new String[]{"Dispositivo", "Etiqueta", "Ultimo Evento"};
                    break;
                default:
                    break;
            }
            advertencia("Conectado al Servidor SMCI...");
            metodosDB.cerrar();
        }

    }


    /**
     * Worker run once by conectDB. It builds the server address from the connection mode,
     * connects, runs the three queries and turns the detail rows into table rows, then posts the
     * outcome to the UI thread.
     */
    class dBThread implements Runnable {

        @Override
        public void run() {
            // Declare the JDBC objects.
            Connection con = null;
            int puertoInt;
            //---------------------------------------------------MODOS DE CONEXION A LA DB. 1-LOCAL 2-REMOTO-----------------------------------------------------------------------
            switch (ModoConexion.getModoConexion()){
                case "local":
                    dirDb.append(iplocal).append(":").append(ModoConexion.PORTLOC);
                    break;
                case "remoto":
                    puertoInt = 0;
                    try {
                        puertoInt = Integer.parseInt(puertoRem);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    dirDb.append(dns).append(":").append(puertoInt);
                    break;
                default:
                    dirDb.append((String) null).append(":").append(0);
                    break;
            }
            try {
                // The permit-all policy applies to this worker thread only and lifts StrictMode
                // checks for the blocking network calls made here.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // Loads the jTDS driver by name so DriverManager can resolve the jdbc:jtds URL;
                // the login timeout bounds connection attempts to 15 seconds.
                Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
                DriverManager.setLoginTimeout(15);
                // The address, database name, user and password from the site row all go into the
                // URL string.
                con = DriverManager.getConnection(String.format("jdbc:jtds:sqlserver://%s;databaseName=%s;user=%s;password=%s", dirDb.toString(), base, usuDb, conDb));
                if(!con.isClosed()){
                    conexionOk = true;
                }
            }catch (Exception e) {
                // Any failure, from driver loading through login, leaves conexionOk false and
                // skips the queries.
                conexionOk = false;
            }
            if(conexionOk){
                queryOk = false;
                try{

                    // All three queries share one Statement, and executing a new query on a
                    // Statement closes its previous ResultSet. That is why each count is read
                    // through procesoQuery before the next executeQuery call.
                    Statement s = con.createStatement();
                    ResultSet rs = s.executeQuery(consulta2);
                    cuentaEventos = procesoQuery(rs, resultado);
                    ResultSet rsTotal = s.executeQuery(consulta3);
                    totalDispositivos = procesoQuery(rsTotal, total);
                    // Worked example: 3 matching devices out of 40 gives 300 / 40 = 7.5, formatted
                    // with two decimals in the default locale as 7.50.
                    porcentaje = String.format("%.2f",(float)(cuentaEventos * 100) / (float)totalDispositivos);
                    ResultSet rsDatos = s.executeQuery(consulta);
                    // Marks a macro group 1 row so that its label holds only the node; it is reset
                    // after each such row.
                    boolean central = false;

                    while (rsDatos.next()) {
                        // Rows take one of three shapes: Fallas keeps the fault type from column
                        // 6, Nodos reads the joined columns in their own order, and the remaining
                        // categories have no fault type.
                        if(categoria.equals("Fallas")){
                            queryOk = true;
                            String macroGrupo = rsDatos.getString(1);
                            // Macro group 2 becomes D and 3 becomes M inside the label; other
                            // values stay as read.
                            switch (macroGrupo){
                                case "2":
                                    macroGrupo = "D";
                                    break;
                                case "3":
                                    macroGrupo = "M";
                                    break;
                                default:
                                    break;
                            }
                            String nodo = rsDatos.getString(2);
                            String lazo = rsDatos.getString(3);
                            String numero = rsDatos.getString(4);
                            String fechaSql = rsDatos.getString(7);
                            // Formatea la fecha como yyyy-MM-dd HH:mm:ss
                            for(int i = 0; i < fechaSql.length()-3; i++){
                                    fecha.append(fechaSql.charAt(i));
                                if (i == 3 || i ==5){
                                    fecha.append("-");
                                }
                                if (i == 7){
                                    fecha.append(" ");
                                }
                                if (i == 9 || i == 11){
                                    fecha.append(":");
                                }
                            }
                            // Example: node 1, loop 2, macro group 3 and number 15 give N1L2M15.
                            String etiqueta = String.format("N%sL%s%s%s",nodo,lazo,macroGrupo,numero);
                            // Cell order matches the four-title header: label, device Etiqueta,
                            // fault type, formatted time.
                            row.add(new String[]{etiqueta, rsDatos.getString(5), rsDatos.getString(6), fecha.toString()});
                            // fecha is cleared only after toString has copied its text into the
                            // row.
                            fecha.delete(0, fecha.length());
                        }else if(!categoria.equals("Nodos")){
                            queryOk = true;
                            String macroGrupo = rsDatos.getString(1);
                            switch (macroGrupo){
                                case "1":
                                    central = true;
                                    break;
                                case "2":
                                    macroGrupo = "D";
                                    break;
                                case "3":
                                    macroGrupo = "M";
                                    break;
                                default:
                                    break;
                            }
                            String nodo = rsDatos.getString(2);
                            String lazo = rsDatos.getString(3);
                            String numero = rsDatos.getString(4);
                            String fechaSql = rsDatos.getString(6);
                            for(int i = 0; i < fechaSql.length()-3; i++){
                                    fecha.append(fechaSql.charAt(i));
                                if (i == 3 || i ==5){
                                    fecha.append("-");
                                }
                                if (i == 7){
                                    fecha.append(" ");
                                }
                                if (i == 9 || i == 11){
                                    fecha.append(":");
                                }
                            }
                            // Macro group 1 rows get only the node, for example N4, while the
                            // others get the full node, loop, group and number label.
                            if(central){
                                String etiqueta = String.format("N%s",nodo);
                                row.add(new String[]{etiqueta, rsDatos.getString(5), fecha.toString()});
                                central = false;
                                fecha.delete(0, fecha.length());
                            }else {
                                String etiqueta = String.format("N%sL%s%s%s",nodo,lazo,macroGrupo,numero);
                                row.add(new String[]{etiqueta, rsDatos.getString(5), fecha.toString()});
                                fecha.delete(0, fecha.length());
                            }
                        }else{
                            // In the Nodos join, column 4 is UltimoEvento, column 3 the device
                            // Etiqueta and column 2 FallaTipo; the cells are reordered below to
                            // follow the header.
                            String fechaSql = rsDatos.getString(4);
                            for(int i = 0; i < fechaSql.length()-3; i++){
                                    fecha.append(fechaSql.charAt(i));
                                if (i == 3 || i ==5){
                                    fecha.append("-");
                                }
                                if (i == 7){
                                    fecha.append(" ");
                                }
                                if (i == 9 || i == 11){
                                    fecha.append(":");
                                }
                            }
                            queryOk = true;
                            String descripcion = "N" + rsDatos.getString(1);
                            row.add(new String[]{descripcion, rsDatos.getString(3), rsDatos.getString(2), fecha.toString()});
                            fecha.delete(0, fecha.length());
                        }
                    }
                    rsDatos.close();
                    rs.close();
                    rsTotal.close();
                    s.close();
                }catch (Exception ex){
                    queryOk = false;
                }finally {
                    // con is non-null here because this block runs only when conexionOk is true; a
                    // failure while closing is ignored.
                    try {
                        con.close();
                    }catch (SQLException e){}
                }
            }

            // Toasts and finish must run on the UI thread. For any pair of flags exactly one of
            // the three branches applies.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // DatosThread posts straight back to the UI thread, so the PDF itself is
                    // written there.
                    if(conexionOk && queryOk) new Thread(new DatosThread()).start();

                    if(!conexionOk){
                        advertencia("No se pudo conectar al servidor SMCI");
                        finish();
                    }
                    if(conexionOk && !queryOk) {
                        advertencia("No hay eventos para mostrar");
                        finish();
                    }
                }
            });
        }
    }
    /**
     * Returns the int in the named column of the first row, or 0 if the set is empty or a
     * SQLException comes before any value is read. The set is closed right after the first read.
     * The exception that the next call to next() raises on the closed set falls into the empty
     * catch, and the value already read is returned.
     */
    public int procesoQuery(ResultSet resultSet, String columna){
        int total = 0;
        try {
            while (resultSet.next()){
                total = resultSet.getInt(columna);
                resultSet.close();
            }
        }catch (SQLException e){}
        return total;
    }

    /**
     * Builds the report file from the fields the worker filled: sitio, categoria, header, row,
     * both counts and porcentaje.
     */
    class DatosThread implements Runnable {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    templatePDF = new TemplatePDF(getApplicationContext());
                    // When openDocument returns false, the activity reports the failure and closes
                    // before any content call is made.
                    if (!templatePDF.openDocument(date, "Estados")) {
                        advertencia("No se pudo guardar el reporte en Download > SMCI");
                        finish();
                        return;
                    }
                    // Content is added between openDocument and closeDocument, and viewPDF is
                    // called only after the document is closed.
                    templatePDF.addMetaData();
                    templatePDF.addTitles(sitio, categoria, date, String.valueOf(cuentaEventos));
                    templatePDF.createTable(header, row);
                    templatePDF.addParagraph(String.valueOf(cuentaEventos), String.valueOf(totalDispositivos), porcentaje);
                    templatePDF.closeDocument();
                    advertencia("Reporte guardado en Download > SMCI");
                    templatePDF.viewPDF();
                    finish();
                }
            });
        }
    }

    private void advertencia(String mensaje){
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
    }

    /**
     * A grant from an earlier run sets the flag at once; otherwise the system dialog's answer
     * comes back under CODIGO_PERMISOS_ALMACENAMIENTO.
     */
    private void verificarYPedirPermisosDeAlmacenamiento() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permisoDeAlmacenamientoConcedido();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CODIGO_PERMISOS_ALMACENAMIENTO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CODIGO_PERMISOS_ALMACENAMIENTO:
                // El arreglo de resultados de pedir permisos no está vacío y su primer item está concedido
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permisoDeAlmacenamientoConcedido();
                } else {
                    permisoDeAlmacenamientoDenegado();
                }
                break;
        }
    }

    private void permisoDeAlmacenamientoConcedido() {
        // Once set, the flag stays true for the life of the activity.
        tienePermisoAlmacenamiento = true;
    }

    private void permisoDeAlmacenamientoDenegado() {
        // A denial leaves the flag false, so report and history taps stay inert until onCreate
        // asks again.
        Toast.makeText(this, "El permiso para el almacenamiento está denegado", Toast.LENGTH_SHORT)
                .show();
    }
}
