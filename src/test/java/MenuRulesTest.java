/*
 * Checks the save text, word wrapping, the language tables and the back key against the running
 * MIDlet, through reflection. All tests share one MIDlet, started once in the main menu. Whatever
 * one test writes stays in place for the tests that run after it: the save record, the language
 * code and the edited menu text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The save text, the text wrapping, the five language files and the menu keys.
 */
public class MenuRulesTest {
    /**
     * Runs once for the class. Every test expects the game loop to be running and the main menu
     * (screen 1) reached.
     */
    @BeforeClass
    public static void startMidlet() {
        Midlet.startInMainMenu();
    }

    /**
     * Reads an int[] field of the current game object. The cast fails if the field holds any other
     * type.
     */
    private static int[] ints(String field) {
        return (int[]) Midlet.get(Midlet.game(), field);
    }

    @Test
    public void saveTextRoundTrip() {
        // Twelve zeros, the same length as levelCounters, which the load below compares whole.
        int[] none = new int[12];
        // Arguments are level 1, score 0, difficulty 2, settings 1, ten zero scores, five zero
        // counts and the zero counters. The exact expected text pins the field order and
        // separators of encodeState.
        assertEquals("1,0.2;1:0[0]0@0#0$0%0^0&0*0(0)0/0_0=0+0a0b0c0d0e0f0g0h0i0j0k0",
                Midlet.call("GameScreen", "encodeState", 1, 0, 2, 1, new int[10], 0, 0, 0, 0, 0, none));

        int[] scores = {1, 2, 3, 4, 5, 60, 50, 40, 30, 20};
        int[] counters = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // saveText writes this to the record store and loadConfig reads it back as the game does
        // at start. Of the five counts 7 to 11, the first lands in bankedServed and the last in
        // bankedTime.
        Midlet.call("GameScreen", "saveText", Midlet.call("GameScreen", "encodeState", -1, 4321, 3, 2212, scores, 7, 8, 9, 10, 11, counters));
        Midlet.call(Midlet.get("GameScreen", "instance"), "loadConfig");
        Object game = Midlet.game();
        assertEquals(-1, Midlet.num(game, "nextLevelIndex"));
        assertEquals(4321, Midlet.num(game, "totalScore"));
        // The one saved score fills both totalScore and savedScore.
        assertEquals(4321, Midlet.num(game, "savedScore"));
        assertEquals(3, Midlet.num(game, "savedDifficulty"));
        assertArrayEquals(scores, ints("highScores"));
        assertEquals(11, Midlet.num(game, "bankedTime"));
        assertEquals(7, Midlet.num(game, "bankedServed"));
        assertArrayEquals(counters, ints("levelCounters"));
        // Settings 2212 come back as C 2, B 2, A 1 and theme 2.
        assertEquals(2, Midlet.num("GameState", "equipMultiplierC"));
        assertEquals(2, Midlet.num("GameState", "equipMultiplierB"));
        assertEquals(1, Midlet.num("GameState", "equipMultiplierA"));
        assertEquals(2, Midlet.num("GameState", "themeIndex"));

        Object screen = Midlet.get("GameScreen", "instance");
        // decodeSettings can also be called alone. With 0 it gives theme 1, not 0, and A 0.
        Midlet.call(screen, "decodeSettings", 0);
        assertEquals(1, Midlet.num("GameState", "themeIndex"));
        assertEquals(0, Midlet.num("GameState", "equipMultiplierA"));
    }

    @Test(timeout = 60000)
    public void wrapTextBreaksAtSlashesAndSpaces() {
        // Width 10 breaks "one two three" before "three". Every line after the first keeps a
        // trailing space.
        assertArrayEquals(new String[] {"one two", "three "}, (String[]) Midlet.call("GameScreen", "wrapText", "one two three", 10));
        // A slash forces a break and is dropped, so "one/two three" gives "one " even though it
        // fits in 18.
        assertArrayEquals(new String[] {"one ", "two three "}, (String[]) Midlet.call("GameScreen", "wrapText", "one/two three", 18));
        // A word longer than the width stays whole on its own line rather than being cut.
        assertArrayEquals(new String[] {"abcdefghijkl", "ab "}, (String[]) Midlet.call("GameScreen", "wrapText", "abcdefghijkl ab", 6));

        // An intro page whose first word is wider than its 16-character lines is broken at the width.
        ((String[]) Midlet.get(Midlet.game(), "menuTextA"))[8] = "Geschwindigkeitsbegrenzung gilt.";
        // Starting level 5 pages through the intro with the edited page. The test passes only if
        // play is reached within the stepping limit of Midlet.level.
        Midlet.level(5, 1);
        assertTrue(Midlet.playing());
    }

    @Test
    public void everyLanguageFillsEveryTable() {
        Object game = Midlet.game();
        // Language codes run from 1 to 5, and each one reloads every table before the checks.
        for (int language = 1; language <= 5; language++) {
            Midlet.set("GameScreen", "languageCode", language);
            String[] header = (String[]) Midlet.call(game, "loadTexts");
            for (String field : new String[] {"labels", "menuTextA", "menuTextB", "menuTextC"}) {
                for (String line : (String[]) Midlet.get(game, field)) {
                    assertNotNull(language + " " + field, line);
                }
            }
            for (String line : header) {
                assertNotNull(line);
            }
            // Index 8 of the title labels must be set by each language.
            assertNotNull(((String[]) Midlet.get("GameScreen", "titleLabels"))[8]);
        }
        // After the loop language 5 is still loaded, so this checks its menuTextC entry 5.
        assertEquals("Fin.", ((String[]) Midlet.get(game, "menuTextC"))[5]);
        Midlet.set("GameScreen", "languageCode", 2);
        Midlet.call(game, "loadTexts");
        String[] credits = (String[]) Midlet.get("GameScreen", "creditsLines");
        for (int i = 3; i < credits.length; i++) {
            assertTrue(i + " " + credits[i], credits[i] != null && credits[i].length() <= 18);
        }
        assertEquals("publisher.example", credits[59]);
    }

    @Test
    public void backOnTheMainMenuIsIgnored() {
        // Goes to the main menu directly, since an earlier test may have left the game on another
        // screen.
        Midlet.call(Midlet.get("GameScreen", "instance"), "gotoScreen", 1);
        Midlet.key(-4);
        assertEquals(1, Midlet.screen());
        // Moves the selection down with 8, then presses back again. Back is ignored whichever item
        // is selected.
        Midlet.key(56);
        Midlet.key(-4);
        assertEquals(1, Midlet.screen());
    }
}
