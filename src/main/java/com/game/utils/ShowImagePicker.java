/*
 * Lets the user take a photo or pick one from the gallery, optionally crops it with uCrop, and
 * returns the outcome either to a Java PickImageCallback or to a JS function through
 * Utils.runJsCodeWithCallback. Each pickImage overload stores crop and size settings in static
 * fields and shows a choice dialog on the stored activity. A choice goes through startActivity,
 * which asks for the needed permission and then launches this activity with a "code" extra.
 * onStart opens the camera or gallery, and onActivityResult may hand the image to uCrop; on the
 * final result it reports and finishes. Settings and the callback are static, so a new pickImage
 * call replaces those of any pick still in progress.
 */
package com.game.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.game.utils.callback.IPermissionResp;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowImagePicker extends AppCompatActivity {
    private static String TAG = "ShowImagePicker";

    /**
     * Request codes for the camera and gallery results, each taken once at class load from
     * Constants.getUniqueReqCode.
     */
    public static final int PHOTOGRAPH = Constants.getUniqueReqCode();
    public static final int SELECT_PHOTO = Constants.getUniqueReqCode();
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * SELECT_PICTURE and TAKE_PICTURE travel only as the "code" extra that tells onStart which
     * source to open. They are not request codes.
     */
    public static final int SELECT_PICTURE = 100;
    public static final int TAKE_PICTURE = 200;

    /**
     * Set by the first onStart and cleared in onActivityResult and onDestroy; onStart runs again
     * when the camera or gallery returns, and this flag keeps it from launching the source a
     * second time.
     */
    private static boolean S_IS_STARTED = false;
    /**
     * JS function name and key that receive the file path when no Java callback is set.
     */
    private static String S_CALLBACK = null;
    private static String CALLBACK_KEY = null;

    /**
     * Crop and output settings read by crop; each pickImage overload resets all of them, so values
     * never carry over from one pick to the next.
     */
    private static int CROP_WIDTH = 0;
    private static int CROP_HEIGHT = 0;
    private static boolean FREE_SCALE = false;
    /**
     * 是否需要裁剪图片，默认为是
     */
    private static boolean IS_CROP = true;
    private static int MAX_WIDTH = 1024;
    private static int MAX_HEIGHT = 1024;
    private static int QUALITY = 100;

    private static Activity mContext;
    /**
     * Camera output file, created in onStart and deleted once a crop result arrives.
     */
    private File mTempFile = null;
    private static PickImageCallback sCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 注册Context
     * @param context
     */
    public static void setContext(Activity context) {
        ShowImagePicker.mContext = context;
    }

    /**
     * 注册相机/图库图片选择的结果回调
     * @param callback 图片选择结果回调（可能返回null）
     * @param context 当前context
     */
    public static void pickImage(PickImageCallback callback, Activity context) {
        // Unlike the JSON overload, this one forces free-style crop at quality 60 and leaves
        // S_CALLBACK untouched; results go to callback.
        Log.d(TAG, "pickImage: with callback");
        sCallback = callback;
        CROP_WIDTH = 0;
        CROP_HEIGHT = 0;
        MAX_WIDTH = 1024;
        MAX_HEIGHT = 1024;
        QUALITY = 60;
        FREE_SCALE = true;
        IS_CROP = true;

        final CharSequence[] items = new CharSequence[3];
        items[0] = "Photograph";
        items[1] = "Select From Photos";
        items[2] = "Cancel";

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowImagePicker.createDialog(items).show();
            }
        });

        ShowImagePicker.mContext = context;
    }

    /**
     * 注册图片选择回调，接入游戏 js
     * @param jsonStr 包含的配置信息：
     * {
     *     "btn1": "选择图片",
     *     "btn2": "拍照",
     *     "btn3": "取消",
     *     "cbkey": "xxxx",
     *     "callback": "_cocos_js_npc_save_pic_callback"
     *     "free_scale": true,
     *     "crop": false,
     *     "width": 0,
     *     "height": 0,
     *     "max_width": 1025,
     *     "max_height": 1024,
     *     "quality": 80
     * }
     * @param context
     */
    public static void pickImage(String jsonStr, Activity context) {
        // Clearing sCallback sends this pick's result to the JS function named in "callback".
        sCallback = null;
        try {
            JSONObject data = new JSONObject(jsonStr);
            // "cbkey" and "callback" are required: a missing one throws JSONException, which is
            // only printed, so no dialog appears and nothing is reported.
            String key = data.getString("cbkey");
            String callback = data.getString("callback");
            CROP_WIDTH = data.optInt("width", 0);
            CROP_HEIGHT = data.optInt("height", 0);
            MAX_WIDTH = data.optInt("max_width", 1024);
            MAX_HEIGHT = data.optInt("max_height", 1024);
            QUALITY = data.optInt("quality", 60);
            FREE_SCALE = data.optBoolean("free_scale", false);
            IS_CROP = data.optBoolean("crop", true);
            S_CALLBACK = callback;
            CALLBACK_KEY = key;
            // 约束选择拍照/相册/取消，不弹窗直接进入拍照/相册
            int select = data.optInt("select", -1);
            // "select" skips the dialog: 1 maps to startActivity(1), the gallery, and 2 maps to
            // startActivity(0), the camera; any other value shows the dialog. This path does not
            // update mContext, so the activity stored earlier is used.
            if (select == 1 || select == 2) {
                ShowImagePicker.startActivity(select==2? 0 : 1);
            } else {
                final CharSequence[] items = new CharSequence[3];
                // Item i-1 comes from "btn"+i, so index 0 is "btn1". Since createDialog treats
                // index 0 as the camera and 1 as the gallery, btn1 labels the camera row and btn2
                // the gallery row, and all three keys are required.
                for (int i=1; i<=3; i++) {
                    items[i-1] = data.getString("btn"+i);
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowImagePicker.createDialog(items).show();
                    }
                });
                ShowImagePicker.mContext = context;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Dialog createDialog(final CharSequence[] items)  {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        // Dismissal by back or outside touch reports null to a Java callback; a JS-driven pick
        // gets no report in this case.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "onCancel");
                if (sCallback != null) {
                    sCallback.onResult(null);
                    sCallback = null;
                }
            }
        });
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 launches the camera and 1 the gallery; any other row, the third one,
                // reports null to a Java callback only.
                if (which == 0 || which == 1) {
                    ShowImagePicker.startActivity(which);
                } else {
                    if (sCallback != null) {
                        sCallback.onResult(null);
                        sCallback = null;
                    }
                }
            }
        });
        return dialogBuilder.create();
    }

    private static void startActivity(int which){
        /* 0-拍照  1-相册  2-取消 */
        final int code = which == 0 ? TAKE_PICTURE : SELECT_PICTURE;
        // Camera picks ask for CAMERA, gallery picks for WRITE_EXTERNAL_STORAGE.
        String[] permissions = (code == TAKE_PICTURE) ? new String[]{Manifest.permission.CAMERA} : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionRequest.requestPermission(permissions, new IPermissionResp() {
            @Override
            public void onPermissionsGranted() {
                // Launches this activity as a separate screen carrying the source code; the actual
                // camera or gallery intent is started from its onStart.
                Intent intent = new Intent(ShowImagePicker.mContext, ShowImagePicker.class);
                intent.putExtra("code", code);
                mContext.startActivity(intent);
            }

            @Override
            public void onPermissionsDenied(String[] deniedPermissions) {
                Log.w(TAG,"onPermissionsDenied");
                String permissionWarning = mContext.getString(code==TAKE_PICTURE? R.string.camera_permission_warning : R.string.permission_warning);
                Toast.makeText(mContext, permissionWarning, Toast.LENGTH_LONG).show();
                // On denial a Java callback gets null but stays set, and a JS-driven pick gets no
                // call.
                if (sCallback != null) {
                    sCallback.onResult(null);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (S_IS_STARTED) {
            return;
        }
        S_IS_STARTED = true;

        // Defaults to 0, which matches neither branch, so an intent without the extra launches no
        // source.
        int code = getIntent().getIntExtra("code", 0);
        if (code == SELECT_PICTURE) {
            Intent album = new Intent(Intent.ACTION_GET_CONTENT);
            album.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            startActivityForResult(album, SELECT_PHOTO);

        } else if (code == TAKE_PICTURE){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 调用系统相机
            if (intent.resolveActivity(getPackageManager()) != null) {
                // EXTRA_OUTPUT makes the camera write the full image to this file; mTempFile is
                // kept for onActivityResult to read.
                mTempFile = Utils.createTempFile(this, System.currentTimeMillis() + ".jpg");
                Uri imgUri = getUri(mTempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                startActivityForResult(intent, PHOTOGRAPH);
            } else {
                Log.e(TAG, "onStart: no camera");
                if (sCallback != null) {
                    sCallback.onResult(null);
                    sCallback = null;
                } else {
                    Utils.runJsCodeWithCallback(S_CALLBACK, CALLBACK_KEY, "");
                }
                finish();
            }
        }
    }

    private Uri getUri(File path) {
        Uri imgUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            imgUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", path);
        } else {
            imgUri = Uri.fromFile(path);
        }
        return imgUri;
    }

    protected void crop (Uri srcUri) {
        if (srcUri == null) {
            return;
        }
        // Crop output goes to a new temp file whose name starts with "C"; uCrop's answer returns
        // to onActivityResult under UCrop.REQUEST_CROP.
        Uri dstUri = Uri.fromFile(Utils.createTempFile(this, "C"+System.currentTimeMillis()+".jpg"));
        Log.d(TAG, "crop: srcUri=" + srcUri.toString());
        Log.d(TAG, "crop: dstUri=" + dstUri.toString());
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.setCompressionQuality(QUALITY);
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
        if (FREE_SCALE) {
            options.setFreeStyleCropEnabled(true);
        }
        UCrop.of(srcUri, dstUri)
            .withAspectRatio(CROP_WIDTH, CROP_HEIGHT)
            .withMaxResultSize(MAX_WIDTH, MAX_HEIGHT)
            .withOptions(options)
            .start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, requestCode +" "+resultCode);

        // path feeds the JS callback and uri the Java one; uri is set only by a successful crop.
        // Example: a camera result with IS_CROP false gives path = mTempFile.getPath() and uri =
        // null.
        String path = "";
        Uri uri = null;
        if (requestCode == ShowImagePicker.PHOTOGRAPH && resultCode == RESULT_OK) {
            // If the photo file is missing, path stays empty and the pick is reported as empty.
            if (mTempFile != null &&  Utils.isFileExist(this, Uri.fromFile(mTempFile))) {
                path = mTempFile.getPath();
                if (IS_CROP) {
                    crop(Uri.fromFile(mTempFile));
                    // Returning keeps the activity open, with S_IS_STARTED still set, until uCrop
                    // answers with REQUEST_CROP.
                    return;
                }
            }
        } else if (requestCode == ShowImagePicker.SELECT_PHOTO && data != null && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                if (IS_CROP) {
                    crop(data.getData());
                    return;
                } else {
                    // Without cropping, the content URI is turned into a file path for the JS
                    // callback.
                    path = Utils.getFilePathByContentUri(this, data.getData());
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                uri = UCrop.getOutput(data);
                path = uri.getPath();
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    Toast.makeText(this, "[Crop]"+cropError.getMessage(), Toast.LENGTH_SHORT).show();
                    cropError.printStackTrace();
                }
            }
            // The camera's original file is no longer needed once the crop has answered, whether
            // it succeeded or not; gallery picks have no temp file.
            if (mTempFile != null) {
                try {
                    if (mTempFile.exists()) {
                        mTempFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Every other result, including cancellation or an unmatched code, falls through here,
        // reports once and finishes.
        mTempFile = null;
        Log.d(TAG, "pass path："+path);
        if (sCallback != null) {
            sCallback.onResult(uri);
            sCallback = null;
        } else {
            Utils.runJsCodeWithCallback(S_CALLBACK, CALLBACK_KEY, path);
        }
        // Clearing the flag lets the next launch of this activity run onStart's source selection
        // again.
        S_IS_STARTED = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        S_IS_STARTED = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishing here skips onActivityResult, so no result is reported for this pick.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface PickImageCallback {
        /**
         * Receives the cropped image's URI, or null when the pick was cancelled, denied, failed or
         * not cropped.
         */
        void onResult(Uri resultImg);
    }
}
