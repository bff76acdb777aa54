/*
 * Scans for BLE beacons with the legacy LeScan API and delivers what it heard in fixed periods.
 * Each advertisement is parsed into a Beacon and appended to a shared Vector. A Handler timer
 * fires every scan period, drains that list and hands a copy to the ScanCallback, or reports an
 * error code when the period was empty. After four empty periods in a row while Bluetooth is on,
 * the scan is restarted. A broadcast receiver follows the adapter state and resumes or pauses
 * scanning while start has been requested.
 */
package com.midaza.positionsdk.positioning.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.midaza.positionsdk.positioning.device.Logger;
import com.midaza.positionsdk.positioning.options.BleScanOptions;
import com.midaza.positionsdk.positioning.scanner.ScanCallback;
import com.midaza.positionsdk.positioning.scanner.Scanner;
import com.midaza.positionsdk.positioning.beacon.Beacon;
import com.midaza.positionsdk.positioning.beacon.BeaconParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BluetoothScanner implements Scanner {

    private static final String TAG = BluetoothScanner.class.getSimpleName();

    private static BluetoothScanner iBeaconScanner;
    private BluetoothAdapter bluetoothAdapter;
    private List<Beacon> beacons;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private Context context;
    private ScanCallback callback;
    private BleScanOptions options;
    private ScanHandler handler;
    private boolean scanning = false;
    /**
     * True between start and stop; unlike scanning, it survives Bluetooth being switched off, so
     * the state receiver knows to resume.
     */
    private boolean scanRequested = false;
    /**
     * Number of consecutive scan periods that produced no beacons; reset on any non-empty period
     * and after each forced restart.
     */
    private int invalidCount = 0;
    private BluetoothStateReceiver stateReceiver;

    private void onValidData() {
        Logger.debug(TAG, "updateValidData: ");
        resetInvalidCount();
    }

    /**
     * Counts one empty period and reports whether the limit is reached: calls one to three return
     * false, and the fourth returns true with invalidCount at 4, where it stays until
     * resetInvalidCount runs.
     */
    private boolean recordInvalidData() {
        invalidCount++;
        Logger.debug(TAG, "updateInValidData: count " + invalidCount);
        if (invalidCount >= 4) {
            return true;
        }
        return false;
    }

    private void resetInvalidCount() {
        invalidCount = 0;
    }

    /**
     * Stop before start: stopScanInner clears scanning and the pending timer, so startScanInner
     * really calls startLeScan again and posts a fresh period timer.
     */
    private void resetScanner() {
        Logger.info(TAG, "reset: ");
        stopScanInner();
        startScanInner();
    }

    private BluetoothScanner() {

    }

    public static BluetoothScanner getInstance() {
        if (iBeaconScanner == null) {
            synchronized (BluetoothScanner.class) {
                if (iBeaconScanner == null) {
                    iBeaconScanner = new BluetoothScanner();
                }
            }
        }
        return iBeaconScanner;
    }

    /**
     * Must run on a thread with a Looper, because ScanHandler uses the no-argument Handler
     * constructor. The state receiver is registered before the adapter lookup, so it stays
     * registered even when false is returned.
     */
    @Override
    public boolean init(Context context) {
        this.context = context.getApplicationContext();
        options = new BleScanOptions();
        beacons = new Vector<>();
        handler = new ScanHandler(this);

        stateReceiver = new BluetoothStateReceiver();
        registerStateReceiver(this.context);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Enabling is asynchronous, so an immediate start may still report 10000; the receiver
            // restarts scanning on STATE_ON if start was requested.
            bluetoothAdapter.enable();
        }
        return true;
    }

    private void registerStateReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    @Override
    public void setCallback(ScanCallback scanCallback) {
        this.callback = scanCallback;
    }

    @Override
    public void setOptions(BleScanOptions bleScanOptions) {
        if (bleScanOptions != null) {
            this.options = bleScanOptions;
        }
    }

    @Override
    public synchronized boolean start() {
        Logger.info(TAG, "start: ");
        scanRequested = true;
        return startScanInner();
    }

    /**
     * Checks run in order: adapter, enabled state, then permissions, each reporting its own code
     * and returning false. When already scanning it returns true without starting a second scan or
     * timer.
     */
    private boolean startScanInner() {
        Logger.info(TAG, "startInner: ");
        boolean result;
        if (bluetoothAdapter == null) {
            Logger.warn(TAG, "startInner: mBluetoothAdapter == null ");
            notifyError(10001);
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Logger.warn(TAG, "startInner: false 蓝牙未打开");
            notifyError(10000);
            return false;
        }
        if (!checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN)) {
            Logger.error(TAG, "startInner: false 无权限");
            notifyError(10003);
            return false;
        }
        if (!scanning) {
            //可以打开蓝牙，执行开始操作
            if (bluetoothAdapter != null) {
                result = bluetoothAdapter.startLeScan(createScanCallback());
                // On success a period timer (message 10001) is posted after
                // options.getScanPeriod() milliseconds, and ScanHandler re-posts it each period.
                scanning = result;
                if (!scanning) {
                    notifyError(10004);
                } else {
                    //开始扫描的时候，发个定时
                    handler.sendEmptyMessageDelayed(10001, options.getScanPeriod());
                }
            } else {
                result = false;
                notifyError(10001);
            }
        } else {
            result = true;
        }
        Logger.info(TAG, "startInner: " + result);
        return result;
    }


    /**
     * Returns false at the first permission not granted; with no arguments it returns true.
     */
    public boolean checkPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void notifyBeacons(List<Beacon> beacons) {
        if (callback != null) {
            callback.onBeaconsScanned(beacons);
        }
    }

    private void notifyError(int code) {
        Logger.info(TAG, "notifyError: " + code);
        if (callback != null) {
            callback.onError(code);
        }
    }

    @Override
    public boolean stop() {
        Logger.info(TAG, "stop: ");
        scanRequested = false;
        return stopScanInner();
    }

    /**
     * Acts only while scanning and otherwise just returns true. stopLeScan gets the cached
     * callback that startLeScan received, and pending period messages are removed so no cycle runs
     * after the stop.
     */
    private boolean stopScanInner() {
        Logger.info(TAG, "stopInner: ");
        try {
            if (scanning) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(createScanCallback());
                }
                scanning = false;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops the scan, cancels timers, unregisters the state receiver and drops the adapter,
     * callback and options. After this, startScanInner finds no adapter and reports 10001. Any
     * exception is printed and turns into false.
     */
    @Override
    public boolean release() {
        try {

            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(createScanCallback());
                bluetoothAdapter = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (context != null&&stateReceiver!=null) {
                context.unregisterReceiver(stateReceiver);
            }
            scanning = false;
            beacons.clear();
            leScanCallback = null;
            options = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates the LeScanCallback once and reuses it, so start and stop hand the same object to the
     * adapter.
     */
    private BluetoothAdapter.LeScanCallback createScanCallback() {
        if (leScanCallback == null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Beacon beacon = BeaconParser.parse(device, rssi, scanRecord);
                    addBeacon(beacon);
                }
            };
        }
        return leScanCallback;
    }

    private void addBeacon(Beacon beacon) {
        if (beacon != null) {
            // Every parsed advertisement is appended, so a beacon heard several times in one
            // period appears several times in the delivered list; null parse results are dropped.
            beacons.add(beacon);
        }
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep the scanner alive.
     * If the scanner has been collected, the message is ignored and no further period is
     * scheduled.
     */
    private static class ScanHandler extends Handler {

        private WeakReference<BluetoothScanner> scannerRef;

        private ScanHandler(BluetoothScanner scanner) {
            scannerRef = new WeakReference<>(scanner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (scannerRef == null) {
                return;
            }
            BluetoothScanner scanner = scannerRef.get();
            if (scanner == null) {
                return;
            }
            //确保每个周期的数据不重复
            if (!scanner.beacons.isEmpty()) {
                List<Beacon> orderedBeaconList = new ArrayList<>();
                // Vector methods lock on the Vector itself, so holding that lock makes the copy
                // and clear atomic against addBeacon from the scan callback, and nothing added
                // between them is lost.
                synchronized (scanner.beacons) {
                    orderedBeaconList.addAll(scanner.beacons);
                    scanner.beacons.clear();
                }
                if (orderedBeaconList == null || orderedBeaconList.isEmpty()) {
                    scanner.notifyError(10007);
                } else {
                    scanner.notifyBeacons(orderedBeaconList);
                    scanner.onValidData();
                }
                // The next period is scheduled only here and in the non-reset empty branch. When
                // Bluetooth is not on after an empty period, no timer is posted and cycles stop
                // until the receiver calls resetScanner.
                sendEmptyMessageDelayed(10001, scanner.options.getScanPeriod());
            } else {
                //当前周期没有数据
                scanner.notifyError(10006);
                //蓝牙开启状态下才可以有所动作
                if (scanner.bluetoothAdapter != null && scanner.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    //连续多次没有获取到数据时重新开启扫描
                    if (scanner.recordInvalidData()) {
                        Logger.info(TAG, "无效数据次数超限: ");
                        scanner.resetInvalidCount();
                        scanner.resetScanner();
                    } else {
                        //发下一个周期的定时
                        sendEmptyMessageDelayed(10001, scanner.options.getScanPeriod());
                    }

                }

            }
        }
    }

    /**
     * Inner class so it can read scanRequested and call the scanner's own start and stop helpers;
     * the other adapter states only log.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, "onReceive: " + action);
            if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.info(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.info(TAG, "STATE_ON 手机蓝牙开启，此时重新开始扫描  开关 "+scanRequested);
                        if(scanRequested){
                            resetScanner();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.info(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Logger.info(TAG, "STATE_OFF 手机蓝牙关闭,此时停止扫描即可，但是状态不要转换  开关 "+scanRequested);
                        if(scanRequested){
                            // Stops only the hardware scan and timer and leaves scanRequested set,
                            // so the STATE_ON case above resumes scanning.
                            stopScanInner();
                        }
                        break;
                }
            }
        }
    }
}
