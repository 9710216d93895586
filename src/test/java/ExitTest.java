/*
 * Moves down the main menu to the exit item, answers its question with 5, and checks that the
 * screen instance is gone, screenMode is q and the MIDlet was destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit and Yes end the game loop and destroy the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        Midlet.startInMainMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Six presses of 8 take the cursor from item 2 to item 8, the exit question on screen 7.
        for (int i = 2; i < 8; i++) {
            Midlet.key(56);
        }
        Midlet.key(53);
        Midlet.waitFor(() -> Midlet.screen() == 7, 2000);
        // The answer is sent straight to MainCanvas.keyPressed on the canvas instance.
        Midlet.call(Midlet.get("MainCanvas", "instance"), "keyPressed", 53);
        Midlet.waitFor(() -> Midlet.get("GameScreen", "instance") == null, 3000);
        assertEquals('q', Midlet.get("GameScreen", "screenMode"));
        Midlet.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
