/*
 * Keys for work input data; UpgradeWork reads APK_URL and SAVE_APK_DIR from its input.
 */
package com.jalratix.update

@MustBeDocumented
@Retention(AnnotationRetention.SOURCE)
annotation class UpgradeConst {
    companion object {
        const val APK_URL = "apk_url"
        const val UPDATE_DESC = "update_desc"
        const val IS_FORCED = "is_forced"
        const val SAVE_APK_DIR = "save_apk_dir"
    }
}
