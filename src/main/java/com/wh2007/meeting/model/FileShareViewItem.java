package com.wh2007.meeting.model;

import com.wh2007.fileshare.FileShareItem;

/**
 * A row of the file-share lists: a shared file copied from the engine's FileShareItem, or a group
 * label (state -1) carrying dividerText.
 */
public class FileShareViewItem extends FileShareItem {

    public String dividerText;

    public FileShareViewItem(FileShareItem item) {
        super(item.getUserID(), item.getFileID(), item.getFileName(), item.getDstPath(), item.getDstName(),
                item.getNickName(), item.getFileSize(), item.getUploadSize(), item.getDownloadSize(),
                item.isSelfFile(), item.isUploading(), item.isDownloading(), item.getUploadState(),
                item.getDownloadState());
    }

    /**
     * A group label: the upload (isUpload) or download state is set to the given state.
     */
    public FileShareViewItem(int state, String dividerText, boolean isUpload) {
        super(0, 0, "", "", 0, 0, 0, false);
        this.dividerText = dividerText;
        if (isUpload) {
            setUploadState(state);
        } else {
            setDownloadState(state);
        }
    }

    /**
     * The file name without the folders of the uploader's path.
     */
    public String getRealName() {
        String name = getFileName() == null ? "" : getFileName();
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }
}
