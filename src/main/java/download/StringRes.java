package download;

import com.lt.plugin.fs.R;

public final class StringRes {
    public static final int INVALID_PATH = R.string.invalid_path;
    public static final int SHARE_TITLE = R.string.share_title;

    private StringRes() {
    }
}
