/*
 * Builds Android share intents from a JSON request, launches them, and reports the outcome to a
 * script callback. detect reads the request, stores the callback name, key and request code in
 * instance fields, then shares either an image (optionally with text) or plain text. It either
 * targets a given package directly or offers a chooser. The host activity must forward launch
 * results to onActivityResult, which detect also calls directly when nothing can be launched; it
 * turns the result code into the share callback. Each detect call overwrites the stored fields, so
 * a later request replaces the callback target of an earlier one.
 */
package com.game.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SystemShare {

    /**
     * Set by detect from the request's callback and cbkey entries and passed unchanged to
     * Utils.runJsCodeWithCallback.
     */
    public String CALLBACK = "";
    public String CBKEY = "";
    /**
     * Request code of the latest detect call; onActivityResult ignores results carrying any other
     * code.
     */
    private int mRequestCode = 0;

    /**
     * Values of the request's type entry: IMAGE and COMBINE share the pic file, COMBINE also
     * adding text, while DEFAULT, TEXT and any other value take the plain-text branch.
     */
    public static final int DEFAULT = 0;
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int COMBINE = 3;

    /**
     * Reads cbkey, callback, content, type, url and pic from data; pkg names a target package, and
     * an empty pkg means a chooser is shown. pkg must be non-null since its length is read.
     */
    public void detect(Activity cxt, JSONObject data, String pkg, int requestCode) {
        mRequestCode = requestCode;
        CBKEY = data.optString("cbkey");
        CALLBACK = data.optString("callback");

        String desc = data.optString("content");
        int type = data.optInt("type", 0);
        String linkUrl = data.optString("url");
        String img = data.optString("pic");
        if (type == IMAGE || type == COMBINE) {
            File file = new File(img);
            Uri imageUri;
            // From Android N the file is shared as a content URI from this app's FileProvider
            // (package name plus .fileprovider), so the pic path must lie where that provider
            // exposes files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(cxt, cxt.getPackageName() + ".fileprovider", file);
            } else {
                // Below N without read permission, both storage permissions are requested under
                // code 20002 and detect returns with no callback, so the share has to be started
                // again once permission is granted.
                if (!Utils.checkPermission(cxt, Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    ActivityCompat.requestPermissions(cxt, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 20002);
                    return;
                }
                // Older versions share a file URI of a copy made by Utils.copyImage rather than
                // the original path.
                File toFile = Utils.copyImage(img, "shareImage");
                imageUri = Uri.fromFile(toFile);
            }
            Intent imageShareIntent = new Intent(Intent.ACTION_SEND);
            imageShareIntent.setType("image/*");
            imageShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // Example: content "Hi" and url "u" give the text "Hi\nu".
            if (type == COMBINE) {
                String content = desc + "\n" + linkUrl;
                imageShareIntent.putExtra(Intent.EXTRA_TEXT, content);
            }
            // The package is looked up among activities accepting image/jpeg sends; its first
            // matching activity receives the image intent directly, and no match reports -2.
            if (pkg.length() > 0) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                PackageManager pm = cxt.getPackageManager();
                List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
                ResolveInfo info = null;
                if (resInfo != null && resInfo.size() > 0) {
                    for (ResolveInfo cur : resInfo) {
                        if (pkg.equals(cur.activityInfo.packageName)) {
                            info = cur;
                            break;
                        }
                    }
                }
                if (info != null) {
                    imageShareIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    cxt.startActivityForResult(imageShareIntent, requestCode);
                } else {
                    onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
            } else {
                cxt.startActivityForResult(Intent.createChooser(imageShareIntent, "Share"), requestCode);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            PackageManager manager = cxt.getPackageManager();
            List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
            // If no app accepts text/plain, nothing is started and the callback gets -2.
            if (!apps.isEmpty()) {
                Intent curIntent;
                List<Intent> targetShareIntents = new ArrayList<Intent>();
                // An empty content falls back to the url, so a url-only request still shares text.
                if (TextUtils.isEmpty(desc)) {
                    desc = linkUrl;
                }
                for (ResolveInfo info : apps) {
                    ActivityInfo activityInfo = info.activityInfo;
                    // With pkg set, the first matching activity is launched directly. If none
                    // matches, the list stays empty, the toast is shown and the callback gets -2.
                    if (pkg.length() > 0) {
                        if (pkg.equals(activityInfo.packageName)) {
                            curIntent = new Intent(Intent.ACTION_SEND);
                            curIntent.setType("text/plain");
                            curIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            curIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                            cxt.startActivityForResult(curIntent, requestCode);
                            return;
                        }
                        continue;
                    }
                    if (activityInfo.packageName.contains("facebook")) {
                        // Facebook targets are left out of the chooser
                        continue;
                    } else {
                        curIntent = new Intent(Intent.ACTION_SEND);
                        curIntent.setType("text/plain");
                        curIntent.putExtra(Intent.EXTRA_TEXT, desc);
                    }
                    curIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                    targetShareIntents.add(curIntent);
                }

                if (targetShareIntents.isEmpty()) {
                    Toast.makeText(cxt, "Can not find component to share", Toast.LENGTH_SHORT).show();
                    onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                    return;
                }

                // The first collected intent becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS, so the chooser lists every collected target.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share with");
                if (chooserIntent == null) {
                    onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                    return;
                }
                if (!targetShareIntents.isEmpty()) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                }
                // A failed launch is reported as a cancel, like the other no-target paths.
                try {
                    cxt.startActivityForResult(chooserIntent, requestCode);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(cxt, "Can not find component to share", Toast.LENGTH_SHORT).show();
                    onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
            } else {
                onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /**
     * For launched shares this runs only if the host activity forwards its own onActivityResult
     * here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == mRequestCode) {
            Log.d("SystemShare", "" + resultCode);
            // RESULT_CANCELED maps to -2; any other result maps to 0.
            // Results for other request codes are ignored.
            if (resultCode == Activity.RESULT_CANCELED) {
                Utils.runJsCodeWithCallback(CALLBACK, CBKEY, Utils.getShareCallbackJson(-2));
            } else {
                Utils.runJsCodeWithCallback(CALLBACK, CBKEY, Utils.getShareCallbackJson(0));
            }
        }
    }
}
