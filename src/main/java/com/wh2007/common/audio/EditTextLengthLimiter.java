/*
 * Caps an EditText's input by a weighted length: code points 0–255 count 1 and all others count 2.
 * limitLength attaches a TextWatcher that measures each change with getByteLength and, when the
 * cap is exceeded, puts back the last text that fitted.
 */
package com.wh2007.common.audio;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 设置EditText输入长度限制(包括ASCII)
 */

public class EditTextLengthLimiter {
    /**
     * 设置EditText输入长度限制(包括ASCII)
     *
     * @param maxLength 最大可输入长度
     */
    public static void limitLength(EditText editText, int maxLength) {
        if (editText == null) {
            return;
        }
        // lastString holds the last text that fitted. A rejected edit restores it, and that
        // setText call re-enters onTextChanged, where the equality check or the empty check stops
        // it. Empty text returns before lastString is updated, so lastString keeps the last
        // accepted non-empty text.
        editText.addTextChangedListener(new TextWatcher() {
            String lastString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    return;
                }

                //内容未变化时不处理
                if (!TextUtils.isEmpty(lastString) && lastString.equals(s.toString())) {
                    return;
                }

                if (getByteLength(editText.getText().toString()) > maxLength) {
                    editText.setText(lastString);
                    if (lastString.isEmpty()) {
                        return;
                    }
                    editText.setSelection(lastString.length());
                } else {
                    lastString = s.toString();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 计算字符串长度，码点在0-255之间的字符长度为1，其他字符长度为2
     */
    public static int getByteLength(String value) {
        int valueLength = 0;
        // Steps by code point, so after codePointAt the index skips the low surrogate of a pair.
        // For example "ab中" gives 1+1+2 = 4, and an emoji outside the BMP counts 2, not 4.
        for (int i = 0; i < value.length(); i++) {
            /* 获取一个字符 */
            int temp = Character.codePointAt(value, i);
            i += Character.charCount(temp) - 1;
            if ((temp >= 0 && temp <= 255)) {
                valueLength++;
            } else {
                valueLength += 2;
            }
        }
        return valueLength;
    }
}
