/*
 * Robolectric tests of App and MainActivity. The first checks that the application queues
 * InitBundleAssetsService at creation, and that it stops doing so once PreferenceHelpers marks the
 * assets as done for the current APK version code. The second launches MainActivity through Host
 * and checks that the ReactInstanceManager's lifecycle state, activity results and back press
 * follow the activity.
 */
package com.galrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;
import com.galrator.update.InitBundleAssetsService;
import com.galrator.update.PreferenceHelpers;
import com.galrator.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start, and React following the activity. No update server runs here. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startStartsTheBundleAssetsServiceUntilDoneForThisVersion() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Robolectric records started services instead of running them, so the intent App queued
        // at creation can be read back here, which also drains it from the queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InitBundleAssetsService.class.getName(), started.getComponent().getClassName());

        // Marking this version's assets as initialised must make the next request queue nothing,
        // so the queue drained above stays empty.
        PreferenceHelpers.bundleAssetsInit(app, Utility.getApkVersionCode(app));
        app.initBundleAssetsInBackground();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reactFollowsTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        // The instance manager appears asynchronously, so the main looper and started services are
        // driven until it exists.
        Host.runUntil(() -> activity.reactInstanceManager != null);
        ReactInstanceManager react = activity.reactInstanceManager;

        controller.pause();
        assertEquals(LifecycleState.BEFORE_RESUME, react.getLifecycleState());
        controller.resume();
        assertEquals(LifecycleState.RESUMED, react.getLifecycleState());

        int[] requestCode = {0};
        react.getCurrentReactContext().addActivityEventListener((a, request, result, data) -> requestCode[0] = request);
        // Request code 7 travels through the React context to the listener, which stores it in the
        // one-element array captured by the lambda.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertEquals(7, requestCode[0]);

        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller.destroy();
        assertEquals(LifecycleState.BEFORE_CREATE, react.getLifecycleState());
    }
}
