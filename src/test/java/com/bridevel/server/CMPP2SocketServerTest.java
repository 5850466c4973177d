/*
 * Starts the CMPP 2.0 server through AppCMPP2Tester.main on port 7890 and exchanges raw PDUs over
 * a socket. Every test connects as 001, and read checks the command id and sequence id of each
 * response. connect builds the AuthenticatorSource exactly as AppCMPP2Tester verifies it.
 */
package com.bridevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridevel.message.cmpp2.CMPPHead;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CMPP2SocketServer on 7890 as AppCMPP2Tester's main starts it, with a client on a localhost socket.
 */
public class CMPP2SocketServerTest
{
	/**
	 * It has ten digits, so appending it as text gives the same string as the %010d format
	 * AppCMPP2Tester hashes.
	 */
	private static final int TIMESTAMP = 1210120000;

	@BeforeClass
	public static void startServer()
	{
		AppCMPP2Tester.main(new String[0]);
	}

	@AfterClass
	public static void stopServer()
	{
		CMPP2SocketServer.getInstance().stopWork();
	}

	static void send(PduClient client, int commandId, int seq, byte[] body) throws IOException
	{
		CMPPHead _head = new CMPPHead();
		// The total length is the 12-octet head plus the body.
		_head.setTotalLength(12 + body.length);
		_head.setCommandId(commandId);
		_head.setSequenceId(seq);
		client.send(_head.pack(), body);
	}

	/** reads the next PDU, checks its command id and sequence id, and returns it past its head */
	static ByteBuffer read(PduClient client, int commandId, int seq) throws IOException
	{
		ByteBuffer _pdu = client.read();
		CMPPHead _head = new CMPPHead();
		assertEquals(0, _head.unPack(_pdu.array()));
		assertEquals(commandId, _head.getCommandId());
		assertEquals(seq, _head.getSequenceId());
		// Positioned past the head so callers read body fields directly.
		_pdu.position(12);
		return _pdu;
	}

	/** connects as 001 with the AuthenticatorSource made from secret and returns the Status */
	static int connect(PduClient client, String secret) throws Exception
	{
		// The input is 001 and nine NUL characters, then the secret and the timestamp, matching
		// AppCMPP2Tester's input. Any secret other than 123 gives a different digest.
		byte[] _auth = MessageDigest.getInstance("MD5").digest(PduClient.bytes("001\0\0\0\0\0\0\0\0\0" + secret + TIMESTAMP));
		// The body is a 6-octet source address, the 16-octet digest, one version octet, then the
		// timestamp as a 4-octet int.
		send(client, 1, 1, PduClient.bytes("001\0\0\0", _auth, 0x20, ByteBuffer.allocate(4).putInt(TIMESTAMP).array()));
		ByteBuffer _resp = read(client, 0x80000001, 1);
		// 30 is the 12-octet head plus 18 body octets. The first body octet is the Status.
		assertEquals(30, _resp.limit());
		return _resp.get();
	}

	/** Msg_Id .. Src_Id of a submit (116 octets, Pk_total 1, Pk_number 1), then one destination and the text */
	static byte[] submitBody(String text) throws IOException
	{
		byte[] _head = new byte[116];
		// Octets 8 and 9, just after the 8-octet Msg_Id, set Pk_total and Pk_number to 1.
		_head[8] = 1;
		_head[9] = 1;
		// Then come one destination as a 21-octet NUL-padded number, the length counted in chars,
		// the text, and 8 reserved octets.
		return PduClient.bytes(_head, 1, String.format("%-21s", "13800000001").replace(' ', '\0'), text.length(), text, new byte[8]);
	}

	@Test
	public void sessionConnectsSubmitsForwardsTestsAndTerminates() throws Exception
	{
		PduClient _client = new PduClient(7890);
		assertEquals(0, connect(_client, "123"));

		send(_client, 4, 2, submitBody("hello"));
		ByteBuffer _submitResp = read(_client, 0x80000004, 2);
		assertNotEquals(0L, _submitResp.getLong());
		assertEquals(0, _submitResp.get());

		send(_client, 9, 3, PduClient.bytes("901001901002", 1, 0, submitBody("fwd")));
		ByteBuffer _fwdResp = read(_client, 0x80000009, 3);
		assertNotEquals(0L, _fwdResp.getLong());
		assertEquals(1, _fwdResp.get());
		assertEquals(1, _fwdResp.get());
		assertEquals(0, _fwdResp.get());

		send(_client, 8, 4, new byte[0]);
		read(_client, 0x80000008, 4);

		send(_client, 2, 5, new byte[0]);
		read(_client, 0x80000002, 5);
		assertTrue(_client.isClosedByServer());
	}

	@Test
	public void fwdRespIsOnlyAnAcknowledgement() throws Exception
	{
		PduClient _client = new PduClient(7890);
		assertEquals(0, connect(_client, "123"));
		// The server sends nothing back for this 11-octet forward response, so the next PDU read
		// is the submit response with sequence 3.
		send(_client, 0x80000009, 2, new byte[11]);
		send(_client, 4, 3, submitBody("hello"));
		read(_client, 0x80000004, 3);
		send(_client, 2, 4, new byte[0]);
		read(_client, 0x80000002, 4);
	}

	@Test
	public void wrongAuthenticatorSourceGetsStatus3AndIsClosed() throws Exception
	{
		PduClient _client = new PduClient(7890);
		assertEquals(3, connect(_client, "124"));
		assertTrue(_client.isClosedByServer());
	}

	@Test
	public void shortSubmitBodyGetsResult1() throws Exception
	{
		PduClient _client = new PduClient(7890);
		assertEquals(0, connect(_client, "123"));
		// 20 octets is shorter than the 116-octet fixed part, and the reply puts result 1 after
		// the 8-octet Msg_Id.
		send(_client, 4, 2, new byte[20]);
		ByteBuffer _resp = read(_client, 0x80000004, 2);
		_resp.getLong();
		assertEquals(1, _resp.get());
		send(_client, 2, 3, new byte[0]);
		read(_client, 0x80000002, 3);
	}
}
