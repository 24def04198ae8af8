/*
 * Serves the contacts authority from an in-memory list. install() registers a fresh instance under
 * ContactsContract.AUTHORITY, add() appends rows with ids 1, 2 and so on, and query() filters the
 * rows and fills only the requested columns it knows. Inserts, updates and deletes throw, so the
 * code under test can only read.
 */
package com.mitara.handinhand;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts for the tests: a provider under the contacts authority holding
 * name/number pairs. It answers the three queries the app makes: a phone lookup by number, phone
 * rows whose number is one of the given strings (NUMBER in (?, ...)), and the data row of the
 * contact picker's answer (_id = ?).
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Each row holds the id, the display name and the number, in that order.
     */
    private final List<String[]> mRows = new ArrayList<>();

    public static PhoneContacts install() {
        return Robolectric.buildContentProvider(PhoneContacts.class)
                .create(ContactsContract.AUTHORITY).get();
    }

    /** number as the contacts app stores it, e.g. "138 0013 8000". */
    public PhoneContacts add(String name, String number) {
        // The id is taken before the row is added: the first add gets "1", the second "2".
        mRows.add(new String[] {String.valueOf(mRows.size() + 1), name, number});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The cursor's columns follow the requested projection exactly, in its order.
        MatrixCursor cursor = new MatrixCursor(projection);
        // A phone lookup is recognised by its URI prefix, and the looked-up number is the URI's
        // last path segment.
        boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        for (String[] row : mRows) {
            boolean match = lookup
                    ? PhoneNumberUtils.compare(row[2], uri.getLastPathSegment())
                    : selectionArgs != null && Arrays.asList(selectionArgs).contains(
                            selection.startsWith(ContactsContract.Data._ID) ? row[0] : row[2]);
            if (!match) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Only the id, the name and the number are filled; any other requested column
                // stays null. Contacts._ID and Data._ID are both "_id", so the data row query gets
                // the id as well.
                switch (projection[i]) {
                    case ContactsContract.Contacts._ID:
                        values[i] = row[0];
                        break;
                    case ContactsContract.Contacts.DISPLAY_NAME:
                        values[i] = row[1];
                        break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER:
                        values[i] = row[2];
                        break;
                    default:
                        break;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
