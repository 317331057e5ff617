/*
 * Creates the folders and empty files that captured media is written into, plus one JSON helper.
 * Each create method resolves a per-app folder under the app's first external media directory. It
 * names the file with a prefix and the current time in milliseconds, then creates it empty.
 * jsonToMap flattens a JSON object into a string map.
 */
package photovideo.helper;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static File getOutputDirectory(AppCompatActivity context, String appName) {
        // Uses only the first external media directory. appName becomes a subfolder, and a null
        // appName becomes a folder named "null".
        final File mediaDir = context.getExternalMediaDirs()[0].getAbsoluteFile();
        final File file = new File(mediaDir.getAbsolutePath() + "/" + appName);
        if (!file.exists()) {
            // The mkdirs result is only logged, so the folder is returned even if it could not be
            // made.
            Log.d(TAG, "getOutputDirectory: " + file.mkdirs());
        }
        return file;
    }

    public static File createOutputImageFile(AppCompatActivity context, String appName) {
        // A false result from createNewFile means the name already existed; it is only logged and
        // the File is still returned. Only an IOException gives null.
        final File imageFile = new File(getOutputDirectory(context, appName), "img_" + System.currentTimeMillis() + ".png");
        try {
            Log.d(TAG, "createOutputImageFile: " + imageFile.createNewFile());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return imageFile;
    }

    public static File createOutputVideoFile(AppCompatActivity context, String appName) {
        final File videoFile = new File(getOutputDirectory(context, appName), "vid_" + System.currentTimeMillis() + ".mp4");
        try {
            Log.d(TAG, "createOutputVideoFile: " + videoFile.createNewFile());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return videoFile;
    }

    public static File createOutputImageThumbnailFile(AppCompatActivity context, String appName) {
        final File imageFile = new File(getOutputDirectory(context, appName), "thumb_" + System.currentTimeMillis() + ".png");
        try {
            Log.d(TAG, "createOutputThumbnailFile: " + imageFile.createNewFile());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return imageFile;
    }

    /**
     * Every value goes through getString, so numbers, booleans and nested objects become their
     * JSON text. Malformed input throws JSONException.
     */
    public static HashMap<String, String> jsonToMap(String jsonStr) throws JSONException {
        final HashMap<String, String> result = new HashMap<>();
        final JSONObject json = new JSONObject(jsonStr);
        final Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            final String key = iter.next();
            result.put(key, json.getString(key));
        }
        return result;
    }
}
