/*
 * Turns attribute strings into Android view values. sign takes a two-part "prefix/value" string
 * and chooses by prefix. It returns a pixel size, a layout or visibility constant as text, or the
 * input unchanged. The string2* methods parse text straight to int or float. The parsers catch
 * their own failures and fall back to a default such as 0, WRAP_CONTENT or VISIBLE, so bad input
 * yields that default instead of an exception.
 */
package com.mitara.handinhand.piece.attr;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.mitara.handinhand.piece.util.ScreenUtil;

public class AttrConvertEngine {

    private static final String SIGN_SEPARATOR = "/";

    private static final String SIGN_D = "d";
    private static final String SIGN_U = "u";
    private static final String SIGN_S = "s";
    private static final String PX = "px";
    private static final String DP = "dp";
    private static final String SP = "sp";
    private static final String WRAP_CONTENT = "wrap_content";
    private static final String MATCH_PARENT = "match_parent";
    private static final String FILL_PARENT = "fill_parent";
    private static final String VISIBLE = "visible";
    private static final String INVISIBLE = "invisible";
    private static final String GONE = "gone";

    /**
     * Example: "u/1.5dp" gives dip2px(1.5) as text, and "s/gone" gives "8". Null or empty input is
     * returned as is. Text that does not split into exactly two parts, such as "12" or "a/b/c", is
     * also returned unchanged, and so is any other prefix such as "x/5". The u prefix is matched
     * ignoring case, while s must be lowercase.
     */
    public static String sign(String attr) {
        if (TextUtils.isEmpty(attr)) {
            return attr;
        }
        String[] split = attr.split(SIGN_SEPARATOR);
        if (split.length != 2) {
            return attr;
        }
        if (SIGN_U.equals(split[0].toLowerCase())) {
            return uSign(split[1]);
        } else if (SIGN_S.equals(split[0])) {
            return sSign(split[1]);
        } else {
            return dSign(attr);
        }
    }

    /**
     * Float results keep their decimal form, so "12px" gives "12.0", while a bare number must be
     * an integer and comes back as "12". Any parse failure gives "0".
     */
    private static String uSign(String s) {
        String ret = "0";
        try {
            if (s.endsWith(PX)) {
                ret = String.valueOf(Float.parseFloat(s.replace(PX, "")));
            } else if (s.endsWith(DP)) {
                ret = String.valueOf(ScreenUtil.dip2px(Float.parseFloat(s.replace(DP, ""))));
            } else if (s.endsWith(SP)) {
                ret = String.valueOf(ScreenUtil.sp2px(Float.parseFloat(s.replace(SP, ""))));
            } else {
                ret = String.valueOf(Integer.parseInt(s));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "0";
        }
        return ret;
    }

    /**
     * Only exact lowercase keywords match, so "match_parent" gives "-1" and any other word gives
     * "0".
     */
    private static String sSign(String s) {
        String ret = "0";
        if (s.equals(MATCH_PARENT) || s.equals(FILL_PARENT)) {
            ret = String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (s.equals(WRAP_CONTENT)) {
            ret = String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (VISIBLE.equals(s)) {
            ret = String.valueOf(View.VISIBLE);
        } else if (INVISIBLE.equals(s)) {
            ret = String.valueOf(View.INVISIBLE);
        } else if (GONE.equals(s)) {
            ret = String.valueOf(View.GONE);
        }
        return ret;
    }

    private static String dSign(String s) {
        return s;
    }

    public static int string2Int(String value) {
        int ret = 0;
        try {
            // Truncates toward zero, so "3.7" gives 3 and "-3.7" gives -3. Unparsable text already
            // becomes 0 inside string2Float.
            ret = (int) string2Float(value);
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }
        return ret;
    }

    public static float string2Float(String value) {
        float ret = 0f;
        try {
            // Null input makes parseFloat throw, and the catch turns that into 0 as well.
            ret = Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0f;
        }
        return ret;
    }

    /**
     * Empty or unparsable input gives 0. Sizes with a unit may be fractional ("1.5dp"); bare sizes
     * must be integers.
     */
    public static int string2Size(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        int ret = 0;
        try {
            if (value.endsWith(PX)) {
                // Fractional pixels are truncated, so "10.9px" gives 10.
                ret = (int) Float.parseFloat(value.replace(PX, ""));
            } else if (value.endsWith(DP)) {
                ret = ScreenUtil.dip2px(Float.parseFloat(value.replace(DP, "")));
            } else if (value.endsWith(SP)) {
                ret = ScreenUtil.sp2px(Float.parseFloat(value.replace(SP, "")));
            } else {
                ret = Integer.parseInt(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }
        return ret;
    }

    /**
     * Null or empty input means WRAP_CONTENT. Keywords match in any case.
     */
    public static int string2LayoutWH(String value) {
        if (TextUtils.isEmpty(value) || value.equalsIgnoreCase(WRAP_CONTENT)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (value.equalsIgnoreCase(MATCH_PARENT) || value.equalsIgnoreCase(FILL_PARENT)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Anything that is not a keyword is parsed as a size, so "20dp" is converted and an
        // unknown word gives 0.
        return string2Size(value);
    }

    public static int string2Visible(String value) {
        int ret = View.VISIBLE;
        // Keywords here are case-sensitive. Other text is read as a raw visibility number, so "8"
        // gives GONE, and null or unparsable text falls back to VISIBLE.
        if (VISIBLE.equals(value)) {
            ret = View.VISIBLE;
        } else if (INVISIBLE.equals(value)) {
            ret = View.INVISIBLE;
        } else if (GONE.equals(value)) {
            ret = View.GONE;
        } else {
            try {
                ret = Integer.parseInt(value);
            } catch (Exception e) {
                ret = View.VISIBLE;
                e.printStackTrace();
            }
        }
        return ret;
    }
}
