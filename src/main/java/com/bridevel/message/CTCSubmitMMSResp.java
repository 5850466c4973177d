/*
 * MMS submit response: CTCSubmitSMSResp's msgid and result under type -7.
 */
package com.bridevel.message;

public class CTCSubmitMMSResp extends CTCSubmitSMSResp
{
	public CTCSubmitMMSResp()
	{
		super(-7);
	}
}
