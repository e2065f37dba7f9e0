// Stands in for OkGo's cache modes (OkGo is not served by any registry); a plain stand-in: the
// mode is kept on OkGo and on each request, and no response cache is kept.
package com.lzy.okgo.cache;

public enum CacheMode {
    DEFAULT,
    NO_CACHE,
    REQUEST_FAILED_READ_CACHE,
    IF_NONE_CACHE_REQUEST,
    FIRST_CACHE_THEN_REQUEST
}
