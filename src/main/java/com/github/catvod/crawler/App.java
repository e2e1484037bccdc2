/*
 * Singleton that holds the current Activity only weakly, so a finished Activity can still be
 * collected and activity() may return null. Only code in this package can set it.
 */
package com.github.catvod.crawler;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** TVBox 兼容层：爬虫通过 App.get() 取得当前 Activity。 */
public final class App {
    private static final App INSTANCE = new App();

    private WeakReference<Activity> activity = new WeakReference<>(null);

    private App() {
    }

    public static App get() {
        return INSTANCE;
    }

    public static Activity activity() {
        return INSTANCE.activity.get();
    }

    void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
