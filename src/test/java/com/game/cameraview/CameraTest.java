/*
 * Runs the ID-card capture flow end to end without a real camera. It starts the camera through
 * CameraHelper, fakes a taken picture by calling CameraView's listeners directly, and then drives
 * PicturePreviewActivity's crop, share, OK and Cancel actions. The final checks are the forwarded
 * result, the saved file's size and width, and the message the game receives. Pictures are built
 * as real JPEG bytes wrapped in a PictureResult made through reflection.
 */
package com.game.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.game.AppTestBase;
import com.game.utils.CameraHelper;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics make Bitmap pixels, JPEG encoding and decoding real, which the size and crop
 * checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends AppTestBase {

    /** A JPEG of noise, so that its size depends on the quality. */
    private static byte[] photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise, and so the same JPEG size, on every run.
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The alpha is forced to opaque while the RGB part is random.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 on noise gives a large file, so the 40000-byte limit checked later depends
        // on what the preview does to the picture.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** The picture as CameraView hands it on once it is taken. */
    private static PictureResult picture(byte[] jpeg, int width, int height) throws Exception {
        // Both the Stub and the PictureResult constructor taking it are not public, hence the
        // reflection.
        Constructor<PictureResult.Stub> stubs = PictureResult.Stub.class.getDeclaredConstructor();
        stubs.setAccessible(true);
        PictureResult.Stub stub = stubs.newInstance();
        stub.data = jpeg;
        stub.size = new Size(width, height);
        stub.format = PictureFormat.JPEG;
        stub.facing = Facing.BACK;
        Constructor<PictureResult> results = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        results.setAccessible(true);
        return results.newInstance(stub);
    }

    /** Hands the picture to the screen's camera listeners, as CameraView does once it is taken. */
    @SuppressWarnings("unchecked")
    private static void takePicture(CameraView camera, byte[] jpeg, int width, int height) throws Exception {
        PictureResult result = picture(jpeg, width, height);
        // The listener list is private. Calling its entries reaches the listener CameraActivity
        // added in onCreate, with no camera involved.
        Field listeners = CameraView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (CameraListener listener : (List<CameraListener>) listeners.get(camera)) {
            listener.onPictureTaken(result);
        }
    }

    @Test
    public void idCardPictureReachesTheGame() throws Exception {
        // The camera permission is granted first; the test then expects the camera screen to be
        // started for a result right after idling.
        grant(Manifest.permission.CAMERA);
        // The JSON has no "type", so the back camera is expected below. maxBytes 40000 is the
        // limit checked on the saved file, and callback with cbkey form the game message checked
        // at the end.
        CameraHelper.startActivity("{\"cbkey\":\"onCard\",\"callback\":\"Kyc\",\"title\":\"ID card\",\"desc\":\"Front side\",\"maxBytes\":40000}", activity);
        idle();
        ShadowActivity.IntentForResult forCamera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraHelper.REQ_CODE, forCamera.requestCode);

        // Built from the exact intent CameraHelper sent, so the title, desc and maxBytes extras
        // arrive as in the app.
        CameraActivity cameraScreen = Robolectric.buildActivity(CameraActivity.class, forCamera.intent).setup().get();
        assertEquals("ID card", ((TextView) cameraScreen.findViewById(R.id.title)).getText().toString());
        assertEquals("Front side", ((TextView) cameraScreen.findViewById(R.id.desc)).getText().toString());
        CameraView camera = cameraScreen.findViewById(R.id.camera);
        assertEquals(Facing.BACK, camera.getFacing());
        takePicture(camera, photo(640, 480), 640, 480);
        // The camera screen closes itself once the picture is handed on.
        assertTrue(cameraScreen.isFinishing());

        Intent forPreview = shadowOf(cameraScreen).getNextStartedActivity();
        assertTrue((forPreview.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The preview gets the picture from the static field the camera listener set, not from the
        // intent.
        PicturePreviewActivity preview = Robolectric.buildActivity(PicturePreviewActivity.class, forPreview).setup().get();
        assertNotNull(preview.getSupportActionBar());
        // The preview crops the picture at 516:326 once it is decoded.
        ImageView image = preview.findViewById(R.id.image);
        // Decoding and cropping finish off the main thread, so the image is awaited instead of
        // read at once.
        waitUntil(() -> image.getDrawable() != null);
        Bitmap cropped = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 516/326 is about 1.583. The 0.01 tolerance absorbs the rounding of the crop to whole
        // pixels.
        assertEquals(516f / 326f, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);

        // The share menu sends the picture through the FileProvider "<package>.provider".
        MenuBuilder menu = new MenuBuilder(preview);
        preview.onCreateOptionsMenu(menu);
        preview.onOptionsItemSelected(menu.findItem(R.id.share));
        // peek leaves the intent queued for the read below. The send only appears once the picture
        // file is written.
        waitUntil(() -> Intent.ACTION_SEND.equals(shadowOf(preview).peekNextStartedActivity().getAction()));
        Uri shared = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // This authority differs from the ".fileprovider" one used by the mail and share tests.
        assertEquals("com.megabucks.slots.provider", shared.getAuthority());

        preview.findViewById(R.id.ok).performClick();
        waitUntil(preview::isFinishing);
        ShadowActivity shadowPreview = shadowOf(preview);
        // The preview sets RESULT_OK on itself. Where it ends up depends on the forwarding below.
        assertEquals(Activity.RESULT_OK, shadowPreview.getResultCode());
        // Android forwards the preview's result to MainActivity, which asked for it.
        shadowOf(activity).receiveResult(forCamera.intent, shadowPreview.getResultCode(), shadowPreview.getResultIntent());
        Uri uri = shadowPreview.getResultIntent().getParcelableExtra("uri");
        File saved = new File(uri.getPath());
        // Non-empty and within the maxBytes of 40000 given at the start.
        assertTrue(saved.length() > 0 && saved.length() <= 40000);
        // The saved image keeps the crop's width, so the byte limit was met without narrowing it.
        assertEquals(cropped.getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // "Kyc" and "onCard" come from the callback and cbkey in the starting JSON.
        assertEquals("Kyc.onCard: " + saved.getPath(), lastGameMessage());
    }

    @Test
    public void previewOfASquareOrUnreadablePicture() throws Exception {
        // A square picture is narrower than the 516:326 crop, which then takes its whole width.
        PicturePreviewActivity.Companion.setPictureResult(picture(photo(480, 480), 480, 480));
        // Built without an intent, so the preview runs with no maxBytes extra.
        PicturePreviewActivity square = Robolectric.buildActivity(PicturePreviewActivity.class).setup().get();
        ImageView image = square.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null);
        Bitmap cropped = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The crop is 480 wide and about 480 × 326 / 516 ≈ 303 high.
        assertEquals(480, cropped.getWidth());
        assertEquals(516f / 326f, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);

        // A picture that gives no crop leaves OK without effect; Cancel still closes.
        PicturePreviewActivity.Companion.setPictureResult(picture(new byte[]{1, 2, 3}, 480, 480));
        // Three bytes are not a JPEG, so no crop can be made from them.
        PicturePreviewActivity unreadable = Robolectric.buildActivity(PicturePreviewActivity.class).setup().get();
        unreadable.findViewById(R.id.ok).performClick();
        // Idling lets any posted work run, so the not-finishing check below is not just early.
        idle();
        assertFalse(unreadable.isFinishing());
        unreadable.findViewById(R.id.cancel).performClick();
        // Cancel finishes the screen synchronously, with no idle needed.
        assertTrue(unreadable.isFinishing());
    }
}
