package com.facebook.react.bridge;

/** Stand-in for React Native's Promise: the answer to a JS call. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable e);
}
