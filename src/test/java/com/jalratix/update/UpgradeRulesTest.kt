/*
 * Checks the config builder and the progress helper without a Robolectric runner. Setters return
 * the same builder, and build copies the values, so later setter calls don't reach a config built
 * earlier. AppUpgrade.setUp stores the config as given. The three required values throw
 * IllegalArgumentException when read from a config built without them.
 */
package com.jalratix.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class UpgradeRulesTest {

    @Test
    fun buildChainsAndCopiesAndEmptyRequiredValuesThrowWhenRead() {
        val callback = {}
        val builder = UpgradeConfig.Build()
        assertSame(builder, builder.setUrl("http://host/app.apk").setFilePath("/data/app.apk"))
        val config = builder.setFileAuthority("a.fileprovider").setForced(true).setAppStore(true)
            .setUpdateTitle("t").setUpdateDesc("d").setPackageName("p").setNotifyIcon(7)
            .setChannelId("c").setChannelName("n").setTargetClass(android.app.Activity::class.java)
            .setDismissCallback(callback).build()
        // Changing the builder after build leaves the built config's URL unchanged, while a new
        // build picks up the change.
        builder.setUrl("http://host/other.apk")
        assertEquals("http://host/app.apk", config.downloadUrl)
        assertEquals(listOf("/data/app.apk", "a.fileprovider", "t", "d", "p", "c", "n"), with(config) {
            listOf(filePath, fileAuthority, updateTitle, updateDesc, packageName, channelId, channelName)
        })
        assertEquals(listOf(true, true, 7), listOf(config.isForced, config.appStore, config.notifyIcon))
        assertSame(callback, config.dismissCallback)
        assertEquals("http://host/other.apk", builder.build().downloadUrl)

        AppUpgrade.setUp(config)
        assertSame(config, AppUpgrade.config)

        // Building succeeds with nothing set; only reading a required value throws.
        val empty = UpgradeConfig.Build().build()
        assertThrows(IllegalArgumentException::class.java) { empty.downloadUrl }
        assertThrows(IllegalArgumentException::class.java) { empty.filePath }
        assertThrows(IllegalArgumentException::class.java) { empty.fileAuthority }
    }

    @Test
    fun progressIsZeroWithoutATotal() {
        // 100 of 400 bytes gives 25; a total of 0 gives 0 instead of dividing by zero.
        assertEquals(25, AppUtil.computeProgress(100, 400))
        assertEquals(0, AppUtil.computeProgress(100, 0))
    }
}
