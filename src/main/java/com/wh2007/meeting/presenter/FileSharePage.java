/*
 * Drives the downloads screen of file sharing. It lists in-progress and finished files taken from
 * ConfManager, opens a finished file in an outside viewer, and turns row child clicks into
 * state-switch or delete calls on ConfManager. bindActivity must run before initViews, because
 * initViews reads the download path from host, the MeetingActivity taken from the view's context.
 * File-list callbacks are posted as message 96 to UiHandler, which empties the adapter and
 * rebuilds both lists from ConfManager. Privilege updates are posted as message 61, for which
 * UiHandler has no case.
 */
package com.wh2007.meeting.presenter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.wh2007.cloudworld.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.fileshare.FileShareItem;
import com.wh2007.meeting.host.DialogClickListener;
import com.wh2007.meeting.host.MeetingActivity;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.model.FileShareViewItem;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.DownloadPresenter;
import com.wh2007.meeting.fileshare.view.DownloadView;
import com.wh2007.meeting.ui.adapters.DownloadRvAdapter;
import com.wh2007.meeting.util.FileMimeTypes;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.AndroidVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileSharePage extends MeetingBasePresenter<DownloadView> implements DownloadPresenter, BaseRvAdapter.OnItemClickListener, BaseRvAdapter.OnChildClickListener{
    private UiHandler handler = new UiHandler(this);
    /**
     * Created in initViews; refreshDownloadList skips the adapter update while it is still null.
     */
    private DownloadRvAdapter adapter = null;
    /**
     * Set in bindActivity by casting the view's context, so the view must be hosted by a
     * MeetingActivity or the cast throws ClassCastException.
     */
    private MeetingActivity host = null;

    @Override
    protected void bindActivity() {
        super.bindActivity();
        host = (MeetingActivity) viewProxy.getContext();
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        handler.quit();
    }

    @Override
    protected void initViews() {
        adapter = new DownloadRvAdapter(viewProxy.getContext(), R.layout.item_file_empty_rv);
        viewProxy.setDownloadAdapter(adapter);

        String strDstPath = host.getDownloadPath();
        // An empty path shows the storage error instead of the folder line; the lists are still
        // built.
        if (TextUtils.isEmpty(strDstPath)) {
            viewProxy.showDownloadStatus(getString2(R.string.act_file_share_error_storage));
        } else {
            viewProxy.showDownloadStatus(getString2(R.string.act_file_share_download_folder) + strDstPath);
        }
        adapter.setOnItemClickListener(this);
        adapter.setOnChildClickListener(this);

        // Fills the lists once at start; later refreshes come through message 96.
        refreshDownloadList();
    }

    @Override
    public void onPrivilegeUpdate(int privilege, int nowPrivilege) {
        Bundle data = handler.obtainBundle();
        data.putInt("nowPrivilege", nowPrivilege);
        // UiHandler has no case for 61, so this message is dropped there.
        postMessage(61, data);
    }

    /**
     * Builds two lists from ConfManager. Each live share is classed by isDownloading() first, then
     * by state 8, and every saved record is appended to the finished list. Example: shares [A
     * downloading, null, B in state 8, C neither] and one record D give in-progress [A] and
     * finished [B, D]; the null is removed and C is left out.
     */
    private void refreshDownloadList() {
        ConfManager confManager = ConfManager.getInstance();
        // Returns without touching the adapter when there is no ConfManager instance.
        if (confManager == null) return;
        ArrayList<FileShareViewItem> listDownloading = new ArrayList<>();
        ArrayList<FileShareViewItem> listDownloaded = new ArrayList<>();
        for (Iterator<FileShareItem> it = confManager.getFileShares().iterator(); it.hasNext();) {
            FileShareItem tmp = it.next();
            if(tmp == null){
                // Removal goes through the iterator, the way to drop an element mid-loop without a
                // ConcurrentModificationException.
                it.remove();
                continue;
            }
            // A downloading share goes to the in-progress list even if its state is 8, as this
            // test comes first.
            if(tmp.isDownloading()){
                listDownloading.add(new FileShareViewItem(tmp));
            }else if(tmp.getDownloadState() == 8){
                listDownloaded.add(new FileShareViewItem(tmp));
            }
        }
        ArrayList<FileShareItem> listRecord = confManager.getDownloadFiles();
        // Saved download records skip the state test and are always shown as finished.
        for(int i=0; i<listRecord.size(); i++ ){
            listDownloaded.add(new FileShareViewItem(listRecord.get(i)));
        }

        if (adapter != null) {
            adapter.updateLists(listDownloading, listDownloaded);
        }
    }

    /**
     * Opens the file at strDstPath with ACTION_VIEW. The MIME type is the value of the first
     * MIME_TYPES row whose key occurs in the path, or an empty string if no row matches.
     */
    private void openFile(String strDstPath) {
        if(TextUtils.isEmpty(strDstPath)) return;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String mimeType = "";
        for (int i = 0; i < FileMimeTypes.MIME_TYPES.length; i++) {
            // contains() matches the key anywhere in the path, not only at its end, so row order
            // decides when several keys match.
            if(strDstPath.contains(FileMimeTypes.MIME_TYPES[i][0])){
                mimeType = FileMimeTypes.MIME_TYPES[i][1];
                break;
            }
        }
        try {
            if (AndroidVersion.isNougatOrAbove()){
                //Intent.FLAG_GRANT_READ_URI_PERMISSION: 系统会授权intent所包含数据的读操作权限给接收
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths; the catch below turns that into the open error.
                Uri contentUri = FileProvider.getUriForFile(WHApp.getInstance(),"com.wh2007.cloudworld.provider", new File(strDstPath));
                intent.setDataAndType(contentUri , mimeType);
            }else{
                intent.setDataAndType(Uri.fromFile(new File(strDstPath)) , mimeType);
            }

            viewProxy.getContext().startActivity(intent);
        } catch (Exception e) {
            viewProxy.showError(getString2(R.string.act_file_share_error_open));
            e.printStackTrace();
        }
    }

    /**
     * The posted result code and list are not read: the adapter is emptied first, then
     * refreshDownloadList fills it from ConfManager.
     */
    private void onFileListResult(short resultCode, ArrayList<FileShareItem> listFileShare){
        ArrayList<FileShareViewItem> listDownloading = new ArrayList<>();
        ArrayList<FileShareViewItem> listDownloaded = new ArrayList<>();
        adapter.updateLists(listDownloading, listDownloaded);
        refreshDownloadList();
    }

    @Override
    public void onItemClick(BaseRvAdapter.BaseRvHolder holder, int position) {
        FileShareViewItem tmpItem = adapter.getItems().get(position);
        // only finished downloads (state 8) can be opened
        if (tmpItem.getDownloadState() != 8) {
            return;
        }
        openFile(tmpItem.getDstPath());
    }


    @Override
    public void onChildClick(View view, Object o, int position) {
        FileShareViewItem tmpItem = null;
        if (o instanceof FileShareViewItem) {
            tmpItem = (FileShareViewItem) o;
        }
        int fileLength = 18;
        String strTmp = tmpItem.getRealName();
        // Example: a 25-character name becomes its first 18 characters plus "...", 21 characters
        // in all, and the red span then runs from enter.length() to enter.length() + 21.
        if(strTmp.length() > fileLength){
            strTmp = strTmp.substring(0, fileLength) + "...";
        }
        String enter = getString2(R.string.act_file_share_enter);
        String strDellocal = enter + strTmp + getString2(R.string.act_file_share_from_download);
        SpannableString ss = new SpannableString(strDellocal);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), enter.length(), strTmp.length() + enter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final ConfManager manager = ConfManager.getInstance();
        // tmpItem is assigned twice, so it is not effectively final; this copy lets the anonymous
        // listeners below capture it.
        FileShareViewItem finalTmpItem = tmpItem;

        switch (view.getId()) {
            case R.id.iv_state:
                // toggle between download states 6 and 7
                if (tmpItem.getDownloadState() == 6) {
                    manager.getIntFor(tmpItem.getFileID(), 7);
                } else {
                    manager.getIntFor(tmpItem.getFileID(), 6);
                }
                break;
            case R.id.iv_delete:
                // Without a host activity there is no dialog, so setBoolFor is called at once with
                // false and no confirmation.
                if(host == null){
                    manager.setBoolFor(tmpItem.getFileID(), false);
                    return;
                }

                // An unfinished file gets the dialog with false and always passes false. A
                // finished file (state 8) gets it with true and passes on the user's isChecked
                // choice.
                if (tmpItem.getDownloadState() != 8) {
                    host.showConfirmDialog(getString2(R.string.act_file_share_delete), ss,  false, new DialogClickListener() {
                        @Override
                        public void onClick(View view, boolean isChecked) {
                            manager.setBoolFor(finalTmpItem.getFileID(), false);
                        }
                    });
                } else {
                    host.showConfirmDialog(getString2(R.string.act_file_share_delete), ss, true,new DialogClickListener() {
                        @Override
                        public void onClick(View view, boolean isChecked) {
                            manager.setBoolFor(finalTmpItem.getFileID(), isChecked);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onFileListUpdated(short resultCode, ArrayList<FileShareItem> listDownloadFileShare, ArrayList<FileShareItem> listSharedFileShare) {
        super.onFileListUpdated(resultCode, listDownloadFileShare, listSharedFileShare);
        Bundle data = handler.obtainBundle();
        data.putShort("resultCode", resultCode);
        // Only the download list is forwarded; the shared list is not posted.
        data.putSerializable("listFileShare", listDownloadFileShare);
        // The update is handled later on UiHandler as message 96 rather than inside this callback.
        postMessage(96, data);
    }

    /**
     * Puts the code in msg.what, attaches data only when non-null and queues the message on the
     * handler.
     */
    private void postMessage(int what, Bundle data) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    static class UiHandler extends BaseHandler<FileSharePage> {

        UiHandler(FileSharePage activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(FileSharePage context, Message msg, Bundle data) {
            switch (msg.what) {
                case 96:
                    if(data != null) {
                        // getSerializable returns Object, so the list is cast back to
                        // ArrayList<FileShareItem> unchecked.
                        context.onFileListResult(
                                data.getShort("resultCode"),
                                (ArrayList<FileShareItem>) data.getSerializable("listFileShare"));
                    }
                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(FileSharePage context) {
        }
    }

}
