/*
 * Connects to a USB bridge, samples a touch controller's difference frames and shows the peak
 * value per node. A pool thread polls UsbManager until a matching, permitted device exposes
 * endpoints on interface 1, then posts CONNECTED_SUCCESS so Start becomes usable. Start reads and
 * checksums the config on the UI thread to get rownum and colnum, clears the peaks and launches a
 * second pool task. That task loops while bRunning: it polls the ready flag, reads a frame, folds
 * it into iNoiseMax under its lock and clears the flag. Every I²C helper shares iicByteData and
 * mBytes, so only one thread may use them at a time.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 噪声分析：面板尺寸取自芯片配置；开始后进入调试模式，连续读取差值帧，
 * 显示每个节点自开始以来的最大值、帧数和总最大值；停止后芯片回到正常模式，保留最后的表格。
 */
public class NoiseAnalysis extends AppCompatActivity implements OpenDevicesReceiver.OpenDevicesListener, View.OnClickListener {
    /**
     * Product type codes. byProductType keeps GT9 unless initDevice sees one of the GT7 product
     * ids.
     */
    private static final byte GT7 = 2;
    private static final byte GT9 = 1;
    /**
     * Used only as the filter action for the OpenDevicesReceiver registration.
     */
    private static final String USB_ACTION = "com.host2device";
    private static final String ACTION_USB_PERMISSION = "com.host2device.USB_PERMISSION";
    /**
     * Codes posted from pool threads to mHandler. Only the what field is used.
     */
    private static final int CONNECTED_SUCCESS = 0;
    private static final int NOISE_MESSAGE = 1;
    private static final int NOISE_STOPPED = 2;

    private Button btnStart;
    private Button btnStop;
    private TextView tvFrames;
    private TextView tvMaximum;
    private GridLayout noiseGridLayout;

    private Context mContext;
    private ExecutorService mThreadPool;//线程池
    private OpenDevicesReceiver naOpenDevicesReceiver;
    private UsbManager mUsbManager;
    private UsbEndpoint mUsbEndpointIn, mUsbEndpointOut;//输入、输出端点
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    private boolean isNeedFindDevice = true;
    private byte byProductType = GT9;

    /**
     * Set only by readPanelSize when Start is pressed. The loop and showNoise read them, and Start
     * stays disabled while a loop runs.
     */
    private int colnum, rownum;
    // 读到的数据（每个64字节包去掉包头后）
    private byte[] mBytes = new byte[6464];
    // 每个节点自开始以来的最大值，按行存放
    private final int[] iNoiseMax = new int[3168];
    /**
     * Changed only inside the iNoiseMax lock, together with the peaks.
     */
    private int iFrameCount;
    /**
     * Volatile because the UI thread writes it and the loop thread reads it.
     */
    private volatile boolean bRunning = false;

    /**
     * Single 64-byte command packet reused by every helper. Each call rewrites the header bytes it
     * needs before sending.
     */
    private byte[] iicByteData = new byte[64];

    /**
     * Created with the activity on the UI thread, so handleMessage runs there and may touch views,
     * while pool threads only send codes.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTED_SUCCESS:
                case NOISE_STOPPED:
                    // Both a new connection and the end of a loop make Start usable again. Stop is
                    // enabled only by Start.
                    btnStart.setEnabled(true);
                    break;
                case NOISE_MESSAGE:
                    showNoise();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise_analysis);
        ConstantsActivity.activityList.add(NoiseAnalysis.this);
        btnStart = (Button) findViewById(R.id.noisestart);
        btnStop = (Button) findViewById(R.id.noisestop);
        tvFrames = (TextView) findViewById(R.id.noiseframes);
        tvMaximum = (TextView) findViewById(R.id.noisemax);
        noiseGridLayout = (GridLayout) findViewById(R.id.NoiseGridLayout);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        // Both buttons stay disabled until CONNECTED_SUCCESS arrives.
        btnStart.setEnabled(false);
        btnStop.setEnabled(false);
        openDevices();
    }

    private void openDevices() {
        // Device discovery and each noise loop run as separate tasks on this pool.
        mThreadPool = Executors.newFixedThreadPool(5);
        mContext = NoiseAnalysis.this.getApplicationContext();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        naOpenDevicesReceiver = new OpenDevicesReceiver(NoiseAnalysis.this);
        // 在主线程注册，onDestroy注销时它一定已注册
        registerReceiver(naOpenDevicesReceiver, new IntentFilter(USB_ACTION));
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Waits one second before the first scan.
                SystemClock.sleep(1000);
                // No receiver is registered for ACTION_USB_PERMISSION here, so the loop learns the
                // user's answer by checking hasPermission on a later pass.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                //一直寻找可用的USB设备
                while (isNeedFindDevice) {
                    SystemClock.sleep(100);
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    if (deviceList == null) {
                        continue;
                    }
                    for (UsbDevice device : deviceList.values()) {
                        // Only the first bridge in the list is handled per pass. The break leaves
                        // the scan whether or not initDevice connected, and the outer loop retries
                        // after 100 ms.
                        if (isBridge(device)) {
                            if (mUsbManager.hasPermission(device)) {
                                // initDevice scans the whole device list again itself instead of
                                // taking this device.
                                initDevice();
                            } else {
                                mUsbManager.requestPermission(device, mPermissionIntent);
                                // 等待用户答复后再扫描，不每100ms弹一次对话框
                                SystemClock.sleep(1500);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Matches four vendor ids. The product id is not checked here.
     */
    private static boolean isBridge(UsbDevice device) {
        int vid = device.getVendorId();
        return vid == 0x27C0 || vid == 0x27C6 || vid == 0x222A || vid == 0x056A;
    }

    // 打开已授权的设备，取得接口1的输入、输出端点
    private void initDevice() {
        Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            if (!isBridge(usbDevice) || !mUsbManager.hasPermission(usbDevice)) {
                continue;
            }
            UsbInterface usbInterface = usbDevice.getInterface(1);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // Every endpoint that is not OUT is treated as IN. If several share a direction,
                // the last one wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mUsbEndpointOut = endpoint;
                } else {
                    mUsbEndpointIn = endpoint;
                }
            }
            // Connects only when both directions were found. Otherwise the discovery loop keeps
            // scanning.
            if (mUsbEndpointIn != null && mUsbEndpointOut != null) {
                // Cleared before the open so the discovery loop ends once this call returns.
                isNeedFindDevice = false;
                mUsbInterface = usbInterface;
                mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
                // With force set to true, Android detaches a kernel driver holding the interface
                // if needed.
                mUsbDeviceConnection.claimInterface(mUsbInterface, true);
                int iProductId = usbDevice.getProductId();
                // These three product ids mark GT7. Any other id keeps the GT9 default.
                if ((iProductId == 0x819) || (iProductId == 0x8191) || (iProductId == 0x528)) {
                    byProductType = GT7;
                }
                // Handled on the UI thread, which enables Start.
                mHandler.sendEmptyMessage(CONNECTED_SUCCESS);
                return;
            }
        }
    }

    /**
     * 读寄存器：每包最多63字节，每包一条命令，回复包的首字节是包头，读完后去掉。
     */
    private boolean iicRead(int address, int readlen) {
        // Byte 1 is 0 for reads (iicByteWrite sets 1), and every read here uses 0x0F in byte 2.
        iicByteData[0] = 3;
        iicByteData[1] = 0;
        iicByteData[2] = 0x0F;
        // Worked example: readlen 186 runs i = 0, 1, 2 (0, 63, 126 < 186), with chunk lengths 63,
        // 63 and 60.
        for (int i = 0; i * 63 < readlen; i++) {
            // The register address advances by 63 per packet, matching the payload of each reply.
            int reg16addr = address + i * 63;
            iicByteData[3] = (byte) (reg16addr >> 8);
            iicByteData[4] = (byte) reg16addr;
            iicByteData[5] = 0;
            iicByteData[6] = (byte) Math.min(63, readlen - i * 63);
            // Reply i lands at offset i * 64. A short or failed transfer returns false, leaving
            // mBytes partly filled and uncompacted.
            if (mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100) != 64
                    || mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, mBytes, i * 64, 64, 3000) != 64) {
                return false;
            }
        }
        // Drops each reply's header byte in place. Data byte 63 comes from 63 + 1 + 1 = 65, just
        // after the header at 64. The source index is never below the destination, so copying
        // forward is correct.
        for (int i = 0; i < readlen; i++) {
            mBytes[i] = mBytes[i + i / 63 + 1];
        }
        return true;
    }

    private boolean iicByteWrite(int address, byte bank, byte data) {
        iicByteData[0] = 3;
        iicByteData[1] = 1;
        iicByteData[2] = bank;
        iicByteData[3] = (byte) (address >> 8);
        iicByteData[4] = (byte) address;
        iicByteData[5] = 0;
        iicByteData[6] = 1;
        iicByteData[7] = data;
        // Only checks that the command went out. No reply is read.
        return mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100) == 64;
    }

    /**
     * 读一个字节，失败时返回0x77；命令与回复前后各等24ms，和DataAnalysis一样。
     */
    private byte iicByteRead(int address) {
        iicByteData[0] = 3;
        iicByteData[1] = 0;
        iicByteData[2] = 0x0F;
        iicByteData[3] = (byte) (address >> 8);
        iicByteData[4] = (byte) address;
        iicByteData[5] = 0;
        iicByteData[6] = 1;
        if (mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, iicByteData, 0, 64, 100) != 64) {
            return 0x77;
        }
        // The sleeps before and after the reply make each flag poll take about 48 ms.
        SystemClock.sleep(24);
        int status = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, mBytes, 0, 64, 3000);
        SystemClock.sleep(24);
        // mBytes[1] is the first byte after the reply header. 0x77 is the failure value, which
        // readNoise treats like a frame that is not ready.
        return status == 64 ? mBytes[1] : 0x77;
    }

    // 帧就绪标志：GT9在0x814E，GT7在0x824E
    private int frameFlagAddress() {
        return byProductType == GT7 ? 0x824E : 0x814E;
    }

    /**
     * 从配置取面板的行列数，配置校验错误时返回false。
     */
    private boolean readPanelSize() {
        if (byProductType == GT7) {
            // GT7配置444字节，分0-212和213-443两段，每段之和为0（模256）
            if (!iicRead(0x8050, 444)) {
                return false;
            }
            // Bytes are summed as unsigned values, 0 to 255.
            int temp0 = 0, temp1 = 0;
            for (int i = 0; i < 444; i++) {
                if (i < 213) {
                    temp0 += mBytes[i] & 0xFF;
                } else {
                    temp1 += mBytes[i] & 0xFF;
                }
            }
            if ((temp0 % 256 != 0) || (temp1 % 256 != 0)) {
                return false;
            }
            // Each count is the sum of two config bytes. For example, 2 + 1 gives 3 columns and 1
            // + 1 gives 2 rows.
            colnum = (mBytes[381] & 0xFF) + (mBytes[383] & 0xFF);
            rownum = (mBytes[380] & 0xFF) + (mBytes[382] & 0xFF);
        } else {
            // GT9配置186字节，全部之和为0（模256）
            if (!iicRead(0x8047, 186)) {
                return false;
            }
            int temp = 0;
            for (int i = 0; i < 186; i++) {
                temp += mBytes[i] & 0xFF;
            }
            if (temp % 256 != 0) {
                return false;
            }
            // Columns add the low 5 bits of bytes 27 and 28, and rows add both nibbles of byte 29.
            // For example, 3 + 1 gives 4 columns and 0x12 gives 2 + 1 = 3 rows.
            colnum = (mBytes[27] & 0x1F) + (mBytes[28] & 0x1F);
            rownum = (mBytes[29] & 0x0F) + ((mBytes[29] & 0xFF) >> 4);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.noisestart:
                // Runs on the UI thread over the USB connection, which exists because Start is
                // enabled only after CONNECTED_SUCCESS. A failed read and a bad checksum both show
                // the same toast and start nothing.
                if (!readPanelSize()) {
                    Toast.makeText(this, getResources().getString(R.string.cfgerror), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Peaks and the frame count restart from zero. The grid on screen keeps the
                // previous run until the first new frame is shown.
                for (int i = 0; i < iNoiseMax.length; i++) {
                    iNoiseMax[i] = 0;
                }
                iFrameCount = 0;
                btnStart.setEnabled(false);
                btnStop.setEnabled(true);
                // Must be set before readNoise so the new task's loop condition already holds.
                bRunning = true;
                readNoise();
                break;
            case R.id.noisestop:
                // 循环让芯片回到正常模式后才重新启用开始按钮
                bRunning = false;
                btnStop.setEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * 调试模式下读差值帧（GT9在0xBB10每节点1字节；GT7在0x8AC0每节点2字节，低字节在前），
     * 每帧读完后清除就绪标志；停止后回到正常模式。
     */
    private void readNoise() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (byProductType == GT7) {
                    // GT7 first gets two extra writes in bank 0x0F. Then both types write 1 to
                    // 0x8040 in bank 0x06, the switch into the mode read below.
                    iicByteWrite(0x8041, (byte) 0x0F, (byte) 0x00);
                    iicByteWrite(0x8042, (byte) 0x0F, (byte) 0xFF);
                }
                iicByteWrite(0x8040, (byte) 0x06, (byte) 0x01);
                int bytesPerNode = byProductType == GT7 ? 2 : 1;
                while (bRunning) {
                    byte byEventReadFlag = iicByteRead(frameFlagAddress());
                    // 0 means no new frame, and 0x77 is iicByteRead's failure value. Both just
                    // poll again.
                    if (byEventReadFlag == 0 || byEventReadFlag == 0x77) {
                        SystemClock.sleep(1);
                        continue;
                    }
                    // Reads colnum * rownum * bytesPerNode bytes. For example, 4 x 3 on GT9 is 12
                    // bytes, and 3 x 2 on GT7 is also 12.
                    if (iicRead(byProductType == GT7 ? 0x8AC0 : 0xBB10, colnum * rownum * bytesPerNode)) {
                        // The same lock is held by showNoise, so the table never shows a
                        // half-merged frame.
                        synchronized (iNoiseMax) {
                            for (int c = 0; c < rownum; c++) {
                                for (int j = 0; j < colnum; j++) {
                                    // 数据按列存放
                                    int k = (c + rownum * j) * bytesPerNode;
                                    int value = mBytes[k] & 0xFF;
                                    if (byProductType == GT7) {
                                        value += (mBytes[k + 1] & 0xFF) * 256;
                                    }
                                    // Keeps each node's highest value since Start, stored row by
                                    // row, so the column-major frame is transposed here.
                                    iNoiseMax[j + c * colnum] = Math.max(iNoiseMax[j + c * colnum], value);
                                }
                            }
                            iFrameCount++;
                        }
                        // One message per merged frame. The UI rebuilds the whole grid each time.
                        mHandler.sendEmptyMessage(NOISE_MESSAGE);
                    }
                    // The flag is cleared even when the frame read failed, so the controller can
                    // report the next frame.
                    iicByteWrite(frameFlagAddress(), (byte) 0x0F, (byte) 0x00);
                }
                if (byProductType == GT7) {
                    iicByteWrite(0x8041, (byte) 0x0F, (byte) 0x00);
                    iicByteWrite(0x8042, (byte) 0x0F, (byte) 0x00);
                }
                // Writes 0 back to 0x8040, in bank 0x07, after undoing the GT7 extras. This puts
                // the controller back in normal mode.
                iicByteWrite(0x8040, (byte) 0x07, (byte) 0x00);
                // Start is re-enabled only after the restore writes above.
                mHandler.sendEmptyMessage(NOISE_STOPPED);
            }
        });
    }

    private void showNoise() {
        int cMax = 0;
        // All cells are recreated on every frame message.
        noiseGridLayout.removeAllViews();
        // One extra column holds the row number.
        noiseGridLayout.setColumnCount(colnum + 1);
        synchronized (iNoiseMax) {
            for (int j = 0; j < rownum; j++) {
                // 每行第一格是行号
                for (int i = 0; i < colnum + 1; i++) {
                    TextView tv = new TextView(mContext);
                    GridLayout.LayoutParams rlp = new GridLayout.LayoutParams();
                    if (i == 0) {
                        tv.setText(Integer.toString(j));
                    } else {
                        // Value cells read the row-major peaks. Cell i maps to column i - 1.
                        int value = iNoiseMax[j * colnum + i - 1];
                        cMax = Math.max(cMax, value);
                        tv.setText(Integer.toString(value));
                        // Only value cells get the fixed 42-pixel width. Row-number cells keep
                        // their natural width.
                        rlp.width = 42;
                    }
                    tv.setGravity(Gravity.CENTER);
                    rlp.setMargins(2, 1, 2, 1);
                    noiseGridLayout.addView(tv, rlp);
                }
            }
            // The frame count is read under the same lock as the peaks, so both match the same
            // moment.
            tvFrames.setText(getResources().getString(R.string.noiseframes) + iFrameCount);
        }
        // The overall maximum is taken over the cells just shown.
        tvMaximum.setText(getResources().getString(R.string.noisemax) + cMax);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConstantsActivity.activityList.remove(this);
        // 先让读帧循环把芯片放回正常模式并结束，再关闭连接
        bRunning = false;
        isNeedFindDevice = false;
        mThreadPool.shutdown();
        try {
            // Waits up to one second for those tasks to finish, so the restore writes can still
            // use the connection before it is released below.
            mThreadPool.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        mUsbEndpointIn = null;
        mUsbEndpointOut = null;
        // Matches the registration in openDevices.
        unregisterReceiver(naOpenDevicesReceiver);
    }
}
