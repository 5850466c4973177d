/*
 * Same system_id body as SMPPLoginResp, sent under command id 0x80000001.
 */
package com.bridevel.message.smpp;

/**
 * bind_receiver_resp
 */
public class SMPPLoginRvrResp extends SMPPLoginResp {
	public SMPPLoginRvrResp() {
		super(0x80000001);
	}
}
