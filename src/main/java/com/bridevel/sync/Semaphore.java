/*
 * Gives java.util.concurrent.Semaphore millisecond names: attempt waits up to msecs for one
 * permit, and permits reports how many are free.
 */
package com.bridevel.sync;

import java.util.concurrent.TimeUnit;

public class Semaphore extends java.util.concurrent.Semaphore
{
	public Semaphore(int inPermits)
	{
		super(inPermits);
	}

	/**
	 * @return msecs毫秒内取得许可时为true
	 */
	public boolean attempt(long msecs) throws InterruptedException
	{
		return tryAcquire(msecs, TimeUnit.MILLISECONDS);
	}

	public int permits()
	{
		return availablePermits();
	}
}
