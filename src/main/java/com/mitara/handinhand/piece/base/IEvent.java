/*
 * Contract for an argument-free action, which EventEngine fires by code.
 */
package com.mitara.handinhand.piece.base;

public interface IEvent {
    void execute();
}
