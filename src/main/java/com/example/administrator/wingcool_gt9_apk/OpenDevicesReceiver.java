/*
 * Stores the listener it is given and does nothing else. onReceive is empty and
 * OpenDevicesListener declares no methods, so registering this receiver never calls back into its
 * owner.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 打开设备广播：每个设备界面把自己交给它，并为 USB_ACTION 注册它。
 * 没有谁发送该 action，所以 onReceive 没有要转交给监听者的内容。
 */
public class OpenDevicesReceiver extends BroadcastReceiver {

    private OpenDevicesListener mOpenDevicesListener;

    public OpenDevicesReceiver(OpenDevicesListener openDevicesListener) {
        mOpenDevicesListener = openDevicesListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * 设备界面实现的监听接口
     */
    public interface OpenDevicesListener {
    }
}
