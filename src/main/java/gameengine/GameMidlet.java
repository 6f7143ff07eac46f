/*
 * MIDlet entry point that creates the game canvas on the first start, reuses it on later starts
 * and shows it on the display.
 */
package gameengine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public GameCanvas canvas;

    protected void pauseApp() {
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas = null;
    }
}
