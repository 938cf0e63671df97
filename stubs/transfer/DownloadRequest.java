// Stand-in for the download library (not part of this project): one download of a url into a file,
// made with its Builder. TaskQueue reads the settings; threadCount, notify and progressInterval have
// no reader in this project and are only kept.
package transfer;

import java.io.File;

public class DownloadRequest {
    final String url;
    final File file;
    boolean notify;
    boolean skipExisting;
    int threadCount = 1;
    boolean allowRedirect = true;
    int progressInterval;
    boolean useCache;
    boolean allowResume;
    int retryCount;
    int bufferSize = 8 * 1024;
    int readBufferSize = 8 * 1024;
    int writeBufferSize = 8 * 1024;
    int timeout;

    private DownloadRequest(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public static class Builder {
        private final DownloadRequest request;

        public Builder(String url, File file) {
            request = new DownloadRequest(url, file);
        }

        public Builder setNotify(Boolean notify) {
            request.notify = notify;
            return this;
        }

        /** Leaves an existing file as it is and reports it as done. */
        public Builder setSkipExisting(boolean skipExisting) {
            request.skipExisting = skipExisting;
            return this;
        }

        public Builder setThreadCount(int threadCount) {
            request.threadCount = threadCount;
            return this;
        }

        public Builder setAllowRedirect(boolean allowRedirect) {
            request.allowRedirect = allowRedirect;
            return this;
        }

        public Builder setProgressInterval(int progressInterval) {
            request.progressInterval = progressInterval;
            return this;
        }

        public Builder setUseCache(boolean useCache) {
            request.useCache = useCache;
            return this;
        }

        /** Continues a partial file that a failed try left, with a Range request. */
        public Builder setAllowResume(boolean allowResume) {
            request.allowResume = allowResume;
            return this;
        }

        /** How many more tries follow a failed one. */
        public Builder setRetryCount(int retryCount) {
            request.retryCount = retryCount;
            return this;
        }

        /** The size of the chunk copied from the connection to the file. */
        public Builder setBufferSize(int bufferSize) {
            request.bufferSize = bufferSize;
            return this;
        }

        public Builder setReadBufferSize(int readBufferSize) {
            request.readBufferSize = readBufferSize;
            return this;
        }

        public Builder setWriteBufferSize(int writeBufferSize) {
            request.writeBufferSize = writeBufferSize;
            return this;
        }

        /** Connect and read timeout in milliseconds; 0 waits for ever. */
        public Builder setTimeout(int timeout) {
            request.timeout = timeout;
            return this;
        }

        public DownloadRequest build() {
            return request;
        }
    }
}
