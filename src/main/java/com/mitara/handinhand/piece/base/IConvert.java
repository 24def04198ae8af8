/*
 * Contract for turning a Source value into a Target value.
 */
package com.mitara.handinhand.piece.base;

public interface IConvert<Target, Source> {
    Target convert(Source source);
}
