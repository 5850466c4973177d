/*
 * One numbered part of a long message. merge appends another part's text after this one, so parts
 * must be merged in index order. toString gives, for example, 13800000001:2/3.
 */
package com.bridevel.server.longsms;

/**
 * 长短信的一段
 */
public class LongMsg
{
	private String from;
	private int idx;
	private int sum;
	private String content;

	/**
	 * @param inIdx 第几段，从1开始
	 * @param inSum 总段数
	 */
	public LongMsg(String inFrom, int inIdx, int inSum, String inContent)
	{
		this.from = inFrom;
		this.idx = inIdx;
		this.sum = inSum;
		this.content = inContent;
	}

	/**
	 * 把另一段的内容接在本段之后
	 */
	public void merge(LongMsg inMsg)
	{
		content = content + inMsg.getContent();
	}

	public String getFrom()
	{
		return from;
	}

	public int getIdx()
	{
		return idx;
	}

	public int getSum()
	{
		return sum;
	}

	public String getContent()
	{
		return content;
	}

	@Override
	public String toString()
	{
		return from + ":" + idx + "/" + sum;
	}
}
