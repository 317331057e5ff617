// Stand-in for CameraX (androidx.camera is served by no registry): sets a camera's zoom.
package androidx.camera.core;

public class CameraControl {
    private final CameraInfo cameraInfo;

    CameraControl(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    /**
     * Clamps the ratio to the camera's range, e.g. 9 on a camera with max 7.9 gives 7.9.
     */
    public void setZoomRatio(float ratio) {
        final ZoomState state = cameraInfo.zoomState.getValue();
        // CameraX fails out-of-range ratios rather than clamping them.
        final float clamped = Math.max(state.getMinZoomRatio(), Math.min(ratio, state.getMaxZoomRatio()));
        cameraInfo.zoomState.setValue(new ZoomState(clamped, state.getMinZoomRatio(), state.getMaxZoomRatio()));
    }
}
