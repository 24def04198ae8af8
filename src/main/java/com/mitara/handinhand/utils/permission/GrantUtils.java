/*
 * Builds a consent dialog that records whether the user grants network use, with the user
 * agreement and privacy policy titles in its text turned into tappable links. getGrantDialog
 * builds it only when NetworkUtils reports no stored grant, and leaves showing it to the caller.
 * Each button stores the choice through NetworkUtils.setGrantStatus before calling the matching
 * IGrantListener method. The links open PrivacyPolicyUserAgreementActivity through
 * PermissionURLSpan.
 */
package com.mitara.handinhand.utils.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.PrivacyPolicyUserAgreementActivity;
import com.mitara.handinhand.utils.NetworkUtils;

public class GrantUtils {

    public interface IGrantListener {
        void agreeGrant();

        void disagreeGrant();
    }

    public static AlertDialog getGrantDialog(Activity activity,
            IGrantListener grantListener) {
        // Stays null when a grant is already stored, so callers must check before calling show.
        AlertDialog grantDialog = null;
        if (!NetworkUtils.isNetworkGranted(activity)) {
            grantDialog = requestGrant(activity, grantListener);
        }
        return grantDialog;
    }

    private static AlertDialog requestGrant(final Activity context,
            final IGrantListener grantListener) {
        String userAgreement = context.getString(R.string.user_agreement_new);
        String privacyPolicy = context.getString(R.string.privacy_policy_new);
        // The format string receives both titles, which the code below then locates in the
        // formatted result to place the spans.
        String originText = context.getString(R.string.permission_grant_text_content, userAgreement,
                privacyPolicy);

        SpannableString linkText = new SpannableString(originText);

        // lastIndexOf takes the final match, so a title that also appears earlier in the
        // surrounding text still links its inserted copy. Each span covers exactly the title's
        // length.
        int startIndex = originText.lastIndexOf(userAgreement);
        int endIndex = startIndex + userAgreement.length();
        linkText.setSpan(new PermissionURLSpan(context, "handinhand:policy_user_agreement"), startIndex,
                endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        startIndex = originText.lastIndexOf(privacyPolicy);
        endIndex = startIndex + privacyPolicy.length();
        linkText.setSpan(new PermissionURLSpan(context, "handinhand:policy_privacy_policy"), startIndex,
                endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        LayoutInflater inflater = LayoutInflater.from(context);
        final TextView view = (TextView) inflater.inflate(R.layout.permission_grant, null);
        view.setClickable(false);
        view.setText(linkText);
        view.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.reminder).setView(view)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkUtils.setGrantStatus(context, true);
                        grantListener.agreeGrant();
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkUtils.setGrantStatus(context, false);
                        grantListener.disagreeGrant();
                    }
                }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            context.finish();
                        }
                        return false;
                    }
                });
        return builder.create();
    }

    /**
     * Opens the in-app agreement or policy screen instead of resolving the URL; any other URL does
     * nothing on click.
     */
    static class PermissionURLSpan extends URLSpan {
        private Activity mActivity;

        PermissionURLSpan(Activity activity, String url) {
            super(url);
            mActivity = activity;
        }

        @Override
        public void onClick(View widget) {
            // Matching is by exact string against the two values set in requestGrant.
            if (getURL().equals("handinhand:policy_privacy_policy")) {
                PrivacyPolicyUserAgreementActivity.showPrivacyPolicy(mActivity);
            } else if (getURL().equals("handinhand:policy_user_agreement")) {
                PrivacyPolicyUserAgreementActivity.showUserAgreement(mActivity);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
