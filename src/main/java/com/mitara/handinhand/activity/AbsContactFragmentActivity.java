/*
 * Base for activities that show one contact fragment. A subclass supplies the fragment, and on
 * start-up the activity either hands off to login and closes, or places that fragment in the
 * content container. The fragment is created once and reused. Its arguments come from the
 * launching intent, and its request callback forwards to startRequest with false as the third
 * argument.
 */
package com.mitara.handinhand.activity;

import android.view.Window;
import android.view.WindowManager;

import com.mitara.handinhand.LoginInfo;
import com.mitara.handinhand.R;
import com.mitara.handinhand.fragment.AbsContactFragment;
import com.mitara.handinhand.utils.Contact;
import com.mitara.handinhand.utils.LogUtil;

public abstract class AbsContactFragmentActivity extends AbsBaseFragmentActivity {
    private static final String TAG = AbsContactFragmentActivity.class.getSimpleName();

    /**
     * Null until showContactFragment first runs, then reused, so subclasses null-check it before
     * use.
     */
    protected AbsContactFragment mAbsContactFragment;

    protected abstract AbsContactFragment createContactFragment();

    protected void initContactViewOrFinishToLogin() {
        LogUtil.d(TAG, "initContactViewOrFinishToLogin");
        final boolean ableAutoLogin = LoginInfo.getInstance().canAutoLogin(getApplicationContext());
        if (!ableAutoLogin) {
            LogUtil.d(TAG, "initContactViewOrFinishToLogin login");
            toLogin();
            // finish(false) skips the intent-supplied exit animation that BaseActivity.finish()
            // would apply.
            finish(false);
        } else {
            showContactFragment();
        }
    }

    protected void showContactFragment() {
        // A finishing or destroyed activity gets no fragment transaction.
        if (!isFinishing() && !isDestroyed()) {
            if (mAbsContactFragment == null) {
                mAbsContactFragment = createContactFragment();
                mAbsContactFragment.setArguments(getIntent().getExtras());
                mAbsContactFragment.setWaitFragmentCallback(new AbsContactFragment.WaitFragmentCallback() {
                    @Override
                    public void onRequestOther(Contact contact, boolean isMaster) {
                        startRequest(contact, isMaster, false);
                    }
                });
            }
            // Already on screen, so replacing it with itself is skipped.
            if (mAbsContactFragment.isVisible()) {
                return;
            }
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // commitAllowingStateLoss lets this run even after instance state is saved, where
            // commit would throw; the fragment is tagged "main".
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.cc_fragment_content, mAbsContactFragment, "main")
                    .commitAllowingStateLoss();
        }
    }

}
