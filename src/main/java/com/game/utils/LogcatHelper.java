/*
 * Captures this process's logcat output into size-limited files under the app's files/log
 * directory and writes crash reports as JSON files under files/crash. On request it trims and zips
 * the log directory, then passes the zip path to a JavaScript callback. getInstance builds one
 * shared instance whose constructor runs init, which sets the two static directory paths that
 * every other method reads. start launches a LogDumper thread that reads and filters logcat, and
 * stop signals that thread to end. initUserInfo sets the uid that saveCrashLog writes into each
 * report.
 */
package com.game.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class LogcatHelper {
    /**
     * Created lazily by getInstance; later calls reuse it and ignore their Context argument.
     */
    private static LogcatHelper INSTANCE = null;
    private static String TAG = "LogcatHelper";
    private static String PATH_LOGCAT;
    private static String PATH_CRASH;
    /**
     * Stays empty until initUserInfo finds a uid, and saveCrashLog writes whatever value it holds
     * at that moment.
     */
    private static String UID = "";
    private Context mContext = null;

    private LogDumper mLogDumper = null;
    /**
     * The process id as a number; LogDumper receives it as text and uses it to filter logcat
     * lines.
     */
    private int mPId;

    private LogcatHelper(Context ctx) {
        init(ctx);
        mPId = android.os.Process.myPid();
    }

    /**
     * Resolves both paths under the app's private files directory and creates each folder,
     * including any missing parents, when it does not exist yet.
     */
    public void init(Context ctx) {
        mContext = ctx;
        PATH_LOGCAT = ctx.getFilesDir().getAbsolutePath() + File.separator + "log";
        Log.d(TAG, "init: path=" + PATH_LOGCAT);
        File dir = new File(PATH_LOGCAT);
        if (!dir.exists()) dir.mkdirs();

        PATH_CRASH = ctx.getFilesDir().getAbsolutePath() + File.separator + "crash";
        Log.d(TAG, "init: path=" + PATH_CRASH);
        dir = new File(PATH_CRASH);
        if (!dir.exists()) dir.mkdirs();
    }

    public void initUserInfo(String userInfo) {
        try {
            JSONObject jsonObject = new JSONObject(userInfo);
            // optString gives "" when the key is absent; malformed JSON leaves the previous UID
            // untouched.
            UID = jsonObject.optString("uid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String CALLBACK;
    private static String CALLBACK_KEY;

    /**
     * Reads callback, cbkey and num (default 10) from msg; malformed JSON returns before anything
     * is deleted, zipped or called back.
     */
    public void getLogZipFile(String msg) {
        int num = 10;
        try {
            JSONObject json = new JSONObject(msg);
            CALLBACK = json.optString("callback", null);
            CALLBACK_KEY = json.optString("cbkey", null);
            num = json.optInt("num", 10);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        File dir = new File(PATH_LOGCAT);
        File[] logs = dir.listFiles();
        // Trims only when there are more than num entries: with 14 logs and num 10, sorting newest
        // first leaves indices 10 to 13, the four oldest, for deletion.
        if (logs.length > num) {
            // newest first, so everything past the kept count is the oldest
            Arrays.sort(logs, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Returns 1 when o1 is older, so older files sort toward the end of the array.
                    if (o1.lastModified() < o2.lastModified()) {
                        return 1;
                    } else if (o1.lastModified() == o2.lastModified()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // Math.max keeps a negative num from indexing below zero; any num of 0 or less deletes
            // every entry.
            for (int i = Math.max(num, 0); i < logs.length; i++) {
                if (logs[i].isFile()) {
                    Utils.deleteFile(logs[i].getAbsolutePath());
                } else {
                    Utils.deleteDirectory(logs[i].getAbsolutePath());
                }
            }
        }

        // The archive goes in the parent of the log folder, outside the folder being zipped.
        File zip = new File(dir.getParent(), "log.zip");
        ZipHelper.ZipFolder(dir, zip);

        JSONObject jsonObject = new JSONObject();
        Log.d(TAG, "getLogZipFile: size=" + zip.length());
        try {
            // If this put fails, the callback still runs, with an empty JSON object.
            jsonObject.put("filepath", zip.getAbsolutePath());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the names read from this call's msg; either may be null when its key was absent.
        Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, jsonObject.toString());
    }

    public static LogcatHelper getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new LogcatHelper(context);
        return INSTANCE;

    }

    /**
     * Does nothing while a dumper exists, so repeated calls never start a second thread.
     */
    public void start() {
        if (mLogDumper == null) {
            mLogDumper = new LogDumper(mContext, String.valueOf(mPId), PATH_LOGCAT);
            mLogDumper.start();
        }
    }

    /**
     * Only signals the thread; it exits once its blocking readLine returns. Clearing the field
     * lets start create a new thread while the old one is still finishing.
     */
    public void stop() {
        if (mLogDumper != null) {
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    /**
     * Builds a JSON record with uid, time and the full stack trace; a JSON failure drops the
     * report without writing a file.
     */
    public void saveCrashLog(Throwable throwable) {
        long timestamp = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", UID);
            jsonObject.put("time", String.valueOf(timestamp));
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            jsonObject.put("stack", sw.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String crash = jsonObject.toString();

        Log.d(TAG, "log crash: " + crash);

        ByteArrayInputStream in = null;
        FileOutputStream fos = null;
        try {
            in = new ByteArrayInputStream(crash.getBytes());
            // The file name comes from a second clock read, so it can differ slightly from the
            // "time" field.
            File crashFile = new File(PATH_CRASH, System.currentTimeMillis() + ".log");
            fos = new FileOutputStream(crashFile);
            // Copies the bytes in 1024-byte chunks; crash.getBytes uses the platform default
            // charset.
            byte[] buffer = new byte[1024];
            int len;
            while (-1 != (len = in.read(buffer))) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            Log.w(TAG, "crash file：" + crashFile.getAbsolutePath());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Background thread that reads logcat's standard output line by line and appends the lines
     * containing the pid to rolling files in mDir.
     */
    private class LogDumper extends Thread {
        private Process logcatProc;
        private BufferedReader mReader = null;
        /**
         * Volatile so that a stopLogs call from another thread is seen by the loop in run.
         */
        private volatile boolean mRunning = true;
        String cmds = null;
        private String mPID;
        private String mDir;
        private Context mContext;

        public LogDumper(Context context, String pid, String dir) {
            mContext = context;
            mPID = pid;
            mDir = dir;
            // Runtime.exec runs no shell, so there is no pipe to grep: run() keeps this pid's lines.
            cmds = "logcat";
        }

        public void stopLogs() {
            mRunning = false;
        }

        @Override
        public void run() {
            String path = null;
            FileOutputStream out = null;
            long count = 0;
            // Roll-over threshold of 100 KiB, which is 102400 bytes per file.
            final long SIZE = 100 * 1024;
            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 4 * 1024);
                String line = null;
                // readLine blocks until a line arrives, so the flag is checked again right after
                // it returns.
                while (mRunning && (line = mReader.readLine()) != null) {
                    if (!mRunning) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Keeps only lines whose text contains the pid string anywhere.
                    if (!line.contains(mPID)) {
                        continue;
                    }
                    // roll over to a new file once the current one is full
                    if (count >= SIZE) {
                        out.close();
                        out = null;
                        count = 0;

                        Log.d(TAG, "run: write finish " + path);
                    }
                    if (out == null) {
                        try {
                            // Each new file is named after the current time in milliseconds.
                            File file = new File(mDir, System.currentTimeMillis() + ".log");
                            out = new FileOutputStream(file);
                            path = file.getPath();
                            Log.d(TAG, "run: start to write " + path);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            final String msg = e.getMessage();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                }
                            });
                            mRunning = false;
                            continue;
                        }
                    }
                    byte[] data = (line + "\n").getBytes();
                    // Counts encoded bytes rather than characters, so the size limit is measured
                    // in bytes.
                    count += data.length;
                    out.write(data);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (logcatProc != null) {
                    // Destroys the logcat child process so it does not keep running after this
                    // thread ends.
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            try {
                // Waits 500 ms after cleanup before the thread finishes.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
