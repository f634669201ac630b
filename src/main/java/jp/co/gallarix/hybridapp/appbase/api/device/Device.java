/*
 * Serves as the Device API entry point: it registers one DeviceMethod per exported name, each
 * tagged with an action code that DeviceMethod switches on. It also holds the one piece of state
 * those methods share, the currently playing Beeper. Beeper plays the notification ringtone a set
 * number of times on its own single-thread executor and uses that executor's shut-down flag as its
 * stop signal. shutdown and onPause both stop any beep and post a window update that restores the
 * default screen brightness.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import uitasks.WindowAttributesRunnable;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * 端末装置操作
 */
public final class Device extends ApiExecutor {
    /**
     * Beep音再生
     * <p>
     * {@link ExecutorService}を使用して再生します。
     */
    public static class Beeper implements Runnable {
        /**
         * Beep音再生用の{@link Ringtone}
         */
        public final Ringtone ringtone;

        /**
         * Beep音再生回数
         */
        public final int count;

        /**
         * 音声再生スレッド用の{@link ExecutorService}
         */
        public final ExecutorService executor = Executors.newSingleThreadExecutor();

        /**
         * Beep音再生のインスタンス作成
         *
         * @param ringtone Beep音再生用の{@link Ringtone}
         * @param count    Beep音再生回数
         */
        public Beeper(Ringtone ringtone, int count) {
            this.ringtone = ringtone;
            this.count = count;
        }

        /**
         * Beep音再生処理実行
         */
        @Override
        public void run() {
            for (int cnt = 0; cnt < count; cnt += 1) {
                // Shutting down the executor does not interrupt this task, so the loop polls
                // isShutdown before each play and while waiting; that is how shutdown, onPause or
                // a new beep call ends playback early.
                if (executor.isShutdown()) {
                    break;
                }
                ringtone.play();
                while (ringtone.isPlaying()) {
                    if (executor.isShutdown()) {
                        break;
                    }
                    try {
                        // Playback is polled every 100 ms; an interrupt only cuts one wait short
                        // and the loop carries on.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ここではなにもしない
                    }
                }
            }
            // Shutting down its own executor once finished lets the single worker thread end, and
            // also marks this beeper as done for any check of the flag.
            if (!executor.isShutdown()) {
                executor.shutdown();
            }

        }
    }

    /**
     * Beep音再生オブジェクト
     * <p>
     * nullの場合は未再生（beep API未実行）
     */
    public Beeper beeper = null;

    /**
     * メソッドの登録
     */
    public Device(Context context) {
        super(context);
        // Names registered with registerMethod reach DeviceMethod.invoke(String), and those
        // registered with registerObjectMethod reach the JSONObject overload. Each code must match
        // a case there, e.g. 3 reads brightness and 7 falls to the orientation default branch.
        registerMethod("getDisplayInfo", new DeviceMethod(this, 1));
        registerObjectMethod("keepScreenOn", new DeviceMethod(this, 2));
        registerMethod("getScreenBrightnessLevel", new DeviceMethod(this, 3));
        registerObjectMethod("setScreenBrightnessLevel", new DeviceMethod(this, 4));
        registerMethod("resetScreenBrightnessLevel", new DeviceMethod(this, 5));
        registerObjectMethod("beep", new DeviceMethod(this, 0));
        registerObjectMethod("vibrate", new DeviceMethod(this, 6));
        registerObjectMethod("setScreenOrientation", new DeviceMethod(this, 7));
    }

    /**
     * 利用完了時の処理をします。
     * <ul>
     *     <li>Beep音再生用のAPIを強制終了する。（Beep音再生用のスレッド処理を確実に終了させる）</li>
     *     <li>画面輝度設定値をデフォルトに戻す。</li>
     * </ul>
     */
    @Override
    public void shutdown() {
        // Stopping the executor and clearing the field means a later beep call starts with no
        // beeper to stop.
        if (beeper != null) {
            ExecutorService executor = beeper.executor;
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            beeper = null;
        }
        Activity mainActivity = (Activity) context;
        Window window = mainActivity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE drops any level set by setScreenBrightnessLevel; the change is
        // applied on the UI thread.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        mainActivity.runOnUiThread(new WindowAttributesRunnable(window, 23, layoutParams));
    }

    /**
     * BackgroundモードへSwitch時の処理をします。
     * <p>
     * Device APIで変更したデバイス設定を戻します。
     * <ul>
     *     <li>Beep音再生用のAPIを強制終了する。（Beep音再生用のスレッド処理を確実に終了させる）</li>
     *     <li>画面輝度設定値をデフォルトに戻す。</li>
     * </ul>
     */
    @Override
    public void onPause() {
        // Same teardown as shutdown, so leaving the foreground also ends beeping and restores
        // default brightness.
        if (beeper != null) {
            ExecutorService executor = beeper.executor;
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            beeper = null;
        }
        Activity mainActivity = (Activity) context;
        Window window = mainActivity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        mainActivity.runOnUiThread(new WindowAttributesRunnable(window, 23, layoutParams));
    }

}
