package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.camera.core.Camera;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;

import java.util.concurrent.Executor;

/**
 * Tap handler that turns a touch on the preview into a metering action on the camera.
 */
class Barcode$2 extends GestureDetector.SimpleOnGestureListener {

    public final Barcode barcode;
    public final Executor executor;

    public Barcode$2(
            Barcode barcode, Executor executor) {

        super();

        this.barcode = barcode;
        this.executor = executor;
    }

    // 1回限りのタッチの検知を提供するリスナ
    @Override
    public final boolean onSingleTapUp(MotionEvent e) {

        Barcode barcode = this.barcode;
        // Relies on previewView being set whenever camera is.
        if (barcode.camera != null) {
            MeteringPointFactory factory = barcode.previewView.getMeteringPointFactory();
            float X = e.getX();
            float Y = e.getY();

            // タップ位置を変換行列でカメラ側の座標に変換する.
            MeteringPoint meteringPoint = factory.createPoint(X, Y);
            FocusMeteringAction _meteringAction = new FocusMeteringAction.Builder(meteringPoint).build();
            Camera _camera = barcode.camera;
            _camera.getCameraControl().startFocusAndMetering(_meteringAction).addListener(new StaticInitTask(1), this.executor);
        }
        // Returning true consumes the tap.
        return true;
    }

    public static final int defaultValue =0;
}
