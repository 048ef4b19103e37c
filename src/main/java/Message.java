import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of a server list: a mail item of the message list (reply 2005) or a row of a
 * tournament list (reply 2019). Flags of a mail item: 1 carries a data patch, 4 a file, 16 a
 * competition task.
 */
public final class Message {

    private String attachment;
    private String sender;
    private String senderId;
    private String id;
    private String status;
    private String subject;
    private int flags;

    public final String getAttachment() {
        return attachment;
    }

    public final void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public final String getSender() {
        return sender;
    }

    public final void setSender(String sender) {
        this.sender = sender;
    }

    public final String getSenderId() {
        return senderId;
    }

    public final void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Reads an entry written in the order of a 2005 item: attachment, sender, sender id, id,
     * status, subject (UTF each) and the flags (int); packed data is gzip of that.
     */
    public final void load(byte[] data, boolean packed) throws IOException {
        // Packed data is inflated before reading. The fields are read in the fixed order they were
        // written, so adding or moving a field means changing the writer too.
        if (packed) {
            data = ByteUtil.inflateGzip(data);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        attachment = in.readUTF();
        sender = in.readUTF();
        senderId = in.readUTF();
        id = in.readUTF();
        status = in.readUTF();
        subject = in.readUTF();
        // The flags come last, as a 4-byte int. Fields are set as they are read, so a short entry
        // throws EOFException and leaves the fields read before it already changed.
        flags = in.readInt();
    }
}
