package com.dravaria.link.net;

import android.text.TextUtils;

import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * IESLink:原生HttpClient兼容实现<p>
 *
 * 用法同HttpClient一致，就一句话。<br>
 * IESHttpClient client = new IESHttpClient(); <p>
 *
 * HTTPS请求使用内部的SSL实现，不校验服务器证书。<br>
 */
public class IESHttpClient {
    /** 源生的HttpClient */
    private HttpClient client;

    /**
     * 构造函数，当IES未初始化或者当前不在线时抛出异常。
     * @throws IESException 当IES目前未初始化或者当前不在线，则抛出该异常。
     */
    public IESHttpClient() throws IESException {
        if(!IESSDK.isIesInit()) {
            throw new IESException(51);
        }
        
        client = new DefaultHttpClient();

        int onlineType = IESSDK.getOnlineType();
        if(onlineType == IESSDK.ONLINE_TYPE_NONE) {
            IESSDK.requestInodeLogin();
            throw new IESException(9);
        }

        SchemeRegistry schemeRegistry = client.getConnectionManager().getSchemeRegistry();
        schemeRegistry.register(new Scheme("https", new LayeredSslSocketFactory(this), 443));
    }
    
    
    /**
     * 获得参数
     * @return HttpClient参数
     * @see HttpClient#getParams()
     */
    public HttpParams getParams() {
        return client.getParams();
    }

    /**
     * 获得连接管理器
     * @return 连接管理器
     * @see HttpClient#getConnectionManager()
     */
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    /**
     * 执行HTTP请求
     * @param request http请求
     * @return http回复
     * @throws IESException 当URL无效或者当前不在线则抛出该异常
     * @throws IOException 当IO出现异常则抛出该异常
     * @throws ClientProtocolException 当http 请求出现错误则抛出该异常
     * @see HttpClient#execute(HttpUriRequest)
     */
    public HttpResponse execute(HttpRequestBase request) throws IESException, ClientProtocolException, IOException {
        prepareRequest(request);
        return client.execute(request);
    }

    /**
     * 执行HTTP请求
     * @param request http请求
     * @param context 执行HTTP请求的上下文
     * @return http回复
     * @throws IESException 当URL无效或者当前不在线则抛出该异常
     * @throws IOException 当IO出现异常则抛出该异常
     * @throws ClientProtocolException 当http 请求出现错误则抛出该异常
     * @see HttpClient#execute(HttpUriRequest, HttpContext)
     */
    public HttpResponse execute(HttpRequestBase request, HttpContext context) throws IESException, ClientProtocolException, IOException {
        prepareRequest(request);
        return client.execute(request, context);
    }

    /**
     * 执行HTTP请求
     * @param request http请求
     * @param responseHandler 用于处理HTTP回复
     * @return responseHandler处理后的结果
     * @throws IESException 当URL无效或者当前不在线则抛出该异常
     * @throws IOException 当IO出现异常则抛出该异常
     * @throws ClientProtocolException 当http 请求出现错误则抛出该异常
     * @see HttpClient#execute(HttpUriRequest, ResponseHandler)
     */
    public Object execute(HttpRequestBase request, ResponseHandler responseHandler) throws IESException, ClientProtocolException, IOException {
        prepareRequest(request);
        return client.execute(request, responseHandler);
    }

    /**
     * 执行HTTP请求
     * @param request http请求
     * @param responseHandler 用于处理HTTP回复
     * @param context 执行HTTP请求的上下文
     * @return responseHandler处理后的结果
     * @throws IESException 当URL无效或者当前不在线则抛出该异常
     * @throws IOException 当IO出现异常则抛出该异常
     * @throws ClientProtocolException 当http 请求出现错误则抛出该异常
     * @see HttpClient#execute(HttpUriRequest, ResponseHandler, HttpContext)
     */
    public Object execute(HttpRequestBase request, ResponseHandler responseHandler, HttpContext context) throws IESException, ClientProtocolException, IOException {
        prepareRequest(request);
        return client.execute(request, responseHandler, context);
    }

    private void prepareRequest(HttpRequestBase request) throws IESException {
        String url;

        url = request.getURI().toString();
        try {
            if(TextUtils.isEmpty(url)) {
                throw new IESException(9003);
            }
    
            int onlineType = IESSDK.getOnlineType(); 
            if(onlineType == IESSDK.ONLINE_TYPE_NONE) {
                // no network
                throw new IESException(9);
            } else if(onlineType == IESSDK.ONLINE_TYPE_VPN) {
                if(!NetConfig.isHttpsEnabled()) {
                    if(!url.toLowerCase(Locale.getDefault()).startsWith("http://")) {
                        throw new IESException(9003);
                    }
                } else {
                    if(!url.toLowerCase(Locale.getDefault()).startsWith("http://") && !url.toLowerCase(Locale.getDefault()).startsWith("https://")) {
                        throw new IESException(9003);
                    }
                }
                
                url = NetConfig.toProxyUrl(url);
            }

            request.setURI(new URI(url));
            request.addHeader("Cookie", NetConfig.getCookie());
        } catch(URISyntaxException se) {
            // 无效的URL时保持请求不变
        }
    }
}
