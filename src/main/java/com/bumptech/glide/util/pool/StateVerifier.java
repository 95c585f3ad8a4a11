package com.bumptech.glide.util.pool;

import android.support.annotation.NonNull;

/**
 * A simple class that tracks whether or not a particular {@link Object} is currently pooled, and
 * helps detect reuse of objects after they have been returned to the pool.
 */
public abstract class StateVerifier {
  @NonNull
  public static StateVerifier createDefault() {
    return new DefaultStateVerifier();
  }

  /**
   * The private constructor limits subclasses to the nested default verifier.
   */
  private StateVerifier() { }

  /** Causes a {@link IllegalStateException} to be thrown if this object was previously released. */
  public abstract void checkReleased();

  // Only called by FactoryPools.
  abstract void setReleased(boolean isReleased);

  private static class DefaultStateVerifier extends StateVerifier {
    /**
     * Volatile, so a release flagged on one thread is seen by checkReleased on another.
     */
    private volatile boolean isReleased;

    @Override
    public void checkReleased() {
      if (isReleased) {
        throw new IllegalStateException("Already released");
      }
    }

    @Override
    public void setReleased(boolean isReleased) {
      this.isReleased = isReleased;
    }
  }
}
