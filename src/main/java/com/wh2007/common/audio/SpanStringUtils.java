/*
 * Turns a chat message into a SpannableStringBuilder in which each emoji tag stays in the text but
 * is drawn as an image from the app assets. The loop copies plain text up to the next tag marker.
 * It then either consumes a full tag and covers it with an ImageSpan, or consumes only the marker
 * as plain text and goes on. A null message returns null after logging, and an empty one returns
 * an empty builder.
 */
package com.wh2007.common.audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.wh2007.open.AppContext;
import com.wh2007.open.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

public class SpanStringUtils {

    /**
     * 构建颜色表情Spannable
     *
     * @return Spannable
     */
    public static SpannableStringBuilder buildEmojiSpannable(Context context, String msg, int resId, int textSize) {

        SpannableStringBuilder ssb = null;

        // Each pass removes text from the front of msg: the part before a marker, a 13-character
        // tag, or the 8-character marker. The loop therefore ends once no marker remains and the
        // rest is appended.
        while (true) {

            if (msg == null) {
                break;
            }

            if (ssb == null) {
                ssb = new SpannableStringBuilder();
            }

            boolean isEmoji = false;
            int emojiIndex = -1;
            int flagIndex = -1;
            int interceptIndex = -1;
            if (msg.contains("[$/emo:^")) {
                int firstIndex = msg.indexOf("[$/emo:^", 0);
                if (firstIndex > 0) {
                    ssb.append(msg.substring(0, firstIndex));
                    msg = msg.substring(firstIndex);
                } else {
                    // The marker "[$/emo:^" is 8 characters, so a full tag is the marker plus
                    // three digits, '*' and ']', 13 characters in all. For example,
                    // "[$/emo:^042*]" gives index 42.
                    flagIndex = 8;
                    if (msg.length() >= flagIndex + 5) {
                        char c= msg.charAt(flagIndex);
                        if ('0' <= msg.charAt(flagIndex) && msg.charAt(flagIndex) <= '9' //连续3位数字
                                && '0' <= msg.charAt(flagIndex + 1) && msg.charAt(flagIndex + 1) <= '9'
                                && '0' <= msg.charAt(flagIndex + 2) && msg.charAt(flagIndex + 2) <= '9'
                                && msg.charAt(flagIndex + 3) == '*'
                                && (msg.charAt(flagIndex + 4) == ']')) {
                            emojiIndex = Integer.parseInt(new StringBuilder().append(msg.charAt(flagIndex)).append(msg.charAt(flagIndex + 1)).append(msg.charAt(flagIndex + 2)).toString());

                            // Three digits allow 000 to 999, but only 000 to 099 count as emoji;
                            // larger numbers fall through to the marker-as-text path.
                            if (emojiIndex >=0 && emojiIndex < 100) {
                                isEmoji = true;
                            }
                        }
                    }
                    if (isEmoji) {
                        interceptIndex = flagIndex + 5;
                        String emojiTag = msg.substring(0, interceptIndex);
                        msg = msg.substring(interceptIndex);
                        // The tag text is appended first and the span covers exactly that text, so
                        // when no image is set the tag stays visible as plain text.
                        int startLengIndex = ssb.length();
                        ssb.append(emojiTag);

                        String fileName = EmojiRegistry.getEmojiFileName(resId, emojiIndex);
                        if (!TextUtils.isEmpty(fileName)) {
                            // Images are square, at 130% of the text size in integer math:
                            // textSize 40 gives 52, and 15 gives 19.
                            int size = textSize * 13 / 10;
                            InputStream image = null;
                            Bitmap bitmap = null;
                            try {
                                AssetManager mgr = AppContext.getAssets();
                                if (mgr == null) {
                                    // continue skips the rest of this pass, but msg has already
                                    // lost the tag, so the loop moves on to the following text;
                                    // the finally block still runs.
                                    continue;
                                } else {
                                    image = mgr.open(fileName);
                                    bitmap = BitmapFactory.decodeStream(image);
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
                                    ssb.setSpan(new ImageSpan(context, scaledBitmap), startLengIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    // createScaledBitmap can return the source bitmap itself when
                                    // no scaling is needed. Clearing the reference keeps finally
                                    // from recycling the bitmap the span now uses.
                                    if (scaledBitmap == bitmap) {
                                        bitmap = null;
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (image != null) {
                                        image.close();
                                    }
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        continue;
                    }
                    // For an invalid or too-short tag, only the marker is emitted as text and
                    // parsing resumes right after it.
                    ssb.append(msg.substring(0, flagIndex));
                    msg = msg.substring(flagIndex);
                }
            } else {
                ssb.append(msg);
                break;
            }
        }

        if (ssb == null) {
            LogUtil.error("SpanStringUtils", "msg can not be null (not empty)!");
        }

        return ssb;
    }
}
