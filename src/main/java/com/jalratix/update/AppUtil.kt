/*
 * Helps the upgrade flow find, size, clean up and install the downloaded APK. APKs live in an
 * "apk" folder under the app's external cache, with names built by getApkFile. install builds a
 * view intent for the file and launches it only after hasPermissionInstall confirms the
 * unknown-sources permission; otherwise hasPermissionInstall sends the user to settings.
 * computeProgress and getAppName supply the percentage and title used by notifications.
 */
package com.jalratix.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.IntRange
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile

internal object AppUtil {
    /**
     * Action set on the intent that NotificationUtil attaches to the completion notification.
     */
    const val ACTION_INSTALL = "com.jalratix.update.ACTION_INSTALL"

    private const val TYPE = "application/vnd.android.package-archive"

    /**
     * Does nothing for a null or empty path. Any exception, such as an authority that matches no
     * FileProvider, is printed and swallowed, so the caller gets no sign of failure.
     */
    fun install(context: Context, apkPath: String?, authority: String) {
        if (apkPath.isNullOrEmpty()) return
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val apkFile = File(apkPath)

            val apkUri: Uri

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(context, authority, apkFile)
                //Granting Temporary Permissions to a URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(apkUri, TYPE)
            } else {
                apkUri = Uri.fromFile(apkFile)
                intent.setDataAndType(apkUri, TYPE)
            }
            // When the permission is missing, hasPermissionInstall has already opened the settings
            // screen and the install is not started, so the caller must call install again
            // afterwards.
            if (hasPermissionInstall(context)) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun computeProgress(
        @IntRange(from = 0) cur: Long, @IntRange(from = 0)
        max: Long
    ): Int {
        // Returns 0 when max is 0 to avoid dividing by zero. For example, cur 512 and max 2048
        // give 0.25 * 100 = 25; fractions are truncated, not rounded.
        return if (max == 0L) 0 else (1.0f * cur / max * 100).toInt()
    }

    /**
     * Returns 0 when nothing exists at the path. Otherwise the length is read through a
     * RandomAccessFile opened in "rw" mode and closed by use.
     */
    fun getFileSize(filePath: String): Long {
        val file = File(filePath)
        return if (file.exists()) {
            RandomAccessFile(file, "rw").use { it.length() }
        } else 0
    }

    fun getApkFile(context: Context, apkName: String): String {
        return File(getApkDir(context), "$apkName.apk").absolutePath
    }


    /**
     * Creates the folder when it is missing so callers get a directory path; the result of mkdirs
     * is not checked.
     */
    fun getApkDir(context: Context): String {
        val file = File(context.externalCacheDir, "apk") // context.externalCacheDir:/storage/emulated/0/Android/data/<application package>/cache

        if (!file.exists()) {
            file.mkdirs()
        }

        return file.absolutePath
    }

    fun cleanApkDir(context: Context): String {
        return deleteFile(getApkDir(context))
    }

    /**
     * Reports the outcome as a message rather than throwing. For a directory, only direct child
     * files are deleted; subfolders and the directory itself remain, and an empty or unlistable
     * directory returns early.
     */
    private fun deleteFile(fileName: String): String {
        val file = File(fileName)
        return when {
            !file.exists() -> // 判断目录或文件是否存在
                "删除失败 ： " + fileName + " 该文件不存在"
            file.isFile -> // 判断是否为文件
                // 为文件时调用删除文件方法
                if (file.delete()) {
                    "删除文件 $fileName 成功"
                } else {
                    "删除文件 $fileName 失败"
                }
            file.isDirectory -> // 为目录时删除其中的文件
                run {
                    // 获取文件列表
                    val files = file.listFiles()
                    if (null == files || files.isEmpty()) {
                        return "该文件夹是空的"  // 文件列表为空
                    } else {
                        val msg = StringBuilder()
                        files.forEach {
                            // 遍历文件列表
                            if (it.isFile && it.delete()) {
                                msg.append("删除文件 $fileName 成功").append("\n")
                            } else {
                                msg.append("删除文件 $fileName 失败").append("\n")
                            }
                        }

                        return msg.toString()
                    }

                }
            else -> "删除失败 ： " + fileName + " 该文件不存在"
        }
    }


    /**
     * android 8.0+ 后需要用户允许应用安装未知来源应用
     */
    private fun hasPermissionInstall(context: Context): Boolean {
        val isGranted: Boolean
        // canRequestPackageInstalls exists only from Android O, so earlier versions count as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isGranted = context.packageManager.canRequestPackageInstalls()
            if (!isGranted) {
                val packageUri = Uri.parse("package:" + context.packageName)
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
                // Opening the settings screen is a side effect of this check, and false is still
                // returned at once.
                context.startActivity(intent)
            }
        } else {
            isGranted = true
        }
        return isGranted
    }

    fun getAppName(context: Context): CharSequence {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // The label comes from the package's ApplicationInfo, so it follows the manifest label.
        return packageInfo.applicationInfo.let {
            context.packageManager.getApplicationLabel(it)
        }
    }

}
