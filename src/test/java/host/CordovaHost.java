/*
 * Gives tests a Robolectric-built HostActivity that carries Cordova's CordovaInterfaceImpl, plus
 * helpers to initialise plugins against it, call execute and record what the plugins send back.
 * Plugins start activities for results through that CordovaInterfaceImpl. A test fetches the
 * started intent with startedForResult, runs the target activity itself, and passes its result
 * back with deliverResult, which reaches the plugin through HostActivity.onActivityResult.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test host: an AppCompatActivity that forwards activity results to Cordova's own
 * CordovaInterfaceImpl, as CordovaActivity does, and a CallbackContext that records results.
 */
public class CordovaHost {
  public static class HostActivity extends AppCompatActivity {
    public CordovaInterfaceImpl cordova;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // AppCompatActivity needs an AppCompat theme, so the theme is set before super.onCreate
      // creates the window.
      setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
      super.onCreate(savedInstanceState);
      cordova = new CordovaInterfaceImpl(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // Forwarding lets CordovaInterfaceImpl route the result to the plugin that started the
      // activity.
      cordova.onActivityResult(requestCode, resultCode, intent);
    }
  }

  public static class Recorder extends CallbackContext {
    public final List<PluginResult> results = new ArrayList<>();

    public Recorder() {
      // Callback id "test" and no web view: nothing leaves the process, because sendPluginResult
      // is overridden.
      super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
      // Keeps every result in the order it arrives, so tests can count results and read the latest
      // one.
      results.add(pluginResult);
    }

    public PluginResult last() {
      return results.isEmpty() ? null : results.get(results.size() - 1);
    }
  }

  /**
   * setup() takes the activity through create, start and resume once, when the host is
   * constructed.
   */
  public final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
  public final HostActivity activity = controller.get();

  public <T extends CordovaPlugin> T plugin(T plugin) {
    // Initialises the plugin under its simple class name, with no web view, the host's
    // CordovaInterfaceImpl and empty preferences.
    plugin.privateInitialize(plugin.getClass().getSimpleName(), activity.cordova, null, new CordovaPreferences());
    return plugin;
  }

  public Recorder execute(CordovaPlugin plugin, String action, JSONArray args) throws Exception {
    Recorder recorder = new Recorder();
    // Results that a plugin sends later, for example after an activity result, land in this same
    // recorder.
    plugin.execute(action, args, recorder);
    return recorder;
  }

  /** The activity the plugin started for a result, or null. */
  public ShadowActivity.IntentForResult startedForResult() {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /** Hands a finished activity's result back to the host, which forwards it to Cordova. */
  public void deliverResult(ShadowActivity.IntentForResult started, AppCompatActivity finished) {
    ShadowActivity shadow = shadowOf(finished);
    // receiveResult matches the started intent to its request code and calls the host's
    // onActivityResult, which forwards the result to Cordova.
    shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
  }
}
