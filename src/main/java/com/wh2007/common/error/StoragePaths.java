/*
 * Interface constants for the storage layout: a root made of the storage root plus the OEM name,
 * with log, cache, picture and download folders under it. They are computed once, when the
 * interface is first initialized.
 */
package com.wh2007.common.error;

import java.io.File;

import com.wh2007.mvp.contract.PathProviderBase;
import com.wh2007.mvp.config.FileUtils;
import com.wh2007.oem.OemConfig;

public interface StoragePaths extends PathProviderBase {
    String rootDir = FileUtils.getStorageRoot() + File.separator + OemConfig.getOemName();

    String logDir = rootDir + File.separator + "log";

    String cacheDir = rootDir + File.separator + "cache";

    String pictureDir = rootDir + File.separator + "picture";

    String downloadDir = rootDir + File.separator + "download";
}
