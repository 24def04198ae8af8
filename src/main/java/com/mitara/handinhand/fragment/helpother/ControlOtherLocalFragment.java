/*
 * Shows a remote desktop of another phone inside a drawn frame of that phone, and turns the
 * frame's side and bottom buttons and the user's touches into input sent to it. onCreateView
 * builds the layout from the fragment arguments. onViewCreated starts an intro animation, and when
 * that ends the desktop stub is inflated; once its texture is available, RequestRemoteHandler
 * calls RemoteAssistanceManager.startRemoteDesktopMaster. When startVideo is called, an event
 * HandlerThread starts; key and motion messages queued to it are sent only while mStartVideo is
 * true and mPaused is false. The flags mIsScreenOff, mIsResume and mIsConnected also decide which
 * messages reach the controlled side, and the overflow menu sends voice, doodle and reboot
 * messages through OtherUtils.sendMessageToControlled.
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
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.handinhand.R;
import com.mitara.handinhand.business.BasePhoneStateListener;
import com.mitara.handinhand.business.MuteManager;
import com.mitara.handinhand.business.RemoteAssistanceManager;
import com.mitara.handinhand.device.DeviceInfo;
import com.mitara.handinhand.device.DeviceType;
import com.mitara.handinhand.dialog.SecretAppDialog;
import com.mitara.handinhand.utils.Constants;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.OtherUtils;
import com.mitara.handinhand.utils.SmartisanApi;
import com.mitara.handinhand.utils.Tracker;
import com.mitara.handinhand.utils.TrackerUtils;
import com.mitara.handinhand.utils.UINotifyUtils;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.MenuPopup;
import com.mitara.handinhand.widget.TouchViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mitara.app.MenuDialog;

public class ControlOtherLocalFragment extends AbsControlOtherFragment implements View.OnClickListener {
    private static final String TAG = "ControlOtherLocalFragment";
    /**
     * These values equal the Android KeyEvent codes of the same names; sendKey carries them as a
     * short in Message.arg1 and the event thread casts them back.
     */
    private static final short KEYCODE_VOLUME_UP = 24;
    private static final short KEYCODE_VOLUME_DOWN = 25;
    private static final short KEYCODE_POWER = 26;
    private static final short KEYCODE_HOME = 3;
    private static final short KEYCODE_MENU = 82;
    private static final short KEYCODE_APP_SWITCH = 187;
    private static final short KEYCODE_BACK = 4;

    private MenuDialog mExitDialog;
    private ViewStub mControlWindow;
    private View mRightUpView;
    private View mRightDownView;
    private View mLeftUpView;
    private View mLeftDownView;
    private View mMenuView;
    private View mHomeView;
    private View mBackView;
    private View mBGBtnMenu;
    private View mBGBtnHome;
    private View mBGBtnBack;
    private TextView mStopAudioTip;
    private TextView mTitle;
    private DeviceInfo mClientDevceInfo;
    private View mHeadView;
    private View mBottomView;
    private TouchViewGroup mTouchView;
    private TextureView mDesktop;
    private View mBackground;
    private View mProgressContainer;

    private View mStarBgView;
    private View mStarBg2View;
    private View mDeviceBgView;
    private View mConnerMaskView;
    private View mFakeControlView;
    private View mSecretAppBG;
    private View mSecretAppTip;
    private SecretAppDialog mSecretAppDialog;

    private View mMaskScreenOff;

    /**
     * Created in startVideo and set back to null by stopEventThread, so sendKey and the touch
     * listener check for null and drop input while no stream is running.
     */
    private HandlerThread mEventThread;
    private EventHandler mEventHandler;

    /**
     * Created and torn down together with the event thread, so both threads exist exactly while
     * mStartVideo is true.
     */
    private HandlerThread mDrawThread;
    private DrawHandler mDrawHandler;

    /**
     * Created in onCreate on the main thread, so posted runnables, including the exit dialog's
     * show, run on the UI looper.
     */
    private RequestRemoteHandler mHandler;

    /**
     * Fallback offsets only; initView replaces both from dimension resources before they hide the
     * header, footer and side buttons off-screen for the intro animation.
     */
    private float mHeaderFooterAnimStartY = 160;
    private float mSideButtonAnimStartX = 162;

    /**
     * Built in initView and handed out by getSurface; it gets the Surface from the TextureView and
     * its size from requestInitial, and it is paused or resumed together with the controlled side.
     */
    private SelfSurfaceHolder mHolder;

    private String mRemoteWifiBSSID;
    /**
     * The last size and rotation reported by the remote side, cached so requestInitial can ignore
     * repeated reports.
     */
    private int mRemoteWidth;
    private int mRemoteHeight;
    private int mRotate;
    /**
     * Read on the event thread as well as the UI thread; event messages are sent only while
     * mStartVideo is true and mPaused is false.
     */
    private boolean mPaused = false;
    private boolean mStartVideo = false;
    private boolean mIsExitDialogShown;

    /**
     * mScreenshotBitmap holds the TextureView frame grabbed when the exit dialog opens, and
     * mFakeControlBitmap is a copy shown in place of the live desktop while the frame shrinks.
     */
    private Canvas mScreenshotCanvas;
    private Bitmap mScreenshotBitmap;
    private Bitmap mFakeControlBitmap;
    /**
     * True between texture-available and texture-destroyed; onHiddenChanged uses it to decide
     * whether showing the fragment again can re-request the desktop.
     */
    private boolean mSurfaceCreated = false;
    private boolean mIsVoiceWork = true;
    private boolean mIsDoodle = false;
    private boolean mIsBlackWhite = false;
    private boolean mIsSecretAppShow;
    private AlertDialog mClientPreExitDialog;
    private Dialog mRebootDialog;
    private OnControlFragmentListener mListener;

    private MenuPopup mMenuPopup;
    private boolean mIsResume = false;
    /**
     * Starts true, so resume messages can be sent before any connection change is reported.
     */
    private boolean mIsConnected = true;
    private boolean mIsScreenOff;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new RequestRemoteHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflation order matters here: initConnectParam sets mIsVoiceWork before initView reads
        // it through showStopAudioTip, and initDeviceLayout needs the view fields that initView
        // fills.
        View rootView = inflater.inflate(R.layout.fragment_control, null);
        initConnectParam();
        initView(rootView);
        initDeviceLayout();
        // Both registrations are undone in onDestroyView; a ringing or off-hook call or a
        // feature-phone-mode broadcast ends the session through mListener.onExit.
        Utils.initPhoneListener(getActivity(), mPhoneStateListener);
        Utils.registerFeaturePhoneModeReceiver(getActivity(), mFeaturePhoneModeReceiver);
        Activity activity = getActivity();
        if (activity != null) {
            // Clears low-profile mode while controlling; onDestroyView sets
            // SYSTEM_UI_FLAG_LOW_PROFILE again on the way out.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        return rootView;
    }

    private void initConnectParam() {
        // Expects non-null arguments; a missing "screen_off" flag means the controlled screen is
        // assumed on.
        Bundle bundle = getArguments();
        mPaused = false;
        mStartVideo = false;
        mIsVoiceWork = true;
        mIsScreenOff = bundle.getBoolean("screen_off", false);
        // Set true for the life of the view and set false again in onDestroyView.
        OtherUtils.setTaskPersist(getActivity(), true);
    }

    @Override
    public boolean shouldFullScreen() {
        int deviceType = DeviceType.getDeviceType();
        return deviceType != DeviceType.TRIDENT
                && deviceType != DeviceType.DELTA;
    }

    private void initView(View contentView) {
        if (contentView == null) {
            return;
        }
        mProgressContainer = contentView.findViewById(R.id.progress_container);
        mTitle = (TextView) contentView.findViewById(R.id.control_title);
        mStopAudioTip = (TextView) contentView.findViewById(R.id.stop_audio_tip);
        // Caps both labels at a dimension-resource text size so large font settings cannot
        // overflow the header.
        SmartisanApi.setMaxTextSize(mStopAudioTip, getResources().getDimension(R.dimen.stop_audio_tip_max_text_size));
        SmartisanApi.setMaxTextSize(mTitle, getResources().getDimension(R.dimen.control_title_max_text_size));
        // With mIsVoiceWork true this fades the tip from 1 to 0 and keeps the title at its resting
        // position, so the tip starts hidden.
        showStopAudioTip(mIsVoiceWork);
        mHeadView = contentView.findViewById(R.id.header_lay);
        mBottomView = contentView.findViewById(R.id.bottom);
        mBackground = contentView.findViewById(R.id.background);
        mStarBgView = contentView.findViewById(R.id.star_background);
        mStarBg2View = contentView.findViewById(R.id.star_background2);
        mDeviceBgView = contentView.findViewById(R.id.device_bg);
        mConnerMaskView = contentView.findViewById(R.id.round_corner_mask);
        mFakeControlView = contentView.findViewById(R.id.fake_control_view);
        mSecretAppBG = contentView.findViewById(R.id.secret_app_bg);
        mSecretAppTip = contentView.findViewById(R.id.secret_app_tip);
        mMaskScreenOff = contentView.findViewById(R.id.mask_screen_off);

        mControlWindow = (ViewStub) contentView.findViewById(R.id.desktop_stub);
        mRightUpView = contentView.findViewById(R.id.voice_up);
        mRightDownView = contentView.findViewById(R.id.voice_down);
        mLeftUpView = contentView.findViewById(R.id.light_up);
        mLeftDownView = contentView.findViewById(R.id.light_down);
        mMenuView = contentView.findViewById(R.id.menu);
        mHomeView = contentView.findViewById(R.id.home);
        mBackView = contentView.findViewById(R.id.back);
        mBGBtnMenu = contentView.findViewById(R.id.btn_menu);
        mBGBtnHome = contentView.findViewById(R.id.btn_home);
        mBGBtnBack = contentView.findViewById(R.id.btn_back);

        mRightUpView.setOnClickListener(this);
        mRightDownView.setOnClickListener(this);
        mLeftUpView.setOnClickListener(this);
        mLeftDownView.setOnClickListener(this);
        mMenuView.setOnClickListener(this);
        mHomeView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mBGBtnMenu.setOnClickListener(this);
        mBGBtnHome.setOnClickListener(this);
        mBGBtnBack.setOnClickListener(this);

        ImageButton exitButton = (ImageButton) contentView.findViewById(R.id.exit);
        ImageButton moreButton = (ImageButton) contentView.findViewById(R.id.more);
        exitButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        mMaskScreenOff.setOnClickListener(this);

        // Each hidden view is preset to the exact start value of its intro animator, so nothing
        // jumps when the animation begins.
        mHeaderFooterAnimStartY = getResources().getDimension(R.dimen.header_footer_anim_start_y);
        mSideButtonAnimStartX = getResources().getDimension(R.dimen.side_button_anim_start_x);
        mHeadView.setTranslationY(-mHeaderFooterAnimStartY);
        mBottomView.setTranslationY(mHeaderFooterAnimStartY);
        mStarBgView.setScaleX(1f);
        mStarBgView.setScaleY(1f);
        // The device frame and corner mask start invisible at 0.3 scale; the intro grows the
        // frame, and onInitAnimaEnd snaps both to full alpha and scale.
        mDeviceBgView.setAlpha(ALPHA_TRANSPARENT);
        mDeviceBgView.setScaleX(SCALE_BG_PRE_START);
        mDeviceBgView.setScaleY(SCALE_BG_PRE_START);
        mConnerMaskView.setAlpha(ALPHA_TRANSPARENT);
        mConnerMaskView.setScaleX(SCALE_BG_PRE_START);
        mConnerMaskView.setScaleY(SCALE_BG_PRE_START);
        mRightUpView.setTranslationX(mSideButtonAnimStartX);
        mRightDownView.setTranslationX(mSideButtonAnimStartX);
        mLeftUpView.setTranslationX(-mSideButtonAnimStartX);
        mLeftDownView.setTranslationX(-mSideButtonAnimStartX);
        mHolder = new SelfSurfaceHolder();
    }

    /**
     * Decides by the remote device's type: true only for OSBORN, OSCAR, TRIDENT and OCEAN.
     */
    public static boolean clientIsNewDevices(DeviceInfo device) {
        return device.getDeviceType() == DeviceType.OSBORN
                || device.getDeviceType() == DeviceType.OSCAR
                || device.getDeviceType() == DeviceType.TRIDENT
                || device.getDeviceType() == DeviceType.OCEAN;
    }

    private void initDeviceLayout() {
        // The remote phone's type and colour come from the arguments, with UNKNOWN and WHITE as
        // defaults; they pick every frame drawable and margin below.
        Bundle bundle = getArguments();
        mRemoteWifiBSSID = bundle.getString("wifi_bssid", null);
        int deviceType = bundle.getInt("device_type", DeviceType.UNKNOWN);
        int deviceColor = bundle.getInt("device_color", Constants.DeviceColor.WHITE);
        mClientDevceInfo = new DeviceInfo(deviceType, deviceColor);
        mClientDevceInfo.init(getActivity());
        mDeviceBgView.setBackgroundDrawable(mClientDevceInfo.getDeviceBackground());
        mMenuView.setBackgroundDrawable(mClientDevceInfo.getMenuBackground());
        mHomeView.setBackgroundDrawable(mClientDevceInfo.getHomeBackground());
        mBackView.setBackgroundDrawable(mClientDevceInfo.getBackBackground());

        // Only the first matching case applies: a local T3L fills the parent; otherwise a local
        // new device gets a fixed 1080x1920 pixel frame; otherwise a remote new device gets
        // 980x1743; any other pair keeps the layout's own size.
        if (DeviceType.getDeviceType() == DeviceType.T3L) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDeviceBgView.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mDeviceBgView.setLayoutParams(lp);
            // The same params object is given to the mask and the frame, so the rounded-corner
            // mask always has the frame's size.
            mConnerMaskView.setLayoutParams(lp);
        } else if (DeviceType.serverClientIsNewDevices()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDeviceBgView.getLayoutParams();
            lp.width = 1080;
            lp.height = 1920;
            mDeviceBgView.setLayoutParams(lp);
            mConnerMaskView.setLayoutParams(lp);
        } else if (clientIsNewDevices(mClientDevceInfo)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDeviceBgView.getLayoutParams();
            lp.width = 980;
            lp.height = 1743;
            mDeviceBgView.setLayoutParams(lp);
            mConnerMaskView.setLayoutParams(lp);
        }

        // These views are not laid out yet, so margins edited in place without setLayoutParams are
        // still picked up by the first layout pass.
        RelativeLayout.LayoutParams leftUpParams = (RelativeLayout.LayoutParams) mLeftUpView.getLayoutParams();
        RelativeLayout.LayoutParams leftDownParams = (RelativeLayout.LayoutParams) mLeftDownView.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) mBottomView.getLayoutParams();
        leftUpParams.leftMargin = mClientDevceInfo.getSideButtonMargin();
        leftDownParams.leftMargin = mClientDevceInfo.getSideButtonMargin();
        leftUpParams.topMargin = mClientDevceInfo.getSideButtonMarginTop();
        leftDownParams.topMargin = mClientDevceInfo.getSideButtonInterval();
        bottomParams.bottomMargin = mClientDevceInfo.getBottomMarginTop();

        if (!mClientDevceInfo.isMenuButtonShow()) {
            mBGBtnMenu.setVisibility(View.GONE);
        }
        if (!mClientDevceInfo.isBackButtonShow()) {
            mBGBtnBack.setVisibility(View.GONE);
        }
        if (!mClientDevceInfo.isHomeButtonShow()) {
            mBGBtnHome.setVisibility(View.GONE);
        }
        if (!mClientDevceInfo.isLeftButtonShow()) {
            mLeftUpView.setVisibility(View.GONE);
            mLeftDownView.setVisibility(View.GONE);
        }
        if (mClientDevceInfo.isRoundCorner()) {
            mConnerMaskView.setBackgroundDrawable(mClientDevceInfo.getConnerMask());
            mConnerMaskView.setVisibility(View.VISIBLE);
        }
        // When the remote phone's volume keys sit on the left, the right pair is hidden and the
        // left pair is restyled as volume buttons; onClick then maps light_up and light_down to
        // volume keys instead of brightness.
        if (mClientDevceInfo.isVoiceButtonLeft()) {
            mRightUpView.setVisibility(View.GONE);
            mRightDownView.setVisibility(View.GONE);
            mLeftUpView.setBackgroundResource(R.drawable.voice_up_selector);
            mLeftDownView.setBackgroundResource(R.drawable.voice_down_selector);
        } else {
            RelativeLayout.LayoutParams rightUpParams = (RelativeLayout.LayoutParams) mRightUpView.getLayoutParams();
            RelativeLayout.LayoutParams rightDownParams = (RelativeLayout.LayoutParams) mRightDownView.getLayoutParams();
            rightUpParams.rightMargin = mClientDevceInfo.getSideButtonMargin();
            rightDownParams.rightMargin = mClientDevceInfo.getSideButtonMargin();
            rightUpParams.topMargin = mClientDevceInfo.getSideButtonMarginTop();
            rightDownParams.topMargin = mClientDevceInfo.getSideButtonInterval();
        }
        // The desktop stub and the three overlays all get the desktop's width, height and top
        // margin so the snapshot, secret-app cover and screen-off mask sit exactly over the live
        // picture; the stub's params are passed on to the view it inflates.
        setDesktopSize(mControlWindow);
        setDesktopSize(mFakeControlView);
        setDesktopSize(mSecretAppBG);
        setDesktopSize(mMaskScreenOff);
    }

    private void setDesktopSize(View v) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.width = mClientDevceInfo.getDesktopWidth();
        lp.height = mClientDevceInfo.getDesktopHeight();
        lp.topMargin = mClientDevceInfo.getDesktopMarginTop();
        v.setLayoutParams(lp);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends the starting voice state to the controlled side as soon as the view exists.
        setVoice();
        performInitAnimation(view);
    }

    /**
     * Plays all parts together: the star background grows from 1 to 1.4 over 1200 ms, and the
     * frame fades in over 500 ms while growing from 0.3 to 1 over 1500 ms. After a 1500 ms delay,
     * the side buttons and header and footer slide in over 300 ms, so the whole set ends at 1800
     * ms and then calls onInitAnimaEnd.
     */
    private void performInitAnimation(final View view) {
        ArrayList<Animator> animaList = new ArrayList<Animator>();

        Animator starBgAnima = ObjectAnimator.ofFloat(mStarBgView, "scaleX", 1, 1.4f);
        starBgAnima.setDuration(1200);
        animaList.add(starBgAnima);
        starBgAnima = ObjectAnimator.ofFloat(mStarBgView, "scaleY", 1, 1.4f);
        starBgAnima.setDuration(1200);
        animaList.add(starBgAnima);
        Animator animator = ObjectAnimator.ofFloat(mDeviceBgView, "alpha", 0, 1);
        animator.setDuration(500);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mDeviceBgView, "scaleX", SCALE_BG_PRE_START, 1);
        animator.setDuration(1500);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mDeviceBgView, "scaleY", SCALE_BG_PRE_START, 1);
        animator.setDuration(1500);
        animaList.add(animator);
        PropertyValuesHolder values = PropertyValuesHolder.ofFloat("translationX", mSideButtonAnimStartX, 0);
        // The right-side buttons are animated only when they are visible, that is when the volume
        // keys are not on the left.
        if (!mClientDevceInfo.isVoiceButtonLeft()) {
            animator = ObjectAnimator.ofPropertyValuesHolder(mRightUpView, values);
            animator.setDuration(300);
            animator.setStartDelay(1500);
            animaList.add(animator);
            animator = ObjectAnimator.ofPropertyValuesHolder(mRightDownView, values);
            animator.setDuration(300);
            animator.setStartDelay(1500);
            animaList.add(animator);
        }
        values = PropertyValuesHolder.ofFloat("translationX", -mSideButtonAnimStartX, 0);
        animator = ObjectAnimator.ofPropertyValuesHolder(mLeftUpView, values);
        animator.setDuration(300);
        animator.setStartDelay(1500);
        animaList.add(animator);
        animator = ObjectAnimator.ofPropertyValuesHolder(mLeftDownView, values);
        animator.setDuration(300);
        animator.setStartDelay(1500);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mBottomView, "translationY", mHeaderFooterAnimStartY, 0);
        animator.setDuration(300);
        animator.setStartDelay(1500);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mHeadView, "translationY", -mHeaderFooterAnimStartY, 0);
        animator.setDuration(300);
        animator.setStartDelay(1500);
        animaList.add(animator);

        AnimatorSet animatorSet = new AnimatorSet();
        // An interpolator set on the AnimatorSet replaces the one on each child animator, so every
        // part decelerates the same way.
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after a cancel as well, so the desktop is inflated
                // even if the intro is interrupted.
                onInitAnimaEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animatorSet.playTogether(animaList);
        animatorSet.start();
    }

    private void onInitAnimaEnd(View view) {
        // A ViewStub can be inflated only once, so this path must run only once per created view;
        // mDesktop stays null until it does, which showExitDialog checks.
        mControlWindow.inflate();
        mDesktop = (TextureView) view.findViewById(R.id.cc_desktop);

        setDesktopSize(mDesktop);

        mTouchView = (TouchViewGroup) view.findViewById(R.id.touch_view);
        // TouchViewGroup.init takes height before width, which is the reverse of setDesktopSize.
        mTouchView.init(mClientDevceInfo.getDesktopHeight(), mClientDevceInfo.getDesktopWidth(),
                mClientDevceInfo.getDeviceType());
        mTouchView.setSendEventListener(mDesktopTouchListener);

        mDesktop.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Wraps the texture in a Surface for the holder, and requests the remote desktop
                // only when no stream is running yet; mPaused is cleared first so the first events
                // are not dropped.
                Surface surface = new Surface(surfaceTexture);
                mHolder.setSurface(surface);
                mSurfaceCreated = true;
                LogUtil.d(TAG, "onSurfaceTextureAvailable mStartVideo: " + mStartVideo);
                if (!mStartVideo) {
                    mPaused = false;
                    sendRemoteDesktopRequestMsg();
                }
            }

            // Marks the surface gone before releasing it, so onHiddenChanged will not re-request
            // against a dead texture.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The Surface built on the texture is released here; returning true lets the
                // TextureView release the SurfaceTexture.
                mSurfaceCreated = false;
                mHolder.getSurface().release();
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        mDesktop.setVisibility(View.VISIBLE);
        // Uses the screen-off state from the arguments; onClientScreenOff and onClientScreenOn
        // change it later.
        mMaskScreenOff.setVisibility(mIsScreenOff ? View.VISIBLE : View.GONE);
        mDeviceBgView.setAlpha(ALPHA_MAX);
        mDeviceBgView.setScaleX(SCALE_ORIGINAL);
        mDeviceBgView.setScaleY(SCALE_ORIGINAL);
        mConnerMaskView.setAlpha(ALPHA_MAX);
        mConnerMaskView.setScaleX(SCALE_ORIGINAL);
        mConnerMaskView.setScaleY(SCALE_ORIGINAL);
        // The spinner stays until startVideo, remoteDesktopDisconnect or
        // showProgressAfterRemoteResponse hides it.
        setProgressContainerShown(true);
    }

    @Override
    public boolean onBackPressed() {
        showExitDialog();
        return true;
    }

    @Override
    public void onDestroyView() {
        LogUtil.d("onDestroyView");
        // mListener is cleared first, so callbacks still arriving on the event thread or from
        // dialogs stop forwarding onAct and onExit.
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
        // HandlerThread.quit drops any key or motion messages still queued, so input queued during
        // teardown is never sent.
        stopDrawThread();
        stopEventThread();
        // Both bitmaps are recycled and cleared here; the exit animation builds them again only
        // while the view exists.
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
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onDestroyView();
    }

    private void dismissExitDialog() {
        if (mExitDialog != null) {
            mExitDialog.dismiss();
        }
    }

    private void sendKey(short key) {
        // Keys pressed while no stream runs are dropped here; the event thread checks mStartVideo
        // and mPaused again when it handles the message.
        if (mEventHandler != null) {
            Message msg = mEventHandler.obtainMessage(EventHandler.MSG_KEY_EVENT);
            msg.arg1 = key;
            msg.sendToTarget();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding the fragment while streaming tears the stream down. Showing it again with a live
        // surface and no stream re-requests the desktop, so a hide and show pair reconnects on its
        // own.
        LogUtil.d(TAG, "onHiddenChanged hidden: " + hidden + " mStartVideo: " + mStartVideo);
        if (hidden && mStartVideo) {
            remoteDesktopDisconnect();
        }
        if (!hidden && mSurfaceCreated) {
            if (!mStartVideo) {
                sendRemoteDesktopRequestMsg();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Ignores a report that matches the cached size and rotation; for example, 720x1280 at
     * rotation 0 sent twice resizes only once. The rotation is stored but only width and height
     * reach the view and holder.
     */
    public void requestInitial(int width, int height, int rotate) {
        if (mRemoteWidth == width && mRemoteHeight == height && mRotate == rotate) {
            return;
        }
        mRemoteWidth = width;
        mRemoteHeight = height;
        mRotate = rotate;
        setDesktopSize(width, height);
    }

    /**
     * Needs mDesktop to be inflated; unlike the View overload, it keeps the current top margin and
     * also tells the holder the new size.
     */
    private void setDesktopSize(int targetWidth, int targetHeight) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDesktop.getLayoutParams();
        lp.width = targetWidth;
        lp.height = targetHeight;
        mHolder.setWidth(targetWidth);
        mHolder.setHeight(targetHeight);
        mDesktop.setLayoutParams(lp);
    }

    /**
     * Pausing only gates input sending; the stream and its threads keep running.
     */
    public void pauseRemoteDesktop() {
        mPaused = true;
    }

    public void resumeRemoteDesktop() {
        mPaused = false;
    }

    @Override
    public void showProgressAfterRemoteResponse() {
        mPaused = false;
        setProgressContainerShown(false);
    }

    @Override
    public void remoteDesktopDisconnect() {
        LogUtil.d(TAG, " remoteDesktopDisconnect");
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
        if (!mStartVideo) {
            mStartVideo = true;
            startDrawThread();
            startEventThread();
            setProgressContainerShown(false);
        }
    }

    private void startDrawThread() {
        LogUtil.d(TAG, "  startDrawThread");
        // Any previous thread is quit first, so at most one draw thread exists.
        stopDrawThread();
        mDrawThread = new HandlerThread("draw_desktop");
        mDrawThread.start();
        // Falls back to the main looper if the thread reports no looper.
        mDrawHandler = new DrawHandler(mDrawThread.getLooper() == null ? Looper.getMainLooper() : mDrawThread
                .getLooper());
    }

    private void stopDrawThread() {
        LogUtil.d(TAG, " stopDrawThread");
        if (mDrawThread != null) {
            mDrawThread.quit();
        }
        mDrawThread = null;
        mDrawHandler = null;
    }

    private void startEventThread() {
        // Replaces any earlier event thread, so pending input from an older stream is dropped
        // rather than sent on the new one.
        stopEventThread();
        mEventThread = new HandlerThread("event_desktop");
        mEventThread.start();
        mEventHandler = new EventHandler(mEventThread.getLooper());
    }

    private void stopEventThread() {
        if (mEventThread != null) {
            mEventThread.quit();
        }
        mEventThread = null;
        mEventHandler = null;
    }

    /**
     * Clears both stream flags before asking for a new stream; nothing is requested while no
     * listener is attached. The request passes height before width.
     */
    private void requestRemoteDesktop() {
        mStartVideo = false;
        mPaused = false;
        if (mListener != null) {
            int height = mClientDevceInfo.getDesktopHeight();
            int width = mClientDevceInfo.getDesktopWidth();
            LogUtil.d(TAG, "requestRemoteDesktop height=" + height + " width=" + width);
            RemoteAssistanceManager.getInstance().startRemoteDesktopMaster(height, width);
        }
    }

    private void setProgressContainerShown(boolean shown) {
        if (shown) {
            mProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.GONE);
        }
    }

    private void sendRemoteDesktopRequestMsg() {
        if (mHandler != null) {
            // Removing a pending request first folds repeated triggers, such as texture-available
            // followed by onHiddenChanged, into one request.
            mHandler.removeMessages(MSG_REQUEST_REMOTE_DESKTOP);
            mHandler.sendEmptyMessage(MSG_REQUEST_REMOTE_DESKTOP);
        }
    }

    @Override
    public void onClick(View v) {
        LogUtil.d(TAG, "onClick v.getId() = " + v.getId() + ", mBGBtnMenu = " + R.id.btn_menu);
        switch (v.getId()) {
            case R.id.light_up:
            case R.id.light_down:
            case R.id.voice_up:
            case R.id.voice_down:
                TrackerUtils.onClickOncePerDayByPhone("click_side_key");
                break;
            case R.id.btn_menu:
            case R.id.btn_home:
            case R.id.btn_back:
                // 多任务键，Home键，返回键(透明)
                TrackerUtils.onClickOncePerDayByPhone("click_bottom_key_inside");
                break;
            case R.id.menu:
            case R.id.home:
            case R.id.back:
                // 多任务键，Home键，返回键(实体)
                TrackerUtils.onClickOncePerDayByPhone("click_bottom_key_outside");
                break;
        }

        switch (v.getId()) {
            // Left buttons send volume when the remote phone has its volume keys on the left, and
            // brightness otherwise.
            case R.id.light_up:
                Utils.vibratorPhone(getActivity());
                if (mClientDevceInfo.isVoiceButtonLeft()) {
                    sendKey(KEYCODE_VOLUME_UP);
                } else {
                    // 亮度+
                    sendKey((short) KeyEvent.KEYCODE_BRIGHTNESS_UP);
                }
                break;
            case R.id.light_down:
                Utils.vibratorPhone(getActivity());
                if (mClientDevceInfo.isVoiceButtonLeft()) {
                    sendKey(KEYCODE_VOLUME_DOWN);
                } else {
                    // 亮度-
                    sendKey((short) KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
                }
                break;
            case R.id.voice_up:
                Utils.vibratorPhone(getActivity());
                sendKey(KEYCODE_VOLUME_UP);
                break;
            case R.id.voice_down:
                Utils.vibratorPhone(getActivity());
                sendKey(KEYCODE_VOLUME_DOWN);
                break;
            case R.id.menu:
                LogUtil.d(TAG, "onClick menu");
                Utils.vibratorPhone(getActivity());
                sendKey(KEYCODE_MENU);
                break;
            // The transparent on-screen menu button sends the app-switch key (187), while the
            // framed menu key sends the menu key (82).
            case R.id.btn_menu:
                LogUtil.d(TAG, "onClick KEYCODE_APP_SWITCH");
                Utils.vibratorPhone(getActivity());
                sendKey(KEYCODE_APP_SWITCH);
                break;
            case R.id.home:
                LogUtil.d(TAG, "onClick home");
                Utils.vibratorPhone(getActivity());
                sendKey(KEYCODE_HOME);
                break;
            case R.id.btn_home:
                LogUtil.d(TAG, "onClick home");
                Utils.vibratorPhone(getActivity());
                sendKey(KEYCODE_HOME);
                break;
            case R.id.back:
                Utils.vibratorPhone(getActivity());
                LogUtil.d(TAG, "onClick back");
                sendKey(KEYCODE_BACK);
                break;
            case R.id.btn_back:
                Utils.vibratorPhone(getActivity());
                LogUtil.d(TAG, "onClick back");
                sendKey(KEYCODE_BACK);
                break;
            case R.id.mask_screen_off:
                // a second tap within 350 ms wakes the controlled screen
                long curTime = System.currentTimeMillis();
                // The tag holds the first tap's time. For example, a tap at 1000 ms stores 1000
                // and a tap at 1300 ms (300 ≤ 350) wakes the screen and clears the tag, while a
                // second tap at 1400 ms (400 > 350) is stored as a new first tap.
                Long time = (Long) mMaskScreenOff.getTag();
                if (time != null && curTime - time <= 350) {
                    mMaskScreenOff.setTag(null);
                    OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_WAKE_UP);
                } else {
                    mMaskScreenOff.setTag(curTime);
                }
                break;
            case R.id.exit:
                Tracker.onEvent("A220013");
                showExitDialog();
                break;
            case R.id.more:
                // The more button toggles the popup; its dismiss listener clears mMenuPopup, so
                // the next tap builds a fresh popup that reflects the current voice, black-white
                // and doodle flags.
                if (mMenuPopup != null && mMenuPopup.isShowing()) {
                    mMenuPopup.dismiss();
                } else {
                    mMenuPopup = new MenuPopup(getActivity());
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
        }
    }

    private void showExitDialog() {
        // Ignored while the dialog is up or before the intro has inflated the desktop, because the
        // exit animation needs mDesktop for its snapshot.
        if (mIsExitDialogShown || mDesktop == null) {
            return;
        }
        TrackerUtils.onClickOncePerDayByPhone("click_exit_controll_provider");

        // The dialog is built once and reused; its listeners keep mIsExitDialogShown in step with
        // what is on screen.
        if (mExitDialog == null) {
            mExitDialog = new MenuDialog(getActivity());
            mExitDialog.setTitle(R.string.cc_stop_service);

            mExitDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // The flag is set only when the dialog actually appears; the dismiss listener
                    // clears it again.
                    mIsExitDialogShown = true;
                    final Context context = getActivity();
                    if (context == null) {
                        return;
                    }
                    final AccessibilityManager accessibilityManager =
                            (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    // Announces the dialog title to accessibility services as a window change.
                    if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                        final String className = View.class.getName();
                        final CharSequence text = context.getString(R.string.cc_stop_service);
                        final AccessibilityEvent event =
                                AccessibilityEvent
                                        .obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                        event.setPackageName(context.getPackageName());
                        event.setClassName(className);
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
                public void onClick(View view) {
                    // Confirming ends the session through the listener and always shows the
                    // disconnected toast, even when no listener is attached.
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
                public void onClick(View view) {
                    TrackerUtils.onClickOncePerDayByPhone("click_cancel_exit_controll_provider");
                    // Cancel closes the dialog with dismiss, which does not fire the cancel
                    // listener, so the reverse animation runs only once.
                    dismissExitDialog();
                    performExitDialogAnimation(false);
                }
            });
            // Covers back or a touch outside the dialog: the frame animates back and the
            // controlled side resumes.
            mExitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    TrackerUtils.onClickOncePerDayByPhone("click_cancel_exit_controll_provider");
                    performExitDialogAnimation(false);
                }
            });
            hideBar(mExitDialog.getWindow());
        }
        // The shrink animation starts at once, and the show is posted to the main looper so the
        // dialog appears after the current message finishes.
        performExitDialogAnimation(true);
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mExitDialog.show();
                }
            });
        }
    }

    /**
     * Opening shrinks the device frame, the snapshot view and any visible overlays from 1 to 0.9,
     * slides the header up by its start offset, fades the side buttons to 0 and pauses the
     * controlled side; closing does the opposite over the same 200 ms and resumes.
     */
    private void performExitDialogAnimation(final boolean isShowExitDialog) {
        ArrayList<Animator> animaList = new ArrayList<Animator>();
        PropertyValuesHolder values;
        PropertyValuesHolder alpha;
        PropertyValuesHolder scaleX;
        PropertyValuesHolder scaleY;
        if (isShowExitDialog) {
            values = PropertyValuesHolder.ofFloat("translationY", 0, -mHeaderFooterAnimStartY);
            // In doodle mode the side buttons rest at 0.2 alpha, so the fade starts from or
            // returns to that value instead of 1.
            if (mIsDoodle) {
                alpha = PropertyValuesHolder.ofFloat("alpha", ALPHA_DOODLE, ALPHA_TRANSPARENT);
            } else {
                alpha = PropertyValuesHolder.ofFloat("alpha", ALPHA_MAX, ALPHA_TRANSPARENT);
            }
            scaleX = PropertyValuesHolder.ofFloat("scaleX", SCALE_ORIGINAL, SCALE_EXIT);
            scaleY = PropertyValuesHolder.ofFloat("scaleY", SCALE_ORIGINAL, SCALE_EXIT);
            controlPause();
        } else {
            values = PropertyValuesHolder.ofFloat("translationY", -mHeaderFooterAnimStartY, 0);
            if (mIsDoodle) {
                alpha = PropertyValuesHolder.ofFloat("alpha", ALPHA_TRANSPARENT, ALPHA_DOODLE);
            } else {
                alpha = PropertyValuesHolder.ofFloat("alpha", ALPHA_TRANSPARENT, ALPHA_MAX);
            }
            scaleX = PropertyValuesHolder.ofFloat("scaleX", SCALE_EXIT, SCALE_ORIGINAL);
            scaleY = PropertyValuesHolder.ofFloat("scaleY", SCALE_EXIT, SCALE_ORIGINAL);
            controlResume();
        }
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(mHeadView, values);
        animaList.add(animator);
        // Right-side buttons are animated only when they are visible.
        if (!mClientDevceInfo.isVoiceButtonLeft()) {
            animator = ObjectAnimator.ofPropertyValuesHolder(mRightUpView, alpha);
            animaList.add(animator);
            animator = ObjectAnimator.ofPropertyValuesHolder(mRightDownView, alpha);
            animaList.add(animator);
        }
        animator = ObjectAnimator.ofPropertyValuesHolder(mLeftUpView, alpha);
        animaList.add(animator);
        animator = ObjectAnimator.ofPropertyValuesHolder(mLeftDownView, alpha);
        animaList.add(animator);
        animator = ObjectAnimator.ofPropertyValuesHolder(mDeviceBgView, scaleX);
        animaList.add(animator);
        animator = ObjectAnimator.ofPropertyValuesHolder(mDeviceBgView, scaleY);
        animaList.add(animator);
        animator = ObjectAnimator.ofPropertyValuesHolder(mFakeControlView, scaleX);
        animaList.add(animator);
        animator = ObjectAnimator.ofPropertyValuesHolder(mFakeControlView, scaleY);
        animaList.add(animator);
        // The secret-app cover and screen-off mask are scaled only when shown, so they stay
        // aligned with the shrinking frame.
        if (mIsSecretAppShow) {
            animator = ObjectAnimator.ofPropertyValuesHolder(mSecretAppBG, scaleX);
            animaList.add(animator);
            animator = ObjectAnimator.ofPropertyValuesHolder(mSecretAppBG, scaleY);
            animaList.add(animator);
        }
        if (mIsScreenOff) {
            animator = ObjectAnimator.ofPropertyValuesHolder(mMaskScreenOff, scaleX);
            animaList.add(animator);
            animator = ObjectAnimator.ofPropertyValuesHolder(mMaskScreenOff, scaleY);
            animaList.add(animator);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The live TextureView is not scaled, so when opening, its current frame is
                // grabbed and copied into the snapshot view that does shrink; an earlier copy is
                // recycled first. If getBitmap returns null, the view is shown without a new
                // picture.
                if (isShowExitDialog) {
                    if (mFakeControlBitmap != null) {
                        mFakeControlBitmap.recycle();
                        mFakeControlBitmap = null;
                    }
                    mScreenshotBitmap = mDesktop.getBitmap();
                    if (mScreenshotBitmap != null && !mScreenshotBitmap.isRecycled()) {
                        mFakeControlBitmap = Bitmap.createBitmap(mScreenshotBitmap);
                        BitmapDrawable bd = new BitmapDrawable(getResources(), mFakeControlBitmap);
                        mFakeControlView.setBackgroundDrawable(bd);
                    }
                    mFakeControlView.setVisibility(View.VISIBLE);
                    mBackground.setVisibility(View.VISIBLE);
                    mStarBg2View.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The snapshot copy is recycled only after the close animation ends and its view
                // is hidden, so no visible view draws a recycled bitmap.
                if (!isShowExitDialog) {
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
        });
        animatorSet.playTogether(animaList);
        animatorSet.start();
    }

    @Override
    public void onReconnectSuccess() {
        LogUtil.d(TAG, " onReconnectSuccess");
        setVoice();
        sendDoodleMessage();
    }

    private void changeVoiceToggle(boolean isVoiceWork) {
        // Does nothing when the requested state matches the current one, so usage is recorded only
        // on real changes.
        if (isVoiceWork == mIsVoiceWork) {
            return;
        }
        mIsVoiceWork = isVoiceWork;
        TrackerUtils.onClickOncePerDayByPhone(mIsVoiceWork ? "start_voice" : "stop_voice");
        setVoice();
        showStopAudioTip(mIsVoiceWork);
    }

    public void setVoice() {
        // Applies the voice state locally through MuteManager and sends it to the controlled side
        // under the key "voice".
        MuteManager.getInstance().setGlobalVoiceOn(mIsVoiceWork);
        Bundle extra = new Bundle();
        Utils.putExtraValueSafe(extra, "voice", mIsVoiceWork);
        OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_TOGGLE_VOICE, extra);
    }

    private void sendDoodleMessage() {
        Bundle doodle = new Bundle();
        Utils.putExtraValueSafe(doodle, "is_doodle", mIsDoodle);
        OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_TOGGLE_DOODLE, doodle);
    }

    /**
     * Flips the doodle flag, sends it, and disables every key button so taps cannot send keys
     * while drawing. Buttons fade from 1 to 0.2 on start or from 0.2 to 1 on stop, over 200 ms.
     */
    private void switchDoodle() {
        mIsDoodle = !mIsDoodle;
        sendDoodleMessage();
        ArrayList<Animator> animaList = new ArrayList<Animator>();
        float alpha1 = ALPHA_MAX;
        float alpha2 = ALPHA_DOODLE;
        if (mIsDoodle) {
            TrackerUtils.onClickOncePerDayByPhone("click_start_doodle");
        } else {
            alpha1 = ALPHA_DOODLE;
            alpha2 = ALPHA_MAX;
        }
        mLeftUpView.setEnabled(!mIsDoodle);
        mLeftDownView.setEnabled(!mIsDoodle);
        mMenuView.setEnabled(!mIsDoodle);
        mHomeView.setEnabled(!mIsDoodle);
        mBackView.setEnabled(!mIsDoodle);
        mBGBtnMenu.setEnabled(!mIsDoodle);
        mBGBtnHome.setEnabled(!mIsDoodle);
        mBGBtnBack.setEnabled(!mIsDoodle);
        LogUtil.d(TAG, "switchDoodle mIsDoodle = " + mIsDoodle + ", mBGBtnMenu.enable = " + mBGBtnMenu.isEnabled());
        Animator animator = ObjectAnimator.ofFloat(mLeftUpView, "alpha", alpha1, alpha2);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mLeftDownView, "alpha", alpha1, alpha2);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mMenuView, "alpha", alpha1, alpha2);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mHomeView, "alpha", alpha1, alpha2);
        animaList.add(animator);
        animator = ObjectAnimator.ofFloat(mBackView, "alpha", alpha1, alpha2);
        animaList.add(animator);
        // Right buttons are handled only when visible; in the volume-left layout the left pair is
        // the volume pair and is already disabled above.
        if (!mClientDevceInfo.isVoiceButtonLeft()) {
            mRightUpView.setEnabled(!mIsDoodle);
            mRightDownView.setEnabled(!mIsDoodle);
            animator = ObjectAnimator.ofFloat(mRightUpView, "alpha", alpha1, alpha2);
            animaList.add(animator);
            animator = ObjectAnimator.ofFloat(mRightDownView, "alpha", alpha1, alpha2);
            animaList.add(animator);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(animaList);
        animatorSet.start();

        UINotifyUtils.showToast(mIsDoodle ? R.string.doodle_started : R.string.doodle_closed);
    }

    private void showStopAudioTip(boolean isAudioWork) {
        // Returns when the tip view is absent; otherwise voice off lifts the title by 6 dp and
        // fades the tip in over 300 ms, and voice on reverses both.
        if (mStopAudioTip == null) {
            return;
        }
        if (isAudioWork) {
            ObjectAnimator.ofFloat(mTitle, "translationY", new float[] {
                    -OtherUtils.dp2px(getActivity(), 6), 0 }).setDuration(300).start();
            ObjectAnimator.ofFloat(mStopAudioTip, "alpha", new float[] { 1, 0 }).setDuration(300).start();
        } else {
            ObjectAnimator.ofFloat(mTitle, "translationY", new float[] { 0,
                    -OtherUtils.dp2px(getActivity(), 6) }).setDuration(300).start();
            ObjectAnimator.ofFloat(mStopAudioTip, "alpha", new float[] { 0, 1 }).setDuration(300).start();
        }
    }

    /**
     * Runs on the event thread and checks the stream flags again when handling, since a pause or
     * disconnect can happen between queuing and sending. Each sent event reports activity through
     * onAct.
     */
    private class EventHandler extends Handler {
        public static final int MSG_MOTION_EVENT = 0;
        public static final int MSG_KEY_EVENT = 1;

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_KEY_EVENT:
                if (mStartVideo && !mPaused) {
                    RemoteAssistanceManager.getInstance().sendKeyEvent((short) msg.arg1);
                    // mListener is read once into a local, because onDestroyView on the UI thread
                    // may set the field to null between the check and the call.
                    OnControlFragmentListener listener = mListener;
                    if (listener != null) {
                        listener.onAct();
                    }
                }
                break;
            case MSG_MOTION_EVENT:
                if (mStartVideo && !mPaused) {
                    Bundle motionEventData = msg.getData();
                    if (motionEventData != null) {
                        // The event here is the copy made by the touch listener, not the
                        // framework's original.
                        MotionEvent event = motionEventData.getParcelable("event");
                        if (event != null) {
                            RemoteAssistanceManager.getInstance().sendMotionEvent(event);
                        }
                    }
                    OnControlFragmentListener listener = mListener;
                    if (listener != null) {
                        listener.onAct();
                    }
                }
                break;
            }
        }
    }

    /**
     * Touches are dropped while paused, while not streaming, while the controlled screen is off or
     * while no event thread exists. MotionEvent.obtain copies the event because the framework
     * reuses the original after dispatch.
     */
    private TouchViewGroup.SendEventListener mDesktopTouchListener = new TouchViewGroup.SendEventListener() {
        @Override
        public void onSendEvent(MotionEvent event) {
            if (!mPaused && mStartVideo && !mIsScreenOff && mEventHandler != null) {
                Message newMsg = mEventHandler.obtainMessage(EventHandler.MSG_MOTION_EVENT);
                Bundle motionEventData = new Bundle();
                Utils.putExtraValueSafe(motionEventData, "event", MotionEvent.obtain(event));
                newMsg.setData(motionEventData);
                newMsg.sendToTarget();
            }
        }
    };

    private class DrawHandler extends Handler {
        public static final int MSG_DRAW_BITMAP = 0;

        public DrawHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_DRAW_BITMAP:

                break;
            }
        }
    }

    private class DesktopCallBack implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Follows the texture path: it marks the surface ready and requests the desktop if no
            // stream is running.
            mScreenshotCanvas = new Canvas();
            mSurfaceCreated = true;
            LogUtil.d(TAG, "surfaceCreated mStartVideo: " + mStartVideo);
            if (!mStartVideo) {
                mPaused = false;
                sendRemoteDesktopRequestMsg();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Each size change recycles the old screenshot and allocates a new ARGB_8888 bitmap;
            // at 1080x1920 that is 1080*1920*4 = 8,294,400 bytes.
            mHolder.setSurface(holder.getSurface(), true);
            if (mScreenshotBitmap != null) {
                mScreenshotBitmap.recycle();
            }
            mScreenshotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mScreenshotCanvas.setBitmap(mScreenshotBitmap);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mScreenshotCanvas = null;
            mSurfaceCreated = false;
            if (mScreenshotBitmap != null) {
                mScreenshotBitmap.recycle();
            }
        }

    }

    private BasePhoneStateListener mPhoneStateListener = new BasePhoneStateListener() {
        @Override
        public void onCallStateChangedDelay(int state, String phone) {
            LogUtil.d("mPhoneStateListener state = " + state + " 电话号码:" + phone);
            switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机状态
            case TelephonyManager.CALL_STATE_RINGING: // 响铃状态
                if (mListener != null) {
                    mListener.onExit();
                }
                break;
            default:
                break;
            }
        }
    };

    private void hideBar(final Window window) {
    }

    private void hideBar() {
        // Passes the activity window only while the fragment is attached.
        if (getActivity() != null) {
            hideBar(getActivity().getWindow());
        }
    }

    private void resetBar() {
    }

    /**
     * Static and holding the fragment through a WeakReference, so a queued request does not keep a
     * destroyed fragment alive; once the fragment is collected, the message is ignored.
     */
    private static class RequestRemoteHandler extends Handler {

        private final WeakReference<ControlOtherLocalFragment> mReference;

        RequestRemoteHandler(ControlOtherLocalFragment fragment) {
            mReference = new WeakReference<ControlOtherLocalFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_REQUEST_REMOTE_DESKTOP:
                ControlOtherLocalFragment fragment = mReference.get();
                if (fragment != null) {
                    fragment.requestRemoteDesktop();
                }
                break;
            }
        }

    }

    /**
     * ALPHA_DOODLE is the dimmed button alpha in doodle mode, SCALE_EXIT is the frame size behind
     * the exit dialog, and SCALE_BG_PRE_START is the frame size before the intro.
     */
    private static final int MSG_REQUEST_REMOTE_DESKTOP = 0;
    private static final float ALPHA_TRANSPARENT = 0f;
    private static final float ALPHA_MAX = 1f;
    private static final float ALPHA_DOODLE = 0.2f;

    private static final float SCALE_ORIGINAL = 1f;
    private static final float SCALE_EXIT = 0.9f;
    private static final float SCALE_BG_PRE_START = 0.3f;

    private static final float POSITION_ORIGINAL = 0f;

    private AdapterView.OnItemClickListener mMenuPopupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 opens the reboot dialog, 1 toggles voice and 2 toggles doodle; the popup
            // is dismissed after any position, including ones not listed.
            switch(position) {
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

    private BroadcastReceiver mFeaturePhoneModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A true "feature_phone_mode" extra ends the session; a false or missing extra is
            // ignored.
            final boolean changed = Utils.getIntentExtraSafe(intent, "feature_phone_mode", false);
            if (changed) {
                if (mListener != null) {
                    mListener.onExit();
                }
            }
        }
    };

    private void showRebootDialog() {
        // Does nothing once the activity is gone or finishing. The dialog is built once and
        // reused, and confirming sends the reboot message with no extra.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mRebootDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                mRebootDialog = builder.setMessage(R.string.reboot_phone_dialog_msg).setTitle(R.string.reboot_phone_dialog_title)
                        .setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackerUtils.onClickOncePerDayByPhone("controlled_reboot");
                        OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_REBOOT, null);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
            }
            if (!mRebootDialog.isShowing()) {
                mRebootDialog.show();
            }
        }
    }

    @Override
    public void onClientScreenOff() {
        // Marks the controlled screen off, which makes the touch listener drop touches, and shows
        // the mask that wakes the screen on a double tap.
        mIsScreenOff = true;
        mMaskScreenOff.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResume = false;
        // Pausing the activity always tells the controlled side to pause, whatever the connection
        // state.
        controlPause();
    }

    private void controlPause() {
        // Used by both onPause and the exit animation; unlike controlResume, it sends without
        // checking mIsResume or mIsConnected.
        OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_PAUSE);
        mHolder.activityPauseResume(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResume = true;
        // Resuming the activity clears the exit-dialog flow only when the user closes the dialog;
        // the resume message is sent only if the connection is up.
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
        // The resume message needs both a resumed fragment and a live connection, but the local
        // holder is always resumed.
        if (mIsResume && mIsConnected) {
            OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_RESUME);
        }
        mHolder.activityPauseResume(false);
    }

    @Override
    public void onConnectStateChange(boolean connected) {
        // A reconnection while resumed sends the resume message again; a disconnect only records
        // the state.
        mIsConnected = connected;
        if (mIsResume && mIsConnected) {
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
        // Any earlier secret-app dialog is closed first, so only one exists; cancelling sends a
        // cancel message and hides the cover.
        dismissSecretAppDialog();
        mIsSecretAppShow = true;
        mSecretAppBG.setVisibility(View.VISIBLE);
        mSecretAppDialog = new SecretAppDialog(getActivity(), appName, isControlled);
        mSecretAppDialog.setSecretAppCancelListener(new SecretAppDialog.SecretAppCancelListener() {
            public void onCancel() {
                OtherUtils.sendMessageToControlled(Constants.MESSAGE_TYPE_SECRET_APP_CANCEL);
                mSecretAppBG.setVisibility(View.INVISIBLE);
            }
        });
        mSecretAppDialog.show();
    }

    @Override
    public void dismissSecretAppDialog(boolean fromRemote, boolean fromLocal) {
        // Does nothing unless the cover is shown. When neither flag is set, the end came from
        // neither side's user, so the reject toast is shown.
        if (!mIsSecretAppShow) {
            return;
        }
        mIsSecretAppShow = false;
        mSecretAppBG.setVisibility(View.INVISIBLE);
        dismissSecretAppDialog();

        if (fromRemote || fromLocal) {
            // User operate
        } else {
            UINotifyUtils.showToast(R.string.secret_app_reject);
        }
    }

    /**
     * Clears the flag and drops the dialog; calling it again with no dialog does nothing but clear
     * the flag.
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
    public void toggleClientPreExitDialog(boolean isShow) {
        if (isShow) {
            showPreExitDialog();
        } else {
            dismissPreExitDialog();
        }
    }

    private void showPreExitDialog() {
        // Reuses the secret-app cover with the pre-exit background and no tip while the remote
        // side is shutting down.
        mSecretAppBG.setBackgroundResource(R.drawable.secret_app_bg_pre_exit);
        mSecretAppTip.setVisibility(View.GONE);
        mSecretAppBG.setVisibility(View.VISIBLE);

        if (mClientPreExitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.wait_controlled_stop);
            // The dialog cannot be cancelled, and its only button is disabled after show, because
            // getButton returns the button only once the dialog is shown; the user has to wait.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_wait_client_exit, null);
            mClientPreExitDialog = builder.create();
        }
        mClientPreExitDialog.show();
        mClientPreExitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void dismissPreExitDialog() {
        // The cover is restored to the secret-app look only when the pre-exit dialog is showing;
        // the dialog is dropped so the next show builds a new one.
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
        return mHolder;
    }

    @Override
    public void setOnControlFragmentListener(OnControlFragmentListener listener) {
        // The listener is cleared in onDestroyView, and every path that uses it checks for null
        // first.
        if (mListener != listener) {
            mListener = listener;
        }
    }
}
