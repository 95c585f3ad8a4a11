/*
 * Holds one shared file's owner, ids, names and the progress of its upload and download, and keeps
 * some of these in step as they change. Setting upload state 3 also ends uploading and sets
 * uploadSize to fileSize, while setUploadSize reaching fileSize exactly sets state 3; download
 * state 4 clears the download size, destination and flag, and startDownload sets state 6 from
 * zero. Other setters store their value alone.
 */
package com.wh2007.fileshare;

import com.wh2007.fileshare.listener.ShareMarker;

import java.io.Serializable;

public class FileShareItem implements ShareMarker, Serializable {

	private long userID = 0;
	private long fileID = 0;
	private String dstName = "";
	private String fileName = "";
	private String dstPath = "";
	private String nickName = "";
	private long fileSize = 0;
	private long uploadSize = 0;
	private long downloadSize = 0;
	private boolean bSelfFile = false;
	private boolean bUploading = false;
	private boolean bDownloading = false;
	/**
	 * Defaults 3 and 4 are the same values the setters treat as an ended upload and as no
	 * download.
	 */
	private int uploadState = 3;
	private int downloadState = 4;
	public FileShareItem(
			long userID,
			long fileID,
			String fileName,
			String nickName,
			long fileSize,
			long uploadSize,
			long downloadSize,
			boolean bSelfFile)
	{
		this.userID = userID;
		this.fileID = fileID;
		this.fileName = fileName;
		this.nickName = nickName;
		this.fileSize = fileSize;
		this.uploadSize = uploadSize;
		this.downloadSize = downloadSize;
		this.bSelfFile = bSelfFile;
		
		// Upload fields follow the sizes: fileSize 1000 with uploadSize 400 gives uploading and
		// state 1, while uploadSize 1000 gives state 3; the download keeps its defaults, state 4
		// and an empty destination.
		if(uploadSize < fileSize)
		{
			this.bUploading = true;
			this.uploadState = 1;
		}
		else
		{
			this.bUploading = false;
			this.uploadState = 3;
		}
	}
	
	/**
	 * Every value is copied as given, so flags, sizes and states need not agree here.
	 */
	public FileShareItem(
			long userID,
			long fileID,
			String fileName,
			String dstPath,
			String dstName,
			String nickName,
			long fileSize,
			long uploadSize,
			long downloadSize,
			boolean bSelfFile,
			boolean bUploading,
			boolean bDownloading,
			int uploadState,
			int downloadState)
	{
		this.userID = userID;
		this.fileID = fileID;
		this.dstPath = dstPath;
		this.dstName = dstName;
		this.fileName = fileName;
		this.nickName = nickName;
		this.fileSize = fileSize;
		this.uploadSize = uploadSize;
		this.downloadSize = downloadSize;
		this.bSelfFile = bSelfFile;
		this.bUploading = bUploading;
		this.bDownloading = bDownloading;
		this.uploadState = uploadState;
		this.downloadState = downloadState;
	}
	
	public long getDownloadSize() {
		return downloadSize;
	}
	public int getDownloadState() {
		return downloadState;
	}
	public String getDstName() {
		return dstName;
	}
	public String getDstPath() {
		return dstPath;
	}
	public long getFileID() {
		return fileID;
	}
	public String getFileName() {
		return fileName;
	}
	public long getFileSize() {
		return fileSize;
	}
	public String getNickName() {
		return nickName;
	}
	public long getUploadSize() {
		return uploadSize;
	}
	public int getUploadState() {
		return uploadState;
	}
	public long getUserID() {
		return userID;
	}
	public boolean isDownloading() {
		return bDownloading;
	}
	public boolean isSelfFile() {
		return bSelfFile;
	}
	public boolean isUploading() {
		return bUploading;
	}
	/**
	 * Stored as is; no state changes with the download size.
	 */
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}
	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
		if(downloadState == 4)
		{
			this.downloadSize = 0;
			this.dstPath = "";
			this.dstName = "";
			this.bDownloading = false;
		}
	}
	public void setDownloading(boolean bDownloading) {
		this.bDownloading = bDownloading;
	}
	public void setDstName(String dstName) {
		this.dstName = dstName;
	}
	public void setDstPath(String dstPath) {
		this.dstPath = dstPath;
	}
	public void setFileID(long nID) {
		this.fileID = nID;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setSelfFile(boolean bSelfFile) {
		this.bSelfFile = bSelfFile;
	}
	public void setUploadSize(long uploadSize) {
		this.uploadSize = uploadSize;
		// Only exact equality completes: with fileSize 1000, setUploadSize(1200) leaves the state
		// and the flag as they were.
		if(uploadSize == this.fileSize)
		{
			this.uploadState = 3;
			this.bUploading = false;
		}
	}
	public void setUploadState(int nUploadState) {
		this.uploadState = nUploadState;
		// Other states change only the state; the uploading flag must be set separately.
		if(nUploadState == 3)
		{
			this.bUploading = false;
			this.uploadSize = this.fileSize;
		}
	}
	public void setUploading(boolean bUploading) {
		this.bUploading = bUploading;
	}
	public void setUserID(long userID) {
		this.userID = userID;
	}
	/**
	 * Unlike setDownloadState(6), this also resets downloadSize to 0 and records the destination.
	 */
	public void startDownload(String dstPath, String dstName)
	{
		this.downloadState = 6;
		this.downloadSize = 0;
		this.dstPath = dstPath;
		this.dstName = dstName;
		this.bDownloading = true;
	}
}
