package com.aldelin.sgcp.bean.platformmsg;

/**
 * How a message was sent. A manually sent (forwarded) message cannot be replied to.
 */
public class PlatformMessageSendType {

	public static final int MANUAL_SNED = 1;
}
