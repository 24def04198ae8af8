/*
 * Turns a resource block into one PieceCell for each deviceColor element. A deviceType element
 * stores its device number, its layout name and all its attributes in fields. Each deviceColor
 * after it builds a cell from those fields plus its own color and attributes. Because the fields
 * outlive the element, a deviceColor uses whichever deviceType was read last. reset clears the
 * cells and the stored attributes but keeps the device type and layout value, and end does
 * nothing.
 */
package com.mitara.handinhand.piece.parse;

import com.mitara.handinhand.piece.Tag;
import com.mitara.handinhand.piece.attr.Attr;
import com.mitara.handinhand.piece.model.PieceCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * i.e. <br>
 * &lt;deviceType value ="0x103" layout="Linear"&gt;<br>
 *     ...<br>
 *     &lt;deviceColor value="0xff444444" ... /&gt;<br>
 *     ...<br>
 * &lt;/deviceType&gt;
 */

public class ResourceParse implements IParse<List<PieceCell>> {
    private static final String DEVICE_TYPE = "deviceType";
    private static final String LAYOUT = "layout";
    private static final String DEVICE_COLOR = "deviceColor";

    private static final String VALUE = "value";

    private List<PieceCell> mCells = new ArrayList<PieceCell>();

    private Map<String, String> mAttrs = new HashMap<String, String>();

    private int mDeviceType;
    private String mValue = "";

    @Override public Tag getTag() {
        return Tag.RESOURCE;
    }

    @Override public void reset() {
        mAttrs.clear();
        mCells.clear();
        // tag don't reset
    }

    @Override public List<PieceCell> get() {
        // Returns the field itself, not a copy, so the next reset empties the same list a caller
        // received.
        return mCells == null ? Collections.<PieceCell>emptyList() : mCells;
    }

    @Override public void start(XmlPullParser parser) {
        if (DEVICE_TYPE.equals(parser.getName())) {
            String type = parser.getAttributeValue(null, VALUE);
            // A missing value attribute gives device type 0.
            mDeviceType = getInt(type);
            mValue = parser.getAttributeValue(null, LAYOUT);
            int count = parser.getAttributeCount();
            for(int i = 0; i < count; i++) {
                String key = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                // Entries from an earlier deviceType in the same block stay until a later one
                // writes the same key.
                mAttrs.put(key, Attr.signValue(value));
            }
        } else if (DEVICE_COLOR.equals(parser.getName())) {
            PieceCell cell = new PieceCell();
            cell.setDevice(mDeviceType);
            cell.setTag(Tag.tag(getTag()));
            String color = parser.getAttributeValue(null, VALUE);
            cell.setColor(getInt(color));
            cell.setValue(mValue);

            Map<String, String> datas = new HashMap<String, String>();
            int count = parser.getAttributeCount();
            for(int i = 0; i < count; i++) {
                String key = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                datas.put(key, Attr.signValue(value));
            }

            // Added last, so deviceType attributes win on shared keys. If both elements carry
            // value, datas holds the deviceType's value, while the color still comes from the
            // deviceColor's own value.
            datas.putAll(mAttrs);
            cell.setDatas(datas);
            mCells.add(cell);
        }
    }


    /**
     * Decimal, or hex after "0x" ("0xff444444" gives that int's bits): null or out-of-range text
     * yields 0.
     */
    private int getInt(String value) {
        int number = 0;
        try {
            number = value.startsWith("0x") ? (int) Long.parseLong(value.substring(2), 16) : Integer.parseInt(value);
        } catch (Exception e) {
        }
        return number;
    }

    @Override public void end(XmlPullParser parser) {

    }
}
