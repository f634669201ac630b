// Stand-in for CameraX's androidx.camera.core.FocusMeteringResult: what a focus action gives.
package androidx.camera.core;

public final class FocusMeteringResult {

    FocusMeteringResult() {
    }
}
