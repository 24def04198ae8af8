/*
 * Applies a parsed XML layout description to existing views. The constructor takes the layout
 * cells and the resource cell for one system version from an XmlResult. layout() then lays out
 * each target view whose key is in the layout data through the app's piece engine, and passes
 * children marked as newly added to the target as a KeyRelativeLayout, which builds them.
 */
package com.mitara.handinhand.device;

import android.view.View;

import com.mitara.handinhand.HIHApp;
import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.model.Layout;
import com.mitara.handinhand.piece.model.PieceCell;
import com.mitara.handinhand.piece.model.XmlResult;
import com.mitara.handinhand.widget.KeyRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceLayout {

    private static final String ADD_TYPE = "addType";
    private static final String NEW = "new";
    private PieceCell<Layout> mLayout;
    private PieceCell<String> mResource;
    private XmlResult mResult;
    private Map<String, View> mTargets;

    public DeviceLayout(int sysVerType, IResult result, Map<String, View> targets) {
        // With no result every field stays null, so isAvailable returns false and layout does
        // nothing.
        if(result == null) return;
        // The result must wrap an XmlResult; any other type throws ClassCastException here.
        mResult = (XmlResult) result.get();
        mLayout = mResult.layout();
        mResource = mResult.resource(sysVerType);
        mTargets = targets;
    }

    public boolean isAvailable() {
        return mLayout != null && mResource != null;
    }

    public boolean layout() {
        if (isAvailable()) {
            if (mTargets != null) {
                // Iteration runs over the original key set while removals hit only this copy,
                // which avoids ConcurrentModificationException.
                Map<String, Layout> newLayout = new HashMap<>();
                newLayout.putAll(mLayout.getDatas());
                for (String key : mLayout.getDatas().keySet()) {
                    View target = mTargets.get(key);
                    if (target == null) {
                        continue;
                    }
                    final Layout datas = newLayout.get(key);
                    // A null entry means an earlier parent already claimed this key as a new
                    // child; both that case and a direct new entry are left for the parent's
                    // initKeyView.
                    if (datas == null || NEW.equals(datas.getAttr(ADD_TYPE))) {
                        continue;
                    }
                    HIHApp.getInstance().getPieceEngine().layout(target, datas, mResource.getDatas());
                    List<Layout> childs = getNewChilds(datas, newLayout);
                    if (!childs.isEmpty()) {
                        try {
                            ((KeyRelativeLayout) target).initKeyView(childs, mResource.getDatas());
                        } catch (ClassCastException cce) {
                            cce.printStackTrace();
                        }
                    }
                }
                // True once the layout ran, even if no key matched a target.
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each collected child from the shared map, so a duplicate child ID or one claimed by
     * another parent is returned only once.
     */
    private List<Layout> getNewChilds(Layout layout, Map<String, Layout> all) {
        List<Layout> newLayouts = new ArrayList<>();
        List<String> childsId = layout.getChilds();
        if (childsId != null && !childsId.isEmpty()) {
            for(String child : layout.getChilds()) {
                Layout childLayout = all.get(child);
                if (childLayout != null) {
                    if (NEW.equals(childLayout.getAttr(ADD_TYPE))) {
                        newLayouts.add(childLayout);
                        all.remove(child);// 排除动态增加的元素，一会还需要
                    }
                }
            }
        }
        return newLayouts;
    }
}
