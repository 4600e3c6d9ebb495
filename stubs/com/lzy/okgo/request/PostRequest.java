/* Stand-in for OkGo 2.x (com.lzy.okgo, not served here): a POST whose answer goes to a callback, through okhttp3. */
package com.lzy.okgo.request;

import com.lzy.okgo.callback.FileCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostRequest {
    private final String url;

    public PostRequest(String url) {
        this.url = url;
    }

    public void execute(FileCallback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("text/plain"), "")).build();
        // A new client for every request; OkGo sends through one shared, configured client.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.deliverError(call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.deliver(call, response);
            }
        });
    }
}
