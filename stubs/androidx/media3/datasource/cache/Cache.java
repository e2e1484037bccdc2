// Stand-in for androidx.media3's Cache: whole resources kept on disk under their keys (URIs).
package androidx.media3.datasource.cache;

import java.io.File;
import java.util.Set;

public interface Cache {
    Set<String> getKeys();

    /** Where the resource under this key is (or would be) stored. */
    File fileFor(String key);

    /** Moves a fully written resource into place under its key. */
    void commit(File part, String key);
}
