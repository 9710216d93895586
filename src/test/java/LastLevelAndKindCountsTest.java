/*
 * Checks that level 25 sends units whose first order card is 22, and that a served unit counted at
 * index 10 goes into the per-level counters, into the campaign counters and the save on a pass,
 * and is cleared when the next level starts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 25 sends units with orders, and unit kinds 9 to 11 are counted like the others.
 */
public class LastLevelAndKindCountsTest {
    @BeforeClass
    public static void startMidlet() {
        Midlet.startInMainMenu();
    }

    /**
     * Passes the current level: no more arrivals, the pass score, time up, then 5 once the stage
     * locks.
     */
    private static void pass() {
        Midlet.noMoreUnits();
        Midlet.set(Midlet.game(), "score", Midlet.threshold(0));
        Midlet.timeUp();
        Midlet.stepUntil(() -> Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE));
        Midlet.step(53);
        Midlet.step(Midlet.NO_KEY);
    }

    @Test
    public void levelTwentyFiveSendsUnits() {
        Midlet.level(25, 1);
        Object unit = Midlet.arrived();
        assertEquals(0, Midlet.num(unit, "queueIndex"));
        // The queue starts with card 22, which CardPanel.nextOrder never deals.
        assertEquals(22, Midlet.cardId(((Object[]) Midlet.get(unit, "queue"))[0]));
    }

    @Test
    public void kindsNineToElevenAreBankedAndCleared() {
        Midlet.level(24, 1);
        Object unit = Midlet.arrived();
        Midlet.noMoreUnits();
        // The reset with 10 as first argument is what makes the counts below move at index 10; the
        // unit is then put in the line at seat 6, seated and greeted.
        Midlet.call(unit, "reset", 10, 80, 30, 20, 20);
        Midlet.set(unit, "seat", 6);
        Midlet.seat(55, 2);
        Midlet.greet(55, unit);
        // Handing card 15 over and pressing 7 serves the unit; once it reaches state 5,
        // lastLevelCounters counts 1 at index 10.
        Midlet.set(Midlet.player(), "pendingItem", Midlet.card(15));
        Midlet.step(55);
        Midlet.stepUntil(() -> Midlet.num(unit, "state") == 5);
        int[] lastLevel = (int[]) Midlet.get(Midlet.game(), "lastLevelCounters");
        int[] campaign = (int[]) Midlet.get(Midlet.game(), "levelCounters");
        assertEquals(1, lastLevel[10]);
        // The player then takes the next pending item with 7 and clears it with 2 before the level
        // is passed.
        Midlet.stepUntil(() -> Midlet.num(Midlet.player(), "state") == 1);
        Midlet.step(55);
        Midlet.stepUntil(() -> Midlet.get(Midlet.player(), "pendingItem") != null);
        Midlet.step(50);
        Midlet.stepUntil(() -> Midlet.get(Midlet.player(), "pendingItem") == null);
        // Passing puts the count into levelCounters and into the save, where the digit just before
        // k reads 1.
        pass();
        assertEquals(1, campaign[10]);
        assertEquals('1', Midlet.save().charAt(Midlet.save().indexOf('k') - 1));

        Midlet.level(25, 1);
        Midlet.noMoreUnits();
        // Starting level 25 clears lastLevelCounters; after level 25 passes with nothing served,
        // index 10 reads 1 there and 0 in levelCounters.
        assertEquals(0, lastLevel[10]);
        pass();
        assertEquals(1, lastLevel[10]);
        assertEquals(0, campaign[10]);
    }
}
