/*
 * Shows the meeting's shared files and this user's downloads as two fragments stacked in one
 * container, with only one visible at a time; the two tab labels switch between them, and each
 * label's selected state follows the visible fragment. The title's right action opens the system
 * content picker. The result comes back in onActivityResult, which turns the picked URI into a
 * local File through pickedFile and hands it to ConfManager.shareFile, showing an error text for
 * any nonzero return. The fragments reach this screen through the MeetingActivity methods for the
 * download folder and the confirm dialogs.
 */
package com.wh2007.meeting.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.error.StoragePaths;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.host.DialogClickListener;
import com.wh2007.meeting.host.MeetingActivity;
import com.wh2007.meeting.presenter.FileSharePresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.fragments.DownloadFragment;
import com.wh2007.meeting.ui.fragments.UploadFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File sharing of the meeting, in two tabs: the shared files (UploadFragment) and this user's
 * downloads (DownloadFragment). It gives both lists the download folder and their confirm dialogs.
 * The title bar's right action picks a file and shares it with the room (ConfManager.shareFile).
 */
public class FileShareActivity extends BaseMobileActivity<FileSharePresenter> implements MeetingActivity {

    @BindView(R.id.tv_tab_upload)
    TextView mTvTabUpload;
    @BindView(R.id.tv_tab_download)
    TextView mTvTabDownload;

    private Fragment uploadFragment;
    private Fragment downloadFragment;
    /**
     * Matched in onActivityResult so that results of any other request are ignored.
     */
    private static final int REQUEST_PICK_FILE = 1;

    public FileShareActivity() {
        super(R.layout.activity_file_share, R.color.common_base_color_dark, true);
    }

    @OnClick({R.id.rl_title_left, R.id.rl_title_right, R.id.tv_tab_upload, R.id.tv_tab_download})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_title_left:
                finish();
                break;
            case R.id.rl_title_right:
                // Any MIME type is accepted, but only openable content, so the returned URI can be
                // read with openInputStream in pickedFile.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK_FILE);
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
        mTvTitleRight.setText(R.string.files_upload);
        mTvTitleRight.setVisibility(View.VISIBLE);
        uploadFragment = new UploadFragment();
        downloadFragment = new DownloadFragment();
        // Both fragments are added once here and afterwards only shown or hidden, so each keeps
        // its state across tab switches; the download list starts hidden to match the upload tab
        // being selected.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_file_share, uploadFragment)
                .add(R.id.fl_file_share, downloadFragment)
                .hide(downloadFragment)
                .commit();
        mTvTabUpload.setSelected(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File file = pickedFile(data.getData());
        // A copy that failed gives null, and that case takes the fixed nonzero code so it goes
        // through the same error display as a failed share.
        int ret = file == null ? -5535 : ConfManager.getInstance().shareFile(file);
        if (ret != 0) {
            showError(ErrorMessages.getErrorMessage((short) ret));
        }
    }

    /**
     * The picked file: a file URI as it is, other content first copied into the cache under its
     * name (the upload reads it from there).
     */
    private File pickedFile(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The name falls back to the URI's last path segment and is replaced by the provider's
        // display name when the query returns one; String.valueOf below turns a null name into the
        // text "null".
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // Only the last path component of the name becomes the file name under cache/upload, and
        // an earlier copy with the same name is overwritten.
        File file = new File(new File(getCacheDir(), "upload"), new File(String.valueOf(name)).getName());
        file.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Copies in 8192-byte chunks until read stops returning data; the try block closes
            // both streams, and any failure makes the method return null.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Selects the chosen tab label, deselects the other and swaps fragment visibility in one
     * transaction; calling it for the tab that is already visible leaves everything as it was.
     */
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
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : "";
    }

    @Override
    public void showConfirmDialog(String title, CharSequence content, boolean withCheckBox, final DialogClickListener listener) {
        // The checkbox is built even when withCheckBox is false, because the OK handler always
        // passes it and its state (then unchecked) to the listener.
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
