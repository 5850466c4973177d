/*
 * Turns each byte into two uppercase hex digits. Masking after the shift makes a negative byte
 * such as 0xAB give AB, not a sign-extended index.
 */
package com.bridevel.util;

public class Util
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] inBytes)
	{
		StringBuffer _sb = new StringBuffer(inBytes.length * 2);
		for(int i = 0; i < inBytes.length; i++)
		{
			_sb.append(HEX[(inBytes[i] >> 4) & 0x0F]).append(HEX[inBytes[i] & 0x0F]);
		}
		return _sb.toString();
	}
}
