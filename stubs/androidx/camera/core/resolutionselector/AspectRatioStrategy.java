// Stand-in for CameraX's androidx.camera.core.resolutionselector.AspectRatioStrategy. (The
// stand-in camera's frames are its pictures as they are.)
package androidx.camera.core.resolutionselector;

public final class AspectRatioStrategy {

    public static final AspectRatioStrategy RATIO_4_3_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy();

    private AspectRatioStrategy() {
    }
}
