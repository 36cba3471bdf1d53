/*
 * Launches the app through Host as a runnable walkthrough rather than an assertion test. The
 * start.release property chooses what the releases folder offers: a newer APK, a newer JS bundle
 * only, or no server at all. The test writes release 1 APK and bundle files, plus release 2 files,
 * then launches MainActivity. It drives the looper until the bundle assets are copied and either
 * React starts or the splash offers an install. Each distinct splash state is printed once,
 * followed by the APK path, the copied mdpi assets and what React loaded.
 */
package com.galrator;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.galrator.update.PreferenceHelpers;
import com.galrator.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import updateserver.UpdateServer;

/**
 * The app's start (README), not a test: launches the app as Android would, with the update server
 * stand-in serving a newer JS bundle (-Dstart.release=jsbundle, the default), a newer APK
 * (-Dstart.release=apk) or no server at all (-Dstart.release=none), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String release = System.getProperty("start.release", "jsbundle");
        Application app = RuntimeEnvironment.getApplication();
        File releases = new File(app.getCacheDir(), "releases");
        // The release 2 APK is written only for the apk choice. Its extra classes2.dex makes it
        // differ from release 1.
        if (release.equals("apk")) {
            Host.installApk(new File(releases, "2.apk"), "res/drawable-mdpi/js_assets_logo.png", "classes.dex", "classes2.dex");
        }
        // Installed last so that release 1 ends up as the app's sourceDir, because each installApk
        // call resets it. Its two density copies of the logo feed the asset copy.
        Host.installApk(new File(releases, "1.apk"),
                "res/drawable-mdpi/js_assets_logo.png", "res/drawable-xhdpi/js_assets_logo.png", "classes.dex");
        try (InputStream shipped = app.getAssets().open(Constants.DEFAULT_BUNDLE_NAME)) {
            byte[] bundle = shipped.readAllBytes();
            Files.write(new File(releases, "1.jsbundle").toPath(), bundle);
            // Release 2 is the shipped bundle plus one comment line, giving a small diff from
            // release 1.
            Files.write(new File(releases, "2.jsbundle").toPath(),
                    (new String(bundle, "UTF-8") + "// release 2\n").getBytes("UTF-8"));
        }
        UpdateServer server = release.equals("none") ? null : Host.startUpdateServer(releases);
        try {
            MainActivity activity = Host.launch().get();
            ReactRootView rootView = activity.findViewById(R.id.reactRootView);
            List<String> shown = new ArrayList<>();
            // The splash can change while the update check runs, so the screen string is rebuilt
            // on every poll and printed only when it is new.
            Host.runUntil(() -> {
                View splash = activity.splashFragment.getView();
                if (splash != null) {
                    String screen = "splash: \"" + ((TextView) splash.findViewById(R.id.label_text)).getText() + "\""
                            + button(splash, R.id.install_button) + button(splash, R.id.skip_button);
                    if (!shown.contains(screen)) {
                        shown.add(screen);
                        System.out.println(screen);
                    }
                }
                // Stops once the assets are initialised for this APK version and either React
                // exists, or the install button is visible because an APK is being offered.
                return PreferenceHelpers.isBundleAssetsInit(app, Utility.getApkVersionCode(app))
                        && (activity.reactInstanceManager != null
                        || (splash != null && splash.findViewById(R.id.install_button).getVisibility() == View.VISIBLE));
            });
            System.out.println("APK " + app.getApplicationInfo().sourceDir + ", bundle assets: "
                    + String.join(" ", new File(app.getDir(Constants.BUNDLE_DIR, 0), "drawable-mdpi").list()));
            ReactInstanceManager react = activity.reactInstanceManager;
            // React is still null when an install is being offered, so the module listing is
            // skipped then.
            if (react != null) {
                System.out.println("React started module " + rootView.getJSModuleName() + " from " + react.getSourceUrl());
                for (NativeModule module : react.getCurrentReactContext().getNativeModules()) {
                    System.out.println("  native module " + module.getName());
                }
                for (ViewManager manager : react.getViewManagers()) {
                    System.out.println("  view manager " + manager.getName() + " (" + manager.getClass().getSimpleName() + ")");
                }
            }
        } finally {
            // server is null for the none choice.
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Shows the button label in brackets when the button is visible, and nothing otherwise, so
     * each printed line lists only the actions offered.
     */
    private static String button(View splash, int id) {
        TextView button = splash.findViewById(id);
        return button.getVisibility() == View.VISIBLE ? " [" + button.getText() + "]" : "";
    }
}
