/*
 * Read-only holder for a push notification's fields. It has no setters or constructor, so every
 * field stays null unless something fills it reflectively.
 */
package com.aldelin.appcloud.msgpush.sdk.bean;

/**
 * 推送通知栏消息的内容（消息的 msgContent）
 */
public class PushNotifyRequestBean {

    private String title;

    private String content;

    private String icon;

    /**
     * 大图标的 http 地址
     */
    private String image;

    /**
     * 点击后打开什么：NotificationUtil.TARGET_ACTIVITY、TARGET_URL，其他为打开应用
     */
    private Integer openAppType;

    /**
     * 页面的类名或网址
     */
    private String openAppPath;

    /**
     * 带给页面的参数，JSON 对象
     */
    private String openAppParams;

    /**
     * 提醒方式：NotificationUtil.REMIND_SOUND、REMIND_VIBRATE 可以相加
     */
    private Integer remindType;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public Integer getOpenAppType() {
        return openAppType;
    }

    public String getOpenAppPath() {
        return openAppPath;
    }

    public String getOpenAppParams() {
        return openAppParams;
    }

    public Integer getRemindType() {
        return remindType;
    }
}
