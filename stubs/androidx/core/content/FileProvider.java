// Stand-in for androidx.core's FileProvider (AndroidX AARs are not served here): getUriForFile maps
// a file to a content uri through the <paths> resource that the manifest's provider names, using
// the platform's own APIs. Only the member the app calls, plus the provider hooks.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /**
     * Reads the paths resource on every call, while androidx parses it once per authority and
     * caches the result.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(),
                "android.support.FILE_PROVIDER_PATHS")) {
            if (parser == null) {
                throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            }
            String path = file.getCanonicalPath();
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = rootFor(context, parser.getName());
                if (base == null) {
                    continue;
                }
                String sub = parser.getAttributeValue(null, "path");
                String root = new File(base, sub == null ? "." : sub).getCanonicalPath();
                if (path.equals(root) || path.startsWith(root + File.separator)) {
                    String relative = path.substring(root.length()).replaceFirst("^/", "");
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(parser.getAttributeValue(null, "name"))
                            .appendEncodedPath(Uri.encode(relative, "/")).build();
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to read file provider paths", e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private static File rootFor(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            case "external-cache-path":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always null here; androidx answers with a one-row cursor of the file's display name and
        // size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Null here; androidx returns the MIME type for the file's extension, or
        // application/octet-stream.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here; androidx deletes the mapped file and returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
