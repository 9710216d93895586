/*
 * Drives a whole bonus-level run through the menus. A campaign is saved first, then the last bonus
 * entry is chosen and its short in-game menu checked. One forced miss ends the level, and
 * afterwards the save must hold both the bonus best and the untouched campaign, which Continue
 * still resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A bonus level runs in mode 2 with the short in-game menu, ends at its miss target, keeps
 * its best score in the save, beside the campaign in progress, and returns to the main menu. It
 * never fails, however low its score.
 */
public class BonusLevelTest {
    @Test
    public void bonusLevelEndsAtMissTargetAndKeepsBest() {
        Midlet.startInMainMenu();
        Object game = Midlet.game();
        Midlet.newCampaign(3, 2);
        Midlet.quitToMainMenu();
        // With a save present the cursor starts on Continue at item 1, so two presses of 8 land on
        // item 3, and 5 opens the bonus list, screen 2.
        Midlet.key(56);
        Midlet.key(56);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 2, 2000);
        // Four presses of 8 move down to the fifth bonus entry, which the assertions below expect
        // to be level 307.
        for (int i = 0; i < 4; i++) {
            Midlet.key(56);
        }
        Midlet.key(53);
        Midlet.choose(1);
        Midlet.untilPlaying();
        assertEquals(307, Midlet.num("GameState", "levelNumber"));
        assertEquals(2, Midlet.num("GameState", "gameMode"));
        // The miss target is a single miss, so the one miss forced below is enough to end the
        // level.
        assertEquals(1, Midlet.num(game, "targetCount"));

        // Back opens screen 5, the short in-game menu, whose second row is the sound toggle; a
        // second back returns to play.
        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == 5, 2000);
        assertEquals("Sound:", Midlet.label(5, 2));
        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == -1, 2000);

        Object[] sprites = (Object[]) Midlet.get("GameState", "sprites");
        // Polls until some unit waits in the line at seat 6, then sets the score to 1000 and
        // empties that unit's satisfaction so it leaves as a miss.
        Midlet.waitFor(() -> {
            for (Object unit : sprites) {
                if (Midlet.num(unit, "seat") == 6) {
                    Midlet.set(game, "score", 1000);
                    Midlet.set(unit, "satisfaction", 0);
                    return true;
                }
            }
            return false;
        }, 5000);
        Midlet.waitFor(() -> Midlet.num("GameState", "stage") == 102, 10000);
        // The level stops at stage 102 after that one miss, and the score reads 500 rather than
        // the 1000 set above.
        assertEquals(1, Midlet.num(game, "missCount"));
        assertEquals(500, Midlet.num(game, "score"));
        Midlet.confirm();
        // The save must carry the bonus best as #500$, highScores slot 4 must hold it, and the
        // campaign part at the head of the save is unchanged.
        Midlet.waitFor(() -> String.valueOf(Midlet.save()).contains("#500$"), 2000);
        assertEquals(500, ((int[]) Midlet.get(game, "highScores"))[4]);
        assertTrue(Midlet.save(), Midlet.save().startsWith("1,0.3;2:"));
        // Confirms through the result screens, at most eight times, until the main menu, screen 1,
        // shows.
        for (int i = 0; i < 8 && Midlet.screen() != 1; i++) {
            Midlet.confirm();
        }
        assertEquals(1, Midlet.screen());

        // Continue must still lead to campaign level 1 with difficulty 3, not to the bonus level.
        Midlet.continueGame();
        assertEquals(1, Midlet.num("GameState", "levelNumber"));
        assertEquals(3, Midlet.num(game, "difficulty"));
    }
}
