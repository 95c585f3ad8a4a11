/*
 * Keeps the member table of one conference room and translates between wire packets and callback
 * events. Incoming packets enter through dispatch, which switches on the message id to a handler.
 * Most handlers skip a leading int, read their fields with a ByteWriter in read mode, update the
 * matching AttenderConfig in the users map, and re-encode a smaller payload for the callback
 * through notifyEvent or postMessage on channel 0, 1 or 2. Outgoing requests such as requestVideo
 * or sendCreateRoom build a buffer and send it through sendEvent. The callback must be given at
 * construction and is nulled by release; after that, handlers that check it return -5494 or skip
 * their events.
 */
package com.wh2007.conf.manager;

import app.config.UserInfo;
import com.wh2007.base.log.Logger;
import com.wh2007.conf.api.ConfRoomCallback;
import com.wh2007.include.config.AttenderConfig;
import com.wh2007.include.config.ConfMessage;
import com.wh2007.include.config.RoomAttr;
import com.wh2007.include.config.SysCmdInfo;
import com.wh2007.include.config.TextStyle;
import com.wh2007.network.api.INetNioPoint;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Room state and packet translation for a single room; dispatch and the constructor are
 * package-private, while getRoomId, getUserInfo, findUser, requestVideo and releaseVideo are
 * public.
 */
public class RoomController {
    /**
     * Private RoomAttr owned by this controller; the constructor and setSession merge attributes
     * into it rather than keeping the caller's object.
     */
    private RoomAttr roomAttr;
    private ConfRoomCallback callback;
    /**
     * Attenders keyed by attender id. handleJoin and syncUsers add or replace entries,
     * deliverPacket removes them through removeUser, and release clears the map; lookups by key in
     * findUser rely on each key matching its value's getAttenderId.
     */
    private Map<Long, AttenderConfig> users;
    /**
     * Reused scratch object: syncUsers and handleBufferPacket reset and refill it before
     * sendBuffer encodes it, so it only holds the last text style read.
     */
    private TextStyle textStyle = new TextStyle();

    /**
     * Fields are assigned before the callback check, but the check throws, so construction fails
     * outright with a null callback; callback only becomes null later through release.
     */
    RoomController(RoomAttr sessionInfo,
            ConfRoomCallback callback) {
        // A fresh RoomAttr is filled by mergeFrom so later setSession calls change this object,
        // not the one passed in.
        this.roomAttr = new RoomAttr();
        this.roomAttr.mergeFrom(sessionInfo);
        this.users = new HashMap<Long, AttenderConfig>();
        this.callback = callback;
        if (null == callback) {
            throw new NullPointerException("IConfRoomCallback can't be null !");
        }
    }

    /**
     * Reached from dispatchSession for packet 347 with a body that handleRelayPacket has already
     * cut out, so no leading int is skipped here. Reads group id, user id, a speak flag and a
     * trailing short, then writes the short first and the other three after it as event 45276. The
     * output array has the same length as the input, which holds the same four fields.
     */
    private int sendUserStatus(INetNioPoint point,
            short msgId, byte[] buffer, int bufferSize) {
        if (null == this.callback) {
            return -5494;
        }
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        long grupId = bw.readLong();
        long userId = bw.readLong();
        boolean speak = bw.readBoolean();
        short msgId2 = bw.readShort();

        byte[] msg2 = new byte[bufferSize];
        bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeShort(msgId2);
        bw.writeLong(grupId);
        bw.writeLong(userId);
        bw.writeBoolean(speak);
        // The reported length is the writer position, not the array length, so listeners see only
        // the four written fields.
        this.callback.notifyEvent(45276, bw.getPosition(), msg2);
        return 0;
    }

    /**
     * Decodes one attender after the leading int and registers it through handleJoin, which stores
     * it and emits 45202; the dispatcher gets 0 whatever the decode produced.
     */
    private int handleUserJoin(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        // leading version field, not used
        bw.readInt();
        AttenderConfig user = new AttenderConfig();
        bw.readAttender(user);

        this.handleJoin(user);
        return 0;
    }

    /**
     * Reads room id, user id and a work id, applies them to the user's media flags through
     * updateMediaState, then emits 45217 with the work id first.
     */
    private int handleUserUpdate(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long roomId = bw.readLong();
        long userId = bw.readLong();
        short workId = bw.readShort();

        // local is false here, so flags change only for work id 0 or the -5473 code; the 45217
        // event below is sent even when no such user is stored.
        this.updateMediaState(roomId, userId, false, workId);
        if (null != this.callback) {
            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeShort(workId);
            bw.writeLong(roomId);
            bw.writeLong(userId);
            this.callback.notifyEvent(45217, bw.getPosition(), msg2);
        }

        return 0;
    }

    /**
     * Passes group id, user id and app id to sendSpeakRequest; its return code is dropped, so the
     * dispatcher sees 0.
     */
    private int handleRevokeVideo(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long grupId = bw.readLong();
        long userId = bw.readLong();
        short appId = bw.readShort();
        this.sendSpeakRequest(grupId, userId, appId);
        return 0;
    }

    /**
     * Marks the group's attender with capacity bit 4 through setShareFlag when the work id is 0,
     * then emits 45280 with the group id in both id slots and a true flag, the same layout
     * handleSpeakState uses for its user and group ids.
     */
    private int handleUserRole(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long grupId = bw.readLong();
        short workId = bw.readShort();
        this.setShareFlag(workId, grupId, null);

        if (null != this.callback) {
            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(grupId);
            bw.writeLong(grupId);
            bw.writeBoolean(true);
            bw.writeShort(workId);
            this.callback.notifyEvent(45280, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * Replaces the member view with a full snapshot. After the leading int comes the inflated
     * size, then zlib data that inflates to an attender count, that many attenders, a text-info
     * group id, a file name and an optional text style. Known users missing from the snapshot are
     * reported as leaving through deliverPacket, new ones go through handleJoin, and known ones
     * are replaced and compared flag by flag. Text-info, 45305 and 45203 events close the sync.
     */
    private int syncUsers(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        if (null == this.callback) {
            return -5494;
        }

        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();

        int userCount = 0;
        ArrayList<AttenderConfig> userList = new ArrayList<AttenderConfig>();

        long textInfoGroupId = 0;
        String textInfoFileName = "";
        int textInfoSize = 0;
        // A body of four bytes or less carries only the leading int, so the user list stays empty
        // and every known user except the local one is treated as gone below.
        if (null != buffer && bufferSize > 4) {
            // size of the user list once inflated
            userCount = bw.readInt();
            // A zero or negative size skips decoding and also leads to an empty list.
            if (userCount > 0) {
                int infocount = 0;
                int inputStart = bw.getPosition();
                // The first output array is the smaller of the announced size and the compressed
                // bytes left, and at least one byte. With userCount 5000 and 300 bytes left it
                // starts at 300 and grows 600, 1200, 2400, 4800, then is capped at 5000.
                byte[] userInfoList = new byte[Math.max(1, Math.min(userCount, bufferSize - inputStart))];
                Inflater decompresser = new Inflater();
                bw.getPosition();
                // Inflates straight from the packet array, starting right after the size field and
                // covering the rest of the body.
                decompresser.setInput(buffer, bw.getPosition(), bufferSize - bw.getPosition());
                boolean complete = false;
                try {
                    // the output grows with the inflated data, up to the announced size
                    while (infocount < userCount) {
                        // Grows only when the array is full; the long arithmetic keeps doubling
                        // from overflowing int before the cap at userCount.
                        if (infocount == userInfoList.length) {
                            int grown = (int) Math.min((long) userCount, 2L * userInfoList.length);
                            userInfoList = Arrays.copyOf(userInfoList, grown);
                        }
                        int n = decompresser.inflate(userInfoList, infocount,
                                userInfoList.length - infocount);
                        // With all input already supplied, inflate returning 0 means the stream
                        // ended or needs more than it has, so the loop stops instead of spinning.
                        if (n <= 0) {
                            break;
                        }
                        infocount += n;
                    }
                    // The list counts as readable when the announced size was reached or the
                    // stream ended; in the second case infocount may be below userCount and only
                    // those bytes are parsed.
                    complete = infocount == userCount || decompresser.finished();
                } catch (DataFormatException e3) {
                    // A corrupt stream leaves complete false, so the method returns below.
                    e3.printStackTrace();
                } finally {
                    // end releases the Inflater's native memory on every path, including after the
                    // exception.
                    decompresser.end();
                }
                // Returning here also skips every event at the end, so listeners get no 45276,
                // 45305 or 45203 for this packet.
                if (!complete) {
                    // an unreadable user list leaves the known users as they are
                    return 0;
                }

                if (infocount > 0) {
                    AttenderConfig userInfo = null;
                    // The reader is bounded by infocount, not the array length, so spare capacity
                    // left by growth is never parsed.
                    ByteWriter tBw = new ByteWriter(userInfoList, infocount, true);
                    // The inflated data carries its own attender count, separate from userCount,
                    // which is a byte size.
                    int ucount = tBw.readInt();
                    for (int i = 0; i < ucount; i++) {
                        userInfo = new AttenderConfig();
                        tBw.readAttender(userInfo);
                        userList.add(userInfo);
                    }

                    // Group id and file name always follow the attenders; a group id of 0 selects
                    // the empty text-info event below.
                    textInfoGroupId = tBw.readLong();
                    textInfoFileName = tBw.readString(false);
                    // Any bytes left after the file name are taken as an encoded text style.
                    textInfoSize = tBw.remaining();

                    if (textInfoSize > 0) {
                        this.textStyle.reset();
                        tBw.readTextStyle(this.textStyle);
                        // copysize is the number of bytes readTextStyle consumed: 40 left before
                        // and 4 after gives 36, and sendBuffer then allocates 38 for the style and
                        // its leading short.
                        int copysize = textInfoSize - tBw.remaining();
                        this.sendBuffer(this.textStyle, copysize);
                    }
                }
            }
        }

        List<AttenderConfig> sendOutRoomList = new ArrayList<AttenderConfig>();
        List<AttenderConfig> addList = new ArrayList<AttenderConfig>();
        List<AttenderConfig> updateList = new ArrayList<AttenderConfig>();

        // known users missing from the new list have left, except the local user
        Iterator<Entry<Long, AttenderConfig>> iter = this.users.entrySet().iterator();
        // Departed users are only collected here and removed later, so the map is not changed
        // while it is being iterated.
        while (iter.hasNext()) {
            Entry<Long, AttenderConfig> entry = iter.next();
            if (null != entry) {
                AttenderConfig user = entry.getValue();
                boolean findFromList = false;
                for (int i = 0; i < userList.size(); i++) {
                    AttenderConfig cell = userList.get(i);
                    if (user.getAttenderId() == cell.getAttenderId()) {
                        findFromList = true;
                        break;
                    }
                }
                // The local user is never reported as leaving, even when the snapshot omits it.
                if (!findFromList
                        && user.getAttenderId() != this.callback.getUserId()) {
                    sendOutRoomList.add(user);
                }
            } else {
                // A null entry is dropped from the map instead of being compared.
                iter.remove();
            }
        }

        // split the new list into joined and already known users
        for (int i = 0; i < userList.size(); i++) {
            // Each listed user is matched by attender id against every stored value, one full map
            // scan per user.
            AttenderConfig user = userList.get(i);
            boolean findFromList = false;
            iter = this.users.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<Long, AttenderConfig> entry = iter.next();
                if (null != entry) {
                    AttenderConfig old = entry
                            .getValue();
                    if (old.getAttenderId() == user.getAttenderId()) {
                        findFromList = true;
                        break;
                    }
                } else {
                    iter.remove();
                }
            }

            // Unknown ids are stored and announced through handleJoin; known ids are compared with
            // their stored copy below.
            if (!findFromList) {
                addList.add(user);
            } else {
                updateList.add(user);
            }
        }

        // Each departure is encoded in the layout deliverPacket reads: int room id, long attender
        // id, then the short -5498, which deliverPacket passes on in its roomId slot.
        // deliverPacket then sends the leave notices and removes the user, after the map scans
        // above have finished.
        for (int i = 0; i < sendOutRoomList.size(); i++) {
            AttenderConfig user = sendOutRoomList
                    .get(i);
            byte[] msg2 = new byte[64];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeInt(this.roomAttr.getRoomId());
            bw.writeLong(user.getAttenderId());
            bw.writeShort((short) -5498);
            // The -1 source app type, '\0' type and 0 msg id are copied into the 45003 notices
            // that deliverPacket posts.
            this.deliverPacket((short) -1,
                    '\0', (short) 0, msg2,
                    bw.getPosition(), false);
        }

        // New users are stored and announced with 45202 one at a time.
        for (int i = 0; i < addList.size(); i++) {
            AttenderConfig user = addList.get(i);
            this.handleJoin(user);
        }

        // compare the flags of known users with their previous state
        for (int i = 0; i < updateList.size(); i++) {
            AttenderConfig newFlags = updateList.get(i);
            // Looked up before the entry is overwritten below, and copied into savedUser so the
            // checks still see the old flags.
            AttenderConfig oldFlags = this.findUser(newFlags.getAttenderId());

            // The local user keeps its stored entry: its snapshot flags are ignored and no 45205
            // is sent for it.
            if (newFlags.getAttenderId() != this.callback.getUserId()
                    && null != oldFlags) {
                AttenderConfig savedUser = new AttenderConfig(
                        oldFlags);
                // The snapshot object itself becomes the stored entry, so the helpers below change
                // the new flags.
                this.users.put(newFlags.getAttenderId(), newFlags);

                boolean b1 = savedUser.hasFlag(2);
                boolean b2 = newFlags.hasFlag(2);

                // Each check reacts only when a bit goes from set to cleared: bit 2 calls
                // clearFlags, which posts 45218 and clears bits 2 and 4, bit 32 calls
                // sendFlagRequest plus event 45236, and bit 64 posts 45241 on channel 1.
                if (b1 && !b2) {
                    this.clearFlags(newFlags.getAttenderId(),
                            DeviceIds.makeDeviceId(newFlags.getAttenderId(),
                                    (byte) 0,
                                    (byte) 0),
                            true, (short) 0);
                }

                b1 = savedUser.hasFlag(32);
                b2 = newFlags.hasFlag(32);

                // The device id is built from bytes 0 and 1 for the bit-32 case, while the bit-2
                // case above uses bytes 0 and 0.
                long videoId = DeviceIds.makeDeviceId(newFlags.getAttenderId(),
                        (byte) 0,
                        (byte) 1);
                if (b1 && !b2) {
                    // sendFlagRequest posts 45236 on channel 0 and clears bit 32 again only when
                    // that post returns 0.
                    this.sendFlagRequest(newFlags.getAttenderId(),
                            videoId, (short) 0);

                    byte[] msg2 = new byte[128];
                    bw = new ByteWriter(msg2, msg2.length, false);
                    bw.writeShort((short) 0);
                    bw.writeLong(newFlags.getAttenderId());
                    bw.writeLong(videoId);
                    this.callback.notifyEvent(45236, bw.getPosition(), msg2);
                }

                b1 = savedUser.hasFlag(64);
                b2 = newFlags.hasFlag(64);
                if (b1 && !b2) {
                    byte[] msg2 = new byte[64];
                    bw = new ByteWriter(msg2, msg2.length, false);
                    bw.writeLong(newFlags.getAttenderId());
                    bw.writeLong(DeviceIds.makeDeviceId(newFlags.getAttenderId(),
                            (byte) 3,
                            (byte) 0));
                    this.callback.postMessage(1, 45241,
                            msg2, bw.getPosition());
                }

                // Every compared non-local user is re-announced with 45205, whether or not any bit
                // changed.
                this.sendUserInfo(newFlags);
            }
        }

        // A nonzero group id announces text info with the group id twice and true (45276), then
        // its file name (45277); otherwise 45276 goes out with zeros and false. The else branch
        // also runs when no text info was decoded, since the id then stays 0.
        if (0L != textInfoGroupId) {
            byte[] msg2 = new byte[1024];
            bw = new ByteWriter(msg2, msg2.length, false);

            bw.writeShort((short) 0);
            bw.writeLong(textInfoGroupId);
            bw.writeLong(textInfoGroupId);
            bw.writeBoolean(true);
            this.callback.notifyEvent(45276, bw.getPosition(), msg2);

            byte[] msg3 = new byte[8192];
            bw = new ByteWriter(msg3, msg3.length, false);
            bw.writeShort((short) 0);
            bw.writeLong(textInfoGroupId);
            bw.writeString(textInfoFileName, false);
            this.callback.notifyEvent(45277, bw.getPosition(), msg3);
        } else {
            byte[] msg2 = new byte[1024];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeShort((short) 0);
            bw.writeLong(0L);
            bw.writeLong(0L);
            bw.writeBoolean(false);
            this.callback.notifyEvent(45276, bw.getPosition(), msg2);
        }

        // These two events carry only a zero short and end every sync that got past the decode
        // step.
        byte[] msg2 = new byte[8192];
        bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeShort((short) 0);
        this.callback.notifyEvent(45305, bw.getPosition(), msg2);

        msg2 = new byte[32];
        bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeShort((short) 0);
        this.callback.notifyEvent(45203, bw.getPosition(), msg2);
        return 0;
    }

    /**
     * Reads group id, user id and app id for clearVideoFlag, which clears flag 64 only after a
     * successful channel-1 post; its result is dropped.
     */
    private int handleDemote(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long grupId = bw.readLong();
        long userId = bw.readLong();
        short appId = bw.readShort();
        this.clearVideoFlag(grupId, userId, appId);
        return 0;
    }

    /**
     * Re-emits only the work id as event 45503; the users map is not touched.
     */
    private int handleAudioState(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        if (null == this.callback) {
            return -5494;
        }
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        short workId = bw.readShort();

        byte[] msg2 = new byte[64];
        bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeShort(workId);
        this.callback.notifyEvent(45503, bw.getPosition(), msg2);
        return 0;
    }

    /**
     * Hands group id, user id and app id to notifyKick, which posts and notifies 45904; its -5536
     * result is not passed on, so the dispatcher sees 0.
     */
    private int handleKick(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long grupId = bw.readLong();
        long userId = bw.readLong();
        short appId = bw.readShort();
        this.notifyKick(grupId, userId, appId);
        return 0;
    }

    /**
     * Walks back-to-back entries over the whole body with no leading int skipped: each is an int,
     * a long, a group id, two strings, a capacity, a space id and a boolean. Entries whose group
     * id belongs to the local user and whose space id is below capacity are copied with a zero
     * short appended and sent through forwardToPeer as 45901 on channel 2. The unchanged body then
     * goes out as event 45908.
     */
    private int forwardUserList(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        if (null == this.callback) {
            return -5494;
        }

        long localUserId = this.callback.getUserId();
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        // Entries are parsed one after another until the reader has nothing left.
        while (bw.remaining() > 0) {
            int start = bw.getPosition();
            bw.readInt();
            bw.readLong();
            long groupId = bw.readLong();
            bw.readString(false);
            bw.readString(false);
            long capacity = bw.readLong();
            long spaceId = bw.readLong();
            bw.readBoolean();
            // size is this entry's byte length, measured from the reader position before and after
            // its fields.
            int size = bw.getPosition() - start;

            // entries of the local user are passed on one by one
            if (DeviceIds.toUserId(groupId) == localUserId
                    && spaceId < capacity) {
                // Two extra bytes hold the trailing short that forwardToPeer reads after the entry
                // fields.
                byte[] spaceUsageIn = new byte[size + 2];
                ByteWriter out = new ByteWriter(spaceUsageIn, spaceUsageIn.length, false);
                out.writeBytes(buffer, start, size);
                out.writeShort((short) 0);

                // The forward result is not checked, and the next entry is parsed either way.
                this.forwardToPeer(srcAppType,
                        (short) 9000, spaceUsageIn, out.getPosition());
            }
        }

        // The full original body is passed on, including entries that were also forwarded one by
        // one.
        this.callback.notifyEvent(45908, bufferSize, buffer);
        return 0;
    }

    /**
     * Handles message 9001 and the single entries built by forwardUserList. After walking the
     * fields it posts the untouched buffer as 45901 on channel 2, returning -5494 only when the
     * callback is gone.
     */
    private int forwardToPeer(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        // the fields are only read over, the packet goes on unchanged
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        bw.readLong();
        bw.readLong();
        bw.readString(false);
        bw.readString(false);
        bw.readLong();
        bw.readLong();
        bw.readBoolean();
        bw.readShort();

        if (null == this.callback) {
            return -5494;
        }
        this.callback.postMessage(2, 45901, buffer, bufferSize);
        return 0;
    }

    /**
     * Unwraps a relayed session packet: after the leading int come a packet id, a user id and a
     * body length, and the body goes to dispatchSession only when that length equals the bytes
     * actually left. Any mismatch ends with result 0 and no event.
     */
    private int handleRelayPacket(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        if (bufferSize < 2) {
            // invalid packet
            return 0;
        }

        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        short packetId = bw.readShort();
        long userId = bw.readLong();

        int packagesize = bw.readInt();
        int packagestart = bw.getPosition();
        int bodyLen = bufferSize - bw.getPosition();

        // With bufferSize 30 and the reader at 22 after the length field, packagesize must be 8; a
        // zero-length body is passed on as null with length 0.
        if (bodyLen == packagesize) {
            byte[] body = null;
            if (bodyLen > 0) {
                body = new byte[bodyLen];
                System.arraycopy(buffer, packagestart, body, 0, bodyLen);
            }

            // A connection point for the source app type is held only for the duration of
            // dispatchSession.
            INetNioPoint point = null;
            if (null != this.callback) {
                point = this.callback.acquirePoint(srcAppType);
            }

            if (null != point) {
                this.dispatchSession(point, packetId,
                        userId, body, bodyLen);
            }

            // Release is paired with the acquire above and runs even when acquire returned null.
            if (null != this.callback) {
                this.callback.releasePoint(srcAppType);
            }
        }
        return 0;
    }

    /**
     * Reads user id, group id, work id and flag. updateVideoFlag sets or clears capacity bit 4 on
     * the attender looked up by the group id, only for work id 0, and 45280 reports the four
     * values with the work id last.
     */
    private int handleSpeakState(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long userId = bw.readLong();
        long grupId = bw.readLong();
        short workId = bw.readShort();
        boolean flag = bw.readBoolean();

        this.updateVideoFlag(workId, userId, grupId, flag);
        if (null != this.callback) {
            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(userId);
            bw.writeLong(grupId);
            bw.writeBoolean(flag);
            bw.writeShort(workId);
            this.callback.notifyEvent(45280, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * Uses the acquired point's id, connection type and index as source app type, type and msg id
     * for deliverPacket, which reads a user id from the body, sends the leave notices and removes
     * that user. Nothing is delivered when no point is available.
     */
    private int relayToUser(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        INetNioPoint point = null;
        if (null != this.callback) {
            point = this.callback.acquirePoint(srcAppType);
        }
        if (null != point) {
            this.deliverPacket(point.getPointId(),
                    point.getConnType(),
                    point.getConnIndex(),
                    buffer, bufferSize, false);
        }

        if (null != this.callback) {
            this.callback.releasePoint(srcAppType);
        }
        return 0;
    }

    /**
     * Fallback for ids without a case: 3000–3999 go to channel 0, 5000–5999 to channel 1 and
     * 9051–9100 to channel 2, each with the original id and buffer; other ids are not posted. With
     * a callback present the result is -5489 in every case, including after a post.
     */
    private int dispatchByRange(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        if (null == this.callback) {
            return -5494;
        }
        if (3000 <= msgId
                && msgId <= 3999) {
            this.callback.postMessage(0, msgId, buffer, bufferSize);
        } else if (5000 <= msgId
                && msgId <= 5999) {
            this.callback.postMessage(1, msgId, buffer, bufferSize);
        } else if (9051 <= msgId
                && msgId <= 9100) {
            this.callback.postMessage(2, msgId, buffer, bufferSize);
        }
        return -5489;
    }

    /**
     * Reads a video device id and an error code. On error 0 or -5479 it posts 45204 on channel 0
     * with the point's user data and the video id. The callback event is 45211 when the point's
     * user data equals the owner of the video id, otherwise 45204, and carries the video id and
     * error.
     */
    private int handleVideoQuery(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        INetNioPoint point = null;
        if (null != this.callback) {
            point = this.callback.acquirePoint(srcAppType);
        }

        if (null != point) {
            ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
            bw.readInt();
            bw.readLong();
            long videoId = bw.readLong();
            short error = bw.readShort();

            // clientId is used only to decide whether to log.
            long clientId = DeviceIds.toUserId(videoId);
            if (clientId != this.callback.getUserId()) {
                // other user video
                Logger.logInfo("conf", "on query video of user: " + DeviceIds.toUserId(videoId));
            }

            int nMsgId = 45204;
            if (error == 0
                    || -5479 == error) {
                long userId = point.getUserData();
                byte[] msg2 = new byte[128];
                bw = new ByteWriter(msg2, msg2.length, false);
                bw.writeLong(userId);
                bw.writeLong(videoId);
                if (clientId != this.callback.getUserId()) {
                    // other user video
                    Logger.logInfo("conf", "on query video of user: " + DeviceIds.toUserId(videoId)
                            + " and deliver to media manager");
                }
                this.callback.postMessage(0,
                        45204, msg2, bw.getPosition());
            }

            // The event id is chosen after the post, so the post above is always 45204 while the
            // event may be 45211.
            if (point.getUserData() == DeviceIds.toUserId(videoId)) {
                nMsgId = 45211;
            }

            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(videoId);
            bw.writeShort(error);
            this.callback.notifyEvent(nMsgId, bw.getPosition(), msg2);
        }

        // Paired with the acquire above and runs even when no point was returned.
        if (null != this.callback) {
            this.callback.releasePoint(srcAppType);
        }

        return 0;
    }

    /**
     * After the leading int it reads a work id, a user id, a boolean and a device count followed
     * by that many device ids, then emits event 65000 with the user id and work id in front of the
     * remaining bytes, copied unchanged.
     */
    private int handleBroadcast(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        short workId = bw.readShort();
        long userId = bw.readLong();
        bw.readBoolean();

        // A negative count skips the loop, and the tail then starts right after the count.
        int deviceCount = bw.readInt();
        for (int i = 0; i < deviceCount; i++) {
            bw.readLong();
        }

        if (null != this.callback) {
            int tailSize = bufferSize - bw.getPosition();
            // The array is at least 65531 bytes and grows to the tail plus 10 for larger tails: a
            // 100-byte tail gets 65531, a 70000-byte tail gets 70010.
            byte[] notifyData = new byte[Math.max(65531, tailSize + 10)];
            ByteWriter out = new ByteWriter(notifyData, notifyData.length, false);
            out.writeLong(userId);
            out.writeShort(workId);
            // the rest of the packet follows the new header unchanged
            if (bufferSize - bw.getPosition() > 0) {
                System.arraycopy(buffer, bw.getPosition(),
                        notifyData, out.getPosition(), bufferSize - bw.getPosition());
            }
            // The reported length is the header the writer produced plus the copied tail.
            this.callback.notifyEvent(65000,
                    bufferSize - bw.getPosition() + out.getPosition(), notifyData);
        }
        return 0;
    }

    /**
     * Reads a video id and an optional trailing local flag, which stays false when the body ends
     * after the id. Posts 45207 on channel 0 with owner and video id, then notifies 45207 with the
     * local flag added. releaseVideo also calls it directly with a locally built body and source
     * app type -1.
     */
    private int handleVideoRelease(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        // handle video release
        if (null != this.callback) {
            ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
            bw.readInt();
            bw.readLong();
            long videoId = bw.readLong();
            boolean local = false;
            if (bw.remaining() >= 1) {
                local = bw.readBoolean();
            }

            // The owner id is derived from the video id itself, not from the long read just before
            // it.
            long clientId = DeviceIds.toUserId(videoId);
            if (clientId != this.callback.getUserId()) {
                // other user video
                Logger.logInfo("conf", "on release video of user: " + DeviceIds.toUserId(videoId));
            }

            long userId = DeviceIds.toUserId(videoId);
            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(userId);
            bw.writeLong(videoId);
            if (clientId != this.callback.getUserId()) {
                Logger.logInfo("conf", "on release video of user: " + DeviceIds.toUserId(videoId)
                        + " and deliver to media manager");
            }
            this.callback.postMessage(0, 45207, msg2, bw.getPosition());

            msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(userId);
            bw.writeLong(videoId);
            bw.writeBoolean(local);
            this.callback.notifyEvent(45207, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * Decodes a SysCmdInfo after the leading int and re-encodes it behind a zero short as event
     * 45310, in an output array the same length as the input.
     */
    private int handleGetRoomInfo(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        if (null == this.callback) {
            return -5494;
        }

        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        SysCmdInfo data = new SysCmdInfo();
        bw.readSysCmdInfo(data);

        byte[] msg2 = new byte[bufferSize];
        bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeShort((short) 0);
        bw.writeSysCmdInfo(data);
        this.callback.notifyEvent(45310, bw.getPosition(), msg2);
        return 0;
    }

    /**
     * Reads a command id and a user id and applies them through updateRole; the -5484 result for
     * an unknown command is not passed on.
     */
    private int handleSetRoomInfo(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        int iCmdId = bw.readInt();
        long grupId = bw.readLong();

        this.updateRole(iCmdId, grupId);
        return 0;
    }

    /**
     * Returns the controller's own RoomAttr, not a copy, so changes by the caller affect this
     * room.
     */
    RoomAttr getSession() {
        return this.roomAttr;
    }

    /**
     * The -1 branch covers a null roomAttr; the constructor assigns it and nothing here sets it
     * back to null.
     */
    public int getRoomId() {
        return (null != this.roomAttr) ? this.roomAttr
                .getRoomId() : -1;
    }

    /**
     * After release the map is empty and the callback is null, so handlers that check it return
     * -5494 or skip their events; the RoomAttr object stays and is reset.
     */
    void release() {
        this.users.clear();
        this.roomAttr.reset();
        this.callback = null;
    }

    /**
     * Posts 45240 on channel 1 when the work id is 0 and sets flag 64 on the user only if that
     * post returns 0; any other work id returns -5536 without a post. The user is looked up by the
     * owner id derived from userId.
     */
    private int sendSpeakRequest(long roomId,
            long userId, short workId) {
        if (null == this.callback) {
            return -5494;
        }
        int retval = -5536;
        AttenderConfig user = this.findUser(DeviceIds
                .toUserId(userId));
        if (null == user) {
            return -5494;
        }

        if (workId == 0) {
            byte[] msg2 = new byte[64];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(roomId);
            bw.writeLong(userId);
            retval = this.callback.postMessage(1,
                    45240,
                    msg2, bw.getPosition());
        }
        if (retval == 0) {
            user.addFlags(64);
        }
        return retval;
    }

    /**
     * Entry point for incoming packets: each listed id maps to one handler and every other id goes
     * through dispatchByRange. Only two non-zero results reach the caller: -5494 from handlers
     * that find no callback, and -5489 from dispatchByRange.
     */
    int dispatch(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        int iRetCode;
        switch (msgId) {
            case 307:
                iRetCode = relayToUser(srcAppType, msgId, buffer, bufferSize);
                break;

            case 310:
                iRetCode = handleUserJoin(srcAppType, msgId, buffer, bufferSize);
                break;

            case 313:
                iRetCode = syncUsers(srcAppType, msgId, buffer, bufferSize);
                break;

            case 316:
                iRetCode = handleUserUpdate(srcAppType, msgId, buffer, bufferSize);
                break;

            case 319:
                iRetCode = handleFlagUpdate(srcAppType, msgId, buffer, bufferSize);
                break;

            case 322:
                iRetCode = handleVideoQuery(srcAppType, msgId, buffer, bufferSize);
                break;

            case 325:
                iRetCode = handleVideoRelease(srcAppType, msgId, buffer, bufferSize);
                break;

            case 328:
                iRetCode = handleBroadcast(srcAppType, msgId, buffer, bufferSize);
                break;

            case 333:
                iRetCode = handleTextMessage(srcAppType, msgId, buffer, bufferSize);
                break;

            case 335:
                iRetCode = handleFlagSet(srcAppType, msgId, buffer, bufferSize);
                break;

            case 337:
                iRetCode = handleRevokeVideo(srcAppType, msgId, buffer, bufferSize);
                break;

            case 340:
                iRetCode = handleDemote(srcAppType, msgId, buffer, bufferSize);
                break;

            case 343:
                iRetCode = handleRelayPacket(srcAppType, msgId, buffer, bufferSize);
                break;

            case 357:
                iRetCode = handleSpeakState(srcAppType, msgId, buffer, bufferSize);
                break;

            case 361:
                iRetCode = handleSetRoomInfo(srcAppType, msgId, buffer, bufferSize);
                break;

            case 367:
                iRetCode = handleUserRole(srcAppType, msgId, buffer, bufferSize);
                break;

            case 375:
                iRetCode = handleAudioState(srcAppType, msgId, buffer, bufferSize);
                break;

            case 379:
                iRetCode = handleGetRoomInfo(srcAppType, msgId, buffer, bufferSize);
                break;

            case 9001:
                iRetCode = forwardToPeer(srcAppType, msgId, buffer, bufferSize);
                break;

            case 9005:
                iRetCode = handleKick(srcAppType, msgId, buffer, bufferSize);
                break;

            case 9007:
                iRetCode = this.forwardUserList(srcAppType, msgId, buffer, bufferSize);
                break;

            default:
                iRetCode = this.dispatchByRange(srcAppType, msgId, buffer, bufferSize);
                break;
        }

        return iRetCode;
    }

    /**
     * Sends message 315 with the room id, the requesting user and a device id built from userId
     * with bytes 0 and 0; returns sendPacket's result, or -5536 without a callback.
     */
    int queryUserVideo(long localUserId, long userId) {
        long gropuId = DeviceIds.makeDeviceId(userId,
                (byte) 0,
                (byte) 0);

        byte[] msg2 = new byte[256];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(localUserId);
        bw.writeLong(gropuId);

        return this.sendEvent('\0', (short) 0,
                (short) 315, msg2, bw.getPosition(), true);
    }

    /**
     * Reached through dispatchSession for packet 345. The two ints read as roomType and confMode
     * go to applyFlag as flag and value; an unknown user returns -5494 with nothing sent.
     * Otherwise 45261 is posted on channel 0 and notified with a zero short in front.
     */
    private int handleJoinPacket(INetNioPoint remote,
            short msgId, long userId, byte[] buffer, int bufferSize) {
        int roomType = 0, confMode = 0;
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        roomType = bw.readInt();
        confMode = bw.readInt();

        int retval = this.applyFlag(userId,
                roomType, confMode);
        if (retval != 0) {
            return retval;
        }
        if (null != this.callback) {
            byte[] msg2 = new byte[64];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(userId);
            bw.writeInt(roomType);
            bw.writeInt(confMode);
            this.callback.postMessage(0, 45261, msg2, bw.getPosition());

            msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeShort((short) 0);
            bw.writeLong(userId);
            bw.writeInt(roomType);
            bw.writeInt(confMode);
            this.callback.notifyEvent(45261, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * Reads two ids and a work id; sendFlagRequest clears flag 32 on the attender owning toUser
     * when its post succeeds, then 45236 is notified with the work id first, whether or not the
     * post happened.
     */
    int handleFlagSet(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long fromUser = bw.readLong();
        long toUser = bw.readLong();
        short workId = bw.readShort();

        this.sendFlagRequest(fromUser, toUser, workId);
        if (null != this.callback) {
            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeShort(workId);
            bw.writeLong(fromUser);
            bw.writeLong(toUser);
            this.callback.notifyEvent(45236, bw.getPosition(), msg2);
        }

        return 0;
    }

    /**
     * Sends message 358 with the room id, the local user id and the given attributes; this
     * controller's own roomAttr is only changed by setSession.
     */
    int sendSessionInfo(RoomAttr roomInfo) {
        if (null == this.callback) {
            return -5494;
        }
        byte[] msg = new byte[256];
        ByteWriter bw = new ByteWriter(msg, msg.length, false);
        bw.writeInt(this.roomAttr.getRoomId());
        bw.writeLong(this.callback.getUserId());
        bw.writeRoomAttr(roomInfo);
        return this.sendEvent('\0', (short) 0,
                (short) 358, msg, bw.getPosition(), true);
    }

    /**
     * Command 1 sets capacity bit 2 and command 2 clears it, each followed by event 45504; any
     * other command returns -5484 with no change. An unknown user returns 0 with no event.
     */
    private int updateRole(int cmdId, long userId) {
        AttenderConfig user = this.findUser(userId);
        if (null != user) {
            if (1 == cmdId) {
                user.addCapacityBits(2);
            } else {
                if (2 != cmdId) {
                    return -5484;
                }
                user.clearCapacityBits(2);
            }
            if (null != this.callback) {
                byte[] msg2 = new byte[128];
                ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
                bw.writeInt(cmdId);
                bw.writeLong(userId);
                this.callback.notifyEvent(45504, bw.getPosition(), msg2);
            }
        }
        return 0;
    }

    /**
     * Sets or clears capacity bit 4 on the attender found by group id, only for work id 0, and
     * returns 0 in every case.
     */
    private int updateVideoFlag(short workId, long userId,
            long grupId, boolean flag) {
        this.findUser(userId);
        AttenderConfig user = this.findUser(grupId);
        if (null != user && workId == 0) {
            if (flag) {
                user.addCapacityBits(4);
            } else {
                user.clearCapacityBits(4);
            }
        }
        return 0;
    }

    /**
     * Posts 45904 on channel 2 and notifies it with the same array and length, then returns -5536
     * even after both calls.
     */
    private int notifyKick(long roomId, long userId, short workId) {
        if (null == this.callback) {
            return -5494;
        }
        byte[] msg2 = new byte[18];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeLong(roomId);
        bw.writeLong(userId);
        bw.writeShort(workId);
        this.callback.postMessage(2, 45904, msg2, bw.getPosition());
        this.callback.notifyEvent(45904, bw.getPosition(), msg2);
        return -5536;
    }

    /**
     * Mirror of sendSpeakRequest: work id 0 posts 45241 on channel 1, and flag 64 is cleared only
     * when that post returns 0.
     */
    private int clearVideoFlag(long roomId,
            long userId, short workId) {
        if (null == this.callback) {
            return -5494;
        }
        int retval = -5536;
        AttenderConfig user = this.findUser(DeviceIds
                .toUserId(userId));
        if (null == user) {
            return -5494;
        }

        if (workId == 0) {
            byte[] msg2 = new byte[64];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(roomId);
            bw.writeLong(userId);
            retval = this.callback.postMessage(1,
                    45241,
                    msg2, bw.getPosition());
        }
        if (retval == 0) {
            user.clearFlags(64);
        }
        return retval;
    }

    /**
     * Wraps the stored attender in a new UserInfo, or returns null for an unknown id.
     */
    public UserInfo getUserInfo(long userId) {
        AttenderConfig user = this.findUser(userId);
        if (null != user) {
            return new UserInfo(user);
        }
        return null;
    }

    /**
     * Only work id 0 sets capacity bit 4; handleUserRole passes a group id as userId, so the
     * attender is looked up by that id.
     */
    private int setShareFlag(short workId, long userId, String data) {
        AttenderConfig user = this.findUser(userId);
        if (null != user && workId == 0) {
            user.addCapacityBits(4);
        }
        return 0;
    }

    /**
     * Packet 377 from dispatchSession: the whole body is a text style, re-sent as event 45305 with
     * the body length used to size the output.
     */
    private int handleBufferPacket(INetNioPoint remote,
            short msgId, byte[] data, int dataSize) {
        ByteWriter bw = new ByteWriter(data, dataSize, true);
        this.textStyle.reset();
        bw.readTextStyle(this.textStyle);
        this.sendBuffer(this.textStyle, dataSize);
        return 0;
    }

    /**
     * Applies a ConfMessage to the attender whose id DeviceIds builds from its account and
     * terminal ids; unknown users are ignored. When field 8 is set it stores the nickname and
     * posts 45506 on channel 0; when field 16 is set, a positive status sets capacity bit 1 and
     * any other clears it.
     */
    void updateUser(ConfMessage msg) {
        long userId = DeviceIds.makeUserId(msg.getAccountId(), msg.getTerminalId());
        AttenderConfig user = this.findUser(userId);
        if (null != user) {
            if (!msg.isFieldUnset(8L)) {
                user.setNickname(msg.getNickName());
                if (null != this.callback) {
                    String nickName = msg.getNickName();
                    String name;
                    // A null or empty nickname is still stored above, but the posted name falls
                    // back to the attender's existing name.
                    if (nickName != null && !nickName.isEmpty()) {
                        name = msg.getNickName();
                    } else {
                        name = user.getName();
                    }
                    // The array length follows the name's byte count in the platform default
                    // charset, plus 10.
                    byte[] msg2 = new byte[name.getBytes().length + 10];
                    ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
                    bw.writeLong(userId);
                    bw.writeString(name, false);
                    this.callback.postMessage(0, 45506, msg2, bw.getPosition());
                }
            }
            if (!msg.isFieldUnset(16L)) {
                if (msg.getStatus() > 0) {
                    user.addCapacityBits(1);
                } else {
                    user.clearCapacityBits(1);
                }
            }
        }
    }

    /**
     * Encodes the full attender into a 10240-byte array and emits it as event 45205.
     */
    private int sendUserInfo(AttenderConfig user) {
        if (null != this.callback) {
            byte[] msg2 = new byte[10240];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeAttender(user);
            this.callback.notifyEvent(45205, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * Returns -5494 when the id is not a key; deliverPacket ignores the result.
     */
    private int removeUser(long userId) {
        if (this.users.containsKey(userId)) {
            this.users.remove(userId);
            return 0;
        }

        return -5494;
    }

    /**
     * Sends message 336 with the room id, the local user and a device id built from userId with
     * bytes 3 and 0, the same form syncUsers uses for its 45241 post.
     */
    int sendAudioStatus(long localUserId, long userId) {
        long audioId = DeviceIds.makeDeviceId(userId,
                (byte) 3,
                (byte) 0);

        byte[] msg2 = new byte[256];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(localUserId);
        bw.writeLong(audioId);

        return this.sendEvent('\0', (short) 0,
                (short) 336, msg2, bw.getPosition(), true);
    }

    /**
     * Looks the attender up by the owner of userId; work id 0 posts 45218 on channel 0. Flags 4
     * and 2 are cleared for any work id once the attender and callback are found.
     */
    private int clearFlags(long roomId, long userId,
            boolean local, short workId) {
        AttenderConfig user = this.findUser(DeviceIds
                .toUserId(userId));
        if (null == user) {
            return -5494;
        }

        if (null == this.callback) {
            return -5494;
        }
        int noticeId = 45218;
        if (workId == 0) {
            byte[] msg2 = new byte[64];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(roomId);
            bw.writeLong(userId);
            this.callback.postMessage(0,
                    noticeId, msg2, bw.getPosition());
        }

        user.clearFlags(4);
        user.clearFlags(2);
        return 0;
    }

    /**
     * Sends message 318 with the room id, the given roomId long and a device id built from userId
     * with bytes 0 and 0.
     */
    int sendMediaState(long roomId, long userId) {
        long video = DeviceIds.makeDeviceId(userId,
                (byte) 0,
                (byte) 0);

        byte[] msg2 = new byte[256];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.roomAttr.getRoomId());
        bw.writeLong(roomId);
        bw.writeLong(video);

        return this.sendEvent('\0', (short) 0,
                (short) 318, msg2, bw.getPosition(), true);
    }

    /**
     * Routes a relayed body by packet id: 345 to handleJoinPacket, 347 to sendUserStatus and 377
     * to handleBufferPacket; handleRelayPacket drops the result.
     */
    private int dispatchSession(INetNioPoint point, short packetId,
            long userId, byte[] body, int bodyLen) {
        if (packetId == 345) {
            return this.handleJoinPacket(point, packetId, userId, body, bodyLen);
        }
        if (packetId == 347) {
            return this.sendUserStatus(point, packetId, body, bodyLen);
        }
        if (packetId == 377) {
            return this.handleBufferPacket(point, packetId, body, bodyLen);
        }
        // 349 and any other packet id are not handled here
        return -5489;
    }

    /**
     * Flag 4194304 replaces all flags with value; otherwise value 0 clears the flag bits and any
     * other value adds them. Flag 32 with value 0 clears bit 32; flag 4194304 with value 7 sets
     * the flags to exactly 7.
     */
    private int applyFlag(long userId, int flag, int value) {
        AttenderConfig user = this.findUser(userId);
        if (null != user) {
            if (4194304 == flag) {
                user.setFlags(value);
            } else if (value == 0) {
                user.clearFlags(flag);
            } else {
                user.addFlags(flag);
            }
            return 0;
        }
        return -5494;
    }

    /**
     * Message 319: reads user id, group id and work id; clearFlags looks the attender up by the
     * owner of the group id, and 45218 is notified even when no attender matches.
     */
    int handleFlagUpdate(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long userId = bw.readLong();
        long groupId = bw.readLong();
        short workId = bw.readShort();

        this.clearFlags(userId, groupId, true, workId);
        if (null != this.callback) {
            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeShort(workId);
            bw.writeLong(userId);
            bw.writeLong(groupId);
            this.callback.notifyEvent(45218, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * Posts the same 45003 payload to channels 0, 1 and 2.
     */
    int broadcastStatus(long peerUserId, char netType,
            short msgId, short size) {
        if (null != this.callback) {
            byte[] msg2 = new byte[128];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(peerUserId);
            bw.writeShort((short) (byte) netType);
            bw.writeShort(msgId);
            bw.writeShort(size);

            this.callback.postMessage(0,
                    45003, msg2, bw.getPosition());
            this.callback.postMessage(1,
                    45003, msg2, bw.getPosition());
            this.callback.postMessage(2,
                    45003, msg2, bw.getPosition());
        }
        return 0;
    }

    /**
     * Merges the given attributes into the controller's own RoomAttr and returns 0.
     */
    int setSession(long userId, RoomAttr roomInfo) {
        this.roomAttr.mergeFrom(roomInfo);
        return 0;
    }

    /**
     * Posts the point's connection type, connection index and point id, with the peer id, as 45000
     * on channels 0, 1 and 2. point must be non-null whenever a callback exists, since its getters
     * run unguarded.
     */
    int sendRoomInfo(INetNioPoint point, long peerUserId) {
        if (null != this.callback) {
            short local_user_id = (short) point.getConnType();
            short srcAppType = point.getConnIndex();
            short local_device_id = point.getPointId();

            byte[] msg2 = new byte[128];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(peerUserId);
            bw.writeShort(local_user_id);
            bw.writeShort(srcAppType);
            bw.writeShort(local_device_id);

            this.callback.postMessage(0,
                    45000, msg2, bw.getPosition());
            this.callback.postMessage(1,
                    45000, msg2, bw.getPosition());
            this.callback.postMessage(2,
                    45000, msg2, bw.getPosition());
        }
        return 0;
    }

    /**
     * Stores the attender, logs the join and emits 45202 with the full attender encoded into a
     * 10240-byte array; a known id goes through storeUser's replace path.
     */
    private int handleJoin(AttenderConfig user) {
        this.storeUser(user.getAttenderId(), user);
        Logger.logInfo("conf", "user: " + user.getAttenderId() + " joined room");

        if (null != this.callback) {
            byte[] msg2 = new byte[10240];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeAttender(user);
            this.callback.notifyEvent(45202, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * A new id stores a new AttenderConfig built from the argument; an existing id stores the
     * passed object itself after removing the old entry. The returned value is whatever ended up
     * in the map.
     */
    private AttenderConfig storeUser(long userId,
            AttenderConfig user) {
        AttenderConfig from = null;
        if (this.users.containsKey(userId)) {
            from = this.users.get(userId);
        }
        if (null == from) {
            AttenderConfig itemExt = new AttenderConfig(user);
            this.users.put(userId, itemExt);
        } else {
            this.users.remove(userId);
            this.users.put(userId, user);
        }

        return this.users.get(userId);
    }

    /**
     * Builds a fresh list with one UserInfo per non-null map value, in HashMap iteration order,
     * which has no defined sequence.
     */
    ArrayList<UserInfo> getUserInfos() {
        Iterator<Entry<Long, AttenderConfig>> iter = this.users.entrySet().iterator();
        Entry<Long, AttenderConfig> entry = null;
        ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
        while (iter.hasNext()) {
            entry = iter.next();
            if (null == entry) {
                iter.remove();
            } else if (null != entry.getValue()) {
                UserInfo userInfo = new UserInfo(entry.getValue());
                userInfos.add(userInfo);
            }
        }
        return userInfos;
    }

    /**
     * dataSize must cover the encoded style; the extra 2 bytes make room for the leading zero
     * short. Nothing is sent once the callback is gone.
     */
    private void sendBuffer(TextStyle data, int dataSize) {
        if (null != this.callback) {
            byte[] basicInfo = new byte[dataSize + 2];
            ByteWriter bw = new ByteWriter(basicInfo, basicInfo.length, false);
            bw.writeShort((short) 0);
            bw.writeTextStyle(data);
            this.callback.notifyEvent(45305, bw.getPosition(), basicInfo);
        }
    }

    /**
     * Reads a user id and a short from the body after the leading int, posts a 45003 notice with
     * type, msg id and source app type to channels 0, 1 and 2 plus 45201 on channel 2, then
     * notifies 45201 with the id, the short, a presence flag and the stored attender if any.
     */
    private int deliverPacket(short srcAppType, char type, short msgId,
            byte[] buffer, int bufferSize, boolean local) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long userId = bw.readLong();
        short roomId = bw.readShort();
        if (null != this.callback) {
            byte[] msg2 = new byte[128];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(userId);
            // Same narrowing as in broadcastStatus: only the low 8 bits of the char are kept.
            bw.writeShort((short) (byte) type);
            bw.writeShort(msgId);
            bw.writeShort(srcAppType);

            this.callback.postMessage(0,
                    45003, msg2, bw.getPosition());
            this.callback.postMessage(1, 45003,
                    msg2, bw.getPosition());
            this.callback.postMessage(2, 45003,
                    msg2, bw.getPosition());
            this.callback.postMessage(2, 45201,
                    msg2, bw.getPosition());
        }

        if (null != this.callback) {
            byte[] msg2 = new byte[10252];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(userId);
            bw.writeShort(roomId);

            AttenderConfig user = this.findUser(userId);
            if (null == user) {
                bw.writeBoolean(false);
            } else {
                bw.writeBoolean(true);
                bw.writeAttender(this.findUser(userId));
            }
            this.callback.notifyEvent(45201, bw.getPosition(), msg2);
            // Removal comes last so the attender is still found and encoded in the 45201 event
            // above.
            this.removeUser(userId);
        }
        return 0;
    }

    /**
     * Returns the stored object itself, so callers that change it change the room state; null for
     * unknown ids.
     */
    public AttenderConfig findUser(long userId) {
        if (this.users.containsKey(userId)) {
            return this.users.get(userId);
        }

        return null;
    }

    /**
     * Sends message 339 with the room id, userId and a device id built from srcUserId with bytes 3
     * and 0.
     */
    int sendUserControl(long userId, long srcUserId) {
        long control = DeviceIds.makeDeviceId(srcUserId,
                (byte) 3,
                (byte) 0);

        byte[] msg2 = new byte[256];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(userId);
        bw.writeLong(control);

        return this.sendEvent('\0', (short) 0,
                (short) 339, msg2, bw.getPosition(), true);
    }

    /**
     * The attender is found by the owner of userId. A local call or work id 0 marks it with flag 2
     * and without flag 4; the -5473 code on a remote call sets 4, clears 2 and is returned. Any
     * other remote code leaves the flags alone and returns 0.
     */
    private int updateMediaState(long roomId, long userId,
            boolean local, short workId) {
        AttenderConfig user = this.findUser(DeviceIds
                .toUserId(userId));
        if (null == user) {
            return -5494;
        }

        // Equivalent to local || workId == 0; a local call with a nonzero work id updates the
        // flags below without posting.
        if (local
                || (!local && workId == 0)) {
            if (null == this.callback) {
                return -5494;
            }

            if (workId == 0) {
                byte[] msg2 = new byte[64];
                ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
                bw.writeLong(roomId);
                bw.writeLong(userId);
                this.callback.postMessage(0,
                        45217, msg2, bw.getPosition());
            }
        }

        int retmsg = 0;
        if (local
                || (!local && workId == 0)) {
            user.clearFlags(4);
            user.addFlags(2);
        } else if (-5473 == workId) {
            // only this error code changes the flags on a remote failure
            user.addFlags(4);
            retmsg = workId;
            user.clearFlags(2);
        }
        return retmsg;
    }

    /**
     * Reads two ids, a string and a result code; sendTextMessage posts only for result 0, while
     * 45235 is notified with the result first in every case where a callback exists.
     */
    int handleTextMessage(short srcAppType,
            short msgId, byte[] buffer, int bufferSize) {
        ByteWriter bw = new ByteWriter(buffer, bufferSize, true);
        bw.readInt();
        long fromUser = bw.readLong();
        long toUser = bw.readLong();
        String content = bw.readString(false);
        short result = bw.readShort();

        this.sendTextMessage(fromUser, toUser, content, result);
        if (null != this.callback) {
            byte[] msg2 = new byte[1024];
            bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeShort(result);
            bw.writeLong(fromUser);
            bw.writeLong(toUser);
            bw.writeString(content, false);
            this.callback.notifyEvent(45235, bw.getPosition(), msg2);
        }
        return 0;
    }

    /**
     * Result 0 posts 45235 on channel 0 with both ids and the text, and a successful post sets
     * flag 32 on the attender owning userId; any other result returns -5536.
     */
    private int sendTextMessage(long roomId, long userId,
            String data, short result) {
        AttenderConfig user = this.findUser(DeviceIds
                .toUserId(userId));
        if (null == user) {
            return -5494;
        }
        if (null == this.callback) {
            return -5494;
        }
        int retval = -5536;
        if (result == 0) {
            byte[] msg2 = new byte[1024];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(roomId);
            bw.writeLong(userId);
            bw.writeString(data, false);
            retval = this.callback.postMessage(0,
                    45235,
                    msg2, bw.getPosition());
        }
        if (retval == 0) {
            user.addFlags(32);
        }
        return retval;
    }

    /**
     * Counterpart of sendTextMessage: ret 0 posts 45236 on channel 0, and only a successful post
     * clears flag 32.
     */
    int sendFlagRequest(long roomId, long userId,
            short ret) {
        AttenderConfig user = this.findUser(DeviceIds
                .toUserId(userId));
        if (null == user) {
            return -5494;
        }
        if (null == this.callback) {
            return -5494;
        }
        int nMsgId = 45236;
        int retval = -5536;
        if (ret == 0) {
            byte[] msg2 = new byte[128];
            ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
            bw.writeLong(roomId);
            bw.writeLong(userId);
            retval = this.callback.postMessage(0,
                    nMsgId, msg2, bw.getPosition());
        }
        if (retval == 0) {
            user.clearFlags(32);
        }
        return retval;
    }

    /**
     * Builds the video device id from userId, byte 1 and the mode, then sends message 321 with the
     * room id, the local user id and that device id. The callback is read once into a local, so
     * the check and later uses see the same reference.
     */
    public int requestVideo(long userId, byte mode) {
        long videoId = DeviceIds.makeDeviceId(userId, (byte) 1, mode);

        ConfRoomCallback callback = this.callback;
        if (null == callback) {
            return -5494;
        }

        byte[] msg2 = new byte[256];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(callback.getUserId());
        bw.writeLong(videoId);

        Logger.logInfo("conf", "query video of user: " + userId);
        return this.sendEvent('\0', (short) 0,
                (short) 321,
                msg2, bw.getPosition(), true);
    }

    /**
     * Runs three steps in order: post 45209 on channel 0, send message 324, then feed a locally
     * built 325 body to handleVideoRelease so local listeners get 45207. The sendEvent result is
     * dropped; the return value comes from handleVideoRelease.
     */
    public int releaseVideo(long userId, byte mode,
            boolean local) {
        long videoId = DeviceIds.makeDeviceId(userId, (byte) 1, mode);

        ConfRoomCallback callback = this.callback;
        if (null == callback) {
            return -5494;
        }

        Logger.logInfo("conf", "release video of user: " + userId + " by "
                + (local ? "self" : "sdk"));

        byte[] msg2 = new byte[64];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeLong(userId);
        bw.writeLong(videoId);
        this.callback.postMessage(0, 45209, msg2,
                bw.getPosition());

        msg2 = new byte[256];
        bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(callback.getUserId());
        bw.writeLong(videoId);
        this.sendEvent('\0', (short) 0,
                (short) 324,
                msg2, bw.getPosition(), true);

        msg2 = new byte[256];
        bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(callback.getUserId());
        bw.writeLong(videoId);
        bw.writeBoolean(local);
        // The body matches what handleVideoRelease reads: int room id, long user id, long video
        // id, then the local flag.
        return this.handleVideoRelease((short) -1,
                (short) 325, msg2, bw.getPosition());
    }

    /**
     * Message 342: room id, destination short, local user id, then uSize and the first uSize bytes
     * of actorId; sendToPeer becomes sendPacket's local argument.
     */
    int sendUserList(short desUserId, byte[] actorId, int uSize,
            boolean sendToPeer) {
        byte[] msg2 = new byte[uSize + 20];

        ConfRoomCallback callback = this.callback;
        if (null == callback) {
            return -5494;
        }

        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeShort(desUserId);
        bw.writeLong(callback.getUserId());

        bw.writeInt(uSize);
        bw.writeBytes(actorId, uSize);

        return this.sendEvent('\0', (short) 0,
                (short) 342,
                msg2, bw.getPosition(), sendToPeer);
    }

    /**
     * Message 368 with the user id followed by the encoded ConfMessage in a 256-byte array.
     */
    int sendPacketToUser(long userId, ConfMessage msg) {
        byte[] msg2 = new byte[256];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeLong(userId);
        bw.writeConfMessage(msg);

        return this.sendEvent('\0', (short) 0,
                (short) 368,
                msg2, bw.getPosition(), true);
    }

    /**
     * Message 9000: the body has the entry layout forwardUserList and forwardToPeer walk (int, two
     * longs, two strings, two longs, boolean), here with the duration and 0 as the two longs. The
     * send result is dropped and 0 returned.
     */
    int sendCreateRoom(long selfUserId, long roomId,
            long duration, String nickName, String type, boolean isPublic) {
        byte[] msg2 = new byte[2048];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(selfUserId);
        bw.writeLong(roomId);

        bw.writeString(nickName, false);
        bw.writeString(type, false);

        bw.writeLong(duration);
        bw.writeLong(0L);
        bw.writeBoolean(isPublic);

        this.sendEvent('\0', (short) 0,
                (short) 9000,
                msg2, bw.getPosition(), true);
        return 0;
    }

    /**
     * Message 9004 with the room id, the target user id and an id built by DeviceIds from roomId,
     * 7 and selfUserId; the send result is dropped and 0 returned.
     */
    int sendNetSpeedRequest(long selfUserId, long roomId,
            long userId) {
        long control = DeviceIds.makeDeviceId(roomId,
                (byte) 7,
                selfUserId);

        byte[] msg2 = new byte[20];
        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeLong(userId);
        bw.writeLong(control);

        this.sendEvent('\0', (short) 0,
                (short) 9004,
                msg2, bw.getPosition(), true);
        return 0;
    }

    /**
     * Message 327: room id, destination, local user id, the sendToPeer flag, a count and that many
     * user ids (count 0 for a null list), then uSize bytes of actorId when uSize is positive.
     */
    int sendToUsers(short desUserId, byte[] actorId, int uSize,
            ArrayList<Long> userIdList, boolean sendToPeer) {
        ConfRoomCallback callback = this.callback;
        if (null == callback) {
            return -5494;
        }
        // Room for 8 bytes per listed id on top of uSize plus 64: uSize 100 with 3 ids gives 188.
        byte[] msg2 = new byte[uSize + 64 + (null != userIdList ? 8 * userIdList.size() : 0)];

        ByteWriter bw = new ByteWriter(msg2, msg2.length, false);
        bw.writeInt(this.getRoomId());
        bw.writeShort(desUserId);
        bw.writeLong(callback.getUserId());

        bw.writeBoolean(sendToPeer);
        if (null != userIdList) {
            bw.writeInt(userIdList.size());
            for (int i = 0; i < userIdList.size(); i++) {
                bw.writeLong(userIdList.get(i));
            }
        } else {
            bw.writeInt(0);
        }

        if (uSize > 0) {
            bw.writeBytes(actorId, uSize);
        }

        return this.sendEvent('\0', (short) 0,
                (short) 327,
                msg2, bw.getPosition(), sendToPeer);
    }

    /**
     * Single exit to the network for every outgoing message here: -5536 without a callback,
     * otherwise sendPacket's result. Every caller passes '\0' as type and 0 as notify.
     */
    private int sendEvent(char type, short notify, short eventId,
            byte[] buffer, int bufferSize, boolean local) {
        int retval = -5536;
        if (null != this.callback) {
            retval = this.callback.sendPacket(type, notify, eventId, buffer,
                    bufferSize, local);
        }

        return retval;
    }
}
