/*
 * Holds the provider's authority, table names and column names, and builds the content URIs from
 * them. The URI fields stay null until init runs. Init fills them only while AUTHORITY is still
 * null, under the class lock, so repeated or concurrent calls keep the first values.
 */
package com.mitara.handinhand.contentprovider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class ContactMetaData {
    public static String AUTHORITY;

    public static Uri CONTENT_URI;

    public static Uri PROVIDER_URI;

    public static Uri USER_URI;

    public static Uri LAYOUT_URI;

    public static final String TABLE_PROVIDER = "providers";

    public static final String TABLE_USER = "users";

    public static final String TABLE_LAYOUT = "layout";

    public interface ProviderColumns extends BaseColumns {

        String CUTECOMM_ID = "cutecomm_id";

        String PHONE_NUMBER = "phone_number";

        String CONTACT_TIME = "contact_time";
    }

    /**
     * Adds no columns: the users table has exactly the provider table's columns.
     */
    public interface UserColumns extends ProviderColumns {
    }

    public interface LayoutColumns extends BaseColumns {

        String DEVICE = "device";

        String COLOR = "color";

        String TAG = "tag";

        String VALUE = "value";

        String DATA = "data";
    }

    /**
     * Query-parameter name whose value ContactProvider.query passes as the SQL LIMIT clause.
     */
    public static final String PARAMETER_LIMIT = "limit";

    public synchronized static void init(Context context) {
        if (AUTHORITY == null) {
            AUTHORITY = "com.mitara.handinhand.contentprovider";
            CONTENT_URI = Uri.parse("content://" + AUTHORITY);
            PROVIDER_URI = CONTENT_URI.buildUpon().appendPath(TABLE_PROVIDER).build();
            USER_URI = CONTENT_URI.buildUpon().appendPath(TABLE_USER).build();
            LAYOUT_URI = CONTENT_URI.buildUpon().appendPath(TABLE_LAYOUT).build();
        }
    }
}
