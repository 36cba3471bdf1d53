package com.galrator;

/**
 * The app as Robolectric creates it: Android always sets nativeLibraryDir, which SoLoader needs,
 * and Robolectric leaves it null.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        super.onCreate();
    }
}
