/*
 * Drives the app through each user job in turn and checks both what is drawn and the activity's
 * state. Every test calls start() from AppTestBase, which waits for the loading thread, and then
 * feeds light readings with send or event, taps the button rectangles the activity laid out, or
 * fills in its dialogs. The default trigger level of 750 lux sits between the readings 5 and 1200,
 * so the pair 5 then 1200 crosses it upward once. Frames from mainFrame are lists of what was
 * drawn, so they are checked for the bitmaps, strings and paints the screen uses.
 */
package com.ralvalor.lightsensorcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * One test for each job in JOBS.md, in its order.
 */
public class JobsTest extends AppTestBase {

    @Test
    public void startShowsSplashThenMainScreen() throws Exception {
        start();
        List<Object> frame = mainFrame();
        // The first recorded frame is the splash screen; mainFrame has already waited until the
        // splash ended.
        assertTrue(screen.first.contains("Loading"));
        assertTrue(frame.contains(activity.backgroundBmp));
        assertTrue(frame.contains("Elapsed time = "));
        assertTrue(frame.contains("Illuminance = "));
        assertTrue(frame.contains(activity.digit0));
        assertTrue(frame.contains(activity.settingsBmp));
        assertTrue(frame.contains(activity.pauseBmp));
        // The default trigger level of 750, in lux.
        assertTrue(frame.contains("750  lux"));
    }

    @Test
    public void liveIlluminanceShowsEachReading() throws Exception {
        start();
        // A first reading at 5 gives a baseline for the jump that follows.
        send(5);
        // A change of over 5 % of the sensor's range is recorded at once.
        long samples = activity.sampleCount;
        // The jump is 4995 lux, above 5 % of the 40000 range (2000), so the activity records it
        // inside the listener call itself, without waiting for the sensor thread.
        event(5000);
        assertTrue(activity.sampleCount > samples);
        // bufferIndex points past the last written slot, so index - 1 holds the newest sample.
        assertEquals(5000, activity.luxHistory[activity.bufferIndex - 1], 0);
        List<Object> frame = mainFrame();
        assertTrue(frame.contains("5000"));
        assertTrue(frame.contains(" lux"));

        // A small change is recorded by the sensor thread, which goes on recording the last
        // reading while no new one comes.
        send(5100);
        assertEquals(5100, activity.luxHistory[activity.bufferIndex - 1], 0);
        samples = activity.sampleCount;
        Thread.sleep(300);
        // At the default 50 ms interval, 300 ms is enough for more than three repeated samples
        // even with no new reading.
        assertTrue(activity.sampleCount >= samples + 3);
    }

    @Test
    public void countingAddsOneOnCrossingWithBeepAndVibration() throws Exception {
        // Written before start() so the activity reads them at creation; beep on count is already
        // on by default.
        prefs().edit().putBoolean("vibrateOn", true).putBoolean("VibrateOnCount", true).commit();
        start();
        send(5);
        // From 5 to 1200 crosses the default 750 level upward, which is the default rising edge.
        send(1200);
        assertEquals(1, activity.counterValue);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.clcik));
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // The vibration lasts 50 ms.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void graphDrawsTraceLevelLineAndCountDots() throws Exception {
        start();
        send(5);
        send(1200);
        // Going back down gives the trace a falling segment after the count marker.
        send(5);
        List<Object> frame = mainFrame();
        assertTrue(frame.contains(activity.tracePaint));
        assertTrue(frame.contains(activity.triggerLinePaint));
        assertTrue(frame.contains(activity.countMarkerPaint));
    }

    @Test
    public void zeroClearsCountTimeAndHistory() throws Exception {
        start();
        send(5);
        send(1200);
        // Lets the sensor thread write more samples, so the history has old slots to clear.
        Thread.sleep(200);
        int written = activity.bufferIndex;
        tap(activity.zeroX, activity.zeroY, activity.zeroW, activity.zeroH);
        assertEquals(0, activity.counterValue);
        // A pair may already be recorded again after the reset, so up to two samples are allowed.
        assertTrue(activity.sampleCount < 3);
        assertTrue(System.currentTimeMillis() - activity.startTime < 100);
        // A group of -1 marks a slot of the history as cleared.
        assertEquals(-1, activity.historyGroup[written - 1]);
    }

    @Test
    public void pauseStopsRecordingAndElapsedTime() throws Exception {
        start();
        send(5);
        tap(activity.pauseX, activity.pauseY, activity.pauseW, activity.pauseH);
        assertTrue(activity.paused);
        // Lets a pair already under way finish before the count is read.
        Thread.sleep(20);
        long samples = activity.sampleCount;
        // While paused nothing is recorded, so send waits out its full 400 polls.
        send(1200);
        Thread.sleep(300);
        assertEquals(samples, activity.sampleCount);
        // 1200 crosses the 750 level, yet nothing is counted while paused.
        assertEquals(0, activity.counterValue);

        tap(activity.pauseX, activity.pauseY, activity.pauseW, activity.pauseH);
        assertFalse(activity.paused);
        // The pause lasted about 20 + 400 + 300 ms, so 370 ms is a safe lower bound for the added
        // paused time.
        assertTrue(activity.pausedTotal >= 370);
        Thread.sleep(150);
        assertTrue(activity.sampleCount > samples);
    }

    @Test
    public void levelButtonsStepAndRepeatWhileHeld() throws Exception {
        start();
        tap(activity.increaseX, activity.increaseY, activity.increaseW, activity.increaseH);
        // One tap moves the level by 10 lux, from 750 to 760.
        assertEquals(760, activity.triggerLevel, 0);
        tap(activity.decreaseX, activity.decreaseY, activity.decreaseW, activity.decreaseH);
        assertEquals(750, activity.triggerLevel, 0);

        press(activity.increaseX, activity.increaseY, activity.increaseW, activity.increaseH, false);
        // With the finger still down, 700 ms of looper time lets the repeat timer fire; 780 means
        // at least three steps of 10.
        idleFor(700);
        assertTrue(activity.triggerLevel >= 780);
        // Lifting the finger just inside the button stops the repeat, so the next 500 ms leave the
        // level as it is.
        touch(MotionEvent.ACTION_UP, activity.increaseX + 1, activity.increaseY + 1);
        float level = activity.triggerLevel;
        idleFor(500);
        assertEquals(level, activity.triggerLevel, 0);
    }

    @Test
    public void reCountButtonsStepAndRepeatWhileHeld() throws Exception {
        start();
        tap(activity.reTriggerIncX, activity.reTriggerIncY, activity.reTriggerIncW, activity.reTriggerIncH);
        // The re-count time steps by 200 ms and stops at 0 on the way down.
        assertEquals(200, activity.reTriggerTime);
        tap(activity.reTriggerDecX, activity.reTriggerDecY, activity.reTriggerDecW, activity.reTriggerDecH);
        assertEquals(0, activity.reTriggerTime);

        press(activity.reTriggerIncX, activity.reTriggerIncY, activity.reTriggerIncW, activity.reTriggerIncH, false);
        idleFor(700);
        // At least four steps of 200 ms while held.
        assertTrue(activity.reTriggerTime >= 800);
        touch(MotionEvent.ACTION_UP, activity.reTriggerIncX + 1, activity.reTriggerIncY + 1);
        int time = activity.reTriggerTime;
        idleFor(500);
        assertEquals(time, activity.reTriggerTime);
    }

    @Test
    public void riseAndFallButtonsChooseTheEdge() throws Exception {
        start();
        tap(activity.fallX, activity.fallY, activity.fallW, activity.fallH);
        assertFalse(activity.risingEdge);
        tap(activity.riseX, activity.riseY, activity.riseW, activity.riseH);
        assertTrue(activity.risingEdge);
    }

    @Test
    public void editDetectionDialogSetsLevelTimeAndEdge() throws Exception {
        start();
        tap(activity.editX, activity.editY, activity.editW, activity.editH);
        AlertDialog dialog = dialog();
        // The label names the current unit, here lux.
        assertEquals("Count detection level (lux)", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("500");
        ((EditText) dialog.findViewById(R.id.editText3)).setText("1.25");
        // Level 500 lux, 1.25 s becomes 1250 ms, and the fall radio button chooses the falling
        // edge.
        click(dialog.findViewById(R.id.radioButton_fall));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(500, activity.triggerLevel, 0);
        assertEquals(1250, activity.reTriggerTime);
        assertFalse(activity.risingEdge);
    }

    @Test
    public void settingsDialogAppliesAndSaves() throws Exception {
        start();
        openSettings();
        AlertDialog dialog = dialog();
        // Each click toggles a box from its first-run default, so every one of these settings ends
        // up changed.
        click(dialog.findViewById(R.id.checkBoxAutoscale));
        click(dialog.findViewById(R.id.checkBoxLog));
        click(dialog.findViewById(R.id.checkBoxVibrate));
        click(dialog.findViewById(R.id.checkBoxVibrateOnCount));
        click(dialog.findViewById(R.id.checkBoxBeepOnCount));
        click(dialog.findViewById(R.id.checkBoxStayAwake));
        // Clearing stay-awake drops FLAG_KEEP_SCREEN_ON at once, while the dialog is still open.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click(dialog.findViewById(R.id.checkBoxSoundOn));
        click(dialog.findViewById(R.id.radioButton_ft_c));
        click(dialog.findViewById(R.id.radioButton_fast));
        clickButton(DialogInterface.BUTTON_POSITIVE);

        assertFalse(activity.autoscale);
        assertFalse(activity.logScale);
        assertTrue(activity.vibrateOn);
        assertTrue(activity.vibrateOnCount);
        assertFalse(activity.beepOnCount);
        assertFalse(activity.soundOn);
        assertEquals(1, activity.units);
        // Switching to ft-c converts the stored level: 750 lux times 0.09290313 gives about 69.68
        // ft-c.
        assertEquals(750 * 0.09290313f, activity.triggerLevel, 0.001);
        // Fast speed means a 15 ms interval and is stored as speed 2.
        assertEquals(15, activity.sampleIntervalMs);
        assertEquals(2, prefs().getInt("MeasurementSpeed", -1));
        assertEquals(1, prefs().getInt("LUXunits", -1));
        assertFalse(prefs().getBoolean("stayAwake", true));
    }

    @Test
    public void resetAllRestoresDefaults() throws Exception {
        start();
        send(5);
        send(1200);
        // The falling edge, ft-c units and log off below give the reset something to restore.
        tap(activity.fallX, activity.fallY, activity.fallW, activity.fallH);
        // The last written slot, to check that the reset clears history.
        int written = activity.bufferIndex;
        openSettings();
        AlertDialog settings = dialog();
        click(settings.findViewById(R.id.radioButton_ft_c));
        click(settings.findViewById(R.id.checkBoxLog));
        clickButton(DialogInterface.BUTTON_POSITIVE);

        openSettings();
        settings = dialog();
        // button1 in settings asks before resetting; the negative button leaves count and units as
        // they were.
        click(settings.findViewById(R.id.button1));
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, activity.counterValue);
        assertEquals(1, activity.units);

        // The settings dialog is still shown, so its reset button can be pressed again and this
        // time confirmed.
        click(settings.findViewById(R.id.button1));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.counterValue);
        assertEquals(0, activity.units);
        assertEquals(750, activity.triggerLevel, 0);
        assertTrue(activity.risingEdge);
        // Defaults come back: lux, level 750, rising edge, log scale on and vibration off.
        assertTrue(activity.logScale);
        assertFalse(activity.vibrateOn);
        assertEquals(-1, activity.historyGroup[written - 1]);
    }

    @Test
    public void editCounterValueSetsTheCount() throws Exception {
        start();
        openSettings();
        click(dialog().findViewById(R.id.button3));
        AlertDialog dialog = dialog();
        // The editor opens with the current count.
        assertEquals("0", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("42");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(42, activity.counterValue);
    }

    @Test
    public void infoDialogShowsSensorLinksAndGuide() throws Exception {
        start();
        tap(activity.infoX, activity.infoY, activity.infoW, activity.infoH);
        View content = dialog().getWindow().getDecorView();
        List<String> texts = texts(content);
        assertTrue(texts.contains("Detected"));
        // Name and range come from the sensor added in addLightSensor.
        assertTrue(texts.contains("  Name = Test light sensor"));
        assertTrue(texts.contains("  Max Range = 40000.0 lx"));
        assertEquals("file:///android_asset/index_lightsensorcounter.html",
                shadowOf(find(content, WebView.class).get(0)).getLastLoadedUrl());

        // Each link text starts an activity; getNextStartedActivity returns the intent to check
        // its data.
        clickText(content, "    Tap here for more apps from AppMaker");
        assertEquals("market://search?q=pub:appmaker", shadowOf(activity).getNextStartedActivity().getDataString());
        clickText(content, "Tap here for Privacy Policy");
        assertEquals("http://www.appmaker.example/privacy_policy/pp31.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressOnDigitsCopiesTheCount() throws Exception {
        start();
        send(5);
        send(1200);
        // One digit width left of the right edge of the digits, at half their height, lands on the
        // count display.
        float x = activity.digitRight - activity.digitW;
        float y = activity.digitTop + activity.digitH / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 1000 ms of looper time with the finger still down triggers the long press.
        idleFor(1000);
        touch(MotionEvent.ACTION_UP, x, y);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Count = 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("\"Count = 1\" copied to clipboard", ShadowToast.getTextOfLatestToast());

        clipboard.clearPrimaryClip();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Moving even 1 px cancels the long press, so nothing is copied.
        touch(MotionEvent.ACTION_MOVE, x + 1, y);
        idleFor(1000);
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void settingsLevelTimeAndCountSurviveARestart() throws Exception {
        start();
        send(5);
        send(1200);
        tap(activity.increaseX, activity.increaseY, activity.increaseW, activity.increaseH);
        tap(activity.reTriggerIncX, activity.reTriggerIncY, activity.reTriggerIncW, activity.reTriggerIncH);
        tap(activity.fallX, activity.fallY, activity.fallW, activity.fallH);
        openSettings();
        click(dialog().findViewById(R.id.checkBoxLog));
        click(dialog().findViewById(R.id.radioButton_slow));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Ends this instance fully, so start() below builds a new one that must read everything
        // back from prefs.
        controller.pause().stop().destroy();

        start();
        assertEquals(1, activity.counterValue);
        assertEquals(760, activity.triggerLevel, 0);
        assertEquals(200, activity.reTriggerTime);
        assertFalse(activity.risingEdge);
        assertFalse(activity.logScale);
        // Slow speed restores a 120 ms interval.
        assertEquals(120, activity.sampleIntervalMs);
    }

    @Test
    public void consentChoiceDecidesTheAdBanner() throws Exception {
        start();
        // With a light sensor present, the consent form is the first dialog after start.
        AlertDialog form = dialog();
        assertEquals("Non-personalized ads", shadowOf(form).getItems()[1].toString());
        shadowOf(form).clickOnItem(1);
        idle();
        assertTrue(MainActivity.nonPersonalizedAds);
        // The banner is added as the second child of the root layout.
        assertEquals(activity.adLayout, activity.rootLayout.getChildAt(1));
        assertEquals("Ad (non-personalized)", find(activity.adLayout, AdView.class).get(0).getText().toString());

        controller.pause();
        // Pausing removes the banner and resuming puts it back.
        assertEquals(1, activity.rootLayout.getChildCount());
        controller.resume();
        assertEquals(activity.adLayout, activity.rootLayout.getChildAt(1));

        openSettings();
        View revoke = dialog().findViewById(R.id.revoke);
        // Revoke is shown only once a consent choice has been made.
        assertEquals(View.VISIBLE, revoke.getVisibility());
        click(revoke);
        // Revoking removes the banner and shows the consent form again; item 0 picks personalized
        // ads.
        assertEquals(1, activity.rootLayout.getChildCount());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("Ad (personalized)", find(activity.adLayout, AdView.class).get(0).getText().toString());
    }
}
