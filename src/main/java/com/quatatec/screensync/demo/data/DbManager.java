/*
 * Keeps upload records in one SQLite table through SQLiteOpenHelper. insert writes one row per
 * FileRecord, and getAllRecords rebuilds FileRecord objects in insertion order. Both methods are
 * synchronized on this helper, so an insert and a read through this instance never overlap.
 */
package com.quatatec.screensync.demo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload records in SQLite. close() may come at any time; the next call opens the database
 * again.
 */
public class DbManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "file_record.db";
    private static final String TABLE = "file_record";

    public DbManager(Context context) {
        // Version 1: onUpgrade runs only once this number is raised.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id records insertion order, which getAllRecords sorts by.
        db.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, md5 TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insert(FileRecord record) {
        ContentValues values = new ContentValues();
        values.put("path", record.getPath());
        values.put("md5", record.getMd5());
        values.put("time", record.getTime());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** Every record, oldest first, in a list the caller may change. */
    public synchronized List<FileRecord> getAllRecords() {
        List<FileRecord> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"path", "md5", "time"},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                FileRecord record = new FileRecord();
                // Columns are read by index, in the order of the projection above.
                record.setPath(cursor.getString(0));
                record.setMd5(cursor.getString(1));
                record.setTime(cursor.getLong(2));
                records.add(record);
            }
        } finally {
            // Closed in finally, so a failing getter still releases the cursor.
            cursor.close();
        }
        return records;
    }
}
