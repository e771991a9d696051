/*
 * Keeps one text value in a local SQLite table so it survives restarts. openDB must run before
 * insert, get or clear, since they all use the db field it sets. insert always writes key 1 with
 * REPLACE, so the table holds at most one row, which get returns, or null when the table is empty.
 */
package com.alralia.bcashmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public  static  final String     COLUMN_ID = "_id";

    private static final int          DATABASE_VERSION = 1;
    private static final String      DATABASE_NAME = Global.FOLDER_bCashMobile + "bCashMobile.db";
    private static final String      TABLE_NAME = "cash";
    public SQLiteDatabase db;
    Context context;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {

            // _id is declared CHAR(10), so SQLite gives it text affinity and the integer 1 from
            // insert is stored as "1".
            String create = "CREATE TABLE " + TABLE_NAME + "([" + COLUMN_ID + "] CHAR(10) PRIMARY KEY, [data] TEXT NOT NULL DEFAULT '')";
            db.execSQL(create);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and its stored data before recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * On failure it shows a message and leaves db as it was, so db stays null if no open has ever
     * succeeded.
     */
    public void openDB() throws SQLException {

        try {

            db = this.getWritableDatabase();

        } catch (Exception ex) {

            Global.messageBox(context, "Проблем", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void closeDB() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    public long insert (String data) {

        try {

            ContentValues cv = new ContentValues();

            // The fixed key 1 combined with replaceOrThrow means each insert overwrites the
            // previous value instead of adding a row.
            cv.put(COLUMN_ID, 1);
            cv.put("data", data);

            return db.replaceOrThrow(TABLE_NAME, null, cv);
        }
        catch (Exception ex) {

            Log.e("DB:", ex.toString());
            ex.printStackTrace();

            return -1L;
        }

    }


    public String get() {

        String data = null;

        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME + " ORDER BY _id asc LIMIT 1", new String[] { });

        if (cursor != null) {

            if(cursor.getCount() < 1) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            data = cursor.getString(cursor.getColumnIndex("data"));

            cursor.close();
        }

        return data;
    }

    public void clear() {

        db.delete(TABLE_NAME, null, null);
    }
}
