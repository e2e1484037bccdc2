/*
 * Runs on a worker thread. It checks the arguments, downloads the jar into the cache, loads the
 * named class through a DexClassLoader and initialises it with ext. isSmoke then chooses between
 * calling homeContent once and handing the spider to ProxyState.
 */
package com.example.peekpro

import app.php.ErrorReplyTask
import app.php.ThrowableReplyTask
import app.php.ResultReplyTask
import app.php.SuccessReplyTask
import com.github.catvod.crawler.Spider
import dalvik.system.DexClassLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * 下载爬虫 jar、加载并初始化爬虫类；testSpider 时调用一次 homeContent 并回传结果，
 * prepareProxySpider 时交给 ProxyState 供本地代理使用。回复均投递到主线程。
 */
class SpiderTask(
    private val call: MethodCall,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
    private val isSmoke: Boolean
) : Runnable {

    override fun run() {
        val api = call.argument<String>("apiUrl").orEmpty()
        val code = call.argument<String>("code").orEmpty()
        val ext = call.argument<String>("ext").orEmpty()
        // ext may be empty, but a blank apiUrl or code gets ResultReplyTask kind 3 and nothing is
        // downloaded.
        if (api.isBlank() || code.isBlank()) {
            activity.mainHandler.post(ResultReplyTask(result, 3))
            return
        }
        val spider = try {
            loadSpider(api, code, ext)
        } catch (e: Throwable) {
            // Download, load and init failures all reach Dart as JAR_ERROR with a stack trace,
            // through ThrowableReplyTask kind 0.
            activity.mainHandler.post(ThrowableReplyTask(result, e, 0))
            return
        }
        if (!isSmoke) {
            // ProxyState keeps the spider for later proxy requests; its socket opens only on the
            // first call.
            ProxyState.start(spider)
            activity.mainHandler.post(ResultReplyTask(result, 2))
            return
        }
        try {
            val home = spider.homeContent(false)
            activity.mainHandler.post(SuccessReplyTask(result, mapOf("success" to true, "result" to home), 0))
        } catch (e: Throwable) {
            // ErrorReplyTask takes an Exception, so any other Throwable is wrapped with its
            // message and cause.
            activity.mainHandler.post(ErrorReplyTask(result, e as? Exception ?: Exception(e.message, e), 1))
        }
    }

    private fun loadSpider(api: String, code: String, ext: String): Spider {
        val jar = File(activity.cacheDir, "spider_" + Integer.toHexString(api.hashCode()) + ".jar")
        OkHttpClient().newCall(Request.Builder().url(api).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("下载爬虫 jar 失败: HTTP ${response.code}")
            // The old file is deleted first because an earlier load left it read-only, and writing
            // over it would fail.
            jar.delete()
            jar.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
        }
        // Android 14+ 只加载只读的 dex/jar 文件
        jar.setReadOnly()
        // Optimised code goes to codeCacheDir. The app's class loader is the parent, so the jar's
        // classes resolve Spider to this app's class and the cast below works.
        val loader = DexClassLoader(jar.absolutePath, activity.codeCacheDir.absolutePath, null, activity.classLoader)
        // A name containing a dot is taken as fully qualified. Otherwise csp_ is stripped and the
        // default package is prefixed, so csp_Demo becomes com.github.catvod.spider.Demo.
        val className = if (code.contains('.')) code else "com.github.catvod.spider." + code.removePrefix("csp_")
        // The class needs an accessible no-arg constructor, and a class that does not extend
        // Spider fails the cast.
        val spider = loader.loadClass(className).getDeclaredConstructor().newInstance() as Spider
        spider.init(activity.applicationContext, ext)
        return spider
    }
}
