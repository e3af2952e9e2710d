/*
 * Stores, in a one-table SQLite database, the device id recorded for each SSID, with the SSID as
 * primary key so each SSID has at most one row. Each static helper builds its own helper instance,
 * opens the database, reads or replaces a row and closes it again, so callers keep no handle. The
 * table is created by onCreate the first time the database file is opened.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SimpleAPInfoDB extends SQLiteOpenHelper
{
    public static final String TABLE_SIMPLEAPINFO = "simleapinfo";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_DEVICEID = "deviceid";

    /**
     * Because ssid is the primary key, the replace call in updateSimpleAPInfoDB overwrites an
     * existing row for the same SSID instead of adding a second one.
     */
    private static final String CREATEDB =
        "create table " + TABLE_SIMPLEAPINFO + " ( "
            + COLUMN_SSID + " text primary key not null, "
            + COLUMN_DEVICEID + " text not null  "
            + ");";

    /**
     * The database file is named after the fully qualified class name returned by getClassName.
     */
    private static final String DB_NAME = getClassName();
    private static final int DB_VERSION = 1;// Upgradeが必要になったら、増やす(onUpgradeも実装)

    private static final String TAG = "SimpeAPInfoDB";

    /**
     * Throws and catches an exception only to read the stack: trace[0] is this method's own frame,
     * so its class name is this class's name. The literal is used when no trace is available.
     */
    private static String getClassName()
    {
        try {
            throw new Exception();
        } catch ( Exception e )
        {
            StackTraceElement[] trace = e.getStackTrace();
            if ( trace != null )
            {
                return trace[0].getClassName();
            }
        }
        return "com.epson.iprint.wifidirect.SimpeAPInfoDB";
    }

    /**
     * Holder for one row: ssid fills the ssid column and printerName fills the deviceid column.
     */
    public static class SimpleAPInfo
    {
        String ssid;
        String printerName;
    }

    /**
     * Looks up the row whose ssid equals the argument exactly and returns null when there is none.
     * Only the first row is read, which is enough because ssid is unique. The cursor and the
     * database are closed before returning.
     */
    public static SimpleAPInfo getSimpleAPInfoDB( Context context, String simleAPBSSID)
    {
        SimpleAPInfoDB db = new SimpleAPInfoDB( context);
        SQLiteDatabase dbHandle = db.getReadableDatabase();

        SimpleAPInfo result = null;
        Cursor cursor = dbHandle.query( TABLE_SIMPLEAPINFO,
            new String[] { COLUMN_SSID, COLUMN_DEVICEID },
            COLUMN_SSID + "=?",
            new String[] { simleAPBSSID },
            null, null, null );
        if ( cursor != null )
        {
            if ( cursor.getCount() > 0 )
            {
                EPLog.i( TAG, "getSimpleAPInfoDB found info." );
                int ssidIndex = cursor.getColumnIndex( COLUMN_SSID );
                int deviceidIndex = cursor.getColumnIndex( COLUMN_DEVICEID );

                cursor.moveToFirst();

                result = new SimpleAPInfo();
                result.ssid = cursor.getString( ssidIndex );
                result.printerName = cursor.getString( deviceidIndex );
            }
            cursor.close();
        }
        dbHandle.close();
        return result;
    }

    /**
     * The SSID goes through WiFiUtils.removeQuotationsInSSID before it becomes the key, and
     * printerName goes into the deviceid column. True is returned in every case.
     */
    public static boolean updateSimpleAPInfoDB( Context context, SimpleAPInfo data)
    {
        EPLog.i( TAG, "updateSimpleAPInfoDB ssid = " + data.ssid );
        SimpleAPInfoDB db = new SimpleAPInfoDB( context);
        SQLiteDatabase dbHandle = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        String fixSsid = WiFiUtils.removeQuotationsInSSID( data.ssid );
        values.put( COLUMN_SSID, fixSsid );
        values.put( COLUMN_DEVICEID, data.printerName );

        dbHandle.replace( TABLE_SIMPLEAPINFO, null, values );
        dbHandle.close();
        return true;
    }

    private SimpleAPInfoDB( Context context)
    {
        super( context, DB_NAME, null, DB_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        db.execSQL( CREATEDB );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
    }
}
