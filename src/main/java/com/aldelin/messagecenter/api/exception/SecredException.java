/*
 * Checked exception that reports a failed signature or token check; it carries only a message.
 */
package com.aldelin.messagecenter.api.exception;

/**
 * 签名或 token 校验不通过
 */
public class SecredException extends Exception {

    private static final long serialVersionUID = -1935482731294165527L;

    public SecredException(String message) {
        super(message);
    }
}
