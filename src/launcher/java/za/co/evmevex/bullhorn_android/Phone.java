package za.co.evmevex.bullhorn_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the app under Robolectric, as a phone would: it opens the activities
 * that the app starts (keeping a back stack), runs the services that it starts, delivers pushes to
 * the listener that the manifest names, and waits for the server's replies.
 */
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public Phone() {
        // The phone's speaker: Robolectric's media player plays a sound only once told its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /** Opens the manifest's MAIN/LAUNCHER activity, as a launcher does. */
    public Activity launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Hands a GCM message to the service that the manifest declares for it. */
    public void push(Bundle data) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        ResolveInfo listener = app.getPackageManager().queryIntentServices(receive, 0).get(0);
        run(receive.setClassName(app, listener.serviceInfo.name).putExtras(data));
    }

    public void back() {
        current().onBackPressed();
        settle();
    }

    /**
     * Runs the main looper until the screen is still: every request answered, every started
     * service run, every started activity opened and every finished one closed.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            awaitReplies();
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (service != null) {
                run(service);
            } else if (activity != null) {
                open(activity);
            } else if (!stack.isEmpty() && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().start().resume();
                }
            } else {
                return;
            }
        }
    }

    private void open(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        ActivityController<? extends Activity> next =
            Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup();
        if (!stack.isEmpty()) {
            stack.peek().stop();
            if (current().isFinishing()) {
                stack.pop().destroy();
            }
        }
        stack.push(next);
        settle();
    }

    private void run(Intent intent) {
        Class<?> cls = classOf(intent);
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
                .create().handleIntent().destroy();
        } else {
            Robolectric.buildService(cls.asSubclass(Service.class), intent)
                .create().startCommand(0, 1).destroy();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until Volley holds no request (10 s at most). */
    public static void awaitReplies() {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (pendingRequests() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int pendingRequests() {
        final int[] count = {0};
        // cancelAll visits every request that the queue still holds; answering false cancels none.
        BullhornApp.volley.getRequestQueue().cancelAll(request -> {
            count[0]++;
            return false;
        });
        return count[0];
    }
}
