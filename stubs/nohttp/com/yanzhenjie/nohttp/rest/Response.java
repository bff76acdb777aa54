// Stand-in for the NoHttp library, which the registries do not serve: a small working replacement
// with only the members this SDK calls. See stubs/ in README.md.
package com.yanzhenjie.nohttp.rest;

public class Response<T> {

    private final T result;
    private final Exception exception;

    Response(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The parsed body of a 2xx answer; null on failure. */
    public T get() {
        return result;
    }

    /** Why the request failed: a refused connection, a timeout or a non-2xx status; null on success. */
    public Exception getException() {
        return exception;
    }
}
