/*
 * Covers the pickers that the game opens through the activity. The date picker sends back seconds,
 * or 0 when it is cancelled. The image source dialog leads to a permission request, then to
 * ShowImagePicker with a request code, then to the camera or gallery, then to a uCrop screen whose
 * output path is sent to the game or passed to a Java callback. A request without cbkey shows no
 * date dialog, and "select" skips the source dialog altogether.
 */
package com.game.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;

import com.game.AppTestBase;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PickerTest extends AppTestBase {

    @Test
    public void datePicker() throws Exception {
        // Parsing uses the default time zone, so timestamps are local midnight in milliseconds.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        activity._showDatepicker("{\"cbkey\":\"onDate\",\"callback\":\"Birthday\",\"timestamp\":" + day.parse("2024-03-15").getTime() + "}");
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        // DatePicker months count from zero: March 15 reads as 2024, 2, 15.
        assertArrayEquals(new int[]{2024, 2, 15}, new int[]{picker.getYear(), picker.getMonth(), picker.getDayOfMonth()});
        picker.updateDate(2001, 0, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // updateDate(2001, 0, 9) is January 9, sent back as milliseconds divided by 1000, i.e.
        // seconds.
        assertEquals("Birthday.onDate: " + day.parse("2001-01-09").getTime() / 1000, lastGameMessage());

        activity._showDatepicker("{\"cbkey\":\"onDate\",\"callback\":\"Birthday\"}");
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Cancelling sends 0 rather than a date.
        assertEquals("Birthday.onDate: 0", lastGameMessage());

        int shown = ShadowDialog.getShownDialogs().size();
        activity._showDatepicker("{\"callback\":\"Birthday\"}");
        idle();
        // Without cbkey no new dialog is shown.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Opens the picker screen that the permission callback started, as Android would. */
    private ShowImagePicker openPicker(int code) {
        // ShowImagePicker carries the request code in the "code" extra; building it with this
        // intent and setup() runs its lifecycle as a real start would.
        Intent intent = nextStarted();
        assertEquals(ShowImagePicker.class.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getIntExtra("code", 0));
        return Robolectric.buildActivity(ShowImagePicker.class, intent).setup().get();
    }

    /** uCrop's screen opens with its layout; its result comes back to the picker. */
    private Uri crop(ShowImagePicker picker) {
        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        UCropActivity screen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        assertNotNull(screen.findViewById(com.yalantis.ucrop.R.id.ucrop));
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop result carries the same output URI back, after which the picker is expected to
        // be finishing.
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertTrue(picker.isFinishing());
        return output;
    }

    @Test
    public void cameraPhotoIsCroppedAndReachesTheGame() throws Exception {
        // Registering an app for ACTION_IMAGE_CAPTURE lets the camera intent resolve to something.
        installApp("com.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // btn1 to btn3 become the dialog items in that order; item 0 is the camera.
        activity._showTimepicker("{\"btn1\":\"Camera\",\"btn2\":\"Album\",\"btn3\":\"Cancel\",\"cbkey\":\"onPic\",\"callback\":\"Avatar\"}");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        assertEquals(List.of("Camera", "Album", "Cancel"), items);
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        idle();

        ShowImagePicker picker = openPicker(ShowImagePicker.TAKE_PICTURE);
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes through the app's FileProvider URI, not a raw file path.
        assertEquals("com.megabucks.slots.fileprovider", photo.getAuthority());
        // The camera app writes the photo through the uri it was given.
        try (OutputStream out = picker.getContentResolver().openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);

        Uri cropped = crop(picker);
        // The game receives the path of the cropped file, not the original photo.
        assertEquals("Avatar.onPic: " + cropped.getPath(), lastGameMessage());
    }

    @Test
    public void javaCallbackGetsTheGalleryCropOrNull() {
        // Storage is granted beforehand, so choosing the gallery triggers no permission prompt.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Uri> results = new ArrayList<>();
        ShowImagePicker.pickImage(results::add, activity);
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();

        ShowImagePicker picker = openPicker(ShowImagePicker.SELECT_PICTURE);
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Uri cropped = crop(picker);
        assertEquals(List.of(cropped), results);

        ShowImagePicker.pickImage(results::add, activity);
        idle();
        // The third item cancels; the callback gets null at once, with no idle needed.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    @Test
    public void selectGoesStraightToThePermission() {
        int shown = ShadowDialog.getShownDialogs().size();
        // "select":1 skips the source dialog and asks straight away for storage permission.
        activity._showTimepicker("{\"select\":1,\"cbkey\":\"onPic\",\"callback\":\"Avatar\"}");
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // A denial shows the permission_warning toast.
        assertEquals(activity.getString(R.string.permission_warning), ShadowToast.getTextOfLatestToast());
    }
}
