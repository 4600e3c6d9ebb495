/* Stand-in for OkGo 2.x (com.lzy.okgo, not served here): saves a response body to a file, reporting progress, on the main thread. */
package com.lzy.okgo.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

public abstract class FileCallback {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onSuccess(File file, Call call, Response response);

    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }

    public void onError(Call call, Response response, Exception e) {
    }

    public void deliver(Call call, Response response) {
        if (!response.isSuccessful()) {
            deliverError(call, response, new Exception("http " + response.code()));
            return;
        }
        // The name comes only from the last URL path segment; OkGo also looks at the
        // Content-Disposition header.
        String segment = response.request().url().pathSegments().get(response.request().url().pathSize() - 1);
        File file = new File(destFileDir, destFileName != null ? destFileName : segment);
        long start = System.currentTimeMillis();
        long total = response.body().contentLength();
        file.getParentFile().mkdirs();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long current = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                current += n;
                long size = current;
                long speed = size * 1000 / Math.max(1, System.currentTimeMillis() - start);
                mainHandler.post(() -> downloadProgress(size, total, total > 0 ? (float) size / total : 0, speed));
            }
        } catch (Exception e) {
            deliverError(call, response, e);
            return;
        }
        mainHandler.post(() -> onSuccess(file, call, response));
    }

    public void deliverError(Call call, Response response, Exception e) {
        mainHandler.post(() -> onError(call, response, e));
    }
}
