/*
 * Single-threaded selector loop. Each round it calls beforeRead, waits up to 100 ms, then accepts
 * new sockets or passes ready ones to the subclass's onRead and onWrite. start opens the selector
 * and listening channel before the loop runs. stop ends the loop and closes both.
 */
package com.bridevel.server;

import com.bridevel.common.CTCThread;
import com.bridevel.common.NIOSocketServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * selector服务：每轮先beforeRead，再处理连接、可读(onRead)和可写(onWrite)，
 * onRead/onWrite返回false或出错时关闭该连接
 */
public abstract class TServer extends CTCThread
{
	private static final Logger log = Logger.getLogger(TServer.class);

	private int port;
	private ServerSocketChannel serverChannel = null;
	protected Selector selector = null;

	public void setPort(int inPort)
	{
		this.port = inPort;
	}

	public void start() throws Exception
	{
		selector = Selector.open();
		serverChannel = NIOSocketServer.listen(selector, port);
		startWork();
	}

	public void stop()
	{
		stopWork();
		NIOSocketServer.close(serverChannel, selector);
	}

	public void run()
	{
		while(isRun())
		{
			try
			{
				beforeRead();
				// The timeout returns the loop to isRun and beforeRead even when no socket is
				// ready.
				selector.select(100);
				Iterator<SelectionKey> _it = selector.selectedKeys().iterator();
				while(_it.hasNext())
				{
					SelectionKey _key = _it.next();
					// The selector never clears selectedKeys by itself, so a key left in the set
					// would be handled again next round.
					_it.remove();
					try
					{
						handle(_key);
					}
					catch(Exception ex)
					{
						log.error("", ex);
						// A failure on one key closes only that connection, and the outer catch
						// keeps the loop alive after selector errors.
						_key.channel().close();
					}
				}
			}
			catch(Exception ex)
			{
				log.error("", ex);
			}
		}
	}

	private void handle(SelectionKey key) throws Exception
	{
		if(!key.isValid())
		{
			return;
		}
		if(key.isAcceptable())
		{
			SocketChannel _client = serverChannel.accept();
			if(_client != null)
			{
				_client.configureBlocking(false);
				// Accepted sockets register for reading only and with no attachment. Whoever later
				// adds OP_WRITE must also attach an ObjectReader, which the write branch casts.
				_client.register(selector, SelectionKey.OP_READ);
			}
			return;
		}
		boolean _bRet = true;
		if(key.isReadable())
		{
			_bRet = onRead(key);
		}
		if(_bRet && key.isValid() && key.isWritable())
		{
			// Write interest is one-shot: it is cleared before onWrite, so more output needs
			// OP_WRITE set again. The finally resets the writing flag even if onWrite throws.
			key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
			ClientConnection _cc = ((ObjectReader)key.attachment()).getCc();
			_cc.setDowriting(true);
			_cc.setWritingTimeMillions(System.currentTimeMillis());
			try
			{
				_bRet = onWrite(key);
			}
			finally
			{
				_cc.setDowriting(false);
			}
		}
		if(!_bRet)
		{
			key.channel().close();
		}
	}

	protected abstract void beforeRead();

	protected abstract boolean onRead(SelectionKey key) throws Exception;

	protected abstract boolean onWrite(SelectionKey key) throws Exception;

	protected ByteBuffer receive(SocketChannel client, int len) throws IOException
	{
		return NIOSocketServer.receive(client, len);
	}

	protected int receive(SocketChannel client, String path, int size) throws IOException
	{
		return NIOSocketServer.receive(client, path, size);
	}

	protected boolean send(SocketChannel client, byte[] data) throws IOException
	{
		return NIOSocketServer.send(client, data);
	}

	protected boolean send(SocketChannel client, String path, int size) throws IOException
	{
		return NIOSocketServer.send(client, path, size);
	}
}
