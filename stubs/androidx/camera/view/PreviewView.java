// Stand-in for CameraX's androidx.camera.view.PreviewView: shows the camera's pictures (filling
// the view, centred, the overflow cropped), gives the view port of its size and turns points of
// the view into metering points.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Rational;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ViewPort;

public final class PreviewView extends FrameLayout {

    public enum ScaleType {
        FILL_CENTER(ImageView.ScaleType.CENTER_CROP);

        final ImageView.ScaleType imageScaleType;

        ScaleType(ImageView.ScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
        }
    }

    private final ImageView pictureView;

    public PreviewView(Context context) {
        super(context);
        pictureView = new ImageView(context);
        pictureView.setScaleType(ScaleType.FILL_CENTER.imageScaleType);
        addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScaleType(ScaleType scaleType) {
        pictureView.setScaleType(scaleType.imageScaleType);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return (Bitmap picture) -> post(() -> pictureView.setImageBitmap(picture));
    }

    /** Null until the view is laid out on a display. */
    public ViewPort getViewPort() {
        if (getDisplay() == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        return new ViewPort.Builder(new Rational(getWidth(), getHeight()), getDisplay().getRotation()).build();
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new SurfaceOrientedMeteringPointFactory(getWidth(), getHeight());
    }
}
