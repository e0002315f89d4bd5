/*
 * Checks SettingActivity for each model: which rows show, which page each row opens, and what the
 * MAX and LITE actions send and store on the camera. MAX tests first connect the command socket,
 * and LITE tests first start the SDK, as the live view would have. After each confirmation, the
 * test passes clock time so delayed replies are handled before any assertions. The LITE reset ends
 * the process, so that test traps System.exit for the duration of the confirmation.
 */
package com.quarivik.ptwo.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.quarivik.ptwo.AppTest;
import com.quarivik.ptwo.R;
import com.quarivik.ptwo.socket.CommandSocket;
import com.tonmind.ambasdk.AmbaSDK;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;
import java.util.Collections;

public class SettingActivityTest extends AppTest {
    private static final String MAX = "\"P-ONE_MAX_01\"";
    private static final String LITE = "\"P-ONE_LITE_01\"";

    /** Opens the settings the way the app does: on a camera that the live view connected to. */
    private SettingActivity openMax() throws Exception {
        // Waits for the socket's 257, so the screen's commands go over a connection the camera
        // already knows.
        CommandSocket.getInstance().connect();
        waitUntil(() -> sent(257, null).size() == 1);
        return open(MAX, SettingActivity.class);
    }

    private SettingActivity openLite() {
        AmbaSDK.getInstance().startWithIp("192.168.42.1", "192.168.42.2");
        return open(LITE, SettingActivity.class);
    }

    /**
     * Runs 2 s of main-thread time in two steps, so replies handled after the button press show
     * their toasts before any assertions.
     */
    private static void confirm(boolean ok) {
        press(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        pass(1);
        pass(1);
    }

    @Test
    public void opensWithTheRowsOfEachModel() {
        SettingActivity max = open(MAX, SettingActivity.class);
        for (int id : new int[] {R.id.ll_setting_emmc, R.id.ll_setting_wifi, R.id.ll_setting_sensor}) {
            assertEquals(View.VISIBLE, max.findViewById(id).getVisibility());
        }
        SettingActivity lite = open(LITE, SettingActivity.class);
        for (int id : new int[] {R.id.ll_setting_emmc, R.id.ll_setting_wifi, R.id.ll_setting_sensor}) {
            assertEquals(View.GONE, lite.findViewById(id).getVisibility());
        }
        open("\"HomeWifi\"", SettingActivity.class);
        // On any other SSID the settings screen asks for a camera connection.
        assertEquals("请连接记录仪......", toast());
    }

    @Test
    public void rowsOpenTheirPages() {
        SettingActivity a = open(MAX, SettingActivity.class);
        int[] rows = {R.id.ll_setting_wifi, R.id.ll_setting_record, R.id.ll_setting_sound, R.id.ll_setting_sensor, R.id.ll_setting_sdcard};
        Class<?>[] pages = {WlanRenameActivity.class, RecordTimeActivity.class, SoundActivity.class, SensorActivity.class, SdCardInfoActivity.class};
        String[] titles = {"Wi-Fi设置", "录像时长", "声音设置", "传感器设置", "SD卡管理"};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(pages[i].getName(), intent.getComponent().getClassName());
            // Each page is built from the intent its row started, and its title identifies it.
            Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class), intent).setup().get();
            assertEquals(titles[i], page.getTitle().toString());
        }
    }

    @Test
    public void max_emmcSwitchSetsTroubleFile() throws Exception {
        SettingActivity a = openMax();
        ToggleButton emmc = a.findViewById(R.id.switch_button_emmc);
        emmc.setChecked(true);
        // One second of looper time lets the trouble_file setting go out and its reply be handled.
        pass(1);
        assertEquals("open", camera.setting("trouble_file"));
        emmc.setChecked(false);
        pass(1);
        assertEquals("close", camera.setting("trouble_file"));
    }

    @Test
    public void max_factoryResetAndUpgrade() throws Exception {
        SettingActivity a = openMax();
        ((ToggleButton) a.findViewById(R.id.switch_button_emmc)).setChecked(true);
        pass(1);
        a.findViewById(R.id.ll_setting_reset).performClick();
        confirm(true);
        assertEquals("恢复出厂设置成功", toast());
        // A reset puts trouble_file back to close even though it was switched on.
        assertEquals("close", camera.setting("trouble_file"));
        a.findViewById(R.id.ll_update).performClick();
        confirm(true);
        assertEquals("此功能尚未开放", toast());
    }

    @Test
    public void max_versionInfoFromDeviceInfo() throws Exception {
        SettingActivity a = openMax();
        a.findViewById(R.id.ll_version_info).performClick();
        pass(1);
        // The three lines come from the camera's device-info reply.
        assertEquals("DVR系统MCU:P1-HW-V1.0\nDVR系统软件版本:P1-FW-V1.0.0\nDVR系统软件日期:P1-UPD-V1.0", dialogMessage());
    }

    @Test
    public void max_failingRepliesShowTheFailureToasts() {
        SettingActivity a = open(MAX, SettingActivity.class);
        // A negative rval shows a failure toast whose text depends on the msg_id: 2 for a setting,
        // 11 for device info.
        a.transferData("{\"msg_id\":2,\"rval\":-9,\"type\":\"trouble_file\"}");
        assertEquals("设置失败，请稍后再试", toast());
        a.transferData("{\"msg_id\":11,\"rval\":-4}");
        assertEquals("获取信息失败，请稍后再试", toast());
    }

    @Test
    public void lite_factoryResetRestoresAndEndsTheApp() throws Exception {
        SettingActivity a = openLite();
        AmbaSDK.getInstance().startDeviceRecord();
        AmbaSDK.getInstance().settingDeviceItem("audio_mic", "off");
        a.findViewById(R.id.ll_setting_reset).performClick();
        final int[] exit = {-1};
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so installing and restoring the manager work, and
        // checkExit records the status then throws, keeping the test JVM alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit trapped");
            }
        });
        try {
            confirm(true);
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals(0, exit[0]);
        } finally {
            System.setSecurityManager(before);
        }
        // Before ending, the reset sends a 514, a 260 and a 12, and sets audio_mic back to on.
        assertEquals(1, sent(514, null).size());
        assertEquals(1, sent(260, null).size());
        assertEquals(1, sent(12, null).size());
        assertEquals("on", camera.setting("audio_mic"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void lite_cancelledResetResumesRecording_andBackDoesToo() throws Exception {
        SettingActivity a = openLite();
        a.findViewById(R.id.ll_setting_reset).performClick();
        confirm(false);
        // A cancelled reset sends a 513 and a 259 to resume.
        assertEquals(1, sent(513, null).size());
        assertEquals(1, sent(259, null).size());
        a.findViewById(R.id.ib_back).performClick();
        // Going back sends another 259 and closes the screen.
        assertEquals(2, sent(259, null).size());
        assertTrue(a.isFinishing());
    }

    @Test
    public void lite_upgradeAndVersionInfo() throws Exception {
        SettingActivity a = openLite();
        a.findViewById(R.id.ll_update).performClick();
        confirm(true);
        assertEquals("正在执行，请稍后", toast());
        // The upgrade sends an 8 whose param is the firmware file path.
        assertEquals(Collections.singletonList("/AmbaSysFW.bin"), sent(8, null));
        a.findViewById(R.id.ll_version_info).performClick();
        // On LITE the third line comes from the SDK's own value rather than the device-info field
        // used for MAX.
        assertEquals("DVR系统MCU:P1-HW-V1.0\nDVR系统软件版本:P1-FW-V1.0.0\nDVR系统软件日期:2026-08-01", dialogMessage());
    }
}
