/*
 * Parcelable record of one configuration entry: device and color numbers, a tag, a value and a map
 * of typed data. It remembers the class name of the first non-null data value it receives. When
 * the map is read back from a Parcel, that name picks the class loader used to rebuild the values.
 */
package com.mitara.handinhand.piece.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PieceCell<T> implements Parcelable {
    private int mDevice;
    private int mColor;
    private String mTag;
    private String mValue;
    /**
     * Class name of the data values. It stays empty until a non-null value is stored, and put and
     * setDatas do not change it afterwards.
     */
    private String mDataType = "";
    @Expose
    private Map<String, T> mDatas = new HashMap<>();
    private String mDatasCache = "";

    public  PieceCell() {
    }

    public int getDevice() {
        return mDevice;
    }

    public void setDevice(int device) {
        mDevice = device;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Null reads as an empty string, here and in getValue.
     */
    public String getTag() {
        return mTag == null ? "" : mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getValue() {
        return mValue == null ? "" : mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    /**
     * Shallow copy: adding or removing keys in the result leaves this cell untouched, but the
     * value objects are shared.
     */
    public Map<String, T> getDatas() {
        Map<String, T> clone = new HashMap<>();
        clone.putAll(mDatas);
        return clone;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it show up here.
     */
    public void setDatas(Map<String, T> datas) {
        mDatas = datas;
        updateDataType();
    }

    private void updateDataType() {
        if (TextUtils.isEmpty(mDataType)) {
            Set<Map.Entry<String, T>> datas = mDatas.entrySet();
            Iterator<Map.Entry<String, T>> iterator = datas.iterator();
            // Only the first entry in HashMap iteration order is checked. A null value there
            // leaves the type name empty even when later values are non-null.
            if (iterator.hasNext()) {
                T value = iterator.next().getValue();
                if (value != null) {
                    mDataType = value.getClass().getName();
                }
            }
        }
    }

    /**
     * Only the first non-null value sets the type name; later values of another class do not
     * change it.
     */
    public void put(String key, T value) {
        mDatas.put(key, value);
        if (value != null && TextUtils.isEmpty(mDataType)) {
            mDataType = value.getClass().getName();
        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. If the type name cannot
     * be loaded (an empty cell has none), the map is read with this class's loader.
     */
    protected PieceCell(Parcel in) {
        mDevice = in.readInt();
        mColor = in.readInt();
        mTag = in.readString();
        mValue = in.readString();
        mDataType = in.readString();
        ClassLoader loader = PieceCell.class.getClassLoader();
        try {
            Class<?> clazz = Class.forName(mDataType);
            loader = clazz.getClassLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // readHashMap needs this loader to rebuild Parcelable or Serializable values of app
        // classes.
        mDatas = in.readHashMap(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDevice);
        dest.writeInt(mColor);
        dest.writeString(mTag);
        dest.writeString(mValue);
        dest.writeString(mDataType);
        // Values go through Parcel's generic value writing, so each must be a supported type such
        // as String, Parcelable or Serializable, or writing throws.
        dest.writeMap(mDatas);
    }

    public static final Creator<PieceCell> CREATOR = new Creator<PieceCell>() {
        @Override
        public PieceCell createFromParcel(Parcel in) {
            return new PieceCell(in);
        }

        @Override
        public PieceCell[] newArray(int size) {
            return new PieceCell[size];
        }
    };
}
