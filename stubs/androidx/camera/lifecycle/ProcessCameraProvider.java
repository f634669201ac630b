// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: binds the stand-in back
// camera (androidx.camera.core.Camera) to a lifecycle owner until unbindAll or the owner's end.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<Camera> cameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /** Call on the main thread. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        Camera camera = new Camera(group);
        synchronized (cameras) {
            cameras.add(camera);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                camera.close();
                synchronized (cameras) {
                    cameras.remove(camera);
                }
            }
        });
        return camera;
    }

    public void unbindAll() {
        synchronized (cameras) {
            for (Camera camera : cameras) {
                camera.close();
            }
            cameras.clear();
        }
    }
}
