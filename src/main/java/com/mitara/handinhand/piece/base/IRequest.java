/*
 * Contract for a request that names a remote address and queries a ContentResolver.
 */
package com.mitara.handinhand.piece.base;

import android.content.ContentResolver;
import android.database.Cursor;

public interface IRequest {

    String url();
    Cursor query(ContentResolver resolver);
}
