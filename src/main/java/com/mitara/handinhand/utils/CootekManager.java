/*
 * A lazily created singleton that binds once to a phone-number assistant proxy and wraps its
 * caller-ID and city lookups. The bind callback sets and clears a volatile connected flag. Each
 * query first waits through at most three 100ms sleeps for that flag and then queries whether or
 * not the flag became true. getNumberLabel returns null when the US feature is enabled, and
 * otherwise picks a label from the caller-ID detail.
 */
package com.mitara.handinhand.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mitara.handinhand.HIHApp;

import mitara.app.numberassistant.CallerIdDetail;
import mitara.app.numberassistant.PhoneNumberAssistantProxy;
import mitara.util.config.Features;

public class CootekManager {
    private static final String TAG = "CootekManager";
    private static CootekManager sCootekManager;
    private Context mContext;
    private PhoneNumberAssistantProxy mAssistant;
    /**
     * Volatile because the bind callbacks write it while query threads read it in ensureConnected.
     */
    private volatile boolean mIsConnected = false;

    public PhoneNumberAssistantProxy.BindCallBack mBindCallBack = new PhoneNumberAssistantProxy.BindCallBack() {

        @Override
        public void onConnected() {
            LogUtil.d(TAG, "PhoneNumberAssistantProxy connected");
            mIsConnected = true;
        }

        @Override
        public void onDisconnected() {
            mIsConnected = false;
            LogUtil.d(TAG, "PhoneNumberAssistantProxy disconnected");
        }
    };

    private static Boolean isFeatureUS;
    private CootekManager() {
        // The application context is used, so the binding does not hold on to any activity; the
        // bind happens once, when the singleton is built.
        mContext = HIHApp.getInstance().getApplicationContext();
        mAssistant = new PhoneNumberAssistantProxy();
        mAssistant.bind(mContext, mBindCallBack);
    }

    public static synchronized CootekManager getInstance() {
        if (sCootekManager == null) {
            sCootekManager = new CootekManager();
        }
        return sCootekManager;
    }

    private CallerIdDetail queryCallerIdDetail(final String phoneNumber) {
        ensureConnected();
        return mAssistant.queryCallerIdDetail(phoneNumber);
    }


    public CallerIdDetail queryCallerIdDetailOffline(final String phoneNumber) {
        ensureConnected();
        return mAssistant.queryCallerIdDetail(phoneNumber, 2);
    }

    /**
     * Order of choice: the detail's name; if that is empty, the classify name when a classify
     * value is present, otherwise the attribute. A null detail gives null.
     */
    private String extractNumberLabel(final CallerIdDetail detail) {
        String result = null;
        if (detail != null) {
            // name
            result = detail.getName();
            if (TextUtils.isEmpty(result)) {
                // category
                if (TextUtils.isEmpty(detail.getClassify())) {
                    result = detail.getAttribute();
                } else {
                    result = detail.getClassifyName(mContext);
                }
            }
        }
        return result;
    }

    public String getNumberLabel(Context context, final String number) {
        if (isFeatureUSEnabled(context)) {
            return null;
        }
        return extractNumberLabel(queryCallerIdDetail(number));
    }

    public String getPhoneAttriCity(String phoneNumber) {
        ensureConnected();
        return mAssistant.getPhoneAttriCity(phoneNumber);
    }

    /**
     * Blocks the calling thread for up to about 300ms while the proxy is not connected. An
     * interrupt is printed and the loop keeps counting, so it still stops after three tries.
     */
    private void ensureConnected() {
        if (!mIsConnected) {
            int retry = 0;
            while (retry < 3 && !mIsConnected) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retry++;
            }
        }
    }

    /**
     * The first call's answer is cached in a static Boolean, so the context matters only on that
     * call; the check-and-set is not synchronized.
     */
    private static boolean isFeatureUSEnabled(Context context) {
        if (isFeatureUS == null) {
            isFeatureUS = Features.isFeatureUSEnabled(context.getApplicationContext());
        }
        return isFeatureUS;
    }
}
