/*
 * Holds the app-wide biometric lockout state and privacy-screen settings in one lazily created
 * singleton, and answers device questions through the keyguard, the biometric manager, package
 * features and the Android Keystore. A timed lock from setBiometricsLock lasts 30 seconds. A
 * permanent lock from setPermanentBiometricsLock lasts until clearBiometricsLock runs.
 * isLockedOutOfBiometrics reads both kinds of lock and clears a timed lock once it has run out.
 * The remaining queries keep no state; they read the system each time they are called.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.biometric.BiometricManager;

import java.security.KeyStore;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.json.JSONArray;

public class Device {
  private final String TAG = "Device";
  /**
   * Shared instance handed out by getInstance; it stays null until the first call.
   */
  public static Device device;
  private boolean mHideScreenOnBackgroundEnabled = false;
  private boolean mDimBackgroundBehindBiometricsEnabled = false;
  private boolean mBiometricsPermanentlyLocked = false;
  /**
   * Start of the current timed lock; null means no timed lock is active.
   */
  private Date mBiometricsLockedAt = null;

  private Device() {
  }

  /**
   * Creates the instance on the first call and returns that same object afterwards; there is no
   * locking around the null check.
   */
  public static Device getInstance() {
    if (device == null) {
      device = new Device();
    }
    return device;
  }

  /**
   * A permanent lock takes priority over the timer. Example: locked at 10:00:00 and checked at
   * 10:00:20 gives diff 20000, so the result is locked; checked at 10:00:31 gives 31000 > 30000,
   * so both locks are cleared and the result is false. Exactly 30000 still counts as locked.
   */
  public boolean isLockedOutOfBiometrics() {
    if (mBiometricsPermanentlyLocked) {
      return true;
    } else if (mBiometricsLockedAt == null) {
      return false;
    } else {
      // Check if 30 seconds have passed
      Date now = new Date();
      long diff = now.getTime() - mBiometricsLockedAt.getTime();
      // Because of Math.abs, moving the clock back by more than 30 seconds also ends the lock.
      boolean expired = (Math.abs(diff) > 30000);
      if (expired) {
        clearBiometricsLock();
        return false;
      } else {
        return true;
      }
    }
  }

  public void setBiometricsLock() {
    // Each call restarts the 30-second window and leaves the permanent flag as it is.
    mBiometricsLockedAt = new Date();
  }

  public void setPermanentBiometricsLock() {
    mBiometricsPermanentlyLocked = true;
  }

  /**
   * Clears both the timed lock and the permanent lock together.
   */
  public void clearBiometricsLock() {
    mBiometricsPermanentlyLocked = false;
    mBiometricsLockedAt = null;
  }

  public boolean isHideScreenOnBackgroundEnabled() {
    return mHideScreenOnBackgroundEnabled;
  }

  public boolean isDimBackgroundBehindBiometricsEnabled() {
    return mDimBackgroundBehindBiometricsEnabled;
  }

  /**
   * Both settings are always written together; the plugin passes them as its first and second
   * arguments.
   */
  public void setHideScreenOnBackgroundEnabled(boolean hideScreenOnBackgroundEnabled,boolean isDimBackgroundBehindBiometricsEnabled) {
    this.mHideScreenOnBackgroundEnabled = hideScreenOnBackgroundEnabled;
    this.mDimBackgroundBehindBiometricsEnabled = isDimBackgroundBehindBiometricsEnabled;
  }

  public boolean isDevicePasscodeSet(Activity activity) {
    KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

    return keyguardManager.isDeviceSecure();
  }

  /**
   * Builds the list in a fixed order (fingerprint, iris, face) with each entry at most once, and
   * returns an empty array when none are found. Iris and face fall back to checking whether a
   * vendor service package is installed when the system feature flag is absent.
   */
  public JSONArray getAvailableHardware(Activity activity) {
    JSONArray availableHardware = new JSONArray();
    PackageManager packageManager = activity.getPackageManager();

    if(packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
      availableHardware.put("fingerprint");
    }

    if(packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
      availableHardware.put("iris");
    } else {
      // Fall back to checking for the Samsung iris service package
      try {
        // getPackageInfo throws NameNotFoundException when the package is absent, so the put below
        // runs only when the package is installed.
        packageManager.getPackageInfo("com.samsung.android.server.iris", PackageManager.GET_META_DATA);
        availableHardware.put("iris");
      } catch (PackageManager.NameNotFoundException e) {
        // not available
      }
    }

    if(packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
      availableHardware.put("face");
    } else {
      // Fall back to checking for the Samsung face service package
      boolean hasFeatureFace = false;
      try {
        packageManager.getPackageInfo("com.samsung.android.bio.face.service", PackageManager.GET_META_DATA);
        hasFeatureFace = true;
      } catch (PackageManager.NameNotFoundException e) {
        // not available
      }
      if(hasFeatureFace) {
        availableHardware.put("face");
      }
    }

    return availableHardware;
  }

  public boolean isBiometricsEnabled(Activity activity) {
    BiometricManager biometricManager = BiometricManager.from(activity.getApplicationContext());

    // canAuthenticate() with no arguments succeeds only when hardware is present, usable and
    // enrolled.
    int result = biometricManager.canAuthenticate();

    return result == BiometricManager.BIOMETRIC_SUCCESS;
  }

  /**
   * Reports that hardware exists, not that biometrics are enrolled. After the secure-keyguard
   * check, any result except NO_HARDWARE counts (for example, none enrolled), as long as
   * getAvailableHardware lists at least one type.
   */
  public boolean isBiometricsSupported(Activity activity) {
    if(!canUseKeychainAuthentication(activity.getApplicationContext())) {
      Log.d(TAG, "Keychain Auth Unavailable: Biometrics Unavailable");
      return false;
    }

    BiometricManager biometricManager = BiometricManager.from(activity.getApplicationContext());
    int result = biometricManager.canAuthenticate();

    return (result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && getAvailableHardware(activity).length() != 0);
  }

  public String getBiometricStrengthLevel(Activity activity) {
    BiometricManager biometricManager = BiometricManager.from(activity.getApplicationContext());
    int result = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

    // Any other result, including no hardware or nothing enrolled, is reported as "weak".
    if(result == BiometricManager.BIOMETRIC_SUCCESS) {
      return "strong";
    }

    return "weak";
  }

  /**
   * Creates a throwaway AES key under a fixed alias, asks KeyInfo whether the key lives in secure
   * hardware, then deletes the key. Any exception along the way gives false.
   */
  public boolean hasSecureHardware(Context context) {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      /*
       * Run test to see whether the device supports secure hardware encryption.
       */
      String keyName = "iv_test_key";
      SecretKey key = (SecretKey) keyStore.getKey(keyName, null);

      // A key left behind by an earlier run is removed first, so the new key is generated fresh.
      if (key != null) {
        keyStore.deleteEntry(keyName);
      }

      KeyGenerator keyGenerator = KeyGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
        keyName,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      ).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setUserAuthenticationRequired(false)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

      // StrongBox is requested only on API 28 and above, and only when the device declares the
      // feature.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        builder.setIsStrongBoxBacked(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE));
      }

      keyGenerator.init(builder.build());

      SecretKey secretKey = keyGenerator.generateKey();
      SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), "AndroidKeyStore");
      // KeyInfo is only available through a SecretKeyFactory from the AndroidKeyStore provider.
      KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
      boolean isHardwareBacked = keyInfo.isInsideSecureHardware();
      // Deletes the test key so it does not stay in the keystore after the check.
      keyStore.deleteEntry(keyName);
      return isHardwareBacked;
    } catch (Exception e) {
      System.out.println(e.getLocalizedMessage());
      return false;
    }
  }

  private boolean canUseKeychainAuthentication(Context context) {
    KeyguardManager kgm = context.getSystemService(KeyguardManager.class);

    // isKeyguardSecure also returns true for a locked SIM, which isDevicePasscodeSet's
    // isDeviceSecure does not.
    return kgm.isKeyguardSecure();
  }
}
