/*
 * Holds update and bundle settings; the update server base comes from the galrator.update.server
 * system property, falling back to a placeholder host, and UPDATE_INFO appends the JSON path to
 * it.
 */
package com.galrator;

/**
 * Description: 配置文件
 */

public class Constants {
    private static final String UPDATE_SERVER = System.getProperty("galrator.update.server", "http://update.example");
    public static final String UPDATE_INFO = UPDATE_SERVER + "/AppUpdate/update.json";
    public static final String UPDATE_APPID = "YOUR_UPDATE_APPID";
    public static final String DEFAULT_BUNDLE_NAME = "index.android.bundle";
    public static final String BUNDLE_DIR ="bundles";
}
