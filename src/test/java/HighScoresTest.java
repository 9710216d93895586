/*
 * Writes ten known scores with a save, zeroes them in memory and reloads the config to show they
 * return from the save, then opens the high-score page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The high-score screen shows the campaign top five and the best of each bonus level from
 * the save.
 */
public class HighScoresTest {
    @Test
    public void highScoresComeFromTheSave() {
        Midlet.startInMainMenu();
        int[] scores = (int[]) Midlet.get(Midlet.game(), "highScores");
        for (int i = 0; i < 10; i++) {
            scores[i] = 1000 * (10 - i);
        }
        // The save taken here carries the scores 10000 down to 1000.
        Midlet.saveAt(2, 1, 1);
        for (int i = 0; i < 10; i++) {
            scores[i] = 0;
        }
        // loadConfig must bring back 10000 at slot 0 and 5000 at slot 5 after the in-memory values
        // were zeroed.
        Midlet.call(Midlet.get("GameScreen", "instance"), "loadConfig");
        assertEquals(5000, ((int[]) Midlet.get(Midlet.game(), "highScores"))[5]);
        assertEquals(10000, ((int[]) Midlet.get(Midlet.game(), "highScores"))[0]);

        // With a save the cursor restarts on Continue, item 1, so three presses of 8 reach item 4,
        // the high-score page 100.
        Midlet.call(Midlet.get("GameScreen", "instance"), "gotoScreen", 1);
        for (int i = 1; i < 4; i++) {
            Midlet.key(56);
        }
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.get("GameScreen", "screenMode").equals('t'), 2000);
        assertEquals(100, Midlet.num("GameScreen", "creditsPage"));
        // Waits for the page to be drawn, seen as the pixel at 35, 22 turning 0.
        Midlet.waitFor(() -> Midlet.pixel(35, 22) == 0, 2000);
        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == 1, 2000);
    }
}
