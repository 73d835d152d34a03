/*
 * Builds a Robolectric host for the upgrade dialog and gives tests ways to read and drive it.
 * hostActivity resets the FileProvider cache, runs the startup provider and returns a resumed
 * activity. upgradeFragment finds the dialog that AppUpgrade.show added, and the text, progress
 * and tap helpers work on its views. Downloads run off the main thread, so waitFor polls in real
 * time while draining the main looper.
 */
package com.jalratix.update

import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** The host app's part under Robolectric: the startup provider, then a FragmentActivity. */
internal fun hostActivity(): FragmentActivity {
    // FileProvider keeps the paths of the first test's app in a static map; each test has new dirs.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Starts the androidx startup provider before the activity exists, so its initializers have
    // run before any dialog or work needs them.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalratix.update.androidx-startup")
    return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
}

internal fun FragmentActivity.upgradeFragment(): UpgradeNormalFragment {
    // Runs any transaction still pending from show, then whatever the main looper holds, so the
    // dialog exists before the lookup; the cast throws if no fragment has the tag.
    supportFragmentManager.executePendingTransactions()
    ShadowLooper.idleMainLooper()
    return supportFragmentManager.findFragmentByTag("UpdateNormalFragment") as UpgradeNormalFragment
}

internal fun UpgradeNormalFragment.textView(id: Int): TextView = requireDialog().findViewById(id)

internal fun UpgradeNormalFragment.text(id: Int) = textView(id).text.toString()

internal fun UpgradeNormalFragment.progress(): Int =
    requireDialog().findViewById<ProgressBar>(R.id.upgrade_progress).progress

/** A tap as a person makes it, past the 500 ms that debounce drops. */
internal fun UpgradeNormalFragment.tap(id: Int) {
    // Zeroing the shared last-click time lets this tap through however recently the previous one
    // came.
    DEBOUNCE_CLICK = 0L
    textView(id).performClick()
    ShadowLooper.idleMainLooper()
}

/** Idles the main looper, where UpgradeWork posts its statuses, until the condition holds. */
internal fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
    // Uses wall-clock time, not Robolectric's clock, because the work runs on other threads; each
    // round drains the looper and sleeps 20 ms, and past the deadline check throws
    // IllegalStateException naming what was awaited.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * Returns the builder, not a config, so a test can add settings before build.
 */
internal fun downloadConfig(url: String, filePath: String): UpgradeConfig.Build = UpgradeConfig.Build()
    .setUrl(url)
    .setFilePath(filePath)
    .setFileAuthority("com.jalratix.update.fileprovider")
    .setUpdateDesc("修复了一些问题")
