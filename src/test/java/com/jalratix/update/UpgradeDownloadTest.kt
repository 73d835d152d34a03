/*
 * Runs real downloads against a MockWebServer, through the dialog, the WorkManager work behind it
 * and the notifications it posts. Each test builds a host, queues server answers and taps confirm.
 * It then polls the confirm label until it reaches the install state. Checks cover the bytes on
 * disk, the temp file, the Range header of a resume, the notifications and the market intent. The
 * After hook waits for the unique work to finish, so no download outlives its test and runs into
 * the next server.
 */
package com.jalratix.update

import android.app.Notification
import android.app.NotificationManager
import androidx.fragment.app.FragmentActivity
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class UpgradeDownloadTest {
    /**
     * As a JUnit rule the server starts before each test and shuts down after it.
     */
    @get:Rule
    val server = MockWebServer()

    /**
     * 300,000 bytes cycling through 0 to 250, so a chunk that is lost, repeated or misplaced
     * changes the content and assertArrayEquals catches it.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private lateinit var activity: FragmentActivity

    /** Headers come late, as from a real server, and the body slowly enough to be paused. */
    private fun serve(body: ByteArray, code: Int = 200) = server.enqueue(
        MockResponse().setResponseCode(code).setBody(Buffer().write(body))
            .setHeadersDelay(200, MILLISECONDS).throttleBody(16_384, 40, MILLISECONDS)
    )

    /**
     * The download target in the cache dir; its temp file sits beside it with .temp appended.
     */
    private val file get() = File(activity.cacheDir, "app.apk")

    private fun config() = downloadConfig(server.url("/app.apk").toString(), file.path)

    private fun open(config: UpgradeConfig.Build = config()): UpgradeNormalFragment {
        AppUpgrade.show(activity, config.build())
        return activity.upgradeFragment()
    }

    private fun UpgradeNormalFragment.confirmText() = text(R.id.upgrade_confirm)

    private fun notifications() =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() to it }

    @After
    fun workFinished() = waitFor("the work to finish") {
        // Passes once every work under the unique name has finished, and also when the list is
        // empty, as in tests that never start a download.
        WorkManager.getInstance(activity).getWorkInfosForUniqueWork("sale_house_8000").get()
            .all { it.state.isFinished }
    }

    @Test
    fun confirmDownloadsToFilePathAndEndsOnInstall() {
        activity = hostActivity()
        serve(apk)
        val fragment = open()
        fragment.tap(R.id.upgrade_confirm)
        val seen = mutableListOf<String>()
        waitFor("开始安装") {
            // Records each label once, when it changes, so the list shows the order of states the
            // dialog passed through.
            fragment.confirmText().let { if (seen.lastOrNull() != it) seen += it }
            fragment.confirmText() == "开始安装"
        }
        assertEquals(listOf("立即升级", "准备下载", "下载中......", "开始安装"), seen)
        assertEquals(100, fragment.progress())
        assertArrayEquals(apk, file.readBytes())
        // On success only the final file remains.
        assertFalse(File("$file.temp").exists())
    }

    @Test
    fun answerWithoutLengthIsWrittenWhole() {
        activity = hostActivity()
        // A chunked body sends no Content-Length, so no total is known and progress stays 0, yet
        // the whole body must still reach the file.
        server.enqueue(MockResponse().setChunkedBody(Buffer().write(apk), 16_384).setHeadersDelay(200, MILLISECONDS))
        val fragment = open()
        fragment.tap(R.id.upgrade_confirm)
        waitFor("开始安装") { fragment.confirmText() == "开始安装" }
        assertArrayEquals(apk, file.readBytes())
    }

    /**
     * Starts a download and pauses it once bytes are flowing. Returns the fragment with the temp
     * file's length, which must lie strictly between zero and the full size while the final file
     * is still absent.
     */
    private fun pausedDownload(): Pair<UpgradeNormalFragment, Int> {
        activity = hostActivity()
        serve(apk)
        val fragment = open()
        fragment.tap(R.id.upgrade_confirm)
        waitFor("下载中......") { fragment.confirmText() == "下载中......" }
        fragment.tap(R.id.upgrade_confirm)
        waitFor("继续下载") { fragment.confirmText() == "继续下载" }
        val kept = File("$file.temp").length().toInt()
        assertTrue(kept in 1 until apk.size)
        assertFalse(file.exists())
        return fragment to kept
    }

    @Test
    fun pauseKeepsTempAndResumeAsksForTheRest() {
        val (fragment, kept) = pausedDownload()
        // A 206 carrying only the remaining bytes answers the resume as a server that honours the
        // Range header would.
        serve(apk.copyOfRange(kept, apk.size), code = 206)
        fragment.tap(R.id.upgrade_confirm)
        // The kept total makes the resume report progress at once instead of "准备下载".
        waitFor("the resume") { fragment.confirmText() != "继续下载" }
        assertEquals("下载中......", fragment.confirmText())
        waitFor("开始安装") { fragment.confirmText() == "开始安装" }
        // The first request is the download that was paused; the second is the resume, which asks
        // from the kept byte on, e.g. bytes=120000- after 120,000 bytes were kept.
        server.takeRequest()
        assertEquals("bytes=$kept-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun wholeFileAnswerToResumeStartsOver() {
        val (fragment, _) = pausedDownload()
        // A 200 with the whole file answers the resume instead of a 206, and the file must still
        // equal apk, not the kept part followed by the full body.
        serve(apk)
        fragment.tap(R.id.upgrade_confirm)
        waitFor("开始安装") { fragment.confirmText() == "开始安装" }
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun httpErrorClearsNotificationAndTapDownloadsAgain() {
        activity = hostActivity()
        val path = AppUtil.getApkFile(activity, "app")
        // An older apk left in the apk directory under another name; after a successful download
        // it must be gone.
        val stale = File(AppUtil.getApkDir(activity), "old.apk").apply { writeText("old") }
        // A 500 puts the label into the error state and leaves no notification.
        serve(ByteArray(0), code = 500)
        val fragment = open(downloadConfig(server.url("/app.apk").toString(), path))
        fragment.tap(R.id.upgrade_confirm)
        waitFor("错误，点击继续") { fragment.confirmText() == "错误，点击继续" }
        assertEquals(emptyList<Any>(), notifications())

        // Tapping in the error state downloads again, this time successfully.
        serve(apk)
        fragment.tap(R.id.upgrade_confirm)
        waitFor("开始安装") { fragment.confirmText() == "开始安装" }
        assertFalse(stale.exists())
        assertArrayEquals(apk, File(path).readBytes())
    }

    @Test
    fun cancelWhileDownloadingGoesOnInTheBackgroundToCompletion() {
        activity = hostActivity()
        serve(apk)
        var dismissed = false
        // The target class becomes the component of the install intent in the completion
        // notification.
        val fragment = open(config()
            .setTargetClass(FragmentActivity::class.java).setDismissCallback { dismissed = true })
        fragment.tap(R.id.upgrade_confirm)
        waitFor("下载中......") { fragment.confirmText() == "下载中......" }
        // While downloading, cancel shows a background label; tapping it dismisses the dialog and
        // fires the callback, but the work goes on.
        assertEquals("后台下载", fragment.text(R.id.upgrade_cancel))
        fragment.tap(R.id.upgrade_cancel)
        assertTrue(dismissed)
        assertEquals(null, fragment.dialog)

        waitFor("the completion notification") { notifications().any { it.first == "新版本下载完成，点击安装！" } }
        assertArrayEquals(apk, file.readBytes())
        // Exactly one notification is left at the end, and its content intent carries the install
        // action to the target class.
        val intent = shadowOf(notifications().single().second.contentIntent).savedIntent
        assertEquals(AppUtil.ACTION_INSTALL, intent.action)
        assertEquals(FragmentActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun notificationShowsProgressOnTheConfiguredChannel() {
        activity = hostActivity()
        serve(apk)
        val fragment = open(config()
            .setChannelId("upgrade").setChannelName("应用更新"))
        fragment.tap(R.id.upgrade_confirm)
        waitFor("a progress notification") {
            // A percentage from 1 to 99 shows that the notification reports progress mid-download.
            notifications().any { it.first.matches(Regex("正在下载：[1-9][0-9]?%")) }
        }
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("upgrade")
        assertEquals("应用更新", channel.name)
        waitFor("开始安装") { fragment.confirmText() == "开始安装" }
    }

    @Test
    fun appStoreOpensTheBrandsMarketElseDownloads() {
        activity = hostActivity()
        // For this brand, appStore sends the tap to a market details intent for this package in
        // that brand's store, and no request reaches the server.
        ShadowBuild.setBrand("Xiaomi")
        val config = config()
            .setAppStore(true)
        open(config).tap(R.id.upgrade_confirm)
        val market = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=${activity.packageName}", market.dataString)
        assertEquals("com.xiaomi.market", market.`package`)
        assertEquals(0, server.requestCount)

        activity = hostActivity()
        // Another brand falls back to downloading, and makes exactly one request.
        ShadowBuild.setBrand("Samsung")
        serve(apk)
        val fragment = open(config)
        fragment.tap(R.id.upgrade_confirm)
        waitFor("开始安装") { fragment.confirmText() == "开始安装" }
        assertEquals(1, server.requestCount)
    }
}
