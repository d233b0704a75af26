package com.galvino.easyappmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema for the single table of scanned apps. The column-name constants are shared by DBManager,
 * MainActivity and MyCursorAdapter, so renaming one changes every query.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String PNAME = "pname";
    public static final String DATE = "date";
    public static final String VERSION = "version";
    public static final String OPEN = "open";
    public static final String TYPE = "type";
    public static final String TABLE_NAME = "PackageManager_Table";
    public static final int DB_VERSION = 1;
    public static final String DATABASE_NAME = "PackageManager.db";
    private static final String CREATE_TABLE = "create table "+ TABLE_NAME + "("+ _ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+ NAME +" TEXT, "+ PNAME +" TEXT, "+ DATE +" TEXT, "+ VERSION +" TEXT, "+ OPEN +" INTEGER, "+ TYPE +" TEXT);";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all rows and recreates the table. MainActivity refills it from
        // PackageManager on each creation anyway.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

}
