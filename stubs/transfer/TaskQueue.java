// Stand-in for the download library (not part of this project): runs the enqueued requests one at a
// time on its own thread, each over HttpURLConnection, and reports each end to its listener.
package transfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskQueue {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "download");
        thread.setDaemon(true);
        return thread;
    });

    public void enqueue(DownloadRequest request, DownloadListener listener) {
        executor.execute(() -> {
            Exception error = null;
            for (int attempt = 0; attempt <= request.retryCount; attempt++) {
                try {
                    fetch(request);
                    error = null;
                    break;
                } catch (Exception e) {
                    error = e;
                }
            }
            listener.onDone(request, error);
        });
    }

    /**
     * Saves the url into a ".part" file beside the target, then renames it over the target. With
     * allowResume, a ".part" file left by a failed try is continued with a Range request.
     */
    private static void fetch(DownloadRequest request) throws IOException {
        File file = request.file;
        if (request.skipExisting && file.exists()) {
            return;
        }
        File part = new File(file.getPath() + ".part");
        if (!request.allowResume) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
        }
        long done = part.length();
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setInstanceFollowRedirects(request.allowRedirect);
            connection.setConnectTimeout(request.timeout);
            connection.setReadTimeout(request.timeout);
            connection.setUseCaches(request.useCache);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + request.url);
            }
            boolean append = status == HttpURLConnection.HTTP_PARTIAL;
            try (InputStream in = new BufferedInputStream(connection.getInputStream(), request.readBufferSize);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(part, append), request.writeBufferSize)) {
                byte[] buffer = new byte[request.bufferSize];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
        } finally {
            connection.disconnect();
        }
        if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
            throw new IOException("cannot save " + file);
        }
    }
}
