/*
 * Runs one boss enemy of kind 0 to 3 as a state machine that update steps once per frame and paint
 * draws. update first shifts the screen position by the camera scroll. It then runs the handler
 * for the current state code, advances the dodge and thrown-effect timers, and refreshes the
 * player distances and hit box. Last, checkAttack applies the player's hits and updateAI picks the
 * next move. Each start method sets state and usually clears tick; the matching update method
 * turns tick into a sprite frame and, on chosen frames, calls tryAttack to test a hit on the
 * player. paint also steps the barrage, shots, spikes, death spark and hit flash, several of which
 * test hits as they draw.
 */
package gameengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Boss {
    /**
     * Shared game state that is read and changed each step: player position, size, state and
     * action, the camera offset, platforms, and flags such as enemyAlerted and shakeScreen.
     */
    World world;
    /**
     * Supplies canvas.random, the sprite and effect sheets with their frameRects table, and image
     * drawing.
     */
    GameCanvas canvas;

    /**
     * True when the sprite faces right. It decides which way attacks reach and dodges go and,
     * through isPlayerAhead, whether tryAttack can hit at all.
     */
    boolean facingRight;
    /**
     * Set when an attack or leap starts and cleared by resetIdle. While it is set, trackTarget
     * does not turn the boss, and checkAttack ignores melee hits on kinds 0 and 1 outside state
     * 11.
     */
    boolean engaged;
    boolean hurt;

    /**
     * Movement requests read by updateChase. updateAI and the chase helpers set them; clearInput
     * and resetIdle clear them.
     */
    boolean movingRight;
    boolean movingLeft;
    boolean movingDown;
    boolean movingUp;

    boolean charging;
    Image sprite;

    /**
     * Screen x of the boss's anchor. update shifts posX and posY by the camera movement since the
     * previous step, so both stay on the same world spot.
     */
    int posX;
    /**
     * Screen y of the boss's feet. Frame rectangles add negative top offsets to it, and
     * updateDistances takes posY minus half of hitHeight as the boss's middle.
     */
    int posY;
    /**
     * Values 0 to 3 choose the stats in configure and the branch taken in most methods. Other
     * values get no stats.
     */
    int kind;
    /**
     * Width and height of the current frame's rectangle. updateHitBox refreshes them, and inRange
     * and the vertical distance use them.
     */
    int hitWidth;
    int hitHeight;
    /**
     * Lowered by takeDamage. At 0 or below, update and several handlers switch to death state 12.
     */
    int hp;

    int speedBoost;
    /**
     * Start y of a leap, stored in world coordinates by startLeap. updateBounce and checkLanding
     * compare it directly with posY and platform y.
     */
    int targetY;

    /**
     * Signed distance from the boss to the player's centre, from trackTarget. It is positive when
     * the player is to the right.
     */
    int playerDx;
    /**
     * The player's middle minus the boss's middle. It is positive when the player is lower on
     * screen.
     */
    int playerDy;
    /**
     * Magnitudes of playerDx and playerDy, which the range tests use.
     */
    int absDx;
    int absDy;
    /**
     * Horizontal distance within which updateAI chooses close moves. configure sets it per kind,
     * and kind 1's form changes set it to 50 or 60.
     */
    int aggroRange;
    int maxHp;

    int tempFrame;
    /**
     * Row of canvas.sprites.frameRects and the frame paint draws. The state handlers derive it
     * from tick.
     */
    int frame;
    /**
     * Step counter of the current state. Most start methods reset it to 0, and the handlers add 1
     * each step.
     */
    int tick;
    int pendingCount;
    /**
     * Horizontal pixels per step in updateChase.
     */
    int speed;
    byte[] pattern;

    final int screenWidth = GameObject.screenWidth;
    final int minX = 0;
    /**
     * Vertical band for kind 2, set when it wakes. updateChase, updateCornered and startLunge use
     * it as limits.
     */
    int ceilingY;
    int floorY;

    /**
     * startEntrance, startFrenzy, startSwarm, startBurst and startWander store some of these in
     * state. Their values 13, 17, 16, 20 and 1 are therefore state codes that update dispatches
     * on.
     */
    final byte animIdle = 0;
    final byte animWalk = 1;
    final byte animJump = 2;
    final byte animHurt = 3;
    final byte animSwing = 4;
    final byte animCast = 5;
    final byte animRun = 6;

    final byte animFall = 9;

    final byte animBlock = 11;

    final byte animSpin = 12;
    final byte animLeap = 13;
    final byte animPounce = 14;
    final byte animStagger = 15;
    final byte animRoar = 16;
    final byte animCharge = 17;
    final byte animWindup = 18;
    final byte animRecover = 19;
    final byte animRetreat = 20;
    final byte animDeath = 21;
    final byte animTaunt = 22;
    /**
     * Current state code. The start methods set it, and update's switch maps each code to its step
     * method.
     */
    byte state;

    int lifetime = 70;
    /**
     * Graphics used by the drawing helpers. It is taken from canvas at construction and replaced
     * by the one passed to paint.
     */
    Graphics gfx;
    int delay;

    int waitTicks;
    int attackCount;
    /**
     * Kind 1's second form. It changes the frame ranges, the attack moves and the minimum gap in
     * canMoveRight and canMoveLeft. startFrenzy clears it and startSwarm sets it.
     */
    boolean alternateMode;
    final byte animPause = 2;

    /**
     * Selects the move updateAttack plays and the hit rule tryAttack applies. Callers set it
     * before startAttackPrep, except that kind 0 picks its own.
     */
    int attackVariant;

    /**
     * World x of the leap start. updateLeapArc measures the 60 px limit from it and flies back to
     * it.
     */
    int homeX;

    /**
     * Mode 0 arc speeds: horizStep is the horizontal step and throwVelocity the downward one. They
     * change by 4 and 3 each step.
     */
    int horizStep;
    int throwVelocity;

    int lockY;

    /**
     * 0 while flying out on the arc, 1 while flying back.
     */
    byte phase;
    /**
     * While set, paint runs updateBarrage each frame and updateLeapArc holds its barrage frames.
     */
    boolean shooting;
    int groundLine;
    /**
     * Steps spent in state 6, zeroed by startDrop.
     */
    int stateTime;
    /**
     * While set, update runs updateEffect to play the thrown effect at bulletX.
     */
    boolean projFlying;
    final byte animDodge = 8;
    /**
     * Kind 3 spike pattern chosen in updateAttack: 0 gives mirrored pairs, 1 gives a marching row.
     */
    byte patternChoice;
    /**
     * While spiking is set, paint calls updateSpikes, and spikeTick counts its steps.
     */
    boolean spiking;
    int spikeTick;
    /**
     * World x the spikes are centred on, so camera movement does not shift them.
     */
    int spikeTargetX;
    /**
     * Last x and frame of each of the five pattern 1 spikes. tryAttack reads them to find a live
     * spike.
     */
    int[] spikeX = new int[5];
    int[] spikeFrame = new int[5];

    /**
     * Two shot slots for kind 3 variant 1. A slot is free while its shotActive entry is false.
     */
    boolean[] shotActive = new boolean[2];
    int[] shotX = new int[2];
    int[] shotY = new int[2];
    int[] shotAge = new int[2];
    /**
     * Horizontal and vertical reach of the current strike. The calling step sets them right before
     * tryAttack.
     */
    int attackReach;
    int attackReachY;
    /**
     * Kind 2 leap style chosen by updateAI: 0 is a swinging arc, 1 a sweeping barrage, 2 ground
     * strikes.
     */
    byte mode;

    /**
     * The tick on which the barrage ended. The wind-down frames count from it.
     */
    int restartTick;

    /**
     * Barrage geometry: bottomY is the sweep base and altReachY the height of the back point.
     */
    int bottomY;
    int negReach;
    int altReachY;

    /**
     * Screen x of the two mode 2 strikes and their shared y, stored for tryAttack.
     */
    int strikeRightX;
    int strikeLeftX;
    int strikeY;
    final int baseY = 188;
    /**
     * State of the hop in updateBounce. leaping allows drift and landing checks, and leapSpeed is
     * the upward step.
     */
    boolean leaping;
    int leapSpeed;
    static final byte defaultSpeed = 4;
    /**
     * Shared counter with three uses. For kinds 1 and 3, update advances it as a cooldown.
     * startPounce and updatePounce use it for the pounce length, and the barrage uses it as its
     * step index.
     */
    int subTick;
    int burstCount = 2;
    /**
     * Hits landed by kind 0 in the current attack. tryAttack switches to a different effect after
     * the second.
     */
    int hitCount;
    int spawnTick;
    int sweepHitY;

    /**
     * Death spark, drawn from paint while effectOn is set. effectIndex picks the frame, and the
     * base point is where the spark started.
     */
    int effectIndex;
    boolean effectOn;
    boolean tryFlag;
    boolean gotoFlag;
    /**
     * True while a two-step dodge is pending. update calls updateDodge each step until it clears.
     */
    boolean moveSet;
    /**
     * Dodge size and step count. dodgeTick 0 is the backward jump.
     */
    int dodgeStep;
    int dodgeTick;
    int effectBaseX;
    int effectBaseY;
    int flashTicks;
    /**
     * Which flash drawAttackFrame shows, from 0 to 3.
     */
    int targetSide;
    /**
     * Position and current step of the hit flash.
     */
    int warnTick;
    int warnX;
    int warnY;
    /**
     * True while the flash plays. Most hit checks wait for it to clear, so each flash stands for
     * one registered hit.
     */
    boolean warned;

    /**
     * Set when checkAttack sees the player in state 3 within range; cleared by resetIdle.
     */
    boolean jumpArmed;

    final int maxHeight = 70;
    int aimOffset;
    int sprintCount = 2;
    int rushX;
    int rushY;
    /**
     * Camera offset seen on the previous update, used to rebase screen positions.
     */
    int oldWorldX;
    int oldWorldY;

    /**
     * Thrown effect: bulletIndex counts its frames, bulletX and bulletY place the hit, and
     * bulletFrame is the frame drawn.
     */
    int bulletIndex;
    int bulletX;
    int bulletY;
    int bulletFrame;

    /**
     * Ties the boss to its world and canvas. The boss has no kind, position or stats until
     * configure runs.
     */
    public Boss(World world, GameCanvas canvas) {
        this.world = world;
        this.canvas = canvas;
        gfx = canvas.graphics;
    }

    /**
     * Every known kind starts at full hp in entrance state 13, where update shows idle frames
     * until updateAI wakes it. An unknown kind gets no stats or state. Fields not set here, such
     * as tick and warned, keep their current values.
     */
    void configure(int x, int y, int bossKind) {
        posX = x;
        posY = y;
        kind = bossKind;
        switch (kind) {
            case 0:
                aggroRange = 90;
                maxHp = 250;
                hp = maxHp;
                charging = true;
                facingRight = false;
                engaged = false;
                hurt = false;
                startEntrance();
                break;

            case 1:
                aggroRange = 60;
                maxHp = 350;
                hp = maxHp;
                charging = true;
                facingRight = true;
                engaged = false;
                hurt = false;
                // Kind 1 starts in its alternate form. updateAI later switches forms through
                // startFrenzy and startSwarm.
                alternateMode = true;
                startEntrance();
                // For kinds 1 and 3, update advances subTick as the form-switch and attack
                // cooldown counter.
                subTick = 0;
                break;

            case 2:
                aggroRange = 70;
                maxHp = 450;
                hp = maxHp;
                charging = true;
                facingRight = false;
                engaged = false;
                hurt = false;
                startEntrance();
                subTick = 0;
                break;

            case 3:
                aggroRange = 70;
                maxHp = 500;
                hp = maxHp;
                charging = true;
                facingRight = false;
                engaged = false;
                hurt = false;
                startEntrance();
                subTick = 0;
                break;

            default:
                break;
        }
    }

    void startBurst() {
        state = animRetreat;
        tick = 0;
    }

    /**
     * State 20 for kind 1. The boss runs right 8 px a step, cycling frames 58 to 62 in the
     * alternate form or 53 and 54 otherwise. Once posX passes 60 px beyond the right screen edge,
     * the boss is placed at world y 112, turned left and sent straight into a variant 1 attack.
     * startAttackPrep keeps that variant because it picks a variant only for kind 0.
     */
    void updateBurst() {
        facingRight = true;
        if (alternateMode) {
            frame = tick % 5 + 58;
        } else {
            frame = tick % 2 + 53;
        }
        posX += 8;
        if (posX > GameObject.screenWidth + 60) {
            // 112 is a world y. Subtracting cameraY gives the screen y that update rebases on
            // later steps.
            posY = 112 - world.cameraY;
            facingRight = false;
            attackVariant = 1;
            startAttackPrep();
        }
        tick++;
    }

    void clearInput() {
        movingRight = false;
        movingLeft = false;
        movingUp = false;
        movingDown = false;
    }

    /**
     * Derives the hit box from the current frame's rectangle. Indexes 2 and 3 are its left and
     * right offsets and 0 and 1 its top and bottom, so a row of -20, 0, -15, 15 gives 30 by 20.
     * update calls this after updateDistances, so the distances use the previous frame's size.
     */
    void updateHitBox() {
        hitWidth = canvas.sprites.frameRects[frame][3] - canvas.sprites.frameRects[frame][2];
        hitHeight = canvas.sprites.frameRects[frame][1] - canvas.sprites.frameRects[frame][0];
    }

    /**
     * Turns the boss only while it is idle or chasing, and only when the player's state is not 2.
     * Attacks, leaps and hit reactions therefore keep their direction. A request equal to the
     * current facing changes nothing.
     */
    void setFacing(boolean facing) {
        if ((state == 0 || state == 1) && facing != facingRight && world.playerState != 2) {
            facingRight = facing;
        }
    }

    /**
     * Common exit of most moves. engaged is cleared so trackTarget may turn the boss again, and
     * tick restarts for the idle cycle.
     */
    void resetIdle() {
        state = 0;
        clearInput();
        engaged = false;
        tick = 0;
        jumpArmed = false;
    }

    void startRush() {
        state = 19;
        tick = 0;
    }

    /**
     * State 19 for kind 1. The first step only sets a frame; after that the boss moves 8 px a step
     * in its facing direction. As soon as absDx is within aggroRange, 20 of 100 rolls go idle and
     * the rest start an attack with whatever attackVariant is set. absDx here comes from the
     * previous update, since updateDistances runs after the state step.
     */
    void updateRush() {
        if (alternateMode) {
            frame = tick % 5 + 58;
        } else {
            frame = tick % 2 + 53;
        }
        if (tick > 0) {
            if (facingRight) {
                posX += 8;
            } else {
                posX -= 8;
            }
        }
        if (absDx <= aggroRange) {
            if (canvas.random(100) < 20) {
                resetIdle();
            } else {
                startAttackPrep();
            }
        }
        tick++;
    }

    /**
     * animLeap is 13, the entrance state. update runs updateIdle for it, paint hides kind 1 in it,
     * and updateAI moves each kind out of it under its own wake condition.
     */
    void startEntrance() {
        state = animLeap;
    }

    /**
     * Callers set movingLeft or movingRight before or after this call; startChase leaves the flags
     * alone. It fixes speed at 5, which startLunge lowers afterwards.
     */
    void startChase() {
        state = 1;
        speed = 5;
        tick = 0;
    }

    /**
     * Enters attack state 2 for any kind. Kind 0 picks its own variant: within 75 px a 50/50 roll
     * chooses 0 or 1, and farther away it always uses 1. Other kinds attack with the attackVariant
     * the caller set. engaged stops trackTarget turning the boss mid-swing, and hitCount restarts
     * the count tryAttack uses to choose kind 0's effect.
     */
    void startAttackPrep() {
        state = 2;
        if (kind == 0) {
            if (absDx <= 75) {
                if (canvas.random(100) < 50) {
                    attackVariant = 0;
                } else {
                    attackVariant = 1;
                }
            } else {
                attackVariant = 1;
            }
        }
        tick = 0;
        engaged = true;
        hitCount = 0;
    }

    /**
     * Prepares state 11. homeX and targetY hold the start point in world coordinates, so the
     * return flight survives camera scrolling. horizStep 16 and throwVelocity 0 start the mode 0
     * arc, and groundLine is the lowest y that arc may reach.
     */
    void startLeap() {
        state = 11;
        tick = 0;
        engaged = true;
        homeX = posX + world.cameraX;
        targetY = posY + world.cameraY;
        lockY = posY + 40;
        horizStep = 16;
        throwVelocity = 0;
        phase = 0;
        shooting = false;
        groundLine = world.playerY;
    }

    void startDrop() {
        state = 6;
        tick = 0;
        stateTime = 0;
    }

    void startPause() {
        state = 5;
        tick = 0;
    }

    void startThrow() {
        state = 4;
        tick = 0;
    }

    /**
     * State 4, entered through startThrow, plays frames 27 to 41 over 30 steps. Step 20 fixes
     * bulletX at the player's x. After step 29 it starts updateEffect there and goes idle.
     */
    void updateThrow() {
        // Frame trace: ticks 0 to 8 give 27 to 35, ticks 9 to 13 and 14 to 18 both give 32 to 36,
        // ticks 19 to 21 step down through 35, 34 and 33, ticks 22 to 24 hold 32, and ticks 25 to
        // 29 give 37 to 41.
        if (tick <= 8) {
            frame = tick + 27;
        } else if (tick <= 13) {
            frame = tick + 23;
        } else if (tick <= 18) {
            frame = tick + 18;
        } else if (tick == 19) {
            frame = 35;
        } else {
            if (tick == 20) {
                frame = 34;
                // The player's x is sampled here, partway through the wind-up, and that fixes the
                // landing spot. Later player movement does not change it.
                bulletX = world.playerX;
                // bulletY starts at the boss's feet. updateEffect later replaces it with the top
                // of each hitting frame.
                bulletY = posY;
            } else {
                if (tick == 21) {
                    frame = 33;
                } else {
                    if (tick <= 24) {
                        frame = 32;
                    } else {
                        if (tick > 29) {
                            projFlying = true;
                            bulletIndex = 0;
                            resetIdle();
                            return;
                        }
                        frame = tick + 12;
                    }
                }
            }
        }
        tick++;
    }

    /**
     * Entry to state 3 from checkAttack. The early return keeps a stagger already running from
     * taking damage again. If the 5 damage empties hp, takeDamage has already switched to state
     * 12, so death takes the place of the stagger. dodgeStep 6 sizes the dodge that updateStagger
     * may arm.
     */
    void startStagger(boolean facing) {
        if (state == 3) {
            return;
        }
        state = 3;
        if (world.enemyAlerted == false) {
            world.enemyAlerted = true;
        }
        tick = 0;
        dodgeStep = 6;
        takeDamage(5);
        // Turns the boss to face opposite the player's facing when both face the same way.
        turnAround(world.playerFacingRight);
    }

    /**
     * State 9. Damage comes later from updateHurt, which reads the player's action, and update
     * ends the state once no dodge is pending.
     */
    void startHurt() {
        state = 9;
        tick = 0;
        turnAround(world.playerFacingRight);
    }

    void startDeath() {
        state = 12;
        tick = 0;
    }

    /**
     * State 12. updateDeath sets no next state, so the last frame set stays on screen. Each kind
     * counts through its own death frames. At a fixed tick, kinds 0 to 2 clear charging and then
     * either call world.hitPlayer or set world.shakeScreen; kind 3 instead starts the ending
     * through endingFlag at tick 4.
     */
    void updateDeath() {
        switch (kind) {
            case 0:
                // Kind 0 shows frames 72 to 84 over ticks 0 to 12 and then holds 84.
                if (tick <= 12) {
                    frame = tick + 72;
                }
                if (tick == 15) {
                    charging = false;
                    world.hitPlayer();
                }

                break;

            case 1:
                // Kind 1's frames and timing depend on its form: 76 to 81 with the shake at tick
                // 10, or 82 to 89 with the shake at tick 12.
                if (!alternateMode) {
                    if (tick <= 5) {
                        frame = tick + 76;
                    }
                    if (tick == 10) {
                        charging = false;
                        world.shakeScreen = true;
                    }

                } else {
                    if (tick <= 7) {
                        frame = tick + 82;
                    }
                    if (tick == 12) {
                        charging = false;
                        world.shakeScreen = true;
                    }
                }

                break;

            case 2:
                if (tick <= 8) {
                    frame = tick + 82;
                }
                if (tick == 12) {
                    charging = false;
                    world.hitPlayer();
                }

                break;

            case 3:
                // Kind 3 shows frames 49 to 60 over ticks 0 to 11.
                if (tick < 12) {
                    frame = tick + 49;
                }
                if (tick == 4) {
                    world.endingFlag = true;
                    world.endingTimer = 0;
                }

                break;

            default:
                break;
        }

        // At tick 1 the spark starts 30 px above the feet. paint draws it through drawEffect, and
        // it rises 2 px a frame.
        if (tick == 1) {
            effectOn = true;
            effectIndex = 0;
            effectBaseX = posX;
            effectBaseY = posY - 30;
        }
        tick++;
    }

    /**
     * Idle animation for states 0 and 13. Kind 3 ping-pongs over six steps as frames 0, 1, 2, 3,
     * 2, 1.
     */
    void updateIdle() {
        switch (kind) {
            case 0:
                frame = tick % 8 + 1;
                break;

            case 1:
                if (!alternateMode) {
                    frame = tick % 7;
                    // Outside the entrance state, kind 1's normal form starts the flicker of
                    // updateSpecial on 8 of 100 rolls per step.
                    if (state != animLeap) {
                        if (canvas.random(100) < 8) {
                            startSpecial();
                        }
                    }
                } else {
                    frame = tick % 8 + 9;
                }

                break;

            case 2:
                frame = tick % 6;
                break;

            case 3:
                tempFrame = tick % 6;
                if (tempFrame < 4) {
                    frame = tempFrame;
                } else if (tempFrame == 4) {
                    frame = 2;
                } else if (tempFrame == 5) {
                    frame = 1;
                }

                break;

            default:
                break;
        }

        tick++;
    }

    void startSpecial() {
        state = 18;
        tick = 0;
    }

    /**
     * State 18 shows frames 0, 8, 0, 8 over ticks 0 to 3; at tick 4 the boss returns to idle.
     */
    void updateSpecial() {
        if (tick == 0 || tick == 2) {
            frame = 0;
        } else if (tick == 1 || tick == 3) {
            frame = 8;
        } else {
            resetIdle();
        }

        tick++;
    }

    /**
     * State 1 moves the boss speed px horizontally according to the flags. A retreat, meaning
     * movement against the facing direction (for example moving right while facing left), stops
     * once the player is more than 80 px away.
     */
    void updateChase() {
        if (movingRight) {
            posX += speed;
            if (facingRight == false) {
                if (absDx > 80) {
                    resetIdle();
                }
            }
        } else if (movingLeft) {
            posX -= speed;
            if (facingRight == true) {
                if (absDx > 80) {
                    resetIdle();
                }
            }
        }
        // Vertical steps are 4 px and stay within ceilingY and floorY, which updateAI sets when
        // kind 2 wakes.
        if (movingDown && posY < floorY) {
            posY += 4;
        }
        if (movingUp && posY > ceilingY) {
            posY -= 4;
        }
        switch (kind) {
            case 0:
                if (tick == 0) {
                    // Kind 0 shows frame 71 on the first chase step, then cycles 10 to 15.
                    frame = 71;
                } else {
                    frame = tick % 6 + 10;
                }

                break;

            case 1:
                if (alternateMode) {
                    frame = tick % 8 + 36;
                } else {
                    frame = tick % 8 + 44;
                }

                break;

            case 2:
                // Kind 2 cycles 95, 96, 97, 96, 95, 98.
                tempFrame = tick % 6;
                switch (tempFrame) {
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

                    default:
                        break;
                }

                break;

            case 3:
                // Kind 3 has separate walk cycles. Moving left gives 4 to 9, then 9 to 15, then
                // 15, over 14 steps; moving right counts 15 down to 4 over 12 steps. With neither
                // flag set, the frame is left unchanged.
                if (movingLeft) {
                    tempFrame = tick % 14;
                    if (tempFrame < 6) {
                        frame = tempFrame + 4;
                    } else if (tempFrame < 13) {
                        frame = tempFrame + 3;
                    } else {
                        frame = 15;
                    }

                } else if (movingRight) {
                    tempFrame = tick % 12;
                    frame = 15 - tempFrame;
                }

                break;

            default:
                break;
        }

        tick++;
    }

    /**
     * State 2. kind and attackVariant decide the attack's frames, and tryAttack is called only on
     * frames that strike. Each attack ends through resetIdle, or through startChase for kind 3's
     * variant 2, and tick advances on that last step too.
     */
    void updateAttack() {
        switch (kind) {
            case 0:
                if (attackVariant == 0) {
                    // Variant 0 runs frames 16 to 26 over ticks 0 to 10 and strikes on frames 22
                    // to 24. attackReach is 40 px plus the frame's left extent, so a frame
                    // reaching 30 px left of the anchor gives 70. attackReachY 20 means the
                    // player's feet must lie within 20 px above the boss's feet.
                    if (tick <= 10) {
                        frame = tick + 16;
                    } else {
                        resetIdle();
                    }
                    if (frame >= 22 && frame <= 24) {
                        if (facingRight) {
                            attackReach = -canvas.sprites.frameRects[this.frame][2] + 40;
                        } else {
                            attackReach = -canvas.sprites.frameRects[this.frame][2] + 40;
                        }
                        attackReachY = 20;
                        tryAttack();
                    }
                } else {
                    // Variant 1 opens like variant 0 on frames 16 to 21, then runs 59 to 69. It
                    // strikes on 59, 60, 63 and 64 with a 50 px vertical band, and tryAttack picks
                    // the burst height by those same frame numbers.
                    if (tick <= 5) {
                        frame = tick + 16;
                    } else {
                        if (tick <= 16) {
                            frame = tick + 53;
                        } else {
                            resetIdle();
                        }
                    }
                    if (frame == 59 || frame == 60 || frame == 63 || frame == 64) {
                        attackReach = -canvas.sprites.frameRects[this.frame][2] + 40;
                        attackReachY = 50;
                        tryAttack();
                    }
                }

                break;

            case 1:
                // Kind 1 does not set attackReach, because its tryAttack branch measures with
                // inRange and the two hit boxes.
                if (!alternateMode) {
                    switch (attackVariant) {
                        case 0:
                            // In the normal form, variant 0 plays frames 17 to 25 and strikes on
                            // 20 and 23. Variant 1 plays 52 to 57, strikes on 55 and slides 10 px
                            // a step for seven steps unless canMoveRight or canMoveLeft refuses.
                            if (tick <= 8) {
                                frame = tick + 17;
                                if (frame == 20 || frame == 23) {
                                    tryAttack();
                                }
                            } else {
                                resetIdle();
                            }

                            break;

                        case 1:
                            if (tick <= 5) {
                                frame = tick + 52;
                                if (frame == 55) {
                                    tryAttack();
                                }
                            } else if (tick == 6) {
                                frame = 52;
                            } else {
                                resetIdle();
                            }
                            if (tick <= 6) {
                                if (facingRight) {
                                    if (canMoveRight()) {
                                        posX += 10;
                                    }
                                } else if (canMoveLeft()) {
                                    posX -= 10;
                                }
                            }

                            break;

                        default:
                            break;
                    }

                } else {
                    switch (attackVariant) {
                        case 0:
                            // Alternate form variant 0 plays frames 63 to 67 and strikes on 65.
                            if (tick <= 4) {
                                frame = tick + 63;
                                if (frame == 65) {
                                    tryAttack();
                                }
                            } else {
                                resetIdle();
                            }

                            break;

                        case 1:
                            // Alternate variant 1 plays 26 to 28, skips 29, plays 30 to 35 and
                            // repeats 35 at tick 9, sliding 18 px a step on ticks 2 to 9. Any
                            // frame of 30 or more strikes. The frame still holds 35 on the step
                            // that calls resetIdle, so that step tests a hit too.
                            if (tick <= 2) {
                                frame = tick + 26;
                            } else if (tick <= 8) {
                                frame = tick + 27;
                            } else if (tick == 9) {
                                frame = 35;
                            } else {
                                resetIdle();
                            }
                            if (tick > 1 && tick < 10) {
                                if (facingRight) {
                                    if (canMoveRight()) {
                                        posX += 18;
                                    }
                                } else if (canMoveLeft()) {
                                    posX -= 18;
                                }
                            }
                            if (frame >= 30) {
                                tryAttack();
                            }

                            break;

                        default:
                            break;
                    }

                }

                break;

            case 2:
                // Kind 2 plays frames 6 to 12, then 44 to 47. The strike frames are 10 to 12 and
                // 44. Each takes attackReach from the frame's left extent and attackReachY from
                // its bottom offset, which tryAttack's state 2 branch adds to posX and posY.
                if (tick <= 6) {
                    frame = tick + 6;
                } else if (tick <= 10) {
                    frame = tick + 37;
                } else {
                    resetIdle();
                }
                if (frame > 9 && frame <= 44) {
                    attackReach = -canvas.sprites.frameRects[this.frame][2];
                    attackReachY = canvas.sprites.frameRects[this.frame][1];
                    tryAttack();
                }

                break;

            case 3:
                switch (attackVariant) {
                    case 0:
                        // Kind 3 variant 0 plays frames 22 to 30 and strikes once, on frame 27 at
                        // tick 5.
                        if (tick < 9) {
                            frame = 22 + tick;
                        } else {
                            resetIdle();
                        }
                        if (frame == 27) {
                            tryAttack();
                        }

                        break;

                    case 1:
                        // Variant 1 plays frames 16 to 21 and launches at most one shot, on frame
                        // 17. When both slots are busy, no shot is fired; updateShots moves and
                        // tests shots from paint.
                        if (tick < 6) {
                            frame = 16 + tick;
                        } else {
                            resetIdle();
                        }
                        if (frame == 17) {
                            // fire a shot from the first free slot
                            for (int slot = 0; slot < 2; slot++) {
                                if (shotActive[slot] == false) {
                                    shotActive[slot] = true;
                                    shotX[slot] = posX - 40;
                                    // Shots start 40 px left of the boss and 42 px above its feet;
                                    // updateShots moves them only leftwards.
                                    shotY[slot] = posY - 42;
                                    shotAge[slot] = 0;
                                    break;
                                }
                            }
                        }

                        break;

                    case 2:
                        // Variant 2 slides left 6 px a step for 14 steps where canMoveLeft allows,
                        // which for kind 3 stops within 30 px of the player. Frames 41 to 46 wind
                        // up, then 47 and 48 alternate and strike every step. At tick 14 the slide
                        // turns into a chase to the right.
                        if (tick < 14) {
                            if (canMoveLeft() == true) {
                                posX -= 6;
                            }
                        }
                        if (tick < 6) {
                            frame = 41 + tick;
                        } else if (tick < 14) {
                            frame = 47 + tick % 2;
                        } else {
                            movingRight = true;
                            movingLeft = false;
                            startChase();
                        }
                        if (frame == 47 || frame == 48) {
                            tryAttack();
                        }

                        break;

                    case 3:
                        // Variant 3 picks the spike pattern on tick 1 with a 50/50 roll, plays
                        // frames 61 to 64 and holds 65. At tick 7 it goes idle and starts the
                        // spikes. spikeTargetX is stored as a world x so the spikes stay put while
                        // the camera moves.
                        if (tick == 1) {
                            if (canvas.random(100) < 50) {
                                patternChoice = 0;
                            } else {
                                patternChoice = 1;
                            }
                        }
                        if (tick < 4) {
                            frame = 61 + tick;
                        } else if (tick < 7) {
                            frame = 65;
                        } else {
                            resetIdle();
                            spiking = true;
                            spikeTick = 0;
                            spikeTargetX = posX + world.cameraX;
                        }

                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }

        tick++;
    }

    /**
     * Draws and hit-tests kind 3's spikes, one step per paint call while spiking is set; the
     * pattern ends itself by clearing spiking. baseX converts the stored world x back to a screen
     * x, and every spike stands on the boss's current posY.
     */
    void updateSpikes() {
        int baseX = spikeTargetX - world.cameraX;
        switch (patternChoice) {
            case 0:
                // Pattern 0 is two mirrored pairs. The inner pair, 50 px to each side, shows
                // frames 66 to 73 on steps 0 to 7 and can hit on steps 0 to 3. The outer pair, 90
                // px to each side, shows frames 74 to 81 on steps 4 to 11 and can hit on steps 4
                // to 7. A hit needs the player within 20 px of a spike, and the spike's top, moved
                // down 20 px (10 for the outer pair), below the player's top.
                if (spikeTick < 12) {
                    if (spikeTick < 8) {
                        canvas.sprites.drawFrame(gfx, 66 + spikeTick, baseX - 50, posY, false);
                        canvas.sprites.drawFrame(gfx, 66 + spikeTick, baseX + 50, posY, false);
                        if ((spikeTick < 4)
                                && (Math.abs(baseX - 50 - world.playerX) < 20 || Math.abs(baseX + 50 - world.playerX) < 20)
                                && ((posY + canvas.sprites.frameRects[(66 + spikeTick)][0] + 20) > (world.playerY - world.playerHeight))) {
                            tryAttack();
                        }
                    }
                    if (spikeTick > 3) {
                        canvas.sprites.drawFrame(gfx, 70 + spikeTick, baseX - 90, posY, false);
                        canvas.sprites.drawFrame(gfx, 70 + spikeTick, baseX + 90, posY, false);
                        if ((spikeTick < 8)
                                && (Math.abs(baseX - 90 - world.playerX) < 20 || Math.abs(baseX + 90 - world.playerX) < 20)
                                && ((posY + canvas.sprites.frameRects[(70 + spikeTick)][0] + 10) > (world.playerY - world.playerHeight))) {
                            tryAttack();
                        }
                    }
                } else {
                    spiking = false;
                }

                break;

            case 1:
                // Pattern 1 is five spikes marching left from the target, at 30, 50, 70, 90 and
                // 110 px, one starting every 3 steps. Each shows effect frames 14 to 19 for 6
                // steps: the second spike, on steps 3 to 8, uses 11 + spikeTick, which gives 14 at
                // step 3 and 19 at step 8. The arrays keep each spike's last x and frame for
                // tryAttack.
                if (spikeTick < 18) {
                    if (spikeTick < 6) {
                        spikeX[0] = baseX - 30;
                        spikeFrame[0] = 14 + spikeTick;
                        canvas.effects.drawFrame(gfx, spikeFrame[0], spikeX[0], posY, true);
                    }
                    if ((spikeTick > 2) && (spikeTick < 9)) {
                        spikeX[1] = baseX - 50;
                        spikeFrame[1] = 11 + spikeTick;
                        canvas.effects.drawFrame(gfx, spikeFrame[1], spikeX[1], posY, true);
                    }
                    if ((spikeTick > 5) && (spikeTick < 12)) {
                        spikeX[2] = baseX - 70;
                        spikeFrame[2] = 8 + spikeTick;
                        canvas.effects.drawFrame(gfx, spikeFrame[2], spikeX[2], posY, true);
                    }
                    if ((spikeTick > 8) && (spikeTick < 15)) {
                        spikeX[3] = baseX - 90;
                        spikeFrame[3] = 5 + spikeTick;
                        canvas.effects.drawFrame(gfx, spikeFrame[3], spikeX[3], posY, true);
                    }
                    if (spikeTick > 11) {
                        spikeX[4] = baseX - 110;
                        spikeFrame[4] = 2 + spikeTick;
                        canvas.effects.drawFrame(gfx, spikeFrame[4], baseX - 110, posY, true);
                    }
                    // tryAttack is called every step, because its own scan of spikeX and
                    // spikeFrame decides whether any spike hits.
                    tryAttack();
                } else {
                    spiking = false;
                }

                break;

            default:
                break;
        }

        spikeTick++;
    }

    /**
     * Steps kind 3's two shot slots from paint. Each active shot cycles frames 36 to 40, moves 8
     * px left and frees its slot once x drops below 20. The hit test uses the moved x against the
     * frame's left and right offsets, and compares the shot's top and base with the player's feet
     * and top; player states 4 and 6 are never hit. A hit does not free the slot, and a slot freed
     * this step is still tested once.
     */
    void updateShots() {
        for (int slot = 0; slot < 2; slot++) {
            if (shotActive[slot]) {
                int shotFrame = 36 + shotAge[slot] % 5;
                canvas.sprites.drawFrame(gfx, shotFrame, shotX[slot], shotY[slot], false);
                shotX[slot] -= 8;
                if (shotX[slot] < 20) {
                    shotActive[slot] = false;
                }
                shotAge[slot]++;
                if ((shotX[slot] + canvas.sprites.frameRects[shotFrame][2] < world.playerX)
                        && (shotX[slot] + canvas.sprites.frameRects[shotFrame][3] > world.playerX)
                        && (shotY[slot] + canvas.sprites.frameRects[shotFrame][0] < world.playerY)
                        && (shotY[slot] > (world.playerY - world.playerHeight))
                        && (world.playerState != 4)
                        && (world.playerState != 6)) {
                    world.spawnSlash(true);

                    if (!world.effectBlocked) {
                        // The burst sits 8 px right of the player and 10 px above the shot's y.
                        world.spawnBurst(world.playerX + 8, shotY[slot] - 10);
                    }

                }
            }
        }
    }

    /**
     * State 11 for kind 2, shaped by mode. Mode 0 is a swinging arc away from and back to the
     * start point. Modes 1 and 2 are wind-ups that start a barrage drawn by updateBarrage and wind
     * down when it ends.
     */
    void updateLeapArc() {
        switch (mode) {
            case 0:
                // Mode 0 loops frames 32 to 38 over the whole flight.
                frame = 32 + tick % 7;
                if (phase == 0) {
                    // horizStep drops by 4 each tick, so the horizontal step runs 16, 12, 8, 4,
                    // 0, -4 and so on. Summed, the offset is 40 after 4 ticks, 0 after 9 and -72
                    // after 12. Tick 12 is the first beyond the 60 px limit below.
                    if (facingRight) {
                        posX -= horizStep;
                        horizStep -= 4;
                    } else {
                        posX += horizStep;
                        horizStep -= 4;
                    }
                    // The drop speeds up by 3 px a step (0, 3, 6, 9), so after four steps the boss
                    // is 18 px lower, and it never goes past groundLine.
                    posY += throwVelocity;
                    throwVelocity += 3;
                    if (posY > groundLine) {
                        posY = groundLine;
                    }
                    // Hits are tested from the fourth step on, once horizStep has reached 0 and
                    // the swing turns forward.
                    if (horizStep <= 0) {
                        attackReach = -canvas.sprites.frameRects[this.frame][2];
                        tryAttack();
                    }
                    if (posX + world.cameraX - homeX <= 60 && posX + world.cameraX - homeX >= -60) {
                        break;
                    }
                    // far enough from the start point: fly back
                    phase = 1;
                } else if (facingRight) {
                    posX -= 14;
                    posY -= 14;
                    if (posY < targetY - world.cameraY) {
                        posY = targetY - world.cameraY;
                    }
                    if (posX < homeX - world.cameraX) {
                        posX = homeX - world.cameraX;
                    }
                    if (posX == homeX - world.cameraX && posY == targetY - world.cameraY) {
                        resetIdle();
                    }
                } else {
                    posX += 14;
                    posY -= 14;
                    if (posY < targetY - world.cameraY) {
                        posY = targetY - world.cameraY;
                    }
                    if (posX > homeX - world.cameraX) {
                        posX = homeX - world.cameraX;
                    }
                    if (posX == homeX - world.cameraX && posY == targetY - world.cameraY) {
                        resetIdle();
                    }
                }
                break;

            case 1: {
                // Mode 1 frames: ticks 0 to 9 give 22 to 31, ticks 10 to 15 give 18 down to 13,
                // and ticks 16 to 18 give 19 to 21. Tick 19 starts the barrage, and frames 91 and
                // 92 alternate until updateBarrage clears shooting and records restartTick. Then
                // frames 74 to 80 play over seven steps and the boss goes idle.
                if (tick <= 9) {
                    frame = 22 + tick;
                } else if (tick <= 15) {
                    frame = 10 - tick + 18;
                } else if (tick <= 18) {
                    frame = 3 + tick;
                } else {
                    if (tick == 19) {
                        shooting = true;
                        subTick = 0;
                    }
                    if (shooting) {
                        frame = 91 + tick % 2;
                    } else {
                        int sinceEnd = tick - restartTick;
                        if (sinceEnd <= 6) {
                            frame = 74 + sinceEnd;
                        } else {
                            resetIdle();
                        }
                    }
                }

                break;
            }

            case 2: {
                // Mode 2 raises frames 39 to 43, starts the barrage at tick 5 and loops frames 48
                // to 51 during it. Afterwards it plays 42 down to 39 over four steps before going
                // idle.
                if (tick <= 4) {
                    frame = 39 + tick;
                } else {
                    if (tick == 5) {
                        shooting = true;
                        subTick = 0;
                    }
                    if (shooting) {
                        frame = 48 + tick % 4;
                    } else {
                        int sinceEnd = tick - restartTick;
                        if (sinceEnd <= 3) {
                            frame = 42 - sinceEnd;
                        } else {
                            resetIdle();
                        }
                    }
                }

                break;
            }

            default:
                break;
        }

        tick++;
    }

    /**
     * Runs one barrage step from paint while shooting is set, using subTick as the step index,
     * which the wind-up zeroed. Mode 1 lasts 48 steps and mode 2 lasts 24. The last step clears
     * shooting and records tick in restartTick so updateLeapArc can time the wind-down. Both modes
     * call tryAttack, whose state 11 branch reads the positions stored here.
     */
    void updateBarrage() {
        switch (mode) {
            case 1: {
                tempFrame = 58 + subTick % 16;
                // attackReach follows a 32-step triangle: 0 up to 56 by 8, 64 down to 8, 0 down to
                // -56, then -64 up to -8. Step 10 gives 48, and step 26 gives -48.
                int step = subTick % 32;
                if (step < 8) {
                    attackReach = step * 8;
                } else if (step < 16) {
                    attackReach = 64 - 8 * (step - 8);
                } else if (step < 24) {
                    attackReach = -8 * (step - 16);
                } else if (step < 32) {
                    attackReach = -(64 - 8 * (step - 24));
                }

                negReach = -attackReach;
                // attackReachY and altReachY always add up to 128, so the front point rises while
                // the back point falls. Step 4 gives 32 and 96; step 20 gives 96 and 32.
                // sweepPointHits tests the front point at attackReachY and the mirrored back point
                // at altReachY.
                if (step < 16) {
                    attackReachY = step * 8;
                    altReachY = 128 - 8 * step;
                } else {
                    attackReachY = 128 - 8 * (step - 16);
                    altReachY = 8 * (step - 16);
                }
                // The sweep is measured from 24 px below the boss's feet.
                bottomY = posY + 24;
                tryAttack();
                canvas.sprites.drawFrame(gfx, tempFrame, posX, bottomY, facingRight);
                if (subTick == 47) {
                    shooting = false;
                    restartTick = tick;
                }

                break;
            }

            case 2: {
                // Mode 2 cycles frames 52 to 57 every 6 steps, giving four waves as subTick / 6
                // runs from 0 to 3. Frame 52 is drawn 80 px higher and frame 53 40 px higher than
                // the others, and hits are tested only from frame 53 on.
                tempFrame = 52 + subTick % 6;
                int wave = subTick / 6;
                int lift = 0;
                if (tempFrame == 52) {
                    lift = 80;
                }
                if (tempFrame == 53) {
                    lift = 40;
                }
                // Waves 0 and 2 put the pair 30 px either side of the boss, waves 1 and 3 60 px
                // either side. tryAttack reads the same x values back from strikeRightX and
                // strikeLeftX.
                if (wave == 0 || wave == 2) {
                    // The strikes stand at world y 2308 shifted by the camera, not at the boss's
                    // y.
                    canvas.sprites.drawFrame(gfx, tempFrame, posX + 30, 2308 - world.cameraY - lift, facingRight);
                    canvas.sprites.drawFrame(gfx, tempFrame, posX - 30, 2308 - world.cameraY - lift, facingRight);
                    strikeRightX = posX + 30;
                    strikeLeftX = posX - 30;
                } else {
                    canvas.sprites.drawFrame(gfx, tempFrame, posX + 60, 2308 - world.cameraY - lift, facingRight);
                    canvas.sprites.drawFrame(gfx, tempFrame, posX - 60, 2308 - world.cameraY - lift, facingRight);
                    strikeRightX = posX + 60;
                    strikeLeftX = posX - 60;
                }
                strikeY = 2308 - world.cameraY - lift;
                if (tempFrame >= 53) {
                    tryAttack();
                }
                if (subTick == 23) {
                    shooting = false;
                    restartTick = tick;
                }

                break;
            }

            default:
                break;
        }

        subTick++;
    }

    /**
     * State 6, entered through startDrop. The boss dies if hp is gone; otherwise it waits until
     * stateTime exceeds 10, on the 11th step, and moves to pause state 5.
     */
    void updateWait() {
        if (hp <= 0) {
            startDeath();
        } else {
            stateTime++;
            if (stateTime > 10) {
                startPause();
            }
        }
    }

    /**
     * Vertical hop. posY rises by leapSpeed, which loses 4 each step, until posY reaches targetY;
     * there the boss lands and starts the drop state. With leapSpeed 12 it rises 12, 8 and 4,
     * stays level once, then sinks 4, 8 and so on. While leaping it also drifts 4 px against its
     * facing and lets checkLanding mark platforms.
     */
    void updateBounce() {
        if (leaping) {
            checkLanding();
            if (facingRight) {
                posX -= 4;
            } else {
                posX += 4;
            }
        }
        posY -= leapSpeed;
        leapSpeed -= 4;
        if (posY >= targetY) {
            posY = targetY;
            leaping = false;
            startDrop();
        } else {
            int halfTick = tick / 2;
            tick++;
        }
    }

    /**
     * State 5 only counts ticks. Within this class, the boss leaves it only when checkAttack
     * reacts to a hit or hp runs out.
     */
    void advance() {
        tick++;
    }

    /**
     * State 3 lasts at most four steps, ticks 0 to 3, and then goes idle or dies. Each step it
     * watches the player's state and action and, once per flash, shows a hit flash and arms a
     * dodge; the damage was already taken in startStagger. Kind 0 may break into a pounce on 20 of
     * 100 rolls, and kind 1 into a variant 1 attack on 4.
     */
    void updateStagger() {
        if (world.playerState == 2) {
            if (!warned) {
                if (world.playerAction == 12) {
                    warned = true;
                    targetSide = 1;
                    warnTick = 0;
                    if (world.playerFacingRight) {
                        warnX = world.playerX + 40;
                    } else {
                        warnX = world.playerX - 40;
                    }
                    warnX = posX;
                    // Kind 2 places the flash 20 px above its own feet rather than relative to the
                    // player.
                    if (kind == 2) {
                        warnY = posY - 20;
                    } else {
                        warnY = world.playerY - 55;
                    }
                    if (!moveSet) {
                        moveSet = true;
                        dodgeTick = 0;
                    }
                }
            }
        } else if (world.playerState == 16) {
            if (!warned) {
                if (world.playerAction == 46) {
                    warned = true;
                    targetSide = 1;
                    warnTick = 0;
                    if (world.playerFacingRight) {
                        warnX = world.playerX + 35;
                    } else {
                        warnX = world.playerX - 35;
                    }
                    warnY = world.playerY - 30;
                    if (!moveSet) {
                        moveSet = true;
                        dodgeTick = 0;
                    }
                }
            }
        } else if (world.playerState == 22) {
            if (!warned) {
                if (world.playerAction == 44) {
                    warned = true;
                    targetSide = 0;
                    warnTick = 0;
                    if (world.playerFacingRight) {
                        warnX = world.playerX + 50;
                    } else {
                        warnX = world.playerX - 50;
                    }
                    warnY = world.playerY - 18;
                    if (!moveSet) {
                        moveSet = true;
                        dodgeTick = 0;
                    }
                }
            }
        } else if (world.playerState == 12) {
            if (!warned) {
                warned = true;
                targetSide = 3;
                warnTick = 0;
                if (world.playerFacingRight) {
                    warnX = world.playerX + 35;
                } else {
                    warnX = world.playerX - 40;
                }
                if (kind == 2) {
                    warnY = posY - 20;
                } else {
                    warnY = world.playerY - 20;
                }

                if (!moveSet) {
                    moveSet = true;
                    dodgeTick = 0;
                }
            }
        }
        switch (kind) {
            case 0:
                frame = 0;
                if (canvas.random(100) < 20) {
                    startPounce();
                    return;
                }
                break;

            case 1:
                if (alternateMode) {
                    frame = 10;
                } else {
                    frame = 2;
                }
                if (canvas.random(100) < 4) {
                    attackVariant = 1;
                    startAttackPrep();
                }

                break;

            case 2:
                frame = 82 + tick % 4;
                break;

            default:
                break;
        }

        if (tick == 3) {
            if (hp > 0) {
                resetIdle();
            } else {
                startDeath();
            }
        }
        tick++;
    }

    /**
     * Runs while moveSet is set. The first step jumps dodgeStep + 2 px back against the facing
     * direction; the second comes dodgeStep - 2 px forward and clears moveSet. With dodgeStep 6
     * that is 8 px back and 4 forward, a net 4 px back. Either step is skipped where canMoveLeft
     * or canMoveRight refuses.
     */
    void updateDodge() {
        if (facingRight) {
            if (dodgeTick == 0) {
                if (canMoveLeft() == true) {
                    posX -= dodgeStep + 2;
                }
            } else {
                if (canMoveRight() == true) {
                    posX += dodgeStep - 2;
                }
                moveSet = false;
            }
        } else if (dodgeTick == 0) {
            if (canMoveRight() == true) {
                posX += dodgeStep + 2;
            }
        } else {
            if (canMoveLeft() == true) {
                posX -= dodgeStep - 2;
            }
            moveSet = false;
        }
        dodgeTick++;
    }

    /**
     * State 15, entered by kind 0 from stagger and hurt. Kind 0's update does not advance subTick,
     * so the increment in updatePounce is the only count of its steps.
     */
    void startPounce() {
        state = 15;
        tick = 0;
        subTick = 0;
    }

    /**
     * Each step in state 15, 4 of 100 rolls attack at once. Otherwise player actions 14, 17, 20
     * and 25 show a flash once and push the boss 10 px the way the player faces, and a player
     * within 30 px pushes it 6 px the same way. takeDamage ignores hits in this state. After more
     * than 10 steps, unless the player's state is 3, the boss attacks on 40 of 100 rolls or goes
     * idle.
     */
    void updatePounce() {
        subTick++;
        frame = 70;
        dodgeStep = 8;
        if (canvas.random(100) < 4) {
            startAttackPrep();
            return;
        }
        if (world.enemyAlerted == false) {
            world.enemyAlerted = true;
        }
        if (!warned && world.playerAction == 14) {
            warned = true;
            targetSide = 2;
            warnTick = 0;
            warnX = posX;
            warnY = world.playerY - 50;
            if (world.playerFacingRight == false && canMoveLeft() == true) {
                posX -= 10;
            } else if (world.playerFacingRight == true && canMoveRight() == true) {
                posX += 10;
            }
        } else if (!warned && world.playerAction == 17) {
            warned = true;
            targetSide = 0;
            warnTick = 0;
            warnX = posX;
            warnY = world.playerY - 60;
            if (world.playerFacingRight == false && canMoveLeft() == true) {
                posX -= 10;
            } else if (world.playerFacingRight == true && canMoveRight() == true) {
                posX += 10;
            }
        } else if (!warned && world.playerAction == 20) {
            warned = true;
            targetSide = 2;
            warnTick = 0;
            warnX = posX;
            warnY = world.playerY - 35;
            if (world.playerFacingRight == false && canMoveLeft() == true) {
                posX -= 10;
            } else if (world.playerFacingRight == true && canMoveRight() == true) {
                posX += 10;
            }
        } else if (!warned && world.playerAction == 25) {
            warned = true;
            targetSide = 3;
            warnTick = 0;
            warnX = posX;
            warnY = world.playerY - 40;
            if (world.playerFacingRight == false && canMoveLeft() == true) {
                posX -= 10;
            } else if (world.playerFacingRight == true && canMoveRight() == true) {
                posX += 10;
            }
        }
        if (absDx < 30) {
            if (world.playerFacingRight == false && canMoveLeft() == true) {
                posX -= 6;
            } else if (world.playerFacingRight == true && canMoveRight() == true) {
                posX += 6;
            }
        }
        if (world.playerState != 3) {
            if (subTick > 10) {
                if (canvas.random(100) < 40) {
                    startAttackPrep();
                } else {
                    resetIdle();
                }
            }
        }
    }

    /**
     * State 9 step. When the player's state is 3, 13 or 18 and the action matches, the boss takes
     * 4 damage, shows a flash once and arms a dodge, and that pending dodge keeps update in this
     * state. Action 25 in player state 3 pushes the boss 20 px back instead of arming a dodge, so
     * the state ends after that step.
     */
    void updateHurt() {
        if (world.playerState == 3) {
            dodgeStep = 8;
            if (world.enemyAlerted == false) {
                world.enemyAlerted = true;
            }
            if (!warned && world.playerAction == 14) {
                takeDamage(4);
                warned = true;
                targetSide = 2;
                warnTick = 0;
                warnX = posX;
                warnY = world.playerY - 50;
                if (!moveSet) {
                    moveSet = true;
                    dodgeTick = 0;
                }
            } else if (!warned && world.playerAction == 17) {
                takeDamage(4);
                warned = true;
                targetSide = 0;
                warnTick = 0;
                warnX = posX;
                warnY = world.playerY - 60;
                if (!moveSet) {
                    moveSet = true;
                    dodgeTick = 0;
                }
            } else if (!warned && world.playerAction == 20) {
                takeDamage(4);
                warned = true;
                targetSide = 2;
                warnTick = 0;
                warnX = posX;
                warnY = world.playerY - 35;
                if (!moveSet) {
                    moveSet = true;
                    dodgeTick = 0;
                }
            } else if (!warned && world.playerAction == 25) {
                takeDamage(4);
                warned = true;
                targetSide = 3;
                warnTick = 0;
                warnX = posX;
                warnY = world.playerY - 40;
                if (facingRight && canMoveLeft()) {
                    posX -= 20;
                } else if ((facingRight == false) && canMoveRight()) {
                    posX += 20;
                }
            }
        } else if (world.playerState == 13 || world.playerState == 18) {
            dodgeStep = 5;
            if (world.playerAction == 43 && !warned) {
                takeDamage(4);
                warned = true;
                targetSide = 0;
                warnTick = 0;
                warnX = posX;
                warnY = world.playerY - 30;
                if (!moveSet) {
                    // dodgeStep 4 makes the dodge 6 px back and 2 px forward.
                    dodgeStep = 4;
                    moveSet = true;
                    dodgeTick = 0;
                }
            } else if (world.playerAction == 25 && !warned) {
                takeDamage(4);
                warned = true;
                targetSide = 3;
                warnTick = 0;
                warnX = posX;
                if (kind == 2) {
                    warnY = posY - 20;
                } else {
                    warnY = world.playerY - 20;
                }
                if (!moveSet) {
                    dodgeStep = 4;
                    moveSet = true;
                    dodgeTick = 0;
                }
            }
        }
        // Kind 0 may pounce on 8 of 100 rolls, and kind 1 may counter with variant 1 on 5. Kind 2
        // animates from world.ticks, since this state does not advance tick.
        switch (kind) {
            case 0:
                if (canvas.random(100) < 8) {
                    startPounce();
                    return;
                }
                frame = 0;
                break;
            case 1:
                if (!alternateMode) {
                    frame = 2;
                    if (canvas.random(100) < 5) {
                        attackVariant = 1;
                        startAttackPrep();
                    }
                } else {
                    frame = 12;
                    if (canvas.random(100) < 5) {
                        attackVariant = 1;
                        startAttackPrep();
                    }
                }
                break;

            case 2:
                frame = 82 + world.ticks % 4;
                break;

            default:
                break;
        }
        // Within 30 px, the boss is pushed 5 px the way the player faces.
        if (absDx < 30) {
            if (world.playerFacingRight == false) {
                if (canMoveLeft()) {
                    posX -= 5;
                }
            } else if (canMoveRight()) {
                posX += 5;
            }
        }
    }

    void checkLanding() {
        for (int index = 0; index < world.platforms.length; index++) {
            // Marks a platform as triggered when all of these hold: its flag in column 2 is 1, its
            // y in column 1 lies from 2 px above to 3 px below targetY, the boss's span from 15 px
            // left to 30 px right of posX overlaps the 25 px from the platform's screen x, and
            // more than three steps have passed.
            if (world.platforms[index][2] == 1 && targetY - world.platforms[index][1] <= 2 && world.platforms[index][1] - targetY <= 3
                    && posX + 30 >= world.platforms[index][0] - world.cameraX && posX - 15 <= (world.platforms[index][0] - world.cameraX + 25) && tick > 3) {
                world.triggered[index] = true;
            }
        }
    }

    /**
     * hp may drop below zero, and startDeath is called on every hit that leaves hp at 0 or below.
     * checkAttack runs only while hp is above 0, so hits from it cannot restart the death state.
     */
    void takeDamage(int amount) {
        // no damage while pouncing or charging
        if (state == 15 || state == 21) {
            return;
        }
        hp -= amount;
        if (hp <= 0) {
            startDeath();
        }
    }

    /**
     * Sets facingRight to the opposite of the player's facing. When the two already differ,
     * nothing changes.
     */
    void turnAround(boolean playerFacing) {
        if (playerFacing == facingRight) {
            facingRight = !playerFacing;
        }
    }

    /**
     * State 14, entered from checkAttack's hazard hits. updateRage settles it in a single step.
     */
    void startRage(boolean facing) {
        state = 14;
        tick = 0;
        turnAround(world.playerFacingRight);
    }

    /**
     * Applies the hazard damage once: 40 while world.playerAttacking is set, otherwise, for action
     * 49 with hazardType 0, 15 for kind 3 and 20 for the others. A new hit is refused while the
     * previous flash is on warnTick 0 to 2. It then sets flash 3 and a dodgeStep 14 dodge (16 px
     * back, 12 forward), and leaves the state on the same step: idle while hp remains, death
     * otherwise.
     */
    void updateRage() {
        if (warned == false || (warned == true && warnTick > 2)) {
            if (world.playerAction == 49 || world.playerAttacking) {
                if (world.playerAttacking) {
                    takeDamage(40);
                } else if (world.hazardType == 0) {
                    if (kind == 3) {
                        takeDamage(15);
                    } else {
                        takeDamage(20);
                    }
                }
                warned = true;
                targetSide = 3;
                warnTick = 0;
                warnX = posX;
                warnY = world.playerY - 50;
                if (!moveSet) {
                    dodgeStep = 14;
                    moveSet = true;
                    dodgeTick = 0;
                }
            }
        }
        switch (kind) {
            case 0:
                frame = 0;
                break;
            case 1:
                if (!alternateMode) {
                    frame = 2;
                } else {
                    frame = 10;
                }
                break;

            default:
                break;
        }
        if (hp > 0) {
            resetIdle();
        } else {
            startDeath();
        }
        tick++;
    }

    /**
     * True when the boss faces the player, with an equal x counting as ahead of a boss that faces
     * right. Always true in leap state 11, whose barrages test points on both sides.
     */
    boolean isPlayerAhead() {
        if (state == 11) {
            return true;
        }
        if (posX > world.playerX && facingRight == false || posX <= world.playerX && facingRight == true) {
            return true;
        }

        return false;
    }

    /**
     * Applies the current strike to the player if it connects. Nothing happens while the player is
     * in state 4, 6, 7, 21, 23 or 28, is attacking or hidden, or when isPlayerAhead is false. The
     * geometry then depends on kind, state, mode and attackVariant. Callers must set these first,
     * along with attackReach and attackReachY where used.
     */
    void tryAttack() {
        if (world.playerState != 4 && world.playerState != 7 && world.playerState != 6 && isPlayerAhead()
                && world.playerState != 28 && world.playerState != 23 && world.playerState != 21) {
            if (world.playerAttacking == false && world.playerHidden == false) {
                switch (kind) {
                    case 0:
                        // Kind 0 hits when the player is within attackReach horizontally and the
                        // player's feet lie in the band from attackReachY above the boss's feet
                        // down to level with them.
                        if (Math.abs(posX - world.playerX) <= attackReach && world.playerY > posY - attackReachY && world.playerY <= posY) {
                            // Player states 12, 13, 17, 18 and 25 get the spawnSlash reaction.
                            // Otherwise a crouching player gets spawnFire and a standing one
                            // spawnBlast for the first two hits counted by hitCount, then
                            // spawnWave or spawnSlash. The burst height follows the frame: frames
                            // 63 and 64 are highest, 59 and 60 are 30 px up, and the rest 20 px.
                            if (world.playerState != 12 && world.playerState != 13 && world.playerState != 18 && world.playerState != 17 && world.playerState != 25) {
                                if (world.playerCrouched) {
                                    if (world.playerState != 21) {
                                        hitCount++;

                                        if (hitCount <= 2) {
                                            world.spawnFire(facingRight);
                                            if (!world.effectBlocked) {
                                                if (frame != 59 && frame != 60) {
                                                    if (frame == 63 || frame == 64) {
                                                        world.spawnBurst(world.playerX, posY - 40);
                                                    } else {
                                                        world.spawnBurst(world.playerX, posY - 20);
                                                    }
                                                } else {
                                                    world.spawnBurst(world.playerX, posY - 30);
                                                }
                                            }

                                        } else {
                                            world.spawnWave(facingRight == false);
                                            if (!world.effectBlocked) {
                                                if (frame != 59 && frame != 60) {
                                                    if (frame == 63 || frame == 64) {
                                                        world.spawnBurst(world.playerX, posY - 40);
                                                    } else {
                                                        world.spawnBurst(world.playerX, posY - 20);
                                                    }
                                                } else {
                                                    world.spawnBurst(world.playerX, posY - 30);
                                                }
                                            }
                                        }

                                    }
                                } else {
                                    hitCount++;

                                    if (hitCount <= 2) {
                                        world.spawnBlast(facingRight);
                                        if (world.effectBlocked == false) {
                                            if (frame != 59 && frame != 60) {
                                                if (frame == 63 || frame == 64) {
                                                    world.spawnBurst(world.playerX, posY - 50);
                                                } else {
                                                    world.spawnBurst(world.playerX, posY - 20);
                                                }
                                            } else {
                                                world.spawnBurst(world.playerX, posY - 30);
                                            }
                                        }

                                    } else {
                                        world.spawnSlash(facingRight == false);
                                        if (world.effectBlocked == false) {
                                            if (frame != 59 && frame != 60) {
                                                if (frame == 63 || frame == 64) {
                                                    world.spawnBurst(world.playerX, posY - 50);
                                                } else {
                                                    world.spawnBurst(world.playerX, posY - 20);
                                                }
                                            } else {
                                                world.spawnBurst(world.playerX, posY - 30);
                                            }
                                        }
                                    }

                                }
                            } else {
                                world.spawnSlash(facingRight == false);
                                if (world.effectBlocked == false) {
                                    if (frame != 59 && frame != 60) {
                                        if (frame == 63 || frame == 64) {
                                            world.spawnBurst(world.playerX, posY - 40);
                                        } else {
                                            world.spawnBurst(world.playerX, posY - 20);
                                        }
                                    } else {
                                        world.spawnBurst(world.playerX, posY - 30);
                                    }
                                }
                            }
                        }

                        break;

                    case 1:
                        // Kind 1 needs the hit boxes within 10 px horizontally, measured by
                        // inRange, and the middles within 30 px vertically.
                        if (!inRange(absDx, absDy, world.playerWidth, hitWidth, 10, 30)) {
                            return;
                        }
                        if (world.playerState != 12 && world.playerState != 13 && world.playerState != 18 && world.playerState != 17 && world.playerState != 25) {
                            if (world.playerCrouched) {
                                if (world.playerState != 21) {
                                    // A crouched player gets spawnFire for variant 0 and spawnWave
                                    // otherwise. The burst is 20 or 40 px above the feet in the
                                    // alternate form and 50 px above in the normal form.
                                    if (alternateMode) {
                                        if (attackVariant == 0) {
                                            world.spawnFire(facingRight);
                                            if (!world.effectBlocked) {
                                                world.spawnBurst(world.playerX, posY - 20);
                                            }
                                        } else {
                                            world.spawnWave(facingRight == false);
                                            if (!world.effectBlocked) {
                                                world.spawnBurst(world.playerX, posY - 40);
                                            }
                                        }
                                    } else {
                                        if (attackVariant == 0) {
                                            world.spawnFire(facingRight);
                                        } else {
                                            world.spawnWave(facingRight == false);
                                        }
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, posY - 50);
                                        }
                                    }
                                }

                            } else {
                                if (attackVariant == 0) {
                                    world.spawnBlast(facingRight);
                                } else {
                                    world.spawnSlash(facingRight == false);
                                }
                                if (!world.effectBlocked) {
                                    if (alternateMode) {
                                        // The alternate form places the burst 10 px below the top
                                        // of the current frame.
                                        world.spawnBurst(world.playerX, posY + canvas.sprites.frameRects[frame][0] + 10);
                                    } else {
                                        world.spawnBurst(world.playerX, posY - 50);
                                    }
                                }
                            }
                        } else {
                            world.spawnSlash(facingRight == false);
                            if (!world.effectBlocked) {
                                if (alternateMode) {
                                    world.spawnBurst(world.playerX, posY - 20);
                                } else {
                                    world.spawnBurst(world.playerX, posY - 50);
                                }
                            }
                        }

                        break;

                    case 2:
                        // In the attack state, kind 2 strikes at posY + attackReachY, which must
                        // lie between the player's top and 20 px below the feet. Facing right, the
                        // reach point must be no more than 30 px short of the player, and the
                        // player at least 10 px in front of posX; facing left mirrors this.
                        if (state == 2) {
                            if (posY + attackReachY < world.playerY - world.playerHeight || posY + attackReachY - 20 > world.playerY) {
                                return;
                            }
                            if ((!facingRight || posX + attackReach < world.playerX - 30 || world.playerX < posX + 10)
                                    && (facingRight || posX - attackReach > world.playerX + 30 || world.playerX > posX - 10)) {
                                return;
                            }
                            if (world.playerState != 12 && world.playerState != 13 && world.playerState != 18 && world.playerState != 17 && world.playerState != 25) {
                                if (world.playerCrouched) {
                                    world.spawnFire(facingRight);
                                    if (!world.effectBlocked) {
                                        world.spawnBurst(world.playerX, posY + attackReachY);
                                    }

                                } else {
                                    world.spawnBlast(facingRight);
                                    if (!world.effectBlocked) {
                                        world.spawnBurst(world.playerX, posY + attackReachY);
                                    }

                                }
                            } else {
                                world.spawnSlash(facingRight == false);
                                if (!world.effectBlocked) {
                                    world.spawnBurst(world.playerX, posY + attackReachY);
                                }
                            }
                        } else if (state == 11) {
                            switch (mode) {
                                case 0:
                                    // Mode 0 hits when the reach point, posX plus or minus
                                    // attackReach, comes closer than 20 px short of the player or
                                    // passes them, with no vertical test. It then moves the player
                                    // 16 px, leftwards when the boss faces right.
                                    if (!facingRight || posX + attackReach <= world.playerX - 20) {
                                        if (facingRight || posX - attackReach >= world.playerX + 20) {
                                            return;
                                        }
                                    }
                                    // push the player back
                                    if (facingRight) {
                                        world.playerX -= 16;
                                    } else {
                                        world.playerX += 16;
                                    }
                                    if (world.playerCrouched) {
                                        world.spawnWave(facingRight == false);
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, world.playerY - 20);
                                        }

                                    } else {
                                        world.spawnSlash(facingRight == false);
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, world.playerY - 30);
                                        }

                                    }

                                    break;

                                case 1:
                                    // Mode 1 uses sweepPointHits, which also stores in sweepHitY the
                                    // y used for the burst.
                                    if (!sweepPointHits()) {
                                        return;
                                    }
                                    if (world.playerCrouched) {
                                        world.spawnWave(facingRight == false);
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, sweepHitY);
                                        }
                                    } else {
                                        world.spawnSlash(facingRight == false);
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, sweepHitY);
                                        }
                                    }

                                    break;

                                case 2:
                                    // Mode 2 hits when either strike is within 30 px of the player
                                    // and the strikes' y is below the player's top. A crouching
                                    // player gets the wave reaction, and the method returns early.
                                    if ((Math.abs(strikeRightX - world.playerX) >= 30 && Math.abs(strikeLeftX - world.playerX) >= 30) || strikeY <= world.playerY - world.playerHeight) {
                                        return;
                                    }
                                    if (world.playerCrouched) {
                                        world.spawnWave(facingRight == false);
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, world.playerY - 30);
                                        }

                                        return;
                                    }
                                    world.spawnSlash(facingRight == false);
                                    if (!world.effectBlocked) {
                                        world.spawnBurst(world.playerX, world.playerY - 60);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }

                        break;

                    case 3:
                        // Kind 3 has no case for variant 1, whose shots are tested in updateShots.
                        switch (attackVariant) {
                            case 0:
                                // Variant 0 hits a standing player within aggroRange. Player
                                // states 12 and 13 get spawnSlash instead of spawnBlast.
                                if (world.playerCrouched == false && absDx <= aggroRange) {
                                    if (world.playerState != 12 && world.playerState != 13) {
                                        world.spawnBlast(false);
                                    } else {
                                        world.spawnSlash(true);
                                    }
                                    if (!world.effectBlocked) {
                                        world.spawnBurst(world.playerX, posY - 60);
                                    }
                                }

                                break;

                            case 2:
                                // Variant 2's slide hits a standing player within 60 px and sets
                                // world.effectOffset to 14.
                                if (!world.playerCrouched && absDx <= 60) {
                                    world.spawnSlash(true);
                                    world.effectOffset = 14;
                                    if (!world.effectBlocked) {
                                        world.spawnBurst(world.playerX + 8, posY - 60);
                                    }
                                }

                                break;

                            case 3:
                                // Pattern 0 has no range check here, because updateSpikes calls
                                // tryAttack only when a spike is within reach.
                                if (patternChoice == 0) {
                                    if (world.playerCrouched) {
                                        world.spawnWave(true);
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, posY - 30);
                                        }

                                    } else {
                                        world.spawnSlash(true);
                                        if (!world.effectBlocked) {
                                            world.spawnBurst(world.playerX, posY - 60);
                                        }
                                    }
                                } else {
                                    // Only a spike still on frame 14 or 15 hits. A finished spike
                                    // keeps frame 19 in the array, and one not yet started frame 0,
                                    // and both stay harmless. The first spike in range ends the
                                    // scan, so one step gives at most one hit.
                                    for (int index = 0; index < 5; index++) {
                                        if (Math.abs(spikeX[index] - world.playerX) < 30 && world.playerY > posY - 20 && spikeFrame[index] >= 14 && spikeFrame[index] < 16) {
                                            if (world.playerCrouched) {
                                                world.spawnWave(true);
                                            } else {
                                                world.spawnSlash(true);
                                            }
                                            break;
                                        }
                                    }
                                }

                                break;

                            default:
                                break;
                        }

                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * Tests the two barrage points: the front one attackReach ahead at attackReachY above bottomY,
     * and the back one attackReach behind at altReachY. A point hits when it is within 14 px of
     * the player horizontally and the span from 10 px above to 16 px below it overlaps the player.
     * sweepHitY receives the point's y plus 10, used as the burst height.
     */
    boolean sweepPointHits() {
        // Example, facing right, with attackReach 48, bottomY 200 and attackReachY 80. The front
        // point is at posX + 48 and y 120, so it hits when the player is within 14 px of that x,
        // the player's top is above 136 and the feet are below 110. sweepHitY then becomes 130.
        if (facingRight) {
            int frontDx = (posX + attackReach) - world.playerX;
            int backDx = (posX - attackReach) - world.playerX;
            if (Math.abs(frontDx) < 14 && bottomY - attackReachY + 16 > world.playerY - world.playerHeight && bottomY - attackReachY - 10 < world.playerY) {
                sweepHitY = bottomY - attackReachY + 10;
                return true;
            }
            if (Math.abs(backDx) < 14 && bottomY - altReachY + 16 > world.playerY - world.playerHeight && bottomY - altReachY - 10 < world.playerY) {
                sweepHitY = bottomY - altReachY + 10;
                return true;
            }
        }
        if (facingRight == false) {
            int frontDx = (posX - attackReach) - world.playerX;
            int backDx = (posX + attackReach) - world.playerX;
            if (Math.abs(frontDx) < 14 && bottomY - attackReachY + 16 > world.playerY - world.playerHeight && bottomY - attackReachY - 10 < world.playerY) {
                sweepHitY = bottomY - attackReachY + 10;
                return true;
            }
            if (Math.abs(backDx) < 14 && bottomY - altReachY + 16 > world.playerY - world.playerHeight && bottomY - altReachY - 10 < world.playerY) {
                sweepHitY = bottomY - altReachY + 10;
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the sign of playerDx: a positive value means the player is right of the boss, so a
     * player facing left is facing it. A playerDx of 0 counts either way.
     */
    boolean isFacedByPlayer() {
        return playerDx >= 0 && !world.playerFacingRight || playerDx <= 0 && world.playerFacingRight;
    }

    /**
     * Draws one frame of the death spark per call, 15 px right of and below the given point.
     * Effect frames 37 to 47 play over 11 calls, and the 12th call turns effectOn off.
     */
    void drawEffect(int x, int y) {
        if (effectIndex <= 10) {
            canvas.effects.drawFrame(gfx, 37 + effectIndex, x + 15, y + 15, true);
        } else {
            effectOn = false;
        }

        effectIndex++;
    }

    /**
     * Draws the hit flash chosen by side, one pose per call from paint, selected by warnTick, and
     * then advances warnTick. Sides 0 to 2 show two poses and clear warned on the third call. Side
     * 3 shows a centred flash followed by three drawSlashFrame poses, and clears warned on the
     * fifth call. The last argument matches the Graphics anchor constants: 20 is TOP | LEFT, and 1
     * | 2 is HCENTER | VCENTER.
     */
    void drawAttackFrame(int side) {
        switch (side) {
            case 0:
                if (warnTick == 0) {
                    canvas.drawImage(world.hitImageA, warnX - 36, warnY - 1, 20);
                    canvas.drawImage(world.hitImageB, warnX - 15, warnY, 20);
                } else {
                    if (warnTick == 1) {
                        canvas.drawImage(world.hitImageA, warnX - 56, warnY - 1, 20);
                        canvas.drawImage(world.hitImageB, warnX - 5, warnY, 20);
                    } else {
                        warned = false;
                    }
                }
                break;

            case 1:
                if (warnTick == 0) {
                    canvas.drawImage(world.shotImageA, warnX - 9, warnY + 3, 20);
                    canvas.drawImage(world.shotImageB, warnX - 4, warnY - 19, 20);
                } else {
                    if (warnTick == 1) {
                        canvas.drawImage(world.shotImageA, warnX - 12, warnY + 13, 20);
                        canvas.drawImage(world.shotImageB, warnX - 1, warnY - 28, 20);
                    } else {
                        warned = false;
                    }
                }
                break;

            case 2:
                if (warnTick == 0) {
                    canvas.drawImage(world.orbImageA, warnX - 25, warnY - 10, 20);
                    canvas.drawImage(world.orbImageB, warnX - 8, warnY - 2, 20);
                } else {
                    if (warnTick == 1) {
                        canvas.drawImage(world.orbImageA, warnX - 32, warnY - 13, 20);
                        canvas.drawImage(world.orbImageB, warnX - 1, warnY + 2, 20);
                    } else {
                        warned = false;
                    }
                }
                break;

            case 3:
                if (warnTick == 0) {
                    canvas.drawImage(world.orbFlash, warnX - 4, warnY + 2, 1 | 2);
                } else {
                    if (warnTick == 1) {
                        drawSlashFrame(8);
                    } else {
                        if (warnTick == 2) {
                            drawSlashFrame(9);
                        } else {
                            if (warnTick == 3) {
                                drawSlashFrame(10);
                            } else {
                                warned = false;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
        warnTick++;
    }

    /**
     * Spreads six images outward from a fixed layout around warnX and warnY. Step 8 is the base
     * layout, and each later step adds 20 px of spread, 6 px of shift and 13 px of drop, so step
     * 10 gives 40, 12 and 26.
     */
    void drawSlashFrame(int step) {
        int spread = (step - 8) * 20;
        int shift = (step - 8) * 6;
        int drop = (step - 8) * 13;
        int left = warnX - 34;
        int top = warnY - 32;
        canvas.drawImage(world.hitImageA, left + 19 + spread, top + 32, 20);
        canvas.drawImage(world.hitImageB, left - spread, top + 30, 20);
        canvas.drawImage(world.shotImageA, left + 32 + shift, top - spread, 20);
        canvas.drawImage(world.shotImageB, left + 23 - shift, top + 20 + spread, 20);
        canvas.drawImage(world.orbImageA, left + 23 + spread, top + 27 + drop, 20);
        canvas.drawImage(world.orbImageB, left + 9 - spread, top + 20 - drop, 20);
    }

    /**
     * State 21, during which takeDamage ignores hits. subTick is zeroed here and counts only where
     * update advances it, for kinds 1 and 3.
     */
    void startCharge() {
        state = 21;
        tick = 0;
        subTick = 0;
    }

    /**
     * Shows frames 31 to 34, then alternates 34 and 35. The charge ends only when the player is
     * out of range after more than 20 counted steps, and then moves to windup state 22.
     */
    void updateCharge() {
        if (tick < 4) {
            frame = 31 + tick;
        } else {
            frame = 34 + tick % 2;
        }

        if (!world.playerInRange) {
            if (subTick > 20) {
                startWindup();
            }
        }

        tick++;
    }

    void startWindup() {
        state = 22;
        tick = 0;
    }

    /**
     * Counts frames 34 down to 31 over four steps. From tick 4, each step either attacks or, when
     * the player is out of range and a 50/50 roll fails, goes idle. A player in range is always
     * attacked, with variant 3 when crouched and variant 2 when standing.
     */
    void updateWindup() {
        if (tick < 4) {
            frame = 34 - tick;
        } else {
            if (!world.playerInRange && canvas.random(100) >= 50) {
                resetIdle();
            } else {
                if (world.playerCrouched) {
                    attackVariant = 3;
                } else {
                    attackVariant = 2;
                }
                startAttackPrep();
            }
        }
        tick++;
    }

    /**
     * Kind 3's counter after taking a hit. Rolls 0 to 5 of 100 start a charge, and rolls 6 to 9
     * start a direct attack (variant 3 against a crouched player, 2 otherwise). Neither interrupts
     * an attack or charge already running.
     */
    void maybeAttack() {
        if (kind == 3) {
            int roll = canvas.random(100);
            if (roll < 6) {
                if (state != 21 && state != 2) {
                    startCharge();
                }
            } else if (roll < 10) {
                if (state != 2 && state != 21) {
                    if (world.playerCrouched) {
                        attackVariant = 3;
                    } else {
                        attackVariant = 2;
                    }
                    startAttackPrep();
                }
            }
        }
    }

    /**
     * Handles hits from the player this step; skipped when hp is gone or in state 13. Hazard hits
     * come first and do not need the player to face the boss; every melee check after them does.
     * Kinds 0 to 2 outside states 4 and 11 react with startStagger or startHurt. Kind 3, and any
     * kind in state 4 or 11, take the damage directly and show a spark.
     */
    void checkAttack() {
        if (hp > 0 && state != 13) {
            if (world.playerState == 6 || world.playerAttacking) {
                switch (world.hazardType) {
                    case 0: {
                        // Hazard type 0 enrages the boss when the player's action is 49, the hit
                        // boxes are within 30 px, and absDx is under 20 px (30 for kind 3).
                        int maxDistance = 20;
                        if (kind == 3) {
                            maxDistance = 30;
                        }
                        if (inRange(absDx, absDy, world.playerWidth, hitWidth, 30, 40) && absDx < maxDistance && world.playerAction == 49) {
                            startRage(facingRight);
                            return;
                        }

                        break;
                    }

                    case 1:
                        // Type 1 compares the boss with a point 16 px right of the player's middle
                        // and needs world.playerAttacking.
                        if (Math.abs(world.playerMidX + 16 - posX) < 20 && world.playerAttacking) {
                            startRage(facingRight);
                            return;
                        }

                        break;

                    case 2:
                        // Type 2 deals 80 only on the step where world.ticks equals 10, and only
                        // while the boss is within 40 px of the screen's sides and its box
                        // overlaps the screen vertically.
                        if (world.ticks == 10 && posX > -40 && posX < GameObject.screenWidth + 40 && posY > 0 && posY - hitHeight < GameObject.screenHeight) {
                            takeDamage(80);
                        }

                        break;

                    default:
                        break;
                }

            }
            // player must face the boss
            if (posX > world.playerX && !world.playerFacingRight || posX < world.playerX && world.playerFacingRight) {
                return;
            }
            // Kinds 0 and 1 ignore melee hits while engaged outside state 11, which leaves their
            // attacks running.
            if (kind < 2 && engaged && state != 11) {
                return;
            }
            // Kinds 0 to 2 outside states 4 and 11 only react, and only while world.playerInRange
            // is set. Player states 2 and 12 stagger kinds 0 and 2 and kind 1's normal form.
            // Player state 16 with action 45, and player state 22, stagger every kind here. Player
            // states 3, 13 and 18 start the hurt state unless the boss is pouncing.
            if (state != 4 && state != 11 && kind != 3) {
                if (world.playerInRange) {
                    if (world.playerState == 2 && inRange(absDx, absDy, world.playerWidth, hitWidth, 5, 40)
                            || world.playerState == 12 && inRange(absDx, absDy, world.playerWidth, hitWidth, 20, 30)) {
                        switch (kind) {
                            case 0:
                            case 2:
                                startStagger(facingRight);
                                break;

                            case 1:
                                if (!alternateMode) {
                                    startStagger(facingRight);
                                }

                                break;

                            default:
                                break;
                        }

                    } else if (world.playerState == 16 && world.playerAction == 45 && inRange(absDx, absDy, world.playerWidth, hitWidth, 10, 40)) {
                        startStagger(facingRight);
                    } else if (world.playerState == 22 && inRange(absDx, absDy, world.playerWidth, hitWidth, 15, 40)) {
                        startStagger(facingRight);
                    } else if ((world.playerState == 13 || world.playerState == 3 || world.playerState == 18)
                            && inRange(absDx, absDy, world.playerWidth, hitWidth, 10, 40) && state != 15) {
                        // startHurt enters state 9, where updateHurt applies the damage.
                        startHurt();
                    }

                }

            } else if (world.playerInRange) {
                // Kind 3, or any kind in state 4 or 11, takes damage directly. In the player state
                // 2 test, kind 3 gets 10 px of horizontal slack and the others none. These tests
                // allow 100 to 130 px vertically, far more than the 30 or 40 px of the reaction
                // path.
                int reach = 0;
                if (kind == 3) {
                    reach = 10;
                }
                if (world.playerState == 2 && inRange(absDx, absDy, world.playerWidth, hitWidth, reach, 100)) {
                    if (!warned) {
                        if (world.playerAction == 12) {
                            // Kind 3 is knocked 5 px right where canMoveRight allows.
                            if (kind == 3 && canMoveRight()) {
                                posX += 5;
                            }
                            if (world.enemyAlerted == false) {
                                world.enemyAlerted = true;
                            }
                            takeDamage(5);
                            warned = true;
                            targetSide = 1;
                            warnTick = 0;
                            if (world.playerFacingRight) {
                                warnX = world.playerX + 40;
                            } else {
                                warnX = world.playerX - 40;
                            }
                            warnX = posX;
                            warnY = world.playerY - 55;
                        }
                    }
                    // maybeAttack runs on every step the player stays in this state and range,
                    // whether or not a hit registers.
                    maybeAttack();
                } else if (world.playerState == 12 && inRange(absDx, absDy, world.playerWidth, hitWidth, 20, 130)) {
                    if (!warned) {
                        if (world.playerAction == 25) {
                            if (kind == 3 && canMoveRight()) {
                                posX += 5;
                            }
                            takeDamage(5);
                            warned = true;
                            targetSide = 3;
                            warnTick = 0;
                            if (world.playerFacingRight) {
                                warnX = world.playerX + 35;
                            } else {
                                warnX = world.playerX - 40;
                            }
                            if (kind == 2) {
                                warnY = posY - 20;
                            } else {
                                warnY = world.playerY - 20;
                            }
                        }
                    }
                    // Player state 12 or 16 within range gives an 8 of 100 chance per step to
                    // start a charge.
                    if (state != 21) {
                        if (canvas.random(100) < 8) {
                            startCharge();
                        }
                    }
                } else if (world.playerState == 16 && world.playerAction == 45 && inRange(absDx, absDy, world.playerWidth, hitWidth, 10, 100)) {
                    if (!warned) {
                        if (kind == 3 && canMoveRight()) {
                            posX += 5;
                        }
                        if (world.enemyAlerted == false) {
                            world.enemyAlerted = true;
                        }
                        takeDamage(5);
                        warned = true;
                        targetSide = 1;
                        warnTick = 0;
                        if (world.playerFacingRight) {
                            warnX = world.playerX + 35;
                        } else {
                            warnX = world.playerX - 35;
                        }
                        warnY = world.playerY - 30;
                    }
                    if (state != 21) {
                        if (canvas.random(100) < 8) {
                            startCharge();
                        }
                    }
                } else if (world.playerState == 22 && inRange(absDx, absDy, world.playerWidth, hitWidth, 15, 100)) {
                    if (!warned) {
                        if (world.playerAction == 44) {
                            if (kind == 3 && canMoveRight()) {
                                posX += 5;
                            }
                            takeDamage(5);
                            warned = true;
                            targetSide = 0;
                            warnTick = 0;
                            if (world.playerFacingRight) {
                                warnX = world.playerX + 50;
                            } else {
                                warnX = world.playerX - 50;
                            }
                            warnY = world.playerY - 18;
                        }
                    }
                    maybeAttack();
                } else if ((world.playerState == 13 || world.playerState == 18) && inRange(absDx, absDy, world.playerWidth, hitWidth, 10, 130)) {
                    if (world.playerAction == 43 && warned == false) {
                        if (kind == 3 && canMoveRight()) {
                            posX += 5;
                        }
                        takeDamage(4);
                        warned = true;
                        targetSide = 0;
                        warnTick = 0;
                        warnX = posX;
                        if (kind == 2) {
                            warnY = posY - 20;
                        } else {
                            warnY = world.playerY - 20;
                        }
                    } else if (world.playerAction == 25) {
                        if (kind == 3 && canMoveRight()) {
                            posX += 6;
                        }
                        takeDamage(4);
                        warned = true;
                        targetSide = 3;
                        warnTick = 0;
                        warnX = posX;
                        if (kind == 2) {
                            warnY = posY - 20;
                        } else {
                            warnY = world.playerY - 30;
                        }
                    }
                    maybeAttack();
                } else if (world.playerState == 3 && inRange(absDx, absDy, world.playerWidth, hitWidth, 10, 120)) {
                    if (world.enemyAlerted == false) {
                        world.enemyAlerted = true;
                    }
                    // jumpArmed records that the player was in state 3 within range; resetIdle
                    // clears it.
                    jumpArmed = true;
                    if (!warned && world.playerAction == 14) {
                        if (kind == 3 && canMoveRight()) {
                            posX += 4;
                        }
                        takeDamage(4);
                        warned = true;
                        targetSide = 2;
                        warnTick = 0;
                        warnX = posX;
                        if (kind == 2) {
                            warnY = posY - 20;
                        } else {
                            warnY = world.playerY - 50;
                        }
                    } else if (warned == false && world.playerAction == 17) {
                        if (kind == 3 && canMoveRight()) {
                            posX += 4;
                        }
                        takeDamage(4);
                        warned = true;
                        targetSide = 0;
                        warnTick = 0;
                        warnX = posX;
                        if (kind == 2) {
                            warnY = posY - 20;
                        } else {
                            warnY = world.playerY - 60;
                        }
                    } else if (warned == false && world.playerAction == 20) {
                        if (kind == 3 && canMoveRight()) {
                            posX += 4;
                        }
                        takeDamage(4);
                        warned = true;
                        targetSide = 2;
                        warnTick = 0;
                        warnX = posX;
                        if (kind == 2) {
                            warnY = posY - 20;
                        } else {
                            warnY = world.playerY - 35;
                        }
                    } else if (warned == false && world.playerAction == 25) {
                        if (kind == 3 && canMoveRight()) {
                            posX += 8;
                        }
                        takeDamage(4);
                        warned = true;
                        targetSide = 3;
                        warnTick = 0;
                        warnX = posX;
                        if (kind == 2) {
                            warnY = posY - 20;
                        } else {
                            warnY = world.playerY - 40;
                        }
                    }
                    maybeAttack();
                }
            }
        } else {
            return;
        }
    }

    /**
     * Returns the signed distance from ownX to the target's centre, positive when the target is to
     * the right. The centre comes from the target's left offset in world.spriteOffsets at index
     * action * 4 + 2, mirrored when the target faces left. For example, x 100, offset 10, width
     * 20, facing right gives centre 100, and from ownX 80 the result is 20. Beyond 4 px, the boss
     * turns through setFacing unless kind is 3, it is engaged or the player's state is 6.
     */
    int trackTarget(int targetX, int targetWidth, boolean targetFacingRight, int targetAction, int ownX, int ownWidth, boolean ownFacingRight, boolean turnToTarget) {
        int targetCenter = 0;
        int selfX = ownX;
        if (targetFacingRight) {
            targetCenter = targetX - world.spriteOffsets[(targetAction << 2) + 2] + (targetWidth >> 1);
        } else {
            targetCenter = targetX - (targetWidth - world.spriteOffsets[(targetAction << 2) + 2]) + (targetWidth >> 1);
        }
        int distance = targetCenter - selfX;
        if (turnToTarget == true) {
            if (kind != 3) {
                if (distance > 4 && engaged == false) {
                    if (world.playerState != 6) {
                        setFacing(true);
                    }
                } else if (distance < -4 & engaged == false) {
                    if (world.playerState != 6) {
                        setFacing(false);
                    }
                }
            }
        }
        return distance;
    }

    /**
     * Kind 1 leaves its alternate form: state 17 plays updateAppear, aggroRange drops to 50 and
     * subTick restarts. The next form change therefore needs another 51 counted steps.
     */
    void startFrenzy() {
        state = animCharge;
        alternateMode = false;
        aggroRange = 50;
        tick = 0;
        subTick = 0;
    }

    /**
     * Shows frame 9, then 75 down to 68, then 0, and goes idle at tick 10. updateSwarm plays the
     * same frames in reverse.
     */
    void updateAppear() {
        if (tick == 0) {
            frame = 9;
        } else if (tick <= 8) {
            frame = 76 - tick;
        } else if (tick == 9) {
            frame = 0;
        } else {
            resetIdle();
        }

        tick++;
    }

    /**
     * Kind 1 enters its alternate form with state 16, aggroRange 60 and a fresh subTick.
     */
    void startSwarm() {
        state = animRoar;
        alternateMode = true;
        aggroRange = 60;
        tick = 0;
        subTick = 0;
    }

    void updateSwarm() {
        if (tick == 0) {
            frame = 0;
        } else if (tick <= 8) {
            frame = 67 + tick;
        } else if (tick == 9) {
            frame = 9;
        } else {
            resetIdle();
        }

        tick++;
    }

    /**
     * True when the horizontal distance is less than half of each width plus marginX and the
     * vertical distance is at most maxY. Widths 20 and 40 with margin 10 allow distanceX up to 39.
     */
    boolean inRange(int distanceX, int distanceY, int targetWidth, int ownWidth, int marginX, int maxY) {
        if (distanceX < (ownWidth >> 1) + (targetWidth >> 1) + marginX && distanceY <= maxY) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the next state from idle (0) and steers or ends chases (1), with one
     * canvas.random(100) roll per step. First it wakes a boss from its entrance state 13. Kinds 0
     * and 3 wake within 100 px, and kind 2 also needs world.bossReady. Kind 1 leaves through
     * startBurst once the camera passes x 2250 on stage index 2. Nothing is decided once the
     * player has no lives.
     */
    void updateAI() {
        if (world.playerLives <= 0) {
            return;
        }
        if (kind != 0 && kind != 3) {
            if (kind == 1) {
                if (state == 13 && world.cameraX > 2250 && world.stageIndex == 2) {
                    startBurst();
                }

            } else if (kind == 2 && state == 13 && absDx < 100 && world.bossReady) {
                // On waking, kind 2's vertical band is fixed from 60 px above to 20 px below its
                // current feet.
                floorY = posY + 20;
                ceilingY = posY - 60;
                resetIdle();
            }
        } else if (state == 13 && absDx < 100) {
            resetIdle();
        }

        // One roll serves the whole decision, and the thresholds below are cumulative. For kind 0
        // near the player, rolls 0 to 3 attack, 4 and 5 throw, and 6 to 9 back away against the
        // facing direction.
        int roll = canvas.random(100);
        switch (state) {
            case 0:
                switch (kind) {
                    case 0:
                        if (absDx <= aggroRange) {
                            if (roll < 4) {
                                startAttackPrep();
                                break;
                            }
                            if (roll < 6) {
                                startThrow();
                                break;
                            }
                            if (roll < 10) {
                                if (facingRight) {
                                    movingLeft = true;
                                } else {
                                    movingRight = true;
                                }
                                startChase();
                            }
                            break;
                        }
                        // Farther out, kind 0 walks in its facing direction on 10 of 100 rolls.
                        if (roll < 10) {
                            if (facingRight) {
                                movingRight = true;
                            } else {
                                movingLeft = true;
                            }
                            startChase();
                        }

                        break;

                    case 1:
                        if (absDx <= aggroRange) {
                            // Near the player, kind 1 attacks on 6 rolls, choosing variant 0 on 70
                            // of 100 follow-up rolls, and backs off on 3 more.
                            if (roll < 6) {
                                if (canvas.random(100) < 70) {
                                    attackVariant = 0;
                                } else {
                                    attackVariant = 1;
                                }
                                startAttackPrep();
                                break;
                            }
                            if (roll < 9) {
                                if (facingRight) {
                                    movingLeft = true;
                                    movingRight = false;
                                } else {
                                    movingRight = true;
                                    movingLeft = false;
                                }
                                startChase();
                            }
                            break;
                        }
                        // More than 30 px past aggroRange, kind 1 may switch to a rush.
                        if (absDx > aggroRange + 30 && roll < 15) {
                            startRush();
                            return;
                        }
                        // Rolls 0 to 7 switch form through startFrenzy or startSwarm once subTick
                        // has passed 50, and otherwise do nothing. Rolls 8 to 11 attack with
                        // variant 1, and rolls 12 to 19 walk forward.
                        if (roll < 8) {
                            if (subTick > 50) {
                                if (alternateMode) {
                                    startFrenzy();
                                } else {
                                    startSwarm();
                                }
                            }
                            break;
                        }
                        if (roll < 12) {
                            attackVariant = 1;
                            startAttackPrep();
                            break;
                        }
                        if (roll < 20) {
                            if (facingRight) {
                                movingRight = true;
                                movingLeft = false;
                            } else {
                                movingLeft = true;
                                movingRight = false;
                            }
                            startChase();
                        }

                        break;

                    case 2:
                        if (absDx <= aggroRange) {
                            // Kind 2 attacks or leaps only within 90 px vertically; a roll that
                            // picks either one otherwise does nothing this step.
                            if (roll < 8) {
                                if (absDy < 90) {
                                    startAttackPrep();
                                }
                                break;
                            }
                            if (roll < 20) {
                                if (absDy < 90) {
                                    // Mode 0, the swinging arc, is rerolled to 1 or 2 when the
                                    // boss's feet are more than 6 px below the player's.
                                    mode = (byte) canvas.random(3);
                                    if (posY > world.playerY + 6 && mode == 0) {
                                        mode = (byte) (canvas.random(2) + 1);
                                    }
                                    startLeap();
                                }
                                break;
                            }
                            if (roll < 30) {
                                if (facingRight) {
                                    movingLeft = true;
                                } else {
                                    movingRight = true;
                                }
                                startChase();
                            }
                            break;
                        }
                        if (roll < 10) {
                            if (facingRight) {
                                movingRight = true;
                                movingLeft = false;
                            } else {
                                movingLeft = true;
                                movingRight = false;
                            }
                            startChase();
                        }

                        break;

                    case 3:
                        if (absDx <= aggroRange) {
                            // Kind 3 attacks only after subTick has passed 20, and an attack
                            // restarts that cooldown. It uses variant 3 against a crouched player
                            // and 0 otherwise.
                            if (roll < 4) {
                                if (subTick > 20) {
                                    if (world.playerCrouched) {
                                        attackVariant = 3;
                                    } else {
                                        attackVariant = 0;
                                    }
                                    startAttackPrep();
                                    subTick = 0;
                                }
                                break;
                            }
                            if (roll < 7) {
                                if (facingRight) {
                                    movingLeft = true;
                                } else {
                                    movingRight = true;
                                }
                                startChase();
                            }
                            break;
                        }
                        // Within 30 px beyond aggroRange, kind 3 tries a special on 15 rolls. The
                        // variant cycles 1, 3, 2 and back to 1, starts from a random variant when
                        // the current one is none of those, and is forced to 3 by a crouching
                        // player. Rolls 15 to 19 chase left.
                        if (absDx < aggroRange + 30) {
                            if (roll < 15) {
                                if (subTick > 20) {
                                    // cycle through the special attacks
                                    if (world.playerCrouched) {
                                        attackVariant = 3;
                                    } else if (attackVariant == 1) {
                                        attackVariant = 3;
                                    } else if (attackVariant == 3) {
                                        attackVariant = 2;
                                    } else if (attackVariant == 2) {
                                        attackVariant = 1;
                                    } else {
                                        attackVariant = canvas.random(3) + 1;
                                    }
                                    startAttackPrep();
                                    subTick = 0;
                                }
                                break;
                            }
                            if (roll < 20) {
                                movingLeft = true;
                                startChase();
                            }
                            break;
                        }
                        if (roll < 10) {
                            if (facingRight) {
                                movingRight = true;
                            } else {
                                movingLeft = true;
                            }
                            startChase();
                        }
                        break;

                    default:
                        break;
                }

                break;

            case 1:
                switch (kind) {
                    case 0:
                    case 1:
                        // A chase stops at once when the way ahead is blocked.
                        if (!canMoveRight() && movingRight || !canMoveLeft() && movingLeft) {
                            resetIdle();
                            return;
                        }
                        // Beyond aggroRange, a chase continues unless a 5 of 100 roll fires, or
                        // the boss is more than 40 px past the range while moving against its
                        // facing. Inside the range, it stops within aggroRange - 10 while moving
                        // the way it faces.
                        if (absDx > aggroRange) {
                            if (canvas.random(100) >= 5 && (absDx <= aggroRange + 40 || (facingRight || !movingRight) && (!facingRight || !movingLeft))) {
                                break;
                            }
                            resetIdle();
                            break;
                        }
                        if (absDx <= aggroRange - 10 && (facingRight && movingRight || !facingRight && movingLeft)) {
                            resetIdle();
                        }

                        break;

                    case 2:
                        // Kind 2 retargets vertically on 20 of 100 rolls, heading for a height 60
                        // px above the player's feet.
                        if (canvas.random(100) < 20) {
                            if (posY < world.playerY - 60) {
                                movingUp = false;
                                movingDown = true;
                            } else {
                                movingDown = false;
                                movingUp = true;
                            }
                        }
                        if (absDx > aggroRange) {
                            if (canvas.random(100) >= 5 && (absDx <= aggroRange + 30 || (facingRight || !movingRight) && (!facingRight || !movingLeft))) {
                                break;
                            }
                            resetIdle();
                            break;
                        }
                        if (absDx <= aggroRange - 10 && (facingRight && movingRight || !facingRight && movingLeft)) {
                            resetIdle();
                        }

                        break;

                    case 3:
                        if (!canMoveRight() && movingRight || !canMoveLeft() && movingLeft) {
                            resetIdle();
                            return;
                        }
                        if (absDx > aggroRange) {
                            // Kind 3 stops on 3 of 100 rolls, when it is more than 30 px beyond
                            // range while moving right, or when it is within range - 10 while
                            // moving left.
                            if (canvas.random(100) >= 3 && (absDx <= aggroRange + 30 || !movingRight)) {
                                break;
                            }
                            resetIdle();
                            break;
                        }
                        if (absDx <= aggroRange - 10 && movingLeft) {
                            resetIdle();
                        }

                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }

    }

    /**
     * Movement gate used by attacks, dodges and chases. Kinds 0 and 2 may always move. Kind 1
     * facing right may not step toward a standing player closer than 20 px, or 50 in its alternate
     * form. Kind 3 stops 20 px before the world x of levelLength plus one screen width.
     */
    boolean canMoveRight() {
        if (kind == 0) {
            return true;
        }
        if (kind == 1) {
            int minDistance = 0;
            if (alternateMode) {
                minDistance = 50;
            } else {
                minDistance = 20;
            }
            if (facingRight && absDx < minDistance && !world.playerCrouched) {
                return false;
            }
        } else if (kind == 3) {
            if (posX + world.cameraX >= world.levelLength + GameObject.screenWidth - 20) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of canMoveRight for kind 1. Kind 3 is blocked within 30 px of the player instead of
     * at a level edge.
     */
    boolean canMoveLeft() {
        if (kind == 0) {
            return true;
        }
        if (kind == 1) {
            int minDistance = 0;
            if (alternateMode) {
                minDistance = 50;
            } else {
                minDistance = 20;
            }
            if (!facingRight && absDx < minDistance && !world.playerCrouched) {
                return false;
            }
        } else if (kind == 3) {
            if (absDx < 30) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses state 1, the chase state, at speed 2 with all flags cleared, so updateChase keeps the
     * boss still until a direction is set.
     */
    void startWander() {
        state = animWalk;
        speed = 2;
        clearInput();
    }

    /**
     * Moves the boss opposite to the player's facing and vertically toward the player's middle,
     * with a 2 px dead zone. It goes idle once within 20 px horizontally and 2 px vertically.
     */
    void updateWatch() {
        if (world.playerFacingRight) {
            movingLeft = true;
        } else {
            movingRight = true;
        }
        if (playerDy > 2) {
            movingDown = true;
        } else if (playerDy < -2) {
            movingUp = true;
        } else {
            movingDown = false;
            movingUp = false;
        }
        if (absDx < 20 && absDy <= 2) {
            resetIdle();
        }
    }

    /**
     * With the player more than 70 px away or 15 px off vertically, the boss falls back to
     * wandering. It still sets a backward flag, plus a vertical flag toward the half of the
     * ceilingY to floorY band it is not in: always in player state 3, and on 40 of 100 rolls
     * otherwise. Any player state other than 2 or 3 ends it in idle.
     */
    void updateCornered() {
        if (absDx > 70 || absDy > 15) {
            clearInput();
            startWander();
        }
        if (facingRight) {
            movingLeft = true;
        } else {
            movingRight = true;
        }
        int roll = canvas.random(100);
        if (world.playerState == 3) {
            if (posY < (floorY + ceilingY) / 2) {
                movingDown = true;
            } else {
                movingUp = true;
            }
        } else if (roll < 40) {
            if (posY < (floorY + ceilingY) / 2) {
                movingDown = true;
            } else {
                movingUp = true;
            }
        }
        if (world.playerState != 2 && world.playerState != 3) {
            resetIdle();
        }
    }

    /**
     * Advances toward the player at speed 4 in the facing direction, steering vertically with the
     * same 2 px dead zone as updateWatch. When level and within aggroRange, it attacks on 70 of
     * 100 rolls and goes idle on the rest; within 20 px it goes idle regardless.
     */
    void updateGuard() {
        if (absDy <= 2) {
            movingUp = false;
            movingDown = false;
        }
        canvas.random(100);
        speed = 4;
        if (playerDy > 2) {
            movingDown = true;
        } else if (playerDy < -2) {
            movingUp = true;
        }
        if (facingRight) {
            movingRight = true;
        } else {
            movingLeft = true;
        }
        if (absDx <= aggroRange && absDy <= 2) {
            if (canvas.random(100) < 30) {
                resetIdle();
            } else {
                startAttackPrep();
            }
        }
        if (absDx < 20) {
            resetIdle();
        }
    }

    /**
     * A chase at speed 2 whose goal rushX lies past the player by 90, 110 or 130 px in the facing
     * direction. For example, facing right at posX 100 with absDx 30 and extra 1 gives rushX 240.
     * rushY is 15 px up or down, kept at least 2 px inside the ceiling and floor.
     */
    void startLunge() {
        startChase();
        speed = 2;
        int extra = canvas.random(3);
        if (facingRight) {
            rushX = posX + absDx + 90 + 20 * extra;
            movingRight = true;
        } else {
            rushX = posX - absDx - 90 - 20 * extra;
            movingLeft = true;
        }
        if (canvas.random(2) == 0) {
            movingUp = true;
            rushY = posY - 15;
            if (rushY <= ceilingY) {
                rushY = ceilingY + 2;
            }
        } else {
            movingDown = true;
            rushY = posY + 15;
            if (rushY >= floorY) {
                rushY = floorY - 2;
            }
        }
    }

    /**
     * playerDx comes from trackTarget, which may also turn the boss. playerDy compares middles:
     * player feet at 200 with height 40 give 180, boss feet at 190 with hitHeight 60 give 160, so
     * playerDy is 20 and the player is lower.
     */
    void updateDistances() {
        playerDx = trackTarget(world.playerX, world.playerWidth, world.playerFacingRight, world.playerAction, posX, hitWidth, facingRight, true);
        playerDy = world.playerY - world.playerHeight / 2 - (posY - hitHeight / 2);
        absDx = Math.abs(playerDx);
        absDy = Math.abs(playerDy);
    }

    public void update() {
        // follow the camera scroll since the last frame
        posX = posX + oldWorldX - world.cameraX;
        posY = posY + oldWorldY - world.cameraY;
        bulletX = bulletX + oldWorldX - world.cameraX;
        bulletY = bulletY + oldWorldY - world.cameraY;
        oldWorldX = world.cameraX;
        oldWorldY = world.cameraY;
        // The state check matters here. startDeath resets tick, and calling it every step would
        // hold updateDeath on its first tick.
        if ((hp <= 0) && (state != 12)) {
            startDeath();
        }
        // States 0 and 13 share the idle animation. A state code without a case does nothing here.
        switch (state) {
            case 0:
            case 13:
                updateIdle();
                break;

            case 1:
                updateChase();
                break;

            case 2:
                updateAttack();
                break;

            case 3:
                updateStagger();
                break;

            case 4:
                updateThrow();
                break;

            case 5:
                advance();
                break;

            case 6:
                updateWait();
                break;

            case 9:
                updateHurt();
                // The hurt state lasts only while the dodge set up by updateHurt is pending; then
                // the boss goes idle. This does not happen if updateHurt already moved it to state
                // 12 or 15.
                if (state != 12 && state != 15 && !moveSet) {
                    resetIdle();
                }
                break;

            case 11:
                updateLeapArc();
                break;

            case 12:
                updateDeath();
                break;

            case 14:
                updateRage();
                break;

            case 15:
                updatePounce();
                break;

            case 16:
                updateSwarm();
                break;

            case 17:
                updateAppear();
                break;

            case 18:
                updateSpecial();
                break;

            case 19:
                updateRush();
                break;

            case 20:
                updateBurst();
                break;

            case 21:
                updateCharge();
                break;

            case 22:
                updateWindup();
                break;

            default:
                break;
        }

        // Kinds 1 and 3 count steps in subTick for their cooldowns. Kind 1 needs more than 50 to
        // change form, and kind 3 more than 20 to attack or end a charge.
        if ((kind == 1) || (kind == 3)) {
            subTick++;
        }
        // The thrown effect and the dodge run after the state step, so a dodge armed by this
        // step's handler moves at once.
        if (projFlying) {
            updateEffect();
        }
        if (moveSet) {
            updateDodge();
        }
        // updateDistances runs before updateHitBox, so playerDy uses the previous frame's hit
        // height. checkAttack and updateAI then see both values refreshed.
        updateDistances();
        updateHitBox();
        checkAttack();
        updateAI();
    }

    /**
     * Plays effect frames 42 to 58 at bulletX, one per update. Only frames 50 to 54 can hit.
     * bulletY is then the frame's top, and the hit needs the player within 30 px with that top
     * between the player's top minus 12 and 30 px above the feet. bulletX is rebased in update, so
     * the effect stays on the spot chosen in updateThrow.
     */
    void updateEffect() {
        if (bulletIndex <= 16) {
            bulletFrame = 42 + bulletIndex;
            // The effect is drawn only while within 30 px of the screen sides with bulletY on
            // screen, and at the boss's current posY rather than bulletY. After 17 frames,
            // bulletIndex 0 to 16, the next call clears projFlying.
            if (bulletX - 30 < GameObject.screenWidth && bulletX + 30 > 0 && bulletY > 0 && bulletY < GameObject.screenHeight) {
                canvas.sprites.drawFrame(gfx, bulletFrame, bulletX, posY, facingRight);
            }
            if (bulletFrame >= 50 && bulletFrame <= 54) {
                bulletY = posY + canvas.sprites.frameRects[bulletFrame][0];
                if ((Math.abs(bulletX - world.playerX) <= 30) && ((bulletY + 12) > (world.playerY - world.playerHeight)) && (bulletY < (world.playerY - 30))) {
                    world.spawnSlash(world.playerFacingRight);
                    if (!world.effectBlocked) {
                        world.spawnBurst(world.playerX, bulletY - 10);
                    }

                }
            }
            bulletIndex++;
            return;
        }
        projFlying = false;
    }

    /**
     * Draws the boss and runs the effects that live in paint. Kind 1 in entrance state 13 returns
     * at once, so nothing is drawn or stepped for it then.
     */
    void paint(Graphics graphics) {
        if (kind == 1 && state == 13) {
            return;
        }
        // gfx must be refreshed before the helpers below, which draw through it.
        gfx = graphics;
        int currentFrame = frame;
        // The barrage step runs before the sprite is drawn, so the boss appears over it.
        if (shooting) {
            updateBarrage();
        }
        // The sprite is skipped when posX is 50 px or more beyond either screen side.
        if (posX - 50 < GameObject.screenWidth && posX + 50 > 0) {
            canvas.sprites.drawFrame(graphics, frame, posX, posY, facingRight);
        }

        if (effectOn) {
            // The spark rises 2 px per frame as effectIndex grows.
            drawEffect(effectBaseX - 3, effectBaseY - effectIndex * 2);
        }
        if (warned) {
            drawAttackFrame(targetSide);
        }
        // Shots and spikes advance once per paint call, not once per update.
        updateShots();
        if (spiking) {
            updateSpikes();
        }
    }
}
