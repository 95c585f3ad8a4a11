/*
 * Stand-in for the meeting (conference) server the app logs in to, which cannot be had here.
 * It speaks the app's own wire protocol (notes/A-core.md section 8) with the app's ByteWriter and
 * wire structs: frames {u16 length, u16 type, body}, 0xFE fragments both ways, the 258/259 link
 * handshake, 260/261 keep-alive, the logins 0x0106 (account), 0x010e (invite code) and 0x010a
 * (further links) answered by 263, the room list 364/365, entering a room 303/304 (then the
 * attendee list 312/313), leaving it 306 (307 to everyone in the room, the leaver included) and
 * the join broadcast 310. State is kept in memory; every answer is computed from what the
 * clients send.
 *
 * Data (a file, one entry per line, fields separated by commas, '#' starts a comment):
 *   account, <name>, <password>[, <nickname>]
 *   invite, <9-digit code>, <room id>
 *   room, <id>, <name>[, <password>[, <capacity, 0 = no limit>[, approval[, <owner account>]]]]
 * Run: java -cp <app classes>:<this> stubs.server.MeetingServer <port, 0 = any free> <data file>
 * It listens on 127.0.0.1 only and prints the port it got.
 */
package stubs.server;

import com.wh2007.include.config.AttenderConfig;
import com.wh2007.include.config.RoomAttr;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.CipherHelper;
import com.wh2007.open.util.CryptoUtils;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.Deflater;

public class MeetingServer {
    static final int OK = 0, LOGIN_INFO_ERROR = -5536, DATA_ERROR = -5484, LIMIT_REACHED = -5492,
            ROOM_PASSWORD_ERROR = -5488, ROOM_NOT_FOUND = -5425, WAITING = -5472, CANCELLED = -5471,
            INVITE_CODE_ERROR = -4336;

    static class Account {
        String name, password, nickName;
    }

    static class Room {
        int id, capacity;
        String name, password = "", owner = "";
        boolean approval;
        final List<User> users = new ArrayList<>();
        final List<User> waiting = new ArrayList<>();
    }

    static class User {
        long id, token;
        String account = "", nickName;
        Link main;
        Room room;
        int identity;
        long loginTime = System.currentTimeMillis() / 1000;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Integer> invites = new HashMap<>();
    private final Map<Integer, Room> rooms = new TreeMap<>();
    private final List<Link> links = new ArrayList<>();
    private final ServerSocket serverSocket;
    private final Random random = new Random();
    private long nextUserId = 1001;
    private short nextLinkId = 1;

    public MeetingServer(int port, List<String> data) throws IOException {
        for (String line : data) {
            String[] f = line.replaceAll("#.*", "").split(",", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            if (f[0].equals("account") && f.length >= 3) {
                Account a = new Account();
                a.name = f[1];
                a.password = f[2];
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
                rooms.put(r.id, r);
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
                        }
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
                if (account == null || !encPwd.equals(md5(account.password))) result = LOGIN_INFO_ERROR;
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
            } else if (r.approval && !r.users.isEmpty() && !user.account.equals(r.owner)) {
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

    /** Takes the user out of its room (or its waiting list): 307 to all in the room, itself too. */
    private void leave(User u, int reason) {
        Room r = u.room;
        if (r == null) return;
        u.room = null;
        Packet p = new Packet();
        p.w.writeInt(r.id);
        if (r.waiting.remove(u)) {
            p.w.writeShort((short) CANCELLED);
            p.w.writeLong(u.id);
            p.w.writeString(u.nickName, false);
            p.send(u.main, 304);
            return;
        }
        p.w.writeLong(u.id);
        p.w.writeShort((short) reason);
        for (User other : r.users) p.send(other.main, 307);
        r.users.remove(u);
    }

    private RoomAttr attrOf(Room r) {
        RoomAttr a = new RoomAttr();
        a.setRoomId(r.id);
        a.setRoomName(r.name);
        a.setMaxUsers(0); // room type: free talk
        a.setLevel(r.password.isEmpty() ? 1 : 2); // lock icon off (1) / on
        a.setOwnerId(r.capacity); // maximum attendees
        a.setCategory(r.users.size()); // attendees now in the room
        a.setCreateTime(0);
        a.setUpdateTime(4102415998L); // end time (seconds): no limit
        return a;
    }

    private AttenderConfig attenderOf(User u) {
        AttenderConfig a = new AttenderConfig();
        a.setAttenderId(u.id);
        a.setName(u.account.isEmpty() ? u.nickName : u.account);
        a.setNickname(u.nickName);
        a.setFlags(0);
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
