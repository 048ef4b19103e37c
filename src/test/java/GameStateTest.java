/*
 * Calls GameState directly on careers from CareerTest.career, without stepping a Game, to check
 * the rules of time, money, debt, property, stats, notices and saving. The @BeforeAll boot to the
 * main menu runs once, so Game's static tables and texts are loaded before any career is built.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the career rests on. */
class GameStateTest implements Keys {
    @BeforeAll
    static void tables() throws Exception {
        MidpTestSupport.boot();
        MidpTestSupport.clearRecordStores();
        CareerTest.mainMenu();
    }

    static GameState career() {
        return CareerTest.career();
    }

    @Test
    void theDayEndsOnceAtMidnightAndTheNightStartsTheNextAt8() {
        GameState s = career();
        // 959 minutes from 8:00 is 23:59; two more cross midnight to 0:01.
        s.advanceTime(15 * 60 + 59);
        assertFalse(s.dayOver);
        assertEquals("23:59", s.getTimeText());
        s.advanceTime(2);
        assertTrue(s.dayOver && s.eventPending);
        assertEquals("0:01", s.getTimeText());
        // After clearing eventPending, another hour passes without raising it again.
        s.eventPending = false;
        s.advanceTime(60);
        assertFalse(s.eventPending, "the day ends only once");
        s.runEvent();
        assertEquals("8:00", s.getTimeText());
        assertFalse(s.dayOver);
        assertEquals(1, s.day);
        assertEquals(1, s.phase);
    }

    @Test
    void debtGrowsEachPeriodUntilTheCareerIsLost() {
        GameState s = career();
        assertEquals(2000, s.money);
        assertEquals(2000, s.debt);
        // 2000 minus 2500 gives -500.
        s.addMoney(-2500);
        assertEquals(-500, s.money, "money is not clamped");
        s.advancePhase();
        // 2000 to 2200 is a 10% rise per advancePhase.
        assertEquals(2200, s.debt);
        s.debt = 10000;
        s.advancePhase();
        assertTrue(s.lost);
        s.money = 12000;
        // The 1000 left matches the 10000 debt having grown by 10% to 11000 before payment: 12000
        // minus 11000.
        s.payDebt();
        assertEquals(0, s.debt);
        assertEquals(1000, s.money);
    }

    @Test
    void propertyIsBoughtAtItsPriceAndSoldForHalf() {
        GameState s = career();
        assertTrue(s.isOwned(0), "the home is owned from the start");
        // Column 3 of buildingTable is the price the test pays.
        int price = Game.buildingTable[5][3];
        s.money = price;
        s.tradeProperty(5);
        assertTrue(s.isOwned(5));
        assertEquals(0, s.money);
        s.tradeProperty(5);
        assertFalse(s.isOwned(5));
        assertEquals(price / 2, s.money);
    }

    @Test
    void statsStayWithin0And1000() {
        GameState s = career();
        // Vitality is clamped to 1000 and skill to 0. Morale, given 0, stays at 100.
        s.addStats(5000, -5000, 0);
        assertEquals(1000, s.getVitality());
        assertEquals(0, s.getSkill());
        assertEquals(100, s.getMorale());
    }

    @Test
    void aNoticeIsShownOnceAndAGoalRaisesTheLevelAndOpensAnArea() {
        GameState s = career();
        s.registerVisit(17);
        assertTrue(s.hasNotice(), "entering the map asks the welcome question");
        assertEquals(4, s.noticeType);
        // Reading the notice type consumes the notice.
        assertFalse(s.hasNotice(), "taken once");
        s.money = 5000;
        // Paying the 2000 debt from 5000 reaches the first goal.
        s.payDebt();
        assertEquals(1, s.level);
        assertEquals(1, s.unlockedAreas);
        assertTrue(s.hasNotice());
        assertTrue(s.getNoticeText().startsWith(GameCanvas.getText(910)));
    }

    @Test
    void theSavedCareerReadsBackEqualAndBadDataReadsAsNone() {
        GameState s = career();
        s.advanceTime(125);
        s.money = 777;
        s.tradeProperty(5);
        byte[] saved = s.toBytes();
        GameState back = GameState.fromBytes(saved);
        assertArrayEquals(saved, back.toBytes());
        assertNull(GameState.fromBytes(null));
        // Both null and a 3-byte array read back as no career.
        assertNull(GameState.fromBytes(new byte[] {1, 2, 3}));
    }
}
