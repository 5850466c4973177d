/*
 * Adds attachment accessors shared by the MMS bodies. getAttachsize parses the attachsize field,
 * so a subclass must list that key, as CTCDeliverMMS and CTCSubmitMMS do.
 */
package com.bridevel.message;

/**
 * 彩信消息体：消息体之后紧跟attachsize字节的附件
 */
public abstract class CTCMMSBody extends CTCBody
{
	protected CTCMMSBody(int inMsgType, String... inKeys)
	{
		super(inMsgType, inKeys);
	}

	public String getAttachPath()
	{
		return get("attachPath");
	}

	public void setAttachPath(String attachPath)
	{
		set("attachPath", attachPath);
	}

	public int getAttachsize()
	{
		return getInt("attachsize");
	}

	public void setAttachsize(int attachsize)
	{
		set("attachsize", attachsize);
	}
}
