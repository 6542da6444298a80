/*
 * Shows a date picker dialog on the UI thread, set up from a JSON request, and sends the picked
 * date or a cancel to a script callback. The callback name and key sit in static fields that each
 * request overwrites, so a second request before the first dialog closes redirects the first
 * dialog's result.
 */
package com.game.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimePickerHelper {

    public static int REQUEST_CODE = Constants.getUniqueReqCode();

    private static String CALLBACK;
    private static String CALLBACK_KEY;
    private static String TAG = "TimePickerHelper";

    public static void showDataPickerView(String params, final Activity context) {
        showDataPickerDialog(params, context);
    }

    public static void showTimePickerDialog(String params, final Activity context) {

    }

    /**
     * Needs cbkey and callback in params; if either is missing or params isn't valid JSON, the
     * exception is printed and no dialog or callback follows. theme defaults to 3; timestamp is in
     * milliseconds, with 0 or absent meaning now.
     */
    public static void showDataPickerDialog(String params, final Activity context) {
        try {
            final JSONObject jsonObject = new JSONObject(params);
            CALLBACK_KEY = jsonObject.getString("cbkey");
            CALLBACK = jsonObject.getString("callback");
            final int theme = jsonObject.optInt("theme", 3);
            long timestamp = jsonObject.optLong("timestamp", 0);

            Calendar calendar = Calendar.getInstance();
            if (timestamp != 0) {
                calendar.setTimeInMillis(timestamp);
            }

            //获取时间的年、月、日
            final int initYear = calendar.get(Calendar.YEAR);
            final int initMonth = calendar.get(Calendar.MONTH);
            final int initDay = calendar.get(Calendar.DAY_OF_MONTH);

            // Building and showing the dialog inside runOnUiThread lets callers on other threads
            // use this method.
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, theme, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            // DatePicker months are zero-based, hence month + 1; month 0 and day 5
                            // format as -01-05.
                            String selectDate = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                            Log.d(TAG, "pick date：" + selectDate);
                            SimpleDateFormat detailFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = null;
                            try {
                                date = detailFormat.parse(selectDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                return;
                            }
                            // The date is parsed as midnight in the default time zone, and the
                            // result is whole seconds since the epoch, sent as a string.
                            String result = "" + date.getTime() / 1000;
                            Log.d(TAG, "timestamp：" + result);
                            Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, result);
                        }
                    }, initYear, initMonth, initDay);

                    //不可以点击外面空白区域关闭
                    datePickerDialog.setCanceledOnTouchOutside(false);
                    datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "onCancel");
                            // Cancelling sends the string 0 instead of a timestamp.
                            Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, "0");
                        }});
                    datePickerDialog.show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
