// The start: does Flutter's engine's and Android's part around IdCardFacePlugin, under Robolectric,
// and sends it the calls of -Dcalls on channel "faceid". See the README.
package app.faceid.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.faceid.plugin.IdCardFacePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A reply as Dart would get it; a second reply throws, as it does in Flutter. */
class Reply : MethodChannel.Result {
    /**
     * Holds the success value, or for error and notImplemented a string built from them, so tests
     * can compare every kind of reply as one plain value.
     */
    var value: Any? = null
    var done = false
    /**
     * Set when the reply arrives, and true only if it came on the main looper's thread;
     * licenceCheck asserts this.
     */
    var onMainThread = false

    private fun reply(v: Any?) {
        // check throws IllegalStateException on a second reply, so plugin code that answers one
        // call twice fails the test. An example is a success followed by a later cancellation for
        // the same scan.
        check(!done) { "Reply already submitted" }
        value = v
        done = true
        onMainThread = Looper.myLooper() == Looper.getMainLooper()
    }

    override fun success(result: Any?) = reply(result)
    /**
     * The error is flattened and its details are dropped: code onFailure with message "id card
     * scan failed 5" becomes "error onFailure: id card scan failed 5".
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("error $errorCode: $errorMessage")
    override fun notImplemented() = reply("not implemented")
}

/** Flutter's activity: hands permission and activity results to the plugins through the binding. */
class HostActivity : Activity() {
    /**
     * Host sets this before the plugin can ask for anything; a result forwarded before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityPluginBinding

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        binding.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        binding.onActivityResult(requestCode, resultCode, data)
    }
}

/** The engine that loads the plugin, and the activity it is attached to. */
class Host {
    /**
     * setup() takes the activity through create, start and resume, so it can start other
     * activities for results.
     */
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val messenger = BinaryMessenger()
    val engineBinding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
    val plugin = IdCardFacePlugin()

    /**
     * Order matters here. Attaching to the engine first lets the plugin register its channel
     * handler on the messenger. The binding must exist before onAttachedToActivity, because the
     * plugin adds its listeners to it and HostActivity forwards results through it.
     */
    init {
        plugin.onAttachedToEngine(engineBinding)
        activity.binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(activity.binding)
    }

    /**
     * Returns at once. The reply may still be undone if the plugin waits on a permission or an
     * activity result; tests that deliver results themselves use this.
     */
    fun send(method: String, arguments: Any? = null) = Reply().also { messenger.send("faceid", MethodCall(method, arguments), it) }

    /**
     * Sends a call, then acts as Android and the user until it is answered: grants each permission
     * asked for but those named in [deny], and runs each activity started for a result.
     */
    fun call(method: String, arguments: Any? = null, deny: Collection<String> = emptySet()): Reply {
        val reply = send(method, arguments)
        val shadow = shadowOf(activity)
        // Ten seconds of wall time bound the loop, so a call the plugin never answers comes back
        // with done false instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < end) {
            // Robolectric records activities started for a result; this takes the oldest one still
            // waiting, or gives null if there is none.
            shadow.nextStartedActivityForResult?.intent?.let { intent ->
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    val grants = names.map {
                        // deny holds short names. For example, "android.permission.CAMERA" is
                        // denied when deny contains "CAMERA".
                        if (it.substringAfterLast('.') in deny) PackageManager.PERMISSION_DENIED
                        else PackageManager.PERMISSION_GRANTED.also { _ -> shadowOf(activity.application).grantPermissions(it) }
                    }
                    // Granted permissions were also granted in the shadow application, so a later
                    // permission check sees them. The result carries names and grant codes in the
                    // extras the permission dialog returns.
                    shadow.receiveResult(intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants.toIntArray()))
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(intent.component!!.className) as Class<Activity>
                    val launched = shadowOf(Robolectric.buildActivity(type, intent).create().get())
                    shadow.receiveResult(intent, launched.resultCode, launched.resultIntent)
                }
            }
            // idle runs tasks the plugin posted to the main looper. The short sleep lets other
            // threads post theirs before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }
}

@RunWith(RobolectricTestRunner::class)
class FaceIdExample {
    /**
     * Maps are printed recursively and byte arrays as their size and text, so replies like
     * startDetect's map read plainly.
     */
    private fun show(value: Any?): String = when (value) {
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is ByteArray -> "${value.size} bytes \"${String(value)}\""
        else -> value.toString()
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = Host()
        // For example, -Ddeny=CAMERA,WRITE_EXTERNAL_STORAGE. An unset property gives a set holding
        // only "", which matches no permission name.
        val deny = System.getProperty("deny", "").split(',').toSet()
        // Calls are split on ';', and each call's method is split from its argument at the first
        // ':'. So "startDetect:t1;idCardScan:isVertical=false,isFront=true" sends the string "t1",
        // then the map {isVertical=false, isFront=true}. toBoolean turns anything but "true" (case
        // aside) into false.
        for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            val method = call.substringBefore(':')
            val argument = if (':' in call) call.substringAfter(':') else null
            val arguments = if (method != "idCardScan") argument
            else argument?.split(',')?.associate { it.substringBefore('=') to it.substringAfter('=').toBoolean() }
            val reply = host.call(method, arguments, deny)
            println("$call -> " + if (reply.done) show(reply.value) else "no reply")
        }
    }
}
