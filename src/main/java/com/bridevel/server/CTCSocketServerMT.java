/*
 * Runs a single socket server that reads framed client requests: a fixed 100-byte header, then a
 * body of the length the header states. It dispatches each request by message type: login, logout,
 * SMS or MMS submit, report query, active test and acknowledgements. Logged-in sessions live in
 * clientMap, keyed by user and login type. Each ClientConnection holds a response queue and a send
 * window of messages awaiting acknowledgement. Outbound messages enter through onMsg, beforeRead's
 * scans add OP_WRITE to sessions with pending data, and onWrite drains them through sendMsg in
 * batches of up to 16. registeForwardManager must be called before any login with a nonzero type,
 * any logout of a bound session or any bad header, because those paths call forwardManager
 * directly.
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

/**
 * socket Server服务端
 * 
 * 向客户端接收和发送数据
 */
public class CTCSocketServerMT extends TServer implements MsgCallback {
	private static final Logger logger = Logger.getLogger(CTCSocketServerMT.class);	

	/**
	 * One entry per user and login type. Entries stay after a client goes inactive until
	 * removeClient, a fourth repeated login, the iterator cleanup in the scans or stopRun removes
	 * them.
	 */
	private Map<ClientIdent, ClientConnection> clientMap=new ConcurrentHashMap<ClientIdent, ClientConnection>(100);
	/**
	 * Only AddAuth writes here and stopRun clears it; login decisions go through the registered
	 * MsgChannel instead.
	 */
	private Map<String, String> clientAuthMap=new HashMap<String, String>();
	/**
	 * The attachment file name is appended to this prefix directly, so the value needs a trailing
	 * separator.
	 */
	private String attachFolder="/";

	/**
	 * Created lazily by the getInstance overloads; once it is set, later port arguments are
	 * ignored unless bReset is true.
	 */
	private static CTCSocketServerMT  instance=null;
	private MsgChannel chan=null;
	/**
	 * Supplies the sequence numbers stamped on outbound messages with a positive type in onMsg.
	 */
	private IDGenerator idGen=new SynMemIDGenerator();
	private IForwardManager forwardManager=null;
	
	private CTCSocketServerMT(int inListenPort)
	{
		super();
		super.setPort(inListenPort);
	}

	/**
	 * The port is used only when no instance exists yet.
	 */
	public static CTCSocketServerMT getInstance(int port)
	{
		if(instance==null)
			instance=new CTCSocketServerMT(port);
		return instance;
	}
	
	public static CTCSocketServerMT getInstance()
	{
		// Uses port 28010 only if this overload creates the instance.
		if(instance==null)
			instance=new CTCSocketServerMT(28010);
		return instance;
	}	
	
	public String getTaskName() 
	{
		return " CtcSocketServerMT ";
	}

	public static CTCSocketServerMT getInstance(int port, boolean bReset)
	{
		// Dropping the reference does not stop the old server or clear its maps.
		if(bReset)
			instance=null;
		
		if(instance==null)
			instance=new CTCSocketServerMT(port);
		
		return instance;
	}	
	
	
	public void startRun()
	{
		try
		{
			this.start();
		}
		catch(Exception ex)
		{
			// The failure is only logged, so the caller cannot tell from this method whether the
			// server started.
			logger.error(getTaskName()+"启动失败", ex);
		}
	}
	
	public void stopRun()
	{
		this.stop();
		// Both maps are cleared after stopping, so a restarted server needs fresh logins and
		// AddAuth calls.
		clientMap.clear();
		clientAuthMap.clear();
	}
	

	/**
	 * 注册消息管道到服务中
	 * @param chan
	 * @return
	 */
	public boolean registerChan(MsgChannel chan)
	{
		// Replaces any earlier channel; always returns true.
		this.chan=chan;
		return true;
	}
	
	/**
	 * 注销消息管道
	 * @param chan
	 * @return
	 */
	public boolean unregisterChan(MsgChannel chan)
	{
		// Ignores its argument and clears whatever channel is set. Afterwards logins end with
		// OTHERERR and submits are dropped without any response.
		this.chan=null;
		return true;
	}

	public void registeForwardManager(IForwardManager forwardManager) {
		this.forwardManager=forwardManager;
	}

	/**
	 * 增加用户认证信息，允许上注册以及查询的用户
	 * @param inUser 用户名
	 * @param inPass 用户密码
	 * @return
	 */
	public boolean AddAuth(String inUser,String inPass)
	{
		boolean _bRet=false;
		// A null or empty user or password is rejected with false.
		if(inUser==null ||inUser.length()<=0 || inPass ==null ||inPass.length()<=0)
			return _bRet;
		// A repeated user name replaces its earlier password.
		if(clientAuthMap.get(inUser)!=null)
			clientAuthMap.remove(inUser);
		clientAuthMap.put(inUser, inPass);
		_bRet=true;
		return _bRet;			
	}
	
	
	public MsgChannel getChan() {
		return chan;
	}

	/**
	 * 扫描客户端发送消息队列，获取响应数据，并设置可写
	 */
	protected void scanClientSendQueue()
	{
		logger.debug("scanClientSendQueue:start");
		ClientConnection _cc=null;
		Iterator<ClientConnection> _it=clientMap.values().iterator();
		while(_it.hasNext())
		{
			try
			{
				_cc=_it.next();
				//未在发送，或发送已超过1分钟（视为该连接有问题）时才处理
				if(_cc.isActive() && (!_cc.isDowriting() || (System.currentTimeMillis()-_cc.getWritingTimeMillions())>60*1000))
				{
					// A connection is considered when not writing, or when its write flag is older
					// than 60,000 ms; a flag set at t and still set at t+61 s counts as stuck.
					// OP_WRITE is added only when the response queue or the window has something
					// pending.
					if(_cc.getMsgQueue().size()>0 ||_cc.hasWaitSend())
					{
						logger.debug(_cc);
						// A null key means the channel is not registered with this selector, so
						// the session is marked inactive instead.
						SelectionKey _skey=_cc.getConn().keyFor(selector);
						if(_skey!=null)
						{
							int _resumeOp=_skey.interestOps();
							_resumeOp=_resumeOp | SelectionKey.OP_WRITE;
							_skey.interestOps(_resumeOp);
						}
						else
						{
							logger.info("scanClientSendQueue: setActive false:"+_cc);
							_cc.setActive(false);
						}
					}
					// Reset for every considered connection, even with nothing to send, so a stale
					// flag cannot block later scans.
					_cc.setDowriting(false);
				}
			}
			catch(NullPointerException ex)
			{
				logger.error(ex);
				// Any null dereference while handling a connection marks that connection inactive.
				if(_cc!=null)
				{
					logger.info("catch NullPointerException scanClientSendQueue: setActive false:"+_cc);
					_cc.setActive(false);
				}
			}
			catch(Exception ex)
			{
				logger.error(ex.getMessage(),ex);
			}
			finally
			{
				if(_cc==null)
					_it.remove();
			}
		}
		logger.debug("scanClientSendQueue:end");
	}
	
	/**
	 * 扫描客户端的发送窗口，获取没有响应的数据，并设置可写
	 */
	protected void scanClientSendWnd()
	{
		logger.debug("scanClientSendWnd:start");
		try
		{
			
			ClientConnection _cc=null;
			Iterator<ClientConnection> _it=clientMap.values().iterator();
			while(_it.hasNext())
			{
				try
				{
					_cc=_it.next();
					// Each active window is scanned at most once per 2000 ms. The timestamp is
					// updated after the scan, so the throttle is per connection.
					if(_cc.isActive() && System.currentTimeMillis()-_cc.getScantime()>2000)
					{
						_cc.scanTimeoutWaitSend();
						_cc.setScantime(System.currentTimeMillis());
					}
				}
				catch(Exception ex)
				{
					logger.error(ex.getMessage(),ex);
				}
				finally
				{
					if(_cc==null)
						_it.remove();
				}
			}
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(),ex);
		}
		logger.debug("scanClientSendWnd:end");
	}	

	protected void beforeRead()
	{
		// The window scan runs first, so its changes are seen by the queue scan's hasWaitSend
		// check in the same pass.
		scanClientSendWnd();
		scanClientSendQueue();
	}
	
	
	/**
	 * 处理客户端socket请求，接收请求数据，并发送或排队响应
	 * @param key
	 * @throws Exception 
	 */
	public boolean onRead(SelectionKey key) throws Exception
	{
		CTCHead _ctcHead=new CTCHead();
		CTCLogin _ctcLogin=null;
		CTCSubmitSMS _ctcSubmitSMS=null;
		CTCQueryReport _ctcQueryReport=null;
		CTCSubmitMMS _ctcSubmitMMS=null;
		boolean _bRet=true;
		SocketChannel client = (SocketChannel)key.channel();	
		
		// The per-key reader carries the ClientConnection bound at login. Every later request on
		// this socket finds its session through getCc.
		ObjectReader reader=(ObjectReader)key.attachment();
		if(reader==null)
		{
			reader= new ObjectReader();
			key.attach(reader);
		}		
		
		
		// A null header read ends the request with false.
		ByteBuffer _bbHead = receive(client,100);
		if(_bbHead!=null)
		{
			String _strHead = new String(_bbHead.array(), _ctcHead.getCharset());
			logger.info("接收Head："+_strHead);
			if(_ctcHead.unPack(_strHead))
			{
				int _msgtype=_ctcHead.getMsgType();
				int _bodylen=_ctcHead.getLen();
				long _seqId=_ctcHead.getSeqId();
				//获取包体信息
				String _strBody="";
				ByteBuffer _bbBody=null;
				boolean _bProper=true;
				// If a nonzero body cannot be read, _bProper becomes false and no handler runs,
				// but the method still returns true.
				if(_bodylen>0)
				{
					_bbBody = receive(client,_bodylen);//收封文件在body部份不包括文件内容
					if(_bbBody!=null)
					{
						_strBody = new String(_bbBody.array(), _ctcHead.getCharset());
						//登录包体含密码，不记录
						if(_msgtype!=1)
							logger.info("接收Body："+_strBody);
					}
					else
						_bProper=false;
				}
				
				//处理请求
				if(_bProper)
				{
					if(_msgtype==1)//login req
					{
						logger.info("处理login请求.....");
						CTCLoginResp _loginResp=new CTCLoginResp();
						_ctcLogin=new CTCLogin();
						// Stays OTHERERR when the body does not unpack or no channel is
						// registered.
						MsgChannel.AuthStatuses _status=MsgChannel.AuthStatuses.OTHERERR;
						if(_ctcLogin.unPack(_strBody))
						{
							logger.info("for test: username="+_ctcLogin.getUser()+";"+"type="+_ctcLogin.getLogintype());
							if(getChan()!=null)
								_status=getChan().authentication(_ctcLogin.getUser(), _ctcLogin.getPass(),client.socket().getInetAddress().getHostAddress());
							if(_status==MsgChannel.AuthStatuses.SUCCESS)
							{
								ClientIdent _cId=new ClientIdent(_ctcLogin.getUser(),_ctcLogin.getLogintype());
								//如果客户端是2次登入，则认为是非正常断开，需要等待超时才清空并处理后续请求
								ClientConnection conn2=clientMap.get(_cId);
								if(conn2!=null && conn2.isActive())
								{
									// When an active session already exists, the first three
									// repeat logins get AlreadyLogin and raise the count
									// (0→1→2→3). The fourth, seeing 3, closes the old socket and
									// removes the entry, so the status stays SUCCESS.
									if(conn2.getReconnCnt()<3)
									{
										_status=MsgChannel.AuthStatuses.AlreadyLogin;
										conn2.addReconnCnt();
									}
									else
									{
										//如果是3次以上登入，则认为是断开并超时了，需要重新登入
										if(conn2.getConn().isOpen())
										conn2.getConn().close();
										clientMap.remove(_cId);
									}
								}
								
							}
						}
						// The wire result code is the enum ordinal, so reordering AuthStatuses
						// changes the codes clients see.
						_loginResp.setResult(_status.ordinal());
						_loginResp.setDepict(_status.toString());
						_loginResp.getHead().setSeqId(_ctcHead.getSeqId());
						// The response is written directly, before the session is registered
						// below.
						sendMsg(key,_loginResp);
						
						if(_status==MsgChannel.AuthStatuses.SUCCESS)
						{
							ClientIdent _cId=new ClientIdent(_ctcLogin.getUser(),_ctcLogin.getLogintype());
							
							// Any entry found here is inactive, because active ones were either
							// refused or removed above. It keeps its queue and window, so pending
							// messages go out on the new socket.
							ClientConnection conn= clientMap.get(_cId);
							if(conn!=null)//该用户名已存在
							{
								conn.setConn(client);
							}
							else//该用户名不存在
							{
								conn=new ClientConnection(_ctcLogin.getUser(), client);
								conn.setContype(_ctcLogin.getLogintype());
								clientMap.put(_cId, conn);
							}
							//下次重用这个连接
							reader.setCc(conn);
								
							conn.setActive(true);
							conn.setActiveTimeMillions(System.currentTimeMillis());
							
							// Sessions with login type 0 are not registered with the forward
							// manager.
							if(_ctcLogin.getLogintype()!=0)
								forwardManager.addClientUser(_ctcLogin.getUser(), "CTC");
						}
						else
							_bRet=false;
					}
					else if(_msgtype==2)//logout req
					{
						logger.info("处理logout请求.....");
						ClientConnection cc= reader.getCc();
						CTCLogoutResp _logoutResp=new CTCLogoutResp();
						_logoutResp.getHead().setSeqId(_ctcHead.getSeqId());
						// The logout response is sent even when no session is bound.
						sendMsg(key,_logoutResp);
						
						if(cc!=null)
						{
							// The entry stays in clientMap, inactive, until removeClient or a
							// later login reuses it.
							cc.setActive(false);
							forwardManager.removeClientUser(cc.getUser(), "CTC");
							_bRet=false;
						}
						
					}
					else if(_msgtype==4)//submitsms
					{
						logger.info("处理SubmitSMS请求.....");
						// Without a bound session the request is ignored and no response is sent.
						ClientConnection cc= reader.getCc();
						if(cc!=null)
						{
							_ctcSubmitSMS=new CTCSubmitSMS();
							if(_ctcSubmitSMS.unPack(_strBody))
							{
								// On success no response is sent here; the user comes from the
								// session, not the body.
								_ctcSubmitSMS.getHead().setSeqId(_ctcHead.getSeqId());
								if(cc!=null)
									_ctcSubmitSMS.setUser(cc.getUser());
								if(getChan()!=null)
								{
									logger.debug("开始submit....");
									getChan().submit(_ctcSubmitSMS);
								}
							}
							else//解析消息体失败
							{
								CTCSubmitSMSResp _resp=new CTCSubmitSMSResp();
								_resp.getHead().setSeqId(_ctcHead.getSeqId());
								// Result 2 marks a body that failed to parse; this response is
								// written directly.
								_resp.setResult(2);
								sendMsg(key,_resp);
							}								
							
							cc.setActive(true);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}						
					}
					else if(_msgtype==9)//状态报告同步请求
					{
						ClientConnection cc= reader.getCc();
						if(cc!=null)
						{
							// The result stays 0 even when no channel is registered to take the
							// query.
							int _nResult=0;
							logger.info("处理状态报告同步请求。。。");
							_ctcQueryReport=new CTCQueryReport();
							if(_ctcQueryReport.unPack(_strBody))
							{
								if(getChan()!=null)
									getChan().queryReport(_ctcQueryReport.getMsgs());
							}
							else
								_nResult=2;
							
							CTCQueryReportResp _resp=new CTCQueryReportResp();
							_resp.getHead().setSeqId(_ctcHead.getSeqId());
							_resp.setResult(_nResult);
							sendMsg(key,_resp);
							
							// Unlike other handlers, only the activity time is refreshed here; the
							// active flag is left as is.
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
					else if(_msgtype==3)//activetest req
					{
						ClientConnection cc= reader.getCc();
						if(cc!=null)
						{
							logger.info("处理ActiveTest请求.....");
							CTCActiveTestResp _resp=new CTCActiveTestResp();
							_resp.getHead().setSeqId(_ctcHead.getSeqId());
							// Queued rather than written directly, so it goes out on a later
							// onWrite once the queue scan adds OP_WRITE.
							cc.getMsgQueue().put(_resp);
							
							cc.setActive(true);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
					else if(_msgtype==-5 || _msgtype==-8 || _msgtype==-6 || _msgtype==-10)//response
					{
						ClientConnection cc= reader.getCc();
						if(cc!=null)
						{
							// Types -5, -8, -6 and -10 are acknowledgements matched to window
							// entries by header seqId. An unmatched seqId is ignored, but activity
							// is still refreshed.
							WND_DATA _wnd_data=cc.removeData(_seqId);
							if(_wnd_data!=null)
							logger.debug("收到response而移除"+_wnd_data);
							
							cc.setActive(true);
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
					else if(_msgtype==7)//submitmms
					{
						logger.info("处理SubmitMMS请求.....");
						ClientConnection cc= reader.getCc();
						if(cc!=null)
						{
							_ctcSubmitMMS=new CTCSubmitMMS();
							if(_ctcSubmitMMS.unPack(_strBody))
							{
								//有附件内容，则先接收保存附件内容,待彩信内容加载完毕才附件内容
								if(_ctcSubmitMMS.getAttachsize()>0 )
								{
									// The attachment bytes follow the body on the socket. They are
									// stored under a random UUID name plus the suffix FileOperate
									// takes from the client's path.
									String _strUUID=UUID.randomUUID().toString();
									FileOperate _fp=new FileOperate();
									String _fileSuffix=_fp.getFileSuffix(_ctcSubmitMMS.getAttachPath());
									String _fileName=_strUUID;
									if(_fileSuffix.length()>0)
									_fileName=_fileName+"."+_fileSuffix;
									if(receive(client,getAttachFolder()+_fileName,_ctcSubmitMMS.getAttachsize())==_ctcSubmitMMS.getAttachsize())
									{
										_ctcSubmitMMS.setAttachPath(getAttachFolder()+_fileName);
										_ctcSubmitMMS.postAttach();
									}
									else
										_ctcSubmitMMS.setAttachPath(null);
								}								
								
								_ctcSubmitMMS.getHead().setSeqId(_ctcHead.getSeqId());
								if(cc!=null)
									_ctcSubmitMMS.setUser(cc.getUser());
									
								if(getChan()!=null)
								{
									getChan().submit(_ctcSubmitMMS);
								}
							}
							else//解析消息体失败
							{
								CTCSubmitMMSResp  _resp=new CTCSubmitMMSResp();
								_resp.getHead().setSeqId(_ctcHead.getSeqId());
								_resp.setResult(2);
								// Unlike the SMS case, the parse-failure response is queued
								// instead of written directly.
								cc.getMsgQueue().put(_resp);
							}								
							
							cc.setActiveTimeMillions(System.currentTimeMillis());
						}
					}
				}
			}
			else
			{
				// An unparseable header marks the bound session inactive and ends the request with
				// false.
				ClientConnection cc= reader.getCc();
				if(cc!=null)
				{
					cc.setActive(false);
					forwardManager.removeClientUser(cc.getUser(), "CTC");
				}		
				_bRet=false;
			}
		}
		else
			_bRet=false;
		
		if(_bRet)
		{
			ClientConnection _cc=reader.getCc();
			if(_cc!=null)
				logger.debug(_cc);
		}
		return _bRet;
	}

	/**
	 * 每批最多发送16条消息，先发送新的响应消息，再发送发送窗口中等待发送的消息
	 */
	public boolean onWrite(SelectionKey key)throws Exception
	{
		boolean _bRet=true;
		ObjectReader reader= (ObjectReader)key.attachment();
		// Expects the key's reader to carry a session; a null getCc result would throw below.
		ClientConnection _cc=reader.getCc();
		
		int _batchSnt=16;
		// The queue phase sends up to 16 messages. A null poll does not use up the batch, and a
		// failed send stops both phases and returns false.
		while(_bRet && _cc.getMsgQueue().size()>0 && _batchSnt>0)
		{
			CTCBody msg=(CTCBody)_cc.getMsgQueue().poll(10);
			if(msg!=null)
			{
				logger.info("writeDataToSocket send response msg start=!");
				if(!sendMsg(key,msg))
				{
					logger.info("下发msg:"+msg+"失败");
					_bRet=false;
				}
				else
					_batchSnt--;
			}
			logger.info("writeDataToSocket send response msg end!");
		}
		
		_batchSnt=16;
		// The window phase sends up to 16 more; with 20 waiting, 16 go now and 4 wait for a later
		// onWrite.
		while (_bRet && _cc.hasWaitSend() && _batchSnt>0)
		{
			WND_DATA wnd_data=_cc.getWaitSend();
			if(wnd_data==null)
				continue; 
			
			CTCBody msg=(CTCBody)wnd_data.data;
			// A zero seqid is filled from the header, so acknowledgements carrying that seqId can
			// match the entry.
			if(wnd_data.seqid==0)
				wnd_data.seqid=msg.getHead().getSeqId();				
			if(sendMsg(key,msg))
			{
				// send is 1 after success and 2 after failure. trys and time are updated either
				// way for the window timeout scan.
				wnd_data.send=1;
				wnd_data.trys++;
				wnd_data.time=System.currentTimeMillis();
				logger.info("下发msg:"+wnd_data.data+"成功");
				_batchSnt--;
			}
			else
			{
				wnd_data.send=2;
				wnd_data.trys++;
				wnd_data.time=System.currentTimeMillis();
				logger.info("下发msg:"+wnd_data.data+"失败");
				break;
			}
		}		
		return _bRet;
	}	
	
	public boolean onMsg(CTCBody msg)
	{
		// Returns true only when the message was placed on an active session's queue or window; a
		// message with no user returns false.
		boolean _bRet=false;
		boolean _bContinue=true;
		ClientConnection _cc=null;
		try
		{
			CTCHead _head=msg.getHead();
			int _msgtype=_head.getMsgType();
			// Only positive types get a new sequence number; others keep the seqId they already
			// carry.
			if(_msgtype>0)
				_head.setSeqId(this.getSeqId());
			if(_msgtype==8)//deliverMMS有附件，需要提前传输附件
			{
				// Type 8 must be a CTCDeliverMMS. If preAttach fails, the message is not
				// delivered.
				CTCDeliverMMS _mms=(CTCDeliverMMS)msg;
				if(_mms.isTransferAttachment())
					if(!_mms.preAttach())
					{
						_bContinue=false;
						logger.debug("mms preAttach failed");
					}
			}
			
			if (_bContinue && msg.getUser() != null) {
				// Login type 2 is tried first, then type 1 for positive message types or type 0
				// otherwise.
				_cc = clientMap.get(new ClientIdent(msg.getUser(), 2));
				if (_cc == null) {
					if (_msgtype > 0)
						_cc = clientMap.get(new ClientIdent(msg.getUser(), 1));
					else
						_cc = clientMap.get(new ClientIdent(msg.getUser(), 0));
				}

				if (_cc != null && _cc.isActive()) {
					if (_msgtype > 0) {
						// Positive types go to the send window and wait for acknowledgement; the
						// rest go to the response queue.
						_cc.addData(msg);
					}
					else
					{
						_cc.getMsgQueue().put(msg);
					}
					_bRet=true;
				}
			}
		}
		catch(Exception ex)
		{
			logger.error("",ex);
		}
		finally
		{
			if(!_bRet)
				logger.debug("put to send queue failed:"+msg+",clientconnection="+_cc);	
			else
				logger.debug("put to send queue success:"+msg+",clientconnection="+_cc);	
		}
		return _bRet;
	}	
	
	public boolean onMsg(CTCBody msg,long msecs)
	{
		boolean _bRet=false;
		boolean _bContinue=true;
		ClientConnection _cc=null;
		try
		{
			CTCHead _head=msg.getHead();
			int _msgtype=_head.getMsgType();
			// The sequence number is used up even when no session is found below.
			if(_msgtype>0)
				_head.setSeqId(this.getSeqId());
			if(_msgtype==8)//deliverMMS有附件，需要提前传输附件
			{
				CTCDeliverMMS _mms=(CTCDeliverMMS)msg;
				if(_mms.isTransferAttachment())
					if(!_mms.preAttach())
					{
						_bContinue=false;
						logger.info("mms preAttach failed");
					}
			}
			
			if (_bContinue && msg.getUser() != null) {
				_cc = clientMap.get(new ClientIdent(msg.getUser(), 2));
				if (_cc == null) {
					// Differs from onMsg: type 5 is looked up under login type 0, like the
					// non-positive types.
					if (_msgtype > 0 && _msgtype != 5)
						_cc = clientMap.get(new ClientIdent(msg.getUser(), 1));
					else
						_cc = clientMap.get(new ClientIdent(msg.getUser(), 0));
				}

				if (_cc != null && _cc.isActive()) {
					if (_msgtype > 0) {
						// The window's own result becomes the return value, so a window that
						// rejects the message within msecs makes this return false.
						_bRet=_cc.addData(msg,msecs);
					}
					else
					{
						_cc.getMsgQueue().put(msg);
						_bRet=true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.error("",ex);
		}
		finally
		{
			if(!_bRet)
				logger.debug("put to send queue failed:"+msg+",clientconnection="+_cc);	
			else
				logger.debug("put to send queue success:"+msg+",clientconnection="+_cc);	
		}
		return _bRet;
	}	
	
	
	public String getAttachFolder() {
		return attachFolder;
	}

	public void setAttachFolder(String attachFolder) {
		this.attachFolder = attachFolder;
	}

	public Map<ClientIdent, ClientConnection> getClientMap() {
		return clientMap;
	}
	
	public boolean closeClient(String username,int conntype) throws IOException
	{
		ClientIdent _ci=new ClientIdent(username, conntype);
		ClientConnection _cc=clientMap.get(_ci);
		// Only active sessions are closed. The entry stays in the map and the forward manager is
		// not told.
		if(_cc!=null && _cc.isActive())
		{
			_cc.setActive(false);
			_cc.getConn().close();
			return true;
		}
		return false;
	}
	
	/**
	 * 移除已注册的及已不活动的客户端
	 * @param username
	 * @param conntype
	 * @return
	 */
	public boolean removeClient(String username,int conntype)
	{
		ClientIdent _ci=new ClientIdent(username, conntype);
		ClientConnection _cc=clientMap.get(_ci);
		// Only inactive entries are removed; for an active one, call closeClient first.
		if(_cc!=null && !_cc.isActive())
		{
			clientMap.remove(_ci);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * 发送消息，若为彩信，需发送彩信附件
	 * @param key
	 * @param msg
	 * @return
	 */
	protected boolean sendMsg(SelectionKey key,CTCBody msg)
	{
		boolean _bRet=false;
		SocketChannel socket= (SocketChannel)key.channel();
		ObjectReader _reader=(ObjectReader)key.attachment();
		try
		{
			if (msg != null)// 有应答信息要发,写到缓冲区
			{
				// 先发送消息头
				int _bodylen = 0;
				int _headLen = 0;
				// The header length is set to the body's byte count in the header charset before
				// packing. Header and body then go out in one buffer; a null body sends the header
				// alone with length 0.
				String _body = msg.pack();
				if (_body != null)
					_bodylen = _body.getBytes(msg.getHead().getCharset()).length;
				msg.getHead().setLen(_bodylen);
				String _headpack = msg.getHead().pack();

				_headLen = _headpack.getBytes(msg.getHead().getCharset()).length;
				byte[] _sendContent=new byte[_headLen+_bodylen];
				System.arraycopy(_headpack.getBytes(msg.getHead().getCharset()), 0, _sendContent, 0, _headLen);
				if(_bodylen>0)
				System.arraycopy(_body.getBytes(msg.getHead().getCharset()), 0, _sendContent, _headLen, _bodylen);

				_bRet=send(socket, _sendContent);
				logger.info("发送消息 by socket="+socket+":"+_headpack+_body+",返回："+_bRet);

				// For an MMS with attachsize above 0, the file follows the packed message. A .zip
				// file is deleted after the send whether or not it succeeded.
				if (_bRet && (msg instanceof CTCMMSBody)) {// 有附件，发送附件
					CTCMMSBody _mmsbody = (CTCMMSBody) msg;

					if (_mmsbody!=null && _mmsbody.getAttachsize()>0) {
						_bRet=send(socket, _mmsbody.getAttachPath(), _mmsbody.getAttachsize());
						File _fl=new File(_mmsbody.getAttachPath());
						if(_fl.isFile() && _mmsbody.getAttachPath().toLowerCase().endsWith(".zip"))
							_fl.delete();						
					}
				}
			}
		}
		catch(IOException ex)
		{
			// Only I/O failures mark the session inactive; other exceptions are logged, and the
			// method returns false.
			ClientConnection _cc=_reader.getCc(); 
			if(_cc!=null)
				_cc.setActive(false);
			logger.error("", ex);
		}
		catch(ClassCastException ex)
		{
			logger.error("", ex);
		}
		catch(Exception ex)
		{
			logger.error("", ex);
		}		
		return _bRet;
	}
	

	/**
	 * 检查用户在线状态
	 * 
	 * @param cc
	 */
	public boolean checkUser(ClientConnection cc) {
		boolean _bRet = false;
		if (cc != null && cc.isActive())// online
		{
			_bRet = true;
		}
		return _bRet;
	}	

	public List<String> getActiveUsers()
	{
		List<String> _list=new ArrayList<String>();
		ClientConnection _cc=null;
		Iterator<ClientConnection> _it=clientMap.values().iterator();
		while(_it.hasNext())
		{
			_cc=_it.next();
			// Lists users on login type 1 or 2 whose window holds fewer than 30 entries and whose
			// session is active.
			if((_cc.getContype()==1 || _cc.getContype()==2) 
					&& _cc.getWndList().size()<30 
					 && checkUser(_cc))
				_list.add(_cc.getUser());
		}
		return _list;
	}
	
	public int getClientFreeWndSize(String user)
	{
		int _nRet=0;
		// Login type 1 is checked before type 2, the reverse of onMsg. The result is WND_SIZE
		// minus the window's current size, or 0 when there is no active session.
		ClientConnection _cc=clientMap.get(new ClientIdent(user, 1));
		if(_cc==null)
			_cc=clientMap.get(new ClientIdent(user, 2));
		if(_cc!=null && _cc.isActive())
			_nRet=ClientConnection.WND_SIZE-_cc.getWndList().size();
		
		return _nRet;
	}
	
	protected int getSeqId()
	{
		return idGen.nextId();
	}
}
