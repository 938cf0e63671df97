package params;

/**
 * Options of Fs.open: s is the path of the file to open.
 */
public class OpenParams {
    /**
     * Filled from the options' "s" key.
     */
    public String s;
}
