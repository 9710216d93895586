/*
 * Starts a campaign and uses the in-game menu items in turn: resume, hints off and its record,
 * sound, restart, and leaving for the main menu after confirming.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Back during play opens the in-game menu: resume, hints on or off (kept in record 2),
 * sound, restart, and the main menu after its question.
 */
public class InGameMenuTest {
    private static void open() {
        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == 4, 2000);
    }

    /**
     * The cursor starts on item 1, so item minus 1 presses of 8 reach the entry before 5 picks it.
     */
    private static void pick(int item) {
        for (int i = 1; i < item; i++) {
            Midlet.key(56);
        }
        Midlet.key(53);
    }

    @Test
    public void menuItemsDoTheirWork() {
        Midlet.startInMainMenu();
        Midlet.newCampaign(1, 1);
        open();
        assertEquals("Resume", Midlet.label(4, 1));
        pick(1);
        Midlet.waitFor(Midlet::playing, 2000);

        open();
        // Hints off must leave the cursor on item 3 and survive loadRecord, which reads record 2
        // back over the true set in memory.
        pick(3);
        assertEquals(Boolean.FALSE, Midlet.get("GameState", "hintsEnabled"));
        assertEquals(3, Midlet.num(Midlet.get("GameScreen", "instance"), "menuCursor"));
        Midlet.set("GameState", "hintsEnabled", true);
        Midlet.call("GameScreen", "loadRecord");
        assertEquals(Boolean.FALSE, Midlet.get("GameState", "hintsEnabled"));
        // One press of 8 moves to item 4, sound, and 5 turns it on; back then returns to play.
        Midlet.key(56);
        Midlet.key(53);
        assertEquals(1, Midlet.num("GameScreen", "soundEnabled"));
        Midlet.key(-4);
        Midlet.waitFor(Midlet::playing, 2000);

        open();
        pick(2);
        // Restart passes through menuState 3 on the game screen before play resumes.
        Midlet.waitFor(() -> Midlet.screen() == -1 && Midlet.num(Midlet.game(), "menuState") == 3, 2000);
        Midlet.untilPlaying();

        open();
        // Item 5 asks first on screen 6; back returns to the menu, and picking it again and
        // answering 5 leaves play for the main menu.
        pick(5);
        Midlet.waitFor(() -> Midlet.screen() == 6, 2000);
        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == 4, 2000);
        pick(5);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 1, 2000);
        assertEquals(Boolean.FALSE, Midlet.get("GameState", "inPlay"));
    }
}
