/*
 * Shows a settings menu for a recording device reached over Wi-Fi, and picks one of two control
 * paths from the SSID of the connected network. With FIRMWARE_TYPE 1 the activity drives the
 * device directly through the AmbaSDK singleton. With 2 it sends a command through the
 * CommandSocket singleton, registers itself as that socket's data callback, and one second later
 * asks the socket to deliver the reply, which arrives in transferData. Reset, upgrade and version
 * info branch on FIRMWARE_TYPE, while the other rows only open sub-screens. Leaving through finish
 * restarts recording and the viewfinder on type 1.
 */
package com.quarivik.ptwo.UI.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quarivik.ptwo.R;
import com.quarivik.ptwo.UI.CustomView.CustomToast;
import com.quarivik.ptwo.interfaces.ISimpleDataTransfer;
import com.quarivik.ptwo.socket.CommandSocket;
import com.tonmind.ambasdk.AmbaSDK;
import com.tonmind.ambasdk.AmbaSetting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面
 */

public class SettingActivity extends Activity implements View.OnClickListener,ISimpleDataTransfer{

    //声明控件
    private ImageButton ib_back;
    private AlertDialog.Builder upgradeBuilder;  //升级
    private AlertDialog.Builder resetBuilder;  //恢复出厂设置
    private AlertDialog.Builder versionBuilderLow;  //查看升级版本
    private AlertDialog.Builder versionBuilder;  //查看升级版本
    private AmbaSDK mSDK = null;
    /**
     * Stays -1 when the platform's status bar dimension cannot be found, and that value is then
     * used as the placeholder height.
     */
    public int statusBarHeight = -1;
    /**
     * Only getCurrentWifiInfo changes this. With no connection info, or an SSID that matches
     * neither marker, it keeps 1, so every branch below takes the SDK path.
     */
    public int FIRMWARE_TYPE = 1;//固件版本 1低端 2高端
    private LinearLayout ll_setting_wifi;
    private LinearLayout ll_setting_record;
    private LinearLayout ll_setting_sound;
    private LinearLayout ll_setting_sensor;
    private LinearLayout ll_setting_sdcard;
    private LinearLayout ll_setting_emmc;
    private LinearLayout ll_setting_reset;
    private LinearLayout ll_update,ll_version_info;
    /**
     * Replaced by the result of getAllCurrentSetting each time version info is opened on type 1.
     */
    private AmbaSetting allSettingLow = new AmbaSetting();//本次获取的所有设置
    private ToggleButton switch_button_emmc;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The height must be read before setStatusBar, which sizes the placeholder view from
        // statusBarHeight.
        getStatusBarHeight();  //获取状态栏高度
        setStatusBar();  //设置透明状态栏
        // Must run before getCurrentWifiInfo, because the SSID check changes the visibility of the
        // row views that this call looks up.
        initView();  //初始化控件
        getCurrentWifiInfo();//检查连接的Wi-Fi
        // Assigned last, but mSDK is only used by click handlers and finish, which cannot run
        // before onCreate returns.
        mSDK = AmbaSDK.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 检查连接的wi-fi
     */
    private void getCurrentWifiInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // A plain substring test on the SSID. The first marker selects type 2 and shows the
            // eMMC, Wi-Fi and sensor rows; the second selects type 1 and hides them.
            if (wifiInfo.getSSID().contains("P-ONE_MAX_")) {
                FIRMWARE_TYPE = 2;
                ll_setting_emmc.setVisibility(View.VISIBLE);//eMMC设置
                ll_setting_wifi.setVisibility(View.VISIBLE);//Wi-Fi信息设置
                ll_setting_sensor.setVisibility(View.VISIBLE);//传感器设置
            } else if (wifiInfo.getSSID().contains("P-ONE_LITE_")) {
                FIRMWARE_TYPE = 1;
                ll_setting_emmc.setVisibility(View.GONE);//eMMC设置
                ll_setting_wifi.setVisibility(View.GONE);//Wi-Fi信息设置
                ll_setting_sensor.setVisibility(View.GONE);//传感器设置
            } else {
                // The type is left unchanged here and the rows keep their layout visibility. Only
                // a toast tells the user that no device is connected.
                CustomToast.show(this, "请连接记录仪......", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 获取手机状态栏身高度
     */
    private void getStatusBarHeight() {
        // Looks up the dimension by name in the android package. getIdentifier returns 0 when the
        // name is missing, which leaves statusBarHeight at -1.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * 设置透明状态栏，并用占位视图撑出状态栏高度
     */
    private void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only on API 19 and later is a placeholder sized to the status bar shown above the
            // content, so the title does not sit under the translucent bar set on the next lines.
            findViewById(R.id.title_view_doc).setVisibility(View.VISIBLE);
            findViewById(R.id.title_view_doc).getLayoutParams().height = statusBarHeight;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }

    private void initView() {
        ib_back = findViewById(R.id.ib_back);//返回按钮
        ib_back.setOnClickListener(this);

        ll_setting_wifi = findViewById(R.id.ll_setting_wifi);//wi-fi设置
        ll_setting_wifi.setOnClickListener(this);

        ll_setting_record = findViewById(R.id.ll_setting_record);//录像时长
        ll_setting_record.setOnClickListener(this);

        ll_setting_sound = findViewById(R.id.ll_setting_sound);//声音设置
        ll_setting_sound.setOnClickListener(this);

        ll_setting_sensor = findViewById(R.id.ll_setting_sensor);//传感器设置
        ll_setting_sensor.setOnClickListener(this);

        ll_setting_sdcard = findViewById(R.id.ll_setting_sdcard);//sd卡
        ll_setting_sdcard.setOnClickListener(this);

        ll_setting_reset = findViewById(R.id.ll_setting_reset);//恢复出厂设置
        ll_setting_reset.setOnClickListener(this);

        ll_update = findViewById(R.id.ll_update);//升级
        ll_update.setOnClickListener(this);

        ll_version_info = findViewById(R.id.ll_version_info);//版本信息
        ll_version_info.setOnClickListener(this);

        ll_setting_emmc = findViewById(R.id.ll_setting_emmc);//eMMC设置
        switch_button_emmc = findViewById(R.id.switch_button_emmc);//eMMC设置开关
        // Each toggle sends a single open or close command and then follows the same callback
        // pattern as the other type 2 requests. The switch state is not read back from the device.
        switch_button_emmc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    CommandSocket.getInstance().setTroubleFile("open");
                    CommandSocket.getInstance().setDataCallBack(SettingActivity.this);
                    // The delay gives the device about one second to answer before doDataCallBack
                    // is asked to hand the reply to transferData.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                }else {
                    CommandSocket.getInstance().setTroubleFile("close");
                    CommandSocket.getInstance().setDataCallBack(SettingActivity.this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                }
            }
        });

    }


    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ll_setting_wifi:// Wi-Fi修改
                intent = new Intent(SettingActivity.this, WlanRenameActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_setting_record:// 录像时长
                intent = new Intent(SettingActivity.this, RecordTimeActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_setting_sound:// 声音设置
                intent = new Intent(SettingActivity.this, SoundActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_setting_sensor://传感器设置
                intent = new Intent(SettingActivity.this, SensorActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_setting_sdcard:// SD卡管理
                intent = new Intent(SettingActivity.this, SdCardInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_setting_reset://恢复出厂设置

                // The dialog only makes a request. Nothing happens to the device until the
                // positive button is pressed.
                resetBuilder = new AlertDialog.Builder(this).setTitle("").setMessage("此操作要花费一段时间请耐心等待，此操作完成后需要重新打开APP，重新连接记录仪，确定要恢复吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(FIRMWARE_TYPE == 1){//低端
                            // Recording is stopped at once. Both runnables are then posted with
                            // the same 1000 ms delay on the main looper, so about one second later
                            // the viewfinder stop runs first and the restore runs right after it,
                            // in the order they were posted.
                            mSDK.stopDeviceRecord();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mSDK.stopDeviceVF();
                                }
                            }, 1000);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The SDK's return value is turned into text, and only "0"
                                    // counts as success.
                                    String result = mSDK.restoreDevice() + "";
                                    Log.d("GHB单录 恢复出厂设置=", result);
                                    if (result.equals("0")) {
                                        CustomToast.show(SettingActivity.this, "操作成功，请退出APP重新连接记录仪", Toast.LENGTH_SHORT);
                                        // This finish goes through the override below, so
                                        // startDeviceRecord and resetDeviceVF run before
                                        // System.exit(0) ends the whole process.
                                        finish();
                                        System.exit(0);
                                    } else {
                                        CustomToast.show(SettingActivity.this, "操作失败", Toast.LENGTH_SHORT);
                                    }
                                }
                            }, 1000);
                        }else if(FIRMWARE_TYPE == 2){//高端
                            // transferData shows the result. A reply with msg_id "2" and rval "0"
                            // is reported as a successful reset.
                            CommandSocket.getInstance().defaultSetting("yes");
                            CommandSocket.getInstance().setDataCallBack(SettingActivity.this);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CommandSocket.getInstance().doDataCallBack();
                                }
                            }, 1000);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On type 1, cancelling restarts recording and the viewfinder through the
                        // SDK.
                        if(FIRMWARE_TYPE == 1){//低端
                            mSDK.startDeviceRecord();
                            mSDK.resetDeviceVF();
                        }
                        dialog.dismiss();
                    }
                });
                resetBuilder.create().show();
                break;

            case R.id.ll_update://升级
                upgradeBuilder = new AlertDialog.Builder(this).setTitle("")
                        .setMessage("固件升级操作要花费一段时间请耐心等待，确定要升级吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (FIRMWARE_TYPE == 1) {
                                    // The SDK is given a fixed firmware file path. Its return
                                    // value is only logged, and the "in progress" toast is shown
                                    // whatever that value is.
                                    String result = mSDK.upgrade("/AmbaSysFW.bin") + "";//升级

                                    Log.d("GHB单录 固件升级=", result);
                                    CustomToast.show(SettingActivity.this, "正在执行，请稍后", Toast.LENGTH_SHORT);
                                }else if(FIRMWARE_TYPE == 2){
                                    // Type 2 only shows a toast and sends no command.
                                    CustomToast.show(SettingActivity.this, "此功能尚未开放", Toast.LENGTH_SHORT);
                                }

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                upgradeBuilder.create().show();
                break;
            case R.id.ll_version_info:
                if(FIRMWARE_TYPE == 1){//低端
                    // Reads every current setting through the SDK in one call. The dialog then
                    // shows three of those values: hardware version, firmware version and firmware
                    // date.
                    allSettingLow = mSDK.getAllCurrentSetting();//获取所有设置信息
                    String versionInfo = "DVR系统MCU:"+allSettingLow.getString("hw_version")+"\n"+"DVR系统软件版本:"+(String) allSettingLow.get("fw_version")+"\n"+"DVR系统软件日期:"+(String) allSettingLow.get("fw_datetime");
                    Log.d("GHB单录 获取到的所有设置信息 ",allSettingLow.toString());
                    versionBuilderLow = new AlertDialog.Builder(this).setTitle("").setMessage(versionInfo).setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).setNegativeButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    versionBuilderLow.create().show();
                }else if(FIRMWARE_TYPE == 2){//高端
                    // The firmware info reply carries msg_id "11" and is turned into a dialog by
                    // transferData.
                    CommandSocket.getInstance().getFirmwareInfo();
                    CommandSocket.getInstance().setDataCallBack(this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandSocket.getInstance().doDataCallBack();
                        }
                    }, 1000);
                }

                break;


        }
    }


    @Override
    public void finish() {
        // This runs on each call to finish on this activity, including the back button row and a
        // successful type 1 reset, and on type 1 it restarts recording and the viewfinder. Type 2
        // only closes the screen.
        if(FIRMWARE_TYPE == 1){//低端
            mSDK.startDeviceRecord();
            mSDK.resetDeviceVF();
        }else if(FIRMWARE_TYPE == 2){//高端

        }
        super.finish();
    }


    @Override
    public void transferData(String data) {
        try {
            // Invalid JSON or a missing key throws a JSONException, which is caught at the end, so
            // the user then sees nothing.
            JSONObject jsonObject = new JSONObject(data);
            String msgId = jsonObject.getString("msg_id");//消息id
            // msg_id "2" carries results of reset-type commands. "11" carries firmware info, and
            // any other id is ignored.
            if(msgId.equals("2")){
                // JSONObject.getString also turns numeric values into text, so a reply with rval 0
                // as a number still matches "0".
                String rval = jsonObject.getString("rval");
                String type = jsonObject.getString("type");
                if(rval.equals("0")) {
                    // Both types show the same success toast. A successful reply with any other
                    // type shows nothing.
                    if(type.equals("Apk_default")){
                        CustomToast.show(this, "恢复出厂设置成功", Toast.LENGTH_SHORT);
                    }else if(type.equals("Apk_fw")){
                        CustomToast.show(this, "恢复出厂设置成功", Toast.LENGTH_SHORT);
                    }

                }else{
                    CustomToast.show(this, "设置失败，请稍后再试", Toast.LENGTH_SHORT);
                }
            }else if(msgId.equals("11")){
                String rval = jsonObject.getString("rval");
                if(rval.equals("0")) {
                    Log.d("GHB单录 获取到的所有设置信息 ",data);
                    // The device reply fills the same three labelled lines as the type 1 dialog,
                    // from hw_ver, fw_ver and updater_ver.
                    String versionInfo = "DVR系统MCU:"+jsonObject.getString("hw_ver")+"\n"+"DVR系统软件版本:"+jsonObject.getString("fw_ver")+"\n"+"DVR系统软件日期:"+jsonObject.getString("updater_ver");
                    versionBuilderLow = new AlertDialog.Builder(this).setTitle("").setMessage(versionInfo).setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Reuses the versionBuilderLow field, so the dialog looks the same as the type
                    // 1 version dialog.
                    versionBuilderLow.create().show();
                }else{
                    // A non-zero rval shows only this toast and no dialog.
                    CustomToast.show(this, "获取信息失败，请稍后再试", Toast.LENGTH_SHORT);
                }
            }
        } catch (JSONException e) {
        }


    }



}
