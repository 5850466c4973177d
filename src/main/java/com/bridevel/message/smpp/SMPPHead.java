/*
 * Reads and writes the fixed 16-octet SMPP header as four big-endian ints, the default ByteBuffer
 * order. unPack fills the fields from received bytes, and pack writes them back in the same order,
 * so a header that is read and then packed comes out unchanged.
 */
package com.bridevel.message.smpp;

import java.nio.ByteBuffer;

/**
 * SMPP 3.4 消息头：command_length, command_id, command_status, sequence_number，各4字节，网络字节序
 */
public class SMPPHead {
	private static final int HEAD_SIZE = 16;
	private int command_length;
	private int command_id;
	private int command_status;
	private int sequence_number;

	public int getHeadSize() {
		return HEAD_SIZE;
	}

	/** 解包消息头：成功返回0，过短或 command_length 小于16返回 ESME_RINVCMDLEN(0x02) */
	public int unPack(byte[] inHead) {
		// Null or short input returns before any field is set, so the fields keep their values
		// from the previous call.
		if (inHead == null || inHead.length < HEAD_SIZE) {
			return 0x02;
		}
		ByteBuffer _bb = ByteBuffer.wrap(inHead);
		command_length = _bb.getInt();
		command_id = _bb.getInt();
		command_status = _bb.getInt();
		sequence_number = _bb.getInt();
		// The fields are overwritten even when command_length is under 16. Only the return value
		// shows the problem: a length of 12 returns 0x02.
		return command_length < HEAD_SIZE ? 0x02 : 0;
	}

	/**
	 * command_length is written as it was set, not computed, so the caller must first set it to 16
	 * plus the body length.
	 */
	public byte[] pack() {
		return ByteBuffer.allocate(HEAD_SIZE).putInt(command_length).putInt(command_id)
				.putInt(command_status).putInt(sequence_number).array();
	}

	public int getCommand_length() {
		return command_length;
	}

	public void setCommand_length(int inLength) {
		command_length = inLength;
	}

	public int getCommmand_id() {
		return command_id;
	}

	public void setCommmand_id(int inId) {
		command_id = inId;
	}

	public int getCommmand_status() {
		return command_status;
	}

	public void setCommmand_status(int inStatus) {
		command_status = inStatus;
	}

	public int getSequence_no() {
		return sequence_number;
	}

	public void setSequence_no(int inSeq) {
		sequence_number = inSeq;
	}

	public String toString() {
		return String.format("SMPPHead[command_length=%d,command_id=0x%08X,command_status=0x%08X,sequence_number=%d]",
				command_length, command_id, command_status, sequence_number);
	}
}
