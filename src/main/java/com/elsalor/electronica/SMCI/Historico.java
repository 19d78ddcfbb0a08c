/*
 * Builds a PDF report of events read from a remote SQL Server table named Historico, filtered by
 * event type, device group and date range. onCreate wires two spinners that turn labels into
 * numeric codes in evento and macrogrupo, two date pickers that fill desde and hasta, and the
 * generate button. A tap on that button makes verificaBase load the chosen site's connection
 * settings from the local database, then starts conectDB, which runs dBThread off the UI thread to
 * connect through jTDS, count and fetch matching rows and format them into row. dBThread then
 * posts the outcome to the UI thread, where success hands header, row and the count to TemplatePDF
 * through DatosThread, and connection failure or an empty result shows a toast and finishes the
 * activity.
 */
package com.elsalor.electronica.SMCI;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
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

public class Historico extends AppCompatActivity {

    /**
     * Prefix used to pad a day or month below 10 to two digits.
     */
    private static final String CERO = "0";

    String evento;
    /**
     * Starts as "5", the same code the "Dispositivos Offline" spinner label selects.
     */
    String macrogrupo = "5";
    /**
     * desde and hasta hold yyyyMMdd strings that are spliced unquoted into the SQL, so Fecha is
     * compared with them as numbers; fixed width keeps numeric order equal to calendar order.
     */
    String desde;
    String hasta;
    /**
     * Category read from ModoConexion when the report is generated and printed in the PDF titles.
     */
    String categoria;

    /**
     * Shared by both date pickers; each tap replaces the previous dialog.
     */
    DatePickerDialog recogerFecha;

    TextView dateDesde;
    TextView dateHasta;

    Spinner eventos;
    Spinner macros;


    Button generar;

    ImageView cdesde;
    ImageView chasta;

    //Datos conexion & consulta
    TemplatePDF templatePDF;
    /**
     * dns through conDb are filled by verificaBase from the local site row and read by dBThread to
     * build the JDBC URL.
     */
    String dns;
    String puertoRem;
    String sitio;
    String base;
    String usuDb;
    String conDb;
    /**
     * consulta fetches the event rows and consulta2 counts the same rows; both are built in
     * dBThread from the same filter.
     */
    String consulta;
    String consulta2;
    /**
     * "local" or "remoto", chosen in dBThread to pick host and port.
     */
    String modoconexion;
    String iplocal;
    private Long mRowId;
    /**
     * Set by dBThread and read in the UI-thread callback it posts.
     */
    private boolean conexionOk = false;
    MetodosDB db;
    Cursor todo;
    int filas = 0;
    int columnas = 0;
    /**
     * Row count from consulta2, printed in the report titles.
     */
    int cuentaEventos;
    /**
     * Stays empty until the row query succeeds; its four names match the four slots of each row
     * array.
     */
    private String[] header = {};
    /**
     * Becomes true only when at least one row is read, so an empty result leads to the "No hay
     * eventos" message.
     */
    Boolean queryOk = false;
    /**
     * Accumulates one four-element array per event row; it is never cleared, which is consistent
     * with conectDB running once.
     */
    ArrayList<String[]> row = new ArrayList<>();

    /**
     * Formatted once when the activity is constructed; used both as the PDF document name and as
     * the timestamp in its titles.
     */
    String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());

    //Conexion a base en thread separado
    private dBThread abrirDB = new dBThread();
    /**
     * A Thread can be started only once, which is why the generate button checks for the NEW state
     * before starting it.
     */
    private Thread conectDB = new Thread(abrirDB);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this runs ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);

        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icantu1);

        dateDesde = findViewById(R.id.dateDesde);
        dateHasta = findViewById(R.id.dateHsata);
        eventos = findViewById(R.id.spinerEventos);
        macros = findViewById(R.id.spinerMacro);
        cdesde = findViewById(R.id.cdesde);
        chasta = findViewById(R.id.chasta);
        generar = findViewById(R.id.generar);

        mRowId = null;

        Bundle extras = getIntent().getExtras();

        // Saved state is used only when the launching intent carries no extras.
        mRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");

        if(extras != null) {
            // Extras override saved state; Bundle.getLong returns 0 when "_id" is absent, so
            // mRowId becomes 0 rather than null in that case.
            mRowId = extras.getLong("_id");
        }

        eventos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch ((String) eventos.getSelectedItem())
                {
                    case "Normal":
                        evento ="1";
                        break;

                    case "Deshabilitados":
                        evento ="0";
                        break;

                    case "Evento Manual":
                        evento ="5";
                        break;

                    case "Supervision":
                        evento = "6";
                        break;

                    case "Seguridad":
                        evento = "7";
                        break;

                    case "Operacion Central":
                        evento = "8";
                        break;

                    case "Logs":
                        evento = "11";
                        break;

                    case "Alarma":
                        evento = "4";
                        break;

                    case "Falla":
                        evento ="2";
                        break;

                    case "Prealarma":
                        evento = "3";
                        break;

                    case "Todos":
                        evento = "13";
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        macros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch ((String) macros.getSelectedItem())
                {
                    case "Centrales":
                        macrogrupo = "1";
                        break;

                    case "Dispositivos Offline":
                        macrogrupo = "5";
                        break;

                    case "Detectores":
                        macrogrupo = "2";
                        break;

                    case "Dispositivos Dep. Mod":
                        macrogrupo = "4";
                        break;

                    case "Modulos":
                        macrogrupo = "3";
                        break;

                    case "Todos":
                        macrogrupo = "8";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cdesde.setOnClickListener(new View.OnClickListener() {
            // The calendar is read when the listener is created in onCreate, so the picker always
            // opens on that day, not on the day of the tap.
            final Calendar c = Calendar.getInstance();
            final int mes = c.get(Calendar.MONTH);
            final int dia = c.get(Calendar.DAY_OF_MONTH);
            final int anio = c.get(Calendar.YEAR);

            @Override
            public void onClick(View view) {
                recogerFecha = new DatePickerDialog(Historico.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months are zero-based, so 0 becomes 1 for January.
                        month = month + 1;
                        String mdia,mmes;
                        // Two-digit padding, e.g. day 7 becomes "07" and day 12 stays "12".
                        if (day < 10)
                            mdia = CERO + day;
                        else
                            mdia = String.valueOf(day);

                        if (month<10)
                            mmes = CERO + month;
                        else
                            mmes = String.valueOf(month);

                        dateDesde.setText(getString(R.string.fechapicker,mdia,mmes,String.valueOf(year)));

                        // Concatenates year, month and day, e.g. year Y, month 3, day 7 gives Y
                        // followed by "0307".
                        desde = year+""+mmes+""+mdia;

                    }
                }, anio, mes, dia);
                recogerFecha.show();

            }
        });

        chasta.setOnClickListener(new View.OnClickListener() {
            final Calendar c = Calendar.getInstance();
            final int mes = c.get(Calendar.MONTH);
            final int dia = c.get(Calendar.DAY_OF_MONTH);
            final int anio = c.get(Calendar.YEAR);

            @Override
            public void onClick(View view) {
                recogerFecha = new DatePickerDialog(Historico.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        month = month + 1;
                        String mdia,mmes;
                        if (day < 10)
                            mdia = CERO + day;
                        else
                            mdia = String.valueOf(day);

                        if (month<10)
                            mmes = CERO + month;
                        else
                            mmes = String.valueOf(month);

                        dateHasta.setText(getString(R.string.fechapicker,mdia,mmes,String.valueOf(year)));

                        // Same yyyyMMdd form as desde; it is used as an inclusive upper bound.
                        hasta = year+""+mmes+""+mdia;

                    }
                }, anio, mes, dia);
                recogerFecha.show();

            }
        });

        generar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // conectDB can be started only once; a tap while the report is under way is ignored.
                if (conectDB.getState() != Thread.State.NEW) return;
                // Runs on the UI thread before start, so the connection fields are set before
                // dBThread reads them; Thread.start makes those writes visible to the new thread.
                verificaBase();
                categoria = ModoConexion.getCategory();
                conectDB.start();
            }
        });
    }

    private void verificaBase()
    {
        // Opens the local database; it is closed again only inside the mRowId branch.
        db = new MetodosDB(this);
        db.abrir();

        // With no row id no settings are loaded and the connection fields stay null.
        if (mRowId != null) {
            todo = db.obtenerSitio(mRowId);
            startManagingCursor(todo);
            filas = todo.getCount();
            columnas = todo.getColumnCount();

            todo.moveToFirst();
            // Every column index of every row is visited, but each case reads its field by column
            // name, so col only chooses which field to assign; with several rows the last one wins
            // and getColumnIndexOrThrow throws if a named column is missing.
            for (int fil = 0; fil < filas; fil++) {
                for(int col = 0; col < columnas; col++) {
                    switch (col) {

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
                // Advances after all columns of the current row are read.
                todo.moveToNext();
            }
            if (db != null) {
                // The toast is shown before any network connection is attempted, once the local
                // settings are read.
                advertencia("Conectado al Servidor SMCI...");
                db.cerrar();
            }
        }
    }

    private void advertencia(String mensaje)
    {
        // Long toast used for every status message in this activity.
        Toast.makeText(this,mensaje,Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the remote connection, runs the count and row queries, formats each row, and reports
     * the result on the UI thread.
     */
    class dBThread implements Runnable {

        public void run() {
            String dirIp = null;
            int puerto = 0;
            StringBuilder sb = new StringBuilder();
            Connection conexion = null;
            // Any mode other than "local" or "remoto" leaves dirIp null and puerto 0.
            modoconexion = ModoConexion.getModoConexion();

            switch (modoconexion) {
                case "local":
                    dirIp = iplocal;
                    puerto = ModoConexion.PORTLOC;
                    break;

                case "remoto":
                    dirIp = dns;
                    try {
                        // On a malformed port string puerto stays 0.
                        puerto = Integer.parseInt(puertoRem);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                    break;
            }

            // Builds the host:port part of the JDBC URL.
            sb.append(dirIp).append(":").append(puerto);
            try {
                // Permits network access for this worker thread under StrictMode.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // Loading the jTDS driver class registers it, so DriverManager can resolve the
                // jdbc:jtds URL.
                Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
                // Connection attempts give up after 15 seconds.
                DriverManager.setLoginTimeout(15);
                conexion = DriverManager.getConnection(String.format("jdbc:jtds:sqlserver://%s;databaseName=%s;user=%s;password=%s", sb.toString(), base, usuDb, conDb));

                // conexionOk is true only for an open connection; any exception above leaves it
                // false.
                if (!conexion.isClosed()) {
                    conexionOk = true;
                }
            } catch (Exception e) {
                conexionOk = false;
            }

            if (conexionOk) {
                //Consulta a la tabla Historico
                try {
                    Statement statement = conexion.createStatement();
                    String nodo, lazo, numero, tipo, codigo;
                    String nombreEvento = null;
                    boolean central = false;
                    boolean smart = false;

                    // Four branches by sentinel: both "8" and "13" filter by dates only, "13"
                    // alone filters by group, "8" alone filters by event, otherwise both; the
                    // non-short-circuit & evaluates both comparisons.
                    if (macrogrupo.equals("8") & evento.equals("13")) { //Si se selecciona Todos los eventos de todos los
                        //macrogrupos
                        consulta = "SELECT MacroGrupo, Nodo, Lazo, Numero, Evento, Descripcion, Dia FROM Historico WHERE" +
                                " (Fecha >=" + desde + ")" + " AND (Fecha <=" + hasta + ")";

                        consulta2 = "Select count(*) as resultado from Historico WHERE " +
                                " (Fecha >=" + desde + ")" + " AND (Fecha <=" + hasta + ")";
                    }
                    else if (evento.equals("13")) { //Si se selecciona Todos los eventos de: Centrales, Dispositivos, Modulos, etc.
                        consulta = "SELECT MacroGrupo, Nodo, Lazo, Numero, Evento, Descripcion, Dia FROM Historico WHERE" +
                                " (MacroGrupo=" + macrogrupo + " AND (Fecha >=" + desde + ")" + " AND (Fecha <=" + hasta + "))";

                        consulta2 = "Select count(*) as resultado from Historico WHERE " +
                                "(MacroGrupo=" + macrogrupo + " AND (Fecha >=" + desde + ")" + " AND (Fecha <=" + hasta + "))";
                    }

                    else if (macrogrupo.equals("8"))   //Si se selecciona el evento (Falla, Alarma, etc) sin importar
                    { //A que macrogrupo corresponda
                        consulta = "SELECT MacroGrupo, Nodo, Lazo, Numero, Evento, Descripcion, Dia FROM Historico WHERE" +
                                " Evento =" + evento + " AND (Fecha >=" + desde + ") AND (Fecha <=" + hasta + ")";

                        consulta2 = "Select count(*) as resultado from Historico WHERE Evento =" + evento + " AND " +
                                "(Fecha >=" + desde + ") AND (Fecha <=" + hasta + ")";
                    }
                    else //Si se pide evento tipo alarma, modulos, etc
                    {
                        consulta = "SELECT MacroGrupo, Nodo, Lazo, Numero, Evento, Descripcion, Dia FROM Historico WHERE" +
                                " Evento=" + evento + " AND MacroGrupo =" + macrogrupo + " " + "AND (Fecha >=" + desde + ")" +
                                " AND (Fecha <=" + hasta + ")";
                        consulta2 = "Select count(*) as resultado from Historico WHERE Evento=" + evento + " AND MacroGrupo" +
                                " =" + macrogrupo + " AND (Fecha >=" + desde + ")" + " AND (Fecha <=" + hasta + ")";
                    }

                    // The count runs first because executing consulta on the same Statement would
                    // close the count's result set.
                    ResultSet result = statement.executeQuery(consulta2);
                    cuentaEventos = procesoQuery(result, "resultado");
                    ResultSet resultSet = statement.executeQuery(consulta);

                    header = new String[]{"Evento","Dispositivo","Descripcion","Fecha"};

                    while (resultSet.next()) {
                        String[] literal = new String[4];

                        queryOk = true;
                        nodo = resultSet.getString(2);
                        lazo = resultSet.getString(3);
                        numero = resultSet.getString(4);
                        // Column 1 is MacroGrupo, which decides how the device label is built.
                        tipo = resultSet.getString(1);

                        // El macrogrupo define la letra del dispositivo o si es una central o el propio SMCI
                        switch (tipo) {
                            // Group 1 is a panel: the label becomes "N" plus the node.
                            case "1":
                                central = true;
                                break;
                            // Groups 2 and 3 become the device letters D and M used in the full
                            // label.
                            case "2":
                                tipo = "D";
                                break;
                            case "3":
                                tipo = "M";
                                break;
                            // Any other group, e.g. 4 or 5, replaces the node with "SMCI" and uses
                            // it alone as the label.
                            default:
                                nodo = "SMCI";
                                smart = true;
                                break;
                        }

                        // Column 5 is the event code, mapped below to its display name.
                        codigo = resultSet.getString(5);

                        // The codes mirror the event spinner, plus 9, 10 and 12, which the spinner
                        // cannot select. An unknown code leaves nombreEvento as it was for the
                        // previous row, or null on the first row.
                        switch (codigo) {
                            case "0":
                                nombreEvento = "Deshabilitados";
                                break;
                            case "1":
                                nombreEvento = "Normal";
                                break;
                            case "2":
                                nombreEvento = "Falla";
                                break;
                            case "3":
                                nombreEvento = "Prealarma";
                                break;
                            case "4":
                                nombreEvento = "Alarma";
                                break;
                            case "5":
                                nombreEvento = "Evento Manual";
                                break;
                            case "6":
                                nombreEvento = "Supervision";
                                break;
                            case "7":
                                nombreEvento = "Seguridad";
                                break;
                            case "8":
                                nombreEvento = "Operacion Central";
                                break;
                            case "9":
                                nombreEvento = "Procedimientos";
                                break;
                            case "10":
                                nombreEvento = "Walt Test";
                                break;
                            case "11":
                                nombreEvento = "Logs";
                                break;
                            case "12":
                                nombreEvento = "Programa";
                                break;
                            default:

                                break;
                        }

                        // For node 2, loop 1, group 2 and number 15 the label is "N2L1D15"; the
                        // flags are reset after use so the next row starts clean.
                        if (central) {

                            literal[0] = nombreEvento;
                            literal[1] = "N" + nodo;
                            // Columns 6 and 7 are Descripcion and Dia, copied as is.
                            literal[2] = resultSet.getString(6);
                            literal[3] = resultSet.getString(7);

                            row.add(literal);
                            central = false;
                        } else if (smart) {
                            literal[0] = nombreEvento;
                            literal[1] = nodo;
                            literal[2] = resultSet.getString(6);
                            literal[3] = resultSet.getString(7);

                            row.add(literal);
                            smart = false;
                        } else {
                            literal[0] = nombreEvento;
                            literal[1] = "N" + nodo + "L" + lazo + tipo + numero;
                            literal[2] = resultSet.getString(6);
                            literal[3] = resultSet.getString(7);

                            row.add(literal);
                        }
                    }
                    statement.close();
                    resultSet.close();

                } catch (SQLException e) {
                    // A failure part-way through the rows also clears queryOk, so the user sees
                    // the "No hay eventos" message.
                    queryOk = false;
                } finally {
                    try {
                        // Closed in finally so the connection is released whether or not the
                        // queries succeed.
                        conexion.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
            // The three checks cannot hold together, so exactly one outcome runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (conexionOk && queryOk)
                    {
                        // Builds the PDF through DatosThread, which in turn posts its work back to
                        // the UI thread.
                        new Thread(new DatosThread()).start();
                    }
                    if (!conexionOk)
                    {
                        advertencia("No se pudo conectar al servidor SMCI");
                        finish();
                    }
                    if (conexionOk && !queryOk)
                    {
                        advertencia("No hay eventos para mostrar");
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Only forwards the PDF work to the UI thread, where the document is written and opened.
     */
    class DatosThread implements Runnable {
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    templatePDF = new TemplatePDF(getApplicationContext());
                    // A failed open shows a toast and finishes before any content is written.
                    if (!templatePDF.openDocument(date,"Historico")) {
                        advertencia("No se pudo guardar el reporte en Download > SMCI");
                        finish();
                        return;
                    }
                    // The order matters: metadata, then titles, then the table, then close, and
                    // only then open the file in a viewer.
                    templatePDF.addMetaData();
                    // Titles combine the site name, category, generation timestamp and the count
                    // from consulta2.
                    templatePDF.addTitles(sitio,categoria,date,String.valueOf(cuentaEventos));
                    templatePDF.createTable(header,row);
                    templatePDF.closeDocument();
                    advertencia("Reporte guardado en Download > SMCI");
                    templatePDF.viewPDF();
                    finish();
                }
            });
        }
    }

    /**
     * Returns the integer in the named column of the first row; closing the set inside the loop
     * makes the next call to next() throw, which the catch absorbs, and no row or any error yields
     * 0.
     */
    public int procesoQuery(ResultSet rs, String columna)
    {
        int regresa = 0;
        try {
            while (rs.next()) {
                regresa = rs.getInt(columna);
                rs.close();
            }
        } catch (SQLException ignored) {
        }
        return regresa;
    }
}
