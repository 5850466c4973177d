/*
 * FWD response with command 0x80000009.
 */
package com.bridevel.message.cmpp2;

import java.nio.ByteBuffer;

/**
 * CMPP_FWD_RESP
 */
public class CMPPFwdResp extends CMPPBody
{
	private long msgId = 0;
	private int pkTotal = 0;
	private int pkNumber = 0;
	private int result = 0;

	public CMPPFwdResp()
	{
		super(0x80000009);
	}

	public byte[] pack()
	{
		// 11 bytes: Msg_Id as an 8-byte big-endian long, then Pk_total, Pk_number and Result, each
		// cut to its low 8 bits.
		return ByteBuffer.allocate(11).putLong(msgId).put((byte)pkTotal).put((byte)pkNumber).put((byte)result).array();
	}

	public void setMsgId(long msgId)
	{
		this.msgId = msgId;
	}

	public void setPkTotal(int pkTotal)
	{
		this.pkTotal = pkTotal;
	}

	public void setPkNumber(int pkNumber)
	{
		this.pkNumber = pkNumber;
	}

	public void setResult(int result)
	{
		this.result = result;
	}
}
