/*
 * Declares a contract with a single no-argument heartbeat callback.
 */
package com.bridevel.server;

public interface Heartbeat
{
	public void heartbeat();
}
