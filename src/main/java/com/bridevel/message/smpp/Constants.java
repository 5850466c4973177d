/*
 * Maps a login verdict to the command_status of an SMPP bind response.
 */
package com.bridevel.message.smpp;

public class Constants {
	/** 登录结果转为 bind_resp 的 command_status */
	public static int toLoginState(SMPPMsgChannel.AuthStatuses inStatus) {
		if (inStatus == SMPPMsgChannel.AuthStatuses.SUCCESS) {
			return 0;
		} else if (inStatus == SMPPMsgChannel.AuthStatuses.InvalidPassword) {
			return 0x0E;
		} else if (inStatus == SMPPMsgChannel.AuthStatuses.InvalidUsername) {
			return 0x0F;
		} else if (inStatus == SMPPMsgChannel.AuthStatuses.AlreadyLogin) {
			return 0x05;
		}
		// The codes follow the SMPP status table: 0x0E invalid password, 0x0F invalid system id,
		// 0x05 already bound, and 0x0D bind failed for anything else, null included.
		return 0x0D;
	}
}
