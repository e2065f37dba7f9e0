/*
 * Token operations for the message center: create, refresh and remove a token, and send a message
 * with one. All four public methods return null at once when the URL or payload is null; otherwise
 * they hand off to postData, so the endpoint is chosen only by the URL the caller passes. postData
 * serializes with fastjson, posts the JSON, closes the client and then parses the reply into a
 * Result.
 */
package com.aldelin.messagecenter.api;

import com.alibaba.fastjson.JSONObject;
import com.aldelin.messagecenter.api.data.TokenRequestVO;
import com.aldelin.messagecenter.api.encrypt.MsgAuthUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 *
 * 项目名称：MessageCenter    模块名称：com.aldelin.messagecenter.api
 *
 * 功能描述：消息中心请求类
 */
public class MsgTokenApi {

    public static final String encoding = "utf-8";


    /**
     * A null argument returns null without a request, the same value a non-200 reply produces.
     */
    public static Result createToken(String url ,TokenRequestVO info) throws IOException {
        if(url == null || info == null){
            return null;
        }
        return postData(url,info);
    }


    public static Result refreshToken(String url ,TokenRequestVO info) throws IOException {
        if(url == null || info == null){
            return null;
        }
        return postData(url,info);
    }


    public static Result removeToken(String url ,TokenRequestVO info) throws IOException {
        if(url == null || info == null){
            return null;
        }
        return postData(url,info);
    }

    public static Result sendMsgByToken(String url, MessageTokenInfo info) throws IOException {
        if(url == null || info == null){
            return null;
        }
        return postData(url,info);
    }


    private static Result postData(String url ,Object info) throws IOException {
        HttpPost httpRequest = new HttpPost(url);
        int statusCode;
        CloseableHttpClient httpClient = new DefaultHttpClient();
        // Declared outside try so it survives the client close and is parsed afterwards.
        String result = null;
        try {
            JSONObject jsonReq = (JSONObject) JSONObject.toJSON(info);
            StringEntity entity = new StringEntity(jsonReq.toString(),encoding);
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpRequest.setEntity(entity);

            HttpResponse resp = httpClient.execute(httpRequest);
            statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity resEntity = resp.getEntity();
                result = EntityUtils.toString(resEntity,encoding);
            } else {
                // The body of a non-200 reply is read and discarded so the entity is released;
                // result stays null, giving a null Result.
                EntityUtils.consume(resp.getEntity());
            }
        } finally {
            // Runs even when execute throws; the IOException then propagates to the caller.
            httpClient.close();
        }
        return JSONObject.parseObject(result,Result.class);
    }


    private static void testSendMsg(){
        MessageInfo info = new MessageInfo();
        info.setNamespace("com.aldelin.message.user");
        info.setMgsId("sdfsf");
        info.setMsgContent("測試消息发送");
        info.setTargetClientId(new String[]{"user1","user2"});
        Result result = null;
        try{
            // Wraps the sample message through MsgAuthUtil.wrapMsgTokenInfo, posts it to a fixed
            // endpoint and only prints the outcome.
            result = sendMsgByToken("http://192.168.199.155:8082/msg/agent/api/sendMsgByToken",MsgAuthUtil.wrapMsgTokenInfo(info,""));
            System.out.println("Result="+result);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    public static void main(String[] args) {
        testSendMsg();
    }
}
