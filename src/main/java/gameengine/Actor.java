/*
 * An enemy fighter of one of four kinds runs a tick-driven state machine against the player held
 * in GameScreen. update() first shifts its screen-space coordinates by the scroll since the last
 * call. It then runs the handler for the current state, advances any thrown projectile and recoil,
 * and refreshes the distances to the player and its sprite bounds, the player's hits on it
 * (checkPlayerContact) and its next AI choice (decideNextState). draw() renders the sprite and
 * effects, and it also advances the leap sweep, the spikes and the ground hazards, so some
 * movement and hit tests run at draw rate. All behaviour is carried in shared fields: start
 * methods set state and usually reset tick, stateTimer serves as both cooldown and animation
 * counter, and the hit code reads and writes GameScreen's player fields directly. spawn sets
 * health and state; without it, the first update finds health 0 and starts the death sequence.
 */
package gameengine;

import javax.microedition.lcdui.Graphics;

// Enemy actor: AI, spawning, hazards and combat

public final class Actor {
    // Core references
    GameScreen world;
    GameCanvas screen;
    /**
     * Starts as the canvas's Graphics, and draw() replaces it with the context it receives.
     * drawAnimation, drawHazards, updateSpikes, drawSpark and updateFlying all draw through this
     * field, and updateFlying runs from update(), so it uses whatever context the last draw() left
     * here.
     */
    Graphics graphics;

    // Spawning and identity
    int posX, posY;
    /**
     * One of the four KIND_ constants, set by spawn. spawn only sets stats for these four values,
     * and most update, hit and AI methods branch on it.
     */
    int kind;
    final static int KIND_RUNNER = 0;
    final static int KIND_BRUTE = 1;
    final static int KIND_BRAWLER = 2;
    final static int KIND_DUELIST = 3;

    // State machine
    byte state;
    /**
     * update() dispatches on these codes, and ST_IDLE and ST_WALK share updateIdle. ST_WALK is the
     * dormant spawn state that decideNextState wakes the actor from, and checkPlayerContact
     * ignores the player while the actor is in it.
     */
    final static int ST_IDLE = 0;
    final static int ST_CHASE = 1;
    final static int ST_ATTACK = 2;
    final static int ST_STAGGER = 3;
    final static int ST_THROW = 4;
    final static int ST_PAUSE = 5;
    final static int ST_COUNTDOWN = 6;
    final static int ST_HURT = 9;
    final static int ST_LEAP_ATTACK = 11;
    final static int ST_DEAD = 12;
    final static int ST_WALK = 13;
    final static int ST_STUN = 14;
    final static int ST_EVADE = 15;
    final static int ST_CHARGE = 16;
    final static int ST_SWEEP = 17;
    final static int ST_FLINCH = 18;
    final static int ST_RUSH = 19;
    final static int ST_BURST = 20;
    final static int ST_SPIN_ATTACK = 21;
    final static int ST_RECOVER = 22;

    // Timing and movement
    int tick;
    /**
     * Horizontal pixels per tick in updateChase; startChase always sets it to 5.
     */
    int speed;
    /**
     * Signed offsets written by updateTargeting. deltaX is the player's centre minus posX, from
     * computeOffset, so a positive value means the player is to the right. deltaY compares the
     * vertical centres.
     */
    int deltaX, deltaY;
    /**
     * Absolute values of deltaX and deltaY. They are refreshed after the state handlers run, so
     * those handlers and startAttack see the distances from the previous update.
     */
    int distX, distY;
    /**
     * Chase directions chosen by decideNextState just before startChase. updateChase moves by them
     * and setIdle clears all four; only the brawler chase ever sets moveUp or moveDown.
     */
    boolean moveLeft, moveRight, moveUp, moveDown;
    boolean facingRight;
    /**
     * Set by startAttack and startLeapAttack and cleared by setIdle. While it is set,
     * computeOffset does not turn the actor, and checkPlayerContact ignores player hits on runners
     * and brutes unless they are leaping.
     */
    boolean busy;
    /**
     * Set by spawn and cleared at the end of the runner, brute and brawler death animations; the
     * duelist death branch leaves it unchanged.
     */
    boolean active;
    /**
     * Brute form flag. spawn sets it, startSweep clears it and startCharge sets it again. It
     * selects brute frames, attack moves and blocking distances, and it spares the brute from the
     * stagger that player states 2 and 12 cause.
     */
    boolean altForm;
    /**
     * Set on each tick that a player state 3 attack overlaps a duelist or a throwing or leaping
     * actor; setIdle clears it.
     */
    boolean pendingHit;
    /**
     * While true, update() calls updateRecoil after the state handler. updateRecoil clears it on
     * its second call, so a recoil spans two updates.
     */
    boolean recoiling;
    /**
     * Controls the rising spark started on the second death tick; drawSpark clears it after eleven
     * frames.
     */
    boolean showSpark;
    /**
     * Armed at the end of duelist attack subState 3. draw keeps calling drawHazards until that
     * method clears the flag, after 12 hazard ticks for variant 0 or 18 for variant 1.
     */
    boolean hasHazards;

    // Health and combat
    int health;
    int maxHealth;
    /**
     * Counts a runner attack's contact ticks since startAttack. The first two give the lighter
     * takeHit or takeGuardedHit reaction, and the third and later give the heavier hurt reactions.
     */
    int hitCount;
    /**
     * Horizontal distance, compared with distX, inside which decideNextState picks close-range
     * moves. spawn sets it per kind, and a brute's form change resets it to 50 or 60.
     */
    int aggroRange;

    // Attack system
    int attackKind;
    /**
     * Frame counter of the hit effect drawn by drawAttackEffect, reset to 0 whenever an effect
     * starts. Kinds 0 to 2 end when it reaches 2, and kind 3 ends when it reaches 4.
     */
    int attackFrame;
    /**
     * Screen point the hit effect is drawn around. It is not adjusted for scroll while the effect
     * plays.
     */
    int attackX, attackY;
    /**
     * True while a hit effect is drawing. Most hit branches test it first, so a new effect, and
     * usually its damage, waits until the current one has ended.
     */
    boolean attackActive;
    /**
     * Attack variant for the current kind. startAttack chooses it only for runners; for other
     * kinds the caller sets it before startAttack. tryAttackPlayer also branches on it, and it
     * keeps its value after setIdle.
     */
    int subState;

    // Current sprite frame
    int frame;

    // Ground hazards and projectile spikes
    int[] hazardX = new int[5];
    /**
     * Per-ripple screen X and sprite frame for duelist hazard variant 1. drawHazards writes them
     * and tryAttackPlayer reads them, and entries keep their last values between casts.
     */
    int[] hazardFrame = new int[5];
    /**
     * Two independent spike slots, filled by duelist attack subState 1 and then moved and
     * hit-tested by updateSpikes.
     */
    boolean[] spikeActive = new boolean[2];
    int[] spikeX = new int[2];
    int[] spikeY = new int[2];
    int[] spikeFrame = new int[2];

    // Movement range constraints
    int minY, maxY;
    /**
     * Leap start position in world coordinates; the return leg converts it back to screen space on
     * every tick.
     */
    int anchorX, anchorY;
    /**
     * Horizontal leap step. It starts at 16 and drops by 4 per tick, so the leap moves back first
     * and moves forward once the step goes negative.
     */
    int horizStep;
    /**
     * Downward leap speed. It rises by 3 per tick, and the fall is clamped at groundY.
     */
    int vertStep;
    /**
     * Set when updateThrow releases its projectile. update() then calls updateFlying on each tick
     * until projTick passes 16.
     */
    boolean projFlying;
    int counter;

    // Leap attack
    byte attackMode;
    /**
     * Leg of a mode 0 leap: 0 while going out and hit-testing, 1 while returning to the anchor.
     */
    byte phase;
    /**
     * True during the middle part of leap modes 1 and 2. draw then calls drawAnimation, which
     * clears the flag when its timed sweep or strike ends.
     */
    boolean attacking;
    /**
     * The tick at which drawAnimation ended its effect. updateLeapAttack counts its closing frames
     * from tick minus this value.
     */
    int attackEnd;
    /**
     * Y at which the mode 1 sweep is drawn, 24 px below posY. The heights of the two sweep points
     * are measured from it.
     */
    int attackBaseY;
    /**
     * Reach values shared by several attacks: the runner and brawler hit reach, the leap reach,
     * and the sweep's horizontal offset and height in drawAnimation mode 1.
     */
    int rangeX, rangeY;
    /**
     * Height of the second sweep point above attackBaseY, the complement of rangeY.
     */
    int hitSpan;
    /**
     * Screen positions of the two mode 2 strikes. drawAnimation writes them and tryAttackPlayer
     * tests them.
     */
    int strikeRightX, strikeLeftX, strikeY;

    // World coordinate tracking
    int projX, projY;
    /**
     * Scroll offsets seen by the last update. update() shifts posX, posY, projX and projY by the
     * change since then.
     */
    int prevWorldX, prevWorldY;
    /**
     * Projectile frame, which is 42 plus projTick, and the projectile's age in ticks.
     */
    int projFrame, projTick;
    /**
     * Scratch value used for frame selection in several methods; it carries no meaning between
     * calls.
     */
    int frameTemp;

    // Effects and animation
    int sparkTick;
    /**
     * Start point of the death spark, set once from posX and posY on the second death tick.
     */
    int sparkX, sparkY;

    // Recoil movement
    int moveSpeed;
    /**
     * Step of the current recoil: 0 for the push away, 1 for the partial return.
     */
    int moveTick;
    /**
     * Spark Y for a sweep hit, set by sweepPointHits just before it returns true.
     */
    int sweepHitY;

    // Duelist hazards
    int hazardTick;
    /**
     * Duelist hazard pattern, chosen 50/50 on tick 1 of attack subState 3. Variant 0 gives two
     * spreading pairs of blasts, and variant 1 gives five ripples moving left.
     */
    byte variant;
    /**
     * World X of the actor when the hazards were cast, so the hazards stay fixed on the ground
     * while the screen scrolls.
     */
    int hazardOriginX;

    // Bounds
    int width;
    /**
     * Sprite size set by updateBounds from the current frame's rectangle on every update; inRange
     * and deltaY use it.
     */
    int height;

    // Ground reference
    int groundY;

    /**
     * Multi-use timer. update() increments it every tick for brutes and duelists, where it gates
     * brute form changes (over 50) and duelist attacks (over 20) and times the duelist spin.
     * updateEvade and drawAnimation also advance it, and the leap, evade, spin and form-change
     * starts reset it. For runners and brawlers, nothing in update() advances it.
     */
    int stateTimer;

    public Actor(GameScreen world, GameCanvas screen) {
        this.world = world;
        this.screen = screen;
        this.graphics = screen.graphics;
    }

    // Spawn enemy with given kind and position
    final void spawn(int spawnX, int spawnY, int kind) {
        // Positions are stored as given. For a new actor prevWorldX and prevWorldY are 0, so the
        // first update subtracts the current scroll and these values act as world coordinates.
        posX = spawnX;
        posY = spawnY;
        this.kind = kind;

        // Each kind gets its own aggro range and health. Every kind starts active, not busy, and
        // dormant in ST_WALK until the wake rule for that kind in decideNextState fires.
        // stateTimer is reset for every kind except runners.
        switch (kind) {
            case KIND_RUNNER:
                aggroRange = 90;
                maxHealth = 250;
                health = maxHealth;
                active = true;
                facingRight = false;
                busy = false;
                startWalk();
                break;
            case KIND_BRUTE:
                aggroRange = 60;
                maxHealth = 350;
                health = maxHealth;
                active = true;
                facingRight = true;
                busy = false;
                // Brutes start in altForm, which sets their frames, attacks and blocking distance
                // until a sweep clears it.
                altForm = true;
                startWalk();
                stateTimer = 0;
                break;
            case KIND_BRAWLER:
                aggroRange = 70;
                maxHealth = 450;
                health = maxHealth;
                active = true;
                facingRight = false;
                busy = false;
                startWalk();
                stateTimer = 0;
                break;
            case KIND_DUELIST:
                aggroRange = 70;
                maxHealth = 500;
                health = maxHealth;
                active = true;
                facingRight = false;
                busy = false;
                startWalk();
                stateTimer = 0;
                break;
        }
    }

    // ========== State Transition Functions ==========

    private void startBurst() {
        // Only a dormant brute enters this state. tick restarts so the run cycle begins on its
        // first frame.
        state = ST_BURST;
        tick = 0;
    }

    /**
     * Brute entrance: runs right 8 px per tick with facingRight set.
     */
    private void updateBurst() {
        facingRight = true;

        if (altForm) {
            // altForm cycles frames 58 to 62; the other form alternates 53 and 54.
            this.frame = 58 + (tick % 5);
        } else {
            this.frame = 53 + (tick % 2);
        }

        posX += 8;

        // Once the brute is 60 px past the right edge, it is placed at world Y 112 converted to
        // screen space, turns left and starts attack subState 1, which in altForm steps it 18 px
        // per tick back onto the screen.
        if (posX > GameScreen.screenWidth + 60) {
            posY = 112 - world.mapOffsetY;
            facingRight = false;
            subState = 1;
            startAttack();
        }

        tick++;
    }

    private void clearMoveFlags() {
        moveLeft = false;
        moveRight = false;
        moveUp = false;
        moveDown = false;
    }

    private void updateBounds() {
        // width is slot 3 minus slot 2 of the frame's rectangle, and height is slot 1 minus slot
        // 0, so both follow the frame chosen most recently.
        width = screen.bossSprites.frameRects[frame][3] - screen.bossSprites.frameRects[frame][2];
        height = screen.bossSprites.frameRects[frame][1] - screen.bossSprites.frameRects[frame][0];
    }

    private void trySetFacing(boolean faceRight) {
        // Turning is allowed only while idle or chasing, and not while the player is in state 2,
        // so attacks and reactions keep their facing.
        if (state == ST_IDLE || state == ST_CHASE) {
            if (faceRight != facingRight) {
                if (world.playerState == 2) {
                    return;
                }
                facingRight = faceRight;
            }
        }
    }

    final void setIdle() {
        // Common exit of most states. It leaves subState, attackMode, attacking and any running
        // recoil or hit effect untouched.
        state = ST_IDLE;
        clearMoveFlags();
        busy = false;
        tick = 0;
        pendingHit = false;
    }

    private void startRush() {
        state = ST_RUSH;
        tick = 0;
    }

    /**
     * Moves 8 px per tick from the second tick, to the right while facingRight is set. Back inside
     * aggroRange, the actor goes idle 20% of the time and attacks otherwise.
     */
    private void updateRush() {
        if (altForm) {
            frame = 58 + (tick % 5);
        } else {
            frame = 53 + (tick % 2);
        }

        if (tick > 0) {
            if (facingRight) {
                posX += 8;
            } else {
                posX -= 8;
            }
        }

        // Only distance ends a rush. A brute starts one only when it is more than 30 px beyond its
        // range, so at aggroRange 60 it runs from beyond 90 px until distX is 60 or less.
        if (distX <= aggroRange) {
            if (screen.nextRandom(100) < 20) {
                setIdle();
            } else {
                startAttack();
            }
        }

        tick++;
    }

    private void startWalk() {
        state = ST_WALK;
    }

    private void startChase() {
        state = ST_CHASE;
        // tick restarts so each kind's chase cycle begins on its first frame. The direction flags
        // must already be set.
        speed = 5;
        tick = 0;
    }

    private void startAttack() {
        state = ST_ATTACK;
        // Runners choose their move here. Within 75 px they pick subState 0 or 1 at 50/50; farther
        // away they always use 1. Other kinds keep the subState set before this call.
        if (kind == KIND_RUNNER) {
            if (distX <= 75) {
                if (screen.nextRandom(100) < 50) {
                    subState = 0;
                } else {
                    subState = 1;
                }
            } else {
                subState = 1;
            }
        }
        // busy blocks turning for the whole attack, and resetting hitCount restarts the runner's
        // light-then-heavy hit sequence.
        tick = 0;
        busy = true;
        hitCount = 0;
    }

    private void startLeapAttack() {
        state = ST_LEAP_ATTACK;
        tick = 0;
        busy = true;
        // The anchor is stored in world coordinates so the return trip still lands correctly if
        // the screen scrolls during the leap. horizStep 16 is the first horizontal step.
        anchorX = posX + world.mapOffsetX;
        anchorY = posY + world.mapOffsetY;
        horizStep = 16;
        vertStep = 0;
        phase = 0;
        attacking = false;
        // The player's current Y becomes the floor at which the mode 0 descent is clamped.
        groundY = world.playerY;
    }

    private void startPause() {
        state = ST_PAUSE;
        tick = 0;
    }

    private void startThrow() {
        state = ST_THROW;
        tick = 0;
    }

    private void updateThrow() {
        // Ticks 0 to 8 show frames 27 to 35. Ticks 9 to 13 and ticks 14 to 18 both show 32 to 36.
        // Then come 35, 34 and 33, three ticks of 32, and frames 37 to 41 on ticks 25 to 29.
        if (tick <= 8) {
            frame = 27 + tick;
        } else if (tick <= 13) {
            frame = 23 + tick;
        } else if (tick <= 18) {
            frame = 18 + tick;
        } else if (tick == 19) {
            frame = 35;
        } else if (tick == 20) {
            frame = 34;
            // The target is captured at tick 20. The projectile is placed at the player's X from
            // this moment and only follows scroll afterwards.
            projX = world.playerX;
            projY = posY;
        } else if (tick == 21) {
            frame = 33;
        } else if (tick <= 24) {
            frame = 32;
        } else if (tick <= 29) {
            frame = 12 + tick;
        } else {
            // On tick 30 the projectile is released, and the actor goes idle while it flies. The
            // return skips tick++, because setIdle has already reset tick.
            projFlying = true;
            projTick = 0;
            setIdle();
            return;
        }
        tick++;
    }

    /**
     * Repeated contact while already staggered is ignored, so damage(5) lands once per stagger.
     */
    private void startStagger() {
        if (state == ST_STAGGER) {
            return;
        }
        state = ST_STAGGER;

        // Marks the player's hit as connected. This class only ever sets the flag to true.
        if (!world.hitConnected) {
            world.hitConnected = true;
        }

        tick = 0;
        // Speed of the recoil that updateStagger may start: 8 px back, then 4 px forward.
        moveSpeed = 6;
        damage(5);
        // Makes the actor face the player, because contact needs the player to be facing the
        // actor.
        flipFacing(world.facingRight);
    }

    private void startHurt() {
        // ST_HURT holds only as long as update() allows, which is until no recoil is running.
        state = ST_HURT;
        tick = 0;
        flipFacing(world.facingRight);
    }

    private void startDeath() {
        // update() calls startDeath only while the state is not already ST_DEAD, so the death
        // sequence starts once.
        state = ST_DEAD;
        tick = 0;
    }

    // ========== State Update Functions ==========

    private void updateDeath() {
        // Each kind plays its death frames, holds the last one, and at a fixed tick clears active
        // and notifies the world: runners and brawlers start a dialog, and brutes set
        // stageClearing. tick keeps counting, so each of these fires once.
        switch (kind) {
            case KIND_RUNNER:
                if (tick <= 12) {
                    frame = 72 + tick;
                }
                // Runner: frames 72 to 84 on ticks 0 to 12, finishing on tick 15.
                if (tick == 15) {
                    active = false;
                    world.startDialog();
                }
                break;
            case KIND_BRUTE:
                // An altForm brute uses frames 82 to 89 and finishes on tick 12. The other form
                // uses frames 76 to 81 and finishes on tick 10.
                if (altForm) {
                    if (tick <= 7) {
                        frame = 82 + tick;
                    }
                    if (tick == 12) {
                        active = false;
                        world.stageClearing = true;
                    }
                } else {
                    if (tick <= 5) {
                        frame = 76 + tick;
                    }
                    if (tick == 10) {
                        active = false;
                        world.stageClearing = true;
                    }
                }
                break;
            case KIND_BRAWLER:
                if (tick <= 8) {
                    frame = 82 + tick;
                }
                if (tick == 12) {
                    active = false;
                    world.startDialog();
                }
                break;
            case KIND_DUELIST:
                // Duelists show frames 49 to 60 and start the world explosion on tick 4 instead of
                // deactivating.
                if (tick < 12) {
                    frame = 49 + tick;
                }
                if (tick == 4) {
                    world.explosionActive = true;
                    world.explosionStep = 0;
                }
                break;
        }

        // On the second death tick a spark starts 30 px above the actor's base.
        if (tick == 1) {
            showSpark = true;
            sparkTick = 0;
            sparkX = posX;
            sparkY = posY - 30;
        }
        tick++;
    }

    private void updateIdle() {
        switch (kind) {
            // Idle cycles: runner frames 1 to 8, altForm brute 9 to 16, other brute 0 to 6,
            // brawler 0 to 5.
            case KIND_RUNNER:
                frame = 1 + (tick % 8);
                break;
            case KIND_BRUTE:
                if (altForm) {
                    frame = 9 + (tick % 8);
                } else {
                    frame = tick % 7;
                    // A non-alt brute flinches with an 8% chance per idle tick. The ST_WALK test
                    // keeps a dormant brute still.
                    if (state != ST_WALK && screen.nextRandom(100) < 8) {
                        startFlinch();
                    }
                }
                break;
            case KIND_BRAWLER:
                frame = tick % 6;
                break;
            case KIND_DUELIST:
                // The duelist idle bounces through frames 0, 1, 2, 3, 2, 1 over six ticks.
                frameTemp = tick % 6;
                if (frameTemp < 4) {
                    frame = frameTemp;
                } else if (frameTemp == 4) {
                    frame = 2;
                } else if (frameTemp == 5) {
                    frame = 1;
                }
                break;
        }
        tick++;
    }

    private void startFlinch() {
        state = ST_FLINCH;
        tick = 0;
    }

    private void updateFlinch() {
        // Frames 0, 8, 0, 8, then idle on tick 4.
        if (tick == 0 || tick == 2) {
            frame = 0;
        } else if (tick == 1 || tick == 3) {
            frame = 8;
        } else {
            setIdle();
        }
        tick++;
    }

    private void updateChase() {
        if (moveRight) {
            posX += speed;
            // Moving away from the player (right while facing left, or the reverse) stops once
            // distX exceeds 80. This method sets no such limit on chasing toward the player.
            if (!facingRight && distX > 80) {
                setIdle();
            }
        } else if (moveLeft) {
            posX -= speed;
            if (facingRight && distX > 80) {
                setIdle();
            }
        }

        // Moves 4 px per tick vertically, within minY to maxY. Only brawler chases set these two
        // flags.
        if (moveDown && posY < maxY) {
            posY += 4;
        }
        if (moveUp && posY > minY) {
            posY -= 4;
        }

        switch (kind) {
            case KIND_RUNNER:
                // A runner shows frame 71 on the first chase tick, then cycles frames 10 to 15.
                if (tick == 0) {
                    frame = 71;
                } else {
                    frame = 10 + (tick % 6);
                }
                break;
            case KIND_BRUTE:
                if (altForm) {
                    frame = 36 + (tick % 8);
                } else {
                    frame = 44 + (tick % 8);
                }
                break;
            case KIND_BRAWLER:
                // Brawler cycle: 95, 96, 97, 96, 95, 98.
                frameTemp = tick % 6;
                switch (frameTemp) {
                    case 0:
                        frame = 95;
                        break;
                    case 1:
                        frame = 96;
                        break;
                    case 2:
                        frame = 97;
                        break;
                    case 3:
                        frame = 96;
                        break;
                    case 4:
                        frame = 95;
                        break;
                    case 5:
                        frame = 98;
                        break;
                }
                break;
            case KIND_DUELIST:
                // Duelists moving left use a 14-tick cycle (4 to 9, then 9 to 15, then 15). Moving
                // right, they use a 12-tick reverse cycle from 15 down to 4.
                if (moveLeft) {
                    frameTemp = tick % 14;
                    if (frameTemp < 6) {
                        frame = frameTemp + 4;
                    } else if (frameTemp < 13) {
                        frame = frameTemp + 3;
                    } else {
                        frame = 15;
                    }
                } else if (moveRight) {
                    frameTemp = tick % 12;
                    frame = 15 - frameTemp;
                }
                break;
        }
        tick++;
    }

    private void updateAttack() {
        switch (kind) {
            case KIND_RUNNER:
                if (subState == 0) {
                    // Ticks 0 to 10 show frames 16 to 26. Hits are tested only on frames 22 to 24
                    // (ticks 6 to 8), which with hitCount gives light, light, then heavy.
                    if (tick <= 10) {
                        frame = 16 + tick;
                    } else {
                        // setIdle resets tick, but the tick++ at the end of this method still
                        // runs, so the next state starts at tick 1. The same holds for every
                        // setIdle and startChase called in this method.
                        setIdle();
                    }
                    if (frame >= 22 && frame <= 24) {
                        if (facingRight) {
                        }
                        // Reach is 40 plus the negated slot 2 value of the frame; a slot of -30
                        // gives 70 px.
                        rangeX = -screen.bossSprites.frameRects[frame][2] + 40;
                        rangeY = 20;
                        tryAttackPlayer();
                    }
                } else {
                    // Runner subState 1: ticks 0..5 show frames 16..21 and ticks 6..16 show
                    // 59..69. It hits on frames 59, 60, 63 and 64 with a 50 px height, and
                    // tryAttackPlayer picks the hit spark Y from the same frame numbers.
                    if (tick <= 5) {
                        frame = 16 + tick;
                    } else if (tick <= 16) {
                        frame = 53 + tick;
                    } else {
                        setIdle();
                    }
                    if (frame == 59 || frame == 60 || frame == 63 || frame == 64) {
                        rangeX = -screen.bossSprites.frameRects[frame][2] + 40;
                        rangeY = 50;
                        tryAttackPlayer();
                    }
                }
                break;
            case KIND_BRUTE:
                if (altForm) {
                    switch (subState) {
                        case 0:
                            // altForm jab: frames 63 to 67, with one hit test on frame 65 (tick
                            // 2).
                            if (tick <= 4) {
                                frame = 63 + tick;
                                if (frame == 65) {
                                    tryAttackPlayer();
                                }
                            } else {
                                setIdle();
                            }
                            break;
                        case 1:
                            // altForm charge: frames 26, 27 and 28, then 30 to 35, then 35 again
                            // on tick 9. Frame 29 is never shown.
                            if (tick <= 2) {
                                frame = 26 + tick;
                            } else if (tick <= 8) {
                                frame = 27 + tick;
                            } else if (tick == 9) {
                                frame = 35;
                            } else {
                                setIdle();
                            }
                            // Moves 18 px per tick on ticks 2 to 9 when canMove allows; a blocked
                            // step is skipped, not shortened.
                            if (tick > 1 && tick < 10) {
                                if (facingRight) {
                                    if (canMoveRight()) {
                                        posX += 18;
                                    }
                                } else {
                                    if (canMoveLeft()) {
                                        posX -= 18;
                                    }
                                }
                            }
                            // Hit tests run on every tick from frame 30 onward.
                            if (frame >= 30) {
                                tryAttackPlayer();
                            }
                            break;
                    }
                } else {
                    switch (subState) {
                        case 0:
                            // Other-form jab: frames 17 to 25, with hit tests on frames 20 and 23.
                            if (tick <= 8) {
                                frame = 17 + tick;
                                if (frame == 20 || frame == 23) {
                                    tryAttackPlayer();
                                }
                            } else {
                                setIdle();
                            }
                            break;
                        case 1:
                            // Other-form lunge: frames 52 to 57 with a hit test on 55, frame 52
                            // again on tick 6, and idle on tick 7. The actor moves 10 px per tick
                            // on ticks 0 to 6.
                            if (tick <= 5) {
                                frame = 52 + tick;
                                if (frame == 55) {
                                    tryAttackPlayer();
                                }
                            } else if (tick == 6) {
                                frame = 52;
                            } else {
                                setIdle();
                            }
                            if (tick <= 6) {
                                if (facingRight) {
                                    if (canMoveRight()) {
                                        posX += 10;
                                    }
                                } else {
                                    if (canMoveLeft()) {
                                        posX -= 10;
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            case KIND_BRAWLER:
                // Ticks 0 to 6 show frames 6 to 12, and ticks 7 to 10 show frames 44 to 47.
                if (tick <= 6) {
                    frame = 6 + tick;
                } else if (tick <= 10) {
                    frame = 37 + tick;
                } else {
                    setIdle();
                }
                // Hits are tested on frames 10, 11, 12 and 44 (ticks 4 to 7). rangeX is the
                // frame's negated slot 2 and rangeY its slot 1, measured from posX and posY.
                if (frame > 9 && frame <= 44) {
                    rangeX = -screen.bossSprites.frameRects[frame][2];
                    rangeY = screen.bossSprites.frameRects[frame][1];
                    tryAttackPlayer();
                }
                break;
            case KIND_DUELIST:
                switch (subState) {
                    case 0:
                        // subState 0: frames 22 to 30, with one hit test on frame 27 (tick 5).
                        if (tick < 9) {
                            frame = 22 + tick;
                        } else {
                            setIdle();
                        }
                        if (frame == 27) {
                            tryAttackPlayer();
                        }
                        break;
                    case 1:
                        // subState 1: frames 16 to 21. On frame 17 a spike is placed 40 px left of
                        // the actor and 42 px above its base.
                        if (tick < 6) {
                            frame = 16 + tick;
                        } else {
                            setIdle();
                        }
                        if (frame == 17) {
                            // Takes the first free slot only; with both spikes in flight, the
                            // throw releases nothing.
                            for (int i = 0; i < 2; i++) {
                                if (!spikeActive[i]) {
                                    spikeActive[i] = true;
                                    spikeX[i] = posX - 40;
                                    spikeY[i] = posY - 42;
                                    spikeFrame[i] = 0;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        // subState 2 slides 6 px left on ticks 0 to 13 while canMoveLeft allows,
                        // and hit-tests on the alternating frames 47 and 48.
                        if (tick < 14 && canMoveLeft()) {
                            posX -= 6;
                        }
                        if (tick < 6) {
                            frame = tick + 41;
                        } else if (tick < 14) {
                            frame = 47 + (tick % 2);
                        } else {
                            // Ends by chasing to the right. startChase resets tick, and the final
                            // tick++ makes it 1.
                            moveRight = true;
                            moveLeft = false;
                            startChase();
                        }
                        if (frame == 47 || frame == 48) {
                            tryAttackPlayer();
                        }
                        break;
                    case 3:
                        // subState 3 picks the hazard variant once, on tick 1.
                        if (tick == 1) {
                            int rnd = screen.nextRandom(100);
                            if (rnd < 50) {
                                variant = 0;
                            } else {
                                variant = 1;
                            }
                        }
                        if (tick < 4) {
                            frame = 61 + tick;
                        } else if (tick < 7) {
                            frame = 65;
                        } else {
                            // On tick 7 the hazards start at the actor's world X. From then on
                            // they run from draw, independent of the actor's state.
                            setIdle();
                            hasHazards = true;
                            hazardTick = 0;
                            hazardOriginX = posX + world.mapOffsetX;
                        }
                        break;
                }
                break;
        }
        tick++;
    }

    private void drawHazards() {
        // Converts the world origin back to screen X so the hazards stay on their ground spot
        // while the view scrolls. They are drawn at the actor's current posY.
        int drawX = hazardOriginX - world.mapOffsetX;

        switch (variant) {
            case 0:
                // Variant 0 draws an inner pair 50 px either side on hazard ticks 0 to 7 (frames
                // 66 to 73), hit-tested on ticks 0 to 3. An outer pair at 90 px follows on ticks 4
                // to 11 (frames 74 to 81), hit-tested on ticks 4 to 7. Either blast of a pair
                // needs the player within 20 px.
                if (hazardTick < 12) {
                    if (hazardTick < 8) {
                        screen.bossSprites.drawFrame(graphics, 66 + hazardTick, drawX - 50, posY, false);
                        screen.bossSprites.drawFrame(graphics, 66 + hazardTick, drawX + 50, posY, false);

                        if (hazardTick < 4) {
                            if (Math.abs((drawX - 50) - world.playerX) < 20 || Math.abs((drawX + 50) - world.playerX) < 20) {
                                // Either hazard of the pair is hit-tested, during its first four
                                // ticks. The hazard's top plus 20 px of slack must reach below
                                // the player's top.
                                if (posY + screen.bossSprites.frameRects[66 + hazardTick][0] + 20 > world.playerY - world.frameHeight) {
                                    tryAttackPlayer();
                                }
                            }
                        }
                    }
                    // The outer pair uses 10 px of vertical slack instead of 20.
                    if (hazardTick > 3) {
                        screen.bossSprites.drawFrame(graphics, 70 + hazardTick, drawX - 90, posY, false);
                        screen.bossSprites.drawFrame(graphics, 70 + hazardTick, drawX + 90, posY, false);

                        if (hazardTick < 8) {
                            if (Math.abs((drawX - 90) - world.playerX) < 20 || Math.abs((drawX + 90) - world.playerX) < 20) {
                                if (posY + screen.bossSprites.frameRects[70 + hazardTick][0] + 10 > world.playerY - world.frameHeight) {
                                    tryAttackPlayer();
                                }
                            }
                        }
                    }
                } else {
                    hasHazards = false;
                }
                break;
            case 1:
                // Variant 1 draws five ripples at 30, 50, 70, 90 and 110 px left of the origin.
                // Each starts 3 ticks after the previous one and plays frames 14 to 19 over six
                // ticks, so ripple 0 runs on ticks 0 to 5 and ripple 4 on ticks 12 to 17.
                if (hazardTick < 18) {
                    if (hazardTick < 6) {
                        hazardX[0] = drawX - 30;
                        hazardFrame[0] = 14 + hazardTick;
                        screen.effectSprites.drawFrame(graphics, hazardFrame[0], hazardX[0], posY, true);
                    }
                    if (hazardTick > 2 && hazardTick < 9) {
                        hazardX[1] = drawX - 50;
                        hazardFrame[1] = 11 + hazardTick;
                        screen.effectSprites.drawFrame(graphics, hazardFrame[1], hazardX[1], posY, true);
                    }
                    if (hazardTick > 5 && hazardTick < 12) {
                        hazardX[2] = drawX - 70;
                        hazardFrame[2] = 8 + hazardTick;
                        screen.effectSprites.drawFrame(graphics, hazardFrame[2], hazardX[2], posY, true);
                    }
                    if (hazardTick > 8 && hazardTick < 15) {
                        hazardX[3] = drawX - 90;
                        hazardFrame[3] = 5 + hazardTick;
                        screen.effectSprites.drawFrame(graphics, hazardFrame[3], hazardX[3], posY, true);
                    }
                    if (hazardTick > 11) {
                        hazardX[4] = drawX - 110;
                        hazardFrame[4] = 2 + hazardTick;
                        screen.effectSprites.drawFrame(graphics, hazardFrame[4], drawX - 110, posY, true);
                    }
                    // Called on every tick for the ripple hit tests. tryAttackPlayer routes by
                    // subState, so these calls reach the ripple code only while subState is still
                    // 3.
                    tryAttackPlayer();
                } else {
                    hasHazards = false;
                }
                break;
        }
        // Counts draw calls, so hazard timing follows the draw rate.
        hazardTick++;
    }

    private void updateSpikes() {
        // Called from draw on every frame. Each active spike is drawn, moved 8 px left and retired
        // once its X drops below 20.
        for (int i = 0; i < 2; i++) {
            if (spikeActive[i]) {
                int animFrame = 36 + (spikeFrame[i] % 5);
                screen.bossSprites.drawFrame(graphics, animFrame, spikeX[i], spikeY[i], false);

                spikeX[i] -= 8;
                if (spikeX[i] < 20) {
                    spikeActive[i] = false;
                }

                spikeFrame[i]++;

                // The test uses the frame just drawn and the X after the move. The player's X must
                // lie strictly between the frame's left and right edges, the spike's top must be
                // above the player's base, and spikeY must be below the player's top. Facing and
                // guarding are not checked, player states 4 and 6 are exempt, and a spike retired
                // this tick is still tested once.
                if (spikeX[i] + screen.bossSprites.frameRects[animFrame][2] < world.playerX) {
                    if (spikeX[i] + screen.bossSprites.frameRects[animFrame][3] > world.playerX) {
                        if (spikeY[i] + screen.bossSprites.frameRects[animFrame][0] < world.playerY) {
                            if (spikeY[i] > world.playerY - world.frameHeight) {
                                if (world.playerState != 4 && world.playerState != 6) {
                                    world.hurt(true);
                                    if (!world.sparkActive) {
                                        world.showHitSpark(world.playerX + 8, spikeY[i] - 10);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateLeapAttack() {
        switch (attackMode) {
            case 0:
                // Mode 0, the hop: frames cycle from 32 to 38.
                frame = 32 + (tick % 7);

                if (phase == 0) {
                    if (facingRight) {
                        posX -= horizStep;
                    } else {
                        posX += horizStep;
                    }

                    // Traced with facingRight and no scrolling, posX changes by -16, -12, -8, -4,
                    // 0, +4, +8 and so on. The actor backs off 40 px, is back at its start on tick
                    // 8, and is 72 px past it on tick 11, which ends the outbound leg.
                    horizStep -= 4;
                    posY += vertStep;
                    vertStep += 3;

                    // The drop speed grows by 3 per tick and is capped at the player's Y taken at
                    // leap start.
                    if (posY > groundY) {
                        posY = groundY;
                    }

                    // Hit tests start on tick 3, when the step reaches 0, and repeat on each tick
                    // until the leg ends. rangeX is the frame's negated slot 2.
                    if (horizStep <= 0) {
                        rangeX = (-screen.bossSprites.frameRects[frame][2]);
                        tryAttackPlayer();
                    }

                    // Ends the leg when the actor is more than 60 px from its anchor in world X,
                    // on either side.
                    if (posX + world.mapOffsetX - anchorX > 60 || posX + world.mapOffsetX - anchorX < -60) {
                        phase = 1;
                    }
                } else {
                    // Return leg: 14 px per axis per tick back toward the anchor. Each axis is
                    // clamped so it cannot pass the anchor, and the actor goes idle once both axes
                    // match.
                    if (facingRight) {
                        posX -= 14;
                        posY -= 14;

                        if (posY < anchorY - world.mapOffsetY) {
                            posY = anchorY - world.mapOffsetY;
                        }
                        if (posX < anchorX - world.mapOffsetX) {
                            posX = anchorX - world.mapOffsetX;
                        }

                        if (posX == anchorX - world.mapOffsetX && posY == anchorY - world.mapOffsetY) {
                            setIdle();
                        }
                    } else {
                        posX += 14;
                        posY -= 14;

                        if (posY < anchorY - world.mapOffsetY) {
                            posY = anchorY - world.mapOffsetY;
                        }
                        if (posX > anchorX - world.mapOffsetX) {
                            posX = anchorX - world.mapOffsetX;
                        }

                        if (posX == anchorX - world.mapOffsetX && posY == anchorY - world.mapOffsetY) {
                            setIdle();
                        }
                    }
                }
                break;
            case 1:
                // Mode 1 shows frames 22 to 31, then 18 down to 13, then 19 to 21, and starts the
                // sweep on tick 19.
                if (tick <= 9) {
                    frame = 22 + tick;
                } else if (tick <= 15) {
                    frame = 18 + (10 - tick);
                } else if (tick <= 18) {
                    frame = 3 + tick;
                } else {
                    // Starting the effect resets stateTimer, which drawAnimation counts up. While
                    // the effect plays, the actor alternates frames 91 and 92.
                    if (tick == 19) {
                        attacking = true;
                        stateTimer = 0;
                    }

                    if (attacking) {
                        frame = 91 + (tick % 2);
                    } else {
                        // After drawAnimation ends the sweep, frames 74 to 80 play over seven
                        // ticks counted from attackEnd, and then the actor goes idle.
                        int animTick = tick - attackEnd;
                        if (animTick <= 6) {
                            frame = 74 + animTick;
                        } else {
                            setIdle();
                        }
                    }
                }
                break;
            case 2:
                // Mode 2 shows frames 39 to 43 and starts the strikes on tick 5, cycling frames 48
                // to 51. After the strikes end it shows frames 42 down to 39.
                if (tick <= 4) {
                    frame = 39 + tick;
                } else {
                    if (tick == 5) {
                        attacking = true;
                        stateTimer = 0;
                    }

                    if (attacking) {
                        frame = 48 + (tick % 4);
                    } else {
                        int animTick = tick - attackEnd;
                        if (animTick <= 3) {
                            frame = 42 - animTick;
                        } else {
                            setIdle();
                        }
                    }
                }
                break;
        }
        tick++;
    }

    private void drawAnimation() {
        switch (attackMode) {
            case 1:
                // Mode 1 sweep: frames 58 to 73, one per draw call, on a 32-step cycle.
                frameTemp = 58 + (stateTimer % 16);
                // rangeX follows a triangle wave in 8 px steps: 0 up to 56, 64 down to 8, 0 down
                // to -56, then -64 up to -8. For example, boxPos 10 gives 64 - 16 = 48.
                int boxPos = stateTimer % 32;
                if (boxPos < 8) {
                    rangeX = 8 * boxPos;
                } else if (boxPos < 16) {
                    rangeX = 64 - (8 * (boxPos - 8));
                } else if (boxPos < 24) {
                    rangeX = -(8 * (boxPos - 16));
                } else if (boxPos < 32) {
                    rangeX = -(64 - (8 * (boxPos - 24)));
                }
                // rangeY and hitSpan always sum to 128. At boxPos 5, rangeY is 40 and hitSpan 88;
                // at boxPos 20, rangeY is 96 and hitSpan 32. sweepPointHits uses them as the
                // heights of two opposing points.
                if (boxPos < 16) {
                    rangeY = 8 * boxPos;
                    hitSpan = 128 - (8 * boxPos);
                } else {
                    rangeY = 128 - (8 * (boxPos - 16));
                    hitSpan = 8 * (boxPos - 16);
                }
                attackBaseY = posY + 24;
                // The hit test uses the values just computed, before the frame is drawn.
                tryAttackPlayer();
                screen.bossSprites.drawFrame(graphics, frameTemp, posX, attackBaseY, facingRight);
                // 48 draws (stateTimer 0 to 47) make one and a half sweep cycles. attackEnd lets
                // updateLeapAttack start its closing frames.
                if (stateTimer == 47) {
                    attacking = false;
                    attackEnd = tick;
                }
                break;
            case 2:
                // Mode 2 strikes: frames 52 to 57 repeat every six draws. section, which runs 0 to
                // 3 over the 24 draws, alternates the pair's spread between 30 and 60 px either
                // side.
                frameTemp = 52 + (stateTimer % 6);
                int section = stateTimer / 6;
                int offY = 0;
                // Frame 52 is raised 80 px and frame 53 40 px; the other frames sit at the base.
                if (frameTemp == 52) {
                    offY = 80;
                }
                if (frameTemp == 53) {
                    offY = 40;
                }

                if (section == 0 || section == 2) {
                    // Subtracting mapOffsetY turns this world-space Y into screen space, like the
                    // other scroll conversions in this class.
                    screen.bossSprites.drawFrame(graphics, frameTemp, posX + 30, 2308 - world.mapOffsetY - offY, facingRight);
                    screen.bossSprites.drawFrame(graphics, frameTemp, posX - 30, 2308 - world.mapOffsetY - offY, facingRight);
                    strikeY = 2308 - world.mapOffsetY - offY;
                    strikeRightX = posX + 30;
                    strikeLeftX = posX - 30;
                } else {
                    screen.bossSprites.drawFrame(graphics, frameTemp, posX + 60, 2308 - world.mapOffsetY - offY, facingRight);
                    screen.bossSprites.drawFrame(graphics, frameTemp, posX - 60, 2308 - world.mapOffsetY - offY, facingRight);
                    strikeRightX = posX + 60;
                    strikeLeftX = posX - 60;
                    strikeY = 2308 - world.mapOffsetY - offY;
                }

                // Frame 52, the highest, is never hit-tested.
                if (frameTemp >= 53) {
                    tryAttackPlayer();
                }

                // The strikes last 24 draws in all.
                if (stateTimer == 23) {
                    attacking = false;
                    attackEnd = tick;
                }
                break;
        }
        // Counts draw calls. For brawlers, the only kind that leaps, nothing in update() advances
        // stateTimer, so this is their clock.
        stateTimer++;
    }

    private void updateCountdown() {
        // Death takes priority. Otherwise counter climbs on each tick, and the state moves to
        // ST_PAUSE once counter exceeds 10.
        if (health <= 0) {
            startDeath();
        } else {
            counter++;
            if (counter > 10) {
                startPause();
            }
        }
    }

    private void updatePause() {
        tick++;
    }

    /**
     * The stagger lasts ticks 0..3 and then returns to idle or death. Each branch spawns one hit
     * effect per matching player state and frame. attackActive blocks a new effect until the
     * current one has finished drawing.
     */
    private void updateStagger() {
        if (world.playerState == 2) {
            // Player state 2 on player frame 12 starts effect 1. attackX ends up at posX, and
            // attackY is 20 px above a brawler's base or 55 px above the player's base for other
            // kinds.
            if (!attackActive && world.frame == 12) {
                attackActive = true;
                attackKind = 1;
                attackFrame = 0;
                if (world.facingRight) {
                    attackX = world.playerX + 40;
                } else {
                    attackX = world.playerX - 40;
                }
                attackX = posX;

                if (kind == KIND_BRAWLER) {
                    attackY = posY - 20;
                } else {
                    attackY = world.playerY - 55;
                }

                // A recoil starts only if none is running, so repeated hits do not restart it
                // mid-push.
                if (!recoiling) {
                    recoiling = true;
                    moveTick = 0;
                }
            }
        } else if (world.playerState == 16) {
            if (!attackActive && world.frame == 46) {
                attackActive = true;
                attackKind = 1;
                attackFrame = 0;

                if (world.facingRight) {
                    attackX = world.playerX + 35;
                } else {
                    attackX = world.playerX - 35;
                }

                attackY = world.playerY - 30;

                if (!recoiling) {
                    recoiling = true;
                    moveTick = 0;
                }
            }
        } else if (world.playerState == 22) {
            if (!attackActive && world.frame == 44) {
                attackActive = true;
                attackKind = 0;
                attackFrame = 0;

                if (world.facingRight) {
                    attackX = world.playerX + 50;
                } else {
                    attackX = world.playerX - 50;
                }

                attackY = world.playerY - 18;

                if (!recoiling) {
                    recoiling = true;
                    moveTick = 0;
                }
            }
        } else if (world.playerState == 12) {
            // Player state 12 has no frame condition, so a new effect starts as soon as the
            // previous one ends.
            if (!attackActive) {
                attackActive = true;
                attackKind = 3;
                attackFrame = 0;

                if (world.facingRight) {
                    attackX = world.playerX + 35;
                } else {
                    attackX = world.playerX - 40;
                }

                if (kind == KIND_BRAWLER) {
                    attackY = posY - 20;
                } else {
                    attackY = world.playerY - 20;
                }

                if (!recoiling) {
                    recoiling = true;
                    moveTick = 0;
                }
            }
        }

        switch (kind) {
            case KIND_RUNNER:
                frame = 0;
                // A runner escapes into an evade with a 20% chance per tick. The early return
                // skips the end-of-stagger check and tick++.
                if (screen.nextRandom(100) < 20) {
                    startEvade();
                    return;
                }
                break;
            case KIND_BRUTE:
                if (altForm) {
                    frame = 10;
                } else {
                    frame = 2;
                }
                // Brutes hold frame 10 in altForm or 2 otherwise, and counter with attack subState
                // 1 at 4% per tick.
                if (screen.nextRandom(100) < 4) {
                    subState = 1;
                    startAttack();
                }
                break;
            case KIND_BRAWLER:
                // Brawlers flicker through frames 82 to 85. Duelists have no case because nothing
                // here puts them in a stagger.
                frame = 82 + (tick % 4);
                break;
        }

        // A stagger lasts four updates (ticks 0 to 3) and then ends in idle or death.
        if (tick == 3) {
            if (health > 0) {
                setIdle();
            } else {
                startDeath();
            }
        }
        tick++;
    }

    private void updateRecoil() {
        // Facing right, the first step moves the actor left by moveSpeed + 2 and the second moves
        // it right by moveSpeed - 2, for a net 4 px; facing left mirrors this. With moveSpeed 6,
        // that is 8 px back and 4 px forward. Each step is skipped when blocked.
        if (facingRight) {
            if (moveTick == 0) {
                if (canMoveLeft()) {
                    posX -= moveSpeed + 2;
                }
            } else {
                if (canMoveRight()) {
                    posX += moveSpeed - 2;
                }
                recoiling = false;
            }
        } else {
            if (moveTick == 0) {
                if (canMoveRight()) {
                    posX += moveSpeed + 2;
                }
            } else {
                if (canMoveLeft()) {
                    posX -= moveSpeed - 2;
                }
                recoiling = false;
            }
        }
        moveTick++;
    }

    private void startEvade() {
        state = ST_EVADE;
        tick = 0;
        stateTimer = 0;
    }

    private void updateEvade() {
        // Counts evade ticks. Only runners evade, and nothing else advances this timer during an
        // evade.
        stateTimer++;
        frame = 70;
        moveSpeed = 8;

        // 4% chance per tick to break out into an attack.
        if (screen.nextRandom(100) < 4) {
            startAttack();
            return;
        }

        if (!world.hitConnected) {
            world.hitConnected = true;
        }

        // Player frames 14, 17, 20 and 25 show effects 2, 0, 2 and 3 but deal no damage. Each
        // shoves the actor 10 px in the direction the player faces, and attackActive keeps this to
        // one effect at a time.
        if (!attackActive && world.frame == 14) {
            attackActive = true;
            attackKind = 2;
            attackFrame = 0;
            attackX = posX;
            attackY = world.playerY - 50;

            if (!world.facingRight) {
                if (canMoveLeft()) {
                    posX -= 10;
                }
            } else {
                if (canMoveRight()) {
                    posX += 10;
                }
            }
        } else if (!attackActive && world.frame == 17) {
            attackActive = true;
            attackKind = 0;
            attackFrame = 0;
            attackX = posX;
            attackY = world.playerY - 60;

            if (!world.facingRight) {
                if (canMoveLeft()) {
                    posX -= 10;
                }
            } else {
                if (canMoveRight()) {
                    posX += 10;
                }
            }
        } else if (!attackActive && world.frame == 20) {
            attackActive = true;
            attackKind = 2;
            attackFrame = 0;
            attackX = posX;
            attackY = world.playerY - 35;

            if (!world.facingRight) {
                if (canMoveLeft()) {
                    posX -= 10;
                }
            } else {
                if (canMoveRight()) {
                    posX += 10;
                }
            }
        } else if (!attackActive && world.frame == 25) {
            attackActive = true;
            attackKind = 3;
            attackFrame = 0;
            attackX = posX;
            attackY = world.playerY - 40;

            if (!world.facingRight) {
                if (canMoveLeft()) {
                    posX -= 10;
                }
            } else {
                if (canMoveRight()) {
                    posX += 10;
                }
            }
        }

        // While the player is within 30 px, the actor keeps sliding 6 px in the direction the
        // player faces.
        if (distX < 30) {
            if (!world.facingRight) {
                if (canMoveLeft()) {
                    posX -= 6;
                }
            } else {
                if (canMoveRight()) {
                    posX += 6;
                }
            }
        }

        // Leaves once the player is out of state 3 and more than 10 evade ticks have passed: 40%
        // attack, otherwise idle.
        if (world.playerState != 3 && stateTimer > 10) {
            if (screen.nextRandom(100) < 40) {
                startAttack();
            } else {
                setIdle();
            }
        }
    }

    private void updateHurt() {
        // Player state 3 combo: frames 14, 17 and 20 each deal 4 and show effects 2, 0 and 2
        // without waiting for attackActive. Frame 25 waits for it, deals 4, shows effect 3 and
        // knocks the actor 20 px away from the player.
        if (world.playerState == 3) {
            moveSpeed = 8;

            if (!world.hitConnected) {
                world.hitConnected = true;
            }

            if (world.frame == 14) {
                damage(4);
                attackActive = true;
                attackKind = 2;
                attackFrame = 0;
                attackX = posX;
                attackY = world.playerY - 50;

                if (!recoiling) {
                    recoiling = true;
                    moveTick = 0;
                }
            } else if (world.frame == 17) {
                damage(4);
                attackActive = true;
                attackKind = 0;
                attackFrame = 0;
                attackX = posX;
                attackY = world.playerY - 60;

                if (!recoiling) {
                    recoiling = true;
                    moveTick = 0;
                }
            } else if (world.frame == 20) {
                damage(4);
                attackActive = true;
                attackKind = 2;
                attackFrame = 0;
                attackX = posX;
                attackY = world.playerY - 35;

                if (!recoiling) {
                    recoiling = true;
                    moveTick = 0;
                }
            } else {
                if (!attackActive && world.frame == 25) {
                    damage(4);
                    attackActive = true;
                    attackKind = 3;
                    attackFrame = 0;
                    attackX = posX;
                    attackY = world.playerY - 40;

                    if (facingRight) {
                        if (canMoveLeft()) {
                            posX -= 20;
                        }
                    } else {
                        if (canMoveRight()) {
                            posX += 20;
                        }
                    }
                }
            }
        } else if (world.playerState == 13 || world.playerState == 18) {
            moveSpeed = 5;

            if (world.frame == 43 && !attackActive) {
                damage(4);
                attackActive = true;
                attackKind = 0;
                attackFrame = 0;
                attackX = posX;
                attackY = world.playerY - 30;

                if (!recoiling) {
                    // A recoil started here uses speed 4, so 6 px back and 2 px forward.
                    moveSpeed = 4;
                    recoiling = true;
                    moveTick = 0;
                }
            } else if (world.frame == 25 && !attackActive) {
                damage(4);
                attackActive = true;
                attackKind = 3;
                attackFrame = 0;
                attackX = posX;

                if (kind == KIND_BRAWLER) {
                    attackY = posY - 20;
                } else {
                    attackY = world.playerY - 20;
                }

                if (!recoiling) {
                    moveSpeed = 4;
                    recoiling = true;
                    moveTick = 0;
                }
            }
        }

        switch (kind) {
            case KIND_RUNNER:
                // A runner evades with an 8% chance per hurt tick.
                if (screen.nextRandom(100) < 8) {
                    startEvade();
                    return;
                }
                frame = 0;
                break;
            case KIND_BRUTE:
                if (altForm) {
                    frame = 12;
                } else {
                    frame = 2;
                }
                // A brute counter-charges with a 5% chance per tick.
                if (screen.nextRandom(100) < 5) {
                    subState = 1;
                    startAttack();
                }
                break;
            case KIND_BRAWLER:
                // Brawlers animate from the world's stateTimer, not their own tick.
                frame = world.stateTimer % 4 + 82;
                break;
        }

        // Within 30 px, the actor is pushed 5 px in the direction the player faces.
        if (distX < 30) {
            if (!world.facingRight) {
                if (canMoveLeft()) {
                    posX -= 5;
                }
            } else {
                if (canMoveRight()) {
                    posX += 5;
                }
            }
        }
    }

    // Damage is ignored while evading or spinning
    private void damage(int amount) {
        // Health can go below zero. Reaching zero starts death at once, even from inside another
        // state's start method, such as startStagger.
        if (state != ST_EVADE && state != ST_SPIN_ATTACK) {
            health -= amount;
            if (health <= 0) {
                startDeath();
            }
        }
    }

    // Turn to face against the player's facing direction
    private void flipFacing(boolean playerFacingRight) {
        // Sets the actor to face against the player: a player facing right leaves the actor facing
        // left. Nothing changes when they already face opposite ways.
        if (playerFacingRight == facingRight) {
            facingRight = !playerFacingRight;
        }
    }

    private void startStun() {
        state = ST_STUN;
        tick = 0;
        flipFacing(world.facingRight);
    }

    /**
     * Stun resolves within a single update: it applies the counter hit and returns to idle or
     * death in the same call. The wave shot deals 40 damage. Special 0 on player frame 49 deals
     * 20, or 15 to duelists. Other specials deal none, but every case shows effect 3 and a 14-speed
     * recoil.
     */
    private void updateStun() {
        // A new counter hit lands only if no effect is showing or the current effect has passed
        // its frame 2.
        if (!attackActive || (attackActive && attackFrame > 2)) {
            if (world.frame == 49 || world.waveShotActive) {
                if (world.waveShotActive) {
                    damage(40);
                } else if (world.specialType == 0) {
                    if (kind == KIND_DUELIST) {
                        damage(15);
                    } else {
                        damage(20);
                    }
                }

                attackActive = true;
                attackKind = 3;
                attackFrame = 0;
                attackX = posX;
                attackY = world.playerY - 50;

                if (!recoiling) {
                    moveSpeed = 14;
                    recoiling = true;
                    moveTick = 0;
                }
            }
        }

        switch (kind) {
            case KIND_RUNNER:
                frame = 0;
                break;
            case KIND_BRUTE:
                if (altForm) {
                    frame = 10;
                } else {
                    frame = 2;
                }
                break;
        }

        // Stun never outlasts this update, because the state changes here to idle or death.
        if (health > 0) {
            setIdle();
        } else {
            startDeath();
        }
        tick++;
    }

    /**
     * facingRight is true when the player is to the right, as set in computeOffset, so this holds
     * when the player is on the side the flag points to. Leap attacks skip the test.
     */
    private boolean isPlayerAhead() {
        if (state == ST_LEAP_ATTACK) {
            return true;
        }
        if ((posX > world.playerX && !facingRight) || (posX <= world.playerX && facingRight)) {
            return true;
        }
        return false;
    }

    /**
     * Shared hit resolver. It bails out for player states 4, 6, 7, 21, 23 and 28, when the player
     * is not ahead, or while waveShotActive or quakeActive is set. Each kind tests its own reach
     * and applies one of the world's reactions. showHitSpark follows unless sparkActive, with a Y
     * that depends on the attack frame.
     */
    private void tryAttackPlayer() {
        // Checked in this order: player states 4, 7 and 6, then facing, then states 28, 23 and 21,
        // then active player specials.
        if (world.playerState == 4) {
            return;
        }
        if (world.playerState == 7) {
            return;
        }
        if (world.playerState == 6) {
            return;
        }
        if (!isPlayerAhead()) {
            return;
        }
        if (world.playerState == 28 || world.playerState == 23 || world.playerState == 21) {
            return;
        }
        if (world.waveShotActive || world.quakeActive) {
            return;
        }

        switch (kind) {
            case KIND_RUNNER:
                // Runner reach: the horizontal gap must be at most rangeX, and the player's base
                // must be strictly below posY - rangeY and no lower than posY.
                if (Math.abs(posX - world.playerX) > rangeX) {
                    return;
                }
                if (world.playerY <= posY - rangeY || world.playerY > posY) {
                    return;
                }

                // In these player states the world.hurt reaction applies at once, with no hit
                // counting.
                if (world.playerState == 12 || world.playerState == 13
                        || world.playerState == 18 || world.playerState == 17
                        || world.playerState == 25) {
                    world.hurt(!facingRight);

                    if (!world.sparkActive) {
                        if (frame == 59 || frame == 60) {
                            world.showHitSpark(world.playerX, posY - 30);
                        } else if (frame == 63 || frame == 64) {
                            world.showHitSpark(world.playerX, posY - 40);
                        } else {
                            world.showHitSpark(world.playerX, posY - 20);
                        }
                    }
                    return;
                }

                if (world.blocking) {
                    if (world.playerState == 21) {
                        return;
                    }

                    // Guarded hits are counted too: the first two land as takeGuardedHit, and the
                    // third and later as hurtWhileGuarding.
                    hitCount++;
                    if (hitCount > 2) {
                        world.hurtWhileGuarding(!facingRight);
                        if (!world.sparkActive) {
                            if (frame == 59 || frame == 60) {
                                world.showHitSpark(world.playerX, posY - 30);
                            } else if (frame == 63 || frame == 64) {
                                world.showHitSpark(world.playerX, posY - 40);
                            } else {
                                world.showHitSpark(world.playerX, posY - 20);
                            }
                        }
                    } else {
                        // In the runner, brute and brawler branches, takeHit and takeGuardedHit
                        // receive facingRight, while hurt and hurtWhileGuarding receive its
                        // negation.
                        world.takeGuardedHit(facingRight);
                        if (!world.sparkActive) {
                            if (frame == 59 || frame == 60) {
                                world.showHitSpark(world.playerX, posY - 30);
                            } else if (frame == 63 || frame == 64) {
                                world.showHitSpark(world.playerX, posY - 40);
                            } else {
                                world.showHitSpark(world.playerX, posY - 20);
                            }
                        }
                    }
                } else {
                    hitCount++;
                    if (hitCount > 2) {
                        world.hurt(!facingRight);

                        if (!world.sparkActive) {
                            if (frame == 59 || frame == 60) {
                                world.showHitSpark(world.playerX, posY - 30);
                            } else if (frame == 63 || frame == 64) {
                                world.showHitSpark(world.playerX, posY - 50);
                            } else {
                                world.showHitSpark(world.playerX, posY - 20);
                            }
                        }
                    } else {
                        world.takeHit(facingRight);

                        if (!world.sparkActive) {
                            if (frame == 59 || frame == 60) {
                                world.showHitSpark(world.playerX, posY - 30);
                            } else if (frame == 63 || frame == 64) {
                                world.showHitSpark(world.playerX, posY - 50);
                            } else {
                                world.showHitSpark(world.playerX, posY - 20);
                            }
                        }
                    }
                }
                break;

            case KIND_BRUTE:
                // Brute reach: distX must be below half the player's width plus half the brute's
                // width plus 10, and distY at most 30. Widths 30 and 50 give a limit of 50, so
                // distX 49 hits and 50 does not.
                if (!inRange(distX, distY, world.frameWidth, width, 10, 30)) {
                    return;
                }

                if (world.playerState == 12 || world.playerState == 13
                        || world.playerState == 18 || world.playerState == 17
                        || world.playerState == 25) {
                    world.hurt(!facingRight);

                    if (!world.sparkActive) {
                        if (altForm) {
                            world.showHitSpark(world.playerX, posY - 20);
                        } else {
                            world.showHitSpark(world.playerX, posY - 50);
                        }
                    }
                    return;
                }

                if (world.blocking) {
                    if (world.playerState == 21) {
                        return;
                    }

                    // Against a guard, subState 0 gives a guarded hit, while subState 1 hurts
                    // through the guard.
                    if (altForm) {
                        if (subState == 0) {
                            world.takeGuardedHit(facingRight);
                            if (!world.sparkActive) {
                                world.showHitSpark(world.playerX, posY - 20);
                            }
                        } else {
                            world.hurtWhileGuarding(!facingRight);
                            if (!world.sparkActive) {
                                world.showHitSpark(world.playerX, posY - 40);
                            }
                        }
                    } else {
                        if (subState == 0) {
                            world.takeGuardedHit(facingRight);
                        } else {
                            world.hurtWhileGuarding(!facingRight);
                        }
                        if (!world.sparkActive) {
                            world.showHitSpark(world.playerX, posY - 50);
                        }
                    }
                } else {
                    if (subState == 0) {
                        world.takeHit(facingRight);
                    } else {
                        world.hurt(!facingRight);
                    }

                    // An unguarded altForm hit puts the spark 10 px below the frame's top.
                    if (!world.sparkActive) {
                        if (altForm) {
                            world.showHitSpark(world.playerX, posY + screen.bossSprites.frameRects[frame][0] + 10);
                        } else {
                            world.showHitSpark(world.playerX, posY - 50);
                        }
                    }
                }
                break;

            case KIND_BRAWLER:
                // Vertical test for the brawler's attack: the frame bottom (posY + rangeY) must
                // not be above the player's top, and the point 20 px above it must not be below
                // the player's base.
                if (state == ST_ATTACK) {
                    if (posY + rangeY < world.playerY - world.frameHeight) {
                        return;
                    }
                    if (posY + rangeY - 20 > world.playerY) {
                        return;
                    }

                    // The player must be no more than 30 px past the reach edge, and at least 10 px
                    // from posX on the facing side.
                    if ((facingRight && (posX + rangeX >= world.playerX - 30) && world.playerX >= posX + 10)
                            || (!facingRight && (posX - rangeX <= world.playerX + 30) && world.playerX <= posX - 10)) {
                        if (world.playerState == 12 || world.playerState == 13
                                || world.playerState == 18 || world.playerState == 17
                                || world.playerState == 25) {
                            world.hurt(!facingRight);

                            if (!world.sparkActive) {
                                world.showHitSpark(world.playerX, posY + rangeY);
                            }
                            return;
                        }

                        if (world.blocking) {
                            world.takeGuardedHit(facingRight);
                            if (!world.sparkActive) {
                                world.showHitSpark(world.playerX, posY + rangeY);
                            }
                        } else {
                            world.takeHit(facingRight);
                            if (!world.sparkActive) {
                                world.showHitSpark(world.playerX, posY + rangeY);
                            }
                        }
                    }
                } else if (state == ST_LEAP_ATTACK) {
                    switch (attackMode) {
                        case 0:
                            if (!((facingRight && (posX + rangeX > world.playerX - 20))
                                    || (!facingRight && (posX - rangeX < world.playerX + 20)))) {
                                return;
                            }

                            // A hop hit also pulls the player 16 px toward the actor on each tick
                            // that it lands.
                            if (facingRight) {
                                world.playerX = world.playerX - 16;
                            } else {
                                world.playerX = world.playerX + 16;
                            }

                            if (world.blocking) {
                                world.hurtWhileGuarding(!facingRight);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, world.playerY - 20);
                                }
                            } else {
                                world.hurt(!facingRight);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, world.playerY - 30);
                                }
                            }
                            break;
                        case 1:
                            // A sweep hit depends only on the two sweep points; guarding turns it
                            // into hurtWhileGuarding instead of stopping it.
                            if (!sweepPointHits()) {
                                return;
                            }

                            if (world.blocking) {
                                world.hurtWhileGuarding(!facingRight);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, sweepHitY);
                                }
                            } else {
                                world.hurt(!facingRight);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, sweepHitY);
                                }
                            }
                            break;
                        case 2:
                            // One of the two strikes must be within 30 px of the player's X, and
                            // strikeY must be below the player's top.
                            if (Math.abs(strikeRightX - world.playerX) >= 30) {
                                if (Math.abs(strikeLeftX - world.playerX) >= 30) {
                                    return;
                                }
                            }
                            if (strikeY <= world.playerY - world.frameHeight) {
                                return;
                            }

                            if (world.blocking) {
                                world.hurtWhileGuarding(!facingRight);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, world.playerY - 30);
                                }
                            } else {
                                world.hurt(!facingRight);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, world.playerY - 60);
                                }
                            }
                            break;
                    }
                }
                break;

            case KIND_DUELIST:
                switch (subState) {
                    case 0:
                        // A guard fully stops duelist subState 0, which reaches out to aggroRange
                        // in distX.
                        if (world.blocking || distX > aggroRange) {
                            return;
                        }

                        // Player states 12 and 13 get world.hurt; any other state gets takeHit.
                        if (world.playerState == 12 || world.playerState == 13) {
                            world.hurt(true);
                        } else {
                            world.takeHit(false);
                        }

                        if (!world.sparkActive) {
                            world.showHitSpark(world.playerX, posY - 60);
                        }
                        break;
                    case 2:
                        // subState 2 reaches 60 px, is stopped by a guard, and sets the world's
                        // knockback to 14.
                        if (world.blocking || distX > 60) {
                            return;
                        }
                        world.hurt(true);
                        world.knockbackDistance = 14;
                        if (!world.sparkActive) {
                            world.showHitSpark(world.playerX + 8, posY - 60);
                        }
                        break;
                    case 3:
                        // Variant 0 does no position test here, because drawHazards has already
                        // matched a blast to the player. A guard only softens the hit to
                        // hurtWhileGuarding.
                        if (variant == 0) {
                            if (world.blocking) {
                                world.hurtWhileGuarding(true);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, posY - 30);
                                }
                            } else {
                                world.hurt(true);
                                if (!world.sparkActive) {
                                    world.showHitSpark(world.playerX, posY - 60);
                                }
                            }
                        } else {
                            for (int i = 0; i < 5; i++) {
                                // hazardFrame 14 or 15 limits hits to the first two frames of a
                                // ripple. A ripple that has finished keeps frame 19, and one not
                                // yet started frame 0, and both are rejected. The first hit
                                // returns, so one tick never hits twice.
                                if (Math.abs(hazardX[i] - world.playerX) < 30) {
                                    if (world.playerY > posY - 20) {
                                        if (hazardFrame[i] >= 14 && hazardFrame[i] < 16) {
                                            if (world.blocking) {
                                                world.hurtWhileGuarding(true);
                                            } else {
                                                world.hurt(true);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Tests the two sweep points from drawAnimation mode 1. A point hits when it is within 14 px
     * of the player horizontally and its Y lies strictly between 16 px above the player's top and
     * 10 px below the player's bottom. sweepHitY, the point plus 10, becomes the hit spark Y. Facing
     * decides which side is paired with rangeY and which with hitSpan. Example: attackBaseY 200
     * and rangeY 40 put the point at 160. A player with bottom 180 and height 40 has its top at
     * 140: 176 > 140 and 150 < 180, so it hits with sweepHitY 170.
     */
    private boolean sweepPointHits() {
        // Facing right, the rangeY point is tried on the right and the hitSpan point on the left.
        // The !facingRight block swaps the sides, and only one of the two blocks runs.
        if (facingRight) {
            boolean hitRight = Math.abs((posX + rangeX) - world.playerX) < 14;
            boolean hitLeft = Math.abs((posX - rangeX) - world.playerX) < 14;

            if (hitRight) {
                if ((attackBaseY - rangeY + 16) > world.playerY - world.frameHeight) {
                    if ((attackBaseY - rangeY - 10) < world.playerY) {
                        sweepHitY = attackBaseY - rangeY + 10;
                        return true;
                    }
                }
            }
            if (hitLeft) {
                if ((attackBaseY - hitSpan + 16) > world.playerY - world.frameHeight) {
                    if ((attackBaseY - hitSpan - 10) < world.playerY) {
                        sweepHitY = attackBaseY - hitSpan + 10;
                        return true;
                    }
                }
            }
        }
        if (!facingRight) {
            boolean hitLeft = Math.abs((posX - rangeX) - world.playerX) < 14;
            boolean hitRight = Math.abs((posX + rangeX) - world.playerX) < 14;

            if (hitLeft) {
                if ((attackBaseY - rangeY + 16) > world.playerY - world.frameHeight) {
                    if ((attackBaseY - rangeY - 10) < world.playerY) {
                        sweepHitY = attackBaseY - rangeY + 10;
                        return true;
                    }
                }
            }
            if (hitRight) {
                if ((attackBaseY - hitSpan + 16) > world.playerY - world.frameHeight) {
                    if ((attackBaseY - hitSpan - 10) < world.playerY) {
                        sweepHitY = attackBaseY - hitSpan + 10;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void drawSpark(int x, int y) {
        // Draws frames 37 to 47 of the effect sheet over sparkTick 0 to 10, 15 px right and down
        // of the given point. draw passes a Y that rises 2 px per tick.
        if (sparkTick <= 10) {
            screen.effectSprites.drawFrame(graphics, 37 + sparkTick, x + 15, y + 15, true);
        } else {
            showSpark = false;
        }
        sparkTick++;
    }

    private void drawAttackEffect(int effectType) {
        // Kinds 0 to 2 draw two blast sprites for two frames and end on the third call. Kind 3
        // draws one sprite, then three drawSlash steps, and ends on the fifth call. The call that
        // ends an effect draws nothing.
        switch (effectType) {
            case 0:
                if (attackFrame == 0) {
                    screen.drawSprite(world.blastSprite1, attackX - 36, attackY - 1, 20);
                    screen.drawSprite(world.blastSprite2, attackX - 15, attackY, 20);
                } else if (attackFrame == 1) {
                    screen.drawSprite(world.blastSprite1, attackX - 56, attackY - 1, 20);
                    screen.drawSprite(world.blastSprite2, attackX - 5, attackY, 20);
                } else {
                    attackActive = false;
                }
                break;
            case 1:
                if (attackFrame == 0) {
                    screen.drawSprite(world.blastSprite3, attackX - 9, attackY + 3, 20);
                    screen.drawSprite(world.blastSprite4, attackX - 4, attackY - 19, 20);
                } else if (attackFrame == 1) {
                    screen.drawSprite(world.blastSprite3, attackX - 12, attackY + 13, 20);
                    screen.drawSprite(world.blastSprite4, attackX - 1, attackY - 28, 20);
                } else {
                    attackActive = false;
                }
                break;
            case 2:
                if (attackFrame == 0) {
                    screen.drawSprite(world.blastSprite5, attackX - 25, attackY - 10, 20);
                    screen.drawSprite(world.blastSprite6, attackX - 8, attackY - 2, 20);
                } else if (attackFrame == 1) {
                    screen.drawSprite(world.blastSprite5, attackX - 32, attackY - 13, 20);
                    screen.drawSprite(world.blastSprite6, attackX - 1, attackY + 2, 20);
                } else {
                    attackActive = false;
                }
                break;
            case 3:
                if (attackFrame == 0) {
                    screen.drawSprite(world.blastSprite7, attackX - 4, attackY + 2, 3);
                } else if (attackFrame == 1) {
                    drawSlash(8);
                } else if (attackFrame == 2) {
                    drawSlash(9);
                } else if (attackFrame == 3) {
                    drawSlash(10);
                } else {
                    attackActive = false;
                }
                break;
        }
        // Advances even on the ending call; a new effect resets it to 0.
        attackFrame++;
    }

    private void drawSlash(int step) {
        // Steps 8, 9 and 10 spread the six sprites by 0, 20 and 40 px (offsetX), 0, 6 and 12
        // (offsetY), and 0, 13 and 26 (offsetZ). The spread is centred on a base 34 px left of and
        // 32 px above the effect anchor.
        int offsetX = (step - 8) * 20;
        int offsetY = (step - 8) * 6;
        int offsetZ = (step - 8) * 13;

        int baseX = attackX - 34;
        int baseY = attackY - 32;

        screen.drawSprite(world.blastSprite1, baseX + 19 + offsetX, baseY + 32, 20);
        screen.drawSprite(world.blastSprite2, baseX - offsetX, baseY + 30, 20);
        screen.drawSprite(world.blastSprite3, baseX + 32 + offsetY, baseY - offsetX, 20);
        screen.drawSprite(world.blastSprite4, baseX + 23 - offsetY, baseY + 20 + offsetX, 20);
        screen.drawSprite(world.blastSprite5, baseX + 23 + offsetX, baseY + 27 + offsetZ, 20);
        screen.drawSprite(world.blastSprite6, baseX + 9 - offsetX, baseY + 20 - offsetZ, 20);
    }

    private void startSpin() {
        state = ST_SPIN_ATTACK;
        tick = 0;
        stateTimer = 0;
    }

    /**
     * Frames 31..34, then alternating 34 and 35. The spin ends only after stateTimer passes 20 and
     * world.attacking is false.
     */
    private void updateSpin() {
        if (tick < 4) {
            frame = 31 + tick;
        } else {
            frame = 34 + (tick % 2);
        }

        if (!world.attacking && stateTimer > 20) {
            startRecover();
        }

        tick++;
    }

    private void startRecover() {
        state = ST_RECOVER;
        tick = 0;
    }

    private void updateRecover() {
        // Unwinds through frames 34 down to 31, then decides on tick 4.
        if (tick < 4) {
            frame = 34 - tick;
        } else {
            // Attacks if the player is attacking, otherwise on a 50/50 roll, using subState 3 when
            // the player guards and 2 otherwise.
            if (world.attacking || screen.nextRandom(100) < 50) {
                if (world.blocking) {
                    subState = 3;
                } else {
                    subState = 2;
                }
                startAttack();
            } else {
                setIdle();
            }
        }
        tick++;
    }

    private void maybeAttack() {
        // Only duelists react. One roll gives a 6% spin and a 4% attack (rolls 6 to 9), and
        // neither starts while already attacking or spinning.
        if (kind == KIND_DUELIST) {
            int rnd = screen.nextRandom(100);
            if (rnd < 6) {
                if (state != ST_SPIN_ATTACK && state != ST_ATTACK) {
                    startSpin();
                }
            } else if (rnd < 10) {
                if (state != ST_ATTACK && state != ST_SPIN_ATTACK) {
                    if (world.blocking) {
                        subState = 3;
                    } else {
                        subState = 2;
                    }
                    startAttack();
                }
            }
        }
    }

    private void checkPlayerContact() {
        // Dead actors and dormant ST_WALK actors cannot be hit.
        if (health > 0 && state != ST_WALK) {
            if (world.playerState == 6 || world.waveShotActive) {
                // Player specials are checked before the facing test, so they hit from either
                // side.
                switch (world.specialType) {
                    case 0:
                        // Special 0 stuns when inRange passes with reach 30 and vertical 40, distX
                        // is under 20 (30 for duelists), and the player is on frame 49.
                        int range = 20;
                        if (kind == KIND_DUELIST) {
                            range = 30;
                        }

                        if (inRange(distX, distY, world.frameWidth, width, 30, 40)
                                && distX < range && world.frame == 49) {
                            startStun();
                            return;
                        }
                        break;
                    case 1:
                        // Special 1 stuns while the shot is active and the wave shot's X plus 16
                        // is within 20 px of posX.
                        int waveX = world.waveShotX + 16;
                        if (Math.abs(waveX - posX) < 20) {
                            if (world.waveShotActive) {
                                startStun();
                                return;
                            }
                        }
                        break;
                    case 2:
                        // Special 2 deals 80 on the single update where the world's stateTimer is
                        // 10. It hits any actor within 40 px of the screen horizontally and
                        // overlapping it vertically, and normal contact checks still follow.
                        if (world.stateTimer == 10) {
                            if (posX > -40 && posX < GameScreen.screenWidth + 40) {
                                if (posY > 0 && posY - height < GameScreen.screenHeight) {
                                    damage(80);
                                }
                            }
                        }
                        break;
                }
            }

            // The player must face the actor: an actor on the right is ignored while the player
            // faces left, and an actor on the left while the player faces right.
            if (posX > world.playerX && !world.facingRight || posX < world.playerX && world.facingRight) {
                return;
            }
            // Runners and brutes ignore hits while busy attacking, except during a leap.
            if (kind < KIND_BRAWLER && busy && state != ST_LEAP_ATTACK) {
                return;
            }

            // Runners, brutes and brawlers outside ST_THROW and leaps react by changing state to
            // stagger or hurt. Duelists and actors in those two states take damage in place instead,
            // with taller vertical tolerances of 100 to 130 px.
            if (state != ST_THROW && state != ST_LEAP_ATTACK && kind != KIND_DUELIST) {
                if (!world.attacking) {
                    return;
                }

                // Player state 2 (reach 5, vertical 40) and state 12 (reach 20, vertical 30)
                // stagger runners, brawlers and non-alt brutes.
                if ((world.playerState == 2 && inRange(distX, distY, world.frameWidth, width, 5, 40))
                        || (world.playerState == 12 && inRange(distX, distY, world.frameWidth, width, 20, 30))) {
                    switch (kind) {
                        case KIND_RUNNER:
                        case KIND_BRAWLER:
                            startStagger();
                            break;
                        case KIND_BRUTE:
                            // Brutes in altForm are never knocked into a stagger.
                            if (altForm) {
                                return;
                            }
                            startStagger();
                            break;
                        default:
                            return;
                    }
                } else if (world.playerState == 16
                        && world.frame == 45
                        && inRange(distX, distY, world.frameWidth, width, 10, 40)) {
                    // Player state 16 staggers only on player frame 45, with reach 10.
                    startStagger();
                } else if (world.playerState == 22
                        && inRange(distX, distY, world.frameWidth, width, 15, 40)) {
                    startStagger();
                } else if ((world.playerState == 13 || world.playerState == 3 || world.playerState == 18)
                        && inRange(distX, distY, world.frameWidth, width, 10, 40)
                        && state != ST_EVADE) {
                    // Player states 13, 3 and 18 at reach 10 cause ST_HURT instead, but not while
                    // the actor is evading.
                    startHurt();
                }
            } else {
                if (!world.attacking) {
                    return;
                }

                // Duelists get 10 px more reach, and the vertical tolerance in this branch is 100
                // to 130 px.
                int xOffset = 0;
                if (kind == KIND_DUELIST) {
                    xOffset = 10;
                }

                // Player state 2 on frame 12 deals 5 damage and shows effect 1 at posX, 55 px
                // above the player's base; a duelist is also pushed 5 px right. The return keeps
                // the later branches from running.
                if (world.playerState == 2 && inRange(distX, distY, world.frameWidth, width, xOffset, 100)) {
                    if (!attackActive && world.frame == 12) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 5;
                            }
                        }

                        if (!world.hitConnected) {
                            world.hitConnected = true;
                        }

                        damage(5);
                        attackActive = true;
                        attackKind = 1;
                        attackFrame = 0;

                        if (world.facingRight) {
                            attackX = world.playerX + 40;
                        } else {
                            attackX = world.playerX - 40;
                        }

                        attackX = posX;
                        attackY = world.playerY - 55;
                    }

                    maybeAttack();
                    return;
                }

                // Player state 12 on frame 25 deals 5 and shows effect 3. While the player stays
                // in state 12 within reach, each tick has an 8% chance to start a spin, during
                // which damage is ignored.
                if (world.playerState == 12
                        && inRange(distX, distY, world.frameWidth, width, 20, 130)) {
                    if (!attackActive && world.frame == 25) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 5;
                            }
                        }

                        damage(5);
                        attackActive = true;
                        attackKind = 3;
                        attackFrame = 0;

                        if (world.facingRight) {
                            attackX = world.playerX + 35;
                        } else {
                            attackX = world.playerX - 40;
                        }

                        if (kind == KIND_BRAWLER) {
                            attackY = posY - 20;
                        } else {
                            attackY = world.playerY - 20;
                        }
                    }

                    if (state != ST_SPIN_ATTACK && screen.nextRandom(100) < 8) {
                        startSpin();
                    }
                } else if (world.playerState == 16
                        && world.frame == 45
                        && inRange(distX, distY, world.frameWidth, width, 10, 100)) {
                    // Player state 16 on frame 45 deals 5 and shows effect 1, with the same 8%
                    // spin chance.
                    if (!attackActive) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 5;
                            }
                        }

                        if (!world.hitConnected) {
                            world.hitConnected = true;
                        }

                        damage(5);
                        attackActive = true;
                        attackKind = 1;
                        attackFrame = 0;

                        if (world.facingRight) {
                            attackX = world.playerX + 35;
                        } else {
                            attackX = world.playerX - 35;
                        }

                        attackY = world.playerY - 30;
                    }

                    if (state != ST_SPIN_ATTACK && screen.nextRandom(100) < 8) {
                        startSpin();
                    }
                } else if (world.playerState == 22
                        && inRange(distX, distY, world.frameWidth, width, 15, 100)) {
                    // Player state 22 on frame 44 deals 5 and shows effect 0, 50 px in front of
                    // the player.
                    if (!attackActive && world.frame == 44) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 5;
                            }
                        }

                        damage(5);
                        attackActive = true;
                        attackKind = 0;
                        attackFrame = 0;
                        if (world.facingRight) {
                            attackX = world.playerX + 50;
                        } else {
                            attackX = world.playerX - 50;
                        }

                        attackY = world.playerY - 18;
                    }

                    maybeAttack();
                } else if ((world.playerState == 13 || world.playerState == 18)
                        && inRange(distX, distY, world.frameWidth, width, 10, 130)) {
                    // Player states 13 and 18: frame 43 waits for attackActive, but frame 25 is
                    // not gated by it.
                    if (world.frame == 43 && !attackActive) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 5;
                            }
                        }

                        damage(4);
                        attackActive = true;
                        attackKind = 0;
                        attackFrame = 0;
                        attackX = posX;

                        if (kind == KIND_BRAWLER) {
                            attackY = posY - 20;
                        } else {
                            attackY = world.playerY - 20;
                        }
                    } else if (world.frame == 25) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 6;
                            }
                        }

                        damage(4);
                        attackActive = true;
                        attackKind = 3;
                        attackFrame = 0;
                        attackX = posX;

                        if (kind == KIND_BRAWLER) {
                            attackY = posY - 20;
                        } else {
                            attackY = world.playerY - 30;
                        }
                    }

                    maybeAttack();
                } else if (world.playerState == 3
                        && inRange(distX, distY, world.frameWidth, width, 10, 120)) {
                    // Player state 3 within reach (vertical 120) marks the hit as connected and
                    // sets pendingHit on every such tick. It deals 4 on frames 14, 17, 20 and 25
                    // with effects 2, 0, 2 and 3, and pushes duelists 4, 4, 4 and 8 px right.
                    if (!world.hitConnected) {
                        world.hitConnected = true;
                    }

                    pendingHit = true;

                    if (!attackActive && world.frame == 14) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 4;
                            }
                        }

                        damage(4);
                        attackActive = true;
                        attackKind = 2;
                        attackFrame = 0;
                        attackX = posX;

                        if (kind == KIND_BRAWLER) {
                            attackY = posY - 20;
                        } else {
                            attackY = world.playerY - 50;
                        }
                    } else if (!attackActive && world.frame == 17) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 4;
                            }
                        }

                        damage(4);
                        attackActive = true;
                        attackKind = 0;
                        attackFrame = 0;
                        attackX = posX;

                        if (kind == KIND_BRAWLER) {
                            attackY = posY - 20;
                        } else {
                            attackY = world.playerY - 60;
                        }
                    } else if (!attackActive && world.frame == 20) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 4;
                            }
                        }

                        damage(4);
                        attackActive = true;
                        attackKind = 2;
                        attackFrame = 0;
                        attackX = posX;

                        if (kind == KIND_BRAWLER) {
                            attackY = posY - 20;
                        } else {
                            attackY = world.playerY - 35;
                        }
                    } else if (!attackActive && world.frame == 25) {
                        if (kind == KIND_DUELIST) {
                            if (canMoveRight()) {
                                posX += 8;
                            }
                        }

                        damage(4);
                        attackActive = true;
                        attackKind = 3;
                        attackFrame = 0;
                        attackX = posX;

                        if (kind == KIND_BRAWLER) {
                            attackY = posY - 20;
                        } else {
                            attackY = world.playerY - 40;
                        }
                    }

                    maybeAttack();
                }
            }
        }
    }

    /**
     * Returns the signed horizontal distance from targetX to the player's visual centre.
     * frameInfo stores four values per frame and slot 2 is read, so frame 3 uses index 14. When
     * the player does not face right, the slot is mirrored as w minus it. Example: x 100, w 20,
     * slot value 4, facing right gives 100 - 4 + 10 = 106; with targetX 90 the result is 16.
     */
    private int computeOffset(int x, int w, boolean facing, int frameIdx, int targetX, boolean updateFacing) {
        int offsetX = 0;

        if (facing) {
            offsetX = x - world.frameInfo[(frameIdx << 2) + 2];
        } else {
            offsetX = x - (w - world.frameInfo[(frameIdx << 2) + 2]);
        }

        offsetX += (w >> 1);
        int offset = offsetX - targetX;

        // Duelists are never turned here. Other kinds ignore offsets within 4 px either way, so
        // facing does not flicker when they are aligned with the player, and they keep their
        // facing while busy or while the player is in state 6.
        if (updateFacing && kind != KIND_DUELIST) {
            // A positive offset means the player's centre is to the right of posX, and that sets
            // facingRight to true.
            if (offset > 4) {
                if (busy) {
                    return offset;
                }
                if (world.playerState == 6) {
                    return offset;
                }
                trySetFacing(true);
            } else if (offset < -4) {
                if (busy) {
                    return offset;
                }
                if (world.playerState == 6) {
                    return offset;
                }
                trySetFacing(false);
            }
        }

        return offset;
    }

    private void startSweep() {
        // Brute form change. The sweep leaves altForm and narrows aggroRange to 50; the charge
        // below returns to altForm and 60. Both reset stateTimer, so the next change needs another
        // 50 ticks.
        state = ST_SWEEP;
        altForm = false;
        aggroRange = 50;
        tick = 0;
        stateTimer = 0;
    }

    private void updateSweep() {
        // Frame 9, then 75 down to 68, then 0. startCharge plays the mirror sequence: 0, 68 to 75,
        // then 9.
        if (tick == 0) {
            frame = 9;
        } else if (tick <= 8) {
            frame = 76 - tick;
        } else if (tick == 9) {
            frame = 0;
        } else {
            setIdle();
        }
        tick++;
    }

    private void startCharge() {
        state = ST_CHARGE;
        altForm = true;
        aggroRange = 60;
        tick = 0;
        stateTimer = 0;
    }

    private void updateCharge() {
        if (tick == 0) {
            frame = 0;
        } else if (tick <= 8) {
            frame = tick + 67;
        } else if (tick == 9) {
            frame = 9;
        } else {
            setIdle();
        }
        tick++;
    }

    private static boolean inRange(int dx, int dy, int w1, int w2, int reach, int maxDy) {
        // Integer halves round down: widths 31 and 20 with reach 5 give 15 + 10 + 5 = 30, so dx 29
        // passes. The vertical test allows equality; the horizontal test does not.
        if (dx < ((w2 >> 1) + (w1 >> 1)) + reach) {
            if (dy <= maxDy) {
                return true;
            }
        }
        return false;
    }

    private void decideNextState() {
        // No decisions are made once the world's health is zero or below.
        if (world.health <= 0) {
            return;
        }

        // Wake rules: runners and duelists leave ST_WALK within 100 px. After waking, the roll
        // below runs in the same update.
        if (kind == KIND_RUNNER || kind == KIND_DUELIST) {
            if (state == ST_WALK) {
                if (distX < 100) {
                    setIdle();
                }
            }
        } else if (kind == KIND_BRUTE) {
            if (state == ST_WALK) {
                // Brutes leave ST_WALK only past scroll 2250 once dialogSection is 2 (the stage's
                // second dialog has ended), entering with a burst.
                if (world.mapOffsetX > 2250 && world.dialogSection == 2) {
                    startBurst();
                }
            }
        } else if (kind == KIND_BRAWLER) {
            if (state == ST_WALK) {
                if (distX < 100) {
                    // Brawlers also wait for doorOpen. Vertical roaming is then limited to 60 px
                    // above and 20 px below the wake position; posY 150 gives 90..170.
                    if (world.doorOpen) {
                        maxY = posY + 20;
                        minY = posY - 60;
                        setIdle();
                    }
                }
            }
        }

        // One roll per tick is shared across the branches, with cumulative thresholds. An idle
        // runner in range gets 0..3 attack (4%), 4..5 throw (2%) and 6..9 chase (4%).
        int rnd = screen.nextRandom(100);

        switch (state) {
            case ST_IDLE:
                switch (kind) {
                    case KIND_RUNNER:
                        // Idle runner in range: 4% attack, 2% throw, and 4% chase away from the
                        // player, opposite to its facing. Out of range: 10% chase toward the
                        // player.
                        if (distX <= aggroRange) {
                            if (rnd < 4) {
                                startAttack();
                            } else if (rnd < 6) {
                                startThrow();
                            } else if (rnd < 10) {
                                if (facingRight) {
                                    moveLeft = true;
                                } else {
                                    moveRight = true;
                                }
                                startChase();
                            }
                        } else {
                            if (rnd < 10) {
                                if (facingRight) {
                                    moveRight = true;
                                } else {
                                    moveLeft = true;
                                }
                                startChase();
                            }
                        }
                        break;
                    case KIND_BRUTE:
                        // Idle brute in range: 6% attack, split 70/30 by a second roll between
                        // subState 0 and 1, and 3% backing off.
                        if (distX <= aggroRange) {
                            if (rnd < 6) {
                                int roll = screen.nextRandom(100);
                                if (roll < 70) {
                                    subState = 0;
                                } else {
                                    subState = 1;
                                }
                                startAttack();
                            } else if (rnd < 9) {
                                if (facingRight) {
                                    moveLeft = true;
                                    moveRight = false;
                                } else {
                                    moveRight = true;
                                    moveLeft = false;
                                }
                                startChase();
                            }
                        } else {
                            // More than 30 px beyond range there is a 15% chance to rush, and
                            // the rest of the decision is skipped.
                            if (distX > aggroRange + 30) {
                                if (rnd < 15) {
                                    startRush();
                                    return;
                                }
                            }

                            // Falls through with the same roll. Beyond aggroRange + 30, rolls 0 to
                            // 14 have already started a rush, so only 15 to 19 (chase) remain. In
                            // the nearer band, rolls 0 to 7 change form once stateTimer passes 50,
                            // 8 to 11 charge, and 12 to 19 chase toward the player.
                            if (rnd < 8) {
                                if (stateTimer > 50) {
                                    if (altForm) {
                                        startSweep();
                                    } else {
                                        startCharge();
                                    }
                                }
                            } else if (rnd < 12) {
                                subState = 1;
                                startAttack();
                            } else if (rnd < 20) {
                                if (facingRight) {
                                    moveRight = true;
                                    moveLeft = false;
                                } else {
                                    moveLeft = true;
                                    moveRight = false;
                                }
                                startChase();
                            }
                        }
                        break;
                    case KIND_BRAWLER:
                        // Idle brawler in range: rolls 0 to 7 attack and 8 to 19 leap, both only
                        // when distY is under 90, and rolls 20 to 29 back off. Out of range: 10%
                        // chase toward the player.
                        if (distX <= aggroRange) {
                            if (rnd < 8) {
                                if (distY < 90) {
                                    startAttack();
                                }
                            } else if (rnd < 20) {
                                if (distY < 90) {
                                    // Picks leap mode 0, 1 or 2. When the actor stands more than 6
                                    // px lower than the player, mode 0 is replaced by 1 or 2.
                                    attackMode = (byte) screen.nextRandom(3);

                                    if (posY > world.playerY + 6) {
                                        if (attackMode == 0) {
                                            attackMode = (byte) (screen.nextRandom(2) + 1);
                                        }
                                    }

                                    startLeapAttack();
                                }
                            } else if (rnd < 30) {
                                if (facingRight) {
                                    moveLeft = true;
                                } else {
                                    moveRight = true;
                                }
                                startChase();
                            }
                        } else {
                            if (rnd < 10) {
                                if (facingRight) {
                                    moveRight = true;
                                    moveLeft = false;
                                } else {
                                    moveLeft = true;
                                    moveRight = false;
                                }
                                startChase();
                            }
                        }
                        break;
                    case KIND_DUELIST:
                        // Idle duelist in range: 4% close attack once stateTimer exceeds 20
                        // (subState 3 if the player guards, else 0), and 3% backing off.
                        if (distX <= aggroRange) {
                            if (rnd < 4) {
                                if (stateTimer > 20) {
                                    if (world.blocking) {
                                        subState = 3;
                                    } else {
                                        subState = 0;
                                    }
                                    startAttack();
                                    // Resetting after startAttack restarts the 20-tick cooldown.
                                    stateTimer = 0;
                                }
                            } else if (rnd < 7) {
                                if (facingRight) {
                                    moveLeft = true;
                                } else {
                                    moveRight = true;
                                }
                                startChase();
                            }
                        } else if (distX < (aggroRange + 30)) {
                            if (rnd < 15) {
                                if (stateTimer > 20) {
                                    // Up to 30 px beyond range: 15% ranged attack, cycling
                                    // subState 1, 3, 2, 1. A guard forces 3, and a subState
                                    // outside 1 to 3 gets a random value from 1 to 3.
                                    if (world.blocking) {
                                        subState = 3;
                                    } else if (subState == 1) {
                                        subState = 3;
                                    } else if (subState == 3) {
                                        subState = 2;
                                    } else if (subState == 2) {
                                        subState = 1;
                                    } else {
                                        subState = screen.nextRandom(3) + 1;
                                    }
                                    startAttack();
                                    stateTimer = 0;
                                }
                            } else if (rnd < 20) {
                                // Rolls 15 to 19 chase left.
                                moveLeft = true;
                                startChase();
                            }
                        } else if (rnd < 10) {
                            if (facingRight) {
                                moveRight = true;
                            } else {
                                moveLeft = true;
                            }
                            startChase();
                        }
                        break;
                }
                break;
            case ST_CHASE:
                switch (kind) {
                    // Chasing runners and brutes stop when blocked. Beyond range they have a 5%
                    // random stop per tick and stop when retreating more than 40 px beyond range;
                    // they also stop when advancing inside aggroRange - 10.
                    case KIND_RUNNER:
                    case KIND_BRUTE:
                        if ((!canMoveRight() && moveRight) || (!canMoveLeft() && moveLeft)) {
                            setIdle();
                            return;
                        }
                        if (distX > aggroRange) {
                            if (screen.nextRandom(100) < 5
                                    || distX > aggroRange + 40
                                    && ((!facingRight && moveRight) || (facingRight && moveLeft))) {
                                setIdle();
                            }
                        } else if (distX <= aggroRange - 10
                                && ((facingRight && moveRight) || (!facingRight && moveLeft))) {
                            setIdle();
                        }
                        break;
                    case KIND_BRAWLER:
                        int rnd2 = screen.nextRandom(100);
                        if (rnd2 < 20) {
                            // On 20% of ticks the vertical direction is re-picked: down when the
                            // actor's base is more than 60 px above the player's base, otherwise
                            // up.
                            if (posY < this.world.playerY - 60) {
                                moveUp = false;
                                moveDown = true;
                            } else {
                                moveDown = false;
                                moveUp = true;
                            }
                        }

                        // The same stop rules as runners, with 30 px in place of 40.
                        if (distX > aggroRange) {
                            if (screen.nextRandom(100) < 5
                                    || distX > aggroRange + 30
                                    && ((!facingRight && moveRight) || (facingRight && moveLeft))) {
                                setIdle();
                            }
                        } else if (distX <= aggroRange - 10
                                && ((facingRight && moveRight) || (!facingRight && moveLeft))) {
                            setIdle();
                        }
                        break;
                    case KIND_DUELIST:
                        // Duelists stop when blocked, have a 3% random stop beyond range, and stop
                        // when moving right beyond aggroRange + 30 or moving left inside
                        // aggroRange - 10.
                        if ((!canMoveRight() && moveRight) || (!canMoveLeft() && moveLeft)) {
                            setIdle();
                            return;
                        }

                        if (distX > aggroRange) {
                            if (screen.nextRandom(100) < 3 || distX > aggroRange + 30 && moveRight) {
                                setIdle();
                            }
                        } else if (distX <= aggroRange - 10 && moveLeft) {
                            setIdle();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Runners are never blocked. Brutes facing right refuse rightward moves within 50 px (altForm)
     * or 20 px of the player, unless the player is guarding. Duelists stop 20 px short of
     * maxCameraX + screenWidth in world X.
     */
    private boolean canMoveRight() {
        if (kind == KIND_RUNNER) {
            return true;
        }
        if (kind == KIND_BRUTE) {
            int range = 0;
            if (altForm) {
                range = 50;
            } else {
                range = 20;
            }

            if (facingRight && distX < range) {
                if (!world.blocking) {
                    return false;
                }
            }
        } else if (kind == KIND_DUELIST) {
            if (posX + world.mapOffsetX >= world.maxCameraX + GameScreen.screenWidth - 20) {
                return false;
            }
        }
        return true;
    }

    private boolean canMoveLeft() {
        // Runners always move. Brutes facing left refuse within 50 px in altForm or 20 px
        // otherwise, unless the player guards. Duelists refuse within 30 px of the player on
        // either side.
        if (kind == KIND_RUNNER) {
            return true;
        }
        if (kind == KIND_BRUTE) {
            int range = 0;
            if (altForm) {
                range = 50;
            } else {
                range = 20;
            }

            if (!facingRight && distX < range) {
                if (!world.blocking) {
                    return false;
                }
            }
        } else if (kind == KIND_DUELIST) {
            if (distX < 30) {
                return false;
            }
        }
        return true;
    }

    private void updateTargeting() {
        // Uses the player's position and frame to find the player's centre, and may turn the
        // actor.
        deltaX = computeOffset(world.playerX, world.frameWidth, world.facingRight, world.frame, posX, true);
        // Compares vertical centres, with posY and playerY as bottom edges. A player whose
        // bottom is at 200 and height is 40 has its centre at 180.
        deltaY = world.playerY - (world.frameHeight / 2) - (posY - (height / 2));

        distX = Math.abs(deltaX);
        distY = Math.abs(deltaY);
    }

    public final void update() {
        // Positions are kept in screen space, so each update first shifts them by how far the
        // camera scrolled since the last update. With prevWorldX 100 and mapOffsetX 108, posX
        // moves 8 px left. This must run before any state logic reads posX, posY, projX or projY.
        posX = posX + prevWorldX - world.mapOffsetX;
        posY = posY + prevWorldY - world.mapOffsetY;
        projX = projX + prevWorldX - world.mapOffsetX;
        projY = projY + prevWorldY - world.mapOffsetY;

        prevWorldX = world.mapOffsetX;
        prevWorldY = world.mapOffsetY;

        // Catches any health at zero or below, including an actor never spawned, and enters death
        // only once.
        if (health <= 0 && state != ST_DEAD) {
            startDeath();
        }

        switch (state) {
            case ST_IDLE:
            case ST_WALK:
                updateIdle();
                break;
            case ST_CHASE:
                updateChase();
                break;
            case ST_ATTACK:
                updateAttack();
                break;
            case ST_STAGGER:
                updateStagger();
                break;
            case ST_THROW:
                updateThrow();
                break;
            case ST_PAUSE:
                updatePause();
                break;
            case ST_COUNTDOWN:
                updateCountdown();
                break;
            case ST_HURT:
                updateHurt();
                // Unless updateHurt led to death or an evade, the actor returns to idle as soon as
                // no recoil is running, so a hurt lasts as long as the recoil it starts.
                if (state != ST_DEAD && state != ST_EVADE) {
                    if (!recoiling) {
                        setIdle();
                    }
                }
                break;
            case ST_LEAP_ATTACK:
                updateLeapAttack();
                break;
            case ST_DEAD:
                updateDeath();
                break;
            case ST_STUN:
                updateStun();
                break;
            case ST_EVADE:
                updateEvade();
                break;
            case ST_CHARGE:
                updateCharge();
                break;
            case ST_SWEEP:
                updateSweep();
                break;
            case ST_FLINCH:
                updateFlinch();
                break;
            case ST_RUSH:
                updateRush();
                break;
            case ST_BURST:
                updateBurst();
                break;
            case ST_SPIN_ATTACK:
                updateSpin();
                break;
            case ST_RECOVER:
                updateRecover();
                break;
        }

        // Only brutes and duelists age stateTimer here.
        if (kind == KIND_BRUTE || kind == KIND_DUELIST) {
            stateTimer++;
        }

        // The projectile launched by updateThrow keeps flying after the actor has returned to idle.
        if (projFlying) {
            updateFlying();
        }
        // The recoil runs after the state handler, so a recoil started this tick moves the actor
        // at once.
        if (recoiling) {
            updateRecoil();
        }

        // Refreshed after movement, so checkPlayerContact and decideNextState see this tick's
        // distances and bounds.
        updateTargeting();
        updateBounds();
        checkPlayerContact();
        decideNextState();
    }

    /**
     * Drawn at projX, which follows scroll in update(), for projTick 0..16 with frames 42..58.
     * Drawing is skipped off screen, with a 30 px margin.
     */
    private void updateFlying() {
        if (projTick <= 16) {
            projFrame = 42 + projTick;
            if (projX - 30 < GameScreen.screenWidth) {
                if (projX + 30 > 0) {
                    if (projY > 0) {
                        if (projY < GameScreen.screenHeight) {
                            screen.bossSprites.drawFrame(graphics, projFrame, projX, posY, facingRight);
                        }
                    }
                }
            }

            // Only frames 50..54 (projTick 8..12) can hit. projY is reset to the frame's top for
            // the test, which needs the player's X within 30 px, the top less than 12 px above the
            // player's top, and the top more than 30 px above the player's bottom.
            if (projFrame >= 50 && projFrame <= 54) {
                projY = posY + screen.bossSprites.frameRects[projFrame][0];

                if (Math.abs(projX - world.playerX) <= 30) {
                    if (projY + 12 > world.playerY - world.frameHeight) {
                        if (projY < world.playerY - 30) {
                            // A projectile hit always uses the hurt reaction, passing the player's
                            // own facing.
                            world.hurt(world.facingRight);

                            if (!world.sparkActive) {
                                world.showHitSpark(world.playerX, projY - 10);
                            }
                        }
                    }
                }
            }
            projTick++;
        } else {
            projFlying = false;
        }
    }

    final void draw(Graphics graphics) {
        // Dormant brutes are not drawn until their burst.
        if (kind == KIND_BRUTE && state == ST_WALK) {
            return;
        }

        // Stored so the helpers below, and updateFlying in the next update, draw on this context.
        this.graphics = graphics;

        // The sweep or strike is drawn under the actor sprite, and drawAnimation also advances it
        // and hit-tests it.
        if (attacking) {
            drawAnimation();
        }

        // Culled with a 50 px margin at each screen edge.
        if (posX - 50 < GameScreen.screenWidth) {
            if (posX + 50 > 0) {
                screen.bossSprites.drawFrame(graphics, frame, posX, posY, facingRight);
            }
        }

        if (showSpark) {
            // The spark rises 2 px per spark tick from a point 3 px left of its start.
            drawSpark(sparkX - 3, sparkY - (sparkTick * 2));
        }

        if (attackActive) {
            // Drawn after the sprite, so the hit effect shows over the actor.
            drawAttackEffect(attackKind);
        }

        // Spikes and hazards advance and hit-test here, once per draw call.
        updateSpikes();

        if (hasHazards) {
            drawHazards();
        }
    }
}
