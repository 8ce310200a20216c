/*
 * Keeps one process-wide handle on the LOC_BEACON SQLite database, built on an SQLiteOpenHelper
 * that creates four tables. Callers get the singleton through getInstance, call open to fetch and
 * cache the writable database, and then use getDB. getDB returns null until open has run.
 */
package mobi.dallario.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import mobi.dallario.db.tables.INCMNG_MSGS_TBL;
import mobi.dallario.db.tables.MSGS_TBL;
import mobi.dallario.db.tables.NOTIFICATION_TBL;
import mobi.dallario.db.tables.STTNGS_TBL;

public class DBAdapter {
	private static final String TAG = "DBAdapter";

	public static final String DB_NAME ="LOC_BEACON";
	
	/**
	 * Built once in the constructor with the context from the first getInstance call; contexts
	 * passed later are ignored.
	 */
	private final DatabaseHelper dbHelper;
	private SQLiteDatabase dbObject;
	
	/**
	 * Version handed to the helper; a stored database older than this triggers onUpgrade.
	 */
	private static int dbVersion = 6;
	private static DBAdapter adapter;
	public SQLiteDatabase getDB() {
		return dbObject;
	}
	
	public static class DatabaseHelper extends SQLiteOpenHelper{
		
		
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, dbVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Inside onCreate");
			db.execSQL(MSGS_TBL.createTable());
			db.execSQL(INCMNG_MSGS_TBL.createTable());
			db.execSQL(STTNGS_TBL.createTable());
			db.execSQL(NOTIFICATION_TBL.createTable());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only the notification table is created on upgrade; the other three tables are left
			// as they are.
			DBAdapter.dbVersion = newVersion;
			db.execSQL(NOTIFICATION_TBL.createTable());

		}
		
		/**
		 * Drops all four tables and rebuilds them empty through onCreate.
		 */
		public void onClear(SQLiteDatabase db){
			db.execSQL("DROP TABLE IF EXISTS "+ MSGS_TBL.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+ INCMNG_MSGS_TBL.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+ STTNGS_TBL.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+ NOTIFICATION_TBL.TABLE_NAME);
			onCreate(db);
		}
		/**
		 * Separate from the helper that DBAdapter builds; getDatabaseHelper keeps its own single
		 * instance tied to the application context.
		 */
		static DatabaseHelper instance;
		public static synchronized DatabaseHelper getDatabaseHelper(Context context) {

			if (instance == null) {
				instance = new DatabaseHelper(context.getApplicationContext());
			}

			return instance;
		}

	}
	

	private DBAdapter(Context c) {
		dbHelper = new DatabaseHelper(c);
	}
	
	public static synchronized DBAdapter getInstance(Context context){
		if(adapter==null){
			adapter=new DBAdapter(context);
		}
		return adapter;
	}
	
	public DBAdapter open() throws SQLException{

		// getWritableDatabase returns the helper's cached connection after the first call, and
		// creates or upgrades the file when needed.
		dbObject = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close(){
		// Closes the helper's database, while dbObject keeps the closed reference until the next
		// open.
		dbHelper.close();
	}

}
