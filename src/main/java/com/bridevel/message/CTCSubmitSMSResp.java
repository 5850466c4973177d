/*
 * SMS submit response body of type -4, with msgid and a numeric result. The protected constructor
 * lets CTCSubmitMMSResp reuse the fields under type -7.
 */
package com.bridevel.message;

public class CTCSubmitSMSResp extends CTCBody
{
	public CTCSubmitSMSResp()
	{
		this(-4);
	}

	protected CTCSubmitSMSResp(int inMsgType)
	{
		super(inMsgType, "msgid", "result");
	}

	public String getMsgid()
	{
		return get("msgid");
	}

	public void setMsgid(String msgid)
	{
		set("msgid", msgid);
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
