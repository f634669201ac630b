// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction: focus and meter on a point.
package androidx.camera.core;

public final class FocusMeteringAction {

    final MeteringPoint point;

    FocusMeteringAction(MeteringPoint point) {
        this.point = point;
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
