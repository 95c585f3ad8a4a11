/*
 * Shows the upload tab of file sharing as a vertical list. initView binds the presenter, the list
 * is found and given a linear layout when the view inflates, and setUploadAdapter fills it, so
 * that call must come after inflation.
 */
package com.wh2007.meeting.ui.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.fileshare.view.UploadView;
import com.wh2007.meeting.presenter.FileSharePresenter;
import com.wh2007.meeting.ui.adapters.UploadRvAdapter;

/**
 * The file-share tab of the meeting's shared files (uploading and uploaded); a tap downloads one.
 */
public class UploadFragment extends MeetingFragment<FileSharePresenter> implements UploadView {

    private RecyclerView rvFiles;

    public UploadFragment() {
        super(R.layout.fragment_upload);
    }

    @Override
    protected void initView() {
        getComponent().inject(this);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater) {
        rvFiles = rootView.findViewById(R.id.rv_file_share);
        rvFiles.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void setUploadAdapter(UploadRvAdapter adapter) {
        // The presenter supplies the whole adapter; this fragment keeps no file list of its own.
        rvFiles.setAdapter(adapter);
    }
}
