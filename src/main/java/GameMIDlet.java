/*
 * Runs the game as a MIDlet. The constructor builds the canvas and starts a thread that repaints
 * it every frameDelay milliseconds. startApp makes the canvas current, and quit ends the
 * application through a static handle to the single instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    Thread thread;
    MainCanvas canvas;
    static GameMIDlet instance;
    static short frameDelay;
    
    static {
        frameDelay = 70;
    }
    
    public GameMIDlet() {
        canvas = new MainCanvas();
        instance = this;
        // The repaint thread starts here, before startApp has shown the canvas, so the first
        // repaints may arrive while the canvas is not yet current.
        thread = new Thread(this);
        thread.start();
    }
    
    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}
    
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public void run() {
        while(true) {
            try {
                // A 70 ms sleep caps the loop near 14 repaints a second. Any exception, including
                // an interruption, is dropped and the loop carries on.
                Thread.sleep(frameDelay);
                canvas.repaint();
            } catch(Exception e) {}
        }
    }
}
