/*
 * Plays level 6 from a save three times through the real game loop. The level ends in a fail left
 * with back, then a fail retried with 5, then a pass at the lowest threshold. Each end is forced
 * by letting no more units come, setting the score and running out the clock.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A failed level offers leave (back) and retry (5); a passed level saves, counts up its
 * results and opens the next level's intro, with the chapter screen after level 6.
 */
public class PassFailTest {
    /**
     * Two confirms on a failed result. The first reaches menuState 1; the second opens phase 1 of
     * the second overlay, where back leaves and 5 retries.
     */
    private static void failPages() {
        Midlet.confirm();
        Midlet.waitFor(() -> Midlet.num(Midlet.game(), "menuState") == 1, 2000);
        Midlet.confirm();
        assertEquals(1, Midlet.num(Midlet.game(), "overlayPhaseTwo"));
    }

    @Test
    public void failLeavesOrRetriesPassSavesAndGoesOn() {
        Midlet.startInMainMenu();
        Object game = Midlet.game();
        // A level 6 save at difficulty 1 makes Continue open that level's intro.
        Midlet.saveAt(6, 1, 1);
        Midlet.continueGame();
        // Called before play starts so that no unit arrives during the level.
        Midlet.noMoreUnits();
        Midlet.untilPlaying();
        Midlet.endWith(0);
        // Stage 100 marks a fail. The pass below sets 101.
        assertEquals(100, Midlet.num("GameState", "stage"));
        failPages();
        Midlet.press(-4);
        Midlet.waitFor(() -> Midlet.screen() == 1, 2000);

        Midlet.continueGame();
        Midlet.noMoreUnits();
        Midlet.untilPlaying();
        Midlet.endWith(0);
        failPages();
        // Confirming on that page retries: menuState 3 is the intro of the same level 6.
        Midlet.confirm();
        assertEquals(3, Midlet.num(game, "menuState"));
        assertEquals(6, Midlet.num("GameState", "levelNumber"));

        Midlet.noMoreUnits();
        Midlet.untilPlaying();
        int pass = Midlet.threshold(0);
        Midlet.endWith(pass);
        assertEquals(101, Midlet.num("GameState", "stage"));
        Midlet.confirm();
        // The save is written by the loop, so this waits for it. String.valueOf turns a missing
        // save into "null", which keeps the wait going instead of throwing.
        Midlet.waitFor(() -> String.valueOf(Midlet.save()).startsWith("7," + pass + ".1;1:"), 2000);
        // A score exactly at the pass threshold ranks 2.
        assertEquals(2, Midlet.num(game, "lastRank"));
        Midlet.confirm();
        Midlet.confirm();
        Midlet.waitFor(() -> Midlet.num(game, "overlayPhaseTwo") == -1, 2000);
        // The count-up is awaited until the item index reaches 2; one confirm then jumps it to 8.
        Midlet.waitFor(() -> Midlet.num(game, "menuItemIndex") == 2, 3000);
        Midlet.confirm();
        assertEquals(8, Midlet.num(game, "menuItemIndex"));
        Midlet.confirm();
        assertEquals(0, Midlet.num(game, "pendingOverlay"));
        Midlet.confirm();
        Midlet.waitFor(() -> Midlet.num(game, "menuState") == 3, 2000);
        assertEquals(7, Midlet.num("GameState", "levelNumber"));
        assertEquals(0, Midlet.num(game, "overlayPhase"));
    }
}
