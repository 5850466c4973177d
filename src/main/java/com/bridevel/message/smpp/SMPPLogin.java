package com.bridevel.message.smpp;

import java.nio.BufferUnderflowException;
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

	/** 解包消息体：成功返回0，过短或字符串无结束符返回 ESME_RINVCMDLEN(0x02) */
	public int unPack(byte[] inBody) {
		try {
			ByteBuffer _bb = ByteBuffer.wrap(inBody);
			system_id = getCString(_bb);
			password = getCString(_bb);
			system_type = getCString(_bb);
			interface_version = getOctet(_bb);
			addr_ton = getOctet(_bb);
			addr_npi = getOctet(_bb);
			address_range = getCString(_bb);
			return 0;
		} catch (BufferUnderflowException e) {
			return 0x02;
		}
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
