/*
 * SMS status report body of type 6, with msgid, phone and a numeric result. The protected
 * constructor lets CTCReportMMS reuse the same fields under another type.
 */
package com.bridevel.message;

/**
 * 短信状态报告
 */
public class CTCReport extends CTCBody
{
	public CTCReport()
	{
		this(6);
	}

	protected CTCReport(int inMsgType)
	{
		super(inMsgType, "msgid", "phone", "result");
	}

	public String getMsgid()
	{
		return get("msgid");
	}

	public void setMsgid(String msgid)
	{
		set("msgid", msgid);
	}

	public String getPhone()
	{
		return get("phone");
	}

	public void setPhone(String phone)
	{
		set("phone", phone);
	}

	public int getResult()
	{
		return getInt("result");
	}

	public void setResult(int result)
	{
		set("result", result);
	}
}
