/*
 * Fetches layout XML over HTTP with OkHttp, or reads it from the app's assets by name. execute
 * first downloads a JSON descriptor and compares its md5 with the one PieceUtil holds for that
 * URL. Only when the md5 differs does it download the XML from the descriptor's uri. response does
 * one blocking GET, then returns the body text or maps it with Gson, and it closes the response
 * whether the call succeeds or not. Because the network calls block, execute belongs off Android's
 * main thread.
 */
package com.mitara.handinhand.piece.server;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.piece.base.IRequest;
import com.mitara.handinhand.piece.util.PieceUtil;
import com.mitara.handinhand.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <b>1, LOCAL: </b> assets, file name "x_x.xml" <br>
 * <b>2, PRODUCT: </b> use okhttp3 to grab data from web
 */
public class ServerEngine implements ServerStrategy {

    private static final String TAG = "ServerEngine";
    /**
     * Gson target for the descriptor; SerializedName maps the JSON keys md5, version, update_time
     * and uri onto these fields, and only md5 and uri are read here.
     */
    private class WhiteAppLink {
        @SerializedName("md5")
        String mMd5;
        @SerializedName("version")
        String mVersion;
        @SerializedName("update_time")
        String mUpdateTime;
        @SerializedName("uri")
        String uri;
    }


    public static final boolean IS_LOCAL_FOR_DEBUG = false;

    /**
     * One client for each engine, reused for both fetches.
     */
    private OkHttpClient mOkHttpClient;

    public ServerEngine() {
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * Two fetches: a JSON descriptor from request.url(), then the XML from its uri. Returns ""
     * when there is nothing new or the descriptor cannot be read, and null when the second fetch
     * fails.
     */
    @Override public String execute(IRequest request) {
        if (request == null) {
            return "";
        }
        if (request != null){
            String url = request.url();
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            WhiteAppLink whiteAppLink = response(url, WhiteAppLink.class);
            if (whiteAppLink != null && !TextUtils.isEmpty(whiteAppLink.uri)) {
                // An empty stored md5 never matches, so the first call for a URL always downloads
                // the XML.
                String last = PieceUtil.getLayoutMd5(url);
                if (!TextUtils.isEmpty(last) && last.equals(whiteAppLink.mMd5)) {
                    LogUtil.d(TAG, "md5 is same and not pull again");
                    return "";
                } else {
                    // Held in memory only: PieceSync writes it to preferences once the downloaded
                    // layout is parsed and saved, so a failed download is tried again next call.
                    PieceUtil.putLayoutMd5(url, whiteAppLink.mMd5);
                    return readFromCloudServer(whiteAppLink.uri);
                }
            } else {
                // Also reached when the descriptor fetch or JSON mapping failed; whiteAppLink is
                // then null and logs as "null".
                LogUtil.d(TAG, "layout url is empty " + whiteAppLink);
            }

        }
        return "";
    }

    public String readFromCloudServer(String url) {
        return response(url, String.class);
    }

    public String readFromAssets(int app, int deviceType) {
        // Stays empty when the asset is missing or unreadable, since every exception in the try is
        // swallowed.
        String ret = "";
        InputStream is = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // For example, app 2 and deviceType 259 open "2_259.xml"; Locale.ENGLISH keeps the
            // digits ASCII whatever the device locale.
            String name = String.format(Locale.ENGLISH, "%d_%d.xml", app, deviceType);
            is = HIHApp.getInstance().getAssets().open(name);
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Bytes are gathered first and decoded once as UTF-8, so multibyte characters are
            // never split.
            int nextByte = -1;
            while ((nextByte = is.read()) != -1) {
                byteArrayOutputStream.write(nextByte);
            }
            ret = byteArrayOutputStream.toString("utf-8");
        } catch (Exception e) {
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
    private <T> T response(String url, Class<T> clz) {
        Response response = null;
        try {
            Request request = new Request.Builder()
            .url(url).build();
            // Synchronous: the calling thread waits for the whole exchange.
            response = mOkHttpClient.newCall(request).execute();

            // A non-2xx status gives null, which execute turns into "" for the descriptor and
            // passes on as null for the XML.
            if (response == null || !response.isSuccessful()) {
                return null;
            }
            // string() reads the whole body into memory, and it can be read only once.
            String result = response.body().string();
            LogUtil.d(TAG, "sync server source from server[" + url + "]" + " [result: " + result + "]");

            // Asking for String returns the raw body; any other class is mapped by Gson, and
            // malformed JSON is caught below, giving null.
            return clz == String.class ? (T) result : new Gson().fromJson(result, clz);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                // Runs in finally, so the connection is released on the early return for a failed
                // status too.
                response.body().close();
                response.close();
            }
        }
        return null;
    }
}
