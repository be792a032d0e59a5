// Stand-in for the ID card quality SDK (the vendor's SDK, served by no registry). No licence can be
// had here, so the licence cache is always empty.
package com.megvii.idcardquality

import android.content.Context

class IDCardQualityAssessment {
    val buildInfo = "idcardquality stand-in build"

    companion object {
        @JvmStatic
        fun getVersion() = "idcardquality stand-in 1.0"
    }
}

class IDCardQualityLicenseManager(private val context: Context) {
    /** Licence time left in the cache; nothing can store a licence here, so none. */
    fun checkCachedLicense(): Long = 0

    /** The licence request for this device. */
    fun getContext(uuid: String) = "idcardquality licence request: package=${context.packageName}, uuid=$uuid"
}
