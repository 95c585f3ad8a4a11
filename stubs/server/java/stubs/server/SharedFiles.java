/*
 * Stand-in for the file sharing of the meeting server (part of MeetingServer, which cannot be had
 * here). Files are announced and removed on the main link and their bytes go on the file link
 * (4, 0), in the app's own encoding; the bytes are kept in memory.
 * A file record (9000, 9001, 9007) is {i32 roomId, i64 ownerId, i64 fileId, str nickName,
 * str fileName, i64 size, i64 uploaded, bool}; the file id is the owner's device id of type 7.
 *   9000 announce a file (record) -> 9001 the record + {i16 result} to the announcer, then 9007
 *   9004 remove a file {i32 roomId, i64 userId, i64 fileId} -> 9005 {i32 roomId, i64 userId,
 *        i64 fileId, i16 result}: to the room when removed (only its owner may), else to the asker
 *   9006 the room's files {i32 roomId} -> 9007 all records (none sent while the room has none)
 *   9051 upload chunk {i64 fileId, i64 offset, i32 len, byte[len]}, stored when the offset is
 *        where the file stands -> 9052 {i64 fileId, i64 uploaded}; 9007 to the others every 64 KB
 *        and to the room when the file is complete
 *   9053 download {i64 fileId, bool downloading, i64 offset} -> 9054 {i64 fileId, i16 result},
 *        then 9055 {i64 fileId, i64 offset, i32 len, byte[len]} chunks of 4000 bytes paced like a
 *        slow link (paceMs a chunk), from the offset as far as the file is uploaded, until the file is complete, the
 *        file is removed or a newer 9053 for it comes (downloading false: stop)
 */
package stubs.server;

import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.ByteWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SharedFiles {
    static final int NOT_FOUND = -5535, MAX_SIZE = 64 << 20, CHUNK = 4000;
    /** Milliseconds between two download chunks (the speed of the link). */
    public volatile int paceMs = 2;

    static class SharedFile {
        long owner, id;
        String nickName, name;
        byte[] data;
        int uploaded;
    }

    private final MeetingServer server;
    private final Map<Integer, Map<Long, SharedFile>> rooms = new HashMap<>();
    /** The newest download request of each (link, file). */
    private final Map<List<Object>, Integer> downloads = new HashMap<>();
    private int nextDownload = 1;

    SharedFiles(MeetingServer server) {
        this.server = server;
    }

    private Map<Long, SharedFile> files(MeetingServer.Room r) {
        return rooms.computeIfAbsent(r.id, k -> new LinkedHashMap<>());
    }

    /** The room of the link's user, when the user is in it (and it is roomId, unless -1). */
    private static MeetingServer.Room room(MeetingServer.Link link, int roomId) {
        MeetingServer.User u = link.user;
        if (u == null || u.room == null || !u.room.users.contains(u) || (roomId != -1 && u.room.id != roomId)) {
            return null;
        }
        return u.room;
    }

    private static void writeRecord(ByteWriter w, MeetingServer.Room r, SharedFile f) {
        w.writeInt(r.id);
        w.writeLong(f.owner);
        w.writeLong(f.id);
        w.writeString(f.nickName, false);
        w.writeString(f.name, false);
        w.writeLong(f.data.length);
        w.writeLong(f.uploaded);
        w.writeBoolean(true);
    }

    /** 9007 with all the room's files to its users (but skip), or only to the link when given. */
    private void sendList(MeetingServer.Room r, MeetingServer.User skip, MeetingServer.Link only) {
        Map<Long, SharedFile> files = files(r);
        if (files.isEmpty()) return;
        MeetingServer.Packet p = new MeetingServer.Packet(256 + files.size() * 2048);
        for (SharedFile f : files.values()) writeRecord(p.w, r, f);
        if (only != null) {
            p.send(only, 9007);
            return;
        }
        for (MeetingServer.User u : r.users) {
            if (u != skip) p.send(u.main, 9007);
        }
    }

    void announce(MeetingServer.Link link, ByteWriter in) {
        MeetingServer.Room r = room(link, in.readInt());
        if (r == null) return;
        SharedFile f = new SharedFile();
        in.readLong();
        f.owner = link.user.id;
        f.id = in.readLong();
        f.nickName = in.readString(false);
        f.name = in.readString(false);
        long size = in.readLong();
        int result = DeviceIds.toUserId(f.id) != f.owner || files(r).containsKey(f.id) ? MeetingServer.DATA_ERROR
                : size < 0 || size > MAX_SIZE ? MeetingServer.LIMIT_REACHED : MeetingServer.OK;
        f.data = new byte[result == MeetingServer.OK ? (int) size : 0];
        MeetingServer.Packet p = new MeetingServer.Packet(4096);
        writeRecord(p.w, r, f);
        p.w.writeShort((short) result);
        p.send(link, 9001);
        if (result == MeetingServer.OK) {
            files(r).put(f.id, f);
            sendList(r, null, null);
        }
    }

    void remove(MeetingServer.Link link, ByteWriter in) {
        MeetingServer.Room r = room(link, in.readInt());
        if (r == null) return;
        in.readLong();
        long id = in.readLong();
        SharedFile f = files(r).get(id);
        int result = f == null ? NOT_FOUND : f.owner != link.user.id ? MeetingServer.NO_RIGHT : MeetingServer.OK;
        MeetingServer.Packet p = new MeetingServer.Packet(64);
        p.w.writeInt(r.id);
        p.w.writeLong(link.user.id);
        p.w.writeLong(id);
        p.w.writeShort((short) result);
        if (result != MeetingServer.OK) {
            p.send(link, 9005);
            return;
        }
        files(r).remove(id);
        for (MeetingServer.User u : r.users) p.send(u.main, 9005);
        sendList(r, null, null);
    }

    void list(MeetingServer.Link link, ByteWriter in) {
        MeetingServer.Room r = room(link, in.readInt());
        if (r != null) sendList(r, null, link);
    }

    void upload(MeetingServer.Link link, ByteWriter in, byte[] body) {
        MeetingServer.Room r = room(link, -1);
        if (r == null) return;
        SharedFile f = files(r).get(in.readLong());
        long offset = in.readLong();
        int len = in.readInt();
        if (f == null || f.owner != link.user.id || offset != f.uploaded || len < 0 || offset + len > f.data.length) {
            return;
        }
        System.arraycopy(body, in.getPosition(), f.data, f.uploaded, len);
        f.uploaded += len;
        MeetingServer.Packet p = new MeetingServer.Packet(64);
        p.w.writeLong(f.id);
        p.w.writeLong(f.uploaded);
        p.send(link, 9052);
        if (f.uploaded == f.data.length) {
            sendList(r, null, null);
        } else if (f.uploaded / 65536 != (f.uploaded - len) / 65536) {
            sendList(r, link.user, null);
        }
    }

    void download(final MeetingServer.Link link, ByteWriter in) {
        final MeetingServer.Room r = room(link, -1);
        if (r == null) return;
        final long id = in.readLong();
        boolean downloading = in.readBoolean();
        final long offset = in.readLong();
        final List<Object> key = Arrays.asList(link, id);
        final int request = nextDownload++;
        downloads.put(key, request);
        if (!downloading) return;
        final SharedFile f = files(r).get(id);
        MeetingServer.Packet p = new MeetingServer.Packet(64);
        p.w.writeLong(id);
        p.w.writeShort((short) (f == null || offset < 0 || offset > f.data.length ? NOT_FOUND : MeetingServer.OK));
        p.send(link, 9054);
        if (f == null || offset < 0 || offset > f.data.length) return;
        Thread t = new Thread(() -> stream(link, r, f, key, request, (int) offset), "meeting-file");
        t.setDaemon(true);
        t.start();
    }

    private void stream(MeetingServer.Link link, MeetingServer.Room r, SharedFile f, List<Object> key, int request, int pos) {
        boolean sent = false;
        while (true) {
            MeetingServer.Packet p = null;
            synchronized (server) {
                if (link.socket.isClosed() || !Integer.valueOf(request).equals(downloads.get(key))
                        || files(r).get(f.id) != f || (sent && pos >= f.data.length)) {
                    if (Integer.valueOf(request).equals(downloads.get(key))) downloads.remove(key);
                    return;
                }
                int n = Math.min(CHUNK, f.uploaded - pos);
                if (n > 0 || pos == f.data.length) {
                    p = new MeetingServer.Packet(CHUNK + 64);
                    p.w.writeLong(f.id);
                    p.w.writeLong(pos);
                    p.w.writeInt(Math.max(n, 0));
                    if (n > 0) p.w.writeBytes(f.data, pos, n);
                    pos += Math.max(n, 0);
                    sent = true;
                }
            }
            if (p != null) p.send(link, 9055);
            try {
                Thread.sleep(p != null ? paceMs : 20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
