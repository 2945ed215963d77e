/*
 * Counts how often the illuminance from the device's light sensor crosses a trigger level, and
 * draws the count, a scrolling trace and the controls on a SurfaceView. Readings enter
 * recordSample from two paths: onSensorChanged records at once on a large jump, and a polling
 * thread records the latest reading at the chosen interval. recordSample runs a small
 * armed/pending/counted state machine for a rising or falling edge with a re-count hold-off, and
 * writes parallel 10000-slot ring buffers. GraphView's draw thread reads those buffers each frame,
 * after a loading thread has computed the scaled layout, paints and bitmaps. onTouch hit-tests the
 * scaled button rectangles, turns graph touches into pan and zoom, and repeats held buttons
 * through Handler runnables. Settings are read from SharedPreferences at create and written at
 * pause and on dialog confirm, and ad consent is requested first and then drives whether an ad
 * strip is built above the content.
 */
package com.ralvalor.lightsensorcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The activity is its own sensor listener and the touch listener for GraphView, and nearly all
 * state is package-visible fields that the UI thread, the sensor polling thread, the loading
 * thread and the draw thread read and write directly.
 */
public class MainActivity extends Activity implements SensorEventListener,
        View.OnTouchListener {
    /**
     * Static, so these consent results outlive one activity instance; addAdView reads
     * personalizedAds and nonPersonalizedAds to choose which ad request to send, and onCreate
     * resets them when a sensor is present.
     */
    static boolean personalizedAds;
    static boolean nonPersonalizedAds;
    /**
     * -1 means no answer yet or a failed request, 0 means the form must be shown, 1 personalized
     * and 2 non-personalized; prepareAds and applyAdConsent branch on these exact values.
     */
    static int consentStatus = -1;
    /**
     * Starts true, so until the consent callback says otherwise applyAdConsent takes the stricter
     * branch that needs status 1 or 2 before loading anything.
     */
    static boolean inEeaRegion = true;
    /**
     * Set by both consent callbacks, success or failure; prepareAdsRunnable keeps polling until it
     * is true, and the settings dialog shows the revoke button only once it is.
     */
    static boolean consentReady;
    /**
     * Set once the ads SDK reports its initialization complete; because it is static a later
     * activity instance starts with it already true, which loadAds uses to attach the strip
     * without waiting for a new callback.
     */
    static boolean adLoaded;
    /**
     * The ad layout's flags and the root layout belong to this instance, so a callback of an
     * earlier instance reaches only that instance's views.
     */
    boolean adLayoutBuilt;
    /**
     * True while adLayout is a child of rootLayout; every attach path checks it so the same layout
     * is never added twice, and onPause and revoke clear it when they remove the view.
     */
    boolean adAttached;
    FrameLayout rootLayout;

    /**
     * Wall-clock time in ms at which the polling thread next records latestLux; recordSample moves
     * it forward by two intervals from the previous sample time, which in steady polling works out
     * to one interval from now.
     */
    long nextSampleTime;
    /**
     * Milliseconds between polled samples: 120 for speed 0, 50 for speed 1 and 15 for speed 2, set
     * in onCreate and in the settings dialog.
     */
    int sampleIntervalMs;
    Thread sensorThread;
    /**
     * Wall-clock ms of the most recent count; recordSample compares the time since this against
     * reTriggerTime to decide when a new crossing may start.
     */
    long lastTriggerTime;
    Sensor lightSensor;
    SensorManager sensorManager;
    /**
     * resolution, sensorVersion, vendor, power and sensorName are filled by readSensorInfo on each
     * resume and only shown in the info dialog.
     */
    float resolution;
    int sensorVersion;
    String vendor;
    float power;
    String sensorName;
    Vibrator vibrator;
    /**
     * Latest clamped reading from onSensorChanged; the polling thread records this value when a
     * sample is due, so repeated samples of an unchanged light level still advance the trace.
     */
    float latestLux;
    long latestTimestamp;
    float filterLux;
    long filterLastTime;
    float rowX0;
    float rowX1;
    float rowX2;
    float rowX3;
    float labelY1;
    float labelY2;
    float labelY3;
    float labelY4;
    float smallTextSize;
    SoundPool soundPool;
    long sampleTimestamp;
    /**
     * Nanosecond sensor timestamp of the first event after create or reset, used as time zero for
     * timeBuffer.
     */
    long startTimestamp;
    long lastTimestamp;
    long filterInitTime;
    long filterPrevTime;
    double filterA;
    double filterB;
    double filterC;
    long firstTimestamp;
    /**
     * graphLeft, graphTop, graphWidth and graphHeight bound the touchable graph area; drawGraph
     * overwrites graphTop and graphHeight each frame with drawGraphTop and drawGraphHeight, so the
     * hit area shifts slightly after the first graph frame.
     */
    float graphWidth;
    float graphHeight;
    float drawGraphTop;
    float initialGraphTop;
    float drawGraphHeight;
    float initialGraphHeight;
    Paint tickPaintRed;
    Paint tickPaintGreen;
    Paint tickPaintBlue;
    Paint tickPaintYellow;
    Paint tickPaintMagenta;
    Paint tickPaintCyan;
    Paint gridLinePaint;
    Paint zeroLinePaint;
    Paint axisValuePaint;
    Paint axisValuePaintLarge;
    Paint axisValuePaintPink;
    Paint tickPaintDark;
    float axisLabelSize;
    float axisLabelRight;
    float axisLabelRightEdge;
    SharedPreferences prefs;
    /**
     * The canvas locked for the current frame; only the draw thread sets it, and drawDigits,
     * drawGraph and drawIlluminance all draw into it during that frame.
     */
    Canvas canvas;
    GraphView graphView;
    Thread loadingThread;
    long frameTime;
    long lastFrameTime;
    /**
     * Screen size in raw pixels from the display metrics; computeLayout scales the whole interface
     * from these two values.
     */
    float screenWidth;
    float screenHeight;
    /**
     * Holds densityDpi, a dots-per-inch count, not a scale factor.
     */
    float screenDensity;
    float graphLeft;
    float graphTop;
    float start1Y;
    float start2X;
    float start2Y;
    /**
     * Wall-clock start of the elapsed-time display; elapsed seconds are now minus startTime minus
     * pausedTotal, and resetCounter restarts it.
     */
    long startTime;
    /**
     * Each flash flag is raised by a touch and lowered by the draw thread once its timestamp is
     * older than that button's highlight time, so the highlight bitmap shows for a fixed period.
     */
    boolean settingsFlash;
    long settingsFlashTime;
    boolean infoFlash;
    long infoFlashTime;
    boolean zeroFlash;
    long zeroFlashTime;
    boolean decreaseFlash;
    long decreaseFlashTime;
    boolean increaseFlash;
    long increaseFlashTime;
    boolean reTriggerDecFlash;
    float splashX;
    float splashY;
    float splashW;
    float splashH;
    long loadStartTime;
    Bitmap splashBitmap;
    /**
     * touch1 and touch2 hold the current positions of the first and second graph fingers, and
     * start1 and start2 where they went down; drawGraph derives pan and zoom from the difference.
     */
    float touch1X;
    float touch1Y;
    float touch2X;
    float touch2Y;
    float start1X;
    float leftBmpH;
    float slot1X;
    float slot1Y;
    float rightBmpW;
    float rightBmpH;
    float slot2X;
    float slot2Y;
    float slot3W;
    float slot3H;
    float slot3X;
    float slot3Y;
    float slot4W;
    float slot4H;
    float slot4X;
    float slot4Y;
    float slot5W;
    float slot5H;
    float slot5X;
    float slot5Y;
    float slot6W;
    float slot6H;
    float slot6X;
    float slot6Y;
    float slot7W;
    float slot7H;
    float slot7X;
    float slot7Y;
    long reTriggerDecFlashTime;
    boolean reTriggerIncFlash;
    long reTriggerIncFlashTime;
    boolean editFlash;
    long editFlashTime;
    /**
     * contentLeft, contentTop, contentWidth and contentHeight are the 960x1600 reference design
     * scaled to fit below the ad strip; almost every other position is a fraction of this box.
     */
    float contentTop;
    float contentLeft;
    float contentWidth;
    float contentHeight;
    float settingsW;
    float settingsH;
    float settingsX;
    float settingsY;
    float infoW;
    float infoH;
    float infoX;
    float infoY;
    float zeroW;
    float zeroH;
    float zeroX;
    float zeroY;
    float pauseW;
    float pauseH;
    float pauseX;
    float pauseY;
    float leftBmpW;
    float reTriggerDecH;
    float reTriggerDecX;
    float reTriggerDecY;
    float reTriggerIncW;
    float reTriggerIncH;
    float reTriggerIncX;
    float reTriggerIncY;
    float labelX;
    float labelY;
    float labelTextSize;
    float illumBoxLeft;
    float illumBoxTop;
    float illumBoxWidth;
    float illumBoxHeight;
    float headerW1;
    float headerH1;
    float headerY1;
    float headerY2;
    float headerH2;
    float headerW2;
    float headerW3;
    float headerOffset;
    float columnX0;
    float headerY3;
    float valueLabelTextSize;
    float columnX1;
    float slot8W;
    float slot8H;
    float slot8X;
    float slot8Y;
    float editW;
    float editH;
    float editX;
    float editY;
    float riseW;
    float riseH;
    float riseX;
    float riseY;
    float fallW;
    float fallH;
    float fallX;
    float fallY;
    float decreaseW;
    float decreaseH;
    float decreaseX;
    float decreaseY;
    float increaseW;
    float increaseH;
    float increaseX;
    float increaseY;
    float reTriggerDecW;
    float illumTextY;
    float illumTextSize;
    Paint labelPaintRed;
    Paint labelPaintGreen;
    Paint labelPaintBlue;
    Paint labelPaintYellow;
    Paint labelPaintGrey;
    Paint triggerLinePaint;
    Paint dimPaint;
    Paint elapsedLabelPaint;
    Paint elapsedValuePaint;
    Paint labelDarkPaint;
    Paint valueDarkPaint;
    Paint cyanStrokePaint;
    Paint countMarkerPaint;
    Paint traceAbovePaint;
    Paint tracePaint;
    Paint greenDimPaint;
    Paint greenPaint;
    Paint blueDimPaint;
    Paint bluePaint;
    Paint yellowDimPaint;
    Paint yellowPaint;
    Paint greyFillPaint;
    Paint darkValuePaint;
    Paint darkLargeValuePaint;
    float columnX2;
    float columnX3;
    /**
     * Size of one counter digit bitmap and the right edge and top of the eight-digit counter;
     * onTouch uses the same values for the long-press copy area.
     */
    float digitW;
    float digitH;
    float digitRight;
    float digitTop;
    float elapsedTextX;
    float elapsedTextTop;
    float elapsedTextY;
    float elapsedTextSize;
    float triggerTextX;
    float triggerTextY;
    float reTriggerTextX;
    float reTriggerTextY;
    float valueTextSize;
    /**
     * The graph frame is the large panel in the background art; the plot area is inset from it by
     * multiples of axisTextSize.
     */
    float graphFrameTop;
    float graphFrameLeft;
    float graphFrameWidth;
    float graphFrameHeight;
    float plotAreaTop;
    float plotAreaLeft;
    float plotAreaWidth;
    float plotAreaHeight;
    float plotAreaBottom;
    float axisTextSize;
    float illumTextX;
    Bitmap digit3;
    Bitmap digit4;
    Bitmap digit5;
    Bitmap digit6;
    Bitmap digit7;
    Bitmap digit8;
    Bitmap digit9;
    Bitmap backgroundBmp;
    Bitmap settingsBmp;
    Bitmap settingsHlBmp;
    Bitmap infoBmp;
    Bitmap infoHlBmp;
    Bitmap zeroBmp;
    Bitmap zeroHlBmp;
    Bitmap pauseBmp;
    Bitmap pauseHlBmp;
    Bitmap leftBmp;
    Bitmap leftHlBmp;
    Bitmap rightBmp;
    Bitmap rightHlBmp;
    Bitmap editBmp;
    Bitmap editHlBmp;
    Bitmap riseBmp;
    Bitmap riseHlBmp;
    Bitmap fallBmp;
    Bitmap fallHlBmp;
    Paint valuePaintRed;
    Paint valuePaintGreen;
    Paint valuePaintBlue;
    Paint valuePaintYellow;
    Paint largeValuePaintRed;
    Paint largeValuePaintGreen;
    Paint largeValuePaintBlue;
    Paint largeValuePaintYellow;
    Paint frameBorderPaint;
    Paint gridThickPaint;
    Paint blackFillPaint;
    Paint greenLinePaint;
    Paint gridPaint;
    Paint fadePaint;
    Paint cyanLinePaint;
    Paint whiteStrokePaint;
    Paint axisTextPaint;
    Paint axisExponentPaint;
    Paint axisTitlePaint;
    Paint illumLabelPaint;
    Paint illumValuePaint;
    Paint illumSmallPaint;
    Bitmap digitBlank;
    Bitmap digit0;
    Bitmap digit1;
    Bitmap digit2;
    /**
     * Position and size of the ad strip; computeLayout sets them and addAdView reads adTopMargin
     * and adHeight.
     */
    float adTopMargin;
    float adHeight;
    float adWidth;
    float adLeft;
    private ConsentForm consentForm;
    RelativeLayout adLayout;
    /**
     * One Path reused every frame to lay the vertical axis title along a line.
     */
    Path path;
    /**
     * Wall-clock ms of the last recorded sample, from either recording path.
     */
    long lastSampleTime;
    boolean marketEnabled = true;
    boolean amazonEnabled = false;
    /**
     * Decided once in onCreate; without a light sensor no consent request, no ad strip and no
     * revoke button are set up.
     */
    boolean hasLightSensor = true;
    boolean testAds = false;
    /**
     * 0 means lux and 1 means foot-candles; triggerLevel, the stored trace and the graph range are
     * held in whichever unit this selects.
     */
    int units = 0;
    /**
     * The latest reading in lux regardless of units; drawIlluminance converts it for display.
     */
    float displayLux = 0.0F;
    float previousLux = 0.0F;
    /**
     * logScale picks the graph mode; rangeMin and rangeMax are the log10 exponents of the visible
     * log range, so -1 to 6 shows 0.1 lux to one million lux.
     */
    boolean logScale = true;
    float rangeMin = -1.0F;
    float rangeMax = 6.0F;
    /**
     * The saved range is the base that the current pan and zoom gesture is applied to; it is
     * copied from the visible range when a gesture ends.
     */
    float savedRangeMin = -1.0F;
    float savedRangeMax = 6.0F;
    /**
     * Number of decades shown, rangeMax minus rangeMin, kept between 1 and 10 in drawGraph.
     */
    float rangeSpan = 1.0F;
    /**
     * The last recorded value; onSensorChanged compares new readings to it to decide on an
     * immediate record.
     */
    float lastSensorValue = -1.0F;
    /**
     * sensorRunning keeps the polling thread's loop alive; onPause clears it and then joins the
     * thread.
     */
    boolean sensorRunning = false;
    /**
     * Raised while onSensorChanged is inside recordSample so the polling thread skips that moment.
     */
    boolean updatingFromSensor = false;
    /**
     * Set inside the polling thread when it starts and cleared in onPause after the join, so
     * onResume starts a fresh thread after every pause.
     */
    boolean sensorThreadStarted = false;
    /**
     * 0 slow, 1 medium, 2 fast; persisted and mapped to sampleIntervalMs.
     */
    int measurementSpeed = 1;
    boolean stayAwake = true;
    /**
     * Re-count hold-off in milliseconds, changed in steps of reTriggerStep (200 ms) between 0 and
     * maxReTriggerTime.
     */
    int reTriggerTime = 0;
    int maxReTriggerTime = 100000000;
    int reTriggerStep = 200;
    /**
     * Set on every resume from the sensor list, unlike hasLightSensor which is set only in
     * onCreate; it controls listener registration and the info dialog's detail lines.
     */
    boolean sensorPresent = false;
    /**
     * Maximum range reported by the sensor; 5% of it is the jump that triggers an immediate
     * record, so a 10000 lux sensor records at once on a change above 500 lux.
     */
    float maxRange = 1.0F;
    boolean vibrateOn = true;
    boolean hasVibrator = false;
    /**
     * Length in ms of every vibration pulse.
     */
    int vibrateMs = 50;
    boolean vibrateOnCount = false;
    boolean beepOnCount = true;
    /**
     * When on and more than four samples exist, recordSample replaces the raw value with a
     * weighted mean of five entries from smoothBuffer.
     */
    boolean smoothing = false;
    boolean acCoupling = false;
    /**
     * Total samples recorded since the last reset; it keeps growing past the 10000-slot ring, and
     * drawGraph caps how many it draws.
     */
    long sampleCount = 0L;
    /**
     * Lowered by onTouch while it copies the visible range into the saved base, so drawGraph skips
     * recomputing the range from a half-updated base.
     */
    boolean graphEnabled = true;
    /**
     * True counts crossings from below the level to above it, false counts crossings from above to
     * below.
     */
    boolean risingEdge = true;
    float smoothedLux = 0.0F;
    float smoothTmp1 = 0.0F;
    float smoothTmp2 = 0.0F;
    /**
     * False until the first unpaused sensor event after create or reset; recordSample counts
     * nothing while it is false.
     */
    boolean initialized = false;
    float peakLux = 0.0F;
    float lowLux = 0.0F;
    float meanLux = 0.0F;
    long peakTime = 0L;
    boolean peakFound = false;
    /**
     * Count level in the current units, limited to plus or minus 5000000 lux or 500000 ft-c.
     */
    float triggerLevel = 750.0F;
    float lastLux = 0.0F;
    /**
     * luxBuffer holds each recorded value for autoscaling and timeBuffer its time in seconds, both
     * indexed by bufferIndex.
     */
    float[] luxBuffer = new float[10000];
    float[] timeBuffer = new float[10000];
    /**
     * Slot the next sample goes into; the newest sample is at bufferIndex - 1, wrapping from 0 to
     * 9999.
     */
    int bufferIndex = 0;
    float[] smoothBuffer = new float[100];
    float[] rawLuxBuffer = new float[100];
    float[] filteredLuxBuffer = new float[100];
    long[] rawTimeBuffer = new long[100];
    long[] filteredTimeBuffer = new long[100];
    int smoothIndex = 0;
    /**
     * Raised by the draw thread for the whole of drawGraph; onTouch waits in 1 ms sleeps until it
     * drops before rewriting the saved range.
     */
    boolean graphBusy = false;
    /**
     * Sound ids are 0 when not loaded; every play call checks for nonzero, so zeroing them in
     * onPause silences all callers.
     */
    int clickDownSoundId = 0;
    int clickSoundId = 0;
    int smashSoundId = 0;
    float clickDownVolume = 1.0F;
    float clickVolume = 1.0F;
    float smashVolume = 0.15F;
    boolean soundOn = true;
    /**
     * Touch handling is skipped unless this is true, which onResume sets only after sounds,
     * sensors and drawing are ready.
     */
    Boolean resumed = false;
    /**
     * loadingDone becomes true after the last bitmap is loaded; the splash screen ends only when
     * it is true and the minimum splash time has passed.
     */
    Boolean loadingDone = false;
    /**
     * Incremented three times by the loading thread and 31 times by loadBitmaps, so it reaches
     * exactly loadSteps (34) and the progress arc completes its 360 degrees.
     */
    int loadProgress = 0;
    int loadSteps = 34;
    /**
     * Visible range of the linear graph in the current units.
     */
    float graphMin = 0.0F;
    float graphMax = 10000.0F;
    /**
     * Base linear range that pan and zoom act on; autoscale rewrites it from the data while not
     * paused.
     */
    float savedGraphMin = 0.0F;
    float savedGraphMax = 10000.0F;
    /**
     * How many samples back from the newest the right end of the trace sits; only nonzero while
     * paused, where a horizontal drag scrolls through history.
     */
    int historyOffset = 0;
    int savedOffset = 0;
    /**
     * Samples across the graph width before the current zoom; visibleSamples is that times the
     * horizontal zoom, kept between 10 and 2000.
     */
    int baseVisibleSamples = 200;
    int visibleSamples = 200;
    /**
     * The count; the settings editor limits typed values to 0..90000000, and drawDigits shows its
     * lowest eight digits.
     */
    long counterValue = 0L;
    /**
     * armed, firstCheck and triggerPending are the count detector's state; recordSample steps
     * through them on every sample.
     */
    boolean armed = false;
    boolean firstCheck = true;
    boolean triggerPending = false;
    boolean splashLoaded = false;
    /**
     * Minimum splash duration in ms; the progress arc also moves no faster than this time allows.
     */
    int splashDurationMs = 800;
    boolean showSplash = true;
    /**
     * Each held flag marks a runnable waiting on delayHandler for that button, so up, cancel or a
     * move off the button knows to remove it.
     */
    boolean copyHeld = false;
    String counterText = "";
    boolean decreaseHeld = false;
    boolean increaseHeld = false;
    boolean reTriggerDecHeld = false;
    boolean reTriggerIncHeld = false;
    /**
     * Per-pointer state indexed by pointer id: whether it is tracked on the graph, where it
     * started, and pointerMode 1 or 2 for first or second graph finger.
     */
    boolean[] pointerDown = new boolean[20];
    int[] pointerIndex = new int[20];
    boolean[] pointerOnGraph = new boolean[20];
    int[] pointerMode = new int[20];
    /**
     * Number of fingers tracked on the graph, 0 to 2; 1 pans and 2 zooms in drawGraph.
     */
    int touchGraphCount = 0;
    float elapsedSeconds = 0.0F;
    /**
     * pauseStartTime marks when the clock stopped, either by the pause button or by onPause, and
     * pausedTotal accumulates all stopped time so elapsed time excludes it.
     */
    long pauseStartTime = 0L;
    long pausedTotal = 0L;
    /**
     * When on, the base range follows the visible data each frame while not paused.
     */
    boolean autoscale = true;
    /**
     * luxHistory holds the plotted value of each slot; countedHistory marks slots where a count
     * happened, drawn as a red dot.
     */
    float[] luxHistory = new float[10000];
    boolean[] countedHistory = new boolean[10000];
    /**
     * Marks samples taken while armed and waiting, which the trace draws in the darker paint.
     */
    boolean[] aboveHistory = new boolean[10000];
    /**
     * -1 marks a slot cleared by reset and 0 a written slot; drawGraph joins two neighbouring
     * samples only when their groups match, so cleared slots are not linked to recorded ones.
     */
    int[] historyGroup = new int[10000];
    boolean historyWrapped = false;
    boolean writingHistory = false;
    /**
     * User pause: no samples are recorded, elapsed time is frozen, and dragging the graph scrolls
     * history.
     */
    boolean paused = false;
    /**
     * Set by onPause when the clock was running, so onResume adds the time spent away to
     * pausedTotal.
     */
    boolean wasRunning = false;
    /**
     * Set by onResume after a running pause so the next sensor event re-bases the filter state on
     * its own value and timestamp.
     */
    boolean resetFilter = false;
    /**
     * Set while prepareAdsRunnable is still polling; onResume restarts polling when it is set
     * because onPause removed the pending post.
     */
    boolean waitingForConsent = false;

    /**
     * Created on the main thread during construction, so runnables posted here run on the main
     * thread.
     */
    final Handler uiHandler = new Handler();

    Runnable prepareAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 250 ms on uiHandler until consent info has arrived. onPause stops the
            // polling, and onResume starts it again while waitingForConsent is set.
            waitingForConsent = !consentReady;
            if (consentReady) {
                prepareAds();
            } else {
                uiHandler.postDelayed(prepareAdsRunnable, 250L);
            }
        }
    };

    Runnable addAdViewRunnable = new Runnable() {
        @Override
        public void run() {
            // Builds the ad layout once and attaches it once.
            if (!adLayoutBuilt) addAdView();
            // addAdView leaves adLayoutBuilt false when consent or initialization are not in
            // place, so this step attaches nothing until a later call succeeds.
            if (adLayoutBuilt && !adAttached) {
                rootLayout.addView(adLayout);
                adAttached = true;
            }
        }
    };

    /**
     * Carries the copy timer and the four button-repeat runnables; onPause removes all of them so
     * no repeat runs while the activity is in the background.
     */
    final Handler delayHandler = new Handler();

    /**
     * Runs on delayHandler one second after a press on the counter digits; any move, lift or
     * cancel removes it first, so only a still one-second hold copies.
     */
    Runnable copyCounterRunnable = new Runnable() {
        @Override
        public void run() {
            counterText = "Count = " + String.valueOf(counterValue);
            if (counterText.length() < 1) counterText = " ";

            // Places the text on the system clipboard with the label shown here and confirms it
            // with a short toast at the top of the screen.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Counter Value", counterText);
            clipboard.setPrimaryClip(clip);

            Toast toast = Toast.makeText(MainActivity.this, "\"" + counterText + "\" copied to clipboard", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    };

    // Repeats while the trigger-level decrease button is held
    Runnable decreaseTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            // canDecrease is read before the step, so at the limit the step still runs,
            // clampTrigger pulls it back, and the smash sound plays instead of rescheduling.
            // Example in lux from -4999995: allowed, steps to -5000005, clamped to -5000000,
            // reschedules; next run is refused and the repeat stops.
            boolean canDecrease = canDecreaseTrigger();
            decreaseTrigger();
            triggerLevel = clampTrigger(triggerLevel);
            if (canDecrease) {
                // Repeats every 100 ms after the first 500 ms delay posted by onTouch, until the
                // button is released, the finger leaves it, or onPause removes it.
                delayHandler.postDelayed(decreaseTriggerRunnable, 100L);
                decreaseFlashTime = System.currentTimeMillis();
                decreaseFlash = true;
                if (clickSoundId != 0 && soundOn) {
                    soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                }
            } else if (smashSoundId != 0 && soundOn) {
                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
            }
        }
    };

    // Repeats while the trigger-level increase button is held
    Runnable increaseTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirror of the decrease repeat: at 5000000 lux or 500000 ft-c canIncrease is false,
            // the step is undone by the clamp and the repeat ends with the smash sound.
            boolean canIncrease = canIncreaseTrigger();
            increaseTrigger();
            triggerLevel = clampTrigger(triggerLevel);
            if (canIncrease) {
                delayHandler.postDelayed(increaseTriggerRunnable, 100L);
                increaseFlashTime = System.currentTimeMillis();
                increaseFlash = true;
                if (clickSoundId != 0 && soundOn) {
                    soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                }
            } else if (smashSoundId != 0 && soundOn) {
                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
            }
        }
    };

    Runnable decreaseReTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            // Steps the hold-off down by 200 ms and floors it at 0; example from 300 ms: 100, then
            // 0, then the next run finds 0, plays the smash sound and posts nothing more.
            if (reTriggerTime > 0) {
                reTriggerTime -= reTriggerStep;
                if (reTriggerTime < 0) reTriggerTime = 0;
                delayHandler.postDelayed(decreaseReTriggerRunnable, 100L);
                reTriggerDecFlashTime = System.currentTimeMillis();
                reTriggerDecFlash = true;
                if (clickSoundId != 0 && soundOn) {
                    soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                }
            } else if (smashSoundId != 0 && soundOn) {
                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
            }
        }
    };

    Runnable increaseReTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            // Steps the hold-off up by 200 ms and caps it at maxReTriggerTime; once at the cap the
            // next run only plays the smash sound and the repeat ends.
            if (reTriggerTime < maxReTriggerTime) {
                reTriggerTime += reTriggerStep;
                if (reTriggerTime > maxReTriggerTime) reTriggerTime = maxReTriggerTime;
                delayHandler.postDelayed(increaseReTriggerRunnable, 100L);
                reTriggerIncFlashTime = System.currentTimeMillis();
                reTriggerIncFlash = true;
                if (clickSoundId != 0 && soundOn) {
                    soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                }
            } else if (smashSoundId != 0 && soundOn) {
                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
            }
        }
    };

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hasLightSensor is fixed here for this instance and decides whether the consent request
        // and ad polling happen at all.
        hasLightSensor = true;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager.getSensorList(Sensor.TYPE_LIGHT).size() == 0) {
            hasLightSensor = false;
        }

        // Finish a duplicate launcher instance when the app is already running
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }

        // A new instance starts with no ad layout attached.
        adLayoutBuilt = false;
        adAttached = false;

        // The static consent flags may hold values from an earlier instance, so they are reset
        // before a new request; consentReady false makes prepareAdsRunnable wait for this
        // request's answer.
        if (hasLightSensor) {
            personalizedAds = false;
            nonPersonalizedAds = false;
            consentStatus = -1;
            inEeaRegion = true;
            consentReady = false;

            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            // The request is made for the listed publisher id; its listener runs later, and until
            // it sets consentReady the polling runnable keeps waiting.
            String[] publisherIds = {"pub-0000000000000000"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus status) {
                    consentReady = true;
                    // When e() on the consent information returns true, UNKNOWN becomes status 0
                    // so prepareAds shows the form; otherwise the region flag is cleared and
                    // UNKNOWN becomes 1.
                    if (ConsentInformation.getInstance(MainActivity.this.getBaseContext()).e()) {
                        inEeaRegion = true;

                        // Maps the reported status onto the int codes used by prepareAds and
                        // applyAdConsent; any other status leaves consentStatus at -1.
                        switch (status) {
                            case UNKNOWN:
                                consentStatus = 0;
                                break;
                            case PERSONALIZED:
                                consentStatus = 1;
                                break;
                            case NON_PERSONALIZED:
                                consentStatus = 2;
                                break;
                            default:
                                break;
                        }
                    } else {
                        inEeaRegion = false;

                        // Outside that branch UNKNOWN and PERSONALIZED both map to 1, so no form
                        // is shown and applyAdConsent loads personalized ads.
                        switch (status) {
                            case UNKNOWN:
                                consentStatus = 1;
                                break;
                            case PERSONALIZED:
                                consentStatus = 1;
                                break;
                            case NON_PERSONALIZED:
                                consentStatus = 2;
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // The polling ends too. consentStatus stays -1, so no ads load and no form
                    // shows.
                    consentReady = true;
                }
            });
        }

        // Android needs window features requested before setContentView, which happens further
        // down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the hardware volume keys adjust the music stream, the stream the SoundPool plays
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        screenDensity = getResources().getDisplayMetrics().densityDpi;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Start of the splash timer; the draw thread compares frame times against it for the
        // minimum splash duration.
        loadStartTime = System.currentTimeMillis();

        // Clears every history slot; historyGroup -1 keeps drawGraph from joining these empty
        // slots to real samples.
        for (int i = 0; i < 10000; i++) {
            luxHistory[i] = 0;
            countedHistory[i] = false;
            aboveHistory[i] = false;
            historyGroup[i] = -1;
        }

        // Starts the elapsed clock now with no paused time; pauseStartTime gets the same value so
        // a pause before the first frame measures from here.
        pauseStartTime = startTime = System.currentTimeMillis();
        pausedTotal = 0;

        // vibrateOn is forced off before loadPreferences, so it only stays off when no stored
        // preference exists.
        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        hasVibrator = vibrator.hasVibrator();
        vibrateOn = false;
        soundOn = true;

        // Stored settings override the defaults set above; measurementSpeed must be loaded before
        // the interval is chosen below.
        loadPreferences();

        // Speed 1 is the default 50 ms; slow gives 120 ms and fast 15 ms.
        sampleIntervalMs = 50;
        if (measurementSpeed == 0) {
            sampleIntervalMs = 120;
        }
        if (measurementSpeed == 2) {
            sampleIntervalMs = 15;
        }

        // With stayAwake the window keeps the screen on; the settings checkbox adds or clears the
        // same flag live.
        if (stayAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The loading thread computes the layout, paints and bitmaps off the main thread while the
        // draw thread shows the splash.
        loadingDone = false;
        loadProgress = 0;
        startLoadingThread();

        // All three clocks share one base, so the first polled sample is due one interval after
        // startup and the first re-count hold-off measures from now.
        long currentTimeMillis = System.currentTimeMillis();
        lastFrameTime = currentTimeMillis;
        lastSampleTime = currentTimeMillis;
        lastTriggerTime = currentTimeMillis;
        nextSampleTime = lastSampleTime + sampleIntervalMs;

        // GraphView fills the whole FrameLayout, so the ad layout added later sits on top of it at
        // the strip's position.
        graphView = new GraphView(this);
        graphView.setOnTouchListener(this);
        rootLayout = new FrameLayout(this);
        rootLayout.addView(graphView);
        setContentView(rootLayout);

        // Starts polling for the consent answer; the first run happens once the main thread is
        // free again.
        if (hasLightSensor) {
            uiHandler.post(prepareAdsRunnable);
        }
    }

    private void showConsentForm() {
        URL privacyUrl = null;
        // The URL is a constant; if it were malformed the exception is swallowed and the form is
        // built with a null URL.
        try {
            privacyUrl = new URL("http://www.appmaker.example/privacy_policy/pp31.html");
        } catch (MalformedURLException e1) {
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void a() {
                        // Consent form loaded
                        if (!MainActivity.this.isFinishing()) {
                            // Opening the form can throw BadTokenException if the window is gone;
                            // it is printed and ignored.
                            try {
                                consentForm.b();
                            } catch (WindowManager.BadTokenException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
                        // Any status other than PERSONALIZED, including unknown, is recorded as
                        // non-personalized before ads are requested.
                        if (status.equals(ConsentStatus.PERSONALIZED)) {
                            consentStatus = 1;
                            applyAdConsent();
                        } else {
                            consentStatus = 2;
                            applyAdConsent();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A form error sets status 0 without loading ads; the form is offered
                        // again only when prepareAds runs again, for example from the revoke
                        // button.
                        consentStatus = 0;
                    }

                    @Override
                    public void b() {
                    }
                })
                .a()
                .b()
                .build();

        // After the form is started the calling thread sleeps 10 ms.
        consentForm.a();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Status 0 shows the form, whose close callback later calls applyAdConsent; every other status
     * goes straight to applyAdConsent, which loads nothing for -1.
     */
    private void prepareAds() {
        boolean waitingForForm = false;

        if (consentStatus == 0) {
            showConsentForm();
            waitingForForm = true;
        }
        if (!waitingForForm) applyAdConsent();
    }

    private void applyAdConsent() {
        // In the consent region only statuses 1 and 2 load ads; outside it personalizedAds is set
        // and ads load whatever consentStatus holds.
        if (inEeaRegion) {
            if (consentStatus == 1) {
                personalizedAds = true;
                loadAds();
            } else if (consentStatus == 2) {
                nonPersonalizedAds = true;
                loadAds();
            }
        } else {
            personalizedAds = true;
            loadAds();
        }
    }

    private void loadAds() {
        MobileAds.a(MobileAds.a().d().a("G").a());

        // If an earlier instance already completed initialization, adLoaded is already true, so
        // the strip is built and attached after 250 ms without waiting for the callback below.
        if (adLoaded) {
            delayHandler.postDelayed(addAdViewRunnable, 250L);
        }

        // When initialization completes, adLoaded is set and the layout is built and attached
        // using the same two guards as the runnable and onResume, so it is added once.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                adLoaded = true;

                if (!adLayoutBuilt) addAdView();

                if (adLayoutBuilt && !adAttached) {
                    rootLayout.addView(adLayout);
                    adAttached = true;
                }
            }
        });
    }

    private void addAdView() {
        // The strip height comes from computeLayout in the loading thread; adHeight is 0 until
        // then.
        // A later instance finds adLoaded already set, so nothing is built before its consent
        // flags are set again.
        if (adLoaded && hasLightSensor && (personalizedAds || nonPersonalizedAds || testAds)) {
            // The strip spans the full screen width at adTopMargin (0) with adHeight from
            // computeLayout; for a 1080 px wide screen that is ceil(1080 / 320 * 50) + 2 = 171 px.
            adLayout = new RelativeLayout(this);
            int adTop = (int) adTopMargin;
            RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams((int) screenWidth, (int) adHeight);
            myParams.leftMargin = 0;
            myParams.topMargin = adTop;

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            if (hasLightSensor) {
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.a);

                // At most one ad view is added.
                if (testAds) {
                    // Test mode uses its own ad unit id and also sends the npa extra set to 1,
                    // which asks AdMob for non-personalized ads.
                    adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
                    layout.addView(adView);
                } else if (nonPersonalizedAds) {
                    // Non-personalized consent sends the same npa extra with the real unit id.
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    AdRequest adRequest
                            = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.loadAd(adRequest);
                    layout.addView(adView);
                } else if (personalizedAds) {
                    // Personalized consent sends a plain request.
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.loadAd(new AdRequest.Builder().build());
                    layout.addView(adView);
                }
            }
            // The size and top margin are applied to the inner vertical layout, which holds the ad
            // view.
            adLayout.addView(layout, myParams);
            // The outer condition guarantees one of the three branches above ran, so a built
            // layout holds one ad view.
            adLayoutBuilt = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so onTouch ignores events while resources below are torn down.
        resumed = false;

        // Stops consent polling and every pending repeat or copy runnable; onResume re-posts
        // consent polling if it was still waiting.
        uiHandler.removeCallbacks(prepareAdsRunnable);
        delayHandler.removeCallbacks(copyCounterRunnable);
        delayHandler.removeCallbacks(decreaseTriggerRunnable);
        delayHandler.removeCallbacks(increaseTriggerRunnable);
        delayHandler.removeCallbacks(decreaseReTriggerRunnable);
        delayHandler.removeCallbacks(increaseReTriggerRunnable);
        // Settings are written on every pause so they survive the process being killed.
        savePreferences();

        // The built layout is only detached, not discarded, so onResume can attach it again
        // without a new ad request.
        if (adLayoutBuilt && adAttached) {
            rootLayout.removeView(adLayout);
            adAttached = false;
        }

        // If the clock was running, pauseStartTime marks the start of the time away for onResume
        // to add; if the user had paused, pauseStartTime already holds the user's pause start and
        // is kept.
        wasRunning = false;
        if (!paused) {
            pauseStartTime = System.currentTimeMillis();
            wasRunning = true;
        }

        // stopDrawing joins the draw thread, so no frame is in progress after this line.
        graphView.stopDrawing();
        // If the loading thread is still decoding bitmaps, the pause waits for it to finish.
        if (loadingThread.isAlive()) {
            try {
                loadingThread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // Clearing sensorRunning ends the polling loop within its 2 ms sleep, and the join waits
        // until no polled recordSample is running.
        sensorRunning = false;
        if (sensorThread != null && sensorThread.isAlive()) {
            try {
                sensorThread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        sensorThreadStarted = false;

        // The pool is released every pause and rebuilt in onResume; zeroing the ids makes every
        // play guard skip until new sounds are loaded.
        soundPool.release();
        smashSoundId = 0;
        clickSoundId = 0;
        clickDownSoundId = 0;
        // Stops sensor events; onResume registers again.
        sensorManager.unregisterListener(this);
        sensorRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (hasLightSensor) {
            // Attaches the ad layout again if it was built before the pause, or builds it now if
            // consent and initialization finished while paused.
            if (!adLayoutBuilt) addAdView();

            if (adLayoutBuilt && !adAttached) {
                rootLayout.addView(adLayout);
                adAttached = true;
            }
        }
        if (waitingForConsent) uiHandler.post(prepareAdsRunnable);

        // Only when the clock was running at pause time is the time away added to pausedTotal, and
        // the next sensor event then re-bases the filter state.
        resetFilter = false;
        if (!paused && wasRunning) {
            pausedTotal += System.currentTimeMillis() - pauseStartTime;
            resetFilter = true;
        }

        // Clears every button highlight so none shows as pressed from before the pause.
        settingsFlash = false;
        infoFlash = false;
        zeroFlash = false;
        decreaseFlash = false;
        increaseFlash = false;
        reTriggerDecFlash = false;
        reTriggerIncFlash = false;
        editFlash = false;

        // The sensor list is read again on each resume; sensorPresent follows this result while
        // hasLightSensor keeps onCreate's.
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        if (sensorManager.getSensorList(Sensor.TYPE_LIGHT).size() == 0) {
            sensorPresent = false;
            Toast toast = Toast.makeText(this, "No Light Sensor Detected!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            sensorPresent = true;
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            readSensorInfo();

            // With no Handler given, events are delivered on the main thread at the fastest rate
            // the device offers, so onSensorChanged runs alongside onTouch and the dialogs.
            sensorManager.registerListener(this, lightSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
            sensorRunning = true;

            // onPause clears sensorThreadStarted after joining, so each resume with a sensor
            // starts a new polling thread.
            if (!sensorThreadStarted) startSensorThread();
        }

        // A new pool with five streams; the three sound ids become nonzero here, which re-enables
        // every play guard.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        clickDownSoundId = soundPool.load(this, R.raw.clickdown, 1);
        clickSoundId = soundPool.load(this, R.raw.clcik, 1);
        smashSoundId = soundPool.load(this, R.raw.smash2, 1);

        // Drops any pointer state left from before the pause, since lifts during the pause are not
        // delivered.
        for (int i = 0; i < 20; i++) {
            pointerDown[i] = false;
        }
        graphView.startDrawing();

        // Set last so touches are handled only when sounds, sensor and drawing are running again.
        resumed = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (resumed) {
            int pointerCount = event.getPointerCount();
            int actionMasked = event.getActionMasked();
            int actionIndex = event.getActionIndex();
            int pointerId = event.getPointerId(actionIndex);
            // The pointer arrays hold 20 entries, so at most 20 pointers are scanned.
            if (pointerCount > 20) pointerCount = 20;

            // Track fingers on the graph; a finger leaving the graph ends the pan/zoom gesture
            for (int i = 0; i < pointerCount; i++) {
                // i is the finger's index in this event; its id, looked up each time, stays the
                // same while indices shift as other fingers lift. pointerMode 1 updates the
                // first-finger position; any other value updates the second.
                int id = event.getPointerId(i);
                if (pointerDown[id]) {
                    float curX = event.getX(i);
                    float curY = event.getY(i);
                    // A tracked finger that is not marked as on the graph is simply dropped.
                    if (!pointerOnGraph[id]) {
                        pointerDown[id] = false;
                    } else if (curY > graphTop && curY < graphTop + graphHeight
                            && curX > graphLeft && curX < graphLeft + graphWidth) {
                        // Inside the graph the finger's current position feeds pan or zoom;
                        // drawGraph reads these on its next frame.
                        if (pointerMode[id] == 1) {
                            touch1X = curX;
                            touch1Y = curY;
                        } else {
                            touch2X = curX;
                            touch2Y = curY;
                        }
                    } else {
                        // A graph finger slid out of the graph: the view reached so far becomes
                        // the new base, so the next gesture starts from it instead of snapping
                        // back. Example: base 200 samples zoomed to 100 makes baseVisibleSamples
                        // 100.
                        pointerDown[id] = false;
                        // Waits on this thread in 1 ms sleeps until the draw thread has finished
                        // its current drawGraph, so it does not read the range mid-update.
                        while (graphBusy) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Keeps drawGraph from running while the six base values below are copied.
                        graphEnabled = false;
                        savedGraphMin = graphMin;
                        savedGraphMax = graphMax;
                        savedRangeMin = rangeMin;
                        savedRangeMax = rangeMax;
                        baseVisibleSamples = visibleSamples;
                        savedOffset = historyOffset;
                        // Every graph finger is released, so the remaining finger does nothing
                        // until it is lifted and a new touch starts.
                        touchGraphCount = 0;
                        for (int n = 0; n < 20; n++) {
                            if (pointerDown[n] && pointerOnGraph[n]) {
                                pointerDown[n] = false;
                            }
                        }
                        graphEnabled = true;
                    }
                }
            }

            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN: {
                    // First finger of a gesture: its state is reset, and if it lands on the graph
                    // it becomes finger 1 with start and current positions equal, so the pan
                    // starts at zero.
                    pointerDown[pointerId] = false;
                    pointerOnGraph[pointerId] = false;
                    pointerIndex[pointerId] = actionIndex;

                    float curX = event.getX(actionIndex);
                    float curY = event.getY(actionIndex);

                    if (curY > graphTop && curY < graphTop + graphHeight
                            && curX > graphLeft && curX < graphLeft + graphWidth) {
                        pointerDown[pointerId] = true;
                        pointerOnGraph[pointerId] = true;
                        touchGraphCount = 1;
                        pointerMode[pointerId] = touchGraphCount;
                        start1X = curX;
                        touch1X = curX;
                        start1Y = curY;
                        touch1Y = curY;
                    }

                    // Each button is tested on its own rectangle from computeLayout with strict
                    // bounds, so a touch exactly on an edge misses.
                    if (curX > settingsX && curX < settingsX + settingsW
                            && curY > settingsY && curY < settingsY + settingsH) {
                        settingsFlashTime = System.currentTimeMillis();
                        settingsFlash = true;

                        if (clickDownSoundId != 0 && soundOn) {
                            soundPool.play(clickDownSoundId, clickDownVolume, clickDownVolume, 0, 0, 1f);
                        }
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }

                        // Settings uses the click-down sound at normal pitch while the other
                        // buttons use the click sound at 1.5x pitch.
                        showSettingsDialog();
                    }

                    if (curX > infoX && curX < infoX + infoW && curY > infoY
                            && curY < infoY + infoH) {
                        infoFlashTime = System.currentTimeMillis();
                        infoFlash = true;

                        if (clickSoundId != 0 && soundOn) {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                        }
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }

                        showInfoDialog();
                    }

                    if (curX > zeroX && curX < zeroX + zeroW && curY > zeroY && curY < zeroY + zeroH) {
                        zeroFlashTime = System.currentTimeMillis();
                        zeroFlash = true;

                        if (clickSoundId != 0 && soundOn) {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                        }
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }

                        // The zero button clears the count, the clock and the history in one step.
                        resetCounter();
                    }

                    // Pausing marks pauseStartTime and resuming adds the stopped time to
                    // pausedTotal; example: paused at 10000 ms and resumed at 13000 ms adds 3000
                    // ms, so elapsed time does not advance across the pause.
                    if (curX > pauseX && curX < pauseX + pauseW && curY > pauseY && curY < pauseY + pauseH) {
                        paused = !paused;
                        if (clickSoundId != 0 && soundOn) {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                        }
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }
                        if (paused) {
                            pauseStartTime = System.currentTimeMillis();
                        } else {
                            pausedTotal += System.currentTimeMillis() - pauseStartTime;
                        }
                    }

                    // One step happens at once and the repeat runnable takes over after 500 ms,
                    // then every 100 ms. Example from 750 lux held one second: 740 at once, 730 at
                    // 500 ms, then 10 lux every 100 ms down to 680 at 1000 ms.
                    if (curX > decreaseX && curX < decreaseX + decreaseW && curY > decreaseY && curY < decreaseY + decreaseH) {
                        boolean canDecrease = canDecreaseTrigger();
                        decreaseTrigger();
                        triggerLevel = clampTrigger(triggerLevel);
                        if (canDecrease) {
                            decreaseHeld = true;
                            // decreaseHeld tells the up, move and cancel handlers that this
                            // runnable must be removed.
                            delayHandler.postDelayed(decreaseTriggerRunnable, 500L);
                            decreaseFlashTime = System.currentTimeMillis();
                            decreaseFlash = true;

                            if (clickSoundId != 0 && soundOn) {
                                soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                            }
                            if (hasVibrator && vibrateOn) {
                                vibrator.vibrate(vibrateMs);
                            }
                        } else {
                            if (smashSoundId != 0 && soundOn) {
                                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
                            }
                        }
                    }

                    // Mirror of the decrease button: 10 lux or 1 ft-c per step, with the same 500
                    // ms then 100 ms repeat.
                    if (curX > increaseX && curX < increaseX + increaseW && curY > increaseY && curY < increaseY
                            + increaseH) {
                        boolean canIncrease = canIncreaseTrigger();
                        increaseTrigger();
                        triggerLevel = clampTrigger(triggerLevel);
                        if (canIncrease) {
                            increaseHeld = true;
                            delayHandler.postDelayed(increaseTriggerRunnable, 500L);
                            increaseFlashTime = System.currentTimeMillis();
                            increaseFlash = true;

                            if (clickSoundId != 0 && soundOn) {
                                soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                            }
                            if (hasVibrator && vibrateOn) {
                                vibrator.vibrate(vibrateMs);
                            }
                        } else {
                            if (smashSoundId != 0 && soundOn) {
                                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
                            }
                        }
                    }

                    // Opens the detection dialog, where the level, edge and hold-off can be typed
                    // exactly.
                    if (curX > editX && curX < editX + editW && curY > editY && curY < editY + editH) {
                        editFlashTime = System.currentTimeMillis();
                        editFlash = true;

                        if (clickSoundId != 0 && soundOn) {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                        }
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }

                        showDetectionDialog();
                    }

                    // Hold-off steps of 200 ms with the same 500 ms then 100 ms repeat; at 0 the
                    // press only plays the smash sound.
                    if (curX > reTriggerDecX && curX < reTriggerDecX + reTriggerDecW
                            && curY > reTriggerDecY && curY < reTriggerDecY + reTriggerDecH) {
                        if (reTriggerTime > 0) {
                            reTriggerTime -= reTriggerStep;
                            if (reTriggerTime < 0) reTriggerTime = 0;
                            reTriggerDecHeld = true;
                            delayHandler.postDelayed(decreaseReTriggerRunnable, 500L);
                            reTriggerDecFlashTime = System.currentTimeMillis();
                            reTriggerDecFlash = true;
                            if (clickSoundId != 0 && soundOn) {
                                soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                            }
                            if (hasVibrator && vibrateOn) {
                                vibrator.vibrate(vibrateMs);
                            }
                        } else {
                            if (smashSoundId != 0 && soundOn) {
                                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
                            }
                        }
                    }
                    // Upward hold-off step, capped at maxReTriggerTime; at the cap the press only
                    // plays the smash sound.
                    if (curX > reTriggerIncX && curX < reTriggerIncX + reTriggerIncW
                            && curY > reTriggerIncY && curY < reTriggerIncY + reTriggerIncH) {
                        if (reTriggerTime < maxReTriggerTime) {
                            reTriggerTime += reTriggerStep;
                            if (reTriggerTime > maxReTriggerTime) reTriggerTime = maxReTriggerTime;
                            reTriggerIncHeld = true;
                            delayHandler.postDelayed(increaseReTriggerRunnable, 500L);
                            reTriggerIncFlashTime = System.currentTimeMillis();
                            reTriggerIncFlash = true;
                            if (clickSoundId != 0 && soundOn) {
                                soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                            }
                            if (hasVibrator && vibrateOn) {
                                vibrator.vibrate(vibrateMs);
                            }
                        } else {
                            if (smashSoundId != 0 && soundOn) {
                                soundPool.play(smashSoundId, smashVolume, smashVolume, 0, 0, 1.0f);
                            }
                        }
                    }
                    // Choosing an edge does not change the armed state, so the next comparison in
                    // recordSample simply uses the new direction.
                    if (curX > riseX && curX < riseX + riseW && curY > riseY && curY < riseY + riseH) {
                        risingEdge = true;

                        if (clickSoundId != 0 && soundOn) {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                        }
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }
                    }
                    if (curX > fallX && curX < fallX + fallW && curY > fallY && curY < fallY + fallH) {
                        risingEdge = false;

                        if (clickSoundId != 0 && soundOn) {
                            soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 1.5f);
                        }
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }
                    }

                    // Long press on the counter digits copies the count to the clipboard
                    if (curY >= digitTop && curY < digitTop + digitH
                            && curX >= digitRight - digitW * 8.0F && curX < digitRight) {
                        // The copy area spans eight digit widths left of digitRight, the same
                        // places drawDigits draws.
                        copyHeld = true;
                        if (hasVibrator && vibrateOn) {
                            vibrator.vibrate(vibrateMs);
                        }
                        delayHandler.postDelayed(copyCounterRunnable, 1000L);
                    }

                    break;
                }

                // Lifting any finger cancels every held repeat and the copy timer, whichever
                // finger started them.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    if (copyHeld) {
                        copyHeld = false;
                        delayHandler.removeCallbacks(copyCounterRunnable);
                    }
                    if (decreaseHeld) {
                        decreaseHeld = false;
                        delayHandler.removeCallbacks(decreaseTriggerRunnable);
                    }
                    if (increaseHeld) {
                        increaseHeld = false;
                        delayHandler.removeCallbacks(increaseTriggerRunnable);
                    }
                    if (reTriggerDecHeld) {
                        reTriggerDecHeld = false;
                        delayHandler.removeCallbacks(decreaseReTriggerRunnable);
                    }
                    if (reTriggerIncHeld) {
                        reTriggerIncHeld = false;
                        delayHandler.removeCallbacks(increaseReTriggerRunnable);
                    }
                    if (pointerDown[pointerId]) {
                        // Lifting a graph finger ends the whole gesture: the current view becomes
                        // the base and all graph fingers are released, as when a finger leaves the
                        // graph.
                        if (pointerOnGraph[pointerId]) {
                            while (graphBusy) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            graphEnabled = false;
                            savedGraphMin = graphMin;
                            savedGraphMax = graphMax;
                            savedRangeMin = rangeMin;
                            savedRangeMax = rangeMax;
                            baseVisibleSamples = visibleSamples;
                            savedOffset = historyOffset;
                            touchGraphCount = 0;
                            for (int n = 0; n < 20; n++) {
                                if (pointerDown[n] && pointerOnGraph[n]) {
                                    pointerDown[n] = false;
                                }
                            }
                            graphEnabled = true;
                        }
                        // The lifted pointer is released whether or not it was on the graph.
                        pointerDown[pointerId] = false;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Takes the position at the event's action index to test whether the finger is
                    // still over a held button.
                    float curX = event.getX(actionIndex);
                    float curY = event.getY(actionIndex);

                    // Any move cancels the copy timer, so copying needs a still press; the repeat
                    // buttons cancel only when the finger leaves their rectangle.
                    if (copyHeld) {
                        copyHeld = false;
                        delayHandler.removeCallbacks(copyCounterRunnable);
                    }
                    if (decreaseHeld
                            && !(curX > decreaseX && curX < decreaseX + decreaseW && curY > decreaseY && curY < decreaseY + decreaseH)) {
                        decreaseHeld = false;
                        delayHandler.removeCallbacks(decreaseTriggerRunnable);
                    }
                    if (increaseHeld
                            && !(curX > increaseX && curX < increaseX + increaseW && curY > increaseY && curY < increaseY + increaseH)) {
                        increaseHeld = false;
                        delayHandler.removeCallbacks(increaseTriggerRunnable);
                    }
                    if (reTriggerDecHeld
                            && !(curX > reTriggerDecX && curX < reTriggerDecX + reTriggerDecW
                            && curY > reTriggerDecY && curY < reTriggerDecY + reTriggerDecH)) {
                        reTriggerDecHeld = false;
                        delayHandler.removeCallbacks(decreaseReTriggerRunnable);
                    }
                    if (reTriggerIncHeld
                            && !(curX > reTriggerIncX && curX < reTriggerIncX + reTriggerIncW
                            && curY > reTriggerIncY && curY < reTriggerIncY + reTriggerIncH)) {
                        reTriggerIncHeld = false;
                        delayHandler.removeCallbacks(increaseReTriggerRunnable);
                    }
                    break;
                }

                // Like a lift, but the view is not saved as the new base, so with touchGraphCount
                // at 0 the next frame redraws from the saved base and the gesture's pan and zoom
                // are dropped.
                case MotionEvent.ACTION_CANCEL: {
                    if (copyHeld) {
                        copyHeld = false;
                        delayHandler.removeCallbacks(copyCounterRunnable);
                    }
                    if (decreaseHeld) {
                        decreaseHeld = false;
                        delayHandler.removeCallbacks(decreaseTriggerRunnable);
                    }
                    if (increaseHeld) {
                        increaseHeld = false;
                        delayHandler.removeCallbacks(increaseTriggerRunnable);
                    }
                    if (reTriggerDecHeld) {
                        reTriggerDecHeld = false;
                        delayHandler.removeCallbacks(decreaseReTriggerRunnable);
                    }
                    if (reTriggerIncHeld) {
                        reTriggerIncHeld = false;
                        delayHandler.removeCallbacks(increaseReTriggerRunnable);
                    }
                    if (pointerDown[pointerId]) {
                        if (pointerOnGraph[pointerId]) {
                            touchGraphCount = 0;
                            for (int n = 0; n < 20; n++) {
                                if (pointerDown[n] && pointerOnGraph[n]) {
                                    pointerDown[n] = false;
                                }
                            }
                        }
                        pointerDown[pointerId] = false;
                    }
                    break;
                }

                // A later finger is tracked on the graph only while fewer than two are; example:
                // finger A on the graph pans, finger B makes it a zoom, and a third graph finger
                // is ignored.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    pointerDown[pointerId] = false;
                    pointerOnGraph[pointerId] = false;
                    pointerIndex[pointerId] = actionIndex;

                    float curX = event.getX(actionIndex);
                    float curY = event.getY(actionIndex);

                    if (curY > graphTop && curY < graphTop + graphHeight
                            && curX > graphLeft && curX < graphLeft + graphWidth) {
                        if (touchGraphCount < 2) {
                            pointerDown[pointerId] = true;
                            pointerOnGraph[pointerId] = true;
                            touchGraphCount++;
                            pointerMode[pointerId] = touchGraphCount;
                            // If no graph finger is tracked, this one becomes finger 1 and pans;
                            // otherwise it becomes finger 2 and its start position sets the
                            // initial zoom span.
                            if (touchGraphCount == 1) {
                                start1X = curX;
                                touch1X = curX;
                                start1Y = curY;
                                touch1Y = curY;
                            } else {
                                start2X = curX;
                                touch2X = curX;
                                start2Y = curY;
                                touch2Y = curY;
                            }
                        } else {
                            pointerDown[pointerId] = false;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // Returning true consumes every event so the view keeps receiving the move and up events
        // of the gesture.
        return true;
    }

    /**
     * Clears the count, the elapsed clock and all history; initialized false makes the next
     * unpaused sensor event set a new time zero and arm the detector.
     */
    private void resetCounter() {
        counterValue = 0;
        pauseStartTime = startTime = System.currentTimeMillis();
        pausedTotal = 0;
        sampleCount = 0;
        initialized = false;
        for (int i = 0; i < 10000; i++) {
            luxHistory[i] = 0;
            countedHistory[i] = false;
            aboveHistory[i] = false;
            historyGroup[i] = -1;
        }
        // Writing restarts at slot 0 and sampleCount is 0, so drawGraph shows an empty trace that
        // grows from the left.
        bufferIndex = 0;
        elapsedSeconds = 0;
    }

    public void showSettingsDialog() {

        // The dialog is inflated from a layout resource; stay awake, sound and vibrate take effect
        // as soon as they are toggled, and the other choices only when Done is tapped.
        LayoutInflater factory = LayoutInflater.from(this);
        final View acView = factory.inflate(R.layout.settings, null);
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setView(acView);
        final CheckBox autoscaleBox = (CheckBox) acView.findViewById(R.id.checkBoxAutoscale);
        final CheckBox logBox = (CheckBox) acView.findViewById(R.id.checkBoxLog);
        final CheckBox vibrateBox = (CheckBox) acView.findViewById(R.id.checkBoxVibrate);
        final CheckBox stayAwakeBox = (CheckBox) acView.findViewById(R.id.checkBoxStayAwake);
        final CheckBox soundBox = (CheckBox) acView.findViewById(R.id.checkBoxSoundOn);
        final CheckBox beepBox = (CheckBox) acView.findViewById(R.id.checkBoxBeepOnCount);
        final CheckBox vibrateCountBox = (CheckBox) acView.findViewById(R.id.checkBoxVibrateOnCount);
        final Button resetAllButton = (Button) acView.findViewById(R.id.button1);
        final Button editCounterButton = (Button) acView.findViewById(R.id.button3);
        final Button editDetectionButton = (Button) acView.findViewById(R.id.button3b);
        final RadioGroup rg = (RadioGroup) acView.findViewById(R.id.radiogroup1);
        final RadioButton luxRadio = (RadioButton) acView.findViewById(R.id.radioButton_lux);
        final RadioButton ftcRadio = (RadioButton) acView.findViewById(R.id.radioButton_ft_c);
        final RadioGroup rgMeasurementSpeed = (RadioGroup) acView.findViewById(R.id.radiogroup2);
        final RadioButton slowRadio = (RadioButton) acView.findViewById(R.id.radioButton_slow);
        final RadioButton mediumRadio = (RadioButton) acView.findViewById(R.id.radioButton_med);
        final RadioButton fastRadio = (RadioButton) acView.findViewById(R.id.radioButton_fast);
        final Button revokeButton = (Button) acView.findViewById(R.id.revoke);

        // The revoke button is shown only after the consent answer arrived, in the consent region,
        // with a sensor present.
        if (consentReady
                && inEeaRegion
                && hasLightSensor) revokeButton.setVisibility(View.VISIBLE);
        else revokeButton.setVisibility(View.INVISIBLE);

        autoscaleBox.setChecked(autoscale);
        logBox.setChecked(logScale);
        vibrateBox.setEnabled(hasVibrator);
        vibrateBox.setChecked(vibrateOn);
        stayAwakeBox.setChecked(stayAwake);
        soundBox.setChecked(soundOn);

        if (vibrateOnCount) {
            vibrateCountBox.setChecked(true);
        } else {
            vibrateCountBox.setChecked(false);
        }
        // Vibrate-on-count is only selectable while vibration is on and the device has a vibrator;
        // beep-on-count likewise needs sound on.
        vibrateCountBox.setEnabled(vibrateOn && hasVibrator);

        if (beepOnCount) {
            beepBox.setChecked(true);
        } else {
            beepBox.setChecked(false);
        }
        beepBox.setEnabled(soundOn);

        if (units == 0) luxRadio.setChecked(true);
        if (units == 1) ftcRadio.setChecked(true);

        if (measurementSpeed == 0) slowRadio.setChecked(true);
        if (measurementSpeed == 1) mediumRadio.setChecked(true);
        if (measurementSpeed == 2) fastRadio.setChecked(true);

        // With sound off, the controls' own click sounds are turned off too.
        if (!soundOn) {
            autoscaleBox.setSoundEffectsEnabled(false);
            logBox.setSoundEffectsEnabled(false);
            vibrateBox.setSoundEffectsEnabled(false);
            stayAwakeBox.setSoundEffectsEnabled(false);
            soundBox.setSoundEffectsEnabled(false);
            beepBox.setSoundEffectsEnabled(false);
            vibrateCountBox.setSoundEffectsEnabled(false);
            resetAllButton.setSoundEffectsEnabled(false);
            editCounterButton.setSoundEffectsEnabled(false);
            editDetectionButton.setSoundEffectsEnabled(false);
            luxRadio.setSoundEffectsEnabled(false);
            ftcRadio.setSoundEffectsEnabled(false);
            slowRadio.setSoundEffectsEnabled(false);
            mediumRadio.setSoundEffectsEnabled(false);
            fastRadio.setSoundEffectsEnabled(false);
            revokeButton.setSoundEffectsEnabled(false);
        }

        alertDlg.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                vibrateOn = vibrateBox.isChecked();
                vibrateOnCount = vibrateCountBox.isChecked();
                stayAwake = stayAwakeBox.isChecked();
                soundOn = soundBox.isChecked();
                autoscale = autoscaleBox.isChecked();
                logScale = logBox.isChecked();
                beepOnCount = beepBox.isChecked();

                // Units are read from the radio buttons and convertUnits runs only when they
                // differ from the current units.
                int newUnits = 0;
                if (luxRadio.isChecked()) {
                    newUnits = 0;
                }
                if (ftcRadio.isChecked()) {
                    newUnits = 1;
                }

                if (slowRadio.isChecked()) {
                    measurementSpeed = 0;
                }
                if (mediumRadio.isChecked()) {
                    measurementSpeed = 1;
                }
                if (fastRadio.isChecked()) {
                    measurementSpeed = 2;
                }

                // The new interval takes effect from the next recorded sample, which computes
                // nextSampleTime from it.
                if (measurementSpeed == 0) {
                    sampleIntervalMs = 120;
                }
                if (measurementSpeed == 1) {
                    sampleIntervalMs = 50;
                }
                if (measurementSpeed == 2) {
                    sampleIntervalMs = 15;
                }

                if (newUnits != units) {
                    units = newUnits;
                    convertUnits();
                }

                savePreferences();
            }
        });
        AlertDialog alertDialog1 = alertDlg.create();
        alertDialog1.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        alertDialog1.show();
        // getButton only returns the dialog's button after show has been called.
        if (!soundOn) alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);

        // Copies the dialog window's attributes and widens it to 95% of the screen in both
        // directions.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(alertDialog1.getWindow().getAttributes());

        params.width = (int) (screenWidth * 0.95F);
        params.height = (int) (screenHeight * 0.95F);
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.CENTER;

        alertDialog1.getWindow().setAttributes(params);

        // The confirmation restores defaults, updates the still-open settings controls to match,
        // and then runs resetCounter; units is set to 0 without calling convertUnits.
        resetAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                final View acView = factory.inflate(R.layout.are_you_sure_all, null);
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(MainActivity.this);
                alertDlg.setView(acView);
                alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog2, int whichButton2) {
                        beepOnCount = true;
                        beepBox.setChecked(true);
                        vibrateOn = false;
                        vibrateBox.setChecked(false);
                        vibrateCountBox.setEnabled(vibrateOn && hasVibrator);
                        vibrateOnCount = false;
                        vibrateCountBox.setChecked(false);
                        smoothing = false;
                        measurementSpeed = 1;
                        sampleIntervalMs = 50;
                        // measurementSpeed was just set to 1, so only the medium button is checked
                        // here.
                        if (measurementSpeed == 0) slowRadio.setChecked(true);
                        if (measurementSpeed == 1) mediumRadio.setChecked(true);
                        if (measurementSpeed == 2) fastRadio.setChecked(true);
                        if (!stayAwake) {
                            stayAwake = true;
                            stayAwakeBox.setChecked(true);
                        }

                        soundOn = true;
                        soundBox.setChecked(true);
                        beepBox.setEnabled(soundOn);
                        autoscale = true;
                        autoscaleBox.setChecked(true);
                        baseVisibleSamples = 200;
                        visibleSamples = 200;
                        logScale = true;
                        logBox.setChecked(true);
                        acCoupling = false;
                        units = 0;
                        luxRadio.setChecked(true);

                        // triggerLevel returns to 750 and the hold-off to 0; resetCounter below
                        // also clears the clock and history.
                        counterValue = 0;
                        risingEdge = true;
                        triggerLevel = 750;

                        reTriggerTime = 0;
                        resetCounter();
                    }
                });
                AlertDialog alertDialog1 = alertDlg.create();
                alertDialog1.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                alertDialog1.show();
                if (!soundOn) {
                    alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
                    alertDialog1.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
                }
            }
        });

        revokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad layout and the consent flags are dropped so addAdView rebuilds it with the
                // consent chosen next. consentStatus 0 makes prepareAds show the form.
                if (adLayoutBuilt) {
                    if (adAttached) {
                        rootLayout.removeView(adLayout);
                        adAttached = false;
                    }
                    adLayoutBuilt = false;
                    adLayout = null;
                }

                personalizedAds = false;
                nonPersonalizedAds = false;
                consentStatus = 0;
                prepareAds();
            }
        });

        // Opens a small editor for the count; Cancel leaves the count unchanged.
        editCounterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                final View acView = factory.inflate(R.layout.edit_counter_values, null);
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(MainActivity.this);
                alertDlg.setView(acView);
                final EditText text = (EditText) acView.findViewById(R.id.editText1);
                text.setText(String.valueOf(counterValue));

                if (!soundOn) text.setSoundEffectsEnabled(false);

                alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog2, int whichButton2) {
                        // The current count is the fallback if parsing fails.
                        int newValue = (int) counterValue;
                        boolean valueOK = true;
                        try {
                            // Integer.valueOf rejects non-numbers and values outside the int range
                            // with NumberFormatException, which the toast reports.
                            newValue = Integer.valueOf(text.getText().toString());
                            valueOK = true;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Toast toast = Toast.makeText(MainActivity.this, "Could not covert to a number! (too high?)", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            valueOK = false;
                        }
                        if (valueOK) {
                            // Values below 0 or above 90000000 are rejected with a toast and leave
                            // the count unchanged.
                            if (newValue < 0) {
                                Toast toast = Toast.makeText(MainActivity.this, "Counter Value can not be negative!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                valueOK = false;
                            }
                            if (newValue > 90000000) {
                                Toast toast = Toast.makeText(MainActivity.this, "Counter Value too high!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                valueOK = false;
                            }
                        }
                        if (valueOK) {
                            counterValue = newValue;
                        }
                    }
                });
                AlertDialog alertDialog1 = alertDlg.create();
                alertDialog1.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                alertDialog1.show();
                if (!soundOn) {
                    alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
                    alertDialog1.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
                }
            }
        });
        // Applies a pending unit choice first, so the detection dialog shows and checks the level
        // in the newly chosen units.
        editDetectionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int newUnits = 0;
                if (luxRadio.isChecked()) {
                    newUnits = 0;
                }
                if (ftcRadio.isChecked()) {
                    newUnits = 1;
                }
                if (newUnits != units) {
                    units = newUnits;
                    convertUnits();
                }
                showDetectionDialog();
            }
        });

        // The keep-screen-on flag follows the checkbox at once, not only when Done is tapped.
        stayAwakeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                stayAwake = isChecked;
                if (stayAwake) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        // Sound changes apply immediately, including every control's click sound and the
        // beep-on-count checkbox's enabled state.
        soundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                soundOn = isChecked;
                beepBox.setEnabled(soundOn);

                autoscaleBox.setSoundEffectsEnabled(soundOn);
                logBox.setSoundEffectsEnabled(soundOn);
                vibrateBox.setSoundEffectsEnabled(soundOn);
                stayAwakeBox.setSoundEffectsEnabled(soundOn);
                soundBox.setSoundEffectsEnabled(soundOn);
                beepBox.setSoundEffectsEnabled(soundOn);
                vibrateCountBox.setSoundEffectsEnabled(soundOn);
                resetAllButton.setSoundEffectsEnabled(soundOn);
                editCounterButton.setSoundEffectsEnabled(soundOn);
                editDetectionButton.setSoundEffectsEnabled(soundOn);
                luxRadio.setSoundEffectsEnabled(soundOn);
                ftcRadio.setSoundEffectsEnabled(soundOn);
                slowRadio.setSoundEffectsEnabled(soundOn);
                mediumRadio.setSoundEffectsEnabled(soundOn);
                fastRadio.setSoundEffectsEnabled(soundOn);
                revokeButton.setSoundEffectsEnabled(soundOn);
            }
        });
        // Vibrate changes apply immediately and enable or disable the vibrate-on-count option.
        vibrateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                vibrateOn = isChecked;
                vibrateCountBox.setEnabled(vibrateOn && hasVibrator);
            }
        });
    }

    private void showDetectionDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View acView = factory.inflate(R.layout.edit_detection_values, null);
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setView(acView);
        final TextView textUnits = (TextView) acView.findViewById(R.id.textView1);
        final EditText text = (EditText) acView.findViewById(R.id.editText1);
        final EditText editTriggerTime = (EditText) acView.findViewById(R.id.editText3);

        final RadioGroup rgRisingOrFalling = (RadioGroup) acView.findViewById(R.id.radiogroup2);
        final RadioButton riseRadio = (RadioButton) acView.findViewById(R.id.radioButton_rise);
        final RadioButton fallRadio = (RadioButton) acView.findViewById(R.id.radioButton_fall);
        if (risingEdge) {
            riseRadio.setChecked(true);
        } else {
            fallRadio.setChecked(true);
        }
        // The label names the unit the level is entered in; units other than 0 and 1 keep the
        // layout's text.
        if (units == 0) textUnits.setText("Count detection level (lux)");
        if (units == 1) textUnits.setText("Count detection level (ft-c)");
        // The level is shown with five decimals and the hold-off in seconds with three; example:
        // 1400 ms shows as 1.400.
        text.setText(String.format(Locale.US, "%.5f", triggerLevel));
        editTriggerTime.setText(String.format(Locale.US, "%.3f", (reTriggerTime / 1000.)));

        if (!soundOn) {
            riseRadio.setSoundEffectsEnabled(false);
            fallRadio.setSoundEffectsEnabled(false);
            text.setSoundEffectsEnabled(false);
            editTriggerTime.setSoundEffectsEnabled(false);
        }

        alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int whichButton2) {
                // The chosen edge is applied on OK even if the numbers below are rejected.
                if (riseRadio.isChecked()) risingEdge = true;
                if (fallRadio.isChecked()) risingEdge = false;

                float newValue = 0;
                boolean valueOK = true;

                try {
                    newValue = Float.valueOf(text.getText().toString());
                    valueOK = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(MainActivity.this, "Could not covert detection level to a number!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    valueOK = false;
                }

                if (valueOK) {
                    if (units == 0) {
                        // Limits are plus or minus 5000000 lux or plus or minus 500000 ft-c, the
                        // same bounds clampTrigger enforces.
                        if (newValue > 5000000 || newValue < -5000000) {
                            Toast toast = Toast.makeText(MainActivity.this, "Count detection level must be between -5000000 and 5000000 lux", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            valueOK = false;
                        }
                    } else {
                        if (units == 1) {
                            if (newValue > 500000 || newValue < -500000) {
                                Toast toast = Toast.makeText(MainActivity.this, "Count detection level must be between -500000 and 500000 ft-c", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                valueOK = false;
                            }
                        }
                    }

                    if (valueOK) {
                        triggerLevel = newValue;
                    }
                }

                // The hold-off is parsed separately, with the current value as fallback, so a bad
                // level does not stop a valid hold-off from being stored.
                newValue = (reTriggerTime / 1000.0f);
                try {
                    newValue = Float.valueOf(editTriggerTime.getText().toString());
                    valueOK = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(MainActivity.this, "Could not no re-count time to a number! ", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    valueOK = false;
                }

                if (valueOK) {
                    // Seconds become whole milliseconds by rounding; example: 0.3337 s gives 334
                    // ms, -1 gives -1000 and is rejected, and 100001 gives 100001000, above the
                    // cap, and is rejected.
                    int msTime = Math.round(newValue * 1000.0f);

                    if (msTime < 0) {
                        Toast toast = Toast.makeText(MainActivity.this, "no re-count time value can not be negative!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        valueOK = false;
                    }
                    if (msTime > maxReTriggerTime) {
                        Toast toast = Toast.makeText(MainActivity.this, "no re-count time value too high!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        valueOK = false;
                    }

                    if (valueOK) {
                        reTriggerTime = msTime;
                    }
                }
            }
        });
        AlertDialog alertDialog1 = alertDlg.create();
        alertDialog1.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        alertDialog1.show();
        if (!soundOn) {
            alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
            alertDialog1.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
        }
    }

    // Converts stored values between lux and foot-candles after a unit change
    private void convertUnits() {
        // Runs after units has changed, so units 0 means the stored values are in ft-c and become
        // lux (times 10.7639), and units 1 means lux become ft-c (times about 0.0929); example:
        // 750 lux becomes about 69.68 ft-c.
        float conv;
        double dconv;
        if (units == 0) {
            conv = 10.7639f;
            dconv = 10.7639;
        } else {
            conv = 0.09290313f;
            dconv = 0.09290312990644656;
        }

        // The compound assignment narrows the double product back to float, then the clamp applies
        // the new unit's limits.
        triggerLevel *= dconv;
        triggerLevel = clampTrigger(triggerLevel);
        int maxPoints = 10000;
        // Every slot is scaled: samples recorded before the first sensor event also advance
        // bufferIndex, so the slots drawGraph reads can lie beyond sampleCount.

        for (int i = 0; i < maxPoints; i++) {
            // Both the autoscale buffer and the plotted history are scaled so the trace keeps its
            // shape in the new unit.
            luxBuffer[i] *= conv;
            luxHistory[i] *= conv;
        }
        lastLux *= dconv;

        graphMin *= dconv;
        graphMax *= dconv;

        // The factor 10.7639 is close to one decade, so the log range is shifted by a whole
        // exponent; example: -1..6 in lux becomes -2..5 in ft-c.
        if (units == 0) {
            rangeMin += 1;
            rangeMax += 1;
        } else {
            rangeMin -= 1;
            rangeMax -= 1;
        }

        // With autoscale off the converted view becomes the base, so the next drawGraph keeps
        // showing the same light levels in the new unit.
        if (!autoscale) {
            savedGraphMin = graphMin;
            savedGraphMax = graphMax;
            savedRangeMin = rangeMin;
            savedRangeMax = rangeMax;
        }
    }

    /**
     * Limits a level to plus or minus 5000000 lux, or plus or minus 500000 ft-c when units is not
     * 0.
     */
    private float clampTrigger(float value) {
        float newTriggerValue = value;

        if (units == 0) {
            if (newTriggerValue < -5000000) newTriggerValue = -5000000;
            if (newTriggerValue > 5000000) newTriggerValue = 5000000;
        } else {
            if (newTriggerValue < -500000) newTriggerValue = -500000;
            if (newTriggerValue > 500000) newTriggerValue = 500000;
        }

        return newTriggerValue;
    }

    /**
     * One press moves the level by 10 lux or 1 ft-c.
     */
    private void increaseTrigger() {
        if (units == 0) {
            triggerLevel += 10;
        } else {
            triggerLevel += 1;
        }
    }

    private void decreaseTrigger() {
        if (units == 0) {
            triggerLevel -= 10;
        } else {
            triggerLevel -= 1;
        }
    }

    /**
     * False once the level is at or above the unit's maximum; the touch handler, the repeat
     * runnable and the draw thread's dimmed arrow all use it.
     */
    private boolean canIncreaseTrigger() {
        if (units == 0) {
            if (triggerLevel >= 5000000) return false;
        } else {
            if (triggerLevel >= 500000) return false;
        }
        return true;
    }

    /**
     * False once the level is at or below the unit's minimum.
     */
    private boolean canDecreaseTrigger() {
        if (units == 0) {
            if (triggerLevel <= -5000000) return false;
        } else {
            if (triggerLevel <= -500000) return false;
        }
        return true;
    }

    /**
     * Builds a scrolling info dialog in code with links, the sensor details read by
     * readSensorInfo, and a guide loaded from a bundled HTML asset.
     */
    public void showInfoDialog() {

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        TextView text1 = new TextView(this);
        TextView guideText = new TextView(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(this);
        ll1.setOrientation(LinearLayout.HORIZONTAL);
        text1.setText("Info");
        text1.setTextSize(20f);
        text1.setPadding(4, 0, 4, 2);
        ll1.addView(text1);
        TextView appsText = new TextView(this);
        appsText.setText("    Tap here for more apps from AppMaker");
        appsText.setTextColor(Color.rgb(2, 150, 250));
        appsText.setTextSize(12.0f);
        appsText.setPadding(4, 0, 4, 10);
        ll1.addView(appsText);
        appsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The store link is opened through ACTION_VIEW; each enabled store flag opens its
                // own link.
                if (marketEnabled) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pub:appmaker"));
                    startActivity(intent);
                }

                if (amazonEnabled) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?asin=B00PPPPODI&showAll=1"));
                    startActivity(intent);
                }
            }
        });
        ll.addView(ll1);

        TextView textPP = new TextView(this);
        textPP.setText("Tap here for Privacy Policy");
        textPP.setTextColor(Color.rgb(82, 180, 250));
        textPP.setTextSize(12.0f);
        textPP.setPadding(4, 24, 4, 28);

        // Opens the privacy policy page in whatever app handles the link.
        textPP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/privacy_policy/pp31.html"));
                startActivity(intent);
            }
        });

        ll.addView(textPP);

        LinearLayout ll2 = new LinearLayout(this);
        ll2.setOrientation(LinearLayout.HORIZONTAL);

        TextView text2 = new TextView(this);
        text2.setText(" Light Sensor:  ");
        text2.setTextColor(Color.rgb(255, 200, 50));
        text2.setTextSize(14.0f);
        ll2.addView(text2);

        TextView text3;
        // Sensor details are shown only when a sensor was found on the last resume.
        if (!sensorPresent) {
            text3 = new TextView(this);
            text3.setText("Not Detected");
            text3.setTextColor(Color.rgb(150, 150, 150));
            text3.setTextSize(14.0f);
            ll2.addView(text3);
            ll.addView(ll2);
        } else {
            text3 = new TextView(this);
            text3.setText("Detected");
            text3.setTextColor(Color.rgb(250, 250, 250));
            text3.setTextSize(14.0f);
            ll2.addView(text3);
            ll.addView(ll2);

            text2 = new TextView(this);
            text2.setText("  Name = " + sensorName);
            text2.setTextColor(Color.rgb(2, 150, 250));
            text2.setTextSize(12.0f);
            ll.addView(text2);
            text2 = new TextView(this);
            text2.setText("  Vendor = " + vendor);
            text2.setTextColor(Color.rgb(2, 150, 250));
            text2.setTextSize(12.0f);
            ll.addView(text2);
            text2 = new TextView(this);
            text2.setText("  Version = " + String.valueOf(sensorVersion));
            text2.setTextColor(Color.rgb(2, 150, 250));
            text2.setTextSize(12.0f);
            ll.addView(text2);

            text2 = new TextView(this);
            // In ft-c the resolution is divided by 10.7639 and shown with seven decimals; example:
            // 1.0 lx shows as 0.0929022 ft-c.
            if (units == 0) text2.setText("  Resolution = " + String.valueOf(resolution) + " lx");
            else {
                if (units == 1)
                    text2.setText("  Resolution = " + String.format(Locale.US, "%.7f", (resolution / 10.7639)) + " ft-c");
            }
            text2.setTextColor(Color.rgb(2, 150, 250));
            text2.setTextSize(12.0f);
            ll.addView(text2);
            text2 = new TextView(this);
            // The maximum range is converted the same way with five decimals.
            if (units == 0) text2.setText("  Max Range = " + String.valueOf(maxRange) + " lx");
            else {
                if (units == 1)
                    text2.setText("  Max Range = " + String.format(Locale.US, "%.5f", (maxRange / 10.7639)) + " ft-c");
            }
            text2.setTextColor(Color.rgb(2, 150, 250));
            text2.setTextSize(12.0f);
            ll.addView(text2);
            text2 = new TextView(this);
            text2.setText("  Power = " + String.valueOf(power) + " mW");
            text2.setTextColor(Color.rgb(2, 150, 250));
            text2.setTextSize(12.0f);
            ll.addView(text2);
        }

        text3 = new TextView(this);
        text3.setText("   ");
        text3.setTextSize(12);
        ll.addView(text3);

        String info = "A brief guide to this app follows:";
        guideText.setText(info);
        guideText.setTextSize(12.0f);
        guideText.setPadding(4, 8, 4, 8);
        // The guide is a local HTML file loaded into a WebView placed under the details.
        WebView webView = new WebView(this);

        ll.addView(guideText);
        ll.addView(webView);
        scroll.addView(ll);

        String url = "file:///android_asset/index_lightsensorcounter.html";
        webView.loadUrl(url);

        alertDlg.setView(scroll);

        AlertDialog alertDialog1 = alertDlg.create();
        alertDialog1.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        alertDialog1.show();
    }

    private void readSensorInfo() {
        // The fields are only filled when a sensor is present; otherwise they keep their earlier
        // values.
        if (sensorPresent) {
            sensorName = lightSensor.getName();
            vendor = lightSensor.getVendor();
            sensorVersion = lightSensor.getVersion();
            resolution = lightSensor.getResolution();
            maxRange = lightSensor.getMaximumRange();
            power = lightSensor.getPower();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of a light sensor event is the illuminance in lux; timestamp is in
        // nanoseconds.
        float tempLux = event.values[0];
        long timestamp = event.timestamp;

        // Negative readings are treated as 0.
        if (tempLux < 0) {
            tempLux = 0;
        }

        // The displayed value is updated even while paused, so the illuminance text stays live.
        displayLux = tempLux;
        latestLux = tempLux;

        // Record immediately on a large change, otherwise the sensor thread samples periodically
        if (!paused && Math.abs(tempLux - lastSensorValue) > maxRange * 0.05f) {
            // A jump larger than 5% of the sensor's maximum range is recorded at once instead of
            // waiting for the next poll; updatingFromSensor makes the polling thread skip while
            // this record runs.
            updatingFromSensor = true;
            lastSensorValue = tempLux;
            recordSample(tempLux);
            updatingFromSensor = false;
        }

        // After a resume, the filter state is re-based on this event.
        if (resetFilter) {
            latestLux = tempLux;
            filterLux = tempLux;
            latestTimestamp = timestamp;
            filterLastTime = timestamp;
            filterC = 0;
            filterB = 0;
            filterA = 0;
            filterInitTime = timestamp;
            filterPrevTime = filterInitTime;
            resetFilter = false;
        }

        // On the first unpaused event after create or reset, the timestamps are set and the
        // detector is armed with firstCheck true; an immediate record above on this same event ran
        // with initialized still false and could not count.
        if (!paused && !initialized) {
            startTimestamp = timestamp;
            lastTimestamp = timestamp;
            firstTimestamp = timestamp;
            initialized = true;
            latestLux = tempLux;
            filterLux = tempLux;
            latestTimestamp = timestamp;
            filterLastTime = timestamp;
            filterC = 0;
            filterB = 0;
            filterA = 0;
            filterInitTime = startTimestamp;
            filterPrevTime = filterInitTime;
            sampleCount = 0;
            armed = true;
            firstCheck = true;
            triggerPending = false;
        }
        lastTimestamp = timestamp;
    }

    /**
     * Both onSensorChanged and the sensor thread record, so one call finishes before the next
     * begins.
     */
    private synchronized void recordSample(float sample) {
        // nextSampleTime is set from the previous sample time before it is updated; example with
        // 50 ms: last at 1000, polled at 1050, next becomes 1100, so steady polling keeps a 50 ms
        // spacing.
        nextSampleTime = lastSampleTime + sampleIntervalMs * 2;
        lastSensorValue = sample;
        lastSampleTime = System.currentTimeMillis();

        // Without smoothing the recorded value is the raw sample.
        smoothedLux = sample;

        // Weights 5, 4, 3, 2, 1 run from the newest smoothBuffer entry back; example with newest
        // to oldest 10, 20, 30, 40, 50: (50 + 80 + 90 + 80 + 50) / 15 = 23.33.
        if (smoothing && sampleCount > 4) {
            smoothedLux = 0;
            smoothTmp1 = 0;
            smoothTmp2 = 0;
            int index = smoothIndex;

            for (int i = 0; i < 5; i++) {
                index--;
                if (index < 0) index = 99;
                smoothedLux += smoothBuffer[index] * (5 - i);
            }
            smoothedLux /= 15.0f;
        }

        // In ft-c mode the value is divided by 10.7639 so it is compared with triggerLevel in the
        // same unit; example: 1076.39 lux becomes 100 ft-c.
        if (units == 1) {
            smoothedLux /= 10.7639f;
        }

        float newLux = smoothedLux;

        // While armed, wait until the level is back on the far side of the trigger (and the
        // re-count time has passed) before a crossing can count
        boolean crossed = false;
        // For a rising edge the cycle is: armed and below the level, then pending, then disarmed,
        // then the first sample above the level counts and re-arms. A falling edge mirrors the
        // comparisons. Nothing counts until the first sensor event has armed the detector.
        if (armed) {
            // Once the time since the last count exceeds reTriggerTime the detector may look for
            // the return crossing; example with 500 ms: a count at t=1000 leaves firstCheck false
            // until after t=1500.
            if (System.currentTimeMillis() - lastTriggerTime > reTriggerTime) {
                firstCheck = true;
            }
            // For a rising edge a sample below the level sets triggerPending; for a falling edge a
            // sample above it does.
            if (firstCheck) {
                if (risingEdge) {
                    if (newLux < triggerLevel)
                        crossed = true;
                } else {
                    if (newLux > triggerLevel)
                        crossed = true;
                }
                if (crossed)
                    triggerPending = true;
            }

            // Disarming in the same call lets the block below test this same sample; it cannot
            // count, because counting needs the opposite comparison, and a sample exactly at the
            // level does neither.
            if (triggerPending) {
                armed = false;
            } else {
                // Samples taken while armed and waiting are flagged so the trace draws them in the
                // darker paint.
                aboveHistory[bufferIndex] = true;
            }
        }

        // Counting needs both the disarmed state and a first sensor event since reset.
        if (!armed && initialized) {
            crossed = false;
            if (risingEdge) {
                if (newLux > triggerLevel)
                    crossed = true;
            } else {
                if (newLux < triggerLevel)
                    crossed = true;
            }
            // A count re-arms the detector, stamps lastTriggerTime and clears firstCheck, which
            // starts the hold-off.
            if (crossed) {
                counterValue++;
                armed = true;
                lastTriggerTime = System.currentTimeMillis();
                firstCheck = false;
                triggerPending = false;
                countedHistory[bufferIndex] = true;
                aboveHistory[bufferIndex] = true;
                // The count beep is the click sound at double pitch, played only with
                // beep-on-count and sound both on.
                if (beepOnCount && clickSoundId != 0 && soundOn) {
                    soundPool.play(clickSoundId, clickVolume, clickVolume, 0, 0, 2.0f);
                }
                if (vibrateOnCount && hasVibrator && vibrateOn) {
                    vibrator.vibrate(vibrateMs);
                }
            } else {
                countedHistory[bufferIndex] = false;
                aboveHistory[bufferIndex] = false;
            }
        } else {
            // Armed samples are never marked as counted.
            countedHistory[bufferIndex] = false;
        }
        // Marks the slot as written, so drawGraph joins it to its written neighbours.
        historyGroup[bufferIndex] = 0;
        writingHistory = true;
        luxHistory[bufferIndex] = newLux;
        writingHistory = false;

        // luxBuffer gets the same value as luxHistory; autoscale reads luxBuffer while the trace
        // reads luxHistory.
        luxBuffer[bufferIndex] = smoothedLux;
        if (initialized) timeBuffer[bufferIndex] = (sampleTimestamp - startTimestamp) * 1e-9f;
        else timeBuffer[bufferIndex] = 0;

        // The ring wraps after slot 9999, overwriting the oldest sample; drawGraph walks backwards
        // from bufferIndex - 1.
        bufferIndex++;
        if (bufferIndex >= 10000) bufferIndex = 0;

        lastLux = smoothedLux;
        // sampleCount keeps counting past 10000; drawGraph limits the points it draws.
        sampleCount++;
    }

    private void startLoadingThread() {
        loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The order matters: computeLayout sets the sizes createPaints uses for text and
                // loadBitmaps uses to scale each image.
                loadProgress++;
                computeLayout();
                loadProgress++;
                createPaints();
                loadProgress++;
                loadBitmaps();
                // loadingDone is set only after the last bitmap exists, so the draw thread never
                // leaves the splash with a bitmap still missing.
                loadingDone = true;
            }
        });
        loadingThread.start();
    }

    private void startSensorThread() {
        sensorThread = new Thread(new Runnable() {
            public void run() {
                // The flag is set from inside the new thread, so it is true once the thread is
                // running.
                sensorThreadStarted = true;

                // Checks every 2 ms and records the latest reading when a sample is due, not
                // paused, and not being recorded by onSensorChanged.
                while (sensorRunning) {
                    long now = System.currentTimeMillis();
                    if (!updatingFromSensor && !paused && (now >= nextSampleTime)) {
                        recordSample(latestLux);
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        sensorThread.start();
    }

    // Scales the 960x1600 reference layout to the screen below the ad strip
    private void computeLayout() {
        // A 320x50 ad scaled to the full screen width plus 2 px; example: a 1080 px wide screen
        // gives a 171 px strip.
        float adScaledHeight = screenWidth / 320.0f * 50.0f;
        adTopMargin = 0;
        adLeft = 0;
        adWidth = screenWidth;
        adHeight = (float) Math.ceil(adScaledHeight) + 2;

        // Content starts below the strip with a gap of 0.5% of the screen width.
        float topOffset = adHeight + screenWidth * 0.005f;
        float bottomOffset = screenHeight - topOffset;
        float heightScale = bottomOffset / 1600.0f;

        // Fits the 960x1600 design into the remaining space. Example 1080x1920: 1920 - 176.4 =
        // 1743.6 px tall gives scale 1.0898, less than 1080/960, so content is 1046.2 px wide and
        // centred 16.9 px from the left.
        if (heightScale < screenWidth / 960.0f) {
            contentTop = topOffset;
            contentHeight = bottomOffset;
            contentWidth = heightScale * 960.0f;
            contentLeft = (screenWidth - contentWidth) * 0.5f;
        } else {
            // When width is the limit, the content spans the screen width and is centred
            // vertically in the space below the strip.
            contentLeft = 0;
            contentWidth = screenWidth;
            contentHeight = screenWidth / 960.0f * 1600.0f;
            contentTop = (bottomOffset - contentHeight) * 0.5f + topOffset;
        }

        // The graph frame sits at (146, 488) in design units and is 670 by 748 of them, since
        // 0.6979167 x 960 = 670 and 0.4675 x 1600 = 748.
        graphFrameLeft = (int) (contentLeft + contentWidth / 960.0f * 146);
        graphFrameTop = (int) (contentTop + contentHeight / 1600.0f * 488);
        graphFrameWidth = (int) (contentWidth * 0.6979167f);
        graphFrameHeight = (int) (contentHeight * 0.4675f);
        // Axis text is 34 design units tall, and the plot area is inset from the frame by
        // multiples of it.
        axisTextSize = contentHeight / 1600.0f * 34;
        plotAreaLeft = graphFrameLeft + axisTextSize * 2.5f;
        plotAreaWidth = graphFrameWidth - axisTextSize * 3f;
        plotAreaTop = graphFrameTop + axisTextSize * 1f;
        plotAreaHeight = graphFrameHeight - axisTextSize * 3f;
        plotAreaBottom = plotAreaTop + plotAreaHeight;
        elapsedTextX = contentLeft + contentWidth / 960.0f * 480;
        elapsedTextTop = contentTop + contentHeight / 1600.0f * 412;
        elapsedTextSize = contentHeight / 1600.0f * 35;
        elapsedTextY = contentTop + contentHeight / 1600.0f * 435;
        labelX = contentLeft + contentWidth / 960.0f * 222;
        labelY = contentTop + contentHeight / 1600.0f * 1132;
        labelTextSize = contentHeight / 1600.0f * 34;
        triggerTextX = contentLeft + contentWidth / 960.0f * 354;
        triggerTextY = contentTop + contentHeight / 1600.0f * 1352;
        reTriggerTextX = contentLeft + contentWidth / 960.0f * 254;
        reTriggerTextY = contentTop + contentHeight / 1600.0f * 1470;
        valueTextSize = contentHeight / 1600.0f * 30;
        // Button sizes are cast to whole pixels so each bitmap and its hit rectangle have the same
        // size.
        settingsW = (int) (contentWidth / 960.0f * 100);
        settingsH = settingsW;
        settingsY = contentTop + contentHeight / 1600.0f * 70;
        settingsX = contentLeft + contentWidth / 960.0f * 104;
        infoW = (int) (contentWidth / 960.0f * 100);
        infoH = infoW;
        infoY = contentTop + contentHeight / 1600.0f * 70;
        infoX = contentLeft + contentWidth / 960.0f * 758;
        zeroW = (int) (contentWidth / 960.0f * 150);
        zeroH = (int) (contentHeight / 1600.0f * 100);
        zeroY = contentTop + contentHeight / 1600.0f * 370;
        zeroX = contentLeft + contentWidth / 960.0f * 122;
        pauseW = (int) (contentWidth / 960.0f * 150);
        pauseH = (int) (contentHeight / 1600.0f * 100);
        pauseY = contentTop + contentHeight / 1600.0f * 370;
        pauseX = contentLeft + contentWidth / 960.0f * 690;
        leftBmpW = (int) (contentWidth / 960.0f * 120);
        leftBmpH = (int) (contentHeight / 1600.0f * 90);
        slot1Y = contentTop + contentHeight / 1600.0f * 1074;
        slot1X = contentLeft + contentWidth / 960.0f * 285;
        rightBmpW = (int) (contentWidth / 960.0f * 120);
        rightBmpH = (int) (contentHeight / 1600.0f * 90);
        slot2Y = contentTop + contentHeight / 1600.0f * 1074;
        slot2X = contentLeft + contentWidth / 960.0f * 405;
        slot3W = (int) (contentWidth / 960.0f * 120);
        slot3H = (int) (contentHeight / 1600.0f * 90);
        slot3Y = contentTop + contentHeight / 1600.0f * 1074;
        slot3X = contentLeft + contentWidth / 960.0f * 575;
        slot4W = (int) (contentWidth / 960.0f * 120);
        slot4H = (int) (contentHeight / 1600.0f * 90);
        slot4Y = contentTop + contentHeight / 1600.0f * 1074;
        slot4X = contentLeft + contentWidth / 960.0f * 695;
        slot5W = (int) (contentWidth / 960.0f * 110);
        slot5H = (int) (contentHeight / 1600.0f * 90);
        slot5Y = contentTop + contentHeight / 1600.0f * 1204;
        slot5X = contentLeft + contentWidth / 960.0f * 375;
        slot6W = (int) (contentWidth / 960.0f * 110);
        slot6H = (int) (contentHeight / 1600.0f * 90);
        slot6Y = contentTop + contentHeight / 1600.0f * 1204;
        slot6X = contentLeft + contentWidth / 960.0f * 485;
        slot7W = (int) (contentWidth / 960.0f * 110);
        slot7H = (int) (contentHeight / 1600.0f * 90);
        slot7Y = contentTop + contentHeight / 1600.0f * 1204;
        slot7X = contentLeft + contentWidth / 960.0f * 595;
        slot8W = (int) (contentWidth / 960.0f * 110);
        slot8H = (int) (contentHeight / 1600.0f * 90);
        slot8Y = contentTop + contentHeight / 1600.0f * 1204;
        slot8X = contentLeft + contentWidth / 960.0f * 705;
        decreaseW = (int) (contentWidth / 960.0f * 120);
        decreaseH = (int) (contentHeight / 1600.0f * 90);
        decreaseY = contentTop + contentHeight / 1600.0f * 1294;
        decreaseX = contentLeft + contentWidth / 960.0f * 455;
        increaseW = (int) (contentWidth / 960.0f * 120);
        increaseH = (int) (contentHeight / 1600.0f * 90);
        increaseY = contentTop + contentHeight / 1600.0f * 1294;
        increaseX = contentLeft + contentWidth / 960.0f * 575;
        editW = (int) (contentWidth / 960.0f * 120);
        editH = (int) (contentHeight / 1600.0f * 90);
        editY = contentTop + contentHeight / 1600.0f * 1294;
        editX = contentLeft + contentWidth / 960.0f * 695;
        reTriggerDecW = (int) (contentWidth / 960.0f * 120);
        reTriggerDecH = (int) (contentHeight / 1600.0f * 90);
        reTriggerDecY = contentTop + contentHeight / 1600.0f * 1414;
        reTriggerDecX = contentLeft + contentWidth / 960.0f * 345;
        reTriggerIncW = (int) (contentWidth / 960.0f * 120);
        reTriggerIncH = (int) (contentHeight / 1600.0f * 90);
        reTriggerIncY = contentTop + contentHeight / 1600.0f * 1414;
        reTriggerIncX = contentLeft + contentWidth / 960.0f * 465;
        riseW = (int) (contentWidth / 960.0f * 110);
        riseH = (int) (contentHeight / 1600.0f * 90);
        riseY = contentTop + contentHeight / 1600.0f * 1414;
        riseX = contentLeft + contentWidth / 960.0f * 595;
        fallW = (int) (contentWidth / 960.0f * 110);
        fallH = (int) (contentHeight / 1600.0f * 90);
        fallY = contentTop + contentHeight / 1600.0f * 1414;
        fallX = contentLeft + contentWidth / 960.0f * 705;
        path = new Path();
        splashX = screenWidth * 0.25f;
        splashW = screenWidth * 0.5f;
        splashY = screenWidth * 0.3f;
        splashH = screenWidth * 0.5f;
        // A digit is 78 design units wide with a 120:200 aspect; example: 1046.16 px content gives
        // digits 85 px wide and 141 px tall.
        digitW = (int) (contentWidth / 960.0f * 78);
        digitH = (int) (digitW / 120.0f * 200);
        digitRight = (int) (contentLeft + contentWidth / 960.0f * 800);
        // The counter's row is centred on design y 280 and right-aligned at design x 800.
        digitTop = (int) (contentTop + contentHeight / 1600.0f * 280 - digitH * 0.5f);
        // The touchable graph area is an inset of the frame; graphTop and graphHeight start at 20%
        // and 75.5% here, and drawGraph later uses 15% and 78%.
        graphLeft = graphFrameLeft + graphFrameWidth * 0.17f;
        drawGraphTop = graphFrameTop + graphFrameHeight * 0.15f;
        drawGraphHeight = graphFrameHeight * 0.78f;
        graphWidth = graphFrameWidth * 0.79f;
        graphTop = initialGraphTop = graphFrameTop + graphFrameHeight * 0.2f;
        graphHeight = initialGraphHeight = graphFrameHeight * 0.755f;
        // The illuminance text box is the top quarter of the graph frame.
        illumBoxLeft = graphFrameLeft;
        illumBoxWidth = graphFrameWidth;
        illumBoxTop = graphFrameTop;
        illumBoxHeight = graphFrameHeight * 0.25f;
        illumTextSize = illumBoxHeight * 0.25f;
        illumTextX = illumBoxLeft + illumBoxWidth * 0.5f;
        illumTextY = illumBoxTop + illumBoxHeight * 0.35f;
        headerH1 = graphFrameHeight * 0.07f;
        headerH2 = graphFrameHeight * 0.09f;
        headerY1 = graphFrameTop + graphFrameHeight * 0.015f;
        headerY2 = graphFrameTop + graphFrameHeight * 0.005f;
        headerW1 = graphFrameWidth * 0.13f;
        headerW2 = graphFrameWidth * 0.15f;
        headerY3 = graphFrameTop + graphFrameHeight * 0.07f;
        headerW3 = graphFrameWidth * 0.07f;
        headerOffset = 0.f;
        valueLabelTextSize = (int) (graphFrameHeight * 0.055f);
        rowX0 = columnX0;
        rowX1 = columnX1;
        rowX2 = columnX2;
        rowX3 = columnX3;
        float labelTop = graphFrameTop + graphFrameHeight * 0.155f;
        labelY3 = labelTop;
        labelY2 = labelTop;
        labelY1 = labelTop;
        labelY4 = labelTop;

        smallTextSize = (int) (graphFrameHeight * 0.055f);
        axisLabelSize = graphFrameHeight * 0.045f;

        // Right edge for the linear axis labels, 1% of the frame width left of the graph.
        axisLabelRight = graphLeft - graphFrameWidth * 0.01f;
        axisLabelRightEdge = graphFrameLeft + graphFrameWidth * 0.92f;
    }

    /**
     * Reads text sizes from computeLayout, so it must run after it; the paints are built once and
     * then shared by every frame.
     */
    private void createPaints() {
        elapsedLabelPaint = new Paint();
        elapsedLabelPaint.setColor(Color.argb(180, 200, 200, 200));
        elapsedLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        elapsedLabelPaint.setTextSize(elapsedTextSize);
        elapsedLabelPaint.setShadowLayer(2f, 2f, 2f, Color.rgb(100, 100, 100));

        elapsedValuePaint = new Paint();
        elapsedValuePaint.setColor(Color.rgb(190, 180, 205));
        elapsedValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        elapsedValuePaint.setTextSize(elapsedTextSize);
        elapsedValuePaint.setShadowLayer(2f, 2f, 2f, Color.rgb(50, 50, 50));

        illumLabelPaint = new Paint();
        illumLabelPaint.setColor(Color.rgb(161, 127, 189));
        illumLabelPaint.setColor(Color.rgb(149, 78, 129));
        illumLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        illumLabelPaint.setTextSize(illumTextSize);
        illumLabelPaint.setShadowLayer(2f, 2f, 2f, Color.rgb(70, 70, 70));
        illumValuePaint = new Paint();
        illumValuePaint.setColor(Color.rgb(189, 108, 169));
        illumValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        illumValuePaint.setTextSize(illumTextSize);
        illumValuePaint.setShadowLayer(2f, 2f, 2f, Color.rgb(70, 70, 70));
        illumSmallPaint = new Paint();
        illumSmallPaint.setColor(Color.rgb(161, 160, 160));
        illumSmallPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        illumSmallPaint.setTextSize(illumTextSize * 0.7f);
        illumSmallPaint.setTextAlign(Paint.Align.CENTER);
        // The trigger level line is drawn with this 2 px stroke in both graph modes.
        triggerLinePaint = new Paint();
        triggerLinePaint.setColor(Color.rgb(205, 185, 105));
        triggerLinePaint.setStyle(Paint.Style.STROKE);
        triggerLinePaint.setStrokeWidth(2f);
        axisExponentPaint = new Paint();
        axisExponentPaint.setColor(Color.rgb(175, 175, 175));
        axisExponentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        axisExponentPaint.setTextSize(axisTextSize * 0.8f);

        dimPaint = new Paint();
        dimPaint.setColor(Color.argb(110, 255, 255, 255));
        labelDarkPaint = new Paint();
        labelDarkPaint.setColor(Color.rgb(26, 19, 37));
        labelDarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelDarkPaint.setTextSize(labelTextSize);
        labelDarkPaint.setStrokeWidth(1);
        valueDarkPaint = new Paint();
        valueDarkPaint.setColor(Color.rgb(26, 19, 37));
        valueDarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valueDarkPaint.setTextSize(valueTextSize);
        valueDarkPaint.setStrokeWidth(1);
        whiteStrokePaint = new Paint();
        whiteStrokePaint.setColor(Color.rgb(255, 255, 255));
        whiteStrokePaint.setStyle(Paint.Style.STROKE);
        whiteStrokePaint.setStrokeWidth(3);
        cyanStrokePaint = new Paint();
        cyanStrokePaint.setColor(Color.rgb(55, 170, 200));
        cyanStrokePaint.setStyle(Paint.Style.STROKE);
        cyanStrokePaint.setStrokeWidth(3);
        // tracePaint draws normal trace segments and traceAbovePaint, darker, draws segments where
        // both ends were armed and waiting.
        tracePaint = new Paint();
        tracePaint.setColor(Color.rgb(189, 108, 169));
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(3);
        traceAbovePaint = new Paint();
        traceAbovePaint.setColor(Color.rgb(123, 77, 112));
        traceAbovePaint.setStyle(Paint.Style.STROKE);
        traceAbovePaint.setStrokeWidth(3);
        greenPaint = new Paint();
        greenPaint.setColor(Color.rgb(90, 255, 90));
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(3);
        greenDimPaint = new Paint();
        greenDimPaint.setColor(Color.rgb(90, 155, 90));
        greenDimPaint.setStyle(Paint.Style.STROKE);
        greenDimPaint.setStrokeWidth(3);
        bluePaint = new Paint();
        bluePaint.setColor(Color.rgb(90, 90, 255));
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(3);
        blueDimPaint = new Paint();
        blueDimPaint.setColor(Color.rgb(90, 90, 155));
        blueDimPaint.setStyle(Paint.Style.STROKE);
        blueDimPaint.setStrokeWidth(3);
        yellowPaint = new Paint();
        yellowPaint.setColor(Color.rgb(255, 255, 90));
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(3);
        yellowDimPaint = new Paint();
        yellowDimPaint.setColor(Color.rgb(155, 155, 90));
        yellowDimPaint.setStyle(Paint.Style.STROKE);
        yellowDimPaint.setStrokeWidth(3);
        // Fill colour of the dot marking each counted sample.
        countMarkerPaint = new Paint();
        countMarkerPaint.setColor(Color.rgb(255, 50, 55));
        countMarkerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        countMarkerPaint.setStrokeWidth(2);
        greyFillPaint = new Paint();
        greyFillPaint.setColor(Color.rgb(90, 90, 90));
        greyFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greyFillPaint.setStrokeWidth(1);

        blackFillPaint = new Paint();
        blackFillPaint.setColor(Color.argb(255, 0, 0, 0));
        blackFillPaint.setStrokeWidth(1);
        blackFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        frameBorderPaint = new Paint();
        frameBorderPaint.setColor(Color.rgb(140, 140, 140));
        frameBorderPaint.setStrokeWidth(1);
        frameBorderPaint.setStyle(Paint.Style.STROKE);
        gridThickPaint = new Paint();
        gridThickPaint.setColor(Color.argb(120, 120, 140, 120));
        gridThickPaint.setStrokeWidth(3);
        gridThickPaint.setStyle(Paint.Style.STROKE);
        // Its colour is black and drawGraph sets its alpha per line to build the fade behind the
        // axis title.
        fadePaint = new Paint();
        fadePaint.setColor(Color.rgb(0, 0, 0));
        fadePaint.setStrokeWidth(1);
        fadePaint.setStyle(Paint.Style.STROKE);
        cyanLinePaint = new Paint();
        cyanLinePaint.setColor(Color.rgb(0, 250, 200));
        cyanLinePaint.setStrokeWidth(1);
        cyanLinePaint.setStyle(Paint.Style.STROKE);
        gridPaint = new Paint();
        gridPaint.setColor(Color.argb(120, 120, 120, 120));
        gridPaint.setStrokeWidth(1);
        gridPaint.setStyle(Paint.Style.STROKE);
        greenLinePaint = new Paint();
        greenLinePaint.setColor(Color.rgb(120, 180, 140));
        greenLinePaint.setStrokeWidth(1);
        greenLinePaint.setStyle(Paint.Style.STROKE);
        axisTextPaint = new Paint();
        axisTextPaint.setColor(Color.rgb(175, 175, 175));
        axisTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        axisTextPaint.setTextSize(axisTextSize);
        axisTitlePaint = new Paint();
        axisTitlePaint.setColor(Color.rgb(189, 108, 169));
        axisTitlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        axisTitlePaint.setTextSize(axisTextSize);

        labelPaintGrey = new Paint();
        labelPaintGrey.setStrokeWidth(1);
        labelPaintGrey.setColor(Color.rgb(100, 100, 100));
        labelPaintGrey.setTextSize((int) smallTextSize);
        labelPaintGrey.setTextAlign(Paint.Align.CENTER);

        labelPaintRed = new Paint();
        labelPaintRed.setStrokeWidth(1);
        labelPaintRed.setColor(Color.rgb(255, 100, 100));
        labelPaintRed.setTextSize((int) smallTextSize);
        labelPaintRed.setTextAlign(Paint.Align.CENTER);

        labelPaintGreen = new Paint();
        labelPaintGreen.setStrokeWidth(1);
        labelPaintGreen.setColor(Color.rgb(100, 255, 100));
        labelPaintGreen.setTextSize((int) smallTextSize);
        labelPaintGreen.setTextAlign(Paint.Align.CENTER);

        labelPaintBlue = new Paint();
        labelPaintBlue.setStrokeWidth(1);
        labelPaintBlue.setColor(Color.rgb(100, 100, 255));
        labelPaintBlue.setTextSize((int) smallTextSize);
        labelPaintBlue.setTextAlign(Paint.Align.CENTER);

        labelPaintYellow = new Paint();
        labelPaintYellow.setStrokeWidth(1);
        labelPaintYellow.setColor(Color.rgb(255, 255, 100));
        labelPaintYellow.setTextSize((int) smallTextSize);
        labelPaintYellow.setTextAlign(Paint.Align.CENTER);

        valuePaintRed = new Paint();
        valuePaintRed.setStrokeWidth(1);
        valuePaintRed.setColor(Color.rgb(255, 100, 100));
        valuePaintRed.setTextSize((int) valueLabelTextSize);

        valuePaintGreen = new Paint();
        valuePaintGreen.setStrokeWidth(1);
        valuePaintGreen.setColor(Color.rgb(100, 255, 100));
        valuePaintGreen.setTextSize((int) valueLabelTextSize);

        valuePaintBlue = new Paint();
        valuePaintBlue.setStrokeWidth(1);
        valuePaintBlue.setColor(Color.rgb(100, 100, 255));
        valuePaintBlue.setTextSize((int) valueLabelTextSize);

        valuePaintYellow = new Paint();
        valuePaintYellow.setStrokeWidth(1);
        valuePaintYellow.setColor(Color.rgb(255, 255, 100));
        valuePaintYellow.setTextSize((int) valueLabelTextSize);

        largeValuePaintRed = new Paint();
        largeValuePaintRed.setStrokeWidth(1);
        largeValuePaintRed.setColor(Color.rgb(255, 100, 100));
        largeValuePaintRed.setTextSize((int) valueLabelTextSize * 1.2f);

        largeValuePaintGreen = new Paint();
        largeValuePaintGreen.setStrokeWidth(1);
        largeValuePaintGreen.setColor(Color.rgb(100, 255, 100));
        largeValuePaintGreen.setTextSize((int) valueLabelTextSize * 1.2f);

        largeValuePaintBlue = new Paint();
        largeValuePaintBlue.setStrokeWidth(1);
        largeValuePaintBlue.setColor(Color.rgb(100, 100, 255));
        largeValuePaintBlue.setTextSize((int) valueLabelTextSize * 1.2f);

        largeValuePaintYellow = new Paint();
        largeValuePaintYellow.setStrokeWidth(1);
        largeValuePaintYellow.setColor(Color.rgb(255, 255, 100));
        largeValuePaintYellow.setTextSize((int) valueLabelTextSize * 1.2f);
        largeValuePaintYellow.setTextAlign(Paint.Align.CENTER);

        darkValuePaint = new Paint();
        darkValuePaint.setStrokeWidth(1);
        darkValuePaint.setColor(Color.rgb(20, 20, 20));
        darkValuePaint.setTextSize((int) valueLabelTextSize);

        darkLargeValuePaint = new Paint();
        darkLargeValuePaint.setStrokeWidth(1);
        darkLargeValuePaint.setColor(Color.rgb(20, 20, 20));
        darkLargeValuePaint.setTextSize((int) valueLabelTextSize * 1.2f);

        // frameBorderPaint is assigned a second time here; this 2 px grey stroke is the one
        // drawGraph uses for the border.
        frameBorderPaint = new Paint();
        frameBorderPaint.setStrokeWidth(2);
        frameBorderPaint.setStyle(Paint.Style.STROKE);
        frameBorderPaint.setColor(Color.rgb(100, 100, 100));

        tickPaintRed = new Paint();
        tickPaintRed.setStrokeWidth(2);
        tickPaintRed.setColor(Color.rgb(150, 50, 50));

        tickPaintGreen = new Paint();
        tickPaintGreen.setStrokeWidth(2);
        tickPaintGreen.setColor(Color.rgb(50, 150, 50));

        tickPaintBlue = new Paint();
        tickPaintBlue.setStrokeWidth(2);
        tickPaintBlue.setColor(Color.rgb(50, 50, 150));

        tickPaintYellow = new Paint();
        tickPaintYellow.setStrokeWidth(2);
        tickPaintYellow.setColor(Color.rgb(150, 150, 50));

        tickPaintMagenta = new Paint();
        tickPaintMagenta.setStrokeWidth(2);
        tickPaintMagenta.setColor(Color.rgb(150, 50, 150));

        tickPaintCyan = new Paint();
        tickPaintCyan.setStrokeWidth(2);
        tickPaintCyan.setColor(Color.rgb(50, 150, 150));

        gridLinePaint = new Paint();
        gridLinePaint.setStrokeWidth(1);
        gridLinePaint.setColor(Color.rgb(80, 80, 80));

        tickPaintDark = new Paint();
        tickPaintDark.setStrokeWidth(1);
        tickPaintDark.setColor(Color.rgb(100, 30, 70));

        zeroLinePaint = new Paint();
        zeroLinePaint.setStrokeWidth(1);
        zeroLinePaint.setColor(Color.rgb(235, 235, 235));

        axisValuePaint = new Paint();
        axisValuePaint.setStrokeWidth(1);
        axisValuePaint.setColor(Color.rgb(225, 225, 225));
        // The size is cast to int before the multiply; example: 33.6 becomes 33, then 26.4.
        axisValuePaint.setTextSize((int) axisLabelSize * 0.8f);

        axisValuePaintLarge = new Paint();
        axisValuePaintLarge.setStrokeWidth(1);
        axisValuePaintLarge.setColor(Color.rgb(255, 255, 255));
        axisValuePaintLarge.setTextSize((int) axisLabelSize * 0.9f);

        axisValuePaintPink = new Paint();
        axisValuePaintPink.setStrokeWidth(1);
        axisValuePaintPink.setColor(Color.rgb(255, 140, 190));
        axisValuePaintPink.setTextSize((int) axisLabelSize);
    }

    public void loadBitmaps() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Resources are decoded at their stored pixel size without density scaling and then scaled
        // to exact layout sizes.
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;

        Bitmap tmpBitmap;

        // The splash image loads first and splashLoaded lets the draw thread show it while the
        // rest load.
        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash, options);
        splashBitmap = Bitmap.createScaledBitmap(tmpBitmap, (int) splashW, (int) splashH, true);
        loadProgress++;
        splashLoaded = true;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n, options);
        digitBlank = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n0, options);
        digit0 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n1, options);
        digit1 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n2, options);
        digit2 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n3, options);
        digit3 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n4, options);
        digit4 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n5, options);
        digit5 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n6, options);
        digit6 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n7, options);
        digit7 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n8, options);
        digit8 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n9, options);
        digit9 = Bitmap.createScaledBitmap(tmpBitmap, (int) digitW, (int) digitH, true);
        loadProgress++;

        // The background is scaled to the whole content box and drawn at its top-left each frame.
        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background, options);
        backgroundBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) contentWidth, (int) contentHeight, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings, options);
        settingsBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) settingsW, (int) settingsH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings_hl, options);
        settingsHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) settingsW, (int) settingsH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info1, options);
        infoBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) infoW, (int) infoH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info1_hl, options);
        infoHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) infoW, (int) infoH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zero, options);
        zeroBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) zeroW, (int) zeroH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zero_hl, options);
        zeroHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) zeroW, (int) zeroH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pause, options);
        pauseBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) pauseW, (int) pauseH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pause_hl, options);
        pauseHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) pauseW, (int) pauseH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left, options);
        leftBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) leftBmpW, (int) leftBmpH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left_hl, options);
        leftHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) leftBmpW, (int) leftBmpH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right, options);
        rightBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) rightBmpW, (int) rightBmpH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_hl, options);
        rightHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) rightBmpW, (int) rightBmpH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit, options);
        editBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) editW, (int) editH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rise, options);
        riseBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) riseW, (int) riseH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fall, options);
        fallBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) fallW, (int) fallH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_hl, options);
        editHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) editW, (int) editH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rise_hl, options);
        riseHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) riseW, (int) riseH, true);
        loadProgress++;

        tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fall_hl, options);
        fallHlBmp = Bitmap.createScaledBitmap(tmpBitmap, (int) fallW, (int) fallH, true);
        loadProgress++;
    }

    private void loadPreferences() {
        // Missing keys are first written with the current defaults, then every value is read back,
        // so defaults and stored values go through the same path.
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (!prefs.contains("ACcoupling")) editor.putBoolean("ACcoupling", acCoupling);

        if (!prefs.contains("VibrateOnCount")) editor.putBoolean("VibrateOnCount", vibrateOnCount);

        if (!prefs.contains("stayAwake")) editor.putBoolean("stayAwake", stayAwake);

        if (!prefs.contains("soundOn")) editor.putBoolean("soundOn", soundOn);

        if (!prefs.contains("vibrateOn")) editor.putBoolean("vibrateOn", vibrateOn);

        if (!prefs.contains("Rise")) editor.putBoolean("Rise", risingEdge);

        if (!prefs.contains("CounterCount")) editor.putLong("CounterCount", counterValue);

        if (!prefs.contains("deTriggerTime")) editor.putInt("deTriggerTime", reTriggerTime);

        if (!prefs.contains("MeasurementSpeed")) editor.putInt("MeasurementSpeed", measurementSpeed);

        if (!prefs.contains("TriggerXYZR_Value")) editor.putFloat("TriggerXYZR_Value", triggerLevel);

        if (!prefs.contains("Smoothing")) editor.putBoolean("Smoothing", smoothing);

        if (!prefs.contains("BeepOnCount")) editor.putBoolean("BeepOnCount", beepOnCount);

        if (!prefs.contains("LogScale")) editor.putBoolean("LogScale", logScale);

        if (!prefs.contains("autoscale")) editor.putBoolean("autoscale", autoscale);

        if (!prefs.contains("LUXunits")) editor.putInt("LUXunits", units);

        // commit writes synchronously, so the values read below include the defaults just stored.
        editor.commit();

        acCoupling = prefs.getBoolean("ACcoupling", acCoupling);
        vibrateOnCount = prefs.getBoolean("VibrateOnCount", vibrateOnCount);
        stayAwake = prefs.getBoolean("stayAwake", stayAwake);
        soundOn = prefs.getBoolean("soundOn", soundOn);
        vibrateOn = prefs.getBoolean("vibrateOn", vibrateOn);
        risingEdge = prefs.getBoolean("Rise", risingEdge);
        // The key names are kept as stored; "deTriggerTime" holds reTriggerTime in ms and
        // "TriggerXYZR_Value" holds triggerLevel.
        counterValue = prefs.getLong("CounterCount", counterValue);
        reTriggerTime = prefs.getInt("deTriggerTime", reTriggerTime);
        measurementSpeed = prefs.getInt("MeasurementSpeed", measurementSpeed);
        triggerLevel = prefs.getFloat("TriggerXYZR_Value", triggerLevel);
        smoothing = prefs.getBoolean("Smoothing", smoothing);
        beepOnCount = prefs.getBoolean("BeepOnCount", beepOnCount);
        logScale = prefs.getBoolean("LogScale", logScale);
        autoscale = prefs.getBoolean("autoscale", autoscale);
        // units is stored next to triggerLevel, so a restored level is read in the unit it was
        // saved in.
        units = prefs.getInt("LUXunits", units);
    }

    /**
     * Writes every persisted setting, including the count; called from onPause and from the
     * settings dialog's Done button.
     */
    private void savePreferences() {

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("ACcoupling", acCoupling);
        editor.putBoolean("VibrateOnCount", vibrateOnCount);
        editor.putBoolean("stayAwake", stayAwake);
        editor.putBoolean("soundOn", soundOn);
        editor.putBoolean("vibrateOn", vibrateOn);
        editor.putBoolean("Rise", risingEdge);
        editor.putLong("CounterCount", counterValue);
        editor.putInt("deTriggerTime", reTriggerTime);
        editor.putInt("MeasurementSpeed", measurementSpeed);
        editor.putFloat("TriggerXYZR_Value", triggerLevel);
        editor.putBoolean("Smoothing", smoothing);
        editor.putBoolean("BeepOnCount", beepOnCount);
        editor.putBoolean("LogScale", logScale);
        editor.putBoolean("autoscale", autoscale);
        editor.putInt("LUXunits", units);

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * A SurfaceView whose own thread draws every frame; startDrawing and stopDrawing are paired
     * with onResume and onPause.
     */
    public class GraphView extends SurfaceView implements Runnable {
        Thread drawThread = null;
        boolean running = false;
        /**
         * The holder is taken once when the view is built; the draw loop checks its surface before
         * locking a canvas.
         */
        SurfaceHolder holder = getHolder();

        public GraphView(Context context) {
            super(context);
        }

        public void stopDrawing() {
            // Clearing running ends the loop after the current frame, and join waits until it has.
            running = false;
            try {
                drawThread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        public void startDrawing() {
            running = true;
            // A fresh thread is created on every start because a finished thread cannot be
            // restarted.
            drawThread = new Thread(this);
            drawThread.start();
        }

        @Override
        public void run() {
            while (running) {
                // Loops back without drawing until the surface is valid.
                if (!holder.getSurface().isValid()) {
                    continue;
                }
                frameTime = System.currentTimeMillis();
                // Keeps at least about 10 ms between frames by sleeping when the last frame was
                // more recent than that.
                if (frameTime - lastFrameTime < 10L) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e1) {
                    }
                    frameTime = System.currentTimeMillis();
                }
                // The splash branch draws the splash image, a progress arc and the titles, then
                // loops without drawing the main screen.
                if (showSplash) {
                    Paint loadingPaint = new Paint();
                    loadingPaint.setColor(Color.argb(255, 250, 250, 250));
                    float minSide = screenWidth;
                    if (screenHeight < minSide) {
                        minSide = screenHeight;
                    }
                    loadingPaint.setTextSize(0.07F * minSide);
                    loadingPaint.setStrokeWidth(2.0F);
                    Paint arcPaint = new Paint();
                    arcPaint.setColor(Color.argb(255, 174, 106, 157));
                    arcPaint.setStrokeWidth(5.0F);
                    Paint titlePaint = new Paint();
                    titlePaint.setColor(Color.argb(255, 220, 220, 220));
                    titlePaint.setTextSize(0.055F * minSide);
                    titlePaint.setStrokeWidth(1.0F);
                    titlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawRGB(0, 0, 0);
                        if (splashLoaded) {
                            canvas.drawBitmap(splashBitmap, splashX, splashY, null);
                        }
                        // Progress arc follows the slower of load progress and the minimum splash time
                        float progress = loadProgress * 360.0F / loadSteps;
                        // Example: 17 of 34 steps gives 180 degrees; 400 ms into an 800 ms splash
                        // also gives 180; the smaller is used and capped at 360.
                        float timeProgress = (frameTime - loadStartTime) * 360.0F / splashDurationMs;
                        if (timeProgress < progress) {
                            progress = timeProgress;
                        }
                        if (progress > 360.0F) {
                            progress = 360.0F;
                        }
                        // One short radial line per degree, from 0.2 of the smaller screen side
                        // inward to 70% of it, centred at half width and 70% height; opacity rises
                        // from 50 toward 200 with the angle, and past 120 degrees the early part
                        // is brightened.
                        for (float angle = 0.0F; angle < progress; angle += 1.0F) {
                            float alphaStep = 150.0F * angle / 360.0F;
                            int alpha = (int) (50.0F + alphaStep);
                            if (progress > 120.0F && angle < (progress - 120.0F) * 1.5F) {
                                alpha = (int) (alphaStep + 104.0F);
                            }
                            arcPaint.setAlpha(alpha);
                            double radius = 0.2F * minSide;
                            double radians = (float) (angle / 180.0F * Math.PI);
                            float dx = (float) (radius * Math.cos(radians));
                            float dy = (float) (radius * Math.sin(radians));
                            canvas.drawLine(screenWidth * 0.5F + dx, screenHeight * 0.7F + dy,
                                    dx * 0.7F + screenWidth * 0.5F, screenHeight * 0.7F + dy * 0.7F, arcPaint);
                        }
                        float halfLoading = loadingPaint.measureText("Loading") * 0.5F;
                        float textOffset = minSide * 0.04F;
                        canvas.drawText("Loading", screenWidth * 0.5F - halfLoading, screenHeight * 0.685F + textOffset,
                                loadingPaint);
                        float halfTitle = titlePaint.measureText("Light Sensor Counter") * 0.5F;
                        canvas.drawText("Light Sensor Counter", screenWidth * 0.5F - halfTitle,
                                screenHeight * 0.1F + textOffset, titlePaint);
                        // The splash ends only when both the minimum time has passed and loading
                        // is done.
                        if (frameTime - loadStartTime > splashDurationMs && loadingDone) {
                            showSplash = false;
                        }
                        holder.unlockCanvasAndPost(canvas);
                    }
                    continue;
                }
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawRGB(0, 0, 0);
                    canvas.drawBitmap(backgroundBmp, contentLeft, contentTop, null);
                    // The elapsed clock is frozen while paused; example: 30000 ms since start with
                    // 5000 ms paused shows 25.0 s.
                    if (!paused) {
                        elapsedSeconds = (System.currentTimeMillis() - startTime - pausedTotal) * 0.001F;
                    }
                    String elapsedText;
                    // Under 20 s one decimal is shown, after that whole seconds.
                    if (elapsedSeconds < 20.0F) {
                        elapsedText = "  " + String.format(Locale.getDefault(), "%.1f", elapsedSeconds) + " s";
                    } else {
                        elapsedText = "  " + String.valueOf((int) Math.floor(elapsedSeconds)) + " s";
                    }
                    // The label and value are centred as one group on elapsedTextX by shifting
                    // left by half their combined width.
                    float halfWidth = elapsedLabelPaint.measureText("Elapsed time = ") * 0.5F
                            + elapsedValuePaint.measureText(elapsedText) * 0.5F;
                    float labelWidth = elapsedLabelPaint.measureText("Elapsed time = ");
                    canvas.drawText("Elapsed time = ", elapsedTextX - halfWidth, elapsedTextY, elapsedLabelPaint);
                    canvas.drawText(elapsedText, elapsedTextX - halfWidth + labelWidth, elapsedTextY, elapsedValuePaint);
                    // The graph, the illuminance text and the eight-place counter are drawn over
                    // the background.
                    drawGraph();
                    drawIlluminance();
                    drawDigits(counterValue, digitRight, digitTop, 8);
                    // Highlights last 1250 ms for settings and info, 250 ms for zero and the
                    // arrows, and 450 ms for edit.
                    if (settingsFlash) {
                        canvas.drawBitmap(settingsHlBmp, settingsX, settingsY, null);
                        if (System.currentTimeMillis() - settingsFlashTime > 1250L) {
                            settingsFlash = false;
                        }
                    } else {
                        canvas.drawBitmap(settingsBmp, settingsX, settingsY, null);
                    }
                    if (infoFlash) {
                        canvas.drawBitmap(infoHlBmp, infoX, infoY, null);
                        if (System.currentTimeMillis() - infoFlashTime > 1250L) {
                            infoFlash = false;
                        }
                    } else {
                        canvas.drawBitmap(infoBmp, infoX, infoY, null);
                    }
                    if (zeroFlash) {
                        canvas.drawBitmap(zeroHlBmp, zeroX, zeroY, null);
                        if (System.currentTimeMillis() - zeroFlashTime > 250L) {
                            zeroFlash = false;
                        }
                    } else {
                        canvas.drawBitmap(zeroBmp, zeroX, zeroY, null);
                    }
                    if (paused) {
                        canvas.drawBitmap(pauseHlBmp, pauseX, pauseY, null);
                    } else {
                        canvas.drawBitmap(pauseBmp, pauseX, pauseY, null);
                    }
                    if (decreaseFlash) {
                        canvas.drawBitmap(leftHlBmp, decreaseX, decreaseY, null);
                        if (System.currentTimeMillis() - decreaseFlashTime > 250L) {
                            decreaseFlash = false;
                        }
                    } else if (canDecreaseTrigger()) {
                        // An arrow is drawn dimmed once its limit is reached.
                        canvas.drawBitmap(leftBmp, decreaseX, decreaseY, null);
                    } else {
                        canvas.drawBitmap(leftBmp, decreaseX, decreaseY, dimPaint);
                    }
                    if (increaseFlash) {
                        canvas.drawBitmap(rightHlBmp, increaseX, increaseY, null);
                        if (System.currentTimeMillis() - increaseFlashTime > 250L) {
                            increaseFlash = false;
                        }
                    } else if (canIncreaseTrigger()) {
                        canvas.drawBitmap(rightBmp, increaseX, increaseY, null);
                    } else {
                        canvas.drawBitmap(rightBmp, increaseX, increaseY, dimPaint);
                    }
                    if (editFlash) {
                        canvas.drawBitmap(editHlBmp, editX, editY, null);
                        if (System.currentTimeMillis() - editFlashTime > 450L) {
                            editFlash = false;
                        }
                    } else {
                        canvas.drawBitmap(editBmp, editX, editY, null);
                    }
                    if (reTriggerDecFlash) {
                        canvas.drawBitmap(leftHlBmp, reTriggerDecX, reTriggerDecY, null);
                        if (System.currentTimeMillis() - reTriggerDecFlashTime > 250L) {
                            reTriggerDecFlash = false;
                        }
                    } else if (reTriggerTime <= 0) {
                        // The hold-off arrows dim at 0 and at maxReTriggerTime.
                        canvas.drawBitmap(leftBmp, reTriggerDecX, reTriggerDecY, dimPaint);
                    } else {
                        canvas.drawBitmap(leftBmp, reTriggerDecX, reTriggerDecY, null);
                    }
                    if (reTriggerIncFlash) {
                        canvas.drawBitmap(rightHlBmp, reTriggerIncX, reTriggerIncY, null);
                        if (System.currentTimeMillis() - reTriggerIncFlashTime > 250L) {
                            reTriggerIncFlash = false;
                        }
                    } else if (reTriggerTime >= maxReTriggerTime) {
                        canvas.drawBitmap(rightBmp, reTriggerIncX, reTriggerIncY, dimPaint);
                    } else {
                        canvas.drawBitmap(rightBmp, reTriggerIncX, reTriggerIncY, null);
                    }
                    // The selected edge shows its highlighted bitmap and the other its plain one.
                    if (risingEdge) {
                        canvas.drawBitmap(riseHlBmp, riseX, riseY, null);
                        canvas.drawBitmap(fallBmp, fallX, fallY, null);
                    } else {
                        canvas.drawBitmap(riseBmp, riseX, riseY, null);
                        canvas.drawBitmap(fallHlBmp, fallX, fallY, null);
                    }
                    // Lux is shown rounded to a whole number and ft-c with one decimal.
                    String triggerText = "";
                    if (units == 0) {
                        triggerText = String.valueOf(Math.round(triggerLevel)) + "  lux";
                    } else if (units == 1) {
                        triggerText = String.format(Locale.getDefault(), "%.1f", triggerLevel) + " ft-c";
                    }
                    float halfTrigger = valueDarkPaint.measureText(triggerText) * 0.5F;
                    canvas.drawText(triggerText, triggerTextX - halfTrigger, triggerTextY, valueDarkPaint);
                    String reTriggerText;
                    // Two decimals are used below 100 s, one decimal from 100000 ms up.
                    if (reTriggerTime >= 100000) {
                        reTriggerText = String.format(Locale.getDefault(), "%.1f", reTriggerTime / 1000.0F)
                                + " s";
                    } else {
                        reTriggerText = String.format(Locale.getDefault(), "%.2f", reTriggerTime / 1000.0F)
                                + " s";
                    }
                    float halfReTrigger = valueDarkPaint.measureText(reTriggerText) * 0.5F;
                    canvas.drawText(reTriggerText, reTriggerTextX - halfReTrigger, reTriggerTextY, valueDarkPaint);
                    // Only a completed main frame updates lastFrameTime for the pacing check.
                    lastFrameTime = frameTime;
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        // Draws the value right-aligned at x, one digit bitmap per place; leading places are blank
        private void drawDigits(long value, float x, float y, int places) {
            float width = digitW;
            for (int place = 0; place < places; place++) {
                x -= width;
                int digit;
                // A zero value shows a 0 in the ones place and blank digits in the other places.
                if (value == 0L) {
                    if (place == 0) {
                        digit = 0;
                    } else {
                        digit = -1;
                    }
                } else {
                    // Digits come from the ones place upward; example 305: 5, then 0 (value 30),
                    // then 3, after which value is 0 and the five remaining places are blank. Only
                    // the lowest eight digits fit.
                    digit = (int) (value % 10L);
                    value -= digit;
                    if (value != 0L) {
                        value /= 10L;
                    }
                }
                if (digit == -1) {
                    canvas.drawBitmap(digitBlank, x, y, null);
                } else if (digit == 0) {
                    canvas.drawBitmap(digit0, x, y, null);
                } else if (digit == 1) {
                    canvas.drawBitmap(digit1, x, y, null);
                } else if (digit == 2) {
                    canvas.drawBitmap(digit2, x, y, null);
                } else if (digit == 3) {
                    canvas.drawBitmap(digit3, x, y, null);
                } else if (digit == 4) {
                    canvas.drawBitmap(digit4, x, y, null);
                } else if (digit == 5) {
                    canvas.drawBitmap(digit5, x, y, null);
                } else if (digit == 6) {
                    canvas.drawBitmap(digit6, x, y, null);
                } else if (digit == 7) {
                    canvas.drawBitmap(digit7, x, y, null);
                } else if (digit == 8) {
                    canvas.drawBitmap(digit8, x, y, null);
                } else if (digit == 9) {
                    canvas.drawBitmap(digit9, x, y, null);
                }
            }
        }

        private void drawGraph() {
            // bufferIndex and sampleCount are read once, so the whole frame uses one end point
            // while the sensor side keeps recording.
            int latestIndex = bufferIndex;
            long samples = sampleCount;
            if (graphEnabled) {
                graphBusy = true;
                // The graph is drawn in the 15%/78% area, and these assignments also move the
                // touch area used by onTouch.
                graphTop = drawGraphTop;
                graphHeight = drawGraphHeight;
                headerOffset = 0.0F;
                float graphBottom = graphTop + graphHeight;
                float xZoom;
                float xPan;
                float yPan;
                float yZoom;
                // Two fingers zoom, one finger pans
                if (samples > 1L) {
                    if (touchGraphCount == 2) {
                        // Zoom is the start span over the current span, with spans floored at 20
                        // px vertically and 30 px horizontally; example: fingers spread from 100
                        // to 200 px apart horizontally gives xZoom 0.5, half as many samples
                        // across the width.
                        float startSpanY = Math.abs(start2Y - start1Y);
                        if (startSpanY < 20.0F) startSpanY = 20.0F;
                        float spanY = Math.abs(touch2Y - touch1Y);
                        yZoom = startSpanY / (spanY < 20.0F ? 20.0F : spanY);
                        float startSpanX = Math.abs(start2X - start1X);
                        if (startSpanX < 30.0F) startSpanX = 30.0F;
                        float spanX = Math.abs(touch2X - touch1X);
                        xZoom = startSpanX / (spanX < 30.0F ? 30.0F : spanX);
                    } else {
                        yZoom = 1.0F;
                        xZoom = 1.0F;
                    }
                    if (touchGraphCount == 1) {
                        // Pan is the drag as a fraction of the graph size; example: dragging down
                        // a quarter of the height gives yPan 0.25, moving the range centre up by a
                        // quarter of its span.
                        yPan = (touch1Y - start1Y) / graphHeight;
                        xPan = (touch1X - start1X) / graphWidth;
                    } else {
                        yPan = 0.0F;
                        xPan = 0.0F;
                    }
                } else {
                    yZoom = 1.0F;
                    xZoom = 1.0F;
                    yPan = 0.0F;
                    xPan = 0.0F;
                }
                // The zoomed width is kept between 10 and 2000 samples.
                visibleSamples = (int) (baseVisibleSamples * xZoom);
                if (visibleSamples > 2000) {
                    visibleSamples = 2000;
                }
                if (visibleSamples < 10) {
                    visibleSamples = 10;
                }
                if (paused) {
                    // While paused a rightward drag shows older samples, offset by xPan times the
                    // visible width from the saved offset; the window is kept within the recorded
                    // samples and the 10000-slot ring. Example: 200 visible with only 150 recorded
                    // clamps to offset 0.
                    historyOffset = savedOffset + (int) (xPan * visibleSamples);
                    if (historyOffset + visibleSamples > samples) {
                        historyOffset = (int) (samples - visibleSamples);
                    }
                    if (historyOffset + visibleSamples > 10000) {
                        historyOffset = 10000 - visibleSamples;
                    }
                    if (historyOffset < 0) {
                        historyOffset = 0;
                    }
                } else {
                    // While running the newest sample is always at the right end.
                    historyOffset = 0;
                    savedOffset = 0;
                }
                // Points drawn are the smallest of the visible width, the ring size and the
                // samples recorded.
                int pointCount = visibleSamples;
                if (pointCount > 10000) {
                    pointCount = 10000;
                }
                if (samples < pointCount) {
                    pointCount = (int) samples;
                }
                // Spacing is based on visibleSamples, so with fewer samples the trace fills only
                // part of the width; example: 50 samples with 200 visible place the newest at a
                // quarter of the width.
                float xStep = graphWidth / visibleSamples;
                float plotBottom = graphTop + graphHeight;
                boolean isPaused = paused;
                boolean isLog = logScale;
                if (samples > 0L) {
                    // Autoscale runs only while not paused, so a paused view stays put while it is
                    // scrolled.
                    if (autoscale && !isPaused) {
                        if (isLog) {
                            // Scans the window's positive values for the lowest and highest log10;
                            // a zero value forces the low end down to -2 for lux or -3 for ft-c.
                            int index = latestIndex - 1 - historyOffset;
                            if (index < 0) {
                                index += 10000;
                            }
                            float maxLog = -3.0F;
                            float minLog = 12.0F;
                            for (int n = 0; n < pointCount; n++) {
                                if (luxBuffer[index] > 0.0F) {
                                    float logValue = (float) Math.log10(luxBuffer[index]);
                                    if (logValue > maxLog) {
                                        maxLog = logValue;
                                    }
                                    if (logValue < minLog) {
                                        minLog = logValue;
                                    }
                                } else if (units == 1) {
                                    minLog = -3.0F;
                                } else {
                                    minLog = -2.0F;
                                }
                                if (--index < 0) {
                                    index += 10000;
                                }
                            }
                            int floorMin = (int) Math.floor(minLog);
                            int ceilMax = (int) Math.ceil(maxLog);
                            // The base range widens at once to whole decades covering the data but
                            // narrows only when the data are more than 1.5 decades inside;
                            // example: base low -1 with data low 2.3 moves to 2, but with data low
                            // 0.2 it stays -1.
                            if (savedRangeMin > floorMin) {
                                savedRangeMin = floorMin;
                            }
                            if (savedRangeMin < minLog - 1.5) {
                                savedRangeMin = floorMin;
                            }
                            if (savedRangeMax > maxLog + 1.5) {
                                savedRangeMax = ceilMax;
                            }
                            if (savedRangeMax < ceilMax) {
                                savedRangeMax = ceilMax;
                            }
                        } else {
                            // Linear autoscale uses the window's minimum and maximum, padded to at
                            // least 10 lux or 1 ft-c; example: all samples at 300 lux give 295 to
                            // 305.
                            int index = latestIndex - 1 - historyOffset;
                            if (index < 0) {
                                index += 10000;
                            }
                            savedGraphMin = savedGraphMax = luxBuffer[index];
                            for (int n = 0; n < pointCount; n++) {
                                if (luxBuffer[index] < savedGraphMin) {
                                    savedGraphMin = luxBuffer[index];
                                }
                                if (luxBuffer[index] > savedGraphMax) {
                                    savedGraphMax = luxBuffer[index];
                                }
                                if (--index < 0) {
                                    index += 10000;
                                }
                            }
                            if (units == 0) {
                                if (savedGraphMax - savedGraphMin < 10.0F) {
                                    float pad = (10.0F - (savedGraphMax - savedGraphMin)) * 0.5F;
                                    savedGraphMin -= pad;
                                    savedGraphMax += pad;
                                }
                                if (savedGraphMin < -1.0E7F) {
                                    savedGraphMin = -1.0E7F;
                                }
                                if (savedGraphMax > 1.0E7F) {
                                    savedGraphMax = 1.0E7F;
                                }
                            } else if (units == 1) {
                                if (savedGraphMax - savedGraphMin < 1.0F) {
                                    float pad = (1.0F - (savedGraphMax - savedGraphMin)) * 0.5F;
                                    savedGraphMin -= pad;
                                    savedGraphMax += pad;
                                }
                                if (savedGraphMin < -1.0E6F) {
                                    savedGraphMin = -1.0E6F;
                                }
                                if (savedGraphMax > 1.0E6F) {
                                    savedGraphMax = 1.0E6F;
                                }
                            }
                        }
                    }
                    // Pan shifts the base centre and zoom scales each half-span; example: base
                    // 0..100 with yZoom 2 and yPan 0.1 gives centre 60 and range -40..160.
                    float panOffset = (savedGraphMax - savedGraphMin) * yPan;
                    float center = savedGraphMin + (savedGraphMax - savedGraphMin) * 0.5F;
                    float shiftedCenter = panOffset + center;
                    graphMin = shiftedCenter - (center - savedGraphMin) * yZoom;
                    graphMax = shiftedCenter + (savedGraphMax - center) * yZoom;
                    // If a limit is hit, that end is pinned and the other end is set from the
                    // zoomed span, so the range slides instead of shrinking.
                    if (units == 0) {
                        if (graphMin < -1.0E7F) {
                            graphMin = -1.0E7F;
                            graphMax = graphMin + (savedGraphMax - savedGraphMin) * yZoom;
                        }
                        if (graphMax > 1.0E7F) {
                            graphMax = 1.0E7F;
                            graphMin = graphMax - (savedGraphMax - savedGraphMin) * yZoom;
                        }
                    } else {
                        if (graphMin < -1.0E6F) {
                            graphMin = -1.0E6F;
                            graphMax = graphMin + (savedGraphMax - savedGraphMin) * yZoom;
                        }
                        if (graphMax > 1.0E6F) {
                            graphMax = 1.0E6F;
                            graphMin = graphMax - (savedGraphMax - savedGraphMin) * yZoom;
                        }
                    }
                    // The log range gets the same pan and zoom in exponents, with limits -2..8 for
                    // lux and -3..7 for ft-c.
                    float logPanOffset = (savedRangeMax - savedRangeMin) * yPan;
                    float logCenter = savedRangeMin + (savedRangeMax - savedRangeMin) * 0.5F;
                    float shiftedLogCenter = logPanOffset + logCenter;
                    rangeMin = shiftedLogCenter - (logCenter - savedRangeMin) * yZoom;
                    rangeMax = shiftedLogCenter + (savedRangeMax - logCenter) * yZoom;
                    if (units == 0) {
                        if (rangeMin < -2.0F) {
                            rangeMin = -2.0F;
                            rangeMax = rangeMin + (savedRangeMax - savedRangeMin) * yZoom;
                        }
                        if (rangeMax > 8.0F) {
                            rangeMax = 8.0F;
                            rangeMin = rangeMax - (savedRangeMax - savedRangeMin) * yZoom;
                        }
                    } else {
                        if (rangeMin < -3.0F) {
                            rangeMin = -3.0F;
                            rangeMax = rangeMin + (savedRangeMax - savedRangeMin) * yZoom;
                        }
                        if (rangeMax > 7.0F) {
                            rangeMax = 7.0F;
                            rangeMin = rangeMax - (savedRangeMax - savedRangeMin) * yZoom;
                        }
                    }
                    if (isLog) {
                        if (units == 0) {
                            if (rangeMax > 8.0F) {
                                rangeMax = 8.0F;
                            }
                            if (rangeMin < -2.0F) {
                                rangeMin = -2.0F;
                            }
                        } else {
                            if (rangeMax > 7.0F) {
                                rangeMax = 7.0F;
                            }
                            if (rangeMin < -3.0F) {
                                rangeMin = -3.0F;
                            }
                        }
                        // The log range is then held between 1 and 10 decades by moving its lower
                        // end.
                        rangeSpan = rangeMax - rangeMin;
                        if (rangeSpan > 10.0F) {
                            rangeMin = rangeMax - 10.0F;
                            rangeSpan = rangeMax - rangeMin;
                        }
                        if (rangeSpan < 1.0F) {
                            rangeMin = rangeMax - 1.0F;
                            rangeSpan = rangeMax - rangeMin;
                        }
                    }
                    // After zoom the linear range is padded again to at least 10 lux or 1 ft-c and
                    // clamped to its limits.
                    if (units == 0) {
                        if (graphMax - graphMin < 10.0F) {
                            float pad = (10.0F - (graphMax - graphMin)) * 0.5F;
                            graphMin -= pad;
                            graphMax += pad;
                        }
                        if (graphMin < -1.0E7F) {
                            graphMin = -1.0E7F;
                        }
                        if (graphMax > 1.0E7F) {
                            graphMax = 1.0E7F;
                        }
                    } else if (units == 1) {
                        if (graphMax - graphMin < 1.0F) {
                            float pad = (1.0F - (graphMax - graphMin)) * 0.5F;
                            graphMin -= pad;
                            graphMax += pad;
                        }
                        if (graphMin < -1.0E6F) {
                            graphMin = -1.0E6F;
                        }
                        if (graphMax > 1.0E6F) {
                            graphMax = 1.0E6F;
                        }
                    }
                }
                if (isLog) {
                    // Decade grid lines with 10^n labels and minor lines for 2..9
                    float decadeHeight = graphHeight / rangeSpan;
                    // The first labelled line is the lowest whole exponent at or above rangeMin;
                    // example: rangeMin -1.5 over 7.5 decades on a 750 px graph puts 10^-1 50 px
                    // above the bottom, with 100 px per decade.
                    int decade = (int) Math.ceil(rangeMin);
                    float lineY = graphTop + graphHeight - (decade - rangeMin) / rangeSpan * graphHeight;
                    float lineLeft = graphLeft;
                    float lineRight = graphLeft + graphWidth - 1.0F;
                    while (decade <= rangeMax) {
                        String exponent = String.valueOf(decade);
                        float baseWidth = axisTextPaint.measureText("10");
                        float exponentWidth = axisExponentPaint.measureText(exponent);
                        canvas.drawText("10", graphLeft - baseWidth - exponentWidth - 5.0F,
                                axisTextSize * 0.35F + lineY, axisTextPaint);
                        canvas.drawText(exponent, graphLeft - exponentWidth - 5.0F,
                                lineY - axisTextSize * 0.05F, axisExponentPaint);
                        decade++;
                        canvas.drawLine(lineLeft, lineY, lineRight, lineY, gridPaint);
                        // log10(m x 0.1) is negative, so these lines fall below the decade line at
                        // m x 10^(decade-1); example: m = 5 is 30.1 px below it with 100 px per
                        // decade, and m = 1 lands on the previous decade line.
                        for (int m = 1; m < 10; m++) {
                            float minorY = lineY - (float) Math.log10(m * 0.1F) * decadeHeight;
                            if (minorY > graphTop && minorY < graphTop + graphHeight) {
                                canvas.drawLine(lineLeft, minorY, lineRight, minorY, gridPaint);
                            }
                        }
                        lineY -= decadeHeight;
                    }
                    // Draws the minor lines under the next, unlabelled decade so the band above
                    // the last label also has them.
                    for (int m = 1; m < 10; m++) {
                        float minorY = lineY - (float) Math.log10(m * 0.1F) * decadeHeight;
                        if (minorY > graphTop && minorY < graphTop + graphHeight) {
                            canvas.drawLine(lineLeft, minorY, lineRight, minorY, gridPaint);
                        }
                    }
                } else {
                    float pixelsPerUnit = graphHeight / (graphMax - graphMin);
                    float tick;
                    float tickStep;
                    if (units == 0) {
                        // The base step is a whole lux, or a tenth of a ft-c.
                        tickStep = 1.0F;
                    } else {
                        tickStep = 0.1F;
                    }
                    // Pick a 1-2-5 tick spacing for the visible range
                    float tickCount = (graphMax - graphMin) / tickStep;
                    // The multiplier brings the tick count to roughly 10 to 25 lines; example:
                    // 0..1000 lux gives a count of 1000, which picks x100, so lines every 100 lux,
                    // 11 in all.
                    if (tickCount > 5.0E7F) {
                        tickStep *= 1.0E7F;
                    } else if (tickCount > 2.5E7F) {
                        tickStep *= 5.0E6F;
                    } else if (tickCount > 1.0E7F) {
                        tickStep *= 2.0E6F;
                    } else if (tickCount > 5.0E6F) {
                        tickStep *= 1.0E6F;
                    } else if (tickCount > 2.5E6F) {
                        tickStep *= 500000.0F;
                    } else if (tickCount > 1.0E6F) {
                        tickStep *= 200000.0F;
                    } else if (tickCount > 500000.0F) {
                        tickStep *= 100000.0F;
                    } else if (tickCount > 250000.0F) {
                        tickStep *= 50000.0F;
                    } else if (tickCount > 100000.0F) {
                        tickStep *= 20000.0F;
                    } else if (tickCount > 50000.0F) {
                        tickStep *= 10000.0F;
                    } else if (tickCount > 25000.0F) {
                        tickStep *= 5000.0F;
                    } else if (tickCount > 10000.0F) {
                        tickStep *= 2000.0F;
                    } else if (tickCount > 5000.0F) {
                        tickStep *= 1000.0F;
                    } else if (tickCount > 2500.0F) {
                        tickStep *= 500.0F;
                    } else if (tickCount > 1000.0F) {
                        tickStep *= 200.0F;
                    } else if (tickCount > 500.0F) {
                        tickStep *= 100.0F;
                    } else if (tickCount > 250.0F) {
                        tickStep *= 50.0F;
                    } else if (tickCount > 100.0F) {
                        tickStep *= 20.0F;
                    } else if (tickCount > 50.0F) {
                        tickStep *= 10.0F;
                    } else if (tickCount > 25.0F) {
                        tickStep *= 5.0F;
                    } else if (tickCount > 10.0F) {
                        tickStep *= 2.0F;
                    }
                    // Ticks start at the first multiple of the step at or above graphMin.
                    tick = (float) (Math.ceil(graphMin / tickStep) * tickStep);
                    float lineLeft = graphLeft;
                    float lineRight = graphLeft + graphWidth - 1.0F;
                    float maxValue = graphMax;
                    for (; tick <= graphMax; tick += tickStep) {
                        float lineY = plotBottom - (tick - graphMin) * pixelsPerUnit;
                        canvas.drawLine(lineLeft, lineY, lineRight, lineY, gridLinePaint);
                        String label;
                        // Labels use k above 20000 with one decimal (whole thousands from
                        // 1000000), whole numbers from 100, and more decimals below; example:
                        // 25000 shows as 25.0 k, 500 as 500 and 0.5 as 0.500.
                        if (Math.abs(tick) >= 1.0E6F) {
                            label = String.valueOf((int) (tick / 1000.0F)) + " k";
                        } else if (Math.abs(tick) >= 100000.0F) {
                            label = String.format(Locale.US, "%.1f", tick / 1000.0F) + " k";
                        } else if (Math.abs(tick) >= 20000.0F) {
                            label = String.format(Locale.US, "%.1f", tick / 1000.0F) + " k";
                        } else if (Math.abs(tick) >= 100.0F) {
                            label = String.valueOf((int) tick);
                        } else if (Math.abs(tick) >= 10.0F) {
                            label = String.format(Locale.US, "%.1f", tick);
                        } else if (Math.abs(tick) >= 1.0F) {
                            label = String.format(Locale.US, "%.2f", tick);
                        } else {
                            label = String.format(Locale.US, "%.3f", tick);
                        }
                        // Labels are right-aligned against axisLabelRight and nudged down to
                        // centre on their lines.
                        float labelX = axisLabelRight - axisValuePaint.measureText(label);
                        if (tick <= maxValue) {
                            canvas.drawText(label, labelX, lineY + axisLabelSize * 0.2F, axisValuePaint);
                        }
                    }
                    // A brighter zero line is drawn only when the range spans both signs.
                    if (graphMin < 0.0F && graphMax > 0.0F) {
                        float zeroLineY = plotBottom - (0.0F - graphMin) * pixelsPerUnit;
                        canvas.drawLine(lineLeft, zeroLineY, lineRight, zeroLineY, zeroLinePaint);
                    }
                }
                String axisTitle = "";
                if (units == 0) {
                    axisTitle = "lux";
                }
                if (units == 1) {
                    axisTitle = "ft-c";
                }
                float halfTitle = axisTitlePaint.measureText(axisTitle) * 0.5F;
                // Vertical black lines, from 1.5 to 0.5 axis-text heights inside the frame, gain
                // opacity from right to left behind the axis title; example: a 34 px text size
                // gives 34 lines stepping alpha by 7.
                float fadeLeft = graphFrameLeft + (int) (axisTextSize * 0.5F);
                float fadeX = graphFrameLeft + (int) (axisTextSize * 1.5F);
                float titleX = graphFrameLeft + axisTextSize;
                float titleCenterY = (int) (graphTop + graphHeight * 0.5F);
                int alphaStep = (int) Math.floor(255.0F / (fadeX - fadeLeft));
                int alpha = 0;
                while (fadeX > fadeLeft) {
                    fadePaint.setAlpha(alpha);
                    canvas.drawLine(fadeX, titleCenterY - halfTitle - 2.0F, fadeX, titleCenterY + halfTitle + 2.0F, fadePaint);
                    fadeX -= 1.0F;
                    alpha += alphaStep;
                }
                // The path runs bottom to top, so drawTextOnPath writes the unit title rotated to
                // read upward.
                path.reset();
                path.moveTo(titleX, titleCenterY + halfTitle);
                path.lineTo(titleX, titleCenterY - halfTitle * 1.1F);
                canvas.drawTextOnPath(axisTitle, path, 0.0F, 0.0F, axisTitlePaint);
                float timeWidth = axisTextPaint.measureText("Time \u27a0 ");
                canvas.drawText("Time \u27a0 ", graphLeft + graphWidth - timeWidth,
                        graphBottom + axisTextSize * 1.22F, axisTitlePaint);
                canvas.drawRect(graphLeft - 1.0F, graphTop - 1.0F, graphLeft + graphWidth + 1.0F,
                        2.0F + (graphTop + graphHeight), frameBorderPaint);
                if (isLog) {
                    float lineLeft = graphLeft;
                    float lineRight = graphLeft + graphWidth - 1.0F;
                    float decadeHeight = graphHeight / rangeSpan;
                    // A level of zero gives log10 = -infinity and a negative level gives NaN;
                    // either way the range test fails and no trigger line is drawn.
                    float triggerY = (float) (plotBottom - (Math.log10(triggerLevel) - rangeMin) * decadeHeight);
                    if (triggerY >= graphTop && triggerY <= graphBottom) {
                        canvas.drawLine(lineLeft, triggerY, lineRight, triggerY, triggerLinePaint);
                    }
                    if (samples > 0L) {
                        // The trace starts at the newest sample in the window, at graphLeft +
                        // pointCount x xStep, and steps one slot and one xStep back per point,
                        // wrapping from slot 0 to 9999.
                        float pointX = graphLeft + pointCount * xStep;
                        int index = latestIndex - 1 - historyOffset;
                        if (index < 0) {
                            index += 10000;
                        }
                        // A zero value gives log10 = -infinity, which clamps to the bottom edge,
                        // so darkness plots along the bottom.
                        float pointY = (float) (plotBottom - (Math.log10(luxHistory[index]) - rangeMin) * decadeHeight);
                        boolean above = aboveHistory[index];
                        int group = historyGroup[index];
                        if (pointY < graphTop) {
                            pointY = graphTop;
                        }
                        float prevY = pointY > graphBottom ? graphBottom : pointY;
                        for (int n = 1; n < pointCount; n++) {
                            float nextX = pointX - xStep;
                            if (--index < 0) {
                                index += 10000;
                            }
                            float nextY = (float) (plotBottom - (Math.log10(luxHistory[index]) - rangeMin) * decadeHeight);
                            if (nextY < graphTop) {
                                nextY = graphTop;
                            }
                            if (nextY > graphBottom) {
                                nextY = graphBottom;
                            }
                            int nextGroup = historyGroup[index];
                            boolean nextAbove = aboveHistory[index];
                            // A segment joins two points only when both are in the same group, and
                            // uses the darker paint when both were armed and waiting.
                            if (group == nextGroup) {
                                if (above && nextAbove) {
                                    canvas.drawLine(pointX, prevY, nextX, nextY, traceAbovePaint);
                                } else {
                                    canvas.drawLine(pointX, prevY, nextX, nextY, tracePaint);
                                }
                            }
                            // A counted sample gets a 5 px red dot at its point.
                            if (countedHistory[index]) {
                                canvas.drawCircle(nextX, nextY, 5.0F, countMarkerPaint);
                            }
                            pointX = nextX;
                            prevY = nextY;
                            group = nextGroup;
                            above = nextAbove;
                        }
                    }
                } else {
                    float lineLeft = graphLeft;
                    float lineRight = graphLeft + graphWidth - 1.0F;
                    float pixelsPerUnit = graphHeight / (graphMax - graphMin);
                    // Linear mode maps values straight to pixels with graphHeight / (graphMax -
                    // graphMin) per unit and otherwise draws the trace the same way as the log
                    // branch.
                    float triggerY = plotBottom - (triggerLevel - graphMin) * pixelsPerUnit;
                    if (triggerY >= graphTop && triggerY <= graphBottom) {
                        canvas.drawLine(lineLeft, triggerY, lineRight, triggerY, triggerLinePaint);
                    }
                    if (samples > 0L) {
                        float pointX = graphLeft + xStep * pointCount;
                        int index = latestIndex - 1 - historyOffset;
                        if (index < 0) {
                            index += 10000;
                        }
                        float pointY = plotBottom - (luxHistory[index] - graphMin) * pixelsPerUnit;
                        boolean above = aboveHistory[index];
                        int group = historyGroup[index];
                        if (pointY < graphTop) {
                            pointY = graphTop;
                        }
                        float prevY = pointY > graphBottom ? graphBottom : pointY;
                        for (int n = 1; n < pointCount; n++) {
                            float nextX = pointX - xStep;
                            if (--index < 0) {
                                index += 10000;
                            }
                            float nextY = plotBottom - (luxHistory[index] - graphMin) * pixelsPerUnit;
                            if (nextY < graphTop) {
                                nextY = graphTop;
                            }
                            if (nextY > graphBottom) {
                                nextY = graphBottom;
                            }
                            int nextGroup = historyGroup[index];
                            boolean nextAbove = aboveHistory[index];
                            if (group == nextGroup) {
                                if (above && nextAbove) {
                                    canvas.drawLine(pointX, prevY, nextX, nextY, traceAbovePaint);
                                } else {
                                    canvas.drawLine(pointX, prevY, nextX, nextY, tracePaint);
                                }
                            }
                            if (countedHistory[index]) {
                                canvas.drawCircle(nextX, nextY, 5.0F, countMarkerPaint);
                            }
                            pointX = nextX;
                            prevY = nextY;
                            group = nextGroup;
                            above = nextAbove;
                        }
                    }
                }
            }
            // Cleared even when drawing was skipped, so onTouch's wait always ends.
            graphBusy = false;
        }

        private void drawIlluminance() {
            String unit = "";
            if (units == 0) {
                unit = " lux";
            }
            if (units == 1) {
                unit = " ft-c";
            }
            String value;
            // displayLux is always in lux, so ft-c divides by 10.7639; example: 1076 lux shows as
            // 100.0 ft-c.
            if (units == 0) {
                value = String.valueOf(Math.round(displayLux));
            } else {
                value = String.format(Locale.getDefault(), "%.1f", displayLux / 10.7639F);
            }
            float labelWidth = illumLabelPaint.measureText("Illuminance = ");
            float valueWidth = illumValuePaint.measureText(value);
            // The label, value and unit are measured together and centred as one line on
            // illumTextX.
            float halfWidth = (illumLabelPaint.measureText(unit) + labelWidth + valueWidth) * 0.5F;
            canvas.drawText("Illuminance = ", illumTextX - halfWidth, illumTextY, illumLabelPaint);
            canvas.drawText(value, illumTextX - halfWidth + labelWidth, illumTextY, illumValuePaint);
            canvas.drawText(unit, illumTextX - halfWidth + labelWidth + valueWidth, illumTextY, illumLabelPaint);
        }
    }
}
