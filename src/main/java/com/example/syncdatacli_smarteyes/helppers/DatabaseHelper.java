/*
 * Keeps a local SQLite store of device readings (tbl_info), image entries (tbl_images) and per-MAC
 * settings (tbl_kbytconfig). Each reading and image row carries a text isSync flag that callers
 * set to '1' after a successful upload or '2' after a failed one; the pending queries pick rows
 * flagged '0' or '2'. A caller fetches one pending row, tries to upload it, then marks it with the
 * matching update method. Cleanup selectors likewise return one aged row at a time, which the
 * caller removes with deleteRecordInfo or deleteRecordImage.
 */
package com.example.syncdatacli_smarteyes.helppers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE_INFO = "tbl_info";

    private static final String TABLE_IMAGES = "tbl_images";

    private static final String TABLE_KBYTCONFIG = "tbl_kbytconfig";
    private static final String TAG = "SQLite";
    private static final String DATABASE_NAME = "db_esp32_160";

    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * reading and image row.
     */
    private static final int DATABASE_VERSION = 18;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Cleanup queries compare the first ten characters of Created with date('now', ...), so
        // Created must begin with a yyyy-MM-dd date for age checks to work.
        String createTableInfo = "CREATE TABLE IF NOT EXISTS "+TABLE_INFO+"(ID INTEGER PRIMARY KEY, " +
                "Device TEXT, " +
                "Created TEXT," +
                "Time TEXT, " +
                "Temps TEXT, " +
                "Manufacture TEXT, " +
                "UUID TEXT, " +
                "RSSI TEXT, " +
                "lat TEXT, " +
                "lng TEXT, " +
                "isSync TEXT," +
                "QrcodeData TEXT)";

        String createTableImages = "CREATE TABLE IF NOT EXISTS "+TABLE_IMAGES+"(ID INTEGER PRIMARY KEY,Device TEXT, Created TEXT ,Url TEXT, isSync TEXT)";
        // The Mac column is what getRecordNotSync joins against tbl_info.Device.
        String createTableKbytConfig = "CREATE TABLE IF NOT EXISTS "+TABLE_KBYTCONFIG+"(ID INTEGER PRIMARY KEY,tell TEXT, location TEXT, Mac Text,TimeAccept TEXT)";


        Log.e("DATABASE QUERY1",createTableInfo);
        Log.e("DATABASE QUERY2",createTableImages);

        sqLiteDatabase.execSQL(createTableInfo);
        sqLiteDatabase.execSQL(createTableImages);
        sqLiteDatabase.execSQL(createTableKbytConfig);
    }

    public void reset()
    {
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Only these two tables are dropped, so tbl_kbytconfig keeps its rows, and CREATE TABLE IF
        // NOT EXISTS in onCreate leaves its existing schema untouched.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
        onCreate(sqLiteDatabase);

    }


    public boolean hasObject(String table,String created) {

        SQLiteDatabase database = this.getWritableDatabase();
        // The table name is spliced into the SQL as a quoted identifier, so it must name a table
        // with a Created column; only the Created value is bound as a parameter.
        String qry = "SELECT EXISTS (SELECT id FROM '"+table+"' WHERE Created=? LIMIT 1)";
        Cursor cursor = database.rawQuery(qry, new String[]{ created });
        // SELECT EXISTS yields exactly one row holding 0 or 1, so reading column 0 works even when
        // nothing matches.
        cursor.moveToFirst();
        if (cursor.getInt(0) == 1) {
            cursor.close();
            database.close();
            return true;
        } else {
            cursor.close();
            database.close();
            return false;
        }

    }

    public Cursor getRecordNotSync() {
        SQLiteDatabase database = this.getReadableDatabase();
        // The LEFT JOIN keeps readings with no matching config row, leaving tell, location and
        // TimeAccept null. There is no ORDER BY, so which pending row comes back, including a
        // previously failed '2' row, is left to SQLite.
        String query = "SELECT a.*,b.tell,b.location,b.TimeAccept  FROM tbl_info a " +
                "LEFT JOIN tbl_kbytconfig b ON a.Device = b.Mac " +
                "WHERE a.isSync = '0' OR a.isSync = '2' LIMIT 1";
        Log.e(TAG, query);
        // The cursor is returned open and the database is not closed here; the caller must close
        // the cursor.
        return database.rawQuery(query, null);
    }

    public Cursor getRecordImageNotSync() {
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "SELECT a.* FROM tbl_images a WHERE a.isSync = '0' OR a.isSync = '2' LIMIT 1";
        return database.rawQuery(query, null);
    }

    public void updateInfoRecord(String device,String Created ){
        ContentValues cv = new ContentValues();
        cv.put( "isSync","1");
        SQLiteDatabase database = this.getReadableDatabase();
        // SQLite column names are case-insensitive, so "device" matches Device; every row sharing
        // this device and Created value is updated.
        String whereClause = "device = ? AND Created = ?";
        String[] whereArgs = { device,Created };
        // getReadableDatabase normally hands back the same writable connection as
        // getWritableDatabase, which is why an update works through it.
        database.update( TABLE_INFO, cv, whereClause, whereArgs );
        database.close();

    }

    public void updateImageRecord(String device,String Created ){
        ContentValues cv = new ContentValues();
        cv.put( "isSync","1");
        SQLiteDatabase database = this.getReadableDatabase();
        String whereClause = "device = ? AND Created = ?";
        String[] whereArgs = { device,Created };
        database.update( TABLE_IMAGES, cv, whereClause, whereArgs );
        database.close();

    }

    /**
     * Flag '2' keeps the image in the set that getRecordImageNotSync returns, so it is retried
     * later.
     */
    public void updateImageRecordSyncFaill(String device,String Created ){
        ContentValues cv = new ContentValues();
        cv.put( "isSync","2");
        SQLiteDatabase database = this.getReadableDatabase();
        String whereClause = "device = ? AND Created = ?";
        String[] whereArgs = { device,Created };
        database.update( TABLE_IMAGES, cv, whereClause, whereArgs );
        database.close();

    }
    public void updateInfoRecordSyncFaill(String device,String Created ){
        ContentValues cv = new ContentValues();
        cv.put( "isSync","2");
        SQLiteDatabase database = this.getReadableDatabase();
        String whereClause = "device = ? AND Created = ?";
        String[] whereArgs = { device,Created };
        database.update( TABLE_INFO, cv, whereClause, whereArgs );
        database.close();

    }
    // Old records due for cleanup, one at a time
    public Cursor cleanDBAndFileInfo(){
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "SELECT ID,Device,Created FROM tbl_info " +
                "WHERE  substr(Created, 1, 10) <= date('now', '-3 days') AND isSync = '1' LIMIT 1";
        return database.rawQuery(query, null);
    }

    /**
     * Unsent rows flagged '0' are kept longer, until their date is on or before seven days ago.
     */
    public Cursor cleanDBAndFileInfoNotSync(){
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "SELECT ID,Device,Created FROM tbl_info " +
                "WHERE  substr(Created, 1, 10) <= date('now', '-7 days') AND isSync = '0' LIMIT 1";
        return database.rawQuery(query, null);
    }
    /**
     * Matching on id, Device and Created together means a stale id alone deletes nothing.
     */
    public void deleteRecordInfo(Integer id,String device,String created){
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "DELETE FROM tbl_info WHERE id = ? AND Device = ? AND Created = ?";

        Log.e("SQL DELETE INFO",query);
        database.execSQL(query, new Object[]{ id, device, created });

        database.close();
    }

    public Cursor cleanDBAndFileImage(){
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "SELECT ID,Device,Created FROM tbl_images " +
                "WHERE  substr(Created, 1, 10) <= date('now', '-3 days') AND isSync = '1' LIMIT 1";
        return database.rawQuery(query, null);
    }

    /**
     * Mirrors cleanDBAndFileInfoNotSync for images, with the same seven-day cutoff on '0' rows.
     */
    public Cursor cleanDBAndFileImageNotSync(){
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "SELECT ID,Device,Created FROM tbl_images " +
                "WHERE  substr(Created, 1, 10) <= date('now', '-7 days') AND isSync = '0' LIMIT 1";
        return database.rawQuery(query, null);
    }
    public void deleteRecordImage(Integer id,String device,String created){
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "DELETE FROM tbl_images WHERE id = ? AND Device = ? AND Created = ?";

        Log.e("SQL DELETE INFO",query);
        database.execSQL(query, new Object[]{ id, device, created });

        database.close();
    }
}
