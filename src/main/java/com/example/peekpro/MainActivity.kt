/*
 * Hosts the Flutter engine and answers calls on the "com.peekpro/app" channel by picking a branch
 * on the method name, covering window and keyboard control, outside intents, Python calls, RSA
 * signing and decryption, device id hashing and a media video scan. Slow jobs run on a cached
 * thread pool and send their replies back through the main-thread handler. Script files opened or
 * shared into the app are turned into local paths, held in a queue, and sent on the incoming
 * channel only after Dart calls "ready". Screenshot watching is set up in onStart and removed in
 * onStop, and both of its sources feed one debounced event sink. finish() is refused unless the
 * exit or restart path allows it, and only a destroy after "exit" stops the helper services and
 * ends the process.
 */
package com.example.peekpro

import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.chaquo.python.Python
import com.github.catvod.crawler.App
import com.github.catvod.crawler.AppLifecycleCallbacks
import com.ryanheise.audioservice.AudioService
import app.php.ArchiveExtractPlugin
import app.php.PhpPlugin
import app.php.PluginTask
import com.example.peekpro.exoplayer.ExoPlayerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import kotlin.system.exitProcess
import livephoto.LivePhotoMakerPlugin

class MainActivity : FlutterActivity() {
    
    /**
     * Assigned in configureFlutterEngine; onUserLeaveHint reads it, so a call before the engine is
     * configured throws UninitializedPropertyAccessException.
     */
    lateinit var methodChannel: MethodChannel
    /**
     * Null until configureFlutterEngine runs; while it is null, flushPendingSources returns at
     * once and queued paths stay queued.
     */
    var incomingChannel: MethodChannel? = null
    /**
     * Set by the stream's onListen and cleared by onCancel; screenshot events posted while it is
     * null are dropped, not buffered.
     */
    var screenshotEventSink: EventChannel.EventSink? = null

    /**
     * Keeps the exact callback instance that was registered, because
     * unregisterScreenCaptureCallback must be given that same object.
     */
    private var screenCaptureCallback: ScreenCaptureCallbackHelper? = null
    private var mediaObserver: MediaObserverHelper? = null
    /**
     * Guards against double registration when onStart repeats, and makes the second
     * unregisterObservers call (onStop and then onDestroy) a no-op.
     */
    private var observersRegistered = false
    /**
     * Epoch milliseconds of the last screenshot event that was reported; it starts at 0, so the
     * first real timestamp is always far outside the 1.2 s window.
     */
    private var lastDetectedAt: Long = 0L
    /**
     * Cached pool: it reuses idle threads and creates new ones without a bound, so concurrent
     * spider, startup-post, image and scan jobs never wait behind each other.
     */
    private val executor: java.util.concurrent.ExecutorService =
        java.util.concurrent.Executors.newCachedThreadPool()
    /**
     * Channel replies and invokeMethod calls made from worker threads are posted through this
     * handler so that they run on the main looper.
     */
    val mainHandler: android.os.Handler = android.os.Handler(Looper.getMainLooper())
    /**
     * Paths waiting for Dart to report ready; enqueueSources keeps them free of duplicates, and
     * flushPendingSources empties the list each time it sends.
     */
    private val pendingSources = mutableListOf<String>()
    var lastScreenshotKey: String = ""
    var channelReady = false
    /**
     * Set only by the "exit" branch; onDestroy checks it to choose between a plain destroy and a
     * full shutdown of services and process.
     */
    private var exitRequested = false
    // 仅在 exit 流程中允许 finish，拒绝非预期触发
    private var finishAllowed = false

    // 相册变化后的截图检测任务，onStop 时移除
    val pendingScreenshotCheck = Runnable {
        // Passing 0 makes onScreenshotDetected use the current time, so the debounce window is
        // measured from when this runnable runs, not from when the media row changed.
        onScreenshotDetected("media_observer", 0L)
    }

    /**
     * Every channel and plugin is bound to this engine here, so no channel name can be reached
     * from Dart before this method runs.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // All requests on this channel go through handleMethodCall, which must give each call
        // exactly one reply.
        methodChannel = MethodChannel(messenger, "com.peekpro/app")
        methodChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        // Dart 侧就绪后调用 ready，之前排队的分享脚本此时才发送
        incomingChannel = MethodChannel(messenger, "com.peekpro/incoming").apply {
            setMethodCallHandler { call, result ->
                if (call.method == "ready") {
                    // The flag must be true before flushPendingSources runs, because that method
                    // returns early while channelReady is false.
                    channelReady = true
                    flushPendingSources()
                    result.success(true)
                } else {
                    result.notImplemented()
                }
            }
        }
        // Only one Dart listener is kept at a time; a new onListen replaces the previous sink.
        EventChannel(messenger, "com.peekpro/screenshot_events").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                screenshotEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                screenshotEventSink = null
            }
        })
        flutterEngine.plugins.add(ExoPlayerPlugin())
        flutterEngine.plugins.add(ArchiveExtractPlugin())
        flutterEngine.plugins.add(LivePhotoMakerPlugin())
        flutterEngine.plugins.add(PhpPlugin())
    }

    // ==================== 拦截 finish() ====================
    // 只允许 exit 流程 finish，其他调用被忽略
    override fun finish() {
        // finishAllowed is set only by the "exit" and "restartApp" branches; any other finish()
        // call leaves the activity open and only logs a warning.
        if (finishAllowed) {
            super.finish()
        } else {
            Log.w("MainActivity", "拒绝非预期的 finish() 调用（可能来自 JAR 爬虫代码）")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.d("MainActivity", "开始初始化 TVBox App 兼容层")
        
        // 初始化 TVBox App 兼容层
        Log.d("TVBox-App", "App.init() 被调用")
        // Both steps run on every onCreate, so they happen again whenever the activity is created
        // anew in the same process.
        App.get()
        application.registerActivityLifecycleCallbacks(AppLifecycleCallbacks())
        Log.d("TVBox-App", "ActivityLifecycleCallbacks 已注册")
        
        Log.d("MainActivity", "TVBox App 兼容层初始化完成")
        // On a fresh start channelReady is still false, so these paths wait in pendingSources
        // until Dart calls "ready".
        enqueueSources(extractSharedPaths(intent))
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the window may draw into the display cutout along the short edges, so
            // content can fill the notch area in both orientations.
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    override fun onDestroy() {
        // Observers are removed on every destroy path, including the early return just below.
        unregisterObservers()
        // A destroy not caused by "exit", such as the one after "restartApp" or one started by the
        // system, skips service shutdown and leaves the process running.
        if (!exitRequested) {
            Log.w("MainActivity", "非预期的 Activity 销毁，跳过清理逻辑")
            super.onDestroy()
            return
        }
        
        // 停止代理服务器
        try {
            ProxyState.stop()
        } catch (e: Exception) {
            Log.w("MainActivity", "停止代理服务器失败: ${e.message}")
        }
        
        // 停止 AudioService 前台服务
        try {
            stopService(Intent(this, AudioService::class.java))
        } catch (e: Exception) {
            Log.w("MainActivity", "停止音频服务失败: ${e.message}")
        }

        super.onDestroy()
        // The process is ended right after super.onDestroy, so executor threads and every other
        // component in the process stop with it.
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes a later getIntent return this intent instead of the one that launched
        // the activity.
        setIntent(intent)
        enqueueSources(extractSharedPaths(intent))
    }
    
    // ==================== PiP 事件回调 ====================
    // 画中画状态变化时通知 Flutter 侧
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // A new channel object named "floating" is built on each change; flutterEngine!! throws if
        // the engine is already detached.
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "floating")
            .invokeMethod("onPipChanged", isInPictureInPictureMode, null)
    }
    
    // ==================== 截屏检测 - 生命周期管理 ====================
    // 在 onStart 注册截图监听，onStop 移除
    override fun onStart() {
        super.onStart()
        // The flag is set before registering, so it stays true even when neither source is
        // registered, for example when the permission is missing.
        if (observersRegistered) return
        observersRegistered = true

        // 方式1: API 34+ 系统截图回调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (screenCaptureCallback == null) {
                try {
                    val cb = ScreenCaptureCallbackHelper(this)
                    registerScreenCaptureCallback(mainExecutor, cb)
                    screenCaptureCallback = cb
                } catch (e: SecurityException) {
                    Log.w("MainActivity", "注册官方截图回调失败（权限不足）: ${e.message}")
                } catch (e: Exception) {
                    Log.w("MainActivity", "注册官方截图回调失败: ${e.message}")
                }
            }
        }

        // 方式2: 相册监听（仅 API 34 以下）
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (mediaObserver == null) {
                val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    android.Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                }
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    val observer = MediaObserverHelper(this, mainHandler)
                    try {
                        // notifyForDescendants is true, so a change to any single image row under
                        // the collection URI also triggers the observer.
                        contentResolver.registerContentObserver(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            true,
                            observer
                        )
                        // Saved only after registration succeeds, so unregisterObservers never
                        // tries to unregister an observer that was never registered.
                        mediaObserver = observer
                    } catch (e: Exception) {
                        Log.w("MainActivity", "注册截图媒体监听失败: ${e.message}")
                    }
                }
            }
        }
    }

    override fun onStop() {
        unregisterObservers()
        super.onStop()
    }

    private fun unregisterObservers() {
        if (!observersRegistered) return
        // The flag is cleared first, so the next onStart registers again even if an unregister
        // call below throws.
        observersRegistered = false

        // 移除官方 API 回调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The callback field is cleared in finally, so a failed unregister still lets the next
            // onStart build a new callback.
            screenCaptureCallback?.let {
                try {
                    unregisterScreenCaptureCallback(it)
                } catch (_: Exception) {
                } finally {
                    screenCaptureCallback = null
                }
            }
        } else {
            // The system callback API exists only from API 34, so below it the field is just
            // cleared.
            screenCaptureCallback = null
        }

        // 移除 MediaStore 监听
        mainHandler.removeCallbacks(pendingScreenshotCheck)

        mediaObserver?.let {
            try {
                // The field is cleared even if unregistering throws, so the next onStart can
                // register a new observer.
                contentResolver.unregisterContentObserver(it)
            } catch (_: Exception) {
            } finally {
                mediaObserver = null
            }
        }
    }

    // 上报截图事件，1.2 秒内的重复事件被忽略
    fun onScreenshotDetected(source: String, detectedAtMs: Long) {
        // Non-positive timestamps are replaced by the current time, so callers without a capture
        // time can pass 0.
        var detectedAt = detectedAtMs
        if (detectedAt <= 0L) {
            detectedAt = System.currentTimeMillis()
        }
        val elapsed = detectedAt - lastDetectedAt
        // Example: after a report at 10_000 ms, an event at 10_900 gives elapsed 900 and is
        // dropped, while one at 11_300 gives 1_300 and is reported, moving lastDetectedAt to
        // 11_300; an earlier timestamp gives a negative elapsed and is also reported.
        if (elapsed in 0L..1200L) {
            return
        }
        lastDetectedAt = detectedAt
        val payload = hashMapOf<String, Any>(
            "source" to source,
            "detectedAtMs" to detectedAt,
            "sdkInt" to Build.VERSION.SDK_INT
        )
        // The sink is used only on the main thread, so the event is posted even when this runs
        // there already.
        mainHandler.post {
            screenshotEventSink?.success(payload)
        }
    }

    // 将图片字节解码后重新编码为 PNG，在主线程返回结果（失败时为 null）
    fun convertImageToPng(bytes: ByteArray, result: MethodChannel.Result) {
        var png: ByteArray? = null
        // Empty input skips decoding, and the reply is a null value sent through result.success,
        // not an error.
        if (bytes.isNotEmpty()) {
            var bitmap: Bitmap? = null
            // On API 28+ ImageDecoder is tried first with the software allocator, which yields a
            // plain in-memory bitmap in place of the decoder's default allocation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, _, _ ->
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                } catch (e: Exception) {
                    Log.w("MainActivity", "ImageDecoder 解码失败: ${e.message}")
                }
            }
            if (bitmap == null) {
                // Fallback for older APIs or when ImageDecoder failed; decodeByteArray returns
                // null for data it cannot decode, which leaves png null.
                bitmap = try {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {
                    Log.w("MainActivity", "BitmapFactory 解码失败: ${e.message}")
                    null
                }
            }
            if (bitmap != null) {
                try {
                    // PNG is lossless, so the quality value 100 is ignored; when compress returns
                    // false the result stays null.
                    png = ByteArrayOutputStream().use { stream ->
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) stream.toByteArray() else null
                    }
                } catch (e: Exception) {
                    Log.w("MainActivity", "图片转 PNG 失败: ${e.message}")
                } finally {
                    // The decoded bitmap is recycled in every case once the PNG attempt ends, so
                    // its pixel memory is freed at once.
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }
        }
        // The var is copied into a val so the posted lambda captures the final value.
        val output = png
        mainHandler.post {
            result.success(output)
        }
    }

    /**
     * Blank paths and paths already waiting are skipped; two shares of the same file before
     * "ready" give one loadSource call, but the same path can be queued again after a flush.
     */
    private fun enqueueSources(sources: List<String>) {
        if (sources.isEmpty()) {
            return
        }
        for (source in sources) {
            if (source.isBlank() || pendingSources.contains(source)) {
                continue
            }
            pendingSources.add(source)
        }
        flushPendingSources()
    }

    fun flushPendingSources() {
        // Returns without sending until the incoming channel exists and Dart has called "ready";
        // the queue is left as it is.
        val channel = incomingChannel ?: return
        if (!channelReady || pendingSources.isEmpty()) {
            return
        }
        // The list is copied and cleared before posting, so paths queued during the post go out in
        // the next flush, and each path is sent as its own loadSource call in queue order.
        val payload = ArrayList(pendingSources)
        pendingSources.clear()
        mainHandler.post {
            payload.forEach { source ->
                channel.invokeMethod("loadSource", source)
            }
        }
    }

    /**
     * VIEW supplies one URI from the data field, SEND one EXTRA_STREAM and SEND_MULTIPLE a list of
     * them; other actions and a null intent give an empty list.
     */
    private fun extractSharedPaths(intent: Intent?): List<String> {
        intent ?: return emptyList()
        val uris = ArrayList<Uri>()

        when (intent.action) {
            Intent.ACTION_VIEW -> intent.data?.let(uris::add)
            Intent.ACTION_SEND -> {
                val stream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                stream?.let(uris::add)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val streams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                if (streams != null) {
                    uris.addAll(streams)
                }
            }
        }

        val results = mutableListOf<String>()
        for (uri in uris) {
            val scheme = uri.scheme?.lowercase(Locale.US)
            when (scheme) {
                "file" -> {
                    // file URIs are kept only when the file exists and its name ends in .py or
                    // .js, compared without case.
                    val path = uri.path ?: continue
                    val file = java.io.File(path)
                    if (file.exists() && isScriptFile(file.name)) {
                        results.add(file.absolutePath)
                    }
                }
                "content" -> {
                    // Asks the provider for the display name; a missing row, a missing column or a
                    // query that throws all give null.
                    val displayName = try {
                        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                if (index >= 0) cursor.getString(index) else null
                            } else {
                                null
                            }
                        }
                    } catch (_: Exception) {
                        null
                    }

                    // The name's extension is used when it is .py or .js, otherwise the MIME type
                    // is mapped; for example "notes.txt" with type text/javascript gives "js", and
                    // a name without a matching type gives null, so the URI is skipped.
                    val extension = when {
                        !displayName.isNullOrBlank() && isScriptFile(displayName) -> {
                            displayName.substringAfterLast('.', "")
                        }
                        else -> when (contentResolver.getType(uri)?.lowercase(Locale.US)) {
                            "text/x-python", "text/python", "application/x-python" -> "py"
                            "application/x-javascript", "application/javascript", "text/javascript" -> "js"
                            else -> null
                        }
                    }

                    if (extension.isNullOrBlank()) {
                        continue
                    }

                    // Example: display name "My Script?.py" becomes "My Script?", then "My
                    // Script_", then "My_Script_", and after trimming underscores "My_Script"; a
                    // null name or one that ends up blank gives "imported_script".
                    val baseName = (displayName?.substringBeforeLast('.') ?: "imported_script")
                        .trim()
                        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                        .replace(Regex("\\s+"), "_")
                        .trim('_')
                        .ifBlank { "imported_script" }
                    // Copies share one cache folder and are named only from the base name, so a
                    // later script with the same name overwrites the earlier copy.
                    val cacheDir = java.io.File(cacheDir, "incoming_local_scripts")
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs()
                    }
                    val target = java.io.File(cacheDir, "$baseName.$extension")
                    try {
                        // A provider that returns a null stream, or a copy that throws, skips this
                        // URI and adds nothing to the results.
                        contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(target).use { output ->
                                input.copyTo(output)
                            }
                        } ?: continue
                        results.add(target.absolutePath)
                    } catch (_: Exception) {
                        continue
                    }
                }
            }
        }

        return results
    }

    /**
     * Case-insensitive suffix check, so "RUN.PY" counts and "run.pyc" does not.
     */
    private fun isScriptFile(path: String): Boolean {
        val lower = path.lowercase(Locale.US)
        return lower.endsWith(".py") || lower.endsWith(".js")
    }
    
    override fun onUserLeaveHint() {
        // Called when the user leaves the activity on their own, such as by pressing Home; Dart
        // gets "onUserLeaveHint" on the main channel.
        super.onUserLeaveHint()
        // 通知 Flutter 侧
        methodChannel.invokeMethod("onUserLeaveHint", null)
    }

    // 沉浸式：隐藏系统栏，滑动时临时显示
    fun applyImmersiveWindow() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Transient mode lets a swipe show the bars briefly, after which they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
    
    /**
     * Branches that hand result to an executor task return at once and the reply comes from that
     * task; "ready" is handled on the separate incoming channel, and unknown names get
     * notImplemented.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            "restartApp" -> {
                // The delay defaults to 1000 ms and the call is answered before the restart;
                // exitRequested stays false, so the coming onDestroy neither stops services nor
                // kills the process.
                val delay = call.argument<Int>("delay") ?: 1000
                Handler(Looper.getMainLooper()).postDelayed({
                    finishAllowed = true
                    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                    val restartIntent = Intent.makeRestartActivityTask(launchIntent?.component)
                    startActivity(restartIntent)
                    finish()
                }, delay.toLong())
                result.success(true)
            }
            
            "back" -> {
                // Sends the user to the home screen with NEW_TASK; the activity is not finished.
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                result.success(null)
            }
            "setPipAutoEnterEnabled" -> {
                // Auto-enter picture-in-picture exists only from API 31; on older versions the
                // call still succeeds with null and does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val autoEnable = call.argument<Boolean>("autoEnable") ?: false
                    val params = PictureInPictureParams.Builder()
                        .setAutoEnterEnabled(autoEnable)
                        .build()
                    setPictureInPictureParams(params)
                }
                result.success(null)
            }
            
            "exit" -> {
                // Both flags are set before finish(), because the finish override needs
                // finishAllowed and onDestroy needs exitRequested to shut everything down.
                exitRequested = true
                finishAllowed = true
                finish()
                result.success(true)
            }

            "enterImmersiveMode", "lockImeInImmersive" -> {
                // The keyboard is hidden using the focused view's token, or the decor view's when
                // nothing has focus, so it works with or without focus.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val focused = currentFocus
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.windowToken, 0)
                } else {
                    imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
                }
                window.setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                        android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                )
                // FLAG_ALT_FOCUSABLE_IM on a focusable window makes it act as if it did not need
                // the input method, which together with ALWAYS_HIDDEN keeps the keyboard from
                // opening.
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                applyImmersiveWindow()
                // 延迟后再次隐藏输入法
                mainHandler.postDelayed(
                    {
                        try {
                            val decorView = window.decorView
                            if (decorView.isAttachedToWindow) {
                                imm.hideSoftInputFromWindow(decorView.windowToken, 0)
                            }
                        } catch (e: Exception) {
                            Log.w("MainActivity", "补刀隐藏键盘失败: ${e.message}")
                        }
                    },
                    300L
                )
                result.success(true)
            }

            "exitImmersiveMode" -> {
                // Reverses the immersive branch: clears the IME flag, returns to ADJUST_RESIZE and
                // shows the system bars again.
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                WindowInsetsControllerCompat(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
                result.success(true)
            }

            "unlockImeInImmersive" -> {
                // Lets the keyboard open again with resize but keeps the bars hidden, applying
                // immersive mode now and once more 120 ms later.
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                applyImmersiveWindow()
                mainHandler.postDelayed({ applyImmersiveWindow() }, 120L)
                result.success(true)
            }

            "openDirectory" -> {
                // A null or blank path answers false without trying to open anything.
                val path = call.argument<String>("path")
                if (path.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                try {
                    val file = java.io.File(path)
                    // The folder is created first, then FileProvider builds a content URI under
                    // the authority "<packageName>.provider"; a path outside the provider's
                    // configured roots throws, which becomes OPEN_DIRECTORY_ERROR.
                    if (!file.exists()) file.mkdirs()

                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        this,
                        "${packageName}.provider",
                        file
                    )

                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "vnd.android.document/directory")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // The chooser opens only when some activity handles the directory MIME type;
                    // otherwise the reply is false.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(Intent.createChooser(intent, "打开目录"))
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (e: Exception) {
                    result.error("OPEN_DIRECTORY_ERROR", e.message, null)
                }
            }
            
            "music" -> {
                // A missing title puts a null "query" extra; artist and album are added only when
                // present.
                val title = call.argument<String>("title")
                val artist = call.argument<String>("artist")
                val album = call.argument<String>("album")
                val intent = Intent("android.intent.action.MEDIA_SEARCH").apply {
                    putExtra("query", title)
                    putExtra(android.provider.MediaStore.EXTRA_MEDIA_TITLE, title)
                    artist?.let { putExtra(android.provider.MediaStore.EXTRA_MEDIA_ARTIST, it) }
                    album?.let { putExtra(android.provider.MediaStore.EXTRA_MEDIA_ALBUM, it) }
                    addCategory(Intent.CATEGORY_DEFAULT)
                }

                try {
                    // MEDIA_SEARCH is tried first, then the same intent with
                    // MEDIA_PLAY_FROM_SEARCH; the reply is true as soon as one resolves and
                    // starts, and false if neither does.
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent)
                        result.success(true)
                        return
                    }
                } catch (_: Throwable) {
                }

                try {
                    intent.action = "android.media.action.MEDIA_PLAY_FROM_SEARCH"
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent)
                        result.success(true)
                        return
                    }
                } catch (_: Throwable) {
                }

                result.success(false)
            }

            "linkVerifySettings" -> {
                // On API 31+ the public "open by default" settings action is used; earlier
                // versions target the settings activity by class name, and any failure falls back
                // to the app details page.
                val packageUri = Uri.parse("package:$packageName")
                try {
                    val browserLink = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, packageUri)
                    } else {
                        Intent(Intent.ACTION_MAIN, packageUri).setClassName(
                            "com.android.settings",
                            "com.android.settings.applications.InstalledAppOpenByDefaultActivity"
                        )
                    }
                    startActivity(browserLink)
                } catch (e: Throwable) {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
                }
                result.success(null)
            }
            
            // ==================== 原生 Dart 桥接方法 ====================
            "signSourceConfigBinding" -> {
                // A blank payload gives an empty signature without touching any key.
                val payload = call.argument<String>("payload").orEmpty()
                val signature = if (payload.isBlank()) {
                    ""
                } else {
                    // The AndroidKeyStore key is tried first; when the keystore fails, a pair
                    // stored in shared preferences is loaded or created instead.
                    val keyHolder = getOrCreateKeyStoreKey(
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                        "peekpro_source_config_binding_v1"
                    ) ?: loadOrCreateKeyPair(
                        "source_config_private_key_pkcs8",
                        "source_config_public_key_x509"
                    )
                    if (keyHolder == null) {
                        ""
                    } else {
                        // SHA256withRSA over the UTF-8 payload, Base64 without line breaks; any
                        // signing failure becomes an empty string instead of a channel error.
                        runCatching {
                            val signer = java.security.Signature.getInstance("SHA256withRSA")
                            signer.initSign(keyHolder.privateKey)
                            signer.update(payload.toByteArray(Charsets.UTF_8))
                            Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
                        }.getOrDefault("")
                    }
                }
                result.success(signature)
            }

            "getSourceConfigBindingPublicKey" -> {
                val keyHolder = getOrCreateKeyStoreKey(
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    "peekpro_source_config_binding_v1"
                ) ?: loadOrCreateKeyPair(
                    "source_config_private_key_pkcs8",
                    "source_config_public_key_x509"
                )
                // The public key is sent in its X.509 encoding as Base64; the reply is empty when
                // both key sources failed.
                val publicKey = keyHolder?.let { Base64.encodeToString(it.publicKey.encoded, Base64.NO_WRAP) }
                result.success(publicKey.orEmpty())
            }

            "decryptOpaqueEnvelope" -> {
                val nonceBase64 = call.argument<String>("nonce").orEmpty()
                val wrappedKeyBase64 = call.argument<String>("wrappedKey").orEmpty()
                val cipherBase64 = call.argument<String>("cipherText").orEmpty()
                val tagBase64 = call.argument<String>("tag").orEmpty()
                val requestBinding = call.argument<String>("requestBinding").orEmpty()
                // All five arguments must be present and non-blank, otherwise the reply is an
                // empty string.
                val plain = if (
                    nonceBase64.isBlank() ||
                    wrappedKeyBase64.isBlank() ||
                    cipherBase64.isBlank() ||
                    tagBase64.isBlank() ||
                    requestBinding.isBlank()
                ) {
                    ""
                } else {
                    val keyHolder = getOrCreateKeyStoreKey(
                        KeyProperties.PURPOSE_DECRYPT,
                        "peekpro_response_envelope_v1"
                    ) ?: loadOrCreateKeyPair(
                        "response_private_key_pkcs8",
                        "response_public_key_x509"
                    )
                    if (keyHolder == null) {
                        ""
                    } else {
                        runCatching {
                            // RSA-OAEP with SHA-1 for both the digest and MGF1 unwraps the AES
                            // key; the keystore key lists SHA-1 among its allowed digests, which
                            // this setting needs.
                            val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply {
                                init(
                                    Cipher.DECRYPT_MODE,
                                    keyHolder.privateKey,
                                    OAEPParameterSpec(
                                        "SHA-1",
                                        "MGF1",
                                        MGF1ParameterSpec.SHA1,
                                        PSource.PSpecified.DEFAULT
                                    )
                                )
                            }
                            val keyPlain = rsaCipher.doFinal(Base64.decode(wrappedKeyBase64, Base64.DEFAULT))

                            val sealed = Base64.decode(cipherBase64, Base64.DEFAULT)
                            val tag = Base64.decode(tagBase64, Base64.DEFAULT)
                            // Java's GCM decrypt expects the tag after the ciphertext, so the two
                            // decoded parts are joined in that order.
                            val sealedWithTag = sealed + tag

                            val aesCipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                                init(
                                    Cipher.DECRYPT_MODE,
                                    SecretKeySpec(keyPlain, "AES"),
                                    GCMParameterSpec(tag.size * 8, Base64.decode(nonceBase64, Base64.DEFAULT))
                                )
                                // requestBinding is the associated data, so decryption fails
                                // unless it is the same string that was used when encrypting.
                                updateAAD(requestBinding.toByteArray(Charsets.UTF_8))
                            }
                            val plainBytes = aesCipher.doFinal(sealedWithTag)
                            String(plainBytes, Charsets.UTF_8)
                        }.getOrDefault("")
                    }
                }
                result.success(plain)
            }

            "convertImageToPng" -> {
                // Missing bytes become an empty array, and PluginTask receives this activity and
                // the result to reply through.
                executor.execute(PluginTask(2, this, call.argument<ByteArray>("bytes") ?: ByteArray(0), result))
            }

            "getResponseEnvelopePublicKey" -> {
                // Uses the same key alias and preference names as decryptOpaqueEnvelope, so the
                // key handed out matches the one used to decrypt.
                result.success(responseEnvelopePublicKey())
            }
            
            "testSpider" -> {
                // Both spider branches run the same task type and differ only in the isSmoke flag.
                executor.execute(SpiderTask(call, this, result, isSmoke = true))
            }

            "prepareProxySpider" -> {
                executor.execute(SpiderTask(call, this, result, isSmoke = false))
            }

            "getProxyPort" -> {
                result.success(ProxyState.port)
            }
            
            "pythonCall" -> {
                try {
                    // Only "get_python_version" is supported; any other name gets
                    // UNKNOWN_FUNCTION.
                    val funcName = call.argument<String>("function") ?: ""
                    // 其余参数（当前未使用）
                    @Suppress("UNCHECKED_CAST")
                    val params = (call.arguments as? Map<String, Any?>) ?: emptyMap()
                    val kwargs = params.filterKeys { it != "function" }
                    
                    // Python.getInstance throws when Python has not been started in the process;
                    // the outer catch turns that into PYTHON_ERROR.
                    val py = Python.getInstance()
                    val module = py.getModule("test")
                    
                    // 调用对应的 Python 函数
                    when (funcName) {
                        "get_python_version" -> {
                            try {
                                val versionInfo = module.callAttr("get_python_version").toString()
                                val data = mapOf(
                                    "version" to "Python 已加载",
                                    "version_info" to versionInfo,
                                    "platform" to "Android"
                                )
                                result.success(data)
                            } catch (e: Exception) {
                                result.error("PYTHON_ERROR", "获取版本信息失败: ${e.message}", null)
                            }
                        }
                        else -> {
                            result.error("UNKNOWN_FUNCTION", "Unknown Python function: $funcName", null)
                        }
                    }
                } catch (e: Exception) {
                    result.error("PYTHON_ERROR", e.message, null)
                }
            }

            "executeCode" -> {
                try {
                    // An empty code string is the only case reported as a channel error;
                    // everything else gets success.
                    val code = call.argument<String>("code") ?: ""
                    
                    if (code.isEmpty()) {
                        result.error("INVALID_CODE", "代码不能为空", null)
                        return
                    }
                    
                    val py = Python.getInstance()
                    val module = py.getModule("test")
                    
                    // 调用统一执行函数
                    val resultPy = module.callAttr("execute_code", code)
                    val executionResult = resultPy.toString().trim()

                    val resultData = mapOf(
                        "textOutputOrError" to executionResult
                    )

                    result.success(resultData)
                    
                } catch (e: Exception) {
                    // Failures still reply with success, using the same key with an error text, so
                    // Dart reads output and errors the same way.
                    val resultData = mapOf(
                        "textOutputOrError" to "执行错误: ${e.message ?: e.toString()}"
                    )
                    result.success(resultData)
                }
            }
            
            "getStableMachineId" -> {
                // 依次尝试 ANDROID_ID、MediaDrm 设备 ID、Build.SERIAL，前缀区分来源
                val raw: String? = kotlin.runCatching {
                    val aid = normalizeId(
                        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    )
                    // The id must pass isUsableId and must not be one of the fixed values listed
                    // here.
                    if (isUsableId(aid)
                        && aid != "9774D56D682E549C"
                        && aid != "UNKNOWN"
                        && aid != "ANDROIDID"
                    ) {
                        "aid:$aid"
                    } else {
                        null
                    }
                }.getOrNull() ?: run {
                    // MediaDrm is reached through reflection with the UUID constant; the instance
                    // is released in finally whether the read worked or not.
                    var drm: Any? = null
                    try {
                        val drmClass = Class.forName("android.media.MediaDrm")
                        drm = drmClass.getConstructor(UUID::class.java).newInstance(WIDEVINE_UUID)
                        val propertyName = drmClass.getField("PROPERTY_DEVICE_UNIQUE_ID").get(null) as String
                        val value = drmClass.getMethod("getPropertyByteArray", String::class.java)
                            .invoke(drm, propertyName)
                        // Each byte becomes two lowercase hex digits, and normalizeId then turns
                        // them to upper case.
                        val drmHex = (value as? ByteArray)?.joinToString("") { b: Byte -> "%02x".format(b) }
                        val drmId = normalizeId(drmHex)
                        if (isUsableId(drmId)) "drm:$drmId" else null
                    } catch (_: Throwable) {
                        null
                    } finally {
                        val instance = drm
                        if (instance != null) {
                            try {
                                instance.javaClass.getMethod("release")?.invoke(instance)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                } ?: run {
                    // Build.SERIAL is read only below API 26; on newer versions this last stage
                    // always gives null.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        kotlin.runCatching {
                            @Suppress("DEPRECATION")
                            val ser = normalizeId(android.os.Build.SERIAL)
                            if (isUsableId(ser)
                                && ser != "UNKNOWN"
                                && ser != "SERIAL"
                                && ser != "BUILDUNKNOWN"
                            ) {
                                "ser:$ser"
                            } else {
                                null
                            }
                        }.getOrNull()
                    } else {
                        // API 26+ 不读取 Build.SERIAL
                        null
                    }
                }

                if (raw.isNullOrBlank()) {
                    // 所有来源均失败时返回空串
                    result.success("")
                } else {
                    // The prefixed id is hashed with SHA-256 and sent as 64 lowercase hex
                    // characters; when every source failed the reply is an empty string.
                    val digest = MessageDigest.getInstance("SHA-256")
                    val bytes = digest.digest(raw.toByteArray(Charsets.UTF_8))
                    result.success(bytes.joinToString("") { b: Byte -> "%02x".format(b) })
                }
            }

            "getActivationBindingPublicKey" -> {
                // 优先使用 Android Keystore 密钥，失败时回退到本地密钥对。
                val keyHolder = getOrCreateKeyStoreKey(
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    "peekpro_activation_binding_v1"
                ) ?: loadOrCreateKeyPair("private_key_pkcs8", "public_key_x509")
                // The same alias and preference names are used by signActivationPayload, so this
                // public key verifies its signatures.
                val encoded = keyHolder?.let { Base64.encodeToString(it.publicKey.encoded, Base64.NO_WRAP) }
                result.success(encoded.orEmpty())
            }

            "signActivationBinding" -> {
                val payload = call.argument<String>("payload").orEmpty()
                result.success(signActivationPayload(payload))
            }

            "secureStartupPost" -> {
                val action = call.argument<String>("q").orEmpty()
                // Any numeric timeout is accepted and converted to Long, defaulting to 8000 ms.
                val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 8000L
                executor.execute(
                    SecureStartupPostTask(action, timeoutMs, this@MainActivity, result)
                )
            }

            "bgap" -> {
                try {
                    // Exceptions from NativeBootGuard come back as the error code "bgap_err" with
                    // the exception message.
                    result.success(NativeBootGuard.appProofMaterial(this@MainActivity))
                } catch (e: Throwable) {
                    result.error("bgap_err", e.message, null)
                }
            }

            "bgp" -> {
                try {
                    // The four string arguments are passed in this order, and a missing one
                    // becomes an empty string.
                    val actionNonce = call.argument<String>("buildNonce").orEmpty()
                    val packets = call.argument<String>("grantDigest").orEmpty()
                    val bytes = call.argument<String>("stateDigest").orEmpty()
                    val deviceId = call.argument<String>("binding").orEmpty()
                    result.success(NativeBootGuard.issueTicket(this@MainActivity, actionNonce, packets, bytes, deviceId))
                } catch (e: Throwable) {
                    result.error("bgp_err", e.message, null)
                }
            }

            // ==================== 视频扫描 ====================
            "scanAlbumVideos" -> {
                // The MediaStore query runs on the pool, and its list is sent back on the main
                // thread.
                executor.execute {
                    val videos = queryVideoLibrary()
                    mainHandler.post { result.success(videos) }
                }
            }
        
            // ==================== 第三方兼容 ====================
            "biliSendCommAntifraud" -> {
                try {
                    // 启动 biliSendCommAntifraud 的 Activity
                    val intent = Intent().apply {
                        // Numeric arguments accept any Number and are converted to Long; missing
                        // ones become 0 or an empty string.
                        putExtra("action", call.argument<Int>("action") ?: 0)
                        putExtra("oid", call.argument<Number>("oid")?.toLong() ?: 0L)
                        putExtra("type", call.argument<Int>("type") ?: 0)
                        putExtra("rpid", call.argument<Number>("rpid")?.toLong() ?: 0L)
                        putExtra("root", call.argument<Number>("root")?.toLong() ?: 0L)
                        putExtra("parent", call.argument<Number>("parent")?.toLong() ?: 0L)
                        putExtra("ctime", call.argument<Number>("ctime")?.toLong() ?: 0L)
                        putExtra("comment_text", call.argument<String>("comment_text") ?: "")
                        call.argument<String>("pictures")?.let { putExtra("pictures", it) }
                        putExtra("source_id", call.argument<String>("source_id") ?: "")
                        putExtra("uid", call.argument<Number>("uid")?.toLong() ?: 0L)
                        putStringArrayListExtra("cookies", ArrayList(call.argument<List<String>>("cookies") ?: emptyList()))
                        component = ComponentName(
                            "icu.freedomIntrovert.biliSendCommAntifraud",
                            "icu.freedomIntrovert.biliSendCommAntifraud.ByXposedLaunchedActivity"
                        )
                    }
                    // Starting the activity may throw, for example when its package is absent; the
                    // error is swallowed and the reply is null in every case.
                    startActivity(intent)
                } catch (e: Exception) {
                    // 忽略启动失败
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Returns an empty string when neither the keystore nor the preference pair gives a key.
     */
    fun responseEnvelopePublicKey(): String {
        val keyHolder = getOrCreateKeyStoreKey(
            KeyProperties.PURPOSE_DECRYPT,
            "peekpro_response_envelope_v1"
        ) ?: loadOrCreateKeyPair(
            "response_private_key_pkcs8",
            "response_public_key_x509"
        ) ?: return ""
        return Base64.encodeToString(keyHolder.publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * A blank payload and a failure to get a key or sign all give an empty string.
     */
    fun signActivationPayload(payload: String): String {
        if (payload.isBlank()) {
            return ""
        }
        val keyHolder = getOrCreateKeyStoreKey(
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            "peekpro_activation_binding_v1"
        ) ?: loadOrCreateKeyPair("private_key_pkcs8", "public_key_x509") ?: return ""
        return try {
            val signer = Signature.getInstance("SHA256withRSA")
            signer.initSign(keyHolder.privateKey)
            signer.update(payload.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            ""
        }
    }

    // Keystore 不可用时的回退：密钥对以 Base64 保存在 SharedPreferences 中，不存在则生成
    fun loadOrCreateKeyPair(privateKeyName: String, publicKeyName: String): KeyPairHolder? {
        val stored = try {
            val prefs = getSharedPreferences("peekpro_activation_binding", MODE_PRIVATE)
            val privateEncoded = prefs.getString(privateKeyName, null)
            val publicEncoded = prefs.getString(publicKeyName, null)
            if (!privateEncoded.isNullOrBlank() && !publicEncoded.isNullOrBlank()) {
                val factory = KeyFactory.getInstance("RSA")
                val privateKey = factory.generatePrivate(
                    PKCS8EncodedKeySpec(Base64.decode(privateEncoded, Base64.DEFAULT))
                )
                val publicKey = factory.generatePublic(
                    X509EncodedKeySpec(Base64.decode(publicEncoded, Base64.DEFAULT))
                )
                KeyPairHolder(publicKey, privateKey)
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
        if (stored != null) {
            return stored
        }
        return try {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048)
            val pair = generator.generateKeyPair()
            // apply() writes asynchronously, so the new pair is returned before it reaches disk.
            getSharedPreferences("peekpro_activation_binding", MODE_PRIVATE).edit()
                .putString(privateKeyName, Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
                .putString(publicKeyName, Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
                .apply()
            KeyPairHolder(pair.public, pair.private)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Rows come newest first; each entry must point to a file that exists, and a path seen before
     * is skipped, so the first, newest row for a path wins.
     */
    fun queryVideoLibrary(): ArrayList<HashMap<String, Any?>> {
        val resolver = contentResolver
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            "_id", "_data", "_display_name", "_size", "date_modified", "bucket_display_name",
            "relative_path"
        )
        val videos = ArrayList<HashMap<String, Any?>>()
        val seenPaths = HashSet<String>()
        resolver.query(collection, projection, null, null, "date_modified DESC")?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow("_id")
            val dataIndex = cursor.getColumnIndex("_data")
            val nameIndex = cursor.getColumnIndexOrThrow("_display_name")
            val sizeIndex = cursor.getColumnIndex("_size")
            val modifiedIndex = cursor.getColumnIndex("date_modified")
            val bucketIndex = cursor.getColumnIndex("bucket_display_name")
            val relativePathIndex = cursor.getColumnIndex("relative_path")
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                val name = cursor.getString(nameIndex) ?: ""
                val relativePath = if (relativePathIndex >= 0) cursor.getString(relativePathIndex) else null
                val bucketName = if (bucketIndex >= 0) cursor.getString(bucketIndex) else null
                var dataPath = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                // 无 _data 时由 relative_path + 文件名拼出路径
                if (dataPath.isNullOrBlank() && !relativePath.isNullOrBlank() && name.isNotBlank()) {
                    dataPath = File(Environment.getExternalStorageDirectory(), relativePath + name).absolutePath
                }
                val file = dataPath?.let { File(it) }
                val absolutePath = if (file == null || !file.exists()) null else file.absolutePath
                if (!absolutePath.isNullOrBlank() && seenPaths.add(absolutePath)) {
                    val modifiedSeconds =
                        if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) cursor.getLong(modifiedIndex) else 0L
                    // A missing or null size column falls back to the file's length on disk.
                    val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        cursor.getLong(sizeIndex)
                    } else {
                        file?.length() ?: 0L
                    }
                    videos.add(
                        hashMapOf(
                            "id" to id,
                            "path" to absolutePath,
                            "name" to name,
                            "size" to size,
                            "modifiedAt" to modifiedSeconds * 1000L,
                            "bucketName" to (bucketName ?: "相册"),
                            "contentUri" to ContentUris.withAppendedId(collection, id).toString()
                        )
                    )
                }
            }
        }
        return videos
    }

    companion object {
        @JvmField
        val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

        @JvmStatic
        fun decodeImageToPng(activity: MainActivity, bytes: ByteArray, result: MethodChannel.Result) {
            activity.convertImageToPng(bytes, result)
        }

        /**
         * Lowercases "name|path" and looks for any keyword in it; for example a path containing
         * "/Screenshots/" matches through "screenshot".
         */
        fun isScreenshotMedia(displayName: String, path: String): Boolean {
            val combined = "$displayName|$path".lowercase(Locale.US)
            val keywords = listOf(
                "screenshot", "screen_shot", "screen-shot", "screencapture", "screenshots",
                "截屏", "截图", "スクリーンショット"
            )
            return keywords.any { combined.contains(it) }
        }

        // 长度至少 8、不全为 0 且不只由同一字符组成
        fun isUsableId(id: String): Boolean {
            // Examples: "AB12" is too short, "00000000" is all zeros, "AAAAAAAA" uses one
            // character, and "AB12CD34" is usable.
            if (id.length < 8) return false
            if (id.all { it == '0' }) return false
            return id.toSet().size > 1
        }

        // 从 AndroidKeyStore 读取 RSA 密钥对，不存在时生成（有效期 50 年）
        fun getOrCreateKeyStoreKey(purposes: Int, alias: String): KeyPairHolder? {
            val keyStore: KeyStore
            val existing: KeyStore.PrivateKeyEntry?
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore")
                // The AndroidKeyStore must be loaded with null before any entry can be read.
                keyStore.load(null)
                existing = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            } catch (_: Throwable) {
                return null
            }
            try {
                if (existing != null) {
                    return KeyPairHolder(existing.certificate.publicKey, existing.privateKey)
                }
                val notBefore: Calendar = GregorianCalendar()
                val notAfter = GregorianCalendar()
                notAfter.add(Calendar.YEAR, 50)
                val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                val builder = KeyGenParameterSpec.Builder(alias, purposes)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(X500Principal("CN=PeekPro " + alias.substringAfterLast('_')))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(notBefore.time)
                    .setCertificateNotAfter(notAfter.time)
                // Padding is allowed to match the purpose: PKCS#1 for signing keys, OAEP for
                // decryption keys, which the signing and OAEP calls above rely on.
                if ((purposes and KeyProperties.PURPOSE_SIGN) != 0) {
                    builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                }
                if ((purposes and KeyProperties.PURPOSE_DECRYPT) != 0) {
                    builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                }
                generator.initialize(builder.build())
                generator.generateKeyPair()
                val created = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
                if (created != null) {
                    return KeyPairHolder(created.certificate.publicKey, created.privateKey)
                }
            } catch (_: Throwable) {
            }
            return null
        }

        // 去除首尾空白，转大写并只保留 A-Z0-9
        fun normalizeId(value: String?): String {
            if (value == null || value.isBlank()) {
                return ""
            }
            // Example: " ab-12:cd34 " becomes "AB12CD34"; a null or blank value gives an empty
            // string, which isUsableId rejects.
            return value.trim().uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "")
        }
    }
}
