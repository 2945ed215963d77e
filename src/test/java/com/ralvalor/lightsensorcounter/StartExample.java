/*
 * Feeds the started app one light reading at a time, letting it idle after each, then waits for a
 * drawn frame, prints the counter and the displayed illuminance and saves the surface bitmap.
 */
package com.ralvalor.lightsensorcounter;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, with a light sensor, feeds it the readings given as
 * -Dlux=5,1200,5,1200 and writes the screen to target/screen.png. Run by name:
 * mvn -B test -Dtest=StartExample -Dlux=5,1200,5,1200
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {
    @Test
    public void run() throws Exception {
        start();
        // Values are split on commas and trimmed, so "5, 1200" works too; a value that is not a
        // number throws NumberFormatException and fails the test.
        for (String lux : System.getProperty("lux", "5,1200,5,1200").split(",")) {
            send(Float.parseFloat(lux.trim()));
            idle();
        }
        mainFrame();
        System.out.println("Count = " + activity.counterValue);
        System.out.println("Illuminance = " + activity.displayLux + " lux");

        controller.pause();
        // The path is relative to the working directory, and a missing target folder makes
        // FileOutputStream throw.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
