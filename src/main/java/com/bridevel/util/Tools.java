/*
 * Builds and formats 64-bit CMPP message ids from the current time, a fixed gateway code and a
 * 16-bit sequence that wraps every 65536 ids.
 */
package com.bridevel.util;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class Tools
{
	/** 本网关代码（22位） */
	private static final int GATEWAY_CODE = 100001;
	private static final AtomicInteger SEQ = new AtomicInteger(0);

	/**
	 * @return 新的8字节CMPP Msg_Id：月4位、日5位、时5位、分6位、秒6位、网关代码22位、序号16位
	 */
	public static byte[] generateCmppByteMsgId()
	{
		Calendar _cal = Calendar.getInstance();
		// Calendar months start at 0, hence the +1. The fields fill bits 60-63, 55-59, 50-54,
		// 44-49, 38-43, 16-37 and 0-15.
		long _id = (long)(_cal.get(Calendar.MONTH)+1)<<60
				| (long)_cal.get(Calendar.DAY_OF_MONTH)<<55
				| (long)_cal.get(Calendar.HOUR_OF_DAY)<<50
				| (long)_cal.get(Calendar.MINUTE)<<44
				| (long)_cal.get(Calendar.SECOND)<<38
				| (long)GATEWAY_CODE<<16
				| (SEQ.getAndIncrement() & 0xFFFF);
		return ByteBuffer.allocate(8).putLong(_id).array();
	}

	/**
	 * @return Msg_Id的文本：MMDDHHMMSS + 网关代码7位 + 序号5位
	 */
	public static String DecodeCMPPMsgID(byte[] inMsgId)
	{
		long _id = byte2long(inMsgId);
		// Unsigned shifts keep months 8 to 12, which set bit 63, from sign-extending. Gateway
		// 100001 prints as 0100001, and sequence 5 prints as 00005.
		return String.format("%02d%02d%02d%02d%02d%07d%05d", _id>>>60 & 0xF, _id>>>55 & 0x1F, _id>>>50 & 0x1F,
				_id>>>44 & 0x3F, _id>>>38 & 0x3F, _id>>>16 & 0x3FFFFF, _id & 0xFFFF);
	}

	/** @return 前8字节按高位在前转成的long */
	public static long byte2long(byte[] inBytes)
	{
		return ByteBuffer.wrap(inBytes).getLong();
	}
}
