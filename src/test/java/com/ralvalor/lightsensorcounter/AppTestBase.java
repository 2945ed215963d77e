/*
 * Runs the app's MainActivity under Robolectric with a fake light sensor and gives tests the same
 * inputs a user and the hardware would give. Each test first gets a sensor registered by
 * addLightSensor, then calls start(), which builds, attaches and resumes the activity and waits
 * for its loading thread. Readings go in through event or send, and touches go to the GraphView
 * through touch, press and tap. Dialog taps go through dialog, click and clickButton. The main
 * looper is paused, so any work the app posts runs only when idle or idleFor is called. The static
 * view helpers walk a dialog's view tree to read or click its texts.
 */
package com.ralvalor.lightsensorcounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity the way the launcher does, with a light sensor, and reaches it the way a
 * user does: sensor readings, touches on the GraphView, taps in its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    SensorManager sensorManager;
    Sensor light;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ScreenHolder screen;

    @Before
    public void addLightSensor() {
        // Robolectric keeps static fields from test to test; a new process starts without an ad.
        MainActivity.adLoaded = false;
        // The same SensorManager the activity will ask for, so the sensor added here is the one it
        // finds at start.
        sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setName("Test light sensor");
        // The range of 40000 is what RulesTest expects to see converted in the info dialog.
        shadowOf(light).setMaximumRange(40000);
        shadowOf(sensorManager).addSensor(light);
    }

    @After
    public void pauseActivity() {
        // Skips tests that never started an activity, and activities the test itself already
        // paused or destroyed, so pause is never run twice.
        if (controller != null && activity.resumed) controller.pause();
    }

    /**
     * Launches the app; its GraphView gets a surface that draws (see ScreenHolder).
     */
    MainActivity start() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only create runs here; start and resume wait until the ScreenHolder is attached, so the
        // GraphView has its drawing surface before the activity first shows.
        controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        activity = controller.get();
        screen = ScreenHolder.attach(activity);
        controller.start().resume();
        // Runs whatever onCreate, onStart and onResume posted to the paused main looper.
        idle();
        // Returns only after the activity's loading thread has ended, so every test begins with
        // loading done.
        activity.loadingThread.join();
        return activity;
    }

    /**
     * What the main screen draws next, once the splash is over.
     */
    List<Object> mainFrame() throws InterruptedException {
        while (activity.showSplash) Thread.sleep(20);
        // Polls every 20 ms with no upper bound, then hands back the next frame the ScreenHolder
        // records.
        return screen.nextFrame();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        // Moves the looper clock forward, running delayed tasks such as repeat-while-held and
        // long-press timers that fall within those ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void event(float lux) {
        // One event carrying a single value, the lux, sent to every listener registered on the
        // sensor manager.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[] {lux}).setTimestamp(System.nanoTime()).build());
    }

    /**
     * One reading, then time for the sensor thread to record it: two more samples, since it
     * records in pairs a couple of ms apart, one pair each two intervals.
     */
    void send(float lux) throws InterruptedException {
        event(lux);
        // The sensor thread advances bufferIndex once per recorded sample, so two changes mean one
        // pair has been written.
        int index = activity.bufferIndex;
        // Polls each 1 ms and stops after two changes or 400 polls; when nothing is recorded, for
        // example while paused, the call takes at least 400 ms.
        for (int changes = 0, i = 0; changes < 2 && i < 400; i++) {
            Thread.sleep(1);
            if (activity.bufferIndex != index) {
                index = activity.bufferIndex;
                changes++;
            }
        }
    }

    /**
     * A touch event with a finger (pointer id = index) at each x, y pair.
     */
    void touch(int action, float... xy) {
        // An odd trailing value is dropped; for example five floats give two pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Arguments after the coordinates are meta state, button state, x and y precision, device
        // id, edge flags, source and flags, all left at their plain values.
        activity.graphView.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Lets handlers that the touch posted run before the caller checks the result.
        idle();
    }

    /**
     * Presses the centre of a button rectangle from computeLayout; release lifts the finger.
     */
    void press(float x, float y, float w, float h, boolean release) {
        // For example a button at x = 10 with w = 100 is pressed at x = 60.
        touch(MotionEvent.ACTION_DOWN, x + w / 2, y + h / 2);
        if (release) touch(MotionEvent.ACTION_UP, x + w / 2, y + h / 2);
    }

    void tap(float x, float y, float w, float h) {
        press(x, y, w, h, true);
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    void clickButton(int which) {
        click(dialog().getButton(which));
    }

    void openSettings() {
        tap(activity.settingsX, activity.settingsY, activity.settingsW, activity.settingsH);
    }

    SharedPreferences prefs() {
        // Tests write to this file before start() so the app begins with those settings, and read
        // it back to check what was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    static List<View> views(View root) {
        // Depth-first and root first; every descendant of a ViewGroup is included, not only its
        // direct children.
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // find matches subclasses too, so EditText, Button and CheckBox texts are included.
        for (TextView view : find(root, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : views(root)) {
            // isInstance rather than an exact class check, so a search for TextView also returns
            // its subclasses.
            if (type.isInstance(view)) found.add(type.cast(view));
        }
        return found;
    }

    static void clickText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // Clicks every TextView whose text matches, not only the first; nothing happens when
            // none match.
            if (view.getText().toString().equals(text)) view.performClick();
        }
    }
}
