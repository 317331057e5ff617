package com.lanvaria.IdentityVault;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evrimex.connect.R;

/**
 * Full-screen dialog that covers the app with a plain view in the splash colour while the app is
 * shown in the recent apps.
 */
public class PrivacyScreenDialog extends Dialog {
  public PrivacyScreenDialog(Context context) {
    // The full-screen theme without a title lets the plain cover hide the whole window.
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    View cover = new View(context);
    cover.setBackgroundColor(ContextCompat.getColor(context, R.color.cdv_splashscreen_background));
    setContentView(cover);
  }
}
