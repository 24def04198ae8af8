/*
 * Serializable node of a parsed layout: a tag, an id, a depth, string attributes and the tags of
 * its children. Children are held only as tag strings, not as nested nodes. Being Serializable
 * lets Layout values go through Parcel's generic value writing, as PieceCell does with its data
 * map.
 */
package com.mitara.handinhand.piece.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Layout implements Serializable {
    private String mTag;
    private String mId;
    /**
     * -1 marks a depth that was never set.
     */
    private int mDepth = -1;
    private Map<String, String> mAttrs = new HashMap<>();
    private List<String> mChilds = new ArrayList<>();

    public void setDepth(int depth) {
        mDepth = depth;
    }

    public int getDepth() {
        return mDepth;
    }

    /**
     * Null or empty tags are ignored, but duplicates are kept.
     */
    public void putChild(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            mChilds.add(tag);
        }
    }

    /**
     * Returns the live list, so changes made by callers alter this node.
     */
    public List<String> getChilds() {
        return mChilds;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void putAttr(String key, String value) {
        mAttrs.put(key, value);
    }

    /**
     * False both for a missing key and for a key stored with a null value.
     */
    public boolean hasAttr(String key) {
        return mAttrs.get(key) != null;
    }

    public String getAttr(String key) {
        return mAttrs.get(key);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getAttr() {
        return mAttrs;
    }

    @Override
    public String toString() {
        return "LayoutColumns{"
                + "mTag='" + mTag + '\''
                + ", mId='" + mId + '\''
                + ", mDepth='" + mDepth + '\''
                + ", mChilds='" + childs() + '\''
                + ", mAttrs=" + attrs()
                + '}';
    }

    /**
     * Each child is followed by " ; ", so children a and b print as "[a ; b ; ]".
     */
    private String childs() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<String> iterator = mChilds.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            sb.append(" ; ");
        }
        sb.append("]");
        return sb.toString();
    }

    private String attrs() {
        // Keys come out in HashMap iteration order, not insertion order.
        Set<String> keys = mAttrs.keySet();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<String> iterator = keys.iterator();
        String key = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            sb.append(key);
            sb.append(" - ");
            sb.append(mAttrs.get(key));
            sb.append(" ; ");
        }
        sb.append("]");
        return sb.toString();
    }
}
