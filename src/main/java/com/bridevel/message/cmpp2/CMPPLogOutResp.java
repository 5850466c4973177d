/*
 * Logout response with command 0x80000002. pack is not overridden, so the message has no body.
 */
package com.bridevel.message.cmpp2;

/**
 * CMPP_TERMINATE_RESP（无消息体）
 */
public class CMPPLogOutResp extends CMPPBody
{
	public CMPPLogOutResp()
	{
		super(0x80000002);
	}
}
