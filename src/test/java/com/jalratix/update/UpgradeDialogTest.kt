package com.jalratix.update

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeDialogTest {

    private fun config(forced: Boolean) = UpgradeConfig.Build()
        .setUrl("http://127.0.0.1:1/app.apk")
        .setFilePath("/nonexistent/app.apk")
        .setFileAuthority("com.jalratix.update.fileprovider")
        .setUpdateTitle("新版本 2.0")
        .setUpdateDesc("修复了一些问题")
        .setForced(forced)
        .build()

    @Test
    fun showOpensDialogWithTitleDescriptionAndCancel() {
        val activity = hostActivity()
        AppUpgrade.show(activity, config(forced = false))
        val fragment = activity.upgradeFragment()
        assertEquals("新版本 2.0", fragment.textView(R.id.upgrade_title).text.toString())
        assertEquals("修复了一些问题", fragment.textView(R.id.upgrade_content).text.toString())
        assertEquals(View.VISIBLE, fragment.textView(R.id.upgrade_cancel).visibility)
        assertEquals("下次再说", fragment.textView(R.id.upgrade_cancel).text.toString())

        val forcedActivity = hostActivity()
        AppUpgrade.show(forcedActivity, config(forced = true))
        assertEquals(View.GONE, forcedActivity.upgradeFragment().textView(R.id.upgrade_cancel).visibility)
    }
}
