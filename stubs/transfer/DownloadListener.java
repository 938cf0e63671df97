// Stand-in for the download library (not part of this project): what TaskQueue reports a request's end to.
package transfer;

public interface DownloadListener {
    /** The request has ended: error is null when the file is saved or skipped as existing. */
    void onDone(DownloadRequest request, Exception error);
}
