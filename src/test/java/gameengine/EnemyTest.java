/*
 * Tests the regular enemies on stage 0 through GameScreen. Waves spawn from the stage0Enemies
 * table and clear their area when all their enemies die. The next wave arrives only once the
 * player reaches the next area. Enemy hits hurt the player, with and without a guard, and the
 * player's swings hurt enemies and chain into the combo. fight() brings the stage to a standing
 * player. The tests then place enemies or the player by setting posX fields, and paint frames
 * through the shared Play.
 */
package gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemies as GameScreen creates and drives them, on stage 0. */
public class EnemyTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own Play with a
     * fresh canvas.
     */
    private final Play play = new Play();

    /** Stage 0 past the intro fall and the first dialog, the player idle on the ground. */
    private GameScreen fight() {
        play.toStage(0).playable();
        assertEquals(0, play.canvas.levelScene.playerState);
        return play.canvas.levelScene;
    }

    /** Paints frames until the player's health drops, failing after 300. */
    private void untilHurt(GameScreen g) {
        // Any change in health counts as a hit. The value is captured once, before the frames
        // start.
        int health = g.health;
        play.until(() -> g.health != health, 300, "a hit");
    }

    /**
     * Each table row holds map x, map y and kind. An enemy's screen position is its map position
     * minus the camera offset, so a row at map x 300 with mapOffsetX 0 must give posX 300.
     */
    private static void assertAtTable(GameScreen g, int wave) {
        for (int j = 0; j < g.stage0Enemies[wave].length; j++) {
            Enemy e = g.waveEnemies[wave][j];
            short[] row = g.stage0Enemies[wave][j];
            assertTrue(e.active);
            assertEquals(row[2], e.kind);
            assertEquals(row[0] - g.mapOffsetX, e.posX);
            assertEquals(row[1] - g.mapOffsetY, e.posY);
        }
    }

    /**
     * Wave 0 stands at its table's map positions (screen = map - mapOffset); its enemies' deaths clear area 0,
     * and wave 1 comes, at its own table positions, once the player reaches area 1.
     */
    @Test
    public void waveSpawnsAtItsTablePositionsAndIsClearedWhenItsEnemiesDie() {
        GameScreen g = fight();
        assertEquals(0, g.wave);
        assertAtTable(g, 0);
        assertFalse(g.areaCleared[0]);

        for (Enemy e : g.waveEnemies[0]) {
            // Health is set to 0 and the killing is left to the level's own frames.
            e.health = 0;
        }
        // Twelve frames give each enemy time to reach its death state 10 and drop out of the
        // active set.
        play.frames(12);
        for (Enemy e : g.waveEnemies[0]) {
            assertEquals(10, e.state);
            assertFalse(e.active);
        }
        assertTrue(g.areaCleared[0]);
        assertEquals(0, g.wave); // the next wave waits for the player to reach the next area

        // The player walks right until the camera scrolls, then settles on floor 1 (map y 530): guard, stand up.
        play.canvas.keyPressed(Play.RIGHT);
        play.frames(30);
        play.canvas.keyReleased(Play.RIGHT);
        assertTrue(g.mapOffsetX > 0);
        // Converts map y 530 to a screen y, so the player stands on floor 1 whatever the vertical
        // camera offset is.
        g.playerY = 530 - g.mapOffsetY;
        play.press(Play.DOWN);
        play.press(Play.UP);
        // The area is checked straight after the stand-up, before any frame is painted, and wave 1
        // appears one frame later.
        assertEquals(1, g.area);
        play.frames(1);
        assertEquals(1, g.wave);
        // Once wave 1 spawns, the array for wave 0 is gone.
        assertNull(g.waveEnemies[0]);
        assertAtTable(g, 1);
        play.frames(5); // an idle enemy off screen keeps its map position from tick to tick
        // Enemy 3 of wave 1 is the one off screen. State 18 is its idle state, and its position
        // must still match its table row after five frames.
        Enemy far = g.waveEnemies[1][3];
        assertEquals(18, far.state);
        assertEquals(g.stage0Enemies[1][3][0] - g.mapOffsetX, far.posX);
        assertEquals(g.stage0Enemies[1][3][1] - g.mapOffsetY, far.posY);
    }

    /**
     * A shotgunner in reach hits the player (2 health, hit state 5); a guarding player takes the guarded hit
     * (2 health, state 20) and keeps guarding. The enemy is pinned at wave 0's left bound (map x 30) so that
     * it cannot back out of reach, and the player stands 25 px to its right.
     */
    @Test
    public void enemyInReachHurtsThePlayerAndAGuardTakesTheGuardedHit() {
        GameScreen g = fight();
        Enemy e = g.waveEnemies[0][0];
        e.posX = 30;
        g.playerX = 55;
        untilHurt(g);
        // A hit without a guard costs 2: health goes from 80 to 78, and then from 78 to 76 under
        // the guard below.
        assertEquals(78, g.health);
        assertEquals(5, g.playerState);

        // Three frames end the hit state 5 and return the player to idle (0) before the guard is
        // raised.
        play.frames(3); // the hit state ends
        assertEquals(0, g.playerState);
        // The player is put back at 55 before guarding, so the second hit comes from the same
        // distance as the first.
        g.playerX = 55;
        play.press(Play.DOWN);
        assertTrue(g.blocking);
        untilHurt(g);
        assertEquals(76, g.health);
        assertEquals(20, g.playerState);
        assertTrue(g.blocking);
    }

    /** Each landed swing takes 5 of the enemy's health, one hit per swing, until it dies and drops out. */
    @Test
    public void playerAttackLowersEnemyHealthUntilItDies() {
        GameScreen g = fight();
        Enemy e = g.waveEnemies[0][0];
        // 30 px to the player's right is within swing reach. Six frames let one swing run through
        // and land once.
        e.posX = g.playerX + 30;
        play.press(Play.SELECT);
        play.frames(6);
        assertEquals(e.maxHealth - 5, e.health);

        // i counts the extra swings, and the test fails at 40 if the enemy never dies. A swing is
        // pressed only from idle, so each swing hits at most once.
        for (int i = 0; e.active; i++) {
            assertTrue("enemy alive after " + i + " more swings", i < 40);
            if (g.playerState == 0) {
                play.press(Play.SELECT);
            }
            play.frames(6);
        }
        assertTrue(e.health <= 0);
        assertEquals(10, e.state);
    }

    /** A second press chains the swing into the combo only if the swing landed (Enemy sets hitConnected). */
    @Test
    public void onlyALandedSwingChainsIntoTheCombo() {
        GameScreen g = fight();
        // With no enemy in reach the first swing lands nothing, so the second press leaves the
        // player in swing state 2.
        doubleTap();
        assertEquals(2, g.playerState);

        play.frames(2);
        // After the first swing ends, an enemy is placed 30 px ahead so the next swing lands, and
        // the second press chains it into combo state 3.
        g.waveEnemies[0][0].posX = g.playerX + 30;
        doubleTap();
        assertEquals(3, g.playerState);
    }

    /** Fire, then fire again during the swing, up to the tick where a swing that landed chains on. */
    private void doubleTap() {
        play.press(Play.SELECT);
        // One frame between the presses, then three more frames, reach the tick at which a swing
        // that landed chains on.
        play.frames(1);
        play.press(Play.SELECT);
        play.frames(3);
    }
}
