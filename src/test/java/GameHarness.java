import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet once per test JVM inside MicroEmulator's Headless host (memory RMS, no
 * window) and drives it with phone key codes through the host's event queue, as a player would.
 */
public class GameHarness {
    /**
     * Phone key codes are negative, as the host's keyPressed expects.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static boolean started;

    /** Starts the MIDlet in the host; frames come faster than on a phone, and count the same. */
    public static synchronized void launch() {
        // The host is launched once per JVM; later calls reuse the running MIDlet.
        if (!started) {
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet" });
            GameMIDlet.frameDelay = 25;
            started = true;
        }
    }

    /** Starts the MIDlet with sound on and waits for the main menu. */
    public static synchronized void start() {
        // If launch() already ran, this returns without walking the prompt and title, so the
        // caller may not be at the menu.
        if (!started) {
            launch();
            waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_SOUND_PROMPT, 600);
            // The left soft key answers the sound prompt with sound on.
            press(LEFT_SOFT);
            waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_TITLE, 100);
            frames(14);
            press(FIRE);
            waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_MAIN_MENU, 100);
        }
    }

    /** Back to the main menu with the cursor on its first entry, whatever the game was doing. */
    public static void toMainMenu() {
        start();
        // State changes go through run() so they happen on the event thread and not on the test
        // thread.
        run(() -> MainCanvas.setState(MainCanvas.STATE_MAIN_MENU));
        frames(2);
    }

    /** The host's player of one of MusicPlayer's tracks. */
    public static javax.microedition.media.Player track(int index) {
        try {
            java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("players");
            f.setAccessible(true);
            // An index past the track array throws ArrayIndexOutOfBoundsException.
            return ((javax.microedition.media.Player[]) f.get(null))[index];
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
    }

    /** Presses and releases a key, one frame apart. */
    public static void press(int key) {
        // A press takes two frames: one held, one released.
        hold(key);
        frames(1);
        release(key);
        frames(1);
    }

    public static void hold(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /** Loads a stage as Continue does (state 1) and returns at its first frame, before its opening script has run. */
    public static void loadStage(final int stage) {
        toMainMenu();
        run(() -> {
            // stageId is a byte, so stage numbers must fit in one.
            MainCanvas.instance.gameState.stageId = (byte) stage;
            MainCanvas.setState(MainCanvas.STATE_STAGE_LOADING);
        });
        waitFor(() -> MainCanvas.currentState == MainCanvas.STATE_GAME || MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG, 600);
    }

    /** Reads through the dialogs that the stage's scripts open, until the scripts end and play goes on. */
    public static void closeDialogs() {
        frames(3);
        while (MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG || MainCanvas.instance.gameState.transitioning) {
            if (MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG) {
                press(MainCanvas.KEY_5);
            } else {
                frames(1);
            }
        }
    }

    /** Runs code on the host's event thread, between two frames. */
    public static void run(Runnable r) {
        final Object lock = new Object();
        final boolean[] done = { false };
        // callSerially queues the code between frames. The test thread blocks until it has run.
        display().getDisplay().callSerially(() -> {
            r.run();
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        });
        synchronized (lock) {
            while (!done[0]) {
                try {
                    // The timed wait rechecks the flag, so a notify sent before waiting is not
                    // missed.
                    lock.wait(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Waits until n more frames have been painted. */
    public static void frames(int n) {
        // The target is taken before waiting, so frames painted meanwhile still count.
        int end = MainCanvas.tick + n;
        waitFor(() -> MainCanvas.tick >= end, n + 50);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to maxFrames painted frames for the condition; fails the test if it never holds. */
    public static void waitFor(Condition c, int maxFrames) {
        // The deadline is wall time: 200 ms per frame plus 2 s. For example, 5 frames allow 3000
        // ms.
        long deadline = System.currentTimeMillis() + 200L * maxFrames + 2000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached; state " + MainCanvas.currentState);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
