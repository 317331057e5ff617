/*
 * Exposes the Device queries to Cordova JavaScript through action names in execute, and each
 * handler sends exactly one result with keepCallback off. It also runs a privacy screen: when
 * hiding is enabled, a close-system-dialogs broadcast for recents or home shows a
 * PrivacyScreenDialog, onPause sets FLAG_SECURE, and onResume dismisses the dialog. A second
 * receiver clears the lockout state when the fingerprint lockout-reset broadcast arrives.
 * showBiometricPrompt starts a separate activity and keeps the caller's callback until
 * onActivityResult answers it.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicePlugin extends CordovaPlugin {
  private static final String TAG = "DevicePlugin";
  /**
   * Used to match the prompt activity's result in onActivityResult.
   */
  private static final int REQUEST_CODE_BIOMETRIC = 65500;
  /**
   * Set from the Device singleton in initialize; the receivers and lifecycle callbacks depend on
   * it being set.
   */
  private static Device device;
  /**
   * Callback of the pending prompt; a second showBiometricPrompt call before a result arrives
   * replaces it, so only the newest caller gets an answer.
   */
  private CallbackContext biometricCallbackContext;

  /**
   * The privacy dialog currently in use, or null; it is static, so all plugin instances share it.
   */
  private static PrivacyScreenDialog dialog;

  /**
   * Listens for the broadcast that a fingerprint lockout has been reset.
   */
  private static final String ACTION_LOCKOUT_RESET = "com.android.server.fingerprint.ACTION_LOCKOUT_RESET";
  /**
   * Only senders that hold this permission can deliver the reset broadcast to lockoutReceiver.
   */
  private static final String PERMISSION_RESET_FINGERPRINT_LOCKOUT = "android.permission.RESET_FINGERPRINT_LOCKOUT";
  private final BroadcastReceiver lockoutReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (ACTION_LOCKOUT_RESET.equals(intent.getAction())) {
        // Clear the lockout state
        device.clearBiometricsLock();
      }
    }
  };

  private static final String ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
  private final BroadcastReceiver recentAppsReceiver = new BroadcastReceiver() {

    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    final String SYSTEM_DIALOG_REASON_RECENT_APPS_XIAOMI = "fs_gesture";

    @Override
    public void onReceive(Context context, Intent intent) {
      // Runs only on API 31 and above or under gesture navigation; otherwise these broadcasts are
      // ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || usesGestureNavigation(context)) {
        if (ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
          String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
          if (reason != null) {
            // Any of the three listed reasons raises the privacy screen; every other reason is
            // ignored.
            switch (reason) {
              /**
               * Three button's navigation
               * android.intent.action.CLOSE_SYSTEM_DIALOG --> reason = recentapps and reason = homekey when recent application  is open or on home.
               *
               * Gesture navigation
               * android.intent.action.CLOSE_SYSTEM_DIALOG --> reason = recentapps reason = homekey when recent application  is open or on home.
               * android.intent.action.CLOSE_SYSTEM_DIALOG --> reason = fs_gesture when open Mi pad
               */
              case SYSTEM_DIALOG_REASON_RECENT_APPS:
              case SYSTEM_DIALOG_REASON_HOME_KEY:
              case SYSTEM_DIALOG_REASON_RECENT_APPS_XIAOMI:
                onRecentAppsTriggered(true);
                break;
            }
          }
        }
      }
    }
  };

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    // Must run before the receivers are registered, because both receivers and the lifecycle
    // methods use device.
    device = Device.getInstance();

    // From API 33 on, an export flag is required, so the receivers are registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      cordova.getContext().registerReceiver(lockoutReceiver, new IntentFilter(ACTION_LOCKOUT_RESET), PERMISSION_RESET_FINGERPRINT_LOCKOUT, null, Context.RECEIVER_NOT_EXPORTED);
    } else {
      cordova.getContext().registerReceiver(lockoutReceiver, new IntentFilter(ACTION_LOCKOUT_RESET), PERMISSION_RESET_FINGERPRINT_LOCKOUT, null);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      cordova.getContext().registerReceiver(recentAppsReceiver, new IntentFilter(ACTION_CLOSE_SYSTEM_DIALOGS), null, null, Context.RECEIVER_NOT_EXPORTED);
    } else {
      cordova.getContext().registerReceiver(recentAppsReceiver, new IntentFilter(ACTION_CLOSE_SYSTEM_DIALOGS), null, null);
    }
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);

    if(device.isHideScreenOnBackgroundEnabled()){
      // FLAG_SECURE blanks the recents thumbnail and blocks screenshots while the app is in the
      // background.
      cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);

    // Removes any privacy dialog that was shown while leaving the app.
    onRecentAppsTriggered(false);

    // Under gesture navigation FLAG_SECURE is kept when hiding is enabled. Otherwise it is
    // cleared, so the flag is only in place from onPause until the next resume.
    if (usesGestureNavigation(cordova.getContext())) {
      if(device.isHideScreenOnBackgroundEnabled()){
        cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
      }
    } else {
      cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onDestroy() {
    // Dismisses the static dialog so it does not outlive the plugin.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }

    // Both receivers registered in initialize are unregistered from the context.
    cordova.getContext().unregisterReceiver(lockoutReceiver);
    cordova.getContext().unregisterReceiver(recentAppsReceiver);
    super.onDestroy();
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

    switch(action) {
      case "isSystemPasscodeSet":
        isSystemPasscodeSet(args, callbackContext);
        break;
      case "isBiometricsEnabled":
        isBiometricsEnabled(args, callbackContext);
        break;
      case "isBiometricsSupported":
        isBiometricsSupported(args, callbackContext);
        break;
      case "getAvailableHardware":
        getAvailableHardware(args, callbackContext);
        break;
      case "getBiometricStrengthLevel":
        getBiometricStrengthLevel(args, callbackContext);
        break;
      case "isBiometricsAllowed":
        isBiometricsAllowed(args, callbackContext);
        break;
      case "isHideScreenOnBackgroundEnabled":
        isHideScreenOnBackgroundEnabled(args, callbackContext);
        break;
      case "setHideScreenOnBackground":
        setHideScreenOnBackground(args, callbackContext);
        break;
      case "isLockedOutOfBiometrics":
        isLockedOutOfBiometrics(args, callbackContext);
        break;
      case "hasSecureHardware":
        hasSecureHardware(args, callbackContext);
        break;
      case "showBiometricPrompt":
        showBiometricPrompt(args, callbackContext);
        break;
      default:
        break;
    }

    // true is returned for every action; results go only through the callback.
    return true;
  }

  private void getAvailableHardware(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.getAvailableHardware(cordova.getActivity()));
  }

  private void isLockedOutOfBiometrics(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.isLockedOutOfBiometrics());
  }

  private void getBiometricStrengthLevel(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.getBiometricStrengthLevel(cordova.getActivity()));
  }

  private void isHideScreenOnBackgroundEnabled(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.isHideScreenOnBackgroundEnabled());
  }

  private void hasSecureHardware(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.hasSecureHardware(cordova.getContext()));
  }

  /**
   * Takes the first argument as a JSON object and passes it to the prompt activity as a string
   * extra. The activity is started on the UI thread, and its outcome comes back through
   * onActivityResult.
   */
  private void showBiometricPrompt(JSONArray args, CallbackContext callbackContext) {
    biometricCallbackContext = callbackContext;

    String promptConfig = null;
    try {
      promptConfig = args.getJSONObject(0).toString();
    } catch (JSONException e) {
      error(callbackContext, new DeviceError(e.getLocalizedMessage()));

      return;
    }

    // Copied into an effectively final local so the lambda can capture it.
    String finalPromptConfig = promptConfig;

    cordova.getActivity().runOnUiThread(() -> {
      Intent intent = new Intent(cordova.getActivity().getApplicationContext(), NonVaultBiometricPromptActivity.class);

      intent.putExtra("promptConfig", finalPromptConfig);

      cordova.startActivityForResult(this, intent, REQUEST_CODE_BIOMETRIC);
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUEST_CODE_BIOMETRIC) {
      if(resultCode == Activity.RESULT_OK) {
        success(biometricCallbackContext);
      }else {
        // A failed result must carry an "errorJson" extra; text that does not parse as JSON falls
        // back to a generic DeviceError.
        String errorJson = data.getStringExtra("errorJson");

        try {
          JSONObject errorObject = new JSONObject(errorJson);
          error(biometricCallbackContext, errorObject);
        } catch (JSONException e) {
          e.printStackTrace();
          System.out.println(errorJson);
          error(biometricCallbackContext, new DeviceError());
        }

      }
      // Cleared so that a later result cannot answer a call that has already finished.
      biometricCallbackContext = null;
    }
  }

  /**
   * Expects args [hideScreen, dimBackground], both booleans; if either is missing or is not a
   * boolean, the caller gets an error.
   */
  private void setHideScreenOnBackground(JSONArray args, CallbackContext callbackContext) {
    try {
      boolean hideScreenOnBackgroundEnabled = args.getBoolean(0);
      boolean dimBackgroundBehindBiometrics = args.getBoolean(1);
      device.setHideScreenOnBackgroundEnabled(hideScreenOnBackgroundEnabled, dimBackgroundBehindBiometrics);

      success(callbackContext);
    } catch(JSONException e) {
      DeviceError err = new DeviceError("could not parse boolean value for 'enabled'");
      error(callbackContext, err);
    }
  }

  private void isSystemPasscodeSet(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.isDevicePasscodeSet(cordova.getActivity()));
  }

  private void isBiometricsEnabled(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.isBiometricsEnabled(cordova.getActivity()));
  }

  private void isBiometricsSupported(JSONArray args, CallbackContext callbackContext) {
    success(callbackContext, device.isBiometricsSupported(cordova.getActivity()));
  }

  private void isBiometricsAllowed(JSONArray args, CallbackContext callbackContext) {
    // Replies "granted" without checking anything.
    success(callbackContext, "granted");
  }

  private void success(CallbackContext callbackContext, boolean successResponse) {
    PluginResult result = new PluginResult(PluginResult.Status.OK, successResponse);
    // keepCallback false frees the JavaScript callback after this single result; every success and
    // error overload does the same.
    result.setKeepCallback(false);
    callbackContext.sendPluginResult(result);
  }

  private void success(CallbackContext callbackContext, String successResponse) {
    PluginResult result = new PluginResult(PluginResult.Status.OK, successResponse);
    result.setKeepCallback(false);
    callbackContext.sendPluginResult(result);
  }

  private void success(CallbackContext callbackContext, JSONArray successResponse) {
    if(successResponse == null) {
      // A null array is sent as an empty array.
      successResponse = new JSONArray();
    }
    PluginResult result = new PluginResult(PluginResult.Status.OK, successResponse);
    result.setKeepCallback(false);
    callbackContext.sendPluginResult(result);
  }

  private void success(CallbackContext callbackContext) {
    // The cast selects the String constructor, so OK is sent with no payload.
    PluginResult result = new PluginResult(PluginResult.Status.OK,  (String)null);
    result.setKeepCallback(false);
    callbackContext.sendPluginResult(result);
  }

  private void error(CallbackContext callbackContext, DeviceError error) {
    // DeviceErrors.toJSON converts the error into the JSON object that JavaScript receives.
    JSONObject jsonError = DeviceErrors.toJSON(error);
    error(callbackContext, jsonError);
  }

  private void error(CallbackContext callbackContext, JSONObject error) {
    PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
    result.setKeepCallback(false);
    callbackContext.sendPluginResult(result);
  }

  /**
   * Reads the system integer resource config_navBarInteractionMode and treats 2 as gesture
   * navigation; if the resource is missing, the result is false.
   */
  private boolean usesGestureNavigation(Context context) {
    Resources resources = context.getResources();

    int resourceId = resources.getIdentifier("config_navBarInteractionMode",
      "integer", "android");

    if (resourceId > 0) {
      return resources.getInteger(resourceId) == 2;
    }
    return false;
  }

  /**
   * With hiding enabled and hasFocus true, any dialog still attached is replaced by a new one,
   * shown only if the context is an AppCompatActivity that is not finishing. In every other case
   * the current dialog is dismissed and released.
   */
  public void onRecentAppsTriggered(boolean hasFocus) {
    if (device.isHideScreenOnBackgroundEnabled() && hasFocus) {
      if (dialog != null && isDialogViewAttachedToWindowManager()) {
        dialog.dismiss();
        dialog = null;
      }

      Context context = cordova.getContext();
      // The new dialog is stored even if it is never shown, so a later call can still dismiss it.
      dialog = new PrivacyScreenDialog(context);

      if (context instanceof AppCompatActivity && !((AppCompatActivity) context).isFinishing() && !dialog.isShowing() && !isDialogViewAttachedToWindowManager()) {
        dialog.show();
      }
    } else {
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
    }
  }

  private boolean isDialogViewAttachedToWindowManager() {
    // Counts the dialog as attached when its decor view has a parent, meaning the window manager
    // holds it.
    return dialog.getWindow() != null && dialog.getWindow().getDecorView() != null && dialog.getWindow().getDecorView().getParent() != null;
  }
}
