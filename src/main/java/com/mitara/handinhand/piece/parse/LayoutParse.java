/*
 * Builds one PieceCell from a layout block of XML. The block's own root tag sets the cell's device
 * and value, and each nested element becomes a Layout stored in the cell under its id. A stack of
 * open layouts is pushed in start and popped in end, and it links each element as a child of the
 * element that encloses it. An element with no id gets one made from its tag, its depth and a
 * per-depth count. reset must run before the first start call, because it creates the cell.
 */
package com.mitara.handinhand.piece.parse;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.mitara.handinhand.piece.Tag;
import com.mitara.handinhand.piece.attr.Attr;
import com.mitara.handinhand.piece.model.Layout;
import com.mitara.handinhand.piece.model.PieceCell;
import com.mitara.handinhand.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LayoutParse implements IParse<List<PieceCell>> {

    private static final String DEVICE_TYPE = "deviceType";
    private static final String VALUE = "value";
    private PieceCell mCell;

    private List<Layout> mStack = new ArrayList<Layout>();

    private SparseIntArray mDepthId = new SparseIntArray();

    @Override public Tag getTag() {
        return Tag.LAYOUT;
    }

    @Override public void reset() {
        mCell = new PieceCell();
        mCell.setTag(Tag.tag(getTag()));
        mStack.clear();
    }

    /**
     * Wraps the current cell in a one-element list; reset makes a new cell, so lists returned
     * earlier keep the old one.
     */
    @Override public List<PieceCell> get() {
        return Arrays.asList(mCell);
    }

    @Override public void start(XmlPullParser parser) {
        String name = parser.getName();
        if (Tag.tag(getTag()).equals(name)) {
            String type = parser.getAttributeValue(null, DEVICE_TYPE);
            String value = parser.getAttributeValue(null, VALUE);
            if (type != null) {
                try {
                    // A deviceType that is not a decimal integer leaves the cell's device
                    // unchanged.
                    mCell.setDevice(Integer.parseInt(type));
                } catch (NumberFormatException e) {
                }
            }
            if (value != null) {
                mCell.setValue(value);
            }
        } else {
            Layout layout = new Layout();
            // getDepth is 1 for the document's root element, so this depth is one less than the
            // pull parser's nesting level.
            int depth = parser.getDepth() - 1;
            layout.setDepth(depth);
            layout.setTag(name);
            parseAttr(parser, layout);

            // The id must be set before put and enterLayout, since both key on it. For example,
            // the first unnamed Linear element at depth 2 gets "Linear-2-0", because the count is
            // read before it is incremented below.
            if (TextUtils.isEmpty(layout.getId())) {
                layout.setId(getId(layout, depth));
            }
            mCell.put(layout.getId(), layout);
            // Counts every element at this depth, named ones too. If the first depth-2 element has
            // id "a", the next unnamed Linear there gets "Linear-2-1".
            mDepthId.put(depth, mDepthId.get(depth, 0) + 1);

            enterLayout(layout);
        }
    }

    private String getId(Layout layout, int depth) {
        return layout.getTag() + "-" + depth + "-"  + mDepthId.get(depth, 0);
    }

    @Override public void end(XmlPullParser parser) {
        outLayout();
    }

    /**
     * The top of the stack is the innermost open element, so the new layout is recorded as its
     * child before it becomes the new top.
     */
    private void enterLayout(Layout layout) {
        if (layout == null) return;
        if (mStack.isEmpty()) {
            mStack.add(layout);
        } else {
            mStack.get(mStack.size() - 1).putChild(layout.getId());
            mStack.add(layout);
        }
    }

    /**
     * The block's root tag is never pushed, so its end event arrives with nothing left to pop and
     * only logs.
     */
    private void outLayout() {
        if (mStack.isEmpty()) {
            LogUtil.d("LayoutParse", "outlayout error for size is empty");
            return;
        }
        mStack.remove(mStack.size() - 1);
    }

    private void parseAttr(XmlPullParser parser, Layout layout) {
        int size = parser.getAttributeCount();
        for (int i = 0; i < size; i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("id".equals(key)) {
                layout.setId(value);
            } else {
                // The id attribute is kept out of the attribute map, and every other attribute
                // goes through Attr.signValue.
                layout.putAttr(key, Attr.signValue(value));
            }
        }

    }
}
