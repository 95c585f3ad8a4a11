/*
 * Stand-in for the video and audio of the meeting server (part of MeetingServer, which cannot be
 * had here). Streams are opened and closed on the main link, in the app's own encoding; the
 * media go on each user's video link (5, 0) and audio link (3, 0).
 *   321 open a user's video {i32 roomId, i64 requester, i64 videoId} -> 322 {i32 roomId,
 *       i64 requester, i64 videoId, i16 result} to the requester: refused (-5468) without the
 *       room's video right, -5484 when the owner is not in the room
 *   324 release it, same fields: the requester stops getting it (the client reports 325 itself)
 *   3000 a frame of the owner's stream {i32 roomId, i64 videoId, ...}: forwarded unchanged to the
 *       video link of every user who opened the stream
 *   336 open a user's audio {i32 roomId, i64 operator, i64 audioId}, 339 close it: the user or a
 *       host (identity 1, 2 or 4) may; 337 / 340 {i32 roomId, i64 operator, i64 audioId, i16 result}
 *       to the room (the user's status flag 64 follows), a refusal to the asker only
 *   5000 a block of the owner's open audio {i32 roomId, i64 audioId, ...}: forwarded unchanged to
 *       the audio link of every other user in the room
 *   342 a user's status for the room {i32 roomId, i16 subId, i64 from, i32 len, payload[len]} ->
 *       343, the same with the sender stamped, to everyone in the room (the sender too); sub 345
 *       {i32 flag, i32 value} also sets (value != 0) or clears the flag in the user's record (the
 *       audio mode of the room is flag 0x200000)
 * A user who leaves the room closes its streams (the others learn it by 307) and loses what it had
 * opened.
 */
package stubs.server;

import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MediaRelay {
    private final MeetingServer server;
    /** The users who opened each video stream. */
    private final Map<Long, Set<MeetingServer.User>> viewers = new HashMap<>();

    MediaRelay(MeetingServer server) {
        this.server = server;
    }

    private static MeetingServer.User find(MeetingServer.Room r, long userId) {
        for (MeetingServer.User u : r.users) {
            if (u.id == userId) return u;
        }
        return null;
    }

    /** Handles a media request or frame of the link's user, who is in the room; false when the type is not media. */
    boolean handle(MeetingServer.Link link, short type, ByteWriter in, byte[] body, int len) {
        MeetingServer.User user = link.user;
        MeetingServer.Room r = user.room;
        switch (type) {
            case 321:
            case 324: {
                in.readLong();
                long videoId = in.readLong();
                if (type == 321) {
                    open(link, r, videoId, find(r, DeviceIds.toUserId(videoId)));
                } else if (viewers.containsKey(videoId)) {
                    viewers.get(videoId).remove(user);
                }
                return true;
            }
            case 336:
            case 339: {
                long operator = in.readLong();
                long audioId = in.readLong();
                MeetingServer.User target = find(r, DeviceIds.toUserId(audioId));
                int result = target == null ? MeetingServer.DATA_ERROR
                        : target != user && (user.identity & 7) == 0 ? MeetingServer.NO_RIGHT : MeetingServer.OK;
                MeetingServer.Packet p = new MeetingServer.Packet();
                p.w.writeInt(r.id);
                p.w.writeLong(operator);
                p.w.writeLong(audioId);
                p.w.writeShort((short) result);
                if (result != MeetingServer.OK) {
                    p.send(link, type + 1);
                    return true;
                }
                target.flags = type == 336 ? target.flags | 64 : target.flags & ~64;
                for (MeetingServer.User u : r.users) p.send(u.main, type + 1);
                return true;
            }
            case 342: {
                short sub = in.readShort();
                in.readLong();
                int size = in.readInt();
                if (size != in.remaining()) return true;
                if (sub == 345 && size >= 8) {
                    int flag = in.readInt();
                    user.flags = in.readInt() != 0 ? user.flags | flag : user.flags & ~flag;
                }
                MeetingServer.Packet p = new MeetingServer.Packet(len + 16);
                p.w.writeInt(r.id);
                p.w.writeShort(sub);
                p.w.writeLong(user.id);
                p.w.writeInt(size);
                p.w.writeBytes(body, len - size, size);
                for (MeetingServer.User u : r.users) p.send(u.main, 343);
                return true;
            }
            case 3000: {
                long videoId = in.readLong();
                Set<MeetingServer.User> to = viewers.get(videoId);
                if (DeviceIds.toUserId(videoId) == user.id && to != null) {
                    for (MeetingServer.User u : to) server.linkOf(u, (char) 5).send(type, body, len);
                }
                return true;
            }
            case 5000: {
                long audioId = in.readLong();
                if (DeviceIds.toUserId(audioId) == user.id && (user.flags & 64) != 0) {
                    for (MeetingServer.User u : r.users) {
                        if (u != user) server.linkOf(u, (char) 3).send(type, body, len);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    private void open(MeetingServer.Link link, MeetingServer.Room r, long videoId, MeetingServer.User owner) {
        MeetingServer.User user = link.user;
        int result = owner == null ? MeetingServer.DATA_ERROR
                : owner != user && !MeetingServer.allowed(r.videoPrivilege, user) ? MeetingServer.NO_RIGHT : MeetingServer.OK;
        if (result == MeetingServer.OK && owner != user) {
            viewers.computeIfAbsent(videoId, k -> new LinkedHashSet<>()).add(user);
        }
        MeetingServer.Packet p = new MeetingServer.Packet();
        p.w.writeInt(r.id);
        p.w.writeLong(user.id);
        p.w.writeLong(videoId);
        p.w.writeShort((short) result);
        p.send(link, 322);
    }

    /** The user left its room: its streams end (the others are told by 307) and it views nothing. */
    void left(MeetingServer.User u) {
        u.flags &= ~64;
        List<Long> owned = new ArrayList<>();
        for (Map.Entry<Long, Set<MeetingServer.User>> e : viewers.entrySet()) {
            e.getValue().remove(u);
            if (DeviceIds.toUserId(e.getKey()) == u.id) owned.add(e.getKey());
        }
        for (Long id : owned) viewers.remove(id);
    }
}
