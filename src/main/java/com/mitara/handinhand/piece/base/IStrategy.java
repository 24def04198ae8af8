/*
 * Contract for producing a Result from a Source.
 */
package com.mitara.handinhand.piece.base;

public interface IStrategy<Result, Source> {
    Result execute(Source source);
}
