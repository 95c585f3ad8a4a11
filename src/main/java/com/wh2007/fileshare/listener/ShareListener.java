/*
 * Declares the contract a file-share listener implements to move typed data and sized chunks,
 * handle share requests to a target, take a callback, report codes and be closed.
 */
package com.wh2007.fileshare.listener;

import com.wh2007.fileshare.FileShareItem;

/**
 * Share file listener
 */
public interface ShareListener {

    int writeData(int type, byte[] buffer, int size);

    int readChunk(long size);

    int writeChunk(long size, int hasRead);

    int handleRequest(FileShareItem sourceItem, String targetAccount, String targetSender);

    int register(IFileShareCallback callback);

    int reportCode(short code);

    void close();

    boolean isOpen();
}
