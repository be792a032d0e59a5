// Stand-in for the vendor's camera scan screen: the camera is a device and is not rebuilt. The scan
// needs a licence and none can be had, so the screen ends at once with RESULT_CANCELED.
package com.megvii.demo.activity

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.megvii.demo.utils.Configuration
import com.megvii.idcardquality.IDCardQualityLicenseManager

class IDCardDetectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "cardType=${Configuration.getCardType(this)}, isVertical=${Configuration.getIsVertical(this)}")
        if (IDCardQualityLicenseManager(this).checkCachedLicense() <= 0) Log.w(TAG, "no licence: the scan cannot start")
        setResult(RESULT_CANCELED)
        finish()
    }

    private companion object {
        const val TAG = "IDCardDetectActivity"
    }
}
