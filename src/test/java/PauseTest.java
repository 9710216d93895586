import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * When the phone pauses the MIDlet or hides its canvas during play, the in-game menu opens;
 * showing the canvas again resumes the music.
 */
public class PauseTest {
    @Test
    public void pauseOpensTheInGameMenu() throws Exception {
        Midlet.start();
        Midlet.key(53);
        Midlet.key(56);
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 1, 5000);
        Midlet.newCampaign(1, 1);

        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(4, Midlet.screen());
        Midlet.key(-4);
        Midlet.waitFor(Midlet::playing, 2000);

        Object canvas = Midlet.get("MainCanvas", "instance");
        Midlet.call(canvas, "hideNotify");
        assertEquals(4, Midlet.screen());
        Midlet.set("GameState", "lastMusicId", 0);
        Midlet.set("GameState", "currentMusicTrack", -1);
        Midlet.call(canvas, "showNotify");
        assertEquals(0, Midlet.num("GameState", "currentMusicTrack"));
    }
}
