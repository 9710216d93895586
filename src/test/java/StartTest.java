import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MIDlet starts in its host: title splash, logo, the first image pack, then the language
 * menu.
 */
public class StartTest {
    @Test
    public void splashLogoThenLanguageMenu() {
        Midlet.launch();
        Midlet.waitFor(() -> Midlet.pixel(66, 88) == 0x1e5aa0, 5000);
        Midlet.waitFor(() -> Midlet.pixel(66, 88) == 0xa02828, 8000);
        assertEquals(112, Midlet.num("GameScreen", "loadedImageCount"));
        Midlet.waitFor(() -> Midlet.get("Main", "initialized").equals(Boolean.TRUE), 8000);
        assertEquals(0, Midlet.screen());
        assertEquals("English", Midlet.label(0, 1));
        assertEquals("Español", Midlet.label(0, 5));
        Midlet.waitFor(() -> Midlet.pixel(0, 88) == 0x64a0dc, 2000);
    }
}
