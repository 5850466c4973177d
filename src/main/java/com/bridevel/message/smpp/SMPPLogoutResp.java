/*
 * Header-only response under command id 0x80000006, with no body fields.
 */
package com.bridevel.message.smpp;

/**
 * unbind_resp，无消息体
 */
public class SMPPLogoutResp extends SMPPBody {
	public SMPPLogoutResp() {
		super(0x80000006);
	}
}
