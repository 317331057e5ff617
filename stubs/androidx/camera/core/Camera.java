// Stand-in for CameraX (androidx.camera is served by no registry): one device camera, as
// ProcessCameraProvider reads it from Android's CameraManager.
package androidx.camera.core;

public class Camera {
    private final CameraInfo cameraInfo;
    private final CameraControl cameraControl;

    public Camera(boolean hasFlashUnit, float maxZoomRatio) {
        cameraInfo = new CameraInfo(hasFlashUnit, maxZoomRatio);
        cameraControl = new CameraControl(cameraInfo);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
