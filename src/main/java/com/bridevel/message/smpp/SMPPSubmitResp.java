/*
 * Builds a submit response whose body is message_id as a C-string. Subclasses pass their own
 * command id through the protected constructor.
 */
package com.bridevel.message.smpp;

/**
 * submit_sm_resp，消息体为 message_id
 */
public class SMPPSubmitResp extends SMPPBody {
	private String message_id;

	public SMPPSubmitResp() {
		this(0x80000004);
	}

	protected SMPPSubmitResp(int inCommandId) {
		super(inCommandId);
	}

	public void setMessage_Id(String inMsgId) {
		message_id = inMsgId;
	}

	public byte[] pack() {
		return toCString(message_id);
	}

	public String toString() {
		return super.toString() + " message_id=" + message_id;
	}
}
