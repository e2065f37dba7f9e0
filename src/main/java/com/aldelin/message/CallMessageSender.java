/*
 * Builds call-related payloads and posts them to the message center in the background through
 * HttpUtil2. Video-call status goes out as a bare CallVideoData. Call and kick replies serialize a
 * CallRespData to JSON and nest that string as the content of a MessageInfo addressed to one
 * target. Every send reads the device id on the caller's thread, queues the HTTP post on the
 * shared pool and returns at once; the outcome is only printed, so callers never see success or
 * failure.
 */
package com.aldelin.message;

import com.google.gson.Gson;
import com.aldelin.appcloud.voip.sdk.util.VoipCheckUtil;
import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.Result;
import com.aldelin.messagecenter.api.data.CallRespData;
import com.aldelin.messagecenter.api.data.CallVideoData;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class CallMessageSender {

    /**
     * Shared by all send methods: at most four posts run at once, and further ones wait in the
     * pool's queue.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(4);


    /**
     * 分发视频的消息
     * @param clientNamespace 发送消息的端
     * @param appId 应用标识
     * @param convId 该对话的唯一表示
     * @param targetId 接收方
     * @param status 呼叫状态
     * @param url 分发数据的  url
     */
    public static void sendCallVideo(String clientNamespace, String appId, String convId, String targetId, Integer status, String url){
        CallVideoData data = new CallVideoData();
        data.setNamespace("com.aldelin.message.user");
        data.setClientNamespace(clientNamespace);
        data.setAppId(appId);
        data.setConvId(convId);
        data.setStatus(status);
        data.setSourceId(VoipCheckUtil.getDeviceId());
        data.setTargetId(targetId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // HttpUtil2 returns null on a non-200 reply or any failure, which prints as
                    // Result=null.
                    Result result = HttpUtil2.sendVideoData(url, data);
                    System.out.println("Result=" + result);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 发送呼叫回复消息
     * @param clientNamespace
     * @param convId
     * @param targetId
     * @param url
     */
    public static void sendCallResponse(String clientNamespace, String convId, String targetId, String url, Integer type){
        CallRespData data = new CallRespData();
        data.setConvId(convId);
        data.setSourceId(VoipCheckUtil.getDeviceId());
        data.setTargetId(targetId);
        data.setStatus(type);
        // The response data becomes a JSON string stored in msgContent, so it is encoded again
        // inside the outer message JSON and receivers must parse it twice.
        String content = new Gson().toJson(data);
        final MessageInfo info = new MessageInfo();
        info.setNamespace("com.aldelin.message.user");
        info.setClientNamespace(clientNamespace);
        info.setMsgType("callResp");//消息类型,可根据这个来过滤是否是自己想要的消息
        info.setTargetClientId(new String[]{targetId});//消息发送给的人
        // A fresh random UUID gives each reply its own message id.
        info.setMgsId(UUID.randomUUID().toString());
        info.setMsgContent(content);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    Result result = HttpUtil2.sendMessage(url, info);
                    System.out.println("Result=" + result);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送踢人回复消息
     * @param clientNamespace
     * @param convId
     * @param targetId
     * @param url
     */
    public static void sendKickResponse(String clientNamespace, String convId, String targetId, String url){
        CallRespData data = new CallRespData();
        data.setConvId(convId);
        data.setSourceId(VoipCheckUtil.getDeviceId());
        data.setTargetId(targetId);
        // Kick replies always carry the failure status, 2 from RespStatusConstant.
        data.setStatus(RespStatusConstant.STATUS_FAILED);
        String content = new Gson().toJson(data);
        final MessageInfo info = new MessageInfo();
        info.setNamespace("com.aldelin.message.user");
        info.setClientNamespace(clientNamespace);
        info.setMsgType("kickResp");//消息类型,可根据这个来过滤是否是自己想要的消息
        info.setTargetClientId(new String[]{targetId});//消息发送给的人
        info.setMgsId(UUID.randomUUID().toString());
        info.setMsgContent(content);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    Result result = HttpUtil2.sendMessage(url, info);
                    System.out.println("Result=" + result);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 将数组和字符串转换成字符串。
     *
     * @param values
     * @return
     */
    public static String toStringValue(Object... values) {
        // Looks only at the first argument, which must exist and be non-null. A String comes back
        // unchanged. A JSONArray yields its first element's text (for ["a","b"] that is "a"), and
        // an empty array makes get(0) throw, which leaves the empty string. Anything else uses
        // toString().
        String value = "";
        if (values[0] instanceof String) {
            value = (String) values[0];
        } else if (values[0] instanceof JSONArray) {
            JSONArray array = (JSONArray) values[0];
            try {
                value = array.get(0).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            value = values[0].toString();
        }
        return value;
    }
}
