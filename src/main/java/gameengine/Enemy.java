/*
 * Runs one enemy of four kinds (0 to 3) as a tick-driven state machine held in the state byte.
 * update() is the per-tick entry point. It shifts the screen-space coordinates by the scroll
 * change and dispatches on state to an update method that picks frame and advances stateTime. It
 * then runs the knockback slide, refreshes frame size and distances to the player, checks the
 * player's attacks and lets think() choose the next move. render() draws the sprite and, in the
 * same call, advances the bullet and the smoke, spark, debris, shard and explosion effects, which
 * share projectileX/Y, effectX/Y and effectTimer. Damage to the player goes through tryHitPlayer
 * or the bullet into GameScreen; damage to the enemy goes through takeDamage, and spawn must run
 * first to set kind, health and the attack numbers.
 */
package gameengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state codes are set by these methods: 1 startReady, 2 startChase, 3/13/14 decideNextState, 4
 * startHitReaction, 5 startHurt, 9 startWait, 10 startDeath, 11 startKnockback, 12 startCharge, 15
 * dropShotgun, 16 think, 17 startFall, 18 setIdleState and 19 startSpecialHit. In applyMove,
 * movingLeft drives posX up and movingRight drives it down, so with facingRight set (player to the
 * right) movingLeft walks toward the player.
 */
public class Enemy {

    /**
     * Only stores the two collaborators; the enemy stays inactive until spawn sets active and
     * drawable.
     */
    public Enemy(GameScreen game, GameCanvas host) {
        this.game = game;
        this.host = host;
    }

    /**
     * Places the enemy and sets per-kind stats: attack range in pixels, attack chance per 100 and
     * starting health. Every handled kind starts facing left in the idle state (18), so think
     * wakes it later. A type outside 0 to 3 only updates posX, posY and kind, with no state or
     * health change.
     */
    void spawn(int x, int y, int type) {
        this.posX = x;
        this.posY = y;
        kind = type;
        switch (type) {
            case 0: {
                // The bullet images are only loaded for kind 0, the only kind that fires bullets;
                // a failed load leaves them null and drawImage then skips them.
                try {
                    bulletRight = Image.createImage("/image/bulletright.png");
                    bulletLeft = Image.createImage("/image/bulletleft.png");
                } catch (Exception e) {
                    // missing bullet images are simply not drawn
                }
                // Four bytes per sprite entry, read at offset spriteIndex*4: width, height,
                // horizontal anchor and vertical anchor, as used by loadFrameSize, render and
                // computeOffset. Only kind 0 reads it.
                frameTable = soldierFrameTable;
                attackRange = 80;
                attackChance = 10;
                maxHealth = 20;
                health = maxHealth;
                facingRight = false;
                active = true;
                drawable = true;
                jumping = false;
                hurt = false;
                stateChanged = false;
                armed = false;
                // setIdleState changes only state, so stateTime keeps whatever value it had before
                // spawn.
                setIdleState();
                break;
            }
            case 1: {
                attackRange = 140;
                attackChance = 10;
                maxHealth = 20;
                health = maxHealth;
                facingRight = false;
                active = true;
                drawable = true;
                jumping = false;
                hurt = false;
                stateChanged = false;
                armed = false;
                setIdleState();
                break;
            }
            case 2: {
                attackRange = 45;
                attackChance = 8;
                maxHealth = 80;
                health = maxHealth;
                facingRight = false;
                active = true;
                drawable = true;
                jumping = false;
                hurt = false;
                stateChanged = false;
                armed = false;
                // Only kind 2 starts armed; takeDamage calls dropShotgun once its health falls
                // below half.
                hasShotgun = true;
                setIdleState();
                break;
            }
            case 3: {
                attackRange = 70;
                attackChance = 8;
                maxHealth = 60;
                health = maxHealth;
                facingRight = false;
                active = true;
                drawable = true;
                jumping = false;
                hurt = false;
                stateChanged = false;
                armed = false;
                setIdleState();
                break;
            }
        }
    }

    /**
     * Clears both move flags, then sets the one matching the facing. With facingRight this sets
     * movingRight, which applyMove turns into a posX decrease, away from a player on the right.
     */
    void startKnockback() {
        clearMoveFlags();
        state = 11;
        if (facingRight) {
            movingRight = true;
        } else {
            movingLeft = true;
        }
    }

    /**
     * Kind 1 never walks; a chase request puts it back to the ready state.
     */
    void startChase() {
        if (kind == 1) {
            startReady();
        } else {
            // The caller sets movingLeft or movingRight before calling; this method does not touch
            // the flags, and applyMove reads them each walk tick at speed 5.
            state = 2;
            speed = 5;
            stateTime = 0;
        }
    }

    /**
     * Kind 0 draws from npcSprites, shifting by the table anchor for the current spriteIndex, and
     * is culled when the drawn x falls outside about one sprite width of the view. The other kinds
     * draw from gunmanSprites at posX/posY, skipped unless within 50 pixels of the screen. The
     * effects after the sprite block run whether or not the enemy is drawable, and their timers
     * advance once per render call, not per update.
     */
    void render(Graphics g) {
        if (drawable) {
            // Kept so drawImage and the effect methods, which take no Graphics parameter, can draw
            // during this call.
            graphics = g;
            if (kind == 0) {
                if (facingRight) {
                    // Facing right, the anchor byte is subtracted from posX, and facing left it is
                    // added, so the sprite mirrors around posX.
                    int drawX = posX - frameTable[(spriteIndex << 2) + 2];
                    if (drawX >= (0 - spriteWidth) && drawX <= viewWidth) {
                        host.npcSprites.drawFrameFromSet(g, frame, drawX, posY - frameTable[(spriteIndex << 2) + 3],
                                true);
                    }

                } else {
                    int drawX = posX + frameTable[(spriteIndex << 2) + 2];
                    if (drawX >= (0 - spriteWidth) && drawX <= (viewWidth + spriteWidth)) {
                        host.npcSprites.drawFrameFromSet(g, frame, drawX, posY - frameTable[(spriteIndex << 2) + 3],
                                false);
                    }

                }
            } else if (((posX - 50) < GameScene.screenWidth) && ((posX + 50) > 0)) {
                host.gunmanSprites.drawFrame(g, frame, posX,
                        posY, facingRight);
            }
        }
        if (projectileActive) {
            // The bullet moves and is hit-tested here, during drawing, so its speed follows the
            // render rate.
            updateProjectile();
        }
        if (smokeActive) {
            // The smoke, spark and debris start at projectileX/Y and rise 2 pixels per tick of
            // their own timer. Example: smokeTimer 3 draws 6 pixels above the start.
            drawSmoke(projectileX - 3, projectileY - smokeTimer * 2);
        }
        if (sparkActive) {
            drawSpark(projectileX - 3, projectileY - sparkTimer * 2);
        }
        if (debrisActive) {
            drawDebris(projectileX - 3, projectileY - debrisTimer * 2);
        }
        if (effectActive) {
            drawEffect(fxType);
        }
        if (explosionActive) {
            drawExplosion();
        }
    }

    /**
     * Speed 4 beyond 70 pixels from the player, else 3. The flag set is the one that moves toward
     * the player: facing right sets movingLeft, which applyMove turns into a posX increase.
     */
    void startCharge() {
        clearMoveFlags();
        stateTime = 0;
        state = 12;

        int rand = host.nextRandom(100);
        if (distanceX > 70) {
            speed = 4;
        } else {
            speed = 3;
        }
        if (facingRight) {
            movingLeft = true;
        } else {
            movingRight = true;
        }
    }

    /**
     * startChase runs first, so kind 1 goes to ready with cleared flags before the flags below are
     * set again. targetX lies past the player by distanceX + 90 plus 20 per unit of rand2.
     * Example: facing right, posX 100, distanceX 40, rand2 1 gives 100 + 40 + 90 + 20 = 250.
     */
    void startEscape() {
        startChase();
        jumping = true;
        int rand2 = host.nextRandom(3);
        if (facingRight) {
            targetX = posX + distanceX + 90 + 20 * rand2;
            movingLeft = true;
        } else {
            targetX = posX - distanceX - 90 - 20 * rand2;
            movingRight = true;
        }
        // A coin flip moves targetY 15 up or down. An upward target at or above wallLimit (156) is
        // replaced by 158, and a downward one at or past groundLimit is pulled back to groundLimit
        // - 2.
        if (host.nextRandom(2) == 0) {
            targetY = posY - 15;
            if (targetY <= wallLimit) {
                targetY = 158;
            }
        } else {
            targetY = posY + 15;
            if (targetY >= groundLimit) {
                targetY = groundLimit - 2;
            }
        }
    }

    /**
     * If both flags were set, movingLeft wins because it is tested first. Each direction is
     * guarded by the wall test of the way posX actually moves: canMoveRight for the increase and
     * canMoveLeft for the decrease.
     */
    void applyMove() {
        if (movingLeft && canMoveRight()) {
            posX += speed;
        } else if (movingRight && canMoveLeft()) {
            posX -= speed;
        }
    }

    /**
     * Advances the walking animation and position for state 2. Kind 1 sets no frame and does not
     * move here; only stateTime advances.
     */
    public void updateWalkAnim() {
        switch (kind) {
            case 0:
                // Alternates walkFrames[0] and walkFrames[1], each held for two ticks.
                frame = walkFrames[(stateTime / 2) % 2];
                applyMove();
                if (movingUp) {
                    // Vertical drift keeps kind 0 in a band 40 to 60 pixels above the player's
                    // feet: moving up stops at playerY - 60, moving down stops at playerY - 40.
                    if (posY > game.playerY - 60) {
                        posY -= speed;
                    }
                } else if (movingDown) {
                    if (posY < game.playerY - 40) {
                        posY += speed;
                    }
                }
                break;
            case 1:
                break;
            case 2:

                applyMove();
                if (hasShotgun) {
                    // 12-tick cycle: subFrame 0..2 gives 31..33, 3..4 holds 34, 5..8 gives 35..38,
                    // 9..10 holds 39 and 11 gives 40.
                    subFrame = stateTime % 12;
                    if (subFrame <= 2) {
                        frame = 31 + subFrame;
                    } else if (subFrame <= 4) {
                        frame = 34;
                    } else if (subFrame <= 8) {
                        frame = 30 + subFrame;
                    } else if (subFrame <= 10) {
                        frame = 39;
                    } else if (subFrame == 11) {
                        frame = 40;
                    }
                } else {
                    // Without the shotgun, a 10-tick cycle over frames 68..77.
                    subFrame = stateTime % 10;
                    frame = 68 + subFrame;
                }
                break;
            case 3:
                applyMove();
                // 11-tick cycle. Ticks 0..3 give 106..109, 4..8 give 109..113, and 9..10 give
                // 113..114, so frames 109 and 113 each show for two ticks.
                subFrame = stateTime % 11;
                if (subFrame <= 3) {
                    frame = 106 + subFrame;
                } else if (subFrame <= 8) {
                    frame = 105 + subFrame;
                } else {
                    frame = 104 + subFrame;
                }
                break;
        }
        stateTime++;
    }

    /**
     * updateDeath plays the kind's death frames from stateTime 0 and clears active when done.
     */
    void startDeath() {
        state = 10;
        stateTime = 0;
    }

    void clearMoveFlags() {
        movingLeft = false;
        movingRight = false;
    }

    void resetState() {
        state = 0;
        stateTime = 0;
    }

    void setFacing(boolean b) {
        if (b != facingRight) {
            facingRight = b;
        }
    }

    /**
     * Example for kind 2 with maxHealth 80: it drops the shotgun on the first hit that leaves
     * health below 40. If that same hit takes health to 0 or less, startDeath runs after
     * dropShotgun and its state 10 wins.
     */
    void takeDamage(int v) {
        health -= v;
        // Any state the caller set just before is replaced by 15 here. startHitReaction calls
        // takeDamage last for this reason, and the throw then plays instead of the hit reaction.
        if (kind == 2 && health < (maxHealth / 2) && hasShotgun) {
            dropShotgun();
        }
        if (health <= 0) {
            startDeath();
        }
    }

    /**
     * A kind 2 hit while jumping (16) cuts to the fall, and one during the fall (17) is ignored.
     * Otherwise the enemy enters 19, where updateSpecialHit applies the damage on the next tick,
     * and turns to face the player.
     */
    void startSpecialHit(boolean leftRight) {
        if (kind == 2 && state == 16) {
            startFall();
            return;
        }
        if (kind == 2 && state == 17) {
            return;
        }
        state = 19;
        stateTime = 0;
        setFlip(game.facingRight);
    }

    /**
     * The fall ends with the enemy removed in updateFallAnim; no damage is dealt on the way.
     */
    void startFall() {
        state = 17;
        stateTime = 0;
    }

    /**
     * State 15 runs updateThrow, and checkAttackTrigger ignores ordinary kind 2 hits while it
     * lasts.
     */
    void dropShotgun() {
        hasShotgun = false;
        state = 15;
        stateTime = 0;
    }

    /**
     * Shotgun drop. Frames 63..66 show with one spark, then the enemy is ready without the shotgun.
     */
    void updateThrow() {
        if (stateTime <= 3) {
            frame = 63 + stateTime;
            if (!sparkActive) {
                sparkActive = true;
                sparkTimer = 0;
                projectileX = posX - 10;
                projectileY = posY - 60;
            }
        } else {
            startReady();
        }
        stateTime++;
    }

    /**
     * Clearing stateChanged lets computeOffset turn the enemy toward the player again and lifts
     * the attack protection in checkAttackTrigger. Callers inside an update method increment
     * stateTime after this, so the ready state usually starts at 1, not 0.
     */
    void startReady() {
        state = 1;
        stateChanged = false;
        jumping = false;
        clearMoveFlags();
        stateTime = 0;
    }

    /**
     * State 5 runs updateHurt. update() returns to ready as soon as fxActive is false after
     * updateHurt, so the hurt state lasts only while a knockback slide started there, or before
     * it, is running.
     */
    void startHurt() {
        state = 5;
        cooldown = 20;
        stateTime = 0;
        setFlip(game.facingRight);
    }

    /**
     * Jump attack. Frames 58..62 are held for 2 ticks each, with 10 pixels forward per tick.
     * tryHitPlayer runs on every tick, so contact at any point knocks the player down.
     */
    void updateJump() {
        // stateTime 0..9 shows frames 58..62 and moves up to 100 pixels in total; stateTime 10
        // returns to ready.
        if ((stateTime / 2) <= 4) {
            frame = 58 + stateTime / 2;
            tryHitPlayer();
            if (facingRight) {
                if (canMoveRight()) {
                    posX += 10;
                }
            } else if (canMoveLeft()) {
                posX -= 10;
            }
        } else {
            startReady();
        }
        stateTime++;
    }

    /**
     * The kind 2 lunge (state 14): frames 49..57 over stateTime 0..8, one hit test at stateTime 4
     * and ready at stateTime 9.
     */
    void updateStep() {
        if (stateTime == 4) {
            tryHitPlayer();
        }
        if (stateTime <= 8) {
            frame = 49 + stateTime;
        } else {
            startReady();
        }
        stateTime++;
    }

    /**
     * Kind 1 shows 4, 4, 5, 5, 6, 6, 7, 8 and tests a hit once, on stateTime 6, then returns to
     * ready on stateTime 8. Kind 2 shows 78..82 with its hit test at stateTime 3 and ready at 5.
     * Other kinds only advance stateTime here.
     */
    void updateCloseAttack() {
        if (kind == 1) {
            switch (stateTime) {
                case 0:
                case 1: {
                    frame = 4;
                    break;
                }
                case 2:
                case 3: {
                    frame = 5;
                    break;
                }
                case 4:
                case 5: {
                    frame = 6;
                    break;
                }
                case 6: {
                    frame = 7;
                    tryHitPlayer();
                    break;
                }
                case 7: {
                    frame = 8;
                    break;
                }
                case 8: {
                    startReady();
                    break;
                }
            }
        } else if (kind == 2) {
            if (stateTime == 3) {
                tryHitPlayer();
            }
            if (stateTime <= 4) {
                frame = 78 + stateTime;
            } else {
                startReady();
            }
        }
        stateTime++;
    }

    /**
     * Always ends with facingRight equal to !playerFacingRight. Callers pass the player's facing,
     * so the enemy turns to face the player.
     */
    void setFlip(boolean playerFacingRight) {
        if (playerFacingRight == facingRight) {
            facingRight = !playerFacingRight;
        }
    }

    /**
     * Picks the attack state. 3 is the default; kind 1 uses 13 when closer than 50. Kind 2 with a
     * shotgun uses 14 always while the player blocks and 10% of the time otherwise, and 13 once it
     * has dropped the shotgun. stateChanged freezes turning for the attack.
     */
    void decideNextState() {
        switch (kind) {
            case 0: {
                state = 3;
                break;
            }
            case 1: {
                if (distanceX < 50) {
                    state = 13;
                } else {
                    state = 3;
                }
                break;
            }
            case 2: {
                // The roll is taken only when the player is not blocking, because of the
                // short-circuit OR. A blocking player always draws the shotgun lunge (14) from an
                // armed kind 2.
                if ((game.blocking || host.nextRandom(100) < 10) && hasShotgun) {
                    state = 14;
                } else {
                    if (hasShotgun) {
                        state = 3;
                    } else {
                        state = 13;
                    }
                }
                break;
            }
            case 3: {
                state = 3;
                break;
            }
        }
        // stateChanged stays true until startReady. Meanwhile computeOffset will not turn the
        // enemy, and checkAttackTrigger may shield it from ordinary hits.
        stateChanged = true;
        stateTicks = 0;
        stateTime = 0;
        if (kind == 3) {
            // Kind 3 counts landed strikes per attack in tryHitPlayer; the reset here bounds that
            // count to the one attack.
            strikeCount = 0;
        }
    }

    /**
     * think moves the enemy out of 18 to ready once the player is within 80 pixels or posX is on
     * screen.
     */
    void setIdleState() {
        state = 18;
    }

    /**
     * Runs every update after the state step, so width and height match the frame just chosen,
     * before updateDistances uses them. Kind 0 reads its table at entry frame mod 13. The other
     * kinds take width as rect[3] - rect[2] and height as rect[1] - rect[0] of the gunman frame
     * rectangle.
     */
    void loadFrameSize() {
        if (kind == 0) {
            spriteIndex = frame % 13;
            spriteWidth = frameTable[spriteIndex << 2];
            spriteHeight = frameTable[(spriteIndex << 2) + 1];
        } else {
            spriteWidth = host.gunmanSprites.frameRects[frame][3] - host.gunmanSprites.frameRects[frame][2];
            spriteHeight = host.gunmanSprites.frameRects[frame][1] - host.gunmanSprites.frameRects[frame][0];
        }
    }

    /**
     * Shared by ready (1) and idle (18). Kind 0 alternates idleFrames every two ticks, an armed
     * kind 2 cycles 24..30 over 7 ticks, and kinds 1 and 3 hold one frame.
     */
    void animateFrame() {
        if (kind == 0) {
            frame = idleFrames[(stateTime / 2) % 2];
        } else if (kind == 1) {
            frame = 0;
        } else if (kind == 2) {
            if (hasShotgun) {
                frame = 24 + stateTime % 7;
            } else {
                frame = 75;
            }
        } else if (kind == 3) {
            frame = 110;
        }
        stateTime++;
    }

    /**
     * Applies the player's combo damage while the enemy is in state 5. In player state 3, the
     * player frames 14, 17 and 20 each deal 4 and place a shard effect at a different height.
     * Frame 25 deals a final 4 and pushes the enemy 20 pixels back, but only when no effect is
     * running. The first three are not gated by effectActive, so each tick that shows one of those
     * frames deals damage again.
     */
    void updateHurt() {
        subFrame = stateTime % 2;
        if (game.playerState == 3) {
            // moveStep sizes the updateTurn slide. With 8, the slide goes back 10 pixels on its
            // first tick and forward 6 on its second, a net of 4.
            moveStep = 8;
            if (!game.hitConnected) {
                game.hitConnected = true;
            }
            if (game.frame == 14) {
                takeDamage(4);
                effectActive = true;
                fxType = 2;
                effectTimer = 0;
                effectX = posX;
                effectY = game.playerY - 50;
                // The slide is started only when none runs, so a new hit during a slide does not
                // restart it.
                if (!fxActive) {
                    fxActive = true;
                    fxStep = 0;
                }
            } else if (game.frame == 17) {
                takeDamage(4);
                effectActive = true;
                fxType = 0;
                effectTimer = 0;
                effectX = posX;
                effectY = game.playerY - 60;
                if (!fxActive) {
                    fxActive = true;
                    fxStep = 0;
                }
            } else if (game.frame == 20) {
                takeDamage(4);
                effectActive = true;
                fxType = 2;
                effectTimer = 0;
                effectX = posX;
                effectY = game.playerY - 35;
                if (!fxActive) {
                    fxActive = true;
                    fxStep = 0;
                }
            } else if (!effectActive && game.frame == 25) {
                takeDamage(4);
                effectActive = true;
                fxType = 3;
                effectTimer = 0;
                if (facingRight && canMoveLeft()) {
                    posX -= 20;
                } else if (!facingRight && canMoveRight()) {
                    posX += 20;
                }
                effectX = posX;
                effectY = game.playerY - 40;
            }
        } else if ((game.playerState == 13) || (game.playerState == 18)) {
            moveStep = 5;
            if (game.frame == 43 && !effectActive) {
                takeDamage(4);
                effectActive = true;
                fxType = 0;
                effectTimer = 0;
                // Kind 0 places the effect from its own posY, the other kinds from the player's
                // height.
                if (kind == 0) {
                    effectX = posX;
                    effectY = posY - 25;
                } else {
                    effectX = posX;
                    effectY = game.playerY - 20;
                }
                if (!fxActive) {
                    moveStep = 4;
                    fxActive = true;
                    fxStep = 0;
                }
            } else if (game.frame == 25 && !effectActive) {
                takeDamage(4);
                effectActive = true;
                fxType = 3;
                effectTimer = 0;
                if (kind == 0) {
                    effectX = posX;
                    effectY = posY - 25;
                } else {
                    effectX = posX;
                    effectY = game.playerY - 20;
                }
                if (!fxActive) {
                    moveStep = 4;
                    fxActive = true;
                    fxStep = 0;
                }
            }
        }
        // Hurt frames: kind 0 alternates hurtFrames by tick parity, and an armed kind 2 shows 34,
        // an unarmed one 75.
        switch (kind) {
            case 0: {
                switch (subFrame) {
                    case 0: {
                        frame = hurtFrames[0];
                        break;
                    }
                    case 1: {
                        frame = hurtFrames[1];
                        break;
                    }
                }
                break;
            }
            case 1: {
                frame = 0;
                break;
            }
            case 2: {
                if (hasShotgun) {
                    frame = 34;
                } else {
                    frame = 75;
                }
                break;
            }
            case 3: {
                frame = 113;
                break;
            }
        }
        // Within 20 pixels of the player, the enemy is shoved 4 pixels per tick in the direction
        // the player faces, subject to the wall tests, so the two do not overlap.
        if (distanceX < 20) {
            if (!game.facingRight) {
                if (canMoveLeft()) {
                    posX -= 4;
                }
            } else if (canMoveRight()) {
                posX += 4;
            }
        }
        stateTime++;
    }

    /**
     * Kind 2 fall: frames 92..98 over stateTime 0..6 with a spark at the start; at stateTime 7 the
     * enemy is removed without going through updateDeath.
     */
    void updateFallAnim() {
        if (stateTime <= 6) {
            frame = 92 + stateTime;
            if (stateTime == 0) {
                sparkActive = true;
                sparkTimer = 0;
                // The spark reuses projectileX/Y, the same fields the bullet uses.
                projectileX = posX - 10;
                projectileY = posY - 55;
            }
        } else {
            drawable = false;
            active = false;
        }
        stateTime++;
    }

    void updateSpecialHit() {
        // A repeat hit is allowed only once the previous explosion has run past its second tick. A
        // wave shot deals 50 damage and player frame 49 deals 25.
        if (((!explosionActive) || (explosionActive && effectTimer > 2)) && ((game.frame == 49) || game.waveShotActive)) {
            if (game.waveShotActive) {
                takeDamage(50);
            } else {
                takeDamage(25);
            }
            explosionActive = true;
            effectTimer = 0;
            effectX = posX;
            effectY = game.playerY - 50;
            if (!fxActive) {
                // moveStep 14 makes the slide go back 16 pixels, then forward 12.
                moveStep = 14;
                fxActive = true;
                fxStep = 0;
            }
        }
        // startSpecialHit reset stateTime to 0 and this state lasts one tick, so kind 0 always
        // shows frame 0 here.
        switch (kind) {
            case 0: {
                if (stateTime / 2 == 0) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                break;
            }
            case 1: {
                frame = 0;
                break;
            }
            case 2: {
                if (hasShotgun) {
                    frame = 34;
                } else {
                    frame = 75;
                }
                break;
            }
            case 3: {
                frame = 99;
                break;
            }
        }
        // The special hit lasts exactly one tick; the enemy always leaves it here.
        if (health > 0) {
            startReady();
        } else {
            startDeath();
        }
        stateTime++;
    }

    /**
     * Hit reaction. Damage was already applied in startHitReaction, so this only places shard effects at
     * the player's reach. The state ends when stateTime reaches 3, on the fourth tick.
     */
    void updateHitReaction() {
        // Only places the shard effect for the player's attack frame: state 2 frame 12, state 16
        // frame 46, state 22 frame 44 and state 12 frame 25. Each needs no effect already running,
        // so it shows once per effect. The effect sits at a fixed reach in front of the player
        // rather than on the enemy, except for kind 0 under state 12.
        if (game.playerState == 2) {
            if (!effectActive && game.frame == 12) {
                effectActive = true;
                fxType = 1;
                effectTimer = 0;
                if (game.facingRight) {
                    effectX = game.playerX + 40;
                } else {
                    effectX = game.playerX - 40;
                }
                effectY = game.playerY - 55;
                if (!fxActive) {
                    fxActive = true;
                    fxStep = 0;
                }
            }
        } else if (game.playerState == 16) {
            if (!effectActive && game.frame == 46) {
                effectActive = true;
                fxType = 1;
                effectTimer = 0;
                if (game.facingRight) {
                    effectX = game.playerX + 35;
                } else {
                    effectX = game.playerX - 35;
                }
                effectY = game.playerY - 30;
                if (!fxActive) {
                    fxActive = true;
                    fxStep = 0;
                }
            }
        } else if (game.playerState == 22) {
            if (!effectActive && game.frame == 44) {
                effectActive = true;
                fxType = 0;
                effectTimer = 0;
                if (game.facingRight) {
                    effectX = game.playerX + 50;
                } else {
                    effectX = game.playerX - 50;
                }
                effectY = game.playerY - 18;
                if (!fxActive) {
                    fxActive = true;
                    fxStep = 0;
                }
            }
        } else if (game.playerState == 12) {
            if (!effectActive && game.frame == 25) {
                effectActive = true;
                fxType = 3;
                effectTimer = 0;
                if (kind == 0) {
                    effectX = posX;
                    effectY = posY - 25;
                } else {
                    if (game.facingRight) {
                        effectX = game.playerX + 35;
                    } else {
                        effectX = game.playerX - 40;
                    }
                    effectY = game.playerY - 20;
                }
                if (!fxActive) {
                    fxActive = true;
                    fxStep = 0;
                }
            }
        }
        // Same frame choice as updateSpecialHit; kind 0 shows frame 0 for stateTime 0..1 and frame
        // 1 for 2..3.
        switch (kind) {
            case 0: {
                if (stateTime / 2 == 0) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                break;
            }
            case 1: {
                frame = 0;
                break;
            }
            case 2: {
                if (hasShotgun) {
                    frame = 34;
                } else {
                    frame = 75;
                }
                break;
            }
            case 3: {
                frame = 99;
                break;
            }
        }
        // The health check sends a dead enemy to the death animation instead of back to ready.
        if (stateTime == 3) {
            if (health > 0) {
                startReady();
            } else {
                startDeath();
            }
        }
        stateTime++;
    }

    /**
     * Each kind plays its death frames and then clears active and drawable; update() returns at
     * once from then on. The spark and debris bursts reuse projectileX/Y.
     */
    void updateDeath() {
        switch (kind) {
            case 0: {
                // Kind 0 sinks 4, 4, 6, 6, 8 and 8 pixels over stateTime 0..5 (36 in all) and is
                // removed on stateTime 5.
                switch (stateTime) {
                    case 0:
                    case 1: {
                        frame = 6;
                        if (!debrisActive) {
                            debrisActive = true;
                            debrisTimer = 0;
                            projectileX = posX - 10;
                            projectileY = posY - 20;
                        }
                        posY += 4;
                        break;
                    }
                    case 2:
                    case 3: {
                        frame = 7;
                        posY += 6;
                        break;
                    }
                    case 4: {
                        frame = 8;
                        posY += 8;
                        break;
                    }
                    case 5: {
                        frame = 8;
                        posY += 8;
                        active = false;
                        drawable = false;
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Kind 1 frames 9..15 follow stateTime 0..6: spark at frame 9, debris at 13, and
                // removal on reaching 15.
                frame = 9 + stateTime;
                if (frame == 9) {
                    if (!sparkActive) {
                        sparkActive = true;
                        sparkTimer = 0;
                        projectileX = posX - 10;
                        projectileY = posY - 70;
                    }
                } else if (frame == 13) {
                    if (!debrisActive) {
                        debrisActive = true;
                        debrisTimer = 0;
                        projectileX = posX - 10;
                        projectileY = posY - 35;
                    }
                }
                if (frame == 15) {
                    active = false;
                    drawable = false;
                }
                break;
            }
            case 2: {
                // Kind 2 frames 83..91 over stateTime 0..8, spark at 0, debris at 4, removal at 9.
                if (stateTime <= 8) {
                    frame = 83 + stateTime;
                    if (stateTime == 0) {
                        sparkActive = true;
                        sparkTimer = 0;
                        projectileX = posX - 10;
                        projectileY = posY - 70;
                    } else if (stateTime == 4) {
                        debrisActive = true;
                        debrisTimer = 0;
                        projectileX = posX - 10;
                        projectileY = posY - 35;
                    }
                } else {
                    active = false;
                    drawable = false;
                }
                break;
            }
            case 3: {
                // Kind 3 frames 115..119 over stateTime 0..4 and removal at 5; the spark starts at
                // 0 and the debris at 3.
                if (stateTime <= 4) {
                    frame = 115 + stateTime;
                } else {
                    active = false;
                    drawable = false;
                }
                if (stateTime == 0) {
                    sparkActive = true;
                    sparkTimer = 0;
                    projectileX = posX - 10;
                    projectileY = posY - 70;
                } else if (stateTime == 3) {
                    debrisActive = true;
                    debrisTimer = 0;
                    projectileX = posX - 10;
                    projectileY = posY - 30;
                }
                break;
            }
        }
        stateTime++;
    }

    /**
     * A hit during an ongoing reaction (state 4) is dropped, so one player strike cannot stack
     * damage over several ticks. Kind 2 follows the same jump and fall rules as startSpecialHit.
     * Each accepted hit costs 5 health. moveStep 6 prepares a slide of back 8 and forward 4, which
     * starts when updateHitReaction places its effect.
     */
    void startHitReaction(boolean leftRight) {
        if (state == 4) {
            return;
        }
        if (kind == 2 && state == 16) {
            startFall();
            return;
        }
        if (kind == 2 && state == 17) {
            return;
        }
        state = 4;
        // Tells the player side that this attack connected.
        if (!game.hitConnected) {
            game.hitConnected = true;
        }
        cooldown = 15;
        stateTime = 0;
        stateTicks = 0;
        setFlip(game.facingRight);
        moveStep = 6;
        takeDamage(5);
    }

    /**
     * Kind 0 shows each attackFrames entry for two ticks (14 ticks for seven entries) and returns
     * to ready when subFrame reaches 7. It fires at most one bullet, on subFrame 5, only when no
     * bullet is in flight and the player is not in action 4.
     */
    void updateAttack() {
        switch (kind) {
            case 0: {
                subFrame = stateTime / 2;
                // The bullet test below still runs on the tick startReady is called, but subFrame
                // is then 7 and cannot match.
                if (subFrame <= attackFrames.length - 1) {
                    frame = attackFrames[subFrame];
                } else {
                    startReady();
                }
                // launch a bullet on the second-to-last attack frame
                if (subFrame == attackFrames.length - 2 && !projectileActive && game.playerState != 4) {
                    projectileActive = true;
                    bulletFacingRight = facingRight;
                    if (facingRight) {
                        // The bullet spawns 25 pixels ahead when facing right and 41 behind posX
                        // when facing left. launchY records the launch height for the platform
                        // test.
                        projectileX = posX + 25;
                    } else {
                        projectileX = posX - 41;
                    }
                    projectileY = posY - 10;
                    launchY = projectileY;
                }
                break;
            }
            case 1: {
                // Kind 1 shows 1..3 for stateTime 0..2 and 16..23 for 3..10, tests a hit only on
                // stateTime 3 and returns to ready on 11.
                if (stateTime == 3) {
                    tryHitPlayer();
                }
                if (stateTime < 3) {
                    frame = stateTime + 1;
                } else if (stateTime < 11) {
                    frame = stateTime + 13;
                } else {
                    startReady();
                }
                break;
            }
            case 2: {
                // Kind 2 shows 41..48 over stateTime 0..7, tests a hit at 4 and returns to ready
                // at 8.
                if (stateTime == 4) {
                    tryHitPlayer();
                }
                if (stateTime <= 7) {
                    frame = 41 + stateTime;
                } else {
                    startReady();
                }
                break;
            }
            case 3: {
                // Kind 3 shows 100..105 and then 125..130 over stateTime 0..11, and stateTime 12
                // returns to ready. Its hit test runs every tick while frame is 128 or lower,
                // stateTime 0..9, so a player who stays in reach can be struck several times in
                // one attack.
                switch (stateTime) {
                    case 0: {
                        frame = 100;
                        break;
                    }
                    case 1: {
                        frame = 101;
                        break;
                    }
                    case 2: {
                        frame = 102;
                        break;
                    }
                    case 3: {
                        frame = 103;
                        break;
                    }
                    case 4: {
                        frame = 104;
                        break;
                    }
                    case 5: {
                        frame = 105;
                        strikeReach = 80;
                        break;
                    }
                    case 6: {
                        frame = 125;
                        break;
                    }
                    case 7: {
                        frame = 126;
                        break;
                    }
                    case 8: {
                        frame = 127;
                        break;
                    }
                    case 9: {
                        frame = 128;
                        break;
                    }
                    case 10: {
                        frame = 129;
                        break;
                    }
                    case 11: {
                        frame = 130;
                        break;
                    }
                    case 12: {
                        startReady();
                        break;
                    }
                }
                // The reach follows the current frame: 15 plus the negated left coordinate of its
                // rectangle. Example: a rectangle starting at -50 gives a reach of 65.
                if (facingRight) {
                    strikeReach = 15 + (-host.gunmanSprites.frameRects[frame][2]);
                } else {
                    strikeReach = 15 + (-host.gunmanSprites.frameRects[frame][2]);
                }
                // Frames 129 and 130, and the tick that returns to ready with frame still 130,
                // deal no damage.
                if (frame <= 128) {
                    tryHitPlayer();
                }
                break;
            }
        }
        stateTime++;
    }

    /**
     * Each call draws the bullet at its old position and then moves it 8 pixels sideways and 8
     * down, so the hit test uses the new position. It ends on a player hit, a floor or wall on
     * stage 0 or 1, or when it leaves the screen. Floor rows read as [left x, right x, top y] in
     * level coordinates, so screen values get mapOffsetX/Y added before comparing.
     */
    void updateProjectile() {
        if (bulletFacingRight) {
            drawImage(bulletRight, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
            int prevY = projectileY;

            projectileX += 8;
            projectileY += 8;
            // A player in action 6 cannot be hit by the bullet.
            if (bulletHitsPlayer(game.playerX, game.playerY, game.frameWidth, game.frameHeight, game.frame, game.facingRight) && game.playerState != 6) {
                projectileActive = false;
                game.showBulletHit(projectileX, projectileY);
                knockDownPlayer();
            } else if (game.stage == 0) {
                // Stage 0 catches the bullet when it is at or below a floor top but less than 50
                // pixels under it, with x between 30 left of the floor and 20 past its right end.
                for (int j = 0; j < GameScreen.stage0Floors.length; j++) {
                    if ((projectileY + game.mapOffsetY >= GameScreen.stage0Floors[j][2]) && (projectileX + game.mapOffsetX >= (GameScreen.stage0Floors[j][0] - 30) && projectileX + game.mapOffsetX <= GameScreen.stage0Floors[j][1] + 20) && (projectileY - 50) + game.mapOffsetY < GameScreen.stage0Floors[j][2]) {
                        // A platform stops the bullet only if its top lies more than 17 pixels
                        // below the launch height (launchY). Surfaces at or above the shooter's
                        // own level are passed through. The bullet is then snapped 17 pixels above
                        // the top and turned into smoke.
                        if (launchY + 17 + game.mapOffsetY < GameScreen.stage0Floors[j][2]) {
                            projectileY = GameScreen.stage0Floors[j][2] - game.mapOffsetY - 17;
                            projectileActive = false;
                            smokeActive = true;
                            smokeTimer = 0;
                            return;
                        }
                    }
                }
            } else if (game.stage == 1) {
                for (int j = 0; j < GameScreen.stage1Floors.length; j++) {
                    // A top-edge landing. The previous y (prevY) was above the block, the new
                    // bottom edge is at or below it, and x is at least 18 pixels inside either
                    // end.
                    if ((prevY + game.mapOffsetY < GameScreen.stage1Floors[j][2]) && (projectileY + game.mapOffsetY + 17 >= GameScreen.stage1Floors[j][2])
                            && ((projectileX + game.mapOffsetX > (GameScreen.stage1Floors[j][0] + 18)) && (projectileX + game.mapOffsetX < (GameScreen.stage1Floors[j][1] - 18)))) {
                        projectileY = GameScreen.stage1Floors[j][2] - game.mapOffsetY - 17;
                        projectileActive = false;
                        smokeActive = true;
                        smokeTimer = 0;
                        return;
                    }
                    // Moving right, the bullet also stops against a block's left face. The test is
                    // x within the first 25 pixels of the block and the bullet's bottom (y + 20)
                    // below its top; the bullet is snapped to the left edge.
                    if (projectileX + game.mapOffsetX > GameScreen.stage1Floors[j][0] && (projectileX + game.mapOffsetX < (GameScreen.stage1Floors[j][0] + 25)) && (projectileY + game.mapOffsetY + 20 > GameScreen.stage1Floors[j][2])) {
                        projectileX = GameScreen.stage1Floors[j][0] - game.mapOffsetX;
                        projectileActive = false;
                        smokeActive = true;
                        smokeTimer = 0;
                        return;
                    }
                }
            }
        } else {
            // Mirror of the right-moving branch: x decreases by 8 per call.
            drawImage(bulletLeft, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
            int prevY = projectileY;
            projectileX -= 8;
            projectileY += 8;
            if (bulletHitsPlayer(game.playerX, game.playerY, game.frameWidth, game.frameHeight, game.frame, game.facingRight) && game.playerState != 6) {
                projectileActive = false;
                game.showBulletHit(projectileX, projectileY);
                knockDownPlayer();
            } else if (game.stage == 0) {
                for (int j = 0; j < GameScreen.stage0Floors.length; j++) {
                    if ((projectileY + game.mapOffsetY >= GameScreen.stage0Floors[j][2]) && (projectileX + game.mapOffsetX >= (GameScreen.stage0Floors[j][0] - 30) && projectileX + game.mapOffsetX <= GameScreen.stage0Floors[j][1] + 20) && (projectileY - 50) + game.mapOffsetY < GameScreen.stage0Floors[j][2]) {
                        if (launchY + 17 + game.mapOffsetY < GameScreen.stage0Floors[j][2]) {
                            projectileY = GameScreen.stage0Floors[j][2] - game.mapOffsetY - 17;
                            smokeActive = true;
                            smokeTimer = 0;
                            projectileActive = false;
                            return;
                        }
                    }
                }
            } else if (game.stage == 1) {
                for (int j = 0; j < GameScreen.stage1Floors.length; j++) {
                    if ((prevY + game.mapOffsetY < GameScreen.stage1Floors[j][2]) && (projectileY + game.mapOffsetY + 17 >= GameScreen.stage1Floors[j][2])
                            && ((projectileX + game.mapOffsetX > (GameScreen.stage1Floors[j][0] + 18)) && (projectileX + game.mapOffsetX < GameScreen.stage1Floors[j][1] - 18))) {
                        projectileY = GameScreen.stage1Floors[j][2] - game.mapOffsetY - 17;
                        projectileActive = false;
                        smokeActive = true;
                        smokeTimer = 0;
                        return;
                    }
                    // Moving left, the side test uses the block's right face: x within 25 pixels
                    // inside the right end, and the bullet is snapped to that edge.
                    if ((projectileX + game.mapOffsetX < GameScreen.stage1Floors[j][1] && (projectileX + game.mapOffsetX > GameScreen.stage1Floors[j][1] - 25)) && (projectileY + game.mapOffsetY + 20 > GameScreen.stage1Floors[j][2])) {
                        projectileX = GameScreen.stage1Floors[j][1] - game.mapOffsetX;
                        projectileActive = false;
                        smokeActive = true;
                        smokeTimer = 0;
                        return;

                    }
                }
            }
        }
        // Cleared when fully past the left edge (x + 17 < 0), past the right edge or below the
        // screen, whichever comes first.
        if ((projectileX + 17 < 0) || (projectileX > GameScene.screenWidth)
                || (projectileY > GameScene.screenHeight)) {
            projectileActive = false;
        }
    }

    /**
     * The player's left edge comes from the anchor in frameInfo: subtracted as is when flipped,
     * measured from the right when not. The player box is narrowed 10 pixels on each side. The
     * bullet, taken as 20 wide, must overlap it horizontally, and its y must lie between the
     * player's top and 15 pixels above the feet. Example: feet 200 and height 60 accept y from 140
     * to 185.
     */
    boolean bulletHitsPlayer(int xBase, int yBase, int playerWidth, int playerHeight, int frameIndex, boolean isFlipped) {
        int playerLeft;
        if (isFlipped) {
            playerLeft = xBase - game.frameInfo[(frameIndex << 2) + 2];
        } else {
            playerLeft = xBase - (playerWidth - game.frameInfo[(frameIndex << 2) + 2]);
        }
        if (projectileX + 20 >= playerLeft + 10 && projectileX <= playerLeft + playerWidth - 10
                && (projectileY + 20 >= (yBase - playerHeight + 20)) && (projectileY + 15 <= yBase)) {
            return true;
        }
        return false;
    }

    /**
     * Five smoke frames (0..4) over smokeTimer 0..4; on the sixth call the flag clears. Frames
     * draw 15 right and 25 down from the given point.
     */
    void drawSmoke(int xBase, int yBase) {
        if (smokeTimer <= 4) {
            host.effectSprites.drawFrame(graphics, smokeTimer, xBase + 15, yBase + 25, true);
        } else {
            smokeActive = false;
        }
        smokeTimer++;
    }

    /**
     * Spark uses effect frames 5..12 over sparkTimer 0..7 and clears on the ninth call.
     */
    void drawSpark(int xBase, int yBase) {
        if (sparkTimer <= 7) {
            host.effectSprites.drawFrame(graphics, sparkTimer + 5, xBase + 15, yBase + 25, true);
        } else {
            sparkActive = false;
        }
        sparkTimer++;
    }

    /**
     * Debris uses effect frames 14..19 over debrisTimer 0..5 and clears on the seventh call.
     */
    void drawDebris(int xBase, int yBase) {
        if (debrisTimer <= 5) {
            host.effectSprites.drawFrame(graphics, debrisTimer + 14, xBase + 15, yBase + 25, true);
        } else {
            debrisActive = false;
        }
        debrisTimer++;
    }

    /**
     * All damage dealt to the player goes through here. The player must not be in actions 4, 6, 7,
     * 8, 23 or 28, and the enemy must be facing toward the player. An active wave shot or quake
     * blocks every hit.
     */
    void tryHitPlayer() {
        if (game.playerState != 4 && game.playerState != 7 && game.playerState != 6 && isFacingPlayer()
                && game.playerState != 28 && game.playerState != 23 && game.playerState != 8) {
            if (!game.waveShotActive && !game.quakeActive) {
                // Kind 0 has no case, so its only way to hurt the player is the bullet. In each
                // branch, a player in action 12, 13, 17 or 25 is knocked down through hurt instead
                // of taking the normal or guarded hit.
                switch (kind) {
                    case 1: {
                        if (state == 3) {
                            // Kind 1's ranged strike reaches attackRange + 10 (150) horizontally.
                            // A point 58 above its feet must fall between 10 above the player's
                            // top and 10 below the player's feet.
                            if (distanceX <= attackRange + 10 && posY - 58 >= game.playerY - game.frameHeight - 10 && posY - 58 <= game.playerY + 10) {
                                if (game.playerState != 12 && game.playerState != 13 && game.playerState != 17 && game.playerState != 25) {
                                    if (game.blocking) {
                                        game.takeGuardedHit(facingRight);
                                        if (!game.sparkActive) {
                                            game.showHitSpark(game.playerX, posY - 55);
                                        }
                                    } else {
                                        game.takeHit(facingRight);
                                        if (!game.sparkActive) {
                                            game.showHitSpark(game.playerX, posY - 55);
                                        }
                                    }
                                } else {
                                    game.hurt(!facingRight);
                                    if (!game.sparkActive) {
                                        game.showHitSpark(game.playerX, posY - 55);
                                    }
                                }
                            }
                        } else if (state == 13 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 5, 30)) {
                            if (game.playerState != 12 && game.playerState != 13 && game.playerState != 17 && game.playerState != 25) {
                                if (game.blocking) {
                                    game.takeGuardedHit(facingRight);
                                    if (!game.sparkActive) {
                                        game.showHitSpark(game.playerX, posY - 35);
                                    }
                                } else {
                                    game.takeHit(facingRight);
                                    if (!game.sparkActive) {
                                        game.showHitSpark(game.playerX, posY - 35);
                                    }
                                }
                            } else {
                                game.hurt(!facingRight);
                                if (!game.sparkActive) {
                                    game.showHitSpark(game.playerX, posY - 35);
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (state == 3) {
                            if (isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 2, 45)) {
                                if (game.playerState != 12 && game.playerState != 13 && game.playerState != 17 && game.playerState != 25) {
                                    // The armed kind 2 swing (state 3) has no guarded branch: a
                                    // blocking player takes nothing from it.
                                    if (!game.blocking) {
                                        game.takeHit(facingRight);
                                        if (!game.sparkActive) {
                                            game.showHitSpark(game.playerX, posY - 50);
                                        }
                                    }
                                } else {
                                    game.hurt(!facingRight);
                                    if (!game.sparkActive) {
                                        game.showHitSpark(game.playerX, posY - 50);
                                    }
                                }
                            }
                        } else if (state == 16) {
                            // The kind 2 jump (16) knocks the player down whenever in reach,
                            // blocking or not.
                            if (isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 10, 40)) {
                                game.hurt(!facingRight);
                                if (!game.sparkActive) {
                                    game.showHitSpark(game.playerX, posY - 50);
                                }
                            }
                        } else if (state == 14) {
                            if (isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 2, 40)) {
                                if (game.playerState != 12 && game.playerState != 13 && game.playerState != 17 && game.playerState != 25) {
                                    if (game.blocking) {
                                        game.takeGuardedHit(facingRight);
                                        if (!game.sparkActive) {
                                            game.showHitSpark(game.playerX, posY - 30);
                                        }
                                    } else {
                                        game.takeHit(facingRight);
                                        if (!game.sparkActive) {
                                            game.showHitSpark(game.playerX, posY - 30);
                                        }
                                    }
                                } else {
                                    game.hurt(!facingRight);
                                    if (!game.sparkActive) {
                                        game.showHitSpark(game.playerX, posY - 30);
                                    }
                                }
                            }
                        } else if (state == 13 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 2, 30)) {
                            if (game.playerState != 12 && game.playerState != 13 && game.playerState != 17 && game.playerState != 25) {
                                if (game.blocking) {
                                    game.takeGuardedHit(facingRight);
                                    if (!game.sparkActive) {
                                        game.showHitSpark(game.playerX, posY - 30);
                                    }
                                } else {
                                    game.takeHit(facingRight);
                                    if (!game.sparkActive) {
                                        game.showHitSpark(game.playerX, posY - 40);
                                    }
                                }
                            } else {
                                game.hurt(!facingRight);
                                if (!game.sparkActive) {
                                    game.showHitSpark(game.playerX, posY - 40);
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Kind 3 hits anywhere within strikeReach horizontally, recomputed
                        // every attack frame. The player's feet must be below posY - 15 and the
                        // player's top at or above posY.
                        if (Math.abs(posX - game.playerX) <= strikeReach && game.playerY > posY - 15 && game.playerY - game.frameHeight <= posY) {
                            if (game.playerState != 12 && game.playerState != 13 && game.playerState != 18 && game.playerState != 17 && game.playerState != 25) {
                                if (game.blocking) {
                                    if (game.playerState != 21) {
                                        // strikeCount is reset only in decideNextState. With one
                                        // reset per attack, the first four hits are ordinary and
                                        // the fifth and later ones throw or knock the player down.
                                        // While the player blocks, action 21 avoids both the hit
                                        // and the count.
                                        strikeCount++;
                                        if (strikeCount > 4) {
                                            game.hurtWhileGuarding(!facingRight);
                                            if (!game.sparkActive) {
                                                game.showHitSpark(game.playerX, posY - 10);
                                            }
                                        } else {
                                            game.takeGuardedHit(facingRight);
                                            if (!game.sparkActive) {
                                                game.showHitSpark(game.playerX, posY - 10);
                                            }
                                        }
                                    }
                                } else {
                                    strikeCount++;
                                    if (strikeCount > 4) {
                                        game.hurt(!facingRight);
                                    } else {
                                        game.takeHit(facingRight);
                                        if (!game.sparkActive) {
                                            game.showHitSpark(game.playerX, posY - 10);
                                        }
                                    }
                                }
                            } else {
                                game.hurt(!facingRight);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * A hit when dx is less than half of each width plus zoneW and dy is at most zoneH. Callers
     * pass the player width as playerW and the enemy width as enemyW. Example: widths 30 and 40
     * with zoneW 10 give dx < 15 + 20 + 10 = 45. A negative zoneW (-10) narrows the reach.
     */
    boolean isNear(int dx, int dy, int playerW, int enemyW, int zoneW, int zoneH) {
        // dx uses a strict less-than and dy allows equality, so dy exactly at zoneH still counts
        // as near.
        if (dx < (enemyW >> 1) + (playerW >> 1) + zoneW
                && dy <= zoneH) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Types 0, 1 and 2 draw a pair of blast sprites for two ticks, moving apart on the second, and
     * clear on the third. Type 3 draws one centred sprite and then three drawSlash steps, clearing
     * on the fifth tick. The anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    void drawEffect(int type) {
        switch (type) {
            case 0: {
                if (effectTimer == 0) {
                    host.drawSprite(game.blastSprite1, effectX - 36,
                            effectY - 1, 20);
                    host.drawSprite(game.blastSprite2, effectX - 15,
                            effectY, 20);
                } else if (effectTimer == 1) {
                    host.drawSprite(game.blastSprite1, effectX - 56,
                            effectY - 1, 20);
                    host.drawSprite(game.blastSprite2, effectX - 5,
                            effectY, 20);
                } else {
                    effectActive = false;
                }
                break;
            }
            case 1: {
                if (effectTimer == 0) {
                    host.drawSprite(game.blastSprite3, effectX - 9,
                            effectY + 3, 20);
                    host.drawSprite(game.blastSprite4, effectX - 4,
                            effectY - 19, 20);
                } else if (effectTimer == 1) {
                    host.drawSprite(game.blastSprite3, effectX - 12,
                            effectY + 13, 20);
                    host.drawSprite(game.blastSprite4, effectX - 1,
                            effectY - 28, 20);
                } else {
                    effectActive = false;
                }
                break;
            }
            case 2: {
                if (effectTimer == 0) {
                    host.drawSprite(game.blastSprite5, effectX - 25,
                            effectY - 10, 20);
                    host.drawSprite(game.blastSprite6, effectX - 8,
                            effectY - 2, 20);
                } else if (effectTimer == 1) {
                    host.drawSprite(game.blastSprite5, effectX - 32,
                            effectY - 13, 20);
                    host.drawSprite(game.blastSprite6, effectX - 1,
                            effectY + 2, 20);
                } else {
                    effectActive = false;
                }
                break;
            }
            case 3: {
                if (effectTimer == 0) {
                    host.drawSprite(game.blastSprite7, effectX - 4,
                            effectY + 2, Graphics.HCENTER | Graphics.VCENTER);
                } else if (effectTimer == 1) {
                    drawSlash(8);
                } else if (effectTimer == 2) {
                    drawSlash(9);
                } else if (effectTimer == 3) {
                    drawSlash(10);
                } else {
                    effectActive = false;
                }
                break;
            }
        }
        // effectTimer is shared with drawExplosion, so when both effects are active the timer
        // advances twice per render.
        effectTimer++;
    }

    /**
     * Spreads six blast pieces outward around effectX - 34, effectY - 32. Index 8 gives offsets 0,
     * index 9 gives 20, 6 and 13, and index 10 gives 40, 12 and 26.
     */
    void drawSlash(int index) {
        int scale = (index - 8) * 20;
        int scale2 = (index - 8) * 6;
        int scale3 = (index - 8) * 13;
        int xx = effectX - 34;
        int yy = effectY - 32;
        host.drawSprite(game.blastSprite1, xx + 19 + scale, yy + 32, 20);
        host.drawSprite(game.blastSprite2, xx - scale, yy + 30, 20);
        host.drawSprite(game.blastSprite3, xx + 32 + scale2, yy - scale, 20);
        host.drawSprite(game.blastSprite4, xx + 23 - scale2, yy + 20 + scale, 20);
        host.drawSprite(game.blastSprite5, xx + 23 + scale, yy + 27 + scale3, 20);
        host.drawSprite(game.blastSprite6, xx + 9 - scale, yy + 20 - scale3, 20);
    }

    /**
     * Eight explosion frames (29..36) over effectTimer 0..7, anchored at effectX/effectY, clearing
     * on the ninth call.
     */
    void drawExplosion() {
        if (effectTimer <= 7) {
            host.effectSprites.drawFrame(graphics, effectTimer + 29, effectX,
                    effectY, true);
        } else {
            explosionActive = false;
        }
        effectTimer++;
    }

    void knockDownPlayer() {
        // Passes the opposite of the bullet's direction, the same convention tryHitPlayer uses
        // with the enemy's own facing.
        game.hurt(!bulletFacingRight);
    }

    /**
     * Skips drawing until render has supplied a Graphics, and skips bullet images that failed to
     * load.
     */
    public void drawImage(Image image, int x, int y, int anchor) {
        if (image != null && graphics != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Positive hitOffset means the player's centre is right of the enemy's, so a left-facing
     * player there faces the enemy. The call also refreshes hitOffset and may turn the enemy, as
     * computeOffset does.
     */
    boolean isPlayerFacingEnemy() {
        hitOffset = computeOffset(game.playerX, game.frameWidth, game.facingRight, game.frame, posX, spriteWidth, facingRight, true);
        return ((hitOffset >= 0 && !game.facingRight) || (hitOffset <= 0 && game.facingRight));
    }

    boolean isFacingPlayer() {
        // The enemy faces the player when it stands to the right and faces left, or stands at or
        // left of the player and faces right.
        if ((posX > game.playerX && !facingRight)
                || (posX <= game.playerX && facingRight)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Guards increases of posX. Kind 0 ignores every wall. On stage 0, the bounds are in level
     * coordinates (posX + mapOffsetX) per wave. An enemy facing right stops 20 pixels short of
     * the player so it cannot walk through.
     */
    boolean canMoveRight() {
        switch (game.stage) {
            case 0: {
                if (kind == 0) {
                    return true;
                }
                if (facingRight && distanceX < 20) {
                    return false;
                } else if (game.wave == 0) {
                    // Stage 0 right walls per wave in level coordinates: 750, 680 and 850. Other
                    // wave values have no wall.
                    if (posX + game.mapOffsetX >= 750) {
                        return false;
                    }
                } else if (game.wave == 1) {
                    if (posX + game.mapOffsetX >= 680) {
                        return false;
                    }
                } else if (game.wave == 2) {
                    if (posX + game.mapOffsetX >= 850) {
                        return false;
                    }
                }
                break;
            }
            case 1: {
                if (kind == 0) {
                    return true;
                }
                // Stage 1 delegates to the screen's own wall test at the current position.
                if (!game.canMoveRight(posX, posY)) {
                    return false;
                }
                break;
            }
            case 2: {
                if (kind == 0) {
                    return true;
                }
                // Tile checks apply only while tileCollision is on and mapOffsetY is at most 1880.
                // The probe is 15 pixels ahead and 20 above the feet, on a 24-pixel grid. Tiles
                // 13, 14, 20 and 21 block.
                if (game.tileCollision && (game.mapOffsetY <= 1880)) {
                    // Example probe: posX 100 with mapOffsetX 20 gives column (100 + 15 + 20) / 24
                    // = 5. The column is clamped to 0..14 before the map lookup.
                    int xx = (posX + 15 + game.mapOffsetX)
                            / 24;
                    int yy = (posY - 20 + game.mapOffsetY)
                            / 24;
                    if (xx > 14) {
                        xx = 14;
                    }
                    if (xx < 0) {
                        xx = 0;
                    }
                    byte id = game.mapData[yy][xx];
                    if ((id == 13) || (id == 14) || (id == 20)
                            || (id == 21)) {
                        return false;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Mirror of canMoveRight, guarding decreases of posX. On stage 0 a left-facing enemy stops
     * within 20 pixels of the player, and the left walls per wave are at level x 30, 130 and 200.
     * On stage 2 the tile probe sits 15 pixels behind the feet instead of ahead.
     */
    boolean canMoveLeft() {

        switch (game.stage) {
            case 0: {
                if (kind == 0) {
                    return true;
                }
                if ((!facingRight) && distanceX < 20) {
                    return false;
                } else if (game.wave == 0) {
                    if (posX + game.mapOffsetX <= 30) {
                        return false;
                    }
                } else if (game.wave == 1) {
                    if (posX + game.mapOffsetX <= 130) {
                        return false;
                    }
                } else if (game.wave == 2) {
                    if (posX + game.mapOffsetX <= 200) {
                        return false;
                    }
                }
                break;
            }
            case 1: {
                if (kind == 0) {
                    return true;
                }
                if (!game.canMoveLeft(posX, posY)) {
                    return false;
                }
                break;
            }
            case 2: {
                if (kind == 0) {
                    return true;
                }
                if (game.tileCollision && game.mapOffsetY <= 1880) {
                    int xx = (posX - 15 + game.mapOffsetX)
                            / 24;
                    int yy = (posY - 20 + game.mapOffsetY)
                            / 24;
                    if (xx > 14) {
                        xx = 14;
                    }
                    if (xx < 0) {
                        xx = 0;
                    }
                    byte id = game.mapData[yy][xx];
                    if ((id == 13) || (id == 14) || (id == 20)
                            || (id == 21)) {
                        return false;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Player attacks are only checked while the player is attacking or a wave shot runs, and never
     * during the death animation.
     */
    void checkAttackTrigger() {
        if (state == 10) {
            return;
        }
        if (!game.attacking && !game.waveShotActive) {
            return;
        }
        if (game.playerState == 6 || game.waveShotActive) {
            switch (game.specialType) {
                case 0: {
                    // Special type 0 needs distanceX under 20, tighter than the isNear reach, and
                    // player frame 49.
                    if (isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 30, 40) && (distanceX < 20)) {
                        if (game.frame == 49) {
                            startSpecialHit(facingRight);
                            return;
                        }
                    }
                    break;
                }
                case 1: {
                    // Special type 1, the wave shot, hits when its x + 16 is within 25 pixels of
                    // the enemy and its y is at or above the enemy's feet.
                    if ((Math.abs((game.waveShotX + 16) - posX) < 25 && game.waveShotY <= posY) && game.waveShotActive) {
                        startSpecialHit(facingRight);
                        return;
                    }
                    break;
                }
                case 2: {
                    // Special type 2 kills outright, with no damage roll, on stateTimer 10. It
                    // reaches any enemy on screen, with a 40-pixel margin at the sides.
                    if (game.stateTimer == 10 && posX > -40 && posX < GameScene.screenWidth + 40 && posY > 0 && posY - spriteHeight < GameScene.screenHeight) {
                        startDeath();
                    }
                    break;
                }
            }
        }


        // An enemy committed to a decided attack ignores ordinary hits once its stateTime passes
        // the player's stateTimer. Kind 0 and the kind 2 jump (16) are not protected this way.
        if (stateChanged && stateTime > game.stateTimer && kind != 0 && state != 16) {
            return;
        }
        // Ordinary hits need the player to face the enemy, with 5 pixels of slack around playerX.
        // Within each kind the first matching action wins: strikes from actions 2, 12, 16 and 22
        // start a hit reaction, and actions 3, 13 and 18 start the hurt state that updateHurt
        // turns into combo damage.
        if ((posX > game.playerX - 5 && game.facingRight) || (posX < (game.playerX + 5) && !game.facingRight)) {
            switch (kind) {
                case 0: {
                    // Kind 0 uses a negative margin (-10) for action 2, so the player must be
                    // closer to hit it than the other kinds. Its hurt case also needs
                    // isPlayerFacingEnemy.
                    if (game.playerState == 2 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, -10, 40) || game.playerState == 12 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 12, 30)) {
                        startHitReaction(facingRight);
                    } else if ((game.playerState == 13 || game.playerState == 3 || game.playerState == 18) && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 20, 40) && isPlayerFacingEnemy()) {
                        startHurt();
                    }
                    break;
                }
                case 1:
                case 3: {
                    if ((game.playerState == 2 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 0, 40)) || (game.playerState == 12 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 12, 30))) {
                        startHitReaction(facingRight);
                    } else if (game.playerState == 16 && game.frame == 45 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 10, 40)) {
                        startHitReaction(facingRight);
                    } else if (game.playerState == 22 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 15, 40)) {
                        startHitReaction(facingRight);
                    } else if ((game.playerState == 13 || game.playerState == 3 || game.playerState == 18) && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 10, 40)) {
                        startHurt();
                    }
                    break;
                }
                case 2: {
                    // A kind 2 that is dropping its shotgun (15) ignores ordinary hits until the
                    // throw ends.
                    if (state == 15) {
                        return;
                    }
                    if ((game.playerState == 2 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 2, 40)) || (game.playerState == 12 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 12, 30))) {
                        startHitReaction(facingRight);
                    } else if (game.playerState == 16 && game.frame == 45 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 10, 40)) {
                        startHitReaction(facingRight);
                    } else if (game.playerState == 22 && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 15, 40)) {
                        startHitReaction(facingRight);
                    } else if ((game.playerState == 13 || game.playerState == 3 || game.playerState == 18) && isNear(distanceX, distanceY, game.frameWidth, spriteWidth, 10, 40)) {
                        startHurt();
                    }
                    break;
                }
            }
        }
    }

    /**
     * hitOffset is the signed horizontal gap between centres, and verticalGap the gap between the
     * vertical middles. Example: player feet 200 and height 60 give 170, enemy feet 190 and height
     * 40 also give 170, so distanceY is 0. Called after loadFrameSize so the enemy size is
     * current.
     */
    void updateDistances() {
        hitOffset = computeOffset(game.playerX, game.frameWidth, game.facingRight, game.frame, posX, spriteWidth, facingRight, true);
        verticalGap = game.playerY - (game.frameHeight / 2) - ((posY - spriteHeight / 2));
        distanceX = Math.abs(hitOffset);
        distanceY = Math.abs(verticalGap);
    }

    /**
     * Kind 0 finds its centre from the table anchor and its width, and the other kinds use posX.
     * The player centre comes from frameInfo the same way. The result is playerCenter -
     * enemyCenter.
     */
    int computeOffset(int playerX, int playerW, boolean playerFacingRight, int frame, int enemyX, int enemyW, boolean enemyFacingRight, boolean updateFacing) {
        int enemyCenter;
        if (kind == 0) {
            int idx = spriteIndex << 2;
            if (enemyFacingRight) {
                enemyCenter = (enemyX - frameTable[idx + 2]) + (enemyW >> 1);
            } else {
                enemyCenter = (enemyX - (enemyW - frameTable[idx + 2])) + (enemyW >> 1);
            }
        } else {
            enemyCenter = enemyX;
        }
        int playerCenter;
        if (playerFacingRight) {
            playerCenter = (playerX - game.frameInfo[(frame << 2) + 2]) + (playerW >> 1);
        } else {
            playerCenter = (playerX - (playerW - game.frameInfo[(frame << 2) + 2])) + (playerW >> 1);
        }
        int distance = playerCenter - enemyCenter;
        if (updateFacing) {
            // A 4-pixel dead zone keeps the enemy from flipping back and forth when centres nearly
            // match. Turning is suppressed during a decided attack (stateChanged) and while the
            // player is in action 6.
            if ((distance > 4) && !stateChanged && game.playerState != 6) {
                setFacing(true);
            } else if ((distance < -4) & !stateChanged && game.playerState != 6) {
                setFacing(false);
            }
        }
        return distance;
    }

    /**
     * Two-tick knockback slide driven by fxActive. On fxStep 0 the enemy moves away from the side
     * it faces by moveStep + 2, and on the next tick it comes back moveStep - 2 and the slide
     * ends. Example: moveStep 6 facing right gives -8 then +4. The slide stops at once within 30
     * pixels of the camera bounds.
     */
    void updateTurn() {
        if (facingRight) {
            if ((posX + game.mapOffsetX) < (game.minCameraX + 30)) {
                fxActive = false;
            } else {
                if (fxStep == 0) {
                    if (canMoveLeft()) {
                        posX -= moveStep + 2;
                    }
                } else {
                    if (canMoveRight()) {
                        posX += moveStep - 2;
                    }
                    fxActive = false;
                }
            }
        } else {
            if ((posX + game.mapOffsetX) > ((game.maxCameraX - 30) + GameScene.screenWidth)) {
                fxActive = false;
            } else {
                if (fxStep == 0) {
                    if (canMoveRight()) {
                        posX += moveStep + 2;
                    }
                } else {
                    if (canMoveLeft()) {
                        posX -= moveStep - 2;
                    }
                    fxActive = false;
                }
            }
        }
        fxStep++;
    }

    void checkTriggers() {
        // Trigger rows read as [x, y, flag]. A row with flag 1 is marked when its y lies from 2
        // below to 3 above platformY and its x span overlaps the enemy. It only counts after
        // stateTime exceeds 3.
        for (int j = 0; j < triggers.length; j++) {
            if (triggers[j][2] == 1 && platformY - triggers[j][1] <= 2 && triggers[j][1] - platformY <= 3
                    && posX + 30 >= triggers[j][0] - game.mapOffsetX
                    && posX - 15 <= triggers[j][0] - game.mapOffsetX + 25 && stateTime > 3) {
                triggerHit[j] = true;
            }
        }
    }

    /**
     * hitCount counts every call. Dead enemies start dying; otherwise a roll below 10, or a posX
     * beyond the margins, sends the enemy to wait.
     */
    void updateBrain() {
        hitCount++;
        if (health <= 0) {
            startDeath();
        } else if (host.nextRandom(100) < 10 || posX < game.mapOffsetX - leftMargin - 10 || posX > rightMargin - game.mapOffsetX + 10) {
            startWait();
        }
    }

    void startWait() {
        state = 9;
        stateTime = 0;
    }
    /**
     * The player side: position, action, frame and sizes, stage and map data are read from here
     * each tick.
     */
    GameScreen game;
    boolean facingRight;
    /**
     * True from decideNextState (or the kind 2 jump in think) until startReady; freezes turning
     * and enables the hit protection in checkAttackTrigger.
     */
    boolean stateChanged;
    boolean armed;
    boolean movingLeft;
    boolean movingRight;
    boolean movingDown;
    boolean movingUp;
    boolean jumping;
    boolean hurt;
    boolean active;
    boolean drawable;
    int posX;
    int posY;
    int spriteWidth;
    int spriteHeight;
    int health;
    int timer;
    int platformY;
    int hitOffset;
    int verticalGap;
    int attackRange;
    int maxHealth;
    /**
     * Frame index into npcSprites for kind 0 and into gunmanSprites for the others; set by the
     * state update methods, then sized by loadFrameSize.
     */
    int frame;
    /**
     * Ticks since the current state began; each start method resets it, and the update methods use
     * it to pick frames and timing.
     */
    int stateTime;
    int attackDelay;
    int speed;
    byte frameTable[];
    final int viewWidth = GameScene.screenWidth;
    final int idleCode = 0;
    final int wallLimit = 156;
    final int groundLimit = GameScene.screenHeight - 2;
    final byte codeZero = 0;
    final byte codeOne = 1;
    final byte codeTwo = 2;
    final byte codeThree = 3;
    final byte codeFour = 4;
    final byte codeFive = 5;
    final byte codeSix = 6;
    final byte codeSeven = 7;
    final byte codeEight = 8;
    final byte codeNine = 9;
    final byte codeTen = 10;
    final byte codeEleven = 11;
    final byte codeTwelve = 12;
    final byte codeThirteen = 13;
    final byte codeFourteen = 14;
    final byte codeFifteen = 15;
    final byte codeSixteen = 16;
    final byte codeSeventeen = 17;
    final byte codeEighteen = 18;
    final byte codeNineteen = 19;
    /**
     * Current behaviour code; update() and think() dispatch on it.
     */
    byte state;
    final byte soldierFrameTable[] = {
        48, 42, 24, 42, 45, 40, 21, 40, 45, 41, 21, 41, 45, 42, 21, 42, 45, 44, 21, 44, 45, 40, 21, 40,
        51, 40, 21, 40, 45, 57, 22, 57, 66, 72, 33, 72
    };
    final byte idleFrames[] = {
        0, 1
    };
    final byte walkFrames[] = {
        0, 1
    };
    /**
     * Kind 0 attack sequence, each entry held two ticks; its second-to-last entry is the bullet
     * launch frame.
     */
    final byte attackFrames[] = {
        2, 3, 4, 5, 6, 0, 1
    };
    final byte hurtFrames[] = {
        0, 1
    };
    final byte spawnFrames[] = {
        0, 7, 8
    };
    final byte codeTwo2 = 2;
    final byte codeTen2 = 10;
    final byte codeTwo3 = 2;
    final byte codeFour2 = 4;
    int cooldown;
    int stateTicks;
    int targetY;
    int targetX;
    /**
     * Absolute values of hitOffset and verticalGap, refreshed every update; used for range, reach
     * and approach decisions.
     */
    int distanceX;
    int distanceY;
    int unusedCounter;
    Image bulletRight = null;
    Image bulletLeft = null;
    GameCanvas host;
    int kind;
    boolean hasShotgun;
    int spriteIndex;
    /**
     * Kind 3 horizontal strike reach, recomputed on each attack frame from the frame rectangle.
     */
    int strikeReach;
    int strikeCount;
    boolean explosionActive;
    int idleLimit = 70;
    final byte walkLimit = 50;
    int subFrame;
    /**
     * The bullet's y at launch; on stage 0 only floors more than 17 pixels below it can stop the
     * bullet.
     */
    int launchY;
    int smokeTimer;
    int sparkTimer;
    int debrisTimer;
    boolean smokeActive;
    boolean sparkActive;
    boolean debrisActive;
    boolean projectileActive;
    boolean bulletFacingRight;
    /**
     * Shared by the bullet and the smoke, spark and debris bursts, and shifted with scrolling in
     * update().
     */
    int projectileX;
    int projectileY;
    int unusedFlag;
    int unusedCount;
    /**
     * Shared tick counter for drawEffect and drawExplosion; each of their start points resets it.
     */
    int effectTimer;
    int effectX;
    int effectY;
    boolean effectActive;
    /**
     * Which drawEffect variant plays: 0, 1 or 2 for the paired blasts, 3 for the slash burst.
     */
    int fxType;
    int fxStep;
    /**
     * True while the updateTurn knockback slide runs; fxStep counts its ticks from 0.
     */
    boolean fxActive;
    /**
     * Slide size for updateTurn, set by whichever hit started or last prepared the slide.
     */
    int moveStep;
    int hitCount;
    /**
     * Roll threshold out of 100 for starting an attack from the ready state, set per kind in
     * spawn.
     */
    int attackChance;
    int unusedLevel = 2;
    /**
     * Map offsets seen on the previous update, used to shift screen positions by the scroll
     * change.
     */
    int lastX;
    int lastY;
    /**
     * Graphics from the latest render call.
     */
    Graphics graphics;
    // Written by GameScreen for lift enemies; nothing reads it.
    int addExp;
    // Read only by updateBrain (state 8, which nothing sets) and checkTriggers (which nothing
    // calls); nothing assigns them.
    int leftMargin;
    int rightMargin;
    /**
     * Rows of [x, y, flag] tested by checkTriggers; triggerHit records the matches at the same
     * index.
     */
    short[][] triggers;
    boolean[] triggerHit;

    public void update() {
        if (!active) {
            return;
        }
        // Positions are kept in screen space. Each tick, the scroll change since the last tick is
        // subtracted so the enemy and its projectile stay put relative to the level. Example:
        // lastX 100 and mapOffsetX 108 move posX left by 8. On the first update lastX is still 0, so
        // the whole current scroll is applied at once.
        posX += (lastX - game.mapOffsetX);
        posY += (lastY - game.mapOffsetY);
        projectileX += (lastX - game.mapOffsetX);
        projectileY += (lastY - game.mapOffsetY);
        lastX = game.mapOffsetX;
        lastY = game.mapOffsetY;
        // Any path that brought health to 0 without starting death is caught here before dispatch.
        if (health <= 0 && state != 10) {
            startDeath();
        }

        switch (state) {
            case 1: {
                animateFrame();
                break;
            }
            case 18: {
                animateFrame();
                break;
            }
            case 2: {
                updateWalkAnim();
                break;
            }
            case 3: {
                updateAttack();
                break;
            }
            case 4: {
                updateHitReaction();
                break;
            }
            case 5: {
                updateHurt();
                // The hurt state lasts only while the knockback slide runs. Once updateTurn clears
                // fxActive the enemy returns to the ready state, unless the hit just killed it.
                if (state != 10 && !fxActive) {
                    startReady();
                }
                break;
            }
            case 19: {
                updateSpecialHit();
                break;
            }
            case 17: {
                updateFallAnim();
                break;
            }
            case 15: {
                updateThrow();
                break;
            }
            case 8: {
                updateBrain();
                break;
            }
            case 10: {
                updateDeath();
                break;
            }
            case 16: {
                updateJump();
                break;

            }
            case 13: {
                updateCloseAttack();
                break;
            }
            case 14: {
                updateStep();
                break;
            }
        }
        // The slide runs after the state step, so a slide started by this tick's hit moves the
        // enemy in the same tick.
        if (fxActive) {
            updateTurn();
        }
        stateTicks++;
        // Order matters: size first, then distances that use the size, then the attack check and
        // think that use the distances.
        loadFrameSize();
        updateDistances();
        checkAttackTrigger();
        think();
    }

    public void think() {
        // Enemies act only while the player has health. On stage 0 they act only while the player
        // is in the current wave's area, except kind 0, which acts in every area.
        if (game.health > 0 && (game.area == game.wave || kind == 0 || game.stage != 0)) {
            // Wake-up from idle when the player is within 80 pixels or posX is on screen.
            if (state == 18 && (distanceX < 80 || posX < GameScene.screenWidth && posX > 0)) {
                startReady();
            }
            // One roll per tick is shared by every branch below, so the bands (below 8, below 10,
            // below 12 and so on) are mutually exclusive.
            int rand = host.nextRandom(100);
            switch (state) {
                case 1: {
                    if (kind == 2) {
                        // Armed or not, kind 2 splits on distance. Beyond attackRange + 15 (60):
                        // below 8 jumps if armed, 8..19 approaches. Within range: below 10
                        // attacks, 10..11 backs off, and otherwise it approaches while the player
                        // is in action 2 or 3. In the 45..60 band, below 10 approaches.
                        if (distanceX >= attackRange + 15) {
                            if (rand < 8) {
                                if (hasShotgun) {
                                    state = 16;
                                    stateChanged = true;
                                    stateTicks = 0;
                                    stateTime = 0;
                                }
                            } else if (rand < 20) {
                                if (facingRight) {
                                    movingLeft = true;
                                } else {
                                    movingRight = true;
                                }
                                startChase();
                            }
                        } else if (distanceX <= attackRange) {
                            if (rand < 10) {
                                decideNextState();
                            } else if (rand < 12) {
                                if (facingRight) {
                                    movingRight = true;
                                } else {
                                    movingLeft = true;
                                }
                                startChase();
                            } else if (game.playerState == 3 || game.playerState == 2) {
                                if (facingRight) {
                                    movingLeft = true;
                                } else {
                                    movingRight = true;
                                }
                                startChase();
                            }
                        } else if (rand < 10) {
                            if (facingRight) {
                                movingLeft = true;
                            } else {
                                movingRight = true;
                            }
                            startChase();
                        }
                    } else if (distanceX <= attackRange) {
                        // attackChance is the chance to attack per tick. It is 10% for kinds 0
                        // and 1 and 8% for kind 3. The next 5% backs away instead.
                        if (rand < attackChance) {
                            if (kind == 0) {
                                // Kind 0 only attacks when it stands at least 40 pixels above the
                                // player's feet; otherwise the roll starts a chase that adjusts
                                // its height first.
                                if (posY <= game.playerY - 40) {
                                    decideNextState();
                                } else {
                                    startChase();
                                }
                            } else {
                                decideNextState();
                            }
                        } else if (rand < attackChance + 5) {
                            if (facingRight) {
                                movingRight = true;
                            } else {
                                movingLeft = true;
                            }
                            startChase();
                        }
                    } else if (rand < 10) {
                        if (facingRight) {
                            movingRight = false;
                            movingLeft = true;
                        } else {
                            movingLeft = false;
                            movingRight = true;
                        }
                        startChase();
                    }
                    break;
                }
                case 2: {
                    switch (kind) {
                        case 0: {
                            // A blocked walk ends in ready. startReady clears the flags, and the
                            // return keeps the rest of this tick from setting them again.
                            if (!canMoveRight() && movingLeft || !canMoveLeft() && movingRight) {
                                startReady();
                                return;
                            }
                            // A 20% re-pick of vertical direction: down when more than 50 above
                            // the player's feet, otherwise up. updateWalkAnim then stops inside
                            // the 40..60 band.
                            if (host.nextRandom(100) < 20) {
                                if (posY < game.playerY - 50) {
                                    movingUp = false;
                                    movingDown = true;
                                } else {
                                    movingDown = false;
                                    movingUp = true;
                                }
                            }
                            // Closer than attackRange - 40 (40 pixels for kind 0), it backs away
                            // unless already approaching. Between that and attackRange, an
                            // approaching walk stops in ready, and otherwise it keeps backing
                            // away. Beyond range with no flags it approaches, and beyond range +
                            // 20 while backing away it stops.
                            if (distanceX < attackRange - 40) {
                                if (facingRight) {
                                    if (!movingLeft) {
                                        movingRight = true;
                                    }
                                } else if (!movingRight) {
                                    movingLeft = true;
                                }
                            } else if (distanceX <= attackRange) {
                                if (movingRight && !facingRight || movingLeft && facingRight) {
                                    startReady();
                                    return;
                                }
                                if (facingRight) {
                                    movingLeft = false;
                                    movingRight = true;
                                } else {
                                    movingRight = false;
                                    movingLeft = true;
                                }
                            } else if (!movingRight && !movingLeft) {
                                if (facingRight) {
                                    movingLeft = true;
                                } else {
                                    movingRight = true;
                                }
                            } else if (distanceX > attackRange + 20 && (movingRight && facingRight || movingLeft && !facingRight)) {
                                startReady();
                            }
                            break;
                        }
                        case 1:
                        // Kind 1 shares this branch, but startChase never puts it into state 2.
                        // For kind 2, beyond range a 5% roll or a retreat past range + 30 ends the
                        // walk, and so does an approach that comes within range - 10.
                        case 2: {
                            if (!canMoveRight() && movingLeft || !canMoveLeft() && movingRight) {
                                startReady();
                                return;
                            }
                            if (distanceX > attackRange) {
                                if (host.nextRandom(100) < 5 || distanceX > attackRange + 30 && (!facingRight && movingLeft || facingRight && movingRight)) {
                                    startReady();
                                }
                            } else if (distanceX <= attackRange - 10 && (facingRight && movingLeft || !facingRight && movingRight)) {
                                startReady();
                            }
                            break;
                        }
                        case 3: {
                            // Kind 3 uses tighter bounds than kinds 1 and 2: a retreat ends past
                            // range + 10, and an approach ends within range - 20 (50 pixels).
                            if (!canMoveRight() && movingLeft || !canMoveLeft() && movingRight) {
                                startReady();
                                return;
                            }
                            if (distanceX > attackRange) {
                                if (host.nextRandom(100) < 5 || distanceX > attackRange + 10 && (!facingRight && movingLeft || facingRight && movingRight)) {
                                    startReady();
                                }
                            } else if (distanceX <= attackRange - 20 && (facingRight && movingLeft || !facingRight && movingRight)) {
                                startReady();
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
}
