/*
 * Connect request with command 0x00000001. read takes 27 bytes: a 6-byte Source_Addr, a 16-byte
 * authenticator, a version byte and a 4-byte signed big-endian timestamp. A shorter body makes
 * unPack return 1.
 */
package com.bridevel.message.cmpp2;

import com.bridevel.util.Util;

import java.nio.ByteBuffer;

/**
 * CMPP_CONNECT
 */
public class CMPPLogin extends CMPPBody
{
	private String sourceAddr = null;
	private byte[] authenticatorSource = new byte[16];
	private int version = 0;
	private int timestamp = 0;

	public CMPPLogin()
	{
		super(0x00000001);
	}

	protected void read(ByteBuffer inBB)
	{
		sourceAddr = getString(inBB, 6);
		authenticatorSource = getBytes(inBB, 16);
		version = getByte(inBB);
		timestamp = inBB.getInt();
		// The account is taken from Source_Addr so that it travels with the message.
		setUser(sourceAddr);
	}

	public String getSourceAddr()
	{
		return sourceAddr;
	}

	public byte[] getAuthenticatorSource()
	{
		return authenticatorSource;
	}

	/** @return AuthenticatorSource的十六进制文本 */
	public String getAuthSource()
	{
		return Util.toHexString(authenticatorSource);
	}

	public int getTimestamp()
	{
		return timestamp;
	}

	public String toString()
	{
		return super.toString()+" Source_Addr="+sourceAddr+" AuthenticatorSource="+getAuthSource()
				+" Version=0x"+Integer.toHexString(version)+" Timestamp="+timestamp;
	}
}
