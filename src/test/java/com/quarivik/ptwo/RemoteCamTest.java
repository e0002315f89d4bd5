/*
 * Drives MonitorActivity through onFragmentAction with numeric action codes against the camera and
 * checks what comes back as toasts, dialogs, started activities and files on camera.card. Every
 * step is asynchronous, so helpers poll with waitUntil. act pairs an action with the msg_id of the
 * reply it expects, and last reads the latest reply through action 71. Most tests first open a
 * session with action 18, and the after-step drops the camera's connections so the next test
 * starts clean.
 */
package com.quarivik.ptwo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.quarivik.ptwo.UI.Activity.MonitorActivity;
import com.quarivik.ptwo.socket.CommandSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

public class RemoteCamTest extends AppTest {
    private MonitorActivity a;

    @Before
    public void openLiveView() {
        // With this SSID the screen does not contact the camera on its own, so a session starts
        // only when a test asks for one.
        a = open("\"HomeWifi\"", MonitorActivity.class);
    }

    @After
    public void dropConnections() throws Exception {
        camera.reset();
        // Gives the dropped connections time to close before the next test opens new ones.
        Thread.sleep(100);
    }

    private void startSession() throws Exception {
        a.onFragmentAction(18, null);
        waitUntil(() -> "< Session Start >".equals(toast()));
    }

    /** Runs an action and waits for the camera's reply to the message it sends. */
    private JSONObject act(int action, Object data, int msgId, Integer... params) throws Exception {
        // Remembering the reply before the action stops an older reply with the same msg_id from
        // satisfying the wait at once, e.g. two act(29, null, 1) calls in a row.
        String before = last();
        a.onFragmentAction(action, data, params);
        waitUntil(() -> !last().equals(before) && new JSONObject(last()).optInt("msg_id") == msgId);
        return new JSONObject(last());
    }

    private String last() {
        // Action 71 toasts the latest reply in brackets; dropping the first and last character
        // turns "[{...}]" into "{...}", which callers parse as JSON.
        a.onFragmentAction(71, null);
        String shown = toast();
        return shown.substring(1, shown.length() - 1);
    }

    private static boolean shown(String message) {
        // Looks through every shown dialog, not only the latest, because a wait dialog opened
        // later would hide the alert.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean waitDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing ProgressDialog counts, so alert dialogs do not count as waiting.
        return dialog != null && dialog.isShowing() && dialog instanceof android.app.ProgressDialog;
    }

    @Test
    public void sessionStartsAndStops_andIsHeldAgainstANewcomer() throws Exception {
        startSession();
        assertFalse(waitDialogShowing());
        // A second connection through CommandSocket sends its own 257 and a 7; the msg_id 1 reply
        // with rval 0 afterwards shows the first session still answers.
        CommandSocket.getInstance().connect();
        waitUntil(() -> sent(257, null).size() == 2 && sent(7, null).size() == 1);
        assertEquals(0, act(29, null, 1).getInt("rval"));
        // Action 19 ends the session, which shows the closing toast.
        a.onFragmentAction(19, null);
        waitUntil(() -> "< !! SessionClosed !! >".equals(toast()));
    }

    @Test
    public void errors_invalidSessionTimeoutLostAndUnreachable() throws Exception {
        // Without a session, action 51 is refused before anything is sent.
        a.onFragmentAction(51, null);
        waitUntil(() -> "Invalid Session! Please start session first!".equals(dialogMessage()));
        startSession();
        // A silent camera never answers, so the reply wait runs out and shows the timeout dialog.
        camera.silent = true;
        a.onFragmentAction(51, null);
        waitUntil(() -> "Timeout! No response from Remote Camera!".equals(dialogMessage()));
        // Resetting drops the open connection, which shows the lost-connection dialog.
        camera.reset();
        waitUntil(() -> "Lost connection with Remote Camera!".equals(dialogMessage()));
        a.onFragmentAction(80, "127.0.0.2");
        a.onFragmentAction(18, null);
        waitUntil(() -> dialogMessage() != null && dialogMessage().startsWith("Cannot connect to the Camera."));
    }

    @Test
    public void cameraCommands_repliesShownByAction71() throws Exception {
        startSession();
        assertEquals(0, act(51, null, 513).getInt("rval"));
        act(53, null, 515);
        act(57, null, 516);
        assertEquals(0, act(52, null, 514).getInt("rval"));
        assertEquals("IMG_1.jpg", act(50, null, 769).getString("param"));
        act(56, null, 770);
        act(49, null, 260);
        assertEquals("idle", act(29, null, 1).getString("param"));
        act(48, null, 259);
        long total = act(27, null, 5).getLong("param");
        // Action 28 answers 2 less than action 27, e.g. 32000 against 31998.
        assertEquals(total - 2, act(28, null, 5).getLong("param"));
        // Actions 44, 45 and 46 all get msg_id 6 replies, with params 3, 1 and 2.
        assertEquals(3, act(44, null, 6).getInt("param"));
        assertEquals(1, act(45, null, 6).getInt("param"));
        assertEquals(2, act(46, null, 6).getInt("param"));
        act(16, null, 13);
        assertEquals("P1-FW-V1.0.0", act(30, null, 11).getString("fw_ver"));
        assertEquals(2, act(22, "micphone", 9).getJSONArray("options").length());
        // The trailing 3 goes through the varargs params, and action 59 reads it back.
        act(58, "optical", 14, 3);
        assertEquals(3, act(59, "optical", 15).getInt("param"));
        act(25, 4000000, 16);
        act(26, null, 261);
        act(82, "AP_SSID=CAM2\n", 1794);
        assertEquals("AP_SSID=CAM2\n", act(81, null, 1795).getString("param"));
        act(83, null, 1796);
        act(84, null, 1797);
        act(85, null, 1793);
        assertEquals(-26, act(40, "/AmbaSysFW.bin", 8).getInt("rval"));
        // Action 20 sends the given JSON text; the msg_id 1 reply carries vin_0.
        assertEquals("vin_0", act(20, "{\"msg_id\":1,\"type\":\"camera_switch\"}", 1).getString("param"));
        a.onFragmentAction(71, null);
        // Without the substring in last(), action 71's toast is the bracketed list of replies.
        assertTrue(toast().startsWith("[{") && toast().endsWith("}]"));
    }

    @Test
    public void settings_waitDialogAndRejectedSetting() throws Exception {
        startSession();
        // The wait dialog shows at once and stays until the settings reply has arrived.
        a.onFragmentAction(21, null);
        assertTrue(waitDialogShowing());
        waitUntil(() -> !waitDialogShowing());
        assertTrue(last().contains("\"video_resolution\""));
        act(23, "micphone=off", 2);
        assertEquals("off", camera.setting("micphone"));
        // A value the camera rejects shows the unsupported-setting dialog instead of changing the
        // setting.
        a.onFragmentAction(23, "micphone=loud");
        waitUntil(() -> "Setting is not support by remote camera !".equals(dialogMessage()));
    }

    @Test
    public void media_listCdPwdInfoAttributeDelete() throws Exception {
        startSession();
        new File(camera.card, "DCIM").mkdir();
        Files.write(new File(camera.card, "DCIM/a.jpg").toPath(), new byte[] {1, 2, 3});
        // The listing runs behind an alert and a wait dialog, so the wait is over once the alert
        // was shown and the wait dialog is gone.
        a.onFragmentAction(33, "-D -S");
        waitUntil(() -> shown("Fetching Directory Info") && !waitDialogShowing());
        assertTrue(new JSONObject(last()).getJSONArray("listing").getJSONObject(0).has("DCIM/"));
        act(32, "DCIM", 1283);
        // Action 32 changed into DCIM, so the working directory reads /DCIM/.
        assertEquals("/DCIM/", act(47, null, 1284).getString("param"));
        assertEquals(3, act(43, "a.jpg", 1025).getInt("size"));
        assertEquals(3, act(37, "a.jpg", 1026).getInt("size"));
        assertEquals(1, act(39, null, 1026).getInt("total_files"));
        a.onFragmentAction(42, "a.jpg");
        waitUntil(() -> "Set_Attribute OK".equals(dialogMessage()));
        // Setting the attribute on a.jpg removes the owner's write permission on the camera's
        // copy.
        assertFalse(Files.getPosixFilePermissions(new File(camera.card, "DCIM/a.jpg").toPath()).contains(PosixFilePermission.OWNER_WRITE));
        act(34, "a.jpg", 1281);
        assertFalse(new File(camera.card, "DCIM/a.jpg").exists());
    }

    @Test
    public void media_downloadPreviewAndVideo() throws Exception {
        startSession();
        byte[] bytes = new byte[50000];
        // Making the last byte 7 ensures a download that misses the final byte fails the
        // comparison.
        bytes[49999] = 7;
        Files.write(new File(camera.card, "v.mp4").toPath(), bytes);
        Files.write(new File(camera.card, "p.jpg").toPath(), new byte[] {9});
        a.onFragmentAction(35, "/v.mp4");
        waitUntil(() -> dialogMessage() != null && dialogMessage().startsWith("Downloaded to "));
        // The local path is the rest of the dialog message after its fixed prefix.
        File local = new File(dialogMessage().substring("Downloaded to ".length()));
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        a.onFragmentAction(36, "/p.jpg");
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals("image/*", viewer.getType());
        assertTrue(new File(viewer.getData().getPath()).isFile());
        a.onFragmentAction(36, "/v.mp4");
        assertEquals("rtsp://127.0.0.1/v.mp4", shadowOf(a).getNextStartedActivity().getDataString());
        // Strict activity checking means no app handles the video intent, so the screen shows its
        // no-player dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.onFragmentAction(36, "/v.mp4");
        assertTrue(dialogMessage().startsWith("You don't have any compatible video player"));
    }

    @Test
    public void media_cancelledDownloadKeepsNothing() throws Exception {
        startSession();
        // 4 << 20 is 4,194,304 bytes, large enough for the download to still be running when
        // cancel is pressed.
        Files.write(new File(camera.card, "big.mp4").toPath(), new byte[4 << 20]);
        a.onFragmentAction(35, "/big.mp4");
        waitUntil(RemoteCamTest::waitDialogShowing);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling sends a 1287, and no partial file is kept in the files directory.
        waitUntil(() -> sent(1287, null).size() == 1);
        assertFalse(new File(a.getFilesDir(), "big.mp4").exists());
    }

    @Test
    public void formatSdCard_okFormatsTheCard() throws Exception {
        startSession();
        Files.write(new File(camera.card, "x.mp4").toPath(), new byte[] {1});
        a.onFragmentAction(38, null);
        // Pressing OK on the confirmation sends a 4, after which the card is empty.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> sent(4, null).size() == 1);
        waitUntil(() -> camera.card.list().length == 0);
    }

    @Test
    public void bluetooth_offOpensSettings_unknownDeviceIsRefused() throws Exception {
        // Action 1 switches to Bluetooth with Wi-Fi, so starting a session checks the adapter
        // first.
        a.onFragmentAction(1, RemoteCam.CONNECTIVITY_BT_WIFI);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        a.onFragmentAction(18, null);
        waitUntil(() -> "Bluetooth is disabled currently. \nPlease turn it on first.".equals(dialogMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        a.onFragmentAction(18, null);
        waitUntil(() -> "Invalid bluetooth device".equals(dialogMessage()));
        // Neither failure reached the camera.
        assertTrue(camera.received.isEmpty());
    }

    @Test
    public void liveStream_startsAndFails() throws Exception {
        // Without a session the live stream cannot start.
        a.onFragmentAction(54, null);
        waitUntil(() -> shown("Cannot connect to LiveView!"));
        startSession();
        a.onFragmentAction(54, null);
        // The stream start is done once the camera has received a second 259 and the wait dialog
        // is gone.
        waitUntil(() -> sent(259, null).size() == 2);
        waitUntil(() -> !waitDialogShowing());
        assertEquals(0, new JSONObject(last()).getInt("rval"));
    }
}
