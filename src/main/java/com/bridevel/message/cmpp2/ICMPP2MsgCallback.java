/*
 * Two overloads for handing a CMPP message back; the second adds a long msecs argument.
 */
package com.bridevel.message.cmpp2;

/**
 * 通道通过此接口把响应、状态报告和上行交给服务端下发
 */
public interface ICMPP2MsgCallback
{
	public boolean onResponse(CMPPBody msg);
	public boolean onResponse(CMPPBody msg, long msecs);
}
