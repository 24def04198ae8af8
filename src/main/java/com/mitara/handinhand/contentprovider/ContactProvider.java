/*
 * Serves the providers, users and layout SQLite tables as a content provider, mapping each URI to
 * a match code and from there to a table and an optional row-id clause. onCreate must fill
 * ContactMetaData's URIs before the static matcher is built, because init reads AUTHORITY. Query,
 * insert, delete and update each resolve the URI with findMatch and take the cached database from
 * getDatabase. On SQLiteException they drop that cache through checkDatabases and rethrow. Writes
 * notify both the affected URI and the root content URI, and call reports a login and connection
 * state read from preferences and system settings.
 */
package com.mitara.handinhand.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Utils;

public class ContactProvider extends ContentProvider {
    private static final String TAG = "ContactProvider";

    /**
     * DBHelper.DataBaseHelper.getInstance uses this as the database file name for its single
     * helper.
     */
    public static final String DATABASE_NAME = "cchelper" + ".db";

    private static final int MATCH_CODE_BASE = 0;

    /**
     * Match codes run from 0 to 5 in the order PROVIDER, PROVIDER_ID, USER, USER_ID, LAYOUT,
     * LAYOUT_ID, and every switch below relies on them being distinct.
     */
    private static final int PROVIDER = 0 + MATCH_CODE_BASE;

    private static final int PROVIDER_ID = PROVIDER + 1;

    private static final int USER = PROVIDER_ID + 1;

    private static final int USER_ID = USER + 1;

    private static final int LAYOUT = USER_ID + 1;

    private static final int LAYOUT_ID = LAYOUT + 1;

    /**
     * The provider URI with the path integrityCheck. It is not registered in the matcher, and
     * update() treats it as a request to drop the cached database.
     */
    private static Uri INTEGRITY_CHECK_URI;

    /**
     * Shared by every instance of the provider and filled once by init().
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * A static lock that guards the per-instance mDatabase in both getDatabase and checkDatabases.
     */
    private static final Object sDataBaseLock = new Object();

    /**
     * Holds the cached writable database together with one extra reference owned by this provider.
     * It is null before first use and again after checkDatabases.
     */
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // The order matters: init() builds its patterns from ContactMetaData.AUTHORITY, which is
        // null until this call sets it.
        ContactMetaData.init(getContext());
        init();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs,
            String sortOrder) {
        Log.d(TAG, "Query:" + uri);
        int match = findMatch(uri, "query");
        SQLiteDatabase db = getDatabase(getContext());
        Cursor c = null;
        // For example, providers?limit=10 yields "10", which becomes the LIMIT clause; when the
        // parameter is absent this is null and no limit applies.
        String limitString = uri.getQueryParameter(ContactMetaData.PARAMETER_LIMIT);
        try {
            switch (match) {
                case PROVIDER:
                    c = db.query(ContactMetaData.TABLE_PROVIDER, projection, selection,
                            selectionArgs, null, null, sortOrder, limitString);
                    break;
                case PROVIDER_ID: {
                    // Segment 0 is the table name and segment 1 is the number the matcher's "#"
                    // required, so providers/7 gives "7".
                    String id = uri.getPathSegments().get(1);
                    c = db.query(ContactMetaData.TABLE_PROVIDER, projection,
                            whereWithId(id, selection), selectionArgs, null, null, sortOrder,
                            limitString);
                    break;
                }
                case USER:
                    c = db.query(ContactMetaData.TABLE_USER, projection, selection,
                            selectionArgs, null, null, sortOrder
                            , limitString);
                    break;
                case USER_ID: {
                    String id = uri.getPathSegments().get(1);
                    c = db.query(ContactMetaData.TABLE_USER, projection,
                            whereWithId(id, selection), selectionArgs, null, null, sortOrder,
                            limitString);
                    break;
                }
                case LAYOUT:
                    c = db.query(ContactMetaData.TABLE_LAYOUT, projection, selection,
                            selectionArgs, null, null, sortOrder,
                            limitString);
                    break;
                case LAYOUT_ID: {
                    String id = uri.getPathSegments().get(1);
                    c = db.query(ContactMetaData.TABLE_LAYOUT, projection,
                            whereWithId(id, selection), selectionArgs, null, null, sortOrder,
                            limitString);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteException e) {
            // On any failure the cached database is dropped, so the next call takes it again
            // through getDatabase(). The exception is still rethrown. The default branch's
            // IllegalArgumentException also passes through here.
            checkDatabases();
            throw e;
        } catch (RuntimeException e) {
            checkDatabases();
            e.printStackTrace();
            throw e;
        } finally {
            // Checked in finally, so a query that throws is logged here as returning null as well.
            if (c == null) {
                Log.w(TAG, "Query returning null for uri:" + uri + " selection:" + selection);
            }
        }
        // Registers the cursor on the query URI, so the notifyUI calls made by the write methods
        // can reach it.
        if (c != null && !isTemporary()) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Table URIs get dir types and id URIs get item types. findMatch has already thrown for
        // anything unmatched.
        int match = findMatch(uri, "getType");
        switch (match) {
            case PROVIDER:
                return "vnd.android.cursor.dir/provider";
            case USER:
                return "vnd.android.cursor.dir/user";
            case LAYOUT:
                return "vnd.android.cursor.dir/layout";
            case PROVIDER_ID:
                return "vnd.android.cursor.item/provider";
            case USER_ID:
                return "vnd.android.cursor.item/user";
            case LAYOUT_ID:
                return "vnd.android.cursor.item/layout";
            default:
                throw new IllegalArgumentException("Unknown Uri:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "Insert: " + uri);
        int match = findMatch(uri, "insert");
        SQLiteDatabase db = getDatabase(getContext());
        Uri result;
        try {
            switch (match) {
                case PROVIDER: {
                    // Stamps CONTACT_TIME with the current epoch milliseconds unless the caller
                    // set it; this writes into the caller's ContentValues object.
                    if (!values.containsKey(ContactMetaData.ProviderColumns.CONTACT_TIME)) {
                        values.put(ContactMetaData.ProviderColumns.CONTACT_TIME, System
                                .currentTimeMillis());
                    }
                    // CUTECOMM_ID is the null-column hack: with empty values SQLite inserts a row
                    // with that column null, and DBHelper's onOpen deletes such rows on a later
                    // open.
                    long rowId = db.insert(ContactMetaData.TABLE_PROVIDER,
                            ContactMetaData.ProviderColumns.CUTECOMM_ID, values);
                    // For example, the providers URI with new row id 12 becomes providers/12.
                    result = ContentUris.withAppendedId(uri, rowId);
                    break;
                }
                case USER: {
                    if (!values.containsKey(ContactMetaData.UserColumns.CONTACT_TIME)) {
                        values.put(ContactMetaData.UserColumns.CONTACT_TIME, System
                                .currentTimeMillis());
                    }
                    long rowId = db.insert(ContactMetaData.TABLE_USER,
                            ContactMetaData.UserColumns.CUTECOMM_ID, values);
                    result = ContentUris.withAppendedId(uri, rowId);
                    break;
                }
                case LAYOUT: {
                    long rowId = db.insert(ContactMetaData.TABLE_LAYOUT, null, values);
                    result = ContentUris.withAppendedId(uri, rowId);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (SQLiteException e) {
            checkDatabases();
            throw e;
        }
        // SQLiteDatabase.insert returns -1 on failure: the insert then returns null and notifies
        // no one.
        if (ContentUris.parseId(result) < 0) {
            return null;
        }
        // Notifies the table URI rather than the new row's URI, then the root URI that covers all
        // three tables.
        notifyUI(uri, null);
        notifyUI(ContactMetaData.CONTENT_URI, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = findMatch(uri, "delete");
        SQLiteDatabase db = getDatabase(getContext());
        // "0" marks a whole-table delete. The id cases replace it with the path id, and the value
        // later decides whether notifyUI is given an id.
        String idString = "0";
        int count;
        boolean inTransaction = false;
        try {
            switch (match) {
                case PROVIDER:
                case PROVIDER_ID:
                case USER:
                case USER_ID:
                case LAYOUT:
                case LAYOUT_ID: {
                    // The transaction wraps a single delete. endTransaction in finally commits
                    // only if setTransactionSuccessful was reached and rolls back otherwise.
                    db.beginTransaction();
                    inTransaction = true;
                    String tableToChange;
                    switch (match) {
                        case PROVIDER: {
                            tableToChange = ContactMetaData.TABLE_PROVIDER;
                            count = db.delete(tableToChange, selection, selectionArgs);
                            break;
                        }
                        case PROVIDER_ID: {
                            tableToChange = ContactMetaData.TABLE_PROVIDER;
                            idString = uri.getPathSegments().get(1);
                            count = db.delete(tableToChange, whereWithId(idString, selection),
                                    selectionArgs);
                            break;
                        }
                        case USER: {
                            tableToChange = ContactMetaData.TABLE_USER;
                            count = db.delete(tableToChange, selection, selectionArgs);
                            break;
                        }
                        case USER_ID: {
                            tableToChange = ContactMetaData.TABLE_USER;
                            idString = uri.getPathSegments().get(1);
                            count = db.delete(tableToChange, whereWithId(idString, selection),
                                    selectionArgs);
                            break;
                        }
                        case LAYOUT: {
                            tableToChange = ContactMetaData.TABLE_LAYOUT;
                            count = db.delete(tableToChange, selection, selectionArgs);
                            break;
                        }
                        case LAYOUT_ID: {
                            tableToChange = ContactMetaData.TABLE_LAYOUT;
                            idString = uri.getPathSegments().get(1);
                            count = db.delete(tableToChange, whereWithId(idString, selection),
                                    selectionArgs);
                            break;
                        }
                        default: {
                            throw new IllegalArgumentException("Unknown URI " + uri);
                        }
                    }
                    db.setTransactionSuccessful();
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
            }
        } catch (SQLiteException e) {
            checkDatabases();
            throw e;
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }
        }
        // For an id delete such as providers/7, notifyUI gets "7", finds the URI already ends with
        // it, and notifies providers/7 unchanged.
        if (idString.equals("0")) {
            notifyUI(uri, null);
        } else {
            notifyUI(uri, idString);
        }
        // Unlike update, delete sends these notifications even when count is 0.
        notifyUI(ContactMetaData.CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // The integrity URI skips matching entirely: it only drops the cached database and reports
        // 0 rows.
        if (INTEGRITY_CHECK_URI.equals(uri)) {
            checkDatabases();
            return 0;
        }
        int result = 0;
        int match = findMatch(uri, "update");
        SQLiteDatabase db = getDatabase(getContext());
        String idString = "0";
        try {
            switch (match) {
                case PROVIDER: {
                    result = db.update(ContactMetaData.TABLE_PROVIDER, values, selection,
                            selectionArgs);
                    break;
                }
                case PROVIDER_ID: {
                    idString = uri.getPathSegments().get(1);
                    result = db.update(ContactMetaData.TABLE_PROVIDER, values, whereWithId(
                            idString, selection), selectionArgs);
                    break;
                }
                case USER: {
                    result = db
                            .update(ContactMetaData.TABLE_USER, values, selection,
                                    selectionArgs);
                    break;
                }
                case USER_ID: {
                    idString = uri.getPathSegments().get(1);
                    result = db.update(ContactMetaData.TABLE_USER, values, whereWithId(
                            idString, selection), selectionArgs);
                    break;
                }
                case LAYOUT: {
                    result = db.update(ContactMetaData.TABLE_LAYOUT, values, selection,
                            selectionArgs);
                    break;
                }
                case LAYOUT_ID: {
                    idString = uri.getPathSegments().get(1);
                    result = db.update(ContactMetaData.TABLE_LAYOUT, values, whereWithId(
                            idString, selection), selectionArgs);
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
            }
        } catch (SQLiteException e) {
            checkDatabases();
            throw e;
        }
        // Only an update that changed rows notifies anyone, with the same id handling as delete.
        if (result > 0) {
            if (idString.equals("0")) {
                notifyUI(uri, null);
            } else {
                notifyUI(uri, idString);
            }
            notifyUI(ContactMetaData.CONTENT_URI, null);
        }
        return result;
    }
    /**
     * Releases this provider's reference and clears the cache, so the next getDatabase() takes the
     * database from the helper again.
     */
    private void checkDatabases() {
        synchronized (sDataBaseLock) {
            if (mDatabase != null) {
                mDatabase.releaseReference();
                mDatabase = null;
            }
        }
    }

    private SQLiteDatabase getDatabase(Context context) {
        synchronized (sDataBaseLock) {
            if (mDatabase != null) {
                return mDatabase;
            }
            // One helper serves the whole process. Its first getWritableDatabase call creates or
            // upgrades the schema through DBHelper's callbacks.
            DBHelper.DataBaseHelper dbhelper = DBHelper.DataBaseHelper.getInstance(context);
            mDatabase = dbhelper.getWritableDatabase();
            // This provider's own reference, which checkDatabases() releases; the helper keeps
            // its own, so the database stays open for other operations and returned cursors.
            mDatabase.acquireReference();
            return mDatabase;
        }
    }

    private static void init() {
        // Idempotent: the null check under the matcher lock keeps a second provider instance from
        // adding the same patterns twice.
        synchronized (sURIMatcher) {
            if (INTEGRITY_CHECK_URI != null) {
                return;
            }
            INTEGRITY_CHECK_URI = Uri.parse("content://" + ContactMetaData.AUTHORITY
                    + "/integrityCheck");
            // "#" accepts only a numeric segment, so providers/abc matches nothing and findMatch
            // throws.
            sURIMatcher.addURI(ContactMetaData.AUTHORITY, ContactMetaData.TABLE_PROVIDER,
                    PROVIDER);
            sURIMatcher.addURI(ContactMetaData.AUTHORITY, ContactMetaData.TABLE_PROVIDER + "/#",
                    PROVIDER_ID);
            sURIMatcher.addURI(ContactMetaData.AUTHORITY, ContactMetaData.TABLE_USER,
                    USER);
            sURIMatcher.addURI(ContactMetaData.AUTHORITY, ContactMetaData.TABLE_USER + "/#",
                    USER_ID);
            sURIMatcher.addURI(ContactMetaData.AUTHORITY, ContactMetaData.TABLE_LAYOUT,
                    LAYOUT);
            sURIMatcher.addURI(ContactMetaData.AUTHORITY, ContactMetaData.TABLE_LAYOUT + "/#",
                    LAYOUT_ID);
        }
    }

    private static int findMatch(Uri uri, String methodName) {
        // UriMatcher.NO_MATCH is -1, so the check below lets through only the codes registered in
        // init; methodName is used only in the log.
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        Log.d(TAG, methodName + ": uri=" + uri + ", match is " + match);
        return match;
    }

    private void notifyUI(Uri uri, String idString) {
        if (idString != null && !idString.equals(uri.getLastPathSegment())) {
            // A null idString, or one the URI already ends with, notifies the URI unchanged.
            uri = uri.buildUpon().appendPath(idString).build();
        }
        // Passing null as the observer means the change is reported without naming an originating
        // observer.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    // Builds "_id=<id>", combined with the optional selection.
    private String whereWithId(final String id, String selection) {
        StringBuilder where = new StringBuilder();
        where.append(BaseColumns._ID);
        where.append("=");
        where.append(id);
        // The parentheses keep an OR in the caller's selection from bypassing the id test: id 7
        // with "a=1 OR b=2" gives "_id=7 AND (a=1 OR b=2)".
        if (selection != null) {
            where.append(" AND (");
            where.append(selection);
            where.append(')');
        }
        return where.toString();
    }

    private boolean checkLoginState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String simId = sp.getString("login_sim_id", "");
        String countryCode = sp.getString("login_country_code", "");
        String phoneNumber = sp.getString("login_phone", "");
        String captcha = sp.getString("login_captcha", "");
        // Logged in means all four stored values are non-empty. A missing key reads as "" and so
        // counts as logged out.
        return !TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)
                && !TextUtils.isEmpty(captcha) && !TextUtils.isEmpty(simId);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final Context context = getContext();
        Bundle bundle = new Bundle();
        // Any other method name gets an empty Bundle rather than an error.
        if (!"getState".equals(method)) {
            return bundle;
        }
        // 0: not logged in, 1: logged in, 2: logged in and connected
        int state = checkLoginState(context) ? 1 : 0;
        if (state == 1) {
            // A missing setting falls back to CONNECT_STATE_OFFLINE and keeps state at 1; any
            // other stored value raises it to 2.
            int connected = Settings.System.getInt(context.getContentResolver(),
                    "on_hand_in_hand", Constants.CONNECT_STATE_OFFLINE);
            if (Constants.CONNECT_STATE_OFFLINE != connected) {
                state = 2;
            }
        }
        Utils.putExtraValueSafe(bundle, "state", state);
        LogUtil.d(TAG, "call method ------>> " + method + " return " + state);
        return bundle;
    }
}
