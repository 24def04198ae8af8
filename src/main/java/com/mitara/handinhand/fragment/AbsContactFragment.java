/*
 * Base for fragments that list contacts in a ListView, with a delete mode, a confirm-delete dialog
 * and animated removal of a row. It listens to ContactCache while its view exists and refreshes
 * the adapter on each contact change. The inner ContactAdapter builds the rows: it picks a single,
 * top, middle or bottom background and height by position and records id, position and count in a
 * ViewHolder tagged on the row. A delete passes from the row's delete button to
 * confirmIfDeleteContact, then the dialog, deleteItemAnimation, and finally deleteHistory, which
 * subclasses supply.
 */
package com.mitara.handinhand.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.CootekManager;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.SmartisanApi;

import java.util.Set;

import mitara.app.MenuDialog;

public abstract class AbsContactFragment extends NetWorkTipsFragment implements ContactCache.OnContactChangeListener {
    protected ListView mListView;
    protected ContactAdapter mBaseAdapter;
    protected MenuDialog mConfirmDeleteDialog;
    protected WaitFragmentCallback mCallback;
    /**
     * When true, rows show their delete controls, the help button is disabled, contact info shifts
     * right and the left button fades out.
     */
    protected boolean mIsDeleteMode;

    public interface WaitFragmentCallback {
        void onRequestOther(Contact contact, boolean isMaster);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before the view is built and paired with the unregister in onDestroyView, so
        // the cache holds no listener once the view is gone.
        ContactCache.getInstance().registerContactChangeListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Dismisses any confirm dialog before the view is destroyed, so its button cannot start a
        // row animation on a dead list.
        if (mIsDeleteMode) {
            dismissConfirmDeleteDialog();
        }
        ContactCache.getInstance().unregisterContactChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onContactChange() {
        LogUtil.d("AbsContactFragment", "onContactChange adapter = " + mBaseAdapter);
        // Redraws the rows through notifyDataSetChanged; before an adapter is set this does
        // nothing.
        refreshHistoryList();
    }

    public void setWaitFragmentCallback(WaitFragmentCallback callback) {
        if (this.mCallback != callback) {
            this.mCallback = callback;
        }
    }

    public void refreshHistoryList() {
        if (mBaseAdapter != null) {
            mBaseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fades the left button out when entering delete mode and back in when leaving, over 100 ms,
     * so mIsDeleteMode must already hold the new mode. The button is made visible at the start so
     * a fade-in can show, and it is left invisible at the end only in delete mode. Posting the
     * start to the button's queue runs it on the UI thread.
     */
    protected void startLeftBtnAnim() {
        final ObjectAnimator backAnim = ObjectAnimator.ofFloat(mBtnLeft, View.ALPHA, mIsDeleteMode ? 1.0f : 0.0f, mIsDeleteMode ? 0.0f : 1.0f);
        backAnim.setDuration(100);
        backAnim.setInterpolator(new DecelerateInterpolator(1.5f));
        backAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mBtnLeft.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                mBtnLeft.setVisibility(mIsDeleteMode ? View.INVISIBLE : View.VISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        mBtnLeft.post(new Runnable() {
            @Override
            public void run() {
                backAnim.start();
            }
        });
    }

    public abstract boolean onBackPressed();

    /**
     * Called with the row's ViewHolder id once the removal animation ends.
     */
    protected abstract void deleteHistory(String id);

    /**
     * Collapses a row to zero height while fading it out over 200 ms, then deletes its contact. v
     * must be a list row that is a ScrollView tagged with a ViewHolder, or the casts fail. For the
     * last row of a list with several rows, the background's top margin goes negative in step with
     * the height, so the bottom background slides up with the row, and it is reset to 0 at the
     * end.
     */
    protected void deleteItemAnimation(final View v) {
        if (v != null) {
            final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(v, View.ALPHA, v.getAlpha(), 0);
            final ViewHolder holder = (ViewHolder) v.getTag();
            final ScrollView scrollView = (ScrollView) v;
            final int originHeight = v.getHeight();
            final ValueAnimator heightAnim = ValueAnimator.ofInt(originHeight, 0);
            heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer newHeight = (Integer) animation.getAnimatedValue();
                    if (newHeight == null) {
                        return;
                    }
                    if (holder.count > 1) {
                        if (holder.position == holder.count - 1) {
                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) holder.background.getLayoutParams();
                            param.topMargin = newHeight - originHeight;
                            holder.background.setLayoutParams(param);
                        }
                    }
                    // Shrinks the row's own list height each frame: with an originHeight of 120
                    // and an animated value of 60, the row is 60 px tall.
                    AbsListView.LayoutParams params = (AbsListView.LayoutParams) scrollView.getLayoutParams();
                    if (params != null) {
                        params.height = newHeight;
                    }
                    scrollView.setLayoutParams(params);
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(heightAnim, alphaAnim);
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Restores full alpha because the list may reuse this row view for another
                    // contact.
                    v.setAlpha(1.0f);
                    deleteHistory(holder.id);
                    if (holder.position == holder.count - 1) {
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) holder.background.getLayoutParams();
                        param.topMargin = 0;
                        holder.background.setLayoutParams(param);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animatorSet.start();
            // Picks the neighbour whose edge styling may change. When the first row is removed it
            // is the second row, and when the last row is removed it is the previous row. With
            // exactly two rows the other row is always chosen, and a middle row among three or
            // more picks none.
            if (holder.count > 1) {
                View nextView = null;
                if (holder.count == 2) { //only two items
                    if (holder.position == 0) { // first
                        nextView = getListItemByPosition(1);
                    } else { // second
                        nextView = getListItemByPosition(holder.position - 1);
                    }
                } else {
                    if (holder.position == 0) { // first
                        nextView = getListItemByPosition(1);
                    } else if (holder.position == holder.count - 1) { // last
                        nextView = getListItemByPosition(holder.position - 1);
                    }
                }
                if (nextView != null) {
                    final ViewHolder temp = (ViewHolder) nextView.getTag();
                    // Reapplies that row's background 100 ms in, halfway through the animation,
                    // using the count and position stored in its holder.
                    nextView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            temp.background.setBackground(fixDrawable(temp.count, temp.position));
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Finds the on-screen row whose holder has the given adapter position. It returns null when
     * that row is scrolled off, since only the list's current children are searched.
     */
    public View getListItemByPosition(int position) {
        View nextView = null;
        for (int j = 0; j < mListView.getChildCount(); j++) {
            final View childView = mListView.getChildAt(j);
            if (childView instanceof ScrollView) {
                ViewHolder viewHolder = (ViewHolder) childView.getTag();
                int positionChildView = viewHolder.position;
                if (positionChildView == position) {
                    nextView = childView;
                    break;
                }
            }
        }
        return nextView;
    }

    /**
     * Chooses the background from where the row sits: a lone row gets the normal one, otherwise
     * the first gets top, the last bottom and the rest middle. For a count of 3, position 0 gets
     * top, 1 gets middle and 2 gets bottom.
     */
    protected Drawable fixDrawable(int count, int position) {
        Drawable drawable;
        if (count == 1) {
            drawable = getResources().getDrawable(R.drawable.drawer_list_item_bg_normal);
        } else {
            if (position == 0) {
                drawable = getResources().getDrawable(R.drawable.drawer_list_item_bg_top);
            } else if (position == count - 1) {
                drawable = getResources().getDrawable(R.drawable.drawer_list_item_bg_bottom);
            } else {
                drawable = getResources().getDrawable(R.drawable.drawer_list_item_bg_middle);
            }
        }
        return drawable;
    }

    /**
     * Gives the row height in dp to match fixDrawable: 68 for a lone row, 64 for the first and
     * last rows, 60 in between. getView converts it to pixels.
     */
    protected int fixHeight(int count, int position) {
        int height;
        if (count == 1) {
            height = 68;
        } else {
            if (position == 0 || position == count - 1) {
                height = 64;
            } else {
                height = 60;
            }
        }
        return height;
    }

    /**
     * The tag on the delete click target is the whole row, set in getView, which lets the click
     * reach the row's contact.
     */
    protected View.OnClickListener mBtnDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmIfDeleteContact((View) v.getTag());
        }
    };

    /**
     * The row's Contact is stored as a tag keyed by the row's own view id, and a row without one
     * is skipped. The dialog is created once and reused, so each call rebinds its title and its
     * positive action to this row.
     */
    protected void confirmIfDeleteContact(final View v) {
        Contact contact = (Contact)v.getTag(v.getId());
        if (contact == null) {
            return;
        }
        if (mConfirmDeleteDialog == null) {
            mConfirmDeleteDialog = new MenuDialog(getActivity());
            mConfirmDeleteDialog.setPositiveRedBg(true);
        }
        // Spaces around the name separate it from the surrounding title text once formatted.
        String name = " " + contact.getDisplayName() + " ";
        String title = String.format(getString(R.string.confirm_to_delete_title), name);
        mConfirmDeleteDialog.setTitle(title);
        mConfirmDeleteDialog.setPositiveButton(R.string.confirm_to_delete_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItemAnimation(v);
            }
        });
        mConfirmDeleteDialog.show();
    }

    protected void dismissConfirmDeleteDialog() {
        if (mConfirmDeleteDialog != null) {
            mConfirmDeleteDialog.dismiss();
        }
    }

    /**
     * Binds Contact items to recycled rows. Subclasses supply the data, the duplicate-name check,
     * and the request button's label and listener.
     */
    public abstract class ContactAdapter extends BaseAdapter {
        protected Context mContext;
        protected LayoutInflater mInflater;
        private View.OnClickListener mBtnRequestListener;

        public ContactAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One listener is created here and shared by every row; each help button carries its
            // contact id as a tag, which is how clicks from different rows can be told apart.
            mBtnRequestListener = createRequestButtonListener();
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(parent);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            ListView.LayoutParams param = (ListView.LayoutParams) convertView.getLayoutParams();
            // Resets the height to WRAP_CONTENT because deleteItemAnimation shrinks a row to 0
            // height, and that view may be reused here.
            if (param != null && param.height != ListView.LayoutParams.WRAP_CONTENT) {
                param.height = ListView.LayoutParams.WRAP_CONTENT;
                convertView.setLayoutParams(param);
            }
            Contact contact = (Contact) this.getItem(position);
            Drawable drawable = fixDrawable(this.getCount(), position);
            viewHolder.background.setBackground(drawable);
            FrameLayout.LayoutParams relativeLayoutParams = (FrameLayout.LayoutParams) viewHolder.background
                    .getLayoutParams();
            relativeLayoutParams.height = OtherUtils.dp2px(mContext, fixHeight(this.getCount(), position));
            viewHolder.background.setLayoutParams(relativeLayoutParams);
            viewHolder.contactName.setText(contact.getDisplayName());
            viewHolder.btnDelete.setVisibility(mIsDeleteMode ? View.VISIBLE : View.INVISIBLE);
            viewHolder.btnDeleteClick.setVisibility(mIsDeleteMode ? View.VISIBLE : View.INVISIBLE);
            viewHolder.btnDelete.setAlpha(1.0f);
            viewHolder.btnDelete.setScaleX(1.0f);
            viewHolder.btnDelete.setScaleY(1.0f);
            viewHolder.btnHelp.setEnabled(!mIsDeleteMode);
            // Shifts the contact info right by 36 dp while the delete controls are shown.
            viewHolder.contactInfo.setTranslationX(mIsDeleteMode ? OtherUtils.dp2px(mContext, 36) : 0);
            // For a duplicated name, shows the phone number and splits the CootekManager label at
            // spaces: the first word goes to location, the second to company, and any further
            // words are dropped. Without an activity the label is empty, so both stay blank.
            if (isContactNameDuplicate(contact.getNames())) {
                viewHolder.layoutPhoneNumberInfo.setVisibility(View.VISIBLE);
                Activity activity = AbsContactFragment.this.getActivity();
                String labelAndCompany = activity != null ? CootekManager.getInstance().
                        getNumberLabel(activity.getApplicationContext(), contact.getPhone()) : "";
                viewHolder.tvPhoneNumber.setText(contact.getFormatPhone());
                viewHolder.tvLocation.setText("");
                viewHolder.tvCompany.setText("");
                if (!TextUtils.isEmpty(labelAndCompany)) {
                    String[] temp = labelAndCompany.trim().split(" ");
                    if (temp.length > 0) {
                        viewHolder.tvLocation.setText(temp[0]);
                    }
                    if (temp.length > 1) {
                        viewHolder.tvCompany.setText(temp[1]);
                    }
                }
            } else {
                viewHolder.layoutPhoneNumberInfo.setVisibility(View.GONE);
            }
            // deleteItemAnimation, getListItemByPosition and the neighbour restyling read these
            // holder values, so every bind must refresh them.
            viewHolder.id = contact.getId();
            viewHolder.position = position;
            viewHolder.count = this.getCount();
            viewHolder.btnHelp.setTag(contact.getId());
            viewHolder.btnDeleteClick.setTag(convertView);
            // The tag keyed by the row's view id holds the Contact for confirmIfDeleteContact,
            // while the plain tag stays the ViewHolder.
            convertView.setTag(convertView.getId(), contact);
            int top = 0;
            int bottom = 0;
            // Adds 10 px of padding above the first row and below the last when there are two or
            // more rows; a lone row gets none.
            if (viewHolder.count > 1) {
                top = position == 0 ? 10 : 0;
                bottom = position == viewHolder.count - 1 ? 10 : 0;
            }
            viewHolder.background.setPadding(0, top, 0, bottom);
            // Hook for subclasses to adjust a row after the common binding.
            onPostGetView(viewHolder, contact);
            return convertView;
        }

        public abstract View.OnClickListener createRequestButtonListener();
        protected abstract boolean isContactNameDuplicate(Set<String> names);
        protected void onPostGetView(ViewHolder viewHolder, Contact contact) {};
        protected abstract int getRequestBtnResId();

        /**
         * Inflates a row and caches its child views in a ViewHolder set as the row's tag. The
         * listeners and the request button's text are set once here rather than on each bind.
         */
        private View createView(ViewGroup parent) {
            View convertView = mInflater.inflate(R.layout.contact_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.btnDelete = convertView.findViewById(R.id.btn_delete);
            viewHolder.btnDeleteClick = convertView.findViewById(R.id.btn_delete_click);
            viewHolder.background = convertView.findViewById(R.id.background);
            viewHolder.contactInfo = (LinearLayout) convertView.findViewById(R.id.contact_info);
            viewHolder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
            viewHolder.smsNotifytip = (TextView) convertView.findViewById(R.id.sms_notify_tip);
            viewHolder.btnHelp = (Button) convertView.findViewById(R.id.btn_help);
            viewHolder.layoutPhoneNumberInfo = convertView.findViewById(R.id.phone_number_info_layout);
            viewHolder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.phone_number);
            viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.location);
            viewHolder.tvCompany = (TextView) convertView.findViewById(R.id.company);
            Resources res = AbsContactFragment.this.getResources();
            float contactNameMaxSize = res.getDimension(R.dimen.contact_name_max_text_size);
            SmartisanApi.setMaxTextSize(viewHolder.contactName, contactNameMaxSize);
            viewHolder.btnDeleteClick.setOnClickListener(mBtnDeleteListener);
            viewHolder.btnHelp.setOnClickListener(mBtnRequestListener);
            viewHolder.btnHelp.setText(getString(getRequestBtnResId()));
            return convertView;
        }
    }

    /**
     * Per-row cache of child views, plus the id, position and list count from the row's last bind.
     */
    public class ViewHolder {
        public View btnDelete;
        public View btnDeleteClick;
        public LinearLayout contactInfo;
        public TextView smsNotifytip;
        public TextView contactName;
        public Button btnHelp;
        public View background;
        public String id;
        public int position;
        public int count;

        public View layoutPhoneNumberInfo;
        public TextView tvPhoneNumber;
        public TextView tvLocation;
        public TextView tvCompany;
    }
}
