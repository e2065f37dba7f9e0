/*
 * Parcelable model of one conversation: its type, target and channel ids, unread and message
 * counts, pin flag, send and receive state and times, draft, sender, latest message content, push
 * text, title, notification setting and sort order. Plain getters and setters hold the data. The
 * parcel layout is defined twice, in writeToParcel and in the Parcel constructor, and the two must
 * keep the same order. The first value written is the latest message's class name, so the reader
 * can request that concrete MessageContent subclass when the body comes later. The nested enums
 * map integer codes to constants and fall back to a default for unknown codes.
 */
package com.aldelin.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldelin.util.ParcelUtils;

public class Conversation implements Parcelable {
    /*会话标题*/
    private String title;
    /*会话类型*/
    private ConversationType conversationType;
    /*目标 Id*/
    private String targetId;
    /*频道 Id*/
    private String channelId;
    /*未读数*/
    private int unreadCount;
    /*是否置顶*/
    private boolean top;

    /*消息发送状态*/
    private Message.MessageFlags sentStatus;
    /*消息接收状态*/
    private Message.MessageStatus receivedStatus;
    /*消息发送时间*/
    private long sentTime;
    /*消息接收时间*/
    private long receivedTime;

    private String objectName;
    /* 草稿 */
    private String draft;
    private String senderId;
    /* 消息数目 */
    private int messageCount;
    /*消息体*/
    private MessageContent latestMessageContent;

    /* 推送内容 */
    private String pushContent;
    /**
     * Only positive values survive a parcel round trip; a written 0 or -5 reads back as the
     * default 0.
     */
    private int sortOrder;
    /**
     * A null status is written as -1 and read back as null.
     */
    private ConversationNotificationStatus notificationStatus;

    public Conversation() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public Message.MessageFlags getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(Message.MessageFlags sentStatus) {
        this.sentStatus = sentStatus;
    }

    public Message.MessageStatus getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(Message.MessageStatus receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public MessageContent getLatestMessage() {
        return latestMessageContent;
    }

    public void setLatestMessage(MessageContent latestMessage) {
        this.latestMessageContent = latestMessage;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public ConversationNotificationStatus getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(ConversationNotificationStatus notificationStatus) {
        this.notificationStatus = notificationStatus;
    }



    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Conversation(Parcel in) {
        // Read first, but used only after the fixed-position fields, when the latest message body
        // is decoded.
        String className = ParcelUtils.readString(in);
        setConversationType(ConversationType.fromValue(ParcelUtils.readInteger(in)));
        setTargetId(ParcelUtils.readString(in));
        setChannelId(ParcelUtils.readString(in));
        setUnreadCount(ParcelUtils.readInteger(in));
        // The pin flag travels as 1 or 0; any value other than 1 reads as false.
        setTop(ParcelUtils.readInteger(in) == 1);
        setMessageCount(ParcelUtils.readInteger(in));
        // A null sent status was written as 0, so it comes back as a MessageFlags built from 0,
        // not as null.
        setSentStatus(new Message.MessageFlags(ParcelUtils.readInteger(in)));
        // A null received status was also written as 0; the result depends on
        // MessageStatus.fromValue for that code.
        setReceivedStatus(Message.MessageStatus.fromValue(ParcelUtils.readInteger(in)));
        setSentTime(ParcelUtils.readLong(in));
        setReceivedTime(ParcelUtils.readLong(in));
        setObjectName(ParcelUtils.readString(in));
        setDraft(ParcelUtils.readString(in));
        setSenderId(ParcelUtils.readString(in));

        try {
            // With a recorded class name the body is read as that subclass. An empty or null name,
            // written when there was no latest message, is read as the base MessageContent type.
            if (!TextUtils.isEmpty(className)) {
                Class<? extends MessageContent> msgContentClass = (Class<? extends MessageContent>) Class.forName(className);

                setLatestMessage(ParcelUtils.readParcelable(in, msgContentClass));
            } else {
                setLatestMessage(ParcelUtils.readParcelable(in, MessageContent.class));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        setPushContent(ParcelUtils.readString(in));
        setTitle(ParcelUtils.readString(in));
        int statusInt = ParcelUtils.readInteger(in);
        // -1 means no status was set; any other unknown code becomes NOTIFY through fromValue, so
        // 7 gives NOTIFY.
        if (statusInt != -1) {
            setNotificationStatus(ConversationNotificationStatus.fromValue(statusInt));
        }
        // The same local is reused for the sort order; a written 5 restores 5.
        statusInt = ParcelUtils.readInteger(in);
        if (statusInt > 0) {
            setSortOrder(statusInt);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null when there is no latest message, so the reader falls back to the base type.
        ParcelUtils.writeString(dest, getLatestMessage() == null ? null : getLatestMessage().getClass().getName());
        // conversationType must be set before writing, because unlike the other enum-valued fields
        // it is dereferenced without a null check.
        ParcelUtils.writeInteger(dest, getConversationType().getValue());
        ParcelUtils.writeString(dest, getTargetId());
        ParcelUtils.writeString(dest, getChannelId());
        ParcelUtils.writeInteger(dest, getUnreadCount());
        ParcelUtils.writeInteger(dest, isTop() ? 1 : 0);
        ParcelUtils.writeInteger(dest, getMessageCount());
        ParcelUtils.writeInteger(dest, getSentStatus() == null ? 0 : getSentStatus().getValue());
        ParcelUtils.writeInteger(dest, getReceivedStatus() == null ? 0 : getReceivedStatus().getValue());
        ParcelUtils.writeLong(dest, getSentTime());
        ParcelUtils.writeLong(dest, getReceivedTime());
        ParcelUtils.writeString(dest, getObjectName());
        ParcelUtils.writeString(dest, getDraft());
        ParcelUtils.writeString(dest, getSenderId());
        // The body goes after senderId, in the slot where the constructor reads it with the class
        // resolved from the first value.
        ParcelUtils.writeParcelable(dest, getLatestMessage());
        ParcelUtils.writeString(dest, getPushContent());
        ParcelUtils.writeString(dest, getTitle());
        ParcelUtils.writeInteger(dest, getNotificationStatus() == null ? -1 : getNotificationStatus().getValue());
        ParcelUtils.writeInteger(dest, getSortOrder());
    }
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {

            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {

            return new Conversation[size];
        }
    };
    public enum ConversationType {
        NONE(0, "none"),      //空

        PRIVATE(1, "private"),   //单聊

        DISCUSSION(2, "discussion"),   //讨论组

        GROUP(3, "group"),   //群组

        CHATROOM(4, "chatroom"),   //聊天室

        CUSTOMER_SERVICE(5, "customer_service"),  //客服

        SYSTEM(6, "system"),    //系统消息

        APP_PUBLIC_SERVICE(7, "app_public_service"), //公众服务号

        PUBLIC_SERVICE(8, "public_service"), //公共服务号

        PUSH_SERVICE(9, "push_service");  //推送服务号

        private int value = 1;
        private String label = "";

        private ConversationType(int value, String label) {
            this.value = value;
            this.label = label;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 0 to 9 map to the constants; any other code returns PRIVATE, so an unknown code
         * and code 1 decode the same.
         */
        public static ConversationType fromValue(int value) {
            for (ConversationType type : ConversationType.values()) {
                if (value == type.getValue())
                    return type;
            }
            return PRIVATE;
        }
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB(0), // 免打扰
        NOTIFY(1); // 提醒

        private int value = 1;

        private ConversationNotificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 0 or 1 falls back to NOTIFY.
         */
        public static ConversationNotificationStatus fromValue(int value) {
            for (ConversationNotificationStatus status : ConversationNotificationStatus.values()) {
                if (value == status.getValue())
                    return status;
            }
            return NOTIFY;
        }
    }
}
