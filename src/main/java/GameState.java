/*
 * Runs a small-screen card-serving game. processKey advances the logic one step per call and paint
 * draws the frame; both share the static play state (inPlay, stage, stageLocked, levelNumber,
 * gameMode) and the instance's score, timers and screen phases. Units from a Deck take seats in
 * six slots, and the player carries up to two cards from two CardPanels to serve them for points.
 * After play, menuState and the overlay fields step through results, story, chapter and ending
 * screens. init must run before startLevel, which must run before processKey, because init builds
 * units, slots, panels and player and loadLevel builds the deck.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

final class GameState {

    /**
     * Placed between a label and its value in HUD text, as in labels[1] + separator + " " + the
     * pass score. One language uses it without the space for two unit kinds on the ending screen.
     */
    public static String separator;
    /**
     * Added after the level number in the level-intro heading that drawHud draws in mode 1.
     */
    public static String levelSuffix;
    /**
     * isTutorialHidden stays false until this is cleared.
     */
    public static boolean hintsEnabled = true;
    public int tick = 0;
    /**
     * One shared CardType per constructor number. defaultCards, the reward code and the card-20
     * pickup hand out these same instances, and the right-panel rebuild compares shown cards to
     * them with equals.
     */
    public static final CardType cardTypeThree = new CardType(3);
    public static final CardType cardTypeFour = new CardType(4);
    public static final CardType cardTypeZero = new CardType(0);
    public static final CardType cardTypeOne = new CardType(1);
    public static final CardType cardTypeTwo = new CardType(2);
    public static final CardType cardTypeTwelve = new CardType(12);
    public static final CardType cardTypeTen = new CardType(10);
    public static final CardType cardTypeFifteen = new CardType(15);
    public static final CardType cardTypeSeventeen = new CardType(17);
    public static final CardType cardTypeThirteen = new CardType(13);
    public static final CardType cardTypeNine = new CardType(9);
    public static final CardType cardTypeEleven = new CardType(11);
    public static final CardType cardTypeEighteen = new CardType(18);
    public static final CardType cardTypeNineteen = new CardType(19);
    private static final CardType cardTypeFive = new CardType(5);
    private static final CardType cardTypeSix = new CardType(6);
    private static final CardType cardTypeSeven = new CardType(7);
    private static final CardType cardTypeEight = new CardType(8);
    private static final CardType cardTypeFourteen = new CardType(14);
    private static final CardType cardTypeSixteen = new CardType(16);
    private static final CardType cardTypeTwenty = new CardType(20);
    public static final CardType cardTypeTwentyTwo = new CardType(22);
    /**
     * Created once by init. Every play step reads its position, state, target slot and two hands
     * (heldItem and pendingItem), and many steps write them.
     */
    private static Player player;
    /**
     * A two-entry buffer of action keys pressed while the player is moving, with -1 meaning empty.
     * The first key pressed fills entry 0 and a later one overwrites entry 1. When the player is
     * back in state 1 and not busy, entry 0 is played as the action and entry 1 moves down.
     */
    private static final int[] pendingKeys = {-1, -1};
    /**
     * Remembers a 42 or 35 press, so the panel pickup happens once the player stands at that
     * panel, even if the key came earlier.
     */
    private int pendingCursorKey = -1;
    /**
     * The last slot key, kept so that arriving at a flagged slot still clears it. It is forgotten
     * whenever the player's target slot is not flagged.
     */
    private int lastKeyPress = -1;
    /**
     * Nine units.
     */
    public static final Unit[] sprites = new Unit[9];
    /**
     * Slots 0 to 2 and 3 to 5 form the two sides of three rows; paint draws row r with slots r and
     * r + 3. Keys 49, 52 and 55 address slots 0 to 2, and keys 51, 54 and 57 address slots 3 to 5.
     */
    public static final Slot[] slots = new Slot[6];
    /**
     * Replaced by each loadLevel and restartLevel with new Deck((levelNumber + 5) / 6), so every
     * step after startLevel can assume it exists.
     */
    private Deck deck;
    public static CardPanel rightPanel;
    public static CardPanel leftPanel;
    public static boolean isReady = false;
    /**
     * startLevel sets 1 for levels up to Level.levels.length and 2 above that, which covers the
     * bonus levels 303 to 307.
     */
    public static int gameMode = 1;
    private int savedLevelStars = 0;
    /**
     * Used only to choose which unit skips its animation tick on a step; rngSecondary is used for
     * spawn rolls and cloud dots.
     */
    private final Random rngPrimary;
    private final Random rngSecondary;
    /**
     * timeRemaining is levelTimeLimit (seconds) minus whole seconds since levelStartMillis,
     * floored at 0. It is recomputed only while updateSprites runs, so it stays frozen while a
     * prompt is locked.
     */
    static long levelStartMillis = 0L;
    public static long levelTimeLimit = 0L;
    public static long timeRemaining = 0L;
    public static boolean inPlay = false;
    static boolean musicResume;
    /**
     * Screen step while inPlay is clear: 0 means play just ended and results still need tallying,
     * 1 the results screen, 2 advancing to the next level, 3 the level intro, 4 about to resume
     * play. Each play step forces it back to 0.
     */
    public int menuState = 2;
    /**
     * 1 up to Level.levels.length for the campaign and 303 to 307 for bonus levels. Bonus-level
     * names are read from labels[levelNumber - 296], which for those levels is labels[7] to
     * labels[11].
     */
    public static int levelNumber = 1;
    public int score = 0;
    /**
     * Holds the pass, good and perfect scores, in that order. loadLevel sets them to three times
     * the level's values and raises them further with difficulty.
     */
    private final int[] scoreThresholds = {0, 0, 0};
    public boolean levelCleared = false;
    /**
     * Campaign running total. It grows by each passed level's score, is saved with encodeState,
     * and feeds insertHighScore after level 25.
     */
    public int totalScore = 0;
    /**
     * The five banked campaign totals gain the matching lastBanked per-level tallies on each
     * passed mode-1 level. After level 25 they are copied into the lastBanked fields for the
     * ending screen and set to zero.
     */
    public int bankedServed = 0;
    public int bankedMisses = 0;
    public int bankedCombo = 0;
    public int bankedHealth = 0;
    public int bankedTime = 0;
    /**
     * One counter per unit kind, indexed by Unit.kind from 0 to 11 as spawnSprite assigns it. It
     * accumulates the per-level lastLevelCounters in the same way as the banked totals.
     */
    public final int[] levelCounters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per-level tallies built during play (units served, misses, combo points, damage, time).
     * After level 25 they hold the campaign totals that the ending screen reads.
     */
    private int lastBankedServed = 0;
    private int lastBankedMisses = 0;
    private int lastBankedCombo = 0;
    private int lastBankedHealth = 0;
    private int lastBankedTime = 0;
    private final int[] lastLevelCounters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Adds one for each on-screen unit per step while that unit is not in state 5, 11, 13, 15 or
     * 16. Each full 10 is moved into lastBankedTime, so two active units for five steps add one.
     */
    private int clockTicks = 0;
    private int lastCombo = 0;
    /**
     * In mode 2, play ends once missCount reaches targetCount. loadLevel takes the target from a
     * table for levels 303 to 307, and restartLevel sets it to -1.
     */
    public int missCount = 0;
    public int targetCount = 0;
    private int totalBaseScore = 0;
    private int totalBonusScore = 0;
    /**
     * Tutorial prompt number. Values 0 to 37 show labels[stage + 33]; 31, 34 and 37 are two-way
     * choices. 100, 101 and 102 are the end-of-level messages for a failed level, a passed level
     * and the end of a bonus level.
     */
    public static int stage = 0;
    /**
     * While set and the prompt is not hidden, processKey passes keys only to handleStageKey and
     * the play field does not update, so units, panels and the clock stay frozen.
     */
    public static boolean stageLocked = false;
    /**
     * Counts steps after an end condition is met, so the end message can wait 30 steps for leaving
     * units.
     */
    public int idleTicks = 0;
    /**
     * Set by startLevel. From 2 upward it raises every score threshold by a tenth per point and
     * takes 10 cards per point off the deck.
     */
    private int difficulty = 0;
    /**
     * 0 perfect, 1 good, 2 pass and -1 failed. It selects the rank image 196 + lastRank on the
     * results screen and the figure pose in the story panel.
     */
    private int lastRank = -1;
    /**
     * Counts steps since the last confirm, capped near 1001. A confirm key is ignored until it
     * reaches 5, so a held key does not skip several screens.
     */
    private int stateTimer = 0;
    /**
     * Page of the level-intro story: 0 and 1 are the two pages and -1 means none. Going past page
     * 1 ends the intro and builds the background.
     */
    private int overlayPhase = -1;
    /**
     * Page of the results story, with the same 0, 1 and -1 values. Any value of 2 or more is
     * turned back into -1 on the next non-play step.
     */
    private int overlayPhaseTwo = -1;
    /**
     * 0 while the chapter intro screen (drawLevelIntro) or the ending stats are pending and -1
     * when nothing is pending; several results steps wait for -1.
     */
    int pendingOverlay = -1;
    /**
     * 0 shows the ending stats, 1 runs the credits scroll and -1 means neither.
     */
    public int endingPhase = -1;
    /**
     * Starts at 1 and picks between image sets, such as 65 or 111 for the player's size. It is
     * saved as the ones digit of the settings value, and the credits flip it with 1 + themeIndex %
     * 2, so 1 becomes 2 and 2 becomes 1.
     */
    public static int themeIndex = 1;
    private boolean clipActive = true;
    /**
     * Rank used to choose the results story text: drawMenuPanel reads menuTextB[(rankLevel + 1) *
     * 2 + flashIndex] and the next line.
     */
    private int rankLevel = 0;
    /**
     * Step counters for the two mode-2 hazards. Each restarts at 0 when its hazard fires.
     */
    private int hazardTimerA = 0;
    private int hazardTimerB = 0;
    public static int pendingRewardTier = 0;
    public static boolean rewardAvailable = true;
    /**
     * Whether the next 2500 bonus points may turn into a special card; the reward code in
     * processKey sets and clears it.
     */
    private boolean bonusArmed = true;
    /**
     * Points gathered toward rewards from served units. Each reward spends 2500 and the rest
     * carries over.
     */
    private int bonusPoints = 0;
    /**
     * End-of-level wait counter for mode 1. It grows by 8 on each check that finds nothing busy;
     * from 100 the level may end even with work left.
     */
    private int idleBonusCounter;
    /**
     * Card-20 drops in a row, capped at 6. Most other actions reset it to 0.
     */
    private int comboChain = 0;
    /**
     * Units served in a row, capped at 6, used as the multiplier on a unit's baseScore in
     * awardSprite.
     */
    private int bounceCount = 0;
    /**
     * Seated units activated in a row, capped at 6. From 2 it pays 100 points per step of the
     * chain.
     */
    private int chainCount = 0;
    /**
     * When set, drawFloatingText shows any positive popup in text slot 0. When clear, a positive
     * popup shows only if it is exactly 200, 300, 400, 500 or 600.
     */
    private boolean floatingTextIsDamage = false;
    /**
     * Entries 0 to 4 hold the best score of bonus levels 303 to 307. insertHighScore keeps entries
     * 5 to 9 as the campaign table in descending order.
     */
    public final int[] highScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Level saved as the resume point: levelNumber + 1 after a pass, or -1 once level 25 is
     * passed.
     */
    public int nextLevelIndex = -1;
    public int savedDifficulty = 1;
    public int savedScore = 0;
    /**
     * Results lines appear one after another. menuItemIndex is the highest line shown, and each
     * line's value is divided by its count, so a count falling from 10 to 1 makes the number climb
     * to its final value. For example, 900 shows as 90, 100, 112 and finally 900.
     */
    private int menuItemIndex = 0;
    private final int[] menuItemCounts = {10, 10, 10, 10, 10, 10, 20, 20};
    /**
     * Pixels the credits have scrolled. Once it passes creditsLines.length * 13 + 105, the player
     * starts walking.
     */
    private int scrollOffset = 0;
    public final String[] labels = new String[97];
    /**
     * A multiple of 8 from 0 to 56, picked from the clock's milliseconds modulo 8 when a level
     * ends. It is added to the menuTextB line index, so each result can show one of eight text
     * sets.
     */
    private int flashIndex = 0;
    /**
     * Four floating popups: 0 is a general score popup, 1 a served unit's base score, 2 its damage
     * bonus and 3 a combo badge. A position of -100 moves a popup off-screen.
     */
    private final int[] textX = {-1, -1, -1, -1};
    private final int[] textY = {-1, -1, -1, -1};
    private final int[] textValue = {0, 0, 0, 0};
    private final int[] textTimer = {0, 0, 0, 0};
    /**
     * Tutorial arrow position; -100, -100 hides it off-screen.
     */
    private int cursorX = -100;
    private int cursorY = -100;
    private int animFrame = 1;
    /**
     * Holds the confirm key of prompts 1 and 9 so the next play step uses it as the action.
     */
    private static int queuedKey = -1;
    /**
     * Choices made at prompts 31, 34 and 37: 1 for the first option, 2 for the second and 0 for
     * none. A swaps slot levels 2 and 3; B and C decide what the bonus points buy. All three are
     * saved as digits of the settings value.
     */
    public static int equipMultiplierA = 0;
    public static int equipMultiplierB = 0;
    public static int equipMultiplierC = 0;
    /**
     * Highlighted option (1 or 2) on a choice prompt; keys 52 and 54 toggle it.
     */
    private static int selectedIndex = 1;
    /**
     * Mode-2 star level and the starting star level of the bonus level. The stars are (score +
     * 3000 * starting stars) / 3000, so each 3000 points adds a star.
     */
    private int bonusLevelStars = 0;
    private int bonusLevelStarsCopy = 0;
    public static boolean soundEnabled = false;
    public static int currentMusicTrack = -1;
    public static int musicRequest = 0;
    public static final javax.microedition.media.Player[] players = new javax.microedition.media.Player[9];
    /**
     * Satisfaction points per pixel of the satisfaction bar, taken as 100 divided by the height of
     * image 166 in init.
     */
    private static byte pixelsPerUnit;
    /**
     * Story texts filled by loadTexts: menuTextA holds two intro pages per level, menuTextB two
     * results pages per text set and rank, and menuTextC the chapter intros.
     */
    public final String[] menuTextA = new String[60];
    public final String[] menuTextB = new String[64];
    public final String[] menuTextC = new String[6];
    /**
     * Credits particles: card id, x and y for each of 20 entries. The first half are drawn behind
     * the player and the rest in front.
     */
    private final int[] particleTypes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private final int[] particleX = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private final int[] particleY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Six colour channels that rise and fall between 0 and 255 during the credits, each with its
     * own direction flag.
     */
    private final int[] skyColors = {0, 0, 0, 23, 144, 235};
    private final boolean[] skyColorDirs = {true, true, true, false, true, false};
    public final boolean isDemo;
    /**
     * Set when the player quits from a failed results screen.
     */
    public boolean exitRequested;
    boolean pauseFlag;
    private boolean introBufferReady;
    /**
     * Set once the player has walked off the right side in the credits. It changes how particles
     * and sky colours move afterwards.
     */
    private boolean scrollFinished;
    /**
     * Lines in the last wrapped text (its length divided by the characters per line). It decides
     * how long the story panel animates before page 0 moves on.
     */
    private int menuLengthLimit;
    /**
     * Story-panel animation timers. The counter rises every frame; the timer falls every frame and
     * each confirm resets it to 4.
     */
    private int menuBlinkTimer;
    private int menuBlinkCounter;
    private int rankDisplayTier;
    private int titleColorIndex;
    /**
     * Height of the theme's two stacked sky images. Below it paint fills the ground colour and
     * scatters 19 dots stored in cloudPositions.
     */
    public static short skyHeight;
    private static final short[][] cloudPositions = new short[19][2];
    /**
     * Static, so init builds the units, slots, panels and player once per process, even if a
     * second GameState is created.
     */
    private static boolean initialized = false;
    /**
     * Pause counter for wrapped text: resetTextScroll sets -20, so text waits 20 frames before
     * scrolling, then waits again at the end before starting over.
     */
    private int textScrollOffset;
    public static int lastMusicId = -1;
    static javax.microedition.media.Player musicPlayer = null;
    static boolean musicBusy = false;
    /**
     * Stage whose prompt text was drawn last, so the scroll restarts when the stage changes.
     */
    private int lastStage;
    private final int fixedY;
    /**
     * Pixels the wrapped text has scrolled up.
     */
    private int textLineScroll;
    /**
     * Set by restartLevel and handled at the end of the next processKey, which returns the screen
     * to the level intro with no overlays.
     */
    private boolean pendingReset;

    /**
     * Requires init to have filled slots: Slot.layoutSlots runs first, then each slot gets setSlot
     * with its own index.
     */
    public void resetSlots() {
        Slot.layoutSlots();
        for (int i = 0; i < slots.length; i++) {
            slots[i].setSlot(i);
        }
    }

    /**
     * Creates neither units nor slots; init and startLevel must run before this object can play or
     * paint.
     */
    public GameState() {
        isDemo = false;
        exitRequested = false;
        introBufferReady = false;
        scrollFinished = false;
        menuLengthLimit = 0;
        menuBlinkTimer = 0;
        menuBlinkCounter = 0;
        titleColorIndex = 0;
        lastStage = -1;
        fixedY = 68;
        textLineScroll = 0;
        pendingReset = false;
        rngSecondary = new Random();
        rngPrimary = new Random();
    }

    /**
     * Loads the images in one pass, then builds nine units, six slots, the player and both panels,
     * and caches image sizes used in painting. The loading flag is shown only during this work.
     */
    public void init() {
        if (!initialized) {
            MainCanvas.loadingVisible = true;
            GameScreen.loadImagesSerially(1);
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Unit(-1, 1, i);
            }
            GameScreen.showProgress(6);
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Slot(i);
            }
            // Slot size comes from image 10, the first of the slot images that drawSlot picks as
            // 10 + an offset.
            Slot.slotWidth = GameScreen.getImage(10).getWidth();
            Slot.slotSize = GameScreen.getImage(10).getHeight();
            player = new Player();
            // rightPanel sits half an image width in from the right screen edge and leftPanel half
            // a width in from the left edge. Both rest on the bottom edge, at 176 minus the image
            // height.
            rightPanel = new CardPanel(2, 132 - (GameScreen.getImage(16).getWidth() >> 1), 176 - GameScreen.getImage(16).getHeight(), 0, false);
            leftPanel = new CardPanel(2, GameScreen.getImage(16).getWidth() >> 1, 176 - GameScreen.getImage(16).getHeight(), 0, true);
            CardType[] defaultCards = {cardTypeFive, cardTypeSix, cardTypeSeven, cardTypeSeven};
            rightPanel.setSlots(defaultCards);
            // For example, an image 166 height of 20 gives 5 points per pixel, so a satisfaction
            // of 60 draws a bar 12 pixels high.
            pixelsPerUnit = (byte) (100 / GameScreen.getImage(166).getHeight());
            GameScreen.image196Width = GameScreen.getImage(196).getWidth();
            GameScreen.image17Width = GameScreen.getImage(17).getWidth();
            GameScreen.image155Width = GameScreen.getImage(155).getWidth();
            // image155Eighth is an eighth of image155Width. For example, a width of 24 gives 3.
            GameScreen.image155Eighth = GameScreen.image155Width >> 3;
            GameScreen.image37Width = GameScreen.getImage(37).getWidth();
            GameScreen.image38Width = GameScreen.getImage(38).getWidth();
            GameScreen.showProgress(7);
            MainCanvas.loadingVisible = false;
            initialized = true;
        }
    }

    /**
     * Called when the level-intro story ends. It sizes the sky for the level's theme, lays out the
     * slots again and scatters 19 dots. Each offset comes from rngSecondary.nextInt() with %,
     * which keeps the sign, so an offset can be negative as well as positive.
     */
    private void setupBackground() {
        byte theme = getThemeIndex();
        skyHeight = (short) (GameScreen.getImage(29 + theme).getHeight() + GameScreen.getImage(33 + theme).getHeight());
        resetSlots();
        for (int i = 0; i < 19; i++) {
            cloudPositions[i][0] = (short) (rngSecondary.nextInt() % 132);
            cloudPositions[i][1] = (short) (skyHeight + rngSecondary.nextInt() % (176 - skyHeight));
        }
    }

    /**
     * Replays the last track only for tracks 0, 7 and 8; after any other track nothing starts.
     */
    public static void resumeMusic() {
        // && binds tighter than ||. Track 0 always resumes, while tracks 7 and 8 resume only when
        // inPlay is clear.
        if (lastMusicId == 0 || (lastMusicId == 7 || lastMusicId == 8) && !inPlay) {
            playMusic(lastMusicId);
        }
    }

    /**
     * The argument is not used; playMusic(-1) closes the current player and records -1 as the
     * current track.
     */
    public static void stopMusic(int track) {
        playMusic(-1);
    }

    /**
     * Plays one track at a time: any current player is closed before a new one is created. While
     * a call is in progress, further calls return at once and are dropped.
     */
    public static void playMusic(int track) {
        // Re-entry guard: a call made while another is running is dropped rather than queued.
        if (musicBusy) {
            return;
        }
        musicBusy = true;
        try {
            // Closed before anything new is created, so at most one MMAPI player exists at a time.
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            // Loads resource "m" + track + ".mid" only when GameScreen's sound flag is 1; with
            // sound off or track -1 nothing plays, but the track is still recorded below.
            if (GameScreen.soundEnabled == 1 && track != -1) {
                InputStream resourceAsStream = MainCanvas.instance.getClass()
                        .getResourceAsStream("m" + track + ".mid");
                musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
                musicPlayer.realize();
                // A loop count of -1 makes MMAPI repeat the clip without end; every other track
                // plays once.
                if (track == 0) {
                    musicPlayer.setLoopCount(-1);
                }
                musicPlayer.start();
                resourceAsStream.close();
            }
            // Both fields change only if no exception was thrown. playHitSound and resumeMusic
            // read them to decide what to play next.
            currentMusicTrack = track;
            lastMusicId = track;
        } catch (Exception ex) {}
        // Runs after the catch as well, so a failed load does not leave the guard set and silence
        // later calls.
        musicBusy = false;
    }

    /**
     * seat 0 to 5 is the index of the slot the unit sits in, 6 is the entry spot a spawned unit
     * waits at, and -1 means free.
     */
    public static boolean isSeated(Unit unit) {
        return unit.seat >= 0 && unit.seat < 6;
    }

    /**
     * Read by processKey, handleStageKey and paint, so a hidden prompt neither freezes play nor
     * draws its box.
     */
    public static boolean isTutorialHidden() {
        // With hints off, the prompts of levels 1 to 4 (stages 0 to 28) are not shown, and play
        // goes on while their keys advance them.
        return !hintsEnabled && levelNumber <= 4 && stage >= 0 && stage <= 28;
    }

    // Advances the tutorial prompt when the expected key is pressed.
    private static void handleStageKey(int key) {
        // A hidden prompt is unlocked at once; prompts from 25 jump to 28, the last one of those
        // levels.
        if (isTutorialHidden()) {
            stageLocked = false;
            if (stage >= 25) {
                stage = 28;
            }
        }
        // Lists the input each prompt waits for. For example, prompts 0 and 8 need key 48; prompts
        // 2 and 10 need 55 with slot 2 owned or 57 with slot 5 owned; choice prompts 31, 34 and 37
        // take 53, -4 or 127. Prompt 5, most prompts from 13, prompt 6 or 16 with neither slot
        // flagged, and prompt 12 with both slots owned take any key other than 16764142.
        if ((stage == 0 || stage == 8) && key == 48
                || (stage == 2 || stage == 10) && (key == 55 && slots[2].owner != -1 || key == 57 && slots[5].owner != -1)
                || (stage == 6 || stage == 16) && (key == 55 && slots[2].flagged || key == 57 && slots[5].flagged)
                || (stage == 7 || stage == 17) && key == 50 || (stage == 3 || stage == 15) && key == 42
                || (stage == 4 || stage == 12) && (key == 55 && slots[2].owner != -1 || key == 57 && slots[5].owner != -1)
                || (stage == 1 || stage == 9) && (key == 55 || key == 57) || stage == 11 && key == 35 || stage == 25 && key == 55
                || stage == 26 && key == 57 || stage == 27 && key == 50
                || (stage == 31 || stage == 34 || stage == 37) && (key == 53 || key == -4 || key == 127) || (stage == 5
                || (stage == 6 || stage == 16) && !slots[2].flagged && !slots[5].flagged || stage >= 13 && stage != 15 && stage != 16 && stage != 17 && stage != 31
                && stage != 34 && stage != 37 && stage != 25 && stage != 26 && stage != 27 || stage == 12 && slots[2].owner != -1 && slots[5].owner != -1)
                && key != 16764142) {
            // Choice 31 sets A and swaps slot levels at once: option 2 turns level-3 slots into
            // level 2, and option 1 turns level-2 slots into level 3.
            if (stage == 31) {
                if (selectedIndex == 1) {
                    equipMultiplierA = 1;
                } else {
                    equipMultiplierA = 2;
                }
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i].level == 3 && equipMultiplierA == 2) {
                        slots[i].level = 2;
                    } else if (slots[i].level == 2 && equipMultiplierA == 1) {
                        slots[i].level = 3;
                    }
                }
            }
            if (stage == 34) {
                if (selectedIndex == 1) {
                    equipMultiplierB = 1;
                } else {
                    equipMultiplierB = 2;
                }
            }
            if (stage == 37) {
                if (selectedIndex == 1) {
                    equipMultiplierC = 1;
                } else {
                    equipMultiplierC = 2;
                }
            }
            // Stages from 100 up are end-of-level messages. Confirming one clears inPlay, which
            // hands control to the results screens.
            if (stage >= 100) {
                inPlay = false;
            } else {
                // For these prompts the confirming key is also queued as the first pending action,
                // so it takes effect when play resumes. Prompts 1 and 9 use queuedKey instead.
                if (stage != 5 && stage < 13 && stage != 1 && stage != 9 || stage == 15 || stage == 2 || stage == 10 || stage == 6
                        || stage == 16 || stage == 7 || stage == 17 || stage == 25 || stage == 26 || stage == 27) {
                    pendingKeys[0] = key;
                }
                if (stage == 1 || stage == 9) {
                    queuedKey = key;
                }
                // Moves to the next prompt and drops any second queued key.
                stage++;
                pendingKeys[1] = -1;
            }
            stageLocked = false;
            // Restarts the clock from the frozen timeRemaining, so time spent on the prompt is not
            // counted; setTimeRemaining shows the arithmetic.
            setTimeRemaining(timeRemaining);
        }
        // Keys 52 and 54 toggle the highlighted option between 1 and 2.
        if ((stage == 31 || stage == 34 || stage == 37) && (key == 52 || key == 54)) {
            selectedIndex++;
            if (selectedIndex == 3) {
                selectedIndex = 1;
            }
        }
    }

    /**
     * Returns a fresh array on each call, so callers can put a special card into one entry without
     * changing later results.
     */
    private CardType[] defaultCards() {
        return new CardType[]{cardTypeFive, cardTypeSix, cardTypeSeven, cardTypeEight};
    }

    /**
     * Runs one logic step. With inPlay set and no locked prompt (or a hidden tutorial prompt), the
     * play field updates. With a locked prompt, only the prompt reacts to keys. With inPlay clear, the
     * results, intro and ending screens run.
     */
    public final void processKey(int key) {
        // animFrame cycles 1, 2, 3, 4 and back to 1; several animations and the arrow frame derive
        // from it.
        animFrame++;
        if (animFrame > 4) {
            animFrame = 1;
        }
        // Play branch: it also runs while a prompt is locked, as long as that prompt is hidden.
        if (inPlay && (!stageLocked || isTutorialHidden())) {
            // A hidden prompt still receives keys, so the tutorial advances without showing.
            if (isTutorialHidden()) {
                handleStageKey(key);
            }
            // Each 2500 bonus points buys one reward. On levels 7 to 12 (or later, when armed and
            // a choice is set to 2), a special card goes into the selected right-panel slot. From
            // level 13, a choice set to 1 grants a reward tier instead.
            if (bonusPoints >= 2500) {
                // In mode 1 the reward stays armed while neither B nor C chose option 1. If both
                // are 0 or 2 it is re-armed here before the level checks.
                if (gameMode == 1 && equipMultiplierB <= 1 && equipMultiplierC <= 1) {
                    bonusArmed = false;
                }
                if (gameMode == 1 && (equipMultiplierB == 2 || equipMultiplierB == 0) && (equipMultiplierC == 2 || equipMultiplierC == 0)) {
                    bonusArmed = true;
                }
                // These clear B and C on earlier levels, so B counts only from level 13 and C only
                // from level 19.
                if (levelNumber < 13) {
                    equipMultiplierB = 0;
                    equipMultiplierC = 0;
                }
                if (levelNumber < 19) {
                    equipMultiplierC = 0;
                }
                if ((bonusArmed && levelNumber >= 7 || levelNumber >= 7 && levelNumber < 13)
                        && (gameMode == 2 || equipMultiplierB == 2 || equipMultiplierC == 2)) {
                    bonusArmed = false;
                    CardType[] cards = defaultCards();
                    // Set to 0 when any seated unit has satisfaction of at least 1 and damage of
                    // at most 0. With that on level 19 or later, or when neither B nor mode 2 asks
                    // for card 14, the reward is card 16; otherwise it is card 14.
                    int allCalm = 1;
                    for (int i = 0; i < sprites.length; i++) {
                        if (isSeated(sprites[i]) && sprites[i].satisfaction >= 1 && sprites[i].damage <= 0) {
                            allCalm = 0;
                        }
                    }
                    if (allCalm == 0 && levelNumber >= 19 || equipMultiplierB != 2 && gameMode != 2) {
                        cards[rightPanel.selected] = cardTypeSixteen;
                    } else {
                        cards[rightPanel.selected] = cardTypeFourteen;
                    }
                    rightPanel.setSlots(cards);
                    // One reward per step, and the rest carries: 5600 points pay one now and leave
                    // 3100 for the next step.
                    bonusPoints -= 2500;
                } else if (levelNumber >= 13 && (equipMultiplierB == 1 || equipMultiplierC == 1 || gameMode == 2)) {
                    bonusArmed = true;
                    if (!rewardAvailable && levelNumber >= 19 || equipMultiplierB != 1 && gameMode != 2) {
                        if (equipMultiplierC == 1) {
                            pendingRewardTier = 2;
                        }
                    } else {
                        pendingRewardTier = 1;
                    }
                    bonusPoints -= 2500;
                }
            }
            if (gameMode == 2) {
                // Gains stars once the score reaches the next 3000 mark. On level 304 (2 starting
                // stars) a score of 3500 gives (3500 + 6000) / 3000 = 3 stars, which cuts
                // deck.spawnDelay by 30, with a floor of 10.
                if (score >= (bonusLevelStars - bonusLevelStarsCopy) * 3000) {
                    int previousStars = bonusLevelStars;
                    bonusLevelStars = (score + 3000 * bonusLevelStarsCopy) / 3000;
                    if (previousStars != bonusLevelStars) {
                        deck.spawnDelay -= 30 * (bonusLevelStars - previousStars);
                        if (deck.spawnDelay < 10) {
                            deck.spawnDelay = 10;
                        }
                    }
                    savedLevelStars = bonusLevelStars;
                }
                // From 5 stars, every 60 - stars * 3 / 5 steps each unstunned unit loses stars * 3
                // / 5 damage, floored at 0. At 5 stars that is 3 every 57 steps.
                if (bonusLevelStars / 5 >= 1) {
                    hazardTimerA++;
                    if (hazardTimerA >= 60 - bonusLevelStars * 3 / 5) {
                        for (int i = 0; i < sprites.length; i++) {
                            if (sprites[i].stunTicks <= 0) {
                                if (sprites[i].damage - bonusLevelStars * 3 / 5 >= 0) {
                                    sprites[i].damage -= bonusLevelStars * 3 / 5;
                                } else {
                                    sprites[i].damage = 0;
                                }
                            }
                        }
                        hazardTimerA = 0;
                    }
                }
                // From 10 stars, every 120 - stars * 3 / 10 steps each unit that is not paused or
                // stunned loses stars * 3 / 10 satisfaction. An emptied unit in state 1 with a
                // seat and on screen switches to state 15, which updateSprites turns into a miss.
                if (bonusLevelStars / 10 >= 1) {
                    hazardTimerB++;
                    if (hazardTimerB >= 120 - bonusLevelStars * 3 / 10) {
                        for (int i = 0; i < sprites.length; i++) {
                            if (!sprites[i].paused && sprites[i].stunTicks <= 0) {
                                sprites[i].satisfaction -= bonusLevelStars * 3 / 10;
                            }
                            if (sprites[i].satisfaction <= 0 && sprites[i].seat != -1 && sprites[i].state == 1 && sprites[i].y <= 176) {
                                sprites[i].state = 15;
                                sprites[i].frame = 1;
                            }
                        }
                        hazardTimerB = 0;
                    }
                }
            }
            int action = key;
            // A slot key whose slot is not blocked is dropped and clears the remembered keys;
            // loadLevel sets blocked only for slots this level uses.
            if (action == 49 && !slots[0].blocked || action == 52 && !slots[1].blocked || action == 55 && !slots[2].blocked
                    || action == 51 && !slots[3].blocked || action == 54 && !slots[4].blocked || action == 57 && !slots[5].blocked) {
                action = -1;
                pendingCursorKey = -1;
                lastKeyPress = -1;
            }
            // While the player is moving and not busy, action keys are buffered instead of acted
            // on. Once the player is back in state 1, the oldest buffered key becomes this step's
            // action.
            if (player.state != 1 && !player.busy) {
                if (pendingKeys[0] == -1) {
                    if (isActionKey(action)) {
                        pendingKeys[0] = action;
                        action = -1;
                    }
                } else if ((pendingKeys[0] != -1 || pendingKeys[1] != -1) && isActionKey(action)) {
                    pendingKeys[1] = action;
                    action = -1;
                }
            } else if (pendingKeys[0] != -1 && player.state == 1 && !player.busy) {
                action = pendingKeys[0];
                pendingKeys[0] = pendingKeys[1];
                pendingKeys[1] = -1;
            }
            // Keys 42 and 35 are remembered for the panel pickup, and slot keys for clearing
            // flagged slots.
            if (action == 42 || action == 35) {
                pendingCursorKey = action;
            }
            if (isSlotKey(action)) {
                lastKeyPress = action;
            }
            if (queuedKey != -1) {
                action = queuedKey;
                queuedKey = -1;
            }
            // onKey gets only action keys and only when the player is not seating a unit.
            if (!player.busy && isActionKey(action)) {
                player.onKey(action);
            }
            // Card pickup and serving are resolved before units move and the clock is read, so a
            // serve in this step counts before any miss or time-out.
            handleCardDrop(action);
            updateSprites(action);
            // Mode 2 ends 30 steps after misses reach the target. The end message 102 locks play,
            // and the rank comes from fixed scores: 20000 for 2 and 12500 for 1.
            if (gameMode == 2 && missCount >= targetCount && !stageLocked) {
                idleTicks++;
                if (idleTicks >= 30) {
                    // Picks the text set from the clock: milliseconds ending in 3 modulo 8 give
                    // 32.
                    if (System.currentTimeMillis() % 8L == 0L) {
                        flashIndex = 8;
                    } else if (System.currentTimeMillis() % 8L == 1L) {
                        flashIndex = 16;
                    } else if (System.currentTimeMillis() % 8L == 2L) {
                        flashIndex = 24;
                    } else if (System.currentTimeMillis() % 8L == 3L) {
                        flashIndex = 32;
                    } else if (System.currentTimeMillis() % 8L == 4L) {
                        flashIndex = 40;
                    } else if (System.currentTimeMillis() % 8L == 5L) {
                        flashIndex = 48;
                    } else if (System.currentTimeMillis() % 8L == 6L) {
                        flashIndex = 56;
                    } else {
                        flashIndex = 0;
                    }
                    stageLocked = true;
                    cursorX = -100;
                    cursorY = -100;
                    stage = 102;
                    idleTicks = 0;
                    if (score >= 20000) {
                        rankLevel = 2;
                    } else if (score >= 12500) {
                        rankLevel = 1;
                    } else {
                        rankLevel = 0;
                    }
                }
            } else {
                // Every other play step re-asserts the play-screen state: no overlays, menuState 0
                // and inPlay set.
                overlayPhase = -1;
                overlayPhaseTwo = -1;
                menuState = 0;
                inPlay = true;
            }
            // Locks the first prompt of levels 2, 3, 4, 7, 13 and 19: a stage below it is raised
            // to it, so level 7 at stage 0 shows prompt 29. The level-4 prompts 26 to 28 lock only
            // when the player's hands and the badge timer meet their conditions.
            if (!stageLocked && (levelNumber == 19 && (stage <= 35 || stage == 36 || stage == 37)
                    || levelNumber == 13 && (stage <= 32 || stage == 33 || stage == 34)
                    || levelNumber == 7 && (stage <= 29 || stage == 30 || stage == 31) || levelNumber == 4 && (stage <= 25
                    || stage == 26 && (player.heldItem != null || player.pendingItem != null)
                    || stage == 27 && player.heldItem != null && player.pendingItem != null
                    || stage == 28 && player.heldItem == null && player.pendingItem == null && textTimer[3] <= 0)
                    || levelNumber == 3 && stage <= 24
                    || levelNumber == 2 && (stage <= 22 || stage == 23))) {
                if (levelNumber == 19 && stage <= 35) {
                    stage = 35;
                }
                if (levelNumber == 13 && stage <= 32) {
                    stage = 32;
                }
                if (levelNumber == 7 && stage <= 29) {
                    stage = 29;
                }
                if (levelNumber == 4 && stage <= 25) {
                    stage = 25;
                }
                if (levelNumber == 3 && stage <= 24) {
                    stage = 24;
                }
                if (levelNumber == 2 && stage <= 22) {
                    stage = 22;
                }
                cursorX = -100;
                cursorY = -100;
                textTimer[0]--;
                stageLocked = true;
                // Drops buffered keys, so nothing pressed before the prompt leaks into play after
                // it.
                pendingKeys[0] = -1;
                pendingKeys[1] = -1;
            }
            // Level-1 tutorial: the first unit that meets its prompt's condition locks the prompt
            // and places the arrow. Prompts 1, 9, 19 and 21 lock without any unit condition.
            if (!stageLocked && levelNumber == 1) {
                for (int i = 0; i < sprites.length; i++) {
                    if (stage == 0 && sprites[i].state == 1 && sprites[i].seat == 6 || stage == 1
                            || stage == 2 && sprites[i].state == 1 && isSeated(sprites[i])
                            || stage == 3 && sprites[i].state == 1 && isSeated(sprites[i]) && sprites[i].dead && !leftPanel.isDone()
                            || stage == 4 && (player.heldItem != null && !player.heldItem.isPlayable() || player.pendingItem != null && !player.pendingItem.isPlayable())
                            || stage == 5 && sprites[i].state == 5
                            || stage == 6 && sprites[i].y > 156 && sprites[i].y < 176 && (slots[2].flagged || slots[5].flagged)
                            || (stage == 7 || stage == 6) && (player.heldItem != null && player.heldItem.id == 20 || player.pendingItem != null && player.pendingItem.id == 20)
                            || stage == 8 && sprites[i].state == 1 && sprites[i].y < 176 && !isSeated(sprites[i]) || stage == 9
                            || stage == 10 && sprites[i].state == 1 && isSeated(sprites[i])
                            || stage == 11 && sprites[i].state == 1 && isSeated(sprites[i]) && sprites[i].dead
                            || stage == 12 && (player.heldItem != null && player.heldItem.isPlayable() || player.pendingItem != null && player.pendingItem.isPlayable())
                            || stage == 13 && textValue[0] == 3 && textTimer[0] >= 20 || stage == 14 && textValue[0] == 3 && textTimer[0] >= 20
                            || stage == 15 && textValue[0] == 3 && textTimer[0] >= 20 || (stage == 13 || stage == 14 || stage == 15 || stage == 16)
                            && sprites[i].y > 156 && sprites[i].y < 176 && (slots[2].flagged || slots[5].flagged) || (stage == 17 || stage == 13 || stage == 14
                            || stage == 15 || stage == 16) && (player.heldItem != null && player.heldItem.id == 20 || player.pendingItem != null && player.pendingItem.id == 20)
                            || stage == 18 && (player.heldItem == null || player.heldItem != null && player.heldItem.id != 20)
                            && (player.pendingItem == null || player.pendingItem != null && player.pendingItem.id != 20) || stage == 19 || stage <= 20 && timeRemaining <= 1L
                            || stage == 21) {
                        // These promotions run in order, and a time-out at 1 second or less
                        // overrides the earlier ones. For example, prompt 14 with card 20 in hand
                        // becomes 17, but with time out it becomes 18.
                        if ((stage == 9 || stage == 10) && sprites[i].state == 1 && isSeated(sprites[i])) {
                            stage = 10;
                        }
                        if ((stage == 17 || stage == 13 || stage == 14 || stage == 15 || stage == 16)
                                && (player.heldItem != null && player.heldItem.id == 20 || player.pendingItem != null && player.pendingItem.id == 20)) {
                            stage = 17;
                        }
                        if ((stage == 13 || stage == 14 || stage == 15 || stage == 16) && sprites[i].y > 156 && sprites[i].y < 176) {
                            stage = 16;
                        }
                        if (stage <= 18 && timeRemaining <= 1L) {
                            stage = 18;
                        }
                        if ((stage == 7 || stage == 6) && (player.heldItem != null && player.heldItem.id == 20 || player.pendingItem != null && player.pendingItem.id == 20)) {
                            stage = 7;
                        }
                        // Arrow placement: above the unit's head for 0, 2, 4, 8, 10 and 12; on a
                        // flagged slot for 6 and 16; on slot 2 for 1 and 9; on the left panel for
                        // 3 and 15; on the right panel for 11; hidden for anything else.
                        if (stage == 0 || stage == 8 || stage == 2 || stage == 4 || stage == 10 || stage == 12) {
                            cursorX = sprites[i].x;
                            cursorY = sprites[i].y - sprites[i].spriteHeight / 2;
                        } else if (stage == 6 || stage == 16) {
                            // Index 0 stands for no flagged slot, since only slots 2 and 5 are
                            // checked; slot 2 wins because it is checked last.
                            int slotIndex = 0;
                            if (slots[5].flagged) {
                                slotIndex = 5;
                            }
                            if (slots[2].flagged) {
                                slotIndex = 2;
                            }
                            if (slotIndex != 0) {
                                cursorX = slots[slotIndex].x;
                                cursorY = slots[slotIndex].y - (Slot.slotSize >> 1);
                            } else {
                                cursorX = -100;
                                cursorY = -100;
                            }
                        } else if (stage == 1 || stage == 9) {
                            cursorX = slots[2].x;
                            cursorY = slots[2].y - (Slot.slotSize >> 1);
                        } else if (stage == 3 || stage == 15) {
                            cursorX = leftPanel.x;
                            cursorY = leftPanel.y;
                        } else if (stage == 11) {
                            cursorX = rightPanel.x;
                            cursorY = rightPanel.y;
                        } else {
                            cursorX = -100;
                            cursorY = -100;
                        }
                        textTimer[0]--;
                        stageLocked = true;
                        // Setting i to the array length ends the scan after the first trigger.
                        i = sprites.length;
                        pendingKeys[0] = -1;
                        pendingKeys[1] = -1;
                    }
                }
            }
        } else if (inPlay && stageLocked) {
            handleStageKey(key);
        } else if (!inPlay) {
            // Hides all four popups off-screen while no level is being played.
            for (int i = 0; i < textValue.length; i++) {
                textX[i] = -100;
                textY[i] = -100;
            }
            if (menuState == 1 && overlayPhaseTwo == -1 && overlayPhase == -1 && pendingOverlay == -1
                    && (gameMode == 1 && menuItemIndex <= 7 || gameMode == 2 && menuItemIndex <= 5)) {
                // A confirm (53 or 127) jumps to the last results line and sets every count to 1,
                // so all values show in full; 16764142 then marks the key as used.
                if ((key == 53 || key == 127) && (gameMode == 1 && menuItemIndex < 7 || gameMode == 2 && menuItemIndex < 5)) {
                    if (gameMode == 1) {
                        menuItemIndex = 7;
                    } else {
                        menuItemIndex = 5;
                    }
                    for (int i = 0; i < menuItemCounts.length; i++) {
                        menuItemCounts[i] = 1;
                    }
                    // Marks the key as consumed so it does not also leave the screen.
                    key = 16764142;
                }
                if (gameMode == 1 && menuItemIndex <= 7 || gameMode == 2 && menuItemIndex <= 5) {
                    // Counts down the current line once per step; at 1 the next line starts.
                    menuItemCounts[menuItemIndex - 1]--;
                    if (menuItemCounts[menuItemIndex - 1] <= 1) {
                        menuItemCounts[menuItemIndex - 1] = 1;
                        menuItemIndex++;
                    }
                }
            }
            // The same reveal for the eight ending-stat lines.
            if (endingPhase == 0 && menuItemIndex <= 8) {
                if ((key == 53 || key == 127) && menuItemIndex < 8) {
                    menuItemIndex = 8;
                    for (int i = 0; i < menuItemCounts.length; i++) {
                        menuItemCounts[i] = 1;
                    }
                    key = 16764142;
                }
                if (menuItemIndex <= 8) {
                    menuItemCounts[menuItemIndex - 1]--;
                    if (menuItemCounts[menuItemIndex - 1] <= 1) {
                        menuItemCounts[menuItemIndex - 1] = 1;
                        menuItemIndex++;
                    }
                }
            }
            // Play has just ended: reveal counters reset, results page 0 opens, track 7 plays
            // after a pass and track 8 after a failure, and the level's results are banked.
            if (menuState == 0) {
                menuItemIndex = 1;
                menuItemCounts[0] = 10;
                menuItemCounts[1] = 10;
                menuItemCounts[2] = 10;
                menuItemCounts[3] = 10;
                menuItemCounts[4] = 10;
                menuItemCounts[5] = 10;
                menuItemCounts[6] = 20;
                menuItemCounts[7] = 1;
                menuState = 1;
                overlayPhaseTwo = 0;
                playMusic(score >= scoreThresholds[0] ? 7 : 8);
                resetTextScroll();
                textX[0] = -100;
                textY[0] = -100;
                textTimer[0] = 0;
                if (score >= scoreThresholds[0]) {
                    levelCleared = true;
                    if (gameMode == 1) {
                        totalScore += score;
                        int next = levelNumber + 1;
                        nextLevelIndex = next;
                        bankedServed += lastBankedServed;
                        bankedMisses += lastBankedMisses;
                        bankedCombo += lastBankedCombo;
                        bankedHealth += lastBankedHealth;
                        bankedTime += lastBankedTime;
                        lastCombo = lastBankedCombo;
                        for (int i = 0; i < levelCounters.length; i++) {
                            levelCounters[i] += lastLevelCounters[i];
                        }
                        // After level 25 the high-score table is updated and the campaign totals
                        // move into the lastBanked fields for the ending screen. The campaign
                        // totals then start again at zero.
                        if (levelNumber >= 25) {
                            insertHighScore();
                            nextLevelIndex = 1;
                            lastBankedServed = bankedServed;
                            lastBankedMisses = bankedMisses;
                            lastBankedCombo = bankedCombo;
                            lastBankedHealth = bankedHealth;
                            lastBankedTime = bankedTime;
                            for (int i = 0; i < lastLevelCounters.length; i++) {
                                lastLevelCounters[i] = levelCounters[i];
                            }
                            bankedServed = 0;
                            bankedMisses = 0;
                            bankedCombo = 0;
                            bankedHealth = 0;
                            bankedTime = 0;
                            for (int i = 0; i < levelCounters.length; i++) {
                                levelCounters[i] = 0;
                            }
                            nextLevelIndex = -1;
                        } else {
                            nextLevelIndex = next;
                        }
                        // Packs the four settings into decimal digits: theme in the ones, A in the
                        // tens, B in the hundreds and C in the thousands. Theme 2, A 1, B 2 and C
                        // 0 give 212.
                        int settings = themeIndex + equipMultiplierA * 10 + equipMultiplierB * 100 + equipMultiplierC * 1000;
                        GameScreen.saveText(GameScreen.encodeState(nextLevelIndex, totalScore, difficulty, settings, highScores, bankedServed,
                                bankedMisses, bankedCombo, bankedHealth, bankedTime, levelCounters));
                        savedScore = totalScore;
                        savedDifficulty = difficulty;
                    }
                } else {
                    levelCleared = false;
                }
                // Bonus levels record their best score in highScores[levelNumber - 303]. The save
                // keeps the settings field already stored (or 1 when there is no record) and the
                // last campaign score and difficulty.
                if (gameMode == 2) {
                    if (levelNumber == 303 && highScores[0] < score) {
                        highScores[0] = score;
                    }
                    if (levelNumber == 304 && highScores[1] < score) {
                        highScores[1] = score;
                    }
                    if (levelNumber == 305 && highScores[2] < score) {
                        highScores[2] = score;
                    }
                    if (levelNumber == 306 && highScores[3] < score) {
                        highScores[3] = score;
                    }
                    if (levelNumber == 307 && highScores[4] < score) {
                        highScores[4] = score;
                    }
                    int settings = 1;
                    if (GameScreen.hasSaveRecord()) {
                        settings = GameScreen.parseFieldAfterSemicolon(new String(GameScreen.loadRecord()));
                    }
                    GameScreen.saveText(GameScreen.encodeState(nextLevelIndex, savedScore, savedDifficulty, settings, highScores, bankedServed,
                            bankedMisses, bankedCombo, bankedHealth, bankedTime, levelCounters));
                }
            }
            if (overlayPhaseTwo != -1 && overlayPhaseTwo >= 2) {
                overlayPhaseTwo = -1;
            }
            // Moves on from results: a passed level raises levelNumber, a failed one replays the
            // same level. The level loads and its intro story opens at page 0.
            if (menuState == 2 && pendingOverlay == -1 && endingPhase != 1) {
                if (score >= scoreThresholds[0]) {
                    levelNumber++;
                }
                overlayPhase = 0;
                resetTextScroll();
                menuItemIndex = 1;
                menuItemCounts[0] = 10;
                menuItemCounts[1] = 10;
                menuItemCounts[2] = 10;
                menuItemCounts[3] = 10;
                menuItemCounts[4] = 10;
                menuItemCounts[5] = 10;
                menuItemCounts[6] = 20;
                menuItemCounts[7] = 1;
                menuState = 3;
                startStage(levelNumber);
                score = 0;
            }
            // Capped so the counter cannot overflow while a screen waits.
            if (stateTimer <= 1000) {
                stateTimer++;
            }
            // Confirm keys are 53, 127 and -4, but most branches below skip -4; it acts only on
            // the second page of a failed result, where it quits.
            if (stateTimer >= 5 && (key == 53 || key == -4 || key == 127)) {
                if (key != -4) {
                    menuBlinkCounter = 0;
                    menuBlinkTimer = 4;
                }
                if (endingPhase == 1 && key != -4) {
                    endingPhase = -1;
                }
                // Leaving the ending stats: mode 2 returns to the menu through screenMode 'n'.
                // Mode 1 starts the credits with the looping track 0, particles lined up at x 66 +
                // 20i and y -20 - 5i, and the sky colours reset.
                if (endingPhase == 0 && key != -4) {
                    endingPhase = -1;
                    pendingOverlay = -1;
                    if (gameMode == 2) {
                        inPlay = false;
                        GameScreen.screenMode = 'n';
                    }
                    if (gameMode == 1) {
                        endingPhase = 1;
                        playMusic(0);
                        scrollOffset = 0;
                        for (int i = 0; i < particleTypes.length; i++) {
                            particleX[i] = 66 + i * 20;
                            particleY[i] = -20 - i * 5;
                        }
                        skyColors[0] = 0;
                        skyColorDirs[0] = true;
                        skyColors[1] = 0;
                        skyColorDirs[1] = true;
                        skyColors[2] = 0;
                        skyColorDirs[2] = true;
                        skyColors[3] = 23;
                        skyColorDirs[3] = false;
                        skyColors[4] = 144;
                        skyColorDirs[4] = true;
                        skyColors[5] = 235;
                        skyColorDirs[5] = false;
                        scrollFinished = false;
                    }
                }
                // Set when this confirm has just opened the level story, so the page-advance check
                // below does not also move it past page 0.
                int introSkipped = 0;
                if (pendingOverlay == 0 && key != -4) {
                    // A chapter intro after passing level 25 leads to the ending stats, with the
                    // last two reveal counts swapped; any other chapter intro leads to the level
                    // story.
                    if (score >= scoreThresholds[0] && levelNumber == 25) {
                        endingPhase = 0;
                        menuItemIndex = 1;
                        menuItemCounts[0] = 10;
                        menuItemCounts[1] = 10;
                        menuItemCounts[2] = 10;
                        menuItemCounts[3] = 10;
                        menuItemCounts[4] = 10;
                        menuItemCounts[5] = 10;
                        menuItemCounts[6] = 10;
                        menuItemCounts[7] = 20;
                    } else {
                        pendingOverlay = -1;
                        overlayPhase = 0;
                        resetTextScroll();
                        introSkipped = 1;
                    }
                }
                // Intro story finished: the next step starts play through menuState 4, and the
                // music stops.
                if (menuState == 3 && overlayPhase == -1 && endingPhase != 1 && key != -4) {
                    menuState = 4;
                    stopMusic(-1);
                }
                if (menuState == 1 && overlayPhaseTwo == -1 && endingPhase != 1 && key != -4) {
                    // Queues a chapter intro after passing level 6, 12, 18 or 25; level 24 is left
                    // out. Bonus levels go straight to the ending stats.
                    if (score >= scoreThresholds[0] && (levelNumber % 6 == 0 && levelNumber != 24 || levelNumber == 25)) {
                        pendingOverlay = 0;
                        resetTextScroll();
                    }
                    if (levelNumber >= 303) {
                        endingPhase = 0;
                        pendingOverlay = 0;
                        menuItemIndex = 1;
                        menuItemCounts[0] = 10;
                        menuItemCounts[1] = 10;
                        menuItemCounts[2] = 10;
                        menuItemCounts[3] = 10;
                        menuItemCounts[4] = 10;
                        menuItemCounts[5] = 10;
                        menuItemCounts[6] = 10;
                        menuItemCounts[7] = 20;
                    }
                    menuState = 2;
                }
                // Next intro page; after page 1 the story closes and the play background is built.
                if (menuState == 3 && overlayPhase != -1 && endingPhase != 1 && key != -4 && introSkipped == 0) {
                    overlayPhase++;
                    resetTextScroll();
                    if (overlayPhase >= 2) {
                        overlayPhase = -1;
                        setupBackground();
                    }
                }
                if (menuState == 1 && overlayPhaseTwo != -1 && endingPhase != 1) {
                    // A passed level pages through the results story. On a failure, page 0 moves
                    // to page 1 on confirm; on page 1, -4 quits to the menu and 53 or 127 reloads
                    // the same level and opens its intro.
                    if (score >= scoreThresholds[0] && key != -4) {
                        overlayPhaseTwo++;
                        resetTextScroll();
                    } else if (score < scoreThresholds[0] && key == -4 && overlayPhaseTwo == 1) {
                        inPlay = false;
                        GameScreen.screenMode = 'n';
                        menuState = 0;
                        score = 0;
                        missCount = 0;
                        stage = 0;
                        overlayPhaseTwo = -1;
                        overlayPhase = -1;
                        pendingOverlay = -1;
                        exitRequested = true;
                    } else if (score < scoreThresholds[0] && (key == 127 || key == 53) && key != -4 && overlayPhaseTwo == 0) {
                        overlayPhaseTwo++;
                        resetTextScroll();
                    } else if (score < scoreThresholds[0] && (key == 127 || key == 53) && key != -4 && overlayPhaseTwo == 1) {
                        menuState = 3;
                        loadLevel(Level.levels[levelNumber - 1]);
                        score = 0;
                        missCount = 0;
                        stage = 0;
                        overlayPhaseTwo = -1;
                        overlayPhase = -1;
                        pendingOverlay = -1;
                    }
                }
                stateTimer = 0;
            }
            // Starts play: score, misses and the lock reset, level 1 restarts its tutorial at
            // prompt 0, campaign levels restart the clock, and inPlay is set.
            if (menuState == 4 && pendingOverlay == -1) {
                menuState = 0;
                score = 0;
                missCount = 0;
                stageLocked = false;
                if (levelNumber == 1) {
                    stage = 0;
                }
                if (0 < levelNumber && levelNumber <= Level.levels.length) {
                    resetTimer(Level.levels[levelNumber - 1]);
                }
                inPlay = true;
            }
        }
        // Applies restartLevel's reset after this step, leaving the level intro with no pages
        // open; the next confirm starts play.
        if (pendingReset) {
            pendingReset = false;
            menuState = 3;
            overlayPhaseTwo = -1;
            overlayPhase = -1;
            pendingOverlay = -1;
            endingPhase = -1;
        }
    }

    /**
     * True when any slot is used by the level, has no owner and is not flagged; key 48 may start
     * seating only then.
     */
    public static final boolean hasFreeSlot() {
        for (int i = 0; i < 6; i++) {
            if (slots[i].owner == -1 && slots[i].blocked && !slots[i].flagged) {
                return true;
            }
        }
        return false;
    }

    private void updateSprites(int key) {
        // Key 48 enters seating mode when a free slot and a unit are available. Pressing it again
        // while already seating pauses the deck instead of resuming it.
        if (key == 48 && hasFreeSlot() && !deck.isEmpty()) {
            if (player.busy) {
                deck.pause();
            } else {
                deck.resume();
            }
            player.busy = true;
        }
        if (player.busy) {
            for (int i = 0; i < slots.length; i++) {
                // While seating, a slot key on a used slot either seats the next unit there or, if
                // the slot is owned or flagged, cancels seating. A seated unit's side is 1 for
                // slots 0 to 2 and 2 for slots 3 to 5.
                if ((i == 0 && key == 49 || i == 1 && key == 52 || i == 2 && key == 55 || i == 3 && key == 51
                        || i == 4 && key == 54 || i == 5 && key == 57) && slots[i].blocked) {
                    if (slots[i].owner == -1 && !slots[i].flagged) {
                        lastKeyPress = -1;
                        bounceCount = 0;
                        chainCount = 0;
                        comboChain = 0;
                        key = -1;
                        slots[i].claim(deck.nextSpriteIndex());
                        sprites[deck.nextSpriteIndex()].seat = i;
                        sprites[deck.nextSpriteIndex()].level = i <= 2 ? 1 : 2;
                        deck.current().getTypeId();
                        player.busy = false;
                    } else {
                        player.busy = false;
                        lastKeyPress = -1;
                        bounceCount = 0;
                        chainCount = 0;
                        comboChain = 0;
                        key = -1;
                    }
                }
            }
            // Keys 42, 35 and 50, or -1, also end seating.
            if (key == 42 || key == 35 || key == 50 || key == -1) {
                player.busy = false;
            }
        }
        // Clearing a flagged slot: the player stands at it, its key is pressed now or remembered,
        // and both hands do not already hold card 20. Card 20 goes into a free hand, pendingItem
        // first. With both hands full, one card is dropped for a 50-point penalty: pendingItem
        // when the held card is not playable and the pending one is (or the held one is card 20),
        // otherwise heldItem.
        if (player.state == 1 && player.targetSlot < slots.length && slots[player.targetSlot].flagged
                && (player.heldItem == null || player.pendingItem == null || player.heldItem != null && player.heldItem.id != 20
                || player.pendingItem != null && player.pendingItem.id != 20)
                && ((key == 49 || lastKeyPress == 49) && player.targetSlot == 0 || (key == 52 || lastKeyPress == 52) && player.targetSlot == 1
                || (key == 55 || lastKeyPress == 55) && player.targetSlot == 2 || (key == 51 || lastKeyPress == 51) && player.targetSlot == 3
                || (key == 54 || lastKeyPress == 54) && player.targetSlot == 4 || (key == 57 || lastKeyPress == 57) && player.targetSlot == 5)) {
            player.state = 5;
            player.animTick = 1;
            lastKeyPress = -1;
            bounceCount = 0;
            chainCount = 0;
            slots[player.targetSlot].flagged = false;
            CardType plate = cardTypeTwenty;
            if (player.pendingItem == null) {
                player.pendingItem = plate;
                player.nextAction = 4;
            } else if (player.heldItem == null) {
                player.heldItem = plate;
                player.nextAction = 3;
            } else {
                if (!player.heldItem.isPlayable() && (player.pendingItem.isPlayable() || player.heldItem.id == 20)) {
                    player.takePending();
                    player.pendingItem = plate;
                    player.nextAction = 4;
                } else {
                    player.takeHeld();
                    player.heldItem = plate;
                    player.nextAction = 3;
                }
                penalizeDiscard();
            }
        }
        // A remembered slot key is useful only while the target slot is flagged.
        if (player.targetSlot < slots.length && !slots[player.targetSlot].flagged) {
            lastKeyPress = -1;
        }
        // Streaks: a slot remembers the kind it last served. When its new owner is the same kind,
        // the scale rises by one (to at most 6) and pays 500 times the scale, once per owner
        // through active. So the first repeat pays 1000 and the next 1500; a different kind resets
        // the memory.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].owner != -1 && !slots[i].active) {
                if (slots[i].reserved == sprites[slots[i].owner].kind && sprites[slots[i].owner].state == 1 && sprites[slots[i].owner].y < 176) {
                    slots[i].scale++;
                    if (slots[i].scale >= 6) {
                        slots[i].scale = 6;
                    }
                    slots[i].active = true;
                    awardStreak(slots[i].scale, slots[i].owner);
                } else if (slots[i].reserved != sprites[slots[i].owner].kind && sprites[slots[i].owner].state == 1 && sprites[slots[i].owner].y < 176) {
                    slots[i].reserved = -1;
                    slots[i].scale = 1;
                }
            }
        }
        rightPanel.update(sprites, player);
        leftPanel.update(sprites, player);
        // Each 10 clock ticks become one unit of lastBankedTime.
        if (clockTicks >= 10) {
            clockTicks -= 10;
            lastBankedTime++;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].state != 5 && sprites[i].state != 13 && sprites[i].state != 15 && sprites[i].state != 16 && sprites[i].state != 11 && sprites[i].y < 176) {
                clockTicks++;
            }
            // State 15 is a unit giving up: it becomes state 13, costs a miss, and either frees
            // its slot and streak memory or, if not seated, goes back to the deck and ends
            // seating.
            if (sprites[i].state == 15) {
                sprites[i].frame = 1;
                sprites[i].state = 13;
                penalizeMiss(i);
                if (isSeated(sprites[i])) {
                    slots[sprites[i].seat].owner = -1;
                    slots[sprites[i].seat].reserved = -1;
                    slots[sprites[i].seat].scale = 1;
                } else {
                    deck.returnSprite(sprites[i]);
                    deck.current();
                    player.busy = false;
                }
            }
            if (isSeated(sprites[i]) && sprites[i].state != 5 && sprites[i].state != 13 && sprites[i].state != 11) {
                sprites[i].returnToSlot();
            }
            if (sprites[i].state == 5 || sprites[i].state == 13 || sprites[i].state == 16) {
                sprites[i].move();
            }
            // |nextInt() % 12| is 0 to 11, so each step one of the nine units skips its animation
            // tick, or none when the roll is 9 to 11.
            if (i != absoluteValue(rngPrimary.nextInt() % 12)) {
                sprites[i].tickAnimation();
            }
            // Slot level changes the per-step effect: on level 3 the unit calls boost instead of
            // decay, and on level 2 it calls applyItem(null) instead of decayStat.
            if (isSeated(sprites[i])) {
                if (slots[sprites[i].seat].level != 3) {
                    sprites[i].decay();
                } else {
                    sprites[i].boost();
                }
                if (slots[sprites[i].seat].level != 2) {
                    sprites[i].decayStat();
                } else {
                    sprites[i].applyItem(null);
                }
            } else {
                sprites[i].decay();
                sprites[i].decayStat();
            }
            if (sprites[i].state == 11) {
                sprites[i].advance();
                sprites[i].seat = -1;
            }
            if (sprites[i].state == 12) {
                sprites[i].state = 1;
            }
            // Spawning: a free unit in state 1 takes a card from the deck when the deck is ready
            // and not holding and time remains (or in mode 2). It starts at x 66 near the bottom
            // and is shifted by deck.offsetMode: 0 none, 1 right by 1.5 widths, 2 left by 1.5
            // widths (30 pixels for a width of 20). Seat 6 marks it as waiting.
            if (sprites[i].state == 1 && deck.isReady() && (timeRemaining > 0L || gameMode == 2) && !deck.isHolding() && isFreeSprite(sprites[i])) {
                deck.consume();
                if (0 < levelNumber && levelNumber <= Level.levels.length) {
                    spawnSprite(i, Level.levels[levelNumber - 1]);
                } else if (levelNumber == 303) {
                    spawnSprite(i, Level.bonusA);
                } else if (levelNumber == 305) {
                    spawnSprite(i, Level.bonusC);
                } else if (levelNumber == 307) {
                    spawnSprite(i, Level.bonusE);
                } else if (levelNumber == 304) {
                    spawnSprite(i, Level.bonusB);
                } else if (levelNumber == 306) {
                    spawnSprite(i, Level.bonusD);
                }
                sprites[i].x = 66;
                sprites[i].y = 176 - (sprites[i].spriteHeight >> 2);
                int offsetMode = deck.offsetMode();
                int offset = 0;
                if (offsetMode == 0) {
                    offset = 0;
                }
                if (offsetMode == 1) {
                    offset = sprites[i].spriteWidth * 3 >> 1;
                }
                if (offsetMode == 2) {
                    offset = -(sprites[i].spriteWidth * 3 >> 1);
                }
                sprites[i].x += offset;
                deck.place(sprites[i]);
                sprites[i].seat = 6;
                playMusic(4);
            }
        }
        if (!deck.isHolding()) {
            deck.tick();
        }
        // For example, a 90-second limit with 35.7 seconds gone gives 90 - 35 = 55.
        timeRemaining = levelTimeLimit - (System.currentTimeMillis() - levelStartMillis) / 1000L;
        if (timeRemaining < 0L) {
            timeRemaining = 0L;
        }
        // Ending a mode-1 level needs the time out, the deck empty and no prompt. Owned or flagged
        // slots, units at y up to 196, card 20 in hand and a player in state 5 count as busy, and
        // units in state 16 count as leaving. The end comes as soon as nothing is busy, or once
        // idleBonusCounter reaches 100; if units are still leaving it waits 30 steps.
        if (gameMode == 1 && timeRemaining <= 0L && deck.isEmpty() && !stageLocked) {
            int busy = 0;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].owner != -1 || slots[i].flagged) {
                    busy = 1;
                }
            }
            if (busy == 0 || idleBonusCounter >= 1) {
                int leaving = 0;
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].y <= 196 || sprites[i].state == 16) {
                        if (sprites[i].state == 16) {
                            leaving = 1;
                        } else {
                            busy = 1;
                        }
                    }
                }
                if (player.heldItem != null && player.heldItem.id == 20 || player.pendingItem != null && player.pendingItem.id == 20 || player.state == 5) {
                    busy = 1;
                } else if (busy == 0) {
                    idleBonusCounter += 8;
                }
                if (busy == 0 || idleBonusCounter >= 100) {
                    idleTicks++;
                    if (leaving == 0 || idleTicks >= 30 && leaving != 0) {
                        if (System.currentTimeMillis() % 8L == 0L) {
                            flashIndex = 8;
                        } else if (System.currentTimeMillis() % 8L == 1L) {
                            flashIndex = 16;
                        } else if (System.currentTimeMillis() % 8L == 2L) {
                            flashIndex = 24;
                        } else if (System.currentTimeMillis() % 8L == 3L) {
                            flashIndex = 32;
                        } else if (System.currentTimeMillis() % 8L == 4L) {
                            flashIndex = 40;
                        } else if (System.currentTimeMillis() % 8L == 5L) {
                            flashIndex = 48;
                        } else if (System.currentTimeMillis() % 8L == 6L) {
                            flashIndex = 56;
                        } else {
                            flashIndex = 0;
                        }
                        stageLocked = true;
                        cursorX = -100;
                        cursorY = -100;
                        System.currentTimeMillis();
                        // 101 is the pass message and 100 the failure message. Perfect rank needs
                        // the perfect score and no misses; good and pass need only their scores.
                        if (score >= scoreThresholds[0]) {
                            stage = 101;
                        } else {
                            stage = 100;
                        }
                        idleTicks = 0;
                        if (score >= scoreThresholds[2] && missCount == 0) {
                            lastRank = 0;
                        } else if (score >= scoreThresholds[1]) {
                            lastRank = 1;
                        } else if (score >= scoreThresholds[0]) {
                            lastRank = 2;
                        } else {
                            lastRank = -1;
                        }
                        rankLevel = lastRank;
                        idleBonusCounter = 0;
                    }
                }
            }
        } else {
            // Every other step forces the play-screen state, as processKey does, so an earlier
            // results state does not survive into play.
            overlayPhase = -1;
            overlayPhaseTwo = -1;
            menuState = 0;
            inPlay = true;
        }
    }

    private void handleCardDrop(int key) {
        player.update();
        // Lets the player snap to slots 1, 2, 4 and 5 when the level uses them; slots 0 and 3 are
        // not offered here.
        for (int i = 1; i < 6; i++) {
            if (i != 3 && slots[i].blocked) {
                player.snapToSlot(slots[i]);
            }
        }
        player.tickAnimation();
        // The player stands one pixel above a panel. # takes from rightPanel and * from leftPanel,
        // whether the key is pressed now or remembered.
        if (player.posX == rightPanel.x && player.posY == rightPanel.y - 1 && !rightPanel.isDone() && (key == 35 || pendingCursorKey == 35)
                || player.posX == leftPanel.x && player.posY == leftPanel.y - 1 && !leftPanel.isDone() && (key == 42 || pendingCursorKey == 42)) {
            pendingCursorKey = -1;
            chainCount = 0;
            comboChain = 0;
            int discarded = 0;
            int forced = 0;
            // nextAction names the hand the next panel card fills: 3 fills pendingItem and 4 fills
            // heldItem. If the chosen hand would replace card 20, the other hand is tried. A hand
            // that already holds a card loses it for 50 points.
            if (player.nextAction == 3 && (player.pendingItem == null || player.pendingItem != null && player.pendingItem.id != 20)) {
                if (player.pendingItem != null) {
                    player.takePending();
                    discarded = 1;
                }
                if (player.posX == rightPanel.x) {
                    player.pendingItem = rightPanel.takeCard();
                    bounceCount = 0;
                    // Taking special card 14 or 16 rebuilds the right panel from the defaults,
                    // keeping only the other special card where it is still shown.
                    if (player.pendingItem.id == 14 || player.pendingItem.id == 16) {
                        CardType[] cards = defaultCards();
                        CardType special = player.pendingItem.id == 14 ? cardTypeSixteen : cardTypeFourteen;
                        for (int i = 0; i < cards.length; i++) {
                            if (rightPanel.shownCards[i].equals(special)) {
                                cards[i] = special;
                            }
                        }
                        rightPanel.setSlots(cards);
                    }
                } else {
                    player.pendingItem = leftPanel.takeCard();
                }
                // The next card goes to the other hand, unless that hand holds card 20.
                if (player.heldItem == null || player.heldItem.id != 20) {
                    player.nextAction = 4;
                }
            } else if ((player.nextAction == 4 || forced == 0) && (player.heldItem == null || player.heldItem != null && player.heldItem.id != 20)) {
                if (player.heldItem != null) {
                    player.takeHeld();
                    discarded = 1;
                }
                if (player.posX == rightPanel.x) {
                    player.heldItem = rightPanel.takeCard();
                    bounceCount = 0;
                    if (player.heldItem.id == 14 || player.heldItem.id == 16) {
                        CardType[] cards = defaultCards();
                        CardType special = player.heldItem.id == 14 ? cardTypeSixteen : cardTypeFourteen;
                        for (int i = 0; i < cards.length; i++) {
                            if (rightPanel.shownCards[i].equals(special)) {
                                cards[i] = special;
                            }
                        }
                        rightPanel.setSlots(cards);
                    }
                } else {
                    player.heldItem = leftPanel.takeCard();
                }
                if (player.pendingItem == null || player.pendingItem.id != 20) {
                    player.nextAction = 3;
                }
            }
            if (discarded != 0) {
                penalizeDiscard();
            }
        }
        // A remembered panel key is dropped when the player stands one pixel below an empty panel.
        if (player.posX == leftPanel.x && player.posY == leftPanel.y + 1 && leftPanel.isDone()
                || player.posX == rightPanel.x && player.posY == rightPanel.y + 1 && rightPanel.isDone()) {
            pendingCursorKey = -1;
        }
        if (score < 0) {
            score = 0;
        }
        // Serving needs the player standing at an owned slot with a card and hasItem set, and the
        // owner activated (dead) in state 1. Specials and playable cards are tried first, then
        // cards that match the unit's current wish.
        if (player.state == 1 && player.targetSlot < slots.length && slots[player.targetSlot].owner != -1
                && (player.heldItem != null || player.pendingItem != null) && player.hasItem) {
            int owner = slots[player.targetSlot].owner;
            if (sprites[owner].state == 1 && sprites[owner].dead) {
                // A playable card needs damage from 1 to 99, card 16 needs damage of at most 99,
                // and card 14 needs damage of at least 1.
                if ((player.heldItem != null && player.heldItem.isPlayable() || player.pendingItem != null && player.pendingItem.isPlayable())
                        && sprites[owner].damage <= 99 && sprites[owner].damage >= 1
                        || (player.heldItem != null && player.heldItem.id == 16 || player.pendingItem != null && player.pendingItem.id == 16) && sprites[owner].damage <= 99
                        || player.heldItem != null && player.heldItem.id == 14 && sprites[owner].damage >= 1
                        || player.pendingItem != null && player.pendingItem.id == 14 && sprites[owner].damage >= 1) {
                    player.state = 5;
                    player.animTick = 1;
                    if (GameScreen.soundEnabled == 1) {
                        playHitSound(false);
                    }
                    if (player.heldItem != null && player.heldItem.isPlayable() && player.heldItem.id != 16 && player.heldItem.id != 14 && sprites[owner].damage >= 1
                            || player.heldItem != null && player.heldItem.isPlayable() && (player.heldItem.id == 16 || player.heldItem.id == 14 && sprites[owner].damage >= 1)) {
                        applySpecial(player.heldItem.id, owner);
                        serveSpecial(player.heldItem, owner);
                        player.takeHeld();
                    } else {
                        applySpecial(player.pendingItem.id, owner);
                        serveSpecial(player.pendingItem, owner);
                        player.takePending();
                    }
                } else if (player.heldItem != null && (player.heldItem.id == sprites[owner].queue[sprites[owner].queueIndex].id || player.heldItem.id == 15
                        || player.heldItem.id == 17 && !sprites[owner].paused)
                        || player.pendingItem != null
                        && (player.pendingItem.id == sprites[owner].queue[sprites[owner].queueIndex].id || player.pendingItem.id == 15
                        || player.pendingItem.id == 17 && !sprites[owner].paused)) {
                    player.state = 5;
                    player.animTick = 1;
                    if (GameScreen.soundEnabled == 1) {
                        playHitSound(true);
                    }
                    // The held card is used when it matches exactly. A wildcard in that hand is
                    // used only if the pending card is not the exact match, so the exact card is
                    // spent first.
                    if (player.heldItem != null && (player.heldItem.id == sprites[owner].queue[sprites[owner].queueIndex].id
                            || player.heldItem.id == 15 && (player.pendingItem == null || player.pendingItem != null && player.pendingItem.id != sprites[owner].queue[sprites[owner].queueIndex].id)
                            || player.heldItem.id == 17 && !sprites[owner].paused
                            && (player.pendingItem == null || player.pendingItem != null && player.pendingItem.id != sprites[owner].queue[sprites[owner].queueIndex].id))) {
                        sprites[owner].receiveItem(player.heldItem);
                        player.takeHeld();
                        lastKeyPress = -1;
                        comboChain = 0;
                        chainCount = 0;
                    } else {
                        sprites[owner].receiveItem(player.pendingItem);
                        player.takePending();
                        lastKeyPress = -1;
                        comboChain = 0;
                        chainCount = 0;
                    }
                    // State 5 after receiving means the unit is fully served. It scores with the
                    // served-in-a-row multiplier, frees the slot and flags it for clearing, and
                    // may leave a streak memory.
                    if (sprites[owner].state == 5) {
                        bounceCount++;
                        if (bounceCount >= 6) {
                            bounceCount = 6;
                        }
                        awardSprite(owner);
                        lastBankedServed++;
                        slots[player.targetSlot].owner = -1;
                        slots[player.targetSlot].flagged = true;
                        slots[player.targetSlot].active = false;
                        // Only units of kind 0, 3, 4, 5, 6, 10 or 11 leave a memory in the
                        // slot that can start a streak.
                        if (sprites[owner].kind != 0 && sprites[owner].kind != 3 && sprites[owner].kind != 4 && sprites[owner].kind != 5
                                && sprites[owner].kind != 6 && sprites[owner].kind != 10 && sprites[owner].kind != 11) {
                            slots[player.targetSlot].reserved = -1;
                            slots[player.targetSlot].scale = 1;
                        } else {
                            slots[player.targetSlot].reserved = sprites[owner].kind;
                        }
                    } else {
                        bounceCount = 0;
                    }
                }
            }
        }
        // Standing at a seated unit that is not yet activated activates it: 30 steps are added to
        // its timer, it is stunned for 12 and the chain grows. The second activation in a row pays
        // 200, the third 300.
        if (player.state == 1 && player.targetSlot < slots.length && slots[player.targetSlot].owner != -1) {
            int owner = slots[player.targetSlot].owner;
            if (!sprites[owner].dead && sprites[owner].state == 1 && sprites[owner].seat != 6) {
                player.state = 5;
                player.animTick = 1;
                player.hasItem = false;
                sprites[owner].dead = true;
                sprites[owner].stepTimer += 30;
                sprites[owner].stunTicks = 12;
                lastKeyPress = -1;
                comboChain = 0;
                bounceCount = 0;
                chainCount++;
                if (chainCount >= 6) {
                    chainCount = 6;
                }
                if (chainCount >= 2) {
                    showChainBonus();
                }
            }
        }
        // Dropping card 20 at the home spot (target 10): one card adds 1 to comboChain and pays
        // 100 times it. Two at once add 2; from a combo of 1 that pays 200 + 300 = 500, banks 300
        // of it as combo and shows badge 23.
        if (player.state == 1 && player.targetSlot == 10 && (player.heldItem != null && player.heldItem.id == 20 || player.pendingItem != null && player.pendingItem.id == 20)) {
            chainCount = 0;
            bounceCount = 0;
            int cleared = 0;
            if (player.pendingItem != null && player.pendingItem.id == 20) {
                player.nextAction = 4;
                player.takePending();
                player.state = 5;
                player.animTick = 1;
                cleared++;
            }
            if (player.heldItem != null && player.heldItem.id == 20) {
                player.nextAction = 3;
                player.takeHeld();
                player.state = 5;
                player.animTick = 1;
                cleared++;
            }
            if (cleared == 1) {
                comboChain++;
                if (comboChain >= 6) {
                    comboChain = 6;
                }
                showComboScore(100 * comboChain, 100 * (comboChain - 1), comboChain);
            } else {
                if (comboChain >= 6) {
                    comboChain = 6;
                }
                showComboScore(100 * (comboChain + 1) + 100 * (comboChain + 2), 100 * comboChain + 100 * (comboChain + 1), comboChain + 2);
                comboChain += 2;
                if (comboChain >= 6) {
                    comboChain = 6;
                }
            }
        }
    }

    /**
     * Card 14 sets every damaged unit to 100 and adds 50 steps; card 16 does the same only for the
     * served unit. Either ends all running chains.
     */
    private void applySpecial(int cardId, int index) {
        if (cardId == 14) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].damage >= 1) {
                    sprites[i].damage = 100;
                    sprites[i].stepTimer += 50;
                }
            }
        }
        if (cardId == 16) {
            sprites[index].damage = 100;
            sprites[index].stepTimer += 50;
        }
        bounceCount = 0;
        lastKeyPress = -1;
        comboChain = 0;
        chainCount = 0;
    }

    /**
     * Insertion into entries 5 to 9 from the bottom. With 900, 700, 500, 300, 100 and a total of
     * 600, entries 9 and 8 shift down and 600 lands at entry 7, giving 900, 700, 600, 500, 300.
     */
    private void insertHighScore() {
        int i = 9;
        while (i >= 5 && totalScore > highScores[i]) {
            if (i != 9) {
                highScores[i + 1] = highScores[i];
            }
            highScores[i] = totalScore;
            i--;
        }
    }

    /**
     * The damage bonus is 50 * ((15 + damage) / 16): 0 for no damage, 50 for 1 and 350 for 100.
     * The base score times the served-in-a-row count goes into popup slot 1, placed 10 pixels
     * lower and 20 pixels right when left of centre. From two in a row a badge shows the count,
     * and the extra multiples bank as combo points.
     */
    private void awardSprite(int index) {
        floatingTextIsDamage = false;
        int bonus = 50 * ((15 + sprites[index].damage) / 16);
        score += sprites[index].baseScore * bounceCount + bonus;
        bonusPoints += sprites[index].baseScore * bounceCount + bonus;
        textValue[0] = sprites[index].baseScore * bounceCount;
        textTimer[0] = 20;
        textX[0] = sprites[index].x - (player.reach >> 1);
        textY[0] = sprites[index].y - 22;
        if (sprites[index].damage > 0) {
            lastBankedHealth += sprites[index].damage;
        }
        lastLevelCounters[sprites[index].kind]++;
        totalBaseScore += sprites[index].baseScore * bounceCount;
        if (sprites[index].damage >= 1) {
            totalBonusScore += bonus;
        }
        textValue[1] = sprites[index].baseScore * bounceCount;
        if (sprites[index].damage >= 1) {
            textValue[2] = bonus;
        } else {
            textValue[2] = 0;
        }
        textTimer[1] = 20;
        textX[1] = textX[0];
        if (textX[1] < 66) {
            textX[1] += 20;
        }
        textY[1] = textY[0] + 10;
        textX[0] = -100;
        textY[0] = -100;
        if (bounceCount >= 2) {
            textValue[3] = bounceCount;
            textTimer[3] = 20;
            textX[3] = textX[1];
            textY[3] = textY[1] - 20 + 6;
            lastBankedCombo += sprites[index].baseScore * (bounceCount - 1);
        }
        playMusic(2);
    }

    /**
     * The popup value 3 is never drawn, because slot 0 skips positive values below 13; level-1
     * prompts 13 to 15 watch for that value instead.
     */
    private void serveSpecial(CardType card, int index) {
        sprites[index].applyItem(card);
        textValue[0] = 3;
        textTimer[0] = 20;
        textX[0] = sprites[index].x - (player.reach >> 1);
        textY[0] = sprites[index].y - 22;
    }

    private void penalizeDiscard() {
        floatingTextIsDamage = false;
        textValue[0] = -50;
        textTimer[0] = 20;
        textX[0] = player.posX - (player.reach >> 1);
        textY[0] = player.posY - 22;
        score += textValue[0];
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * The badge value is chain + 20, which drawFloatingText draws with image 194 when it falls
     * between 22 and 26.
     */
    private void showComboScore(int points, int comboBonus, int chain) {
        floatingTextIsDamage = true;
        textValue[0] = points;
        playMusic(2);
        textTimer[0] = 20;
        textX[0] = player.posX - (player.reach >> 1);
        textY[0] = player.posY - 22;
        score += textValue[0];
        if (score < 0) {
            score = 0;
        }
        if (chain >= 2) {
            textValue[3] = chain + 20;
            textTimer[3] = 20;
            textX[3] = textX[0];
            textY[3] = textY[0] - 20 + 9;
            lastBankedCombo += comboBonus;
        }
    }

    /**
     * The badge value is chainCount + 30, drawn with image 174 for 32 to 36.
     */
    private void showChainBonus() {
        textValue[0] = 100 * chainCount;
        textTimer[0] = 20;
        textX[0] = player.posX - (player.reach >> 1);
        textY[0] = player.posY - 22;
        score += textValue[0];
        if (score < 0) {
            score = 0;
        }
        if (chainCount >= 2) {
            textValue[3] = chainCount + 30;
            textTimer[3] = 20;
            textX[3] = textX[0];
            textY[3] = textY[0] - 20 + 9;
            lastBankedCombo += 100 * (chainCount - 1);
        }
        playMusic(2);
    }

    /**
     * The badge value is streak + 40, drawn with image 143 for 42 to 46; a streak of 1 pays 500
     * with no badge or sound.
     */
    private void awardStreak(int streak, int index) {
        textValue[0] = 500 * streak;
        textTimer[0] = 20;
        textX[0] = sprites[index].x - (player.reach >> 1);
        textY[0] = sprites[index].y - 22;
        score += textValue[0];
        if (score < 0) {
            score = 0;
        }
        if (streak >= 2) {
            playMusic(2);
            textValue[3] = streak + 40;
            textTimer[3] = 20;
            textX[3] = textX[0];
            textY[3] = textY[0] - 20 + 9;
            lastBankedCombo += 500 * (streak - 1);
        }
    }

    /**
     * The -500 popup is not drawn, because slot 0 shows values above -400 only; the score still
     * falls, floored at 0.
     */
    private void penalizeMiss(int index) {
        floatingTextIsDamage = false;
        missCount++;
        textValue[0] = -500;
        playMusic(3);
        textTimer[0] = 20;
        textX[0] = sprites[index].x - (player.reach >> 1);
        textY[0] = sprites[index].y - 22;
        score += textValue[0];
        if (score < 0) {
            score = 0;
        }
        lastBankedMisses++;
    }

    /**
     * While a hit sound (track 6 or 1) is the current track, track 5 plays instead of another hit
     * sound.
     */
    private void playHitSound(boolean matched) {
        if (currentMusicTrack != 6 && currentMusicTrack != 1) {
            if (matched) {
                playMusic(6);
            } else {
                playMusic(1);
            }
        } else {
            playMusic(5);
        }
    }

    private static boolean isActionKey(int key) {
        return isSlotKey(key) || key == 42 || key == 35;
    }

    /**
     * Key 50 counts as a slot key here, although no slot is addressed by it.
     */
    public static boolean isSlotKey(int key) {
        return key == 49 || key == 50 || key == 51 || key == 52 || key == 54 || key == 55 || key == 57;
    }

    /**
     * The three thresholds are three times the level's values. The time limit is converted from
     * milliseconds to seconds only for levels up to 25, and bonus levels keep the last limit set.
     * The deck size step is (levelNumber + 5) / 6, so levels 1 to 6 give 1 and 7 to 12 give 2.
     */
    private void loadLevel(Level level) {
        scoreThresholds[0] = level.passScore * 3;
        scoreThresholds[1] = level.goodScore * 3;
        scoreThresholds[2] = level.perfectScore * 3;
        if (levelNumber <= 25) {
            levelTimeLimit = level.timeLimit / 1000;
        }
        while (!leftPanel.isDone()) {
            leftPanel.takeCard();
        }
        while (!rightPanel.isDone()) {
            rightPanel.takeCard();
        }
        leftPanel.setSpeed(10);
        rightPanel.setSpeed(90);
        deck = new Deck((levelNumber + 5) / 6);
        deck.setTotal(level.deckSize);
        player.posX = 66;
        player.posY = Player.homeY;
        player.atTarget = false;
        player.targetSlot = 10;
        player.takeHeld();
        player.takePending();
        player.state = 1;
        player.animTick = 1;
        player.busy = false;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 12;
            sprites[i].seat = -1;
            sprites[i].x = 66;
            sprites[i].y = 226;
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i].owner = -1;
            slots[i].reserved = -1;
            slots[i].scale = 1;
            slots[i].active = false;
            slots[i].flagged = false;
            // A slot is used when its level is at least 1. In mode 1 choice A swaps levels 2 and
            // 3, as prompt 31 does for a running level.
            if (level.slotLevels[i] >= 1) {
                slots[i].blocked = true;
                slots[i].level = level.slotLevels[i];
                if (gameMode == 1) {
                    if (slots[i].level == 3 && equipMultiplierA == 2) {
                        slots[i].level = 2;
                    } else if (slots[i].level == 2 && equipMultiplierA == 1) {
                        slots[i].level = 3;
                    }
                }
            } else {
                slots[i].blocked = false;
            }
        }
        // Level 4 starts with slots 2 and 5 flagged, for the tutorial on clearing them.
        if (levelNumber == 4) {
            slots[2].flagged = true;
            slots[5].flagged = true;
        }
        // For example, a 3000 threshold at difficulty 2 becomes 3000 + 300 * 2 = 3600, and the
        // deck loses 20 cards.
        if (difficulty >= 2) {
            for (int i = 0; i < scoreThresholds.length; i++) {
                scoreThresholds[i] += scoreThresholds[i] / 10 * difficulty;
            }
            deck.setTotal(level.deckSize - 10 * difficulty);
        }
        if (levelNumber == 1) {
            stage = 0;
        }
        if (levelNumber == 2) {
            stage = 22;
        }
        if (levelNumber == 3) {
            stage = 24;
        }
        if (levelNumber == 4) {
            stage = 25;
        }
        if (levelNumber == 7) {
            stage = 29;
        }
        if (levelNumber == 13) {
            stage = 32;
        }
        if (levelNumber == 19) {
            stage = 35;
        }
        // Bonus levels start with 2 * (levelNumber - 303) stars, from 0 on level 303 to 8 on level
        // 307, and take their miss target from this table.
        if (levelNumber >= 303) {
            bonusLevelStars = 2 * (levelNumber - 303);
            targetCount = (new int[]{4, 7, 3, 10, 1})[levelNumber - 303];
        }
        savedLevelStars = bonusLevelStars;
        bonusLevelStarsCopy = bonusLevelStars;
        totalBaseScore = 0;
        totalBonusScore = 0;
        textX[1] = -100;
        textX[2] = -100;
        textX[3] = -100;
        rewardAvailable = true;
        pendingRewardTier = 0;
        bonusArmed = true;
        bonusPoints = 0;
        CardType[] cards = defaultCards();
        rightPanel.setSlots(cards);
        rightPanel.selected = 0;
        selectedIndex = 1;
        comboChain = 0;
        bounceCount = 0;
        chainCount = 0;
        floatingTextIsDamage = false;
        idleBonusCounter = 0;
        // The clock starts here, so timeRemaining begins at the full limit.
        levelStartMillis = System.currentTimeMillis();
        timeRemaining = levelTimeLimit - (System.currentTimeMillis() - levelStartMillis) / 1000L;
        lastBankedServed = 0;
        lastBankedMisses = 0;
        lastBankedCombo = 0;
        lastBankedHealth = 0;
        lastBankedTime = 0;
        for (int i = 0; i < lastLevelCounters.length; i++) {
            lastLevelCounters[i] = 0;
        }
        clockTicks = 0;
        lastCombo = 0;
    }

    /**
     * Restarts the clock without touching the level's other state; processKey calls it when play
     * resumes after the intro.
     */
    private void resetTimer(Level level) {
        if (levelNumber <= 25) {
            levelTimeLimit = level.timeLimit / 1000;
        }
        levelStartMillis = System.currentTimeMillis();
        timeRemaining = levelTimeLimit - (System.currentTimeMillis() - levelStartMillis) / 1000L;
    }

    private void spawnSprite(int index, Level level) {
        // roll is 0 to 99, and the spawn weights are cumulative thresholds, so the first weight
        // above the roll picks kind 0 to 11. The other arguments scale with the roll: roll 10
        // under weights[0] resets kind 0 with 96, 66, 20 and 18. A roll not below weights[11]
        // leaves the unit unchanged.
        int roll = absoluteValue(rngSecondary.nextInt() % 100);
        int[] weights = level.spawnWeights;
        if (roll < weights[0]) {
            sprites[index].reset(0, 99 - roll / 3, 69 - roll / 3, 20 + roll / 3 / 15, 18 - roll / 3 / 20);
        } else if (roll < weights[1]) {
            sprites[index].reset(1, 50 + roll / 3, 30, 15 - roll / 3 / 10, 50);
        } else if (roll < weights[2]) {
            sprites[index].reset(2, 69 + roll / 3, 80 + roll / 3 / 2, 30 + roll / 3 / 10, 4 + roll / 3 / 20);
        } else if (roll < weights[3]) {
            sprites[index].reset(3, 40 + roll / 3 * 2, 30 + roll / 3 * 2, 15 - roll / 3 / 10, 15 - roll / 3 / 10);
        } else if (roll < weights[4]) {
            sprites[index].reset(4, 20 + roll / 3 * 3, 30 + roll / 3, 25 - roll / 3 / 5, 15 - roll / 3 / 10);
        } else if (roll < weights[5]) {
            sprites[index].reset(5, 40 + roll / 3 * 2, 40 + roll / 3 / 7 * 5, 50 - roll / 3, 40 - roll / 3);
        } else if (roll < weights[6]) {
            sprites[index].reset(6, 90 + roll / 3, 20 + roll / 3, 10 - roll / 15, 25 - roll / 3 / 10);
        } else if (roll < weights[7]) {
            sprites[index].reset(7, 60 + roll, 70 + roll / 3, 30 - roll / 7, 8 - roll / 15);
        } else if (roll < weights[8]) {
            sprites[index].reset(8, 30 + roll / 10 * 7, 3 + roll / 10 * 7, 12 - roll / 50, 12 - roll / 50);
        } else if (roll < weights[9]) {
            sprites[index].reset(9, 70 + roll / 10, 20 + roll / 10, 40 - roll / 4, 37 - roll / 4);
        } else if (roll < weights[10]) {
            sprites[index].reset(10, 30 + roll / 10 * 7, 3 + roll / 10 * 7, 12 - roll / 50, 12 - roll / 50);
        } else if (roll < weights[11]) {
            sprites[index].reset(11, 30 + roll / 10 * 7, 3 + roll / 10 * 7, 12 - roll / 50, 12 - roll / 50);
        }
    }

    private static boolean isFreeSprite(Unit unit) {
        return unit.state == 1 && unit.seat == -1;
    }

    /**
     * Tiles image 80, centred vertically on y (anchor 6, VCENTER | LEFT), from x + 5 while a whole
     * tile still fits before x + length - 5. With x 10, length 112 and an 8-pixel tile, that is 12
     * tiles from 15 to 103.
     */
    public static final void drawListItem(Graphics graphics, int x, int y, int length) {
        int width = GameScreen.getImage(80).getWidth();
        for (int i = x + 5; i < x + length - width - 5; i += width) {
            graphics.drawImage(GameScreen.getImage(80), i, y, 6);
        }
    }

    public final void paint(Graphics graphics) {
        // The play field is drawn during play, behind the results and intro screens when no story
        // page or chapter intro is open, and behind the ending.
        if (inPlay || overlayPhase == -1 && overlayPhaseTwo == -1 && (menuState == 1 || menuState == 3) && pendingOverlay == -1 || endingPhase != -1) {
            byte theme = getThemeIndex();
            graphics.drawImage(GameScreen.getImage(29 + theme), 0, GameScreen.getImage(33 + theme).getHeight(), 20);
            for (int i = 0; i < 132; i += GameScreen.getImage(33 + theme).getWidth()) {
                graphics.drawImage(GameScreen.getImage(33 + theme), i, 0, 20);
            }
            // Subtraction binds before >>, so this is (132 - width) / 4; a width of 40 gives 23.
            int left = 132 - GameScreen.getImage(145).getWidth() >> 2;
            Image image = GameScreen.getImage(144);
            graphics.drawImage(image, left, 0, 17);
            Image font = GameScreen.getImage(26);
            // splitDigits fills the lowest digit first, and drawDigits draws the array backwards,
            // so 305 is drawn as 3, 0, 5.
            int[] digits = new int[countDigits(score)];
            splitDigits(score, digits);
            drawDigits(graphics, font, 10, 0, left + (image.getWidth() >> 1) - digits.length * font.getWidth() / 10,
                    image.getHeight(), digits);
            if (theme == 0) {
                graphics.setColor(12164236);
            } else if (theme == 1 || theme == 3) {
                graphics.setColor(10856191);
            } else if (theme == 2) {
                graphics.setColor(14251114);
            }
            graphics.fillRect(0, skyHeight, 132, 176 - skyHeight);
            graphics.setColor(0);
            // A zero-size drawRect paints one pixel, so each dot is a single black pixel.
            for (int i = 0; i < 19; i++) {
                graphics.drawRect(cloudPositions[i][0], cloudPositions[i][1], 0, 0);
            }
            drawScoreBar(graphics, left);
            drawTimer(graphics);
            // Draws in three rows from top to bottom, so lower things cover higher ones. Each row
            // draws its two slots, the units whose y falls in that row, and the player's hand; row
            // 2 takes everything below it. A unit in state 16 passes the test in every row.
            for (int row = 0; row < slots.length / 2; row++) {
                drawSlot(graphics, row);
                drawSlot(graphics, row + 3);
                if (row == 2) {
                    drawFrameEdge(graphics);
                }
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].state != 12 && sprites[i].y - (sprites[i].spriteHeight >> 1) <= 176 && sprites[i].y >= slots[row].y
                            && (row == 2 || sprites[i].y < slots[row + 1].y) || sprites[i].state == 16) {
                        graphics.drawImage(SpriteRenderer.frameFor(sprites[i]), sprites[i].x, sprites[i].y, 3);
                        drawSprite(graphics, i);
                    }
                }
                if (player.posY >= slots[row].y && (row == 2 || player.posY < slots[row + 1].y)) {
                    drawPlayerHand(graphics);
                }
                if (row == 2) {
                    drawCardTowers(graphics);
                    if (gameMode == 1 && timeRemaining <= 0L) {
                        drawBottomBorder(graphics);
                    }
                }
            }
            drawFloatingText(graphics);
            if (stageLocked && !isTutorialHidden() && menuState == 0) {
                // The prompt box grows for choice prompts: 1.5 times the height of image 12 for
                // prompts 29 to 31, and twice the height of image 189 for 32 to 37.
                int extraHeight = stage >= 29 && stage <= 31 ? GameScreen.getImage(12).getHeight() * 3 >> 1
                        : stage >= 32 && stage <= 37 ? GameScreen.getImage(189).getHeight() << 1 : 0;
                int offset = 0;
                int boxX = 8;
                int boxWidth = 116;
                int boxY = 10;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth + 2, 70 + extraHeight);
                graphics.drawRect(boxX, boxY, boxWidth, 68 + extraHeight);
                graphics.setColor(255, 65, 74);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, 67 + extraHeight);
                graphics.setColor(154, 0, 6);
                graphics.drawLine(boxX + 3, boxY + 2, boxX + boxWidth - 3, boxY + 2);
                graphics.drawLine(boxX + 3, boxY + 68 - 2 + extraHeight, boxX + boxWidth - 3, boxY + 68 - 2 + extraHeight);
                graphics.drawLine(boxX + 2, boxY + 3, boxX + 2, boxY + 68 - 3 + extraHeight);
                graphics.drawLine(boxX + boxWidth - 2, boxY + 3, boxX + boxWidth - 2, boxY + 68 - 3 + extraHeight);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(boxX + 3, boxY + 3, boxWidth - 6, 62 + extraHeight);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(boxX + 4, boxY + 4, boxWidth - 7, 61 + extraHeight);
                if (overlayPhase == -1 && overlayPhaseTwo == -1 && (menuState != 0 || inPlay)) {
                    if (stage != lastStage) {
                        resetTextScroll();
                        lastStage = stage;
                    }
                    char[] text = null;
                    if (stage >= 0 && stage <= 37) {
                        // On a choice prompt a highlight box is drawn behind the option at x 37 or
                        // x 95, following selectedIndex.
                        if (stage == 31 || stage == 34 || stage == 37) {
                            Image choice = stage == 31 ? GameScreen.getImage(12) : GameScreen.getImage(180);
                            graphics.setColor(16505681);
                            if (selectedIndex == 1) {
                                graphics.fillRect(37 - (choice.getWidth() >> 1) - 2,
                                        68 + extraHeight - 8 + 10 - choice.getHeight() - 2 + offset, choice.getWidth() + 4,
                                        choice.getHeight() + 4);
                            } else if (selectedIndex == 2) {
                                graphics.fillRect(95 - (choice.getWidth() >> 1) - 2,
                                        68 + extraHeight - 8 + 10 - choice.getHeight() - 2 + offset, choice.getWidth() + 4,
                                        choice.getHeight() + 4);
                            }
                        }
                        text = labels[stage + 33].toCharArray();
                        int imageY = 68 + offset + extraHeight - 8 + 10;
                        if (stage == 29) {
                            graphics.drawImage(GameScreen.getImage(12), 66, imageY, 33);
                        }
                        if (stage == 30) {
                            graphics.drawImage(GameScreen.getImage(14), 66, imageY, 33);
                        }
                        if (stage == 31) {
                            graphics.drawImage(GameScreen.getImage(12), 37, imageY, 33);
                            graphics.drawImage(GameScreen.getImage(14), 95, imageY, 33);
                        }
                        // stage / 35 is 1 for 35 and 0 for 32, so prompt 32 shows image 189 and
                        // prompt 35 image 191.
                        if (stage == 32 || stage == 35) {
                            graphics.drawImage(GameScreen.getImage(189 + 2 * (stage / 35)), 66, imageY, 33);
                        }
                        if (stage == 33 || stage == 36) {
                            graphics.drawImage(GameScreen.getImage(188 + 2 * (stage / 36)), 66, imageY, 33);
                        }
                        if (stage == 34 || stage == 37) {
                            graphics.drawImage(GameScreen.getImage(189 + 2 * (stage / 37)), 37, imageY, 33);
                            graphics.drawImage(GameScreen.getImage(188 + 2 * (stage / 37)), 95, imageY, 33);
                        }
                    }
                    // End messages: for 102 the bonus level's name, for 100 and 101 the level word
                    // and number, followed by labels[29], labels[30] or labels[31].
                    if (stage >= 100) {
                        String message;
                        if (stage != 100 && stage != 101) {
                            message = labels[levelNumber - 296] + " " + labels[stage - 71];
                        } else {
                            message = (stage == 101 && GameScreen.languageCode == 5 ? "\u00a1" : "") + labels[0] + " " + levelNumber + " " + labels[stage - 71];
                        }
                        text = message.toCharArray();
                    }
                    if (text != null) {
                        drawWrappedText(graphics, text, 66, 14, 68, 100, 13);
                    }
                    // The arrow image cycles 0, 1, 2, 2 over animFrame 1 to 4.
                    int arrowFrame = animFrame == 4 ? 2 : animFrame - 1;
                    // Prompts 1 and 9 point at both of slots 2 and 5.
                    if (stage == 1 || stage == 9) {
                        graphics.drawImage(GameScreen.getImage(152 + arrowFrame), slots[5].x, slots[5].y, 33);
                        cursorX = slots[2].x;
                        cursorY = slots[2].y;
                    }
                    graphics.drawImage(GameScreen.getImage(152 + arrowFrame), cursorX, cursorY, 33);
                }
            }
        }
        if (!inPlay) {
            drawHud(graphics);
            // Credits: the lines scroll up one pixel per frame. When they are done the player
            // walks right by a tenth of image 53's width per frame; once past 176 it wraps to -44,
            // the theme flips, and it walks at a fifth of that width until past 198.
            if (endingPhase == 1) {
                player.posY = 44;
                player.moveKind = 1;
                player.state = 2;
                player.tickAnimation();
                graphics.setColor(16777215);
                graphics.fillRect(0, 58, 132, 176);
                if (scrollOffset < GameScreen.creditsLines.length * 13 + 105) {
                    scrollOffset++;
                    player.posX = 44;
                } else if (!scrollFinished) {
                    player.posX += GameScreen.getImage(53).getWidth() / 10;
                } else if (player.posX < 198) {
                    player.posX += GameScreen.getImage(53).getWidth() / 5;
                }
                GameScreen.drawLines(graphics, GameScreen.creditsLines, 176 - scrollOffset, 176, 0, 4);
                // Background particles, then the player, then foreground particles, so the player
                // is drawn between the two layers.
                drawSkyBackground(graphics, false);
                graphics.drawImage(SpriteRenderer.playerFrame(player, themeIndex), player.posX, player.posY, 10);
                drawSkyBackground(graphics, true);
                if (player.posX > 176 && !scrollFinished) {
                    player.posX = -44;
                    scrollFinished = true;
                    themeIndex = 1 + themeIndex % 2;
                }
            }
            drawLevelIntro(graphics);
            if ((menuState == 3 || menuState == 1) && pendingOverlay == -1 && (overlayPhase != -1 || overlayPhaseTwo != -1)) {
                drawMenuPanel(graphics);
            }
        }
        // The second flag is set only on page 1 of a failed result, where the keys choose between
        // retry and quit.
        GameScreen.drawSoftKeys(graphics, !inPlay && (menuState != 0 || pendingOverlay != -1), menuState == 1 && overlayPhaseTwo == 1 && score < scoreThresholds[0]);
        if (inPlay) {
            graphics.drawImage(GameScreen.getImage(2), 129, 173, 40);
        }
    }

    private void drawHud(Graphics graphics) {
        if (overlayPhase == -1 && overlayPhaseTwo == -1 && (menuState == 1 || menuState == 3) && pendingOverlay == -1 || endingPhase != -1) {
            GameScreen.drawFramedBox(graphics, 10, 8, 112, 160);
        }
        // Level intro: three thresholds and the time as m:ss, padding the seconds when below 10,
        // so 95 seconds reads 1:35 and 65 reads 1:05. Bonus levels show the name and the miss
        // target instead.
        if (overlayPhase == -1 && menuState == 3 && overlayPhaseTwo == -1 && pendingOverlay == -1) {
            if (gameMode == 1) {
                GameScreen.drawText(graphics,
                        (GameScreen.languageCode == 5 ? "\u00a1" : "") + labels[0] + " " + levelNumber + levelSuffix, 66, 31, 17);
                GameScreen.drawText(graphics, labels[1] + separator + " " + scoreThresholds[0], 14, 52, 6);
                GameScreen.drawText(graphics, labels[3] + separator + " " + scoreThresholds[1], 14, 76, 6);
                GameScreen.drawText(graphics, labels[4] + separator + " " + scoreThresholds[2], 14, 100, 6);
                GameScreen.drawText(graphics,
                        labels[2] + separator + " " + levelTimeLimit / 60L + ":" + (levelTimeLimit % 60L <= 9L ? "0" : "") + levelTimeLimit % 60L, 14, 124, 6);
                GameScreen.drawText(graphics, labels[6], 66, 145, 3);
                for (int i = 0; i < 5; i++) {
                    drawListItem(graphics, 10, 16 + (i + 1) * 24, 112);
                }
            } else {
                GameScreen.drawText(graphics,
                        (GameScreen.languageCode == 5 ? "\u00a1" : "") + labels[levelNumber - 296] + "!",
                        66, 31, 17);
                GameScreen.drawText(graphics, labels[13] + separator + " " + targetCount, 66, 52, 3);
                for (int i = 0; i < 2; i++) {
                    drawListItem(graphics, 10, 16 + (i + 1) * 24, 112);
                }
                GameScreen.drawText(graphics, labels[6], 66, 145, 3);
            }
        }
        if (gameMode == 1 && overlayPhase == -1 && overlayPhaseTwo == -1 && menuState == 1 && pendingOverlay == -1 && menuItemIndex >= 6
                && menuItemCounts[5] <= 5 && lastRank >= 0 && lastRank < 3) {
            graphics.drawImage(GameScreen.getImage(196 + lastRank), 66, 82, 17);
        }
        if (menuState == 1 && overlayPhaseTwo == -1 && pendingOverlay == -1 && endingPhase == -1) {
            if (gameMode == 1) {
                if (score >= scoreThresholds[0]) {
                    GameScreen.drawText(graphics,
                            (GameScreen.languageCode == 5 ? "\u00a1" : "")
                            + (levelNumber >= 25 ? labels[14] : labels[0] + " " + (GameScreen.languageCode == 5 ? "" : levelNumber + " ") + labels[15]), 66, 16, 17);
                } else {
                    GameScreen.drawText(graphics,
                            labels[0] + " " + (GameScreen.languageCode != 4 && GameScreen.languageCode != 5 ? levelNumber + " " : "") + labels[22], 66, 16, 17);
                }
            } else {
                GameScreen.drawText(graphics, labels[levelNumber - 296], 66, 16, 17);
            }
            if (menuItemIndex >= 1) {
                GameScreen.drawText(graphics, labels[71] + separator + " " + totalBaseScore / menuItemCounts[0], 18,
                        30, 6);
            }
            if (menuItemIndex >= 2) {
                GameScreen.drawText(graphics, labels[72] + separator + " " + totalBonusScore / menuItemCounts[1], 18,
                        39, 6);
            }
            if (menuItemIndex >= 3) {
                // The third line is the score not covered by base or bonus: chain, combo and
                // streak points minus penalties.
                GameScreen.drawText(graphics,
                        labels[73] + separator + " " + (score - (totalBaseScore + totalBonusScore)) / menuItemCounts[2], 18, 48, 6);
            }
            if (menuItemIndex >= 4) {
                GameScreen.drawText(graphics, labels[28] + separator + " " + missCount, 18, 57, 6);
            }
            if (menuItemIndex >= 5) {
                GameScreen.drawText(graphics, labels[19] + separator + " " + score / menuItemCounts[4], 66,
                        67, 3);
            }
            if (menuItemIndex >= 6 && gameMode == 1) {
                String rank;
                if (score >= scoreThresholds[2] && missCount == 0) {
                    rank = labels[16];
                } else if (score >= scoreThresholds[1]) {
                    rank = labels[17];
                } else if (score >= scoreThresholds[0]) {
                    rank = labels[18];
                } else {
                    rank = "";
                }
                GameScreen.drawText(graphics, rank, 66, 76, 3);
            }
            drawListItem(graphics, 10, 25, 112);
            drawListItem(graphics, 10, 62, 112);
            drawListItem(graphics, 10, 148, 112);
            if (menuItemIndex >= 7 && gameMode == 1) {
                GameScreen.drawText(graphics, labels[21] + separator + " " + totalScore / menuItemCounts[6], 66,
                        155, 3);
            }
        }
        if (endingPhase == 0) {
            GameScreen.drawText(graphics, labels[74], 66, 18, 17);
            drawListItem(graphics, 10, 27, 112);
            drawListItem(graphics, 10, 148, 112);
            if (menuItemIndex >= 1) {
                GameScreen.drawText(graphics, labels[75] + separator + " " + lastBankedCombo / menuItemCounts[0], 12,
                        33, 6);
            }
            if (menuItemIndex >= 2) {
                GameScreen.drawText(graphics, labels[76] + separator + " " + lastBankedServed / menuItemCounts[1], 12,
                        42, 6);
            }
            if (menuItemIndex >= 3) {
                GameScreen.drawText(graphics, labels[77] + separator + " " + lastBankedMisses, 12, 51, 6);
            }
            if (menuItemIndex >= 4) {
                // Average damage per unit: total damage divided by served plus missed units, with
                // a plain 0 when no unit was counted.
                if (lastBankedServed + lastBankedMisses > 0) {
                    GameScreen.drawText(graphics,
                            labels[78] + separator + " " + lastBankedHealth / (lastBankedServed + lastBankedMisses) / menuItemCounts[2], 12, 60, 6);
                } else {
                    GameScreen.drawText(graphics, labels[78] + separator + " 0", 12, 60, 6);
                }
            }
            if (menuItemIndex >= 5) {
                String padding = "";
                // Average time per unit as minutes and seconds. For example, 150 time units over 2
                // units gives 75, drawn as 1:15; padding adds the 0 for seconds below 10.
                if (lastBankedServed + lastBankedMisses <= 0 || lastBankedTime / (lastBankedServed + lastBankedMisses) % 60 <= 9) {
                    padding = "0";
                }
                String timeText;
                if (lastBankedTime > 60 && lastBankedServed + lastBankedMisses > 0) {
                    timeText = labels[79] + separator + " " + lastBankedTime / (lastBankedServed + lastBankedMisses) / 60 + ":"
                            + padding + lastBankedTime / (lastBankedServed + lastBankedMisses) % 60;
                } else if (lastBankedServed + lastBankedMisses > 0) {
                    timeText = labels[79] + separator + " " + padding + ":" + padding + lastBankedTime / (lastBankedServed + lastBankedMisses) % 60;
                } else {
                    timeText = labels[79] + separator + " " + padding + ":" + padding + padding;
                }
                GameScreen.drawText(graphics, timeText, 12, 69, 6);
            }
            // Finds the most and least served kinds among the twelve counters. When even the
            // top count is 0, both show labels[94].
            int favorite = 0;
            int leastFavorite = 0;
            for (int i = 0; i < lastLevelCounters.length; i++) {
                if (lastLevelCounters[i] > lastLevelCounters[favorite]) {
                    favorite = i;
                }
                if (lastLevelCounters[i] < lastLevelCounters[leastFavorite]) {
                    leastFavorite = i;
                }
            }
            // labels[94] is labels[82 + 12], the entry used when no kind was served.
            if (lastLevelCounters[favorite] == 0) {
                favorite = 12;
                leastFavorite = 12;
            }
            if (menuItemIndex >= 6) {
                GameScreen.drawText(graphics,
                        labels[80] + (GameScreen.languageCode == 5 && (favorite == 6 || favorite == 10) ? separator : separator + " ") + labels[82 + favorite],
                        12, 78, 6);
            }
            if (menuItemIndex >= 7) {
                GameScreen.drawText(graphics,
                        labels[81] + (GameScreen.languageCode == 5 && (leastFavorite == 6 || leastFavorite == 10) ? separator : separator + " ")
                        + labels[82 + leastFavorite], 12, 87, 6);
            }
            if (menuItemIndex >= 8) {
                if (gameMode == 1) {
                    GameScreen.drawText(graphics, labels[21] + separator + " " + totalScore / menuItemCounts[7],
                            66, 155, 3);
                } else {
                    GameScreen.drawText(graphics, labels[19] + separator + " " + score / menuItemCounts[7],
                            66, 155, 3);
                }
            }
        }
    }

    /**
     * Chapter screen: the chapter is (levelNumber - 1) / 5, capped at 4, so level 12 reads
     * menuTextC[2]. The banner image is 120 up to level 4, 119 up to 10, 118 up to 16 and 117
     * above that.
     */
    private void drawLevelIntro(Graphics graphics) {
        if (pendingOverlay != -1 && endingPhase == -1) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 132, 176);
            int chapter = (levelNumber - 1) / 5;
            if (levelNumber > 20) {
                chapter = 4;
            }
            char[] text = menuTextC[chapter].toCharArray();
            if (levelNumber > 16) {
                titleColorIndex = 117;
            } else if (levelNumber > 10) {
                titleColorIndex = 118;
            } else if (levelNumber > 4) {
                titleColorIndex = 119;
            } else {
                titleColorIndex = 120;
            }
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 10, 132, 62);
            graphics.drawImage(GameScreen.getImage(titleColorIndex), 66, 20, 24);
            graphics.drawImage(GameScreen.getImage(121), 66, 20, 20);
            if (levelNumber >= 25) {
                graphics.drawImage(GameScreen.getImage(70 + (themeIndex - 1) * 46), 52, 35, 20);
            } else {
                graphics.drawImage(GameScreen.getImage(69 + (themeIndex - 1) * 46), 92, 35, 20);
            }
            drawWrappedText(graphics, text, 66, 82, 167, 124, 73);
        }
    }

    /**
     * Called from paint and also advances the popups, so their timing follows frames drawn rather
     * than logic steps.
     */
    private void drawFloatingText(Graphics graphics) {
        textTimer[3]--;
        if (textTimer[3] > 0) {
            textY[3]--;
        }
        textTimer[0]--;
        if (textTimer[0] >= 1 && (textValue[0] >= 13 || textValue[0] <= 0)
                && (textValue[0] <= 0 || floatingTextIsDamage || textValue[0] == 200 || textValue[0] == 300 || textValue[0] == 400 || textValue[0] == 500 || textValue[0] == 600)) {
            textY[0]--;
        }
        // The served popup rises 3 pixels a frame while its timer is 13 or more, then 1. At 12 it
        // starts the bonus popup below it, and at 7 it ends the badge.
        textTimer[1]--;
        if (textTimer[1] >= 4) {
            textY[1] -= textTimer[1] >= 13 ? 3 : 1;
            textY[3] -= 2;
            if (textTimer[1] == 12) {
                textTimer[2] = 20;
                textX[2] = textX[1];
                textY[2] = textY[1] + 5 * SpriteRenderer.frameSizes[3] / 3;
            }
            if (textTimer[1] == 7) {
                textTimer[3] = 0;
            }
        }
        textTimer[2]--;
        if (textTimer[2] >= 4) {
            textY[2]--;
        }
        Image font = GameScreen.getImage(26);
        if (textTimer[3] > 0) {
            int lift = 0;
            // Badge values 2 to 6, 22 to 26, 32 to 36 and 42 to 46 pick a frame by their tens and
            // a number image 20 + (ones - 2); badge 33 shows image 174 and image 21.
            int digit = textValue[3] % 10 - 2;
            if (textValue[3] >= 2 && textValue[3] <= 6) {
                drawClippedImage(graphics, SpriteRenderer.frameSizes, textX[3] - SpriteRenderer.frameSizes[2] - 1, textY[3] - lift, GameScreen.getImage(16));
            }
            if (textValue[3] >= 22 && textValue[3] <= 26) {
                graphics.drawImage(GameScreen.getImage(194), textX[3] - 8, textY[3] - 3 - lift, 20);
            }
            if (textValue[3] >= 32 && textValue[3] <= 36) {
                graphics.drawImage(GameScreen.getImage(174), textX[3] - 8, textY[3] - 3 - lift, 20);
            }
            if (textValue[3] >= 42 && textValue[3] <= 46) {
                graphics.drawImage(GameScreen.getImage(143), textX[3] - 8, textY[3] - 3 - lift, 20);
            }
            graphics.drawImage(GameScreen.getImage(25), textX[3], textY[3] - lift, 20);
            graphics.drawImage(GameScreen.getImage(20 + digit), textX[3] + 8, textY[3] - lift, 20);
        }
        if (textTimer[1] >= 4) {
            graphics.drawImage(GameScreen.getImage(151), textX[1] - 7, textY[1], 20);
            int[] digits = new int[countDigits(textValue[1])];
            splitDigits(textValue[1], digits);
            drawDigits(graphics, font, 10, 0, textX[1], textY[1], digits);
            drawClippedImage(graphics, SpriteRenderer.frameSizes, textX[1] - 7 - SpriteRenderer.frameSizes[2] - 5, textY[1] + 1, GameScreen.getImage(16));
        }
        if (textTimer[2] >= 4) {
            graphics.drawImage(GameScreen.getImage(151), textX[2] - 7, textY[2], 20);
            int[] digits = new int[countDigits(textValue[2])];
            splitDigits(textValue[2], digits);
            drawDigits(graphics, font, 10, 0, textX[2], textY[2], digits);
            graphics.drawImage(GameScreen.getImage(157), textX[2] - 7 - 3 * GameScreen.getImage(157).getWidth() / 2, textY[2] - 1, 20);
        }
        // Slot 0 shows values from -399 to 0, and positive values only when the damage flag is set
        // or they are exactly 200 to 600 in hundreds. Sign image 150 marks values of 0 or below
        // and 151 positive ones.
        if (textTimer[0] >= 1 && (textValue[0] >= 13 || textValue[0] <= 0)
                && (textValue[0] <= 0 || floatingTextIsDamage || textValue[0] == 200 || textValue[0] == 300 || textValue[0] == 400 || textValue[0] == 500 || textValue[0] == 600)
                && textValue[0] > -400) {
            Image sign;
            if (textValue[0] <= 0) {
                sign = GameScreen.getImage(150);
            } else {
                sign = GameScreen.getImage(151);
            }
            graphics.drawImage(sign, textX[0] - sign.getWidth(), textY[0], 20);
            int[] digits = new int[countDigits(absoluteValue(textValue[0]))];
            splitDigits(absoluteValue(textValue[0]), digits);
            drawDigits(graphics, font, 10, 0, textX[0], textY[0], digits);
        }
    }

    private void drawSprite(Graphics graphics, int index) {
        int halfHeight = SpriteRenderer.frameFor(sprites[index]).getHeight() >> 1;
        int halfWidth = SpriteRenderer.frameFor(sprites[index]).getWidth() >> 1;
        // side is 1 for units seated on slots 3 to 5 (level 2) and -1 otherwise. Icons are placed
        // at x - side * halfWidth, the side facing the middle.
        int side = sprites[index].level == 2 ? 1 : -1;
        int moodFrame = 0;
        // The mood image goes from 7 at damage 0 down to 1 at 99, and 0 at 100; damage 50 gives 7
        // - 66 / 17 = 4.
        if (sprites[index].damage != 100) {
            moodFrame = 7 - (16 + sprites[index].damage) / 17;
        }
        // Bobs a marker over the unit the deck will seat next while seating mode is on: up 1 to 3
        // pixels on frames 1 to 3 and 2 on frame 4.
        if (!deck.isEmpty() && sprites[index].typeId == deck.nextSpriteIndex() && player.busy) {
            if (animFrame <= 3) {
                graphics.drawImage(GameScreen.getImage(173), sprites[index].x, sprites[index].y - (sprites[index].spriteHeight >> 1) - animFrame, 33);
            } else {
                graphics.drawImage(GameScreen.getImage(173), sprites[index].x, sprites[index].y - (sprites[index].spriteHeight >> 1) - animFrame / 2, 33);
            }
        }
        if (sprites[index].state == 1) {
            int gap = 2;
            if (isSeated(sprites[index])) {
                if (sprites[index].dead) {
                    if (sprites[index].stunTicks <= 0) {
                        // - binds before |, so the anchor is BOTTOM combined with LEFT for side 1
                        // and RIGHT for side -1. The warning overlay flashes faster as
                        // satisfaction falls past 25, 17 and 8.
                        graphics.drawImage(GameScreen.getImage(155), sprites[index].x - side * halfWidth, sprites[index].y - halfHeight, 0x20 | 6 - side * 2);
                        if (sprites[index].satisfaction <= 25 && sprites[index].decayTimer % 16 == 0 || sprites[index].satisfaction <= 17 && sprites[index].decayTimer % 8 == 0
                                || sprites[index].satisfaction <= 8 && sprites[index].decayTimer % 2 == 0) {
                            graphics.drawImage(GameScreen.getImage(156), sprites[index].x - side * halfWidth, sprites[index].y - halfHeight, 0x20 | 6 - side * 2);
                        }
                        if (sprites[index].stunTicks <= 0) {
                            int entry = sprites[index].queueIndex;
                            int remaining = 0;
                            // Counts the queue entries still to serve, up to the first null or an
                            // entry of 12, 13 or 18, and skips entries of 22. Units of kind
                            // 3, 5 or 11 add one more.
                            for (; sprites[index].queue[entry] != null && sprites[index].queue[entry].id != 13 && sprites[index].queue[entry].id != 12
                                    && sprites[index].queue[entry].id != 18; entry++) {
                                if (sprites[index].queue[entry].id != 22) {
                                    remaining++;
                                }
                            }
                            if (sprites[index].kind == 3 || sprites[index].kind == 5 || sprites[index].kind == 11) {
                                remaining++;
                            }
                            for (int i = 0; i < remaining; i++) {
                                int step = GameScreen.getImage(167).getWidth() + 1;
                                graphics.drawImage(GameScreen.getImage(167), sprites[index].x - side * (halfWidth - GameScreen.image155Width + GameScreen.image155Eighth + i * step),
                                        sprites[index].y - halfHeight - GameScreen.image155Eighth, 0x20 | 6 + 2 * side);
                            }
                            graphics.drawImage(GameScreen.getImage(174 + sprites[index].queue[sprites[index].queueIndex].id),
                                    sprites[index].x - side * (halfWidth - GameScreen.image155Width + GameScreen.image155Eighth),
                                    sprites[index].y - halfHeight - GameScreen.image155Width + GameScreen.image155Eighth, 0x10 | 6 + side * 2);
                        }
                    } else {
                        // The stun animation picks image 168 to 172 as stunTicks counts down: a
                        // visible unit at 12 ticks gives 168 and at 1 gives 172. Painting also
                        // counts stunTicks down (twice per frame after a mode-1 time-out), and at
                        // 0 the unit moves to its next wish.
                        graphics.drawImage(GameScreen.getImage(168 + (4 - (sprites[index].stunTicks - 1) * 5 / (sprites[index].visible ? 12 : 80))),
                                sprites[index].x
                                + (1 == sprites[index].level ? halfWidth - (GameScreen.getImage(165).getWidth() >> 1) : -halfWidth + (GameScreen.getImage(165).getWidth() >> 1)),
                                sprites[index].y - halfHeight, 0x20 | 6 - 2 * side);
                        sprites[index].stunTicks--;
                        if (gameMode == 1 && timeRemaining <= 0L) {
                            sprites[index].stunTicks--;
                        }
                        if (sprites[index].stunTicks <= 0) {
                            sprites[index].stunTicks = 0;
                            sprites[index].visible = false;
                            sprites[index].nextItem();
                        }
                    }
                }
                graphics.drawImage(GameScreen.getImage(165), sprites[index].x - side * halfWidth, sprites[index].y - halfHeight, 33);
                graphics.drawImage(GameScreen.getImage(157 + moodFrame), sprites[index].x - side * halfWidth,
                        sprites[index].y - halfHeight - GameScreen.getImage(166).getHeight() - gap, 33);
                // Clips image 166 to the satisfaction bar height. With 5 points per pixel, 60
                // satisfaction shows the bottom 12 pixels.
                graphics.setClip(sprites[index].x - side * halfWidth - (GameScreen.getImage(166).getWidth() >> 1),
                        sprites[index].y - halfHeight - 1 - sprites[index].satisfaction / pixelsPerUnit,
                        GameScreen.getImage(166).getWidth(), sprites[index].satisfaction / pixelsPerUnit);
                graphics.drawImage(GameScreen.getImage(166), sprites[index].x - side * halfWidth, sprites[index].y - halfHeight - 1, 33);
            } else if (sprites[index].seat == 6) {
                graphics.drawImage(GameScreen.getImage(165), sprites[index].x + sprites[index].spriteWidth * 2 / 3,
                        sprites[index].y - (sprites[index].spriteHeight >> 1) + GameScreen.getImage(165).getHeight() / 2, 33);
                graphics.drawImage(GameScreen.getImage(157 + moodFrame), sprites[index].x + sprites[index].spriteWidth * 2 / 3,
                        sprites[index].y - (sprites[index].spriteHeight >> 1) + GameScreen.getImage(165).getHeight() / 2 - GameScreen.getImage(166).getHeight() - gap, 33);
                graphics.setClip(sprites[index].x + sprites[index].spriteWidth * 2 / 3 - (GameScreen.getImage(166).getWidth() >> 1),
                        sprites[index].y - (sprites[index].spriteHeight >> 1) + GameScreen.getImage(165).getHeight() / 2 - 1 - sprites[index].satisfaction / pixelsPerUnit,
                        GameScreen.getImage(166).getWidth(), sprites[index].satisfaction / pixelsPerUnit);
                graphics.drawImage(GameScreen.getImage(166), sprites[index].x + sprites[index].spriteWidth * 2 / 3,
                        sprites[index].y - (sprites[index].spriteHeight >> 1) + GameScreen.getImage(165).getHeight() / 2 - 1, 33);
            }
        }
        // Resets the clip to the full 132 by 176 screen, so the bar clip does not cut later
        // drawing.
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Anchor 6 is VCENTER | LEFT and 10 is VCENTER | RIGHT, so these images sit centred on the
     * bottom edge, mirrored on both sides.
     */
    private void drawBottomBorder(Graphics graphics) {
        graphics.drawImage(GameScreen.getImage(39), GameScreen.image17Width, 176, 6);
        graphics.drawImage(GameScreen.getImage(38), GameScreen.image17Width + GameScreen.image38Width + GameScreen.image37Width / 3, 176, 6);
        graphics.drawImage(GameScreen.getImage(38), 132 - GameScreen.image17Width, 176, 10);
        graphics.drawImage(GameScreen.getImage(39), 132 - GameScreen.image17Width - GameScreen.image38Width - GameScreen.image37Width / 3, 176, 10);
    }

    /**
     * Anchor 36 is BOTTOM | LEFT and 40 BOTTOM | RIGHT; these pieces are drawn before row 2's
     * units, so units cover them.
     */
    private void drawFrameEdge(Graphics graphics) {
        graphics.drawImage(GameScreen.getImage(37), GameScreen.image17Width, 176, 36);
        graphics.drawImage(GameScreen.getImage(38), GameScreen.image17Width + GameScreen.image37Width - GameScreen.image37Width / 3, 176, 36);
        graphics.drawImage(GameScreen.getImage(40), 132 - GameScreen.image17Width, 176, 40);
        graphics.drawImage(GameScreen.getImage(39), 132 - GameScreen.image17Width - GameScreen.image37Width + GameScreen.image37Width / 3, 176, 40);
    }

    /**
     * The hand cards are placed by moveKind, before or after the player image: kind 4 puts both
     * behind, kind 3 or a resting player puts both in front, and kinds 2 and 1 show one card to
     * the side.
     */
    private void drawPlayerHand(Graphics graphics) {
        int reach = player.getReach() >> 1;
        if (player.moveKind == 4 && player.state != 1 && player.state != 5) {
            drawLeftCard(graphics, reach, 3);
            drawRightCard(graphics, -reach, 3);
        }
        graphics.drawImage(SpriteRenderer.playerFrame(player, themeIndex), player.posX, player.posY, 3);
        if ((player.moveKind == 3 || player.state == 1) && player.state != 5) {
            drawRightCard(graphics, reach, 3);
            drawLeftCard(graphics, -reach, 3);
        }
        if (player.moveKind == 2 && player.state != 1 && player.state != 5) {
            drawRightCard(graphics, -reach, 6);
        }
        if (player.moveKind == 1 && player.state != 1 && player.state != 5) {
            drawLeftCard(graphics, reach, 10);
        }
    }

    private void drawLeftCard(Graphics graphics, int offset, int anchor) {
        if (player.pendingItem != null) {
            graphics.drawImage(GameScreen.getImage(174 + player.pendingItem.id), player.posX + offset, player.posY, anchor);
        }
    }

    private void drawRightCard(Graphics graphics, int offset, int anchor) {
        if (player.heldItem != null) {
            graphics.drawImage(GameScreen.getImage(174 + player.heldItem.id), player.posX + offset, player.posY, anchor);
        }
    }

    /**
     * Runs once per story-panel paint. After (lines + 1) * 12 frames, page 0 of either story turns
     * to page 1; 5 lines take 72 frames.
     */
    private void updateMenuAnimation() {
        rankDisplayTier = 1;
        if (gameMode == 1) {
            if (lastRank == 0) {
                rankDisplayTier = 2;
            } else if (lastRank == 1) {
                rankDisplayTier = 1;
            } else if (lastRank == 2) {
                rankDisplayTier = 0;
            }
            if (lastRank == -1) {
                rankDisplayTier = 0;
            }
        } else if (gameMode == 2 && menuState <= 2) {
            if (score >= 20000) {
                rankDisplayTier = 2;
            } else if (score >= 12500) {
                rankDisplayTier = 1;
            } else if (score >= 7500) {
                rankDisplayTier = 0;
            }
        }
        menuBlinkTimer--;
        menuBlinkCounter++;
        if (menuBlinkCounter > (menuLengthLimit + 1) * 12) {
            if (menuState == 3 && overlayPhase == 0) {
                overlayPhase = 1;
                resetTextScroll();
                menuBlinkCounter = 0;
                menuBlinkTimer = 4;
            }
            if (menuState <= 1 && overlayPhaseTwo == 0) {
                overlayPhaseTwo = 1;
                resetTextScroll();
                menuBlinkCounter = 0;
                menuBlinkTimer = 4;
            }
        }
        // Adds 2 to the timer on the frames where drawMenuPanel draws the speaking pose, using the
        // same test; page 1 does so only with theme 1.
        if ((overlayPhase != -1 && menuState == 3 || overlayPhaseTwo != -1 && menuState <= 1) && pendingOverlay == -1 && menuBlinkCounter % 3 != 0
                && (animFrame >= menuBlinkTimer || menuBlinkTimer < 2) && menuBlinkCounter < menuLengthLimit * 12 && (overlayPhase == 0 || overlayPhaseTwo == 0)) {
            menuBlinkTimer += 2;
        }
        if ((overlayPhase != -1 || overlayPhaseTwo != -1) && pendingOverlay == -1 && themeIndex == 1 && menuBlinkCounter % 3 != 0
                && (animFrame >= menuBlinkTimer || menuBlinkTimer < 2) && menuBlinkCounter < menuLengthLimit * 12 && (overlayPhase == 1 || overlayPhaseTwo == 1)) {
            menuBlinkTimer += 2;
        }
    }

    private void drawMenuPanel(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 132, 176);
        clipActive = true;
        int width = GameScreen.getImage(124).getWidth();
        int height = GameScreen.getImage(124).getHeight();
        int panelX = 8;
        int panelWidth = 116;
        int panelY = 5;
        // Leaves room at the bottom for the figure image 128 plus a 10-pixel margin.
        int panelHeight = 176 - GameScreen.getImage(128).getHeight() - 10;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(panelX + width, panelY, panelWidth - 2 * width, panelHeight);
        graphics.fillRect(panelX, panelY + height, panelWidth, panelHeight - 2 * height);
        graphics.drawImage(GameScreen.getImage(124), panelX + width, panelY + height, 40);
        graphics.drawImage(GameScreen.getImage(125), panelX + panelWidth - width, panelY + height, 36);
        graphics.drawImage(GameScreen.getImage(126), panelX + width, panelY + panelHeight - height, 24);
        graphics.drawImage(GameScreen.getImage(127), panelX + panelWidth - width, panelY + panelHeight - height, 20);
        clipActive = true;
        graphics.setColor(0, 0, 0);
        char[] text = null;
        if (overlayPhaseTwo != -1 && pendingOverlay == -1 && overlayPhase == -1) {
            int line = (rankLevel + 1) * 2 + flashIndex;
            text = menuTextB[line].toCharArray();
        }
        if (overlayPhase != -1 && pendingOverlay == -1 && overlayPhaseTwo == -1) {
            int line;
            if (gameMode == 1) {
                // Intro text lines: level 5 reads menuTextA[8] and [9], and bonus level 304 reads
                // [52] and [53].
                line = 2 * (levelNumber - 1);
            } else {
                line = 50 + (levelNumber - 303) * 2;
            }
            text = menuTextA[line].toCharArray();
        }
        if (overlayPhase != -1 && overlayPhase != 0 && menuState == 3 || overlayPhaseTwo != -1 && overlayPhaseTwo != 0 && menuState == 1) {
            graphics.drawImage(GameScreen.getImage(themeIndex == 1 ? 123 : 122), 66, panelY + panelHeight, 17);
            clipActive = false;
            if (overlayPhase != -1) {
                int line;
                if (gameMode == 1) {
                    line = 2 * (levelNumber - 1) + 1;
                } else {
                    line = 51 + (levelNumber - 303) * 2;
                }
                text = menuTextA[line].toCharArray();
            }
            if (overlayPhaseTwo != -1) {
                int line = 1 + (rankLevel + 1) * 2 + flashIndex;
                text = menuTextB[line].toCharArray();
            }
        } else {
            graphics.drawImage(GameScreen.getImage(themeIndex == 1 ? 122 : 123), 66, panelY + panelHeight, 17);
        }
        if (text != null) {
            drawWrappedText(graphics, text, 66, panelY + 3, panelY + panelHeight - 6, 100, panelY);
        }
        updateMenuAnimation();
        // 36 is BOTTOM | LEFT and 40 BOTTOM | RIGHT; 76 minus one gives the other. The two figures
        // stand in the bottom corners and swap sides with the theme.
        int leftAnchor = themeIndex == 1 ? 36 : 40;
        int rightAnchor = 76 - leftAnchor;
        int leftX = themeIndex == 1 ? 0 : 132;
        int rightX = 132 - leftX;
        int leftY = 176;
        int rightY = 176;
        graphics.drawImage(GameScreen.getImage(128 + (themeIndex - 1) * 5), leftX, leftY, leftAnchor);
        graphics.drawImage(GameScreen.getImage(128 + (2 - themeIndex) * 5), rightX, rightY, rightAnchor);
        // The figure at x 0 has its next layers drawn top-left from its own top edge; the figure
        // at x 132 keeps its bottom-right anchor.
        if (leftX == 0) {
            leftY -= GameScreen.getImage(128 + (themeIndex - 1) * 5).getHeight();
            leftAnchor = 20;
        } else {
            rightY -= GameScreen.getImage(128 + (themeIndex - 1) * 5).getHeight();
            rightAnchor = 20;
        }
        if (rankDisplayTier == 0) {
            graphics.drawImage(GameScreen.getImage(129 + (themeIndex - 1) * 5), leftX, leftY, leftAnchor);
            graphics.drawImage(GameScreen.getImage(129 + (2 - themeIndex) * 5), rightX, rightY, rightAnchor);
        } else if (rankDisplayTier == 1) {
            graphics.drawImage(GameScreen.getImage(129 + (themeIndex - 1) * 6), leftX, leftY, leftAnchor);
            graphics.drawImage(GameScreen.getImage(129 + (2 - themeIndex) * 6), rightX, rightY, rightAnchor);
        }
        // The speaking pose shows on frames where the counter is not a multiple of 3 and the timer
        // allows it, and only while the text's length still lasts. It goes to the left figure on
        // page 0 and the right figure on page 1.
        if (menuBlinkCounter % 3 != 0 && (animFrame >= menuBlinkTimer || menuBlinkTimer < 2) && menuBlinkCounter < menuLengthLimit * 12) {
            if (overlayPhase == 0 || overlayPhaseTwo == 0) {
                graphics.drawImage(GameScreen.getImage(rankDisplayTier == 0 ? 130 + (themeIndex - 1) * 5 : rankDisplayTier == 1 ? 131 + (themeIndex - 1) * 5 : 132 + (themeIndex - 1) * 5),
                        leftX, leftY, leftAnchor);
            }
            if (overlayPhase == 1 || overlayPhaseTwo == 1) {
                graphics.drawImage(GameScreen.getImage(rankDisplayTier == 0 ? 130 + (2 - themeIndex) * 5 : rankDisplayTier == 1 ? 131 + (2 - themeIndex) * 5 : 132 + (2 - themeIndex) * 5),
                        rightX, rightY, rightAnchor);
            }
        }
    }

    /**
     * -20 gives a 20-frame pause before a text starts scrolling.
     */
    private void resetTextScroll() {
        textLineScroll = 0;
        textScrollOffset = -20;
    }

    /**
     * Wraps and scrolls text in 9-pixel lines, about width / 6 characters each (16 for width 100),
     * and draws only lines from minY to bottom. Nothing is drawn on the play screen once play has
     * stopped.
     */
    private void drawWrappedText(Graphics graphics, char[] text, int x, int top, int bottom, int width, int minY) {
        if (menuState != 0 || inPlay) {
            int lineChars = width / 6;
            menuLengthLimit = text.length / lineChars;
            int lineLength = 0;
            int start = 0;
            int line = 0;
            while (start + 1 < text.length) {
                if (start + lineChars >= text.length) {
                    lineChars = text.length - start;
                    lineLength = text.length - start;
                } else {
                    // Break the line after the last space that fits, or at the width when none does.
                    lineLength = lineChars;
                    // Scans back from the widest break toward the line start. A space at offset 11
                    // gives a 12-character line; with no space the line breaks at the full width.
                    for (int i = lineChars + start; i > start; i--) {
                        if (text[i] == ' ') {
                            lineLength = i - start + 1;
                            i = start;
                        }
                    }
                }
                int y = top + line * 9 - textLineScroll;
                if (y >= minY && y <= bottom) {
                    GameScreen.drawText(graphics, new String(text, start, lineLength).trim(), x, y, 17);
                }
                // At the last line: if it fits, the text holds until textScrollOffset reaches 20
                // and then restarts from the top; if not, it scrolls up a pixel per frame once the
                // starting pause is over.
                if (start + lineLength + 1 >= text.length) {
                    if (y <= bottom) {
                        if (textScrollOffset >= 20) {
                            resetTextScroll();
                        } else {
                            textScrollOffset++;
                        }
                    } else if (textScrollOffset >= 0) {
                        textLineScroll++;
                    } else {
                        textScrollOffset++;
                    }
                }
                start += lineLength;
                line++;
            }
        }
    }

    public final String[] loadTexts() {
        if (GameScreen.languageCode == 2) {
            GameScreen.creditsLines = new String[60];
        }
        // GameScreen.creditsLines must hold at least three entries for every language.
        GameScreen.creditsLines[0] = GameScreen.midlet.getAppProperty("MIDlet-Vendor");
        GameScreen.creditsLines[1] = GameScreen.midlet.getAppProperty("MIDlet-Name");
        GameScreen.creditsLines[2] = "v." + GameScreen.midlet.getAppProperty("MIDlet-Version");
        int headerCount = 36;
        String[] header = new String[headerCount - 1];
        try {
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream(GameScreen.languageCode + ".txt");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            int line = 0;
            char first;
            // The first character of each line only decides whether reading stops (at '\0'); it is
            // not added to the line.
            while ((first = GameScreen.readChar(stream)) != '\0') {
                StringBuffer buffer = new StringBuffer();
                char c;
                while ((c = GameScreen.readChar(stream)) != '\0' && c != '\n' && c != '\r') {
                    buffer.append(c);
                }
                if (line < headerCount - 1) {
                    header[line] = buffer.toString();
                } else if (line == headerCount - 1) {
                    GameScreen.alternateCredits = GameScreen.wrapText(buffer.toString(), 18);
                } else if (line < 97 + headerCount) {
                    labels[line - headerCount] = buffer.toString();
                } else if (line < 106 + headerCount) {
                    GameScreen.titleLabels[line - headerCount - 97] = buffer.toString();
                } else if (line < 166 + headerCount) {
                    menuTextA[line - 106 - headerCount] = buffer.toString();
                } else if (line < 230 + headerCount) {
                    menuTextB[line - 166 - headerCount] = buffer.toString();
                } else if (line < 236 + headerCount) {
                    menuTextC[line - 230 - headerCount] = buffer.toString();
                } else if (GameScreen.languageCode == 2) {
                    GameScreen.creditsLines[line + 3 - 236 - headerCount] = buffer.toString();
                }
                line++;
            }
            stream.close();
        } catch (Exception ex) {}
        return header;
    }

    /**
     * The bar fills toward the next rank: from good to perfect (only with no misses), from pass to
     * good, or from 0 to pass, and in mode 2 toward the next 3000. With a 3000 pass score and a
     * 30-pixel bar, 1500 points fill 15 pixels, revealed from the right end.
     */
    private void drawScoreBar(Graphics graphics, int left) {
        int right = 132 - left;
        Image frame = GameScreen.getImage(139);
        graphics.drawImage(frame, right, 0, 17);
        int barX = right - (frame.getWidth() >> 1) + 2;
        Image bar = GameScreen.getImage(140);
        int width = bar.getWidth();
        int height = bar.getHeight();
        int fill = 0;
        int barIndex = 0;
        if (score >= scoreThresholds[1] && gameMode == 1) {
            graphics.drawImage(GameScreen.getImage(141), barX, 3, 20);
            if (missCount == 0) {
                fill = (score - scoreThresholds[1]) / ((scoreThresholds[2] - scoreThresholds[1]) / width);
                barIndex = 0;
            }
        } else if (score >= scoreThresholds[0] && gameMode == 1) {
            graphics.drawImage(GameScreen.getImage(142), barX, 3, 20);
            fill = (score - scoreThresholds[0]) / ((scoreThresholds[1] - scoreThresholds[0]) / width);
            barIndex = 1;
        } else {
            if (gameMode == 1) {
                fill = score / (scoreThresholds[0] / width);
            } else {
                fill = score % 3000 / (3000 / width);
            }
            barIndex = 2;
        }
        int clipWidth = fill > width ? width : fill;
        graphics.setClip(barX + GameScreen.getImage(140).getWidth() - clipWidth, 3, clipWidth, height);
        graphics.drawImage(GameScreen.getImage(140 + barIndex), barX, 3, 20);
        graphics.setClip(0, 0, 132, 176);
        if (score >= scoreThresholds[2] && missCount == 0) {
            barIndex = 0;
        } else if (score >= scoreThresholds[1]) {
            barIndex = 1;
        } else if (score >= scoreThresholds[0]) {
            barIndex = 2;
        }
        graphics.drawImage(GameScreen.getImage(147 + barIndex), right + (frame.getWidth() >> 1) - 2, 0, 24);
    }

    private void drawSlot(Graphics graphics, int index) {
        if (slots[index].blocked) {
            // The slot image is 10 + index / 3, plus 2 for level 3 or 4 for level 2; slot 4 at
            // level 2 uses image 15.
            int imageIndex = index / 3;
            if (slots[index].level == 3) {
                imageIndex += 2;
            }
            if (slots[index].level == 2) {
                imageIndex += 4;
            }
            graphics.drawImage(GameScreen.getImage(10 + imageIndex), slots[index].x, slots[index].y, 3);
            if (slots[index].flagged) {
                graphics.drawImage(GameScreen.getImage(18), slots[index].x, slots[index].y, 3);
            }
            // The kind badge shows the streak memory of a free slot or of a slot in a streak, for
            // the seven kinds that can leave one.
            if (slots[index].reserved != -1 || slots[index].owner == -1 || slots[index].scale >= 2) {
                if (slots[index].reserved == 0) {
                    graphics.drawImage(GameScreen.getImage(195), slots[index].x, slots[index].y, 3);
                    graphics.drawImage(GameScreen.getImage(184), slots[index].x, slots[index].y, 33);
                } else if (slots[index].reserved == 3) {
                    graphics.drawImage(GameScreen.getImage(195), slots[index].x, slots[index].y, 3);
                    graphics.drawImage(GameScreen.getImage(186), slots[index].x, slots[index].y, 33);
                } else if (slots[index].reserved == 4) {
                    graphics.drawImage(GameScreen.getImage(195), slots[index].x, slots[index].y, 3);
                    graphics.drawImage(GameScreen.getImage(183), slots[index].x, slots[index].y, 33);
                } else if (slots[index].reserved == 5) {
                    graphics.drawImage(GameScreen.getImage(195), slots[index].x, slots[index].y, 3);
                    graphics.drawImage(GameScreen.getImage(187), slots[index].x, slots[index].y, 33);
                } else if (slots[index].reserved == 6) {
                    graphics.drawImage(GameScreen.getImage(195), slots[index].x, slots[index].y, 3);
                    graphics.drawImage(GameScreen.getImage(185), slots[index].x, slots[index].y, 33);
                } else if (slots[index].reserved == 10) {
                    graphics.drawImage(GameScreen.getImage(195), slots[index].x, slots[index].y, 3);
                    graphics.drawImage(GameScreen.getImage(193), slots[index].x, slots[index].y, 33);
                } else if (slots[index].reserved == 11) {
                    graphics.drawImage(GameScreen.getImage(195), slots[index].x, slots[index].y, 3);
                    graphics.drawImage(GameScreen.getImage(192), slots[index].x, slots[index].y, 33);
                }
            }
            // The key label (image 4 + index) goes in the slot's lower inner corner, mirrored
            // between slots 0 to 2 and 3 to 5.
            int labelX = slots[index].x
                    + (index < 3 ? 1 : -1) * ((GameScreen.getImage(10 + imageIndex).getWidth() >> 1) - (1 - index / 3) * GameScreen.getImage(4).getWidth() - 3);
            int labelY = slots[index].y + (GameScreen.getImage(10 + imageIndex).getHeight() >> 1) - GameScreen.getImage(4).getHeight() - 2;
            graphics.drawImage(GameScreen.getImage(4 + index), labelX, labelY, 20);
        }
    }

    /**
     * Draws both panels' cards as diagonal stacks, each card stepping a fifteenth of image 17's
     * width sideways and a third of its height down. The right panel's stack starts near the right
     * edge and the left panel's near the left.
     */
    private void drawCardTowers(Graphics graphics) {
        int leftX = 132 - GameScreen.image17Width + GameScreen.getImage(195).getWidth();
        int rightX = GameScreen.image17Width - GameScreen.getImage(195).getWidth();
        int topY = 176 - GameScreen.getImage(17).getHeight() + GameScreen.getImage(180).getWidth();
        int stepX = GameScreen.image17Width / 15;
        int stepY = GameScreen.getImage(17).getHeight() / 3;
        int offset = 0;
        graphics.drawImage(GameScreen.getImage(16), 0, 176 + offset, 36);
        graphics.drawImage(GameScreen.getImage(17), 132, 176 + offset, 40);
        for (int i = 0; i < rightPanel.cards.size(); i++) {
            CardType cardType = rightPanel.cardAt(i);
            graphics.drawImage(GameScreen.getImage(195), leftX + i * stepX, topY + i * stepY + offset, 3);
            graphics.drawImage(GameScreen.getImage(174 + cardType.id), leftX + i * stepX, topY + i * stepY + offset, 33);
        }
        for (int i = 0; i < leftPanel.cards.size(); i++) {
            CardType cardType = leftPanel.cardAt(i);
            graphics.drawImage(GameScreen.getImage(195), rightX - i * stepX, topY + i * stepY + offset, 3);
            graphics.drawImage(GameScreen.getImage(174 + cardType.id), rightX - i * stepX, topY + i * stepY + offset, 33);
        }
    }

    /**
     * Lowest digit first, and it stops at the array length; 305 fills 5, 0, 3. A value of 0 or
     * below leaves the array as it is, so zeros are drawn.
     */
    private static void splitDigits(int value, int[] digits) {
        int i = 0;
        for (; value > 0 && i < digits.length; value /= 10, i++) {
            digits[i] = value % 10;
        }
    }

    /**
     * Draws the hand tray and the clock. The five digits are stored as seconds ones, seconds tens,
     * colon, minutes ones and minutes tens, and drawn backwards: 125 seconds reads 02:05. The
     * warning font blinks at 10 seconds or less and stays on at 0.
     */
    private void drawTimer(Graphics graphics) {
        Image image = GameScreen.getImage(145);
        Image tray = GameScreen.getImage(146);
        graphics.drawImage(image, 66, 0, 17);
        graphics.drawImage(tray, 66, image.getHeight(), 17);
        int trayY = image.getHeight() + (tray.getHeight() >> 1);
        if (player.heldItem != null) {
            graphics.drawImage(GameScreen.getImage(174 + player.heldItem.id), 66 - (tray.getWidth() >> 2), trayY, 3);
        }
        if (player.pendingItem != null) {
            graphics.drawImage(GameScreen.getImage(174 + player.pendingItem.id), 66 + (tray.getWidth() >> 2), trayY, 3);
        }
        int warning = 0;
        int[] digits = {0, 0, 0, 0, 0};
        if (gameMode == 1) {
            if (timeRemaining <= 10L && animFrame < 3 || timeRemaining <= 0L) {
                warning = 1;
            }
            splitDigits((int) (timeRemaining % 60L), digits);
            digits[3] = (int) (timeRemaining / 60L);
            if (digits[3] > 9) {
                digits[4] = digits[3] / 10;
                digits[3] %= 10;
            }
        } else {
            // In mode 2, paint recomputes the star count from the score and the starting stars.
            bonusLevelStars = (score + 3000 * bonusLevelStarsCopy) / 3000;
        }
        // Index 10 of the digit strip is the colon.
        digits[2] = 10;
        Image font = GameScreen.getImage(26 + (warning != 0 ? 2 : 1));
        int digitWidth = font.getWidth() / 11;
        int height = font.getHeight();
        // Centres 11 cells minus gaps: subtraction binds before >>, so this halves 132 - 5 * width
        // - 4.
        drawDigits(graphics, font, 11, 1, 132 - digits.length * digitWidth - 1 * (digits.length - 1) >> 1, image.getHeight() - height >> 1, digits);
    }

    /**
     * Draws each digit by clipping to one cell of the strip and shifting the strip left by digit
     * times the cell width. Digits are read from the end of the array, and x is kept at 2 or more.
     */
    private static void drawDigits(Graphics graphics, Image image, int columns, int spacing, int x, int y, int[] digits) {
        int digitWidth = image.getWidth() / columns;
        int height = image.getHeight();
        if (x <= 1) {
            x = 2;
        }
        for (int i = 0; i < digits.length; i++) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(image, x - digits[digits.length - i - 1] * digitWidth, y, 20);
            x += digitWidth + spacing;
        }
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * frame holds x offset, y offset, width and height: the clip is the frame's size and the image
     * is shifted by its offsets.
     */
    private static void drawClippedImage(Graphics graphics, int[] frame, int x, int y, Image image) {
        graphics.setClip(x, y, frame[2], frame[3]);
        graphics.drawImage(image, x + frame[0], y + frame[1], 20);
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * A level of 0 or below becomes 1. Numbers outside the campaign and 303 to 307 load nothing,
     * and lastRank is set to 1 in every case.
     */
    private void startStage(int level) {
        if (level <= 0) {
            level = 1;
        }
        if (0 < level && level <= Level.levels.length) {
            loadLevel(Level.levels[level - 1]);
        } else {
            if (level == 303) {
                loadLevel(Level.bonusA);
            }
            if (level == 305) {
                loadLevel(Level.bonusC);
            }
            if (level == 307) {
                loadLevel(Level.bonusE);
            }
            if (level == 304) {
                loadLevel(Level.bonusB);
            }
            if (level == 306) {
                loadLevel(Level.bonusD);
            }
        }
        lastRank = 1;
    }

    /**
     * Levels 1, 7, 13 and 19 open with a chapter intro first; other levels start on intro page 0
     * with stateTimer 1. The player's grip and reach come from the theme's image 65 or 111.
     */
    public final void startLevel(int level, int difficulty) {
        inPlay = false;
        overlayPhase = 0;
        resetTextScroll();
        stateTimer = 1;
        if (level > 1 && level != 7 && level != 13 && level != 19) {
            pendingOverlay = -1;
        } else {
            pendingOverlay = 0;
            stateTimer = 0;
            resetTextScroll();
        }
        levelNumber = level;
        this.difficulty = difficulty;
        if (levelNumber <= Level.levels.length) {
            gameMode = 1;
        } else {
            gameMode = 2;
        }
        playMusic(8);
        startStage(level);
        score = 0;
        menuState = 3;
        for (int i = 0; i < slots.length; i++) {
            slots[i].owner = -1;
        }
        // Drains the deck by taking cards until it is empty.
        while (!deck.isEmpty()) {
            deck.current();
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 12;
            sprites[i].seat = -1;
            sprites[i].x = 66;
            sprites[i].y = 226;
        }
        player.setGrip(GameScreen.getImage(themeIndex == 1 ? 65 : 111).getHeight());
        player.setReach(GameScreen.getImage(themeIndex == 1 ? 65 : 111).getWidth());
    }

    /**
     * Moves the start time back so the next reading equals remaining - 1. With a limit of 60 and
     * 40 remaining, the start is placed 21 seconds ago, and the clock reads 39.
     */
    public static void setTimeRemaining(long remaining) {
        levelStartMillis = System.currentTimeMillis() - (levelTimeLimit - (remaining - 1L)) * 1000L;
    }

    /**
     * Rebuilds the level like loadLevel, but keeps the thresholds, time limit and bonus stars. It
     * reads Level.levels, so it works for campaign levels. processKey finishes the reset through
     * pendingReset.
     */
    public final void restartLevel() {
        Level level = Level.levels[levelNumber - 1];
        inPlay = false;
        pendingReset = true;
        stateTimer = 3;
        overlayPhase = -1;
        overlayPhaseTwo = -1;
        for (int i = 0; i < slots.length; i++) {
            slots[i].owner = -1;
            slots[i].reserved = -1;
            slots[i].scale = 1;
            slots[i].active = false;
            slots[i].flagged = false;
            if (level.slotLevels[i] >= 1) {
                slots[i].blocked = true;
                slots[i].level = level.slotLevels[i];
                if (gameMode == 1) {
                    if (slots[i].level == 3 && equipMultiplierA == 2) {
                        slots[i].level = 2;
                    } else if (slots[i].level == 2 && equipMultiplierA == 1) {
                        slots[i].level = 3;
                    }
                }
            } else {
                slots[i].blocked = false;
            }
        }
        if (levelNumber == 4) {
            slots[2].flagged = true;
            slots[5].flagged = true;
        }
        while (!deck.isEmpty()) {
            deck.current();
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 12;
            sprites[i].seat = -1;
            sprites[i].x = 66;
            sprites[i].y = 226;
        }
        timeRemaining = 0L;
        score = 0;
        while (!leftPanel.isDone()) {
            leftPanel.takeCard();
        }
        while (!rightPanel.isDone()) {
            rightPanel.takeCard();
        }
        leftPanel.setSpeed(10);
        rightPanel.setSpeed(90);
        deck = new Deck((levelNumber + 5) / 6);
        deck.setTotal(level.deckSize);
        player.posX = 66;
        player.posY = Player.homeY;
        player.atTarget = false;
        player.targetSlot = 10;
        player.takeHeld();
        player.takePending();
        player.state = 1;
        player.animTick = 1;
        player.busy = false;
        if (levelNumber == 1) {
            stage = 0;
        } else if (levelNumber == 2) {
            stage = 22;
        } else if (levelNumber == 3) {
            stage = 24;
        } else if (levelNumber == 4) {
            stage = 25;
        } else if (levelNumber == 7) {
            stage = 29;
        } else if (levelNumber == 13) {
            stage = 32;
        } else if (levelNumber == 19) {
            stage = 35;
        }
        targetCount = -1;
        totalBaseScore = 0;
        totalBonusScore = 0;
        textX[0] = -100;
        textX[1] = -100;
        textX[2] = -100;
        textX[3] = -100;
        rewardAvailable = true;
        pendingRewardTier = 0;
        bonusArmed = true;
        bonusPoints = 0;
        rightPanel.setSlots(defaultCards());
        rightPanel.selected = 0;
        selectedIndex = 1;
        comboChain = 0;
        bounceCount = 0;
        chainCount = 0;
        floatingTextIsDamage = false;
        idleBonusCounter = 0;
        levelStartMillis = System.currentTimeMillis();
        timeRemaining = levelTimeLimit - (System.currentTimeMillis() - levelStartMillis) / 1000L;
        lastBankedServed = 0;
        lastBankedMisses = 0;
        lastBankedCombo = 0;
        lastBankedHealth = 0;
        lastBankedTime = 0;
        for (int i = 0; i < lastLevelCounters.length; i++) {
            lastLevelCounters[i] = 0;
        }
        clockTicks = 0;
        lastCombo = 0;
    }

    /**
     * Credits sky, clipped to the top 70 pixels. The background layer draws shifting colour bars,
     * arcs and the first half of the particles and moves the colours; the foreground layer draws
     * the second half. Particles wrap around until scrollFinished and are then parked at -30 once
     * they drop past the player.
     */
    private void drawSkyBackground(Graphics graphics, boolean foreground) {
        graphics.setClip(0, 0, 132, 70);
        if (!foreground) {
            graphics.setColor(skyColors[0], skyColors[1], skyColors[2]);
            graphics.fillRect(0, 0, 132, 70);
            graphics.setColor(skyColors[3], skyColors[2], skyColors[4]);
            graphics.fillRect(25 + skyColors[1] / 7, 0, skyColors[2] / 4, 70);
            graphics.setColor(skyColors[3], skyColors[5], skyColors[2]);
            graphics.fillRect(75 + skyColors[2] / 10, 0, skyColors[3] / 6, 70);
            graphics.setColor(skyColors[0], skyColors[1], skyColors[4]);
            graphics.fillRect(-40 + skyColors[0] / 5, 0, skyColors[1] / 4, 70);
            for (int i = 0; i < particleTypes.length / 2; i++) {
                graphics.drawImage(GameScreen.getImage(174 + particleTypes[i]), particleX[i], particleY[i], 20);
                particleX[i] -= 5 - i % 4;
                particleY[i] += 3 - i % 2;
                if (!scrollFinished) {
                    if (particleX[i] < -30) {
                        particleX[i] = 162;
                    }
                    if (particleY[i] > player.posY + 30) {
                        particleY[i] = -30;
                    }
                } else if (particleY[i] > player.posY + 30) {
                    particleX[i] = -30;
                    particleY[i] = -30;
                }
            }
            graphics.setColor(skyColors[3], skyColors[4], skyColors[5]);
            graphics.fillArc(30 + skyColors[2] / 10, 30, 50 + skyColors[0] / 3, 20, 25, 25);
            graphics.setColor(skyColors[3], skyColors[5], skyColors[4]);
            graphics.fillArc(skyColors[1] / 10, 40, 50 + skyColors[0] / 3, 90, 69, 100);
            graphics.setColor(skyColors[2], skyColors[1], skyColors[5]);
            graphics.fillArc(skyColors[1] / 10, 0, 130 + skyColors[0] / 3, 45, -25, 50);
            graphics.setColor(skyColors[0], skyColors[4], skyColors[5]);
            graphics.fillArc(130 + skyColors[2] / 10, 20, 50 + skyColors[0] / 3, 20, 25, 12 + skyColors[1] / 10);
            graphics.setColor(skyColors[1], skyColors[5], skyColors[4]);
            graphics.fillArc(skyColors[3] / 10, 90, 50 + skyColors[0] / 3, 20, 33 + skyColors[4] / 10, 64);
            graphics.setColor(skyColors[2], skyColors[3], skyColors[5]);
            graphics.fillArc(-10 + skyColors[4] / 2, 40, 130 + skyColors[1] / 3, 20, 89, 40 + skyColors[2] / 10);
            graphics.setColor(skyColors[0], skyColors[2], skyColors[5]);
            graphics.fillArc(-75 + skyColors[2] * 4, 10, 75 + skyColors[4] / 5, 20, 40 + skyColors[2] / 7, 12 + skyColors[1] / 10);
            graphics.setColor(skyColors[1], skyColors[3], skyColors[5]);
            graphics.fillArc(75 + skyColors[3], 90, 50 + skyColors[0] / 3, 20, 33 + skyColors[4] / 10, 64);
            graphics.setColor(skyColors[5], skyColors[3], skyColors[1]);
            graphics.fillArc(0 + skyColors[4] * 2, 40, 50 + skyColors[1] / 10, 20, 89, 40 + skyColors[2] / 10);
            graphics.setColor(skyColors[5], skyColors[4], skyColors[3]);
            graphics.fillArc(-225 + skyColors[2] * 4, 10, 75 + skyColors[4] / 5, 20, 40 + skyColors[2] / 7, 12 + skyColors[1] / 10);
            graphics.setColor(skyColors[4], skyColors[3], skyColors[2]);
            graphics.fillArc(-75 + skyColors[3], 90, 50 + skyColors[0] / 3, 20, 33 + skyColors[4] / 10, 64);
            graphics.setColor(skyColors[4], skyColors[2], skyColors[3]);
            graphics.fillArc(-150 + skyColors[4] * 2, 40, 50 + skyColors[1] / 10, 20, 89, 40 + skyColors[2] / 10);
            if (skyColorDirs[0]) {
                skyColors[0] += 5;
            } else {
                skyColors[0] -= 5;
            }
            if (skyColorDirs[1]) {
                skyColors[1] += 4;
            } else {
                skyColors[1] -= 4;
            }
            if (skyColorDirs[2]) {
                skyColors[2] += 2;
            } else {
                skyColors[2] -= 2;
            }
            // Channels 3 to 5 rise and fall at different rates: channel 3 rises by 6 and falls by
            // 3.
            if (skyColorDirs[3]) {
                skyColors[3] += 6;
            } else {
                skyColors[3] -= 3;
            }
            if (skyColorDirs[4]) {
                skyColors[4] += 5;
            } else {
                skyColors[4] -= 2;
            }
            if (skyColorDirs[5]) {
                skyColors[5] += 2;
            } else {
                skyColors[5] -= 3;
            }
            // Clamps each channel to 0 to 255 and turns it down at 255. Once the scroll is
            // finished a channel no longer turns up at 0, and every channel moves 5 more per frame
            // in its direction.
            for (int i = 0; i < skyColors.length; i++) {
                if (skyColors[i] >= 255) {
                    skyColors[i] = 255;
                    skyColorDirs[i] = false;
                } else if (skyColors[i] <= 0) {
                    skyColors[i] = 0;
                    if (!scrollFinished) {
                        skyColorDirs[i] = true;
                    }
                }
                if (scrollFinished) {
                    if (!skyColorDirs[i]) {
                        skyColors[i] -= 5;
                        if (skyColors[i] <= 0) {
                            skyColors[i] = 0;
                        }
                    } else {
                        skyColors[i] += 5;
                        if (skyColors[i] >= 255) {
                            skyColors[i] = 255;
                            skyColorDirs[i] = false;
                        }
                    }
                }
            }
        } else {
            for (int i = particleTypes.length / 2; i < particleTypes.length; i++) {
                graphics.drawImage(GameScreen.getImage(174 + particleTypes[i]), particleX[i], particleY[i], 20);
                particleX[i] -= 8 - i % 7;
                particleY[i] += 5 - i % 4;
                if (!scrollFinished) {
                    if (particleX[i] < -30) {
                        particleX[i] = 162;
                    }
                    if (particleY[i] > player.posY + 30) {
                        particleY[i] = -30;
                    }
                } else if (particleY[i] > player.posY + 30) {
                    particleX[i] = -30;
                    particleY[i] = -30;
                }
            }
        }
    }

    /**
     * 0 for levels 1 to 6, 1 for 7 to 12 and 304, 2 for 13 to 18 and 305, 3 for 19 to 30 and 306;
     * levels 303 and 307 use 0.
     */
    private byte getThemeIndex() {
        int theme = 0;
        if (levelNumber >= 7 && levelNumber <= 12 || levelNumber == 304) {
            theme = 1;
        } else if (levelNumber >= 13 && levelNumber <= 18 || levelNumber == 305) {
            theme = 2;
        } else if (levelNumber >= 19 && levelNumber <= 30 || levelNumber == 306) {
            theme = 3;
        }
        return (byte) theme;
    }

    /**
     * At least 1, so 0 counts as one digit; the sign is not counted, so -12 gives 2.
     */
    private static int countDigits(long value) {
        int count = 1;
        while (value / 10L != 0L) {
            value /= 10L;
            count++;
        }
        return count;
    }

    /**
     * Used on nextInt() % n, whose result keeps the sign of nextInt(), to get an index from 0 to n
     * - 1.
     */
    public static int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
}
