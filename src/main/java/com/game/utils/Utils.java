/*
 * Static helpers used by the SDK classes and activities. runJsCodeWithCallback is the route
 * results take back to the game. Alongside it are the JSON shape of share results, permission
 * checks, Bundle to JSON conversion, path lookup for file and content uris, and file copy and
 * delete helpers. Nothing here keeps state besides the log tag.
 */
package com.game.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.FileUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static String TAG = "Utils";

    /**
     * The one way results reach the game: callback names the receiving game object, cbkey its
     * method, and data is the message.
     */
    public static void runJsCodeWithCallback(String callback, String cbkey, String data) {
        // The log line has the form "callback.cbkey data".
        Log.d(TAG, "runJsCodeWithCallback: " + callback + "." + cbkey + " " + data);
        UnityPlayer.UnitySendMessage(callback, cbkey, data);
    }

    public static String getShareCallbackJson(int code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, code -2 gives {"code":-2}.
        return jsonObject.toString();
    }

    public static boolean checkPermission(Context context, String[] permissions) {
        // The array form delegates to the list version, so the same null-context and all-granted
        // rules apply.
        return checkPermission(context, Arrays.asList(permissions));
    }

    /**
     * True only when every permission is granted; false for a null context.
     */
    public static boolean checkPermission(Context context, List<String> permissions) {
        if (context == null) {
            return false;
        }
        // An empty list grants nothing to deny and returns true. The first permission that is not
        // granted ends the loop with false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static JSONObject bundle2Json(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // wrap turns nested bundles, arrays and collections into JSON values. A key that
                // fails only loses that key; the rest are still copied.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * A new file of that name under the cache folder, which the app's FileProvider shares.
     */
    public static File createTempFile(Context context, String name) {
        // Files live in the cache subfolder "images", which is created on first use.
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.exists()) dir.mkdirs();
        // Only the path is made; the file itself is not created here.
        return new File(dir, name);
    }

    public static boolean isFileExist(Context context, Uri uri) {
        String path = getFilePathByContentUri(context, uri);
        // False both when no path can be found and when the path points to nothing.
        return path != null && new File(path).exists();
    }

    /**
     * The file path behind a file uri, or the data column of a content uri.
     */
    public static String getFilePathByContentUri(Context context, Uri uri) {
        // File uris give their path directly, with no resolver query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is asked for. No cursor or no row leaves the path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            // Only the first row is read.
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Copies the image to external storage, where other apps can read it, keeping its extension.
     */
    public static File copyImage(String path, String name) {
        // The extension includes its dot, taken from the last dot in the path. For example,
        // "/sdcard/a/photo.jpg" with name "card" gives "card.jpg"; a path without a dot adds no
        // extension.
        String ext = path.lastIndexOf('.') >= 0 ? path.substring(path.lastIndexOf('.')) : "";
        File toFile = new File(Environment.getExternalStorageDirectory(), name + ext);
        FileUtils.copy(new File(path), toFile);
        return toFile;
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static void deleteDirectory(String path) {
        // Unlike deleteFile, this goes through blankj's FileUtils, which removes a folder together
        // with its contents.
        FileUtils.delete(path);
    }
}
