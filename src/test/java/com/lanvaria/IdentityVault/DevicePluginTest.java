/*
 * Robolectric tests of the device plugin, run through a CordovaHost: each test executes an action
 * and checks the one PluginResult it gets back, with shadows for the biometric manager, keyguard
 * and package manager. The Device singleton keeps its lockout and screen-hiding state between
 * tests, so setUp resets it and installs the fake keystore. Prompt tests make the full activity
 * round trip: the plugin starts NonVaultBiometricPromptActivity for a result, the test builds that
 * activity, answers its BiometricPrompt through ShadowBiometricPrompt and feeds the result back to
 * the plugin. Lockout, privacy-screen and broadcast tests then follow how the shared state
 * changes.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.WindowManager;

import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;

import java.util.Arrays;
import java.util.Date;

import host.CordovaHost;
import keystore.FakeAndroidKeyStore;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
  /** A result without a value: Cordova encodes its null string as "". */
  private static final String EMPTY = "\"\"";
  /**
   * The smallest valid prompt config, with only the required title; org.json accepts the unquoted
   * key and the single quotes.
   */
  private static final String TITLE = "{androidBiometricsPromptTitle:'Confirm'}";
  private Application app;
  private CordovaHost host;
  private DevicePlugin plugin;
  private ShadowBiometricManager biometrics;
  private ShadowKeyguardManager keyguard;
  private ShadowPackageManager packages;

  @Before
  public void setUp() {
    // Installed first so that keystore calls made by the plugin find an "AndroidKeyStore"
    // provider.
    FakeAndroidKeyStore.install();
    // Device is a singleton, so the lock and hiding settings from an earlier test are reset here.
    Device.getInstance().clearBiometricsLock();
    Device.getInstance().setHideScreenOnBackgroundEnabled(false, false);
    app = RuntimeEnvironment.getApplication();
    host = new CordovaHost();
    plugin = host.plugin(new DevicePlugin());
    // The answers about enrolment and strength follow what each test sets on this shadow.
    biometrics = Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class));
    keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
    packages = shadowOf(app.getPackageManager());
  }

  private PluginResult run(String action, Object... args) throws Exception {
    CordovaHost.Recorder recorder = host.execute(plugin, action, new JSONArray(Arrays.asList(args)));
    // Exactly one result is required, so an action that answers twice, or not yet, fails here.
    assertEquals(1, recorder.results.size());
    return recorder.last();
  }

  private static void assertOk(String message, PluginResult result) {
    // getStatus returns an int, so the comparison uses the enum's ordinal.
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    assertEquals(message, result.getMessage());
  }

  private static JSONObject assertError(int code, PluginResult result) throws Exception {
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    // An error's message is the {"code","message"} JSON as a string; it is returned for further
    // checks.
    JSONObject error = new JSONObject(result.getMessage());
    assertEquals(code, error.getInt("code"));
    return error;
  }

  private void idle() {
    // Broadcast receivers and prompt callbacks run only when the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs showBiometricPrompt, builds the prompt activity Cordova started, lets answer() respond
   * through ShadowBiometricPrompt (null: the activity ends by itself), and routes the activity's
   * result back through CordovaInterfaceImpl.onActivityResult.
   */
  private PluginResult prompt(String config, Runnable answer) throws Exception {
    CordovaHost.Recorder recorder = host.execute(plugin, "showBiometricPrompt", new JSONArray().put(new JSONObject(config)));
    // Nothing may be answered yet, because the result waits for the prompt activity.
    assertTrue(recorder.results.isEmpty());
    ShadowActivity.IntentForResult started = host.startedForResult();
    assertEquals(NonVaultBiometricPromptActivity.class.getName(), started.intent.getComponent().getClassName());
    NonVaultBiometricPromptActivity activity =
        Robolectric.buildActivity(NonVaultBiometricPromptActivity.class, started.intent).setup().get();
    idle();
    if (answer != null) {
      answer.run();
      idle();
    }
    // Every path, answered or not, has to end with the activity finishing before its result is
    // delivered.
    assertTrue(activity.isFinishing());
    host.deliverResult(started, activity);
    // One result per prompt, even when the activity ends without an answer.
    assertEquals(1, recorder.results.size());
    return recorder.last();
  }

  private void lockOutByPrompt() throws Exception {
    // ERROR_LOCKOUT from the prompt gives device error code 1 and records the lockout in Device.
    assertError(1, prompt(TITLE, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")));
  }

  private void sendLockoutReset() {
    // The reset action the plugin listens for; idling afterwards lets the receiver run.
    app.sendBroadcast(new Intent("com.android.server.fingerprint.ACTION_LOCKOUT_RESET"));
    idle();
  }

  private void sendCloseSystemDialogs(String reason) {
    // The plugin decides from the "reason" extra whether to show the privacy screen.
    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
    idle();
  }

  @Test
  public void systemPasscodeFollowsDeviceSecure() throws Exception {
    keyguard.setIsDeviceSecure(true);
    assertOk("true", run("isSystemPasscodeSet"));
    keyguard.setIsDeviceSecure(false);
    assertOk("false", run("isSystemPasscodeSet"));
  }

  @Test
  public void biometricsEnabledOnlyWhenEnrolled() throws Exception {
    biometrics.setCanAuthenticate(true);
    assertOk("true", run("isBiometricsEnabled"));
    biometrics.setCanAuthenticate(false);
    assertOk("false", run("isBiometricsEnabled"));
  }

  @Test
  public void biometricsSupportedNeedsSecureKeyguardAndASensor() throws Exception {
    biometrics.setCanAuthenticate(true);
    // The three cases drop one condition at a time: first a secure keyguard, then the fingerprint
    // sensor.
    packages.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    keyguard.setIsKeyguardSecure(true);
    assertOk("true", run("isBiometricsSupported"));
    keyguard.setIsKeyguardSecure(false);
    assertOk("false", run("isBiometricsSupported"));
    keyguard.setIsKeyguardSecure(true);
    packages.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
    assertOk("false", run("isBiometricsSupported"));
  }

  @Test
  public void availableHardwareListsSensorsInOrder() throws Exception {
    // With no sensor features the answer is an empty array, not an error.
    assertOk("[]", run("getAvailableHardware"));
    packages.setSystemFeature(PackageManager.FEATURE_FACE, true);
    packages.setSystemFeature(PackageManager.FEATURE_IRIS, true);
    packages.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    // The features are set as face, iris, fingerprint, but the answer lists fingerprint, iris,
    // face, the plugin's fixed order.
    assertOk("[\"fingerprint\",\"iris\",\"face\"]", run("getAvailableHardware"));
  }

  @Test
  public void samsungIrisAndFaceServicesCountAsHardware() throws Exception {
    // No feature flags are set here; these two installed service packages alone make iris and face
    // appear, in that order.
    for (String name : new String[] {"com.samsung.android.server.iris", "com.samsung.android.bio.face.service"}) {
      PackageInfo info = new PackageInfo();
      info.packageName = name;
      packages.installPackage(info);
    }
    assertOk("[\"iris\",\"face\"]", run("getAvailableHardware"));
  }

  @Test
  public void strengthLevelIsStrongOnlyForStrongBiometrics() throws Exception {
    biometrics.setCanAuthenticate(true);
    biometrics.setAuthenticatorType(Authenticators.BIOMETRIC_STRONG);
    // Strength answers are JSON strings, hence the quotes.
    assertOk("\"strong\"", run("getBiometricStrengthLevel"));
    biometrics.setAuthenticatorType(Authenticators.BIOMETRIC_WEAK);
    assertOk("\"weak\"", run("getBiometricStrengthLevel"));
  }

  @Test
  public void biometricsAllowedIsGranted() throws Exception {
    assertOk("\"granted\"", run("isBiometricsAllowed"));
  }

  @Test
  public void secureHardwareAnswersFromStrongBoxFeatureAndProbeLeavesNoKey() throws Exception {
    java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    assertOk("false", run("hasSecureHardware"));
    // The alias is checked after each call, so a probe key left behind by either answer would fail
    // the test.
    assertFalse(keyStore.containsAlias("iv_test_key"));

    packages.setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
    assertOk("true", run("hasSecureHardware"));
    assertFalse(keyStore.containsAlias("iv_test_key"));
  }

  @Test
  public void hideScreenSettingRoundTripsAndRejectsBadArgument() throws Exception {
    assertOk("false", run("isHideScreenOnBackgroundEnabled"));
    // The arguments are enabled, then the dim flag; the answer carries no value.
    assertOk(EMPTY, run("setHideScreenOnBackground", true, false));
    assertOk("true", run("isHideScreenOnBackgroundEnabled"));

    // A value that is not a boolean fails with code 0 and leaves both earlier settings as they
    // were.
    JSONObject error = assertError(0, run("setHideScreenOnBackground", "maybe", true));
    assertEquals("could not parse boolean value for 'enabled'", error.getString("message"));
    assertTrue(Device.getInstance().isHideScreenOnBackgroundEnabled());
    assertFalse(Device.getInstance().isDimBackgroundBehindBiometricsEnabled());
  }

  @Test
  public void privacyScreenAcrossPauseRecentsAndResume() throws Exception {
    // Hiding and dimming are both turned on.
    run("setHideScreenOnBackground", true, true);

    plugin.onPause(false);
    assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

    Dialog shown = null;
    // Each of these reasons shows a new PrivacyScreenDialog and dismisses the previous one.
    for (String reason : new String[] {"recentapps", "homekey", "fs_gesture"}) {
      sendCloseSystemDialogs(reason);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(reason, dialog != shown && dialog instanceof PrivacyScreenDialog && dialog.isShowing());
      // a new privacy dialog replaces the one shown before
      assertTrue(shown == null || !shown.isShowing());
      shown = dialog;
    }
    // Cleared so that a dialog from an earlier reason cannot satisfy the null check for "assist".
    ShadowDialog.reset();
    sendCloseSystemDialogs("assist");
    assertNull(ShadowDialog.getLatestDialog());

    plugin.onResume(false);
    // Resuming dismisses the last privacy dialog.
    assertFalse(shown.isShowing());
    // button navigation (Robolectric's default): FLAG_SECURE is cleared on resume
    assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void privacyScreenStaysOffWhileHidingIsOff() throws Exception {
    // setUp left hiding off, so pausing sets no flag and recents shows no dialog.
    plugin.onPause(false);
    assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    sendCloseSystemDialogs("recentapps");
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void lockoutIsSetByPromptErrorsAndClearedBySuccess() throws Exception {
    // Not locked at first, because setUp cleared the lock.
    assertOk("false", run("isLockedOutOfBiometrics"));
    lockOutByPrompt();
    assertOk("true", run("isLockedOutOfBiometrics"));
    // while locked out the prompt activity answers at once, without prompting
    assertError(1, prompt(TITLE, null));

    // Cleared so that the next prompt really asks; ERROR_LOCKOUT_PERMANENT also answers code 1 and
    // locks.
    Device.getInstance().clearBiometricsLock();
    assertError(1, prompt(TITLE, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT, "Locked")));
    assertOk("true", run("isLockedOutOfBiometrics"));

    // a lock recorded elsewhere while this prompt is up ends with its success
    Device.getInstance().clearBiometricsLock();
    assertOk(EMPTY, prompt(TITLE, () -> {
      Device.getInstance().setBiometricsLock();
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }));
    // The success has cleared the lock that was set while the prompt was up.
    assertOk("false", run("isLockedOutOfBiometrics"));
  }

  @Test
  public void timedLockoutEndsAfterThirtySeconds() throws Exception {
    lockOutByPrompt();
    // The lock time is moved back: 29 s ago is still inside the 30 s lockout, 31 s ago is past it.
    ReflectionHelpers.setField(Device.getInstance(), "mBiometricsLockedAt", new Date(System.currentTimeMillis() - 29_000));
    assertOk("true", run("isLockedOutOfBiometrics"));
    ReflectionHelpers.setField(Device.getInstance(), "mBiometricsLockedAt", new Date(System.currentTimeMillis() - 31_000));
    assertOk("false", run("isLockedOutOfBiometrics"));
  }

  @Test
  public void lockoutResetBroadcastClearsPermanentLockUntilDestroy() throws Exception {
    // the receiver only hears senders holding the reset permission, as the fingerprint service does
    shadowOf(app).grantPermissions("android.permission.RESET_FINGERPRINT_LOCKOUT");
    // While the plugin is alive, the reset broadcast lifts even a permanent lock.
    Device.getInstance().setPermanentBiometricsLock();
    sendLockoutReset();
    assertOk("false", run("isLockedOutOfBiometrics"));

    // After onDestroy neither broadcast has any effect: the reset no longer clears the lock, and
    // recents shows no dialog even with hiding on.
    plugin.onDestroy();
    Device.getInstance().setPermanentBiometricsLock();
    sendLockoutReset();
    assertOk("true", run("isLockedOutOfBiometrics"));
    run("setHideScreenOnBackground", true, false);
    sendCloseSystemDialogs("recentapps");
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void promptAnswersOkOrTheDeviceErrorJson() throws Exception {
    assertOk(EMPTY, prompt(TITLE, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
    // Success answers OK with no value; cancel answers code 3 with DeviceUserCanceledAuthError's
    // message.
    JSONObject error = assertError(3, prompt(TITLE, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")));
    assertEquals(new DeviceUserCanceledAuthError().getMessage(), error.getString("message"));
  }

  @Test
  public void promptConfigWithoutTitleIsAnInvalidArgument() throws Exception {
    // A config without a title still starts the activity, which answers code 5 without prompting.
    JSONObject error = assertError(5, prompt("{androidBiometricsPromptSubtitle:'s'}", null));
    assertTrue(error.getString("message"), error.getString("message")
        .startsWith("Config object is missing the required 'androidBiometricsPromptTitle' property."));
    // With no config argument at all, the plugin answers code 0 itself and starts no activity.
    assertError(0, run("showBiometricPrompt"));
    assertNull(host.startedForResult());
  }
}
