/*
 * Drives the meeting's shared-file list. It builds upload and download rows from ConfManager's
 * file collection and handles taps: a row tap starts a download after several checks, and a child
 * tap toggles upload state or deletes a file after confirmation. File and meeting callbacks are
 * not handled in place. Each one packs its result code into a Bundle and posts message 96 through
 * FileShareHandler, whose handleMessage calls onResultCode, which rebuilds the whole list. The
 * adapter is created in initViews and meetingActivity is set in bindActivity; both stay null until
 * attachView reaches those steps.
 */
package com.wh2007.meeting.presenter;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.host.DialogClickListener;
import com.wh2007.meeting.host.MeetingActivity;
import com.wh2007.meeting.model.FileShareViewItem;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.UploadPresenter;
import com.wh2007.meeting.fileshare.view.UploadView;
import com.wh2007.meeting.ui.adapters.UploadRvAdapter;
import com.wh2007.open.handler.BaseHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class FileSharePresenter  extends MeetingBasePresenter<UploadView> implements UploadPresenter,
        BaseRvAdapter.OnItemClickListener,
        BaseRvAdapter.OnChildClickListener  {
    /**
     * Created with this presenter at construction. Every callback below routes its work through
     * sendMessage on this handler instead of touching the adapter directly.
     */
    private FileShareHandler handler = new FileShareHandler(this);
    /**
     * Stays null until initViews runs. Listener registration happens earlier, so refreshList must
     * tolerate the null.
     */
    private UploadRvAdapter adapter = null;

    /**
     * Stores nFlags under "nowPrivilege" and posts what 61.
     */
    @Override
    public void onPrivilegeUpdate(int nPrivLevel, int nFlags) {
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("nowPrivilege", nFlags);
        sendMessage(61, bundle);
    }

    @Override
    public void onMeetingResult(short resultCode, long userId) {
        // The super call reaches the empty base implementation.
        super.onMeetingResult(resultCode, userId);
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        sendMessage(96, bundle);
    }

    /**
     * The result code is never inspected, so success and failure both lead to a full rebuild.
     */
    private void onResultCode(short resultCode) {
        refreshList();
    }


    /**
     * Assigned in bindActivity and null before that, so onItemClick checks it before use.
     */
    private MeetingActivity meetingActivity = null;

    @Override
    protected void bindActivity() {
        super.bindActivity();

        // Throws ClassCastException during attach if the view's context is not a MeetingActivity.
        meetingActivity = (MeetingActivity) viewProxy.getContext();
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();

        handler.quit();
    }

    @Override
    protected void initViews() {
        // Creates the adapter with the empty-row layout, hands it to the view, registers this
        // presenter for row and child clicks, then fills it once.
        adapter = new UploadRvAdapter(viewProxy.getContext(), R.layout.item_file_empty_rv);
        viewProxy.setUploadAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnChildClickListener(this);

        refreshList();
    }

    /**
     * Rebuilds both sections from scratch on each call. For example, entries [A uploading, null, B
     * not uploading] give uploads [A] and downloads [B]. The null entry is removed through the
     * iterator rather than just skipped.
     */
    private void refreshList() {
        ConfManager confManager = ConfManager.getInstance();

        ArrayList<FileShareViewItem> uploads = new ArrayList<>();
        ArrayList<FileShareViewItem> downloads = new ArrayList<>();
        Iterator<com.wh2007.fileshare.FileShareItem> it2 = confManager.getFileShares().iterator();

        while (it2.hasNext()) {
            com.wh2007.fileshare.FileShareItem item = it2.next();
            if (item == null) {
                it2.remove();
                continue;
            }

            // Only isUploading decides the section; every other non-null item goes to the download
            // list.
            if ( item.isUploading() ) {
                uploads.add(new FileShareViewItem(item));
            } else {
                downloads.add(new FileShareViewItem(item));
            }
        }

        // The lists are built even when the adapter is null, but they are dropped in that case.
        if (adapter != null) {
            adapter.refreshData(uploads, downloads);
        }
    }

    @Override
    public void onFileListUpdated(short resultCode, ArrayList<com.wh2007.fileshare.FileShareItem> listFileShare, ArrayList<com.wh2007.fileshare.FileShareItem> listFileRecv) {
        super.onFileListUpdated(resultCode, listFileShare, listFileRecv);

        // Posts 96 like the other file callbacks. The refresh then reads the files again from
        // ConfManager.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putSerializable("listFileShare", listFileShare);
        sendMessage(96, bundle);
    }

    @Override
    public void onFileResult(short resultCode, long userId) {
        super.onFileResult(resultCode, userId);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        sendMessage(96, bundle);
    }

    @Override
    public void onChildClick(View childView, Object itemDate, int position) {
        FileShareViewItem shareItem = null;
        // Any other item type leaves shareItem null, and the click is ignored after the manager
        // check.
        if ( itemDate instanceof FileShareViewItem ) {
            shareItem = (FileShareViewItem) itemDate;
        }

        ConfManager confManager = ConfManager.getInstance();
        if ( confManager == null ) {
            return;
        }

        if ( shareItem == null ) {
            return;
        }

        switch (childView.getId()) {
            case R.id.iv_state:
                // toggle the upload state between 1 and 2
                if ( shareItem.getUploadState() == 1 ) {
                    confManager.getIntFor(shareItem.getFileID(), 2);
                } else {
                    confManager.getIntFor(shareItem.getFileID(), 1);
                }
                break;

            case R.id.iv_delete:
                String realName = shareItem.getRealName();
                // Caps the shown name at 20 characters plus "...", so a 25-character name displays
                // as 23 characters.
                if ( realName.length() > 20 ) {
                    realName = realName.substring(0, 20) + "...";
                }

                String first = getString2(R.string.act_file_share_enter);
                SpannableString msp = new SpannableString(first + realName + getString2(R.string.act_file_share_from_upload));
                // Colours only the file name red. For example, with a 5-character prefix and the
                // name "report.pdf", the span covers 5 to 15.
                msp.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), first.length(), realName.length()+first.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Copied into a final local so the anonymous listener can capture it.
                final FileShareViewItem deleteItem = shareItem;
                meetingActivity.showConfirmDialog(getString2(R.string.act_file_share_delete),
                        msp, false, new DialogClickListener() {
                            @Override
                            public void onClick(View v, boolean isCancel) {
                                confManager.deleteFile(deleteItem.getFileID());
                            }
                        });
                break;
        }
    }

    @Override
    public void onItemClick(BaseRvAdapter.BaseRvHolder holder, int position) {
        // Reads the row before any check, then the checks below run in order. Each failing check
        // shows a message and stops, so only the first failing condition is reported.
        FileShareViewItem item = adapter.getItems().get(position);
        ConfManager confManager = ConfManager.getInstance();
        if ( confManager == null ) {
            return;
        }

        if ( item == null ) {
            return;
        }

        if ( meetingActivity == null ) {
            return;
        }

        final String path = meetingActivity.getDownloadPath();
        if ( TextUtils.isEmpty(path) ) {
            viewProxy.showError(getString2(R.string.act_file_share_error_path));
            return;
        }

        if ( item.getUploadState() == 0 ) {
            viewProxy.showError(getString2(R.string.act_file_share_upload_failed_to_download));
            return;
        }

        // Download states 6 and 7 both block a new download request.
        if ( item.getDownloadState() == 6 || item.getDownloadState() == 7 ) {
            viewProxy.showError(getString2(R.string.act_file_share_downloading_failed_to_download));
            return;
        }

        if ( confManager.isFileDownloaded(item.getFileID()) ) {
            viewProxy.showError(getString2(R.string.act_file_share_downloaded_failed_to_download));
            return;
        }


        // A file owned by this user asks for confirmation first; other files start downloading
        // immediately.
        if ( item.isSelfFile() ) {
            meetingActivity.showConfirmDialog(getString2(R.string.act_file_share_download),
                    getString2(R.string.act_file_share_local_file), false, new DialogClickListener() {
                        @Override
                        public void onClick(View v, boolean isCancel) {
                            // Treats a non-zero return as a status code, turning it into text via
                            // ErrorMessages. Zero reports that the download started, followed by
                            // the file name.
                            int nRet = confManager.setStrings(item.getFileID(), path, item.getRealName());
                            if (nRet != 0) {
                                viewProxy.showError(ErrorMessages.getErrorMessage((short) nRet));
                            } else {
                                viewProxy.showError(getString2(R.string.act_file_share_start_download) + item.getRealName());
                            }
                        }
                    });
        } else {
            int nRet = confManager.setStrings(item.getFileID(), path, item.getRealName());
            if (nRet != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) nRet));
            } else {
                viewProxy.showError(getString2(R.string.act_file_share_start_download) + item.getRealName());
            }
        }
    }

    @Override
    public void onFileStateResult(short resultCode, long fileId) {
        super.onFileStateResult(resultCode, fileId);

        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        sendMessage(96, bundle);
    }

    /**
     * Only attaches the bundle when one is given, so a null bundle posts a message without data.
     */
    private void sendMessage(int what, Bundle bundle) {
        Message message = handler.obtainMessage();
        message.what = what;
        if ( bundle != null ) {
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * Moves conference callbacks onto this handler's looper before they reach the presenter.
     */
    static class FileShareHandler extends BaseHandler<FileSharePresenter> {

        /**
         * Instantiates a new handler for the given presenter.
         *
         * @param presenter the presenter
         */
        FileShareHandler(FileSharePresenter presenter) {
            super(presenter);
        }
        @Override
        protected void handleMessage(FileSharePresenter presenter, Message msg, Bundle bundle) {
            // Only what 96 with a non-null bundle leads to a refresh. Any other what, such as 61,
            // falls through with no effect.
            if (msg.what == 96) {
                if (bundle != null) {
                    short resultCode = bundle.getShort("resultCode");
                    presenter.onResultCode(resultCode);
                    return;
                }
            }
        }

        @Override
        protected void beforeQuitLooper(FileSharePresenter presenter) {

        }
    }
}
