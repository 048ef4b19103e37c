// Stand-in for the game server: NOT the real service. It runs on this machine, speaks the
// protocol the game's client (ByteUtil over Connection) speaks, keeps what clients send in memory
// and computes every answer from that: players register through the server's form, upload their
// careers, read their mail (a competition and a data patch are put in every new mailbox; once an
// upload shows the competition no longer running, the server says it has ended), fetch
// guitars and songs from its catalogue, and see high scores and tournaments ranked from the
// uploaded careers.
//
// Frames, both ways, big-endian: u8 kind, u8 service, u16 id, i32 length, payload.
// Kind 0 message, 1 notice (i32 code, UTF text), 2 status text (u8 type, UTF text),
// 3 hello (UTF device id, the client's first frame). The client's services: 1 slots and score
// tables, 2 account, 4 worker (message 2067: i32 request, i32 request id, fields; answered in
// message 2320: i32 reply, i32 request id unless the reply is 2010/2025, fields).
//
// Start: java stubs/GameServer.java [port]   (port 9401 by default)
// Tests: GameServer.start(0) returns the port it listens on; GameServer.stop().

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public final class GameServer {

    /** Worker replies: request + 1000 on success, + 2000 on failure. */
    private static final int WORKER = 2067;
    private static final int WORKER_REPLY = 2320;
    /** The form's answer comes back as this message of service 2. */
    private static final int FORM_REPLY = 1035;
    private static final String HANDSET = "Handset";
    /** Score tables and tournament lists: by total score, best score, games won. */
    private static final String[] TABLES = {"TOTAL SCORE", "BEST SCORE", "GAMES WON"};
    private static final int[] TABLE_FIELDS = {1, 2, 5};

    private static ServerSocket listener;
    private static Store store;

    private GameServer() {
    }

    /** Listens on localhost:port (0 picks a free port) with an empty store; returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        store = new Store();
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket socket = listener;
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread t = new Thread(new Session(client), "game-server-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "game-server");
        accept.setDaemon(true);
        accept.start();
        return listener.getLocalPort();
    }

    public static synchronized void stop() throws IOException {
        if (listener != null) {
            listener.close();
            listener = null;
            List<Session> open;
            synchronized (store) {
                open = new ArrayList<>(store.online.values());
            }
            for (Session s : open) {
                s.close();
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 9401);
        System.out.println("game server stand-in listening on socket://localhost:" + port);
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------ store

    static final class User {
        final String device;
        String name;
        String pin;
        int accountId;
        /** Slot values: 0 the account id, 1 the career stamp, 2 the time of the last upload. */
        final long[] slots = new long[3];
        /** The last career upload: 12 ints, 17 longs, the achievements; null before the first. */
        int[] ints;
        long[] longs;
        int[] achievements;
        final List<Mail> mail = new ArrayList<>();
        final Set<Integer> guitars = new HashSet<>();
        final Set<Integer> songs = new HashSet<>();
        /** The competition the player has taken from the mail and is running, 0 for none. */
        int competition;

        User(String device) {
            this.device = device;
        }

        long score(int table) {
            return ints == null ? 0 : ints[TABLE_FIELDS[table]];
        }
    }

    static final class Mail {
        int id;
        String attachment = "";
        String sender;
        String senderId;
        String status = "NEW";
        String subject;
        int flags;
        String title = "";
        String text = "";
        String fileName = "";
        int fileSize;
        byte[] data = new byte[0];
    }

    record Guitar(int id, String model, String owner, String ownerId, byte[] blob) {
    }

    record Song(int id, String artist, byte[] head, byte[] notes) {
    }

    static final class Store {
        final Map<String, User> users = new HashMap<>();
        final Map<String, Session> online = new HashMap<>();
        final List<Guitar> guitars = new ArrayList<>();
        final List<Song> songs = new ArrayList<>();
        int nextAccount = 1000;
        int nextMail = 1;
        int nextCompetition = 1;

        Store() {
            String[][] guitarNames = {{"RED STAR", "STUDIO"}, {"BLUE ARROW", "STUDIO"}, {"NIGHT FLYER", "WORKSHOP"}, {"COPPER CAT", "WORKSHOP"}, {"STORM", "STUDIO"}};
            for (int i = 0; i < guitarNames.length; i++) {
                int id = 501 + i;
                guitars.add(new Guitar(id, guitarNames[i][0], guitarNames[i][1], "D" + (i % 2), guitarBlob(20)));
            }
            String[] artists = {"TUNING PEGS", "LOUD NEIGHBOURS", "CABLE SNAKES", "QUIET AMPLIFIER"};
            for (int i = 0; i < artists.length; i++) {
                songs.add(song(701 + i, artists[i]));
            }
        }

        User user(String device) {
            return users.computeIfAbsent(device, User::new);
        }

        User byName(String name) {
            for (User u : users.values()) {
                if (name.equalsIgnoreCase(u.name)) {
                    return u;
                }
            }
            return null;
        }

        /** Opens the account (slot 0 = its id); a new player's mailbox gets a welcome, a competition and a gift. */
        void openAccount(User u) {
            if (u.accountId != 0) {
                return;
            }
            u.accountId = nextAccount++;
            u.slots[0] = u.accountId;
            if (u.name == null) {
                u.name = "PLAYER " + u.accountId;
            }
            Mail welcome = mail("WELCOME " + u.name, 0);
            welcome.text = "WELCOME TO ONLINE PLAY";
            Mail competition = mail("SCORE CHALLENGE", 16);
            competition.attachment = Integer.toString(nextCompetition++);
            competition.title = "SCORE CHALLENGE";
            // The target grows with the best score the player has reached.
            int target = 5000 + (int) u.score(1) * 10;
            competition.text = "WIN " + target + " POINTS WHILE IT RUNS";
            competition.data = intBytes(target);
            Mail gift = mail("WELCOME GIFT", 1);
            gift.title = "WELCOME GIFT";
            gift.text = "MONEY AND A GUITAR";
            gift.data = concat(intBytes(500), new byte[] {7});
            u.mail.add(welcome);
            u.mail.add(competition);
            u.mail.add(gift);
        }

        Mail mail(String subject, int flags) {
            Mail m = new Mail();
            m.id = nextMail++;
            m.sender = "SERVER";
            m.senderId = "0";
            m.subject = subject;
            m.flags = flags;
            return m;
        }

        /** Players with an uploaded career, best first in table. */
        List<User> ranking(int table) {
            List<User> list = new ArrayList<>();
            for (User u : users.values()) {
                if (u.ints != null) {
                    list.add(u);
                }
            }
            list.sort(Comparator.comparingLong((User u) -> -u.score(table)).thenComparing(u -> u.name));
            return list;
        }
    }

    // ---------------------------------------------------------------------------------- session

    static final class Session implements Runnable {
        private final Socket socket;
        private DataOutputStream out;
        private User user;
        private byte[] formToken;
        /** The guitar list sent last: a download names a row of it. */
        private List<Guitar> shownGuitars = List.of();

        Session(Socket socket) {
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    int kind = in.readUnsignedByte();
                    int service = in.readUnsignedByte();
                    int id = in.readUnsignedShort();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                    synchronized (store) {
                        if (kind == 3) {
                            hello(data.readUTF());
                        } else if (kind == 0 && user != null) {
                            message(service, id, data);
                        }
                    }
                }
            } catch (EOFException e) {
            } catch (IOException e) {
            } finally {
                synchronized (store) {
                    if (user != null && store.online.get(user.device) == this) {
                        store.online.remove(user.device);
                    }
                }
            }
        }

        private void hello(String device) throws IOException {
            user = store.user(device);
            // A handset that connects again drops its older connection.
            Session older = store.online.put(device, this);
            if (older != null) {
                older.close();
            }
            send(0, 2, 1282, new byte[0]);
        }

        private void message(int service, int id, DataInputStream in) throws IOException {
            if (service == 2 && id == 1034) {
                if (user.name != null && user.pin != null) {
                    send(0, 2, 1284, w -> w.writeUTF(user.name));
                } else {
                    form();
                }
            } else if (service == 2 && id == FORM_REPLY) {
                formReply(in);
            } else if (service == 1) {
                slots(id, in);
            } else if (service == 4 && id == WORKER) {
                worker(in.readInt(), in.readInt(), in);
            }
        }

        /** 8196: the registration form, with a token its answer must carry. */
        private void form() throws IOException {
            formToken = Long.toHexString(System.nanoTime()).getBytes();
            send(0, 2, 8196, w -> {
                w.writeUTF("REGISTRATION");
                w.writeUTF("CHOOSE A PLAYER NAME AND A PIN");
                w.writeUTF("");
                w.write(2);
                field(w, 1, 0, 12, "NAME");
                field(w, 2, 1, 4, "PIN");
                w.write(2);
                w.writeShort(formToken.length);
                w.writeShort(FORM_REPLY);
                w.write(formToken);
            });
        }

        private static void field(DataOutputStream w, int id, int type, int length, String label) throws IOException {
            w.write(id);
            w.write(type);
            w.write(length);
            w.writeUTF(label);
            w.writeUTF("");
        }

        /** The form's answer: 8198 with the reason it is refused, or 8197 and a new session start. */
        private void formReply(DataInputStream in) throws IOException {
            byte[] token = new byte[formToken == null ? 0 : formToken.length];
            in.readFully(token);
            if (formToken == null || !Arrays.equals(token, formToken)) {
                refuse("THE FORM HAS EXPIRED");
                return;
            }
            Map<Integer, String> values = new HashMap<>();
            for (int n = in.read(); n > 0; n--) {
                int field = in.read();
                values.put(field, in.readUTF());
            }
            String name = values.getOrDefault(1, "").trim().toUpperCase();
            String pin = values.getOrDefault(2, "");
            User other = store.byName(name);
            if (name.length() < 3) {
                refuse("THE NAME NEEDS 3 LETTERS OR MORE");
            } else if (other != null && other != user) {
                refuse("THE NAME " + name + " IS TAKEN");
            } else if (!pin.matches("[0-9]{4}")) {
                refuse("THE PIN NEEDS 4 DIGITS");
            } else {
                formToken = null;
                user.name = name;
                user.pin = pin;
                store.openAccount(user);
                send(0, 2, 8197, new byte[0]);
                send(0, 2, 1282, new byte[0]);
            }
        }

        private void refuse(String reason) throws IOException {
            send(0, 2, 8198, w -> {
                w.write(0);
                w.writeUTF(reason);
            });
        }

        /** Service 1: read or write a slot, the score tables. */
        private void slots(int id, DataInputStream in) throws IOException {
            int table = in.read();
            switch (id) {
                case 1536 -> {
                    if (user.accountId == 0) {
                        // A handset this server has never seen: no data yet; the client writes
                        // its slots and the account opens.
                        store.openAccount(user);
                        notice(1536, 17, "NO DATA");
                    } else {
                        send(0, 1, 1792, w -> {
                            w.write(table);
                            w.writeLong(user.slots[table]);
                        });
                    }
                }
                case 1537 -> {
                    long value = in.readLong();
                    store.openAccount(user);
                    if (table != 0) {
                        user.slots[table] = value;
                    }
                }
                case 1539 -> {
                    List<User> ranking = store.ranking(table);
                    send(0, 1, 1793, w -> {
                        w.write(table);
                        w.writeInt(ranking.indexOf(user) + 1);
                        w.writeInt(ranking.size());
                        w.writeLong(user.score(table));
                    });
                }
                case 1541 -> scores(table, 0, in.readShort());
                case 1542 -> {
                    int above = in.readShort();
                    int below = in.readShort();
                    int me = Math.max(0, store.ranking(table).indexOf(user));
                    scores(table, Math.max(0, me - above), above + below + 1);
                }
                default -> {
                }
            }
        }

        /** 1795: count rows of table from rank first on: name and score. */
        private void scores(int table, int first, int count) throws IOException {
            List<User> ranking = store.ranking(table);
            List<User> rows = ranking.subList(Math.min(first, ranking.size()), Math.min(first + count, ranking.size()));
            send(0, 1, 1795, w -> {
                w.write(table);
                w.writeShort(rows.size());
                for (User u : rows) {
                    w.writeUTF(u.name);
                    w.writeLong(u.score(table));
                }
            });
        }

        private void worker(int request, int requestId, DataInputStream in) throws IOException {
            switch (request) {
                case 1010 -> reply(2010, -1, w -> {
                    // Request ids stay on (bit 0); then per hub entry the new and all items.
                    w.writeInt(1);
                    w.writeUTF(user.name == null ? "" : user.name);
                    w.writeUTF("STAND-IN");
                    int unread = 0;
                    for (Mail m : user.mail) {
                        unread += m.status.equals("NEW") ? 1 : 0;
                    }
                    w.writeInt(unread);
                    w.writeInt(user.mail.size());
                    w.writeInt(store.guitars.size() - user.guitars.size());
                    w.writeInt(store.guitars.size());
                    w.writeInt(store.songs.size() - user.songs.size());
                    w.writeInt(store.songs.size());
                    List<User> ranking = store.ranking(0);
                    w.writeInt(ranking.indexOf(user) + 1);
                    w.writeInt(ranking.size());
                });
                case 1024 -> {
                    boolean registered = user.accountId != 0;
                    reply(2024, requestId, w -> {
                        w.writeBoolean(registered);
                        w.writeUTF(registered ? "" : "REGISTER ON THIS HANDSET TO PLAY ONLINE");
                    });
                }
                case 1018 -> {
                    int[] ints = new int[12];
                    long[] longs = new long[17];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = in.readInt();
                    }
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = in.readLong();
                    }
                    int[] achievements = new int[in.readInt()];
                    for (int i = 0; i < achievements.length; i++) {
                        achievements[i] = in.readInt();
                    }
                    store.openAccount(user);
                    user.ints = ints;
                    user.longs = longs;
                    user.achievements = achievements;
                    user.slots[1] = ints[0];
                    // Field 9 is the career's competition state: 1 running, 3 could not start,
                    // 0 none (the client ends a reached competition before it uploads).
                    if (ints[9] == 3) {
                        user.competition = 0;
                    } else if (ints[9] == 0 && user.competition != 0) {
                        int ended = user.competition;
                        user.competition = 0;
                        reply(2025, -1, w -> w.writeInt(ended));
                    }
                }
                case 1003 -> {
                    int list = in.readInt();
                    int first = in.readInt();
                    List<Mail> mails = user.mail.subList(Math.min(first, user.mail.size()), user.mail.size());
                    reply(2005, requestId, w -> {
                        w.writeInt(mails.size());
                        w.writeInt(list);
                        for (Mail m : mails) {
                            entry(w, m.attachment, m.sender, m.senderId, Integer.toString(m.id), m.status, m.subject, m.flags);
                        }
                    });
                    for (Mail m : mails) {
                        if (m.status.equals("NEW") && (m.flags & 0x15) == 0) {
                            m.status = "READ";
                        }
                    }
                }
                case 1012 -> {
                    int list = in.readInt();
                    int item = in.readInt();
                    Mail m = mail(item);
                    if (m == null || (m.flags & 0x15) == 0 || m.status.equals("DONE")) {
                        reply(3012, requestId, w -> {
                        });
                        return;
                    }
                    reply(2012, requestId, w -> {
                        w.writeInt(list);
                        w.writeInt(item);
                        w.writeInt(m.data.length);
                        if ((m.flags & 4) != 0) {
                            w.writeInt(m.fileSize);
                            w.writeUTF(m.fileName);
                        } else {
                            w.writeUTF(m.title);
                            w.writeUTF(m.text);
                            w.writeBoolean(true);
                        }
                        w.write(m.data);
                    });
                }
                case 1013 -> {
                    int list = in.readInt();
                    int item = in.readInt();
                    Mail m = mail(item);
                    if (m == null) {
                        reply(3013, requestId, w -> {
                        });
                        return;
                    }
                    m.status = "DONE";
                    if ((m.flags & 16) != 0) {
                        user.competition = Integer.parseInt(m.attachment);
                    }
                    reply(2013, requestId, w -> {
                        w.writeInt(list);
                        w.writeInt(item);
                    });
                }
                case 1011 -> {
                    int list = in.readInt();
                    int item = in.readInt();
                    Mail m = mail(item);
                    if (m == null) {
                        reply(3011, requestId, w -> {
                        });
                        return;
                    }
                    user.mail.remove(m);
                    reply(2011, requestId, w -> {
                        w.writeInt(list);
                        w.writeInt(item);
                    });
                }
                case 1017, 1006 -> {
                    String[] parts = {in.readUTF(), in.readUTF(), in.readUTF()};
                    // 1017 is (to, subject, text); 1006 comes reversed: (text, subject, to).
                    String to = request == 1017 ? parts[0] : parts[2];
                    String subject = parts[1];
                    String text = request == 1017 ? parts[2] : parts[0];
                    User target = store.byName(to);
                    if (target != null) {
                        Mail m = store.mail(subject.toUpperCase(), 0);
                        m.sender = user.name;
                        m.senderId = Integer.toString(user.accountId);
                        m.text = text;
                        target.mail.add(m);
                        Session there = store.online.get(target.device);
                        if (there != null) {
                            there.send(2, 0, 0, w -> {
                                w.write(2);
                                w.writeUTF("NEW MESSAGE FROM " + user.name);
                            });
                        }
                    }
                    String result = target == null ? "NO PLAYER IS CALLED " + to.toUpperCase() : "MESSAGE SENT TO " + target.name;
                    if (request == 1017) {
                        reply(2017, requestId, w -> w.writeUTF(result));
                    } else {
                        reply(2006, requestId, w -> {
                        });
                    }
                }
                case 1015 -> guitars(2015, requestId, store.guitars);
                case 1016 -> {
                    List<Guitar> mine = new ArrayList<>();
                    for (Guitar g : store.guitars) {
                        if (user.guitars.contains(g.id())) {
                            mine.add(g);
                        }
                    }
                    guitars(2016, requestId, mine);
                }
                case 1014 -> {
                    in.readInt();
                    Guitar g = guitar(in.readInt());
                    if (g == null) {
                        reply(3014, requestId, w -> {
                        });
                        return;
                    }
                    byte[] preview = gzip(guitarBlob(1));
                    reply(2014, requestId, w -> {
                        w.writeInt(preview.length);
                        w.write(preview);
                    });
                }
                case 1020 -> {
                    int id = in.readInt();
                    String target = in.readUTF();
                    Guitar g = guitar(id);
                    reply(2020, requestId, w -> {
                        w.writeInt(id);
                        w.writeUTF(g == null ? "NOT IN THE SHOP" : sendTo(target, "GUITAR " + g.model()));
                    });
                }
                case 1009 -> {
                    in.readInt();
                    int row = in.readInt();
                    if (row < 0 || row >= shownGuitars.size()) {
                        reply(3009, requestId, w -> {
                        });
                        return;
                    }
                    Guitar g = shownGuitars.get(row);
                    user.guitars.add(g.id());
                    byte[] blob = gzip(g.blob());
                    reply(2009, requestId, w -> {
                        w.writeInt(blob.length);
                        w.write(blob);
                    });
                }
                case 1022 -> reply(2022, requestId, w -> {
                    w.writeInt(store.songs.size());
                    for (Song s : store.songs) {
                        w.writeUTF(Integer.toString(s.id()));
                        w.writeUTF(s.artist());
                        w.writeUTF(user.songs.contains(s.id()) ? "ON HANDSET" : "NEW");
                    }
                });
                case 1021 -> {
                    int id = in.readInt();
                    String target = in.readUTF();
                    Song s = song(id);
                    reply(2021, requestId, w -> {
                        w.writeInt(id);
                        w.writeUTF(s == null ? "NOT IN THE LIST" : sendTo(target, "SONG BY " + s.artist()));
                    });
                }
                case 1023 -> {
                    Song s = song(in.readInt());
                    if (s == null) {
                        reply(3021, requestId, w -> {
                        });
                        return;
                    }
                    user.songs.add(s.id());
                    reply(2023, requestId, w -> {
                        w.writeInt(s.head().length + s.notes().length);
                        w.writeInt(s.notes().length);
                        w.write(s.notes());
                        w.write(s.head());
                    });
                }
                case 1019 -> {
                    int type = in.readInt();
                    int start = in.readInt();
                    int count = in.readInt();
                    in.readBoolean();
                    List<User> ranking = store.ranking(type);
                    List<User> page = ranking.subList(Math.min(start, ranking.size()), Math.min(start + count, ranking.size()));
                    reply(2019, requestId, w -> {
                        w.writeInt(type);
                        w.writeInt(start);
                        w.writeInt(page.size());
                        w.writeBoolean(start + page.size() < ranking.size());
                        for (int i = 0; i < page.size(); i++) {
                            User u = page.get(i);
                            ByteArrayOutputStream row = new ByteArrayOutputStream();
                            entry(new DataOutputStream(row), "", u.name, Integer.toString(u.accountId), Integer.toString(start + i + 1),
                                    Long.toString(u.score(type)), TABLES[type], 0);
                            w.writeInt(row.size());
                            w.write(row.toByteArray());
                        }
                    });
                }
                case 1001 -> reply(3001, requestId, w -> {
                    // No player has a picture here.
                });
                case 1008 -> reply(2008, requestId, w -> {
                });
                default -> reply(request + 2000, requestId, w -> {
                });
            }
        }

        /** The answer to "send this to target": the handset itself, or another player's mailbox. */
        private String sendTo(String target, String what) {
            if (target.equals(HANDSET)) {
                return HANDSET;
            }
            User other = store.byName(target);
            if (other == null) {
                return "NO PLAYER IS CALLED " + target.toUpperCase();
            }
            Mail m = store.mail(what + " FROM " + user.name, 0);
            m.sender = user.name;
            m.senderId = Integer.toString(user.accountId);
            other.mail.add(m);
            return "SENT TO " + other.name;
        }

        private void guitars(int replyId, int requestId, List<Guitar> list) throws IOException {
            shownGuitars = list;
            reply(replyId, requestId, w -> {
                w.writeInt(list.size());
                for (Guitar g : list) {
                    w.writeInt(g.id());
                }
                for (Guitar g : list) {
                    w.writeUTF(g.model());
                }
                for (Guitar g : list) {
                    w.writeUTF(g.owner());
                }
                for (Guitar g : list) {
                    w.writeUTF(user.guitars.contains(g.id()) ? "ON HANDSET" : "NEW");
                }
                for (Guitar g : list) {
                    w.writeUTF(g.ownerId());
                }
            });
        }

        private Mail mail(int id) {
            for (Mail m : user.mail) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }

        private Guitar guitar(int id) {
            for (Guitar g : store.guitars) {
                if (g.id() == id) {
                    return g;
                }
            }
            return null;
        }

        private Song song(int id) {
            for (Song s : store.songs) {
                if (s.id() == id) {
                    return s;
                }
            }
            return null;
        }

        private static void entry(DataOutputStream w, String attachment, String sender, String senderId, String id, String status, String subject, int flags) throws IOException {
            w.writeUTF(attachment);
            w.writeUTF(sender);
            w.writeUTF(senderId);
            w.writeUTF(id);
            w.writeUTF(status);
            w.writeUTF(subject);
            w.writeInt(flags);
        }

        private void notice(int id, int code, String text) throws IOException {
            send(1, 1, id, w -> {
                w.writeInt(code);
                w.writeUTF(text);
            });
        }

        /** A worker reply in message 2320; requestId -1 for the replies sent without one. */
        private void reply(int replyId, int requestId, Body body) throws IOException {
            send(0, 4, WORKER_REPLY, w -> {
                w.writeInt(replyId);
                if (requestId >= 0) {
                    w.writeInt(requestId);
                }
                body.write(w);
            });
        }

        private void send(int kind, int service, int id, Body body) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.write(new DataOutputStream(bytes));
            send(kind, service, id, bytes.toByteArray());
        }

        private void send(int kind, int service, int id, byte[] payload) throws IOException {
            synchronized (this) {
                out.write(kind);
                out.write(service);
                out.writeShort(id);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        }
    }

    interface Body {
        void write(DataOutputStream w) throws IOException;
    }

    // ---------------------------------------------------------------------------------- content

    static byte[] intBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
                z.write(data);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A song file: a head (UTF artist, i32 tempo, i32 note count) and notes (i32 time, u8 lane each), made from the id. */
    static Song song(int id, String artist) {
        java.util.Random r = new java.util.Random(id);
        int count = 64 + r.nextInt(64);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream notes = new ByteArrayOutputStream();
        try {
            DataOutputStream h = new DataOutputStream(head);
            h.writeUTF(artist);
            h.writeInt(90 + r.nextInt(80));
            h.writeInt(count);
            DataOutputStream n = new DataOutputStream(notes);
            int time = 0;
            for (int i = 0; i < count; i++) {
                time += 250 + r.nextInt(4) * 125;
                n.writeInt(time);
                n.write(r.nextInt(5));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Song(id, artist, head.toByteArray(), notes.toByteArray());
    }

    /**
     * A guitar as a Sprite blob (see Sprite.java): u8 frame count, then per frame s16 width,
     * s16 height, s16 left, s16 top. Like the built-in guitars: 24 x 70 frames centred on the
     * draw point, 20 turns for the game, one for the shop's preview.
     */
    static byte[] guitarBlob(int frames) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(frames);
            for (int i = 0; i < frames; i++) {
                out.writeShort(24);
                out.writeShort(70);
                out.writeShort(-12);
                out.writeShort(-36);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
