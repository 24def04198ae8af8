/*
 * Shows a drop-down menu anchored to a view, listing restart, a voice toggle and a doodle toggle
 * whose labels and icons depend on flags passed to showPopupWindow. Each show builds a fresh
 * content view, adapter and PopupWindow, so state such as the dismiss listener lives only on the
 * current window. The adapter wires the first row's press state to the frame background, so
 * touching that row repaints the popup frame. Item clicks go straight to the caller's listener,
 * which identifies the entry by its position in the list getMenuList builds.
 */
package com.mitara.handinhand.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.SmartisanApi;

import java.util.ArrayList;

public class MenuPopup {

    private Context mContext;
    private PopupWindow mPopupWindow;
    private boolean mIsVoiceWork = true;
    private View mBackground;
    private boolean mIsDoodleHelper = false;
    private boolean mIsBlackWhite = false;

    /**
     * Swaps the frame between its normal and pressed backgrounds while the first row is pressed.
     */
    private PressedListenerLinearLayout.OnPressedChangeListener mOnPressedChangeListener = new PressedListenerLinearLayout.OnPressedChangeListener() {
        @Override
        public void onPressedChange(boolean pressed) {
            if (mBackground != null) {
                mBackground.setBackgroundResource(pressed ? R.drawable.pop_up_menu_bg_pressed : R.drawable.pop_up_menu_bg);
            }
        }
    };

    public MenuPopup(Context context) {
        mContext = context;
    }

    public void showPopupWindow(View v, AdapterView.OnItemClickListener listener, boolean isVoiceWork,
            boolean isBlackWhite, boolean isDoodleHelper) {
        // A still-open popup is closed before the field is overwritten; otherwise it would stay on
        // screen with no reference left to dismiss it.
        if (isShowing()) {
            mPopupWindow.dismiss();
        }
        mIsVoiceWork = isVoiceWork;
        mIsBlackWhite = isBlackWhite;
        mIsDoodleHelper = isDoodleHelper;

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.menu_popup_layout, null);
        mBackground = contentView.findViewById(R.id.menu_popup_frame);
        ListView listView = (ListView) contentView.findViewById(R.id.menu_popup_list);
        if (null != listener) {
            listView.setOnItemClickListener(listener);
        }

        ArrayList<MenuEntity> list = getMenuList();
        MenuAdapter adapter = new MenuAdapter(list);
        listView.setAdapter(adapter);

        // A background drawable is set so the focus and outside-touch settings below can close the
        // window on a tap outside; transparent keeps the frame's own background visible.
        mPopupWindow = new PopupWindow(mContext);
        mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.color.transparent));
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setContentView(contentView);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAsDropDown(v, (int) mContext.getResources().getDimension(R.dimen.menu_popup_xoff), (int) mContext.getResources().getDimension(R.dimen.menu_popup_yoff));
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * Returns true only when a showing popup was closed; the field is then nulled, so isShowing
     * and setOnDismissListener see no window until the next show.
     */
    public boolean dismiss() {
        boolean dismiss = false;
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
            dismiss = true;
        }
        return dismiss;
    }

    /**
     * Reaches only the window created by the latest show, so call it after showPopupWindow; before
     * the first show it does nothing, and a later show discards it along with the old window.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        if (mPopupWindow != null) {
            mPopupWindow.setOnDismissListener(listener);
        }
    }

    private boolean isColorScreen() {
        return !mIsBlackWhite;
    }

    private boolean isCallOk() {
        return mIsVoiceWork;
    }

    /**
     * Always three entries, so click positions are fixed: 0 restart, 1 voice, 2 doodle. While
     * voice works the voice row offers to stop it, otherwise to start it; the doodle row flips the
     * same way on mIsDoodleHelper.
     */
    private ArrayList<MenuEntity> getMenuList() {
        ArrayList<MenuEntity> list = new ArrayList<MenuEntity>();
        list.add(new MenuEntity(R.drawable.ic_menu_restart, mContext.getString(R.string.menu_restart), ""));
        if (isCallOk()) {
            list.add(new MenuEntity(R.drawable.ic_menu_voice, mContext.getString(R.string.menu_stop_voice), mContext.getString(R.string.menu_stop_description)));
        } else {
            list.add(new MenuEntity(R.drawable.ic_menu_remove_voice, mContext.getString(R.string.menu_start_voice), mContext.getString(R.string.menu_start_description)));
        }
        if (mIsDoodleHelper) {
            list.add(new MenuEntity(R.drawable.exit_doodle, mContext.getString(R.string.stop_doodle), ""));
        } else {
            list.add(new MenuEntity(R.drawable.doodle, mContext.getString(R.string.start_doodle), ""));
        }
        return list;
    }

    private class MenuEntity {
        public int iconResId;
        public String title;
        public String description;

        public MenuEntity(int iconResId, String title, String description) {
            super();
            this.iconResId = iconResId;
            this.title = title;
            this.description = description;
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private ArrayList<MenuEntity> mList;

        public MenuAdapter(ArrayList<MenuEntity> list) {
            super();
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused, which is why the press listener is set on every call:
            // passing null for other positions removes it from a row first shown at position 0.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.menu_popup_item, parent, false);
            }
            ((PressedListenerLinearLayout) view).setOnPressedChangeListener(position == 0 ? mOnPressedChangeListener : null);

            MenuEntity menu = (MenuEntity) getItem(position);
            ImageView iconView = (ImageView) view.findViewById(R.id.menu_icon);
            iconView.setImageResource(menu.iconResId);
            TextView titleView = (TextView) view.findViewById(R.id.menu_title);
            titleView.setText(menu.title);
            TextView descriptionView = (TextView) view.findViewById(R.id.menu_description);
            descriptionView.setText(menu.description);
            // An empty description, as the restart and doodle rows give, hides that line entirely
            // instead of leaving a blank gap.
            descriptionView.setVisibility(TextUtils.isEmpty(menu.description) ? View.GONE : View.VISIBLE);
            SmartisanApi.setMaxTextSize(descriptionView, mContext.getResources().getDimension(R.dimen.menu_description_max_text_size));
            return view;
        }
    }
}
