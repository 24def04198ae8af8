/*
 * Parcelable result that yields its value and tells whether it answers a request.
 */
package com.mitara.handinhand.piece.base;

import android.os.Parcelable;

public interface IResult<T> extends Parcelable {

    T get();
    boolean verify(IRequest request);

}
