/*
 * Drives the tutorial by key presses: each answer waits for GameState's stageLocked flag before
 * sending its key, and the test checks how stage, the player and a unit in place 5 change after
 * each one. It then saves at levels 7, 13 and 19, continues each save, answers that level's three
 * prompts and checks the matching multiplier is 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tutorial prompts show, wait for their key and go on, each key doing the move its prompt
 * asks for; the choices of levels 7, 13 and 19 set equipMultiplierA, B and C.
 */
public class TutorialTest {
    /**
     * Answers the prompt once it shows.
     */
    private static void answer(int key) {
        // Waiting up to 15 seconds for the lock keeps a key from arriving before its prompt is up.
        Midlet.waitFor(() -> Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE), 15000);
        Midlet.key(key);
    }

    private static boolean emptyHanded(Object player) {
        // Empty-handed means both heldItem and pendingItem are null.
        return Midlet.get(player, "heldItem") == null && Midlet.get(player, "pendingItem") == null;
    }

    @Test
    public void promptsWaitForTheirKeyAndChoicesAreKept() {
        Midlet.startInMainMenu();
        Midlet.newCampaign(1, 1);
        Midlet.waitFor(() -> Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE), 15000);
        assertEquals(0, Midlet.num("GameState", "stage"));
        assertTrue(Midlet.text(33).contains("0"));
        // Key 42 is not the key this prompt wants, so stage must stay at 0 until key 48 is
        // pressed.
        Midlet.key(42);
        assertEquals(0, Midlet.num("GameState", "stage"));
        Midlet.key(48);
        Midlet.waitFor(() -> Midlet.num("GameState", "stage") == 1 && Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE), 2000);
        Midlet.key(57);
        // A unit appearing in place 5 marks the end of the prompt; stage is then expected to be 2.
        Midlet.waitFor(() -> Midlet.unitIn(5) != null, 2000);
        assertEquals(2, Midlet.num("GameState", "stage"));

        Object unit = Midlet.unitIn(5);
        Object player = Midlet.player();
        answer(57);
        answer(42);
        answer(57);
        Midlet.waitFor(() -> emptyHanded(player), 5000);
        // An order of two cards takes its second card unprompted.
        while (Midlet.num(unit, "state") != 5) {
            // The panel is read again on each pass rather than kept from an earlier one.
            Object leftPanel = Midlet.get("GameState", "leftPanel");
            Midlet.waitFor(() -> !(Boolean) Midlet.call(leftPanel, "isDone"), 8000);
            Midlet.key(42);
            // Key 42 should give the player an item, and key 57 should then leave them
            // empty-handed again.
            Midlet.waitFor(() -> !emptyHanded(player), 5000);
            Midlet.key(57);
            Midlet.waitFor(() -> emptyHanded(player), 5000);
        }
        answer(53);
        answer(57);
        answer(50);
        Midlet.waitFor(() -> Midlet.num("GameState", "stage") == 8 && Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE), 15000);
        // By stage 8 the player is back at x 66 and at the Player class's homeY, holding nothing.
        assertEquals(66, Midlet.num(player, "posX"));
        assertEquals(Midlet.num("Player", "homeY"), Midlet.num(player, "posY"));
        assertTrue(emptyHanded(player));
        answer(48);
        Midlet.waitFor(() -> Midlet.num("GameState", "stage") == 9 && Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE), 2000);
        assertEquals(Boolean.TRUE, Midlet.get(player, "busy"));
        answer(57);
        Midlet.waitFor(() -> Midlet.unitIn(5) != null, 2000);
        assertEquals(10, Midlet.num("GameState", "stage"));
        Midlet.quitToMainMenu();

        String[] multipliers = {"equipMultiplierA", "equipMultiplierB", "equipMultiplierC"};
        int[] levels = {7, 13, 19};
        for (int i = 0; i < 3; i++) {
            Midlet.saveAt(levels[i], 1, 1);
            Midlet.continueGame();
            Midlet.untilPlaying();
            // The first prompt stage is 29, 32 or 35 for i of 0, 1 or 2.
            int first = 29 + 3 * i;
            Midlet.waitFor(() -> Midlet.num("GameState", "stage") == first && Midlet.get("GameState", "stageLocked").equals(Boolean.TRUE), 3000);
            answer(53);
            Midlet.waitFor(() -> Midlet.num("GameState", "stage") == first + 1, 2000);
            answer(53);
            Midlet.waitFor(() -> Midlet.num("GameState", "stage") == first + 2, 2000);
            // The third prompt takes key 54 and then key 53 before the stage moves on.
            answer(54);
            answer(53);
            Midlet.waitFor(() -> Midlet.num("GameState", "stage") == first + 3, 2000);
            assertEquals(2, Midlet.num("GameState", multipliers[i]));
            if (i == 0) {
                // Only at level 7 is slot 1's level checked as well, and it must be 2.
                Object[] slots = (Object[]) Midlet.get("GameState", "slots");
                assertEquals(2, Midlet.num(slots[1], "level"));
            }
            Midlet.quitToMainMenu();
        }
    }
}
