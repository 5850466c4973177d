package com.bridevel.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A client on a localhost socket for the binary protocols (SMPP, CMPP), whose PDUs start with
 * their whole length in 4 bytes.
 */
class PduClient
{
	private final Socket socket;
	private final DataInputStream in;

	PduClient(int port) throws IOException
	{
		socket = new Socket("localhost", port);
		socket.setSoTimeout(15000);
		in = new DataInputStream(socket.getInputStream());
	}

	void send(byte[] head, byte[] body) throws IOException
	{
		socket.getOutputStream().write(head);
		socket.getOutputStream().write(body);
		socket.getOutputStream().flush();
	}

	/** the next PDU as a buffer at its start */
	ByteBuffer read() throws IOException
	{
		// The length counts its own 4 bytes, big-endian.
		int _len = in.readInt();
		byte[] _pdu = new byte[_len];
		// Puts the length back at the start so the buffer holds the whole PDU.
		ByteBuffer.wrap(_pdu).putInt(_len);
		// A length under 4 makes the count negative and the read throws.
		in.readFully(_pdu, 4, _len - 4);
		return ByteBuffer.wrap(_pdu);
	}

	/** true when the server closed the connection */
	boolean isClosedByServer() throws IOException
	{
		return in.read() < 0;
	}

	void close() throws IOException
	{
		socket.close();
	}

	/** bytes of the given values: Integer as one octet, String as its ASCII bytes, byte[] as they are */
	static byte[] bytes(Object... values) throws IOException
	{
		ByteArrayOutputStream _out = new ByteArrayOutputStream();
		for(Object _value : values)
		{
			if(_value instanceof Integer)
			{
				// Only the low 8 bits are written: 0x134 becomes 0x34.
				_out.write((Integer)_value);
			}
			else if(_value instanceof String)
			{
				// Characters outside ASCII come out as '?'.
				_out.write(((String)_value).getBytes("US-ASCII"));
			}
			else
			{
				_out.write((byte[])_value);
			}
		}
		return _out.toByteArray();
	}
}
