/*
 * A response map built on HashMap, so callers read "code", "msg" and "data" by key. error() fills
 * only code 500 and the given message.
 */
package com.aldelin.messagecenter.api;

import java.util.HashMap;

/**
 * 功能描述：消息中心的统一返回，code 为 0 表示成功，msg 为说明，data 为返回的数据
 */
public class Result extends HashMap<String, Object> {

    private static final long serialVersionUID = 2318432714806393511L;

    public static Result error(String msg) {
        Result result = new Result();
        result.put("code", 500);
        result.put("msg", msg);
        return result;
    }
}
