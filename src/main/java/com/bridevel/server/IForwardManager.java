/*
 * Contract for adding and removing a user under a client id, each reporting success.
 */
package com.bridevel.server;

public interface IForwardManager 
{
	public boolean addClientUser(String clientId, String user);
	public boolean removeClientUser(String clientId, String user);
}
