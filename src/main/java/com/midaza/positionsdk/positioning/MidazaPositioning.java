/*
 * Runs BLE-based positioning as one process-wide instance. Scanned beacons are turned into a JSON
 * payload and sent by the HTTP client. The client's replies are posted to a lazily created
 * background "ResultThread", where they are parsed into a Position and passed to registered
 * listeners. init must run before addOpitions, the start calls and the stop calls, because it
 * creates the scanner, the client and the listener list they use. The latest valid Position is
 * kept in mPosition and is replaced by an empty one once no valid reply has arrived for
 * mInvalidTime milliseconds.
 */
package com.midaza.positionsdk.positioning;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.midaza.positionsdk.positioning.client.PositionClient;
import com.midaza.positionsdk.positioning.client.ResultCallback;
import com.midaza.positionsdk.positioning.client.request.HttpPositionClient;
import com.midaza.positionsdk.positioning.device.Logger;
import com.midaza.positionsdk.positioning.device.PayloadBuilder;
import com.midaza.positionsdk.positioning.options.BleScanOptions;
import com.midaza.positionsdk.positioning.options.MidazaPositioningOptions;
import com.midaza.positionsdk.positioning.scanner.ScanCallback;
import com.midaza.positionsdk.positioning.scanner.Scanner;
import com.midaza.positionsdk.positioning.beacon.Beacon;
import com.midaza.positionsdk.positioning.bluetooth.BluetoothScanner;
import com.midaza.positionsdk.positioning.motion.MotionDetector;
import com.midaza.positionsdk.positioning.sup.OnPositioningListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * des 位置分发
 */
public class MidazaPositioning {

    public static final String TAG = MidazaPositioning.class.getSimpleName();
    private static final int MSG_INVALID_DATA = 10001;
    private static final int DELAY_INVALID_DATA = 5000;
    private static MidazaPositioning sInstance;
    private   Context mContext ;
    private boolean mInitialized = false;
    /**
     * Delay in milliseconds before a valid result expires; addOpitions sets it, and it is 5000
     * when that option is not given.
     */
    private int mInvalidTime = DELAY_INVALID_DATA;
    private List<OnPositioningListener> mListeners;
    private Scanner mBleScanImp;
    private PositionClient mRequest;
    private Position mPosition;
    //是否使用回调通知结果
    private boolean mUseCallback = false;
    /**
     * Both are created lazily by getResultThread and getResultHandler. stop and release set them
     * back to null, so the next result that arrives starts a new thread.
     */
    private HandlerThread mResultThread = null;
    private Handler mResultHandler = null;
    /**
     * Runs on whatever thread the scanner calls back on. An empty beacon list or an empty payload
     * sends no request, and any exception while building or sending is printed and dropped so
     * scanning carries on.
     */
    private ScanCallback mOnBleScanResultListener = new ScanCallback() {
        @Override
        public void onBeaconsScanned(List<Beacon> beaconList) {

            try {
                if (!beaconList.isEmpty()) {
                    String json = PayloadBuilder.buildJson(beaconList, mContext);
                    if (!TextUtils.isEmpty(json)) {
                        mRequest.sendRequest(json);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int error) {
            // Scan errors are posted to the same result thread as network replies, so listeners
            // see both on one background thread, in the order they were posted.
            getResultHandler().post(new Runnable() {
                @Override
                public void run() {
                    notifyError(error);
                }
            });

        }
    };

    private ResultCallback mOnNetResultListener = new ResultCallback() {
        @Override
        public void onSuccess(String result) {
            try {
                // The reply is not parsed here; it is queued to the result thread, where
                // notifyResult decides whether it is valid.
                getResultHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(result);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure() {
            getResultHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A failed request reaches listeners as a fixed error code and leaves
                    // mPosition unchanged.
                    notifyError(10005);
                }
            });
        }
    };
    //定位数据过期处理
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This handler is created when get() first builds the instance and uses that thread's
            // looper, so expiry is handled there and not on the result thread. After expiry,
            // getResult returns (0, 0, ""), which notifyResult's rule would class as invalid.
            switch (msg.what) {
                case MSG_INVALID_DATA:
                    //定位结果过期
                    Logger.info(TAG, "handleMessage: 数据过期");
                    //始终保持mPosition有效
                    mPosition = new Position(0, 0, "");
                    break;
            }
        }
    };

    private HandlerThread getResultThread() {
        if (mResultThread == null) {
            mResultThread = new HandlerThread("ResultThread");
            mResultThread.start();
        }
        return mResultThread;
    }

    /**
     * Synchronized so that callbacks arriving on different threads create only one handler and one
     * result thread; getResultThread is called only from here, so it also runs under this lock.
     */
    private synchronized Handler getResultHandler() {
        if (mResultHandler == null) {
            mResultHandler = new Handler(getResultThread().getLooper());
        }
        return mResultHandler;
    }

    private MidazaPositioning() {

    }

    /**
     * Creates the single instance lazily, checking again inside the class lock so that concurrent
     * first calls build only one object.
     */
    public static MidazaPositioning get() {
        if (sInstance == null) {
            synchronized (MidazaPositioning.class) {
                if (sInstance == null) {
                    sInstance = new MidazaPositioning();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化为定位提供所需环境和外部资源
     * 基本配置项
     */
    public void init(Context context) {
        // Calling init again replaces the client, the scanner callback and the listener list, so
        // listeners registered earlier are dropped and must register again. Motion listening
        // starts here and is stopped only by release.
        this.mContext=context;
        // 扫描初始化
        mBleScanImp = BluetoothScanner.getInstance();
        mBleScanImp.init(context);
        mBleScanImp.setCallback(mOnBleScanResultListener);
        //网络请求初始化
        mRequest = new HttpPositionClient();
        mRequest.init(context);
        mRequest.setCallback(mOnNetResultListener);
        //回调集合初始化
        mListeners = new CopyOnWriteArrayList<>();

        mInitialized = true;
        //初始化有效数据
        mPosition = new Position(0, 0, "");

        MotionDetector.getInstance().init(context);
        MotionDetector.getInstance().startListening();
    }

    //配置额外的配置
    public void addOpitions(MidazaPositioningOptions opitions) {
        // Throws if init has not run, and a null options object changes nothing. Each call
        // rewrites timeout, port, host and scan settings, using the default for any option not
        // set, so values from an earlier call are not kept.
        if (mInitialized) {
            if (opitions != null) {
                //定位数据过期时间
                mInvalidTime = opitions.hasValidTime() ? opitions.getInvalidTime() : DELAY_INVALID_DATA;

                //请求超时
                mRequest.setTimeout(opitions.hasOverdue() ? opitions.getOverdue() : 2000);
                mRequest.setPort(opitions.hasPort() ? opitions.getPort() : 40000);
                mRequest.setHost(opitions.hasUrl() ? opitions.getUrl() : "http://rtls1.positioning.example:");
                if (opitions.hasBase()) {
                    //滑动距离阈值
                    MotionDetector.getInstance().setThreshold(opitions.getBase());
                }
                //扫描
                BleScanOptions options = new BleScanOptions();
                options.setMinor(opitions.hasMinor() ? opitions.getMinor() : -10000);
                options.setMajor(opitions.hasMajor() ? opitions.getMajor() : -10000);
                options.setUuid(opitions.hasUUID() ? opitions.getUuid() : "fda50693-a4e2-4fb1-afcf-c6eb07647825");
                options.setPeriod(opitions.hasPeriod() ? opitions.getPeriod() : 1000);
                mBleScanImp.setOptions(options);
                // Only this option turns on listener delivery. While mUseCallback is false,
                // notifyResult and notifyError skip all listeners, and results are available only
                // through getResult.
                if (opitions.hasUseCallback()) {
                    mUseCallback = opitions.isUseCallback();
                }
            }
        } else {
            throw new RuntimeException( " 未初始化");
        }
    }

    /*监听*/
    public boolean registerListener(OnPositioningListener listener) {
        // Returns false before init, when the listener is already registered, or if adding fails.
        // The copy-on-write list lets the result thread iterate over it while listeners are added
        // or removed.
        return null != mListeners && !mListeners.contains(listener) && mListeners.add(listener);
    }

    public void unRegisterListener(OnPositioningListener listener) {
        if (null != mListeners && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * @return 获取定位结果的另一种方式
     */
    public Position getResult() {
        // Returns the shared instance itself, so a caller that changes it changes what later calls
        // see until the next valid reply or expiry replaces it.
        return mPosition;
    }

    /**
     * 开始蓝牙扫描定位
     */
    public boolean startBlePosition() {
        if (!mInitialized) {
            Logger.warn(TAG, "startBlePosition: false 未初始化" );
            return false;
        }
        return mBleScanImp.start();
    }

    /**
     * 停止扫描 不释放其他扫描资源
     */
    public boolean stopBlePositioning() {

        if (!mInitialized) {
            Logger.warn(TAG, "stopBlePositioning: false 未初始化");
            return false;
        }
        Logger.debug(TAG, "stopBlePositioning: ");
        //关闭蓝牙扫描
        return mBleScanImp.stop();
    }

    /**
     * 停止扫描和网络请求 结束结果线程
     */
    public boolean stop() {
        // Cancelling expiry keeps the last valid position readable after stopping. The client is
        // paused only if the scanner stop returns true; if either call returns false, the result
        // thread stays and false is returned.
        stopTimer();
        if (mBleScanImp.stop() && mRequest.pause()) {
            if (mResultThread != null) {
                // The thread is asked to quit and its pending posts are cleared; nulling both
                // fields lets the next callback create a fresh thread.
                mResultThread.quitSafely();
            }
            if (mResultHandler != null) {
                mResultHandler.removeCallbacksAndMessages(null);
            }
            mResultThread = null;
            mResultHandler = null;
            return true;
        }
        return false;
    }

    /**
     * 停止所有的资源操作 释放资源
     */
    public boolean release() {
        // Same teardown as stop(), but the scanner and client are released instead of paused,
        // and the gyroscope listener is unregistered.
        stopTimer();
        // Motion listening stops even when the scanner release or client stop then returns false.
        MotionDetector.getInstance().stopListening();
        if (mBleScanImp.release() && mRequest.stop()) {
            if (mResultThread != null) {
                mResultThread.quitSafely();
            }
            if (mResultHandler != null) {
                mResultHandler.removeCallbacksAndMessages(null);
            }
            mResultThread = null;
            mResultHandler = null;
            return true;
        }
        return false;
    }

    /**
     * Runs on the result thread. A reply counts as invalid only when the floor is empty or null
     * and x is exactly 0; for example, floor "" with x 12.5 is still valid. An invalid reply
     * leaves the earlier position and its timer running, and listeners get an error code instead
     * of a result.
     */
    private void notifyResult(String json) {
        Position data = new Position(json);

        boolean isValid;
        //服务返回的数据的标志 返回楼层是空的，x座标为0说明无效
        //请求失败的结果从失败回调结果
        if (TextUtils.isEmpty(data.getFloorId()) && data.getX() == 0) {
            isValid = false;
            //数据无效
            updateInvalidResult();

        } else {
            isValid = true;
            //数据有效 重新开始过期计时
            updateValidResult();
            //更新有效数据
            mPosition = data;
        }

        if (mUseCallback) {
            for (OnPositioningListener listener : mListeners) {
                if (listener!=null) {
                    if (isValid) {
                        listener.onPositioningResult(mPosition);
                    }else {
                        listener.onError(10008);
                    }
                }
            }
        }
    }

    private void updateInvalidResult() {
        Logger.debug(TAG, "updateInvalidResult: " );
    }

    /**
     * 数据有效
     */
    private void updateValidResult() {
        Logger.debug(TAG, "updateValidResult: ");
        startTimer();
    }

    /**
     * Does nothing unless addOpitions enabled callbacks; null entries in the list are passed over.
     */
    private void notifyError(int error) {
        if (!mUseCallback) {
            return;
        }
        for (OnPositioningListener listener : mListeners) {
            if (listener!=null) {
                listener.onError(error);
            }
        }
    }

    /**
     * 开始数据过期计时
     */
    private void startTimer() {
        Logger.debug(TAG, "startTimer: ");
        // Removing the pending expiry first means each valid reply pushes expiry back by the full
        // mInvalidTime instead of queuing several messages. With the default 5000, replies
        // arriving every second keep the position from expiring.
        stopTimer();
        mHandler.sendEmptyMessageDelayed(MSG_INVALID_DATA, mInvalidTime);
    }

    /**
     * 取消定时
     */
    private void stopTimer() {
        // Called from stop and release before teardown, and from startTimer before it posts a new
        // expiry.
        if (mHandler == null) {
            return;
        }
        if (mHandler.hasMessages(MSG_INVALID_DATA)) {
            mHandler.removeMessages(MSG_INVALID_DATA);
        }
    }
}
