/*
 * Passes each system screen-capture notice to MainActivity.onScreenshotDetected with the string
 * screen_capture_callback and 0L.
 */
package com.example.peekpro

import android.app.Activity

/** API 34+ 系统截图回调，转交给 MainActivity 上报。 */
class ScreenCaptureCallbackHelper(private val activity: MainActivity) : Activity.ScreenCaptureCallback {
    override fun onScreenCaptured() {
        activity.onScreenshotDetected("screen_capture_callback", 0L)
    }
}
