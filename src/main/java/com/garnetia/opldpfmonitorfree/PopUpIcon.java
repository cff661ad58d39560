/*
 * Floats an icon over other apps in system overlay windows and shows values received through start
 * intents: a colour-coded number, a progress bar and a status dot, plus a short-lived text bubble.
 * Each start command reads its extras and applies them through updateValue, and the first start
 * also builds the windows via initViews. Touches on the icon drag it, open a stored activity class
 * on a quick tap, or, after a long press, reveal a drop target at the bottom centre where
 * releasing stops the service. The position is saved to default shared preferences after every
 * release and restored when the windows are next built.
 */
package com.garnetia.opldpfmonitorfree;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PopUpIcon extends Service {

    /**
     * Created in onCreate; initViews reads the saved position from it, so onCreate must run before
     * the first start command.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private WindowManager windowManager;
    private RelativeLayout chatHeadLayout;
    /**
     * Set true when the windows are built in initViews and false again in onDestroy.
     */
    public Boolean serviceRunning = false;
    private RelativeLayout removeLayout;
    private LinearLayout messageLayout;
    private LinearLayout messageContainer;
    private ImageView chatHeadImage;
    private TextView messageText;
    private ImageView removeImage;
    ProgressBar progressBar;

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; moves are measured from here.
     */
    private int touchDownX;
    private int touchDownY;
    /**
     * Window position at ACTION_DOWN, to which each move's finger offset is added.
     */
    private int startLayoutX;
    private int startLayoutY;
    /**
     * Refreshed in initViews and onConfigurationChanged; every edge, clamp and drop-target
     * calculation reads it.
     */
    private Point screenSize = new Point();
    /**
     * Set by snapToSide and read by showMessage to choose which side of the icon the bubble opens
     * on.
     */
    private boolean onLeftSide = true;
    private String message = "";
    private int statusValue = 0;
    private int levelValue = 0;
    private int egtValue = 0;
    /**
     * Alert values arrive from intents; updateValue copies them into the thresholds that the level
     * colouring compares against.
     */
    private int alert1Value = 300;
    private int alert2Value = 300;
    private int alert1Threshold = 300;
    private int alert2Threshold = 300;
    private String className = null;

    /**
     * Resolved from the class name extra; while null, a tap only logs.
     */
    Class<?> parentClass = null;

    private void initViews()
    {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        serviceRunning = true;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        removeLayout = (RelativeLayout) inflater.inflate(R.layout.emove, null);

        // Overlay window that takes no key focus, so input keeps going to the app underneath, and
        // may extend past the screen edges.
        final WindowManager.LayoutParams removeParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the top-left corner, which all the
        // position arithmetic below assumes.
        removeParams.gravity= Gravity.TOP|Gravity.LEFT;
        // The drop target starts hidden and is shown only once a long press fires.
        try {
            removeLayout.setVisibility(View.GONE);
            removeImage = removeLayout.findViewById(R.id.remove_img);
            windowManager.addView(removeLayout, removeParams);
        }
        catch(Exception ex){
        }

        chatHeadLayout = (RelativeLayout) inflater.inflate(R.layout.chathead, null);
        progressBar = chatHeadLayout.findViewById(R.id.progressBar2);
        chatHeadImage = chatHeadLayout.findViewById(R.id.chathead_img);

        // Screen size in pixels, taken with the older width and height getters on old platform
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            int w = windowManager.getDefaultDisplay().getWidth();
            int h = windowManager.getDefaultDisplay().getHeight();
            screenSize.set(w, h);
        }

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        layoutParams.gravity= Gravity.TOP|Gravity.LEFT;

        // Restores the last saved position, defaulting to x 0 and y 100 when nothing is saved.
        layoutParams.x  = prefs.getInt("POPUPX",0);
        layoutParams.y = prefs.getInt("POPUPY", 100);

        try {
            windowManager.addView(chatHeadLayout, layoutParams);
        }
        catch(Exception ex)
        {
        }

        // The listener sits on the progress bar, so touches on that view drive dragging, tapping
        // and removal.
        progressBar.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture state kept across events; longPressed and dragging are reset on
            // ACTION_UP.
            long downTime = 0;
            long upTime = 0;
            boolean longPressed = false;
            boolean dragging = false;
            int removeBaseWidth = 0;
            int removeBaseHeight = 0;

            Handler longPressHandler = new Handler();
            // Fires 600 ms after the touch goes down unless ACTION_UP cancels it first; it enters
            // remove mode and shows the drop target. Movement does not cancel it, so a drag held
            // for 600 ms also enters remove mode.
            Runnable longPressRunnable = new Runnable() {

                @Override
                public void run() {
                    longPressed = true;
                    removeLayout.setVisibility(View.VISIBLE);
                    centerRemoveView();
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // The remove image's base size is captured here so it can be restored
                        // after the image is enlarged on hover.
                        downTime = System.currentTimeMillis();
                        longPressHandler.postDelayed(longPressRunnable, 600);
                        removeBaseHeight = removeImage.getLayoutParams().height;
                        removeBaseWidth = removeImage.getLayoutParams().width;

                        touchDownX = x;
                        touchDownY = y;

                        startLayoutX = layoutParams.x;
                        startLayoutY = layoutParams.y;

                        // Touching the icon hides the bubble at once and cancels its pending
                        // auto-hide.
                        if (messageLayout != null) {
                            messageLayout.setVisibility(View.GONE);
                            handler.removeCallbacks(hideMessageRunnable);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Example: finger down at (200,500) with the window at (0,400); moving to
                        // (260,540) gives a delta of (60,40) and a new window position of
                        // (60,440).
                        int deltaX = x - touchDownX;
                        int deltaY = y - touchDownY;

                        int newX = deltaX + startLayoutX;
                        int newY = deltaY + startLayoutY;

                        if (longPressed) {
                            // touch area around the remove target at the bottom centre
                            int minXTouch = (screenSize.x / 2) - (int) (removeBaseWidth * 1.5);
                            int maxXTouch = (screenSize.x / 2) + (int)(removeBaseWidth * 1.5);
                            int minYTouch = (screenSize.y - (int) (removeBaseHeight * 1.5));

                            if (x >= minXTouch && x <= maxXTouch && y >= minYTouch) {
                                dragging = true;

                                int newRemoveImageX = (int) ((screenSize.x - removeBaseHeight * 1.5) / 2);
                                int newRemoveImageY = (int) (screenSize.y - (removeBaseWidth * 1.5 + getTopOffset()));

                                // Comparing against the base height makes the image grow to 1.5
                                // times only on first entry, so repeated moves inside the zone do
                                // not compound the size.
                                if(removeImage.getLayoutParams().height == removeBaseHeight) {
                                    removeImage.getLayoutParams().height = (int) (removeBaseHeight * 1.5);
                                    removeImage.getLayoutParams().width = (int) (removeBaseWidth * 1.5);

                                    WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) removeLayout.getLayoutParams();

                                    removeParams.x = newRemoveImageX;
                                    removeParams.y = newRemoveImageY;

                                    windowManager.updateViewLayout(removeLayout, removeParams);
                                }

                                // Half the size difference between the two windows, added to the
                                // target's position, centres the icon over the target.
                                layoutParams.x = (Math.abs(removeLayout.getWidth() - chatHeadLayout.getWidth()))/2 + newRemoveImageX;
                                layoutParams.y = (Math.abs(removeLayout.getHeight() - chatHeadLayout.getHeight()))/2 + newRemoveImageY;

                                windowManager.updateViewLayout(chatHeadLayout, layoutParams);

                                // Breaking here skips the normal drag update, so the icon stays
                                // pinned to the target while the finger is inside the zone.
                                break;
                            } else {
                                // Leaving the zone restores the target to its base size and puts
                                // it back at the bottom centre.
                                dragging = false;
                                removeImage.getLayoutParams().height = removeBaseHeight;
                                removeImage.getLayoutParams().width = removeBaseWidth;
                                WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) removeLayout.getLayoutParams();

                                int initRemoveX = (screenSize.x - removeLayout.getWidth()) / 2;
                                int initRemoveY = screenSize.y - (removeLayout.getHeight() + getTopOffset());

                                removeParams.x = initRemoveX;
                                removeParams.y = initRemoveY;

                                windowManager.updateViewLayout(removeLayout, removeParams);
                            }
                        }

                        layoutParams.x = newX;
                        layoutParams.y = newY;

                        windowManager.updateViewLayout(chatHeadLayout, layoutParams);
                        break;

                    case MotionEvent.ACTION_UP:

                        // Every release leaves remove mode, hides the target, resets its size and
                        // cancels a pending long press.
                        longPressed = false;
                        removeLayout.setVisibility(View.GONE);
                        removeImage.getLayoutParams().height = removeBaseHeight;
                        removeImage.getLayoutParams().width = removeBaseWidth;

                        longPressHandler.removeCallbacks(longPressRunnable);

                        // Releasing over the target stops the service, whose onDestroy removes all
                        // the windows; when DPFInfo.debugEnabled is set, DPFInfo.currentActivity
                        // is finished first.
                        if (dragging) {
                            if (DPFInfo.debugEnabled) {
                                DPFInfo.currentActivity.finish();
                            }
                            stopService(new Intent(PopUpIcon.this, PopUpIcon.class));
                            dragging = false;
                            break;
                        }

                        deltaX = x - touchDownX;
                        deltaY = y - touchDownY;

                        // A tap means movement under 5 px on both axes and release within 300 ms
                        // of the press; a tap still falls through to the save and snap steps
                        // below.
                        if(Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {
                            upTime = System.currentTimeMillis();

                            if(upTime - downTime < 300) {
                                openParentActivity();
                            }
                        }

                        // Example: screen height 1920, icon height 150 and a top offset of 63 give
                        // a highest allowed y of 1920 - 213 = 1707; negative y becomes 0.
                        newY = deltaY + startLayoutY;

                        int topMargin = getTopOffset();

                        if (newY < 0) {
                            newY = 0;
                        } else if ((newY + chatHeadLayout.getHeight()) + topMargin > screenSize.y) {
                            newY = screenSize.y - (chatHeadLayout.getHeight() + topMargin);
                        }
                        layoutParams.y = newY;

                        // x is saved before snapToSide runs, so the stored x is the last dragged
                        // position rather than the snapped edge.
                        prefsEditor.putInt("POPUPY", layoutParams.y);
                        prefsEditor.putInt("POPUPX", layoutParams.x);

                        // commit writes synchronously, so the position is on disk before the snap.
                        prefsEditor.commit();

                        dragging = false;
                        // The raw finger x, not the window x, decides which edge the icon snaps
                        // to.
                        snapToSide(x);
                        break;
                }

                // Consuming every event keeps the rest of the gesture flowing to this listener.
                return true;
            }
        });

        // The bubble window is added hidden; showMessage positions and reveals it.
        messageLayout = (LinearLayout) inflater.inflate(R.layout.txt, null);
        messageText = messageLayout.findViewById(R.id.txt1);
        messageContainer = messageLayout.findViewById(R.id.txt_linearlayout);
        final WindowManager.LayoutParams messageParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT);
        messageParams.gravity= Gravity.TOP|Gravity.LEFT;

        messageLayout.setVisibility(View.GONE);
        windowManager.addView(messageLayout, messageParams);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows no binding, so the service is driven only by start commands.
        return null;
    }

    /**
     * Example: on a 1080 px wide screen, x up to 540 snaps left and anything larger snaps right.
     */
    private void snapToSide(int x) {

        if (x <= screenSize.x / 2) {
            onLeftSide = true;
            snapLeft(x);
        } else {
            onLeftSide = false;
            snapRight(x);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            int w = windowManager.getDefaultDisplay().getWidth();
            int h = windowManager.getDefaultDisplay().getHeight();
            screenSize.set(w, h);
        }

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            if (messageLayout != null) {
                messageLayout.setVisibility(View.GONE);
            }

            // In landscape the icon is pulled up if its bottom plus the top offset would pass the
            // new screen height.
            if (layoutParams.y + (chatHeadLayout.getHeight() + getTopOffset()) > screenSize.y) {
                layoutParams.y = screenSize.y - (chatHeadLayout.getHeight() + getTopOffset());
                windowManager.updateViewLayout(chatHeadLayout, layoutParams);
            }

            // Passing the screen width always picks the right edge, so a landscape icon not at the
            // left edge moves to the right edge.
            if (layoutParams.x != 0 && layoutParams.x < screenSize.x) {
                snapToSide(screenSize.x);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (messageLayout != null) {
                messageLayout.setVisibility(View.GONE);
            }

            // In portrait an icon left beyond the narrower width is moved back to the right edge.
            if (layoutParams.x > screenSize.x) {
                snapToSide(screenSize.x);
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prepared here so both onStartCommand and the touch handler can use them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each window is removed only if it was inflated; the removeLayout branch also broadcasts
        // ACTION_MAIN with "some_msg" set to "Close_me".
        if (chatHeadLayout != null)
            windowManager.removeView(chatHeadLayout);

        if (messageLayout != null)
            windowManager.removeView(messageLayout);

        if (removeLayout != null) {
            windowManager.removeView(removeLayout);
            sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("some_msg", "Close_me"));
        }

        serviceRunning = false;

        Log.e("PopUp", "close");
    }

    /**
     * Created with the service on the main thread, so bubble hide callbacks run on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                statusValue = bundle.getInt("PID_STATUS");
                // The delayed updates are posted in the same order as the direct ones, so alert
                // thresholds are set before the level is coloured.
                if (startId == 1 && statusValue > 0)
                {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateValue("PID_STATUS", statusValue);
                        }
                    }, 300);
                }
                else
                {
                    updateValue("PID_STATUS" , statusValue);
                }
                egtValue =  bundle.getInt("PID_EGT");
                if (startId == 1 && egtValue > 0)
                {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateValue("PID_EGT", egtValue);
                        }
                    }, 300);
                }
                else
                {
                    updateValue("PID_EGT" , egtValue);
                }
                alert1Value =  bundle.getInt("ALERT1LVL");
                if (startId == 1 && alert1Value > 0)
                {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateValue("ALERT1LVL", alert1Value);
                        }
                    }, 300);
                }
                else
                {
                    updateValue("ALERT1LVL" , alert1Value);
                }
                alert2Value =  bundle.getInt("ALERT2LVL");
                if (startId == 1 && alert2Value > 0)
                {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateValue("ALERT2LVL", alert2Value);
                        }
                    }, 300);
                }
                else
                {
                    updateValue("ALERT2LVL" , alert2Value);
                }
                levelValue =  bundle.getInt("PID_LEVEL");
                if (startId == 1 && levelValue > 0)
                {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateValue("PID_LEVEL", levelValue);
                        }
                    }, 300);
                }
                else
                {
                    updateValue("PID_LEVEL" , levelValue);
                }
                // The class name is resolved by reflection; an unknown name is logged and leaves
                // parentClass unchanged.
                message = bundle.getString(ExtraKeys.MESSAGE);
                className = bundle.getString("PID_CLASSNAME");

                if (className != null)
                {
                    try {
                        parentClass = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        Log.e("PoPUp", "Message", e);
                    }
                }


            }


            // With no extras, message keeps its previous value and is shown again; an empty or
            // null message shows nothing.
            if (message != null && message.length() > 0) {
                if (startId == 1) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showMessage(message);
                        }
                    }, 300);
                } else
                    showMessage(message);
            }

        }

        // Only the first start builds the windows and returns the base class result; later
        // commands return START_NOT_STICKY.
        if (startId == 1){
            initViews();
            return super.onStartCommand(intent, flags, startId);
        }else{
            return START_NOT_STICKY;
        }
    }



    /**
     * Posted by showMessage to hide the bubble 4 seconds after it appears.
     */
    Runnable hideMessageRunnable = new Runnable() {
        public void run() {
            if (messageLayout != null)
                messageLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Needs both windows to exist, so calls made before initViews do nothing. Removing the pending
     * hide before posting restarts the 4 second countdown on each new message.
     */
    private void showMessage(String msg) {

        if (messageLayout != null && chatHeadLayout != null) {
            messageText.setText(msg);
            handler.removeCallbacks(hideMessageRunnable);

            WindowManager.LayoutParams chatHeadLayoutParams = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
            WindowManager.LayoutParams messageLayoutParams = (WindowManager.LayoutParams) messageLayout.getLayoutParams();

            // The bubble matches the icon's height and takes half the screen width.
            messageContainer.getLayoutParams().height = chatHeadLayout.getHeight();
            messageContainer.getLayoutParams().width = screenSize.x / 2;

            if (onLeftSide) {
                messageLayoutParams.x = chatHeadLayoutParams.x + chatHeadImage.getWidth();
                messageLayoutParams.y = chatHeadLayoutParams.y;
                messageContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                // Example: screen width 1080 and icon at x 960 place the bubble at x 420, so its
                // 540 px width ends where the icon begins.
                messageLayoutParams.x = chatHeadLayoutParams.x - (screenSize.x/2);
                messageLayoutParams.y = chatHeadLayoutParams.y;
                messageContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            messageLayout.setVisibility(View.VISIBLE);
            windowManager.updateViewLayout(messageLayout, messageLayoutParams);

            handler.postDelayed(hideMessageRunnable, 4000);
        }
    }

    /**
     * Dispatches on the value key; the view work sits in try blocks, so an update made before the
     * views exist does nothing visible.
     */
    private void updateValue(String valueName, int value) {
        switch (valueName) {
            case "PID_LEVEL":
                try {
                    int useColor = R.color.textColor;

                    // The critical check comes first, so it wins when both thresholds match.
                    // Example: thresholds 200 and 300 show 250 in the alert colour and 300 in the
                    // critical colour; with both at 300, 300 shows critical.
                    if (value >= alert2Threshold) {
                        useColor = R.color.textColorCritical;
                    } else if (value >= alert1Threshold) {
                        useColor = R.color.textColorAlert;
                    }
                    TextView sootLevelText = chatHeadLayout.findViewById(R.id.sootlvl);
                    sootLevelText.setText(String.valueOf(value));
                    sootLevelText.setTextColor(ContextCompat.getColor(this, useColor));
                }
                catch (Exception e)
                {

                }
                break;
            case "PID_EGT":
                try {
                    setProgress(value);
                }
                catch (Exception e)
                {
                }
                break;
            case "ALERT1LVL":
                // Copies the field set by onStartCommand; only later level updates use the new
                // threshold.
                alert1Threshold = alert1Value;
                break;
            case "ALERT2LVL":
                alert2Threshold = alert2Value;
                break;
            case "PID_STATUS": {
                try {
                    // Reads the statusValue field: positive shows the dot, anything else hides it
                    // if it is still enabled.
                    ImageView statusPoint = chatHeadLayout.findViewById(R.id.statuspoint);
                    if (statusValue > 0) {
                        statusPoint.setEnabled(true);
                        statusPoint.setVisibility(View.VISIBLE);
                    } else {
                        if (statusPoint.isEnabled()) {
                            statusPoint.setEnabled(false);
                            statusPoint.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                catch(Exception e)
                {

                }
            }
            break;
        }
    }

    private void snapLeft(int x) {
        // Aligns the window's left edge with the screen's left edge.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
        layoutParams.x = 0;
        windowManager.updateViewLayout(chatHeadLayout, layoutParams);
    }

    private void snapRight(int x) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();
        // Places the image's right edge on the screen's right edge.
        layoutParams.x = screenSize.x - chatHeadImage.getWidth();
        windowManager.updateViewLayout(chatHeadLayout, layoutParams);
    }

    /**
     * 25 dp in pixels, rounded up: density 2.5 gives 63 and density 3 gives 75. Bottom placements
     * subtract it from the screen height.
     */
    private int getTopOffset()
    {
        return (int) Math.ceil((25 * this.getApplicationContext().getResources().getDisplayMetrics().density));
    }

    /**
     * Puts the drop target at the bottom centre, lifted by the top offset; it runs when the long
     * press fires.
     */
    private void centerRemoveView() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeLayout.getLayoutParams();

        int newRemoveX = (screenSize.x - removeLayout.getWidth()) / 2;
        int newRemoveY = screenSize.y - (removeLayout.getHeight() + getTopOffset());

        params.x = newRemoveX;
        params.y = newRemoveY;
        windowManager.updateViewLayout(removeLayout, params);
    }

    /**
     * Null-guarded so EGT updates that arrive before initViews builds the bar are skipped.
     */
    private void setProgress(int value)
    {
        try {
            if (progressBar != null) {
                progressBar.setProgress(value);
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Runs on a tap; when DPFInfo.debugEnabled is set it finishes DPFInfo.currentActivity instead
     * of launching anything.
     */
    private void openParentActivity()
    {
        if (DPFInfo.debugEnabled)
        {
            DPFInfo.currentActivity.finish();
        }
        else {
            try {
                if (parentClass != null) {

                    Intent i = new Intent(PopUpIcon.this, parentClass);

                    // A service has no task of its own, so NEW_TASK is needed, and CLEAR_TOP
                    // brings an existing instance forward by clearing the activities above it.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    Log.e("PopUp Closing" , "No Parent Class Found");
                }
            }
            catch(Exception ex)
            {
                Log.e("PopUp Closing" , "problem", ex);
            }
        }
    }
}
