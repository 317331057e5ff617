package photovideo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge for the photo capture: "takePhoto" with the question array opens
 * CaptureActivity and answers the saved photo's path, or the error text; one result per call.
 */
public class PhotoVideoPlugin extends CordovaPlugin {
    /**
     * Two distinct codes keep the permission answer apart from the capture result.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 65510;
    private static final int REQUEST_CODE_CAPTURE = 65511;
    private CallbackContext captureCallbackContext;
    /**
     * Kept in a field because the permission answer arrives later and still needs it to start the
     * capture or to translate the denial.
     */
    private QuestionModel question;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"takePhoto".equals(action)) {
            return false;
        }
        // Only one capture callback is kept; a second call before the first returns replaces it.
        captureCallbackContext = callbackContext;
        question = new QuestionModel(args);

        if (cordova.hasPermission(Manifest.permission.CAMERA)) {
            startCapture();
        } else {
            // The answer arrives in onRequestPermissionResult.
            cordova.requestPermission(this, REQUEST_CODE_CAMERA_PERMISSION, Manifest.permission.CAMERA);
        }
        // Returning true marks the action as handled; the result arrives later through answer.
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_CAMERA_PERMISSION) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture();
        } else {
            // The denial text comes from the question's translations under "cameraAccessDenied".
            answer(PluginResult.Status.ERROR, question.getTranslations().get("cameraAccessDenied"));
        }
    }

    private void startCapture() {
        final Intent intent = new Intent(cordova.getActivity(), CaptureActivity.class);
        intent.putExtra("question", question);
        cordova.startActivityForResult(this, intent, REQUEST_CODE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CAPTURE) {
            // PhotoCamera.finishActivity puts the path under "image" on success and the message
            // under "error" otherwise; a screen closed by back carries no intent.
            if (resultCode == Activity.RESULT_OK) {
                answer(PluginResult.Status.OK, data.getStringExtra("image"));
            } else {
                answer(PluginResult.Status.ERROR, data != null ? data.getStringExtra("error") : null);
            }
        }
    }

    private void answer(PluginResult.Status status, String message) {
        PluginResult result = new PluginResult(status, message);
        // Without keep-callback this result ends the call, and the stored context is then dropped.
        result.setKeepCallback(false);
        captureCallbackContext.sendPluginResult(result);
        captureCallbackContext = null;
    }
}
