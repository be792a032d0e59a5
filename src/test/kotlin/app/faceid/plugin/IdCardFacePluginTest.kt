/*
 * Drives IdCardFacePlugin through Host as Dart and Android would, checking each channel method's
 * reply. Permission denials are checked as success maps rather than errors, and the scan's
 * activity results under request code 100. The tests also check that the licence check replies on
 * the main thread and that the plugin keeps working across detach and reattach. JUnit makes a new
 * instance per test, so each test gets its own activity, messenger and plugin.
 */
package app.faceid.plugin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import app.faceid.example.Host
import com.megvii.demo.activity.IDCardDetectActivity
import com.megvii.demo.utils.Configuration
import com.megvii.idcardquality.IDCardQualityAssessment
import com.megvii.meglive_sdk.manager.MegLiveManager
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class IdCardFacePluginTest {
    private val host = Host()

    private val noCamera = mapOf("errorCode" to "NO_CAMERA_PERMISSION", "errorMessage" to "需要摄像头权限")

    @Test
    fun platformVersion() = assertEquals("Android 15", host.call("getPlatformVersion").value)

    @Test
    fun sdkInfoAndUnknownMethod() {
        assertEquals(MegLiveManager.getInstance().version, host.call("getSdkVersion").value)
        assertEquals(MegLiveManager.getInstance().buildInfo, host.call("getSdkBuildInfo").value)
        assertEquals(IDCardQualityAssessment.getVersion(), host.call("getIdCardQualitySdkVersion").value)
        assertEquals(IDCardQualityAssessment().buildInfo, host.call("getIdCardQualitySdkBuildInfo").value)
        // Reply records notImplemented as this string.
        assertEquals("not implemented", host.call("noSuchMethod").value)
    }

    @Test
    fun faceDetection() {
        val map = host.call("startDetect", "t1").value as Map<*, *>
        assertEquals(listOf("t1", 1000), listOf(map["token"], map["errorCode"]))
        // data arrives as bytes of the detection string, here with vertical detection type 0.
        assertEquals("token=t1;verticalDetectionType=0", String(map["data"] as ByteArray))
    }

    @Test
    fun detectionFailures() {
        // A blank token fails with code 1001, and data comes back as an empty string, not null.
        val map = host.call("startDetect", "").value as Map<*, *>
        assertEquals(listOf("", 1001, ""), listOf(map["token"], map["errorCode"], map["data"]))
        // A denied camera comes back as a success value holding an error code and message, not as
        // a channel error.
        assertEquals(noCamera, host.call("startDetect", "t1", setOf("CAMERA")).value)
        // Android 13 and later deny the legacy storage permission; detection must not wait on it.
        assertEquals(1000, (host.call("startDetect", "t1", setOf("WRITE_EXTERNAL_STORAGE")).value as Map<*, *>)["errorCode"])
        // At SDK level 32 storage permission is required, so the same denial now yields its own
        // failure map.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        assertEquals(mapOf("errorCode" to "NO_WRITE_EXTERNAL_STORAGE_PERMISSION", "errorMessage" to "需要存储权限"),
            host.call("startDetect", "t1", setOf("WRITE_EXTERNAL_STORAGE")).value)
    }

    @Test
    fun idCardScan() {
        val context = host.activity.applicationContext
        assertEquals(noCamera, host.call("idCardScan", null, setOf("CAMERA")).value)
        // A scan that ends with RESULT_CANCELED (0) is reported as onFailure. Both flags false are
        // stored as card type 2 and horizontal.
        assertEquals("error onFailure: id card scan failed 0", host.call("idCardScan", mapOf("isVertical" to false, "isFront" to false)).value)
        assertEquals(listOf(2, false), listOf(Configuration.getCardType(context), Configuration.getIsVertical(context)))
        host.call("idCardScan")
        // Without arguments, the call writes card type 1 and vertical again, overwriting the
        // values from the previous call.
        assertEquals(listOf(1, true), listOf(Configuration.getCardType(context), Configuration.getIsVertical(context)))
    }

    @Test
    fun idCardScanResults() {
        // Granting the camera first means send starts the scan at once, so the started intent can
        // be read before any result.
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val reply = host.send("idCardScan")
        val started = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(listOf(IDCardDetectActivity::class.java.name, 100), listOf(started.intent.component?.className, started.requestCode))
        val image = byteArrayOf(1, 2, 3)
        host.activity.binding.onActivityResult(100, Activity.RESULT_OK, Intent().putExtra("idcardimg_bitmap", image))
        // A later cancel for the same request code must not reply again; Reply would throw if it
        // did.
        host.activity.binding.onActivityResult(100, Activity.RESULT_CANCELED, null)
        assertArrayEquals(image, reply.value as ByteArray)
        val failed = host.send("idCardScan")
        // An unknown result code, here 5, is carried into the failure message.
        host.activity.binding.onActivityResult(100, 5, null)
        assertEquals("error onFailure: id card scan failed 5", failed.value)
    }

    @Test
    fun licenceCheck() {
        val reply = host.call("idCardQualitySdkCheckLicense")
        assertEquals(false, reply.value)
        // host.call idles the main looper, and the reply must still arrive on the main thread.
        assertTrue(reply.onMainThread)
    }

    @Test
    fun engineAndActivityBindings() {
        host.plugin.onDetachedFromActivityForConfigChanges()
        host.activity.binding = ActivityPluginBinding(host.activity)
        // The scan result reaches the plugin only if it registered its listener on the new
        // binding; otherwise the call would end with no reply.
        host.plugin.onReattachedToActivityForConfigChanges(host.activity.binding)
        assertEquals("error onFailure: id card scan failed 0", host.call("idCardScan").value)
        host.plugin.onDetachedFromEngine(host.engineBinding)
        // After engine detach the messenger has no handler for the channel, so it answers
        // notImplemented.
        assertEquals("not implemented", host.call("getPlatformVersion").value)
    }
}
