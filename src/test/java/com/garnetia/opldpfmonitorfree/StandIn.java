/*
 * Runs stubs/ElmAdapter.java as a separate java process and gives tests its address; close kills
 * the process, which drops any open link.
 */
package com.garnetia.opldpfmonitorfree;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import android.os.Looper;
import org.robolectric.Shadows;

/**
 * Starts the stand-in adapter from stubs/ on a free local port, the way the README does.
 */
final class StandIn implements Closeable {

    private final Process process;
    final String address;

    StandIn(String vin, String ecuCode, int value) throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ElmAdapter.java",
                "0", vin, ecuCode, String.valueOf(value)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the process prints its first line, listening on followed by the port it was
        // given for 0.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        address = "127.0.0.1:" + line.substring("listening on ".length());
    }

    /** Runs the main looper, as the app's host does, until done or about six seconds have passed. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The looper is idled between sleeps so reports posted by the link thread are delivered
        // and done can see them.
        for (int tries = 0; tries < 300 && !done.getAsBoolean(); tries++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle delivers reports that arrived during the final sleep.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
