/*
 * Decides whether audio is free to use: the answer is false if any audio source id from 0 to 8 is
 * active, or if TelephoneyHelper reports the phone in use. Optionally shows an OK-only dialog when
 * audio is not free. A null context returns false and shows no dialog.
 */
package com.mitara.handinhand.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioSystem;

import com.mitara.handinhand.R;

public class MultiMediaCheckUtils {
    public static boolean checkMultiMedia(Context context) {
        return checkMultiMedia(context, false);
    }

    public static boolean checkMultiMedia(Context context, boolean isShowDialog) {
        if (context == null) {
            return false;
        }

        // The phone check is skipped when a busy audio source has already decided the result.
        boolean result = !audioSourceIsBusy()
                && !TelephoneyHelper.getInstance().isPhoneInUse(context);
        if (isShowDialog && !result) {
            showAudioUnAvailableDialog(context);
        }
        return result;
    }

    public static void showAudioUnAvailableDialog(Context context) {
        (new AlertDialog.Builder(context))
                .setTitle(R.string.attention).setMessage(R.string.audio_in_use)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private static boolean audioSourceIsBusy() {
        // audio source ids 0..8 are probed
        final int AUDIO_SOURCE_MAX = 9;
        // Stops at the first active source, so the debug log names only the lowest busy source id.
        for (int source = 0; source < AUDIO_SOURCE_MAX; source++) {
            if (AudioSystem.isSourceActive(source)) {
                LogUtil.d("source is Active:" + source);
                return true;
            }
        }
        return false;
    }
}
