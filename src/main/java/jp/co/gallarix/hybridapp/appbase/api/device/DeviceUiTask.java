/*
 * Carries one window-level change to the UI thread and reports success to the Device once the
 * change is applied. The constructor used sets the mode. The Activity overload (mode 0) applies a
 * requested screen orientation and returns the orientation string. The Window overload (mode 1)
 * applies a LayoutParams object and returns the int value.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * デバイス操作のUIスレッド処理
 * UIスレッドで実行させる非同期処理をまとめたものです。
 */
public final class DeviceUiTask implements Runnable {
    /**
     * 設定対象の呼び出し元
     */
    public final Device device;

    /**
     * 設定する値
     */
    public final int value;

    /**
     * callback ID
     */
    public final String callbackId;

    /**
     * 処理種別ごとの追加情報
     */
    public final Object extra;

    /**
     * 設定対象のActivityまたはWindow
     */
    public final Object target;

    /**
     * 処理種別
     *
     * @see DeviceUiTask#run()
     */
    public final int mode;

    /**
     * コンストラクタ
     * コンストラクタ引数で渡された情報を保持します。
     *
     * @param device     設定対象の呼び出し元
     * @param activity   呼び出し元のActivity
     * @param value      設定をする値
     * @param callbackId callback対応メソッドID
     * @param orientation 画面表示の向き設定文字列
     */
    public DeviceUiTask(
            Device device,
            Activity activity,
            int value,
            String callbackId,
            String orientation
    ) {
        // value holds an ActivityInfo orientation constant here, and extra holds the string sent
        // back to the caller.
        this.mode = 0;
        this.device = device;
        this.target = activity;
        this.value = value;
        this.callbackId = callbackId;
        this.extra = orientation;
    }

    /**
     * コンストラクタ
     * コンストラクタ引数で渡された情報を保持します。
     *
     * @param device     設定対象の呼び出し元
     * @param window     呼び出し元のWindow
     * @param attributes WindowManager属性
     * @param callbackId callback対応メソッドID
     * @param percentage 画面輝度設定値
     */
    public DeviceUiTask(
            Device device,
            Window window,
            WindowManager.LayoutParams attributes,
            String callbackId,
            int percentage) {
        // extra holds the LayoutParams to apply; value is only the number reported back, such as
        // the clamped brightness level.
        this.mode = 1;
        this.device = device;
        this.target = window;
        this.extra = attributes;
        this.callbackId = callbackId;
        this.value = percentage;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Activity activity = (Activity) target;
                activity.setRequestedOrientation(value);
                device.invokeSuccess(callbackId, (String) extra);
                break;
            }

            // Any mode other than 0 is treated as a window update, so target and extra must be the
            // Window and LayoutParams stored by the second constructor.
            default: {
                Window window = (Window) target;
                window.setAttributes((WindowManager.LayoutParams) extra);
                device.invokeSuccess(callbackId, value);

            }
        }
    }
}
