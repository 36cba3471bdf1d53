package com.galrator.update;

/**
 * 枚举类型，用于标识需要更新的内容
 */
public enum UpdateType {
    /** 更新 APK 文件 */
    APK,
    /** 更新 IPA 文件 */
    IPA,
    /** 更新 js 包 */
    JSBUNDLE
}
