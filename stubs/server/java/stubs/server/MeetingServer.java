/*
 * Stand-in for the meeting (conference) server the app logs in to, which cannot be had here.
 * It speaks the app's own wire protocol with the app's ByteWriter and
 * wire structs: frames {u16 length, u16 type, body}, 0xFE fragments both ways, the 258/259 link
 * handshake, 260/261 keep-alive, the logins 0x0106 (account), 0x010e (invite code) and 0x010a
 * (further links) answered by 263, the room list 364/365, entering a room 303/304 (then the
 * attendee list 312/313), leaving it 306 (307 to everyone in the room, the leaver included) and
 * the join broadcast 310; in the room, the room type by 358 (359 to the room), a temporary host by
 * the room's host password 366/367, a nickname by 368 (363 to the room) and the own account
 * password by 369, speech 315/316 and 318/319 (host rights, see speech()), the relay 327/328
 * (chat, with the room's chat right); shared files 9000-9055 (SharedFiles); video and audio
 * 321-340, 3000, 5000 (MediaRelay); the screen share 332-335, 3010 (ShareRelay). State is kept in memory; every answer is computed from what the clients send.
 * An administrator's actions (closeRoom, putOut; called by the tests) reach the clients as the room notice 351.
 * An operator's actions (rollCall, mainSpeaker, askCamera, setCamera; called by the tests) reach the
 * clients as the relay 328 from the operator (sub ids 7-12, see ConfSession2); the answers a client
 * relays back (roll call, camera settings) are kept for the operator (rollCallAnswers, cameraSettings).
 * Further administrator's actions: a room's lock, rights and name (lockRoom, setPrivilege, renameRoom: 359 to the room),
 * deleting a room (deleteRoom: notice 8), disabling or deleting an account or setting its password
 * (disableAccount, deleteAccount, setPassword: notices 5, 6 and 7 to each of its sessions, in a room
 * or not; a password changed by 369 tells the account's other sessions too).
 * A user waiting for approval is told to the room's hosts (351 notice 3, and 4 when it waits no
 * longer), who admit or refuse it by 371 {i32 roomId, bool accept, i32 n, i64 userId x n}.
 *
 * Data (a file, one entry per line, fields separated by commas, '#' starts a comment):
 *   account, <name>, <password>[, <nickname>]
 *   invite, <9-digit code>, <room id>
 *   room, <id>, <name>[, <password>[, <capacity, 0 = no limit>[, approval[, <owner account>[, <host password>[, <end time, seconds since 1970>]]]]]]
 *   privilege, <room id>, chat|video|share, <who: 0 host, 1 speaker, 2 host or speaker, 3 all (default), 4 nobody>
 * Run: java -cp <app classes>:<this> stubs.server.MeetingServer <port, 0 = any free> <data file>
 * It listens on 127.0.0.1 only and prints the port it got.
 */
package stubs.server;

import com.wh2007.include.config.AttenderConfig;
import com.wh2007.include.config.ConfMessage;
import com.wh2007.include.config.RoomAttr;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.CipherHelper;
import com.wh2007.open.util.CryptoUtils;
import com.wh2007.open.util.DeviceIds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.Deflater;

public class MeetingServer {
    static final int OK = 0, LOGIN_INFO_ERROR = -5536, DATA_ERROR = -5484, LIMIT_REACHED = -5492,
            ROOM_PASSWORD_ERROR = -5488, ROOM_NOT_FOUND = -5425, WAITING = -5472, CANCELLED = -5471, REJECTED = -5470,
            INVITE_CODE_ERROR = -4336, NO_RIGHT = -5468, SPEECH_WAITING = -5473;

    static class Account {
        String name, password, nickName;
        String encPwd; // the password as the login sends it
        boolean disabled; // by an administrator: no more logins
    }

    static class Room {
        int id, capacity, type;
        String name, password = "", owner = "", hostPassword = "";
        int textPrivilege = 3, videoPrivilege = 3; // see allowed()
        int sharePrivilege = 3; // who may share the screen, see allowed()
        boolean approval;
        long speaker; // the main speaker an operator set, 0 none
        boolean locked; // by an administrator
        long endTime = 4102415998L; // seconds: no limit
        final List<User> users = new ArrayList<>();
        final List<User> waiting = new ArrayList<>();
    }

    static class User {
        long id, token;
        String account = "", nickName;
        Link main;
        Room room;
        int identity;
        int flags; // status flags: 2 speaking, 4 waiting to speak, 64 audio open (MediaRelay)
        boolean admitted; // let in by a host: no second approval
        long loginTime = System.currentTimeMillis() / 1000;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Integer> invites = new HashMap<>();
    private final Map<Integer, Room> rooms = new TreeMap<>();
    private final List<Link> links = new ArrayList<>();
    private final ServerSocket serverSocket;
    private final Random random = new Random();
    public final SharedFiles sharedFiles = new SharedFiles(this); // file sharing 9000-9055
    private final MediaRelay media = new MediaRelay(this); // video and audio 321-340, 3000, 5000
    private final ShareRelay share = new ShareRelay(); // screen share 332-335, 3010
    private long nextUserId = 1001;
    /** Per operator: who answered its roll call; per user: the camera settings it sent back (ints). */
    private final Map<Long, List<Long>> rollCallAnswers = new HashMap<>();
    private final Map<Long, List<Integer>> cameraSettings = new HashMap<>();
    private short nextLinkId = 1;

    public MeetingServer(int port, List<String> data) throws IOException {
        for (String line : data) {
            String[] f = line.replaceAll("#.*", "").split(",", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            if (f[0].equals("account") && f.length >= 3) {
                Account a = new Account();
                a.name = f[1];
                a.password = f[2];
                a.encPwd = md5(a.password);
                a.nickName = f.length > 3 && !f[3].isEmpty() ? f[3] : f[1];
                accounts.put(a.name, a);
            } else if (f[0].equals("invite") && f.length >= 3) {
                invites.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            } else if (f[0].equals("room") && f.length >= 3) {
                Room r = new Room();
                r.id = Integer.parseInt(f[1]);
                r.name = f[2];
                if (f.length > 3) r.password = f[3];
                if (f.length > 4 && !f[4].isEmpty()) r.capacity = Integer.parseInt(f[4]);
                r.approval = f.length > 5 && f[5].equals("approval");
                if (f.length > 6) r.owner = f[6];
                if (f.length > 7) r.hostPassword = f[7];
                if (f.length > 8 && !f[8].isEmpty()) r.endTime = Long.parseLong(f[8]);
                rooms.put(r.id, r);
            } else if (f[0].equals("privilege") && f.length >= 4 && rooms.containsKey(Integer.parseInt(f[1]))) {
                privilege(rooms.get(Integer.parseInt(f[1])), f[2], Integer.parseInt(f[3]));
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "meeting-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Link l : new ArrayList<>(links)) l.close();
    }

    public static void main(String[] args) throws Exception {
        MeetingServer server = new MeetingServer(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1])));
        System.out.println("meeting server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Link link = new Link(serverSocket.accept());
                Thread t = new Thread(link, "meeting-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client TCP link. */
    class Link implements Runnable {
        final Socket socket;
        final OutputStream out;
        short id;
        char connType;
        User user;
        private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
        private int fragmentPackage;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readUnsignedShort();
                    if (length < 2) break;
                    short type = in.readShort();
                    if (id == 0 && type != 258) break; // a link begins with the handshake (not, e.g., an HTTP request)
                    byte[] body = new byte[length - 2];
                    in.readFully(body);
                    if (type == 0xFE) {
                        fragment(body);
                    } else {
                        handle(type, body, body.length);
                    }
                }
            } catch (Exception e) {
                // the link is gone
            }
            close();
            synchronized (MeetingServer.this) {
                links.remove(this);
                if (user != null && user.main == this) {
                    leave(user, 0);
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** Reassembles 0xFE fragments {i32 package, i16 type, u8 count, u8 index, payload}. */
        private void fragment(byte[] body) throws Exception {
            ByteWriter in = new ByteWriter(body, body.length, true);
            int pkg = in.readInt();
            short type = in.readShort();
            int count = in.readByte() & 0xFF;
            int index = in.readByte() & 0xFF;
            if (index == 0 || pkg != fragmentPackage) {
                fragments.reset();
                fragmentPackage = pkg;
            }
            fragments.write(body, in.getPosition(), in.remaining());
            if (index == count - 1) {
                byte[] whole = fragments.toByteArray();
                fragments.reset();
                handle(type, whole, whole.length);
            }
        }

        /** Sends one packet, split into 0xFE fragments above 65531 bytes. */
        void send(int type, byte[] body, int len) {
            try {
                synchronized (out) {
                    if (len <= 65531) {
                        writeFrame(type, body, 0, len, null);
                    } else {
                        int count = (len + 65520) / 65521, pkg = random.nextInt();
                        for (int i = 0; i < count; i++) {
                            byte[] head = new byte[8];
                            ByteWriter w = new ByteWriter(head, head.length, false);
                            w.writeInt(pkg);
                            w.writeShort((short) type);
                            w.writeByte((byte) count);
                            w.writeByte((byte) i);
                            writeFrame(0xFE, body, i * 65521, Math.min(65521, len - i * 65521), head);
                        }
                    }
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        private void writeFrame(int type, byte[] body, int off, int len, byte[] head) throws IOException {
            int headLen = head == null ? 0 : head.length;
            byte[] frame = new byte[4 + headLen + len];
            ByteWriter.writeLength(frame, 0, (short) (2 + headLen + len));
            ByteWriter.writeLength(frame, 2, (short) type);
            if (head != null) System.arraycopy(head, 0, frame, 4, headLen);
            System.arraycopy(body, off, frame, 4 + headLen, len);
            out.write(frame);
        }

        private void handle(short type, byte[] body, int len) throws Exception {
            ByteWriter in = new ByteWriter(body, len, true);
            synchronized (MeetingServer.this) {
                switch (type) {
                    case 258: { // handshake {i16 clientPointId, u8 connType, i16 connIndex}
                        in.readShort();
                        connType = (char) (in.readByte() & 0xFF);
                        id = nextLinkId++;
                        links.add(this);
                        Packet p = new Packet();
                        p.w.writeShort(id);
                        p.w.writeLong(System.currentTimeMillis());
                        p.send(this, 259);
                        break;
                    }
                    case 260:
                        send(261, new byte[0], 0);
                        break;
                    case 0x0106: // account login
                    case 0x010e: // invite-code login
                    case 0x010a: // further link of a logged-in user
                        login(type, in, body);
                        break;
                    case 364:
                        roomList();
                        break;
                    case 303:
                        enter(in.readInt(), in.readString(false));
                        break;
                    case 306:
                        if (user != null && user.room != null && user.room.id == in.readInt()) {
                            leave(user, 0);
                        }
                        break;
                    case 312:
                        if (user != null && user.room != null && user.room.id == in.readInt()) {
                            userList(user.room);
                            share.listed(user);
                            if (user.room.speaker != 0) tellSpeaker(user.room, 0, Collections.singletonList(user));
                        }
                        break;
                    case 315: // let speak {i32 roomId, i64 operator, i64 the speaker's device id}
                    case 318: // end a speech, the same fields
                        if (inRoom(in.readInt())) {
                            in.readLong();
                            speech(type, in.readLong());
                        }
                        break;
                    case 327: // relay {i32 roomId, i16 subId, i64 from, bool, i32 n, i64 x n, payload}
                        if (inRoom(in.readInt())) {
                            relay(in, body, len);
                        }
                        break;
                    case 358: // room attributes {i32 roomId, i64 userId, RoomAttr}
                        if (inRoom(in.readInt())) {
                            in.readLong();
                            RoomAttr attr = new RoomAttr();
                            in.readRoomAttr(attr);
                            roomType(attr);
                        }
                        break;
                    case 366: // become temporary host {i32 roomId, str host password}
                        if (inRoom(in.readInt())) {
                            tempHost(in.readString(false));
                        }
                        break;
                    case 368: { // a user's attributes {i64 userId, ConfMessage}
                        long target = in.readLong();
                        ConfMessage m = new ConfMessage();
                        in.readConfMessage(m);
                        if (user != null && user.room != null) {
                            rename(target, m);
                        }
                        break;
                    }
                    case 371: { // a host admits or refuses waiting users {i32 roomId, bool accept, i32 n, i64 userId x n}
                        if (!inRoom(in.readInt()) || (user.identity & 7) == 0) break;
                        Room r = user.room;
                        boolean accept = in.readBoolean();
                        for (int n = in.readInt(); n > 0; n--) {
                            long id = in.readLong();
                            for (User w : new ArrayList<>(r.waiting)) {
                                if (w.id != id) continue;
                                if (accept) { // enters as if the room asked no approval
                                    w.admitted = true;
                                    w.main.enter(r.id, r.password);
                                    w.admitted = false;
                                    waitNotice(r, w, 4);
                                } else {
                                    dropWaiting(r, w, REJECTED);
                                }
                            }
                        }
                        break;
                    }
                    case 369: { // own account password {i64 userId, str old, str new}, encoded as at login
                        Account a = user == null ? null : accounts.get(user.account);
                        if (a != null && in.readLong() == user.id && in.readString(false).equals(a.encPwd)) {
                            a.encPwd = in.readString(false);
                            tellAccount(a.name, 7, user);
                        }
                        break;
                    }
                    case 321: // video and audio: see MediaRelay
                    case 324:
                    case 336:
                    case 339:
                    case 342:
                    case 3000:
                    case 5000:
                        if (inRoom(in.readInt())) {
                            media.handle(this, type, in, body, len);
                        }
                        break;
                    case 332: // screen share: see ShareRelay
                    case 334:
                    case 3010:
                        if (inRoom(in.readInt())) {
                            share.handle(this, type, in, body, len);
                        }
                        break;
                    case 9000: // file sharing: see SharedFiles
                        sharedFiles.announce(this, in);
                        break;
                    case 9004:
                        sharedFiles.remove(this, in);
                        break;
                    case 9006:
                        sharedFiles.list(this, in);
                        break;
                    case 9051:
                        sharedFiles.upload(this, in, body);
                        break;
                    case 9053:
                        sharedFiles.download(this, in);
                        break;
                    default:
                        break;
                }
            }
        }

        private void login(short type, ByteWriter in, byte[] body) throws Exception {
            int result = OK;
            User u = null;
            Account account = null;
            Integer inviteRoom = null;
            String nickName = "";
            Link mainLink = null;
            long token = 0;
            if (type == 0x0106) {
                account = accounts.get(in.readString(false));
                String encPwd = in.readString(false);
                if (account == null || account.disabled || !encPwd.equals(account.encPwd)) result = LOGIN_INFO_ERROR;
            } else if (type == 0x010e) {
                inviteRoom = invites.get(in.readVarInt());
                in.readLong();
                nickName = in.readString(false);
                if (inviteRoom == null) result = INVITE_CODE_ERROR;
            } else {
                short mainId = in.readShort();
                token = in.readLong();
                for (Link l : links) {
                    if (l.id == mainId && l.user != null && l.user.main == l && l.user.token == token) mainLink = l;
                }
                if (mainLink == null) result = DATA_ERROR;
            }
            // the encrypted copy of the fields above must match them
            int plainLen = in.getPosition();
            if (in.readInt() != 0) result = DATA_ERROR;
            byte[] cipher = new byte[in.readVarInt()];
            System.arraycopy(body, in.getPosition(), cipher, 0, cipher.length);
            byte[] key = md5("0").getBytes(StandardCharsets.UTF_8);
            if (!Arrays.equals(CryptoUtils.decrypt(key, cipher, 16), Arrays.copyOf(body, plainLen))) result = DATA_ERROR;

            Packet p = new Packet();
            p.w.writeShort((short) result);
            if (result == OK && type == 0x010a) {
                user = mainLink.user;
                p.w.writeLong(user.token);
            } else if (result == OK) {
                if (user != null && user.main == this) leave(user, 0);
                u = new User();
                u.id = nextUserId++;
                u.token = random.nextLong();
                u.main = this;
                if (account != null) {
                    u.account = account.name;
                    u.nickName = account.nickName;
                } else {
                    u.nickName = nickName;
                }
                user = u;
                p.w.writeLong(u.token);
                p.w.writeString(u.nickName, false);
                if (inviteRoom != null) p.w.writeInt(inviteRoom);
            }
            p.send(this, 263);
        }

        private void roomList() {
            if (user == null) return;
            Packet p = new Packet(256 + rooms.size() * 1024);
            p.w.writeShort((short) OK);
            p.w.writeInt(rooms.size());
            for (Room r : rooms.values()) p.w.writeRoomAttr(attrOf(r));
            p.send(this, 365);
        }

        private void enter(int roomId, String password) {
            if (user == null) return;
            Room r = rooms.get(roomId);
            int result = OK;
            if (r == null) {
                result = ROOM_NOT_FOUND;
            } else if (this != user.main) {
                result = user.room == r ? OK : ROOM_NOT_FOUND;
            } else if (!r.password.isEmpty() && !r.password.equals(password)) {
                result = ROOM_PASSWORD_ERROR;
            } else if (r.capacity > 0 && r.users.size() >= r.capacity) {
                result = LIMIT_REACHED;
            } else if (r.approval && !r.users.isEmpty() && !user.account.equals(r.owner) && !user.admitted) {
                result = WAITING;
            }
            Packet p = new Packet();
            p.w.writeInt(roomId);
            p.w.writeShort((short) result);
            p.w.writeLong(user.id);
            p.w.writeString(user.nickName, false);
            if (this != user.main) {
                p.send(this, 304);
                return;
            }
            if (user.room != null && user.room != r) leave(user, 0);
            if (result == WAITING && !r.waiting.contains(user)) {
                user.room = r;
                r.waiting.add(user);
                waitNotice(r, user, 3);
            } else if (result == OK && r.users.contains(user)) {
                p.w.writeRoomAttr(attrOf(r));
            } else if (result == OK) {
                r.waiting.remove(user);
                user.room = r;
                user.identity = user.account.equals(r.owner) || r.users.isEmpty() ? 1 : 0;
                r.users.add(user);
                p.w.writeRoomAttr(attrOf(r));
                Packet joined = new Packet();
                joined.w.writeInt(r.id);
                joined.w.writeAttender(attenderOf(user));
                for (User other : r.users) {
                    if (other != user) joined.send(other.main, 310);
                }
            }
            p.send(this, 304);
        }

        /** 315 lets the device's owner speak (for oneself: applying; free talk grants it, the other
         *  room types put the user on the waiting list), 318 ends the speech; for another user only a
         *  host (identity 1, 2 or 4) may. The reply 316 / 319 {i32 roomId, i64 operator, i64 device,
         *  i16 result} goes to the room, a refusal to the asker only. */
        private void speech(short type, long device) {
            Room r = user.room;
            User target = null;
            for (User u : r.users) if (u.id == DeviceIds.toUserId(device)) target = u;
            int result = OK;
            if (target == null) {
                result = DATA_ERROR;
            } else if (target != user && (user.identity & 7) == 0) {
                result = NO_RIGHT;
            } else if (type == 315 && target == user && r.type != 0 && (user.identity & 7) == 0) {
                result = SPEECH_WAITING;
                target.flags = target.flags & ~2 | 4;
            } else {
                target.flags = type == 315 ? target.flags & ~4 | 2 : target.flags & ~6;
            }
            Packet p = new Packet();
            p.w.writeInt(r.id);
            p.w.writeLong(user.id);
            p.w.writeLong(device);
            p.w.writeShort((short) result);
            if (result != OK && result != SPEECH_WAITING) {
                p.send(this, type + 1);
                return;
            }
            for (User u : r.users) p.send(u.main, type + 1);
        }

        /** 327 as 328 (the same fields, the sender stamped) to the users it lists (none: all), the
         *  sender left out; a chat text (sub id 1) only with the room's chat right. */
        private void relay(ByteWriter in, byte[] body, int len) {
            Room r = user.room;
            short sub = in.readShort();
            in.readLong();
            boolean flag = in.readBoolean();
            int n = in.readInt();
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < n; i++) ids.add(in.readLong());
            if (sub == 1 && !allowed(r.textPrivilege, user)) return;
            Packet p = new Packet(len + 16);
            p.w.writeInt(r.id);
            p.w.writeShort(sub);
            p.w.writeLong(user.id);
            p.w.writeBoolean(flag);
            p.w.writeInt(n);
            for (long id : ids) p.w.writeLong(id);
            p.w.writeBytes(Arrays.copyOfRange(body, in.getPosition(), len), len - in.getPosition());
            // the answers to an operator (roll call 8, camera settings 11) are kept for it
            if (sub == 8) {
                for (long id : ids) rollCallAnswers.computeIfAbsent(id, k -> new ArrayList<>()).add(user.id);
            } else if (sub == 11) {
                List<Integer> settings = new ArrayList<>();
                while (in.remaining() >= 4) settings.add(in.readInt());
                cameraSettings.put(user.id, settings);
            }
            for (User u : r.users) {
                if (u != user && (n == 0 || ids.contains(u.id))) p.send(u.main, 328);
            }
        }

        private boolean inRoom(int roomId) {
            return user != null && user.room != null && user.room.id == roomId && user.room.users.contains(user);
        }

        /** A host (identity 1, 2 or 4) sets the room type (RoomAttr maxUsers, 0..2): 359 to the room. */
        private void roomType(RoomAttr attr) {
            Room r = user.room;
            if ((user.identity & 7) == 0 || attr.isFieldUnset(8) || attr.getMaxUsers() < 0 || attr.getMaxUsers() > 2) return;
            r.type = attr.getMaxUsers();
            roomChanged(r, user.id);
        }

        /** The room's host password makes the user a temporary host (identity bit 4): 367 {i32 roomId,
         *  i64 userId, i16 result}, to the room when granted, else to the asker only. */
        private void tempHost(String password) {
            Room r = user.room;
            boolean ok = !r.hostPassword.isEmpty() && r.hostPassword.equals(password);
            Packet p = new Packet();
            p.w.writeInt(r.id);
            p.w.writeLong(user.id);
            p.w.writeShort((short) (ok ? OK : ROOM_PASSWORD_ERROR));
            if (!ok) {
                p.send(this, 367);
                return;
            }
            user.identity |= 4;
            for (User u : r.users) p.send(u.main, 367);
        }

        /** A new nickname, for oneself or (by a host) for another in the room: 363 {i32 roomId, ConfMessage} to the room. */
        private void rename(long target, ConfMessage m) {
            Room r = user.room;
            if (m.isFieldUnset(8) || m.getNickName().isEmpty()) return;
            for (User u : r.users) {
                if (u.id == target && (u == user || (user.identity & 7) != 0)) {
                    u.nickName = m.getNickName();
                    Account a = accounts.get(u.account);
                    if (a != null) a.nickName = u.nickName;
                    m.setUserId(target);
                    Packet p = new Packet();
                    p.w.writeInt(r.id);
                    p.w.writeConfMessage(m);
                    for (User o : r.users) p.send(o.main, 363);
                    return;
                }
            }
        }

        /** {i32 roomId, i32 inflated size, zlib(u32 count, AttenderConfig x count, i64 0, str "")} */
        private void userList(Room r) {
            Packet list = new Packet(256 + r.users.size() * 1024);
            list.w.writeInt(r.users.size());
            for (User u : r.users) list.w.writeAttender(attenderOf(u));
            list.w.writeLong(0);
            list.w.writeString("", false);
            Deflater deflater = new Deflater();
            deflater.setInput(list.buf, 0, list.w.getPosition());
            deflater.finish();
            byte[] zipped = new byte[list.w.getPosition() + 64];
            int zippedLen = deflater.deflate(zipped);
            deflater.end();
            Packet p = new Packet(zippedLen + 16);
            p.w.writeInt(r.id);
            p.w.writeInt(list.w.getPosition());
            p.w.writeBytes(zipped, zippedLen);
            p.send(this, 313);
        }
    }

    /** An administrator closes a room: everyone in it gets the notice 351 {roomId, 1, operator 0, ""} and is out of it. */
    public synchronized void closeRoom(int roomId) {
        Room r = rooms.get(roomId);
        if (r != null) empty(r, 1);
    }

    /** Everyone in the room gets the notice (1 closed, 8 deleted) and is out of it. */
    private void empty(Room r, int notice) {
        for (User u : new ArrayList<>(r.users)) {
            notice(u, notice, "");
            share.leaving(u);
            u.room = null;
            r.users.remove(u);
            media.left(u);
        }
    }

    /** An administrator puts a user out of its room: the notice 351 {roomId, 2, operator 0, text}; the client then leaves (306). */
    public synchronized void putOut(long userId, String text) {
        User u = member(userId);
        if (u != null) notice(u, 2, text);
    }

    // ---- an operator's actions (a host at a desk client or the server console): the relay 328 from it ----

    /** An operator calls the roll with a countdown of seconds (0: ends it): sub 7 {i32 seconds} to the others in its room. */
    public synchronized void rollCall(long operatorId, int seconds) {
        User op = member(operatorId);
        if (op == null) return;
        if (seconds > 0) rollCallAnswers.remove(operatorId);
        Packet p = operatorPacket(op.room, 7, operatorId);
        p.w.writeInt(seconds);
        for (User u : op.room.users) {
            if (u != op) p.send(u.main, 328);
        }
    }

    /** Who answered the operator's last roll call (sub 8 relayed to it). */
    public synchronized List<Long> rollCallAnswers(long operatorId) {
        return new ArrayList<>(rollCallAnswers.getOrDefault(operatorId, Collections.emptyList()));
    }

    /** An operator sets its room's main speaker (0: none): sub 9 {i64 userId} to everyone in the room. */
    public synchronized void mainSpeaker(long operatorId, long userId) {
        User op = member(operatorId);
        if (op == null) return;
        op.room.speaker = userId;
        tellSpeaker(op.room, operatorId, op.room.users);
    }

    /** An operator asks a user for its camera settings: sub 10 {}; the answer (sub 11) is kept, see cameraSettings. */
    public synchronized void askCamera(long operatorId, long userId) {
        User u = member(userId);
        if (u != null) operatorPacket(u.room, 10, operatorId).send(u.main, 328);
    }

    /** The camera settings a user sent back {facing, n, size id x n, fps, rotation}, null when none came. */
    public synchronized List<Integer> cameraSettings(long userId) {
        return cameraSettings.get(userId);
    }

    /** An operator sets a user's camera size (a VideoSize id) and frame rate: sub 12 {i32 size, i32 fps}. */
    public synchronized void setCamera(long operatorId, long userId, int size, int fps) {
        User u = member(userId);
        if (u == null) return;
        Packet p = operatorPacket(u.room, 12, operatorId);
        p.w.writeInt(size);
        p.w.writeInt(fps);
        p.send(u.main, 328);
    }

    /** The relay 328 {roomId, sub, from, true, 0 ids} of an operator's action, its payload to follow. */
    private Packet operatorPacket(Room r, int sub, long from) {
        Packet p = new Packet();
        p.w.writeInt(r.id);
        p.w.writeShort((short) sub);
        p.w.writeLong(from);
        p.w.writeBoolean(true);
        p.w.writeInt(0);
        return p;
    }

    /** Tells users the room's main speaker (sub 9), from the operator (0: the server, to a user entering). */
    private void tellSpeaker(Room r, long from, List<User> to) {
        Packet p = operatorPacket(r, 9, from);
        p.w.writeLong(r.speaker);
        for (User u : to) p.send(u.main, 328);
    }

    /** A user in a room, null when none. */
    private User member(long userId) {
        for (Room r : rooms.values()) {
            for (User u : r.users) if (u.id == userId) return u;
        }
        return null;
    }

    // ---- administrator: a room's lock, rights and name; deleted rooms and accounts, passwords ----

    /** An administrator locks or unlocks a room: 359 to the room. */
    public synchronized void lockRoom(int roomId, boolean locked) {
        Room r = rooms.get(roomId);
        if (r == null) return;
        r.locked = locked;
        roomChanged(r, 0);
    }

    /** An administrator sets a room right (chat, video or share; levels as in the data file): 359 to the room. */
    public synchronized void setPrivilege(int roomId, String kind, int level) {
        Room r = rooms.get(roomId);
        if (r == null) return;
        privilege(r, kind, level);
        roomChanged(r, 0);
    }

    /** An administrator renames a room: 359 to the room. */
    public synchronized void renameRoom(int roomId, String name) {
        Room r = rooms.get(roomId);
        if (r == null) return;
        r.name = name;
        roomChanged(r, 0);
    }

    /** An administrator deletes a room: everyone in it gets the notice 351 {roomId, 8, operator 0, ""} and is out of it. */
    public synchronized void deleteRoom(int roomId) {
        Room r = rooms.remove(roomId);
        if (r != null) empty(r, 8);
    }

    /** An administrator disables an account: each of its sessions gets the notice 5; no more logins. */
    public synchronized void disableAccount(String name) {
        Account a = accounts.get(name);
        if (a == null) return;
        a.disabled = true;
        tellAccount(name, 5, null);
    }

    /** An administrator deletes an account: each of its sessions gets the notice 6. */
    public synchronized void deleteAccount(String name) {
        if (accounts.remove(name) != null) tellAccount(name, 6, null);
    }

    /** An administrator sets an account's password: each of its sessions gets the notice 7. */
    public synchronized void setPassword(String name, String password) {
        Account a = accounts.get(name);
        if (a == null) return;
        a.encPwd = md5(password);
        tellAccount(name, 7, null);
    }

    /** The notice to each session of the account but one (except, or null): 351 {roomId or -1, notice, operator 0, ""}. */
    private void tellAccount(String name, int notice, User except) {
        for (Link l : links) {
            if (l.user != null && l.user.main == l && l.user != except && l.user.account.equals(name)) notice(l.user, notice, "");
        }
    }

    /** A room's attributes changed (by operatorId, 0: an administrator): 359 {i32 roomId, i32 3, i64 operatorId, RoomAttr} to the room. */
    private void roomChanged(Room r, long operatorId) {
        Packet p = new Packet();
        p.w.writeInt(r.id);
        p.w.writeInt(3);
        p.w.writeLong(operatorId);
        p.w.writeRoomAttr(attrOf(r));
        for (User u : r.users) p.send(u.main, 359);
    }

    /** A room right by its name in the data file: chat, video or share. */
    private static void privilege(Room r, String kind, int level) {
        if (kind.equals("chat")) r.textPrivilege = level;
        if (kind.equals("video")) r.videoPrivilege = level;
        if (kind.equals("share")) r.sharePrivilege = level;
    }

    /** To the room's hosts: the user w waits for approval (3) or no longer (4): 351 {roomId, notice, w, nickname}. */
    private void waitNotice(Room r, User w, int notice) {
        Packet p = new Packet();
        p.w.writeInt(r.id);
        p.w.writeShort((short) notice);
        p.w.writeLong(w.id);
        p.w.writeString(w.nickName, false);
        for (User u : r.users) {
            if ((u.identity & 7) != 0) p.send(u.main, 351);
        }
    }

    private void notice(User u, int notice, String text) {
        Packet p = new Packet();
        p.w.writeInt(u.room == null ? -1 : u.room.id);
        p.w.writeShort((short) notice);
        p.w.writeLong(0);
        p.w.writeString(text, false);
        p.send(u.main, 351);
    }

    /** Takes a waiting user off the room's waiting list: 304 with the code to it, notice 4 to the hosts. */
    private void dropWaiting(Room r, User w, int code) {
        r.waiting.remove(w);
        w.room = null;
        Packet p = new Packet();
        p.w.writeInt(r.id);
        p.w.writeShort((short) code);
        p.w.writeLong(w.id);
        p.w.writeString(w.nickName, false);
        p.send(w.main, 304);
        waitNotice(r, w, 4);
    }

    /** Takes the user out of its room (or its waiting list): 307 to all in the room, itself too. */
    private void leave(User u, int reason) {
        Room r = u.room;
        if (r == null) return;
        share.leaving(u);
        if (r.waiting.contains(u)) {
            dropWaiting(r, u, CANCELLED);
            return;
        }
        u.room = null;
        Packet p = new Packet();
        p.w.writeInt(r.id);
        p.w.writeLong(u.id);
        p.w.writeShort((short) reason);
        for (User other : r.users) p.send(other.main, 307);
        r.users.remove(u);
        media.left(u);
    }

    /** The user's link of a type (3 audio, 5 video), else its main link. Callers hold the server lock. */
    Link linkOf(User u, char connType) {
        for (Link l : links) {
            if (l.user == u && l.connType == connType) return l;
        }
        return u.main;
    }

    /** A room right by its level: 0 host, 1 speaker, 2 host or speaker, 3 everybody, 4 nobody. */
    static boolean allowed(int level, User u) {
        boolean host = (u.identity & 7) != 0, speaker = (u.flags & 2) != 0;
        return level == 3 || (level == 0 || level == 2) && host || (level == 1 || level == 2) && speaker;
    }

    private RoomAttr attrOf(Room r) {
        RoomAttr a = new RoomAttr();
        a.setRoomId(r.id);
        a.setRoomName(r.name);
        a.setMaxUsers(r.type); // room type: 0 free talk, 1 host controlled, 2 presentation
        a.setLevel(r.password.isEmpty() && !r.locked ? 1 : 2); // lock icon off (1) / on: a password or locked
        a.setOwnerId(r.capacity); // maximum attendees
        a.setCategory(r.users.size()); // attendees now in the room
        a.setCreateTime(0);
        a.setUpdateTime(r.endTime); // end time (seconds)
        a.setVisibility(r.textPrivilege); // who may chat
        a.setMinLevel(r.videoPrivilege); // who may watch videos
        a.setMicMode(r.sharePrivilege); // who may share the screen
        return a;
    }

    private AttenderConfig attenderOf(User u) {
        AttenderConfig a = new AttenderConfig();
        a.setAttenderId(u.id);
        a.setName(u.account.isEmpty() ? u.nickName : u.account);
        a.setNickname(u.nickName);
        a.setFlags(u.flags);
        a.setPriority(1); // video devices (mask): one stream each, index 0 (see MediaRelay)
        a.setCapacity(u.identity);
        a.setWeight((int) u.loginTime);
        return a;
    }

    private static String md5(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return new CipherHelper().encode(b, b.length);
    }

    /** A packet body being written. */
    static class Packet {
        final byte[] buf;
        final ByteWriter w;

        Packet() {
            this(65536);
        }

        Packet(int size) {
            buf = new byte[size];
            w = new ByteWriter(buf, size, false);
        }

        void send(Link link, int type) {
            if (link != null) link.send(type, buf, w.getPosition());
        }
    }
}
