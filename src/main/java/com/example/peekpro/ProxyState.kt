/*
 * Runs one accept loop on a daemon thread and serves each connection on its own daemon thread.
 * start and stop are synchronized on the object, while port and spider are volatile so connection
 * threads see the latest values. Calling start again only swaps the spider; the socket stays open.
 */
package com.example.peekpro

import android.util.Log
import com.github.catvod.crawler.Spider
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * 本地代理：回环地址上的 HTTP 服务，把请求的查询参数交给已准备的爬虫 proxyLocal，
 * 并按其返回的 {状态码, Content-Type, 内容} 作答。未运行时 port 为 0。
 */
object ProxyState {
    @Volatile
    var port: Int = 0
        private set

    @Volatile
    private var spider: Spider? = null
    private var server: ServerSocket? = null

    @Synchronized
    fun start(spider: Spider) {
        this.spider = spider
        // A second start keeps the existing socket and port, but later requests use the new
        // spider.
        if (server != null) return
        // Port 0 asks the system for a free port, with a backlog of 50, bound to the loopback
        // address only.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = socket
        port = socket.localPort
        thread(isDaemon = true, name = "spider-proxy") {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (_: IOException) {
                    break
                }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
        port = 0
        spider = null
    }

    private fun serve(client: Socket) = client.use {
        val input = client.getInputStream().bufferedReader()
        val requestLine = input.readLine() ?: return@use
        // Reads the headers up to the blank line and discards them; a request body is never read.
        while (!input.readLine().isNullOrEmpty()) {
            // 跳过请求头
        }
        // The target is the second space-separated token. For example, GET /p?do=ck&url=a%20b
        // HTTP/1.1 gives the query do=ck&url=a%20b and the params {do=ck, url=a b}. A target with
        // no '?' gives an empty query and no params.
        val query = requestLine.split(' ').getOrElse(1) { "/" }.substringAfter('?', "")
        val params = HashMap<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            // Duplicate keys keep their last value, and a pair without '=' maps to an empty
            // string.
            params[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] =
                URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        val answer = try {
            spider?.proxyLocal(params)
        } catch (e: Throwable) {
            Log.w("ProxyState", "proxyLocal 失败: ${e.message}")
            null
        }
        val out = client.getOutputStream()
        // No spider, a null answer or fewer than three elements all get an empty 404.
        if (answer == null || answer.size < 3) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return@use
        }
        // answer[0] must be a Number; any other value makes the cast throw, and the connection is
        // closed without a response.
        val status = (answer[0] as Number).toInt()
        val type = answer[1]?.toString() ?: "application/octet-stream"
        out.write("HTTP/1.1 $status OK\r\nContent-Type: $type\r\nConnection: close\r\n\r\n".toByteArray())
        (answer[2] as? InputStream)?.use { it.copyTo(out) }
        // The reply has no Content-Length, so the client reads the body until the connection
        // closes; a body that is not an InputStream sends headers only.
        out.flush()
    }
}
