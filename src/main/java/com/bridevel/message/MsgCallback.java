/*
 * Receives CTC messages back from a channel; the second overload adds a long msecs argument.
 */
package com.bridevel.message;

public interface MsgCallback
{
	public boolean onMsg(CTCBody msg);
	public boolean onMsg(CTCBody msg, long msecs);
}
