// Stand-in for CameraX (androidx.camera is served by no registry): a failed capture.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    /**
     * Unlike CameraX, no capture error code is carried.
     */
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
