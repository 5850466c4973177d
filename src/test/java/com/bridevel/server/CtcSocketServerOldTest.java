/*
 * Runs the older CtcSocketServerOld on port 28022 once for the whole class, with AppTester as its
 * channel and two accounts whose passwords are stored differently. The "plain" account stores the
 * password as given, and the "hashed" account stores the lowercase MD5 string of the same
 * password. The tests expect a login result of 0 for a correct password, and 2 followed by the
 * server closing the connection for a wrong one.
 */
package com.bridevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridevel.message.CTCSubmitSMSResp;
import com.bridevel.util.MD5;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The older CTC server on NIOSocketServer, with AppTester as its channel.
 */
public class CtcSocketServerOldTest
{
	private static CtcSocketServerOld server;
	private static AppTester chan;

	@BeforeClass
	public static void startServer()
	{
		server = CtcSocketServerOld.getInstance(28022);
		server.AddAuth("plain", "secret");
		// The client still sends "secret", so logging in as "hashed" passes only if the server
		// compares the stored value against the MD5 of the password.
		server.AddAuth("hashed", new MD5().getMD5ofStr("secret").toLowerCase());
		chan = new AppTester();
		chan.start(server);
		server.registerChan(chan);
		// The channel is registered before startWork, so a submit can be answered from the first
		// connection on.
		server.startWork();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stopWork();
		chan.stop();
	}

	@Test
	public void plainPasswordLogsInAndSubmitIsAnsweredByTheSendThread() throws Exception
	{
		CtcClient _client = new CtcClient(28022);
		assertEquals(0, _client.login("plain", "secret"));
		// Sequence 7 lets the response be matched to this submit through its seqId.
		_client.send(AppTesterTest.sms("13800000001"), 7);
		CTCSubmitSMSResp _resp = _client.read(new CTCSubmitSMSResp());
		assertEquals(7, _resp.getHead().getSeqId());
		assertEquals(0, _resp.getResult());
		_client.close();
	}

	@Test
	public void md5PasswordLogsInAndWrongPasswordIsRejected() throws Exception
	{
		// This first client is not closed, so the second login runs while another session is still
		// open.
		assertEquals(0, new CtcClient(28022).login("hashed", "secret"));
		CtcClient _client = new CtcClient(28022);
		assertEquals(2, _client.login("hashed", "wrong"));
		assertTrue(_client.isClosedByServer());
	}
}
