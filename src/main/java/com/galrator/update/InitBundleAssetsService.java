/*
 * Extracts image assets whose zip entry names contain js_assets_ from the installed APK into
 * density folders of the private bundle directory, once per APK version code. onHandleIntent
 * checks PreferenceHelpers for a completion mark matching the current version code, creates the
 * five folders, and scans every APK entry through matchDirNamesIndex. Each match is copied flat
 * into its folder under the name from fileNameOf, and only then is the mark written.
 */
package com.galrator.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.galrator.App;
import com.galrator.Constants;
import com.galrator.utils.FileUtils;
import com.galrator.utils.Utility;
import com.galrator.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InitBundleAssetsService extends IntentService {
    static final String FILENAME_PREFIX = "js_assets_";
    /**
     * An entry goes to the first folder name its path contains; matchDirNamesIndex returns an
     * index into this array.
     */
    String[] dirNames = {"drawable-mdpi", "drawable-hdpi", "drawable-xhdpi", "drawable-xxhdpi", "drawable-xxxhdpi"};

    public InitBundleAssetsService() {
        super("init bundle assets");
    }

    /**
     * Returns -1 unless the prefix is present; the test is a substring search, so
     * res/drawable-hdpi-v4/js_assets_a.png still gives index 1.
     */
    private int matchDirNamesIndex(String path) {
        if (path.indexOf(FILENAME_PREFIX) != -1) {
            for (int i = 0; i < dirNames.length; i++) {
                if (path.indexOf(dirNames[i]) != -1) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (PreferenceHelpers.isBundleAssetsInit(App.getInstance(), Utility.getApkVersionCode(this))) {
            return;
        }
        ZipFile zfile = null;
        try {
            File bundleDir = getDir(Constants.BUNDLE_DIR, Context.MODE_PRIVATE);
            for (String dirName : dirNames) {
                File dir = new File(bundleDir, dirName);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            zfile = new ZipFile(new File(App.getInstance().getApplicationInfo().sourceDir));
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            ZipEntry ze;
            while (zList.hasMoreElements()) {
                ze = zList.nextElement();
                int index = matchDirNamesIndex(ze.getName());
                if (index != -1) {
                    InputStream input = zfile.getInputStream(ze);
                    File destFile = new File(bundleDir, dirNames[index] + File.separator + fileNameOf(ze.getName()));
                    FileUtils.copy(input, destFile);
                }
            }
            // Reached only when no IOException escaped the loop, so a failed run leaves the mark
            // unset and the next start retries.
            PreferenceHelpers.bundleAssetsInit(this, Utility.getApkVersionCode(this));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ZipUtil.closeQuietly(zfile);
        }
    }

    String fileNameOf(String path) {
        // With no separator, lastIndexOf gives -1, so the whole path is returned.
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }
}
