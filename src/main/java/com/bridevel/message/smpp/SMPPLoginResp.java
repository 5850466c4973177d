/*
 * Builds a bind response whose body is only system_id as a C-string. Subclasses reuse this body
 * under their own command id through the protected constructor.
 */
package com.bridevel.message.smpp;

/**
 * bind_transceiver_resp，消息体为 system_id
 */
public class SMPPLoginResp extends SMPPBody {
	private String system_id;

	public SMPPLoginResp() {
		this(0x80000009);
	}

	protected SMPPLoginResp(int inCommandId) {
		super(inCommandId);
	}

	public void setSystem_id(String inSystemId) {
		system_id = inSystemId;
	}

	public byte[] pack() {
		return toCString(system_id);
	}

	public String toString() {
		return super.toString() + " system_id=" + system_id;
	}
}
