/*
 * Declares an empty marker interface with no members.
 */
package com.wh2007.fileshare.listener;

public interface ShareMarker {
}
