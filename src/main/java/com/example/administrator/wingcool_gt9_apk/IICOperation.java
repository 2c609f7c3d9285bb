/*
 * Finds a USB bridge device by vendor ID, opens its bulk endpoints, and lets the user read or
 * write chip registers by typing a hex register address, a length and hex data. A worker from the
 * thread pool polls the USB manager until initDevice has both endpoints and a claimed connection;
 * then the handler enables the buttons. Reads and writes build 64-byte command packets in the
 * shared iicByteData and iicWriteData arrays and send them with bulkTransfer, and reply bytes land
 * in mBytes. In continuous-read mode a worker repeats iicRead every 20 ms while bottonMode is set,
 * and the handler formats each result as hex on the UI thread.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Iic读写操作
 */
public class IICOperation extends AppCompatActivity implements OpenDevicesReceiver.OpenDevicesListener, View.OnClickListener {
    /**
     * The permission action goes into the PendingIntent that is passed to requestPermission, while
     * USB_ACTION is the only action the OpenDevicesReceiver filter accepts.
     */
    private final static String ACTION_USB_PERMISSION = "com.host2device.USB_PERMISSION";
    private final static String USB_ACTION = "com.host2device";

    /**
     * These are Message.what codes sent to mHandler; only the first two change the UI, and the
     * rest reach empty cases.
     */
    private final static int CONNECTED_SUCCESS = 0; //连接成功
    private final static int RECEIVER_MESSAGE_SUCCESS = 1;//接收数据成功
    private final static int SEND_MESSAGE_SUCCESS = 2;//发送数据成功
    private final static int DEBUG_MESSAGE_SUCCESS = 3;//调试操作成功
    private final static int DEBUG_MESSAGE_ERROR = 4;//调试操作错误

    private UsbInterface mUsbInterface;//生成一个usbInterface接口类
    private UsbManager mUsbManager;    //生成usbManager管理类
    private UsbEndpoint mUsbEndpointIn;//生成Usb读设备端点
    private UsbEndpoint mUsbEndpointOut;//生成Usb写设备端点
    private UsbDeviceConnection mUsbDeviceConnection;
    private ExecutorService mThreadPool;

    private OpenDevicesReceiver iicOpenDevicesReceiver;//打开设备广播
    /**
     * Raw reply packets of a single read are read into this buffer. After iicRead compacts them,
     * the data bytes start at index 0. It grows for a read that needs more than 1024 bytes.
     */
    private byte[] mBytes = new byte[1024];//接收数据
    private byte[] mSendData = new byte[1024];//发送数据
    private byte[] mConfigData = new byte[1024];//芯片配置

    private Button btnReadData, btnWriteData;

    private EditText edtDataShow, edtDataWrite, edtAddressInput, edtLengthInput;
    private CheckBox cbDualBytes, cbSequentialRead;
    private String[] mVersionShow = new String[7];
    private String[] mDataShow = new String[1024];
    private Context mContext;
    private Context mAlertContext;

    /**
     * Cleared whenever a read starts; iicTest reports its negation.
     */
    private boolean isReceiverMessage = true;
    private boolean isSendMessage = true;
    /**
     * Keeps the device-polling loop in openDevices running until initDevice or onDestroy clears
     * it.
     */
    private boolean isNeedFindDevice = true;
    /**
     * True while continuous reading runs; the worker checks it after each read.
     */
    private volatile boolean bottonMode = false;
    private int iReadDataTimes = 0;
    /**
     * Collects every numbered result line during a continuous run, so the whole history can be
     * shown once the run stops.
     */
    private StringBuilder stringBuilderShow = new StringBuilder("");

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs on
     * the UI thread even when workers post to it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String strTemp;
            StringBuilder stringBuilderTmp = new StringBuilder("");
            switch (msg.what) {
                case CONNECTED_SUCCESS://
                    btnReadData.setEnabled(true);
                    btnWriteData.setEnabled(true);
                    break;
                case RECEIVER_MESSAGE_SUCCESS://接收数据
                    // A message with bytes is one read of a continuous run, with the length that was
                    // read: the view shows only the newest numbered line, but the same line is also
                    // appended to the history.
                    if (msg.obj != null) {
                        byte[] bytes = (byte[]) msg.obj;
                        int iLength = msg.arg1;
                        iReadDataTimes++;
                        stringBuilderShow.append("【" + Integer.toString(iReadDataTimes) + "】");
                        stringBuilderTmp.append("【" + Integer.toString(iReadDataTimes) + "】");
                        for (int i = 0; i < iLength; i++) {
                            strTemp = Integer.toHexString(bytes[i] & 0xff);
                            if (strTemp.length() < 2) {
                                strTemp = "0" + strTemp;
                            }
                            // Dual-byte mode treats each pair as little-endian: bytes[0]=0x34 and
                            // bytes[1]=0x12 show as "0x1234". The extra ++i consumes two bytes
                            // per pass, so the length still counts bytes.
                            if (cbDualBytes.isChecked()) {
                                String strTemp2 = Integer.toHexString(bytes[++i] & 0xff);
                                if (strTemp2.length() < 2) {
                                    strTemp2 = "0" + strTemp2;
                                }
                                strTemp = strTemp2 + strTemp;
                            }
                            strTemp = "0x" + strTemp;
                            stringBuilderShow.append(strTemp);
                            stringBuilderShow.append("  ");

                            stringBuilderTmp.append(strTemp);
                            stringBuilderTmp.append("  ");
                        }
                        stringBuilderShow.append("\n");
                        stringBuilderTmp.append("\n");

                        edtDataShow.setText(stringBuilderTmp.toString());
                        edtDataShow.setSelection(edtDataShow.getText().length());
                    } else {
                        // The worker's last message, once the run has stopped, shows the full
                        // history, then resets the history and the counter and lets a new run start.
                        edtDataShow.setText(stringBuilderShow.toString());
                        edtDataShow.setSelection(edtDataShow.getText().length());
                        stringBuilderShow = new StringBuilder("");
                        iReadDataTimes = 0;
                        btnReadData.setEnabled(true);
                    }
                    break;
                case SEND_MESSAGE_SUCCESS:
                    break;
                case DEBUG_MESSAGE_SUCCESS:
                    break;
                case DEBUG_MESSAGE_ERROR:
                    break;
                default:
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before InitData disables the buttons, and InitData must run before
        // openDevices because it creates mThreadPool and mUsbManager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iic_operation);
        mAlertContext = IICOperation.this;
        ConstantsActivity.activityList.add(IICOperation.this);

        InitButton();
        InitEditText();
        InitListener();
        InitCheckBox();

        InitData();
        openDevices();
    }

    // 根据语言更新
    protected void switchLanguage(String language) {
        // 设置应用语言类型
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Any code other than "en" or "zh" falls back to Locale.US.
        switch (language) {
            case "en":
                config.locale = Locale.ENGLISH;
                resources.updateConfiguration(config, dm);
                break;
            case "zh":
                config.locale = Locale.CHINESE;
                resources.updateConfiguration(config, dm);
                break;
            default:
                config.locale = Locale.US;
                resources.updateConfiguration(config, dm);
                break;
        }
    }

    // 按钮初始化
    private void InitButton() {
        btnReadData = (Button) findViewById(R.id.readdata);
        btnWriteData = (Button) findViewById(R.id.writedata);
    }

    // 文本控件初始化
    private void InitEditText() {
        edtDataShow = (EditText) findViewById(R.id.datashow);
        edtDataWrite = (EditText) findViewById(R.id.datawrite);
        edtAddressInput = (EditText) findViewById(R.id.addressinput);
        edtLengthInput = (EditText) findViewById(R.id.lengthinput);

        // With no key listener the display cannot be typed into, but setText and setSelection
        // still work.
        edtDataShow.setKeyListener(null);
    }

    // 监听按钮
    private void InitListener() {
        btnReadData.setOnClickListener(IICOperation.this);
        btnWriteData.setOnClickListener(IICOperation.this);
    }

    // 按钮监听
    @Override
    public void onClick(View v) {
        StringBuilder messageshow = new StringBuilder("");

        // The address needs at least three characters and is parsed as hex.
        if (edtAddressInput.getText().length() < 3) {
            Toast.makeText(IICOperation.this, getResources().getString(R.string.enteraddress), Toast.LENGTH_SHORT).show();
            return;
        }
        // The address is split into a high and a low byte, so "8140" gives data0=0x81 and
        // data1=0x40; only the low 16 bits are kept.
        byte data0 = (byte) ((Integer.parseInt(edtAddressInput.getText().toString(), 16) >> 8) & 0x00ff);
        byte data1 = (byte) (Integer.parseInt(edtAddressInput.getText().toString(), 16) & 0x00ff);
        int iLength = 0;
        if (edtLengthInput.getText().length() == 0 || edtLengthInput.getText().toString().equals("0")) {
            iLength = 1;
        } else {
            iLength = Integer.parseInt(edtLengthInput.getText().toString(), 10);
        }

        switch (v.getId()) {
            case R.id.readdata://读取芯片内数据
                //是否是连续读模式
                if (cbSequentialRead.isChecked()) {
                    if (!bottonMode) {
                        bottonMode = true;
                        btnReadData.setText(getResources().getString(R.string.stop));
                        sequentialRead();
                    } else {
                        bottonMode = false;
                        btnReadData.setText(getResources().getString(R.string.readdata));
                        // Stays disabled until the worker has ended and the history is shown.
                        btnReadData.setEnabled(false);
                    }
                } else {
                    bottonMode = false;
                    // A single read runs on the UI thread and can block for up to 100 ms per
                    // transfer. A failed read shows nothing rather than the old buffer.
                    if (mBytes.length < 64 * (iLength / 63 + 1)) {
                        mBytes = new byte[64 * (iLength / 63 + 1)];
                    }
                    if (!iicRead(data0, data1, mBytes, iLength)) {
                        edtDataShow.setText("");
                        break;
                    }
                    for (int i = 0; i < iLength; i++) {
                        String strTmp = Integer.toHexString(mBytes[i] & 0xff);
                        if (strTmp.length() < 2) {
                            strTmp = "0" + strTmp;
                        }
                        if (cbDualBytes.isChecked()) {
                            String strTemp2 = Integer.toHexString(mBytes[++i] & 0xff);
                            if (strTemp2.length() < 2) {
                                strTemp2 = "0" + strTemp2;
                            }
                            strTmp = strTemp2 + strTmp;
                        }
                        strTmp = "0x" + strTmp;
                        messageshow.append(strTmp);
                        messageshow.append("  ");
                    }
                    edtDataShow.setText(messageshow.toString());
                }
                break;
            case R.id.writedata://写入数据
                // The data field holds space-separated hex tokens, so "01 ff 3a" fills bytes 0x01,
                // 0xff, 0x3a and the remaining bytes stay zero; extra spaces are skipped and an
                // empty field sends zeros. The number of bytes sent comes from the length field,
                // not from the token count.
                String[] strData = edtDataWrite.getText().toString().trim().split(" +");

                byte[] bytes = new byte[Math.max(strData.length, 57 * (iLength / 57 + 1))];

                for (int index = 0; index < strData.length && strData[index].length() > 0; index++) {
                    bytes[index] = (byte) Integer.parseInt(strData[index], 16);
                }
                boolean bSent = iicWrite(data0, data1, bytes, 0, iLength);
                Toast.makeText(IICOperation.this, bSent ? "Send successfully" : "Send failed", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void InitCheckBox() {
        cbDualBytes = (CheckBox) findViewById(R.id.dualbytes);
        cbSequentialRead = (CheckBox) findViewById(R.id.sequentialread);
    }

    private void InitData() {
        mContext = getApplicationContext();

        btnReadData.setEnabled(false);
        btnWriteData.setEnabled(false);


        // Five threads are shared by the device-polling loop and the continuous-read loop.
        mThreadPool = Executors.newFixedThreadPool(5);

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    // 连续读线程
    private void sequentialRead() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The address and length are read once when the run starts, so editing them takes
                // effect only on the next run.
                byte data0 = (byte) ((Integer.parseInt(edtAddressInput.getText().toString(), 16) >> 8) & 0x00ff);
                byte data1 = (byte) (Integer.parseInt(edtAddressInput.getText().toString(), 16) & 0x00ff);
                int iLength = 0;
                if (edtLengthInput.getText().length() == 0 || edtLengthInput.getText().toString().equals("0")) {
                    iLength = 1;
                } else {
                    iLength = Integer.parseInt(edtLengthInput.getText().toString(), 10);
                }
                // The do-while always performs at least one read. Only successful reads notify the
                // handler, each with its own buffer so the next read cannot change a line being
                // shown, and the 20 ms pause sets the polling rate. A last message without bytes
                // then has the handler show the history and reset it.
                do {
                    byte[] bytes = new byte[64 * (iLength / 63 + 1)];
                    if (iicRead(data0, data1, bytes, iLength)) {
                        mHandler.obtainMessage(RECEIVER_MESSAGE_SUCCESS, iLength, 0, bytes).sendToTarget();
                    }
                    SystemClock.sleep(20);
                } while (bottonMode);
                mHandler.sendEmptyMessage(RECEIVER_MESSAGE_SUCCESS);

            }
        });
    }

    private void openDevices() {
        // The receiver gets this activity as its listener.
        iicOpenDevicesReceiver = new OpenDevicesReceiver(IICOperation.this);
        // Registered here on the main thread, so onDestroy always finds it registered.
        IntentFilter iFilter = new IntentFilter(USB_ACTION);    //创建过滤器
        registerReceiver(iicOpenDevicesReceiver, iFilter);//注册广播过滤器

        //开启线程检测设备的插入，如果有多个设备的话
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The worker waits one second before it starts polling.
                SystemClock.sleep(1000);
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);//获取设备许可

                // Polls every 100 ms and ends only when isNeedFindDevice is cleared.
                while (isNeedFindDevice) {
                    SystemClock.sleep(100);
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    if (deviceList == null) {
                        continue;
                    }
                    for (UsbDevice device : deviceList.values()) {//遍历连接的USB设备
                        // The first device that matches one of these vendor IDs ends the scan for
                        // this pass.
                        if (device.getVendorId() == 10182 || device.getVendorId() == 10176 || device.getVendorId() == 8746 || device.getVendorId() == 1386) {

                            // With permission, initDevice rescans every device; without it, a
                            // request is made and the loop keeps polling, so a device is picked up
                            // on a later pass once permission is granted.
                            if (mUsbManager.hasPermission(device)) {//判断是否拥有权限
                                initDevice();//初始化USB设备

                            } else {
                                mUsbManager.requestPermission(device, mPermissionIntent);//请求权限
                                // Waits for the permission answer before scanning again, so the
                                // dialog is not requested every 100 ms.
                                SystemClock.sleep(1500);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    private void initDevice() {
        Collection<UsbDevice> usbDeviceList = mUsbManager.getDeviceList().values();// 获取usb相关设备
        if (!usbDeviceList.isEmpty()) {
            for (UsbDevice device : usbDeviceList) {// 遍历初始化usb设备
                if (device.getVendorId() == 8746 || device.getVendorId() == 10182 || device.getVendorId() == 10176 || device.getVendorId() == 1386) {
                    if (mUsbManager.hasPermission(device)) {//判断是否拥有权限
                        // Interface index 1 is always used. An endpoint that is not OUT is stored
                        // as IN, and if there are several, the last one of each direction wins.
                        UsbInterface usbInterface = device.getInterface(1);
                        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {//获取端点
                            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                                this.mUsbEndpointOut = endpoint;
                            else
                                this.mUsbEndpointIn = endpoint;
                        }

                        // Once both endpoints exist, polling stops and the device is opened. The
                        // interface is claimed with force=true, which detaches any kernel driver,
                        // and CONNECTED_SUCCESS then enables the buttons.
                        if (mUsbEndpointIn != null && mUsbEndpointOut != null) {//读写端点都已找到，建立连接
                            isNeedFindDevice = false;
                            mUsbInterface = usbInterface;
                            // 建立连接
                            mUsbDeviceConnection = mUsbManager.openDevice(device);
                            mUsbDeviceConnection.claimInterface(mUsbInterface, true);
                            // 通知界面连接成功
                            if (mUsbEndpointIn != null) {
                                mHandler.sendEmptyMessage(CONNECTED_SUCCESS);
                            }
                        } else {//端点不全时先发送一个控制命令
                            // If either endpoint is missing, the device is opened, a control
                            // transfer with no data is sent, and the thread waits one second; the
                            // polling loop then calls initDevice again. The previous pass's
                            // connection is closed first.
                            if (mUsbDeviceConnection != null) {
                                mUsbDeviceConnection.close();
                            }
                            this.mUsbDeviceConnection = mUsbManager.openDevice(device);
                            if (mUsbDeviceConnection != null) {
                                mUsbDeviceConnection.controlTransfer(0x00 , 0x09, 0x0002, 0x0000, null, 0, 100);
                                SystemClock.sleep(1000);

                            }

                        }
                    } else {//申请usb 权限
                        // This permission request broadcasts an intent with an empty action, not
                        // ACTION_USB_PERMISSION.
                        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(""), 0));

                    }
                }

            }

        }
    }

    // IIC读操作
    private byte[] iicByteData = {3, 0, 15, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Sends one 64-byte read command: byte 1 is 0 for a read, bytes 3-4 hold the address, bytes
     * 5-6 hold the length. It then reads 64-byte reply packets into bytes at offsets 0, 64 and so
     * on. It returns false once onDestroy has closed the connection; onDestroy waits for a read
     * in progress to end.
     */
    private synchronized boolean iicRead(byte addr0, byte addr1, byte[] bytes, int iLength) {
        if (mUsbDeviceConnection == null) {
            return false;
        }
        iicByteData[1] = 0x00;
        iicByteData[2] = 0x0f;
        iicByteData[3] = addr0;
        iicByteData[4] = addr1;
        iicByteData[5] = 0;
        iicByteData[6] = 63;
        int iTemp1 = 7;
        int iTemp2 = 0;
        int index = 1;

        for (iTemp1 = 7; iTemp1 < 64; iTemp1++) {
            iicWriteData[iTemp1] = 0x00;
        }
        // Each reply packet carries 63 data bytes after one leading byte, so iLength 100 needs
        // 2 packets (128 bytes) and iLength 63 needs one; bytes must hold 64 bytes a packet.
        index = (iLength + 62) / 63;
        // The length is stored high byte first, so 300 becomes 0x01, 0x2c.
        iicByteData[5] = (byte) (iLength >> 8);
        iicByteData[6] = (byte) (iLength);
        // Returns false if fewer than 64 bytes go out within 100 ms.
        if (mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100) != 64)
            return false;
        for (iTemp1 = 0; iTemp1 < index; iTemp1++) {
            isReceiverMessage = false;
            // A short reply posts DEBUG_MESSAGE_ERROR, which the handler ignores.
            if (mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, bytes, 64 * iTemp1, 64, 100) != 64) {
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
        }
        // 去掉每个64字节包的首字节，把数据紧凑到缓冲区前部
        iTemp2 = 0;
        // Removes each packet's leading byte. For iLength 100: bytes[0]=bytes[1] through
        // bytes[62]=bytes[63]; then iTemp2 becomes 2, so bytes[63]=bytes[65], skipping index 64.
        // The source index is always ahead of the target, so no source byte is overwritten before
        // it is copied.
        for (iTemp1 = 0; iTemp1 < iLength; iTemp1++) {
            if ((iTemp1 % 63) == 0)
                iTemp2++;
            bytes[iTemp1] = bytes[iTemp1 + iTemp2];
        }
        return true;
    }

    /**
     * Uses the same packet layout as iicByteData; byte 1 is set to 0x01 for a write, and up to 57
     * payload bytes fill indexes 7 to 63.
     */
    private byte[] iicWriteData = {3, 0, 15, 0x00, 0x00, 0x00, 0x39, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};


    /**
     * Splits the data into 57-byte packets, each sent with its own start address. For iLength 100,
     * packets of 57 and 43 bytes go out, and the second address is 57 higher.
     */
    private boolean iicWrite(byte addr0, byte addr1, byte[] bytes, int iStart, int iLength) {
        int iTemp1 = 0, iTemp2 = 0, iLenthTemp = 0;
        iicWriteData[1] = 0x01;
        iicWriteData[2] = 0x0f;
        iicWriteData[3] = addr0;
        iicWriteData[4] = addr1;
        iicWriteData[5] = 0;
        iicWriteData[6] = 57;
        int index = 1;
        // Rebuilds the 16-bit address from the two bytes; the masks stop sign extension, so 0x81
        // and 0x40 give 0x8140.
        int iWriteDataAddr = ((addr0 & 0xff) << 8) | (addr1 & 0xff);

        // 每包最多写57个字节
        index = iLength / 57 + 1;
        for (iTemp2 = 0; iTemp2 < index; iTemp2++) {
            iTemp1 = iStart + 57 * iTemp2;
            iLenthTemp = iLength - (iTemp1 - iStart);
            if (iLenthTemp < 57)
                iicWriteData[6] = (byte) iLenthTemp;
            else
                iicWriteData[6] = 57;

            // Always copies 57 bytes starting at iTemp1, so bytes must hold at least iTemp1+57
            // entries whatever the length in byte 6 says.
            for (byte i = 7; i < 64; i++) {
                iicWriteData[i] = bytes[iTemp1 + i - 7];
            }
            if (mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicWriteData, 0, 64, 100) != 64) {
                mHandler.sendEmptyMessage(DEBUG_MESSAGE_ERROR);
                return false;
            }
            // Advances the address by 0x39 (57) so the next packet continues where this one ended:
            // 0x8140 becomes 0x8179.
            iWriteDataAddr += 0x39;
            iicWriteData[3] = (byte) (iWriteDataAddr >> 8);
            iicWriteData[4] = (byte) iWriteDataAddr;
        }

        return true;
    }

    /**
     * Sends a single write packet in which byte 2 carries data0 and the one payload byte is data1;
     * returns true when all 64 bytes were sent.
     */
    private boolean iicByteWrite(byte addr0, byte addr1, byte data0, byte data1) {
        boolean bTemp = false;
        iicByteData[1] = 0x01;
        iicByteData[2] = data0;
        iicByteData[3] = addr0;
        iicByteData[4] = addr1;
        iicByteData[5] = 0;
        iicByteData[6] = 1;
        iicByteData[7] = data1;
        if (mUsbEndpointIn != null && mUsbEndpointOut != null)
            bTemp = (mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100) == 64);
        else
            bTemp = (mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100) == 64);

        return bTemp;
    }

    /**
     * Returns true once iicRead or iicByteRead has started a read.
     */
    private boolean iicTest() {
        return !isReceiverMessage;
    }

    private byte iicByteRead(byte addr0, byte addr1) {
        //读写数据，第一个字节指示读写，0x01写，0x00读；第二个字节是IIC地址；后面是地址，长度和内容
        iicByteData[1] = 0x00;
        iicByteData[2] = 0x0f;
        iicByteData[3] = addr0;
        iicByteData[4] = addr1;
        iicByteData[5] = 0;
        iicByteData[6] = 1;
        iicByteData[7] = 0;
        // On success, the answer is mBytes[1], the byte after the reply packet's leading byte;
        // 0x77 comes back when either transfer falls short. The reply wait allows up to 3000 ms.
        if (mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100) != 64)
            return 0x77;

        isReceiverMessage = false;
        if (mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, mBytes, 0, 64, 3000) == 64)
            return mBytes[1];
        return 0x77;
    }

    //销毁应用程序，释放资源
    @Override
    protected void onDestroy() {
        // A continuous read is stopped, and the interface is released before the connection is
        // closed, under the lock that iicRead holds, so a read in progress ends first. Clearing
        // isNeedFindDevice ends the polling loop, shutdownNow interrupts the workers, and the
        // receiver is unregistered.
        super.onDestroy();
        ConstantsActivity.activityList.remove(this);
        bottonMode = false;
        synchronized (this) {
            if (mUsbDeviceConnection != null) {
                if (mUsbInterface != null) {
                    mUsbDeviceConnection.releaseInterface(mUsbInterface);
                }
                mUsbDeviceConnection.close();
                this.mUsbDeviceConnection = null;
            }
        }
        mUsbEndpointIn = null;
        mUsbEndpointOut = null;
        isReceiverMessage = false;
        isNeedFindDevice = false;

        mThreadPool.shutdownNow();
        unregisterReceiver(iicOpenDevicesReceiver);
    }
}
