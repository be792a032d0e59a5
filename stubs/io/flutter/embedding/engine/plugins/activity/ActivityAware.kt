// Stand-in for Flutter's embedding (the host program): a plugin's link to the activity, which hands
// permission and activity results to every listener added, as Flutter's activity does.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Here ActivityPluginBinding is a class built straight from an activity. In Flutter it is an
 * interface the engine implements, which also offers methods to remove listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    /**
     * These listeners are kept in lists, so one added twice gets each result twice. Flutter's
     * engine keeps them in sets, where a second add changes nothing.
     */
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()
    private val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) { permissionListeners += listener }
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) { resultListeners += listener }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        permissionListeners.fold(false) { handled, l -> l.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        resultListeners.fold(false) { handled, l -> l.onActivityResult(requestCode, resultCode, data) || handled }
}
