/*
 * Runs the screen where a user offers help to another person, showing either a history list of
 * earlier contacts or a form for a country code and phone number. On creation it starts a loader
 * over the stored user table, but only when the shared ContactCache is empty. onLoadFinished then
 * fills the cache, picks the form or the list, and refreshes the adapter, whose count and items
 * read straight from the cache. The form's help button and each list row's request button both
 * pass a network check, resolve a Contact from the cache and hand it to mCallback.onRequestOther.
 * Picking a country or a device contact comes back through onActivityResult and updates the code
 * label or the number field.
 */
package com.mitara.handinhand.fragment.helpother;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.HelperOtherActivity;
import com.mitara.handinhand.activity.PermissionCheckActivity;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.choosecountry.ChooseCountryActivity;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.fragment.AbsContactFragment;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.ContactListAnimHelper;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.MultiMediaCheckUtils;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.utils.permission.PermissionCheckUtils;
import com.mitara.handinhand.widget.RightImageTitleBar;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

import mitara.widget.ShadowButton;
import mitara.widget.editor.LabelEditor;

public class HelpOtherFragment extends AbsContactFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final Uri PHONES_WITH_PRESENCE_URI = ContactsContract.Data.CONTENT_URI;
    /**
     * Projection for the query on the row picked in the contacts app. Only PHONE_NUMBER_COLUMN is
     * read, so the column order must stay as it is for that index to hit NUMBER.
     */
    private static final String[] CALLER_ID_PROJECTION = new String[] {
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_PRESENCE,
            ContactsContract.CommonDataKinds.Phone.CONTACT_STATUS,
            "data4",
            ContactsContract.Data.SEND_TO_VOICEMAIL
    };
    private static final int PHONE_NUMBER_COLUMN = 1;
    private static final int PHONE_LABEL_COLUMN = 2;
    private static final int CONTACT_NAME_COLUMN = 3;

    /**
     * Request codes that onActivityResult tells apart.
     */
    private static final int ACTIVITY_REQUEST_CHOOSE_COUNTRY = 1;
    private static final int ACTIVITY_REQUEST_CONTACT = 2;
    private static final String TAG = "HelpOtherFragment";
    private static final int MSG_SHOW_KEYBOARD = 1;
    /**
     * Set once the cache or the loaded table holds an entry. It decides between list and form and
     * which tracker event the help button sends.
     */
    private boolean mHasHistory = false;
    private String mCountryCode;
    private LabelEditor mPhoneNumberText;
    private LabelEditor mCountryLayout;
    private RightImageTitleBar mTitleBar;
    /**
     * Set by clearPhoneNumberInput and consumed in onResume, so the field is emptied the next time
     * the screen resumes, not when the request is made.
     */
    private boolean mNeedClearPhone = false;
    private ShadowButton mBtnHelpOthers;
    private ContactListAnimHelper mContactListAnimHelper;
    private ShowKeyboardHandler mHandler;
    private View mHelpEditLay;
    private Map<String, String> mCountryMap;

    /**
     * Read from the host intent's SHOW_TYPE extra in onCreate. SHOW_NEW_PROVIDER forces the form,
     * a cancel label, another title, and a back press that restarts the host activity.
     */
    private int mShowType = SHOW_HISTORY_LIST;
    public static final int SHOW_HISTORY_LIST = 0;
    public static final int SHOW_NEW_PROVIDER = 1;
    public static final String SHOW_TYPE = "show_type";

    /**
     * Holds the fragment only weakly, so a delayed keyboard message does not keep a destroyed
     * fragment reachable; if the fragment is gone, the message is dropped.
     */
    private static class ShowKeyboardHandler extends Handler {
        private final WeakReference<HelpOtherFragment> mFragmentWeakReference;
        ShowKeyboardHandler(HelpOtherFragment fragment) {
            mFragmentWeakReference = new WeakReference<HelpOtherFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_SHOW_KEYBOARD) {
                HelpOtherFragment fragment = mFragmentWeakReference.get();
                if(fragment != null) {
                    fragment.showKeyboardForLabelEditor();
                }
            }
        }
    }

    private void showKeyboardForLabelEditor() {
        Activity activity = getActivity();
        // The message is delayed 500 ms, so the activity may already be finishing when it arrives.
        if (activity == null || activity.isFinishing()) return;
        Utils.showKeyboard(mPhoneNumberText.getEditor());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new ShowKeyboardHandler(this);
        // Loads from the table only when the cache is cold. When users are already cached, no
        // loader starts and onLoadFinished never runs for this fragment.
        if (ContactCache.getInstance().getUserSize() <= 0) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            mHasHistory = true;
        }
        mContactListAnimHelper = new ContactListAnimHelper(getActivity());
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            // SHOW_HISTORY_LIST is passed as the default when the extra is read.
            mShowType = Utils.getIntentExtraSafe(intent, SHOW_TYPE, SHOW_HISTORY_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_provider_wait, null);
        initTitleBar(rootView);
        initView(inflater, rootView);
        // Must follow initView, because setCountryCode writes to the two editors found there.
        initCountryCode();
        if (mShowType == SHOW_NEW_PROVIDER) {
            // In history mode the choice between form and list waits for onLoadFinished;
            // new-provider mode shows the form at once.
            showFirstContainer();
        }
        return rootView;
    }

    private void initTitleBar(View rootView) {
        mTitleBar = (RightImageTitleBar)rootView.findViewById(R.id.title_bar);
        mTitleBar.setTitle(R.string.offer_help);
        mBtnLeft = mTitleBar.getBackButton();
        if (mShowType == SHOW_NEW_PROVIDER) {
            mTitleBar.setBackButtonText(android.R.string.cancel);
        } else {
            mTitleBar.setBackButtonText(R.string.cc_menu_title_back);
        }
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyBoard(getActivity(), mPhoneNumberText);
                // The fragment first gets the chance to leave delete mode or restart the host; the
                // activity handles back only if the fragment declines.
                if (!HelpOtherFragment.this.onBackPressed()) {
                    getActivity().onBackPressed();
                }
            }
        });
        mBtnRight = mTitleBar.getOkButton();
        // Reflects a delete mode that may already be set in the parent class state.
        if (mIsDeleteMode) {
            mTitleBar.setOkButtonText(R.string.done);
        } else {
            mTitleBar.setOkButtonText(R.string.edit);
        }
        // Shown here only when history is already known from the cache; otherwise the loader
        // result or the delete path decides.
        if (mHasHistory) {
            mBtnRight.setVisibility(View.VISIBLE);
        }
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDeleteMode();
            }
        });
        // Replaces the title set above when in new-provider mode.
        if (mShowType == SHOW_NEW_PROVIDER) {
            mTitleBar.setTitle(R.string.cc_add_for_help);
        }
    }

    private void initView(LayoutInflater inflater, View rootView) {
        if (rootView == null) {
            return;
        }
        mHelpEditLay = rootView.findViewById(R.id.help_edit_lay);
        mPhoneNumberText = (LabelEditor) rootView.findViewById(R.id.cc_input_mobile_number);
        mPhoneNumberText.setRightIconContentDescription(getString(R.string.contact_icon_description));
        mPhoneNumberText.setOnRightWidgetClickListener(this);
        mPhoneNumberText.setInputType(InputType.TYPE_CLASS_NUMBER);

        mCountryLayout = (LabelEditor) rootView.findViewById(R.id.country_layout);
        mCountryLayout.setText(R.string.edit_country_name);
        mCountryLayout.setOnRightWidgetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity(), ChooseCountryActivity.class);
                getActivity().startActivityForResult(i, ACTIVITY_REQUEST_CHOOSE_COUNTRY);
            }
        });

        rootView.findViewById(R.id.btn_help).setOnClickListener(this);
        View header = inflater.inflate(R.layout.provider_header_layout, null);
        View footer = inflater.inflate(R.layout.provider_footer_layout, null);
        mBtnHelpOthers = (ShadowButton) footer.findViewById(R.id.btn_added);
        mBtnHelpOthers.setOnClickListener(this);

        mListView = (ListView) rootView.findViewById(R.id.contact_list);
        mListView.addHeaderView(header);
        mListView.addFooterView(footer);
        initContactAdapter();
    }

    private void initCountryCode() {
        if(getActivity() == null || !isAdded()){
            return;
        }
        mCountryMap = OtherUtils.loadCountryNameCode(getActivity());
        // A code already chosen in this fragment wins over the login account's code.
        String countryCode = TextUtils.isEmpty(mCountryCode) ? LoginInfo.getInstance().getCountryCode()
                : mCountryCode;
        setCountryCode(countryCode);
    }

    private void initContactAdapter() {
        // The adapter keeps no list of its own: every count and item call reads ContactCache, so
        // changes there appear after notifyDataSetChanged.
        mBaseAdapter = new ContactAdapter(getActivity()) {
            @Override
            public int getCount() {
                return ContactCache.getInstance().getUserSize();
            }

            @Override
            public Object getItem(int position) {
                return ContactCache.getInstance().getUser(position);
            }

            @Override
            protected boolean isContactNameDuplicate(Set<String> set) {
                return ContactCache.getInstance().hasDuplicateUserName(set);
            }

            @Override
            public View.OnClickListener createRequestButtonListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        NetworkManager.getInstance().executeRequestWithNetWorkCheck(new Runnable() {
                            @Override
                            public void run() {
                                startHelpPeople(v);
                            }
                        });
                    }
                };
            }

            @Override
            protected int getRequestBtnResId() {
                return R.string.request_for_connect;
            }
        };

        mListView.setAdapter(mBaseAdapter);
    }

    private void startHelpPeople(View v) {
        if (!MultiMediaCheckUtils.checkMultiMedia(getActivity(), true)) {
            return;
        }
        // The row button's tag carries the name key used to look up the contact in the cache.
        String name = (String) v.getTag();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Contact friend = ContactCache.getInstance().getContact(getActivity(), name);
        // A missing contact or callback ends the request without feedback.
        if(friend != null && mCallback != null) {
            TrackerUtils.onClickOncePerDayByPhone("click_offer_help_in_history");
            mCallback.onRequestOther(friend, true);
        }
    }

    /**
     * Normalises the code to a leading plus, so "44" and "+44" both become "+44". It then shows
     * the code as the number's prefix and the name from mCountryMap as the country label. An empty
     * code leaves both labels unchanged.
     */
    private void setCountryCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if (code.startsWith("+")) {
            mCountryCode = code;
        } else {
            mCountryCode = "+" + code;
        }
        mPhoneNumberText.setLeftLabel(mCountryCode);
        mCountryLayout.setRightLabel(mCountryMap.get(mCountryCode));
    }

    @Override
    public void onResume() {
        // Clears the field before super.onResume, so the fragment resumes with an empty field.
        if (mNeedClearPhone) {
            mNeedClearPhone = false;
            mPhoneNumberText.setText(null);
        }

        super.onResume();
    }

    public void clearPhoneNumberInput() {
        LogUtil.d("provider wait clear phone");
        mNeedClearPhone = true;
    }

    /**
     * Reached only through the network check on the help button. An empty field shows a toast;
     * otherwise the cache key is the code and the trimmed input joined by a dash.
     */
    private void requestClient() {
        if (mCallback == null) {
            return;
        }
        if (!MultiMediaCheckUtils.checkMultiMedia(getActivity(), true)) {
            return;
        }
        String number = mPhoneNumberText.getEditor().getText().toString();
        if(TextUtils.isEmpty(number)) {
            UINotifyUtils.showToast(R.string.cc_please_input_number);
            return;
        }
        // E.g. code "+44" and input " 7700 " give "+44-7700".
        number = mCountryCode + "-" + number.trim();
        Utils.hideKeyBoard(getActivity(), mPhoneNumberText);
        Contact c = ContactCache.getInstance().getContact(getActivity(), number);
        if(c != null) {
            mCallback.onRequestOther(c, true);
        }
        else {
            LogUtil.e(TAG, "requestClient client == null!!! phone = " + number);
        }
    }

    /**
     * The keyboard opens 500 ms later through mHandler, and the edit button is hidden because
     * there is no list to edit.
     */
    private void showFirstContainer() {
        mHelpEditLay.setVisibility(View.VISIBLE);
        if (mHandler != null)
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 500);
        mListView.setVisibility(View.GONE);
        mBtnRight.setVisibility(View.GONE);
    }

    private void showSecondContainer() {
        mHelpEditLay.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mBtnRight.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogUtil.d(TAG ,"in onCreateLoader.");
        String[] projection = {
                "_id",
                "cutecomm_id",
                "phone_number",
        };
        // Reads the user table newest first, so the cache is filled in descending contact_time
        // order.
        return new CursorLoader(getActivity(), ContactMetaData.USER_URI, projection, null, null, "contact_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LogUtil.d(TAG ,"in onLoadFinished.");
        if (cursor == null) {
            return;
        }
        // An empty result leaves delete mode if it was on, hides the edit button and falls back to
        // the form.
        if (cursor.isClosed() || cursor.getCount() == 0) {
            mHasHistory = false;
            if (mIsDeleteMode && cursor.getCount() == 0) {
                switchDeleteMode();
                mBtnRight.setVisibility(View.GONE);
            }
            showFirstContainer();
            return;
        } else {
            mHasHistory = true;
            showSecondContainer();
        }
        // Rows are copied only while the cache is empty; a later load with a non-empty cache
        // copies nothing.
        if (ContactCache.getInstance().getUserSize() > 0) return;
        while(cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
            String cuteId = cursor.getString(cursor.getColumnIndexOrThrow("cutecomm_id"));
            Contact c = Contact.create(cuteId, number);
            ContactCache.getInstance().addUser(c, false);
        }
        // Names are resolved once, after all rows are added.
        ContactCache.getInstance().updateContactNames();
        mBaseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogUtil.d(TAG ,"in onLoaderReset.");
    }

    @Override
    protected void deleteHistory(String cuteId) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            int row = resolver.delete(ContactMetaData.USER_URI, "cutecomm_id=?", new String[]{ cuteId });
            if (row > 0) {
                ContactCache.getInstance().removeUser(cuteId);
                // The mHasHistory check stops delete mode from being toggled again once history is
                // already marked empty.
                if (ContactCache.getInstance().getUserSize() <= 0 && mHasHistory) {
                    mHasHistory = false;
                    switchDeleteMode();
                    showFirstContainer();
                } else {
                    mBaseAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_help:
                if (mHasHistory) {
                    TrackerUtils.onClickOncePerDayByPhone("click_other_offer_help_with_history");
                } else {
                    TrackerUtils.onClickOncePerDayByPhone("click_other_offer_help_no_history");
                }
                // requestClient has no network check of its own; it relies on running inside this
                // wrapper.
                NetworkManager.getInstance().executeRequestWithNetWorkCheck(new Runnable() {
                    @Override
                    public void run() {
                        requestClient();
                    }
                });
                break;
            // right icon of the phone number editor
            case 34079056:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                intent.setPackage("com.android.contacts");
                Utils.startActivityWithAnimExtra(getActivity(), intent, ACTIVITY_REQUEST_CONTACT);
                break;
            // Closes this screen and opens a new host activity in new-provider mode.
            case R.id.btn_added:
                TrackerUtils.onClickOncePerDayByPhone("click_other_offer_help");
                getActivity().finish();
                Intent i = new Intent(getActivity(), HelperOtherActivity.class).putExtra(SHOW_TYPE, SHOW_NEW_PROVIDER);
                Utils.startActivityWithAnimExtra(getActivity(), i);
                break;
        }
    }

    /**
     * Flips the mode and keeps the edit button label, the footer button and the list animation in
     * step; calling it twice returns to the starting state.
     */
    private void switchDeleteMode() {
        mIsDeleteMode = !mIsDeleteMode;
        if (mIsDeleteMode) {
            mTitleBar.setOkButtonText(R.string.done);
            mBtnHelpOthers.setEnabled(false);
            mContactListAnimHelper.doEditAnim(mListView, true);
        } else {
            mTitleBar.setOkButtonText(R.string.edit);
            mBtnHelpOthers.setEnabled(true);
            mContactListAnimHelper.doEditAnim(mListView, false);
        }
        startLeftBtnAnim();
    }

    /**
     * Returns true when back was handled here. New-provider mode always returns true and replaces
     * the host with one started without the SHOW_TYPE extra. History mode handles back only to
     * leave delete mode.
     */
    @Override
    public boolean onBackPressed() {
        if (mShowType == SHOW_NEW_PROVIDER) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
                Intent intent = new Intent(activity, HelperOtherActivity.class);
                startActivity(intent);
            }
        } else {
            if (!mIsDeleteMode) {
                return false;
            }
            switchDeleteMode();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are dropped before super is called.
        if (data == null) {
            return;
        }
        String countryCode;
        if (requestCode == ACTIVITY_REQUEST_CHOOSE_COUNTRY) {
            countryCode = Utils.getIntentExtraSafe(data, "countryCode");
            setCountryCode(countryCode);
            LogUtil.d(TAG, "onActivityResult countryCode = " + countryCode);
        } else if (requestCode == ACTIVITY_REQUEST_CONTACT) {
            // The lookup may answer on a worker thread, so the number is posted to mHandler before
            // any view is touched.
            getContactInfoForPhoneUris(data, new Result() {
                @Override
                public void onResult(final String phoneNumber) {
                    if (mHandler == null) return;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPhoneNumberByContact(phoneNumber);
                        }
                    });
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves a leading international prefix into the country code field. For a number starting with
     * "00", two characters are cut from the filtered form and a plus is added. If that result
     * starts with a map key such as "+44", the key is removed and becomes the selected code. The
     * first matching key in the map's iteration order wins.
     */
    private void setPhoneNumberByContact(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        String number = Utils.filterNumber(phoneNumber);
        boolean isInternational = false;

        if (phoneNumber.startsWith("+")) {
            isInternational = true;
        } else if (phoneNumber.startsWith("00")) {
            number = number.substring(2);
            isInternational = true;
        }

        if (isInternational) {
            number = "+" + number;
            Set<String> keys = mCountryMap.keySet();
            for (String countryCode : keys) {
                if (number.startsWith(countryCode)) {
                    number = number.substring(countryCode.length());
                    setCountryCode(countryCode);
                    break;
                }
            }
        }

        final String finalCheckNumber = number;
        // Defers the text update to the main looper once more, then places the cursor after the
        // last character.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPhoneNumberText.setText(finalCheckNumber);
                mPhoneNumberText.getEditor()
                        .setSelection(mPhoneNumberText.getEditor().length());
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter and the pending keyboard message keeps a delayed show from reaching
        // a view that is being torn down.
        mBaseAdapter = null;
        mPhoneNumberText.clearFocus();
        if (mHandler != null)
            mHandler.removeMessages(MSG_SHOW_KEYBOARD);
        Utils.hideKeyBoard(getActivity(), mPhoneNumberText);
        super.onDestroyView();
    }

    private interface Result {
        void onResult(String phoneNumber);
    }

    /**
     * Every failure path, and a picked row with no match, calls onResult(null), so callers must
     * accept null. The host activity is cast to PermissionCheckActivity without a check. With
     * permission, the query runs on a new thread and the listener is called from that thread;
     * otherwise the listener is called on the calling thread.
     */
    public void getContactInfoForPhoneUris(final Intent resultIntent,
                                           final Result resultListener) {
        if (resultIntent == null) {
            resultListener.onResult(null);
            return;
        }
        final Uri uri = resultIntent.getData();
        if (!"content".equals(uri.getScheme())) {
            resultListener.onResult(null);
            return;
        }
        final FragmentActivity activity = this.getActivity();
        if (activity == null) {
            resultListener.onResult(null);
            return;
        }
        final PermissionCheckActivity permissionCheckActivity = (PermissionCheckActivity) activity;
        if (PermissionCheckUtils.checkSelfPermission(permissionCheckActivity, Manifest.permission.READ_CONTACTS)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Matches the Data row whose _id equals the last path segment of the picked
                    // URI.
                    Cursor c = permissionCheckActivity.getApplicationContext().getContentResolver()
                            .query(PHONES_WITH_PRESENCE_URI, CALLER_ID_PROJECTION, "_id = ? ",
                                    new String[]{
                                            uri.getLastPathSegment()
                                    }, null);
                    if (c != null) {
                        String phoneNumber = null;
                        if (c.moveToNext()) {
                            phoneNumber = c.getString(PHONE_NUMBER_COLUMN);
                        }
                        // The number is copied out before the cursor is closed, and the callback
                        // runs only after closing.
                        c.close();
                        resultListener.onResult(phoneNumber);
                    } else {
                        resultListener.onResult(null);
                    }
                }
            }.start();
        } else {
            resultListener.onResult(null);
        }
    }
}
