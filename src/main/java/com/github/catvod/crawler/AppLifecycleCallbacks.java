/*
 * Keeps App's activity pointing at the most recently created or resumed Activity. It takes effect
 * only once registered on the Application.
 */
package com.github.catvod.crawler;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** 记录前台 Activity 供爬虫使用；销毁时清除。 */
public final class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        App.get().setActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        App.get().setActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity comparison means that destroying an older Activity does not clear a newer
        // one that has already replaced it.
        if (App.activity() == activity) {
            App.get().setActivity(null);
        }
    }
}
