package com.galrator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galrator.update.UpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

/**
 * The host's part that Android plays and Robolectric does not: the APK the app runs from, the
 * services the app starts and binds, and the main thread's messages.
 */
public class Host {
    private static UpdateService updateService;

    /** An APK holding the given entries, each with its own name as content; set as the app's sourceDir. */
    public static File installApk(File apk, String... entries) throws Exception {
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes("UTF-8"));
            }
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getAbsolutePath();
        return apk;
    }

    /** The update server stand-in at the address the app is set to ask. */
    public static UpdateServer startUpdateServer(File releases) throws Exception {
        return new UpdateServer(URI.create(System.getProperty("galrator.update.server")).getPort(), releases);
    }

    /** Launches the manifest's launcher activity, with UpdateService ready to be bound. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File sourceDir = new File(String.valueOf(app.getApplicationInfo().sourceDir));
        if (!sourceDir.isFile()) {
            installApk(new File(app.getCacheDir(), "app.apk"), "res/drawable-mdpi/js_assets_logo.png");
        }
        updateService = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), updateService.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main thread and the started services until done holds, for 20 seconds at most. */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(UpdateService.class.getName())) {
                updateService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends android.app.Service> service = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(android.app.Service.class);
                    Robolectric.buildService(service, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
