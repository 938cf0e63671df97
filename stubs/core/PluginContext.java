// Stand-in for the host app's plug-in API (not part of this project): the context that the host hands
// to each call, wrapping its Activity.
package core;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.util.function.BiConsumer;

public class PluginContext extends ContextWrapper {
    public PluginContext(Activity activity) {
        super(activity);
    }

    /**
     * Answers (granted, neverAskAgain) for the permissions. This stand-in shows no dialog: it answers
     * at once whether every permission is already granted, and never "never ask again".
     */
    public void requestPermissions(BiConsumer<Boolean, Boolean> result, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        result.accept(granted, false);
    }
}
