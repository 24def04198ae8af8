/*
 * Extends a strategy from IResult<T> to Boolean with load, which fills stored results for a
 * request, and get, which returns one.
 */
package com.mitara.handinhand.piece.storage;

import android.content.Context;

import com.mitara.handinhand.piece.base.IRequest;
import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.base.IStrategy;

public interface IStorageStrategy<T> extends IStrategy<Boolean, IResult<T>> {
    public void load(Context context, IRequest request);
    public IResult<T> get(Context context, IRequest request);
}
