/*
 * Runs the DPFInfo activity under Robolectric against a StandIn adapter. It stores the adapter's
 * address as a preference, waits until the ecu view shows text, prints every text view beside it
 * and shuts the activity down.
 */
package com.garnetia.opldpfmonitorfree;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): the app under Robolectric, its host, against the stand-in adapter.
 * Not part of the default test run; mvn test -Dtest=StartApp -Dvin=.. -Decu=.. -Dvalue=..
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // System properties vin, ecu and value override these defaults. The try block closes the
        // adapter only after the activity has been destroyed.
        try (StandIn adapter = new StandIn(System.getProperty("vin", "WVWZZZ1JZ3W386752"),
                System.getProperty("ecu", "55E20ABC"), Integer.getInteger("value", 300))) {
            // The address is written before setup(), so it is already stored when the activity is
            // created, started and resumed; commit() writes it synchronously.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("address", adapter.address).commit();
            ActivityController<DPFInfo> controller = Robolectric.buildActivity(DPFInfo.class).setup();
            DPFInfo activity = controller.get();
            TextView ecu = activity.findViewById(R.id.ecu);
            StandIn.runUntil(() -> ecu.length() > 0);
            ViewGroup screen = (ViewGroup) ecu.getParent();
            // Every child of the ecu view's parent is cast to TextView, so any other kind of child
            // would throw ClassCastException here.
            for (int i = 0; i < screen.getChildCount(); i++) {
                System.out.println(((TextView) screen.getChildAt(i)).getText());
            }
            controller.pause().stop().destroy();
        }
    }
}
