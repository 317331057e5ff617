// Stand-in for CameraX (androidx.camera is served by no registry): the still-capture use case; a
// capture writes a plain black 16:9 PNG frame into the requested file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Flash mode is only stored, and the metadata's reversedHorizontal is never applied to the frame,
 * whereas CameraX fires the flash and mirrors the saved image.
 */
public class ImageCapture extends UseCase {
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private int flashMode = FLASH_MODE_OFF;

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    /**
     * Writes the frame and calls back on the executor; without a bound camera it calls onError.
     */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        final Camera boundCamera = camera;
        executor.execute(() -> {
            if (boundCamera == null) {
                callback.onError(new ImageCaptureException("Not bound to a valid Camera", null));
                return;
            }
            final Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLACK);
            try (FileOutputStream out = new FileOutputStream(outputFileOptions.file)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                callback.onError(new ImageCaptureException("Cannot save capture result to specified location", e));
                return;
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class Metadata {
        private boolean reversedHorizontal;

        public void setReversedHorizontal(boolean reversedHorizontal) {
            this.reversedHorizontal = reversedHorizontal;
        }
    }

    public static class OutputFileOptions {
        final File file;
        final Metadata metadata;

        OutputFileOptions(File file, Metadata metadata) {
            this.file = file;
            this.metadata = metadata;
        }

        public static class Builder {
            private final File file;
            private Metadata metadata = new Metadata();

            public Builder(File file) {
                this.file = file;
            }

            public Builder setMetadata(Metadata metadata) {
                this.metadata = metadata;
                return this;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file, metadata);
            }
        }
    }

    public static class OutputFileResults {
    }

    public static class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            // The frame written is always 16:9, so the ratio is not kept.
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
