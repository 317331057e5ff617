/*
 * Sets up the system services before building CordovaHost, then creates each plugin that
 * config.xml names by reflection and initialises it against the host. The Device plugin answers at
 * once into a Recorder. The PhotoVideo plugin starts CaptureActivity for a result; this test runs
 * that activity, taps it, waits for it to finish and hands its result back with deliverResult
 * before reading the plugin's answer. The last step writes to a CustomPasscode vault, locks it and
 * opens it again.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.evrimex.connect.R;
import com.lanvaria.IdentityVault.IdentityVaultConfig;
import com.lanvaria.IdentityVault.VaultBase;
import com.lanvaria.IdentityVault.VaultManager;

import java.util.HashMap;

import keystore.FakeAndroidKeyStore;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import photovideo.CaptureActivity;

/**
 * The start: plays the host's part under Robolectric. The device gets two cameras, a secure lock
 * screen, enrolled fingerprints and the keystore stand-in; the plugins come from config.xml as
 * Cordova reads it; then each part is called once and its answer printed. Asserts nothing.
 * Run with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    FakeAndroidKeyStore.install();
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    // The BiometricManager's shadow is fetched with Shadow.extract and told that biometrics can
    // authenticate.
    ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    ShadowEnvironment.addExternalDir("sdcard");
    // Each camera's id is "cam" plus its facing constant, so the back camera is "cam1" and the
    // front one "cam0"; both have a flash and zoom up to 4.
    for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
      CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
      shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
      shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
      shadowOf(camera).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
      shadowOf(app.getSystemService(CameraManager.class)).addCamera("cam" + facing, camera);
    }

    CordovaHost host = new CordovaHost();
    ConfigXmlParser parser = new ConfigXmlParser();
    // Reads the app's config.xml resource through the activity, as Cordova does.
    parser.parse(host.activity);
    HashMap<String, CordovaPlugin> plugins = new HashMap<>();
    for (PluginEntry entry : parser.getPluginEntries()) {
      // Cordova adds its own plugins, which need a WebView; this host has none.
      if (entry.pluginClass.startsWith("org.apache.cordova")) continue;
      // Each plugin is built with its public no-argument constructor and stored under its service
      // name; a class that cannot be loaded or built fails the test.
      plugins.put(entry.service, host.plugin((CordovaPlugin) Class.forName(entry.pluginClass).newInstance()));
    }

    // This is null if config.xml declares no "Device" service, and the calls below would then
    // throw.
    CordovaPlugin device = plugins.get("Device");
    // last() is the latest result sent into the returned Recorder, and getMessage gives its
    // encoded payload.
    System.out.println("isBiometricsSupported: " + host.execute(device, "isBiometricsSupported", new JSONArray()).last().getMessage());
    System.out.println("getAvailableHardware: " + host.execute(device, "getAvailableHardware", new JSONArray()).last().getMessage());

    JSONArray question = new JSONArray("[{cameraData:{camera:'allow_changing'}, appName:'Connect'}]");
    CordovaHost.Recorder photo = host.execute(plugins.get("PhotoVideo"), "takePhoto", question);
    // The plugin has started CaptureActivity for a result, and the test builds that activity from
    // the same intent.
    ShadowActivity.IntentForResult started = host.startedForResult();
    AppCompatActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
    capture.findViewById(R.id.ivCapture).performClick();
    // Polls for up to 500 × 10 ms = 5 s, idling the main looper so work posted from the capture
    // thread runs.
    for (int i = 0; i < 500 && !capture.isFinishing(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The plugin sends its answer only once the activity result is handed back.
    host.deliverResult(started, capture);
    System.out.println("takePhoto: " + photo.last().getMessage());

    VaultBase vault = VaultManager.createVault(new IdentityVaultConfig(new JSONObject(
        "{key:'example', type:'CustomPasscode', deviceSecurityType:'None'}")), host.activity);
    vault.setCustomPasscode("1234");
    vault.unlock(true);
    vault.setValue("greeting", "hello");
    vault.lock(true);
    System.out.println("vault locked: " + vault.isLocked());
    // The passcode is supplied again before unlock(false), as VaultTest also does after a lock.
    vault.setCustomPasscode("1234");
    vault.unlock(false);
    System.out.println("vault unlocked with the passcode, greeting = " + vault.exportVault().get("greeting"));
  }
}
