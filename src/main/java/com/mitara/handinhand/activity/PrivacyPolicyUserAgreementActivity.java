/*
 * Displays one of two bundled HTML documents, the privacy policy or the user license, chosen by
 * the "type" extra. The static show methods are the intended way in. They set that extra to one of
 * the two accepted values, and any other value or a missing intent finishes the activity.
 */
package com.mitara.handinhand.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.TitleBarOs;

public class PrivacyPolicyUserAgreementActivity extends BaseActivity {

    private static final String SHOW_TYPE = "type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        WebView webview = (WebView) findViewById(R.id.permission_view);
        Intent intent = getIntent();
        if(intent == null) {
            finish();
        } else {
            String showType = (String) Utils.getIntentExtraSafe(intent, SHOW_TYPE);
            // Only these two exact values are turned into an asset path, so no other string from
            // the extra is ever loaded.
            if(!"smartisan_os_privacy_policy".equals(showType)
                    && !"smartisan_os_user_license".equals(showType)) {
                finish();
            } else {
                webview.loadUrl("file:///android_asset/" + showType + ".html");
            }
        }
        // This still runs after finish above, since finish does not end onCreate early.
        initTitleBar();
    }

    public static void showPrivacyPolicy(Activity activity) {
        Intent intent = new Intent(activity, PrivacyPolicyUserAgreementActivity.class);
        intent.putExtra(SHOW_TYPE, "smartisan_os_privacy_policy");
        activity.startActivity(intent);
    }

    public static void showUserAgreement(Activity activity) {
        Intent intent = new Intent(activity, PrivacyPolicyUserAgreementActivity.class);
        intent.putExtra(SHOW_TYPE, "smartisan_os_user_license");
        activity.startActivity(intent);
    }

    /**
     * Returns false, so this page opts out of the permission flow that checks this hook.
     */
    @Override
    public boolean needCheckPermission() {
        return false;
    }

    /**
     * The back button is made visible and closes the page directly with finish.
     */
    private void initTitleBar() {
        TitleBarOs titleBarOs = (TitleBarOs) findViewById(R.id.title_bar);
        View backView = titleBarOs.getBackButton();
        titleBarOs.setBackButtonText(R.string.cc_menu_title_back);
        titleBarOs.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backView.setVisibility(View.VISIBLE);
    }
}
