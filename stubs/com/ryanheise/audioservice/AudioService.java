// Stand-in for audio_service's AudioService (a Flutter plugin's service, not served here): a plain
// Service that the app declares and stops on exit. It plays nothing.
package com.ryanheise.audioservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * onBind always gives null, so no client can bind, unlike audio_service's service, which binds as
 * a media browser.
 */
public class AudioService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
