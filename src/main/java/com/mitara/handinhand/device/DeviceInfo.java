/*
 * Holds the visual parameters of one device skin: its type and colour code, drawables for the
 * body, corner mask and menu, home and back buttons, button spacing and desktop size in pixels,
 * and show/position flags. The constructor sets only the type, colour and default flags.
 * init(Context) stores the context, reads default desktop sizes from resources, then hands the
 * object to DeviceLayoutFactory, which picks a per-type layout by getDeviceType(). Getters then
 * serve the results; setters that take a resource ID resolve it right away through the stored
 * context.
 */
package com.mitara.handinhand.device;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mitara.handinhand.R;

public class DeviceInfo {
    /**
     * Null until init runs; every setter that takes a dimension or drawable ID dereferences it, so
     * calling one before init throws NullPointerException.
     */
    private Context mContext;
    /**
     * Public and read directly as well as through getDeviceType(); the factory uses this value as
     * its lookup key, so changing it after init does not re-run the per-type setup.
     */
    public int mDeviceType;
    public int mDeviceColor;

    /**
     * Drawable fields stay null until their setter is called; the getters return null in that
     * case.
     */
    private Drawable mDeviceBackground;
    private Drawable mConnerMask;

    private Drawable mMenuBackground;
    private Drawable mHomeBackground;
    private Drawable mBackBackground;

    /**
     * Pixel values, each truncated from the float that Resources.getDimension returns.
     */
    private int mSideButtonMargin;
    private int mSideButtonMarginTop;
    private int mSideButtonInterval;
    private int mBottomMarginTop;

    private boolean mIsLeftButtonShow;
    private boolean mIsMenuButtonShow;
    private boolean mIsBackButtonShow;
    private boolean mIsHomeButtonShow;
    private boolean mIsRoundCorner;
    private boolean mIsVoiceButtonLeft;

    private int mDesktopWidth;
    private int mDesktopHeight;
    private int mDesktopMarginTop;

    /**
     * Defaults: menu, back, home and left buttons shown, voice button on the right, square
     * corners, all pixel sizes zero.
     */
    public DeviceInfo(int deviceType, int color){
        this.mDeviceType = deviceType;
        this.mDeviceColor = color;
        this.mIsMenuButtonShow = true;
        this.mIsBackButtonShow = true;
        this.mIsHomeButtonShow = true;
        this.mIsVoiceButtonLeft = false;
        this.mIsLeftButtonShow = true;
        this.mIsRoundCorner = false;
    }

    /**
     * Must run before any setter that takes a resource ID, and before reading any pixel or
     * drawable getter.
     */
    public void init(Context context){
        mContext = context;
        // Desktop defaults are read before the factory call, so any desktop size set during that
        // call replaces these values instead of being overwritten by them.
        mDesktopWidth = (int)mContext.getResources().getDimension(R.dimen.desktop_width);
        mDesktopHeight = (int)mContext.getResources().getDimension(R.dimen.desktop_height);
        mDesktopMarginTop = (int)mContext.getResources().getDimension(R.dimen.desktop_margin_top);
        // Passes the whole object, so the per-type layout can change any field through the public
        // setters.
        DeviceLayoutFactory.initDeviceInfo(this);
    }

    /**
     * getDimension scales the resource to pixels for the current density and the cast drops the
     * fraction: a 7.5 px result is stored as 7.
     */
    public void setSideButtonMargin(int dimenID) {
        this.mSideButtonMargin = (int)mContext.getResources().getDimension(dimenID);
    }

    public void setSideButtonMarginTop(int dimenID) {
        this.mSideButtonMarginTop = (int)mContext.getResources().getDimension(dimenID);
    }

    public void setSideButtonInterval(int dimenID) {
        this.mSideButtonInterval = (int)mContext.getResources().getDimension(dimenID);
    }

    public void setBottomMarginTop(int dimenID) {
        this.mBottomMarginTop = (int)mContext.getResources().getDimension(dimenID);
    }

    public int getSideButtonMargin() {
        return this.mSideButtonMargin;
    }

    public int getSideButtonMarginTop() {
        return this.mSideButtonMarginTop;
    }

    public int getSideButtonInterval() {
        return this.mSideButtonInterval;
    }

    public int getBottomMarginTop() {
        return this.mBottomMarginTop;
    }

    /**
     * Each call loads a drawable from resources and replaces the previous one; an unknown ID makes
     * Resources throw.
     */
    public void setDeviceBackgroud(int drawableID) {
        this.mDeviceBackground = mContext.getResources().getDrawable(drawableID);;
    }

    public void setMenuBackgroud(int drawableID) {
        this.mMenuBackground = mContext.getResources().getDrawable(drawableID);
    }

    public void setHomeBackgroud(int drawableID) {
        this.mHomeBackground = mContext.getResources().getDrawable(drawableID);
    }

    public void setBackBackgroud(int drawableID) {
        this.mBackBackground = mContext.getResources().getDrawable(drawableID);
    }

    public Drawable getDeviceBackground() {
        return this.mDeviceBackground;
    }

    public Drawable getMenuBackground() {
        return this.mMenuBackground;
    }

    public Drawable getHomeBackground() {
        return this.mHomeBackground;
    }

    public Drawable getBackBackground() {
        return this.mBackBackground;
    }

    public boolean isMenuButtonShow() {
        return mIsMenuButtonShow;
    }

    public void setMenuButtonShow(boolean isMenuButtonShow) {
        this.mIsMenuButtonShow = isMenuButtonShow;
    }

    public boolean isBackButtonShow() {
        return mIsBackButtonShow;
    }

    public void setBackButtonShow(boolean isBackButtonShow) {
        this.mIsBackButtonShow = isBackButtonShow;
    }

    public boolean isHomeButtonShow() {
        return mIsHomeButtonShow;
    }

    public void setHomeButtonShow(boolean isHomeButtonShow) {
        this.mIsHomeButtonShow = isHomeButtonShow;
    }

    public boolean isVoiceButtonLeft() {
        return mIsVoiceButtonLeft;
    }

    public void setVoiceButtonLeft(boolean isVoiceButtonLeft) {
        this.mIsVoiceButtonLeft = isVoiceButtonLeft;
    }

    public void setLeftButtonShow(boolean isLeftButtonShow) {
        this.mIsLeftButtonShow = isLeftButtonShow;
    }

    public boolean isLeftButtonShow() {
        return mIsLeftButtonShow;
    }

    public int getDesktopWidth() {
        return mDesktopWidth;
    }

    /**
     * Takes a dimension resource ID, not a pixel count, while getDesktopWidth returns pixels.
     */
    public void setDesktopWidth(int dimenID) {
        this.mDesktopWidth = (int)mContext.getResources().getDimension(dimenID);
    }

    public int getDesktopHeight() {
        return mDesktopHeight;
    }

    public void setDesktopHeight(int dimenID) {
        this.mDesktopHeight = (int)mContext.getResources().getDimension(dimenID);
    }

    public int getDesktopMarginTop() {
        return mDesktopMarginTop;
    }

    public void setDesktopMarginTop(int dimenID) {
        this.mDesktopMarginTop = (int)mContext.getResources().getDimension(dimenID);
    }

    public int getDeviceType() {
        return this.mDeviceType;
    }

    public int getDeviceColor() {
        return this.mDeviceColor;
    }

    public boolean isRoundCorner() {
        return mIsRoundCorner;
    }

    public void setRoundCorner(boolean isRoundCorner) {
        this.mIsRoundCorner = isRoundCorner;
    }

    public Drawable getConnerMask() {
        return this.mConnerMask;
    }

    /**
     * Same as the other drawable setters; only isRoundCorner, not this mask, records whether
     * corners are rounded.
     */
    public void setConnerMask(int drawableID) {
        this.mConnerMask = mContext.getResources().getDrawable(drawableID);
    }

    /**
     * Prints every field, including the context and drawable objects through their own toString.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "mContext=" + mContext +
                ", mDeviceType=" + mDeviceType +
                ", mDeviceColor=" + mDeviceColor +
                ", mDeviceBackground=" + mDeviceBackground +
                ", mConnerMask=" + mConnerMask +
                ", mMenuBackground=" + mMenuBackground +
                ", mHomeBackground=" + mHomeBackground +
                ", mBackBackground=" + mBackBackground +
                ", mSideButtonMargin=" + mSideButtonMargin +
                ", mSideButtonMarginTop=" + mSideButtonMarginTop +
                ", mSideButtonInterval=" + mSideButtonInterval +
                ", mBottomMarginTop=" + mBottomMarginTop +
                ", mIsLeftButtonShow=" + mIsLeftButtonShow +
                ", mIsMenuButtonShow=" + mIsMenuButtonShow +
                ", mIsBackButtonShow=" + mIsBackButtonShow +
                ", mIsHomeButtonShow=" + mIsHomeButtonShow +
                ", mIsRoundCorner=" + mIsRoundCorner +
                ", mIsVoiceButtonLeft=" + mIsVoiceButtonLeft +
                ", mDesktopWidth=" + mDesktopWidth +
                ", mDesktopHeight=" + mDesktopHeight +
                ", mDesktopMarginTop=" + mDesktopMarginTop +
                '}';
    }
}
