/*
 * Same system_id body as SMPPLoginResp, sent under command id 0x80000002.
 */
package com.bridevel.message.smpp;

/**
 * bind_transmitter_resp
 */
public class SMPPLoginSenderResp extends SMPPLoginResp {
	public SMPPLoginSenderResp() {
		super(0x80000002);
	}
}
