import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The online hub (GameCanvas.online): owns the server client (ByteUtil) and its connection,
 * keeps the user name, the four downloaded-guitar slots, the lists the server sends (guitars,
 * songs, messages, tournaments) and the hub screens and popups shown in state 207.
 * Records: "online-user" (user name), "online-guitars" (the slots' ids and names),
 * "GH3BSP-guitar-N" (the gzip Sprite blob of slot N), "online-file-ID" (downloaded files).
 */
final class ResourceLoader {

    /** Hub screens. 7, 8, 9 and 13 are the numbers the client shows by itself. */
    private static final int MAIN = 0;
    private static final int MESSAGES = 1;
    private static final int MESSAGE = 2;
    private static final int PROFILE = 7;
    private static final int MY_GUITARS = 8;
    private static final int GUITAR_SHOP = 9;
    private static final int TOURNAMENT = 10;
    private static final int HIGH_SCORES = 11;
    private static final int SONGS = 13;

    private static final String[] MAIN_ITEMS = {"MESSAGES", "GUITAR SHOP", "SONGS", "TOURNAMENTS", "MY GUITARS", "HIGH SCORES", "PROFILE"};
    /** Tournament lists the server keeps (list types 0..2), fetched a page at a time. */
    private static final int TOURNAMENT_TYPES = 3;
    /**
     * Tournament rows asked for per request.
     */
    private static final int PAGE = 10;
    /** What the server is asked to send a downloaded guitar or song to. */
    private static final String HANDSET = "Handset";

    private final Game game;
    private final ByteUtil client;
    private final Connection task;

    /** Cleared when online play is cancelled (state 202); the hub itself keeps nothing in them. */
    Object pendingData;
    Object pendingReply;

    private String userName;
    int accountId = -1;

    /** Downloaded guitars, slot N = guitar 20 + N: page text, label, record present, server id. */
    String[] guitarNames = new String[4];
    String[] customTitles = new String[4];
    boolean[] customPresent = new boolean[4];
    private String[] slotIds = new String[4];
    /** Texts of downloaded entries of the skill screen (negative ids); nothing online fills it yet. */
    String[] hints = new String[0];

    int currentScreen;
    int returnScreen;
    int listScreen;
    private int selection;
    private int top;
    /** The main-menu entry chosen last; going back lands on it. */
    private int mainSelection;

    int downloadIndex;
    int[] guitarIds = new int[0];
    String[] guitarModels = new String[0];
    String[] guitarOwnerNames = new String[0];
    String[] guitarStatus = new String[0];
    String[] guitarOwnerIds = new String[0];
    byte[][] guitarImages = new byte[0][];
    byte[][] guitarData = new byte[0][];
    String lastStatus;

    int[] songIds = new int[0];
    String[] songArtists = new String[0];
    String[] songStatus = new String[0];

    private Vector messages = new Vector();
    private int messageList;
    private Message openMessage;

    Vector tournamentLists;
    private int tournamentType;
    private boolean tournamentMore;
    private boolean scoresAroundMe;

    /** Per main-menu entry 0..3: new and total items, as the server counts them. */
    private int[] indexNew = new int[4];
    private int[] indexTotal = new int[4];

    AlertBox popup;
    AlertBox challengeBox;

    private int leftKey = -1;
    private int rightKey = -1;

    ResourceLoader(MIDlet owner, Game game) {
        this.game = game;
        client = new ByteUtil(owner, game);
        task = Connection.created;
    }

    /** At boot: the stored user name and guitar slots. */
    void start() {
        byte[] name = GameCanvas.readRecord("online-user");
        if (name != null) {
            // Read with the platform default encoding, the same one setUserName writes with.
            userName = new String(name);
        }
        byte[] slots = GameCanvas.readRecord("online-guitars");
        if (slots != null) {
            try {
                // Layout per slot: a present flag, then id, label and page text only when the flag
                // is set. This must match the writer in saveGuitar. Reading stops where it fails.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(slots));
                for (int i = 0; i < 4; ++i) {
                    customPresent[i] = in.readBoolean();
                    if (customPresent[i]) {
                        slotIds[i] = in.readUTF();
                        customTitles[i] = in.readUTF();
                        guitarNames[i] = in.readUTF();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    ByteUtil getClient() {
        return client;
    }

    /** Received messages wait here until the game thread runs them. */
    Connection getTask() {
        return task;
    }

    /** State 203: drives the connection attempts. */
    void poll() {
        client.update();
    }

    /** Entering state 207: a new worker session and a fresh hub. */
    void reset() {
        currentScreen = MAIN;
        selection = 0;
        mainSelection = 0;
        top = 0;
        popup = null;
        challengeBox = null;
        leftKey = rightKey = -1;
        messages = new Vector();
        openMessage = null;
        // There is one list per tournament type, so elementAt(type) works for every type from 0 to
        // 2.
        tournamentLists = new Vector();
        for (int i = 0; i < TOURNAMENT_TYPES; ++i) {
            tournamentLists.addElement(new Vector());
        }
        clearIndex();
        client.resetSession(true);
    }

    /** Uploads the career. */
    void send(GameState state) {
        client.sendProfile(true, state);
    }

    String getUserName() {
        return userName;
    }

    void setUserName(String name) {
        userName = name;
        GameCanvas.writeRecord("online-user", name.getBytes());
    }

    // ---------------------------------------------------------------------------------------
    // What the client asks of the hub

    void showScreen(int screen, int selected, boolean fromTop, boolean unused) {
        // A screen change closes a non-modal popup; a modal one stays open.
        if (popup != null && !popup.isModal()) {
            popup = null;
        }
        if (screen != currentScreen || fromTop) {
            top = 0;
        }
        currentScreen = screen;
        selection = selected;
    }

    void showInfo(String title, String body) {
        popup = new AlertBox(game, 3, 1, title, body, 17, 2, 0, -1, true);
    }

    void showMessage(String title, String text, int kind) {
        popup = new AlertBox(game, kind, 1, title, text, 17, 2, 0, -1, true);
    }

    void clearIndex() {
        for (int i = 0; i < 4; ++i) {
            indexNew[i] = 0;
            indexTotal[i] = 0;
        }
    }

    void setIndexEntry(int i, int fresh, int total) {
        indexNew[i] = fresh;
        indexTotal[i] = total;
    }

    void setMessages(Vector list, int listId) {
        messages = list;
        messageList = listId;
        showScreen(MESSAGES, 0, true, false);
    }

    Message findMessage(int listId, int itemId) {
        // Only items of the list currently held can be found. Ids are parsed from their text, so a
        // non-numeric id throws NumberFormatException.
        if (listId != messageList) {
            return null;
        }
        for (int i = 0; i < messages.size(); ++i) {
            Message m = (Message) messages.elementAt(i);
            if (Integer.parseInt(m.getId()) == itemId) {
                return m;
            }
        }
        return null;
    }

    void updateMessageTitle(int itemId, int listId, String title) {
        Message m = findMessage(listId, itemId);
        if (m != null) {
            m.setSubject(title);
        }
    }

    void refreshMessages() {
        // Keeps the selection inside a list that got shorter; an empty list selects 0.
        if (selection >= messages.size()) {
            selection = Math.max(0, messages.size() - 1);
        }
    }

    void markMessageHandled(int listId, int itemId) {
        // Once the status is DONE, hasAttachment is false, so the attachment can no longer be
        // opened.
        findMessage(listId, itemId).setStatus("DONE");
    }

    /** Puts the message in front: its page stays open and its row selected. */
    void refreshMessage(int itemId) {
        Message m = findMessage(messageList, itemId);
        openMessage = m;
        selection = messages.indexOf(m);
    }

    ResourceLoader getView() {
        return this;
    }

    /** Scrolls the list so that the row at pixel y of the list is the first one shown. */
    void scrollTo(boolean animate, int x, int y) {
        // The row is clamped to 0..rowCount() - 1, and an empty list gives 0. With 16 px rows, y =
        // 50 makes row 3 the top one.
        top = Math.max(0, Math.min(y / rowHeight(), rowCount() - 1));
    }

    /** A downloaded guitar (gzip Sprite blob) goes to its own slot, or to a free one. */
    boolean saveGuitar(String id, String model, String ownerName, byte[] gz) {
        try {
            // The blob is inflated only as a check; the gzip form is what gets stored. A blob that
            // does not unpack is refused before any slot changes.
            ByteUtil.inflateGzip(gz);
        } catch (Exception e) {
            return false;
        }
        int slot = -1;
        // A slot already holding this id is replaced (the last match wins). Otherwise the first
        // free slot is used. When four other guitars fill the slots, nothing is written.
        for (int i = 0; i < 4; ++i) {
            if (customPresent[i] && id.equals(slotIds[i])) {
                slot = i;
            }
        }
        for (int i = 0; i < 4 && slot < 0; ++i) {
            if (!customPresent[i]) {
                slot = i;
            }
        }
        if (slot < 0) {
            return false;
        }
        GameCanvas.writeRecord("GH3BSP-guitar-" + slot, gz);
        slotIds[slot] = id;
        customTitles[slot] = model;
        guitarNames[slot] = model + " (" + ownerName + ")";
        customPresent[slot] = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The whole slot table is rewritten in the layout that start() reads.
            for (int i = 0; i < 4; ++i) {
                out.writeBoolean(customPresent[i]);
                if (customPresent[i]) {
                    out.writeUTF(slotIds[i]);
                    out.writeUTF(customTitles[i]);
                    out.writeUTF(guitarNames[i]);
                }
            }
        } catch (IOException e) {
        }
        GameCanvas.writeRecord("online-guitars", bytes.toByteArray());
        if (game.gameState != null) {
            // Slot N is guitar 20 + N, the same numbering PlayScreen uses to load it.
            game.gameState.unlockState[20 + slot] = 1;
            game.saveProfile();
        }
        return true;
    }

    /** A downloaded file (message attachment or song): its name and both parts in one record. */
    boolean saveFile(String id, String name, byte[] first, byte[] second) {
        // Record layout: name as UTF, then each part as an int length followed by its bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name);
            out.writeInt(first.length);
            out.write(first);
            out.writeInt(second.length);
            out.write(second);
        } catch (IOException e) {
            return false;
        }
        GameCanvas.writeRecord("online-file-" + id, bytes.toByteArray());
        // Success means the record reads back after the write.
        return GameCanvas.readRecord("online-file-" + id) != null;
    }

    void showTournament(int listType, boolean more) {
        Vector list = (Vector) tournamentLists.elementAt(listType);
        // The first empty place left by requestTournament marks where the reply ended. If 7 rows
        // came for a page of 10 starting at row 10, the list is cut to 17.
        int filled = list.indexOf(null);
        if (filled >= 0) {
            list.setSize(filled);
        }
        tournamentType = listType;
        tournamentMore = more;
        if (currentScreen != TOURNAMENT) {
            showScreen(TOURNAMENT, 0, true, false);
        }
    }

    /** The server sent the guitar elsewhere, or refused it: its answer shows. */
    void onGuitarSent(String id) {
        showInfo("GUITAR " + id, guitarStatus[downloadIndex]);
    }

    void onSongSent(String id) {
        showInfo("SONG " + id, lastStatus);
    }

    // ---------------------------------------------------------------------------------------
    // State 207

    void update(int ms) {
        client.update();
        accountId = (int) client.getTimestamp(0);
        int keys = game.keysPressed;
        AlertBox box = activeBox();
        // An active box takes the keys. With no box, keys are dropped while client.isDirty()
        // holds.
        if (box != null) {
            box.handleKeys(keys);
        } else if (!client.isDirty() && keys != 0) {
            handleKeys(keys);
        }
        box = activeBox();
        // The message and profile screens get left soft key 0, other screens 1; a box sets its
        // own. setSoftKeys is called only when a key changes.
        int left = box != null ? box.getSoftKey() : currentScreen == MESSAGE || currentScreen == PROFILE ? 0 : 1;
        int right = box != null ? 0 : 3;
        if (left != leftKey || right != rightKey) {
            leftKey = left;
            rightKey = right;
            game.setSoftKeys(left, right);
        }
    }

    private AlertBox activeBox() {
        // The popup comes before the challenge box when both are active.
        if (popup != null && popup.isActive()) {
            return popup;
        }
        if (challengeBox != null && challengeBox.isActive()) {
            return challengeBox;
        }
        return null;
    }

    private void handleKeys(int keys) {
        int count = rowCount();
        if ((keys & 0x40000) != 0) {
            back();
        } else if ((keys & 0x2004) != 0 && selection > 0) {
            select(selection - 1);
        } else if ((keys & 0x8100) != 0 && selection < count - 1) {
            select(selection + 1);
        } else if ((keys & 0x8100) != 0 && currentScreen == TOURNAMENT && tournamentMore) {
            requestTournament(tournamentType, count);
        } else if ((keys & 0x14050) != 0 && currentScreen == TOURNAMENT) {
            // Left steps back one type modulo 3, so type 0 goes to 2; right steps forward.
            int step = (keys & 0x10010) != 0 ? TOURNAMENT_TYPES - 1 : 1;
            requestTournament((tournamentType + step) % TOURNAMENT_TYPES, 0);
        } else if ((keys & 0x14050) != 0 && currentScreen == HIGH_SCORES) {
            requestScores(!scoresAroundMe);
        } else if ((keys & 0x21020) != 0) {
            choose();
        }
    }

    private void back() {
        if (currentScreen == MAIN) {
            game.changeState(202);
        } else if (currentScreen == MESSAGE) {
            // Going back from a message selects its row again.
            showScreen(MESSAGES, messages.indexOf(openMessage), false, false);
        } else {
            showScreen(MAIN, mainSelection, true, false);
        }
    }

    /** Moves the selection; on a guitar list the preview of the new row is shown or fetched. */
    private void select(int row) {
        selection = row;
        int visible = visibleRows();
        // Scrolls just enough to keep the selected row in view. With 5 visible rows and top 0,
        // selecting row 5 makes top 1.
        if (selection < top) {
            top = selection;
        } else if (selection >= top + visible) {
            top = selection - visible + 1;
        }
        if (currentScreen == MY_GUITARS || currentScreen == GUITAR_SHOP) {
            downloadIndex = row;
            // A cached image is shown at once; otherwise it is asked for.
            if (guitarImages[row] != null) {
                client.setPreviewSprite(guitarImages[row]);
            } else {
                client.sendPurchase(true, guitarIds[row], guitarOwnerIds[row]);
            }
        }
    }

    /** Select on the current row. */
    private void choose() {
        if (currentScreen == MAIN) {
            mainSelection = selection;
            // The cases follow the order of MAIN_ITEMS, and the default case is PROFILE.
            switch (selection) {
                case 0:
                    client.sendRecordQuery(true, 0, 0);
                    break;
                case 1:
                    client.sendRefresh(true);
                    break;
                case 2:
                    client.sendClose(true);
                    break;
                case 3:
                    requestTournament(0, 0);
                    break;
                case 4:
                    client.sendLogout(true);
                    break;
                case 5:
                    requestScores(false);
                    break;
                default:
                    client.requestSync(true);
                    break;
            }
        } else if (currentScreen == MESSAGES && messages.size() > 0) {
            openMessage = (Message) messages.elementAt(selection);
            showScreen(MESSAGE, 0, true, false);
        } else if (currentScreen == MESSAGE && hasAttachment(openMessage)) {
            client.sendNote(true, messageList, Integer.parseInt(openMessage.getId()), openMessage.getAttachment());
        } else if ((currentScreen == MY_GUITARS || currentScreen == GUITAR_SHOP) && guitarIds.length > 0) {
            downloadIndex = selection;
            client.sendText(true, guitarIds[selection], HANDSET);
        } else if (currentScreen == SONGS && songIds.length > 0) {
            downloadIndex = selection;
            client.sendDelete(true, songIds[selection], HANDSET);
        }
    }

    private static boolean hasAttachment(Message m) {
        // 0x15 is flags 1, 4 and 16: a data patch, a file or a competition task.
        return (m.getFlags() & 0x15) != 0 && !"DONE".equals(m.getStatus());
    }

    /** Asks for a page of tournament list type from row start; the list is sized to take it. */
    private void requestTournament(int type, int start) {
        Vector list = (Vector) tournamentLists.elementAt(type);
        // Starting at 0 drops the old rows. setSize pads with nulls, and rowCount stops at those
        // empty places. With start 10 the list becomes 20 long, and rows 10 to 19 stay null until
        // they are filled.
        if (start == 0) {
            list.removeAllElements();
        }
        list.setSize(start + PAGE);
        tournamentType = type;
        client.sendItemFlags(true, type, start, PAGE, false);
    }

    /** High scores of table 2: the top 25, or the 12 around the player with the player's rank. */
    private void requestScores(boolean aroundMe) {
        scoresAroundMe = aroundMe;
        returnScreen = HIGH_SCORES;
        if (aroundMe) {
            client.sendSetup();
        } else {
            client.sendHello();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Drawing

    private int rowHeight() {
        return Game.getFontMetric(1) + 4;
    }

    private int listTop() {
        return Game.getFontMetric(2) + 14;
    }

    /** Rows that fit: guitar lists keep the lower half of the screen for the preview. */
    private int visibleRows() {
        // Guitar lists stop halfway down the screen, other lists 24 px above the bottom. At least
        // one row always counts as visible.
        int bottom = currentScreen == MY_GUITARS || currentScreen == GUITAR_SHOP ? GameCanvas.screenHeight >> 1 : GameCanvas.screenHeight - 24;
        return Math.max(1, (bottom - listTop()) / rowHeight());
    }

    private int rowCount() {
        switch (currentScreen) {
            case MAIN:
                return MAIN_ITEMS.length;
            case MESSAGES:
                return messages.size();
            case MY_GUITARS:
            case GUITAR_SHOP:
                return guitarIds.length;
            case SONGS:
                return songIds.length;
            case TOURNAMENT:
                // While a page is asked for, the list holds empty places for it.
                Vector list = (Vector) tournamentLists.elementAt(tournamentType);
                return list.indexOf(null) >= 0 ? list.indexOf(null) : list.size();
            case HIGH_SCORES:
                return client.songs.size();
            default:
                return 0;
        }
    }

    private String title() {
        switch (currentScreen) {
            case MESSAGES:
                return "MESSAGES";
            case MESSAGE:
                return openMessage.getSubject();
            case PROFILE:
                return "PROFILE";
            case MY_GUITARS:
                return "MY GUITARS";
            case GUITAR_SHOP:
                return "GUITAR SHOP";
            case TOURNAMENT:
                // A tournament is titled by the subject of its first entry.
                return rowCount() == 0 ? "TOURNAMENT" : ((Message) ((Vector) tournamentLists.elementAt(tournamentType)).elementAt(0)).getSubject();
            case HIGH_SCORES:
                return scoresAroundMe ? "YOUR RANK " + client.highScoreRank : "HIGH SCORES";
            case SONGS:
                return "SONGS";
            default:
                return userName == null ? "ONLINE" : userName;
        }
    }

    /** Label and value of a list row. */
    private String[] row(int i) {
        switch (currentScreen) {
            case MAIN:
                // Only entries 0 to 3 with a nonzero total show counts, as new/total, for example
                // 2/5.
                return new String[] {MAIN_ITEMS[i], i < 4 && indexTotal[i] > 0 ? indexNew[i] + "/" + indexTotal[i] : ""};
            case MESSAGES:
                Message m = (Message) messages.elementAt(i);
                return new String[] {m.getSubject(), m.getStatus()};
            case MY_GUITARS:
            case GUITAR_SHOP:
                return new String[] {guitarModels[i], status(guitarStatus[i])};
            case SONGS:
                return new String[] {songArtists[i], status(songStatus[i])};
            case TOURNAMENT:
                Message entry = (Message) ((Vector) tournamentLists.elementAt(tournamentType)).elementAt(i);
                return new String[] {entry.getId() + ". " + entry.getSender(), entry.getStatus()};
            default:
                Object[] score = (Object[]) client.songs.elementAt(i);
                return new String[] {score[0].toString(), score[1].toString()};
        }
    }

    /** A status as the server words it; what went to this handset reads ON HANDSET. */
    private static String status(String status) {
        return HANDSET.equals(status) ? "ON HANDSET" : status;
    }

    /** State 207: the current screen, then the open popup over it. */
    void paint(Graphics g) {
        int width = GameCanvas.screenWidth;
        g.setClip(0, 0, width, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, width, GameCanvas.screenHeight);
        Game.selectFont(2);
        game.applyFontStyle(0);
        Game.drawStyledText(g, title(), width >> 1, 5, Graphics.TOP | Graphics.HCENTER, false);
        Game.selectFont(1);
        int y = listTop();
        int count = rowCount();
        for (int i = top; i < count && i < top + visibleRows(); ++i) {
            String[] cells = row(i);
            game.applyFontStyle(i == selection ? 1 : 0);
            Game.drawStyledText(g, cells[0], 10, y, Graphics.TOP | Graphics.LEFT, false);
            Game.drawStyledText(g, cells[1], width - 10, y, Graphics.TOP | Graphics.RIGHT, false);
            y += rowHeight();
        }
        game.applyFontStyle(0);
        if (currentScreen == MESSAGE) {
            String text = "FROM " + openMessage.getSender() + "|" + openMessage.getStatus();
            if (hasAttachment(openMessage)) {
                // When several flags are set, 16 wins over 4, and 4 wins over 1.
                text = text + "|SELECT TO OPEN " + ((openMessage.getFlags() & 16) != 0 ? "THE COMPETITION" : (openMessage.getFlags() & 4) != 0 ? "THE FILE" : "THE UPDATE");
            }
            Game.drawTextWidth(g, text, 10, y, width - 20, Graphics.TOP | Graphics.LEFT, false);
        } else if (currentScreen == PROFILE) {
            Game.drawTextWidth(g, userName + "|ACCOUNT " + accountId, 10, y, width - 20, Graphics.TOP | Graphics.LEFT, false);
            // Downloaded pictures are drawn on their own pivot, so the point is the centre of the space left.
            if (client.getAvatarSprite() != null) {
                client.getAvatarSprite().draw(g, width >> 1, (y + 2 * rowHeight() + GameCanvas.screenHeight - 24) >> 1, 0);
            }
        } else if ((currentScreen == MY_GUITARS || currentScreen == GUITAR_SHOP) && count > 0) {
            int previewTop = GameCanvas.screenHeight >> 1;
            Game.drawStyledText(g, guitarOwnerNames[selection], width >> 1, previewTop, Graphics.TOP | Graphics.HCENTER, false);
            if (client.getPreviewSprite() != null && guitarImages[selection] != null) {
                // The preview is drawn only when the selected row's image is cached, so no other
                // row's sprite appears while a new one is being fetched. It is centred between the
                // owner line and 24 px above the bottom.
                client.getPreviewSprite().draw(g, width >> 1, (previewTop + rowHeight() + GameCanvas.screenHeight - 24) >> 1, 0);
            }
        }
        AlertBox box = activeBox();
        if (box != null) {
            box.paint(g);
        }
    }
}
