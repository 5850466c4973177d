/*
 * Packs the submit_sm_resp body, then adds one zero octet after message_id through Arrays.copyOf.
 */
package com.bridevel.message.smpp;

import java.util.Arrays;

/**
 * submit_multi_resp：message_id 之后是 no_unsuccess(0)
 */
public class SMPPSubmitMultiResp extends SMPPSubmitResp {
	public SMPPSubmitMultiResp() {
		super(0x80000021);
	}

	public byte[] pack() {
		byte[] _id = super.pack();
		return Arrays.copyOf(_id, _id.length + 1);
	}
}
