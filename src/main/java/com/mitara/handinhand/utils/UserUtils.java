/*
 * Looks up system contacts by phone number and keeps two app-side tables, users and providers,
 * reached through ContactMetaData URIs and keyed by cutecomm_id and phone_number. On missing input
 * or a failed query, the lookups return an empty set or 0. The query and write helpers print and
 * swallow exceptions, so callers get no exception from those calls.
 */
package com.mitara.handinhand.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.contentprovider.ContactMetaData;

import java.util.HashSet;
import java.util.Set;

public class UserUtils {
    private static final String TAG = "UserUtils";

    /**
     * Collects every display name that PhoneLookup matches for the number, and the set drops
     * duplicate names. An empty phone, a null context, a null cursor or an exception all end with
     * the names gathered so far, possibly none.
     */
    public static Set<String> initContactName(Context context, String phone){
        Set<String> contactNames = new HashSet<String>();
        if(TextUtils.isEmpty(phone)){
            return contactNames;
        }
        if (null != context) {
            ContentResolver cs = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            Cursor cursor = null;
            try {
                cursor = cs.query(uri, new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
                if (null == cursor) {
                    return contactNames;
                }
                while (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    contactNames.add(cursor.getString(columnIndex));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return contactNames;
    }

    public static void addProvider(Context context, String cutecommId, String phoneNumber){
        if (null == context || TextUtils.isEmpty(cutecommId) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // Rows matching either the id or the number are removed before the insert, so neither
            // value is left in an older pairing. Example: with rows (A,111) and (B,222),
            // addProvider(A,222) deletes both and leaves only (A,222).
            contentResolver.delete(ContactMetaData.PROVIDER_URI, "cutecomm_id=? OR phone_number=?", new String[]{cutecommId, phoneNumber});
            ContentValues values = new ContentValues();
            values.put("cutecomm_id", cutecommId);
            values.put("phone_number", phoneNumber);
            contentResolver.insert(ContactMetaData.PROVIDER_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addUser(Context context, String cutecommId, String phoneNumber){
        if (null == context || TextUtils.isEmpty(cutecommId) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // Same delete-then-insert as addProvider, applied to the user table.
            contentResolver.delete(ContactMetaData.USER_URI, "cutecomm_id=? OR phone_number=?", new String[]{cutecommId, phoneNumber});
            ContentValues values = new ContentValues();
            values.put("cutecomm_id", cutecommId);
            values.put("phone_number", phoneNumber);
            contentResolver.insert(ContactMetaData.USER_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all rows (null selection) from users, then from providers. If the first delete
     * throws, the provider table is left untouched.
     */
    public static void clearHistory(){
        Context context = HIHApp.getInstance();
        ContentResolver contentResolver = context.getContentResolver();
        try {
            int userNum = contentResolver.delete(ContactMetaData.USER_URI, null, null);
            LogUtil.d(TAG, "clearHistory delete user count = " + userNum);
            int providerNum =  contentResolver.delete(ContactMetaData.PROVIDER_URI, null, null);
            LogUtil.d(TAG, "clearHistory delete provider count = " + providerNum);
        } catch (Exception e) {
            LogUtil.d(TAG, "clearHistory exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the _ID of the first PhoneLookup row; 0 covers empty input, a null context, no
     * match, a null cursor or a failed query.
     */
    public static long queryContactId(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || context == null) {
            return 0;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {
                ContactsContract.PhoneLookup._ID}, null, null, null);
            if (null == cursor) {
                return 0;
            }
            // The loop returns on its first row, so it acts as an if and any later matches are
            // ignored.
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
                return  cursor.getLong(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return 0;
    }
}
