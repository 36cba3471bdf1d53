/*
 * Reads the running package's version code and name from the PackageManager, reports the JS bundle
 * version that PreferenceHelpers has stored, and hands a downloaded APK file to the system
 * installer.
 */
package com.galrator.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galrator.update.Pack;
import com.galrator.update.PreferenceHelpers;

import java.io.File;

/**
 * 应用版本与安装工具
 */
public class Utility {

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so the checked exception is rethrown
            // unchecked rather than made every caller's concern.
            throw new IllegalStateException(e);
        }
    }

    public static int getApkVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getApkVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /** 当前 js 包的版本，未更新过时为初始版本 */
    public static int getBundleVersionCode(Context context) {
        Pack pack = PreferenceHelpers.getJSBundlePack(context);
        // A missing stored pack means no bundle update has been recorded, so the default bundle
        // version is reported.
        return pack != null ? pack.versionCode : Pack.DEFAULT_BUNDLE_VERSION_CODE;
    }

    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK is required because the context passed in need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
