/**
 * The level table: the 25 campaign levels, harder by group of six, and the bonus levels 303 to
 * 307. Scores are a third of what GameState asks for, since it triples them.
 */
final class Level {
    /**
     * Per slot 0 to 5: 0 leaves the slot out of the level, else its level 1 to 3.
     */
    private static final int[] TWO_SEATS = {0, 0, 1, 0, 0, 1};
    private static final int[] FOUR_SEATS = {0, 1, 1, 0, 1, 1};
    private static final int[] MIXED_SEATS = {0, 3, 1, 0, 2, 1};
    private static final int[] SIX_SEATS = {1, 3, 1, 1, 2, 1};
    private static final int[] BUSY_SEATS = {2, 3, 1, 3, 2, 1};

    /**
     * Cumulative weights of the unit kinds 0 to 11 out of 100: the short orders of kinds 1, 2, 7
     * and 9 come first, the long ones of kinds 3, 5 and 11 last.
     */
    private static final int[] SHORT_ORDERS = {0, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    private static final int[] PAIR_ORDERS = {0, 30, 55, 55, 55, 55, 55, 80, 80, 100, 100, 100};
    private static final int[] MEAL_ORDERS = {10, 30, 45, 45, 55, 55, 65, 75, 85, 100, 100, 100};
    private static final int[] LONG_ORDERS = {10, 20, 30, 40, 50, 60, 70, 75, 80, 85, 95, 100};
    private static final int[] ALL_ORDERS = {10, 15, 20, 35, 45, 60, 70, 75, 80, 85, 92, 100};

    public static final Level[] levels = {
        //        pass  good  perfect  time ms  units  slots        unit kinds
        new Level(300,  500,  700,     90000,   41,    TWO_SEATS,   SHORT_ORDERS),
        new Level(360,  570,  780,     90000,   42,    TWO_SEATS,   SHORT_ORDERS),
        new Level(420,  640,  860,     90000,   43,    TWO_SEATS,   SHORT_ORDERS),
        new Level(480,  710,  940,     90000,   44,    TWO_SEATS,   SHORT_ORDERS),
        new Level(540,  780,  1020,    90000,   45,    FOUR_SEATS,  PAIR_ORDERS),
        new Level(600,  850,  1100,    90000,   46,    FOUR_SEATS,  PAIR_ORDERS),
        new Level(660,  920,  1180,    100000,  47,    MIXED_SEATS, MEAL_ORDERS),
        new Level(720,  990,  1260,    100000,  48,    MIXED_SEATS, MEAL_ORDERS),
        new Level(780,  1060, 1340,    100000,  49,    MIXED_SEATS, MEAL_ORDERS),
        new Level(840,  1130, 1420,    100000,  50,    MIXED_SEATS, MEAL_ORDERS),
        new Level(900,  1200, 1500,    100000,  51,    MIXED_SEATS, MEAL_ORDERS),
        new Level(960,  1270, 1580,    100000,  52,    MIXED_SEATS, MEAL_ORDERS),
        new Level(1020, 1340, 1660,    110000,  53,    SIX_SEATS,   LONG_ORDERS),
        new Level(1080, 1410, 1740,    110000,  54,    SIX_SEATS,   LONG_ORDERS),
        new Level(1140, 1480, 1820,    110000,  55,    SIX_SEATS,   LONG_ORDERS),
        new Level(1200, 1550, 1900,    110000,  56,    SIX_SEATS,   LONG_ORDERS),
        new Level(1260, 1620, 1980,    110000,  57,    SIX_SEATS,   LONG_ORDERS),
        new Level(1320, 1690, 2060,    110000,  58,    SIX_SEATS,   LONG_ORDERS),
        new Level(1380, 1760, 2140,    120000,  59,    BUSY_SEATS,  ALL_ORDERS),
        new Level(1440, 1830, 2220,    120000,  60,    BUSY_SEATS,  ALL_ORDERS),
        new Level(1500, 1900, 2300,    120000,  61,    BUSY_SEATS,  ALL_ORDERS),
        new Level(1560, 1970, 2380,    120000,  62,    BUSY_SEATS,  ALL_ORDERS),
        new Level(1620, 2040, 2460,    120000,  63,    BUSY_SEATS,  ALL_ORDERS),
        new Level(1680, 2110, 2540,    120000,  64,    BUSY_SEATS,  ALL_ORDERS),
        new Level(1740, 2180, 2620,    120000,  65,    BUSY_SEATS,  ALL_ORDERS),
    };

    /**
     * Bonus levels run until their miss target: GameState reads no clock for them, and they do not
     * run out of units.
     */
    public static final Level bonusA = new Level(0, 0, 0, 0, 999, FOUR_SEATS, PAIR_ORDERS);
    public static final Level bonusB = new Level(0, 0, 0, 0, 999, MIXED_SEATS, MEAL_ORDERS);
    public static final Level bonusC = new Level(0, 0, 0, 0, 999, SIX_SEATS, LONG_ORDERS);
    public static final Level bonusD = new Level(0, 0, 0, 0, 999, BUSY_SEATS, ALL_ORDERS);
    public static final Level bonusE = new Level(0, 0, 0, 0, 999, SIX_SEATS, ALL_ORDERS);

    public final int passScore, goodScore, perfectScore;
    /**
     * In milliseconds.
     */
    public final int timeLimit;
    /**
     * The units the level may send; the hardest difficulty sends 30 fewer.
     */
    public final int deckSize;
    public final int[] slotLevels;
    public final int[] spawnWeights;

    private Level(int passScore, int goodScore, int perfectScore, int timeLimit, int deckSize, int[] slotLevels, int[] spawnWeights) {
        this.passScore = passScore;
        this.goodScore = goodScore;
        this.perfectScore = perfectScore;
        this.timeLimit = timeLimit;
        this.deckSize = deckSize;
        this.slotLevels = slotLevels;
        this.spawnWeights = spawnWeights;
    }
}
