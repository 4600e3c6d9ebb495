/*
 * Downloads a file from a URL, writes it to local storage on a worker thread, reports progress,
 * and opens the package installer when the write completes. download builds a one-off OkHttp and
 * Retrofit client, enqueues the streaming call and keeps it in callback so cancel can abort it.
 * onResponse hands the body to FileUtils.saveFile, and its HttpCallBack events are forwarded to
 * the caller's OnDownloadListener. When the context is an Activity, progress reports and
 * installation run on its UI thread.
 */
package com.app.devlib.util.retrofit.download

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.app.devlib.util.retrofit.ApiService
import com.app.devlib.util.retrofit.config.SSLSocketClient
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class DownloadApiRequest {
    /**
     * Set by download, so calling cancel before the first download throws because this lateinit
     * property is still unassigned.
     */
    lateinit var callback: Call<ResponseBody>

    fun download(context: Context, fileUrl: String, isForce: Boolean, listener: OnDownloadListener) {
        val okhttpBuilder = OkHttpClient.Builder()
        okhttpBuilder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context)!!).hostnameVerifier(SSLSocketClient.getHostnameVerifier())
        // Five-second connect and read limits; with a streaming body the read timeout applies to
        // each wait for data, not to the whole transfer.
        okhttpBuilder.connectTimeout(5L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS)
        // The base URL only satisfies Retrofit's builder, because downloadFile passes an absolute
        // @Url that replaces it.
        val retrofit = Retrofit.Builder()
                .baseUrl("https://www.baidu.com")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okhttpBuilder.build())
                .build()
        val request = retrofit.create(ApiService::class.java)
        callback = request.downloadFile(fileUrl)
        callback.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>?) {
                val file = FileUtils.createFile(context, fileUrl)  //创建本地 file 对象
                // The body is read off the callback thread, since Retrofit on Android delivers
                // onResponse on the main thread.
                val thread = Thread {
                    FileUtils.saveFile(response, file, object : HttpCallBack {
                        override fun onLoading(isComplate: Boolean, current: Long, total: Long) {
                            if (context is Activity) {
                                context.runOnUiThread {
                                    listener.onDownload(isComplate, total, current)  // 接口回调，下载进度
                                    // Installs only when the byte count matched or the size was
                                    // unknown; contentLength is -1 when the server sends none, so
                                    // total -1 with current 5000000 still installs.
                                    if (isComplate && (total == -1L || total == current)) {
                                        install(context, file.path)
                                        // Forced mode closes the calling Activity once the
                                        // installer has been started.
                                        if (isForce) {
                                            val activity: Activity = context as Activity
                                            activity.finish()
                                        }
                                    }
                                }
                            } else {
                                // Non-Activity contexts receive callbacks on the download thread,
                                // so the listener must not touch views directly.
                                listener.onDownload(isComplate, total, current)  // 接口回调，下载进度
                                if (isComplate && (total == -1L || total == current)) {
                                    install(context, file.path)
                                }
                            }
                        }
                    })
                }
                thread.start()
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
            }
        })
    }

    /**
     * Opens the system installer for the APK at filePath; any failure, such as a missing provider,
     * is only printed.
     */
    fun install(context: Context, filePath: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // 由于没有在Activity环境下启动Activity,设置下面的标签
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            //Android 7.0以上版本安装时需要添加临时获取文件读取权限
            val file = File(filePath)
            val packageName = context.packageName
            // From Android 7.0 a file URI in an intent is rejected, so the file is shared as a
            // content URI whose authority must match a FileProvider declared for this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                val apkUri =
                        FileProvider.getUriForFile(context, packageName + ".fileProvider", file)
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            }
            context.startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Cancels the most recent download call.
     */
    fun cancel() {
        callback.cancel()
    }

    /**
     * The argument order is total then current, the reverse of HttpCallBack.onLoading; download
     * swaps them when forwarding.
     */
    interface OnDownloadListener {
        fun onDownload(isComplate: Boolean, total: Long, current: Long)
    }

    interface OnDownWgtloadListener {
        fun onDownload(isComplate: Boolean, total: Long, current: Long, path: String, name: String)
    }
}
