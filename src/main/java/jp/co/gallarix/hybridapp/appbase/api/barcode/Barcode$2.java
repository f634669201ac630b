package jp.co.gallarix.hybridapp.appbase.api.barcode;

import A.C_2;
import A.f0_2;
import A.g0_2;

import O.b_2;

import P.n_2;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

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
            g0_2 factory = barcode.previewView.getMeteringPointFactory();
            float X = e.getX();
            float Y = e.getY();

            // タップ位置を変換行列でカメラ側の座標に変換する.
            n_2 matrixFactory = (n_2) factory;
            float[] coordinates = {X, Y};
            PointF point;
            // The matrix is read under the factory's own monitor. With no matrix yet, the fixed
            // point n_2.c is used instead of the tap.
            synchronized (matrixFactory) {
                Matrix matrix = matrixFactory.b;
                if (matrix == null) {
                    point = n_2.c;
                } else {
                    // mapPoints overwrites coordinates in place with the mapped point.
                    matrix.mapPoints(coordinates);
                    point = new PointF(coordinates[0], coordinates[1]);
                }
            }

            float pointX = point.x;
            float pointY = point.y;

            f0_2 meteringPoint = new f0_2();
            meteringPoint.a = pointX;
            meteringPoint.b = pointY;
            meteringPoint.c = 0.15f;
            final C_2 action = new C_2(meteringPoint);

            C_2 _meteringAction = new C_2(action);
            b_2 _camera = barcode.camera;
            _camera.I.V.g(_meteringAction).a(new StaticInitTask(1), this.executor);
        }
        // Returning true consumes the tap.
        return true;
    }

    public static final int defaultValue =0;
}
