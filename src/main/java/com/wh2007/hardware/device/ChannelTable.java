/*
 * Declares read-only lookups over camera channels by integer ids and types, giving levels, index
 * lists, statuses, counts and CameraConfig items.
 */
package com.wh2007.hardware.device;

import com.wh2007.hardware.camera.CameraConfig;
import java.util.ArrayList;

public interface ChannelTable {

	int getLevel(int indexId, int type);

	int getLevelAt(int i, int type, int type1);

	ArrayList<Integer> getIndexList(int indexId, int type);

	int getStatus(int idId, int type, int index);

	int getCount(int idId, int type);

	int getCountAt(int idId, int type, int index);

	ArrayList<CameraConfig> getItems();

}
