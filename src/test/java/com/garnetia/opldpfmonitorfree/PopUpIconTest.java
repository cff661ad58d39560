/*
 * Robolectric tests of the PopUpIcon overlay service. start sends the same extras DPFInfo sends
 * and restarts one service instance; window and touch inspect its views through Robolectric's
 * window manager and drive it with touch events on its progress bar. The tests cover the level
 * colours against the alert levels, the status dot, one-off messages, dragging and snapping,
 * tapping to open DPFInfo, and dropping on the remove target to stop.
 */
package com.garnetia.opldpfmonitorfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PopUpIconTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PopUpIcon> controller;
    private PopUpIcon icon;
    private View chatHead;
    private int startId = 1;

    /** The extras DPFInfo sends with every start. */
    private Intent extras(int level, int egt, int status, String message) {
        return new Intent(app, PopUpIcon.class).putExtra("PID_LEVEL", level).putExtra("PID_EGT", egt)
                .putExtra("PID_STATUS", status).putExtra("ALERT1LVL", 60).putExtra("ALERT2LVL", 80)
                .putExtra("PID_CLASSNAME", DPFInfo.class.getName()).putExtra(ExtraKeys.MESSAGE, message);
    }

    private void start(Intent intent) {
        if (controller == null) {
            // The first start creates the service; later ones reuse it with a new intent, as
            // repeated startService calls do.
            controller = Robolectric.buildService(PopUpIcon.class, intent).create();
            icon = controller.get();
        } else {
            controller.withIntent(intent);
        }
        // A fresh start id each time, as the system gives.
        controller.startCommand(0, startId++);
        // Idling 300 ms runs what the start posted on the main looper before the views are read.
        idle(300);
        chatHead = (View) icon.progressBar.getParent();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        icon.progressBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // idle(0) runs only what is already due, with no delayed work.
        idle(0);
    }

    /** The overlay window that holds the view. */
    private View window(int id) {
        // Each overlay is its own window; this returns the first that holds the id.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(icon.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        throw new AssertionError("no window holds " + id);
    }

    private TextView soot() {
        return chatHead.findViewById(R.id.sootlvl);
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void firstStartShowsLevelTemperatureAndStatus() {
        start(extras(45, 500, 1, ""));
        assertEquals("45", soot().getText().toString());
        // The progress bar shows the temperature, 500, not the level.
        assertEquals(500, icon.progressBar.getProgress());
        assertEquals(View.VISIBLE, chatHead.findViewById(R.id.statuspoint).getVisibility());
    }

    @Test
    public void levelColoursStatusDotAndMessages() {
        start(extras(45, 500, 1, ""));
        start(extras(59, 500, 1, ""));
        // 59 keeps the normal colour; 60 reaches ALERT1LVL and 80 reaches ALERT2LVL, both
        // inclusive.
        assertEquals(color(R.color.textColor), soot().getCurrentTextColor());
        start(extras(60, 500, 1, ""));
        assertEquals(color(R.color.textColorAlert), soot().getCurrentTextColor());
        start(extras(80, 500, 0, "Adapter found"));
        assertEquals(color(R.color.textColorCritical), soot().getCurrentTextColor());
        assertEquals(View.INVISIBLE, chatHead.findViewById(R.id.statuspoint).getVisibility());

        View message = window(R.id.txt1);
        assertEquals("Adapter found", ((TextView) message.findViewById(R.id.txt1)).getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        // The message window hides itself within 4 s.
        idle(4000);
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void dragSnapsToTheNearerSideAndKeepsThePosition() {
        start(extras(45, 500, 1, ""));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHead.getLayoutParams();
        int width = icon.getResources().getDisplayMetrics().widthPixels;
        // Collapsed, the icon is as wide as its image.
        assertEquals(chatHead.findViewById(R.id.chathead_img).getWidth(), chatHead.getWidth());
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        touch(MotionEvent.ACTION_MOVE, 250, 150);
        touch(MotionEvent.ACTION_UP, 250, 150);
        // Released at x 250, it snaps to the right edge, less its own width.
        assertEquals(width - chatHead.findViewById(R.id.chathead_img).getWidth(), params.x);
        // The saved POPUPX is 240, the 250 − 10 moved, not the snapped x.
        assertEquals(240, PreferenceManager.getDefaultSharedPreferences(app).getInt("POPUPX", -1));

        touch(MotionEvent.ACTION_DOWN, 250, 150);
        touch(MotionEvent.ACTION_MOVE, 50, 150);
        touch(MotionEvent.ACTION_UP, 50, 150);
        // Dragged back to 50, it snaps to the left edge.
        assertEquals(0, params.x);
    }

    @Test
    public void dropOnRemoveTargetStopsAndTapOpensParent() {
        start(extras(45, 500, 1, ""));
        touch(MotionEvent.ACTION_DOWN, 20, 120);
        // Down and up on one spot is a tap, which starts the activity named in PID_CLASSNAME.
        touch(MotionEvent.ACTION_UP, 20, 120);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DPFInfo.class.getName(), opened.getComponent().getClassName());

        int width = icon.getResources().getDisplayMetrics().widthPixels;
        int height = icon.getResources().getDisplayMetrics().heightPixels;
        touch(MotionEvent.ACTION_DOWN, 20, 120);
        // Holding for 600 ms brings up the remove target.
        idle(600);
        assertEquals(View.VISIBLE, window(R.id.remove_img).getVisibility());
        touch(MotionEvent.ACTION_MOVE, width / 2, height - 10);
        touch(MotionEvent.ACTION_UP, width / 2, height - 10);
        // Dropping near the bottom centre stops the service.
        assertEquals(PopUpIcon.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        Intent close = shadowOf(app).getBroadcastIntents().get(0);
        // On destroy the service broadcasts Close_me, the extra DPFInfo's receiver finishes on.
        assertEquals("Close_me", close.getStringExtra("some_msg"));
    }
}
