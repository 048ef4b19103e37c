/** The key bits of GameCanvas that the tests press. */
interface Keys {
    int FIVE = 0x20;
    int FIRE = 0x1000;
    int UP = 0x2000;
    int RIGHT = 0x4000;
    int DOWN = 0x8000;
    int LEFT = 0x10000;
    /**
     * The left soft key confirms a question; the right soft key declines or goes back.
     */
    int LEFT_SOFT = 0x20000;
    int RIGHT_SOFT = 0x40000;
    /** Fire, 5 or the left soft key. */
    int CONFIRM = 0x21020;
    /** The right soft key or clear. */
    int BACK = 0x140000;
}
