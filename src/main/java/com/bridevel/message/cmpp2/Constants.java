/*
 * Shared CMPP 2.0 values, and the mapping from a channel's login verdict to the CONNECT_RESP
 * Status.
 */
package com.bridevel.message.cmpp2;

import com.bridevel.message.MsgChannel;

public class Constants
{
	/** 消息头长度 */
	public static final int HEAD_SIZE = 12;
	/** 协议版本 CMPP 2.0 */
	public static final int VERSION = 0x20;

	/**
	 * @return CMPP_CONNECT_RESP的Status：0成功，2非法源地址，3认证错，5其他错误（也用于重复登录）
	 */
	public static int toLoginState(MsgChannel.AuthStatuses inStatus)
	{
		if(inStatus==MsgChannel.AuthStatuses.SUCCESS)
			return 0;
		if(inStatus==MsgChannel.AuthStatuses.InvalidUsername)
			return 2;
		if(inStatus==MsgChannel.AuthStatuses.InvalidPassword)
			return 3;
		// Any other value, null included, falls through to 5; InvalidPassword, for example, gives
		// 3.
		return 5;
	}
}
