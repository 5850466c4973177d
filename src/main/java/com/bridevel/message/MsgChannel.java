/*
 * The contract a CTC server drives: start hands over the callback, submit and queryReport pass
 * requests on, and authentication judges a login by user, password and ip.
 */
package com.bridevel.message;

/**
 * 短信通道：服务端把客户端的请求交给通道处理，通道通过MsgCallback返回响应、状态报告和上行
 */
public interface MsgChannel
{
	/** 登录结果，其序号即登录响应的result */
	public enum AuthStatuses { SUCCESS, AlreadyLogin, InvalidUsername, InvalidPassword, OTHERERR }

	public int getState();
	public int getWaitingSendQueueSize();
	public int start(MsgCallback cb);
	public int stop();
	public boolean submit(CTCBody msg);
	public boolean queryReport(String inMsgIds);
	public AuthStatuses authentication(String user, String pass, String ip);
}
