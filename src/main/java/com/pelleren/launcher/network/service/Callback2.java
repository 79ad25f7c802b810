package com.pelleren.launcher.network.service;

public interface Callback2<T> {
    void onResult(T result);
}
