package com.lt.plugin.fs;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.Callback;
import core.PluginContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app: calls one method of the plug-in by name, as the app does, and prints each
 * answer as "CODE TEXT", then each activity that the call started.
 * Run: mvn -q test -Dtest=HostExample -Dcall=METHOD -Doptions='JSON'
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void call() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Released at the first answer, so later answers from a method that answers more than once
        // may not be printed.
        CountDownLatch answered = new CountDownLatch(1);
        Callback callback = (code, text) -> {
            System.out.println(code + " " + text);
            answered.countDown();
        };
        JSONObject options = new JSONObject(System.getProperty("options", "{}"));
        // Without -Dcall the name is null and getMethod throws. The method must be public and take
        // the host's three arguments.
        Fs.class.getMethod(System.getProperty("call"), JSONObject.class, PluginContext.class, Callback.class)
                .invoke(new Fs(), options, new PluginContext(activity), callback);
        // 30 s leaves room for a download to answer from its own thread.
        if (!answered.await(30, TimeUnit.SECONDS)) {
            System.out.println("no answer");
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started " + describe(started));
        }
    }

    private static String describe(Intent intent) {
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser is described through the intent it wraps. A share has no data, so its stream
        // extra is shown instead.
        return intent.getAction() + " " + (null != target ? "[" + describe(target) + "]"
                : intent.getType() + " " + (null != intent.getData() ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM)));
    }
}
