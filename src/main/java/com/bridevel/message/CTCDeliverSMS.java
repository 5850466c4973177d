/*
 * Upstream SMS body of type 5, with the text fields from, to and msg packed in that order.
 */
package com.bridevel.message;

/**
 * 上行短信
 */
public class CTCDeliverSMS extends CTCBody
{
	public CTCDeliverSMS()
	{
		super(5, "from", "to", "msg");
	}

	public String getFrom()
	{
		return get("from");
	}

	public void setFrom(String from)
	{
		set("from", from);
	}

	public String getTo()
	{
		return get("to");
	}

	public void setTo(String to)
	{
		set("to", to);
	}

	public String getMsg()
	{
		return get("msg");
	}

	public void setMsg(String msg)
	{
		set("msg", msg);
	}
}
