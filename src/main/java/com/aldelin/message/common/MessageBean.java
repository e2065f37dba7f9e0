/*
 * Serializable type with no fields or methods of its own.
 */
package com.aldelin.message.common;

import java.io.Serializable;

public class MessageBean implements Serializable {
}
