package com.dravaria.link;

/**
 * SDK failure carrying one of the error codes below; the message is the code's description, or
 * the text given.
 */
public class IESException extends Exception {
	private final int errorCode;

	public IESException(int errorCode) {
		super(describe(errorCode));
		this.errorCode = errorCode;
	}

	public IESException(int errorCode, Throwable cause) {
		super(describe(errorCode), cause);
		this.errorCode = errorCode;
	}

	public IESException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	private static String describe(int errorCode) {
		switch (errorCode) {
		case 1: // 网关握手失败
			return "gateway handshake failed";
		case 2: // 网关握手超时
			return "gateway handshake timed out";
		case 9: // 当前不在线
			return "not online";
		case 10: // 未安装或无法启动接入客户端
			return "access client not installed or cannot be started";
		case 11: // 无法向接入客户端登记应用
			return "cannot register the app with the access client";
		case 51: // SDK未初始化
			return "SDK not initialized";
		case 55: // 日志无法启动
			return "log cannot be started";
		case 56: // 授权不存在或无效
			return "licence missing or invalid";
		case 57: // 授权已过期
			return "licence expired";
		case 58: // 授权尚未生效
			return "licence not yet valid";
		case 59: // 本地库校验失败
			return "native library missing or not verified";
		case 9002: // 网关地址或端口无效
			return "gateway address or port invalid";
		case 9003: // URL无效
			return "invalid URL";
		case 9501: // 沙箱文件路径无效
			return "invalid sandbox path";
		case 9502: // 沙箱密钥或加解密错误
			return "sandbox key or cipher error";
		case 9503: // 不是沙箱加密内容
			return "not sandbox content";
		case 9505: // 沙箱信息不完整
			return "sandbox information incomplete";
		default:
			return "error " + errorCode;
		}
	}
}
