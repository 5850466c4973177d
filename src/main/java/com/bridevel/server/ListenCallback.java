/*
 * Callback contract that hands a received ChannelMessage to its implementer.
 */
package com.bridevel.server;

public interface ListenCallback
{
	public void messageDataReceived(ChannelMessage _data);
}
