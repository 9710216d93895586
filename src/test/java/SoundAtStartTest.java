import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Answering Yes to the sound question turns sound on and asks for the menu music.
 */
public class SoundAtStartTest {
    @Test
    public void yesStartsMenuMusic() {
        Midlet.start();
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 9, 5000);
        assertEquals("Yes", Midlet.label(9, 2));
        Midlet.key(56);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 1, 5000);
        assertEquals(1, Midlet.num("GameScreen", "soundEnabled"));
        assertEquals(0, Midlet.num("GameState", "currentMusicTrack"));
    }
}
