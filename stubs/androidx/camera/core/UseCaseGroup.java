// Stand-in for CameraX's androidx.camera.core.UseCaseGroup: the use cases bound together.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class UseCaseGroup {

    private final List<UseCase> useCases;

    UseCaseGroup(List<UseCase> useCases) {
        this.useCases = useCases;
    }

    public List<UseCase> getUseCases() {
        return useCases;
    }

    public static final class Builder {
        private final List<UseCase> useCases = new ArrayList<>();

        public Builder addUseCase(UseCase useCase) {
            useCases.add(useCase);
            return this;
        }

        public Builder setViewPort(ViewPort viewPort) {
            return this;
        }

        public UseCaseGroup build() {
            return new UseCaseGroup(new ArrayList<>(useCases));
        }
    }
}
