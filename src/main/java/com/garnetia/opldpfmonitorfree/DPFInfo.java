/*
 * Main screen: onCreate opens the statistics store, starts the overlay and connects an
 * ObdConnection to the address in the settings. Each reading reaches handler as two messages: a
 * data Bundle, kept in value, and then a BT_state code saying what it was, so each case reads its
 * key from value. The cases update the shown lines, write to StatsDao under carID, and restart the
 * PopUpIcon service with the latest level, temperature, status and any one-off text. A Close_me
 * broadcast on ACTION_MAIN finishes the activity, and onDestroy stops the link before closing the
 * store.
 */
package com.garnetia.opldpfmonitorfree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

/**
 * The start: connects to the adapter with the settings, shows what arrives, feeds the overlay icon
 * and the statistics.
 */
public class DPFInfo extends Activity {

    static boolean debugEnabled = false;
    /**
     * Set to the newest instance in onCreate and never cleared here.
     */
    static Activity currentActivity;

    private SharedPreferences prefs;
    private StatsDao stats;
    private ObdConnection connection;

    /**
     * The newest value Message's data, read when the BT_state code that tells what it is arrives.
     */
    private Bundle value = new Bundle();
    /**
     * Row id that insertCar returns for the reported VIN; it stays 0 until code 11 arrives, so
     * earlier readings are stored under 0.
     */
    private int carID = 0;
    /**
     * Latest readings, kept so every values line and every overlay start carries all of them, not
     * just the one that changed.
     */
    private int level = 0;
    private int distance = 0;
    private int status = 0;
    private int egt = 0;
    private int pressure = 0;
    /**
     * Mileage and elapsedRealtime taken when the status last went from 0 to above 0, used to work
     * out distance and time when it returns to 0.
     */
    private int distanceBegin = 0;
    private long regenerationStart = 0;
    /**
     * Text for the overlay's next start only; startOverlay empties it after sending.
     */
    private String message = "";

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once closing, nothing more is shown: the stopped link's report would bring a removed overlay back.
            if (isFinishing()) {
                return;
            }
            Bundle data = msg.getData();
            // setState's messages (what 1) carry no data; the BT_state codes report the same.
            if (!data.containsKey("BT_state")) {
                if (msg.what != 1) {
                    // Any other message without a code is a value and only replaces value; the
                    // code that follows says how to read it, so the value must be sent first.
                    value = data;
                }
                return;
            }
            int code = data.getInt("BT_state");
            // Each case reads value, so it depends on the data message arriving just before its
            // code; a missing int key gives 0 from getInt.
            switch (code) {
                case 2:
                    showState(R.string.connecting);
                    break;
                case 5:
                    showState(R.string.adapter_reset);
                    break;
                case 6:
                    showState(R.string.adapter_setup);
                    break;
                case 8:
                    showState(R.string.probing_ecu);
                    break;
                case 9:
                    showState(R.string.ecu_session);
                    break;
                case 3:
                    showFailure(R.string.link_lost);
                    break;
                case 4:
                    showFailure(R.string.connect_failed);
                    break;
                case 35:
                    showFailure(R.string.unknown_host);
                    break;
                case 16:
                    showFailure(R.string.can_errors);
                    break;
                case 17:
                    showFailure(R.string.failed_replies);
                    break;
                case 18:
                    showFailure(R.string.unknown_ecu);
                    break;
                case 7:
                    showState(R.string.adapter_found);
                    showText(R.id.adapter, R.string.adapter);
                    break;
                case 10:
                    ((TextView) findViewById(R.id.value)).setText(getString(R.string.value, value.getInt("BT_IntMessage")));
                    break;
                case 11:
                    // Code 11 carries the VIN, and the id insertCar returns becomes carID for
                    // every later insert.
                    carID = stats.insertCar(value.getString("BT_Message"));
                    showText(R.id.vin, R.string.vin);
                    break;
                case 20:
                    stats.insertEngineEcu(value.getString("BT_Message"), carID);
                    showText(R.id.ecu, R.string.ecu);
                    // The ECU code comes after the VIN, so the history can be listed for the now
                    // known carID.
                    showStatistics();
                    break;
                case 1000:
                    ((TextView) findViewById(R.id.rate)).setText(getString(R.string.frame_rate, value.getInt("FrameRate")));
                    break;
                case 12:
                    level = value.getInt("gUrU3h");
                    stats.insertCurrentLevel(carID, level);
                    showValues();
                    break;
                case 13:
                    distance = value.getInt("4heZaP");
                    stats.insertCurrentMileage(carID, distance);
                    showValues();
                    break;
                case 14:
                    int newStatus = value.getInt("zECe8e");
                    // Only a change across 0 counts: from 0 to above 0 marks a regeneration start,
                    // and back to 0 marks its end; repeated zero or non-zero reports record
                    // nothing here.
                    if (newStatus > 0 && status == 0) {
                        stats.insertLevelBegin(carID, level);
                        stats.insertMileageBegin(carID, distance);
                        distanceBegin = distance;
                        regenerationStart = SystemClock.elapsedRealtime();
                    } else if (newStatus == 0 && status > 0) {
                        stats.insertLevelEnd(carID, level);
                        // Worked numbers: a start at level 70 and distance 1000 that ends at level
                        // 20 and distance 1030 after 120 s stores 70 and 1000 as begin, 20 as end,
                        // 30 as distance and 120 as burn time in whole seconds.
                        stats.insertMileageProc(carID, distance - distanceBegin);
                        stats.insertBurnTime(carID, (SystemClock.elapsedRealtime() - regenerationStart) / 1000);
                    }
                    status = newStatus;
                    showValues();
                    break;
                case 15:
                    pressure = value.getInt("Am7ueD9h");
                    stats.insertCurrentDiff(carID, pressure);
                    showValues();
                    break;
                // Codes 22 and 24 both fill egt, from different keys; whichever arrived last is
                // shown.
                case 22:
                    egt = value.getInt("4reZeV");
                    showValues();
                    break;
                case 24:
                    egt = value.getInt("Phet4a");
                    showValues();
                    break;
            }
        }
    };

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the Close_me extra finishes the activity; other ACTION_MAIN broadcasts are
            // ignored.
            if ("Close_me".equals(intent.getStringExtra("some_msg"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        setContentView(R.layout.dpfinfo);
        showState(R.string.idle);
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DPFInfo.this, SettingsActivity.class));
            }
        });
        // Defaults are written before prefs is read and before the first startOverlay, whose
        // Integer.parseInt of alert1 and alert2 would throw on the empty fallback if no value were
        // stored.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        stats = StatsDao.create(this);
        stats.open();
        registerReceiver(closeReceiver, new IntentFilter(Intent.ACTION_MAIN));
        startOverlay();
        connection = new ObdConnection(this, handler);
        // The link starts last, once the store and prefs that its reports are handled with exist.
        connection.connect(prefs.getString("address", null));
    }

    @Override
    protected void onDestroy() {
        // The link is stopped first, before the store it writes through is closed.
        connection.stop();
        stats.close();
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    private void showState(int words) {
        ((TextView) findViewById(R.id.state)).setText(words);
    }

    private void showFailure(int words) {
        showState(words);
        // A failure text also goes to the overlay, where it is shown once.
        message = getString(words);
        startOverlay();
    }

    /**
     * Shows the text of the newest value Message in a line, and on the overlay icon.
     */
    private void showText(int view, int format) {
        message = value.getString("BT_Message");
        ((TextView) findViewById(view)).setText(getString(format, message));
        startOverlay();
    }

    /**
     * Every reading redraws all five values and restarts the overlay, so level, egt and status
     * there are always the latest.
     */
    private void showValues() {
        ((TextView) findViewById(R.id.values)).setText(getString(R.string.live_values, level, distance, status, egt, pressure));
        startOverlay();
    }

    private void showStatistics() {
        StringBuilder text = new StringBuilder();
        // Each history row is a name and a value, printed one per line.
        for (String[] row : stats.getHistory(carID)) {
            text.append(row[0]).append(": ").append(row[1]).append('\n');
        }
        ((TextView) findViewById(R.id.stats)).setText(text);
    }

    /**
     * Every start of the overlay reads all its extras; a text is shown once, so it goes with one start.
     */
    private void startOverlay() {
        startService(new Intent(this, PopUpIcon.class)
                .putExtra("PID_LEVEL", level)
                .putExtra("PID_EGT", egt)
                .putExtra("PID_STATUS", status)
                .putExtra("ALERT1LVL", Integer.parseInt(prefs.getString("alert1", "")))
                .putExtra("ALERT2LVL", Integer.parseInt(prefs.getString("alert2", "")))
                .putExtra("PID_CLASSNAME", DPFInfo.class.getName())
                .putExtra(ExtraKeys.MESSAGE, message));
        message = "";
    }
}
