/*
 * Thread body that calls sendRun on a CtcSocketServerOld until that loop returns.
 */
package com.bridevel.server;

public class SendRunnable implements Runnable {
	private CtcSocketServerOld server;
	
	public SendRunnable(CtcSocketServerOld css){
		server = css;
	}
	public void run(){
		server.sendRun();
	}
}
