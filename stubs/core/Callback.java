// Stand-in for the host app's plug-in API (not part of this project): the channel through which a
// plug-in method answers the host, with a code (0 = done, 1 = failed) and a text.
package core;

public interface Callback {
    void onResult(int code, String text);
}
