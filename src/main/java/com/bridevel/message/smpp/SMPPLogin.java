/*
 * Decodes a bind request body into seven fields under command id 0x00000009. toString logs every
 * field except the password.
 */
package com.bridevel.message.smpp;

import java.nio.ByteBuffer;

/**
 * bind_transceiver / bind_receiver / bind_transmitter 请求
 */
public class SMPPLogin extends SMPPBody {
	private String system_id;
	private String password;
	private String system_type;
	private int interface_version;
	private int addr_ton;
	private int addr_npi;
	private String address_range;

	public SMPPLogin() {
		super(0x00000009);
	}

	/**
	 * Each get advances inBuf, so the order must stay: three C-strings, three octets, then
	 * address_range. A swapped read shifts every later field. The method always returns 0.
	 */
	protected int read(ByteBuffer inBuf) {
		system_id = getCString(inBuf);
		password = getCString(inBuf);
		system_type = getCString(inBuf);
		interface_version = getOctet(inBuf);
		addr_ton = getOctet(inBuf);
		addr_npi = getOctet(inBuf);
		address_range = getCString(inBuf);
		return 0;
	}

	public String getSystem_id() {
		return system_id;
	}

	public String getPassword() {
		return password;
	}

	/** 不输出密码 */
	public String toString() {
		return super.toString() + " system_id=" + system_id + ",system_type=" + system_type
				+ ",interface_version=0x" + Integer.toHexString(interface_version) + ",addr_ton=" + addr_ton
				+ ",addr_npi=" + addr_npi + ",address_range=" + address_range;
	}
}
