/* Stand-in for OkGo 2.x (com.lzy.okgo, not served here): OkGo.post(url).execute(FileCallback), handed on to okhttp3. */
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

public class OkGo {
    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
