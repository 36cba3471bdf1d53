/*
 * Record of one update file: isDiff tells whether filePath still holds an unapplied diff, and
 * versionCode ties the record to an update version.
 */
package com.galrator.update;

public class Pack {

    public static final int DEFAULT_BUNDLE_VERSION_CODE = 1;

    public boolean isDiff;
    public String filePath;
    /** bundle版本，默认从assets中拷贝的bundle为初始版本 */
    public int versionCode = DEFAULT_BUNDLE_VERSION_CODE;


    @Override
    public String toString() {
        return "Pack{" +
                "isDiff=" + isDiff +
                ", filePath='" + filePath + '\'' +
                ", versionCode='" + versionCode + '\'' +
                '}';
    }
}
