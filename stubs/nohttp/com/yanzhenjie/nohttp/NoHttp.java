// Stand-in for the NoHttp library, which the registries do not serve: a small working replacement
// with only the members this SDK calls. See stubs/ in README.md.
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {

    private static final int DEFAULT_THREADS = 3;
    private static Config sConfig = new Config();

    public static void initialize(Context context, Config config) {
        // The context is ignored in this stub, unlike NoHttp, which keeps it for later use.
        sConfig = config;
    }

    /** The timeouts given to the last {@link #initialize}, read when a request runs. */
    public static Config getConfig() {
        return sConfig;
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue(DEFAULT_THREADS);
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<String>(url, method) {
            @Override
            protected String parseResponse(String body) {
                return body;
            }
        };
    }

    public static class Config {

        private int connectTimeout = 10 * 1000;
        private int readTimeout = 10 * 1000;

        public Config setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Config setReadTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }
    }
}
