/*
 * Connects the capture layout to a PhotoCamera built from the question passed in the intent. The
 * shutter button takes a photo, the flash button toggles flash and then redraws its icon from the
 * camera's enableFlash, and the switch button changes camera. The zoom views reach PhotoCamera
 * through PhotoUi.
 */
package photovideo;

import android.os.Bundle;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.evrimex.connect.R;

import photovideo.helper.PhotoCamera;
import photovideo.helper.PhotoUi;

/**
 * The photo capture screen: a preview, the shutter, flash and switch buttons and the zoom
 * controls; PhotoCamera sets the result and finishes it.
 */
public class CaptureActivity extends AppCompatActivity {
    private PhotoCamera photoCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        // PhotoVideoPlugin puts the question under this extra; without it the value is null.
        final QuestionModel question = (QuestionModel) getIntent().getSerializableExtra("question");
        final ImageButton btnFlash = findViewById(R.id.btnFlash);
        final ImageButton btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        final PhotoUi photoUi = new PhotoUi(btnSwitchCamera, btnFlash,
                findViewById(R.id.tvZoomOut), findViewById(R.id.tvZoomIn),
                findViewById(R.id.seekZoom), findViewById(R.id.llZoomControl));
        photoCamera = new PhotoCamera(this, question, findViewById(R.id.viewFinder), photoUi);

        findViewById(R.id.ivCapture).setOnClickListener(v -> photoCamera.takePhoto());
        btnFlash.setOnClickListener(v -> {
            photoCamera.toggleFlash();
            // The icon is chosen after toggleFlash, so it shows the new state.
            btnFlash.setImageResource(photoCamera.enableFlash ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
        });
        btnSwitchCamera.setOnClickListener(v -> photoCamera.switchCamera());
    }

    @Override
    protected void onDestroy() {
        // PhotoCamera's own cleanup runs before the activity's teardown.
        photoCamera.onDestroy();
        super.onDestroy();
    }
}
