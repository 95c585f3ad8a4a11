/*
 * Pairs an int index with a display name, filled directly or from a TitleConfig record whose index
 * and name are copied only when their flag bits are set.
 */
package app.config;

import com.wh2007.include.config.TitleConfig;
import java.io.Serializable;

/**
 * 功能：顺序号与名字
 */
public class IndexedName implements Serializable {
    private int mIndex;
    private String mName;       // 名字

    /**
     * 重置所有
     */
    public void resetAll() {
        mIndex = 0;
        mName = "";
    }

    public IndexedName() {
        resetAll();
    }

    public int getIndex() {
        return mIndex;
    }

    public String getName() {
        return mName;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        // Returns an empty string when the name is null, which the two-argument constructor or
        // setName can leave behind.
        return mName == null ? "" : mName;
    }

    public IndexedName(int index, String name) {
        mIndex = index;
        mName = name;
    }

    public IndexedName(TitleConfig titleConfig) {
        resetAll();
        if (!titleConfig.isFieldUnset(1L)) {
            setIndex(titleConfig.getTitleId());
        }
        if (!titleConfig.isFieldUnset(2L)) {
            setName(titleConfig.getTitle());
        }
    }

}
