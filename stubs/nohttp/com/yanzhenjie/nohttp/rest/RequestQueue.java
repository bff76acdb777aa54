// Stand-in for the NoHttp library, which the registries do not serve: a small working replacement
// with only the members this SDK calls. See stubs/ in README.md.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker threads run the requests; the listener's callbacks are posted to the main thread.
 * After {@link #stop()} nothing more is run or delivered.
 */
public class RequestQueue {

    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped = false;

    public RequestQueue(int threads) {
        workers = Executors.newFixedThreadPool(threads);
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        if (stopped) {
            return;
        }
        workers.execute(() -> {
            deliver(() -> listener.onStart(what));
            final Response<T> response = request.execute();
            deliver(() -> {
                if (response.getException() == null) {
                    listener.onSucceed(what, response);
                } else {
                    listener.onFailed(what, response);
                }
                listener.onFinish(what);
            });
        });
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            if (!stopped) {
                callback.run();
            }
        });
    }

    public void stop() {
        stopped = true;
        workers.shutdownNow();
    }
}
