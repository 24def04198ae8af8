// Stand-in for the maker's platform SDK class mitara.api.VibratorSmt: plays one of the ROM's
// predefined vibration effects. Done here with the public VibrationEffect.createPredefined, whose
// ids the caller's id is taken as (2 = EFFECT_TICK).
package mitara.api;

import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibratorSmt {

    public static void vibrateEffect(Vibrator vibrator, int effectId) {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createPredefined(effectId));
        }
    }
}
