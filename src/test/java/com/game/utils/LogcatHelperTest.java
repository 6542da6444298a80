/*
 * Checks LogcatHelper's two outputs. Log lines are copied into files under files/log, and a
 * request names how many of the newest log files go into files/log.zip, with the path sent back to
 * the game. A crash passed to the default uncaught-exception handler is written under files/crash
 * as JSON, along with the uid given through initUserInfo.
 */
package com.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.game.AppTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;

public class LogcatHelperTest extends AppTestBase {

    /**
     * Any read error gives an empty string, so a file that vanishes during polling just fails to
     * match.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void logLinesAreCopiedAndZipped() throws Exception {
        LogcatHelper logcat = LogcatHelper.getInstance(activity);
        // Every test is a new app start with its own files folder; the copy follows it.
        logcat.stop();
        logcat.init(activity);
        logcat.start();
        File dir = new File(activity.getFilesDir(), "log");
        Log.i("Reels", "spin 42 paid 777");
        // The expected copy has the pid padded to five characters, e.g. pid 812 gives "I/Reels(
        // 812): spin 42 paid 777".
        String line = "I/Reels(" + String.format("%5d", ProcessHandle.current().pid()) + "): spin 42 paid 777";
        waitUntil(() -> Arrays.stream(dir.listFiles()).anyMatch(log -> read(log).contains(line)));
        logcat.stop();

        long now = System.currentTimeMillis();
        for (String name : new String[]{"a.log", "b.log", "c.log"}) {
            File log = new File(dir, name);
            Files.write(log.toPath(), name.getBytes());
            // The modification times step one minute apart, so c.log is the newest and a.log the
            // oldest.
            log.setLastModified(now += 60000);
        }
        // With num 2 only the two newest files, b.log and c.log, are expected in the zip.
        logcat.getLogZipFile("{\"callback\":\"Support\",\"cbkey\":\"onLogs\",\"num\":2}");
        File zip = new File(activity.getFilesDir(), "log.zip");
        assertEquals("Support.onLogs: " + new JSONObject().put("filepath", zip.getAbsolutePath()), lastGameMessage());
        List<String> entries = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                entries.add(entry.getName());
            }
        }
        // Zip entry order is not asserted, so the names are sorted before they are compared.
        entries.sort(null);
        assertEquals(List.of("b.log", "c.log"), entries);
    }

    @Test
    public void crashIsSavedWithTheUser() throws Exception {
        LogcatHelper logcat = LogcatHelper.getInstance(activity);
        logcat.init(activity);
        logcat.initUserInfo("{\"uid\":\"u-77\"}");
        // The installed default handler is called directly, as a crash on this thread would call
        // it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("reel jammed"));
        File[] crashes = new File(activity.getFilesDir(), "crash").listFiles();
        assertEquals(1, crashes.length);
        JSONObject crash = new JSONObject(read(crashes[0]));
        assertEquals("u-77", crash.getString("uid"));
        assertTrue(crash.getString("stack").startsWith("java.lang.IllegalStateException: reel jammed"));
    }
}
