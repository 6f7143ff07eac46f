/*
 * Tests GameCanvas on its own rather than through a stage. The MIDlet start runs through the
 * splash and loading bar to the menu. keyPressed maps raw key codes to the codes a scene receives.
 * Two text wrappers break on measured width and on '^'. The other tests cover the byte-grid loader
 * and the sprite cycle. Most tests build a canvas through Play and call the method under test
 * directly. The grid test first writes its input into a class path resource.
 */
package gameengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class GameCanvasTest {

    /** The MIDlet starts, the splash runs, and the loading bar brings up the menu's tab strip. */
    @Test
    public void startShowsSplashThenLoadsMenu() {
        // This uses the canvas the MIDlet put on screen rather than a new one, so that it is the
        // one the Display reports as current.
        Play play = new Play(Play.midlet().canvas);
        assertSame(play.canvas, javax.microedition.lcdui.Display.getDisplay(Play.midlet()).getCurrent());
        // canvas.state stays 0 through the splash, so frames are painted until it changes.
        while (play.canvas.state == 0) {
            play.frames(1);
        }
        // The splash lasts 61 ticks, which is why Play.toMenu paints 61 frames before waiting for
        // the menu.
        assertEquals(61, play.canvas.splashTicks);
        assertSame(play.canvas.loadScene, play.canvas.scene);
        play.until(play.canvas.menuScene, 10);
        assertEquals(0, play.canvas.menuScene.state);
        assertEquals(InfoScreen.START_TAB, play.canvas.menuScene.tabIndex);
    }

    /** keyPressed folds the V300's codes and the digits into the game's actions; others pass through. */
    @Test
    public void keysFoldIntoActions() {
        final int[] got = new int[1];
        GameCanvas canvas = new Play().canvas;
        // State -1 lets key codes reach the stub scene. At state 0, as the end of this test shows,
        // they do not.
        canvas.state = -1;
        canvas.scene = new GameScene() {
            public void enter() {}
            public void exit() {}
            public void onKeyPressed(int key) { got[0] = key; }
            public void onKeyReleased(int key) {}
            public void render() {}
        };
        // Each pair is a raw code and the code the scene must receive. The digits 53, 56, 54, 52
        // and 50 arrive as the same codes as -20, -6, -5, -2 and -1. The codes 55 and 42 pass
        // through unchanged.
        int[][] folds = {{-22, -6}, {-21, -7}, {-20, -5}, {53, -5}, {-6, -2}, {56, -2}, {-5, -4}, {54, -4},
                {-2, -3}, {52, -3}, {-1, -1}, {50, -1}, {55, 55}, {42, 42}};
        for (int[] fold : folds) {
            canvas.keyPressed(fold[0]);
            assertEquals("key " + fold[0], fold[1], got[0]);
        }
        canvas.state = 0;
        canvas.keyPressed(-22);
        // The last pair left got[0] at 42, so still reading 42 after pressing -22 shows the key
        // never reached the scene while state is 0.
        assertEquals(42, got[0]);
    }

    /** A line breaks after the character that overflows it; joined, the lines give back the text. */
    @Test
    public void wrapTextBreaksAfterOverflow() {
        GameCanvas canvas = new Play().canvas;
        String text = "动作过关游戏。玩家需要操作主角在游戏版面内消灭敌人";
        String[] lines = canvas.wrapText(text, 60);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            joined.append(lines[i]);
            if (i < lines.length - 1) {
                String line = lines[i];
                // Every line but the last overflows 60 px only by its last character. Its width is
                // over 60, and dropping that character brings it within 60.
                assertTrue(canvas.smallFont.stringWidth(line) > 60);
                assertTrue(canvas.smallFont.stringWidth(line.substring(0, line.length() - 1)) <= 60);
            }
        }
        assertEquals(text, joined.toString());
        // Empty text gives one empty line rather than no lines.
        assertArrayEquals(new String[] {""}, canvas.wrapText("", 60));
    }

    /** '^' ends a block and is dropped; a trailing '^' leaves an empty last block. */
    @Test
    public void wrapTextWithBreaksSplitsBlocks() {
        GameCanvas canvas = new Play().canvas;
        // The two characters before the first '^' fit in one line. The fourteen after it wrap into
        // several lines. The trailing '^' ends a third, empty block.
        String[][] blocks = canvas.wrapTextWithBreaks("甲乙^丙丁戊己庚辛壬癸甲乙丙丁戊己^", 40);
        assertEquals(3, blocks.length);
        assertArrayEquals(new String[] {"甲乙"}, blocks[0]);
        assertTrue(blocks[1].length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < blocks[1].length; i++) {
            joined.append(blocks[1][i]);
        }
        assertEquals("丙丁戊己庚辛壬癸甲乙丙丁戊己", joined.toString());
        assertArrayEquals(new String[] {""}, blocks[2]);
    }

    /** A grid is rows by cols signed bytes after its four-byte header; a short file leaves zeros. */
    @Test
    public void loadByteGridReadsHeaderSizes() throws IOException {
        GameCanvas canvas = new Play().canvas;
        // Bytes 1 and 2 of the header give 2 rows and 3 columns, and the six bytes after the
        // header fill the rows in order. In the short case below, a 2 by 2 grid gets one byte, and
        // the other three cells stay 0.
        byte[][] grid = canvas.loadByteGrid(resource("grid", new byte[] {9, 2, 3, 9, -1, 0, 5, 7, -1, 16}));
        assertArrayEquals(new byte[][] {{-1, 0, 5}, {7, -1, 16}}, grid);
        grid = canvas.loadByteGrid(resource("short", new byte[] {9, 2, 2, 9, 4}));
        assertArrayEquals(new byte[][] {{4, 0}, {0, 0}}, grid);
    }

    /** nextSprite cycles through the sprites loaded since the last release, never past them. */
    @Test
    public void nextSpriteCyclesOverLoadedSprites() {
        GameCanvas canvas = new Play().canvas;
        // Releasing first empties the loaded list, so the cycle covers only the two sprites loaded
        // here, and the third call wraps back to the first.
        canvas.releaseSprites();
        ImageHolder arrows = canvas.allocSprite("/image/updown.png");
        ImageHolder strip = canvas.allocSprite("/image/menu.png");
        assertSame(arrows, canvas.nextSprite());
        assertSame(strip, canvas.nextSprite());
        assertSame(arrows, canvas.nextSprite());
    }

    /** Writes bytes to a class path resource of the test classes and returns its path. */
    private static String resource(String name, byte[] bytes) throws IOException {
        // The file goes at the root of the test classes directory, so the returned path resolves
        // as a class path resource.
        File file = new File(GameCanvasTest.class.getResource("/").getFile(), name + ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return "/" + name + ".bin";
    }
}
