/*
 * Shows a biometric prompt tied to no vault and reports the outcome as the activity result:
 * RESULT_OK on success, or RESULT_CANCELED with an "errorJson" extra for a bad config, a lockout
 * or any prompt error. onCreate parses the "promptConfig" intent extra, builds the prompt and its
 * info, and then calls authenticate; the callbacks set the result and finish. Success clears the
 * Device biometric lock, while lockout errors set it as temporary or permanent.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class NonVaultBiometricPromptActivity extends AppCompatActivity {
    /**
     * Both are built once in onCreate and used by authenticate.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags and theme are applied before super.onCreate so they take effect; the screen
        // behind the prompt is either dimmed or covered with the app's splash drawable.
        if (Device.getInstance().isHideScreenOnBackgroundEnabled()) {
            if (Device.getInstance().isDimBackgroundBehindBiometricsEnabled()) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                try {
                    // Resources are looked up by name in the app package; if anything here throws,
                    // the window is dimmed instead.
                    int id = this.getResources().getIdentifier("splash", "drawable", this.getPackageName());
                    int splashId = this.getResources().getIdentifier("Splash", "style", this.getPackageName());
                    this.setTheme(splashId);
                    // access the decorView's content view (the root element of your view hierarchy)
                    View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
                    rootView.setBackgroundResource(id);
                } catch (Exception e) {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        try {
            PromptConfig promptConfig =
                getPromptConfig(intent.getStringExtra("promptConfig"));

            this.setTitle(null);

            biometricPrompt =
                createBiometricPrompt();

            promptInfo =
                createPromptInfo(this, promptConfig);

            authenticate();

        } catch (DeviceError e) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("errorJson", DeviceErrors.toJSON(e).toString());
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    private void authenticate() {
        try {
            // A known lockout ends the activity with an error before any prompt is shown.
            if (Device.getInstance().isLockedOutOfBiometrics()) {
                throw new DeviceBiometricsLockedOutError();
            }
            // Marks "<non-vault>" as true in StateStore.isBioAuth just before the prompt appears.
            StateStore.isBioAuth.put("<non-vault>", true);

            biometricPrompt.authenticate(promptInfo);
        } catch (DeviceError e) {
            System.out.println(e.getErrorCode());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("errorJson", DeviceErrors.toJSON(e).toString());
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        // Callbacks are posted to the main looper, so setResult and finish run on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Executor executor = mainHandler::post;

        BiometricPrompt.AuthenticationCallback authenticationCallback =
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    onPromptError(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // Success resets the Device lockout state and returns RESULT_OK with no data.
                    Device.device.clearBiometricsLock();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            };

        return new BiometricPrompt(this, executor, authenticationCallback);
    }

    private BiometricPrompt.PromptInfo createPromptInfo(Activity activity, PromptConfig config) {
        // Devices rated "strong" accept only strong biometrics, and others also accept weak ones.
        // Device credentials are never allowed, which is why a negative button text is always set.
        boolean strongBiometricsOnly =
            Device.getInstance().getBiometricStrengthLevel(activity).equals("strong");

        BiometricPrompt.PromptInfo.Builder builder =
            new BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(false);

        // Null texts are left unset on the builder rather than passed as null.
        if (config.androidBiometricsPromptDescription != null) {
            builder.setDescription(config.androidBiometricsPromptDescription);
        }

        if (config.androidBiometricsPromptSubtitle != null) {
            builder.setSubtitle(config.androidBiometricsPromptSubtitle);
        }

        if (config.androidBiometricsPromptTitle != null) {
            builder.setTitle(config.androidBiometricsPromptTitle);
        }
        builder.setNegativeButtonText(config.androidBiometricsNegativeButtonText);
        if (strongBiometricsOnly) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        } else {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.BIOMETRIC_WEAK
            );
        }

        return builder.build();
    }

    private void onPromptError(int errorCode, CharSequence errString) {
        DeviceError error;
        // Maps platform codes to DeviceError types, e.g. ERROR_LOCKOUT records a temporary lock
        // and ERROR_LOCKOUT_PERMANENT a permanent one, both reported as locked out; unknown codes
        // keep the platform message.
        switch (errorCode) {
            case BiometricPrompt.ERROR_LOCKOUT:
                Device.device.setBiometricsLock();
                error = new DeviceBiometricsLockedOutError();
                break;
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                Device.device.setPermanentBiometricsLock();
                error = new DeviceBiometricsLockedOutError();
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                error = new DeviceBiometricsNotEnabledError();
                break;
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
                error = new DeviceUserCanceledAuthError();
                break;
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                error = new DeviceSecurityNotAvailableError();
                break;
            default:
                error = new DeviceError(errString.toString());
        }

        // Every error path finishes with RESULT_CANCELED and the error serialised as JSON.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("errorJson", DeviceErrors.toJSON(error).toString());
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    private PromptConfig getPromptConfig(String promptConfigString) throws DeviceInvalidArgumentsError {
        try {
            JSONObject jsonObject = new JSONObject(promptConfigString);
            return new PromptConfig(jsonObject);
        } catch (JSONException e) {
            String errorData = e.getLocalizedMessage();
            // A missing required property gives a message like "No value for title", which is
            // rewritten to name 'title' as the missing property; other JSON errors pass their
            // message through.
            if (errorData.contains("No value for ")) {
                throw new DeviceInvalidArgumentsError(
                    String.format(
                        "Config object is missing the required '%s' property. [Docs: https://ionic.io/docs/identity-vault/interfaces/promptconfig]",
                        errorData.replace("No value for ", "")
                    )
                );
            } else {
                throw new DeviceInvalidArgumentsError(e.getLocalizedMessage());
            }
        }
    }
}
