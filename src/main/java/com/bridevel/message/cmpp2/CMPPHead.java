/*
 * Holds the 12-byte CMPP header as three big-endian ints and converts it to and from bytes.
 */
package com.bridevel.message.cmpp2;

import java.nio.ByteBuffer;

/**
 * 消息头：Total_Length、Command_Id、Sequence_Id
 */
public class CMPPHead
{
	/**
	 * Starts at HEAD_SIZE, the length of a message with no body; pack writes whatever value was
	 * set.
	 */
	private int totalLength = Constants.HEAD_SIZE;
	private int commandId = 0;
	private int sequenceId = 0;

	/**
	 * @return 0成功，1长度不足，2 Total_Length小于消息头长度
	 */
	public int unPack(byte[] inBytes)
	{
		if(inBytes==null || inBytes.length<Constants.HEAD_SIZE)
			return 1;
		ByteBuffer _bb = ByteBuffer.wrap(inBytes);
		totalLength = _bb.getInt();
		commandId = _bb.getInt();
		sequenceId = _bb.getInt();
		// The fields are filled before the length check, so on code 2 they hold the rejected
		// header's values.
		return totalLength<Constants.HEAD_SIZE ? 2 : 0;
	}

	public byte[] pack()
	{
		return ByteBuffer.allocate(Constants.HEAD_SIZE).putInt(totalLength).putInt(commandId).putInt(sequenceId).array();
	}

	public int getTotalLength()
	{
		return totalLength;
	}

	public void setTotalLength(int totalLength)
	{
		this.totalLength = totalLength;
	}

	public int getCommandId()
	{
		return commandId;
	}

	public void setCommandId(int commandId)
	{
		this.commandId = commandId;
	}

	public int getSequenceId()
	{
		return sequenceId;
	}

	public void setSequenceId(int sequenceId)
	{
		this.sequenceId = sequenceId;
	}

	public String toString()
	{
		// Command_Id prints as eight hex digits, for example 0x80000004.
		return "Total_Length="+totalLength+" Command_Id=0x"+String.format("%08X", commandId)+" Sequence_Id="+sequenceId;
	}
}
