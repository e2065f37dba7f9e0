/*
 * A form parameter: a name/value pair that passes both straight to BasicNameValuePair, unchanged.
 */
package com.aldelin.sgcp.util.http;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>表单提交参数</p>
 */
public class HttpNameValuePair extends BasicNameValuePair {

    private static final long serialVersionUID = 1L;

    public HttpNameValuePair(String name, String value) {
        super(name, value);
    }
    
}
