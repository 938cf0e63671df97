package params;

/**
 * Options of Fs.download: the http(s) url, the path to save it to, force to download again over an
 * existing file, and autoOpen to open the file once it is saved.
 */
public class DownloadParams {
    public String url;
    public String path;
    /**
     * Without force, an existing file is kept and answered as done.
     */
    public boolean force;
    public boolean autoOpen;
}
