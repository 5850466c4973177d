/*
 * Downstream SMS body of type 4, with to and msg packed in that order.
 */
package com.bridevel.message;

/**
 * 下行短信，to为逗号分隔的手机号
 */
public class CTCSubmitSMS extends CTCBody
{
	public CTCSubmitSMS()
	{
		super(4, "to", "msg");
	}

	public String getTo()
	{
		return get("to");
	}

	public void setTo(String to)
	{
		set("to", to);
	}

	public void setMsg(String msg)
	{
		set("msg", msg);
	}
}
