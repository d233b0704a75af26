package com.galvino.easyappmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds one writable database. open() must be called before any other method, and close() releases
 * the helper.
 */
public class DBManager {
    private DBHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;
    public DBManager(Context c) {
        context = c;
    }

    public DBManager open() throws SQLException {
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public boolean insert(String name, String pName, String appType, String version, String date, int open) {
        ContentValues contentValue = new ContentValues();

        contentValue.put(DBHelper.NAME, name);
        contentValue.put(DBHelper.PNAME, pName);
        contentValue.put(DBHelper.TYPE, appType);
        contentValue.put(DBHelper.VERSION, version);
        contentValue.put(DBHelper.DATE, date);
        contentValue.put(DBHelper.OPEN, open);

        // SQLiteDatabase.insert returns -1 on failure, so false means the row was not stored.
        long result = database.insert(DBHelper.TABLE_NAME, null, contentValue);
        return result != -1;
    }

    public int update(long _id, String name, String pName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.NAME, name);
        contentValues.put(DBHelper.PNAME, pName);
        return database.update(DBHelper.TABLE_NAME, contentValues, DBHelper._ID + " = " + _id, null);
    }

    public void delete(long _id) {
        database.delete(DBHelper.TABLE_NAME, DBHelper._ID + "=" + _id, null);
    }

    public Cursor fetchAll() {
        String[] columns = new String[] { DBHelper._ID, DBHelper.NAME, DBHelper.TYPE};
        Cursor cursor = database.query(DBHelper.TABLE_NAME, columns, null, null, null, null, DBHelper.NAME+" ASC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * type is spliced into the WHERE clause as written, so it must be a parenthesized SQL list
     * such as "('System','User')". The returned cursor is already positioned on its first row, if
     * any.
     */
    public Cursor fetch(String type) {
        String[] columns = new String[] { DBHelper._ID, DBHelper.NAME, DBHelper.PNAME, DBHelper.VERSION, DBHelper.DATE, DBHelper.TYPE, DBHelper.OPEN};
        Cursor cursor = database.query(DBHelper.TABLE_NAME, columns, DBHelper.TYPE + " IN " + type, null, null, null, DBHelper.NAME+" ASC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * selected 1 limits rows to System and 2 to User; any other value matches both. The query is
     * matched as a substring, and % or _ inside it act as LIKE wildcards.
     */
    public Cursor search(String query, int selected) {
        Cursor cursor;
        String[] columns = new String[] { DBHelper._ID, DBHelper.NAME, DBHelper.PNAME, DBHelper.VERSION, DBHelper.DATE, DBHelper.TYPE, DBHelper.OPEN};
        if (selected == 1) {
            cursor = database.query(DBHelper.TABLE_NAME, columns, DBHelper.TYPE + " = 'System' AND " + DBHelper.NAME + " LIKE ?", new String[] { "%"+query+"%" }, null, null, DBHelper.NAME+" ASC");
        } else if (selected == 2) {
            cursor = database.query(DBHelper.TABLE_NAME, columns, DBHelper.TYPE + " = 'User' AND " + DBHelper.NAME + " LIKE ?", new String[] { "%"+query+"%" }, null, null, DBHelper.NAME+" ASC");
        } else {
            cursor = database.query(DBHelper.TABLE_NAME, columns, DBHelper.NAME + " LIKE ?", new String[] { "%"+query+"%" }, null, null, DBHelper.NAME+" ASC");
        }
        if (cursor != null) {
        cursor.moveToFirst();
        }
        return cursor;
    }
    
    public void deleteAll() {
        database.delete(DBHelper.TABLE_NAME,null, null);
        // Clearing the sqlite_sequence entry restarts the AUTOINCREMENT ids at 1 after the wipe.
        database.execSQL("delete from sqlite_sequence where name = '"+DBHelper.TABLE_NAME+"'");
    }

    public long itemCount() {
        return DatabaseUtils.queryNumEntries(database, DBHelper.TABLE_NAME);
    }

    /**
     * type follows the same IN-list rule as fetch. Returns 0 when nothing matches.
     */
    public int count(String type) {
        String[] columns = new String[] { DBHelper._ID, DBHelper.NAME, DBHelper.PNAME, DBHelper.VERSION, DBHelper.DATE, DBHelper.TYPE, DBHelper.OPEN};
        Cursor cursor = database.query(DBHelper.TABLE_NAME, columns, DBHelper.TYPE + " IN "+type, null, null, null, DBHelper.NAME+" ASC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        int cnt = 0;
        if (cursor.getCount() > 0)
            cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }
}
