/*
 * Converts the three section kinds to and from lowercase names. The string lookup is lenient: null
 * or any unrecognized name maps to LAYOUT, so only "resource" and "animation" select the others.
 */
package com.mitara.handinhand.piece;

public enum Tag {
    LAYOUT,
    ANIMATION,
    RESOURCE;
    
    private static final String TAG_LAYOUT = "layout";
    private static final String TAG_RESOURCE = "resource";
    private static final String TAG_ANIMATION = "animation";
    
    public static String tag(Tag label) {
        switch(label) {
        case LAYOUT:
            return TAG_LAYOUT;
        case RESOURCE:
            return TAG_RESOURCE;
        case ANIMATION:
            return TAG_ANIMATION;
        default:
            break;
        }
        return "";
    }
    
    public static Tag tag(String label) {
        if (TAG_RESOURCE.equals(label)) {
            return RESOURCE;
        }
        if (TAG_ANIMATION.equals(label)) {
            return ANIMATION;
        }
        return LAYOUT;
    }
}
