/*
 * Header-only response with command 0x80000015.
 */
package com.bridevel.message.smpp;

/**
 * enquire_link_resp，无消息体
 */
public class SMPPActiveTestResp extends SMPPBody {
	public SMPPActiveTestResp() {
		super(0x80000015);
	}
}
