// Stand-in for the NoHttp library, which the registries do not serve: a small working replacement
// with only the members this SDK calls. See stubs/ in README.md.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    /**
     * Only POST here, unlike NoHttp, which also defines GET, PUT, DELETE and others.
     */
    POST
}
