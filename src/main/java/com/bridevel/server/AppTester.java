/*
 * Test CTC channel that answers client submits locally instead of forwarding them. For an SMS
 * (type 4) or MMS (type 7) it sends a response with a fresh UUID msgid through the callback, then
 * queues one report per comma-separated recipient. A background StatRunnable drains that queue and
 * passes each report to the same callback. The static result value switches the simulated SMS
 * outcome, the static userMap drives authentication, and deliver pushes an uplink SMS. start must
 * run first, since msgcallback is static and set only there.
 */
package com.bridevel.server;

import com.bridevel.message.CTCBody;
import com.bridevel.message.CTCDeliverSMS;
import com.bridevel.message.CTCReport;
import com.bridevel.message.CTCReportMMS;
import com.bridevel.message.CTCSubmitMMS;
import com.bridevel.message.CTCSubmitMMSResp;
import com.bridevel.message.CTCSubmitSMS;
import com.bridevel.message.CTCSubmitSMSResp;
import com.bridevel.message.MsgCallback;
import com.bridevel.message.MsgChannel;
import com.bridevel.sync.BoundedLinkedQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AppTester implements MsgChannel {
	private static final Logger log = Logger.getLogger(AppTester.class);
	// 通道收到短消息后通过 msgcallback返回 SMS对象
	private static MsgCallback msgcallback = null;

	private static Map<String, String> userMap = new HashMap<String, String>();

	/**
	 * Buffer between submit, which puts reports, and the scan thread, which polls them; capacity
	 * 10000000 entries.
	 */
	private BoundedLinkedQueue statQueue = new BoundedLinkedQueue(10000000);

	Timer mytimer = new Timer(true);

	private Thread scanThread = null;

	/**
	 * Volatile so the scan thread sees the flag set by stop.
	 */
	private volatile boolean isQuit = false;

	/**
	 * Simulated outcome: 2 fails SMS submits with no reports, 4 keeps the response at 0 but gives
	 * every report result 4, anything else means success.
	 */
	private static int result = 0;

	@Override
	public int getState() {
		return 0;
	}

	@Override
	public int getWaitingSendQueueSize() {
		return 0;
	}

	@Override
	public int start(MsgCallback cb) {
		msgcallback = cb;

		scanThread = new Thread(new StatRunnable());
		scanThread.start();
		return 0;
	}

	@Override
	public int stop() {
		if (scanThread != null) {
			try {
				// The flag is set before join; the thread notices it after its current poll, which
				// waits at most 1000 ms.
				isQuit = true;
				scanThread.join();
			} catch (Exception ex) {

			}

		}
		return 0;
	}

	@Override
	public boolean submit(CTCBody msg) {
		log.info("通道正在处理下行的短信。。。。。");

		if (msgcallback != null) {

			if (msg.getHead().getMsgType() == 4) {
				CTCSubmitSMS _sms = (CTCSubmitSMS) msg;
				CTCSubmitSMSResp _resp = new CTCSubmitSMSResp();
				_resp.getHead().setSeqId(msg.getHead().getSeqId());
				_resp.setUser(msg.getUser());
				// The same id goes into the response and every report, so a client can match
				// reports to its submit.
				String _msgId = UUID.randomUUID().toString();
				_resp.setMsgid(_msgId);
				// With result 2 the response carries 2 and the report block below is skipped; any
				// other value gives a response result of 0.
				if (result == 2) {
					_resp.setResult(result);
				} else {
					_resp.setResult(0);
				}

				// The response goes out before any report is queued, so it reaches the client
				// ahead of the reports.
				msgcallback.onMsg(_resp);

				if (result != 2) {
					// A To of "a,b" yields two reports with the same msgid, one per phone.
					String[] _phoneArray = _sms.getTo().split(",");
					for (int i = 0; i < _phoneArray.length; i++) {
						CTCReport _report = new CTCReport();
						_report.setUser(msg.getUser());
						_report.setMsgid(_msgId);
						_report.setPhone(_phoneArray[i]);
						if (result == 4) {
							_report.setResult(result);
						} else {
							_report.setResult(0);
						}

						try {
							statQueue.put(_report);
						} catch (Exception ex) {
							log.info(ex);
						}
					}
					return false;
				}

			} else if (msg.getHead().getMsgType() == 7) {
				// MMS ignores result: the response has no result set and every report is 0.
				CTCSubmitMMS _mms = (CTCSubmitMMS) msg;
				CTCSubmitMMSResp _resp = new CTCSubmitMMSResp();
				_resp.getHead().setSeqId(msg.getHead().getSeqId());
				_resp.setUser(msg.getUser());
				String _msgId = UUID.randomUUID().toString();
				_resp.setMsgid(_msgId);

				msgcallback.onMsg(_resp);

				String[] _phoneArray = _mms.getTo().split(",");
				for (int i = 0; i < _phoneArray.length; i++) {
					CTCReportMMS _report = new CTCReportMMS();
					_report.setUser(msg.getUser());
					_report.setMsgid(_msgId);
					_report.setPhone(_phoneArray[i]);
					_report.setResult(0);

					try {
						statQueue.put(_report);
					} catch (Exception ex) {
						log.info(ex);
					}

				}

				return false;

			}

		}
		return false;
	}

	/**
	 * Static, so it changes the outcome for every instance and every later submit.
	 */
	public static void setResult(int inResult) {
		result = inResult;
	}

	/**
	 * Reports are produced only by submit, so queries just return true.
	 */
	@Override
	public boolean queryReport(String inMsgIds) {
		return true;
	}

	/**
	 * 启动accept线程
	 * 
	 * @param ars
	 */
	public static void main(String[] ars) {

		// Credentials registered with the server itself; the channel's own authentication below
		// uses userMap instead.
		CtcSocketServer server = CtcSocketServer.getInstance(28020);
		server.AddAuth("user001", "123.com");
		server.AddAuth("user1", "pass");
		server.AddAuth("user2", "pass");
		server.AddAuth("user3", "pass");
		server.AddAuth("0010", "0010");
		
		startServer(server);

	}
	
	public static void startServer(CtcSocketServer server){
		AppTester test = new AppTester();

		server.setAttachFolder("D:/rc/server/");

		// start runs before startRun so the callback and scan thread exist before clients connect.
		test.start(server);

		// 启动CTCServer服务
		server.startRun();

		// 注册服务，客户端鉴权通过
		server.registerChan(test);
	}

	@Override
	public AuthStatuses authentication(String username, String pass, String IP) {
		// An empty or null map admits every login.
		if (userMap == null || userMap.isEmpty())
			return AuthStatuses.SUCCESS;

		// A wrong password is also reported as InvalidUsername.
		if (userMap.get(username) == null || !userMap.get(username).equals(pass))
			return AuthStatuses.InvalidUsername;
		return AuthStatuses.SUCCESS;
	}

	public static List<String> getActiveUsers() {
		return CtcSocketServer.getInstance().getActiveUsers();
	}

	public static boolean deliver(String username, String phone, String subcode, String content) {
		CTCDeliverSMS _deliver = new CTCDeliverSMS();
		_deliver.setUser(username);
		_deliver.setFrom(phone);
		_deliver.setTo(subcode);
		_deliver.setMsg(content);

		// Waits up to 10 seconds for the callback's result.
		return msgcallback.onMsg(_deliver, 10 * 1000L);
	}

	/**
	 * Inner class so it reads the enclosing instance's statQueue and isQuit.
	 */
	public class StatRunnable implements Runnable {
		public void run() {
			while (!isQuit) {
				try {
					// Returns null after a 1000 ms wait with nothing queued, so the loop rechecks
					// isQuit.
					CTCBody _report = (CTCBody) statQueue.poll(1000L);
					if (_report == null) {
						continue;
					}

					msgcallback.onMsg(_report);

				} catch (Exception ex) {
					log.info(ex);
				}

			}

		}
	}

	public static Map<String, String> getUserMap() {
		return userMap;
	}

	/**
	 * Replaces the map shared by all instances; authentication reads it on each login.
	 */
	public static void setUserMap(Map<String, String> userMap) {
		AppTester.userMap = userMap;
	}

}
