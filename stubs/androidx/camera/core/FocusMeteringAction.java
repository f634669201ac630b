// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction: focus and meter on a point.
package androidx.camera.core;

public final class FocusMeteringAction {

    public static final class Builder {
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
