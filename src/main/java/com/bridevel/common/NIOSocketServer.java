/*
 * Runs a non-blocking TCP server on a CTCThread worker. startWork opens a selector and binds the
 * port before the thread starts; run then accepts clients, hands each readable one to onRead, and
 * calls onClose once its channel is closed. The static helpers read and write exact byte counts on
 * non-blocking channels, spinning with 5 ms pauses and giving up after 10 s without progress.
 * stopWork stops and joins the loop before it closes every channel on the selector.
 */
package com.bridevel.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * NIO socket服务：监听端口，客户端可读时调用onRead，连接关闭后调用onClose
 */
public abstract class NIOSocketServer extends CTCThread
{
	private static final Logger log = Logger.getLogger(NIOSocketServer.class);
	/** 收发数据时最长等待的毫秒数 */
	private static final long IO_TIMEOUT = 10000L;
	/** 一次接收的最大字节数，对方声明的包更大时关闭连接 */
	public static final int MAX_PACKET_SIZE = 1024 * 1024;

	private int listenPort;
	private Selector selector = null;
	private ServerSocketChannel serverChannel = null;

	public void setListenPort(int inPort)
	{
		this.listenPort = inPort;
	}

	@Override
	public void startWork()
	{
		try
		{
			selector = Selector.open();
			serverChannel = listen(selector, listenPort);
		}
		catch(IOException ex)
		{
			// On failure, listen has already closed the selector. Returning here leaves the thread
			// unstarted, so isRun stays false.
			log.error(getTaskName() + "监听端口" + listenPort + "失败", ex);
			return;
		}
		super.startWork();
	}

	@Override
	public void stopWork()
	{
		// The join comes first, so the loop thread has exited before close shuts the selector and
		// its channels.
		super.stopWork();
		close(serverChannel, selector);
	}

	public void run()
	{
		while(isRun())
		{
			try
			{
				// The 100 ms timeout lets the loop see a cleared run flag within about that long,
				// even when there is no traffic.
				selector.select(100);
				Iterator<SelectionKey> _it = selector.selectedKeys().iterator();
				while(_it.hasNext())
				{
					SelectionKey _key = _it.next();
					// Selected keys stay in the set until they are removed, so without this each
					// key would be handled again on the next pass.
					_it.remove();
					if(!_key.isValid())
					{
						continue;
					}
					if(_key.isAcceptable())
					{
						// A non-blocking accept can return null when the pending connection is
						// already gone.
						SocketChannel _client = serverChannel.accept();
						if(_client != null)
						{
							_client.configureBlocking(false);
							onAccept(_client);
						}
						continue;
					}
					SocketChannel _client = (SocketChannel)_key.channel();
					try
					{
						onRead(_client);
					}
					catch(Exception ex)
					{
						// Any failure in onRead closes that client, so the check below reports it
						// through onClose; the loop itself keeps running.
						log.error("", ex);
						_client.close();
					}
					if(!_client.isOpen())
					{
						onClose(_client);
					}
				}
			}
			catch(Exception ex)
			{
				// Errors outside a single client, such as from select, are logged and the loop
				// goes on.
				log.error("", ex);
			}
		}
	}

	protected void onAccept(SocketChannel client) throws ClosedChannelException
	{
		// Registers for reads only; run treats every key that is not an accept as readable.
		client.register(selector, SelectionKey.OP_READ);
	}

	protected abstract void onRead(SocketChannel client) throws Exception;

	/**
	 * run ignores the return value.
	 */
	protected abstract boolean onClose(SocketChannel client);

	/**
	 * 在selector上监听端口，失败时关闭端口及selector
	 */
	public static ServerSocketChannel listen(Selector inSelector, int inPort) throws IOException
	{
		ServerSocketChannel _server = ServerSocketChannel.open();
		try
		{
			// Address reuse is set before bind, which is where it takes effect.
			_server.socket().setReuseAddress(true);
			_server.socket().bind(new InetSocketAddress(inPort));
			_server.configureBlocking(false);
			_server.register(inSelector, SelectionKey.OP_ACCEPT);
		}
		catch(IOException ex)
		{
			// This closes inSelector too, so the caller's selector can't be used after a failed
			// listen.
			close(_server, inSelector);
			throw ex;
		}
		return _server;
	}

	/**
	 * 关闭监听及selector上的所有连接
	 */
	public static void close(ServerSocketChannel inServer, Selector inSelector)
	{
		try
		{
			if(inServer != null)
			{
				inServer.close();
			}
			if(inSelector != null && inSelector.isOpen())
			{
				// Closes every registered channel, the listening one included, before closing the
				// selector. An IOException stops the remaining closes and is only logged.
				for(SelectionKey _key : inSelector.keys())
				{
					_key.channel().close();
				}
				inSelector.close();
			}
		}
		catch(IOException ex)
		{
			log.error("", ex);
		}
	}

	/**
	 * 读满len个字节；对方关闭连接（此时关闭本端）或超时无数据时返回null，len超过MAX_PACKET_SIZE时关闭连接并返回null
	 */
	public static ByteBuffer receive(SocketChannel client, int len) throws IOException
	{
		// With MAX_PACKET_SIZE at 1048576, a declared length of 1048577 closes the connection
		// without reading anything.
		if(len > MAX_PACKET_SIZE)
		{
			client.close();
			return null;
		}
		ByteBuffer _bb = ByteBuffer.allocate(len);
		// The buffer comes back unflipped, with its position equal to len, so callers read it
		// through array() or flip it first. A short read returns null, and a len of 0 returns an
		// empty buffer at once.
		return read(client, _bb, null, len) == len ? _bb : null;
	}

	/**
	 * 把size个字节存入文件path（缺少的目录自动建立）
	 * @return 存入的字节数
	 */
	public static int receive(SocketChannel client, String path, int size) throws IOException
	{
		File _file = new File(path);
		if(_file.getParentFile() != null)
		{
			_file.getParentFile().mkdirs();
		}
		// The file is created or truncated before reading, so it exists even when fewer than size
		// bytes arrive; the returned count says how many did.
		OutputStream _out = new FileOutputStream(_file);
		try
		{
			return read(client, ByteBuffer.allocate(Math.min(size, 8192)), _out, size);
		}
		finally
		{
			_out.close();
		}
	}

	private static int read(SocketChannel client, ByteBuffer bb, OutputStream out, int size) throws IOException
	{
		int _total = 0;
		long _lastTime = System.currentTimeMillis();
		while(_total < size)
		{
			// The limit keeps each read within the remaining size, so bytes of the next message
			// stay in the channel. With size 10000 and an 8192-byte buffer, the first limit is
			// 8192; once that chunk is written and the buffer cleared, the next limit is 1808.
			bb.limit(Math.min(bb.capacity(), bb.position() + size - _total));
			int _n = client.read(bb);
			// A result of -1 means the peer closed. The local end is closed too, and the partial
			// count is returned.
			if(_n < 0)
			{
				client.close();
				break;
			}
			if(_n == 0)
			{
				// The timeout counts from the last read that returned data, not from the start, so
				// a slow but steady sender is not cut off.
				if(System.currentTimeMillis() - _lastTime > IO_TIMEOUT || !pause())
				{
					break;
				}
				continue;
			}
			_total += _n;
			_lastTime = System.currentTimeMillis();
			// Without a stream, the bytes pile up in bb. With one, each chunk is written out and
			// the buffer cleared for the next.
			if(out != null)
			{
				out.write(bb.array(), 0, bb.position());
				bb.clear();
			}
		}
		return _total;
	}

	/**
	 * 写出全部字节
	 * @return 全部写出时为true
	 */
	public static boolean send(SocketChannel client, byte[] data) throws IOException
	{
		return write(client, ByteBuffer.wrap(data));
	}

	/**
	 * 写出文件path的前size个字节
	 */
	public static boolean send(SocketChannel client, String path, int size) throws IOException
	{
		boolean _bRet = true;
		InputStream _in = new FileInputStream(path);
		try
		{
			byte[] _buf = new byte[8192];
			int _left = size;
			while(_bRet && _left > 0)
			{
				// Reads at most the bytes still owed, so a longer file sends only its first size
				// bytes. A file shorter than size returns false after sending what it had.
				int _n = _in.read(_buf, 0, Math.min(_buf.length, _left));
				if(_n < 0)
				{
					return false;
				}
				_bRet = write(client, ByteBuffer.wrap(_buf, 0, _n));
				_left -= _n;
			}
		}
		finally
		{
			_in.close();
		}
		return _bRet;
	}

	private static boolean write(SocketChannel client, ByteBuffer bb) throws IOException
	{
		long _lastTime = System.currentTimeMillis();
		while(bb.hasRemaining())
		{
			// A zero-byte write means the socket buffer is full. After 10 s with no progress, or
			// on an interrupt, the rest is abandoned and false is returned.
			if(client.write(bb) > 0)
			{
				_lastTime = System.currentTimeMillis();
			}
			else if(System.currentTimeMillis() - _lastTime > IO_TIMEOUT || !pause())
			{
				return false;
			}
		}
		return true;
	}

	private static boolean pause()
	{
		try
		{
			Thread.sleep(5);
			return true;
		}
		catch(InterruptedException ex)
		{
			// Restoring the interrupt flag and returning false makes the calling loops stop
			// instead of spinning on.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
