/*
 * One message as listed in the inbox or outbox, read only through getters. The sender appears
 * twice, as a User object and as a plain name, while all receivers come as one combined string.
 */
package com.aldelin.sgcp.bean.platformmsg;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.User;

import java.io.Serializable;
import java.util.List;

/**
 * A platform message as the server lists and shows it, in the inbox or the outbox.
 */
public class PlatformMessage extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	private String title;
	private String content;
	private String sendDate;
	private User sender;
	private String senderName;
	private String receiverNames;
	private String receiverType;
	/**
	 * Boxed, so it may be null; the value PlatformMessageSendType.MANUAL_SNED (1) marks a message
	 * that cannot be replied to.
	 */
	private Integer sendType;
	private int readState;
	private boolean hasAttachFiles;
	private List<PlatformMessagesAttachFile> pmAttachFiles;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getSendDate() {
		return sendDate;
	}

	public User getSender() {
		return sender;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getReceiverNames() {
		return receiverNames;
	}

	public String getReceiverType() {
		return receiverType;
	}

	public Integer getSendType() {
		return sendType;
	}

	public int getReadState() {
		return readState;
	}

	/**
	 * Named getHasAttachFiles rather than isHasAttachFiles; pmAttachFiles holds the files
	 * themselves.
	 */
	public boolean getHasAttachFiles() {
		return hasAttachFiles;
	}

	public List<PlatformMessagesAttachFile> getPmAttachFiles() {
		return pmAttachFiles;
	}
}
