/*
 * Robolectric tests of DPFInfo. One runs the app against the StandIn adapter process over a local
 * socket and checks the shown lines, the stored ECU code, the overlay starts and closing on
 * Close_me. The other feeds handler directly with value-then-code message pairs and checks the
 * overlay extras and the regeneration statistics. launch saves the address before the activity is
 * set up, and history reads what DPFInfo stored through a second StatsDao.
 */
package com.garnetia.opldpfmonitorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DPFInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<DPFInfo> launch(String address) {
        // commit writes synchronously, so onCreate's connect already sees the address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("address", address).commit();
        return Robolectric.buildActivity(DPFInfo.class).setup();
    }

    private static String text(DPFInfo activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Map<String, String> history(String vin) {
        StatsDao dao = StatsDao.create(app);
        Map<String, String> values = new HashMap<>();
        // The car's id is taken from what insertCar returns for the VIN; each row is a name and a
        // value.
        for (String[] row : dao.getHistory(dao.insertCar(vin))) {
            values.put(row[0], row[1]);
        }
        dao.close();
        return values;
    }

    private static int freePort() throws Exception {
        // The port is free only while it is held; once it is closed nothing listens there, so
        // connecting to it fails.
        try (ServerSocket unused = new ServerSocket(0)) {
            return unused.getLocalPort();
        }
    }

    @Test
    public void showsAndStoresTheCarAndClosesOnCloseMe() throws Exception {
        try (StandIn adapter = new StandIn("WVWZZZ1JZ3W386752", "55E20ABC", 300)) {
            ActivityController<DPFInfo> controller = launch(adapter.address);
            DPFInfo activity = controller.get();
            // The ECU line is the last identification step, so once it shows, the adapter, value
            // and VIN lines are already filled.
            StandIn.runUntil(() -> text(activity, R.id.ecu).contains("55E20ABC"));
            assertTrue(text(activity, R.id.adapter).contains("ELM327 v1.5"));
            assertTrue(text(activity, R.id.value).contains("300"));
            assertTrue(text(activity, R.id.vin).contains("WVWZZZ1JZ3W386752"));
            assertTrue(text(activity, R.id.ecu).contains("55E20ABC"));
            assertEquals("55E20ABC", history("WVWZZZ1JZ3W386752").get("T_CAR_ECUCODE"));
            Intent overlay = shadowOf(app).getNextStartedService();
            assertEquals(PopUpIcon.class.getName(), overlay.getComponent().getClassName());
            assertEquals(DPFInfo.class.getName(), overlay.getStringExtra("PID_CLASSNAME"));

            while (shadowOf(app).getNextStartedService() != null) {
                // only the starts after Close_me are counted below
            }
            app.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("some_msg", "Close_me"));
            // The broadcast is delivered on the main looper, so the looper must be idled before
            // finish can be seen.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // destroy runs onDestroy, which stops the link.
            controller.pause().stop().destroy();
            // The stand-in serves one client at a time: it answers a new one once the app's link is closed.
            try (Socket next = new Socket("127.0.0.1", Integer.parseInt(adapter.address.split(":")[1]))) {
                next.setSoTimeout(3000);
                next.getOutputStream().write("AT I\r".getBytes(StandardCharsets.US_ASCII));
                InputStream in = next.getInputStream();
                byte[] reply = new byte[64];
                assertTrue(new String(reply, 0, in.read(reply), StandardCharsets.US_ASCII).startsWith("AT I"));
            }
            // The closed link's report does not bring the removed overlay back.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    private static void post(DPFInfo activity, String key, Object value, int code) {
        Bundle data = new Bundle();
        if (value instanceof String) {
            data.putString(key, (String) value);
        } else {
            data.putInt(key, (Integer) value);
        }
        // Two messages in order, the value's data and then its BT_state code, as the handler
        // expects; the idle delivers both.
        Message message = activity.handler.obtainMessage();
        message.setData(data);
        activity.handler.sendMessage(message);
        Bundle state = new Bundle();
        state.putInt("BT_state", code);
        message = activity.handler.obtainMessage();
        message.setData(state);
        activity.handler.sendMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensSettingsFeedsOverlayAndStatisticsAndShowsFailures() throws Exception {
        DPFInfo activity = launch("127.0.0.1:" + freePort()).get();
        // Nothing listens on the free port, so the connect fails with code 4 and the state line
        // shows connect_failed.
        StandIn.runUntil(() -> text(activity, R.id.state).equals(app.getString(R.string.connect_failed)));
        assertEquals(app.getString(R.string.connect_failed), text(activity, R.id.state));
        activity.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // alert1's default from the preferences resource is 60, the level the overlay extras are
        // later expected to carry.
        assertEquals("60", ((EditTextPreference) Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                .findPreference("alert1")).getText());

        post(activity, "BT_Message", "VIN1", 11);
        post(activity, "BT_Message", "55E20ABC", 20);
        post(activity, "gUrU3h", 70, 12);
        post(activity, "4heZaP", 1000, 13);
        post(activity, "zECe8e", 1, 14);
        // Advancing the looper's clock by 120 s also moves SystemClock.elapsedRealtime, which
        // gives a burn time of 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        post(activity, "gUrU3h", 20, 12);
        post(activity, "4heZaP", 1030, 13);
        post(activity, "Phet4a", 550, 24);
        post(activity, "zECe8e", 0, 14);

        Intent overlay = null;
        // Only the last overlay start matters, since it follows the final reading.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            overlay = next;
        }
        assertEquals(20, overlay.getIntExtra("PID_LEVEL", -1));
        assertEquals(550, overlay.getIntExtra("PID_EGT", -1));
        assertEquals(0, overlay.getIntExtra("PID_STATUS", -1));
        assertEquals(60, overlay.getIntExtra("ALERT1LVL", -1));
        assertEquals(80, overlay.getIntExtra("ALERT2LVL", -1));

        Map<String, String> history = history("VIN1");
        assertEquals("70", history.get("T_LEVEL_R_BEGIN"));
        assertEquals("1000", history.get("T_MILAGE_R_BEGIN"));
        assertEquals("20", history.get("T_LEVEL_R_END"));
        // 30 is 1030 − 1000, the mileage between status 1 and status 0.
        assertEquals("30", history.get("T_MILAGE_R_PROC"));
        assertEquals("120", history.get("T_TIME_R_PROC"));
        assertEquals("20", history.get("T_CURRENT_LEVEL"));
    }
}
