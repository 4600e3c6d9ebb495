/*
 * Chooses where a downloaded file goes and streams a Retrofit response body into it, reporting
 * progress through HttpCallBack. createFile is called first to pick the target, then saveFile runs
 * on a worker thread to fill it.
 */
package com.app.devlib.util.retrofit.download

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import okhttp3.ResponseBody
import retrofit2.Response

class FileUtils {
    companion object {
        fun createFile(context: Context, fileUrl: String): File {
            val state = Environment.getExternalStorageState()
            val start = fileUrl.lastIndexOf("/")
            val end = fileUrl.length
            // file name including the leading "/"
            val fileName = fileUrl.substring(start, end)
            if (state == Environment.MEDIA_MOUNTED) {
                return File(Environment.getExternalStorageDirectory().absolutePath + fileName)
            }
            return File(context.cacheDir.absolutePath + fileName)
        }

        fun saveFile(response: Response<ResponseBody>?, file: File, mHttpCallBack: HttpCallBack) {
            // Without a body nothing is written and no callback fires, so the listener never hears
            // of completion.
            if (response == null || response.body() == null) {
                return
            }
            // contentLength is -1 when the server gives no length, and that value is passed on
            // unchanged.
            val total = response.body()!!.contentLength()
            var inputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                inputStream = response.body()!!.byteStream()
                fileOutputStream = FileOutputStream(file)
                var currentLength = 0L
                var len = 0
                // Each read copies at most 1 KB, and progress is reported after every write.
                val buff = ByteArray(1024)
                while (true) {
                    len = inputStream.read(buff)
                    if (len == -1) {
                        break
                    }
                    fileOutputStream.write(buff, 0, len)
                    currentLength += len
                    mHttpCallBack.onLoading(false, currentLength.toLong(), total)
                }
                // Reached only when the loop ends at end of stream; an exception skips to the
                // finally block, so no completion event is sent.
                mHttpCallBack.onLoading(true, currentLength.toLong(), total)   // 下载完成回调

            } catch (e: Exception) {

            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                }
                try {
                    fileOutputStream?.close()
                } catch (e: Exception) {
                }
            }
        }

    }
}
