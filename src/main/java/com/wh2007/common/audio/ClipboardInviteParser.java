/*
 * Parses a meeting invitation copied to the clipboard into a Bundle. The text must contain a fixed
 * marker sentence and a bracketed payload of the form T<type>C<id>K<value>. Type 0 yields a room
 * ID and room password, and type 1 yields an invite code and a nickname. The clipboard is cleared
 * only after a successful parse.
 */
package com.wh2007.common.audio;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wh2007.common.error.BaseStatusCodes;
import com.wh2007.common.error.StoragePaths;

public class ClipboardInviteParser implements StoragePaths, BaseStatusCodes {

    /**
     * 剪切板
     *
     * @param bundle 解析的键值对
     */
    public static boolean readClipboardInvite(Context context, Bundle bundle) {

        // Only NumberFormatException from parsing the type is caught; each other check fails by
        // returning false.
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                return false;
            }
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData == null) {
                return false;
            }

            // Only the first clip item is read; any later items are ignored.
            ClipData.Item item = clipData.getItemAt(0);
            if (item == null) {
                return false;
            }

            CharSequence text = item.getText();
            if (text == null) {
                return false;
            }
            String str = text.toString();
            //首先要包含 “长按复制本段文字,打开网络视频会议客户端”
            if (!str.contains("长按复制本段文字,打开网络视频会议客户端")) {
                return false;
            }
            int indexLeft = str.indexOf("[");
            int indexRight = str.indexOf("]");
            // The first '[' and first ']' are used, and '[' as the last character leaves no
            // payload; for "a]b[T0C5K]" the ']' comes before '[' and the text is rejected.
            if (indexLeft == -1 || indexRight == -1 || indexLeft == str.length() - 1 || indexRight < indexLeft) {
                return false;
            }

            str = str.substring(indexLeft + 1, indexRight);
            // T, C and K are found by their first occurrence and must appear in that order; in
            // "T1C12-34Kbob" the type is "1", the ID is "12-34" and the value is "bob".
            int indexT = str.indexOf("T", 0);
            if (indexT == -1) {
                return false;
            }
            int indexC = str.indexOf("C", 0);
            if (indexC == -1 || indexC < indexT) {
                return false;
            }
            int indexK = str.indexOf("K", 0);
            if (indexK == -1 || indexK < indexC) {
                return false;
            }

            String strTy = str.substring(indexT + 1, indexC);
            if (TextUtils.isEmpty(strTy)) {
                return false;
            }
            // A non-numeric type such as "x" throws NumberFormatException, which the catch below
            // turns into false; only 0 and 1 pass.
            int type = Integer.parseInt(strTy);
            if (type == -1) {
                return false;
            } else if (type != 0 && type != 1) {
                return false;
            }

            String strRid = str.substring(indexC + 1, indexK);
            if (TextUtils.isEmpty(strRid)) {
                return false;
            }
            String strPaw = str.substring(indexK + 1);
            // This fixed 32-character value is treated the same as an empty password or nickname.
            if (TextUtils.isEmpty(strPaw) || strPaw.equals("d41d8cd98f00b204e9800998ecf8427e")) {
                strPaw = "";
            }

            if (type == 0) {
                bundle.putString("type", "clip_account");
                bundle.putString("roomID", strRid);
                bundle.putString("roompassword", strPaw);
            } else {
                // Dashes are stripped only from invite codes, so "12-34" is stored as "1234".
                strRid = strRid.replace("-", "");
                bundle.putString("type", "clip_invite");
                bundle.putString("inviteCode", strRid);
                bundle.putString("nickname", strPaw);
            }
            //清空粘贴板
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
            return true;
        } catch (NumberFormatException ignored) {

        }
        return false;
    }
}
