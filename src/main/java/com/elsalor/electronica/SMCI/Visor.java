/*
 * Shows a live summary of device events for one site: it reads that site's connection settings
 * from the app's local database, connects to a SQL Server over jTDS JDBC on a background thread,
 * counts devices in six states, and shows each count next to an icon. onCreate binds the views,
 * verificaBase fills the setting fields, and only then does conectDB start. dBThread runs the six
 * count queries into the total fields, starts DatosThread to paint them on the UI thread, and
 * finally posts a toast with the outcome, finishing the activity on failure. The threads share the
 * flags and totals through plain instance fields.
 */
package com.elsalor.electronica.SMCI;

import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalor.electronica.SMCI.db.MetodosDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

public class Visor extends AppCompatActivity {

	/**
	 * Row id of the site record whose settings are loaded. It stays null when neither the saved
	 * state nor the intent supplies it; verificaBase then skips the lookup and every setting stays
	 * null.
	 */
	private Long mRowId;
    MetodosDB db;
    /**
     * Connection settings copied from the site row by verificaBase and read only by dBThread, so
     * they must be set before conectDB starts.
     */
    String iplocal, dns, puertoRem, sitio, base, usuDb, conDb;
    Cursor todo;
    Button terminar;
    ImageView deshabilitado, falla, prealarma, alarma, supervision, seguridad;
    private TextView cntdeshabilitado, cntfalla, cntprealarma, cntalarma, cntsupervision, cntseguridad;
    /**
     * Event counts written by dBThread and read by the UI runnable in DatosThread; each stays 0
     * unless its query succeeds.
     */
    int totalDesha, totalFalla, totalPre, totalAla, totalSup, totalSeg;
    private boolean conexionOk = false;
    private boolean queryOk = false;
    /**
     * Row and column counts of the site cursor; they only bound the copy loops in verificaBase.
     */
    int filas=0,columnas=0;
    String modoconexion;

    /**
     * Receives "host:port" from dBThread, which appends to it once; it is created in onCreate
     * before the thread starts.
     */
    private StringBuilder dirDb = null;
    private dBThread abrirDB = new dBThread();
    /**
     * Created with the activity and started once in onCreate; a Thread cannot be started twice, so
     * a second start() would throw IllegalThreadStateException.
     */
    private Thread conectDB = new Thread(abrirDB);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visor);

        // Throws NullPointerException if the activity has no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icantu1);
		
		mRowId = null;
        Bundle extras = getIntent().getExtras(); 
        // Intent extras take precedence over the saved state. Bundle.getLong returns 0 when the
        // key is missing, so extras without "_id" give row 0 rather than null.
        mRowId = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable("_id");
        if (extras != null) mRowId = extras.getLong("_id");
	      
        deshabilitado=findViewById(R.id.deshabilitado);
		falla=findViewById(R.id.falla);
		prealarma=findViewById(R.id.prealarma);
		alarma=findViewById(R.id.alarma);
		supervision=findViewById(R.id.supervision);
		seguridad=findViewById(R.id.seguridad);

		cntdeshabilitado=findViewById(R.id.cntdeshabilitado);
		cntfalla=findViewById(R.id.cntfalla);
		cntprealarma=findViewById(R.id.cntprealarma);
		cntalarma=findViewById(R.id.cntalarma);
		cntsupervision=findViewById(R.id.cntsupervision);
		cntseguridad=findViewById(R.id.cntseguridad);
		
		terminar=findViewById(R.id.bntEnviar);
		
		dirDb=new StringBuilder();
        terminar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	terminarSesion();
            }
        });
   
        // Must run before conectDB.start(), because the thread builds its URL from the fields this
        // method sets.
        verificaBase();

        conectDB.start();
        // Shown as soon as the thread starts; the thread reports the result with a later toast.
        advertencia("Conectando al Servidor SMCI...");
    }

    private void verificaBase(){
        db = new MetodosDB(this);
        db.abrir();
        if (mRowId != null) {
            todo = db.obtenerSitio(mRowId);
            // The activity manages the cursor's lifecycle. The database itself is closed below,
            // once the fields are copied.
            startManagingCursor(todo);
            // With an empty cursor filas is 0, the loop is skipped and every setting stays null.
            filas=todo.getCount();
            columnas=todo.getColumnCount();
            todo.moveToFirst();
            // Each case reads its column by name, so the position n only decides which fields are
            // filled. With seven or more columns all seven are read; with five, usuDb and conDb
            // stay null. If there are several rows, the last row's values win.
            for(int i=0; i<filas; i++){
                for(int n=0; n<columnas; n++){
                    switch (n){
                        case 0: iplocal=todo.getString(todo.getColumnIndexOrThrow("iplocal")); break;
                        case 1: dns=todo.getString(todo.getColumnIndexOrThrow("ipremoto")); break;
                        case 2: puertoRem=todo.getString(todo.getColumnIndexOrThrow("puerto")); break;
                        case 3: sitio=todo.getString(todo.getColumnIndexOrThrow("nombreSitio")); break;
                        case 4: base=todo.getString(todo.getColumnIndexOrThrow("nombreBase")); break;
                        case 5: usuDb=todo.getString(todo.getColumnIndexOrThrow("usuarioCon")); break;
                        case 6: conDb=todo.getString(todo.getColumnIndexOrThrow("passwordCon")); break;
                    }
                }
                todo.moveToNext();
            }
        }
        if(db!=null)
            db.cerrar();
    }

    class dBThread implements Runnable {
        public void run() {
            // Only "remoto" and "local" choose an address; any other mode leaves dirIp null and
            // the port 0, which makes dirDb "null:0" and the connection fail.
            modoconexion= ModoConexion.getModoConexion();
            String dirIp=null; int dBPuerto=0;

            switch (modoconexion){
                case "remoto":
                    dirIp=dns;
                    try {
                        // If puertoRem is not a number, e.g. "14a3", the port stays 0 and the
                        // address ends in ":0".
                        dBPuerto=Integer.parseInt(puertoRem);
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                    break;
                case "local":
                    dirIp=iplocal;
                    dBPuerto=ModoConexion.PORTLOC;
                    break;
            }
            dirDb.append(dirIp).append(":").append(dBPuerto);
            Connection conexion = null;
            try {
                // A thread policy applies only to the thread that sets it, here the worker thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // Loading the jTDS driver class by reflection registers it with DriverManager,
                // which getConnection needs in order to accept a jdbc:jtds URL.
                Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
                //Tiempo de espera si no hubiese conexión
                DriverManager.setLoginTimeout(15);
                conexion = DriverManager.getConnection(String.format("jdbc:jtds:sqlserver://%s;databaseName=%s;user=%s;password=%s",
                        dirDb.toString(), base, usuDb, conDb));
                if (conexion.isClosed() != true) {
                    conexionOk=true;
                }
            } catch (Exception e) {
                // Any exception lands here, including a missing driver class, bad settings or a
                // timeout, and all of them are reported the same way.
                conexionOk=false; // Erroneous Connection info
            }
            if (conexionOk==true) {
                try {
                    Statement statement = conexion.createStatement();
                    //Contar eventos
                    String consultaDesha="Select count(*) as anulado from Dispositivos WHERE Estado=0 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    // Each query returns one row with a single count column. procesoQuery reads it
                    // by its alias, so the alias passed must match the "as" name in the SQL.
                    ResultSet resultSetDesha = statement.executeQuery(consultaDesha);
                    totalDesha=procesoQuery(resultSetDesha,"anulado");

                    String consultaFalla="Select count(*) as falla from Dispositivos WHERE Estado=2 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    ResultSet resultSetFalla = statement.executeQuery(consultaFalla);
                    totalFalla=procesoQuery(resultSetFalla,"falla");

                    String consultaPre="Select count(*) as pre from Dispositivos WHERE Estado=3 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    ResultSet resultSetPre = statement.executeQuery(consultaPre);
                    totalPre=procesoQuery(resultSetPre,"pre");

                    String consultaAla="Select count(*) as al from Dispositivos WHERE Estado=4 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    ResultSet resultSetAla = statement.executeQuery(consultaAla);
                    totalAla=procesoQuery(resultSetAla,"al");

                    String consultaSup="Select count(*) as sup from Dispositivos WHERE Estado=6 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    ResultSet resultSetSup = statement.executeQuery(consultaSup);
                    totalSup=procesoQuery(resultSetSup,"sup");

                    String consultaSeg="Select count(*) as seg from Dispositivos WHERE Estado=7 and (Macrogrupo=2 or Macrogrupo=3 or Macrogrupo=1)";
                    ResultSet resultSetSeg = statement.executeQuery(consultaSeg);
                    totalSeg=procesoQuery(resultSetSeg,"seg");

                    // Started only after all six totals are assigned, so the UI update sees every
                    // count.
                    new Thread(new DatosThread()).start();
                    statement.close();
                    queryOk=true;
                }catch(SQLException error){
                    queryOk=false;
                }finally{
                    // Closing the connection also closes the statement that a failed query left open.
                    try{
                        // Runs whether or not a query failed, so the connection is closed before
                        // the outcome is posted.
                        conexion.close();
                    }catch(SQLException e){}
                }
            }
            // Exactly one of the three branches below applies. Both failure branches finish the
            // activity after showing their toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (conexionOk == true && queryOk==true)
                        advertencia("Conexión exitosa al servidor");
                    if (conexionOk != true){
                        advertencia("No se pudo establecer la conexión al servidor");
                        terminarSesion();
                    }
                    if (conexionOk == true && queryOk!=true){
                        advertencia("Error de consulta a Base de Datos");
                        terminarSesion();
                    }
                }
            });
        }
    }
    //Muestra un mensaje al usuario
     private void advertencia(String msg) {
    	// Toast.LENGTH_LONG keeps the message visible after finish(), because a toast is not tied
    	// to the activity's window.
    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
 // Se emplea para terminar con la operacion
    private void terminarSesion() {
    	// Called by the button, by both failure paths and by onPause. The worker thread is not
    	// stopped and keeps running after the activity finishes.
    	finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen, even briefly, finishes the activity, so returning to it requires
        // starting it again.
        terminarSesion();
    }

    /**
     * Returns the named column from the first row, or 0 if there are no rows. It closes the result
     * set inside the loop, so the next call to next() throws SQLException, which is caught, and
     * the value already read is returned. Example: a count of 5 sets cnt to 5, the set is closed,
     * next() throws, and 5 is returned. Any read failure also yields 0, which shows the same as
     * "no events".
     */
    public int procesoQuery(ResultSet rset, String columna){
        int cnt=0;
        try{
            while (rset.next()){
                cnt=rset.getInt(columna);
                rset.close();
            }
        }catch(SQLException e){}
        return cnt;
    }

    /**
     * For each of the six categories, a count above 0 shows the active icon and black text with
     * the count. A count of 0 or less shows the inactive icon and grey "no events" text. All view
     * changes are posted to the UI thread.
     */
    class DatosThread implements Runnable{
        public void run(){
            if (conexionOk == true) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //DESHABILITADO
                        if (totalDesha>0){
                            deshabilitado.setImageResource(R.drawable.deshabilitado);
                            cntdeshabilitado.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
                            // Joins the label, a space and the number, e.g. a label "L" and a
                            // count of 3 give "L 3".
                            cntdeshabilitado.setText(String.format("%s%s%s",getResources().getText(R.string.coneventos)," ",Integer.toString(totalDesha)));}
                        else{
                            cntdeshabilitado.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                            deshabilitado.setImageResource(R.drawable.nodeshabilitado);
                            cntdeshabilitado.setText(getResources().getText(R.string.sineventos));
                        }
                        //FALLA
                        if (totalFalla>0){
                            falla.setImageResource(R.drawable.falla);
                            cntfalla.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
                            cntfalla.setText(String.format("%s%s%s",getResources().getText(R.string.coneventos)," ",Integer.toString(totalFalla)));}
                        else{
                            falla.setImageResource(R.drawable.nofalla);
                            cntfalla.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                            cntfalla.setText(getResources().getText(R.string.sineventos));
                        }
                        //PREALARMA
                        if (totalPre>0){
                            prealarma.setImageResource(R.drawable.prealarma);
                            cntprealarma.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
                            cntprealarma.setText(String.format("%s%s%s",getResources().getText(R.string.coneventos)," ",Integer.toString(totalPre)));}
                        else{
                            prealarma.setImageResource(R.drawable.noprealarma);
                            cntprealarma.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                            cntprealarma.setText(getResources().getText(R.string.sineventos));
                        }
                        //ALARMA
                        if (totalAla>0){
                            alarma.setImageResource(R.drawable.alarma);
                            cntalarma.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
                            cntalarma.setText(String.format("%s%s%s",getResources().getText(R.string.coneventos)," ",Integer.toString(totalAla)));}
                        else{
                            alarma.setImageResource(R.drawable.noalarma);
                            cntalarma.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                            cntalarma.setText(getResources().getText(R.string.sineventos));
                        }
                        //SUPERVISION
                        if (totalSup>0){
                            supervision.setImageResource(R.drawable.supervision);
                            cntsupervision.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
                            cntsupervision.setText(String.format("%s%s%s",getResources().getText(R.string.coneventos)," ",Integer.toString(totalSup)));}
                        else{
                            supervision.setImageResource(R.drawable.nosupervision);
                            cntsupervision.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                            cntsupervision.setText(getResources().getText(R.string.sineventos));
                        }
                        //SEGURIDAD
                        if (totalSeg>0){
                            seguridad.setImageResource(R.drawable.seguridad);
                            cntseguridad.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.negro));
                            cntseguridad.setText(String.format("%s%s%s",getResources().getText(R.string.coneventos)," ",Integer.toString(totalSeg)));}
                        else{
                            seguridad.setImageResource(R.drawable.noseguridad);
                            cntseguridad.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris));
                            cntseguridad.setText(getResources().getText(R.string.sineventos));
                        }
                    }
                });
            }
        }
    }
}
