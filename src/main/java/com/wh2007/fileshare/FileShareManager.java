/*
 * Tracks file transfer sessions in a map keyed by session id, beside an ordered list of those ids,
 * and turns engine messages and caller requests into session state changes and reports sent
 * through the registered callback. register must come first: with no callback, addSession creates
 * nothing and the senders return early or give -5494. Downloads start or resume in handleRequest;
 * uploads start from message 45901 once the file link is ready, and each reportCode call sends at
 * most one further chunk per session. serializeSession both encodes a session and removes it once
 * its state is no longer active.
 */
package com.wh2007.fileshare;

import com.wh2007.fileshare.listener.IFileShareCallback;
import com.wh2007.fileshare.listener.ShareListener;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class FileShareManager implements ShareListener
{
	private volatile boolean running;
	/**
	 * Guarded by sessionLock; a session's fileId always equals its key, because both addSession
	 * callers pass the session id for it.
	 */
	private HashMap<Long, FileShareSession> sessions = null;
	private IFileShareCallback callback = null;
	/**
	 * Guarded by listLock; addSession moves an id to the end, so the most recently added or
	 * resumed session comes last.
	 */
	private LinkedList<Long> recentIds = null;
	/**
	 * sessionLock may be held while listLock is taken (readChunk through serializeSession), never
	 * the other way round, since list users copy and release the list before locking sessions.
	 */
	private ReentrantLock sessionLock = null;
	private ReentrantLock listLock = null;
	/** Set once the file link has joined the room: uploads may send from then on. */
	private volatile boolean linkReady = false;
	
	public FileShareManager()
	{
		running = false;
		sessions = new HashMap<Long, FileShareSession>();
		recentIds = new LinkedList<Long>();
		sessionLock = new ReentrantLock();
		listLock = new ReentrantLock();
	}
	@Override
	public int register(IFileShareCallback callback)
	{
		// Registering again replaces the callback for new sessions only; each FileShareSession
		// keeps the callback it was built with.
		if(null == callback)
		{
			throw new NullPointerException("IFileShareCallback can't be null !");
		}
		this.callback = callback;
		this.running = true;
		return 0;
	}
	@Override
	public void close()
	{
		// Only the callback and the flag are dropped; sessions in the map stay, each holding its
		// own callback.
		this.callback = null;
		this.running = false;
	}
	@Override
	public boolean isOpen()
	{
		return running;
	}
	private FileShareSession getSession(long sessionId)
	{
		// Id 0 is never looked up; the lock is reentrant, so handleRequest can call this while
		// already holding it.
		if(0 == sessionId)
		{
			return null;
		}
		sessionLock.lock();
		try
		{
			return sessions.get(sessionId);
		}
		finally
		{
			sessionLock.unlock();
		}
	}
	void sendSessionState(long sessionId, int nState)
	{
		// The whole 1024-byte buffer is sent, zero-padded past the written fields, and stays all
		// zeros when no session has the id. Flag 0 also removes the session unless its download
		// state is 6 or 7, so reporting on an upload session ends it.
		byte[] buffer = serializeSession(sessionId, 0, nState);
		
		// Copied to a local so the null check and the call use the same reference even if close()
		// runs in between.
		IFileShareCallback callback = this.callback;
		if(null == callback)
		{
			return ;
		}
		
		callback.sendEvent(45910, buffer.length, buffer);
	}
	@Override
	public int handleRequest(FileShareItem item, String dirPath, String fileName)
	{
		long dispatcherId = item.getUserID();
		long fileId = item.getFileID();
		// This derived id, not fileId, keys the map and becomes the session's own fileId.
		long sessionId = DeviceIds.makeDeviceId(dispatcherId, (byte)7, fileId);
		
		// Plain concatenation: "dl/" and "a.txt" give dl/a.txt, but "dl" gives dla.txt.
		String fullPath = dirPath + fileName;
		File file = new File(fullPath);
		
		//Get session and resume;
		boolean bRecreate = true;
		// An existing session for the same file is resumed from the item's downloadSize with the
		// new path; otherwise a fresh one is added below.
		sessionLock.lock();
		try
		{
			FileShareSession session = this.getSession(sessionId);
			if(null != session)
			{
				bRecreate = false;
				session.resume(item.getDownloadSize(), fullPath, file);
			}
		}
		finally
		{
			sessionLock.unlock();
		}
		
		if(bRecreate)
		{
			// The file size goes in twice, becoming the session's fileSize and its resumeOffset,
			// and downloadSize becomes totalOffset, where 9055 data must start; an item upload
			// state of 1 or 3 is copied with uploadSize as position. Building a downloading
			// session sends its 9053 status at once.
			addSession(dispatcherId,
					fileId,
					item.getNickName(),
					item.getFileName(),
					fullPath,
					sessionId,
					true/*isSelfFile*/,
					false,
					true/*isDownloading*/,
					null/*srcFile*/,
					file,
					item.getFileSize(),
					item.getFileSize(),
					item.getDownloadSize(),
					item.getUploadState(),
					item.getUploadSize());
		}
		
		// The 45902 request carries the item's fileId with the raw directory and name, and goes
		// out only after the session is in place; -5494 below still leaves that session created or
		// resumed.
		final byte[] buffer = new byte[1024];
		ByteWriter writer = new ByteWriter(buffer, buffer.length, false);
		writer.writeLong(fileId);
		writer.writeString(dirPath, false);
		writer.writeString(fileName, false);
		IFileShareCallback callback = this.callback;
		if(null == callback)
		{
			return -5494;
		}
		callback.sendEvent(45902, writer.getPosition(), buffer);
		return 0;
	}
	void sendSessionInfo(long sessionId)
	{
		byte[] buffer = serializeSession(sessionId, 0, 0);
		
		IFileShareCallback callback = this.callback;
		if(null == callback)
		{
			return ;
		}
		
		callback.sendEvent(45911, buffer.length, buffer);
	}
	@Override
	public int readChunk(long sessionId)
	{
		byte[] buffer = null;
		sessionLock.lock();
		try
		{
			FileShareSession session = sessions.get(sessionId);
			if(null != session)
			{
				// setState(4) zeroes totalOffset, clears isDownloading and deletes dstFile unless
				// the download state was already 4; flag 1 then removes the session unless its
				// upload state is 1 or 2, so a session in upload state 3 is dropped.
				session.setState(4);
				buffer = serializeSession(sessionId, 1, 0);
			}
		}
		finally
		{
			sessionLock.unlock();
		}
		
		IFileShareCallback callback = this.callback;
		if(null == callback)
		{
			// The state change and any removal above have already happened when -5494 is returned.
			return -5494;
		}
		if(null != buffer)
		{
			callback.sendEvent(45907, buffer.length, buffer);
		}
		return 0;
	}
	private void addSession(long fromUserId,
			long fileId,
			String fieldName,
			String fileName,
			String dirPath,
			long sessionId,
			boolean isSelfFile,
			boolean isUploading,
			boolean isDownloading,
			File srcFile,
			File dstFile,
			long pendingSize,
			long fileSize,
			long totalOffset,
			int uploadState,
			long uploadOffset)
	{
		IFileShareCallback callback = this.callback;
		if(null == callback)
		{
			return ;
		}
		sessionLock.lock();
		try
		{
			// A duplicate id leaves the existing session untouched but still moves the id to the
			// end of recentIds.
			if(!sessions.containsKey(sessionId))
			{
				FileShareSession session = new FileShareSession(callback,
					fromUserId,
					fileId,
					fieldName,
					fileName,
					sessionId,
					isUploading,
					isDownloading,
					isSelfFile,
					fileSize,
					totalOffset,
					pendingSize,
					srcFile,
					dstFile,
					dirPath,
					this);
				// Only 1 or 3 overrides; other values keep the constructor's choice from
				// isUploading.
				if(1 == uploadState || 3 == uploadState)
				{
					session.uploadState = uploadState;
					session.position = uploadOffset;
				}
				sessions.put(sessionId, session);
			}
		}
		finally
		{
			sessionLock.unlock();
		}
		listLock.lock();
		try
		{
			// remove with a long boxes it to Long and calls remove(Object); it never resolves to
			// remove(int index).
			recentIds.remove(sessionId);
			recentIds.add(sessionId);
		}
		finally
		{
			listLock.unlock();
		}
	}
	@Override
	public int writeChunk(long sessionId, int nState)
	{
		IFileShareCallback callback = this.callback;
		if(null == callback)
		{
			return -5494;
		}
		
		LinkedList<Long> copyList = null;
		listLock.lock();
		try
		{
			copyList = new LinkedList<Long>(recentIds);
		}
		finally
		{
			listLock.unlock();
		}
		// Only the session with the given id is updated and reported
		byte[] buffer = null;
		ByteWriter writer = null;
		boolean bNeedsAck = false;
		for(Long sampleId : copyList)
		{
			sessionLock.lock();
			try
			{
				// continue skips the break, so the loop stops at the first matching id that has a
				// session.
				if(sessionId != sampleId.longValue())
				{
					continue;
				}
				FileShareSession session = sessions.get(sampleId);
				if(null == session)
				{
					continue;
				}
				session.setState(nState);
				// 4 + 8 + 8 + 8 + 4 + 4 = 36 bytes: the local id, the session id, position,
				// totalOffset and both states.
				buffer = new byte[36];
				writer = new ByteWriter(buffer, buffer.length, false);
				writer.writeInt(callback.getLocalId());
				writer.writeLong(sampleId);
				writer.writeLong(session.position);
				writer.writeLong(session.totalOffset);
				writer.writeInt(session.uploadState);
				writer.writeInt(session.downloadState);
				bNeedsAck = true;
			}
			finally
			{
				sessionLock.unlock();
			}
			break;
		}
		
		if(bNeedsAck)
		{
			callback.sendEvent(45905, writer.getPosition(), buffer);
		}
		return 0;
	}
	private byte[] serializeSession(long sessionId, int nSendFlag, int nState)
	{
		byte[] buffer = new byte[1024];
		ByteWriter writer = new ByteWriter(buffer, buffer.length, false);
		
		boolean bCloses = false;
		sessionLock.lock();
		try
		{
			FileShareSession session = sessions.get(sessionId);
			if(null != session)
			{
				// Fields are written only when the session exists: state, id, fileSize, position,
				// totalOffset, both states, then dstPath if set.
				writer.writeInt(nState);
				writer.writeLong(sessionId);
				writer.writeLong(session.fileSize);
				writer.writeLong(session.position);
				writer.writeLong(session.totalOffset);
				writer.writeInt(session.uploadState);
				writer.writeInt(session.downloadState);
				if(null != session.dstPath)
				{
					writer.writeString(session.dstPath, false);
				}
				// A session that is neither running nor paused is removed and closed
				if(0 != nSendFlag)
				{
					// Upload states 1 and 2 keep the session, as download states 6 and 7 do below.
					int uploadState = session.getState(0);
					if(1 == uploadState || 2 == uploadState)
					{
						;
					}
					else
					{
						session = sessions.remove(sessionId);
						if(null != session)
						{
							// close() deletes dstFile only when an output stream was still open,
							// so a download whose stream was cleared on completion survives.
							session.close();
						}
						bCloses = true;
					}
				}
				else 
				{
					int downloadState = session.getState(1);
					if(6 == downloadState || 7 == downloadState)
					{
						;
					}
					else
					{
						session = sessions.remove(sessionId);
						if(null != session)
						{
							session.close();
						}
						bCloses = true;
					}
				}
			}
		}
		finally
		{
			sessionLock.unlock();
		}
		
		// The list is updated after this method releases sessionLock, though a caller such as
		// readChunk may still hold it.
		if(bCloses)
		{
			listLock.lock();
			try
			{
				recentIds.remove(sessionId);
			}
			finally
			{
				listLock.unlock();
			}
		}
		
		return buffer;
	}
	@Override
	public int reportCode(short nTotalUsed)
	{
		LinkedList<Long> copyList = null;
		listLock.lock();
		try
		{
			copyList = new LinkedList<Long>(recentIds);
		}
		finally
		{
			listLock.unlock();
		}
		// Each session gets one resumeUpload call; it sends only for an initialized upload in
		// state 1, and a failed read resets it to state 0 and reports the code.
		for(Long sampleId : copyList)
		{
			sessionLock.lock();
			try
			{
				FileShareSession session = sessions.get(sampleId);
				if(null != session)
				{
					session.resumeUpload();
				}
			}
			finally
			{
				sessionLock.unlock();
			}
		}
		
		return 0;
	}

	/**
	 * Messages of the engine to the file module (module 2): 45000 a link joined the room
	 * {i64 id, i16 connType, i16 connIndex, i16 pointId}, the file link (4) lets uploads start;
	 * 45901 a file of this user accepted (9001) or left unfinished (9007), the 9000 record and
	 * {i16 result}: its upload; 45904 a shared file removed {i64 userId, i64 sessionId, i16 result}:
	 * its transfer fails; on the file link, 9052 an upload chunk stored {i64 sessionId, i64 size},
	 * 9054 the answer to a download request {i64 sessionId, i16 result} and 9055 download data
	 * {i64 sessionId, i64 offset, i32 len, byte[len]}.
	 */
	@Override
	public int writeData(int nState, byte[] buffer, int nOffset)
	{
		ByteWriter reader = new ByteWriter(buffer, nOffset, true);
		switch(nState)
		{
		case 45000:{
			reader.readLong();
			// The link id is read and skipped; any other connection type leaves linkReady as it
			// was.
			if(4 != reader.readShort())
			{
				break;
			}
			linkReady = true;
			sessionLock.lock();
			try
			{
				// Sessions added before the link was ready are marked initialized here, then
				// reportCode sends each its first chunk.
				for(FileShareSession session : sessions.values())
				{
					session.initialized = true;
				}
			}
			finally
			{
				sessionLock.unlock();
			}
			reportCode((short)0);
			}break;
		case 45901:{
			// The leading int and the boolean after uploadSize are read only to reach the next
			// field.
			reader.readInt();
			long ownerId = reader.readLong();
			long sessionId = reader.readLong();
			String nickName = reader.readString(false);
			String fileName = reader.readString(false);
			long fileSize = reader.readLong();
			long uploadSize = reader.readLong();
			reader.readBoolean();
			// A non-zero result or an already known id stops here, so a repeated 45901 does not
			// restart an upload.
			if(0 != reader.readShort() || null != getSession(sessionId))
			{
				break;
			}
			// sessionId doubles as the file id, and the source File is built from the bare file
			// name; uploadSize becomes both resumeOffset and position, so with fileSize 10000 and
			// uploadSize 4000 the first chunk skips 4000 bytes and sends bytes 4000 to 7999.
			addSession(ownerId, sessionId, nickName, fileName, null, sessionId, true, true, false,
					new File(fileName), null, fileSize, uploadSize, 0, 1, uploadSize);
			sessionLock.lock();
			try
			{
				FileShareSession session = sessions.get(sessionId);
				// Without the file link, the session waits for 45000 to start it.
				if(null != session && linkReady)
				{
					session.initialized = true;
					session.resumeUpload();
				}
			}
			finally
			{
				sessionLock.unlock();
			}
			}break;
		case 45904:{
			reader.readLong();
			long sessionId = reader.readLong();
			if(0 == reader.readShort())
			{
				// Only a zero result fails the transfer, always with -5535.
				failSession(sessionId, -5535);
			}
			}break;
		case 9054:{
			long sessionId = reader.readLong();
			short nCode = reader.readShort();
			// A zero code means the request was accepted and needs nothing here.
			if(0 != nCode)
			{
				failSession(sessionId, nCode);
			}
			}break;
		case 9052:
		case 9055:{
			long sessionId = reader.readLong();
			long offset = reader.readLong();
			int nResult = 0;
			byte[] progress = null;
			sessionLock.lock();
			try
			{
				FileShareSession session = sessions.get(sessionId);
				if(null == session)
				{
					// break leaves the switch; the finally block still releases the lock.
					break;
				}
				// Data of a paused or ended download, or not at the end of what is written, is
				// dropped; a resume asks for it again from totalOffset.
				if(9055 == nState)
				{
					if(6 != session.downloadState || offset != session.totalOffset)
					{
						break;
					}
					int len = reader.readInt();
					try
					{
						if(null == session.outputStream)
						{
							// offset above 0 appends, so resuming at 4000 continues the existing
							// file; offset 0 truncates any earlier one.
							session.outputStream = new FileOutputStream(session.dstFile, offset > 0);
						}
						session.outputStream.write(buffer, reader.getPosition(), len);
						// With fileSize 10000, totalOffset 8000 and len 2000, the sum reaches
						// 10000 and the download completes.
						session.totalOffset += len;
						if(session.totalOffset >= session.fileSize)
						{
							// closed and cleared first, so closing the session keeps the file
							session.outputStream.close();
							session.outputStream = null;
							session.downloadState = 8;
							session.isDownloading = false;
							nResult = 8;
						}
					}
					catch(IOException ex)
					{
						ex.printStackTrace();
						session.downloadState = 5;
						nResult = -5533;
					}
				}
				if(0 == nResult)
				{
					progress = serializeProgress(session);
				}
			}
			finally
			{
				sessionLock.unlock();
			}
			IFileShareCallback callback = this.callback;
			// State 8 goes out as 45911, and serializeSession then drops the session because 8 is
			// neither 6 nor 7; a failure goes out as 45910 with -5533, and if the stream had
			// opened, closing the session deletes the partial file.
			if(8 == nResult)
			{
				sendSessionInfo(sessionId);
			}
			else if(0 != nResult)
			{
				sendSessionState(sessionId, nResult);
			}
			else if(null != progress && null != callback)
			{
				// Plain progress, including every 9052, goes out as 45905.
				callback.sendEvent(45905, progress.length, progress);
			}
			}break;
		default:
			break;
		}
		// Returns 0 for every message, handled or not.
		return 0;
	}
	/**
	 * The 45905 record of writeChunk: local id, session id, position, totalOffset, both states.
	 */
	private byte[] serializeProgress(FileShareSession session)
	{
		IFileShareCallback callback = this.callback;
		byte[] buffer = new byte[36];
		ByteWriter writer = new ByteWriter(buffer, buffer.length, false);
		// Writes 0 as the local id when no callback is registered.
		writer.writeInt(null == callback ? 0 : callback.getLocalId());
		writer.writeLong(session.fileId);
		writer.writeLong(session.position);
		writer.writeLong(session.totalOffset);
		writer.writeInt(session.uploadState);
		writer.writeInt(session.downloadState);
		return buffer;
	}
	/**
	 * Ends a transfer as failed (download state 5, upload state 0) and reports it as 45910 with the
	 * code; the session is dropped, and with it a partly written download.
	 */
	private void failSession(long sessionId, int nCode)
	{
		sessionLock.lock();
		try
		{
			FileShareSession session = sessions.get(sessionId);
			if(null == session)
			{
				return;
			}
			// A downloading session fails its download state, any other its upload state; for an
			// upload, the 45910 report then removes it because its download state is neither 6 nor
			// 7.
			if(session.isDownloading)
			{
				session.downloadState = 5;
			}
			else
			{
				session.uploadState = 0;
			}
		}
		finally
		{
			sessionLock.unlock();
		}
		// Sent after the lock is released; serializeSession takes sessionLock itself.
		sendSessionState(sessionId, nCode);
	}
	
}
