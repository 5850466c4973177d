/*
 * After Integer.MAX_VALUE the counter resets to 0, so the next call returns 1.
 */
package com.bridevel.util;

/**
 * 内存中的线程安全序号，从1开始，到Integer.MAX_VALUE后回到1
 */
public class SynMemIDGenerator implements IDGenerator
{
	private int id = 0;

	public synchronized int nextId()
	{
		if(id == Integer.MAX_VALUE)
		{
			id = 0;
		}
		return ++id;
	}
}
