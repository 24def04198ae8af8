/*
 * Saves layout cells into a content provider and reads them back into an in-memory cache keyed by
 * request url. execute upserts: it sends one batched update per cell, matched on device, color,
 * tag and value, then bulk-inserts the cells that no update reached. get returns the cached entry
 * if it verifies against the request. Otherwise it runs load, which queries through the request,
 * parses each row and caches any non-empty result. Layout-tagged cells use Layout map values and
 * all others use String, in both directions.
 */
package com.mitara.handinhand.piece.storage;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.piece.Tag;
import com.mitara.handinhand.piece.base.IRequest;
import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.model.Layout;
import com.mitara.handinhand.piece.model.PieceCell;
import com.mitara.handinhand.piece.model.XmlResult;
import com.mitara.handinhand.piece.util.PieceCellTranslateUtil;
import com.mitara.handinhand.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageEngine implements IStorageStrategy<XmlResult> {
    private Context mContext;
    /**
     * Keyed by request.url(). Only load writes it and only get reads it; entries are replaced but
     * never removed.
     */
    private Map<String, XmlResult> mCaches;
    private static final String TAG = "StorageEngine";
    public StorageEngine(Context context){
        this.mContext = context;
        this.mCaches = new HashMap<String, XmlResult>();
    }

    @Override
    public Boolean execute(IResult<XmlResult> result) {
        return insert(result);
    }

    private Boolean insert(IResult<XmlResult> result) {
        // Returns false only when context or result is missing; a failed batch still falls through
        // to the insert pass and returns true.
        if(mContext == null || result == null) {
            return false;
        }
        List<PieceCell> cells = result.get().getAllCells();
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Stays null if applyBatch throws, which makes the loop below insert every cell.
        ContentProviderResult[] results = null;

        for(PieceCell cell : cells){
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactMetaData.LAYOUT_URI);
            // The four columns identify a row; int device and color become strings by
            // concatenation, so device 3 is matched as "3".
            builder.withSelection("device = ? AND color = ? AND tag = ? AND value = ?",
                    new String[]{"" + cell.getDevice(), "" + cell.getColor(), cell.getTag(), cell.getValue()});
            // Cells tagged as layouts write their data map with Layout values. All other cells
            // write String values, as parse reads them back.
            builder.withValue("data", PieceCellTranslateUtil.toJson(cell,
                    Tag.LAYOUT == Tag.tag(cell.getTag()) ? Layout.class : String.class));
            operations.add(builder.build());
        }
        try {
            // applyBatch returns one result per operation in order, so results[i] belongs to
            // cells.get(i), and an update's count is the number of rows it changed.
            results = resolver.applyBatch(ContactMetaData.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        int size = cells.size();
        List<ContentValues> array = new ArrayList<ContentValues>();
        // cells that no existing row was updated for get inserted
        for(int i=0;i<size;i++){
            // A null or zero count means no row matched: with counts [1, 0, 1] for three cells,
            // only the second cell is inserted.
            if(results == null || results[i].count == null || results[i].count == 0) {
                PieceCell cell = cells.get(i);
                ContentValues values = new ContentValues();
                values.put("device",cell.getDevice());
                values.put("color",cell.getColor());
                values.put("tag",cell.getTag());
                values.put("value",cell.getValue());
                values.put("data",PieceCellTranslateUtil.toJson(cell,
                        Tag.LAYOUT == Tag.tag(cell.getTag()) ? Layout.class : String.class));
                array.add(values);
            }
        }
        if(!array.isEmpty()){
            resolver.bulkInsert(ContactMetaData.LAYOUT_URI, array.toArray(new ContentValues[array.size()]));
        }
        return true;
    }

    @Override
    public void load(Context context,IRequest request) {
        if(request == null) {
            return;
        }
        // The request builds its own query; a null request or cursor leaves the cache untouched.
        Cursor cursor = request.query(context.getContentResolver());
        if(cursor == null) {
            return;
        }
        List<PieceCell> cells = new ArrayList<PieceCell>();
        try {
            if(cursor.moveToFirst()) {
                do{
                    // Rows that parse cannot read come back null and are skipped instead of ending
                    // the load.
                    PieceCell cell = parse(cursor);
                    if(cell != null){
                        cells.add(cell);
                    }
                }while(cursor.moveToNext());
                // Nothing is cached for an empty result, so an earlier entry for the url stays in
                // place.
                if(!cells.isEmpty()){
                    XmlResult result = new XmlResult();
                    result.set(cells);
                    mCaches.put(request.url(), result);
                    LogUtil.d(TAG,"put result to cache:  " + request.url());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Picks the map value class from the tag column, then translates the data column; any
     * exception, such as a missing column from getColumnIndexOrThrow, yields null.
     */
    private PieceCell parse(Cursor cursor) {
        PieceCell cell = null;
        try {
            String tagStr = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
            String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
            if(Tag.LAYOUT == Tag.tag(tagStr)){
                cell = PieceCellTranslateUtil.from(data,Layout.class);
            }else {
                cell = PieceCellTranslateUtil.from(data,String.class);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return cell;
    }

    @Override
    public XmlResult get(Context context, IRequest request) {
        if(context == null || request == null) {
            return null;
        }
        XmlResult result = mCaches.get(request.url());
        // A cached result is reused only when verify accepts the request; otherwise the provider
        // is queried again.
        if(result != null && result.verify(request)) {
            return result;
        }else {
            load(context,request);
            // Returns what load left under the url: the new result, the earlier entry if load
            // cached nothing, or null.
            return mCaches.get(request.url());
        }
    }
}
