package gameengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameCanvasTest {

    /** The MIDlet starts, the splash runs, and the loading bar brings up the menu's tab strip. */
    @Test
    public void startShowsSplashThenLoadsMenu() {
        Play play = new Play(Play.midlet().canvas);
        assertSame(play.canvas, javax.microedition.lcdui.Display.getDisplay(Play.midlet()).getCurrent());
        while (play.canvas.state == 0) {
            play.frames(1);
        }
        assertEquals(61, play.canvas.splashTicks);
        assertSame(play.canvas.loadScene, play.canvas.scene);
        play.until(play.canvas.menuScene, 10);
        assertEquals(0, play.canvas.menuScene.state);
        assertEquals(InfoScreen.UP_DOWN_TAB, play.canvas.menuScene.tabIndex);
    }
}
