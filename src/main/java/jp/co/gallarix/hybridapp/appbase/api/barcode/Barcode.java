/*
 * Camera barcode-scanning API. startScan needs the camera permission; both startScan and stopScan
 * are served by BarcodeMethods. This class holds the CameraX camera, the provider, the preview
 * view and an overlay that draws detected barcodes over the preview. sendResults adds one box per
 * barcode to the overlay, mapping image coordinates to the view by fill-and-crop scaling, and
 * sends the page an onScanResult event. shutdown stops the pool and then releases the camera and
 * views on the UI thread, while pinch and tap listeners drive zoom and focus while a camera is
 * bound.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.Camera;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Barcode extends ApiExecutor {

    /**
     * Required by startScan at registration; BarcodeMethods requests the same array.
     */
    public static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};

    public Camera camera;
    public ProcessCameraProvider cameraProvider;
    public PreviewView previewView;
    public OverlayView overlayView;
    /**
     * Guards the overlayView field between sendResults, which adds boxes to it, and
     * releaseResources, which clears it.
     */
    public final Object overlayLock = new Object();

    public Barcode(Context context) {
        super(context);

        // Each name gets its own BarcodeMethods. The entry stores it as an object handler for
        // startScan and as a no-arg handler for stopScan.
        registerPermittedMethod(
                "startScan", new BarcodeMethods(this), CAMERA_PERMISSIONS);
        registerMethod("stopScan", new BarcodeMethods(this));
    }


    //終了時にUIスレッドでカメラとビューを解放する
    @Override
    public final void shutdown() {
        super.shutdown();
        // Releasing removes views, so it is posted to the UI thread; the context must be an
        // Activity.
        runOnUiThread(this::releaseResources);
    }

    public static class OverlayView extends View {
        public final int color;
        public final float cornerRadius;
        /**
         * Shared by addGraphic, clearGraphics, setSourceSize and onDraw, so the box list, source
         * size and dirty flag change together.
         */
        public final Object graphicsLock = new Object();
        public final ArrayList graphics =
                new ArrayList<OverlayGraphic>();

        /**
         * scale and the offsets map analysed-image coordinates to view pixels as view = source ×
         * scale − offset; OverlayGraphic reads them directly.
         */
        public final Matrix matrix = new Matrix();
        public float scale = 1f;
        public float offsetX;
        public float offsetY;
        public int sourceWidth;
        public int sourceHeight;

        /**
         * True until the first updateMatrix with a known source size, and set again by each
         * setSourceSize.
         */
        public boolean matrixDirty = true;

        public OverlayView(Context context, int color, float cornerRadius) {

            super(context);

            this.color = color;
            this.cornerRadius = cornerRadius;

            addOnLayoutChangeListener(new OverlayLayoutListener(this));
        }

        public final void addGraphic(OverlayGraphic graphic){

            synchronized (this.graphicsLock){
                // No redraw is requested here, unlike clearGraphics and setSourceSize, so a new
                // box appears at the next invalidation.
                this.graphics.add(graphic);
            }

        }

        public final void clearGraphics() {

            synchronized (this.graphicsLock) {
                this.graphics.clear();
            }

            // postInvalidate, so this may be called from any thread.
            postInvalidate();
        }

        // 元画像のサイズを設定し、変換行列を作り直させる
        public final void setSourceSize(int width, int height) {

            synchronized (this.graphicsLock) {
                this.sourceWidth = width;
                this.sourceHeight = height;
                this.matrixDirty = true;
            }

            postInvalidate();
        }

        public final void updateMatrix() {

            // Nothing is computed until a positive source size is known; the view's own size is
            // read at draw time.
            if (this.matrixDirty
                    && (this.sourceWidth > 0) && (this.sourceHeight > 0)) {

                float dstWidth = getWidth();
                float dstHeight = getHeight();
                float srcWidth = this.sourceWidth;
                float srcHeight = this.sourceHeight;

                float srcRatio = srcWidth / srcHeight;
                float dstRatio = dstWidth / dstHeight;

                float offsetX = 0f;
                float offsetY = 0f;

                float scale;
                // Fill-and-crop: the source is scaled by the factor that makes it cover the view,
                // and half the overflow on the other axis is cut from each side. Example: a
                // 640×480 source (ratio 1.33) in a 1080×1920 view (0.5625) takes the else branch
                // with scale 1920/480 = 4 and offsetX (2560 − 1080)/2 = 740, so source x 320 lands
                // at 4·320 − 740 = 540, the view's centre.
                if (dstRatio > srcRatio) {
                    scale = dstWidth / srcWidth;
                    offsetY = ((dstWidth / srcRatio) - dstHeight) / 2f;
                } else {
                    scale = dstHeight / srcHeight;
                    offsetX = ((dstHeight * srcRatio) - dstWidth) / 2f;
                }

                this.scale = scale;
                this.offsetX = offsetX;
                this.offsetY = offsetY;

                Matrix matrix = this.matrix;
                matrix.reset();

                // The matrix holds the same mapping: scale first, then shift by the negative
                // offsets.
                matrix.setScale(this.scale, this.scale);
                matrix.postTranslate(-this.offsetX, -this.offsetY);
                this.matrixDirty = false;
            }
        }

        @Override
        public final void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            synchronized (this.graphicsLock) {

                // Done under the lock so the mapping and the box list stay consistent within one
                // frame.
                updateMatrix();

                for (Object graphic : this.graphics) {
                    ((OverlayGraphic) graphic).draw(canvas);
                }

            }

        }
    }



    /**
     * One detected barcode's box, filled with the overlay colour.
     */
    public static class OverlayGraphic {

        public final OverlayView view;
        public final com.google.mlkit.vision.barcode.common.Barcode result;
        public final Paint paint;

        public OverlayGraphic(OverlayView view, com.google.mlkit.vision.barcode.common.Barcode result) {

            this.view = view;
            this.result = result;

            Paint paint = new Paint();
            paint.setColor(view.color);
            paint.setStyle(Paint.Style.FILL);
            this.paint = paint;
        }

        public final void draw(Canvas canvas) {

            com.google.mlkit.vision.barcode.common.Barcode result = this.result;
            if (result == null) {
                return;
            }

            // getBoundingBox is in the analysed image's coordinates; the view's scale and offsets
            // from updateMatrix bring it to view pixels.
            RectF boundingBox = new RectF(result.getBoundingBox());

            OverlayView view = this.view;
            float x0 = boundingBox.left * view.scale - view.offsetX;
            float x1 = boundingBox.right * view.scale - view.offsetX;
            // left and right take the smaller and larger mapped edge so left never exceeds right;
            // top and bottom are mapped as they are.
            boundingBox.left = Math.min(x0, x1);
            boundingBox.right = Math.max(x0, x1);
            boundingBox.top = boundingBox.top * view.scale - view.offsetY;
            boundingBox.bottom = boundingBox.bottom * view.scale - view.offsetY;

            float cornerRadius = view.cornerRadius;
            Paint paint = this.paint;
            // A positive radius rounds the corners; zero or less draws a plain rectangle.
            if (0f < cornerRadius) {
                canvas.drawRoundRect(boundingBox, cornerRadius, cornerRadius, paint);
            } else {
                canvas.drawRect(boundingBox, paint);
            }
        }

    }

    // 読み取り結果を枠として描画し、JavaScriptへ通知する
    public final void sendResults(List results) {

        // Each result is added to the overlay and to the event payload. The analyzer clears the
        // boxes before each frame's results arrive.
        ArrayList array = new ArrayList();
        for (com.google.mlkit.vision.barcode.common.Barcode result : (List<com.google.mlkit.vision.barcode.common.Barcode>) results) {
            synchronized (this.overlayLock) {
                OverlayView overlayView = this.overlayView;
                if (overlayView != null) {
                    overlayView.addGraphic(new OverlayGraphic(overlayView, result));
                }
            }

            // Each entry becomes a map holding a numeric format and, as text, the raw value as ML
            // Kit returns it.
            HashMap element = new HashMap();

            int format = 0;

            String value = result.getRawValue();

            // Each listed getFormat() value is a single bit mapped to a code from 1 to 13; any other
            // value, including combined bits, leaves format 0.
            switch (result.getFormat()) {
                case 1:
                    format = 5;
                    break;
                case 2:
                    format = 3;
                    break;
                case 4:
                    format = 4;
                    break;
                case 8:
                    format = 2;
                    break;
                case 16:
                    format = 6;
                    break;
                case 32:
                    format = 8;
                    break;
                case 64:
                    format = 7;
                    break;
                case 128:
                    format = 9;
                    break;
                case 512:
                    format = 12;
                    break;
                case 256:
                    format = 11;
                    break;
                case 1024:
                    format = 13;
                    break;
                case 2048:
                    format = 10;
                    break;
                case 4096:
                    format = 1;
                    break;
            }



            element.put("format", format); //Formatは0-13までで対応している
            element.put("text", value);
            array.add(element);
        }


        // Sent once per call, even for an empty list, as one array argument of maps that
        // invokeEvent serialises with toJSONString.
        invokeEvent("onScanResult", array);
    }



    // プレビューの停止,スキャナーの削除,バーコード矩形の削除
    public final void releaseResources() {

        // Runs on the UI thread, as shutdown ensures. The camera reference is only dropped here;
        // unbindAll on the provider detaches every bound use case.
        Camera camera = this.camera;
        if (camera != null) {
            this.camera = null;
        }

        ProcessCameraProvider cameraProvider = this.cameraProvider;
        if (cameraProvider != null) {

            cameraProvider.unbindAll();
            this.cameraProvider = null;
        }


        ViewGroup container = null;

        // Without a live bridge the host layout cannot be reached, so the fields below are cleared
        // without removing the views.
        ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        if (bridge != null) {
            container = bridge.host.rootLayout;
        }

        synchronized (this.overlayLock) {
            OverlayView overlayView = this.overlayView;
            if (overlayView != null) {
                // Clearing the boxes also requests a redraw before the view is removed.
                overlayView.clearGraphics();

                if (container != null) {
                    container.removeView(overlayView);
                }
                this.overlayView = null;
            }

        }

        PreviewView previewView = this.previewView;
        if (previewView != null) {
            if (container != null) {
                container.removeView(previewView);
            }
            this.previewView = null;
        }

    }

    /**
     * Pinch handler that scales the camera's zoom ratio.
     */
    static class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public final Barcode barcode;
        public final Executor executor;

        public PinchZoomListener( //拡大のための設定
                Barcode barcode, Executor executor) {

            super();

            this.barcode = barcode;
            this.executor = executor;
        }

        // 2本指でのピンチイン・アウトを許可するジェスチャーの実装.
        @Override
        public final boolean onScale(ScaleGestureDetector detector) {

            Barcode barcode = this.barcode;
            Camera camera = barcode.camera;

            if (camera != null) {
                ZoomState state = camera.getCameraInfo().getZoomState().getValue();
                if (state != null) {
                    // Zoom compounds each gesture step; a current ratio of 2.0 with a scale factor
                    // of 1.1 asks for 2.2.
                    float ratio = state.getZoomRatio() * detector.getScaleFactor();

                    barcode.camera.getCameraControl().setZoomRatio(ratio).addListener(new NoOpListener(0),this.executor);
                }
            }

            // Returning true makes the detector measure the next factor from this step.
            return true;
        }

        public static final int defaultValue =0;

    }

    static class TapFocusListener extends GestureDetector.SimpleOnGestureListener {

        public final Barcode barcode;
        public final Executor executor;

        public TapFocusListener(
                Barcode barcode, Executor executor) {

            super();

            this.barcode = barcode;
            this.executor = executor;
        }

        // 1回限りのタッチの検知を提供するリスナ
        @Override
        public final boolean onSingleTapUp(MotionEvent e) {

            Barcode barcode = this.barcode;
            if (barcode.camera != null) {
                // previewView is read without a check, so it must be set whenever camera is.
                MeteringPointFactory factory = barcode.previewView.getMeteringPointFactory();
                float X = e.getX();
                float Y = e.getY();

                // タップ位置を変換行列でカメラ側の座標に変換する.
                MeteringPoint meteringPoint = factory.createPoint(X, Y);
                FocusMeteringAction meteringAction = new FocusMeteringAction.Builder(meteringPoint).build();
                barcode.camera.getCameraControl().startFocusAndMetering(meteringAction).addListener(new NoOpListener(1), this.executor);
            }
            // true marks the tap as consumed.
            return true;
        }

        public static final int defaultValue =0;
    }
}
