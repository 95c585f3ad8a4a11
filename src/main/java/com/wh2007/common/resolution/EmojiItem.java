package com.wh2007.common.resolution;

import java.io.Serializable;

/**
 * One emoji: its code, the tag written into chat text ("[$/emo:^012*]") and its asset file.
 */
public class EmojiItem implements Serializable {

    private int index;
    private int code;
    private String tag;
    private String fileName;

    public EmojiItem(int index, int code, String tag, String fileName) {
        this.index = index;
        this.code = code;
        this.tag = tag;
        this.fileName = fileName;
    }

    public int getCode() {
        return code;
    }

    public String getTag() {
        return tag;
    }

    public String getFileName() {
        return fileName;
    }
}
