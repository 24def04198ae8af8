/*
 * Handler driven by a pull loop: reset first, then start and end for each element, then get.
 */
package com.mitara.handinhand.piece.parse;

import com.mitara.handinhand.piece.Tag;

import org.xmlpull.v1.XmlPullParser;

public interface IParse<T> {
    Tag getTag();
    void reset();
    T get();
    void start(XmlPullParser parser);
    void end(XmlPullParser parser);
}
