/*
 * Runs the side-scrolling combat stages. Each call to render() is one tick. In the playing state
 * (20) a tick applies held keys, advances the player's state machine through updatePlayer, draws
 * the tile map and stage props, advances waves, updates and draws enemies, boss and effects, then
 * draws the HUD, boss bar and dialog on top. Other states draw the pause, retry, ending and charge
 * screens. Key events mostly call start* methods that set playerState; the matching update* method
 * then picks the frame and moves the player each tick. The player is kept in screen pixels and the
 * camera in mapOffsetX/Y, so a map position is their sum. enter() prepares a stage: it takes the
 * shared sprites, loads stage images, resets the level, builds the enemies and spawns the boss.
 */
package gameengine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScene {
    /**
     * One row of enemies per wave, indexed by `wave` and built in full by loadEnemies. updateWaves
     * sets a finished wave's row to null before advancing, so rows below `wave` are gone. Stage 2
     * leaves this null and uses liftEnemies and turrets instead.
     */
    Enemy[][] waveEnemies = null;
    /**
     * Stage 2 enemies that appear around the player in groups. spawnLiftWave replaces them with a
     * new group of three each time isWaveCleared finds none active.
     */
    Enemy[] liftEnemies = null;
    /**
     * Stage 2 turrets, one per row of turretPositions.
     */
    Enemy[] turrets = null;
    /**
     * Created by loadBoss with the stage number as its type. Its health, maxHealth, distX, active
     * flag and posX/posY feed the boss bar, stage 3 movement limits, reinforcement timing, the
     * stage clear and the final explosion.
     */
    Actor boss = null;
    SaveManager saveManager = null;
    /**
     * Result of the background charge request. startCharge sets it to -2 while waiting, and
     * drawSendingScreen acts on 0 (success), 1 (back to the menu) and 2 (failure prompt).
     */
    public byte chargeResult;
    /**
     * Set by any key press that gets past the dialog check in onKeyPressed, and cleared by any
     * release. While it is true, handleHeldKeys repeats lastKey every tick.
     */
    boolean keyHeld;
    boolean facingRight;
    /**
     * True while a strike is in progress. It blocks wall grabs and wall snaps and gates new air
     * attacks. It also makes canMoveLeft/Right stop the player at the stage 2 screen margins.
     */
    boolean attacking;
    public Image[] mapTiles = null;
    public Image[] overlayTiles = null;
    byte[][] mapData = null;
    byte[][] overlayData = null;
    /**
     * Holds {map x, map y, flag} per pickup; a flag of 1 means the pickup is still there and
     * collecting sets it to 0.
     */
    short[][] pickups;
    /**
     * Player position in screen pixels, with playerY at the feet. The map position is playerX +
     * mapOffsetX and playerY + mapOffsetY. The scroll methods hold the player at the edge margins
     * and move the camera instead.
     */
    int playerX;
    int playerY;
    /**
     * Width and height of the current frame from frameInfo. They are refreshed at the end of
     * updatePlayer and used for head-height tests.
     */
    int frameWidth;
    int frameHeight;
    int health;
    int maxHealth;
    /**
     * Screen y the player is held at or returned to during the quake special and the knockback
     * landing.
     */
    int groundY;
    /**
     * Index of the current player animation frame. frameInfo holds four bytes per frame, so its
     * data starts at frame << 2.
     */
    int frame;
    int phase;
    /**
     * Ticks spent in the current playerState; the update methods pick frames and transitions from
     * it. Most start methods zero it, but startClimb sets it to 1. handleHeldKeys does nothing
     * while it is 0.
     */
    int stateTimer;
    /**
     * Number of frames in the looping idle and walk animations: 4 after resetState, 5 after
     * startWalk and startEntrance.
     */
    int loopFrameCount;
    /**
     * Camera position in map pixels. Subtracting it turns a map coordinate into a screen one.
     * Stage 1 uses negative mapOffsetY values to show space above the map.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * Key code repeated by handleHeldKeys: -4 and -3 step right and left, -1 and -2 climb up and
     * down.
     */
    int lastKey;
    int moveSpeed;
    int stage;
    /**
     * Map height in 24-pixel rows, indexed by stage. mapRows[stage] * 24 - screenHeight is the
     * lowest camera y for stage 0 scrolling and for the intro fall.
     */
    static final byte[] mapRows;
    /**
     * Screen-space margins set by updateScrollEdges. When the player passes one,
     * scrollHorizontally or scrollVertically pins the player to it and moves the camera.
     */
    int scrollLeftEdge;
    int scrollRightEdge;
    int scrollTopEdge;
    int scrollBottomEdge;
    /**
     * Player state machine value, dispatched on by updatePlayer. Examples: 0 idle, 1 walk, 4
     * knockback, 6 special, 12 jump, 13 high jump, 14 guard, 17 climb, 26 walk-in.
     */
    public byte playerState;
    /**
     * Ticks the go sign has been shown; drawGoSign blinks it and hides it after 40.
     */
    int goSignTimer;
    /**
     * Groups spawned while the lift moves; spawnLiftWave makes the lift start stopping when this
     * reaches 4.
     */
    int liftWaveCount;
    int updateCount;
    /**
     * Size of the current lift group or reinforcement batch.
     */
    int enemyCount;
    /**
     * Cleared here at the start of attacks, spins, walks and hits. The attack and the spin only
     * chain into a combo or finisher when this and comboPressed are both true.
     */
    boolean hitConnected;
    /**
     * Hits taken since the last walk started. takeHit and takeGuardedHit increment it, and
     * startWalk zeroes it.
     */
    int hurtCount;
    /**
     * Slash effect index. It is used both as the slashOffsets row and as the slashSprites frame
     * that drawSlash draws while slashVisible is set.
     */
    int slashFrame;
    /**
     * Vertical speed of the knockback arc. It is 12 at the hit and drops 4 each tick, never below
     * -20, so the player rises 12, 8, 4, 0 and then falls.
     */
    int knockbackSpeed;
    boolean knockbackMoving;
    /**
     * Selects the slashFrame sequence that updateEffect plays while effectActive is set;
     * effectStep counts its ticks.
     */
    byte effectType;
    boolean effectActive;
    int effectStep;
    int auxCounter;
    int auxTimer;
    boolean showGoSign;
    boolean bossBarFilling;
    boolean tileCollision;
    boolean doorOpen;
    /**
     * Power meter from 0 to 128. updateRage fills it, each hurt costs 5, and the 7 key spends 45,
     * 90 or all of it on a special.
     */
    int rage;
    /**
     * Value the power bar shows. It is set to rage just before a spend or hurt, and drawHud lowers
     * it 8 per tick until it meets rage, so losses drain visibly.
     */
    int displayedRage;
    int rageTicks;
    /**
     * Special chosen by rage level: 0 is the dash, 1 the slash with a travelling wave shot, and 2
     * the jump that ends in a ground quake.
     */
    byte specialType;
    /**
     * Map y of the top of the wall being climbed; in stage 0 climbing up stops when the head
     * passes it.
     */
    int climbTopY;
    /**
     * Row of leftClimbWalls or rightClimbWalls being climbed; checkClimbEnd reads its bottom from
     * that row.
     */
    int climbIndex;
    /**
     * When true, drawPlayer draws the aura once and clears the flag.
     */
    boolean showAura;
    /**
     * Camera x that updateTrainScroll pans to.
     */
    int trainScrollTarget;
    /**
     * One flag per stage 1 camera pan. resetState clears a flag when its pan starts, so each pan
     * runs once per reset.
     */
    boolean[] trainEventPending = new boolean[2];
    /**
     * Stage 0: set once the camera passes x 912 in area 3. From then on minCameraX stays at 888.
     */
    boolean finalAreaReached;
    /**
     * Stage 0 per-area flags, set when an area's wave is beaten. updateCameraBounds then opens
     * that area's camera limit by 70 pixels.
     */
    boolean[] areaCleared = new boolean[4];
    /**
     * Camera limits used by scrollHorizontally and scrollVertically. Stages, waves and events move
     * them as the player progresses.
     */
    int minCameraX;
    int maxCameraX;
    int minCameraY;
    int maxCameraY;
    /**
     * Tick index into the three-frame air attack.
     */
    int airAttackStep;
    /**
     * Stage 1 sky y. It moves 3 pixels opposite to vertical camera scrolling and is kept between
     * -10 and 0.
     */
    int skyY;
    boolean trainShaking;
    /**
     * Screen x of two 192-pixel rail strips that scroll left 10 pixels per tick and leapfrog each
     * other.
     */
    int railX1;
    int railX2;
    /**
     * Screen x of two 264-pixel sky strips that scroll left 3 pixels per tick.
     */
    int skyX1;
    int skyX2;
    /**
     * Screen y of the rails. scrollVertically moves it with the camera and bounds it.
     */
    int railY = 136;
    /**
     * Buffers an attack press made during an attack, combo or spin so that the next segment can
     * start.
     */
    boolean comboPressed;
    /**
     * True while guarding. Hazards call hurtWhileGuarding instead of hurt when it is set.
     */
    boolean blocking;
    /**
     * True while updateTrainScroll is moving the camera; key presses are ignored meanwhile.
     */
    boolean trainScrolling;
    /**
     * Boss bar value used during the opening fill animation.
     */
    int bossBarValue;
    /**
     * Stage 0 map y of the floor the player last stood on. resetState sets it and derives area
     * from it, and stage 0 knockback lands on it.
     */
    int floorY;
    /**
     * True during the stage 0 opening drop. updateIntroFall runs, updatePlayer returns at once,
     * and key events are ignored.
     */
    boolean introFalling;
    /**
     * Stage 0 floor section, 0 to 3. Waves advance and camera limits change with it.
     */
    int area;
    /**
     * Once true, the boss bar stays drawn.
     */
    boolean bossBarVisible;
    /**
     * Stage 2 lift flags. liftMoving scrolls the lift background and rails; liftStopping makes
     * them slow down and lowers the lift into its resting place.
     */
    boolean liftMoving;
    boolean liftStopping;
    /**
     * When set, render calls updateExplosion each tick until it switches to the ending.
     */
    boolean explosionActive;
    /**
     * Set when a dialog closes while the boss is inactive; render then runs drawStageClear for
     * stages below 3.
     */
    boolean stageClearing;
    /**
     * Dialog text for the stage, read as dialogLines[speech][row]. resetLevel builds it by
     * wrapping at width 140, and pages show three rows each.
     */
    String[][] dialogLines;
    public ImageHolder auraSprite = null;
    /**
     * The sprites from gameOverSprite to sureLightSprite are assigned by enter() from
     * canvas.nextSprite(), in the same order as the constructor lists imagePaths.
     */
    private ImageHolder gameOverSprite = null;
    private ImageHolder passSprite = null;
    public ImageHolder blastSprite1 = null;
    public ImageHolder blastSprite2 = null;
    public ImageHolder blastSprite3 = null;
    public ImageHolder blastSprite4 = null;
    public ImageHolder blastSprite5 = null;
    public ImageHolder blastSprite6 = null;
    public ImageHolder blastSprite7 = null;
    private ImageHolder healthBarBack = null;
    private ImageHolder healthBarFill = null;
    private ImageHolder powerBarFill = null;
    private ImageHolder hitLightSprite1 = null;
    private ImageHolder hitLightSprite2 = null;
    private ImageHolder hpPickupSprite = null;
    private ImageHolder bossBarBack = null;
    private ImageHolder bossBarFill = null;
    private ImageHolder sureLightSprite = null;
    /**
     * Stage 0 conveyor frames: entries 0-2 form the upper row and 3-5 the lower row. lightFrames
     * holds the three light states drawn over them.
     */
    Image[] beltFrames = new Image[6];
    Image[] lightFrames = new Image[3];
    Image railroadImage = null;
    Image skyImage = null;
    Image gogogoImage = null;
    Image netImageA = null;
    Image netImageB = null;
    Image liftImageA = null;
    Image liftImageB = null;
    Image bgImage = null;
    Image doorImage = null;
    Image crossImageA = null;
    Image crossImageB = null;
    Image flashImageA = null;
    Image flashImageB = null;
    /**
     * Stage whose level images are loaded. releaseLevelImages frees by this value rather than by
     * stage.
     */
    int loadedStage;
    /**
     * Stage 0 animated props. loadMap(0) builds this once and keeps it; loading any other level
     * drops it.
     */
    SpriteSet mapSprites = null;
    /**
     * Index of the current wave in waveEnemies; waveCount is the number of waves for the stage.
     */
    int wave;
    int waveCount;
    /**
     * Experience assigned to each lift enemy's addExp.
     */
    int liftEnemyExp = 10;
    /**
     * Each wave lists {map x, map y, type} for Enemy.spawn; `wave` indexes the rows.
     */
    short[][][] stage0Enemies = {{{220, 676, 2}, {300, 676, 2}, {450, 676, 2}, {650, 676, 2}},
            {{270, 530, 2}, {370, 464, 0}, {450, 464, 0}, {540, 530, 2}},
            {{580, 318, 0}, {600, 384, 2}, {680, 384, 2}, {750, 318, 0}},
            {{1110, 144, 2}, {1200, 78, 0}, {1230, 144, 2}, {1250, 78, 0}}};
    /**
     * Seven waves for stage 1. When each one is beaten, isWaveCleared pushes maxCameraX to the end
     * of the next section.
     */
    short[][][] stage1Enemies = {{{220, 30, 0}, {300, 25, 0}, {260, 112, 1}},
            {{545, 18, 2}, {600, 18, 1}, {660, -48, 0}, {670, 18, 2}, {690, -48, 0}},
            {{820, 18, 2}, {900, 18, 1}, {920, -48, 0}, {980, -48, 0}, {1040, 18, 2}},
            {{1250, -52, 0}, {1150, -48, 0}, {1200, 66, 1}, {1430, 66, 1}, {1400, -48, 0}},
            {{1580, 18, 2}, {1650, -50, 0}, {1700, 18, 1}, {1750, -50, 0}},
            {{1950, 48, 0}, {1980, 112, 2}, {2050, 112, 1}, {2100, 48, 0}},
            {{2400, 48, 0}, {2440, 112, 2}, {2500, 112, 2}}};
    /**
     * Eight waves for stage 3. Beating wave 7 starts the fade to the boss area.
     */
    short[][][] stage3Enemies = {{{180, 172, 2}, {200, 172, 3}, {220, 100, 0}}, {{300, 172, 1}, {340, 172, 2}, {400, 172, 3}},
            {{520, 172, 3}, {580, 100, 0}, {640, 172, 2}, {700, 172, 1}},
            {{800, 100, 0}, {830, 172, 3}, {900, 172, 3}, {950, 100, 0}, {1050, 172, 2}},
            {{1200, 172, 1}, {1260, 100, 0}, {1340, 172, 2}},
            {{1400, 100, 0}, {1460, 172, 2}, {1500, 100, 0}, {1560, 172, 2}},
            {{1720, 172, 3}, {1760, 100, 0}, {1820, 172, 3}},
            {{1920, 172, 2}, {1950, 172, 1}, {2010, 100, 0}, {2140, 172, 3}}};
    /**
     * Ticks since the last revive, counted up in drawPlayer. Below 20 the player blinks, and hurt,
     * takeHit and hurtWhileGuarding do nothing. resetLevel starts it at 100, so a fresh stage has
     * no protection.
     */
    int reviveTimer;
    /**
     * Extra y of the stage 3 tiles and flashes: 12 once the camera reaches x 2160, otherwise 0.
     */
    int flashOffsetY;
    /**
     * Per-spike state for the two stage 3 spike rows: active flag, age in ticks, and current
     * frame.
     */
    boolean[] stabActiveA = new boolean[17];
    boolean[] stabActiveB = new boolean[14];
    int[] stabTimerA = new int[17];
    int[] stabTimerB = new int[14];
    int[] stabFrameA = new int[17];
    int[] stabFrameB = new int[14];
    /**
     * Map columns of the first spike row, one per slot of the 17-long A arrays.
     */
    static final short[] stabColumns;
    /**
     * Screen x of the lift's left edge. It moves with the camera while the lift is active.
     */
    int liftX;
    /**
     * Screen y of the lift top; the player stands at liftY + 126.
     */
    int liftY;
    /**
     * True from the start of the lift walk until the walk-in at the bottom ends. Tile collision is
     * off for that whole time.
     */
    boolean liftActive;
    /**
     * Screen y of two 240-pixel lift background strips, each made of five 48-pixel images.
     */
    int liftBgY1;
    int liftBgY2;
    int liftBgMaxSpeed = 14;
    /**
     * Current background speed, ramped toward liftBgMaxSpeed while the lift moves.
     */
    int liftBgSpeed;
    /**
     * Screen y and speed of the lift rails. They are handled like the background but with a top
     * speed of 16.
     */
    int liftRailY1;
    int liftRailY2;
    int liftRailSpeed;
    /**
     * step % 18; shakeTrain shakes while this is 0 to 7.
     */
    int shakeStep;
    /**
     * 0 while rising from a ground jump, 1 after the peak.
     */
    byte jumpType;
    /**
     * Previous-tick player and camera positions. The stage 2 tile sweep tests every tile between
     * the old and the new map position.
     */
    int prevPlayerY;
    /**
     * Stage 0 walls grabbed when moving left, as {map x, top map y, bottom map y}.
     */
    static final short[][] leftClimbWalls;
    /**
     * Same layout, for walls grabbed when moving right.
     */
    static final short[][] rightClimbWalls;
    /**
     * Stage 0 floors as {left map x, right map x, map y}; index 0 is the bottom floor.
     */
    static final short[][] stage0Floors;
    /**
     * Stage 1 floor steps, same layout. Their x ranges run without gaps from 0 to 2760.
     */
    static final short[][] stage1Floors;
    /**
     * Side of the current jump: 1 is left, 0 is right. checkWallGrab only tests walls on that
     * side.
     */
    byte jumpDirection;
    /**
     * Map position where the jump or descent began. Walls behind it are not grabbed, and stage 0
     * landings ignore floors more than 50 pixels above it.
     */
    int jumpStartX;
    int jumpStartY;
    /**
     * Map position of the quake special, so the effect stays in place while the camera moves.
     */
    int quakeX;
    int quakeY;
    int quakeStep;
    boolean quakeActive;
    /**
     * Frame for each of the 12 ticks of special type 2.
     */
    final byte[] specialFrames = {28, 22, 22, 34, 35, 23, 23, 24, 24, 24, 24, 28};
    /**
     * Screen position, direction and active flag of the projectile fired by special type 1.
     */
    boolean waveShotActive;
    boolean waveShotRight;
    int waveShotX;
    int waveShotY;
    /**
     * Pixels moved back per knockback tick while knockbackMoving is set.
     */
    int knockbackDistance;
    /**
     * Map x of the stage 2 door; drawDoor slides it from 48 to 72.
     */
    int doorX;
    boolean slashVisible;
    /**
     * Values per slashFrame. drawSlash reads the first as the horizontal offset from the frame's
     * left edge and the second as the height above the feet.
     */
    static final byte[][] slashOffsets;
    int prevPlayerX;
    int knockbackStartY;
    boolean sparkActive;
    int sparkX;
    int sparkY;
    int sparkStep;
    /**
     * frame << 2, the start of the current frame's data in frameInfo.
     */
    int frameIndex;
    /**
     * State held when guarding began. updateGuard shows the lowering frame only when the guard
     * came from idle.
     */
    byte stateBeforeGuard;
    int prevCameraY;
    int prevCameraX;
    /**
     * Stage 3 boss-area transition. fadeStep sets the bar size; fadingOut says whether the bars
     * are growing or shrinking.
     */
    boolean fadeActive;
    int fadeStep;
    boolean fadingOut;
    /**
     * Screen x offsets for spawning outside the view: -50 on the left and 200 on the right, picked
     * by a random side.
     */
    final short[] spawnOffsets = {-50, 200};
    /**
     * Extra enemies summoned during the stage 0 and stage 1 boss fights.
     */
    Enemy[] reinforcements = null;
    /**
     * Upward speed in pixels per tick. applyJumpVelocity subtracts 4 each tick, so a start of 16
     * gives rises of 16, 12, 8 and 4 and then a fall.
     */
    int jumpSpeed;
    /**
     * Ticks spent on the landing frame during the intro fall.
     */
    int landTimer;
    /**
     * Bullet impact effect: active flag, position and animation step.
     */
    boolean bulletHitActive;
    int bulletHitX;
    int bulletHitY;
    int bulletHitStep;
    /**
     * Stage 2 turrets as {map x, map y, type}, passed to Enemy.spawn.
     */
    final short[][] turretPositions = {{200, 2068, 2}, {270, 2068, 3}, {60, 1924, 1}, {70, 1516, 1}, {312, 1252, 1},
            {288, 1252, 3}, {50, 796, 1}, {200, 412, 1}, {300, 412, 3}};
    /**
     * Dialog progress. dialogLine is the speech shown, dialogSection counts sections finished,
     * dialogPage picks rows 0-2, 3-5 or 6 onward, and dialogPageShown is true once the page is
     * fully revealed.
     */
    int dialogLine;
    int dialogSection;
    int dialogPage;
    boolean dialogPageShown;
    /**
     * Pixels of text revealed per tick in the typewriter effect.
     */
    int textRevealSpeed = 18;
    int pageTextWidth;
    int revealWidth;
    boolean dialogActive;
    /**
     * Screen y of the first dialog row, 27 pixels above the middle.
     */
    final int dialogTextY = GameScreen.screenHeight / 2 - 27;
    /**
     * Letterbox height in steps of 10 pixels, from 0 to 6.
     */
    int letterboxStep;
    /**
     * 0 while the letterbox opens, 1 while text shows, 2 while it closes.
     */
    byte dialogPhase;
    /**
     * Stage 3 moving hazards as {map x, screen y, axis}. Axis 0 swings sideways and axis 1 swings
     * up and down.
     */
    static final short[][] crossPositions;
    int crossOffset;
    boolean crossMovingForward;
    /**
     * Rows drawn by drawChargePrompt when chargeType is 0.
     */
    String[] reviveTexts = {"\u51ef\u5c14\u7684\u8eab\u4f53\u5df2\u7ecf\u5230\u6781\u9650",
            "\u4e86,\u5fc5\u987b\u4e3a\u5979\u518d\u6b21\u6ce8\u5165",
            "\u80fd\u91cf\u624d\u53ef\u4ee5\u7ee7\u7eed\u4efb\u52a1,",
            "\u80fd\u91cf\u6ce8\u5165\u7cfb\u7edf\u4f7f\u7528\u9700\u8981",
            "\u6d88\u8d391\u5143\u6e38\u620f\u5e01. \u9700\u8981", "\u4f7f\u7528\u5417\uff1f"};
    /**
     * Rows drawn by drawChargePrompt when chargeType is 1.
     */
    String[] unlockTexts = {"\u51ef\u5c14\u7684\u4efb\u52a1\u8fd8\u6ca1\u5b8c\u6210,",
            "\u8fdb\u5165\u540e\u9762\u7684\u4efb\u52a1\u9700\u8981\u6d88",
            "\u8d391\u5143\u6e38\u620f\u5e01,\u8bf7\u95ee\u662f\u5426",
            "\u8fdb\u5165\u4e0b\u9762\u7684\u4efb\u52a1\uff1f "};
    /**
     * 0 when the charge prompt is for reviving, 1 when it is for unlocking the next stage.
     */
    byte chargeType;
    /**
     * Tick of the boss explosion; updateExplosion finishes at 20.
     */
    int explosionStep;
    /**
     * Random tile column and row of each of five flashes, re-rolled every 4 ticks.
     */
    int[] flashColumns = new int[5];
    int[] flashRows = new int[5];
    /**
     * How far the two clear-sign halves have slid in, up to 80.
     */
    int passSlide;
    // per animation frame: width, height, x offset, y offset
    final byte[] frameInfo = {38, 57, 19, 57, 39, 57, 19, 57, 38, 56, 19, 56, 37, 57, 19, 57, 42, 64, 13, 64, 42, 64, 13, 64,
            42, 63, 13, 63, 42, 64, 13, 64, 43, 63, 13, 63, 34, 55, 13, 55, 46, 59, 24, 59, 55, 56, 23, 56, 46, 56, 23,
            56, 36, 58, 23, 58, 44, 56, 19, 56, 36, 64, 5, 64, 38, 64, 15, 64, 55, 60, 16, 60, 37, 59, 25, 59, 33, 55,
            6, 55, 52, 59, 3, 59, 38, 56, 5, 56, 37, 55, 10, 55, 37, 40, 8, 65, 42, 47, 16, 62, 33, 48, 22, 48, 46, 43,
            23, 43, 42, 45, 22, 45, 39, 47, 20, 47, 27, 69, 9, 69, 29, 69, 9, 69, 29, 49, 10, 59, 26, 49, 7, 59, 59, 48,
            19, 48, 28, 28, 14, 55, 28, 28, 14, 55, 23, 76, 12, 76, 37, 44, 18, 80, 50, 37, 19, 37, 70, 17, 19, 14, 43,
            38, 18, 38, 42, 38, 16, 38, 41, 38, 16, 38, 55, 40, 10, 40, 52, 39, 9, 39, 39, 41, 10, 41, 32, 41, 10, 41,
            48, 38, 24, 38, 41, 38, 20, 38, 59, 54, 15, 54, 45, 55, 12, 55, 32, 39, 9, 39, 32, 41, 6, 41};
    /**
     * Pixels moved forward on each combo tick; updateCombo indexes this with stateTimer 0 to 15.
     */
    static final byte[] comboMoves;
    /**
     * Health pickups per stage as {map x, map y, 1}; the 1 marks a pickup that is still there.
     */
    static final short[][][] pickupPositions;
    final int[][] dialogSections = {{0, 6, 7, 13, 14, 18}, {0, 3, 4, 7}, {0, 3, 4, 5, 6, 7}, {0, 0}};
    /**
     * One string per stage; resetLevel wraps the current stage's string into dialogLines.
     */
    String[] stageDialogs = {"\u51ef\u5c14:\u5df2\u7ecf\u5230\u8fbe\u76ee\u6807\u5730\u70b9^\u8054\u7edc\u5458:\u5f88\u597d,\u63a5\u4e0b\u6765\u4f60\u7684\u4efb\u52a1\u662f\u8ba9\u8fd9\u4e2a\u5de5\u5382\u505c\u6b62\u8fd0\u4f5c^\u51ef\u5c14:\u8fd9\u4e2a\u5de5\u5382\u771f\u7684\u6709\u95ee\u9898\u5417?\u770b\u4e0a\u53bb\u5e76\u975e\u4f60\u8bf4\u7684\u90a3\u6837^\u8054\u7edc\u5458:\u4f60\u9519\u4e86,\u6211\u5f97\u5230\u8d44\u6599,\u8fd9\u91cc\u914d\u5907\u7684\u5175\u529b\u9664\u4e86\u91cf\u4ea7\u7684\u683c\u6597\u578b\u548c\u98de\u884c\u578b,\u8fd8\u914d\u5907\u4e86\u4e00\u53f0AW-300,\u8fd9\u79cd\u4e0d\u8d77\u773c\u7684\u5de5\u5382\u51fa\u73b0\u975e\u91cf\u4ea7\u578b\u53f7\u5c31\u5f88\u597d\u5730\u8bc1\u660e\u4e86\u8fd9\u91cc\u4e00\u5b9a\u6709\u4e0d\u80fd\u89c1\u5149\u7684\u4e1c\u897f^\u673a\u68b0\u5175:\u8b66\u62a5!\u53d1\u73b0\u5165\u4fb5\u8005!^\u51ef\u5c14:\u597d\u50cf\u88ab\u53d1\u73b0\u4e86^\u8054\u7edc\u5458:\u90a3\u4e48\u795d\u4f60\u597d\u8fd0^\u51ef\u5c14:\u8fd9\u79cd\u4e1c\u897f\u2026\u2026^\u8054\u7edc\u5458:\u60c5\u62a5\u679c\u7136\u6ca1\u9519,\u91c7\u96c6\u5236\u9020\u6bc1\u706d\u6027\u6b66\u5668\u7684\u539f\u6750\u6599,\u770b\u6765\u4ed6\u4eec\u771f\u7684\u6253\u7b97\u53d1\u52a8\u6218\u4e89\u4e86^\u51ef\u5c14:\u6218\u4e89\u6709\u90a3\u4e48\u53ef\u6015\u5417^\u8054\u7edc\u5458:\u6216\u8005\u4f60\u4e0d\u4f1a\u660e\u767d\u5427^\u51ef\u5c14:\u2026\u2026^\u8054\u7edc\u5458:\u5bf9\u4e86,\u521a\u624d\u8fd8\u6ca1\u628aAW-300\u7684\u8d44\u6599\u4f20\u9001\u7ed9\u4f60, AW-300,\u88c5\u5907\u6709\u5149\u675f\u97ad,\u653b\u51fb\u8303\u56f4\u5927,\u7279\u522b\u9700\u8981\u6ce8\u610f\u7684\u662f\u624b\u90e8\u4f7f\u7528\u7279\u6b8a\u5f3a\u5316\u5408\u91d1\u5236\u9020,\u80fd\u591f\u62b5\u5fa1\u4f60\u7684\u5149\u675f\u5200^\u51ef\u5c14:\u6211\u4f1a\u628a\u5b83\u65a9\u5f00\u7684^\u51ef\u5c14:\u5de5\u5382\u7684\u8fd0\u4f5c\u5df2\u7ecf\u505c\u6b62\u4e86,\u4efb\u52a1\u5b8c\u6210^\u8054\u7edc\u5458:\u5728\u8fd9\u4e2a\u65f6\u5019\u6211\u60f3\u8bf4\u4e00\u4e2a\u574f\u6d88\u606f,\u6709\u4e00\u6279\u539f\u6750\u6599\u5df2\u7ecf\u5f00\u59cb\u8fd0\u8f93\u4e86,\u4f46\u6211\u4eec\u7edd\u5bf9\u4e0d\u80fd\u8ba9\u4ed6\u4eec\u987a\u5229\u8fd0\u5230\u76ee\u7684\u5730^\u51ef\u5c14:\u4f60\u7684\u610f\u601d\u662f\u6253\u7b97\u8ba9\u6211\u53bb\u963b\u6b62\u4ed6\u4eec?^\u8054\u7edc\u5458:\u81f3\u5c11\u6211\u6ca1\u6709\u9009\u62e9,\u540c\u6837\u5730,\u4f60\u4e5f\u6ca1\u6709\u9009\u62e9^\u51ef\u5c14:\u2026\u2026^",
            "\u51ef\u5c14:\u5df2\u7ecf\u987a\u5229\u767b\u4e0a\u8fd0\u8f93\u5217\u8f66\u4e86^\u8054\u7edc\u5458:\u5217\u8f66\u4e0a\u7684\u72b6\u51b5\u5206\u6790\u521a\u521a\u5b8c\u6210,\u9664\u4e86\u4e4b\u524d\u7684\u683c\u6597\u578b\u548c\u98de\u884c\u578b\u5916,\u8fd8\u914d\u5907\u4e86\u72d9\u51fb\u578b\u7684,\u4f46\u603b\u4f53\u5175\u529b\u8fd8\u662f\u5f88\u5c11,\u4f60\u53ef\u4ee5\u8f7b\u677e\u5b8c\u6210\u4efb\u52a1\u7684^\u51ef\u5c14:\u4f60\u597d\u50cf\u6709\u8bf4\u5e9f\u8bdd\u7684\u4e60\u60ef^\u8054\u7edc\u5458:\u2026\u2026\u5c3d\u5feb\u5230\u8fbe\u63a7\u5236\u5ba4,\u53d6\u5f97\u63a7\u5236\u6743\u8ba9\u5217\u8f66\u505c\u4e0b\u6765,\u4e4b\u540e\u6211\u4f1a\u6d3e\u4eba\u8ddf\u8fdb\u7684^\u8054\u7edc\u5458:\u7d27\u6025\u60c5\u51b5!\u641c\u7d22\u5230\u6709\u654c\u4eba\u9ad8\u901f\u63a5\u8fd1,\u800c\u4e14\u4e0d\u662f\u91cf\u4ea7\u578b\u53f7^\u51ef\u5c14:\u788d\u4e8b\u7684\u6765\u4e86^\u8054\u7edc\u5458:\u6211\u6ca1\u6709\u4efb\u4f55\u8fd9\u4e2a\u578b\u53f7\u7684\u8d44\u6599,\u800c\u4e14\u5f88\u5feb\u5b83\u5c31\u4f1a\u8ffd\u4e0a\u6765,\u6765\u4e0d\u53ca\u5206\u6790\u6218\u6597\u6570\u636e\u4e86^\u51ef\u5c14:\u4e0d\u9700\u8981\u4e86^",
            "\u51ef\u5c14:\u6211\u53ea\u80fd\u544a\u8bc9\u4f60,\u5217\u8f66\u505c\u4e0b\u6765\u4e86,\u4f46\u4e0d\u662f\u4f60\u60f3\u7684\u5730\u65b9^\u8054\u7edc\u5458:\u4e0d\u8981\u7d27,\u4f60\u7684\u4efb\u52a1\u5185\u5bb9\u5728\u521a\u624d\u5c31\u5df2\u7ecf\u6539\u53d8\u4e86^\u51ef\u5c14:\u4f60\u53c8\u60f3\u800d\u4ec0\u4e48\u82b1\u6837^\u8054\u7edc\u5458:\u65e2\u7136\u539f\u6750\u6599\u8fd0\u5230\u8fd9\u91cc,\u5c31\u8bf4\u660e\u751f\u4ea7\u5de5\u573a\u5c31\u5728\u9644\u8fd1,\u6211\u60f3\u4f60\u53bb\u7834\u574f\u5b83,\u4e0d\u8fc7,\u6211\u6682\u65f6\u65e0\u6cd5\u5206\u6790\u5b83\u7684\u4f4d\u7f6e,\u800c\u4f60\u73b0\u5728\u6240\u5904\u7684\u80fd\u6e90\u5854,\u662f\u7ed9\u5de5\u573a\u63d0\u4f9b\u52a8\u529b\u7684,\u4f60\u5148\u5230\u4e3b\u63a7\u5236\u5ba4\u53bb\u53ef\u80fd\u6709\u6211\u4eec\u9700\u8981\u7684\u8d44\u6599^\u8054\u7edc\u5458:\u544a\u8bc9\u4f60\u4e00\u4e2a\u574f\u6d88\u606f,\u611f\u5e94\u5230\u4e3b\u63a7\u5236\u5ba4\u6709\u5f3a\u5927\u80fd\u91cf\u53cd\u5e94,\u5e94\u8be5\u662f\u4e2a\u4e0d\u597d\u60f9\u7684\u5bb6\u4f19^\u51ef\u5c14:\u6ca1\u5173\u7cfb,\u51e0\u5206\u949f\u4e4b\u540e\u5b83\u4e0d\u8fc7\u662f\u4e00\u5806\u5e9f\u94c1^\u51ef\u5c14:\u5df2\u7ecf\u786e\u8ba4\u4e86\u5de5\u573a\u7684\u4f4d\u7f6e^\u8054\u7edc\u5458:\u6309\u539f\u8ba1\u5212\u505a\u5c31\u884c\u4e86^",
            "\u51ef\u5c14:\u901a\u8baf\u5668\u6ca1\u53cd\u5e94\u2026\u2026,\u8fd9\u4e5f\u597d,\u6ca1\u6709\u4e86\u70e6\u4eba\u7684\u5bb6\u4f19,\u7ec8\u4e8e\u53ef\u4ee5\u75db\u5feb\u5730\u6218\u6597\u4e86,\u5927\u6982\u53ea\u8981\u628a\u8fd9\u91cc\u7834\u574f\u6389\u5c31\u884c\u4e86\u5427!"};
    /**
     * Wrapped into endingLines at width 120 when the explosion ends, then dropped.
     */
    String endingText = "\u5de5\u573a\u88ab\u7834\u574f\u4e86,\u4f46\u540c\u65f6\u53d1\u751f\u4e86\u5de8\u5927\u7684\u7206\u70b8,\u90a3\u662f\u6211\u7b2c\u4e00\u6b21\u9003\u8dd1,\u6211\u611f\u89c9\u5230\u90a3\u5e76\u4e0d\u662f\u672c\u80fd\u53cd\u5e94,\u800c\u662f\u5bf9\u751f\u5b58\u7684\u6e34\u671b,\u4f46\u662f,\u6d3b\u7740\u4e5f\u662f\u4e3a\u4e86\u6218\u6597\u5417?\u6211\u62fc\u547d\u5730\u8dd1,\u8fd9\u65f6,\u6211\u7b2c\u4e00\u6b21\u6ce8\u610f\u5230\u81ea\u5df1\u7684\u5fc3\u8df3,\u5e76\u4f3c\u4e4e\u542c\u89c1\u6709\u4eba\u5728\u4e0d\u65ad\u5730\u547c\u5524\u7740\u51ef\u5c14\u8fd9\u4e2a\u540d\u5b57,\u90a3\u662f\u4e45\u8fdd\u4e86\u7684\u5c5e\u4e8e\u6211\u7684\u540d\u5b57,\u7136\u540e\u2026\u2026";
    String[] endingLines = null;

    static {
        byte[] reservedBytes = {56, 105, 18, 98};
        // Rows are 24 pixels high, so stage 0 is 696 pixels tall. The stage 1 and stage 3 values
        // match the row clamps of 7 and 8 in drawMap.
        mapRows = new byte[]{29, 7, 120, 8};
        stabColumns = new short[]{9, 10, 11, 22, 23, 51, 52, 55, 56, 59, 60, 75, 76, 77, 78, 85, 86};
        // Example: {38, 264, 676} is a wall at map x 38 that can be held between map y 264 and
        // 676.
        leftClimbWalls = new short[][]{{38, 264, 676}, {134, 264, 552}, {830, 24, 264}};
        rightClimbWalls = new short[][]{{82, 264, 600}, {756, 408, 676}, {876, 168, 384}};
        // The floor heights 530, 384 and 144 are the values resetState turns into areas 1, 2 and
        // 3.
        stage0Floors = new short[][]{{24, 766, 676}, {120, 698, 530}, {192, 887, 384}, {886, 1350, 144}};
        // The steps sit at map y 112, 66 or 18; a smaller y is higher on screen.
        stage1Floors = new short[][]{{0, 96, 112}, {97, 239, 66}, {240, 312, 112}, {313, 357, 66}, {358, 1079, 18},
                {1080, 1124, 112}, {1125, 1224, 66}, {1225, 1369, 18}, {1370, 1443, 66}, {1444, 1803, 18},
                {1804, 2524, 112}, {2525, 2760, 66}};
        // Eleven rows, one for each slashFrame from 0 to 10.
        slashOffsets = new byte[][]{{5, 53, 43}, {34, 60, 24}, {8, 71, 34}, {21, 61, 41}, {0, 33, 38}, {29, 49, 38},
                {31, 49, 14}, {54, 65, 8}, {6, 37, 47}, {-3, 70, 28}, {5, 41, 69}};
        crossPositions = new short[][]{{390, 115, 0}, {635, 110, 1}, {1560, 115, 0}, {1620, 110, 1}};
        // Sixteen values, for combo ticks 0 to 15.
        comboMoves = new byte[]{16, 0, 8, 0, 2, 3, 2, 4, 0, 5, 7, 8, 4, 1, 0, 0};
        // Three pickups per stage.
        pickupPositions = new short[][][]{{{200, 530, 1}, {700, 384, 1}, {1320, 144, 1}},
                {{1000, 18, 1}, {1700, 18, 1}, {2500, 112, 1}}, {{30, 1518, 1}, {130, 414, 1}, {264, 2192, 1}},
                {{576, 172, 1}, {1272, 172, 1}, {2110, 172, 1}}};
    }

    /**
     * Records the paths of the 18 shared HUD and effect images in imagePaths. Stage-specific
     * images are loaded by loadLevelImages instead.
     */
    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        imagePaths = new Vector<>();
        imagePaths.addElement("/image/gameover.png");
        imagePaths.addElement("/image/pass.png");
        imagePaths.addElement("/image/blash1.png");
        imagePaths.addElement("/image/blash2.png");
        imagePaths.addElement("/image/blash3.png");
        imagePaths.addElement("/image/blash4.png");
        imagePaths.addElement("/image/blash5.png");
        imagePaths.addElement("/image/blash6.png");
        imagePaths.addElement("/image/blash7.png");
        imagePaths.addElement("/image/bloodbg.png");
        imagePaths.addElement("/image/blood.png");
        imagePaths.addElement("/image/power.png");
        imagePaths.addElement("/image/hurtlight1.png");
        imagePaths.addElement("/image/hurtlight2.png");
        imagePaths.addElement("/image/hp.png");
        imagePaths.addElement("/image/bossbloodbg.png");
        imagePaths.addElement("/image/bossblood.png");
        imagePaths.addElement("/image/surelight.png");
    }

    /**
     * Order matters here. loadLevelImages and resetLevel read stage. resetLevel sets the camera
     * that loadEnemies uses to place the stage 2 lift enemy. loadBoss must follow resetLevel,
     * because resetLevel sets boss to null.
     */
    public final void enter() {
        gameOverSprite = canvas.nextSprite();
        passSprite = canvas.nextSprite();
        blastSprite1 = canvas.nextSprite();
        blastSprite2 = canvas.nextSprite();
        blastSprite3 = canvas.nextSprite();
        blastSprite4 = canvas.nextSprite();
        blastSprite5 = canvas.nextSprite();
        blastSprite6 = canvas.nextSprite();
        blastSprite7 = canvas.nextSprite();
        healthBarBack = canvas.nextSprite();
        healthBarFill = canvas.nextSprite();
        powerBarFill = canvas.nextSprite();
        hitLightSprite1 = canvas.nextSprite();
        hitLightSprite2 = canvas.nextSprite();
        hpPickupSprite = canvas.nextSprite();
        bossBarBack = canvas.nextSprite();
        bossBarFill = canvas.nextSprite();
        sureLightSprite = canvas.nextSprite();
        loadLevelImages();
        resetLevel();
        loadEnemies();
        loadBoss();
        // 20 is the playing state in render().
        state = 20;
    }

    /**
     * Loads only the current stage's props. A failed load is swallowed and leaves the field null,
     * which drawImageAt then skips.
     */
    private void loadLevelImages() {
        try {
            switch (stage) {
                case 0:
                    beltFrames[0] = Image.createImage("/image/1.png");
                    beltFrames[1] = Image.createImage("/image/2.png");
                    beltFrames[2] = Image.createImage("/image/3.png");
                    beltFrames[3] = Image.createImage("/image/4.png");
                    beltFrames[4] = Image.createImage("/image/5.png");
                    beltFrames[5] = Image.createImage("/image/6.png");
                    lightFrames[0] = Image.createImage("/image/light1.png");
                    lightFrames[1] = Image.createImage("/image/light2.png");
                    lightFrames[2] = Image.createImage("/image/light3.png");
                    break;
                case 1:
                    railroadImage = Image.createImage("/image/railroad.png");
                    skyImage = Image.createImage("/image/sky.png");
                    gogogoImage = Image.createImage("/image/gogogo.png");
                    break;
                case 2:
                    netImageA = Image.createImage("/image/net1.png");
                    netImageB = Image.createImage("/image/net2.png");
                    liftImageA = Image.createImage("/image/lift1.png");
                    liftImageB = Image.createImage("/image/lift2.png");
                    bgImage = Image.createImage("/image/bg2.png");
                    doorImage = Image.createImage("/image/door.png");
                    break;
                case 3:
                    crossImageA = Image.createImage("/image/cross1.png");
                    crossImageB = Image.createImage("/image/cross2.png");
                    flashImageA = Image.createImage("/image/flash1.png");
                    flashImageB = Image.createImage("/image/flash2.png");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void drawSignA() {
        // The map position is turned into screen space. A 144 by 48 box test skips the draw while
        // the prop is off screen.
        int x = 1056 - mapOffsetX;
        int y = 134 - mapOffsetY;
        if (x <= screenWidth && x + 144 >= 0 && y <= screenHeight && y + 48 >= 0) {
            // step / 2 % 20 runs 0 to 19, so frames 22–25 show for 8 of every 40 ticks and
            // the sign is blank otherwise.
            int frameNo = step / 2 % 20 + 22;
            if (frameNo <= 25) {
                mapSprites.drawFrame(graphics, frameNo, x - 44, y + 24, false);
            }
            int secondX = 1320 - mapOffsetX;
            if (secondX <= screenWidth && secondX + 144 >= 0 && y <= screenHeight && y + 48 >= 0) {
                if (frameNo <= 25) {
                    mapSprites.drawFrame(graphics, frameNo, secondX - 44, y + 24, false);
                }
            }
        }
    }

    /**
     * Stage 0 sign at map (456, 286) cycling frames 4 to 18 every 2 ticks. The clip keeps the
     * frame, which is anchored below the box's middle, inside the box; the clip is then reset for
     * later drawing.
     */
    private void drawSignB() {
        int x = 456 - mapOffsetX;
        int y = 286 - mapOffsetY;
        if (x <= screenWidth && x + 144 >= 0 && y <= screenHeight && y + 48 >= 0) {
            int frameNo = step / 2 % 15 + 4;
            graphics.setClip(x, y, 144, 48);
            mapSprites.drawFrame(graphics, frameNo, x + 72, y + 50, false);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Stage 0 prop at map (456, 432) cycling frames 0 to 3, one every 2 ticks.
     */
    private void drawSignC() {
        int x = 456 - mapOffsetX;
        int y = 432 - mapOffsetY;
        if (x <= screenWidth && x + 144 >= 0 && y <= screenHeight && y + 48 >= 0) {
            int frameNo = step / 2 % 4;
            mapSprites.drawFrame(graphics, frameNo, x + 72, y + 48, false);
        }
    }

    /**
     * Skips a null image, which is what a failed loadLevelImages leaves behind, and a missing
     * graphics context.
     */
    private void drawImageAt(Image image, int x, int y, int anchor) {
        if (image != null && graphics != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Stage 0 conveyor at map (458, 576): six 24-pixel columns in two rows, with a light on each
     * column.
     */
    private void drawBelts() {
        int x = 458 - mapOffsetX;
        int y = 576 - mapOffsetY;
        if (x <= screenWidth && x + 144 >= 0 && y <= screenHeight && y + 48 >= 0) {
            int halfStep = step / 2;
            for (int col = 0; col < 6; col++) {
                // The upper row's frame index rises with halfStep and the lower row's falls, so
                // the two rows seem to run opposite ways. For halfStep % 3 == 0, column 0 uses
                // frames 0 and 5 and column 1 uses frames 1 and 3.
                switch (halfStep % 3) {
                    case 0:
                        drawImageAt(beltFrames[(0 + col) % 3], x + col * 24, y, Graphics.TOP | Graphics.LEFT);
                        drawImageAt(beltFrames[(5 + col) % 3 + 3], x + col * 24, y + 35, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        drawImageAt(beltFrames[(1 + col) % 3], x + col * 24, y, Graphics.TOP | Graphics.LEFT);
                        drawImageAt(beltFrames[(4 + col) % 3 + 3], x + col * 24, y + 35, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        drawImageAt(beltFrames[(2 + col) % 3], x + col * 24, y, Graphics.TOP | Graphics.LEFT);
                        drawImageAt(beltFrames[(3 + col) % 3 + 3], x + col * 24, y + 35, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                // Column 3 keeps multiplier 3, so columns 0 to 5 use 1, 2, 3, 3, 5 and 6, and
                // their lights blink at different rates.
                int lightStep = col;
                if (col != 3) {
                    lightStep = col + 1;
                }
                int light;
                // Results 0, 1, 2 and 3 map to light frames 0, 1, 2 and 1, a back-and-forth cycle.
                switch (halfStep * lightStep % 4) {
                    case 0:
                        light = 0;
                        break;
                    case 1:
                        light = 1;
                        break;
                    case 2:
                        light = 2;
                        break;
                    case 3:
                        light = 1;
                        break;
                    default:
                        continue;
                }
                drawImageAt(lightFrames[light], x + 10 + col * 24, y + 24, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Frees the images of loadedStage, including the stage 3 spike sprites held by the canvas,
     * then asks for garbage collection.
     */
    final void releaseLevelImages() {
        switch (loadedStage) {
            case 0:
                for (int i = 0; i < 6; i++) {
                    beltFrames[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    lightFrames[i] = null;
                }
                break;
            case 1:
                railroadImage = null;
                skyImage = null;
                gogogoImage = null;
                break;
            case 2:
                netImageA = null;
                netImageB = null;
                liftImageA = null;
                liftImageB = null;
                bgImage = null;
                doorImage = null;
                break;
            case 3:
                canvas.stabSprites.release();
                crossImageA = null;
                crossImageB = null;
                flashImageA = null;
                flashImageB = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Starting camera y for each stage. Stage 1 starts above the map top, and stage 2 starts at
     * 2088 - screenHeight, the lowest view before the lift.
     */
    private void setStartCameraY(int level) {
        switch (level) {
            case 0:
                mapOffsetY = 240;
                break;
            case 1:
                mapOffsetY = -40;
                break;
            case 2:
                mapOffsetY = 2088 - screenHeight;
                break;
            case 3:
                mapOffsetY = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the player, camera, health and per-stage flags back to the start of the stage. Stage 0
     * begins with the intro drop, stage 1 with a high jump from off screen at x -90, and stages 2
     * and 3 with the walk-in from startEntrance.
     */
    private void resetLevel() {
        if (saveManager == null) {
            saveManager = new SaveManager();
        }
        dialogLines = null;
        // Rewrapped on every reset, because stage may have changed since the last one.
        dialogLines = canvas.wrapTextWithBreaks(stageDialogs[stage], 140);
        landTimer = 0;
        frame = 36;
        if (stage == 0) {
            introFalling = true;
            floorY = 676;
            area = 0;
            jumpSpeed = 5;
            // Clears the stage 0 camera unlocks so each area is closed again.
            for (int i = 0; i < areaCleared.length; i++) {
                areaCleared[i] = false;
            }
            playerX = 65;
            playerY = 85;
        } else if (stage == 1) {
            playerX = -90;
            playerY = 132;
            startHighJump();
            moveSpeed = 5;
            minCameraX = 0;
            // Allows 360 map pixels of horizontal view at first; isWaveCleared widens it as waves
            // fall.
            maxCameraX = 360 - screenWidth;
            skyY = -8;
            railX1 = 0;
            railX2 = 192;
            skyX1 = 0;
            skyX2 = 264;
            railY = 112;
            trainShaking = false;
            trainScrolling = false;
            // Both stage 1 pans are armed again.
            trainEventPending[0] = true;
            trainEventPending[1] = true;
        } else if (stage == 2) {
            playerX = 10;
            playerY = 188;
            minCameraX = 0;
            maxCameraX = 360 - screenWidth;
            minCameraY = 0;
            minCameraY = 0;
            maxCameraY = 2088 - screenHeight;
            startEntrance();
            tileCollision = true;
            doorOpen = false;
            liftActive = false;
            liftMoving = false;
            liftStopping = false;
            liftY = 40;
        } else if (stage == 3) {
            fadeActive = false;
            explosionActive = false;
            fadeStep = 0;
            playerX = 0;
            playerY = 172;
            minCameraX = 0;
            maxCameraX = 210 - screenWidth;
            startEntrance();
        }
        // Health and the horizontal camera are reset for every stage.
        maxHealth = 80;
        health = maxHealth;
        mapOffsetX = 0;
        setStartCameraY(stage);
        hurtCount = 0;
        passSlide = 0;
        // A deep copy, so collected pickups come back after a reset without the static table being
        // changed.
        pickups = new short[pickupPositions[stage].length][3];
        for (int i = 0; i < pickupPositions[stage].length; i++) {
            for (int j = 0; j < pickupPositions[stage][i].length; j++) {
                pickups[i][j] = pickupPositions[stage][i][j];
            }
        }
        facingRight = true;
        hitConnected = false;
        effectActive = false;
        knockbackMoving = false;
        showAura = false;
        finalAreaReached = false;
        waveShotActive = false;
        stageClearing = false;
        showGoSign = false;
        bossBarFilling = false;
        bossBarVisible = false;
        liftWaveCount = 0;
        effectStep = 0;
        // Cleared here; enter() calls loadBoss afterwards to make a fresh one.
        boss = null;
        // 100 is well past the 20-tick protection window, so at the start the player can be hit
        // and does not blink.
        reviveTimer = 100;
        rage = 0;
        displayedRage = 0;
        rageTicks = 0;
        // Remembered so releaseLevelImages frees what was actually loaded.
        loadedStage = stage;
        resetDialog();
    }

    /**
     * Loads the tile grid and tile images for a level; level 0 also loads the overlay grid and the
     * prop sprites. All grids are nulled first, and any exception is swallowed, which leaves the
     * unloaded parts null.
     */
    final void loadMap(int level) {
        try {
            mapData = null;
            overlayData = null;
            mapTiles = null;
            overlayTiles = null;
            if (level == 0) {
                if (mapSprites == null) {
                    mapSprites = new SpriteSet(canvas);
                    mapSprites.loadImages("/image/mapaction.rar");
                    mapSprites.loadFrames("/image/map0actiondata.rar");
                }
                mapData = canvas.loadByteGrid("/image/map0.txt");
                mapTiles = readImageSet(new DataInputStream(getClass().getResourceAsStream("/image/map0.rar")));
                overlayData = canvas.loadByteGrid("/image/map01.txt");
                overlayTiles = readImageSet(new DataInputStream(getClass().getResourceAsStream("/image/map01.rar")));
                return;
            }
            if (mapSprites != null) {
                mapSprites = null;
            }
            mapData = canvas.loadByteGrid("/image/map" + String.valueOf(level) + ".txt");
            String path = "/image/map" + String.valueOf(level) + ".rar";
            mapTiles = readImageSet(new DataInputStream(getClass().getResourceAsStream(path)));
            if (stage == 3) {
                // The stage 3 spike sprites are loaded into the canvas here and freed by
                // releaseLevelImages.
                canvas.stabSprites.loadFrames("/image/stabdata.rar");
                canvas.stabSprites.loadImages("/image/stab.rar");
            }
        } catch (Exception ex) {
        }
    }

    // Tiles are stored without the PNG signature and IEND chunk; both are restored before decoding.
    private static Image[] readImageSet(DataInputStream dataInputStream) {
        // Returns null if the count cannot be read, and a partly filled array if a later read
        // fails.
        Image[] tiles = null;
        try {
            // The stream holds a one-byte tile count, then for each tile a two-byte length
            // followed by that many bytes of PNG chunks.
            byte count = dataInputStream.readByte();
            tiles = new Image[count];
            for (int i = 0; i < count; i++) {
                short length = dataInputStream.readShort();
                // 8 bytes of signature go before the data and a 12-byte IEND chunk after it. For
                // length 100 the buffer is 120 bytes, with the data at 8 to 107 and the trailer at
                // 108 to 119.
                int size = 20 + length;
                byte[] png = new byte[size];
                png[0] = -119;
                png[1] = 80;
                png[2] = 78;
                png[3] = 71;
                png[4] = 13;
                png[5] = 10;
                png[6] = 26;
                png[7] = 10;
                // readFully throws if the stream ends early, which ends the loop through the catch
                // below.
                dataInputStream.readFully(png, 8, length);
                png[size - 1] = -126;
                png[size - 2] = 96;
                png[size - 3] = 66;
                png[size - 4] = -82;
                png[size - 5] = 68;
                png[size - 6] = 78;
                png[size - 7] = 69;
                png[size - 8] = 73;
                png[size - 9] = 0;
                png[size - 10] = 0;
                png[size - 11] = 0;
                png[size - 12] = 0;
                tiles[i] = Image.createImage(png, 0, png.length);
            }
        } catch (IOException ex) {
        }
        // Closed after a full read or after an IOException.
        try {
            dataInputStream.close();
        } catch (IOException ex) {
        }
        return tiles;
    }

    /**
     * Builds every enemy of the stage up front. The earlier arrays are dropped first so nothing
     * from the previous stage remains.
     */
    private void loadEnemies() {
        waveEnemies = null;
        liftEnemies = null;
        turrets = null;
        reinforcements = null;
        switch (stage) {
            case 0:
                waveEnemies = new Enemy[stage0Enemies.length][];
                waveCount = stage0Enemies.length;
                for (int i = 0; i < waveCount; i++) {
                    waveEnemies[i] = new Enemy[stage0Enemies[i].length];
                    for (int j = 0; j < waveEnemies[i].length; j++) {
                        waveEnemies[i][j] = new Enemy(this, canvas);
                        // Each Enemy gets its map position and type from the table when it is
                        // created.
                        waveEnemies[i][j].spawn(stage0Enemies[i][j][0], stage0Enemies[i][j][1], stage0Enemies[i][j][2]);
                    }
                }
                wave = 0;
                break;
            case 1:
                waveCount = stage1Enemies.length;
                waveEnemies = new Enemy[waveCount][];
                for (int i = 0; i < waveCount; i++) {
                    waveEnemies[i] = new Enemy[stage1Enemies[i].length];
                    for (int j = 0; j < waveEnemies[i].length; j++) {
                        waveEnemies[i][j] = new Enemy(this, canvas);
                        waveEnemies[i][j].spawn(stage1Enemies[i][j][0], stage1Enemies[i][j][1], stage1Enemies[i][j][2]);
                    }
                }
                wave = 0;
                break;
            case 2:
                enemyCount = 1;
                liftEnemies = new Enemy[enemyCount];
                liftEnemies[0] = new Enemy(this, canvas);
                // A single lift enemy placed relative to the camera that resetLevel set, 330
                // pixels above its top.
                liftEnemies[0].spawn(mapOffsetX + 90, mapOffsetY - 330, 0);
                liftEnemies[0].addExp = liftEnemyExp;
                // Turrets are fixed in the map, one per turretPositions row.
                turrets = new Enemy[turretPositions.length];
                for (int i = 0; i < turretPositions.length; i++) {
                    turrets[i] = new Enemy(this, canvas);
                    turrets[i].spawn(turretPositions[i][0], turretPositions[i][1], turretPositions[i][2]);
                }
                break;
            case 3:
                waveEnemies = new Enemy[stage3Enemies.length][];
                waveCount = stage3Enemies.length;
                for (int i = 0; i < waveCount; i++) {
                    waveEnemies[i] = new Enemy[stage3Enemies[i].length];
                    for (int j = 0; j < waveEnemies[i].length; j++) {
                        waveEnemies[i][j] = new Enemy(this, canvas);
                        waveEnemies[i][j].spawn(stage3Enemies[i][j][0], stage3Enemies[i][j][1], stage3Enemies[i][j][2]);
                    }
                }
                wave = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Spawns the stage boss at a fixed map position with the stage number as its type, and starts
     * the boss bar's fill animation from zero.
     */
    private void loadBoss() {
        int x = 0;
        int y = 0;
        switch (stage) {
            case 0:
                x = 1250;
                y = 144;
                break;
            case 1:
                x = 2150;
                y = 168;
                break;
            case 2:
                x = 300;
                y = 2258;
                break;
            case 3:
                x = 2320;
                y = 170;
                break;
            default:
                break;
        }
        boss = null;
        boss = new Actor(this, canvas);
        boss.spawn(x, y, stage);
        bossBarFilling = true;
        bossBarValue = 0;
    }

    /**
     * Returns the shared sprites to the canvas.
     */
    public final void exit() {
        if (canvas != null) {
            canvas.releaseSprites();
        }
    }

    /**
     * Hands control to the menu through the load scene, restarting the tick counter.
     */
    private void returnToMenu() {
        // 100 is not handled in render(), so nothing is drawn while the load scene takes over.
        state = 100;
        step = 0;
        canvas.loadScene.enter();
        canvas.loadScene.startTransition(this, canvas.menuScene);
    }

    /**
     * Entry point for key presses. It mostly only switches playerState through the start* methods;
     * the state's update method moves the player on later ticks.
     */
    public final void onKeyPressed(int key) {
        // Keys are ignored during the intro fall and the train pan. They are also ignored until
        // the first dialog section reaches its text phase (section 0 with phase not 1). The pause
        // screen takes its keys in all of these. While dialog text is up, only -5 advances it; -6
        // and -7 still go on to the normal handling.
        if (state == 21 || (!introFalling && !trainScrolling && (dialogSection != 0 || dialogPhase == 1))) {
            if (dialogActive && dialogPhase == 1 && key != -6 && key != -7) {
                if (key == -5) {
                    advanceDialog();
                }
                return;
            }
            // handleHeldKeys repeats lastKey every tick until a release clears keyHeld.
            keyHeld = true;
            lastKey = key;
            switch (state) {
                case 20:
                    // `break keys` leaves the key switch and returns. A plain `break` inside the
                    // -5, 1 and 3 cases leaves only the player-state switch and falls into the
                    // lines that start an air attack.
                    keys: switch (key) {
                        case -6:
                            // prevState keeps the current state so that -7 on the pause screen can
                            // resume it.
                            prevState = state;
                            state = 21;
                            return;
                        case -5:
                            switch (playerState) {
                                // From idle the attack starts. During an attack, combo or spin the
                                // press is only buffered in comboPressed.
                                case 0:
                                    startAttack();
                                    break keys;
                                case 2:
                                    comboPressed = true;
                                    break keys;
                                case 3:
                                    comboPressed = true;
                                    break keys;
                                case 12:
                                    // jumpSpeed falls 4 per tick from 16, so an air attack is
                                    // allowed until the fall speed reaches -16.
                                    if (!attacking && jumpSpeed > -15) {
                                        attacking = true;
                                        airAttackStep = 0;
                                        break keys;
                                    }
                                    return;
                                case 13:
                                    // A high jump can attack only after its first two ticks, under
                                    // the same speed limit.
                                    if (stateTimer > 2 && !attacking && jumpSpeed > -15) {
                                        break;
                                    }
                                    return;
                                // Attacking while guarding starts the spin.
                                case 14:
                                    startSpin();
                                    break keys;
                                case 16:
                                    comboPressed = true;
                                    break keys;
                                case 18:
                                    if (stateTimer > 4 && !attacking && jumpSpeed > -15) {
                                        break;
                                    }
                                    return;
                                default:
                                    return;
                            }
                            attacking = true;
                            stateTimer = 0;
                            return;
                        case -4:
                            switch (playerState) {
                                case 0:
                                    setFacing(true);
                                    startWalk();
                                    break;
                                case 12:
                                    if (!attacking) {
                                        setFacing(true);
                                    }
                                    return;
                                case 14:
                                    setFacing(true);
                                    startGuardWalk();
                                    break;
                                // On a wall facing left, pressing right leaves the wall with a
                                // 3-pixel push and a straight drop.
                                case 17:
                                    if (!facingRight) {
                                        playerX += 3;
                                        startClimbJump();
                                        break;
                                    }
                                    return;
                                default:
                                    return;
                            }
                            break;
                        case -3:
                            switch (playerState) {
                                case 0:
                                    setFacing(false);
                                    startWalk();
                                    break;
                                case 12:
                                    if (!attacking) {
                                        setFacing(false);
                                    }
                                    return;
                                case 14:
                                    setFacing(false);
                                    startGuardWalk();
                                    break;
                                case 17:
                                    if (facingRight) {
                                        playerX -= 3;
                                        startClimbJump();
                                        break;
                                    }
                                    return;
                                default:
                                    return;
                            }
                            break;
                        case -2:
                            // Down from idle raises the guard.
                            if (playerState == 0) {
                                startGuard();
                                return;
                            }
                            break;
                        case -1:
                            // Up from idle jumps; from the guard it drops the guard instead.
                            if (playerState == 0) {
                                startJump((byte) 0);
                            }
                            if (playerState == 14) {
                                resetState();
                                return;
                            }
                            break;
                        case Canvas.KEY_STAR:
                            // Skips to the next dialog line, stopping at the last one.
                            if (dialogLine < dialogLines.length - 1) {
                                dialogLine++;
                            }
                            break;
                        case Canvas.KEY_NUM1:
                            switch (playerState) {
                                // Key 1 is the leftward high jump. The start position is kept so
                                // that checkWallGrab only takes walls at or left of it.
                                case 0:
                                    setFacing(false);
                                    startHighJump();
                                    jumpDirection = 1;
                                    jumpStartX = playerX + mapOffsetX;
                                    jumpStartY = playerY + mapOffsetY;
                                    break keys;
                                case 13:
                                    // In a jump, key 1 attacks only while the player faces left;
                                    // the plain break falls into the air attack code.
                                    if (stateTimer > 2 && !attacking && jumpSpeed > -15 && !facingRight) {
                                        break;
                                    }
                                    return;
                                case 17:
                                    // On a wall facing right, key 1 kicks off; updateWallJump
                                    // turns the player around at its fourth tick.
                                    if (facingRight) {
                                        startWallJump();
                                        jumpStartX = playerX + mapOffsetX;
                                        jumpStartY = playerY + mapOffsetY;
                                        break keys;
                                    }
                                    return;
                                case 18:
                                    if (stateTimer > 4 && !attacking && jumpSpeed > -15 && !facingRight) {
                                        break;
                                    }
                                    return;
                                default:
                                    return;
                            }
                            attacking = true;
                            stateTimer = 0;
                            return;
                        case Canvas.KEY_NUM3:
                            // Key 3 mirrors key 1 toward the right.
                            switch (playerState) {
                                case 0:
                                    setFacing(true);
                                    startHighJump();
                                    jumpDirection = 0;
                                    jumpStartX = playerX + mapOffsetX;
                                    jumpStartY = playerY + mapOffsetY;
                                    break keys;
                                case 13:
                                    if (stateTimer > 2 && !attacking && jumpSpeed > -15 && facingRight) {
                                        break;
                                    }
                                    return;
                                case 17:
                                    if (!facingRight) {
                                        startWallJump();
                                        jumpStartX = playerX + mapOffsetX;
                                        jumpStartY = playerY + mapOffsetY;
                                        break keys;
                                    }
                                    return;
                                case 18:
                                    if (stateTimer > 4 && !attacking && jumpSpeed > -15 && facingRight) {
                                        break;
                                    }
                                    return;
                                default:
                                    return;
                            }
                            attacking = true;
                            stateTimer = 0;
                            return;
                        case Canvas.KEY_NUM7:
                            // Specials need idle or guard. Rage 45 to 89 buys type 0 for 45, 90 to
                            // 119 buys type 1 for 90, and 120 or more buys type 2 for all of it;
                            // for example, rage 100 leaves 10. displayedRage keeps the old value
                            // so the bar drains.
                            if (playerState != 0 && playerState != 14) {
                                break;
                            }
                            if (rage < 90 && rage >= 45) {
                                specialType = 0;
                                startSpecial();
                                displayedRage = rage;
                                rage -= 45;
                                return;
                            }
                            if (rage >= 90 && rage < 120) {
                                specialType = 1;
                                startSpecial();
                                displayedRage = rage;
                                rage -= 90;
                                return;
                            }
                            if (rage >= 120) {
                                specialType = 2;
                                startSpecial();
                                displayedRage = rage;
                                rage = 0;
                                return;
                            }
                            break;
                        case Canvas.KEY_NUM9:
                            return;
                        default:
                            break;
                    }
                    return;
                case 21:
                    // Pause screen: -7 resumes and -6 quits to the menu.
                    switch (key) {
                        case -7:
                            state = prevState;
                            break;
                        case -6:
                            returnToMenu();
                            return;
                        default:
                            break;
                    }
                    return;
                case 24:
                    // Retry prompt: -6 reloads the stage and -7 quits.
                    switch (key) {
                        case -7:
                            returnToMenu();
                            break;
                        case -6:
                            goToStage(stage);
                            return;
                        default:
                            break;
                    }
                    return;
                case 25:
                    if (key == -7) {
                        break;
                    }
                    return;
                case 26:
                    // Charge prompt: -6 sends the charge and -7 falls through to quitting.
                    if (key == -6) {
                        startCharge();
                        return;
                    }
                    if (key == -7) {
                        break;
                    }
                    return;
                case 28:
                    // Failure prompt: -6 sends the charge again and -7 falls through to quitting.
                    if (key == -6) {
                        startCharge();
                        return;
                    }
                    if (key == -7) {
                        break;
                    }
                    return;
                default:
                    return;
            }
            // Reached only by a `break` out of the state switch. That happens for -7 on the
            // ending screen (25) and on the charge prompts (26, 28).
            returnToMenu();
        }
    }

    private void startCharge() {
        // State 27 makes render() call drawSendingScreen, which acts once chargeResult leaves -2.
        state = 27;
        chargeResult = -2;
        // The request runs on its own thread so render() keeps drawing the sending screen.
        // chargeResult stays -2 until the thread stores the result. The anonymous Runnable starts
        // its thread from its own initializer.
        new Runnable() {
            int step;

            {
                new Thread(this).start();
            }

            public final void run() {
                try {
                    // A 30 ms pause comes before the request.
                    Thread.sleep(30L);
                } catch (InterruptedException ex) {
                }
                if (step == 0) {
                    GameScreen.this.chargeResult = GameScreen.this.saveManager.sendCharge();
                } else if (step == 1) {
                    GameScreen.this.chargeResult = GameScreen.this.saveManager.resendCharge();
                }
            }
        };
    }

    /**
     * Drawn every tick in state 27. It also handles the outcome once chargeResult has been set.
     */
    private void drawSendingScreen() {
        graphics.setFont(canvas.smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("\u53d1\u9001\u4e2d", centerX - 20, centerY, 17);
        for (int i = 0; i < 3; i++) {
            // step / 4 % 4 is 0 to 3, so zero to three dots cycle, one step every 4 ticks.
            if (i < step / 4 % 4) {
                graphics.drawString(".", centerX + 10 + i * 10, centerY, 17);
            }
        }
        if (chargeResult == 0) {
            // A type 1 success unlocks and loads the next stage; chargeType 1 is only set for
            // stages below 3. A type 0 success revives the player in place.
            if (chargeType != 0) {
                if (stage < 3) {
                    state = 100;
                    // The cleared stage is passed before stage is incremented.
                    SaveManager.unlockStage(stage);
                    stage++;
                    goToStage(stage);
                }
                return;
            }
            revive();
        } else if (chargeResult == 1) {
            returnToMenu();
        } else if (chargeResult == 2) {
            showSendingRetry();
        }
    }

    /**
     * Failure prompt, handled by the state 28 keys in onKeyPressed.
     */
    private void showSendingRetry() {
        state = 28;
    }

    /**
     * Labels sit in the bottom corners. Anchor 17 is TOP | HCENTER and anchor 20 is TOP | LEFT.
     */
    private void drawSendFailed() {
        graphics.setFont(canvas.smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("\u53d1\u9001\u5931\u8d25\uff0c\u91cd\u8bd5\uff1f", centerX, centerY, 17);
        if ("Motorola".equals("Motorola")) {
            graphics.drawString("\u5426", 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
            graphics.drawString("\u662f", screenWidth - canvas.smallFont.stringWidth("\u662f") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
            return;
        }
        if ("Motorola".equals("Nokia") || "Motorola".equals("SonyErisson")) {
            graphics.drawString("\u662f", 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
            graphics.drawString("\u5426", screenWidth - canvas.smallFont.stringWidth("\u5426") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
        }
    }

    /**
     * Full health, and reviveTimer 0 gives 20 ticks of blinking invulnerability; play resumes in
     * state 20.
     */
    private void revive() {
        maxHealth = 80;
        health = maxHealth;
        reviveTimer = 0;
        resetState();
        state = 20;
    }

    /**
     * Reloads a level through the load scene, with levelScene's stage set to level.
     */
    private void goToStage(int level) {
        canvas.levelScene.stage = level;
        step = 0;
        canvas.loadScene.enter();
        canvas.loadScene.startTransition(canvas.levelScene, canvas.levelScene);
    }

    /**
     * Releasing left or right stops a walk or a guard walk; other states keep going.
     */
    private void handleKeyRelease() {
        if (playerState == 1) {
            resetState();
            return;
        }
        if (playerState == 15) {
            startGuard();
        }
    }

    /**
     * Any release clears keyHeld, so handleHeldKeys stops repeating even after a non-direction key
     * is released.
     */
    public final void onKeyReleased(int key) {
        if (introFalling) {
            return;
        }
        keyHeld = false;
        switch (key) {
            case -4:
            case -3:
                handleKeyRelease();
                break;
            default:
                break;
        }
    }

    /**
     * Stage 1 rails: each strip is four 48-pixel tiles. A strip more than 200 pixels off the left
     * is moved to just behind the other. Example: after 21 ticks railX1 is -210 and railX2 is -18,
     * so railX1 becomes 174.
     */
    private void drawRailroad() {
        if (railX1 < screenWidth && railX1 + 192 > 0) {
            for (int i = 0; i < 4; i++) {
                int x = railX1 + 48 * i;
                if (x + 48 > 0 && x < screenWidth) {
                    drawImageAt(railroadImage, railX1 + 48 * i, railY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (railX2 < screenWidth && railX2 + 192 > 0) {
            for (int i = 0; i < 4; i++) {
                int x = railX2 + 48 * i;
                if (x + 48 > 0 && x < screenWidth) {
                    drawImageAt(railroadImage, railX2 + 48 * i, railY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        railX1 -= 10;
        railX2 -= 10;
        if (railX1 < -200) {
            railX1 = railX2 + 192;
        }
        if (railX2 < -200) {
            railX2 = railX1 + 192;
        }
    }

    /**
     * Draws only the tiles that overlap the view. Tiles are 24 pixels, so the column range runs
     * from mapOffsetX / 24 up to the column holding the right edge, rounded up. (row << 3) + (row
     * << 4) is row * 24.
     */
    private void drawMap() {
        switch (stage) {
            case 0: {
                // Example: mapOffsetX 30 with a 176-pixel screen gives columns 1 to 8, map x 24 to
                // 215.
                int startCol = mapOffsetX / 24;
                int endCol = (mapOffsetX + screenWidth) / 24;
                int startRow = mapOffsetY / 24;
                int endRow = (mapOffsetY + screenHeight) / 24;
                if (endCol * 24 < mapOffsetX + screenWidth) {
                    endCol++;
                }
                if (endRow * 24 < mapOffsetY + screenHeight) {
                    endRow++;
                }
                for (int row = startRow; row < endRow; row++) {
                    int y = (row << 3) + (row << 4) - mapOffsetY;
                    for (int col = startCol; col < endCol; col++) {
                        int x = (col << 3) + (col << 4) - mapOffsetX;
                        if (mapData[row][col] != -1) {
                            graphics.drawImage(mapTiles[mapData[row][col]], x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
            case 1: {
                int startCol = mapOffsetX / 24;
                int endCol = (mapOffsetX + screenWidth) / 24;
                int startRow = mapOffsetY / 24;
                if (endCol * 24 < mapOffsetX + screenWidth) {
                    endCol++;
                }
                // When the camera is above the map top (negative mapOffsetY), the height grows so
                // the row range still covers the whole 7-row map.
                int viewHeight = mapOffsetY < 0 ? 168 - mapOffsetY : 168;
                // The sky, rails and shake are drawn first so the tiles cover them. shakeTrain
                // moves the camera after the column range has been computed.
                drawSky();
                drawRailroad();
                shakeTrain();
                int endRow = (mapOffsetY + viewHeight) / 24;
                if (endCol * 24 < mapOffsetX + screenWidth) {
                    endCol++;
                }
                if (startCol * 24 > mapOffsetX) {
                    startCol--;
                }
                if (endRow * 24 < mapOffsetY + viewHeight) {
                    endRow++;
                }
                if (startRow < 0) {
                    startRow = 0;
                }
                if (startCol < 0) {
                    startCol = 0;
                }
                // Clamps to the stage 1 grid of 7 rows and 115 columns.
                if (endRow > 7) {
                    endRow = 7;
                }
                if (endCol > 115) {
                    endCol = 115;
                }
                for (int row = startRow; row < endRow; row++) {
                    int y = (row << 3) + (row << 4) - mapOffsetY;
                    for (int col = startCol; col < endCol; col++) {
                        int x = (col << 3) + (col << 4) - mapOffsetX;
                        if (mapData[row][col] != -1) {
                            graphics.drawImage(mapTiles[mapData[row][col]], x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
            case 2: {
                int startCol = mapOffsetX / 24;
                int endCol = (mapOffsetX + screenWidth) / 24;
                if (endCol * 24 < mapOffsetX + screenWidth) {
                    endCol++;
                }
                // While the lift moves, the map tiles are not drawn; drawLift draws its own
                // background instead.
                if (!liftMoving) {
                    int startRow = mapOffsetY / 24;
                    int endRow = (mapOffsetY + screenHeight) / 24;
                    if (endCol * 24 < mapOffsetX + screenWidth) {
                        endCol++;
                    }
                    if (endRow * 24 < mapOffsetY + screenHeight) {
                        endRow++;
                    }
                    if (startRow < 0) {
                        startRow = 0;
                    }
                    if (startCol < 0) {
                        startCol = 0;
                    }
                    // The stage 2 grid is 17 columns wide.
                    if (endCol > 17) {
                        endCol = 17;
                    }
                    for (int row = startRow; row < endRow; row++) {
                        int y = (row << 3) + (row << 4) - mapOffsetY;
                        for (int col = startCol; col < endCol; col++) {
                            int x = (col << 3) + (col << 4) - mapOffsetX;
                            if (mapData[row][col] != -1) {
                                graphics.drawImage(mapTiles[mapData[row][col]], x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                // The lift and the door are drawn over the tiles.
                if (liftActive) {
                    drawLift();
                }
                if (doorOpen) {
                    drawDoor();
                    return;
                }
                break;
            }
            case 3: {
                // From camera x 2160, the boss area, tiles are drawn 12 pixels lower and the
                // flashes appear.
                flashOffsetY = 0;
                if (mapOffsetX >= 2160) {
                    flashOffsetY = 12;
                }
                int startCol = mapOffsetX / 24;
                int endCol = (mapOffsetX + screenWidth) / 24;
                int startRow = mapOffsetY / 24;
                // Stage 3 draws a 192-pixel band of at most 8 rows.
                int endRow = (mapOffsetY + 192) / 24;
                if (endCol * 24 < mapOffsetX + screenWidth) {
                    endCol++;
                }
                if (endRow * 24 < mapOffsetY + 192) {
                    endRow++;
                }
                if (startRow < 0) {
                    startRow = 0;
                }
                if (endRow > 8) {
                    endRow = 8;
                }
                for (int row = startRow; row < endRow; row++) {
                    int y = (row << 3) + (row << 4) - mapOffsetY;
                    for (int col = startCol; col < endCol; col++) {
                        int x = (col << 3) + (col << 4) - mapOffsetX;
                        if (mapData[row][col] != -1) {
                            graphics.drawImage(mapTiles[mapData[row][col]], x, y + flashOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (mapOffsetX >= 2160) {
                    drawFlashes();
                }
                // Spikes and crosses are hazards; they are drawn here and also test the player for
                // hits.
                drawStabs();
                drawCrosses();
                break;
            }
            default:
                break;
        }
    }

    private void drawStabs() {
        drawStabsA();
        drawStabsB();
    }

    /**
     * First spike row. Every 5 ticks one slot, chosen by (step + random) % 17, is armed if it is
     * idle.
     */
    private void drawStabsA() {
        int random = canvas.nextRandom(100);
        if (step % 5 == 0) {
            int index = (step + random) % 17;
            if (!stabActiveA[index]) {
                stabTimerA[index] = 0;
                stabActiveA[index] = true;
            }
        }
        // A spike's age only advances while its column is on screen. Frame 0 shows for ages 0 to 5
        // and 16, frame 1 at 6 and 15, and frame 2 from 7 to 14. A spike hurts from age 6 and goes
        // idle after 16.
        for (int i = 0; i < stabColumns.length; i++) {
            int x = stabColumns[i] * 24 - mapOffsetX;
            if (x < screenWidth && x + 24 > 0 && stabActiveA[i]) {
                if (stabTimerA[i] > 5 && stabTimerA[i] != 16) {
                    if (stabTimerA[i] != 6 && stabTimerA[i] != 15) {
                        if (stabTimerA[i] <= 14) {
                            stabFrameA[i] = 2;
                        }
                    } else {
                        stabFrameA[i] = 1;
                    }
                } else {
                    stabFrameA[i] = 0;
                }
                canvas.stabSprites.drawFrame(graphics, stabFrameA[i], x, 192, false);
                // Hits a player within 24 pixels of the spike's center whose feet are below the
                // line set by the frame's first frameRects value. Knockback, guard hurt, the
                // special and a dead player are exempt, and a guarding player takes the smaller
                // guarded hit.
                if (stabTimerA[i] > 5 && Math.abs(x + 12 - playerX) < 24
                        && playerY > 192 + canvas.stabSprites.frameRects[stabFrameA[i]][0] && playerState != 6
                        && playerState != 4 && playerState != 21 && health > 0) {
                    if (blocking) {
                        hurtWhileGuarding(facingRight);
                    } else {
                        hurt(facingRight);
                    }
                    if (!sparkActive) {
                        showHitSpark(x + 12, playerY - 5);
                    }
                }
                stabTimerA[i]++;
                if (stabTimerA[i] > 16) {
                    stabActiveA[i] = false;
                }
            }
        }
    }

    /**
     * Second spike row, with the same timing and hit rules as drawStabsA, except that a hit here
     * also clears blocking.
     */
    private void drawStabsB() {
        // Second spike row of 14 at map columns 31–44. Slot step % 14 is armed every 40
        // ticks if it is idle.
        int index = step % 14;
        if (step % 40 == 0 && !stabActiveB[index]) {
            stabTimerB[index] = 0;
            stabActiveB[index] = true;
        }
        for (int i = 0; i < 14; i++) {
            int x = (i + 31) * 24 - mapOffsetX;
            if (x < screenWidth && x + 24 > 0 && stabActiveB[i]) {
                if (stabTimerB[i] > 5 && stabTimerB[i] != 16) {
                    if (stabTimerB[i] != 6 && stabTimerB[i] != 15) {
                        if (stabTimerB[i] <= 14) {
                            stabFrameB[i] = 2;
                        }
                    } else {
                        stabFrameB[i] = 1;
                    }
                } else {
                    stabFrameB[i] = 0;
                }
                canvas.stabSprites.drawFrame(graphics, stabFrameB[i], x, 192, false);
                if (stabTimerB[i] > 5 && Math.abs(x + 12 - playerX) < 24
                        && playerY > 192 + canvas.stabSprites.frameRects[stabFrameB[i]][0] && playerState != 6
                        && playerState != 4 && playerState != 21 && health > 0) {
                    if (blocking) {
                        hurtWhileGuarding(facingRight);
                    } else {
                        hurt(facingRight);
                    }
                    if (!sparkActive) {
                        showHitSpark(x + 12, playerY - 5);
                    }
                    blocking = false;
                }
                stabTimerB[i]++;
                if (stabTimerB[i] > 16) {
                    stabActiveB[i] = false;
                }
            }
        }
    }

    /**
     * Draws map rows 97 to 102, columns 1 to 7, at the lift's own screen position instead of
     * through the camera, so the lift moves independently of the map. The background goes first,
     * with the nets and rails on top.
     */
    private void drawLift() {
        drawLiftBackground();
        for (int row = 97; row < 103; row++) {
            int y = liftY + (row - 97) * 24;
            for (int col = 1; col < 8; col++) {
                int x = liftX + (col - 1) * 24;
                if (mapData[row][col] != -1) {
                    graphics.drawImage(mapTiles[mapData[row][col]], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        drawLiftNets();
        drawLiftRails();
    }

    private void drawLiftNets() {
        // Nets show every other tick.
        if (step % 2 == 0) {
            drawImageAt(netImageA, liftX, liftY + 96, Graphics.TOP | Graphics.LEFT);
            drawImageAt(netImageB, liftX + 144, liftY + 96, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two 240-pixel strips leapfrog. While the lift moves, the speed rises by 1 per tick up to
     * liftBgMaxSpeed; once stopping, it falls by 1 per tick to 0.
     */
    private void drawLiftBackground() {
        if (liftBgY1 < screenHeight && liftBgY1 + 240 > 0) {
            for (int i = 0; i < 5; i++) {
                int y = liftBgY1 + i * 48;
                if (y + 48 > 0 && y < screenHeight) {
                    drawImageAt(bgImage, liftX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (liftBgY2 < screenHeight && liftBgY2 + 240 > 0) {
            for (int i = 0; i < 5; i++) {
                int y = liftBgY2 + i * 48;
                if (y + 48 > 0 && y < screenHeight) {
                    drawImageAt(bgImage, liftX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (liftMoving) {
            liftBgY1 += liftBgSpeed;
            liftBgY2 += liftBgSpeed;
            if (!liftStopping) {
                if (liftBgSpeed < liftBgMaxSpeed) {
                    liftBgSpeed++;
                }
            } else if (liftBgSpeed > 0) {
                liftBgSpeed--;
            }
        }
        // A strip pushed below the screen is placed 240 pixels above the other, so the background
        // never runs out.
        if (liftBgY1 > screenHeight) {
            liftBgY1 = liftBgY2 - 240;
        }
        if (liftBgY2 > screenHeight) {
            liftBgY2 = liftBgY1 - 240;
        }
    }

    /**
     * Rails use the same leapfrog as the background, with a top speed of 16. While stopping, the
     * lift also slides down 2 pixels per tick until its top reaches screenHeight - 144, and the
     * player is kept on its floor.
     */
    private void drawLiftRails() {
        for (int i = 0; i < 5; i++) {
            int y = liftRailY1 + i * 48;
            if (y + 48 > 0 && y < screenHeight) {
                if (liftX > 0) {
                    drawImageAt(liftImageA, liftX - 24, y, Graphics.TOP | Graphics.LEFT);
                }
                if (liftX + 168 < screenWidth) {
                    drawImageAt(liftImageB, liftX + 168, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            int y = liftRailY2 + i * 48;
            if (y + 48 > 0 && y < screenHeight) {
                if (liftX > 0) {
                    drawImageAt(liftImageA, liftX - 24, y, Graphics.TOP | Graphics.LEFT);
                }
                if (liftX + 168 < screenWidth) {
                    drawImageAt(liftImageB, liftX + 168, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (liftMoving) {
            liftRailY1 += liftRailSpeed;
            liftRailY2 += liftRailSpeed;
            if (!liftStopping) {
                if (liftRailSpeed < 16) {
                    liftRailSpeed++;
                }
            } else {
                if (liftRailSpeed > 0) {
                    liftRailSpeed--;
                }
                if (liftY < screenHeight - 144) {
                    liftY += 2;
                    liftRailY1 += 2;
                    liftRailY2 += 2;
                    liftBgY1 += 2;
                    liftBgY2 += 2;
                }
                if (liftY > screenHeight - 144) {
                    liftY = screenHeight - 144;
                }
                playerY = liftY + 126;
                // Once the rails have stopped and the lift sits at its resting y, the camera jumps
                // to the bottom room, with y limits from 2088 to 2328 - screenHeight. The camera x
                // comes from the lift position, and the player walks in through startEntrance.
                if (liftRailSpeed == 0 && liftY == screenHeight - 144) {
                    liftMoving = false;
                    maxCameraX = 360 - screenWidth;
                    minCameraY = 2088;
                    maxCameraY = 2328 - screenHeight;
                    // This leaves mapOffsetX negative; updateEntrance walks the camera right until
                    // it passes 72.
                    mapOffsetX = -(liftX + 168);
                    mapOffsetY = 2328 - screenHeight;
                    startEntrance();
                }
            }
        }
        if (liftRailY1 > screenHeight) {
            liftRailY1 = liftRailY2 - 240;
        }
        if (liftRailY2 > screenHeight) {
            liftRailY2 = liftRailY1 - 240;
        }
    }

    /**
     * Every 18 ticks the camera wobbles 1 pixel diagonally for 8 ticks. The player shifts on
     * screen with the world, so their map position does not change. In jumps, knockback and the
     * type 2 special the player's screen position is left alone.
     */
    private void shakeTrain() {
        shakeStep = step % 18;
        if (shakeStep == 0) {
            trainShaking = true;
        }
        if (trainShaking) {
            switch (shakeStep) {
                case 0:
                case 2:
                case 4:
                case 6:
                    if (playerState != 12 && playerState != 13 && playerState != 4
                            && (playerState == 6 && specialType < 2 || playerState != 6)) {
                        playerY++;
                        playerX++;
                    }
                    mapOffsetY--;
                    mapOffsetX--;
                    return;
                case 1:
                case 3:
                case 5:
                case 7:
                    if (playerState != 12 && playerState != 13 && playerState != 4
                            && (playerState == 6 && specialType < 2 || playerState != 6)) {
                        playerY--;
                        playerX--;
                    }
                    mapOffsetY++;
                    mapOffsetX++;
                    return;
                default:
                    // Past shake step 7 the shake ends until the next multiple of 18.
                    trainShaking = false;
                    break;
            }
        }
    }

    /**
     * Two strips of three 88-pixel sky images scroll left 3 pixels per tick. A strip past -280
     * moves behind the other.
     */
    private void drawSky() {
        for (int i = 0; i < 3; i++) {
            int x = skyX1 + 88 * i;
            if (x + 88 > 0 && x < screenWidth) {
                drawImageAt(skyImage, x, skyY, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < 3; i++) {
            int x = skyX2 + 88 * i;
            if (x + 88 > 0 && x < screenWidth) {
                drawImageAt(skyImage, x, skyY, Graphics.TOP | Graphics.LEFT);
            }
        }
        skyX1 -= 3;
        skyX2 -= 3;
        if (skyX1 < -280) {
            skyX1 = skyX2 + 264;
        }
        if (skyX2 < -280) {
            skyX2 = skyX1 + 264;
        }
    }

    /**
     * Stage 0 only. Drawn after the actors so overlay tiles cover them, using the same
     * visible-range math as drawMap.
     */
    private void drawOverlayMap() {
        int startCol = mapOffsetX / 24;
        int endCol = (mapOffsetX + screenWidth) / 24;
        int startRow = mapOffsetY / 24;
        int endRow = (mapOffsetY + screenHeight) / 24;
        if (endCol * 24 < mapOffsetX + screenWidth) {
            endCol++;
        }
        if (endRow * 24 < mapOffsetY + screenHeight) {
            endRow++;
        }
        switch (stage) {
            case 0:
                for (int row = startRow; row < endRow; row++) {
                    int y = (row << 3) + (row << 4) - mapOffsetY;
                    for (int col = startCol; col < endCol; col++) {
                        int x = (col << 3) + (col << 4) - mapOffsetX;
                        if (overlayData[row][col] != -1) {
                            graphics.drawImage(overlayTiles[overlayData[row][col]], x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears to black before the map, because cells marked -1 have no tile.
     */
    private void drawLevel(int level) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawMap();
        if (level == 0) {
            drawBelts();
            drawSignB();
            drawSignC();
            drawSignA();
        }
    }

    /**
     * Pause label in the middle and two labels in the bottom corners.
     */
    private void drawPauseMenu() {
        graphics.setFont(canvas.smallFont);
        canvas.drawOutlinedText("\u6682\u505c", (screenWidth - canvas.smallFont.stringWidth("\u6682\u505c")) / 2, centerY, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
        if ("Motorola".equals("Motorola")) {
            canvas.drawOutlinedText("\u7ee7\u7eed", 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
            canvas.drawOutlinedText("\u9000\u51fa", screenWidth - canvas.smallFont.stringWidth("\u9000\u51fa") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if ("Motorola".equals("Nokia") || "Motorola".equals("SonyErisson")) {
            canvas.drawOutlinedText("\u9000\u51fa", 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
            canvas.drawOutlinedText("\u7ee7\u7eed", screenWidth - canvas.smallFont.stringWidth("\u7ee7\u7eed") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Finisher: two ticks of frame 44, then back to the guard.
     */
    private void startFinisher() {
        playerState = 22;
        stateTimer = 0;
    }

    private void updateFinisher() {
        if (stateTimer <= 1) {
            frame = 44;
            comboPressed = false;
        } else {
            startGuard();
        }
        stateTimer++;
    }

    /**
     * Ground jump. The saved player and camera positions feed the stage 2 tile sweep. Only type 0
     * sets a launch speed.
     */
    private void startJump(byte type) {
        playerState = 12;
        moveSpeed = 5;
        jumpType = type;
        stateTimer = 0;
        landTimer = 0;
        jumpStartY = playerY + mapOffsetY;
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        prevCameraX = mapOffsetX;
        prevCameraY = mapOffsetY;
        if (type == 0) {
            jumpSpeed = 16;
        }
        attacking = false;
    }

    /**
     * Type 0 shows a crouch frame first, then rises. When jumpSpeed drops below 0 at the peak it
     * is reset to 0 and type 1 takes over. Example: speeds 16, 12, 8, 4, 0, then -4 is reset to 0
     * and the fall begins.
     */
    private void updateJump() {
        prevPlayerX = playerX;
        switch (jumpType) {
            case 0:
                if (stateTimer < 1 && !attacking) {
                    frame = 28;
                } else {
                    if (!attacking) {
                        frame = 36;
                    } else {
                        updateAirAttack();
                    }
                    applyJumpVelocity();
                }
                if (jumpSpeed < 0) {
                    jumpSpeed = 0;
                    if (!attacking) {
                        frame = 37;
                    }
                    stateTimer = 0;
                    jumpType = 1;
                }
                break;
            case 1:
                if (stateTimer < 2 && !attacking) {
                    frame = 37;
                } else if (!attacking) {
                    frame = 36;
                } else {
                    updateAirAttack();
                }
                applyJumpVelocity();
                break;
            default:
                break;
        }
        stateTimer++;
        // Landing is only checked while moving down.
        if (jumpSpeed < 0) {
            checkLanding();
        }
    }

    /**
     * Sword strike during a high jump or a wall jump. Frames follow stateTimer, slashes come at
     * ticks 3 to 5, and attacking is cleared at tick 7. For jumpType 0 the first six ticks also
     * lift the player 3 pixels each.
     */
    private void updateJumpAttack() {
        moveSpeed = 8;
        switch (stateTimer) {
            case 0:
                frame = 51;
                break;
            case 1:
                frame = 44;
                break;
            case 2:
                frame = 51;
                break;
            case 3:
                frame = 43;
                slashFrame = 1;
                slashVisible = true;
                break;
            case 4:
                frame = 23;
                slashFrame = 9;
                slashVisible = true;
                break;
            case 5:
                frame = 24;
                slashFrame = 3;
                slashVisible = true;
                break;
            case 6:
                frame = 25;
                break;
            case 7:
                attacking = false;
                break;
            default:
                break;
        }
        if (stateTimer < 6 && jumpType == 0) {
            prevPlayerY = playerY;
            playerY -= 3;
        }
    }

    /**
     * Three frames of air slash, then attacking clears and the jump continues.
     */
    private void updateAirAttack() {
        switch (airAttackStep) {
            case 0:
                frame = 23;
                slashFrame = 9;
                slashVisible = true;
                break;
            case 1:
                frame = 24;
                slashFrame = 3;
                slashVisible = true;
                break;
            case 2:
                frame = 25;
                slashFrame = 2;
                slashVisible = true;
                break;
            case 3:
                attacking = false;
                break;
            default:
                break;
        }
        airAttackStep++;
    }

    /**
     * Jump that also moves 12 pixels per tick in the facing direction once past its opening
     * frames.
     */
    private void startHighJump() {
        playerState = 13;
        stateTimer = 0;
        jumpSpeed = 16;
        moveSpeed = 12;
        attacking = false;
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        prevCameraX = mapOffsetX;
        prevCameraY = mapOffsetY;
    }

    /**
     * Kick-off from a wall: the same launch speed as the high jump, but 10 pixels sideways per
     * tick.
     */
    private void startWallJump() {
        playerState = 18;
        stateTimer = 0;
        jumpSpeed = 16;
        moveSpeed = 10;
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        prevCameraX = mapOffsetX;
        prevCameraY = mapOffsetY;
    }

    /**
     * Ticks 0 to 3 show push-off frames without moving. At tick 4 the player turns and
     * jumpDirection flips, so movePlayer carries them away from the wall and checkWallGrab looks
     * at walls on the new side.
     */
    private void updateWallJump() {
        if (stage == 0) {
            checkWallGrab();
        }
        if (stateTimer <= 1 && !attacking) {
            frame = 31;
        } else if (stateTimer <= 3 && !attacking) {
            frame = 32;
        } else {
            applyJumpVelocity();
            if (attacking) {
                updateJumpAttack();
            } else if (stateTimer == 4) {
                frame = 33;
                if (facingRight) {
                    facingRight = false;
                    jumpDirection = 1;
                } else {
                    facingRight = true;
                    jumpDirection = 0;
                }
            } else {
                frame = stateTimer / 2 % 2 == 0 ? 34 : 35;
                if (jumpSpeed < -10) {
                    frame = 36;
                }
            }
            movePlayer(moveSpeed, true);
        }
        stateTimer++;
        if (jumpSpeed < 0) {
            checkLanding();
        }
    }

    /**
     * Moves by jumpSpeed, lets scrollVertically follow, then applies gravity of 4.
     * scrollVertically gets the absolute value because it finds the direction from the margin the
     * player crossed.
     */
    private void applyJumpVelocity() {
        prevPlayerY = playerY;
        playerY -= jumpSpeed;
        scrollVertically(jumpSpeed >= 0 ? jumpSpeed : -jumpSpeed);
        jumpSpeed -= 4;
    }

    /**
     * Stage 0 wall grab during a jump. A wall counts only if it is on the side jumped toward
     * relative to jumpStartX, the player is now past its x, the head (20 pixels above the feet) is
     * below its top, and the feet are above its bottom. The player then snaps to the wall and
     * starts climbing.
     */
    private void checkWallGrab() {
        if (jumpDirection == 1) {
            for (int i = 0; i < leftClimbWalls.length; i++) {
                if (leftClimbWalls[i][0] <= jumpStartX && playerX < leftClimbWalls[i][0] - mapOffsetX
                        && playerY - 20 > leftClimbWalls[i][1] - mapOffsetY && playerY < leftClimbWalls[i][2] - mapOffsetY) {
                    playerX = leftClimbWalls[i][0] - mapOffsetX;
                    climbTopY = leftClimbWalls[i][1];
                    climbIndex = i;
                    startClimb();
                    return;
                }
            }
        } else if (jumpDirection == 0) {
            for (int i = 0; i < rightClimbWalls.length; i++) {
                if (rightClimbWalls[i][0] >= jumpStartX && playerX > rightClimbWalls[i][0] - mapOffsetX
                        && playerY - 20 > rightClimbWalls[i][1] - mapOffsetY && playerY < rightClimbWalls[i][2] - mapOffsetY) {
                    playerX = rightClimbWalls[i][0] - mapOffsetX;
                    climbTopY = rightClimbWalls[i][1];
                    climbIndex = i;
                    startClimb();
                    return;
                }
            }
        }
    }

    /**
     * Stage 0 camera x limits depend on which floor the player stands on (floorY), and an area
     * whose wave is beaten gets 70 pixels more room. Example: on the bottom floor maxCameraX is
     * 722 - screenWidth, or 792 - screenWidth once areaCleared[0] is set.
     */
    private void updateCameraBounds() {
        if (stage == 0) {
            if (floorY > stage0Floors[1][2]) {
                minCameraX = 0;
                maxCameraX = (areaCleared[0] ? 792 : 722) - screenWidth;
            } else if (floorY > stage0Floors[2][2] + 50) {
                minCameraX = areaCleared[1] ? 96 : 166;
                maxCameraX = 792 - screenWidth;
            } else if (floorY > stage0Floors[3][2] + 50) {
                minCameraX = 96;
                maxCameraX = (areaCleared[2] ? 912 : 842) - screenWidth;
            }
            // Standing above map y 194, the top floor, overrides the limits above with the top
            // floor's range.
            if (playerY + mapOffsetY < stage0Floors[3][2] + 50) {
                minCameraX = 792;
                maxCameraX = 1344 - screenWidth;
            }
            // In area 3, once the camera passes 912 the left limit locks at 888, so the view
            // cannot scroll back.
            if (area == 3) {
                if (mapOffsetX > 912) {
                    finalAreaReached = true;
                }
                if (finalAreaReached) {
                    minCameraX = 888;
                }
            }
        }
    }

    /**
     * Ends a fall when the feet reach a floor under the player. Stage 0 only takes floors at most
     * 50 pixels above where the jump started. Stage 1 takes any step. Stage 3 has a flat floor at
     * screen y 172. Stage 2 lands through the tile sweep in updatePlayer.
     */
    private void checkLanding() {
        switch (stage) {
            case 0:
                for (int i = 0; i < stage0Floors.length; i++) {
                    // Example: a jump from map y 384 can land on floors at 384 or lower and on one
                    // as high as y 334, but not on the floor at 144.
                    if (stage0Floors[i][2] + 50 >= jumpStartY && playerY >= stage0Floors[i][2] - mapOffsetY
                            && playerX >= stage0Floors[i][0] - mapOffsetX && playerX <= stage0Floors[i][1] - mapOffsetX) {
                        playerY = stage0Floors[i][2] - mapOffsetY;
                        startLanding();
                        return;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < stage1Floors.length; i++) {
                    if (playerY >= stage1Floors[i][2] - mapOffsetY && playerX >= stage1Floors[i][0] - mapOffsetX
                            && playerX <= stage1Floors[i][1] - mapOffsetX) {
                        playerY = stage1Floors[i][2] - mapOffsetY;
                        startLanding();
                    }
                }
                break;
            case 3:
                if (playerY > 172) {
                    playerY = 172;
                    startLanding();
                }
                break;
            default:
                break;
        }
    }

    /**
     * One tick of landing frame 28, then idle.
     */
    private void startLanding() {
        playerState = 24;
        stateTimer = 0;
    }

    private void updateLanding() {
        if (stateTimer < 1) {
            frame = 28;
            stateTimer++;
            return;
        }
        resetState();
    }

    /**
     * Tick 0 is the crouch. After that the jump rises and, from tick 2, moves sideways; in stage 3
     * the sideways motion stops at the floor line. Without an attack in progress, stage 0 tries a
     * wall grab every tick.
     */
    private void updateHighJump() {
        if (stateTimer == 0 && !attacking) {
            frame = 27;
        } else {
            applyJumpVelocity();
            if (stateTimer < 2 && !attacking) {
                frame = 33;
            } else {
                if (attacking && playerState != 24) {
                    updateJumpAttack();
                } else {
                    frame = stateTimer / 2 % 2 == 0 ? 34 : 35;
                    if (jumpSpeed < -4) {
                        frame = 36;
                    }
                }
                if (stage == 3 && playerY < 172 || stage < 3) {
                    movePlayer(moveSpeed, true);
                }
            }
        }
        stateTimer++;
        if (!attacking && stage == 0) {
            checkWallGrab();
        }
        if (jumpSpeed < 0) {
            checkLanding();
        }
        // In stage 2 with the door open, reaching x 30 while heading left snaps the player to x 36
        // and onto the climb.
        if (stage == 2 && doorOpen && playerX < 30 && !facingRight) {
            playerX = 36;
            startClimb();
        }
    }

    /**
     * Back to idle, plus checks that run on every return to idle.
     */
    private void resetState() {
        playerState = 0;
        attacking = false;
        hitConnected = false;
        loopFrameCount = 4;
        stateTimer = 0;
        blocking = false;
        // Stage 0 records the floor stood on and sets area for floors 530, 384 and 144; the bottom
        // floor leaves area as it was.
        if (stage == 0) {
            floorY = mapOffsetY + playerY;
            if (floorY == 530) {
                area = 1;
            } else if (floorY == 384) {
                area = 2;
            } else if (floorY == 144) {
                area = 3;
            }
        } else if (stage == 1) {
            // Standing on the top step (map y 18) in wave 1, or in wave 4 past map x 1430, starts
            // that wave's one-time camera pan.
            if (playerY == 18 - mapOffsetY) {
                if (wave == 1 && trainEventPending[0]) {
                    trainScrolling = true;
                    trainScrollTarget = 380;
                    trainEventPending[0] = false;
                } else if (wave == 4 && trainEventPending[1] && playerX + mapOffsetX > 1430) {
                    trainScrolling = true;
                    trainScrollTarget = 1470;
                    trainEventPending[1] = false;
                }
            }
        } else if (stage == 2 && mapOffsetY == 0 && playerX + mapOffsetX > 200 && !liftActive) {
            startLiftWalk();
        }
        // A stage's first dialog section starts at the first return to idle.
        if (!dialogActive && dialogSection == 0) {
            startDialog();
        }
    }

    /**
     * Lift walk: tile collision is turned off, the lift is placed at map x 384, and both the
     * background and rail strips are reset to 0 and -240.
     */
    private void startLiftWalk() {
        playerState = 27;
        facingRight = true;
        stateTimer = 0;
        maxCameraX = 400;
        tileCollision = false;
        liftActive = true;
        liftX = 384 - mapOffsetX;
        liftBgY1 = 0;
        liftBgY2 = -240;
        liftRailY1 = 0;
        liftRailY2 = -240;
    }

    /**
     * Walks right 8 pixels a tick with the camera following, until map x 340, then jumps onto the
     * lift.
     */
    private void updateLiftWalk() {
        frame = stateTimer / 2 % loopFrameCount + 4;
        playerX += 8;
        scrollHorizontally(8);
        if (playerX + mapOffsetX > 340) {
            startLiftJump();
        }
        stateTimer++;
    }

    private void startLiftJump() {
        playerState = 29;
        stateTimer = 0;
        jumpSpeed = 16;
        moveSpeed = 12;
        liftMoving = false;
        liftBgSpeed = 0;
        liftRailSpeed = 0;
    }

    /**
     * Same arc as the high jump. Landing on the lift floor starts the lift and the next dialog
     * section.
     */
    private void updateLiftJump() {
        if (stateTimer == 0) {
            frame = 27;
        } else {
            applyJumpVelocity();
            if (stateTimer < 2) {
                frame = 33;
            } else {
                frame = stateTimer / 2 % 2 == 0 ? 34 : 35;
                if (jumpSpeed < -4) {
                    frame = 36;
                }
                movePlayer(moveSpeed, true);
            }
        }
        stateTimer++;
        if (playerY > liftY + 126) {
            playerY = liftY + 126;
            startLanding();
            liftMoving = true;
            startDialog();
        }
    }

    /**
     * Stage 1 pan, run each tick while trainScrolling is set. The camera rises 8 per tick up to y
     * -130 while the player walks right to map x 400 (1484 once the camera is past 800). Then the
     * camera moves 10 per tick to trainScrollTarget. Each camera step shifts the player the
     * opposite way, so their map position stays fixed. At the end minCameraX is set to the new
     * camera x.
     */
    private void updateTrainScroll() {
        if (mapOffsetY > -130) {
            mapOffsetY -= 8;
            playerY += 8;
        }
        int targetX = mapOffsetX < 800 ? 400 : 1484;
        if (mapOffsetX + playerX < targetX) {
            if (playerState != 1) {
                startWalk();
            }
            // The target is always ahead to the right; movePlayer walks the way the player faces.
            setFacing(true);
            movePlayer(8, true);
            return;
        }
        if (playerState != 0) {
            resetState();
        }
        if (mapOffsetX < trainScrollTarget) {
            mapOffsetX += 10;
            playerX -= 10;
            return;
        }
        trainScrolling = false;
        minCameraX = mapOffsetX;
        resetState();
    }

    /**
     * Guard: slower moves, and blocking is on so hazards use hurtWhileGuarding.
     */
    private void startGuard() {
        stateBeforeGuard = playerState;
        playerState = 14;
        stateTimer = 0;
        attacking = false;
        moveSpeed = 5;
        blocking = true;
    }

    /**
     * Frame 27 shows only on the first tick, and only when the guard started from idle; otherwise
     * frame 40.
     */
    private void updateGuard() {
        frame = stateTimer < 1 && stateBeforeGuard == 0 ? 27 : 40;
        stateTimer++;
    }

    /**
     * Guard walk at 4 pixels per held tick.
     */
    private void startGuardWalk() {
        playerState = 15;
        stateTimer = 0;
        moveSpeed = 4;
    }

    /**
     * Eight-tick cycle of frames 40, 41, 42, 41. Releasing the key returns to the guard.
     */
    private void updateGuardWalk() {
        switch (stateTimer % 8) {
            case 0:
            case 1:
                frame = 40;
                break;
            case 2:
            case 3:
                frame = 41;
                break;
            case 4:
            case 5:
                frame = 42;
                break;
            case 6:
            case 7:
                frame = 41;
                break;
            default:
                break;
        }
        if (!keyHeld) {
            startGuard();
        }
        stateTimer++;
        if (stage == 2) {
            checkTileCollision();
        }
    }

    /**
     * Walk at 8 pixels per held tick with a 5-frame loop.
     */
    private void startWalk() {
        playerState = 1;
        moveSpeed = 8;
        loopFrameCount = 5;
        stateTimer = 0;
        hurtCount = 0;
        if (hitConnected) {
            hitConnected = false;
        }
    }

    /**
     * Frame advances every 5 ticks through loopFrameCount frames.
     */
    private void updateIdleLoop() {
        frame = stateTimer / 5 % loopFrameCount;
        stateTimer++;
    }

    /**
     * Spin, started from the guard.
     */
    private void startSpin() {
        playerState = 16;
        stateTimer = 0;
        attacking = true;
        comboPressed = false;
        hitConnected = false;
    }

    /**
     * Five ticks of frames with slashes at ticks 2 and 3. Then it goes to the finisher if another
     * press came and a hit landed, otherwise back to the guard.
     */
    private void updateSpin() {
        switch (stateTimer) {
            case 0:
                frame = 48;
                break;
            case 1:
                frame = 47;
                break;
            case 2:
                frame = 45;
                slashFrame = 8;
                slashVisible = true;
                break;
            case 3:
                frame = 46;
                slashFrame = 5;
                slashVisible = true;
                break;
            case 4:
                frame = 48;
                break;
            default:
                if (comboPressed && hitConnected) {
                    startFinisher();
                    break;
                }
                startGuard();
                break;
        }
        stateTimer++;
    }

    /**
     * attacking is on and moveSpeed is 12 for the dash. hurt and takeHit ignore state 6.
     */
    private void startSpecial() {
        playerState = 6;
        stateTimer = 0;
        attacking = true;
        moveSpeed = 12;
    }

    /**
     * Type 0: three windup ticks, a dash of nine ticks at 12 pixels (108 pixels), one tick of
     * frame 50, then idle.
     */
    private void updateSpecial() {
        switch (specialType) {
            case 0:
                if (stateTimer == 0) {
                    frame = 28;
                    break;
                }
                if (stateTimer == 1) {
                    frame = 27;
                    break;
                }
                if (stateTimer == 2) {
                    frame = 26;
                    break;
                }
                if (stateTimer < 12) {
                    frame = 49;
                    movePlayer(moveSpeed, true);
                    break;
                }
                if (stateTimer == 12) {
                    frame = 50;
                    break;
                }
                resetState();
                break;
            // Type 1: a ground slash at tick 4, the wave shot launched ahead of the player at tick
            // 5, and idle at tick 7.
            case 1:
                switch (stateTimer) {
                    case 0:
                        frame = 28;
                        break;
                    case 1:
                        frame = 27;
                        break;
                    case 2:
                        frame = 28;
                        break;
                    case 3:
                        frame = 10;
                        break;
                    case 4:
                        frame = 11;
                        attacking = true;
                        slashFrame = 8;
                        slashVisible = true;
                        break;
                    case 5:
                        frame = 12;
                        waveShotActive = true;
                        waveShotRight = facingRight;
                        waveShotX = facingRight ? playerX + 25 : playerX - 50;
                        waveShotY = playerY - 55;
                        break;
                    case 6:
                        frame = 12;
                        break;
                    case 7:
                        resetState();
                        break;
                    default:
                        break;
                }
                break;
            // Type 2: a jump from tick 1 under the usual gravity, held at or above groundY. It
            // rises 16, 12, 8 and 4, then comes down and is back on the ground at tick 9. The
            // quake starts at tick 8, and the special ends at tick 12.
            case 2:
                if (stateTimer < 12) {
                    frame = specialFrames[stateTimer];
                    if (stateTimer == 1) {
                        jumpSpeed = 16;
                        groundY = playerY;
                        // Stored as map coordinates so the quake stays in place while the camera
                        // moves.
                        quakeX = playerX + mapOffsetX;
                        quakeY = playerY + mapOffsetY;
                    }
                    if (stateTimer > 0) {
                        playerY -= jumpSpeed;
                        jumpSpeed -= 4;
                        if (playerY > groundY) {
                            playerY = groundY;
                        }
                    }
                    if (stateTimer == 8) {
                        quakeActive = true;
                        quakeStep = 0;
                    }
                    break;
                }
                resetState();
                break;
            default:
                break;
        }
        stateTimer++;
    }

    /**
     * Three pairs of ground bursts at 30, 55 and 80 pixels either side. Each pair plays effect
     * frames from 20 onward and starts 3 ticks after the previous pair. The quake ends after step
     * 13.
     */
    private void drawQuake() {
        int x = quakeX - mapOffsetX;
        int y = quakeY - mapOffsetY;
        if (quakeStep <= 13) {
            if (quakeStep <= 8) {
                canvas.effectSprites.drawFrame(graphics, quakeStep + 20, x + 30, y, true);
                canvas.effectSprites.drawFrame(graphics, quakeStep + 20, x - 30, y, true);
            }
            if (quakeStep >= 3 && quakeStep <= 10) {
                canvas.effectSprites.drawFrame(graphics, quakeStep + 17, x + 55, y, true);
                canvas.effectSprites.drawFrame(graphics, quakeStep + 17, x - 55, y, true);
            }
            if (quakeStep >= 6 && quakeStep <= 13) {
                canvas.effectSprites.drawFrame(graphics, quakeStep + 14, x + 80, y, true);
                canvas.effectSprites.drawFrame(graphics, quakeStep + 14, x - 80, y, true);
            }
        } else {
            quakeActive = false;
        }
        quakeStep++;
    }

    /**
     * Moves 20 pixels per tick and uses the lower half of the sprite when going left. It ends once
     * fully off screen.
     */
    private void updateWaveShot() {
        if (waveShotRight) {
            canvas.drawSpriteClip(sureLightSprite, waveShotX, waveShotY, 35, 28, 0, 0);
            waveShotX += 20;
            if (waveShotX <= screenWidth + 50) {
                return;
            }
        } else {
            canvas.drawSpriteClip(sureLightSprite, waveShotX, waveShotY, 35, 28, 0, 28);
            waveShotX -= 20;
            if (waveShotX + 85 >= 0) {
                return;
            }
        }
        waveShotActive = false;
    }

    /**
     * The strike itself is driven by updateAttack.
     */
    private void startAttack() {
        playerState = 2;
        stateTimer = 0;
        phase = 0;
        hitConnected = false;
    }

    /**
     * Second stage of the ground attack, driven by updateCombo.
     */
    private void startCombo() {
        playerState = 3;
        attacking = true;
        stateTimer = 0;
    }

    private void startRecover() {
        playerState = 7;
        stateTimer = 0;
    }

    private void startGetUp() {
        playerState = 8;
        stateTimer = 0;
    }

    /**
     * stateTimer starts at 1 so that handleHeldKeys, which skips timer 0, can climb at once.
     */
    private void startClimb() {
        playerState = 17;
        stateTimer = 1;
        attacking = false;
    }

    /**
     * Leaves the wall with no upward speed, so it is a straight drop.
     */
    private void startClimbJump() {
        playerState = 25;
        stateTimer = 0;
        jumpSpeed = 0;
        landTimer = 0;
        prevPlayerX = playerX;
        prevPlayerY = playerY;
    }

    /**
     * Stage 0: moving below the wall's bottom drops the player off it.
     */
    private void checkClimbEnd() {
        switch (stage) {
            case 0:
                if (facingRight) {
                    if (playerY > rightClimbWalls[climbIndex][2] - mapOffsetY) {
                        startClimbJump();
                        return;
                    }
                    break;
                }
                if (playerY > leftClimbWalls[climbIndex][2] - mapOffsetY) {
                    startClimbJump();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frames 29 and 30 alternate every 4 ticks. stateTimer only advances while up or down is held,
     * so the climb animates only while moving.
     */
    private void updateClimb() {
        frame = stateTimer / 4 % 2 + 29;
        checkClimbEnd();
    }

    /**
     * Drop from a wall, landing like any other fall.
     */
    private void updateClimbJump() {
        applyJumpVelocity();
        frame = 36;
        checkLanding();
    }

    /**
     * Unguarded hit: costs 4 health and 5 rage and launches knockback. Lift walking, lift jumping,
     * specials and the 20-tick revive window ignore it.
     */
    final void hurt(boolean faceRight) {
        if (playerState != 27 && playerState != 29 && playerState != 6 && reviveTimer >= 20) {
            health -= 4;
            displayedRage = rage;
            rage -= 5;
            if (rage < 0) {
                rage = 0;
            }
            playerState = 4;
            stateTimer = 0;
            knockbackSpeed = 12;
            if (playerState != 12 && playerState != 13) {
                groundY = playerY;
            }
            playerY -= 3;
            knockbackMoving = true;
            setFacing(faceRight);
            prevPlayerX = playerX;
            prevPlayerY = playerY;
            prevCameraX = mapOffsetX;
            prevCameraY = mapOffsetY;
            knockbackDistance = 8;
        }
    }

    /**
     * Guarded hit: 3 health, no rage loss, and a short pushback instead of a launch.
     */
    final void hurtWhileGuarding(boolean faceRight) {
        if (reviveTimer < 20) {
            return;
        }
        health -= 3;
        playerState = 21;
        stateTimer = 0;
        setFacing(faceRight);
        comboPressed = false;
        attacking = false;
    }

    /**
     * Five ticks of a small bob up and down while being pushed 10 pixels back each tick, then
     * recovery.
     */
    private void updateGuardHurt() {
        switch (stateTimer) {
            case 0:
                frame = 52;
                break;
            case 1:
                frame = 38;
                playerY -= 5;
                break;
            case 2:
                frame = 38;
                playerY += 5;
                break;
            case 3:
                frame = 39;
                break;
            case 4:
                startRecover();
                break;
            default:
                break;
        }
        movePlayer(10, false);
        stateTimer++;
    }

    /**
     * Walk-in used at the start of stages 2 and 3 and at the bottom of the lift.
     */
    private void startEntrance() {
        playerState = 26;
        facingRight = true;
        stateTimer = 0;
        loopFrameCount = 5;
    }

    /**
     * Without the lift, walks in until screen x 40. After the lift, the player walks right with
     * the camera until it passes 72. Then the left camera limit locks at 72, tile collision
     * resumes, and the door is shown sliding from map x 48 to 72.
     */
    private void updateEntrance() {
        frame = stateTimer / 2 % loopFrameCount + 4;
        if (!liftActive) {
            playerX += 8;
            if (playerX > 40) {
                resetState();
            }
        } else {
            playerX += 8;
            scrollHorizontally(8);
            if (mapOffsetX > 72) {
                mapOffsetX = 72;
                liftActive = false;
                minCameraX = 72;
                liftActive = false;
                tileCollision = true;
                doorOpen = true;
                doorX = 48;
            }
        }
        stateTimer++;
    }

    /**
     * Slides 2 pixels per tick until map x 72.
     */
    private void drawDoor() {
        if (doorX < 72) {
            doorX += 2;
        }
        drawImageAt(doorImage, doorX - mapOffsetX, 2232 - mapOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Light hit: 2 health and a short stagger, with facing set to the opposite of fromRight. If
     * that empties health it becomes a full hurt, which costs 4 more and goes through knockback;
     * for example, health 2 ends at -4, which drawHud clamps to 0.
     */
    final void takeHit(boolean fromRight) {
        if (playerState != 27 && playerState != 29 && playerState != 6 && reviveTimer >= 20) {
            health -= 2;
            if (health <= 0) {
                hurt(facingRight);
                return;
            }
            hurtCount++;
            facingRight = !fromRight;
            playerState = 5;
            stateTimer = 0;
            hitConnected = false;
            effectActive = false;
            attacking = false;
        }
    }

    /**
     * Light hit while guarding: a state 20 stagger. With health gone it becomes a guard hurt
     * instead.
     */
    final void takeGuardedHit(boolean fromRight) {
        health -= 2;
        if (health <= 0) {
            hurtWhileGuarding(facingRight);
            return;
        }
        hurtCount++;
        facingRight = !fromRight;
        playerState = 20;
        stateTimer = 0;
        hitConnected = false;
        effectActive = false;
        attacking = false;
    }

    /**
     * Pushed back 8 pixels on the first tick, two frames shown, then back to the guard at tick 4.
     */
    private void updateGuardedHit() {
        if (stateTimer <= 1) {
            frame = 52;
        } else if (stateTimer <= 3) {
            frame = 48;
        } else {
            startGuard();
        }
        if (stateTimer == 0) {
            movePlayer(8, false);
        }
        stateTimer++;
    }

    private void setFacing(boolean faceRight) {
        if (faceRight != facingRight) {
            facingRight = faceRight;
        }
    }

    /**
     * Four bytes per frame: width, height and the two drawing offsets. frame << 2 is the frame's
     * first byte.
     */
    private void updateFrameSize() {
        frameWidth = frameInfo[frame << 2];
        frameHeight = frameInfo[(frame << 2) + 1];
    }

    /**
     * Free fall from rest, used when the floor ends under the player.
     */
    private void startFall() {
        playerState = 28;
        stateTimer = 0;
        jumpStartY = playerY + mapOffsetY;
        jumpSpeed = 0;
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        prevCameraX = mapOffsetX;
        prevCameraY = mapOffsetY;
    }

    private void updateFall() {
        frame = 36;
        applyJumpVelocity();
        checkLanding();
        stateTimer++;
    }

    /**
     * Runs once per playing tick. It dispatches on playerState, lets the player fall off floor
     * edges, runs the stage 2 tile sweep for airborne states, and finally refreshes the frame
     * size.
     */
    private void updatePlayer() {
        if (introFalling) {
            return;
        }
        switch (playerState) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateWalk();
                break;
            case 2:
                updateAttack();
                if (effectActive) {
                    updateEffect();
                }
                break;
            case 3:
                updateCombo();
                if (effectActive) {
                    updateEffect();
                }
                break;
            case 4:
                updateKnockback();
                break;
            case 5:
                updateHit();
                break;
            case 6:
                updateSpecial();
                break;
            case 7:
                updateRecover();
                break;
            case 8:
                updateGetUp();
                break;
            case 9:
                updateIdleLoop();
                break;
            case 12:
                updateJump();
                break;
            case 13:
                updateHighJump();
                break;
            case 14:
                updateGuard();
                break;
            case 15:
                updateGuardWalk();
                break;
            case 16:
                updateSpin();
                break;
            case 17:
                updateClimb();
                break;
            case 18:
                updateWallJump();
                break;
            case 20:
                updateGuardedHit();
                break;
            case 21:
                updateGuardHurt();
                break;
            case 22:
                updateFinisher();
                break;
            case 23:
                updateKnockbackLanding();
                break;
            case 24:
                updateLanding();
                break;
            case 25:
                updateClimbJump();
                break;
            case 26:
                updateEntrance();
                break;
            case 27:
                updateLiftWalk();
                break;
            case 28:
                updateFall();
                break;
            case 29:
                updateLiftJump();
                break;
            default:
                break;
        }
        // Falling, climbing and wall jumping skip the edge checks.
        if (playerState != 28 && playerState != 17 && playerState != 18) {
            if (stage == 0) {
                // Stage 0: standing exactly at the height of floor 1, 2 or 3 but outside its x
                // range starts a fall. A walking player is nudged 10 pixels on so they clear the
                // edge. The bottom floor is not tested.
                for (int i = 1; i < stage0Floors.length; i++) {
                    if ((playerX + mapOffsetX < stage0Floors[i][0] || playerX + mapOffsetX > stage0Floors[i][1])
                            && playerY == stage0Floors[i][2] - mapOffsetY) {
                        if (playerState == 1) {
                            playerX = facingRight ? playerX + 10 : playerX - 10;
                        }
                        startFall();
                    }
                }
            } else if (stage == 1 && playerState != 12 && playerState != 13 && playerState != 4 && playerState != 23
                    && playerState != 8 && playerState != 21 && playerState != 6) {
                // Stage 1: a grounded player inside a step's x range but above it falls to it.
                // Example: walking right off the step at y 66 past map x 239 reaches the step at y
                // 112, which is lower, so the player falls.
                for (int i = 0; i < stage1Floors.length; i++) {
                    if (playerX + mapOffsetX >= stage1Floors[i][0] && playerX + mapOffsetX <= stage1Floors[i][1]
                            && playerY + mapOffsetY < stage1Floors[i][2]) {
                        if (playerState == 1) {
                            playerX = facingRight ? playerX + 10 : playerX - 10;
                        }
                        startFall();
                    }
                }
            }
        }
        // Runs only for airborne states in stage 2, and for a fall only once its stateTimer passes
        // 4.
        if (stage == 2 && (playerState == 12 || playerState == 13 || playerState == 18 || playerState == 25
                || playerState == 28 && stateTimer > 4)) {
            if (tileCollision) {
                // sweep the tiles crossed since the previous frame: walls from the head row, floors below
                int row = (prevPlayerY + prevCameraY) / 24;
                int endRow = (playerY + mapOffsetY) / 24;
                int headRow = (playerY - 40 + mapOffsetY) / 24;
                int startCol = (prevPlayerX + prevCameraX) / 24;
                int endCol = (playerX + mapOffsetX) / 24;
                // Moving down or level: if still rising, nothing is checked. Rows from the
                // previous feet to the current feet are scanned across the columns passed. A wall
                // tile at head height snaps the player to the wall and starts a climb; a floor
                // tile (16 or 22) puts the feet 4 pixels into it and lands.
                if (prevPlayerY + prevCameraY <= playerY + mapOffsetY) {
                    if (jumpSpeed > 0) {
                        return;
                    }
                    if (prevPlayerX + prevCameraX <= playerX + mapOffsetX) {
                        for (; row <= endRow; row++) {
                            int col;
                            for (col = startCol; col <= endCol; col++) {
                                byte tile = mapData[row][col];
                                byte headTile = mapData[headRow][col];
                                if (headTile == 13 || headTile == 14 || headTile == 20 || headTile == 21 || headTile == 17) {
                                    // Snaps 12 pixels short of the wall. For column 5 that is map
                                    // x 108 when facing right and 156 when facing left.
                                    playerX = (facingRight ? col * 24 - 12 : (col + 1) * 24 + 12) - mapOffsetX;
                                    startClimb();
                                    break;
                                }
                                if (tile == 16 || tile == 22) {
                                    playerY = row * 24 + 4 - mapOffsetY;
                                    startLanding();
                                    break;
                                }
                            }
                            // The inner loop only leaves early on a hit, so a col short of its end
                            // means a hit, and the row loop stops too.
                            if (col != endCol + 1) {
                                break;
                            }
                        }
                    } else {
                        for (; row <= endRow; row++) {
                            int col;
                            for (col = startCol; col >= endCol; col--) {
                                byte tile = mapData[row][col];
                                byte headTile = mapData[headRow][col];
                                if (headTile == 13 || headTile == 14 || headTile == 20 || headTile == 21 || headTile == 17) {
                                    playerX = (col + 1) * 24 + 12 - mapOffsetX;
                                    startClimb();
                                    break;
                                }
                                if (tile == 16 || tile == 22) {
                                    playerY = row * 24 + 4 - mapOffsetY;
                                    startLanding();
                                    break;
                                }
                            }
                            if (col != endCol - 1) {
                                break;
                            }
                        }
                    }
                } else if (prevPlayerX + prevCameraX <= playerX + mapOffsetX) {
                    for (; row >= endRow; row--) {
                        int col;
                        for (col = startCol; col <= endCol; col++) {
                            byte tile = mapData[row][col];
                            if (tile == 13 || tile == 14 || tile == 20 || tile == 21 || tile == 17) {
                                playerX = (facingRight ? col * 24 - 12 : (col + 1) * 24 + 12) - mapOffsetX;
                                startClimb();
                                break;
                            }
                        }
                        if (col != endCol + 1) {
                            break;
                        }
                    }
                } else {
                    for (; row >= endRow; row--) {
                        int col;
                        for (col = startCol; col >= endCol; col--) {
                            byte tile = mapData[row][col];
                            if (tile == 13 || tile == 14 || tile == 20 || tile == 21 || tile == 17) {
                                playerX = (col + 1) * 24 + 12 - mapOffsetX;
                                startClimb();
                                break;
                            }
                        }
                        if (col != endCol - 1) {
                            break;
                        }
                    }
                }
            } else if (playerY > liftY + 126) {
                playerY = liftY + 126;
                startLanding();
            }
        }
        updateFrameSize();
        updateCount++;
    }

    /**
     * Idle frames advance every 3 ticks; a hit flag left over from an attack is cleared at the
     * second tick.
     */
    private void updateIdle() {
        frame = stateTimer / 3 % loopFrameCount;
        stateTimer++;
        if (hitConnected && stateTimer == 2) {
            hitConnected = false;
        }
    }

    /**
     * Walk frames advance every 2 ticks from frame 4. Releasing the key stops the walk, except
     * during a train pan, which walks the player itself.
     */
    private void updateWalk() {
        frame = stateTimer / 2 % loopFrameCount + 4;
        if (!keyHeld && !trainScrolling) {
            resetState();
        }
        stateTimer++;
        if (stage == 2) {
            checkTileCollision();
        }
    }

    /**
     * Stage 2 ground check. A foot tile that is not floor (16 or 22) makes the player fall, nudged
     * 10 pixels in the direction of travel, which is backward when staggered by a hit. A wall tile
     * 20 pixels ahead at head height starts a climb unless attacking, and walking left into the
     * open door at x 30 does too.
     */
    private void checkTileCollision() {
        if (tileCollision && health > 0) {
            int col = (playerX + mapOffsetX) / 24;
            int row = (playerY + mapOffsetY) / 24;
            if (mapData[row][col] != 16 && mapData[row][col] != 22) {
                if (playerState == 5) {
                    playerX = !facingRight ? playerX + 10 : playerX - 10;
                } else {
                    playerX = facingRight ? playerX + 10 : playerX - 10;
                }
                startFall();
                return;
            }
            int frontCol = ((facingRight ? playerX + 20 : playerX - 20) + mapOffsetX) / 24;
            int headRow = (playerY - 30 + mapOffsetY) / 24;
            byte tile = mapData[headRow][frontCol];
            if (!attacking && (tile == 13 || tile == 14 || tile == 20 || tile == 21)) {
                playerX = (facingRight ? frontCol * 24 - 12 : (frontCol + 1) * 24 + 12) - mapOffsetX;
                startClimb();
            }
            if (doorOpen && playerX < 30 && (playerState == 1 || playerState == 15) && !facingRight) {
                playerX = 36;
                startClimb();
            }
        }
    }

    /**
     * Recovery on the ground: pushed back 8 pixels on the first tick. With health gone it waits: a
     * beaten boss lets the player get up, otherwise the playing state switches to the revive
     * prompt. With health left, getting up starts on the third tick.
     */
    private void updateRecover() {
        if (stateTimer == 0) {
            movePlayer(8, false);
        }
        frame = 39;
        if (health <= 0) {
            if (boss != null && boss.health <= 0) {
                startGetUp();
                return;
            }
            if (state == 20) {
                state = 26;
                chargeType = 0;
            }
            return;
        }
        if (stateTimer > 1) {
            startGetUp();
            return;
        }
        stateTimer++;
    }

    /**
     * Two ticks each of frames 39 and 35, moving forward 10 pixels per tick on frame 35, then
     * frame 42, then idle at tick 6.
     */
    private void updateGetUp() {
        phase = stateTimer / 2;
        switch (phase) {
            case 0:
                frame = 39;
                break;
            case 1:
                frame = 35;
                movePlayer(10, true);
                break;
            case 2:
                frame = 42;
                break;
            case 3:
                resetState();
                break;
            default:
                break;
        }
        stateTimer++;
    }

    /**
     * Six-tick strike with slashes on ticks 1 and 2. At tick 3 a buffered press together with a
     * landed hit moves to the combo; otherwise it goes idle at tick 5.
     */
    private void updateAttack() {
        switch (stateTimer) {
            case 0:
                frame = 10;
                break;
            case 1:
                frame = 11;
                attacking = true;
                slashFrame = 8;
                slashVisible = true;
                break;
            case 2:
                frame = 12;
                attacking = true;
                slashFrame = 5;
                slashVisible = true;
                break;
            case 3:
                frame = 12;
                attacking = true;
                if (comboPressed && hitConnected) {
                    startCombo();
                }
                break;
            case 4:
                frame = 10;
                break;
            case 5:
                resetState();
                break;
            default:
                break;
        }
        stateTimer++;
    }

    /**
     * Frames 13 to 28 play one per tick in three segments: 13-15, 16-21 and 22-28. Each segment
     * start clears comboPressed and hitConnected, and at frame 15 or 21 the combo ends unless the
     * attack key was pressed again during the segment.
     */
    private void updateCombo() {
        if (stateTimer <= 15) {
            frame = stateTimer + 13;
        }
        if (frame == 13 || frame == 16 || frame == 22 || frame == 28) {
            comboPressed = false;
            hitConnected = false;
        }
        if (frame != 12 && frame != 15 && frame != 21 || comboPressed) {
            if (frame <= 28) {
                switch (frame) {
                    case 13:
                        slashFrame = 6;
                        slashVisible = true;
                        break;
                    case 14:
                        slashFrame = 10;
                        slashVisible = true;
                        break;
                    case 17:
                        slashFrame = 1;
                        slashVisible = true;
                        break;
                    case 18:
                        slashFrame = 0;
                        slashVisible = true;
                        break;
                    case 22:
                        slashVisible = true;
                        break;
                    case 23:
                        slashFrame = 9;
                        slashVisible = true;
                        break;
                    case 24:
                        slashFrame = 3;
                        slashVisible = true;
                        break;
                    case 25:
                        slashFrame = 2;
                        slashVisible = true;
                        break;
                    case 26:
                        slashFrame = 4;
                        slashVisible = true;
                        break;
                    default:
                        break;
                }
                // In stage 0 the forward steps pause while the boss has pendingHit set; other
                // stages always step.
                if (stage == 0 && boss != null && !boss.pendingHit || stage > 0) {
                    movePlayer(comboMoves[stateTimer], true);
                }
            }
            stateTimer++;
            // Frame 28 is the last, and the combo ends there.
            if (frame >= 28) {
                resetState();
                comboPressed = false;
            }
            return;
        }
        resetState();
    }

    /**
     * Drawn for one tick each time slashVisible is set, because it clears the flag. The slash is
     * placed from the frame's left edge using slashOffsets and mirrored when facing left. Frames
     * 11, 22 and 45 add a spark from slash frame 7, and frame 22 draws only that spark.
     */
    private void drawSlash() {
        if (facingRight) {
            int x = playerX - frameInfo[frameIndex + 2] + slashOffsets[slashFrame][0];
            int y = playerY - slashOffsets[slashFrame][1];
            if (playerState == 16) {
                x -= 15;
                y += 15;
            }
            if (frame == 43) {
                y += 20;
            }
            if (frame != 22) {
                canvas.slashSprites.drawFrameFromSet(graphics, slashFrame, x, y, true);
            }
            if (frame == 11) {
                canvas.slashSprites.drawFrameFromSet(graphics, 7, playerX - frameInfo[frameIndex + 2] + 53, playerY - 46, false);
            } else if (frame == 22) {
                canvas.slashSprites.drawFrameFromSet(graphics, 7, playerX - frameInfo[frameIndex + 2] + 9, playerY - 47, true);
            } else if (frame == 45) {
                canvas.slashSprites.drawFrameFromSet(graphics, 7, playerX - frameInfo[frameIndex + 2] + 37, playerY - 33, true);
            }
        } else {
            int x = playerX + frameInfo[frameIndex + 2] - slashOffsets[slashFrame][0];
            int y = playerY - slashOffsets[slashFrame][1];
            if (playerState == 16) {
                x += 15;
                y += 15;
            }
            if (frame == 43) {
                y += 20;
            }
            if (frame != 22) {
                canvas.slashSprites.drawFrameFromSet(graphics, slashFrame, x, y, false);
            }
            if (frame == 11) {
                canvas.slashSprites.drawFrameFromSet(graphics, 7, playerX + frameInfo[frameIndex + 2] - 48, playerY - 46, false);
            } else if (frame == 22) {
                canvas.slashSprites.drawFrameFromSet(graphics, 7, playerX + frameInfo[frameIndex + 2] - 7, playerY - 47, false);
            } else if (frame == 45) {
                canvas.slashSprites.drawFrameFromSet(graphics, 7, playerX + frameInfo[frameIndex + 2] - 7, playerY - 33, false);
            }
        }
        slashVisible = false;
    }

    /**
     * Forward moves the way the player faces and backward moves the other way; canMoveLeft/Right
     * can block the step. The camera follow runs even when the step is blocked, and in stage 2
     * grounded states also test the tiles.
     */
    private void movePlayer(int distance, boolean forward) {
        prevPlayerX = playerX;
        if (!forward) {
            if (facingRight) {
                if (canMoveLeft(playerX, playerY)) {
                    playerX -= distance;
                }
            } else if (canMoveRight(playerX, playerY)) {
                playerX += distance;
            }
        } else if (!facingRight) {
            if (canMoveLeft(playerX, playerY)) {
                playerX -= distance;
            }
        } else if (canMoveRight(playerX, playerY)) {
            playerX += distance;
        }
        scrollHorizontally(distance);
        if (stage == 2 && playerState != 12 && playerState != 13 && playerState != 4 && playerState != 18
                && playerState != 21) {
            checkTileCollision();
        }
    }

    /**
     * Knockback arc: frames by phase, sliding back while knockbackMoving, rising 12, 8, 4, 0 and
     * then falling up to 20 per tick. The camera only follows on the way down. Each stage then
     * looks for ground: the stage 0 floor, a stage 1 step, the lift or a floor tile in stage 2, or
     * screen y 172 in stage 3.
     */
    private void updateKnockback() {
        phase = stateTimer / 2;
        switch (phase) {
            case 0:
                frame = 9;
                break;
            case 1:
                frame = 38;
                break;
            case 2:
                frame = 38;
                break;
            default:
                frame = 39;
                break;
        }
        if (knockbackMoving) {
            movePlayer(knockbackDistance, false);
        }
        knockbackStartY = playerY;
        playerY -= knockbackSpeed;
        if (knockbackSpeed <= 0) {
            scrollVertically(-knockbackSpeed);
        }
        knockbackSpeed -= 4;
        if (knockbackSpeed < -20) {
            knockbackSpeed = -20;
        }
        if (stage == 0) {
            if (playerY >= floorY - mapOffsetY) {
                playerY = floorY - mapOffsetY;
                groundY = playerY;
                knockbackMoving = false;
                frame = 39;
                startKnockbackLanding();
            }
        } else if (stage == 1) {
            for (int i = 0; i < stage1Floors.length; i++) {
                if (playerY >= stage1Floors[i][2] - mapOffsetY && playerX > stage1Floors[i][0] - mapOffsetX
                        && playerX < stage1Floors[i][1] - mapOffsetX) {
                    playerY = stage1Floors[i][2] - mapOffsetY;
                    groundY = playerY;
                    knockbackMoving = false;
                    frame = 39;
                    startKnockbackLanding();
                }
            }
        } else if (stage == 2) {
            if (liftActive) {
                if (playerY > liftY + 126) {
                    playerY = liftY + 126;
                    groundY = playerY;
                    knockbackMoving = false;
                    frame = 39;
                    startKnockbackLanding();
                }
            } else {
                int col = (playerX + mapOffsetX) / 24;
                int row = (playerY + mapOffsetY) / 24;
                // In the later frames the floor is probed 8 or 15 pixels toward the facing
                // direction.
                if (frame == 38) {
                    col = (facingRight ? playerX + mapOffsetX + 8 : playerX + mapOffsetX - 8) / 24;
                }
                if (frame == 39) {
                    col = (facingRight ? playerX + mapOffsetX + 15 : playerX + mapOffsetX - 15) / 24;
                }
                if (mapData[row][col] == 16 || mapData[row][col] == 22) {
                    playerY = row * 24 + 4 - mapOffsetY;
                    groundY = playerY;
                    knockbackMoving = false;
                    frame = 39;
                    startKnockbackLanding();
                }
            }
        } else if (stage == 3 && playerY > 172) {
            playerY = 172;
            groundY = playerY;
            startKnockbackLanding();
        }
        stateTimer++;
    }

    /**
     * Starts the short bounce after a knockback lands.
     */
    private void startKnockbackLanding() {
        playerState = 23;
        stateTimer = 0;
    }

    /**
     * A 2-pixel bounce while sliding back 4 pixels on each of two ticks, then recovery.
     */
    private void updateKnockbackLanding() {
        frame = 39;
        if (stateTimer == 0) {
            playerY = groundY;
        } else if (stateTimer == 1) {
            movePlayer(4, false);
            playerY = groundY - 2;
        } else if (stateTimer == 2) {
            movePlayer(4, false);
            playerY = groundY;
            startRecover();
        }
        stateTimer++;
    }

    /**
     * Takes screen coordinates; drawPlayer draws the two-frame spark.
     */
    final void showHitSpark(int x, int y) {
        sparkX = x;
        sparkY = y;
        sparkStep = 0;
        sparkActive = true;
    }

    /**
     * Stagger from takeHit: pushed back 10 pixels once, two ticks of frame 9, then idle.
     */
    private void updateHit() {
        if (stateTimer < 2) {
            frame = 9;
            if (stateTimer == 0) {
                movePlayer(10, false);
            }
        } else {
            resetState();
        }
        stateTimer++;
    }

    /**
     * Sets slashFrame per step for the current effectType and clears effectActive when the
     * sequence ends.
     */
    private void updateEffect() {
        switch (effectType) {
            case 1:
                switch (effectStep) {
                    case 0:
                        slashFrame = 0;
                        break;
                    case 1:
                        slashFrame = 1;
                        break;
                    case 2:
                        slashFrame = 2;
                        break;
                    case 3:
                        effectActive = false;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (effectStep == 0) {
                    slashFrame = 3;
                    break;
                }
                if (effectStep == 1) {
                    slashFrame = 4;
                    break;
                }
                effectActive = false;
                break;
            case 3:
                if (effectStep <= 1) {
                    slashFrame = 5;
                    break;
                }
                effectActive = false;
                break;
            default:
                break;
        }
        effectStep++;
    }

    /**
     * Two frames, then the spark switches itself off.
     */
    private void drawHitSpark() {
        if (sparkStep == 0) {
            canvas.drawSprite(hitLightSprite1, sparkX, sparkY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (sparkStep == 1) {
            canvas.drawSprite(hitLightSprite2, sparkX, sparkY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            sparkActive = false;
        }
        sparkStep++;
    }

    /**
     * Each frame is drawn from its frameInfo offsets so the feet stay at playerY; mirrored frames
     * add the x offset instead of subtracting it. Hit sparks and the quake are drawn here, so they
     * blink with the player.
     */
    private void drawPlayer() {
        frameIndex = frame << 2;
        // blink while the revive protection lasts
        if (reviveTimer > 20 || reviveTimer < 20 && step % 2 == 0) {
            if (facingRight) {
                canvas.playerSprites.drawFrameFromSet(graphics, frame, playerX - frameInfo[frameIndex + 2], playerY - frameInfo[frameIndex + 3], true);
                int auraX = playerX + 30;
                // The aura shows for one draw only, then the flag is cleared.
                if (showAura) {
                    if (auraX > -33 && auraX < screenWidth) {
                        canvas.drawSpriteClip(auraSprite, auraX, playerY - 55, 33, 35, 84, 17);
                    }
                    showAura = false;
                }
            } else {
                canvas.playerSprites.drawFrameFromSet(graphics, frame, playerX + frameInfo[frameIndex + 2], playerY - frameInfo[frameIndex + 3], false);
                int auraX = playerX - 70;
                if (showAura) {
                    if (auraX > -33 && auraX < screenWidth) {
                        canvas.drawSpriteClip(auraSprite, auraX, playerY - 55, 33, 35, 84, 17);
                    }
                    showAura = false;
                }
            }
            if (sparkActive) {
                drawHitSpark();
            }
            if (quakeActive) {
                drawQuake();
            }
        }
        // Counts every draw, afterimage draws included.
        reviveTimer++;
    }

    /**
     * Stage 1 blocks the player inside a step's x range, or up to 20 pixels before it, when that
     * step is more than 10 pixels above the feet. Stage 2 blocks at a wall tile 20 pixels ahead at
     * head height unless jumping, and past screenWidth - 40 unless walking or jumping without
     * attacking. Stage 3 blocks within 30 of the boss.
     */
    final boolean canMoveRight(int x, int y) {
        if (stage == 1) {
            for (int i = 0; i < stage1Floors.length; i++) {
                if (x + mapOffsetX >= stage1Floors[i][0] - 20 && x + mapOffsetX < stage1Floors[i][1]
                        && y + mapOffsetY - 10 > stage1Floors[i][2]) {
                    return false;
                }
            }
        } else if (stage == 2) {
            if (tileCollision) {
                int col = (playerX + 20 + mapOffsetX) / 24;
                int row = (playerY - 30 + mapOffsetY) / 24;
                byte tile = mapData[row][col];
                if (playerState != 13 && playerState != 12 && playerState != 18
                        && (tile == 13 || tile == 14 || tile == 20 || tile == 21)) {
                    return false;
                }
                if (playerX > screenWidth - 40 && (playerState != 1 && playerState != 15 && playerState != 13
                        && playerState != 12 && playerState != 18 || attacking)) {
                    return false;
                }
            }
        } else if (stage == 3 && boss.distX < 30) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors canMoveRight, with a hard stop at screen x 20 in stage 2.
     */
    final boolean canMoveLeft(int x, int y) {
        if (stage == 1) {
            for (int i = 0; i < stage1Floors.length; i++) {
                if (x + mapOffsetX <= stage1Floors[i][1] + 20 && x + mapOffsetX > stage1Floors[i][0]
                        && y + mapOffsetY - 10 > stage1Floors[i][2]) {
                    return false;
                }
            }
        } else if (stage == 2 && tileCollision) {
            if (playerX < 20) {
                return false;
            }
            int col = (playerX - 20 + mapOffsetX) / 24;
            int row = (playerY - 30 + mapOffsetY) / 24;
            byte tile = mapData[row][col];
            if (playerState != 13 && playerState != 12 && playerState != 18
                    && (tile == 13 || tile == 14 || tile == 20 || tile == 21)) {
                return false;
            }
            if (playerX < 40 && (playerState != 1 && playerState != 15 && playerState != 13 && playerState != 12
                    && playerState != 18 || attacking)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Edge margins for scrolling. While the camera can still move a way, the margin is wide (86)
     * so the view leads the player; at the limit it shrinks so the player can walk near the screen
     * edge. Example for stage 0: the left margin is 86 while mapOffsetX > minCameraX and 36 when
     * at it.
     */
    private void updateScrollEdges() {
        switch (stage) {
            case 0:
                if (mapOffsetX > minCameraX) {
                    scrollLeftEdge = 86;
                } else if (mapOffsetX == minCameraX) {
                    scrollLeftEdge = 36;
                }
                scrollRightEdge = screenWidth - (mapOffsetX < maxCameraX ? 86 : 30);
                scrollTopEdge = 80;
                if (mapOffsetY < mapRows[stage] * 24 - screenHeight) {
                    scrollBottomEdge = 190;
                    return;
                }
                if (mapOffsetY == mapRows[stage] * 24 - screenHeight) {
                    scrollBottomEdge = screenHeight;
                    return;
                }
                break;
            case 1:
                scrollLeftEdge = mapOffsetX > minCameraX + 1 ? 86 : 15;
                scrollRightEdge = screenWidth - (mapOffsetX < maxCameraX - 1 ? 86 : 15);
                // In stage 1, waves 1, 2 and 4 set the bottom margin to the screen height, so the
                // view does not scroll down; other waves use 172.
                scrollBottomEdge = (wave != 1 && wave != 2 && wave != 4) ? 172 : screenHeight;
                scrollTopEdge = 90;
                return;
            case 2:
                // On the moving lift the margins narrow at the lift's travel limits of 24 and -16.
                if (liftMoving) {
                    scrollLeftEdge = liftX == 24 ? 40 : 86;
                    scrollRightEdge = screenWidth - (liftX == -16 ? 40 : 86);
                    scrollTopEdge = 20;
                    return;
                }
                scrollLeftEdge = mapOffsetX > minCameraX ? 86 : 20;
                scrollRightEdge = screenWidth - (mapOffsetX < maxCameraX ? 86 : 20);
                scrollTopEdge = (playerState != 29 && mapOffsetY != 2088) ? 100 : 10;
                scrollBottomEdge = 190;
                return;
            // Stage 3 only scrolls sideways.
            case 3:
                scrollLeftEdge = mapOffsetX > minCameraX ? 86 : 10;
                scrollRightEdge = screenWidth - (mapOffsetX < maxCameraX ? 86 : 10);
                break;
            default:
                break;
        }
    }

    /**
     * Held-key repeat, run each playing tick before updatePlayer. Left and right walk, drift in a
     * jump or step while guarding, then update the camera; up and down climb.
     */
    private void handleHeldKeys() {
        updateScrollEdges();
        // A state's first tick (stateTimer 0) is skipped, so a press does not also move on the
        // tick that started the state.
        if (keyHeld && stateTimer != 0) {
            switch (lastKey) {
                case -4:
                    switch (playerState) {
                        case 0:
                            startWalk();
                            setFacing(true);
                            break;
                        case 1: {
                            setFacing(true);
                            int oldX = playerX;
                            prevPlayerX = playerX;
                            if (canMoveRight(playerX, playerY)) {
                                playerX += moveSpeed;
                            }
                            // Stage 0: walking right into a wall within 50 pixels starts a climb.
                            if (stage == 0) {
                                for (int i = 0; i < rightClimbWalls.length; i++) {
                                    if (rightClimbWalls[i][0] - mapOffsetX + 50 >= oldX && playerX > rightClimbWalls[i][0] - mapOffsetX
                                            && playerY >= rightClimbWalls[i][1] - mapOffsetY && playerY <= rightClimbWalls[i][2] - mapOffsetY) {
                                        playerX = rightClimbWalls[i][0] - mapOffsetX;
                                        climbIndex = i;
                                        climbTopY = rightClimbWalls[i][1];
                                        jumpStartY = playerY + mapOffsetY;
                                        climbIndex = i;
                                        startClimb();
                                    }
                                }
                            }
                            break;
                        }
                        // Jumping drifts without the canMoveRight test and can grab a wall the
                        // same way.
                        case 12: {
                            int oldX = playerX;
                            prevPlayerX = playerX;
                            playerX += moveSpeed;
                            if (stage == 0) {
                                for (int i = 0; i < rightClimbWalls.length; i++) {
                                    if (rightClimbWalls[i][0] - mapOffsetX + 50 >= oldX && playerX > rightClimbWalls[i][0] - mapOffsetX
                                            && playerY >= rightClimbWalls[i][1] - mapOffsetY && playerY <= rightClimbWalls[i][2] - mapOffsetY) {
                                        playerX = rightClimbWalls[i][0] - mapOffsetX;
                                        climbIndex = i;
                                        climbTopY = rightClimbWalls[i][1];
                                        climbIndex = i;
                                        startClimb();
                                    }
                                }
                            }
                            break;
                        }
                        case 14:
                            setFacing(true);
                            startGuardWalk();
                            break;
                        case 15:
                            setFacing(true);
                            prevPlayerX = playerX;
                            if (canMoveRight(playerX, playerY)) {
                                playerX += moveSpeed;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case -3:
                    switch (playerState) {
                        case 0:
                            setFacing(false);
                            startWalk();
                            break;
                        case 1: {
                            setFacing(false);
                            int oldX = playerX;
                            prevPlayerX = playerX;
                            if (canMoveLeft(playerX, playerY)) {
                                playerX -= moveSpeed;
                            }
                            if (stage == 0) {
                                for (int i = 0; i < leftClimbWalls.length; i++) {
                                    if (leftClimbWalls[i][0] - mapOffsetX - 50 <= oldX && playerX < leftClimbWalls[i][0] - mapOffsetX
                                            && playerY >= leftClimbWalls[i][1] - mapOffsetY && playerY <= leftClimbWalls[i][2] - mapOffsetY) {
                                        playerX = leftClimbWalls[i][0] - mapOffsetX;
                                        climbTopY = leftClimbWalls[i][1];
                                        jumpStartY = playerY + mapOffsetY;
                                        climbIndex = i;
                                        startClimb();
                                    }
                                }
                            }
                        }
                        // falls through
                        case 17:
                            // Coming from case 1 the player already faces left, so nothing
                            // happens. When climbing while facing right at groundY, pressing left
                            // steps off into a walk.
                            if (playerY == groundY && facingRight) {
                                startWalk();
                            }
                            break;
                        case 12: {
                            int oldX = playerX;
                            prevPlayerX = playerX;
                            playerX -= moveSpeed;
                            if (stage == 0) {
                                for (int i = 0; i < leftClimbWalls.length; i++) {
                                    if (leftClimbWalls[i][0] - mapOffsetX - 50 <= oldX && playerX < leftClimbWalls[i][0] - mapOffsetX
                                            && playerY >= leftClimbWalls[i][1] - mapOffsetY && playerY <= leftClimbWalls[i][2] - mapOffsetY) {
                                        playerX = leftClimbWalls[i][0] - mapOffsetX;
                                        climbTopY = leftClimbWalls[i][1];
                                        climbIndex = i;
                                        startClimb();
                                    }
                                }
                            }
                            break;
                        }
                        case 14:
                            setFacing(false);
                            startGuardWalk();
                            break;
                        case 15:
                            setFacing(false);
                            prevPlayerX = playerX;
                            if (canMoveLeft(playerX, playerY)) {
                                playerX -= moveSpeed;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                    // Held down while climbing descends 4 px per tick. In stage 2 the player drops
                    // off if no wall tile is ahead (unless the door is open) and stops on a floor
                    // tile. In stage 0, leaving the wall needs a floor at or below the height where
                    // the descent began.
                    if (playerState == 17) {
                        jumpStartY = playerY + mapOffsetY;
                        if (stage == 2) {
                            int frontCol = ((facingRight ? playerX + 20 : playerX - 20) + mapOffsetX) / 24;
                            int headRow = (playerY - 10 + mapOffsetY) / 24;
                            int col = (playerX + mapOffsetX) / 24;
                            int row = (playerY + mapOffsetY) / 24;
                            byte frontTile = mapData[headRow][frontCol];
                            byte footTile = mapData[row][col];
                            if (frontTile != 13 && frontTile != 14 && frontTile != 20 && frontTile != 21 && !doorOpen) {
                                startFall();
                                return;
                            }
                            if (footTile == 16 || footTile == 22) {
                                return;
                            }
                        }
                        playerY += 4;
                        scrollVertically(4);
                        stateTimer++;
                        if (stage == 0) {
                            for (int i = 0; i < stage0Floors.length; i++) {
                                if (stage0Floors[i][2] >= jumpStartY && playerY >= stage0Floors[i][2] - mapOffsetY
                                        && playerX >= stage0Floors[i][0] - mapOffsetX && playerX <= stage0Floors[i][1] - mapOffsetX) {
                                    playerY = stage0Floors[i][2] - mapOffsetY;
                                    resetState();
                                    return;
                                }
                            }
                        }
                    }
                    return;
                case -1:
                    // Up while climbing moves 4 pixels per tick. Stage 0 stops once the head
                    // passes the wall top. Stage 2 needs a wall tile ahead 68 pixels above the
                    // feet (or the open door) and no tile 16, 18, 19 or 22 above the head.
                    if (playerState == 17) {
                        if (stage == 0) {
                            if (playerY - frameHeight < climbTopY - mapOffsetY) {
                                return;
                            }
                        } else if (stage == 2) {
                            int frontCol = ((facingRight ? playerX + 20 : playerX - 20) + mapOffsetX) / 24;
                            int col = (playerX + mapOffsetX) / 24;
                            int headRow = (playerY - 68 + mapOffsetY) / 24;
                            byte frontTile = mapData[headRow][frontCol];
                            byte headTile = mapData[headRow][col];
                            if (frontTile != 13 && frontTile != 14 && frontTile != 20 && frontTile != 21 && !doorOpen) {
                                return;
                            }
                            if (headTile == 16 || headTile == 18 || headTile == 19 || headTile == 22) {
                                return;
                            }
                        }
                        playerY -= 4;
                        scrollVertically(4);
                        stateTimer++;
                    }
                    return;
                default:
                    return;
            }
            // Reached only after a left or right key, since up and down return early.
            scrollHorizontally(moveSpeed);
        }
    }

    /**
     * Called with the distance just moved. It refreshes the stage 0 bounds. If the player is past
     * a margin, it pins them to it and moves the camera by the same distance, clamped to the
     * limits. Example: with a right margin of 90, a step of 8 to x 98 leaves the player at 90 and
     * the camera 8 further right.
     */
    private void scrollHorizontally(int distance) {
        updateCameraBounds();
        prevCameraX = mapOffsetX;
        if (playerX < scrollLeftEdge) {
            playerX = scrollLeftEdge;
            // The active lift moves with the map, within its travel limits.
            if (stage == 2 && liftActive) {
                liftX += distance;
                if (liftX > 24) {
                    liftX = 24;
                }
            }
            // Stage 3 leaves the camera alone when it is already at or past a limit. Other stages
            // move and then clamp, which snaps the camera to a limit that has moved past it.
            if (stage == 3) {
                if (mapOffsetX <= minCameraX) {
                    return;
                }
                mapOffsetX -= distance;
                if (mapOffsetX >= minCameraX) {
                    return;
                }
            } else {
                mapOffsetX -= distance;
                if (mapOffsetX >= minCameraX) {
                    return;
                }
            }
            mapOffsetX = minCameraX;
        } else {
            if (playerX <= scrollRightEdge) {
                return;
            }
            playerX = scrollRightEdge;
            if (stage == 2 && liftActive) {
                liftX -= distance;
                if (liftMoving && liftX < -16) {
                    liftX = -16;
                }
            }
            if (stage == 3) {
                if (mapOffsetX >= maxCameraX) {
                    return;
                }
                mapOffsetX += distance;
                if (mapOffsetX <= maxCameraX) {
                    return;
                }
            } else {
                mapOffsetX += distance;
                if (mapOffsetX <= maxCameraX) {
                    return;
                }
            }
            mapOffsetX = maxCameraX;
        }
    }

    /**
     * Vertical follow: the direction comes from which margin the player crossed, and distance is
     * how far the camera moves.
     */
    private void scrollVertically(int distance) {
        switch (stage) {
            case 0:
                if (playerY < scrollTopEdge) {
                    playerY = scrollTopEdge;
                    mapOffsetY -= distance;
                    // Stage 0: the top limit is 240 in the lower part of the map (camera x up to
                    // 792 - screenWidth) and 0 beyond it.
                    if (mapOffsetX <= 792 - screenWidth) {
                        if (mapOffsetY < 240) {
                            mapOffsetY = 240;
                        }
                        return;
                    }
                    if (mapOffsetY < 0) {
                        mapOffsetY = 0;
                    }
                    return;
                }
                if (playerY > scrollBottomEdge) {
                    playerY = scrollBottomEdge;
                    mapOffsetY += distance;
                    if (mapOffsetY > mapRows[stage] * 24 - screenHeight) {
                        mapOffsetY = mapRows[stage] * 24 - screenHeight;
                    }
                }
                return;
            case 1:
                if (playerY < scrollTopEdge) {
                    playerY = scrollTopEdge;
                    mapOffsetY -= distance;
                    // Stage 1 shifts the sky and rails against the camera for depth; scrolling
                    // down settles the camera at y -40.
                    skyY += 3;
                    if (skyY > 0) {
                        skyY = 0;
                    }
                    railY += distance / 2 + 2;
                    if (railY > 144 - skyY - 5) {
                        railY = 144 - skyY - 5;
                    }
                    return;
                }
                if (playerY > scrollBottomEdge) {
                    playerY = scrollBottomEdge;
                    // During knockback the downward scroll is capped at 20 in stage 1. Stage 2
                    // instead trims it so it totals 20 together with the drop already made.
                    if (playerState == 4 && Math.abs(knockbackStartY - playerY) + distance > 20) {
                        distance = 20;
                    }
                    mapOffsetY += distance;
                    skyY -= 3;
                    if (skyY < -10) {
                        skyY = -10;
                    }
                    if (mapOffsetY > -50) {
                        mapOffsetY = -40;
                    }
                    railY -= distance / 2 + 2;
                    if (railY < 112) {
                        railY = 112;
                    }
                }
                return;
            case 2:
                // Stored for the stage 2 tile sweep.
                prevCameraY = mapOffsetY;
                if (playerY < scrollTopEdge) {
                    playerY = scrollTopEdge;
                    mapOffsetY -= distance;
                    if (mapOffsetY < minCameraY) {
                        mapOffsetY = minCameraY;
                    }
                    return;
                }
                if (playerY > scrollBottomEdge) {
                    playerY = scrollBottomEdge;
                    if (playerState == 4 && Math.abs(knockbackStartY - playerY) + distance > 20) {
                        distance = 20 - Math.abs(knockbackStartY - playerY);
                    }
                    mapOffsetY += distance;
                    if (mapOffsetY > maxCameraY) {
                        mapOffsetY = maxCameraY;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * True when no enemy of the current wave or lift group is active, and no reinforcement is
     * active in the stage 0 and 1 boss waves. When true it also opens the next camera section.
     * Because updateWaves asks every tick, these assignments repeat while the wave stays clear.
     */
    private boolean isWaveCleared() {
        if (stage == 2) {
            for (int i = 0; i < liftEnemies.length; i++) {
                if (liftEnemies[i].active) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < waveEnemies[wave].length; i++) {
                if (waveEnemies[wave][i].active) {
                    return false;
                }
            }
            if ((stage == 0 && wave == 3 || stage == 1 && wave == 6) && reinforcements != null) {
                for (int i = 0; i < reinforcements.length; i++) {
                    if (reinforcements[i].active) {
                        return false;
                    }
                }
            }
        }
        // Stage 1: maxCameraX moves to the end of the next section and the go sign shows, except
        // after the last wave.
        if (stage == 1) {
            switch (wave) {
                case 0:
                    maxCameraX = 690 - screenWidth;
                    break;
                case 1:
                    maxCameraX = 1050 - screenWidth;
                    break;
                case 2:
                    maxCameraX = 1440 - screenWidth;
                    break;
                case 3:
                    maxCameraX = 1790 - screenWidth;
                    break;
                case 4:
                    maxCameraX = 2136 - screenWidth;
                    break;
                case 5:
                    maxCameraX = 2510 - screenWidth;
                    minCameraX = 2120;
                    break;
                default:
                    break;
            }
            if (wave < 6) {
                showGoSign = true;
                goSignTimer = 0;
            }
        } else if (stage == 3) {
            // Stage 3 fences the camera into each section; wave 7 starts the fade to the boss area
            // once.
            switch (wave) {
                case 0:
                    maxCameraX = 460 - screenWidth;
                    minCameraX = 140;
                    break;
                case 1:
                    maxCameraX = 720 - screenWidth;
                    minCameraX = 440;
                    break;
                case 2:
                    maxCameraX = 1080 - screenWidth;
                    minCameraX = 740;
                    break;
                case 3:
                    maxCameraX = 1350 - screenWidth;
                    minCameraX = 1080;
                    break;
                case 4:
                    maxCameraX = 1600 - screenWidth;
                    minCameraX = 1350;
                    break;
                case 5:
                    maxCameraX = 1850 - screenWidth;
                    minCameraX = 1600;
                    break;
                case 6:
                    maxCameraX = 2160 - screenWidth;
                    minCameraX = 1850;
                    break;
                case 7:
                    if (!fadeActive && mapOffsetX < 2160) {
                        fadeActive = true;
                        fadeStep = 0;
                        fadingOut = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Black bars grow 10 pixels per tick from all four sides. When they pass half the screen
     * height, the camera jumps to x 2160 with the boss-area limits and the player goes to x -20.
     * The bars then shrink, and at the end the player jumps in and the boss bar and boss start.
     * Example: a 208-pixel screen swaps at fadeStep 11, since 110 > 104.
     */
    private void drawFade() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, fadeStep * 10);
        graphics.fillRect(0, screenHeight - fadeStep * 10, screenWidth, fadeStep * 10);
        graphics.fillRect(0, 0, fadeStep * 10, screenHeight);
        graphics.fillRect(screenWidth - fadeStep * 10, 0, fadeStep * 10, screenHeight);
        if (fadingOut) {
            fadeStep++;
            if (fadeStep * 10 > screenHeight / 2) {
                fadingOut = false;
                mapOffsetX = 2160;
                minCameraX = 2160;
                maxCameraX = 2352 - screenWidth;
                playerX = -20;
                return;
            }
        } else {
            fadeStep--;
            if (fadeStep < 0) {
                fadeActive = false;
                facingRight = true;
                startHighJump();
                moveSpeed = 4;
                bossBarVisible = true;
                boss.setIdle();
            }
        }
    }

    /**
     * One or two extra enemies, each at a random side. Type 1 becomes 2, and in stages 0 and 1
     * type 3 becomes 0 or 2 with even odds; type 0 starts 66 pixels higher. They spawn on stage
     * 0's current floor or at y 112 in stage 1.
     */
    private void spawnReinforcements() {
        enemyCount = canvas.nextRandom(2) + 1;
        int spawnY = 0;
        if (stage == 0) {
            spawnY = floorY;
        } else if (stage == 1) {
            spawnY = 112;
        }
        reinforcements = null;
        reinforcements = new Enemy[enemyCount];
        for (int n = 0; n < enemyCount; n++) {
            int side = canvas.nextRandom(2);
            int type = canvas.nextRandom(4);
            if (type == 1) {
                type++;
            }
            if ((stage == 0 || stage == 1) && type == 3) {
                type = canvas.nextRandom(100) < 50 ? 0 : 2;
            }
            reinforcements[n] = new Enemy(this, canvas);
            int y = type == 0 ? spawnY - 66 : spawnY;
            reinforcements[n].spawn(mapOffsetX + spawnOffsets[side], y, type);
            reinforcements[n].startReady();
        }
    }

    /**
     * Stage 0 opening: the camera falls with a speed that grows by 4 each tick. Once the camera
     * reaches the lowest view, the player falls at that speed onto floorY, and after four ticks on
     * the landing frame control begins.
     */
    private void updateIntroFall() {
        jumpSpeed += 4;
        mapOffsetY += jumpSpeed;
        if (mapOffsetY > mapRows[stage] * 24 - screenHeight) {
            mapOffsetY = mapRows[stage] * 24 - screenHeight;
            playerY += jumpSpeed;
            if (playerY >= floorY - mapOffsetY) {
                playerY = floorY - mapOffsetY;
                frame = 28;
                landTimer++;
            }
            if (frame == 28 && landTimer > 3) {
                introFalling = false;
                resetState();
            }
        }
    }

    /**
     * During dash frame 49, draws up to two extra copies 20 and 10 pixels behind: the farther one
     * on one tick in three, the nearer one on two. playerX is put back afterwards.
     */
    private void drawAfterimages() {
        if (frame == 49) {
            if (facingRight) {
                playerX -= 20;
                if (step % 3 == 1) {
                    drawPlayer();
                }
                playerX += 10;
                if (step % 3 <= 1) {
                    drawPlayer();
                }
                playerX += 10;
            } else {
                playerX += 20;
                if (step % 3 == 1) {
                    drawPlayer();
                }
                playerX -= 10;
                if (step % 3 <= 1) {
                    drawPlayer();
                }
                playerX -= 10;
            }
        }
    }

    /**
     * During the dash, a slash is drawn 25 pixels ahead of the player.
     */
    private void drawSpecialSlash() {
        if (frame == 49 && playerState == 6) {
            if (facingRight) {
                canvas.slashSprites.drawFrameFromSet(graphics, 5, playerX + 25, playerY - 48, true);
            } else {
                canvas.slashSprites.drawFrameFromSet(graphics, 5, playerX - 25, playerY - 48, false);
            }
        }
    }

    /**
     * Records where the bullet impact shows; render draws it rising 2 pixels per tick for five
     * frames.
     */
    final void showBulletHit(int x, int y) {
        bulletHitActive = true;
        bulletHitStep = 0;
        bulletHitX = x;
        bulletHitY = y;
    }

    private void drawBulletHit(int x, int y) {
        if (bulletHitStep <= 4) {
            canvas.effectSprites.drawFrame(graphics, bulletHitStep, x + 15, y + 15, true);
        } else {
            bulletHitActive = false;
        }
        bulletHitStep++;
    }

    /**
     * Draws each pickup standing on its map y. Walking into one within 20 pixels sideways, with
     * vertical overlap, collects it: +20 health, capped at maxHealth.
     */
    private void drawPickups() {
        for (int i = 0; i < pickups.length; i++) {
            int x = pickups[i][0] - mapOffsetX;
            int y = pickups[i][1] - mapOffsetY - hpPickupSprite.getHeight();
            if (pickups[i][2] == 1) {
                canvas.drawSprite(hpPickupSprite, x, y, Graphics.TOP | Graphics.LEFT);
            }
            if (pickups[i][2] == 1 && Math.abs(x + 8 - playerX) <= 20 && y <= playerY && y + 16 >= playerY - frameHeight
                    && playerState == 1) {
                pickups[i][2] = 0;
                health += 20;
                if (health > maxHealth) {
                    health = maxHealth;
                }
            }
        }
    }

    /**
     * Enemies update only in the playing state without dialog, but draw in every state that calls
     * this, so they stay visible and frozen behind prompts.
     */
    private void drawReinforcements() {
        if (reinforcements != null) {
            for (int i = 0; i < reinforcements.length; i++) {
                if (reinforcements[i] != null) {
                    if (state == 20 && !dialogActive) {
                        reinforcements[i].update();
                    }
                    reinforcements[i].render(graphics);
                }
            }
        }
    }

    private void drawLiftEnemies() {
        if (liftEnemies != null) {
            for (int i = 0; i < liftEnemies.length; i++) {
                if (liftEnemies[i] != null) {
                    if (state == 20 && !dialogActive) {
                        liftEnemies[i].update();
                    }
                    liftEnemies[i].render(graphics);
                }
            }
        }
    }

    /**
     * Draw order is enemies, reinforcements, boss, afterimages and then the player, so the player
     * ends up on top.
     */
    private void drawActors() {
        if (stage == 2) {
            drawLiftEnemies();
            drawTurrets();
        } else {
            for (int i = 0; i < waveEnemies[wave].length; i++) {
                if (waveEnemies[wave][i] != null) {
                    if (state == 20 && !dialogActive) {
                        waveEnemies[wave][i].update();
                    }
                    waveEnemies[wave][i].render(graphics);
                }
            }
        }
        drawReinforcements();
        if (boss != null) {
            if (state == 20 && !dialogActive) {
                boss.update();
            }
            boss.draw(graphics);
        }
        drawAfterimages();
        drawPlayer();
    }

    private void drawTurrets() {
        for (int i = 0; i < turretPositions.length; i++) {
            if (turrets[i] != null) {
                if (state == 20) {
                    turrets[i].update();
                }
                turrets[i].render(graphics);
            }
        }
    }

    /**
     * Moves the waves on and summons boss-fight reinforcements.
     */
    private void updateWaves() {
        switch (stage) {
            case 0:
                if (isWaveCleared()) {
                    // Stage 0 waves follow the floors. A cleared wave marks its area cleared, and
                    // the next wave is only taken after the player has climbed to a higher area.
                    // In area 3 with the boss alive, a new batch comes every 100 ticks once the
                    // last one is down.
                    if (area == wave) {
                        areaCleared[area] = true;
                    }
                    if (area > wave && wave < 3) {
                        waveEnemies[wave] = null;
                        wave++;
                    }
                    if (area == 3 && step % 100 == 0 && boss.active) {
                        spawnReinforcements();
                        return;
                    }
                }
                break;
            case 1:
                // Stage 1 advances through waves 0 to 6. At wave 6 a batch comes every 80 ticks
                // while the boss is active.
                if (isWaveCleared()) {
                    if (wave < 6) {
                        waveEnemies[wave] = null;
                        wave++;
                    }
                    if (wave == 6 && step % 80 == 0 && boss.active) {
                        spawnReinforcements();
                        return;
                    }
                }
                break;
            case 2:
                if (isWaveCleared()) {
                    spawnLiftWave();
                    return;
                }
                break;
            case 3:
                if (isWaveCleared() && wave < 7) {
                    waveEnemies[wave] = null;
                    wave++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts groups only while the lift moves. The count is raised before the test, so three
     * groups come during the ride and the next clear starts the lift stopping. A group is three
     * enemies near the player: 20 pixels above when moving, 250 above otherwise, plus 0 to 19 at
     * random.
     */
    private void spawnLiftWave() {
        if (liftMoving) {
            liftWaveCount++;
        }
        if (liftWaveCount < 4) {
            enemyCount = 3;
            if (liftEnemies.length != enemyCount) {
                liftEnemies = null;
                liftEnemies = new Enemy[enemyCount];
            }
            for (int n = 0; n < enemyCount; n++) {
                int side = canvas.nextRandom(2);
                int offset = canvas.nextRandom(20);
                int height = liftMoving ? 20 : 250;
                liftEnemies[n] = new Enemy(this, canvas);
                liftEnemies[n].spawn(mapOffsetX + spawnOffsets[side], playerY + mapOffsetY - height + offset, 0);
                liftEnemies[n].startReady();
                liftEnemies[n].addExp = liftEnemyExp;
            }
        } else {
            liftStopping = true;
        }
    }

    /**
     * Called for -5 while dialog text is up. The first press on a page that is still being typed
     * just completes the page.
     */
    private void advanceDialog() {
        if (!dialogPageShown) {
            dialogPageShown = true;
            return;
        }
        // A section ends on its last line's last page, or on that of a line past it that the star
        // key stepped to. A line of n rows has its last page at (n - 1) / 3, so 7 rows end on
        // page 2. Phase 2 then closes the letterbox.
        if (dialogLine >= dialogSections[stage][dialogSection * 2 + 1]
                && (dialogLines[dialogLine].length - 1) / 3 == dialogPage) {
            dialogPhase = 2;
            dialogSection++;
            return;
        }
        dialogPageShown = false;
        // Rows go three to a page: more than 6 rows gives pages 0 to 2, more than 3 gives pages 0
        // and 1, and a shorter line moves straight to the next.
        if (dialogLines[dialogLine].length > 6) {
            if (dialogPage == 0) {
                dialogPage++;
                revealWidth = 0;
                return;
            }
            if (dialogPage == 1) {
                dialogPage++;
                revealWidth = 0;
                return;
            }
            dialogLine++;
            dialogPage = 0;
            revealWidth = 0;
            return;
        }
        if (dialogLines[dialogLine].length > 3) {
            if (dialogPage == 0) {
                dialogPage++;
                revealWidth = 0;
                return;
            }
            dialogLine++;
            dialogPage = 0;
            revealWidth = 0;
            return;
        }
        dialogLine++;
        revealWidth = 0;
        dialogPage = 0;
    }

    /**
     * Back to before the first section.
     */
    private void resetDialog() {
        revealWidth = 0;
        dialogPage = 0;
        dialogPageShown = false;
        dialogActive = false;
        dialogLine = 0;
        dialogSection = 0;
        dialogPhase = 0;
    }

    /**
     * Opens the next section unless the stage has none left. Example: stage 0 has six entries, so
     * dialogSection 3 asks for index 7 and is ignored.
     */
    final void startDialog() {
        if (dialogSection * 2 + 1 > dialogSections[stage].length) {
            return;
        }
        revealWidth = 0;
        dialogPage = 0;
        dialogPageShown = false;
        dialogActive = true;
        letterboxStep = 0;
        dialogLine = dialogSections[stage][dialogSection * 2];
        dialogPhase = 0;
    }

    /**
     * A band of height 10 * letterboxStep centered on the screen with white edges. Phase 0 grows
     * it over 6 ticks and then shows text. Phase 2 shrinks it, then closes the dialog and, if the
     * boss is no longer active, starts the stage clear.
     */
    private void drawLetterbox() {
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight / 2 - 5 * letterboxStep, screenWidth, 10 * letterboxStep);
        graphics.setColor(16777215);
        graphics.drawLine(0, screenHeight / 2 - 5 * letterboxStep, screenWidth, screenHeight / 2 - 5 * letterboxStep);
        graphics.drawLine(0, screenHeight / 2 + 5 * letterboxStep, screenWidth, screenHeight / 2 + 5 * letterboxStep);
        if (dialogPhase == 0) {
            if (letterboxStep < 6) {
                letterboxStep++;
                return;
            }
            dialogPhase = 1;
            return;
        }
        if (dialogPhase == 2) {
            if (letterboxStep > 0) {
                letterboxStep--;
                return;
            }
            dialogActive = false;
            if (boss != null && !boss.active) {
                stageClearing = true;
            }
        }
    }

    /**
     * Adds up the widths of the current page's rows and raises revealWidth by textRevealSpeed per
     * tick until it covers them; then the page is drawn in full.
     */
    private void drawDialog() {
        drawLetterbox();
        if (dialogPhase == 1) {
            if (dialogPage == 0) {
                pageTextWidth = 0;
                int length = dialogLines[dialogLine].length;
                if (dialogLines[dialogLine].length > 3) {
                    length = 3;
                }
                for (int i = 0; i < length; i++) {
                    pageTextWidth += canvas.smallFont.stringWidth(dialogLines[dialogLine][i]);
                }
            } else if (dialogPage == 1) {
                pageTextWidth = 0;
                int length = dialogLines[dialogLine].length;
                if (dialogLines[dialogLine].length > 6) {
                    length = 6;
                }
                for (int i = 3; i < length; i++) {
                    pageTextWidth += canvas.smallFont.stringWidth(dialogLines[dialogLine][i]);
                }
            } else if (dialogPage == 2) {
                pageTextWidth = 0;
                for (int i = 6; i < dialogLines[dialogLine].length; i++) {
                    pageTextWidth += canvas.smallFont.stringWidth(dialogLines[dialogLine][i]);
                }
            }
            if (revealWidth < pageTextWidth) {
                revealWidth += textRevealSpeed;
            } else {
                dialogPageShown = true;
            }
            graphics.setColor(16777215);
            graphics.setFont(canvas.smallFont);
            if (dialogPageShown) {
                if (dialogPage == 0) {
                    int length = dialogLines[dialogLine].length;
                    if (dialogLines[dialogLine].length > 3) {
                        length = 3;
                    }
                    for (int i = 0; i < length; i++) {
                        graphics.drawString(dialogLines[dialogLine][i], 15, dialogTextY + i * 18, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (dialogPage == 1) {
                    int length = dialogLines[dialogLine].length;
                    if (dialogLines[dialogLine].length > 6) {
                        length = 6;
                    }
                    for (int i = 3; i < length; i++) {
                        graphics.drawString(dialogLines[dialogLine][i], 15, dialogTextY + (i - 3) * 18, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (dialogPage == 2) {
                    for (int i = 6; i < dialogLines[dialogLine].length; i++) {
                        graphics.drawString(dialogLines[dialogLine][i], 15, dialogTextY + (i - 6) * 18, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // typewriter effect: each line is clipped to the part of the reveal width left after the lines above it
                if (dialogPage == 0) {
                    int length = dialogLines[dialogLine].length;
                    if (dialogLines[dialogLine].length > 3) {
                        length = 3;
                    }
                    for (int i = 0; i < length; i++) {
                        int visible;
                        if (i == 0) {
                            visible = revealWidth;
                        } else if (i == 1) {
                            visible = revealWidth - canvas.smallFont.stringWidth(dialogLines[dialogLine][0]);
                        } else {
                            visible = revealWidth - canvas.smallFont.stringWidth(dialogLines[dialogLine][0] + dialogLines[dialogLine][1]);
                        }
                        int clipWidth = visible;
                        if (visible < 0) {
                            clipWidth = 0;
                        }
                        graphics.setClip(15, dialogTextY + i * 18, clipWidth, 18);
                        graphics.drawString(dialogLines[dialogLine][i], 15, dialogTextY + i * 18, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (dialogPage == 1) {
                    int length = dialogLines[dialogLine].length;
                    if (dialogLines[dialogLine].length > 6) {
                        length = 6;
                    }
                    for (int i = 3; i < length; i++) {
                        int visible;
                        if (i == 3) {
                            visible = revealWidth;
                        } else if (i == 4) {
                            visible = revealWidth - canvas.smallFont.stringWidth(dialogLines[dialogLine][3]);
                        } else {
                            visible = revealWidth - canvas.smallFont.stringWidth(dialogLines[dialogLine][3] + dialogLines[dialogLine][4]);
                        }
                        int clipWidth = visible;
                        if (visible < 0) {
                            clipWidth = 0;
                        }
                        graphics.setClip(15, dialogTextY + (i - 3) * 18, clipWidth, 18);
                        graphics.drawString(dialogLines[dialogLine][i], 15, dialogTextY + (i - 3) * 18, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (dialogPage == 2) {
                    for (int i = 6; i < dialogLines[dialogLine].length; i++) {
                        int visible;
                        if (i == 6) {
                            visible = revealWidth;
                        } else if (i == 7) {
                            visible = revealWidth - canvas.smallFont.stringWidth(dialogLines[dialogLine][6]);
                        } else {
                            visible = revealWidth - canvas.smallFont.stringWidth(dialogLines[dialogLine][6] + dialogLines[dialogLine][7]);
                        }
                        int clipWidth = visible;
                        if (visible < 0) {
                            clipWidth = 0;
                        }
                        graphics.setClip(15, dialogTextY + (i - 6) * 18, clipWidth, 18);
                        graphics.drawString(dialogLines[dialogLine][i], 15, dialogTextY + (i - 6) * 18, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Starts a stage's second dialog section at a set place: in stage 0 in area 2 past camera x
     * 340, and in stage 1 past camera x 2136.
     */
    private void checkDialogTriggers() {
        switch (stage) {
            case 0:
                if (area == 2 && mapOffsetX > 340 && dialogSection == 1 && !dialogActive) {
                    startDialog();
                }
                break;
            case 1:
                if (mapOffsetX > 2136 && dialogSection == 1 && !dialogActive) {
                    startDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Crosses swing 20 pixels either way at 2 pixels per tick. A touch hurts the player facing the
     * cross, so knockback, which moves backward, pushes them away from it.
     */
    private void drawCrosses() {
        if (crossMovingForward) {
            crossOffset += 2;
            if (crossOffset > 20) {
                crossMovingForward = false;
            }
        } else {
            crossOffset -= 2;
            if (crossOffset < -20) {
                crossMovingForward = true;
            }
        }
        for (int i = 0; i < crossPositions.length; i++) {
            int x;
            int y;
            Image image = step % 2 == 0 ? crossImageA : crossImageB;
            if (crossPositions[i][2] == 0) {
                x = crossPositions[i][0] - mapOffsetX + crossOffset;
                y = crossPositions[i][1];
                drawImageAt(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                x = crossPositions[i][0] - mapOffsetX;
                y = crossPositions[i][1] + crossOffset;
                drawImageAt(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Math.abs(x - playerX) <= 20 && playerY - frameHeight <= y + 10 && playerY >= y - 10 && playerState != 6
                    && playerState != 4 && playerState != 21) {
                if (playerX > x) {
                    if (blocking) {
                        hurtWhileGuarding(false);
                    } else {
                        hurt(false);
                    }
                } else if (blocking) {
                    hurtWhileGuarding(true);
                } else {
                    hurt(true);
                }
                showHitSpark(playerX, y);
            }
        }
    }

    /**
     * One tick. In the playing state, input and the player update come before drawing so the frame
     * shows the new positions; the map is drawn first and the HUD, boss bar and dialog last, on
     * top. Other states draw prompts, some of them over a frozen scene.
     */
    public final void render() {
        step++;
        switch (state) {
            case 20:
                // The intro fall replaces player updates, since updatePlayer returns at once while
                // introFalling is set.
                if (introFalling) {
                    updateIntroFall();
                }
                checkDialogTriggers();
                if (!dialogActive) {
                    // Held keys are ignored while dialog is up.
                    handleHeldKeys();
                }
                updatePlayer();
                drawLevel(stage);
                drawPickups();
                // Waves advance before the actors are drawn, so a new wave appears on the same
                // tick.
                updateWaves();
                drawActors();
                if (bulletHitActive) {
                    drawBulletHit(bulletHitX, bulletHitY - bulletHitStep * 2);
                }
                drawSpecialSlash();
                updateRage();
                if (slashVisible) {
                    drawSlash();
                }
                if (waveShotActive) {
                    updateWaveShot();
                }
                drawOverlayMap();
                if (trainScrolling) {
                    updateTrainScroll();
                }
                if (explosionActive) {
                    updateExplosion();
                }
                drawGoSign();
                if (fadeActive) {
                    drawFade();
                }
                drawHud();
                if (boss != null) {
                    drawBossBar();
                }
                if (dialogActive) {
                    drawDialog();
                }
                if (stageClearing && stage < 3) {
                    drawStageClear();
                }
                break;
            case 21:
                drawPauseMenu();
                break;
            case 23:
                drawLevel(stage);
                drawActors();
                drawHud();
                drawBossBar();
                break;
            case 24:
                drawLevel(stage);
                drawActors();
                drawHud();
                if (state != 21) {
                    drawRetryPrompt();
                }
                break;
            case 25:
                drawLevel(stage);
                drawActors();
                drawHud();
                drawBossBar();
                drawEnding();
                break;
            case 26:
                drawChargePrompt();
                break;
            case 27:
                drawSendingScreen();
                break;
            case 28:
                drawSendFailed();
                break;
            default:
                break;
        }
    }

    /**
     * Prompt text for reviving or unlocking, with labels in the bottom corners. -6 sends the
     * charge and -7 quits.
     */
    private void drawChargePrompt() {
        graphics.setFont(canvas.smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        if (chargeType == 0) {
            for (int i = 0; i < reviveTexts.length; i++) {
                graphics.drawString(reviveTexts[i], centerX, 40 + i * 20, 17);
            }
        } else {
            for (int i = 0; i < unlockTexts.length; i++) {
                graphics.drawString(unlockTexts[i], centerX, 60 + i * 20, 17);
            }
        }
        if ("Motorola".equals("Motorola")) {
            graphics.drawString("\u5426", 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
            graphics.drawString("\u662f", screenWidth - canvas.smallFont.stringWidth("\u662f") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
            return;
        }
        if ("Motorola".equals("Nokia") || "Motorola".equals("SonyErisson")) {
            graphics.drawString("\u662f", 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
            graphics.drawString("\u5426", screenWidth - canvas.smallFont.stringWidth("\u5426") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 20);
        }
    }

    /**
     * Boss explosion. The screen jolts 2 pixels on alternate ticks, and four bursts around the
     * boss start at ticks 0, 3, 5 and 8. At tick 20 the ending text is wrapped and state 25 shows
     * the ending.
     */
    private void updateExplosion() {
        if (explosionStep % 2 == 0) {
            mapOffsetY = 2;
            playerY = 170;
        } else {
            mapOffsetY = 0;
            playerY = 172;
        }
        if (explosionStep < 11) {
            canvas.effectSprites.drawFrame(graphics, explosionStep + 37, boss.posX - 25, boss.posY - 50, true);
            canvas.effectSprites.drawFrame(graphics, explosionStep + 37, boss.posX - 25, boss.posY - 10, true);
        }
        if (explosionStep >= 3 && explosionStep < 14) {
            canvas.effectSprites.drawFrame(graphics, explosionStep + 34, boss.posX - 55, boss.posY - 80, true);
        }
        if (explosionStep >= 5 && explosionStep < 16) {
            canvas.effectSprites.drawFrame(graphics, explosionStep + 32, boss.posX + 45, boss.posY - 70, true);
        }
        if (explosionStep >= 8 && explosionStep < 19) {
            canvas.effectSprites.drawFrame(graphics, explosionStep + 29, boss.posX + 65, boss.posY - 90, true);
        }
        if (explosionStep == 20) {
            try {
                endingLines = canvas.wrapText(endingText, 120);
                endingText = null;
            } catch (Exception ex) {
            }
            fadeStep = 0;
            revealWidth = 0;
            explosionActive = false;
            state = 25;
        }
        explosionStep++;
    }

    /**
     * Five flashes in a 6 by 4 tile block at map x 2184. Columns 0 to 2 use the first image and
     * columns 3 to 5 the second.
     */
    private void drawFlashes() {
        int x = 2184 - mapOffsetX;
        int y = flashOffsetY + 24 - mapOffsetY;
        if (step % 4 == 0) {
            for (int i = 0; i < 5; i++) {
                flashColumns[i] = canvas.nextRandom(6);
                flashRows[i] = canvas.nextRandom(4);
            }
        }
        for (int i = 0; i < 5; i++) {
            Image image = flashColumns[i] < 3 ? flashImageA : flashImageB;
            drawImageAt(image, x + flashColumns[i] * 24, y + flashRows[i] * 24, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two halves of the clear sign slide in 10 pixels per tick, up to 80. A recovering player is
     * made to get up first. Once the player is not recovering, getting up or in knockback, the
     * unlock prompt appears if SaveManager.getUnlockedStage() is below stage; otherwise the next
     * stage loads.
     */
    private void drawStageClear() {
        graphics.setFont(canvas.smallFont);
        if (playerState == 7) {
            startGetUp();
        }
        passSlide += 10;
        if (passSlide > 80) {
            passSlide = 80;
            if (playerState != 7 && playerState != 8 && playerState != 4) {
                if (stage < 3 && SaveManager.getUnlockedStage() < stage) {
                    state = 26;
                    chargeType = 1;
                } else {
                    nextStage();
                }
            }
        }
        canvas.drawSpriteClip(passSprite, -24 + passSlide, (screenHeight - gameOverSprite.getHeight()) / 2, 24, 24, 0, 0);
        canvas.drawSpriteClip(passSprite, screenWidth - passSlide, (screenHeight - gameOverSprite.getHeight()) / 2, 24, 24, 24, 0);
    }

    /**
     * Stage 3 has no next stage.
     */
    private void nextStage() {
        if (stage < 3) {
            state = 100;
            stage++;
            goToStage(stage);
        }
    }

    /**
     * Retry prompt over the frozen scene, with labels in the bottom corners.
     */
    private void drawRetryPrompt() {
        graphics.setFont(canvas.smallFont);
        canvas.drawOutlinedText("\u518d\u73a9\u4e00\u6b21?", screenWidth / 2, screenHeight / 2, 16777215, 255, 255, Graphics.TOP | Graphics.HCENTER);
        if ("Motorola".equals("Motorola")) {
            canvas.drawOutlinedText("\u5426", 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
            canvas.drawOutlinedText("\u662f", screenWidth - canvas.smallFont.stringWidth("\u662f") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if ("Motorola".equals("Nokia") || "Motorola".equals("SonyErisson")) {
            canvas.drawOutlinedText("\u662f", 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
            canvas.drawOutlinedText("\u5426", screenWidth - canvas.smallFont.stringWidth("\u5426") - 2, screenHeight - canvas.smallFont.getHeight() - 2, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawEnding() {
        graphics.setColor(0);
        graphics.setFont(canvas.smallFont);
        if (10 * fadeStep < screenHeight / 2) {
            graphics.fillRect(0, 0, screenWidth, 10 * fadeStep);
            graphics.fillRect(0, screenHeight - 10 * fadeStep, screenWidth, 10 * fadeStep);
            fadeStep++;
        } else {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            for (int i = 0; i < endingLines.length; i++) {
                graphics.setClip(20, 20 + 16 * i, revealWidth - 120 * i, 12);
                graphics.drawString(endingLines[i], 20, 20 + 16 * i, Graphics.TOP | Graphics.LEFT);
            }
            if (revealWidth < endingLines.length * 120) {
                revealWidth += 10;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(canvas.smallFont);
        if ("Motorola".equals("Motorola")) {
            graphics.drawString("\u9000\u51fa", 2, screenHeight - canvas.smallFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if ("Motorola".equals("Nokia") || "Motorola".equals("SonyErisson")) {
            graphics.drawString("\u9000\u51fa", screenWidth - canvas.smallFont.stringWidth("\u9000\u51fa") - 2, screenHeight - canvas.smallFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Blinks in 4-tick halves and hides after 40 ticks.
     */
    private void drawGoSign() {
        if (showGoSign) {
            goSignTimer++;
            if (goSignTimer / 4 % 2 == 0) {
                drawImageAt(gogogoImage, screenWidth - 45, 50, Graphics.TOP | Graphics.LEFT);
            }
            if (goSignTimer > 40) {
                showGoSign = false;
            }
        }
    }

    /**
     * Bars sit at the bottom in stages 0 and 3 and at the top otherwise. The health fill width is
     * the sprite width times health / maxHealth, so 40 of 80 fills half; the power fill is rage
     * pixels wide.
     */
    private void drawHud() {
        int y = 0;
        if (stage == 0 || stage == 3) {
            y = screenHeight - 24;
        }
        if (health < 0) {
            health = 0;
        }
        canvas.drawSpriteClip(healthBarBack, 0, y, healthBarBack.getWidth(), healthBarBack.getHeight(), 0, 0);
        canvas.drawSpriteClip(healthBarFill, 40, y + 3, healthBarFill.getWidth() * health / maxHealth, healthBarFill.getHeight(), 0, 0);
        if (displayedRage > rage) {
            displayedRage -= 8;
            if (displayedRage < rage) {
                displayedRage = rage;
            }
            canvas.drawSpriteClip(powerBarFill, 38, y + 14, displayedRage, powerBarFill.getHeight(), 0, 0);
        } else {
            canvas.drawSpriteClip(powerBarFill, 38, y + 14, rage, powerBarFill.getHeight(), 0, 0);
        }
    }

    /**
     * The meter fills more slowly as it grows: 1 per 5 ticks below 45, 1 per 6 below 90, and 1 per
     * 7 above, capped at 128. Dialog pauses the gain, but rageTicks still counts.
     */
    private void updateRage() {
        if (rage < 45) {
            if (rageTicks % 5 == 4 && !dialogActive) {
                rage++;
            }
        } else if (rage < 90) {
            if (rageTicks % 6 == 5 && !dialogActive) {
                rage++;
            }
        } else {
            if (rageTicks % 7 == 6 && !dialogActive) {
                rage++;
            }
            if (rage >= 128) {
                rage = 128;
            }
        }
        rageTicks++;
    }

    private void drawBossBar() {
        // The bar appears once the player is within 100 of the boss (unless the boss is in
        // ST_WALK) and then stays.
        if (boss.distX < 100 && boss.state != Actor.ST_WALK) {
            bossBarVisible = true;
        }
        if (bossBarVisible) {
            int y = 0;
            // Stages 1 and 2 draw the bar at the bottom of the screen.
            if (stage == 1 || stage == 2) {
                y = screenHeight - 9;
            }
            canvas.drawSpriteClip(bossBarBack, 50, y, bossBarBack.getWidth(), bossBarBack.getHeight(), 0, 0);
            // Fill animation: maxHealth / 20 per tick, about 20 ticks in all. Afterwards the bar
            // follows boss health, clamped at 0.
            if (bossBarFilling) {
                if (state != 21) {
                    bossBarValue += boss.maxHealth / 20;
                }
                if (bossBarValue > boss.maxHealth) {
                    bossBarValue = boss.maxHealth;
                    bossBarFilling = false;
                }
                canvas.drawSpriteClip(bossBarFill, 70, y + 2, bossBarValue * bossBarFill.getWidth() / boss.maxHealth, bossBarFill.getHeight(), 0, 0);
            } else {
                if (boss.health < 0) {
                    boss.health = 0;
                }
                canvas.drawSpriteClip(bossBarFill, 70, y + 2, bossBarFill.getWidth() * boss.health / boss.maxHealth, bossBarFill.getHeight(), 0, 0);
            }
        }
    }
}
