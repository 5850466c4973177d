/*
 * Message type -3 with no fields, so its body packs to an empty string.
 */
package com.bridevel.message;

public class CTCActiveTestResp extends CTCBody
{
	public CTCActiveTestResp()
	{
		super(-3);
	}
}
