/*
 * One class serves all five geolocation entry points, switching on the methodId fixed at
 * construction. The two authorization ids go through the no-argument invoke, and the position ids
 * go through the JSON-argument invoke. Each path reports code 1 for bad arguments, 1000 when
 * permission is not granted and 1001 when location is off or no fix is found. On Android 12 and
 * later, requests use LocationRequest with a chosen provider; earlier versions use Criteria.
 * Answers go back through invokeSuccess or reportErrorCode on the shared Geolocation, and active
 * watches are stored in its listeners map.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import permissioncallbacks.ActivityResultRequest;

import permissiontasks.PermissionRequestTask;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationManagerCompat;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地理情報
 */
public final class GeolocationMethod
        implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    /** 現在地を取得 */
    public static final int METHOD_GET_CURRENT_POSITION         =  0;
    /** 位置情報の追跡 */
    public static final int METHOD_WATCH_POSITION               =  1;
    /** 位置情報の追跡解除 */
    public static final int METHOD_CLEAR_WATCH                  =  2;
    /** 許可ステータスを取得 */
    public static final int METHOD_GET_AUTHORIZATION_STATUS     =  3;
    /** 位置情報へのアクセスをリクエスト */
    public static final int METHOD_REQUEST_AUTHORIZATION        =  4;

    /**
     * methodId selects the branch in both invoke methods; an id outside the constants falls to
     * each switch's default branch.
     */
    public final int methodId;
    public final @NonNull Geolocation geolocation;

    public GeolocationMethod(@NonNull Geolocation geolocation,
                             int id) {
        this.methodId = id;
        this.geolocation = geolocation;
    }

    /**
     * @see ApiExecutor.NoArgMethod#invoke(String)
     */
    @Override
    public final void invoke(@NonNull String callbackId) {
        final Geolocation geolocation = this.geolocation;
        switch (methodId) {
        case METHOD_GET_AUTHORIZATION_STATUS:
            geolocation.invokeSuccess(callbackId, geolocation.getPermissionStatus());
            break;
        // requestAuthorization and any unlisted id share this branch.
        case METHOD_REQUEST_AUTHORIZATION:
        default:
            // 権限が未付与で根拠の表示も不要な場合は権限を要求する
            final int status = geolocation.getPermissionStatus();
            // Only status 4 leads to a system request; status 1, where a rationale is due, falls
            // through to error 1000 without asking.
            if (4 == status) {
                // 必要なマニフェスト権限文字列を取得する
                final String permission = geolocation.getLocationPermission();
                if (null != permission) {
                    // 権限をリクエストする
                    final String[] permissions = new String[] { permission };
                    final PermissionRequestTask task = new PermissionRequestTask(
                            geolocation, permission, callbackId, 9);
                    // If bridgeRef is unset or its bridge has been collected, nothing is sent on
                    // this callback.
                    final Reference reference = geolocation.bridgeRef;
                    if (null == reference) {
                        return;
                    }
                    final ApiBridge bridge = (ApiBridge) reference.get();
                    if (null == bridge) {
                        return;
                    }
                    final ActivityResultRequest request = new ActivityResultRequest(
                            22,
                            task
                    );
                    // return rather than break skips the status report below, so this method sends
                    // nothing on callbackId after requesting.
                    bridge.requestPermissions(permissions, request);
                    return;
                }
            }
            // Status 0 succeeds with no value, while 1, 4 and 5 all report 1000; for example, a
            // manifest with no location permission gives 5 and then 1000.
            if (0 == status) {
                geolocation.invokeSuccess(callbackId);
            } else {
                final int code = 1000;
                geolocation.reportErrorCode(callbackId, code);
            }
            break;
        }
    }

    /**
     * @see ApiExecutor.ObjectArgsMethod#invoke(String, JSONObject)
     */
    @Override
    public final void invoke(@NonNull String callbackId, @NonNull JSONObject args) {
        final Geolocation geolocation = this.geolocation;
        switch (methodId) {
        case METHOD_GET_CURRENT_POSITION:
        {
            // 引数を取得する
            final boolean enableHighAccuracy;
            final long timeout;
            final long maximumAge;
            try {
                // Absent keys take defaults: enableHighAccuracy is false, and timeout and
                // maximumAge are Long.MAX_VALUE, which means no limit. Malformed values throw and
                // are reported as code 1.
                enableHighAccuracy = JSONUtilities.getBoolean(args,"enableHighAccuracy",false).get();
                timeout = JSONUtilities.getLong(args,"timeout",Long.MAX_VALUE).get();
                maximumAge = JSONUtilities.getLong(args,"maximumAge",Long.MAX_VALUE).get();
            }
            catch (JSONException | NoSuchElementException e) {
                final int code = 1;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 引数を判定する
            if (0L > timeout || 0L > maximumAge) {
                final int code = 1;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 許可状態を判定する
            if (0 != geolocation.getPermissionStatus()) {
                final int code = 1000;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 位置情報が有効化されているかを調べる
            final LocationManager location = geolocation.locationManager;
            // isLocationEnabled reflects the device-wide location switch, so it is tested before
            // any provider is queried.
            if (!LocationManagerCompat.isLocationEnabled(location)) {
                final int code = 1001;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 精度を判定する
            final boolean fine = geolocation.isPermissionDeclared(
                    "android.permission.ACCESS_FINE_LOCATION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final String provider;
                // Providers are tried in this order: fused, then GPS, then network; the first one
                // enabled is used.
                if (location.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                    provider = LocationManager.FUSED_PROVIDER;
                }
                else if (location.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    provider = LocationManager.GPS_PROVIDER;
                }
                else if (location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
                else {
                    // いずれのロケーションも有効化されていない
                    final int code = 1001;
                    geolocation.reportErrorCode(callbackId, code);
                    break;
                }

                // キャンセルシグナルを作成する
                if (null != geolocation.cancellationSignal) {
                    geolocation.cancellationSignal.cancel();
                }
                geolocation.cancellationSignal = new CancellationSignal();

                // セキュリティの問題が発生する可能性がある
                try {
                    // リクエストの設定を検証して作成する
                    // The higher quality value is used only when fine location is declared and the
                    // caller asked for high accuracy. Without a timeout the interval is 0, since
                    // Long.MAX_VALUE would make the request passive, which the platform refuses.
                    final int quality = fine && enableHighAccuracy ? LocationRequest.QUALITY_HIGH_ACCURACY : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
                    location.getCurrentLocation(
                            provider,
                            new LocationRequest.Builder(Long.MAX_VALUE != timeout ? timeout : 0L)
                                    .setQuality(quality).build(),
                            geolocation.cancellationSignal,
                            geolocation.context.getMainExecutor(),
                            new Consumer<Location>() {
                                @Override
                                public final void accept(@Nullable Location location) {
                                    // The platform can deliver null when no fix was found, and
                                    // this is reported as 1001.
                                    if (null != location) {
                                        final HashMap<String, Object> position = Geolocation.locationToMap(location);
                                        geolocation.invokeSuccess(callbackId, position);
                                    }
                                    else {
                                        final int code = 1001;
                                        geolocation.reportErrorCode(callbackId, code);
                                    }
                                }
                            }
                    );
                }
                catch (SecurityException e) {
                    // The platform throws SecurityException when the permission is not held at
                    // request time, which is reported as 1000.
                    final int code = 1000;
                    geolocation.reportErrorCode(callbackId, code);
                }
            }
            else {
                // 基準を作成する
                final Criteria criteria = new Criteria();
                // High accuracy and high power are requested only when fine location is declared
                // and the caller asked for high accuracy; otherwise coarse accuracy with medium
                // power is used.
                if (fine && enableHighAccuracy) {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setPowerRequirement(Criteria.POWER_HIGH);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                }
                // Requiring speed, bearing and altitude asks for a provider that can fill every
                // coords field that locationToMap writes.
                criteria.setSpeedRequired(true);
                criteria.setBearingRequired(true);
                criteria.setAltitudeRequired(true);
                criteria.setCostAllowed(true);
                // リスナを作成してリクエストを発行する
                try {
                    // The listener arms its timeout as it is built, on the same main looper that
                    // receives the fix.
                    final Geolocation.SingleUpdateListener listener = geolocation.new SingleUpdateListener(
                            callbackId, Looper.getMainLooper(), timeout);
                    location.requestSingleUpdate(criteria, listener, Looper.getMainLooper());
                }
                catch (SecurityException e) {
                    final int code = 1000;
                    geolocation.reportErrorCode(callbackId, code);
                }
            }
            break;
        }
        case METHOD_WATCH_POSITION:
        {
            // 引数を取得する
            final int watchId;
            final boolean enableHighAccuracy;
            final long timeout;
            final long maximumAge;
            final long interval;
            final double distanceFilter;
            try {
                // watchId is required, since get throws when it is absent; interval defaults to
                // 30000 ms and distance to 0 metres.
                watchId = JSONUtilities.getInt("watchId", args).get();
                enableHighAccuracy = JSONUtilities.getBoolean(args,"enableHighAccuracy",false).get();
                timeout = JSONUtilities.getLong(args,"timeout",Long.MAX_VALUE).get();
                maximumAge = JSONUtilities.getLong(args,"maximumAge",Long.MAX_VALUE).get();
                interval = JSONUtilities.getLong(args,"interval",30000L).get();
                distanceFilter = JSONUtilities.getDouble(args,"distance",0.0).get();
            }
            catch (JSONException | NoSuchElementException e) {
                final int code = 1;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 引数を判定する
            if (0L >= timeout || 0L > maximumAge ||
                    0L >= interval || 0.0 > distanceFilter || 0 > watchId) {
                final int code = 1;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 許可状態を判定する
            if (0 != geolocation.getPermissionStatus()) {
                final int code = 1000;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 位置情報が有効化されているかを調べる
            final LocationManager location = geolocation.locationManager;
            if (!LocationManagerCompat.isLocationEnabled(location)) {
                final int code = 1001;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 設定を作成する
            final boolean fine = geolocation.isPermissionDeclared(
                    "android.permission.ACCESS_FINE_LOCATION");
            final Looper looper = Looper.getMainLooper();
            // The listener's timeout starts when it is constructed here, on the main looper.
            final Geolocation.LocationUpdatesListener listener = geolocation.new LocationUpdatesListener(
                    callbackId, watchId, looper, timeout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final String provider;
                if (location.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                    provider = LocationManager.FUSED_PROVIDER;
                }
                else if (location.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    provider = LocationManager.GPS_PROVIDER;
                }
                else if (location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
                else {
                    // いずれのロケーションも有効化されていない
                    final int code = 1001;
                    geolocation.reportErrorCode(callbackId, code);
                    break;
                }
                // リクエストの設定を検証して作成する
                final int quality = fine ? LocationRequest.QUALITY_HIGH_ACCURACY : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
                // セキュリティの問題が発生する可能性がある
                try {
                    // interval is the update interval in milliseconds, and distanceFilter,
                    // narrowed to float, is the minimum move in metres between updates.
                    location.requestLocationUpdates(
                            provider,
                            new LocationRequest.Builder(interval).setQuality(quality)
                                    .setMinUpdateDistanceMeters((float) distanceFilter).build(),
                            geolocation.context.getMainExecutor(),
                            listener
                    );
                    // The listener is stored only after the request succeeds, so clearWatch and
                    // the pause and resume teardown can find it; a repeated watchId replaces the
                    // stored entry.
                    geolocation.listeners.put(watchId, listener);
                    geolocation.invokeSuccess(callbackId, watchId);
                } catch (SecurityException e) {
                    final int code = 1000;
                    geolocation.reportErrorCode(callbackId, code);
                }
            }
            else {
                // 基準を作成する
                final Criteria criteria = new Criteria();
                if (fine && enableHighAccuracy) {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setPowerRequirement(Criteria.POWER_HIGH);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                }
                criteria.setSpeedRequired(true);
                criteria.setBearingRequired(true);
                criteria.setAltitudeRequired(true);
                criteria.setCostAllowed(true);
                // セキュリティの問題が発生する可能性がある
                try {
                    // On older versions, interval is the minimum time between updates and
                    // distanceFilter is the minimum distance, and updates are delivered on the
                    // main looper.
                    geolocation.locationManager.requestLocationUpdates(
                            interval, (float) distanceFilter, criteria, listener, looper);
                    geolocation.listeners.put(watchId, listener);
                    geolocation.invokeSuccess(callbackId, watchId);
                } catch (SecurityException e) {
                    final int code = 1000;
                    geolocation.reportErrorCode(callbackId, code);
                }
            }
            break;
        }
        // clearWatch and any unlisted id share this branch.
        case METHOD_CLEAR_WATCH:
        default:
        {
            // 引数を取得する
            final int watchId;
            try {
                watchId = JSONUtilities.getInt("watchId", args).get();
            }
            catch (JSONException | NoSuchElementException e) {
                final int code = 1;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 引数を判定する
            if (0 > watchId) {
                final int code = 1;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // A watchId that is not in listeners, such as one already stopped, reports code 1.
            final Geolocation.LocationUpdatesListener listener = geolocation.listeners.get(watchId);
            if (null == listener) {
                final int code = 1;
                geolocation.reportErrorCode(callbackId, code);
                break;
            }

            // 監視を停止する
            listener.stop();
            // stop has already fired onWatchStop, so the page receives that event before this
            // success callback.
            geolocation.invokeSuccess(callbackId);
            break;
        }
        }
    }
}
