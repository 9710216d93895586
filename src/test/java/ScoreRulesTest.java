/*
 * Checks the numbers behind level scoring by stepping the game from the test thread: step calls
 * processKey and paint as the loop does. The game loop meanwhile waits on the main menu. Each test
 * starts the levels it needs with Midlet.level, so the tests do not depend on one another's level
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Score thresholds and ranks of campaign levels, and the stars, hazards and miss target of bonus
 * levels, stepped as the game loop steps them.
 */
public class ScoreRulesTest {
    /**
     * Runs once, so the later level starts all reuse one MIDlet.
     */
    @BeforeClass
    public static void startMidlet() {
        Midlet.startInMainMenu();
    }

    /**
     * Plays level 5 at difficulty 1 to its end with the given score and misses; returns the rank.
     */
    private static int rankFor(int score, int misses) {
        // Each call starts a fresh level 5. With no more units to come, setting the misses, the
        // score and the clock is enough to end it.
        Midlet.level(5, 1);
        Midlet.noMoreUnits();
        Midlet.set(Midlet.game(), "missCount", misses);
        Midlet.set(Midlet.game(), "score", score);
        Midlet.timeUp();
        // stageLocked turns true once the result is fixed, and lastRank then holds the rank.
        Midlet.stepUntil(() -> Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE));
        return Midlet.num(Midlet.game(), "lastRank");
    }

    @Test
    public void thresholdsAreTripledAndRaisedByDifficulty() {
        Midlet.level(5, 1);
        // At difficulty 1 the three thresholds are 1620, 2340 and 3060.
        assertEquals(3 * 540, Midlet.threshold(0));
        assertEquals(3 * 780, Midlet.threshold(1));
        assertEquals(3 * 1020, Midlet.threshold(2));
        Midlet.level(5, 3);
        // Difficulty 3 adds three tenths with integer division: 1620 + 162 × 3 = 2106. The deck
        // then holds 15 units.
        assertEquals(3 * 540 + 3 * 540 / 10 * 3, Midlet.threshold(0));
        assertEquals(15, Midlet.num(Midlet.get(Midlet.game(), "deck"), "remaining"));
    }

    @Test
    public void ranksFollowTheThresholdsAndMisses() {
        // 3060 with no miss ranks 0 and stage 101. One miss at the same score drops the rank to 1.
        assertEquals(0, rankFor(3 * 1020, 0));
        assertEquals(101, Midlet.num("GameState", "stage"));
        assertEquals(1, rankFor(3 * 1020, 1));
        assertEquals(1, rankFor(3 * 780, 0));
        // 1620 ranks 2, while 1619 fails with rank -1 and stage 100.
        assertEquals(2, rankFor(3 * 540, 0));
        assertEquals(-1, rankFor(3 * 540 - 1, 0));
        assertEquals(100, Midlet.num("GameState", "stage"));
    }

    @Test
    public void bonusStarsSpeedUpArrivalsAndHazardsTakeDamage() {
        // Bonus level 303 starts with a spawn delay of 24. One processKey at score 3000 gives one
        // star and cuts the delay to 10.
        Midlet.level(303, 1);
        Object deck = Midlet.get(Midlet.game(), "deck");
        assertEquals(24, Midlet.num(deck, "spawnDelay"));
        Midlet.set(Midlet.game(), "score", 3000);
        Midlet.call(Midlet.game(), "processKey", Midlet.NO_KEY);
        assertEquals(1, Midlet.num(Midlet.game(), "bonusLevelStars"));
        assertEquals(10, Midlet.num(deck, "spawnDelay"));

        Midlet.level(304, 1);
        deck = Midlet.get(Midlet.game(), "deck");
        // Level 304 reaches 2 stars within two steps with the delay still 24. Score 3000 brings a
        // third star and the delay 10.
        Midlet.step(Midlet.NO_KEY);
        Midlet.step(Midlet.NO_KEY);
        assertEquals(2, Midlet.num(Midlet.game(), "bonusLevelStars"));
        assertEquals(24, Midlet.num(deck, "spawnDelay"));
        Midlet.set(Midlet.game(), "score", 3000);
        Midlet.step(Midlet.NO_KEY);
        assertEquals(3, Midlet.num(Midlet.game(), "bonusLevelStars"));
        assertEquals(10, Midlet.num(deck, "spawnDelay"));

        Midlet.level(306, 1);
        Object unit = Midlet.arrived();
        Midlet.set(unit, "damage", 50);
        // 60 − 6 × 3 / 5 = 60 − 3 = 57 steps with damage 50 must bring the damage to 47 or below.
        for (int i = 0; i < 60 - 6 * 3 / 5; i++) {
            Midlet.call(Midlet.game(), "processKey", Midlet.NO_KEY);
        }
        assertTrue(Midlet.num(unit, "damage") <= 50 - 6 * 3 / 5);
    }

    @Test
    public void aBonusLevelEndsAtItsMissTarget() {
        Midlet.level(304, 1);
        // Level 304 needs 7 misses and level 307 only 1.
        assertEquals(7, Midlet.num(Midlet.game(), "targetCount"));
        Midlet.level(307, 1);
        assertEquals(1, Midlet.num(Midlet.game(), "targetCount"));
        Object unit = Midlet.arrived();
        // Satisfaction 0 makes the waiting unit a miss. The high score shows that the miss target
        // ends the level whatever the score.
        Midlet.set(Midlet.game(), "score", 20000);
        Midlet.set(unit, "satisfaction", 0);
        Midlet.stepUntil(() -> Midlet.num(Midlet.game(), "missCount") == 1);
        // After the miss, 28 more steps leave the stage open. The 29th locks it with stage 102 and
        // rankLevel 1.
        for (int i = 0; i < 28; i++) {
            Midlet.step(Midlet.NO_KEY);
        }
        assertEquals(Boolean.FALSE, Midlet.get("GameState", "stageLocked"));
        Midlet.step(Midlet.NO_KEY);
        assertEquals(Boolean.TRUE, Midlet.get("GameState", "stageLocked"));
        assertEquals(102, Midlet.num("GameState", "stage"));
        assertEquals(1, Midlet.num(Midlet.game(), "rankLevel"));
    }
}
