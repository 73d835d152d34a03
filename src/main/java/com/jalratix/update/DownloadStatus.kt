/*
 * Marks Int values that hold one of the download status codes below. With SOURCE retention it
 * serves only compile-time checks and is absent from compiled classes.
 */
package com.jalratix.update

@Target(
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.FIELD,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.PROPERTY_GETTER
)
@Retention(AnnotationRetention.SOURCE)
@MustBeDocumented
annotation class DownloadStatus {
    companion object {
        //空闲
        const val IDLE = 5
        //开始下载
        const val START = 6
        //正在下载
        const val UPLOADING = 7
        //下载完成
        const val FINISH = 8
        //异常
        const val ERROR = 9
        //暂停
        const val PAUSED = 10
    }
}
