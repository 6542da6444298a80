/*
 * Hands out increasing request codes: the first call returns 22223, the next 22224.
 */
package com.game.utils;

public final class Constants {
    public static String TAG = "Constants";

    private static int UNIQUE_REQUEST_CODE = 22222;
    public static int getUniqueReqCode(){
        UNIQUE_REQUEST_CODE++;
        return UNIQUE_REQUEST_CODE;
    }

}
