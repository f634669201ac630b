/*
 * Serves the page's location API on top of the platform LocationManager. The constructor registers
 * five GeolocationMethod entries, gating getCurrentPosition and watchPosition with the one
 * manifest permission chosen by getLocationPermission. One-shot reads use either
 * cancellationSignal or a SingleUpdateListener. Watches are LocationUpdatesListener objects kept
 * in listeners under their watch id, each with its own timeout handler; stopping one removes it
 * from listeners and fires onWatchStop. onPause and onResume stop every watch, and onResume also
 * cancels the pending current-location request.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * 位置情報
 */
public final class Geolocation extends ApiExecutor {
    /** ロケーションマネージャ */
    public LocationManager locationManager = null;
    /** キャンセルシグナル */
    public CancellationSignal cancellationSignal;
    /** リスナーセット */
    public final SparseArray<LocationUpdatesListener> listeners = new SparseArray<>();

    public Geolocation(@NonNull Context context) {
        super(context);

        // locationManager stays null unless the system service really is a LocationManager.
        final Object location = context.getSystemService(Context.LOCATION_SERVICE);
        if (location instanceof LocationManager) {
            locationManager = (LocationManager)location;
        }

        // The permission is chosen once at construction, and the same one-element array gates both
        // permitted methods.
        final String locationPermission = getLocationPermission();
        // 権限をチェックしつつ実行されるメソッド
        final String[] permissions = new String[] { locationPermission };
        // ステータスを取得する
        registerMethod("getAuthorizationStatus", new GeolocationMethod(this, GeolocationMethod.METHOD_GET_AUTHORIZATION_STATUS));
        // 権限をリクエストする
        registerMethod("requestAuthorization", new GeolocationMethod(this, GeolocationMethod.METHOD_REQUEST_AUTHORIZATION));
        // 権限をチェックしつつ、一時的な現在地を取得する
        registerPermittedMethod("getCurrentPosition", new GeolocationMethod(this, GeolocationMethod.METHOD_GET_CURRENT_POSITION), permissions);
        // 権限をチェックしつつ、位置情報更新を開始する
        registerPermittedMethod("watchPosition", new GeolocationMethod(this, GeolocationMethod.METHOD_WATCH_POSITION), permissions);
        // 権限を問わずに、位置情報更新をやめる
        registerObjectMethod("clearWatch", new GeolocationMethod(this, GeolocationMethod.METHOD_CLEAR_WATCH));
    }

    /**
     * Locationをマップに変換する。
     * @param location Location
     * @return マップ
     */
    public static @NonNull HashMap<String, Object> locationToMap(@NonNull Location location) {
        // The map has the shape of a W3C Geolocation position: a coords map plus a timestamp.
        final HashMap<String, Object> coords = new HashMap<>();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("altitude", location.getAltitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
        // heading is the platform bearing in degrees, and speed is in metres per second.
        coords.put("heading", location.getBearing());
        coords.put("speed", location.getSpeed());

        final HashMap<String, Object> position = new HashMap<>();
        position.put("coords", coords);
        // getTime is in milliseconds since the epoch, and it is formatted as a string with the
        // shared JSONUtilities.dateFormat.
        final Date timestamp = new Date(location.getTime());
        position.put("timestamp", JSONUtilities.dateFormat.format(timestamp));

        return position;
    }

    /**
     * @return 許可状態
     */
    public final int getPermissionStatus() {
        // The context must be an Activity, or this cast throws ClassCastException.
        final Activity activity = (Activity)context;
        // バックグラウンド位置情報の権限を調べる
        final String backgroundPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundPermission = "android.permission.ACCESS_BACKGROUND_LOCATION";
            isPermissionDeclared(backgroundPermission);
        }
        // 位置情報の権限の文字列を取得する
        final String locationPermission = getLocationPermission();
        // The status codes are: 5 when no location permission is declared, 0 when it is granted, 1
        // when it is denied but a rationale should be shown, and 4 otherwise.
        if (null == locationPermission) {
            return 5;
        }
        // 位置情報の設定権限が与えられているかを調べる
        if (ContextCompat.checkSelfPermission(activity, locationPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        final int status;
        // 根拠を表示する必要があるかを調べる
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermission)) {
            status = 1;
        } else {
            status = 4;
        }
        return status;
    }

    /**
     * 位置情報の許可に必要なマニフェスト権限文字列を取得する。
     * @return マニフェスト権限文字列
     */
    public final @Nullable String getLocationPermission() {
        @Nullable final String locationPermission;
        // 宣言されている位置情報の権限を調べる
        final boolean coarse = isPermissionDeclared("android.permission.ACCESS_COARSE_LOCATION");
        if (coarse) {
            final boolean fine = isPermissionDeclared("android.permission.ACCESS_FINE_LOCATION");
            locationPermission = fine ? "android.permission.ACCESS_FINE_LOCATION"
                    : "android.permission.ACCESS_COARSE_LOCATION";
        } else {
            final boolean fine = isPermissionDeclared("android.permission.ACCESS_FINE_LOCATION");
            locationPermission = fine ? "android.permission.ACCESS_FINE_LOCATION" : null;
        }
        return locationPermission;
    }

    /**
     * @see ApiExecutor#onResume()
     */
    @Override
    public final void onResume() {
        // Cancelling the signal stops the current-location request started on Android 12 and
        // later; one-shot requests made through requestSingleUpdate are not tracked here.
        if (null != cancellationSignal) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        final SparseArray<LocationUpdatesListener> listeners = this.listeners;
        // 停止するとリスナーセットから削除されるため末尾から処理する
        for (int i = listeners.size() - 1; i >= 0; --i) {
            final LocationUpdatesListener listener = listeners.get(listeners.keyAt(i));
            if (null != listener) {
                listener.stop();
            }
        }
        // clear leaves the set empty even when a null entry was skipped in the loop.
        listeners.clear();
    }

    /**
     * @see ApiExecutor#onPause()
     */
    @Override
    public final void onPause() {
        // The same teardown as onResume, except that a pending current-location request keeps
        // running.
        final SparseArray<LocationUpdatesListener> listeners = this.listeners;
        // 停止するとリスナーセットから削除されるため末尾から処理する
        for (int i = listeners.size() - 1; i >= 0; --i) {
            final LocationUpdatesListener listener = listeners.get(listeners.keyAt(i));
            if (null != listener) {
                listener.stop();
            }
        }
        listeners.clear();
    }

    /**
     * 一時的な位置情報を取得するための位置情報リスナー
     */
    public class SingleUpdateListener implements LocationListener {
        /**
         * callbackId is the page callback that receives either the position or error 1002.
         */
        public final String callbackId;
        /** Runs the timeout; onLocationChanged cancels it. */
        public final Handler handler;

        /**
         * The timeout is armed at construction, on the given looper. After timeout milliseconds it
         * reports 1002 and removes this listener from the location manager. Long.MAX_VALUE, the
         * default when the page gives no timeout, arms nothing, as in LocationUpdatesListener.
         */
        public SingleUpdateListener(@NonNull String callbackId, @NonNull Looper looper, long timeout) {
            this.callbackId = callbackId;
            // タイムアウトをチェックする
            handler = new Handler(looper);
            if (Long.MAX_VALUE != timeout) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        reportErrorCode(callbackId, 1002);
                        // The updates are removed after the error is reported, so a fix that
                        // arrives later cannot also report success on the same callback.
                        locationManager.removeUpdates(SingleUpdateListener.this);
                    }
                }, timeout);
            }
        }

        /**
         * @see LocationListener#onLocationChanged(Location)
         */
        @Override
        public final void onLocationChanged(@NonNull Location location) {
            // Removing updates after the first fix makes this a one-shot listener, and the first
            // fix cancels the timeout.
            handler.removeCallbacksAndMessages(null);
            final HashMap<String, Object> position = Geolocation.locationToMap(location);
            // Success is reported before unregistering; since the timeout has already been
            // removed, each callback gets at most one answer from this listener.
            invokeSuccess(callbackId, position);
            locationManager.removeUpdates(this);
        }

        /**
         * @see LocationListener#onStatusChanged(String, int, Bundle)
         */
        @Override
        public final void onStatusChanged(@NonNull String provider, int status, @Nullable Bundle extras) {
        }

        /**
         * @see LocationListener#onProviderEnabled(String)
         */
        @Override
        public final void onProviderEnabled(@NonNull String provider) {
        }

        /**
         * @see LocationListener#onProviderDisabled(String)
         */
        @Override
        public final void onProviderDisabled(@NonNull String provider) {
        }
    }

    /**
     * 位置情報の更新リスナー
     */
    public class LocationUpdatesListener implements LocationListener {
        /** コールバック */
        public String callbackId;
        /** 監視ID */
        public final int watchId;
        /** タイムアウト管理 */
        public final TimeoutHandler timeoutHandler;

        /** タイムアウト管理用ハンドラ */
        public class TimeoutHandler extends Handler {
            /**
             * The timeout messages run on the looper passed in, which GeolocationMethod gives as
             * the main looper.
             */
            public TimeoutHandler(@Nullable Looper looper) {
                super(looper);
            }

            /**
             * @see Handler#handleMessage(Message)
             */
            @Override
            public final void handleMessage(@NonNull Message msg) {
                // Message 100 is the only timeout message; the constructor sends it, and both stop
                // and onLocationChanged remove it.
                switch (msg.what) {
                case 100:
                    // タイムアウトを通知する
                    final String callbackId = LocationUpdatesListener.this.callbackId;
                    // callbackId is null once a fix has arrived or the timeout has already been
                    // reported, so 1002 goes out at most once and only before the first position;
                    // the watch is stopped either way.
                    if (null != callbackId) {
                        reportErrorCode(callbackId, 1002);
                        LocationUpdatesListener.this.callbackId = null;
                    }
                    // 監視を停止する
                    stop();
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * 指定監視で初期化する。
         * @param callbackId コールバック
         * @param watchId 監視ID
         * @param looper ルーパー
         * @param timeout タイムアウト
         */
        public LocationUpdatesListener(@NonNull String callbackId, int watchId,
                                       @Nullable Looper looper, long timeout) {
            // callbackId is not final because it is cleared after the first fix or after the
            // timeout is reported.
            this.callbackId = callbackId;
            this.watchId = watchId;
            // タイムアウト管理の期限を発行する
            timeoutHandler = new TimeoutHandler(looper);
            // Long.MAX_VALUE, the default when the page gives no timeout, arms nothing: added to
            // the handler's clock it would overflow and time the watch out at once.
            if (Long.MAX_VALUE != timeout) {
                // The timeout is in milliseconds; for example, 5000 stops the watch with error
                // 1002 after five seconds unless a fix arrives first.
                timeoutHandler.sendEmptyMessageDelayed(100, timeout);
            }
        }

        /**
         * 監視を停止する。
         */
        public final void stop() {
            // stop is reached from the timeout, clearWatch, onPause and onResume; removing the
            // entry from listeners is what makes the reverse loops in onPause and onResume
            // necessary.
            timeoutHandler.removeMessages(100);
            // 登録を解除する
            locationManager.removeUpdates(this);
            // リスナーセットから削除する
            listeners.remove(watchId);
            // 停止を通知する
            final HashMap<String, Object> data = new HashMap<>();
            data.put("watchId", watchId);
            invokeEvent("onWatchStop", data);
        }

        /**
         * @see LocationListener#onLocationChanged(Location)
         */
        @Override
        public final void onLocationChanged(@NonNull Location location) {
            // 位置情報を受信したのでタイムアウトを解除する
            timeoutHandler.removeMessages(100);

            // 更新したことを通知する
            callbackId = null;
            // The timeout covers only the first fix; later fixes arrive with no deadline. Each
            // event carries watchId so the page can tell concurrent watches apart.
            final HashMap<String, Object> data = new HashMap<>();
            data.put("watchId", watchId);
            final HashMap<String, Object> position = Geolocation.locationToMap(location);
            data.put("position", position);
            invokeEvent("onWatchPosition", data);
        }

        /**
         * @see LocationListener#onStatusChanged(String, int, Bundle)
         */
        @Override
        public final void onStatusChanged(@NonNull String provider, int status, @Nullable Bundle extras) {
        }

        /**
         * @see LocationListener#onProviderEnabled(String)
         */
        @Override
        public final void onProviderEnabled(@NonNull String provider) {
        }

        /**
         * @see LocationListener#onProviderDisabled(String)
         */
        @Override
        public final void onProviderDisabled(@NonNull String provider) {
        }
    }
}
