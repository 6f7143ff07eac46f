/*
 * Runs a full-screen MIDP canvas that drives the whole game. A thread repaints at a fixed frame
 * delay, and paint either plays the timed splash sequence or hands the Graphics to the current
 * scene to render. After the splash, LoadScene takes over and switches scenes as images load into
 * a shared pool of 25 ImageHolders. allocSprite fills that pool in order, nextSprite walks it
 * round-robin and releaseSprites empties it. Key events are remapped to a small set of codes
 * before reaching the scene, and the raw codes also feed a key sequence that opens an info box.
 * Helpers for clipped sprites, outlined text, text wrapping, byte grids and a whole-degree sine
 * table are shared by the scenes.
 */
package gameengine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    GameMidlet midlet;
    /**
     * Fixed pool of 25 image slots shared by all scenes; allocated counts the slots filled by
     * allocSprite, and cursor is the 1-based position last returned by nextSprite.
     */
    ImageHolder[] sprites;
    GameScreen levelScene = null;
    InfoScreen menuScene = null;
    LoadScene loadScene = null;
    SpriteSet npcSprites = null;
    SpriteSet gunmanSprites = null;
    SpriteSet playerSprites = null;
    SpriteSet slashSprites = null;
    SpriteSet bossSprites = null;
    SpriteSet effectSprites = null;
    SpriteSet stabSprites = null;
    public Graphics graphics = null;
    public GameScene scene = null;
    Image splashImage;
    Image logoImage;
    /**
     * Set once in the constructor and read through GameScene's static copies, so both must be
     * assigned before any scene class is first used.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Target frame period in milliseconds for the run loop.
     */
    static int frameDelay = 110;
    boolean paused = false;
    /**
     * Starts true so that startThread launches a thread; the loop keeps running until this is set
     * true again.
     */
    boolean stopped = true;
    /**
     * Holds 0 while the splash plays, and drawSplash sets it to -1 when handing over to the
     * scenes; paint and the key handlers only test whether it is 0.
     */
    byte state;
    /**
     * Paint count since start, which drives the splash timeline.
     */
    int splashTicks;
    short allocated = 0;
    short cursor = 0;
    public Font smallFont;
    private Random random = new Random();
    /**
     * comboStep is how many keys of the info sequence have matched so far; comboTimer is set to 50
     * on each match and must be positive for the next step to count.
     */
    int comboStep;
    int comboTimer;
    boolean showInfo;
    /**
     * Filled by initSinTable with the sine of each whole degree times 1024; halfCircle and
     * quarterCircle become 180 and 90 there.
     */
    public static short[] sinTable = null;
    public static int fullCircle = 360;
    public static int halfCircle = 0;
    public static int quarterCircle = 0;
    /**
     * horizontal is the direction value that drawStripes treats as horizontal; stripSize is the
     * thickness in pixels of each stripe.
     */
    byte horizontal = 0;
    byte stripSize = 1;

    /**
     * Order matters here. The screen sizes are stored before the first GameScene subclass is
     * created, because GameScene copies them into its own statics when its class initializes. The
     * sprite pool exists before the scenes that load into it, and the thread starts last, after
     * every field it paints from is set. A failed splash or logo load is printed and leaves that
     * image null.
     */
    protected GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        screenWidth = computeWidth();
        screenHeight = computeHeight();
        setFullScreenMode(true);
        this.sprites = new ImageHolder[25];
        for (int i = this.sprites.length - 1; i >= 0; i--) {
            this.sprites[i] = new ImageHolder();
        }
        try {
            this.splashImage = Image.createImage("/image/sp.png");
            this.logoImage = Image.createImage("/image/mojalogo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadFonts();
        this.levelScene = new GameScreen(this);
        this.menuScene = new InfoScreen(this);
        this.loadScene = new LoadScene(this);
        this.npcSprites = new SpriteSet(this);
        this.gunmanSprites = new SpriteSet(this);
        this.playerSprites = new SpriteSet(this);
        this.slashSprites = new SpriteSet(this);
        this.bossSprites = new SpriteSet(this);
        this.effectSprites = new SpriteSet(this);
        this.stabSprites = new SpriteSet(this);
        initSinTable();
        this.state = 0;
        this.splashTicks = 0;
        resetCombo();
        startThread();
    }

    /**
     * Clearing stopped before the start means a later call finds it false and starts nothing.
     */
    private void startThread() {
        if (this.stopped) {
            this.stopped = false;
            new Thread(this).start();
        }
    }

    /**
     * Each pass paints synchronously through serviceRepaints, then sleeps for the rest of
     * frameDelay. A 40 ms frame sleeps 70 ms, and a frame taking 110 ms or more does not sleep. An
     * interrupt returns without calling notifyDestroyed, while ending the loop by setting stopped
     * does call it.
     */
    public final void run() {
        while (!this.stopped) {
            try {
                long t = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long sleepTime = frameDelay - (System.currentTimeMillis() - t);
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException ignore) {
                return;
            }
        }
        this.midlet.notifyDestroyed();
    }

    /**
     * Both operands are constant literals, so the test is false and the width is 176.
     */
    private static int computeWidth() {
        if ("V300".equals("S40")) {
            return 128;
        }
        return 176;
    }

    /**
     * The first comparison is between equal literals, so 204 is returned.
     */
    private int computeHeight() {
        if ("V300".equals("V300")) {
            return 204;
        }
        if ("V300".equals("K700")) {
            return 220;
        }
        if ("V300".equals("S60")) {
            return 208;
        }
        if ("V300".equals("S40")) {
            return 128;
        }
        return getHeight();
    }

    /**
     * Only the small system font is stored; it is the font that the text wrapping and the load
     * screen measure with.
     */
    private void loadFonts() {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Shows the clipW by clipH region of the image that starts at (windowX, windowY), placed at
     * (clipX, clipY). The image is drawn shifted so that its window corner lands on the clip
     * corner; with 20-pixel frames side by side, windowX 40 shows the third frame. The clip is
     * reset to the full screen afterwards, and nothing is drawn outside paint, when graphics is
     * null.
     */
    public final void drawSpriteClip(ImageHolder img, int clipX, int clipY, int clipW, int clipH, int windowX, int windowY) {
        if (img.image != null && this.graphics != null) {
            this.graphics.setClip(clipX, clipY, clipW, clipH);
            this.graphics.drawImage(img.image, clipX - windowX, clipY - windowY, Graphics.TOP | Graphics.LEFT);
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws only during paint, when graphics is set, and only if the holder has an image loaded.
     */
    public final void drawSprite(ImageHolder img, int x, int y, int anchor) {
        if (img.image != null && this.graphics != null) {
            this.graphics.drawImage(img.image, x, y, anchor);
        }
    }

    /**
     * The vertical neighbours use shadowColor and the horizontal ones sideColor. The main text is
     * drawn last so it stays on top.
     */
    public final void drawOutlinedText(String text, int x, int y, int color, int shadowColor, int sideColor, int anchor) {
        this.graphics.setColor(shadowColor);
        this.graphics.drawString(text, x, y + 1, anchor);
        this.graphics.drawString(text, x, y - 1, anchor);
        this.graphics.setColor(sideColor);
        this.graphics.drawString(text, x - 1, y, anchor);
        this.graphics.drawString(text, x + 1, y, anchor);
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Reads a 4-byte header (an ignored byte, rows, columns, an ignored byte), then rows times
     * columns bytes in row order. Both sizes come from signed bytes, so each is at most 127. An
     * IOException before the grid is allocated returns null; after that, the partly filled grid is
     * returned.
     */
    public final byte[][] loadByteGrid(String path) {
        int rows = 0;
        int cols = 0;
        byte[][] map = null;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            in.readByte();
            rows = in.readByte();
            cols = in.readByte();
            in.readByte();
            map = new byte[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    map[i][j] = in.readByte();
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return map;
    }

    /**
     * Breaks text by width, character by character, with no regard for words. After each character
     * is appended, the current line is measured; if it is wider than maxWidth and more text
     * follows, a new line starts. The overflowing character stays on the earlier line, so a line
     * can exceed maxWidth by one character. Line capacity is total width over maxWidth plus 5, so
     * a 300-pixel text at maxWidth 100 gets 8 buffers. An empty string yields one empty line.
     */
    public final String[] wrapText(String src, int maxWidth) {
        int lineCount = 0;
        StringBuffer textBuf = new StringBuffer(src);
        StringBuffer[] lines = new StringBuffer[((this.smallFont.stringWidth(src.toString()) / maxWidth) + 5)];
        lines[0] = new StringBuffer();
        int len = src.length();
        for (int i = 0; i < len; i++) {
            char c = textBuf.charAt(i);
            lines[lineCount].append(c);
            if (this.smallFont.stringWidth(lines[lineCount].toString()) > maxWidth && i < len - 1) {
                lineCount++;
                lines[lineCount] = new StringBuffer();
            }
        }
        String[] out = new String[(lineCount + 1)];
        for (int i = 0; i < lineCount + 1; i++) {
            out[i] = lines[i].toString();
        }
        return out;
    }

    // '^' starts a new block; each block is wrapped to maxWidth
    public final String[][] wrapTextWithBreaks(String src, int maxWidth) {
        int blockCount = 0;
        int blockIndex = 0;
        // Allows up to 40 blocks, each with room for as many lines as wrapText would allow for the
        // whole string; blockSizes[b] counts the closed lines of block b.
        int blockLen = 40;
        int[] blockSizes = new int[40];
        StringBuffer contentBuf = new StringBuffer(src);
        StringBuffer[][] blocks = new StringBuffer[blockLen][(this.smallFont.stringWidth(src.toString()) / maxWidth) + 5];
        blockSizes[0] = 0;
        blocks[0][0] = new StringBuffer();
        int len = src.length();
        for (int cursor = 0; cursor < len; cursor++) {
            char c = contentBuf.charAt(cursor);
            // The caret itself is never stored, but the width check below still runs for it.
            if (c != '^') {
                blocks[blockIndex][blockSizes[blockIndex]].append(c);
            }
            if (this.smallFont.stringWidth(blocks[blockIndex][blockSizes[blockIndex]].toString()) > maxWidth && cursor < len - 1) {
                blockSizes[blockIndex] = blockSizes[blockIndex] + 1;
                blocks[blockIndex][blockSizes[blockIndex]] = new StringBuffer();
            }
            // A break closes the current line by counting it, then opens the first line of the
            // next block.
            if (c == '^') {
                blockSizes[blockIndex] = blockSizes[blockIndex] + 1;
                blockIndex++;
                blockSizes[blockIndex] = 0;
                blocks[blockIndex][blockSizes[blockIndex]] = new StringBuffer();
            }
        }
        // The last open line is counted here, so "ab^cd" becomes {{"ab"},{"cd"}}, and a trailing
        // caret leaves a final block that holds one empty line.
        blockSizes[blockIndex] = blockSizes[blockIndex] + 1;
        blockCount = blockIndex + 1;
        String[][] result = new String[blockCount][];
        for (int i = 0; i < blockCount; i++) {
            result[i] = new String[blockSizes[i]];
            for (int j = 0; j < blockSizes[i]; j++) {
                result[i][j] = blocks[i][j].toString();
            }
        }
        return result;
    }

    /**
     * Takes the absolute value of a random int and reduces it modulo n; a draw of -10 with n of 4
     * gives 2. n must not be 0.
     */
    public final int nextRandom(int n) {
        int r = Math.abs(this.random.nextInt());
        return r % n;
    }

    /**
     * Empties every slot and resets both counters, so the next allocSprite fills slot 0 again; the
     * gc call asks the VM to reclaim the dropped images.
     */
    protected final void releaseSprites() {
        for (int i = this.sprites.length - 1; i >= 0; i--) {
            this.sprites[i].clear();
        }
        this.allocated = 0;
        this.cursor = 0;
        System.gc();
    }

    /**
     * Loads into the next free slot and returns it. Slots fill in order and only releaseSprites
     * frees them, so at most 25 loads may happen between releases.
     */
    protected final ImageHolder allocSprite(String path) {
        this.sprites[this.allocated].loadImage(path);
        this.allocated++;
        return this.sprites[this.allocated - 1];
    }

    /**
     * Cycles through the filled slots: with 3 allocated, successive calls return slots 0, 1, 2, 0.
     * With none allocated it still returns slot 0.
     */
    protected final ImageHolder nextSprite() {
        this.cursor++;
        if (this.cursor > this.allocated) {
            this.cursor = 1;
        }
        return this.sprites[this.cursor - 1];
    }

    /**
     * Acts only if hideNotify ran first. It repeats the same move of the level scene from state 20
     * to 21, recording the old state in prevState, then clears paused.
     */
    protected final void showNotify() {
        if (this.paused) {
            if (this.scene != null && this.scene.equals(this.levelScene) && this.levelScene.state == 20) {
                this.levelScene.prevState = this.levelScene.state;
                this.levelScene.state = 21;
            }
            this.paused = false;
        }
    }

    /**
     * When the canvas is hidden while the level scene is in state 20, that scene moves to state 21
     * with the old state saved in prevState; any other scene or state is left alone.
     */
    protected final void hideNotify() {
        if (this.scene != null && this.scene.equals(this.levelScene) && this.levelScene.state == 20) {
            this.levelScene.prevState = this.levelScene.state;
            this.levelScene.state = 21;
        }
        this.paused = true;
    }

    /**
     * Timeline by paint count, at about 110 ms per paint. Ticks 1 to 8 and tick 60 show only the
     * background fill, ticks 9 to 30 the centred splash image, 31 to 45 the logo revealed by
     * drawStripes, and 46 to 59 the plain logo. On tick 61 state leaves 0, the load scene starts
     * the move to the menu with no source scene, and both images are dropped.
     */
    private void drawSplash(Graphics g) {
        this.splashTicks++;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.splashTicks > 8 && this.splashTicks <= 30) {
            g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.splashTicks <= 30 || this.splashTicks >= 60) {
            if (this.splashTicks > 60) {
                this.state = -1;
                this.loadScene.enter();
                this.loadScene.startTransition(null, this.menuScene);
                if (this.splashImage != null) {
                    this.splashImage = null;
                }
                if (this.logoImage != null) {
                    this.logoImage = null;
                }
            }
        } else if (this.splashTicks <= 45) {
            // sub runs from 1 to 15 over these 15 ticks, so the stripes widen to the full logo
            // while their wobble dies out.
            drawStripes(g, this.splashTicks - 30, 15, 0, this.logoImage, (screenWidth - this.logoImage.getWidth()) / 2, (screenHeight - this.logoImage.getHeight()) / 2, 3);
        } else {
            g.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws a 140 by 40 box centred on screen with two text lines; on a 176-wide screen its left
     * edge is at 18.
     */
    private void drawInfo() {
        if (this.showInfo) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect((screenWidth - 140) / 2, (screenHeight - 40) / 2, 140, 40);
            this.graphics.setColor(16711680);
            this.graphics.drawString("Acme Information", ((screenWidth - 140) / 2) + 5, ((screenHeight - 40) / 2) + 2, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("TEL:+10005550100", ((screenWidth - 140) / 2) + 5, ((screenHeight - 40) / 2) + 22, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * graphics is set only while the scene renders and the info box draws, and it stays null
     * during the splash. Helpers called at other times draw nothing, or fail if they lack a null
     * check.
     */
    protected final void paint(Graphics g) {
        if (this.state == 0) {
            drawSplash(g);
            return;
        }
        this.graphics = g;
        this.scene.graphics = g;
        this.scene.render();
        drawInfo();
        this.graphics = null;
        this.scene.graphics = null;
    }

    /**
     * Keys are ignored during the splash. While the info box shows, a key only closes it and is
     * not passed to the scene, but checkInfoCombo still sees it.
     */
    protected final void keyPressed(int keyCode) {
        if (this.state != 0) {
            if (this.showInfo) {
                resetCombo();
            } else {
                this.scene.onKeyPressed(mapKey(keyCode));
            }
            checkInfoCombo(keyCode);
        }
    }

    /**
     * Releases also go through mapKey, but only after the splash.
     */
    protected final void keyReleased(int keyCode) {
        if (this.state != 0) {
            this.scene.onKeyReleased(mapKey(keyCode));
        }
    }

    private void resetCombo() {
        this.comboStep = 0;
        this.comboTimer = 0;
        this.showInfo = false;
    }

    // Key sequence that opens the info box; any wrong key resets it
    private void checkInfoCombo(int keyCode) {
        // Matching uses the raw key code, not mapKey's result. Each of the eight steps accepts
        // only the codes listed for that position, and the final key sets showInfo while leaving
        // comboStep at 7.
        if (keyCode == Canvas.KEY_STAR && this.comboStep == 0) {
            this.comboStep = 0 + 1;
            this.comboTimer = 50;
        } else if ((keyCode == 6 || keyCode == -6 || keyCode == -2) && this.comboStep == 1 && this.comboTimer > 0) {
            this.comboStep++;
            this.comboTimer = 50;
        } else if (keyCode == Canvas.KEY_NUM9 && this.comboStep == 2 && this.comboTimer > 0) {
            this.comboStep++;
            this.comboTimer = 50;
        } else if ((keyCode == 2 || keyCode == -2 || keyCode == -3) && this.comboStep == 3 && this.comboTimer > 0) {
            this.comboStep++;
            this.comboTimer = 50;
        } else if (keyCode == Canvas.KEY_NUM4 && this.comboStep == 4 && this.comboTimer > 0) {
            this.comboStep++;
            this.comboTimer = 50;
        } else if ((keyCode == 1 || keyCode == -1) && this.comboStep == 5 && this.comboTimer > 0) {
            this.comboStep++;
            this.comboTimer = 50;
        } else if (keyCode == Canvas.KEY_NUM2 && this.comboStep == 6 && this.comboTimer > 0) {
            this.comboStep++;
            this.comboTimer = 50;
        } else if (keyCode != Canvas.KEY_POUND || this.comboStep != 7 || this.comboTimer <= 0) {
            resetCombo();
        } else {
            this.showInfo = true;
        }
    }

    /**
     * Folds several raw codes onto one value each, so scenes see a single code per group; for
     * example 6, -6 and KEY_NUM8 all become -2. Codes not listed pass through unchanged.
     */
    private static int mapKey(int code) {
        switch (code) {
            case -22:
            case 22:
                return -6;
            case -21:
            case 21:
                return -7;
            case -20:
            case 20:
            case Canvas.KEY_NUM5:
                return -5;
            case -6:
            case 6:
            case Canvas.KEY_NUM8:
                return -2;
            case -5:
            case 5:
            case Canvas.KEY_NUM6:
                return -4;
            case -2:
            case 2:
            case Canvas.KEY_NUM4:
                return -3;
            case -1:
            case 1:
            case Canvas.KEY_NUM2:
                return -1;
            case Canvas.KEY_POUND:
                return Canvas.KEY_POUND;
            case Canvas.KEY_STAR:
                return Canvas.KEY_STAR;
            default:
                return code;
        }
    }

    // Fixed-point sine table (scaled by 1024), one entry per degree
    private static void initSinTable() {
        halfCircle = fullCircle >> 1;
        quarterCircle = halfCircle >> 1;
        sinTable = new short[fullCircle];
        // step works out to 57. c tracks the sine and s the cosine, both scaled by step*1024. Each
        // pass stores c/step, then updates s and c from each other in a step-by-step rotation.
        // Entry 0 is 0; c then becomes 58368/57 = 1024, so entry 1 is 1024/57 = 17.
        int step = ((fullCircle * 10000) / 2) / 31415;
        int s = step * 1024;
        int c = 0;
        for (int i = 0; i < fullCircle; i++) {
            int qs = c / step;
            sinTable[i] = (short) qs;
            s -= qs;
            c += s / step;
        }
        // The rounding that the recurrence has built up is overwritten at 180 and 270 with the
        // exact values 0 and -1024.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Looks up whole degrees through angle % 360, so 400 reads entry 40; the angle must not be
     * negative, because % keeps the sign.
     */
    private static short sin(int angle) {
        return sinTable[angle % 360];
    }

    /**
     * Reveals an image in stripes that are clipped to a width growing with sub/len and shifted
     * sideways by a sine wave whose amplitude shrinks as sub nears len. For each stripe the clip
     * is centred on the image and offset by dPos, and the whole image is drawn offset by the same
     * dPos. The phase starts at sub*360/len and advances so that the stripes span wavesCount full
     * waves. Any other direction swaps width and height and lays the stripes out as columns.
     * Example: a 100-pixel-wide logo at sub 5 of 15 shows 33 pixels per stripe with offsets of up
     * to 16.
     */
    private void drawStripes(Graphics g, int sub, int len, int direction, Image image, int x, int y, int wavesCount) {
        int w;
        int h;
        if (direction == this.horizontal) {
            w = image.getWidth();
            h = image.getHeight();
        } else {
            w = image.getHeight();
            h = image.getWidth();
        }
        int lineWidth = h;
        int amp2 = w / 2;
        int lineNum = lineWidth / this.stripSize;
        int subWidth = (sub * w) / len;
        int pos = (((len - sub) * w) / len) / 4;
        int pos2 = (sub * 360) / len;
        int step = (360 * wavesCount) / lineNum;
        for (int i = 0; i < lineNum; i++) {
            int dPos = (pos * sin(pos2)) >> 10;
            if (direction == this.horizontal) {
                g.setClip((amp2 + x) - (subWidth / 2) + dPos, y + (this.stripSize * i), subWidth, this.stripSize);
                g.drawImage(image, x + dPos, y, 0);
            } else {
                g.setClip(x + (this.stripSize * i), (y + amp2) - (subWidth / 2) + dPos, this.stripSize, subWidth);
                g.drawImage(image, x, y + dPos, 0);
            }
            pos2 += step;
        }
    }

}
