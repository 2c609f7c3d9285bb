/*
 * Connects over USB to a touch IC bridge, reads the IC configuration to learn the sensor grid
 * size, and shows live raw, difference, reference, manual-difference and stylus frames in a
 * GridLayout. It also runs a short-circuit test followed by a 16-frame max/min test. A pool thread
 * finds and claims the device. onClick then picks a mode in showFlag and a register address, and
 * showRawdata's loop waits for the IC's frame-ready flag, calls getRawdata to read and reorder the
 * frame, and posts a message that mHandler draws on the UI thread. The loop and the handler hand
 * mRawdataBytes, datatemp and iDataShow back and forth through bShowDataFlag, and the transfer
 * methods share one command packet under the activity lock. count equal to 1000 marks that no
 * acquisition loop is running.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataAnalysis extends AppCompatActivity implements OpenDevicesReceiver.OpenDevicesListener,View.OnClickListener{
    /**
     * byProductType is set to GT7 by initDevice for three product IDs. Nothing in this class
     * assigns GT9, so any other device keeps byProductType at 0 and takes every non-GT7 branch,
     * which is the 42x30 layout with big-endian values.
     */
    private static final byte GT7=2;
    private static final byte GT9=1;
    private Context mAlertContext;
    private  Button btn_RawdataShow;
    private Button btn_DiffdataShow;
    private Button btn_ReffdataShow;
    private Button btn_ManualdiffdataShow;
    private Button btn_Manualreff;
    private Button btn_StylusDataShow;
    private Button btn_Test;
    private Button btn_Stop;
    private EditText edt_RowNum;
    private EditText edt_ColNum;
    private EditText edt_Maximum;
    private EditText edt_Minimum;
    private EditText edt_TestiInformation;
    private EditText edtShortCircuitInfo;
    public String Update_log;
    private GridLayout textGridLayout;
    /**
     * The order matters: InitButton and InitEditText fill the view fields that InitListener and
     * InitData use, and openDevices runs last so that the CONNECTED_SUCCESS message finds the
     * buttons ready. The activity is added to ConstantsActivity.activityList here and removed
     * again in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataanalysis);
        mAlertContext = this;
        ConstantsActivity.activityList.add(this);
        InitButton();
        InitEditText();
        InitListener();
        InitData();
        initTextView();
        openDevices();
    }

    /**
     * "en" and "zh" select English and Chinese, and any other string falls back to US English. A
     * null argument makes the string switch throw a NullPointerException.
     */
    protected void switchLanguage(String language){
        //设置应用语言类型
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        switch (language){
            case "en":
                config.locale = Locale.ENGLISH;
                resources.updateConfiguration(config,dm);
                break;
            case "zh":
                config.locale = Locale.CHINESE;
                resources.updateConfiguration(config,dm);
                break;
            default:
                config.locale = Locale.US;
                resources.updateConfiguration(config,dm);
                break;
        }
    }
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Manual reference capture stays disabled until the manual-difference mode enables it in
     * onClick.
     */
    private void InitButton() {
        btn_RawdataShow=(Button)findViewById(R.id.rawdata);
        btn_DiffdataShow=(Button)findViewById(R.id.diffdata);
        btn_ReffdataShow=(Button)findViewById(R.id.reffdata);
        btn_ManualdiffdataShow=(Button)findViewById(R.id.manualdiff);
        btn_Manualreff=(Button)findViewById(R.id.manualreff);
        btn_StylusDataShow=(Button)findViewById(R.id.stylusdata);
        btn_Test=(Button)findViewById(R.id.testting);
        btn_Stop=(Button)findViewById(R.id.stop);
        btn_Manualreff.setEnabled(false);
    }
    private void InitEditText() {
        edt_RowNum=(EditText)findViewById(R.id.inputrownum);
        edt_ColNum=(EditText)findViewById(R.id.inputcolnum);
        edt_Maximum=(EditText)findViewById(R.id.inputmaximum);
        edt_Minimum=(EditText)findViewById(R.id.inputminimum);
        edt_TestiInformation=(EditText)findViewById(R.id.maxandmintestinfo);
        // Removing the key listener leaves the test log fields showing only the text the handler
        // writes, with no keyboard editing.
        edt_TestiInformation.setKeyListener(null);
        edtShortCircuitInfo=(EditText)findViewById(R.id.shortcircuitinfo);
        edtShortCircuitInfo.setKeyListener(null);
    }
    private void InitListener() {
        btn_RawdataShow.setOnClickListener(this);
        btn_DiffdataShow.setOnClickListener(this);
        btn_ReffdataShow.setOnClickListener(this);
        btn_ManualdiffdataShow.setOnClickListener(this);
        btn_Manualreff.setOnClickListener(this);
        btn_StylusDataShow.setOnClickListener(this);
        btn_Test.setOnClickListener(this);
        btn_Stop.setOnClickListener(this);
    }
    /**
     * Seven action buttons start disabled and are enabled only by CONNECTED_SUCCESS once a device
     * is claimed. The Stop button is left enabled. The grid fetched here is cleared and refilled
     * by every draw path in mHandler.
     */
    private void InitData() {
        btn_RawdataShow.setEnabled(false);
        btn_DiffdataShow.setEnabled(false);
        btn_ReffdataShow.setEnabled(false);
        btn_ManualdiffdataShow.setEnabled(false);
        btn_Manualreff.setEnabled(false);
        btn_StylusDataShow.setEnabled(false);
        btn_Test.setEnabled(false);
        textGridLayout = (GridLayout) findViewById(R.id.AllGridLayout);
    }

    /**
     * The receiver is registered for USB_ACTION, while the permission PendingIntent broadcasts
     * ACTION_USB_PERMISSION.
     */
    private  final static String USB_ACTION = "com.host2device";
    private  final static String ACTION_USB_PERMISSION = "com.host2device.USB_PERMISSION";
    private Context mContext;
    private ExecutorService mThreadPool;//线程池
    private OpenDevicesReceiver daOpenDevicesReceiver;
    private UsbManager mUsbManager;
    private UsbEndpoint mUsbEndpointIn,mUsbEndpointOut;//定义变量：输入、输出端点
    private UsbDeviceConnection mUsbDeviceConnection;//定义USB通道连接
    private UsbInterface mUsbInterface;
    private UsbRequest mUsbRequest=new UsbRequest();//USB请求
    public void openDevices() {
        // The device discovery task and every acquisition task started by showRawdata run on this
        // pool. onDestroy shuts it down with shutdownNow.
        mThreadPool = Executors.newFixedThreadPool(5);
        // The application context is used for the permission PendingIntents and for the TextViews
        // that the handler creates for each grid cell.
        mContext = DataAnalysis.this.getApplicationContext();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);//取得UsbManager
        daOpenDevicesReceiver=new OpenDevicesReceiver(DataAnalysis.this);
        // Registered here on the main thread, so onDestroy always finds it registered.
        IntentFilter filter = new IntentFilter(USB_ACTION);
        registerReceiver(daOpenDevicesReceiver, filter);
        // The discovery task runs until initDevice clears isNeedFindDevice after claiming both
        // endpoints, or until onDestroy clears it. Each pass sleeps 100 ms and then scans the
        // attached devices.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Gives the activity a moment to finish starting before polling begins.
                SystemClock.sleep(1000);
                // The request code and flags are both 0, so the broadcast carries only the
                // ACTION_USB_PERMISSION action.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext,0, new Intent(ACTION_USB_PERMISSION),0 );
                //如果isNeedFindDevice为真，一直寻找可用的USB设备
                while (isNeedFindDevice) {
                    SystemClock.sleep(100);
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    if (deviceList != null) {
                        for (UsbDevice onedevice : deviceList.values()) {
                            // Only these four vendor IDs are accepted, and initDevice checks the
                            // same list again on its own scan.
                            if ((onedevice.getVendorId() == 0x27C0)||(onedevice.getVendorId() == 0x27C6)||(onedevice.getVendorId() == 0x222a)||
                                    (onedevice.getVendorId()==0x056A)) {
                                //如果没有该USB设备的访问权限就申请一次
                                if (!mUsbManager.hasPermission(onedevice)) {
                                    // Permission is requested, then the loop waits for the answer
                                    // before scanning again, so the dialog is not requested every
                                    // 100 ms. The device is only used on a later pass, once
                                    // permission has been granted.
                                    mUsbManager.requestPermission(onedevice, mPermissionIntent);
                                    SystemClock.sleep(1500);
                                } else {//直接使用该设备
                                    // initDevice does not receive onedevice. It walks the whole
                                    // device list again and uses the first matching device that
                                    // has permission.
                                    initDevice();
                                }
                                //只考虑仅有一个vid符合的USB设备连入的情形，故直接退出
                                break;
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Takes the endpoints of interface 1 of each matching device. When both directions are
     * present, it claims the interface, works out the product type and signals CONNECTED_SUCCESS.
     * When a direction is missing, it reopens the device and sends SET_CONFIGURATION, so that a
     * later discovery pass can retry. Devices without permission get a new permission request.
     */
    private void initDevice() {
        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
        UsbDevice usbDevice;
        UsbEndpoint endpoint;
        while (deviceIterator.hasNext()) {
            usbDevice = deviceIterator.next();
            if ((usbDevice.getVendorId() == 0x27C0)||(usbDevice.getVendorId() == 0x27C6)||(usbDevice.getVendorId() == 0x222a)||
                    (usbDevice.getVendorId()==0x056A)) {
                //有权限就使用，没有权限就申请权限
                if (mUsbManager.hasPermission(usbDevice)) {
                    UsbInterface usbInterface = usbDevice.getInterface(1);//取得设备接口
                    //目前不需要判断usbInterface是否是HID，本例程默认就是HID
                    for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                        endpoint = usbInterface.getEndpoint(j);
                        //输出OUT，输入IN
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            mUsbEndpointOut = endpoint;//设备输出端
                        } else {
                            mUsbEndpointIn = endpoint;//设备输入端
                        }
                    }
                    //如果既有输入又有输出，才使用该设备初始化USB端点和连接，否则继续搜索
                    if (mUsbEndpointIn != null && mUsbEndpointOut != null) {//如果符合if则说明已经找到了该设备，而且设备信息已获取
                        // Clearing the flag ends the discovery loop after the current pass, so
                        // initDevice is not called again.
                        isNeedFindDevice = false;
                        mUsbInterface = usbInterface;
                        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
                        // With force set to true, claimInterface detaches a kernel driver that
                        // holds the interface. Without this, the bulk transfers could not use the
                        // endpoints.
                        mUsbDeviceConnection.claimInterface(mUsbInterface, true);
                        if (mUsbEndpointIn != null) {
                            iProductId =usbDevice.getProductId();
                            // These three product IDs select the GT7 layout: 44x72 grid,
                            // little-endian node values, and the 0x82xx event register.
                            if ((iProductId == 0x819) || (iProductId == 0x8191) || (iProductId == 0x528)) {
                                byProductType = GT7;
                            }
                            // initDevice runs on a pool thread, so the buttons are enabled through
                            // the handler on the UI thread.
                            mHandler.sendEmptyMessage(CONNECTED_SUCCESS);
                        }
                    } else {
                        // The previous pass's connection is closed before the device is opened again.
                        if (mUsbDeviceConnection != null) {
                            mUsbDeviceConnection.close();
                        }
                        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
                        if (mUsbDeviceConnection != null) {
                            // A standard host-to-device request, with bmRequestType 0 and bRequest
                            // 9, asks for configuration value 2. The 1 s pause gives the device
                            // time to re-enumerate before the next discovery pass calls initDevice
                            // again.
                            mUsbDeviceConnection.controlTransfer(0, 9, 2, 0, null, 0, 100);//切换SET_CONFIGURATION的会话
                            SystemClock.sleep(1000);
                        }
                    }
                } else {
                    // The PendingIntent here has an empty action, so the permission reply is not
                    // routed to the receiver registered in openDevices.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(""), 0);
                    mUsbManager.requestPermission(usbDevice, pendingIntent);
                }
            }
        }
    }

    private boolean isReceiverMessage = true;
    /**
     * The largest frame is 44x72 nodes at 2 bytes, which is 6336 bytes. That needs ceil(6336/63) =
     * 101 packets, and iicRead stacks them at 64-byte strides, so the buffer is 101*64 = 6464
     * bytes.
     */
    private byte[] mRawdataBytes = new byte[6464];
    /**
     * Holds the reference frame captured on the first manual-difference frame. Each later frame is
     * shown as this reference minus the current frame.
     */
    private int[] mManualRefInt = new int[3232];
    /**
     * datatemp holds the decoded frame in row-major order, as row*colnum+column. iDataShow is the
     * display copy that getRawdata fills, and the manual-difference draw overwrites it with the
     * difference.
     */
    private int []datatemp=new int[3232];
    private int []iDataShow=new int[3232];
    /**
     * Receives the 64-byte reply packet of iicByteRead, whose byte 1 is the register value. It
     * also receives the configuration read in onClick: 444 bytes need 8 packets, which is 512
     * bytes.
     */
    private byte[] mBytes = new byte[1024];
    private boolean isNeedFindDevice = true;
    private byte byProductType = 0;
    private int iProductId;
    /**
     * Used for frame skipping on GT7. onClick sets both counters to 8 for GT7 and to 0 otherwise.
     * After the second frame the loop resets the count to 0 and then skips eight frames,
     * acknowledging each one, until the count reaches 8 again. The result is one frame drawn out
     * of every nine. On other devices both counters stay 0, so no frame is skipped.
     */
    private byte byDisplayFrame = 8;
    private byte byDisplayFrameCount = 8;
    private int colnum,rownum;
    /**
     * stTestLogShow is the header text of the max/min test, and the handler shows it followed by
     * stTestLog. updateLogShow is only ever reset.
     */
    String stTestLogShow = "";
    String updateLogShow = "";
    /**
     * The mode, set by onClick: 1 raw, 2 manual difference, 3 difference (non-GT7), 4 idle or
     * reference, 5 stop requested, 6 short plus max/min test, 7 difference (GT7), 8 stylus. The
     * acquisition loop reads it on every pass, so a change takes effect on the next frame.
     */
    private byte showFlag = 0;
    /**
     * Selects what TEST_DATA_MESSAGE does. 1 shows the short-test log, 2 decodes and counts
     * max/min frames, and 0 makes that message do nothing.
     */
    private byte btTestStep = 0;
    private int iMinimum,iMaximum;
    private boolean bTestMaxResult,bTestMinResult;
    /**
     * Reset to 0 in onClick before each test. The test ends at 16 frames, so these byte counters
     * stay well within range.
     */
    private byte byMaximumOverCount,byMinimumOverCount;
    private byte byTestCount,byReTestCount;
    /**
     * Set by the acquisition loop when it hands a frame to the handler and cleared once the
     * handler has drawn it; the loop reads no new frame until then.
     */
    private volatile boolean bShowDataFlag = false;
    /**
     * The 64-byte command packet shared by iicRead, iicByteRead and iicByteWrite. Index 1 selects
     * read (0) or write (1), index 2 is a bank byte, indexes 3 and 4 hold the register address
     * high byte then low byte, index 6 is the byte count, and data starts at index 7. All three
     * methods are synchronized, so they never build packets here at the same time.
     */
    private  byte[] iicByteData = new byte[]{
            3, 0, 15, 0, 0x00, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
    /**
     * The write packet for iicWrite has the same layout as iicByteData. Its payload area from
     * index 7 to 63 holds at most 57 bytes.
     */
    private byte[] iicWriteData = new byte[]{
            3, 0, 15, 0, 0x00, 0, 57, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};

    /**
     * The handler message codes. STYLUS_DATA_MESSAGE also has the same value as showFlag's stylus
     * mode, and getRawdata compares showFlag against it.
     */
    private static final int LOG1_MESSAG = 1;
    private static final int RAWDATA_MESSAGE=0;
    private static final int CLEAR_MESSAGE = 2;
    private static final int LOG2_MESSAGE = 3;
    private static final int CONNECTED_SUCCESS = 4;
    private static final int DIFF_MESSAGE=5;
    private static final int MANUALDIFF_MESSAGE=6;
    private static final int TEST_DATA_MESSAGE=7;
    private static final int STYLUS_DATA_MESSAGE=8;
    /**
     * Reads readlen bytes starting at a 16-bit register address, in chunks of 63 payload bytes.
     * Each reply is a 64-byte packet whose first byte is a header. readbuffer must hold readNum*64
     * bytes, because raw packets are stacked at 64-byte strides before compaction. Returns false
     * on the first short transfer, which leaves the buffer partly filled, and once onDestroy has
     * closed the connection. The transfer methods hold the activity's lock, so the UI thread and
     * the acquisition loop never interleave their commands and replies.
     */
    private synchronized boolean iicRead(byte regaddr1, byte regaddr2, byte[] readbuffer, int readlen) {
        if (mUsbDeviceConnection == null) {
            return false;
        }
        // The header is rebuilt on every call because iicByteWrite and iicByteRead leave other
        // values in the shared packet.
        iicByteData[1] = 0;
        iicByteData[2] = 0x0F;
        iicByteData[3] = regaddr1;
        iicByteData[4] = regaddr2;
        iicByteData[5] = 0;
        iicByteData[6] = 63;
        for (int i = 7; i < 64; i++) {
            iicByteData[i] = 0;
        }
        int cmdlen = 64;
        // Combines the two address bytes into one 16-bit address, for example 0x8B and 0x98 give
        // 0x8B98. The loop can then step it by 63 for each chunk.
        int reg16addr = ((regaddr1 & 0xFF) << 8) + (regaddr2 & 0xFF);
        // The number of packets is readlen divided by 63, rounded up. For example, readlen 130
        // gives 2 + 1 = 3 packets carrying 63, 63 and 4 bytes.
        int readNum = (readlen / 63);
        if ((readlen % 63) != 0) {
            readNum++;
        }
        int leftbyte = 0;
        for (int i = 0; i < readNum; i++) {
            // For the last chunk, leftbyte falls below 63 and becomes the count placed in the
            // header. In the 130-byte example that is 130 - 126 = 4.
            leftbyte = readlen - i * 63;
            if (leftbyte < 63) {
                iicByteData[6] = (byte) leftbyte;
            } else {
                iicByteData[6] = 63;
            }

            int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, cmdlen, 100);//发送指令给设备
            if (status != cmdlen) {
                return false;
            }
            isReceiverMessage = false;
            // Packet i lands at offset i*64 with its header byte still in place. The compaction
            // below removes those headers.
            status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, readbuffer, i * 64, 64, 3000);//读取返回的数据
            if (status != cmdlen) {
                return false;
            }
            // Advances to the next chunk's register, for example from 0x8B98 to 0x8BD7.
            reg16addr += 63;
            iicByteData[3] = (byte) (reg16addr >> 8);
            iicByteData[4] = (byte) reg16addr;
        }
        // each 64-byte packet starts with one header byte; drop them to compact the data
        int readDataPack = 0;
        // Data byte i sits after readDataPack header bytes, which is i/63 + 1. For example, i = 63
        // reads readbuffer[65], the first data byte of packet 1, since packet 1 starts at offset
        // 64. The source index is never behind i, so the copy can run forward in place.
        for (int i = 0; i < readlen; i++) {
            if (i % 63 == 0) {
                readDataPack++;
            }
            readbuffer[i] = readbuffer[i + readDataPack];
        }
        return true;
    }

    /**
     * Writes writelen bytes from writebuffer, starting at offset, to consecutive registers in
     * packets of up to 57 bytes. It reads no reply and returns false on the first packet the OUT
     * endpoint does not fully accept.
     */
    private synchronized boolean iicWrite(byte regaddr1, byte regaddr2, byte[] writebuffer, int offset, int writelen) {
        if (mUsbDeviceConnection == null) {
            return false;
        }
        iicWriteData[1] = 1;
        iicWriteData[2] = 15;
        iicWriteData[3] = regaddr1;
        iicWriteData[4] = regaddr2;
        iicWriteData[5] = 0;
        iicWriteData[6] = 57;
        int reg16addr = 0;

        int cmdlen = 64;
        // One packet is added beyond the whole 57-byte chunks. For the 80-byte GT9 short config
        // this gives 2 packets, of 57 and 23 bytes. When writelen is an exact multiple of 57, the
        // last packet has a count of 0.
        int writeNum = (writelen / 57);
        writeNum++;

        reg16addr = ((regaddr1 & 0xFF) << 8) + (regaddr2 & 0xFF);
        int leftbyte = 0;
        for (int i = 0; i < writeNum; i++) {
            // The offset terms cancel, so leftbyte is writelen - i*57.
            leftbyte = writelen + offset - (i * 57 + offset);
            if (leftbyte < 57) {
                iicWriteData[6] = (byte) leftbyte;
            } else {
                iicWriteData[6] = 57;
            }

            for (int j = 0; j < iicWriteData[6]; j++) {
                iicWriteData[7 + j] = writebuffer[i * 57 + offset + j];
            }
            // Clears the unused tail of the payload so bytes from the previous chunk are not sent
            // again.
            for (int j = iicWriteData[6]; j < 64 - 7; j++) {
                iicWriteData[7 + j] = 0;
            }
            int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicWriteData, 0, cmdlen, 100);//发送指令给设备
            if (status != cmdlen) {
                return false;
            }
            // The address advances by 57 for each packet, matching the payload size. For example,
            // 0xC000 becomes 0xC039.
            reg16addr += 57;
            iicWriteData[3] = (byte) ((reg16addr & 0xFF00) >> 8);
            iicWriteData[4] = (byte) (reg16addr & 0xFF);
        }
        return true;
    }

    /**
     * Sends a one-byte write of data to the register at regaddr1:regaddr2, using the given bank
     * value instead of the usual 0x0F. No reply is read.
     */
    private synchronized boolean iicByteWrite(byte regaddr1, byte regaddr2, byte bank, byte data) {
        iicByteData[1] = 1;
        iicByteData[2] = bank;
        iicByteData[3] = regaddr1;
        iicByteData[4] = regaddr2;
        iicByteData[5] = 0;
        iicByteData[6] = 1;
        iicByteData[7] = data;
        int status = 0;
        // After onDestroy clears the endpoints, status stays 0 and the method returns false
        // without touching the connection.
        if ((mUsbEndpointIn != null) && (mUsbEndpointOut != null)) {
            status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100);//发送指令给设备
        }
        if (status != 64) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads one register byte. 0x77 (119) is returned when the connection is gone or a transfer
     * falls short, so a register that really holds 0x77 cannot be told apart from a failure.
     */
    private synchronized byte iicByteRead(byte regaddr1, byte regaddr2) {
        if (mUsbDeviceConnection == null) {
            return 0x77;
        }
        iicByteData[1] = 0;
        iicByteData[2] = 0x0F;
        iicByteData[3] = regaddr1;
        iicByteData[4] = regaddr2;
        iicByteData[5] = 0;
        iicByteData[6] = 1;
        iicByteData[7] = 0;
        int cmdlen = 64;
        int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, cmdlen, 100);//发送指令给设备
        if (status != cmdlen) {
            return 0x77;
        } else {
            // Pauses 24 ms before and after reading the reply, so each call takes at least about
            // 48 ms. This spaces out the acquisition loop's polling of the event register.
            SystemClock.sleep(24);
            isReceiverMessage = false;
            status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, mBytes, 0, 64, 3000);//读取返回的数据
            SystemClock.sleep(24);
            if (status == cmdlen) {
                // Byte 0 of the reply packet is the header, so the register value is at index 1.
                return mBytes[1];
            } else {
                return 0x77;
            }
        }
    }

    /**
     * For GT7, registers 0x8041 and 0x8042 are written first. Then 0x01 is written to 0x8040 with
     * bank 0x06. Only the result of the final write is returned.
     */
    private boolean changeToDebugMode() {
        if (byProductType == GT7) {
            iicByteWrite((byte) 0x80, (byte) 0x41, (byte) 0x0F, (byte) 0x00);
            iicByteWrite((byte) 0x80, (byte) 0x42, (byte) 0x0F, (byte) 0xFF);
        }
        if (iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x06, (byte) 0x01) == false) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Mirrors changeToDebugMode: GT7 clears 0x8041 and 0x8042, then 0x00 is written to 0x8040 with
     * bank 0x07. Only that last write decides the result.
     */
    private boolean changeToNormalMode() {
        if (byProductType == GT7) {
            iicByteWrite((byte) 0x80, (byte) 0x41, (byte) 0x0F, (byte) 0x00);
            iicByteWrite((byte) 0x80, (byte) 0x42, (byte) 0x0F, (byte) 0x00);
        }
        if (iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x07, (byte) 0x00) == false) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * The frame start address for the current mode, set by onClick, for example 0x8B98 for raw
     * data on non-GT7 devices.
     */
    private byte showAddressHigh;
    private byte showAddressLow;
    /**
     * 1000 means no acquisition loop is running, and onClick starts one only then. Each pass of
     * the loop decrements it, stopping at 0, so 999 marks the first frame of a run. The
     * manual-difference mode uses that first frame as its reference.
     */
    int count=1000;
    /**
     * Reads one frame from showAddressHigh:showAddressLow into mRawdataBytes, decodes it into
     * datatemp and iDataShow for the current mode, and then acknowledges the frame on the event
     * register. It returns false if either the read or the acknowledge fails.
     */
    private boolean getRawdata() {
        int i, j, readlen;
        i=0;
        j=0;
        // With the default non-GT7 grid of 42 columns and 30 rows, this is 42*30*2 = 2520 bytes.
        readlen = colnum * rownum * 2;
        if(showFlag==STYLUS_DATA_MESSAGE)
        {
            // In stylus mode only one value per column and per row, plus two extra entries, are
            // read. For GT7 that is (44+72+2)*2 = 236 bytes, and the handler decodes them itself.
            readlen=((colnum+rownum+2)*2);
        }
        if(iicRead(showAddressHigh,showAddressLow,mRawdataBytes,readlen)==false)
        {
            return false;
        }
        if(showFlag!=STYLUS_DATA_MESSAGE)
        {
            i = 0;
            for (int c = 0; c < rownum; c++) {
                j = 0;
                for (int a = 0; a < colnum; a++) {
                    // The IC lists nodes column by column, while datatemp is row-major. For
                    // example, with 30 rows and 42 columns, row 1 column 2 is device node 1+30*2 =
                    // 61, read from bytes 122 and 123 and stored at index 2+1*42 = 44.
                    i = c + rownum * j;
                   switch(showFlag)
                   {
                       case 7:
                       case 1:
                       case 2:
                       case 4:
                           {
                               int k= i * 2;
                               // GT7 sends the low byte first. Other devices send the high byte
                               // first, so bytes 0x05 and 0xDC decode as 0x05DC (1500) on those
                               // devices but as 0xDC05 on GT7.
                               if (byProductType == GT7){
                                   datatemp[j + c * colnum] = (mRawdataBytes[k + 1] & 0xFF) * 256;
                                   datatemp[j + c * colnum] += mRawdataBytes[k] & 0xFF;
                               }
                               else {
                                   datatemp[j + c * colnum] = (mRawdataBytes[k] & 0xFF) * 256;
                                   datatemp[j + c * colnum] += mRawdataBytes[k + 1] & 0xFF;
                               }
                           }
                           break;
                       case 3:
                           // Non-GT7 difference data uses one unsigned byte per node, indexed by
                           // the device node number rather than doubled.
                           datatemp[j + c * colnum] = mRawdataBytes[i] & 0xFF;
                           break;
                   }
                    j++;
                }
            }
        }
        // 3168 is 44*72, the largest grid. Modes 5 and 6 do not decode here, so whatever datatemp
        // held before is copied.
        for(i=0;i<3168;i++)
        {
            iDataShow[i]= datatemp[i];
        }
            // Writing 0 to the event register (0x814E, or 0x824E on GT7) acknowledges the frame.
            // The loop in showRawdata waits for this register to become non-zero again before
            // reading the next frame.
            if (iicByteWrite(byProductType == GT7 ? (byte) 0x82 : (byte) 0x81, (byte) 0x4E, (byte) 0x0f, (byte) 0x00) == false) {
            return false;
        } else {
            return true;
    }
    }
    private TextView tvMaximum;
    private TextView tvMinimum;
    private TextView tvDataContent;
    private TextView tvMAD;
    private TextView mtextView;
    public void initTextView(){
        tvMaximum = (TextView)findViewById(R.id.maximumshow);
        tvMinimum = (TextView)findViewById(R.id.minimumshow);
        tvDataContent = (TextView)findViewById(R.id.datacontentshow);
        tvMAD = (TextView)findViewById(R.id.madshow);
    }
    /**
     * Starts one acquisition task on the pool. The task runs until the mode becomes idle (4) or
     * the thread is interrupted. In mode 6 it first runs the short-circuit test and then samples
     * frames for the max/min test.
     */
    private void showRawdata() {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // In test mode, btTestStep 1 makes each TEST_DATA_MESSAGE posted by the short
                    // test show Update_log in the short-circuit box.
                    if (showFlag == 6) {
                        btTestStep = 1;
                        if (byProductType == GT7) {
                            GT7xxxShortTestProc();
                        } else {
                            GT9xxxShortTestProc();
                        }
                        SystemClock.sleep(100);
                        // The handler shows the short test's log before frames are sampled, since
                        // it takes every message after step 2 for a frame.
                        while (mHandler.hasMessages(TEST_DATA_MESSAGE) && !Thread.currentThread().isInterrupted()) {
                            SystemClock.sleep(1);
                        }
                        btTestStep = 2;
                        // Debug mode is switched on only after the short test, because the test's
                        // own register sequence precedes frame sampling.
                        changeToDebugMode();

                        stTestLogShow = "";
                        stTestLog = getResources().getString(R.string.startmaxmintest);
                        stTestLogShow = stTestLogShow.concat(stTestLog);
                    }
                    // shutdownNow in onDestroy interrupts this thread, which ends both loops.
                    while (!Thread.currentThread().isInterrupted()) {
                        // The idle mode 4 ends the task. A stop request (5) reaches this point
                        // only after reading one more frame and switching the IC back to normal
                        // mode below.
                        if (showFlag == 4) {
                            break;
                        } else {
                            // The first pass takes count from 1000 to 999. It then counts down
                            // once per frame, including skipped frames, and stops at 0.
                            if ((count--) == 0) {
                                count = 0;
                            }
                            while (!Thread.currentThread().isInterrupted()) {
                                byte byEventAddr = (byte) 0x81;
                                if(byProductType==GT7)
                                {
                                    byEventAddr=(byte)0x82;
                                }
                                // wait until the IC reports a new frame
                                byte byEventReadFlag = iicByteRead(byEventAddr, (byte) 0x4E);
                                // 0 means no new frame yet. 119 is iicByteRead's failure value, so
                                // a failed read is simply polled again.
                                if (byEventReadFlag == 0 || byEventReadFlag == 119) {
                                    SystemClock.sleep(1);
                                    continue;
                                }
                                // Waits until the handler has drawn the last frame handed to it, so
                                // the staging bytes, datatemp and iDataShow are not overwritten
                                // mid-render.
                                while (bShowDataFlag && !Thread.currentThread().isInterrupted()) {
                                    SystemClock.sleep(1);
                                }
                                // Outside test mode, the staging buffer is zeroed before a frame
                                // is read, so bytes beyond a shorter read do not keep old data.
                                if (showFlag != 6 && byDisplayFrame == byDisplayFrameCount) {
                                    for (int l = 0; l < mRawdataBytes.length; l++) {
                                        mRawdataBytes[l] = 0;
                                    }
                                }
                                // Frame-skip path: counts the frame, acknowledges it without
                                // reading, and returns to the outer loop. On GT7 this repeats
                                // eight times after each frame that is drawn.
                                if (byDisplayFrame != byDisplayFrameCount) {
                                    byDisplayFrameCount++;
                                    iicByteWrite(byEventAddr, (byte) 0x4E, (byte) 0x0F, (byte) 0x00);
                                    break;
                                }
                                // Only raw, manual-difference and difference modes reset the skip
                                // counter, and only from the second frame on. Stylus and test
                                // frames on GT7 are therefore never skipped.
                                if(showFlag!=6)
                                {
                                    if(showFlag!=8)
                                    {
                                        if(showFlag!=5)
                                        {
                                            if(count<999)
                                            {
                                                byDisplayFrameCount=0;
                                            }
                                        }
                                    }
                                }
                                // A failed read or acknowledge falls to the else branch, which
                                // acknowledges the event again and goes back to polling.
                                if (true == getRawdata()) {
                                    switch (showFlag) {
                                        // Stop request: the frame just read is discarded, the IC
                                        // returns to normal mode, and showFlag 4 ends the task on
                                        // the next pass. Resetting count to 1000 lets onClick
                                        // start a new task.
                                        case 5:
                                            changeToNormalMode();
                                            SystemClock.sleep(40);
                                            showFlag = 4;
                                             count=1000;
                                            btTestStep = 0;
                                            SystemClock.sleep(10);
                                            break;
                                        case 8:
                                            bShowDataFlag = true;
                                            mHandler.sendEmptyMessage(STYLUS_DATA_MESSAGE);
                                            break;
                                        case 3:
                                            bShowDataFlag = true;
                                            mHandler.sendEmptyMessage(DIFF_MESSAGE);
                                            break;
                                        case 6:
                                            bShowDataFlag = true;
                                            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                                            break;
                                        case 2:
                                            // Only the first frame of a run (count 999) is copied
                                            // as the reference: 3168 values on GT7 and 1260
                                            // (42*30) otherwise. Setting count to 1000 while the
                                            // loop runs makes the next frame the new reference.
                                            if(count==999)
                                            {
                                                 if(byProductType==GT7)
                                                 {
                                                     for(int l=0;l<3168;l++)
                                                     {
                                                         mManualRefInt[l]= iDataShow[l];
                                                     }
                                                 }
                                                 else
                                                 {
                                                     for(int l=0;l<1260;l++)
                                                     {
                                                         mManualRefInt[l]= iDataShow[l];
                                                     }
                                                 }
                                            }
                                            bShowDataFlag = true;
                                            mHandler.sendEmptyMessage(MANUALDIFF_MESSAGE);
                                            break;
                                        case 1:
                                        case 7:
                                            bShowDataFlag = true;
                                            mHandler.sendEmptyMessage(RAWDATA_MESSAGE);
                                            break;
                                    }
                                    // Leaves the inner polling loop, so the outer loop decrements
                                    // count and checks the mode before the next frame.
                                    break;
                                }
                                else {
                                    iicByteWrite(byEventAddr, (byte) 0x4E, (byte) 0x0F, (byte) 0x00);
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    /**
     * Runs on the UI thread and rebuilds the grid from the shared buffers. bShowDataFlag is held
     * true for the whole call so the acquisition loop waits before reading the next frame.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            StringBuilder sb=new StringBuilder("");
            bShowDataFlag = true;
            int cMax = 0;
            int cMin = 65535;
            int i, j, column;
            switch (msg.what) {
                // Sent once by initDevice after the interface is claimed. It enables every action
                // button except manual reference.
                case CONNECTED_SUCCESS:
                    btn_RawdataShow.setEnabled(true);
                    btn_DiffdataShow.setEnabled(true);
                    btn_ReffdataShow.setEnabled(true);
                    btn_ManualdiffdataShow.setEnabled(true);
                    btn_StylusDataShow.setEnabled(true);
                    btn_Test.setEnabled(true);
                    break;
                case CLEAR_MESSAGE:
                    mtextView.setText("");
                    break;
                // Draws iDataShow for raw, GT7 difference and reference frames. Each grid row
                // starts with a label cell holding the row number, followed by colnum values,
                // which is why the loop runs to colnum + 1.
                case RAWDATA_MESSAGE:
                    textGridLayout.removeAllViews();
                    cMax = 0;
                    cMin = 65535;
                    column = 0;
                    for (j = 0; j < rownum; j++) {
                        for (i = 0; i < colnum + 1; i++) {
                            TextView tv = new TextView(mContext);
                            GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();
                            String text = "";
                            if (i == 0) {
                                text = Integer.toString(j);
                            } else {
                                if(byProductType==GT7) {
                                    // Only in GT7 difference mode are values above 10 shown in
                                    // red.
                                    if(showFlag==7)
                                    {
                                   if(iDataShow[column]>10) {
                                       tv.setTextColor(Color.parseColor("#FF0000"));
                                   }
                                    }
                                }
                                text = Integer.toString(iDataShow[column]);
                                if (iDataShow[column] > cMax) {
                                    cMax = iDataShow[column];
                                }
                                if (iDataShow[column] < cMin) {
                                    cMin = iDataShow[column];
                                }
                                column++;
                                rlp.width = 42;
                            }
                            tv.setText(text);
                            tv.setGravity(Gravity.CENTER);
                            rlp.setMargins(2, 1, 2, 1);
                            textGridLayout.addView(tv, rlp);//添加控件到布局界面
                        }
                    }
                    tvMaximum.setText(Integer.toString(cMax));
                    tvMinimum.setText(Integer.toString(cMin));
                    break;
                // Non-GT7 difference frames hold one byte per node, so the minimum search starts
                // at 255 instead of 65535. Values above 10 are shown in red.
                case DIFF_MESSAGE:
                    column = 0;
                    textGridLayout.removeAllViews();
                    cMax = 0;
                    cMin = 255;

                    for (j = 0; j < rownum; j++) {
                        for (i = 0; i < colnum + 1; i++) {
                            TextView tv = new TextView(mContext);
                            GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();
                            String text = "";
                            if (i == 0) {
                                text = Integer.toString(j);
                            } else {
                                {
                                    text = Integer.toString(datatemp[column]);
                                    if (datatemp[column] > cMax) {
                                            cMax = datatemp[column];
                                    }
                                    if (datatemp[column] < cMin) {
                                            cMin = datatemp[column];
                                    }
                                    if (datatemp[column] > 10) {
                                            tv.setTextColor(Color.parseColor("#FF0000"));
                                    }
                                    column++;
                                }
                                rlp.width = 40;
                            }
                            tv.setText(text);
                            tv.setGravity(Gravity.CENTER);
                            rlp.setMargins(2, 1, 2, 1);
                            textGridLayout.addView(tv, rlp);//添加控件到布局界面
                        }
                    }
                    tvMaximum.setText(Integer.toString(cMax));
                    tvMinimum.setText(Integer.toString(cMin));
                    break;
                // Shows reference minus current for each node. cMax and cMin start at opposite
                // extremes so that negative differences are counted too.
                case MANUALDIFF_MESSAGE:
                    i=0;
                    column = 0;
                    textGridLayout.removeAllViews();
                    cMax = -32767;
                    cMin = 32768;
                    for (j = 0; j < rownum; j++) {
                        for (i = 0; i < colnum + 1; i++) {
                            TextView tv = new TextView(mContext);
                            GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();
                            String text = "";
                            if (i == 0) {
                                text = Integer.toString(j);
                            } else {
                                // Overwrites iDataShow with the difference. For example, reference
                                // 1500 and current 1460 give 40, which is shown in red because it
                                // exceeds 30. A difference below -30 is shown in blue.
                                iDataShow[column]=mManualRefInt[column]-iDataShow[column];
                                {
                                    text = Integer.toString(iDataShow[column]);
                                    if (iDataShow[column] > cMax) {
                                        cMax = iDataShow[column];
                                    }
                                    if (iDataShow[column] < cMin) {
                                        cMin = iDataShow[column];
                                    }
                                    if (iDataShow[column] > 30) {
                                        tv.setTextColor(Color.parseColor("#FF0000"));
                                    }
                                    else if (iDataShow[column] < -30) {
                                        tv.setTextColor(Color.parseColor("#0000FF"));
                                    }
                                    column++;
                                }
                                rlp.width = 40;
                            }
                            tv.setText(text);
                            tv.setGravity(Gravity.CENTER);
                            rlp.setMargins(2, 1, 2, 1);
                            textGridLayout.addView(tv, rlp);//添加控件到布局界面
                        }
                    }
                    tvMaximum.setText(Integer.toString(cMax));
                    tvMinimum.setText(Integer.toString(cMin));
                    break;
                // Used by both test phases. Step 1 shows the short-circuit log, and step 2 takes
                // the message as a max/min sample frame.
                case TEST_DATA_MESSAGE:
                    // The whole of Update_log replaces the box's text each time, so the short test
                    // builds up its log in that field.
                    if(1==btTestStep) {
                         edt_TestiInformation.setText("");
                         edtShortCircuitInfo.setText( Update_log);
                        edtShortCircuitInfo.setSelection(edtShortCircuitInfo.getText().length());
                    }
                    else if(btTestStep==2)
                    {
                         textGridLayout.removeAllViews();
                        cMax = 0;
                        cMin = 65535;
                         column = 0;
                        int iMaxIndex = 0xffff;
                        int iMinIndex = 0xffff;
                        i = 0;
                        j=0;
                        for (j = 0; j < rownum; j++) {
                            for (i = 0; i < colnum; i++) {
                                // Test frames are decoded here instead of in getRawdata, using the
                                // same column-major to row-major swap: row j column i comes from
                                // bytes (i*rownum + j)*2 and the next byte.
                                int k= (i * rownum + j) * 2;
                                if (byProductType == GT7){
                                    datatemp[column] = (mRawdataBytes[k + 1] & 0xFF) * 256;
                                    datatemp[column] += mRawdataBytes[k] & 0xFF;
                                }
                                else {
                                    datatemp[column] = (mRawdataBytes[k] & 0xFF) * 256;
                                    datatemp[column] += mRawdataBytes[k + 1] & 0xFF;
                                }
                                if (datatemp[column] > cMax) {
                                    cMax = datatemp[column];
                                    iMaxIndex = column;
                                }
                                if (datatemp[column] < cMin) {
                                    cMin = datatemp[column];
                                    iMinIndex = column;
                                }
                                column++;
                            }
                        }
                        // A frame counts over the maximum when its largest node is above
                        // iMaximum, and under the minimum when its smallest node is below iMinimum.
                        if (cMax > iMaximum) {
                            byMaximumOverCount++;
                        }
                        if (cMin < iMinimum) {
                            byMinimumOverCount++;
                        }
                        byTestCount++;
                        stTestLog = getResources().getString(R.string.sampling) + Integer.toString(byTestCount) + getResources().getString(R.string.frame);
                        // After 16 frames, each bound is judged on how often it was crossed: 15 or
                        // more frames means out of range, 2 to 14 means at risk, and fewer than 2
                        // passes. For example, 3 frames over iMaximum gives a risk result, so the
                        // test is NG.
                        if (byTestCount >= 16) {
                            stTestLogShow = "";
                            stTestLog = getResources().getString(R.string.maxmintestfinish);
                            stTestLogShow = stTestLogShow.concat(stTestLog);
                            if (byMaximumOverCount >= 15) {
                                bTestMaxResult = false;
                                stTestLog = getResources().getString(R.string.maxoutrange);
                                stTestLogShow = stTestLogShow.concat(stTestLog);
                            } else if (byMaximumOverCount < 2) {
                                bTestMaxResult = true;
                            } else {
                                bTestMaxResult = false;
                                stTestLog = getResources().getString(R.string.maxisrisk);
                                stTestLogShow = stTestLogShow.concat(stTestLog);
                            }
                            if (byMinimumOverCount >= 15) {
                                bTestMinResult = false;
                                stTestLog = getResources().getString(R.string.minoutrange);
                                stTestLogShow = stTestLogShow.concat(stTestLog);
                            } else if (byMinimumOverCount < 2) {
                                bTestMinResult = true;
                            } else {
                                bTestMinResult = false;
                                stTestLog = getResources().getString(R.string.minisrisk);
                                stTestLogShow = stTestLogShow.concat(stTestLog);
                            }
                            if (bTestMaxResult && bTestMinResult) {
                                stTestLog = getResources().getString(R.string.testpass);
                            } else {
                                stTestLog = getResources().getString(R.string.testng);
                            }
                            // Redraws the last sampled frame. This grid comes after the row-label
                            // column, so column i-1 is the drive channel and row j is the sense
                            // channel for the short flags.
                            column = 0;
                            for (j = 0; j < rownum; j++) {
                                for (i = 0; i < colnum + 1; i++) {
                                    TextView tv = new TextView(mContext);
                                    GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();
                                    String text = "";
                                    if (i == 0) {
                                        text = Integer.toString(j);
                                    } else {
                                        text = Integer.toString(datatemp[column]);
                                        // A node is red when its drive or sense channel was marked
                                        // 0x55 by the short test.
                                        if ((bypDrvShortFlag[i - 1] == 0x55) || (bypSenShortFlag[j] == 0x55)) {
                                            tv.setTextColor(Color.parseColor("#FF0000"));
                                        }
                                        // Only when the maximum check failed are the maximum and
                                        // minimum nodes shown in yellow.
                                        if (!bTestMaxResult) {
                                            if (iMaxIndex == column) {
                                                tv.setTextColor(Color.parseColor("#FFFF00"));
                                            } else if (iMinIndex == column) {
                                                tv.setTextColor(Color.parseColor("#FFFF00"));
                                            }
                                        }
                                        column++;
                                        rlp.width = 42;
                                    }
                                    tv.setText(text);
                                    tv.setGravity(Gravity.CENTER);
                                    rlp.setMargins(2, 1, 2, 1);
                                    textGridLayout.addView(tv, rlp);//添加控件到布局界面
                                }
                            }
                            // Setting showFlag to 5 makes the acquisition loop read one more
                            // frame, switch the IC to normal mode and end.
                            showFlag = 5;
                            btTestStep = 0;
                            btn_RawdataShow.setEnabled(true);
                      btn_DiffdataShow.setEnabled(true);
                      btn_ReffdataShow.setEnabled(true);
                      btn_ManualdiffdataShow.setEnabled(true);
                      btn_Manualreff.setEnabled(false);
                      btn_StylusDataShow.setEnabled(true);
                      btn_Test.setEnabled(true);
                        }
                        edt_TestiInformation.setText( stTestLogShow + stTestLog);
                        edt_TestiInformation.setSelection(edt_TestiInformation.getText().length());
                    }
                    break;
                // Places the first colnum values down grid column 0 (rows 1 to colnum) and the
                // remaining rownum values along grid row 0 (columns 1 to rownum). This matches the
                // transposed grid size that onClick sets for stylus mode.
                case STYLUS_DATA_MESSAGE:
                    textGridLayout.removeAllViews();
                    column=0;
                    for(i=0;i<rownum+colnum+2;i++) {
                        // The two entries between the column group and the row group are read but
                        // not shown, and the position counter restarts for the row group. For
                        // example, with 44 columns, entries 44 and 45 are skipped and entry 46
                        // goes to grid column 1.
                        if(i==colnum || i==(colnum+1))
                        {
                            column=0;
                            continue;
                        }
                        TextView tv = new TextView(mContext);
                        GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();
                            // Stylus values are decoded low byte first. Values above 80 are shown
                            // in red.
                            datatemp[i] = (mRawdataBytes[i*2+1] & 0xFF) *256;
                            datatemp[i] += mRawdataBytes[i*2] & 0xFF;
                            String text = Integer.toString(datatemp [i]);
                            if (datatemp[i] > 80) {
                                tv.setTextColor(Color.parseColor("#FF0000"));
                            }
                            column++;
                            rlp.width = 40;
                            tv.setText(text);
                            tv.setGravity(Gravity.CENTER);
                            rlp.setMargins(2, 1, 2, 1);
                            if (i < colnum) {
                                rlp.columnSpec = GridLayout.spec(0, 1);
                                rlp.rowSpec = GridLayout.spec(column, 1);
                            } else {
                                rlp.columnSpec = GridLayout.spec(column, 1);
                                rlp.rowSpec = GridLayout.spec(0, 1);
                            }
                            textGridLayout.addView(tv, rlp);//添加控件到布局界面
                    }
                    break;
                default:
                    break;
            }
            bShowDataFlag = false;
        }
    };

    /**
     * The latest line of max/min test text, which the handler shows after stTestLogShow.
     */
    public  String stTestLog;
    /**
     * The image that LoadShortFw writes from register 0xC000 in 57-byte packets and then reads
     * back with recallCheck before the IC is started.
     */
    private static final byte[] gt9110h_short_dsp_code = {2, 12, -73, -113, 8, 126, 0, 127, 113, 125, 0, 123, 1, 122,
            -91, 121, -63, 18, 9, 31, -27, 8, 112, 3, 2, 1, -69, -45, -108, 4, 64, 3, 2, 1, -69, -28, -11, 10, -11, 9,
            116, 84, 37, 9, -11, -126, -28, 52, -120, -11, -125, -32, 37, 10, -11, 10, 5, 9, -27, 9, -76, 8, -23, -27,
            8, 37, 10, -11, 10, -112, -120, 93, -32, -12, 4, 101, 10, 96, 7, -112, -120, 1, 116, 16, -16, 34, -112, 66,
            93, -32, -11, 12, -112, 66, 98, -32, -11, 13, 18, 14, 103, -62, 10, 18, 21, 57, -62, 8, -28, -11, 9, -27, 9,
            -61, -107, 8, 64, 3, 2, 0, -1, -27, 9, 37, -32, 36, 84, -11, -126, -28, 52, -120, -11, -125, -32, -11, 11,
            -27, 9, 37, -32, 36, 85, -11, -126, -28, 52, -120, -11, -125, -32, -11, 10, 36, 0, 18, 1, -4, 18, 1, -68,
            18, 3, 4, 36, -63, -11, -126, -28, 52, -91, -11, -125, -27, 11, 18, 3, 3, 36, -62, -11, -126, -28, 52, -91,
            -11, -125, -27, 10, 18, 3, 3, 36, -61, -11, -126, -28, 52, -91, -11, -125, -27, 15, -16, -27, 16, 18, 2, 51,
            -16, 18, 1, -22, 18, 1, -68, 18, 3, 4, 36, -59, -11, -126, -28, 52, -91, 18, 2, 100, -107, 16, -112, -120,
            4, -32, -107, 15, 80, 3, 18, 2, -37, 18, 2, 53, 18, 1, -7, -28, -16, 5, 9, 2, 0, 111, -112, -120, 92, -32,
            -1, -12, 112, 3, 2, 1, -69, -17, -45, -108, 14, 64, 3, 2, 1, -69, -113, 10, -28, 47, 18, 1, -4, 18, 1, -45,
            -112, -91, -39, -27, 10, -16, -93, -27, 15, -16, -93, -27, 16, -16, -28, -11, 9, -27, 9, -112, 15, -53,
            -109, -11, 11, 18, 2, 69, -32, 96, 48, -27, 11, 101, 10, 96, 42, -28, 18, 1, -22, 18, 1, -45, -27, 9, 37,
            -32, 36, -36, -11, -126, -28, 52, -91, 18, 2, 100, -107, 16, -112, -120, 4, -32, -107, 15, 80, 3, 18, 2,
            -37, 18, 2, 53, 18, 1, -7, -28, -16, 5, 9, -27, 9, -61, -108, 42, 64, -71, -28, -11, 15, -11, 16, -112, -90,
            48, -16, -93, -16, -11, 9, 116, -63, 37, 9, -11, -126, -28, 52, -91, -11, -125, -32, 37, 16, -11, 16, -28,
            53, 15, -11, 15, 5, 9, -27, 9, -76, 113, -28, -61, -28, -107, 16, -2, -28, -107, 15, -112, -90, 48, -16,
            -93, -50, -16, -112, 66, 93, -27, 12, -16, -27, 13, 18, 2, 79, 18, 21, 13, 34, 116, 2, -16, -62, 10, -123,
            10, 17, 18, 22, 92, -113, 14, 125, 1, 18, 15, -11, -114, 15, -113, 16, 34, 116, 2, -16, -62, 10, -123, 10,
            17, 18, 22, 92, -113, 14, 125, 1, 18, 15, -11, -114, 15, -113, 16, 34, 37, 10, -1, -28, 52, 50, -2, -17,
            100, 3, -11, -126, -114, -125, -28, -16, 37, 11, -1, -28, 52, 50, -2, -17, 100, 3, -11, -126, -114, -125,
            34, -11, -126, -27, -16, 52, -114, -11, -125, -18, -16, -93, -17, -16, 34, 126, 0, 127, 6, 125, 0, 123, 1,
            122, -128, 121, -77, 34, -112, 66, 14, -32, 84, -2, -16, -112, 66, 2, -32, 84, -2, -16, 34, -93, -16, -112,
            50, 66, -28, -16, -93, -16, -112, 66, -126, 34, -112, 15, -53, -109, -1, 36, 79, -11, -126, -28, 52, -128,
            -11, -125, 34, -112, 66, 98, -16, -112, 66, 125, 116, 2, -16, 34, -112, 66, 14, -32, 68, 1, -16, 127, 1, 34,
            -11, -125, -27, 15, -16, -27, 16, -93, -16, -61, -112, -120, 5, -32, 34, 116, 49, 47, -11, -126, -28, 52,
            -128, -11, -125, 34, -11, -126, -28, 53, -125, -11, -125, -28, -16, -93, -16, 34, -93, -93, -93, 117, -16,
            2, 2, 9, 19, 116, 8, 44, -11, -126, -28, 52, -120, -11, -125, 34, 116, 50, 44, -11, -126, -28, 52, -120,
            -11, -125, 34, 19, 19, 19, 84, 31, 36, -77, -11, -126, -28, 52, -128, -11, -125, -17, -16, 34, -123, 12,
            -126, -123, 11, -125, -93, -32, -2, -93, -32, -1, -27, 8, 37, -32, 34, -3, -28, 52, 50, -4, -19, 100, 3,
            -11, -126, -116, -125, -18, -16, 15, 34, -46, 8, -112, -120, 1, -32, 68, 1, -16, 34, -18, 84, 127, -2, -61,
            -112, -120, 82, -32, -97, -112, -120, 81, -32, -98, 34, -8, -21, 79, -1, -22, 78, -2, -23, 77, -3, -24, 76,
            -4, 34, -16, -27, 9, 117, -16, 6, -92, 34, -32, -8, -93, -32, -7, -93, -32, -6, -93, -32, -5, -24, 34, -112,
            65, -2, -32, 68, 2, -16, -93, 116, 15, -16, 34, -112, 65, -2, -32, 68, 1, -16, 34, -11, -126, -28, 62, -11,
            -125, -20, -16, -93, -19, -16, 34, -32, -2, -93, -32, -1, 117, -16, 6, -19, -92, 34, 84, 7, -1, 116, 1, -56,
            -17, -56, 8, 34, 37, -32, 36, 49, -11, -126, -28, 52, -91, 34, 37, -32, 36, -123, -11, -126, -28, 52, -91,
            34, -32, -2, -93, -32, -1, -112, -128, -90, -32, 34, -28, -11, 15, -11, 16, -112, 66, 93, -32, -11, 10,
            -112, 66, 98, -32, -11, 11, 18, 14, 103, -62, 10, 18, 21, 57, -28, -112, -120, 2, -16, -11, 8, -27, 8, -112,
            15, -53, -109, 18, 2, 69, -32, 112, 3, 2, 4, -108, -62, 8, -112, 15, -33, -28, -109, 36, 0, 18, 1, -4, 116,
            2, -16, -81, 8, 18, 20, -75, -27, 8, -112, 15, -53, -109, -11, 12, -112, -120, 2, -32, 117, -16, -107, -92,
            36, 96, -11, -126, -27, -16, 52, -120, -81, -126, -11, 15, -113, 16, -11, -125, -32, 68, -128, -16, -27, 12,
            84, 127, -1, -32, 84, -128, 79, -16, -46, 10, -123, 12, 17, 18, 4, -82, -27, 13, -16, -93, -27, 14, -16,
            -123, 16, -126, -123, 15, -125, -27, 8, 18, 2, -118, -27, 13, -16, -27, 14, 18, 2, 51, -16, -2, 127, 84, -3,
            -27, 16, 36, 3, -5, -28, 53, 15, -6, -55, -21, -55, 123, 1, 18, 9, 31, -27, 8, 4, -11, 9, -27, 9, -61, -108,
            42, 80, 55, -27, 9, 18, 2, 64, -32, 96, 43, -46, 10, -113, 17, 18, 4, -82, -93, -93, 117, -16, 2, -27, 9,
            18, 9, 19, -27, 13, -16, -93, -27, 14, 18, 2, 108, -107, 14, -112, -120, 4, -32, -107, 13, 80, 3, 18, 2,
            -37, 18, 2, 53, -16, 5, 9, -128, -62, -46, 10, -27, 16, 36, 87, -11, 18, -28, 53, 15, -11, 17, -123, 8, 19,
            18, 11, 72, -81, 16, -82, 15, 18, 17, -39, -123, 16, -126, -123, 15, -125, -93, -32, -2, -93, -32, -1, -27,
            8, 37, -32, 36, -95, -11, -126, -28, 52, -92, 18, 2, 15, 48, 8, 6, -112, -120, 2, -32, 4, -16, 5, 8, -27, 8,
            -61, -108, 42, 80, 3, 2, 3, -117, -112, 66, 93, -27, 10, -16, -27, 11, 18, 2, 79, 2, 21, 13, 18, 22, 92,
            -113, 12, 125, 1, 18, 15, -11, -114, 13, -113, 14, -123, 16, -126, -123, 15, -125, -93, 34, -28, -11, 11,
            -11, 12, -112, 66, 93, -32, -11, 9, -112, 66, 98, -32, -11, 10, 18, 14, 103, -62, 10, 18, 21, 57, -28, -112,
            -120, 3, -16, -11, 8, -27, 8, 48, -32, 3, 2, 5, -15, 116, 49, 37, 8, 18, 2, 118, -32, 112, 3, 2, 5, -15,
            -62, 8, -83, 8, -112, -120, 3, -32, 117, -16, 65, -92, 36, -46, -11, -126, -27, -16, 52, -96, -81, -126,
            -11, 11, -113, 12, -11, -125, -32, 84, 127, -16, -19, 84, 127, -1, -32, 84, -128, 79, -16, -19, -61, 19, -4,
            36, 44, 18, 1, -4, 116, 2, -16, -19, -61, -108, 16, 80, 26, -112, 50, 70, -64, -125, -64, -126, 116, 1, 126,
            0, -56, -19, -56, 8, -128, 5, -61, 51, -50, 51, -50, -40, -7, -128, 28, -112, 50, 68, -64, -125, -64, -126,
            -19, 36, -16, -1, 116, 1, 126, 0, -56, -17, -56, 8, -128, 5, -61, 51, -50, 51, -50, -40, -7, -1, -32, 78,
            -2, -93, -32, 79, -1, -48, -126, -48, -125, -18, -16, -93, -17, -16, -49, -20, -49, 125, 1, 18, 15, -11,
            -123, 12, -126, -123, 11, -125, -93, -18, -16, -93, -17, -16, -123, 12, -126, -123, 11, -125, -27, 8, 18, 2,
            -118, -18, -16, -93, -17, -16, -112, 50, 68, 18, 8, -30, 0, 0, 0, 0, -62, 10, -27, 12, 36, 3, -11, 18, -28,
            53, 11, -11, 17, -123, 8, 19, 18, 11, 72, -81, 12, -82, 11, 18, 18, 27, 18, 2, -70, 36, -11, -11, -126, -28,
            52, -92, 18, 2, 15, 18, 2, -70, 36, -9, -11, -126, -28, 52, -92, 18, 2, 15, 48, 8, 6, -112, -120, 3, -32, 4,
            -16, -27, 8, -61, 19, 36, 44, 18, 1, -4, -28, -16, 5, 8, -27, 8, -61, -108, 29, 80, 3, 2, 4, -28, -112, 66,
            93, -27, 9, -16, -112, 66, 98, -27, 10, 18, 2, 82, 2, 21, 13, -112, 80, -106, 116, -86, -16, -112, 65, -125,
            -32, 68, 8, -16, 125, 72, 127, 1, 18, 19, -7, -112, 66, 81, 116, 3, -16, -62, -81, 18, 22, -91, -112, 66,
            58, -28, -16, -93, 4, -16, -112, 80, -117, 116, 20, -16, -112, 80, -118, -16, 18, 9, -122, -112, 96, 47,
            116, 7, -16, 127, 59, 18, 22, -55, -28, -112, -120, 4, -16, -93, -16, -112, -120, 83, -16, -2, 127, 10, -3,
            123, 1, 122, -120, 121, 84, 18, 9, 31, -112, -120, 92, 116, -1, -16, -112, 80, -106, -32, -76, -86, 3, 0,
            -128, -10, 18, 13, -30, -112, -120, 4, -32, 112, 2, -93, -32, 96, 3, -45, -128, 1, -61, 64, 8, -112, -120,
            1, 116, 16, -16, -128, 77, -28, -112, -120, 0, -16, 18, 12, 4, 126, 0, 127, 72, 125, 0, 123, 1, 122, -92,
            121, -95, 18, 9, 31, 126, 0, 127, 72, 125, 0, 123, 1, 122, -91, 121, 49, 18, 9, 31, -28, -112, -120, 1, -16,
            -112, -120, 83, -32, -1, 18, 0, 3, 18, 3, 107, 18, 4, -60, 18, 10, 115, -112, -120, 0, -32, 68, 8, -16, 18,
            7, 85, -112, -120, 0, -32, 68, -128, -16, -112, -120, 0, 116, -120, -16, -112, 65, -17, 116, 15, -16, -112,
            65, -18, -32, 68, 2, -16, -32, -1, 84, 1, -12, 84, 1, -2, -17, 84, -2, 78, -16, -32, -1, 84, 1, -12, 84, 1,
            -2, -17, 84, -2, 78, -16, -32, 84, -3, -16, 112, -2, 96, -4, 96, 64, 112, 62, 18, 22, 0, 18, 22, 25, 18, 22,
            -43, -28, -1, 18, 22, -116, 18, 21, -27, 18, 22, -79, -28, -5, -3, -4, -1, -2, 18, 18, 93, -28, -5, -3, -4,
            -1, -2, 18, 16, -6, -28, -5, -3, -4, -1, -2, 18, 18, -34, -28, -1, -2, 18, 20, -119, 18, 22, 25, 18, 22, 0,
            18, 22, -43, 34, -112, 66, 93, -32, -112, -128, -88, -16, -112, 66, 98, -32, -112, -128, -87, -16, 18, 14,
            103, -62, 10, 18, 21, 57, 18, 2, 83, -28, -112, -128, -90, -16, -112, -128, -90, -32, -1, -61, -108, 30, 64,
            3, 2, 8, 121, -17, 18, 3, 87, 18, 2, -125, 18, 2, 115, -32, 112, 3, 2, 8, 112, -112, -128, -90, -32, -93,
            -16, -112, 50, 68, -64, -125, -64, -126, 18, 3, 11, -64, -32, -23, -64, -32, -28, 127, 1, -2, -3, -4, -112,
            -128, -89, -32, -7, -8, 18, 8, -61, -48, -32, -7, -48, -32, 18, 2, -11, -48, -126, -48, -125, 18, 8, -42,
            -112, 66, -127, -32, 84, 63, -16, 18, 8, -117, -112, -128, -86, -18, -16, -93, -17, -16, -112, 50, 68, 18,
            8, -30, 0, 0, 0, 0, 18, 8, -117, -112, -128, -84, -18, -16, -93, -17, -16, -45, -108, 0, -18, 100, -128,
            -108, -128, 64, 28, -112, -128, -85, -32, 36, -75, -16, -112, -128, -86, -32, 52, -1, -16, -112, -128, -83,
            -32, 36, -75, -16, -112, -128, -84, -32, 52, -1, -16, -112, -128, -86, -32, -2, -93, -32, -1, -93, -32, -4,
            -93, -32, -3, 18, 20, 42, -93, -18, -16, -93, -17, -16, -112, -128, -86, 18, 3, 97, -3, 117, -16, 6, -92,
            36, -88, 18, 2, 9, -112, -128, -84, 18, 3, 56, 36, -86, 18, 2, 9, -112, -128, -82, 18, 3, 56, 36, -84, 18,
            2, 9, 18, 2, -27, 80, 9, -112, -120, 1, -32, 68, 8, -16, -128, 7, -28, -112, -128, -82, -16, -93, -16, -112,
            -128, -82, 18, 3, 97, 18, 3, 87, 18, 2, 15, -112, -128, -90, -32, 4, -16, 2, 7, 117, -112, -128, -88, -32,
            -112, 66, 93, -16, -112, -128, -87, -32, 18, 2, 79, 2, 21, 13, -112, -128, -89, -32, -61, 19, -1, 18, 13,
            92, 34, -69, 1, 12, -27, -126, 41, -11, -126, -27, -125, 58, -11, -125, -32, 34, 80, 6, -23, 37, -126, -8,
            -26, 34, -69, -2, 6, -23, 37, -126, -8, -30, 34, -27, -126, 41, -11, -126, -27, -125, 58, -11, -125, -28,
            -109, 34, -24, 96, 15, -17, -61, 51, -1, -18, 51, -2, -19, 51, -3, -20, 51, -4, -40, -15, 34, -20, -16, -93,
            -19, -16, -93, -18, -16, -93, -17, -16, 34, -88, -126, -123, -125, -16, -48, -125, -48, -126, 18, 8, -7, 18,
            8, -7, 18, 8, -7, 18, 8, -7, -28, 115, -28, -109, -93, -59, -125, -59, -16, -59, -125, -56, -59, -126, -56,
            -16, -93, -59, -125, -59, -16, -59, -125, -56, -59, -126, -56, 34, -92, 37, -126, -11, -126, -27, -16, 53,
            -125, -11, -125, 34, -17, 78, 96, 18, -17, 96, 1, 14, -19, -69, 1, 11, -119, -126, -118, -125, -16, -93,
            -33, -4, -34, -6, 34, -119, -16, 80, 7, -9, 9, -33, -4, -87, -16, 34, -69, -2, -4, -13, 9, -33, -4, -87,
            -16, 34, -69, 1, 6, -119, -126, -118, -125, -32, 34, 80, 2, -25, 34, -69, -2, 2, -29, 34, -119, -126, -118,
            -125, -28, -109, 34, -8, -69, 1, 13, -27, -126, 41, -11, -126, -27, -125, 58, -11, -125, -24, -16, 34, 80,
            6, -23, 37, -126, -56, -10, 34, -69, -2, 5, -23, 37, -126, -56, -14, 34, -112, 64, 19, -32, 84, -3, -16,
            -32, 84, -5, -16, -112, 48, 16, 116, 15, -16, -112, 48, -86, -32, 84, -16, 68, 7, -16, -112, 66, 125, 116,
            2, -16, -112, 66, -126, -28, -16, -112, 50, 66, -16, -93, -16, -93, 18, 8, -30, 21, 85, 85, 85, -112, 48,
            21, 116, 1, -16, -112, 48, 19, 116, 7, -16, -112, 48, 12, 116, 3, -16, -112, 66, 95, 116, 1, -16, -112, 48,
            -85, -32, 68, 64, -16, -112, 48, 6, 116, 15, -16, -112, 48, 11, -32, 84, -16, -16, -112, 48, 27, 116, 4,
            -16, -112, 48, 17, 116, 29, 18, 22, 127, -112, 66, 86, -28, -16, -112, 66, 90, -16, -112, 66, 98, 116, 4,
            -16, -112, 66, 119, 116, 43, -16, -112, 48, 28, -28, -16, -112, 96, 47, -32, 84, -57, 68, 8, -16, -32, 84,
            -8, -16, -112, 55, 51, -32, 84, -33, -16, -112, 66, 91, -28, -16, -112, 66, 96, -16, -93, -16, -112, 66, 94,
            4, -16, -112, 66, 122, -16, -112, 66, 121, -16, -112, 66, 127, -28, -16, -112, 66, 126, 4, -16, -112, 66,
            -128, -32, 84, -33, -16, -112, 55, 51, -32, 84, -5, -16, -32, 68, 1, -16, -32, 68, 2, -16, 127, -6, 18, 22,
            49, 127, 8, 18, 16, 79, 127, 11, 18, 15, 60, -112, 48, 34, -28, -16, -112, 64, 72, 4, -16, 34, -112, 66, 93,
            -32, -112, -128, -88, -16, -112, 66, 98, -32, -112, -128, -87, -16, 18, 14, 103, -62, 10, 18, 21, 57, -112,
            66, 125, 116, 1, -16, -28, -112, -128, -90, -16, -112, -128, -90, -32, -1, -61, -108, 42, 64, 3, 2, 11, 44,
            -17, 18, 3, 77, 18, 2, -125, -17, 18, 2, 64, -32, 96, 114, -62, 10, -113, 17, 18, 22, 92, -112, -128, -89,
            -17, -16, -112, 66, -127, -32, 84, 63, -16, 18, 11, 62, -112, -128, -86, -16, -93, -17, -16, 127, -1, 18,
            20, -75, 127, -1, 18, 20, -31, -112, -128, -89, -32, -1, 18, 11, 62, -112, -128, -84, -16, -4, -93, -17,
            -16, -3, -112, -128, -86, -32, -2, -93, -32, -1, 18, 20, 42, -112, -128, -82, -18, -16, -93, -17, -16, 18,
            2, -27, 80, 9, -112, -120, 1, -32, 68, 8, -16, -128, 7, -28, -112, -128, -82, -16, -93, -16, -112, -128,
            -82, -32, -2, -93, -32, -1, -112, -128, -90, -32, 18, 3, 77, 18, 2, 15, -112, -128, -90, -32, 4, -16, 2, 10,
            -106, -112, -128, -88, -32, -112, 66, 93, -16, -112, -128, -87, -32, 18, 2, 79, 2, 21, 13, 18, 13, 92, -17,
            36, 60, -1, -28, 62, 34, 126, 0, 127, 60, 125, 0, -86, 17, -87, 18, 123, 1, 18, 9, 31, -28, -11, 20, 116,
            49, 37, 20, 18, 2, 118, -32, 112, 3, 2, 11, -21, 32, 10, 6, -27, 19, 101, 20, 96, 123, 32, 10, 12, -27, 20,
            -61, -107, 19, 80, 5, -27, 20, 48, -32, 108, 32, 10, 28, -112, -120, 94, -32, 48, -32, 21, -27, 19, 84, -2,
            -1, -27, 20, 84, -2, 111, -112, 66, -125, 112, 3, -16, -128, 3, 116, 1, -16, -81, 20, 18, 18, -98, 125, 1,
            18, 15, -11, -123, 18, -126, -123, 17, -125, 117, -16, 2, -27, 20, 18, 9, 19, -18, -16, -17, 18, 2, 107,
            -97, -112, -120, 4, -32, -98, 80, 22, -46, 8, -112, -120, 1, -32, -1, 48, 10, 4, 126, 4, -128, 2, 126, 2,
            -17, 78, -112, -120, 1, -16, -112, 66, 125, -32, 84, -3, -16, -112, 50, 68, 18, 8, -30, 0, 0, 0, 0, 5, 20,
            -27, 20, -61, -108, 30, 80, 3, 2, 11, 90, -112, -120, 94, -32, 48, -32, 5, -112, 66, -125, -28, -16, 34,
            -112, 65, 7, -28, -16, -112, 65, 6, 116, 6, -16, -112, 65, 5, -28, -16, -112, 65, 4, 116, 15, -16, -112, 66,
            11, 116, 5, -16, -112, 66, 10, -32, 68, 2, -16, -32, 68, 1, -16, -93, 116, 8, -16, -112, 66, 10, -32, 68, 2,
            -16, -112, 65, 9, 116, 3, -16, -112, 66, 2, -32, 68, 2, -16, -112, 66, 14, -32, 68, 2, -16, -112, 66, 6,
            -32, 84, -3, -16, 18, 3, 24, -112, 66, 3, -16, -112, 66, 7, -16, -112, 66, 15, -16, -112, -128, -77, 116, 1,
            -16, -5, 122, -128, 121, -77, -11, 23, 127, 3, 18, 17, -108, -28, -112, -128, -77, -16, 18, 2, 29, 117, 23,
            1, 127, 4, 18, 17, -108, -28, -112, -128, -77, -16, 18, 2, 29, 117, 23, 1, 127, 5, 18, 17, -108, -112, -128,
            -77, 116, 96, -16, 18, 2, 29, 117, 23, 1, 127, 25, 18, 17, -108, 18, 2, 23, 18, 9, 31, 18, 2, 29, 117, 23,
            6, 127, 19, 18, 17, -108, 2, 21, -124, -62, -81, 18, 22, -91, 120, -1, -28, -10, -40, -3, -112, -128, 0,
            127, 0, 126, 80, -28, -16, -93, -33, -4, -34, -6, 117, -96, -66, 117, -119, 0, 117, -127, -1, 2, 13, 23, 2,
            6, 14, -28, -109, -93, -8, -28, -109, -93, 64, 3, -10, -128, 1, -14, 8, -33, -12, -128, 41, -28, -109, -93,
            -8, 84, 7, 36, 12, -56, -61, 51, -60, 84, 15, 68, 32, -56, -125, 64, 4, -12, 86, -128, 1, 70, -10, -33, -28,
            -128, 11, 1, 2, 4, 8, 16, 32, 64, -128, -112, 22, 110, -28, 126, 1, -109, 96, -68, -93, -1, 84, 63, 48, -27,
            9, 84, 31, -2, -28, -109, -93, 96, 1, 14, -49, 84, -64, 37, -32, 96, -88, 64, -72, -28, -109, -93, -6, -28,
            -109, -93, -8, -28, -109, -93, -56, -59, -126, -56, -54, -59, -125, -54, -16, -93, -56, -59, -126, -56, -54,
            -59, -125, -54, -33, -23, -34, -25, -128, -66, -17, 84, 15, -1, -112, 48, 56, -32, 84, -16, 79, -16, -93,
            116, 1, -16, -112, 48, 24, 116, -64, -16, -93, -28, -16, -112, -128, 48, 4, -16, -112, -120, 6, -32, -2,
            -93, -32, -1, 18, 21, 96, -112, 48, 3, -28, -16, 48, -1, -3, -112, 48, 3, 116, 1, -16, 127, -106, 18, 22,
            49, -28, -11, 27, -11, 28, -3, 124, -64, 123, -56, -6, -21, 37, -32, -1, -22, 51, -2, -19, 47, -11, -126,
            -20, 62, -11, -125, -32, -94, -25, 19, -2, -93, -32, 19, 37, 28, -11, 28, -18, 53, 27, -11, 27, 11, -69, 0,
            1, 10, -70, 1, -40, -69, 8, -43, -27, 28, -82, 27, 120, 5, -50, -94, -25, 19, -50, 19, -40, -8, -11, 28,
            -114, 27, -1, 34, -28, -2, -3, -4, 18, 2, -109, -32, 45, -3, 12, -68, 42, -10, -28, -4, 18, 2, -98, -32, 45,
            -3, 12, -68, 30, -10, -19, 112, 2, 126, 1, -112, -120, 80, -32, 45, 96, 2, 126, 1, -18, 96, 22, -28, -4, 18,
            2, -109, -20, -16, 12, -68, 42, -9, -28, -4, 18, 2, -98, -20, -16, 12, -68, 30, -9, 124, 42, -112, -128, 79,
            -28, -16, -93, -36, -4, 124, 30, -112, -128, 49, -28, -16, -93, -36, -4, -28, -4, 18, 2, -109, -32, -1, -61,
            -108, 42, 80, 9, 116, 79, 47, 18, 2, 71, 116, 1, -16, 12, -68, 42, -23, -28, -4, 18, 2, -98, -32, -1, -61,
            -108, 30, 80, 6, 18, 2, 115, 116, 1, -16, 12, -68, 30, -20, 34, -112, 66, 86, -28, -16, -112, 66, 90, -16,
            -112, 66, 96, -16, -93, -16, -112, 66, 93, 116, 3, -16, -112, 66, 98, 4, -16, -112, 48, 22, -28, -16, -93,
            116, 117, -16, -112, 48, 9, 116, 6, -16, -112, 66, 125, 116, 1, -16, -112, 48, 31, -32, 68, 1, -16, -112,
            55, 51, -32, 68, 4, -16, -112, 48, 30, 116, 5, -16, -112, 50, 66, -28, -16, -93, -16, -93, 18, 8, -30, 0, 0,
            0, 0, -112, 66, -126, -28, -16, -112, 66, 95, 4, -16, -112, 66, -127, -32, 68, 1, -16, 127, -1, 18, 20, -75,
            127, -1, 2, 20, -31, -53, -17, -53, -54, -18, -54, -28, -11, 59, -11, 58, -11, 57, -11, 56, -117, -126,
            -118, -125, -28, -109, -1, 96, 71, -61, -108, 48, 64, 59, -17, -45, -108, 57, 80, 53, -81, 59, -82, 58, -83,
            57, -84, 56, 120, 4, 18, 8, -61, -113, 59, -114, 58, -115, 57, -116, 56, -28, -109, 36, -48, -1, -28, 52,
            -1, -2, -28, -4, -3, -27, 59, 47, -11, 59, -27, 58, 62, -11, 58, -19, 53, 57, -11, 57, -20, 53, 56, -11, 56,
            11, -69, 0, 1, 10, -128, -80, -81, 59, -82, 58, -83, 57, -84, 56, 34, -17, -76, 12, 0, 80, 75, -112, 15, 73,
            -8, 40, 40, 115, 2, 15, 109, 2, 15, 109, 2, 15, 109, 2, 15, 109, 2, 15, 109, 2, 15, 109, 2, 15, 109, 2, 15,
            115, 2, 15, 121, 2, 15, 127, 2, 15, -123, 2, 15, -117, 124, 15, 125, -32, -128, 30, 124, 7, 125, -16, -128,
            24, 124, 7, 125, -8, -128, 18, 124, 7, 125, -4, -128, 12, 124, 7, 125, -2, -128, 6, -128, 0, 124, 7, 125,
            -1, -112, 55, 38, -20, -16, -93, -19, -16, 34, 71, 84, 57, 48, 48, 54, 64, 66, 53, 45, 65, 112, 114, 32, 48,
            54, 32, 50, 48, 49, 55, 45, 49, 55, 58, 53, 57, 58, 49, 54, 0, 48, 52, 47, 48, 54, 47, 49, 55, 0, 49, 55,
            58, 53, 57, 58, 49, 54, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, -113, 21, -115, 22, -28, -11,
            23, -11, 24, -11, 25, -11, 26, 18, 13, 92, -114, 23, -113, 24, -27, 22, 96, 15, -112, 48, 30, 116, -122,
            -16, -81, 21, 18, 13, 92, -114, 25, -113, 26, -45, -27, 24, -107, 26, -27, 25, 100, -128, -8, -27, 23, 100,
            -128, -104, 64, 12, -27, 24, -107, 26, -1, -27, 23, -107, 25, -2, -128, 11, -61, -27, 26, -107, 24, -1, -27,
            25, -107, 23, -2, -114, 23, -113, 24, -112, 48, 30, 116, 5, -16, 34, -17, -76, 9, 0, 80, 70, -112, 16, 92,
            -8, 40, 40, 115, 2, 16, 119, 2, 16, 119, 2, 16, 119, 2, 16, 119, 2, 16, 125, 2, 16, -125, 2, 16, -119, 2,
            16, -113, 2, 16, -107, 124, 0, 125, -32, -128, 34, 124, 0, 125, -16, -128, 28, 124, 0, 125, -8, -128, 22,
            124, 0, 125, -4, -128, 16, 124, 0, 125, -2, -128, 10, 124, 0, 125, -1, -128, 4, 124, 15, 125, -1, -112, 55,
            36, -20, -16, -93, -19, -16, 34, -117, 34, -118, 35, -119, 36, -28, -11, 42, -11, 43, -27, 41, 21, 41, -82,
            40, 112, 2, 21, 40, 78, 96, 51, -85, 37, -86, 38, -87, 39, 18, 9, 75, -1, -85, 34, -86, 35, -87, 36, 5, 43,
            -27, 43, -84, 42, 112, 2, 5, 42, 20, -11, -126, -116, -125, -17, 18, 9, 100, -17, 96, -51, 116, 1, 37, 39,
            -11, 39, -28, 53, 38, -11, 38, -128, -64, -85, 34, -86, 35, -87, 36, 34, -114, 8, -113, 9, -116, 10, -115,
            11, -46, -75, -62, -78, -62, -79, 127, 59, 18, 22, -116, -28, -1, 18, 22, -116, -81, 8, 18, 22, -116, -81,
            9, 18, 22, -116, 127, 8, -46, -80, -62, -80, -33, -6, -62, -75, -123, 11, -126, -123, 10, -125, 126, -128,
            127, 4, -46, -80, -94, -76, 51, -94, -73, 51, -62, -80, -33, -12, 18, 22, -43, -34, -19, -37, -23, -62, -80,
            -46, -79, 34, -113, 29, -115, 30, -112, 66, 14, -32, 84, -2, -16, -28, -11, 31, -27, 31, -61, -107, 30, 80,
            54, 127, -31, 18, 19, 37, -27, 29, 37, 31, -1, 18, 19, 37, 18, 2, 43, 18, 19, -110, 116, -78, 37, 31, -11,
            -126, -28, 52, -128, -11, -125, -17, -16, 18, 2, 90, 18, 22, 49, -112, 66, 2, 18, 2, 93, 18, 22, 49, 18, 2,
            36, 5, 31, -128, -61, 34, -117, 20, -118, 21, -119, 22, -51, -17, -51, 18, 19, 28, -49, -19, -49, 18, 19,
            37, -28, -3, -19, -61, -107, 23, 80, 21, -85, 20, -86, 21, -87, 22, -115, -126, 117, -125, 0, 18, 8, -106,
            -1, 18, 19, 37, 13, -128, -27, 18, 2, 43, 18, 2, 90, 18, 22, 49, -112, 66, 2, 18, 2, 93, 18, 22, 49, 18, 2,
            36, 34, -28, -11, 17, -11, 18, -114, 19, -113, 20, -113, -126, -114, -125, -27, -126, 36, -109, 18, 2, 126,
            -3, 5, 20, -27, 20, -86, 19, 112, 2, 5, 19, 20, -11, -126, -118, -125, -32, 37, 18, -11, 18, -28, 53, 17,
            -11, 17, 13, -67, -107, -29, -61, -28, -107, 18, -3, -28, -107, 17, -4, -17, 36, -109, 18, 3, 44, 34, -28,
            -11, 13, -11, 14, -114, 15, -113, 16, -113, -126, -114, -125, -27, -126, 36, 63, 18, 2, 126, -3, 5, 16, -27,
            16, -86, 15, 112, 2, 5, 15, 20, -11, -126, -118, -125, -32, 37, 14, -11, 14, -28, 53, 13, -11, 13, 13, -67,
            65, -29, -61, -28, -107, 14, -3, -28, -107, 13, -4, -17, 36, 63, 18, 3, 44, 34, -114, 8, -113, 9, -116, 10,
            -115, 11, -46, -75, -62, -78, -62, -79, 127, 3, 18, 22, -116, -28, -1, 18, 22, -116, -81, 8, 18, 22, -116,
            -81, 9, 18, 22, -116, -123, 11, -126, -123, 10, -125, 127, -128, 126, 8, -46, -80, -94, -76, 51, -62, -80,
            -34, -9, 18, 22, -43, -33, -16, -37, -20, -62, -80, -46, -79, 34, -113, 21, -27, 21, 48, -32, 7, -112, 66,
            125, -32, 68, 2, -16, -112, 50, 68, -64, -125, -64, -126, 18, 3, 11, -64, -32, -23, -64, -32, -28, 127, 1,
            -2, -3, -4, -87, 21, -56, -23, -56, 18, 8, -61, -48, -32, -7, -48, -32, 18, 2, -11, -48, -126, -48, -125,
            18, 8, -42, -27, 21, -61, 19, -1, 34, -114, 8, -113, 9, -116, 10, -115, 11, -46, -75, -62, -78, 18, 22, -79,
            -62, -79, 127, 2, 18, 22, -116, -28, -1, 18, 22, -116, -81, 10, 18, 22, -116, -81, 11, 18, 22, -116, -123,
            9, -126, -123, 8, -125, -32, -93, -1, 18, 22, -116, -37, -8, -62, -80, -46, -79, 18, 21, -27, 18, 22, -67,
            34, -112, 66, 14, -32, 84, -2, -16, 127, -32, 18, 3, 24, 18, 3, 36, -32, 84, -2, -16, -28, -2, -17, -112,
            66, 2, 48, -25, 6, -32, 68, 1, -16, -128, 4, -32, 84, -2, -16, -112, 66, 14, -32, 68, 1, -16, -17, 37, -32,
            -1, -32, 84, -2, -16, 14, -66, 8, -36, 18, 3, 36, 34, -45, 16, -81, 1, -61, -64, -48, -114, 60, -113, 61,
            18, 21, -58, -17, 96, -6, -123, 61, -126, -123, 60, -125, -32, 112, 3, -45, -128, 1, -61, -110, 12, 48, 12,
            9, -123, 61, -126, -123, 60, -125, 116, 1, -16, 18, 22, -49, -94, 12, -28, 51, -1, -48, -48, -110, -81, 34,
            -28, -1, -2, -112, 65, -2, -32, 84, -2, -16, -112, 66, 14, -32, 68, 1, -16, -18, 37, -32, -2, -32, 84, -2,
            -16, -112, 66, 23, -32, -60, 19, 19, 19, 84, 1, 48, -32, 1, 14, 15, -17, -61, -108, 8, 64, -36, 18, 3, 36,
            -49, -18, -49, 34, 117, 37, -1, 117, 38, 15, 117, 39, -102, 117, 40, 0, 117, 41, 31, 123, 1, 122, -128, 121,
            16, 18, 16, -88, 126, 15, 127, -71, 18, 14, -44, -112, -128, 2, 18, 8, -42, 126, 15, 127, -62, 18, 14, -44,
            -112, -128, 6, 2, 8, -42, -50, -19, -50, -17, 20, 96, 9, 4, 112, 38, -112, 64, 51, -28, -16, 34, -112, 66,
            83, -32, 84, -33, -16, -112, 66, 108, -28, -16, -112, 66, 105, -16, -93, 18, 22, 127, -49, -18, -49, 18, 20,
            91, -112, 64, 51, 116, 1, -16, 34, -61, -17, -99, -5, -18, -100, -6, -61, -17, -99, -20, 100, -128, -8, -18,
            100, -128, -104, 80, 7, -61, -28, -101, -5, -28, -102, -6, -45, -17, -108, 0, -18, 100, -128, -108, -128,
            64, 4, -54, 68, -128, -54, -50, -22, -50, -49, -21, -49, 34, -51, -17, -51, -19, 84, 3, 117, -16, 16, -92,
            -1, -112, 66, -128, -32, -6, -93, -32, 84, -49, -5, -22, 69, -16, -2, -21, 79, -1, -112, 66, -128, -18, -16,
            -93, -17, -16, -19, 19, 19, 84, 63, -112, 66, 107, -16, 34, -114, 8, -113, 9, -46, -75, -62, -78, 18, 22,
            -79, -62, -79, 127, 32, 18, 22, -116, -28, -1, 18, 22, -116, -81, 8, 18, 22, -116, -81, 9, 18, 22, -116,
            -62, -80, -46, -79, 18, 21, -27, 18, 22, -67, 34, -113, 17, 18, 2, 23, 18, 9, 31, -27, 17, -12, 96, 17, -27,
            17, 18, 3, 67, -128, 2, -61, 51, -40, -4, -1, -27, 17, 18, 2, -87, 18, 2, 29, 117, 23, 6, 127, 7, 18, 17,
            -108, 2, 21, -124, -113, 18, 18, 2, 23, 18, 9, 31, -27, 18, -12, 96, 17, -27, 18, 18, 3, 67, -128, 2, -61,
            51, -40, -4, -1, -27, 18, 18, 2, -87, 18, 2, 29, 117, 23, 6, 127, 13, 18, 17, -108, 2, 21, -124, -112, 48,
            31, -32, 84, -2, -16, -112, 55, 51, -32, 84, -5, -16, -112, 48, 57, -28, -16, -112, 48, 5, -32, 84, -2, -16,
            -32, 84, -5, -16, -112, 66, 95, 116, 3, -16, -112, 66, -127, -32, 84, -2, -16, 34, -28, -1, -94, 10, -28,
            51, -2, -17, -61, 19, 36, 44, 18, 2, -53, -65, 30, -16, -28, -1, -94, 10, -28, 51, -2, -17, -112, 15, -53,
            -109, 36, 0, 18, 2, -53, -65, 42, -18, 34, -51, -17, -51, -52, -18, -52, -45, -19, -108, -6, -20, -108, 0,
            64, 15, 127, -6, 18, 22, 49, 116, 6, 45, -3, 116, -1, 60, -4, -128, -24, -49, -19, -49, 2, 22, 49, 18, 19,
            28, 127, 2, 18, 19, 37, 127, 1, 18, 19, 37, 18, 2, 43, 18, 2, 90, 18, 22, 49, -112, 66, 2, 18, 2, 93, 18,
            22, 49, 18, 2, 36, 34, -45, 16, -81, 1, -61, -112, 64, -92, -32, -11, 52, -123, -35, 53, -123, -34, 54,
            -123, -33, 55, -110, -81, -81, 55, -82, 54, -83, 53, -84, 52, 34, -45, 16, -81, 1, -61, -64, -48, -112, 64,
            -33, 116, 13, -16, -112, 64, -3, -32, -76, 13, 4, 127, 1, -128, 2, 127, 0, -48, -48, -110, -81, 34, -62,
            -79, 127, 5, 18, 22, -116, 127, 7, -46, -80, -62, -80, -33, -6, -46, -80, -94, -76, -110, 10, -62, -80, 32,
            10, -26, 34, -46, -75, -62, -78, 18, 22, -79, -62, -79, 127, 96, 18, 22, -116, -62, -80, -46, -79, 18, 21,
            -27, 18, 22, -67, 34, -62, -79, 127, 5, 18, 22, -116, 127, 8, -46, -80, -94, -76, 51, -62, -80, -33, -9,
            -62, -80, -46, -79, -1, 34, -112, 64, -89, -32, -2, -112, 64, -89, -32, -61, -98, -61, -97, 64, 3, -45,
            -128, 1, -61, 80, -16, 34, -45, 16, -81, 1, -61, -112, 64, -90, -32, -11, 62, -123, -33, 63, -110, -81, -82,
            62, -81, 63, 34, -94, 10, -110, 11, -112, 66, -126, 116, 1, -16, -81, 17, 18, 20, -31, 127, 12, 34, 1, 32,
            0, 74, -128, 0, 66, 54, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16, -112, 66, 83, -32, 84, -2, -16, -32, 84, -3, -16,
            34, -17, 127, 8, 51, -110, -74, -46, -80, -62, -80, -33, -9, 34, -45, 16, -81, 1, -61, -64, -48, -48, -48,
            -110, -81, 34, -112, 64, 75, 116, 3, -16, -112, 64, 74, -28, -16, 34, -62, -79, 127, 6, 18, 22, -116, -62,
            -80, -46, -79, 34, -62, -79, 127, 4, 18, 22, -116, -62, -80, -46, -79, 34, -112, 64, -29, -17, -16, 34,
            -112, 64, -33, -28, -16, 34, -16, -93, 34};
    /**
     * Compares len bytes of sBuffer from index 0 with dBuffer starting at offset, and returns
     * false at the first byte that differs.
     */
    boolean memCmp(byte[] sBuffer, byte[] dBuffer, int offset, int len) {
        int i;
        try {
            for (i = 0; i < len; i++) {
                if (sBuffer[i] != dBuffer[offset + i]) {
                    StringBuilder sb=new StringBuilder("sBuffer[i]=");
                    sb.append(Integer.toHexString(sBuffer[i]&0xff));
                    sb.append(",dBuffer[offset + i]=");
                    sb.append(Integer.toHexString(dBuffer[offset + i]&0xff));
                    sb.append(",i=");
                    sb.append(i);
                    sb.append(",offset=");
                    sb.append(offset);
                    sb.append(".\n");
                    for (; i < sBuffer.length; i++) {
                        sb.append(Integer.toHexString(sBuffer[i]&0xff));
                        sb.append(",");
                    }
                    return false;
                }
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return true;
    }
    boolean recallCheck(byte u8Addr1, byte u8Addr2, byte[] dBuffer, int offset, int len) {
        // iicRead stacks 64-byte packets before compaction, so the buffer must be larger than len.
        // The extra 12288 bytes give that room.
        byte[] sBuffer = new byte[12288 + len];
        if (iicRead(u8Addr1, u8Addr2, sBuffer, len) == false) {
            return false;
        }
        if (memCmp(sBuffer, dBuffer, offset, len) == false) {
            return false;
        }
        return true;
    }
    /**
     * Prepares the IC and loads the short-test image. The IC is held with its watchdog off, memory
     * access is set up, the image is written and verified at 0xC000, and the CPU is released. Each
     * numbered step must succeed in order, and each failure posts a log line through
     * TEST_DATA_MESSAGE.
     */
    private boolean LoadShortFw() {
        int iLoop;
        // This is the same write to 0x8040 with bank 0x04 that the test procedures use to reset
        // the IC afterwards.
        if (iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x04, (byte) 0x00) == false) {
            Update_log = "[Short-Circuit Test]Touch IC reset failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
        // The pair of writes is repeated five times with short pauses, and only the read-back
        // checks below confirm that they took effect.
        for (iLoop = 0; iLoop < 5; iLoop++) {
            iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0F, (byte) 0x0C);
            SystemClock.sleep(30);
            iicByteWrite((byte) 0x40, (byte) 0xB0, (byte) 0x0F, (byte) 0x00);
              SystemClock.sleep(14);
        }
        // A failure here returns without setting Update_log.
        if (iicByteWrite((byte) 0x40, (byte) 0x10, (byte) 0x0F, (byte) 0x00)==false)
               return false;
              SystemClock.sleep(30);
        // Confirms that 0x4180 holds 0x0C and 0x40B0 holds 0x00 before any memory is written.
        // iicByteRead's failure value 0x77 also fails these checks.
        if (0x0c != iicByteRead((byte) 0x41, (byte) 0x80)) {
            Update_log = "[Short-Circuit Test]Hold IC failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
              SystemClock.sleep(30);
        if (0x00 != iicByteRead((byte) 0x40, (byte) 0xB0)) {
            Update_log = "[Short-Circuit Test]Disable watch dog failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
         return false;
        }
        SystemClock.sleep(10);
        if (iicByteWrite((byte) 0x40, (byte) 0x4B, (byte) 0x0F, (byte) 0x00) == false) {
            Update_log = "[Short-Circuit Test]Clear cache enable failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
        SystemClock.sleep(15);
        if (iicByteWrite((byte) 0x41, (byte) 0x90, (byte) 0x0F, (byte) 0x02) == false) {
            Update_log = "[Short-Circuit Test]Set _rRW_MISCTL__BOOTCTL_B0_ failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
          SystemClock.sleep(15);
        if (iicByteWrite((byte) 0x40, (byte) 0x48, (byte) 0x0F, (byte) 0x00) == false) {
            Update_log = "[Short-Circuit Test]Select _bRW_MISCTL__SRAM_BANK failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
          SystemClock.sleep(15);
        if (iicByteWrite((byte) 0x40, (byte) 0x49, (byte) 0x0F, (byte) 0x01) == false) {
            Update_log = "[Short-Circuit Test]Enable _bRW_MISCTL__MEM_CD_EN failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
          SystemClock.sleep(15);
        if (iicWrite((byte) 0xC0, (byte) 0x00,gt9110h_short_dsp_code, 0,gt9110h_short_dsp_code.length) == false)
        {
            Update_log = "Burn 8k short circuit Fw failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
        SystemClock.sleep(25);
        // The image is read back from the same address and compared byte for byte, so a dropped
        // packet stops the test before the CPU is started.
        if (false == recallCheck((byte) 0xC0, (byte) 0x00, gt9110h_short_dsp_code, 0, gt9110h_short_dsp_code.length))
        {
            Update_log = "Recall check 8k short circuit FW failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
          SystemClock.sleep(25);
        if (iicByteWrite((byte) 0x50, (byte) 0x95, (byte) 0x0F, (byte) 0x00) == false) {
            Update_log = "[Short-Circuit Test]Clear IC run flag failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
          SystemClock.sleep(15);
        if (iicByteWrite((byte) 0x42, (byte) 0x18, (byte) 0x0F, (byte) 0x03) == false) {
            Update_log = "[Short-Circuit Test]Set _rRW_MISCTL__BOOT_OPT_B0_ failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
          SystemClock.sleep(15);
        if (iicByteWrite((byte) 0x41, (byte) 0x84, (byte) 0x0F, (byte) 0x01) == false) {
            Update_log = "[Short-Circuit Test]Stop reset CPU failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
          SystemClock.sleep(15);
        if (iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0F, (byte) 0x08) == false) {
            Update_log = "[Short-Circuit Test]Set _rRW_MISCTL__SWRST_B0_ failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
         return false;
        }
        return true;
    }
    /**
     * The 80-byte short-test config. Bytes 0 to 3 are a header, 4 to 45 are the 42 drive channel
     * IDs, 46 to 75 are the 30 sense channel IDs, byte 76 is a checksum, and 77 to 79 are a tail.
     * SendShortConfig overwrites everything except the tail values before sending.
     */
    private byte[] GT9xxxShortConfig = {
            0, 50,
            0, (byte) 150,
            0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
            (byte) 0x9E,0,20,0
    };
    /**
     * Returns where a sense channel ID sits in the config's sense list (0 to 29), or 0xff if it is
     * absent. For example, a list starting 0, 1, 2 maps ID 2 to position 2.
     */
    private int GT9xxxGetRxIndex(int cVal) {
        for (int i = 0; i < 30; i++) {
            if (GT9xxxShortConfig[i + 46] == cVal)
                return i;
        }
        return 0xff;
    }
    /**
     * IDs of 26 and above are shifted up by one before the drive list is searched. For example, 26
     * looks up 27, which matches the default list where 26 is absent.
     */
    private int GT9xxxGetTxIndex(int cVal) {
        if (cVal >= 26)
            cVal++;
        for (int i = 0; i < 42; i++) {
            if (GT9xxxShortConfig[i + 4] == cVal)
                return i;
        }
        return 0xff;
    }
    /**
     * The short result per channel: 0x55 marks a channel found in a short, and 0xFF marks none.
     * Both short tests fill these, and the max/min grid colors nodes from them.
     */
    private byte[] bypDrvShortFlag = new byte[46];
    private byte[] bypSenShortFlag = new byte[76];
    /**
     * Builds the config from the channel lists read in onClick, waits for the loaded image to
     * report 0xAA at 0x5095, writes the config to 0x8804, and starts the test by writing 0x04 to
     * 0x5095. It then waits for 0x88 at 0x8800.
     */
    private boolean SendShortConfig() {
        int cRegVal;
        int i, temp = 0;
        GT9xxxShortConfig[0] = 0x00;
        GT9xxxShortConfig[1] = 50;
        GT9xxxShortConfig[2] = 0x00;
        GT9xxxShortConfig[3] = (byte) 150;
        // bypCfgDrv and bypCfgSen are filled only when onClick reads the IC config. If the grid
        // size was typed in instead, whatever they held before is sent.
        for (i = 4; i < 46; i++)
            GT9xxxShortConfig[i] = bypCfgDrv[i - 4];

        for (i = 46; i < 76; i++)
            GT9xxxShortConfig[i] = bypCfgSen[i - 46];

        // Bytes 4 to 76 must add up to 0 mod 256. For example, if bytes 4 to 75 sum to 0x1234,
        // then 0x34 is 52, the checksum is 256 - 52 = 204, and 52 + 204 = 256. A sum of 0 gives
        // 256, which stores as 0.
        for (i = 4; i < 76; i++)
            temp += GT9xxxShortConfig[i] & 0xFF;

        temp %= 256;
        temp=256-temp;
        GT9xxxShortConfig[76]= (byte) temp;
        GT9xxxShortConfig[77]=0;
        GT9xxxShortConfig[78]=20;
        GT9xxxShortConfig[79]=0;
        SystemClock.sleep(60);
        // Up to three reads 30 ms apart. If the loop finishes without a break, i equals 3 and the
        // test is reported as failed.
        for (i = 0; i < 3; i++) {
            if ((byte) 0xAA == iicByteRead((byte) 0x50, (byte) 0x95))
                break;
            SystemClock.sleep(30);
        }
        if (3 == i) {
            Update_log = "Short circuit test init failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
        if (iicWrite((byte) 0x88, (byte) 0x04, GT9xxxShortConfig, 0, GT9xxxShortConfig.length) == false) {
            Update_log = "Send short circuit config failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
        SystemClock.sleep(13);
        if (iicByteWrite((byte) 0x50, (byte) 0x95, (byte) 0x0F, (byte) 0x04) == false) {
            Update_log = "[Short-Circuit Test]Step9 set _rRW_MISCTL__CLR_IC_RUN failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
        SystemClock.sleep(1000);
        // After a 1 s pause, polls up to 1000 times at about 70 ms each, counting iicByteRead's
        // own delays. That is roughly 70 s before giving up.
        for (i = 1000; i > 0; i--) {
            cRegVal = iicByteRead((byte) 0x88, (byte) 0x00);
            if ((byte) 0x88 == cRegVal) {
                SystemClock.sleep(30);
                return true;
            }
            SystemClock.sleep(20);
        }

        Update_log = "Short circuit test failed!";
        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
        return false;
    }
    /**
     * Reads the result bits at 0x8801 and, for each set group, reads impedance records and
     * converts them to kilo-ohms. Every pair logged at 800 or below marks both channels with 0x55
     * and adds to count. Returns true only when no short was counted.
     */
    private boolean CalculateShort() {
        int cRead = 0;
        int i, count;
        count=0;
        byte[] shortBuf = new byte[288];
        // Reads stage whole 64-byte packets: 42 drive records (6174 bytes) take 98 packets and 30
        // sense records read as 65 bytes each (1950 bytes) take 31.
        byte[] cal_buf = new byte[6272];
        byte[] rx_cal_buf = new byte[1984];
        int[] XchInd = new int[42];
        int[] YchInd = new int[30];
        // Bits 0 or 2 select drive-to-drive and drive-to-sense records, bit 1 selects
        // sense-to-sense, and bit 3 selects shorts to GND or AVDD.
        cRead = iicByteRead((byte) 0x88, (byte) 1);
        // The flags are cleared before the early return, so a clean result also clears marks left
        // by an earlier test.
        for (i = 0; i < 46; i++) {
            bypDrvShortFlag[i] = (byte) 0xFF;
        }
          for (i = 0; i < 76; i++) {
            bypSenShortFlag[i] = (byte) 0xFF;
        }
        // A status of 0 means nothing was flagged. The finish message is posted and the test
        // passes.
        if (cRead == 0) {
            Update_log=getResources().getString(R.string.shorttestfinish);
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return true;
        }
        int GT9_TX_NUM = iicByteRead((byte) 0x88, (byte) 0x02);
        int GT9_RX_NUM = iicByteRead((byte) 0x88, (byte) 0x03);
        Update_log = "";
        if ((0x01 == (cRead & 0x01)) || (0x04 == (cRead & 0x04))) {
        if (iicRead((byte) 0x88, (byte) 0x60, cal_buf, (1 + 2 + 42 * 2 + 30 * 2) * GT9_TX_NUM) == false) {
            Update_log = "[Short-Circuit Test]Step3-4-1 cal impedance of Tx&Tx failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
            for (i = 0; i < GT9_TX_NUM; i++) {
                // Each drive record is 147 bytes: the channel index, a 16-bit reference, 42 drive
                // values and 30 sense values, all 16-bit big-endian. The low 7 bits of the first
                // byte are the channel.
                int txRecordLen = 1 + 2 + 42 * 2 + 30 * 2;
                byte cXindex = (byte) (cal_buf[txRecordLen * i] & 0x7F);
                int refValue = ((cal_buf[txRecordLen * i + 1] & 0xFF) << 8) + (cal_buf[txRecordLen * i + 2] & 0xFF);
                int a = 0, k = 0;
                // Starts at the record's own channel, so each drive pair is checked from the lower
                // index upward.
                for (a = cXindex; a < 42; a++) {
                    int value = ((cal_buf[txRecordLen * i + 3 + (2 * a)] & 0xFF) << 8) + (cal_buf[txRecordLen * i + 3 + (2 * a) + 1] & 0xFF);
                    XchInd[a] = value;
                    if (value > 50) {
                        // Channels in the same group (0-14, 15-29 or 30-41) use ref*40/value - 40,
                        // and channels in different groups use ref*60/value - 60. For example, ref
                        // 3000 and value 200 in the same group give 600 - 40 = 560, which is
                        // flagged. Value 100 gives 1160, which is not.
                        if (((a < 15) && (cXindex < 15)) || ((a >= 15) && (cXindex >= 15) && (a <= 29) && (cXindex <= 29)) || ((a > 29) && (cXindex > 29))) {
                            k = refValue * 40 / value;
                            k = k - 40;
                        } else {
                            k = refValue * 60 / value;
                            k = k - 60;
                        }
                        if (k < 0)
                            k = 0;
                        Update_log = Update_log + "[Short-Circuit Test]Tx" + Integer.toString(GT9xxxGetTxIndex(cXindex & 0x7F)) + " and Tx" + Integer.toString(GT9xxxGetTxIndex(a)) + ": " + Integer.toString(k) + "K Ohm\n";
                        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                  if (k <= 800) {
                            count++;
                          bypDrvShortFlag[cXindex & 0x7F] = 0x55;
                          bypDrvShortFlag[a] = 0x55;
                        }
                    }
                }
                // Sense values start after 3 header bytes and 84 drive bytes, which is offset 87.
                for (a = 0; a < 30; a++) {
                    int value = ((cal_buf[txRecordLen * i + 87 + (2 * a)] & 0xFF) << 8) + (cal_buf[txRecordLen * i + 87 + (2 * a) + 1] & 0xFF);
                    YchInd[a] = value;
                    if (value > 50) {
                        // Odd sense channels subtract 40 and even ones subtract 60, both from
                        // ref*60/value. For example, ref 2000 and value 200 give 600 - 40 = 560 on
                        // an odd channel.
                        if ((a & 0x01) == 1) {
                            k = refValue * 60 / value;
                            k = k - 40;
                        } else {
                            k = refValue * 60 / value;
                            k = k - 60;
                        }
                        if (k < 0)
                            k = 0;
                        Update_log = Update_log + "[Short-Circuit Test]Tx" + Integer.toString(GT9xxxGetTxIndex(cXindex & 0x7F)) + " and Rx" + Integer.toString(GT9xxxGetRxIndex(a)) + ": " + Integer.toString(k) + "K Ohm\n";
                        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                        if (k <= 800) {
                            count++;
                            bypDrvShortFlag[cXindex & 0x7F] = 0x55;
                            bypSenShortFlag[a] = 0x55;
                        }
                    }
                }
            }
        }

        if (0x02 == (cRead & 0x02)) {
        if (iicRead((byte) 0xA0, (byte) 0xD2, rx_cal_buf, 65 * GT9_RX_NUM) == false) {
            Update_log = "[Short-Circuit Test]Step3-4-2 cal impedance of Rx&Rx failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
            for (i = 0; i < GT9_RX_NUM; i++) {
                // Sense records are parsed at a 63-byte stride: the channel index, a 16-bit
                // reference and 30 values.
                int rxRecordLen = 1 + 2 + 2 * 30;
                byte cYindex = (byte) (rx_cal_buf[rxRecordLen * i] & 0x7F);
                int refValue = ((rx_cal_buf[rxRecordLen * i + 1] & 0xFF) << 8) + (rx_cal_buf[rxRecordLen * i + 2] & 0xFF);
                int a = 0, k;
                for (a = 0; a < 30; a++) {
                    int value = ((rx_cal_buf[rxRecordLen * i + 3 + (2 * a)] & 0xFF) << 8) + (rx_cal_buf[rxRecordLen * i + 3 + (2 * a) + 1] & 0xFF);
                    YchInd[a] = value;
                    if (value > 50) {
                        // For example, ref 2000 and value 150 give 800 - 60 = 740, which is at or
                        // below 800 and is flagged.
                        k = refValue * 60 / value;
                        k = k - 60;
                        if (k < 0)
                            k = 0;
                        Update_log = Update_log + "[Short-Circuit Test]Rx" + Integer.toString(GT9xxxGetRxIndex(cYindex & 0x7F)) + " and Rx" + Integer.toString(GT9xxxGetRxIndex(a)) + ": " + Integer.toString(k) + "K Ohm\n";
                        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                     if (k <= 800) {
                            count++;
                            bypSenShortFlag[cYindex & 0x7F] = 0x55;
                            bypSenShortFlag[a] = 0x55;
                        }
                    }
                }
            }
        }

        // 72 big-endian values: 42 drive channels then 30 sense channels. Bit 15 chooses AVDD over
        // GND. The 144 bytes need three packets, 192 bytes, which shortBuf holds.
        if (0x08 == (cRead & 0x08)) {
        if (iicRead((byte) 0xA5, (byte) 0x31, shortBuf, 144) == false) {
            Update_log = "[Short-Circuit Test]cal impedance of TRX to GNDAVDD failed!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return false;
        }
            int k;
            for (i = 0; i < 72; i++) {
                int value = ((shortBuf[2 * i] & 0xFF) << 8) + (shortBuf[2 * i + 1] & 0xFF);
                // A zero magnitude becomes 1, so neither formula divides by zero.
                if ((value & 0x7FFF) == 0)
                    value += 1;
                // bit 15 set: short to AVDD, otherwise short to GND
                int avddFlag = value & 0x8000;
                if (avddFlag == 0x8000) {
                    // This simplifies to about 126391/magnitude - 40. For example, a magnitude of
                    // 1000 gives 126 - 40 = 86 kilo-ohms, which is flagged.
                    k = (int) (1.0 / ((value & 0x7FFF) / 0.9 * 0.7 / 1024.0 / 2.4 / 40.0) - 40.0);
                } else {
                    // For example, 1000 gives 52 - 40 = 12 kilo-ohms.
                    k = (int) (52662.85 / value - 40.0);
                }
                if (k < 0)
                    k = 0;
                // Indexes below 42 are drive channels, and the rest are sense channels offset by
                // 42.
                if (i < 42) {
                    if (avddFlag == 0x8000) {
                        if (k < 800) {
                            Update_log = Update_log + "[Short-Circuit Test]Tx" + Integer.toString(GT9xxxGetTxIndex(i)) + " and AVDD: " + Integer.toString(k) + "K Ohm\n";
                        }
                    } else {
                        if (k < 800) {
                            Update_log = Update_log + "[Short-Circuit Test]Tx" + Integer.toString(GT9xxxGetTxIndex(i)) + " and GND: " + Integer.toString(k) + "K Ohm\n";
                        }
                    }
                } else {
                    if (avddFlag == 0x8000) {
                        if (k < 800) {
                            Update_log = Update_log + "[Short-Circuit Test]Rx" + Integer.toString(GT9xxxGetRxIndex(i - 42)) + " and AVDD: " + Integer.toString(k) + "K Ohm\n";
                        }
                    } else {
                        if (k < 800) {
                            Update_log = Update_log + "[Short-Circuit Test]Rx" + Integer.toString(GT9xxxGetRxIndex(i - 42)) + " and GND: " + Integer.toString(k) + "K Ohm\n";
                        }
                    }
                }
                if (k <= 800) {
                 mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                    count++;
                    if (i < 42)
                        bypDrvShortFlag[i] = 0x55;
                    else
                        bypSenShortFlag[i - 42] = 0x55;
                }
            }
        }
      // True only when no channel pair came out at 800 kilo-ohms or below.
      if(count==0)
          return true;
      else
          return false;
    }
    /**
     * Runs load, config and calculation in order. The first failure appends an NG note and resets
     * the IC. Each step posts to the short-circuit box through TEST_DATA_MESSAGE while btTestStep
     * is 1.
     */
    private void GT9xxxShortTestProc() {
        Update_log="";
        updateLogShow="";
        Update_log=getResources().getString(R.string.startshorttest);
        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
        if (LoadShortFw() == false) {
            Update_log += ", load FW failed, test is NG!!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            // Resets the IC with the same bank 0x04 write that LoadShortFw starts with, so normal
            // frame reading can follow.
            if (iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x04, (byte) 0x00) == false) {
                    Update_log += "Reset touch IC failed!";
                mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                    return;
                }
            return;
            }
        if (SendShortConfig() == false) {
            Update_log += ", send config failed, test is NG!!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            if (iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x04, (byte) 0x00) == false) {
                Update_log += "Reset touch IC failed!";
                mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                return;
            }
            return;
            }
        if (CalculateShort() == false) {
            Update_log+=getResources().getString(R.string.shorttestng);
           mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            if (iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x04, (byte) 0x00) == false) {
                Update_log = "Reset touch IC failed!";
                mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
                return;
            }
            return;
        }
        // The IC is reset after a clean result too, before the pass text is appended.
        if (iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x04, (byte) 0x00) == false) {
            Update_log = "Reset touch IC failed, short-circuit test NG!!";
            mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
            return;
        }
        Update_log+=getResources().getString(R.string.testpass);
        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
    }
    /**
     * Channel ID lists copied from the IC config in onClick. GT7 uses 44 drive and 72 sense
     * entries, and other devices use 42 and 30. The short-test procedures read them.
     */
    private byte[] bypCfgDrv = new byte[46];
    private byte[] bypCfgSen = new byte[76];
    /**
     * Linear search of the first 72 entries of pout for c. Returns the position, or 0xff when c is
     * absent.
     */
    private int GT7xxxGetRxIndex(byte[] pout, int c) {
        for (int i = 0; i < 72; i++) {
            if (pout[i] == c)
                return i;
        }
        return 0xff;
    }

    /**
     * As with the sense lookup, but over the first 44 drive entries.
     */
    private int GT7xxxGetTxIndex(byte[] pout, int c) {

        for (int i = 0; i < 44; i++) {
            if (pout[i] == c)
                return i;
        }
        return 0xff;
    }

    /**
     * The GT7 short-test config. GT7xxxShortTestProc overwrites bytes 0 to 121 with channel lists
     * and the last two bytes with a checksum before writing it to 0x8118.
     */
    private byte[] GT7xxxShortConfig = {
            0x24, 0x27, 0x26, 0x25, 0x28, 0x2a, 0x29, 0x2b, 0x2c, 0x2e, 0x2d, 0x34, 0x2f, 0x30, 0x31, 0x35,
            0x33, 0x32, 0x36, 0x37, 0x39, 0x38, 0x3c, 0x3a, 0x3d, 0x3b, 0x3e, 0x47, 0x45, 0x44, 0x46, 0x42,
            0x41, 0x43, 0x3f, 0x40, 0x03, 0x00, 0x01, 0x06, 0x05, 0x02, 0x08, 0x04, 0x07, 0x09, 0x0b, 0x0a,
            0x10, 0x0d, 0x0c, 0x11, 0x0f, 0x0e, 0x12, 0x14, 0x13, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x23,
            0x22, 0x21, 0x1e, 0x1f, 0x1b, 0x1c, 0x20, 0x1d, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x27, 0x2a,
            0x29, 0x28, 0x2b, 0x26, 0x24, 0x25, 0x23, 0x21, 0x22, 0x20, 0x1e, 0x1f,
            0x1d, 0x1c, 0x1a, 0x1b, 0x18, 0x19, 0x17, 0x16, 0x11, 0x12, 0x14, 0x13, 0x15, 0x0e, 0x0f,
            0x10, 0x0b, 0x0c, 0x0d, 0x08, 0x09, 0x0a, 0x06, 0x04, 0x07, 0x02, 0x05, 0x03, 0x01, 0x00,
            -1, -1, 0, 0, 100, 0, 32, 3, 32, 3, 32, 3, -56, 0,
            -12, 1, -12, 1, -12, 1, -12, 1, 0, 0, 0, 0, 0, 0, 4, 0, 6, 0, 68, 0, 89, 0, 75, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, 10};
    /**
     * Two 22-entry halves of drive channel IDs. A config ID found in the first half at j maps to
     * position j+22, and one found in the second half maps to j-22, so the halves swap.
     */
    private byte[] DrvMap = {0x42, 0x41, 0x3F, 0x40, 0x3D, 0x3E, 0x3C, 0x3B, 0x39, 0x3A, 0x38, 0x36, 0x37, 0x35, 0x33,0x34,0x32,0x2D,0x30,0x2F,0x2E,0x31,
            0x42, 0x41, 0x3E, 0x40, 0x3C, 0x3F, 0x3B, 0x3D, 0x38, 0x39, 0x3A, 0x35, 0x36, 0x37, 0x32, 0x33, 0x34, 0x2D,0x2E,0x30,0x2F,0x31};
    /**
     * Two 36-entry halves of sense channel IDs, used like DrvMap with a shift of 36. For example,
     * an ID at SenMap[2] maps to sense position 38.
     */
    private byte[] SenMap = {0x00, 0x03, 0x02, 0x01, 0x04, 0x06, 0x05, 0x07, 0x08, 0x0A, 0x09, 0x0C, 0x0D, 0x0E, 0x11, 0x10, 0x0B, 0x0F, 0x12, 0x13, 0x15, 0x14, 0x17, 0x19, 0x16, 0x18, 0x1A, 0x2B, 0x2C, 0x29, 0x28,0x2A, 0x26, 0x25, 0x27, 0x24,
            0x01, 0x02, 0x05, 0x00, 0x07, 0x04, 0x03, 0x08, 0x06, 0x09, 0x0B, 0x0A, 0x0E, 0x0D, 0x11, 0x10,0x0C, 0x0F, 0x12, 0x14, 0x13, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x29, 0x2A, 0x2C, 0x27, 0x28, 0x2B, 0x26, 0x25, 0x24};
    /**
     * Starts the GT7 built-in short test. It writes a channel list config, waits through the IC's
     * status values at 0x804A (1, then 0x40, then 0x43), and reads the result at 0x8AC0. Zero
     * passes. Otherwise it decodes the short records at 0x8AC4 into the log and flags. Every exit
     * except a pass ends with the same restore sequence.
     */
    private void GT7xxxShortTestProc() {
        int i, j;
        int cnt;
        int cVal = 0;

        cnt = 0;
        Update_log="";
        updateLogShow="";
         Update_log=getResources().getString(R.string.startshorttest);
        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
        iicByteWrite((byte) 0x43, (byte) 0x7C, (byte) 0x0f, (byte) 0x00);
        SystemClock.sleep(15);
        iicByteWrite((byte) 0x80,(byte) 0x41,(byte) 0x0f,(byte) 0x00);
        iicByteWrite((byte) 0x80,(byte) 0x42,(byte) 0x0f,(byte) 0xc0);
        SystemClock.sleep(15);
        iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x0f, (byte) 0x40);
        SystemClock.sleep(350);
        // Positions 0 to 72 hold their own index and 73 to 75 hold 0xFF. The drive list below
        // repeats this, with 0 to 44 and then 0xFF at 45.
        for (i = 0; i < 76; i++) {
            GT7xxxShortConfig[i] = (byte) i;
            if (i > 72) {
                GT7xxxShortConfig[i] = (byte) 0xff;
            }
        }

        for (i = 0; i < 46; i++) {
            GT7xxxShortConfig[76 + i] = (byte) i;
            if (i > 44) {
                GT7xxxShortConfig[76 + i] = (byte) 0xff;
            }
        }
        for (i = 0; i < 46; i++)
            bypDrvShortFlag[i] = (byte) 0xFF;
        for (i = 0; i < 76; i++)
            bypSenShortFlag[i] = (byte) 0xFF;
        // Map config channel IDs to the test's channel positions through SenMap and DrvMap. The
        // record lookups then search these arrays to turn an IC channel number back into a grid
        // position.
        byte[] shortDrvChNumber = new byte[46];
        byte[] shortSenChNumber = new byte[76];
        for (i = 0; i < 36; i++) {
            if (bypCfgSen[i] == 0xFF) {
                continue; // unconnect
            }
            for (j = 0; j < 36; j++)
            {
                if (SenMap[j] == bypCfgSen[i]) {
                    shortSenChNumber[cnt] = (byte) (j + 36);
                    cnt++;
                    break;
                }
            }
        }
        for (i = 36; i < 72; i++) {
            if (bypCfgSen[i] == 0xFF) {
                continue; // unconnect
            }
            for (j = 36; j < 72; j++) {
                if (SenMap[j] == bypCfgSen[i]) {
                    shortSenChNumber[cnt] = (byte) (j - 36);
                    cnt++;
                    break;
                }
            }
        }
        cnt = 0;

        for (i = 0; i < 22; i++) {
            if (bypCfgDrv[i] == 0xFF) {
                continue; // unconnect
            }
            for (j = 0; j < 22; j++) {
                if (DrvMap[j] == bypCfgDrv[i]) {
                    shortDrvChNumber[cnt] = (byte) (j + 22);
                    cnt++;
                    break;
                }
            }
        }
        for (i = 22; i < 45; i++) {
            if (bypCfgDrv[i] == 0xFF) {
                continue; // unconnect
            }

            for (j = 22; j < 44; j++) {
                if (DrvMap[j] == bypCfgDrv[i]) {
                    shortDrvChNumber[cnt] = (byte) (j - 22);
                    cnt++;
                    break;
                }
            }
        }
        // Adds the bytes as little-endian 16-bit words, then stores the negative sum, low byte
        // first, so all words add up to 0 mod 65536. For example, a sum of 0x1234 stores 0xEDCC,
        // and 0x1234 + 0xEDCC = 0x10000.
        int checksum=0;
        for (i = 0; i < GT7xxxShortConfig.length-2; i+=2)
            checksum+=((GT7xxxShortConfig[i+1] & 0xFF)<< 8)+(GT7xxxShortConfig[i]&0xFF);
        checksum=-checksum;
        GT7xxxShortConfig[GT7xxxShortConfig.length-2]=(byte)(checksum&0xFF);
        GT7xxxShortConfig[GT7xxxShortConfig.length-1]=(byte)(checksum>>8);
        // Up to 2000 polls for the value 1, which is well over a minute with iicByteRead's delays.
        // When k reaches 0 it counts as a timeout, cVal stays 0, no records are read and NG is
        // reported.
        int k=2000;
        while(k > 0)
        {
            k--;
            if(1 == iicByteRead((byte) 0x80, (byte) 0x4a)) {
                SystemClock.sleep(30);
                break;
            }
            SystemClock.sleep(20);
        }
  if(k!=0) {
        if (iicWrite((byte) 0x81, (byte) 0x18, GT7xxxShortConfig, 0, GT7xxxShortConfig.length) == true) {
            SystemClock.sleep(8);
            iicByteWrite((byte) 0x80, (byte) 0x41, (byte) 0x0f, (byte) 0x00);
            iicByteWrite((byte) 0x80, (byte) 0x42, (byte) 0x0f, (byte) 0xbf);
            SystemClock.sleep(15);
            iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x0f, (byte) 0x41);
            SystemClock.sleep(15);
            k=100;
            while(k > 0)
            {
                k--;
                if(0x40 == iicByteRead((byte) 0x80, (byte) 0x4a)) {
                    SystemClock.sleep(30);
                    break;
                }
                SystemClock.sleep(20);
            }
if(k!=0) {
    // A fixed 6 s pause, then up to 3000 polls for 0x43 before reading the result byte.
    SystemClock.sleep(6000);
    k=3000;
    while(k > 0)
    {
        k--;
        if(0x43 == iicByteRead((byte) 0x80, (byte) 0x4a)) {
            SystemClock.sleep(30);
            break;
        }
        SystemClock.sleep(20);
    }
    if(k!=0) {
            cVal = iicByteRead((byte) 0x8a, (byte) 0xC0);
    // A zero result passes. The restore writes here run before the pass message, and the method
    // returns without reaching the NG path.
    if (cVal == 0) {
        iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x01);
        SystemClock.sleep(500);
        iicByteRead((byte) 0x80, (byte) 0x00);
        iicByteWrite((byte) 0x80, (byte) 0x41, (byte) 0x0f, (byte) 0x00);
        iicByteWrite((byte) 0x80, (byte) 0x42, (byte) 0x0f, (byte) 0x56);
        iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x0f, (byte) 0xaa);
        Update_log=getResources().getString(R.string.shorttestfinish)+getResources().getString(R.string.testpass);
        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
        return;
    }
            }
        }
        }
  }

        Update_log="";
        if(cVal != 0 )
        {
            byte[] recordBuf = new byte[128];
            int recordAddr = 0;
            // iicByteRead returns a signed byte, so masking with 0xFF keeps counts above 127
            // positive. For example, 0x90 gives 144 records.
            int recordCount=iicByteRead((byte) 0x8a, (byte) 0xc2);
            for (i = 0; i < (recordCount & 0xFF) * 4; i += 4) {
                // each short record is 4 bytes starting at 0x8AC4
                recordAddr = i + 0x8AC4;

                // Record n is read from 0x8AC4 + 4n. For example, the third record is at 0x8ACC,
                // split into address bytes 0x8A and 0xCC.
                iicRead((byte) (recordAddr >> 8), (byte) recordAddr, recordBuf, 4);
                // Byte 1 names the first channel: bit 7 set means a drive channel whose ID is in
                // the low 7 bits, otherwise it is a sense channel. A channel missing from the
                // lookup arrays skips the rest of the record.
                if ((recordBuf[1] & 0x80) != 0)
                {
                    j = GT7xxxGetTxIndex(shortDrvChNumber, recordBuf[1] & 0x7F);
                    if (j == 0xff)
                        continue;

                    bypDrvShortFlag[j] = 0x55;
                    Update_log=Update_log+"[Short-Circuit Test]Tx" + Integer.toString(j)+" and ";
                } else
                {
                    j = GT7xxxGetRxIndex(shortSenChNumber, recordBuf[1] & 0xFF);
                    if (j == 0xff)
                        continue;

                    bypSenShortFlag[j] = 0x55;
                    Update_log =Update_log +"[Short-Circuit Test]Rx" + Integer.toString(j)+ " and ";
                }

                 // Byte 0 names the other end: 0xF0 is GND, 0xF1 is AVDD, bit 7 set is a drive
                 // channel, and anything else is a sense channel.
                 if (recordBuf[0] == (byte) 0xF0)
                {
                    Update_log = Update_log+"GND:";
                }
                else if (recordBuf[0] == (byte) 0xF1)
                {
                    Update_log = Update_log+"AVDD:";
                }
                 else if ((recordBuf[0] & 0x80) != 0)
                {
                    j = GT7xxxGetTxIndex(shortDrvChNumber, recordBuf[0] & 0x7F);
                    if (j == 0xff)
                        continue;
                    bypDrvShortFlag[j] = 0x55;
                    Update_log = Update_log + "Tx" + Integer.toString(j)+ ": ";
                }
                else
                {
                    j = GT7xxxGetRxIndex(shortSenChNumber, recordBuf[0]);
                    if (j == 0xff)
                        continue;

                    bypSenShortFlag[j] = 0x55;
                    Update_log = Update_log + "Rx" + Integer.toString( j)+ ": ";
                }

                // Bytes 2 and 3 hold the resistance in kilo-ohms, high byte first. The value is
                // added to the log only when it is 800 or below.
                cVal = (recordBuf[2] & 0xFF) * 256 + (recordBuf[3] & 0xFF);
                if (cVal <= 800)
                {
                    Update_log =Update_log + Integer.toString(cVal) + "K ohm\n";
                }
            }
        }
        Update_log=Update_log+getResources().getString(R.string.shorttestng);
        mHandler.sendEmptyMessage(TEST_DATA_MESSAGE);
        SystemClock.sleep(2000);
        // The same restore sequence as the pass path, run after a 2 s pause so that the NG log is
        // shown first.
        iicByteWrite((byte) 0x41, (byte) 0x80, (byte) 0x0f, (byte) 0x01);
        SystemClock.sleep(500);
        iicByteRead((byte) 0x80, (byte) 0x00);
        iicByteWrite((byte) 0x80, (byte) 0x41, (byte) 0x0f, (byte) 0x00);
        iicByteWrite((byte) 0x80, (byte) 0x42, (byte) 0x0f, (byte) 0x56);
        iicByteWrite((byte) 0x80, (byte) 0x40, (byte) 0x0f, (byte) 0xaa);
    }

    /**
     * Sets up the grid and then switches mode. The grid size comes from the two edit fields, or
     * when either is empty, from the IC config, whose checksum is verified and which also supplies
     * the channel lists for the short test. Zero sizes fall back to the full panel size. All
     * buttons are disabled, and each case re-enables what it needs. A new acquisition task starts
     * only when count shows none is running.
     */
    @Override
    public void onClick(View v) {
        if ((edt_ColNum.getText().length() != 0) && (edt_RowNum.getText().length() != 0)) {
            // The cast keeps only entries from 0 to 127 as typed. A non-numeric entry makes
            // parseInt throw.
            colnum = (byte) Integer.parseInt(edt_ColNum.getText().toString(), 10);
            rownum = (byte) Integer.parseInt(edt_RowNum.getText().toString(), 10);
        } else {
            if (byProductType == GT7) {
                // GT7 keeps its config in two blocks, bytes 0 to 212 and 213 to 443, and each
                // block must sum to 0 mod 256. Otherwise a toast is shown and nothing else
                // changes.
                iicRead((byte) 0x80, (byte) 0x50, mBytes, 444);
                int temp0 = 0;
                int temp1 = 0;
                for (int i = 0; i < 444; i++) {
                    int j =  mBytes[i] & 0xFF;
                    if (i < 213)
                        temp0 += j;
                    else
                        temp1 += j;
                }
                if (((temp0 % 256) != 0) || ((temp1 % 256) != 0)) {
                    Toast.makeText(this, getResources().getString(R.string.cfgerror), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Columns are bytes 381 plus 383 of the config, and rows are 380 plus 382.
                colnum = (mBytes[381] & 0xFF) + (mBytes[383] & 0xFF);
                rownum = (mBytes[380] & 0xFF) + (mBytes[382] & 0xFF);

                edt_ColNum.setText(Integer.toString(colnum));
                edt_RowNum.setText(Integer.toString(rownum));//显示出刚的到的配置文件
                for (int i = 0; i < 44; i++)
                    bypCfgDrv[i] = mBytes[i + 289];
                for (int i = 0; i < 72; i++)
                    bypCfgSen[i] = mBytes[i + 215];
            } else {
                // The 186-byte non-GT7 config must sum to 0 mod 256 as one block.
                iicRead((byte) 0x80, (byte) 0x47, mBytes, 186);
                int temp = 0;

                for (int i = 0; i < 186; i++) {
                    temp += mBytes[i] & 0xFF;
                }
                if ((temp % 256) != 0) {
                    Toast.makeText(this, getResources().getString(R.string.cfgerror), Toast.LENGTH_SHORT).show();
                    return;
                }
                colnum = (mBytes[27] & 0x1F) + (mBytes[28] & 0x1F);
                // Rows are the two nibbles of byte 29 added together. For example, 0x5A gives 10 +
                // 5 = 15. Columns add the low 5 bits of bytes 27 and 28.
                rownum = (mBytes[29] & 0x0F) + ((mBytes[29] & 0xFF) >> 4);

                edt_ColNum.setText(Integer.toString(colnum));
                edt_RowNum.setText(Integer.toString(rownum));//显示出刚的到的配置文件
                for (int i = 0; i < 42; i++)
                    bypCfgDrv[i] = mBytes[i + 142];
                for (int i = 0; i < 30; i++)
                    bypCfgSen[i] = mBytes[i + 112];
            }
        }
        // A zero size falls back to the full panel: 42 columns and 30 rows, or 44 and 72 on GT7.
        if (colnum == 0) {
            colnum = 42;
            if (byProductType == GT7) {
                colnum = 44;
            }
            edt_ColNum.setText(Integer.toString(colnum));
        }
        if (rownum == 0) {
            rownum = 30;
            if (byProductType == GT7) {
                rownum = 72;
            }
            edt_RowNum.setText(Integer.toString(rownum));
        }
        // One extra column holds the row labels that the handler draws. Stylus mode sets its own
        // transposed grid size below.
        if(showFlag!=STYLUS_DATA_MESSAGE) {
            textGridLayout.removeAllViews();
            textGridLayout.setColumnCount(colnum + 1);  //设置列数
            textGridLayout.setRowCount(rownum);
        }
        // GT7 starts both counters at 8, which enables the skip cycle in the acquisition loop.
        // Other devices start at 0, so every frame is read.
        byDisplayFrameCount=byDisplayFrame = 0;
        if (byProductType == GT7) {
            byDisplayFrame = 8;
            byDisplayFrameCount=8;
        }
        btn_RawdataShow.setEnabled(false);
        btn_DiffdataShow.setEnabled(false);
        btn_ReffdataShow.setEnabled(false);
        btn_ManualdiffdataShow.setEnabled(false);
        btn_Manualreff.setEnabled(false);
        btn_StylusDataShow.setEnabled(false);
        btn_Test.setEnabled(false);
        switch (v.getId()) {
            case R.id.rawdata:
                showFlag = 1;
                changeToDebugMode();
                showAddressHigh= (byte) 0x8b;
                showAddressLow=(byte)0x98;
                if (byProductType == GT7) {
                    showAddressHigh= (byte) 0xbf;
                    showAddressLow=(byte)0xf0;
                }
                // A loop that is already running picks up the new showFlag and address on its next
                // frame, so another task is not started.
                if(count==1000) {
                    tvDataContent.setText("[" + getResources().getString(R.string.rawdata) + "]");
                    showRawdata();
                }
                break;
            case R.id.diffdata:
                showFlag = 3;
                if (byProductType == GT7) {
                    showFlag = 7;
                }
                changeToDebugMode();
                showAddressHigh= (byte) 0xbb;
                showAddressLow=(byte)0x10;
                if (byProductType == GT7) {
                    showAddressHigh= (byte) 0x8a;
                    showAddressLow=(byte)0xc0;
                }
                if(count==1000) {
                    tvDataContent.setText("[" + getResources().getString(R.string.diffdata) + "]");
                    showRawdata();
                }
                break;
            // The reference frame is read once on the UI thread and drawn with the raw-data
            // layout. Setting showFlag to 4 and count to 1000 also makes a running loop end at its
            // next pass.
            case R.id.reffdata:
                showFlag = 4;
                count=1000;
                 showAddressHigh= (byte) 0x81;
                 showAddressLow=(byte)0xC0;
                if (byProductType == GT7) {
                     showAddressHigh= (byte) 0xa5;
                     showAddressLow=(byte)0x58;
                }
                tvDataContent.setText("[" + getResources().getString(R.string.reffdata) + "]");
                getRawdata();
                mHandler.sendEmptyMessage(RAWDATA_MESSAGE);
                btn_RawdataShow.setEnabled(true);
                btn_DiffdataShow.setEnabled(true);
                btn_ReffdataShow.setEnabled(true);
                btn_ManualdiffdataShow.setEnabled(true);
                btn_StylusDataShow.setEnabled(true);
                btn_Test.setEnabled(true);
                break;
            case R.id.manualdiff:
                showFlag = 2;
                btn_Manualreff.setEnabled(true);
                changeToDebugMode();
                showAddressHigh= (byte) 0x8B;
                showAddressLow=(byte)0x98;
                if (byProductType == GT7) {
                    showAddressHigh= (byte) 0xBF;
                    showAddressLow=(byte)0xF0;
                }
                // While a loop is running, resetting count to 1000 makes its next frame, counted
                // as 999, the new manual reference.
                if(count==1000) {
                    tvDataContent.setText("[" + getResources().getString(R.string.manualdiff) + "]");
                    showRawdata();
                }
                else
                    count=1000;
                break;
            // Only count is reset, so the next frame becomes the reference. No task is started
            // here.
            case R.id.manualreff:
                showFlag = 2;
                btn_Manualreff.setEnabled(true);
                count=1000;
                 showAddressHigh= (byte) 0x8B;
                 showAddressLow=(byte)0x98;
                if (byProductType == GT7) {
                     showAddressHigh= (byte) 0xBF;
                     showAddressLow=(byte)0xF0;
                }
                break;
            case R.id.testting:
                if (edt_Maximum.getText().length() == 0) {
                    iMaximum = 3500;//初始值
                } else {
                    iMaximum = Integer.parseInt(edt_Maximum.getText().toString(), 10);
                }
                if (edt_Minimum.getText().length() == 0) {
                    iMinimum = 1750;//初始值
                } else {
                    iMinimum = Integer.parseInt(edt_Minimum.getText().toString(), 10);
                }
                // The minimum must lie between half the maximum and the maximum. With the
                // defaults, 3500 allows 1750 to 3500. Out-of-range values re-enable the buttons
                // and cancel the test.
                if ((iMinimum < (iMaximum / 2)) || (iMinimum > iMaximum)) {
                    Toast.makeText(this, getResources().getString(R.string.thresholdlimit), Toast.LENGTH_SHORT).show();
                    btn_RawdataShow.setEnabled(true);
                    btn_DiffdataShow.setEnabled(true);
                    btn_ReffdataShow.setEnabled(true);
                    btn_ManualdiffdataShow.setEnabled(true);
                    btn_StylusDataShow.setEnabled(true);
                    btn_Test.setEnabled(true);
                    break;
                }
                showFlag = 6;//maxmin test
                // The test counters restart, so each run samples exactly 16 frames.
                byTestCount = byMaximumOverCount = byMinimumOverCount = byReTestCount = 0;
                showAddressHigh= (byte) 0x8B;
                showAddressLow=(byte)0x98;
                if (byProductType == GT7) {
                    showAddressHigh= (byte) 0xBF;
                    showAddressLow=(byte)0xF0;
                }
                if(count==1000) {
                    showRawdata();
                }
                break;
            // Requests the loop's stop sequence and re-enables the buttons straight away.
            case R.id.stop:
                        showFlag = 5;
                btn_RawdataShow.setEnabled(true);
                btn_DiffdataShow.setEnabled(true);
                btn_ReffdataShow.setEnabled(true);
                btn_ManualdiffdataShow.setEnabled(true);
                btn_Manualreff.setEnabled(false);
                btn_StylusDataShow.setEnabled(true);
                btn_Test.setEnabled(true);
                        break;
            // Only GT7 has stylus mode. The grid is transposed, with rownum + 1 columns and colnum
            // + 1 rows, to fit the layout the handler uses for stylus data.
            case R.id.stylusdata:
                if (byProductType == GT7) {
                    showFlag = 8;
                    changeToDebugMode();
                    textGridLayout.removeAllViews();
                    textGridLayout.setColumnCount(rownum + 1);  //设置列数
                    textGridLayout.setRowCount(colnum+1);
                    showAddressHigh= (byte) 0xdd;
                    showAddressLow=(byte)0x58;
                    if(count==1000) {
                        tvDataContent.setText("[" + getResources().getString(R.string.stylusdata) + "]");
                        showRawdata();
                    }
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry added to the list in onCreate.
        ConstantsActivity.activityList.remove(this);
        // The interface is released before the connection is closed, under the lock that the
        // transfer methods hold, so a transfer in progress ends first and later ones fail. The
        // endpoints are cleared so iicByteWrite makes no further transfers.
        synchronized (this) {
            if (mUsbDeviceConnection != null) {
                if (mUsbInterface != null) {
                    mUsbDeviceConnection.releaseInterface(mUsbInterface);
                }
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
            }
            this.mUsbEndpointIn = null;
            this.mUsbEndpointOut = null;
        }
        this.isReceiverMessage = false;
        this.isNeedFindDevice = false;//结束查找USB设备线程
        // Interrupts the pool threads, including the discovery loop and any acquisition loop,
        // which ends when interrupted.
        this.mThreadPool.shutdownNow();
        // Pairs with the registerReceiver call in openDevices.
        unregisterReceiver(daOpenDevicesReceiver);
    }

    /**
     * While an acquisition or test mode is active, Back acts like Stop. Otherwise Back finishes
     * the activity. Either way the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            switch (showFlag)
            {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                    showFlag=5;
                    btn_RawdataShow.setEnabled(true);
                    btn_DiffdataShow.setEnabled(true);
                    btn_ReffdataShow.setEnabled(true);
                    btn_ManualdiffdataShow.setEnabled(true);
                    btn_Manualreff.setEnabled(false);
                    btn_StylusDataShow.setEnabled(true);
                    btn_Test.setEnabled(true);
                    break;
                default:
                    finish();  //调用返回键
                    break;
            }
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }
}
