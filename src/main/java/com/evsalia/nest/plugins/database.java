/*
 * Handles SQLite databases in the app's private databases directory, choosing the action by the
 * command in data[0]: openDatabase, dropDatabase or executeSql. openDatabase copies a bundled
 * asset file to seed a missing database, then opens and closes it as a check. executeSql opens the
 * database for each call, runs one statement and closes everything. Every path goes through
 * getDatabasePath.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class database extends AbstractPlugin
{
	@Override
	public void execute(String[] data) 
	{
		if(data == null || data.length < 1) {
			super.callbackWithMessage(1, "ArgumentError");
			return;
		}

		// An error not caught inside executeInternal, such as a missing data[1] for dropDatabase,
		// becomes a failure callback with the exception message.
		try{
			executeInternal(data);
		}catch(Exception ex) {
			super.callbackWithMessage(1, ex.getMessage());
		}
	}

	public void executeInternal(String[] data)
	{
		if("openDatabase".equals(data[0]))  
		{
			boolean success = false;
			SQLiteDatabase db = null;
			try {
				// Reading data[1] inside this try turns a missing name into "openDatabase Error"
				// instead of sending it to the outer handler.
				String databaseName = data[1];
				checkDatabase(databaseName);
				db = getDataBase(databaseName);
				success = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			}finally {
				if(db != null)
					db.close();
			}
			
			if(success)
				callbackWithMessage(0, "");
			else
				callbackWithMessage(1, "openDatabase Error");
		}
		else if("dropDatabase".equals(data[0])) {
			String databaseName = data[1];
			String path = getDatabasePath(databaseName);
			File f = new File(path);
			f.delete();
			callbackWithMessage(0, "");
		}
		else if("executeSql".equals(data[0]))  
		{
			boolean success = false;
			SQLiteDatabase 		db 		= null;
			SQLiteStatement 	stmt 	= null;
			Cursor			c 		= null;
			try {
				String databaseName = data[1];
				String sql = data[2];
				Gson g = new GsonBuilder().create();
				// data[3] is a JSON array of strings, for example ["5","abc"], bound to the ?
				// placeholders in order.
				String[] params = g.fromJson(data[3], String[].class);
				Log.i("database", "params -> " + params);

				db = getDataBase(databaseName);
				Map<String, Object> result = new HashMap<String, Object>();
				// search query: rowsAffected, rows[]
				if(sql.toUpperCase().startsWith("SELECT")) {
					// Only SQL whose text begins with SELECT, in any letter case, takes this path.
					// Anything else, including text with leading spaces, runs as an update.
					c = db.rawQuery(sql, params);
					int columnCount = c.getColumnCount();
					ArrayList<String> columns = new ArrayList<String>();
					for(int i=0;i<columnCount;i++)
						columns.add(c.getColumnName(i));
											
					ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<LinkedHashMap<String, Object>>();
					while(c.moveToNext()) {
						// LinkedHashMap keeps columns in result order, and a repeated column name
						// keeps only the last value.
						LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
						rows.add(row);
						for(int i=0;i<columnCount;i++) {
							// Each cell is boxed by its stored type: INTEGER becomes Long, FLOAT
							// Double, TEXT String, BLOB byte[] and NULL null.
							int type = c.getType(i);
							switch(type) {
								case Cursor.FIELD_TYPE_NULL: {
									row.put(columns.get(i), null);
									break;
								}
								case Cursor.FIELD_TYPE_INTEGER: {
									row.put(columns.get(i), c.getLong(i));
									break;
								}
								case Cursor.FIELD_TYPE_FLOAT: {
									row.put(columns.get(i), c.getDouble(i));
									break;
								}
								case Cursor.FIELD_TYPE_STRING: {
									row.put(columns.get(i), c.getString(i));
									break;
								}
								case Cursor.FIELD_TYPE_BLOB: {
									row.put(columns.get(i), c.getBlob(i));
									break;
								}
							}
						}
					}
					// For a SELECT, rowsAffected holds the number of rows returned, for example 3
					// for three matching rows.
					result.put("rowsAffected", rows.size());
					result.put("rows", rows);
				}
				// update/delete query: rowsAffected
				else {
					stmt = db.compileStatement(sql);
					stmt.bindAllArgsAsStrings(params);
					int rows = stmt.executeUpdateDelete();
					result.put("rowsAffected", rows);
				}
				
				success = true;
				callbackWithObject(0, result);
			} catch(Exception ex) {
				ex.printStackTrace();
			}finally {
				if(c != null)
					c.close();
				if(stmt != null)
					stmt.close();
				if(db != null)
					db.close();
			}
			
			// success stays false when any step threw, so the failure callback comes after the
			// finally cleanup.
			if(!success) {
				callbackWithMessage(1, "openDatabase Error");
			}
		}
		else {
			// An unknown command does nothing and answers with success.
			callbackWithMessage(0, "");
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}

	private String getDatabasePath(String databaseName)
	{
		// Example: the name "notes" in package p resolves to /data/data/p/databases/notes.sqlite.
		return String.format("/data/data/%s/databases/%s.sqlite",
				 getContext().getPackageName(), databaseName);
	}
	
	private SQLiteDatabase getDataBase(String databaseName)
	{
		// OPEN_READWRITE without a create flag fails on a missing file, which is why openDatabase
		// seeds the file first.
		return SQLiteDatabase.openDatabase(getDatabasePath(databaseName), 
																null, 
																SQLiteDatabase.OPEN_READWRITE);
	}	
	
	private void checkDatabase(String databaseName) 
	{
		// Exceptions here are swallowed, so a failure shows up later when getDataBase cannot open
		// the file.
		String path = getDatabasePath(databaseName);
		Log.i("database", path);
		try {
			File f = new File(path);
			if(!f.exists()) {
				Log.i("database", "creating a new database");
				// Creating the databases directory first lets FileOutputStream create the file
				// inside it.
				f.getParentFile().mkdirs();
				copyDatabaseFileFromAssets(databaseName);
			}
			else {
				Log.i("database", "existing database");
				f.setWritable(true);
			}
		}
		catch(Exception e) {

		}
	}
	
	private void copyDatabaseFileFromAssets(String databaseName) 
	{
		InputStream input = null;
		OutputStream output = null;
		String path = getDatabasePath(databaseName);
		try {
			byte[] bb = new byte[4096];
			int read = 0;
			// The asset is opened before the output file, so a missing asset creates no file and
			// the later open fails.
			input = getContext().getAssets().open(String.format("app/assets/%s.sqlite", databaseName));
			output = new FileOutputStream(path);
			while( (read = input.read(bb)) > 0)
				output.write(bb, 0, read);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(output != null) output.close();
			} catch (IOException e) {
			}

			try {
				if(input != null) input.close();
			} catch (IOException e) {
			}
		}
	}
}
