package com.braroria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braroria.adserver.AdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the ad-server stand-in on data that the test writes, and bounded waits on the
 * main looper.
 */
public final class Jobs {
    private Jobs() {
    }

    /** Starts the stand-in on json and points the SDK at it. */
    public static AdServer server(String json) throws IOException {
        File file = File.createTempFile("adserver", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        AdServer server = new AdServer(file, 0).start();
        Constants.BRARORIA_API_URL = server.getUrl();
        return server;
    }

    /** Runs the main looper, its clock going on with time, until done holds; ten seconds at the most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
