/*
 * Shows a remote device's screen inside a device frame and forwards the user's touches to it.
 * Setup runs in a fixed order: onCreateView reads the arguments, lays out the frame and registers
 * call and feature-phone-mode listeners. onViewCreated runs the entrance animation, and only when
 * it ends is the desktop TextureView inflated; once its surface exists, a desktop request is
 * posted through mHandler to RemoteAssistanceManager. After startVideo, touches from
 * TouchViewGroup are copied onto a private HandlerThread and sent from there. Shared flags
 * (mStartVideo, mPaused, mIsScreenOff, mIsResume, mIsConnected) decide when events and
 * pause/resume messages may go to the controlled side.
 */
package com.mitara.handinhand.fragment.helpother;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.BasePhoneStateListener;
import com.mitara.handinhand.business.MuteManager;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.device.DeviceLayout;
import com.mitara.handinhand.device.DeviceType;
import com.mitara.handinhand.dialog.SecretAppDialog;
import com.mitara.handinhand.piece.model.PieceInfo;
import com.mitara.handinhand.piece.model.XmlResult;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.EventUtils;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.KeyRelativeLayout;
import com.mitara.handinhand.widget.MenuPopup;
import com.mitara.handinhand.widget.TouchViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitara.app.MenuDialog;

/**
 * Owns the whole control session UI; the host drives it through the overridden callbacks and
 * receives exit and activity signals through mListener.
 */
public class ControlOtherCloudFragment extends AbsControlOtherFragment implements View.OnClickListener {
    private static final String TAG = "ControlOtherCloudFragment";
    private static final float SCALE_ORIGINAL = 1.0f;
    private static final float POSITION_ORIGINAL = 0.0f;
    private static final float ALPHA_MAX = 1.0f;
    /**
     * Alpha the keys and touch layer take while doodle mode is on; the exit animation fades from
     * or back to this value instead of full opacity when mIsDoodle is set.
     */
    private static final float ALPHA_DOODLE = 0.2f;
    private static final float ALPHA_TRANSPARENT = 0.0f;
    /**
     * Scale the device frame, fake screenshot view and masks shrink to while the exit dialog is
     * up.
     */
    private static final float SCALE_EXIT = 0.9F;
    /**
     * Starting scale of the device background in the entrance animation; it grows from 0.3 to 1.0
     * over 1500 ms.
     */
    private static final float SCALE_BG_PRE_START = 0.3f;

    /**
     * Created by startEventThread and nulled by stopEventThread, so a non-null mEventHandler means
     * touches can be forwarded.
     */
    private HandlerThread mEventThread;
    private EventHandler mEventHandler;
    private OnControlFragmentListener mListener;
    /**
     * What value for mHandler; it shares the value 0 with EventHandler.MSG_MOTION_EVENT without
     * clashing, because the two handlers never receive each other's messages.
     */
    private final int MSG_REQUEST_REMOTE_DESKTOP = 0;

    private TextView mTitle;
    private TextView mStopAudioTip;
    private TextureView mDesktop;
    // 失败/提示/进度条
    private View mProgressContainer;
    private View mHeadView;

    /**
     * Placeholder only; initView replaces it with a dimension resource before any animation reads
     * it.
     */
    private float mHeaderFooterAnimStartY = 160;

    private KeyRelativeLayout mRoot;
    private View mStarBgView;
    private View mStarBg2View;
    private View mBackground;
    private View mDeviceBgView;
    private View mConnerMaskView;
    private boolean mPaused = false;
    // 录像线程状态
    private boolean mStartVideo = false;
    /**
     * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed; onHiddenChanged
     * re-requests the desktop only while this holds.
     */
    private boolean mSurfaceCreated;
    /**
     * Starts from the "screen_off" argument and is then toggled by onClientScreenOff and
     * onClientScreenOn; while true, touches are dropped and the screen-off mask is scaled along
     * with the exit animation.
     */
    private boolean mIsScreenOff;

    // 声音的开启与关闭
    private boolean mIsVoiceWork = false;
    // 涂鸦
    private boolean mIsDoodle = false;
    // 黑白屏
    private boolean mIsBlackWhite = false;

    // 连接状态
    private boolean mIsConnected = true;
    /**
     * Set in onResume and cleared in onPause; together with mIsConnected it gates the RESUME
     * message.
     */
    private boolean mIsResume = false;

    /**
     * Name-to-view map handed to DeviceLayout in initDeviceLayout, so initView must fill it before
     * that call.
     */
    private Map<String, View> mChilds = new HashMap<>();

    /**
     * Holds the desktop TextureView until the entrance animation ends; a ViewStub can be inflated
     * only once.
     */
    private ViewStub mControlWindow;
    private TouchViewGroup mTouchView;
    /**
     * Created in initView and given a Surface when the texture becomes available; pause and resume
     * call it, so it must exist before onPause can run.
     */
    private SelfSurfaceHolder mHolder;

    private PieceInfo mPieceInfo;
    private MenuDialog mExitDialog;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the fragment. Posting the request here, rather than calling it directly, lets
     * sendRemoteDesktopRequestMsg merge repeated triggers into one request.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REQUEST_REMOTE_DESKTOP) {
                requestRemoteDesktop();
            }
        }
    };
    /**
     * Shows a frozen copy of the desktop while the exit dialog animates; mFakeControlBitmap is
     * that copy and mScreenshotBitmap is the TextureView capture it was made from.
     */
    private View mFakeControlView;
    private String mRemoteWifiBSSID;
    private Bitmap mFakeControlBitmap;
    private Bitmap mScreenshotBitmap;
    private View mMaskScreenOff;
    /**
     * Forwards a touch only while streaming, not paused, with the remote screen on and an event
     * thread present. MotionEvent.obtain makes a copy because the framework recycles the original
     * after dispatch, while this copy is read later on the event thread.
     */
    private TouchViewGroup.SendEventListener mDesktopTouchListener = new TouchViewGroup.SendEventListener() {
        @Override
        public void onSendEvent(MotionEvent event) {
            if (!mPaused && mStartVideo && !mIsScreenOff && mEventHandler != null) {
                Message msg = mEventHandler.obtainMessage(EventHandler.MSG_MOTION_EVENT);
                Bundle args = new Bundle();
                Utils.putExtraValueSafe(args, "event", MotionEvent.obtain(event));
                msg.setData(args);
                msg.sendToTarget();
            }
        }
    };
    private Dialog mRebootDialog;
    private SecretAppDialog mSecretAppDialog;
    private boolean mIsSecretAppShow;
    private View mSecretAppBG;
    private View mSecretAppTip;
    /**
     * A ringing or off-hook call ends the session through onExit; other states, such as idle, are
     * only logged.
     */
    private BasePhoneStateListener mPhoneStateListener = new BasePhoneStateListener() {
        @Override
        public void onCallStateChangedDelay(int state, String incomingNumber) {
            LogUtil.d("mPhoneStateListener state = " + state + " 电话号码:" + incomingNumber);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK
                    || state == TelephonyManager.CALL_STATE_RINGING) {
                if (mListener != null) {
                    mListener.onExit();
                }
            }
        }
    };
    private AlertDialog mClientPreExitDialog;
    private boolean mIsExitDialogShown;
    private MenuPopup mMenuPopup;
    /**
     * Maps the popup position by index: 0 asks to reboot the remote phone, 1 flips voice and 2
     * flips doodle. The popup is dismissed after any click, including one on an unmatched
     * position.
     */
    private AdapterView.OnItemClickListener mMenuPopupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    Tracker.onEvent("A220011");
                    showRebootDialog();
                    break;
                case 1:
                    Tracker.onEvent("A220010");
                    changeVoiceToggle(!mIsVoiceWork);
                    break;
                case 2:
                    Tracker.onEvent("A220009");
                    switchDoodle();
                    break;
            }
            if (mMenuPopup != null) {
                mMenuPopup.dismiss();
            }
        }
    };
    /**
     * Ends the session only when the "feature_phone_mode" extra is true; a missing extra defaults
     * to false and is ignored.
     */
    private BroadcastReceiver mFeaturePhoneModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.getIntentExtraSafe(intent, "feature_phone_mode", false) && mListener != null) {
                mListener.onExit();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: initConnectParam must set mIsVoiceWork before initView calls
        // showStopAudioTip with it, and initView must fill mChilds before initDeviceLayout passes
        // it to DeviceLayout.
        super.onCreateView(inflater, container, savedInstanceState);
        // 初始化视图
        View view = inflater.inflate(R.layout.fragment_piece, null);
        // 初始化一些本地变量或者状态
        initConnectParam();
        initView(view);
        // 初始化碎片
        initDeviceLayout();

        // 监听通话变化
        Utils.initPhoneListener(getActivity(), mPhoneStateListener);
        Utils.registerFeaturePhoneModeReceiver(getActivity(), mFeaturePhoneModeReceiver);

        // 强制设置状态栏可见
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
        }

        return view;
    }

    /**
     * 初始化连接相关参数
     */
    private void initConnectParam() {
        // Expects arguments to be set; without them the getBoolean call below throws.
        Bundle args = getArguments();
        mPaused = false;
        mStartVideo = false;
        // Voice starts on each time the view is created, whatever the previous session used.
        mIsVoiceWork = true;

        mIsScreenOff = args.getBoolean("screen_off", false);

        // Paired with the false call in onDestroyView.
        OtherUtils.setTaskPersist(getActivity(), true);
    }

    @Override
    public boolean shouldFullScreen() {
        // Full screen on every device type except the two listed.
        int deviceType = DeviceType.getDeviceType();
        return deviceType != DeviceType.TRIDENT && deviceType != DeviceType.DELTA;
    }

    private void initView(View view) {
        // A null view leaves every field unset, and later calls on those fields would then fail.
        if (view == null) {
            return;
        }
        mRoot = (KeyRelativeLayout) view.findViewById(R.id.fragment_summary);
        mProgressContainer = view.findViewById(R.id.progress_container);
        mTitle = (TextView) view.findViewById(R.id.control_title);
        mStopAudioTip = (TextView) view.findViewById(R.id.stop_audio_tip);
        SmartisanApi.setMaxTextSize(mStopAudioTip, getResources().getDimension(R.dimen.stop_audio_tip_max_text_size));
        SmartisanApi.setMaxTextSize(mTitle, getResources().getDimension(R.dimen.control_title_max_text_size));
        showStopAudioTip(mIsVoiceWork);
        mHeadView = view.findViewById(R.id.header_lay);
        mBackground = view.findViewById(R.id.background);
        mStarBgView = view.findViewById(R.id.star_background);
        mStarBg2View = view.findViewById(R.id.star_background2);
        mDeviceBgView = view.findViewById(R.id.device_bg);
        mConnerMaskView = view.findViewById(R.id.round_corner_mask);
        mFakeControlView = view.findViewById(R.id.fake_control_view);
        mSecretAppBG = view.findViewById(R.id.secret_app_bg);
        mSecretAppTip = view.findViewById(R.id.secret_app_tip);
        mMaskScreenOff = view.findViewById(R.id.mask_screen_off);

        mControlWindow = (ViewStub) view.findViewById(R.id.desktop_stub);
        mTouchView = (TouchViewGroup) view.findViewById(R.id.touch_view);

        ImageButton ibExit = (ImageButton) view.findViewById(R.id.exit);
        ibExit.setOnClickListener(this);
        ImageButton ibMore = (ImageButton) view.findViewById(R.id.more);
        ibMore.setOnClickListener(this);

        mHeaderFooterAnimStartY = getResources().getDimension(R.dimen.header_footer_anim_start_y);
        // The header starts shifted up by the full animation distance and is brought back to 0 by
        // the entrance animation after its 1500 ms delay.
        mHeadView.setTranslationY(-mHeaderFooterAnimStartY);

        // Both views start invisible until animated or pinned.
        mDeviceBgView.setAlpha(ALPHA_TRANSPARENT);
        // The corner mask is never animated; onInitAnimaEnd sets it straight to full alpha.
        mConnerMaskView.setAlpha(ALPHA_TRANSPARENT);

        mHolder = new SelfSurfaceHolder();

        // Views already held in fields are stored directly, and the rest are looked up through
        // add; either way each key maps to one view.
        mChilds.put("fragment_summary", mRoot);
        mChilds.put("star_background", mStarBgView);
        mChilds.put("round_corner_mask", mConnerMaskView);
        mChilds.put("background", mBackground);
        mChilds.put("star_background2", mStarBg2View);
        mChilds.put("fake_control_view", mFakeControlView);
        mChilds.put("mask_screen_off", mMaskScreenOff);

        add(view, "secret_app_bg", R.id.secret_app_bg);
        add(view, "secret_app_tip", R.id.secret_app_tip);
        add(view, "secret_left_line", R.id.secret_left_line);
        add(view, "secret_right_line", R.id.secret_right_line);
        add(view, "lock_tips", R.id.lock_tips);
        add(view, "device_bg", R.id.device_bg);

        mChilds.put("touch_view", mTouchView);
    }

    /**
     * Stores whatever findViewById returns under the tag, which is null when the id is not in this
     * layout.
     */
    private void add(View root, String tag, int id) {
        mChilds.put(tag, root.findViewById(id));
    }

    private void initDeviceLayout() {
        // The parcelable "connect_layout" result is used twice: DeviceLayout positions the views
        // in mChilds from it, and PieceInfo later supplies the desktop width, height and top
        // margin. The device colour defaults to white when absent.
        Bundle args = getArguments();
        mRemoteWifiBSSID = args.getString("wifi_bssid", null);
        int deviceColor = args.getInt("device_color", Constants.DeviceColor.WHITE);
        EventUtils.register();
        XmlResult xml = args.getParcelable("connect_layout");
        DeviceLayout deviceLayout = new DeviceLayout(deviceColor, xml, mChilds);
        mPieceInfo = new PieceInfo(deviceColor, xml);
        deviceLayout.layout();
    }

    /**
     * Casts to RelativeLayout.LayoutParams, so the desktop must sit in a RelativeLayout. The same
     * PieceInfo width and height are sent in requestRemoteDesktop, so the requested frame matches
     * the view size.
     */
    private void setDesktopSize(View desktop) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) desktop.getLayoutParams();
        params.width = mPieceInfo.getDeviceWidth();
        params.height = mPieceInfo.getDeviceHeight();
        params.topMargin = mPieceInfo.getDesktopMarginTop();
        desktop.setLayoutParams(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pushes the initial voice state (on, from initConnectParam) to the local mute manager and
        // to the controlled side.
        setVoice();
        // 桌面渐变动画
        performInitAnimation(view);
    }

    /**
     * 初始化入场动画
     *
     * @param rootView 根视图
     */
    private void performInitAnimation(final View rootView) {
        // All animators play together with different lengths: the star background grows from 1.0
        // to 1.4 over 1200 ms, the device background fades in over 500 ms and scales from 0.3 to 1
        // over 1500 ms, and the header slides in from 1500 to 1800 ms. The set ends when its
        // longest child does, at 1800 ms unless the touch or root enter animators run longer.
        List<Animator> inAnimators = new ArrayList<Animator>();
        Animator animator;
        animator = ObjectAnimator.ofFloat(mStarBgView, "scaleX", new float[]{SCALE_ORIGINAL, 1.4f});
        animator.setDuration(1200);
        inAnimators.add(animator);
        animator = ObjectAnimator.ofFloat(mStarBgView, "scaleY", new float[]{SCALE_ORIGINAL, 1.4f});
        animator.setDuration(1200);
        inAnimators.add(animator);
        animator = ObjectAnimator.ofFloat(mDeviceBgView, "alpha", new float[]{POSITION_ORIGINAL, ALPHA_MAX});
        animator.setDuration(500);
        inAnimators.add(animator);
        animator = ObjectAnimator.ofFloat(mDeviceBgView, "scaleX", new float[]{SCALE_BG_PRE_START, SCALE_ORIGINAL});
        animator.setDuration(1500);
        inAnimators.add(animator);
        animator = ObjectAnimator.ofFloat(mDeviceBgView, "scaleY", new float[]{SCALE_BG_PRE_START, SCALE_ORIGINAL});
        animator.setDuration(1500);
        inAnimators.add(animator);
        inAnimators.addAll(mTouchView.enter());
        inAnimators.addAll(mRoot.enter());
        animator = ObjectAnimator.ofFloat(mHeadView, "translationY", -mHeaderFooterAnimStartY, POSITION_ORIGINAL);
        animator.setDuration(300);
        animator.setStartDelay(1500);
        inAnimators.add(animator);

        AnimatorSet animatorSet = new AnimatorSet();
        // An interpolator set on an AnimatorSet is applied to each child animator.
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Android calls onAnimationEnd after a cancel as well, so the desktop is set up
                // either way.
                onInitAnimaEnd(rootView);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.playTogether(inAnimators);
        animatorSet.start();
    }

    /**
     * 动画结束后开始显示桌面
     *
     * @param rootView 根视图
     */
    private void onInitAnimaEnd(View rootView) {
        // Inflating a second time would throw because the stub is gone from the hierarchy, so this
        // method must run only once per view.
        mControlWindow.inflate();
        mDesktop = (TextureView) rootView.findViewById(R.id.cc_desktop);
        setDesktopSize(mDesktop);
        mTouchView.init(mPieceInfo);
        mTouchView.setSendEventListener(mDesktopTouchListener);
        mDesktop.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Wraps the texture in a Surface for the holder. A request is sent only when not
                // already streaming, so a texture recreated mid-stream does not restart the
                // session.
                Surface surface = new Surface(surfaceTexture);
                mHolder.setSurface(surface);
                mSurfaceCreated = true;
                LogUtil.d(TAG, "onSurfaceTextureAvailable mStartVideo: " + mStartVideo);
                if (!mStartVideo) {
                    mPaused = false;
                    sendRemoteDesktopRequestMsg();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The Surface built on the texture is released here; returning true lets the
                // TextureView release the SurfaceTexture.
                mSurfaceCreated = false;
                mHolder.getSurface().release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        mDesktop.setVisibility(View.VISIBLE);
        // The mask matches the screen-off state known at this moment, which may have come from the
        // arguments or from onClientScreenOff.
        mMaskScreenOff.setVisibility(mIsScreenOff ? View.VISIBLE : View.GONE);

        // Pins the end values of the entrance animation and makes the unanimated corner mask
        // visible.
        mDeviceBgView.setAlpha(ALPHA_MAX);
        mDeviceBgView.setScaleX(SCALE_ORIGINAL);
        mDeviceBgView.setScaleY(SCALE_ORIGINAL);
        mConnerMaskView.setAlpha(ALPHA_MAX);
        mConnerMaskView.setScaleX(SCALE_ORIGINAL);
        mConnerMaskView.setScaleY(SCALE_ORIGINAL);
        // The spinner stays up until showProgressAfterRemoteResponse or startVideo hides it.
        setProgressContainerShown(true);
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed here; it only opens the exit dialog, or does nothing if the
        // dialog is already up or the desktop is not ready.
        showExitDialog();

        return true;
    }

    @Override
    public void onDestroyView() {
        LogUtil.d("onDestroyView");
        // Cleared first, so call, receiver and event-thread callbacks that arrive during teardown
        // no longer reach the host.
        mListener = null;

        mPaused = false;
        mStartVideo = false;
        if (mMenuPopup != null) {
            mMenuPopup.dismiss();
        }

        dismissExitDialog();
        dismissPreExitDialog();
        Utils.unlistenPhoneListener(getActivity(), mPhoneStateListener);
        Utils.unregisterFeaturePhoneModeReceiver(getActivity(), mFeaturePhoneModeReceiver);
        // The event thread is stopped before the bitmaps are recycled and the listeners are
        // detached.
        stopDrawThread();
        stopEventThread();
        if (mFakeControlBitmap != null) {
            mFakeControlBitmap.recycle();
            mFakeControlBitmap = null;
        }
        if (mScreenshotBitmap != null) {
            mScreenshotBitmap.recycle();
            mScreenshotBitmap = null;
        }
        if (mDesktop != null) {
            mDesktop.setOnTouchListener(null);
        }
        dismissSecretAppDialog();
        OtherUtils.setTaskPersist(getActivity(), false);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(64);
        super.onDestroyView();
    }

    private void dismissExitDialog() {
        if (mExitDialog != null) {
            mExitDialog.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.d(TAG, "onHiddenChanged hidden: " + hidden + " mStartVideo: " + mStartVideo);
        // Example: hiding while streaming disconnects; showing again with the surface still alive
        // and mStartVideo now false posts a new desktop request.
        if (hidden) {
            if (mStartVideo) {
                remoteDesktopDisconnect();
            }
        }
        if (!hidden && mSurfaceCreated && !mStartVideo) {
            sendRemoteDesktopRequestMsg();
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public void showProgressAfterRemoteResponse() {
        // Clears the pause flag and hides the spinner once the remote side answers.
        mPaused = false;
        setProgressContainerShown(false);
    }

    @Override
    public void remoteDesktopDisconnect() {
        LogUtil.d(TAG, " remoteDesktopDisconnect");
        // Returns early unless streaming, so a repeat call changes nothing.
        if (!mStartVideo) {
            return;
        }
        mStartVideo = false;
        mPaused = false;
        stopDrawThread();
        stopEventThread();
        setProgressContainerShown(false);
    }

    @Override
    public void startVideo() {
        LogUtil.d(TAG, "startVideo mStartVideo: " + mStartVideo);
        // A second call is ignored until remoteDesktopDisconnect or requestRemoteDesktop clears
        // mStartVideo.
        if (!mStartVideo) {
            mStartVideo = true;
            startDrawThread();
            startEventThread();
            setProgressContainerShown(false);
        }
    }

    private void startDrawThread() {
        LogUtil.d(TAG, "  startDrawThread");
        stopDrawThread();
    }

    private void stopDrawThread() {
        LogUtil.d(TAG, " stopDrawThread");
    }

    private void startEventThread() {
        // Stops any previous thread first, so there is at most one event thread. getLooper blocks
        // until the new thread's looper is ready, so the handler can be built right after start.
        stopEventThread();
        mEventThread = new HandlerThread("event_desktop");
        mEventThread.start();
        mEventHandler = new EventHandler(mEventThread.getLooper());
    }

    private void stopEventThread() {
        if (mEventThread != null) {
            // quit discards any messages still queued, so pending touches are dropped rather than
            // sent.
            mEventThread.quit();
        }
        mEventThread = null;
        mEventHandler = null;
    }

    private void requestRemoteDesktop() {
        // Resets the flags so that the following startVideo takes effect. The request is sent only
        // while a listener is attached, with height passed before width.
        mStartVideo = false;
        mPaused = false;
        if (mListener != null) {
            final int height = mPieceInfo.getDeviceHeight();
            final int width = mPieceInfo.getDeviceWidth();
            LogUtil.d(TAG, "requestRemoteDesktop height=" + height + " width=" + width);
            RemoteAssistanceManager.getInstance().startRemoteDesktopMaster(height, width);
        }
    }

    private void setProgressContainerShown(boolean isShow) {
        if (isShow) {
            mProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.GONE);
        }
    }

    private class EventHandler extends Handler {
        /**
         * Runs on the event_desktop thread. It checks mStartVideo and mPaused again because they
         * can change between posting and handling.
         */
        public static final int MSG_MOTION_EVENT = 0;

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_MOTION_EVENT && mStartVideo && !mPaused) {
                Bundle args = msg.getData();
                // getParcelable returns null when the key is absent, so the event is then skipped,
                // but onAct below still fires.
                MotionEvent event = args.getParcelable("event");
                if (event != null) {
                    RemoteAssistanceManager.getInstance().sendMotionEvent(event);
                }
                // Read into a local once, because onDestroyView can null the field from the main
                // thread.
                OnControlFragmentListener listener = mListener;
                if (listener != null) {
                    listener.onAct();
                }
            }
        }
    }

    private void sendRemoteDesktopRequestMsg() {
        // Removing first leaves at most one queued request, however many triggers arrive before it
        // runs.
        mHandler.removeMessages(MSG_REQUEST_REMOTE_DESKTOP);
        mHandler.sendEmptyMessage(MSG_REQUEST_REMOTE_DESKTOP);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.exit:
                Tracker.onEvent("A220013");
                showExitDialog();
                break;
            // A click on "more" toggles the popup. A new popup is built on each open, and its
            // dismiss listener clears the field, so the next click creates a fresh one.
            case R.id.more:
                if (mMenuPopup != null && mMenuPopup.isShowing()) {
                    mMenuPopup.dismiss();
                } else {
                    mMenuPopup = new MenuPopup(getActivity());
                    // The current voice, black-and-white and doodle flags are passed so the popup
                    // can show their states.
                    mMenuPopup.showPopupWindow(v, mMenuPopupItemClickListener, mIsVoiceWork, mIsBlackWhite, mIsDoodle);
                    mMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            mMenuPopup = null;
                            hideBar();
                        }
                    });
                }
                break;
            default:
                break;

        }
    }

    private void showExitDialog() {
        // mDesktop is null until the entrance animation ends, and the exit animation's start
        // callback reads its bitmap, so the dialog is refused before then or while it is already
        // shown.
        if (mIsExitDialogShown || mDesktop == null) {
            return;
        }
        TrackerUtils.onClickOncePerDayByPhone("click_exit_controll_provider");
        // Built and wired once, then reused on later opens.
        if (mExitDialog == null) {
            mExitDialog = new MenuDialog(getActivity());
            mExitDialog.setTitle(R.string.cc_stop_service);
            mExitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The flag is set only once the dialog is actually showing and is cleared in
                    // onDismiss.
                    mIsExitDialogShown = true;
                    Context context = getActivity();
                    if (context == null) {
                        return;
                    }
                    // When accessibility is on, the dialog title is announced as a window-state
                    // change.
                    AccessibilityManager accessibilityManager = (AccessibilityManager)
                            context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                        String text = context.getString(R.string.cc_stop_service);
                        AccessibilityEvent event = AccessibilityEvent
                                .obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                        event.setPackageName(context.getPackageName());
                        event.setClassName(View.class.getName());

                        event.getText().add(text);
                        accessibilityManager.sendAccessibilityEvent(event);
                    }
                }
            });
            mExitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsExitDialogShown = false;
                    hideBar();
                }
            });
            mExitDialog.setPositiveButton(R.string.cc_disconnect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming ends the session through the listener and shows the disconnected
                    // toast; the reverse animation is not played.
                    TrackerUtils.onClickOncePerDayByPhone("click_ok_exit_controll_provider");
                    dismissExitDialog();
                    if (mListener != null) {
                        mListener.onExit();
                    }
                    Utils.showDisconnectedToast(getActivity(), null);
                }
            });
            mExitDialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerUtils.onClickOncePerDayByPhone("click_cancel_exit_controll_provider");
                    // Cancel dismisses and plays the reverse animation. dismiss does not invoke
                    // the cancel listener, so the reverse animation runs once on this path.
                    dismissExitDialog();
                    performExitDialogAnimation(false);
                }
            });
            // Back or an outside touch cancels the dialog, which also reverses the animation.
            mExitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    TrackerUtils.onClickOncePerDayByPhone("click_cancel_exit_controll_provider");
                    performExitDialogAnimation(false);
                }
            });
            hideBar(mExitDialog.getWindow());
        }
        // The animation starts, pausing the controlled side, and show is posted so it runs on a
        // later pass of the main looper.
        performExitDialogAnimation(true);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mExitDialog.show();
            }
        });
    }

    /**
     * Show: the header slides up, the touch layer fades from 1 (or 0.2 in doodle mode) to 0, and
     * the frame and fake view shrink to 0.9 over 200 ms. Hide reverses each value. The secret-app
     * background and screen-off mask are scaled only while they are in use.
     */
    private void performExitDialogAnimation(final boolean show) {
        // 退出对话框弹出/收起时：顶栏平移，触摸区域渐变，桌面缩放，并用截图替代实时画面
        List<Animator> animators = new ArrayList<Animator>();
        final PropertyValuesHolder y;
        final PropertyValuesHolder alpha;
        final PropertyValuesHolder scaleX;
        final PropertyValuesHolder scaleY;
        if (show) {
            y = PropertyValuesHolder.ofFloat("translationY", POSITION_ORIGINAL, -mHeaderFooterAnimStartY);
            alpha = mIsDoodle ? PropertyValuesHolder.ofFloat("alpha", ALPHA_DOODLE, ALPHA_TRANSPARENT) : PropertyValuesHolder.ofFloat("alpha", ALPHA_MAX, ALPHA_TRANSPARENT);
            scaleX = PropertyValuesHolder.ofFloat("scaleX", SCALE_ORIGINAL, SCALE_EXIT);
            scaleY = PropertyValuesHolder.ofFloat("scaleY", SCALE_ORIGINAL, SCALE_EXIT);
            // Pauses the controlled side and the surface holder as soon as the dialog opens.
            controlPause();
        } else {
            y = PropertyValuesHolder.ofFloat("translationY", -mHeaderFooterAnimStartY, POSITION_ORIGINAL);
            alpha = mIsDoodle ? PropertyValuesHolder.ofFloat("alpha", ALPHA_TRANSPARENT, ALPHA_DOODLE) : PropertyValuesHolder.ofFloat("alpha", ALPHA_TRANSPARENT, ALPHA_MAX);
            scaleX = PropertyValuesHolder.ofFloat("scaleX", SCALE_EXIT, SCALE_ORIGINAL);
            scaleY = PropertyValuesHolder.ofFloat("scaleY", SCALE_EXIT, SCALE_ORIGINAL);
            // Resume goes through controlResume, so the RESUME message is still gated by the
            // resumed and connected flags.
            controlResume();
        }

        animators.add(ObjectAnimator.ofPropertyValuesHolder(mHeadView, y));
        animators.addAll(mTouchView.exit(alpha));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(mDeviceBgView, scaleX));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(mDeviceBgView, scaleY));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(mFakeControlView, scaleX));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(mFakeControlView, scaleY));
        if (mIsSecretAppShow) {
            animators.add(ObjectAnimator.ofPropertyValuesHolder(mSecretAppBG, scaleX));
            animators.add(ObjectAnimator.ofPropertyValuesHolder(mSecretAppBG, scaleY));
        }
        if (mIsScreenOff) {
            animators.add(ObjectAnimator.ofPropertyValuesHolder(mMaskScreenOff, scaleX));
            animators.add(ObjectAnimator.ofPropertyValuesHolder(mMaskScreenOff, scaleY));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5F));
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // On show, any previous copy is recycled and a new capture is taken. getBitmap can
                // return null, and then the fake view keeps its old background.
                if (show) {
                    if (mFakeControlBitmap != null) {
                        mFakeControlBitmap.recycle();
                        mFakeControlBitmap = null;
                    }
                    mScreenshotBitmap = mDesktop.getBitmap();
                    if (mScreenshotBitmap != null && !mScreenshotBitmap.isRecycled()) {
                        mFakeControlBitmap = Bitmap.createBitmap(mScreenshotBitmap);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), mFakeControlBitmap);
                        mFakeControlView.setBackgroundDrawable(bitmapDrawable);
                    }
                    mFakeControlView.setVisibility(View.VISIBLE);
                    mBackground.setVisibility(View.VISIBLE);
                    mStarBg2View.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On hide, the fake view and backgrounds are removed only after the animation
                // finishes, and then the copy is recycled.
                if (!show) {
                    mFakeControlView.setVisibility(View.INVISIBLE);
                    mBackground.setVisibility(View.GONE);
                    mStarBg2View.setVisibility(View.GONE);
                    if (mFakeControlBitmap != null) {
                        mFakeControlBitmap.recycle();
                        mFakeControlBitmap = null;
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    @Override
    public void onReconnectSuccess() {
        // Re-sends the current voice and doodle flags to the controlled side after a reconnect.
        LogUtil.d(TAG, " onReconnectSuccess");
        setVoice();
        sendDoodleMessage();
    }

    private void changeVoiceToggle(boolean isVoiceWork) {
        // Returns early when the requested value matches the current one, so nothing is tracked or
        // sent.
        if (isVoiceWork == mIsVoiceWork) {
            return;
        }
        mIsVoiceWork = isVoiceWork;
        TrackerUtils.onClickOncePerDayByPhone(mIsVoiceWork ? "start_voice" : "stop_voice");
        setVoice();
        showStopAudioTip(mIsVoiceWork);
    }

    public void setVoice() {
        // Sets the local global voice state first, then sends the same flag to the controlled
        // side.
        MuteManager.getInstance().setGlobalVoiceOn(mIsVoiceWork);
        Bundle args = new Bundle();
        Utils.putExtraValueSafe(args, "voice", mIsVoiceWork);
        OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_TOGGLE_VOICE, args);
    }

    private void sendDoodleMessage() {
        Bundle args = new Bundle();
        Utils.putExtraValueSafe(args, "is_doodle", mIsDoodle);
        OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_TOGGLE_DOODLE, args);
    }

    /**
     * 切换涂鸦状态
     */
    private void switchDoodle() {
        // Example: turning doodle on fades keys and touch layer from 1.0 to 0.2 and disables them;
        // turning it off goes from 0.2 back to 1.0 and enables them. The message is sent before
        // the animation starts.
        mIsDoodle = !mIsDoodle;
        sendDoodleMessage();
        List<Animator> animators = new ArrayList<Animator>();

        float from = ALPHA_MAX;
        float to = ALPHA_DOODLE;
        if (mIsDoodle) {
            TrackerUtils.onClickOncePerDayByPhone("click_start_doodle");
        } else {
            from = ALPHA_DOODLE;
            to = ALPHA_MAX;
        }
        animators.addAll(mRoot.setKeyEnable(!mIsDoodle, from, to));
        animators.addAll(mTouchView.setKeyEnable(!mIsDoodle, from, to));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(animators);
        animatorSet.start();

        UINotifyUtils.showToast(mIsDoodle ? R.string.doodle_started : R.string.doodle_closed);
    }

    /**
     * Voice on slides the title from 6 dp up back to 0 and fades the tip out; voice off does the
     * reverse. Each transition takes 300 ms.
     */
    private void showStopAudioTip(boolean isAudioWork) {
        if (mStopAudioTip == null) {
            return;
        }

        if (isAudioWork) {
            ObjectAnimator.ofFloat(mTitle, "translationY",
                    - OtherUtils.dp2px(getActivity(), 6), 0)
                    .setDuration(300)
                    .start();
            ObjectAnimator.ofFloat(mStopAudioTip, "alpha", ALPHA_MAX, ALPHA_TRANSPARENT)
                    .setDuration(300)
                    .start();
        } else {
            ObjectAnimator.ofFloat(mTitle, "translationY",
                    0, -OtherUtils.dp2px(getActivity(), 6))
                    .setDuration(300)
                    .start();
            ObjectAnimator.ofFloat(mStopAudioTip, "alpha", ALPHA_TRANSPARENT, ALPHA_MAX)
                    .setDuration(300)
                    .start();
        }
    }

    private void showRebootDialog() {
        // Returns without showing anything when there is no activity or it is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Built once and cached. OK sends the reboot message with no arguments, and Cancel only
        // closes the dialog.
        if (mRebootDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(R.string.reboot_phone_dialog_msg).setTitle(
                    R.string.reboot_phone_dialog_title).setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TrackerUtils
                                            .onClickOncePerDayByPhone("controlled_reboot");
                                    OtherUtils.sendMessageToControlled(
                                            Constants.MESSAGE_TYPE_REBOOT, null);
                                }
                            }).setNegativeButton(android.R.string.cancel,
                    null);
            mRebootDialog = builder.create();
        }
        if (!mRebootDialog.isShowing()) {
            mRebootDialog.show();
        }
    }

    @Override
    public void onClientScreenOff() {
        // The flag makes mDesktopTouchListener drop touches until onClientScreenOn.
        mIsScreenOff = true;
        mMaskScreenOff.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResume = false;
        controlPause();
    }

    private void controlPause() {
        // Unlike controlResume, PAUSE is sent with no gating, both from onPause and when the exit
        // dialog opens.
        OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_PAUSE);
        mHolder.activityPauseResume(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResume = true;
        hideBar();
        controlResume();
    }

    @Override
    public void onDetach() {
        resetBar();
        super.onDetach();
    }

    private void controlResume() {
        LogUtil.d(TAG, "  controlResume mIsResume = " + mIsResume + " , mIsConnected = " + mIsConnected);
        // RESUME is sent only when the fragment is resumed and connected, but the holder is
        // resumed either way.
        if (mIsResume && mIsConnected) {
            OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_RESUME);
        }
        mHolder.activityPauseResume(false);
    }

    @Override
    public void onConnectStateChange(boolean isConnected) {
        // Example: resumed, a false arrives and nothing is sent; a later true sends RESUME. A
        // disconnect never sends PAUSE.
        mIsConnected = isConnected;
        if (mIsResume && isConnected) {
            OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_RESUME);
        }
    }

    @Override
    public void onClientScreenOn() {
        mIsScreenOff = false;
        mMaskScreenOff.setVisibility(View.GONE);
    }

    @Override
    public void showSecretAppDialog(boolean isControlled, String appName) {
        // The no-argument dismiss clears mIsSecretAppShow, so the flag must be set after it.
        dismissSecretAppDialog();
        mIsSecretAppShow = true;
        mSecretAppBG.setVisibility(View.VISIBLE);
        mSecretAppDialog = new SecretAppDialog(getActivity(), appName, isControlled);
        mSecretAppDialog.setSecretAppCancelListener(new SecretAppDialog.SecretAppCancelListener() {
            @Override
            public void onCancel() {
                // Cancelling in the dialog notifies the controlled side and hides the background,
                // but leaves mIsSecretAppShow set.
                OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_SECRET_APP_CANCEL);
                mSecretAppBG.setVisibility(View.INVISIBLE);

            }
        });
        mSecretAppDialog.show();
    }

    @Override
    public void dismissSecretAppDialog(boolean isClientDemission, boolean isServerDemission) {
        // Does nothing unless a secret-app dialog is marked shown. The reject toast appears only
        // when neither the client nor the server dismissed it.
        if (!mIsSecretAppShow) {
            return;
        }
        mIsSecretAppShow = false;
        mSecretAppBG.setVisibility(View.INVISIBLE);
        dismissSecretAppDialog();
        if (!isClientDemission && !isServerDemission) {
            UINotifyUtils.showToast(R.string.secret_app_reject);
        }
    }

    /**
     * Clears the flag and drops the dialog so the next show builds a new one.
     */
    public void dismissSecretAppDialog() {
        mIsSecretAppShow = false;
        if (mSecretAppDialog != null) {
            if (mSecretAppDialog.isShowing()) {
                mSecretAppDialog.dismiss();
            }
            mSecretAppDialog = null;
        }
    }

    @Override
    public void toggleClientPreExitDialog(boolean toBePreExit) {
        // true shows the waiting dialog and false removes it.
        if (toBePreExit) {
            showPreExitDialog();
        } else {
            dismissPreExitDialog();
        }
    }

    private void showPreExitDialog() {
        // Reuses the secret-app background with a pre-exit drawable and hides its tip;
        // dismissPreExitDialog restores both.
        mSecretAppBG.setBackgroundResource(R.drawable.secret_app_bg_pre_exit);
        mSecretAppTip.setVisibility(View.GONE);
        mSecretAppBG.setVisibility(View.VISIBLE);
        if (mClientPreExitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.wait_controlled_stop);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_wait_client_exit, null);
            mClientPreExitDialog = builder.create();
        }
        // getButton returns null until the dialog has been shown, so show must come first. The
        // dialog can't be cancelled and its button is disabled, so only dismissPreExitDialog
        // closes it.
        mClientPreExitDialog.show();
        Button positive = mClientPreExitDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setEnabled(false);
    }

    @Override
    public void dismissPreExitDialog() {
        // Restores the view only when the dialog is showing, then drops it so the next show
        // rebuilds it.
        if (mClientPreExitDialog != null && mClientPreExitDialog.isShowing()) {
            mSecretAppBG.setVisibility(View.INVISIBLE);
            mSecretAppBG.setBackgroundResource(R.drawable.secret_app_bg);
            mSecretAppTip.setVisibility(View.VISIBLE);
            mClientPreExitDialog.dismiss();
            mClientPreExitDialog = null;
        }
    }


    @Override
    public SelfSurfaceHolder getSurface() {
        // Returns the holder that receives the desktop Surface once the texture is available.
        return mHolder;
    }

    @Override
    public void setOnControlFragmentListener(OnControlFragmentListener listener) {
        // Assigns only when the listener differs; passing null detaches the host.
        if (mListener != listener) {
            mListener = listener;
        }

    }


    private void hideBar() {
        if (getActivity() != null) {
            hideBar(getActivity().getWindow());
        }
    }

    private void hideBar(Window window) {
    }

    private void resetBar() {
    }
}
