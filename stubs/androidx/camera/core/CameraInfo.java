// Stand-in for CameraX (androidx.camera is served by no registry): what a camera reports, its
// flash unit and its zoom state.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class CameraInfo {
    private final boolean hasFlashUnit;
    final MutableLiveData<ZoomState> zoomState;

    CameraInfo(boolean hasFlashUnit, float maxZoomRatio) {
        this.hasFlashUnit = hasFlashUnit;
        // A camera starts unzoomed; the minimum ratio is 1.
        this.zoomState = new MutableLiveData<>(new ZoomState(1f, 1f, maxZoomRatio));
    }

    public boolean hasFlashUnit() {
        return hasFlashUnit;
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
