/*
 * Connect response with command 0x80000001.
 */
package com.bridevel.message.cmpp2;

import java.nio.ByteBuffer;

/**
 * CMPP_CONNECT_RESP
 */
public class CMPPLoginResp extends CMPPBody
{
	private int status = 0;
	private byte[] authenticatorISMG = null;
	private int version = Constants.VERSION;

	public CMPPLoginResp()
	{
		super(0x80000001);
	}

	public byte[] pack()
	{
		// 18 bytes: Status, a 16-byte AuthenticatorISMG zero-padded or cut to size, and Version,
		// which defaults to 0x20.
		ByteBuffer _bb = ByteBuffer.allocate(18);
		_bb.put((byte)status);
		putBytes(_bb, authenticatorISMG, 16);
		_bb.put((byte)version);
		return _bb.array();
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setAuthenticatorISMG(byte[] authenticatorISMG)
	{
		this.authenticatorISMG = authenticatorISMG;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
