/*
 * Holds the settings for one app upgrade: the download source and save location, the file
 * authority, the notification icon and channel, the prompt text, and an optional target Activity
 * and dismiss callback. Values come in through the full constructor, which the nested Build calls,
 * or through the internal setters after the no-argument constructor. The download URL, file path
 * and file authority are checked when read, not when written. Each getter throws
 * IllegalArgumentException while its value is empty, so an incomplete config can be built and
 * fails only when one of those fields is first used.
 */
package com.jalratix.update

import android.app.Activity
import androidx.annotation.DrawableRes

/**
 * 升级参数配置
 *
 * @property downloadUrl 要下载的文件路径
 * @property appStore true 表示跳转各大应用市场
 * @property filePath 文件保存路径
 * @property isForced 是否强制升级
 * @property updateTitle 标题 app名称
 * @property updateDesc 要显示的升级内容
 * @property packageName 当前应用的包名
 * @property fileAuthority 用于下载进度与安装文件的共享
 * @property notifyIcon 通知图标
 * @property channelId 8.0以上需要通知渠道,设置通知渠道id
 * @property channelName 8.0以上需要通知渠道,设置通知渠道名称
 * @property targetClazz 需要跳转到相关的页面,默认不需要跳转。需要跳转的页面必须是Activity
 * @property dismissCallback 关闭时的回调
 */
class UpgradeConfig {
    @DrawableRes
    internal var notifyIcon: Int = R.mipmap.ic_launcher
    internal var channelId: String = "default"
    /**
     * This default applies only to configs made with the no-argument constructor; Build passes its
     * own channel name default, so configs from build() get that one instead.
     */
    internal var channelName: String = "应用升级"
    internal var targetClazz: Class<out Activity>? = null
    internal var dismissCallback: (() -> Unit)? = null

    /**
     * Reading this throws IllegalArgumentException while it is still empty, for example after the
     * no-argument constructor with no later assignment; assigning an empty string is accepted and
     * fails on the next read.
     */
    internal var downloadUrl: String = ""
        get() = if (field.isEmpty()) throw IllegalArgumentException("downloadUrl is empty") else field
    internal var filePath: String = ""
        get() = if (field.isEmpty()) throw IllegalArgumentException("filePath is empty") else field
    internal var appStore: Boolean = false
    internal var isForced: Boolean = false
    internal var updateTitle: String = ""
    internal var updateDesc: String = ""
    internal var packageName: String = ""
    /**
     * Same empty-check-on-read rule as downloadUrl and filePath, so a missing authority surfaces
     * only where it is first used.
     */
    internal var fileAuthority: String = ""
        get() = if (field.isEmpty()) throw IllegalArgumentException("fileAuthority is empty") else field

    /**
     * Leaves every field at its default, so downloadUrl, filePath and fileAuthority must be
     * assigned before anything reads them.
     */
    constructor()

    /**
     * Copies every argument into the matching property through its setter; nothing is validated
     * here, so empty strings pass and only throw later on read.
     */
    constructor(downloadUrl: String,
                filePath: String,
                appStore: Boolean,
                isForced: Boolean,
                updateTitle: String,
                updateDesc: String,
                packageName: String,
                fileAuthority: String,
                @DrawableRes notifyIcon: Int,
                channelId: String,
                channelName: String,
                targetClazz: Class<out Activity>?,
                dismissCallback: (() -> Unit)?) {
        this.downloadUrl = downloadUrl
        this.filePath = filePath
        this.appStore = appStore
        this.isForced = isForced
        this.updateTitle = updateTitle
        this.updateDesc = updateDesc
        this.packageName = packageName
        this.fileAuthority = fileAuthority
        this.notifyIcon = notifyIcon
        this.channelId = channelId
        this.channelName = channelName
        this.targetClazz = targetClazz
        this.dismissCallback = dismissCallback
    }

    /**
     * Each setter stores one value and returns this same Build so calls can be chained; no value
     * is checked at any point before build().
     */
    class Build {
        private var downloadUrl: String = ""
        private var filePath: String = ""
        private var appStore: Boolean = false
        private var isForced: Boolean = false
        private var updateTitle: String = ""
        private var updateDesc: String = ""
        private var packageName: String = ""
        private var fileAuthority: String = ""
        @DrawableRes
        private var notifyIcon: Int = R.mipmap.ic_launcher
        private var channelId: String = "default"
        private var channelName: String = "Default_Channel"
        private var targetClazz: Class<out Activity>? = null
        private var dismissCallback: (() -> Unit)? = null

        fun setUrl(url: String): Build {
            this.downloadUrl = url
            return this
        }

        fun setFilePath(filePath: String): Build {
            this.filePath = filePath
            return this
        }

        fun setAppStore(appStore: Boolean): Build {
            this.appStore = appStore
            return this
        }

        fun setForced(isForced: Boolean): Build {
            this.isForced = isForced
            return this
        }

        fun setUpdateTitle(updateTitle: String): Build {
            this.updateTitle = updateTitle
            return this
        }

        fun setUpdateDesc(updateDesc: String): Build {
            this.updateDesc = updateDesc
            return this
        }

        fun setPackageName(packageName: String): Build {
            this.packageName = packageName
            return this
        }

        fun setFileAuthority(fileAuthority: String): Build {
            this.fileAuthority = fileAuthority
            return this
        }

        fun setNotifyIcon(@DrawableRes notifyIcon: Int): Build {
            this.notifyIcon = notifyIcon
            return this
        }

        fun setChannelId(channelId: String): Build {
            this.channelId = channelId
            return this
        }

        fun setChannelName(channelName: String): Build {
            this.channelName = channelName
            return this
        }

        fun setTargetClass(targetClazz: Class<out Activity>?): Build {
            this.targetClazz = targetClazz
            return this
        }

        fun setDismissCallback(dismissCallback: (() -> Unit)?): Build {
            this.dismissCallback = dismissCallback
            return this
        }

        /**
         * Creates a new UpgradeConfig from the current builder values on every call, so the
         * builder can be changed and built again without altering configs it produced earlier.
         */
        fun build(): UpgradeConfig = UpgradeConfig(downloadUrl,
                filePath,
                appStore,
                isForced,
                updateTitle,
                updateDesc,
                packageName,
                fileAuthority,
                notifyIcon,
                channelId,
                channelName,
                targetClazz,
                dismissCallback)
    }
}
