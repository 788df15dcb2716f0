package com.ixdedor.util.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database that SqlTables work on, opened through its helper each time it is asked for.
 */
public class SqlDatabase {
	private final SQLiteOpenHelper helper;

	public SqlDatabase(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public SQLiteDatabase getSqLiteDB() {
		return helper.getWritableDatabase();
	}
}
