// Stand-in for CameraX (androidx.camera is served by no registry): the aspect ratio constant
// PhotoCamera asks for.
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
