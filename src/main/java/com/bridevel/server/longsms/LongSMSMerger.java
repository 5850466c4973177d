/*
 * Collects the parts of long messages into groups keyed by sender and part total, merges a group
 * into one message as soon as all its parts arrive, and passes it to the registered callback.
 * After start, a background thread scans about every thirty seconds and merges whatever has
 * arrived in groups that are over five minutes old. Adding and scanning both hold the shared
 * list's monitor, so they never run at the same time. Set the callback before parts arrive, or
 * merged messages are dropped.
 */
package com.bridevel.server.longsms;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 长短信合并类
 *
 */
public class LongSMSMerger {
    private static final Logger log = Logger.getLogger(LongSMSMerger.class);
    /**
     * Holds FromAndSMSCount groups that are still waiting for parts.
     */
    protected List longMoSMSList = Collections.synchronizedList(new LinkedList());
    private Thread scanThread = null;
    private LongSMSCBEvent cbevent;
    
    private volatile boolean isQuit = false;

    /**
     * 开始对长短信进行合并
     */
    public void start() {
        setQuit(false);
        scanThread = new Thread(new MergeRunable());
        scanThread.start();
    }

    /**
     * 停止对长短信进行合并
     * @throws InterruptedException 等待扫描线程结束时被中断
     */
    public void stop() throws InterruptedException {
        if (scanThread != null){
            setQuit(true);
            // Waits for the scan loop to notice the flag, which can take about a second or a whole
            // scan.
            scanThread.join();
        }
    }

    public void addMoToLongSMSMap(LongMsg inMsg) {     
      synchronized (longMoSMSList) {
        // If the found group already holds this part's index, the lookup skips it, so a repeated
        // part opens a new group.
        FromAndSMSCount _info = this.getLongSmsArray(inMsg);
               
        if(_info == null){
        	_info = new FromAndSMSCount(inMsg.getFrom(), inMsg.getSum());
        	longMoSMSList.add(_info);
        }
        
        _info.getSmsArray().add(inMsg);
        log.info("将来自" + inMsg.getFrom() + "短信" + inMsg.getIdx() + "/"
				+ inMsg.getSum() + "放入对队列：" + _info.getSmsArray());
    	        
        
		// A group is complete when its size equals the part total; for example, with a total of 3,
		// the third distinct index triggers the merge.
		if (_info.getSmsArray().size() == inMsg.getSum()) {
        	LongMsg _mergedMsg = this.mergeMo(_info.getSmsArray(), inMsg
        			.getSum());
        	// Removing the group before the callback keeps the scanner from merging it again. The
        	// callback runs while the list lock is held.
        	if (longMoSMSList.remove(_info)) {
        		log.info("成功remove了" + _info);
        	}
			
			if(_mergedMsg != null && this.cbevent != null){
				cbevent.onFinished(_mergedMsg);
			}
		}
      }
    }
    
    public FromAndSMSCount getLongSmsArray(LongMsg inMsg){
    	FromAndSMSCount _retInfo = null;
        FromAndSMSCount _fromandcount = null;
        for (Iterator _it = this.longMoSMSList.iterator(); _it.hasNext();) {
        	_fromandcount = (FromAndSMSCount) _it.next();
			// Groups match only on the same sender and the same total.
			if (_fromandcount.getFrom().equals(inMsg.getFrom()) && _fromandcount.getSmscount() == inMsg.getSum()){
				 // 看是否已经有此条短信
				boolean _bHad = false;
				for(Iterator _it2 = _fromandcount.getSmsArray().iterator(); _it2.hasNext();){
					LongMsg _tmpMsg = (LongMsg)_it2.next();
					if(_tmpMsg.getIdx() == inMsg.getIdx()){
						_bHad = true;
						break;
					}
				}
				if(_bHad)
					continue;
				else{
					_retInfo = _fromandcount;
					break;
				}
			}
        }
        
        return _retInfo;
    }

    /**
     * 按序号拼接长短信，并清空待拼接的List
     * @param inList 待拼接的List
     * @param inSmscount 短信总数
     * @return 拼接后的短信，没有可拼接的短信时为null
     */
    public LongMsg mergeMo(List inList, int inSmscount) {
        LongMsg _mergedMsg = null;
        // Tries indexes 1 through the total and takes the first part with each index. Missing
        // indexes are skipped, so parts 1 and 3 of 3 merge without part 2.
        for (int i = 1; i <= inSmscount; i++) {
        	LongMsg _foundMsg = null;
        	for (int j = 0; j < inList.size(); j++) {
        		LongMsg _msg = (LongMsg)inList.get(j);
        		if(_msg == null)
					continue;
        		if (_msg.getIdx() == i) {
        			_foundMsg = _msg;
        			break;
        		}
        	}
        	
        	if (_foundMsg != null){
        		if(_mergedMsg == null){
        			// The first part found becomes the result object and absorbs the later parts
        			// through merge.
        			_mergedMsg = _foundMsg;
        		}
        		else
        			_mergedMsg.merge(_foundMsg);
        	}
        }
        
        // The list is emptied whether or not anything merged.
        inList.clear();

        return _mergedMsg;
    }
    public boolean isQuit() {
		return isQuit;
	}

	public void setQuit(boolean isQuit) {
		this.isQuit = isQuit;
	}
    
	 public class MergeRunable implements Runnable {
	    
		public void run() {
			int _count = 0;
			while (!isQuit()) {
				// 每隔约30秒清扫一次
				if (_count < 30) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// The interrupt is only logged; only the quit flag ends the loop.
						log.error(e);
					}
					_count++;
				} else {
					scanLongSmsList();
					_count = 0;
				}

			}
		}
	}

	/**
	 * 清扫
	 */
	private void scanLongSmsList() {
		FromAndSMSCount _fromandcount = null;
		synchronized (longMoSMSList) {
			for (Iterator _it = this.longMoSMSList.iterator(); _it
					.hasNext();) {
				_fromandcount = (FromAndSMSCount) _it.next();
				
				long now = System.currentTimeMillis();
				// The limit is 5 × 60 × 1000 = 300000 ms, five minutes.
				if (now - _fromandcount.getAddTimeMillis() > 5 * 60 * 1000) {
					// Removes through the iterator, so iteration can continue safely.
					_it.remove();
					log.info("对五分钟之内没有完全收全的长短信进行处理");
					LongMsg _mergedMsg = this.mergeMo(_fromandcount
							.getSmsArray(), _fromandcount.getSmscount());
					if (_mergedMsg != null && this.cbevent != null) {
						cbevent.onFinished(_mergedMsg);
					}
				}
			}
		}
	}

	public LongSMSCBEvent getCbevent() {
		return cbevent;
	}

	public void setCbevent(LongSMSCBEvent cbevent) {
		this.cbevent = cbevent;
	}
}
