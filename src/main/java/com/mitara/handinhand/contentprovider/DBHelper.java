/*
 * Creates and migrates the SQLite schema behind ContactProvider and supplies one shared
 * SQLiteOpenHelper for the process. getInstance builds that helper lazily with double-checked
 * locking on a volatile field. SQLiteOpenHelper then calls onCreate for a new file, onUpgrade when
 * the stored version is below DATABASE_VERSION, and onOpen on every open, which purges rows whose
 * cutecomm_id is null.
 */
package com.mitara.handinhand.contentprovider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DBHelper {
    private static final String TAG = "DBHelper";

    /**
     * onUpgrade adds the layout table to files stored below version 2. Raising this value makes
     * onUpgrade run for files stored at older versions.
     */
    public static final int DATABASE_VERSION = 2;

    protected static class DataBaseHelper extends SQLiteOpenHelper {

        private DataBaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        private static volatile DataBaseHelper sInstance = null;

        public static DataBaseHelper getInstance(Context context) {
            if (sInstance == null) {
                synchronized (DataBaseHelper.class) {
                    if (sInstance == null) {
                        // Built from the first caller's context; later calls ignore their context
                        // and return this same instance.
                        sInstance = new DataBaseHelper(context, ContactProvider.DATABASE_NAME);
                    }
                }
            }

            return sInstance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new file gets all three tables at the current version, so onUpgrade's layout step
            // never runs for it.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version-1 file has only the providers and users tables, so this step adds layout.
            if (oldVersion < 2) {
                createTabLayout(db);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            try {
                super.onOpen(db);
                // Removes rows left with a null cutecomm_id, such as those the provider's
                // null-column hack inserts for empty values. Each table has its own try, so a
                // failure on one still lets the other run; errors are only logged.
                db.execSQL("DELETE FROM " + ContactMetaData.TABLE_PROVIDER + " WHERE "
                        + ContactMetaData.ProviderColumns.CUTECOMM_ID + " ISNULL" + ";");
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage());
            }
            try {
                super.onOpen(db);
                db.execSQL("DELETE FROM " + ContactMetaData.TABLE_USER + " WHERE "
                        + ContactMetaData.UserColumns.CUTECOMM_ID + " ISNULL" + ";");
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
    }

    private static void createTables(SQLiteDatabase db) {
        createTabProvider(db);
        createTabUser(db);
        createTabLayout(db);
    }

    private static void createTabProvider(SQLiteDatabase db) {
        db.execSQL("create table " + ContactMetaData.TABLE_PROVIDER
                + " (" + ContactMetaData.ProviderColumns._ID + " integer primary key autoincrement" + ", "
                + ContactMetaData.ProviderColumns.CUTECOMM_ID + " text" + ", "
                + ContactMetaData.ProviderColumns.PHONE_NUMBER + " text" + ", "
                + ContactMetaData.ProviderColumns.CONTACT_TIME + " integer" + ");");
    }

    private static void createTabUser(SQLiteDatabase db) {
        db.execSQL("create table " + ContactMetaData.TABLE_USER
                + " (" + ContactMetaData.UserColumns._ID + " integer primary key autoincrement" + ", "
                + ContactMetaData.UserColumns.CUTECOMM_ID + " text" + ", "
                + ContactMetaData.UserColumns.PHONE_NUMBER + " text" + ", "
                + ContactMetaData.UserColumns.CONTACT_TIME + " integer" + ");");
    }

    private static void createTabLayout(SQLiteDatabase db) {
        // Unlike the other two tables, layout stores device and color as integers and has no
        // contact_time column.
        db.execSQL("create table " + ContactMetaData.TABLE_LAYOUT
                + "(" + ContactMetaData.LayoutColumns._ID + " integer primary key autoincrement" + ", "
                + ContactMetaData.LayoutColumns.DEVICE + " integer" + ", "
                + ContactMetaData.LayoutColumns.COLOR + " integer" + ", "
                + ContactMetaData.LayoutColumns.TAG + " text" + ", "
                + ContactMetaData.LayoutColumns.VALUE + " text" + ", "
                + ContactMetaData.LayoutColumns.DATA + " text"
                + ");");
    }
}
