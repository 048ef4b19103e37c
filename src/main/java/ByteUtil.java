/*
 * Speaks the client side of a message protocol over a Connection adapter and holds the session
 * state that the game reads. Outgoing requests open a message on the adapter, write fields to the
 * returned DataOutputStream and call send, and most of them raise the busy flag exposed by
 * setDirty and isDirty. Incoming messages are passed to handleMessage by id. It parses the stream,
 * stores results in its own fields or in game.online and game.gameState, and then either clears
 * the busy flag or sends the next request. Timers advance only when update is called: they
 * reconnect while the busy flag is set and report a failure once retries run out. The static
 * inflateGzip decoder, used for compressed avatar and preview images, keeps its bit cursor in
 * static fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Client side of the server protocol; also unpacks the GZIP data the server sends.
public final class ByteUtil {

    /**
     * Stamps from the server, indexed 0 to 2, and -1 until set. Reply 1792 can write any slot.
     * Slot 1 is also copied from gameState.profileStamp after sync, startup and profile uploads.
     * An index outside 0..2 in 1792 throws, and handleMessage's catch reports that through
     * handleNotice.
     */
    private long[] timestamps = new long[]{-1, -1, -1};
    /**
     * Id that writeRequestId puts on the next request. It advances only when an id is actually
     * written, and resetSession restarts it at 0.
     */
    private int nextRequestId = 1;
    /**
     * Ids of requests still waiting for a reply, keyed by the id's decimal string with the id as
     * an Integer value. A 2320 reply whose id is missing here is dropped. A matched id is removed,
     * so a second reply with the same id is dropped too.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Stream of the message being built. Each request method replaces it with the stream from
     * adapter.openMessage before writing its fields.
     */
    private DataOutputStream out = null;
    /**
     * Second openMessage argument used by sendParams, read as a signed short from message 8196.
     */
    private int outboxSize;
    private String state;
    /**
     * Form description from message 8196. Slots 0 to 2 hold the heading, instruction and extra
     * strings. Each later slot holds one field as an Object[5] of three Integers and two Strings.
     * takePendingResult hands it out once and nulls it.
     */
    private Object[] formData = null;
    /**
     * First openMessage argument used by sendParams, read as one unsigned byte from message 8196.
     */
    private int updateState;
    /**
     * Busy flag. Requests set it and most reply handlers clear it. While it stays set, update
     * re-arms the reconnect countdown whenever the adapter is idle or stalled.
     */
    private boolean outboxPending = false;
    /**
     * Text that markDirty attaches to the busy state. Every setDirty call clears it.
     */
    private String statusMessage = null;
    private int indexNumber = 0;
    private int protocolVersion = 0;
    /**
     * Length-prefixed bytes from message 2318 stay here. Message 2319 uses this field only while
     * decoding an image and then sets it back to null.
     */
    private byte[] payloadBuffer;
    /**
     * Attachment bytes received by reply 2012 and used by reply 2013. While it is null, 2013
     * reports the download as failed.
     */
    private byte[] fileData;
    /**
     * Bytes from message 8196 that sendParams writes at the start of every parameter message.
     */
    private byte[] startupPayload;
    /**
     * Text from message 8198. getServerText returns it until clearServerText nulls it.
     */
    private String serverText;
    private Connection adapter;
    /**
     * Hash of the last type-1 status text, which lets handleStatus skip the same text when it
     * arrives again. It is written only once allowed is set.
     */
    private int statusHash = 0;
    /**
     * User name read from message 1284, then handed to game.online.
     */
    private String remoteName = "unknown";
    /**
     * Option bits from reply 2010. Bit 0 makes requests carry an id that replies must echo. The
     * initial -1 has every bit set (-1 & 1 is 1), so ids are used from the start. resetSession
     * restores -1, and a 2010 value such as 0 turns ids off for later requests and replies.
     */
    private int protocolLimit = -1;
    /**
     * Split point and file name for a file attachment (message flag 4), read by reply 2012. Reply
     * 2013 puts the first compFileSize bytes of fileData in one part and the rest in the other.
     */
    private int compFileSize;
    private String compFileName;
    private Game game;
    /**
     * Entries from message 1795, each an Object[2] of a String and a Long. The vector is emptied
     * before each refill.
     */
    public Vector songs = new Vector();
    /**
     * Rank read from message 1793. The other values in that message are read and dropped.
     */
    public int highScoreRank;
    /**
     * Sprite built from reply 2001. It is null when building failed or after reply 3001.
     */
    private Sprite avatarSprite = null;
    private Sprite previewSprite = null;
    /**
     * Countdown for dropping the connection, -1 when inactive. Once armed, each update after
     * pendingDeadline decrements it. At 0 the adapter is shut down. If a reply is pending and the
     * adapter is not busy, it closes at count 1 and disconnects at any other count. Otherwise it
     * tries again 2000 ms later.
     */
    private byte pendingTimer = -1;
    private long pendingDeadline = 0;
    /**
     * Reconnect countdown, -1 when inactive. Armed at 5, it is decremented on each expiry of
     * idleDeadline. Counts 4 down to 1 each connect if the adapter has no pending reply and is not
     * busy; otherwise they wait 2000 ms more. Reaching 0 reports a failure, so with the first
     * deadline 2000 ms out, the fifth expiry gives up about ten seconds after arming.
     */
    private byte idleTimer = -1;
    private long idleDeadline = 0;
    // when set, a status text of type 1 is not shown again while it stays the same
    private boolean allowed = false;
    /**
     * Title, description and accept flag of a competition or data attachment (message flags 16 or
     * 1). Reply 2012 reads them and reply 2013 uses them.
     */
    private String compTitle;
    private String compDescr;
    private boolean compAccepted;

    /**
     * Builds the adapter, passing this instance twice. updateTime and the three status queries all
     * go through it.
     */
    public ByteUtil(MIDlet midlet, Game game) {
        this.adapter = new Connection(midlet, this, this);
        this.game = game;
    }

    /**
     * Passes the time value to the adapter unchanged.
     */
    public final void updateTime(long time) {
        this.adapter.updateTime(time);
    }

    /**
     * Marks the session busy and schedules a connect. A stalled adapter gets a retry 2000 ms out.
     * If the adapter has a pending reply or is busy, an exchange is already running, so only the
     * drop countdown is cancelled. An idle adapter gets a connect on the next update.
     */
    public final void startSession() {
        this.setDirty(true);
        if (this.isStalled()) {
            this.idleTimer = 5;
            this.idleDeadline = System.currentTimeMillis() + 2000;
            return;
        }
        if ((this.hasPendingReply()) || (this.isBusy())) {
            this.pendingTimer = -1;
            this.pendingDeadline = 0;
            return;
        }
        if ((this.adapter.hasPendingReply()) || (this.adapter.isBusy())) {
        } else {
            this.idleTimer = 5;
            // The deadline is now and update compares with >, so the connect happens on the first
            // update at least one millisecond later.
            this.idleDeadline = System.currentTimeMillis();
        }
    }

    /**
     * Advances the two countdowns and then re-arms reconnecting if needed. The drop countdown
     * takes priority: the reconnect countdown is looked at only while pendingTimer is negative.
     * Nothing here blocks or sleeps, so it needs repeated calls to make progress.
     */
    public final void update() {
        if (this.pendingTimer >= 0) {
            if (System.currentTimeMillis() > this.pendingDeadline) {
                // A stalled adapter cancels the drop countdown instead of counting down.
                if (this.isStalled()) {
                    this.pendingTimer = -1;
                    this.pendingDeadline = 0;
                } else {
                    --this.pendingTimer;
                    if (this.pendingTimer == 0) {
                        this.adapter.shutdown();
                        this.pendingTimer = -1;
                        this.pendingDeadline = 0;
                    } else if (this.hasPendingReply() && !isBusy()) {
                        if (this.pendingTimer == 1) {
                            this.adapter.close(true);
                        } else {
                            this.adapter.disconnect();
                        }
                        this.pendingTimer = -1;
                        this.pendingDeadline = 0;
                    } else {
                        this.pendingDeadline = System.currentTimeMillis() + 2000;
                    }
                }
            }
        } else {
            if (this.idleTimer >= 0) {
                if (System.currentTimeMillis() > this.idleDeadline) {
                    // A busy adapter already has a connection underway, so the reconnect countdown
                    // is cancelled rather than spent.
                    if (isBusy()) {
                        this.idleTimer = -1;
                        this.idleDeadline = 0;
                    } else {
                        --this.idleTimer;
                        // Final expiry without a chance to connect. The notice takes
                        // handleNotice's error branch, which stores the text as state, moves the
                        // game to state 201 and clears the busy flag, so the re-arm block below
                        // stays quiet.
                        if (this.idleTimer == 0) {
                            this.idleTimer = -1;
                            this.handleNotice(8192, 19, GameCanvas.getText(0x343));
                        } else {
                            if (!this.hasPendingReply() && !isBusy()) {
                                this.idleTimer = -1;
                                // The countdown is disarmed before connecting to the selected
                                // stage id. If the busy flag is still set afterwards, the re-arm
                                // block below can start a fresh countdown.
                                this.adapter.setTarget(GameCanvas.stageIds[GameCanvas.stageIndex]);
                                this.adapter.connect();
                            } else {
                                this.idleDeadline = System.currentTimeMillis() + 2000;
                            }
                        }
                    }
                }
            }
        }
        if (this.isDirty()) {
            // Parsed as (no pending reply and not busy) or stalled. A set busy flag with an idle
            // or stalled adapter means a request still needs a connection, so a new five-step
            // countdown starts 2000 ms out unless one is already running.
            if ((!hasPendingReply()) && (!isBusy()) || isStalled()) {
                if (this.idleTimer < 0) {
                    this.idleDeadline = System.currentTimeMillis() + 2000;
                    this.idleTimer = 5;
                }
            }
        }
    }

    /**
     * Drops the connection and clears the busy flag, so update no longer re-arms the reconnect
     * countdown.
     */
    public final void disconnect(int reason) {
        new StringBuffer().append("disconnect:").append(0).toString();
        this.adapter.disconnect();
        this.setDirty(false);
    }

    /**
     * The three status queries return false when there is no adapter, otherwise the adapter's own
     * answer.
     */
    public final boolean hasPendingReply() {
        if (this.adapter == null) {
            return false;
        } else {
            return (this.adapter.hasPendingReply());
        }
    }

    public final boolean isBusy() {
        if (this.adapter == null) {
            return false;
        } else {
            return (this.adapter.isBusy());
        }
    }

    public final boolean isStalled() {
        if (this.adapter == null) {
            return false;
        } else {
            return (this.adapter.isStalled());
        }
    }

    /**
     * Sends an empty message of type 2, code 1034, used when no user name is known yet. Message
     * 1284 is the one that delivers a name.
     */
    private synchronized void sendInitialRequest() {
        this.adapter.openMessage(2, 1034);
        this.adapter.send();
    }

    private synchronized void readServerName(DataInputStream in) throws IOException {
        this.remoteName = in.readUTF();
    }

    /**
     * Parses one incoming message by id and reacts by storing results, sending the next request or
     * changing screens. Each case reads its own layout from the shared stream, so fields must be
     * read in exactly the order the server writes them. Any exception, including a malformed or
     * truncated payload, ends in handleNotice with code -1.
     */
    public final synchronized void handleMessage(int messageId, DataInputStream in) {
        // Without a pending reply on the adapter, every id except 1282 is ignored, so messages
        // arriving after a drop do nothing.
        if (!this.hasPendingReply() && messageId != 1282) {
            return;
        }
        try {
            switch (messageId) {
                case 1282:
                    // 1282 starts the login. Without a stored user name the client asks for one.
                    // Otherwise it syncs the profile stamp, sends open requests 0 and 2, and moves
                    // the game to the ready state.
                    if (this.game.online.getUserName() == null) {
                        this.sendInitialRequest();
                    } else {
                        this.timestamps[1] = this.game.gameState.profileStamp;
                        this.sendOpen(0);
                        this.sendOpen(2);
                        this.sendReady();
                    }
                    return;
                case 1284:
                    // 1284 supplies the user name and stores it through game.online, then
                    // continues just as 1282 does for a known user.
                    this.readServerName(in);
                    this.game.online.setUserName(this.remoteName);
                    this.sendOpen(0);
                    this.sendOpen(2);
                    this.timestamps[1] = this.game.gameState.profileStamp;
                    this.sendReady();
                    return;
                case 1792: {
                    // 1792: one unsigned byte picks the timestamps slot, then a long follows. Slot
                    // 1 is the profile stamp. It is cast to int when copied back, so only its low
                    // 32 bits survive, and the profile is saved at once.
                    int index = in.read();
                    this.timestamps[index] = in.readLong();
                    if (index == 1) {
                        this.game.gameState.profileStamp = (int) this.timestamps[1];
                        this.game.saveProfile();
                    }
                    return;
                }
                case 1793:
                    // 1793: a leading byte, the rank, then an int and a long that are read and
                    // dropped.
                    in.read();
                    this.highScoreRank = in.readInt();
                    in.readInt();
                    in.readLong();
                    return;
                case 1795: {
                    in.read();
                    // 1795: a byte, then a signed short count of (string, long) pairs. The vector
                    // is rebuilt and the screen returns to game.online.returnScreen. A count above
                    // 32767 reads as negative and leaves the list empty.
                    int songCount = (int) in.readShort();
                    this.songs.removeAllElements();
                    for (int i = 0; i < songCount; ++i) {
                        Object[] song = new Object[2];
                        song[0] = in.readUTF();
                        song[1] = new Long(in.readLong());
                        this.songs.addElement(song);
                    }
                    this.setDirty(false);
                    this.game.online.showScreen(this.game.online.returnScreen, 0, true, false);
                    return;
                }
                case 2318:
                    in.readUTF();
                    this.payloadBuffer = new byte[in.readInt()];
                    in.read(this.payloadBuffer);
                    this.setDirty(false);
                    return;
                case 2319:
                    in.readUTF();
                    this.payloadBuffer = new byte[in.readInt()];
                    in.read(this.payloadBuffer);
                    Image.createImage(this.payloadBuffer, 0, this.payloadBuffer.length);
                    this.payloadBuffer = null;
                    this.setDirty(false);
                    return;
                case 2320: {
                    // 2320 wraps the numbered replies: an int reply id, then for most ids a
                    // request id, then the body of that reply. Reply id 9999 is read and ignored.
                    int replyId = in.readInt();
                    if (replyId != 9999) {
                        // Replies 2025, 2010 and 3010 carry no request id. For the others, while
                        // bit 0 of protocolLimit is set, the echoed id must be in pendingRequests.
                        // If it is not, the whole reply is dropped before its body is read.
                        if (replyId != 2025 && replyId != 2010 && replyId != 3010) {
                            if ((this.protocolLimit & 1) > 0) {
                                int requestId = in.readInt();
                                String requestKey = Integer.toString(requestId);
                                Integer pending = (Integer) this.pendingRequests.get(requestKey);
                                if (pending == null) {
                                    return;
                                }
                                // Removed on first match, so a repeated reply with the same id
                                // fails the lookup above.
                                this.pendingRequests.remove(requestKey);
                            }
                        }
                        switch (replyId) {
                            case 2001: {
                                int size = in.readInt();
                                byte[] compressed = new byte[size];
                                in.read(compressed);
                                // The compressed bytes are written to the avatar record before
                                // inflating. If inflating then fails, the exception reaches the
                                // outer catch after the record has been written.
                                GameCanvas.writeRecord("avatar", compressed);
                                byte[] data = ByteUtil.inflateGzip(compressed);
                                // The previous sprite is released before a new one is built. A
                                // sprite that fails to build leaves the field null. Screen 7 is
                                // shown either way.
                                if (this.avatarSprite != null) {
                                    this.avatarSprite.release();
                                }
                                try {
                                    this.avatarSprite = Sprite.create(data, 0x20);
                                    this.avatarSprite.load();
                                } catch (Throwable e) {
                                    this.avatarSprite = null;
                                }
                                this.game.online.showScreen(7, 0, true, false);
                                this.setDirty(false);
                                return;
                            }
                            case 2002:
                                in.readInt();
                                this.setDirty(false);
                                return;
                            case 2003: {
                                // 2003: result code, item id and title. The title is upper-cased
                                // before the message entry is updated and the list is redrawn.
                                int resultCode = in.readInt();
                                int itemId = in.readInt();
                                String title = in.readUTF();
                                this.game.online.updateMessageTitle(itemId, resultCode, title.toUpperCase());
                                this.game.online.refreshMessages();
                                this.setDirty(false);
                                return;
                            }
                            case 2005: {
                                // 2005: a count and a result code, then seven fields per message
                                // in this fixed order: attachment, sender, sender id
                                // (upper-cased), id, status, subject and an int of flags. These
                                // flags later decide how replies 2012 and 2013 parse and handle an
                                // attachment.
                                int messageCount = in.readInt();
                                int resultCode = in.readInt();
                                Vector messages = new Vector();
                                for (int i = 0; i < messageCount; ++i) {
                                    Message message = new Message();
                                    message.setAttachment(in.readUTF());
                                    message.setSender(in.readUTF());
                                    message.setSenderId(in.readUTF().toUpperCase());
                                    message.setId(in.readUTF());
                                    message.setStatus(in.readUTF());
                                    message.setSubject(in.readUTF());
                                    message.setFlags(in.readInt());
                                    new StringBuffer().append("id:").append(message.getId()).append(" status:").append(message.getStatus()).append(" subject:").append(message.getSubject()).append(" sender:").append(message.getSender()).append(" sender_id:").append(message.getSenderId()).append(" attachment:").append(message.getAttachment()).append(" flags:").append(message.getFlags()).toString();
                                    messages.addElement(message);
                                }
                                this.game.online.setMessages(messages, resultCode);
                                this.setDirty(false);
                                return;
                            }
                            case 2006:
                                this.setDirty(false);
                                return;
                            case 2008:
                                // 2008 sends open requests 0 and 1.
                                this.sendOpen(0);
                                this.sendOpen(1);
                                this.setDirty(false);
                                return;
                            case 2009: {
                                int size = in.readInt();
                                byte[] data = new byte[size];
                                in.read(data);
                                // 2009: guitar data for the entry at downloadIndex, saved under
                                // the guitar id as a decimal string. On success that entry's
                                // status becomes lastStatus, which reply 2020 sets to Handset
                                // before sending a selection request. The error text begins with
                                // the outer message id, giving 2320 WORKER ERROR DOWNLOAD GUITAR.
                                int index = this.game.online.downloadIndex;
                                this.game.online.guitarData[index] = data;
                                int guitarId = this.game.online.guitarIds[index];
                                if (this.game.online.saveGuitar(new StringBuffer().append(guitarId).append("").toString(), this.game.online.guitarModels[index],
                                        this.game.online.guitarOwnerNames[index], this.game.online.guitarData[index])) {
                                    this.game.online.guitarStatus[index] = this.game.online.lastStatus;
                                } else {
                                    this.showError(new StringBuffer().append("").append(messageId).append(" WORKER ERROR DOWNLOAD GUITAR").toString());
                                }
                                this.setDirty(false);
                                return;
                            }
                            case 2010: {
                                // 2010: option bits into protocolLimit, two strings skipped, then
                                // exactly four int pairs that refill index slots 0 to 3. The ping
                                // sent next already uses the new bit 0 to decide whether it
                                // carries a request id, and its send keeps the busy flag set.
                                this.protocolLimit = in.readInt();
                                in.readUTF();
                                in.readUTF();
                                this.game.online.clearIndex();
                                for (int i = 0; i < 4; ++i) {
                                    int first = in.readInt();
                                    int second = in.readInt();
                                    this.game.online.setIndexEntry(i, first, second);
                                }
                                this.sendPing(true);
                                return;
                            }
                            case 2011:
                                in.readInt();
                                in.readInt();
                                this.setDirty(false);
                                return;
                            case 2012: {
                                // 2012: list id, item id and data size come first. Extra fields
                                // follow, chosen by the stored message's flags: flag 4 adds a file
                                // size and name; otherwise flag 1 or 16 adds title, description
                                // and accept flag. The data bytes come last.
                                int listId = in.readInt();
                                int itemId = in.readInt();
                                int dataSize = in.readInt();
                                // Cleared first, so a message without the accept field never
                                // counts as accepted.
                                this.compAccepted = false;
                                int flags = this.game.online.findMessage(listId, itemId).getFlags();
                                if ((flags & 4) > 0) {
                                    this.compFileSize = in.readInt();
                                    this.compFileName = in.readUTF();
                                } else if ((flags & 1) > 0 || (flags & 16) > 0) {
                                    this.compTitle = in.readUTF();
                                    this.compDescr = in.readUTF();
                                    this.compAccepted = in.readBoolean();
                                }
                                this.fileData = new byte[dataSize];
                                in.read(this.fileData);
                                // sendIndex leaves the busy flag as it is, so the exchange stays
                                // open until a later handler such as 2013 clears it.
                                this.sendIndex(listId, itemId);
                                return;
                            }
                            case 2013: {
                                int listId = in.readInt();
                                int itemId = in.readInt();
                                Message message = this.game.online.findMessage(listId, itemId);
                                int flags = message.getFlags();
                                // 2013 finishes an attachment. markDone decides whether the
                                // message is marked handled. titleText and bodyText pick the info
                                // box texts, with -1 meaning none. The defaults mark the message
                                // done with body text 782.
                                int markDone = 1;
                                int titleText = -1;
                                int bodyText = 782;
                                if (this.fileData == null) {
                                    markDone = 0;
                                    // No data arrived from 2012. The failure title depends on the
                                    // flags, tested in the order 4, 16, 1; for example flags 17
                                    // (16 + 1) pick 0x33b.
                                    titleText = (flags & 4) > 0 ? 0x33a : (flags & 0x10) > 0 ? 0x33b : ((flags & 1) > 0 ? 0x33c : 0x33d);
                                } else if ((flags & 4) > 0) {
                                    // File attachment. With 100 data bytes and compFileSize 30,
                                    // the first part is bytes 0 to 29 and the second part the
                                    // remaining 70. A compFileSize larger than the data makes the
                                    // second array size negative, which throws into the outer
                                    // catch.
                                    byte[] firstPart = new byte[this.compFileSize];
                                    byte[] secondPart = new byte[this.fileData.length - this.compFileSize];
                                    System.arraycopy(this.fileData, 0, firstPart, 0, firstPart.length);
                                    System.arraycopy(this.fileData, this.compFileSize, secondPart, 0, secondPart.length);
                                    this.game.online.saveFile(message.getAttachment(), this.compFileName, firstPart, secondPart);
                                    titleText = 0x339;
                                } else if ((flags & 16) > 0) {
                                    new StringBuffer().append("FLAG_COMPETITION_TASK compTitle:").append(this.compTitle).append(" compDescr:").append(this.compDescr).toString();
                                    // Competition task: refused by the server, failed to start, or
                                    // started. Only a failed start sets competitionState to 3,
                                    // which is cleared again after the profile upload below.
                                    // Integer.valueOf throws on a non-numeric attachment, and the
                                    // outer catch reports that.
                                    if (!this.compAccepted) {
                                        titleText = 0x358;
                                        bodyText = -1;
                                        markDone = 0;
                                    } else if (!this.game.gameState.startCompetition(this.compTitle, this.compDescr, this.fileData)) {
                                        titleText = 0x336;
                                        bodyText = -1;
                                        markDone = 0;
                                        this.game.gameState.competitionState = 3;
                                        this.game.gameState.competitionId = Integer.valueOf(message.getAttachment());
                                    } else {
                                        titleText = 0x337;
                                        bodyText = -1;
                                        this.game.gameState.competitionId = Integer.valueOf(message.getAttachment());
                                    }
                                } else if ((flags & 1) > 0) {
                                    this.game.gameState.applyData(this.fileData);
                                    titleText = 0x338;
                                }
                                // If fileData is present but none of flags 4, 16 or 1 is set,
                                // nothing is applied and no box is shown, yet the message is still
                                // marked handled.
                                this.setDirty(false);
                                // Only a successful outcome marks and refreshes the message.
                                if (markDone != 0) {
                                    this.game.online.markMessageHandled(listId, itemId);
                                    this.game.online.refreshMessage(itemId);
                                    // the challenge box exists only once the server has announced a competition (2025)
                                    if (this.game.online.challengeBox != null) {
                                        this.game.online.getView().scrollTo(false, this.game.online.challengeBox.offsetX, this.game.online.challengeBox.offsetY);
                                        this.game.online.challengeBox.addFlags(0x40000);
                                    }
                                }
                                // The profile is uploaded for every outcome, before the state-3
                                // reset below. So the server receives state 3 and the competition
                                // id of a failed start once, and they go back to 0 and -1 only
                                // afterwards. Saving and copying profileStamp into timestamps[1]
                                // come after the upload.
                                this.sendProfile(false, this.game.gameState);
                                if (this.game.gameState.competitionState == 3) {
                                    this.game.gameState.competitionState = 0;
                                    this.game.gameState.competitionId = -1;
                                }
                                this.game.saveProfile();
                                this.timestamps[1] = this.game.gameState.profileStamp;
                                if (titleText != -1) {
                                    if (bodyText == -1) {
                                        this.game.online.showInfo(GameCanvas.getText(titleText), "");
                                    } else {
                                        this.game.online.showInfo(GameCanvas.getText(titleText), GameCanvas.getText(bodyText));
                                    }
                                }
                                return;
                            }
                            case 2014: {
                                int size = in.readInt();
                                byte[] compressed = new byte[size];
                                in.read(compressed);
                                // 2014: a gzip preview image for the guitar at downloadIndex. The
                                // inflated bytes are kept in guitarImages and turned into the
                                // preview sprite. setPreviewSprite has no catch, so a bad image
                                // reaches the outer catch.
                                byte[] data = ByteUtil.inflateGzip(compressed);
                                int index = this.game.online.downloadIndex;
                                this.game.online.guitarImages[index] = data;
                                this.setPreviewSprite(data);
                                // Switches screens only when the list is not already showing.
                                if (this.game.online.currentScreen != this.game.online.listScreen) {
                                    this.game.online.showScreen(this.game.online.listScreen, 0, true, false);
                                }
                                this.setDirty(false);
                                return;
                            }
                            case 2015:
                            case 2016: {
                                // 2015 and 2016 carry the same guitar list, laid out column by
                                // column: all ids, then all models, owner names, statuses and
                                // owner ids, each read in its own pass. They differ only in which
                                // list screen, 9 or 8, is shown.
                                int count = in.readInt();
                                int[] guitarIds = new int[count];
                                this.game.online.guitarModels = new String[count];
                                this.game.online.guitarOwnerNames = new String[count];
                                this.game.online.guitarStatus = new String[count];
                                this.game.online.guitarOwnerIds = new String[count];
                                for (int i = 0; i < count; ++i) {
                                    guitarIds[i] = in.readInt();
                                }
                                for (int i = 0; i < count; ++i) {
                                    this.game.online.guitarModels[i] = in.readUTF().toUpperCase();
                                }
                                for (int i = 0; i < count; ++i) {
                                    this.game.online.guitarOwnerNames[i] = in.readUTF().toUpperCase();
                                }
                                for (int i = 0; i < count; ++i) {
                                    this.game.online.guitarStatus[i] = in.readUTF();
                                }
                                for (int i = 0; i < count; ++i) {
                                    this.game.online.guitarOwnerIds[i] = in.readUTF();
                                }
                                // Per-download state is reset: downloadIndex goes to 0, and there
                                // are fresh image and data slots, one per guitar.
                                this.game.online.guitarIds = guitarIds;
                                this.game.online.downloadIndex = 0;
                                this.game.online.guitarImages = new byte[count][];
                                this.game.online.guitarData = new byte[count][];
                                if (replyId == 2015) {
                                    this.game.online.listScreen = 9;
                                } else {
                                    this.game.online.listScreen = 8;
                                }
                                // A non-empty list requests the first guitar at once and leaves
                                // the busy flag set. An empty list clears the flag and shows the
                                // list straight away.
                                if (count > 0) {
                                    this.sendPurchase(true, this.game.online.guitarIds[0], this.game.online.guitarOwnerIds[0]);
                                } else {
                                    this.setDirty(false);
                                    this.game.online.showScreen(this.game.online.listScreen, 0, true, false);
                                }
                                return;
                            }
                            case 2017: {
                                // 2017: a rules text shown in an info popup under title text
                                // 0x30e.
                                String rules = in.readUTF();
                                String text = "";
                                if (rules != null) {
                                    text = rules;
                                }
                                this.game.online.popup = new AlertBox(this.game, 3, 1, GameCanvas.getText(0x30e), text, 17, 8, 0, -1, true);
                                this.setDirty(false);
                                return;
                            }
                            case 2019: {
                                // 2019: one page of a tournament list. It holds the list type,
                                // start position, entry count and a more-pages flag, then each
                                // entry as a length-prefixed blob loaded into a Message. listType
                                // must index an existing Vector in tournamentLists.
                                int listType = in.readInt();
                                int start = in.readInt();
                                int count = in.readInt();
                                boolean more = in.readBoolean();
                                Vector list = (Vector) this.game.online.tournamentLists.elementAt(listType);
                                for (int i = 0; i < count; ++i) {
                                    int size = in.readInt();
                                    byte[] data = new byte[size];
                                    in.read(data);
                                    Message entry = new Message();
                                    entry.load(data, false);
                                    // Grows the list so slot start + i exists. For example, size 5
                                    // with start 10 and i 0 gives size 11, with slots 5 to 9 left
                                    // null.
                                    if (list.size() <= start + i) {
                                        list.setSize(start + i + 1);
                                    }
                                    list.setElementAt(entry, start + i);
                                }
                                this.game.online.tournamentLists.setElementAt(list, listType);
                                this.game.online.showTournament(listType, more);
                                this.setDirty(false);
                                return;
                            }
                            case 2020: {
                                // 2020: status for a sent guitar. The search keeps the last index
                                // whose id matches, or -1 if none does.
                                int guitarId = in.readInt();
                                String response = in.readUTF();
                                int found = -1;
                                for (int i = 0; i < this.game.online.guitarStatus.length; ++i) {
                                    if (this.game.online.guitarIds[i] == guitarId) {
                                        found = i;
                                    }
                                }
                                // A Handset response records lastStatus and sends a selection
                                // request for the matched guitar. Reply 2009 later copies
                                // lastStatus into guitarStatus on a successful save. The busy flag
                                // is left as it is.
                                if ("Handset".equals(response)) {
                                    if (found != -1) {
                                        this.game.online.lastStatus = response;
                                        this.sendSelection(true, found, this.game.online.guitarOwnerIds[found]);
                                    }
                                    return;
                                }
                                // Any other response becomes the guitar's status text and is
                                // reported to game.online.
                                if (found != -1) {
                                    this.game.online.guitarStatus[found] = response;
                                }
                                this.game.online.onGuitarSent(new StringBuffer().append(guitarId).append("").toString());
                                this.setDirty(false);
                                return;
                            }
                            case 2021: {
                                int songId = in.readInt();
                                String response = in.readUTF();
                                int found = -1;
                                // 2021: status for a song. Unlike 2020, lastStatus takes the
                                // response for every matching id, whatever the response says.
                                for (int i = 0; i < this.game.online.songStatus.length; ++i) {
                                    if (this.game.online.songIds[i] == songId) {
                                        this.game.online.lastStatus = response;
                                        found = i;
                                    }
                                }
                                // Handset sends an acknowledgement for a known song and keeps the
                                // busy flag set. For an unknown song it just clears the flag.
                                if ("Handset".equals(response)) {
                                    if (found != -1) {
                                        this.sendAck(true, songId);
                                    } else {
                                        this.setDirty(false);
                                    }
                                    return;
                                }
                                this.game.online.onSongSent(new StringBuffer().append(songId).append("").toString());
                                if (found != -1) {
                                    this.game.online.songStatus[found] = response;
                                }
                                this.setDirty(false);
                                return;
                            }
                            case 2022: {
                                int count = in.readInt();
                                this.game.online.songIds = new int[count];
                                this.game.online.songArtists = new String[count];
                                this.game.online.songStatus = new String[count];
                                for (int i = 0; i < count; ++i) {
                                    // 2022: rows of id, artist and status. Ids arrive as decimal
                                    // strings. A non-numeric id throws NumberFormatException into
                                    // the outer catch after the arrays have already been replaced.
                                    this.game.online.songIds[i] = Integer.parseInt(in.readUTF());
                                    this.game.online.songArtists[i] = in.readUTF().toUpperCase();
                                    this.game.online.songStatus[i] = in.readUTF();
                                }
                                this.setDirty(false);
                                this.game.online.showScreen(13, 0, true, false);
                                return;
                            }
                            case 2023: {
                                // 2023: a total size and a first-part size, then both parts. The
                                // second size is total minus first, so 500 and 120 give parts of
                                // 120 and 380 bytes. saveFile receives the second part before the
                                // first, the reverse of the order they arrive in.
                                int totalSize = in.readInt();
                                int firstSize = in.readInt();
                                byte[] firstPart = new byte[firstSize];
                                in.read(firstPart);
                                byte[] secondPart = new byte[totalSize - firstSize];
                                in.read(secondPart);
                                if (this.game.online.saveFile(new StringBuffer().append(this.game.online.songIds[this.game.online.downloadIndex]).append("").toString(),
                                        this.game.online.songArtists[this.game.online.downloadIndex], secondPart, firstPart)) {
                                    this.game.online.songStatus[this.game.online.downloadIndex] = this.game.online.lastStatus;
                                } else {
                                    this.showError(new StringBuffer().append("").append(messageId).append(" WORKER ERROR DOWNLOAD SONG").toString());
                                }
                                this.setDirty(false);
                                return;
                            }
                            case 2024: {
                                // 2024: an enabled flag and a rules text, both always read. When
                                // disabled, a popup that is already shown and active gets
                                // select(1); otherwise a new popup shows the rules. When enabled,
                                // allowed is set, and after that handleStatus remembers type-1
                                // texts so it does not repeat them.
                                boolean enabled = in.readBoolean();
                                String rules = in.readUTF();
                                if (!enabled) {
                                    if ((this.game.online.popup != null)
                                            && (this.game.online.popup.isShown()) && (this.game.online.popup.isActive())) {
                                        this.game.online.popup.select(1);
                                    } else {
                                        this.game.online.popup = new AlertBox(this.game, 0, 1, GameCanvas.getText(0x350), rules, 17, 1, 0, -1, true);
                                    }

                                } else {
                                    this.allowed = true;
                                }

                                this.setDirty(false);
                                return;
                            }
                            case 2025:
                                // 2025: an int is read and dropped. The challenge box is created,
                                // and the competition reset, only the first time. The busy flag is
                                // not touched.
                                in.readInt();
                                if (this.game.online.challengeBox == null) {
                                    this.game.online.challengeBox = new AlertBox(this.game, 3, 1, GameCanvas.getText(0x356), GameCanvas.getText(0x357), 17, 2, 0, -1, true);
                                    this.game.gameState.resetCompetition();
                                }

                                return;
                            case 3001:
                                // 3001: the avatar sprite reference is cleared and screen 7 shows.
                                this.avatarSprite = null;
                                this.game.online.showScreen(7, 0, true, false);
                                this.setDirty(false);
                                return;
                            case 3007:
                                // Error replies 3007 to 3021 each show an ERROR message and clear
                                // the busy flag. The worker texts begin with the outer message id,
                                // 2320.
                                this.showError(new StringBuffer().append("").append(messageId).append(" WORKER ERROR TEST WEBCLIENT").toString());
                                this.setDirty(false);
                                return;
                            case 3009:
                                this.showError(new StringBuffer().append("").append(messageId).append(" WORKER ERROR DOWNLOAD GUITAR").toString());
                                this.setDirty(false);
                                return;
                            case 3010:
                                this.setDirty(false);
                                this.showError("WEBSERVICE REGISTRATION ERROR, TRY AGAIN LATER!");
                                return;
                            case 3011:
                                this.showError("PROBLEM DELETING MESSAGE");
                                this.setDirty(false);
                                return;
                            case 3012:
                                this.showError("ERROR DOWNLOADING ATTACHMENT, TRY AGAIN!");
                                this.setDirty(false);
                                return;
                            case 3013:
                                this.showError("ERROR DOWNLOADING ATTACHMENT, TRY AGAIN!");
                                this.setDirty(false);
                                return;
                            case 3014:
                                this.showError(new StringBuffer().append("").append(messageId).append(" WORKER ERROR DOWNLOAD GUITAR FRAME").toString());
                                this.setDirty(false);
                                return;
                            case 3021:
                                this.showError(new StringBuffer().append("").append(messageId).append(" WORKER ERROR DOWNLOAD SONG").toString());
                                this.setDirty(false);
                                return;
                            // An unknown reply id returns without touching the busy flag, as 9999
                            // does through the return after this switch.
                            default:
                                return;
                        }
                    }

                    return;
                }
                case 8196: {
                    // 8196: a form made of heading, instruction and extra text and an unsigned
                    // byte field count. Each field then has three unsigned bytes and two strings.
                    // After the fields come updateState (a byte), the payload length and
                    // outboxSize (signed shorts) and the payload; sendParams later uses all three.
                    String heading = in.readUTF();
                    String instruction = in.readUTF();
                    String extra = in.readUTF();
                    int fieldCount = in.read();
                    // Three header slots plus one per field, so a count of 2 gives 5 slots.
                    this.formData = new Object[fieldCount + 3];
                    this.formData[0] = heading;
                    this.formData[1] = instruction;
                    this.formData[2] = extra;
                    for (int i = 0; i < fieldCount; ++i) {
                        Object[] field;
                        (field = new Object[5])[0] = new Integer(in.read());
                        field[1] = new Integer(in.read());
                        field[2] = new Integer(in.read());
                        field[3] = in.readUTF();
                        field[4] = in.readUTF();
                        this.formData[i + 3] = field;
                    }
                    this.updateState = in.read();
                    // A length above 32767 reads as negative, and the array allocation then throws
                    // into the outer catch.
                    int payloadLength = in.readShort();
                    this.outboxSize = in.readShort();
                    this.startupPayload = new byte[payloadLength];
                    in.read(this.startupPayload);
                    // State 204 is entered only after the form, updateState, outboxSize and
                    // payload are all stored.
                    this.game.changeState(204);
                    return;
                }
                case 8197:
                    // 8197 sends the two startup commands again.
                    this.sendStartup();
                    return;
                case 8198:
                    // 8198: a byte is skipped, then a text is kept for getServerText, and the game
                    // enters state 204 as it does for a form.
                    in.read();
                    this.serverText = in.readUTF();
                    this.game.changeState(204);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // Any exception while parsing becomes a notice with code -1. That code always takes
            // the error branch of handleNotice, which makes the text the state, moves the game to
            // state 201 and clears the busy flag.
            this.handleNotice(messageId, -1, new StringBuffer().append("Exception while handling message:").append(messageId).append(":").append(e.getClass()).append(":").append(e.getMessage()).toString());
        }

    }

    /**
     * Notice 1536 with code 17 restarts session setup: startup commands, open request 0 and the
     * ready state. Every other combination, including parse failures and the reconnect give-up, is
     * handled as an error.
     */
    public final synchronized void handleNotice(int messageId, int code, String message) {
        if (messageId == 1536 && code == 17) {
            this.sendStartup();
            this.sendOpen(0);
            this.sendReady();
        } else {
            this.state = message;
            this.game.changeState(201);
            this.setDirty(false);
        }

    }

    private void showError(String text) {
        this.game.online.showMessage("ERROR", text, 1);
    }

    /**
     * Shows a server status text in a new popup. Type-1 popups are modal and are skipped when the
     * text's hash equals statusHash. Types 2 and 3 are skipped only when the hash is 0. Other
     * types are ignored.
     */
    public final synchronized void handleStatus(int type, String text) {
        int hash = text.hashCode();
        synchronized (this) {
            switch (type) {
                case 1:
                    // Until allowed is set, statusHash is not updated, so the same type-1 text
                    // shows every time it arrives.
                    if (hash != this.statusHash) {
                        if (this.allowed) {
                            this.statusHash = hash;
                        }

                        this.game.online.popup = new AlertBox(this.game, 1, 1, "", text, 17, 2, 0, 0, true);
                        this.game.online.popup.setKeys(-1, -1, -1, -1, -1, -1, -1, -1, 16, -1, -1);
                        this.game.online.popup.setModal(true);
                    }
                    break;
                case 2:
                    if (hash != 0) {
                        if (this.allowed) {
                            this.statusHash = hash;
                        }

                        this.game.online.popup = new AlertBox(this.game, 1, 1, "", text, 17, 2, 0, 0, true);
                        this.game.online.popup.setKeys(-1, -1, -1, -1, -1, -1, -1, -1, 16, -1, -1);
                    }
                    break;
                case 3:
                    if (hash != 0) {
                        if (this.allowed) {
                            this.statusHash = hash;
                        }

                        this.game.online.popup = new AlertBox(this.game, 1, 1, "", text, 17, 2, 0, 0, true);
                        this.game.online.popup.setKeys(-1, -1, -1, -1, -1, -1, -1, -1, 16, -1, -1);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Only moves the game to state 206; no message is written.
     */
    private synchronized void sendReady() {
        this.game.changeState(206);
    }

    /**
     * Returns the form from 8196 once. A second call returns null until another 8196 arrives.
     */
    public final synchronized Object[] takePendingResult() {
        Object[] result = this.formData;
        this.formData = null;
        return result;
    }

    /**
     * Sends the user's form answers. It needs an 8196 first for updateState, outboxSize and
     * startupPayload. Before that, startupPayload is null, the write throws, and the empty catch
     * drops the message without raising the busy flag.
     */
    public final synchronized void sendParams(Hashtable params) {
        try {
            this.out = this.adapter.openMessage(this.updateState, this.outboxSize);
            this.out.write(this.startupPayload);
            // Count and keys go out through write(int), one byte each, so 300 entries would be
            // sent as 44. Keys must be Integers and values Strings, or the casts throw.
            this.out.write(params.size());
            Enumeration keys = params.keys();

            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                this.out.write(key.intValue());
                this.out.writeUTF((String) params.get(key));
            }

            this.adapter.send();
            this.setDirty(true);
        } catch (Exception e) {
        }

    }

    public final synchronized String getState() {
        return this.state;
    }

    public final synchronized String getServerText() {
        return this.serverText;
    }

    public final synchronized void clearServerText() {
        this.serverText = null;
    }

    /**
     * Sets or clears the busy flag, and drops the status message in both cases.
     */
    public final synchronized void setDirty(boolean dirty) {
        this.outboxPending = dirty;
        this.statusMessage = null;
    }

    /**
     * Raises the busy flag whatever the boolean argument is, and sets the text that
     * getStatusMessage returns.
     */
    private synchronized void markDirty(boolean dirty, String message) {
        this.outboxPending = true;
        this.statusMessage = message;
    }

    public final synchronized boolean isDirty() {
        return this.outboxPending;
    }

    public final synchronized String getStatusMessage() {
        return this.statusMessage;
    }

    /**
     * Forgets every outstanding request id. While bit 0 of protocolLimit is set, any later reply
     * that still echoes one of them is dropped.
     */
    public final synchronized void clearPendingRequests() {
        this.pendingRequests.clear();
    }

    /**
     * Request methods share one layout on message type 4, code 2067: an int request code, the
     * request id when protocolLimit bit 0 is set, the fields, then send. Most raise the busy flag.
     * sendPosition, sendIndex and sendProfile do not, and sendReply uses markDirty. Request 1001
     * carries the account id.
     */
    public final void requestSync(boolean flag) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1001);
            this.writeRequestId();
            this.out.writeInt(this.game.online.accountId);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendItemFlags(boolean flag, int first, int second, int third, boolean enabled) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1019);
            this.writeRequestId();
            this.out.writeInt(first);
            this.out.writeInt(second);
            this.out.writeInt(third);
            this.out.writeBoolean(enabled);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendRecordQuery(boolean flag, int first, int second) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1003);
            this.writeRequestId();
            this.out.writeInt(first);
            this.out.writeInt(second);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the three strings in reverse order: third, second, first. The busy flag comes with
     * the status text SENDING REPLY.
     */
    public final void sendReply(boolean flag, String first, String second, String third) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1006);
            this.writeRequestId();
            this.out.writeUTF(third);
            this.out.writeUTF(second);
            this.out.writeUTF(first);
            this.adapter.send();
            this.markDirty(true, "SENDING REPLY");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendRange(boolean flag, long from, long to) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1008);
            this.writeRequestId();
            this.out.writeLong(from);
            this.out.writeLong(to);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Request 1009, sent by reply 2020. It writes the list index of the guitar, not its id, after
     * the account id.
     */
    private void sendSelection(boolean flag, int index, String ownerId) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1009);
            this.writeRequestId();
            this.out.writeInt(this.game.online.accountId);
            this.out.writeInt(index);
            this.out.writeUTF(ownerId);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Request 1023 with the song id, sent by reply 2021 for a Handset response.
     */
    private void sendAck(boolean flag, int id) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1023);
            this.writeRequestId();
            this.out.writeInt(id);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendText(boolean flag, int id, String text) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1020);
            this.writeRequestId();
            this.out.writeInt(id);
            this.out.writeUTF(text);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendDelete(boolean flag, int id, String text) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1021);
            this.writeRequestId();
            this.out.writeInt(id);
            this.out.writeUTF(text);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Request 1014 for one guitar: account id, guitar id, a fixed 340 and the owner id. Replies
     * 2015 and 2016 call it for the first guitar of a new list.
     */
    public final void sendPurchase(boolean flag, int id, String ownerId) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1014);
            this.writeRequestId();
            this.out.writeInt(this.game.online.accountId);
            this.out.writeInt(id);
            this.out.writeInt(340);
            this.out.writeUTF(ownerId);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendRefresh(boolean flag) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1015);
            this.writeRequestId();
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendClose(boolean flag) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1022);
            this.writeRequestId();
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Request 1024 with no fields, sent right after reply 2010 has applied new options.
     */
    private void sendPing(boolean flag) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1024);
            this.writeRequestId();
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendLogout(boolean flag) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1016);
            this.writeRequestId();
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores protocolLimit to -1, so this request carries an id, and restarts numbering, so this
     * request is id 0 and the next is id 1. Ids already in pendingRequests are kept;
     * clearPendingRequests removes them.
     */
    public final void resetSession(boolean flag) {
        this.protocolLimit = -1;
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1010);
            this.nextRequestId = 0;
            this.writeRequestId();
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike most requests, this one leaves the busy flag as it is.
     */
    public final void sendPosition(boolean flag, int first, int second) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1011);
            this.writeRequestId();
            this.out.writeInt(first);
            this.out.writeInt(second);
            this.adapter.send();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendNote(boolean flag, int first, int second, String text) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1012);
            this.writeRequestId();
            this.out.writeInt(first);
            this.out.writeInt(second);
            this.out.writeUTF(text);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Request 1013 carries the list and item ids of the attachment that reply 2012 just delivered.
     * It does not raise the busy flag.
     */
    private void sendIndex(int listId, int itemId) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1013);
            this.writeRequestId();
            this.out.writeInt(listId);
            this.out.writeInt(itemId);
            this.adapter.send();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void sendMessage(boolean flag, String first, String second, String third) {
        try {
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1017);
            this.writeRequestId();
            this.out.writeUTF(first);
            this.out.writeUTF(second);
            this.out.writeUTF(third);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads the profile in two messages. First comes a 1537 command of type 2 with syncTime,
     * whose failure is swallowed. Then request 1018 carries the stats. It does not raise the busy
     * flag.
     */
    public final void sendProfile(boolean flag, GameState profile) {
        try {
            this.sendCommand(profile.syncTime, 2);
            this.out = this.adapter.openMessage(4, 2067);
            this.out.writeInt(1018);
            this.writeRequestId();
            // A competition in state 2 is reset before its fields are written, so the values sent
            // are the ones after the reset.
            if (profile.competitionState == 2) {
                profile.resetCompetition();
            }
            // prepareStats runs before any stat is written, so the values below are the prepared
            // ones.
            profile.prepareStats();
            this.out.writeInt(profile.profileStamp);
            // Scores and the gained values are sent divided by 10 with integer division, so 1234
            // goes out as 123. The layout is twelve ints, seventeen longs, the progress count and
            // its entries.
            this.out.writeInt(profile.totalScore / 10);
            this.out.writeInt(profile.bestScore / 10);
            this.out.writeInt(profile.averageScore / 10);
            this.out.writeInt(profile.gamesPlayed);
            this.out.writeInt(profile.gamesWon);
            this.out.writeInt(profile.noteStreak);
            this.out.writeInt(profile.level);
            this.out.writeInt(profile.rank);
            this.out.writeInt(profile.competitionState);
            this.out.writeInt(profile.competitionId);
            this.out.writeInt(profile.experience);
            this.out.writeLong(profile.syncTime);
            this.out.writeLong(profile.vitalityGained / 10L);
            this.out.writeLong(profile.playTime);
            this.out.writeLong(profile.moraleGained / 10L);
            this.out.writeLong(profile.skillGained / 10L);
            this.out.writeLong(profile.notesHit);
            this.out.writeLong(profile.notesMissed);
            this.out.writeLong(profile.perfectNotes);
            this.out.writeLong(profile.goodNotes);
            this.out.writeLong(profile.badNotes);
            this.out.writeLong(profile.longestStreak);
            this.out.writeLong(profile.starPower);
            this.out.writeLong(profile.songsCompleted);
            this.out.writeLong(profile.accuracy);
            this.out.writeLong(profile.challengesWon);
            this.out.writeLong(profile.challengesLost);
            this.out.writeLong(profile.attacks);
            this.out.writeInt(profile.progress.length);
            for (int i = 0; i < profile.progress.length; ++i) {
                this.out.writeInt(profile.progress[i]);
            }

            this.adapter.send();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Message type 1, code 1541, carrying the byte 2 and the short 25. It raises the busy flag.
     */
    public final void sendHello() {
        try {
            this.out = this.adapter.openMessage(1, 1541);
            this.out.writeByte(2);
            this.out.writeShort(25);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends 1539 and then 1542. The first has its own catch, so its failure does not stop the
     * second. The second carries two shorts of 12 and raises the busy flag.
     */
    public final void sendSetup() {
        try {
            try {
                this.out = this.adapter.openMessage(1, 1539);
                this.out.writeByte(2);
                this.adapter.send();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.out = this.adapter.openMessage(1, 1542);
            this.out.writeByte(2);
            this.out.writeShort(12);
            this.out.writeShort(12);
            this.adapter.send();
            this.setDirty(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final Sprite getAvatarSprite() {
        return this.avatarSprite;
    }

    public final Sprite getPreviewSprite() {
        return this.previewSprite;
    }

    /**
     * Open request of type 1, code 1536, with one byte naming what to open. Failures are swallowed
     * and the busy flag is not touched.
     */
    private synchronized void sendOpen(int type) {
        try {
            this.adapter.openMessage(1, 1536).writeByte(type);
            this.adapter.send();
        } catch (Exception e) {
        }

    }

    /**
     * Command message of type 1, code 1537: a type byte and a long. Errors are swallowed.
     */
    private void sendCommand(long value, int type) {
        try {
            DataOutputStream message;
            (message = this.adapter.openMessage(1, 1537)).writeByte(type);
            message.writeLong(value);
            this.adapter.send();
        } catch (Exception e) {
        }

    }

    public final long getTimestamp(int index) {
        return this.timestamps[index];
    }

    /**
     * Sends commands 0 and 2 with value 0, then copies the profile stamp into timestamps[1]. Used
     * for message 8197 and for notice 1536 with code 17.
     */
    private void sendStartup() {
        this.sendCommand(0L, 0);
        this.sendCommand(0L, 2);
        this.timestamps[1] = this.game.gameState.profileStamp;
    }

    /**
     * Returns protocolLimit, which is -1 until reply 2010 arrives and again after resetSession.
     */
    public final int getCurrentIndex() {
        return this.protocolLimit;
    }

    /**
     * The old sprite is released and the field nulled first. So a failed create leaves the field
     * null, and the exception goes to the caller.
     */
    public final void setPreviewSprite(byte[] data) {
        if (this.previewSprite != null) {
            this.previewSprite.release();
            this.previewSprite = null;
        }

        this.previewSprite = Sprite.create(data, 0x20);
        this.previewSprite.load();
    }

    // when the server asks for it, each request carries an id that its reply must echo
    private void writeRequestId() {
        // The id is recorded only after writeInt succeeds, so a failed write neither records the
        // id nor advances the counter. For example, after resetSession the first request writes 0
        // and stores key "0", and a 2320 reply echoing 0 matches and removes it.
        if ((this.protocolLimit & 1) > 0) {
            try {
                int requestId = this.nextRequestId;
                this.out.writeInt(requestId);
                String key = Integer.toString(requestId);
                this.pendingRequests.put(key, new Integer(requestId));
                ++this.nextRequestId;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Decodes one gzip member held in a single array and returns the inflated bytes. The output
     * size comes from the trailer, then blocks are decoded until the one flagged final. Bad
     * headers, sizes, blocks or references raise IOException. Input that ends early shows up as
     * ArrayIndexOutOfBoundsException, which handleMessage's catch also covers.
     */
    public static byte[] inflateGzip(byte[] compressed) throws IOException {
        // The cursor is static, so each call starts at byte 0 with no partly used byte. readBits,
        // decodeSymbol and readCodeLengths read and advance it, so they only work inside a running
        // call.
        bitCount = 0;
        currentByte = 0;
        inputPos = 0;

        // GZIP magic and deflate method
        if (readBits(compressed, 16) != 0x8b1f || readBits(compressed, 8) != 8) { // no magic no deflate
            throw new IOException("Invalid GZIP format");
        }

        // readBits takes the low byte first, so the magic bytes 1f 8b read as 0x8b1f.
        int flags = readBits(compressed, 8);  // flags
        // Moving inputPos directly is valid only while bitCount is 0. Every header read so far is
        // a whole number of bytes, so that holds here.
        inputPos += 6; // skip MTIME, XFL, OS

        // Skip extra data if flag set
        if ((flags & 4) != 0) { // FEXTRA
            // The FEXTRA length is little-endian, so the bytes 05 00 skip five bytes.
            int extraLen = readBits(compressed, 16);
            inputPos += extraLen;
        }

        // Skip filename if flag set
        if ((flags & 8) != 0) { // FNAME
            // Scans past the zero byte that ends the name.
            while (compressed[inputPos++] != 0)
                ;
        }

        // Skip comment if flag set
        if ((flags & 16) != 0) { // FCOMMENT
            while (compressed[inputPos++] != 0)
                ;
        }

        // Skip header CRC16 if flag set
        if ((flags & 2) != 0) { // FHCRC
            inputPos += 2;
        }

        // the last 4 bytes hold the uncompressed size

        int headerOffset = inputPos;
        // The size trailer is read first so the output array can be allocated once. Decoding then
        // resumes from the saved header end.
        inputPos = compressed.length - 4;

        // Get the unzipped data length from last 4 bytes
        int uncompressedLen = readBits(compressed, 16) | readBits(compressed, 16) << 16;
        // deflate cannot expand its input by more than 1032 times
        if (uncompressedLen < 0 || uncompressedLen > (long) compressed.length * 1032L) {
            throw new IOException("Invalid GZIP size");
        }
        byte[] uncompFile = new byte[uncompressedLen];

        int outPos = 0;
        inputPos = headerOffset;

        int finalBlock = 0;

        do {
            // Each block starts with the final-block bit and a 2-bit type, read least significant
            // bit first.
            finalBlock = readBits(compressed, 1);
            int blockType = readBits(compressed, 2);

            if (blockType == 0) { // 00 = no compression
                // Clearing bitCount drops the rest of the current byte, so the length fields start
                // on the next byte boundary.
                bitCount = 0; // force new byte read

                int length = readBits(compressed, 16);
                readBits(compressed, 16); // skip complement of length

                if (length > uncompFile.length - outPos || length > compressed.length - inputPos) {
                    throw new IOException("Invalid GZIP block");
                }

                // perform faster block copy
                System.arraycopy(compressed, inputPos, uncompFile, outPos, length);
                inputPos += length;
                outPos += length;
                // In a do-while, continue jumps to the finalBlock test, so a stored final block
                // ends decoding.
                continue;
            }

            int[] litLenTree;
            int[] distTree;

            if (blockType == 0x02) { // 10 = compressed trees
                // Dynamic block header: 257 to 288 literal/length codes, 1 to 32 distance codes
                // and 4 to 19 code-length codes. Their 3-bit lengths arrive in codeLengthOrder,
                // and positions not sent stay 0.
                int hlit = readBits(compressed, 5) + 257;
                int hdist = readBits(compressed, 5) + 1;
                int hclen = readBits(compressed, 4) + 4;

                byte[] codeTree = new byte[19];
                for (int i = 0; i < hclen; i++) {
                    codeTree[codeLengthOrder[i]] = (byte) readBits(compressed, 3);
                }

                // Tree for the code-length alphabet 0 to 18. It decodes the literal/length lengths
                // and then, separately, the distance lengths.
                int[] codeTreeLengths = buildHuffmanTable(codeTree, 18);
                byte[] litLenTreeLengths = readCodeLengths(compressed, codeTreeLengths, hlit);
                litLenTree = buildHuffmanTable(litLenTreeLengths, hlit - 1);

                byte[] distTreeLengths = readCodeLengths(compressed, codeTreeLengths, hdist);
                distTree = buildHuffmanTable(distTreeLengths, hdist - 1);
            } else {
                // fixed Huffman codes
                byte[] table = new byte[288];
                // Fixed literal/length code lengths: 8 bits for 0 to 143, 9 for 144 to 255, 7 for
                // 256 to 279 and 8 for 280 to 287.
                for (int i = 0; i < 144; i++) {
                    table[i] = 8;
                }
                for (int i = 144; i < 256; i++) {
                    table[i] = 9;
                }
                for (int i = 256; i < 280; i++) {
                    table[i] = 7;
                }
                for (int i = 280; i < 288; i++) {
                    table[i] = 8;
                }
                litLenTree = buildHuffmanTable(table, 287);

                // All 32 fixed distance codes are 5 bits long.
                byte[] distTable = new byte[32];
                for (int i = 0; i < distTable.length; i++) {
                    distTable[i] = 5;
                }
                distTree = buildHuffmanTable(distTable, 31);
            }

            // Decodes symbols until end-of-block 256. Below 256 a symbol is a literal byte; above
            // it, a length code followed by a distance code.
            for (int symbol; (symbol = decodeSymbol(compressed, litLenTree)) != 256; ) {
                // not a literal byte: code > 256
                if (symbol > 256) {
                    symbol = symbol - 257; // index of the length code
                    if (symbol >= 29) {
                        throw new IOException("Invalid GZIP length code");
                    }

                    // For example, symbol 266 gives index 9: base 13 plus one extra bit, so length
                    // 13 or 14.
                    int length = lengthBase[symbol];
                    if (lengthExtraBits[symbol] > 0) {
                        length += readBits(compressed, lengthExtraBits[symbol]);
                    }

                    symbol = decodeSymbol(compressed, distTree);
                    if (symbol >= distBase.length) {
                        throw new IOException("Invalid GZIP distance code");
                    }

                    // For example, distance symbol 4 gives base 5 plus one extra bit, so 5 or 6
                    // bytes back.
                    int offset = distBase[symbol];
                    if (distExtraBits[symbol] > 0) {
                        offset += readBits(compressed, distExtraBits[symbol]);
                    }
                    // The reference must not reach before the start of the output, and the copy
                    // must fit in the space left.
                    if (offset > outPos || length > uncompFile.length - outPos) {
                        throw new IOException("Invalid GZIP back-reference");
                    }

                    // jump back in buffer and copy data to current position
                    symbol = outPos - offset;
                    // Copies an overlapping reference in doubling chunks. The source stays at
                    // outPos - offset, and the gap between outPos and the source equals offset
                    // each time, so each copy reads only bytes already written. For example, with
                    // offset 1 and length 5, copies of 1 and 2 leave length 2 with offset 4, and
                    // the final copy writes the last 2.
                    while (offset < length) {
                        System.arraycopy(uncompFile, symbol, uncompFile, outPos, offset);
                        outPos += offset;
                        length -= offset;
                        offset <<= 1;
                    }
                    System.arraycopy(uncompFile, symbol, uncompFile, outPos, length);
                    outPos += length;
                }
                else {
                    // A literal beyond the size from the trailer is rejected.
                    if (outPos >= uncompFile.length) {
                        throw new IOException("Invalid GZIP data length");
                    }
                    uncompFile[outPos++] = (byte) symbol;
                }
            }
        } while (finalBlock == 0);

        // If the blocks end before the trailer size is reached, the unwritten tail stays zero.
        return uncompFile;
    }


    /**
     * Reads k bits, least significant first; callers pass 1 to 16. bitCount counts the bits
     * already used from currentByte, with 0 meaning a fresh byte is needed. For example, with
     * bitCount 5 and k 6, the 3 remaining bits come from currentByte and the next byte supplies 3
     * more at shift 3. bitCount then becomes (5 + 6) & 7 = 3.
     */
    private static int readBits(byte[] input, int k) {
        int v;
        if (bitCount == 0) {
            currentByte = input[inputPos++] & 0xff;
            v = currentByte;
        } else {
            v = currentByte >> bitCount;
        }

        for (int i = 8 - bitCount; i < k; i += 8) {
            currentByte = input[inputPos++] & 0xff;
            v |= currentByte << i;
        }

        bitCount = (bitCount + k) & 7;
        return v & ((1 << k) - 1);
    }

    /**
     * Walks the tree from buildHuffmanTable one bit at a time, taking each byte's least
     * significant bit first. Bit 0 follows the left child index in the high 16 bits, bit 1 the
     * right child index in the low 16. Internal entries are non-negative and leaves have the top
     * bit set, so the loop stops at the first negative entry and returns its low 16 bits as the
     * symbol.
     */
    private static int decodeSymbol(byte[] input, int[] tree) {

        int n = tree[0];

        while (n >= 0) {
            if (bitCount == 0) {
                currentByte = input[inputPos++] & 0xff;
            }

            if ((currentByte & (1 << bitCount)) == 0) {
                n = tree[n >> 16];
            } else {
                n = tree[n & 0xffff];
            }
            bitCount = (bitCount + 1) & 7;
        }
        return n & 0xffff;
    }

    /**
     * Extra bits and base length for length indexes 0 to 28 (symbols 257 to 285). Index 28 is the
     * fixed length 258. Entries after 28 are never read, because larger indexes are rejected
     * first.
     */
    private static final int[] lengthExtraBits = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4,
            4, 4, 5, 5, 5, 5, 0, 99, 99};
    private static final int[] lengthBase = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
            67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    /**
     * Extra bits and base distance for the 30 distance codes. Base plus the extra-bit value gives
     * the distance, up to 24577 + 8191 = 32768.
     */
    private static final int[] distExtraBits = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
            10, 11, 11, 12, 12, 13, 13};
    private static final int[] distBase = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
            769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    // order in which the code length code lengths are stored
    private static final int[] codeLengthOrder = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * Bit cursor shared by inflateGzip and its helpers: the next input index, the byte being
     * consumed and how many of its bits are used.
     */
    private static int inputPos;
    private static int currentByte;
    private static int bitCount;

    /**
     * Reads n code lengths using the code-length tree. c holds the last length written so that
     * code 16 can repeat it.
     */
    private static byte[] readCodeLengths(byte[] buf, int[] tree,
                                          int n) {
        byte[] lens = new byte[n];

        for (int i = 0, c = 0; i < n; ) {
            int code = decodeSymbol(buf, tree);

            if (code < 16) { // 0-15 -> 0-15
                lens[i++] = (byte) (c = code);
            } else {
                // 16 repeats the previous length, 17 and 18 repeat zero
                int repeat;
                // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18
                // writes 11 to 138 zeros. For example, previous length 8 with the 2 extra bits 01
                // gives four 8s.
                if (code == 16) {
                    repeat = 3 + readBits(buf, 2);
                    code = c;
                } else if (code == 17) {
                    repeat = 3 + readBits(buf, 3);
                    code = 0;
                } else {
                    repeat = 11 + readBits(buf, 7);
                    code = 0;
                }
                // A run longer than the slots left runs off the array and throws
                // ArrayIndexOutOfBoundsException.
                while (repeat-- > 0) {
                    lens[i++] = (byte) code;
                }
                c = code;  // the repeated length becomes the previous one
            }
        }
        return lens;
    }

    /**
     * Builds a canonical Huffman tree from code lengths for symbols 0 to max, stored in one int
     * array. Node 0 is the root, and entries hold child indexes or leaves. Codes of each length
     * are handed out in symbol order, so lengths 1, 2, 2 for A, B, C give A = 0, B = 10, C = 11.
     */
    private static int[] buildHuffmanTable(byte[] lens, int max) {

        // count of symbol lengths (max. 15)
        int[] lengths = new int[1 + 16];
        int i;
        // Counts how many symbols use each code length.
        for (i = 0; i < lens.length; i++) {
            ++lengths[lens[i]];
        }

        // list of smallest code for each length
        int code = 0;
        // Zero-length symbols get no code, so their count must not shift the later codes.
        lengths[0] = 0; // length = 0: not used
        int[] codes = new int[1 + 16];

        // The first code of each length is the previous length's first code plus its count,
        // shifted left one. For A, B, C above: codes[1] = 0 and codes[2] = (0 + 1) << 1 = 2,
        // binary 10.
        for (i = 1; i <= 16; i++) {
            code += lengths[i - 1];
            code <<= 1; // starting code for next length
            codes[i] = code;
        }

        // each node: left child index in the high 16 bits, right child in the low 16 bits
        int[] tree = new int[(max << 1) + 16];
        // New nodes are numbered from 1. Index 0 can mark a missing child because the root is
        // never a child.
        int treeIndex = 1;

        for (i = 0; i <= max; i++) {
            int len;
            if ((len = lens[i]) != 0) {
                // Takes the next free code of this length, so symbols of equal length get
                // consecutive codes.
                code = codes[len]++;
                int n = 0;
                // Walks the code from its most significant bit, creating nodes as needed, in the
                // same order decodeSymbol reads bits from the stream.
                for (int j = len - 1; j >= 0; j--) {
                    if ((code & (1 << j)) == 0) {
                        // left = 0
                        int m;
                        if ((m = tree[n] >> 16) == 0) {
                            tree[n] |= treeIndex << 16;
                            n = treeIndex++; // create new LEFT
                        } else {
                            n = m;
                        }
                    } else {
                        // right = 1
                        int m;
                        if ((m = tree[n] & 0xffff) == 0) {
                            tree[n] |= treeIndex;
                            n = treeIndex++; // create new RIGHT
                        } else {
                            n = m;
                        }
                    }
                }
                // The final node becomes a leaf. The top bit makes it negative, so decodeSymbol
                // stops there.
                tree[n] = 0x80000000 | i; // leaf: symbol with the top bit set
            }
        }
        return tree;
    }
}
