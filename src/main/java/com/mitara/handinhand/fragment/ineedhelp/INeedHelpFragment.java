/*
 * Shows the user's saved help providers in a list backed by the process-wide ContactCache, with a
 * button per row that asks that provider for help. When the cache is empty, a CursorLoader reads
 * the provider table once, newest contact first, and fills the cache. The list adapter then reads
 * its count and rows straight from the cache. The title bar toggles a delete mode. Deletions go to
 * both the content provider and the cache. SMS progress per phone number lives in a map inside the
 * adapter. SmsReceiver updates that map on the send result broadcast, and so does the public
 * recordSmsStatus.
 */
package com.mitara.handinhand.fragment.ineedhelp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.contentprovider.ContactMetaData;
import com.mitara.handinhand.fragment.AbsContactFragment;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.ContactListAnimHelper;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.MultiMediaCheckUtils;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.RightImageTitleBar;

import java.util.HashMap;
import java.util.Set;

public class INeedHelpFragment extends AbsContactFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView and set to null in onDestroyView. The public SMS methods and the
     * receiver check it for null, so calls made after the view is gone do nothing.
     */
    private ProviderAdapter mAdapter;
    private ContactListAnimHelper mContactListAnimHelper;
    /**
     * Registered on the application context in onCreateView and unregistered there in
     * onDestroyView, so the two must stay paired.
     */
    private SmsReceiver mSmsReceiver;
    private RightImageTitleBar mTitleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache outlives this fragment, so a cache that already holds providers skips the
        // database query entirely.
        if (ContactCache.getInstance().getProviderSize() <= 0) {
            getLoaderManager().initLoader(0, null, this);
        }

        mContactListAnimHelper = new ContactListAnimHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View convertView = inflater.inflate(R.layout.fragment_client_wait, null);
        initTitleBar(convertView);
        init(inflater, convertView);
        mSmsReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SmsReceiver.MESSAGE_SENT_ACTION);
        // Only intents whose data URI uses the tel scheme match; the receiver reads the number
        // from that URI.
        filter.addDataScheme("tel");
        Context context = getContext();
        // With no context, registration is skipped, and onDestroyView skips unregistering in the
        // same case.
        if (context != null) {
            context.getApplicationContext().registerReceiver(mSmsReceiver, filter);
        }
        return convertView;
    }

    private void initTitleBar(View view) {
        mTitleBar = (RightImageTitleBar) view.findViewById(R.id.title_bar);
        mTitleBar.setTitle(R.string.btn_request_help);
        mTitleBar.setBackButtonText(R.string.cc_menu_title_back);
        mTitleBar.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press only leaves delete mode; the activity handles back only when
                // delete mode was already off.
                if (!onBackPressed()) {
                    getActivity().onBackPressed();
                }
            }
        });
        mBtnRight = mTitleBar.getOkButton();
        mTitleBar.setOkButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDeleteMode();
            }
        });
        // mIsDeleteMode can outlive a recreated view, so the label is set from its current value
        // rather than assumed.
        if (mIsDeleteMode) {
            mTitleBar.setOkButtonText(R.string.done);
        } else {
            mTitleBar.setOkButtonText(R.string.edit);
        }
        // An empty cache leaves the button as the layout defines it until
        // showOrHideHistoryContainer sets it from the loader result.
        if (ContactCache.getInstance().getProviderSize() > 0) {
            mBtnRight.setVisibility(View.VISIBLE);
        }
        mTitleBar.setBackButtonText(R.string.cc_menu_title_back);
        mBtnLeft = mTitleBar.getBackButton();
        mTitleBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onBackPressed() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void init(LayoutInflater inflater, View view) {
        if (view == null) {
            return;
        }
        View layoutHistoryEmpty = (view.findViewById(R.id.history_empty_lay));
        mListView = (ListView) view.findViewById(R.id.contact_list);
        // Inflated against the list so its layout params apply, but not attached; both are added
        // before initContactAdapter sets the adapter.
        View headerView = inflater.inflate(R.layout.client_header_layout, mListView, false);
        View footerView = inflater.inflate(R.layout.client_footer_layout, mListView, false);
        // ListView shows this view whenever the adapter count, which is the cache provider size,
        // is zero.
        mListView.setEmptyView(layoutHistoryEmpty);
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        initContactAdapter();
    }

    private void initContactAdapter() {
        mAdapter = new ProviderAdapter(getActivity());
        mBaseAdapter = mAdapter;
        mListView.setAdapter(mAdapter);
    }

    /**
     * Flips the mode, swaps the label between done and edit, and animates the rows into or out of
     * their edit state.
     */
    private void switchDeleteMode() {
        mIsDeleteMode = !mIsDeleteMode;
        if (mIsDeleteMode) {
            mTitleBar.setOkButtonText(R.string.done);
            mContactListAnimHelper.doEditAnim(mListView, true);
        } else {
            mTitleBar.setOkButtonText(R.string.edit);
            mContactListAnimHelper.doEditAnim(mListView, false);
        }
        startLeftBtnAnim();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                "_id", "cutecomm_id",
                "phone_number"
        };
        // Sorting by contact_time descending makes onLoadFinished add the most recently contacted
        // provider to the cache first.
        return new CursorLoader(getActivity(), ContactMetaData.PROVIDER_URI, projection, null,
                null, "contact_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Visibility follows every delivered cursor. Rows are copied only while the cache is
        // empty, so a later delivery, such as after a delete, does not add them twice.
        showOrHideHistoryContainer(cursor);
        if (ContactCache.getInstance().getProviderSize() > 0) {
            return;
        }
        // The cursor starts before its first row; the loader owns it, so it is not closed here.
        while (cursor.moveToNext()) {
            String phone = cursor.getString(cursor
                    .getColumnIndexOrThrow("phone_number"));
            String cuteId = cursor.getString(cursor
                    .getColumnIndexOrThrow("cutecomm_id"));
            ContactCache.getInstance().addProvider(Contact.create(cuteId, phone), false);
        }
        // Names are resolved once, after all rows are in the cache, and then the list is redrawn.
        ContactCache.getInstance().updateContactNames();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * A null, closed or empty cursor hides the list and the edit button, and turns off delete mode
     * so no edit state remains with nothing to edit; deleteHistory passes null to reach this
     * branch.
     */
    private void showOrHideHistoryContainer(Cursor cursor) {
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            if (mIsDeleteMode) {
                switchDeleteMode();
            }
            mBtnRight.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mBtnRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        mAdapter = null;
        Context context = getContext();
        if (context != null)
            context.getApplicationContext().unregisterReceiver(mSmsReceiver);
        super.onDestroyView();
    }

    @Override
    protected void deleteHistory(String cuteId) {
        if (getActivity() == null) {
            return;
        }
        ContentResolver cr = getActivity().getContentResolver();
        try {
            int num = cr.delete(ContactMetaData.PROVIDER_URI,
                    "cutecomm_id=?", new String[] {
                        cuteId
                    });
            if (num > 0) {
                ContactCache.getInstance().removeProvider(cuteId);
                if (ContactCache.getInstance().getProviderSize() <= 0) {
                    showOrHideHistoryContainer(null);
                }
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mIsDeleteMode) {
            switchDeleteMode();
            return true;
        }
        return false;
    }

    /**
     * Lets outside code report an SMS state for a number; it is dropped once the view is
     * destroyed.
     */
    public void recordSmsStatus(String number, int status) {
        if (mAdapter != null) {
            mAdapter.recordSmsStatus(number, status);
        }
    }

    /**
     * Returns the elapsedRealtime stamp from the last TYPE_SMS_SEND record, or 0 when there is no
     * adapter or no record. A number recorded only as sent also returns 0, since only SEND sets
     * the time.
     */
    public long getSmsSendTime(String phone) {
        if (mAdapter != null) {
            SmsNumberStatus status = mAdapter.getSmsNumberStatus(phone);
            if (status != null) {
                return status.time;
            }
        }
        return 0;
    }

    private class ProviderAdapter extends ContactAdapter {

        /**
         * Created lazily on the first record and keyed by the raw number string, so the same
         * number must be written identically by the sender, the tel URI and contact.getPhone.
         */
        private HashMap<String, SmsNumberStatus> mSmsNumberStatus;

        public ProviderAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Count and rows come from the cache rather than a cursor, so every cache change must
            // be followed by notifyDataSetChanged.
            return ContactCache.getInstance().getProviderSize();
        }

        @Override
        public Object getItem(int position) {
            return ContactCache.getInstance().getProvider(position);
        }

        @Override
        protected boolean isContactNameDuplicate(Set<String> duplicateNames) {
            return ContactCache.getInstance().hasDuplicateProviderName(duplicateNames);
        }

        @Override
        protected int getRequestBtnResId() {
            return R.string.cc_ask_help;
        }

        @Override
        public View.OnClickListener createRequestButtonListener() {

            // In low power mode it only shows a toast. Otherwise the network check wraps the
            // request, and the clicked view is passed on because its tag holds the number.
            return new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (Utils.checkIfLowerPowerMode(getActivity())) {
                        UINotifyUtils.showToast(R.string.can_not_be_controlled_in_lowpowermode);
                        return;
                    }
                    NetworkManager.getInstance().executeRequestWithNetWorkCheck(
                            new Runnable() {
                                public void run() {
                                    requestHelpeMe(v);
                                }
                            });
                }
            };
        }

        @Override
        protected void onPostGetView(ViewHolder viewHolder, final Contact contact) {
            super.onPostGetView(viewHolder, contact);
            // The send, sent and no-SIM states each show a tip in place of the phone info; any
            // other value, including none, hides the tip.
            int type = getSmsType(contact.getPhone());
            switch (type) {
                case SmsNumberStatus.TYPE_SMS_SEND:
                    showSmsTip(viewHolder, R.string.sms_send);
                    break;
                case SmsNumberStatus.TYPE_SMS_SENT:
                    showSmsTip(viewHolder, R.string.sms_sent);
                    break;
                case SmsNumberStatus.TYPE_SMS_NO_SIM:
                    showSmsTip(viewHolder, R.string.sms_send_no_sim);
                    break;
                default:
                    viewHolder.smsNotifytip.setVisibility(View.GONE);
                    break;
            }
        }

        private void showSmsTip(ViewHolder viewHolder, int resId) {
            viewHolder.smsNotifytip.setText(resId);
            viewHolder.smsNotifytip.setVisibility(View.VISIBLE);
            viewHolder.layoutPhoneNumberInfo.setVisibility(View.GONE);
        }

        /**
         * An existing entry is reused, so a SEND stamped at elapsedRealtime 5000 keeps time 5000
         * when SENT later changes its type to 2.
         */
        public void recordSmsStatus(String number, int status) {
            if (mSmsNumberStatus == null) {
                mSmsNumberStatus = new HashMap<String, SmsNumberStatus>();
            }
            SmsNumberStatus smsNumberStatus = mSmsNumberStatus.get(number);
            if (smsNumberStatus == null) {
                smsNumberStatus = new SmsNumberStatus();
            }
            smsNumberStatus.type = status;
            if (status == SmsNumberStatus.TYPE_SMS_SEND) {

                smsNumberStatus.time = SystemClock.elapsedRealtime();
            }
            mSmsNumberStatus.put(number, smsNumberStatus);
            notifyDataSetChanged();
        }

        public SmsNumberStatus getSmsNumberStatus(String number) {
            if (mSmsNumberStatus == null) {
                return null;
            }
            return mSmsNumberStatus.get(number);
        }

        /**
         * Returns TYPE_SMS_NONE when the map was never created or has no entry for the number.
         */
        private int getSmsType(String number) {
            if (mSmsNumberStatus == null) {
                return SmsNumberStatus.TYPE_SMS_NONE;
            }
            SmsNumberStatus smsNumberStatus = mSmsNumberStatus.get(number);
            return smsNumberStatus != null ? smsNumberStatus.type : SmsNumberStatus.TYPE_SMS_NONE;
        }
    }

    /**
     * type holds one of the four constants, and time holds the elapsedRealtime milliseconds of the
     * last SEND.
     */
    public class SmsNumberStatus {
        public static final int TYPE_SMS_NONE = 0;
        public static final int TYPE_SMS_SEND = 1;
        public static final int TYPE_SMS_SENT = 2;
        public static final int TYPE_SMS_NO_SIM = 3;

        int type;
        long time;
    }

    public class SmsReceiver extends BroadcastReceiver {
        public static final String MESSAGE_SENT_ACTION = "com.mitara.handinhand.MESSAGE_SENT";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents with any other action are ignored.
            if (!MESSAGE_SENT_ACTION.equals(action)) {
                return;
            }
            int resultCode = getResultCode();
            // Only RESULT_OK is handled. Any other result code leaves the stored state and shows
            // no toast.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The scheme-specific part is everything after "tel:", the same string used as
                    // the status map key.
                    String number = intent.getData().getSchemeSpecificPart();
                    LogUtil.d("SmsReceiver, onReceive number=" + number);
                    if (mAdapter != null) {
                        mAdapter.recordSmsStatus(number, SmsNumberStatus.TYPE_SMS_SENT);
                    }
                    UINotifyUtils.showToast(R.string.send_help_sms_success);
                    break;
            }
        }
    }

    private void requestHelpeMe(View view) {
        // Stops when the multimedia check fails, before the number is read or the callback is
        // called.
        boolean isMultiMediaOK = MultiMediaCheckUtils.checkMultiMedia(getActivity(), true);
        if (!isMultiMediaOK) {
            return;
        }
        String number = (String) view.getTag();
        if (!TextUtils.isEmpty(number)) {
            Contact contact = ContactCache.getInstance().getContact(getActivity(), number);
            // An unknown number or a null mCallback ends the request silently; otherwise it
            // records a tracking event before passing the contact on.
            if (contact != null && mCallback != null) {
                TrackerUtils.onClickOncePerDayByPhone("click_ask_help");
                mCallback.onRequestOther(contact, false);
            }
        }
    }
}
