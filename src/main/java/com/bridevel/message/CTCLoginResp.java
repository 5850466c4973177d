/*
 * Login response body of type -1, with a numeric result that defaults to 0 and a depict text.
 */
package com.bridevel.message;

public class CTCLoginResp extends CTCBody
{
	public CTCLoginResp()
	{
		super(-1, "result", "depict");
	}

	public int getResult()
	{
		return getInt("result");
	}

	public void setResult(int result)
	{
		set("result", result);
	}

	public void setDepict(String depict)
	{
		set("depict", depict);
	}
}
