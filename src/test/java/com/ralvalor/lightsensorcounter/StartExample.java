package com.ralvalor.lightsensorcounter;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, with a light sensor, feeds it the readings given as
 * -Dlux=5,1200,5,1200 and writes the screen to target/screen.png. Run by name:
 * mvn -B test -Dtest=StartExample -Dlux=5,1200,5,1200
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(light);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        ScreenHolder holder = ScreenHolder.attach(activity);
        controller.start().resume();

        for (String lux : System.getProperty("lux", "5,1200,5,1200").split(",")) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(light).setValues(new float[] {Float.parseFloat(lux.trim())})
                    .setTimestamp(System.nanoTime()).build());
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (activity.graphView.drawThread.isAlive() && activity.showSplash) {
            Thread.sleep(20);
        }
        holder.nextFrame();
        System.out.println("Count = " + activity.counterValue);
        System.out.println("Illuminance = " + activity.displayLux + " lux");

        controller.pause();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
