/*
 * Base for tests that need the real app start. Before each test it resets process-wide state (pid,
 * blankj's Utils, FileProvider's cached roots) and then runs MainActivity through create, start
 * and resume. Subclasses drive the activity and check outcomes with the helpers here. Game
 * messages are read from the "Unity" log, background work is awaited by polling the main looper,
 * and other apps and permission answers are faked through the package manager and activity
 * shadows.
 */
package com.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.game.launcher.MainActivity;

import java.lang.reflect.Field;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts MainActivity as Android does, so every test goes through the helpers as init joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Kept so tests can deliver new intents to the running activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Robolectric gives the app pid 0; its process is this JVM, whose lines logcat shows.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // Each test is a new process start, where blankj's provider hands its Utils the new app.
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication());
        // and FileProvider finds its roots in the new data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, which is needed after calls that post their
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game last received through UnitySendMessage, as "callback.cbkey: data". */
    protected static String lastGameMessage() {
        // Each UnitySendMessage leaves a line under tag "Unity", so the last line is the latest
        // message.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Null means the game has received nothing in this test.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms each, which is about 10 seconds. Each round first runs
        // posted main-thread work so results from background threads can land.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    protected Intent nextStarted() {
        // Takes the intent off the queue, so a second call returns the next one, or null when
        // nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs another app with one activity that takes the filter's intents. */
    protected void installApp(String packageName, IntentFilter filter) {
        // The component name is the package plus ".Main", which only needs to be unique to the
        // fake app.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(app);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        // Implicit startActivity only resolves to activities whose filter has the DEFAULT
        // category, so the category is added to the caller's filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    protected void grant(String... permissions) {
        // Granted at application level, so checkSelfPermission sees the grant from any context.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the last permission request as the system would. */
    protected void answerPermissions(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Results pair with the requested names by index, so pass one result per requested
        // permission.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        dispatchPermissionsResult(request.requestCode, data);
    }

    /**
     * Delivers a permission answer through the activity's result dispatch, which also clears the
     * framework's pending-request flag; null data is an interrupted request.
     */
    protected void dispatchPermissionsResult(int requestCode, Intent data) {
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }
}
