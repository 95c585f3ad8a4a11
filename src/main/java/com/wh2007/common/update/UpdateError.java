package com.wh2007.common.update;

import com.wh2007.common.R;
import com.wh2007.open.AppContext;

/**
 * Update failure: 1002 no newer version, 2001 no information, 2003 no network, 2004 no update
 * host answered (or a check is already running), 2006 unreadable answer, 3001 and above download
 * failures.
 */
public class UpdateError {
    public final int mCode;

    public UpdateError(int code) {
        mCode = code;
    }

    public boolean isDownloadError() {
        return mCode >= 3001;
    }

    @Override
    public String toString() {
        switch (mCode) {
            case 1002: return AppContext.getString(R.string.update_error_no_new);
            case 2003: return AppContext.getString(R.string.update_error_no_network);
            case 2006: return AppContext.getString(R.string.update_error_parse);
            default: return AppContext.getString(isDownloadError() ? R.string.update_error_download : R.string.update_error_check) + " (" + mCode + ")";
        }
    }
}
