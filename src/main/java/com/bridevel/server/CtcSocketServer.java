/*
 * Runs a TCP server for a text-framed protocol in which every message is a fixed 100-byte header
 * followed by a body whose byte length the header carries. onRead decodes each inbound message and
 * dispatches on its type: login, logout, SMS or MMS submit, report query, active test, and client
 * responses. Logged-in clients live in clientMap, keyed by user and login type. Outbound messages
 * from the registered MsgChannel enter through onMsg, going either to a plain queue or to a retry
 * window. The beforeRead hook scans the windows for timeouts and arms OP_WRITE wherever data is
 * pending, and onWrite then drains both.
 */
package com.bridevel.server;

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
import com.bridevel.util.SynMemIDGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CtcSocketServer extends TServer implements MsgCallback
{
	private static final Logger log = Logger.getLogger(CtcSocketServer.class);
	/**
	 * Keyed by user plus login type, so one user may hold separate entries per type. Being a
	 * ConcurrentHashMap, its values iterator tolerates removals and puts made while the scans walk
	 * it.
	 */
	private Map<ClientIdent, ClientConnection> clientMap = new ConcurrentHashMap<ClientIdent, ClientConnection>(100);
	/**
	 * User-to-password pairs filled by AddAuth and cleared by stopRun; login checks go through the
	 * channel's authentication instead.
	 */
	private Map clientAuthMap = new HashMap();
	/**
	 * Joined directly to the generated attachment file name with no separator added, so it must
	 * end with its own slash.
	 */
	private String attachFolder ="/";
	
	private static CtcSocketServer instance=null;//the singleton
	private MsgChannel chan = null;
	/**
	 * Source of the sequence ids that getSeqId stamps on outbound messages of positive type.
	 */
	private IDGenerator idGen = new SynMemIDGenerator();

	private CtcSocketServer(int inListenPort)
	{
		super.setPort(inListenPort);
	}

	/**
	 * The port only matters on the call that first creates the instance; later calls return the
	 * existing server whatever port they pass.
	 */
	public static CtcSocketServer getInstance(int port){
		if ( instance == null ){
			instance = new CtcSocketServer( port );
		}
		
		return instance;
	}

	/**
	 * Falls back to port 28010 when no instance exists yet.
	 */
	public static CtcSocketServer getInstance(){
		if ( instance == null ){
			instance = new CtcSocketServer( 28010 );
		}
		
		return instance;
	}

    public String getTaskName(){
        return " CtcSocketServer 2 ";
    }
	/**
	 * get the singleton, making a new object when reset is asked
	 * 
	 * @param port
	 *            int
	 * @param bReset boolean
	 * @return
	 */
	public static CtcSocketServer getInstance(int port, boolean bReset){
		if ( bReset ){
			instance = null;
		}

		if ( instance == null ){
			instance = new CtcSocketServer( port );
		}

		return instance;
	}

	public void startRun(){
		try{
			super.start();
		}
		catch(Exception ex1){
			// Start failures are logged, not rethrown, so callers cannot tell from this method
			// whether the server is running.
			log.error(getTaskName() + "启动失败", ex1);
		}
	}
	
	public void stopRun(){
		super.stop();
		// The maps are cleared after stopping, so a restarted server begins with no logged-in
		// clients.
		clientMap.clear();
		clientAuthMap.clear();
	}

	public boolean registerChan(MsgChannel inChan){
		this.chan = inChan;
		return true;
	}

	/**
	 * Clears whichever channel is set, ignoring the argument.
	 */
	public boolean unregisterChan(MsgChannel inChan){
		this.chan = null;
		return true;
	}
	
	/**
	 * Returns false and changes nothing when the user or password is null or empty; an existing
	 * entry for the user is replaced.
	 */
	public boolean AddAuth(String inUser, String inPass){
		boolean _bRet = false;
		
		if ( inUser != null && inUser.length() > 0 &&
			 inPass != null && inPass.length() > 0 ){
			if ( clientAuthMap.get(inUser) != null ){
				clientAuthMap.remove(inUser);
			}
			clientAuthMap.put(inUser, inPass);
			_bRet = true;
		}
		
		return _bRet;
	}
	
	public MsgChannel getChan(){
		return chan;
	}

	/**
	 * For each active connection that has queued or windowed data, adds OP_WRITE to its selection
	 * key so the selector will call onWrite. A connection flagged as writing is skipped unless the
	 * flag is more than 60000 ms old: one that started writing 61000 ms ago is processed and its
	 * flag cleared.
	 */
	protected void scanClientSendQueue(){
		log.debug( "scanClientSendQueue:start" );

		Iterator _it = clientMap.values().iterator();
		ClientConnection _cc = null;
		SelectionKey _skey = null;
		while (_it.hasNext()){
			try{
				_cc = (ClientConnection) (_it.next());
				if ( !_cc.isActive() ||
					 ( _cc.isDowriting() && 
					 	System.currentTimeMillis() - _cc.getWritingTimeMillions() <= 60000) )
					continue;
				if ( _cc.getMsgQueue().size() > 0 || _cc.hasWaitSend() ){
					log.debug( _cc );
					// keyFor returns null when the channel is not registered with this selector,
					// which is treated as a dead connection.
					_skey = _cc.getConn().keyFor(selector);
					if ( _skey != null ){
						int _resumeOp = _skey.interestOps();
						_resumeOp = _resumeOp | SelectionKey.OP_WRITE;
						_skey.interestOps(_resumeOp);
					}else{
						log.info( "scanClientSendQueue: setActive false:" + _cc );
						_cc.setActive(false);
					}
				}
				// The writing flag is cleared for every processed connection, whether or not
				// anything was pending.
				_cc.setDowriting(false);
			}catch (NullPointerException ex){
				log.error(ex);
				if ( _cc != null ){
					log.info( "catch NullPointerException scanClientSendQueue: setActive false:" + _cc );
					_cc.setActive(false);
				}
			}catch (Exception ex){
				log.error(ex);
			}finally {
				if ( _cc == null )
					_it.remove();
			}
		}
		log.debug( "scanClientSendQueue:end" );
	}

	/**
	 * Calls scanTimeoutWaitSend on each active connection at most once per 2000 ms; one last
	 * scanned 1500 ms ago is skipped in this pass.
	 */
	protected void scanClientSendWnd(){
		log.debug( "scanClientSendWnd:start" );
		try{
			Iterator _it = clientMap.values().iterator();
			ClientConnection _cc = null;

			while (_it.hasNext()){
				try{
					_cc = (ClientConnection) (_it.next());
					if ( !_cc.isActive() )
						continue;
	
					if ( (System.currentTimeMillis() - _cc.getScantime()) <= 2000 )
						continue;
	
					_cc.scanTimeoutWaitSend();
					_cc.setScantime(System.currentTimeMillis());
				}catch (Exception ex){
					log.error(ex);
				}finally {
					if ( _cc == null )
						_it.remove();
				}
			}
		}catch (Exception ex){
			log.error(ex);
		}
		log.debug( "scanClientSendWnd:end" );
	}
	
	protected void beforeRead(){
		// The window scan runs first, so hasWaitSend in the queue scan sees the window as the
		// timeout pass leaves it.
		scanClientSendWnd();
		scanClientSendQueue();
	}

	/**
	 * @param key SelectionKey
	 * @throws Exception
	 * @return boolean
	 */
	public boolean onWrite(SelectionKey key) throws Exception {
		boolean _bRet = true;
		ObjectReader reader = (ObjectReader) key.attachment();

		ClientConnection _cc = reader.getCc();

		int _batchSnt = 16;
		while ( _bRet && _cc.getMsgQueue().size() > 0 && _batchSnt > 0){
			// A null poll does not use up the batch count; the loop re-checks the queue size.
			CTCBody msg = (CTCBody) _cc.getMsgQueue().poll(10);
			if ( msg != null ){
				log.info("writeDataToSocket send response msg start=!");
				if ( sendMsg(key, msg) == false ){
					_bRet = false;
					log.info("下发msg:" + msg + "失败");
				}else{
					--_batchSnt;
				}
			}
			log.info("writeDataToSocket send response msg end!");
		}

		// 发送等待窗口中的消息
		_batchSnt = 16;
		while( _bRet && _cc.hasWaitSend() && (_batchSnt>0) ){
			WND_DATA wnd_data = _cc.getWaitSend();
			if ( wnd_data == null )
				continue;

			CTCBody msg = (CTCBody) wnd_data.data;
			// A zero seqid means none has been recorded yet. The header's id is copied in so the
			// client's response can later remove this entry through removeData.
			if ( wnd_data.seqid == 0L ){
				wnd_data.seqid = msg.getHead().getSeqId();
			}
			if ( sendMsg(key, msg) ){
				// send=1 marks delivery; trys counts attempts and time stamps the latest one for
				// the timeout scan.
				wnd_data.send = 1;
				wnd_data.trys += 1;
				wnd_data.time = System.currentTimeMillis();
				log.info("下发msg:" + wnd_data.data + "成功");
				--_batchSnt;
			}else { //发送出错，停止本轮发送
				// send=2 marks a failed attempt; the entry stays in the window.
				wnd_data.send = 2;
				wnd_data.trys += 1;
				wnd_data.time = System.currentTimeMillis();
				log.info("下发msg:" + wnd_data.data + "失败");
				break;
			}
			
		}
		return _bRet;
	}

	/**
	 * @param key SelectionKey
	 * @throws Exception
	 * @return boolean
	 */
	public boolean onRead(SelectionKey key) throws Exception {
		CTCHead _ctcHead = new CTCHead();

		CTCLogin _ctcLogin = null;
		CTCSubmitSMS _ctcSubmitSMS = null;
		CTCQueryReport _ctcQueryReport = null;
		CTCSubmitMMS _ctcSubmitMMS = null;
		boolean _bRet = true;

		SocketChannel client = (SocketChannel) key.channel();
		ObjectReader reader = (ObjectReader) key.attachment();
		if ( reader == null ){
			reader = new ObjectReader();
			key.attach(reader);
		}
		ByteBuffer _bbHead = this.receive(client, 100);

		if ( _bbHead != null ){
			String _strHead = new String(_bbHead.array(), _ctcHead.getCharset());
			log.info("接收Head：" + _strHead);
			if ( _ctcHead.unPack(_strHead) ){
				int _msgtype = _ctcHead.getMsgType();
				int _bodylen = _ctcHead.getLen();
				long _seqId = _ctcHead.getSeqId();

				ByteBuffer _bbBody = null;
				String _strBody = "";
                boolean _bProper=true; 

				if ( _bodylen > 0 ){
					_bbBody = this.receive(client, _bodylen);
					if ( _bbBody != null ){
						_strBody = new String(_bbBody.array(), _ctcHead
								.getCharset());
						// login body carries the password, keep it out of the log
						if ( _msgtype != 1 )
	                        log.info("接收Body：" + _strBody);
					}else{
						// On a short body read the message is dropped but the result stays true.
						_bProper=false;
					}
				}

				if (_bProper){
					if (_msgtype == 1){
						log.info("处理login请求.....");
						CTCLoginResp _loginResp = new CTCLoginResp();
						
						_ctcLogin = new CTCLogin();
						// OTHERERR stays in place when the body does not parse or no channel is
						// registered.
						MsgChannel.AuthStatuses _status = MsgChannel.AuthStatuses.OTHERERR;
						if (_ctcLogin.unPack(_strBody)){
							log.info("for test: username=" + _ctcLogin.getUser()
									+ ";" + "type=" + _ctcLogin.getLogintype());

							if (getChan() != null)
								_status = getChan().authentication(_ctcLogin.getUser(), _ctcLogin.getPass(),
										client.socket().getInetAddress().getHostAddress());
							
							if (_status == MsgChannel.AuthStatuses.SUCCESS){
								// A duplicate login against an active entry is answered
								// AlreadyLogin while that entry's reconnect count is 0, 1 or 2,
								// and the count is incremented each time. At count 3 the old
								// channel is closed and the entry removed, so this login succeeds
								// with a new connection.
								ClientIdent _cId = new ClientIdent(_ctcLogin.getUser(), _ctcLogin.getLogintype());
								ClientConnection conn2 = clientMap.get(_cId);
								if ( conn2 != null ){
									if ( conn2.isActive() == true ){
										if ( conn2.getReconnCnt() < 3 ){
											_status=MsgChannel.AuthStatuses.AlreadyLogin;
											conn2.addReconnCnt();
										}else{
											if ( conn2.getConn().isOpen() ){
												conn2.getConn().close();
											}
											clientMap.remove(_cId);
										}
									}
								}
							}
						}
						// The result is the enum ordinal, so reordering AuthStatuses changes the
						// values sent to clients.
						_loginResp.setResult(_status.ordinal());
						_loginResp.setDepict(_status.toString());
						_loginResp.getHead().setSeqId(_ctcHead.getSeqId());
						// Sent straight to the socket rather than queued, because on failure no
						// connection object exists to queue on.
						sendMsg(key, _loginResp);

						if (_status == MsgChannel.AuthStatuses.SUCCESS){
							ClientIdent _cId = new ClientIdent(_ctcLogin.getUser(), _ctcLogin.getLogintype());
							ClientConnection conn = clientMap.get(_cId);
							
							// A surviving entry keeps its queue and window and only has its
							// channel swapped.
							if( conn != null ){
								conn.setConn(client);
							}else{
								conn = new ClientConnection(_ctcLogin.getUser(), client );
								conn.setContype( _ctcLogin.getLogintype() );
								clientMap.put(_cId, conn);								
							}
							// Binds this key to the connection; every later message on the key
							// finds its client through reader.getCc().
							reader.setCc(conn);
							conn.setActive(true);
							conn.setActiveTimeMillions(System.currentTimeMillis());
						}else{
							_bRet = false;
						}
							
					} else if (_msgtype == 2){
						log.info("处理logout请求.....");
						ClientConnection cc = reader.getCc();
						
						
						CTCLogoutResp _logoutResp = new CTCLogoutResp();
						_logoutResp.getHead().setSeqId(_ctcHead.getSeqId());
						sendMsg(key, _logoutResp);
						if (cc != null){
							cc.setActive(false);
							_bRet = false;
						}
					}else if (_msgtype == 4){
						log.info("处理SubmitSMS请求.....");
						ClientConnection cc = reader.getCc();
						if ( cc != null ){
							_ctcSubmitSMS = new CTCSubmitSMS();
							if (_ctcSubmitSMS.unPack(_strBody)){
								_ctcSubmitSMS.getHead().setSeqId(_ctcHead.getSeqId());
								if ( cc != null )
									_ctcSubmitSMS.setUser(cc.getUser());
								if (getChan() != null){
									log.debug("开始submit....");
									getChan().submit(_ctcSubmitSMS);
								}
							}else{
								CTCSubmitSMSResp _resp = new CTCSubmitSMSResp();
								_resp.getHead().setSeqId(_ctcHead.getSeqId());
								_resp.setResult(2);
								sendMsg(key, _resp);
							}
							
							cc.setActive(true);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}else if (_msgtype == 9){
						ClientConnection cc = reader.getCc();
						if ( cc != null ){
							int _nResult = 0;
                            log.info("处理状态报告同步请求。。。");
                            _ctcQueryReport = new CTCQueryReport();
							if (_ctcQueryReport.unPack(_strBody)){
								if ( getChan() != null ){
									getChan().queryReport(_ctcQueryReport.getMsgs());
								}                            	
                            }else{
                            	_nResult = 2;
                            }
							
							CTCQueryReportResp _resp = new CTCQueryReportResp();
							_resp.getHead().setSeqId(_ctcHead.getSeqId());
							_resp.setResult(_nResult);
							sendMsg(key, _resp);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}else if (_msgtype == 3){
						ClientConnection cc = reader.getCc();
						if ( cc != null ){
							log.info("处理ActiveTest请求.....");
	                        CTCActiveTestResp _resp=new CTCActiveTestResp();
	                        _resp.getHead().setSeqId(_ctcHead.getSeqId());
	                        // Queued instead of sent, so the reply goes out in the next onWrite.
	                        cc.getMsgQueue().put(_resp);
	                        cc.setActive(true);
	                        cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}else if (_msgtype == 7){
						log.info("处理SubmitMMS请求.....");
						ClientConnection cc = reader.getCc();
						if ( cc != null ){
							_ctcSubmitMMS = new CTCSubmitMMS();
							if (_ctcSubmitMMS.unPack(_strBody)){							
								if(_ctcSubmitMMS.getAttachsize()>0){
									String _strUUID = UUID.randomUUID().toString();
									FileOperate _fp = new FileOperate();
									String _fileSuffix = _fp.getFileSuffix(_ctcSubmitMMS.getAttachPath());
									String _fileName = _strUUID;
									if (_fileSuffix.length() > 0) {
										_fileName = _fileName + "." + _fileSuffix;
									}
									if (receive(client, this.getAttachFolder() + _fileName,_ctcSubmitMMS.getAttachsize()) == _ctcSubmitMMS.getAttachsize()){
										_ctcSubmitMMS.setAttachPath( this.getAttachFolder() + _fileName );
										_ctcSubmitMMS.postAttach();
									}else{
										_ctcSubmitMMS.setAttachPath(null);
									}
								}
								
								_ctcSubmitMMS.getHead().setSeqId(_ctcHead.getSeqId());
								if ( cc != null )
									_ctcSubmitMMS.setUser(cc.getUser());
								if (getChan() != null){
									getChan().submit(_ctcSubmitMMS);
								}
							}else{
								CTCSubmitMMSResp _resp = new CTCSubmitMMSResp();
								_resp.getHead().setSeqId(_ctcHead.getSeqId());
								_resp.setResult(2);
								// On a parse failure the result-2 reply is queued rather than sent
								// directly.
								cc.getMsgQueue().put(_resp);
							}
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}else if ( _msgtype == -5 ||
							   _msgtype == -8 ||
							   _msgtype == -6 ||
							   _msgtype == -10 ){
						ClientConnection cc = reader.getCc();
						if ( cc != null ){
							WND_DATA _wnd_data = cc.removeData(_seqId);
							if ( _wnd_data != null ){
								log.debug("收到response而移除" + _wnd_data );
							}
							
							cc.setActive(true);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
				}
			}else{
				// An unparsable header marks the bound connection inactive and ends with false.
				ClientConnection cc = reader.getCc();
				if(cc != null)
                    cc.setActive(false);				
				_bRet = false;
			}
		}else{
			// No header bytes gives false without touching connection state.
			_bRet = false;
		}
		
		if ( _bRet == true ){
			ClientConnection _cc = reader.getCc();
			if ( _cc != null )
				log.debug(_cc);
		}
		return _bRet;
	}

	
	public String getAttachFolder() {
		return attachFolder;
	}
	
	public void setAttachFolder(String attachFolder) {
		this.attachFolder = attachFolder;
	}
	
	public Map getClientMap(){
		// Returns the live map itself, so callers' changes affect the server.
		return clientMap;
	}
	
	
	/**
	 * Acts only on an active entry. It is marked inactive and its channel closed, but the entry
	 * stays in the map.
	 */
	public boolean closeClient(String username, int conntype) throws IOException {
		ClientIdent _ci = new ClientIdent(username, conntype);
		ClientConnection _cc = clientMap.get(_ci);
		if ( _cc != null && _cc.isActive() ){
			_cc.setActive(false);
			_cc.getConn().close();
			return true;
		}
		return false;
	}

	/**
	 * Removes only an inactive entry, so closeClient must come first for a live client.
	 */
	public boolean removeClient(String username, int conntype){
		ClientIdent _ci = new ClientIdent(username, conntype);
		ClientConnection _cc = clientMap.get(_ci);
		if ( _cc != null && !_cc.isActive() ){
			clientMap.remove(_ci);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Packs the body and writes its byte length in the header charset into the header, then sends
	 * header plus body as one array. A header of H bytes with a 20-byte body makes an H+20 byte
	 * frame whose length field holds 20. An IOException marks the connection inactive; every
	 * failure returns false.
	 */
	protected boolean sendMsg(SelectionKey key, CTCBody msg){
		boolean _bRet = false;
		SocketChannel socket = (SocketChannel) key.channel();
		ObjectReader _reader = (ObjectReader) key.attachment();
		try{
			if (msg != null){
				int _bodylen = 0;
				int _headLen = 0;

				String _body = msg.pack();

				if (_body != null){
					_bodylen = _body.getBytes(msg.getHead().getCharset()).length;
				}
				msg.getHead().setLen(_bodylen);
				String _headpack = msg.getHead().pack();
				_headLen = _headpack.getBytes(msg.getHead().getCharset()).length;

				byte[] _sendContent = new byte[_headLen + _bodylen];
				System.arraycopy(_headpack.getBytes(), 0, _sendContent, 0,
						_headLen);

				if (_bodylen > 0){
					System.arraycopy(_body.getBytes(msg.getHead().getCharset()),
									 0, _sendContent, _headLen, _bodylen);
				}
				_bRet = send(socket, _sendContent);
                log.info("发送消息 by socket=" + socket +":" + _headpack + _body + ",返回：" + _bRet);
                if ( _bRet && ( msg instanceof CTCMMSBody ) ){
                	CTCMMSBody _mmsbody = (CTCMMSBody)msg;
                	if ( _mmsbody != null && _mmsbody.getAttachsize() > 0 ){
                		// For MMS bodies the attachment file is streamed after the frame, and its
                		// result replaces the frame's.
                		_bRet = send(socket, _mmsbody.getAttachPath(), _mmsbody.getAttachsize());
                		File _fl = new File(_mmsbody.getAttachPath());
						if (_fl.isFile()) {
							// A .zip attachment is deleted once the frame was sent, even if the
							// file send failed.
							if ( _mmsbody.getAttachPath().toLowerCase()
									.endsWith(".zip") ) {
								_fl.delete();
							}
						}
                	}
                }
			}
		} catch( IOException ex){ //socket出错，记录并将当前连接置为不活动
			ClientConnection _cc = _reader.getCc();
			if ( _cc != null ){
				_cc.setActive(false);
			}
			log.error(ex);
		}catch( ClassCastException ex){
			log.error(ex);
		}
		catch( Exception ex) {
			log.error("" , ex);
		}
		return _bRet;
	}
	
	public boolean checkUser(ClientConnection cc){
		boolean _bRet= false;
		if ( cc !=null && cc.isActive() == true ){
			_bRet = true;
		}
		return _bRet;
	}
	
	/**
	 * Lists users on login type 1 or 2 that are active and have fewer than 30 window entries. A
	 * user qualifying under both types appears twice.
	 */
	public List getActiveUsers(){
		ArrayList _list = new ArrayList();
		Iterator _it = clientMap.values().iterator();
		while( _it.hasNext()){
			ClientConnection _cc = (ClientConnection) _it.next();
			if ( !(_cc.getContype()==1 || _cc.getContype()==2 ) )
				continue;
			if ( _cc.getWndList().size() >= 30 )
				continue;
			if ( checkUser(_cc) )
				_list.add(_cc.getUser());
		}
		return _list;
	}
	
	/**
	 * Looks up type 1 first and tries type 2 only when no type-1 entry exists, so an inactive
	 * type-1 entry yields 0. The result is WND_SIZE minus the current window length.
	 */
	public int getClientFreeWndSize(String user){
		int _nRet = 0;
		ClientConnection _cc = clientMap.get(new ClientIdent(user,1));
		if ( _cc == null )
			_cc = clientMap.get(new ClientIdent(user,2));
		if ( _cc != null && _cc.isActive() == true ){
			_nRet = ClientConnection.WND_SIZE - _cc.getWndList().size();
		}
		return _nRet;
	}
	
	protected int getSeqId(){
		return idGen.nextId();
	}
	
	/**
	 * Messages of positive type get a fresh seq id, overwriting any existing one even if delivery
	 * then fails. The target is the type-2 entry, else type 1 for positive types or type 0
	 * otherwise. Positive types go into the window through addData, the rest into the plain queue.
	 * Returns false when there is no user, no active connection, a failed preAttach, or any
	 * exception.
	 */
	public boolean onMsg(CTCBody msg){
		boolean _bRet = false;
		boolean _bContinue = true;
        ClientConnection _cc = null;
        try{
			
			CTCHead _head = msg.getHead();
			int _msgtype = _head.getMsgType();
			
			if ( _msgtype > 0 ){
				_head.setSeqId(getSeqId());
			}
			
			if ( _msgtype == 8 ){
				// Assumes type 8 is a CTCDeliverMMS; a ClassCastException is caught below and
				// gives false.
				CTCDeliverMMS _mms = (CTCDeliverMMS)msg;
				if ( _mms.isTransferAttachment() && !_mms.preAttach() ){
					_bContinue = false;
					log.debug("mms preAttach failed");
				}
			}
			
			if ( !_bContinue || msg.getUser() == null ){
				return _bRet;
			}
			
			_cc = clientMap.get( new ClientIdent(msg.getUser(),2) );
			if ( _cc == null ){
				if ( _msgtype > 0 ){
					_cc = clientMap.get( new ClientIdent(msg.getUser(),1) );
				}else{
					_cc = clientMap.get( new ClientIdent(msg.getUser(),0) );
				}
			}

			if ( _cc == null || !_cc.isActive() ){
				return _bRet;
			}
			
			if ( _msgtype > 0 ){
				_cc.addData( msg );
			}else{
				_cc.getMsgQueue().put( msg );
			}
            _bRet=true;
		}catch( Exception ex){
			log.error("", ex);
		}finally{
			if ( !_bRet ){
			 log.debug( "put to send queue failed:" + msg + ",clientconnection=" + _cc);
			}else{
			 log.debug( "put to send queue success:" + msg + ",clientconnection=" + _cc);
			}
		}
		return _bRet;
	}
	
	/**
	 * Differs from onMsg in two ways: type 5 falls back to the type-0 entry rather than type 1,
	 * and for positive types the result of addData with msecs becomes the return value.
	 */
	public boolean onMsg(CTCBody msg, long msecs){
		boolean _bRet = false;
		boolean _bContinue = true;
        ClientConnection _cc = null;
        try{
			
			CTCHead _head = msg.getHead();
			int _msgtype = _head.getMsgType();
			
			if ( _msgtype > 0 ){
				_head.setSeqId(getSeqId());
			}
			
			if ( _msgtype == 8 ){
				CTCDeliverMMS _mms = (CTCDeliverMMS)msg;
				if ( _mms.isTransferAttachment() && !_mms.preAttach() ){
					_bContinue = false;
					log.info("mms preAttach failed");
				}
			}
			
			if ( !_bContinue || msg.getUser() == null ){
				return _bRet;
			}
			
			_cc = clientMap.get( new ClientIdent(msg.getUser(),2) );
			if ( _cc == null ){
				if ( _msgtype > 0 && _msgtype != 5 ){
					_cc = clientMap.get( new ClientIdent(msg.getUser(),1) );
				}else{
					_cc = clientMap.get( new ClientIdent(msg.getUser(),0) );
				}
			}

			if ( _cc == null || !_cc.isActive() ){
				return _bRet;
			}
			
			if ( _msgtype > 0 ){
				_bRet = _cc.addData( msg, msecs );
			}else{
				_cc.getMsgQueue().put( msg );
				_bRet = true;
			}
		}catch( Exception ex){
			log.error("", ex);
		}finally{
			if ( !_bRet ){
			 log.debug( "put to send queue failed:" + msg + ",clientconnection=" + _cc);
			}else{
			 log.debug( "put to send queue success:" + msg + ",clientconnection=" + _cc);
			}
		}
		return _bRet;
	}
}
