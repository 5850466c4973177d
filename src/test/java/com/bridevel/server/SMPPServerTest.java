/*
 * Drives two SMPP servers with raw PDUs over a PduClient: SMPPServer on 28019 and SMPPSocketServer
 * on 28023. The send helper builds a 16-byte SMPPHead in front of each body, and read checks the
 * reply's command id, with the response bit 0x80000000 set, and its sequence number. Bodies are
 * assembled by PduClient.bytes from C strings and single octets in SMPP field order. Tests on
 * 28019 end with unbind, which the server answers and then closes, so that account "001" can bind
 * again in the next test.
 */
package com.bridevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridevel.message.smpp.SMPPHead;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AppSMPPTester's SMPPServer on 28019 as its main starts it, and SMPPSocketServer with AppSMPPTester as
 * its channel, each with a client on a localhost socket.
 */
public class SMPPServerTest
{
	/** esm_class .. sm_default_msg_id, sm_length and short_message of a submit */
	private static final String SUBMIT_TAIL = "\0\0\0\0\0\1\0\0\0\5hello";

	@BeforeClass
	public static void startServers()
	{
		AppSMPPTester.main(new String[0]);
		// Later calls use getInstance() without a port, so they rely on this first call having
		// created the instance on 28023.
		SMPPSocketServer.getInstance(28023).registerChan(new AppSMPPTester());
		SMPPSocketServer.getInstance().startWork();
	}

	@AfterClass
	public static void stopServers()
	{
		SMPPServer.getInstance().stopRun();
		SMPPSocketServer.getInstance().stopWork();
	}

	static void send(PduClient client, int commandId, int seq, byte[] body) throws IOException
	{
		SMPPHead _head = new SMPPHead();
		// The length counts the head too: an empty body gives 16.
		_head.setCommand_length(16 + body.length);
		_head.setCommmand_id(commandId);
		_head.setSequence_no(seq);
		client.send(_head.pack(), body);
	}

	/** reads the next PDU, checks its command id and sequence number, and returns its head */
	static SMPPHead read(PduClient client, int commandId, int seq) throws IOException
	{
		ByteBuffer _pdu = client.read();
		SMPPHead _head = new SMPPHead();
		// The head is unpacked from the whole PDU array, and unPack returns 0 when the head is
		// readable.
		assertEquals(0, _head.unPack(_pdu.array()));
		assertEquals(commandId, _head.getCommmand_id());
		assertEquals(seq, _head.getSequence_no());
		return _head;
	}

	static PduClient bind(int port, String pass, int status) throws IOException
	{
		PduClient _client = new PduClient(port);
		// Body of bind_transceiver (9): system_id "001", the password, an empty system_type,
		// interface_version 0x34, addr_ton 0, addr_npi 0 and an empty address_range.
		send(_client, 9, 1, PduClient.bytes("001\0" + pass + "\0\0", 0x34, 0, 0, "\0"));
		assertEquals(status, read(_client, 0x80000009, 1).getCommmand_status());
		return _client;
	}

	@Test
	public void sessionBindsSubmitsAndUnbinds() throws IOException
	{
		PduClient _client = bind(28019, "123", 0);

		// Body of submit_sm (4): empty service_type, source ton 0 and npi 0, source "1065",
		// destination ton 1 and npi 1, destination "13800000001", then SUBMIT_TAIL.
		send(_client, 4, 2, PduClient.bytes("\0", 0, 0, "1065\0", 1, 1, "13800000001\0" + SUBMIT_TAIL));
		assertEquals(0, read(_client, 0x80000004, 2).getCommmand_status());

		// Body of submit_multi (0x21) with two destinations: flag 1 gives an address with ton 1
		// and npi 1, and flag 2 gives the distribution list "friends".
		send(_client, 0x21, 3, PduClient.bytes("\0", 0, 0, "1065\0", 2, 1, 1, 1, "13800000001\0", 2, "friends\0" + SUBMIT_TAIL));
		assertEquals(0, read(_client, 0x80000021, 3).getCommmand_status());

		// An enquire_link (0x15) has no body, and only its reply head is checked.
		send(_client, 0x15, 4, new byte[0]);
		read(_client, 0x80000015, 4);

		unbind(_client);
	}

	/** unbinds, so that the account can bind again (SMPPServer refuses a second bind while one is active) */
	static void unbind(PduClient client) throws IOException
	{
		send(client, 6, 9, new byte[0]);
		read(client, 0x80000006, 9);
		assertTrue(client.isClosedByServer());
	}

	@Test
	public void transmitterIsNotListedActiveAndDroppedSessionCanBindAgain() throws Exception
	{
		PduClient _client = new PduClient(28019);
		// A bind_transmitter (2), with the same bytes as the bind helper sends, is answered with
		// 0x80000002.
		send(_client, 2, 1, PduClient.bytes("001\0", "123\0\0", 0x34, 0, 0, "\0"));
		assertEquals(0, read(_client, 0x80000002, 1).getCommmand_status());
		assertFalse(SMPPServer.getInstance().getActiveUsers().contains("001"));
		unbind(_client);

		// This session is closed without an unbind, so the account must be released by the server
		// noticing the drop.
		PduClient _dropped = bind(28019, "123", 0);
		send(_dropped, 0x15, 2, new byte[0]);
		read(_dropped, 0x80000015, 2);
		_dropped.close();
		// Polls until the dropped session leaves the active users; the bind after it shows the
		// account can then bind again.
		assertTrue(CtcClient.waitFor(new Callable<Boolean>() {
			public Boolean call()
			{
				return !SMPPServer.getInstance().getActiveUsers().contains("001");
			}
		}));
		unbind(bind(28019, "123", 0));
	}

	@Test
	public void wrongPasswordGetsStatus0x0EAndIsClosed() throws IOException
	{
		assertTrue(bind(28019, "124", 0x0E).isClosedByServer());
	}

	@Test
	public void unreadableSubmitBodyGetsStatus0x02() throws IOException
	{
		PduClient _client = bind(28019, "123", 0);
		// The body stops after the source address, without its terminator, and the reply status is
		// expected to be 0x02.
		send(_client, 4, 2, PduClient.bytes("\0", 0, 0, "1065"));
		assertEquals(0x02, read(_client, 0x80000004, 2).getCommmand_status());
		unbind(_client);
	}

	@Test
	public void socketServerBindsAndAnswersSubmitFromItsSendThread() throws IOException
	{
		PduClient _client = bind(28023, "123", 0);
		send(_client, 4, 2, PduClient.bytes("\0", 0, 0, "1065\0", 1, 1, "13800000001\0" + SUBMIT_TAIL));
		assertEquals(0, read(_client, 0x80000004, 2).getCommmand_status());
		// The socket server test closes without an unbind because no later bind on 28023 depends
		// on it.
		_client.close();
	}
}
