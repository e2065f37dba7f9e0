/*
 * Holds one chat message's fields and moves them across Android Parcels. The Parcel constructor
 * reads fields in the exact order writeToParcel writes them. The content's concrete class name
 * goes first, so the constructor can load that class and read the content with it, or fall back to
 * UnknownMessage. Direction, status and conversation type travel as ints, and their fromValue
 * methods turn those back into constants, with a default for values they don't recognise. Equality
 * and hashing use only messageId.
 */
package com.aldelin.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.aldelin.util.ParcelUtils;

public class Message implements Parcelable {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private int messageId;
    private MessageFlags flags;
    private MessageDirection direction;
    private MessageStatus status;
    private long sentTime;
    private long receivedTime;
    private String extra;
    private MessageContent content;
    private String localPath;
    private String senderId;
    private String pushData;
    private ReadReceiptInfo readReceiptInfo;

    public String getPushData() {
        return pushData;
    }

    public void setPushData(String pushData) {
        this.pushData = pushData;
    }

    public Message() {

    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public MessageDirection getDirection() {
        return direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }

    public MessageFlags getFlags() {
        return flags;
    }

    public void setFlags(MessageFlags flags) {
        this.flags = flags;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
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

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public ReadReceiptInfo getReadReceiptInfo() {
        return readReceiptInfo;
    }

    public void setReadReceiptInfo(ReadReceiptInfo readReceiptInfo) {
        this.readReceiptInfo = readReceiptInfo;
    }


    /**
     * Rebuilds a Message from a Parcel written by writeToParcel; any change to the read order here
     * must be mirrored there, or every later field is read from the wrong slot.
     */
    public Message(Parcel in) {
        Class<? extends MessageContent> cls;
        // The content's class name comes first so the content can be restored with its own type.
        String className = ParcelUtils.readString(in);
        if (className != null) {

            try {
                // The name must be a MessageContent subclass for the content read below to produce
                // the right type.
                cls = (Class<? extends MessageContent>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // If the content class can't be loaded in this process, UnknownMessage takes its
                // place, so the rest of the message can still be read.
                cls = UnknownMessage.class;
            }
        } else {
            // A null class name is what writeToParcel writes when the message had no content.
            cls = UnknownMessage.class;

            Log.e("Message", "ClassName is null! Illegal messageContent");
        }
        setTargetId(ParcelUtils.readString(in));
        setMessageId(ParcelUtils.readInt(in));

        setSenderId(ParcelUtils.readString(in));
        setSentTime(ParcelUtils.readLong(in));
        setReceivedTime(ParcelUtils.readLong(in));
        setExtra(ParcelUtils.readString(in));
        // The content read uses the class resolved above, which is why the class name had to be
        // read before every other field.
        setContent((MessageContent) ParcelUtils.readParcelable(in, cls));
        setLocalPath(ParcelUtils.readString(in));
        setPushData(ParcelUtils.readString(in));
        // Unrecognised ints fall back to each fromValue default rather than failing.
        setConversationType(Conversation.ConversationType.fromValue(ParcelUtils.readInt(in)));
        setDirection(MessageDirection.fromValue(ParcelUtils.readInt(in)));
        setFlags(new Message.MessageFlags(ParcelUtils.readInt(in)));
        setStatus(MessageStatus.fromValue(ParcelUtils.readInt(in)));
        setReadReceiptInfo(ParcelUtils.readParcelable(in, ReadReceiptInfo.class));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name is written first and is null when there is no content; the constructor
        // depends on this position.
        ParcelUtils.writeString(dest, getContent() != null ? getContent().getClass().getName() : null);
        ParcelUtils.writeString(dest, getTargetId());
        ParcelUtils.writeInt(dest, getMessageId());

        ParcelUtils.writeString(dest, getSenderId());
        ParcelUtils.writeLong(dest, getSentTime());
        ParcelUtils.writeLong(dest, getReceivedTime());
        ParcelUtils.writeString(dest, getExtra());
        ParcelUtils.writeParcelable(dest, getContent());
        ParcelUtils.writeString(dest, getLocalPath());
        ParcelUtils.writeString(dest, getPushData());
        ParcelUtils.writeInt(dest, getConversationType().getValue());
        // A null direction, flags or status is written as 0; on reading, 0 becomes SEND,
        // MessageFlags(0) and SENDING respectively.
        ParcelUtils.writeInt(dest, getDirection() == null ? 0 : getDirection().getValue());
        ParcelUtils.writeInt(dest, getFlags() == null ? 0 : getFlags().getValue());
        ParcelUtils.writeInt(dest, getStatus() == null ? 0 : getStatus().getValue());
        ParcelUtils.writeParcelable(dest, getReadReceiptInfo());
    }


    public static final Creator<Message> CREATOR = new Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        return obj instanceof Message ? this.messageId == ((Message) obj).getMessageId() : super
                .equals(obj);
    }

    @Override
    public int hashCode() {
        return messageId;
    }

    /**
     * Direction stored as 1 (SEND) or 2 (RECEIVE); fromValue maps any other int, for example 0, to
     * SEND.
     */
    public static enum MessageDirection {
        SEND(1), RECEIVE(2);

        private int value = 1;

        private MessageDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageDirection fromValue(int x) {
            for (MessageDirection c : MessageDirection.values()) {
                if (x == c.getValue())
                    return c;
            }
            return SEND;
        }
    }

    /**
     * Status codes are spaced by ten; fromValue returns SENDING for any int not listed, such as 0
     * or 35.
     */
    public static enum MessageStatus {
        SENDING(10), FAILED(20), SENT(30), RECEIVED(40), READ(50), DESTROYED(60), CANCELED(70);

        private int value = 1;

        private MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageStatus fromValue(int x) {
            for (MessageStatus c : MessageStatus.values()) {
                if (x == c.getValue())
                    return c;
            }
            return SENDING;
        }
    }

    /**
     * Wraps a raw flag int and also records its low five bits as booleans; bits above 16 survive
     * only in value.
     */
    public static class MessageFlags {
        private int value = 0;

        private boolean bit1Set = false;
        private boolean bit2Set = false;
        private boolean bit4Set = false;
        private boolean bit8Set = false;
        private boolean bit16Set = false;

        public MessageFlags(int flags) {
            // For example, flags 5 sets bit1Set and bit4Set, leaves the rest false, and getValue
            // still returns 5.
            this.value = flags;
            bit1Set = (flags & 1) == 1;
            bit2Set = (flags & 2) == 2;
            bit4Set = (flags & 4) == 4;
            bit8Set = (flags & 8) == 8;
            bit16Set = (flags & 16) == 16;
        }

        public int getValue() {
            return value;
        }

    }
}
