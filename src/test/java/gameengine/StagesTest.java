/*
 * Plays every stage through its keys and checks by pixel colour that its enemies and boss are
 * drawn from the expected sprite sets. Other tests cover the stage 1 train pan, stage 0's wall and
 * floor rules not applying on stage 2, and where stage 3's swinging cross is drawn. paint() is the
 * common step. It pages dialogs, paints one frame into the test's own image, copies the pixels,
 * and sets flags for each known colour it finds. Tests set GameScreen fields to place the camera
 * and player directly.
 */
package gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StagesTest {
    /** Frames in boss0..3.rar (GUIDE §4). */
    private static final int[] BOSS_FRAMES = {85, 90, 99, 82};
    /** Flat colours of the placeholder art: each stage's boss, then the gunman and soldier sets. */
    private static final int[] BOSS_RGB = {0x963737, 0x6E4182, 0x32786E, 0xA0692D};
    private static final int GUNMAN_RGB = 0x8C5A3C;
    private static final int SOLDIER_RGB = 0x78783C;

    private Image screen;
    /**
     * A single buffer, reused for every frame, holding the whole 176 by 204 screen.
     */
    private final int[] pixels = new int[176 * 204];
    private Play play;
    private GameScreen level;
    private boolean bossSeen;
    private boolean enemySeen;
    /**
     * The gunman and soldier flags are never reset, so they collect over all four stages. bossSeen
     * and enemySeen are reset per stage.
     */
    private boolean gunmanSeen;
    private boolean soldierSeen;

    /**
     * Each stage, loaded through the menu and the loading bar, takes walking, jumping, attacking,
     * guarding and the three specials; its enemies come on screen drawn from their sets, and with
     * the camera moved to its boss, the boss is drawn from the boss set loaded for that stage.
     */
    @Test
    public void eachStagePlaysAndDrawsItsEnemiesAndBossFromTheirSets() {
        for (int stage = 0; stage < 4; stage++) {
            start(stage);
            assertEquals(BOSS_FRAMES[stage], play.canvas.bossSprites.frames.length);
            enemySeen = false;
            for (int round = 0; round < 4; round++) {
                // Kept alive: a death ends play in the stand-in's unpaid revive prompt.
                level.health = level.maxHealth;
                // Each round walks right, jumps, steps back, uses the '3' key, swings three times,
                // guards with down while walking right, stands up, and uses the '7' key.
                hold(Play.RIGHT, 16);
                play.press(Play.UP);
                paint(14);
                hold(Play.LEFT, 4);
                play.press('3');
                paint(16);
                for (int i = 0; i < 3; i++) {
                    play.press(Play.SELECT);
                    paint(3);
                }
                paint(8);
                play.press(Play.DOWN);
                hold(Play.RIGHT, 8);
                play.press(Play.UP);
                paint(8);
                // Power for specials 0, 0, 1 and 2.
                level.rage = 45 + 30 * round;
                play.press('7');
                paint(20);
            }
            assertTrue("stage " + stage + " shows its enemies", enemySeen);
            assertEquals(20, level.state);

            // The camera moves so that the boss stands at screen x 150, within every stage's camera
            // limits. The stage 1 boss stays hidden until it bursts in from the left, once the
            // camera is past map x 2250 and the dialog that opens there has been read. The camera's
            // limits move with it, so that no step of the heroine's pulls it back.
            level.mapOffsetX += level.boss.posX - (stage == 1 ? -110 : 150);
            // Setting both limits to the new offset pins the camera there.
            level.minCameraX = level.mapOffsetX;
            level.maxCameraX = level.mapOffsetX;
            level.mapOffsetY += level.boss.posY - 150;
            bossSeen = false;
            // The boss has up to 120 frames to appear, and the loop stops at the first frame that
            // shows its colour.
            for (int i = 0; i < 120 && !bossSeen; i++) {
                paint(1);
            }
            assertTrue("stage " + stage + " shows its boss", bossSeen);
        }
        assertTrue(gunmanSeen);
        assertTrue(soldierSeen);
    }

    /**
     * The stage 1 train pan walks the heroine to its start, with keys ignored until it ends.
     * Started as she stops walking left on the roof short of that start, it still gets there.
     */
    @Test
    public void trainPanStartedFacingLeftEndsAndGivesControlBack() {
        start(1);
        // These 300 frames let the stage play on before wave 0's enemies are cleared.
        paint(300);
        for (Enemy enemy : level.waveEnemies[0]) {
            enemy.health = 0;
        }
        paint(30);
        // Clearing wave 0 brings on wave 1 within 30 frames.
        assertEquals(1, level.wave);
        // On the roof at map (380, 18); the first pan starts at 400.
        level.mapOffsetX = 300;
        level.playerX = 80;
        level.playerY = 18 - level.mapOffsetY;
        play.press(Play.LEFT);
        assertTrue(level.trainScrolling);
        // The pan has 60 frames to finish, checked one frame at a time.
        for (int i = 0; i < 60 && level.trainScrolling; i++) {
            paint(1);
        }
        assertFalse(level.trainScrolling);
        assertTrue(level.mapOffsetX + level.playerX >= 400);
        play.press(Play.UP);
        // Once the pan has ended, up takes effect again and moves the player to state 12.
        assertEquals(12, level.playerState);
    }

    /**
     * Stage 0's climbing walls and floors act in stage 0 alone. In stage 2, a jump to the right
     * just past map x 82, where stage 0 has a wall, stays a jump; a climb down its wall at map x
     * 336 passes map y 384, where stage 0 has a floor, on to the floor tile at 408.
     */
    @Test
    public void stageZeroWallsAndFloorsActOnlyInStageZero() {
        start(2);
        play.playable();
        level.mapOffsetX = 0;
        // Camera (0, 258) with the player at screen (86, 150) puts them at map (86, 408), just
        // right of stage 0's wall at map x 82.
        level.mapOffsetY = 258;
        level.playerX = 86;
        level.playerY = 150;
        paint(2);
        play.press(Play.UP);
        play.canvas.keyPressed(Play.RIGHT);
        for (int i = 0; i < 8; i++) {
            paint(1);
            // 17 is the climbing state; the player must never enter it on stage 2 during the eight
            // frames of the jump.
            assertNotEquals("climbing at map x " + (level.playerX + level.mapOffsetX), 17, level.playerState);
        }
        play.canvas.keyReleased(Play.RIGHT);

        start(2);
        play.playable();
        level.mapOffsetX = 232;
        level.mapOffsetY = 150;
        // This puts the player at map (330, 300), facing right, already in the climbing state,
        // above the stage 0 floor at map y 384.
        level.playerX = 98;
        level.playerY = 150;
        level.facingRight = true;
        level.playerState = 17;
        level.stateTimer = 1;
        hold(Play.DOWN, 40);
        assertEquals(17, level.playerState);
        // Forty frames of down must carry the climb past map y 384 and stop it at the floor tile
        // at 408, still climbing.
        assertEquals(408, level.playerY + level.mapOffsetY);
    }

    /** Stage 3's upright swinging cross is drawn where its contact hurts, centred on its swing. */
    @Test
    public void swingingCrossIsDrawnWhereItHurts() {
        start(3);
        play.playable();
        // The upright cross hangs at map (635, 110) and swings up and down by crossOffset.
        level.mapOffsetX = 635 - 88;
        level.minCameraX = level.mapOffsetX;
        level.maxCameraX = level.mapOffsetX;
        level.playerX = 10;
        paint(1);
        // The check waits until the swing is at least 14 px from rest, so it is not made at the
        // cross's resting point.
        while (Math.abs(level.crossOffset) < 14) {
            paint(1);
        }
        // The pixel is read at column 88 and row 110 + crossOffset, and must have one of the
        // cross's two colours.
        int rgb = pixels[(110 + level.crossOffset) * 176 + 88] & 0xFFFFFF;
        assertTrue("cross at its hit box", rgb == 0xAA5050 || rgb == 0xA04646);
    }

    private void start(int stage) {
        play = new Play().toStage(stage);
        level = play.canvas.levelScene;
        // A fresh image for each stage, shared by every frame that paint() draws.
        screen = Image.createImage(176, 204);
    }

    private void hold(int key, int frames) {
        play.canvas.keyPressed(key);
        paint(frames);
        play.canvas.keyReleased(key);
    }

    /** Paints frames, reading each dialog page on, and notes which sets' colours were shown. */
    private void paint(int frames) {
        for (int f = 0; f < frames; f++) {
            // A dialog page waiting for select (phase 1) is paged on before the frame is painted.
            if (level.dialogActive && level.dialogPhase == 1) {
                play.press(Play.SELECT);
            }
            play.canvas.paint(screen.getGraphics());
            // The whole screen is copied each frame before its colours are scanned.
            screen.getRGB(pixels, 0, 176, 0, 0, 176, 204);
            for (int p : pixels) {
                p &= 0xFFFFFF;
                // Only the colour of the current stage's boss counts as the boss.
                bossSeen |= p == BOSS_RGB[level.stage];
                gunmanSeen |= p == GUNMAN_RGB;
                soldierSeen |= p == SOLDIER_RGB;
                enemySeen |= p == GUNMAN_RGB || p == SOLDIER_RGB;
            }
        }
    }
}
