package download;

import android.content.Context;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import core.Callback;
import core.CallbackUtil;
import transfer.DownloadListener;
import transfer.DownloadRequest;

/**
 * Keeps each download request's callback and listeners until the queue reports the request's end,
 * then runs the listeners with whether it succeeded and answers the callback: 0 when the file is
 * saved (or skipped as existing), 1 with the error's message.
 */
public class DownloadWorker implements DownloadListener {
    private Map<DownloadRequest, Callback> callbacks;
    private Map<DownloadRequest, List<Consumer<Boolean>>> listeners;

    public DownloadWorker(Context context) {
        // Answers go through each request's callback; nothing here needs the host's context.
    }

    /**
     * Must run before download or addListener, because until then both maps are null and those
     * calls throw.
     */
    public synchronized void initialize() {
        callbacks = new HashMap<>();
        listeners = new HashMap<>();
    }

    /**
     * A second call with the same request replaces the earlier callback, so only the last one is
     * answered.
     */
    public synchronized void download(DownloadRequest request, @Nullable Callback callback) {
        callbacks.put(request, callback);
    }

    public synchronized void addListener(DownloadRequest request, Consumer<Boolean> listener) {
        listeners.computeIfAbsent(request, key -> new ArrayList<>()).add(listener);
    }

    @Override
    public void onDone(DownloadRequest request, @Nullable Exception error) {
        Callback callback;
        List<Consumer<Boolean>> done;
        // Both entries leave the maps under the lock, so a second end of the same request finds
        // neither. The listeners and the callback then run without holding the lock.
        synchronized (this) {
            callback = callbacks.remove(request);
            done = listeners.remove(request);
        }
        if (null != done) {
            for (Consumer<Boolean> listener : done) {
                // A listener gets true only when there is no error.
                listener.accept(null == error);
            }
        }
        // An error whose message is null answers a null text.
        CallbackUtil.respond(null == error ? 0 : 1, null == error ? "" : error.getMessage(), callback);
    }
}
