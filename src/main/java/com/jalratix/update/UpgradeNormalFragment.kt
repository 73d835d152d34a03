/*
 * Shows an app-upgrade dialog that either sends the user to the device brand's app market or
 * downloads, pauses, resumes and installs the APK itself. Settings are copied from
 * AppUpgrade.config in onCreate, where the fragment also registers its listener as
 * AppUpgrade.downloadListener so that download callbacks flow into changeDownloadStatus. bindView
 * wires the buttons and picks a starting state from the files on disk. The confirm button then
 * drives customUpgrade, which acts on downloadStatus, and every status change updates the buttons,
 * the progress bar and the notification. The open values and getLayoutRes let a subclass change
 * the look without touching the flow.
 */
package com.jalratix.update

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import java.io.File
import java.util.Locale

/**
 * Open for subclassing, but an overriding bindView must still assign cancel, confirm and
 * progressBar, because changeDownloadStatus writes to all three.
 */
open class UpgradeNormalFragment : DialogFragment() {
    private var isForceUpdate: Boolean = false
    private var apkUrl: String = ""
    private var updateDesc: String = ""
    private var saveApkPath: String = ""
    private lateinit var progressBar: ProgressBar
    private lateinit var confirm: TextView
    private lateinit var cancel: View

    /**
     * Wraps changeDownloadStatus as the (status, bytes so far, total bytes) callback handed to
     * AppUpgrade. Being lazy, the same function instance is reused for every read.
     */
    private val listener: ((Int, Long, Long) -> Unit) by lazy {
        { status: Int, soFarBytes: Long, totalBytes: Long ->
            changeDownloadStatus(status, soFarBytes, totalBytes)
        }
    }

    /**
     * Lazy because requireContext throws before the fragment is attached. bindView reads from it
     * the total size stored under the APK path as key.
     */
    private val sp by lazy {
        requireContext().getSharedPreferences("app_upgrade", Context.MODE_PRIVATE)
    }

    //下载状态：5 未开始，6 准备下载，7 下载中，8 下载完成，9 出错，10 暂停
    private var downloadStatus = DownloadStatus.IDLE

    /**
     * Lazy for the same attachment reason. It is shared by status changes and the cancel button.
     */
    private val notificationUtil by lazy {
        NotificationUtil(requireContext())
    }

    /**
     * Subclass hooks: onStart applies dimAmount and both paddings to the window, outCancel
     * controls outside-touch and back dismissal, and progressIdle is the progress bar visibility
     * in the IDLE state.
     */
    open val dimAmount = 0.5f

    open val outCancel = false

    open val paddingStartAndEnd = 0

    open val paddingTopAndBottom = 0

    open val progressIdle = View.INVISIBLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.CenterDialog)
        //从静态常量中获取数据
        isForceUpdate = AppUpgrade.config.isForced
        apkUrl = AppUpgrade.config.downloadUrl
        updateDesc = AppUpgrade.config.updateDesc
        saveApkPath = AppUpgrade.config.filePath
        //设置下载回调
        AppUpgrade.downloadListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.let {
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
            it.setCanceledOnTouchOutside(outCancel)//触摸dialog之外区域可关闭dialog
            it.setCancelable(outCancel)
            // Returning true consumes the key, so when outCancel is false BACK is swallowed and
            // the dialog stays open. All other keys fall through.
            it.setOnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent? ->
                keyCode == KeyEvent.KEYCODE_BACK && !outCancel
            }
        }

        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindView(view)
    }

    /**
     * These keys must match the ones read in onViewStateRestored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is_forced", isForceUpdate)
        outState.putString("apk_url", apkUrl)
        outState.putString("update_desc", updateDesc)
        outState.putString("save_apk_dir", saveApkPath)
    }

    /**
     * Missing strings fall back to empty and a missing flag to false.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let { bundle ->
            isForceUpdate = bundle.getBoolean("is_forced")
            apkUrl = bundle.getString("apk_url", "")
            updateDesc = bundle.getString("update_desc", "")
            saveApkPath = bundle.getString("save_apk_dir", "")
        }
    }

    /**
     * The dialog window exists only by now, so layout is set here: full width, content height and
     * centered, with the open padding applied on the decor view.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.decorView.setPadding(paddingStartAndEnd, paddingTopAndBottom, paddingStartAndEnd, paddingTopAndBottom)
            val params = window.attributes
            params.dimAmount = dimAmount
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.gravity = Gravity.CENTER
            window.attributes = params
        }
    }

    /**
     * dismissDialog checks isShowing, so an already closed dialog is left alone.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissDialog()
    }


    @LayoutRes
    open fun getLayoutRes() = R.layout.fragment_app_upgrade_normal

    open fun bindView(view: View) {
        val title = view.findViewById<TextView>(R.id.upgrade_title)
        val content = view.findViewById<TextView>(R.id.upgrade_content)
        cancel = view.findViewById(R.id.upgrade_cancel)
        confirm = view.findViewById(R.id.upgrade_confirm)
        progressBar = view.findViewById(R.id.upgrade_progress)

        //设置标题，标题为空时显示应用名，都为空时不显示
        val updateTitle = AppUpgrade.config.updateTitle
        val name = AppUtil.getAppName(requireContext())
        if (updateTitle.isNotEmpty()) {
            title.visibility = View.VISIBLE
            title.text = updateTitle
        } else if (name.isNotEmpty()) {
            title.visibility = View.VISIBLE
            title.text = name
        } else {
            title.visibility = View.GONE
        }
        //设置升级内容
        content.text = updateDesc
        //如果强制更新，不允许取消
        cancel.visibility = if (isForceUpdate) View.GONE else View.VISIBLE
        //设置升级和取消点击事件，两次点击间隔需大于500毫秒
        confirm.setOnClickListener {
            // Both buttons share DEBOUNCE_CLICK, so a tap counts only when more than 500 ms have
            // passed since the last accepted tap on either. With the last tap at 1000 ms, a tap at
            // 1400 is dropped, while one at 1501 goes through and becomes the new mark.
            val current = System.currentTimeMillis()
            if (current - DEBOUNCE_CLICK > 500L) {
                DEBOUNCE_CLICK = current
                // openAppStore itself falls back to customUpgrade when no market can be opened.
                if (AppUpgrade.config.appStore) {
                    openAppStore()
                } else {
                    customUpgrade()
                }
            }
        }
        cancel.setOnClickListener {
            val current = System.currentTimeMillis()
            if (current - DEBOUNCE_CLICK > 500L) {
                DEBOUNCE_CLICK = current
                // While downloading, cancel leaves the download and its notification running. In
                // every other state it pauses and clears the notification before closing.
                if (downloadStatus != DownloadStatus.UPLOADING) {
                    AppUpgrade.pause(requireContext())
                    notificationUtil.clear()
                }
                dismissDialog()
                AppUpgrade.config.dismissCallback?.invoke()
            }
        }
        //初始化下载进度条
        progressBar.max = 100
        progressBar.progress = 0
        // The initial state comes from disk. A finished APK at saveApkPath means FINISH, which
        // also starts installing at once. A .temp file means a partial download, shown as PAUSED
        // with its size against the stored total (0 if none was stored). Otherwise the state is
        // IDLE.
        if (File(saveApkPath).exists()) {
            changeDownloadStatus(DownloadStatus.FINISH)
        } else if (File("$saveApkPath.temp").exists()) {
            val total = sp.getLong(saveApkPath, 0L)
            val current = AppUtil.getFileSize("$saveApkPath.temp")
            changeDownloadStatus(DownloadStatus.PAUSED, current, total)
        } else {
            changeDownloadStatus(DownloadStatus.IDLE)
        }
    }

    private fun customUpgrade() {
        // Confirm acts per state: IDLE or START starts the download, UPLOADING pauses it, PAUSED
        // starts it again, ERROR wipes the APK directory first and FINISH installs.
        when (downloadStatus) {
            DownloadStatus.IDLE, DownloadStatus.START -> {
                AppUpgrade.startUpgrade(requireContext())
            }
            DownloadStatus.UPLOADING -> {
                AppUpgrade.pause(requireContext())
            }
            // The file is checked again because it may be gone since FINISH was set. In that case
            // it is downloaded anew.
            DownloadStatus.FINISH -> {
                val file = File(saveApkPath)
                if (file.exists()) {
                    AppUtil.install(requireContext(), saveApkPath, AppUpgrade.config.fileAuthority)
                } else {
                    AppUpgrade.startUpgrade(requireContext())
                }
            }
            DownloadStatus.ERROR -> {
                // Clears the APK directory first, so the retry starts from an empty directory.
                AppUtil.cleanApkDir(requireContext())
                AppUpgrade.startUpgrade(requireContext())
            }
            DownloadStatus.PAUSED -> {
                AppUpgrade.startUpgrade(requireContext())
            }
        }
    }

    /**
     * 打开对应品牌的应用市场
     */
    private fun openAppStore() {
        // Build.BRAND is uppercased so that matching ignores case. An unlisted brand yields null,
        // and the elvis branch runs customUpgrade and returns without opening a market.
        val appPkg = when (Build.BRAND.uppercase(Locale.getDefault())) {
            "XIAOMI" -> "com.xiaomi.market"
            "OPPO" -> "com.oppo.market"
            "VIVO" -> "com.vivo.market"
            "MEIZU" -> "com.meizu.market"
            "HUAWEI" -> "com.huawei.appmarket"
            else -> null
        } ?: run {
            customUpgrade()
            return
        }
        try {
            // An empty configured package name falls back to the running app's own package.
            var pkgName = AppUpgrade.config.packageName
            if (pkgName.isEmpty()) pkgName = requireContext().packageName
            val uri = Uri.parse("market://details?id=$pkgName")
            // setPackage pins the intent to the brand's market app. If that app cannot handle the
            // intent, startActivity throws and the catch falls back to the in-app download.
            startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .setPackage(appPkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            customUpgrade()
        }
    }

    /**
     *根据升级状态设置ui
     */
    private fun changeDownloadStatus(status: Int, current: Long = 0L, total: Long = 0L) {
        // The status is stored first, so customUpgrade and the cancel button act on the latest
        // state. current and total matter only for UPLOADING and PAUSED, where computeProgress
        // turns them into the bar position.
        downloadStatus = status
        when (status) {
            // cancel is typed View, so its text is set only when the layout uses a TextView for
            // it.
            DownloadStatus.IDLE -> {
                (cancel as? TextView)?.text = "下次再说"
                progressBar.visibility = progressIdle
            }
            DownloadStatus.START -> {
                (cancel as? TextView)?.text = "下次再说"
                confirm.text = "准备下载"
                progressBar.visibility = View.VISIBLE
                progressBar.progress = 0
                setNotification(0)
            }
            DownloadStatus.UPLOADING -> {
                //下载中点击取消不会暂停下载，下载继续在后台进行，所以这里文字为后台下载
                (cancel as? TextView)?.text = "后台下载"
                confirm.text = "下载中......"
                progressBar.visibility = View.VISIBLE
                val curProgress = AppUtil.computeProgress(current, total)
                progressBar.progress = curProgress
                setNotification(curProgress)
            }
            DownloadStatus.FINISH -> {
                (cancel as? TextView)?.text = "下次再说"
                confirm.text = "开始安装"
                progressBar.visibility = View.VISIBLE
                progressBar.progress = 100
                setNotification(100)
                //下载完成，界面仍在时直接调用安装，已关闭时由完成通知安装
                context?.let { AppUtil.install(it, saveApkPath, AppUpgrade.config.fileAuthority) }
            }
            DownloadStatus.ERROR -> {
                (cancel as? TextView)?.text = "下次再说"
                confirm.text = "错误，点击继续"
                progressBar.visibility = View.VISIBLE
                // -1 makes setNotification clear the notification rather than show progress.
                setNotification(-1)
            }
            DownloadStatus.PAUSED -> {
                (cancel as? TextView)?.text = "下次再说"
                confirm.text = "继续下载"
                progressBar.visibility = View.VISIBLE
                // PAUSED updates only the bar, leaving the notification as it was.
                val curProgress = AppUtil.computeProgress(current, total)
                progressBar.progress = curProgress
            }
        }
    }

    /**
     * Maps a percentage onto the notification: a negative value clears it, 100 or more shows
     * completion, and 0 to 99 updates the progress. For example, ERROR passes -1 and FINISH passes
     * 100.
     */
    private fun setNotification(progress: Int) {
        if (progress < 0) {
            notificationUtil.clear()
        } else if (progress >= 100) {
            notificationUtil.notifyComplete()
        } else {
            notificationUtil.notify(progress)
        }
    }


    /**
     * dialog is null when the fragment is not shown as a dialog, and the isShowing check skips a
     * second dismiss.
     */
    private fun dismissDialog() {
        dialog?.let { dialog ->
            if (dialog.isShowing) dialog.dismiss()
        }
    }
}
