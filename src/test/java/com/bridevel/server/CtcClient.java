package com.bridevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridevel.message.CTCBody;
import com.bridevel.message.CTCHead;
import com.bridevel.message.CTCLogin;
import com.bridevel.message.CTCLoginResp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A CTC client on a localhost socket, for the tests.
 */
class CtcClient
{
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	CtcClient(int port) throws IOException
	{
		socket = new Socket("localhost", port);
		// A missing reply then fails the test with a timeout instead of hanging it.
		socket.setSoTimeout(15000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** logs in with logintype 2 and returns the result */
	int login(String user, String pass) throws IOException
	{
		CTCLogin _login = new CTCLogin();
		_login.setUser(user);
		_login.setPass(pass);
		_login.setLogintype(2);
		send(_login, 1);
		return read(new CTCLoginResp()).getResult();
	}

	void send(CTCBody msg, long seqId, byte[] attachment) throws IOException
	{
		byte[] _body = msg.pack().getBytes("UTF-8");
		CTCHead _head = msg.getHead();
		_head.setSeqId(seqId);
		// Len is the UTF-8 byte count of the body, not its character count; the attachment is not
		// included.
		_head.setLen(_body.length);
		write(_head.pack(), _body);
		// The attachment goes out right after the head and body, with nothing in the head marking
		// where it ends.
		out.write(attachment);
	}

	void send(CTCBody msg, long seqId) throws IOException
	{
		send(msg, seqId, new byte[0]);
	}

	/** a message with no body: logout, active test, acknowledgements */
	void sendHead(int msgType, long seqId) throws IOException
	{
		CTCHead _head = new CTCHead(msgType);
		_head.setSeqId(seqId);
		write(_head.pack(), new byte[0]);
	}

	void write(String head, byte[] body) throws IOException
	{
		out.write(head.getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	/** reads the next message into msg, which must be of the same type */
	<T extends CTCBody> T read(T msg) throws IOException
	{
		CTCHead _head = new CTCHead();
		// The head is always a fixed 100 bytes of text; a short stream fails with EOFException.
		assertTrue(_head.unPack(new String(readBytes(100), "UTF-8")));
		assertEquals(msg.getHead().getMsgType(), _head.getMsgType());
		assertTrue(msg.unPack(new String(readBytes(_head.getLen()), "UTF-8")));
		// The sequence number from the wire is copied so callers can check it was echoed.
		msg.getHead().setSeqId(_head.getSeqId());
		return msg;
	}

	byte[] readBytes(int len) throws IOException
	{
		byte[] _buf = new byte[len];
		in.readFully(_buf);
		return _buf;
	}

	/** true when the server closed the connection */
	boolean isClosedByServer() throws IOException
	{
		// Returns false if a byte arrives instead, and throws if the timeout passes first.
		return in.read() < 0;
	}

	void close() throws IOException
	{
		socket.close();
	}

	/** waits up to 10 s for the condition */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// Polls 200 times 50 ms, about 10 s, then checks once more so the result reflects the
		// final state.
		for(int i = 0; i < 200 && !condition.call(); i++)
		{
			Thread.sleep(50);
		}
		return condition.call();
	}
}
