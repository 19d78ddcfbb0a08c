/*
 * Gives create, read, update and delete access to the SITIOS table. Call abrir first, because
 * every data method uses the database field that abrir sets. Then insert, update, delete or query
 * sites, and call cerrar when finished. Inserts and updates share one column mapping built by
 * createContentValues, and rows are addressed by their _id.
 */
package com.elsalor.electronica.SMCI.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class MetodosDB {

	/**
	 * These strings must match the column names in DataBaseHelper's create statement, because the
	 * ContentValues and queries refer to columns only by name.
	 */
	public static final String KEY_IDFILA = "_id";
	public static final String KEY_NOMBRE = "nombreSitio";
	public static final String KEY_DNS = "ipremoto";
	public static final String KEY_PUERTOREM = "puerto";
	public static final String KEY_IPLOCAL = "iplocal";
	public static final String KEY_BASE = "nombreBase";
	public static final String KEY_USUARIODB = "usuarioCon";
	public static final String KEY_CONTRASENADB = "passwordCon";
	private static final String SITIOS_TABLA = "SITIOS";
	private DataBaseHelper dbHelper;
	private SQLiteDatabase database;

	public MetodosDB(Context context) {
		dbHelper = new DataBaseHelper(context);
	}

	public void abrir() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void cerrar() {
		dbHelper.close();
	}

	public long crearSitio(String iplocal, String ipremoto, String puerto,
			String nombre, String nomBase, String userDB, String contrasenaDB) {
		ContentValues initialValues = createContentValues(iplocal, ipremoto,
				puerto, nombre, nomBase, userDB, contrasenaDB);

		// Returns the new row's _id, or -1 if the insert fails. iplocal must not be null, because
		// that column is declared not null.
		return database.insert(SITIOS_TABLA, null, initialValues);
	}

	private ContentValues createContentValues(String iplocal, String ipremoto,
			String puerto, String nombre, String nomBase, String userDB,
			String contrasenaDB) {
		ContentValues values = new ContentValues();
		values.put(KEY_IPLOCAL, iplocal);
		values.put(KEY_DNS, ipremoto);
		values.put(KEY_PUERTOREM, puerto);
		values.put(KEY_NOMBRE, nombre);
		values.put(KEY_BASE, nomBase);
		values.put(KEY_USUARIODB, userDB);
		values.put(KEY_CONTRASENADB, contrasenaDB);

		return values;
	}

	public void updateSitio(long rowId, String iplocal, String ipremoto,
			String puerto, String nombre, String nomBase, String userDB,
			String contrasenaDB) {
		ContentValues updateValues = createContentValues(iplocal, ipremoto,
				puerto, nombre, nomBase, userDB, contrasenaDB);
		database.update(SITIOS_TABLA, updateValues, KEY_IDFILA + "=" + rowId,
				null);
	}

	public void borraSitio(long rowId) {
		database.delete(SITIOS_TABLA, KEY_IDFILA + "=" + rowId, null);
	}

	public Cursor obtenerSitio(long rowId) {
		Cursor mCursor = database.query(true, SITIOS_TABLA, new String[] {
				KEY_IDFILA, KEY_IPLOCAL, KEY_DNS, KEY_PUERTOREM, KEY_NOMBRE,
				KEY_BASE, KEY_USUARIODB, KEY_CONTRASENADB }, KEY_IDFILA + "="
				+ rowId, null, null, null, null, null);
		// moveToFirst places the cursor on the matching row, so its columns can be read at once.
		// When no row matches, the cursor stays empty and moveToFirst returns false.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor listarSitios() {
		String rawquery = "SELECT _id, nombreSitio FROM SITIOS ";
		return database.rawQuery(rawquery, null, null);
	}

}
