import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J1: the MIDlet starts in its host.
 */
public class StartTest {
    @Test
    public void splashThenLanguageMenu() {
        Midlet.start();
        assertEquals(112, Midlet.num("GameScreen", "loadedImageCount"));
        assertEquals("English", Midlet.label(0, 1));
        assertEquals(2, Midlet.num("MainCanvas", "stage"));
        Midlet.frames(2);
        assertNotEquals(0, Midlet.pixel(0, 0));
    }
}
