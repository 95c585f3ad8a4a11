package com.wh2007.fileshare;

import com.wh2007.fileshare.listener.IFileShareCallback;
import com.wh2007.open.util.ByteWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class FileShareSession
{
	IFileShareCallback callback;
	FileShareManager manager;
	long fileId;
	boolean isUpload;
	File srcFile;
	File dstFile;
	String dstPath;
	long fileSize;
	long totalOffset;
	boolean initialized;
	int uploadState;
	int downloadState;
	long resumeOffset;
	long position;
	boolean isDownloading;
	
	FileInputStream inputStream = null;
	FileOutputStream outputStream = null;
	FileShareSession(IFileShareCallback callback,
			long userId,
			long fromUserId,
			String fieldName,
			String name,
			long fileId,
			boolean isUpload,
			boolean isDownloading,
			boolean isSelfFile,
			long offset,
			long totalOffset,
			long totalSize,
			File srcFile,
			File dstFile,
			String dstPath,
			FileShareManager manager)
	{
		if(null == callback)
		{
			throw new NullPointerException("IFileShareCallback can't be null !");
		}
		if(null == manager)
		{
			throw new NullPointerException("FileShareManager can't be null in session !");
		}
		this.callback = callback;
		this.srcFile = srcFile;
		this.dstFile = dstFile;
		this.dstPath = dstPath;
		this.fileId = fileId;
		this.isUpload = isUpload;
		this.resumeOffset = offset;
		this.totalOffset = totalOffset;
		this.fileSize = totalSize;
		this.isDownloading = isDownloading;
		this.manager = manager;
		this.initialized = false;
		if(isUpload)
		{
			this.uploadState = 1;
		}
		else
		{
			this.uploadState = 3;
		}
		if(isDownloading)
		{
			this.downloadState = 6;
			this.sendStatus();
		}
		else
		{
			this.downloadState = 4;
		}
	}
	void resume(long pendingSize, String dstPath, File dstFile)
	{
		this.downloadState = 6;
		this.totalOffset = pendingSize;
		this.dstFile = dstFile;
		this.dstPath = dstPath;
		this.isDownloading = true;
		this.sendStatus();
	}
	void resumeUpload()
	{
		if(isUpload && initialized)
		{
			int nStatusCode = this.sendNextChunk();
			if(0 != nStatusCode)
			{
				this.uploadState = 0;
				this.position = this.resumeOffset = 0;
				
				FileShareManager manager = this.manager;
				if(null == manager)
				{
					return ;
				}
				manager.sendSessionState(fileId, nStatusCode);
			}
		}
	}
	void complete()
	{
		this.uploadState = 3;
		this.position = this.resumeOffset = this.fileSize;
		this.isUpload = false;
		
		FileShareManager manager = this.manager;
		if(null == manager)
		{
			return ;
		}
		manager.sendSessionInfo(fileId);
	}
	void close()
	{
		try
		{
			if(null != inputStream)
			{
				inputStream.close();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		boolean bOpened = false;
		try
		{
			if(null != outputStream)
			{
				outputStream.close();
				bOpened = true;
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		try
		{
			if(bOpened && null != dstFile)
			{
				dstFile.delete();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		callback = null;
		manager = null;
	}
	int sendNextChunk()
	{
		if(!initialized)
		{
			return 0;
		}
		if(1 != uploadState)
		{
			return 0;
		}
		if(null == srcFile || !srcFile.exists())
		{
			return -5535;
		}
		if(srcFile.isDirectory() || !srcFile.canRead())
		{
			return -5534;
		}
		try
		{
			if(null == inputStream)
			{
				inputStream = new FileInputStream(srcFile);
				if(resumeOffset <= 0)
				{
					resumeOffset = position;
				}
			}
			if(resumeOffset > 0)
			{
				inputStream.skip(resumeOffset);
				position = resumeOffset;
				resumeOffset = 0;
			}
			// Whole file sent: close the stream and finish the upload
			if(fileSize <= 0 || position == fileSize)
			{
				if(null != inputStream)
				{
					inputStream.close();
					inputStream = null;
				}
				complete();
				return 0;
			}
			int blockSize = (int)(((fileSize - position) > 4000 ? (4000) : (fileSize - position)));
			if(blockSize <= 0)
			{
				if(null != inputStream)
				{
					inputStream.close();
					inputStream = null;
				}
				complete();
				return 0;
			}
			int frameSize = blockSize + 128; //bytes needs information header
			byte[] frameBuffer = new byte[frameSize];
			ByteWriter writer = new ByteWriter(frameBuffer, 128, false);
			writer.writeLong(fileId);
			writer.writeLong(position);
			writer.writeInt(blockSize); //max file sub block size 4000;
			int len = inputStream.read(frameBuffer, writer.getPosition(), blockSize);
			if(len != blockSize)
			{
				if(null != inputStream)
				{
					inputStream.close();
					inputStream = null;
				}
				return -5533;
			}
			IFileShareCallback callback = this.callback;
			if(null != callback)
			{
				callback.sendPacket('\u0004', (short)0, (short)9051, frameBuffer, writer.getPosition() + len, true);
			}
			position += len;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			try
			{
				if(null != inputStream)
				{
					inputStream.close();
					inputStream = null;
				}
			}
			catch(IOException ex2)
			{
				ex2.printStackTrace();
				return -5533;
			}
			return -5533;
		}
		return 0;
	}
	int sendStatus()
	{
		byte[] buffer = new byte[256];
		ByteWriter writer = new ByteWriter(buffer, buffer.length, false);
		writer.writeLong(fileId);
		writer.writeBoolean(isDownloading);
		writer.writeLong(totalOffset);
		IFileShareCallback callback = this.callback;
		if(null == callback)
		{
			return -5494;
		}
		return callback.sendPacket('\u0004', (short)0, (short)9053, buffer, writer.getPosition(), true);
	}
	int setState(int nState)
	{
		switch(nState)
		{
		case 1:{
			if(1 == uploadState)
			{
				break;
			}
			this.uploadState = 1;
			if(isUpload)
			{
				IFileShareCallback callback = this.callback;
				if(null == callback)
				{
					return -5494;
				}
				return callback.sendPacket('\u0004', (short)0, (short)2, null, 0, false);
			}
			}break;
		case 2:{
			this.uploadState = nState;
			}break;
		case 6:{
			this.downloadState = nState;
			this.sendStatus();
			}break;
		case 7:{
			this.downloadState = nState;
			}break;
		case 4:{
			this.totalOffset = 0;
			this.isDownloading = false;
			if(4 != downloadState)
			{
				if(null != dstFile)
				{
					dstFile.delete();
				}
			}
			this.downloadState = nState;
			}break;
		default:
			break;
		}
		return 0;
	}
	int getState(int nState)
	{
		return (0 == nState) ? uploadState : downloadState;
	}
}
