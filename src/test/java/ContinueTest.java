/*
 * Checks that continueGame restores level, difficulty, theme and choices from the save, first
 * after a fresh campaign and then from a save written directly for level 14.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Continue starts the saved level with the saved difficulty, character and choices.
 */
public class ContinueTest {
    @Test
    public void continueRestoresTheSave() {
        Midlet.startInMainMenu();
        Midlet.newCampaign(3, 2);
        Midlet.quitToMainMenu();
        // Changing the theme in memory before continuing shows that the restored theme 2 comes
        // from the save.
        Midlet.set("GameState", "themeIndex", 1);
        Midlet.continueGame();
        assertEquals(1, Midlet.num("GameState", "levelNumber"));
        assertEquals(3, Midlet.num(Midlet.game(), "difficulty"));
        assertEquals(2, Midlet.num("GameState", "themeIndex"));

        // A save written straight for level 14 with difficulty 2, whose equipment multipliers and
        // slot levels are read back below.
        Midlet.saveAt(14, 2, 2212);
        Midlet.continueGame();
        assertEquals(14, Midlet.num("GameState", "levelNumber"));
        assertEquals(2, Midlet.num(Midlet.game(), "difficulty"));
        assertEquals(2, Midlet.num("GameState", "themeIndex"));
        assertEquals(1, Midlet.num("GameState", "equipMultiplierA"));
        assertEquals(2, Midlet.num("GameState", "equipMultiplierB"));
        assertEquals(2, Midlet.num("GameState", "equipMultiplierC"));
        Object[] slots = (Object[]) Midlet.get("GameState", "slots");
        assertEquals(3, Midlet.num(slots[4], "level"));
    }
}
