/*
 * Runs CtcSocketServerOld's checkClient loop on whichever thread executes this Runnable.
 */
package com.bridevel.server;

public class CheckClientRunnable implements Runnable
{
	private CtcSocketServerOld server;
	
	public CheckClientRunnable(CtcSocketServerOld css)
	{
		this.server = css;
	}
	
	public void run() 
	{
		this.server.checkClient();
	}
}
