/*
 * Parses the settings for one photo or video capture question out of a JSON array and exposes them
 * through getters. Only the array's first object is read. Its cameraData object fills the capture
 * fields, and its top-level appName and translations fill the rest. Each key is copied only if it
 * is present, so an absent key leaves the field null for objects, false for booleans, or at its
 * declared default. A value of the wrong type makes the constructor throw, so no partly filled
 * model is handed back. getTranslations falls back to a built-in English text table when the JSON
 * supplies none.
 */
package photovideo;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import photovideo.helper.FileUtils;

public class QuestionModel implements Serializable {

    /**
     * Built-in texts keyed by message name, filled once by the static block below and shared by
     * every instance. getTranslations returns this map itself when the JSON has no usable
     * translations.
     */
    private static final Map<String, String> APP_TRANSLATIONS_TEXTS = new HashMap<>();
    //    Camera
    private Integer id;
    private String type;
    private String title;
    private String subtitle;
    private String description;
    private String infoText;
    private ArrayList<Integer> userSelections;
    /**
     * The Integer fields hold null when their key is absent and -1 when the key is present but
     * optInt cannot read it as a number. This includes a key holding JSON null. A numeric string
     * such as "5" reads as 5, and 4.7 is cut to 4.
     */
    private Integer minimum;
    private Integer maximum;
    private Integer defaultValue;
    private String minimumLabel;
    private String maximumLabel;
    private Integer minimumLength;
    private Integer maximumLength;
    private Integer step;
    private String placeholder;
    /**
     * The boolean fields stay false when absent. getBoolean accepts true or false, or those words
     * as strings in any case. Anything else throws and aborts the whole constructor.
     */
    private boolean save;
    private boolean mandatory;
    private boolean isAnswerValid;
    private boolean noVitals;
    private String footer;
    private String shortName;
    private boolean allowVerify;
    private String allowVerifyText;
    private String overlay;
    private String orientation;
    private String camera;
    private boolean restrictVideoLength = false;
    private Integer maxVideoTime;
    private boolean hasInstructions;
    private boolean hasRecordingInstructions;
    private String recordingInstructions;
    /**
     * Derived rather than read: the constructor sets it from orientation, and it stays false
     * unless orientation is exactly "landscape".
     */
    private boolean isLandscape = false;
    /**
     * Derived from type: true only when type equals "VideoQuestion" exactly, and false when type
     * is absent.
     */
    private boolean isVideoQuestion;

    //    Others
    private String appName;
    private String uploadFileName;
    /**
     * Message texts from the JSON, keyed like APP_TRANSLATIONS_TEXTS. It is null when the JSON has
     * no translations object.
     */
    private Map<String, String> translations;

    /**
     * An empty array skips all parsing and yields a model with every field at its default, without
     * throwing.
     */
    public QuestionModel(JSONArray questionJsonArray) throws JSONException {
        Log.d("QuestionModel: ", questionJsonArray.toString());
        try {
            if (questionJsonArray.length() > 0) {
                JSONObject jsonObject = questionJsonArray.getJSONObject(0);

                // Without a cameraData object, only appName and translations can be set, and every
                // capture field keeps its default.
                if (jsonObject.has("cameraData")) {
                    JSONObject cameraData = jsonObject.getJSONObject("cameraData");

                    if (cameraData.has("id")) {
                        this.id = cameraData.optInt("id", -1);
                    }

                    if (cameraData.has("type")) {
                        this.type = cameraData.getString("type");
                        // isVideoQuestion is only computed here, so a missing type leaves it
                        // false. The match is case-sensitive.
                        this.isVideoQuestion = this.type.equals("VideoQuestion");
                    }

                    if (cameraData.has("title")) {
                        this.title = cameraData.getString("title");
                    }

                    if (cameraData.has("subtitle")) {
                        this.subtitle = cameraData.getString("subtitle");
                    }

                    if (cameraData.has("description")) {
                        this.description = cameraData.getString("description");
                    }

                    if (cameraData.has("infoText")) {
                        this.infoText = cameraData.getString("infoText");
                    }

                    if (cameraData.has("userSelections")) {
                        // getJSONArray throws if the value is not an array, and getInt throws on
                        // any element that is not numeric; either aborts construction. An empty
                        // JSON array gives an empty list rather than null.
                        JSONArray jsonSelections = cameraData.getJSONArray("userSelections");
                        userSelections = new ArrayList<>();
                        for (int i = 0; i < jsonSelections.length(); i++) {
                            userSelections.add(jsonSelections.getInt(i));
                        }
                    }

                    if (cameraData.has("minimum")) {
                        this.minimum = cameraData.optInt("minimum", -1);
                    }

                    if (cameraData.has("maximum")) {
                        this.maximum = cameraData.optInt("maximum", -1);
                    }

                    if (cameraData.has("defaultValue")) {
                        this.defaultValue = cameraData.optInt("defaultValue", -1);
                    }

                    if (cameraData.has("minimumLabel")) {
                        this.minimumLabel = cameraData.getString("minimumLabel");
                    }

                    if (cameraData.has("maximumLabel")) {
                        this.maximumLabel = cameraData.getString("maximumLabel");
                    }

                    if (cameraData.has("minimumLength")) {
                        this.minimumLength = cameraData.optInt("minimumLength", -1);
                    }

                    if (cameraData.has("maximumLength")) {
                        this.maximumLength = cameraData.optInt("maximumLength", -1);
                    }

                    if (cameraData.has("step")) {
                        this.step = cameraData.optInt("step", -1);
                    }

                    if (cameraData.has("placeholder")) {
                        this.placeholder = cameraData.getString("placeholder");
                    }

                    if (cameraData.has("save")) {
                        this.save = cameraData.getBoolean("save");
                    }

                    if (cameraData.has("mandatory")) {
                        this.mandatory = cameraData.getBoolean("mandatory");
                    }

                    if (cameraData.has("isAnswerValid")) {
                        this.isAnswerValid = cameraData.getBoolean("isAnswerValid");
                    }

                    if (cameraData.has("noVitals")) {
                        this.noVitals = cameraData.getBoolean("noVitals");
                    }

                    if (cameraData.has("footer")) {
                        this.footer = cameraData.getString("footer");
                    }

                    if (cameraData.has("shortName")) {
                        this.shortName = cameraData.getString("shortName");
                    }

                    if (cameraData.has("allowVerify")) {
                        this.allowVerify = cameraData.getBoolean("allowVerify");
                    }

                    if (cameraData.has("allowVerifyText")) {
                        this.allowVerifyText = cameraData.getString("allowVerifyText");
                    }

                    if (cameraData.has("overlay")) {
                        this.overlay = cameraData.getString("overlay");
                    }

                    if (cameraData.has("orientation")) {
                        this.orientation = cameraData.getString("orientation");
                        // Case-sensitive, so "Landscape" or "LANDSCAPE" leave isLandscape false.
                        this.isLandscape = this.orientation.equals("landscape");
                    }

                    if (cameraData.has("camera")) {
                        this.camera = cameraData.getString("camera");
                    }

                    if (cameraData.has("restrictVideoLength")) {
                        this.restrictVideoLength = cameraData.getBoolean("restrictVideoLength");
                    }

                    if (cameraData.has("maxVideoTime")) {
                        this.maxVideoTime = cameraData.optInt("maxVideoTime", -1);
                    }

                    if (cameraData.has("hasInstructions")) {
                        this.hasInstructions = cameraData.getBoolean("hasInstructions");
                    }

                    if (cameraData.has("hasRecordingInstructions")) {
                        this.hasRecordingInstructions = cameraData.getBoolean("hasRecordingInstructions");
                    }

                    if (cameraData.has("recordingInstructions")) {
                        // Android's getString returns a JSON null as the text "null". This check
                        // therefore turns both a JSON null and the literal string "null" into a
                        // Java null. The other string fields keep "null" as text.
                        if (cameraData.getString("recordingInstructions").equals("null")) {
                            this.recordingInstructions = null;
                        } else {
                            this.recordingInstructions = cameraData.getString("recordingInstructions");
                        }
                    }

                    // uploadFileName is read from inside cameraData, not from the top level where
                    // appName lives.
                    if (cameraData.has("uploadFileName")) {
                        this.uploadFileName = cameraData.getString("uploadFileName");
                    }
                }

                // appName and translations sit beside cameraData at the top level of the first
                // object, so they are read even when cameraData is missing.
                if (jsonObject.has("appName")) {
                    this.appName = jsonObject.getString("appName");
                }

                if (jsonObject.has("translations")) {
                    JSONObject jsonTranslations = jsonObject.getJSONObject("translations");
                    // jsonToMap re-parses the object's text and stores every value as a string, so
                    // a nested object or a number becomes its JSON text.
                    this.translations = FileUtils.jsonToMap(jsonTranslations.toString());
                }
            }
        } catch (JSONException e) {
            // The stack trace is printed and the exception rethrown, so the caller still receives
            // the JSONException and no instance is created.
            e.printStackTrace();
            throw e;
        }
    }

    static {
        // App translations/texts
        APP_TRANSLATIONS_TEXTS.put("cameraAccessDenied", "Camera access is denied");
        APP_TRANSLATIONS_TEXTS.put("microphoneAccessDenied", "Microphone access is denied");
        APP_TRANSLATIONS_TEXTS.put("changeInAppSetting", "by changing it in the app settings on your device.");
        APP_TRANSLATIONS_TEXTS.put("pleaseAllowCamera", "Please allow camera access for");
        APP_TRANSLATIONS_TEXTS.put("pleaseAllowMicrophone", "Please allow microphone access for");
        APP_TRANSLATIONS_TEXTS.put("pleaseConfirm", "Please Confirm");
        APP_TRANSLATIONS_TEXTS.put("cancelCapture", "Are you sure you want to cancel capture");
        APP_TRANSLATIONS_TEXTS.put("cancelCaptureHeader", "Please confirm");
        APP_TRANSLATIONS_TEXTS.put("cancel", "Cancel");
        APP_TRANSLATIONS_TEXTS.put("settings", "Settings");
        APP_TRANSLATIONS_TEXTS.put("pleaseWait", "Please Wait...");
        APP_TRANSLATIONS_TEXTS.put("cannot", "Cannot take");
        APP_TRANSLATIONS_TEXTS.put("notEnoughSpace", "There is not enough storage available to take");
        APP_TRANSLATIONS_TEXTS.put("freeUpSpace", "Free up space by deleting unneeded files");
        APP_TRANSLATIONS_TEXTS.put("done", "Done");
        APP_TRANSLATIONS_TEXTS.put("goBack", "Go Back");
        APP_TRANSLATIONS_TEXTS.put("shortRecordingHeader", "Recording is too short");
        APP_TRANSLATIONS_TEXTS.put("recordingNotCompleted", "Recording not completed");
        APP_TRANSLATIONS_TEXTS.put("shortRecordingText", "The video you recorded is too short. Do you want to redo the recording now?");
        APP_TRANSLATIONS_TEXTS.put("shortRecordingRetry", "Yes, redo");
        APP_TRANSLATIONS_TEXTS.put("shortRecordingCancel", "No, go back");
        APP_TRANSLATIONS_TEXTS.put("cancelVideoText", "Are you sure you want to cancel recording?");
        APP_TRANSLATIONS_TEXTS.put("yes", "Yes");
        APP_TRANSLATIONS_TEXTS.put("no", "No");
        APP_TRANSLATIONS_TEXTS.put("cancel", "Cancel");
    }

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getInfoText() {
        return infoText;
    }

    /**
     * Returns the stored list itself, not a copy, or null when userSelections was absent.
     */
    public ArrayList<Integer> getUserSelections() {
        return userSelections;
    }

    /**
     * null means the key was absent, and -1 means it could not be read as an int. Check for both
     * before using it as a bound.
     */
    public Integer getMinimum() {
        return minimum;
    }

    public Integer getMaximum() {
        return maximum;
    }

    public Integer getDefaultValue() {
        return defaultValue;
    }

    public String getMinimumLabel() {
        return minimumLabel;
    }

    public String getMaximumLabel() {
        return maximumLabel;
    }

    public Integer getMinimumLength() {
        return minimumLength;
    }

    public Integer getMaximumLength() {
        return maximumLength;
    }

    public Integer getStep() {
        return step;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public boolean isSave() {
        return save;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isAnswerValid() {
        return isAnswerValid;
    }

    public boolean isNoVitals() {
        return noVitals;
    }

    public String getFooter() {
        return footer;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isAllowVerify() {
        return allowVerify;
    }

    public String getAllowVerifyText() {
        return allowVerifyText;
    }

    public String getOverlay() {
        return overlay;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getCamera() {
        return camera;
    }

    public boolean isRestrictVideoLength() {
        return restrictVideoLength;
    }

    /**
     * Same null and -1 convention as the other Integer fields. It is read even when
     * restrictVideoLength is false.
     */
    public Integer getMaxVideoTime() {
        return maxVideoTime;
    }

    public boolean isHasInstructions() {
        return hasInstructions;
    }

    public boolean isHasRecordingInstructions() {
        return hasRecordingInstructions;
    }

    /**
     * Null both when the key is absent and when its value reads as "null".
     */
    public String getRecordingInstructions() {
        return recordingInstructions;
    }

    /**
     * Reflects orientation only, and is false when orientation is absent.
     */
    public boolean isLandscape() {
        return isLandscape;
    }

    public String getAppName() {
        return appName;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public boolean isVideoQuestion() {
        return isVideoQuestion;
    }

    /**
     * Returns the JSON translations only if they are present and non-empty; otherwise it returns
     * the built-in table. The JSON map replaces the defaults entirely, so a key it lacks is not
     * filled from the built-in table and looking it up gives null. Either way the caller gets the
     * map held by this class, not a copy.
     */
    public Map<String, String> getTranslations() {
        if (translations != null && !translations.isEmpty()) {
            return translations;
        }
        return APP_TRANSLATIONS_TEXTS;
    }

}
