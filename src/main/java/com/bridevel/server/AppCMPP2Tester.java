/*
 * Test channel for the CMPP 2.0 server. It accepts only source address 001 with password 123. It
 * logs each submitted or forwarded message and returns 0 for it, and it logs clients going online
 * and offline. main registers one instance as both the channel and the forward manager, then
 * starts the server on port 7890.
 */
package com.bridevel.server;

import com.bridevel.message.MsgChannel.AuthStatuses;
import com.bridevel.message.cmpp2.CMPPFwd;
import com.bridevel.message.cmpp2.CMPPSubmit;
import com.bridevel.message.cmpp2.ICMPP2ServerChannel;
import com.bridevel.util.MD5;

import org.apache.log4j.Logger;

public class AppCMPP2Tester implements ICMPP2ServerChannel, IForwardManager {
	private static final Logger log = Logger.getLogger(AppCMPP2Tester.class);

	@Override
	public AuthStatuses authentication(String sourceAddr, String authSource, int timestamp, String ip) {
		if (!"001".equals(sourceAddr))
			return AuthStatuses.InvalidUsername;
		// AuthenticatorSource = MD5(Source_Addr + 9个0字节 + 密码 + 时间戳MMDDHHMMSS)
		String _md5 = new MD5().getMD5ofStr(sourceAddr + new String(new char[9]) + "123" + String.format("%010d", timestamp));
		// The expected digest uses the timestamp as ten zero-padded digits, so 123 becomes
		// 0000000123. The comparison ignores case because getMD5ofStr returns uppercase hex.
		if (!_md5.equalsIgnoreCase(authSource))
			return AuthStatuses.InvalidPassword;
		return AuthStatuses.SUCCESS;
	}

	@Override
	public int submit(CMPPSubmit msg, String msgId) {
		log.info("通道正在处理下行的短信。。。。。msgId=" + msgId);
		log.info(msg);
		return 0;
	}

	@Override
	public int fwd(CMPPFwd msg, String msgId) {
		log.info("通道正在处理转发的短信。。。。。msgId=" + msgId);
		log.info(msg);
		return 0;
	}

	@Override
	public boolean addClientUser(String clientId, String user) {
		log.info("客户端" + clientId + "上线(" + user + ")");
		return true;
	}

	@Override
	public boolean removeClientUser(String clientId, String user) {
		log.info("客户端" + clientId + "下线(" + user + ")");
		return true;
	}

	/**
	 * 启动CMPP2.0服务端
	 * @param ars
	 */
	public static void main(String[] ars) {
		AppCMPP2Tester test = new AppCMPP2Tester();

		CMPP2SocketServer server = CMPP2SocketServer.getInstance(7890);

		//注册通道，客户端鉴权和下行由test处理
		server.registerChan(test);
		server.registeForwardManager(test);

		//启动CMPP2SocketServer服务
		server.startWork();
	}

}
