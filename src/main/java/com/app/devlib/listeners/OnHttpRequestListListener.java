/*
 * Callback for HTTP requests whose payload is a list, giving status code, message and the items.
 */
package com.app.devlib.listeners;

import java.util.List;

public interface OnHttpRequestListListener<T> {
    void onResult(int code, final String msg, final List<T> data);
}
