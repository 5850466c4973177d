/*
 * Serves CMPP2 clients over a non-blocking socket server: onRead decodes each packet's header and
 * body, authenticates logins through the registered channel, passes submit and forward requests to
 * that channel and answers them. Connections live in clientMap, which three threads share: the
 * read path adds and deactivates entries, sendRun drains each connection's message queue to its
 * socket, and checkClient closes connections idle for over a minute. Messages from elsewhere enter
 * through onResponse, which picks a connection by user and queues the message. forwardManager is
 * used without a null check, so it must be registered before clients log in.
 */
package com.bridevel.server;

import com.bridevel.common.CTCThread;
import com.bridevel.common.NIOSocketServer;
import com.bridevel.message.cmpp2.CMPPActiveTestResp;
import com.bridevel.message.cmpp2.CMPPBody;
import com.bridevel.message.cmpp2.CMPPFwd;
import com.bridevel.message.cmpp2.CMPPFwdResp;
import com.bridevel.message.cmpp2.CMPPHead;
import com.bridevel.message.cmpp2.CMPPLogOutResp;
import com.bridevel.message.cmpp2.CMPPLogin;
import com.bridevel.message.cmpp2.CMPPLoginResp;
import com.bridevel.message.cmpp2.CMPPSubmit;
import com.bridevel.message.cmpp2.CMPPSubmitResp;
import com.bridevel.message.cmpp2.Constants;
import com.bridevel.message.cmpp2.ICMPP2MsgCallback;
import com.bridevel.message.cmpp2.ICMPP2ServerChannel;
import com.bridevel.util.IDGenerator;
import com.bridevel.util.SynMemIDGenerator;
import com.bridevel.util.Tools;
import com.bridevel.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CMPP2SocketServer extends NIOSocketServer implements ICMPP2MsgCallback
{
	private final static Logger logger = Logger.getLogger(CMPP2SocketServer.class);
	/**
	 * Lazily created singleton; the getInstance overloads either reuse it or replace it.
	 */
	private static CMPP2SocketServer instance = null;
	
	/**
	 * Concurrent map, because the read path, sendRun and checkClient all iterate or modify it at
	 * the same time; entries are only deactivated, never removed.
	 */
	private Map<ClientIdent ,ClientConnection> clientMap = null;
	/**
	 * May be null; onRead then skips submit and forward delivery and passes null to the
	 * login-state mapping.
	 */
	private ICMPP2ServerChannel chan = null;
	private IForwardManager forwardManager = null;
	/**
	 * Supplies sequence ids for messages that onResponse receives with command id 5.
	 */
	private IDGenerator idGen = new SynMemIDGenerator();
	private Thread sendThread = null;
	private Thread  checkClientThread = null;
	
	private CMPP2SocketServer(int port) 
	{
		super();
		this.setListenPort(port);
		clientMap = new ConcurrentHashMap<ClientIdent ,ClientConnection>();
	}
	
	public static CMPP2SocketServer getInstance(int port) 
	{
		if(instance==null) 
		{
			instance = new CMPP2SocketServer(port);
		}
		return instance;
	}
	
	/**
	 * With bReset true the old instance is dropped and a new one is built on the given port, even
	 * if one exists.
	 */
	public static CMPP2SocketServer getInstance(int port, boolean bReset) 
	{
		if(bReset)
		{
			instance = null;
		}
		if (instance==null) 
		{
			instance = new CMPP2SocketServer(port);
		}
		return instance;
	}
	
	/**
	 * Defaults to port 7890 when no instance exists yet; an existing instance keeps its own port.
	 */
	public static CMPP2SocketServer getInstance() 
	{
		if(instance==null) 
		{
			instance = new CMPP2SocketServer(7890);
		}
		return instance;
	}

	public String getTaskName() 
	{
		return " CMPP2SocketServer ";
	}
	
	@Override
	public void startWork() 
	{
		// The listener is started first, then the send and idle-check loops; both loop on isRun().
		super.startWork();

		// SendRunnable and CheckClientRunnable here resolve to the member classes below, not to
		// the same-named top-level class in this package.
		sendThread = new Thread(new SendRunnable(this));
		sendThread.start();
		
		checkClientThread = new Thread(new CheckClientRunnable(this));
		checkClientThread.start();
	}

	@Override
	public void stopWork() 
	{
		super.stopWork();
		try
		{
			// Each join waits for its loop to see isRun() false after super.stopWork().
			if(sendThread!=null)
				sendThread.join();
			if(checkClientThread!=null)
				checkClientThread.join();
		}
		catch(Exception ex)
		{
			logger.error("",ex);
		}
	}

	public boolean registerChan(ICMPP2ServerChannel chan)
	{
		this.chan = chan;
		return true;
	}
	
	public boolean unregisterChan(ICMPP2ServerChannel chan)
	{
		this.chan = null;
		return true;
	}
	
	public void registeForwardManager(IForwardManager forwardManager)
	{
		this.forwardManager = forwardManager;
	}
	
	public ICMPP2ServerChannel getChan() {
		return chan;
	}

	/**
	 * Deactivates rather than removes the entry, so the same user can log in again later and reuse
	 * its ClientConnection.
	 */
	protected boolean onClose(SocketChannel client) 
	{
		boolean _bRet = true;
		ClientConnection cc = findByConn(client);
		if(cc!=null)
		{
			forwardManager.removeClientUser(cc.getUser(),"CMPP2");
			cc.setActive(false);
			logger.info("客户端"+cc.getUser()+"退出");
		}
		return _bRet;
	}

	protected void onRead(SocketChannel client) throws Exception
	{
		CMPPHead _head = new CMPPHead();
		CMPPLogin _login = null;
		CMPPSubmit _submit = null;
		CMPPFwd _fwd = null;
		// Reads exactly HEAD_SIZE bytes; a null result means no full header arrived, and nothing
		// else happens for this event.
		ByteBuffer _bbHead = this.receive(client, Constants.HEAD_SIZE);
		if(_bbHead!=null)
		{
			logger.info("接收包头："+Util.toHexString(_bbHead.array()));
			if(_head.unPack(_bbHead.array())==0)
			{
				int _msgtype = _head.getCommandId();
				// Body length is TotalLength minus the header; for example, TotalLength equal to
				// HEAD_SIZE gives 0, so no body is read and the empty buffer below is used.
				int _bodylen = _head.getTotalLength()-Constants.HEAD_SIZE;
				logger.info("body len = "+_bodylen);			
				ByteBuffer _bbBody = ByteBuffer.allocate(0);
				boolean _bProper = true;
				if(_bodylen>0)
				{
					// A null body marks the packet as broken; the else branch at the end then
					// drops the user and closes the socket.
					_bbBody = this.receive(client, _bodylen);
					if(_bbBody!=null)
						logger.info("接收Body："+Util.toHexString(_bbBody.array()));
					else
						_bProper = false;
				}
				logger.info("_bProper = "+_bProper);
				if(_bProper)
				{
					if(_msgtype==1)
					{
						logger.info("处理login请求.....");
						CMPPLoginResp _loginResp = new CMPPLoginResp();
						int _status = 0;
						_login = new CMPPLogin();
						if(_login.unPack(_bbBody.array())==0)
						{
							// The channel's authentication result is mapped to a login status;
							// only status 0 registers or revives the connection.
							_status = Constants.toLoginState(getChan()==null ? null : getChan().authentication(_login.getSourceAddr(), 
									_login.getAuthSource(), _login.getTimestamp(), 
									client.socket().getInetAddress().getHostAddress()));
							if(_status==0)
							{
								ClientIdent _cId = new ClientIdent(_login.getUser(),2);
								ClientConnection conn = clientMap.get(_cId);
								// An existing entry that is still active makes this a duplicate
								// login, answered with status 5 and then closed; an inactive entry
								// is revived on the new socket.
								if(conn!=null)
								{
									if(conn.isActive())
									{
										logger.info("重复登陆");
										_status = 5;
									}
									else
									{
										conn.setActive(true);
										conn.setActiveTimeMillions(System.currentTimeMillis());
										conn.setConn(client);
									}
								}
								else
								{
									conn = new ClientConnection(_login.getSourceAddr(), client);
									clientMap.put(_cId, conn);
									conn.setActiveTimeMillions(System.currentTimeMillis());
								}
							}	
							_loginResp.getHead().setCommandId(0x80000001);
							_loginResp.getHead().setSequenceId(_head.getSequenceId());
							_loginResp.setUser(_login.getSourceAddr());
							_loginResp.setAuthenticatorISMG(_login.getAuthenticatorSource());
							_loginResp.setStatus(_status);
							_loginResp.setVersion(Constants.VERSION);
							// The login reply is sent directly rather than queued, because on
							// failure the socket is closed right after.
							sendMsg(client,_loginResp);
							if(_status!=0)
							{
								client.close();
							}
							else
							{
								this.forwardManager.addClientUser(_login.getSourceAddr(), "CMPP2");
							}
						}
					}
					else if(_msgtype==2)
					{
						logger.info("处理logout请求.....");
						// Looked up before replying so the user can still be removed from
						// forwardManager after the reply goes out.
						ClientConnection cc = findByConn(client);
						CMPPLogOutResp _logoutResp = new CMPPLogOutResp();
						_logoutResp.getHead().setSequenceId(_head.getSequenceId());
						sendMsg(client,_logoutResp);
						if(cc!=null)
						{
							forwardManager.removeClientUser(cc.getUser(), "CMPP2");
							cc.setActive(false);
						}
						client.close();
					}
					else if(_msgtype==4)
					{
						logger.info("处理Submit请求.....");
						ClientConnection cc = findByConn(client);
						int _respResult = 0;
						if(cc!=null)
						{
							_submit = new CMPPSubmit();
							// A message id is generated before unpacking, so a reply carrying an
							// id is queued even when the body fails to parse.
							byte[] msgid = Tools.generateCmppByteMsgId();
							_respResult = _submit.unPack(_bbBody.array());
							if(_respResult==0)
							{
								logger.info(_submit);
								if(cc!=null)
								{
									_submit.setUser(cc.getUser());
								}
								if(this.getChan()!=null)
								{
									_respResult = this.getChan().submit(_submit,Tools.DecodeCMPPMsgID(msgid));
								}
							}
							
							CMPPSubmitResp _resp = new CMPPSubmitResp();
							_resp.getHead().setSequenceId(_head.getSequenceId());
							_resp.getHead().setCommandId(0x80000004);
							_resp.setMsgId(msgid);
							_resp.setResult(_respResult);
							_resp.setUser(cc.getUser());
							// Submit and forward replies go through the queue, so sendRun writes
							// them in order with other queued traffic for this client.
							cc.getMsgQueue().put(_resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
						else
						{
							client.close();
						}
					}
					else if(_msgtype==9)
					{
						logger.info("处理CMPP_FWD请求.....");
						ClientConnection cc = findByConn(client);
						int _respResult = 0;
						if(cc!=null)
						{
							_fwd = new CMPPFwd();
							byte[] msgid = Tools.generateCmppByteMsgId();
							_respResult = _fwd.unPack(_bbBody.array());
							if(_respResult==0)
							{
								logger.info(_fwd);
								if(cc!=null)
								{
									_fwd.setUser(cc.getUser());
								}
								if(this.getChan()!=null)
								{
									_respResult = this.getChan().fwd(_fwd,Long.toString(Tools.byte2long(msgid)));
								}
							}
							
							CMPPFwdResp _resp = new CMPPFwdResp();
							_resp.getHead().setSequenceId(_head.getSequenceId());
							_resp.getHead().setCommandId(0x80000009);
							_resp.setUser(cc.getUser());
							_resp.setResult(_respResult);
							_resp.setMsgId(Tools.byte2long(msgid));
							_resp.setPkNumber(_fwd.getPkNumber());
							_resp.setPkTotal(_fwd.getPkTotal());
							cc.getMsgQueue().put(_resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
						else
						{
							client.close();
						}
					}
					else if(_msgtype==0x80000009)
					{
						logger.info("处理CMPP_FWD_RESP请求.....");
						// 客户端对转发消息的应答，只刷新活动时间
						ClientConnection cc = findByConn(client);
						// A forward reply from the client only counts as activity for the idle
						// check.
						if(cc!=null)
						{
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
						else
						{
							client.close();
						}
					}
					else if(_msgtype==8)
					{
						logger.info("enter ActiveTest ");
						ClientConnection cc = findByConn(client);
						if(cc!=null)
						{
							logger.info("处理ActiveTest请求.....");
							CMPPActiveTestResp _resp = new CMPPActiveTestResp();
							_resp.getHead().setSequenceId(_head.getSequenceId());
							_resp.setUser(cc.getUser());
							// Activity time is refreshed only if the active-test reply was written
							// successfully.
							if(sendMsg(client,_resp))
							{
								cc.setActiveTimeMillions(System.currentTimeMillis());
							}
						}
						else
						{
							client.close();
						}
						logger.info("leave ActiveTest ");
					}
				}
				else
				{
					// Covers a body that could not be read in full: the user is dropped and the
					// socket closed.
					ClientConnection cc = findByConn(client);
					if(cc!=null)
					{
						forwardManager.removeClientUser(cc.getUser(), "CMPP2");
						cc.setActive(false);
					}
					client.close();
				}
			}
		}
	}

	/**
	 * One pass visits every connection and drains its queue until the queue is empty, the send
	 * fails, the connection is inactive or the server stops.
	 */
	public void sendRun() 
	{
		while(isRun())
		{
			try
			{
				boolean _bGetData = false;
				Iterator <ClientConnection> _it = clientMap.values().iterator();
				while(_it.hasNext())
				{
					ClientConnection _cc = _it.next();
					try
					{
						if(!_cc.getMsgQueue().isEmpty())
						{
							boolean _bSendSuccess = true;
							while(_cc.isActive() && isRun() && _bSendSuccess)
							{
								// A null poll ends the drain for this connection; a failed send
								// also stops it, and the remaining messages wait for a later pass.
								CMPPBody msg = (CMPPBody)_cc.getMsgQueue().poll(1L);
								if(msg!=null)
								{
									if(!sendMsg(_cc.getConn(),msg)) {
										logger.info("下发msg:"+msg+"失败");
										_bSendSuccess = false;
									}
									_bGetData = true;
								}
								else
								{
									break;
								}
							}
						}
					}
					catch(Exception ex)
					{
						logger.error("",ex);
					}
				}
				// Sleeps one second only after a pass that sent nothing, so busy periods are not
				// slowed.
				if(!_bGetData)
				{
					Thread.sleep(1000);
				}
			}
			catch(Exception ex)
			{
				logger.error("",ex);
			}
		}		
	}

	/**
	 * Once a second, closes every active connection whose last activity is over 60000 ms old; for
	 * example, last active at t=0 and checked at t=60001 closes it.
	 */
	public void checkClient() 
	{
		while(isRun())
		{		
			try
			{
				Iterator <ClientConnection> _it = clientMap.values().iterator();
				while(_it.hasNext())
				{
					ClientConnection _cc = _it.next();
					try
					{
						if(_cc.isActive())
						{
							// idle for more than 60 seconds
							if(System.currentTimeMillis()-_cc.getActiveTimeMillions()>60000L)
							{
								forwardManager.removeClientUser(_cc.getUser(), "CMPP2");
								logger.info("设置客户端"+_cc.getUser()+"不活跃");
								_cc.setActive(false);
								// Closing the socket after deactivation leaves the entry in
								// clientMap for a later relogin.
								_cc.getConn().close();
							}
						}
					}
					catch(Exception ex)
					{
						logger.error("",ex);
					}
				}
				Thread.sleep(1000);
			}
			catch(Exception ex)
			{
				logger.error("",ex);
			}
		}
	}
	
	/**
	 * Returns false on null input or any failure; an IOException also deactivates the connection
	 * and removes its user from forwardManager.
	 */
	protected boolean sendMsg(SocketChannel socket, CMPPBody msg)
	{
		boolean _bRet = false;
		try 
		{
			if(msg!=null)
			{
				int _bodylen = 0;
				byte[] _body = msg.pack();
				if(_body!=null)
				{
					_bodylen = _body.length;
				}
				// Total length is set before the header is packed; a 20-byte body gives
				// HEAD_SIZE+20, and a null body sends the header alone.
				msg.getHead().setTotalLength(_bodylen+Constants.HEAD_SIZE);
				byte[] _sendContent = new byte[Constants.HEAD_SIZE+_bodylen];
				System.arraycopy(msg.getHead().pack(), 0, _sendContent, 0, Constants.HEAD_SIZE);
				if(_bodylen>0)
				{
					System.arraycopy(_body, 0, _sendContent, Constants.HEAD_SIZE, _bodylen);
				}
				_bRet = send(socket,_sendContent);
				logger.info("发送消息 by socket="+socket+":\r\n"+msg.toString()+"\r\n"+Util.toHexString(_sendContent));
			}
		} 
		catch (IOException ex) 
		{
			ClientConnection _cc = findByConn(socket);
			if(_cc!=null)
			{
				forwardManager.removeClientUser(_cc.getUser(), "CMPP2");
				_cc.setActive(false);
			}
			logger.error(ex);
		}
		catch(ClassCastException ex)
		{
			logger.error(ex);
		}
		catch(Exception ex) 
		{
			logger.error("",ex);
		}
		
		return _bRet;
	}
	
	/**
	 * Linear scan comparing sockets by reference; returns the first match or null.
	 */
	private ClientConnection findByConn(SocketChannel chan)
	{
		ClientConnection _ccRet = null;
		Iterator <ClientConnection> _it = this.clientMap.values().iterator();
		while(_it.hasNext())
		{
			ClientConnection _cc = _it.next();
			if(_cc.getConn()==chan)
			{
				_ccRet = _cc;
				break;
			}
		}
		return _ccRet;
	}
	
	/**
	 * True only for an active connection with more than 50 free queue slots; for capacity 1000,
	 * size 949 passes and size 950 fails.
	 */
	public boolean checkUser(ClientConnection cc) {
		boolean _bRet = false;
		if(cc!=null && cc.isActive()) {
			if(cc.getMsgQueue().size()+50<cc.getMsgQueue().capacity()) {
				_bRet = true;
			}			
		}
		return _bRet;
	}

	public List<String> getActiveUsers() {
		List<String> _list = new ArrayList<String>();
		Iterator <ClientConnection> _it = this.clientMap.values().iterator();
		while(_it.hasNext()) {
			ClientConnection _cc = _it.next();
			// Lists only connections of type 1 or 2 that also pass checkUser.
			if(_cc.getContype()==1 || _cc.getContype()==2) {
				if(checkUser(_cc)) {
					_list.add(_cc.getUser());
				}
			}
		}
		return _list;		
	}
	
	public boolean onResponse(CMPPBody msg, long msecs) {
		return false;
	}

	/**
	 * Looks up by user with type 2 first, then falls back to type 1 for command id 5 or type 0
	 * otherwise; queues the message only if that connection is active.
	 */
	public boolean onResponse(CMPPBody msg) {
		boolean _bRet = false;
		boolean _bContinue = true;
		try
		{
			CMPPHead _head = msg.getHead();
			int _msgtype = _head.getCommandId();
			boolean _isMo = false;
			// Command id 5 gets a fresh sequence id from idGen before queueing.
			if(_msgtype==5)
			{
				_head.setSequenceId(this.getSeqId());
				_isMo = true;
			}
			if(_bContinue && msg.getUser()!=null)
			{
				ClientConnection _cc = null;
				_cc = clientMap.get(new ClientIdent(msg.getUser(),2));
				if(_cc==null)
				{
					if(_isMo)
						_cc = clientMap.get(new ClientIdent(msg.getUser(),1));
					else
						_cc = clientMap.get(new ClientIdent(msg.getUser(),0));
				}
				if(_cc!=null && _cc.isActive())
				{
					_cc.getMsgQueue().put(msg);
					_bRet = true;
				}
			}		
		}
		catch(Exception ex)
		{
			logger.error("",ex);
		}
		return _bRet;
	}

	protected int getSeqId() 
	{
		return idGen.nextId();
	}

	public Map<ClientIdent, ClientConnection> getClientMap() 
	{
		return clientMap;
	}

	/**
	 * Returns the singleton as a CTCThread, creating it on port 7890 if needed.
	 */
	public static CTCThread getThreadInstance() {	
		return getInstance();
	}
	/**
	 * Runs the idle-check loop of the server passed in.
	 */
	public class CheckClientRunnable implements Runnable
	{
		private CMPP2SocketServer server;
		
		public CheckClientRunnable(CMPP2SocketServer css)
		{
			this.server = css;
		}
		
		public void run() 
		{
			this.server.checkClient();
		}
	}
	
	/**
	 * Runs the send loop of the server passed in.
	 */
	public class SendRunnable implements Runnable
	{
		private CMPP2SocketServer server;
		
		public SendRunnable(CMPP2SocketServer css)
		{
			this.server = css;
		}
		
		public void run() {
			this.server.sendRun();
		}
	}
}
