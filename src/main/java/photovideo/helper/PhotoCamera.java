/*
 * Runs a still-photo camera screen. It binds a CameraX preview and image capture to the activity,
 * picks the lens from the question's camera setting and the cameras present, and returns the saved
 * file path or an error through the activity result. Construction starts the camera at once, so
 * the views in photoUi must already exist. bindCamera is called by startCamera and again by
 * switchCamera, and it rebuilds zoom handling for the newly bound camera. The zoom slider is kept
 * in tenths of the zoom ratio. Pinch, the zoom buttons and the slider all set the zoom, and
 * zoomHandler fades the controls after a pause.
 */
package photovideo.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import photovideo.QuestionModel;

public class PhotoCamera {
    private final PhotoUi photoUi;
    private final AppCompatActivity activity;
    private final PreviewView previewView;
    private final ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageCapture imageCapture;
    /**
     * Starts on the back lens unless startCamera picks otherwise. switchCamera flips it, and
     * takePhoto reads it to decide mirroring.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Set by takePhoto and not cleared in this class, so after the first capture attempt
     * switchCamera does nothing.
     */
    private boolean takingPhoto = false;
    /**
     * Assumed true until checked, so a hasCamera call that throws leaves that camera counted as
     * present.
     */
    private boolean hasFrontCamera = true, hasBackCamera = true;
    public boolean enableFlash = false;
    private final QuestionModel question;
    private ScaleGestureDetector scaleGestureDetector;
    private float maxZoomRatio, minZoomRatio;
    /**
     * The previous pinch scale factor. 0 marks that the last event was a direction reset, and 1 is
     * the state after construction or a switch.
     */
    private float lastScaleFactor = 1f;
    /**
     * Created on the constructing thread's looper, where the fade Runnables then run.
     */
    Handler zoomHandler;

    public PhotoCamera(AppCompatActivity activity, QuestionModel question, PreviewView previewView, PhotoUi photoUi) {
        this.activity = activity;
        this.question = question;
        this.previewView = previewView;
        this.photoUi = photoUi;
        zoomHandler = new Handler();

        // A single background thread that receives the capture callbacks, so finishActivity is
        // also called from it.
        cameraExecutor = Executors.newSingleThreadExecutor();
        startCamera();
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        try {
            preview = new Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build();
            // get() blocks until the provider is ready, so setup runs synchronously inside the
            // constructor. An ExecutionException or InterruptedException is only printed and
            // leaves the camera unbound.
            cameraProvider = cameraProviderFuture.get();
            try {
                hasFrontCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                hasBackCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no camera, setup stops once finish is requested, since binding would throw.
            if (!hasFrontCamera && !hasBackCamera) {
                finishActivity(Activity.RESULT_CANCELED, "No camera found.");
                return;
            }
            // "allow_changing" shows the switch button only when both lenses exist; otherwise it
            // takes whichever lens is present. A value matching no case keeps the back lens.
            switch (question.getCamera()) {
                case "allow_changing":
                    if (hasFrontCamera && hasBackCamera) {
                        photoUi.btnSwitchCamera.setVisibility(View.VISIBLE);
                    } else {
                        lensFacing = hasBackCamera ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
                    }
                    break;
                case "use_front":
                    // Falls back to the back lens when there is no front one. The case with no
                    // camera at all has already returned.
                    lensFacing = !hasFrontCamera ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
                    break;
                case "use_back":
                    lensFacing = hasBackCamera ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
                    break;
            }

            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            // Built once and reused by every rebind, so a flash mode set on it carries over a
            // camera switch.
            imageCapture = new ImageCapture.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();
            bindCamera();
        }
        catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindCamera() {
        final CameraSelector cameraSelector = new CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build();
        // Ties the camera to the activity's lifecycle. switchCamera unbinds everything before
        // calling this again because the same preview and imageCapture objects are reused.
        final Camera camera = cameraProvider.bindToLifecycle(activity, cameraSelector, preview, imageCapture);

        boolean hasFlash = camera.getCameraInfo().hasFlashUnit();
        photoUi.btnFlash.setVisibility(hasFlash ? View.VISIBLE : View.GONE);
        maxZoomRatio = camera.getCameraInfo().getZoomState().getValue().getMaxZoomRatio();
        // The slider works in tenths of the camera's own range, so max 7.9 gives 79 and 7.95 gives
        // 79.5; the same for the minimum.
        photoUi.seekZoom.setValueTo(maxZoomRatio * 10);
        minZoomRatio = camera.getCameraInfo().getZoomState().getValue().getMinZoomRatio();
        photoUi.seekZoom.setValueFrom(minZoomRatio * 10);

        scaleGestureDetector = new ScaleGestureDetector(previewView.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With no zoom state there is no zoom change. Returning false tells the detector
                // the event was not handled, so it keeps accumulating movement.
                if (camera.getCameraInfo().getZoomState().getValue() == null)
                    return false;
                final float currentZoomRatio = camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
                final float scaleFactor = detector.getScaleFactor();
                // An event whose factor differs in sign from the previous one only sets
                // lastScaleFactor to 0 and is skipped. With lastScaleFactor at 0, the next event
                // always zooms.
                if (lastScaleFactor != 0f && (Math.signum(scaleFactor) != Math.signum(lastScaleFactor))) {
                    // Handle direction change here
                    lastScaleFactor = 0f;
                } else {
                    // Multiplies the current ratio by the factor and clamps it to the camera's
                    // range. For example, 2.0 × 1.1 gives 2.2, while with a maximum of 8.0 a
                    // product of 9.0 is cut to 8.0.
                    camera.getCameraControl().setZoomRatio(Math.max(minZoomRatio, Math.min(currentZoomRatio * scaleFactor, maxZoomRatio)));
                    lastScaleFactor = scaleFactor;
                }
                // Keeps the slider in step with the camera's reported ratio, in tenths: a ratio of
                // 2.2 shows as 22.
                photoUi.seekZoom.setValue(camera.getCameraInfo().getZoomState().getValue().getZoomRatio() * 10);
                return true;
            }

            @Override
            public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                hideZoomControls();
            }
        });
        // Every touch on the preview is consumed and fed to the pinch detector. performClick keeps
        // accessibility click handling informed, which is why the lint warning is suppressed.
        previewView.setOnTouchListener((v, event) -> {
            v.performClick();
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });

        // setOnClickListener replaces the listener from an earlier bind, so rebinding does not
        // stack handlers. One press adds 10 tenths, or 1.0 ratio: slider 25 becomes 35 and the
        // zoom 3.5. Past the top, both go to the maximum.
        photoUi.tvZoomIn.setOnClickListener(v -> {
            showZoomControls();
            final float ratio = photoUi.seekZoom.getValue() + 10;
            if (ratio <= photoUi.seekZoom.getValueTo()) {
                photoUi.seekZoom.setValue(ratio);
                camera.getCameraControl().setZoomRatio(ratio / 10);
            } else {
                photoUi.seekZoom.setValue(photoUi.seekZoom.getValueTo());
                camera.getCameraControl().setZoomRatio(maxZoomRatio);
            }
            hideZoomControls();
        });
        photoUi.tvZoomOut.setOnClickListener(v -> {
            showZoomControls();
            // The mirror of zoom in: slider 35 becomes 25 and the zoom 2.5. Below the bottom, both
            // go to the minimum.
            final float ratio = photoUi.seekZoom.getValue() - 10;
            if (ratio >= photoUi.seekZoom.getValueFrom()) {
                photoUi.seekZoom.setValue(ratio);
                camera.getCameraControl().setZoomRatio(ratio / 10);
            } else {
                photoUi.seekZoom.setValue(photoUi.seekZoom.getValueFrom());
                camera.getCameraControl().setZoomRatio(minZoomRatio);
            }
            hideZoomControls();
        });

        // Only the bound camera's listener stays, so a switch leaves none for the unbound one.
        photoUi.seekZoom.clearOnChangeListeners();
        photoUi.seekZoom.addOnChangeListener((slider, value, fromUser) -> {
            showZoomControls();
            // Slider values are tenths, so 47 sets a ratio of 4.7.
            camera.getCameraControl().setZoomRatio(value / 10);
            hideZoomControls();
        });

        // Starts the fade timer, so the controls hide two seconds after binding unless they are
        // used.
        hideZoomControls();
    }

    public void takePhoto() {
        takingPhoto = true;
        final File photoFile = FileUtils.createOutputImageFile(activity, question.getAppName());
        // If the file cannot be created, no capture starts and the activity stays open.
        if (photoFile != null) {
            final ImageCapture.Metadata metadata = new ImageCapture.Metadata();
            // Mirror images taken with the front camera
            metadata.setReversedHorizontal(lensFacing == CameraSelector.LENS_FACING_FRONT);
            final ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
                    .setMetadata(metadata)
                    .build();
            // On success the activity finishes with the file path; on failure it finishes with the
            // error message.
            imageCapture.takePicture(outputFileOptions, cameraExecutor,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull final ImageCapture.OutputFileResults outputFileResults) {
                        finishActivity(Activity.RESULT_OK, photoFile.getPath());
                    }

                    @Override
                    public void onError(@NonNull final ImageCaptureException error) {
                        error.printStackTrace();
                        finishActivity(Activity.RESULT_CANCELED, error.getLocalizedMessage());
                    }
                }
            );
        }
    }

    public void toggleFlash() {
        enableFlash = !enableFlash;
        // The flag flips even if imageCapture does not exist yet. The mode is set on the one
        // ImageCapture that every rebind reuses, so it survives switchCamera.
        if (imageCapture != null) {
            imageCapture.setFlashMode(enableFlash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);
        }
    }

    public void switchCamera() {
        if (takingPhoto) {
            return;
        }
        cameraProvider.unbindAll();
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            lensFacing = CameraSelector.LENS_FACING_FRONT;
        } else {
            lensFacing = CameraSelector.LENS_FACING_BACK;
        }
        // Resets the slider to 10, a ratio of 1.0, and resets pinch tracking before the other lens
        // is bound.
        photoUi.seekZoom.setValue(10);
        lastScaleFactor = 1f;
        bindCamera();
    }

    /**
     * RESULT_OK stores output under "image" and RESULT_CANCELED stores it under "error". Any other
     * code returns an Intent with no extras. This is called from startCamera and from the capture
     * callbacks.
     */
    public void finishActivity(int resultCode, String output) {
        final Intent result = new Intent();
        if (resultCode == Activity.RESULT_OK) {
            result.putExtra("image", output);
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            result.putExtra("error", output);
        }
        activity.setResult(resultCode, result);
        activity.finish();
    }

    public void onDestroy() {
        // Stops the capture thread from taking new tasks; a capture already running may still
        // finish and call finishActivity.
        cameraExecutor.shutdown();
    }

    private void showZoomControls() {
        // A Runnable posted by hideZoomControls is a message with what 0, so this drops the fades
        // still queued.
        zoomHandler.removeMessages(0);
        // A zero duration shows the controls at full opacity at once.
        photoUi.llZoomControl.animate().alpha(1f).setDuration(0);
    }

    private void hideZoomControls() {
        // Queues a fade two seconds from now; showZoomControls drops it if the controls are used
        // again first.
        zoomHandler.postDelayed(() ->
                photoUi.llZoomControl.animate().alpha(0f).setDuration(500)
        , 2000);
    }

}
