/*
 * From the first screen moves down to the second language and picks it, then checks that menu
 * labels, game texts, credits, help and the sound question all come from the French text file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Choosing a language loads its text file.
 */
public class LanguageTest {
    @Test
    public void frenchTextsThenSoundQuestion() {
        Midlet.start();
        Midlet.key(56);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 9, 5000);
        // The choice leads to screen 9, the sound question, with language code 2.
        assertEquals(2, Midlet.num("GameScreen", "languageCode"));
        assertEquals("Nouvelle partie", Midlet.label(1, 2));
        assertEquals("Jouer avec le son ?", Midlet.label(9, 0));
        assertEquals("Niveau", Midlet.text(0));
        assertEquals("_:", Midlet.get("GameState", "separator"));
        assertTrue(((String[]) Midlet.get("GameScreen", "alternateCredits"))[0].startsWith("Les clients"));
        assertTrue(((String[]) Midlet.get(Midlet.game(), "menuTextA"))[0].startsWith("Niveau 1."));
        assertEquals("Producteur :", ((String[]) Midlet.get("GameScreen", "creditsLines"))[4]);
    }
}
