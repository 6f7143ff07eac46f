/*
 * Tests whole-level flows through GameScreen and SaveManager: starting the first stage from the
 * menu, pausing, dying and being offered a paid revive, and clearing a stage to unlock the next.
 * The charge prompts (states 26, 27 and 28) depend on SaveManager.reply. That reply is read on a
 * separate thread, so waitWhile paints frames with short sleeps until the state moves on.
 */
package gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LevelTest {

    /**
     * SaveManager's reply and unlocked stage are static, so they are reset after every test. This
     * stops a reply of 0 or an unlock from one test carrying into the next.
     */
    @After
    public void unpaid() {
        SaveManager.reply = 2;
        SaveManager.unlockStage(-1);
    }

    /** The hero profile's confirm key loads the first stage through the loading bar into play. */
    @Test
    public void heroProfileStartsFirstStage() {
        Play play = new Play().toMenu();
        // Select on the start tab opens the hero profile (state 3), and the right soft key there
        // starts loading.
        play.press(Play.SELECT);
        assertEquals(3, play.canvas.menuScene.state);
        play.press(Play.SOFT_RIGHT);
        assertSame(play.canvas.loadScene, play.canvas.scene);
        assertEquals(0, play.canvas.levelScene.stage);
        play.until(play.canvas.levelScene, 40);
        assertEquals(20, play.canvas.levelScene.state);
        play.playable();
        // Comparing map x (screen x plus camera offset) counts the walk whether the player or the
        // camera moved.
        int x = play.canvas.levelScene.playerX + play.canvas.levelScene.mapOffsetX;
        play.canvas.keyPressed(Play.RIGHT);
        play.frames(5);
        play.canvas.keyReleased(Play.RIGHT);
        assertTrue(play.canvas.levelScene.playerX + play.canvas.levelScene.mapOffsetX > x);
    }

    @Test
    public void pauseResumesOrLeavesForMenu() {
        Play play = new Play().toStage(0);
        GameScreen level = play.canvas.levelScene;
        // Paused by the phone during the opening fall, when play takes no keys, the pause screen
        // still answers.
        assertTrue(level.introFalling);
        // A hide followed by a show leaves the level paused (21). The later checks show that
        // hiding alone already pauses and showing does not resume.
        play.canvas.hideNotify();
        play.canvas.showNotify();
        assertEquals(21, level.state);
        play.press(Play.SOFT_LEFT);
        assertEquals(20, level.state);
        play.playable();
        // During play, the right soft key pauses. In the pause screen, the same key later leaves
        // for the menu.
        play.press(Play.SOFT_RIGHT);
        assertEquals(21, level.state);
        play.frames(3);
        play.press(Play.SOFT_LEFT);
        assertEquals(20, level.state);
        play.canvas.hideNotify();
        assertEquals(21, level.state);
        play.canvas.showNotify();
        assertEquals(21, level.state);
        play.press(Play.SOFT_RIGHT);
        play.until(play.canvas.menuScene, 40);
        assertEquals(0, play.canvas.menuScene.state);
    }

    /** A death asks to pay for a revive; the unpaid stand-in ends on the retry prompt, whose back key leaves. */
    @Test
    public void deathOffersReviveThatFailsUnpaid() {
        Play play = new Play().toStage(0).playable();
        GameScreen level = play.canvas.levelScene;
        die(play);
        assertEquals(26, level.state);
        assertEquals(0, level.chargeType);
        // The right soft key sends the charge (state 27). With reply 2 from the reset, it ends on
        // the retry prompt (28).
        play.press(Play.SOFT_RIGHT);
        assertEquals(27, level.state);
        waitWhile(play, 27);
        assertEquals(28, level.state);
        play.press(Play.SOFT_LEFT);
        play.until(play.canvas.menuScene, 40);
    }

    @Test
    public void paidReviveRestoresHealth() {
        Play play = new Play().toStage(0).playable();
        GameScreen level = play.canvas.levelScene;
        die(play);
        // The reply is set before the press, so the charge thread reads 0 and the revive goes
        // through.
        SaveManager.reply = 0;
        play.press(Play.SOFT_RIGHT);
        waitWhile(play, 27);
        assertEquals(20, level.state);
        // After the paid revive, the player is back in play (20) with health at 80.
        assertEquals(80, level.health);
    }

    /** A cleared stage asks to unlock the next one while it is locked, and loads it once paid. */
    @Test
    public void stageClearAsksToUnlockThenLoadsNextStage() {
        Play play = new Play().toStage(0).playable();
        GameScreen level = play.canvas.levelScene;
        // Setting these three fields together puts the level straight into stage clearing, without
        // a fight or a death dialog.
        level.boss.health = 0;
        level.boss.active = false;
        level.stageClearing = true;
        play.frames(20);
        assertEquals(26, level.state);
        assertEquals(1, level.chargeType);
        SaveManager.reply = 0;
        play.press(Play.SOFT_RIGHT);
        waitWhile(play, 27);
        assertSame(play.canvas.loadScene, play.canvas.scene);
        assertEquals(1, level.stage);
        // Even after paying and loading stage 1, getUnlockedStage still reports 0 here.
        assertEquals(0, SaveManager.getUnlockedStage());
        play.until(level, 40);
        assertEquals(20, level.state);
    }

    private static void die(Play play) {
        // Four health plus one hurt(true) call is enough to take the level out of state 20 within
        // 100 frames.
        play.canvas.levelScene.health = 4;
        play.canvas.levelScene.hurt(true);
        play.until(() -> play.canvas.levelScene.state != 20, 100, "death");
    }

    /** The charge runs on its own thread; frames keep the sending screen up until it answers. */
    private static void waitWhile(Play play, int state) {
        play.until(() -> play.canvas.levelScene.state != state, 200, "an answer", () -> {
            try {
                // Each frame waits at least 5 ms, so the 200-frame limit gives the charge thread a
                // second or more to answer.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }
}
