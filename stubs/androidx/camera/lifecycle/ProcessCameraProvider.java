// Stand-in for CameraX (androidx.camera is served by no registry): the cameras of Android's
// CameraManager (lens facing, flash, max digital zoom), bound one at a time to use cases.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Cameras are read once, when the provider is built, so the future from getInstance is done before
 * it returns; unlike CameraX, bindings ignore the lifecycle owner and last until unbindAll.
 */
public class ProcessCameraProvider {
    /**
     * The first camera of each lens facing; each keeps its own zoom state while this provider lives.
     */
    private final Map<Integer, Camera> cameras = new HashMap<>();
    private final List<UseCase> boundUseCases = new ArrayList<>();

    private ProcessCameraProvider(Context context) throws CameraAccessException {
        final CameraManager cameraManager = context.getSystemService(CameraManager.class);
        for (String id : cameraManager.getCameraIdList()) {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            final Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            final Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (lensFacing != null && !cameras.containsKey(lensFacing)) {
                cameras.put(lensFacing, new Camera(Boolean.TRUE.equals(flash), maxZoom != null ? maxZoom : 1f));
            }
        }
    }

    /**
     * Already completed: holds the provider, or the CameraAccessException as its failure.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        try {
            return new DoneFuture(new ProcessCameraProvider(context), null);
        } catch (CameraAccessException e) {
            return new DoneFuture(null, e);
        }
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        return cameras.containsKey(cameraSelector.getLensFacing());
    }

    /**
     * The lifecycle owner is unused, so the use cases stay bound when it is destroyed, whereas
     * CameraX unbinds them then; binding the same use case twice adds it to the list twice.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        final Camera camera = cameras.get(cameraSelector.getLensFacing());
        if (camera == null) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        for (UseCase useCase : useCases) {
            useCase.setCamera(camera);
            boundUseCases.add(useCase);
        }
        return camera;
    }

    public void unbindAll() {
        for (UseCase useCase : boundUseCases) {
            useCase.setCamera(null);
        }
        boundUseCases.clear();
    }

    private static class DoneFuture implements ListenableFuture<ProcessCameraProvider> {
        private final ProcessCameraProvider value;
        private final Exception failure;

        DoneFuture(ProcessCameraProvider value, Exception failure) {
            this.value = value;
            this.failure = failure;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public ProcessCameraProvider get() throws ExecutionException {
            if (failure != null) {
                throw new ExecutionException(failure);
            }
            return value;
        }

        @Override
        public ProcessCameraProvider get(long timeout, TimeUnit unit) throws ExecutionException {
            return get();
        }
    }
}
