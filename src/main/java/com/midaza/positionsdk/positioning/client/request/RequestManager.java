/*
 * Keeps one process-wide NoHttp request queue behind a lazily created singleton. init creates the
 * queue and configures NoHttp, add enqueues a request tagged with the caller's integer, and stop
 * halts the queue.
 */
package com.midaza.positionsdk.positioning.client.request;

import android.content.Context;

import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

/**
 * 进行Http请求的工具类
 */
public class RequestManager {

    private static RequestManager instance;
    /**
     * 请求队列
     */
    private RequestQueue queue;

    private RequestManager() {
    }

    /**
     * The method is synchronized, so only one caller at a time reaches the null check and at most
     * one instance is created.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before add or stop, because queue is only set here. Calling it again stops the
     * queue and replaces it.
     */
    public void init(Context context) {
        if (queue != null) {
            queue.stop();
        }
        queue = NoHttp.newRequestQueue();
        // Connect and read timeouts are both 30 * 1000 ms, 30 seconds, separate from the client's
        // own timeout message.
        NoHttp.initialize(context, new NoHttp.Config().setConnectTimeout(30 * 1000).setReadTimeout(30 * 1000));
        Logger.setDebug(true);
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> onResponseListener) {
        queue.add(what, request, onResponseListener);
    }

    public void stop() {
        queue.stop();
    }
}
