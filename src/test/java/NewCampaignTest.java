import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new campaign saves level 1 with its difficulty and character, loads the second image
 * pack and opens level 1; with a campaign in progress the overwrite question comes first.
 */
public class NewCampaignTest {
    @Test
    public void newCampaignSavesAndOpensLevelOne() {
        Midlet.startInMainMenu();
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 3, 5000);
        Midlet.key(56);
        Midlet.key(53);
        Midlet.choose(2);
        assertTrue(Midlet.save().startsWith("1,0.2;2:"));
        assertEquals(319, Midlet.num("GameScreen", "loadedImageCount"));
        assertEquals(1, Midlet.num("GameState", "levelNumber"));
        assertEquals(2, Midlet.num("GameState", "themeIndex"));
        assertEquals(0, Midlet.num(Midlet.game(), "pendingOverlay"));
        Midlet.untilPlaying();

        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == 4, 2000);
        for (int i = 0; i < 4; i++) {
            Midlet.key(56);
        }
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 6, 2000);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 1, 2000);
        Midlet.key(56);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 8, 2000);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 3, 2000);
        assertTrue(Midlet.save().startsWith("1,0.0;0:"));
    }
}
