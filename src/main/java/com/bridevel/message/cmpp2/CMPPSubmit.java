/*
 * Submit request with command 0x00000004, parsed field by field in wire order. The protected
 * constructor lets CMPPFwd reuse the same layout behind its own prefix.
 */
package com.bridevel.message.cmpp2;

import com.bridevel.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CMPP_SUBMIT
 */
public class CMPPSubmit extends CMPPBody
{
	private long msgId = 0;
	private int pkTotal = 0;
	private int pkNumber = 0;
	private int registeredDelivery = 0;
	private int msgLevel = 0;
	private String serviceId = null;
	private int feeUserType = 0;
	private String feeTerminalId = null;
	private int tpPid = 0;
	private int tpUdhi = 0;
	private int msgFmt = 0;
	private String msgSrc = null;
	private String feeType = null;
	private String feeCode = null;
	private String validTime = null;
	private String atTime = null;
	private String srcId = null;
	private String[] destTerminalIds = new String[0];
	private byte[] msgContent = new byte[0];
	private String reserve = null;

	public CMPPSubmit()
	{
		this(0x00000004);
	}

	protected CMPPSubmit(int inCommandId)
	{
		super(inCommandId);
	}

	protected void read(ByteBuffer inBB)
	{
		// The fixed fields up to Src_Id take 116 bytes. With the count byte, the length byte and
		// the 8-byte Reserve, a body needs 126 + 21 times the number of destinations + the content
		// bytes, for example 157 for one number and 10 bytes of content.
		msgId = inBB.getLong();
		pkTotal = getByte(inBB);
		pkNumber = getByte(inBB);
		registeredDelivery = getByte(inBB);
		msgLevel = getByte(inBB);
		serviceId = getString(inBB, 10);
		feeUserType = getByte(inBB);
		feeTerminalId = getString(inBB, 21);
		tpPid = getByte(inBB);
		tpUdhi = getByte(inBB);
		msgFmt = getByte(inBB);
		msgSrc = getString(inBB, 6);
		feeType = getString(inBB, 2);
		feeCode = getString(inBB, 6);
		validTime = getString(inBB, 17);
		atTime = getString(inBB, 17);
		srcId = getString(inBB, 21);
		// The count is an unsigned byte, so up to 255 numbers of 21 bytes each can follow.
		destTerminalIds = new String[getByte(inBB)];
		for(int i=0;i<destTerminalIds.length;i++)
		{
			destTerminalIds[i] = getString(inBB, 21);
		}
		// Msg_Length is one unsigned byte, so the content never exceeds 255 bytes. The content is
		// kept as raw bytes, with no charset applied.
		msgContent = getBytes(inBB, getByte(inBB));
		reserve = getString(inBB, 8);
	}

	public int getPkTotal()
	{
		return pkTotal;
	}

	public int getPkNumber()
	{
		return pkNumber;
	}

	public String toString()
	{
		// The content prints as hex because it is kept as raw bytes.
		return super.toString()+" Msg_Id="+msgId+" Pk_total="+pkTotal+" Pk_number="+pkNumber
				+" Registered_Delivery="+registeredDelivery+" Msg_level="+msgLevel+" Service_Id="+serviceId
				+" Fee_UserType="+feeUserType+" Fee_terminal_Id="+feeTerminalId+" TP_pId="+tpPid+" TP_udhi="+tpUdhi
				+" Msg_Fmt="+msgFmt+" Msg_src="+msgSrc+" FeeType="+feeType+" FeeCode="+feeCode
				+" ValId_Time="+validTime+" At_Time="+atTime+" Src_Id="+srcId
				+" Dest_terminal_Id="+Arrays.toString(destTerminalIds)+" Msg_Length="+msgContent.length
				+" Msg_Content="+Util.toHexString(msgContent)+" Reserve="+reserve;
	}
}
