package com.wh2007.meeting.ui.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.StoragePaths;
import com.wh2007.meeting.host.DialogClickListener;
import com.wh2007.meeting.host.MeetingActivity;
import com.wh2007.meeting.presenter.FileSharePresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.fragments.DownloadFragment;
import com.wh2007.meeting.ui.fragments.UploadFragment;

import java.io.File;

/**
 * File sharing of the meeting, in two tabs: the shared files (UploadFragment) and this user's
 * downloads (DownloadFragment). It gives both lists the download folder and their confirm dialogs.
 */
public class FileShareActivity extends BaseMobileActivity<FileSharePresenter> implements MeetingActivity {

    @BindView(R.id.tv_tab_upload)
    TextView mTvTabUpload;
    @BindView(R.id.tv_tab_download)
    TextView mTvTabDownload;

    private Fragment uploadFragment;
    private Fragment downloadFragment;

    public FileShareActivity() {
        super(R.layout.activity_file_share, R.color.common_base_color_dark, true);
    }

    @OnClick({R.id.rl_title_left, R.id.tv_tab_upload, R.id.tv_tab_download})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_title_left:
                finish();
                break;
            case R.id.tv_tab_upload:
                showTab(true);
                break;
            case R.id.tv_tab_download:
                showTab(false);
                break;
            default:
                break;
        }
    }

    /**
     * Each list is driven by its own fragment's presenter, so this screen binds none.
     */
    @Override
    protected void injectDependencies() {
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(getString(R.string.ui2_file_share_title));
        uploadFragment = new UploadFragment();
        downloadFragment = new DownloadFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_file_share, uploadFragment)
                .add(R.id.fl_file_share, downloadFragment)
                .hide(downloadFragment)
                .commit();
        mTvTabUpload.setSelected(true);
    }

    private void showTab(boolean upload) {
        mTvTabUpload.setSelected(upload);
        mTvTabDownload.setSelected(!upload);
        getSupportFragmentManager().beginTransaction()
                .show(upload ? uploadFragment : downloadFragment)
                .hide(upload ? downloadFragment : uploadFragment)
                .commit();
    }

    /**
     * The download folder, created when missing; empty when it cannot be created.
     */
    @Override
    public String getDownloadPath() {
        File dir = new File(StoragePaths.downloadDir);
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : "";
    }

    @Override
    public void showConfirmDialog(String title, CharSequence content, boolean withCheckBox, final DialogClickListener listener) {
        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText(getString(R.string.ui2_file_share_delete_local));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(checkBox, checkBox.isChecked());
                    }
                });
        if (withCheckBox) {
            builder.setView(checkBox);
        }
        builder.show();
    }
}
