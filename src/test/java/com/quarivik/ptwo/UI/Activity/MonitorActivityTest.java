/*
 * Checks MonitorActivity by the SSID it opens on: the MAX SSID uses the command socket and a 4:3
 * player, the LITE SSID uses the SDK and a 16:9 player, and any other SSID shows only the
 * go-connect page. Taps go through tap() so the click guard accepts them. Replies are read back
 * from toasts, view visibility and the messages and settings the camera holds. MAX work runs off
 * the main thread and is polled with waitUntil, while LITE results are asserted directly after
 * each step.
 */
package com.quarivik.ptwo.UI.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.ambarella.streamview.AmbaStreamSource;
import com.ambarella.streamview.AmbaStreamView;
import com.quarivik.ptwo.AppTest;
import com.quarivik.ptwo.R;
import com.quarivik.ptwo.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MonitorActivityTest extends AppTest {
    /**
     * The SSIDs carry the quotes WifiInfo reports, and the screen chooses its model from them.
     */
    private static final String MAX = "\"P-ONE_MAX_01\"";
    private static final String LITE = "\"P-ONE_LITE_01\"";

    private static int visibility(MonitorActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void assertPlayerSize(MonitorActivity a, int num, int den) {
        int width = a.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = a.findViewById(R.id.videoViewFinder).getLayoutParams();
        assertEquals(width, params.width);
        // Height is width times num over den in integer division, e.g. 1080 wide gives 810 for 3:4
        // and 607 for 9:16.
        assertEquals(width * num / den, params.height);
    }

    @Test
    public void opensForMax_connectsSetsClockAndBeats() throws Exception {
        MonitorActivity a = open(MAX, MonitorActivity.class);
        assertEquals(View.VISIBLE, visibility(a, R.id.ll_monitor));
        assertEquals(View.VISIBLE, visibility(a, R.id.ibtn_change_camera));
        assertPlayerSize(a, 3, 4);
        waitUntil(() -> sent(257, null).size() == 1);
        // The clock is not set during the first 3 s after opening.
        assertTrue(sent(2, "camera_clock").isEmpty());
        pass(3);
        waitUntil(() -> sent(2, "camera_clock").size() == 1);
        // The clock value sent is the one the camera now holds.
        assertEquals(sent(2, "camera_clock").get(0), camera.setting("camera_clock"));
        pass(20);
        // After 20 more seconds the camera has received three 17 messages.
        waitUntil(() -> sent(17, null).size() == 3);
    }

    @Test
    public void opensForLite_startsSdkAndReadsTime_untilDestroyed() throws Exception {
        setSsid(LITE);
        ActivityController<MonitorActivity> c = Robolectric.buildActivity(MonitorActivity.class).setup();
        MonitorActivity a = c.get();
        assertEquals(View.GONE, visibility(a, R.id.ibtn_change_camera));
        assertPlayerSize(a, 9, 16);
        // Asserted without waiting, because the SDK path has already sent its messages by the end
        // of setup.
        assertEquals(1, sent(257, null).size());
        assertEquals(sent(2, "camera_clock").get(0), camera.setting("camera_clock"));
        pass(21);
        // Over 21 s the camera clock is read three times.
        assertEquals(3, sent(1, "camera_clock").size());
        c.pause().stop().destroy();
        pass(20);
        // No more reads after destroy shows the repeating read is stopped with the screen.
        assertEquals(3, sent(1, "camera_clock").size());
    }

    @Test
    public void opensForOtherSsid_goConnectOpensWifiSettings() {
        MonitorActivity a = open("\"HomeWifi\"", MonitorActivity.class);
        assertEquals(View.VISIBLE, visibility(a, R.id.rl_goto_connect));
        assertEquals(View.GONE, visibility(a, R.id.ll_monitor));
        tap(a.findViewById(R.id.btn_go_connect));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The other-SSID page neither connects nor sends anything.
        assertTrue(camera.received.isEmpty());
    }

    @Test
    public void locationOff_dialogOpensLocationSettings() {
        setLocation(Settings.Secure.LOCATION_MODE_OFF);
        MonitorActivity a = open(MAX, MonitorActivity.class);
        assertEquals("温馨提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsButtonOpensSettings() {
        MonitorActivity a = open("\"HomeWifi\"", MonitorActivity.class);
        tap(a.findViewById(R.id.btn_setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondTapWithinThreeSecondsIsRefused() {
        MonitorActivity a = open("\"HomeWifi\"", MonitorActivity.class);
        tap(a.findViewById(R.id.btn_go_connect));
        // Takes the first tap's activity off the queue, so the null check below concerns only the
        // second tap.
        shadowOf(a).getNextStartedActivity();
        // Clicking directly, without tap()'s 3 s wait, lands inside the guard's window.
        a.findViewById(R.id.btn_go_connect).performClick();
        assertEquals("操作频繁，请3秒后再试", toast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void type2_recordAndPhotoThroughCommandSocket() throws Exception {
        MonitorActivity a = open(MAX, MonitorActivity.class);
        tap(a.findViewById(R.id.btn_start_session));
        waitUntil(() -> sent(257, null).size() == 2);
        tap(a.findViewById(R.id.iv_start_record));
        assertEquals("操作成功", toast());
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_stop_record));
        assertEquals(View.GONE, visibility(a, R.id.iv_start_record));
        // Starting a recording that is already running fails with a toast and leaves the buttons
        // as they are.
        tap(a.findViewById(R.id.iv_start_record));
        assertEquals("操作失败，请稍后再试", toast());
        tap(a.findViewById(R.id.iv_stop_record));
        assertEquals("操作成功", toast());
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_start_record));
        tap(a.findViewById(R.id.iv_take_photo));
        assertEquals("操作成功", toast());
        // The photo ends up on the camera's card as IMG_1.jpg.
        assertTrue(new File(camera.card, "IMG_1.jpg").isFile());
        tap(a.findViewById(R.id.btn_stop_session));
        assertEquals(" dsfadsf ", toast());
    }

    @Test
    public void type2_microphoneAndCameraSwitch() throws Exception {
        MonitorActivity a = open(MAX, MonitorActivity.class);
        tap(a.findViewById(R.id.iv_no_voice));
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_open_voice));
        assertEquals("on", camera.setting("micphone"));
        tap(a.findViewById(R.id.iv_open_voice));
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_no_voice));
        assertEquals("off", camera.setting("micphone"));
        for (int i = 0; i < 3; i++) {
            tap(a.findViewById(R.id.ibtn_change_camera));
            assertEquals("操作成功", toast());
        }
        // Each switch alternates between the two inputs, starting at vin_0.
        assertArrayEquals(new Object[] {"vin_0", "vin_1", "vin_0"}, sent(2, "camera_switch").toArray());
    }

    @Test
    public void type2_repliesThatAreNotForTheScreenAreDropped() {
        MonitorActivity a = open("\"HomeWifi\"", MonitorActivity.class);
        // Replies with an unhandled msg_id, and text that is not JSON, are dropped without a
        // toast.
        a.transferData("{\"msg_id\":99,\"rval\":0}");
        a.transferData("not json");
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void type1_buttonsThroughSdk() throws Exception {
        MonitorActivity a = open(LITE, MonitorActivity.class);
        tap(a.findViewById(R.id.iv_start_record));
        assertEquals("设置成功", toast());
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_stop_record));
        tap(a.findViewById(R.id.iv_start_record));
        assertEquals("操作失败，请稍后再试", toast());
        tap(a.findViewById(R.id.iv_stop_record));
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_start_record));
        tap(a.findViewById(R.id.iv_take_photo));
        assertEquals("拍照成功", toast());
        tap(a.findViewById(R.id.iv_no_voice));
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_open_voice));
        tap(a.findViewById(R.id.iv_open_voice));
        assertEquals(View.VISIBLE, visibility(a, R.id.iv_no_voice));
        // The SDK path stores the microphone under audio_mic rather than micphone.
        assertEquals("off", camera.setting("audio_mic"));
        // Dropping the camera's connections makes the next SDK call fail.
        camera.reset();
        tap(a.findViewById(R.id.iv_take_photo));
        assertEquals("操作失败，请稍后再试", toast());
    }

    @Test
    public void streamViewFollowsLifecycleAndStopsOnInvalidStream() {
        setSsid(MAX);
        ActivityController<MonitorActivity> c = Robolectric.buildActivity(MonitorActivity.class).setup();
        AmbaStreamView view = c.get().findViewById(R.id.videoViewFinder);
        // The stream view runs while the screen is resumed and stops on pause.
        assertTrue(view.isRunning());
        c.pause();
        assertFalse(view.isRunning());
        c.resume();
        assertTrue(view.isRunning());
        AmbaStreamSource.startWifi("http://bad");
        // An unusable stream address stops the view within 100 ms of looper time.
        pass(0.1);
        assertFalse(view.isRunning());
    }

    @Test
    public void playButtonPlaysTheLiveStream() {
        MonitorActivity a = open(LITE, MonitorActivity.class);
        tap(a.findViewById(R.id.btn_start_play));
        assertTrue(((VideoView) a.findViewById(R.id.video_view)).isPlaying());
    }
}
