// Stand-in for the face liveness SDK: detection needs a camera and the vendor's server, which are not
// rebuilt. preDetect accepts any token that is not blank; the host is never contacted.
package com.megvii.meglive_sdk.manager

import android.content.Context
import com.megvii.meglive_sdk.listener.DetectCallback
import com.megvii.meglive_sdk.listener.PreCallback

class MegLiveManager private constructor() {
    val version = "meglive stand-in 1.0"
    val buildInfo = "meglive stand-in build, no camera or server"
    private var token: String? = null
    private var verticalDetectionType = 0

    fun preDetect(context: Context, token: String, language: String, host: String, callback: PreCallback) {
        callback.onPreStart()
        this.token = token.ifBlank { null }
        if (this.token != null) callback.onPreFinish(token, 1000, "SUCCESS")
        else callback.onPreFinish(token, 1001, "token is missing")
    }

    fun setVerticalDetectionType(type: Int) {
        verticalDetectionType = type
    }

    /** Answers the detection that the last passed preDetect opened. */
    fun startDetect(callback: DetectCallback) {
        val token = token ?: return callback.onDetectFinish(null, 1001, "no passed preDetect", null)
        this.token = null
        callback.onDetectFinish(token, 1000, "SUCCESS", "token=$token;verticalDetectionType=$verticalDetectionType")
    }

    companion object {
        private val instance = MegLiveManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
