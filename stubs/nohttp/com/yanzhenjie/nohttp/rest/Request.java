// Stand-in for the NoHttp library, which the registries do not serve: a small working replacement
// with only the members this SDK calls. See stubs/ in README.md.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class Request<T> {

    private final String url;
    private final RequestMethod method;
    private String body;
    private String contentType;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void setDefineRequestBodyForJson(String json) {
        body = json;
        contentType = "application/json; charset=utf-8";
    }

    protected abstract T parseResponse(String body);

    /** Runs the request on the calling thread with the timeouts given to NoHttp.initialize. */
    Response<T> execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(NoHttp.getConfig().getConnectTimeout());
            connection.setReadTimeout(NoHttp.getConfig().getReadTimeout());
            connection.setRequestMethod(method.name());
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            Logger.debug(method + " " + url + " -> " + code);
            // A non-2xx status becomes a failure here, unlike NoHttp, which passes any server
            // answer to onSucceed and leaves the status code to the caller.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new Response<>(parseResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8)), null);
            }
        } catch (Exception e) {
            return new Response<>(null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
