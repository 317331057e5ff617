package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import photovideo.helper.FileUtils;

/**
 * Common vault: the data map lives in memory while unlocked (null while locked) and is stored as
 * JSON, encrypted by CryptoData under the keystore alias config.key and the vault's passcode, in
 * the shared preferences dataSharedPrefsName under "data".
 */
public abstract class VaultBase {
  private static final String DATA_KEY = "data";

  public IdentityVaultConfig config;
  protected AppCompatActivity activity;
  protected HashMap<String, String> data;
  protected String customPasscode;
  protected Integer allowedInvalidUnlockAttempts;
  protected Function<Boolean, Void> onLockCallback;
  protected String biometricCypherKey;
  protected String dataSharedPrefsName;
  private int invalidUnlockAttempts = 0;

  public VaultBase(IdentityVaultConfig config, AppCompatActivity activity) {
    this.config = config;
    this.activity = activity;
    // Derived names: key "main" gives the cipher key "main_biometric" and the preferences file
    // "main_data".
    this.biometricCypherKey = config.key + "_biometric";
    this.dataSharedPrefsName = config.key + "_data";
  }

  protected abstract String getVaultType();

  protected abstract String getVaultStrength();

  public void setCustomPasscode(String customPasscode) {
    this.customPasscode = customPasscode;
  }

  public void setOnLockCallback(Function<Boolean, Void> onLockCallback) {
    this.onLockCallback = onLockCallback;
  }

  /**
   * The password of the stored data's inner layer; null stores the data without one.
   */
  protected String getPasscode() {
    return customPasscode;
  }

  public boolean isLocked() {
    return data == null;
  }

  /**
   * A locked vault cannot read its map, so a stored but empty vault counts as not empty until it
   * is unlocked.
   */
  public boolean isEmpty() {
    if (data != null) {
      return data.isEmpty();
    }
    return !doesVaultExist();
  }

  public boolean doesVaultExist() {
    return getSharedPreferences().contains(DATA_KEY);
  }

  /**
   * Reads the stored data back with the passcode, or with createIfMissing stores a new empty
   * vault. A failed read counts towards allowedInvalidUnlockAttempts; once they are used up and
   * shouldClearVaultAfterTooManyFailedAttempts is set, the vault is cleared.
   */
  public void unlock(boolean createIfMissing) throws VaultError {
    if (!isLocked()) {
      return;
    }
    // Without stored data, and with createIfMissing false, the vault stays locked.
    if (!doesVaultExist()) {
      if (createIfMissing) {
        data = new HashMap<>();
        storeData();
      }
      return;
    }

    String stored = getSharedPreferences().getString(DATA_KEY, null);
    try {
      data = FileUtils.jsonToMap(CryptoData.decrypt(config.key, stored, getPasscode(), activity));
      invalidUnlockAttempts = 0;
    } catch (JSONException e) {
      throw new VaultError("VaultBase.unlock, " + e);
    } catch (VaultError e) {
      // The count lives only in this instance's memory. With 3 allowed attempts the third failure
      // clears the vault; null never clears it.
      invalidUnlockAttempts++;
      if (allowedInvalidUnlockAttempts != null && invalidUnlockAttempts >= allowedInvalidUnlockAttempts
        && Boolean.TRUE.equals(config.shouldClearVaultAfterTooManyFailedAttempts)) {
        clear();
      }
      // The error is rethrown even after the vault was cleared.
      throw e;
    }
  }

  /**
   * Forgets the data and the passcode, then calls the lock callback.
   */
  public void lock(boolean isUserInitiated) {
    data = null;
    // The passcode is dropped too, so the next unlock needs it again.
    customPasscode = null;
    IVLogger.log(getVaultType() + " vault " + config.key + " locked", IVLogType.INFO);
    if (onLockCallback != null) {
      onLockCallback.apply(isUserInitiated);
    }
  }

  public void clear() throws VaultError {
    clearStoredData();
    data = null;
    // Clearing also resets the failed-attempt count.
    invalidUnlockAttempts = 0;
  }

  protected void storeData() throws VaultError {
    // Every change re-encrypts and stores the whole map.
    String json = new JSONObject(data).toString();
    String encrypted = CryptoData.encrypt(config.key, json, getPasscode(), activity);
    getSharedPreferences().edit().putString(DATA_KEY, encrypted).apply();
  }

  protected void clearStoredData() throws VaultError {
    getSharedPreferences().edit().remove(DATA_KEY).apply();
  }

  /**
   * Logs the error, and clears the vault on a biometric lockout when
   * shouldClearVaultAfterTooManyFailedAttempts is set.
   */
  public void handleError(VaultError error) {
    IVLogger.log(getVaultType() + " vault " + config.key + ": " + error.getMessage(), IVLogType.ERROR);
    if (error instanceof BiometricsLockedOutError && Boolean.TRUE.equals(config.shouldClearVaultAfterTooManyFailedAttempts)) {
      try {
        clear();
      } catch (VaultError clearError) {
        IVLogger.log("Clearing vault " + config.key + " failed: " + clearError.getMessage(), IVLogType.ERROR);
      }
    }
  }

  public void setValue(String key, String value) throws VaultError {
    getUnlockedData().put(key, value);
    storeData();
  }

  public void removeValue(String key) throws VaultError {
    getUnlockedData().remove(key);
    storeData();
  }

  public HashMap<String, String> exportVault() throws VaultError {
    // A copy, so changes to it do not reach the vault.
    return new HashMap<>(getUnlockedData());
  }

  public void importVault(HashMap<String, String> data) throws VaultError {
    // Called only to throw while locked; the imported map replaces the data rather than merging
    // with it.
    getUnlockedData();
    this.data = new HashMap<>(data);
    storeData();
  }

  private HashMap<String, String> getUnlockedData() throws VaultError {
    if (data == null) {
      throw new VaultError("Vault " + config.key + " is locked");
    }
    return data;
  }

  private SharedPreferences getSharedPreferences() {
    return activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
  }
}
