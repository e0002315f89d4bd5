/*
 * Runs the live camera screen for two camera families and tells them apart by the connected Wi-Fi
 * SSID. onCreate binds the views and starts the stream view. Through getCurrentWifiInfo it then
 * sets FIRMWARE_TYPE and opens one of two links: for type 2 the command socket, with a heartbeat
 * and a clock set; for type 1 the SDK, with a clock set and device-time polling. Button presses in
 * onClick branch on FIRMWARE_TYPE: type 1 calls the SDK and reads its result at once, while type 2
 * sends a socket command and reads the JSON reply through transferData one second later. A
 * RemoteCam handles a wider command set, driven by numbered channel events and fragment actions
 * that onChannelEvent and onFragmentAction map to dialogs and RemoteCam calls.
 */
package com.quarivik.ptwo.UI.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ambarella.streamview.AmbaStreamListener;
import com.ambarella.streamview.AmbaStreamSource;
import com.ambarella.streamview.AmbaStreamView;
import com.quarivik.ptwo.R;
import com.quarivik.ptwo.RemoteCam;
import com.quarivik.ptwo.UI.CustomView.CustomToast;
import com.quarivik.ptwo.connect.IChannelListener;
import com.quarivik.ptwo.connect.IFragmentListener;
import com.quarivik.ptwo.interfaces.ISimpleDataTransfer;
import com.quarivik.ptwo.socket.CommandSocket;
import com.quarivik.ptwo.utils.DoubleClickUtils;
import com.quarivik.ptwo.widget.MediaController;
import com.quarivik.ptwo.widget.VideoView;
import com.tonmind.ambasdk.AmbaSDK;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Hosts the preview surface and its controls, and is the listener for socket replies, view clicks,
 * RemoteCam channel events, fragment actions and stream-state changes. Shared UI state is kept in
 * fields so that replies arriving later can update the same icons the click handler works with,
 * and the dialog helpers replace one another through dismissDialog.
 */
public class MonitorActivity extends BaseActivity implements ISimpleDataTransfer, View.OnClickListener, IChannelListener, IFragmentListener, AmbaStreamListener {
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Name of the file being fetched from the camera. Fragment action 35 sets it, cancelGetFile
     * receives it if the download dialog is cancelled, and it is cleared once a non-preview
     * download finishes.
     */
    private String mGetFileName;
    /**
     * Name shown in the upload-finished alert and passed to cancelPutFile when the upload dialog
     * is cancelled; it is cleared after the upload completes.
     */
    private String mPutFileName;
    /**
     * True while a .jpg is being fetched for viewing rather than saving. It picks the
     * progress-dialog title and makes the finished file open in an image viewer instead of an
     * alert, and is reset once that viewer is started.
     */
    private boolean mIsPreview;
    /**
     * Last value reported by a session start or close event: positive after a successful start,
     * zero after a successful close.
     */
    private int mSessionId;

    // Bluetooth
    static final String KEY_SELECTED_BT_DEVICE_NAME = "selected_bt_device_name";
    static final String KEY_SELECTED_BT_DEVICE_ADDR = "selected_bt_device_addr";
    // Selected module
    static final String KEY_SELECTED_MODULE = "selected_module";
    // Connectivity type
    static final String KEY_CONNECTIVITY_TYPE = "connectivity_type";
    /**
     * Connectivity mode received through fragment action 1 and handed to RemoteCam after a reset.
     */
    private int mConnectivityType;

    private static final int REQUEST_CODE_UPLOAD = 6384;
    /**
     * Request code for the Wi-Fi settings screen opened by fragment action 5.
     */
    private static final int REQUEST_CODE_WIFI_SETTINGS = 6385;

    private static final String TAG = MonitorActivity.class.getSimpleName() + "::";

    //  Video
    private VideoView mVideoView;
    private AmbaStreamView mAmbaVideo;
    private String mVideoPath;
    private MediaController mMediaController;

    /* Utilities */
    private RemoteCam mRemoteCam;

    private RelativeLayout  rl_videoViewFinder;
    private Button          btn_start_session;
    private Button          btn_start_play;
    private Button          btn_stop_session;
    private ImageView       iv_no_voice;
    private ImageView       iv_open_voice;
    private ImageView       iv_start_record;
    private ImageView       iv_stop_record;
    private ImageView       iv_take_photo;
    private ImageButton     ibtn_change_camera;

    /**
     * Which mic change is pending: -1 before any press, 0 after a switch-on press or a camera
     * change, 1 after a switch-off press. transferData checks only the reply's type and rval, so
     * it reads this field to pick which mic icon to show.
     */
    private int             status              = -1;
    /**
     * Camera input sent with the next switch press; onClick flips it after each send.
     */
    private String          cameraType          = "vin_0";

    private LinearLayout    ll_monitor;
    private RelativeLayout  rl_goto_connect;
    private Button          btn_go_connect;

    /**
     * Camera family chosen from the SSID: 1 uses the SDK calls and 2 uses the command socket. It
     * decides the player's aspect ratio and which branch of onClick runs; with any other value
     * onClick skips the camera buttons.
     */
    public int              FIRMWARE_TYPE       = 1;
    private AmbaSDK         mSDK                = null;
    /**
     * Pixel height of the system status bar, or -1 if the system dimension was not found.
     */
    public int              statusBarHeight     = -1;

    /**
     * Toggled by ambaVideoPlay, which starts the stream only on calls made while this is false.
     */
    public boolean          startWifiTag        = false;

    /**
     * Set in onCreate. setCameraClock sends through this reference, while the other paths call
     * CommandSocket.getInstance() directly.
     */
    private CommandSocket commandSocket         = null;
    private boolean         startWithIPTag = false; // 记录 Lite 摄像头是否按照 WiFi IP 启动过
    private final Handler   mRepeatHandler      = new Handler(); // 心跳和读取设备时间，销毁时移除

    /**
     * Order matters here. initView must bind the views before getCurrentWifiInfo and setPlayerSize
     * touch them, ambaVideoPlay must configure the GL surface before starting it, and the
     * status-bar height must be read before setStatusBar sizes the spacer with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_monitor);

        getStatusBarHeight();
        setStatusBar();

        initView();

        commandSocket = CommandSocket.getInstance();

        mVideoPath = "rtsp://192.168.42.1/live";

        mSDK = AmbaSDK.getInstance();

        ambaVideoPlay();

        getCurrentWifiInfo();

        // init remote cam
        mRemoteCam = new RemoteCam(this);
        // The query-session flag starts on; fragment actions 74 and 73 turn it off and on again.
        mRemoteCam.setQuerySessionFlag(true);
    }

    /**
     * Runs on every return to the screen. It prompts for location if it is off, restarts the
     * stream view that onPause stopped, and re-checks the SSID so that either the monitor panel or
     * the connect prompt matches the current network.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The check repeats on each resume, so the toast and the dialog reappear until location is
        // turned on.
        if (!isLocationEnabled()) {
            CustomToast.show(this, "为保证正常使用请打开位置信息(GPS)", Toast.LENGTH_SHORT);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage("为保证正常使用请打开位置信息(GPS)");
            builder.setPositiveButton("前往",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 使用intent调用系统提供的相应Activity
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 0 is used for the location settings screen.
                            startActivityForResult(intent, 0);
                        }
                    });
            // Cancel only closes the dialog; the stream view is still started below.
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
        }

        mAmbaVideo.start();

        ifHide();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with mAmbaVideo.start() in onResume, so the surface stops rendering while the
        // screen is hidden.
        mAmbaVideo.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the heartbeat or time-polling task. Each task re-posts itself, so without this
        // it would keep firing after the activity is destroyed.
        mRepeatHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Re-reads the SSID and sets FIRMWARE_TYPE and which panel is visible, without opening any
     * connection. contains() is used, so the quotes Android puts around the SSID do not affect the
     * match. For any other network, FIRMWARE_TYPE keeps its previous value and the connect prompt
     * is shown.
     */
    private void ifHide() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null) {
            if (wifiInfo.getSSID().contains("P-ONE_MAX_")) {
                FIRMWARE_TYPE = 2;
                rl_goto_connect.setVisibility(View.GONE);
                ll_monitor.setVisibility(View.VISIBLE);
            } else if (wifiInfo.getSSID().contains("P-ONE_LITE_")) {
                FIRMWARE_TYPE = 1;
                ll_monitor.setVisibility(View.VISIBLE);
                rl_goto_connect.setVisibility(View.GONE);
            } else {
                ll_monitor.setVisibility(View.GONE);
                rl_goto_connect.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Reports location as on unless the system says it is off. From KitKat the global
     * LOCATION_MODE is read and a missing setting counts as off; before KitKat, any non-empty list
     * of allowed providers counts as on.
     */
    public boolean isLocationEnabled(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else{
            String locationProvider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProvider);
        }
    }

    /**
     * Called once from onCreate. It picks the camera family from the SSID, opens that family's
     * link, starts the clock set and the repeating task, and then sizes the player. ifHide repeats
     * only the SSID check and panel choice on each resume.
     */
    private void getCurrentWifiInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null) {
            if (wifiInfo.getSSID().contains("P-ONE_MAX_")) {
                FIRMWARE_TYPE = 2;
                rl_goto_connect.setVisibility(View.GONE);
                //todo Sockt一开始就建立，一直保持着连接吗？
                CommandSocket.getInstance().connect();

                // Runs on the main thread's queue 3000 ms after connect() is called.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCameraClock();
                    }
                }, 3000);

                // Only this family shows the camera switch button; the other branch hides it.
                ibtn_change_camera.setVisibility(View.VISIBLE);

                // 每隔约10秒发送一次心跳
                mRepeatHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-posting itself first makes this repeat every 9999 ms until onDestroy
                        // removes it. The first tick comes 50 ms after scheduling.
                        mRepeatHandler.postDelayed(this, 9999);
                        CommandSocket.getInstance().sendHeartbeat();
                    }
                }, 50);
            } else if (wifiInfo.getSSID().contains("P-ONE_LITE_")) {
                FIRMWARE_TYPE = 1;
                rl_goto_connect.setVisibility(View.GONE);

                // Starts the SDK on the camera's fixed address pair before any of the SDK calls
                // below.
                AmbaSDK.getInstance().startWithIp("192.168.42.1", "192.168.42.2");
                startWithIPTag = true;

                ibtn_change_camera.setVisibility(View.GONE);

                // 每隔约10秒读取一次设备时间
                mRepeatHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRepeatHandler.postDelayed(this, 9999);
                        getDeviceTime();

                    }
                }, 50);

                // 设置摄像头时间
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String time = formatter.format(curDate);
                // The time string has a four-digit year and a 24-hour clock in the device's
                // default time zone, the same format setCameraClock sends over the socket.
                mSDK.settingDeviceTime(time);
            } else {
                // Neither SSID matched, so the connect prompt is shown and FIRMWARE_TYPE keeps its
                // current value, which is 1 unless something set it earlier.
                rl_goto_connect.setVisibility(View.VISIBLE);
            }
        }

        // Runs even when wifiInfo is null, so the player always gets a size from whatever
        // FIRMWARE_TYPE holds.
        setPlayerSize();
    }

    /**
     * Only logs the SDK's camera_clock reading; nothing else uses the value.
     */
    private void getDeviceTime() {
        Log.d("GHB单录 获取设备时间 = ", "" + mSDK.getSettingItem("camera_clock"));
    }

    /**
     * Formats the current local time as year-month-day with a 24-hour clock and sends it over the
     * command socket.
     */
    private void setCameraClock() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String time = formatter.format(curDate);
        commandSocket.setCameraClock(time);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. An id of 0 means it was not
     * found, and statusBarHeight then stays at -1.
     */
    private void getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * From KitKat the status bar is made translucent, and the title_view spacer is given the bar's
     * height so the content starts below it. If the height lookup failed, the spacer gets -1,
     * which LayoutParams reads as MATCH_PARENT.
     */
    private void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.title_view).setVisibility(View.VISIBLE);
            findViewById(R.id.title_view).getLayoutParams().height = statusBarHeight;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Gives the stream view the full screen width and a height set by FIRMWARE_TYPE: 16:9 for type
     * 1, 4:3 for type 2. For a 1080-pixel width, type 1 gives 1080*9/16 = 607 (integer division
     * drops the .5) and type 2 gives 1080*3/4 = 810. Any other type keeps the layout's height.
     */
    private void setPlayerSize() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 屏幕宽度（像素）

        ViewGroup.LayoutParams params = mAmbaVideo.getLayoutParams();

        if (FIRMWARE_TYPE == 1) {
            params.height = width * 9 / 16;
        } else if (FIRMWARE_TYPE == 2) {
            params.height = width * 3 / 4;
        }

        params.width = width;
        mAmbaVideo.setLayoutParams(params);
    }

    /**
     * Binds the views and routes every button through onClick; it must run before any method that
     * touches these fields.
     */
    private void initView() {
        mVideoView =                findViewById(R.id.video_view);
        rl_videoViewFinder =        findViewById(R.id.rl_videoViewFinder);
        mAmbaVideo =                findViewById(R.id.videoViewFinder);
        btn_start_session =         findViewById(R.id.btn_start_session);
        btn_start_play =            findViewById(R.id.btn_start_play);
        btn_stop_session =          findViewById(R.id.btn_stop_session);
        iv_no_voice =               findViewById(R.id.iv_no_voice);
        iv_open_voice =             findViewById(R.id.iv_open_voice);
        iv_start_record =           findViewById(R.id.iv_start_record);
        iv_stop_record =            findViewById(R.id.iv_stop_record);
        iv_take_photo =             findViewById(R.id.iv_take_photo);
        ibtn_change_camera =        findViewById(R.id.ibtn_change_camera);
        btn_start_session.setOnClickListener(this);
        btn_start_play.setOnClickListener(this);
        btn_stop_session.setOnClickListener(this);
        iv_no_voice.setOnClickListener(this);
        iv_open_voice.setOnClickListener(this);
        iv_start_record.setOnClickListener(this);
        iv_stop_record.setOnClickListener(this);
        iv_take_photo.setOnClickListener(this);
        ibtn_change_camera.setOnClickListener(this);

        ll_monitor =                findViewById(R.id.ll_monitor);
        rl_goto_connect =           findViewById(R.id.rl_goto_connect);
        btn_go_connect =            findViewById(R.id.btn_go_connect);
        btn_go_connect.setOnClickListener(this);
        // The settings button has no field; onClick matches it by id.
        findViewById(R.id.btn_setting).setOnClickListener(this);
    }

    /**
     * 播放视频
     */
    public void livePlay() {
        // Loads the player's native libraries once before any player use, then plays mVideoPath in
        // mVideoView. The controller is attached while the path is set and playback starts, then
        // detached at the end.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoPath(mVideoPath);
        mVideoView.requestFocus();
        mVideoView.start();
        mVideoView.setMediaController(null);
    }


    /**
     * Registers this activity as the stream listener so playback states reach onStreamViewEvent,
     * then sets up the GL surface. The GLES 2 context version and the renderer density are set
     * before start(), because a GLSurfaceView needs its context version before rendering begins.
     */
    public void ambaVideoPlay() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        AmbaStreamSource.setListener(this);
        mAmbaVideo.setEGLContextClientVersion(2);
        mAmbaVideo.setRendererDensity(metric.density);

        try {
            // startWifi runs only when startWifiTag is false, and the next call just clears the
            // flag, so successive calls alternate between starting and not starting. If startWifi
            // throws, the exception is logged, the flag stays false and the surface is still
            // started.
            if (!startWifiTag) {
                AmbaStreamSource.startWifi("rtsp://192.168.42.1/live");
                startWifiTag = true;
            } else {
                startWifiTag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Draws a frame only when the view requests one, not continuously.
        mAmbaVideo.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mAmbaVideo.start();
        mAmbaVideo.setKeepScreenOn(true);
    }

    /**
     * Rejects presses that DoubleClickUtils flags as too fast, then handles the camera buttons by
     * FIRMWARE_TYPE. The checks at the end for connect, play and settings run whatever the type.
     */
    @Override
    public void onClick(View v) {
        if (DoubleClickUtils.isFastDoubleClick()) {
            CustomToast.show(MonitorActivity.this, "操作频繁，请3秒后再试", Toast.LENGTH_SHORT);
            return;
        }

        // Type 1: each SDK call returns a code at once. The code is turned into a string with "" +
        // and only "0" counts as success, so the icons change only on success.
        if (FIRMWARE_TYPE == 1) {
            switch (v.getId()) {
                case R.id.btn_start_session:
                    //todo 需要移除界面
                    Log.d("GHB_LOW", "Click connect !");
                    break;

                case R.id.iv_start_record:
                    String start_result = "" + mSDK.startDeviceRecord();
                    Log.d("GHB", "Click stop record !");

                    // Success swaps the record icons, so the next press lands on the visible stop
                    // icon.
                    if (start_result.equals("0")) {
                        iv_start_record.setVisibility(View.GONE);
                        iv_stop_record.setVisibility(View.VISIBLE);
                        CustomToast.show(MonitorActivity.this, "设置成功", Toast.LENGTH_SHORT);
                    } else {
                        CustomToast.show(MonitorActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT);
                    }
                    Log.d("GHB 单录", "Click stop record ! result = " + start_result);
                    break;

                case R.id.iv_stop_record:
                    String stop_result = "" + mSDK.stopDeviceRecord();
                    Log.d("GHB", "Click start record !");

                    if (stop_result.equals("0")) {
                        iv_start_record.setVisibility(View.VISIBLE);
                        iv_stop_record.setVisibility(View.GONE);
                        CustomToast.show(MonitorActivity.this, "设置成功", Toast.LENGTH_SHORT);
                    } else {
                        CustomToast.show(MonitorActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT);
                    }
                    Log.d("GHB 单录", "Click start record ! result = " + stop_result);
                    break;

                case R.id.iv_take_photo:
                    // 快门
                    Log.d("GHB", "Click take photo !");
                    String photo_result = "" + mSDK.deviceTakePhoto();

                    // As with record and microphone, only "0" counts as success.
                    if (photo_result.equals("0")) {
                        CustomToast.show(MonitorActivity.this, "拍照成功", Toast.LENGTH_SHORT);
                    } else {
                        CustomToast.show(MonitorActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT);
                    }
                    Log.d("GHB 单录", "Take photo ! result =" + photo_result);
                    break;

                case R.id.iv_no_voice:
                    status = 0;
                    Log.d("GHB", "Click open voice !");
                    String open_voice_result = "" + mSDK.settingDeviceItem("audio_mic", "on");

                    if (open_voice_result.equals("0")) {
                        iv_no_voice.setVisibility(View.GONE);
                        iv_open_voice.setVisibility(View.VISIBLE);
                        CustomToast.show(MonitorActivity.this, "设置成功", Toast.LENGTH_SHORT);
                    } else {
                        CustomToast.show(MonitorActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT);
                    }
                    Log.d("GHB 单录", "Click open voice ! result =" + open_voice_result);
                    break;

                case R.id.iv_open_voice:
                    status = 1;
                    Log.d("GHB", "Click close voice !");
                    String close_voice_result = "" + mSDK.settingDeviceItem("audio_mic", "off");

                    if (close_voice_result.equals("0")) {
                        iv_no_voice.setVisibility(View.VISIBLE);
                        iv_open_voice.setVisibility(View.GONE);

                        CustomToast.show(MonitorActivity.this, "设置成功", Toast.LENGTH_SHORT);
                    } else {
                        CustomToast.show(MonitorActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT);
                    }
                    Log.d("GHB 单录", "Click close voice ! result =" + close_voice_result);
                    break;

                default:
                    break;
            }
        } else if (FIRMWARE_TYPE == 2) {
            switch (v.getId()) {
                case R.id.btn_start_session:
                    Log.d("GHB", "Click connect !");
                    CommandSocket.getInstance().connect();
                    break;

                case R.id.btn_stop_session:
                    Toast.makeText(MonitorActivity.this, " dsfadsf ", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.iv_start_record:
                    Log.d("GHB", "Click record !");
                    // The icons stay as they are here; transferData's 513 branch swaps them when
                    // the reply is read.
                    CommandSocket.getInstance().recordStart();
                    CommandSocket.getInstance().setDataCallBack(this);

                    /*----------------1秒后处理返回数据--------------*/
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                    break;

                case R.id.iv_stop_record:
                    Log.d("GHB", "Click record stop!");
                    // transferData's 514 branch swaps the icons back when the reply is read.
                    CommandSocket.getInstance().recordStop();
                    CommandSocket.getInstance().setDataCallBack(this);

                    /*----------------1秒后处理返回数据--------------*/
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                    break;

                case R.id.iv_take_photo:
                    Log.d("GHB", "Click take photo !");
                    // No icon changes for a photo; transferData's 769 branch shows the result
                    // toast.
                    CommandSocket.getInstance().takePhoto();
                    CommandSocket.getInstance().setDataCallBack(this);

                    /*----------------1秒后处理返回数据--------------*/
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                    break;

                case R.id.ibtn_change_camera:
                    Log.d("GHB", "Click change camera !");

                    // Sets status to 0, so a later micphone reply is read as switch-on. cameraType
                    // is sent before the flip below, so each press sends the value shown before
                    // that press.
                    status = 0;
                    CommandSocket.getInstance().changeCamera(cameraType);
                    CommandSocket.getInstance().setDataCallBack(this);

                    /*----------------1秒后处理返回数据--------------*/
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                    // The presses alternate: "vin_0" first, then "vin_1", then "vin_0" again.
                    cameraType = cameraType.equals("vin_0") ? "vin_1" : "vin_0";
                    break;

                case R.id.iv_no_voice:
                    Log.d("GHB", "Click close voice !");

                    // status 0 tells transferData that the pending micphone reply is for switching
                    // the mic on.
                    status = 0;
                    CommandSocket.getInstance().setMicphone("on");
                    CommandSocket.getInstance().setDataCallBack(this);

                    /*----------------1秒后处理返回数据--------------*/
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                    break;

                case R.id.iv_open_voice:
                    Log.d("GHB", "Click open voice !");

                    // status 1 tells transferData to show the muted icon when the reply succeeds.
                    status = 1;
                    CommandSocket.getInstance().setMicphone("off");
                    CommandSocket.getInstance().setDataCallBack(this);

                    /*----------------1秒后处理返回数据--------------*/
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                    break;

                default:
                    break;
            }
        }

        // These ids are checked after the family branches, so they work even when no camera family
        // matched.
        if (v.getId() == R.id.btn_go_connect) {
            gotoWifiSetting();
        }
        if (v.getId() == R.id.btn_start_play) {
            livePlay();
        }
        if (v.getId() == R.id.btn_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    /**
     * Opens the system Wi-Fi settings screen with two extras requesting the button bar and moving
     * on after a connection.
     */
    private void gotoWifiSetting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("wifi_enable_next_on_connect", true);
        startActivity(intent);
    }

    /*-------------------------- Channel Event methods --------------------------
     *
     * Dispatches a channel event on the UI thread by its category
     * (command, data or stream channel).
     *
     *------------------------------------------------------------------------*/
    @Override
    public void onChannelEvent(final int type, final Object param, final String... args) {
        // Handling runs on the UI thread through runOnUiThread, so callers on any thread can post
        // events that end up touching dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The mask clears the low 8 bits and the sign bit to get the category: 36 &
                // 0x7FFFFF00 = 0 (command), 513 gives 512 (data), 1026 gives 1024 (stream). Error
                // codes 128 to 134 also give 0, so they reach handleCmdChannelEvent; any other
                // category, such as 256, is dropped.
                int cat = type & 0x7FFFFF00;
                switch (cat) {
                    case 0:
                        handleCmdChannelEvent(type, param, args);
                        break;
                    case 512:
                        handleDataChannelEvent(type, param);
                        break;
                    case 1024:
                        handleStreamChannelEvent(type, param);
                        break;
                }
            }
        });
    }

    /**
     * Types from 80 up are errors and go to handleCmdChannelError, which handles 128 to 134, so
     * types from 80 to 127 are ignored. Lower types map to wait dialogs, alerts or RemoteCam
     * calls, and unlisted ones do nothing.
     */
    private void handleCmdChannelEvent(int type, Object param, String... args) {
        if (type >= 80) {
            handleCmdChannelError(type, param);
            return;
        }
        switch (type) {
            case 32:
                showWaitDialog("Connecting to Remote Camera");
                break;
            case 4:
                showAlertDialog("Warning", (String) param);
                break;
            case 33:
                showWaitDialog("Fetching Directory Info");
                break;
            case 34:
                showWaitDialog("Waking up the Remote Camera");
                break;
            case 3:
                mRemoteCam.debugLastCmdResponse((String) param);
                break;
            case 5:
                dismissDialog();
                break;
            case 40:
                mRemoteCam.actionQuerySessionHolder();
                break;
            case 36:
                // param is an int result, where 0 means the attribute was set.
                showAlertDialog("Info", ((int) param == 0) ? "Set_Attribute OK" : "Set_Attribute failed");
                break;
            case 35:
                dismissDialog();
                break;
            case 23:
                // A positive id means the session started. Zero or a negative value is reported as
                // a failure but is still stored.
                mSessionId = (int) param;
                if (mSessionId > 0) {
                    Toast.makeText(getApplicationContext(), "< Session Start >", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "< Session Start fail >", Toast.LENGTH_SHORT).show();
                }
                break;
            case 24:
                // For a close, 0 means success; any other value is stored and shows the failure
                // toast.
                mSessionId = (int) param;
                if (mSessionId != 0) {
                    Toast.makeText(getApplicationContext(), "< !! SessionClose:FAIL !! >", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "< !! SessionClosed !! >", Toast.LENGTH_SHORT).show();
                    mSessionId = 0;
                }
                break;

            case 13:
                dismissDialog();
                break;
            case 10:
                // param is the parsed reply. A negative rval shows the not-supported warning, and
                // a reply without rval is only logged.
                JSONObject json = (JSONObject) param;
                try {
                    if (json.getInt("rval") < 0) {
                        showAlertDialog("Warning", "Setting is not support by remote camera !");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Drives the download and upload progress dialogs. The progress events 513 and 516 set the bar
     * on mProgressDialog, whose maximum is 100, so param is read as a percentage; the start events
     * 512 and 515 must create that dialog first.
     */
    private void handleDataChannelEvent(int type, Object param) {
        switch (type) {
            case 512:
                showProgressDialog(
                        mIsPreview ? "Please wait ..." : "Downloading ,,,",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel uses mGetFileName, which fragment action 35 sets; a
                                // preview started by action 36 leaves it unchanged.
                                mRemoteCam.cancelGetFile(mGetFileName);
                            }
                        });
                break;
            case 513:
                mProgressDialog.setProgress((int) param);
                break;
            case 514:
                String url = (String) param;
                if (!mIsPreview) {
                    showAlertDialog("Info", "Downloaded to " + url);
                    mGetFileName = null;
                } else {
                    dismissDialog();
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.parse("file://" + url), "image/*");
                    startActivity(it);
                    mIsPreview = false;
                }
                break;
            case 515:
                showProgressDialog(
                        "Uploading...",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mRemoteCam.cancelPutFile(mPutFileName);
                            }
                        });
                break;
            case 516:
                mProgressDialog.setProgress((int) param);
                break;
            case 517:
                showAlertDialog("Info", "Uploaded to " + mPutFileName);
                mPutFileName = null;
                break;
            case 518:
                showWaitDialog("Calculating MD5");
                break;
        }
    }

    /**
     * 1024 shows a buffering wait dialog that 1025 dismisses; 1026 stops the live stream before
     * reporting the failure.
     */
    private void handleStreamChannelEvent(int type, Object param) {
        switch (type) {
            case 1024:
                showWaitDialog("Buffering...");
                break;
            case 1026:
                mRemoteCam.stopLiveStream();
                showAlertDialog("Error", "Cannot connect to LiveView!");
                break;
            case 1025:
                dismissDialog();
                break;
        }
    }

    /**
     * Maps error codes to alerts. 131 opens the Bluetooth prompt instead, 132 also resets
     * RemoteCam, and codes not listed are ignored.
     */
    private void handleCmdChannelError(int type, Object param) {
        switch (type) {
            case 129:
                showAlertDialog("Error", "Invalid Session! Please start session first!");
                break;
            case 128:
                showAlertDialog("Error", "Timeout! No response from Remote Camera!");
                break;
            case 130:
                showAlertDialog("Error", "Invalid bluetooth device");
                break;
            case 131:
                startBluetoothSettings();
                break;
            case 132:
                showAlertDialog("Error", "Lost connection with Remote Camera!");
                resetRemoteCamera();
                break;
            case 133:
                showAlertDialog("Error", "Cannot wakeup the Remote Camera");
                break;
            case 134:
                showAlertDialog("Error", "Cannot connect to the Camera. \nPlease make sure the selected camera is on. \nIf problem persists, please reboot both camera and this device.");
                break;
        }
    }

    /**
     * Turns numbered actions from fragments into RemoteCam calls, dialogs or settings screens.
     * data carries the string or int argument for actions that need one and is cast without
     * checks, so its type must match the action. The listed no-op codes and any unlisted codes do
     * nothing.
     */
    @Override
    public void onFragmentAction(int action, Object data, Integer... params) {
        switch (action) {
            case 2:
            case 3:
            case 6:
            case 7:
                break;
            case 5:
                startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
                break;
            case 4:
                break;
            case 1:
                // data must be an Integer, and the camera is reset before the new mode is applied.
                mConnectivityType = (int) data;
                resetRemoteCamera();
                mRemoteCam.setConnectivity(mConnectivityType);
                break;
            case 31:
                mRemoteCam.closeBLEConnection();
                break;
            case 81:
                mRemoteCam.getWifiSettings();
                break;
            case 82:
                mRemoteCam.setWifiSettings((String) data);
                break;
            case 19:
                mRemoteCam.stopSession();
                break;
            case 38:
                // Formatting runs only after the user confirms; Cancel closes the dialog without
                // calling RemoteCam.
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Are you sure to format SD card?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mRemoteCam.formatSD();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                break;
            case 32:
                mRemoteCam.changeFolder((String) data);
                break;
            case 51:
                mRemoteCam.startRecord();
                break;
            case 52:
                mRemoteCam.stopRecord();
                break;
            case 53:
                mRemoteCam.getRecordTime();
                break;
            case 50:
                mRemoteCam.takePhoto();
                break;
            case 56:
                mRemoteCam.stopPhoto();
                break;
            case 54:
                mRemoteCam.startLiveStream();
                break;
            case 55:
                mRemoteCam.stopLiveStream();
                break;
            case 48:
                mRemoteCam.startVF();
                break;
            case 49:
                mRemoteCam.stopVF();
                break;
            case 29:
                mRemoteCam.appStatus();
                break;
            case 27:
                mRemoteCam.getTotalDiskSpace();
                break;
            case 28:
                mRemoteCam.getTotalFreeSpace();
                break;
            case 44:
                mRemoteCam.getTotalFileCount();
                break;
            case 45:
                mRemoteCam.getAllPhotoFilesCount();
                break;
            case 46:
                mRemoteCam.getAllVideoFilesCount();
                break;
            case 43:
                mRemoteCam.getThumb((String) data);
                break;
            case 20:
                mRemoteCam.sendCommand((String) data);
                break;
            case 33:
                mRemoteCam.listDir((String) data);
                break;
            case 36:
                String path = (String) data;
                // The check is case-sensitive: only a lower-case .jpg suffix is fetched for
                // preview. Every other path, including .JPG, is streamed as video/mp4 to an
                // external player.
                if (path.endsWith(".jpg")) {
                    mIsPreview = true;
                    mRemoteCam.getFile(path);
                } else {
                    // video
                    String streamUrl = mRemoteCam.streamFile(path);
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.parse(streamUrl), "video/mp4");
                    // If no installed app handles the stream intent, the exception is caught and a
                    // warning dialog is shown instead.
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        new AlertDialog.Builder(this)
                                .setTitle("Warning")
                                .setMessage("You don't have any compatible video player installed in your device. Please install one (such as RTSP player) first.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
                break;
            case 34:
                mRemoteCam.deleteFile((String) data);
                break;
            case 35:
                // Stored so that the progress dialog's Cancel button and the finish event can
                // refer to this file.
                mGetFileName = (String) data;
                mRemoteCam.getFile(mGetFileName);
                break;
            case 17:
                mRemoteCam.getAllSettings();
                break;
            case 21:
                showWaitDialog("Fetching Settings Info");
                // Same fetch as action 17, but with a wait dialog that action 24 dismisses.
                mRemoteCam.getAllSettings();
                break;
            case 23:
                mRemoteCam.setSetting((String) data);
                break;
            case 22:
                mRemoteCam.getSettingOptions((String) data);
                break;
            case 24:
                dismissDialog();
                break;
            case 40:
                mRemoteCam.burnFW((String) data);
                break;
            case 16:
                mRemoteCam.getBatteryLevel();
                break;
            case 37:
                mRemoteCam.getInfo((String) data);
                break;
            case 39:
                mRemoteCam.getMediaInfo();
                break;
            case 57:
                mRemoteCam.forceSplit();
                break;
            case 41:
                mRemoteCam.setMediaAttribute((String) data, 0);
                break;
            case 42:
                mRemoteCam.setMediaAttribute((String) data, 1);
                break;
            case 30:
                mRemoteCam.getDeviceInfo();
                break;
            case 18:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // The retry timeout is stored as a string preference with a default of "10" and
                // must parse as an integer. Both settings are copied into RemoteCam before
                // startSession so the session uses them.
                mRemoteCam.ble_connection_timeout = Integer.parseInt(sp.getString("ble_connection_retry_timeout", "10"));
                mRemoteCam.gatt_autoConnect_flag = sp.getBoolean("ble_gatt_auto_reconnect_checkbox", false);
                mRemoteCam.startSession();
                break;
// 获取当前目录工作路径
            case 47:
                mRemoteCam.getPWD();
                break;
// 变焦
            case 58:
                // params[0] carries the zoom value and must be supplied with this action.
                mRemoteCam.setZoom((String) data, (int) params[0]);
                break;
            case 59:
                mRemoteCam.getZoomInfo((String) data);
                break;
            case 74:
                mRemoteCam.setQuerySessionFlag(false);
                break;
            case 73:
                mRemoteCam.setQuerySessionFlag(true);
                break;
            case 71:
                // Replaces the colored markup around the last response with square brackets before
                // showing it as a toast.
                String str = mRemoteCam.lastCommandResponse.replaceAll("<font color=#cc0029>", "[").replaceAll("<br ></font>", "]");
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                break;
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                break;
            case 25:
                mRemoteCam.setBitRate((int) data);
                break;
            case 26:
                mRemoteCam.setClientInfo();
                break;
            case 83:
                mRemoteCam.stopWifi();
                break;
            case 84:
                mRemoteCam.startWifi();
                break;
            case 85:
                mRemoteCam.restartWifi();
                break;
            case 80:
                // Uses the port constants from CommandSocket with the IP passed in data.
                mRemoteCam.setWifiIP((String) data, CommandSocket.COMMAND_PORT, CommandSocket.DATA_PORT);
                break;
        }
    }

    /*-------------------------- methods of connectivity --------------------------*/
    /*-------------------------- bluetooth ----------------------------*/
    private void startBluetoothSettings() {
        // Closes any open helper dialog, then offers the Bluetooth settings screen. The alert is
        // kept in mAlertDialog so dismissDialog can close it later.
        dismissDialog();
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("Bluetooth is disabled currently. \nPlease turn it on first.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /*-------------------------- Remote Camera methods --------------------------*/
    private void resetRemoteCamera() {
        // Called after a lost connection (error 132) and before a connectivity change (fragment
        // action 1).
        mRemoteCam.reset();
    }

    /*-------------------------- UI Utilities --------------------------*/
    private void showAlertDialog(String title, String message) {
        // Every helper dismisses the current helper dialogs first, so the helpers show at most one
        // of mAlertDialog and mProgressDialog at a time.
        dismissDialog();
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void dismissDialog() {
        // The fields keep their references after dismissal; dismissing an already-dismissed dialog
        // again has no effect.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        if (mAlertDialog != null) mAlertDialog.dismiss();
    }

    private void showWaitDialog(String message) {
        dismissDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("PLEASE WAIT ...");
        mProgressDialog.setMessage(message);
        // Back cannot close it, so it stays up until an event calls dismissDialog or another
        // helper dialog replaces it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void showProgressDialog(String message, DialogInterface.OnClickListener onClickListener) {
        dismissDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(message);
        // A bar from 0 to 100 whose only exit is Cancel; the caller's listener decides what Cancel
        // stops.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", onClickListener);
        mProgressDialog.show();
    }

    @Override
    public void onStreamViewEvent(int playState) {
        // The negative states stop the view; buffering and playing are only logged.
        switch (playState) {
            case -1:
                mAmbaVideo.stop();
                Log.d("GHB 播放状态：", "INVALID_URL");
                break;
            case -2:
                mAmbaVideo.stop();
                Log.d("GHB 播放状态：", "INVALID_STREAM");
                break;
            case 0:
                Log.d("GHB 播放状态：", "BUFFERING");
                break;
            case 1:
                Log.d("GHB 播放状态：", "PLAYING");
                break;
        }
    }

    /**
     * Handles JSON replies to the type-2 socket commands that onClick registers this activity for.
     * msg_id picks the command and an rval of "0" means success. For record replies, an rval of
     * "-14" shows the failure toast but swaps the icons just as success does, and any other rval
     * changes nothing. A parse error or a missing msg_id or rval ends in the empty catch.
     */
    @Override
    public void transferData(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String msg_id = jsonObject.getString("msg_id");

            if (msg_id.equals("513")) {               // start record response
                String rval = jsonObject.getString("rval");
                if (rval.equals("0")) {
                    CustomToast.show(MonitorActivity.this, "操作成功", Toast.LENGTH_SHORT);
                    iv_start_record.setVisibility(View.GONE);
                    iv_stop_record.setVisibility(View.VISIBLE);
                } else if (rval.equals("-14")) {
                    CustomToast.show(MonitorActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT);
                    iv_start_record.setVisibility(View.GONE);
                    iv_stop_record.setVisibility(View.VISIBLE);
                }
            } else if (msg_id.equals("514")) {        // stop record response
                String rval = jsonObject.getString("rval");
                if (rval.equals("0")) {
                    CustomToast.show(MonitorActivity.this, "操作成功", Toast.LENGTH_SHORT);
                    iv_start_record.setVisibility(View.VISIBLE);
                    iv_stop_record.setVisibility(View.GONE);
                } else if (rval.equals("-14")) {
                    CustomToast.show(MonitorActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT);
                    iv_start_record.setVisibility(View.VISIBLE);
                    iv_stop_record.setVisibility(View.GONE);
                }
            } else if (msg_id.equals("2")) {
                String rval = jsonObject.getString("rval");
                String type = jsonObject.getString("type");

                if (rval.equals("0")) {
                    CustomToast.show(MonitorActivity.this, "操作成功", Toast.LENGTH_SHORT);

                    // The reply only names the setting, so status from the click decides the
                    // direction: 0 shows the open-mic icon and 1 the muted one. With status -1 or
                    // a different type, only the toast appears.
                    if (type.equals("micphone") && status == 0) {
                        iv_no_voice.setVisibility(View.GONE);
                        iv_open_voice.setVisibility(View.VISIBLE);
                    } else if (type.equals("micphone") && status == 1) {
                        iv_no_voice.setVisibility(View.VISIBLE);
                        iv_open_voice.setVisibility(View.GONE);
                    }
                }
            } else if (msg_id.equals("769")) {
                String rval = jsonObject.getString("rval");

                // Any rval other than "0" is reported as a failed photo.
                if (rval.equals("0")) {
                    CustomToast.show(MonitorActivity.this, "操作成功", Toast.LENGTH_SHORT);
                } else {
                    CustomToast.show(MonitorActivity.this, "拍照失败，请稍后再试", Toast.LENGTH_SHORT);
                }
            }
        } catch (JSONException e) {

        }
    }
}
