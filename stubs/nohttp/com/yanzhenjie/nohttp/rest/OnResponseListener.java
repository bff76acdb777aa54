// Stand-in for the NoHttp library, which the registries do not serve: a small working replacement
// with only the members this SDK calls. See stubs/ in README.md.
package com.yanzhenjie.nohttp.rest;

/**
 * Callbacks of one request, all on the main thread; {@code what} is the id given to
 * {@link RequestQueue#add}.
 */
public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
