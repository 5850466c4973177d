/*
 * Keeps one message's text fields in a map and converts them to and from the key=value body.
 * Subclasses fix the type and the key order through the constructor; pack writes the keys in that
 * order, and unPack validates a parsed body before replacing the map. The user value travels with
 * the object but never enters the body.
 */
package com.bridevel.message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CTC消息体：字段以 key=value 用&连接，value为URL编码
 */
public abstract class CTCBody
{
	/** 数值字段，缺省为0 */
	private static final List<String> NUMBERS = Arrays.asList("logintype", "result", "attachsize");

	private CTCHead head;
	private String[] keys;
	private Map<String, String> fields = new HashMap<String, String>();
	private String user = null;

	/**
	 * @param inKeys 本消息的字段，按发送的顺序
	 */
	protected CTCBody(int inMsgType, String... inKeys)
	{
		this.head = new CTCHead(inMsgType);
		this.keys = inKeys;
		for(String _key : inKeys)
		{
			// Numeric keys start as "0", so getInt works before any set; other keys start as null,
			// which pack writes as an empty value.
			fields.put(_key, NUMBERS.contains(_key) ? "0" : null);
		}
	}

	public CTCHead getHead()
	{
		return head;
	}

	/**
	 * @return 消息所属的客户端用户（不在消息中发送）
	 */
	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String pack()
	{
		StringBuffer _sb = new StringBuffer();
		try
		{
			for(String _key : keys)
			{
				String _value = get(_key);
				if(_sb.length() > 0)
				{
					_sb.append('&');
				}
				// For example, msg set to a b&c packs as msg=a+b%26c.
				_sb.append(_key).append('=').append(URLEncoder.encode(_value == null ? "" : _value, head.getCharset()));
			}
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex);
		}
		return _sb.toString();
	}

	/**
	 * @return 文本不可读、缺少字段或数值字段不是数字时为false
	 */
	public boolean unPack(String inBody)
	{
		Map<String, String> _fields = CTCHead.parse(inBody, keys);
		if(_fields == null)
		{
			return false;
		}
		for(String _key : keys)
		{
			// parse has already required every key, so the get here never returns null. Allowing
			// at most 9 digits keeps getInt within int range, so 1234567890 is rejected.
			if(NUMBERS.contains(_key) && !_fields.get(_key).matches("-?\\d{1,9}"))
			{
				return false;
			}
		}
		// The map is swapped only after every check passes, so a failed unPack keeps the old
		// values. Keys outside keys are kept but never packed.
		fields = _fields;
		return true;
	}

	protected String get(String inKey)
	{
		return fields.get(inKey);
	}

	protected int getInt(String inKey)
	{
		return Integer.parseInt(fields.get(inKey));
	}

	protected void set(String inKey, Object inValue)
	{
		fields.put(inKey, inValue == null ? null : String.valueOf(inValue));
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "{" + head + "," + pack() + "}";
	}
}
