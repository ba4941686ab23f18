package com.braroria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.view.OfferIconView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the ad-server stand-in on data that the test writes, and bounded waits on the
 * main looper.
 */
public final class Jobs {
    private Jobs() {
    }

    /** Starts the stand-in on json and points the SDK at it. */
    public static AdServer server(String json) throws IOException {
        // Deleted at JVM exit, so each call leaves no file behind.
        File file = File.createTempFile("adserver", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        AdServer server = new AdServer(file, 0).start();
        // A static field: the latest server started wins, as BackgroundTest relies on when it
        // starts a second one.
        Constants.BRARORIA_API_URL = server.getUrl();
        return server;
    }

    /** Launches the game as a phone does and starts the SDK through the Unity bridge. */
    public static MainActivity startGame() {
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startSdk();
        return activity;
    }

    /** What the game's Unity scripts do at start. */
    public static void startSdk() {
        BraroriaWrapper.setCallbackHander("Ads");
        BraroriaWrapper.setUserID("u1");
        BraroriaWrapper.initAppID("app1", "secret1");
    }

    /** @return the offer icon laid out over the activity, or null */
    public static OfferIconView icon(Activity activity) {
        // A width of 0 means the icon has been added but not yet laid out.
        return (OfferIconView) find(activity.getWindow().getDecorView(), v -> v instanceof OfferIconView && v.getWidth() > 0);
    }

    /** @return the shown text view or button of the activity with that text, or null */
    public static TextView text(Activity activity, String text) {
        // getText returns a CharSequence that may be styled, so it is compared by content, not
        // with equals.
        return (TextView) find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Robolectric steps a view animation frame by frame, and the busy spinner is set to turn for
     * days: tests stop it once it shows.
     */
    public static void stopSpinner(Activity activity) {
        stopSpinner(activity.getWindow().getDecorView());
    }

    private static void stopSpinner(View view) {
        // Only rotations are cleared, and other view animations keep running.
        if (view.getAnimation() instanceof RotateAnimation) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stopSpinner(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Starts the activity from the Intent as setup() does, stopping the spinner it shows on resume. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        // The same steps as setup() up to postResume. The spinner that resume starts is cleared
        // before visible(), so later looper runs don't step its frames.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().postResume();
        stopSpinner(controller.get());
        return controller.visible().get();
    }

    public static View find(View view, Predicate<View> match) {
        // A view that isn't shown hides its whole subtree, so null also covers matches that aren't
        // visible.
        if (!view.isShown()) {
            return null;
        }
        // The search is depth-first, and the first match in child order is returned.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, its clock going on with time, until done holds; twenty seconds at the most. */
    public static void await(BooleanSupplier done) {
        // The deadline uses the wall clock, because idleFor moves only the looper's own clock.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor advances the paused main looper 20 ms and runs what is due. The sleep lets
            // server and network threads progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
