/*
 * Runs a socket server for SMPP-style clients. It keeps one ClientConnection for each pair of user
 * and connection type in clientMap and moves traffic in both directions. onRead reads a fixed-size
 * head, then a body of command_length minus head size. It answers login, logout, submit,
 * submit-multi and active-test commands, and clears send-window entries when a client acknowledges
 * a pushed message. Outbound messages enter through onMsg: responses go on the connection's
 * message queue, and requests get a fresh sequence number and go into its send window. beforeRead
 * scans connections and arms OP_WRITE, so that onWrite can then drain both queues through sendMsg.
 */
package com.bridevel.server;

import com.bridevel.message.smpp.Constants;
import com.bridevel.message.smpp.SMPPActiveTestResp;
import com.bridevel.message.smpp.SMPPBody;
import com.bridevel.message.smpp.SMPPHead;
import com.bridevel.message.smpp.SMPPLogin;
import com.bridevel.message.smpp.SMPPLoginResp;
import com.bridevel.message.smpp.SMPPLoginRvrResp;
import com.bridevel.message.smpp.SMPPLoginSenderResp;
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
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SMPPServer extends TServer implements SMPPMsgCallback {
	private static final Logger log=Logger.getLogger(SMPPServer.class);
	/**
	 * Shared by every getInstance overload; a reset call replaces it with a new server.
	 */
	private static SMPPServer instance=null;
	private SMPPMsgChannel chan=null;
	/**
	 * Maps user name to password and is written only by AddAuth.
	 */
	private Map clientAuthMap = new HashMap();
	/**
	 * Keyed by user plus connection type, so one user can hold several connections of different
	 * types at once; ConcurrentHashMap lets the scans iterate while entries are added or removed.
	 */
	private Map<ClientIdent,ClientConnection> clientMap=new ConcurrentHashMap<ClientIdent,ClientConnection>(100);
	/**
	 * Supplies sequence numbers for server-initiated requests in onMsg.
	 */
	private IDGenerator idGen=new SynMemIDGenerator();

	/**
	 * Private, so instances come only from getInstance; the port is handed to TServer.
	 */
	private SMPPServer(final int inListenPort)
    {
        super.setPort(inListenPort);
    }
    /**
     * Once an instance exists the port argument is ignored, e.g. getInstance(9000) then
     * getInstance(9100) returns the server on 9000.
     */
    public static SMPPServer getInstance(final int port) {
    	if(instance==null){
    		instance=new SMPPServer(port);
    	}
    	return instance;
    }
    /**
     * Falls back to port 28019 only when no instance has been created yet.
     */
    public static SMPPServer getInstance() {
    	if(instance==null){
    		instance=new SMPPServer(28019);
    	}
    	return instance;
    }
    /**
     * With bReset the old reference is dropped and a new server is built on the given port; the
     * old server is not stopped here.
     */
    public static SMPPServer getInstance(final int port,boolean bReset) {
    	if(bReset){
    		instance=null;
    	}
    	if(instance==null){
    		instance=new SMPPServer(port);
    	}
    	return instance;
    }
    public String getTaskName() {
        return " SMPPServer 2 ";
    }

	public void startRun() {
		// A start failure is logged and not rethrown, so callers cannot tell that start failed.
		try{
			this.start();
		}catch(Exception e)
		{
			log.error(getTaskName()+"启动失败", e);
		}
	}
	public void stopRun() {
		this.stop();
	}
    
    public boolean registerChan(SMPPMsgChannel chan)
	{
		// Only one channel is held, so registering replaces any earlier one.
		this.chan=chan;
		return true;
	}
    
    public boolean unregisterChan(SMPPMsgChannel chan)
	{
    	// Clears the channel whichever channel is passed in.
    	this.chan=null;
		return true;
	}
    
    public SMPPMsgChannel getChan(){
    	return this.chan;
    }
	/**
	 * 增加站点认证码
	 */
	public boolean AddAuth(String inUser, String inPass) {
		// Both strings must be non-null and non-empty or false is returned; an existing entry for
		// the user is replaced.
		boolean _bRet = false;
		if (inUser != null && inUser.length() > 0 && inPass != null && inPass.length() > 0) {
			if (clientAuthMap.get(inUser) != null) {
				clientAuthMap.remove(inUser);
			}
			clientAuthMap.put(inUser, inPass);
			_bRet = true;
		}
		return _bRet;
	}
	/**
	 * Arms OP_WRITE on the selector key of each active connection that has queued responses or
	 * window data, so the next select pass calls onWrite for it.
	 */
	protected void scanClientSendQueue(){
		log.debug("scanClientSendQueue:start");
		Iterator _it=clientMap.values().iterator();
		while(true)
		{
			try
			{
				if (_it.hasNext())
				{
					ClientConnection _cc=null;
					try
					{

						 _cc=(ClientConnection) _it.next();
						// A connection counts as free when it is not writing, or when its write
						// began more than 60000 ms ago: a write started at t=0 is treated as stale
						// at t=61000.
						if (_cc.isActive()
								&& (!_cc.isDowriting() || System.currentTimeMillis()
										- _cc.getWritingTimeMillions() > 60000))
						{
							if (_cc.getMsgQueue().size() > 0 ||_cc.hasWaitSend()) {
								// keyFor returns null when the channel is not registered with this
								// selector; the resulting exception is caught and logged below.
								int _resumeOp = _cc.getConn().keyFor(selector).interestOps();
								_resumeOp |= SelectionKey.OP_WRITE;
								_cc.getConn().keyFor(selector).interestOps(_resumeOp);
							}
						}
					} catch (Exception ex)
					{
						log.error(ex);
					}finally
					{
						// _cc stays null only when next() or the cast fails, and in that case the
						// current entry is removed from the map.
						if (_cc==null) {
							_it.remove();
						}
					}
				} else {
					break;
				}
			} catch (Exception ex) {
				log.error(ex);
			}
		}
		log.debug("scanClientSendQueue:end");
	}
	/**
	 * Runs scanTimeoutWaitSend at most once per 2000 ms for each active connection: with scantime
	 * 10000, a pass at 11500 skips it and a pass at 12100 scans.
	 */
	protected void scanClientSendWnd(){
		log.debug("scanClientSendWnd:start");
		try
		{
			for (Iterator _it = clientMap.values().iterator(); _it.hasNext();)
			{
				ClientConnection _cc=(ClientConnection) _it.next();
				if (_cc.isActive()
						&& (System.currentTimeMillis() - _cc.getScantime() > 2000)) {
					_cc.scanTimeoutWaitSend();
					_cc.setScantime(System.currentTimeMillis());
				}
			}
		}catch(Exception ex){
			log.error(ex);
		}
		log.debug("scanClientSendWnd:end");
	}
	



	protected void beforeRead(){
		// Window timeouts are scanned before write interest is armed, and both run before each
		// read pass.
		scanClientSendWnd();
		scanClientSendQueue();
	}
	
	/**
	 * Sends in two phases, each capped at 16 successful sends: first queued responses, then window
	 * requests. A failed response send ends both phases and returns false.
	 */
	public boolean onWrite(SelectionKey key) throws Exception{
		boolean _bRet = true;
        ObjectReader reader=(ObjectReader)key.attachment();
        ClientConnection _cc=reader.getCc();
		int _batchSnt = 16;// 一次最多发送多少条消息
		// 发送客户端的Response消息，例如bind_resp等到客户端的消息
		while (_bRet && _cc.getMsgQueue().size() > 0 && _batchSnt > 0)
		{
			// poll waits up to 10 ms; a null result sends nothing and the loop checks the queue
			// size again.
			SMPPBody msg = (SMPPBody) _cc.getMsgQueue().poll(10L);
			if (msg != null) {
				log
						.info("writeDataToSocket send response msg start=!,clientconnection="
								+ _cc.getContype());
				if (sendMsg(key, msg) == false) {
					log.info("下发msg:" + msg + "失败");
					_bRet = false;
				} else {
					_batchSnt--;
				}
			}
			log.info("writeDataToSocket send response msg end!");
		}
		// The counter is reset so window requests get their own batch of 16.
		_batchSnt = 16;// 一次最多发送多少条消息
		// 发送要求从客户端收到返回的消息
		while(_bRet&&_cc.hasWaitSend() && _batchSnt > 0)
		{
			WND_DATA wnd_data=_cc.getWaitSend();
			if (wnd_data != null) {
				SMPPBody msg=(SMPPBody)wnd_data.data;
				// The sequence number is taken from the head on first send, so that a client
				// acknowledgement handled in onRead can find the entry with removeData.
				if(wnd_data.seqid==0){
					wnd_data.seqid=msg.getHead().getSequence_no();
				}
				if(sendMsg(key,msg)){
					// Each attempt is stamped with its outcome (1 sent, 2 failed), an attempt
					// count and a time.
					wnd_data.send=1;
					wnd_data.trys++;
					wnd_data.time=System.currentTimeMillis();
					log.info("下发msg:" + wnd_data.data
									+ "成功" + ",clientconnection="
									+ _cc.getContype());
					_batchSnt--;
				}else{
					wnd_data.send=2;
					wnd_data.trys++;
					wnd_data.time=System.currentTimeMillis();
					log.info("下发msg:" + wnd_data.data
									+ "失败" + ",clientconnection="
									+ _cc.getContype());
					// A failed window send ends the batch but leaves _bRet true.
					break;
				}
			}
		}
		return _bRet;
	}
	


	/**
	 * Packs the body first so that command_length can be set to head size plus body length before
	 * the head is packed. For a head of H bytes and a 20-byte body the frame is H+20 bytes, and a
	 * null body sends the head alone.
	 */
	protected boolean sendMsg(SelectionKey key,SMPPBody msg){
		boolean _bRet = false;
		SocketChannel socket =( SocketChannel) key.channel();
		ObjectReader _reader=(ObjectReader)key.attachment();
		try {
			if (msg != null)
			{
				int _bodylen=0;
				byte[] _body = msg.pack();
				if(_body!=null){
					_bodylen=_body.length;
				}
				msg.getHead().setCommand_length(_bodylen+msg.getHead().getHeadSize());
				byte[] _sendContent=new byte[msg.getHead().getHeadSize()+_bodylen];
				System.arraycopy(msg.getHead().pack(), 0, _sendContent, 0, msg.getHead().getHeadSize());
				if(_bodylen>0){
					System.arraycopy(_body, 0, _sendContent, msg.getHead().getHeadSize(), _bodylen);
				}
				
				_bRet =send(socket, _sendContent);
				log.info("发送消息 by socket=" + socket + ":\r\n" + msg.toString() + "\r\n"
						+ Util.toHexString(_sendContent));
			}
		} catch (IOException ex) {
			// An I/O failure marks the connection inactive, so the scans and onMsg skip it, and
			// false is returned.
			ClientConnection _cc=_reader.getCc();
			if(_cc!=null){
				_cc.setActive(false);
			}
			log.error(ex);
		} catch (ClassCastException ex) {
			log.error(ex);
		} catch (Exception ex) {
			log.error("", ex);
		}

		return _bRet;
	}
	public boolean checkUser(ClientConnection cc){
		boolean _bRet=false;
		// A user counts only while its connection exists and is active.
		if(cc!=null&&cc.isActive()){
			_bRet=true;
		}
		return _bRet;
	}
	/**
	 * Lists users of active connections of type 2 or 1 whose send window holds fewer than 30
	 * entries; a user with both types listed appears twice.
	 */
	public List getActiveUsers(){
		ArrayList _list=new ArrayList();
		Iterator _it=clientMap.values().iterator();
		ClientConnection _cc=null;
		while(_it.hasNext()){
			_cc=(ClientConnection)_it.next();
			if(_cc.getContype()==2||_cc.getContype()==1){
				// 发送窗口已满的连接不计入
				if(_cc.getWndList().size()<30){
					if(checkUser(_cc)){
						_list.add(_cc.getUser());
					}
				}
			}
		}
		return _list;
	}
    protected int getSeqId(){
  	   return idGen.nextId();
     }
    public Map getClientMap(){
		return this.clientMap;
	}
    public boolean closeClient(String username,int conntype) throws IOException{
    	ClientIdent _ci=new ClientIdent(username,conntype);
		ClientConnection _cc=clientMap.get(_ci);
		// Only active connections are closed, and the entry stays in the map; removeClient later
		// removes it because it is then inactive.
		if(_cc!=null&&_cc.isActive()){
			_cc.setActive(false);
			_cc.getConn().close();
			return true;
		}
		return false;
    }
    public boolean removeClient(String username,int conntype){
    	ClientIdent _ci=new ClientIdent(username,conntype);
		ClientConnection _cc=clientMap.get(_ci);
		// Active connections are never removed, so closeClient must come first.
		if(_cc!=null&&!_cc.isActive()){
			clientMap.remove(_ci);
    		return true;
		}
		return false;
    }
	public boolean onRead(SelectionKey key) throws Exception{
			// The head is read first at its fixed size; if receive returns null the connection is
			// marked inactive and an IOException is thrown. A head that fails unPack is ignored
			// and true is returned.
			SMPPHead _head = new SMPPHead();
	    	SMPPLogin _login = null;
	    	SMPPSubmit _submit=null;
	    	boolean _bRet = true;
        	SocketChannel client =( SocketChannel) key.channel();
        	ObjectReader reader=(ObjectReader)key.attachment();
        	if(reader==null){
        		reader=new ObjectReader();
        		key.attach(reader);
        	}
			ByteBuffer _bbHead=receive(client, _head.getHeadSize());
			if (_bbHead != null)
			{
				log.info("接收包头2：" + Util.toHexString(_bbHead.array()));
				if (_head.unPack(_bbHead.array()) == 0)
				{
					log.info(_head);
					int _msgtype = _head.getCommmand_id();
					// Body length is command_length minus head size; zero or less leaves the empty
					// buffer, so unPack gets a zero-length array.
					int _bodylen = _head.getCommand_length()-_head.getHeadSize();
					log.info("body len = " + _bodylen);
					ByteBuffer _bbBody=ByteBuffer.allocate(0);
					boolean _bProper=true;//网络是否正常
					if(_bodylen>0){
						_bbBody=receive(client,_bodylen);
						if (_bbBody != null)
						{
							log.info("接收Body："+Util.toHexString(_bbBody.array()));
						}else{
							_bProper=false;
						}
					}
					// A body that could not be read is treated like a lost head.
					if(!_bProper){
						ClientConnection cc=reader.getCc();
						if(cc!=null){
							cc.setActive(false);
						}
						_bRet=false;
						throw new IOException();
					}
					
					// Login command 9 maps to connection type 2, command 1 to type 1, and command
					// 2 to type 0.
					if(_msgtype==9||_msgtype==1
							||_msgtype==2){//登陆
						log.info("处理login请求.....");
						SMPPLoginResp resp=null;
						if(_msgtype==9){
							resp=new SMPPLoginResp();
						}else if(_msgtype==1){
							resp=new SMPPLoginRvrResp();
						}else if(_msgtype==2){
							resp=new SMPPLoginSenderResp();
						}
						int _status=0;
						_login=new SMPPLogin();
						int _conntype=2;
						_status=_login.unPack(_bbBody.array());
						// A body that fails unPack gets no response, and true is returned.
						if(_status==0){
							log.info(_login);
							//验证用户合法性
							_status=Constants.toLoginState(getChan()==null?null:getChan().authentication(_login.getSystem_id(), _login.getPassword(),client.socket().getInetAddress().getHostAddress()));
							// Authentication uses system id, password and the remote IP; with no
							// channel, null is passed to toLoginState.
							if(_status==0){
								if(_msgtype==1){
									_conntype=1;
								}else if(_msgtype==2){
									_conntype=0;
								}
								//检查是否重复登陆
								ClientIdent _cId=new ClientIdent(_login.getSystem_id(),_conntype);
								ClientConnection conn=clientMap.get(_cId);
								// An active existing entry yields AlreadyLogin; an inactive one is
								// kept and reused below.
								if(conn!=null){
									if(conn.isActive()){
										log.info("重复登陆");
										_status=Constants.toLoginState(SMPPMsgChannel.AuthStatuses.AlreadyLogin);
									}
								}else{
									conn=new ClientConnection(_login.getSystem_id(),client);
									conn.setContype(_conntype);
									clientMap.put(_cId, conn);
									conn.setActiveTimeMillions(System.currentTimeMillis());
								}
							}
							resp.getHead().setCommmand_status(_status);
							resp.getHead().setSequence_no(_head.getSequence_no());
							resp.setSystem_id(_login.getSystem_id());
							resp.setUser(_login.getSystem_id());

							// The response goes out before the connection is attached to the
							// reader.
							sendMsg(key, resp);
							if (_status == 0)
							{
								ClientIdent _cId=new ClientIdent(_login.getSystem_id(),_conntype);
								// Looked up again to get either the newly stored or the reused
								// entry; setConn rebinds a reused entry to this socket.
								ClientConnection _conn=clientMap.get(_cId);
								if(_conn!=null){
									_conn.setConn(client);
								}else{
									_conn=new ClientConnection(_login.getSystem_id(),client);
									_conn.setContype(_conntype);
								}
								log.info("login SMPP_OK:,clientconnection="
										+ _conn.getContype());
								reader.setCc(_conn);
								_conn.setActive(true);
								_conn.setActiveTimeMillions(System.currentTimeMillis());
							}else{
								// A rejected login returns false after its response has been sent.
								_bRet=false;
							}
						}
					}else if(_msgtype==6){//注销
						log.info("处理logout请求.....");
						ClientConnection cc=reader.getCc();
							// The logout response is sent before the socket closes; the map entry
							// stays and is only marked inactive.
							SMPPLogoutResp resp=new SMPPLogoutResp();
							resp.getHead().setSequence_no(_head.getSequence_no());
							sendMsg(key, resp);
							
							if(cc!=null){
								cc.setActive(false);
							}
							client.close();
					}else if(_msgtype==4){//submit
						log.info("处理Submit请求.....");
						ClientConnection cc=reader.getCc();
						int _respResult = 0;
						// A submit on a socket without a logged-in connection closes the socket.
						if(cc!=null){
							_submit=new SMPPSubmit();
	
							StringBuffer msgid=new StringBuffer();
							_respResult=_submit.unPack(_bbBody.array());
							if(_respResult==0){
								log.info(_submit);
								if(cc!=null){
									_submit.setUser(cc.getUser());
								}
								if(getChan()!=null){
									// With no channel the result stays 0 and the message id stays
									// empty.
									_respResult = getChan().submit(_submit,msgid);
								}
							}
							
							SMPPSubmitResp _resp = new SMPPSubmitResp();
							_resp.getHead().setSequence_no(_head.getSequence_no());
							_resp.getHead().setCommmand_status(_respResult);
							_resp.setUser(cc.getUser());
							_resp.setMessage_Id(msgid.toString());
							// The submit response is sent right away, while the submit-multi
							// response below is queued and sent by onWrite.
							sendMsg(key, _resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}else{
							client.close();
						}
					}else if(_msgtype==33){//submit multi
						log.info("处理Submit multi请求.....");
						ClientConnection cc=reader.getCc();
						int _respResult = 0;
						if(cc!=null){
							SMPPSubmitMulti _submitM=new SMPPSubmitMulti();
							StringBuffer msgid=new StringBuffer();
							_respResult=_submitM.unPack(_bbBody.array());
							if(_respResult==0){
								log.info(_submitM);
								if(cc!=null){
									_submitM.setUser(cc.getUser());
								}
								if(getChan()!=null){
									_respResult = getChan().submit(_submitM,msgid);
								}
							}
							SMPPSubmitMultiResp _resp = new SMPPSubmitMultiResp();
							_resp.getHead().setSequence_no(_head.getSequence_no());
							_resp.getHead().setCommmand_status(_respResult);
							_resp.setUser(cc.getUser());
							_resp.setMessage_Id(msgid.toString());
							// Queued here, so it goes out on the next OP_WRITE pass.
							cc.getMsgQueue().put(_resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}else{
							client.close();
						}
					}else if(_msgtype==21){//active test
						log.info("enter ActiveTest ");
						ClientConnection cc=reader.getCc();
						if(cc!=null){
							log.info("处理ActiveTest请求.....");
							SMPPActiveTestResp _resp = new SMPPActiveTestResp();
							_resp.getHead().setSequence_no(_head.getSequence_no());
							_resp.setUser(cc.getUser());
							// The activity time is refreshed only when the response was actually
							// written.
							if(sendMsg(key, _resp)){
								cc.setActiveTimeMillions(System.currentTimeMillis());
							}
						}else{
							client.close();
						}
						log.info("leave ActiveTest ");
					}else if(_msgtype==0x80000005){//客户端对下发消息的response
						ClientConnection cc=reader.getCc();
						if(cc!=null){
							// The acknowledgement is matched to the window entry by sequence
							// number and removed; an unknown number changes nothing, but the
							// connection is still marked active.
							WND_DATA _wnd_data = cc.removeData(_head.getSequence_no());
							if(_wnd_data!=null){
								log.debug("收到response而移除"+_wnd_data);
							}
							cc.setActive(true);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
				}
			}else{
				// receive returned null for the head, so the connection is marked inactive and an
				// IOException is thrown.
				ClientConnection cc=reader.getCc();
				if(cc!=null){
					cc.setActive(false);
				}
				_bRet=false;
				throw new IOException();
			}
			return _bRet;
	}
    
	/**
	 * A clear high bit in the command id marks a request: it gets a new sequence number and goes
	 * into the window; anything else goes to the response queue. Lookup tries type 2 first, then
	 * type 1 for requests or type 0 for responses; the fallback happens only when no type 2 entry
	 * exists, not when it is inactive.
	 */
	public boolean onMsg(SMPPBody msg){
		boolean _bRet = false;
		ClientConnection _cc=null;
		boolean _bContinue=true;
		try
		{
			boolean _isDeliver=false;
			int _cmdtype=msg.getHead().getCommmand_id();
			int _temp=_cmdtype&0x80000000;
			if(_temp==0){//request
				msg.getHead().setSequence_no(getSeqId());
				_isDeliver=true;
			}
			if(_bContinue&&msg.getUser()!=null){
				_cc=clientMap.get(new ClientIdent(msg.getUser(),2));
				if(_cc==null){
					if(_isDeliver){
						_cc=clientMap.get(new ClientIdent(msg.getUser(),1));
					}else{
						_cc=clientMap.get(new ClientIdent(msg.getUser(),0));
					}
				}
				if(_cc!=null&&_cc.isActive()){
					if (_isDeliver) {
						// addData's result is not checked here, so true is returned once the
						// message is handed over.
						_cc.addData(msg);
					} else {
						_cc.getMsgQueue().put(msg);
					}
					_bRet=true;
		    	}
			}
		} catch (Exception ex)
		{
			log.error("",ex);
		} finally
		{
			if(!_bRet){
				log.debug("put to send queue failed:"+msg+",clientconnection="+_cc);
			}else{
				// _cc is non-null here because success requires a found connection.
				log.debug("put to send queue success:"+msg+",clientconnection="+_cc.getContype());
			}
		}
		return _bRet;
	}
	/**
	 * Routes like onMsg(SMPPBody), but a request's success is whatever addData returns within
	 * msecs.
	 */
	public boolean onMsg(SMPPBody msg,long msecs){
		boolean _bRet = false;
		ClientConnection _cc=null;
		boolean _bContinue=true;
		try
		{
			boolean _isDeliver=false;
			int _cmdtype=msg.getHead().getCommmand_id();
			int _temp=_cmdtype&0x80000000;
			if(_temp==0){//request
				msg.getHead().setSequence_no(getSeqId());
				_isDeliver=true;
			}
			if(_bContinue&&msg.getUser()!=null){
				_cc=clientMap.get(new ClientIdent(msg.getUser(),2));
				if(_cc==null){
					if(_isDeliver){
						_cc=clientMap.get(new ClientIdent(msg.getUser(),1));
					}else{
						_cc=clientMap.get(new ClientIdent(msg.getUser(),0));
					}
				}
				if(_cc!=null&&_cc.isActive()){
					if(_isDeliver){
						_bRet=_cc.addData(msg,msecs);
					}else{
						_cc.getMsgQueue().put(msg);
						_bRet=true;
					}
				}
			}
		} catch (Exception ex)
		{
			log.error("",ex);
		} finally
		{
			if(!_bRet){
				log.debug("put to send queue failed:"+msg+",clientconnection="+_cc);
			}else{
				log.debug("put to send queue success:"+msg+",clientconnection="+_cc);
			}
		}
		return _bRet;
	}
}
