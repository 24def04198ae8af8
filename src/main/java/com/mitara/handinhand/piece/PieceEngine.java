/*
 * Facade for loading layout descriptions and applying them to views. Build gathers optional parse,
 * server and storage strategies, substitutes XMLParseEngine, ServerEngine or StorageEngine for any
 * left unset, registers them with a private PieceSync and stores the context; load then delegates
 * to that PieceSync. Event calls go to the process-wide EventEngine singleton and layout goes to
 * Attr.layout, so every engine shares one event registry.
 */
package com.mitara.handinhand.piece;

import android.content.Context;
import android.view.View;

import com.mitara.handinhand.piece.attr.Attr;
import com.mitara.handinhand.piece.base.IEvent;
import com.mitara.handinhand.piece.base.IRequest;
import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.event.EventEngine;
import com.mitara.handinhand.piece.model.Layout;
import com.mitara.handinhand.piece.parse.ParseStrategy;
import com.mitara.handinhand.piece.parse.XMLParseEngine;
import com.mitara.handinhand.piece.server.ServerEngine;
import com.mitara.handinhand.piece.server.ServerStrategy;
import com.mitara.handinhand.piece.storage.IStorageStrategy;
import com.mitara.handinhand.piece.storage.StorageEngine;

import java.util.Map;

public class PieceEngine {
    public static class Build {
        private Context mContext;
        private ParseStrategy mParse;
        private ServerStrategy mServer;
        private IStorageStrategy mStorage;

        public Build(Context context) {
            mContext = context;
        }

        public Build parse(ParseStrategy parse) {
            mParse = parse;
            return this;
        }
        
        public Build server(ServerStrategy server) {
            mServer = server;
            return this;
        }
        
        public Build storage(IStorageStrategy storage) {
            mStorage = storage;
            return this;
        }

        public PieceEngine build() {
            PieceEngine engine = new PieceEngine();
            // Defaults are written back into the builder's fields, so calling build() again reuses
            // these same strategy instances across engines.
            mParse = null == mParse ? new XMLParseEngine() : mParse;
            mServer = null == mServer ? new ServerEngine() : mServer;
            mStorage = null == mStorage ? new StorageEngine(mContext) : mStorage;
            engine.registerParseStrategy(mParse);
            engine.registerServerStrategy(mServer);
            engine.registerStorageStrategy(mStorage);
            // The context stored here is the one load passes to PieceSync; init is public, so a
            // later call changes it for every following load.
            engine.init(mContext);
            return engine;
        }
    }

    /**
     * Private, so engines come only from Build.build().
     */
    private PieceEngine() {
    }

    private PieceSync mSync = new PieceSync();
    private Context mContext;

    private void registerParseStrategy(ParseStrategy parse) {
        mSync.registerParseStrategy(parse);
    }

    private void registerServerStrategy(ServerStrategy server) {
        mSync.registerServerStrategy(server);
    }

    private void registerStorageStrategy(IStorageStrategy storage) {
        mSync.registerStorageStrategy(storage);
    }

    public void init(Context context) {
        mContext = context;
    }

    public IResult load(IRequest request) {
        // Returns null when neither the server nor the local cache yields a result.
        return null != mSync ? mSync.load(mContext, request) : null;
    }

    public void registerEvent(int id, IEvent event) {
        EventEngine.getInstance().register(id, event);
    }
    
    public void unRegisterEvent(int id) {
        EventEngine.getInstance().unRegister(id);
    }
    
    public void executeEvent(String code) {
        EventEngine.getInstance().execute(code);
    }
    
    public void layout(View root, Layout layout, Map<String, String> resource) {
        Attr.layout(root, layout, resource);
    }
}
