/*
 * Ties the MIDlet lifecycle to one GameScreen canvas. The constructor builds the canvas. The first
 * startApp shows it and starts its thread. Later startApp calls only resume music, and pauseApp
 * and destroyApp pause or stop the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    private static GameScreen gameCanvas;
    private Display display;
    private static boolean started = false;

    public GameMIDlet() {
        display = Display.getDisplay(this);
        gameCanvas = new GameScreen(this);
    }

    // 退出游戏
    public void destroyApp(boolean unconditional) {
        gameCanvas.stopMusic();
        notifyDestroyed();
    }

    // 启动游戏
    public void startApp() {
        try {
            // The flag is static and is set after the first start, so later calls, such as a
            // resume after pauseApp, take the resume path and do not call startThread again.
            if (!started) {
                display.setCurrent(gameCanvas);
                gameCanvas.startThread();
                started = true;
            }
            else
                resumeGame();
        }
        catch (Error er) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    // 继续游戏
    public void resumeGame() {
        gameCanvas.resumeMusic();
    }

    // 暂停游戏
    public void pauseApp() {
        gameCanvas.pauseMusic();
    }
}
