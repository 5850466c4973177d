/*
 * Base class for CMPP messages. It owns the header and the account, and holds the fixed-width
 * field helpers. Requests override read, which unPack runs over the wrapped body, turning a short
 * body into code 1; responses override pack to build their body bytes.
 */
package com.bridevel.message.cmpp2;

import com.bridevel.util.Util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * CMPP消息基类：消息头 + 客户端帐号（帐号不在报文中）
 */
public abstract class CMPPBody
{
	private CMPPHead head = new CMPPHead();
	private String user = null;

	protected CMPPBody(int inCommandId)
	{
		head.setCommandId(inCommandId);
	}

	public CMPPHead getHead()
	{
		return head;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	/**
	 * @return 消息体，null表示没有消息体
	 */
	public byte[] pack()
	{
		return null;
	}

	/**
	 * 解析消息体
	 * @return 0成功，1消息结构错（消息体长度不足）
	 */
	public int unPack(byte[] inBody)
	{
		try
		{
			// Bytes left over after read are not checked, so a longer body still unpacks.
			read(ByteBuffer.wrap(inBody));
			return 0;
		}
		catch(BufferUnderflowException ex)
		{
			return 1;
		}
	}

	/** 请求消息在此读取各字段，长度不足时抛BufferUnderflowException */
	protected void read(ByteBuffer inBB)
	{
	}

	protected static int getByte(ByteBuffer inBB)
	{
		return inBB.get() & 0xFF;
	}

	protected static byte[] getBytes(ByteBuffer inBB, int inLen)
	{
		byte[] _bytes = new byte[inLen];
		inBB.get(_bytes);
		return _bytes;
	}

	/** 读定长字符串，去掉末尾的0字节 */
	protected static String getString(ByteBuffer inBB, int inLen)
	{
		byte[] _bytes = getBytes(inBB, inLen);
		int _len = inLen;
		// Only trailing zeros are dropped: a 6-byte field holding 1234 followed by two zeros reads
		// as 1234, while a zero in the middle stays.
		while(_len>0 && _bytes[_len-1]==0)
		{
			_len--;
		}
		return new String(_bytes, 0, _len, StandardCharsets.ISO_8859_1);
	}

	/** 写定长字节串，不足补0，超长截断 */
	protected static void putBytes(ByteBuffer inBB, byte[] inBytes, int inLen)
	{
		int _end = inBB.position()+inLen;
		if(inBytes!=null)
		{
			inBB.put(inBytes, 0, Math.min(inLen, inBytes.length));
		}
		// The position always advances by inLen. On a zero-filled buffer from allocate, a null or
		// short value leaves zeros behind, for example 16 zeros for a null authenticator.
		inBB.position(_end);
	}

	public String toString()
	{
		byte[] _body = pack();
		return getClass().getSimpleName()+" ["+head+"] user="+user+(_body==null ? "" : " body="+Util.toHexString(_body));
	}
}
