/*
 * Wraps a SQLite database holding two one-column name lists and a key-value table whose seeded row
 * stores the phone directory as a JSON string. DirectoryOpenHelper creates the tables and seeds
 * that row. open() must be called before any other instance method, because the database field
 * stays null until then.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DirectoryDatabase {

	// Constants for columns
	private static final String TABLE_JSON_DATA = "table_json_data";
	/**
	 * Primary key of the JSON table, so each key holds at most one JSON value.
	 */
	private static final String KEY_JSON_DATA_NAME = "json_data_key";
	private static final String COLUMN_JSON_DATA = "json_data";

	private static final String TABLE_DOCTOR_NAMES = "doctorNames";
	private static final String TABLE_NURSING_STATIONS = "nursing_stations";
	private static final String KEY_NAME = "name";

	private static final String PHONE_DIRECTORY = "phone_directory";


	private static final String CREATE_TABLE_DOCTOR_NAMES =
			"create table " + TABLE_DOCTOR_NAMES + 
			"(" + KEY_NAME + " VARCHAR);";

	private static final String CREATE_TABLE_NURSING_STATIONS =
			"create table " + TABLE_NURSING_STATIONS + 
			"(" + KEY_NAME + " VARCHAR);";

	private static final String CREATE_TABLE_JSON_DATA = "CREATE TABLE " + TABLE_JSON_DATA + " ("+KEY_JSON_DATA_NAME+" VARCHAR PRIMARY KEY, "+COLUMN_JSON_DATA + " VARCHAR);";


	private static final String DATABASE_NAME = "BSA.db";
	private static final int DATABASE_VERSION = 2;

	public DirectoryOpenHelper helper;
	public SQLiteDatabase database;


	public DirectoryDatabase(Context context)
	{
		helper = new DirectoryOpenHelper(context);
	}



	/**
	 * Adds one row to a name table and returns its row id, or -1 if the insert fails. Duplicates
	 * are kept because the name column has no unique constraint.
	 */
	public  long insertName(String tableName, String value)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, value);
		FileLogger.log("value:"+value);
		return database.insert(tableName, null, initialValues);
	}

	public boolean deleteAll(String tableName)
	{
		// Returns true only if at least one row was removed, so clearing an empty table gives
		// false.
		return database.delete(tableName, null, null) > 0;
	}

	public Cursor queryAllOrdered(String tableName) {
		// tableName is spliced into the SQL text, so it must be one of the name-table constants.
		// Rows are sorted by the name column, and the caller must close the cursor.
		String query = "select * from "+ tableName +" order by "+KEY_NAME;
		return database.rawQuery(query, null);
	}


	// Opens the writable database
	public DirectoryDatabase open()
	{
		database = helper.getWritableDatabase();
		return this;
	}






	public static class DirectoryOpenHelper extends SQLiteOpenHelper
	{

		public DirectoryOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Seeds the phone directory row with a single space so updatePhoneDirectory has a row to
		 * change; getPhoneDirectory trims that space back to "".
		 */
		public final long initPhoneDirectory(SQLiteDatabase db)
		{
			try
			{
				Log.d("mmmm", "initPhoneDirectory");
				ContentValues values = new ContentValues();
				values.put(KEY_JSON_DATA_NAME, PHONE_DIRECTORY);
				values.put(COLUMN_JSON_DATA, " ");
				return db.insert(TABLE_JSON_DATA, null, values);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return 0;
			}
		}




		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				Log.d("mmmm", "onCreate db");
				// Each statement has its own try, so one failure, such as a table that already
				// exists, does not stop the rest.
				try
				{
					db.execSQL(CREATE_TABLE_DOCTOR_NAMES);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}


				try
				{
					db.execSQL(CREATE_TABLE_NURSING_STATIONS);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}


				try
				{
					db.execSQL(CREATE_TABLE_JSON_DATA);
					initPhoneDirectory(db);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			try
			{
				Log.w("mca", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
				// Going from version 1 to 2 adds and seeds the JSON table. The onCreate call that
				// follows re-runs every CREATE; each fails on the existing table and is caught, so
				// the row is not seeded twice. No table is dropped.
				if(oldVersion == 1 && newVersion == 2)
				{
					db.execSQL(CREATE_TABLE_JSON_DATA);
					Log.d("mmmm", "CREATE_TABLE_JSON_DATA");
					initPhoneDirectory(db);
				}
				onCreate(db);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}



	public String getPhoneDirectory()
	{
		try
		{

			
			Cursor cursor;
			String value = "";
			// The LIKE pattern is the fixed key with no wildcards, so it matches only that row. A
			// missing row or any exception gives "".
			String queryFormat = "SELECT "+COLUMN_JSON_DATA +" FROM "+ TABLE_JSON_DATA +" WHERE "+KEY_JSON_DATA_NAME +" LIKE '%s';";
			String query = String.format(queryFormat, PHONE_DIRECTORY);
			
			Log.d("mmmm", query);
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst())
			{
				value = cursor.getString(0);
				value = value.trim();
			}
			cursor.close();
			return value;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
	}
	
	public long updatePhoneDirectory(String jsonData)
	{
		try
		{
		ContentValues newVal = new ContentValues();
		newVal.put(COLUMN_JSON_DATA, jsonData);
		// Returns the number of rows changed: 1 normally, 0 if the seed row is missing or an
		// exception occurs.
		int result = database.update(TABLE_JSON_DATA, newVal, KEY_JSON_DATA_NAME + String.format(" = '%s'", PHONE_DIRECTORY), null);
		return result;	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return 0;
		}
	}
}
