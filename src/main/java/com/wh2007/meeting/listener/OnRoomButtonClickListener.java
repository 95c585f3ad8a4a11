package com.wh2007.meeting.listener;

/**
 * Marks the room's bottom-button parts (the adapter and the room presenter); the clicks
 * themselves arrive through BaseRvAdapter.OnItemClickListener.
 */
public interface OnRoomButtonClickListener {
}
