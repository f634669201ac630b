package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Vibrates the device for a duration or in a pattern.
 */
public interface IVibratorPlugin extends IPluginBase {

    void vibrate(Context context, long milliseconds);

    /**
     * pattern: off and on durations in milliseconds, alternating and starting with off.
     */
    void vibratePattern(Context context, long[] pattern);
}
