// Stand-in for the vendor's licence server client: the server always refuses, and no licence is stored.
package com.megvii.licensemanager

import android.content.Context
import android.util.Log
import com.megvii.idcardquality.IDCardQualityLicenseManager

class Manager(context: Context, isSync: Boolean) {
    private val licenseManagers = ArrayList<IDCardQualityLicenseManager>()

    fun registerLicenseManager(manager: IDCardQualityLicenseManager) {
        licenseManagers += manager
    }

    fun takeLicenseFromNetwork(request: String) {
        Log.w("Manager", "licence refused for ${licenseManagers.size} manager(s): $request")
    }
}
