package com.bumptech.glide.util.pool;

import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factories for creating {@link Pools.Pool pools} that create new instances on demand
 * and mark {@link Poolable} objects as released or in use.
 */
public final class FactoryPools {
    /**
     * Shared by every pool that has no resetter of its own. Its reset ignores the object, so a
     * single instance can serve every element type.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
            // do nothing.
        }
    };

    /**
     * Returns a pool that will attempt to return cached instances from an internal pool before
     * creating new instances with the given factory.
     *
     * @param size    the size of the internal cache
     * @param factory the factory to use to create new instances
     * @param <T>     the type of object that will be stored in the pool
     * @see #createSynchronizedPool(int, Factory)
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSimplePool(
            int size,
            @NonNull Factory<T> factory) {
        // SimplePool does not synchronize, so a pool from this method must stay on one thread.
        Pools.Pool<T> pool = new Pools.SimplePool<>(size);
        return createFactoryPool(pool, factory);
    }

    /**
     * Returns a thread safe pool that will attempt to return cached instances from an internal
     * pool before creating new instances with the given factory.
     *
     * @param size    the size of the internal cache
     * @param factory the factory to use to create new instances
     * @param <T>     the type of object that will be stored in the pool
     * @see #createSimplePool(int, Factory)
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSynchronizedPool(
            int size,
            @NonNull Factory<T> factory) {
        Pools.Pool<T> pool = new Pools.SynchronizedPool<>(size);
        return createFactoryPool(pool, factory);
    }

    /**
     * Returns a thread safe List pool that will attempt to return cached instances from an internal
     * pool before creating a new ArrayList.
     *
     * @param size the size of the internal cache
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int size) {
      Pools.Pool<List<T>> pool = new Pools.SynchronizedPool<>(size);
      Factory<List<T>> factory = new Factory<List<T>>() {
        @NonNull
        @Override
        public List<T> create() {
          return new ArrayList<>();
        }
      };
      Resetter<List<T>> reset = new Resetter<List<T>>() {
        @Override
        public void reset(@NonNull List<T> object) {
          // Clearing on release means every acquired list starts empty. An ArrayList keeps its
          // grown capacity after clear, so the storage is reused.
          object.clear();
        }
      };
      return createPoolWithResetter(pool, factory, reset);
    }

    /**
     * Returns a thread safe List pool that will attempt to return cached instances from an internal
     * pool before creating a new ArrayList with a default size.
     *
     * @param <T> The type of object placed in the List.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
      // Keeps at most 20 lists. Once 20 are cached, further releases are refused by the underlying
      // pool.
      return createListPool(20);
    }

    @NonNull
    private static <T extends Poolable> Pools.Pool<T> createFactoryPool(
            @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
        return createPoolWithResetter(pool, factory, FactoryPools.<T>createNoOpResetter());
    }

    @NonNull
    private static <T> Pools.Pool<T> createPoolWithResetter(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> reset) {
        return new PoolWrapper<>(pool, factory, reset);
    }

    @NonNull
    private static <T> Resetter<T> createNoOpResetter() {
        // Unchecked cast. It holds for any T because the shared resetter never touches its
        // argument.
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Factory for creating instances before storing them in an underlying pool.
     *
     * @param <T> the type of object that will be created.
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * Interface explicitly allowing clients to reset an object before it goes back to the pool.
     */
    public interface Resetter<T> {
        void reset(@NonNull T object);
    }

    /**
     * Interface for containing an {@link StateVerifier} for tracking release status.
     */
    public interface Poolable {
        /**
         * Returns a {@link StateVerifier} that can be used to detect reuse after pooling.
         */
        @NonNull
        StateVerifier getStateVerifier();
    }

    /**
     * Wraps a pool so that acquire falls through to the factory on a miss. Poolable instances have
     * their verifier flag switched on every acquire and release.
     */
    private static final class PoolWrapper<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        PoolWrapper(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
                    @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // The underlying pool was empty, so a new instance is built instead of returning null.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // New and reused instances alike are marked live, so checkReleased passes until the
            // next release.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setReleased(false);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            // The flag is set before the pool is offered the object. An instance refused by a full
            // pool is therefore still marked released.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setReleased(true);
            }
            resetter.reset(instance);
            // False when the underlying pool is full; the instance is then not kept.
            return pool.release(instance);
        }
    }
}
