/*
 * Guards a fixed set of package names while a hand-in-hand session is active. Activity start,
 * resume, pause and stop events from HandInHandAdapt are posted to one handler thread and checked
 * against the table. A match that is not yet allowed for its user id raises a full-screen
 * system-alert dialog asking for confirmation. The static SecureApp entries hold each package's
 * allow flags and last user id for the whole session, while mBlockedAPP, mOldBlockedAPP and
 * mSecureDialog track the current prompt. Call init before getInstance, enable to start listening
 * and disable to stop and wipe the allowances; confirming marks the entry allowed, refusing
 * force-stops the package.
 */
package com.mitara.handinhand.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mitara.handinhand.DisplayHelper;
import com.mitara.handinhand.HandInHandAdapt;
import com.mitara.handinhand.R;
import com.mitara.handinhand.business.controlled.plugins.TouchTraceWindow;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class HandInHandSecureUtils {
    private static final int DEFAULT_APP_UID = 0;
    /**
     * A userId equal to this value keeps its own allow flag in SecureApp, separate from the flag
     * shared by every other userId.
     */
    private static final int DOUBLE_APP_UID = 10;

    /**
     * Singleton, null until init runs, so getInstance returns null before that.
     */
    private static HandInHandSecureUtils mHandInHandSecureUtils = null;
    private Context mContext = null;
    private boolean mOnHandInHand = false;
    private String mBlockedAPPName = null;
    /**
     * Starts true, so the first prompt needs two confirmations until setRemoterNotInContact(false)
     * is called; it is read only when a dialog is built or refreshed.
     */
    private boolean mRemoterNotInContact = true;
    private boolean mShowFromRemoter = true;
    private boolean mNeedShowSecureDialogTwice = true;
    /**
     * Zero means no timeout is saved, and setIsForeground relies on that to save only once and
     * restore only once.
     */
    private int mOldScreenOffTimeout = 0;
    private Handler mHandler;
    private AccessibilityManager mAccessibilityManager;
    private AlertDialog mSecureDialog;

    /**
     * Last table entry found blocked by isSecureApp; its uid field is overwritten with the user id
     * of that event.
     */
    private SecureApp mBlockedAPP;
    /**
     * The entry the open dialog was built for, compared by object identity with mBlockedAPP to
     * decide whether the dialog text must be refreshed.
     */
    private SecureApp mOldBlockedAPP;

    /**
     * Per-package allow state; one instance per table key, mutated in place and shared by every
     * lookup for the life of the process.
     */
    private static class SecureApp {
        public String mPackageName;
        public boolean mIsAllowed = false;
        public boolean mIsDoubleAppAllowed = false;
        public int uid;

        public SecureApp(String pkg) {
            mPackageName = pkg;
        }

        /**
         * Clears both allow flags but leaves uid as it was.
         */
        public void reset() {
            mIsAllowed = false;
            mIsDoubleAppAllowed = false;
        }

        /**
         * Picks the flag from the stored uid field, which isSecureApp sets just before the dialog
         * is shown, so this must run after that assignment.
         */
        public void setIsAllow(boolean isAllowed) {
            if (uid != HandInHandSecureUtils.DOUBLE_APP_UID) {
                mIsAllowed = isAllowed;
            } else {
                mIsDoubleAppAllowed = isAllowed;
            }
        }

        /**
         * Example: uid 0 or 11 returns mIsAllowed, uid 10 returns mIsDoubleAppAllowed, so allowing
         * one never allows the other.
         */
        public boolean isAllow(int uid) {
            if (uid != HandInHandSecureUtils.DOUBLE_APP_UID) {
                return mIsAllowed;
            } else {
                return mIsDoubleAppAllowed;
            }
        }
    }

    // Packages that need an explicit confirmation before they may be used during hand-in-hand
    static final HashMap<String, SecureApp> SECURE_APPS = new HashMap<String, SecureApp>();
    static {
        // Filled once when the class loads; each key equals the entry's mPackageName, and lookups
        // need an exact, case-sensitive match.
        SECURE_APPS.put("com.tencent.mm", new SecureApp("com.tencent.mm"));
        SECURE_APPS.put("com.eg.android.AlipayGphone", new SecureApp("com.eg.android.AlipayGphone"));
        SECURE_APPS.put("com.jingdong.app.mall", new SecureApp("com.jingdong.app.mall"));
        SECURE_APPS.put("cn.amazon.mShop.android", new SecureApp("cn.amazon.mShop.android"));
        SECURE_APPS.put("com.taobao.taobao", new SecureApp("com.taobao.taobao"));
        SECURE_APPS.put("com.tmall.wireless", new SecureApp("com.tmall.wireless"));

        SECURE_APPS.put("com.chinamworld.main", new SecureApp("com.chinamworld.main"));
        SECURE_APPS.put("com.bankcomm", new SecureApp("com.bankcomm"));
        SECURE_APPS.put("com.bankcomm.Bankcomm", new SecureApp("com.bankcomm.Bankcomm"));
        SECURE_APPS.put("com.android.bankabc", new SecureApp("com.android.bankabc"));
        SECURE_APPS.put("com.icbc", new SecureApp("com.icbc"));
        SECURE_APPS.put("cmb.pb", new SecureApp("cmb.pb"));
        SECURE_APPS.put("cn.com.cmbc.mbank", new SecureApp("cn.com.cmbc.mbank"));
        SECURE_APPS.put("com.rytong.bankps", new SecureApp("com.rytong.bankps"));
        SECURE_APPS.put("com.cmbchina.ccd.pluto.cmbActivity", new SecureApp("com.cmbchina.ccd.pluto.cmbActivity"));
        SECURE_APPS.put("cn.com.spdb.mobilebank.per", new SecureApp("cn.com.spdb.mobilebank.per"));
        SECURE_APPS.put("com.dns.umpay", new SecureApp("com.dns.umpay"));
        SECURE_APPS.put("com.cib.bankcib", new SecureApp("com.cib.bankcib"));
        SECURE_APPS.put("com.pingan.pabank.activity", new SecureApp("com.pingan.pabank.activity"));
        SECURE_APPS.put("com.cebbank.bankebb", new SecureApp("com.cebbank.bankebb"));
        SECURE_APPS.put("com.cebbank.mobile.cemb", new SecureApp("com.cebbank.mobile.cemb"));
        SECURE_APPS.put("com.ecitic.bank.mobile", new SecureApp("com.ecitic.bank.mobile"));
        SECURE_APPS.put("com.zhangdan.app", new SecureApp("com.zhangdan.app"));
        SECURE_APPS.put("com.cgbchina.xpt", new SecureApp("com.cgbchina.xpt"));
        SECURE_APPS.put("com.nbbank", new SecureApp("com.nbbank"));
        SECURE_APPS.put("com.csii.hkb", new SecureApp("com.csii.hkb"));
        SECURE_APPS.put("com.yt.sz.szbank", new SecureApp("com.yt.sz.szbank"));
        SECURE_APPS.put("com.yitong.mbank", new SecureApp("com.yitong.mbank"));
        SECURE_APPS.put("com.nxy.hb", new SecureApp("com.nxy.hb"));
        SECURE_APPS.put("com.gzrcb.mobilebank", new SecureApp("com.gzrcb.mobilebank"));
        SECURE_APPS.put("com.chinamworld.bocmbci", new SecureApp("com.chinamworld.bocmbci"));
        SECURE_APPS.put("com.rytong.app.bankhx", new SecureApp("com.rytong.app.bankhx"));
        SECURE_APPS.put("com.cn.froad.mobileplatform", new SecureApp("com.cn.froad.mobileplatform"));
        SECURE_APPS.put("cn.jsb.china", new SecureApp("cn.jsb.china"));
        SECURE_APPS.put("cn.com.njcb.android.mobilebank", new SecureApp("cn.com.njcb.android.mobilebank"));
        SECURE_APPS.put("cn.com.shbank.mper", new SecureApp("cn.com.shbank.mper"));
        SECURE_APPS.put("cn.com.lzb.mobilebank.per", new SecureApp("cn.com.lzb.mobilebank.per"));
        SECURE_APPS.put("cn.com.bhbc.mobilebank.per", new SecureApp("cn.com.bhbc.mobilebank.per"));
        SECURE_APPS.put("cn.com.cqb.mobilebank.per", new SecureApp("cn.com.cqb.mobilebank.per"));
        SECURE_APPS.put("com.iss.rizhaobank", new SecureApp("com.iss.rizhaobank"));
        SECURE_APPS.put("cn.com.gf.zzkh", new SecureApp("cn.com.gf.zzkh"));
        SECURE_APPS.put("cn.com.gf.android_store", new SecureApp("cn.com.gf.android_store"));
        SECURE_APPS.put("com.hexin.plat.android", new SecureApp("com.hexin.plat.android"));
        SECURE_APPS.put("com.lphtsccft", new SecureApp("com.lphtsccft"));
        SECURE_APPS.put("com.android.dazhihui", new SecureApp("com.android.dazhihui"));
        SECURE_APPS.put("cn.emoney.level2", new SecureApp("cn.emoney.level2"));
        SECURE_APPS.put("gf.king.app", new SecureApp("gf.king.app"));
        SECURE_APPS.put("com.gfjgj.dzh", new SecureApp("com.gfjgj.dzh"));
        SECURE_APPS.put("com.tencent.mobileqq", new SecureApp("com.tencent.mobileqq"));
        SECURE_APPS.put("cn.com.bsb.mbank", new SecureApp("cn.com.bsb.mbank"));
        SECURE_APPS.put("cn.com.cmbc.mbank.xw", new SecureApp("cn.com.cmbc.mbank.xw"));
        SECURE_APPS.put("cn.com.cmbc.newmbank", new SecureApp("cn.com.cmbc.newmbank"));
        SECURE_APPS.put("cn.com.hrcrb.mobilebank.per", new SecureApp("cn.com.hrcrb.mobilebank.per"));
        SECURE_APPS.put("cn.com.hzb.mobilebank.per", new SecureApp("cn.com.hzb.mobilebank.per"));
        SECURE_APPS.put("cn.eeepay.brcb.act", new SecureApp("cn.eeepay.brcb.act"));
        SECURE_APPS.put("com.bob.directbank", new SecureApp("com.bob.directbank"));
        SECURE_APPS.put("com.cib.cibmb", new SecureApp("com.cib.cibmb"));
        SECURE_APPS.put("com.citiccard.mobilebank", new SecureApp("com.citiccard.mobilebank"));
        SECURE_APPS.put("com.csii", new SecureApp("com.csii"));
        SECURE_APPS.put("com.csii.dalian.mobilebank", new SecureApp("com.csii.dalian.mobilebank"));
        SECURE_APPS.put("com.csii.jsbank.zxyh", new SecureApp("com.csii.jsbank.zxyh"));
        SECURE_APPS.put("com.csii.ncbank.ui", new SecureApp("com.csii.ncbank.ui"));
        SECURE_APPS.put("com.csii.tianjin.mobilebank", new SecureApp("com.csii.tianjin.mobilebank"));
        SECURE_APPS.put("com.csii.TZB.ui", new SecureApp("com.csii.TZB.ui"));
        SECURE_APPS.put("com.csii.yk.ui", new SecureApp("com.csii.yk.ui"));
        SECURE_APPS.put("com.csii.zybk.ui", new SecureApp("com.csii.zybk.ui"));
        SECURE_APPS.put("com.czbank.mbank", new SecureApp("com.czbank.mbank"));
        SECURE_APPS.put("com.gdnybank.m", new SecureApp("com.gdnybank.m"));
        SECURE_APPS.put("com.gzbank.mbank.externalpk", new SecureApp("com.gzbank.mbank.externalpk"));
        SECURE_APPS.put("com.haixia", new SecureApp("com.haixia"));
        SECURE_APPS.put("com.hsbank.mobilebank", new SecureApp("com.hsbank.mobilebank"));
        SECURE_APPS.put("com.hundsun.mobile.hsbrowser", new SecureApp("com.hundsun.mobile.hsbrowser"));
        SECURE_APPS.put("com.iss.dezhoubank", new SecureApp("com.iss.dezhoubank"));
        SECURE_APPS.put("com.iss.dongyingbank", new SecureApp("com.iss.dongyingbank"));
        SECURE_APPS.put("com.iss.jiningbank", new SecureApp("com.iss.jiningbank"));
        SECURE_APPS.put("com.iss.laishangbank", new SecureApp("com.iss.laishangbank"));
        SECURE_APPS.put("com.iss.linshangbank", new SecureApp("com.iss.linshangbank"));
        SECURE_APPS.put("com.iss.qilubank", new SecureApp("com.iss.qilubank"));
        SECURE_APPS.put("com.iss.qishangbank", new SecureApp("com.iss.qishangbank"));
        SECURE_APPS.put("com.iss.weifangbank", new SecureApp("com.iss.weifangbank"));
        SECURE_APPS.put("com.iss.weihaibank", new SecureApp("com.iss.weihaibank"));
        SECURE_APPS.put("com.iss.yantaibank", new SecureApp("com.iss.yantaibank"));
        SECURE_APPS.put("com.iss.zaozhuangbank", new SecureApp("com.iss.zaozhuangbank"));
        SECURE_APPS.put("com.jzbank", new SecureApp("com.jzbank"));
        SECURE_APPS.put("com.mbank.dongguanbank", new SecureApp("com.mbank.dongguanbank"));
        SECURE_APPS.put("com.mybank.android.phone", new SecureApp("com.mybank.android.phone"));
        SECURE_APPS.put("com.nxy.mobilebank.hb", new SecureApp("com.nxy.mobilebank.hb"));
        SECURE_APPS.put("com.pingan.paces.ccms", new SecureApp("com.pingan.paces.ccms"));
        SECURE_APPS.put("com.rytong.bankbj", new SecureApp("com.rytong.bankbj"));
        SECURE_APPS.put("com.rytong.bankqd", new SecureApp("com.rytong.bankqd"));
        SECURE_APPS.put("com.rytong.egfbank", new SecureApp("com.rytong.egfbank"));
        SECURE_APPS.put("com.shengjingbank.mobile.cust", new SecureApp("com.shengjingbank.mobile.cust"));
        SECURE_APPS.put("com.sxb.mobilebank.per", new SecureApp("com.sxb.mobilebank.per"));
        SECURE_APPS.put("com.tlbank", new SecureApp("com.tlbank"));
        SECURE_APPS.put("com.uccb.mobile", new SecureApp("com.uccb.mobile"));
        SECURE_APPS.put("com.webank.wemoney", new SecureApp("com.webank.wemoney"));
        SECURE_APPS.put("com.wefax.nbank", new SecureApp("com.wefax.nbank"));
        SECURE_APPS.put("com.yitong.cd.mbank.android", new SecureApp("com.yitong.cd.mbank.android"));
        SECURE_APPS.put("com.yitong.mbank.psbc", new SecureApp("com.yitong.mbank.psbc"));
        SECURE_APPS.put("com.zzbank.mobilebank", new SecureApp("com.zzbank.mobilebank"));
    }

    /**
     * The no-argument Handler binds to the Looper of the calling thread, so that thread must have
     * one, and every posted runnable here runs on it.
     */
    private HandInHandSecureUtils(Context context) {
        mContext = context;
        mHandler = new Handler();
    }

    public static HandInHandSecureUtils getInstance() {
        return mHandInHandSecureUtils;
    }

    /**
     * Only the first call creates the instance; later calls keep the first Context and ignore
     * theirs.
     */
    public static void init(Context context) {
        if (mHandInHandSecureUtils == null) {
            mHandInHandSecureUtils = new HandInHandSecureUtils(context);
        }
    }

    /**
     * Each event kind runs the same check, so a blocked package is prompted again on any of them;
     * the sender coordinates are ignored.
     */
    public void enable() {
        mOnHandInHand = true;
        HandInHandAdapt.registerListener(mContext, new HandInHandAdapt.IAdaptListener() {
            @Override
            public void onActivityStart(final String componentName, final int userId, int senderX, int senderY) {
                // Posting moves the check onto the handler thread, so the dialog and the shared
                // fields are only touched from that one thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSecureInfo(userId, componentName);
                    }
                });
            }

            @Override
            public void onActivityResume(final String componentName, final int userId, int senderX, int senderY) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSecureInfo(userId, componentName);
                    }
                });
            }

            @Override
            public void onActivityPause(final String componentName, final int userId, int senderX, int senderY) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSecureInfo(userId, componentName);
                    }
                });
            }

            @Override
            public void onActivityStop(final String componentName, final int userId, int senderX, int senderY) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSecureInfo(userId, componentName);
                    }
                });
            }
        });
    }

    /**
     * Clearing the flag first makes any event already posted return early in isSecureApp instead
     * of showing a new dialog.
     */
    public void disable() {
        mOnHandInHand = false;
        // Failures from unregistering are only logged, so the dialog is still cleared and every
        // allowance still reset.
        try {
            HandInHandAdapt.unregisterListener(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearSecureDialog();
        resetSecureApp();
    }

    /**
     * Force-stops the last blocked package under the user id it was seen with, then schedules the
     * dialog's closing; mBlockedAPP is not cleared here.
     */
    public void dismiss() {
        if (mBlockedAPP != null) {
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.forceStopPackageAsUser(mBlockedAPP.mPackageName, mBlockedAPP.uid);
            }
        }
        clearSecureDialog();
    }

    /**
     * Example: with no saved value, true reads the current timeout (15000 ms if the setting is
     * absent), saves it and sets 1800000 ms, which is 30 minutes; false writes the saved value
     * back and zeroes the store.
     */
    public void setIsForeground(boolean state) {
        if (state) {
            // Repeated true calls keep the first saved value instead of saving the 30-minute value
            // over it.
            if (mOldScreenOffTimeout == 0) {
                mOldScreenOffTimeout = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
            }
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
        } else {
            if (mOldScreenOffTimeout != 0) {
                Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mOldScreenOffTimeout);
                mOldScreenOffTimeout = 0;
            }
        }
    }

    public void setRemoterNotInContact(boolean state) {
        mRemoterNotInContact = state;
    }

    /**
     * Returns whether the event hit a blocked package; the dialog is shown or refreshed only in
     * that case.
     */
    private boolean showSecureInfo(int userId, String componentName) {
        if (!isSecureApp(userId, componentName)) {
            return false;
        }
        showSecureDialog();
        return true;
    }

    /**
     * Besides answering, this records the hit in mBlockedAPP together with its user id, which the
     * dialog and its buttons read later.
     */
    private boolean isSecureApp(int userId, String componentName) {
        if (!mOnHandInHand || componentName == null) {
            return false;
        }
        // componentName must equal a package key exactly for a match.
        SecureApp sa = SECURE_APPS.get(componentName);
        if (sa != null) {
            // An entry already allowed for this kind of user id passes silently and leaves
            // mBlockedAPP unchanged.
            if (!sa.isAllow(userId)) {
                mBlockedAPP = sa;
                mBlockedAPP.uid = userId;
                return true;
            }
        }
        return false;
    }

    /**
     * Only the allow flags are cleared, so the next session asks again for every package.
     */
    private void resetSecureApp() {
        for (Map.Entry<String, SecureApp> objEntry : SECURE_APPS.entrySet()) {
            objEntry.getValue().reset();
        }
    }

    /**
     * Reopens closing before dismissing, because while the dialog is held open dismiss would
     * otherwise do nothing; nulling the field lets the next prompt build a fresh dialog.
     */
    private Runnable mCancelSecureDialogRunnable = new Runnable() {
        public void run() {
            if (mSecureDialog != null) {
                setDialogCloseable(true);
                mSecureDialog.dismiss();
                mSecureDialog = null;
            }
        }
    };

    private void showSecureDialog() {
        // Drops any queued closing so a dialog that is still open is reused, not dismissed right
        // after this call.
        mHandler.removeCallbacks(mCancelSecureDialogRunnable);
        mAccessibilityManager = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean a11yEnabled = mAccessibilityManager.isEnabled();
        // Records whether the last touch came through hand-in-hand; this picks the string set and
        // the is_controlled extra.
        mShowFromRemoter = TouchTraceWindow.isLastMotionFromHandInHand();
        // With a dialog already open, only a different package's entry refreshes its text; the
        // same entry under another user id is the same object and changes nothing.
        if (mSecureDialog != null) {
            if (mBlockedAPP != mOldBlockedAPP) {
                mOldBlockedAPP = mBlockedAPP;
                updateSecureDialog();
            }
            return;
        }

        mOldBlockedAPP = mBlockedAPP;
        // Decides whether the positive button needs two presses for this new dialog.
        if (mRemoterNotInContact) {
            mNeedShowSecureDialogTwice = true;
        } else {
            mNeedShowSecureDialogTwice = false;
        }

        Context ctxt = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
        AlertDialog.Builder b = new AlertDialog.Builder(ctxt);
        int title = R.string.handinhand_secure_title;
        int msg = R.string.handinhand_secure_body;
        int ok = R.string.handinhand_secure_ok;
        int cancel = R.string.handinhand_secure_cancel;

        // Example: a local touch, or any touch with accessibility on, switches all four strings to
        // the _3 set; only a remote touch with accessibility off keeps the default set.
        if (!mShowFromRemoter || a11yEnabled) {
            title = R.string.handinhand_secure_title_3;
            msg = R.string.handinhand_secure_body_3;
            ok = R.string.handinhand_secure_ok_3;
            cancel = R.string.handinhand_secure_cancel_3;
        }
        b.setTitle(title);
        mBlockedAPPName = null;
        // Looks up the target's visible label through its own package context; any failure leaves
        // the name null.
        try {
            PackageManager pm;
            Context cx;
            cx = mContext.createPackageContext(mBlockedAPP.mPackageName, 0);
            pm = cx.getPackageManager();
            if (pm != null) {
                mBlockedAPPName = cx.getApplicationInfo().loadLabel(pm).toString();
            }
        } catch (Exception nme) {
        }
        // Falls back to the raw package name, so the message always has a name to show.
        if (mBlockedAPPName == null)
            mBlockedAPPName = mBlockedAPP.mPackageName;

        // Tells receivers that a prompt is up; FLAG_RECEIVER_REPLACE_PENDING lets this replace a
        // same-action broadcast not yet delivered.
        Intent secretAppIntent = new Intent("com.mitara.handinhand.ACTION_SECRET_APP_SHOW");
        secretAppIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        Bundle bundle = new Bundle();
        Utils.putExtraValueSafe(bundle, "is_controlled", !mShowFromRemoter);
        Utils.putExtraValueSafe(bundle, "app_name", mBlockedAPPName);
        Utils.putIntentExtrasSafe(secretAppIntent, bundle);
        mContext.sendBroadcastAsUser(secretAppIntent, UserHandle.CURRENT);
        Resources r = mContext.getResources();
        b.setMessage(String.format(r.getString(msg), mBlockedAPPName));
        b.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A press that came through hand-in-hand while accessibility is off is ignored, so
                // only a local or accessibility-driven press can confirm.
                if (TouchTraceWindow.isLastMotionFromHandInHand() && !mAccessibilityManager.isEnabled()) {
                    return;
                }
                // First accepted press in two-step mode only swaps the title, message and button
                // texts and keeps the dialog open; the next accepted press grants access.
                if (mNeedShowSecureDialogTwice) {
                    mNeedShowSecureDialogTwice = false;
                    mSecureDialog.setTitle(R.string.handinhand_secure_title_2);
                    int msg = !mShowFromRemoter ? R.string.handinhand_secure_body_2_self : R.string.handinhand_secure_body_2_remote;
                    Resources r = mContext.getResources();

                    String s = String.format(r.getString(msg), mBlockedAPPName);
                    mSecureDialog.setMessage(s);
                    Button positiveButton = mSecureDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setText(R.string.handinhand_secure_ok_2);
                    }
                    Button negativeButton = mSecureDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setText(R.string.handinhand_secure_cancel_2);
                    }
                } else {
                    // The grant path: records the choice, broadcasts the dismissal with is_open
                    // true, then marks the entry allowed for the uid kind it was seen with.
                    Tracker.secureApp(mBlockedAPP.mPackageName, true);
                    Intent secretAppIntent = new Intent("com.mitara.handinhand.ACTION_SECRET_APP_DISMISS");
                    secretAppIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                    Bundle bundle = new Bundle();
                    Utils.putExtraValueSafe(bundle, "is_controlled", !mShowFromRemoter);
                    Utils.putExtraValueSafe(bundle, "is_open", true);
                    Utils.putExtraValueSafe(bundle, "app_name", mBlockedAPPName);
                    Utils.putIntentExtrasSafe(secretAppIntent, bundle);
                    mContext.sendBroadcastAsUser(secretAppIntent, UserHandle.CURRENT);
                    mBlockedAPP.setIsAllow(true);
                    clearSecureDialog();
                }
            }
        });
        // Refusing broadcasts is_open false and force-stops the blocked package under its recorded
        // user id; the entry stays not allowed, so it is prompted again next time.
        b.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Tracker.secureApp(mBlockedAPP.mPackageName, false);
                Intent secretAppIntent = new Intent("com.mitara.handinhand.ACTION_SECRET_APP_DISMISS");
                secretAppIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                Bundle bundle = new Bundle();
                Utils.putExtraValueSafe(bundle, "is_controlled", !mShowFromRemoter);
                Utils.putExtraValueSafe(bundle, "is_open", false);
                Utils.putExtraValueSafe(bundle, "app_name", mBlockedAPPName);
                Utils.putIntentExtrasSafe(secretAppIntent, bundle);
                mContext.sendBroadcastAsUser(secretAppIntent, UserHandle.CURRENT);
                ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    activityManager.forceStopPackageAsUser(mBlockedAPP.mPackageName, mBlockedAPP.uid);
                }
                clearSecureDialog();
            }
        });
        // Returns without creating any dialog if the window manager or display is missing; the
        // broadcast above has already gone out.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Display display = wm.getDefaultDisplay();
        if (display == null) {
            return;
        }
        display.getRealMetrics(dm);
        // The dialog and its background bitmap use these sizes, while the real metrics supply only
        // the density used for scaling.
        int width = DisplayHelper.getInstance().getDisplayWidth(mContext);
        int height = DisplayHelper.getInstance().getDisplayHeight(mContext);
        mSecureDialog = b.create();
        // A system-alert window lets the dialog appear over whatever app is in front, since it is
        // not tied to an activity.
        mSecureDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        WindowManager.LayoutParams attr = mSecureDialog.getWindow().getAttributes();
        attr.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        mSecureDialog.getWindow().setAttributes(attr);

        // Full-screen background with a caption and tip images near the bottom
        Bitmap dialogBgBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dialogBgBmp);
        canvas.drawColor(0xFFFF0000);
        // These drawables are looked up in the "android" package, then in the app's own.
        int dialogBgId = platformDrawable("handinhand_mitara_dialog_bg");
        Drawable dialogBgDrawable = mContext.getResources().getDrawable(dialogBgId);
        dialogBgDrawable.setBounds(0, 0, width, height);
        dialogBgDrawable.draw(canvas);

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.density = dm.density;
        // Sizes are in dp scaled by density; at density 2.0 the caption is drawn at 30 px.
        tp.setTextSize(15.0f * dm.density);
        tp.setColor(0xFF8E8F91);
        String dialogBgTxtTitle = mContext.getResources().getString(R.string.handinhand_secure_bg_title);
        int need_width = (int)(StaticLayout.getDesiredWidth(dialogBgTxtTitle, tp) + 1);
        int max_width = (int)(width - 70.0f * dm.density * 2);
        // Example at width 1080 and density 2.0: max_width = 1080 - 280 = 800, so a caption
        // needing 400 px keeps 400, while one needing 900 is wrapped to 800.
        need_width = need_width > max_width ? max_width : need_width;
        StaticLayout layout = new StaticLayout(dialogBgTxtTitle, tp, need_width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        int txtStartY = (int)(height - 95.0f * dm.density - layout.getHeight() / 2);
        int txtStartX = (width - layout.getWidth()) / 2;
        canvas.save();
        canvas.translate(txtStartX, txtStartY);
        layout.draw(canvas);
        canvas.restore();

        // Tip images sit on the same line as the caption; at density 2.0 each is 74 by 30 px.
        int lineTipW = (int)(37.0f * dm.density);
        int lineTipH = (int)(15.0f * dm.density);
        int dialogLeftTipStartY = (int)(height - 95.0f * dm.density - lineTipH / 2);
        // Example: with txtStartX 340 and a 400 px caption, the left tip spans x 266 to 340 and
        // the right tip x 740 to 814, touching both ends of the text.
        int dialogLeftTipStartX = txtStartX - lineTipW;
        int dialogLeftTipBgId = platformDrawable("handinhand_mitara_dialog_bg_left");
        Drawable dialogLeftTipBgDrawable = mContext.getResources().getDrawable(dialogLeftTipBgId);
        dialogLeftTipBgDrawable.setBounds(dialogLeftTipStartX, dialogLeftTipStartY, dialogLeftTipStartX + lineTipW,
                dialogLeftTipStartY + lineTipH);
        dialogLeftTipBgDrawable.draw(canvas);

        int dialogRightTipStartY = (int)(height - 95.0f * dm.density - lineTipH / 2);
        int dialogRightTipStartX = txtStartX + layout.getWidth();
        int dialogRightTipBgId = platformDrawable("handinhand_mitara_dialog_bg_right");
        Drawable dialogRightTipBgDrawable = mContext.getResources().getDrawable(dialogRightTipBgId);
        dialogRightTipBgDrawable.setBounds(dialogRightTipStartX, dialogRightTipStartY, dialogRightTipStartX + lineTipW,
                dialogRightTipStartY + lineTipH);
        dialogRightTipBgDrawable.draw(canvas);

        // The composed bitmap becomes the window background, so everything drawn above shows
        // behind the dialog panel.
        BitmapDrawable outDrawable = new BitmapDrawable(dialogBgBmp);
        mSecureDialog.getWindow().setBackgroundDrawable(outDrawable);

        // The dialog can end only through its buttons or the posted closing runnable, never by
        // back or an outside touch.
        mSecureDialog.setCanceledOnTouchOutside(false);
        mSecureDialog.setCancelable(false);

        // Once shown, centers the framework's parentPanel inside its FrameLayout; if that view or
        // its params differ, the exception is swallowed and the default placement stays.
        mSecureDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try{
                    int parentPanelId = mContext.getResources().getIdentifier("parentPanel", "id", "android");
                    LinearLayout parentPanelLayout = (LinearLayout) mSecureDialog.findViewById(parentPanelId);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentPanelLayout.getLayoutParams();
                    params.gravity = Gravity.CENTER;
                    parentPanelLayout.setLayoutParams(params);
                } catch (Exception e) {}
            }
        });
        mSecureDialog.show();
        // The window size is set after show so the dialog covers the whole display with the
        // composed background.
        mSecureDialog.getWindow().setLayout(width, height);

        // Must follow show, so button presses cannot close the dialog until
        // mCancelSecureDialogRunnable reopens closing.
        setDialogCloseable(false);
    }

    /**
     * The ROM's framework drawable of that name, or where the platform has none the app's own.
     */
    private int platformDrawable(String name) {
        int id = mContext.getResources().getIdentifier(name, "drawable", "android");
        // getIdentifier returns 0 when no resource matches, which is what sends the lookup to the
        // app's own package.
        return id != 0 ? id : mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }

    /**
     * Removing before posting leaves at most one closing queued, however many times this runs.
     */
    private void clearSecureDialog() {
        mHandler.removeCallbacks(mCancelSecureDialogRunnable);
        mHandler.post(mCancelSecureDialogRunnable);
    }

    /**
     * Refreshes the open dialog for a newly blocked package, resetting the two-step rule and
     * redoing the name lookup and show broadcast.
     */
    private void updateSecureDialog() {
        if (mRemoterNotInContact) {
            mNeedShowSecureDialogTwice = true;
        } else {
            mNeedShowSecureDialogTwice = false;
        }

        int title = R.string.handinhand_secure_title;
        int msg = R.string.handinhand_secure_body;
        int ok = R.string.handinhand_secure_ok;
        int cancel = R.string.handinhand_secure_cancel;
        // Chooses strings from the touch source alone, unlike showSecureDialog, which also looks
        // at accessibility.
        if (mShowFromRemoter) {
            title = R.string.handinhand_secure_title;
            msg = R.string.handinhand_secure_body;
            ok = R.string.handinhand_secure_ok;
            cancel = R.string.handinhand_secure_cancel;
        } else {
            title = R.string.handinhand_secure_title_3;
            msg = R.string.handinhand_secure_body_3;
            ok = R.string.handinhand_secure_ok_3;
            cancel = R.string.handinhand_secure_cancel_3;
        }
        mSecureDialog.setTitle(title);
        mBlockedAPPName = null;
        try {
            Context cx = mContext.createPackageContext(mBlockedAPP.mPackageName, 0);
            mBlockedAPPName = cx.getApplicationInfo().loadLabel(cx.getPackageManager()).toString();
        } catch (Exception nme) {
            nme.printStackTrace();
        }
        if (mBlockedAPPName == null)
            mBlockedAPPName = mBlockedAPP.mPackageName;

        Intent secretAppIntent = new Intent("com.mitara.handinhand.ACTION_SECRET_APP_SHOW");
        secretAppIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        Bundle bundle = new Bundle();
        Utils.putExtraValueSafe(bundle, "is_controlled", !mShowFromRemoter);
        Utils.putExtraValueSafe(bundle, "app_name", mBlockedAPPName);
        Utils.putIntentExtrasSafe(secretAppIntent, bundle);
        mContext.sendBroadcastAsUser(secretAppIntent, UserHandle.CURRENT);

        Resources r = mContext.getResources();
        String s = String.format(r.getString(msg), mBlockedAPPName);
        mSecureDialog.setMessage(s);
        // Buttons may not exist yet, so each label is changed only when the button is found.
        Button positiveButton = mSecureDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setText(ok);
        }
        Button negativeButton = mSecureDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setText(cancel);
        }
    }

    // Sets Dialog.mShowing by reflection; while false, button clicks cannot close the dialog
    private void setDialogCloseable(boolean close) {
        // Reads the field from the direct superclass of the dialog's runtime class, so that
        // superclass must declare mShowing.
        Class<Dialog> superC = (Class<Dialog>) mSecureDialog.getClass().getSuperclass();
        Field showingField = null;
        try {
            showingField = superC.getDeclaredField("mShowing");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // If the field is not found, nothing is changed and the dialog keeps its normal closing
        // behavior.
        if (showingField != null) {
            showingField.setAccessible(true);
            try {
                showingField.set(mSecureDialog, close);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Accessibility is switched back off after the write, whether or not the write threw.
            showingField.setAccessible(false);
        }
    }
}
