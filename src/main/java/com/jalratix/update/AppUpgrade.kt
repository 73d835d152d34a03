/*
 * Holds the process-wide upgrade settings and starts, cancels and shows the APK update flow. setUp
 * or show stores an UpgradeConfig that other upgrade code reads from AppUpgrade.config.
 * startUpgrade passes that config's download URL and save folder to UpgradeWork as WorkManager
 * input and keeps the request id, which pause later uses to cancel the work.
 */
package com.jalratix.update

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.UUID

object AppUpgrade {

    private const val TAG = "UpdateNormalFragment"

    internal var config: UpgradeConfig = UpgradeConfig()

    internal var downloadListener: ((status: Int, soFarBytes: Long, totalBytes: Long) -> Unit)? = null
    private var uuid: UUID? = null

    internal fun startUpgrade(context: Context) {
        // With ExistingWorkPolicy.KEEP, a call made while work under the same unique name is still
        // queued or running leaves that work in place and drops the new request.
        val workRequest = OneTimeWorkRequestBuilder<UpgradeWork>()
                .setInputData(workDataOf(
                        UpgradeConst.APK_URL to config.downloadUrl,
                        UpgradeConst.SAVE_APK_DIR to config.filePath
                )
                ).build()
        WorkManager.getInstance(context)
                .enqueueUniqueWork("sale_house_8000", ExistingWorkPolicy.KEEP, workRequest)
        uuid = workRequest.id
    }

    @JvmStatic
    fun setUp(config: UpgradeConfig) {
        AppUpgrade.config = config
    }

    @JvmStatic
    fun pause(context: Context) {
        // The shared cancel flag is set first and the work is then cancelled by id. If
        // startUpgrade never ran, uuid is null and only the flag is set.
        UpgradeWork.cancelTag.set(true)
        uuid?.let {
            WorkManager.getInstance(context.applicationContext).cancelWorkById(it)
        }
    }

    @JvmStatic
    fun show(
        activity: FragmentActivity,
        config: UpgradeConfig
    ) {
        val fragment = UpgradeNormalFragment()
        // The config is stored before the dialog is shown, because downstream code reads
        // AppUpgrade.config rather than taking the config as an argument.
        AppUpgrade.setUp(config)
        fragment.show(activity.supportFragmentManager, TAG)
    }

    @JvmStatic
    fun show(
        activity: FragmentActivity, fragmentClazz: Class<out UpgradeNormalFragment>,
        config: UpgradeConfig
    ) {
        // newInstance needs a public no-argument constructor in the given subclass and throws if
        // there is none.
        val fragment = fragmentClazz.newInstance()
        AppUpgrade.setUp(config)

        fragment.show(activity.supportFragmentManager, TAG)
    }
}
