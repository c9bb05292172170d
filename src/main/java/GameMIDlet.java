import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the one GameCanvas and asks it to repaint at a steady frame
 * interval; every screen advances inside GameCanvas.paint.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    static final int FRAME_MS = 50;

    static GameMIDlet instance;

    GameCanvas canvas;

    /**
     * The running loop; pauseApp and destroyApp clear it, which ends the loop.
     */
    Thread loop;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    /**
     * Called by the main menu's exit item once the music layers are stopped.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            canvas.repaint();
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
            }
        }
    }
}
