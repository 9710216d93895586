/*
 * Checks main menu cursor movement with 8 down and 2 up, first with no save, where items 2 to 8
 * wrap, then after a save, where Continue at item 1 joins the wrap.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu scrolls with 2 and 8 and wraps, skipping Continue while there is no save.
 */
public class MainMenuTest {
    private static int cursor() {
        return Midlet.num(Midlet.get("GameScreen", "instance"), "menuCursor");
    }

    @Test
    public void scrollWrapsPastContinueWithoutSave() {
        Midlet.startInMainMenu();
        assertEquals(-1, Midlet.num(Midlet.game(), "nextLevelIndex"));
        assertEquals(2, cursor());
        // Without a save, 8 walks items 3 to 8 and wraps to 2, and 2 from there wraps back to 8,
        // never stopping on item 1.
        for (int item = 3; item <= 8; item++) {
            Midlet.key(56);
            assertEquals(item, cursor());
        }
        Midlet.key(56);
        assertEquals(2, cursor());
        Midlet.key(50);
        assertEquals(8, cursor());

        // After a save, entering the menu again starts the cursor on Continue, which now takes
        // part in the wrap both ways.
        Midlet.saveAt(3, 1, 1);
        Midlet.call(Midlet.get("GameScreen", "instance"), "gotoScreen", 1);
        assertEquals(1, cursor());
        Midlet.key(50);
        assertEquals(8, cursor());
        Midlet.key(56);
        assertEquals(1, cursor());
        assertEquals("Continue", Midlet.label(1, 1));
    }
}
