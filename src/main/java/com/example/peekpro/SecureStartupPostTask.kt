/*
 * Worker-side Runnable that posts the action as form field q to the URL held in the
 * secure_startup_url string resource. A single callTimeout limits the whole call. The response
 * body goes back through SuccessReplyTask kind 2, while a non-2xx status or any exception becomes
 * ThrowableReplyTask kind 1, a secure_startup_post_failed error.
 */
package com.example.peekpro

import app.php.ThrowableReplyTask
import app.php.SuccessReplyTask
import io.flutter.plugin.common.MethodChannel
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/** 在超时内把启动动作提交到启动服务器，回复服务器的应答或失败。 */
class SecureStartupPostTask(
    private val action: String,
    private val timeoutMs: Long,
    private val activity: MainActivity,
    private val result: MethodChannel.Result
) : Runnable {

    override fun run() {
        try {
            val client = OkHttpClient.Builder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
            val request = Request.Builder()
                .url(activity.getString(R.string.secure_startup_url))
                .post(FormBody.Builder().add("q", action).build())
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // The body is read before the status check so that the error message can include
                // it.
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $body")
                activity.mainHandler.post(SuccessReplyTask(result, body, 2))
            }
        } catch (e: Exception) {
            activity.mainHandler.post(ThrowableReplyTask(result, e, 1))
        }
    }
}
