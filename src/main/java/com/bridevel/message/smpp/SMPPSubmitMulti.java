/*
 * Reuses submit_sm decoding but replaces the destination part. Here that part is a counted list
 * whose entries are either an SME address or a distribution list name.
 */
package com.bridevel.message.smpp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * submit_multi 请求：与 submit_sm 只在目的地址部分不同
 */
public class SMPPSubmitMulti extends SMPPSubmit {
	/** 每个目的地址：SME 地址为 "ton/npi/addr"，分发列表为 "dl:name" */
	private final List<String> dests = new ArrayList<String>();

	public SMPPSubmitMulti() {
		super(0x00000021);
	}

	/** dest_flag 不是1或2返回 ESME_RINVDESTFLAG(0x40) */
	protected int unPackDest(ByteBuffer inBuf) {
		dests.clear();
		int _num = getOctet(inBuf);
		for (int i = 0; i < _num; i++) {
			int _flag = getOctet(inBuf);
			if (_flag == 1) {
				// Java evaluates the concatenation left to right, so ton, npi and the address are
				// read in wire order. For example, ton 1, npi 1 and 13800000001 give
				// "1/1/13800000001".
				dests.add(getOctet(inBuf) + "/" + getOctet(inBuf) + "/" + getCString(inBuf));
			} else if (_flag == 2) {
				dests.add("dl:" + getCString(inBuf));
			} else {
				// An unknown flag stops decoding at once, and the entries read so far stay in
				// dests.
				return 0x40;
			}
		}
		return 0;
	}

	protected String destToString() {
		return "number_of_dests=" + dests.size() + ",dests=" + dests;
	}
}
