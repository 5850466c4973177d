/*
 * getName runs first, so a.b/c gives an empty suffix while x.tar.gz gives gz.
 */
package com.bridevel.util;

import java.io.File;

public class FileOperate
{
	/**
	 * @return 文件名最后一个点之后的后缀，没有时为""
	 */
	public String getFileSuffix(String inPath)
	{
		String _name = new File(inPath).getName();
		int _pos = _name.lastIndexOf('.');
		return _pos < 0 ? "" : _name.substring(_pos + 1);
	}
}
