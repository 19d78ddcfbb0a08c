/*
 * Opens the SQLite database named SMCI at schema version 1. When the database is first created, it
 * builds the SITIOS table, which holds each site's addresses, port, name, database name and
 * connection credentials.
 */
package com.elsalor.electronica.SMCI.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String NOMBRE_BASEDATOS = "SMCI";
	private static final int VERSION_BASEDATOS = 1;
	private static final String SITIOS_CREATE = "create table SITIOS (_id integer primary key autoincrement, "
			+ "iplocal TEXT not null, "
			+ "ipremoto TEXT, "
			+ "puerto TEXT, "
			+ "nombreSitio TEXT, "
			+ "nombreBase TEXT, "
			+ "usuarioCon TEXT,"
			+ "passwordCon TEXT)";

	/**
	 * Package-private, so only classes in this package, such as MetodosDB, can create the helper.
	 * Passing null selects the default cursor factory.
	 */
	DataBaseHelper(Context context) {
		super(context, NOMBRE_BASEDATOS, null, VERSION_BASEDATOS);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(SITIOS_CREATE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
