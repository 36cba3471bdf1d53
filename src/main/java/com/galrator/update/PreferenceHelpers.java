/*
 * Persists Pack records and an asset-extraction mark in SharedPreferences, each group under its
 * own preferences file name. Callers pass that name to getPack and savePack, while the JS bundle
 * record and the mark use fixed names. Every write uses commit, so the values are on disk when the
 * call returns.
 */
package com.galrator.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 下载包偏好设置操作。 用于追踪具体的文件下载信息。
 *
 * @see PreferenceHelpers#getPack(Context, String, int)
 * @see PreferenceHelpers#savePack(Context, String, Pack)
 */
public class PreferenceHelpers {
    private static final String KEY_IS_DIFF = "isDiff";
    private static final String KEY_FILE_PATH = "filePath";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_IS_BUNDLE_ASSETS_INIT = "KEY_IS_BUNDLE_ASSETS_INIT";

    private static final String NAME_JSBUNDLE = "NAME_JSBUNDLE";

    public static final Pack getPack(Context context, String key, int versionCode) {
        Pack pack = null;
        SharedPreferences s = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // A missing record reads as -1, so it never matches a real version; a stored version of 7
        // requested as 8 yields null, and the caller downloads afresh.
        if (s.getInt(KEY_VERSION_CODE, -1) == versionCode) {
            pack = new Pack();
            pack.versionCode = versionCode;
            pack.filePath = s.getString(KEY_FILE_PATH, "");
            pack.isDiff = s.getBoolean(KEY_IS_DIFF, false);
        }
        return pack;
    }

    public static final void savePack(Context context, String key, Pack pack) {
        SharedPreferences s = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        s.edit()
                .putBoolean(KEY_IS_DIFF, pack.isDiff)
                .putInt(KEY_VERSION_CODE, pack.versionCode)
                .putString(KEY_FILE_PATH, pack.filePath)
                .commit();
    }

    public static final void setJSBundlePack(Context context, Pack pack) {
        savePack(context, NAME_JSBUNDLE, pack);
    }

    public static final Pack getJSBundlePack(Context context) {
        Pack pack = null;
        SharedPreferences s = context.getSharedPreferences(NAME_JSBUNDLE, Context.MODE_PRIVATE);
        // Unlike getPack, this returns any record that has a file path, whatever its version;
        // versionCode falls back to the default when unset.
        if (s.contains(KEY_FILE_PATH)) {
            pack = new Pack();
            pack.versionCode = s.getInt(KEY_VERSION_CODE, Pack.DEFAULT_BUNDLE_VERSION_CODE);
            pack.filePath = s.getString(KEY_FILE_PATH, "");
            pack.isDiff = s.getBoolean(KEY_IS_DIFF, false);
        }
        return pack;
    }

    /**
     * 清除jsBundle文件相关记录
     */
    public static final void clearJSBundlePack(Context context) {
        clearPack(context, NAME_JSBUNDLE);
    }

    public static final void clearPack(Context context, String key) {
        // Removes every key in that preferences file, so a following getJSBundlePack returns null.
        context.getSharedPreferences(key, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }

    private static final String NAME_BUNDLE_ASSETS = "NAME_BUNDLE_ASSETS";


    /**
     * The version code is written with the flag so that isBundleAssetsInit can tell which APK the
     * extraction belongs to.
     */
    public static final void bundleAssetsInit(Context context, int versionCode) {
        context.getSharedPreferences(NAME_BUNDLE_ASSETS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_VERSION_CODE, versionCode)
                .putBoolean(KEY_IS_BUNDLE_ASSETS_INIT, true)
                .commit();
    }

    public static final boolean isBundleAssetsInit(Context context, int versionCode) {
        SharedPreferences s = context.getSharedPreferences(NAME_BUNDLE_ASSETS, Context.MODE_PRIVATE);
        // Both values must hold: a mark written for version code 5 reads false once the APK
        // reports 6, which triggers a fresh extraction.
        if (s.getInt(KEY_VERSION_CODE, -1) == versionCode && s.getBoolean(KEY_IS_BUNDLE_ASSETS_INIT, false))
            return true;
        else
            return false;
    }
}
