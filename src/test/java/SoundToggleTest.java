import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main-menu Sound item turns sound on with the menu music and off again; answering No
 * at start asks for no music.
 */
public class SoundToggleTest {
    @Test
    public void soundItemTogglesMusic() {
        Midlet.startInMainMenu();
        assertEquals(0, Midlet.num("GameScreen", "soundEnabled"));
        assertEquals(-1, Midlet.num("GameState", "currentMusicTrack"));
        for (int i = 2; i < 5; i++) {
            Midlet.key(56);
        }
        Midlet.key(53);
        assertEquals(1, Midlet.num("GameScreen", "soundEnabled"));
        assertEquals(0, Midlet.num("GameState", "currentMusicTrack"));
        Midlet.key(53);
        assertEquals(0, Midlet.num("GameScreen", "soundEnabled"));
        assertEquals(-1, Midlet.num("GameState", "currentMusicTrack"));
        assertEquals(" off", Midlet.text(95));
    }
}
