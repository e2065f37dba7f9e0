// Stands in for OkGo's request base (OkGo is not served by any registry); a plain stand-in:
// collects url, tag, headers and parameters (starting from OkGo's common ones), builds the
// OkHttp request and runs it asynchronously through OkGo's client. A 404 or 5xx status, an I/O
// failure after the retries, a cancel or a failed conversion goes to onError; the rest to
// onSuccess, both on the main thread.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    protected String url;
    protected Object tag;
    protected final HttpHeaders headers = new HttpHeaders();
    protected final HttpParams params = new HttpParams();

    public Request(String url) {
        this.url = url;
        OkGo okGo = OkGo.getInstance();
        if (HttpHeaders.getAcceptLanguage() != null) {
            headers.put(HttpHeaders.HEAD_KEY_ACCEPT_LANGUAGE, HttpHeaders.getAcceptLanguage());
        }
        if (HttpHeaders.getUserAgent() != null) {
            headers.put(HttpHeaders.HEAD_KEY_USER_AGENT, HttpHeaders.getUserAgent());
        }
        headers.put(okGo.getCommonHeaders());
        params.put(okGo.getCommonParams());
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R headers(HttpHeaders headers) {
        this.headers.put(headers);
        return (R) this;
    }

    /**
     * Raw, so that raw maps of strings (such as callers' HashMap subclasses) keep the R type.
     */
    public R params(Map params) {
        this.params.put(params);
        return (R) this;
    }

    public R params(HttpParams params) {
        this.params.put(params);
        return (R) this;
    }

    protected Headers okHttpHeaders() {
        Headers.Builder builder = new Headers.Builder();
        for (String name : headers.getNames()) {
            builder.set(name, headers.get(name));
        }
        return builder.build();
    }

    protected RequestBody generateRequestBody() {
        return null;
    }

    protected abstract okhttp3.Request generateRequest(RequestBody body);

    public void execute(final AbsCallback<T> callback) {
        RequestBody body = generateRequestBody();
        // Only multipart bodies are wrapped for upload progress here, whereas OkGo wraps any
        // non-null body, so JSON and url-encoded posts report no upload progress in this stub.
        if (body instanceof MultipartBody) {
            body = new ProgressRequestBody(body, callback);
        }
        okhttp3.Request request = generateRequest(body);
        OkGo.getInstance().runOnUiThread(() -> callback.onStart(this));
        enqueue(OkGo.getInstance().getOkHttpClient().newCall(request), callback, 0);
    }

    private void enqueue(Call call, final AbsCallback<T> callback, final int attempt) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled() && attempt < OkGo.getInstance().getRetryCount()) {
                    enqueue(call.clone(), callback, attempt + 1);
                    return;
                }
                deliver(callback, Response.<T>error(e, call, null));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                int code = response.code();
                // OkGo reports these statuses with its own HttpException, but this stub uses a
                // plain IOException, so handlers that test for HttpException will not match.
                if (code == 404 || code >= 500) {
                    response.close();
                    deliver(callback, Response.<T>error(
                            new IOException("network error! http response code is " + code), call, response));
                    return;
                }
                try {
                    T result = callback.convertResponse(response);
                    deliver(callback, Response.success(result, call, response));
                } catch (Throwable t) {
                    response.close();
                    deliver(callback, Response.<T>error(t, call, response));
                }
            }
        });
    }

    /**
     * Only onSuccess or onError is called here, whereas OkGo also calls onFinish after either one,
     * which this stub never does.
     */
    private void deliver(final AbsCallback<T> callback, final Response<T> response) {
        OkGo.getInstance().runOnUiThread(() -> {
            if (response.getException() == null) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
        });
    }

    /**
     * Counts the bytes OkHttp writes and reports them to the callback's uploadProgress.
     */
    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final AbsCallback<?> callback;

        ProgressRequestBody(RequestBody delegate, AbsCallback<?> callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final Progress progress = new Progress(contentLength());
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    progress.add(byteCount);
                    final Progress snapshot = new Progress(progress.totalSize);
                    snapshot.currentSize = progress.currentSize;
                    snapshot.fraction = progress.fraction;
                    snapshot.speed = progress.speed;
                    // Each write posts a progress callback, whereas OkGo throttles these to its
                    // refresh interval, apart from the final update.
                    OkGo.getInstance().runOnUiThread(() -> callback.uploadProgress(snapshot));
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
