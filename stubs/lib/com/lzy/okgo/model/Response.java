// Stands in for OkGo's request outcome (OkGo is not served by any registry); a plain stand-in:
// the converted body or the failure, with the OkHttp call and response it came from.
package com.lzy.okgo.model;

import okhttp3.Call;

public final class Response<T> {
    private final T body;
    private final Throwable throwable;
    private final Call rawCall;
    private final okhttp3.Response rawResponse;

    private Response(T body, Throwable throwable, Call rawCall, okhttp3.Response rawResponse) {
        this.body = body;
        this.throwable = throwable;
        this.rawCall = rawCall;
        this.rawResponse = rawResponse;
    }

    public static <T> Response<T> success(T body, Call rawCall, okhttp3.Response rawResponse) {
        return new Response<>(body, null, rawCall, rawResponse);
    }

    public static <T> Response<T> error(Throwable throwable, Call rawCall, okhttp3.Response rawResponse) {
        return new Response<>(null, throwable, rawCall, rawResponse);
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return throwable;
    }

    public Call getRawCall() {
        return rawCall;
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }
}
