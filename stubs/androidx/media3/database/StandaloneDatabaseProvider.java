// Stand-in for androidx.media3's StandaloneDatabaseProvider (the cache's index; the stand-in cache
// keeps none).
package androidx.media3.database;

import android.content.Context;

public final class StandaloneDatabaseProvider {
    /**
     * Opens no database, unlike media3's provider, which is an SQLite open helper.
     */
    public StandaloneDatabaseProvider(Context context) {
    }
}
