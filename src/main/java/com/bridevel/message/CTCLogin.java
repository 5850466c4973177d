/*
 * Login body of type 1, with user, pass and a numeric logintype.
 */
package com.bridevel.message;

/**
 * 登录，logintype：0只收响应，1只收上行和状态报告，2都收
 */
public class CTCLogin extends CTCBody
{
	public CTCLogin()
	{
		super(1, "user", "pass", "logintype");
	}

	/**
	 * Unlike other bodies, the user here is the packed user field, not the separate value that
	 * CTCBody keeps.
	 */
	@Override
	public String getUser()
	{
		return get("user");
	}

	@Override
	public void setUser(String user)
	{
		set("user", user);
	}

	public String getPass()
	{
		return get("pass");
	}

	public void setPass(String pass)
	{
		set("pass", pass);
	}

	public int getLogintype()
	{
		return getInt("logintype");
	}

	public void setLogintype(int logintype)
	{
		set("logintype", logintype);
	}
}
