/*
 * Robolectric tests of the barcode API. frames() encodes barcodes with ZXing into PNG files and
 * lists them in the Camera.FRAMES_PROPERTY system property as the camera's pictures. granted()
 * grants the camera permission and gives the WebView a size. The tests start a scan and check
 * where the preview and overlay are placed, collect onScanResult events, pinch to zoom, and check
 * the failure codes. noFrames clears the property after each test so one test's pictures never
 * reach the next.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.camera.core.Camera;
import androidx.camera.view.PreviewView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void noFrames() {
        System.clearProperty(Camera.FRAMES_PROPERTY);
    }

    /** A page of half the WebView's size, so page units are 2 pixels. */
    private static String args(Host host, String color) {
        // With the page at half the WebView's size, previewRect (10, 20, 100 by 80) becomes pixels
        // left 20, top 40, right 220 and bottom 200. The asserted margins follow from these.
        return "{\"previewRect\": {\"x\": 10, \"y\": 20, \"width\": 100, \"height\": 80}, \"clientWidth\": "
                + host.webView().getWidth() / 2 + ", \"clientHeight\": " + host.webView().getHeight() / 2
                + ", \"barcodeRect\": {\"color\": \"" + color + "\", \"round\": 2}, \"tapToFocus\": true, \"pinchToZoom\": true}";
    }

    /** The camera sees these barcodes, one picture each. */
    private void frames(Object... formatsAndTexts) throws Exception {
        StringBuilder paths = new StringBuilder();
        // Arguments come in pairs of format then text, so i steps by 2; each picture's file is
        // named after i.
        for (int i = 0; i < formatsAndTexts.length; i += 2) {
            BitMatrix matrix = new MultiFormatWriter().encode((String) formatsAndTexts[i + 1],
                    (BarcodeFormat) formatsAndTexts[i], 240, 240);
            BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    // Set modules become black and the rest white, so the decoder sees the barcode
                    // at full contrast.
                    picture.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
                }
            }
            File file = folder.newFile(i + ".png");
            ImageIO.write(picture, "png", file);
            paths.append(File.pathSeparator).append(file);
        }
        // Each path was appended after a separator, so substring(1) drops the leading one.
        System.setProperty(Camera.FRAMES_PROPERTY, paths.substring(1));
    }

    /** With the camera permission, and the WebView the size of its layout (Robolectric's keeps none). */
    private static Host granted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host host = Host.launch();
        // Stretches the WebView to the root layout's size so getWidth and getHeight, used by args
        // and the margin checks, are not zero.
        host.webView().setRight(host.bridge().host.rootLayout.getWidth());
        host.webView().setBottom(host.bridge().host.rootLayout.getHeight());
        return host;
    }

    @Test
    public void startScanShowsThePreviewAndReportsEachBarcodeUntilStopScan() throws Exception {
        frames(BarcodeFormat.QR_CODE, "hello-1", BarcodeFormat.EAN_13, "4006381333931");
        Host host = granted();
        assertTrue(host.call("barcode", "startScan", args(host, "#80FF0000")).startsWith("window['ok']"));

        RelativeLayout layout = host.bridge().host.rootLayout;
        // The preview and overlay are added after the layout's first child; after stopScan only
        // that first child is left.
        assertTrue(layout.getChildAt(1) instanceof PreviewView);
        assertTrue(layout.getChildAt(2) instanceof Barcode.OverlayView);
        RelativeLayout.LayoutParams bounds = (RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
        // The overlay shares the preview's layout params, so it covers the preview exactly.
        assertEquals(bounds, layout.getChildAt(2).getLayoutParams());
        assertEquals(20, bounds.leftMargin);
        assertEquals(40, bounds.topMargin);
        assertEquals(host.webView().getWidth() - 220, bounds.rightMargin);
        assertEquals(host.webView().getHeight() - 200, bounds.bottomMargin);

        // Waiting for the second picture's text means both frames have been scanned and reported.
        host.waitFor(() -> host.find("4006381333931") != null);
        String qr = host.find("hello-1");
        assertTrue(qr, qr.contains("'barcode', 'onScanResult', [{") && qr.contains("\"format\":11"));
        assertTrue(host.find("4006381333931").contains("\"format\":8"));

        // A second startScan while scanning fails with code 3, and so does a stopScan with no scan
        // running.
        assertTrue(host.call("barcode", "startScan", args(host, "red")).contains("\"code\":3"));
        assertTrue(host.call("barcode", "stopScan", null).startsWith("window['ok']"));
        assertEquals(1, layout.getChildCount());
        assertTrue(host.call("barcode", "stopScan", null).contains("\"code\":3"));
    }

    @Test
    public void pinchZoomsTheCamera() throws Exception {
        frames(BarcodeFormat.QR_CODE, "hello-1");
        Host host = granted();
        host.call("barcode", "startScan", args(host, "red"));
        host.waitFor(() -> host.find("hello-1") != null);
        Camera camera = ((Barcode) ApiManager.getInstance().getExecutor(host.locationId, "barcode")).camera;
        View preview = host.bridge().host.rootLayout.getChildAt(1);

        // Two fingers 300 px apart, then 400, then 600: the second move scales by 1.5.
        touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger is pointer index 1, packed into the action's high bits; the fingers
        // start at x 100 and x 400.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 400, 100);
        touch(preview, MotionEvent.ACTION_MOVE, 50, 100, 450, 100);
        touch(preview, MotionEvent.ACTION_MOVE, 0, 100, 600, 100);
        // The ratio is read back from the camera's own zoom state, not from the gesture.
        assertEquals(1.5f, camera.getCameraInfo().getZoomState().getValue().getZoomRatio(), 0.001f);
        host.call("barcode", "stopScan", null);
    }

    @Test
    public void startScanFailsWithoutCameraPermissionOrWithABadColour() throws Exception {
        Host host = Host.launch();
        // createApi and invoke run on another thread, so the test thread stays free to answer the
        // permission prompt that the call raises.
        Executors.newSingleThreadExecutor().submit(() -> {
            host.bridge().createApi("barcode", "barcode", "[]");
            host.bridge().invoke("barcode", "startScan", "denied", args(host, "red"));
        });
        host.waitFor(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.waitFor(() -> host.answer("barcode", "denied") != null);
        // A denied camera permission fails the call with code 2.
        assertTrue(host.answer("barcode", "denied").contains("\"code\":2"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // "#12345" has five hex digits and is not a valid colour, so the call fails with code 1
        // and adds no views.
        assertTrue(host.call("barcode", "startScan", args(host, "#12345")).contains("\"code\":1"));
        assertEquals(1, host.bridge().host.rootLayout.getChildCount());
    }

    /**
     * Builds a finger MotionEvent from x,y pairs, giving pointer ids 0, 1 and so on in order. Its
     * down time and event time are both now.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
