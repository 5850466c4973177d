/*
 * Report query response of type -9, carrying only a numeric result.
 */
package com.bridevel.message;

public class CTCQueryReportResp extends CTCBody
{
	public CTCQueryReportResp()
	{
		super(-9, "result");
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
