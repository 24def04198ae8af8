/*
 * Runs the permission gate for the activities built on it: it holds the app's must-have runtime
 * permissions and starts the contact cache and network-type read only once all of them are held.
 * onCreate first asks the user to accept network use through a grant dialog, and continues in
 * agreeGrant if they agree. checkMustHavePermission then requests missing permissions one at a
 * time through the system prompt, or through a reminder dialog that opens the settings screen.
 * Callbacks are stored in SparseArrays keyed by request code and taken back out in
 * onRequestPermissionsResult or onActivityResult. Subclasses can add must-have permissions through
 * addMustHavePermissions or skip the whole flow by returning false from needCheckPermission.
 */
package com.mitara.handinhand.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.ActivityLifeCycleManager;
import com.mitara.handinhand.business.NetworkManager;
import com.mitara.handinhand.utils.ContactCache;
import com.mitara.handinhand.utils.NetworkUtils;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.VersionUpdater;
import com.mitara.handinhand.utils.permission.ClearPermissionManager;
import com.mitara.handinhand.utils.permission.GrantUtils;
import com.mitara.handinhand.utils.permission.PermissionCheckUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckActivity extends FragmentActivity implements GrantUtils.IGrantListener {

    /**
     * Request code for optional permissions; when the user cancels its reminder dialog, the
     * activity stays open and the listener receives PERMISSION_DENIED.
     */
    public static final int PERMISSIONS_OPTION = 7;

    /**
     * Request code for must-have permissions, used both for the system prompt and for the settings
     * screen, so onActivityResult sees the same code; a cancel or a system denial under this code
     * finishes the activity.
     */
    private static final int PERMISSIONS_MUST = 6;

    private ClearPermissionManager mClearPermissionManager;
    private AlertDialog mGrantDialog;
    private AlertDialog mPermissionDialog;

    /**
     * Runtime-prompt callbacks keyed by request code, removed as they are delivered; a second
     * request under the same code replaces the earlier listener.
     */
    private SparseArray<ResultListener> mListenerSparseArray = new SparseArray<>();

    /**
     * Callbacks for the settings-screen route, keyed by the same request codes and read in
     * onActivityResult or by the dialog's cancel button.
     */
    private SparseArray<OneResultListener> mOneListenerSparseArray = new SparseArray<>();

    /**
     * The permission each settings-route callback is waiting for, so onActivityResult can report
     * its current state.
     */
    private SparseArray<String> mOnePermissionSparseArray = new SparseArray<>();

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface ResultListener {
        void onRequestPermissionsResult(int[] result);
    }

    public interface MustHaveResultListener {
        void onRequestPermissionsResult(boolean granted);
    }

    public interface OneResultListener {
        void onRequestPermissionsResult(int result);
    }

    private ArrayList<String> mOptionPermission = new ArrayList<String>() {
        {
            add(Manifest.permission.CALL_PHONE);
        }
    };

    /**
     * Base must-have set; onCreate appends whatever addMustHavePermissions returns before any
     * check runs.
     */
    private ArrayList<String> mMustPermission = new ArrayList<String>() {{
        add(Manifest.permission.READ_CONTACTS);
        add(Manifest.permission.READ_PHONE_STATE);
        add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add(Manifest.permission.RECORD_AUDIO);
    }};

    /**
     * Missing permissions that skip the system prompt and go straight to the settings dialog;
     * rebuilt on every checkMustHavePermission call.
     */
    private ArrayList<String> mMustShowDialogPermission = new ArrayList<>();

    private ArrayList<String> mOptionRequestPermission = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(needCheckPermission()) {
            List<String> permissions = addMustHavePermissions();
            if (permissions != null && !permissions.isEmpty()) {
                mMustPermission.addAll(permissions);
            }
            mClearPermissionManager = ClearPermissionManager.getInstance();

            boolean isNetworkGranted = NetworkUtils.isNetworkGranted(getApplicationContext());
            // Without network consent nothing else starts here; agreeGrant resumes the flow when
            // the user accepts.
            if(!isNetworkGranted) {
                mGrantDialog = GrantUtils.getGrantDialog(this, this);
                if(mGrantDialog != null) {
                    if (!isFinishing()) {
                        mGrantDialog.show();
                    }
                }
                return;
            }
            // A false result means a prompt or dialog is now up and the rest of the start-up waits
            // for its callback.
            if (checkMustHavePermission()) {
                VersionUpdater.checkApkAndCoreService(this);
                checkOptionPermission();
                ContactCache.getInstance().init(getApplicationContext());
                NetworkManager.getInstance().readCurrentNetWorkType(this);
            }
        }
    }

    /**
     * Subclass hook; null or an empty list keeps only the base set.
     */
    public List<String> addMustHavePermissions() {
        return null;
    }

    /**
     * Returns true only when every must-have permission is held; otherwise it starts one request
     * and returns false. Missing permissions whose status is DEFAULT_DENIED or USER_DENIED go to
     * the system prompt, and the rest go to the settings dialog. Only the first promptable
     * permission is asked for, and a grant re-enters this method for the rest. Example: with
     * READ_CONTACTS and RECORD_AUDIO both missing, it prompts for READ_CONTACTS; after a grant,
     * the re-entry prompts for RECORD_AUDIO; the next re-entry returns true and the contact cache
     * and network read run.
     */
    private boolean checkMustHavePermission() {
        mMustShowDialogPermission.clear();
        ArrayList<String> lackedPermission = PermissionCheckUtils.filterDeniedPermission(this,
                mMustPermission);
        if (!lackedPermission.isEmpty()) {

            final ArrayList<String> permissions = new ArrayList<>();
            for(String permission : lackedPermission) {
                ClearPermissionManager.Status status = mClearPermissionManager.shouldShowRequestPermissionRationale(this, permission);
                if(status == ClearPermissionManager.Status.DEFAULT_DENIED || status == ClearPermissionManager.Status.USER_DENIED) {
                    permissions.add(permission);
                } else {
                    mMustShowDialogPermission.add(permission);
                }
            }
            // Prompts are tried before the settings dialog, so the dialog only appears once no
            // promptable permission is left.
            if(!permissions.isEmpty()) {
                requestPermission(PERMISSIONS_MUST, permissions.get(0), new OneResultListener() {
                    @Override
                    public void onRequestPermissionsResult(int result) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            // A denial in the system prompt escalates to the settings dialog. The
                            // listener is non-null, so it is registered for onActivityResult, which
                            // calls it once every must-have is held.
                            requestMustPermissionWithDialog(permissions.get(0), -1, new OneResultListener() {
                                @Override
                                public void onRequestPermissionsResult(int result) {
                                    ContactCache.getInstance().init(getApplicationContext());
                                    NetworkManager.getInstance().readCurrentNetWorkType(PermissionCheckActivity.this);
                                }
                            });
                        } else if(checkMustHavePermission()) {
                            ContactCache.getInstance().init(getApplicationContext());
                            NetworkManager.getInstance().readCurrentNetWorkType(PermissionCheckActivity.this);
                        }
                    }
                });
            } else {
                // Every missing permission ended up in the dialog list here, so the list has at
                // least one entry. As above, onActivityResult calls the listener once every
                // must-have is held.
                requestMustPermissionWithDialog(mMustShowDialogPermission.get(0), -1, new OneResultListener() {
                    @Override
                    public void onRequestPermissionsResult(int result) {
                        ContactCache.getInstance().init(getApplicationContext());
                        NetworkManager.getInstance().readCurrentNetWorkType(PermissionCheckActivity.this);
                    }
                });
            }
            return false;
        }
        return true;
    }

    private void checkOptionPermission() {

    }

    /**
     * Called on return from the settings screen. The re-check may open the next prompt or dialog,
     * and the stored listener is only popped and called once every must-have is held. It receives
     * PERMISSION_GRANTED or PERMISSION_DENIED for its own permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(!needCheckPermission()) {
            return;
        }
        if (checkMustHavePermission()) {
            OneResultListener resultListener = mOneListenerSparseArray.get(requestCode);
            mOneListenerSparseArray.remove(requestCode);
            if (resultListener != null) {
                String permission = mOnePermissionSparseArray.get(requestCode);
                resultListener.onRequestPermissionsResult(ActivityCompat.
                        checkSelfPermission(getApplicationContext(), permission));
            }
        }
    }

    /**
     * The manager is told which permissions were just asked, which feeds its later status answers.
     * A listener gets the results only when the array is non-empty. Otherwise, for the must-have
     * code, any denial finishes the activity; an empty array, as from an interrupted request, does
     * nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(!needCheckPermission()) {
            return;
        }
        mClearPermissionManager.onRequestPermissionsResult(this, permissions);
        ResultListener resultListener = mListenerSparseArray.get(requestCode);
        mListenerSparseArray.remove(requestCode);
        if (resultListener != null && grantResults.length > 0) {
            resultListener.onRequestPermissionsResult(grantResults);
        } else {
            if (requestCode == PERMISSIONS_MUST) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        finish();
                        return;
                    }
                }
            }
        }
    }

    public boolean needCheckPermission() {
        return true;
    }

    /**
     * The user accepted the grant dialog, so the start-up that onCreate skipped now runs,
     * including the must-have check.
     */
    @Override
    public void agreeGrant() {
        if(checkMustHavePermission()) {
            VersionUpdater.checkApkAndCoreService(this);
            checkOptionPermission();
            ContactCache.getInstance().init(getApplicationContext());
            NetworkManager.getInstance().readCurrentNetWorkType(this);
        }
    }

    /**
     * Declining records the event, exits the app and broadcasts a cancel-calling action to local
     * receivers.
     */
    @Override
    public void disagreeGrant() {
        TrackerUtils.onClickOncePerDayByPhone("privacy_cancel");
        ActivityLifeCycleManager.getInstance().exitApp();
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.mitara.handinhand.ACTION_CANCEL_CALLING"));
    }

    /**
     * Does nothing for a null or empty array, so no listener is stored.
     */
    public void requestPermissions(final int what, String[] permissions, ResultListener resultListener) {
        if (permissions == null || permissions.length == 0) {
            return;
        }
        mListenerSparseArray.put(what, resultListener);
        ActivityCompat.requestPermissions(this, permissions, what);
    }

    /**
     * Same as the three-argument form with -1, which makes the dialog text come from the
     * permission name.
     */
    public void checkRequestMustHavePermission(String permission, MustHaveResultListener listener) {
        checkRequestMustHavePermission(permission, -1, listener);
    }

    /**
     * Resolves to a boolean for one must-have permission. If it is already held, the listener gets
     * true at once. Otherwise the system prompt is shown; if that is denied, the settings dialog
     * follows, and its later result maps PERMISSION_GRANTED to true and anything else to false.
     * Cancelling that dialog finishes the activity instead of calling the listener.
     */
    public void checkRequestMustHavePermission(final String permission, final int messageId, final MustHaveResultListener listener) {
        if(PermissionCheckUtils.checkSelfPermission(getApplicationContext(), permission)) {
            if(listener != null) {
                listener.onRequestPermissionsResult(true);
            }
        } else {
            requestPermission(PERMISSIONS_MUST, permission, new OneResultListener() {
                @Override
                public void onRequestPermissionsResult(int result) {
                    if(result == PackageManager.PERMISSION_GRANTED) {
                        if(listener != null) {
                            listener.onRequestPermissionsResult(true);
                        }
                    } else {
                        requestMustPermissionWithDialog(permission, messageId, new OneResultListener() {
                            @Override
                            public void onRequestPermissionsResult(int result) {
                                if(listener != null) {
                                    boolean granted = false;
                                    if(result == PackageManager.PERMISSION_GRANTED) {
                                        granted = true;
                                    }
                                    listener.onRequestPermissionsResult(granted);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void requestPermissions(int what, List<String> permissions, ResultListener resultListener) {
        if (permissions == null || permissions.isEmpty()) {
            return;
        }
        mListenerSparseArray.put(what, resultListener);
        String[] permissionsArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(this, permissionsArray, what);
    }

    /**
     * Wraps one permission as a one-element request; reading result[0] relies on
     * onRequestPermissionsResult delivering only non-empty arrays.
     */
    private void requestPermission(final int what, final String permission, final OneResultListener resultListener) {
        requestPermissions(what, new String[]{permission}, new ResultListener() {
            @Override
            public void onRequestPermissionsResult(int[] result) {
                if(resultListener != null) {
                    resultListener.onRequestPermissionsResult(result[0]);
                }
            }
        });
    }

    private void requestMustPermissionWithDialog(String permission, int messageId, OneResultListener listener) {
        requestPermissionWithDialog(permission, messageId, PERMISSIONS_MUST, listener);
    }

    private void requestOptionPermissionWithDialog(String permission, int messageId, OneResultListener listener) {
        requestPermissionWithDialog(permission, messageId, PERMISSIONS_OPTION, listener);
    }

    /**
     * Shows a non-cancelable reminder whose confirm button opens the settings screen for
     * requestCode, so the answer comes back through onActivityResult. The listener is stored only
     * when it is non-null. A messageId of -1 selects the text that matches the permission instead
     * of a string resource.
     */
    private void requestPermissionWithDialog(final String permission, int messageId, final int requestCode, final OneResultListener listener) {
        if(listener != null) {
            mOneListenerSparseArray.put(requestCode, listener);
            mOnePermissionSparseArray.put(requestCode, permission);
        }
        String message = null;
        if(messageId != -1) {
            message = getString(messageId);
        } else {
            message = PermissionCheckUtils.getMessageByPermissionName(getApplicationContext(), permission);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reminder);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.go_open_permission,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionCheckUtils.goSettingForPermissionForResult(PermissionCheckActivity.this, requestCode);
                    }
                });
        builder.setNegativeButton(R.string.update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling a must-have dialog ends the activity; for the optional code
                        // the stored entries are dropped and the listener hears a denial directly.
                        if(PERMISSIONS_OPTION != requestCode) {
                            finish();
                        }else {
                            mOneListenerSparseArray.remove(requestCode);
                            mOnePermissionSparseArray.remove(requestCode);
                            if(listener != null) {
                                listener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED);
                            }
                        }
                    }
                });
        mPermissionDialog = builder.create();
        mPermissionDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismiss the grant dialog so its window is not leaked
        if(mGrantDialog != null && mGrantDialog.isShowing()) {
            mGrantDialog.dismiss();
            mGrantDialog = null;
        }
        // The same for the settings reminder
        if(mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
    }

    /**
     * Any exception from the framework's finish is printed and swallowed, so callers on this path
     * do not crash.
     */
    @Override
    public void finish() {
        try {
            super.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
