/*
 * Robolectric tests of ObdConnection and ElmProtocol. The handler keeps a copy of every message's
 * data in reports and adds setState's argument under what1; indexOf and await search reports from
 * a given index, so codes must appear in order. The first tests connect to a StandIn process or to
 * addresses that fail. The rest call ElmProtocol.onResponse directly with adapter reply lines and
 * check its state, next command and reported codes.
 */
package com.garnetia.opldpfmonitorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObdConnectionTest {

    /** What reaches the handler: each Message's data, and setState's state under "what1". */
    private final List<Bundle> reports = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied because the Message is recycled once handleMessage returns.
            Bundle data = new Bundle(msg.getData());
            if (msg.what == 1) {
                data.putInt("what1", msg.arg1);
            }
            reports.add(data);
        }
    };

    private int indexOf(String key, int value, int from) {
        for (int i = from; i < reports.size(); i++) {
            if (reports.get(i).containsKey(key) && reports.get(i).getInt(key) == value) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper until the report arrives after index from; returns its index. */
    private int await(String key, int value, int from) throws InterruptedException {
        StandIn.runUntil(() -> indexOf(key, value, from) >= 0);
        int index = indexOf(key, value, from);
        assertTrue("no " + key + "=" + value + " in " + reports, index >= 0);
        return index;
    }

    /** The text the value Message just before the code carried. */
    private String textBefore(int index) {
        // Relies on each value message being sent just before its code, so index − 1 holds the
        // text.
        return reports.get(index - 1).getString("BT_Message");
    }

    @Test
    public void connectsIdentifiesPollsAndStops() throws Exception {
        try (StandIn adapter = new StandIn("WVWZZZ1JZ3W386752", "55E20ABC", 300)) {
            ObdConnection connection = new ObdConnection(RuntimeEnvironment.getApplication(), handler);
            connection.connect(adapter.address);
            // Each search starts from the previous index, which proves the order: connecting,
            // adapter found, VIN, ECU, frame rate.
            int connecting = await("BT_state", 2, 0);
            int found = await("BT_state", 7, connecting);
            assertEquals("ELM327 v1.5", textBefore(found));
            int vin = await("BT_state", 11, found);
            assertEquals("WVWZZZ1JZ3W386752", textBefore(vin));
            int ecu = await("BT_state", 20, vin);
            assertEquals("55E20ABC", textBefore(ecu));
            int rate = await("BT_state", 1000, ecu);
            // Early frame-rate reports can carry 0, so the test waits for one with a non-zero
            // rate, which shows polling has run.
            while (reports.get(rate - 1).getInt("FrameRate") == 0) {
                rate = await("BT_state", 1000, rate + 1);
            }
            connection.stop();
            // stop reports setState(0), seen here as what1 = 0 after the last rate.
            await("what1", 0, rate);
        }
    }

    @Test
    public void reportsFailedConnectUnknownHostAndLostLink() throws Exception {
        int port;
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        new ObdConnection(RuntimeEnvironment.getApplication(), handler).connect("127.0.0.1:" + port);
        // The port was freed above, so the connect is refused and code 4 follows.
        await("BT_state", 4, 0);
        new ObdConnection(RuntimeEnvironment.getApplication(), handler).connect("no-such-adapter.invalid:35000");
        // A name under .invalid cannot resolve, which gives code 35.
        await("BT_state", 35, 0);

        StandIn adapter = new StandIn("VIN", "55E20ABC", 1);
        ObdConnection connection = new ObdConnection(RuntimeEnvironment.getApplication(), handler);
        connection.connect(adapter.address);
        int found = await("BT_state", 7, 0);
        // Killing the adapter process after it was found drops the socket, so code 3 must follow.
        adapter.close();
        await("BT_state", 3, found);
        connection.stop();
    }

    // ElmProtocol, fed line by line as StreamReader does.

    private ElmProtocol protocol;

    private void feed(String... lines) {
        for (String line : lines) {
            // Each line becomes a fresh byte list with no terminator, one onResponse call per
            // line.
            List<Byte> buffer = new ArrayList<>();
            for (byte b : line.getBytes(StandardCharsets.US_ASCII)) {
                buffer.add(b);
            }
            protocol.onResponse(buffer);
        }
        // Reports are posted to the main looper, so it is idled once all lines are fed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the adapter setup up to the first ECU request, state 15. */
    private void setUp() {
        protocol = new ElmProtocol(handler, RuntimeEnvironment.getApplication(), 0);
        feed("ATZ", "ELM327 v1.5", "AT E0", "OK", "ELM327 v1.5");
        // The exact number of replies matters: the asserts below expect state 15 and AT CAF1 as
        // the next command right after them.
        for (int i = 0; i < 10; i++) {
            feed("OK");
        }
        feed("OK", "NO DATA", "OK");
        assertEquals(15, protocol.getState());
        assertEquals("AT CAF1", protocol.nextCommand());
    }

    private void repeat(String line, int times) {
        for (int i = 0; i < times; i++) {
            feed(line);
        }
    }

    @Test
    public void rejectedAtStepRestartsAtReset() {
        protocol = new ElmProtocol(handler, RuntimeEnvironment.getApplication(), 0);
        // A ? in place of OK is a rejected command.
        feed("ATZ", "ELM327 v1.5", "AT E0", "?");
        assertEquals(1, protocol.getState());
        assertEquals("AT Z", protocol.nextCommand());
        protocol.stop();
    }

    @Test
    public void canErrorsAndFailedRepliesHaveLimits() {
        setUp();
        // Five CAN ERROR lines are tolerated; the sixth reports code 16.
        repeat("CAN ERROR", 5);
        assertEquals(-1, indexOf("BT_state", 16, 0));
        feed("CAN ERROR");
        assertTrue(indexOf("BT_state", 16, 0) >= 0);

        setUp();
        repeat("NO DATA", 5);
        assertEquals(-1, indexOf("BT_state", 17, 0));
        // While the count is under the limit, the same request, 20, is sent again.
        assertEquals("20", protocol.nextCommand());
        feed("NO DATA");
        assertTrue(indexOf("BT_state", 17, 0) >= 0);
        protocol.stop();
    }

    @Test
    public void identificationNeedsWholeRepliesAndAKnownEcu() {
        setUp();
        // 0x012C = 300 is the value reported with code 10.
        feed("7E8 01 60", "7E8 04 5A 9A 01 2C");
        int value = indexOf("BT_state", 10, 0);
        assertEquals(300, reports.get(value - 1).getInt("BT_IntMessage"));
        // The first frame declares 0x13 = 19 bytes: 6 come with it and 7 with the next frame, so
        // code 11 waits until the third frame brings the last 6.
        feed("7E8 10 13 5A 90 57 56 57 5A", "7E8 21 5A 5A 31 4A 5A 33 57");
        assertEquals(-1, indexOf("BT_state", 11, 0));
        feed("7E8 22 33 38 36 37 35 32");
        assertEquals("WVWZZZ1JZ3W386752", textBefore(indexOf("BT_state", 11, 0)));
        assertEquals("1A97", protocol.nextCommand());

        // 10 bytes, 6 + 4: the serial completes and is reported with 20, then as unknown with 18,
        // leaving no next command and a state other than 100.
        feed("7E8 10 0A 5A 97 41 42 43 31", "7E8 21 32 33 34 35");
        assertEquals("ABC12345", textBefore(indexOf("BT_state", 20, 0)));
        assertTrue(indexOf("BT_state", 18, 0) >= 0);
        assertEquals("", protocol.nextCommand());
        assertFalse(protocol.getState() == 100);
        protocol.stop();
    }

    @Test
    public void repliesOfAnyLengthComplete() {
        setUp();
        feed("7E8 01 60", "7E8 04 5A 9A 01 2C");
        // 20 bytes: the first frame's 6 and two full follow-on frames
        feed("7E8 10 14 5A 90 57 56 57 5A", "7E8 21 5A 5A 31 4A 5A 33 57", "7E8 22 33 38 36 37 35 32 31");
        assertEquals("WVWZZZ1JZ3W3867521", textBefore(indexOf("BT_state", 11, 0)));
        // a single-frame serial after the longer VIN
        feed("7E8 05 5A 97 45 32 30");
        assertEquals("E20", textBefore(indexOf("BT_state", 20, 0)));
        // A known serial ends at state 100.
        assertEquals(100, protocol.getState());
        protocol.stop();

        setUp();
        feed("7E8 01 60", "7E8 04 5A 9A 01 2C", "7E8 03 5A 90 41");
        // a serial with no accepted byte is unknown
        feed("7E8 03 5A 97 20");
        assertTrue(indexOf("BT_state", 18, 0) >= 0);
        protocol.stop();
    }
}
