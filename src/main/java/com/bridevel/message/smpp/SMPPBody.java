/*
 * Base class for SMPP messages. It owns the header and the account name, and reads and writes the
 * zero-terminated strings that bodies use. Requests override read, which unPack runs over the
 * wrapped body.
 */
package com.bridevel.message.smpp;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * SMPP 消息基类：消息头、所属客户账号（不上网络）以及 C-Octet 字符串的读写
 */
public abstract class SMPPBody {
	private final SMPPHead head = new SMPPHead();
	private String user;

	protected SMPPBody(int inCommandId) {
		head.setCommmand_id(inCommandId);
	}

	public SMPPHead getHead() {
		return head;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String inUser) {
		user = inUser;
	}

	/** 消息体字节，null 表示没有消息体 */
	public byte[] pack() {
		return null;
	}

	/** 解包消息体：成功返回0，过短或字符串无结束符返回 ESME_RINVCMDLEN(0x02)，其它错误返回其错误码 */
	public int unPack(byte[] inBody) {
		try {
			return read(ByteBuffer.wrap(inBody));
		} catch (BufferUnderflowException e) {
			return 0x02;
		}
	}

	/** 请求在此读取各字段，返回0或错误码；长度不足时抛 BufferUnderflowException */
	protected int read(ByteBuffer inBuf) {
		return 0;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + head + ",user=" + user + "]";
	}

	/** 读一个以0结尾的字符串，没有结束符时抛 BufferUnderflowException */
	protected static String getCString(ByteBuffer inBuf) {
		int _start = inBuf.position();
		while (inBuf.get() != 0) {
		}
		// The offsets are absolute into the backing array, which matches a buffer from
		// ByteBuffer.wrap as unPack builds it. For example, the bytes a, b, 0 starting at position
		// 0 leave the position at 3 and give the 2-character string ab.
		return new String(inBuf.array(), _start, inBuf.position() - 1 - _start, StandardCharsets.ISO_8859_1);
	}

	/** 字符串转为以0结尾的字节，null 为空串 */
	protected static byte[] toCString(String inStr) {
		byte[] _str = inStr == null ? new byte[0] : inStr.getBytes(StandardCharsets.ISO_8859_1);
		byte[] _ret = new byte[_str.length + 1];
		// The extra byte stays zero as the terminator: null gives one zero byte, and ab gives
		// three bytes.
		System.arraycopy(_str, 0, _ret, 0, _str.length);
		return _ret;
	}

	/** 读一个无符号字节 */
	protected static int getOctet(ByteBuffer inBuf) {
		return inBuf.get() & 0xFF;
	}
}
