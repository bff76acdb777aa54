/*
 * Sends each position request as a JSON POST through the shared RequestManager queue and passes
 * only the newest useful response to the ResultCallback. Every request gets an increasing id, kept
 * as a string in pendingIds in send order, plus a delayed timeout message on handler. A success
 * for a pending id, or its timeout, drops every older id, so responses that arrive later for those
 * ids are ignored. Failures are reported whether or not the id is still pending. init must run
 * before sendRequest, since it creates the queue and pendingIds.
 */
package com.midaza.positionsdk.positioning.client.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.midaza.positionsdk.positioning.client.PositionClient;
import com.midaza.positionsdk.positioning.client.ResultCallback;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;
import java.util.Vector;

/**
 * 使用NoHttp发送Http请求,而非Socket
 */
public class HttpPositionClient implements PositionClient {

    public static final String TAG = HttpPositionClient.class.getSimpleName();
    private RequestManager requestManager;
    private Context context;
    private List<String> pendingIds; //需要处理的ID
    private volatile int requestId = 0;
    private ResultCallback callback;
    private int port = 40000;//默认端口为40000
    private int timeout = 2000; //请求超时时间
    private String host = "http://rtls.positioning.example:"; //主机地址
    private String url = host + port; //请求地址

    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {

        @Override public void onStart(int what) {

        }

        @Override public void onSucceed(int what, Response<String> response) {
            String id = String.valueOf(what);
            Log.d(TAG, "nohttpRequest onSucceed: " + response.get());
            if (pendingIds.contains(id)) {
                // 移除排在当前请求之前的所有ID
                for (int j = 0; j < pendingIds.indexOf(id); j++) {
                    if (handler.hasMessages(1000, pendingIds.get(j))) {
                        handler.removeMessages(1000, pendingIds.get(j));
                    }
                    pendingIds.remove(j);
                    j--;
                }
                notifySuccess(response.get());
            } else {
                //请求结果被冲掉,不再处理
                Log.d(TAG, "onSucceed: 数据被冲掉");
            }
        }

        @Override public void onFailed(int what, Response<String> response) {
            String id = String.valueOf(what);
            if (pendingIds.contains(id)) {
                pendingIds.remove(id);
            }
            response.getException().printStackTrace();
            // Reported even when the id had already been dropped.
            notifyFailure();
        }

        @Override public void onFinish(int what) {

        }
    };

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the client.
     */
    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            // On timeout of an id, all ids sent before it are dropped while it stays. The same
            // removal pattern is used as in onSucceed.
            if (msg.what == 1000) {
                // No callback fires here; a response that later arrives for this id is still
                // handled by onSucceed.
                String id = (String) msg.obj;
                // 超时后移除排在该ID之前的所有ID
                for (int j = 0; j < pendingIds.indexOf(id); j++) {
                    pendingIds.remove(j);
                    j--;
                }
            }
        }
    };

    /**
     * 通知失败
     */
    private void notifyFailure() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * 通知成功
     */
    private void notifySuccess(String text) {
        if (callback != null) {
            callback.onSuccess(text);
        }
    }

    @Override public void init(Context context) {
        this.context = context;
        requestManager = RequestManager.getInstance();
        requestManager.init(context);
        pendingIds = new Vector<>();
    }

    @Override public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Always returns true; the outcome arrives later through the callback.
     */
    @Override public synchronized boolean sendRequest(String msg) {
        Log.d(TAG, "request: url "+url+ " msg "+msg);
        Request<String> nohttpRequest = NoHttp.createStringRequest(url, RequestMethod.POST);
        nohttpRequest.setDefineRequestBodyForJson(msg);
        // requestId is both NoHttp's "what" and, as a string, the key in pendingIds and in the
        // timeout message. Both get the same String instance, because hasMessages and
        // removeMessages match the object by instance.
        String id = String.valueOf(requestId);
        requestManager.add(requestId, nohttpRequest, responseListener);
        pendingIds.add(id);
        Message message = Message.obtain();
        message.what = 1000;
        message.obj = id;
        handler.sendMessageDelayed(message, timeout);
        // Incremented after use, so ids start at 0 and pendingIds stays in ascending send order.
        requestId++;
        return true;
    }

    @Override public boolean pause() {
        if (requestManager != null) {
            // init stops the queue and takes a fresh one, so requests sent after a later start go
            // out.
            requestManager.init(context);
        }
        return true;
    }

    @Override public boolean stop() {
        if (requestManager != null) {
            // Unlike pause, this only stops the shared queue and does not create a new one.
            requestManager.stop();
        }
        return true;
    }

    @Override public void setPort(int port) {
        this.port = port;
        url = host + this.port;
    }

    @Override public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override public void setHost(String host) {
        this.host = host;
        url = this.host + this.port;
    }
}
