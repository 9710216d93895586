/*
 * Runs the menus, credits and main loop of a 132x176 MIDP game, and keeps its save. start builds
 * the single instance and a thread running run. Each frame, run sends MainCanvas.lastKey to
 * handleKeys, changeScreen and gotoScreen while screenId names a menu row, or to GameState or
 * credits paging while it is -1, then asks the canvas to repaint. paint draws by screenMode and
 * screenId. Menus are rows of menuItemIds chosen by screenId, labelled by the parallel
 * menuItemLabels. Progress is one separator-delimited text in record 1 of store "MM", built by
 * encodeState and read back by loadRecord and the parse methods; record 2 holds the hints flag.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only start creates the object, and it is reached through instance. Most fields are static, so
 * other classes can read screen and loading state without a reference.
 */
public final class GameScreen implements Runnable {
    
    /**
     * Set by start and set back to null once run's loop ends.
     */
    public static GameScreen instance;
    /**
     * 1 means sound on and 0 off. It is toggled by ids 1200 and 4200 and set by 77100 and 77200,
     * and it picks the on or off suffix that drawMenu appends to the sound item.
     */
    public static int soundEnabled;
    /**
     * Copied from soundEnabled by saveMusicFlag while screen 1 or 4 is open. checkResume turns a
     * true value back into sound on with musicResume set.
     */
    private static boolean musicPending;
    /**
     * Both flags are computed by updateCredits from creditsOffset and read by drawCredits to
     * decide whether to draw the up and down arrows.
     */
    private static boolean hasPrevPage;
    private static boolean hasNextPage;
    
    /**
     * One row per screenId. In rows with several entries, index 0 is the id sent when the back key
     * (-4) is pressed and entries 1 onward are the selectable items. A single-entry row is a
     * message screen: select sends its id plus one and back sends the id itself. For example, row
     * 7 sends 6001 on select (end the loop) and 6000 on back (main menu).
     */
    static int[][] menuItemIds = {
        /* Language menu */
        { 66000, 1, 2, 3, 4, 5 },
        /* Main menu */
        { 1000, 1050, 1100, 1150, 100, 1200, 105, 99, 7 },    
        /* Normal game selection */
        { 300, 303, 304, 305, 306, 307 },
        /* Challenge game selection */
        { 14, 11, 12, 13 },
        /* In-game menu */
        { 4000, 4100, 4225, 4275, 4200, 6, 4250 },
        /* Alternative in-game menu, filled in with the strings */
        { },
        /* Message screens */
        { 5000 },
        { 6000 },
        { 3900 },
        /* Sound menu */
        { 77000, 77100, 77200 },
        /* Mode selection */
        { 3950, 3951, 3952 }
    };
    
    /**
     * Parallel to menuItemIds, so menuItemLabels[screenId][i] is the text of
     * menuItemIds[screenId][i]. Row 0 is filled in the constructor and the other rows by
     * loadStrings.
     */
    static String[][] menuItemLabels = new String[menuItemIds.length][];
    
    /**
     * True after ids 11 to 13 and false after 303 to 307. It decides whether 3951 and 3952 start a
     * saved run from level 1 or a single level, and where back (3950) leads from the mode screen.
     */
    private boolean challengeMode = true;
    /**
     * The id last picked on the challenge or normal screen. In challenge mode selectedOption % 10
     * is the difficulty (12 gives 2); otherwise the id itself is passed to startLevel.
     */
    private int selectedOption = 0;
    
    /* Main midlet reference */
    public static Main midlet;
    /**
     * run loops until this is 'q'. 'p' hands frames to GameState, 't' shows credits, 'n' fills the
     * screen black under the menu, and 'g' draws a red box with titleLabels[0].
     */
    public static char screenMode;
    /**
     * Row of menuItemIds being shown, or -1 while no menu is open.
     */
    public static int screenId;
    /* Current menu item */
    public int menuCursor;
    /**
     * 1 to 5 from the language menu. Only the value 2 changes the separator and levelSuffix
     * strings in loadStrings.
     */
    public static int languageCode;
    /* Credit page number */
    public static int creditsPage;
    /* Current game state */
    public static GameState game;
    
    public final long startTime, stopTime;
    public static int counter = 0;
    /**
     * Difficulty from selectedOption % 10, kept for the challenge start in changeScreen.
     */
    private int selectedDifficulty;
    /* The menu has been drawn */
    public boolean drawn;
    
    /**
     * 55 rows shown 14 at a time by drawCredits and updateCredits; rows left null become blank
     * lines.
     */
    public static String[] creditsLines = new String[55];
    /**
     * Lines for credits page 105. While this is null, page 105 falls back to creditsLines.
     */
    public static String[] alternateCredits;
    /**
     * Read but never written in this class: slot 0 labels the 'g' box, slots 1 to 3 are the score
     * page headings and slots 4 to 8 are its row names.
     */
    public static final String[] titleLabels;
    private static boolean soundPending;
    
    public static int image38Width, image37Width, image17Width, image196Width, noChunks, loadedChunks, image155Width, image155Eighth;
    
    public boolean paused;
    
    /* Current frame times */
    private long frameBeginMs, frameEndMs;
    /* Current frame time */
    public long frameTime;
    
    /**
     * Index of the first credits line drawn. It moves in steps of 14, one page, and never goes
     * below 0.
     */
    private int creditsOffset;
    private static byte[][] cachedBytes;
    static Hashtable cache;
    /**
     * Set when hints are toggled from the in-game menu, so the next paint redraws the game under
     * the menu once before drawMenu.
     */
    private boolean needsRedraw;
    private static int currentImage;
    private boolean hasPendingInput;
    private int spareCounter;
    private boolean softKeysVisible;
    private boolean menuLocked;
    
    /**
     * 360 slots filled in load order: loadImages puts each file's images starting at
     * loadedImageCount, so an image's index depends on which data files were loaded before it.
     * getImage returns null for slots not yet filled.
     */
    public static Image[] images;
    public static int loadedImageCount;
    /**
     * count / 5, so loadImages reports progress at five evenly spaced image positions.
     */
    private static int imagesPerChunk;
    /**
     * Chunk index passed to showProgress (0 to 4 for a file of 100 images), reset to 0 when a file
     * finishes.
     */
    public static int loadProgress;
    /**
     * Incremented after each data file loads; paint draws nothing until it reaches 1.
     */
    public static int loadStage;
    static int loadFailures;
    private static byte[] imageFlags;
    private static Image[] tileCache;
    private static int[] tileIndexes;
    private static int tileCursor;
    private static int[] tileFlags;
    
    /**
     * 125 ms per frame, so run does at most 8 frames a second.
     */
    private final static int FRAME_TIME = 1000 / 8;
    
    static {
        // Credit rows by index. The unset slots stay null and drawLines skips them, which leaves
        // blank 9-pixel gaps between groups.
        creditsLines[3] = " ";
        creditsLines[4] = "Producer:";
        creditsLines[5] = "Paul Weston.";
        creditsLines[7] = "Designer:";
        creditsLines[8] = "Gary Holm.";
        creditsLines[10] = "Lead Programmer:";
        creditsLines[11] = "Owen Carter.";
        creditsLines[13] = "Programmer:";
        creditsLines[14] = "Neil Hardy.";
        creditsLines[16] = "Lead Artist:";
        creditsLines[17] = "Ruth Blake.";
        creditsLines[19] = "Character Artist:";
        creditsLines[20] = "Leo Marsh.";
        creditsLines[22] = "Artist:";
        creditsLines[23] = "Ian Fowler.";
        creditsLines[25] = "Sound Design:";
        creditsLines[26] = "Dean Ritter.";
        creditsLines[28] = "Lead Tester:";
        creditsLines[29] = "Hugo Patel.";
        creditsLines[31] = "Handset Works";
        creditsLines[32] = "Porting Team";
        creditsLines[34] = "Product Manager:";
        creditsLines[35] = "Boris Levin";
        creditsLines[37] = "Team Manager:";
        creditsLines[38] = "Pavel Orlov";
        creditsLines[40] = "Developers:";
        creditsLines[41] = "Denis Frolov";
        creditsLines[42] = "Igor Sokolov";
        creditsLines[43] = "Oleg Popov";
        creditsLines[44] = "Artem Belov";
        creditsLines[46] = "QA Engineers:";
        creditsLines[47] = "Nikita Kuzin";
        creditsLines[48] = "Lev Morozov";
        creditsLines[49] = "Yuri Zaitsev";
        creditsLines[50] = "Anna Petrova";
        creditsLines[51] = "Vera Smirnova";
        creditsLines[53] = "game-support@ ";
        creditsLines[54] = "publisher.example";
        titleLabels = new String[10];
        soundPending = false;
        cachedBytes = new byte[360][];
        cache = null;
        currentImage = -1;
        images = new Image[360];
        loadedImageCount = 0;
        imagesPerChunk = 0;
        loadProgress = 0;
        loadStage = 0;
        loadFailures = 0;
        imageFlags = new byte[1000];
        tileCache = new Image[100];
        tileIndexes = new int[100];
        tileCursor = 0;
        tileFlags = new int[100];
        for (int i = 0; i < 1000; i++) {
            imageFlags[i] = -1;
        }
        for (int i = 0; i < 100; i++) {
            tileFlags[i] = 0;
        }
    }
    
    /**
     * Private, so start is the only way in. GameState must exist before loadConfig, which writes
     * the saved values into it, and loadConfig runs only when the "MM" store is already listed.
     */
    private GameScreen(Main midlet) {
        startTime = 0L;
        stopTime = 0L;
        selectedDifficulty = 0;
        drawn = false;
        paused = false;
        creditsOffset = 0;
        hasPendingInput = false;
        spareCounter = 0;
        softKeysVisible = true;
        menuLocked = false;
        
        GameScreen.midlet = midlet;
        
        // Replaces the in-game row with six entries. Labels are sized from the rows just below, so
        // this must come first for the label row to match.
        menuItemIds[4] = new int [] { 4000, 4100, 4225, 4275, 4200, 6  };
        
        // These labels are fixed here so the language can be picked before any strings load. Slot
        // 0 is blank because row 0's first entry is never shown as an item.
        menuItemLabels[0] = new String[] { "", "English", "Français", "Italiano", "Deutsch", "Español", };
        
        // Starts at 1 to keep the fixed language labels in row 0.
        for (int i = 1, len = menuItemIds.length; i < len; i++) {
            menuItemLabels[i] = new String[menuItemIds[i].length];
        }
        // Hides the loading screen, so showProgress returns at once until something shows it
        // again.
        MainCanvas.loadingVisible = false;
        
        game = new GameState();
        // Checking the store list first means loadRecord is not called when there is no save yet.
        if (GameScreen.hasSaveRecord()) {
            loadConfig();
        }
    }
    
    /**
     * Field order on reading: leading field to nextLevelIndex, the field after the comma to
     * totalScore and savedScore, the field after the dot to savedDifficulty, and the field after
     * the semicolon to decodeSettings. This matches the nextLevel, totalScore, difficulty and
     * settings order of encodeState. A record without a separator makes indexOf return -1, and
     * then substring or parseInt throws.
     */
    private void loadConfig() {
        // Bytes are turned back into text with the platform default encoding, the same one
        // saveText used with getBytes.
        String file = new String(GameScreen.loadRecord());
        
        game.nextLevelIndex = GameScreen.parseLeadingField(file);
        game.totalScore = game.savedScore = parseFieldAfterComma(file);
        
        game.savedDifficulty = parseFieldAfterDot(file);
        
        decodeSettings(parseFieldAfterSemicolon(file));
        
        // The ten high scores sit between ':' and '(', each ended by the next character of the
        // encodeState separator list.
        game.highScores[0] = parseFieldAfterColon(file);
        game.highScores[1] = parseFieldAfterBracket(file);
        game.highScores[2] = parseFieldAfterCloseBracket(file);
        game.highScores[3] = parseFieldAfterAt(file);
        game.highScores[4] = parseFieldAfterHash(file);
        game.highScores[5] = parseFieldAfterDollar(file);
        game.highScores[6] = parseFieldAfterPercent(file);
        game.highScores[7] = parseFieldAfterCaret(file);
        game.highScores[8] = parseFieldAfterAmpersand(file);
        game.highScores[9] = parseFieldAfterStar(file);
        
        // Five banked values, found between '(' and '+'.
        game.bankedServed = parseFieldAfterParen(file);
        game.bankedMisses = parseFieldAfterCloseParen(file);
        game.bankedCombo = parseFieldAfterSlash(file);
        game.bankedHealth = parseFieldAfterUnderscore(file);
        game.bankedTime = parseFieldAfterEquals(file);
        
        // Twelve level counters follow '+', separated by the letters 'a' to 'k'; the last one runs
        // to the end of the text.
        game.levelCounters[0] = parseFieldAfterPlus(file);
        game.levelCounters[1] = parseFieldAfterA(file);
        game.levelCounters[2] = parseFieldAfterB(file);
        game.levelCounters[3] = parseFieldAfterC(file);
        game.levelCounters[4] = parseFieldAfterD(file);
        game.levelCounters[5] = parseFieldAfterE(file);
        
        game.levelCounters[6] = parseFieldAfterF(file);
        game.levelCounters[7] = parseFieldAfterG(file);
        game.levelCounters[8] = parseFieldAfterH(file);
        game.levelCounters[9] = parseFieldAfterI(file);
        game.levelCounters[10] = parseFieldAfterJ(file);
        game.levelCounters[11] = parseFieldAfterK(file);
    }
    
    /**
     * Splits a decimal number into digits, from the thousands down: equipMultiplierC, B and A each
     * get 0, 1 or 2, and the units give themeIndex. For example, 1213 gives C 1 with 213 left, B 2
     * with 13 left, A 1 with 3 left, and theme 3. A digit above 2 is not cut down to one digit, so
     * 3000 leaves 1000 and B ends up 2. The theme values saved by changeScreen are 1 or 2, which
     * decode with all three multipliers at 0.
     */
    public void decodeSettings(int settings) {
        if (settings < 1000) {
            GameState.equipMultiplierC = 0;
            
        } else if (settings < 2000) {
            GameState.equipMultiplierC = 1;
            settings -= 1000;
            
        } else {
            GameState.equipMultiplierC = 2;
            settings -= 2000;
        }
        
        if (settings < 100) {
            GameState.equipMultiplierB = 0;
            
        } else if (settings < 200) {
            GameState.equipMultiplierB = 1;
            settings -= 100;
            
        } else {
            GameState.equipMultiplierB = 2;
            settings -= 200;
        }
        
        if (settings < 10) {
            GameState.equipMultiplierA = 0;
            
        } else if (settings < 20) {
            GameState.equipMultiplierA = 1;
            settings -= 10;
            
        } else {
            GameState.equipMultiplierA = 2;
            settings -= 20;
        }
        
        GameState.themeIndex = settings;
        // A units digit of 0 is treated as theme 1.
        if (GameState.themeIndex == 0) {
            GameState.themeIndex = 1;
        }
    }
    
    /**
     * Aligns a string for the bitmap font, reckoning 6 pixels per character. RIGHT moves the start
     * left by the full width and HCENTER by half. For example, "abc" centred at x 66 is 18 wide
     * and starts at 57. Mask 0x32 passes on only the vertical anchor bits (VCENTER, TOP, BOTTOM)
     * for drawChars. Wider glyphs are not counted in the width, so strings with m or w come out
     * slightly off centre.
     */
    public static void drawText(Graphics g, String title, int x, int y, int fontAlignment) {
        
        char[] txt = title.toCharArray();
        
        int offsetX = 6 * txt.length;
        int originX = ((fontAlignment & Graphics.RIGHT) == Graphics.RIGHT) ? offsetX : ((fontAlignment & Graphics.HCENTER) == Graphics.HCENTER) ? offsetX / 2 : 0;
        
        drawChars(g, txt, 0, txt.length, x - originX, y, fontAlignment & 0x32);
    }
    
    /**
     * Draws each glyph by clipping a 5x6 window (7 wide for wide glyphs) and drawing font image 19
     * shifted so the wanted glyph falls inside it. The y anchor moves up 3 for VCENTER and 6 for
     * BOTTOM, the glyph height. The clip is reset to the whole 132x176 screen at the end, and
     * callers count on the full clip after drawing text.
     */
    public static void drawChars(Graphics g, char[] txt, int offset, int length, int x, int y, int spacingAlignment) {
        y -= ((spacingAlignment & Graphics.VCENTER) == Graphics.VCENTER) ? 3 : ((spacingAlignment & Graphics.BOTTOM) == Graphics.BOTTOM) ? 6 : 0;
        
        int _x = x, _y = y;
        for (int i = 0; i < length; ++i) {
            char ch = txt[offset + i];
            
            int extraX = 0, shiftX = 0;
            
            // These characters are neither drawn nor advanced past; wrapText uses '/' as a forced
            // line break.
            if (ch == '/' || ch == '&') {
                // Not drawn
            } else if (ch == ' ' || ch == '_') {
                
                _x += 6;
                
            } else {
                
                // m, w, '*' and '#' are 7 pixels wide in the strip, so their clip is 2 pixels
                // wider.
                if(ch == 'M' || ch == 'm' || ch == 'W' || ch == 'w' || ch == '*' || ch == '#') {
                    extraX += 2;
                }
                
                
                // shiftX adds 2 pixels for each wide glyph placed earlier in the strip. Letters
                // after m shift 2, letters after w shift 4, and digits, punctuation and accented
                // characters shift 4. '*' shifts 4 and '#' shifts 6 because '*' itself is wide and
                // comes before '#'. The test runs before case folding, so it has separate ranges
                // for capitals.
                if(ch == '*') {
                    shiftX+=4;
                    
                } else if(ch == '#') {
                    shiftX+=6;
                    
                } else if(ch > 'M' && ch < 'a' || ch > 'm' || ch < 'A') {
                    shiftX+=2;
                    
                    if(ch > 'W' && ch < 'a' || ch > 'w' || ch < 'A') {
                        shiftX+=2;
                    }
                }
                
                g.setClip(_x, _y, extraX + 5, 6);
                
                if (ch >= 'A' && ch <= 'Z') {
                    ch = (char)(ch - 'A' + 'a');
                }
                
                if (ch >= '\u00c0' && ch <= '\u00dc') {
                    ch = (char)(ch - '\u00c0' + '\u00e0');
                }
                
                // A glyph's index in this string times 5, plus shiftX, is its x position in the
                // strip. Characters not in the string draw as glyph 0.
                int j = "abcdefghijklmnopqrstuvwxyz0123456789\")(-!¡?.,':=¿àáâãùúûüñäéèêìíîïóòôöç@*#".indexOf(ch);
                if (j < 0) {
                    j = 0;
                }
                
                // The font strip is shifted so that the glyph falls inside the clip
                g.drawImage(getImage(19), _x - (j * 5) - shiftX, _y, 0);
                
                // Advance is 6 pixels, plus 2 after wide glyphs, minus 1 after i and '-', and
                // minus 2 after narrow punctuation and glyph index 61.
                _x += 6;
                
                if (ch == 'M' || ch == 'm' || ch == 'W' || ch == 'w' || ch == '*' || ch == '#') {
                    _x += 2;
                    
                } else if(ch == 'I' || ch == 'i' || ch == '-') {
                    _x--;
                    
                } else if(ch == '.' || ch == ',' || ch == ':' || ch == '!' || j == 61) {
                    _x -= 2;
                }
            }
        }
        g.setClip(0, 0, 132, 176);
    }
    
    /**
     * Creates the instance, which may load the save, before starting the thread, so run never sees
     * a null game.
     */
    public static void start(Main midlet) {
        GameScreen.instance = new GameScreen(midlet);
        new Thread(GameScreen.instance).start();
    }
    
    /**
     * Draws nothing until the first image file has loaded. During play the game is painted only
     * while no menu is open; with a menu up, the last game frame stays underneath unless
     * needsRedraw asks for one repaint. drawMenu itself returns at once when drawn is already set.
     */
    public final void paint(Graphics g) {
        
        /* Draw once the first image set is loaded */
        if (GameScreen.loadStage >= 1) {
            
            switch(screenMode) {
                
                case 'g':
                    // The 'g' box is redrawn every frame while no menu is open, but under a menu
                    // only until the menu has been drawn.
                    if(GameScreen.screenId == -1 || !drawn) {
                        g.setColor(0xFF, 0, 0);
                        g.fillRect(0x14, 0x44, 0x5c, 0x28);
                        g.setColor(0xFF, 0xfa, 0xfa);
                        g.fillRect(0x16, 0x46, 0x58, 0x24);
                        drawText(g, GameScreen.titleLabels[0], 0x42, 88, 3);
                    }
                    break;
                    
                case 'n':
                    if (!drawn) {
                        g.setColor(0x00);
                        g.fillRect(0x00, 0x00, 132, 176);
                    }
                    break;
                    
                case 'p':
                    if (GameScreen.screenId == -1) {
                        game.paint(g);
                    }
                    break;
                    
                case 't':
                    drawCredits(g);
                    break;
                    
                default:
                    break;
            }
            
            if(GameScreen.screenId != -1) {
                if(needsRedraw) {
                    game.paint(g);
                    needsRedraw = false;
                }
                drawMenu(g);
            }
        }
    }
    
    /**
     * Each pass does one frame's work inside a catch, so an exception in one frame does not stop
     * the loop. After 'q' it shuts the MIDlet down from this thread.
     */
    public final void run() {
        
        // Main game loop
        while (screenMode != 'q') {
            
            try {
                frameBeginMs = System.currentTimeMillis();
                
                /* Back to the main menu once the game has finished */
                if (game.exitRequested) {
                    // The music flag is stored before gotoScreen changes screenId, while the
                    // screen the flag belongs to is still current.
                    saveMusicFlag();
                    
                    gotoScreen(1);
                    game.exitRequested = false;
                }
                
                if (GameScreen.screenId != -1) {
                    handleKeys();
                    
                    // Menu keys are used up every frame, so holding a key does not repeat a menu
                    // action.
                    MainCanvas.instance.clearKey();
                    
                } else {
                    
                    // The key is cleared afterwards only when lastKey differs from 16764142, the
                    // same value handleKeys does not count as a press.
                    final boolean isKeyPressed = MainCanvas.lastKey != 16764142;
                    
                    /* Game play */
                    if (GameScreen.screenMode == 'p') {
                        
                        // The in-game menu opens only while menuState is 0.
                        if (MainCanvas.lastKey == -4 && game.menuState == 0) {
                            /* Go to the in-game menu */
                            gotoScreen(4);
                        } else {
                            
                            /* Process game play */
                            checkProgress();
                        }
                       
                    } else if (GameScreen.screenMode == 't') {
                        updateCredits();
                    }
                    
                    if (isKeyPressed) {
                        MainCanvas.instance.clearKey();
                    }
                }
               
                // Repainting waits for Main.initialized.
                if (Main.initialized) {
                    MainCanvas.instance.repaintNow();
                }
                
                frameEndMs = System.currentTimeMillis();
                frameTime = frameEndMs - frameBeginMs;

                // Sleeps out the rest of the 125 ms frame. For example, 40 ms of work gives an 85
                // ms sleep, and 125 ms or more gives no sleep.
                if(frameTime < FRAME_TIME) {
                    
                    try {
                        Thread.sleep(FRAME_TIME - frameTime);
                    } catch (Exception e) {
                    }
                }
                
            } catch (Exception e) {
                // Game failure
            }
        }    
        
        // Reached only once changeScreen(6001) has set screenMode to 'q'.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        GameScreen.instance = null;
    }
    
    /**
     * soundPending is cleared after one use, but musicPending is left set, so a later resume turns
     * sound on again unless a menu choice clears it.
     */
    public static void checkResume() {
        
        if (GameScreen.soundPending) {
            GameState.musicResume = true;
            GameScreen.soundEnabled = 1;
        }
        GameScreen.soundPending = false;
        
        if (GameScreen.musicPending) {
            GameState.musicResume = true;
            GameScreen.soundEnabled = 1;
        }
    } 
    
    /**
     * Passes the frame's key to the game, then checks for the two ways play ends. Exceptions are
     * swallowed here as well as in run.
     */
    private void checkProgress() {
        
        try {
            final int key = MainCanvas.lastKey;
            
            game.processKey(key);
            
            // A challenge run (gameMode 1) past level 25 that is finished (menuState 2 or more, no
            // overlay) resets the save to nextLevel -1 with zero score and counters but keeps the
            // high scores. nextLevelIndex -1 then hides the continue item, and 5001 returns to the
            // main menu.
            if (game.menuState >= 2 && GameState.gameMode == 1 && GameState.levelNumber > 25 && game.pendingOverlay == -1) {
                game.totalScore = 0;
                
                GameScreen.saveText(GameScreen.encodeState(-1, 0, 0, 0, game.highScores, 0, 0, 0, 0, 0, new int[12]));
                game.nextLevelIndex = -1;
                changeScreen(5001);
            }
            
            // In gameMode 2, once something has set screenMode to 'n', play returns to the main
            // menu and music track 0 starts.
            if(GameState.gameMode == 2 && GameScreen.screenMode == 'n') {
                gotoScreen(1);
                GameState.playMusic(0);
            }
            
        } catch (Exception ex) {
            // Game execution exception
        }
    }
    
    /**
     * Only the main menu (1) and in-game menu (4) own the music flag; on other screens it is left
     * unchanged.
     */
    private void saveMusicFlag() {
        if (GameScreen.screenId != -1 && (GameScreen.screenId == 4 || GameScreen.screenId == 1)) {
            GameScreen.musicPending = GameScreen.soundEnabled == 1;
        }
    }
    
    /**
     * Carries out the menu action for an item id. Ids come from handleKeys (the item under the
     * cursor, the id plus one on message screens, or entry 0 on back) and from checkProgress.
     */
    private void changeScreen(int id) {
        switch (id) {
            
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Picking a language loads that language's strings and then opens screen 9, the
                // sound choice, whose items 77100 and 77200 lead on to the main menu.
                GameScreen.languageCode = id;
                loadStrings();
                gotoScreen(9);
                break;
                
            // Id 6 comes from the in-game menu and 7 from the main menu; each opens the one-line
            // message screen of the same number.
            case 6:
            case 7:
                saveMusicFlag();
                gotoScreen(id);
                break;
                
                
            // Difficulties 1 to 3 for the challenge; screen 10 then asks for the theme.
            case 11:
            case 12:
            case 13:
                challengeMode = true;
                
                // The difficulty is selectedOption % 10, so 11 to 13 give difficulties 1 to 3.
                selectedOption = id;
                saveMusicFlag();
                gotoScreen(10);
                break;	
                
            // Back ids of rows 3, 2 and 8 all return to the main menu.
            case 14:
            case 300:
            case 3900:
                saveMusicFlag();
                gotoScreen(1);
                break;   
                
            // gotoScreen(-1) closes the menu first; 't' then hands each frame to updateCredits and
            // paint to drawCredits on page id.
            case 99:
            case 100:
            case 105:
                saveMusicFlag();
                gotoScreen(-1);
                GameScreen.screenMode = 't';
                GameScreen.creditsPage = id;
                break;
                
                
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
                challengeMode = false;
                
                selectedOption = id;
                saveMusicFlag();
                gotoScreen(10);
                break;	
                
            // Continue: starts the saved level at the saved difficulty, then restores the
            // multipliers and theme from the settings field. The record is read again here rather
            // than using the values loadConfig stored at start.
            case 1050:
                saveMusicFlag();
                gotoScreen(-1);
                game.init();
                
                if (hasSaveRecord()) {
                    
                    String file = new String(GameScreen.loadRecord());
                    
                    game.startLevel(GameScreen.parseLeadingField(file), GameScreen.parseFieldAfterDot(file));
                    
                    decodeSettings(parseFieldAfterSemicolon(file));
                }
                
                GameScreen.screenMode = 'p';
                break;
                
            // With a saved level from 1 to 25, a new challenge first shows message screen 8, where
            // select (3901) wipes the save and back (3900) returns to the main menu. Without one
            // it goes straight to the difficulty list.
            case 1100:
                saveMusicFlag();
                
                if (game.nextLevelIndex >= 1 && game.nextLevelIndex <= 25) {
                    gotoScreen(8);
                    
                } else {
                    gotoScreen(3);
                }
                break;
                
            case 1150:
                saveMusicFlag();
                gotoScreen(2);
                break;
                
            // Turning sound on starts music at once only from the main menu; from the in-game
            // menu, music restarts with the track played on resume (4000 or 4100).
            case 1200:
            case 4200:
                
                if (GameScreen.soundEnabled == 1) {
                    GameState.playMusic(-1);
                    GameScreen.soundEnabled = 0;
                    GameScreen.musicPending = false;
                } else {
                    
                    GameScreen.soundEnabled = 1;
                    
                    if (GameScreen.screenId == 1) {
                        GameState.playMusic(0);
                    }
                    GameScreen.musicPending = true;
                }
                break;
                
            // Resets the save to level 1 with zero score, difficulty, settings and counters,
            // keeping only the high scores, and then shows the difficulty list.
            case 3901:
                saveMusicFlag();
                gotoScreen(3);
                
                int[] n = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                
                GameScreen.saveText(GameScreen.encodeState(1, 0, 0, 0, game.highScores, 0, 0, 0, 0, 0, n));
                
                game.nextLevelIndex = 1;
                break;
                
            // Back from the theme screen goes to whichever list led there.
            case 3950:
                saveMusicFlag();
                
                if (challengeMode) {
                    gotoScreen(3);
                } else {
                    gotoScreen(2);
                }
                break;
                
            // 3951 and 3952 pick theme 1 or 2 and start play. For a challenge, the save is written
            // first with settings equal to themeIndex, so a later continue decodes that theme with
            // all multipliers 0. For example, option 12 with theme 1 saves "1,0.2;1:..." with the
            // other fields 0.
            case 3951:
            case 3952:
                
                if (id == 3951) {
                    GameState.themeIndex = 1;
                    
                } else {
                    GameState.themeIndex = 2;
                }
                
                game.init();
                
                if (challengeMode) {
                    saveMusicFlag();
                    
                    game.nextLevelIndex = 1;
                    selectedDifficulty = selectedOption % 10;
                    
                    GameScreen.saveText(GameScreen.encodeState(1, 0, selectedDifficulty, GameState.themeIndex, game.highScores, 0, 0, 0, 0, 0, game.levelCounters));
                    
                    game.startLevel(1, selectedDifficulty);
                    game.totalScore = 0;
                    game.savedScore = 0;
                    game.savedDifficulty = selectedDifficulty;
                    
                    GameScreen.screenMode = 'p';
                    gotoScreen(-1);
                    
                } else {
                    saveMusicFlag();
                    
                    game.startLevel(selectedOption, 1);
                    GameScreen.screenMode = 'p';
                    gotoScreen(-1);
                }
                break;
                
            // Resume restarts the current track and closes the menu.
            case 4000:
            case 4100:
                GameState.playMusic(GameState.currentMusicTrack);
                
                saveMusicFlag();
                
                GameScreen.screenMode = 'p';
                gotoScreen(-1);
                break;
                
            case 4225:
                saveMusicFlag();
                
                game.restartLevel();
                
                GameScreen.screenMode = 'p';
                gotoScreen(-1);
                break;
                
            case 4250:
                saveMusicFlag();
                
                GameScreen.screenMode = 'p';
                gotoScreen(-1);
                break;
                
            // Toggles hints, stores them in record 2, and reopens the in-game menu. menuCursor is
            // set after gotoScreen because gotoScreen resets it to 1; 3 is the hints item, where
            // drawMenu shows the on or off suffix.
            case 4275:
                saveMusicFlag();
                GameState.hintsEnabled = !GameState.hintsEnabled;
                
                saveSoundFlag();
                
                needsRedraw = true;
                
                gotoScreen(4);
                
                menuCursor = 3;
                
                break;
                
            // Back from message screen 6 returns to the in-game menu.
            case 5000:
                saveMusicFlag();
                gotoScreen(4);
                break;
                
            // Leaves play for the main menu. Music track 0 starts only with sound on, when
            // levelNumber is not exactly 26, and when the screen being left is not 7.
            case 5001:
            case 6000:
                saveMusicFlag();
                GameState.inPlay = false;
                GameScreen.screenMode = 'n';
                
                if(GameScreen.soundEnabled == 1 && GameState.levelNumber != (25 + 1) && screenId != 7) {
                    GameState.playMusic(0);
                }
                gotoScreen(1);
                break;
                
            case 6001:
                GameScreen.screenMode = 'q';
                break;
                
            // Both sound choices finish like 5001, so the main menu follows; with 77200, sound is
            // on by then and track 0 starts.
            case 77100:
                
                GameScreen.soundEnabled = 0;
                GameScreen.musicPending = false;
                changeScreen(5001);
                break;
                
                
            case 77200:
                
                GameScreen.soundEnabled = 1;
                GameScreen.musicPending = true;
                
                changeScreen(5001);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Gives the texts from GameState to the label rows in order, skipping text 25. With row 4 at
     * six entries and row 5 empty, row 1 gets texts 0 to 8, row 2 gets 9 to 14, row 3 gets 15 to
     * 18, row 4 gets 19 to 24, rows 6 to 8 get 26 to 28, row 9 gets 29 to 31 and row 10 gets 32 to
     * 34.
     */
    private static void loadStrings() {
        String[] arrays = game.loadTexts();
        
        // Language 2 uses these separators with a leading '_'; drawChars advances over '_' without
        // drawing it.
        GameState.separator = languageCode == 2 ? "_:" : ":";
        GameState.levelSuffix = languageCode == 2 ? "_!" : "!";
        
        for (int i = 0, j = 0; i < menuItemIds.length - 1; ++i) {
            for (int k = 0; k < menuItemIds[i + 1].length; ++k) {
                // String 25 is not a menu label
                if (j == 25) {
                    ++j;
                }
                menuItemLabels[i + 1][k] = arrays[j++];
            }
        }
        
        // Row 5 is the shorter in-game menu that gotoScreen opens in gameMode 2. Its ids and
        // labels are taken from entries 0, 1, 4 and 5 of row 4, so both rows stay matched.
        menuItemIds[5] = new int [] { 4000, 4100, 4200, 6  };
        menuItemLabels[5] = new String[] { menuItemLabels[4][0], menuItemLabels[4][1], menuItemLabels[4][4], menuItemLabels[4][5], };
    }
    
    /**
     * Reads the frame's key once. 5 or 127 selects, -4 goes back except on screens 0, 1 and 9, and
     * 2 or 8 move the cursor on rows with more than one entry.
     */
    private void handleKeys() {
        
        final int key = MainCanvas.lastKey;
        
        if (key != 16764142) {
            drawn = false;
        }
        
        if (key == Canvas.KEY_NUM5 || key == 127) {
            // On a single-entry row the cursor is 0, so this sends the row's id plus one, for
            // example 5000 becoming 5001.
            changeScreen(menuItemIds[screenId][menuCursor] + (menuItemIds[screenId].length == 1 ? 1 : 0));
            
        } else if (key == -4 && GameScreen.screenId != 1 && GameScreen.screenId != 0 && GameScreen.screenId != 9) {
            changeScreen(menuItemIds[screenId][0]);
            
        } else if (key == Canvas.KEY_NUM2 && menuItemIds[screenId].length != 1) {
            // Goto the previous item
            --menuCursor;
            
            // Without a save (nextLevelIndex -1), main-menu item 1 is skipped, so the cursor wraps
            // below 2 there and below 1 elsewhere.
            if (GameScreen.screenId == 1 && game.nextLevelIndex == -1 && menuCursor < 2 || menuCursor < 1) {
                menuCursor = menuItemIds[screenId].length - 1;
            }
            
        } else if (key == Canvas.KEY_NUM8 && menuItemIds[screenId].length != 1) {
            // Goto the next item
            ++menuCursor;
            
            // Moving down past the last entry wraps to item 1, or to item 2 on the main menu while
            // no save exists. For example, cursor 8 on the nine-entry main menu goes to 1.
            if (menuCursor >= menuItemIds[screenId].length) {
                menuCursor = 1;
                
                if(GameScreen.screenId == 1 && game.nextLevelIndex == -1) {
                    menuCursor = 2;
                }
            }
        }
    }
    
    /**
     * Draws the current menu once per change. Items sit in a 41-pixel band starting at y 125, one
     * row every 7 pixels (a 6-pixel glyph plus 1), with a yellow bar behind the highlighted row.
     * Rows 6 to 8 are one-line messages drawn by drawWrappedText.
     */
    public void drawMenu(Graphics g) {
        
        if (!drawn) {

            final int x0 = 3,
                    x1 = 132 - x0;

            final int width = x1 - x0;

            if (screenId >= 6 && screenId <= 8) {
                drawWrappedText(g);
                drawn = true;
            } else {
                final int menuSize = menuItemIds[screenId].length;

                // Compute the item label positions
                final int top = menuSize <= 3 ? ((41 - ((menuSize - 1) * (6 + 1))) >> 1) : ((41 - (3 * (6 + 1))) >> 1);

                int cursor = 1;
                int highlightRow = menuCursor;
                boolean scroll = false;

                // Scrolling menus keep the selected item in the middle row
                if(screenId == 1 || screenId == 2 || screenId == 3 || (screenId == 4 && GameState.gameMode == 1) || screenId == 0) {
                    cursor = menuCursor - 1;
                    if(cursor == 0) {
                        cursor = menuItemIds[screenId].length - 1;
                    }
                    highlightRow = 2;
                    scroll = true;
                }

                // For example, a scrolling main menu has top 10 and middle row 2, so the bar
                // starts at 125 + 10 + 7 - 1 = 141.
                final int y0 = 125 + top + (highlightRow - 1) * (6 + 1) - 1;

                // In play, the menu sits in a framed box over the game; otherwise it sits over the
                // background.
                if (GameState.inPlay) {
                    GameScreen.drawFramedBox(g, 0x0a, 0x75, 0x70, 0x39);

                } else {
                    MainCanvas.drawBackground(g);
                    g.drawImage(MainCanvas.backgroundImages[1], 0x42, 125, 17);
                }

                fillRoundRect(g, x0 + 6, y0, width - 12, 6 + 1);

                // Use three menu items
                for (int i = cursor, j = 0; i < menuSize; ++i) {
                    if (i == 0 && scroll) {
                        i = menuItemIds[screenId].length - 1;

                        if (screenId == 1 && game.nextLevelIndex == -1) {
                            --i;
                        }
                    }

                    // Only three rows are drawn. Setting i past menuSize ends the loop once the
                    // third has been drawn.
                    if (j < 3) {
                        int idx = i;

                        // On the main menu without a save, the item above item 2 is the last
                        // entry, so its label is drawn in place of the hidden item 1.
                        if (screenId == 1 && game.nextLevelIndex == -1 && i == 1) {
                            idx = menuItemLabels[screenId].length - 1;
                        }

                        String item = menuItemLabels[screenId][idx];

                        // Items that switch something on or off get label 96 when on and 95 when
                        // off appended: main item 5 and in-game item 4 for sound, row 5 item 2,
                        // and in-game item 3 for hints in gameMode 1.
                        if ((screenId == 1 && i == 5) || (screenId == 4 && i == 4) || (screenId == 5 && i == 2)) {
                            item += game.labels[GameScreen.soundEnabled == 1 ? 96 : 95];

                        } else if (screenId == 4 && GameState.gameMode == 1) {
                            if (i == 3) {
                                item += game.labels[GameState.hintsEnabled ? 96 : 95];
                            }
                        }

                        char[] txt = item.toCharArray();

                        // Centres within the 126-pixel width; the subtraction binds before the
                        // shift. For example, a 4-character label gives (126 - 24) >> 1 = 51, so
                        // it starts at x 54.
                        final int ox = width - 6 * txt.length >> 1;
                        drawChars(g, txt, 0, txt.length, x0 + ox, 125 + top + j * (6 + 1), 20);

                        ++j;

                    } else {
                        i = menuSize + 2;
                    }

                    // After the last entry, a scrolling menu wraps so the next item drawn is 1, or
                    // 2 when item 1 is hidden.
                    if (i == menuItemIds[screenId].length - 1 && scroll) {
                        i = 0;

                        if (screenId == 1 && game.nextLevelIndex == -1) {
                            ++i;
                        }
                    }
                }

                // Up and down arrows frame the three rows. In the in-game box their positions
                // depend on the height of image 86.
                if (scroll) {
                    final Image arrow = getImage(2);

                    if (screenId == 4) {
                        g.drawImage(getImage(3), 0x42, 118 + getImage(86).getHeight(), 17);
                        g.drawImage(arrow, 0x42, 174 - getImage(86).getHeight(), 33);
                    } else {
                        g.drawImage(getImage(3), 0x42, 127, 17);
                        g.drawImage(arrow, 0x42, 166 - arrow.getHeight() - 2, 17);
                    }
                }

                // The theme screen shows a picture for the highlighted choice: image 65 for item 1
                // and image 111 otherwise.
                if (screenId == 10) {
                    // Picture of the selected mode
                    if (menuCursor == 1) {
                        g.drawImage(getImage(65), (129 - getImage(65).getWidth()) - 5, 145 - getImage(65).getHeight(), 20);

                    } else {
                        g.drawImage(getImage(111), (129 - getImage(111).getWidth()) - 5, 145 - getImage(111).getHeight(), 20);
                    }
                }

                drawn = true;
            }
            
            // Draw the soft keys
            drawSoftKeys(g, true, screenId != 1 && screenId != 0 && screenId != 9);
        }
    }
    
    /**
     * Wraps a message row's single label to the band width: 18 characters a line on the
     * background, or 14 inside the in-game box, which is 24 pixels narrower. Lines are centred
     * vertically; for example, 3 lines give (41 - 21) >> 1 = 10.
     */
    private void drawWrappedText(Graphics g) {
        
        int xd = 0;
        
        if (!GameState.inPlay) {
            MainCanvas.drawBackground(g);
            g.drawImage(MainCanvas.backgroundImages[1], 0x42, 125, 17);
        } else {
            GameScreen.drawFramedBox(g, 0x0a, 0x75, 0x70, 0x39);
            xd = 24;
        }
        
        String[] txt = wrapText(menuItemLabels[screenId][0], (112 - xd) / 6);
        
        int dy = 41 - (txt.length * (6 + 1)) >> 1;
        
        for (int i = 0; i < txt.length; ++i) {
            drawText(g, txt[i].trim(), 0x42, 125 + dy + i * (6 + 1), 17);
        }
    }
    
    
    /**
     * Three overlapping yellow fills, each narrower one taller than the last, give the bar stepped
     * corners instead of square ones.
     */
    private static void fillRoundRect(Graphics g, int x0, int y0, int w, int h) {
        g.setColor(0xfbdb51);
        
        // Fill the rounded rectangle
        g.fillRect(x0, y0 + 3, w - 1, h - 4);
        g.fillRect(x0 + 1, y0 + 2, w - 3, h - 2);
        g.fillRect(x0 + 3, y0 + 1, w - 7, h);
    }
    
    /**
     * Draws an 8-pixel tiled frame around a box whose size is rounded down to whole tiles. For
     * example, 112 by 57 gives 14 by 7 tiles, an inner area of 112 by 56. Corners and edges sit
     * outside the area, the white fill spreads 3 pixels sideways and 2 vertically beyond it, and
     * decorations repeat along the top and bottom from the fourth tile to the fourth from last.
     */
    public static void drawFramedBox(Graphics g, int x0, int y0, int width, int height) {
        
        // Calculate the frame size in 8 pixel tiles
        int horizontal = width / 8;
        int vertical = height / 8;
        
        width = horizontal * 8;
        height = vertical * 8;
        
        int x = x0 - 8, y = y0 - 8;
        
        g.drawImage(getImage(78), x, y, 20);
        
        x = x0 + horizontal * 8;
        y = y0 - 8;
        
        g.drawImage(getImage(79), x, y, 20);
        
        x = x0 - 8;
        y = y0 + vertical * 8;
        
        g.drawImage(getImage(73), x, y, 20);
        
        x = x0 + horizontal * 8;
        y = y0 + vertical * 8;
        
        g.drawImage(getImage(74), x, y, 20);
        
        for(int i = 0; i < horizontal; i++) {
            x = x0 + i * 8;
            y = y0 - 8;
            
            g.drawImage(getImage(77), x, y, 20);
            
            x = x0 + i * 8;
            y = y0 + vertical * 8;
            
            g.drawImage(getImage(72), x, y, 20);
        }
        
        for(int i = 0; i < vertical; i++) {
            x = x0 - 8;
            y = y0 + i * 8;
            
            g.drawImage(getImage(75), x, y, 20);
            
            x = x0 + horizontal * 8;
            y = y0 + i * 8;
            
            g.drawImage(getImage(76), x, y, 20);
        }
        
        g.setColor(0xffffff);
        
        g.fillRect(x0 - 3, y0 - 2, width + 6, height + 4);
        
        Image img = getImage(71);
        g.drawImage(img, x0 + ((width - img.getWidth()) >> 1), y0 - 8 - 3, 20);
        
        g.drawImage(getImage(84), x0 + 4, y0 + 8 - 7, 20);
        g.drawImage(getImage(85), x0 + width - 4, y0 + 8 - 7, 24);
        
        g.drawImage(getImage(81), x0 + 4, y0 + height - 8, 20);
        g.drawImage(getImage(82), x0 + width - 4, y0 + height - 8, 24);
        
        for(int i = 3; i < horizontal - 3; i++) {
            g.drawImage(getImage(86), x0 + 4 + i * 8,  y0 + 8 - 7, 20);
            g.drawImage(getImage(83), x0 + 4 + i * 8,  y0 + height - 8, 20);
        }
    }
    
    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the key images sit in the bottom
     * corners at y 173.
     */
    public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        if(left) {
            g.drawImage(getImage(1), 3, 173, 36);
        }
        
        if(right) {
            g.drawImage(getImage(0), 129, 173, 40);
        }
    }
    
    /**
     * Opens screen id, or closes menus with -1. Opening a menu resets the cursor to its first
     * selectable item and clears drawn so drawMenu repaints. -1 leaves both unchanged.
     */
    public void gotoScreen(int id) {
        // While gameMode is 2, a request for the in-game menu opens the shorter menu in row 5
        // instead.
        if (!(GameState.gameMode == 2) || id != 4) {
            GameScreen.screenId = id;
            
        } else {
            GameScreen.screenId = 5;
        }
        
        if (GameScreen.screenId == 1) {
            game.pauseFlag = false;
        }
        
        /* Adjust the menu cursor */
        if (GameScreen.screenId != -1) {
            menuCursor = 1;
            
            // With no save, item 1 of the main menu is hidden, so the cursor starts on item 2.
            if ((GameScreen.screenId == 1 && game.nextLevelIndex == -1)) {
                menuCursor = 2;
            }
            
            if(menuItemIds[screenId].length == 1) {
                menuCursor = 0;
            }
            drawn = false;
        }
    }
    
    /**
     * Reads one byte as a character from 0 to 255. The 0xff mask stops sign extension, so byte -1
     * gives 255 rather than 65535. On an IOException readByte stays 0, so character 0 is returned.
     */
    public static char readChar(DataInputStream dataInputStream) {
        int idx = 0xff;
        char ch;
        byte readByte = 0;
        try {
            readByte = dataInputStream.readByte();
        }
        catch (IOException ex) {
            ch = 0;
        }
        ch = (char)(idx & readByte);
        return ch;
    }
    
    /**
     * Pages the credits for this frame's key; page 100 reacts only to back. The page flags are
     * worked out before moving, to allow the move, and again afterwards so drawCredits shows
     * arrows for the new offset. For example, 55 lines give offsets 0, 14, 28 and 42, and at 42
     * there is no next page because 42 < 41 is false.
     */
    private void updateCredits() {

        String[] lines = null;
        
        /* Check credits keys */
        if (MainCanvas.lastKey == -4) {
            // Back resets the paging state, so the next visit starts at the top.
            GameScreen.screenMode = 'n';
            gotoScreen(1);
            creditsOffset = 0;
            hasPrevPage = false;
            hasNextPage = true;
            
        } else {
            
            switch (creditsPage) {
                
                // 105 falls through into 99, sharing the paging with a different line list.
                case 105:
                    lines = alternateCredits;
                case 99:
                    if (lines == null) {
                        lines = creditsLines;
                    }
                    
                    hasPrevPage = creditsOffset > 0;
                    hasNextPage = creditsOffset < lines.length - 14;
                    
                    if (MainCanvas.lastKey == Canvas.KEY_NUM8 && hasNextPage) {
                        creditsOffset += 14;
                        
                    } else if (MainCanvas.lastKey == Canvas.KEY_NUM2 && hasPrevPage) {
                        if(creditsOffset - 14 > 0) {
                            creditsOffset -= 14;
                        } else {
                            creditsOffset = 0;
                        }
                    }
                    
                    hasPrevPage = creditsOffset > 0;
                    hasNextPage = creditsOffset < lines.length - 14;
                    
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    /**
     * Draws text in one of two columns of the 112-pixel frame. Column 2 starts at x 12, and column
     * 3 is right-aligned to end at x 120, since its start is 10 + 2 + 108 minus the text width.
     * Rows start at y 18 and step 7 pixels.
     */
    public static final void drawListItem(Graphics graphics, String string, int row, int column) {
        
        char[] txt = string.toCharArray();
        
        final int ox = 6 * txt.length, oy = 18 + row * (6 + 1), padding = 2;
        
        final int dx = padding + (column - 2) * ((112 - ox - (padding << 1))), dy = oy;
        
        drawChars(graphics, txt, 0, txt.length, 7 + 3 + dx, dy, 20);
        txt = null;
    }
    
    /**
     * Draws the credits inside a 112 by 160 frame. Lines fall between y 25 and 151, 14 to a page
     * at 9 pixels each, matching the 14-line step of updateCredits.
     */
    private void drawCredits(Graphics graphics) {
        
        String[] lines = null;
        
        MainCanvas.drawBackground(graphics);
        GameScreen.drawFramedBox(graphics, 0x0a, 8, 112, 160);
        
        // Text area top location
        final int TOP = 25;
        
        // Text area bottom location
        final int BOTTOM = 151;
        
        switch(creditsPage) {
            
            case 105:
                lines = alternateCredits;
            case 99:
                if (lines == null) {
                    lines = creditsLines;
                }
                
                GameScreen.drawLines(graphics, lines, TOP, BOTTOM, creditsOffset, 0);
                if(hasPrevPage) {
                    // Anchor 33 is BOTTOM|HCENTER, so the up arrow ends just above the first line;
                    // the down arrow hangs below the text area from y 155.
                    graphics.drawImage(GameScreen.getImage(3), 0x42, 21, 33);
                }
                
                if(hasNextPage) {
                    graphics.drawImage(GameScreen.getImage(2), 0x42, 155, 17);
                }
                
                break;
                
            // Score page: high scores 5 to 9 centred on rows 4 to 8 under the first two headings,
            // then five named rows pairing titleLabels 4 to 8 with high scores 0 to 4 in two
            // columns.
            case 100:
                drawText(graphics, titleLabels[1], 66, 20, 17);
                
                drawText(graphics, titleLabels[2], 66, 34, 17);
                
                for (int i = 0; i < 5; ++i) {
                    drawText(graphics,  "" + game.highScores[i + 5], 66, 20 + (4 + i) * (6 + 1), 17);
                }
                
                drawText(graphics, titleLabels[3], 66, 90, 17);
                
                for (int i = 0; i < 5; ++i) {
                    drawListItem(graphics, titleLabels[i + 4] + GameState.separator, 12 + i, 2);
                    drawListItem(graphics, "" + game.highScores[i], 12 + i, 3);
                }
                break;
                
            default:
                break;
        }
        
        // Draw the soft keys
        drawSoftKeys(graphics, false, true);
    }
    
    /**
     * Draws lines from offset onward, one every 9 + spacing pixels, skipping nulls. height is the
     * bottom y: a line is drawn only if its top is above it. From y 25 to 151 that fits 14 lines,
     * the last at 142.
     */
    public static void drawLines(Graphics g, String[] lines, int y, int height, int offset, int spacing) {
        for(int i = offset; i < lines.length && y + (i - offset) * 9 < height; ++i) {
            if(lines[i] != null) {
                drawText(g, lines[i], 0x42, y + (i - offset) * (9 + spacing), 17);
            }
        }
    }
    
    /**
     * Every parse method reads the field between the first occurrence of one separator character
     * and the first of the next, in encodeState's order. Here 44 is ',', so this reads the next
     * level.
     */
    private static int parseLeadingField(String leading) {
        return Integer.parseInt(leading.substring(0, leading.indexOf(44)));
    }
    
    /**
     * Between ',' (44) and '.' (46): the total score.
     */
    public static int parseFieldAfterComma(String c) {
        return Integer.parseInt(c.substring(c.indexOf(44) + 1, c.indexOf(46)));
    }
    
    /**
     * Between '.' (46) and ';' (59): the difficulty.
     */
    private static int parseFieldAfterDot(String d) {
        return Integer.parseInt(d.substring(d.indexOf(46) + 1, d.indexOf(59)));
    }
    
    /**
     * Between ';' (59) and ':' (58): the settings number that decodeSettings splits.
     */
    public static int parseFieldAfterSemicolon(String e) {
        return Integer.parseInt(e.substring(e.indexOf(59) + 1, e.indexOf(58)));
    }
    
    /**
     * High scores run from ':' (58) through '[' (91), ']' (93), '@' (64), '#' (35), '$' (36), '%'
     * (37), '^' (94), '&' (38) and '*' (42) to '(' (40).
     */
    private static int parseFieldAfterColon(String f01) {
        return Integer.parseInt(f01.substring(f01.indexOf(58) + 1, f01.indexOf(91)));
    }
    
    private static int parseFieldAfterBracket(String f) {
        return Integer.parseInt(f.substring(f.indexOf(91) + 1, f.indexOf(93)));
    }
    
    private static int parseFieldAfterCloseBracket(String g) {
        return Integer.parseInt(g.substring(g.indexOf(93) + 1, g.indexOf(64)));
    }
    
    private static int parseFieldAfterAt(String h) {
        return Integer.parseInt(h.substring(h.indexOf(64) + 1, h.indexOf(35)));
    }
    
    private static int parseFieldAfterHash(String t) {
        return Integer.parseInt(t.substring(t.indexOf(35) + 1, t.indexOf(36)));
    }
    
    private static int parseFieldAfterDollar(String u) {
        return Integer.parseInt(u.substring(u.indexOf(36) + 1, u.indexOf(37)));
    }
    
    private static int parseFieldAfterPercent(String v) {
        return Integer.parseInt(v.substring(v.indexOf(37) + 1, v.indexOf(94)));
    }
    
    private static int parseFieldAfterCaret(String w) {
        return Integer.parseInt(w.substring(w.indexOf(94) + 1, w.indexOf(38)));
    }
    
    private static int parseFieldAfterAmpersand(String x) {
        return Integer.parseInt(x.substring(x.indexOf(38) + 1, x.indexOf(42)));
    }
    
    private static int parseFieldAfterStar(String y) {
        return Integer.parseInt(y.substring(y.indexOf(42) + 1, y.indexOf(40)));
    }
    
    /**
     * The banked values run from '(' (40) through ')' (41), '/' (47), '_' (95) and '=' (61) to '+'
     * (43).
     */
    private static int parseFieldAfterParen(String z) {
        return Integer.parseInt(z.substring(z.indexOf(40) + 1, z.indexOf(41)));
    }
    
    private static int parseFieldAfterCloseParen(String i) {
        return Integer.parseInt(i.substring(i.indexOf(41) + 1, i.indexOf(47)));
    }
    
    private static int parseFieldAfterSlash(String j) {
        return Integer.parseInt(j.substring(j.indexOf(47) + 1, j.indexOf(95)));
    }
    
    private static int parseFieldAfterUnderscore(String k) {
        return Integer.parseInt(k.substring(k.indexOf(95) + 1, k.indexOf(61)));
    }
    
    private static int parseFieldAfterEquals(String l) {
        return Integer.parseInt(l.substring(l.indexOf(61) + 1, l.indexOf(43)));
    }
    
    /**
     * The level counters run from '+' (43), then 'a' (97) to 'k' (107). Separator letters never
     * appear in a value because encodeState writes only digits and '-'.
     */
    private static int parseFieldAfterPlus(String m) {
        return Integer.parseInt(m.substring(m.indexOf(43) + 1, m.indexOf(97)));
    }
    
    private static int parseFieldAfterA(String n) {
        return Integer.parseInt(n.substring(n.indexOf(97) + 1, n.indexOf(98)));
    }
    
    private static int parseFieldAfterB(String o) {
        return Integer.parseInt(o.substring(o.indexOf(98) + 1, o.indexOf(99)));
    }
    
    private static int parseFieldAfterC(String p) {
        return Integer.parseInt(p.substring(p.indexOf(99) + 1, p.indexOf(100)));
    }
    
    private static int parseFieldAfterD(String q) {
        return Integer.parseInt(q.substring(q.indexOf(100) + 1, q.indexOf(101)));
    }
    
    private static int parseFieldAfterE(String r) {
        return Integer.parseInt(r.substring(r.indexOf(101) + 1, r.indexOf(102)));
    }
    
    private static int parseFieldAfterF(String s) {
        return Integer.parseInt(s.substring(s.indexOf(102) + 1, s.indexOf(103)));
    }

    private static int parseFieldAfterG(String g) {
        return Integer.parseInt(g.substring(g.indexOf(103) + 1, g.indexOf(104)));
    }
    
    private static int parseFieldAfterH(String h) {
        return Integer.parseInt(h.substring(h.indexOf(104) + 1, h.indexOf(105)));
    }
    
    private static int parseFieldAfterI(String i) {
        return Integer.parseInt(i.substring(i.indexOf(105) + 1, i.indexOf(106)));
    }
    
    private static int parseFieldAfterJ(String j) {
        return Integer.parseInt(j.substring(j.indexOf(106) + 1, j.indexOf(107)));
    }
    
    /**
     * The last counter has no separator after it, so it runs to the end of the text.
     */
    private static int parseFieldAfterK(String k) {
        return Integer.parseInt(k.substring(k.indexOf(107) + 1));
    }

    /**
     * Builds the save text: each value is followed by its own separator, and the parseFieldAfter
     * methods find a field by those separators. With nextLevel 1, difficulty 2, settings 1 and
     * every other value 0, the result is "1,0.2;1:0[0]0@0#0$0%0^0&0*0(0)0/0_0=0+0a0b0c0d0e0f0g0h0i0j0k0". Values are
     * written as plain digits with an optional minus sign, so no value can contain a separator.
     */
    public static String encodeState(int nextLevel, int totalScore, int difficulty, int settings, int[] highScores, int served, int misses, int combo, int health, int time, int[] kindCounts) {

        StringBuffer sb = new StringBuffer();
        sb.append(nextLevel);
        sb.append(",");

        sb.append(totalScore);
        sb.append('.');

        sb.append(difficulty);
        sb.append(';');

        sb.append(settings);
        sb.append(':');

        // Each value is followed by its own separator character
        for (int i = 0; i < 10; ++i) {
            sb.append(highScores[i]);
            // The ten high scores need ten separators; the last, '(', is also the start of served
            // for parseFieldAfterParen.
            sb.append("[]@#$%^&*(".charAt(i));
        }

        sb.append(served);
        sb.append(')');

        sb.append(misses);
        sb.append('/');

        sb.append(combo);
        sb.append('_');

        sb.append(health);
        sb.append('=');

        sb.append(time);
        sb.append('+');

        // The last kind count gets no separator, so parseFieldAfterK reads up to the end of the
        // text.
        for (int a = 0; a < 12; ++a) {
            // kindCounts needs at least 12 entries and highScores at least 10, or an
            // ArrayIndexOutOfBoundsException is thrown.
            sb.append(kindCounts[a]);
            if (a < 11) {
                sb.append("abcdefghijk".charAt(a));
            }
        }

        return sb.toString();
    }

    /**
     * listRecordStores returns null when the MIDlet suite has no record stores, so that case
     * counts as no save.
     */
    public static boolean hasSaveRecord() {
        final String[] arr = RecordStore.listRecordStores();
        if (arr == null) {
            return false;
        }
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i].equals("MM")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the whole save in record 1. A new store gets it by addRecord, which gives ID 1 as the
     * first record; later saves overwrite it. Errors are swallowed, and closing is tried
     * separately so it still runs after a failed write.
     */
    public static void saveText(final String txt) {
        final byte[] rec = txt.getBytes();
        RecordStore hs = null;

        try {
            hs = RecordStore.openRecordStore("MM", true);
            if (hs.getNumRecords() == 0) {
                hs.addRecord(rec, 0, rec.length);
            } else {
                hs.setRecord(1, rec, 0, rec.length);
            }
        } catch (Exception e) {
        }

        try {
            hs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores hintsEnabled as one byte, 1 or 0, in record 2. Opening with create false throws when
     * there is no store; the catch swallows it.
     */
    public static void saveSoundFlag() {
        RecordStore hs = null;
        byte[] rec;

        rec = new byte[1];
        rec[0] = (byte)(GameState.hintsEnabled ? 1 : 0);

        try {
            hs = RecordStore.openRecordStore("MM", false);
            int numRec = hs.getNumRecords();
            // Record 2 is only created once record 1 exists. Without a store or records, nothing is
            // written and no store is made.
            if (numRec == 1) {
                hs.addRecord(rec, 0, 1);
            } else if (numRec == 2) {
                hs.setRecord(2, rec, 0, 1);
            }
        } catch (Exception e) {
        }

        try {
            hs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the bytes of record 1, or null if they cannot be read, and sets hintsEnabled from
     * record 2 on the way. Opening with create true makes an empty store if none exists, which is
     * why callers check hasSaveRecord first.
     */
    public static byte[] loadRecord() {
        byte[] rec = null;
        RecordStore hs = null;

        try {
            hs = RecordStore.openRecordStore("MM", true);
            rec = hs.getRecord(1);

            // If record 2 does not exist yet this throws. rec is already set, so the save text is
            // still returned and hintsEnabled keeps its value.
            GameState.hintsEnabled = hs.getRecord(2)[0] != 0;

        } catch (Exception e) {
        }
        try {
            hs.closeRecordStore();
        } catch (Exception ex) {
        }

        return rec;
    }
    
    /**
     * Returns the piece of src that starts at index. That is "/" when index sits on a slash, " "
     * when it sits on a space or newline, otherwise the text up to the nearest space, newline or
     * slash, and "" past the end. For example, on "ab cd/ef": index 0 gives "ab", 2 gives " ", 3
     * gives "cd" and 5 gives "/".
     */
    public static String nextToken(final String src, final int index) {
        if (index >= src.length()) {
            return "";
        }
        String s = "";
        int sp = src.indexOf(" ", index);
        int nl = src.indexOf("\n", index);
        int pipe = src.indexOf("/", index);
        
        if(index == pipe) {
            return "/";
        }
        
        // The nearest break among space, newline and slash wins; -1 from indexOf means none was
        // found.
        if (sp > nl && nl >= 0) {
            sp = nl;
        }
        
        if ((sp > pipe || sp == -1) && pipe >= 0) {
            sp = pipe;
        }
        
        if (sp == -1) {
            sp = src.length();
        }
        
        if (sp == index) {
            s = " ";
            
        } else if (sp >= 0) {
            s = src.substring(index, sp);
        }
        
        return s;
    }
    
    /**
     * Greedy word wrap to lines shorter than numchar, with '/' forcing a break. The last entry is
     * the line still being built, which may keep a trailing space, so callers trim. For example,
     * "abc defg" with 18 gives one line, "abc defg ".
     */
    public static String[] wrapText(final String src, final int numchar) {
        int ind = 0;
        int count = 0;
        
        // At most 200 lines; a longer text would overflow this array.
        final String[] arr = new String[200];
        String s = "";
        String temp = "";
        
        while (ind <= src.length()) {
            temp = nextToken(src, ind);
            
            if (temp.equals("")) {
                arr[count] = s;
                break;
            }
            
            if (!temp.equals(" ") && !temp.equals("\n")) {
                
                if(temp.equals("/")) {
                    ++ind;
                    arr[count] = s;
                    ++count;
                    s = "";
                    continue;
                }
                
                // A word is added only if the line stays under numchar with its space. If it does
                // not fit, the current line is stored and the same word is tried again on the next
                // pass, because ind is not advanced.
                if (temp.length() + s.length() + 1 < numchar) {
                    s = s + temp + " ";
                    ind += temp.length();
                    
                } else {
                    
                    // A word too long for an empty line gets a line of its own, so wrapping always
                    // moves forward.
                    if (s.equals("")) {
                        s = temp;
                        ind += temp.length();
                    }
                    
                    arr[count] = s.trim();
                    
                    ++count;
                    s = "";
                }
                
            } else {
                ++ind;
            }
        }
        
        // count lines are complete and one more holds the remainder, so count + 1 entries are
        // copied.
        final String[] preWrappedText = new String[count + 1];
        
        System.arraycopy(arr, 0, preWrappedText, 0, count + 1);
        
        return preWrappedText;
    }
    
    /**
     * Reads /data<id>.dat: an int count, then count records of an int length followed by that many
     * bytes of encoded image. Images go into slots starting at loadedImageCount, which then grows
     * by count. A record of 2 bytes or fewer becomes a 1x1 blank image so later indexes stay in
     * place. An IOException skips the rest, including the loadStage increment.
     */
    public static void loadImages(final int id) {
        DataInputStream dis = null;
        
        try {
            final String dataFileName = "/data" + id + ".dat";
            final Runtime runtime = Runtime.getRuntime();
            final Class runtimeClass = runtime.getClass();
            dis = new DataInputStream(runtimeClass.getResourceAsStream(dataFileName));
            
            int count = dis.readInt();
            if (count != 0) {
                GameScreen.imagesPerChunk = (count / 5);
                
                for (int i = 0; i < count; ++i) {
                    final int length = dis.readInt();
                    final byte[] region = new byte[length];
                    dis.readFully(region);
                    
                    if (region.length > 2) {
                        GameScreen.images[GameScreen.loadedImageCount + i] = Image.createImage(region, 0, length);
                        
                    } else {
                        GameScreen.images[GameScreen.loadedImageCount + i] = Image.createImage(1, 1);
                    }
                    
                    // Reports progress at the start of each fifth of the file; for example, 100
                    // images report 0 to 4 at images 0, 20, 40, 60 and 80.
                    if (i % imagesPerChunk == 0) {
                        GameScreen.showProgress(i / imagesPerChunk);
                    }
                }
            }
            
            GameScreen.loadedImageCount += count;
            dis.close();
            runtime.gc();
            Main.ready = true;
            
            // Only a file that loads fully advances the stage; paint waits for stage 1.
            GameScreen.loadStage++;
            GameScreen.loadProgress = 0;
            
        }
        catch (IOException e) {
        }
        dis = null;
    }
    
    /**
     * Synchronized on the class, so files requested from different threads load one at a time and
     * their slot ranges, based on loadedImageCount, cannot interleave.
     */
    public synchronized static void loadImagesSerially(int id) {
        loadImages(id);
    }
    
    /**
     * Blocks the loading thread until the canvas has painted the new value. Returns at once while
     * the loading screen is hidden.
     */
    public static void showProgress(final int percent) {
        
        if(!MainCanvas.loadingVisible) {
            return;
        }
        
        GameScreen.loadProgress = percent;
        
        // dirty is cleared before the repaint request, and the loop below polls every 70 ms until
        // the canvas sets it again.
        MainCanvas.dirty = false;
        MainCanvas.instance.repaint();
        
        // Wait until the canvas has painted the progress
        while(!MainCanvas.dirty) {
            
            try {
                Thread.sleep(70);
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * No bounds check; an index beyond 359 throws, and a slot not yet loaded gives null.
     */
    public static Image getImage(final int index) {
        return GameScreen.images[index];
    }
}
