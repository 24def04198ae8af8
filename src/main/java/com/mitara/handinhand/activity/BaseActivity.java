/*
 * Base activity that reports each lifecycle step (create, start, stop, destroy) to the shared
 * ActivityLifeCycleManager. On finish it also plays a custom transition when the launching intent
 * carries one.
 */
package com.mitara.handinhand.activity;

import android.os.Bundle;

import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.Utils;

public class BaseActivity extends PermissionCheckActivity {
    public static final String EXTRA_SMARTISAN_FORWARD_ANIM_RESOURCE_ID = "mitara.intent.extra.FORWARD_ANIM_RESOURCE_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifeCycleManager.getInstance().onActivityCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifeCycleManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCycleManager.getInstance().onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifeCycleManager.getInstance().onActivityDestroy(this);
    }

    @Override
    public void finish() {
        super.finish();
        if (getIntent() != null) {
            int[] anim_res_id = (int[]) Utils.getIntentExtraSafe(getIntent(), SmartisanApi.Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID);
            // The extra must be an int array of exactly two animation resources, enter then exit,
            // as overridePendingTransition takes them; any other shape or a missing extra leaves
            // the default transition.
            if (anim_res_id != null && anim_res_id.length == 2) {
                overridePendingTransition(anim_res_id[0], anim_res_id[1]);
            }
        }
    }

    /**
     * false calls the framework finish directly, bypassing the override above so no custom
     * transition is applied; true behaves exactly like finish().
     */
    public void finish(boolean animFinish) {
        if (!animFinish) {
            super.finish();
        } else {
            finish();
        }
    }
}
