/*
 * Shows the download tab of file sharing: one text line and a vertical list, both filled by the
 * presenter. initView binds the presenter through the injector before the layout exists, and
 * onViewInflated then finds the two views, so setDownloadAdapter and showDownloadStatus must come
 * after inflation or they reach null fields.
 */
package com.wh2007.meeting.ui.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.fileshare.view.DownloadView;
import com.wh2007.meeting.presenter.FileSharePage;
import com.wh2007.meeting.ui.adapters.DownloadRvAdapter;

/**
 * The file-share tab of downloads: the download folder line and the downloading / downloaded
 * files.
 */
public class DownloadFragment extends MeetingFragment<FileSharePage> implements DownloadView {

    private RecyclerView rvFiles;
    private TextView tvStatus;

    public DownloadFragment() {
        super(R.layout.fragment_download);
    }

    @Override
    protected void initView() {
        getComponent().inject(this);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater) {
        tvStatus = rootView.findViewById(R.id.tv_download_path);
        rvFiles = rootView.findViewById(R.id.rv_file_share);
        // A RecyclerView lays out no rows without a layout manager, so this is set before any
        // adapter can arrive.
        rvFiles.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void setDownloadAdapter(DownloadRvAdapter adapter) {
        rvFiles.setAdapter(adapter);
    }

    @Override
    public void showDownloadStatus(String title) {
        tvStatus.setText(title);
    }
}
