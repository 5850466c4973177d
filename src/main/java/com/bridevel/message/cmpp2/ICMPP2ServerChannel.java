/*
 * The contract for the channel behind a CMPP 2.0 server: it judges CONNECT logins and takes each
 * SUBMIT or FWD together with a message id string, returning the response's result.
 */
package com.bridevel.message.cmpp2;

import com.bridevel.message.MsgChannel;

/**
 * CMPP2.0服务端的短信通道：鉴权，处理SUBMIT和FWD
 */
public interface ICMPP2ServerChannel
{
	public MsgChannel.AuthStatuses authentication(String sourceAddr, String authSource, int timestamp, String ip);

	/** @return SUBMIT_RESP的Result，0成功 */
	public int submit(CMPPSubmit msg, String msgId);

	/** @return FWD_RESP的Result，0成功 */
	public int fwd(CMPPFwd msg, String msgId);
}
