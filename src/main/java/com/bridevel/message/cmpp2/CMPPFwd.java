/*
 * FWD request with command 0x00000009. read takes the 6-byte Source_Id, the 6-byte Destination_Id
 * and two one-byte fields, then hands the rest to CMPPSubmit.read, so the field order must match
 * the bytes on the wire.
 */
package com.bridevel.message.cmpp2;

import java.nio.ByteBuffer;

/**
 * CMPP_FWD：网关间转发，Msg_Id之后与CMPP_SUBMIT相同（Src_Id处为Src_terminal_Id）
 */
public class CMPPFwd extends CMPPSubmit
{
	private String sourceId = null;
	private String destinationId = null;
	private int nodesCount = 0;
	private int msgFwdType = 0;

	public CMPPFwd()
	{
		super(0x00000009);
	}

	protected void read(ByteBuffer inBB)
	{
		sourceId = getString(inBB, 6);
		destinationId = getString(inBB, 6);
		nodesCount = getByte(inBB);
		msgFwdType = getByte(inBB);
		super.read(inBB);
	}

	public String toString()
	{
		return super.toString()+" Source_Id="+sourceId+" Destination_Id="+destinationId
				+" NodesCount="+nodesCount+" Msg_Fwd_Type="+msgFwdType;
	}
}
