/*
 * Holds one registration result or pushed message: the constructor sets the message id, app id,
 * registration id, result code and payload, and no setter changes them later. Tests build one with
 * a null regId to push a message.
 */
package com.torlazo.hpe.struct;

import java.io.Serializable;

/** A registration result or a pushed message, as the engine hands it to HpnsPlatformAdapter. */
public class SHpnsRegInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int msgId;
	private int appId;
	private String regId;
	private int code;
	private String payLoad;

	public SHpnsRegInfo(int msgId, int appId, String regId, int code, String payLoad) {
		this.msgId = msgId;
		this.appId = appId;
		this.regId = regId;
		this.code = code;
		this.payLoad = payLoad;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getAppId() {
		return appId;
	}

	public String getRegId() {
		return regId;
	}

	public int getCode() {
		return code;
	}

	public String getPayLoad() {
		return payLoad;
	}
}
