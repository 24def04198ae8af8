package com.mitara.handinhand.piece.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.mitara.handinhand.HIHApp;

import java.util.HashMap;
import java.util.Map;

public class PieceUtil {

    public static boolean isMain(){
        return Looper.getMainLooper() == Looper.myLooper();
    }
    private static final String LAYOUT = "layout";

    /**
     * Holds an md5 per url in memory only. It reaches preferences only when
     * saveLayoutMd5(url) is called.
     */
    private static Map<String, String> mCacheMd5 = new HashMap<>();

    /**
     * Returns an empty string when nothing has been saved for the url.
     */
    static public String getLayoutMd5(String url) {
        SharedPreferences sp = HIHApp.getInstance().getSharedPreferences(LAYOUT
                , Context.MODE_PRIVATE);
        return sp.getString(url, "");
    }

    static public void saveLayoutMd5(String url, String localMd5) {
        SharedPreferences sp = HIHApp.getInstance().getSharedPreferences(LAYOUT
                , Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(url, localMd5);
        edit.apply();
    }

    /**
     * Does nothing unless a non-empty md5 was put for the url.
     */
    static public void saveLayoutMd5(String url) {
        String md5 = mCacheMd5.get(url);
        if (!TextUtils.isEmpty(md5)) {
            saveLayoutMd5(url, md5);
        }
    }

    static public void putLayoutMd5(String url, String md5) {
        mCacheMd5.put(url, md5);
    }
}
