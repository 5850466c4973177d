/*
 * Active test response with command 0x80000008, whose body is a single zero byte.
 */
package com.bridevel.message.cmpp2;

/**
 * CMPP_ACTIVE_TEST_RESP（Reserved 1字节）
 */
public class CMPPActiveTestResp extends CMPPBody
{
	public CMPPActiveTestResp()
	{
		super(0x80000008);
	}

	public byte[] pack()
	{
		return new byte[1];
	}
}
