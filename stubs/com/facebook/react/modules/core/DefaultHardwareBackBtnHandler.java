package com.facebook.react.modules.core;

/** Stand-in for React Native's DefaultHardwareBackBtnHandler: gets the back press that JS hands back. */
public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
