/*
 * Resolves a request server-first with a local-cache fallback; a step whose strategy was never
 * registered yields null. A fresh server result is stored on a background thread, and when neither
 * source gives a result the saved layout MD5 for the request URL is reset to empty.
 */
package com.mitara.handinhand.piece;

import android.content.Context;
import android.os.AsyncTask;

import com.mitara.handinhand.piece.base.IRequest;
import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.base.IStrategy;
import com.mitara.handinhand.piece.storage.IStorageStrategy;
import com.mitara.handinhand.piece.util.PieceUtil;

class PieceSync {
    private IStrategy<IResult, String> mParse;
    private IStrategy<String, IRequest> mServer;
    private IStorageStrategy mStorage;

    public void registerParseStrategy(IStrategy<IResult, String> parse) {
        mParse = parse;
    }

    public void registerServerStrategy(IStrategy<String, IRequest> server) {
        mServer = server;
    }

    public void registerStorageStrategy(IStorageStrategy storage) {
        mStorage = storage;
    }

    /**
     * fromServer runs on the caller's thread, so load waits for whatever the server and parse
     * strategies do before returning.
     */
    public IResult load(Context context, IRequest request) {
        IResult result = fromServer(request);
        if (null == result) {
            result = fromLocalCache(context, request);
        } else {
            saveServerResultAsync(context, result, request);
        }
        if (result == null) {
            PieceUtil.saveLayoutMd5(request.url(), "");
        }
        return result;
    }

    private IResult fromServer(IRequest request) {
        if (null != mServer && null != mParse) {
            // The raw server output goes straight to the parser; a null parse sends load to the
            // cache.
            return mParse.execute(mServer.execute(request));
        }
        return null;
    }

    private IResult fromLocalCache(Context context, IRequest request) {
        if (null == mStorage) {
            return null;
        }
        return mStorage.get(context, request);
    }

    private void saveServerResultAsync(final Context context, final IResult result,
            final IRequest request) {
        if (null == mStorage) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because registerStorageStrategy may replace the
                // field before the task runs.
                if (mStorage != null) {
                    // The storage answer is cast to Boolean: only true records the URL's MD5,
                    // while null or false leaves it; load runs either way.
                    Boolean isSave = (Boolean) mStorage.execute(result);
                    mStorage.load(context, request);
                    if (isSave != null && isSave) {
                        PieceUtil.saveLayoutMd5(request.url());
                    }
                }
            }
        });
    }
}
