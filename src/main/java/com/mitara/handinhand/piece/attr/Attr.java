/*
 * Applies a Layout's attribute map to an existing view. layout copies the attributes and resources
 * into an AttrRes, then for each attribute name calls the handler found in a static table, or a
 * no-op for unknown names. Handlers read through AttrRes.get, which removes what it reads, so a
 * handler covering several names does its work on the first of them and finds empty values on
 * later calls; this makes the unordered iteration harmless. Values prefixed "rs/" are resolved
 * through the resource map, and the untouched caller map then goes to EventEngine.
 */
package com.mitara.handinhand.piece.attr;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.mitara.handinhand.piece.Sign;
import com.mitara.handinhand.piece.event.EventEngine;
import com.mitara.handinhand.piece.model.Layout;
import com.mitara.handinhand.utils.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Attr {

    /**
     * Keys expected in a Layout's attribute map, spelled like the matching Android XML attributes.
     */
    public static final String LAYOUT_WIDTH = "layout_width";
    public static final String LAYOUT_HEIGHT = "layout_height";
    public static final String LAYOUT_MARGIN_LEFT = "layout_marginLeft";
    public static final String LAYOUT_MARGIN_TOP = "layout_marginTop";
    public static final String LAYOUT_MARGIN_RIGHT = "layout_marginRight";
    public static final String LAYOUT_MARGIN_BOTTOM = "layout_marginBottom";
    public static final String LAYOUT_CENTER_IN_PARENT = "layout_centerInParent";
    public static final String LAYOUT_CENTER_HORIZONTAL = "layout_centerHorizontal";
    public static final String LAYOUT_CENTER_VERTICAL = "layout_centerVertical";
    public static final String LAYOUT_ALIGN_PARENT_LEFT = "layout_alignParentLeft";
    public static final String LAYOUT_ALIGN_PARENT_TOP = "layout_alignParentTop";
    public static final String LAYOUT_ALIGN_PARENT_RIGHT = "layout_alignParentRight";
    public static final String LAYOUT_ALIGN_PARENT_BOTTOM = "layout_alignParentBottom";
    public static final String LAYOUT_ALIGN_PARENT_START = "layout_alignParentStart";
    public static final String LAYOUT_ALIGN_PARENT_END = "layout_alignParentEnd";

    public static final String TRANSLATION_X = "translationX";
    public static final String TRANSLATION_Y = "translationY";

    public static final String VISIBILITY = "visibility";

    public static final String BACKGROUND = "background";

    public static final String TEXT = "text";
    public static final String TEXT_COLOR = "textColor";
    public static final String TEXT_SIZE = "textSize";

    public static final String ID = "id";

    public static final String SCAL_X = "scaleX";
    public static final String SCAL_Y = "scaleY";


    /**
     * The only values addRule acts on; matching is exact and case-sensitive.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Handler per attribute name, filled only by the static block below; names that share a
     * handler must all be read inside it, since it is invoked once per name.
     */
    private static Map<String, IAttr> mAttrs = new HashMap<String, IAttr>();

    static {
        mAttrs.put(LAYOUT_WIDTH, AttrCell.layoutWHAttr);
        mAttrs.put(LAYOUT_HEIGHT, AttrCell.layoutWHAttr);

        mAttrs.put(LAYOUT_MARGIN_LEFT, AttrCell.marginAttr);
        mAttrs.put(LAYOUT_MARGIN_TOP, AttrCell.marginAttr);
        mAttrs.put(LAYOUT_MARGIN_RIGHT, AttrCell.marginAttr);
        mAttrs.put(LAYOUT_MARGIN_BOTTOM, AttrCell.marginAttr);

        mAttrs.put(TRANSLATION_X, AttrCell.translationAttr);
        mAttrs.put(TRANSLATION_Y, AttrCell.translationAttr);

        mAttrs.put(LAYOUT_ALIGN_PARENT_LEFT, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_ALIGN_PARENT_TOP, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_ALIGN_PARENT_RIGHT, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_ALIGN_PARENT_BOTTOM, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_ALIGN_PARENT_START, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_ALIGN_PARENT_END, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_CENTER_HORIZONTAL, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_CENTER_VERTICAL, AttrCell.layoutAlignParentAttr);
        mAttrs.put(LAYOUT_CENTER_IN_PARENT, AttrCell.layoutAlignParentAttr);

        mAttrs.put(VISIBILITY, AttrCell.visibleAttr);

        mAttrs.put(BACKGROUND, AttrCell.bgAttr);

        mAttrs.put(SCAL_X, AttrCell.scalAttr);
        mAttrs.put(SCAL_Y, AttrCell.scalAttr);
    }
    
    /**
     * Returns at once for a null view, a null layout or an empty attribute map; a null resource
     * map is allowed and leaves every "rs/" value unresolved, which handlers treat as absent.
     */
    public static void layout(View root, Layout described, Map<String, String> resource) {
        if (null == root || null == described) {
            return;
        }
        Map<String, String> attrs = described.getAttr();
        if (null == attrs || attrs.isEmpty()) {
            return;
        }

        AttrRes res = new AttrRes(attrs, resource);
        // Keys are copied and AttrRes holds its own value copy, so the removals handlers make
        // never reach the caller's map.
        Set<String> names = new HashSet<String>();
        names.addAll(attrs.keySet());
        for (String attr : names) {
            String attrValue = attrs.get(attr);
            // This checks the caller's map, not AttrRes, so a sibling name already consumed still
            // dispatches; its handler then just reads empty strings.
            if (null != attrValue) {
                Attr.get(attr).layout(root, res);
            }
        }
        
        // Runs after every handler and receives the complete caller map, including names the
        // handlers consumed.
        EventEngine.getInstance().execute(root, attrs);
    }

    public static String signValue(String value) {
        return AttrConvertEngine.sign(value);
    }

    /**
     * Names without a table entry, such as text, textColor, textSize and id, get the no-op
     * handler, so dispatch never hits null.
     */
    private static IAttr get(String name) {
        IAttr attr = mAttrs.get(name);
        return null == attr ? AttrCell.defaultAttr : attr;
    }
    
    /**
     * Per-call working copy of attributes and resources. Reads through get are destructive, which
     * is what lets one handler cover several names.
     */
    private static class AttrRes {
        private static final String RS = "rs/";

        private Map<String, String> attrs = new HashMap<String, String>();
        private Map<String, String> resource = new HashMap<String, String>();

        public AttrRes(Map<String, String> attr, Map<String, String> resource) {
            if (null != attr) {
                this.attrs.putAll(attr);
            }
            if (null != resource) {
                this.resource.putAll(resource);
            }
        }

        /**
         * Returns "" for a missing, empty or already-read name. Example: with background =
         * "rs/btn" and resource btn = "x", the first get returns "x" and the next returns "".
         */
        public String get(String attrName) {
            String value = this.attrs.get(attrName);
            this.attrs.remove(attrName);
            if (TextUtils.isEmpty(value)) {
                return "";
            }
            if (value.startsWith(RS)) {
                // replace strips every "rs/", not just the prefix, so "rs/a/rs/b" looks up "a/b";
                // a missing resource gives null, which callers check with TextUtils.isEmpty.
                return this.resource.get(value.replace(RS, ""));
            }
            return value;
        }

        /**
         * Non-destructive and unresolved: "rs/btn" gives "btn", a literal value comes back as is,
         * and a missing or already-consumed name gives "".
         */
        public String attr(String attrName) {
            String value = this.attrs.get(attrName);
            return TextUtils.isEmpty(value) ? "" : value.replace(RS, "");
        }

        /**
         * Lookup by bare resource name; null when absent.
         */
        public String res(String name) {
            return this.resource.get(name);
        }
    }

    private static class AttrCell {

        /**
         * Fallback for names with no entry in the table; does nothing.
         */
        public static final IAttr defaultAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(View root, AttrRes attr) {
            }
        };

        /**
         * Sets the background from a URL or a decimal resource id. With a URL and a non-empty
         * pressed image, StateEmit builds a state list; otherwise Glide loads the single image.
         */
        public static final IAttr bgAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(final View root, final AttrRes attr) {
                if (null == root || null == attr) {
                    return;
                }
                // Must be read before get removes the entry; it yields the unresolved resource
                // name used for the pressed-image key.
                String bg = attr.attr(BACKGROUND);
                String realBg = attr.get(BACKGROUND);
                // Also covers an "rs/" name missing from the resource map.
                if (TextUtils.isEmpty(realBg)) {
                    return;
                }
                // Looks up the name plus "_pre" in resources: for "rs/btn" the key is "btn_pre".
                // For a literal value the key is that value with "_pre" appended.
                String press = press(bg, attr);
                // Any value beginning with "http" counts as a URL, and only this branch uses the
                // pressed image, so a resource id never gets a pressed state.
                if (realBg.startsWith("http")) {
                    if (TextUtils.isEmpty(press)) {
                        LogUtil.d("layout1",realBg);
                        // The load follows the view's screen: the callback sets the background
                        // when the load finishes, even after layout has returned, unless the
                        // screen was destroyed first.
                        Glide.with(root.getContext()).load(realBg).into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                root.setBackground(resource);
                            }
                        });
                    } else {
                        new StateEmit(root, realBg, press).load();
                    }
                } else {
                    try {
                        // Anything that is not an int, or an id the view cannot load, throws into
                        // the empty catch and leaves the background unchanged.
                        int resid = Integer.parseInt(realBg);
                        root.setBackgroundResource(resid);
                    } catch (Exception e) {
                        
                    }
                }
            }
            
            private String press(String key, AttrRes attr) {
                return null == attr ? "" : attr.res(key + Sign.BACKGROUND_PRESSED);
            }
        };

        public static final IAttr visibleAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(View root, AttrRes attr) {
                if (null == root || null == attr) {
                    return;
                }
                
                String visibility = attr.get(VISIBILITY);
                if (TextUtils.isEmpty(visibility)) {
                    return;
                }
                root.setVisibility(AttrConvertEngine.string2Visible(visibility));
            }
        };

        public static final IAttr layoutWHAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(View root, AttrRes attr) {
                if (null == root || null == attr) {
                    return;
                }

                // Both sizes are consumed on the first call, so the call for the sibling name
                // reads two empty strings and only re-applies the same params.
                String width = attr.get(LAYOUT_WIDTH);
                String height = attr.get(LAYOUT_HEIGHT);
                // The view must already have layout params, normally given by its parent; they are
                // edited in place.
                ViewGroup.LayoutParams param = root.getLayoutParams();

                if (!TextUtils.isEmpty(width)) {
                    param.width = AttrConvertEngine.string2Int(width);
                }

                if (!TextUtils.isEmpty(height)) {
                    param.height = AttrConvertEngine.string2Int(height);
                }
                // Reassigning the params makes the view request a new layout with the new size.
                root.setLayoutParams(param);
            }
        };

        public static final IAttr marginAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(View root, AttrRes attr) {
                if (null == root || null == attr) {
                    return;
                }

                // The params must be MarginLayoutParams; any other kind throws ClassCastException
                // out of layout, since only layoutAlignParentAttr catches it.
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) root
                        .getLayoutParams();
                // All four margins are consumed here on the first of the four dispatches; each may
                // be set alone.
                String left = attr.get(LAYOUT_MARGIN_LEFT);
                String top = attr.get(LAYOUT_MARGIN_TOP);
                String right = attr.get(LAYOUT_MARGIN_RIGHT);
                String bottom = attr.get(LAYOUT_MARGIN_BOTTOM);

                if (!TextUtils.isEmpty(left)) {
                    param.leftMargin = AttrConvertEngine.string2Int(left);
                }

                if (!TextUtils.isEmpty(top)) {
                    param.topMargin = AttrConvertEngine.string2Int(top);
                }

                if (!TextUtils.isEmpty(right)) {
                    param.rightMargin = AttrConvertEngine.string2Int(right);
                }

                if (!TextUtils.isEmpty(bottom)) {
                    param.bottomMargin = AttrConvertEngine.string2Int(bottom);
                }
            }
        };

        public static final IAttr translationAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(View root, AttrRes attr) {
                if (null == root || null == attr) {
                    return;
                }

                String x = attr.get(TRANSLATION_X);
                String y = attr.get(TRANSLATION_Y);
                // Each axis is applied independently when present.
                if (!TextUtils.isEmpty(x)) {
                    root.setTranslationX(AttrConvertEngine.string2Float(x));
                }

                if (!TextUtils.isEmpty(y)) {
                    root.setTranslationY(AttrConvertEngine.string2Float(y));
                }
            }
        };

        public static final IAttr scalAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(View root, AttrRes attr) {
                // scaleY is applied only together with scaleX; scaleY alone is consumed and
                // ignored, and scaleX alone leaves scaleY as it is.
                String scaleX = attr.get(SCAL_X);
                String scaleY = attr.get(SCAL_Y);
                if (!TextUtils.isEmpty(scaleX)) {
                    root.setScaleX(AttrConvertEngine.string2Float(scaleX));
                    if (!TextUtils.isEmpty(scaleY)) {
                        root.setScaleY(AttrConvertEngine.string2Float(scaleY));
                    }
                }
            }
        };

        /**
         * Covers all nine RelativeLayout alignment and centering names; the first dispatched one
         * reads and consumes them all.
         */
        public static final IAttr layoutAlignParentAttr = new IAttr<AttrRes>() {
            @Override
            public void layout(View root, AttrRes attr) {
                try {
                    // If the parent is not a RelativeLayout this cast fails before any name is
                    // read, so nothing is consumed and each dispatched alignment name logs the
                    // same ClassCastException.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.getLayoutParams();

                    String alignParentLeft = attr
                            .get(LAYOUT_ALIGN_PARENT_LEFT);
                    String alignParentTop = attr.get(LAYOUT_ALIGN_PARENT_TOP);
                    String alignParentRight = attr
                            .get(LAYOUT_ALIGN_PARENT_RIGHT);
                    String alignParentBottom = attr
                            .get(LAYOUT_ALIGN_PARENT_BOTTOM);
                    String alignParentStart = attr
                            .get(LAYOUT_ALIGN_PARENT_START);
                    String alignParentEnd = attr.get(LAYOUT_ALIGN_PARENT_END);

                    String centerHorizontal = attr
                            .get(LAYOUT_CENTER_HORIZONTAL);
                    String centerVertical = attr.get(LAYOUT_CENTER_VERTICAL);
                    String centerInParent = attr.get(LAYOUT_CENTER_IN_PARENT);

                    addRule(params, alignParentLeft, RelativeLayout.ALIGN_PARENT_LEFT);
                    addRule(params, alignParentTop, RelativeLayout.ALIGN_PARENT_TOP);
                    addRule(params, alignParentRight, RelativeLayout.ALIGN_PARENT_RIGHT);
                    addRule(params, alignParentBottom, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    addRule(params, alignParentStart, RelativeLayout.ALIGN_PARENT_START);
                    addRule(params, alignParentEnd, RelativeLayout.ALIGN_PARENT_END);
                    addRule(params, centerHorizontal, RelativeLayout.CENTER_HORIZONTAL);
                    addRule(params, centerVertical, RelativeLayout.CENTER_VERTICAL);
                    addRule(params, centerInParent, RelativeLayout.CENTER_IN_PARENT);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        };
        
        /**
         * Only "true" adds the rule and only "false" removes it; empty or any other value, such as
         * "TRUE", leaves the params unchanged.
         */
        private static final void addRule(RelativeLayout.LayoutParams params, String value, int verb) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            
            if (TRUE.equals(value)) {
                params.addRule(verb);
            } else if (FALSE.equals(value)) {
                params.removeRule(verb);
            }
        }
        
        /**
         * Combines a normal and a pressed image into one state-list background for the target
         * view.
         */
        private static class StateEmit {
            private View mTarget;
            private Resources mRes;
            private BitmapDrawable mPress;
            private BitmapDrawable mNormal;
            private String mBg;
            private String mBgPress;

            public StateEmit(View root, String bg, String bgPress) {
                mTarget = root;
                // The view's Resources give the BitmapDrawables its display density.
                mRes = mTarget.getContext().getResources();
                mBg = bg;
                mBgPress = bgPress;
            }

            /**
             * Starts two independent Glide loads; each callback stores its bitmap and calls
             * update, so whichever finishes second applies the background. If either load fails,
             * no background is set by this object.
             */
            public void load() {
                LogUtil.d("layout2",mBg);
                Glide.with(mTarget.getContext()).load(mBg).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mNormal  = new BitmapDrawable(mRes, resource);
                        update();
                    }
                });
                LogUtil.d("layout3",mBgPress);
                Glide.with(mTarget.getContext()).load(mBgPress).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mPress = new BitmapDrawable(mRes, resource);
                        update();
                    }
                });

            }
            
            private void update() {
                // Waits for both images, since the callbacks can run in either order.
                if (null != mPress && null != mNormal) {
                    mTarget.setBackground(addStateDrawable(mNormal, mPress));
                }
            }

            private StateListDrawable addStateDrawable(Drawable normalDrawable, Drawable pressedDrawable) {
                StateListDrawable sd = new StateListDrawable();
                // A StateListDrawable uses the first state set that matches, so the pressed image
                // wins when pressed, checked, focused or selected; the empty set must come last
                // because it matches every state.
                sd.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
                sd.addState(new int[] { android.R.attr.state_checked }, pressedDrawable);
                sd.addState(new int[] { android.R.attr.state_focused }, pressedDrawable);
                sd.addState(new int[] { android.R.attr.state_selected }, pressedDrawable);
                sd.addState(new int[] {}, normalDrawable);
                return sd;
            }
        }
    }
}
