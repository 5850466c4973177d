/*
 * Mutable holder for a connection's ClientConnection, null until setCc is called.
 */
package com.bridevel.server;

/**
 * SelectionKey的附件：该连接对应的客户端
 */
public class ObjectReader
{
	private ClientConnection cc = null;

	public ClientConnection getCc()
	{
		return cc;
	}

	public void setCc(ClientConnection cc)
	{
		this.cc = cc;
	}
}
