/*
 * Runs the app's start flow once rather than testing it. It opens the live view on the SSID from
 * the ssid system property, lets its delayed start-up work run, and saves a PNG of the screen. It
 * then taps the settings button, opens SettingActivity from the intent that tap started, saves a
 * PNG of that screen too, and prints every message the camera received.
 */
package com.quarivik.ptwo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quarivik.ptwo.UI.Activity.MonitorActivity;
import com.quarivik.ptwo.UI.Activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start here (README): the live view on the Wi-Fi SSID given as -Dssid, against the camera
 * stand-in on 127.0.0.1, then the settings screen through the live view's button; a screenshot of
 * each under target/, and what the camera received.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        // The property value gets the quotes WifiInfo reports around an SSID.
        MonitorActivity monitor = open("\"" + System.getProperty("ssid", "P-ONE_MAX_CAM") + "\"", MonitorActivity.class);
        waitUntil(() -> !camera.received.isEmpty());
        // Four seconds of looper time pass the 3 s delay before the clock is set; the real sleep
        // gives off-thread replies time to arrive, and the next second of looper time handles
        // them.
        pass(4);
        Thread.sleep(500);
        pass(1);
        screenshot(monitor, "target/monitor.png");
        tap(monitor.findViewById(R.id.btn_setting));
        Intent intent = shadowOf(monitor).getNextStartedActivity();
        // Built from the captured intent, so SettingActivity gets exactly what the live view sent.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        screenshot(settings, "target/settings.png");
        System.out.println("The camera stand-in received:");
        for (String message : camera.received) {
            System.out.println("  " + message);
        }
    }

    /**
     * Draws the decor view into a bitmap of its own size; the native graphics mode makes this
     * produce real pixels, and the target directory must already exist for the write to succeed.
     */
    private static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
