/*
 * Runs a singleton TCP server that speaks a text protocol: each frame has a fixed 100-byte header
 * and a body whose length the header carries, and clients log in against an in-memory table of
 * users and passwords. onRead decodes each incoming frame and dispatches on its message type. A
 * login registers or revives a ClientConnection in clientMap, submit and report-query requests go
 * to the registered MsgChannel, and keep-alives refresh the client's activity time. Traffic in the
 * other direction arrives through onMsg, which picks a connection by user and login type and puts
 * the message in that connection's queue; the sendRun thread drains those queues onto the sockets
 * through sendMsg. A checkClient thread closes logged-in connections idle for over 60 seconds and
 * sockets that have not logged in within 60 seconds of being accepted. startWork launches both
 * threads, and they loop while isRun() holds.
 */
package com.bridevel.server;

import com.bridevel.common.CTCThread;
import com.bridevel.common.NIOSocketServer;
import com.bridevel.message.CTCActiveTestResp;
import com.bridevel.message.CTCBody;
import com.bridevel.message.CTCDeliverMMS;
import com.bridevel.message.CTCHead;
import com.bridevel.message.CTCLogin;
import com.bridevel.message.CTCLoginResp;
import com.bridevel.message.CTCLogoutResp;
import com.bridevel.message.CTCMMSBody;
import com.bridevel.message.CTCQueryReport;
import com.bridevel.message.CTCQueryReportResp;
import com.bridevel.message.CTCSubmitMMS;
import com.bridevel.message.CTCSubmitMMSResp;
import com.bridevel.message.CTCSubmitSMS;
import com.bridevel.message.CTCSubmitSMSResp;
import com.bridevel.message.MsgCallback;
import com.bridevel.message.MsgChannel;
import com.bridevel.util.FileOperate;
import com.bridevel.util.IDGenerator;
import com.bridevel.util.MD5;
import com.bridevel.util.SynMemIDGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CtcSocketServerOld extends NIOSocketServer implements MsgCallback 
{
	private static final Logger log = Logger.getLogger(CtcSocketServerOld.class);
	
	/**
	 * Shared singleton created lazily by the getInstance overloads; once it exists, any port
	 * passed to them is ignored.
	 */
	private static CtcSocketServerOld instance = null;
	
	/**
	 * Source of the sequence ids that onMsg stamps on outbound MO-type messages.
	 */
	private IDGenerator idGen = new SynMemIDGenerator();
	
	/**
	 * Downstream channel for submits and report queries; while it is null those requests are still
	 * parsed but go nowhere.
	 */
	private MsgChannel chan = null;
	
	private Thread sendThread = null;
   
	private Thread checkClientThread = null;
	
	/**
	 * Maps ClientIdent (user plus login type) to ClientConnection. This class only adds entries:
	 * logout, close and timeout just mark them inactive, so a later login reuses the same object
	 * and its message queue.
	 */
	private Map clientMap = null;
	
	/**
	 * Maps user name to password; AddAuth fills it and each login reads it.
	 */
	private Map clientAuthMap = null;
	
	/**
	 * Joined directly to the saved attachment's file name, so it must end with a path separator.
	 */
	private String attachFolder = "/";
    
    /**
     * Holds sockets that were accepted but have not logged in yet, mapped to their accept time in
     * milliseconds.
     */
    private Map allClientMap = null;
	
	/**
	 * Private, so instances come only from the getInstance overloads. The two client maps are
	 * concurrent maps, which lets sendRun and checkClient iterate them while onRead changes them.
	 */
	private CtcSocketServerOld(int port)
	{
		super();
        this.setListenPort(port);
        clientMap = new ConcurrentHashMap();
        clientAuthMap = new HashMap();
        allClientMap = new ConcurrentHashMap();
	}
	
	public static CtcSocketServerOld getInstance(int _port)
	{
		if(instance == null)
		{
			instance = new CtcSocketServerOld(_port);
		}
		return instance;
	}
	
	public String getTaskName()
	{
		return " CtcSocketServer "; 
	}
	
	/**
	 * With bReset true a new instance is always built, and the reference to the previous one is
	 * dropped without stopping it.
	 */
	public static CtcSocketServerOld getInstance(int port, boolean bReset)
	{
		if(bReset)
		{
			instance = null;
		}
		if(instance == null)
		{
			instance = new CtcSocketServerOld(port);
		}
		return instance;
	}
	
	/**
	 * Falls back to listen port 28010 when no instance exists yet.
	 */
	public static CtcSocketServerOld getInstance()
	{
		if(instance == null)
		{
			instance = new CtcSocketServerOld(28010);
		}
		return instance;
	}

	@Override
	public void startWork() 
	{
        // The base server starts first, then two threads run sendRun and checkClient, both looping
        // while isRun() holds.
        super.startWork();
        sendThread = new Thread(new SendRunnable(this));
        sendThread.start();
        checkClientThread = new Thread(new CheckClientRunnable(this));
        checkClientThread.start();
	}
	
	@Override
	public void stopWork()
	{
	    super.stopWork();
		// The joins can return only after the loops in sendRun and checkClient see isRun() return
		// false.
		try
		{
			if(sendThread != null)
			{
				sendThread.join();
			}
			if(checkClientThread != null)
			{
				checkClientThread.join();
			}
		}
		catch(Exception ex)
		{
			log.error("",ex);
		}
	}
	
	public boolean registerChan(MsgChannel chan)
	{
		this.chan = chan;
		return true;
	}
	
	public boolean unregisterChan(MsgChannel chan)
	{
		// Clears the channel whatever argument is passed.
		this.chan = null;
		return true;
	}
	 
	/**
	 * Returns false for a null or empty user or password; otherwise stores the password for that
	 * user, replacing any earlier one.
	 */
	public boolean AddAuth(String inUser, String inPass)
	{
		boolean _bRet = false;
		if(inUser != null && inUser.length() > 0 && inPass != null && inPass.length() > 0)
		{
			if(clientAuthMap.get(inUser)!=null)  
			{
				clientAuthMap.remove(inUser);
			}
			clientAuthMap.put(inUser, inPass);
			_bRet = true;
		}
		return _bRet;
	}

	public MsgChannel getChan() {
		return chan;
	}

	protected boolean onClose(SocketChannel client)
	{
		boolean _bRet = true;
        
        // The socket leaves the table of pending logins. Its ClientConnection, if any, stays in
        // clientMap marked inactive, so onMsg stops queuing to it.
        allClientMap.remove(client);
        
		ClientConnection cc = findByConn(client);
		if(cc != null)
		{
			cc.setActive(false);
			log.info("客户端" + cc.getUser() + "退出");
		}
		
		return _bRet;
	}
	
	/**
	 * Reads one frame: a fixed 100-byte header decoded in the header's charset, then a body of the
	 * length the header states. A header read that returns null, or a header that will not parse,
	 * closes the socket. If the body read fails, nothing is dispatched and the socket stays open.
	 * Apart from login and logout, a request is acted on only when findByConn matches the socket
	 * to a logged-in connection.
	 */
	protected void onRead(SocketChannel client) throws Exception
	{
		CTCHead _ctcHead = new CTCHead();
		CTCLogin _ctcLogin = null;
		CTCSubmitSMS _ctcSubmitSMS = null;
		CTCQueryReport _ctcQueryReport = null;
		CTCSubmitMMS _ctcSubmitMMS = null;

		ByteBuffer _bbHead = receive(client, 100);
		if(_bbHead != null)
		{
			String _strHead = new String(_bbHead.array(), _ctcHead.getCharset());
			log.info("接收Head：" + _strHead);
			if(_ctcHead.unPack(_strHead))
			{
				int _msgtype = _ctcHead.getMsgType();
				int _bodylen = _ctcHead.getLen();
				String _strBody = "";
				
				ByteBuffer _bbBody = null;
				boolean _bProper = true;
				
				if(_bodylen > 0)
				{
					_bbBody = receive(client, _bodylen);
					if(_bbBody != null)
					{
						_strBody = new String(_bbBody.array(), _ctcHead.getCharset());
						log.info("接收Body：" + _strBody);
					}
					else
					{
						_bProper = false;
					}		
				}
				
				if(_bProper)
				{
					// Type 1 is login.
					if(_msgtype == 1)
					{
						log.info("处理login请求.....");
						CTCLoginResp _loginResp = new CTCLoginResp();
						// login status: 0 success, 1 repeated login, 2 rejected
						int _status = 0;
						_ctcLogin = new CTCLogin();
						if(_ctcLogin.unPack(_strBody))
						{
							log.info("for test: username=" + _ctcLogin.getUser() + ";" + "type=" + _ctcLogin.getLogintype());
							String _pass = (String)clientAuthMap.get(_ctcLogin.getUser());
							MD5 md5 = new MD5();
							// The stored password may equal the sent one as-is or the lowercased
							// result of md5.getMD5ofStr over it, so either form can be configured.
							if(_pass == null 
									|| (!_pass.equals(_ctcLogin.getPass()) && !_pass.equals(md5.getMD5ofStr(_ctcLogin.getPass()).toLowerCase()) ))
							{
								_status = 2;
							}
							else
							{
								// An existing active connection under the same user and login type
								// makes this a repeated login, which is refused.
								ClientConnection conn2 = (ClientConnection)clientMap.get(new ClientIdent(_ctcLogin.getUser(), _ctcLogin.getLogintype()));
								if(conn2 != null && conn2.isActive())
								{
									log.info("重复登陆");
									_status = 1;
								}
								else
								{
									_status = 0;
								}
							}
						}
						else
						{
							_status = 2;
						}
						_loginResp.setResult(_status);
						_loginResp.getHead().setSeqId(_ctcHead.getSeqId());
						// The response goes out before any close, so a refused client still
						// receives its status.
						sendMsg(client, _loginResp);
						// On success a known ClientIdent is revived with the new socket and keeps
						// its queued messages; otherwise a new connection is registered.
						if(_status == 0)
						{
							// 登录成功后从all list中移除
							if(allClientMap.remove(client) != null)
							{
								log.info("从allClientMap中移除client" + client);
							}
							ClientIdent _cId = new ClientIdent(_ctcLogin.getUser(), _ctcLogin.getLogintype());
							ClientConnection conn = (ClientConnection)clientMap.get(_cId);
							if(conn != null)
							{
								conn.setActive(true);
								conn.setActiveTimeMillions(System.currentTimeMillis());
								conn.setConn(client);
							}
							else
							{
								conn = new ClientConnection(_ctcLogin.getUser(), client);
								conn.setContype(_ctcLogin.getLogintype());
								clientMap.put(_cId, conn);
							}
							conn.setActiveTimeMillions(System.currentTimeMillis());
						}
						else
						{
							client.close();
						}
					}
					else if(_msgtype == 2)
					{
						// Type 2 is logout. The response is sent first, and only a matched
						// connection is then marked inactive and closed.
						log.info("处理logout请求.....");
						ClientConnection cc = findByConn(client);
						CTCLogoutResp _logoutResp = new CTCLogoutResp();
						_logoutResp.getHead().setSeqId(_ctcHead.getSeqId());
						sendMsg(client, _logoutResp);
						if(cc != null)
						{
							cc.setActive(false);
							cc.getConn().close();
						}
					}
					else if(_msgtype == 4)
					{
						// Type 4 submits an SMS, and the user is taken from the logged-in
						// connection rather than from the body. Only a body that fails to parse
						// gets an immediate response, with result 2; a parsed submit gets no
						// response here.
						log.info("处理SubmitSMS请求.....");
						ClientConnection cc = findByConn(client);
						if(cc != null)
						{
							CTCSubmitSMSResp _resp = null;
							_ctcSubmitSMS = new CTCSubmitSMS();
							if(_ctcSubmitSMS.unPack(_strBody))
							{
								_ctcSubmitSMS.getHead().setSeqId(_ctcHead.getSeqId());
								if(cc != null)
								{
									_ctcSubmitSMS.setUser(cc.getUser());
								}
								if(this.getChan() != null)
								{
									this.getChan().submit(_ctcSubmitSMS);
								}
							}
							else
							{
								_resp = new CTCSubmitSMSResp();
								_resp.getHead().setSeqId(_ctcHead.getSeqId());
								_resp.setResult(2);
								sendMsg(client,_resp);
							}
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
					else if(_msgtype == 9)
					{
						// Type 9 queries status reports. The response result is 0 after a parsed
						// body and 2 otherwise, and the response is sent even when no channel is
						// registered.
						ClientConnection cc = findByConn(client);
						if(cc != null)
						{
							int _nResult = 0;
							log.info("处理状态报告同步请求。。。");
							_ctcQueryReport = new CTCQueryReport();
							if(_ctcQueryReport.unPack(_strBody))
							{
								if(this.getChan() != null)
								{
									this.getChan().queryReport(_ctcQueryReport.getMsgs());
								}
							}
							else
							{
								_nResult = 2;
							}
							CTCQueryReportResp _resp = new CTCQueryReportResp();
							_resp.getHead().setSeqId(_ctcHead.getSeqId());
							_resp.setResult(_nResult);
							sendMsg(client, _resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
					else if(_msgtype == 3)
					{
						// Type 3 is a keep-alive test, answered with an ActiveTest response.
						ClientConnection cc = findByConn(client);
						if(cc != null)
						{
							log.info("处理ActiveTest请求.....");
							CTCActiveTestResp _resp = new CTCActiveTestResp();
							_resp.getHead().setSeqId(_ctcHead.getSeqId());
							sendMsg(client, _resp);	
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
					else if(_msgtype == -5
							|| _msgtype == -8
							|| _msgtype == -6
							|| _msgtype == -10)
					{
						// these only refresh the client's activity time
						ClientConnection cc = findByConn(client);
						if(cc != null)
						{
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
					else if(_msgtype == 7)
					{
						// Type 7 submits an MMS. When attachsize is positive, the attachment's raw
						// bytes follow the body on the same socket.
						log.info("处理SubmitMMS请求.....");
						ClientConnection cc = findByConn(client);
						if(cc != null)
						{
							CTCSubmitMMSResp _resp = null;
							_ctcSubmitMMS = new CTCSubmitMMS();
							if(_ctcSubmitMMS.unPack(_strBody))
							{
								if(_ctcSubmitMMS.getAttachsize() > 0)
								{
									// The file is stored under attachFolder with a random UUID
									// name plus the suffix FileOperate finds in the client's path.
									// For example, folder /data/ and suffix jpg give
									// /data/<uuid>.jpg.
									String _strUUID = UUID.randomUUID().toString();
									FileOperate _fp = new FileOperate();
									String _fileSuffix = _fp.getFileSuffix(_ctcSubmitMMS.getAttachPath());
									String _fileName = _strUUID;
									if(_fileSuffix.length() > 0)
									{
										_fileName+="." + _fileSuffix;
									}
									// Only a read of exactly attachsize bytes keeps the saved path
									// and calls postAttach. A short read clears the path, and the
									// MMS is still submitted.
									if(receive(client, this.getAttachFolder() + _fileName, _ctcSubmitMMS.getAttachsize()) == _ctcSubmitMMS.getAttachsize())
									{
										_ctcSubmitMMS.setAttachPath(this.getAttachFolder() + _fileName);
										_ctcSubmitMMS.postAttach();
									}
									else
									{
										_ctcSubmitMMS.setAttachPath(null);
									}
								}
								_ctcSubmitMMS.getHead().setSeqId(_ctcHead.getSeqId());
								if(cc != null)
								{
									_ctcSubmitMMS.setUser(cc.getUser());
								}
								if(this.getChan() != null)
								{
									this.getChan().submit(_ctcSubmitMMS);
								}
							}
							else
							{
								_resp = new CTCSubmitMMSResp();
								_resp.getHead().setSeqId(_ctcHead.getSeqId());
								_resp.setResult(2);
								sendMsg(client,_resp);
							}
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
				}
			}
			else
			{
				// A header that will not parse marks any matching connection inactive and closes
				// the socket.
				ClientConnection cc = findByConn(client);
				if(cc != null)
				{
					cc.setActive(false);
				}
				client.close();
			}
		}
		else
		{
			client.close();
			log.info("关闭client：" + client);
		}
		
	}
	
	@Override
	protected void onAccept(SocketChannel chan) throws ClosedChannelException
	{
		super.onAccept(chan);
		// Records the accept time so that checkClient can close sockets that do not log in within
		// 60 seconds.
		allClientMap.put(chan, new Long(System.currentTimeMillis()));
	}
	
	/**
	 * Loop run by sendThread. Each pass drains the queue of every active connection in clientMap
	 * onto its socket, and sleeps one second only if no message was taken in that pass.
	 */
	public void sendRun()
	{
		while(this.isRun())
		{
			try
			{
				boolean _bGetData = false;
				Iterator _it = clientMap.values().iterator();
				while(_it.hasNext())
				{
					ClientConnection _cc = (ClientConnection)_it.next();
					try
					{
						if(!_cc.getMsgQueue().isEmpty())
						{
							boolean _bSendSuccess = true;
							// Draining stops at the first failed send. The connection is then
							// marked inactive and closed, and the rest of its queue waits for a
							// later login that revives it.
							while(_cc.isActive() && this.isRun() && _bSendSuccess)
							{
								CTCBody msg = (CTCBody)_cc.getMsgQueue().poll(1);
								if(msg == null)
								{
									break;
								}
                                log.info("sendRun sendMsg start!");
								if(!this.sendMsg(_cc.getConn(), msg))
								{
									log.info("下发msg:" + msg + "失败");
									_bSendSuccess = false;
									_cc.setActive(false);
									_cc.getConn().close();
								}
                                log.info("sendRun sendMsg end!");
								_bGetData = true;
							}
						}
					}
					catch(Exception ex)
					{
						log.error("",ex);
					}
				}
				if(!_bGetData)
				{
					Thread.sleep(1*1000);
				}
			}
			catch(Exception ex)
			{
				log.error("",ex);
			}
		}
	}
	
	/**
	 * Loop run by checkClientThread about once a second. Active logged-in connections whose last
	 * activity is more than 60 seconds old are marked inactive and closed. Pending sockets
	 * accepted more than 60 seconds ago are removed and closed.
	 */
	public void checkClient()
	{
		while(this.isRun())
		{
			try
			{
				Iterator _it = clientMap.values().iterator();
				while(_it.hasNext())
				{
					ClientConnection _cc = (ClientConnection)_it.next();
					try
					{
						if(_cc.isActive())
						{
							// Example: activity at t=1,000,000 ms and a check at t=1,060,001 ms
							// give 60,001 > 60,000, so the client is dropped; a gap of exactly
							// 60,000 survives.
							if(System.currentTimeMillis() - _cc.getActiveTimeMillions() > 60*1000)
							{
								log.info("设置客户端" + _cc.getUser() + "不活跃");
								_cc.setActive(false);
								_cc.getConn().close();
							}
						}
					}
					catch(Exception ex)
					{
						log.error("",ex);
					}
				}
				
                for(Iterator _it2 = allClientMap.keySet().iterator(); _it2.hasNext();)
                {
                    SocketChannel _sc = (SocketChannel)_it2.next();
                    try
                    {
                        Long _time = (Long)allClientMap.get(_sc);
                        if(System.currentTimeMillis() - _time > 60*1000)
                        {
                            if(allClientMap.remove(_sc) != null)
                            {
                            	log.info("因超时从allClientMap中移除client" + _sc);
                            }
                            _sc.close();
                        }
                    }
                    catch(Exception ex)
                    {
                        log.error("",ex);
                    }
                }
                
				Thread.sleep(1*1000);
			}
			catch(Exception ex)
			{
				log.error("",ex);
			}
		}
	}
	
	/**
	 * Writes one message as header plus body. The body's byte length in the header charset is
	 * stored in the header before the header is packed, so a body of three single-byte characters
	 * sets length 3. Returns false on any failure, and an IOException also marks the socket's
	 * connection inactive.
	 */
	protected boolean sendMsg(SocketChannel socket, CTCBody msg)
	{
		boolean _bRet = false;
		try
		{
			if(msg != null)
			{
				int _bodylen = 0;
				int _headLen = 0;
				
				String _body = msg.pack();
				if(_body != null)
				{
					_bodylen = _body.getBytes(msg.getHead().getCharset()).length;
				}
				msg.getHead().setLen(_bodylen);
				String _headpack = msg.getHead().pack();
				_headLen = _headpack.getBytes(msg.getHead().getCharset()).length;
				byte[] _sendContent = new byte[_headLen + _bodylen];
				System.arraycopy(_headpack.getBytes(), 0, _sendContent, 0, _headLen);
				if(_bodylen > 0)
				{
					System.arraycopy(_body.getBytes(msg.getHead().getCharset()), 0, _sendContent, _headLen, _bodylen);
				}
				_bRet = send(socket, _sendContent);
				
				log.info("发送消息 by socket=" + socket + ":" + _headpack + _body + ",返回：" + _bRet);
				if(_bRet == true && msg instanceof CTCMMSBody)
				{
					CTCMMSBody _mmsbody = (CTCMMSBody)msg;
					if(_mmsbody != null && _mmsbody.getAttachsize() > 0)
					{
						// The attachment goes out only after the header and body are sent, and its
						// result replaces the return value; a .zip attachment file is deleted
						// afterwards.
						_bRet = send(socket, _mmsbody.getAttachPath(),_mmsbody.getAttachsize());
						File _fl = new File(_mmsbody.getAttachPath());
						if(_fl.isFile())
						{
							if(_mmsbody.getAttachPath().toLowerCase().endsWith(".zip"))
							{
								_fl.delete();
							}
						}
					}
				}
			}
		}
		catch(IOException ex)
		{
			ClientConnection _cc = findByConn(socket);
			if(_cc != null)
			{
				_cc.setActive(false);
			}
			log.error(ex);
		}
		catch(ClassCastException ex)
		{
			log.error(ex);
		}
		catch(Exception ex)
		{
			log.error("",ex);
		}
		return _bRet;
	}
	
	/**
	 * Linear scan by reference identity. Returns null for a socket that never logged in, or whose
	 * connection has since taken a newer socket.
	 */
	private ClientConnection findByConn(SocketChannel chan)
	{
		ClientConnection _ccRet = null;
		Iterator _it = clientMap.values().iterator();
		while(_it.hasNext())
		{
			ClientConnection _cc = (ClientConnection)_it.next();
			if(_cc.getConn() == chan)
			{
				_ccRet = _cc;
				break;
			}
		}
		return _ccRet;
	}
	
	/**
	 * True only for an active connection with at least 51 free queue slots. With capacity 1000,
	 * size 949 gives 999 < 1000 and passes, while size 950 fails.
	 */
	public boolean checkUser(ClientConnection cc)
	{
		boolean _bRet = false;
		if(cc != null)
		{
			if(cc.isActive())
			{
				if(cc.getMsgQueue().size() + 50 < cc.getMsgQueue().capacity())
				{
					_bRet = true;
				}
			}
		}
		return _bRet;
	}
	
	/**
	 * Lists the users of connections with login type 1 or 2 that pass checkUser; a user logged in
	 * under both types appears twice.
	 */
	public List getActiveUsers()
	{
		ArrayList _list = new ArrayList();
		Iterator _it = clientMap.values().iterator();
		while(_it.hasNext())
		{
			ClientConnection _cc = (ClientConnection)_it.next();
			if(_cc.getContype() == 1 || _cc.getContype() == 2)
			{
				if(checkUser(_cc))
				{
					_list.add(_cc.getUser());
				}
			}
		}
		return _list;
	}
	
	/**
	 * Entry point for messages coming back from the channel, where MO types 5, 8, 6 and 10 get a
	 * fresh sequence id. Routing tries the user's type-2 connection first, then type 1 for MO
	 * messages or type 0 for the rest. A type-2 entry that exists but is inactive blocks that
	 * fallback. Returns true only when the message was queued.
	 */
	public boolean onMsg(CTCBody msg)
	{
		boolean _bRet = false;
		boolean _bContinue = true;
		try
		{
			CTCHead _head = msg.getHead();
			int _msgtype = _head.getMsgType();
			boolean _isMo = false;
			if(_msgtype == 5
				|| _msgtype == 8
				|| _msgtype == 6
				|| _msgtype == 10)
			{
				_head.setSeqId(this.getSeqId());
				_isMo = true;
			}
			
			// A type-8 message must be a CTCDeliverMMS, otherwise the cast fails and the catch
			// returns false. If it carries an attachment and preAttach fails, the message is
			// dropped.
			if(_msgtype == 8)
			{
				CTCDeliverMMS _mms = (CTCDeliverMMS)msg;
				if(_mms.isTransferAttachment())
				{
					if(!_mms.preAttach())
					{
						_bContinue = false;
						log.info("mms preAttach failed");
					}
				}
			}
			if(_bContinue)
			{
				if(msg.getUser()!=null)
				{
					ClientConnection _cc = null;
					_cc = (ClientConnection)clientMap.get(new ClientIdent(msg.getUser(), 2));
					if(_cc == null)
					{
					    if(_isMo)
					    {
							_cc = (ClientConnection)clientMap.get(new ClientIdent(msg.getUser(), 1));
					    }
					    else
					    {
					    	_cc = (ClientConnection)clientMap.get(new ClientIdent(msg.getUser(), 0));
					    }
					}
					if(_cc != null && _cc.isActive())
					{
						_cc.getMsgQueue().put(msg);
						_bRet = true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.error("", ex);
		}
		
		return _bRet;
	}
	
	protected int getSeqId()
	{
		return idGen.nextId();
	}

	public String getAttachFolder() {
		return attachFolder;
	}

	public void setAttachFolder(String attachFolder) {
		this.attachFolder = attachFolder;
	}

	public Map getClientMap() {
		return clientMap;
	}

	@Override
	public boolean onMsg(CTCBody msg, long msecs) {
		return false;
	}

	/**
	 * Exposes the default singleton as a CTCThread.
	 */
	public static CTCThread getThreadInstance() {
		return getInstance();
	}
}
