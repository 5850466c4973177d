/*
 * Lets a channel hand a message to the server, with or without a msecs value.
 */
package com.bridevel.message.smpp;

/**
 * 通道通过它把消息交给 SMPP 服务端下发给客户端
 */
public interface SMPPMsgCallback {
	public boolean onMsg(SMPPBody msg);
	public boolean onMsg(SMPPBody msg, long msecs);
}
