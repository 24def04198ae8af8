/*
 * Shows the privacy policy from a bundled HTML asset in a WebView created at runtime, choosing a
 * file for the current language and country when one exists. The WebView blocks network loads and
 * JavaScript, and every link click is sent out to a mail app or a browser instead of navigating in
 * place. Between onStart and onStop the remote-assistance user status is set to LEAVE, and it
 * returns to ONLINE afterwards.
 */
package com.mitara.handinhand.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.business.webrtc.P2PManager;
import com.mitara.handinhand.widget.TitleBarOs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class PrivacyPolicyActivity extends BaseActivity {

    private static final String ASSETS_FILE_PREFIX = "file:///android_asset/";
    private TitleBarOs mTitle;
    private LinearLayout mWebViewContainer;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        initTitleBar();
        initView();
    }

    private void initTitleBar() {
        mTitle = (TitleBarOs) findViewById(R.id.title_bar);
        mTitle.setTitle(R.string.privacy_policy);
        mTitle.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitle.setBackButtonText(R.string.cc_menu_title_back);
    }

    /**
     * The WebView is created here and added to the container, so onDestroy can remove and destroy
     * it explicitly.
     */
    private void initView() {
        mWebViewContainer = (LinearLayout) findViewById(R.id.webview_container);

        webview = new WebView(PrivacyPolicyActivity.this);
        mWebViewContainer.addView(webview);
        WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setBlockNetworkLoads(true);
        settings.setJavaScriptEnabled(false);
        settings.setSupportZoom(false);
        webview.cancelLongPress();
        webview.setClickable(false);
        // Returning true for every URL keeps the WebView on the local page; a link containing "@"
        // goes to the mail composer, and any other link goes to the browser.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isMailAddress(url)) {
                    mailto(url);
                } else {
                    loadUrlWithExplorer(url);
                }
                return true;
            }
        });
        webview.loadUrl(getFilePath());
    }

    @Override
    protected void onStart() {
        RemoteAssistanceManager.getInstance().setUserStatus(P2PManager.P2PManagerCallback.UserStatus.LEAVE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        RemoteAssistanceManager.getInstance().setUserStatus(P2PManager.P2PManagerCallback.UserStatus.ONLINE);
        super.onStop();
    }

    /**
     * Inserts the locale before the extension and lowercases the result. For example, a language
     * of en and a country of US turn name.html into name_en_us.html. If that asset is missing, the
     * unsuffixed default file is loaded.
     */
    private String getFilePath() {
        String htmFile = "smartisan_os_privacy_policy.html";
        Locale locale = Locale.getDefault();
        htmFile = htmFile.replace(".", "_" + locale.getLanguage() + "_" + locale.getCountry() + ".");
        htmFile = htmFile.toLowerCase(Locale.getDefault());
        if (isAssetFileExist(htmFile)) {
            return ASSETS_FILE_PREFIX + htmFile;
        }
        return ASSETS_FILE_PREFIX + "smartisan_os_privacy_policy.html";
    }

    /**
     * Existence is tested by opening the asset. A failed open, or a failure while closing it,
     * counts as absent.
     */
    private boolean isAssetFileExist(String file) {
        AssetManager am = getResources().getAssets();
        InputStream is = null;
        try {
            is = am.open(file);
        } catch (IOException e) {
        }
        boolean isExist = false;
        if (is != null) {
            try {
                is.close();
                isExist = true;
            } catch (IOException e) {
            }
        }
        return isExist;
    }

    private boolean isMailAddress(String url) {
        return url.contains("@") && !url.contains("http://");
    }

    /**
     * Any failure, such as no app handling ACTION_SENDTO for the URI, is printed and ignored.
     */
    public void mailto(String mail) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            Uri data = Uri.parse(mail);
            intent.setData(data);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent is pinned to one browser package and asks for a new tab; if that package is
     * missing, ActivityNotFoundException is printed and nothing opens.
     */
    public void loadUrlWithExplorer(String url) {
        if (url == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.browser");
            intent.putExtra("create_new_tab", true);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The WebView is detached from its container and its children before destroy is called on it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebViewContainer.removeAllViews();
        if(webview != null) {
            webview.removeAllViews();
            webview.destroy();
        }
    }
}
