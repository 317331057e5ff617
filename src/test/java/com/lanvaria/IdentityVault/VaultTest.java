/*
 * Exercises vaults that VaultManager.createVault builds from JSON configs against the host
 * activity. The tests cover config parsing and defaults, the in-memory, custom-passcode and
 * device-security kinds, attempt limits, biometric prompt results and logging. Before each test,
 * setUp installs FakeAndroidKeyStore, clears the Device instance's biometrics lock and builds a
 * new CordovaHost, so a lockout does not carry from one test to the next. Biometric unlocks go
 * through BiometricPromptActivity, which is started with the vault's key as an extra.
 * ShadowBiometricPrompt's static session controls answer the prompt, and the main looper is idled
 * so that answer becomes the activity's result.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import host.CordovaHost;
import host.CryptoKeepingShadowBiometricPrompt;
import keystore.FakeAndroidKeyStore;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
  private CordovaHost host;

  @Before
  public void setUp() {
    // Installed before any vault is created, so the key generation and lookups done by these
    // vaults use FakeAndroidKeyStore.
    FakeAndroidKeyStore.install();
    // Device is reached through getInstance, so its lockout state outlives a test; a lockout left
    // by promptErrorsAnswerTheVaultErrorJson would otherwise stop later prompts from showing.
    Device.getInstance().clearBiometricsLock();
    host = new CordovaHost();
  }

  /**
   * The config text may use org.json's lenient form, with single quotes and unquoted keys; a parse
   * error reaches the test as a JSONException.
   */
  private VaultBase vault(String json) throws Exception {
    return VaultManager.createVault(new IdentityVaultConfig(new JSONObject(json)), host.activity);
  }

  private SharedPreferences prefs(VaultBase vault) {
    // Opens the vault's own preferences file, named by dataSharedPrefsName, so tests can read the
    // raw stored "data" entry.
    return host.activity.getSharedPreferences(vault.dataSharedPrefsName, Context.MODE_PRIVATE);
  }

  /** Starts BiometricPromptActivity for the vault, as the caller does, and waits for the prompt. */
  private ShadowActivity prompt(String key) {
    Intent intent = new Intent(host.activity, BiometricPromptActivity.class).putExtra("key", key);
    Activity activity = Robolectric.buildActivity(BiometricPromptActivity.class, intent).setup().get();
    // Running the posted main-thread work lets the activity open its prompt before a test answers
    // the current session.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity);
  }

  /** Prompts for the vault and lets the user pass it, as the weak vault's unlock needs. */
  private ShadowActivity authorised(String key) {
    ShadowActivity prompt = prompt(key);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    // Idling again delivers the success callback, after which the activity has set its result.
    shadowOf(Looper.getMainLooper()).idle();
    return prompt;
  }

  @Test
  public void configRoundTripsThroughJson() throws Exception {
    IdentityVaultConfig config = new IdentityVaultConfig(new JSONObject(
        "{key:'k', type:'CustomPasscode', deviceSecurityType:'Both', lockAfterBackgrounded:0}"));
    JSONObject json = config.toJSONObject();

    // lockAfterBackgrounded keeps the 0 it was given, while absent keys are filled with defaults:
    // 5 passcode attempts and the prompt title.
    assertEquals(0, json.getInt("lockAfterBackgrounded"));
    assertEquals(5, json.getInt("customPasscodeInvalidUnlockAttempts"));
    assertEquals("Please Authenticate", json.getString("androidBiometricsPromptTitle"));
    // Writing, parsing and writing again must give the same text, so every written key reads back
    // to the same value.
    assertEquals(json.toString(), new IdentityVaultConfig(json).toJSONObject().toString());
    // type is required: without it the constructor fails with org.json's missing-key message
    // rather than falling back to a default.
    JSONException missing = assertThrows(JSONException.class, () -> new IdentityVaultConfig(new JSONObject("{key:'k'}")));
    assertEquals("No value for type", missing.getMessage());
  }

  @Test
  public void inMemoryVaultWipesOnLockAndCallsBack() throws Exception {
    VaultBase vault = vault("{key:'mem', type:'InMemory', deviceSecurityType:'None'}");
    List<Boolean> locks = new ArrayList<>();
    // Records each userInitiated flag; the lambda returns null because the callback type has a
    // return value.
    vault.setOnLockCallback(userInitiated -> { locks.add(userInitiated); return null; });

    vault.setValue("a", "1");
    vault.setValue("b", "2");
    vault.removeValue("a");
    HashMap<String, String> exported = vault.exportVault();
    // After the removal, the export holds only the key that remains.
    assertEquals("{b=2}", exported.toString());

    // Locking an InMemory vault empties it and calls the lock callback once with the flag that was
    // passed, here true.
    vault.lock(true);
    assertTrue(vault.isEmpty());
    assertEquals("[true]", locks.toString());
    // Importing after the wipe puts the exported map back into the same vault.
    vault.importVault(exported);
    assertEquals("2", vault.exportVault().get("b"));
  }

  @Test
  public void customPasscodeVaultStoresEncryptedAndUnlocksWithThePasscode() throws Exception {
    String json = "{key:'cp', type:'CustomPasscode', deviceSecurityType:'None'}";
    VaultBase vault = vault(json);
    // No passcode is set and no stored data exists yet, so unlock asks for a passcode to be set,
    // with isPasscodeSetRequest true.
    MissingPasscodeError missing = assertThrows(MissingPasscodeError.class, () -> vault.unlock(true));
    assertTrue(missing.isPasscodeSetRequest);

    vault.setCustomPasscode("1234");
    vault.unlock(true);
    vault.setValue("token", "secret-value");
    // The raw stored entry contains a salt but not the plain value.
    String stored = prefs(vault).getString("data", "");
    assertFalse(stored.contains("secret-value"));
    assertTrue(stored.contains("salt"));
    vault.lock(false);
    assertTrue(vault.isLocked());

    // A new vault for the same config, as after a restart: it exists, so the flag is false.
    VaultBase again = vault(json);
    assertFalse(assertThrows(MissingPasscodeError.class, () -> again.unlock(false)).isPasscodeSetRequest);
    // The same passcode lets the new instance decrypt the data that the first instance stored.
    again.setCustomPasscode("1234");
    again.unlock(false);
    assertEquals("secret-value", again.exportVault().get("token"));
  }

  @Test
  public void wrongPasscodesCountTowardsTheAttemptLimit() throws Exception {
    // Runs once with shouldClearVaultAfterTooManyFailedAttempts off and once with it on; the key
    // includes the flag, so the two passes use separate storage.
    for (boolean clearAfter : new boolean[] {false, true}) {
      VaultBase vault = vault("{key:'limit" + clearAfter + "', type:'CustomPasscode', deviceSecurityType:'None',"
          + " customPasscodeInvalidUnlockAttempts:2, shouldClearVaultAfterTooManyFailedAttempts:" + clearAfter + "}");
      // Data must exist before the failed attempts, so that doesVaultExist can show whether it was
      // cleared.
      vault.setCustomPasscode("right");
      vault.unlock(true);
      vault.setValue("k", "v");
      vault.lock(false);

      // Setting a different passcode makes the next unlock a failed attempt.
      vault.setCustomPasscode("wrong");
      assertThrows(VaultError.class, () -> vault.unlock(false));
      assertTrue(vault.doesVaultExist());
      // With a limit of 2, the second failure reaches the limit: the vault is cleared only when
      // clearAfter is true, and it stays locked in both cases.
      assertThrows(VaultError.class, () -> vault.unlock(false));
      assertEquals(!clearAfter, vault.doesVaultExist());
      assertTrue(vault.isLocked());
    }
  }

  @Test
  public void weakVaultUnlocksOnlyAfterThePrompt() throws Exception {
    // Preferring SystemPasscode makes createVault return a DeviceSecurityWeakVault for this
    // Biometrics config; the cast would throw if it did not.
    DeviceSecurityWeakVault vault = (DeviceSecurityWeakVault) vault("{key:'weak', type:'DeviceSecurity',"
        + " deviceSecurityType:'Biometrics', androidBiometricsPreferStrongVaultOrSystemPasscode:'SystemPasscode'}");
    assertThrows(MissingBiometricsError.class, () -> vault.unlock(true));

    ShadowActivity prompt = authorised("weak");
    assertEquals(Activity.RESULT_OK, prompt.getResultCode());
    // Unlock succeeds now because the prompt answered RESULT_OK.
    vault.unlock(true);
    vault.setValue("k", "v");
    assertTrue(prefs(vault).contains("data"));

    // lock(true) drops the authorisation, so the next unlock needs another prompt that passes.
    vault.lock(true);
    assertFalse(vault.isAuthed());
    assertThrows(MissingBiometricsError.class, () -> vault.unlock(false));
    authorised("weak");
    vault.unlock(false);
    assertEquals("v", vault.exportVault().get("k"));

    // Once the vault is marked invalidated, writes fail even while it is unlocked, and unlocks
    // fail after a lock.
    vault.setIsInvalidated(true);
    assertThrows(MismatchedDeviceSecurityVault.class, () -> vault.setValue("k", "w"));
    vault.lock(false);
    assertThrows(MismatchedDeviceSecurityVault.class, () -> vault.unlock(false));
  }

  @Test
  public void promptRecreatedByRotationStillAnswers() throws Exception {
    // Creates the vault whose key the prompt activity is started with; the returned vault itself
    // is not needed.
    vault("{key:'turn', type:'DeviceSecurity', deviceSecurityType:'Biometrics',"
        + " androidBiometricsPreferStrongVaultOrSystemPasscode:'SystemPasscode'}");
    Intent intent = new Intent(host.activity, BiometricPromptActivity.class).putExtra("key", "turn");
    ActivityController<BiometricPromptActivity> controller = Robolectric.buildActivity(BiometricPromptActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    // recreate() destroys the activity and builds a new instance, as a rotation does; the session
    // answered next must still set the result on that new instance.
    controller.recreate();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    assertTrue(controller.get().isFinishing());
  }

  /**
   * Runs with CryptoKeepingShadowBiometricPrompt, so the success carries the cipher given to
   * authenticate.
   */
  @Test
  @Config(shadows = CryptoKeepingShadowBiometricPrompt.class)
  public void strongVaultUnlocksWithTheAuthorisedCipher() throws Exception {
    DeviceSecurityStrongVault vault = (DeviceSecurityStrongVault) vault(
        "{key:'strong', type:'DeviceSecurity', deviceSecurityType:'Biometrics'}");
    // Without the SystemPasscode preference, Biometrics gives a strong vault; its first
    // unlock(true) needs no prompt and creates the master passcode and the encrypted AES paired
    // key.
    vault.unlock(true);
    assertTrue(vault.doesMasterPasscodeExist());
    assertTrue(vault.isAESPairedKeyEncrypted());
    vault.setValue("k", "v");
    vault.lock(true);
    assertThrows(MissingBiometricsError.class, () -> vault.unlock(false));

    ShadowActivity prompt = prompt("strong");
    // Succeeds with the CryptoObject that the activity passed to authenticate.
    CryptoKeepingShadowBiometricPrompt.succeedWithCrypto();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_OK, prompt.getResultCode());
    vault.unlock(false);
    assertEquals("v", vault.exportVault().get("k"));

    vault.clear();
    // Checks the key store directly: clear() must remove the decrypt-key alias built from
    // biometricCypherKey.
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded before use, and it takes no input stream.
    keyStore.load(null);
    assertFalse(keyStore.containsAlias(vault.biometricCypherKey + "-decrypt_key"));
    assertFalse(vault.doesMasterPasscodeExist());
    assertFalse(vault.doesVaultExist());
  }

  @Test
  public void promptErrorsAnswerTheVaultErrorJson() throws Exception {
    vault("{key:'err', type:'DeviceSecurity', deviceSecurityType:'Biometrics',"
        + " androidBiometricsPreferStrongVaultOrSystemPasscode:'SystemPasscode'}");
    ShadowActivity prompt = prompt("err");
    // A user cancel answers RESULT_CANCELED and puts the error, serialised as JSON, in the
    // errorJson extra.
    ShadowBiometricPrompt.cancelCurrentSession();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_CANCELED, prompt.getResultCode());
    JSONObject error = new JSONObject(prompt.getResultIntent().getStringExtra("errorJson"));
    assertEquals(new UserCanceledAuthError().getErrorCode(), error.getInt("code"));

    // A lockout clears the vault only when shouldClearVaultAfterTooManyFailedAttempts is set.
    for (boolean clearAfter : new boolean[] {false, true}) {
      // The previous pass leaves the device locked out, which would block this pass's first
      // prompt.
      Device.getInstance().clearBiometricsLock();
      String key = "lockout" + clearAfter;
      VaultBase vault = vault("{key:'" + key + "', type:'DeviceSecurity', deviceSecurityType:'Biometrics',"
          + " androidBiometricsPreferStrongVaultOrSystemPasscode:'SystemPasscode', shouldClearVaultAfterTooManyFailedAttempts:" + clearAfter + "}");
      // Data is written behind a prompt that passes first, so the effect of the lockout on stored
      // data can be checked.
      authorised(key);
      vault.unlock(true);
      vault.setValue("k", "v");

      prompt = prompt(key);
      // ERROR_LOCKOUT marks Device as locked out and answers with BiometricsLockedOutError; the
      // vault is cleared only when clearAfter is true.
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "locked");
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(Device.getInstance().isLockedOutOfBiometrics());
      error = new JSONObject(prompt.getResultIntent().getStringExtra("errorJson"));
      assertEquals(new BiometricsLockedOutError().getErrorCode(), error.getInt("code"));
      assertEquals(!clearAfter, vault.doesVaultExist());
    }

    // While locked out the prompt is not shown at all.
    prompt = prompt("err");
    // The device is still locked out after the loop, so no prompt session exists and the activity
    // answers canceled.
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    assertEquals(Activity.RESULT_CANCELED, prompt.getResultCode());
  }

  @Test
  public void loggerHandsVaultMessagesToTheCallback() throws Exception {
    List<IVLoggingData> logged = new ArrayList<>();
    // The logging callback is static, so it is set back to null below to keep later tests from
    // adding to this list.
    IVLogger.setCallbackForLogging(data -> { logged.add(data); return null; });
    VaultBase vault = vault("{key:'log', type:'CustomPasscode', deviceSecurityType:'None', logLevel:3}");

    vault.lock(true);
    IVLogger.setCallbackForLogging(null);

    // Exactly one message arrives, from the lock: type INFO, level 3 as set by logLevel, and text
    // that names the vault type.
    assertEquals(1, logged.size());
    assertEquals(IVLogType.INFO, logged.get(0).getType());
    assertEquals(Integer.valueOf(3), logged.get(0).getLoggingLevel());
    assertEquals("CustomPasscode vault log locked", logged.get(0).getMessage());
  }
}
