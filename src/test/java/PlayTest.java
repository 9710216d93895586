/*
 * Plays level 5 with real key presses through the game loop. It seats a waiting unit in slot 2
 * with 0 then 7, and greets it with 7. It then serves each order: * picks up from the left panel
 * and 7 serves. Next it clears the flagged slot with 7 then 2, and waits for the time-up end,
 * which ranks as a fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing a campaign level with the keys, from the arrival of a unit to the results.
 */
public class PlayTest {
    @Test
    public void seatGreetServeClearAndEnd() {
        Midlet.startInMainMenu();
        Midlet.saveAt(5, 1, 1);
        Midlet.continueGame();
        Midlet.untilPlaying();
        Object game = Midlet.game();
        Object[] sprites = (Object[]) Midlet.get("GameState", "sprites");
        // A unit with seat 6 is waiting at the entry, not yet seated.
        Midlet.waitFor(() -> {
            for (Object unit : sprites) {
                if (Midlet.num(unit, "seat") == 6) {
                    return true;
                }
            }
            return false;
        }, 5000);
        // Time is up from here on. The end prompt is awaited only after the serving and clearing
        // below.
        Midlet.timeUp();

        Midlet.key(48);
        Midlet.key(55);
        // State 1 means the unit is sitting in the slot.
        Midlet.waitFor(() -> Midlet.unitIn(2) != null && Midlet.num(Midlet.unitIn(2), "state") == 1, 5000);
        Object unit = Midlet.unitIn(2);

        Midlet.key(55);
        // After the greeting the unit's dead flag turns true.
        Midlet.waitFor(() -> Midlet.get(unit, "dead").equals(Boolean.TRUE), 5000);
        while (Midlet.num(unit, "state") != 5) {
            Object leftPanel = Midlet.get("GameState", "leftPanel");
            // Each round waits until the left panel has an item to give before pressing *.
            Midlet.waitFor(() -> !(Boolean) Midlet.call(leftPanel, "isDone"), 8000);
            Midlet.key(42);
            Midlet.waitFor(() -> Midlet.get(Midlet.player(), "pendingItem") != null || Midlet.get(Midlet.player(), "heldItem") != null, 5000);
            // The index of the order being served. The wait below ends once it grows or the unit
            // reaches state 5, with the player standing again.
            int served = Midlet.num(unit, "queueIndex");
            Midlet.key(55);
            // The serving step has ended once the player stands still after it.
            Midlet.waitFor(() -> (Midlet.num(unit, "queueIndex") > served || Midlet.num(unit, "state") == 5)
                    && Midlet.num(Midlet.player(), "state") == 1, 5000);
        }
        int served = Midlet.num(game, "score");
        assertTrue(served > 0);
        Object slot = ((Object[]) Midlet.get("GameState", "slots"))[2];
        assertEquals(Boolean.TRUE, Midlet.get(slot, "flagged"));

        Midlet.key(55);
        // Pressing 7 on the flagged slot puts card 20 in the pending hand. Key 2 then adds exactly
        // 100 points.
        Midlet.waitFor(() -> Midlet.cardId(Midlet.get(Midlet.player(), "pendingItem")) == 20, 5000);
        Midlet.key(50);
        Midlet.waitFor(() -> Midlet.num(game, "score") == served + 100, 5000);

        Midlet.waitFor(() -> Midlet.num("GameState", "stage") == 100, 20000);
        Midlet.confirm();
        Midlet.waitFor(() -> Midlet.num(game, "menuState") == 1 && Midlet.num(game, "overlayPhaseTwo") == 0, 2000);
        // Rank -1 is the failed result.
        assertEquals(-1, Midlet.num(game, "lastRank"));
        Midlet.confirm();
        assertEquals(1, Midlet.num(game, "overlayPhaseTwo"));
    }
}
