/*
 * Callback for HTTP requests that return one object, with its status code and message.
 */
package com.app.devlib.listeners;

public interface OnHttpRequestListener<T> {
    void onResult(int code, final String msg, final T data);
}
