/*
 * Drives a version read and a firmware update for a touch controller attached over USB, talking to
 * it through 64-byte bulk packets that wrap register reads and writes. A pool thread polls the USB
 * device list for a few vendor IDs, claims the endpoints of interface 1 and reports back through
 * mHandler, which runs on the main thread and applies the worker threads' results to the widgets.
 * The user picks a firmware file, then the update button runs updateProc on another pool thread,
 * which burns fixed-offset slices of mGt9FirmwareData in a set order and verifies each slice by
 * reading it back. Progress and errors travel as shared string fields that the handler appends to
 * the on-screen log. The four iic helpers and onDestroy synchronize on the activity, so closing
 * the connection waits for an in-flight transfer and later transfers fail.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as click listener only for the version, update and auto-update buttons; the
 * file-picker button uses its own anonymous listener.
 */
public class FirmwareUpdate extends AppCompatActivity implements OpenDevicesReceiver.OpenDevicesListener,View.OnClickListener {

    /**
     * Message codes for mHandler; every sender posts them as empty messages and the handler reads
     * what it shows from shared fields, so a code carries no payload of its own.
     */
    private final static int CONNECTED_SUCCESS = 0x00;
    private final static int RECEIVER_MESSAGE_SUCCESS = 0x01;
    private final static int SEND_MESSAGE_SUCCESS = 0x02;
    private final static int DEBUG_MESSAGE_SUCCESS = 0x03;
    private final static int DEBUG_MESSAGE_ERROR = 0x04;
    private final static int UPDATE_FW = 0x05;
    private final static int UPDATE_END = 0x06;

    //自定义USB通信权限的action字符串
    private static final String ACTION_USB_PERMISSION = "com.host2device.USB_PERMISSION";
    private static final String USB_ACTION="com.host2device";
    /**
     * Set by initDevice from the product ID; stays 0, neither GT9 nor GT7, until a device is
     * claimed, which is why onActivityResult has a third file-name branch and why the update
     * button then does nothing.
     */
    private byte byProductType = 0x00;
    private final static byte GT9 = 0x01;
    private final static byte GT7 = 0x02;
    //系统功能
    private ExecutorService mThreadPool;
    private UsbManager mUsbManager;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mUsbEndpointIn, mUsbEndpointOut;
    private UsbDeviceConnection mUsbDeviceConnection;

    private Context mContext;
    private OpenDevicesReceiver fwOpenDevicesReceiver;
    private Context mAlertContext;
    //Widgets
    private Button btnReadVersion;
    private TextView mShow;
    private Button btn_update;
    private Button btn_AutoUpdate;
    private EditText mError;
    private Button search_button;
    private TextView edit_search,tvUpDataResult;
    //byte buffer
    private byte[] mBytes = new byte[1024];
    private byte[] mSendData = new byte[1024];
    private byte[] mConfigData = new byte[1024];
    //string buffer
    private String[] mVersionShow = new String[16];

    private boolean isReceiverMessage = true;
    private boolean isSendMessage = true;
    private boolean isNeedFindDevice = true;
    //用户UI交互控制
    private int bottonMode=0;
    private StringBuffer mStringBuffer = new StringBuffer();

    /**
     * Update_log holds the current step message and Update_log2 extra detail; both are written on
     * the update thread and consumed and cleared by the DEBUG_MESSAGE_ERROR case. Update_log1 is
     * the overall result shown in tvUpDataResult.
     */
    public String Update_log;
    public String Update_log1;
    public String Update_log2 = "";
    String updateLogShow = "";
    /**
     * Holds the whole firmware image; its 90624 bytes cover every slice the burn steps read, the
     * last one (DSP ISP) ending at 86030 + 4096 = 90126, with room for iicWrite's final packet
     * copying up to 57 bytes past a slice's end.
     */
    byte[] mGt9FirmwareData = new byte[90624];

    /**
     * Image layout: a 14-byte header followed by sections laid back to back in the order of the
     * offsets below, not in the order the lengths are declared; DSP ISP sits last in the image
     * even though its length is declared first.
     */
    int FW_HEAD_LENGTH = 0x0e;
    int FW_SECTION_LENGTH = 0x2000;
    int FW_SS51_LENGTH = 4 * FW_SECTION_LENGTH;
    int FW_DSP_ISP_LENGTH = 4096;
    int FW_DSP_LENGTH = 4096;
    int FW_BOOT_LENGTH = 2048;
    int FW_BOOT_ISP_LENGTH = 2048;
    int FW_GLINK_LENGTH = 12 * 1024;
    int FW_GWAKE_LENGTH = 4 * FW_SECTION_LENGTH;

    /**
     * Each offset is the previous offset plus the previous section's length: head 0, SS51 14, DSP
     * 32782, boot 36878, boot ISP 38926, link 40974, gwake 53262, DSP ISP 86030.
     */
    int FW_HEAD_OFFSET = 0;
    int FW_SS51_OFFSET = FW_HEAD_OFFSET + FW_HEAD_LENGTH;
    int FW_DSP_OFFSET = FW_SS51_OFFSET + FW_SS51_LENGTH;
    int FW_BOOT_OFFSET = FW_DSP_OFFSET + FW_DSP_LENGTH;
    int FW_BOOT_ISP_OFFSET = FW_BOOT_OFFSET + FW_BOOT_LENGTH;
    int FW_GLINK_OFFSET = FW_BOOT_ISP_OFFSET + FW_BOOT_ISP_LENGTH;
    int FW_GWAKE_OFFSET = FW_GLINK_OFFSET + FW_GLINK_LENGTH;
    int FW_DSP_ISP_OFFSET = FW_GWAKE_OFFSET + FW_GWAKE_LENGTH;

    private int iProductId;
    private byte[] mSendGetGt9VersionData =
            {       0x03,       0x00, 0x0F,       (byte) 0x81, 0x40, 0x00,    0x06,       0x00,        0x00,       0x00,
                    0x00,        0x00, 0x00,       0x00,  0x00,  0x00,   0x00,        0x00,       0x00,       0x00,
                    0x00,        0x00,      0x00,  0x00,        0x00,  0x00,  0x00,       0x00,       0x00,       0x00,
                    0x00,       0x00, 0x00,       0x00,        0x00,  0x00,  0x00,       0x00,       0x00,       0x00,
                    0x00,        0x00,      0x00,  0x00,        0x00,  0x00,  0x00,       0x00,       0x00,       0x00,
                    0x00,        0x00, 0x00,       0x00,        0x00,       0x00,       0x00,       0x00,       0x00,       0x00,
                    0x00,        0x00, 0x00,       0x00            };

    private AlertDialog alert = null;
    private AlertDialog.Builder builder = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: bindView must run before initData, which disables the buttons it looked
        // up, and initData before openDevices, which uses the thread pool, USB manager and
        // application context that initData creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        mAlertContext = this;
        ConstantsActivity.activityList.add(this);
        bindView();
        initData();
        openDevices();
    }

    protected void switchLanguage(String language) {
            // 设置应用语言类型
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            switch (language) {
                case "zh":
                    configuration.locale = Locale.CHINESE;
                    resources.updateConfiguration(configuration, dm);
                    break;
                case "en":
                    configuration.locale = Locale.ENGLISH;
                    resources.updateConfiguration(configuration, dm);
                    break;
                default:
                    configuration.locale = Locale.US;
                    resources.updateConfiguration(configuration, dm);
                    break;
            }
    }
    private void updateProcHandle() {
        // Runs the whole burn on a pool thread so the main thread stays free; the logs are cleared
        // and an empty result is shown before updateProc starts, and Update_log1 is set before
        // each UPDATE_FW so the handler has the text to show.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(100);
                Update_log1="";
                updateLogShow="";
                Update_log2 = "";
                mHandler.sendEmptyMessage(UPDATE_FW);

                if (updateProc()) {
                    Update_log1 = "UPDATE SUCCESS!!!";
                    mHandler.sendEmptyMessage(UPDATE_FW);
                }else{
                    Update_log1 = "UPDATE FAILED!";
                    mHandler.sendEmptyMessage(UPDATE_FW);
                }
                // 升级结束后才能再次升级、选文件或读版本
                mHandler.sendEmptyMessage(UPDATE_END);
            }
        });
    }
    private void bindView(){
        btnReadVersion = (Button) findViewById(R.id.version);
        mError = (EditText) findViewById(R.id.error);
        mShow = (TextView) findViewById(R.id.show);
        btn_update = (Button)findViewById(R.id.btnUpdate);
        btn_AutoUpdate =(Button)findViewById(R.id.btnAutoUpdate);
        search_button = (Button)findViewById(R.id.searchbutton);
        edit_search =(TextView)findViewById(R.id.editsearch);
        tvUpDataResult = (TextView)findViewById(R.id.updataresult);
        mError.setKeyListener(null);            //set edittext can not be use

        btnReadVersion.setOnClickListener(this);
        btn_update.setOnClickListener(this);
        btn_AutoUpdate.setOnClickListener(this);
        // Opens the system picker for any openable file with request code 1, which
        // onActivityResult checks for.
        search_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, 1);
                }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    String state = Environment.getExternalStorageState();
                    if (!state.equals(Environment.MEDIA_MOUNTED)) {

                    }
                }
            default:
                break;
        }

    }

    /**
     * All three action buttons start disabled; CONNECTED_SUCCESS enables the version button and a
     * successful file check in onActivityResult enables the update button. The fixed pool of five
     * threads serves the device scan and each update run.
     */
    private void initData() {
        mContext = this.getApplicationContext();
        btnReadVersion.setEnabled(false);
        btn_update.setEnabled(false);
        btn_AutoUpdate.setEnabled(false);
        mThreadPool = Executors.newFixedThreadPool(5);
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    private void openDevices() {
        fwOpenDevicesReceiver = new OpenDevicesReceiver(FirmwareUpdate.this);
        //动态注册广播接收器：在主线程注册，onDestroy注销时它一定已注册
        IntentFilter mIntentFilter = new IntentFilter(USB_ACTION);
        FirmwareUpdate.this.registerReceiver(fwOpenDevicesReceiver, mIntentFilter);

        // The scan runs off the main thread: after a one-second start delay it lists the attached
        // devices every 100 ms until isNeedFindDevice turns false, which initDevice does after
        // claiming endpoints and onDestroy does on exit.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000);
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);    //申请读取USB设备通信权限字符串

               while (isNeedFindDevice){
                   SystemClock.sleep(100);
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    if (deviceList != null){
                        Iterator<UsbDevice> iterator = deviceList.values().iterator();
                        UsbDevice usbDevice;
                        while (iterator.hasNext()){
                            usbDevice = iterator.next();
                            // Only the first device whose vendor ID is in the fixed list is
                            // handled per pass, because of the break below; a device without
                            // permission gets a request, and one that has it goes to initDevice,
                            // which rescans the whole list itself.
                            if ((usbDevice.getVendorId() == 10176 || usbDevice.getVendorId() == 10182 ||usbDevice.getVendorId() ==8746 ||usbDevice.getVendorId() == 1386 )){
                                if (!mUsbManager.hasPermission(usbDevice)) {
                                    //申请访问USB设备权限，成功后返回信息触发onReceive方法
                                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                                    // 等待用户答复后再扫描，不每100ms弹一次对话框
                                    SystemClock.sleep(1500);
                                } else {
                                    initDevice();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    private void initDevice() {
        // Called from the scan thread once permission is granted; it walks the device list again
        // and, for each matching device, either claims interface 1 or sends the device a
        // configuration request and leaves the claim to a later scan pass.
        UsbDevice usbDevice;
        Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            usbDevice = iterator.next();
            if (usbDevice.getVendorId() == 10176 || usbDevice.getVendorId() == 10182||usbDevice.getVendorId() == 8746||usbDevice.getVendorId() == 1386) {
                if (mUsbManager.hasPermission(usbDevice)) {
                    // Interface index 1 is used; each endpoint on it that is not OUT is taken as
                    // the IN endpoint, and a later endpoint of the same direction replaces an
                    // earlier one.
                    UsbInterface intf = usbDevice.getInterface(1);
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint endpoint = intf.getEndpoint(j);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            mUsbEndpointOut = endpoint;
                        } else {
                            mUsbEndpointIn = endpoint;
                        }
                    }
                    // Both endpoints are needed; clearing isNeedFindDevice here ends the scan loop
                    // in openDevices once the current pass finishes.
                    if (mUsbEndpointIn != null && mUsbEndpointOut != null) {
                        isNeedFindDevice = false;
                        mUsbInterface = intf;
                        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
                        // Passing true for force lets the system detach a kernel driver bound to
                        // the interface, so the bulk transfers below reach the device.
                        mUsbDeviceConnection.claimInterface(mUsbInterface, true);

                        if (mUsbEndpointIn != null) {
                            iProductId = usbDevice.getProductId();//the product id tells GT7 from GT9
                            // The three listed product IDs mark a GT7 part; every other product ID
                            // from the matched vendors is treated as GT9, which decides the
                            // version register and whether the update button starts anything.
                            if ((iProductId == 0x0819) || (iProductId == 0x8191) || (iProductId == 0x0528)) {
                                byProductType = GT7;
                            } else {
                                byProductType = GT9;
                            }
                            // Enables only the version button; the update button waits for a
                            // successful file check.
                            mHandler.sendEmptyMessage(CONNECTED_SUCCESS);
                        }
                    } else {
                        // no usable endpoints yet: send SET_CONFIGURATION with value 2, after closing
                        // the previous pass's connection
                        if (mUsbDeviceConnection != null) {
                            mUsbDeviceConnection.close();
                        }
                        // The reopened connection stays in mUsbDeviceConnection, so the next pass
                        // closes it before opening again; the one-second sleep gives the device
                        // time to act on the request before the scan looks for endpoints again.
                        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
                        if (mUsbDeviceConnection != null) {
                            mUsbDeviceConnection.controlTransfer(0x00, 0x09, 0x02, 0x00, null, 0x00, 100);
                            SystemClock.sleep(1000);
                        }
                    }
                } else {
                    //申请读取USB设备通信权限字符串
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(""), 0);
                    //申请访问USB设备权限，成功后返回信息触发onReceive方法
                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so with the no-argument constructor it is
     * bound to the main looper and handleMessage runs there; worker threads post codes and the
     * handler reads the shared fields at the moment it handles each message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder temp = new StringBuilder("");
            switch (msg.what) {
                case RECEIVER_MESSAGE_SUCCESS:
                    for (int i = 0; i < 121 + 68; i++) {
                        if (i != 0 && i != 64 && i != 128) {
                            temp.append(Integer.toHexString(mBytes[i] & 0xFF));
                            temp.append(",");
                        }
                    }
                    break;
                case SEND_MESSAGE_SUCCESS:
                    mShow.setText("");
                    break;
                case CONNECTED_SUCCESS:
                    btnReadVersion.setEnabled(true);
                    break;
                case DEBUG_MESSAGE_SUCCESS:
                    // Shows the first 216 bytes of mSendData as unpadded hex separated by commas,
                    // so a byte 0x05 prints as 5.
                    for (int i = 0; i < 152 + 64; i++) {
                        temp.append(Integer.toHexString(mSendData[i] & 0xFF));
                        temp.append(",");
                    }
                    mShow.setText(temp.toString());
                    break;
                case DEBUG_MESSAGE_ERROR:
                    // Appends Update_log, a newline and Update_log2 to the accumulated log, then
                    // empties both so the next message starts fresh; Update_log2 carries detail
                    // built by memCmp, recallCheck and the section burners, so it reaches the
                    // screen with the next step message.
                    updateLogShow = updateLogShow.concat(Update_log);
                    updateLogShow = updateLogShow.concat("\n");
                    updateLogShow = updateLogShow.concat(Update_log2);
                    mError.setText(updateLogShow);
                    // 将光标定焦在文字的最后
                    mError.setSelection(mError.getText().length());
                    Update_log2 = "";
                    Update_log = "";
                    break;
                case UPDATE_FW:
                    tvUpDataResult.setText(Update_log1);
                    break;
                case UPDATE_END:
                    // Re-enables the controls that the update button disabled, whether the update
                    // succeeded or failed.
                    btn_update.setEnabled(true);
                    search_button.setEnabled(true);
                    btnReadVersion.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onClick(View view) {
        int i = 0;
        switch (view.getId()){
            // The GT7 and GT9 parts keep their version at different registers, 0x8240 and 0x8140;
            // each branch reads 16 bytes into mBytes and matches the first four bytes against
            // fixed values that choose the name prefix, with "Null" for anything else.
            case R.id.version: // read firmware version
                bottonMode=0;
                mSendData = mSendGetGt9VersionData;
                isSendMessage = false;
                if(byProductType == GT7){
                    iicRead((byte)0x82,(byte)0x40,mBytes,16);

                    // For GT7 the four version bytes 4 to 7 are shown as unpadded hex joined by
                    // dots, so bytes 1, 0, 0x12, 3 give 1.0.12.3.
                    for (byte j=0;j<8;j++)
                    {
                        mVersionShow[j] = Integer.toHexString(mBytes[j] & 0xFF);
                    }
                    if(mBytes[0] == 0x37 &&mBytes[1] == 0x33 && mBytes[2] == 0x38 && mBytes[3] == 0x37)
                    {
                        mShow.setText("GT7387_"+mVersionShow[4]+"."+mVersionShow[5]+"."+mVersionShow[6]+"."+mVersionShow[7]);
                    }

                    else if(mBytes[0] == 0x37 &&mBytes[1] == 0x33 && mBytes[2] == 0x38 && mBytes[3] == 0x38){
                        mShow.setText("GT7387P_"+mVersionShow[4]+"."+mVersionShow[5]+"."+mVersionShow[6]+"."+mVersionShow[7]);
                    }
                    else if(mBytes[0] == 0x37 &&mBytes[1] == 0x33 && mBytes[2] == 0x38 && mBytes[3] == 0x32){
                        mShow.setText("GT7382H_"+mVersionShow[4]+"."+mVersionShow[5]+"."+mVersionShow[6]+"."+mVersionShow[7]);
                    }
                    else{
                        mShow.setText("Null");
                    }

                }
                else{
                    iicRead((byte)0x81,(byte)0x40,mBytes,16);
                    // GT9 shows byte 5 then byte 4, each padded to two hex digits: mBytes[4] =
                    // 0x05 and mBytes[5] = 0x10 give "1005", where without padding the 5 would
                    // lose its leading zero.
                    String hex = Integer.toHexString(mBytes[4] & 0xFF);
                    if (hex.length() < 2) {
                        hex = '0' + hex;
                    }
                    mVersionShow[0] = hex;
                    hex = Integer.toHexString(mBytes[5] & 0xFF);
                    if (hex.length() < 2) {
                        hex = '0' + hex;
                    }
                    mVersionShow[1] = hex;
                    if(mBytes[0] == 0x39 && mBytes[1] == 0x31 && mBytes[2] == 0x31 && mBytes[3] == 0x32) {
                        mShow.setText("GT9110H_" + mVersionShow[1] +mVersionShow[0]);
                    }
                    else if (mBytes[0] == 0x36 && mBytes[1] == 0x31 && mBytes[2] == 0x30 && mBytes[3] == 0x39) {
                        mShow.setText("GT6108H_" + mVersionShow[1] +mVersionShow[0]);
                    }
                    else{//不是上面两种型号GT9
                        mShow.setText("Null");
                    }
                }
                break;
            case R.id.btnAutoUpdate:
                bottonMode=3;
                isReceiverMessage = false;
                isSendMessage = false;
                break;
            case R.id.btnUpdate:
                // Mode 4 makes burnDspIsp load the image from the path shown in edit_search; the
                // update only starts for a GT9 device, so on a GT7 or unidentified device this
                // button changes nothing but the flags.
                bottonMode=4;
                isReceiverMessage = false;
                isSendMessage = false;
                if(byProductType == GT9) {
                    // 升级进行中不能再点升级、选文件或读版本，以免两个流程同时使用设备
                    btn_update.setEnabled(false);
                    search_button.setEnabled(false);
                    btnReadVersion.setEnabled(false);
                    updateProcHandle();
                }
                break;
            default:
                break;
        }
        while (isSendMessage) {
            SystemClock.sleep(1);
            if (1000 == ++i) {
                isSendMessage = false;
                i = 0;
            }
            if (mUsbEndpointOut != null) {
                int Status = -1;
                int length = 0;
                for (int j = 0; j < 1; j++) {
                    if (j == 3) {
                        Status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, mSendData, 64 * j, 64, 100);
                    } else {
                        Status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, mSendData, 64 * j, 64, 100);
                    }
                    SystemClock.sleep(10);
                    if (Status == 0x0f || Status == 0x40 ) {
                        length += 1;
                    }
                    if (length == 4) {
                        mHandler.sendEmptyMessage(DEBUG_MESSAGE_SUCCESS);
                    }
                }
                if (Status == 0x0f || Status == 0x40 ) {
                    isSendMessage = false;
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers the picker's request code 1. The file path is not taken from the returned
        // Intent: it is built from the external storage root and a fixed file name chosen by
        // byProductType.
        if(resultCode==RESULT_OK&&requestCode==1)
        {
            int permission = ContextCompat.checkSelfPermission(FirmwareUpdate.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permission1 = ContextCompat.checkSelfPermission(FirmwareUpdate.this,Manifest.permission.READ_EXTERNAL_STORAGE);
            // The permission request is asynchronous, so the read below runs at once and may fail
            // with an IOException if access has not been granted yet.
            if (permission!= PackageManager.PERMISSION_GRANTED||permission1!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(FirmwareUpdate.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            }
            StringBuffer val = new StringBuffer();
            try{
              File file = Environment.getExternalStorageDirectory();
              File partFile;
               if(byProductType == GT9) {
                   edit_search.setText(file.getPath() + "/GT9110H.bin");
                   partFile = new File(file.getPath(), "GT9110H.bin");
               }
              else if(byProductType == GT7) {
                   edit_search.setText(file.getPath()+ "/GT738x.bin");
                   partFile=new File(file.getPath(),"GT738x.bin");
                }
              else {
                  edit_search.setText(file.getPath()+ "/GTxxxx.bin");
                   partFile= new File(file.getPath(), "GTxxxx.bin");
               }
                // The contents are read as UTF-8 text into val and then dropped; the read only
                // proves the file opens and reads through, and the update later reopens the same
                // path from edit_search and reads raw bytes.
                FileInputStream fis = new FileInputStream(partFile);
                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                int i = -1;
                while ((i = br.read())>-1) {
                    val.append((char)i);
                }
                br.close();
                // Reached only if the whole file was read; any IOException, including a missing
                // file, leaves the update button as it was and shows the invalid-file text in
                // place of the path.
                btn_update.setEnabled(true);
            }catch(IOException e){
                edit_search.setText(this.getResources().getString(R.string.invalidfile));
            }
        }
    }
    /****************************iicRead********************************************/
    private byte[] iicByteData = {
            0x03, 0x00, 0x0f, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Packet template for iicWrite: bytes 1 to 6 hold the same header fields as iicByteData and
     * bytes 7 to 63 carry up to 57 data bytes, with the chunk length in byte 6.
     */
    private byte[] iicWriteData = {
            0x03, 0x00, 0x0f, 0x00, 0x00, 0x00, 0x39, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    // 读写函数与onDestroy关闭连接互斥；连接关闭后返回失败
    private synchronized boolean iicRead(byte addrHigh,byte addrLow , byte data[], int length) {
        // Sends one read request for length bytes, then reads length/63 + 1 IN packets into data
        // at 64-byte steps and drops the leading byte of each, leaving 63 payload bytes per
        // packet. data must therefore hold (length/63 + 1) * 64 bytes; for length 16 that is one
        // packet of 64 bytes.
        if (mUsbDeviceConnection == null) {
            return false;
        }

        iicByteData[1] = 0x00;
        iicByteData[2] = 0x0f;
        iicByteData[3] = addrHigh;
        iicByteData[4] = addrLow;
        iicByteData[5] = 0x00;
        iicByteData[6] = 0x3f;
        for(int i=(7);i<64;i++)
        {
            iicWriteData[i] = 0x00;
        }
        int remainLen,sendCnt;
        // For length 4096 this gives 65 + 1 = 66 packets, and 66 * 63 = 4158 payload bytes covers
        // the request.
        sendCnt = length/63+1;
        remainLen = length;
        // The requested length replaces the 0x3f written above, high byte in 5 and low byte in 6,
        // so 4096 becomes 0x10, 0x00.
        iicByteData[5] = (byte)(remainLen>>8);
        iicByteData[6] = (byte)remainLen;

        // A partial OUT transfer or a 100 ms timeout ends the read with false before anything is
        // received; only failures of the IN packets below are logged.
        int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100);
        if(status !=64) {
            return false;
        }
        for(int i=0;i<sendCnt;i++)
        {
            isReceiverMessage = false;
            status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, data, 64*i, 64, 100);
            if(status !=64) {
                Update_log = "iicRead Failed";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
        }
        // drop the leading byte of every 64-byte packet
        int j=0;
        // Compacts in place: j counts the packets entered so far, so output byte i comes from i +
        // j. For i = 0 to 62 the source is bytes 1 to 63 of packet 0, and at i = 63 j becomes 2,
        // taking byte 65, the first payload byte of packet 1, which starts at 64.
        for(int i=0;i<length;i++)
        {
            if((i%63)==0)
                j++;
            data[i] = data[i+j];
        }
        return true;
    }
/****************************iicWrite********************************************/
    private synchronized boolean iicWrite(byte addrHigh, byte addrLow, byte []data, int dataOffset, int length){
        // Splits length bytes from data[dataOffset] into 57-byte chunks, one 64-byte packet each,
        // with the address advanced by 57 per packet, and stops at the first packet not sent
        // whole. Every packet copies 57 bytes, so data must reach dataOffset + 57 * (length/57 +
        // 1) even when the last chunk is shorter.
        if (mUsbDeviceConnection == null) {
            return false;
        }
        iicWriteData[1] = 0x01;
        iicWriteData[2] = 0x0f;
        iicWriteData[3] = addrHigh;
        iicWriteData[4] = addrLow;
        iicWriteData[5] = 0x00;
        iicWriteData[6] = 0x39;

        int remainLen,sendCnt,address;
        // Length 4096 gives 71 + 1 = 72 packets: 71 full chunks of 57 bytes (4047 bytes) and a
        // last one of 49.
        sendCnt = length/57+1;
        // The address is kept as an int, so a chunk crossing a 256-byte boundary carries into the
        // high byte: 0xC000 + 57 is 0xC039, and after five chunks the address is 0xC11D.
        address = ((addrHigh&0xFF)<<8|(addrLow&0xFF));

        for(int j=0;j<sendCnt;j++) {
            int cnt = dataOffset+57*j;
            remainLen = length-(cnt-dataOffset);

            // Byte 6 tells the device how many of the 57 copied bytes count; a short last chunk
            // sends remainLen there, though the bytes after it are still copied into the packet.
            if(remainLen<57) {
                iicWriteData[6] = (byte)remainLen;
            }
            else {
                iicWriteData[6] = 0x39;
            }
            for (int i = 7; i < 64; i++) {
                iicWriteData[i] =  data[cnt + i - 7];
            }
            int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicWriteData, 0, 64, 100);
            if(status !=64){
                Update_log = "iicWrite Failed";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            address += 57;
            iicWriteData[3] = (byte)(address>>8);
            iicWriteData[4] = (byte)address;
        }
        return true;
    }

    /*****************IicByteWrite*****************************************/
    private synchronized boolean iicByteWrite(byte addrHigh, byte addrLow, byte bank,byte data){
        // Writes one byte to one register; true means the 64-byte packet was fully sent, and no
        // reply is read or checked.
        if (mUsbDeviceConnection == null) {
            return false;
        }
        iicByteData[1] = 0x01;
        iicByteData[2] = bank;
        iicByteData[3] = addrHigh;
        iicByteData[4] = addrLow;
        iicByteData[5] = 0x00;
        iicByteData[6] = 0x01;
        iicByteData[7] = data;
        int  status = -1;
        if( null != mUsbEndpointIn && null != mUsbEndpointOut){
            status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100);
        }else{
            status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100);

        }

        if(status ==64) {
            return true;
        }
        else{
            return false;
        }
    }

    /**************************iicByteRead*********************************/
    private synchronized byte iicByteRead(byte addrHigh, byte addrLow)
    {
        // Returns 0x77 when there is no connection or either transfer fails, so 0x77 stands both
        // for failure and for a register holding 0x77; the polling loops, which wait for 0, treat
        // it as not ready. The answer is mBytes[1], after the packet's leading byte, and the IN
        // transfer waits up to 3000 ms.
        if (mUsbDeviceConnection == null) {
            return 0x77;
        }
        iicByteData[1] = 0x00;
        iicByteData[2] = 0x0f;
        iicByteData[3] = addrHigh;
        iicByteData[4] = addrLow;
        iicByteData[5] = 0x00;
        iicByteData[6] = 0x01;
        iicByteData[7] = 0x00;
        int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100);
        if(status !=64) return 0x77;
        isReceiverMessage = false;
        status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, mBytes, 0, 64, 3000);
        if(status !=64) return 0x77;
        return mBytes[1];
    }

    /***************************enter updata mode***************************/
    private boolean enterUpdateMode(){
        // A reset write on bank 0x04, then five rounds writing 0x0c to 0x4180 and 0x00 to 0x40b0,
        // then both are read back and must return those values. The last two writes clear 0x404b
        // and 0x5094, the register every later step uses as its burn handshake.
        int i=0;
        if( !iicByteWrite((byte)0x80,(byte)0x40,(byte)0x04,(byte)0x00)) {
            Update_log = "[FW update]Touch IC reset failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        // A failed write inside these rounds returns false without a log line, so the screen shows
        // no reason for it.
        for( i=0;i<5;i++){
            if( !iicByteWrite((byte)0x41,(byte)0x80,(byte)0x0f,(byte)0x0c)){
                return false;
            }
            if( !iicByteWrite((byte)0x40,(byte)0xb0,(byte)0x0f,(byte)0x00)){
                return false;
            }
        }
        if( 0x0c == iicByteRead((byte)0x41,(byte)0x80)){
            Update_log = "[FW update]Hold IC successfully";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        }
        else{
            Update_log = "[FW update]Hold IC failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if( 0x00 == iicByteRead((byte)0x40,(byte)0xb0)){
            Update_log = "[FW update]Disable watch dog";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        }
        else{
            Update_log = "[FW update]Disable watch dog failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if( !iicByteWrite((byte)0x40,(byte)0x4b,(byte)0x0f,(byte)0x00) ){
            Update_log = "[FW update]Clear cache enable failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if( !iicByteWrite((byte)0x50,(byte)0x94,(byte)0x0f,(byte)0x00)){
            Update_log = "[FW update]Clear update ctrlflag failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        else{
            Update_log = "[FW update]Clear update ctrlflag";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return true;
        }
    }
/* 比较 sBuffer 的前 length 个字节与 dBuffer 从 offset 起的字节；
 出现不同时记录差异并返回 false，全部相同时返回 true。*/
    boolean memCmp(byte sBuffer[],byte dBuffer[],int offset,int length){
        // Example: sBuffer[3] = 0x1a against dBuffer[offset + 3] = 0x1b with offset 32782 adds
        // "sBuffer[i]=1a,dBuffer[offset + i]=1b,i=3,offset=32782." and stops, so only the first
        // difference is logged. An index past either array ends in the bounds catch with "Recall
        // check failed".
        try {
            int i=0;
            for(i=0;i<length;i++){
                if (sBuffer[i] != dBuffer[offset+i]) {
                    StringBuilder temp = new StringBuilder("");
                    temp.append("sBuffer[i]=");
                    temp.append(Integer.toHexString(sBuffer[i] & 0xFF));
                    temp.append(",");
                    temp.append("dBuffer[offset + i]=");
                    temp.append(Integer.toHexString(dBuffer[offset+i] & 0xFF));
                    temp.append(",i=");
                    temp.append(i);
                    temp.append(",offset=");
                    temp.append(offset);
                    temp.append(".");
                    temp.append("\n");
                    Update_log2 = Update_log2.concat(temp.toString());
                    return false;
                }
            }
        }
        catch(ArithmeticException e) {
            Update_log2 = Update_log2.concat("ArithmeticException");
            Update_log2 = Update_log2.concat("\n");
            e.printStackTrace();
            return false;
        }
        catch(ArrayIndexOutOfBoundsException e) {
            Update_log2 = Update_log2.concat("Recall check failed");
            Update_log2 = Update_log2.concat("\n");
            e.printStackTrace();
            return false;
        }
        return true;
    }
        boolean recallCheck(byte addrHigh,byte addrLow,byte []data,int dataOffset,int length){
            // Reads length bytes back from the chip and compares them with data from dataOffset.
            // The buffer has 12 KiB spare because iicRead stores whole 64-byte packets before
            // compacting: for length 8192 it reads 131 packets, 8384 bytes, well within the 20480
            // allocated.
            byte i2cData[] =new byte[length+12*1024];
            if(!iicRead(addrHigh,addrLow,i2cData,length)){
                Update_log2 = Update_log2.concat("recall i2c error failed!");
                Update_log2 = Update_log2.concat("\n");
                return false;
            }
            if(!memCmp(i2cData,data,dataOffset, length)){
                Update_log2 = Update_log2.concat("recall frame data fail,not equal");
                Update_log2 = Update_log2.concat("\n");
                return false;
            }
            return true;
        }

    /************************** burnDsp_isp********************************/
    private boolean burnDspIsp (){
        // First burn step after enterUpdateMode: four register writes, then the image is loaded
        // and its DSP ISP slice written to 0xc000 and read back, then 0x00 goes to 0x4218 and 0x03
        // to 0x4048 before the later steps run.
        if( !iicByteWrite((byte) 0x41, (byte) 0x90, (byte) 0x0f, (byte) 0x02)){
            Update_log = "Set boot from sram failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if( !iicByteWrite((byte) 0x41, (byte) 0x84, (byte) 0x0f, (byte) 0x01)){
            Update_log = "Software reboot failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if( !iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) 0x02)){
            Update_log = "select bank2 failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if( !iicByteWrite((byte) 0x40, (byte) 0x49, (byte) 0x0f, (byte) 0x01)){
            Update_log = "enable accessing failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        // The permission request is asynchronous, so the file read below does not wait for the
        // user's answer.
        ActivityCompat.requestPermissions(FirmwareUpdate.this,  new
                String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        String state = Environment.getExternalStorageState();

        // The image is loaded here, inside the update run, and mode 4 reopens the path shown in
        // edit_search. A single read call fills mGt9FirmwareData up to its 90624 bytes; bytes past
        // the end of a shorter file keep whatever they held before.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                if (bottonMode == 4) {
                    String path = edit_search.getText().toString();

                    FileInputStream fis = new FileInputStream(path);
                    fis.read(mGt9FirmwareData);
                    fis.close();
                } else if(bottonMode == 3 ){//auto update
                    InputStream ins = this.getResources().openRawResource(R.raw.gt9110h_config_2018110802);
                    ins.read(mConfigData);
                    InputStream inStream =this.getResources().openRawResource(R.raw.gt9110h_2002);
                    inStream.read(mGt9FirmwareData);
                    ins.close();
                    inStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Update_log = this.getResources().getString(R.string.invalidfile);
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Update_log = "IOException";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            // Bytes 1 and 2 of the header must hold the two fixed values or nothing is written;
            // this is the only check made on the loaded image.
            if((mGt9FirmwareData[1] != 0x01)||(mGt9FirmwareData[2] != 0x60)) {
                Update_log="get FW data error, burn 4k dsp_isp failed";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            // DSP ISP is the last slice of the image, 4096 bytes at offset 86030, which iicWrite
            // sends in 72 packets starting at 0xc000.
            if(!iicWrite((byte)0xC0,(byte)0x00,mGt9FirmwareData,FW_DSP_ISP_OFFSET,FW_DSP_ISP_LENGTH)) {
                Update_log = "burn 4k dsp_isp failed";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            else{
                Update_log = "burn 4k dsp_isp successed";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            }
            if(!recallCheck((byte)0xC0,(byte)0x00, mGt9FirmwareData ,FW_DSP_ISP_OFFSET,FW_DSP_ISP_LENGTH)){
                Update_log = "recall check error,burn 4k dsp_isp failed" ;
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            Update_log = "recall check success,burn 4k dsp_isp success";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);

            if( !iicByteWrite((byte) 0x42, (byte) 0x18, (byte) 0x0f, (byte) 0x00)){
                Update_log = "set scramble failed";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            if(!iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) 0x03)){
                Update_log = "select bank3 failed";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
        } else {
            Update_log = this.getResources().getString(R.string.nopermission);
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        return true;
    }

/************************************eraseBootLoader************************/
    byte[] eraseBuf=new byte[6*1024];
    private boolean eraseBootLoader(){
        // Overwrites the 2048-byte boot area at 0x9000 with 0xFF through the handshake the burn
        // steps share: write to the chip, write a flag (here 0x06) to 0x5094, wait for it to read
        // 0, then read the area back.
        for(int i=0;i<(6*1024);i++) {
            eraseBuf[i] = (byte)0xff;
        }
        if(!iicByteWrite((byte)0x41, (byte)0x80, (byte)0x0f, (byte)0x0c)) {
            return false;
        }
        if(!iicByteWrite((byte)0x42, (byte)0x18, (byte)0x0f, (byte)0x00)) {
            return false;
        }
        if(!iicByteWrite((byte)0x41, (byte)0x80, (byte)0x0f, (byte)0x04)) {
            return false;
        }
        if(!iicByteWrite((byte)0x40, (byte)0x48, (byte)0x0f, (byte)0x03)) {
            return false;
        }
        if(!iicWrite((byte)0x90, (byte)0x00, eraseBuf ,0, FW_BOOT_LENGTH)) {
            Update_log = "burn fw_boot failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        else{
            Update_log = "burn fw_boot successed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        }
        SystemClock.sleep(1);
        if( !iicByteWrite((byte)0x50, (byte)0x94, (byte)0x0f, (byte)0x06)) {
            return false;
        }
        // Polls until the chip clears 0x5094; i counts down from 1000, and only 1000 non-zero
        // reads in a row leave it at 0 and fail the step. A read error returns 0x77, so a lost
        // connection also ends here after 1000 quick attempts.
        int i = 1000;
        while(iicByteRead((byte)0x50, (byte)0x94) != 0){
            if( --i ==0) {
                break;
            }
        }
        if(i==0){
            Update_log = "[eraseBoot]move data to flash failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if(!recallCheck((byte)0x90, (byte)0x00, eraseBuf, 0, FW_BOOT_LENGTH)) {
            Update_log ="recall check error,erase bootloader ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        else{
            Update_log = "recall check success,erase bootloader ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        }
        return true;
    }
    private boolean burnFwGwakeSection(int dataOffset,byte addrHigh,byte addrLow,int length,byte burnFlag){
        // Burns one slice of mGt9FirmwareData through the shared handshake. burnFlag packs two
        // values: its high nibble goes to 0x4048 before the write and its low nibble to 0x5094 to
        // start the move, so 0x3A writes 3 and then 0xA. Messages go only to Update_log2, which
        // the caller's next log line shows.
        if( !iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x0c)){
            return false;
        }
        if( !iicByteWrite((byte) 0x42, (byte) 0x18, (byte) 0x0f, (byte) 0x00)){
            return false;
        }
        if( !iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x04)){
            return false;
        }
        SystemClock.sleep(1);
        if( !iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) ((burnFlag >> 4) & 0x0f))){
            return false;
        }
        // Reset so each section's detail starts empty; on a failed write the text is replaced
        // rather than appended.
        Update_log2 = "";
        if( !iicWrite(addrHigh ,addrLow, mGt9FirmwareData, dataOffset, length)) {
            Update_log2 = "burn [fwGwOrLink] section failed\n";
            return false;
        }
        Update_log2 = Update_log2.concat("burn [fwGwOrLink] section successed\n");
        if( !iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) (burnFlag & 0x0f))){
            return false;
        }
        int i = 1000;
        while(iicByteRead((byte) 0x50, (byte) 0x94) != 0){
            if( --i == 0) {
                break;
            }
        }
        if(i==0){
            Update_log2 = Update_log2.concat("[fwGwOrLink]move data to flash failed\n");
            return false;
        }
        if(!recallCheck(addrHigh, addrLow, mGt9FirmwareData, dataOffset, length)) {
            Update_log2 = Update_log2.concat("recall check error[fwGwOrLink]\n");
            return false;
        }
        Update_log2 = Update_log2.concat("recall check success[fwGwOrLink]\n");
        Update_log2 = Update_log2.concat("[fwGwOrLink]move data to flash complete\n");

        return true;
    }
//burnFwGwake
    private boolean burnFwGwake(){
        // Writes the 32 KiB gwake part as four 8192-byte sections starting at offset 53262, all to
        // 0x9000, with flags 0x3A to 0x3D: bank value 3 each time and low nibbles A to D. It stops
        // at the first failing section, so later sections are not written.
        if( !iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) 0x00)){
            return false;
        }
        if(!burnFwGwakeSection(FW_GWAKE_OFFSET, (byte)0x90, (byte)0x00,FW_SECTION_LENGTH, (byte)0x3A)){
            Update_log = "[fwGw]Begin burn seciton1 failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "[fwGw]Begin burn seciton1 seccessfully";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        if(!burnFwGwakeSection(FW_GWAKE_OFFSET+FW_SECTION_LENGTH, (byte)0x90, (byte)0x00,FW_SECTION_LENGTH, (byte)0x3B)){
            Update_log = "[update gwake]Begin burn seciton2 failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "[update gwake]Begin burn seciton2 seccessfully";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        if(!burnFwGwakeSection(FW_GWAKE_OFFSET+2*FW_SECTION_LENGTH, (byte)0x90, (byte)0x00,FW_SECTION_LENGTH, (byte)0x3C)){
            Update_log = "[update gwake]Begin burn seciton3 failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "[update gwake]Begin burn seciton3 seccessfully";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        if(!burnFwGwakeSection(FW_GWAKE_OFFSET+3*FW_SECTION_LENGTH, (byte)0x90, (byte)0x00,FW_SECTION_LENGTH, (byte)0x3D)){
            Update_log = "[update gwake]Begin burn seciton4 failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "[update gwake]Begin burn seciton4 seccessfully";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        Update_log = "[update gwake]burn gwake firmware seccessfully----<<";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        return true;
    }

//burnFwSection
    private boolean burnFwSection(byte[] DSPcodeBin,int dataOffset,byte addrHigh,byte addrLow,int length,byte burnFlag){
        // Section burn used for SS51: unlike burnFwGwakeSection it writes 1 to 0x4049 before the
        // data and again before the readback, and 0 after a good readback, and the 0x04 write to
        // 0x4180 comes after the data. Same flag packing: 0x13 puts 1 in 0x4048 and 3 in 0x5094.
        if( !iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x0c)){
            return false;
        }
        if( !iicByteWrite((byte) 0x42, (byte) 0x18, (byte) 0x0f, (byte) 0x00)){
            return false;
        }
        if( !iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) ((burnFlag >> 4) & 0x0f))){
            return false;
        }
        if( !iicByteWrite((byte) 0x40, (byte) 0x49, (byte) 0x0f, (byte) 0x01)){
            return false;
        }
        Update_log2 = "";
        if( !iicWrite(addrHigh ,addrLow, DSPcodeBin, dataOffset, length)) {
            Update_log2 = "burn fw51 section failed\n";
            return false;
        }
        Update_log2 = "burn fw51 section successed\n";
        if( !iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x04)){
            return false;
        }
        SystemClock.sleep(1);
        if( !iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) (burnFlag & 0x0f))){
            return false;
        }
        int i = 1000;
        while(iicByteRead((byte) 0x50, (byte) 0x94) != 0){
            if( --i == 0){
                break;
            }
        }
        if(i==0){
            Update_log2 = Update_log2.concat("[fw51]move data to flash failed\n");
            return false;
        }
        if( !iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) ((burnFlag >> 4) & 0x0f))){
            return false;
        }
        if( !iicByteWrite((byte) 0x40, (byte) 0x49, (byte) 0x0f, (byte) 0x01)){
            return false;
        }
        if(!recallCheck(addrHigh, addrLow, DSPcodeBin, dataOffset, length)) {
            Update_log2 = Update_log2.concat("[fw51]move data to flash failed\n");
            return false;
        }
        Update_log2 = Update_log2.concat("recall check success[fw51]\n");
        if( !iicByteWrite((byte) 0x40, (byte) 0x49, (byte) 0x0f, (byte) 0x00)){
            return false;
        }
        Update_log2 = Update_log2.concat("[fw51]move data to flash complete\n");
        return true;
    }
    /****************************burnFwSs51*************************************/
    private boolean burnFwSS51(){
        // Burns the four 8192-byte SS51 sections from offset 14, alternating addresses 0xc000 and
        // 0xe000. The flags 0x01, 0x02, 0x13, 0x14 give high nibbles 0, 0, 1, 1 for 0x4048 and low
        // nibbles 1 to 4 for 0x5094; only the first section logs its outcome.
        if( !iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) 0x00))
            return false;
        if( !burnFwSection( mGt9FirmwareData,FW_SS51_OFFSET,(byte)0xC0,(byte)0x00,FW_SECTION_LENGTH,(byte)0x01)){
            Update_log = "[update SS51]Begin burn seciton1 failed ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        else {
            Update_log = "[update SS51]Begin burn seciton1 seccessfully ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        }
       // Sections 2 to 4 start at offsets 8206, 16398 and 24590.
       if(!burnFwSection( mGt9FirmwareData,FW_SS51_OFFSET+FW_SECTION_LENGTH,(byte)0xE0,(byte)0x00,FW_SECTION_LENGTH,(byte)0x02)){
            return false;
        }
        if(!burnFwSection( mGt9FirmwareData,FW_SS51_OFFSET+2*FW_SECTION_LENGTH,(byte)0xC0,(byte)0x00,FW_SECTION_LENGTH,(byte)0x13)){
            return false;
        }
        if(!burnFwSection( mGt9FirmwareData,FW_SS51_OFFSET+3*FW_SECTION_LENGTH,(byte)0xE0,(byte)0x00,FW_SECTION_LENGTH,(byte)0x14)){
            return false;
        }
        return true;
    }

    /*******************burnFwDsp******************************/
    private boolean burnFwDSP(){
        // Writes the 4096-byte DSP slice at offset 32782 to 0x9000 with the same setup writes as
        // the boot steps, starts the move with flag 0x05, then waits and verifies as
        // eraseBootLoader does.
        if( !iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x0c)) return false;
        if( !iicByteWrite((byte) 0x42, (byte) 0x18, (byte) 0x0f, (byte) 0x00))  return false;
        if( !iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x04))  return false;
        if( !iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) 0x03)) return false;

        if(!iicWrite((byte)0x90, (byte)0x00, mGt9FirmwareData, FW_DSP_OFFSET, FW_DSP_LENGTH)) {
            Update_log = "[update DSP]burn 4k dsp firmware failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        SystemClock.sleep(1);
        if( !iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) 0x05))  return false;
        int i = 1000;
        while(iicByteRead((byte) 0x50, (byte) 0x94) != 0){
            if(--i == 0) {
                break;
            }
        }
        if(i==0){
            Update_log = "[update DSP]move data to flash failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        else{
            Update_log = "[update DSP]move data to flash success";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        }
        if(!recallCheck((byte)0x90, (byte)0x00, mGt9FirmwareData, FW_DSP_OFFSET, FW_DSP_LENGTH)) {
            Update_log ="recall check error[fwDSP] " ;
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log ="recall check success[fwDSP]" ;
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        Update_log = "[update DSP]burn DSP firmware seccessfully----<<";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);

        return true;
    }

/***************************burnFwLink******************************/
    private boolean burnFwLink(){
        // The 12 KiB link part is burned as an 8192-byte section and a 4096-byte one (12288 -
        // 8192) from offset 40974, both to 0x9000, with flags 0x38 and 0x39: bank value 3 and low
        // nibbles 8 and 9.
        if(!iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) 0x00)) return false;
        if(!burnFwGwakeSection(FW_GLINK_OFFSET, (byte)0x90, (byte)0x00,FW_SECTION_LENGTH, (byte)0x38)){
            Update_log = "[update Link]Begin burn seciton1 failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "[update Link]Begin burn seciton1 seccessfully";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        if(!burnFwGwakeSection(FW_GLINK_OFFSET+FW_SECTION_LENGTH, (byte)0x90, (byte)0x00,FW_GLINK_LENGTH-FW_SECTION_LENGTH, (byte)0x39)){
            Update_log = "[update Link]Begin burn seciton2 failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "[update Link]Begin burn seciton2 seccessfully";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        Update_log = "[update Link]burn link firmware seccessfully----<<";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        return true;
    }
/***************************burnfwBootLoader**********************************/
    private boolean burnFwBoot(){
        // Uses the same address, setup and flag 0x06 as eraseBootLoader, so the 2048-byte boot
        // slice from offset 36878 replaces the 0xFF bytes written there; a failed data write
        // returns without a log line.
        if(!iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x0c)) return false;
        if(!iicByteWrite((byte) 0x42, (byte) 0x18, (byte) 0x0f, (byte) 0x00)) return false;
        if(!iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x04)) return false;
        if(!iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) 0x03)) return false;

        if( !iicWrite((byte)0x90, (byte)0x00, mGt9FirmwareData, FW_BOOT_OFFSET, FW_BOOT_LENGTH)) {
            return false;
        }
        SystemClock.sleep(1);
        if(!iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) 0x06))    return false;
        int i = 1000;
        while(iicByteRead((byte) 0x50, (byte) 0x94) != 0){
            if(--i==0) {
                break;
            }
        }
        if(i==0){
            Update_log = "[update bootloader]move data to flash failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if(!recallCheck((byte)0x90, (byte)0x00, mGt9FirmwareData, FW_BOOT_OFFSET, FW_BOOT_LENGTH)) {
            Update_log = "recall check error[fwBoot] ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "recall check success[fwBoot] ";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        Update_log = "[update bootloader]burn bootloader firmware seccessfully----<< ";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        return true;
    }
/***************************burnFwBootIsp**********************************/
    private boolean burnFwBootIsp(){
        // Writes the 2048-byte boot ISP slice from offset 38926 to 0x9000 and starts the move with
        // flag 0x07; it is the last slice burned before burnFinish.
        if(!iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x0c)) return false;
        if(!iicByteWrite((byte) 0x42, (byte) 0x18, (byte) 0x0f, (byte) 0x00)) return false;
        if(!iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x04)) return false;
        if(!iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0f, (byte) 0x03)) return false;
        if(!iicWrite((byte)0x90, (byte)0x00, mGt9FirmwareData, FW_BOOT_ISP_OFFSET, FW_BOOT_ISP_LENGTH)) {
            Update_log = "[update bootisp]burn fw_boot failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        SystemClock.sleep(1);
        if( !iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) 0x07))    return false;
            Update_log = "[update bootisp]Wait for the burn is complete.....";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        int i = 1000;
        while(iicByteRead((byte) 0x50, (byte) 0x94) != 0){
            if( --i == 0) {
                break;
            }
        }
        if(i==0){
            Update_log = "[update bootisp]move data to flash failed";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if(!recallCheck((byte)0x90, (byte)0x00, mGt9FirmwareData, FW_BOOT_ISP_OFFSET, FW_BOOT_ISP_LENGTH)){
            Update_log = "recall check error[fwBootISP] ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        Update_log = "recall check success[fwBootISP] ";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        Update_log = "[update bootisp]burn bootloader firmware seccessfully----<< ";
        mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        return true;
    }
/******************************burnfFinish********************************/
    private boolean burnFinish(){
        // Writes 0x99 to 0x5094, then 0x80 to 0x4180 on bank 0x05. The reset write and its success
        // message happen only when that second write is not sent whole; when it goes through,
        // nothing more is logged here.
        if( !iicByteWrite((byte) 0x50, (byte) 0x94, (byte) 0x0f, (byte) 0x99)){
            Update_log = "[FW update]send burn finish flag failed ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
            return false;
        }
        if( !iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x05, (byte) 0x80)) {
            if( !iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x04, (byte) 0x00)){
                Update_log = "[FW update]Touch IC reset failed ";
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            Update_log = "[FW update]ResetTouch IC, UPDATE SUCCESS!!! ";
            mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
        }
            // Mode 3 also sends 186 bytes of mConfigData to 0x8047, which iicWrite splits into
            // four packets: three of 57 bytes and one of 15.
            if (bottonMode == 3) { //auto update

                if( !iicWrite((byte)0x80, (byte)0x47, mConfigData, 0, 186)) {
                    Update_log = "[FW auto-update]Send Config failed ";
                    mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                    return false;
                }
                else {
                    Update_log = "[FW auto-update]Send Config  SUCCESS!!! ";
                    mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                }

            }
        return  true;
    }
/***************************updatePro*************************************/
    private boolean updateProc(){
        // Runs the steps in a fixed order and stops at the first one that returns false, leaving
        // the chip where that step left it; nothing is retried or undone. Each step writes its own
        // log lines, so the caller only reports overall success or failure.
        if(!enterUpdateMode()) {
            return false;
        }
        if(!burnDspIsp()) {
            return false;
        }
        if(!eraseBootLoader()) {
            return false;
        }
        if(!burnFwGwake()) {
            return false;
        }
        if(!burnFwSS51()) {
            return false;
        }
        if(!burnFwDSP()) {
            return false;
        }
        if(!burnFwLink()) {
            return false;
        }
        if(!burnFwBoot()) {
            return false;
        }
        if(!burnFwBootIsp()) {
            return false;
        }
        if(!burnFinish()) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConstantsActivity.activityList.remove(this);
        // 等正在进行的读写结束再关闭连接，之后升级线程的读写都返回失败
        synchronized (this) {
            if(null != mUsbDeviceConnection) {
                if (mUsbInterface != null) {
                    mUsbDeviceConnection.releaseInterface(mUsbInterface);
                }
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
            }
        }
        // The endpoints are cleared after the connection is already null, so a helper that takes
        // the lock afterwards returns at its null check before touching them.
        mUsbEndpointIn = null;
        mUsbEndpointOut = null;
        isReceiverMessage = false;
        isNeedFindDevice = false ;
        // shutdownNow interrupts the pool threads, but SystemClock.sleep ignores interrupts, so
        // the scan thread ends through isNeedFindDevice and an update run ends when its next
        // helper call finds the connection gone.
        mThreadPool.shutdownNow();
        //注销动态注册的广播接收器
        this.unregisterReceiver(fwOpenDevicesReceiver);
    }

}
