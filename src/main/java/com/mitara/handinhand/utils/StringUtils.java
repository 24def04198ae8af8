/*
 * Converts names to pinyin through HanziToPinyin and compares Wi-Fi BSSID strings. getFirstPinYin
 * and getSpell share the same token walk: each takes the pinyin target for converted tokens and
 * the source text otherwise. They differ only in how much of each token they keep.
 */
package com.mitara.handinhand.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import mitara.t9search.HanziToPinyin;

public class StringUtils {

    /**
     * Joins every token's text with single spaces and uppercases it, so tokens "zhang" and "san"
     * give "ZHANG SAN". No tokens gives "".
     */
    public static String getFirstPinYin(String string) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(string);
        StringBuilder printString = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                // type 2: token converted to pinyin
                if (2 == token.type) {
                    printString.append(token.target);
                } else {
                    printString.append(token.source);
                }
                printString.append(" ");
            }
        }
        String result = printString.toString().trim();
        return result.toUpperCase(Locale.getDefault());
    }

    /**
     * Keeps only the first character of each token, so the same tokens "zhang" and "san" give
     * "ZS".
     */
    public static String getSpell(String name) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);
        StringBuilder shengMu = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                StringBuilder sb = new StringBuilder();
                if (2 == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
                shengMu.append(sb.toString().toCharArray()[0]);
            }
        }
        return shengMu.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Once the special cases pass, the comparison is exact and case-sensitive, so "AA:BB" and
     * "aa:bb" differ. Two values both equal to "02:00:00:00:00:00" are never reported equal. One
     * such value against a real BSSID simply compares unequal.
     */
    public static boolean isBSSIDEquals(String bssidFromDevice, String bssidFromWifiManager) {
        if (TextUtils.isEmpty(bssidFromDevice) || TextUtils.isEmpty(bssidFromWifiManager)) {
            return false;
        } else if ("null".equalsIgnoreCase(bssidFromDevice) &&
                "null".equalsIgnoreCase(bssidFromWifiManager)) {
            // both unknown: not treated as equal
            return false;
        } else if (TextUtils.equals("02:00:00:00:00:00", bssidFromDevice) &&
                TextUtils.equals("02:00:00:00:00:00", bssidFromWifiManager)) {
            return false;
        } else {
            return TextUtils.equals(bssidFromDevice, bssidFromWifiManager);
        }
    }
}
