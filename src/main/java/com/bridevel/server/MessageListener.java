/*
 * Listener contract with accept to judge a ChannelMessage, messageReceived to take it, and
 * redeclared equals and hashCode.
 */
package com.bridevel.server;

public interface MessageListener
{
	public void messageReceived(ChannelMessage eventMessage);
	public boolean accept(ChannelMessage eventMessage);
	public boolean equals(Object obj);
	public int hashCode();
}
