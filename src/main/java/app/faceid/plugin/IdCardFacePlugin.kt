/*
 * Connects a Flutter method channel named "faceid" to a face liveness SDK and to an ID-card
 * scanning activity. Liveness runs as a chain: startDetect runs preDetect with the token, a
 * pre-check errorCode of 1000 leads to a camera permission check, then a storage permission check,
 * and then the SDK's startDetect, whose callback answers the Flutter call. An ID-card scan writes
 * its settings to Configuration, checks the camera permission, starts IDCardDetectActivity and
 * answers from onActivityResult. Because these replies arrive through other callbacks, the Flutter
 * Result waits in pendingCameraResult or pendingIdCardResult until then.
 */
package app.faceid.plugin

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.megvii.demo.activity.IDCardDetectActivity
import com.megvii.demo.utils.Configuration
import com.megvii.idcardquality.IDCardQualityAssessment
import com.megvii.idcardquality.IDCardQualityLicenseManager
import com.megvii.licensemanager.Manager
import com.megvii.meglive_sdk.listener.PreCallback
import com.megvii.meglive_sdk.manager.MegLiveManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

/** 活体检测与证件扫描插件 */
class IdCardFacePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener, ActivityResultListener {
    /**
     * Permission request codes; onRequestPermissionsResult uses them to pick which flow to resume,
     * so these three must differ from each other.
     */
    private val cameraRequestCode = 100//摄像头权限申请
    private val storageRequestCode = 101//读写权限申请
    private val idCardCameraRequestCode = 102//证件照扫描相机权限申请


    /**
     * Used only with startActivityForResult and matched only in onActivityResult, apart from the
     * permission codes above.
     */
    private val idCardRequestCode = 100//身份证读取结果异步返回标记
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    /**
     * The application context from the engine binding, used for permission checks, Configuration
     * and the license manager; permission requests and activity launches go through activity
     * instead.
     */
    private lateinit var context: Context

    private lateinit var activity : Activity;

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must use the same channel name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "faceid")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext

    }

    /**
     * Dispatches on the method name. The startDetect, idCardScan and idCardQualitySdkCheckLicense
     * branches reply later from callbacks or threads; the other branches reply before returning.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android " + Build.VERSION.RELEASE)
        }else if (call.method == "startDetect") {
            //发起检测请求
            startPreDetect(call.arguments as String,result);
        }else if (call.method == "getSdkVersion") {
            result.success( MegLiveManager.getInstance().version)
        }else if (call.method == "getSdkBuildInfo") {
            result.success( MegLiveManager.getInstance().buildInfo)
        }else if (call.method == "idCardScan") {
            //开始读取身份证
            val isVertical :Boolean?= if(call.hasArgument("isVertical")) call.argument<Boolean>("isVertical") else true;

            // A missing key gives true here, and a key sent as null gives true through the ?:
            // below; for example, isFront false later becomes card type 2.
            val isFront :Boolean?= if(call.hasArgument("isFront")) call.argument<Boolean>("isFront") else true;

            startIdCardScan(result,isVertical ?:true,isFront ?:true)
        }else if (call.method == "idCardQualitySdkCheckLicense") {
            // 检查证件质量检测SDK授权
            checkLicense(result)
        }else if (call.method == "getIdCardQualitySdkVersion") {
            //获取证件质量检测SDK版本
            result.success( IDCardQualityAssessment.getVersion())
        }else if (call.method == "getIdCardQualitySdkBuildInfo") {
            //获取证件质量检测SDK编码信息
            result.success( IDCardQualityAssessment().buildInfo)
        } else {
            // Any other method name gets notImplemented.
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }



    /**
     * Answers true or false. A positive cached value answers at once; otherwise a license is
     * fetched over the network on a new thread and the cache is read again.
     */
    private fun checkLicense(result: Result) {
        val idCardQualityLicenseManager =
            IDCardQualityLicenseManager(context)
        // If the cached check throws, -1 is used, which sends the call to the network path.
        val leftTime: Long = try {
            // 优先本地校验
            idCardQualityLicenseManager.checkCachedLicense()
        } catch (e: Throwable) {
            e.printStackTrace()
            -1
        }
        if (leftTime > 0) {
            result.success(true)
        } else {
            // The network fetch runs on its own thread, off the main thread.
            Thread(Runnable {
                var leftTime1: Long = -1

                try {
                    val mMegManager = Manager(context, false)
                    mMegManager.registerLicenseManager(idCardQualityLicenseManager)
                    // The request string is built from Configuration.getUUID(context); after
                    // takeLicenseFromNetwork, checkCachedLicense is read again to see whether a
                    // license was stored.
                    val urlString = idCardQualityLicenseManager.getContext(
                        Configuration.getUUID(
                            context
                        )
                    )
                    mMegManager.takeLicenseFromNetwork(urlString)
                    // If any step above throws, leftTime1 stays at -1 and Flutter receives false.
                    leftTime1 = idCardQualityLicenseManager.checkCachedLicense()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                val handler =
                    Handler(Looper.getMainLooper())
                val finalLeftTime = leftTime1
                // Flutter Result methods must be called on the main thread, so the answer is
                // posted to the main looper.
                handler.post {
                    if (finalLeftTime > 0) {
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
            }).start()
        }
    }

    /**
     * Below API 23 the scanner starts at once. Otherwise a denied camera permission leads to a
     * request that is finished in onRequestPermissionsResult under idCardCameraRequestCode.
     */
    private fun checkCameraPermissionForScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA),
                    idCardCameraRequestCode)
            } else {
               launchIdCardScanner()
            }
        } else {
            launchIdCardScanner()
        }
    }

    // 证件扫描方法
    private fun startIdCardScan(
        results: Result,
        isVertical: Boolean,
        isFront: Boolean
    ) {
        Configuration.setIsVertical(context, isVertical)
        // Front side maps to 1 and back side to 2.
        Configuration.setCardType(context, if (isFront) 1 else 2)
        // Stored before the permission check because the reply comes later, from a denied
        // permission or from onActivityResult.
        this.pendingIdCardResult = results
        checkCameraPermissionForScan()
    }


    /**
     * The outcome returns through onActivityResult with idCardRequestCode.
     */
    private fun launchIdCardScanner() {
        val intent = Intent(context, IDCardDetectActivity::class.java)
        activity.startActivityForResult(
            intent,
            idCardRequestCode
        )
    }

    /**
     * Holds the liveness call across the camera and storage steps. A new request overwrites any
     * Result that is still waiting.
     */
    private var pendingCameraResult: Result? = null
    private var pendingIdCardResult: Result? = null
    /**
     * 检查摄像头权限
     */
    private fun checkCameraPermission(result: Result) {
        // Below API 23 this goes straight to detection and skips the storage check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                pendingCameraResult = result
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA),
                    cameraRequestCode)
            } else {
                checkStoragePermission(result)
            }
        } else {
            startFaceDetect(result)
        }
    }


    /**
     * Clears pendingCameraResult on each path that needs no request, since startFaceDetect then
     * replies directly.
     */
    private fun checkStoragePermission(result: Result) {
        // From API 33 the legacy storage permission is never granted, so it is not asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                pendingCameraResult = result
                activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    storageRequestCode)
            } else {
                pendingCameraResult = null
                startFaceDetect(result)
            }
        } else {
            pendingCameraResult = null
            startFaceDetect(result)
        }
    }

    /**
     * 活体检测开启
     */
    private fun startFaceDetect(result: Result) {
        // 设置竖屏检测类型
        MegLiveManager.getInstance()
            .setVerticalDetectionType(0)
        // The callback answers the Flutter call. A null token or message becomes "", and data
        // becomes UTF-8 bytes or an empty array, so Dart always gets the same four keys.
        MegLiveManager.getInstance().startDetect { token, errorCode, errorMessage, data ->
            Log.d("FaceId","detect errorCode: $errorCode, errorMessage: $errorMessage")
            val map = mutableMapOf<String,Any>()
            map["token"] = token ?:""
            map["errorCode"] = errorCode
            map["errorMessage"] = errorMessage ?:""
            map["data"] = data?.toByteArray(Charsets.UTF_8) ?:ByteArray(0)
            //发送结果
            result.success(map)
        }
    }


    /**
     * Always returns false, whichever request code matched.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == cameraRequestCode) {
            // An empty grantResults is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The camera was granted, so the same Result continues to the storage step.
                pendingCameraResult?.let { checkStoragePermission(it) }
            } else {
                if (pendingCameraResult != null){
                    val noCameraPermission = mapOf(
                        "errorCode" to "NO_CAMERA_PERMISSION",
                        "errorMessage" to "需要摄像头权限"
                    )
                    // A denial is sent with success rather than error, and errorCode here is a
                    // String while the SDK codes are Int, so Dart has to check the type.
                    pendingCameraResult?.success(noCameraPermission)
                    pendingCameraResult = null
                }
            }
        } else if (requestCode == storageRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The storage permission was granted, so detection starts with the waiting Result.
                pendingCameraResult?.let { startFaceDetect(it) }
            } else {
                if (pendingCameraResult != null){
                    val noStoragePermission = mapOf(
                        "errorCode" to "NO_WRITE_EXTERNAL_STORAGE_PERMISSION",
                        "errorMessage" to "需要存储权限"
                    )
                    pendingCameraResult?.success(noStoragePermission)
                    pendingCameraResult = null
                }
            }
        } else if (requestCode == idCardCameraRequestCode) {
            // 证件扫描相机权限申请回调
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingIdCardResult stays set until onActivityResult answers it.
                launchIdCardScanner()
            } else {
                if (pendingIdCardResult != null) {
                    val noCameraPermission = mapOf(
                        "errorCode" to "NO_CAMERA_PERMISSION",
                        "errorMessage" to "需要摄像头权限"
                    )
                    pendingIdCardResult?.success(noCameraPermission)
                    pendingIdCardResult = null
                }
            }
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // RESULT_OK sends the "idcardimg_bitmap" bytes, or null if that extra is missing. Any
        // other code, such as 0 when the user backs out, sends error "onFailure" with the message
        // "id card scan failed 0".
        if (requestCode == idCardRequestCode) {
            when (resultCode) {
                RESULT_OK -> pendingIdCardResult?.success(
                    data?.getByteArrayExtra("idcardimg_bitmap")
                )
                else -> pendingIdCardResult?.error(
                    "onFailure",
                    "id card scan failed $resultCode",
                    null
                )
            }
            // Cleared so that a later result with the same code cannot answer this call a second
            // time.
            pendingIdCardResult = null
            return false
        } else {
            return false
        }
    }

    /**
     * Runs preDetect with the activity, the token and the language "zh". Only errorCode 1000 goes
     * on to the permission chain; any other code answers Flutter from onPreFinish.
     */
    private fun startPreDetect(token : String, result :Result){
        //预检测

        MegLiveManager.getInstance().preDetect(activity,token,"zh",
            "https://api.megvii.com",object :PreCallback {
                // Nothing to do when the pre-check starts.
                override fun onPreStart() {  }

                //回传检测结果
                override fun onPreFinish(
                    token: String?,
                    errorCode: Int,
                    errorMessage: String?,
                ) {
                    Log.d("FaceId","preDetect errorCode: $errorCode, errorMessage: $errorMessage")
                    //若预检测通过，则进入检测流程
                    if (errorCode == 1000) {
                        onPreDetectSuccess(result)
                    } else {
                        // Uses the same keys as startFaceDetect, but data is an empty String here,
                        // not a byte array.
                        val map = mutableMapOf<String,Any>()
                        map["token"] = token ?:""
                        map["errorCode"] = errorCode
                        map["errorMessage"] = errorMessage ?:""
                        map["data"] = ""
                        //发送结果
                        result.success(map)
                    }
                }

            })
    }

    /**
     * Runs only after the pre-check has passed, and starts the camera and storage permission
     * chain.
     */
    private fun onPreDetectSuccess(result: Result) {
        checkCameraPermission(result)
    }

    /**
     * Without these listeners, permission and activity results would never reach this plugin.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // activity is lateinit, so startDetect or idCardScan arriving before this point throws
        // UninitializedPropertyAccessException.
        activity = binding.activity;

        // 添加需要的监听
        binding.addRequestPermissionsResultListener(this)// 请求权限结果监听
        binding.addActivityResultListener(this)  // 页面跳转结果监听
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    /**
     * Sets activity again and adds the listeners to the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // 重新添加需要的监听
        onAttachedToActivity(binding);
    }

    /**
     * activity keeps its last value and no listener is removed here.
     */
    override fun onDetachedFromActivity() {

    }
}
