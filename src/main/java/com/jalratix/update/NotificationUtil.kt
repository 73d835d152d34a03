/*
 * Shows download progress and completion as a single system notification. Every call shares one
 * lazily built NotificationCompat.Builder and the same id, so notify and notifyComplete rewrite
 * the same notification and clear removes it. Channel id, channel name and icon come from
 * AppUpgrade.config, so the config has to be set before an instance is created.
 */
package com.jalratix.update

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Wraps the application context so that holding this object does not keep an activity alive.
 */
internal class NotificationUtil(context: Context) : ContextWrapper(context.applicationContext) {

    private val notificationManager by lazy {
        NotificationManagerCompat.from(applicationContext)
    }

    /**
     * Built once on first use and then changed by every later call, so values set in one call stay
     * on the builder unless a later call overwrites them.
     */
    private val builder by lazy {
        NotificationCompat.Builder(
            context, AppUpgrade.config.channelId
        )
            .setWhen(System.currentTimeMillis()) // when 就是立即的意思
            .setContentTitle(AppUtil.getAppName(context)) // 设置应用名
            .setSmallIcon(AppUpgrade.config.notifyIcon) // 设置icon
            .setColor(0xffff0000.toInt())
            .setSound(null)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    AppUpgrade.config.notifyIcon
                )
            )
    }


    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. Recreating a channel with an existing id leaves
            // its user-set behaviour unchanged.
            createNotificationChannel()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            AppUpgrade.config.channelId, AppUpgrade.config.channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.enableLights(true) //开启通知灯
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET //锁屏界面上不显示这条通知
        channel.lightColor = Color.RED  //通知灯颜色
        channel.setShowBadge(false) //是否在久按桌面图标时显示此渠道的通知
        channel.enableVibration(false)
        channel.setBypassDnd(true)
        channel.setSound(null, null)
        notificationManager.createNotificationChannel(channel)
    }

    fun notify(progress: Int) {
        builder.setContentText("正在下载：$progress%")
            .setContentInfo("$progress%")
            .setProgress(100, progress, false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(true)
            .setAutoCancel(1 > progress || 100 < progress)

        // Hashing a fixed string gives a stable id, and all three methods share it.
        notificationManager.notify("app_upgrade".hashCode(), builder.build())
    }

    fun notifyComplete() {
        builder.setContentText("新版本下载完成，点击安装！").setContentInfo(null)
            .setProgress(100, 100, false).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true).setAutoCancel(true)
            .apply {
                // Without targetClazz the notification has no tap action. With it, a tap starts
                // that activity as a new task, carrying ACTION_INSTALL.
                AppUpgrade.config.targetClazz?.let {
                    setContentIntent(
                        PendingIntent.getActivity(
                            applicationContext, 0,
                            Intent(applicationContext, it).setAction(
                                AppUtil.ACTION_INSTALL
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }
            }

        notificationManager.notify(
            "app_upgrade".hashCode(),
            builder.build()
        )
    }

    fun clear() = notificationManager.cancel(
        "app_upgrade".hashCode()
    )


}
