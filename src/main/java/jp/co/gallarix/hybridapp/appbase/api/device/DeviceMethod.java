/*
 * Implements every Device API call in one class, selected by the action code given at
 * registration. The no-argument invoke handles display info (1), brightness read (3) and, for any
 * other code, brightness reset. The JSONObject invoke handles beep (0), keep-screen-on (2),
 * brightness set (4), vibrate (6) and, for any other code, screen orientation. Results and errors
 * go back through the owning Device's invokeSuccess and reportErrorCode. Window and orientation
 * changes are wrapped in DeviceUiTask or KeepScreenOnRunnable and posted with runOnUiThread, and
 * DeviceUiTask reports success after applying its change. Beep state lives in Device.beeper so
 * that a new call can stop the previous one.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.KeepScreenOnRunnable;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.IVibratorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device APIの各メソッドの実装
 */
public final class DeviceMethod implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {

    /**
     * callback対応メソッドコード
     */
    public final int action;

    /**
     * 設定対象の呼び出し元
     */
    public final Device device;

    /**
     * コンストラクタ
     * コンストラクタ引数で渡された情報を保持します。
     *
     * 呼び出し元のインスタンスとcallback対応メソッドコードを保持します。
     *
     * @param device         設定対象の呼び出し元
     * @param actionCallback callback対応メソッドコード
     */
    public DeviceMethod(Device device, int actionCallback) {
        this.action = actionCallback;
        this.device = device;
    }

    /**
     * メソッド実行処理
     * Device APIに紐づくcallback情報に対してDeviceMethodが実行されたときの処理を記述しています。
     *
     * @param callbackId コールバックID
     */
    @Override
    public void invoke(String callbackId) {
        switch (action) {
            case 3: {
                Activity activity = (Activity) device.context;
                float brightness = activity.getWindow().getAttributes().screenBrightness;
                // screenBrightness is negative while the window has no brightness override, so
                // that case reports code 3 instead of a level; otherwise the 0.0–1.0 value becomes
                // a percentage, e.g. 0.456 rounds to 46.
                if (0.0f <= brightness) {
                    device.invokeSuccess(callbackId, Math.round(brightness * 100.0f));
                } else {
                    device.reportErrorCode(callbackId, 3);
                }
                break;
            }

            case (1): {
                Map<String, Object> result = new HashMap<>();
                Activity activity = (Activity) device.context;
                Resources resources = activity.getResources();
                Display display = null;
                // Activity.getDisplay exists from Android R, and older releases use the deprecated
                // default display from the WindowManager. A null display leaves orientation as
                // unspecified.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    display = activity.getDisplay();
                } else {
                    @SuppressWarnings("deprecation")
                    Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                    display = defaultDisplay;
                }
                String orientation = "unspecified";
                if (display != null) {
                    // Orientation comes from rotation alone: 0 and 180 degrees count as portrait,
                    // and 90 and 270 as landscape, without regard to the device's natural
                    // orientation.
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180: {
                            //noinspection SpellCheckingInspection
                            orientation = "portrait";
                            break;
                        }

                        case Surface.ROTATION_270:
                        case Surface.ROTATION_90: {
                            //noinspection SpellCheckingInspection
                            orientation = "landscape";
                            break;
                        }
                    }
                }
                result.put("orientation", orientation);
                //! 表示領域のサイズに相当するパラメータを設定
                DisplayMetrics metrics = resources.getDisplayMetrics();
                result.put("width", metrics.widthPixels);
                result.put("height", metrics.heightPixels);
                result.put("density", metrics.density);

                //! サポートする回転方向に相当するパラメータを設定
                List<String> preferredOrientations = new ArrayList<>();
                preferredOrientations.add(0, "portrait");
                preferredOrientations.add(1, "landscape");
                result.put("preferredOrientation", preferredOrientations);

                device.invokeSuccess(callbackId, result);
                break;
            }

            default: {
                // Reached for any no-argument code other than 1 and 3, which the registration uses
                // for resetScreenBrightnessLevel (code 5). It clears the override, and once that
                // is applied on the UI thread, success is reported with the value 1.
                Device currentDevice = device;
                Activity mainActivity = ((Activity) currentDevice.context);
                Window window = mainActivity.getWindow();

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                mainActivity.runOnUiThread(
                        new DeviceUiTask(currentDevice, window, layoutParams, callbackId, 1));
            }
        }
    }

    /**
     * メソッド実行処理
     * Device APIに紐づくcallback情報に対してDeviceMethodが実行されたときの処理を記述しています。
     *
     * @param callbackId コールバックID
     * @param args       引数
     */
    @Override
    public void invoke(String callbackId, JSONObject args) {
        long duration;
        long[] pattern = null;
        Device currentDevice;
        Object value;

        switch (action) {
            case 6: {
                try {
                    // milliseconds may be an Integer or Long for a single vibration, or a
                    // JSONArray for a pattern; any other type, or a non-numeric array entry,
                    // reports code 1.
                    value = args.get("milliseconds");
                    if (value instanceof Integer) {
                        int ms = (int) value;
                        duration = ms;
                    } else {
                        if (value instanceof Long) {
                            duration = (long) (Long) value;
                        } else {
                            if (!(value instanceof JSONArray)) {
                                device.reportErrorCode(callbackId, 1);
                                return;
                            }
                            JSONArray jsonArray = (JSONArray) value;
                            int length = jsonArray.length();
                            // The array gets one extra leading slot fixed at 0 ahead of the given
                            // durations. Example: [200, 100, 300] becomes {0, 200, 100, 300}, and
                            // since every entry is positive it is used as the pattern.
                            long[] values = new long[length + 1];
                            values[0] = 0;
                            int cnt = 0;
                            while (cnt < length) {
                                duration = jsonArray.getLong(cnt);
                                // A zero or negative entry stops the scan, so cnt stays below
                                // length and the pattern is dropped; [200, 0] therefore ends up as
                                // a plain vibration. An empty array passes the check and yields
                                // the pattern {0}.
                                if (0 >= duration) {
                                    break;
                                }
                                cnt += 1;
                                values[cnt] = duration;
                            }
                            // 全要素が正の値のときだけパターンとして使用する
                            if (cnt == length) {
                                pattern = values;
                            }
                            // duration only matters when pattern stayed null, so a rejected array
                            // falls back to 1000 ms.
                            duration = 1000;
                        }
                    }
                } catch (JSONException e) {
                    device.reportErrorCode(callbackId, 1);
                    return;
                }
                // Vibration goes through the plugin registered as vibrator; if none is found or it
                // is not an IVibratorPlugin, the call reports code 5 even though the arguments
                // were valid.
                IPluginBase plugin = PluginManager.getInstance().getPlugin("vibrator");
                if (plugin instanceof IVibratorPlugin) {
                    IVibratorPlugin vibratorPlugin = (IVibratorPlugin) plugin;
                    Context context = device.context;
                    if (pattern == null) {
                        vibratorPlugin.vibrate(context, duration);
                    } else {
                        vibratorPlugin.vibratePattern(context, pattern);
                    }
                    device.invokeSuccess(callbackId);
                    break;
                }
                device.reportErrorCode(callbackId, 5);
                break;
            }

            case 2: {
                try {
                    //noinspection ConstantConditions
                    boolean on = args.getBoolean("on");
                    currentDevice = device;
                    Activity activity = (Activity) currentDevice.context;
                    activity.runOnUiThread(
                            new KeepScreenOnRunnable(1, activity, on));
                } catch (JSONException e) {
                    // do nothing
                }
                device.invokeSuccess(callbackId);
                break;
            }

            case 0: {
                // Any beep already in progress is stopped first by shutting down its executor,
                // which Beeper.run polls, so only the newest beeper stays tracked.
                Device.Beeper currentBeeper = device.beeper;
                if (currentBeeper != null) {
                    ExecutorService executor = currentBeeper.executor;

                    if (!executor.isShutdown()) {
                        executor.shutdown();
                    }
                    device.beeper = null;
                }

                try {
                    // times below 1 is raised to 1, so 0 or -3 still beeps once.
                    int count = Math.max(args.getInt("times"), 1);

                    Ringtone ringtone = RingtoneManager.getRingtone(
                            device.context.getApplicationContext(),
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // The new Beeper runs on its own executor's single thread, so invoke reports
                    // success before playback ends.
                    device.beeper = new Device.Beeper(ringtone, count);
                    device.beeper.executor.execute(device.beeper);
                } catch (JSONException e) {
                    // ここではなにもしない
                }
                device.invokeSuccess(callbackId);
                break;
            }

            case 4: {
                currentDevice = device;
                try {
                    int percentage = args.getInt("level");
                    // level is clamped to 1..100 and stored as a fraction of 1.0: a request of 150
                    // becomes 1.0f and 0 becomes 0.01f. The clamped level, not the requested one,
                    // is what success reports back.
                    int level = Math.min(Math.max(percentage, 1), 100);

                    Activity mainActivity = (Activity) currentDevice.context;
                    Window window = mainActivity.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = ((float) level / (float) 100);
                    mainActivity.runOnUiThread(
                            new DeviceUiTask(
                                    currentDevice, window, layoutParams, callbackId, level));
                    break;
                } catch (JSONException e) {
                    device.reportErrorCode(callbackId, 1);
                    break;
                }
            }

            default: {
                currentDevice = device;
                String orientation;
                try {
                    //noinspection OptionalGetWithoutIsPresent
                    orientation = JSONUtilities.getString("orientation", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    device.reportErrorCode(callbackId, 1);
                    return;
                }
                // Orientation strings map to sensor-based ActivityInfo modes, so the screen can
                // still turn 180 degrees within the chosen axis; kind -1 marks any other string,
                // which is reported as code 1.
                int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                int kind;
                switch (orientation) {
                    case "unspecified":
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                        kind = 0;
                        break;

                    case "portrait":
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        kind = 1;
                        break;

                    case "landscape":
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        kind = 2;
                        break;

                    default:
                        kind = -1;
                }
                switch (kind) {
                    case 0: //! unspecified
                    case 1: //! portrait
                    case 2: { //! landscape
                        // The requested orientation is applied on the UI thread, and DeviceUiTask
                        // sends the caller's string back as the success value.
                        Activity activity = (Activity) currentDevice.context;
                        activity.runOnUiThread(
                                new DeviceUiTask(
                                        currentDevice, activity, requestedOrientation, callbackId, orientation));
                        break;
                    }

                    default: {
                        currentDevice.reportErrorCode(callbackId, 1);
                    }
                }
            }
        }
    }
}
