/*
 * Builds an upstream MMS body of type 8 with from, to, attachPath and attachsize. preAttach runs
 * before packing: it turns a folder attachment into a single zip file and sets attachsize to the
 * byte count that follows the body.
 */
package com.bridevel.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * 上行彩信，附件紧跟消息体
 */
public class CTCDeliverMMS extends CTCMMSBody
{
	private static final Logger log = Logger.getLogger(CTCDeliverMMS.class);

	public CTCDeliverMMS()
	{
		super(8, "from", "to", "attachPath", "attachsize");
	}

	public void setFrom(String from)
	{
		set("from", from);
	}

	public void setTo(String to)
	{
		set("to", to);
	}

	public boolean isTransferAttachment()
	{
		return getAttachPath() != null && getAttachPath().length() > 0;
	}

	/**
	 * 发送前准备附件：目录先压缩为临时.zip（发送后删除），attachsize为文件长度
	 * @return 附件不存在时为false
	 */
	public boolean preAttach()
	{
		File _file = new File(getAttachPath());
		try
		{
			if(_file.isDirectory())
			{
				File _zip = File.createTempFile("mms", ".zip");
				ZipOutputStream _zout = new ZipOutputStream(new FileOutputStream(_zip));
				try
				{
					zip(_zout, _file, "");
				}
				finally
				{
					_zout.close();
				}
				_file = _zip;
				// attachPath now names the temporary zip, so the archive is what gets sent, not
				// the folder.
				setAttachPath(_zip.getPath());
			}
		}
		catch(IOException ex)
		{
			log.error("压缩附件" + _file + "失败", ex);
			return false;
		}
		// Also rejects a missing path, or one that is neither a folder nor a plain file.
		if(!_file.isFile())
		{
			return false;
		}
		setAttachsize((int)_file.length());
		return true;
	}

	private static void zip(ZipOutputStream zout, File folder, String prefix) throws IOException
	{
		for(File _file : folder.listFiles())
		{
			if(_file.isDirectory())
			{
				// Entry names are relative to the top folder and use / separators, for example
				// sub/b.jpg. Folders get no entry of their own, so empty ones are left out.
				zip(zout, _file, prefix + _file.getName() + "/");
				continue;
			}
			zout.putNextEntry(new ZipEntry(prefix + _file.getName()));
			Files.copy(_file.toPath(), zout);
			zout.closeEntry();
		}
	}
}
