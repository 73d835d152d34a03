/*
 * Checks the upgrade dialog without a working server. It covers how AppUpgrade.show fills and
 * shapes the dialog from a config and how the dialog reopens from what an earlier download left on
 * disk and in preferences. It also covers how cancel dismisses the dialog, how AppUtil.install
 * chooses between the installer and the unknown-sources settings, and how debounceClick drops
 * quick repeats. Each test starts from hostActivity and reads the dialog through the TestHost
 * helpers.
 */
package com.jalratix.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A host's own dialog: its override hides the idle progress bar instead of leaving its room. */
class GoneProgressFragment : UpgradeNormalFragment() {
    /**
     * showsHostSubclassWithAppNameWhenNoTitle reads this value back from the progress bar, which
     * shows that show built the host's subclass and applied its override.
     */
    override val progressIdle = View.GONE
}

@RunWith(RobolectricTestRunner::class)
class UpgradeDialogTest {

    /**
     * The default path names no file, so the dialog opens in its first state unless a test writes
     * the file or its temp.
     */
    private fun config(path: String = "/nonexistent/app.apk") = downloadConfig("http://localhost:1/app.apk", path)

    @Test
    fun showOpensDialogWithTitleDescriptionAndCancel() {
        val activity = hostActivity()
        AppUpgrade.show(activity, config().setUpdateTitle("新版本 2.0").build())
        val fragment = activity.upgradeFragment()
        assertEquals("新版本 2.0", fragment.text(R.id.upgrade_title))
        assertEquals("修复了一些问题", fragment.text(R.id.upgrade_content))
        assertEquals(View.VISIBLE, fragment.textView(R.id.upgrade_cancel).visibility)
        assertEquals("下次再说", fragment.text(R.id.upgrade_cancel))

        // A fresh host is needed because the first activity already holds the dialog; a forced
        // config hides the cancel button.
        val forcedActivity = hostActivity()
        AppUpgrade.show(forcedActivity, config().setForced(true).build())
        assertEquals(View.GONE, forcedActivity.upgradeFragment().textView(R.id.upgrade_cancel).visibility)
    }

    @Test
    fun showsHostSubclassWithAppNameWhenNoTitle() {
        val activity = hostActivity()
        AppUpgrade.show(activity, GoneProgressFragment::class.java, config().build())
        val fragment = activity.upgradeFragment()
        assertTrue(fragment is GoneProgressFragment)
        assertEquals(View.GONE, fragment.requireDialog().findViewById<View>(R.id.upgrade_progress).visibility)
        // With no title set, the dialog falls back to the application's label.
        assertEquals(activity.packageManager.getApplicationLabel(activity.applicationInfo).toString(),
            fragment.text(R.id.upgrade_title))
    }

    @Test
    fun reopenResumesFromTempOrInstallsFinishedFile() {
        val activity = hostActivity()
        // The temp file holds 100 bytes and the preferences store 400 as the total under the final
        // path, so the dialog offers to resume at 100 of 400, which is 25.
        val path = AppUtil.getApkFile(activity, "app")
        File("$path.temp").writeBytes(ByteArray(100))
        activity.getSharedPreferences("app_upgrade", Context.MODE_PRIVATE).edit().putLong(path, 400).commit()
        val config = config(path).build()
        AppUpgrade.show(activity, config)
        val paused = activity.upgradeFragment()
        assertEquals("继续下载", paused.text(R.id.upgrade_confirm))
        assertEquals(25, paused.progress())

        // Once the final file exists it outranks the temp file: a new dialog offers install at
        // once, and because package installs aren't allowed yet, install opens the unknown-sources
        // settings.
        File(path).writeText("apk")
        val again = hostActivity()
        AppUpgrade.show(again, config)
        assertEquals("开始安装", again.upgradeFragment().text(R.id.upgrade_confirm))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(again).nextStartedActivity.action)
    }

    @Test
    fun laterDismissesAndCallsBack() {
        val activity = hostActivity()
        var dismissed = 0
        AppUpgrade.show(activity, config().setDismissCallback { dismissed++ }.build())
        val fragment = activity.upgradeFragment()
        // Cancel fires the dismiss callback exactly once and leaves the fragment without a dialog.
        fragment.tap(R.id.upgrade_cancel)
        assertEquals(1, dismissed)
        assertNull(fragment.dialog)
    }

    @Test
    fun installStartsInstallerWhenAllowedElseSettings() {
        val activity = hostActivity()
        val apk = File(AppUtil.getApkFile(activity, "app")).apply { writeText("apk") }
        // Package installs aren't allowed yet, so install opens the settings screen for this
        // package instead of the installer.
        AppUtil.install(activity, apk.path, "com.jalratix.update.fileprovider")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.jalratix.update"), settings.data)

        // Once installs are allowed, the apk goes to the installer as a content URI under the
        // configured FileProvider authority, with the apk path segment in front of the file name.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        AppUtil.install(activity, apk.path, "com.jalratix.update.fileprovider")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.jalratix.update.fileprovider/apk/app.apk", install.dataString)
    }

    @Test
    fun debounceClickDropsClicksWithinMinTime() {
        val view = View(hostActivity())
        var clicks = 0
        // A one-minute window keeps the second click inside it, however slowly the test runs.
        view.debounceClick(minTime = 60_000L) { clicks++ }
        DEBOUNCE_CLICK = 0L
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        // Moving the stored time back by more than the window makes the third click count.
        DEBOUNCE_CLICK -= 60_001L
        view.performClick()
        assertEquals(2, clicks)
    }
}
