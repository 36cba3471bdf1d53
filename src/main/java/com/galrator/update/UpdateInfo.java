/*
 * Holds update metadata sent by the server; parseFromJSON fills it by reflection, and isUpdateApk
 * selects APK handling when type equals the APK constant name.
 */
package com.galrator.update;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 用于封装从网络获取的升级信息
 */
public class UpdateInfo {


    /** 类型，必须为 UpdateType 之一，用于指定升级 js 包、 APK 包或 IPA 包 */
    @SuppressWarnings("unused")
    private String type;

    /** 更新版本的序号，用于区分当前应用的版本号 */
    public int versionCode;

    /** 更新到版本的名字，仅供展示使用 */
    public String versionName;

    /** 服务器上目标文件的路径 */
    public String filePath;

    /** 目标文件的大小，单位是B，可用于展示 */
    public long fileSize;

    /** 服务器上差分文件的路径 */
    public String diffFilePath;

    /** 差分文件的大小，单位是B，可用于展示 */
    public long diffFileSize;

    /** 对此版本更新内容的描述 */
    public String desc;

    /** 是否为强制更新 */
    public boolean isForcedUpdate;

    /** 文件指纹，用于校验 */
    public String fileMd5;

    public boolean isUpdateApk() {
        return UpdateType.APK.name().equals(type);
    }

    public static final UpdateInfo parseFromJSON(JSONObject json) {
        UpdateInfo updateInfo = null;
        try {
            updateInfo = new UpdateInfo();
            // Each declared field, private type included, is set from the JSON key of the same
            // name; keys missing from the JSON leave Java defaults such as 0, null or false.
            Field[] fields = UpdateInfo.class.getDeclaredFields();
            for (Field field : fields) {
                if (json.has(field.getName())) {
                    // Needed so the private type field can be written.
                    field.setAccessible(true);
                    field.set(updateInfo, json.get(field.getName()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateInfo = null;
        }
        return updateInfo;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "type='" + type + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", versionName='" + versionName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileSize=" + fileSize +
                ", diffFilePath='" + diffFilePath + '\'' +
                ", diffFileSize=" + diffFileSize +
                ", desc='" + desc + '\'' +
                ", fileMd5='" + fileMd5 + '\'' +
                '}';
    }

}
