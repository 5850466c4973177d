/*
 * Runs an SMPP-style TCP server on top of NIOSocketServer. onRead decodes each incoming head and
 * body and answers login, logout, submit, submit-multi and active-test requests, tracking
 * logged-in clients in clientMap keyed by ClientIdent. Submit responses, and outbound messages
 * handed in through onMsg, are queued on the client's ClientConnection rather than written at
 * once; the sendRun thread drains those queues. The checkClient thread closes clients that have
 * been silent for over 60 seconds. Authentication and submission go to the single SMPPMsgChannel
 * set by registerChan, and startWork launches both worker threads, which loop until isRun() is
 * false.
 */
package com.bridevel.server;

import com.bridevel.common.CTCThread;
import com.bridevel.common.NIOSocketServer;
import com.bridevel.message.smpp.Constants;
import com.bridevel.message.smpp.SMPPActiveTestResp;
import com.bridevel.message.smpp.SMPPBody;
import com.bridevel.message.smpp.SMPPHead;
import com.bridevel.message.smpp.SMPPLogin;
import com.bridevel.message.smpp.SMPPLoginResp;
import com.bridevel.message.smpp.SMPPLogoutResp;
import com.bridevel.message.smpp.SMPPMsgCallback;
import com.bridevel.message.smpp.SMPPMsgChannel;
import com.bridevel.message.smpp.SMPPSubmit;
import com.bridevel.message.smpp.SMPPSubmitMulti;
import com.bridevel.message.smpp.SMPPSubmitMultiResp;
import com.bridevel.message.smpp.SMPPSubmitResp;
import com.bridevel.util.IDGenerator;
import com.bridevel.util.SynMemIDGenerator;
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

public class SMPPSocketServer extends NIOSocketServer implements SMPPMsgCallback {
	private final static Logger log = Logger.getLogger(SMPPSocketServer.class);

	/**
	 * Shared singleton; the getInstance variants create it on first use, and later calls return it
	 * whatever port they pass.
	 */
	private static SMPPSocketServer instance = null;

	/**
	 * Maps ClientIdent to ClientConnection; entries are only added on first login and are marked
	 * inactive rather than removed, so a user keeps one entry across reconnects.
	 */
	private Map clientMap;
	
	private SMPPMsgChannel chan = null;
	
	private IDGenerator idGen = new SynMemIDGenerator();
	
	private Thread sendThread = null;
	private Thread checkClientThread = null;

	private SMPPSocketServer(int port) {
		setListenPort(port);
		clientMap = new ConcurrentHashMap();
	}
	public static SMPPSocketServer getInstance(int port){
		if (instance == null) {
			instance = new SMPPSocketServer(port);
		}
		return instance;
	}
	
	/**
	 * With bReset true the old instance is dropped and a fresh one built on the given port, with
	 * empty clientMap and no channel.
	 */
	public static SMPPSocketServer getInstance(int port,boolean bReset){
		if (bReset) instance = null;
		if (instance == null) {
			instance = new SMPPSocketServer(port);
		}
		return instance;
	}
	
	public static SMPPSocketServer getInstance(){
		if (instance == null) {
			instance = new SMPPSocketServer(28010);
		}
		return instance;
	}	
	
	public String getTaskName() {
		return " SMPPSocketServer ";
	}
	public void startWork(){
		super.startWork();
		// The unqualified name resolves to the nested SendRunnable below, which shadows the
		// package-level class of the same name.
		sendThread = new Thread(new SendRunnable(this));
		sendThread.start();
		
		checkClientThread = new Thread(new CheckClientRunnable(this));
		checkClientThread.start();
	}
	
	public void stopWork(){
		// The joins block until both loops see isRun() false, so this returns only after the
		// worker threads finish their current pass.
		super.stopWork();
		try{
			if (sendThread!=null)
			 sendThread.join();
			if (checkClientThread!=null)
			  checkClientThread.join();
		}catch(Exception ex){
			log.error("",ex);
		}
	}
 
	/**
	 * Only one channel is held; registering replaces the previous one, and unregistering ignores
	 * its argument and clears whichever is set.
	 */
	public boolean registerChan(SMPPMsgChannel chan) {
		this.chan = chan;
		return true;
	}
	public boolean unregisterChan(SMPPMsgChannel chan){
		this.chan = null;
		return true;
	}
	
	public SMPPMsgChannel getChan(){
		return chan;
	}

	protected boolean onClose(SocketChannel client) {
		boolean _bRet = true;
		// The client stays in clientMap marked inactive so a later login can reuse its entry and
		// queue.
		ClientConnection cc = findByConn(client);
		if (cc != null) {
			cc.setActive(false);
			log.info("客户端" + cc.getUser() + "退出");

		}
		return _bRet;
	}
	// 看收数据是否完整，也许还会多一些，如何处理

	protected void onRead(SocketChannel client) throws Exception {
		SMPPHead _head = new SMPPHead();
		SMPPLogin _login = null;
		SMPPSubmit _submit = null;
		// receive returning null leaves the method without reading a body.
		ByteBuffer _bbHead = receive(client, _head.getHeadSize());
		if (_bbHead != null) {
			log.info("接收包头："+ Util.toHexString(_bbHead.array()));
			if (_head.unPack(_bbHead.array()) == 0) {
				log.info(_head);
				
				int _msgtype = _head.getCommmand_id();
				// command_length covers head plus body, so for example a command_length of 40 with
				// a 16-byte head leaves 24 body bytes to read.
				int _bodylen = _head.getCommand_length() - _head.getHeadSize();
				log.info("body len = "+_bodylen);
				// Starts empty so that bodyless packets still hand unPack a zero-length array.
				ByteBuffer _bbBody = ByteBuffer.allocate(0);
				boolean _bProper = true;
				if (_bodylen > 0) {
					// body 数据是不是完整 
					_bbBody = receive(client, _bodylen);
					if (_bbBody != null) {
						log.info("接收Body："+ Util.toHexString(_bbBody.array()));
					}else{
						_bProper = false;
					}
				}
				log.info("_bProper = "+_bProper);
				if (_bProper) {
					if (_msgtype == 9 ) {

						log.info("处理login请求.....");
						SMPPLoginResp _loginResp = new SMPPLoginResp();

						int _status = 0;
						_login = new SMPPLogin();
						// If the login body fails to unpack, no response is sent and the
						// connection stays open.
						if (_login.unPack(_bbBody.array()) == 0) {
							log.info(_login);
							// With no registered channel, toLoginState receives null instead of an
							// authentication result.
							_status =  Constants.toLoginState(getChan()==null ? null : getChan().authentication(_login.getSystem_id(),_login.getPassword(),client.socket().getInetAddress().getHostAddress()));
							if (_status == 0){
								// Logged-in clients are always stored under type 2, the same key
								// onMsg tries first.
								ClientIdent _cId = new ClientIdent(_login.getSystem_id(),2);
								ClientConnection conn = (ClientConnection)clientMap.get(_cId);
								if (conn!=null){
									// A second login while the first is still active gets status
									// 200 and is closed below; an inactive entry is revived and
									// rebound to the new socket.
									if  (conn.isActive()){
										// 重复登陆
										log.info("重复登陆");
										_status = 200;
									}else{
										conn.setActive(true);
										conn.setActiveTimeMillions(System.currentTimeMillis());
										conn.setConn(client);
									}
								}else{
								   conn = new ClientConnection(_login.getSystem_id(),client);
								   clientMap.put(_cId,conn);
								   conn.setActiveTimeMillions(System.currentTimeMillis());
								}
							}
							_loginResp.getHead().setCommmand_status(_status);
							_loginResp.getHead().setSequence_no(_head.getSequence_no());
							sendMsg(client,_loginResp);
							// Any non-zero status closes the socket after the response is written.
							if (_status!=0){
								client.close();
							}
						}
					} else if (_msgtype == 6 ) {
						
						log.info("处理logout请求.....");
						// The response is written before the socket closes, even when no client
						// entry matches.
						ClientConnection cc = findByConn(client);

						SMPPLogoutResp _logoutResp = new SMPPLogoutResp();
						_logoutResp.getHead().setSequence_no(_head.getSequence_no());
						sendMsg(client,_logoutResp);
						if (cc != null){
							cc.setActive(false);
						}
						client.close();

					} else if (_msgtype == 4 ) {

						log.info("处理Submit请求.....");
						ClientConnection cc = findByConn(client);
						int _respResult = 0;
						// Submits from sockets not found in clientMap are dropped by closing the
						// connection without a response.
						if (cc != null) {
							_submit = new SMPPSubmit();
							StringBuffer msgid = new StringBuffer();
							_respResult = _submit.unPack(_bbBody.array());
							if (_respResult == 0){
								log.info(_submit);
								if (cc!=null){
								  _submit.setUser(cc.getUser());
								}
								if (getChan()!=null){
									// A non-zero result from the channel becomes the response
									// status; msgid receives the message id the channel assigns.
									_respResult=getChan().submit(_submit,msgid);
								}  
							}
							SMPPSubmitResp _resp = new SMPPSubmitResp();
							_resp.getHead().setSequence_no(_head.getSequence_no());
							_resp.getHead().setCommmand_status(_respResult);
							_resp.setUser(cc.getUser());
							_resp.setMessage_Id(msgid.toString());
							// The response is queued for sendRun instead of sent here, and the
							// activity time is refreshed so checkClient keeps the client.
							cc.getMsgQueue().put(_resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}else{
							client.close();
						}
					}else if (_msgtype == 33 ) {

						log.info("处理Submit multi请求.....");
						ClientConnection cc = findByConn(client);
						int _respResult = 0;
						if (cc != null) {
							SMPPSubmitMulti _submitM = new SMPPSubmitMulti();
							StringBuffer msgid = new StringBuffer();
							_respResult = _submitM.unPack(_bbBody.array());
							if (_respResult == 0){
								log.info(_submitM);
								if (cc!=null){
								  _submitM.setUser(cc.getUser());
								}
								if (getChan()!=null){
									_respResult=getChan().submit(_submitM,msgid);
								}  
							}
							SMPPSubmitMultiResp _resp = new SMPPSubmitMultiResp();
							_resp.getHead().setSequence_no(_head.getSequence_no());
							_resp.getHead().setCommmand_status(_respResult);
							_resp.setUser(cc.getUser());
							_resp.setMessage_Id(msgid.toString());
							cc.getMsgQueue().put(_resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}else{
							client.close();
						}
					}else if (_msgtype == 21 ) {

						log.info("enter ActiveTest ");
						ClientConnection cc = findByConn(client);
						if (cc != null) {
							log.info("处理ActiveTest请求.....");
							SMPPActiveTestResp _resp = new SMPPActiveTestResp();
							_resp.getHead().setSequence_no(_head.getSequence_no());
							
							_resp.setUser(cc.getUser());
							// Active-test replies go out directly, and activity time is refreshed
							// only if the write succeeds.
							if(sendMsg(client,_resp)){
								cc.setActiveTimeMillions(System.currentTimeMillis());
							}
						}else{
							client.close();
						}
						log.info("leave ActiveTest ");
					}
				}else{
					// The body could not be fully read, so the client is marked inactive and the
					// socket closed.
					ClientConnection cc = findByConn(client);
					if (cc != null){
						cc.setActive(false);
					}
					client.close();
				}
			}
		}
	}
	 
	/**
	 * Loops over every client, draining each queue while the client is active and sends succeed; a
	 * failed send leaves the rest queued for the next pass.
	 */
	public void sendRun(){
		while (isRun()) {
			try {
				// 以后用条件来控制
				boolean _bGetData = false;
				Iterator _it = clientMap.values().iterator();
				while (_it.hasNext()) {
					ClientConnection _cc = (ClientConnection) _it.next();
					try{
						if (!_cc.getMsgQueue().isEmpty()) {
							boolean _bSendSuccess = true;
							while (_cc.isActive() && isRun() && _bSendSuccess) {
								//从发送队列中取
								SMPPBody msg = (SMPPBody) _cc
										.getMsgQueue().poll(1);
								// A null from poll(1) ends the drain for this client.
								if (msg == null) 
								  break;
								if (!sendMsg(_cc.getConn(), msg)){
									log.info("下发msg:"+msg+"失败");
									_bSendSuccess = false;
								}
								_bGetData = true;
							}
							
						}
					}catch(Exception ex){
						log.error("",ex);
					}
				}
				// Sleeps a second only when no message was sent to any client this pass.
				if (!_bGetData) {
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}
	public void checkClient(){
		while(isRun()){
			try{
				Iterator _it = clientMap.values().iterator();
				while (_it.hasNext()) {
					ClientConnection _cc = (ClientConnection) _it.next();
					try{
						// 60000 ms without login, submit or successful active test marks the
						// client inactive and closes its socket; the entry itself is kept.
						if (_cc.isActive() && (System.currentTimeMillis() - _cc.getActiveTimeMillions())>60000){
						  log.info("设置客户端"+_cc.getUser()+"不活跃");
						  _cc.setActive(false);
						  _cc.getConn().close();
						}
					}catch(Exception ex){
						log.error("",ex);
					}
				}
				Thread.sleep(1000);
			}catch(Exception ex){
				log.error("",ex);
			}
		}
	}
	
	/**
	 * Returns false on null input or any exception; the head's command_length is overwritten from
	 * the packed body size before the head is packed.
	 */
	protected boolean sendMsg(SocketChannel socket, SMPPBody msg) {
		boolean _bRet = false;
		try {
			if (msg != null) {
				int _bodylen = 0;
				byte[] _body = msg.pack();
				if (_body != null) {
					_bodylen = _body.length;
				}
				// For example a 24-byte body with a 16-byte head sets command_length to 40 and
				// sends 40 bytes, head first.
				msg.getHead().setCommand_length(_bodylen	+ msg.getHead().getHeadSize());
				byte[] _sendContent = new byte[msg.getHead().getHeadSize() + _bodylen];
				System.arraycopy(msg.getHead().pack(), 0, _sendContent, 0, msg.getHead().getHeadSize());
				if (_bodylen>0)
				  System.arraycopy(_body, 0, _sendContent, msg.getHead().getHeadSize(),_bodylen);
				_bRet = send(socket, _sendContent);
				log.info("发送消息 by socket="+socket+":\r\n"+msg.toString()+"\r\n"+Util.toHexString(_sendContent));
			}
		} catch (IOException ex) {
			// An IOException while sending marks the owning client inactive so sendRun stops
			// writing to it.
			ClientConnection _cc = findByConn(socket);
			if (_cc != null){
				_cc.setActive(false);
		    }
			log.error(ex);
		}catch(ClassCastException ex){
			log.error(ex);
		}catch(Exception ex){
			log.error("", ex);
		}
		return _bRet;
	}

	/**
	 * Linear scan matching by reference identity; returns null when no entry holds this socket.
	 */
	private ClientConnection findByConn(SocketChannel chan) {
		ClientConnection _ccRet = null;
		Iterator _it = clientMap.values().iterator();
		while (_it.hasNext()) {
			ClientConnection _cc = (ClientConnection) _it.next();
			if (_cc.getConn() == chan) {
				_ccRet = _cc;
				break;
			}
		}
		return _ccRet;

	}

	/**
	 * True only for an active client with room for more than 50 further messages: with capacity
	 * 100, size 49 gives 99 < 100 and passes, size 50 does not.
	 */
	public boolean checkUser(ClientConnection cc) {
		boolean _bRet = false;
		// 如果cc不为空客户端一定已经登录了
		if (cc != null && cc.isActive()) {
			if (cc.getMsgQueue().size() + 50 < cc.getMsgQueue().capacity()){
				_bRet = true;
			}
		}
		return _bRet;
	}

	/**
	 * Lists users whose connection type is 1 or 2 and who pass checkUser.
	 */
	public List getActiveUsers() {
		ArrayList _list = new ArrayList();
		Iterator _it = clientMap.values().iterator();
		while (_it.hasNext()) {
			ClientConnection _cc = (ClientConnection) _it.next();
			if ((_cc.getContype() == 1 || _cc.getContype() == 2)&& checkUser(_cc)) {
				_list.add(_cc.getUser());
			}
		}
		return _list;
  }
	
	/**
	 * The timed variant queues nothing and always reports failure.
	 */
	public boolean onMsg(SMPPBody msg,long msecs){
		return false;
	}
	
	// SMPP 发送消息接口
	public boolean onMsg(SMPPBody msg) {
		// Queues an outbound message for the user named in it; returns true only if it reached an
		// active client's queue.
		boolean _bRet = false;
		boolean _bContinue = true;
		try{
			SMPPHead _head = msg.getHead();
			int _msgtype = _head.getCommmand_id();
			boolean _isMo = false;
			if (_msgtype == 5 ){
				
				// Type-5 messages get a fresh sequence number from idGen before queueing.
				_head.setSequence_no(getSeqId());
			    _isMo = true;
			}
			if (_bContinue && msg.getUser()!=null){
				ClientConnection _cc = null;
				// Tries the type-2 key first, then falls back to type 1 for type-5 messages or
				// type 0 for the others.
				_cc = (ClientConnection)clientMap.get(new ClientIdent(msg.getUser(),2));
				if (_cc == null){
				 if (_isMo){
				   _cc = (ClientConnection)clientMap.get(new ClientIdent(msg.getUser(),1));
				   
				 }else{
				   _cc = (ClientConnection)clientMap.get(new ClientIdent(msg.getUser(),0));
				 }
				}
				if (_cc!=null && _cc.isActive()){
					 _cc.getMsgQueue().put(msg);
					 _bRet = true;
				}
			}
		}catch(Exception ex){
			log.error("",ex);
		}
		return _bRet;
	}
	/**
	 * Each call consumes the next value from the in-memory generator.
	 */
	protected int getSeqId(){
		return idGen.nextId();
   }
	
	public Map getClientMap() {
		return clientMap;
	}
	
	/**
	 * Runs sendRun on its own thread until the server stops.
	 */
	public class SendRunnable implements Runnable{
		private SMPPSocketServer server;
		public SendRunnable(SMPPSocketServer css){
			server = css;
		}
		public void run(){
			server.sendRun();
		}
	}
	/**
	 * Runs checkClient on its own thread until the server stops.
	 */
	public class CheckClientRunnable implements Runnable{
		private SMPPSocketServer server;
		public CheckClientRunnable(SMPPSocketServer css){
			server = css;
		}
		public void run(){
			server.checkClient();
		}
	}

	/**
	 * Returns the singleton, creating it on port 28010 if none exists yet.
	 */
	public static CTCThread getThreadInstance() {
		return getInstance();
	}
}
