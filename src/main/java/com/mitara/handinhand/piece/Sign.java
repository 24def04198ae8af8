/*
 * Shared string constants; Attr appends BACKGROUND_PRESSED to a background's resource name to find
 * its pressed image, and the rest are separators and short event codes.
 */
package com.mitara.handinhand.piece;

public class Sign {    
    public static final String SEPARATE = "/";

    public static final String EVENT_CODE_SEPARATE = "-";

    public static final String BACKGROUND = "bs";
    public static final String BACKGROUND_PRESSED = "_pre";


    // event
    public static final String EVENT_SINGLE_CLICK = "esc";
    
    
    public static final String EVENT_DOUBLE_SPLITE_TWO = "edt";
    
    public static final String EVENT_LONG_CLICK = "elc";
    
    public static final String EVENT_DOUBLE_CLICK = "edc";
    
    public static final String EVENT_TOUCH_DOWN = "etd";
}
