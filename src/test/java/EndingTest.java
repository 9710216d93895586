/*
 * Plays the last campaign level to a pass, pages through the ending statistics and credits, and
 * checks that afterwards the save is reset and the main menu offers no Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Passing level 25 shows the ending statistics and the credits scroll, then resets the save
 * and returns to the main menu without Continue.
 */
public class EndingTest {
    @Test
    public void passingLevelTwentyFiveEndsTheCampaign() {
        Midlet.startInMainMenu();
        Object game = Midlet.game();
        // Level 25 loaded from a save, with no more arrivals and a score at the pass threshold, so
        // the level ends in a pass.
        Midlet.saveAt(25, 1, 1);
        Midlet.continueGame();
        Midlet.noMoreUnits();
        Midlet.untilPlaying();
        Midlet.endWith(Midlet.threshold(0));
        Midlet.confirm();
        Midlet.waitFor(() -> Midlet.num(game, "menuState") == 1, 2000);
        // Each confirm turns a statistics page, at most eight times, until endingPhase is back at
        // 0.
        for (int i = 0; i < 8 && Midlet.num(game, "endingPhase") != 0; i++) {
            Midlet.confirm();
        }
        assertEquals(0, Midlet.num(game, "endingPhase"));
        Midlet.confirm();
        // The next confirm lands on menu item 9, and confirming that starts the credits scroll,
        // phase 1.
        assertEquals(9, Midlet.num(game, "menuItemIndex"));
        Midlet.confirm();
        assertEquals(1, Midlet.num(game, "endingPhase"));
        Midlet.waitFor(() -> Midlet.num(game, "scrollOffset") > 0, 2000);
        Midlet.confirm();
        // The cursor waits on item 2 because nextLevelIndex is -1 and the reset save leaves no
        // Continue.
        Midlet.waitFor(() -> Midlet.screen() == 1 && Midlet.num(Midlet.get("GameScreen", "instance"), "menuCursor") == 2, 3000);
        assertEquals(-1, Midlet.num(game, "nextLevelIndex"));
        assertTrue(Midlet.save().startsWith("-1,0.0;0:"));
    }
}
