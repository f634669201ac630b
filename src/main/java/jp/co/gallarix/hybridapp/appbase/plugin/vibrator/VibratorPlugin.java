/*
 * Fetches the system Vibrator on each call and plays a one-shot or waveform VibrationEffect.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The vibrator plugin over the device's Vibrator; a pattern plays once.
 */
public final class VibratorPlugin implements IVibratorPlugin {

    @Override
    public void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    @Override
    public void vibratePattern(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index -1 plays once; e.g. {0, 200, 100, 300} starts at once, vibrates 200 ms,
        // pauses 100 ms, then vibrates 300 ms.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }
}
