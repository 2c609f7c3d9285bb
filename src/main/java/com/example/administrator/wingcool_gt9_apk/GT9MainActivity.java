/*
 * Main screen: sets the display language and orientation, opens the tool screens, shows the
 * device's IPv4 address, and watches for a USB device with one of four vendor IDs. onCreate
 * restores the radio choices from the ConstantsActivity statics, then init() runs initView,
 * initData and openDevices in that order. A pool thread polls the USB device list, requests
 * permission or calls initDevice, and stops once initDevice has found both endpoints. Results
 * reach mShow through mHandler on the main thread. onDestroy releases the connection, stops the
 * poll thread and unregisters the receiver.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GT9MainActivity extends AppCompatActivity implements OpenDevicesReceiver.OpenDevicesListener, View.OnClickListener  {

    /**
     * Not walked by anything: screens register in ConstantsActivity.activityList, which exit()
     * walks, so this list stays empty.
     */
    public static List<Activity> activityList = new LinkedList<Activity>();

    /**
     * Action of the broadcast that OpenDevicesReceiver is registered for in openDevices.
     */
    private static final String USB_ACTION = "com.host2device";
    /**
     * Action carried by the PendingIntent that the poll loop passes to requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.host2device.USB_PERMISSION";
    /**
     * Message codes for mHandler; only CONNECTED_SUCCESS and CONNECTED_FAILED have a case there.
     */
    private static final int CONNECTED_SUCCESS = 0;
    private static final int RECEIVER_MESSAGE_SUCCESS = 1;
    private static final int SEND_MESSAGE_SUCCESS = 2;
    private static final int CONNECTED_FAILED = 3;

    /**
     * Volatile because the poll thread reads it in its loop, while initDevice on that thread and
     * onDestroy on the main thread clear it.
     */
    private volatile boolean isNeedFindDevice = true;  //控制线程
    /**
     * Reset at the start of each poll pass and set when a device with a matching vendor ID is
     * seen, so false after a pass means none was attached.
     */
    public boolean isS818Device = false;

    private int iDeviceId;
    /**
     * Product ID of the opened device, shown in hex after an "S" when the connection succeeds.
     */
    private int iProductId;

    private Button btnExit;

    private UsbManager mUsbManager;

    /**
     * Set on the poll thread by initDevice; onDestroy clears all four, and a pass with no matching
     * device clears the endpoints.
     */
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mUsbEndpointIn;
    private UsbEndpoint mUsbEndpointOut;
    /**
     * Application context, used to build the permission PendingIntents off the main thread.
     */
    private Context mContext;
    private TextView mShow;

    private TextView tvIPAddress;
    /**
     * Created with five threads, though openDevices submits a single polling task.
     */
    private ExecutorService mThreadPool;
    private OpenDevicesReceiver mOpenDevicesReceiver;
    private String strVersion;

    // 创建Handler消息，并且覆写handleMessage方法
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created on the main thread when the activity was constructed, so
            // this runs there and may touch mShow, which the poll thread must not do.
            switch (msg.what){

                case CONNECTED_SUCCESS:
                    // For example, product ID 0x1234 gives "S1234" followed by the connected
                    // string.
                    mShow.setText("S"+Integer.toHexString(iProductId) + " " + getResources().getString( R.string.connected));
                    break;

                case CONNECTED_FAILED:
                    mShow.setText(getResources().getString( R.string.disconnected));
                    break;
                default:break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gt9_main);
        // Registered so that changelanguage and exit can finish this screen.
        ConstantsActivity.activityList.add(GT9MainActivity.this);

        //主界面语言设置单选框
        RadioGroup radioLanguage = (RadioGroup) GT9MainActivity.this.findViewById(R.id.radio);
        final RadioButton radioButtonzh = (RadioButton) GT9MainActivity.this.findViewById(R.id.radio_zh);
        final RadioButton radioButtonen = (RadioButton) GT9MainActivity.this.findViewById(R.id.radio_en);


        // bHaveChange stays false until the user picks a language, so until then the language
        // follows the system locale; after that the stored choice wins each time this screen is
        // re-created.
        if(!ConstantsActivity.bHaveChange){
            //判断系统语言再决定显示主界面的语言， zh：中文； en：英文
            if(isZh())
            {
                ConstantsActivity.language = "zh";
            }
            else{
                ConstantsActivity.language = "en";
            }
        }

        // Any value other than "zh" checks the English button.
        if(ConstantsActivity.language.equals("zh")){
            radioButtonzh.setChecked(true);
            radioButtonen.setChecked(false);
        }
        else{
            radioButtonen.setChecked(true);
            radioButtonzh.setChecked(false);
        }

        // Only applied before a user choice; after one, changelanguage has already pushed the
        // chosen locale and set the default before starting this screen again.
        if(!ConstantsActivity.bHaveChange)
        {
            switchLanguage(ConstantsActivity.language);
        }

        // The listener is attached after the initial setChecked calls, so restoring the selection
        // does not trigger a restart; each tap stores the choice and rebuilds all screens.
        radioLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radio_zh)
                {
                    ConstantsActivity.language = "zh";
                    radioButtonen.setChecked(false);
                }
                else{
                    radioButtonzh.setChecked(false);
                    ConstantsActivity.language = "en";

                }
                // Marks the language as chosen by the user, so the next onCreate keeps it instead
                // of reading the system locale again.
                ConstantsActivity.bHaveChange = true;
                changelanguage();
            }
        });

        //设置屏幕显示方向
        RadioGroup radioScreenView = (RadioGroup) GT9MainActivity.this.findViewById(R.id.screenradio);
        final RadioButton radioButtonLandscape = (RadioButton) GT9MainActivity.this.findViewById(R.id.radio_landscape);
        final RadioButton radioButtonPortrait = (RadioButton) GT9MainActivity.this.findViewById(R.id.radio_portrait);

        // Restores the stored orientation on the radio buttons, "landscape" by default.
        if(ConstantsActivity.screenview.equals("landscape")){
            radioButtonLandscape.setChecked(true);
            radioButtonPortrait.setChecked(false);
        }
        else{
            radioButtonPortrait.setChecked(true);
            radioButtonLandscape.setChecked(false);
        }

        // Landscape is forced only while the user has not chosen; once bScreenHaveChange is set,
        // onCreate requests no orientation.
        if(!ConstantsActivity.bScreenHaveChange)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//转为横屏
        }

        radioScreenView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is stored in ConstantsActivity so later instances of this screen show
                // the matching button.
                if(checkedId == R.id.radio_landscape)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//转为横屏
                    ConstantsActivity.screenview = "landscape";
                }
                else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//转为竖屏
                    ConstantsActivity.screenview = "portrait";
                }
                ConstantsActivity.bScreenHaveChange = true;
            }
        });


        // Runs last because initView needs the views that setContentView inflated.
        init();  //和设备连接
    }


    /**
     * Tests only the language part of the locale, so zh_CN and zh_TW both count as Chinese.
     */
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Builds a new Configuration that carries only the chosen locale (for example new
     * Locale("en")) and makes that locale the JVM default. It then finishes every registered
     * screen, this one included, and starts a fresh main screen that loads its strings in the new
     * language.
     */
    private void changelanguage(){
        Locale myLocale = new Locale(ConstantsActivity.language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(config, dm);
        // finish() only schedules destruction, so the onDestroy removals from this list happen
        // after the loop ends, not during it.
        for(Activity activity :   ConstantsActivity.activityList) {
            activity.finish();
        }

        // Started from the finishing activity; the new instance runs onCreate with bHaveChange
        // already true.
        startActivity(new Intent(this, GT9MainActivity.class));
    }

    /**
     * Maps "zh" to Chinese, "en" to English and other codes to US English, changing the Resources'
     * current configuration in place.
     */
    protected void switchLanguage(String language) {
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


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    //配置设置
    public void ConfigSetting(View v){
        // These public methods take a View, which is the signature android:onClick requires; each
        // starts one tool screen.
        Intent intent = new Intent(this, Config.class);
        startActivity(intent);
    }
    //程序升级
    public void FirmwareUpdate(View v){
        Intent intent = new Intent(this, FirmwareUpdate.class);
        startActivity(intent);
    }

    //数据分析
    public void DataAnalysis(View v){
        Intent intent = new Intent(this, DataAnalysis.class);
        startActivity(intent);
    }

    //噪声分析
    public void NoiseAnalysis(View v){
        Intent intent = new Intent(this, NoiseAnalysis.class);
        startActivity(intent);
    }

    //功能测试
    public void DemoTools(View v){
        Intent intent = new Intent(this, DemoTools.class);
        startActivity(intent);
    }

    //IIC操作
    public void IICOperation(View v){
        Intent intent = new Intent(this, IICOperation.class);
        startActivity(intent);
    }

    //联系我们
    public void ContactUs(View v){
        Intent intent = new Intent(this, ContactUs.class);
        startActivity(intent);
    }



    /**
     * Order matters: openDevices uses the thread pool and the UsbManager that initData creates,
     * and initData needs the Exit button from the inflated layout.
     */
    private void init() {
        initView();
        initData();
        openDevices();
    }

    private void initView(){
        mShow = (TextView) findViewById(R.id.show);
        tvIPAddress = (TextView) findViewById(R.id.ipaddressshow) ;
        // Enumerates network interfaces on the main thread at startup; the text is not refreshed
        // later.
        tvIPAddress.setText("IP Address : " + GetIPAddress());
    }

    private void initData() {
        mContext = this.getApplicationContext();
        //创建线程池
        mThreadPool = Executors.newFixedThreadPool(5);

        // Fetched before openDevices so the poll thread can enumerate devices and check
        // permissions.
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        btnExit = (Button)findViewById(R.id.Exit);
        // The Exit button is routed through onClick rather than a layout attribute.
        btnExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.Exit :
                exit();
                break;
            default:
                break;
        }

    }

    private void openDevices(){
        //动态注册广播
        mOpenDevicesReceiver = new OpenDevicesReceiver(this);
        // 注册USB设备动态广播：在主线程注册，onDestroy注销时它一定已注册
        IntentFilter filter = new IntentFilter(USB_ACTION);
        // Registered on the main thread before the poll task is submitted.
        registerReceiver(mOpenDevicesReceiver, filter);

        /**
         * 检查是否有USB设备连接
         */
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                //增加初始化延时器
                SystemClock.sleep(1000);
                // Built once after the one-second start delay and reused for every permission
                // request this task makes.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                        new Intent(ACTION_USB_PERMISSION), 0);

                isNeedFindDevice = true;
                // shutdownNow in onDestroy interrupts this thread, which ends the loop even when
                // the screen closed during the first second.
                while (isNeedFindDevice && !Thread.currentThread().isInterrupted()) {

                    // SystemClock.sleep does not throw on interrupt but keeps the interrupt
                    // pending, so the loop condition still sees shutdownNow.
                    SystemClock.sleep(100);
                    isS818Device = false;
                    // 枚举USB设备，并获取USB设备的VID，如果是我们需要的VID则对设备请求手动权限
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    if (null != deviceList) {
                        Collection<UsbDevice> values = deviceList.values();
                        Iterator<UsbDevice> iterator = values.iterator();

                        while (iterator.hasNext()) {
                            UsbDevice device = iterator.next();

                            int VID = device.getVendorId();
                            // Only the first device with one of these vendor IDs is handled per
                            // pass, because of the break below.
                            if(VID == 0x27C0 || VID == 0x27C6  || VID == 0x222A  || VID == 0x056A){
                                isS818Device = true;
                                // With permission, initDevice opens the device. Without it, the
                                // loop asks for permission and waits 1.5 s before the next pass so
                                // the user can answer.
                                if(mUsbManager.hasPermission(device)){
                                    initDevice();
                                }else{
                                    mUsbManager.requestPermission(device, mPermissionIntent);
                                    SystemClock.sleep(1500);
                                }
                                break;
                            }
                        }

                        // No match in this pass, so the endpoints are cleared and "disconnected"
                        // is shown; this repeats every 100 ms while nothing is attached.
                        if (!isS818Device) {
                            mUsbEndpointOut = null;
                            mUsbEndpointIn = null;
                            mHandler.sendEmptyMessage(CONNECTED_FAILED);
                        }
                    }
                }
            }

        });
    }

    // 打开已授权的设备并获取其输入、输出端点
    @SuppressLint("NewApi")
    private void initDevice() {
        // Reads the device list again rather than taking the device from the poll pass, so a
        // device unplugged in between is not found.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Collection<UsbDevice> values = deviceList.values();
        Iterator<UsbDevice> iterator = values.iterator();

        if (!iterator.hasNext()) {
            return;
        }

        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            int VID = device.getVendorId();
            if(VID == 0x27C0 || VID == 0x27C6 || VID == 0x222A  || VID == 0x056A){
                if(mUsbManager.hasPermission(device)){
                    // Uses the interface at index 1 and sorts its endpoints by direction; if there
                    // are several, the last OUT and the last IN endpoint win.
                    UsbInterface usbInterface = device.getInterface(1);
                    for (int i = 0; i < usbInterface.getEndpointCount(); i ++){
                        UsbEndpoint ep = usbInterface.getEndpoint(i);
                        if(ep.getDirection() == UsbConstants.USB_DIR_OUT){
                            mUsbEndpointOut = ep;
                        }else{
                            mUsbEndpointIn = ep;
                        }
                    }

                    // Both endpoints found: polling stops, the device is opened and interface 1 is
                    // claimed with force true, which detaches any kernel driver bound to it.
                    if(mUsbEndpointIn != null && mUsbEndpointOut != null){
                        isNeedFindDevice = false;

                        mUsbInterface = usbInterface;

                        mUsbDeviceConnection = mUsbManager.openDevice(device);

                        mUsbDeviceConnection.claimInterface(mUsbInterface, true);

                        if (mUsbEndpointIn != null) {
                            // The product ID is stored before the message is sent, so the handler
                            // displays the right value.
                            iProductId = device.getProductId();
                            mHandler.sendEmptyMessage(CONNECTED_SUCCESS);
                        }
                    }
                    else{
                        // Without both endpoints, sends a control request and waits a second, so
                        // the next polling pass can look again. The previous pass's connection is
                        // closed first.
                        if (mUsbDeviceConnection != null) {
                            mUsbDeviceConnection.close();
                        }
                        mUsbDeviceConnection = mUsbManager.openDevice(device);
                        if (mUsbDeviceConnection != null)
                        {
                            mUsbDeviceConnection.controlTransfer(0x00, 0x09, 0x02, 0, null, 0, 100);
                            SystemClock.sleep(1000);
                        }
                    }

                }else{
                    Intent intent = new Intent("");
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                    // Reached when permission was lost after the poll pass checked it, or for a
                    // further matching device that the poll pass skipped after its break.
                    mUsbManager.requestPermission(device, mPermissionIntent);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the shared list first, so later exit or language loops do not finish this
        // destroyed screen.
        ConstantsActivity.activityList.remove(this);
        // Releases the claimed interface before closing the connection; a connection opened
        // without both endpoints claimed none.
        if (null != mUsbDeviceConnection) {
            if (mUsbInterface != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
            }
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        mUsbEndpointIn = null;
        mUsbEndpointOut = null;
        // Stops the search loop; shutdownNow also interrupts its thread, which the loop checks.
        isNeedFindDevice = false;
        mThreadPool.shutdownNow();
        // Safe to unregister unconditionally because onCreate always reaches openDevices, which
        // registers the receiver.
        unregisterReceiver(mOpenDevicesReceiver);
    }

    /**
     * Finishes every registered screen, then ends the whole process.
     */
    public void exit(){
        for(Activity activity :   ConstantsActivity.activityList) {
            activity.finish();
        }
        // Ends the process without waiting for the finished activities to run onDestroy.
        System.exit(0);
    }

    public static String GetIPAddress(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "0.0.0.0";
    }
}
