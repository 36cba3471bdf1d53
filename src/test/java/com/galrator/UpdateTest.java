/*
 * Robolectric tests of the bundle-asset copy and of the update flow as seen from the splash.
 * releaseOne installs an APK holding two js_assets_ images at different densities plus one other
 * drawable, and writes the shipped bundle as release 1 into the folder the server serves. Each
 * test adds later releases, launches MainActivity through Host, and checks where React loads its
 * bundle from, which files land in the bundle directory, the stored bundle version, or which
 * splash buttons appear. stopServer stops a server only if one was started.
 */
package com.galrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.galrator.update.InitBundleAssetsService;
import com.galrator.update.PreferenceHelpers;
import com.galrator.utils.FileUtils;
import com.galrator.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import updateserver.UpdateServer;

/** Bundle assets, and the update check from the splash through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File releases = new File(app.getCacheDir(), "releases");
    /**
     * The private app directory that receives the copied assets, update.jsbundle and
     * jsbundle.patch.
     */
    private final File bundles = app.getDir(Constants.BUNDLE_DIR, Context.MODE_PRIVATE);
    private byte[] shipped;
    private File apk;
    private UpdateServer server;

    @Before
    public void releaseOne() throws Exception {
        // icon.png lacks the js_assets_ prefix and is there to show that such entries are not
        // copied.
        apk = Host.installApk(new File(releases, "1.apk"), "res/drawable-mdpi/js_assets_a.png",
                "res/drawable-xxhdpi/js_assets_b.png", "res/drawable-mdpi/icon.png");
        try (InputStream in = app.getAssets().open(Constants.DEFAULT_BUNDLE_NAME)) {
            shipped = in.readAllBytes();
        }
        // The server diffs newer bundles against this file. Without it, the diff fails, as
        // missingDiffFails shows.
        write("1.jsbundle", shipped);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void write(String name, byte[] content) throws Exception {
        Files.write(new File(releases, name).toPath(), content);
    }

    /**
     * The server starts before the launch so the splash's update check can reach it.
     */
    private MainActivity launch() throws Exception {
        server = Host.startUpdateServer(releases);
        return Host.launch().get();
    }

    private static String reactStartedFrom(MainActivity activity) {
        Host.runUntil(() -> activity.reactInstanceManager != null);
        return activity.reactInstanceManager.getSourceUrl();
    }

    private static View splash(MainActivity activity, int id) {
        // This throws once the splash view is gone, so call it only while the splash is showing.
        return activity.splashFragment.getView().findViewById(id);
    }

    @Test
    public void bundleAssetsAreCopiedByDensityOnceForThisVersion() throws Exception {
        Host.runUntil(() -> PreferenceHelpers.isBundleAssetsInit(app, Utility.getApkVersionCode(app)));
        // Each copied file keeps its APK entry content, which installApk sets to the entry name.
        // The res/ prefix is dropped from the target path.
        assertEquals("res/drawable-mdpi/js_assets_a.png",
                new String(Files.readAllBytes(new File(bundles, "drawable-mdpi/js_assets_a.png").toPath()), "UTF-8"));
        assertTrue(new File(bundles, "drawable-xxhdpi/js_assets_b.png").exists());
        assertFalse(new File(bundles, "drawable-mdpi/icon.png").exists());

        // Rewriting the same APK with a new entry and running the service again copies nothing,
        // because the version code has not changed.
        Host.installApk(apk, "res/drawable-hdpi/js_assets_c.png");
        ServiceController<InitBundleAssetsService> again = Robolectric.buildService(InitBundleAssetsService.class)
                .create().startCommand(0, 1);
        // The service stops itself when it finishes, which is the point at which to check.
        Host.runUntil(() -> shadowOf(again.get()).isStoppedBySelf());
        assertFalse(new File(bundles, "drawable-hdpi/js_assets_c.png").exists());
    }

    @Test
    public void withoutUpdateReactStartsFromTheShippedBundle() throws Exception {
        // With only release 1 served, no update applies and React loads the bundle from assets.
        assertEquals("assets://" + Constants.DEFAULT_BUNDLE_NAME, reactStartedFrom(launch()));
    }

    @Test
    public void bundleUpdateStartsReactFromThePatchedBundle() throws Exception {
        byte[] two = (new String(shipped, "UTF-8") + "// release 2\n").getBytes("UTF-8");
        write("2.jsbundle", two);
        File updated = new File(bundles, "update.jsbundle");
        // The update is applied before React starts, so React loads the patched update.jsbundle,
        // which equals release 2 byte for byte, and the stored bundle version becomes 2.
        assertEquals(updated.getAbsolutePath(), reactStartedFrom(launch()));
        assertArrayEquals(two, Files.readAllBytes(updated.toPath()));
        assertEquals(2, Utility.getBundleVersionCode(app));

        // The next diff does not fit release 2 here, so its md5 fails; release 2 must stay.
        String another = new String(two, "UTF-8").replace("CYT_CT", "OTHER_APP");
        write("2.jsbundle", another.getBytes("UTF-8"));
        write("3.jsbundle", (another + "// release 3\n").getBytes("UTF-8"));
        // The second launch reuses the running server. The failed patch leaves update.jsbundle,
        // its bytes and version 2 untouched.
        assertEquals(updated.getAbsolutePath(), reactStartedFrom(Host.launch().get()));
        assertArrayEquals(two, Files.readAllBytes(updated.toPath()));
        assertEquals(2, Utility.getBundleVersionCode(app));
    }

    @Test
    public void aRecreatedActivityKeepsOneSplashThatStartsReactAndHides() throws Exception {
        server = Host.startUpdateServer(releases);
        // recreate rebuilds the activity before React starts, and the rebuilt activity must still
        // carry a single splash through to React.
        MainActivity activity = Host.launch().recreate().get();
        assertEquals("assets://" + Constants.DEFAULT_BUNDLE_NAME, reactStartedFrom(activity));
        // The splash listens for this local broadcast. After the looper idles, content_frame must
        // be empty.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_HIDE_SPLASH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void forcedApkUpdateOnlyOffersTheInstall() throws Exception {
        Host.installApk(new File(releases, "2.apk"), "res/drawable-mdpi/js_assets_a.png", "classes.dex");
        // This properties file marks release 2 as a forced update.
        write("2.apk.properties", "isForcedUpdate=true".getBytes("UTF-8"));
        // Reinstalling release 1 after writing 2.apk puts sourceDir back on 1.apk, because each
        // installApk call resets it.
        Host.installApk(apk, "res/drawable-mdpi/js_assets_a.png");
        MainActivity activity = launch();
        Host.runUntil(() -> splash(activity, R.id.install_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash(activity, R.id.skip_button).getVisibility());

        // The click must start an installer intent of the same shape Utility.installApk builds,
        // for a downloaded update.apk whose MD5 matches the served 2.apk.
        splash(activity, R.id.install_button).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File updateApk = new File(install.getData().getPath());
        assertEquals("update.apk", updateApk.getName());
        assertEquals(FileUtils.fileMD5(new File(releases, "2.apk")), FileUtils.fileMD5(updateApk));
        assertNull(activity.reactInstanceManager);
    }

    @Test
    public void apkUpdateCanBeSkipped() throws Exception {
        // With no properties file, the APK update is not forced, so skip is offered alongside
        // install.
        Host.installApk(new File(releases, "2.apk"), "classes.dex");
        Host.installApk(apk, "res/drawable-mdpi/js_assets_a.png");
        MainActivity activity = launch();
        Host.runUntil(() -> splash(activity, R.id.install_button).getVisibility() == View.VISIBLE);
        splash(activity, R.id.skip_button).performClick();
        assertEquals("assets://" + Constants.DEFAULT_BUNDLE_NAME, reactStartedFrom(activity));
    }

    @Test
    public void missingDiffFailsAndReactStartsFromTheShippedBundle() throws Exception {
        // With no release 1 on the server, there is no base to diff release 3 against. The update
        // fails and the bundle version stays at the default 1.
        new File(releases, "1.jsbundle").delete();
        write("3.jsbundle", "// release 3\n".getBytes("UTF-8"));
        assertEquals("assets://" + Constants.DEFAULT_BUNDLE_NAME, reactStartedFrom(launch()));
        assertEquals(1, Utility.getBundleVersionCode(app));
    }

    @Test
    public void md5MismatchDeletesThePatchedFileAndReactStartsFromTheShippedBundle() throws Exception {
        // Both served releases come from altered text, so the patch is built against content other
        // than the device's bundle and the result fails the MD5 check. Both the patched bundle and
        // the patch file must then be gone.
        String another = new String(shipped, "UTF-8").replace("CYT_CT", "OTHER_APP");
        write("1.jsbundle", another.getBytes("UTF-8"));
        write("2.jsbundle", (another + "// release 2\n").getBytes("UTF-8"));
        assertEquals("assets://" + Constants.DEFAULT_BUNDLE_NAME, reactStartedFrom(launch()));
        assertFalse(new File(bundles, "update.jsbundle").exists());
        assertFalse(new File(bundles, "jsbundle.patch").exists());
        assertEquals(1, Utility.getBundleVersionCode(app));
    }
}
