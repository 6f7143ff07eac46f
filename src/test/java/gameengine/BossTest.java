/*
 * Checks each stage's boss through the real GameScreen: where it spawns and with what health, when
 * it starts acting, how its attacks lower the player's health, how the player's slash lowers its
 * health, and what its death leads to. Each test walks a fresh Play to a stage. It then either
 * sets GameScreen and Actor fields by hand to place the player and the boss, or paints frames and
 * presses keys until a condition holds. Map positions are checked as a screen position plus the
 * camera offset (mapOffsetX/Y), the same relation GameScreen uses between screen and map.
 */
package gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boss of each stage (Actor, kinds 0-3 on stages 0-3), driven through GameScreen by frames and keys. */
public class BossTest {
    /**
     * These are the Actor state values the tests compare boss.state against: 13 while a boss still
     * waits, and 20 once the stage 1 brute has burst in.
     */
    private static final int WALK = 13, BURST = 20;
    /**
     * Each row is a boss's spawn in map coordinates, x then y, for stages 0 to 3. Both standNear
     * and the spawn test index it by stage.
     */
    private static final int[][] PLACES = {{1250, 144}, {2150, 168}, {300, 2258}, {2320, 170}};

    /** Stands the player 40 px left of the boss's spawn on its floor (map y), the camera on them. */
    private static void standNear(Play play, int stage, int floor) {
        GameScreen level = play.canvas.levelScene;
        // Putting the camera 160 px left of the spawn puts the boss at screen x 160, so the player
        // at screen x 120 stands 40 px to its left. For stage 0 this gives a mapOffsetX of 1250 -
        // 160 = 1090.
        level.mapOffsetX = PLACES[stage][0] - 160;
        level.mapOffsetY = 0;
        level.playerX = 120;
        level.playerY = floor;
        // floorY is set to the same height as playerY, so the floor the level keeps for the player
        // matches where the player now stands.
        level.floorY = floor;
        // One painted frame lets GameScreen act on the new positions before the caller checks
        // anything.
        play.frames(1);
    }

    /** Stage 1 with the camera past 2250 on the last roof, where the "enemy approaching" dialog starts. */
    private static void toLastRoof(Play play) {
        GameScreen level = play.canvas.levelScene;
        // A camera at 2260 is past both the 2136 and 2250 marks named in the wake test, so a
        // single frame is enough to open the dialog.
        level.mapOffsetX = 2260;
        level.playerX = 120;
        play.frames(1);
        assertTrue("second dialog not started", level.dialogActive);
    }

    @Test
    public void eachStageSpawnsItsBossAtItsPlaceWithItsKindsHealth() {
        // Expected health per boss, indexed by stage, since stage n spawns the boss of kind n.
        int[] health = {250, 350, 450, 500};
        for (int stage = 0; stage < 4; stage++) {
            Play play = new Play().toStage(stage);
            play.frames(1);
            GameScreen level = play.canvas.levelScene;
            Actor boss = level.boss;
            assertEquals(stage, boss.kind);
            // boss.posX is a screen x, so adding the camera offset gives its map x. For stage 0
            // that must come back to 1250.
            assertEquals("map x, stage " + stage, PLACES[stage][0], boss.posX + level.mapOffsetX);
            assertEquals("map y, stage " + stage, PLACES[stage][1], boss.posY + level.mapOffsetY);
            assertEquals(health[stage], boss.health);
            assertEquals(health[stage], boss.maxHealth);
            assertTrue(boss.active);
        }
    }

    @Test
    public void bossWakesWhenThePlayerIsNearAndTheBruteAfterItsDialog() {
        // Stage 0: the runner waits while the player is far off and wakes once the player is near.
        Play play = new Play().toStage(0).playable();
        Actor runner = play.canvas.levelScene.boss;
        // Five frames with the player still at the stage start must leave the runner in its
        // waiting state.
        play.frames(5);
        assertEquals(WALK, runner.state);
        standNear(play, 0, 144);
        assertNotEquals("runner still waiting", WALK, runner.state);

        // Stage 1: the brute waits through the dialog the camera starts past 2136, and bursts in
        // once it has ended (dialogSection 2) with the camera past 2250.
        // The star key, pressed as the dialog opens, skips its lines, past its last one too.
        Play train = new Play().toStage(1).playable();
        Actor brute = train.canvas.levelScene.boss;
        toLastRoof(train);
        // The brute is still waiting while the dialog is open.
        assertEquals(WALK, brute.state);
        for (int i = 0; i < 4; i++) {
            train.press('*');
        }
        // playable() returns only once the dialog has closed and dialogSection is nonzero, so the
        // next frame is the first one in which the brute may burst in.
        train.playable();
        train.frames(1);
        assertEquals(BURST, brute.state);
    }

    @Test
    public void bruteLungeLowersThePlayersHealthLessThroughAGuard() {
        // The same lunge runs twice, first unguarded and then guarded, each on a fresh Play so
        // that health starts from 80 both times.
        for (boolean guard : new boolean[] {false, true}) {
            Play play = new Play().toStage(1).playable();
            GameScreen level = play.canvas.levelScene;
            toLastRoof(play);
            play.playable();
            if (guard) {
                // The guard has to be raised, and blocking set, before the lunge lands, or the
                // unguarded cost would apply.
                play.press(Play.DOWN);
                assertTrue(level.blocking);
            }
            // The loop waits for the first drop below 80. The expected values are worked from that
            // start: 80 - 4 = 76 unguarded, and 80 - 3 = 77 guarded.
            play.until(() -> level.health < 80, 100, "the lunge's hit");
            // Unguarded the hit costs 4 and knocks the player down (4); guarded it costs 3 and
            // the player stays on their feet (21, hurt while guarding).
            assertEquals("health, guard " + guard, guard ? 77 : 76, level.health);
            assertEquals("player state, guard " + guard, guard ? 21 : 4, level.playerState);
        }
    }

    /** The stage 2 brawler's strike reaches a player just ahead of it, and not one far ahead. */
    @Test
    public void brawlerStrikeReachesOnlyANearPlayer() {
        Play play = new Play().toStage(2).playable();
        GameScreen level = play.canvas.levelScene;
        Actor brawler = level.boss;
        for (int ahead : new int[] {150, 20}) {
            int before = level.health;
            brawler.prevWorldX = level.mapOffsetX;
            brawler.prevWorldY = level.mapOffsetY;
            // Two distances are tried on one Play: 150 px, which must miss, then 20 px, which must
            // hit. Setting posY to playerY puts both on the same line.
            brawler.posX = level.playerX - ahead;
            brawler.posY = level.playerY;
            brawler.facingRight = true;
            // Tick 4 of the attack shows frame 10, the first that strikes.
            brawler.state = Actor.ST_ATTACK;
            // Forcing ST_ATTACK at tick 4 puts the brawler on its first striking frame, so a
            // single paint decides whether the hit lands.
            brawler.tick = 4;
            play.frames(1);
            // The expected value is a boolean: health falls in the 20 px case only.
            assertEquals("player " + ahead + " px ahead", ahead == 20, level.health < before);
        }
    }

    /** The stage 3 duelist's spike pairs hurt at the right spike as at the left. */
    @Test
    public void duelistSpikesHurtAtEitherSpikeOfAPair() {
        Play play = new Play().toStage(3).playable();
        GameScreen level = play.canvas.levelScene;
        Actor duelist = level.boss;
        level.playerX = 100;
        int before = level.health;
        // These four fields switch the duelist's spike pairs on, starting from hazardTick 0,
        // without playing through its fight.
        duelist.subState = 3;
        duelist.variant = 0;
        duelist.hasHazards = true;
        duelist.hazardTick = 0;
        // The inner pair stands at screen x 0 and 100.
        duelist.hazardOriginX = level.mapOffsetX + 50;
        play.frames(1);
        assertTrue(level.health < before);
    }

    @Test
    public void playerSlashLowersTheBossHealth() {
        // The runner is knocked into a dash by the slash; the duelist takes it standing. The player
        // steps up to the boss before each swing, as the boss moves about.
        for (int stage : new int[] {0, 3}) {
            Play play = new Play().toStage(stage).playable();
            GameScreen level = play.canvas.levelScene;
            Actor boss = level.boss;
            // The floor is the boss's spawn y for each stage: 144 for stage 0 and 172 for stage 3.
            standNear(play, stage, stage == 0 ? 144 : 172);
            // Before each frame the player is moved 40 px left of the boss, wherever it has moved.
            // A swing is started only while playerState is 0, so a new press never cuts a swing
            // short.
            play.until(() -> boss.health < boss.maxHealth, 300, "a hit on boss " + stage, () -> {
                if (level.playerState == 0) {
                    level.playerX = boss.posX - 40;
                    play.press(Play.SELECT);
                }
            });
            // until stops at the first drop in health, so exactly one 5-point hit has landed.
            assertEquals("stage " + stage, boss.maxHealth - 5, boss.health);
        }
    }

    @Test
    public void bossDeathClearsTheStageOrEndsTheGameOnStage3() {
        // Stage 0: the runner's death opens a dialog; once it is read the stage-clear slide ends
        // on the unlock prompt, the billing stand-in never having unlocked stage 1.
        Play play = new Play().toStage(0).playable();
        GameScreen level = play.canvas.levelScene;
        // Health is set to 0 directly instead of being fought down; the level picks it up on its
        // next frames.
        level.boss.health = 0;
        play.until(() -> level.dialogActive, 30, "death dialog");
        // playable() pages through the death dialog with select until the dialog closes.
        play.playable();
        // State 26 is the same charge prompt LevelTest reaches. There, chargeType 0 asks for a
        // revive, and 1 asks to unlock a stage.
        play.until(() -> level.state == 26, 30, "unlock prompt");
        assertEquals("unlock, not revive", 1, level.chargeType);

        // Stage 1: the brute's death starts the stage-clear slide without a dialog.
        Play train = new Play().toStage(1).playable();
        GameScreen level1 = train.canvas.levelScene;
        level1.boss.health = 0;
        train.until(() -> level1.state == 26, 40, "unlock prompt, stage 1");
        assertEquals(1, level1.chargeType);

        // Stage 3: the explosion, then the ending, which the back key leaves for the menu.
        Play last = new Play().toStage(3).playable();
        GameScreen level3 = last.canvas.levelScene;
        level3.boss.health = 0;
        // The explosion must start within 10 frames, and the ending (state 25) must follow within
        // 30 more.
        last.until(() -> level3.explosionActive, 10, "explosion");
        last.until(() -> level3.state == 25, 30, "ending");
        last.press(Play.SOFT_LEFT);
        last.until(last.canvas.menuScene, 40);
        assertSame(last.canvas.menuScene, last.canvas.scene);
    }
}
