/*
 * Decodes a submit_sm body in wire order and renders it for logging. The destination part goes
 * through the overridable unPackDest and destToString. A subclass whose destinations differ
 * replaces only those two methods and shares the rest of read and toString.
 */
package com.bridevel.message.smpp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * submit_sm 请求
 */
public class SMPPSubmit extends SMPPBody {
	private String service_type;
	private int source_addr_ton;
	private int source_addr_npi;
	private String source_addr;
	private int dest_addr_ton;
	private int dest_addr_npi;
	private String destination_addr;
	private int esm_class;
	private int protocol_id;
	private int priority_flag;
	private String schedule_delivery_time;
	private String validity_period;
	private int registered_delivery;
	private int replace_if_present_flag;
	private int data_coding;
	private int sm_default_msg_id;
	private byte[] short_message;

	public SMPPSubmit() {
		this(0x00000004);
	}

	protected SMPPSubmit(int inCommandId) {
		super(inCommandId);
	}

	/**
	 * Every get advances inBuf, so swapping two reads shifts every later field. A non-zero code
	 * from unPackDest stops decoding at that point and is returned unchanged.
	 */
	protected int read(ByteBuffer inBuf) {
		service_type = getCString(inBuf);
		source_addr_ton = getOctet(inBuf);
		source_addr_npi = getOctet(inBuf);
		source_addr = getCString(inBuf);
		int _ret = unPackDest(inBuf);
		if (_ret != 0) {
			return _ret;
		}
		esm_class = getOctet(inBuf);
		protocol_id = getOctet(inBuf);
		priority_flag = getOctet(inBuf);
		schedule_delivery_time = getCString(inBuf);
		validity_period = getCString(inBuf);
		registered_delivery = getOctet(inBuf);
		replace_if_present_flag = getOctet(inBuf);
		data_coding = getOctet(inBuf);
		sm_default_msg_id = getOctet(inBuf);
		// The octet before the text gives its length. With a value of 5, a 5-byte array is
		// allocated and filled. get throws BufferUnderflowException if fewer bytes remain.
		short_message = new byte[getOctet(inBuf)];
		inBuf.get(short_message);
		return 0;
	}

	/** 解包目的地址部分，返回0或错误码 */
	protected int unPackDest(ByteBuffer inBuf) {
		dest_addr_ton = getOctet(inBuf);
		dest_addr_npi = getOctet(inBuf);
		destination_addr = getCString(inBuf);
		return 0;
	}

	/** 目的地址部分的日志文本 */
	protected String destToString() {
		return "dest_addr_ton=" + dest_addr_ton + ",dest_addr_npi=" + dest_addr_npi
				+ ",destination_addr=" + destination_addr;
	}

	/** short_message 按 data_coding 转成文本：8 为 UCS2，其余按单字节 */
	public String toString() {
		// data_coding 8 decodes the text as UTF-16BE, so a 10-byte message gives 5 characters. Any
		// other coding maps each byte to one ISO-8859-1 character, which never fails.
		String _msg = short_message == null ? null : new String(short_message,
				data_coding == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
		return super.toString() + " service_type=" + service_type + ",source_addr_ton=" + source_addr_ton
				+ ",source_addr_npi=" + source_addr_npi + ",source_addr=" + source_addr + "," + destToString()
				+ ",esm_class=" + esm_class + ",protocol_id=" + protocol_id + ",priority_flag=" + priority_flag
				+ ",schedule_delivery_time=" + schedule_delivery_time + ",validity_period=" + validity_period
				+ ",registered_delivery=" + registered_delivery + ",replace_if_present_flag=" + replace_if_present_flag
				+ ",data_coding=" + data_coding + ",sm_default_msg_id=" + sm_default_msg_id
				+ ",sm_length=" + (short_message == null ? 0 : short_message.length) + ",short_message=" + _msg;
	}
}
