/*
 * Collects the cells returned for one request. It holds at most one layout cell and one resource
 * cell per device color, sorted by each cell's tag. It is Parcelable, writing the layout cell and
 * then the color map. verify decides whether it answers a request by checking for a resource of
 * that request's color.
 */
package com.mitara.handinhand.piece.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mitara.handinhand.piece.Tag;
import com.mitara.handinhand.piece.base.IRequest;
import com.mitara.handinhand.piece.base.IResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlResult implements IResult<XmlResult> {
    private PieceCell mLayout;
    private Map<Integer, PieceCell> mResource;

    public XmlResult() {
        mResource = new HashMap<>();
    }

    public void add(PieceCell cell) {
        if (cell == null) {
            return;
        }
        // Cells whose tag is neither layout nor resource are dropped. A later layout replaces an
        // earlier one, and a later resource of the same color replaces the earlier one.
        Tag tag = Tag.tag(cell.getTag());
        if (tag == Tag.LAYOUT) {
            mLayout = cell;
        } else if (tag == Tag.RESOURCE) {
            mResource.put(cell.getColor(), cell);
        }
    }

    public void add(List<PieceCell> cells) {
        if (cells != null) {
            for (PieceCell item : cells) {
                add(item);
            }
        }
    }

    /**
     * Delegates to add, so cells already held stay unless a new cell replaces them.
     */
    public void set(List<PieceCell> cells) {
        add(cells);
    }

    /**
     * Resources come first, in HashMap order, and the layout comes last when present.
     */
    public List<PieceCell> getAllCells() {
        List<PieceCell> all = new ArrayList<>();
        all.addAll(mResource.values());
        if (mLayout != null) {
            all.add(mLayout);
        }
        return all;
    }

    public List<PieceCell> getResult() {
        List<PieceCell> rets = new ArrayList<>();
        return rets;
    }

    /**
     * Unchecked: returns whatever cell was added with the layout tag.
     */
    public PieceCell<Layout> layout() {
        return mLayout;
    }

    public PieceCell<String> resource(int deviceColor) {
        return mResource.get(deviceColor);
    }

    @Override
    public boolean verify(IRequest request) {
        try {
            XmlRequest xmlRequest = (XmlRequest) request;
            //有背端资源返回true，否则返回false
            if (mResource.get(xmlRequest.getDeviceColor()) != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads in the same order writeToParcel writes: the layout cell, which may be null, then the
     * color map.
     */
    protected XmlResult(Parcel in) {
        mLayout = in.readParcelable(PieceCell.class.getClassLoader());
        mResource = in.readHashMap(PieceCell.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mLayout, 0);
        dest.writeMap(mResource);
    }


    @Override
    public XmlResult get() {
        return this;
    }

    public static final Creator<XmlResult> CREATOR = new Creator<XmlResult>() {
        @Override
        public XmlResult createFromParcel(Parcel in) {
            return new XmlResult(in);
        }

        @Override
        public XmlResult[] newArray(int size) {
            return new XmlResult[size];
        }
    };
}
