/*
 * Contract for applying a value of type T to a given view.
 */
package com.mitara.handinhand.piece.attr;

import android.view.View;

public interface IAttr<T> {
    void layout(View current, T value);
}
