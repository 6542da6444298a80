/*
 * Produces device identifiers and a JSON description of the device from android.os.Build fields.
 * init must run before the other methods: it stores the Context that getAndroidID reads and
 * initializes OpenUDID, which getUUID then queries. getUUID and getUDID each pack two string
 * hashes into a UUID string, differing in which device fields they hash. getFeatures serializes
 * Build fields to JSON.
 */
package com.game.utils.callback;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.game.utils.OpenUDID;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    public static final String TAG = Device.class.getSimpleName();
    /**
     * Shared by all static methods; stays null until init, so getAndroidID called earlier throws
     * NullPointerException.
     */
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
        OpenUDID.init(mContext);
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUUID() {
        final String openUDID = OpenUDID.getOpenUDID();
        String buildInfo = Build.BOARD + "." + Build.MANUFACTURER;
        // Each int hashCode is sign-extended into a 64-bit half, so a hash of -1 makes that half
        // all ones.
        UUID deviceUuid = new UUID(openUDID.hashCode(), buildInfo.hashCode());
        Log.d(TAG, "getUDID: " + openUDID + ", " + buildInfo + ", " + deviceUuid.toString());
        // getUDID is computed here only for logging; the returned value comes from deviceUuid.
        Log.d(TAG, "getUDID2: " + getUDID());
        return deviceUuid.toString();
    }

    public static String getUDID() {
        String serialNumber = "SERIAL";
        // Each Build string adds one digit, its length mod 10, giving "35" plus 13 digits; a BOARD
        // of length 17, for example, contributes 7.
        String dev = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        try {
            // Reading the field by reflection means any failure leaves the literal "SERIAL", so
            // devices without a readable serial differ only through dev.
            serialNumber = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception e) {
            // keep the default serial when the field can't be read
        }

        UUID deviceUuid = new UUID(dev.hashCode(), serialNumber.hashCode());
        return deviceUuid.toString();
    }

    public static String getFeatures() {
        JSONObject features = new JSONObject();
        // A JSONException is printed and the keys already added are still returned.
        try {
            features.put("BOARD", Build.BOARD);
            features.put("BOOTLOADER", Build.BOOTLOADER);
            features.put("BRAND", Build.BRAND);
            features.put("CPU_ABI", Build.CPU_ABI);
            features.put("CPU_ABI2", Build.CPU_ABI2);
            features.put("DEVICE", Build.DEVICE);
            features.put("DISPLAY", Build.DISPLAY);
            features.put("RADIO_VERSION", Build.getRadioVersion());
            features.put("FINGERPRINT", Build.FINGERPRINT);
            features.put("HARDWARE", Build.HARDWARE);
            features.put("HOST", Build.HOST);
            features.put("ID", Build.ID);
            features.put("MANUFACTURER", Build.MANUFACTURER);
            features.put("MODEL", Build.MODEL);
            features.put("PRODUCT", Build.PRODUCT);
            features.put("SERIAL", Build.SERIAL);
            features.put("TAGS", Build.TAGS);
            features.put("TIME", Build.TIME);
            features.put("TYPE", Build.TYPE);
            features.put("USER", Build.USER);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return features.toString();
    }

}
