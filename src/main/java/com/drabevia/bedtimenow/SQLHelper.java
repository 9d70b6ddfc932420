/*
 * Keeps one start time and one end time, each as text in its own SQLite table, behind a single
 * lazily created shared instance. Each insert method deletes its table's rows and inserts the new
 * value in one transaction, so a successful write leaves one row. The getters read the last row
 * back as a long and give 0 when the table is empty. Every read and write method opens the
 * database, works and closes it, and all are synchronized on the instance.
 */
package com.drabevia.bedtimenow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "screen_locker.db";
	public static final int DB_VERSION = 1;
	/**
	 * Reassigned at the start of each method, so it only refers to the connection of the call in
	 * progress.
	 */
	private SQLiteDatabase db;
	private static SQLHelper instance = null;

	String createStartTimeTable = "CREATE TABLE startTime (_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ "startTime text );";

	String createEndTimeTable = "CREATE TABLE endTime (_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ "endTime text );";
	
 public SQLHelper() {
		 super(BedTimeNow.getInstance().getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * The first call builds the instance with the no-argument constructor, and later calls return
	 * that same object.
	 */
	public static SQLHelper getInstance(){
    	if(instance != null)
    		return instance;
    	else
    		return instance = new SQLHelper();
    }


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createStartTimeTable);
		db.execSQL(createEndTimeTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public synchronized long insertStartTime(long startTime) {
		db = this.getWritableDatabase();
		long i = 0;

		ContentValues values = new ContentValues();

		try {
			db.beginTransaction();
			// Clearing before inserting keeps the table at a single row, which the getter relies
			// on.
			db.delete("startTime", null, null);
			// The column has text affinity, so SQLite stores the number as its decimal string,
			// which getStartTime parses back.
			values.put("startTime", startTime);
			i = db.insert("startTime", null, values);
			// Without this mark, endTransaction rolls back, so on an exception the delete is
			// undone and the previous row survives.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}

		// This is the new row id, or -1 if insert failed, and it stays 0 if an exception was
		// thrown first.
		return i;
	}

	public synchronized long insertEndTime(long endTime) {
		db = this.getWritableDatabase();
		long i = 0;

		ContentValues values = new ContentValues();

		try {
			db.beginTransaction();
			db.delete("endTime", null, null);
			values.put("endTime", endTime);
			i = db.insert("endTime", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			db.endTransaction();
			db.close();
		}

		return i;
	}

	public synchronized void clearTables() {
		db = this.getWritableDatabase();

		try {
			db.beginTransaction();
			db.delete("endTime", null, null);
			db.delete("startTime", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	
	/**
	 * Walks every row and keeps the last value read, so an empty table or a swallowed read error
	 * leaves the empty string and yields 0.
	 */
	public synchronized long getStartTime() {
		String startTime = "";
		Cursor cursor = null;

		String sql = "select * from startTime";
		db = this.getReadableDatabase();
		cursor = db.rawQuery(sql, null);
		try {
			if (cursor.getCount() > 0)
				while (cursor.moveToNext()) {
					startTime = cursor.getString(cursor
							.getColumnIndex("startTime"));
				}
		} catch (Exception e) {
		} finally {
			cursor.close();
			db.close();
		}
		return (startTime.length() > 0) ? Long.parseLong(startTime) : 0;
	}

	
	/**
	 * Mirrors getStartTime for the endTime table, returning 0 when nothing is stored.
	 */
	public synchronized long getEndTime() {

		String endTime = "";
		Cursor cursor = null;

		String sql = "select * from endTime";
		db = this.getReadableDatabase();
		cursor = db.rawQuery(sql, null);
		try {
			if (cursor.getCount() > 0)
				while (cursor.moveToNext()) {
					endTime = cursor.getString(cursor.getColumnIndex("endTime"));
				}
		} catch (Exception e) {
		} finally {
			cursor.close();
			db.close();
		}
		return (endTime.length() > 0) ? Long.parseLong(endTime) : 0;
	}
}
