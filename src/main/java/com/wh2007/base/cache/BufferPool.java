package com.wh2007.base.cache;

/**
 * byte[] 缓存池
 *
 */
public interface BufferPool {

    /**
     * The shown implementation also empties the pool when applying new limits.
     */
    void reconfigure(int max, int size, boolean resize);

    /**
     * 回收一个byte[]到缓存池
     */
    void release(byte[] buff);

    /**
     * 从Pool里获取一个长度相应的byte[]
     *
     * @param size byte[]的大小
     */
    byte[] obtain(int size);

    void clear();
}
