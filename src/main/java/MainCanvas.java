/*
 * Draws the full-screen 132×176 display through an off-screen buffer. paint renders into the
 * buffer according to the static stage (0 title splash, 1 logo splash, 2 GameScreen, -1 nothing),
 * lays the loading background and progress bar over it when loadingVisible is set, then copies the
 * buffer to the screen. show() must create the single instance before repaintNow or showMessage do
 * anything, and Main drives stage and loadingVisible from its loader thread. Key presses are
 * stored in the static lastKey, with joystick codes turned into digit codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    private long lastTime = 0;

    public static MainCanvas instance = null;
    public static boolean loaded = false;
    public static boolean loadingVisible = false;
    public static boolean dirty = true;
    public static boolean skipIntro = false;
    // Таймер бездействия
    public static int idleTicks = 0;

    // Заставка
    public static Image logoImage;
    public static Image titleImage;
    public static Image[] backgroundImages = new Image[4];

    private int frameCount = 0;

    public static int cursorIndex = 0;
    public static int lastKey = 0;

    int counter = 0;

    public final int mode = 0;

    public static String message = "";
    private static long lastRepaintTime;
    /**
     * Fixed to the 132×176 size that every drawing coordinate here assumes.
     */
    public static Image buffer = Image.createImage(132, 176);

    public static String messageText = null;

    /**
     * Starts at 2, so unless Main sets a splash stage first, paint goes straight to GameScreen.
     */
    static int stage = 2;

	/**
	 * Clears loaded each time and reuses an existing instance rather than building a second one.
	 */
	public static void show(Display display) {
		loaded = false;
		if (instance == null) {
			instance = new MainCanvas();
        }
        instance.setFullScreenMode(true);
		display.setCurrent( instance );
	}

    /**
     * An exception stops the loading at the failing image, leaving it and the rest null.
     */
    private MainCanvas() {
        try {
            logoImage = Image.createImage("/a1.png");
            titleImage = Image.createImage("/a0.png");
            backgroundImages[0] = Image.createImage("/a2.png");
            backgroundImages[1] = Image.createImage("/a3.png");
            backgroundImages[2] = Image.createImage("/a4.png");
            backgroundImages[3] = Image.createImage("/a5.png");
        } catch (Exception ignored) {

        }

    }

    public final void hideNotify() {
        if (GameState.inPlay) {
            GameScreen.instance.gotoScreen( 4 );
		}
	}
	public final void showNotify() {
        GameState.resumeMusic();
        GameScreen.checkResume();

    }

    /**
     * Tiles backgroundImages[3] across the row centred at y 88, with each copy centred on x = 0,
     * w, 2w, ... while x < 132 + w; for w 40, five copies at 0..160 cover both edges. The first
     * image is centred at the top and the third sits flush with the bottom.
     */
    public static void drawBackground(Graphics g) {
        int w = backgroundImages[3].getWidth();
        for (int i = 0; i < 132 + w; i += w) {
            g.drawImage(backgroundImages[3], i, 88, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.drawImage(backgroundImages[0], (132 - backgroundImages[0].getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgroundImages[2], (132 - backgroundImages[2].getWidth()) >> 1, 176 - backgroundImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSplash(Graphics g, Image image)
    {
        // Фон
        g.setColor(0xffffff);
        g.fillRect(0, 0, 132, 176);

        // Отображение изображения
        g.drawImage(image, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Scales loadProgress out of 7 onto 112 pixels, multiplying before dividing so integer
     * division loses less: progress 3 gives 48 pixels, and 7 gives the full bar.
     */
    public static void drawProgressBar(Graphics g) {
        int totalWidth = 112;
        // Прогресс бар
        int progress = GameScreen.loadProgress * totalWidth / 7;

        // Полоса
        g.setColor(0xA1B5C7);
        g.fillRect(8, 156, progress, 5);

        // Блики на полосе
        g.setColor(0xE0EDFF);
        g.fillRect(8, 157, progress, 1);
        g.setColor(0xCCDDE6);
        g.fillRect(8, 158, progress, 1);

        g.setColor(0x7C9EC1);
        g.fillRect(8, 160, progress, 1);

        // Two outlines: a black one a pixel larger, drawn round a light grey one.
        g.setColor(0x000000);
        g.drawRect(8, 156, totalWidth+1, 5+1);

        g.setColor(0xEEEEEE);
        g.drawRect(8, 156, totalWidth, 5);


    }

    public void paint(Graphics g)
	{
        if (stage == -1)
            return;

        // Рисуем в буфер
        Graphics g2 = buffer.getGraphics();

        g2.setClip(0, 0, 132, 176);

        if (stage < 2) {
            if (stage == 0) {
                drawSplash(g2, titleImage);
            } else {
                drawSplash(g2, logoImage);
            }

        } else {
            if (GameScreen.instance != null) {
                GameScreen.instance.paint(g2);
            }
        }

        // The loading screen is drawn over whatever the stage painted.
        if (loadingVisible) {
            drawBackground(g2);
            drawProgressBar(g2);
        }

        g.drawImage(buffer, 0,0, Graphics.TOP |Graphics.LEFT);

        // Every paint sets dirty again; showMessage clears it before it asks for a repaint.
        dirty = true;

	}

    /**
     * serviceRepaints blocks until the pending paint has run; a failure is shown as a message,
     * which also sleeps the caller for 2 seconds.
     */
    public final synchronized void repaintNow() {
        try {
            lastRepaintTime = System.currentTimeMillis();
            instance.repaint();
            instance.serviceRepaints();
        } catch (Exception e) {
            showMessage( e + "", 2000 );
        }
    }


    /**
     * lastKey keeps the raw code for any key not listed below; each press also resets idleTicks.
     */
    protected void keyPressed(int keyCode) {
        // Преобразуем коды клавиш джойстика в цифровые коды
        lastKey = keyCode;
        switch(keyCode)
        {
            case -59: lastKey = 50; break; // вверх  → цифра 2
            case -60: lastKey = 56; break; // вниз   → цифра 8
            case -61: lastKey = 52; break; // влево  → цифра 4
            case -62: lastKey = 54; break; // вправо → цифра 6
            case -26: lastKey = 53; break; // → цифра 5
            case -4:  lastKey = -4; break;
            case -1: lastKey = 127; break;
        }
        idleTicks=0 ;
    }
    protected final void keyReleased(int keyCode) {}

    public void clearKey() {
        // Код «любой клавиши»
        lastKey = 16764142;
        idleTicks = 0;
    }

    /**
     * With delay 0 only the text is stored; a positive delay requests a repaint and then blocks
     * the calling thread for that many milliseconds.
     */
    public static void showMessage( String s, long delay) {
        if (instance == null) return;
        messageText = s;
        if (delay > 0) {
            dirty = false;
            instance.repaint();
            try {
                Thread.sleep( delay );
            } catch (InterruptedException e) {}
        }
    }

    boolean firstRun = true;
    boolean finished = false;
    private long startTime = 0;

    /**
     * The loop body runs once, since finished is set at its end; the first pass always loads
     * images because firstRun starts true.
     */
    public final void run() {

        while (!finished){
            if (firstRun || !Main.ready) {
                firstRun = false;

                loadingVisible   = true;
                GameScreen.loadImagesSerially(0);
            }

            GameScreen.start(Main.instance);

            finished = true;
        }

    }


    static boolean debug = false;
}
