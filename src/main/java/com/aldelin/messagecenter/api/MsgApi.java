/*
 * Posts JSON requests to the message center with Apache HttpClient and maps replies to Result.
 * sendMsg and callvideo serialize their argument with fastjson, post it to the given URL and throw
 * IOException on network errors. chatChannel checks its parameters, picks the build or destroy
 * path from the operate code, and turns every failure into Result.error. Each call opens its own
 * client and closes it in finally; main runs only testSendMsg.
 */
package com.aldelin.messagecenter.api;

import com.alibaba.fastjson.JSONObject;
import com.aldelin.messagecenter.api.data.CallChatChannelData;
import com.aldelin.messagecenter.api.data.CallVideoData;
import com.aldelin.messagecenter.api.util.StringUtil;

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
//这个类与 http 请求有关
public class MsgApi {

    /**
     * Used both as the request body charset and to decode the reply text.
     */
    public static final String encoding = "utf-8";

    /**
     * Joined with host and port by StringUtil.jointUrl; which path is used depends on the operate
     * code.
     */
    private static String BUILD_CHANNEL = "/msg/agent/api/buildChatChannel";
    private static String  DESTROY_CHANNEL = "/msg/agent/api/destroyChatChannel";


    public static Result sendMsg(String url, MessageInfo info) throws IOException {
        HttpPost httpRequest = new HttpPost(url);
        int statusCode;
        CloseableHttpClient httpClient = new DefaultHttpClient();
        try {
        String result = null;
        // fastjson builds the JSON from the bean's getters, so keys follow the getter names.
        JSONObject jsonReq = (JSONObject) JSONObject.toJSON(info);
        StringEntity entity = new StringEntity(jsonReq.toString(),encoding);
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        httpRequest.setEntity(entity);

        HttpResponse resp = httpClient.execute(httpRequest);
        statusCode = resp.getStatusLine().getStatusCode();
        // Only a 200 reply is read; otherwise result stays null, fastjson's parseObject returns
        // null, and the caller receives null.
        if (statusCode == 200) {
            HttpEntity resEntity = resp.getEntity();
            result = EntityUtils.toString(resEntity,encoding);
        }
        return JSONObject.parseObject(result,Result.class);
        } finally {
            // Closed on success and on exception, and an IOException from execute still reaches
            // the caller.
            httpClient.close();
        }
    }


    /**
     * 通知服务
     * @param url
     * @param info
     * @return
     */
    public static Result callvideo(String url, CallVideoData info) throws IOException {
        HttpPost httpRequest = new HttpPost(url);
        int statusCode;
        CloseableHttpClient httpClient = new DefaultHttpClient();
        try {
        String result = null;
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
        }
        return JSONObject.parseObject(result,Result.class);
        } finally {
            httpClient.close();
        }
    }


    /**
     * 聊天服务
     */
    public static Result chatChannel(String host, int operate, String port, String namespace){
        // Passes host, operate, port and namespace to CallChatChannelData in that order and runs
        // the checks below.
        return chatChannel(new CallChatChannelData(host,operate, port, namespace));
    }


    private static Result chatChannel(CallChatChannelData info){
        // Checks run in this order: null data, empty host or port, empty namespace, then operate.
        // The first failure returns Result.error with its message, and no request is sent.
        if(info == null){
            return Result.error("参数缺失");
        }
        if(StringUtil.isEmpty(info.getHost()) ||  StringUtil.isEmpty(info.getPort())){
            return Result.error("主机名或者端口不能为空");
        }

        if(StringUtil.isEmpty(info.getNamespace())){
            return Result.error("消息namespace不能为空");
        }
        try{
            String url = null;

            // Only the add and delete codes map to a path; add, for example, joins host, port and
            // the build path, and any other code is rejected.
            if(info.getOperate() == ChatMessageConstant.OPERATE_ADD){
                url = StringUtil.jointUrl(info.getHost(),info.getPort(),BUILD_CHANNEL);
            }else if(info.getOperate() == ChatMessageConstant.OPERATE_DELETE){
                url = StringUtil.jointUrl(info.getHost(),info.getPort(),DESTROY_CHANNEL);
            }else {
                return Result.error("未指定消息操作类型");
            }

            HttpPost httpRequest = new HttpPost(url);
            int statusCode;
            CloseableHttpClient httpClient = new DefaultHttpClient();
            try {
            String result = null;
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
            }
            // A non-200 reply leaves result null, so null is printed and returned rather than an
            // error Result.
            Result rs = JSONObject.parseObject(result,Result.class);
            System.out.println("Result="+rs);
            return rs;
            } finally {
                httpClient.close();
            }
        }catch (Exception e){
            // Network and parsing exceptions are folded into an error Result carrying the
            // exception message, so they do not reach the caller.
            return Result.error(e.getMessage());
        }

    }
    /**
     * Builds an add request with fixed host, port and namespace and runs it through the checked
     * chatChannel path.
     */
    private static void buildChatChannel(){

        CallChatChannelData data = new CallChatChannelData();
        data.setHost("192.168.5.79");
        data.setPort("8082");
        data.setNamespace("com.demo.test5");
        data.setOperate(ChatMessageConstant.OPERATE_ADD);

        chatChannel(data);
    }
    /**
     * Same as above, but with the delete operate code and a different namespace.
     */
    private static void destroyChatChannel(){

        CallChatChannelData data = new CallChatChannelData();
        data.setHost("192.168.5.79");
        data.setPort("8082");
        data.setNamespace("com.aldelin.test4");
        data.setOperate(ChatMessageConstant.OPERATE_DELETE);

        chatChannel(data);
    }



    /**
     * Sends a sample message to two recipients at a fixed endpoint and prints the Result;
     * exceptions are only printed.
     */
    public static void testSendMsg(){
        MessageInfo info = new MessageInfo();
        info.setNamespace("com.aldelin.message.user");
        info.setMgsId("sdfsf");
        info.setMsgContent("測試消息发送");
        info.setTargetClientId(new String[]{"user1","user2"});
        MsgApi msgApi = new MsgApi();
        Result result = null;
        try{
            result = msgApi.sendMsg("http://203.0.113.1:18082/msg/agent/api/sendMsg",info);
            System.out.println("Result="+result);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 测试通知服务的Api 接口
     */
    public static void testCallVideo(){

        // Posts sample video-call data with status CallConstant.STATUS_OK to a local endpoint and
        // prints the outcome.
        CallVideoData data = new CallVideoData();

        data.setNamespace("com.aldelin.message.user");
        data.setAppId("1234567890abcdefg");
        data.setConvId("ccc");
        data.setStatus(CallConstant.STATUS_OK);
        data.setSourceId("qqqq");
        data.setTargetId("user1");
        MsgApi msgApi = new MsgApi();
        Result result = null;
        try{
            result = msgApi.callvideo("http://localhost:8082/msg/agent/api/callvideo",data);
            System.out.println("Result="+result);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void main(String[] args) {
        testSendMsg();
    }
}
