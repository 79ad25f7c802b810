/*
 * A single-method callback that receives one result value of type T.
 */
package com.pelleren.launcher.network.service;

public interface ResultCallback<T> {
    void onResult(T result);
}
