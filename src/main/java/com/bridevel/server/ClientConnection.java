/*
 * Keeps the state of one client connection: its user, socket channel, active and writing flags
 * with timestamps, a reconnect count, and a send window of at most WND_SIZE pending messages. Two
 * semaphores drive the window. wndSemaphore counts free slots: addData takes one, and removeData
 * or the timeout scan's drop of an entry gives it back. waitSendSemaphore counts entries due for
 * sending: addData and scanTimeoutWaitSend release it, and getWaitSend takes it. Every access to
 * wndList inside this class is synchronized on the list itself.
 */
package com.bridevel.server;

import com.bridevel.sync.BoundedLinkedQueue;
import com.bridevel.sync.Semaphore;

import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * client message struct 
 * info manager for every client
 */

public class ClientConnection {

	private final static Logger log = Logger.getLogger(ClientConnection.class);
	
	/**
	 * Caps both the msgQueue capacity and the starting free-slot permits, so at most 60 entries
	 * sit in the window at once.
	 */
	public static final int WND_SIZE=60;
	/**
	 * Milliseconds (180000 = 3 minutes) an entry must wait before it counts as timed out and due
	 * again.
	 */
	public static final int SENT_TIME_OUT = 180000;
	
	private String user;
	private BoundedLinkedQueue msgQueue;
	private SocketChannel conn;
	private boolean active;
	
	private long activeTimeMillions=0;
	
	private int contype = 2;
	
	private boolean dowriting=false;
	private long writingTimeMillions=0;
	
	private List wndList;
	private Semaphore wndSemaphore=null;
	private Semaphore waitSendSemaphore=null;
	
	private long scantime=0;
	
	private int reconnCnt;
	
	public ClientConnection(String inUser, SocketChannel inConn){
		
		this.user=inUser;
		this.conn=inConn;
		this.active=true;
		this.msgQueue=new BoundedLinkedQueue(ClientConnection.WND_SIZE);
		this.wndList=new LinkedList();
		this.wndSemaphore=new Semaphore(ClientConnection.WND_SIZE);
		this.waitSendSemaphore=new Semaphore(0);
	}
	
	/**
	 * Leaves user and conn null and active false, so callers must set them through the setters.
	 */
	public ClientConnection(){
		this.msgQueue=new BoundedLinkedQueue(ClientConnection.WND_SIZE);
		this.wndList=new LinkedList();
		this.wndSemaphore=new Semaphore(ClientConnection.WND_SIZE);
		this.waitSendSemaphore=new Semaphore(0);
	}
	
	@Override
	public String toString(){
		StringBuffer _sb=new StringBuffer();
		_sb.append("ClientConnection:{");
		_sb.append("user="+this.user+",");
		_sb.append("conn="+this.conn+",");
		_sb.append("active="+this.active+",");
		_sb.append("dowriting="+this.dowriting+",");
		_sb.append("msgQueue.size="+this.msgQueue.size()+",");
		_sb.append("wndList.size="+this.wndList.size()+",");
		// Shows current permit counts, which helps to check whether the window slots and send
		// signals still agree with wndList.size.
		_sb.append("wndSemaphore="+this.wndSemaphore.permits()+",");
		_sb.append("waitSendSemaphore="+this.waitSendSemaphore.permits()+",");
		_sb.append("}");
		return _sb.toString();
	}
	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public BoundedLinkedQueue getMsgQueue() {
		return msgQueue;
	}

	public SocketChannel getConn() {
		return conn;
	}

	public void setConn(SocketChannel conn) {
		this.conn = conn;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	
	public long getActiveTimeMillions() {
		return activeTimeMillions;
	}

	public void setActiveTimeMillions(long activeTimeMillions) {
		this.activeTimeMillions = activeTimeMillions;
	}

	public int getContype() {
		return contype;
	}

	public void setContype(int contype) {
		this.contype = contype;
	}

	public boolean isDowriting() {
		return dowriting;
	}

	public void setDowriting(boolean dowriting) {
		this.dowriting = dowriting;
	}

	public long getWritingTimeMillions() {
		return writingTimeMillions;
	}

	public void setWritingTimeMillions(long writingTimeMillions) {
		this.writingTimeMillions = writingTimeMillions;
	}

	/**
	 * Waits at most msec for a free slot and returns false without adding anything if none frees
	 * up. On success the new entry is signalled to getWaitSend through one waitSend permit.
	 */
	public  boolean addData(Object inData,long msec) throws InterruptedException {
		if(this.wndSemaphore.attempt(msec)){
			WND_DATA _wnddata=new WND_DATA(inData);
			synchronized(wndList){
				this.wndList.add(_wnddata);
			}
			log.debug("add msg to window:"+_wnddata);
			this.waitSendSemaphore.release();
			return true;
		}
		return false;
	}
	
	/**
	 * Same as the timed form, but blocks with no time limit until a slot is free.
	 */
	public void addData(Object inData) throws InterruptedException {
		this.wndSemaphore.acquire();
		WND_DATA _wnddata=new WND_DATA(inData);
		synchronized(wndList){
			this.wndList.add(_wnddata);
		}
		log.debug("add msg to window:"+_wnddata);
		this.waitSendSemaphore.release();
	}
	
	//delete a pack
	public WND_DATA removeData(long seqid) {
		
		WND_DATA _retWndData=null,_wnddata=null;
		synchronized(wndList){
			for(int i=0;i<this.wndList.size();i++){
				_wnddata=(WND_DATA)this.wndList.get(i);
				// The slot permit is returned only when a matching seqid is really removed. If
				// nothing matches, the method returns null and the permit counts stay as they
				// were.
				if((_wnddata.seqid == seqid) && (this.wndList.remove(i)!=null)){
					this.wndSemaphore.release();
					_retWndData =_wnddata;
					break;
				}
			}
			return _retWndData;
		}
	}
	
	/**
	 * Only a snapshot: another thread may take the permit before getWaitSend runs.
	 */
	public boolean hasWaitSend(){
		if(this.waitSendSemaphore.permits()>0){
			return true;
		}
		return false;
	}
	
	public WND_DATA getWaitSend() throws InterruptedException {
		WND_DATA _wnddata=null,_retWndData=null;
		// Blocks until a permit exists, then returns the first entry that is either unsent (send
		// 0) or sent (1 or 2) but older than SENT_TIME_OUT with fewer than 3 tries. For example,
		// an entry sent at time T with trys 2 qualifies at T+180001, but not with trys 3. If no
		// entry qualifies, it returns null and the permit is still used up.
		this.waitSendSemaphore.acquire();
		synchronized(wndList){
			for(int i=0;i<this.wndList.size();i++){
				_wnddata = (WND_DATA)this.wndList.get(i);
				if(_wnddata.send==0 || 
						((_wnddata.send==1 || _wnddata.send==2) && 
								((System.currentTimeMillis()-_wnddata.time) > SENT_TIME_OUT && _wnddata.trys<3))){
					_retWndData=_wnddata;
					break;
				}
			}
			return _retWndData;
		}
	}
	
	
	public long getScantime() {
		return scantime;
	}

	public void setScantime(long scantime) {
		this.scantime = scantime;
	}

	/**
	 * Each call releases one send permit for every entry that is past SENT_TIME_OUT and still
	 * retryable. Sent entries that have reached 3 tries are dropped, and their slot is freed
	 * instead.
	 */
	public void scanTimeoutWaitSend() throws InterruptedException {
		WND_DATA _wnddata=null;
		
		synchronized(wndList){
			Iterator _it = this.wndList.iterator();
			while(_it.hasNext()){
				_wnddata = (WND_DATA)_it.next();
				if((_wnddata.send == 1 || _wnddata.send == 2) && ((System.currentTimeMillis()-_wnddata.time)>SENT_TIME_OUT)){
					if(_wnddata.trys<3){
						log.info("scanTimeoutWaitSend:timeout,resend");
						this.waitSendSemaphore.release();
					}
					else{
						//to be canceled
						log.info("scanTimeoutWaitSend:sent 3 times timeout,canceled");
						// Removing through the iterator keeps the ongoing iteration valid.
						_it.remove();
						this.wndSemaphore.release();
					}
					continue;
				}
				
				if(_wnddata.send == 0 && ((System.currentTimeMillis()-_wnddata.time)>SENT_TIME_OUT)){
					this.waitSendSemaphore.release();
				}
			}
		}
	}
	
	/**
	 * Returns the live list. Callers should synchronize on it, and any change made through it
	 * bypasses both semaphores.
	 */
	public List getWndList() {
		return wndList;
	}
	
	
	public int getReconnCnt() {
		return reconnCnt;
	}

	public void addReconnCnt() {
		this.reconnCnt ++;
	}
}
