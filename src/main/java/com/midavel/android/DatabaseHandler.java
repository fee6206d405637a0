package com.midavel.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midavel.android.files.FileItem;

import java.util.ArrayList;

/**
 * Stores file URLs with their timestamps in the "files" table. Rows are looked up by URL through
 * an index.
 */
public class DatabaseHandler extends SQLiteOpenHelper
{
	// All Static variables
	// Database Version
	private static final int DB_VERSION = 1 ;

	// Database Name
	private static final String DB_NAME = "bitrix24";

	// Files table name
	private static final String TABLE_FILES = "files";

	// Files Table Columns names
	private static final String FILES_KEY_ID        = "id";
	private static final String FILES_KEY_URL       = "url";
	private static final String FILES_KEY_TIMESTAMP = "timestamp";

	public DatabaseHandler(Context context)
	{
		// Raising DB_VERSION runs onUpgrade, which drops the files table and all its rows.
		super(context, DB_NAME, null, DB_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_FILES_TABLE = "CREATE TABLE " + TABLE_FILES + "("
				+ FILES_KEY_ID + " INTEGER PRIMARY KEY," + FILES_KEY_URL + " TEXT,"
				+ FILES_KEY_TIMESTAMP + " TEXT" + ")";
		db.execSQL(CREATE_FILES_TABLE);

		// The index speeds up lookups by URL but is not UNIQUE. addFileItem can therefore store
		// duplicate URLs, and getFileItem returns the first match.
		String CREATE_FILES_TABLE_INDEX = "CREATE INDEX files_url_idx ON " + TABLE_FILES + "(" + FILES_KEY_URL + ")";
		db.execSQL(CREATE_FILES_TABLE_INDEX);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);

		// Create tables again
		onCreate(db);
	}

	// Adding new file
	public void addFileItem(FileItem fileItem) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(FILES_KEY_URL,       fileItem.getUrl()); // File url
		values.put(FILES_KEY_TIMESTAMP, fileItem.getTimeStamp()); // File time stamp

		// Inserting Row
		db.insert(TABLE_FILES, null, values);
		// Closes the shared connection that SQLiteOpenHelper caches. The next get*Database call
		// opens it again.
		db.close(); // Closing database connection
	}

	// Getting single file item
	public FileItem getFileItem(String url) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_FILES, new String[] { FILES_KEY_ID,
			FILES_KEY_URL, FILES_KEY_TIMESTAMP }, FILES_KEY_URL + "=?",
			new String[] { url }, null, null, null, null);
		FileItem itemFile = null;
		if (cursor != null && cursor.moveToFirst())
		{
			// The id is read as a string and parsed, so it has to fit in an int.
			itemFile = new FileItem(Integer.parseInt(cursor.getString(cursor.getColumnIndex(FILES_KEY_ID))), cursor.getString(cursor.getColumnIndex(FILES_KEY_URL)), cursor.getString(cursor.getColumnIndex(FILES_KEY_TIMESTAMP)));
		}

		// If db.query returned null, this line throws.
		cursor.close();
		// return file item
		return itemFile;
	}

	// Getting all file items
	public ArrayList<FileItem> getFileItems() {
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_FILES;

		// Columns are read by position 0..2, which relies on SELECT * keeping the order id, url,
		// timestamp set in onCreate.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FileItem fileItem = new FileItem();
				fileItem.setId(Integer.parseInt(cursor.getString(0)));
				fileItem.setUrl(cursor.getString(1));
				fileItem.setTimeStamp(cursor.getString(2));

				// Adding file item to list
				fileItems.add(fileItem);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return fileItems;
	}

	// Updating single file item
	public int updateFileItem(FileItem fileItem) {
		// Changes only the timestamp, in every row matching the URL. Returns the number of rows
		// changed; 0 means the URL is not stored.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(FILES_KEY_TIMESTAMP, fileItem.getTimeStamp());

		// Updating row
		return db.update(TABLE_FILES, values, FILES_KEY_URL + " = ?",
			new String[] { String.valueOf(fileItem.getUrl()) });
	}
}
