// Stands in for OkGo's response converter (OkGo is not served by any registry); a plain stand-in.
package com.lzy.okgo.convert;

import okhttp3.Response;

public interface Converter<T> {
    T convertResponse(Response response) throws Throwable;
}
