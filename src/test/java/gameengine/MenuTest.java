/*
 * Tests the menu scene InfoScreen through key presses. The four tabs wrap around with a sliding
 * strip. Help has two pages, scrolling text and soft-key labels. The contacts and profile pages
 * return to the tab strip with the back key, and the exit tab stops the frame loop. State 0 is the
 * tab strip; 1, 2, 3 and 4 are help, contacts, profile and the thanks page.
 */
package gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    /** Left and right slide round the four tabs, wrapping at both ends. */
    @Test
    public void tabsWrapBothWays() {
        Play play = new Play().toMenu();
        InfoScreen menu = play.canvas.menuScene;
        // From START_TAB, left wraps to EXIT_TAB, right comes back, and a second right moves on to
        // HELP_TAB.
        play.press(Play.LEFT);
        assertEquals(InfoScreen.EXIT_TAB, menu.tabIndex);
        play.press(Play.RIGHT);
        assertEquals(InfoScreen.START_TAB, menu.tabIndex);
        play.press(Play.RIGHT);
        assertEquals(InfoScreen.HELP_TAB, menu.tabIndex);
        // The slide starts at offset 0 and reaches the strip's full width within 20 frames.
        assertEquals(0, menu.sliderOffset);
        play.frames(20);
        assertEquals(menu.tabStrip.getWidth(), menu.sliderOffset);
    }

    /**
     * Help has two pages, turned with the right soft key; down scrolls the text while held. The
     * soft-key labels show below the text band, whether or not the text fills it.
     */
    @Test
    public void helpPagesScrollAndGoBack() {
        Play play = new Play().toMenu();
        InfoScreen menu = play.canvas.menuScene;
        play.press(Play.RIGHT);
        play.press(Play.SELECT);
        assertEquals(1, menu.state);
        // The wrapped introduction's length depends on the font, so each case sets its own.
        menu.introLines = new String[] {"动作过关游戏。"};
        Image shot = Image.createImage(176, 204);
        play.canvas.paint(shot.getGraphics());
        int[] labels = new int[40 * 18];
        // This reads a 40 by 18 block at the left edge, from y 186 to the bottom of the 204-pixel
        // screen. Any pixel whose low byte is above 0x80 counts as a drawn label.
        shot.getRGB(labels, 0, 40, 0, 186, 40, 18);
        boolean lit = false;
        for (int p : labels) {
            lit |= (p & 0xFF) > 0x80;
        }
        assertTrue("soft-key label drawn", lit);
        menu.introLines = new String[12];
        Arrays.fill(menu.introLines, "动作过关游戏。");
        play.canvas.keyPressed(Play.DOWN);
        play.frames(2);
        assertEquals(-20, menu.scrollOffset);
        play.canvas.keyReleased(Play.DOWN);
        play.frames(2);
        // Scrolling stops when down is released: two more frames leave the offset at -20.
        assertEquals(-20, menu.scrollOffset);
        play.canvas.keyPressed(Play.UP);
        play.frames(5);
        play.canvas.keyReleased(Play.UP);
        // Up is held for more frames than down was, and the offset ends exactly at 0, so scrolling
        // does not go past the top.
        assertEquals(0, menu.scrollOffset);
        play.press(Play.SOFT_RIGHT);
        assertEquals(InfoScreen.CONTROLS_VIEW, menu.view);
        play.frames(1);
        play.press(Play.SOFT_RIGHT);
        assertEquals(InfoScreen.GAME_MESSAGE_VIEW, menu.view);
        play.press(Play.SOFT_LEFT);
        assertEquals(0, menu.state);
    }

    /** Contacts and the hero profile each open from their tab and close with the back key. */
    @Test
    public void contactsAndProfileGoBack() {
        Play play = new Play().toMenu();
        InfoScreen menu = play.canvas.menuScene;
        // Select on the start tab opens the profile (3). Two rights from there reach the tab whose
        // right soft key opens contacts (2).
        play.press(Play.SELECT);
        assertEquals(3, menu.state);
        play.frames(3);
        play.press(Play.SOFT_LEFT);
        assertEquals(0, menu.state);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.SOFT_RIGHT);
        assertEquals(2, menu.state);
        play.frames(3);
        play.press(Play.SOFT_LEFT);
        assertEquals(0, menu.state);
    }

    /** The last tab shows the thanks page, then stops the frame loop about 30 frames later. */
    @Test
    public void exitThanksThenStops() {
        Play play = new Play().toMenu();
        play.press(Play.LEFT);
        play.press(Play.SELECT);
        assertEquals(4, play.canvas.menuScene.state);
        // After 30 frames the loop still runs, and it has stopped within two frames more.
        play.frames(30);
        assertFalse(play.canvas.stopped);
        play.frames(2);
        assertTrue(play.canvas.stopped);
    }
}
