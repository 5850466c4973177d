/*
 * Map key made of user and type. equals and hashCode agree, and a null user equals only another
 * null user, so two separately built idents find the same entry.
 */
package com.bridevel.server;

/**
 * 客户端标识：用户名和连接类型
 */
public class ClientIdent
{
	private final String user;
	private final int type;

	public ClientIdent(String inUser, int inType)
	{
		this.user = inUser;
		this.type = inType;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof ClientIdent))
		{
			return false;
		}
		ClientIdent _other = (ClientIdent)obj;
		return type == _other.type && (user == null ? _other.user == null : user.equals(_other.user));
	}

	@Override
	public int hashCode()
	{
		return (user == null ? 0 : user.hashCode()) * 31 + type;
	}
}
