// Stand-in for the face liveness SDK's callbacks (the vendor's SDK, served by no registry).
package com.megvii.meglive_sdk.listener

interface PreCallback {
    fun onPreStart()
    fun onPreFinish(token: String?, errorCode: Int, errorMessage: String?)
}

fun interface DetectCallback {
    fun onDetectFinish(token: String?, errorCode: Int, errorMessage: String?, data: String?)
}
