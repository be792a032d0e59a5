// Stand-in for the vendor's demo settings: the scan screen's settings in the app's SharedPreferences.
package com.megvii.demo.utils

import android.content.Context
import java.util.UUID

object Configuration {
    private fun prefs(context: Context) = context.getSharedPreferences("megvii_configuration", Context.MODE_PRIVATE)

    fun setIsVertical(context: Context, isVertical: Boolean) = prefs(context).edit().putBoolean("isVertical", isVertical).apply()

    fun getIsVertical(context: Context) = prefs(context).getBoolean("isVertical", true)

    fun setCardType(context: Context, cardType: Int) = prefs(context).edit().putInt("cardType", cardType).apply()

    fun getCardType(context: Context) = prefs(context).getInt("cardType", 1)

    fun getUUID(context: Context): String = prefs(context).getString("uuid", null)
        ?: UUID.randomUUID().toString().also { prefs(context).edit().putString("uuid", it).apply() }
}
