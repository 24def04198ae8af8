/*
 * Runs the phone-number login screen. The user picks or types a number, which is prefilled from
 * the SIM line numbers with one field per active slot, and chooses a country code. The login
 * button passes the slot, code and number to LoginPresenter.registerToServer. An SMS receiver is
 * registered in onCreate and unregistered in onDestroy; it acts only while mIsWaitLogin is set,
 * pulls the dynamic password out of the reply and hands it to verifyCaptcha. The presenter answers
 * through the ILoginView callbacks: each error callback clears mIsWaitLogin and re-enables input,
 * and success routes by the launch_from extra. Presenter listeners live between onStart and
 * onStop.
 */
package com.mitara.handinhand.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.business.login.ILoginView;
import com.mitara.handinhand.business.login.LoginPresenter;
import com.mitara.handinhand.choosecountry.ChooseCountryActivity;
import com.mitara.handinhand.multi.adapter.MultiSimAdapter;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.TitleBarOs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitara.widget.ShadowButton;
import mitara.widget.editor.LabelEditor;

public class LoginActivity extends BaseActivity implements OnClickListener, ILoginView {
    private static final int PHONE_NUMBER_ONE = 0;
    private static final int PHONE_NUMBER_TWO = 1;
    private static final String TAG = "LoginActivity";

    private LoginPresenter mLoginPresenter;
    /**
     * Index of the SIM slot used for login. It is sent to registerToServer as a string, and
     * getSelectedSimEditText reads it to choose the active field.
     */
    private int mItemChecked = PHONE_NUMBER_ONE;
    private LabelEditor mCountryLayout;
    /**
     * Gate for the SMS receiver. The login button sets it; login(), every error callback and
     * onDestroy clear it. Only the first usable SMS after a request is therefore submitted.
     */
    private boolean mIsWaitLogin;
    private Dialog mCaptchaDialog;
    private int mFrom;
    /**
     * Maps codes with a leading "+" to country names. Lookups with mCountryCode fill the country
     * row, and parseCountryCode matches number prefixes against its keys.
     */
    private Map<String, String> mCountryMap;
    private LabelEditor mSimFirstView;
    private LabelEditor mSimSecondView;
    private String mCountryCode;
    private View mProgressContainer;
    private ShadowButton mLoginBtn;
    private String mPhoneNumberSim2;
    private String mPhoneNumberSim1;
    /**
     * The number captured when the login button was pressed. Captcha verification reuses it, so
     * edits made after the request do not change which number is verified.
     */
    private String mLoginPhoneNumber = "";

    /**
     * A non-empty "captcha" extra is used directly. Otherwise the bodies of all PDUs are joined,
     * because a multipart SMS arrives as several, and Utils.getDynamicPassword extracts the code,
     * told whether the current country code is +86. An empty body or no match returns without
     * clearing mIsWaitLogin, so a later message can still complete the login.
     */
    private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsWaitLogin) return;
            String captcha = (String) Utils.getIntentExtraSafe(intent, "captcha");
            if (captcha == null || captcha.isEmpty()) {
                Object[] pdus = (Object[]) Utils.getIntentExtraSafe(intent, "pdus");
                StringBuilder body = new StringBuilder();
                String dynamicPwd;
                if (pdus != null) {
                    for (Object pdu : pdus) {
                        SmsMessage msg = SmsMessage.createFromPdu((byte[])pdu);
                        if (msg != null) {
                            body.append(msg.getMessageBody());
                        }
                    }
                }
                // Only the length is logged, not the message text.
                Log.d(TAG, "mSmsReceiver body length " + body.length());
                if (body.length() != 0) {
                    dynamicPwd = Utils.getDynamicPassword(body.toString(), "+86".equals(mCountryCode));
                    if (dynamicPwd == null || dynamicPwd.isEmpty()) {
                        return;
                    }
                    login(dynamicPwd);
                }
            } else {
                Log.d(TAG, "mSmsReceiver captcha received " + mLoginPhoneNumber);
                login(captcha);
            }
        }
    };

    /**
     * When either number field gains focus, the selection rules run so the check icon follows the
     * field in use.
     */
    private View.OnFocusChangeListener mSimViewFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v == mSimFirstView) {
                    selectSim1();
                } else {
                    selectSim2();
                }
            }
        }
    };

    /**
     * Order matters here. mCountryMap must load before initSimCardLay, because prefilling calls
     * parseCountryCode, which reads the map and may replace the default +86. setCountryCode runs
     * last so the labels show whatever code parsing left. adjustLargeFontSize needs the inflated
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginPresenter = new LoginPresenter(getApplicationContext(), this);
        mFrom = Utils.getIntentExtraSafe(getIntent(), "launch_from", Constants.LAUNCH_FROM_HOME);
        mCountryCode = "+86";
        initCountryCode();
        initTitleBar(mFrom);
        initViews();
        initSimCardLay();
        registerSmsReceiver();
        adjustLargeFontSize();
        setCountryCode(mCountryCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLoginPresenter.registerListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLoginPresenter.unregisterListener();
    }

    /**
     * setIntent is called so that onBackPressed and showLoginSuccess read the new extras. mFrom
     * keeps its old value when the new intent has no launch_from, and only the title is refreshed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        mFrom = Utils.getIntentExtraSafe(intent, "launch_from", mFrom);
        TitleBarOs titleBar = (TitleBarOs) findViewById(R.id.title_bar);
        switch (mFrom) {
            case Constants.LAUNCH_FROM_PROVIDER:
                titleBar.setTitle(R.string.offer_help);
                break;
            case Constants.LAUNCH_FROM_CONTROLLED:
                titleBar.setTitle(R.string.btn_request_help);
                break;
            default:
                titleBar.setTitle(R.string.cc_login);
                break;
        }
        super.onNewIntent(intent);
    }

    /**
     * Sets the title by launch source. The back button does nothing while finishing; otherwise it
     * hides the keyboard of the selected field before going back.
     */
    private void initTitleBar(final int from) {
        TitleBarOs titleBar = (TitleBarOs) findViewById(R.id.title_bar);
        switch (from) {
            case Constants.LAUNCH_FROM_PROVIDER:
                titleBar.setTitle(R.string.offer_help);
                break;
            case Constants.LAUNCH_FROM_CONTROLLED:
                titleBar.setTitle(R.string.btn_request_help);
                break;
            default:
                titleBar.setTitle(R.string.cc_login);
                break;
        }
        View backBtn = titleBar.getBackButton();
        titleBar.setBackButtonText(R.string.cc_menu_title_back);
        titleBar.setBackButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }
                Utils.hideKeyBoard(LoginActivity.this, getSelectedSimEditText());
                onBackPressed();
            }
        });
        backBtn.setVisibility(View.VISIBLE);
    }

    /**
     * A captcha that is blank after trimming is ignored and the wait state stays armed. Otherwise
     * mIsWaitLogin is cleared before verification, so a second SMS cannot resubmit.
     */
    private void login(String captcha) {
        captcha = captcha.trim();
        if (TextUtils.isEmpty(captcha)) {
            return;
        }
        mIsWaitLogin = false;
        //verify captcha.
        mLoginPresenter.verifyCaptcha(mCountryCode, mLoginPhoneNumber, captcha);
    }
    /**
     * Reads launch_from from the current intent rather than mFrom. When launched from settings,
     * exitApp runs before the normal back handling.
     */
    @Override
    public void onBackPressed() {
        int from = Utils.getIntentExtraSafe(getIntent(), "launch_from", Constants.LAUNCH_FROM_HOME);
        LogUtil.d(TAG, "on Back key Pressed, launch from " + from);
        if (from == Constants.LAUNCH_FROM_SETTING) {
            ActivityLifeCycleManager.getInstance().exitApp();
        }
        super.onBackPressed();
    }

    /**
     * The country row's right widget opens ChooseCountryActivity with request code 1;
     * onActivityResult handles the result.
     */
    private void initViews() {
        mProgressContainer = findViewById(R.id.progress_container);
        mCountryLayout= ((LabelEditor) findViewById(R.id.country_layout));
        mCountryLayout.setText(R.string.edit_country_name);
        mLoginBtn = (ShadowButton)findViewById(R.id.login_btn);
        mCountryLayout.setOnRightWidgetClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ChooseCountryActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        mLoginBtn.setOnClickListener(this);
    }

    /**
     * Picks the layout by whether several slots are active. After 500 ms, the keyboard opens on
     * whichever field the selection logic left active.
     */
    private void initSimCardLay() {
        if (MultiSimAdapter.isMultiSlotActived()) {
            showDoubleSimLayout();
        } else {
            showSingleSimLayout();
        }
        getSelectedSimEditText().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyboard(getSelectedSimEditText());
            }
        }, 500);
    }

    private void initCountryCode() {
        mCountryMap = OtherUtils.loadCountryNameCode(getApplicationContext());
    }

    /**
     * Clicking a number field forces focus onto it if the selection rules switch to it. The login
     * button records the trimmed text of the selected field and its slot, arms mIsWaitLogin, then
     * asks the presenter to register.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cc_input_mobile_number_1:
                selectSim1(true);
                break;
            case R.id.cc_input_mobile_number_2:
                selectSim2(true);
                break;
            case R.id.login_btn:
                mIsWaitLogin = false;
                mLoginPhoneNumber = getSelectedSimEditText().getText().toString().trim();
                String simSlot = String.valueOf(mItemChecked);
                mIsWaitLogin = true;
                mLoginPresenter.registerToServer(simSlot, mCountryCode, mLoginPhoneNumber);
                break;
        }
    }

    /**
     * Listens for SMS_RECEIVED and a debug action at the highest priority. Only senders holding
     * BROADCAST_SMS can deliver; onDestroy unregisters the receiver.
     */
    private void registerSmsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.addAction(Constants.ACTION_DEBUG_RECEIVE_SMS);
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSmsReceiver, filter, Manifest.permission.BROADCAST_SMS, null);
    }

    /**
     * Normalises the code to a leading "+": "852" becomes "+852", while "+1" stays "+1". Empty
     * input is ignored. It then sets the country name from mCountryMap (null for an unknown code)
     * and the left label of each number field that exists.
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
        mCountryLayout.setRightLabel(mCountryMap.get(mCountryCode));
        updateCountryCode(mSimFirstView);
        updateCountryCode(mSimSecondView);
    }

    /**
     * Inflates the two-field layout and wires click, focus and text listeners to the selection
     * rules. Slot 1 is prefilled before slot 0. When both numbers are known, setting the first
     * field's text runs selectSim1 last and SIM 1 ends up selected; when only slot 1 has a number,
     * SIM 2 stays selected. parseCountryCode may update mCountryCode before formatPhoneNumber uses
     * it.
     */
    private void showDoubleSimLayout() {
        ViewGroup singleLayout = (ViewGroup) findViewById(R.id.input_sim_lay);
        ViewStub doubleLayoutStub = (ViewStub) findViewById(R.id.input_double_sim_lay);
        doubleLayoutStub.inflate();
        ((TextView)findViewById(R.id.login_tip)).setText(R.string.cc_write_mobile_my_phone_double);
        mSimFirstView = (LabelEditor) findViewById(R.id.cc_input_mobile_number_1);
        mSimFirstView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mSimSecondView = (LabelEditor) findViewById(R.id.cc_input_mobile_number_2);
        mSimSecondView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mSimFirstView.setOnClickListener(this);
        mSimSecondView.setOnClickListener(this);
        mSimFirstView.setOnFocusChangeListener(mSimViewFocusChangeListener);
        mSimSecondView.setOnFocusChangeListener(mSimViewFocusChangeListener);

        // Typing in a field applies the selection rules, so editing a field usually makes it the
        // login slot.
        mSimFirstView.getEditor().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectSim1();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSimSecondView.getEditor().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectSim2();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPhoneNumberSim2 = MultiSimAdapter.getLine1Number(1);
        if (!TextUtils.isEmpty(mPhoneNumberSim2)) {
            mPhoneNumberSim2 = parseCountryCode(mPhoneNumberSim2);
            mPhoneNumberSim2 = OtherUtils.formatPhoneNumber(mPhoneNumberSim2, mCountryCode);
            mSimSecondView.getEditor().setText(mPhoneNumberSim2);
            mSimSecondView.getEditor().setSelection(mPhoneNumberSim2.length());
            selectSim2();
        }
        mPhoneNumberSim1 = MultiSimAdapter.getLine1Number(0);
        if (!TextUtils.isEmpty(mPhoneNumberSim1)) {
            mPhoneNumberSim1 = parseCountryCode(mPhoneNumberSim1);
            mPhoneNumberSim1 = OtherUtils.formatPhoneNumber(mPhoneNumberSim1, mCountryCode);
            mSimFirstView.getEditor().setText(mPhoneNumberSim1);
            mSimFirstView.getEditor().setSelection(mPhoneNumberSim1.length());
            selectSim1();
        }
    }

    private void selectSim1() {
        selectSim1(false);
    }

    private void selectSim2() {
        selectSim2(false);
    }

    /**
     * Switches to SIM 1 when it is not selected and either it has text or SIM 2 is empty. If SIM 1
     * is selected but empty while SIM 2 has text, it switches to SIM 2. Example: SIM 2 is selected
     * and holds a number, and SIM 1 is empty; focusing SIM 1 matches neither branch, so SIM 2
     * stays selected.
     */
    private void selectSim1(boolean forceRequestFocus) {
        boolean sim1Selected = mItemChecked == PHONE_NUMBER_ONE;
        boolean sim1Empty = mSimFirstView.getEditor().getText().toString().trim().length() <= 0;
        boolean sim2Empty = mSimSecondView.getEditor().getText().toString().trim().length() <= 0;
        if (!sim1Selected && (!sim1Empty || sim2Empty)) {
            showSim1(forceRequestFocus);
        } else if (sim1Selected && sim1Empty && !sim2Empty) {
            showSim2(forceRequestFocus);
        }
    }

    /**
     * Mirror of selectSim1 with the two slots swapped.
     */
    private void selectSim2(boolean forceRequestFocus) {
        boolean sim2Selected = mItemChecked == PHONE_NUMBER_TWO;
        boolean sim1Empty = mSimFirstView.getEditor().getText().toString().trim().length() <= 0;
        boolean sim2Empty = mSimSecondView.getEditor().getText().toString().trim().length() <= 0;
        if (!sim2Selected && (!sim2Empty || sim1Empty)) {
            showSim2(forceRequestFocus);
        } else if (sim2Selected && sim2Empty && !sim1Empty) {
            showSim1(forceRequestFocus);
        }
    }

    /**
     * Moves the check icon to SIM 1 and records slot 0. Focus is requested only when forced and
     * the field is not already focused.
     */
    private void showSim1(boolean forceRequestFocus) {
        mSimFirstView.setRightIconResource(33685621);
        mSimSecondView.setRightIcon(null);
        mItemChecked = PHONE_NUMBER_ONE;
        if (!mSimFirstView.isFocused() && forceRequestFocus) {
            mSimFirstView.requestFocus();
        }
    }

    private void showSim2(boolean forceRequestFocus) {
        mSimFirstView.setRightIcon(null);
        mSimSecondView.setRightIconResource(33685621);
        mItemChecked = PHONE_NUMBER_TWO;
        if (!mSimSecondView.isFocused() && forceRequestFocus) {
            mSimSecondView.requestFocus();
        }
    }

    /**
     * Inflates the one-field layout. With multi-SIM enabled, the first active slot starting from 0
     * supplies the number and mItemChecked; if no slot is active, the number stays null and
     * mItemChecked keeps its value. Without multi-SIM, slot 0 is used. The tip text tells whether
     * a number was found.
     */
    private void showSingleSimLayout() {
        ViewStub singleLayoutStub = (ViewStub) findViewById(R.id.input_single_sim_lay);
        singleLayoutStub.inflate();
        mSimFirstView = (LabelEditor)findViewById(R.id.cc_input_mobile_number_1);
        mSimFirstView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhoneNumberSim1 = null;
        if (MultiSimAdapter.isMultiSimEnabled()) {
            if (MultiSimAdapter.isSlotActive(0)) {
                mPhoneNumberSim1 = MultiSimAdapter.getLine1Number(0);
                mItemChecked = PHONE_NUMBER_ONE;
            } else if (MultiSimAdapter.isSlotActive(1)) {
                mPhoneNumberSim1 = MultiSimAdapter.getLine1Number(1);
                mItemChecked = PHONE_NUMBER_TWO;
            }
        } else {
            mPhoneNumberSim1 = MultiSimAdapter.getLine1Number(0);
            mItemChecked = PHONE_NUMBER_ONE;
        }
        TextView loginTip = (TextView)findViewById(R.id.login_tip);
        if (mPhoneNumberSim1 != null && mPhoneNumberSim1.length() > 0) {
            mPhoneNumberSim1 = parseCountryCode(mPhoneNumberSim1);
            mPhoneNumberSim1 = OtherUtils.formatPhoneNumber(mPhoneNumberSim1, mCountryCode);
            loginTip.setText(getString(R.string.cc_write_mobile_my_phone_identify));
            mSimFirstView.getEditor().setText(mPhoneNumberSim1);
            mSimFirstView.getEditor().setSelection(mPhoneNumberSim1.length());
        } else {
            loginTip.setText(getString(R.string.cc_write_mobile_my_phone_unidentify));
        }
    }

    /**
     * Numbers starting with "+" or "00" are treated as international. The filtered form gets "+"
     * in front, after dropping two characters for "00". The first mCountryMap key, in the map's
     * iteration order, that prefixes it is stripped and stored in mCountryCode. For example, if
     * filterNumber leaves "0086138..." unchanged, the result is "+86138...", which returns
     * "138..." and sets "+86". With no matching key, the "+"-prefixed form is returned; other
     * numbers come back filtered, with the code unchanged.
     */
    private String parseCountryCode(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String cc = null;
        String filtered = Utils.filterNumber(number);
        if (number.startsWith("+")) {
            cc = "+";
        } else if (number.startsWith("00")) {
            cc = "+";
            filtered = filtered.substring(2);
        }
        if (cc != null) {
            filtered = "+" + filtered;
            Set<String> ccSet = mCountryMap.keySet();
            for (String countryCode : ccSet) {
                if (filtered.startsWith(countryCode)) {
                    cc = countryCode;
                    filtered = filtered.substring(countryCode.length());
                    mCountryCode = cc;
                    return filtered;
                }
            }
        }
        return filtered;
    }

    /**
     * Returns the second field only when several slots are active, slot 1 is chosen and that field
     * exists. Otherwise it returns the first field, which both layouts provide.
     */
    private EditText getSelectedSimEditText() {
        EditText editText = null;
        if (MultiSimAdapter.isMultiSlotActived() && PHONE_NUMBER_TWO == mItemChecked && mSimSecondView != null) {
            editText = mSimSecondView.getEditor();
        } else {
            editText = mSimFirstView.getEditor();
        }
        return editText;
    }

    /**
     * Undoes showLoginProgressBar by re-enabling the fields and country row and bringing back the
     * button.
     */
    private void dismissLoginProgressBar() {
        if (mSimFirstView != null) mSimFirstView.setEnabled(true);
        if (mSimSecondView != null) mSimSecondView.setEnabled(true);
        mCountryLayout.setClickable(true);
        mLoginBtn.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.GONE);
    }

    /**
     * Null data is ignored. Request code 1 is the country picker, and setCountryCode skips an
     * empty code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1:
                String countryCode = (String) Utils.getIntentExtraSafe(data, "countryCode");
                setCountryCode(countryCode);
                LogUtil.d(TAG, "countryCode = " + countryCode);
                break;
        }

    }

    private void updateCountryCode(LabelEditor view) {
        if (view != null) {
            view.setLeftLabel(mCountryCode);
        }
    }

    /**
     * Clears mIsWaitLogin and unregisters the receiver, so no SMS can trigger verification after
     * destruction, and dismisses any open captcha dialog.
     */
    @Override
    public void onDestroy() {
        Utils.hideKeyBoard(this, getSelectedSimEditText());
        mIsWaitLogin = false;
        unregisterReceiver(mSmsReceiver);
        if (mCaptchaDialog != null) {
            mCaptchaDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Caps the text size of every number field that exists at the login_edit_text_max_text_size
     * dimension.
     */
    private void adjustLargeFontSize() {
        float maxFontSize = getResources().getDimension(R.dimen.login_edit_text_max_text_size);
        if (mSimSecondView != null) {
            SmartisanApi.setMaxTextSize(mSimSecondView.getEditor(), maxFontSize);
        }
        if (mSimFirstView != null) {
            SmartisanApi.setMaxTextSize(mSimFirstView.getEditor(), maxFontSize);
        }
    }

    /**
     * Returns without showing anything while the activity is finishing or destroyed. Both captcha
     * error callbacks share this one dialog.
     */
    private void showCaptchaDialogWithMessage(int messageRes) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Created on first use and reused afterwards, with this error's message.
        if (mCaptchaDialog == null) {
            mCaptchaDialog = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.captcha_dialog_title)
                    .setMessage(messageRes)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The dialog closes only through OK or back, not by a tap outside it.
            mCaptchaDialog.setCanceledOnTouchOutside(false);
        }
        ((AlertDialog) mCaptchaDialog).setMessage(getString(messageRes));
        mCaptchaDialog.show();
    }

    /**
     * Routes by mFrom. Controlled goes to ClientActivity marked as from login; settings goes to
     * ClientActivity marked as from settings, started with an animation; provider goes to
     * HelperOtherActivity, forwarding controlled_number from this screen's intent. Any other
     * source just closes the screen.
     */
    @Override
    public void showLoginSuccess() {
        UINotifyUtils.showToast(R.string.login_success);
        if (mFrom == Constants.LAUNCH_FROM_CONTROLLED || mFrom == Constants.LAUNCH_FROM_SETTING) {
            Intent intent = new Intent(LoginActivity.this, ClientActivity.class);
            if (mFrom == Constants.LAUNCH_FROM_CONTROLLED) {
                intent.putExtra("launch_from", Constants.LAUNCH_FROM_LOGIN);
                startActivity(intent);
            } else if (mFrom == Constants.LAUNCH_FROM_SETTING) {
                intent.putExtra("launch_from", Constants.LAUNCH_FROM_SETTING);
                OtherUtils.startActivityWithAnim(this, intent);
            }
            finish(false);
        } else if (mFrom == Constants.LAUNCH_FROM_PROVIDER) {
            Intent intent = new Intent(LoginActivity.this, HelperOtherActivity.class);
            String num = (String) Utils.getIntentExtraSafe(getIntent(), "controlled_number");
            intent.putExtra("launch_from", Constants.LAUNCH_FROM_LOGIN);
            intent.putExtra("controlled_number", num);
            startActivity(intent);
            finish(false);
        } else {
            finish(false);
        }
    }

    /**
     * Records the failed result with Tracker, shows a long toast, disarms the SMS wait and
     * re-enables input.
     */
    @Override
    public void showLoginError() {
        Tracker.loginResult(false);
        mIsWaitLogin = false;
        UINotifyUtils.showToast(R.string.cc_write_mobile_phone_confirm, Toast.LENGTH_LONG);
        dismissLoginProgressBar();
    }

    /**
     * Captcha limit errors use the modal dialog rather than a toast, then restore input and disarm
     * the wait.
     */
    @Override
    public void showCaptchaOverMaxTimesError() {
        showCaptchaDialogWithMessage(R.string.captcha_dialog_message);
        dismissLoginProgressBar();
        mIsWaitLogin = false;
    }

    @Override
    public void showCaptchaRequestFrequentError() {
        showCaptchaDialogWithMessage(R.string.login_frequently);
        dismissLoginProgressBar();
        mIsWaitLogin = false;
    }

    @Override
    public void showPhoneNumberError() {
        UINotifyUtils.showToast(R.string.cc_write_right_mobile_phone,
                Toast.LENGTH_SHORT);
        dismissLoginProgressBar();
        mIsWaitLogin = false;
    }

    @Override
    public void showPhoneNumberEmptyError() {
        UINotifyUtils.showToast(R.string.cc_write_mobile_phone);
        dismissLoginProgressBar();
        mIsWaitLogin = false;
    }

    @Override
    public void hideKeyboard() {
        Utils.hideKeyBoard(getApplicationContext(), getSelectedSimEditText());
    }

    /**
     * Locks the number fields and country row and swaps the login button for the progress view
     * while a request is in flight.
     */
    @Override
    public void showLoginProgressBar() {
        if (mSimFirstView != null) mSimFirstView.setEnabled(false);
        if (mSimSecondView != null) mSimSecondView.setEnabled(false);
        mCountryLayout.setClickable(false);
        mLoginBtn.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Read, receive and send SMS permissions, reported to the base activity as required.
     */
    @Override
    public List<String> addMustHavePermissions() {
        return new ArrayList<String>() {{
            add(Manifest.permission.READ_SMS);
            add(Manifest.permission.RECEIVE_SMS);
            add(Manifest.permission.SEND_SMS);
        }};
    }
}
