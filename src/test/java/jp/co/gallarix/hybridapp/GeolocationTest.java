/*
 * Tests the geolocation API through Host, with Robolectric's shadows standing in for the
 * permission system, the location manager and the clock. Helpers grant permission and switch GPS
 * on, build fixes, answer the permission prompt and spell out the exact error script. The tests
 * check the authorization status codes and the 1000 error after a denial. They also cover single
 * position requests, including failures with codes 1 and 1001. Watches report each fix until they
 * are cleared, time out with 1002 or the page is paused.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {

    private static final String GEO = "geolocation";
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app with location permitted and switched on; the GPS provider reports fixes. */
    private static ShadowLocationManager permitted(Host host) {
        shadowOf(app()).grantPermissions(FINE);
        ShadowLocationManager locations = shadowOf(host.activity.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /**
     * Each fix carries a vertical accuracy of 3 m, which the answer reports as altitudeAccuracy,
     * and is stamped with the current elapsed-realtime clock.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setVerticalAccuracyMeters(3);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Starts the call without waiting for its answer, since the answer comes only after the
     * permission prompt is dealt with. It then waits for the activity to ask for the fine location
     * permission alone and delivers grantResult as the user's choice.
     */
    private static String requestAndAnswer(Host host, int grantResult) {
        String id = host.start(GEO, "requestAuthorization", null);
        host.waitFor(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {FINE}, request.requestedPermissions);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // The shadow app is granted the permission before the result arrives, so later status
            // checks see it granted.
            shadowOf(app()).grantPermissions(FINE);
        }
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grantResult});
        // The answer may come after onRequestPermissionsResult returns, so the main thread is
        // pumped until it shows up.
        host.waitFor(() -> host.answer(GEO, id) != null);
        return host.answer(GEO, id);
    }

    /**
     * The exact error script for a call: the page's location id, the api, the callback id and the
     * code, with a null message.
     */
    private static String error(Host host, String callbackId, int code) {
        return "window['err'] && window['err']('" + host.locationId + "', 'geolocation', '" + callbackId
                + "', {\"code\":" + code + ",\"message\":null});";
    }

    @Test
    public void requestAuthorizationPromptsAndGrantingPermits() {
        Host host = Host.launch();
        // Before any prompt the status is 4; after the grant it reads 0.
        assertTrue(host.call(GEO, "getAuthorizationStatus", null).endsWith(", 4);"));

        String answer = requestAndAnswer(host, PackageManager.PERMISSION_GRANTED);
        assertTrue(answer, answer.startsWith("window['ok'] && window['ok']('" + host.locationId + "', 'geolocation'"));
        assertTrue(host.call(GEO, "getAuthorizationStatus", null).endsWith(", 0);"));
    }

    @Test
    public void aDenialFailsWith1000AndARationaleStopsFurtherPrompts() {
        Host host = Host.launch();
        String answer = requestAndAnswer(host, PackageManager.PERMISSION_DENIED);
        // A denied prompt fails the request with code 1000.
        assertTrue(answer, answer.contains("\"code\":1000"));

        // After a denial the system wants a rationale shown: status 1, and no second prompt.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        assertTrue(host.call(GEO, "getAuthorizationStatus", null).endsWith(", 1);"));
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
        assertTrue(host.call(GEO, "requestAuthorization", null).contains("\"code\":1000"));
        // The same request object shows that the second requestAuthorization asked nothing of the
        // system.
        assertSame(prompt, shadowOf(host.activity).getLastRequestedPermission());
        // Without permission, getCurrentPosition fails with 1000 as well, even with a timeout
        // given.
        assertTrue(host.call(GEO, "getCurrentPosition", "{\"timeout\": 5000}").contains("\"code\":1000"));
    }

    @Test
    public void getCurrentPositionAnswersTheProvidersFix() {
        Host host = Host.launch();
        ShadowLocationManager locations = permitted(host);

        // No timeout given: the request waits for the provider's fix.
        String id = host.start(GEO, "getCurrentPosition", "{}");
        // The fix is simulated only after the call has started, so it answers a pending request.
        locations.simulateLocation(fix(35.6812, 139.7671));
        host.waitFor(() -> host.answer(GEO, id) != null);
        String answer = host.answer(GEO, id);
        assertTrue(answer, answer.startsWith("window['ok'] && window['ok']('" + host.locationId + "', 'geolocation', '" + id + "', {"));
        assertTrue(answer, answer.contains("\"latitude\":35.6812") && answer.contains("\"longitude\":139.7671"));
        assertTrue(answer, answer.contains("\"altitudeAccuracy\":3"));

        // The listener of older platforms: a fix within the timeout cancels it.
        Geolocation geolocation = (Geolocation) ApiManager.getInstance().getExecutor(host.locationId, GEO);
        // The listener is built directly with callback id "single" and a 1000 ms timeout, and gets
        // its fix before the clock moves. Advancing the clock by the full timeout then fires
        // anything still pending. Since answer returns the last matching script, a later timeout
        // error would show instead of the ok asserted below.
        geolocation.new SingleUpdateListener("single", Looper.getMainLooper(), 1000)
                .onLocationChanged(fix(35.5, 139.5));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        host.waitFor(() -> host.answer(GEO, "single") != null);
        assertTrue(host.answer(GEO, "single").startsWith("window['ok']"));

        // A negative timeout is rejected with code 1.
        String negative = host.start(GEO, "getCurrentPosition", "{\"timeout\": -1}");
        host.waitFor(() -> host.answer(GEO, negative) != null);
        assertEquals(error(host, negative, 1), host.answer(GEO, negative));

        // With location switched off the request fails with 1001.
        locations.setLocationEnabled(false);
        String off = host.start(GEO, "getCurrentPosition", "{\"timeout\": 5000}");
        host.waitFor(() -> host.answer(GEO, off) != null);
        assertEquals(error(host, off, 1001), host.answer(GEO, off));
    }

    @Test
    public void aWatchReportsEachFixUntilClearedOrThePageIsPaused() {
        Host host = Host.launch();
        ShadowLocationManager locations = permitted(host);

        // No timeout given: the watch waits for fixes as long as it runs.
        assertTrue(host.call(GEO, "watchPosition", "{\"watchId\": 1, \"interval\": 5000, \"distance\": 20}")
                .endsWith(", 1);"));
        // The watch's interval and distance become the platform LocationRequest for the GPS
        // provider.
        LocationRequest request = locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(5000, request.getIntervalMillis());
        assertEquals(20, request.getMinUpdateDistanceMeters(), 0);
        locations.simulateLocation(fix(35.5, 139.25));
        host.waitFor(() -> host.find("'onWatchPosition'") != null);
        String event = host.find("'onWatchPosition'");
        assertTrue(event, event.startsWith("window['ev'] && window['ev']('" + host.locationId + "', 'geolocation', 'onWatchPosition', {"));
        assertTrue(event, event.contains("\"watchId\":1") && event.contains("\"latitude\":35.5"));
        // The clock moves a full interval before the second fix, which must then reach the page as
        // its own event.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        locations.simulateLocation(fix(36.5, 140.25));
        host.waitFor(() -> host.find("\"latitude\":36.5") != null);

        // Clearing answers ok and also sends onWatchStop for that watch.
        assertTrue(host.call(GEO, "clearWatch", "{\"watchId\": 1}").startsWith("window['ok']"));
        assertTrue(host.find("'onWatchStop'").endsWith("'onWatchStop', {\"watchId\":1});"));
        // Clearing the same watch again finds nothing to clear and fails with code 1.
        String unknown = host.start(GEO, "clearWatch", "{\"watchId\": 1}");
        host.waitFor(() -> host.answer(GEO, unknown) != null);
        assertEquals(error(host, unknown, 1), host.answer(GEO, unknown));

        // A watch with no fix within its timeout fails with 1002 and stops.
        String late = host.start(GEO, "watchPosition", "{\"watchId\": 3, \"timeout\": 1000}");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        host.waitFor(() -> host.find("{\"watchId\":3}") != null);
        assertEquals(error(host, late, 1002), host.answer(GEO, late));

        assertTrue(host.call(GEO, "watchPosition", "{\"watchId\": 2}").endsWith(", 2);"));
        // Pausing the activity stops the running watch 2, shown by its onWatchStop event.
        host.controller.pause();
        host.waitFor(() -> host.find("'onWatchStop', {\"watchId\":2}") != null);
    }
}
