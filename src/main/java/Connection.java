import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Transport of the server protocol: one socket connection (javax.microedition.io) to the address
 * set by setTarget, e.g. socket://localhost:9401. Every frame is, big-endian:
 * u8 kind, u8 type, u16 id, i32 length, payload[length]. Kind 0 is a message (client to server:
 * type is the service of openMessage; server to client: delivered to handleMessage(id, payload)),
 * kind 1 a notice (payload i32 code, UTF text; delivered to handleNotice(id, code, text)), kind 2
 * a status text (payload u8 status type, UTF text; delivered to handleStatus), kind 3 the hello
 * the client sends first (payload UTF device id, kept in the record store "online-device").
 * Received frames wait in a queue until execute() hands them to the client on the game thread;
 * the hub returns this object from getTask().
 */
final class Connection implements Runnable {

    /** The connection built last; the hub takes it right after it builds its client. */
    static Connection created;

    private final ByteUtil listener;
    private final ByteUtil statusListener;
    private String target;
    private StreamConnection socket;
    private DataInputStream input;
    private DataOutputStream output;
    private boolean connected;
    private boolean connecting;
    /** Raised by disconnect, so a reader thread of an older connection reports nothing. */
    private int generation;
    /** The generation a connect was started in. */
    private int attempt;
    private long timeout = 60000L;
    private long lastSent;
    private long lastReceived;
    private final Vector inbox = new Vector();
    private final Vector outbox = new Vector();
    private ByteArrayOutputStream message;
    private int messageType;
    private int messageId;

    Connection(MIDlet midlet, ByteUtil listener, ByteUtil statusListener) {
        this.listener = listener;
        this.statusListener = statusListener;
        created = this;
    }

    /** Once a request (or the hello) has waited this many milliseconds for any answer, the link is stalled. */
    void updateTime(long ms) {
        timeout = ms;
    }

    /** Connected: the session is open. */
    synchronized boolean hasPendingReply() {
        return connected;
    }

    /** Connecting. */
    synchronized boolean isBusy() {
        return connecting;
    }

    synchronized boolean isStalled() {
        // Stalled only when something was sent after the last received frame and the wait since
        // has passed timeout, 60000 ms unless updateTime changed it.
        return connected && lastSent > lastReceived && System.currentTimeMillis() - lastSent > timeout;
    }

    void setTarget(String address) {
        target = address;
    }

    synchronized void connect() {
        // A second connect while one is up or under way does nothing.
        if (connected || connecting) {
            return;
        }
        connecting = true;
        // The new thread publishes its link only if no disconnect has raised generation since this
        // point.
        attempt = generation;
        new Thread(this).start();
    }

    /** Closes the connection and drops whatever waits to go out or to be handled. */
    synchronized void disconnect() {
        closeLink();
        // Unlike a loss, a disconnect also drops queued outgoing frames and received events.
        outbox.removeAllElements();
        inbox.removeAllElements();
    }

    private void closeLink() {
        ++generation;
        connected = false;
        connecting = false;
        // The link ends only once the connection and both of its streams are closed.
        try {
            if (socket != null) {
                socket.close();
                input.close();
                output.close();
            }
        } catch (IOException e) {
        }
        socket = null;
        input = null;
        output = null;
    }

    void close(boolean graceful) {
        disconnect();
    }

    void shutdown() {
        disconnect();
    }

    DataOutputStream openMessage(int type, int id) {
        // One message is built at a time; opening another before send discards the first.
        message = new ByteArrayOutputStream();
        messageType = type;
        messageId = id;
        return new DataOutputStream(message);
    }

    /** Sends the message opened last; before the connection is up it waits in the outbox. */
    synchronized void send() {
        // Frames also queue while connecting and after a loss. The outbox is kept until the next
        // connect writes it or a disconnect drops it.
        byte[] frame = frame(0, messageType, messageId, message.toByteArray());
        if (!connected) {
            outbox.addElement(frame);
            return;
        }
        try {
            output.write(frame);
            output.flush();
            lastSent = System.currentTimeMillis();
        } catch (IOException e) {
            // A failed write ends the current connection the same way a failed read does, with
            // code 2.
            lost(generation, 2, "CONNECTION LOST");
        }
    }

    /** Work for the game thread: received frames. */
    boolean isPending() {
        return !inbox.isEmpty();
    }

    /** Hands every received frame to the client, in order. */
    void execute() {
        while (true) {
            Object[] event;
            synchronized (this) {
                // Each event is taken under the lock but handled outside it, so handlers may call
                // send or disconnect. A disconnect there empties the inbox and ends this loop.
                if (inbox.isEmpty()) {
                    return;
                }
                event = (Object[]) inbox.elementAt(0);
                inbox.removeElementAt(0);
            }
            int kind = ((Integer) event[0]).intValue();
            int id = ((Integer) event[1]).intValue();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) event[2]));
            // A payload shorter than its reader expects drops that event without notice.
            try {
                if (kind == 0) {
                    listener.handleMessage(id, in);
                } else if (kind == 1) {
                    int code = in.readInt();
                    listener.handleNotice(id, code, in.readUTF());
                } else if (kind == 2) {
                    int type = in.read();
                    statusListener.handleStatus(type, in.readUTF());
                }
            } catch (IOException e) {
            }
        }
    }

    public void run() {
        int current;
        String address;
        synchronized (this) {
            current = attempt;
            address = target;
        }
        StreamConnection link = null;
        DataInputStream in;
        try {
            // The third argument asks for timeout exceptions.
            link = (StreamConnection) Connector.open(address, Connector.READ_WRITE, true);
            in = link.openDataInputStream();
            DataOutputStream out = link.openDataOutputStream();
            ByteArrayOutputStream hello = new ByteArrayOutputStream();
            new DataOutputStream(hello).writeUTF(deviceId());
            // The hello goes out before the queued messages, which follow in the order they were
            // sent.
            out.write(frame(3, 0, 0, hello.toByteArray()));
            synchronized (this) {
                // A disconnect during the connect makes this link stale: it is closed and no
                // notice is queued.
                if (current != generation) {
                    link.close();
                    return;
                }
                socket = link;
                input = in;
                output = out;
                connecting = false;
                connected = true;
                // The hello waits for the session start like any request.
                lastSent = System.currentTimeMillis();
                lastReceived = 0;
                // The outbox is written under the lock, so no send can interleave its frame with
                // these.
                for (int i = 0; i < outbox.size(); ++i) {
                    out.write((byte[]) outbox.elementAt(i));
                }
                outbox.removeAllElements();
                out.flush();
            }
        } catch (Exception e) {
            try {
                if (link != null) {
                    link.close();
                }
            } catch (IOException ignored) {
            }
            // Any failure before the session is up reports code 1; lost ignores it when a
            // disconnect came first.
            lost(current, 1, "CANNOT REACH THE SERVER");
            return;
        }
        try {
            while (true) {
                int kind = in.readUnsignedByte();
                // The type byte of received frames is read and not used.
                in.readUnsignedByte();
                int id = in.readUnsignedShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                synchronized (this) {
                    // A frame arriving after a disconnect is dropped, and the reader ends without
                    // a notice.
                    if (current != generation) {
                        return;
                    }
                    lastReceived = System.currentTimeMillis();
                    inbox.addElement(new Object[] {new Integer(kind), new Integer(id), payload});
                }
            }
        } catch (IOException e) {
            lost(current, 2, "CONNECTION LOST");
        }
    }

    /** Ends the connection of that generation and queues the notice that stops the client's retries. */
    private synchronized void lost(int ofGeneration, int code, String text) {
        if (ofGeneration != generation) {
            return;
        }
        closeLink();
        ByteArrayOutputStream notice = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(notice);
            out.writeInt(code);
            out.writeUTF(text);
        } catch (IOException e) {
        }
        // Queued as a kind 1 notice with id 0x2000 and code 1 or 2, so execute delivers it to
        // handleNotice on the game thread.
        inbox.addElement(new Object[] {new Integer(1), new Integer(0x2000), notice.toByteArray()});
    }

    private static byte[] frame(int kind, int type, int id, byte[] payload) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(kind);
            // writeByte and writeShort keep only the low 8 and 16 bits. frame(0, 5, 7, three
            // bytes) gives 00 05 00 07 00 00 00 03 and then the three bytes, 11 in all.
            out.writeByte(type);
            out.writeShort(id);
            out.writeInt(payload.length);
            out.write(payload);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /** This handset's id for the server, made once and kept. */
    private static String deviceId() {
        byte[] stored = GameCanvas.readRecord("online-device");
        if (stored != null) {
            return new String(stored);
        }
        // Current time and 32 random bits, both in base 36, so the id is ASCII and reads back the
        // same through new String.
        String id = Long.toString(System.currentTimeMillis(), 36) + Long.toString(new Random().nextLong() & 0xffffffffL, 36);
        GameCanvas.writeRecord("online-device", id.getBytes());
        return id;
    }
}
