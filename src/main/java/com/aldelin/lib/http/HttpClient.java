/*
 * Wraps OkGo, which runs on OkHttp, behind one shared instance. The chained setters only store
 * configuration. init(Application) then builds an OkHttpClient from it and hands that client to
 * OkGo, together with the cache mode, retry count, common headers and common params. Each request
 * method reads URL, params, headers, tag and callback from an HttpRequest. It then either queues
 * the call through OkGo with an ObjectCallback, StringCallback or FileCallback, or runs it
 * blocking on OkGo's OkHttpClient and returns the body text. Settings that init reads reach the
 * client only when init runs, so they belong before it; the cookie helpers copy OkGo's stored
 * cookies into the WebView CookieManager.
 */
package com.aldelin.lib.http;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.CookieStore;
import com.lzy.okgo.cookie.store.DBCookieStore;
import com.lzy.okgo.cookie.store.MemoryCookieStore;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.aldelin.lib.http.convert.FileCallback;
import com.aldelin.lib.http.convert.ObjectCallback;
import com.aldelin.lib.http.convert.StringCallback;
import com.aldelin.lib.http.convert.StringConvert;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.lib.util.LogUtils;
import com.aldelin.lib.util.params.FileParamMap;
import com.aldelin.lib.util.params.MultiFileParamMap;
import com.aldelin.lib.util.params.ParamMap;
import com.aldelin.lib.util.params.SameKeyParamMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpClient {
    private final static String TAG = "HttpClient";

    /**
     * All three timeouts are milliseconds, because setTimeOut passes them with
     * TimeUnit.MILLISECONDS; 60000 is 60 seconds.
     */
    private final static int CONNECT_TIME_OUT = 60000;
    private final static int READ_TIME_OUT = 60000;
    private final static int WRITE_TIME_OUT = 60000;
    /**
     * Default for mRetryCount, which init passes to OkGo's global setRetryCount.
     */
    private final static int RETRY_COUNT = 1;

    //缓存模式
    public static final int CACHE_MODE_DEFAULT = 1;
    /**
     * Together with CACHE_MODE_DEFAULT, these are the only codes setCacheMode maps to an OkGo
     * CacheMode; any other int leaves the current mode unchanged.
     */
    public static final int CACHE_MODE_NO_CACHE = 2;
    public static final int CACHE_MODE_REQUEST_FAILED_READ_CACHE = 3;
    public static final int CACHE_MODE_IF_NONE_CACHE_REQUEST = 4;
    public static final int CACHE_MODE_FIRST_CACHE_THEN_REQUEST = 5;

    /**
     * Codes read by setCookie to pick OkGo's SharedPreferences, database or in-memory cookie
     * store; they are consulted only when no custom CookieJar was set.
     */
    public static final int COOKIE_STORE_TYPE_SP = 1;
    public static final int COOKIE_STORE_TYPE_DB = 2;
    public static final int COOKIE_STORE_TYPE_MEM = 3;

    /**
     * Created on the first getInstance call and returned on every later call, so all configuration
     * lives in this one object.
     */
    private static HttpClient mInstance;

    /**
     * Null until init runs; the WebView cookie helpers pass it to
     * CookieSyncManager.createInstance.
     */
    private Context mApplicationContext; //全局Context，以进行一些属性的初始化等

    /**
     * Both lists stay null until the first add call; setInterceptors skips a null list.
     */
    private List<Interceptor> mApplicationInterceptors;//全局拦截器，可进行一些操作，如统计
    private List<Interceptor> mNetWorkInterceptors;//网络拦截器，可对网络传输进行监听和拦截

    /**
     * When non-null, setCookie installs this jar and ignores mCookieStoreType entirely.
     */
    private CookieJar mCustomCookieJar;
    /**
     * Both stay null until the first commonHeaders or commonParams call; init hands them to OkGo
     * even when still null.
     */
    private HttpHeaders mCommonHeaders = null;
    private HttpParams mCommonParams = null;
    private boolean mUseMultiPart = true;
    private boolean mEnableLog = true; //是否开启网络请求的日志输出
    private int mReadTimeOut = READ_TIME_OUT;
    private int mWriteTimeOut = WRITE_TIME_OUT;
    private int mConnectTimeOut = CONNECT_TIME_OUT;
    private int mCookieStoreType = COOKIE_STORE_TYPE_DB; //默认为数据库保存
    private boolean mUseCache = false;
    /**
     * Changed only through setCacheMode's integer codes, and sent to OkGo once in init.
     */
    private CacheMode mCacheMode = CacheMode.NO_CACHE; //okgo缓存模式，默认无缓存
    private int mRetryCount = RETRY_COUNT;

    private HttpClient() {

    }

    public static HttpClient getInstance() {
        if (mInstance == null) {
            mInstance = new HttpClient();
        }
        return mInstance;
    }

    /**
     * 是否开启请求的日志
     * 注意当前是用的是 okgo 提供的 HttpLoggingInterceptor
     *
     * @param enableLog
     * @return
     */
    public HttpClient setEnableLog(boolean enableLog) {
        // This flag is read in two places: init adds the HTTP logging interceptor only if it is
        // true at that moment, and every request method checks it again before its own LogUtils
        // output.
        this.mEnableLog = enableLog;
        return this;
    }

    /**
     * Milliseconds; the value is applied to the OkHttp builder only inside init.
     */
    public HttpClient setReadTimeOut(int timeout) {
        this.mReadTimeOut = timeout;
        return this;
    }

    public HttpClient setWriteTimeOut(int timeout) {
        this.mWriteTimeOut = timeout;
        return this;
    }

    public HttpClient setConnectTimeOut(int timeout) {
        this.mConnectTimeOut = timeout;
        return this;
    }

    /**
     * Takes effect only in init, and only if setCustomCookieJar was not given a jar.
     */
    public HttpClient setCookieStoreType(int cookieStoreType) {
        this.mCookieStoreType = cookieStoreType;
        return this;
    }

    public HttpClient setCustomCookieJar(CookieJar cookieJar) {
        this.mCustomCookieJar = cookieJar;
        return this;
    }

    /**
     * Example: setCacheMode(3) selects CacheMode.REQUEST_FAILED_READ_CACHE, while setCacheMode(0)
     * hits the default branch and keeps the earlier mode.
     */
    public HttpClient setCacheMode(int cacheMode) {
        switch (cacheMode) {
            case CACHE_MODE_DEFAULT:
                mCacheMode = CacheMode.DEFAULT;
                break;
            case CACHE_MODE_NO_CACHE:
                mCacheMode = CacheMode.NO_CACHE;
                break;
            case CACHE_MODE_REQUEST_FAILED_READ_CACHE:
                mCacheMode = CacheMode.REQUEST_FAILED_READ_CACHE;
                break;
            case CACHE_MODE_IF_NONE_CACHE_REQUEST:
                mCacheMode = CacheMode.IF_NONE_CACHE_REQUEST;
                break;
            case CACHE_MODE_FIRST_CACHE_THEN_REQUEST:
                mCacheMode = CacheMode.FIRST_CACHE_THEN_REQUEST;
                break;
            default:
                break;
        }
        return this;
    }

    public HttpClient setRetryCount(int retryCount) {
        this.mRetryCount = retryCount;
        return this;
    }

    /**
     * Lazily creates the header container on the first call, so headers can be added one key at a
     * time before init.
     */
    public HttpClient commonHeaders(String key, String value) {
        if (mCommonHeaders == null) {
            mCommonHeaders = new HttpHeaders();
        }
        mCommonHeaders.put(key, value);
        return this;
    }

    /**
     * A null httpHeader still creates the empty container, but adds nothing to it.
     */
    public HttpClient commonHeaders(HttpHeader httpHeader) {
        if (mCommonHeaders == null) {
            mCommonHeaders = new HttpHeaders();
        }
        if (httpHeader != null) {
            mCommonHeaders.put(httpHeader.getHeaders());
        }
        return this;
    }

    public HttpClient commonParams(String key, String value) {
        if (mCommonParams == null) {
            mCommonParams = new HttpParams();
        }
        mCommonParams.put(key, value);
        return this;
    }

    /**
     * Shares the lazily created HttpParams with the single-key overload, so both overloads add to
     * the same common set.
     */
    public HttpClient commonParams(ParamMap paramMap) {
        if (mCommonParams == null) {
            mCommonParams = new HttpParams();
        }
        mCommonParams.put(paramMap);
        return this;
    }

    @Deprecated //该字段无效，
    public HttpClient setUseMultiPart(boolean useMultiPart) {
        this.mUseMultiPart = useMultiPart;
        return this;
    }

    public boolean getIsUseMultiPart() {
        return mUseMultiPart;
    }

    /**
     * After init this is the client built there, and getSync and postSync send their raw OkHttp
     * calls through it.
     */
    public OkHttpClient getOkHttpClient() {
        return OkGo.getInstance().getOkHttpClient();
    }

    public boolean isEnableLog() {
        return mEnableLog;
    }

    /**
     * Interceptors are kept in insertion order and copied onto the builder in that order by
     * setInterceptors during init.
     */
    public HttpClient addInterceptor(Interceptor interceptor) {
        if (mApplicationInterceptors == null) {
            mApplicationInterceptors = new ArrayList<>();
        }
        mApplicationInterceptors.add(interceptor);
        return this;
    }

    /**
     * Unlike the list above, these are later registered with addNetworkInterceptor, so under
     * OkHttp they see each network exchange rather than each application call.
     */
    public HttpClient addNetWorkInterceptor(Interceptor netWorkInterceptor) {
        if (mNetWorkInterceptors == null) {
            mNetWorkInterceptors = new ArrayList<>();
        }
        mNetWorkInterceptors.add(netWorkInterceptor);
        return this;
    }

    /**
     * Builder steps run in a fixed order: the logging interceptor is added before the custom
     * application interceptors. Under OkHttp's chain that makes it outermost, so it sees the
     * request before custom interceptors change it and the response after they return.
     */
    public void init(Application app) {
        mApplicationContext = app;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // log 相关
        setTQLog(builder);
        // 超时时间设置
        setTimeOut(builder);
        // cookie 的数据方式
        setCookie(builder, app);
        // https相关设置
        setHttps(builder, app);
        // 拦截器相关
        setInterceptors(builder);

        // OkGo.init(app) comes first in the chain because the following setters configure that
        // initialised OkGo instance.
        OkGo.getInstance().init(app)                               //必须调用初始化
                .setOkHttpClient(builder.build())               //建议设置OkHttpClient，不设置将使用默认的
                .setCacheMode(mCacheMode)     //全局统一缓存模式，默认不使用缓存，可以不传
                .setRetryCount(mRetryCount).                      //适用与全局
                addCommonHeaders(mCommonHeaders)                   //设置全局公共头
                .addCommonParams(mCommonParams);//设置全局公共参数
    }

    /**
     * 网络请求日志输出
     *
     * @param builder
     */
    public void setTQLog(OkHttpClient.Builder builder) {
        // BODY level logs complete request and response bodies, including uploads, whenever
        // logging is enabled at init time.
        if (mEnableLog) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");   //log相关
            loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);             //log打印级别，决定了log显示的详细程度
            loggingInterceptor.setColorLevel(Level.INFO);                               //log颜色级别，决定了log在控制台显示的颜色
            builder.addInterceptor(loggingInterceptor);                                 //添加OkGo默认debug日志
        }
    }

    /**
     * 设置超时时间
     *
     * @param builder
     */
    public void setTimeOut(OkHttpClient.Builder builder) {
        // Each timeout is applied separately; setting one setter leaves the other two at 60000 ms.
        builder.readTimeout(mReadTimeOut, TimeUnit.MILLISECONDS);                        //全局的读取超时时间
        builder.writeTimeout(mWriteTimeOut, TimeUnit.MILLISECONDS);                      //全局的写入超时时间
        builder.connectTimeout(mConnectTimeOut, TimeUnit.MILLISECONDS);                //全局的连接超时时间
    }

    /**
     * cookie 的处理，可选择使用数据库保存或者本地保存
     *
     * @param builder
     * @param app
     */
    public void setCookie(OkHttpClient.Builder builder, Context app) {
        //方法一：使用自定义存储方式
        if (mCustomCookieJar != null) {
            // The early return skips the store-type switch, so a custom jar replaces OkGo's
            // CookieJarImpl.
            builder.cookieJar(mCustomCookieJar);
            return;
        }
        //方法二：使用OkGo自带的方法存储与获取
        switch (mCookieStoreType) {
            case COOKIE_STORE_TYPE_SP:
                builder.cookieJar(new CookieJarImpl(new SPCookieStore(app)));            //使用sp保持cookie，如果cookie不过期，则一直有效
                break;
            case COOKIE_STORE_TYPE_DB:
                builder.cookieJar(new CookieJarImpl(new DBCookieStore(app)));              //使用数据库保持cookie，如果cookie不过期，则一直有效
                break;
            case COOKIE_STORE_TYPE_MEM:
                builder.cookieJar(new CookieJarImpl(new MemoryCookieStore()));            //使用内存保持cookie，app退出后，cookie消失
                break;
            // An unknown store type leaves the builder's cookie jar as OkHttp's default.
            default:
                break;
        }
    }

    /**
     * https 相关设置
     *
     * @param builder
     * @param app
     */
    public void setHttps(OkHttpClient.Builder builder, Context app) {
        // 使用系统默认的证书校验
    }

    /**
     * Application interceptors run once per call; network interceptors are added separately so
     * they run around each actual network request.
     */
    public void setInterceptors(OkHttpClient.Builder builder) {
        if (mApplicationInterceptors != null) {
            for (Interceptor interceptor : mApplicationInterceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        if (mNetWorkInterceptors != null) {
            for (Interceptor interceptor : mNetWorkInterceptors) {
                builder.addNetworkInterceptor(interceptor);
            }
        }
    }

    /**
     * 获取 OkGo 的 cookie 存储
     */
    public CookieStore getCookieStore() {
        // Returns null when OkGo has no CookieJarImpl, and getAllCookies and syncWebkitCookie pass
        // that null along.
        CookieJarImpl cookieJar = OkGo.getInstance().getCookieJar();
        if (cookieJar != null) {
            return cookieJar.getCookieStore();
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when there is no cookie store.
     */
    public List<Cookie> getAllCookies() {
        CookieStore cookieStore = getCookieStore();
        if (cookieStore != null) {
            return cookieStore.getAllCookie();
        }
        return null;
    }

    /**
     * 将 OkGo 存储的 cookie 同步到 WebView 中
     *
     * @param url 需要设置 cookie 的 url
     */
    public void syncWebkitCookie(String url) {
        // Each OkGo cookie becomes a string such as "sid=abc; domain=d; path=/" set against the
        // given url, whatever the cookie's own domain, followed by a sync. A null cookie list
        // writes nothing, but cookie acceptance is still switched on.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        List<Cookie> cookies = getAllCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                cookieManager.setCookie(url, cookie.name() + "=" + cookie.value() + "; domain=" + cookie.domain()
                        + "; path=" + cookie.path());
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * 将 WebView 内的 cookie 用 okGo cookie 填充
     *
     * @param url
     */
    public void loadWebUrlByDefaultCookie(WebView wvWeb, String url) {
        // Cookies are copied before loadUrl so that the first page request already carries them; a
        // null WebView or url does nothing at all.
        if (wvWeb != null && url != null) {
            syncWebkitCookie(url);
            wvWeb.loadUrl(url);
        }
    }

    /**
     * 将 WebView 的 cookie 设置为传入的 cookie，而不使用 okGo cookie
     *
     * @param url
     */
    public void loadWebUrlByCookie(WebView wvWeb, String url, String cookie) {
        // The cookie string is passed to CookieManager unchanged, so it must already be in
        // Set-Cookie form, such as "k=v; path=/".
        if (wvWeb != null && url != null) {
            CookieSyncManager.createInstance(getApplicationContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, cookie);
            CookieSyncManager.getInstance().sync();
            wvWeb.loadUrl(url);
        }
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * 普通的Get请求
     *
     * @param httpRequest
     */
    public void get(HttpRequest httpRequest) {
        // getRequestParams and getHttpHeader are dereferenced without checks, so both must be
        // non-null on the HttpRequest.
        RequestParams requestParams = httpRequest.getRequestParams();
        String url = httpRequest.getRequestUrl();
        ParamMap paramMap = requestParams.getAllParamStrs();
        SameKeyParamMap sameKeyParamMap = requestParams.getSameKeyParams();
        if (mEnableLog) {
            LogUtils.logError(TAG, "Get请求：" + url);
            LogUtils.logError(TAG, "请求参数：" + paramMap.toString() + sameKeyParamMap.toString());
            LogUtils.logError(TAG, mCommonParams == null ? "" : mCommonParams.toString());
        }

        /**
         * 获取转换类
         */
        HttpConvertObjType httpConvertObjType = httpRequest.getConvertObjType();
        /**
         * 判断访问方法是否为对象回调
         */
        boolean isObjConvert = httpConvertObjType != null && httpRequest.getCallBack() instanceof HttpObjectCallback;
        // getSameKeyParams returns null when there are no repeated-key params, and that null is
        // what the second params call receives.
        GetRequest request = OkGo.<String>get(url)
                                 .tag(httpRequest.getTag())
                                 .headers(httpRequest.getHttpHeader().getHeaders())
                                 .params(paramMap)
                                 .params(getSameKeyParams(sameKeyParamMap));

        request.execute(isObjConvert ? new ObjectCallback(httpRequest, httpConvertObjType)
                : new StringCallback(httpRequest));
    }

    /**
     * get请求同步请求
     *
     * @param httpRequest
     */
    public String getSync(HttpRequest httpRequest) {
        // Blocks the calling thread. On Android's main thread execute throws
        // NetworkOnMainThreadException, which the catch below turns into a null result.
        RequestParams requestParams = httpRequest.getRequestParams();
        String url = httpRequest.getRequestUrl();
        ParamMap paramMap = requestParams.getAllParamStrs();
        SameKeyParamMap sameKeyParamMap = requestParams.getSameKeyParams();
        if (mEnableLog) {
            LogUtils.logError(TAG, "Get请求：" + url);
            LogUtils.logError(TAG, "请求参数：" + paramMap.toString() + sameKeyParamMap.toString());
            LogUtils.logError(TAG, mCommonParams == null ? "" : mCommonParams.toString());
        }
        String result = null;
        try {
            // The raw OkHttp request built here does not pass through OkGo's request classes, so
            // the query string is assembled by hand and OkGo's tag, cache mode and retry settings
            // do not apply.
            String realUrl = buildSyncParamsWitSameKey(url, paramMap, sameKeyParamMap);
            if (mEnableLog) {
                LogUtils.logError(TAG, "realUrl = " + realUrl);
            }
            Request request = new Request.Builder().url(realUrl).headers(httpRequest.getHttpHeader().getOkHttpHeaders())
                                                   .build();
            // The status code is not examined, so any response that has a body yields that body
            // text.
            Response response = OkGo.getInstance().getOkHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            // A missing body returns null, the same value as an exception, so callers cannot tell
            // the two apart.
            if (body == null) {
                LogUtils.logError(TAG, "response." + "body() == null");
                LogUtils.logError(TAG, "result = " + null);
                return null;
            }
            result = StringConvert.readFromInputStream(body.byteStream());

            LogUtils.logError(TAG, "result = " + result);
            body.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "getSync Exception = " + e.toString());
            return null;
        }
        return result;
    }

    /**
     * get 同步获取 object
     *
     * @param httpRequest
     * @return
     */
    public Object getSyncObject(HttpRequest httpRequest) {
        // Null or empty text from getSync, or a missing convert type, makes this return null
        // without calling the parser.
        String result = getSync(httpRequest);
        if (!TextUtils.isEmpty(result)) {
            HttpConvertObjType httpConvertObjType = httpRequest.getConvertObjType();
            if (httpConvertObjType != null) {
                return httpConvertObjType.parseConvertObject(result);
            }
        }
        return null;
    }

    /**
     * post 请求
     *
     * @param httpRequest
     */
    public void post(HttpRequest httpRequest) {
        RequestParams requestParams = httpRequest.getRequestParams();
        String url = httpRequest.getRequestUrl();
        ParamMap paramMap = requestParams.getAllParamStrs();
        SameKeyParamMap sameKeyParamMap = requestParams.getSameKeyParams();
        if (mEnableLog) {
            LogUtils.logError(TAG, "Post请求：" + url);
            LogUtils.logError(TAG, "请求参数：" + (paramMap.toString() + sameKeyParamMap.toString()));
            LogUtils.logError(TAG, mCommonParams == null ? "" : mCommonParams.toString());
        }

        PostRequest request = OkGo.post(url).tag(httpRequest.getTag()).headers(httpRequest.getHttpHeader().getHeaders());
        // In the JSON branch only jsonBody, or else paramMap serialised by JsonUtils, is sent;
        // same-key params are left out of the body.
        if (httpRequest.isPostJsonBody()) {
            // 传递的是 json body 数据（以 RequestBody 的形式传递）
            String jsonBody = httpRequest.jsonBody();
            request.upJson(jsonBody == null ? JsonUtils.toJson(paramMap) : jsonBody);
        } else {
            /**
             * 这句主要是判断 当前是 x-www-form-urlencoded 还是 multipart/form-data 的形式
             */
            boolean useMultiPart = ContentType.MULTIPART_FORM_DATA == httpRequest.getContentType();
            ((PostRequest) request.params(paramMap).params(getSameKeyParams(sameKeyParamMap))).isMultipart(useMultiPart);
        }
        HttpConvertObjType httpConvertObjType = httpRequest.getConvertObjType();
        boolean isObjConvert = httpConvertObjType != null && httpRequest.getCallBack() instanceof HttpObjectCallback;

        request.execute(isObjConvert ? new ObjectCallback(httpRequest, httpConvertObjType)
                : new StringCallback(httpRequest));
    }

    /**
     * post 同步请求，以 multipart 表单提交参数
     *
     * @param httpRequest
     * @return
     */
    public String postSync(HttpRequest httpRequest) {
        // Always sends multipart form data, whatever the request's content type or JSON setting,
        // and runs blocking like getSync.
        RequestParams requestParams = httpRequest.getRequestParams();
        String url = httpRequest.getRequestUrl();
        ParamMap paramMap = requestParams.getAllParamStrs();
        SameKeyParamMap sameKeyParamMap = requestParams.getSameKeyParams();
        if (mEnableLog) {
            LogUtils.logError(TAG, "Post请求：" + url);
            LogUtils.logError(TAG, "请求参数：" + (paramMap.toString() + sameKeyParamMap.toString()));
            LogUtils.logError(TAG, mCommonParams == null ? "" : mCommonParams.toString());
        }
        String result = null;
        try {
            // With no params at all, OkHttp's MultipartBody.Builder.build throws because a
            // multipart body needs at least one part, and the catch returns null.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (!paramMap.isEmpty()) {
                for (String key : paramMap.getKeys()) {
                    // A non-String value in paramMap throws ClassCastException here, which also
                    // ends in a null result.
                    builder.addFormDataPart(key, (String) paramMap.get(key));
                }
            }
            if (!sameKeyParamMap.isEmpty()) {
                for (String key : sameKeyParamMap.getKeys()) {
                    List<String> values = sameKeyParamMap.get(key);
                    for (String value : values) {
                        builder.addFormDataPart(key, value);
                    }
                }
            }
            MultipartBody body = builder.build();
            Request request = new Request.Builder().url(url).headers(httpRequest.getHttpHeader().getOkHttpHeaders())
                                                   .post(body).build();
            Response response = OkGo.getInstance().getOkHttpClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                LogUtils.logError(TAG, "response." + "body() == null");
                LogUtils.logError(TAG, "result = " + null);
                return null;
            }
            result = StringConvert.readFromInputStream(responseBody.byteStream());
            LogUtils.logError(TAG, "result = " + result);
            responseBody.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(TAG, "postSync Exception = " + e.toString());
            return null;
        }

        return result;
    }

    /**
     * postSync 请求同步获取响应 object
     *
     * @param httpRequest
     * @return
     */
    public Object postSyncObject(HttpRequest httpRequest) {
        // Mirrors getSyncObject: parsing happens only for non-empty text and only when a convert
        // type is set.
        String result = postSync(httpRequest);
        if (!TextUtils.isEmpty(result)) {
            HttpConvertObjType httpConvertObjType = httpRequest.getConvertObjType();
            if (httpConvertObjType != null) {
                return httpConvertObjType.parseConvertObject(result);
            }
        }
        return null;
    }

    /**
     * 单文件上传
     *
     * @param httpRequest
     */
    public void uploadFile(HttpRequest httpRequest) {
        // The flags are withParams, multiFile and sameKey; with all three false only the first key
        // and first file of FileParamMap are sent.
        uploadFile(httpRequest, false, false, false);
    }

    /**
     * 带参数的单文件上传
     *
     * @param httpRequest
     */
    public void uploadFileWithParams(HttpRequest httpRequest) {
        uploadFile(httpRequest, true, false, false);
    }

    /**
     * 多个文件上传，每个文件对应一个key
     *
     * @param httpRequest
     */
    public void uploadMultiFile(HttpRequest httpRequest) {
        uploadFile(httpRequest, false, true, false);
    }

    /**
     * 同一个key的多个文件上传
     *
     * @param httpRequest
     */
    public void uploadMultiFileSameKey(HttpRequest httpRequest) {
        // multiFile and sameKey together switch the source to MultiFileParamMap, where one key
        // carries a list of files.
        uploadFile(httpRequest, false, true, true);
    }

    /**
     * 多个文件上传,需要传递参数
     *
     * @param httpRequest
     */
    public void uploadMultiFileWithParams(HttpRequest httpRequest) {
        uploadFile(httpRequest, true, true, false);
    }

    /**
     * 同一个key的多个文件,需要传递参数
     *
     * @param httpRequest
     */
    public void uploadMultiFileSameKeyWithParams(HttpRequest httpRequest) {
        uploadFile(httpRequest, true, true, true);
    }

    /**
     * 上传 File 或者 MultiFileMap 的文件，withParams：需要带入参数，multiFile：是否多文件上传，
     * sameKey：上传多文件时是否同一个 key
     * 当 multiFile 和 sameKey 都为 true 时使用 MultiFileParamMap，每个 key 下可以有多个文件，
     * 否则使用 FileParamMap，multiFile 为 false 时只上传第一个文件
     * <p>
     * 没有文件且不带参数时不发起请求
     *
     * @param httpRequest
     */
    public void uploadFile(HttpRequest httpRequest, boolean withParams, boolean multiFile, boolean sameKey) {
        RequestParams requestParams = httpRequest.getRequestParams();
        String url = httpRequest.getRequestUrl();
        if (mEnableLog) {
            LogUtils.logError(TAG, "uploadFile：" + url + "\n请求参数：");
            LogUtils.logError(TAG, requestParams.toString());
            LogUtils.logError(TAG, "uploadFile getSameKeyParams：" + requestParams.getSameKeyParams().toString());
            LogUtils.logError(TAG, mCommonParams == null ? "" : mCommonParams.toString());
        }
        List<String> keys = new ArrayList<>();
        List<File> files = new ArrayList<>();
        List<List<File>> fileLists = new ArrayList<>();
        // Only this combination reads MultiFileParamMap; every other flag mix, including sameKey
        // without multiFile, reads FileParamMap.
        if (multiFile && sameKey) {
            MultiFileParamMap multiFileParamMap = requestParams.getMultiFileParams();
            keys.addAll(multiFileParamMap.getKeys());
            fileLists.addAll(multiFileParamMap.getFileLists());
            // Returning here sends no request and invokes no callback, so the caller gets no
            // response at all when there are no files and no params.
            if (fileLists.size() == 0 && !withParams) {
                return;
            }
        } else {
            FileParamMap fileParamMap = requestParams.getFileParams();
            keys.addAll(fileParamMap.getKeys());
            files.addAll(fileParamMap.getFiles());
            if (files.size() == 0 && !withParams) {
                return;
            }
        }

        // Uploads are always multipart, whatever the request's content type.
        PostRequest request = OkGo.post(url).tag(httpRequest.getTag()).headers(httpRequest.getHttpHeader().getHeaders())
                                  .isMultipart(true);
        if (withParams) {
            ParamMap paramMap = requestParams.getAllParamStrs();
            SameKeyParamMap sameKeyParamMap = requestParams.getSameKeyParams();
            request.params(paramMap).params(getSameKeyParams(sameKeyParamMap));
        }
        if (multiFile) {
            if (sameKey) {
                // Keys and file lists are paired by index and must have the same, non-zero count.
                // Example: 2 keys with 1 list attaches no files, and the request still goes out
                // with any params.
                if (keys.size() > 0 && fileLists.size() > 0 && keys.size() == fileLists.size()) {
                    for (int i = 0; i < keys.size(); i++) {
                        request.addFileParams(keys.get(i), fileLists.get(i));
                    }
                }
            } else {
                // Same index pairing for single files: 3 keys with 3 files attach keys.get(i) to
                // files.get(i), while 3 keys with 2 files attach nothing.
                if (keys.size() > 0 && files.size() > 0 && keys.size() == files.size()) {
                    for (int i = 0; i < files.size(); i++) {
                        request.params(keys.get(i), files.get(i));
                    }
                }
            }
        } else {
            // Extra entries beyond the first are dropped silently in single-file mode.
            if (keys.size() > 0 && files.size() > 0) {
                request.params(keys.get(0), files.get(0));
            }
        }

        HttpConvertObjType httpConvertObjType = httpRequest.getConvertObjType();
        boolean isObjConvert = httpConvertObjType != null && httpRequest.getCallBack() instanceof HttpObjectCallback;
        request.execute(isObjConvert ? new ObjectCallback(httpRequest, httpConvertObjType)
                : new StringCallback(httpRequest));
    }

    /**
     * 文件下载
     *
     * @param httpRequest
     */
    public void downloadFile(HttpRequest httpRequest) {
        // Unlike the other methods, this one does not log the common params; the save location
        // comes from the request params.
        RequestParams requestParams = httpRequest.getRequestParams();
        String url = httpRequest.getRequestUrl();
        ParamMap paramMap = requestParams.getAllParamStrs();
        SameKeyParamMap sameKeyParamMap = requestParams.getSameKeyParams();
        if (mEnableLog) {
            LogUtils.logError(TAG, "downloadFile：" + url);
            LogUtils.logError(TAG, "请求参数：" + paramMap.toString() + sameKeyParamMap.toString());
        }

        GetRequest request = OkGo.<String>get(url).tag(httpRequest.getTag())
                                 .headers(httpRequest.getHttpHeader().getHeaders()).params(paramMap)
                                 .params(getSameKeyParams(sameKeyParamMap));
        // FileCallback receives the save directory and file name, so where the download is written
        // depends only on RequestParams.
        request.execute(new FileCallback(httpRequest, requestParams.getSaveDir(), requestParams.getSaveName()));
    }

    /**
     * 将多个相同Key的参数转换为 HttpParams，没有参数时返回 null
     */
    public HttpParams getSameKeyParams(SameKeyParamMap params) {
        // putUrlParams adds every value in the list under the same key. Example: c=[x,y] is later
        // sent as c=x&c=y.
        if (!params.isEmpty()) {
            HttpParams httpParams = new HttpParams();
            for (String key : params.getKeys()) {
                httpParams.putUrlParams(key, params.get(key));
            }
            return httpParams;
        }
        return null;
    }

    /**
     * get 同步请求时自行拼接 url
     *
     * @param url
     * @param params
     * @param sameKeyParams
     * @return
     */
    public String buildSyncParamsWitSameKey(String url, ParamMap params, SameKeyParamMap sameKeyParams) {
        // Example: url "u", params {a=1,b=2} and same-key {c=[x,y]} give "u?a=1&b=2&c=x&c=y". With
        // empty params, the '?' check keeps the first same-key pair from getting a leading '&',
        // giving "u?c=x&c=y". Keys and values are appended as given, without percent-encoding.
        StringBuilder paramBuilder = new StringBuilder(url);
        if (!params.isEmpty() || !sameKeyParams.isEmpty()) {
            paramBuilder.append("?");
        }
        if (!params.isEmpty()) {
            List<String> keys = params.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                paramBuilder.append(key);
                paramBuilder.append("=");
                paramBuilder.append(params.get(key));
                if (i < keys.size() - 1) {
                    paramBuilder.append("&");
                }
            }
        }
        if (!sameKeyParams.isEmpty()) {
            List<String> sameKeys = sameKeyParams.getKeys();
            for (int i = 0; i < sameKeys.size(); i++) {
                String key = sameKeys.get(i);
                List<String> values = sameKeyParams.get(key);
                for (String value : values) {
                    // Checks the last character rather than a counter, so the separator is right
                    // whether or not ordinary params came first.
                    if (paramBuilder.charAt(paramBuilder.length() - 1) != '?') {
                        paramBuilder.append("&");
                    }
                    paramBuilder.append(key);
                    paramBuilder.append("=");
                    paramBuilder.append(value);
                }
            }
        }

        String realUrl = paramBuilder.toString();
        if (realUrl.endsWith("&")) {
            realUrl = realUrl.substring(0, realUrl.length() - 1);
        }
        return realUrl;
    }

    /**
     * 根据tag取消对应的所有请求
     *
     * @param tag 这个tag能传String、Integer、Class等
     */
    public void cancelRequest(Object tag) {
        // Cancels both queued and running OkGo calls registered under this tag, which the request
        // methods take from httpRequest.getTag().
        OkGo.getInstance().cancelTag(tag);
    }

    /**
     * 取消一系列Tag对应的请求
     *
     * @param tags 请求的 tag 列表
     */
    public void cancelRequest(List<Integer> tags) {
        // Each Integer is passed to cancelTag as an Object, so it matches only requests whose tag
        // equals that boxed Integer.
        Iterator iterator = tags.iterator();
        while (iterator.hasNext()) {
            Object tag = iterator.next();
            OkGo.getInstance().cancelTag(tag);
        }
    }

    /**
     * 取消全部请求
     */
    public void cancelAllRequest() {
        // Cancels every OkGo call, but not the raw OkHttp calls made by getSync and postSync,
        // since those were never registered with a tag.
        OkGo.getInstance().cancelAll();
    }
}
