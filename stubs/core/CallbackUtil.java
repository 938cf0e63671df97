// Stand-in for the host app's plug-in API (not part of this project): helpers that answer a callback.
package core;

import org.json.JSONArray;

import java.util.List;

public final class CallbackUtil {
    private CallbackUtil() {
    }

    /** Answers code and text; does nothing for a null callback. */
    public static void respond(int code, String text, Callback callback) {
        if (null != callback) {
            callback.onResult(code, text);
        }
    }

    /** Answers 0 with the list as a JSON array text. */
    public static void respondList(List<String> list, Callback callback) {
        respond(0, new JSONArray(list).toString(), callback);
    }
}
