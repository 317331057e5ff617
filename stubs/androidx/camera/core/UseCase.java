// Stand-in for CameraX (androidx.camera is served by no registry): what can be bound to a camera.
package androidx.camera.core;

public abstract class UseCase {
    Camera camera;

    /**
     * Set by ProcessCameraProvider when it binds this use case, null when it unbinds it.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * The camera this use case is bound to, or null.
     */
    public Camera getCamera() {
        return camera;
    }
}
