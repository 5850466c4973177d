/*
 * Blocking queue that keeps its capacity in a field, since LinkedBlockingQueue reports only the
 * space remaining. poll(msecs) waits in milliseconds and returns null on timeout.
 */
package com.bridevel.sync;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 有界队列：队列满时put等待
 */
public class BoundedLinkedQueue extends LinkedBlockingQueue<Object>
{
	private final int capacity;

	public BoundedLinkedQueue(int inCapacity)
	{
		super(inCapacity);
		this.capacity = inCapacity;
	}

	/**
	 * @return 队首元素，msecs毫秒内没有时为null
	 */
	public Object poll(long msecs) throws InterruptedException
	{
		return poll(msecs, TimeUnit.MILLISECONDS);
	}

	public int capacity()
	{
		return capacity;
	}
}
