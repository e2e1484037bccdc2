/*
 * Reacts to media-store change notifications by reading the newest image row and, if MainActivity
 * judges it a screenshot, scheduling the activity's pendingScreenshotCheck. lastScreenshotKey on
 * the activity is the shared state that stops the same row being reported twice.
 */
package com.example.peekpro

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore

/** 相册变化监听（API 34 以下）：新增的截图行交给 pendingScreenshotCheck 延迟上报。 */
class MediaObserverHelper(
    private val activity: MainActivity,
    private val handler: Handler
) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        // A null uri falls back to the whole external images table.
        val target = uri ?: MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A failed query, a null cursor or an empty result all end the call quietly.
        val row = try {
            activity.contentResolver.query(
                target,
                arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA),
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Null columns become empty strings, so a name|path key can always be built.
                    Pair(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty())
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        } ?: return
        val (name, path) = row
        if (!MainActivity.isScreenshotMedia(name, path)) return
        val key = "$name|$path"
        if (key == activity.lastScreenshotKey) return
        activity.lastScreenshotKey = key
        // Removing before reposting debounces: a burst of new screenshots yields a single check
        // 500 ms after the last one.
        handler.removeCallbacks(activity.pendingScreenshotCheck)
        handler.postDelayed(activity.pendingScreenshotCheck, 500L)
    }
}
