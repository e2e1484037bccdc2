// Stand-in for androidx.core's WindowInsetsCompat (not served here): the inset types the app names,
// as the platform's WindowInsets.Type values.
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat {
    public static final class Type {
        /**
         * Calls the platform class added in API 30; androidx's works on any level.
         */
        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}
