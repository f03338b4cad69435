/*
 * Runs the app inside Robolectric as a test method and writes PNG screenshots. It takes one of the
 * launcher, and one of a chosen entry when -Dentry names it. snapshot() first drains the main
 * looper over about a second of real time so background image loads land. It then lays the
 * window's decor view out at a fixed 1080×1920 and draws it into a bitmap written under target/.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The program's start (run.sh): Robolectric is the phone (Phone). Opens the launcher, saves a PNG of it, and when
 * -Dentry=NAME is given, opens that entry of the launcher and saves a PNG of it too. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram
{
    @Test
    public void start() throws Exception
    {
        Phone phone = new Phone();
        Activity dashboard = phone.launcher();
        snapshot(dashboard, "target/launcher.png");

        // Without -Dentry the property defaults to empty, and only the launcher is captured.
        String entry = System.getProperty("entry", "");
        if (!entry.isEmpty())
        {
            // The entry is opened as a user would: by tapping its tile in the launcher.
            Activity screen = phone.open(dashboard, entry);
            // Advances the main looper's clock by two seconds, running delayed tasks the screen
            // scheduled, before pending work is delivered.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            phone.deliver();
            snapshot(screen, "target/" + entry + ".png");
        }
    }

    private static void snapshot(Activity activity, String file) throws Exception
    {
        // Twenty rounds of a 50 ms sleep and a looper idle give worker threads time to post their
        // results.
        for (int i = 0; i < 20; i++)
        {
            // Let background loads (Glide's pictures) reach the main thread.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        // Fixed exact specs make every capture the same size regardless of the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the file throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
