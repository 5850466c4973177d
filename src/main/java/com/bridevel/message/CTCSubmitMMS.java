/*
 * Downstream MMS body of type 7, with to, attachPath and attachsize. Once the attachment is stored
 * at attachPath, postAttach expands a zip into a folder and points attachPath there.
 */
package com.bridevel.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * 下行彩信，附件紧跟消息体；attachPath为发送方的文件名
 */
public class CTCSubmitMMS extends CTCMMSBody
{
	private static final Logger log = Logger.getLogger(CTCSubmitMMS.class);

	public CTCSubmitMMS()
	{
		super(7, "to", "attachPath", "attachsize");
	}

	public String getTo()
	{
		return get("to");
	}

	public void setTo(String to)
	{
		set("to", to);
	}

	/**
	 * 收到的附件为.zip时，解压到它旁边的同名目录，attachPath改为该目录
	 */
	public void postAttach()
	{
		String _path = getAttachPath();
		if(_path == null || !_path.toLowerCase().endsWith(".zip"))
		{
			return;
		}
		// The folder is the path without .zip, so /data/x.ZIP unpacks into /data/x.
		File _folder = new File(_path.substring(0, _path.length() - 4));
		try
		{
			ZipInputStream _zin = new ZipInputStream(new FileInputStream(_path));
			try
			{
				for(ZipEntry _entry = _zin.getNextEntry(); _entry != null; _entry = _zin.getNextEntry())
				{
					File _file = new File(_folder, _entry.getName());
					// The separator suffix stops a sibling such as /data/xy from passing as inside
					// /data/x. An entry that would land outside the folder aborts the extraction.
					if(!_file.getCanonicalPath().startsWith(_folder.getCanonicalPath() + File.separator))
					{
						throw new IOException("附件中的" + _entry.getName() + "不在解压目录内");
					}
					if(_entry.isDirectory())
					{
						_file.mkdirs();
						continue;
					}
					_file.getParentFile().mkdirs();
					// Existing files with the same name are overwritten.
					Files.copy(_zin, _file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			finally
			{
				_zin.close();
			}
			setAttachPath(_folder.getPath());
		}
		catch(IOException ex)
		{
			// On any failure, attachPath keeps the .zip path.
			log.error("解压附件" + _path + "失败", ex);
		}
	}
}
