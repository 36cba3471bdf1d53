package com.facebook.react.bridge;

import javax.inject.Provider;

/** Stand-in for React Native's ModuleSpec: a module's type and how to make it. */
public class ModuleSpec {
    private final Class<? extends NativeModule> type;
    private final Provider<? extends NativeModule> provider;

    public ModuleSpec(Class<? extends NativeModule> type, Provider<? extends NativeModule> provider) {
        this.type = type;
        this.provider = provider;
    }

    public Provider<? extends NativeModule> getProvider() {
        return provider;
    }
}
