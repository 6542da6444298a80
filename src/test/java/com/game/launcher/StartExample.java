/*
 * Prints what the game would see after a normal app start. It launches MainActivity, then prints
 * package name, version name, UUID and a clipboard round trip, followed by every message sent to
 * the game. No state is reset beforehand, unlike AppTestBase.
 */
package com.game.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start: does the Unity host's part and no more. Launches MainActivity as Android does, makes
 * a few of the game's calls on it and prints each answer and what the game receives.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // The app's process is this JVM (Robolectric would say pid 0).
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // setup runs create, start and resume, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("_getPackageName: " + activity._getPackageName());
        System.out.println("_getVersionName: " + activity._getVersionName());
        System.out.println("_getUUID: " + activity._getUUID());
        activity._setClipboard("hello from the game");
        // Runs the posted clipboard write so the read below sees it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("_getClipboard: " + activity._getClipboard());
        // Every UnitySendMessage is logged under tag "Unity", so this lists them all in the order
        // sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
