package com.elsalor.electronica.SMCI;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.elsalor.electronica.SMCI.db.MetodosDB;

/**
 * Una actividad tipo lista (ListActivity) que muestra un listado de Sitios (nombre) y permite 
 * eliminar cada Sitio de la base de datos, así como editar el sitio seleccionado.
 * 
 */
public class ListaSitios extends ListActivity {

    /**
     * Request code for the edit screen; onActivityResult refreshes the list regardless of code or
     * result.
     */
    private static final int ACTIVITY_EDIT = 1;

    //Identificadores simbólicos para las opciones del menú contextual.
    private static final int DELETE_ID = Menu.FIRST + 1;
    /**
     * Offsets from Menu.FIRST keep these ids distinct in the context menu.
     */
    private static final int EDIT_ID = Menu.FIRST + 2;

    /**
     * Keeps the long-pressed item between choosing delete and confirming it in the dialog.
     */
    private AdapterView.AdapterContextMenuInfo borrarItem;
    private MetodosDB db;

    private Long mRowId;

    Cursor todo;
    Cursor cursor;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Must precede setContentView, or the platform throws.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
        super.onCreate(savedInstanceState);
        // The database must be open before publicaSitios queries it.
        db = new MetodosDB(this);
        db.abrir();
        setContentView(R.layout.listasitios);
        publicaSitios();
        // Enables the long-press context menu on each row.
        registerForContextMenu(getListView());
    }

    //Puebla el listado de Sitios
    private void publicaSitios() {
        // Queries again on every call; each new cursor is handed to the activity to manage.
        cursor = db.listarSitios();
        startManagingCursor(cursor);

        // Binds column nombreSitio to R.id.label2. SimpleCursorAdapter requires the cursor to
        // include an "_id" column.
        String[] camposNombre = new String[] {"nombreSitio"};
        int[] idsVista = new int[] {R.id.label2};

        SimpleCursorAdapter listado =
                new SimpleCursorAdapter(this, R.layout.filasitio, cursor, camposNombre, idsVista);
        setListAdapter(listado);
    }
    
    /*
     * Este método es invocado cuando el usuario selecciona un ítem del menú contextual. 
     * Al borrar pide confirmación; al editar lanza CrearSitio activity con el id del sitio.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;

        switch (item.getItemId()) {
            case DELETE_ID:
                borrarItem= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                alerta();
                return true;
            case EDIT_ID:
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                todo = db.obtenerSitio(info.id);
                startManagingCursor(todo);
                Intent lanzaEdt = new Intent(this, CrearSitio.class);
                lanzaEdt.putExtra("_id", info.id);
                startActivityForResult(lanzaEdt,ACTIVITY_EDIT);
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Refreshes the list whatever the edit screen returned.
        publicaSitios();
    }
    
    //Crea el menú que aparece cuando se hace un click largo sobre cada uno de los elementos del 
    // listado de Sitios.
     
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, DELETE_ID, 0, R.string.menu_borrar);
        menu.add(0, EDIT_ID, 0, R.string.menu_editar);
    }
    
    /**
     * Al hacer un click sobre el ítem de la lista se lanza la activity que permite seleccionar 
     * el tipo de dispositivo y pasa el id para saber cual es el sitio apropiado.
     */
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        Intent lanzaCat = new Intent(this, ElegirCategoria.class);
        // id is the row's "_id" from the cursor; it is passed on under the same "_id" key.
        lanzaCat.putExtra("_id", id);
        startActivity(lanzaCat);
    }

    public void alerta() {
        final AlertDialog.Builder confirma = new AlertDialog.Builder(this);
        confirma.setMessage("¿Desea eliminar el Sitio?");
        confirma.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletion happens only on confirmation, using the id saved when the menu item was
                // chosen.
                db.borraSitio(borrarItem.id);
                advertencia("Eliminación confirmada");
                publicaSitios();
            }
        });
        confirma.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                advertencia("Eliminación cancelada");
            }
        });
        confirma.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.cerrar();
    }

    private void advertencia(String detalle)
    {
        Toast.makeText(this,detalle,Toast.LENGTH_LONG).show();
    }
    
}
