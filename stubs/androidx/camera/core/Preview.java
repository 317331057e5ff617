// Stand-in for CameraX (androidx.camera is served by no registry): the preview use case; it shows
// no frames.
package androidx.camera.core;

public class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public interface SurfaceProvider {
    }

    public static class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            // No frames are shown, so the ratio is not kept.
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
