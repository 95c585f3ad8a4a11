/*
 * Caches byte arrays of one configured length, up to a maximum count, handing them out first-in
 * first-out and allocating new ones when the cache is empty. Every public method is synchronized,
 * so the settings and the cache change together.
 */
package com.wh2007.base.cache;

import java.util.LinkedList;
import java.util.List;

public class ArrayBufferPool implements BufferPool {

    private List<byte[]> buffers;
    private int max;
    private int size;
    private boolean resize;
    private final int DEFAULT_MAX = 10;
    private final int DEFAULT_SIZE = 32768;

    public ArrayBufferPool(int max, int size, boolean resize) {

        this.buffers = new LinkedList<>();

        // Zero or negative arguments fall back to 10 arrays of 32768 bytes.
        if (max <= 0) {
            max = DEFAULT_MAX;
        }

        if (size <= 0) {
            size = DEFAULT_SIZE;
        }

        this.max = max;
        this.size = size;
        this.resize = resize;
    }

    @Override
    public synchronized void reconfigure(int max, int size, boolean resize) {
        if (max <= 0) {
            max = DEFAULT_MAX;
        }

        if (size <= 0) {
            size = DEFAULT_SIZE;
        }

        this.max = max;
        this.size = size;
        this.resize = resize;
        this.buffers.clear();
    }

    @Override
    public synchronized void clear() {
        this.buffers.clear();
    }

    @Override
    public synchronized byte[] obtain(int size) {
        // Requests for another length never use the cache. With resize on, a 4096 pool asked for
        // 8192 first becomes an empty 8192 pool.
        if (this.size != size) {
            if (this.resize) {
                this.reconfigure(this.max, size, true);
            }
            return new byte[size];
        }

        return this.buffers.isEmpty() ? new byte[this.size] : this.buffers.remove(0);
    }

    @Override
    public synchronized void release(byte[] buff) {
        // Arrays of another length, or past the maximum count, are dropped. buff must be non-null
        // because its length is read.
        if (this.buffers.size() < this.max && buff.length == this.size) {
            this.buffers.add(buff);
        }
    }
}
