/*
 * Report query body of type 9, with the single text field msgs.
 */
package com.bridevel.message;

/**
 * 状态报告同步请求，msgs为逗号分隔的msgid
 */
public class CTCQueryReport extends CTCBody
{
	public CTCQueryReport()
	{
		super(9, "msgs");
	}

	public String getMsgs()
	{
		return get("msgs");
	}

	public void setMsgs(String msgs)
	{
		set("msgs", msgs);
	}
}
