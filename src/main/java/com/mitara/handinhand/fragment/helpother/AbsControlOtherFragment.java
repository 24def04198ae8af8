/*
 * Defines what a remote-control fragment must offer its host: surface access, starting video,
 * connection and client-screen events, exit and protected-app dialogs, and back handling.
 * SelfSurfaceHolder keeps a Surface with its width and height. It forwards two events to a
 * SurfaceChangedCallback: a surface swap reported from a texture view, and the host's pause or
 * resume. OnControlFragmentListener carries act and exit events from a fragment back to its
 * listener.
 */
package com.mitara.handinhand.fragment.helpother;

import android.view.Surface;

import com.mitara.handinhand.fragment.WakeLockFragment;

public abstract class AbsControlOtherFragment extends WakeLockFragment {
    /**
     * Holds at most one callback. setCallback replaces any earlier one, and with no callback both
     * event methods do nothing.
     */
    public static class SelfSurfaceHolder {
        private int width;
        private int height;
        private Surface surface;
        private SurfaceChangedCallback cb;

        public Surface getSurface() {
            return surface;
        }

        public void setSurface(Surface surface) {
            setSurface(surface, false);
        }

        /**
         * Notifies only when an existing surface is replaced and the caller marks the update as
         * coming from a texture view. The first surface set, or any set through the one-argument
         * overload, stays silent. The old surface is read before the field is overwritten, so this
         * order matters.
         */
        public void setSurface(Surface surface, boolean fromTextureView) {
            boolean hasChange = this.surface != null && fromTextureView;
            this.surface = surface;
            if (hasChange && cb != null) {
                cb.onSurfaceChanged();
            }
        }

        public void activityPauseResume(boolean resume) {
            if (cb != null) {
                cb.onActivityPauseResume(resume);
            }
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setCallback(SurfaceChangedCallback cb) {
            this.cb = cb;
        }
    }

    public interface SurfaceChangedCallback {
        void onSurfaceChanged();

        void onActivityPauseResume(boolean resume);
    }

    public interface OnControlFragmentListener {
        void onAct();
        void onExit();
    }

    /**
     * Returns the holder rather than a bare Surface, so callers can also read the size and attach
     * a callback.
     */
    public abstract SelfSurfaceHolder getSurface();

    public abstract void startVideo();

    public abstract void onConnectStateChange(boolean connected);

    public abstract void onClientScreenOn();

    public abstract void onClientScreenOff();

    public abstract void onReconnectSuccess();

    public abstract void remoteDesktopDisconnect();

    public abstract void showProgressAfterRemoteResponse();

    public abstract void setOnControlFragmentListener(OnControlFragmentListener listener);

    public abstract boolean onBackPressed();

    public abstract void toggleClientPreExitDialog(boolean show);

    public abstract boolean shouldFullScreen();

    public abstract void showSecretAppDialog(boolean isControlled, String appName);

    public abstract void dismissSecretAppDialog(boolean isRemote, boolean remoteServerDismiss);

    public abstract void dismissPreExitDialog();
}
