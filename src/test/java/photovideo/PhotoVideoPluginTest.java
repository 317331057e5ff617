/*
 * Tests PhotoVideoPlugin's takePhoto flow, QuestionModel parsing and CaptureActivity's camera
 * controls. Cameras are registered with the shadow CameraManager using their lens facing as the
 * id, so tests can add and remove the back and front lenses. The plugin path goes through
 * host.execute and startedForResult, builds CaptureActivity from the started intent, then calls
 * answer, which waits for the screen to finish and delivers its result. Other tests open the
 * screen directly through screen() and read its state from the slider, the bound ImageCapture, the
 * drawn text or a view's alpha.
 */
package photovideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.camera.core.ImageCapture;

import com.evrimex.connect.R;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.CordovaHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoVideoPluginTest {
  /**
   * Camera ids are these constants as strings, so addCamera and removeCamera refer to the same
   * lens.
   */
  private static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;
  private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
  private Application app;
  private CordovaHost host;
  private PhotoVideoPlugin plugin;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Camera permission is granted here; cameraPermissionAskedThroughCordova revokes it again.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // Gives the app external storage; the saved photo's folder is checked under its first media
    // directory.
    ShadowEnvironment.addExternalDir("sdcard");
    host = new CordovaHost();
    // Initialised against the host, so the plugin's activity starts and permission requests go
    // through the host's CordovaInterfaceImpl.
    plugin = host.plugin(new PhotoVideoPlugin());
  }

  /** Adds a camera as Android's CameraManager reports it; the id is its lens facing. */
  private void addCamera(int facing, boolean flash, float maxZoom) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
    shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera(String.valueOf(facing), characteristics);
  }

  private static JSONArray question(String camera, String translations) throws Exception {
    // translations is inserted as raw JSON text, so callers pass an object literal such as {} or
    // {cameraAccessDenied:'...'}.
    return new JSONArray("[{cameraData:{camera:'" + camera + "'}, appName:'Connect', translations:" + translations + "}]");
  }

  private CaptureActivity screen(String camera) throws Exception {
    Intent intent = new Intent(app, CaptureActivity.class).putExtra("question", new QuestionModel(question(camera, "{}")));
    return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
  }

  /** Waits for the screen to finish (takePicture answers on PhotoCamera's thread), then hands its result to Cordova. */
  private PluginResult answer(CordovaHost.Recorder recorder, ShadowActivity.IntentForResult started, CaptureActivity capture) throws Exception {
    // Waits at most 200 × 10 ms = 2 s; each idle runs the main-thread work that the capture thread
    // has posted.
    for (int i = 0; i < 200 && !capture.isFinishing(); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    host.deliverResult(started, capture);
    // Exactly one result: nothing is sent before the activity result arrives, and a single answer
    // comes after it.
    assertEquals(1, recorder.results.size());
    return recorder.last();
  }

  /** The capture use case that PhotoCamera bound; its camera and flash mode are what the screen set. */
  private static ImageCapture imageCapture(CaptureActivity capture) {
    // Reads private fields by name: CaptureActivity's photoCamera, then that object's
    // imageCapture.
    return ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "photoCamera"), "imageCapture");
  }

  /** The words the screen shows when it is drawn. */
  private static List<String> words(CaptureActivity capture) {
    View screen = capture.getWindow().getDecorView();
    // Draws the decor view into an ARGB_8888 bitmap of the same size, so every view that is drawn
    // records its text.
    Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
    screen.draw(canvas);
    ShadowLegacyCanvas drawn = Shadow.extract(canvas);
    List<String> words = new ArrayList<>();
    // ShadowLegacyCanvas keeps each text-drawing call in order; views that are GONE are not drawn
    // and so add no words.
    for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
      words.add(drawn.getDrawnTextEvent(i).text);
    }
    return words;
  }

  private static float zoomRatio(CaptureActivity capture) {
    // The zoom ratio currently applied to the bound camera, read from its ZoomState.
    return imageCapture(capture).getCamera().getCameraInfo().getZoomState().getValue().getZoomRatio();
  }

  private static float valueTo(CaptureActivity capture) {
    // The slider's upper end, which in these tests is ten times the camera's maximum zoom: 8 gives
    // 80, 2 gives 20 and 7.9 gives 79.
    return capture.<Slider>findViewById(R.id.seekZoom).getValueTo();
  }

  @Test
  public void questionParsed() throws Exception {
    QuestionModel question = new QuestionModel(new JSONArray("[{cameraData:{id:7, type:'VideoQuestion', camera:'use_front',"
        + " orientation:'landscape', userSelections:[1,2], save:true, recordingInstructions:'Smile'},"
        + " appName:'Connect', translations:{cameraAccessDenied:'Kein Zugriff', done:1}}]"));
    assertEquals(Integer.valueOf(7), question.getId());
    assertTrue(question.isVideoQuestion() && question.isLandscape() && question.isSave());
    assertEquals("use_front", question.getCamera());
    assertEquals(2, question.getUserSelections().size());
    assertEquals("Smile", question.getRecordingInstructions());
    assertEquals("Connect", question.getAppName());
    // Given translations replace the defaults, and a number such as done:1 comes back as the
    // string "1".
    assertEquals("Kein Zugriff", question.getTranslations().get("cameraAccessDenied"));
    assertEquals("1", question.getTranslations().get("done"));
  }

  @Test
  public void questionWithAbsentKeysKeepsDefaults() throws Exception {
    // An empty args array still gives the default translations and a null camera.
    QuestionModel empty = new QuestionModel(new JSONArray());
    assertNull(empty.getCamera());
    assertEquals("Camera access is denied", empty.getTranslations().get("cameraAccessDenied"));

    // An explicit null stays null, absent flags read false, and translations missing from {} keep
    // their defaults, such as "Cancel".
    QuestionModel question = new QuestionModel(new JSONArray("[{cameraData:{recordingInstructions:null}, translations:{}}]"));
    assertNull(question.getRecordingInstructions());
    assertNull(question.getId());
    assertNull(question.getAppName());
    assertFalse(question.isVideoQuestion() || question.isLandscape() || question.isSave());
    assertEquals("Cancel", question.getTranslations().get("cancel"));
  }

  @Test
  public void takePhotoOpensScreenAndAnswersSavedPath() throws Exception {
    addCamera(BACK, true, 4f);
    CordovaHost.Recorder recorder = host.execute(plugin, "takePhoto", question("use_back", "{}"));
    ShadowActivity.IntentForResult started = host.startedForResult();
    assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
    // takePhoto has started CaptureActivity but answers nothing until that activity's result comes
    // back.
    assertTrue(recorder.results.isEmpty());

    CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
    // Tapping the capture button takes the photo, and the screen finishes by itself once the photo
    // is saved.
    capture.findViewById(R.id.ivCapture).performClick();

    PluginResult result = answer(recorder, started, capture);
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    File photo = new File(result.getStrMessage());
    // The photo is saved in a folder named after appName inside the first external media
    // directory, with a name of img_, digits, then .png.
    assertEquals(new File(app.getExternalMediaDirs()[0], "Connect"), photo.getParentFile());
    assertTrue(photo.getName(), photo.getName().matches("img_\\d+\\.png"));
  }

  @Test
  public void flashTogglesIconAndSwitchChangesCamera() throws Exception {
    addCamera(BACK, true, 8f);
    addCamera(FRONT, false, 2f);
    // allow_changing opens on the back lens here; that lens has a flash, so the flash button is
    // shown.
    CaptureActivity capture = screen("allow_changing");
    ImageButton flash = capture.findViewById(R.id.btnFlash);
    assertEquals(View.VISIBLE, flash.getVisibility());

    // The drawn text lists the flash, switch, zoom and capture controls in drawing order.
    assertEquals(Arrays.asList("Flash", "Switch", "-", "+", "Capture"), words(capture));

    // Each tap flips both the icon and the bound capture's flash mode, first from off to on, then
    // back to off.
    flash.performClick();
    assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
    assertEquals(ImageCapture.FLASH_MODE_ON, imageCapture(capture).getFlashMode());
    flash.performClick();
    assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
    assertEquals(ImageCapture.FLASH_MODE_OFF, imageCapture(capture).getFlashMode());

    // Switching to the front lens, which reports max zoom 2 and no flash, sets the slider's end to
    // 20 and hides the flash control.
    capture.findViewById(R.id.btnSwitchCamera).performClick();
    assertEquals(20f, valueTo(capture), 0f);
    assertEquals(View.GONE, flash.getVisibility());
    assertEquals(Arrays.asList("Switch", "-", "+", "Capture"), words(capture));
  }

  @Test
  public void lensFollowsQuestionAndSwitchNeedsTwoLenses() throws Exception {
    // The back camera zooms to 8 (slider 80), the front one to 2 (slider 20).
    addCamera(BACK, false, 8f);
    addCamera(FRONT, false, 2f);
    // Each row holds the camera option, the expected slider end (showing which lens opened) and
    // the switch visibility; in this table only allow_changing shows the switch.
    Object[][] twoLenses = {{"use_front", 20f, View.GONE}, {"use_back", 80f, View.GONE}, {"allow_changing", 80f, View.VISIBLE}};
    for (Object[] c : twoLenses) {
      CaptureActivity capture = screen((String) c[0]);
      assertEquals((String) c[0], (float) c[1], valueTo(capture), 0f);
      assertEquals(c[2], capture.findViewById(R.id.btnSwitchCamera).getVisibility());
    }

    // With the back lens removed, both options tried fall back to the front lens (end 20), and the
    // switch stays hidden.
    shadowOf(app.getSystemService(CameraManager.class)).removeCamera(String.valueOf(BACK));
    for (String camera : new String[] {"use_back", "allow_changing"}) {
      CaptureActivity capture = screen(camera);
      assertEquals(camera, 20f, valueTo(capture), 0f);
      assertEquals(camera, View.GONE, capture.findViewById(R.id.btnSwitchCamera).getVisibility());
    }
    // With the back lens restored and the front one removed, use_front falls back to the back
    // lens, with end 80.
    addCamera(BACK, false, 8f);
    shadowOf(app.getSystemService(CameraManager.class)).removeCamera(String.valueOf(FRONT));
    assertEquals(80f, valueTo(screen("use_front")), 0f);
  }

  @Test
  public void zoomButtonsStopAtCameraRangeAndControlsStayWhileUsed() throws Exception {
    // Max zoom 7.9 gives a slider end of 79; the ratio is the slider value divided by 10.
    addCamera(BACK, false, 7.9f);
    CaptureActivity capture = screen("use_back");
    Slider slider = capture.findViewById(R.id.seekZoom);
    View zoomIn = capture.findViewById(R.id.tvZoomIn);
    View zoomOut = capture.findViewById(R.id.tvZoomOut);
    View controls = capture.findViewById(R.id.llZoomControl);
    assertEquals(79f, slider.getValueTo(), 0f);

    // Eight taps in leave the slider at its end, 79, with ratio 7.9, and not beyond it.
    for (int i = 0; i < 8; i++) {
      zoomIn.performClick();
    }
    assertEquals(79f, slider.getValue(), 0f);
    assertEquals(7.9f, zoomRatio(capture), 1e-4f);
    // Setting the slider directly also drives the camera: a value of 35 gives ratio 3.5.
    slider.setValue(35f);
    assertEquals(3.5f, zoomRatio(capture), 1e-4f);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    // Eight taps out stop at the low end, 10, which is ratio 1.
    for (int i = 0; i < 8; i++) {
      zoomOut.performClick();
    }
    assertEquals(10f, slider.getValue(), 0f);
    assertEquals(1f, zoomRatio(capture), 1e-4f);

    // 2.5 s after the first taps, 1 s after the last: still shown; later faded out.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(1f, controls.getAlpha(), 0f);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(0f, controls.getAlpha(), 0f);
  }

  /** One or two fingers on the preview, two of them spread px apart across its middle. */
  private static MotionEvent fingers(int action, int count, float spread) {
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      at[i] = new MotionEvent.PointerCoords();
      // Finger 0 sits spread/2 to the left of x = 500 and finger 1 spread/2 to the right; for
      // example, spread 300 puts them at 350 and 650.
      at[i].x = 500 + (i == 0 ? -spread : spread) / 2;
      at[i].y = 500;
    }
    // The event has down and event times of 0, no meta or button state, precision 1, and device
    // id, edge flags, source and flags all 0.
    return MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void pinchToFullZoomKeepsSliderInItsRange() throws Exception {
    // A maximum of 7.95 checks that a pinch to the camera's maximum leaves the slider exactly at
    // its end.
    addCamera(BACK, false, 7.95f);
    CaptureActivity capture = screen("use_back");
    Slider slider = capture.findViewById(R.id.seekZoom);
    View preview = capture.findViewById(R.id.viewFinder);
    preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 0));
    // The second finger goes down as pointer index 1, shifted into the action, 300 px from the
    // first finger.
    preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300));
    // Spreading to 400 and then 4000 px asks for far more zoom than 7.95, so the ratio stops at
    // the camera's maximum.
    for (float spread : new float[] {400, 4000}) {
      preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, spread));
    }
    assertEquals(7.95f, zoomRatio(capture), 1e-4f);
    assertEquals(slider.getValueTo(), slider.getValue(), 0f);
    // With no flash and a single lens, the drawn text is only the zoom and capture controls.
    assertEquals(Arrays.asList("-", "+", "Capture"), words(capture));
  }

  @Test
  public void noCameraAnswersError() throws Exception {
    // No camera is registered in this test, so the opened screen answers with an error.
    CordovaHost.Recorder recorder = host.execute(plugin, "takePhoto", question("use_back", "{}"));
    ShadowActivity.IntentForResult started = host.startedForResult();
    CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();

    PluginResult result = answer(recorder, started, capture);
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    assertEquals("No camera found.", result.getStrMessage());
  }

  @Test
  public void cameraPermissionAskedThroughCordova() throws Exception {
    // Camera permission is revoked, so takePhoto must request it through Cordova first.
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    JSONArray question = question("use_back", "{cameraAccessDenied:'Kein Zugriff'}");
    CordovaHost.Recorder denied = host.execute(plugin, "takePhoto", question);
    ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    // Answering through the host's CordovaInterfaceImpl routes the denial to the plugin, which
    // answers an error carrying the question's cameraAccessDenied text.
    host.activity.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(PluginResult.Status.ERROR.ordinal(), denied.last().getStatus());
    assertEquals("Kein Zugriff", denied.last().getStrMessage());

    CordovaHost.Recorder granted = host.execute(plugin, "takePhoto", question);
    request = shadowOf(host.activity).getLastRequestedPermission();
    // Once permission is granted, the plugin opens CaptureActivity and waits for its result
    // instead of answering.
    host.activity.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(granted.results.isEmpty());
    assertEquals(CaptureActivity.class.getName(), host.startedForResult().intent.getComponent().getClassName());
  }
}
