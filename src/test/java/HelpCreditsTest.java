/*
 * Opens help, item 6, and credits, item 7, from the main menu and checks that 8 and 2 move
 * creditsOffset by 14 lines each way and that back returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help and credits page by 14 lines with 2 and 8, and back returns to the main menu. The
 * credits open with the MIDlet's vendor, name and version.
 */
public class HelpCreditsTest {
    /**
     * Without a save the cursor starts on item 2, so item minus 2 presses of 8 reach the entry;
     * both pages show in screenMode t.
     */
    private static void open(int item) {
        for (int i = 2; i < item; i++) {
            Midlet.key(56);
        }
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.get("GameScreen", "screenMode").equals('t'), 2000);
    }

    private static int offset() {
        return Midlet.num(Midlet.get("GameScreen", "instance"), "creditsOffset");
    }

    @Test
    public void helpAndCreditsPage() {
        Midlet.startInMainMenu();
        open(6);
        assertEquals(105, Midlet.num("GameScreen", "creditsPage"));
        // Help has to run past one page of 14 lines for the page step to show.
        assertTrue(((String[]) Midlet.get("GameScreen", "alternateCredits")).length > 14);
        Midlet.key(56);
        assertEquals(14, offset());
        Midlet.key(50);
        assertEquals(0, offset());
        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == 1, 2000);

        open(7);
        assertEquals(99, Midlet.num("GameScreen", "creditsPage"));
        String[] lines = (String[]) Midlet.get("GameScreen", "creditsLines");
        // The credits open with the vendor, name and version read from the MIDlet.
        assertEquals("Game developers", lines[0]);
        assertEquals("Game", lines[1]);
        assertEquals("v.1.0", lines[2]);
        for (int i = 0; i < 4; i++) {
            Midlet.key(56);
        }
        // Four presses of 8 reach only 42, three pages, so the offset stops at the last page; one
        // press of 2 goes back to 28.
        assertEquals(42, offset());
        Midlet.key(50);
        assertEquals(28, offset());
        Midlet.key(-4);
        Midlet.waitFor(() -> Midlet.screen() == 1, 2000);
    }
}
