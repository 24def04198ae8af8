/*
 * Describes one configuration lookup by client device type, device color and file tag. It builds a
 * remote config address from the server and client device types. It also queries the local layout
 * provider for the matching layout cell and for the resource cell of its color.
 */
package com.mitara.handinhand.piece.model;

import android.content.ContentResolver;
import android.database.Cursor;

import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.device.DeviceType;
import com.mitara.handinhand.piece.Tag;
import com.mitara.handinhand.piece.base.IRequest;

public class XmlRequest implements IRequest {

    /**
     * Fills the last slot of the config address.
     */
    private static final String REQUEST_VERSION = "0";

    private int mDeviceColor;
    private int mClientDeviceType;
    private String mFileTag;

    @Override
    public String url() {
        int serverDeviceType = DeviceType.getDeviceType();
        int clientDeviceType = mClientDeviceType;
        return String.format("https://config.vendor.example/config/handinhand_%s_%s_%s.json",
                serverDeviceType, clientDeviceType, REQUEST_VERSION);
    }

    @Override
    public Cursor query(ContentResolver resolver) {
        // A null resolver gives a null cursor rather than an exception.
        if (resolver == null) {
            return null;
        }
        // AND binds tighter than OR, so the tag test reads as tag = layout OR (tag = resource AND
        // color = c). Layout rows therefore match any color, resource rows only this color, and
        // both must match the device and the file tag.
        String where = "device = ? AND value = ? AND (tag = ? OR tag = ? AND color = ?)";
        // The argument order must follow the placeholder order in where.
        String[] selectionArgs = new String[]{
                String.valueOf(mClientDeviceType),
                mFileTag,
                Tag.tag(Tag.LAYOUT),
                Tag.tag(Tag.RESOURCE),
                String.valueOf(mDeviceColor)
        };
        return resolver.query(ContactMetaData.LAYOUT_URI, null, where, selectionArgs, null);
    }

    public void setDeviceType(int device) {
        mClientDeviceType = device;
    }

    public void setDeviceColor(int deviceColor) {
        mDeviceColor = deviceColor;
    }

    public void setFileTag(String tag) {
        mFileTag = tag;
    }

    public int getDeviceColor() {
        return mDeviceColor;
    }

    public int getDeviceType() {
        return mClientDeviceType;
    }

}
