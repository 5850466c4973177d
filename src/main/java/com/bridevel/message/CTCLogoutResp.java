/*
 * Logout response of type -2, with no fields and an empty body.
 */
package com.bridevel.message;

public class CTCLogoutResp extends CTCBody
{
	public CTCLogoutResp()
	{
		super(-2);
	}
}
