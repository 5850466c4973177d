/*
 * Contract the server drives: authenticate a login, start with a callback for outgoing messages,
 * stop, and submit, which writes the message id into msgid.
 */
package com.bridevel.message.smpp;

/**
 * SMPP 短信通道：服务端把客户端的登录和提交交给通道处理，通道通过 SMPPMsgCallback 返回消息
 */
public interface SMPPMsgChannel {
	public enum AuthStatuses { SUCCESS, InvalidUsername, InvalidPassword, AlreadyLogin }

	public AuthStatuses authentication(String user, String pass, String ip);
	public int start(SMPPMsgCallback cb);
	public int stop();
	/** 提交消息，msgid 返回消息编号；返回0或 SMPP 错误码 */
	public int submit(SMPPBody msg, StringBuffer msgid);
}
