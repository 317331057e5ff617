/*
 * Hosts the androidx BiometricPrompt that unlocks a vault. onCreate picks the vault, either from
 * the intent's "key" extra or from a pending vault in StateStore that is not yet unlocked, builds
 * the prompt and its PromptInfo from that vault's config, and calls authenticate once. For strong
 * vaults the prompt is bound to a Keystore cipher, and on success the authorised cipher is handed
 * to the vault; weak vaults are only marked as authed. Every outcome finishes the activity, with
 * RESULT_OK on success or RESULT_CANCELED plus an "errorJson" extra. Lockout state is recorded on
 * the Device singleton from prompt errors and cleared on success.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class BiometricPromptActivity extends AppCompatActivity {
  private BiometricPrompt biometricPrompt;
  private BiometricPrompt.PromptInfo promptInfo;
  /**
   * The vault being unlocked; it is chosen in onCreate before the prompt is built and is used by
   * every callback afterwards.
   */
  private VaultBase vault;

  /**
   * Lifecycle
   **/

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // These settings may change at runtime, so they are checked every time this activity is created.
    if (Device.getInstance().isHideScreenOnBackgroundEnabled()) {
      if (Device.getInstance().isDimBackgroundBehindBiometricsEnabled()) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      } else {
        try {
          // Apply the app's splash background to the biometric prompt activity
          // If the splash resources are missing, an exception will be thrown.
          String packageName = getPackageName();
          int id = getResources().getIdentifier("splash", "drawable", packageName);
          int resId = getResources().getIdentifier("Splash", "style", packageName);
          setTheme(resId);
          getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundResource(id);
        } catch (Exception e) {
          // Fallback to dimming behind
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
      }
    }
    // The theme and window flags above are set before this call, because setTheme needs to be
    // applied before the activity creates its views.
    super.onCreate(savedInstanceState);

    String vaultKey = getIntent().getStringExtra("key");

    this.vault = VaultManager.getVault(vaultKey);

    // A pending vault replaces the looked-up one only while it still needs unlocking: a strong
    // vault without a master key cipher, or a weak vault that is not yet authed. Otherwise the
    // vault from the intent key stays in use.
    if (StateStore.pendingVault != null) {
      if (StateStore.pendingVault instanceof DeviceSecurityStrongVault) {
        DeviceSecurityStrongVault vaultToUnlock = (DeviceSecurityStrongVault) StateStore.pendingVault;

        // Only use the pending vault if it does not have a master key cipher yet
        if (vaultToUnlock.masterKeyCipher == null) {
          this.vault = vaultToUnlock;
        }

      }

      if (StateStore.pendingVault instanceof DeviceSecurityWeakVault) {
        DeviceSecurityWeakVault vaultToUnlock = (DeviceSecurityWeakVault) StateStore.pendingVault;

        if (!vaultToUnlock.isAuthed()) {
          this.vault = vaultToUnlock;
        }
      }
    }

    // Clear the title bar
    setTitle(null);

    this.biometricPrompt = createBiometricPrompt();
    // This must follow vault selection, because createPromptInfo reads this.vault as well as the
    // config.
    this.promptInfo = createPromptInfo(this.vault.config);

    // On recreation the prompt is built again, so its callbacks reach this instance, but
    // authenticate is not repeated: the prompt already showing carries on.
    if (savedInstanceState != null) {
      return;
    }

    authenticate();
  }

  private void authenticate() {
    try{
      // The lockout is checked before the keystore is touched, so a locked-out device fails at
      // once through the error handling below.
      if(Device.getInstance().isLockedOutOfBiometrics()) {
        throw new BiometricsLockedOutError();
      }

      StateStore.isBioAuth.put(this.vault.config.key, true);

      if (this.vault instanceof DeviceSecurityStrongVault) {
        DeviceSecurityStrongVault vault = (DeviceSecurityStrongVault)this.vault;

        Cipher cipher;
        // The cipher is obtained in one of three ways: from the paired AES keys with their stored
        // IV string, as a decryption cipher with the IV of an existing master key, or as an
        // encryption cipher when no master key exists yet.
        if (vault.isAESPairedKeyEncrypted()) {
          String ivString = vault.getIVString();
          cipher = PairedAESKeysHelper.getDecryptionCipher(this.vault.biometricCypherKey, ivString);
        } else {
          CryptoData masterKeyCryptoData = vault.getMasterKeyCryptoData();
          if (masterKeyCryptoData != null) {
            // Master key already exists, decrypt it
            cipher = BiometricCipherHelper.getCypherForDecryption(this.vault.biometricCypherKey, this.vault.config.deviceSecurityType, masterKeyCryptoData.iv, this);
          } else {
            // Master key does not exist, create it
            cipher = BiometricCipherHelper.getCypherForEncryption(this.vault.biometricCypherKey, this.vault.config.deviceSecurityType, this);
          }
        }
        // Wrapping the cipher in a CryptoObject lets the Keystore authorise it only after the user
        // authenticates; the authorised cipher comes back in the success result.
        this.biometricPrompt.authenticate(this.promptInfo, new BiometricPrompt.CryptoObject(cipher));
      } else {
        // Weak vaults use the prompt without a crypto object, so a successful prompt only sets a
        // flag.
        this.biometricPrompt.authenticate(this.promptInfo);
      }
    } catch (VaultError err) {
      // After the vault's data is cleared and its key removed, the next unlock creates a new key,
      // and the error is still reported to the caller.
      if (err instanceof InvalidatedCredentialsError) {
        // Items were stored under a key that is no longer valid
        // In this case, this data is lost
        // See BiometricCipherHelper.java
        try {
          this.vault.clear();
          BiometricCipherHelper.removeKey(this.vault.biometricCypherKey);
        } catch (VaultError err1) {
          // We tried to clear the data but it failed
          err1.printStackTrace();
        }
      }
      this.vault.handleError(err);

      System.out.println(err.getErrorCode());

      // Return the error to the caller
      Intent returnIntent = new Intent();
      // The error result has the same shape as the ones built in onPromptError and in the success
      // callback.
      JSONObject jsonObject = VaultErrors.toJSON(err);
      returnIntent.putExtra("errorJson", jsonObject.toString());
      setResult(Activity.RESULT_CANCELED, returnIntent);
      finish();
    }
  }

  private BiometricPrompt createBiometricPrompt() {
    // Callbacks are posted to the main thread, so they can safely set the result and call finish
    // on this activity.
    Executor executor = new Handler(Looper.getMainLooper())::post;

    BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationError(int errCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errCode, errString);
        onPromptError(errCode, errString);
      }

      @Override
      public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        try {
          // Authentication has already succeeded here, so a VaultError thrown while updating the
          // vault is returned as a cancelled result; unlike the prompt error path, it is not
          // passed to handleError.
          onPromptSuccess(result);
        } catch (VaultError err) {
          // Authed but couldn't complete the unlock; treat this as a failure
          Intent returnIntent = new Intent();
          JSONObject jsonObject = VaultErrors.toJSON(err);
          returnIntent.putExtra("errorJson", jsonObject.toString());
          setResult(Activity.RESULT_CANCELED, returnIntent);
          finish();
        }
      }
    };

    return new BiometricPrompt(this, executor, callback);
  }

  private BiometricPrompt.PromptInfo createPromptInfo(IdentityVaultConfig config) {
    // Strong vaults bind a cipher to the prompt, and crypto-based authentication accepts only
    // BIOMETRIC_STRONG or DEVICE_CREDENTIAL; only weak vaults may add BIOMETRIC_WEAK.
    boolean isStrongVault = vault instanceof DeviceSecurityStrongVault;

    // With confirmation turned off, passive methods such as face recognition succeed without an
    // extra confirm tap.
    BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
      .setConfirmationRequired(false);

    String description = config.androidBiometricsPromptDescription;
    if (description != null) {
      promptInfoBuilder.setDescription(description);
    }

    String subtitle = config.androidBiometricsPromptSubtitle;
    if (subtitle != null) {
      promptInfoBuilder.setSubtitle(subtitle);
    }

    String title = config.androidBiometricsPromptTitle;
    // A null config value leaves the builder default, but build() rejects a prompt without a
    // title, so androidBiometricsPromptTitle is effectively required.
    if (title != null) {
      promptInfoBuilder.setTitle(title);
    }

    // For example, "Both" with a strong vault allows BIOMETRIC_STRONG | DEVICE_CREDENTIAL. An
    // unrecognised type sets no authenticators, so the builder defaults apply.
    if(vault.config.deviceSecurityType.equals("SystemPasscode")) {
      if (isStrongVault) {
        promptInfoBuilder
          .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      } else {
        promptInfoBuilder
          .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK);
      }
    }
    else if(vault.config.deviceSecurityType.equals("Biometrics")) {
      if (isStrongVault) {
        promptInfoBuilder
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
      } else {
        promptInfoBuilder
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
      }

      // Custom label for the cancel button
      String negativeButtonText = config.androidBiometricsNegativeButtonText;
      // androidx requires negative button text when device credentials are not allowed and rejects
      // it when they are, so it is set only in the "Biometrics" case.
      promptInfoBuilder.setNegativeButtonText(negativeButtonText);
    }
    else if(vault.config.deviceSecurityType.equals("Both")) {
      if (isStrongVault) {
        promptInfoBuilder
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      } else {
        promptInfoBuilder
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      }
    }

    return promptInfoBuilder.build();
  }

  /**
   * Converts a prompt error code into a vault error and always finishes the activity with
   * RESULT_CANCELED. The three cancel codes all count as a user cancel.
   */
  private void onPromptError(final int errorCode, @NonNull CharSequence errString) {
    VaultError err;
    switch(errorCode) {
      case BiometricPrompt.ERROR_CANCELED:
      case BiometricPrompt.ERROR_USER_CANCELED:
      case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
        err = new UserCanceledAuthError();
        break;
      case BiometricPrompt.ERROR_LOCKOUT:
        // Recording the lockout on Device lets isLockedOutOfBiometrics, which authenticate checks
        // first, reject later attempts before a prompt is shown.
        Device.device.setBiometricsLock();
        err = new BiometricsLockedOutError();
        break;
      case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
        Device.device.setPermanentBiometricsLock();
        err = new BiometricsLockedOutError();
        break;
      case BiometricPrompt.ERROR_HW_NOT_PRESENT:
        err = new SecurityNotAvailableError();
        break;
      case BiometricPrompt.ERROR_NO_BIOMETRICS:
      case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
        err = new BiometricsNotEnabledError();
        break;
      default:
        // "Other" error - just pass along the message
        err = new VaultError(errString.toString());
        break;
    }

    this.vault.handleError(err);

    // Return the error to the caller
    Intent returnIntent = new Intent();
    JSONObject jsonObject = VaultErrors.toJSON(err);
    returnIntent.putExtra("errorJson", jsonObject.toString());
    setResult(Activity.RESULT_CANCELED, returnIntent);
    finish();
  }

  private void onPromptSuccess(@NonNull BiometricPrompt.AuthenticationResult result) throws VaultError {
    // Clears any lockout that onPromptError recorded earlier.
    Device.device.clearBiometricsLock();

    if (vault instanceof DeviceSecurityStrongVault) {
      DeviceSecurityStrongVault vault = (DeviceSecurityStrongVault)this.vault;
      // This is the cipher that authenticate initialised, now authorised by the user's
      // authentication for use by the vault.
      vault.setMasterKeyCipher(result.getCryptoObject().getCipher());
    } else if (vault instanceof DeviceSecurityWeakVault) {
      DeviceSecurityWeakVault vault = (DeviceSecurityWeakVault)this.vault;
      vault.setAuthed();
    }

    // RESULT_OK is set only after the vault is updated; if that update throws, the callback
    // reports RESULT_CANCELED instead.
    setResult(Activity.RESULT_OK);
    finish();
  }
}
