/*
 * Process-wide registry of named byte-array pools, reached through a lazily created singleton. One
 * ReentrantLock guards the id-to-pool map and every call into a pool, so configure, getBytes,
 * putBytes, remove and contains never overlap. Until an id is configured, getBytes only allocates
 * and putBytes discards.
 */
package com.wh2007.base.cache;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ByteCache {

    /**
     * Volatile so that the double-checked construction in getInstance publishes a fully built
     * instance.
     */
    private static volatile ByteCache instance;
    private HashMap<String, BufferPool> buffers;
    private ReentrantLock lock;

    private ByteCache() {
        this.buffers = new HashMap<>();
        this.lock = new ReentrantLock();
    }

    public static ByteCache getInstance() {

        if (instance == null) {
            synchronized (ByteCache.class) {
                if (instance == null) {
                    instance = new ByteCache();
                }
            }
        }
        return instance;

    }

    /**
     * 设置 Pool 配置，如果Pool不存在则创建
     *
     * @param id          ByteCache ID
     * @param maxCount    ByteCache里最大byte[]数量
     * @param size        ByteCache里byte[]的大小
     * @param sizeTrigger ByteCache配置是否可以动态改变
     */
    public void configure(String id, int maxCount, int size, boolean sizeTrigger) {
        this.lock.lock();
        try {
            // Only ArrayBufferPool instances enter the map, so reconfiguring an existing id also
            // drops the arrays it has cached.
            BufferPool pool = buffers.get(id);
            if (pool == null) {
                buffers.put(id, new ArrayBufferPool(maxCount, size, sizeTrigger));
            } else {
                pool.reconfigure(maxCount, size, sizeTrigger);
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * 获取某个ID下的某个大小的byte[]，如果ByteCache里没有相应的byte[]，则新建一个
     *
     * @param id   ByteCache ID
     * @param size 通过size和配置，动态扩大某个ByteCache大小
     */
    public byte[] getBytes(String id, int size) {
        this.lock.lock();
        try {
            BufferPool pool = this.buffers.get(id);
            // An unknown id yields a fresh array of the requested size rather than null.
            return pool == null ? new byte[size] : pool.obtain(size);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * 缓存一个byte[]
     *
     * @param id ByteCache ID
     */
    public void putBytes(String id, byte[] bytes) {
        this.lock.lock();
        try {
            BufferPool pool = this.buffers.get(id);
            // Arrays returned for an id that has no pool are simply not kept.
            if (pool != null)
                pool.release(bytes);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * 删除ByteCache中的某一个Pool
     *
     * @param id 缓存里的某个Pool ID
     */
    public void remove(String id) {
        this.lock.lock();
        try {
            // The pool is cleared after removal, so its cached arrays are dropped even if
            // something else still refers to the pool.
            BufferPool pool = this.buffers.remove(id);
            if (pool == null)
                return;
            pool.clear();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * @param id 缓存Pool ID
     * @return 是否存在Pool ID
     */
    public boolean contains(String id) {
        this.lock.lock();
        try {
            // True only while configure has registered the id and remove has not taken it out
            // since.
            return this.buffers.containsKey(id);
        } finally {
            this.lock.unlock();
        }
    }
}
