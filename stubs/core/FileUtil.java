// Stand-in for the host app's plug-in API (not part of this project): file helpers that the host shares
// with its plug-ins. A real host resolves its own path schemes and hands out its own provider's URIs.
package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.nio.file.Files;

public final class FileUtil {
    private static final String FILE_SCHEME = "file://";

    private FileUtil() {
    }

    /** An absolute path, with or without a leading file://, is that file; anything else is null. */
    public static File resolvePath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith(FILE_SCHEME)) {
            path = path.substring(FILE_SCHEME.length());
        }
        File file = new File(path);
        return file.isAbsolute() ? file : null;
    }

    public static String getDisplayName(Context context, File file) {
        return file.getName();
    }

    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /** Lets the app that receives the intent read the uri. */
    public static void grantUriPermission(Context context, Uri uri, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The JSON as a T, or null when it does not fit. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Deletes the file; a directory only when recursive, with all it holds. A link is removed, not followed. */
    public static boolean deleteFile(File file, boolean recursive) {
        File[] children = recursive && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (null != children) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        return file.delete();
    }
}
