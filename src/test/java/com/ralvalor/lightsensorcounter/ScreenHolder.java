/*
 * A test surface holder whose surface always reports valid and whose canvas draws into one ARGB
 * bitmap, so the app's GraphView can render with nothing else standing behind it. attach builds it
 * at the activity's screen size and installs it as the view's holder. Each lockCanvas starts a
 * fresh record list, the returned canvas appends to it while drawing, and unlockCanvasAndPost
 * publishes that list as the latest frame and counts it. The test thread reads those published
 * fields and polls the counter in nextFrame, so the volatile fields carry frames between the
 * drawing thread and the test.
 */
package com.ralvalor.lightsensorcounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Surface;

import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out: a surface that is valid and draws into a bitmap.
 * Each finished frame keeps the texts, bitmaps and line or dot paints that it drew.
 */
class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    final Bitmap bitmap;
    /**
     * The record of the first frame ever posted; it is set once and never replaced, so later
     * frames cannot overwrite it.
     */
    volatile List<Object> first;
    volatile List<Object> frame = new ArrayList<>();
    volatile int frames;
    /**
     * The record of the frame being drawn, which is published only when it is posted, so a
     * half-drawn frame is never seen in frame.
     */
    private List<Object> drawing;

    ScreenHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A surface's canvas draws bitmaps at their pixel size, with no density scaling.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
    }

    static ScreenHolder attach(MainActivity activity) {
        ScreenHolder holder = new ScreenHolder((int) activity.screenWidth, (int) activity.screenHeight);
        activity.graphView.holder = holder;
        return holder;
    }

    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return true;
        }
    };

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public Canvas lockCanvas() {
        // Each lock gets a new list, and the canvas adds to the local rather than the field, so a
        // frame that is already posted is never appended to again.
        final List<Object> drawn = drawing = new ArrayList<>();
        return new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
                super.drawBitmap(bitmap, left, top, paint);
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // Lines and circles are recorded by their paint only, which lets a test check the
                // colours and styles used without their coordinates.
                drawn.add(paint);
                super.drawLine(startX, startY, stopX, stopY, paint);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add(paint);
                super.drawCircle(cx, cy, radius, paint);
            }
        };
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        if (first == null) first = drawing;
        frame = drawing;
        frames++;
    }

    /**
     * Waits for a frame begun after this call and returns what it drew.
     */
    List<Object> nextFrame() throws InterruptedException {
        int start = frames;
        // The frame counted at the call may have been locked before it, so this waits for two more
        // posts; if frames is 5 on entry, post 6 may be that earlier frame and post 7 is surely
        // begun after the call. After 500 sleeps of 10 ms, about five seconds, it stops waiting
        // and returns whatever frame is latest.
        for (int i = 0; i < 500 && frames < start + 2; i++) {
            Thread.sleep(10);
        }
        return frame;
    }
}
