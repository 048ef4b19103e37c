import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One career: the clock and the nights, money and the bank loan, the three stats, the band rows
 * (slots), owned and visited buildings, the record-label quest and contract, the tutorial script and
 * its notices, the ten goals with level and rank, the guitars, and what the online hub uploads.
 * toBytes/fromBytes keep it in the record store; fromBytes runs before texts and tables exist, so
 * the text-made fields are filled by loadScript, which the resume calls.
 */
public final class GameState {

    /** Text ids this class shows (goal titles and descriptions, ratings, ranks, band members). */
    private static final int TEXT_GOAL_REACHED = 910;
    private static final int TEXT_MEMBER_JOINS = 911;
    private static final int TEXT_AREA_OPEN = 912;
    private static final int TEXT_GOAL_TITLE = 920;
    private static final int TEXT_GOAL_DESCRIPTION = 930;
    private static final int TEXT_RATING = 940;
    private static final int TEXT_RANK = 945;
    private static final int TEXT_MEMBER = 950;

    /**
     * Written first by toBytes. fromBytes returns null for any other value, so raising this when
     * the stored layout changes makes older saves fail to load rather than be misread.
     */
    private static final int VERSION = 1;
    static final int GOALS = 10;
    static final int RANKS = 5;
    static final int STAT_MAX = 1000;
    static final int START_MONEY = 2000;
    /** The bank loan every career starts with. */
    static final int START_LOAN = 2000;
    /** A debt above this after the interest of a period loses the career. */
    static final int LOAN_LIMIT = 10000;
    static final int DAY_START = 8;
    static final int DAY_END = 24;
    /** Value of a registerVisit made on entering the map; every other id is an activity. */
    private static final int VISIT_MAP = 17;
    private static final int VISIT_VENUE = 4;
    /** A script trigger above this is a registerAction id plus this value. */
    private static final int ACTION_TRIGGER = 100;
    private static final int NOTICE_QUESTION = 4;

    /**
     * This is static, so every GameState shares it; loadScript refills it from the texts.
     */
    static String[] rankNames = new String[RANKS];

    /** The character: index into Game.playerNames, 0/1 also picks the sprite sets of two scenes. */
    int variant;

    int hour;
    int minute;
    /** Nights slept since the start. */
    int day;
    /** Nights slept in the current period; the caller ends the period once it passes 3. */
    int phase;
    /** Fans won at the ends of periods. */
    int fans;
    boolean dayOver;
    boolean eventPending;
    boolean eventActive;
    boolean lost;
    boolean won;

    int money;
    int debt;

    /** 0 vitality (labels 280/249), 1 skill (282/251), 2 morale (281/250), each 0..1000. */
    private int[] stats;
    /** Tenths of all the vitality, morale and skill gained (screen 530, the server profile). */
    long vitalityGained;
    long moraleGained;
    long skillGained;
    /** Records released. */
    int recordsReleased;

    /** Building the player stands at; updateFocus moves it. */
    int location;
    /** 0..4: map regions open (setViewOrigin) and cells of the area map. */
    int unlockedAreas;
    int speed;
    int pose;
    boolean routeLocked;
    boolean mapOverlay;
    boolean travelOverlay;
    boolean selectOverlay;
    boolean isTalking;
    boolean isWorking;
    boolean isResting;
    boolean purchaseEnabled;
    boolean serviceEnabled;
    private boolean[] owned;
    private boolean[] visited;

    /**
     * Five band rows: [0] member number + 1 (0 = empty), [1] level, [2] demo, [3] master,
     * [6] records released; [4] and [5] unused.
     */
    int[][] slots;
    int[] selections;

    /** 0 demo too weak, 1 demo sent, 3 refused, 4 offer declined, 5 contract. */
    int status;
    boolean questActive;
    int questBuilding;
    /** 0 no answer yet, -1 / -2 refused (far / close), n > 0 offers. Set by the next night. */
    int questResult;
    /** Venue the player keeps going back to: upgradeState[0] days in a row there, [1] last day. */
    int upgradingBuilding;
    int[] upgradeState;

    int targetIndex;
    /** 1 once the player has been to targetIndex since it was set. */
    int targetState;
    String headline;
    String summary;

    int scriptIndex;
    private int scriptPos;
    private short[] script;
    private boolean tips;
    private int hintsSeen;
    private Vector notices;
    int noticeType;
    private int noticeText;
    private int noticeExtra;

    /** For each goal, the level it was reached as (0 = not yet). */
    int[] progress;
    String[] titles;
    String[] descriptions;
    /** Goals reached. */
    int level;
    /** 1..RANKS, from score. */
    int rank;
    int score;

    int guitarIndex;
    /** Per guitar: -1 locked, 0 buyable, 1 owned; 0..19 built in, 20..23 downloaded. */
    int[] unlockState;

    String onlineTitle;
    String onlineText;
    int onlineEventIndex;
    /** 0 none, 1 running, 2 reached, 3 could not start. */
    int competitionState;
    int competitionId;
    private int competitionTarget;
    private int competitionBase;
    int profileStamp;
    long syncTime;
    int requestCount;

    int totalScore;
    int bestScore;
    int averageScore;
    int gamesPlayed;
    int gamesWon;
    int noteStreak;
    int experience;
    int playTime;
    int notesHit;
    int notesMissed;
    int perfectNotes;
    int goodNotes;
    int badNotes;
    int longestStreak;
    int starPower;
    int songsCompleted;
    int accuracy;
    int challengesWon;
    int challengesLost;
    int attacks;

    /** A new career for character 0 or 1. Needs the tables, the script and the texts. */
    GameState(int character) {
        variant = character;
        reset();
    }

    private GameState() {
    }

    /** Everything back to a new career of the same character. */
    void reset() {
        hour = DAY_START;
        minute = 0;
        day = 0;
        phase = 0;
        fans = 0;
        dayOver = eventPending = eventActive = lost = won = false;
        money = START_MONEY;
        debt = START_LOAN;
        stats = new int[] {100, 100, 100};
        vitalityGained = moraleGained = skillGained = 0;
        recordsReleased = 0;
        location = 0;
        unlockedAreas = 0;
        speed = 2;
        pose = 0;
        routeLocked = false;
        purchaseEnabled = serviceEnabled = true;
        // Sized by the building table. Building 0 starts owned and visited, and goal 6 only looks
        // at buildings from 1 on, so the starting building does not count toward it.
        owned = new boolean[Game.buildingTable.length];
        owned[0] = true;
        visited = new boolean[Game.buildingTable.length];
        visited[0] = true;
        // Row 0 is the player: member number 1 makes slotLabel show the character's name. The
        // other four rows fill as goals are reached.
        slots = new int[5][7];
        slots[0][0] = 1;
        slots[0][1] = 1;
        selections = new int[5];
        status = 0;
        questActive = false;
        questBuilding = -1;
        questResult = 0;
        upgradingBuilding = -1;
        // A last day of -1 lets the first venue visit, even on day 0, start the count.
        upgradeState = new int[] {0, -1};
        targetIndex = -1;
        targetState = 0;
        headline = summary = null;
        scriptIndex = 0;
        scriptPos = 0;
        tips = true;
        hintsSeen = 0;
        notices = new Vector();
        progress = new int[GOALS];
        level = 0;
        rank = 1;
        score = 0;
        guitarIndex = 0;
        unlockState = new int[24];
        for (int i = 0; i < 24; i++) {
            // Guitar 0 starts owned, 1..6 buyable and 7..23 locked. Goals open 7..19, and 20..23
            // only come from applyData.
            unlockState[i] = i == 0 ? 1 : i < 7 ? 0 : -1;
        }
        onlineTitle = onlineText = null;
        onlineEventIndex = -1;
        competitionState = 0;
        competitionId = -1;
        competitionTarget = competitionBase = 0;
        profileStamp = 0;
        syncTime = 0;
        requestCount = 0;
        totalScore = bestScore = averageScore = gamesPlayed = gamesWon = noteStreak = experience = 0;
        playTime = notesHit = notesMissed = perfectNotes = goodNotes = badNotes = longestStreak = 0;
        starPower = songsCompleted = accuracy = challengesWon = challengesLost = attacks = 0;
        // Needs Game.scriptData and the texts to exist; fromBytes does not come through here.
        loadScript(Game.scriptData[scriptIndex]);
    }

    // ----------------------------------------------------------------------------- clock

    /** Minutes pass; reaching 24:00 ends the day once (dayOver, eventPending). */
    void advanceTime(int minutes) {
        playTime += minutes;
        minute += minutes;
        // Carries whole hours: 23:50 plus 25 minutes gives minute 75, so hour 24 and minute 15,
        // which ends the day. The hour is not wrapped here, so it can pass 24 until runEvent.
        hour += minute / 60;
        minute %= 60;
        // dayOver stops a second crossing before runEvent from raising eventPending again.
        if (!dayOver && hour >= DAY_END) {
            dayOver = true;
            eventPending = true;
        }
    }

    String getTimeText() {
        // Wraps hours of 24 and above for display and pads the minutes: hour 24, minute 5 shows
        // "0:05".
        return hour % 24 + ":" + padNumber(minute, 2);
    }

    /** The night: the next day starts at 8:00 and a label that got a demo answers. */
    void runEvent() {
        hour = DAY_START;
        minute = 0;
        dayOver = false;
        eventPending = false;
        ++day;
        ++phase;
        // The label answers only once; a nonzero questResult is left alone on later nights.
        // questBuilding must be set while questActive is true.
        if (questActive && questResult == 0) {
            // Column 3 of the label's building row sets the skill needed: a value of 9 needs 400.
            // Skill 900 then gives 1 + 500 / 250 = 3 offers, skill 300 gives -2, and skill 150
            // (under half) gives -1.
            int required = 200 * (Game.buildingTable[questBuilding][3] - 7);
            int skill = stats[1];
            if (skill >= required) {
                questResult = 1 + (skill - required) / 250;
            } else {
                questResult = skill < required / 2 ? -1 : -2;
            }
        }
        checkGoals();
    }

    /** Ends a period: each released record wins rank fans, and the bank adds 10% to the debt. */
    void advancePhase() {
        // For example, 3 records at rank 2 add 6 fans.
        fans += recordsReleased * rank;
        phase = 0;
        // Integer interest rounds down, so 2000 becomes 2200 and a debt under 10 never grows. The
        // career is only lost above LOAN_LIMIT, so a debt of exactly 10000 survives.
        debt += debt / 10;
        if (debt > LOAN_LIMIT) {
            lost = true;
        }
    }

    // ----------------------------------------------------------------------------- money

    void addMoney(int amount) {
        money += amount;
    }

    void payDebt() {
        // Takes the whole debt whatever the balance, so money may go below zero. Goal 5 is checked
        // right after.
        money -= debt;
        debt = 0;
        checkGoals();
    }

    /** Price factor of a room: one per band member. */
    int getMultiplier() {
        // Counts the filled rows, so the result is 1..5 while row 0 holds the player.
        int members = 0;
        for (int row = 0; row < 5; row++) {
            if (slots[row][0] != 0) {
                members++;
            }
        }
        return members;
    }

    // ----------------------------------------------------------------------------- stats

    int getVitality() {
        return stats[0];
    }

    int getSkill() {
        return stats[1];
    }

    int getMorale() {
        return stats[2];
    }

    /**
     * Changes the stats, each kept within 0..1000; gains are also summed in vitalityGained,
     * skillGained and moraleGained.
     */
    void addStats(int vitality, int skill, int morale) {
        vitalityGained += 10 * changeStat(0, vitality);
        skillGained += 10 * changeStat(1, skill);
        moraleGained += 10 * changeStat(2, morale);
    }

    private int changeStat(int index, int delta) {
        int value = stats[index] + delta;
        // The value is clamped before the gain is measured. A stat at 950 given +100 ends at 1000
        // and adds 50 (500 tenths) to its total; a loss adds nothing.
        value = value < 0 ? 0 : value > STAT_MAX ? STAT_MAX : value;
        int gained = value - stats[index];
        stats[index] = value;
        return gained > 0 ? gained : 0;
    }

    String getVitalityRating() {
        return rating(stats[0]);
    }

    String getSkillRating() {
        return rating(stats[1]);
    }

    String getMoraleRating() {
        return rating(stats[2]);
    }

    private static String rating(int value) {
        // Five bands, texts 940..944: 0..200 gives 940, 201..400 gives 941, and so on up to 1000,
        // which gives 944. Dividing by STAT_MAX instead of STAT_MAX + 1 would send 1000 to 945,
        // the first rank text.
        return GameCanvas.getText(TEXT_RATING + value * 5 / (STAT_MAX + 1));
    }

    /** 0..100: the three stats together. */
    int getExcitement() {
        // Each stat is at most 1000, so the sum of 3000 divided by 30 tops out at 100.
        return (stats[0] + stats[1] + stats[2]) / 30;
    }

    /** Percent added, halved by the caller, to the payouts of the street game. */
    int bonusPercent() {
        return stats[1] / 10;
    }

    /** Multiplier of the cost of a marker in the street game: it grows with the level. */
    int upgradeLevel() {
        return level + 1;
    }

    // ----------------------------------------------------------------------------- buildings

    boolean isOwned(int building) {
        return owned[building];
    }

    /** Sells an owned building for half its price, or buys it. */
    void tradeProperty(int building) {
        int price = Game.buildingTable[building][3];
        if (owned[building]) {
            owned[building] = false;
            // Selling returns half the price, rounded down: a price of 2500 gives 1250. Buying
            // does not check the balance.
            money += price >> 1;
        } else {
            owned[building] = true;
            money -= price;
        }
        checkGoals();
    }

    boolean isVisited(int building) {
        return visited[building];
    }

    /**
     * Activity id starts at Game.currentIndex (17: the map is entered). Marks the building visited,
     * counts venue days, checks the goals and runs the script; the caller then asks hasNotice.
     */
    void registerVisit(int id) {
        // Entering the map marks nothing and counts no venue day, but it still checks the goals
        // and runs the script with trigger 17.
        if (id != VISIT_MAP) {
            int building = Game.currentIndex;
            visited[building] = true;
            if (building == targetIndex) {
                targetState = 1;
            }
            // Venue 5 visited on day 2 gives [1, 2]; a second visit on day 2 changes nothing; day
            // 3 gives [2, 3]. Venue 6 on day 3 then restarts the count at [1, 3] for venue 6.
            if (id == VISIT_VENUE && (building != upgradingBuilding || upgradeState[1] != day)) {
                upgradeState[0] = building == upgradingBuilding ? upgradeState[0] + 1 : 1;
                upgradeState[1] = day;
                upgradingBuilding = building;
            }
        }
        // Goals are checked before the script runs, so goal notices queue ahead of the script's
        // notice.
        checkGoals();
        runScript(id);
    }

    void registerAction(int id) {
        checkGoals();
        // The offset keeps action ids apart from visit ids within the one trigger sequence.
        runScript(ACTION_TRIGGER + id);
    }

    /** The label the player has a contract with, or -1. */
    int getActiveBuilding() {
        return status == 5 ? questBuilding : -1;
    }

    /** Delivers the master of row Game.activeSlots[0] to the label: a record is released. */
    void completeTask() {
        int[] slot = slots[Game.activeSlots[0]];
        // A master of 2 at a label whose column 3 is 9 gives 2 * 3 = 6 points, which means 60
        // score and 6000 money. The master is used up; the demo stays.
        int points = slot[3] * (Game.buildingTable[questBuilding][3] - 7 + 1);
        slot[3] = 0;
        ++slot[6];
        ++recordsReleased;
        addScore(10 * points);
        money += 1000 * points;
        // Runs after addScore, so a running competition sees the new score.
        restoreOnlineEvent();
        checkGoals();
    }

    /** Fame: the rank follows the score, one rank per 200 points, at most RANKS. */
    void addScore(int points) {
        score += points;
        // A score of 450 gives rank 3; 800 and above gives rank 5.
        rank = Math.min(RANKS, 1 + score / 200);
    }

    /** Studio demo for row at a studio whose column 3 is amount: 1000 per tier step. */
    void applyCheapOption(int row, int amount) {
        // An amount of 8 costs 2000 and gives a demo of 2, capped at the row's level.
        money -= 1000 * (amount - 6);
        slots[row][2] = Math.min(slots[row][1], amount - 6);
        checkGoals();
    }

    /** Studio master: 2000 per tier step, one step better than the demo. */
    void applyExpensiveOption(int row, int amount) {
        money -= 2000 * (amount - 6);
        // An amount of 8 costs 4000 and gives a master of 3, also capped at the row's level.
        slots[row][3] = Math.min(slots[row][1], amount - 5);
        checkGoals();
    }

    // ----------------------------------------------------------------------------- band rows

    void setValue(int row, int value) {
        selections[row] = value;
    }

    /** Choices of row (texts 130..134), more with a higher level; null for no row or an empty one. */
    int[] findSlot(int row) {
        if (row < 0 || slots[row][0] == 0) {
            return null;
        }
        // Level 1 gives {0, 1}; level 4 and above give 0..4. row must be below 5.
        int[] values = new int[Math.min(4, slots[row][1]) + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        return values;
    }

    /** Makes every selection one of its row's choices again. */
    void prepareStage() {
        for (int row = 0; row < 5; row++) {
            // Uses the same limit as findSlot; the two must change together.
            if (selections[row] > Math.min(4, slots[row][1])) {
                selections[row] = 0;
            }
        }
    }

    String slotLabel(int row) {
        int member = slots[row][0] - 1;
        // Member 0 is the character. Member n > 0 is text TEXT_MEMBER + n - 1, the same id
        // checkGoals uses for the join notice. Expects a filled row.
        return member == 0 ? Game.playerNames[variant] : GameCanvas.getText(TEXT_MEMBER + member - 1);
    }

    // ----------------------------------------------------------------------------- script, notices

    /**
     * Attaches the script row (steps of 4 shorts: trigger, notice type, text id, target kind) at
     * the saved position, and fills the fields made of texts.
     */
    void loadScript(short[] data) {
        // scriptPos is kept, so a resumed career carries on mid-script. Titles, descriptions and
        // rankNames are rebuilt here because they are not stored.
        script = data;
        titles = new String[GOALS];
        descriptions = new String[GOALS];
        for (int i = 0; i < GOALS; i++) {
            titles[i] = GameCanvas.getText(TEXT_GOAL_TITLE + i);
            descriptions[i] = GameCanvas.getText(TEXT_GOAL_DESCRIPTION + i);
        }
        for (int i = 0; i < RANKS; i++) {
            rankNames[i] = GameCanvas.getText(TEXT_RANK + i);
        }
    }

    private void runScript(int trigger) {
        int at = scriptPos * 4;
        // Only the step at scriptPos can fire, and only on an exact trigger match, so steps run
        // strictly in order. Other triggers are ignored, and a finished script does nothing.
        if (script != null && at < script.length && script[at] == trigger) {
            ++scriptPos;
            // -1 means script notices carry no second text.
            notices.addElement(new int[] {script[at + 1], script[at + 2], -1});
            setTarget(script[at + 3]);
        }
    }

    /** Points the target at the first building of a kind (a multiple of 16: of the group); -1 none. */
    private void setTarget(int kind) {
        targetIndex = -1;
        targetState = 0;
        for (int b = 0; kind >= 0 && b < Game.buildingTable.length && targetIndex < 0; b++) {
            int k = Game.buildingTypes[Game.buildingTable[b][0]][2];
            // && binds before ||. Kind 0x20 matches any type 0x20..0x2F, while kind 0x23 matches
            // only 0x23; the first matching building wins. A negative kind leaves no target.
            if (k == kind || (kind & 15) == 0 && (k & 0xF0) == kind) {
                targetIndex = b;
            }
        }
    }

    /** True when a notice is waiting; it becomes the current one (noticeType, getNoticeText). */
    boolean hasNotice() {
        if (notices.isEmpty()) {
            return false;
        }
        // Notices come out in the order they were queued.
        int[] notice = (int[]) notices.elementAt(0);
        notices.removeElementAt(0);
        noticeType = notice[0];
        noticeText = notice[1];
        noticeExtra = notice[2];
        return true;
    }

    String getNoticeText() {
        String text = GameCanvas.getText(noticeText);
        // Goal notices append the goal title or the member name; -1 shows the text alone.
        return noticeExtra < 0 ? text : text + GameCanvas.getText(noticeExtra);
    }

    /** "No" to the question notice (type 4), the tips offer: no more tips, hints or target. */
    void acknowledgeNotice() {
        if (noticeType == NOTICE_QUESTION) {
            tips = false;
            // Moving scriptPos past the last step stops runScript for good.
            scriptPos = script.length / 4;
            setTarget(-1);
        }
    }

    /** True the first time hint id is asked for while tips are on. */
    boolean showHint(int id) {
        // One bit per id in an int. Java shifts by id mod 32, so id 32 shares bit 0. The bit is
        // set even while tips are off.
        boolean show = tips && (hintsSeen & 1 << id) == 0;
        hintsSeen |= 1 << id;
        return show;
    }

    // ----------------------------------------------------------------------------- goals

    private void checkGoals() {
        for (int i = 0; i < GOALS; i++) {
            if (progress[i] == 0 && goalMet(i)) {
                // progress records the order goals were reached in, 1 for the first.
                progress[i] = ++level;
                headline = titles[i];
                summary = descriptions[i];
                notices.addElement(new int[] {0, TEXT_GOAL_REACHED, TEXT_GOAL_TITLE + i});
                // Only the first four goals add band members, filling rows 1..4 and opening areas
                // 1..4; row n gets member number n + 1.
                if (level < 5) {
                    slots[level][0] = level + 1;
                    slots[level][1] = 1;
                    notices.addElement(new int[] {0, TEXT_MEMBER_JOINS, TEXT_MEMBER + level - 1});
                    unlockedAreas = level;
                    Game.setViewOrigin(unlockedAreas);
                    notices.addElement(new int[] {0, TEXT_AREA_OPEN, -1});
                }
                // Each goal makes the next two locked guitars of 7..19 buyable, so all 13 are open
                // after the seventh goal.
                for (int g = 7, n = 0; g < 20 && n < 2; g++) {
                    if (unlockState[g] == -1) {
                        unlockState[g] = 0;
                        n++;
                    }
                }
                // won is only set once all ten goals are reached.
                won = level == GOALS;
            }
        }
    }

    private boolean goalMet(int goal) {
        switch (goal) {
            case 0:
                // Guitar 0 is owned from the start, so this goal needs a different one.
                for (int g = 1; g < 24; g++) {
                    if (unlockState[g] == 1) {
                        return true;
                    }
                }
                return false;
            case 1:
                return anyRow(1, 2);
            case 2:
                return anyRow(2, 1);
            case 3:
                return getActiveBuilding() >= 0;
            case 4:
                return recordsReleased > 0;
            case 5:
                return debt == 0;
            case 6:
                for (int b = 1; b < owned.length; b++) {
                    if (owned[b]) {
                        return true;
                    }
                }
                return false;
            case 7:
                return money >= 100000;
            case 8:
                return rank == RANKS;
            default:
                // Goal 9: all three stats at 1000.
                return stats[0] == STAT_MAX && stats[1] == STAT_MAX && stats[2] == STAT_MAX;
        }
    }

    /** True when some band row holds at least the given value in column. */
    private boolean anyRow(int column, int least) {
        for (int row = 0; row < 5; row++) {
            if (slots[row][column] >= least) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------------- guitars

    void equip(int guitar) {
        guitarIndex = guitar;
    }

    // ----------------------------------------------------------------------------- online

    int getOnlineStatus() {
        // State 3 is reported as 0.
        return competitionState == 1 || competitionState == 2 ? competitionState : 0;
    }

    /** A competition: data is a big-endian int, the points of score to win while it runs. */
    boolean startCompetition(String title, String text, byte[] data) {
        // Refuses while a competition is running. Bytes after the first four are ignored.
        if (competitionState == 1 || data == null || data.length < 4) {
            return false;
        }
        onlineTitle = title;
        onlineText = text;
        // For example, bytes 00 00 01 F4 give 500.
        competitionTarget = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
        // Only score won after the start counts.
        competitionBase = score;
        onlineEventIndex = 0;
        competitionState = 1;
        return true;
    }

    /** Marks the running competition reached once enough score was won. */
    void restoreOnlineEvent() {
        // Reaching the target exactly also counts. This only checks when called, as from
        // completeTask.
        if (competitionState == 1 && score - competitionBase >= competitionTarget) {
            competitionState = 2;
        }
    }

    /** Ends the competition, counting it won (reached) or lost (still running). */
    void resetCompetition() {
        // A competition that was never reached counts as lost.
        if (competitionState == 2) {
            ++challengesWon;
        } else if (competitionState == 1) {
            ++challengesLost;
        }
        onlineTitle = onlineText = null;
        onlineEventIndex = -1;
        competitionState = 0;
        competitionTarget = competitionBase = 0;
    }

    /** A gift from the server: a big-endian int of money, then bytes, each a guitar to own. */
    void applyData(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Fewer than 4 bytes throw EOFException, an IOException, before anything changes.
        int amount = in.readInt();
        byte[] guitars = new byte[in.available()];
        in.readFully(guitars);
        // Every guitar byte is checked before money or guitars change, so a bad byte leaves the
        // career as it was. Bytes are signed, so values of 128 and up read as negative and are
        // rejected.
        for (int i = 0; i < guitars.length; i++) {
            if (guitars[i] < 0 || guitars[i] >= unlockState.length) {
                throw new IOException();
            }
        }
        money += amount;
        for (int i = 0; i < guitars.length; i++) {
            unlockState[guitars[i]] = 1;
        }
    }

    void prepareStats() {
        syncTime = System.currentTimeMillis();
        // Both values guard against zero: 45 hit and 5 missed give an accuracy of 90.
        averageScore = gamesPlayed > 0 ? totalScore / gamesPlayed : 0;
        accuracy = notesHit + notesMissed > 0 ? notesHit * 100 / (notesHit + notesMissed) : 0;
    }

    static String padNumber(int value, int width) {
        String text = String.valueOf(value);
        // Only pads; a longer number is not cut, so padNumber(123, 2) is "123".
        while (text.length() < width) {
            text = "0" + text;
        }
        return text;
    }

    // ----------------------------------------------------------------------------- record store

    byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // fromBytes reads every value back by position in this order. A field added here must
            // be read at the same place there, and VERSION raised.
            out.writeInt(VERSION);
            writeInts(out, new int[] {variant, hour, minute, day, phase, fans, money, debt, recordsReleased, location,
                    unlockedAreas, speed, status, questBuilding, questResult, upgradingBuilding, targetIndex,
                    targetState, scriptIndex, scriptPos, hintsSeen, level, rank, score, guitarIndex,
                    onlineEventIndex, competitionState, competitionId, competitionTarget, competitionBase,
                    profileStamp, requestCount, totalScore, bestScore, averageScore, gamesPlayed, gamesWon,
                    noteStreak, experience, playTime, notesHit, notesMissed, perfectNotes, goodNotes, badNotes,
                    longestStreak, starPower, songsCompleted, accuracy, challengesWon, challengesLost, attacks});
            boolean[] flags = {dayOver, eventPending, eventActive, lost, won, routeLocked, purchaseEnabled,
                    serviceEnabled, questActive, tips};
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            out.writeLong(vitalityGained);
            out.writeLong(moraleGained);
            out.writeLong(skillGained);
            out.writeLong(syncTime);
            writeInts(out, stats);
            writeInts(out, selections);
            writeInts(out, upgradeState);
            writeInts(out, progress);
            writeInts(out, unlockState);
            // Each row is written with its own length, so fromBytes gets back seven columns per
            // row.
            for (int row = 0; row < 5; row++) {
                writeInts(out, slots[row]);
            }
            writeFlags(out, owned);
            writeFlags(out, visited);
            out.writeInt(notices.size());
            for (int i = 0; i < notices.size(); i++) {
                writeInts(out, (int[]) notices.elementAt(i));
            }
            // writeUTF cannot take null, so a presence flag is written first.
            String[] strings = {headline, summary, onlineTitle, onlineText};
            for (int i = 0; i < strings.length; i++) {
                out.writeBoolean(strings[i] != null);
                if (strings[i] != null) {
                    out.writeUTF(strings[i]);
                }
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The career stored by toBytes, or null. Reads no text, table or script. */
    static GameState fromBytes(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != VERSION) {
                return null;
            }
            // The private constructor leaves script, titles and descriptions null until loadScript
            // runs.
            GameState s = new GameState();
            int[] v = readInts(in);
            int i = 0;
            s.variant = v[i++];
            s.hour = v[i++];
            s.minute = v[i++];
            s.day = v[i++];
            s.phase = v[i++];
            s.fans = v[i++];
            s.money = v[i++];
            s.debt = v[i++];
            s.recordsReleased = v[i++];
            s.location = v[i++];
            s.unlockedAreas = v[i++];
            s.speed = v[i++];
            s.status = v[i++];
            s.questBuilding = v[i++];
            s.questResult = v[i++];
            s.upgradingBuilding = v[i++];
            s.targetIndex = v[i++];
            s.targetState = v[i++];
            s.scriptIndex = v[i++];
            s.scriptPos = v[i++];
            s.hintsSeen = v[i++];
            s.level = v[i++];
            s.rank = v[i++];
            s.score = v[i++];
            s.guitarIndex = v[i++];
            s.onlineEventIndex = v[i++];
            s.competitionState = v[i++];
            s.competitionId = v[i++];
            s.competitionTarget = v[i++];
            s.competitionBase = v[i++];
            s.profileStamp = v[i++];
            s.requestCount = v[i++];
            s.totalScore = v[i++];
            s.bestScore = v[i++];
            s.averageScore = v[i++];
            s.gamesPlayed = v[i++];
            s.gamesWon = v[i++];
            s.noteStreak = v[i++];
            s.experience = v[i++];
            s.playTime = v[i++];
            s.notesHit = v[i++];
            s.notesMissed = v[i++];
            s.perfectNotes = v[i++];
            s.goodNotes = v[i++];
            s.badNotes = v[i++];
            s.longestStreak = v[i++];
            s.starPower = v[i++];
            s.songsCompleted = v[i++];
            s.accuracy = v[i++];
            s.challengesWon = v[i++];
            s.challengesLost = v[i++];
            s.attacks = v[i++];
            s.dayOver = in.readBoolean();
            s.eventPending = in.readBoolean();
            s.eventActive = in.readBoolean();
            s.lost = in.readBoolean();
            s.won = in.readBoolean();
            s.routeLocked = in.readBoolean();
            s.purchaseEnabled = in.readBoolean();
            s.serviceEnabled = in.readBoolean();
            s.questActive = in.readBoolean();
            s.tips = in.readBoolean();
            s.vitalityGained = in.readLong();
            s.moraleGained = in.readLong();
            s.skillGained = in.readLong();
            s.syncTime = in.readLong();
            // Arrays come back with their stored lengths, not the sizes reset uses.
            s.stats = readInts(in);
            s.selections = readInts(in);
            s.upgradeState = readInts(in);
            s.progress = readInts(in);
            s.unlockState = readInts(in);
            s.slots = new int[5][];
            for (int row = 0; row < 5; row++) {
                s.slots[row] = readInts(in);
            }
            s.owned = readFlags(in);
            s.visited = readFlags(in);
            s.notices = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                s.notices.addElement(readInts(in));
            }
            String[] strings = new String[4];
            for (int k = 0; k < 4; k++) {
                strings[k] = in.readBoolean() ? in.readUTF() : null;
            }
            s.headline = strings[0];
            s.summary = strings[1];
            s.onlineTitle = strings[2];
            s.onlineText = strings[3];
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        // The stored length comes first, so arrays of any size round-trip.
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static void writeFlags(DataOutputStream out, boolean[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    private static boolean[] readFlags(DataInputStream in) throws IOException {
        boolean[] values = new boolean[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean();
        }
        return values;
    }
}
