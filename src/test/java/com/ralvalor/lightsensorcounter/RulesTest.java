/*
 * Checks the rules under the user jobs: launch checks, the missing-sensor path, edge and hold-off
 * logic, limits, validation messages, unit conversion and gestures. Tests use the AppTestBase flow
 * of start(), send and tap, plus small helpers at the end that open the edit, counter and settings
 * dialogs, fill them and confirm. Limits are driven by typing values just under a bound into the
 * detection editor and then stepping past it with the buttons. Timing tests rely on the sensor
 * thread really running, so they sleep in real time, while button and gesture timers are advanced
 * with idleFor.
 */
package com.ralvalor.lightsensorcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void secondLauncherInstanceThatIsNotTaskRootFinishes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built but not created yet, so isTaskRoot can be set to false before onCreate checks it.
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        activity = controller.get();
        shadowOf(activity).setIsTaskRoot(false);
        controller.create();
        // This activity never resumes, so the @After pause is skipped.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLightSensorToastsAndSkipsConsentAndAds() throws Exception {
        // Removed before start, so the activity finds no light sensor at creation.
        shadowOf(sensorManager).removeSensor(light);
        start();
        assertEquals("No Light Sensor Detected!", ShadowToast.getTextOfLatestToast());
        // No consent form is shown and no ad layout is made.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(activity.adLayout);
        tap(activity.infoX, activity.infoY, activity.infoW, activity.infoH);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Not Detected"));
    }

    @Test
    public void risingEdgeCountsOnlyAfterTheNearSide() throws Exception {
        start();
        // Starting above the level is not a crossing; the light has to be below it first.
        send(5000);
        assertEquals(0, activity.counterValue);
        send(5);
        send(1200);
        assertEquals(1, activity.counterValue);
        // 900 is still above 750, so the light never went back below and 1300 is not counted.
        send(900);
        send(1300);
        assertEquals(1, activity.counterValue);
        // 700 is below the level again, so the rise to 800 counts.
        send(700);
        send(800);
        assertEquals(2, activity.counterValue);
    }

    @Test
    public void fallingEdgeCountsOnlyAfterTheNearSide() throws Exception {
        prefs().edit().putBoolean("Rise", false).commit();
        start();
        // Lets the sensor thread record before the first reading, as in the unit test below.
        Thread.sleep(200);
        send(5);
        // Being below the level at first is not a falling crossing, since the light was never
        // above it.
        assertEquals(0, activity.counterValue);
        send(1200);
        send(5);
        assertEquals(1, activity.counterValue);
        // Staying below the level after a count adds nothing.
        send(300);
        assertEquals(1, activity.counterValue);
        send(800);
        send(700);
        assertEquals(2, activity.counterValue);
    }

    @Test
    public void reCountTimeHoldsOffTheNextCount() throws Exception {
        start();
        for (int i = 0; i < 5; i++) {
            // Five steps of 200 ms give a re-count time of 1000 ms.
            tap(activity.reTriggerIncX, activity.reTriggerIncY, activity.reTriggerIncW, activity.reTriggerIncH);
        }
        assertEquals(1000, activity.reTriggerTime);
        send(5);
        send(1200);
        send(5);
        send(1200);
        // The second crossing comes within 1000 ms of the first, so it is held off.
        assertEquals(1, activity.counterValue);
        // After the hold-off has passed, the next crossing counts.
        Thread.sleep(1000);
        send(5);
        send(1200);
        assertEquals(2, activity.counterValue);
    }

    @Test
    public void levelAndReCountButtonsStopAtTheirLimits() throws Exception {
        start();
        // 4999995 lux is 5 under the lux limit, and 99999.9 s is 99999900 ms, 100 ms under its
        // cap.
        editDetection("4999995", "99999.9");
        // 4999995 + 10 would pass the limit, so the level stops at 5000000.
        tapIncrease();
        assertEquals(5000000, activity.triggerLevel, 0);
        // Cleared so that the sound checked below can only come from the tap at the limit.
        shadowOf(activity.soundPool).clearPlayed();
        tapIncrease();
        assertEquals(5000000, activity.triggerLevel, 0);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.smash2));

        tap(activity.reTriggerIncX, activity.reTriggerIncY, activity.reTriggerIncW, activity.reTriggerIncH);
        // 99999900 + 200 is clamped to 100000000 ms.
        assertEquals(100000000, activity.reTriggerTime);
        tap(activity.reTriggerIncX, activity.reTriggerIncY, activity.reTriggerIncW, activity.reTriggerIncH);
        assertEquals(100000000, activity.reTriggerTime);

        // 0.1 s is 100 ms, so two steps down of 200 ms stop at 0.
        editDetection("-4999995", "0.1");
        tapDecrease();
        tapDecrease();
        assertEquals(-5000000, activity.triggerLevel, 0);
        tap(activity.reTriggerDecX, activity.reTriggerDecY, activity.reTriggerDecW, activity.reTriggerDecH);
        tap(activity.reTriggerDecX, activity.reTriggerDecY, activity.reTriggerDecW, activity.reTriggerDecH);
        assertEquals(0, activity.reTriggerTime);

        // In ft-c the level steps by 1 and stops at 500,000.
        openSettings();
        click(dialog().findViewById(R.id.radioButton_ft_c));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // 499999.5 + 1 passes 500000 and is clamped; one step down then gives 499999.
        editDetection("499999.5", "0");
        tapIncrease();
        tapIncrease();
        assertEquals(500000, activity.triggerLevel, 0);
        tapDecrease();
        assertEquals(499999, activity.triggerLevel, 0);
    }

    @Test
    public void editDetectionDialogRejectsEachBadValue() throws Exception {
        start();
        openSettings();
        click(dialog().findViewById(R.id.radioButton_ft_c));
        // After choosing ft-c, button3b in settings opens the detection editor already in ft-c
        // units.
        click(dialog().findViewById(R.id.button3b));
        assertEquals("Count detection level (ft-c)", ((TextView) dialog().findViewById(R.id.textView1)).getText().toString());
        // 750 lux times 0.09290313 is 69.67735 ft-c.
        assertEquals("69.67735", ((EditText) dialog().findViewById(R.id.editText1)).getText().toString());
        ((EditText) dialog().findViewById(R.id.editText1)).setText("abc");
        ((EditText) dialog().findViewById(R.id.editText3)).setText("2");
        click(dialog().findViewById(R.id.radioButton_fall));
        // Each field is checked on its own: the bad level is refused, yet the 2 s time and the
        // falling edge still apply.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("Could not covert detection level to a number!"));
        assertEquals(69.67735, activity.triggerLevel, 0.0001);
        assertEquals(2000, activity.reTriggerTime);
        assertFalse(activity.risingEdge);

        // Both values are bad here, so both messages are shown and neither setting changes.
        editDetection("500001", "x");
        assertTrue(ShadowToast.showedToast("Count detection level must be between -500000 and 500000 ft-c"));
        assertTrue(ShadowToast.showedToast("Could not no re-count time to a number! "));
        assertEquals(69.67735, activity.triggerLevel, 0.0001);
        assertEquals(2000, activity.reTriggerTime);

        // The level 10 is valid and applies even when the time is refused.
        editDetection("10", "-0.2");
        assertEquals("no re-count time value can not be negative!", ShadowToast.getTextOfLatestToast());
        editDetection("10", "100000.1");
        // 100000 s is the highest time allowed, matching the 100000000 ms cap of the buttons.
        assertEquals("no re-count time value too high!", ShadowToast.getTextOfLatestToast());
        assertEquals(10, activity.triggerLevel, 0);
        assertEquals(2000, activity.reTriggerTime);

        openSettings();
        click(dialog().findViewById(R.id.radioButton_lux));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // In lux the level limits are ten times those in ft-c.
        editDetection("-5000001", "1");
        assertEquals("Count detection level must be between -5000000 and 5000000 lux", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editCounterDialogRejectsEachBadValue() throws Exception {
        start();
        String[][] cases = {
                {"x", "Could not covert to a number! (too high?)"},
                {"-1", "Counter Value can not be negative!"},
                {"90000001", "Counter Value too high!"},
        };
        for (String[] badCase : cases) {
            editCounter(badCase[0]);
            assertEquals(badCase[1], ShadowToast.getTextOfLatestToast());
            // A refused value leaves the count as it was.
            assertEquals(0, activity.counterValue);
        }
        // 90000000 is the highest value accepted.
        editCounter("90000000");
        assertEquals(90000000, activity.counterValue);
    }

    @Test
    public void unitChangeConvertsLevelAndHistoryBothWays() throws Exception {
        start();
        // The sensor thread records before the first reading arrives.
        Thread.sleep(200);
        send(5);
        // 1076.39 lux is about 100 ft-c at 0.09290313 ft-c per lux.
        send(1076.39f);
        int slot = activity.bufferIndex - 1;
        assertEquals(1076.39f, activity.luxHistory[slot], 0.01);

        openSettings();
        click(dialog().findViewById(R.id.radioButton_ft_c));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(69.677, activity.triggerLevel, 0.001);
        // Changing units converts the stored history and the level, not only what is shown.
        assertEquals(100, activity.luxHistory[slot], 0.01);
        send(2152.78f);
        // Readings that come in after the switch are stored already converted: 2152.78 lux becomes
        // 200 ft-c.
        assertEquals(200, activity.luxHistory[activity.bufferIndex - 1], 0.01);
        assertTrue(mainFrame().contains(" ft-c"));
        tap(activity.infoX, activity.infoY, activity.infoW, activity.infoH);
        // The range of 40000 lux times 0.09290313 gives 3716.1252 ft-c, shown with five decimals.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("  Max Range = 3716.12520 ft-c"));

        openSettings();
        click(dialog().findViewById(R.id.radioButton_lux));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(750, activity.triggerLevel, 0.01);
        // Converting back restores the lux values within rounding.
        assertEquals(1076.39f, activity.luxHistory[slot], 0.02);
    }

    @Test
    public void firstRunStoresTheDefaults() throws Exception {
        start();
        assertFalse(prefs().getBoolean("vibrateOn", true));
        assertTrue(prefs().getBoolean("stayAwake", false));
        assertTrue(prefs().getBoolean("soundOn", false));
        assertTrue(prefs().getBoolean("BeepOnCount", false));
        assertTrue(prefs().getBoolean("Rise", false));
        assertTrue(prefs().getBoolean("LogScale", false));
        assertTrue(prefs().getBoolean("autoscale", false));
        assertEquals(0, prefs().getInt("LUXunits", -1));
        assertEquals(1, prefs().getInt("MeasurementSpeed", -1));
        assertEquals(750, prefs().getFloat("TriggerXYZR_Value", 0), 0);
        // The default speed 1 gives a 50 ms interval.
        assertEquals(50, activity.sampleIntervalMs);
        // Stay awake is on by default, so the window keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void measurementSpeedSetsHowOftenTheSensorThreadRecords() throws Exception {
        start();
        send(5);
        chooseSpeed(R.id.radioButton_slow);
        long samples = activity.sampleCount;
        Thread.sleep(1000);
        // At 120 ms about 8 samples fit in 1000 ms; 12 leaves room for timing slack.
        assertTrue(activity.sampleCount - samples <= 12);

        chooseSpeed(R.id.radioButton_fast);
        samples = activity.sampleCount;
        Thread.sleep(1000);
        // At 15 ms about 66 fit in 1000 ms; 25 is a loose lower bound.
        assertTrue(activity.sampleCount - samples >= 25);
    }

    @Test
    public void graphFingersPanAndZoomAndCancelRestores() throws Exception {
        start();
        send(5);
        send(1200);
        send(5);
        // Pausing freezes the data, so only the touches move the range.
        tap(activity.pauseX, activity.pauseY, activity.pauseW, activity.pauseH);
        // The saved range is read after a frame has been drawn.
        mainFrame();
        float min = activity.savedRangeMin;
        float span = activity.savedRangeMax - min;
        float x = activity.graphLeft + activity.graphWidth * 0.2f;
        float y = activity.graphTop + activity.graphHeight * 0.2f;
        float down = activity.graphHeight * 0.1f;

        // Dragging down by a tenth of the plot moves the range up by a tenth of its span; lifting
        // commits it.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + down);
        mainFrame();
        touch(MotionEvent.ACTION_UP, x, y + down);
        assertEquals(min + span / 10, activity.savedRangeMin, 0.001);

        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + down);
        mainFrame();
        // During a drag the shown range moves live; this second drag adds another tenth of the
        // span on top of the committed one.
        assertEquals(min + span / 5, activity.rangeMin, 0.001);
        // Cancel drops the drag in progress and goes back to the range committed by the first
        // lift.
        touch(MotionEvent.ACTION_CANCEL, x, y + down);
        mainFrame();
        assertEquals(min + span / 10, activity.rangeMin, 0.001);

        // Two fingers that close from 200 to 100 px apart show twice the samples.
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The second finger goes down 200 px to the right of the first, as pointer index 1.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 200, y);
        touch(MotionEvent.ACTION_MOVE, x, y, x + 100, y);
        mainFrame();
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 100, y);
        // Halving the finger distance doubles the visible samples, so 400 is twice the starting
        // count.
        assertEquals(400, activity.baseVisibleSamples);
    }

    @Test
    public void linearGraphAutoscalesToTheSamplesOrKeepsAFixedRange() throws Exception {
        start();
        openSettings();
        // Turning log scale off gives the linear graph, which autoscales by default.
        click(dialog().findViewById(R.id.checkBoxLog));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        send(5);
        send(1200);
        mainFrame();
        // With autoscale on, the graph bounds follow the lowest and highest samples, 5 and 1200.
        assertEquals(5, activity.savedGraphMin, 0);
        assertEquals(1200, activity.savedGraphMax, 0);

        openSettings();
        click(dialog().findViewById(R.id.checkBoxAutoscale));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        send(20000);
        mainFrame();
        // With autoscale off, the range stays fixed, so the 20000 reading does not widen it.
        assertEquals(1200, activity.graphMax, 0);
    }

    @Test
    public void laterInstanceShowsTheBannerWithTheStoredChoice() throws Exception {
        start();
        // Item 1 picks non-personalized ads in the consent form.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        controller.pause().stop().destroy();

        start();
        // Gives the new instance time to add the banner, using the stored choice instead of asking
        // again.
        idleFor(300);
        List<AdView> banners = find(activity.rootLayout, AdView.class);
        assertEquals(1, banners.size());
        assertEquals("Ad (non-personalized)", banners.get(0).getText().toString());
    }

    void tapIncrease() {
        tap(activity.increaseX, activity.increaseY, activity.increaseW, activity.increaseH);
    }

    void tapDecrease() {
        tap(activity.decreaseX, activity.decreaseY, activity.decreaseW, activity.decreaseH);
    }

    void editDetection(String level, String seconds) {
        // Opens the detection editor from the main screen, fills both fields and confirms.
        tap(activity.editX, activity.editY, activity.editW, activity.editH);
        ((EditText) dialog().findViewById(R.id.editText1)).setText(level);
        ((EditText) dialog().findViewById(R.id.editText3)).setText(seconds);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    void editCounter(String value) {
        openSettings();
        // button3 in the settings dialog opens the counter editor.
        click(dialog().findViewById(R.id.button3));
        ((EditText) dialog().findViewById(R.id.editText1)).setText(value);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    void chooseSpeed(int id) {
        openSettings();
        // id is one of the speed radio buttons; the choice applies on confirm.
        click(dialog().findViewById(id));
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }
}
