/*
 * Holds two image buttons, two text views, a Material slider and a linear layout together as one
 * object, storing each constructor argument in a field.
 */
package photovideo.helper;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

public class PhotoUi {
    /**
     * Fields are package-private, so classes in photovideo.helper read them directly.
     */
    ImageButton btnSwitchCamera, btnFlash;
    TextView tvZoomOut, tvZoomIn;
    Slider seekZoom;
    LinearLayout llZoomControl;

    public PhotoUi(ImageButton btnSwitchCamera, ImageButton btnFlash,
                   TextView tvZoomOut, TextView tvZoomIn, Slider seekZoom,
                   LinearLayout llZoomControl) {
        // Arguments are stored as given, with no null checks.
        this.btnSwitchCamera = btnSwitchCamera;
        this.btnFlash = btnFlash;
        this.tvZoomOut = tvZoomOut;
        this.tvZoomIn = tvZoomIn;
        this.seekZoom = seekZoom;
        this.llZoomControl = llZoomControl;
    }
}
