/*
 * Stand-in for the screen share of the meeting server (part of MeetingServer, which cannot be had
 * here), in the app's own encoding (ConfShare). One share a room at a time.
 *   332 start a share {i32 roomId, i64 from, i64 shareId (the sharer's device (user, 0, 1)), str text}
 *       -> 333 {i32 roomId, i64 from, i64 shareId, str text, i16 result} to the room; refused to the
 *       asker only: -5468 without the room's share right, -5490 while another user shares,
 *       -5484 when the share is not the asker's own
 *   334 end it {i32 roomId, i64 from, i64 shareId} -> 335 {i32 roomId, i64 from, i64 shareId,
 *       i16 result} to the room: the sharer or a host (identity 1, 2 or 4) may
 *   3010 a picture of the share {i32 roomId, i64 shareId, ...} from the sharer (on any of its links):
 *       forwarded unchanged to the main link of every other user in the room; the last one is kept
 *       for users who come in later, who get 333 and that picture after their attendee list (313)
 * The sharer has status flag 32 while it shares; its share ends when it leaves the room.
 */
package stubs.server;

import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class ShareRelay {
    static final int BUSY = -5490;

    /** The running share of each room: the sharer, and its last picture. */
    private final Map<MeetingServer.Room, MeetingServer.User> sharers = new HashMap<>();
    private final Map<MeetingServer.Room, byte[]> pictures = new HashMap<>();

    /** Handles a share request or picture of the link's user, who is in the room; false when the type is not the share's. */
    boolean handle(MeetingServer.Link link, short type, ByteWriter in, byte[] body, int len) {
        MeetingServer.User user = link.user;
        MeetingServer.Room r = user.room;
        MeetingServer.User sharer = sharers.get(r);
        switch (type) {
            case 332: {
                in.readLong();
                long shareId = in.readLong();
                String text = in.readString(false);
                int result = DeviceIds.toUserId(shareId) != user.id ? MeetingServer.DATA_ERROR
                        : !MeetingServer.allowed(r.sharePrivilege, user) ? MeetingServer.NO_RIGHT
                        : sharer != null && sharer != user ? BUSY : MeetingServer.OK;
                MeetingServer.Packet p = started(r, user.id, shareId, text, result);
                if (result != MeetingServer.OK) {
                    p.send(link, 333);
                    return true;
                }
                sharers.put(r, user);
                pictures.remove(r);
                user.flags |= 32;
                for (MeetingServer.User u : r.users) p.send(u.main, 333);
                return true;
            }
            case 334: {
                in.readLong();
                long shareId = in.readLong();
                if (sharer != null && DeviceIds.toUserId(shareId) == sharer.id && (sharer == user || (user.identity & 7) != 0)) {
                    end(r, user.id);
                }
                return true;
            }
            case 3010: {
                if (sharer != user) return true;
                byte[] picture = Arrays.copyOf(body, len);
                pictures.put(r, picture);
                for (MeetingServer.User u : r.users) {
                    if (u != user) u.main.send(3010, picture, len);
                }
                return true;
            }
            default:
                return false;
        }
    }

    private static MeetingServer.Packet started(MeetingServer.Room r, long from, long shareId, String text, int result) {
        MeetingServer.Packet p = new MeetingServer.Packet();
        p.w.writeInt(r.id);
        p.w.writeLong(from);
        p.w.writeLong(shareId);
        p.w.writeString(text, false);
        p.w.writeShort((short) result);
        return p;
    }

    /** The room's share ends: 335 to the room. */
    private void end(MeetingServer.Room r, long from) {
        MeetingServer.User sharer = sharers.remove(r);
        pictures.remove(r);
        sharer.flags &= ~32;
        MeetingServer.Packet p = new MeetingServer.Packet();
        p.w.writeInt(r.id);
        p.w.writeLong(from);
        p.w.writeLong(DeviceIds.makeDeviceId(sharer.id, (byte) 0, (byte) 1));
        p.w.writeShort((short) MeetingServer.OK);
        for (MeetingServer.User u : r.users) p.send(u.main, 335);
    }

    /** The user has its attendee list: a running share is told to it, with its last picture. */
    void listed(MeetingServer.User u) {
        MeetingServer.Room r = u.room;
        MeetingServer.User sharer = sharers.get(r);
        if (sharer == null || sharer == u) return;
        started(r, sharer.id, DeviceIds.makeDeviceId(sharer.id, (byte) 0, (byte) 1), "", MeetingServer.OK).send(u.main, 333);
        byte[] picture = pictures.get(r);
        if (picture != null) u.main.send(3010, picture, picture.length);
    }

    /** The user leaves its room (still in its list): its share ends. */
    void leaving(MeetingServer.User u) {
        if (u.room != null && sharers.get(u.room) == u) end(u.room, u.id);
    }
}
