/*
 * Shows a form to create or edit a site record (site name, database name, local IP, remote
 * address, port, database user and password), which is stored through MetodosDB. onCreate opens
 * the database and uses the launching intent's "_id" extra to decide between creating and editing.
 * It then enables the matching button and preloads the fields when editing. Both save buttons
 * check the required fields and call guardarDatos, which inserts when mRowId is null and updates
 * otherwise. Adding clears the form for another entry, while editing returns RESULT_OK and
 * finishes; the database is closed in onPause once the activity is finishing or changing
 * configuration.
 */
package com.elsalor.electronica.SMCI;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elsalor.electronica.SMCI.db.MetodosDB;

import java.util.Objects;

public class CrearSitio extends AppCompatActivity {
	
	private EditText ipLocal;
	private EditText ddns;
	private EditText nUsuario;
	private EditText nContrasena;
	private EditText nSitio;
	private EditText nBase;
	private EditText puertoRem;
    private MetodosDB db;
    Button agregar;
    Button editar;
    Button cancelar;
     
    /**
     * Row id of the site being edited; null means the form creates a new site, and this value
     * selects the behaviour of verificaBotones, publicaDatos and guardarDatos.
     */
    private  Long mRowId;
    /**
     * Cursor over the edited row, handed to the activity for management once loaded in
     * publicaDatos.
     */
    Cursor todo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so removing the title and
		// setting fullscreen flags happen first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	super.onCreate(savedInstanceState);

	    setContentView(R.layout.cargasitio);
	    
	    // Muestra icono del android en barra app
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icantu1);
	    
	    db = new MetodosDB(this);
	    // The database must be open before publicaDatos or either save button reads or writes
	    // through db.
	    db.abrir();
	    
	    nSitio = findViewById(R.id.editnombresitio);
	    nBase = findViewById(R.id.nombrebase);
	    ipLocal = findViewById(R.id.editiplocal);
	    ddns = findViewById(R.id.editdns);
	    puertoRem = findViewById(R.id.editpuertoremoto);
	    nUsuario = findViewById(R.id.editnombreusuario);
	    nContrasena = findViewById(R.id.editnombreconstraseña);
        agregar = findViewById(R.id.btnagregar);
        editar = findViewById(R.id.btneditar);
        cancelar = findViewById(R.id.btncancelar);
        mRowId = null;
        
        Bundle extras = getIntent().getExtras();
        // Si viene un id, se edita ese sitio en lugar de crear uno nuevo
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("_id");
        // Any extras bundle switches to edit mode and overrides a saved id: Bundle.getLong returns
        // 0 when "_id" is absent, so mRowId becomes 0 rather than staying null.
        if (extras != null) {
            mRowId = extras.getLong("_id");
        }
        
        // Runs only after mRowId is settled, so the button states and the preloaded fields both
        // match the chosen mode.
        verificaBotones();
        publicaDatos();
                
        agregar.setOnClickListener(new View.OnClickListener() {
            @Override
			//Pasa la información al método guardarDatos() que se encarga de almacenar en la base de datos
            public void onClick(View view) {
                // Remote address and port are optional; the other five fields must be non-empty
                // and are checked in this order, so only the first missing one is reported.
                if (nSitio.getText().toString().equals("")){
                    advertencia("Debe Ingresar un nombre de Sitio");
                }else if (nBase.getText().toString().equals("")){
                    advertencia("Debe Ingresar un nombre de Base de Datos");
                }else if (ipLocal.getText().toString().equals("")){
                    advertencia("Debe ingresar una direccion IP");
                }else if (nUsuario.getText().toString().equals("")){
                    advertencia("Debe ingresar usuario de Base de datos");
                }else if (nContrasena.getText().toString().equals("")){
                    advertencia("Debe ingresar contraseña de Base de datos");
                }else{
                    guardarDatos();
                    // reset sets mRowId back to null after guardarDatos stored the new id, so the
                    // next press inserts another row instead of updating the one just added.
                    reset();
                }
            }
        });

        editar.setOnClickListener(new View.OnClickListener() {
            @Override
			//Pasa la información al método guardarDatos() que se encarga de almacenar en la base de datos
            public void onClick(View view) {
                if (nSitio.getText().toString().equals("")){
                    advertencia("Debe Ingresar un nombre de Sitio");
                }else if (nBase.getText().toString().equals("")){
                    advertencia("Debe Ingresar un nombre de Base de Datos");
                }else if (ipLocal.getText().toString().equals("")){
                    advertencia("Debe ingresar una direccion IP");
                }else if (nUsuario.getText().toString().equals("")){
                    advertencia("Debe ingresar usuario de Base de datos");
                }else if (nContrasena.getText().toString().equals("")){
                    advertencia("Debe ingresar contraseña de Base de datos");
                }else{
                    guardarDatos();
                    advertencia("Edición confirmada");
                    // RESULT_OK tells the calling activity that the edited site was stored before
                    // this screen closes.
                    setResult(RESULT_OK);
					finish();
                }
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             finish();
            }
        });
	}

    private void publicaDatos() {
    	 if (mRowId != null) {	
    		// The column names below must match those MetodosDB uses; getColumnIndexOrThrow throws
    		// IllegalArgumentException for a missing column.
    		todo = db.obtenerSitio(mRowId);
    		startManagingCursor(todo);
    		nSitio.setText(todo.getString(todo.getColumnIndexOrThrow("nombreSitio")));
    		nBase.setText(todo.getString(todo.getColumnIndexOrThrow("nombreBase")));
    		ipLocal.setText(todo.getString(todo.getColumnIndexOrThrow("iplocal")));
    		ddns.setText(todo.getString(todo.getColumnIndexOrThrow("ipremoto")));
    		puertoRem.setText(todo.getString(todo.getColumnIndexOrThrow("puerto")));
    		nUsuario.setText(todo.getString(todo.getColumnIndexOrThrow("usuarioCon")));
    		nContrasena.setText(todo.getString(todo.getColumnIndexOrThrow("passwordCon")));
    	}	
	}

	//Se guardan los datos en la base de datos.
    private void guardarDatos(){  				

		 	String nombresitio = nSitio.getText().toString();
		 	String nombrebase = nBase.getText().toString();
		 	String iplocal = ipLocal.getText().toString();
		 	String dns = ddns.getText().toString();
		 	String puertoremoto = puertoRem.getText().toString();		
	        String nombreusuario = nUsuario.getText().toString();
	        String passwordConexion = nContrasena.getText().toString();
	        
	        // Inserts when no row is selected, and keeps the returned id only when it is positive,
	        // so a non-positive result leaves mRowId null.
	        if (mRowId == null) {
	            long id = db.crearSitio(iplocal,
	            		dns,
	            		puertoremoto,
	                    nombresitio,
	                    nombrebase,
	                    nombreusuario,
	                    passwordConexion);
	            if (id > 0) {
	                mRowId = id;
	            }
	        } else {
	            db.updateSitio(mRowId, 
	            		iplocal,
	            		dns,
	            		puertoremoto,
	            		nombresitio,
	                    nombrebase,
	            		nombreusuario,
	                    passwordConexion
	                    );
	        }	         
    }

   //Se envía mensaje de haber añadido un sitio y se limpian los campos de texto.
    private void reset(){
    	nSitio.setText("");
    	nBase.setText("");
    	ipLocal.setText("");
    	ddns.setText("");
    	puertoRem.setText("");
    	nUsuario.setText("");
    	nContrasena.setText("");
    	mRowId = null;
    	advertencia("Ha Añadido un Sitio SMCI");
    	advertencia("Continue o pulse Salir para terminar");
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The database opened in onCreate is closed only when the activity is finishing or being
    	// recreated, since a plain pause may be followed by onResume.
    	if(isFinishing() || isChangingConfigurations()){
    		if(db != null){
    			db.cerrar();
    		}
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void verificaBotones(){
        // In create mode editar is disabled and agregar keeps its layout state; in edit mode only
        // editar is usable, so one form serves both tasks.
        if (mRowId == null){
        	editar.setEnabled(false);    
		}else{
			editar.setEnabled(true);
			agregar.setEnabled(false);
		}
    }
 
    //Mensaja inferior de advertencia
    private void advertencia(String msg){
    	// Short toasts queue one after another, so the two consecutive messages from reset are
    	// shown in order.
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
