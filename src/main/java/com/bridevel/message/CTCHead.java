/*
 * Reads and writes the fixed 100-byte text header that comes before each CTC body, and supplies
 * the shared parse routine that CTCBody uses for bodies. pack pads the text with spaces, unPack
 * trims them before parsing, and len gives the byte count of the body that follows.
 */
package com.bridevel.message;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * CTC消息头：100字节文本 msgtype=类型&len=包体字节数&seqid=序号，右补空格
 */
public class CTCHead
{
	private static final int HEAD_SIZE = 100;
	/**
	 * Also the charset that CTCBody uses to URL-encode values.
	 */
	private static final String CHARSET = "UTF-8";

	private int msgType;
	private int len;
	private long seqId;

	public CTCHead(int inMsgType)
	{
		this.msgType = inMsgType;
	}

	public CTCHead()
	{
	}

	public String getCharset()
	{
		return CHARSET;
	}

	public boolean unPack(String inHead)
	{
		Map<String, String> _fields = parse(inHead.trim(), "msgtype", "len", "seqid");
		if(_fields == null)
		{
			return false;
		}
		try
		{
			msgType = Integer.parseInt(_fields.get("msgtype"));
			len = Integer.parseInt(_fields.get("len"));
			seqId = Long.parseLong(_fields.get("seqid"));
		}
		catch(NumberFormatException ex)
		{
			return false;
		}
		// A parse error or a negative len makes unPack fail. Fields assigned before a bad number
		// keep their new values.
		return len >= 0;
	}

	public String pack()
	{
		StringBuffer _sb = new StringBuffer("msgtype=" + msgType + "&len=" + len + "&seqid=" + seqId);
		// The longest possible text, using the minimum int and long values, is 62 characters, so
		// the padding always ends at exactly 100.
		while(_sb.length() < HEAD_SIZE)
		{
			_sb.append(' ');
		}
		return _sb.toString();
	}

	/**
	 * 解析 key=value&... 文本（value为URL编码）
	 * @return 字段表（空文本为空表），文本不可读或缺少keys中的字段时为null
	 */
	static Map<String, String> parse(String inText, String... keys)
	{
		Map<String, String> _fields = new HashMap<String, String>();
		try
		{
			// An empty text yields an empty map, which passes when keys is empty, as it is for
			// bodies with no fields.
			for(String _pair : inText.length() == 0 ? new String[0] : inText.split("&"))
			{
				int _pos = _pair.indexOf('=');
				// A pair with no = or with an empty name rejects the whole text. Only the first =
				// splits, so msg=a=b gives msg the value a=b, and a repeated key keeps its last
				// value.
				if(_pos <= 0)
				{
					return null;
				}
				_fields.put(_pair.substring(0, _pos), URLDecoder.decode(_pair.substring(_pos + 1), CHARSET));
			}
		}
		catch(IllegalArgumentException ex)
		{
			return null;
		}
		catch(UnsupportedEncodingException ex)
		{
			return null;
		}
		for(String _key : keys)
		{
			if(!_fields.containsKey(_key))
			{
				return null;
			}
		}
		return _fields;
	}

	public int getMsgType()
	{
		return msgType;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getSeqId()
	{
		return seqId;
	}

	public void setSeqId(long seqId)
	{
		this.seqId = seqId;
	}

	@Override
	public String toString()
	{
		return pack().trim();
	}
}
