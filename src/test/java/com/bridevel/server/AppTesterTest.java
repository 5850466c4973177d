/*
 * Starts the CTC server on port 28020 with AppTester as its channel and drives it through real
 * socket clients. The tests cover submits and reports, MMS attachments saved and re-zipped,
 * deliveries and window acknowledgements, and error replies. All tests share one server, so each
 * logs in under its own user.
 */
package com.bridevel.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridevel.message.CTCActiveTestResp;
import com.bridevel.message.CTCDeliverMMS;
import com.bridevel.message.CTCDeliverSMS;
import com.bridevel.message.CTCHead;
import com.bridevel.message.CTCLogoutResp;
import com.bridevel.message.CTCQueryReport;
import com.bridevel.message.CTCQueryReportResp;
import com.bridevel.message.CTCReport;
import com.bridevel.message.CTCReportMMS;
import com.bridevel.message.CTCSubmitMMS;
import com.bridevel.message.CTCSubmitMMSResp;
import com.bridevel.message.CTCSubmitSMS;
import com.bridevel.message.CTCSubmitSMSResp;
import com.bridevel.message.MsgChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AppTester's CTC server on 28020, as its main starts it, with a client on a localhost socket.
 */
public class AppTesterTest
{
	private static CtcSocketServer server;
	private static File attachFolder;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = CtcSocketServer.getInstance(28020);
		AppTester.startServer(server);
		attachFolder = Files.createTempDirectory("attach").toFile();
		server.setAttachFolder(attachFolder.getPath() + "/");
	}

	@AfterClass
	public static void stopServer()
	{
		// Stops the server loop first, then the AppTester channel registered on it.
		server.stopRun();
		((AppTester)server.getChan()).stop();
	}

	@After
	public void resetResult()
	{
		// Without this reset, a result set by one test would carry into later tests on the shared
		// server.
		AppTester.setResult(0);
	}

	/** logs in and waits until the server has registered the client (it answers first) */
	static CtcClient login(final String user) throws Exception
	{
		CtcClient _client = new CtcClient(28020);
		assertEquals(0, _client.login(user, "pass"));
		// Login is answered before the user becomes active, so a step that runs without this wait
		// could find no registered client.
		assertTrue(CtcClient.waitFor(new Callable<Boolean>() {
			public Boolean call()
			{
				return AppTester.getActiveUsers().contains(user);
			}
		}));
		return _client;
	}

	static CTCSubmitSMS sms(String to)
	{
		CTCSubmitSMS _sms = new CTCSubmitSMS();
		_sms.setTo(to);
		_sms.setMsg("hello, 你好 & bye");
		return _sms;
	}

	/** the one file saved in the attach folder with that suffix */
	private static File saved(final String suffix)
	{
		File[] _saved = attachFolder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				return name.endsWith(suffix);
			}
		});
		// Exactly one match is required, so each test that saves an attachment needs a suffix no
		// other test writes.
		assertEquals(1, _saved.length);
		return _saved[0];
	}

	private static Callable<Boolean> windowEmpty(final String user)
	{
		return new Callable<Boolean>() {
			public Boolean call()
			{
				// Finds the connection by user and type 2 in the client map and checks that its
				// window is empty.
				return ((ClientConnection)server.getClientMap().get(new ClientIdent(user, 2))).getWndList().isEmpty();
			}
		};
	}

	@Test
	public void sessionSubmitsSmsAndMmsQueriesAndLogsOut() throws Exception
	{
		CtcClient _client = login("user1");

		// Two comma-separated numbers in one submit give one response, then one report per number,
		// each carrying the response's msgid.
		_client.send(sms("13800000001,13800000002"), 2);
		CTCSubmitSMSResp _resp = _client.read(new CTCSubmitSMSResp());
		assertEquals(2, _resp.getHead().getSeqId());
		assertEquals(0, _resp.getResult());
		for(String _phone : new String[] {"13800000001", "13800000002"})
		{
			CTCReport _report = _client.read(new CTCReport());
			assertEquals(_resp.getMsgid(), _report.getMsgid());
			assertEquals(_phone, _report.getPhone());
			// Sending back a head with each report's sequence id is what empties the window, which
			// the wait below checks.
			_client.sendHead(-6, _report.getHead().getSeqId());
		}
		assertTrue(CtcClient.waitFor(windowEmpty("user1")));

		byte[] _attachment = "GIF89a picture bytes".getBytes("UTF-8");
		CTCSubmitMMS _mms = new CTCSubmitMMS();
		_mms.setTo("13800000003");
		_mms.setAttachPath("photo.gif");
		_mms.setAttachsize(_attachment.length);
		_client.send(_mms, 3, _attachment);
		String _msgid = _client.read(new CTCSubmitMMSResp()).getMsgid();
		CTCReportMMS _mmsReport = _client.read(new CTCReportMMS());
		assertEquals(_msgid, _mmsReport.getMsgid());
		_client.sendHead(-10, _mmsReport.getHead().getSeqId());
		assertArrayEquals(_attachment, Files.readAllBytes(saved(".gif").toPath()));

		CTCQueryReport _query = new CTCQueryReport();
		_query.setMsgs(_msgid);
		_client.send(_query, 4);
		assertEquals(0, _client.read(new CTCQueryReportResp()).getResult());

		// Each reply must echo its sequence id. After logout the socket is closed and user1 is no
		// longer active.
		_client.sendHead(3, 5);
		assertEquals(5, _client.read(new CTCActiveTestResp()).getHead().getSeqId());

		_client.sendHead(2, 6);
		_client.read(new CTCLogoutResp());
		assertTrue(_client.isClosedByServer());
		assertFalse(AppTester.getActiveUsers().contains("user1"));
	}

	@Test
	public void zippedMmsAttachmentsAreUnpackedOnSubmitAndPackedOnDeliver() throws Exception
	{
		CtcClient _client = login("user5");
		ByteArrayOutputStream _zip = new ByteArrayOutputStream();
		ZipOutputStream _zout = new ZipOutputStream(_zip);
		_zout.putNextEntry(new ZipEntry("slides/1.txt"));
		_zout.write("page one".getBytes("UTF-8"));
		_zout.close();
		CTCSubmitMMS _mms = new CTCSubmitMMS();
		_mms.setTo("13800000003");
		_mms.setAttachPath("album.zip");
		_mms.setAttachsize(_zip.size());
		_client.send(_mms, 2, _zip.toByteArray());
		_client.read(new CTCSubmitMMSResp());
		_client.read(new CTCReportMMS());
		File _zipSaved = saved(".zip");
		// The unpacked tree sits in a folder named after the saved zip without its .zip suffix.
		File _folder = new File(_zipSaved.getPath().replace(".zip", ""));
		assertEquals("page one", new String(Files.readAllBytes(new File(_folder, "slides/1.txt").toPath()), "UTF-8"));

		CTCDeliverMMS _mo = new CTCDeliverMMS();
		_mo.setUser("user5");
		_mo.setAttachPath(_folder.getPath());
		// Calls onMsg directly with the unpacked folder as the attachment. The client must receive
		// it zipped again, containing the same entry.
		assertTrue(server.onMsg(_mo));
		CTCDeliverMMS _received = _client.read(new CTCDeliverMMS());
		ZipInputStream _zin = new ZipInputStream(new ByteArrayInputStream(_client.readBytes(_received.getAttachsize())));
		assertEquals("slides/1.txt", _zin.getNextEntry().getName());
		_client.close();
	}

	@Test
	public void deliverReachesTheClientAndItsAcknowledgementEmptiesTheWindow() throws Exception
	{
		CtcClient _client = login("user2");
		assertTrue(AppTester.deliver("user2", "13900000000", "1065", "MO text"));
		CTCDeliverSMS _mo = _client.read(new CTCDeliverSMS());
		assertEquals("13900000000", _mo.getFrom());
		assertEquals("1065", _mo.getTo());
		assertEquals("MO text", _mo.getMsg());
		// One unacknowledged deliver leaves 59 free window slots for user2.
		assertEquals(59, server.getClientFreeWndSize("user2"));
		_client.sendHead(-5, _mo.getHead().getSeqId());
		assertTrue(CtcClient.waitFor(windowEmpty("user2")));
		_client.close();
	}

	@Test
	public void failedSubmitGetsNoReportAndFailedReportsCarryTheResult() throws Exception
	{
		CtcClient _client = login("user3");
		// With result 2 the submit itself fails, and the next PDU read is the second response, so
		// no report arrived in between.
		AppTester.setResult(2);
		_client.send(sms("13800000001"), 2);
		assertEquals(2, _client.read(new CTCSubmitSMSResp()).getResult());
		// With result 4 the submit succeeds with 0, and the 4 arrives in the report instead.
		AppTester.setResult(4);
		_client.send(sms("13800000001"), 3);
		assertEquals(0, _client.read(new CTCSubmitSMSResp()).getResult());
		assertEquals(4, _client.read(new CTCReport()).getResult());
		_client.close();
	}

	@Test
	public void loginWithNoChannelRegisteredGetsOtherErrorAndIsClosed() throws Exception
	{
		MsgChannel _chan = server.getChan();
		// Removed for this test only and put back in finally, so later tests can still log in.
		server.unregisterChan(_chan);
		try
		{
			CtcClient _client = new CtcClient(28020);
			assertEquals(MsgChannel.AuthStatuses.OTHERERR.ordinal(), _client.login("user6", "pass"));
			assertTrue(_client.isClosedByServer());
		}
		finally
		{
			server.registerChan(_chan);
		}
	}

	@Test
	public void unreadableBodyGetsResultTwoAndUnreadableHeadClosesTheConnection() throws Exception
	{
		CtcClient _client = login("user4");
		CTCHead _head = new CTCHead(4);
		// The head announces 5 body octets and exactly 5 follow. Framing holds, and only the body
		// fails, which gets result 2.
		_head.setLen(5);
		_client.write(_head.pack(), "to=1&".getBytes("UTF-8"));
		CTCSubmitSMSResp _resp = _client.read(new CTCSubmitSMSResp());
		assertEquals(2, _resp.getResult());
		// An unreadable head gets no reply, and the server closes the connection.
		_client.write(String.format("%-100s", "msgtype=x&len=0&seqid=1"), new byte[0]);
		assertTrue(_client.isClosedByServer());
	}
}
