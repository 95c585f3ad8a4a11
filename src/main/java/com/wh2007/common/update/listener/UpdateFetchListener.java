package com.wh2007.common.update.listener;

/**
 * Marks the object that fetches the update information from the update hosts.
 */
public interface UpdateFetchListener {
}
