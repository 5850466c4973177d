/*
 * Submit response with command 0x80000004.
 */
package com.bridevel.message.cmpp2;

import java.nio.ByteBuffer;

/**
 * CMPP_SUBMIT_RESP
 */
public class CMPPSubmitResp extends CMPPBody
{
	private byte[] msgId = null;
	private int result = 0;

	public CMPPSubmitResp()
	{
		super(0x80000004);
	}

	public byte[] pack()
	{
		// 9 bytes: Msg_Id zero-padded or cut to 8 bytes, then Result. A null msgId sends 8 zeros.
		ByteBuffer _bb = ByteBuffer.allocate(9);
		putBytes(_bb, msgId, 8);
		_bb.put((byte)result);
		return _bb.array();
	}

	public void setMsgId(byte[] msgId)
	{
		this.msgId = msgId;
	}

	public void setResult(int result)
	{
		this.result = result;
	}
}
