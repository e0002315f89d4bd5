/*
 * Base for the app's Robolectric tests: each test gets a fresh camera and a reset click guard, and
 * helpers fake the phone's Wi-Fi SSID and location mode. The helpers drive the main looper, either
 * until a condition holds or by a set amount of clock time. They also tap views, press dialog
 * buttons and read back toasts, dialog messages and the commands the camera received.
 */
package com.quarivik.ptwo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.quarivik.ptwo.utils.DoubleClickUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

/** What the app's tests share: the camera stand-in, the phone's Wi-Fi and location, waiting and tapping. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CameraStandIn camera;

    @Before
    public void setUpPhoneAndCamera() throws Exception {
        camera = CameraStandIn.start();
        // Puts DoubleClickUtils' private static lastClickTime back to 0 through reflection; the
        // field outlives a test, so a click accepted in an earlier test could otherwise refuse the
        // first tap of this one.
        java.lang.reflect.Field last = DoubleClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        // Location is on by default; a test that needs it off calls setLocation again before
        // opening a screen.
        setLocation(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /**
     * The SSID is passed with its quotes, e.g. "\"HomeWifi\"", in the form WifiInfo reports it.
     */
    protected static void setSsid(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    protected static void setLocation(int mode) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /**
     * Sets the SSID before building, because the screens read the connection while they are
     * created, started and resumed.
     */
    protected static <T extends Activity> T open(String ssid, Class<T> type) {
        setSsid(ssid);
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Runs the main thread's tasks until the condition holds (10 s of real time at most). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is real time, because idling the looper does not advance the wall clock and
        // work off the main thread needs real time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails the test once 10 s have passed without the condition holding.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Lets the main thread's clock run on by the given seconds. */
    protected static void pass(double seconds) {
        // The cast truncates, e.g. 0.1 s becomes 100 ms and 1.0005 s becomes 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Taps a view after the double-tap guard's window, then lets the 1 s reply hand-over run. */
    protected static void tap(View view) {
        // Passing 3 s first puts the click at least MIN_CLICK_INTERVAL (3000 ms) after the
        // previous accepted tap, so the guard does not refuse it.
        pass(3);
        view.performClick();
        pass(1);
    }

    /** Presses a button of the latest alert dialog. */
    protected static void press(int which) {
        // Needs an alert dialog to have been shown; without one the lookup returns null and the
        // call throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog exists or the latest one was dismissed, so pollers can compare it
        // safely with a constant string.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The params of the commands the camera received with this msg_id (and type, if given). */
    protected List<String> sent(int msgId, String type) throws Exception {
        List<String> params = new ArrayList<>();
        // Iterates over a copy, so messages that arrive during the loop do not disturb it.
        for (String text : new ArrayList<>(camera.received)) {
            org.json.JSONObject message = new org.json.JSONObject(text);
            // A missing msg_id counts as 0 and a missing param as an empty string; a null type
            // matches every type, e.g. sent(257, null) counts all 257 messages.
            if (message.optInt("msg_id") == msgId && (type == null || type.equals(message.optString("type")))) {
                params.add(message.optString("param"));
            }
        }
        return params;
    }
}
