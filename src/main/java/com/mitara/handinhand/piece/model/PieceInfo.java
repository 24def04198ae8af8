/*
 * Reads device geometry numbers for one device color from the matching resource cell of an
 * XmlResult. A field stays 0 when the result, the cell or its key is missing, or when the stored
 * value is not a number.
 */
package com.mitara.handinhand.piece.model;

import java.util.Map;

public class PieceInfo {
    private int mDeviceColor;
    //设备宽
    private int mDeviceWidth;
    //设备高

    private int mDeviceHeight;
    private int mDesktopMarginTop;
    private int mTouchHeightAbove;
    private int mTouchLeft;

    public PieceInfo(int deviceColor, XmlResult result) {
        mDeviceColor = deviceColor;
        if (result == null) {
            return;
        }
        // Resource cells are kept per color, so this picks the one whose color equals deviceColor.
        PieceCell<String> resourceData = result.resource(deviceColor);
        if (resourceData == null) {
            return;
        }

        Map<String, String> datas = resourceData.getDatas();
        if (datas == null) {
            return;
        }
        // Values are parsed as floats and truncated, so "12.8" gives 12.
        mDeviceWidth = getAttr("dw", datas);
        mDeviceHeight = getAttr("dh", datas);
        mDesktopMarginTop = getAttr("dmt", datas);
        mTouchHeightAbove = getAttr("tha", datas);
        mTouchLeft = getAttr("tl", datas);
    }

    private int getAttr(String key, Map<String, String> datas) {
        float ret = 0.0f;
        try {
            ret = Float.parseFloat(datas.get(key));
        } catch (Exception e) {
            ret = 0.0f;
        }
        return (int) ret;
    }

    public int getDeviceWidth() {
        return mDeviceWidth;
    }

    public int getDeviceHeight() {
        return mDeviceHeight;
    }

    public int getDesktopMarginTop() {
        return mDesktopMarginTop;
    }

    public int getTouchHeightAbove() {
        return mTouchHeightAbove;
    }

    public int getTouchLeft() {
        return mTouchLeft;
    }

}
