import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet from its .jad in MicroEmulator, headless with a memory record store,
 * as a phone would. The game's classes live in the MIDlet's own class loader, so keys go to
 * MainCanvas and the game's fields are read through that loader.
 */
final class Midlet {
    static final int NO_KEY = 16764142;
    private static ClassLoader loader;
    private static Thread loop;

    /**
     * Starts the MIDlet from the .jad and returns at once, while the splash shows.
     */
    static void launch() {
        Headless.main(new String[] {System.getProperty("jad")});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * Starts the MIDlet and waits for the language menu (screen 0).
     */
    static void start() {
        launch();
        waitFor(() -> get("Main", "initialized").equals(Boolean.TRUE), 20000);
    }

    /**
     * Starts the MIDlet, picks English and sound off, and waits for the main menu.
     */
    static void startInMainMenu() {
        start();
        key(53);
        key(53);
        waitFor(() -> screen() == 1, 5000);
    }

    /**
     * From the main menu: New game, the difficulty (1 to 3) and the character (1 or 2), then
     * through the intro pages into play.
     */
    static void newCampaign(int difficulty, int character) {
        key(53);
        waitFor(() -> screen() == 3, 5000);
        for (int i = 1; i < difficulty; i++) {
            key(56);
        }
        key(53);
        choose(character);
        untilPlaying();
    }

    /**
     * From play: back, the in-game menu's Main menu item and Yes to its question.
     */
    static void quitToMainMenu() {
        key(-4);
        waitFor(() -> screen() == 4, 2000);
        for (int i = 0; i < 4; i++) {
            key(56);
        }
        key(53);
        key(53);
        waitFor(() -> screen() == 1, 2000);
    }

    /**
     * On the character screen (10): picks character 1 or 2.
     */
    static void choose(int character) {
        waitFor(() -> screen() == 10, 5000);
        if (character == 2) {
            key(56);
        }
        key(53);
        waitFor(() -> screen() == -1, 20000);
    }

    /**
     * Confirms the chapter screen and the intro pages until play starts.
     */
    static void untilPlaying() {
        for (int i = 0; i < 8 && !playing(); i++) {
            confirm();
        }
        waitFor(Midlet::playing, 2000);
    }

    static boolean playing() {
        return get("GameState", "inPlay").equals(Boolean.TRUE) && num(game(), "menuState") == 0;
    }

    /**
     * Presses 5 once the screen takes it: a prompt at once, the results, intro and ending screens
     * once their step counter says 5 steps have passed since the last confirm.
     */
    static void confirm() {
        press(53);
    }

    /**
     * Sends the key as confirm sends 5.
     */
    static void press(int code) {
        waitFor(() -> get("GameState", "inPlay").equals(Boolean.TRUE) || num(game(), "stateTimer") >= 4, 20000);
        key(code);
    }

    /**
     * Writes a save at the given level with the game's own encoder and reads it back as the game
     * does at start, so the main menu offers Continue.
     */
    static void saveAt(int level, int difficulty, int settings) {
        call("GameScreen", "saveText", call("GameScreen", "encodeState", level, 0, difficulty, settings, get(game(), "highScores"), 0, 0, 0, 0, 0, new int[12]));
        call(get("GameScreen", "instance"), "loadConfig");
    }

    /**
     * From the main menu: Continue, up to the level's first intro screen.
     */
    static void continueGame() {
        call(get("GameScreen", "instance"), "gotoScreen", 1);
        key(53);
        waitFor(() -> screen() == -1 && num(game(), "menuState") == 3, 20000);
    }

    /**
     * Lets the level send no more units, as when it has sent them all.
     */
    static void noMoreUnits() {
        call(get(game(), "deck"), "setTotal", 0);
    }

    /**
     * Ends the level in play with the given score: the clock runs out and the end prompt shows.
     */
    static void endWith(int score) {
        set(game(), "score", score);
        timeUp();
        waitFor(() -> num("GameState", "stage") >= 100 && get("GameState", "stageLocked").equals(Boolean.TRUE), 5000);
    }

    /**
     * The pass, good and perfect scores of the level loaded.
     */
    static int threshold(int i) {
        return ((int[]) get(game(), "scoreThresholds"))[i];
    }

    /**
     * Moves the level clock so that the time is up.
     */
    static void timeUp() {
        set("GameState", "levelStartMillis", System.currentTimeMillis() - 1000000L);
    }

    /**
     * The first unit seated in the given slot, or null.
     */
    static Object unitIn(int slot) {
        int owner = num(((Object[]) get("GameState", "slots"))[slot], "owner");
        return owner == -1 ? null : ((Object[]) get("GameState", "sprites"))[owner];
    }

    static Object player() {
        return get("GameState", "player");
    }

    static int cardId(Object card) {
        return card == null ? -1 : num(card, "id");
    }

    private static Graphics field;

    /**
     * Starts a level the way the menus do (init, then startLevel) and confirms its intro pages,
     * stepping the game from the test thread while the game loop waits on the main menu.
     */
    static void level(int level, int difficulty) {
        call(get("GameScreen", "instance"), "gotoScreen", 1);
        call(game(), "init");
        call(game(), "startLevel", level, difficulty);
        for (int i = 0; i < 100 && !playing(); i++) {
            step(i % 6 == 5 ? 53 : NO_KEY);
        }
        if (!playing()) {
            throw new AssertionError("level " + level + " did not start");
        }
    }

    /**
     * One step of the game as the loop runs it: the logic for the key, then a frame.
     */
    static void step(int key) {
        if (field == null) {
            field = Image.createImage(132, 176).getGraphics();
        }
        call(game(), "processKey", key);
        call(game(), "paint", field);
    }

    /**
     * Steps with no key until the condition holds.
     */
    static void stepUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            step(NO_KEY);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in 1000 steps");
        }
    }

    /**
     * The unit waiting longest at the entry, once one has arrived.
     */
    static Object arrived() {
        Object deck = get(game(), "deck");
        stepUntil(() -> !(Boolean) call(deck, "isEmpty"));
        return ((Object[]) get("GameState", "sprites"))[(Integer) call(deck, "nextSpriteIndex")];
    }

    /**
     * Seats the next waiting unit in the slot of the key (0, then the slot key) and steps until it
     * sits there.
     */
    static Object seat(int slotKey, int slot) {
        Object unit = arrived();
        step(48);
        step(slotKey);
        stepUntil(() -> unitIn(slot) == unit && num(unit, "state") == 1);
        return unit;
    }

    /**
     * Walks to the unit with its slot key, greets it and steps until its first order is up.
     */
    static void greet(int slotKey, Object unit) {
        step(slotKey);
        stepUntil(() -> get(unit, "dead").equals(Boolean.TRUE) && num(unit, "stunTicks") == 0 && num(player(), "state") == 1);
    }

    static Object card(int id) {
        for (Field constant : type("GameState").getDeclaredFields()) {
            if (constant.getType() == type("CardType")) {
                Object card = get("GameState", constant.getName());
                if (num(card, "id") == id) {
                    return card;
                }
            }
        }
        throw new AssertionError("no card " + id);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A static field of a game class, or a field of a game object.
     */
    static Object get(Object classNameOrObject, String name) {
        try {
            if (classNameOrObject instanceof String) {
                return field(type((String) classNameOrObject), name).get(null);
            }
            return field(classNameOrObject.getClass(), name).get(classNameOrObject);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object classNameOrObject, String name) {
        Object value = get(classNameOrObject, name);
        return value instanceof Long ? (int) (long) (Long) value : (Integer) value;
    }

    static void set(Object classNameOrObject, String name, Object value) {
        try {
            if (classNameOrObject instanceof String) {
                field(type((String) classNameOrObject), name).set(null, value);
            } else {
                field(classNameOrObject.getClass(), name).set(classNameOrObject, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls a static method of a game class, or a method of a game object, by name and count of
     * arguments.
     */
    static Object call(Object classNameOrObject, String name, Object... args) {
        Class<?> type = classNameOrObject instanceof String ? type((String) classNameOrObject) : classNameOrObject.getClass();
        Object target = classNameOrObject instanceof String ? null : classNameOrObject;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object game() {
        return get("GameScreen", "game");
    }

    static int screen() {
        return num("GameScreen", "screenId");
    }

    static String label(int screen, int item) {
        return ((String[][]) get("GameScreen", "menuItemLabels"))[screen][item];
    }

    static String text(int label) {
        return ((String[]) get(game(), "labels"))[label];
    }

    /**
     * Sends a key to the canvas as the phone does, while the game loop sleeps between two frames
     * with 40 ms or more of its 125 ms frame left, so that it cannot wake while the key is set,
     * and waits until the loop has taken it.
     */
    static void key(int code) {
        waitFor(Midlet::loopSleeps, 20000);
        call(get("MainCanvas", "instance"), "keyPressed", code);
        waitFor(() -> num("MainCanvas", "lastKey") == NO_KEY, 5000);
    }

    private static boolean loopSleeps() {
        if (loop == null) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : entry.getValue()) {
                    if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) {
                        loop = entry.getKey();
                    }
                }
            }
        }
        // Read before the loop is seen asleep: a frame that begins after that can only make it older.
        long frameBegin = (Long) get(get("GameScreen", "instance"), "frameBeginMs");
        if (loop == null || loop.getState() != Thread.State.TIMED_WAITING) {
            return false;
        }
        StackTraceElement[] stack = loop.getStackTrace();
        return stack.length > 1 && stack[1].getClassName().equals("GameScreen") && stack[1].getMethodName().equals("run")
                && System.currentTimeMillis() - frameBegin < 125 - 40;
    }

    /**
     * The colour of one pixel of the 132x176 frame buffer, as 0xRRGGBB.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get("MainCanvas", "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * The save text in record store "MM", or null without one. It is read while the game loop
     * sleeps: both threads open the same store object, and a close by one makes a read or write of
     * the other fail.
     */
    static String save() {
        waitFor(Midlet::loopSleeps, 20000);
        return call("GameScreen", "hasSaveRecord").equals(Boolean.TRUE) ? new String((byte[]) call("GameScreen", "loadRecord")) : null;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Midlet() {
    }
}
