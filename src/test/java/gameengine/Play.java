/*
 * Runs the game from a test. Every Play shares one GameMidlet, started once in MicroEmulator's
 * headless mode with GameCanvas.frameDelay so large that the canvas's own frame thread sleeps
 * after its first frame. Each Play then owns a canvas and paints it into an offscreen 176 by 204
 * image, one frame per paint call, so frames advance only when a test asks. Helpers chain in
 * order: toMenu, then toStage, then playable. until is the common loop that paints until a
 * condition holds or fails after a frame limit.
 */
package gameengine;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game from a test. The MIDlet is started once in MicroEmulator's headless mode with
 * the frame delay so long that its own frame thread sleeps after its first frame; a test then
 * paints the frames itself, one per call, and presses keys with the phone's raw key codes.
 */
final class Play {
    /**
     * Raw key codes as keyPressed receives them, before the canvas maps them to its own codes.
     */
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
    /**
     * This is shared by every Play in the JVM and started only once, under the synchronized
     * midlet().
     */
    private static GameMidlet midlet;

    final GameCanvas canvas;
    private final Graphics graphics = Image.createImage(176, 204).getGraphics();

    static synchronized GameMidlet midlet() {
        if (midlet == null) {
            // The delay has to be set before the MIDlet starts, so that its frame thread goes to
            // sleep instead of painting alongside the tests.
            GameCanvas.frameDelay = Integer.MAX_VALUE;
            // An in-memory record store keeps saves from one run out of the next. The system class
            // loader makes the game's classes the same ones the tests read and set, such as
            // frameDelay and SaveManager.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "gameengine.GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * A fresh canvas on the started MIDlet, at the splash, once its own frame thread sleeps: a
     * test that stops the loop before then would have that thread end the MIDlet.
     */
    Play() {
        this(newCanvas());
    }

    private static GameCanvas newCanvas() {
        GameMidlet started = midlet();
        // The threads are recorded before the canvas is built, so the canvas's new frame thread is
        // the one not in this set.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        GameCanvas canvas = new GameCanvas(started);
        while (!frameThreadAsleep(before)) {
            Thread.yield();
        }
        return canvas;
    }

    private static boolean frameThreadAsleep(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            // A match is a thread that is new since the snapshot, is sleeping at the top of its
            // stack, and is running GameCanvas.run further down.
            if (!before.contains(thread.getKey()) && stack.length > 0 && stack[0].getMethodName().equals("sleep")) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    Play(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }

    /** Paints frames, running each before every frame, until done holds; fails after limit frames. */
    void until(BooleanSupplier done, int limit, String what, Runnable each) {
        // done is checked before each frame, so nothing is painted if it already holds. The
        // failure comes on reaching limit, after exactly limit frames have been painted.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == limit) {
                throw new AssertionError(what + " not reached in " + limit + " frames");
            }
            each.run();
            frames(1);
        }
    }

    void until(BooleanSupplier done, int limit, String what) {
        until(done, limit, what, () -> { });
    }

    /** Paints frames until the scene is current, failing after limit frames. */
    void until(GameScene scene, int limit) {
        until(() -> canvas.scene == scene, limit, "scene");
    }

    void press(int key) {
        canvas.keyPressed(key);
        // Press and release are sent with no frame between them, so a key counts as a single
        // press.
        canvas.keyReleased(key);
    }

    /** Through the splash and the loading bar to the menu's tab strip. */
    Play toMenu() {
        // 61 frames cover the splash, and the loading bar then gets up to 20 frames to bring up
        // the menu.
        frames(61);
        until(canvas.menuScene, 20);
        return this;
    }

    /** From the menu to a playing stage; stages after the first are set as a cleared stage sets them. */
    Play toStage(int stage) {
        toMenu();
        press(SELECT);
        press(SOFT_RIGHT);
        // The stage is set after the start press and before loading ends, so the loading bar loads
        // the chosen stage.
        canvas.levelScene.stage = stage;
        until(canvas.levelScene, 40);
        return this;
    }

    /** Paints frames, paging through the opening dialog with select, until the player has control. */
    Play playable() {
        GameScreen level = canvas.levelScene;
        // Control means the opening fall is over, no dialog is open, and a dialog section has been
        // reached. Select is pressed only while dialogPhase is 1, when a page waits for it.
        until(() -> !level.introFalling && !level.dialogActive && level.dialogSection != 0, 3000, "control", () -> {
            if (level.dialogActive && level.dialogPhase == 1) {
                press(SELECT);
            }
        });
        return this;
    }
}
