package com.wh2007.mvp.contract;

/**
 * Base of the storage path constants (StoragePaths); it declares none itself.
 */
public interface PathProviderBase {
}
