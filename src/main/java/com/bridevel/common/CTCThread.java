/*
 * Runs one worker thread named by getTaskName. startWork sets the flag and starts a new thread on
 * this Runnable, and the run loop checks isRun until stopWork clears the flag and waits for the
 * thread to end.
 */
package com.bridevel.common;

/**
 * 以任务名命名的工作线程：startWork启动，stopWork结束，两者之间isRun为true
 */
public abstract class CTCThread implements Runnable
{
	private volatile boolean run = false;
	private Thread thread = null;

	public abstract String getTaskName();

	public void startWork()
	{
		run = true;
		thread = new Thread(this, getTaskName());
		thread.start();
	}

	public void stopWork()
	{
		run = false;
		// The join is skipped when the worker itself calls stopWork, since joining its own thread
		// would never return.
		if(thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch(InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isRun()
	{
		return run;
	}
}
