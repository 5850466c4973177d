/*
 * Collects the parts received so far of one sender's long message, with the expected part count
 * and the holder's creation time. The parts list is synchronized so several threads can add to it.
 */
package com.bridevel.server.longsms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一条长短信已收到的各段
 */
public class FromAndSMSCount
{
	private String from;
	private int smscount;
	private List smsArray = Collections.synchronizedList(new ArrayList());
	private long addTimeMillis = System.currentTimeMillis();

	public FromAndSMSCount(String inFrom, int inSmscount)
	{
		this.from = inFrom;
		this.smscount = inSmscount;
	}

	public String getFrom()
	{
		return from;
	}

	public int getSmscount()
	{
		return smscount;
	}

	public List getSmsArray()
	{
		return smsArray;
	}

	public long getAddTimeMillis()
	{
		return addTimeMillis;
	}
}
