/*
 * Starts the application: the first startApp launches a loader thread that, where not already
 * done, puts MainCanvas on the display with the title splash (stage 0), loads images through
 * GameScreen and holds the splash at least three seconds. It then switches to the logo (stage 1),
 * starts GameScreen, holds another three seconds and sets stage 2 so the canvas draws GameScreen,
 * then opens screen 0. The static initialized flag is set only after that whole sequence succeeds,
 * and it stops both the loader thread and run() from repeating it. run() is a second loading path
 * that first waits for MainCanvas.loaded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

	public static Main instance;

    static boolean ready;

	boolean paused = true;
	public Main() {
		worker = new Thread(this);
		GameState.absoluteValue(1);
	}

	/**
	 * startApp is called again on every resume, so firstStart limits loading to the first call.
	 */
	public void startApp() {
       if (firstStart){
           firstStart = false;
           loadResources();
       }
	}

	/**
	 * Only while GameState.inPlay is set, switches GameScreen to screen 4; hideNotify in
	 * MainCanvas does the same.
	 */
	public void pauseApp() {
		if (GameState.inPlay) {
            GameScreen.instance.gotoScreen( 4 );
		}
	}

	public void destroyApp(boolean unconditional) {}

	/**
	 * Repaints every 50 ms until another thread sets MainCanvas.loaded; any exception ends the
	 * method quietly with initialized still false.
	 */
	public final void run() {

        try {

            if (!initialized) {
               
                while (!MainCanvas.loaded){
                    MainCanvas.instance.repaintNow();
                    Thread.sleep(50);
                }
                MainCanvas.loadingVisible = true;
                GameScreen.loadImagesSerially(0);
                GameScreen.start(this);
                initialized = true;
            }
            System.gc();
        } catch (Exception ignored) {

        }

	}

	boolean firstStart = true;

	static boolean initialized;
    static Thread worker;
    /**
     * Загрузка ресурсов
     */
    private void loadResources()  {
        // Инициализация изображений (задержка интерфейса, выводим заставку)
        new Thread(){
            private final Main midlet = Main.this;

            public final void run() {

                if (initialized) {
                    return;
                }

                try {

                    // Заставка
                    if (MainCanvas.instance == null) {
                        MainCanvas.show(Display.getDisplay(midlet));
                        MainCanvas.stage = 0;
                        MainCanvas.instance.repaintNow();
                    }

                    long now = System.currentTimeMillis();
                    // Заставка на 3 секунды
                    if (GameScreen.loadedImageCount == 0) {
                        GameScreen.loadImagesSerially(0);
                        // Sleeps only the rest of three seconds: a load taking 1200 ms gives an
                        // 1800 ms sleep.
                        long then = System.currentTimeMillis() - now;
                        if (then < 3000) {
                            try {
                                Thread.sleep(3000 - then); // Задержка для отображения заставки 3 секунды
                            } catch (InterruptedException ignored) {}
                        }
                        MainCanvas.stage = 1;
                        MainCanvas.instance.repaintNow();
                    }

                    now = System.currentTimeMillis();
                    // Timed afresh from the new now, so the logo also stays at least three
                    // seconds.
                    if (GameScreen.instance == null) {
                        GameScreen.start(midlet);
                        long then = System.currentTimeMillis() - now;
                        if (then < 3000) {
                            try {
                                Thread.sleep(3000 - then); // Задержка для отображения заставки 3 секунды
                            } catch (InterruptedException ignored) {

                            }
                        }
                        MainCanvas.stage = 2;
                    }

                    // If start left GameScreen.instance null, this throws, the catch swallows it,
                    // and initialized stays false.
                    GameScreen.instance.gotoScreen(0);

                    initialized = true;
                } catch (Exception ignored) {}
            }
        }.start();



    }

}
