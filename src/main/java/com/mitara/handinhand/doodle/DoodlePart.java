/*
 * A run of stroke points together with its summed segment length.
 */
package com.mitara.handinhand.doodle;

import java.util.LinkedList;

public class DoodlePart {
    float currentLength;
    LinkedList<EventHolder> holders = new LinkedList<EventHolder>();

    DoodlePart() {
    }
}
