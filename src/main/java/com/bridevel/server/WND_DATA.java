/*
 * Plain record of a payload with send time, send and retry counters, sequence id and type.
 */
package com.bridevel.server;

public class WND_DATA {
	public long time = System.currentTimeMillis();
	public int send = 0;
	public int trys = 0;
	public Object data = null;
	public long seqid;
	public int type = 0;

	public WND_DATA(Object inData) {
		data = inData;
	}
}
