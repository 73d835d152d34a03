/*
 * Downloads an upgrade file in the background as a WorkManager coroutine worker and resumes from a
 * partial temp file when one exists. doWork asks the server only for the bytes after those the
 * temp file already holds and appends the body. It stores the expected total in shared preferences
 * under the save path and renames the temp file when done. postStatus sends each status to the
 * AppUpgrade download listener on the main thread. The shared cancelTag lets other code stop a
 * running download between reads.
 */
package com.jalratix.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request

class UpgradeWork(context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context.applicationContext, workerParams) {
    companion object {
        const val TAG = "UpgradeWork"
        /**
         * Shared by every worker instance; setting it true stops the read loop after the next
         * read, and doWork clears it on start, so a cancel made before the worker runs has no
         * effect.
         */
        val cancelTag = AtomicBoolean()
    }

    private val httpBuilder by lazy { OkHttpClient.Builder() }
    private val sp by lazy { context.getSharedPreferences("app_upgrade", Context.MODE_PRIVATE) }
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override suspend fun doWork(): Result {
        // With no URL in the input the work ends as success without touching files or reporting
        // any status.
        val url = inputData.getString(UpgradeConst.APK_URL) ?: return Result.success()
        cancelTag.set(false)
        var rf: RandomAccessFile? = null
        try {
            val savePath = inputData.getString(UpgradeConst.SAVE_APK_DIR) ?: ""
            val saveFile = File("$savePath.temp")
            rf = RandomAccessFile(saveFile, "rw")
            // The stored total is keyed by savePath. A positive value means an earlier attempt
            // started, so status 7 is reported for the resume.
            val savedTotal = sp.getLong(savePath, 0L)
            handler.post {
                if (savedTotal > 0) {
                    //            如果本地保存过数据长度，则用于断点续传，反馈下载中状态
                    postStatus(DownloadStatus.UPLOADING, saveFile.length(), savedTotal)
                } else {
                    //            反馈等待下载状态
                    postStatus(DownloadStatus.START, 0, 0)
                }
            }

            // Asks only for bytes after what the temp file already holds; a new, empty temp file
            // sends bytes=0-.
            val request = Request.Builder().url(url)
                    .header("range", "bytes=${saveFile.length()}-")
                    .build()
            val call = httpBuilder.build().newCall(request)
            Log.d(TAG, "request start : ${System.currentTimeMillis()}")
            val response = call.execute()
            if (!response.isSuccessful) {
                Log.d(TAG, "request result failed : ${response.code}")
                response.close()
//            指示失败
                postStatus(DownloadStatus.ERROR, 0, 0)
                return Result.failure()
            }
            val responseBody = response.body
            if (responseBody != null) {
//                服务端未按断点返回部分内容时，从头写入完整文件
                if (response.code != 206) {
                    rf.setLength(0)
                }
                // After truncation start is 0; for a 206 it is the length already on disk, e.g.
                // 500 with a 500-byte body gives end 1000.
                val start = saveFile.length()
                rf.seek(start)
                val end = start + responseBody.contentLength()
                val inputStream = responseBody.byteStream()
                val buffer = ByteArray(1024)
                var len = inputStream.read(buffer)
//                end 为 0 时无数据可写；长度未知时 end 为负，只写入数据，不报告进度
                if (end != 0L) {
                    // Saved synchronously before any write so that an interrupted run leaves the
                    // total for the next attempt to report.
                    sp.edit(commit = true) { putLong(savePath, end) }
                    // Progress is a whole percent; with start 500 and end 1000 it begins at 50,
                    // and a status goes out only after a rise of more than 2, so 53 is the next
                    // value reported.
                    var lastProgress = (start * 100 / end).toInt()
                    while (len != -1) {
                        rf.write(buffer, 0, len)
                        val progress = (saveFile.length() * 100 / end).toInt()
                        if (progress - lastProgress > 2) {
                            Log.d(TAG, "request download progress : $progress")
                            lastProgress = progress
                            //            指示在下载中
                            postStatus(DownloadStatus.UPLOADING, saveFile.length(), end)
                        }
                        len = inputStream.read(buffer)
                        // Checked after each read; the temp file and stored total stay in place,
                        // so a later run resumes from them.
                        if (cancelTag.get()) {
                            call.cancel()
                            //            指示取消
                            postStatus(DownloadStatus.PAUSED, saveFile.length(), end)
                            return Result.failure()
                        }
                    }
                }
                Log.d(TAG, "request result success")
                saveFile.renameTo(File(savePath))
//            指示下载结束
                postStatus(DownloadStatus.FINISH, saveFile.length(), end)
            }
        } catch (e: Exception) {
            e.printStackTrace()
//            指示失败
            postStatus(DownloadStatus.ERROR, 0, 0)
            return Result.failure()
        } finally {
            rf?.close()
        }
        return Result.success()
    }

    // 在主线程回调下载状态
    private fun postStatus(status: Int, soFarBytes: Long, totalBytes: Long) {
        AppUpgrade.downloadListener?.let { listener ->
            handler.post { listener(status, soFarBytes, totalBytes) }
        }
    }
}
