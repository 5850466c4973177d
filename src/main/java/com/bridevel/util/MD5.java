/*
 * Hashes a string's UTF-8 bytes with MD5 and returns uppercase hex. Both checked exceptions are
 * rethrown unchecked, because every Java platform must support MD5 and UTF-8.
 */
package com.bridevel.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/**
	 * @return 字符串（UTF-8字节）的MD5摘要，十六进制大写
	 */
	public String getMD5ofStr(String inStr)
	{
		try
		{
			return Util.toHexString(MessageDigest.getInstance("MD5").digest(inStr.getBytes("UTF-8")));
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
