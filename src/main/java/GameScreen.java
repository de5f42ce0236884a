/*
 * Runs a ball-and-paddle brick game for MIDP: the host calls update(frame) once per frame to
 * advance a state machine keyed by currentState, and renderScreen(g) to draw that state. Key
 * setters and handleCommand only raise flags, which update reads and resetFlags clears at the end
 * of the frame. State 0 loads resources one stage per frame; play (tick) moves the paddle,
 * bullets, balls through moveBodies and falling bonuses, while hitTile and updateCells keep the 15
 * × 30 grid and its layer images in step. Positions use 10-bit fixed point, scaled per frame by
 * setFrameInterval. setState takes effect at the next update.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Much of the state is static, including screen metrics, per-frame rates, input flags, commands
 * and the string table, so every instance reads and overwrites the same copies; the constructor
 * also replaces the static random generator and the static timer.
 */
public final class GameScreen {
    /**
     * Angles are in fixed point degrees. minAngle is 15360 (15.0), and maxAngle is 180 - 15 = 165
     * degrees, which is 168960. maxAngle reads minAngle, so minAngle must be declared first.
     */
    private static final int minAngle = toFixed(15), maxAngle = (toFixed(180) - minAngle);
    /**
     * Four values picked on the setup screen, indexed like setupDefaults: when a run starts there,
     * index 0 becomes ballStock, 1 widens the paddle by quarter cells, 2 becomes shots and 3 the
     * first level. Static, and stored in the SETUP record store.
     */
    private static int[] setupValues = new int[4];
    /**
     * Base ball speed of six cells per second in fixed point (6144); setFrameInterval multiplies
     * it by cellWidth and divides by the frame rate to get ballSpeed per frame.
     */
    private static final int ballSpeedPerSecond = toFixed(12) / 2;
    /**
     * Thirteen cells per second, turned into maxBallSpeed by setFrameInterval; speedUpBody resets
     * any body that would go faster to that speed along its heading.
     */
    private static final int maxBallSpeedPerSecond = toFixed(13);
    /**
     * About a tenth of a cell per second (102 in fixed point), scaled to bounceSpeedUp, the speed
     * each collision adds to a body.
     */
    private static final int bounceSpeedUpPerSecond = toFixed(1) / 10;
    /**
     * Steering turn rate of 90 degrees per second, scaled to spinSpeed per frame and then by the
     * garage spin factor in startLevel.
     */
    private static final int spinPerSecond = toFixed(90);
    /**
     * Paddle acceleration in cells per second squared; setFrameInterval divides by the square of
     * the frame rate, and maxPaddleSpeed is derived from it as two seconds of acceleration.
     */
    private static final int paddleAccelPerSecond = toFixed(25);
    private static final int paddleFrictionPerSecond = toFixed(12);
    /**
     * One cell height per second, the rate at which the paddle glides up toward paddleTargetY.
     */
    private static final int paddleRisePerSecond = toFixed(1);
    /**
     * The state left by the last applied transition; a setState(-1) request returns to it when
     * update applies the change.
     */
    private int prevState = 0;
    private static final int[] setupDefaults = {3, 0, 1, 1};
    /**
     * Four slots, the same count as setupDefaults, setupMinimums and maxUpgradeLevels.
     */
    private int[] upgradeLevels = new int[4];
    /**
     * Upper limits for upgradeLevels, one per upgrade; the shop stops offering an upgrade at its
     * limit, and addStatProgress and loadUpgrades clamp to it.
     */
    private static final int[] maxUpgradeLevels = {399, 16, 63, 211};
    /**
     * Lowest value each setup row may take; the highest is this minimum plus the matching
     * upgradeLevels entry, so unlocking levels widens the setup ranges.
     */
    private static final int[] setupMinimums = {3, 0, 1, 1};
    /**
     * Cell height as a fraction of cell width, 716 of 1024; initGame multiplies cellWidth by it
     * and shifts back.
     */
    private static final int cellAspect = toFixed(7) / 10;
    private static int divisor;
    /**
     * Per-frame paddle speed limit in 1/1024 pixels: two seconds of paddleAccel from
     * setFrameInterval, then scaled in place by the garage factor in startLevel.
     */
    private static int maxPaddleSpeed;
    /**
     * Number of layer strips needed to cover boardHeight when each is layerHeight tall; the last
     * strip may reach past the board.
     */
    private static int layerCount;
    /**
     * Frames a type 8 cell waits before regaining one point of health, derived from regrowSeconds;
     * 100 frames at 50 frames per second.
     */
    private static int regrowTicks;
    private static int spinSpeed;
    private static int maxBallSpeed;
    private static int ballSpeedCap;
    private static int bounceSpeedUp;
    /**
     * Default paddle width of three cells, and the largest of seven; initGame turns both into
     * pixels.
     */
    private static final int paddleCells = toFixed(3);
    private static final int maxPaddleCells = toFixed(7);
    private static int paddleRiseStep;
    /**
     * Two seconds, the regrow interval of type 8 cells before setFrameInterval converts it into
     * regrowTicks.
     */
    private static final int regrowSeconds = toFixed(2);
    /**
     * A third of a second (341 in fixed point) for the five-step hit animation; at 50 frames per
     * second this gives hitAnimStep 3 and hitAnimFrames 15.
     */
    private static int hitAnimSeconds = toFixed(1) / 3;
    /**
     * Cells destroyed in the current level, per kind; startLevel zeroes it and addBrickStock adds
     * it into the lifetime brickStock.
     */
    private int[] bricksBroken = new int[9];
    /**
     * Only the length is read, giving kindCount, the number of bonus kinds and of columns in the
     * bonus sheet.
     */
    private static final int[] indexTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Chance of each bonus kind out of 100: the weights sum to 100, so the constructor's dropTable
     * gets exactly one slot per weight point, and kind 0 comes from a quarter of the rolls.
     */
    private static final int[] dropWeights = new int[]{25, 25, 21, 8, 7, 4, 4, 3, 3};
    // score awarded for each kind of falling bonus
    private static final int[] bonusPoints = new int[]{200, 200, 10, 10, 10, 500, 500, 500, 300};
    /**
     * Colour of each bonus kind, used for its tile in the bonus sheet and for the message text
     * after a catch.
     */
    private static final int[] bonusColors = new int[]{16711680, 0, 255, 34816, 16777215, 10066329, 2293504, 16755200, 16711935};
    /**
     * Falling bonuses live in four parallel arrays of 30 slots created by createBonusSheet;
     * positions and speeds are fixed point and only the first bonusCount slots are live.
     */
    private int[] bonusKind;
    private int bonusCount;
    private int[] bonusX;
    private int[] bonusY;
    private int[] bonusSpeed;
    /**
     * One column per bonus kind and two rows; paintScene shows the lower row on odd frames, so
     * items flash as they fall.
     */
    private static Image bonusSheet;
    private int bonusWidth;
    private int bonusHeight;
    private int kindCount = GameScreen.indexTable.length;
    /**
     * 100 kind numbers, each repeated as often as its dropWeights entry, so one uniform roll from
     * 0 to 99 picks a kind with the given weights.
     */
    private int[] dropTable;
    /**
     * Threshold per cell kind for spawning a bonus: the roll passes when it is at most this value,
     * so a threshold of 20 lets 21 of the 100 possible rolls through.
     */
    private static final int[] dropChance = new int[]{0, 20, 30, 40, 50, 0, 100, 80, 60};
    private long score;
    /**
     * Points added by onCellDestroyed per cell kind; kinds 0 and 5 give nothing.
     */
    private static final int[] brickPoints = new int[]{0, 100, 300, 1000, 2000, 0, 5000, 10000, 4000};
    /**
     * Starting health per cell kind. Kind 5 starts at 255, but hitTile returns before reducing it;
     * kind 8 regrows toward its value in updateCells.
     */
    private static final int[] brickStrength = new int[]{0, 1, 2, 4, 8, 255, 1, 12, 6};
    /**
     * Five palettes indexed by cell kind, from brightest to darkest; tileColor picks one by
     * variant 0 to 4 and drawTile uses them for the top, face, centre, bottom and side of a block.
     */
    private static final int[] brightColors = new int[]{0, 16759739, 13434811, 12303359, 12320767, 16777147, 0, 0, 16759807};
    private static final int[] mediumColors = new int[]{0, 16737894, 13434726, 6711039, 6750207, 16777028, 0, 0, 16738047};
    private static final int[] basicColors = new int[]{0, 16711680, 65280, 255, 65535, 16776960, 65280, 0, 16711935};
    private static final int[] darkColors = new int[]{0, 13369344, 52224, 204, 52428, 13421568, 65280, 0, 13369548};
    private static final int[] darkestColors = new int[]{0, 8912896, 34816, 136, 34952, 8947712, 65280, 0, 8913032};
    /**
     * Frames per animation column of a hit; hitAnimFrames is five of these, one per column of a
     * tile sheet.
     */
    private static int hitAnimStep;
    private static int hitAnimFrames;
    /**
     * Cell size in fixed point and in pixels; cellWidth is a thirteenth of the screen width and
     * cellHeight about 0.7 of that.
     */
    private static int cellWidthFp;
    private static int cellHeightFp;
    private static int cellWidth;
    private static int cellHeight;
    private static int ballWidthFp;
    private static int ballWidth;
    /**
     * Half a cell in each direction; used as the drop-shadow offset of cells and boxes and as the
     * number of bevel steps.
     */
    private static int borderHeight;
    private static int borderWidth;
    /**
     * -1 until the constructor reads the size from the timer.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    private static int centerX = -1;
    private static int centerY = -1;
    /**
     * Start and end character offsets of each entry of the packed string table, filled in the
     * first loading stage.
     */
    private static int[] stringStarts;
    private static int[] stringEnds;
    /**
     * Null until the first loading stage; paintLoadingScreen shows only the blank background until
     * it is set.
     */
    private static String strings = null;
    private static int ballHeightFp;
    private static int halfBallWidthFp;
    private static int boardWidthFp;
    private static int boardHeightFp;
    private static int boardCenterXFp;
    private static int ballHeight;
    private static int halfBallWidth;
    private static int halfBallHeight;
    private static int boardWidth;
    private static int boardHeight;
    // positions are fixed-point values with 10 fractional bits
    private int paddleX = 0;
    /**
     * Top edge of the paddle; it moves up toward paddleTargetY as the paddle climbs.
     */
    private int paddleY = 0;
    /**
     * Paddle size in pixels and in fixed point, kept in step by setPaddleWidth; paddleHeight is
     * fixed by initGame.
     */
    private int paddleWidth;
    private int paddleWidthFp;
    private int halfPaddleWidth;
    private int halfPaddleWidthFp;
    private int paddleHeight;
    private int paddleHeightFp;
    // bodies (balls in play): positions, moves, held flags and paddle offsets
    private int bodyCount;
    /**
     * Balls left for the rest of the run; each shot takes one and each volley is built from it.
     */
    private int ballStock;
    /**
     * Balls waiting on the paddle for the next volley; firing turns them into bodies and sets this
     * back to 0.
     */
    private int ballsReady;
    /**
     * Body positions are the top-left corner of the ball in fixed point.
     */
    private int[] bodyX;
    private int[] bodyY;
    /**
     * Velocity per frame in fixed point; a negative dirY moves the body up the screen.
     */
    private int[] dirX;
    private int[] dirY;
    /**
     * The part of this frame's move still to be spent; moveBodies consumes it through collisions
     * and reloads it from dirX and dirY at the end of the frame.
     */
    private int[] restX;
    private int[] restY;
    /**
     * Steering after a paddle contact: pendingTurn is the turn per frame, pendingRemain the turn
     * still to apply, pendingAngle the heading reached so far and turnSpeed the speed used to
     * rebuild the vector.
     */
    private int[] pendingTurn;
    private int[] turnSpeed;
    private int[] pendingRemain;
    private int[] pendingAngle;
    /**
     * Collisions since the last paddle contact or hit on a non-wall cell; more than 200 removes
     * the body and refunds it to stock.
     */
    private int[] bounceCount;
    private boolean[] heldOnPaddle;
    private int[] paddleOffset;
    /**
     * Cells destroyed since the last paddle contact, feeding bestChain.
     */
    private int[] chainLength;
    private int[] comboLength;
    /**
     * Set by any non-wall cell hit and cleared at each paddle contact; decides whether that
     * contact extends comboLength or resets it.
     */
    private boolean[] hitSincePaddle;
    /**
     * Cell kind per [row][column]: -1 empty, -2 destroyed and flashing, 0 about to be cleared, a
     * positive value a block kind.
     */
    private int[][] cellKind;
    /**
     * Remaining health of a cell; it also selects the bevel row of the tile sheet through
     * tileIndexMap.
     */
    private int[][] cellHealth;
    /**
     * False marks a hidden cell: updateCells draws it as background, and it is not counted in
     * breakableCount until a hit reveals it.
     */
    private boolean[][] cellSolid;
    /**
     * Index of the cell's entry in the active queue, or -1 when it has none, so a cell is queued
     * at most once.
     */
    private int[][] cellEffect;
    /**
     * Off-screen strips of the board, each screen-wide and layerHeight tall; updateCells draws
     * changed cells into them and paintScene copies the visible ones to the screen.
     */
    private Image[] layerImages;
    private Graphics[] layerGraphics;
    private Image paddleImage;
    /**
     * Pixel boundaries of columns and rows, one more than the cell count, so cellLeft[col + 1] is
     * a cell's right edge.
     */
    private int[] cellLeft;
    private int[] cellTop;
    private int[] cellLeftFp;
    private int[] cellTopFp;
    /**
     * Width of string 3, measured when loading finishes and used as spacing in every text layout.
     */
    private static int gapWidth;
    private int menuIndex;
    /**
     * String ids of the seven title-menu entries in menuIndex order; enterTitleScreen swaps the
     * first id depending on whether a saved run exists.
     */
    private static int[] menuItems = new int[]{91, 22, 21, 93, 94, 15, 92};
    /**
     * Frame rate and frame interval in microseconds, both last set by setFrameInterval.
     */
    private static long framesPerSecond = 0L;
    private static long frameMicros = 10000L;
    /**
     * The ready box grows by (1024 / 9) << 1 = 226 per frame, so it opens fully in five frames.
     */
    private static int speedDivisor = 9;
    /**
     * currentState is the state update runs; setState stores nextState and raises
     * stateChangePending, which update applies before running the state.
     */
    private int currentState;
    private int nextState;
    private boolean stateChangePending;
    /**
     * Host that supplies screen size, timing and soft keys; static, so static helpers such as
     * setFrameInterval and quitGame can reach it.
     */
    private static GameTimer gameTimer;
    // the host's frame number
    private int frameIndex;
    /**
     * Commands currently installed on the host, kept so setCommands can remove them and skip
     * reinstalling an unchanged pair.
     */
    private Command leftCommand;
    private Command rightCommand;
    private static Command cmdBack;
    private static Command cmdSave;
    private static Command cmdRetry;
    private static Command cmdQuit;
    private static Command cmdPowerUp;
    private static Command cmdHelp;
    private static Command cmdTest;
    private static Command cmdDetails;
    private static Command cmdRewards;
    private static Command cmdTotals;
    private static Command cmdPause;
    private static Command cmdCancel;
    private static Command cmdYes;
    private static Command cmdMenuSoundOn;
    private static Command cmdMenuSoundOff;
    private static Command cmdSoundOn;
    private static Command cmdSoundOff;
    /**
     * Frames since the level started; frame 1 opens the ready box, and the count times the level
     * for the statistics.
     */
    private int levelFrames;
    /**
     * Milliseconds per frame, at least 10; also used directly as a frame count for message and
     * scroll pauses.
     */
    private static int frameMillis = 10;
    /**
     * Drive the pulsing colours in update: the shade rises by brightnessStep per frame for
     * halfPeriod frames and falls back over the rest of cycleLength.
     */
    private static int halfPeriod = 8;
    private static int cycleLength = 16;
    private static int brightnessStep = 32;
    /**
     * Per-frame ball speed in 1/1024 pixels; this starting value holds only until setFrameInterval
     * runs.
     */
    private static int ballSpeed = toFixed(2);
    private static final int bonusGravityPerSecond = toFixed(10);
    private static int bonusGravity;
    /**
     * Placed cells of any kind but 5 not yet destroyed; a count of 0 at level end means every cell
     * was cleared.
     */
    private int blockCount;
    /**
     * Visible cells of kinds 1 to 4 not yet destroyed; the level ends when it reaches 0.
     */
    private int breakableCount;
    /**
     * Paddle top at the start of the level, the reference for distanceUnits.
     */
    private int startPaddleY;
    /**
     * Set once loading completes; update state 0 then moves on to the title.
     */
    public boolean running;
    /**
     * Percentage shown on the loading screen, set by each loading stage.
     */
    private int loadProgress;
    /**
     * True when the load that just finished completed stat 1, so the awards screen is shown before
     * the title.
     */
    private boolean launchAwarded;
    private boolean levelsLoaded;
    /**
     * Level data from the resource file: levelRows holds each level's stored row count plus one
     * and levelOffsets its first stored row.
     */
    private int levelCount;
    private byte[] levelRows;
    private int[] levelOffsets;
    /**
     * Decoded cells of all levels, 13 per stored row: tileTypes holds the kind and tileFlags
     * whether the cell is shown from the start.
     */
    private byte[] tileTypes;
    private boolean[] tileFlags;
    /**
     * Stream left open by openLevelData for readLevelChunk; closed and cleared once every level is
     * read.
     */
    private DataInputStream levelStream;
    private int levelsRead;
    /**
     * Frames left in the splash state 1 before it moves on, unless fire is pressed first.
     */
    private int splashTimer;
    /**
     * Indices of bodies still moving during the current pass of moveBodies.
     */
    private int[] activeIndices;
    /**
     * Result of the paddle-contact test for the body being moved, copied into the body arrays only
     * when the paddle is the earliest contact.
     */
    private int candTime;
    private int candDirX;
    private int candDirY;
    private int candRestX;
    private int candRestY;
    private int candX;
    private int candY;
    private int candOffset;
    private int candTurn;
    private int candRemain;
    private int candAngle;
    private int candSpeed;
    private static Random random;
    /**
     * Frames a bonus message stays in the status bar; tick counts it down and at 0 redraws the
     * score, while values below 0 never reach 0 again and mean no message.
     */
    private int messageTimer;
    private int messageId;
    private int messageColor;
    /**
     * Size of bufferImage, one text row high and the screen width.
     */
    private int bufferHeight;
    private int bufferWidth;
    /**
     * Queue of cells awaiting redraw or animation, at most one entry per cell, so 450 slots cover
     * the grid. activeDelay counts the animation down and activeTimer the regrow wait, with -1 for
     * none.
     */
    private int[] activeCol;
    private int[] activeRow;
    private int[] activeDelay;
    private int[] activeTimer;
    private int activeCount;
    /**
     * Collision candidates for one body in one pass: the cell, the contact position, the leftover
     * move, the contact time in candCost and which faces were hit.
     */
    private int[] candCol;
    private int[] candRow;
    private int[] candPosX;
    private int[] candPosY;
    private boolean[] candXAligned;
    private boolean[] candYAligned;
    private int[] candVelX;
    private int[] candVelY;
    private int[] candCost;
    /**
     * Flat indices (row × 15 + column) of filled cells inside one swept box; 512 slots exceed the
     * 450 cells of the grid, so any box fits.
     */
    private int[] touchedCells;
    // camera: the first and last pixel rows shown, and the first and last layers shown
    private int cameraTop;
    private int cameraBottom;
    private int firstVisibleLayer;
    private int lastVisibleLayer;
    /**
     * Scroll position in 1/1024 pixels for the title and results screens, moved by scrollStep and
     * held by scrollPause at each end.
     */
    private int scrollPosFp;
    private static int scrollStep = 0;
    private int scrollPause;
    /**
     * Level being played: -1 is the open test field, 0 the title demo built from the first stored
     * level, and higher values the playable levels.
     */
    private int currentLevel;
    /**
     * Board placement on screen: layerOffsetX centres the 15 columns horizontally and originY, set
     * by updateCamera, is the board's vertical offset.
     */
    private static int layerOffsetX;
    private static int originY;
    /**
     * Paddle acceleration per frame, and the friction factor out of 1024 applied while no key
     * pushes the paddle.
     */
    private static int paddleAccel;
    private static int paddleFriction;
    /**
     * Height of each layer strip, equal to the screen height.
     */
    private int layerHeight;
    private Font font;
    // the status bar image
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * Paddle width limits in pixels: seven cells at most, and half the default width but at least
     * 4 px at the least.
     */
    private int maxPaddleWidth;
    private int minPaddleWidth;
    /**
     * Bullets move eight cell heights per second and are an eighth of a cell wide and two cells
     * tall.
     */
    private static final int bulletSpeedPerSecond = toFixed(8);
    private static final int bulletWidthRatio = toFixed(1) / 8;
    private static final int bulletHeightRatio = toFixed(2);
    private int bulletWidth;
    private int bulletHeight;
    private int bulletWidthFp;
    private int bulletHeightFp;
    /**
     * bevelSteps gives the bevel depth in pixel rows for each health value, and bevelInsets the
     * horizontal inset of each bevel row.
     */
    private int[] bevelInsets;
    private int[] bevelSteps;
    /**
     * Three cells in pixels; the paddle returns to this width at the start of each volley.
     */
    private int defaultPaddleWidth;
    private int fontHeight;
    private int halfFontHeight;
    private static boolean paddleImageReady = false;
    /**
     * From garage row 5: when true the paddle sets the bounce angle from the hit position,
     * otherwise it keeps the incoming angle and only paddle motion turns it.
     */
    private static boolean smoothSteering = false;
    /**
     * Extra deceleration applied when the key opposite to the paddle's motion is held, scaled from
     * the garage brake value.
     */
    private int paddleBrake;
    /**
     * Level statistics reset in startLevel and used for the clear bonus, the details screen and
     * the run totals.
     */
    private int bestChain;
    private int bestCombo;
    private int bonusesCaught;
    private int bonusesLanded;
    private int streak;
    private int bestStreak;
    private int paddleHits;
    private int ballsShot;
    private int oneVolleyStreak;
    private int levelsCleared;
    private int cellsDestroyed;
    private int ballsLost;
    private int volleysFired;
    private int bounces;
    /**
     * Derived at level clear and rounded down to multiples of ten: cells destroyed per second, per
     * ball shot and per paddle contact, each times 1000, and rows climbed in thousandths.
     */
    private int hitsPerSecond;
    private int hitsPerBall;
    private int distanceUnits;
    private int hitsPerPaddle;
    /**
     * Level-clear conditions, each doubling the clear bonus; perfectClear needs the other three
     * and multiplies by five more.
     */
    private boolean perfectClear;
    private boolean noBallLost;
    private boolean allCellsCleared;
    private boolean allBonusesCaught;
    /**
     * Clear bonus pieces: the base points, the multiplier in thousandths and the final bonus.
     */
    private long clearBonusBase;
    private long multiplier;
    private long clearBonus;
    private static int bulletSpeed;
    private int[] bulletX;
    private int[] bulletY;
    private int bulletCount;
    private boolean levelCleared;
    /**
     * Paddle horizontal speed in 1/1024 pixels per frame; it is added to paddleX after bodies
     * move, so paddle contacts can predict the paddle's position.
     */
    private int paddleVx;
    /**
     * Row top the paddle glides toward when it climbs.
     */
    private int paddleTargetY;
    /**
     * Number of wall cells touching each end of the paddle's row, counted by countRowWalls.
     */
    private int leftWalls;
    private int rightWalls;
    /**
     * Balls in the current volley; at level clear up to this many balls still in play go back to
     * stock.
     */
    private int volleySize;
    /**
     * Score and sticky state at the start of the frame, compared later in tick to redraw the
     * status bar and to release held balls when stickiness ends.
     */
    private long prevScore;
    private boolean wasSticky;
    /**
     * Centre of the aiming fan in degrees times 1024, swinging across aimRange while balls wait.
     */
    private int aimAngle;
    /**
     * 180 minus twice minAngle gives 150 degrees, which is 153600 in fixed point.
     */
    private static final int aimRange = (toFixed(180) - (minAngle << 1));
    /**
     * Lifetime count of destroyed cells per kind, spent in the shop and stored in the BRICKS
     * record store.
     */
    private long[] brickStock;
    /**
     * Six paddle tuning values from the garage state: speed limit, acceleration, friction, brake,
     * spin and steering mode. startLevel divides the first five by 100 to get factors out of 1024.
     */
    private int[] garageValues;
    /**
     * toFixed(100) / 100 is 1024, a factor of one; the friction default of 80 gives 819, so a
     * coasting paddle keeps about 80 percent of its speed per frame.
     */
    private static final int[] garageDefaults = new int[]
            {
                toFixed(100),toFixed(100),toFixed(80),toFixed(100),toFixed(90),1
            };
    private int[] garageMin;
    private int[] garageMax;
    /**
     * Half a unit per second, scaled to valueAccel, the per-frame growth of valueSpeed while a
     * setup or garage value is held.
     */
    private static final int valueAccelPerSecond = toFixed(1) / 2;
    private static int valueAccel;
    /**
     * Current change per frame of the value being edited; it grows while a key is held and resets
     * when it is released.
     */
    private int valueSpeed;
    private boolean canBuy;
    /**
     * Balls per volley; startLevel keeps it at least 1.
     */
    private int shots;
    /**
     * Selected setup row and its value in fixed point, so slow changes build up between whole
     * steps.
     */
    private int setupRow;
    private int setupValueFp;
    /**
     * Frames since the level value last changed, and whether the preview board already shows that
     * level.
     */
    private int previewAge;
    private boolean previewReady;
    /**
     * 1 for normal balls and 500 while the kind 7 bonus is active, which lets balls pass through
     * cells; drawBall also picks the ball image by it.
     */
    private int ballDamage;
    /**
     * Bonus effects: a sticky paddle holds balls until fire, and guns add a bullet pair with each
     * fire press.
     */
    private boolean stickyPaddle;
    private boolean paddleGuns;
    /**
     * Frames spent in the game-over state.
     */
    private int gameOverFrames;
    /**
     * Per stat, true when the last check completed it for the first time; the awards screen lists
     * these.
     */
    private boolean[] newlyCompleted;
    /**
     * Shared buffer filled by loadString, with charCount valid characters; each table entry must
     * fit in 256 characters, and the next loadString overwrites it.
     */
    private static char[] charBuffer = new char[256];
    private static int charCount = 0;
    /**
     * Pulsing colours recomputed at the start of every update, the second half a cycle behind the
     * first.
     */
    private static int primaryColor;
    private static int secondaryColor;
    /**
     * Pause bookkeeping: the state, pending state and commands saved by enterPause and restored by
     * exitPause.
     */
    public boolean paused;
    private Command savedLeftCommand;
    private Command savedRightCommand;
    private int savedState;
    private int savedNextState;
    public boolean pausedByCommand;
    /**
     * Set while the pause screen waits for Yes or Cancel after Save or Quit.
     */
    private boolean savePending;
    private boolean quitPending;
    /**
     * Ready-box scale out of 1024; positive while opening or open, negative while closing.
     */
    private int readyBoxSize;
    private int detailsScrollY;
    private int detailsScrollX;
    private int detailsHeight;
    private int detailsWidth;
    private boolean readyBoxShown;
    private static int backgroundColor = 0x5500, borderColor = 0x3300;
    /**
     * Per cell kind a sheet of five animation columns and one row per distinct bevel depth, built
     * by buildTileImages.
     */
    private Image[] tileImages;
    /**
     * Maps a health value to its row in the tile sheets.
     */
    private int[] tileIndexMap;
    /**
     * The single slot used by saveClip and restoreClip.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Ball sprites for ballDamage 1, 2 and 500.
     */
    private Image[] ballImages;
    /**
     * Largest body y at the end of moveBodies; the camera keeps it four rows below the view top.
     */
    private int lowestBodyY;
    /**
     * String ids of the four upgrades, also used as the unit name of each stat reward.
     */
    private static final int[] upgradeNames = new int[]{
            0x21, 0x22, 0x23, 0x24};
    /**
     * Current shop cost of each upgrade per cell kind: the base row times the upgrade's level plus
     * one.
     */
    private static int[][] upgradeRequirements;
    /**
     * Each row has nine columns, the same width as the per-kind tables. There are four rows,
     * matching the four-entry arrays such as setupDefaults, maxUpgradeLevels and upgradeNames.
     */
    private static final int[][] baseRequirements = new int[][]
            {
                    {0, 2, 1, 0, 0, 0, 0, 0, 0},
                    {0, 10, 10, 20, 30, 0, 0, 0, 25},
                    {0, 100, 100, 100, 100, 0, 100, 15, 10},
                    {0, 0, 0, 2, 2, 0, 1, 0, 0}
            };
    /**
     * Vertical offset of the shop list, kept between minShopScroll and 0.
     */
    private int shopScroll;
    /**
     * -1 shows the brick stock; 0 to 3 show that upgrade's cost.
     */
    private int selectedUpgrade;
    private int minShopScroll;
    /**
     * String ids of the six garage rows.
     */
    private int[] garageNames;
    private int garageRow;
    /**
     * Vertical offset of the garage and setup lists, moved one row per frame to keep the selected
     * row visible.
     */
    private int menuScroll;
    private boolean gameOverStarted;
    /**
     * Game-over fill: tiles drawn so far, and how many are drawn per frame.
     */
    private int drawnCount;
    private int drawPerFrame;
    /**
     * Filled marks for the spiral fill of the game-over screen, [row][column].
     */
    private boolean[][] grid;
    private int gridColumns;
    private int visibleRows;
    private int fillX;
    private int fillY;
    private int fillPattern;
    /**
     * Held direction keys, set by the host setters and left set until the key is released.
     */
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireHeld = false;
    /**
     * One-frame presses, cleared by resetFlags at the end of update.
     */
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean firePressed = false;
    /**
     * Requests raised by handleCommand and cleared at the end of each update.
     */
    private static boolean backRequested = false;
    private static boolean saveRequested = false;
    private static boolean quitRequested = false;
    private static boolean testRequested = false;
    private static boolean detailsRequested = false;
    private static boolean cancelRequested = false;
    private static boolean pauseRequested = false;
    private static boolean yesRequested = false;
    private static boolean soundOnPicked = false;
    private static boolean soundOffPicked = false;
    /**
     * Strip of the glyphs 0 to 9 and the separator, with each glyph's width and x offset;
     * drawNumber cuts glyphs from it.
     */
    private static Image digitImage;
    private static int[] digitWidths;
    private static int[] digitOffsets;
    /**
     * Digits of the number being drawn, least significant first; ten slots cap every drawn number
     * at ten digits.
     */
    private static int[] digitBuffer = new int[10];
    /**
     * 100 rows of level and score, best first, stored in the SCORES record store.
     */
    private long[][] highScores;
    /**
     * First visible row of the score table in 1/1024 rows, its scroll speed and the horizontal
     * pan.
     */
    private int scoresTop;
    private int scoresRows;
    private int scoresSpeed;
    private int scoresPanX;
    private int extraWidth;
    /**
     * Row inserted by the last game over, highlighted in the table; -1 for none.
     */
    private int highScoreIndex;
    /**
     * Lifetime value of each stat, stored in the STATS record store.
     */
    private long[] statValues;
    /**
     * Per-stat totals of the current run, saved with the run and added to statValues at game over.
     */
    private long[] runStats;
    private int[] statTextIds;
    /**
     * Goal, reward kind and reward size per stat; reaching the goal adds statRewards[i] levels to
     * upgrade statRewardKinds[i].
     */
    private long[] statLimits;
    private int[] statRewardKinds;
    private long[] statRewards;
    private boolean[] completedFlags;
    private int infoWidth;
    private int infoHeight;
    private int infoScrollX;
    private int infoScrollY;
    private int achievementsWidth;
    private int achievementsHeight;
    private int achievementsTextX;
    private int achievementsMinWidth;
    private int losePhase;
    private int achievementsScrollX;
    private int achievementsScrollY;
    private int awardsScrollX;
    private int awardsScrollY;
    private static boolean garageLoaded = false;
    private static boolean setupLoaded = false;
    private static boolean bricksLoaded = false;
    private static boolean statsLoaded = false;
    private static boolean scoresLoaded = false;
    private static boolean upgradesLoaded = false;
    private long[][] savedGame;
    private boolean soundProbed;
    private SoundManager soundManager;

    // Removes a cell by moving the last one into its slot.
    private void removeBonus(int index) {
        // Fills the gap with the last entry, so removal costs constant time but does not keep
        // order. A caller looping forward must look at the same index again after a removal. The
        // index must be below bonusCount, and bonusCount must be positive. Removing the last entry
        // copies it onto itself and then shrinks the count.
        bonusKind[index] = bonusKind[bonusCount - 1];
        bonusX[index] = bonusX[bonusCount - 1];
        bonusY[index] = bonusY[bonusCount - 1];
        bonusSpeed[index] = bonusSpeed[bonusCount - 1];
        bonusCount--;
    }

    // Builds the bonus sheet: one column per kind, normal row on top, highlighted row below.
    private void createBonusSheet() {
        // Tiles are 2.5 times the base tile size in integer math, so a ballWidth of 8 gives 20 and
        // 7 gives 17. A ballWidth or ballHeight of 0 makes a zero-sized sheet, which
        // Image.createImage rejects.
        bonusWidth = ballWidth * 5 / 2;
        bonusHeight = ballHeight * 5 / 2;
        // Every call throws away the cell arrays and resets the count. Capacity is 30 entries, and
        // removeBonus has no arrays to work on until this has run.
        bonusKind = new int[30];
        bonusCount = 0;
        bonusX = new int[30];
        bonusY = new int[30];
        bonusSpeed = new int[30];
        // One column per kind and two rows, giving a sheet of bonusWidth * kindCount by 2 *
        // bonusHeight.
        bonusSheet = Image.createImage(bonusWidth * kindCount, bonusHeight << 1);
        Graphics graphics = bonusSheet.getGraphics();
        graphics.setFont(font);
        // The frame is at least 1 pixel even for tiny tiles. With a ballWidth of 1 the tile is 2
        // wide, so the inner rectangle has zero width.
        int border = Math.max(1, ballWidth / 2);
        for (int i = 0; i < kindCount; i++) {
            // bonusColors is indexed by every kind below kindCount. It must have at least as many
            // entries as indexTable, or this throws ArrayIndexOutOfBoundsException.
            int color = bonusColors[i];
            graphics.setColor(0);
            graphics.fillRect(i * bonusWidth, 0, bonusWidth, bonusHeight);
            graphics.setColor(color);
            graphics.fillRect(i * bonusWidth + border, border, bonusWidth - (border << 1), bonusHeight - (border << 1));
            if (i < 2) {
                graphics.setColor(8912896);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(i * bonusWidth, bonusHeight, bonusWidth, bonusHeight);
            graphics.setColor(color);
            graphics.fillRect(i * bonusWidth + border, bonusHeight + border, bonusWidth - (border << 1), bonusHeight - (border << 1));
        }
    }

    public static int toFixed(int value) {
        return value << 10;
    }
    public static long toFixed(long value) {
        return value << 10;
    }
    public static long toFixed20(long value) {
        return value << 20;
    }
    private static int fromFixed(int value) {
        return value >> 10;
    }
    public static int fromFixedRounded(int value) {
        return (value + (1 << (10 - 1))) >> 10;
    } //512 = 1<<9
    public static long fromFixed20(long value) {
        return value >> 20;
    }


    /**
     * Creates the game screen.
     * @param timer supplies the screen size and the timing
     */
    public GameScreen(GameTimer timer)
    {
        paddleWidth = 2 << 10;
        halfPaddleWidth = paddleWidth / 2;
        paddleHeight = 1024;
        bodyCount = 0;
        ballStock = 0;
        ballsReady = 0;
        menuIndex = 0;
        nextState = -1;
        running = false;
        loadProgress = 0;
        launchAwarded = false;
        levelsLoaded = false;
        levelsRead = 0;
        splashTimer = 15;
        activeIndices = new int[64];
        messageTimer = 0;
        messageId = 0;
        messageColor = 0;
        activeCol = new int[450];
        activeRow = new int[450];
        activeDelay = new int[450];
        activeTimer = new int[450];
        activeCount = 0;
        candCol = new int[19];
        candRow = new int[19];
        candPosX = new int[19];
        candPosY = new int[19];
        candXAligned = new boolean[19];
        candYAligned = new boolean[19];
        candVelX = new int[19];
        candVelY = new int[19];
        candCost = new int[19];
        touchedCells = new int[512];
        cameraTop = 0;
        cameraBottom = 0;
        firstVisibleLayer = 0;
        lastVisibleLayer = 0;
        scrollPosFp = 0;
        scrollPause = 0;
        currentLevel = 0;
        levelCleared = false;
        paddleVx = 0;
        paddleTargetY = 0;
        leftWalls = 1;
        rightWalls = 1;
        volleySize = 0;
        wasSticky = false;
        aimAngle = 30;
        brickStock = new long[9];
        garageValues = new int[6];
        garageMin = new int[]{0, 0, 0, 0, -200 << 10, 0};
        garageMax = new int[]{300 << 10, 300 << 10, 100 << 10, 500 << 10, 200 << 10, 1};
        valueSpeed = 0;
        canBuy = false;
        shots = 1;
        setupRow = 0;
        setupValueFp = 0;
        previewAge = 0;
        previewReady = false;
        ballDamage = 1;
        stickyPaddle = false;
        gameOverFrames = 0;
        newlyCompleted = new boolean[99];
        paused = false;
        savedLeftCommand = null;
        savedRightCommand = null;
        savedState = 0;
        savedNextState = 0;
        pausedByCommand = false;
        savePending = false;
        quitPending = false;
        readyBoxSize = 0;
        detailsScrollY = 0;
        detailsScrollX = 0;
        readyBoxShown = true;
        lowestBodyY = 0;
        shopScroll = 0;
        selectedUpgrade = -1;
        minShopScroll = 1000;
        garageNames = new int[]{23, 24, 25, 26, 27, 28};
        garageRow = 0;
        menuScroll = 0;
        gameOverStarted = false;
        grid = new boolean[30][15];
        highScores = new long[100][2];
        scoresTop = 0;
        scoresRows = 0;
        scoresSpeed = 0;
        scoresPanX = 0;
        extraWidth = 0;
        highScoreIndex = -1; // no row inserted in this run yet
        statTextIds = new int[]{65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82};
        // statLimits, statRewardKinds and statRewards are parallel arrays of 17 entries each and must keep
        // the same length.
        statLimits = new long[]{10800000L, 10L, 45L, 75000000L, 2000L, 195L, 30L, 10000L, 500L, 80000L, 17500L,
                285 << 10, 30L, 20L, 30L, 10L, 7000000L};
        statRewardKinds = new int[]{3, 3, 3, 2, 1, 1, 0, 0, 2, 0, 1, 3, 3, 2, 2, 3, 0};
        statRewards = new long[]{30L, 10L, 30L, 10L, 2L, 2L, 10L, 30L, 1L, 20L, 2L, 20L, 15L, 1L, 1L, 30L, 20L};
        infoWidth = 0;
        infoHeight = 0;
        infoScrollX = 0;
        infoScrollY = 0;
        // This is read before screenWidth is set from timer below, so it holds the width from
        // before this construction.
        achievementsWidth = screenWidth;
        achievementsHeight = 0;
        achievementsTextX = 0;
        achievementsMinWidth = 0;
        losePhase = 0;
        achievementsScrollX = 0;
        achievementsScrollY = 0;
        awardsScrollX = 0;
        awardsScrollY = 0;
        soundProbed = false;

        random = new Random( System.currentTimeMillis() );

        screenWidth = timer.getScreenWidth();
        screenHeight = timer.getScreenHeight();
        centerY = screenHeight/2;
        centerX = screenWidth/2;

        cmdQuit = new Command("Quit",Command.OK,1);
        cmdHelp = new Command("Help",Command.OK,1);
        cmdTest = new Command("Test",Command.OK,1);
        cmdDetails = new Command("Details",Command.OK,1);
        cmdRewards = new Command("Rewards",Command.OK,1);
        cmdTotals = new Command("Totals",Command.OK,1);
        cmdCancel = new Command("Cancel",Command.OK,1);

        cmdSoundOn= new Command("Snd:ON",Command.OK,1);
        cmdSoundOff= new Command("Snd:OFF",Command.OK,1);
        cmdSave = new Command("Save",Command.EXIT,2);
        cmdBack = new Command("Back",Command.EXIT,2);

        cmdRetry    = new Command("Retry",Command.EXIT,2);
        cmdPowerUp = new Command("PowerUp",Command.EXIT,2);
        cmdPause  = new Command("Pause",Command.EXIT,2);

        cmdYes  = new Command("Yes",Command.EXIT,2);
        cmdMenuSoundOn= new Command("Snd:ON",Command.EXIT,2);
        cmdMenuSoundOff= new Command("Snd:OFF",Command.EXIT,2);

        leftCommand=null;
        rightCommand=null;
        stateChangePending=false;
        nextState=0;
        currentState=0;
        gameTimer=timer;
        frameIndex=0;
        downHeld=false;
        leftHeld=false;
        rightHeld=false;
        upHeld=false;

        cellHealth = new int[30][15];
        cellKind = new int[30][15];
        cellSolid = new boolean[30][15];
        cellEffect = new int[30][15];

        bodyX = new int[64];
        bodyY = new int[64];
        dirX = new int[64];
        dirY = new int[64];
        pendingAngle = new int[64];
        pendingTurn = new int[64];
        turnSpeed = new int[64];
        pendingRemain = new int[64];
        restX = new int[64];
        restY = new int[64];
        heldOnPaddle = new boolean[64];
        paddleOffset = new int[64];
        bounceCount = new int[64];
        chainLength = new int[64];
        comboLength = new int[64];
        hitSincePaddle = new boolean[64];
        bodyCount = 0;

        cellLeft = new int[16];
        cellTop = new int[31];
        cellLeftFp = new int[16];
        cellTopFp = new int[31];

        bulletX = new int[8];
        bulletY = new int[8];
        bulletCount = 0;

        // each index appears as often as its weight says
        dropTable = new int[100];
        int slot = 0;
        for ( int i=0; i<dropWeights.length ; i++ )
        {
            for ( int j=0; j<dropWeights[i]; j++ )
            {
                dropTable[slot] = i;
                slot++;
            }
        }

        // Every row is sized by row 0, so baseRequirements must be non-empty with rows of equal
        // length.
        upgradeRequirements = new int[baseRequirements.length][baseRequirements[0].length];
        for ( int i=0; i<baseRequirements.length ; i++ )
        {
            scaleRequirements(i);
        }

        // setupDefaults must be at least as long as setupValues.
        for ( int i=0 ; i<setupValues.length ; i++ )
        {
            setupValues[i] = setupDefaults[i];
        }

        try
        {
            font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        }
        catch (Exception e)
        {
            font = Font.getDefaultFont();
        }
        fontHeight = font.getHeight();
        halfFontHeight = fontHeight / 2;
        gameTimer.setFont(font);

        for ( int i=0 ; i<100; i++ )
        {
            highScores[i][0] = 0L;
            highScores[i][1] = 0L;
        }

        // garageDefaults may hold at most 6 entries, the size of garageValues.
        for ( int i=0; i<garageDefaults.length; i++ )
            garageValues[i] = garageDefaults[i];

        initGame();
    }

    /**
     * Sets the frame interval in microseconds (kept within 10000..90000)
     * and rescales every speed and duration to it.
     */
    private static void setFrameInterval(long interval)
    {
        // The clamp keeps frameMillis and halfPeriod between 10 and 90, so the divisions by
        // halfPeriod and ticks below never divide by zero.
        long clamped = Math.max(Math.min(interval, 90000L), 10000L);
        frameMicros = clamped;
        framesPerSecond = 1000000L / clamped;
        // This uses the static gameTimer, so a GameScreen must have been constructed first.
        gameTimer.resetTiming();
        gameTimer.setTiming(framesPerSecond, frameMicros);

        // frames per second, fixed point: the rates below are per second and the durations in
        // seconds, so dividing or multiplying by it gives per-frame values and frame counts
        long ticks = (1000000L << 10) / frameMicros;
        // This rounds to whole milliseconds: 20000 us gives 20, and then brightnessStep = 255 / 20 = 12.
        frameMillis = (int) ((frameMicros + 500L) / 1000L);
        halfPeriod = (frameMillis << 1) / 2;
        brightnessStep = 255 / halfPeriod;
        cycleLength = halfPeriod << 1;

        long speedBase = ballSpeedPerSecond * cellWidth;
        ballSpeed = (int) ((speedBase << 10) / ticks);

        long animBase = hitAnimSeconds * ticks;
        int animSteps = (int) (animBase >> 10) / 5;
        hitAnimStep = animSteps >> 10;
        // hitAnimStep is never below 1, so hitAnimFrames is at least 5.
        hitAnimStep = Math.max(1, hitAnimStep);
        hitAnimFrames = hitAnimStep * 5;

        int paddleAccelBase = paddleAccelPerSecond * cellWidthFp;
        long paddleAccelUnits = paddleAccelBase >> 10;
        paddleAccel = (int) ((paddleAccelUnits << 20) / (ticks * ticks));

        int frictionBase = paddleFrictionPerSecond * cellWidthFp;
        long frictionUnits = frictionBase >> 10;
        paddleFriction = (int) ((frictionUnits << 20) / (ticks * ticks));

        long paddleBase = paddleRisePerSecond * cellHeight;
        paddleRiseStep = (int) ((paddleBase << 10) / ticks);

        // This depends on paddleAccel, so it must stay after it. (x << 2) / 2 doubles paddleAccel * ticks.
        long twoSecondsOfAccel = (paddleAccel * ticks << 2) / 2L;
        maxPaddleSpeed = (int) (twoSecondsOfAccel >> 10);

        long maxBase = maxBallSpeedPerSecond * cellWidth;
        maxBallSpeed = (int) ((maxBase << 10) / ticks);
        // speedUpBody compares AngleMath.approxLength, a length, with this cap, so it is not squared.
        ballSpeedCap = maxBallSpeed;

        long spinBase = spinPerSecond;
        spinSpeed = (int) ((spinBase << 10) / ticks);

        long speedUpBase = bounceSpeedUpPerSecond * cellWidth;
        bounceSpeedUp = (int) ((speedUpBase << 10) / ticks);

        long bulletBase = bulletSpeedPerSecond * cellHeight;
        bulletSpeed = (int) ((bulletBase << 10) / ticks);

        long bonusGravityBase = bonusGravityPerSecond * cellWidth;
        bonusGravity = (int) ((bonusGravityBase << 20) / (ticks * ticks));

        int valueAccelBase = valueAccelPerSecond;
        valueAccel = (int) ((valueAccelBase << 10) / ticks);

        // scrollStep is set after ballSpeed so it restarts from the rescaled value.
        scrollStep = ballSpeed;

        long regrowBase = regrowSeconds * ticks;
        regrowTicks = (int) (regrowBase >> 20);
    }

    private void setState(int newState)
    {
        this.nextState = newState;
        stateChangePending = true;
    }

    /**
     * Puts a block of the given type into the grid; a type of 0 or less clears the cell.
     */
    private void setTile(int column, int row, int type, boolean flag)
    {
        // type indexes brickStrength, so it must be below that array's length.
        if ( type > 0 )
        {
            cellKind[row][column] = type;
            cellSolid[row][column] = flag;
            cellHealth[row][column] = brickStrength[type];
            if ( type != 5 )
            {
                if ( type != 8 && type != 7 && type != 6 && flag )
                {
                    breakableCount++;
                }
                blockCount++;
                return;
            }
        }
        else
        {
            cellKind[row][column] = -1;
            cellSolid[row][column] = true;
            cellHealth[row][column] = -1;
        }
    }

    private void clearGrid()
    {
        for ( int column=0 ; column<15 ; column++ )
        {
            for ( int row=0 ; row<30 ; row++ )
            {
                cellKind[row][column] = -1;
                cellHealth[row][column] = 0;
                cellEffect[row][column] = -1;
                cellSolid[row][column] = true;
            }
        }
        // bodyCount is left alone here; buildLevel resets it separately.
        blockCount = 0;
        breakableCount = 0;
        activeCount = 0;
    }

    /**
     * Adds a body after the last one.
     * @param x The x position
     * @param y The y position
     * @param dx The x direction
     * @param dy The y direction
     * @param held Whether the body is held on the paddle
     * @param offset Its offset on the paddle
     */
    private void addBody(int x, int y,int dx,int dy,boolean held,int offset)
    {
        // bodyCount must be below 64, the size of every body array. All other per-body state
        // starts at 0 or false.
        bodyY[bodyCount] = y;
        bodyX[bodyCount] = x;
        dirX[bodyCount] = dx;
        dirY[bodyCount] = dy;
        pendingTurn[bodyCount] = 0;
        turnSpeed[bodyCount] = 0;
        pendingAngle[bodyCount] = 0;
        pendingRemain[bodyCount] = 0;
        bounceCount[bodyCount] = 0;
        heldOnPaddle[bodyCount] = held;
        paddleOffset[bodyCount] = offset;
        restX[bodyCount] = 0;
        restY[bodyCount] = 0;
        chainLength[bodyCount] = 0;
        comboLength[bodyCount] = 0;
        hitSincePaddle[bodyCount] = false;
        bodyCount++;
    }

    /**
     * Removes a body by moving the last body into its place.
     */
    private void removeBody(int index)
    {
        // bodyCount must be above 0. Body order is not kept, so a forward loop that removes index
        // i must look at i again, which now holds the former last body.
        bodyX[index] = bodyX[bodyCount - 1];
        bodyY[index] = bodyY[bodyCount - 1];
        dirX[index] = dirX[bodyCount - 1];
        dirY[index] = dirY[bodyCount - 1];
        restX[index] = restX[bodyCount - 1];
        restY[index] = restY[bodyCount - 1];
        heldOnPaddle[index] = heldOnPaddle[bodyCount - 1];
        paddleOffset[index] = paddleOffset[bodyCount - 1];
        pendingTurn[index] = pendingTurn[bodyCount - 1];
        turnSpeed[index] = turnSpeed[bodyCount - 1];
        pendingRemain[index] = pendingRemain[bodyCount - 1];
        pendingAngle[index] = pendingAngle[bodyCount - 1];
        bounceCount[index] = bounceCount[bodyCount - 1];
        chainLength[index] = chainLength[bodyCount - 1];
        comboLength[index] = comboLength[bodyCount - 1];
        hitSincePaddle[index] = hitSincePaddle[bodyCount - 1];
        bodyCount--;
    }

    /**
     * Copies the stored cells of a level (13 per row) into the grid.
     */
    private void loadLevelTiles(int level)
    {
        int offset = levelOffsets[level];
        int cellCount = (levelRows[level] - 1) * 13;
        int first = offset * 13;
        int last = first + (cellCount - 1);
        for ( int cell=first ; cell<=last ; cell++ )
        {
            int row = cell / 13;
            setTile(cell % 13 + 1, row - offset + 1, tileTypes[cell], tileFlags[cell]);
        }
    }

    /**
     * Builds the grid for a level; -1 builds an empty walled field.
     */
    private void buildLevel(int level)
    {
        // clearGrid leaves the body arrays alone, so bodyCount is reset next.
        clearGrid();
        bodyCount = 0;
        if ( level == -1 )
        {
            for ( int column=0 ; column<15 ; column++ )
            {
                setTile(column, 0, 5, true);
            }
            for ( int row=1 ; row<30 ; row++ )
            {
                setTile(0, row, 5, true);
                setTile(14, row, 5, true);
            }
            breakableCount = 9999;
            paddleY = 19 * cellHeightFp;
            countRowWalls(19);
            ballsReady = 3;
            ballStock = 9999;
            setCommands(cmdBack, null);
        }
        else
        {
            loadLevelTiles(level);
            for ( int column=0 ; column<15 ; column++ )
            {
                setTile(column, 0, 5, true);
            }
            for ( int row=1 ; row<30 ; row++ )
            {
                setTile(0, row, 5, true);
                setTile(14, row, 5, true);
            }
            int rows = levelRows[level] - 1;
            paddleY = rows * cellHeightFp;
            // startPaddleY keeps this value even when level 0 moves paddleY below.
            startPaddleY = paddleY;
            countRowWalls(rows);
            if ( level == 0 )
            {
                for ( int column=0 ; column<15 ; column++ )
                {
                    setTile(column, 29, 5, true);
                }
                ballsReady = 4;
                // spread the bodies evenly around a circle, starting at 30 degrees
                int angle = 30 << 10;
                // Angles are degrees shifted left by 10. With 4 bodies the step is 90 degrees,
                // giving 30, 120, 210 and 300.
                int angleStep = (360 << 10) / ballsReady;
                int x = boardCenterXFp - halfBallWidthFp;
                int y = boardHeightFp - (cellHeightFp << 2);
                paddleY = boardHeightFp - cellHeightFp;
                for ( int i=0 ; i<ballsReady ; i++ )
                {
                    int dx = FixedMath.cos(angle) * ballSpeed;
                    int dy = FixedMath.sin(angle) * ballSpeed;
                    addBody(x, y, dx >> 10, dy >> 10, false, 0);
                    angle += angleStep;
                }
                // ballsReady is zeroed once all bodies are placed.
                ballsReady = 0;
            }
        }
        // This runs last, after the grid, the counts and the bodies are in place.
        initCells();
    }

    /**
     * Opens the level data and reads its header; the cells are read later.
     */
    private void openLevelData()
    {
        try
        {
            InputStream resourceAsStream = Startup.instance.getClass().getResourceAsStream("/lvldat4.dat");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            levelCount = stream.readInt();
            int cells = stream.readInt() * 13;
            tileTypes = new byte[cells];
            tileFlags = new boolean[cells];
            levelRows = new byte[levelCount];
            levelOffsets = new int[levelCount];
            int offset = 0;
            for ( int i=0 ; i<levelCount ; i++ )
            {
                levelRows[i] = (byte) (stream.readByte() + 1);
                levelOffsets[i] = offset;
                offset += levelRows[i] - 1;
            }
            // The stream is kept open so readLevelChunk can read the cells in batches.
            levelStream = stream;
        }
        catch (Exception e) {}
        levelsLoaded = false;
    }

    /**
     * Reads the cells of up to 10 more levels. Each byte holds two cells,
     * one per nibble, and the bytes come in big-endian groups of four.
     */
    private void readLevelChunk()
    {
        DataInputStream stream = this.levelStream;
        try
        {
            int level;
            for ( level = this.levelsRead ; level < levelCount && level < this.levelsRead + 10 ; level++ )
            {
                int cellCount = (levelRows[level] - 1) * 13;
                int pairCount = (cellCount + 1) / 2;
                int packed = 0;
                for ( int pair=0 ; pair<pairCount ; pair++ )
                {
                    int firstCell = pair << 1;
                    int secondCell = firstCell + 1;
                    int row = firstCell / 13;
                    int column = firstCell % 13 + 1;
                    int gridRow = row + 1;
                    if ( pair % 4 == 0 )
                    {
                        if ( pair >= pairCount - 3 )
                        {
                            packed = 0;
                            for ( int b=0 ; b<pairCount - pair ; b++ )
                            {
                                packed |= (0xff & stream.readByte()) << (3 - b << 3);
                            }
                        }
                        else
                        {
                            packed = stream.readInt();
                        }
                    }
                    int value = 0xff & packed >> (3 - pair % 4 << 3);
                    int high = value >> 4;
                    int low = value & 0xf;
                    boolean highFlag = isBreakableCode(high);
                    boolean lowFlag = isBreakableCode(low);
                    int highType = decodeTileType(high);
                    int lowType = decodeTileType(low);
                    int index = (gridRow + levelOffsets[level] - 1) * 13 + (column - 1);
                    tileTypes[index] = (byte) highType;
                    tileFlags[index] = highFlag;
                    if ( secondCell < cellCount )
                    {
                        index++;
                        tileTypes[index] = (byte) lowType;
                        tileFlags[index] = lowFlag;
                    }
                }
            }
            this.levelsRead = level;
        }
        catch (Exception e) {}
        if ( this.levelsRead == levelCount )
        {
            levelsLoaded = true;
            try
            {
                this.levelStream.close();
                this.levelStream = null;
            }
            catch (Exception e) {}
        }
    }

    /**
     * Codes 9 to 15 stand for the flagless forms of block types 1 to 5, 7 and 8.
     */
    private static int decodeTileType(int code)
    {
        switch ( code )
        {
            case 9:
                return 1;
            case 10:
                return 2;
            case 11:
                return 3;
            case 12:
                return 4;
            case 13:
                return 5;
            case 14:
                return 7;
            case 15:
                return 8;
            default:
                return code;
        }
    }

    private static boolean isBreakableCode(int code)
    {
        switch ( code )
        {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return false;
            default:
                return true;
        }
    }

    private void enterTitleScreen()
    {
        levelFrames = 0;
        paddleY = boardHeightFp - cellHeightFp;
        paddleX = boardCenterXFp - halfPaddleWidthFp;
        gameTimer.setInGame(false);
        if ( savedGame[0][0] >= 0L )
        {
            menuItems[0] = 95;
        }
        else
        {
            menuItems[0] = 91;
        }
        // buildLevel(0) sets paddleY to the same boardHeightFp - cellHeightFp and sets no commands, so
        // the commands are chosen below.
        buildLevel(0);
        setState(3);
        // The sound toggle uses its EXIT-type form, placed beside cmdQuit.
        if ( isSoundOn() )
        {
            setCommands(cmdQuit, cmdMenuSoundOn);
        }
        else
        {
            setCommands(cmdQuit, cmdMenuSoundOff);
        }
        drawBackground();
        updateCamera(boardHeightFp);
    }

    private void moveBodies(boolean followTarget) {
        try {
            int count = 0;
            lowestBodyY = 0;
            for (int i = 0; i < bodyCount; i++) {
                if (!heldOnPaddle[i]) {
                    activeIndices[count] = i;
                    count++;
                } else {
                    bodyY[i] = paddleY - ballHeightFp;
                    lowestBodyY = bodyY[i];
                }
            }

            int passes = 0;
            while (count > 0) {

                // safety: if still stuck, flush remaining bodies
                if (++passes > 6) {
                    for (int k = count - 1; k >= 0; k--) {
                        // removeBody moves the last body into the gap, so the highest index
                        // left goes first.
                        int top = k;
                        for (int j = 0; j < k; j++) if (activeIndices[j] > activeIndices[top]) top = j;
                        int stuck = activeIndices[top];
                        activeIndices[top] = activeIndices[k];
                        removeBody(stuck);

                        ballsReady++;
                        ballStock++;
                    }
                    count = 0;
                    break;
                }

                for (int k = count - 1; k >= 0; k--) {
                    int i = activeIndices[k];
                    boolean moved;
                    if (!heldOnPaddle[i]) {
                        int left1 = bodyX[i];
                        int right1 = left1 + ballWidthFp;
                        int top1 = bodyY[i];
                        int bottom1 = top1 + ballHeightFp;

                        int left2 = left1 + restX[i];
                        int right2 = right1 + restX[i];
                        int top2 = top1 + restY[i];
                        int bottom2 = bottom1 + restY[i];

                        int minX = Math.min(left1, left2);
                        int maxX = Math.max(right1, right2);
                        int minY = Math.min(top1, top2);
                        int maxY = Math.max(bottom1, bottom2);

                        int startCell = minX / cellWidthFp;
                        int endCell = maxX / cellWidthFp;
                        int startRow = minY / cellHeightFp;
                        int endRow = maxY / cellHeightFp;

                        int minCol = Math.max(startCell, 0);
                        int maxCol = Math.min(endCell, 14);
                        int minRow = Math.max(startRow, 0);
                        int maxRow = Math.min(endRow, 29);

                        // collect the filled cells touched by the swept box
                        int n = 0;
                        for (int x = minCol; x <= maxCol; x++) {
                            for (int y = minRow; y <= maxRow; y++) {
                                if (cellKind[y][x] > 0) {
                                    touchedCells[n] = y * 15 + x;
                                    n++;
                                }
                            }
                        }

                        boolean hit = false;
                        int candCount = 0;
                        int bestCost = 999999999;

                        if (n != 0) {
                            for (int l = n - 1; l >= 0; l--) {
                                int ci = touchedCells[l];
                                int col = ci % 15;
                                int row = ci / 15;
                                int before = candCount;

                                int x1 = cellLeftFp[col];
                                int x2 = cellLeftFp[col + 1];
                                int y1 = cellTopFp[row];
                                int y2 = cellTopFp[row + 1];

                                boolean xFaceOpen = true;
                                boolean yFaceOpen = true;

                                int hitX;
                                int xEnter;
                                int xExit;

                                if (restX[i] > 0) {
                                    hitX = x1 - ballWidthFp;
                                    if (col > 0 && cellKind[row][col - 1] > 0) {
                                        xFaceOpen = false;
                                    }
                                    // Times of impact are fractions of this tick's remaining move
                                    // in 10-bit fixed point, where 1024 is the whole move; for
                                    // example, a face 8 px away at restX 32 gives (8 << 10) /
                                    // 32 = 256, a quarter of the step. xEnter is when the box starts
                                    // to overlap the cell on x and xExit is when it stops.
                                    xEnter = ((hitX - bodyX[i]) << 10) / restX[i];
                                    xExit = ((x2 - bodyX[i]) << 10) / restX[i];
                                } else if (restX[i] < 0) {
                                    hitX = x2;
                                    if (col < 14 && cellKind[row][col + 1] > 0) {
                                        xFaceOpen = false;
                                    }
                                    xEnter = ((hitX - bodyX[i]) << 10) / restX[i];
                                    xExit = ((x1 - ballWidthFp - bodyX[i]) << 10) / restX[i];
                                } else {
                                    hitX = bodyX[i];
                                    xEnter = 0;
                                    xExit = 999999999;
                                }

                                int hitY;
                                int yEnter;
                                int yExit;

                                if (restY[i] > 0) {
                                    hitY = y1 - ballHeightFp;
                                    if (row > 0 && cellKind[row - 1][col] > 0) {
                                        yFaceOpen = false;
                                    }
                                    yEnter = ((hitY - bodyY[i]) << 10) / restY[i];
                                    yExit = ((y2 - bodyY[i]) << 10) / restY[i];
                                } else if (restY[i] < 0) {
                                    hitY = y2;
                                    if (row < 29 && cellKind[row + 1][col] > 0) {
                                        yFaceOpen = false;
                                    }
                                    yEnter = ((hitY - bodyY[i]) << 10) / restY[i];
                                    yExit = ((y1 - ballHeightFp - bodyY[i]) << 10) / restY[i];
                                } else {
                                    hitY = bodyY[i];
                                    yEnter = 0;
                                    yExit = 999999999;
                                }

                                // The box touches the cell only if the x overlap interval [xEnter,
                                // xExit] and the y overlap interval [yEnter, yExit] intersect.
                                if (xExit >= xEnter && xExit >= yEnter && yExit >= yEnter && yExit >= xEnter) {
                                    if (xFaceOpen && xEnter > yEnter) {
                                        candCol[candCount] = col;
                                        candRow[candCount] = row;
                                        int rest = 1024 - xEnter;
                                        candCost[candCount] = xEnter;
                                        candPosX[candCount] = hitX;
                                        candPosY[candCount] = bodyY[i] + ((xEnter * restY[i]) >> 10);
                                        candVelX[candCount] = (rest * restX[i]) >> 10;
                                        candVelY[candCount] = (rest * restY[i]) >> 10;
                                        candXAligned[candCount] = true;
                                        candYAligned[candCount] = false;

                                        candCount++;
                                    } else if (yFaceOpen && yEnter > xEnter) {
                                        candCol[candCount] = col;
                                        candRow[candCount] = row;
                                        int rest = 1024 - yEnter;
                                        candCost[candCount] = yEnter;
                                        candPosY[candCount] = hitY;
                                        candPosX[candCount] = bodyX[i] + ((yEnter * restX[i]) >> 10);
                                        candVelY[candCount] = (rest * restY[i]) >> 10;
                                        candVelX[candCount] = (rest * restX[i]) >> 10;
                                        candYAligned[candCount] = true;
                                        candXAligned[candCount] = false;

                                        candCount++;
                                    } else if (xFaceOpen && yFaceOpen && xEnter == yEnter) {
                                        // corner hit
                                        candCol[candCount] = col;
                                        candRow[candCount] = row;
                                        int rest = 1024 - yEnter;
                                        candCost[candCount] = yEnter;
                                        candPosY[candCount] = hitY;
                                        candPosX[candCount] = hitX;
                                        candVelY[candCount] = Math.abs((rest * restY[i]) >> 10);
                                        candVelX[candCount] = Math.abs((rest * restX[i]) >> 10);
                                        candYAligned[candCount] = true;
                                        candXAligned[candCount] = true;

                                        candCount++;
                                    }
                                }

                                if (before != candCount) {
                                    hit = true;
                                    if (candCost[candCount - 1] < bestCost) {
                                        bestCost = candCost[candCount - 1];
                                    }
                                }
                            }
                        }

                        // paddle contact
                        boolean paddleHit = false;
                        boolean reversed = false;
                        if (followTarget && maxY > paddleY && dirY[i] > 0) {
                            boolean caught;
                            int bottom = bodyY[i] + ballHeightFp;
                            // contactTime is the moment the body's bottom reaches the paddle line at
                            // paddleY. The paddle is advanced by paddleVx over the same time so
                            // that the overlap test uses both positions at that moment.
                            int contactTime = ((paddleY - bottom) << 10) / dirY[i];
                            int ballX = bodyX[i] + ((contactTime * dirX[i]) >> 10);
                            int ballRight = ballX + ballWidthFp;
                            int paddleAtContact = paddleX + ((contactTime * paddleVx) >> 10);
                            if (paddleAtContact + paddleWidthFp >= ballX && paddleAtContact <= ballRight) {
                                candTurn = 0;
                                candRemain = 0;
                                int rest = 1024 - contactTime;
                                candTime = contactTime;
                                candY = paddleY - ballHeightFp - 1;
                                candX = ballX;
                                int angle = AngleMath.angleOf(dirX[i], dirY[i]);
                                int ballCenter = ballX + halfBallWidthFp;
                                int paddleCenter = paddleAtContact + halfPaddleWidthFp;
                                // candOffset is the signed offset of the body centre from paddleX +
                                // halfPaddleWidthFp, scaled so that an offset of halfPaddleWidthFp + halfBallWidthFp
                                // gives 1024. It is kept as the delay when the body is held on the
                                // paddle.
                                candOffset = ((paddleCenter - ballCenter) << 10) / (halfPaddleWidthFp + halfBallWidthFp);
                                int newAngle;
                                if (smoothSteering) {
                                    int maxAbs = (halfPaddleWidthFp + halfBallWidthFp) * 14 / 10;
                                    int offset = ((paddleCenter - ballCenter) << 10) / maxAbs;
                                    int sin = TrigTable.sin(offset * 90);
                                    newAngle = (90 << 10) - (((85 << 10) * -sin) >> 10);
                                    int speedRatio = (paddleVx << 10) / maxPaddleSpeed;
                                    int turn = (speedRatio * -1 * spinSpeed) >> 10;
                                    // Paddle motion adds a turn only when its speed exceeds 360 /
                                    // 3.5 (about 103 of 1024) of maxPaddleSpeed. The comparison is done
                                    // in double arithmetic.
                                    if (Math.abs(speedRatio) > 360 / 3.5) {
                                        candTurn = -turn;
                                        int clamp = 0;
                                        candAngle = newAngle;
                                        // candRemain is nonzero only when newAngle is already past
                                        // minAngle or maxAngle in the turn's direction. It becomes
                                        // the turn still to apply over later ticks.
                                        if (turn > 0 && newAngle > minAngle) {
                                            clamp = minAngle - newAngle;
                                        } else if (turn < 0 && newAngle < maxAngle) {
                                            clamp = maxAngle - newAngle;
                                        }
                                        candRemain = clamp;
                                    }
                                } else {
                                    int speedRatio = (paddleVx << 10) / maxPaddleSpeed;
                                    int turn = (speedRatio * -1 * spinSpeed) >> 10;
                                    newAngle = angle;
                                    if (Math.abs(speedRatio) > 360 / 3.5) {
                                        candTurn = -turn;
                                        int clamp = 0;
                                        candAngle = newAngle;
                                        if (turn > 0 && newAngle > minAngle) {
                                            clamp = minAngle - newAngle;
                                        } else if (turn < 0 && newAngle < maxAngle) {
                                            clamp = maxAngle - newAngle;
                                        }
                                        candRemain = clamp;
                                    }
                                }

                                int clamped = Math.max(5 << 10, newAngle);
                                clamped = Math.min(185 << 10, clamped);

                                int speed = AngleMath.length(dirX[i], dirY[i]);
                                candSpeed = speed;
                                candDirX = (TrigTable.cos(clamped) * speed) >> 10;
                                // The speed is kept from before the bounce. dirY is forced
                                // negative so the body always leaves upward. candRest spends only
                                // the part of the tick left after contact.
                                candDirY = -Math.abs((TrigTable.sin(clamped) * speed) >> 10);
                                candRestX = (candDirX * rest) >> 10;
                                candRestY = (candDirY * rest) >> 10;
                                caught = true;
                            } else {
                                caught = false;
                            }

                            if (caught) {
                                hit = true;
                                if (candTime <= bestCost) {
                                    paddleHit = true;
                                    bestCost = candTime;

                                    if (candDirX > 0 && dirX[i] < 0) {
                                        reversed = true;
                                    } else if (candDirX < 0 && dirX[i] > 0) {
                                        reversed = true;
                                    }

                                    dirX[i] = candDirX;
                                    dirY[i] = candDirY;
                                    restX[i] = candRestX;
                                    restY[i] = candRestY;
                                    bodyX[i] = candX;
                                    bodyY[i] = candY;
                                    turnSpeed[i] = candSpeed;
                                    pendingTurn[i] = candTurn;
                                    pendingRemain[i] = candRemain;
                                    pendingAngle[i] = candAngle;
                                    chainLength[i] = 0;
                                    // hitSincePaddle is set by cell hits, so comboLength counts paddle
                                    // contacts that each followed at least one cell hit. A paddle
                                    // contact with no cell hit since the last one resets it to 0.
                                    if (hitSincePaddle[i]) {
                                        comboLength[i] = comboLength[i] + 1;
                                        bestCombo = Math.max(comboLength[i], bestCombo);
                                    } else {
                                        comboLength[i] = 0;
                                    }
                                    hitSincePaddle[i] = false;

                                    paddleHits = paddleHits + 1;
                                    bounceCount[i] = 0;
                                }
                            }
                        }

                        boolean hitCell = false;
                        if (hit) {
                            boolean flipX = false;
                            boolean flipY = false;
                            boolean bounceUp = false;
                            if (paddleHit && stickyPaddle) {
                                restX[i] = 0;
                                restY[i] = 0;
                                paddleOffset[i] = -candOffset;
                                heldOnPaddle[i] = true;
                                moved = false;
                            } else {
                                for (int l = 0; l < candCount; l++) {
                                    boolean passThrough = false;
                                    if (candCost[l] == bestCost) {
                                        hitCell = true;
                                        int kind = cellKind[candRow[l]][candCol[l]];
                                        if (kind != 5) {
                                            hitSincePaddle[i] = true;
                                            bounceCount[i] = 0;
                                        }
                                        if (!paddleHit) {
                                            // With ballDamage 500, a cell of kind other than 5
                                            // whose cellHealth is at or under the threshold is
                                            // passed through without a bounce, though it still
                                            // goes to hitTile.
                                            if (ballDamage == 500 && kind != 5
                                                    && cellHealth[candRow[l]][candCol[l]] <= ballDamage) {
                                                passThrough = true;
                                            }
                                            flipY = flipY || (!passThrough && candYAligned[l]);

                                            restY[i] = candVelY[l];
                                            bodyY[i] = candPosY[l];
                                            restX[i] = candVelX[l];
                                            bodyX[i] = candPosX[l];
                                        }

                                        if (!reversed) {
                                            flipX = flipX || (!passThrough && candXAligned[l]);
                                        }
                                        if (kind == 7 && !passThrough && candXAligned[l]) {
                                            bounceUp = true;
                                        }

                                        if (candCol[l] >= 0 && hitTile(candCol[l], candRow[l], false, ballDamage)) {
                                            chainLength[i] = chainLength[i] + 1;
                                            bestChain = Math.max(chainLength[i], bestChain);
                                            onCellDestroyed(kind, candCol[l], candRow[l]);
                                        }
                                    }
                                }

                                if (hitCell) {
                                    if (flipX) {
                                        dirX[i] = -dirX[i];
                                        pendingRemain[i] = 0;
                                        pendingTurn[i] = 0;
                                    }

                                    if (flipY) {
                                        dirY[i] = -dirY[i];
                                        pendingRemain[i] = 0;
                                        pendingTurn[i] = 0;
                                    }

                                    if (!paddleHit) {
                                        if (dirX[i] < 0) {
                                            restX[i] = -Math.abs(restX[i]);

                                            if (flipX) {
                                                bodyX[i]--;
                                            }
                                        } else {
                                            restX[i] = Math.abs(restX[i]);

                                            if (flipX) {
                                                bodyX[i]++;
                                            }
                                        }
                                        if (dirY[i] < 0) {

                                            if (bounceUp) {
                                                dirY[i] = Math.abs(dirY[i]);
                                                restY[i] = Math.abs(restY[i]);
                                            } else {
                                                restY[i] = -Math.abs(restY[i]);
                                            }

                                            if (flipY) {
                                                bodyY[i]--;
                                            }
                                        } else {
                                            restY[i] = Math.abs(restY[i]);

                                            if (flipY) {
                                                bodyY[i]++;
                                            }
                                        }
                                    }
                                }
                                moved = hit;
                            }
                        } else {
                            bodyX[i] = left2;
                            bodyY[i] = top2;
                            restX[i] = 0;
                            restY[i] = 0;
                            moved = hit;
                        }
                    } else {
                        moved = false;
                    }

                    if (!moved) {
                        // apply the pending steering turn
                        if (pendingRemain[i] != 0) {
                            int angle = pendingAngle[i];
                            int remain = pendingRemain[i];
                            int step;
                            if (pendingTurn[i] > 0) {
                                step = Math.min(pendingTurn[i], pendingRemain[i]);
                            } else {
                                step = Math.max(pendingTurn[i], pendingRemain[i]);
                            }

                            int left = remain - step;
                            int newAngle = angle + step;

                            dirX[i] = fromFixedRounded(TrigTable.cos(newAngle) * turnSpeed[i]);
                            dirY[i] = -Math.abs(fromFixedRounded(TrigTable.sin(newAngle) * turnSpeed[i]));
                            if (left == 0) {
                                pendingTurn[i] = 0;
                                pendingRemain[i] = 0;
                            } else {
                                pendingRemain[i] = left;
                                pendingAngle[i] = newAngle;
                            }
                        }
                        if (heldOnPaddle[i]) {
                            bodyY[i] = paddleY - ballHeight;
                        }
                        activeIndices[k] = activeIndices[count - 1];
                        count--;

                        lowestBodyY = Math.max(bodyY[i], lowestBodyY);
                    } else {
                        bounceCount[i] = bounceCount[i] + 1;
                        bounces = bounces + 1;
                        // Each collision speeds the body up by bounceSpeedUp. bounceCount grows with
                        // every bounce and is reset only by a paddle contact or a hit on a cell of
                        // kind other than 5.
                        speedUpBody(i, bounceSpeedUp);
                    }
                }
            }

            int scrollBottom = paddleY + paddleHeightFp;

            // loop backwards because bodies may be removed while going through the array
            for (int i = bodyCount - 1; i >= 0; i--) {
                restX[i] = dirX[i];
                restY[i] = dirY[i];
                // Falling past paddleY + paddleHeightFp counts as a miss. Leaving the field above
                // or to the sides, or bouncing more than 200 times without a reset, is scored in
                // ballsReady and ballStock.
                if (bodyY[i] > scrollBottom) {
                    removeBody(i);
                    ballsLost = ballsLost + 1;

                } else if (bodyY[i] < 0 || bodyX[i] < 0 || bodyX[i] > boardWidthFp) {
                    removeBody(i);

                    ballsReady++;
                    ballStock++;

                } else {
                    // remove bodies stuck bouncing for too long
                    if (bounceCount[i] > 200) {
                        removeBody(i);

                        ballsReady++;
                        ballStock++;
                    }
                }

            }
        } catch (Exception e) {
            System.out.println(e);
        }

    }

    /**
     * Adds speed along the current heading. If the approximate length would exceed ballSpeedCap,
     * the vector is reset to maxBallSpeed along the same heading.
     */
    private void speedUpBody(int i, int speed) {
        int angle;
        int newVx;
        int newVy;
        int vx = dirX[i];
        int vy = dirY[i];
        angle = AngleMath.angleOf(vx, vy);
        newVx = vx + fromFixedRounded(TrigTable.cos(angle) * speed);
        newVy = vy + fromFixedRounded(TrigTable.sin(angle) * speed);
        if (AngleMath.approxLength(newVx, newVy) > ballSpeedCap) {
            vx = fromFixedRounded(TrigTable.cos(angle) * maxBallSpeed);
            dirX[i] = vx;
            vy = fromFixedRounded(TrigTable.sin(angle) * maxBallSpeed);
            dirY[i] = vy;

            return;
        }
        dirX[i] = newVx;
        dirY[i] = newVy;

    }

    /**
     * Records a hit on a cell of the given kind and may spawn an item at the cell's centre.
     * score and cellsDestroyed advance whether or not an item spawns.
     */
    private void onCellDestroyed(int kind, int col, int row) {
        bricksBroken[kind] = bricksBroken[kind] + 1;
        int r = randomInt(100);
        // dropChance[kind] is the spawn threshold on a roll from randomInt(100).
        if (r <= dropChance[kind]) {
            r = randomInt(100);
            // The second roll indexes dropTable, so dropTable needs an entry for every value
            // the roll can return.
            r = dropTable[r];
            if (bonusCount < 30) {

                int spawnX = cellLeft[col] + borderWidth - bonusWidth / 2;
                int spawnY = cellTop[row] + borderHeight - bonusHeight / 2;
                // bonusX receives the x position and bonusY the y position, both in 10-bit fixed
                // point. bonusSpeed starts negative, so the item first moves up.
                bonusKind[bonusCount] = r;
                bonusX[bonusCount] = (spawnX << 10);
                bonusY[bonusCount] = (spawnY << 10);
                bonusSpeed[bonusCount] = -1 * bonusGravity * (frameMillis / 2);
                bonusCount++;
            }
        }
        score += brickPoints[kind];
        cellsDestroyed = cellsDestroyed + 1;
    }

    // Applies damage to the tile at (col, row); returns true when the tile is destroyed.
    private boolean hitTile(int col, int row, boolean direct, int damage) {
        int type;
        if ((type = cellKind[row][col]) <= 0) {
            return false;
        }
        int effect;
        if ((effect = cellEffect[row][col]) >= 0) {
            activeDelay[effect] = hitAnimFrames + 1;
            if (type == 8) {
                activeTimer[effect] = regrowTicks;
            } else {
                activeTimer[effect] = -1;
            }
        } else {
            activeCol[activeCount] = col;
            activeRow[activeCount] = row;
            activeDelay[activeCount] = hitAnimFrames + 1;
            if (type == 8) {
                activeTimer[activeCount] = regrowTicks;
            } else {
                activeTimer[activeCount] = -1;
            }
            cellEffect[row][col] = activeCount;
            activeCount++;
        }
        if (type == 5) {
            cellSolid[row][col] = true;
            return false;
        }
        if (damage > 0 && !cellSolid[row][col]) {
            cellSolid[row][col] = true;
            // breakableCount counts only types other than 5, 6, 7 and 8 that have been hit but not
            // yet destroyed, so the same type test must be used when it is decremented below.
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                breakableCount++;
            }
            damage--;
        }
        cellHealth[row][col] -= damage;
        if (cellHealth[row][col] <= 0) {
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                breakableCount--;
            }
            blockCount--;
            cellKind[row][col] = -2;
            return true;
        }
        return false;
    }

    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    private void drawBackground() {
        resetGraphicsState(bufferGraphics);
        bufferGraphics.setColor(0xff00);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        int x = (15 * cellWidth - bufferWidth) / 2;
        int maxItems = (bufferHeight + cellHeight) / cellHeight;
        for (int i = 0; i < maxItems; i++) {
            for (int j = 0; j <= 15; j++) {
                int tileX = j * cellWidth - x;
                int tileY = -i * cellHeight + (bufferHeight - cellHeight);
                drawTile(bufferGraphics, tileX, tileY, 5, 255, false, 0);
            }
        }
    }

    private void drawStatusBar(boolean showScore, boolean clear, boolean showMessage)
    {
        if (showMessage)
        {
            if (clear)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
            bufferGraphics.setColor(0);
            if (messageId != 18)
                bufferGraphics.setColor(bonusColors[messageColor]);
            drawText(bufferGraphics, messageId, bufferWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (showScore) {
            if (messageTimer <= 0)
            {
                if (clear)
                {
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                }
                drawNumber(bufferGraphics, 2, 0, score, 13, true, false, false);
                return;
            }
        } else
        {
            if (clear)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
            bufferGraphics.setColor(0);
            char[] label = loadString(0);
            bufferGraphics.drawChars(label, 0, charCount, 2, 0, Graphics.TOP | Graphics.LEFT);

            int x = 2 + font.charsWidth(label, 0, charCount);

            x += drawNumber(bufferGraphics, x, 0, currentLevel, 3, false, false, false);
            x += halfFontHeight;

            bufferGraphics.drawImage(ballImages[0], x, bufferHeight / 2 - halfBallHeight, Graphics.LEFT | Graphics.TOP);
            x += ballWidth + 2;

            x += 2;
            drawNumber(bufferGraphics, x, 0, ballStock, 6, false, false, false);
        }
    }

    private void updateCamera(int newScrollY) {
        // keep the paddle inside the visible area
        int min = Math.min(newScrollY, (paddleY + paddleHeightFp - (screenHeight << 10)) >> 10);
        originY = Math.min(bufferHeight, -min);
        cameraTop = -originY;
        cameraBottom = cameraTop + screenHeight;
        firstVisibleLayer = Math.max(0, cameraTop / layerHeight);
        lastVisibleLayer = Math.min(layerCount - 1, cameraBottom / layerHeight);
    }

    private void updateTitleMenu() {
        if (isSoundOn()) {
            setCommands(cmdQuit, cmdMenuSoundOn);
        } else {
            setCommands(cmdQuit, cmdMenuSoundOff);
        }
        moveBodies(false);
        // background scrolls up and down, pausing at each end
        if (scrollPause > 0) {
            scrollPause--;
        } else {
            scrollPosFp += scrollStep;
            if (scrollPosFp > boardHeightFp - (screenHeight << 10)) {
                scrollPosFp = boardHeightFp - (screenHeight << 10);
                scrollStep = -1 * Math.abs(scrollStep);
                scrollPause = frameMillis << 1;
            } else if (scrollPosFp < 0) {
                scrollPosFp = 0;
                scrollStep = Math.abs(scrollStep);
                scrollPause = frameMillis << 1;
            }
        }

        updateCamera(scrollPosFp >> 10);
        if (firePressed) {
            switch (menuIndex) {
            case 0:
                gameTimer.setInGame(true);
                setFrameInterval(gameTimer.getBusyTime() + 1000L);
                // A negative saved score means there is no saved game, so a fresh game starts at
                // level 1 with 3 balls.
                if (savedGame[0][0] < 0L) {
                    currentLevel = 1;
                    ballStock = 3;
                    setState(20);
                    clearGrid();
                    initCells();
                    setupRow = 0;
                    previewReady = false;
                    setCommands(cmdBack, null);
                    break;
                }
                // Saved rows: 0 score, 1 ball stock, 2 level, 3 paddle width in 1/1024 pixels, 4
                // shots, 5 one-volley streak, 6 levels cleared, 7 run stats. Row 7 must have at least
                // runStats.length entries.
                try {
                    currentLevel = (int) savedGame[2][0];
                    ballStock = (int) savedGame[1][0];
                    shots = (int) savedGame[4][0];
                    levelsCleared = (int) savedGame[6][0];
                    oneVolleyStreak = (int) savedGame[5][0];
                    score = savedGame[0][0];
                    setPaddleWidth((int) (savedGame[3][0] >> 10));
                    for (int i = 0; i < runStats.length; i++) {
                        runStats[i] = savedGame[7][i];
                    }
                    setState(4);
                    setCommands(null, null);
                    break;
                } catch (Exception e) {
                    resetSavedGame();
                    setState(2);
                    break;
                }
            case 1:
                setState(18);
                gameTimer.setInGame(true);
                setFrameInterval(gameTimer.getBusyTime() + 1000L);
                break;
            case 2:
                setState(19);
                break;
            case 3:
                setState(22);
                setCommands(cmdBack, null);
                break;
            case 4:
                setState(23);
                setCommands(cmdBack, null);
                break;
            case 5:
                setState(17);
                setCommands(cmdBack, null);
                break;
            case 6:
                quitGame();
                break;
            default:
                break;
            }
        } else if (upPressed) {
            menuIndex--;
        } else if (downPressed) {
            menuIndex++;
        } else if (quitRequested) {
            quitGame();
        }

        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
    }

    private static void quitGame() {
        gameTimer.exitApp();
    }

    private void initGame() {
        // The screen is 13 cells wide but the grid has 15 columns, so layerOffsetX is negative and
        // centres the overflow. Example: width 176 gives cellWidth 13, boardWidth 195 and
        // layerOffsetX -9.
        cellWidth = screenWidth / 13;
        cellHeight = cellWidth * cellAspect >> 10;
        borderWidth = cellWidth / 2;
        borderHeight = cellHeight / 2;
        cellWidthFp = cellWidth << 10;
        cellHeightFp = cellHeight << 10;
        boardWidth = cellWidth * 15;
        boardHeight = cellHeight * 30;
        boardWidthFp = boardWidth << 10;
        boardHeightFp = boardHeight << 10;
        boardCenterXFp = boardWidthFp / 2;
        layerOffsetX = (screenWidth - boardWidth) / 2;
        originY = 0;
        ballHeight = Math.max(cellHeight / 2, cellWidth / 3);
        ballHeight = Math.max(1, ballHeight);
        ballWidth = ballHeight;
        ballWidthFp = ballHeight << 10;
        halfBallWidth = Math.max(1, ballWidth / 2);
        halfBallHeight = Math.max(1, ballHeight / 2);
        ballHeightFp = ballHeight << 10;
        halfBallWidthFp = ballWidthFp / 2;
        defaultPaddleWidth = cellWidth * paddleCells >> 10;
        maxPaddleWidth = maxPaddleCells * cellWidth >> 10;
        minPaddleWidth = defaultPaddleWidth / 2;
        minPaddleWidth = Math.max(4, minPaddleWidth);
        // The minimum and maximum paddle widths must be set before this call, because it clamps
        // against them.
        setPaddleWidth(defaultPaddleWidth);
        paddleHeight = Math.max((cellHeightFp / 2) >> 10, (cellWidthFp / 2) >> 10);
        paddleHeightFp = paddleHeight << 10;
        layerHeight = screenHeight;
        // The ceiling of boardHeight / layerHeight. Example: boardHeight 390 with layerHeight 208
        // gives 2 layers.
        layerCount = boardHeight / layerHeight;
        if (layerHeight * layerCount < boardHeight) {
            layerCount++;
        }

        layerImages = new Image[layerCount];
        layerGraphics = new Graphics[layerCount];
        for (int i = 0; i < layerCount; i++)
        {
            layerImages[i] = Image.createImage(screenWidth, layerHeight);
            layerGraphics[i] = layerImages[i].getGraphics();
        }

        // Both loops write one boundary past the last cell, so cellLeft and cellLeftFp need at least
        // 16 entries, and cellTop and cellTopFp at least 31.
        for (int i = 0; i <= 15; i++)
        {
            cellLeft[i] = i * cellWidth;
            cellLeftFp[i] = cellLeft[i] << 10;
        }

        for (int i = 0; i <= 30; i++)
        {
            cellTop[i] = i * cellHeight;
            cellTopFp[i] = cellTop[i] << 10;
        }

        bulletWidth = bulletWidthRatio * cellWidth >> 10;
        bulletWidth = Math.max(1, bulletWidth);
        bulletWidthFp = bulletWidth << 10;
        bulletHeight = bulletHeightRatio * cellHeight >> 10;
        bulletHeightFp = bulletHeight << 10;
        int steps = borderHeight;
        bevelSteps = new int[7];
        bevelInsets = new int[steps];
        for (int i = 0; i <= 6; i++)
        {
            bevelSteps[i] = fromFixed(((i - 1) << 10) / 6 * steps);
        }
        for (int i = 0; i < steps; i++)
        {
            bevelInsets[i] = i + 1;
        }
    }

    private void setPaddleWidth(int width) {
        // The maximum is applied first and the minimum second, so the minimum wins if the limits
        // cross. The half width is halved as an integer first. Example: width 25 gives
        // halfPaddleWidthFp 12288, not 12800.
        paddleWidth = Math.min(width, maxPaddleWidth);
        paddleWidth = Math.max(paddleWidth, minPaddleWidth);
        halfPaddleWidth = paddleWidth / 2;
        paddleWidthFp = paddleWidth << 10;
        halfPaddleWidthFp = (paddleWidth / 2) << 10;
    }

    private void createPaddleImage() {
        paddleImageReady = true;
        // The image holds both variants stacked, each paddleHeight tall, at the maximum paddle
        // width.
        paddleImage = Image.createImage(maxPaddleWidth, paddleHeight << 1);
        Graphics gfx = paddleImage.getGraphics();
        gfx.setFont(font);
        paddleWidth = maxPaddleWidth;
        int face = 0xffffff;
        int light = 0xdddddd;
        int middle = 0xcccccc;
        int dark = 0xbbbbbb;
        int shadow = 0x999999;
        // two variants stacked vertically: normal and highlighted
        for (int variant = 0; variant < 2; variant++)
        {
            if (variant == 1)
            {
                face = 0xccffcc;
                light = 0x88ff88;
                middle = 0x00ff00;
                dark = 0x00cc00;
                shadow = 0x008800;
            }
            int offsetY = variant * paddleHeight;
            int offsetX = 0 + paddleWidth;
            int offsetY2 = offsetY + paddleHeight;
            gfx.setColor(face);
            gfx.fillRect(0, offsetY, paddleWidth, paddleHeight);
            // right side
            gfx.setColor(shadow);
            gfx.fillRect(offsetX - halfPaddleWidth, offsetY, halfPaddleWidth, paddleHeight);
            // bevelled top and bottom edges
            int sizeSteps = paddleHeight / 2;
            int lastRow = offsetY2 - 1;
            for (int i = 0; i < sizeSteps; i++)
            {
                gfx.setColor(light);
                gfx.drawLine(i, offsetY + i, offsetX - i - 1, offsetY + i);
                gfx.setColor(dark);
                gfx.drawLine(i, lastRow - (i + 1), offsetX - i - 1, lastRow - (i + 1));
            }
            // fill inside with the main colour
            if (sizeSteps > 0)
            {
                int offset = bevelInsets[sizeSteps - 1];
                gfx.setColor(middle);
                gfx.fillRect(offset + 0, offsetY + offset, paddleWidth - (offset << 1) - 1, paddleHeight - (sizeSteps << 1) - 1);
            } else
            {
                gfx.setColor(middle);
                gfx.fillRect(0, offsetY, paddleWidth, paddleHeight);
            }
            // outline on the bottom and right side
            gfx.setColor(0);
            gfx.drawLine(0, offsetY2 - 1, offsetX - 1, offsetY2 - 1);
            gfx.drawLine(offsetX - 1, offsetY, offsetX - 1, offsetY2 - 1);
        }
    }

    private void startLevel()
    {
        for (int i = 0; i < bricksBroken.length; i++)
        {
            bricksBroken[i] = 0;
        }

        messageTimer = -1;
        // paddleBrake is computed before paddleAccel is rescaled, so it uses the unscaled value.
        // garageValues[n] / 100 is a factor out of 1024. Example: 102400 gives 1024, which
        // leaves the speed unchanged. maxPaddleSpeed, paddleAccel and spinSpeed are static and scaled
        // in place, so setFrameInterval must reset them before every call.
        paddleBrake = paddleAccel * (garageValues[3] / 100) >> 10;
        paddleFriction = garageValues[2] / 100;
        maxPaddleSpeed = maxPaddleSpeed * (garageValues[0] / 100) >> 10;
        paddleAccel = paddleAccel * (garageValues[1] / 100) >> 10;
        spinSpeed = spinSpeed * (garageValues[4] / 100) >> 10;
        smoothSteering = garageValues[5] == 0;
        paddleVx = 0;
        levelFrames = 0;
        paddleY = boardHeightFp - cellHeightFp;
        paddleX = boardCenterXFp - halfPaddleWidthFp;
        paddleTargetY = paddleY;
        gameTimer.setInGame(true);
        levelFrames = 0;
        ballDamage = 1;
        buildLevel(currentLevel);
        bonusCount = 0;
        bulletCount = 0;
        bodyCount = 0;
        ballDamage = 1;
        paddleGuns = false;
        stickyPaddle = false;
        setState(5);
        paddleTargetY = paddleY;
        ballsShot = 0;
        bestStreak = 0;
        streak = 0;
        bestChain = 0;
        bestCombo = 0;
        paddleHits = 0;
        bonusesCaught = 0;
        bonusesLanded = 0;
        cellsDestroyed = 0;
        ballsLost = 0;
        volleysFired = 0;
        bounces = 0;
        shots = Math.max(1, shots);
        // shots is kept at 1 or more, so at least one ball is ready whenever ballStock is
        // positive.
        ballsReady = Math.min(ballStock, shots);
        volleySize = ballsReady;
        if (currentLevel > 0) {
            drawStatusBar(false, true, false);
        } else {
            drawBackground();
        }

        if (currentLevel > 0) {
            setCommands(null, null);
        } else if (currentLevel < 0) {
            if (isSoundOn()) {
                setCommands(cmdBack, cmdSoundOn);
            } else {
                setCommands(cmdBack, cmdSoundOff);
            }
        }
        // The first argument is at least boardHeightFp, which is never below the paddle term in
        // updateCamera. So the camera starts aligned to the paddle.
        updateCamera(Math.max(boardHeightFp, (paddleY - (cellHeightFp << 2)) >> 10));
    }

    private void setCommands(Command sLeft, Command sRight) {
        if ((this.leftCommand != sLeft || this.rightCommand != sRight) && (this.leftCommand != sRight || this.rightCommand != sLeft)) {
            gameTimer.removeCommand(this.rightCommand);
            gameTimer.removeCommand(this.leftCommand);
            // The pair keeps its order when the left one is OK or the right one is EXIT, and is
            // swapped otherwise.
            if (sLeft != null && sLeft.getCommandType() == Command.OK || sRight != null && sRight.getCommandType() == Command.EXIT) {
                this.leftCommand = sLeft;
                this.rightCommand = sRight;
            } else {
                this.leftCommand = sRight;
                this.rightCommand = sLeft;
            }

            if (this.leftCommand != null) {
                gameTimer.addCommand(this.leftCommand);
            }

            if (this.rightCommand != null) {
                gameTimer.addCommand(this.rightCommand);
            }
        }
    }

    private void tick() {
    int endRequested;

    endRequested = 0;
    prevScore = score;
    wasSticky = stickyPaddle;

    if (messageTimer == 0) {
      if (currentLevel > 0) {
        drawStatusBar(true, true, false);
      }
    }
    else {
      messageTimer--;
    }

    if (currentLevel == -1 && bodyCount < 3) {
        ballsReady = 3 - bodyCount;
    }
    else if (ballsReady == 0 && bodyCount == 0) {
        streak = 0;
        oneVolleyStreak = 0;
        if (currentLevel > 0) {
          messageTimer = -1;
          drawStatusBar(false, true, false);
        }
        if (ballStock > 0) {
        ballsReady = Math.min(ballStock, shots);
        volleySize = ballsReady;
        ballDamage = 1;
        setPaddleWidth(defaultPaddleWidth);
          stickyPaddle = false;
          paddleGuns = false;
      }
      // no balls left in stock: the run ends below
      else {
        endRequested = 1;
      }
    }

    // swing the aim back and forth while balls wait to be shot
    if (ballsReady > 0) {
      // Triangle wave over 6*frameMillis frames: the value climbs 0..2047 and is folded back above
      // 1024, so it runs 0 to 1024 and back. With frameMillis 10, frame 15 gives (15<<10)/30 =
      // 512, and frame 45 gives 1536, folded to 512.
      int arcFraction = (levelFrames % (6 * frameMillis) << 10) / (3 * frameMillis);
      if (arcFraction > 1024) {
        arcFraction = 2048 - arcFraction;
      }
      // Maps 0..1024 onto -aimRange/2..+aimRange/2, then centres it on 90<<10, matching the limits
      // used when shooting.
      aimAngle = aimRange*arcFraction - ((aimRange << 10) / 2);
      aimAngle >>= 10;
        aimAngle += 90 << 10;
    }

    levelCleared = false;
    levelFrames++;

    if (currentLevel >= 0 && levelFrames == 1) {
      setState(11);
      setCommands(null, null);
      return;
    }

    levelCleared = breakableCount == 0;

    if (paddleVx > 0) {
      if (!rightHeld) {
        // paddleFriction is 1024-scaled. Pressing the opposite key brakes by 2*paddleBrake instead, and
        // the clamp below stops braking from reversing the direction.
        paddleVx *= paddleFriction;
        paddleVx >>= 10;
      }
      else if (leftHeld) {
        paddleVx -= paddleBrake << 1;
      }
      if (paddleVx < 0) {
        paddleVx = 0;
      }
    }

    if (paddleVx < 0) {
      if (!leftHeld) {
        paddleVx *= paddleFriction;
        paddleVx >>= 10;
      }
      else if (rightHeld) {
        paddleVx += paddleBrake << 1;
      }
      if (paddleVx > 0) {
        paddleVx = 0;
      }
    }
    if (leftHeld) {
      paddleVx -= paddleAccel;
    }
    else if (rightHeld) {
      paddleVx += paddleAccel;
    }
    // *** Cut acceleration ***
    paddleVx = Math.min(maxPaddleSpeed, paddleVx);
    paddleVx = Math.max(-maxPaddleSpeed, paddleVx);
    int leftBound = cellWidthFp;
    int rightBound = boardWidthFp - cellWidthFp - paddleWidthFp;
    // correct movement if it goes out of bounds
    paddleX = Math.max(paddleX, leftBound);
    paddleX = Math.min(paddleX, rightBound);
    // Limits paddleVx so that paddleX + paddleVx, applied later this tick, stays within the bounds.
    paddleVx = Math.max(paddleVx, leftBound - paddleX);
    paddleVx = Math.min(paddleVx, rightBound - paddleX);

        for (int i = bulletCount - 1; i >= 0; i--) {
      boolean charged = false;

        bulletY[i] -= bulletSpeed;
        int ex1 = (bulletY[i] >> 10) / cellHeight;
        int ex2 = ((bulletX[i] >> 10) / cellWidth);
        int ex3 = (((bulletX[i] + bulletWidthFp) >> 10) / cellWidth);

      // Checks every column the bullet spans and stops at the first non-empty cell. The bullet is
      // used up even when hitTile does not destroy the cell.
      for (int x = ex2; !charged && x <= ex3; x++) {
          int element = cellKind[ex1][x];

        if ( element > 0) {
          if (hitTile(x, ex1, false, 1)) {
              onCellDestroyed(element, x, ex1);
          }
            bulletX[i] = bulletX[bulletCount - 1];
            bulletY[i] = bulletY[bulletCount - 1];
            bulletCount--;

          charged = true;
        }
      }
    }

    moveBodies(true);

        for (int i = bonusCount - 1; i >= 0; i--) {
            boolean collided = false;
        // bonusSpeed is the fall speed: it grows by bonusGravity each tick, capped at maxBallSpeed.
        bonusY[i] += bonusSpeed[i];
        bonusSpeed[i] += bonusGravity;
        bonusSpeed[i] = Math.min(maxBallSpeed, bonusSpeed[i]);
        boolean a = bonusY[i] + (bonusHeight << 10) >= paddleY;
        boolean b = bonusX[i] < paddleX + paddleWidthFp;
        boolean c = bonusX[i] + (bonusWidth << 10) >= paddleX;

        if (a && b && c) {
          score += bonusPoints[bonusKind[i]];
          bonusesCaught++;
          bonusesLanded++;
          if (bonusKind[i] < 2) {
            streak++;
            bestStreak = Math.max(streak, bestStreak);
          }
            final int kind = bonusKind[i];
            // Width is read before setPaddleWidth changes paddleWidth, so the paddle shifts by half the
            // change and keeps its centre. Shrinking 64 to 48 moves paddleX 8<<10 to the right.
            final int widthBefore = paddleWidth;
            messageColor = kind;
            switch (kind) {
            case 0:
                for (int x = bodyCount - 1; x >= 0; x--) {
                    speedUpBody(x, ballSpeed / 5);
                }
                messageId = 100;
                break;
            case 1: // shrink the paddle around its centre
              setPaddleWidth(paddleWidth * 3 / 4);
              paddleX += ((widthBefore - paddleWidth) / 2) << 10;
              stickyPaddle = false;
              paddleGuns = false;
              messageId = 101;
              break;
            case 2: // duplicate every ball
              for (int x = bodyCount - 1; x >= 0 && bodyCount < 64; x--) {
                    addBody(bodyX[x], bodyY[x], dirX[x] * 3 / 4, dirY[x] * 3 / 4, heldOnPaddle[x], paddleOffset[x]);
              }
              ballDamage = 1;
              messageId = 13;
              break;
            case 3: { // reset ball speed, keeping the direction
            for (int x = bodyCount - 1; x >= 0; x--) {
                final int ang = AngleMath.atan2(dirX[x], dirY[x]);
                // max(min(a, b), a) is always a, so every ball ends up at speed ballSpeed whatever
                // maxBallSpeed is.
                final int deaccel = Math.max(Math.min(ballSpeed, maxBallSpeed), ballSpeed);
                dirX[x] = TrigTable.cos(ang) * deaccel;
                dirX[x] = dirX[x] >> 10;
                dirY[x] = TrigTable.sin(ang) * deaccel;
                dirY[x] = dirY[x] >> 10;
              }
              messageId = 12;
            }
            break;
            case 4: // widen the paddle around its centre
              setPaddleWidth(paddleWidth + (cellWidth << 1));
              paddleX -= ((paddleWidth - widthBefore) / 2) << 10;
              stickyPaddle = false;
              paddleGuns = false;
              messageId = 18;
              break;
            case 5: // extra ball
                ballStock++;
                messageId = 14;
                break;
            case 6:
              stickyPaddle = true;
              paddleGuns = false;
              ballDamage = 1;
              messageId = 20;
              break;
            case 7:
              ballDamage = 500;
              stickyPaddle = false;
              paddleGuns = false;
              messageId = 16;
              break;
            case 8:
              paddleGuns = true;
              stickyPaddle = false;
              ballDamage = 1;
              messageId = 19;
              break;
            default:
              break;
          }
          // Only with balls in play; otherwise messageTimer is left alone.
          if (bodyCount > 0) {
            messageTimer = frameMillis;
            drawStatusBar(false, true, true);
          }
          removeBonus(i);
          collided = true;
        }
        // missed bonus fell below the bottom edge
        if (!collided) {
          // A missed bonus raises bonusesLanded but not bonusesCaught, so bonusesCaught == bonusesLanded later
          // means every bonus was caught.
          if (bonusY[i] > paddleY + paddleHeightFp) {
            bonusesLanded++;
            removeBonus(i);
          }
        }
      }
      if (prevScore != score && currentLevel > 0) {
        drawStatusBar(ballsReady == 0, false, false);
      }

      // ***** position Scroll *****
      if (bodyCount == 0) {
          lowestBodyY = paddleY;
      }

      if (breakableCount > 0) {
      }
      else {
        levelCleared = true;
      }
    updateCamera((lowestBodyY - (cellHeightFp << 2)) >> 10);
    paddleX += paddleVx;

    // Glides paddleY toward paddleTargetY by paddleRiseStep per tick without overshooting.
    if (paddleY > paddleTargetY) {
      // moving map
      paddleY -= paddleRiseStep;
      if (paddleY < paddleTargetY) {
        paddleY = paddleTargetY;
      }
    }
    else if (lowestBodyY < paddleY - (cellHeightFp * 3) && upHeld && paddleY > cellHeightFp * 3) {
        int ey = (paddleY - paddleRiseStep) >> 10;
        int ey2 = ey / cellHeight;

        int y = ey2;
      boolean countLeft = true;

      int startY = Math.max(1, y - 3);
      int endY = y;

      // the rows above may only hold empty cells or walls
      for (int y2 = startY; countLeft && y2 <= endY; y2++) {
          for (int x = 1; countLeft && x < 14; x++) {
            countLeft = countLeft && (cellKind[y2][x] <= 0 || cellKind[y2][x] == 5);
          }
      }

      if (countLeft) {
        countRowWalls(y);
          paddleTargetY = ey2 * cellHeightFp;
      }
    }

    if (endRequested != 0) {
      setState(9);
      gameOverStarted = false;
      setCommands(null, null);
    }
    else if (levelCleared) {
      ballStock += Math.min(bodyCount, volleySize);
          addBrickStock();
        saveBricks();

        try {
      hitsPerBall = 1000 * cellsDestroyed / ballsShot;
        }
        catch (Exception e) {
      hitsPerBall = 0;
    }

        try {
      hitsPerPaddle = 1000 * cellsDestroyed / paddleHits;
        }
        catch (Exception e) {
      hitsPerPaddle = 0;
    }

    int levelTimeLocal = levelFrames * frameMillis;
      distanceUnits = fromFixedRounded(1000 * (startPaddleY - paddleY)) / cellHeight;
      hitsPerSecond = 1000000 * cellsDestroyed / levelTimeLocal;

      hitsPerBall = (hitsPerBall / 10) * 10;
      hitsPerPaddle = (hitsPerPaddle / 10) * 10;
      distanceUnits = (distanceUnits / 10) * 10;
      hitsPerSecond = (hitsPerSecond / 10) * 10;

      noBallLost = perfectClear = allBonusesCaught = allCellsCleared = false;

      if (ballsLost == 0) {
        noBallLost = true;
      }
      if (bonusesCaught == bonusesLanded) {
          allBonusesCaught = true;
      }
      if (blockCount == 0) {
          allCellsCleared = true;
      }

      if (noBallLost && allBonusesCaught && allCellsCleared) {
          perfectClear = true;
      }

      if (volleysFired == 1) {
          oneVolleyStreak++;
      }

      levelsCleared++;

      // Example: hitsPerBall 800, hitsPerSecond 400, bonusesCaught 3 and hitsPerPaddle 500 give 80 + 200 +
      // 300 + 500 = 1080.
      clearBonusBase = 0;
      clearBonusBase += hitsPerBall * 100 / 1000;
      clearBonusBase += hitsPerSecond * 500 / 1000;
      clearBonusBase += bonusesCaught * 100;
      clearBonusBase += hitsPerPaddle;


      multiplier = 1000;
          multiplier += 50 * bestChain;
          multiplier += 50 * bestCombo;
          multiplier += 50 * bonusesCaught;
      multiplier += 500 * oneVolleyStreak;
          multiplier += 200 * levelsCleared;
      multiplier += distanceUnits / 50;
      clearBonus = clearBonusBase * multiplier / 1000;
      if (noBallLost) {
          clearBonus <<= 1;
      }
      if (allCellsCleared) {
          clearBonus <<= 1;
      }
      if (allBonusesCaught) {
          clearBonus <<= 1;
      }
      if (perfectClear) {
          clearBonus *= 5;
      }

    setCommands(cmdDetails, null);
    gameTimer.setInGame(true);
    setFrameInterval(gameTimer.getBusyTime() + 1000);
    setState(8);
    scrollPosFp = paddleY;
    } else if (saveRequested) {

        resetSavedGame();

        setState(2);

    }
    else if (backRequested) {
      setFrameInterval(gameTimer.getBusyTime() + 1000);
      setState(18);
    }
    else if (pauseRequested) {
      enterPause(true);
    }
    else if (soundOnPicked || soundOffPicked) {
      if (currentLevel > 0) {
        if (isSoundOn()) {
          setCommands(cmdPause, cmdSoundOn);
        }
        else {
          setCommands(cmdPause, cmdSoundOff);
        }
      }
      else {
        if (isSoundOn()) {
          setCommands(cmdBack, cmdSoundOn);
        }
        else {
          setCommands(cmdBack, cmdSoundOff);
        }
      }
    }

    // release the balls held on the paddle
    if ((stickyPaddle && firePressed) || ( wasSticky && !stickyPaddle)) {
        // Paddle speed as a 1024-scaled fraction of maxPaddleSpeed, within -1024..1024 because paddleVx
        // is clamped. At paddleVx = maxPaddleSpeed/2, dirX gains maxBallSpeed/4.
        final int speed = (paddleVx << 10) / maxPaddleSpeed;
        for (int c = bodyCount - 1; c >= 0; c--) {
            if (heldOnPaddle[c]) {
          // activate
          heldOnPaddle[c] = false;
                bodyX[c] = paddleX + halfPaddleWidthFp + (halfPaddleWidthFp * paddleOffset[c] >> 10) - halfBallWidthFp;
                bodyY[c] = paddleY - ballHeightFp;
                dirX[c] += speed * (maxBallSpeed / 2) >> 10;
          }
        }
      }

    // *************** shooting ***************
      if (firePressed) {
        if (ballsReady > 0) {
        if (currentLevel > 0) {
          drawStatusBar(true, true, false);
        }
        volleysFired++;
      }
      int curAng = aimAngle;

        int minAngleA = (90 << 10) - aimRange / 2;
        int minAngleB = (90 << 10) + aimRange / 2;
        int width = ((ballsReady / 2 << 10) << 2) / 2;
      // keep the whole fan of shots inside the aiming arc
      if (curAng + width > minAngleB) {
        curAng = minAngleB - width;
      }
      else if (curAng - width < minAngleA) {
        curAng = minAngleA + width;
      }
        final int pY = paddleY - ballHeightFp;
        int angle = 0;
        int pX = paddleX + halfPaddleWidthFp - halfBallWidthFp;

      for (int c = 0; c < ballsReady; c++) {
          int step;
          if (c > 0) {
          // odd shots go to one side, even ones to the other
          if (c % 2 == 1) {
              step = (c + 1) / 2;
            angle = curAng - ((step << 10) << 2) / 2;
          }
          else {
              step = (c + 1) / 2;
            angle = curAng + ((step << 10) << 2) / 2;
          }
        }
        else {
          angle = curAng;
        }

        int dx = TrigTable.cos(angle) * ballSpeed;
        int dy = TrigTable.sin(angle) * ballSpeed;

          addBody(pX, pY, dx >> 10, -(dy >> 10), false, 0);
          ballsShot++;
            ballStock--;
        }

        ballsReady = 0;

        // Adds a pair of bullets at the paddle's two ends, only while fewer than six are active.
        if (paddleGuns && bulletCount < 6) {
            final int aX1 = paddleX;
            final int aX2 = paddleX + paddleWidthFp - bulletWidthFp;
            bulletX[bulletCount] = aX1;
            bulletY[bulletCount] = paddleY - cellHeightFp / 2 - bulletHeightFp;
            bulletCount++;

            bulletX[bulletCount] = aX2;
            bulletY[bulletCount] = paddleY - cellHeightFp / 2 - bulletHeightFp;
            bulletCount++;
        }
    }
  }

  private void addBrickStock()
    {
        for (int i = 0; i < brickStock.length; i++) {
            brickStock[i] += bricksBroken[i];
        }
    }
  private void updateShop() {
    int SPEED = 100;

    setCommands(cmdBack, null);

    if (leftPressed) {
      selectedUpgrade--;
    }
    else if (rightPressed) {
      selectedUpgrade++;
    }

    if (selectedUpgrade < -1) {
      selectedUpgrade = upgradeNames.length - 1;
    }
    else if (selectedUpgrade > upgradeNames.length - 1) {
      selectedUpgrade = -1;
    }

    int fps = (int) gameTimer.frameRate();

    if (downHeld) {
        // Per-frame step chosen so the list moves SPEED<<10 units per second at any frame rate:
        // at 20 fps, (100<<20)/20>>10 = 5120 per frame.
        shopScroll -= (SPEED << 20) / fps >> 10;
    }
    else if (upHeld) {
        shopScroll += (SPEED << 20) / fps >> 10;
    }
    shopScroll = Math.max(minShopScroll, shopScroll);
    shopScroll = Math.min(0, shopScroll);

    canBuy = false;

      // Buyable only below the maximum level and when every stock in brickStock covers its cost.
      if (selectedUpgrade >= 0 && upgradeLevels[selectedUpgrade] < maxUpgradeLevels[selectedUpgrade]) {
      canBuy = true;
          for (int i = 0; i < upgradeRequirements[selectedUpgrade].length; i++) {
              canBuy = canBuy && upgradeRequirements[selectedUpgrade][i] <= brickStock[i];
          }
      }

      if (firePressed) {
      if (canBuy) {
              upgradeLevels[selectedUpgrade]++;
              for (int i = 0; i < upgradeRequirements[selectedUpgrade].length; i++) {
                  brickStock[i] -= upgradeRequirements[selectedUpgrade][i];
              }
              scaleRequirements(selectedUpgrade);
              setupValues[selectedUpgrade] = setupDefaults[selectedUpgrade] + upgradeLevels[selectedUpgrade];
          }
    }
    else if (backRequested) {
      saveUpgrades();
      saveBricks();
      setState(3);
    }
  }

  private void scaleRequirements(int level) {
    final int index = upgradeLevels[level];
    for (int c = 0; c < upgradeRequirements[level].length; c++) {
      upgradeRequirements[level][c] = baseRequirements[level][c] * (index + 1);
    }
  }

  private void updateSetup()
    {
    if (upPressed) {
        setupRow--;
      setupRow = Math.max(0, setupRow);
      setupValueFp = setupValues[setupRow] << 10;
    }
    else if (downPressed) {
        setupRow++;
      setupRow = Math.min(setupValues.length - 1, setupRow);
      setupValueFp = setupValues[setupRow] << 10;
    }

    boolean up = false;
    boolean down = false;

    if (leftHeld) {
      up = true;
    }
    else if (rightHeld) {
      down = true;
    }
    if (!down && !up) {
        valueSpeed = 0;
      setupValueFp = setupValues[setupRow] << 10;
    }

    if (down) {
        valueSpeed += valueAccel;
    }
    else if (up) {
        valueSpeed -= valueAccel;
    }

    // valueSpeed accelerates while a key is held, and the result is kept within setupMinimums ..
    // setupMinimums + upgradeLevels.
    setupValueFp += valueSpeed;
    setupValues[setupRow] = fromFixedRounded(setupValueFp);
    setupValues[setupRow] = Math.max(setupMinimums[setupRow], setupValues[setupRow]);
    setupValues[setupRow] = Math.min(setupValues[setupRow], setupMinimums[setupRow] + upgradeLevels[setupRow]);

    previewAge++;
    if (valueSpeed != 0 && setupRow == 3) {
      previewAge = 0;
      previewReady = false;
    }

    // *** start with selected options ***
    if (firePressed) {
      currentLevel = setupValues[3];
      ballStock = setupValues[0];
      shots = setupValues[2];
      levelsCleared = oneVolleyStreak = 0;
      // The whole sum is shifted, giving defaultPaddleWidth + setupValues[1]*cellWidth/4. A value of
      // 2 with cellWidth 16 adds 8.
      setPaddleWidth((defaultPaddleWidth << 10) + (setupValues[1] << 10) / 4 * cellWidth >> 10);
      score = 0;
        for (int i = 0; i < runStats.length; i++) {
            runStats[i] = 0;
        }
      saveSetup();
      setCommands(cmdPause, null);
      setState(4);
    }
    else if (backRequested) {
      saveSetup();
      setCommands(cmdQuit, null);
      clearGrid();
      loadLevelTiles(0);
      initCells();
      setState(2);
    }
    else if (previewReady || previewAge < 1) {
    }
    else {
      // rebuild the preview field with walls on top and both sides
      clearGrid();
      loadLevelTiles(setupValues[3]);
      for (int x = 0; x < 15; x++) {
        setTile(x, 0, 5, true);
      }
      for (int y = 1; y < 30; y++) {
        setTile(0, y, 5, true);
        setTile(14, y, 5, true);
      }
      initCells();
      previewReady = true;
    }
  }

    // counts the wall cells at the left and right ends of a row
    private void countRowWalls(int y) {
    boolean countLeft = false;
    leftWalls = 0;
      // leftWalls stops at 14 even for a row made entirely of walls, while divisor can reach 15.
      for (int x = 0; !countLeft && x < 14; x++) {
          if (cellKind[y][x] == 5) {
        leftWalls++;
      }
      else {
        countLeft = true;
      }
    }
    boolean countRight = false;
    rightWalls = 0;
      for (int x = 14; !countRight && x >= 0; x--) {
          if (cellKind[y][x] == 5) {
        rightWalls++;
      }
      else {
        countRight = true;
      }
    }
  }

    private void checkHighScore()
  {
    if (fireHeld) {
        for (int c = 0; c < newlyCompleted.length; c++) {
            newlyCompleted[c] = false;
        }
        collectRunStats();
        runStats[2] += 1;
        runStats[3] += score;
        for (int c = 0; c < runStats.length; c++) {
          newlyCompleted[c] = addStatProgress(c, runStats[c], true);
        }
        saveStats();
        addBrickStock();
        saveBricks();

        resetSavedGame();

        int position = 100; // at bottom of table
      for (int z = 0; z < 100; z++) {
          if (score > highScores[z][1]) {
          for (int y = 98; y >= z; y--) {
            highScores[y + 1][0] = highScores[y][0];
            highScores[y + 1][1] = highScores[y][1];
          }
          highScores[z][0] = currentLevel;
          highScores[z][1] = score;

          position = z;
          highScoreIndex = z;
          saveLongGrid(highScores, "SCORES");
          break;
        }
      }

      final int entryVisible = 5;
      int newScroll = position - entryVisible / 2;
      newScroll = Math.max(0, newScroll << 10);

      enterTitleScreen();
      scoresTop = newScroll;
      gameOverFrames = 0;

      setState(24);
    }
    gameOverFrames++;
  }

  private void resetSavedGame()
    {
        for (int i = 0; i < savedGame.length; i++) {
            for (int j = 0; j < savedGame[i].length; j++) {
                savedGame[i][j] = 0;
            }
        }
        savedGame[0][0] = -1;
    saveLongGrid(savedGame, "INGAME");
  }

   // Copies string #index of the packed string table into the shared char buffer.
   private static char[] loadString(int index) {strings.getChars(stringStarts[index], stringEnds[index], charBuffer, 0);charCount = stringEnds[index] - stringStarts[index];return charBuffer;}

    public final void update(int i) {
      try{
          this.frameIndex = i;
          int phase, shade;
          if ((phase = this.frameIndex % cycleLength) > halfPeriod) shade = (cycleLength - phase) * brightnessStep; else shade = phase * brightnessStep;
          int phase2, shade2;
          if ((phase2 = (this.frameIndex + halfPeriod) % cycleLength) > halfPeriod) shade2 = (cycleLength - phase2) * brightnessStep; else shade2 = phase2 * brightnessStep;
          // pulsing grey level repeated in the upper three colour bytes
          primaryColor = (shade << 8) + (shade << 16) + (shade << 24);
          secondaryColor = (shade2 << 8) + (shade2 << 16) + (shade2 << 24);
          if (this.stateChangePending) {
                  this.stateChangePending = false;
                  if (this.nextState == -1) this.nextState = this.prevState;
                  this.prevState = currentState;
                  this.currentState = this.nextState;
          }
          switch (currentState) {
                  case 0: {
                          Runtime r = Runtime.getRuntime();
                          if (running) {
                                  setState(2);
                                  gameTimer.resetBusyTime();
                                  gameTimer.setInGame(false);
                                  setFrameInterval(10000L);
                                  if (launchAwarded) setState(24);
                          } else {
                                  // staged loading, one step per frame
                                  try {
                                          if (strings == null) {
                                                  try {
                                                          // strings is assigned before the split loop. If
                                                          // the loop throws, the empty catch swallows it and
                                                          // this stage is not run again.
                                                          DataInputStream in = new DataInputStream(Startup.instance.getClass().getResourceAsStream("/allstr.dat"));
                                                          stringStarts = new int[in.readInt()];stringEnds = new int[stringStarts.length];strings = in.readUTF();stringStarts[0] = 1;int next = 1;
                                                          for (int pos = 1; pos < strings.length(); pos++) {
                                                                  if (strings.charAt(pos) == '^') {stringStarts[next] = pos + 1;stringEnds[next - 1] = pos;next++;}
                                                          }
                                                          stringEnds[next - 1] = strings.length();
                                                          in.close();
                                                  } catch (Exception ex) {}
                                                  r.gc();
                                                  // loadProgress is the progress shown while loading. It
                                                  // only rises, from 5 to 100.
                                                  loadProgress = 5;
                                          } else if (digitImage == null) {
                                                  buildDigitImages();
                                                  r.gc();
                                                  loadProgress = 7;
                                          } else if (!BaseAssets.isLoaded()) {
                                                  BaseAssets.load();
                                                  SharedAssets.prepare();
                                                  r.gc();
                                                  loadProgress = 10;
                                          } else if (!ExtraAssets.isLoaded()) {
                                                  ExtraAssets.load();
                                                  r.gc();
                                                  loadProgress = 14;
                                          } else if (bonusSheet == null) {
                                                  createBonusSheet();
                                                  r.gc();
                                                  loadProgress = 18;
                                          } else if (!paddleImageReady) {
                                                  createPaddleImage();
                                                  loadProgress = 20;
                                          } else if (ballImages == null) {
                                                  ballImages = new Image[3];
                                                  Image imgA = Image.createImage(ballWidth, ballHeight);
                                                  // The image is only ballWidth × ballHeight, so
                                                  // later fills clip to it. The inner face is drawn
                                                  // from the top-left, so any border shows only on the
                                                  // right and bottom edges.
                                                  Graphics gphA = imgA.getGraphics();gphA.setColor(0);gphA.fillRect(0, 0, ballWidth + 1, ballHeight + 1);gphA.setColor(8947848);gphA.fillRect(0, 0, ballWidth, ballHeight);gphA.setColor(14540253);gphA.fillRect(0, 0, halfBallWidth, halfBallHeight);ballImages[0] = imgA;
                                                  Image imgB = Image.createImage(ballWidth, ballHeight);
                                                  Graphics gphB = imgB.getGraphics();gphB.setColor(0);gphB.fillRect(0, 0, ballWidth + 1, ballHeight + 1);gphB.setColor(4474111);gphB.fillRect(0, 0, ballWidth, ballHeight);gphB.setColor(13421823);gphB.fillRect(0, 0, halfBallWidth, halfBallHeight);ballImages[1] = imgB;
                                                  Image imgC = Image.createImage(ballWidth, ballHeight);
                                                  Graphics gphC = imgC.getGraphics();gphC.setColor(0);gphC.fillRect(0, 0, ballWidth + 1, ballHeight + 1);gphC.setColor(16751001);gphC.fillRect(0, 0, ballWidth, ballHeight);gphC.setColor(16776960);gphC.fillRect(0, 0, halfBallWidth, halfBallHeight);ballImages[2] = imgC;
                                                  loadProgress = 22;
                                          } else if (bufferImage == null) {
                                                  // The buffer is one text row (fontHeight) high and the
                                                  // full screen width.
                                                  bufferHeight = fontHeight;bufferWidth = screenWidth;bufferImage = Image.createImage(bufferWidth, bufferHeight);bufferGraphics = bufferImage.getGraphics();bufferGraphics.setFont(font);
                                                  loadProgress = 24;
                                          } else if (completedFlags == null) {
                                                  initStats();
                                                  loadProgress = 27;
                                          } else if (tileImages == null) {
                                                  buildTileImages();
                                                  loadProgress = 35;
                                          } else if (savedGame == null) {
                                                  loadGameState();
                                                  loadProgress = 37;
                                          } else if (!statsLoaded) {
                                                  loadStats();
                                                  loadProgress = 39;
                                          } else if (!scoresLoaded) {
                                                  loadScores();
                                                  loadProgress = 42;
                                          } else if (tileTypes == null) {
                                                  openLevelData();
                                                  loadProgress = 43;
                                          } else if (!levelsLoaded) {
                                                  readLevelChunk();
                                                  // Progress grows with the level data read so far.
                                                  // For example, levelsRead 100 gives 43 + 25 = 68, and
                                                  // levelsRead 212 reaches 96, the value of the next
                                                  // stage.
                                                  loadProgress = 43 + levelsRead / 4;
                                          } else if (!garageLoaded) {
                                                  loadGarage();
                                                  loadProgress = 96;
                                          } else if (!upgradesLoaded) {
                                                  loadUpgrades();
                                                  loadProgress = 97;
                                          } else if (!setupLoaded) {
                                                  loadSetup();
                                                  loadProgress = 98;
                                          } else if (!bricksLoaded) {
                                                  loadBricks();
                                                  loadProgress = 99;
                                          } else if (soundProbed) {
                                                  // newlyCompleted must be at least as long as
                                                  // runStats.
                                                  int k = 0;
                                                  for (; k < runStats.length; k++) newlyCompleted[k] = false;
                                                  newlyCompleted[1] = addStatProgress(1, 1L, true);
                                                  launchAwarded = newlyCompleted[1];
                                                  saveStats();
                                                  r.gc();
                                                  running = true;
                                                  loadProgress = 100;
                                                  gapWidth = textWidth(3);
                                          } else {
                                                  // soundProbed is set before the sound probe, so
                                                  // this branch runs only once, and the next frame
                                                  // takes the finalising branch above.
                                                  soundProbed = true;
                                                  try {
                                                          Class.forName("com.nokia.mid.sound.Sound");
                                                          soundManager = (SoundManager) Class.forName("NokiaSoundManager").newInstance();
                                                  } catch (Exception ex2) {
                                                          soundManager = null;
                                                          try {
                                                                  Class.forName("javax.microedition.media.Manager");
                                                                  soundManager = (SoundManager) Class.forName("MidiSoundManager").newInstance();
                                                          } catch (Exception ex3) {
                                                                  soundManager = null;
                                                                  if (soundManager == null) {
                                                                          cmdSoundOff = null;
                                                                          cmdSoundOn = null;
                                                                          cmdMenuSoundOff = null;
                                                                          cmdMenuSoundOn = null;
                                                                  }
                                                          }
                                                  }
                                                  loadProgress = 100;
                                          }
                                  } catch (Exception ex) {}
                          }
                          r.gc();
                          break;
                  }
                  case 1:
                          if (!firePressed && splashTimer > 0) {
                                  --splashTimer;
                                  break;
                          }
                          setState(2);break;
                  case 2:
                          enterTitleScreen();break;
                  case 3:
                          updateTitleMenu();break;
                  case 4:
                          startLevel();break;
                  case 5:
                          tick();break;
                  case 8:
                          if (detailsRequested) {
                                  setCommands(cmdBack, null);
                                  detailsScrollX = 0;detailsScrollY = 0;
                                  setState(21);
                          } else if (firePressed) {
                                  // --- accumulate lifetime stats from session-local counters ---
                                  if (allBonusesCaught) runStats[14] += 1;
                                  if (allCellsCleared) runStats[12] += 1;
                                  if (noBallLost) runStats[13] += 1;
                                  if (perfectClear) runStats[15] += 1;
                                  runStats[16] += clearBonus;
                                  collectRunStats();
                                  score += clearBonus;
                                  drawStatusBar(true, true, false);
                                  currentLevel++;saveGameState();
                                  // After the last level (currentLevel reaches levelCount) the game goes
                                  // to the high-score state 9 instead of the next level.
                                  if (currentLevel > levelCount - 1) {
                                          setCommands(null, null);resetSavedGame();
                                          setState(9);
                                  } else {
                                          setState(4);
                                  }
                          }
                          if (scrollPause > 0) {
                                  --scrollPause;
                          } else {
                                  scrollPosFp = scrollPosFp + scrollStep;
                                  // scrollPosFp is in 1/1024 pixel, so paddleY and cellHeight must
                                  // use the same scale. At each end the direction flips and
                                  // scrolling holds for 2 × frameMillis frames. A scrollStep of
                                  // 512 moves half a pixel per frame.
                                  if (scrollPosFp > paddleY + cellHeight - (screenHeight << 10)) {
                                          scrollPosFp = paddleY + cellHeight - (screenHeight << 10);
                                          scrollStep = -1 * Math.abs(scrollStep);
                                          scrollPause = frameMillis << 1;
                                  } else if (scrollPosFp < 0) {
                                          scrollPosFp = 0;
                                          scrollStep = Math.abs(scrollStep);
                                          scrollPause = frameMillis << 1;
                                  }
                          }
                          updateCamera(scrollPosFp >> 10);break;
                  case 9:
                          checkHighScore();break;
                  case 11:
                          readyBoxSize = readyBoxSize + (1024 / speedDivisor << 1);
                          if (readyBoxSize > 1024) readyBoxSize = 1024;
                          if ((readyBoxShown) || (readyBoxSize < 0)) {
                                  if (!readyBoxShown || readyBoxSize < 1024 || !firePressed) break;
                                  setCommands(null, null);
                                  readyBoxSize = -readyBoxSize;
                                  readyBoxShown = false;
                                  break;
                          }
                          if (isSoundOn()) {
                                  setCommands(cmdPause, cmdSoundOn);
                          } else {
                                  setCommands(cmdPause, cmdSoundOff);
                          }
                          setState(5);
                          readyBoxShown = true;
                          readyBoxSize = 0;break;
                  case 16:
                          // quitPending waits for confirmation of a menu request. yesRequested confirms,
                          // and cancelRequested cancels and restores the pause commands.
                          if (quitPending) {
                                  if (yesRequested) {
                                          exitPause();
                                          resetSavedGame();
                                          setCommands(null, null);
                                          setState(2);
                                  } else if (cancelRequested) {
                                          quitPending = false;
                                          if ((pausedByCommand) || (savedState == 5) || (savedState == 4) || (savedState == 8) || (savedState == 11) || (savedState == 21)) {
                                                  setCommands(cmdSave, cmdQuit);
                                          } else {
                                                  setCommands(cmdQuit, null);
                                          }
                                  }
                          }
                          // savePending waits for confirmation of leaving. It exits the game when
                          // not pausedByCommand, and restarts at state 2 when pausedByCommand.
                          if (savePending) {
                                  if (yesRequested) {
                                          if (!pausedByCommand) {
                                                  exitPause();
                                                  quitGame();
                                                  break;
                                          }
                                          exitPause();
                                          setState(2);
                                          break;
                                  }
                                  if (cancelRequested) {
                                          savePending = false;
                                          if ((pausedByCommand) || (savedState == 5) || (savedState == 4) || (savedState == 8) || (savedState == 11) || (savedState == 21)) {
                                                  setCommands(cmdSave, cmdQuit);
                                                  break;
                                          }
                                          setCommands(cmdQuit, null);
                                          break;
                                  }
                                  break;
                          }
                          if (firePressed || backRequested) {
                                  exitPause();
                                  break;
                          }
                          if (saveRequested) {
                                  savePending = true;
                                  setCommands(cmdCancel, cmdYes);
                                  break;
                          }
                          if (!quitRequested) break;
                          quitPending = true;
                          setCommands(cmdCancel, cmdYes);break;
                  case 17: {
                          infoHeight = fontHeight * 10;
                          infoWidth = textWidth(45) + (gapWidth << 1) + cellWidth;
                          int frameRate = (int) gameTimer.frameRate();
                          // The step is (100 × 1024 / frameRate) >> 10, which is inversely
                          // proportional to the frame rate. frameRate 51200 gives 2048 >> 10 = 2. A
                          // frameRate of 0 throws, and the outer catch then drops the rest of the
                          // frame.
                          if (downHeld) infoScrollY = infoScrollY + ((100 << 20) / frameRate >> 10);
                          else if (upHeld) infoScrollY = infoScrollY - ((100 << 20) / frameRate >> 10);
                          if (rightHeld) infoScrollX = infoScrollX + ((100 << 20) / frameRate >> 10);
                          else if (leftHeld) infoScrollX = infoScrollX - ((100 << 20) / frameRate >> 10);
                          infoScrollX = Math.min(infoWidth - screenWidth, infoScrollX);
                          infoScrollY = Math.min(infoHeight - screenHeight, infoScrollY);
                          infoScrollX = Math.max(0, infoScrollX);
                          infoScrollY = Math.max(0, infoScrollY);
                          if (!firePressed && !backRequested) break;
                          setState(3);break;
                  }
                  case 18: {
                          setCommands(cmdBack, cmdTest);
                          if (upPressed) {
                                  --garageRow;
                                  valueSpeed = 0;
                                  garageRow = Math.max(0, garageRow);
                          } else if (downPressed) {
                                  ++garageRow;
                                  valueSpeed = 0;
                                  garageRow = Math.min(5, garageRow);
                          } else {
                                  // Holding a direction adds valueAccel to the step each frame, so
                                  // with valueAccel 1 the value moves by 1, 2, 3, and so on.
                                  // Reversing direction restarts at ±valueAccel. The result is
                                  // clamped to the row's range.
                                  if (leftHeld) {
                                          if (valueSpeed <= 0) valueSpeed -= valueAccel;
                                          else valueSpeed = -valueAccel;
                                  } else if (rightHeld) {
                                          if (valueSpeed >= 0) valueSpeed += valueAccel;
                                          else valueSpeed = valueAccel;
                                  } else {
                                          valueSpeed = 0;
                                  }
                                  garageValues[garageRow] = garageValues[garageRow] + valueSpeed;
                                  garageValues[garageRow] = Math.min(garageMax[garageRow], garageValues[garageRow]);
                                  garageValues[garageRow] = Math.max(garageMin[garageRow], garageValues[garageRow]);
                          }
                          if (backRequested) {
                                  currentLevel = 0;
                                  // Leaving with the exit key stores the tuning under "GARAGE".
                                  // Fire instead starts a run with currentLevel -1 and ballStock 999999.
                                  saveIntArray(garageValues, "GARAGE");
                                  setState(2);
                          } else if (firePressed || testRequested) {
                                  currentLevel = -1;
                                  ballStock = 999999;
                                  setPaddleWidth(defaultPaddleWidth);
                                  setState(4);
                          }
                          break;
                  }
                  case 19:
                          updateShop();break;
                  case 20:
                          updateSetup();break;
                  case 21: {
                          int frameRate = (int) gameTimer.frameRate();
                          if (downHeld) detailsScrollY = detailsScrollY + ((100 << 20) / frameRate >> 10);
                          else if (upHeld) detailsScrollY = detailsScrollY - ((100 << 20) / frameRate >> 10);
                          if (rightHeld) detailsScrollX = detailsScrollX + ((100 << 20) / frameRate >> 10);
                          else if (leftHeld) detailsScrollX = detailsScrollX - ((100 << 20) / frameRate >> 10);
                          detailsScrollX = Math.max(0, detailsScrollX);
                          detailsScrollY = Math.max(0, detailsScrollY);
                          detailsScrollX = Math.min(detailsWidth - screenWidth, detailsScrollX);
                          detailsScrollY = Math.min(detailsHeight - screenHeight, detailsScrollY);
                          if (!firePressed && !backRequested) {
                                  break;
                          }
                          setCommands(cmdDetails, null);
                          setState(8);
                          break;
                  }
                  case 22: {
                          if (downHeld) {
                                  scoresSpeed = (int) (scoresSpeed + (1 << 20) / gameTimer.frameRate());
                                  scoresSpeed = Math.max(0, scoresSpeed);
                          } else if (upHeld) {
                                  scoresSpeed = (int) (scoresSpeed - (1 << 20) / gameTimer.frameRate());
                                  scoresSpeed = Math.min(0, scoresSpeed);
                          } else {
                                  scoresSpeed = 0;
                          }
                          if (rightHeld) scoresPanX = (int) (scoresPanX + (50 << 20) / gameTimer.frameRate());
                          else if (leftHeld) scoresPanX = (int) (scoresPanX - (50 << 20) / gameTimer.frameRate());
                          scoresPanX = Math.max(0, scoresPanX);
                          // scoresPanX is also 1/1024-pixel fixed point, limited to extraWidth
                          // pixels.
                          scoresPanX = Math.min(extraWidth << 10, scoresPanX);
                          scoresTop = scoresTop + scoresSpeed;
                          scoresRows = (screenHeight - (fontHeight << 2)) / fontHeight;
                          scoresTop = Math.max(0, scoresTop);
                          // scoresTop is in 1/1024 item. Because of precedence the limit is (100 -
                          // scoresRows) << 10, which puts entry 100 on the last row. For screenHeight
                          // 320 and fontHeight 16, scoresRows is (320 - 64) / 16 = 16, so the limit is 84
                          // << 10 = 86016.
                          scoresTop = Math.min(100 - scoresRows << 10, scoresTop);
                          if (!firePressed && !backRequested) {
                                  break;
                          }
                          setCommands(cmdQuit, null);
                          setState(3);
                          break;
                  }
                  case 23: {
                          achievementsHeight = Math.max(screenHeight, achievementsHeight);
                          int frameRate = (int) gameTimer.frameRate();
                          if (downHeld) achievementsScrollY = achievementsScrollY + ((100 << 20) / frameRate >> 10);
                          else if (upHeld) achievementsScrollY = achievementsScrollY - ((100 << 20) / frameRate >> 10);
                          if (rightHeld) achievementsScrollX = achievementsScrollX + ((100 << 20) / frameRate >> 10);
                          else if (leftHeld) achievementsScrollX = achievementsScrollX - ((100 << 20) / frameRate >> 10);
                          achievementsScrollX = Math.min(achievementsWidth - screenWidth, achievementsScrollX);
                          // The vertical range is one text row (fontHeight) taller than the level.
                          achievementsScrollY = Math.min(achievementsHeight + fontHeight - screenHeight, achievementsScrollY);
                          achievementsScrollX = Math.max(0, achievementsScrollX);
                          achievementsScrollY = Math.max(0, achievementsScrollY);
                          if (!backRequested && !firePressed) {
                                  break;
                          }
                          setCommands(cmdQuit, null);
                          setState(3);
                          break;
                  }
                  case 24:
                          updateAwardsScreen();break;
                  default:
                          break;
          }
          resetFlags();
          return;
        }
        catch (Exception ex) {
            return;
        }
    }

    public final void enterPause(boolean fromPauseMenu) {
        if (currentState == 16) { paused = true; return; }
        if (paused) { return; }
        pausedByCommand = fromPauseMenu;
        savedState = currentState;
        savedNextState  = nextState;
        paused = true;
        savedLeftCommand         = leftCommand;
        savedRightCommand = rightCommand;
        quitPending = false;
        savePending = false;
        if ((fromPauseMenu) || (savedState == 5) || (savedState == 4) || (savedState == 8) || (savedState == 11) || (savedState == 21)) setCommands(cmdSave, cmdQuit);
        else setCommands(cmdQuit, null);
        currentState = 16;
        resetFlags(); downHeld = false; upHeld = false; leftHeld = false; rightHeld = false;
    }

    private void exitPause() {
        paused = false;
        currentState = savedState;
        nextState = savedNextState;
        setCommands(savedLeftCommand, savedRightCommand);
        pausedByCommand = false;
    }

    private void collectRunStats() {
        // levelFrames × frameMillis (milliseconds per frame) is play time in milliseconds.
        runStats[0] += (long) levelFrames * frameMillis;
        runStats[8] += ballsShot;
        runStats[4] += ballsLost;
        runStats[9] += bounces;
        runStats[7] += cellsDestroyed;
        runStats[11] += (distanceUnits << 10) / 1000;
        runStats[10] += paddleHits;
        // volleysFired is counted from 1, so one level reached adds nothing.
        runStats[5] += volleysFired - 1;
        runStats[6] += bonusesCaught;
    }

// Строка из трёх чисел с подписями; возвращает её ширину (0, если строка вне экрана)
	private int layoutInfoRow(Graphics graphics, int x, int y, long first, long second, long third, int labelId,
			boolean firstPadded, boolean secondPadded, boolean thirdPadded, boolean extraFlag, int digits,
			int scrollY) {
		if (y + fontHeight - scrollY < 0) {
			return 0;
		}
		if (y - scrollY > screenHeight) {
			return 0;
		}
		int maxDigits = Math.max(digits, 6);
		int paddedDigits = maxDigits - 2;
		int posX;
		if (firstPadded) {
			posX = 2 + drawDuration(graphics, 2, y, first, paddedDigits, 2, false, false, true);
		} else {
			posX = 2 + drawNumber(graphics, 2, y, first, maxDigits, false, false, true);
		}
		posX += 2;
		posX += drawText(graphics, 2, posX, y, Graphics.TOP | Graphics.LEFT);
		posX += 2;
		if (secondPadded) {
			posX += drawDuration(graphics, posX, y, second, paddedDigits, 2, false, false, true);
		} else {
			posX += drawNumber(graphics, posX, y, second, maxDigits, false, false, true);
		}
		posX += gapWidth;
		posX += drawText(graphics, 37, posX, y, Graphics.TOP | Graphics.LEFT) + gapWidth;
		if (thirdPadded) {
			posX += drawDuration(graphics, posX, y, third, paddedDigits, 2, false, false, true);
		} else {
			posX += drawNumber(graphics, posX, y, third, maxDigits, false, false, true);
		}
		posX += gapWidth << 1;
		return posX + drawText(graphics, labelId, posX, y, Graphics.TOP | Graphics.LEFT) - 2;
	}

	private int textWidth(int id) {
		char[] chars = loadString(id);
		return font.charsWidth(chars, 0, charCount);
	}

	private int drawText(Graphics graphics, int id, int x, int y, int anchor) {
		char[] chars = loadString(id);
		graphics.drawChars(chars, 0, charCount, x, y, anchor);
		return font.charsWidth(chars, 0, charCount);
	}

	private int lastLevelIndex() {
		return levelCount - 1;
	}

// Методы работы с изображениями.
	private void initCells() {
		int i;
		for (i = 0; i < layerCount; i++) {
			resetGraphicsState(layerGraphics[i]);
			layerGraphics[i].setColor(backgroundColor);
			layerGraphics[i].fillRect(0, 0, boardWidth, layerHeight);

			layerGraphics[i].translate(layerOffsetX, -i * layerHeight);
		}

//		Все клетки поля 15x30 ставятся в очередь на перерисовку
		activeCount = 0;
		for (i = 0; i < 15; i++) {
			for (int j = 0; j < 30; j++) {
				activeCol[activeCount] = i;
				activeRow[activeCount] = j;
				activeDelay[activeCount] = 1;
				// cellEffect is indexed [row][column], the reverse of the loop order here.
				cellEffect[j][i] = activeCount;
				activeCount++;
			}
		}

		updateCells(true);
	}

//	Обновление таймеров активных клеток и их перерисовка в слоях
	private void updateCells(boolean all) {
		int mask = all ? 1 : 64;

		int framePhase = frameIndex % mask;

		for (int index = activeCount - 1; index >= 0; index--) {
			int col = activeCol[index];
			int row = activeRow[index];
			int state = cellKind[row][col];

			boolean remove = false;

			int delay = activeDelay[index];
			delay--;
			activeDelay[index] = delay;

			int animState = activeTimer[index] - 1;
			// Redraws when the timer has just run out or the countdown crosses a step; frame =
			// delay/hitAnimStep picks the column of the five-column tile sheet.
			if (animState == 0 || delay % hitAnimStep == 0) {
//				Клетки типа 6 перерисовываются по частям: за кадр только одна доля из mask
				if (state == 6 && (((row * 15) + col) % mask) != framePhase) {
				} else {
					int frame = delay / hitAnimStep;
					// Layers are horizontal strips of layerHeight rows, so a cell near a boundary
					// is drawn into every strip it touches. Example: layerHeight 40, cellTop 70,
					// cellHeight 10, borderWidth 2 gives start 1 and end (70+10+2+1)/40 = 2.
					int start = Math.max(cellTop[row] / layerHeight, 0);
					int end = Math.min((cellTop[row] + cellHeight + borderHeight + 1) / layerHeight, layerCount - 1);
					int behavior = cellKind[row][col];
					int imageIndex = cellHealth[row][col];
					boolean visible = cellSolid[row][col];

					if (imageIndex >= bevelSteps.length)
						imageIndex = bevelSteps.length - 1;

					if (behavior == -1) {
					} else {
						int x2 = cellLeft[col] + cellWidth;
						int y2 = cellTop[row] + cellHeight;
						int w2 = 0, h2 = 0;
						if (borderWidth << 1 < cellWidth)
							w2 = 1;
						if (borderHeight << 1 < cellHeight)
							h2 = 1;

						for (int k = start; k <= end; k++) {
							Graphics g = layerGraphics[k];
							switch (behavior) {
							case 0:
								saveClip(g);
								g.setClip(cellLeft[col], cellTop[row], 1, 1);
								g.drawImage(ballImages[0], cellLeft[col], cellTop[row], Graphics.TOP | Graphics.LEFT);
								restoreClip(g);
								g.setColor(backgroundColor);
								g.fillRect(cellLeft[col], cellTop[row], cellWidth, cellHeight);
								g.setColor(borderColor);

								if (col > 0 && row > 0
										&& cellKind[row - 1][col - 1] > 0 && cellSolid[row - 1][col - 1]) {
									g.fillRect(cellLeft[col], cellTop[row], borderWidth + w2, borderHeight + h2);
								}
								if (row > 0 && cellKind[row - 1][col] > 0
										&& cellSolid[row - 1][col]) {
									g.fillRect(x2 - borderWidth, cellTop[row], borderWidth, borderHeight + h2);
								}
								if (col > 0 && cellKind[row][col - 1] > 0
										&& cellSolid[row][col - 1]) {
									g.fillRect(cellLeft[col], y2 - borderHeight, borderWidth + w2, borderHeight);
								}
								break;
							case -2:
								saveClip(g);
								g.setClip(cellLeft[col], cellTop[row], 1, 1);
								g.drawImage(ballImages[0], cellLeft[col], cellTop[row], Graphics.TOP | Graphics.LEFT);
								restoreClip(g);
								g.setColor(0x00ffffff);
								g.fillRect(cellLeft[col], cellTop[row], cellWidth, cellHeight);
								g.setColor(backgroundColor);

								if (col < 14
										&& (cellKind[row][col + 1] <= 0 || !cellSolid[row][col + 1])) {
									g.fillRect(x2, y2 - borderHeight, borderWidth + w2, borderHeight);
								}

								if (col < 14 && row < 29
										&& (cellKind[row + 1][col + 1] <= 0 || !cellSolid[row + 1][col + 1])) {
									g.fillRect(x2, y2, borderWidth + w2, borderHeight + h2);
								}

								if (row < 29
										&& (cellKind[row + 1][col] <= 0 || !cellSolid[row + 1][col])) {
									g.fillRect(x2 - borderWidth, y2, borderWidth, borderHeight + h2);
								}
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
								if (visible) {
									if (behavior != 6) {
										saveClip(g);
										g.setClip(cellLeft[col], cellTop[row], cellWidth, cellHeight);
										int sheetRow = tileIndexMap[imageIndex];
										if (behavior == 5) {
											sheetRow = 0;
										}
										g.drawImage(tileImages[behavior], cellLeft[col] - frame * cellWidth,
												cellTop[row] - sheetRow * cellHeight, Graphics.TOP | Graphics.LEFT);
										restoreClip(g);
									} else {
										saveClip(g);
										g.setClip(cellLeft[col], cellTop[row], 1, 1);
										g.drawImage(ballImages[0], cellLeft[col], cellTop[row], Graphics.TOP | Graphics.LEFT);
										restoreClip(g);
										g.setColor(primaryColor);
										g.fillRect(cellLeft[col], cellTop[row], cellWidth, cellHeight);
										g.setColor(0x00000000);
										g.drawLine(cellLeft[col], y2 - 1, x2 - 1, y2 - 1);
										g.drawLine(x2 - 1, cellTop[row], x2 - 1, y2 - 1);
									}

									if (col < 14 && row < 29) {
										g.setColor(borderColor);
										if (col < 14
												&& (cellKind[row][col + 1] <= 0 || !cellSolid[row][col + 1])) {
											g.fillRect(x2, y2 - borderHeight, borderWidth + w2, borderHeight);
										}
										if (col < 14 && row < 29 && (cellKind[row + 1][col + 1] <= 0
												|| !cellSolid[row + 1][col + 1])) {
											g.fillRect(x2, y2, borderWidth + w2, borderHeight + h2);
										}
										if (row < 29
												&& (cellKind[row + 1][col] <= 0 || !cellSolid[row + 1][col])) {
											g.fillRect(x2 - borderWidth, y2, borderWidth, borderHeight + h2);
										}
									}
									break;
								}
								saveClip(g);
								g.setClip(cellLeft[col], cellTop[row], 1, 1);
								g.drawImage(ballImages[0], cellLeft[col], cellTop[row], Graphics.TOP | Graphics.LEFT);
								restoreClip(g);
								g.setColor(backgroundColor);
								g.fillRect(cellLeft[col], cellTop[row], cellWidth, cellHeight);
								if (frame == 0) {
									g.setColor(borderColor);
									if (col < 14 && row < 29) {
										if (col > 0 && row > 0 && cellKind[row - 1][col - 1] > 0
												&& cellSolid[row - 1][col - 1]) {
											g.fillRect(cellLeft[col], cellTop[row], borderWidth + w2,
													borderHeight + h2);
										}
										if (row > 0 && cellKind[row - 1][col] > 0
												&& cellSolid[row - 1][col]) {
											g.fillRect(x2 - borderWidth, cellTop[row], borderWidth, borderHeight + h2);
										}
										if (col > 0 && cellKind[row][col - 1] > 0
												&& cellSolid[row][col - 1]) {
											g.fillRect(cellLeft[col], y2 - borderHeight, borderWidth + w2, borderHeight);
										}
									}
									g.setColor(backgroundColor);
									if (col < 14
											&& (cellKind[row][col + 1] <= 0 || !cellSolid[row][col + 1])) {
										g.fillRect(x2, y2 - borderHeight, borderWidth + w2, borderHeight);
									}
									if (col < 14 && row < 29 && (cellKind[row + 1][col + 1] <= 0
											|| !cellSolid[row + 1][col + 1])) {
										g.fillRect(x2, y2, borderWidth + w2, borderHeight + h2);
									}
									if (row < 29
											&& (cellKind[row + 1][col] <= 0 || !cellSolid[row + 1][col])) {
										g.fillRect(x2 - borderWidth, y2, borderWidth, borderHeight + h2);
									}
								}
								break;
							default:
								break;
							}
						}
					}

					state = behavior;
				}
				if (state == 0) {
					delay = 0;
					cellHealth[row][col] = 0;
					cellKind[row][col] = -1;
					int n1 = cellEffect[row][col];
					if (n1 >= 0) {
						int n2 = activeCount - 1;
						if (n2 >= 0) {
							int lastRow = activeRow[n2];
							int lastCol = activeCol[n2];
							cellEffect[lastRow][lastCol] = n1;
							activeDelay[n1] = activeDelay[activeCount - 1];
							activeTimer[n1] = activeTimer[activeCount - 1];
							activeCol[n1] = activeCol[activeCount - 1];
							activeRow[n1] = activeRow[activeCount - 1];
						}
						cellEffect[row][col] = -1;
						activeCount--;
					}
					remove = true;
				} else if (state == -2) {
					cellKind[row][col] = 0;
					delay = 1;
				} else if (state == 8 && animState == 0 && cellHealth[row][col] < brickStrength[8]) {
					cellHealth[row][col]++;
					delay = hitAnimFrames + 1;
					animState = -1;
					if (cellHealth[row][col] < brickStrength[8]) {
						animState = regrowTicks;
					}
				}
			}
			if (!remove) {
				delay = Math.max(delay, -1);
				activeTimer[index] = animState;
				activeDelay[index] = delay;
				if (state == 6) {
					delay = 1;
					activeDelay[index] = 1;
				}
				if (delay <= 0 && animState <= 0) {
					int n2 = activeCount - 1;
					int lastRow = activeRow[n2];
					int lastCol = activeCol[n2];
					cellEffect[lastRow][lastCol] = index;
					cellEffect[row][col] = -1;
					activeDelay[index] = activeDelay[activeCount - 1];
					activeTimer[index] = activeTimer[activeCount - 1];
					activeCol[index] = activeCol[activeCount - 1];
					activeRow[index] = activeRow[activeCount - 1];
					activeCount--;
				}
			}
		}
	}

	/**
	 * Type 7 is always pure red (0xFF0000). Type 6 uses primaryColor for variants up to 2 and
	 * secondaryColor above that. An index outside a palette array returns -1 instead of throwing.
	 */
	private static int tileColor(int type, int variant) {
		try {
			int color = 0;
			if (type == 6) {
				if (variant <= 2) {
					color = primaryColor;
				} else {
					color = secondaryColor;
				}
			} else if (type == 7) {
				color = 16711680;
			} else {

				switch (variant) {
				case 0:
					color = brightColors[type];
					break;
				case 1:
					color = mediumColors[type];
					break;
				case 2:
					color = basicColors[type];
					break;
				case 3:
					color = darkColors[type];
					break;
				case 4:
					color = darkestColors[type];
					break;
				default:
					break;
				}
			}
			return color;
		} catch (Exception e) {
			/* при ошибке (например, выход за границы массива) возвращаем -1 */}
		return -1;
	}

	private void buildTileImages() {
		Runtime rt = Runtime.getRuntime();
		rt.gc();

		tileImages = new Image[9];
		int index, bevel, type, level;
		Graphics sheet;
		tileIndexMap = new int[257];
		int previous = 0;
		int sheetRow = -1;
		bevel = 0;
//		Номер строки в листе плиток для каждого уровня: новая строка при смене высоты фаски
		for (index = 0; index < tileIndexMap.length; index++) {
			previous = bevel;
			bevel = (index < bevelSteps.length)
					? bevelSteps[index]
					: bevelSteps[bevelSteps.length - 1];
			if (index == 0)
				bevel = -1;
			else if (bevel != previous)
				sheetRow++;
			tileIndexMap[index] = sheetRow;
		}
		for (type = 1; type < tileImages.length; type++) {
			int top = brickStrength[type];
			int rowCount = tileIndexMap[top] + 1;
			int width = cellWidth * 5, height = cellHeight * rowCount;
			if (type == 5)
				height = cellHeight;
			tileImages[type] = Image.createImage(width, height);
			sheet = tileImages[type].getGraphics();
			int row = -1;
			for (level = 1; level <= top; level++) {
				if (type == 5)
					level = top;
				previous = row;
				row = tileIndexMap[level];
				if (row != previous) {
					int y = type == 5 ? 0 : row * cellHeight;
					for (index = 0; index < 5; index++)
						drawTile(sheet, index * cellWidth, y, type, level, false, index);
				}
			}
		}
		rt.gc();
	}

	private void drawTile(Graphics g, int x, int y, int type, int level,
			boolean selected, int variant) {
		int i, row, bevel, inset;
		if (level >= bevelSteps.length)
			level = bevelSteps.length - 1;
		int rx = x + cellWidth, by = y + cellHeight;
		int w2 = 0, h2 = 0;
		if (borderWidth << 1 < cellWidth)
			w2 = 1;
		if (borderHeight << 1 < cellHeight)
			h2 = 1;
		switch (type) {
		case 7:
			g.setColor(16777215);
			g.fillRect(x, y, cellWidth, cellHeight);
			i = 5 - variant;
			g.setColor(0);
			for (row = y + i - 2; row < by; row += 5)
				if (row > y)
					g.drawLine(x, row, rx - 1, row);
			g.setColor(0);
			g.drawLine(x, by - 1, rx - 1, by - 1);
			g.drawLine(rx - 1, y, rx - 1, by - 1);
			if (selected) {
				g.setColor(borderColor);
				g.fillRect(rx, by - borderHeight, borderWidth + w2, borderHeight);
				g.fillRect(rx, by, borderWidth + w2, borderHeight + h2);
				g.fillRect(rx - borderWidth, by, borderWidth,
						borderHeight + h2);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			int topColor = tileColor(type, 1);
			int fillColor = tileColor(type, 0);
			int bottomColor = tileColor(type, 3);
			int sideColor = tileColor(type, 4);
			int centerColor = tileColor(type, 2);

			int white = 16777215;
			if (variant == 1)
				topColor = fillColor = white;
			else if (variant == 2)
				topColor = fillColor = centerColor = white;
			else if (variant == 3)
				centerColor = white;
			else if (variant == 4)
				bottomColor = sideColor = centerColor = white;
			else if (variant == 5)
				bottomColor = sideColor = white;

			g.setColor(fillColor);
			g.fillRect(x, y, cellWidth, cellHeight);
			g.setColor(sideColor);
			g.fillRect(rx - borderWidth, y, borderWidth, cellHeight);
			bevel = bevelSteps[level];
			int yb = by - 1;
			for (row = 0; row < bevel; row++) {
				inset = bevelInsets[row];
				g.setColor(topColor);
				g.drawLine(x + inset, y + row, rx - inset - 1, y + row);
				g.setColor(bottomColor);
				g.drawLine(x + inset, yb - (row + 1), rx - inset - 1, yb - (row + 1));
			}
			if (bevel > 0) {
				inset = bevelInsets[bevel - 1];
				g.setColor(centerColor);
				g.fillRect(x + inset, y + inset, cellWidth - (inset << 1) - 1,
						cellHeight - (bevel << 1) - 1);
			} else {
				g.setColor(centerColor);
				g.fillRect(x, y, cellWidth, cellHeight);
			}
			g.setColor(0x00000000);
			g.drawLine(x, by - 1, rx - 1, by - 1);
			g.drawLine(rx - 1, y, rx - 1, by - 1);
			if (selected) {
				g.setColor(borderColor);
				g.fillRect(rx, by - borderHeight, borderWidth + w2, borderHeight);
				g.fillRect(rx, by, borderWidth + w2, borderHeight + h2);
				g.fillRect(rx - borderWidth, by, borderWidth,
						borderHeight + h2);
			}
			break;
		default:
			break;
		}
	}

	private void saveClip(Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}

	private void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

// Методы вывода на экран (интерфейс пользователя)
	private void paintLoadingScreen(Graphics graphics) {
		graphics.setColor(0x00ffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (strings != null) {
			int num = 0;
			int x = centerX;
			int h = font.getHeight();
			int y = centerY - (h * 5) / 2;
			graphics.setColor(0x000000ff);
			// The count line below is drawn from its left edge, after centring by its measured width.
			graphics.drawChars(loadString(9), 0, charCount, x, y, Graphics.TOP | Graphics.HCENTER);
			y += h;
			graphics.setColor(0x0000bb00);
			graphics.drawChars(loadString(8), 0, charCount, x, y, Graphics.TOP | Graphics.HCENTER);
			y += h;
			graphics.drawChars(loadString(11), 0, charCount, x, y, Graphics.TOP | Graphics.HCENTER);
			y += h;
			graphics.setColor(0x00000000);
			num = font.charsWidth(loadString(5), 0, charCount)
					+ measureNumber(loadProgress, 3, false, false, true)
					+ font.charsWidth(loadString(4), 0, charCount);
			x = centerX - num / 2;
			graphics.drawChars(loadString(5), 0, charCount, x, y, Graphics.TOP | Graphics.LEFT);
			x += font.charsWidth(loadString(5), 0, charCount);
			loadProgress = Math.min(99, loadProgress);
			x += drawNumber(graphics, x, y, loadProgress, 3, false, false, true);
			graphics.drawChars(loadString(4), 0, charCount, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

//	Маркер из двух кадров, один над другим; при подсветке рисуются серые полосы по бокам
	private void drawPaddle(Graphics graphics, int x, int y) {
		saveClip(graphics);
		graphics.setClip(x, y, paddleWidth, paddleHeight);
		// The paddle image has two frames stacked vertically; shifting it up by one frame height
		// shows the lower frame through the clip.
		int frameY = y;
		if (stickyPaddle) {
			frameY -= paddleHeight;
		}
		graphics.drawImage(paddleImage, x, frameY, Graphics.TOP | Graphics.LEFT);
		restoreClip(graphics);
		if (paddleGuns) {
			graphics.setColor(13421772);
			graphics.fillRect(x - bulletWidth, y - borderHeight, bulletWidth << 1, cellHeight << 1);
			graphics.fillRect(x - bulletWidth + paddleWidth - 1, y - borderHeight, bulletWidth << 1,
					cellHeight << 1);
		}
	}

    private void drawBall(Graphics graphics, int x, int y, boolean onPaddle, int offset) {
        if (onPaddle) {
            // Shifts bind looser than +, so this is (paddleX + halfPaddleWidthFp + ((halfPaddleWidthFp * offset)
            // >> 10)) >> 10; offset scales halfPaddleWidthFp with 10 fractional bits, e.g. offset 512
            // adds half of halfPaddleWidthFp.
            x = paddleX + halfPaddleWidthFp + (halfPaddleWidthFp * offset >> 10) >> 10;
            y = paddleY >> 10;
            x -= halfBallWidth;
            y -= ballHeight;
        }


        // Drawn only when y lies from cameraTop to cameraBottom; any ballDamage without a case
        // draws nothing.
        if (y >= cameraTop) {
            if (y <= cameraBottom) {
                switch (ballDamage) {
                    case 1:
                        graphics.drawImage(ballImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                        return;
                    default: return;
                    case 2:
                        graphics.drawImage(ballImages[1], x, y, Graphics.TOP | Graphics.LEFT);
                        return;
                    case 500:
                        graphics.drawImage(ballImages[2], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }


    private void paintScene(Graphics graphics) {
        int drawY;
        int drawX;
        int drawY1;
        int w;
        updateCells(false);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int imgIdx;
        for(imgIdx = firstVisibleLayer; imgIdx <= lastVisibleLayer; ++imgIdx) {
            graphics.drawImage(layerImages[imgIdx], 0, originY + imgIdx * layerHeight, Graphics.TOP | Graphics.LEFT);
        }

        graphics.translate(layerOffsetX, originY);

        for(imgIdx = bulletCount - 1; imgIdx >= 0; --imgIdx) {
            drawX = bulletX[imgIdx];
            drawX >>= 10;
            drawY = bulletY[imgIdx];
            drawY >>= 10;

            graphics.setColor(16777215);
            graphics.fillRect(drawX, drawY, bulletWidth, bulletHeight);
        }

        for(imgIdx = bonusCount - 1; imgIdx >= 0; --imgIdx) {
            int frame = bonusKind[imgIdx];
            drawX = bonusX[imgIdx];
            drawX >>= 10;
            drawY = bonusY[imgIdx];
            drawY >>= 10;
            saveClip(graphics);
            graphics.setClip(drawX, drawY, bonusWidth, bonusHeight);
            // Clipped to one cell; the image is shifted left by frame cells (bonusWidth wide)
            // and up by one row on odd frameIndex.
            graphics.drawImage(bonusSheet, drawX - frame * bonusWidth, drawY - bonusHeight * (frameIndex % 2), Graphics.TOP | Graphics.LEFT);
            restoreClip(graphics);
        }

        if (ballsReady > 0) {
            imgIdx = aimAngle;
            // Clamps the arc centre so centre ± w stays within 90° ± aimRange/2, all in 10-bit
            // fixed point.
            drawY = (90 << 10) - aimRange / 2;
            drawX = (90 << 10) + aimRange / 2;
            // ballsReady / 2 truncates first, so odd counts round down; e.g. ballsReady 6 gives w
            // = 6144, which is 6 degrees.
            w = (ballsReady / 2 << 10 << 2) / 2;
            if (imgIdx + w > drawX) {
                imgIdx = drawX - w;
            } else if (imgIdx - w < drawY) {
                imgIdx = drawY + w;
            }

            drawY = cellHeight << 2;
            w >>= 10;
            graphics.setColor(16711680);
            drawX = (paddleX + halfPaddleWidthFp >> 10) - drawY;
            drawY1 = (paddleY - ballHeightFp / 2 >> 10) - drawY;
            int arcTopY = drawY << 1;
            graphics.fillArc(drawX, drawY1, arcTopY, arcTopY, (imgIdx >> 10) - w - 1, (w << 1) + 2);
        }

        graphics.setColor(16711680);
        for(imgIdx = bodyCount - 1; imgIdx >= 0; --imgIdx) {
            int bodyXi;
            int bodyYi;
            bodyXi = bodyX[imgIdx];
            bodyXi >>= 10;
            bodyYi = bodyY[imgIdx];
            bodyYi >>= 10;
            drawBall(graphics, bodyXi, bodyYi, heldOnPaddle[imgIdx], paddleOffset[imgIdx]);
        }

        graphics.setColor(16777215);
        int rowY = paddleY >> 10;
        if (screenHeight - originY < rowY + paddleHeight) {
            drawX = (paddleX >> 10);
            drawY = screenHeight - paddleHeight - originY;
            graphics.drawRect(drawX, drawY, paddleWidth, paddleHeight);
            if (rowY < screenHeight - originY) {
                drawX = paddleX >> 10;
                drawY = paddleY >> 10;
                drawPaddle(graphics, drawX, drawY);
            }
        } else {
            drawX = paddleX >> 10;
            drawY = paddleY >> 10;
            drawPaddle(graphics, drawX, drawY);
            if (ballsReady > 0) {
                imgIdx = paddleX + halfPaddleWidthFp - halfBallWidthFp;
                drawX = imgIdx >> 10;
                drawY1 = paddleY - ballHeightFp >> 10;
                drawBall(graphics, drawX, drawY1, false, 0);
            }

            if (screenHeight - originY > rowY + paddleHeight) {
                graphics.setColor(65280);
                int color = primaryColor | 16711680;
                graphics.setColor(color);
                // Starts at -layerOffsetX to cancel the translate, so the fill spans the full
                // screen width down to boardHeight.
                drawX = -layerOffsetX;
                drawY = (paddleY >> 10) + paddleHeight;
                drawY1 = boardHeight - ((paddleY >> 10) + paddleHeight);
                graphics.fillRect(drawX, drawY, screenWidth, drawY1);
            }
        }

        resetGraphicsState(graphics);
        if (currentLevel > 0) {
            graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (originY >= 0) {
            graphics.drawImage(bufferImage, 0, originY - bufferHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16711935);
        }

    }

    private void drawArrow(Graphics g, int cx, int cy, boolean highlight, boolean outlineOnly) {
        int w = fontHeight;
        int h = fontHeight;
        int startAngle = 150;
        int arcLength = 60;
        int x;
        int y;

        if (highlight) {
            g.setColor(primaryColor);
            x = cx - w / 2;
            y = cy - h / 2;
            startAngle = 330;
        } else {
            g.setColor(secondaryColor);
            x = cx - w / 2;
            y = cy - h / 2;
        }

        if (outlineOnly) {
            g.drawArc(x, y, w, h, startAngle, arcLength);
        } else {
            g.fillArc(x, y, w, h, startAngle, arcLength);
        }
    }

    private int drawElapsedTime(long millis, int x, int y, Graphics g) {
        long totalSeconds = millis / 1000L;
        long totalMinutes = totalSeconds / 60L;
        long totalHours = totalMinutes / 60L;
        long totalDays = totalHours / 24L;

        int sec = (int)(totalSeconds % 60L);
        int min = (int)(totalMinutes % 60L);
        int hour = (int)(totalHours % 24L);

        int pos = x;

        pos += drawNumber(g, pos, y, totalDays, 4, false, false, false);
        pos += drawText(g, 87, pos, y, Graphics.TOP | Graphics.LEFT);
        pos += gapWidth;

        pos += drawNumber(g, pos, y, hour, 2, false, true, true);
        pos += drawText(g, 88, pos, y, Graphics.TOP | Graphics.LEFT);
        pos += gapWidth;

        pos += drawNumber(g, pos, y, min, 2, false, true, true);
        pos += drawText(g, 89, pos, y, Graphics.TOP | Graphics.LEFT);
        pos += gapWidth;

        pos += drawNumber(g, pos, y, sec, 2, false, true, true);
        pos += drawText(g, 90, pos, y, Graphics.TOP | Graphics.LEFT);
        return pos - x;
    }


    private static void resetGraphicsState(Graphics g) {
        g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the screen for the current currentState state. Any exception ends the frame silently, so
     * a failing state draws only part of its content and carries on next frame.
     */
    public final void renderScreen(Graphics g)
    {
        try {
            GameScreen.resetGraphicsState(g);
            switch (currentState) {
                case 0: {
                    paintLoadingScreen(g);
                    return;
                }
                case 1: {
                    paintLoadingScreen(g);
                    return;
                }
                case 2: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0x000000);
                    return;
                }
                case 3: {
                    updateCells(false);
                    GameScreen.resetGraphicsState(g);
                    g.setColor(0xff0000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0x00ff00);
                    for (int layer = firstVisibleLayer; layer <= lastVisibleLayer; layer++) {
                        // Only layers firstVisibleLayer to lastVisibleLayer are drawn, each placed layerHeight
                        // below the previous one starting at originY.
                        g.drawImage(layerImages[layer], 0, originY + layer * layerHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    g.translate(layerOffsetX, originY);
                    g.setColor(0xff0000);
                    for (int i = bodyCount - 1; i >= 0; i--) {
                        drawBall(g, fromFixed(bodyX[i]), fromFixed(bodyY[i]), false, 0);
                    }
                    GameScreen.resetGraphicsState(g);
                    if (originY >= 0) {
                        g.drawImage(bufferImage, 0, originY - bufferHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    GameScreen.resetGraphicsState(g);
                    final int unitHeight = fontHeight;
                    int windowLength = menuItems.length;
                    if (windowLength % 2 == 0) {
                        windowLength--;
                    }
                    final int windowRows = Math.max(windowLength, 1);
                    final int rollerHeight = (unitHeight + halfFontHeight) * windowRows;
                    final int rollerWidth = textWidth(21) + (gapWidth << 1);
                    final int rollerX = centerX - rollerWidth / 2;
                    final int rollerY = centerY - rollerHeight / 2;
                    // The box is drawn first in borderColor, offset by borderWidth and
                    // borderHeight, then in white at its real position. That leaves a shadow on
                    // the lower right, a pattern repeated throughout this method.
                    g.setColor(borderColor);
                    g.fillRoundRect(
                        rollerX + borderWidth, rollerY + borderHeight, rollerWidth, rollerHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(rollerX, rollerY, rollerWidth, rollerHeight, 6, 6);
                    g.setClip(rollerX + gapWidth / 2, rollerY, rollerWidth - gapWidth, rollerHeight);
                    final int startIndex = menuIndex - windowRows / 2;
                    final int endIndex = menuIndex + windowRows / 2;
                    // This puts the middle row, which is always menuIndex, with its top at
                    // centerY - halfFontHeight. Each following row is one fontHeight + halfFontHeight further
                    // down.
                    final int topY = centerY - windowRows / 2 * (fontHeight + halfFontHeight) - halfFontHeight;
                    // the list wraps around, so the selected entry stays in the middle
                    for (int row = startIndex; row <= endIndex; row++) {
                        // Adding the length first keeps the index non-negative, because Java's %
                        // keeps the sign of a negative operand. With 6 entries and menuIndex 0,
                        // row -2 maps to (6 - 2) % 6 = 4.
                        final int index = (menuItems.length + row) % menuItems.length;
                        final int x = centerX;
                        final int y = topY + (row - startIndex) * (fontHeight + halfFontHeight);
                        if (index == menuIndex) {
                            g.setColor(secondaryColor);
                            // The shadow copy goes down first, one pixel lower right, and the
                            // primary copy is drawn over it.
                            drawText(g, menuItems[index], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(primaryColor);
                            drawText(g, menuItems[index], x, y, Graphics.TOP | Graphics.HCENTER);
                        }
                        else {
                            g.setColor(0);
                            drawText(g, menuItems[index], x, y, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    return;
                }
                case 4: {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    return;
                }
                case 5: {
                    paintScene(g);
                    return;
                }
                case 8: {
                    paintScene(g);
                    GameScreen.resetGraphicsState(g);
                    // The box holds four lines of fontHeight each, with 2 px padding top and bottom.
                    final int boxHeight = (fontHeight << 2) + 4;
                    int y = centerY - boxHeight / 2;
                    g.setColor(borderColor);
                    g.fillRoundRect(0 + borderWidth, y + borderHeight, screenWidth, boxHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, y, screenWidth, boxHeight, 6, 6);
                    g.setColor(0);
                    y += 2;
                    g.setColor(secondaryColor);
                    drawText(g, 62, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontHeight;
                    g.setColor(0x008800);
                    drawText(g, 56, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontHeight;
                    g.setColor(0);
                    drawNumber(
                        g, centerX - measureNumber(clearBonus, 14, true, false, false) / 2, y,
                        clearBonus, 14, true, false, false);
                    y += fontHeight;
                    g.setColor(primaryColor);
                    drawText(g, 6, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                case 9: {
                    if (!gameOverStarted) {
                        paintScene(g);
                        drawnCount = 0;
                        // drawPerFrame is always at least 1. With brightnessStep 5 it is 20 / 5 + 1 =
                        // 5 tiles per frame.
                        drawPerFrame = 20 / brightnessStep + 1;
                        gameOverStarted = true;
                        for (int col = 0; col < 15; col++) {
                            for (int row = 0; row < 30; row++) {
                                grid[row][col] = false;
                            }
                        }
                        gridColumns = 15;
                        visibleRows = screenHeight / cellHeight + 1;
                        for (int col = 0; col < gridColumns; col++) {
                            for (int row = visibleRows; row < 30; row++) {
                                grid[row][col] = true;
                            }
                        }
                        fillX = -1;
                        fillY = 0;
                        fillPattern = randomInt(2);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameScreen.resetGraphicsState(g);
                    if (drawnCount < gridColumns * visibleRows) {
                        if (fillPattern == 0) {
                            // fill row by row from the top left
                            for (int i = 0; i < drawPerFrame; i++) {
                                final int col = drawnCount % 15;
                                final int row = drawnCount / 15;
                                drawTile(
                                    g, col * cellWidth, row * cellHeight, randomInt(5) + 1,
                                    randomInt(7) + 1, false, 0);
                                drawnCount++;
                            }
                        }
                        else {
                            // walk a spiral, turning whenever the way ahead is already filled
                            for (int i = 0; i < drawPerFrame; i++) {
                                int x = fillX;
                                int y = fillY;
                                final boolean upBlocked =
                                    !(x >= 0 && fillY > 0 && !grid[y - 1][x]);
                                final boolean downBlocked =
                                    !(x >= 0 && fillY < 29 && !grid[y + 1][x]);
                                final boolean leftBlocked =
                                    !(y >= 0 && fillX > 0 && !grid[y][x - 1]);
                                final boolean rightBlocked =
                                    !(y >= 0 && fillX < 14 && !grid[y][x + 1]);
                                if (upBlocked && !rightBlocked) {
                                    x++;
                                }
                                else if (rightBlocked && !downBlocked) {
                                    y++;
                                }
                                else if (downBlocked && !leftBlocked) {
                                    x--;
                                }
                                else if (leftBlocked && !upBlocked) {
                                    y--;
                                }
                                grid[y][x] = true;
                                drawTile(
                                    g, x * cellWidth, y * cellHeight, randomInt(5) + 1,
                                    randomInt(7) + 1, false, 0);
                                fillX = x;
                                fillY = y;
                                drawnCount++;
                            }
                        }
                    }
                    int textId = 42;
                    // Text 99 replaces 42 only when currentLevel is past lastLevelIndex().
                    if (currentLevel > lastLevelIndex()) {
                        textId = 99;
                    }
                    g.setColor(0);
                    g.fillRoundRect(
                        2 + borderWidth, centerY - fontHeight + borderHeight - 2, screenWidth - 4,
                        (fontHeight << 1) + 4, 5, 5);
                    g.setColor(0xffffff);
                    g.fillRoundRect(
                        2, centerY - fontHeight - 2, screenWidth - 4, (fontHeight << 1) + 4, 5, 5);
                    g.setColor(0);
                    int y = centerY - fontHeight;
                    drawText(g, textId, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontHeight;
                    g.setColor(primaryColor);
                    final int scoreWidth = measureNumber(score, 14, true, false, false);
                    drawNumber(g, centerX - scoreWidth / 2, y, score, 14, true, false, false);
                    return;
                }
                case 11: {
                    try {
                        paintScene(g);
                        g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
                        final int height = font.getHeight();
                        final int fullHeight = height * 3;
                        int boxHeight;
                        // The sign of readyBoxSize selects the branch, but only its magnitude sets
                        // the height. At zero nothing is drawn over the scene.
                        if (readyBoxSize > 0) {
                            boxHeight = fromFixed(readyBoxSize * fullHeight);
                        }
                        else {
                            if (readyBoxSize >= 0) {
                                return;
                            }
                            boxHeight = fromFixed(Math.abs(readyBoxSize * fullHeight));
                        }
                        final int top = centerY - boxHeight / 2;
                        g.setClip(0, top, screenWidth, boxHeight);
                        g.setColor(0xffffff);
                        g.fillRect(0, top, screenWidth, boxHeight);
                        g.setColor(0);
                        int y = top + 3;
                        final int x = centerX
                            - ((gapWidth << 1) + textWidth(0) + measureNumber(currentLevel, 3, false, true, true)) / 2;
                        g.setColor(0);
                        drawNumber(
                            g, x + drawText(g, 0, x, y, Graphics.TOP | Graphics.LEFT) + (gapWidth << 1), y, currentLevel, 3, false, true,
                            true);
                        y += height;
                        g.setColor(primaryColor);
                        g.drawChars(loadString(6), 0, charCount, centerX, y, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0);
                        g.drawRect(0, top, screenWidth - 1, boxHeight - 1);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, textWidth(104) + 1, fontHeight + 2);
                        g.setColor(primaryColor);
                        drawText(g, 104, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.setColor(secondaryColor);
                        drawText(g, 104, 1, 1, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                case 16: {
                    final int boxWidth = Math.max(textWidth(97), textWidth(96)) + (gapWidth << 1);
                    final int boxHeight = fontHeight * 3;
                    final int boxX = centerX - boxWidth / 2;
                    final int rows = screenHeight / borderWidth;
                    final int cols = screenWidth / borderWidth;
                    final int lineX = borderWidth;
                    final int lineY = borderWidth;
                    g.setColor(0);
                    for (int i = 0; i < rows; i++) {
                        g.drawLine(0, lineY + cellWidth * i, screenWidth, lineY + cellWidth * i);
                    }
                    for (int i = 0; i < cols; i++) {
                        g.drawLine(lineX + cellWidth * i, 0, lineX + cellWidth * i, screenHeight);
                    }
                    g.setColor(borderColor);
                    g.fillRoundRect(
                        boxX + borderWidth, centerY - boxHeight / 2 + borderHeight, boxWidth,
                        boxHeight, 6, 6);
                    g.setColor(0);
                    g.fillRoundRect(
                        boxX - 1, centerY - boxHeight / 2 - 1, boxWidth + 2, boxHeight + 2, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(boxX, centerY - boxHeight / 2, boxWidth, boxHeight, 6, 6);
                    // quitPending is checked first, so the failure text wins if both flags are
                    // set.
                    if (quitPending) {
                        final int y = centerY - halfFontHeight;
                        g.setColor(0xff0000);
                        drawText(g, 97, centerX, y, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    if (savePending) {
                        final int y = centerY - halfFontHeight;
                        g.setColor(0x008800);
                        drawText(g, 96, centerX, y, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    g.setColor(primaryColor);
                    int y = centerY - fontHeight;
                    drawText(g, 10, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontHeight;
                    g.setColor(secondaryColor);
                    drawText(g, 6, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                case 17: {
                    drawInfoScreen(g);
                    break;
                }
                case 18: {
                    final int rowHeight = fontHeight + 2;
                    final int rowTop = 5 + garageRow * rowHeight;
                    if (rowTop + menuScroll < 0) {
                        menuScroll += rowHeight;
                    }
                    else if (rowTop + menuScroll > screenHeight - rowHeight) {
                        menuScroll -= rowHeight;
                    }
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(0, menuScroll);
                    final int indent = cellWidth + 2;
                    // There are always six rows, so garageValues, garageMin, garageMax and
                    // garageNames need at least six entries.
                    for (int i = 0; i < 6; i++) {
                        boolean selected = false;
                        int x;
                        if (garageRow == i) {
                            x = 0;
                            selected = true;
                        }
                        else {
                            x = indent;
                        }
                        final int y = 5 + i * rowHeight;
                        g.setColor(borderColor);
                        g.fillRoundRect(x + borderWidth, y + borderHeight, screenWidth, rowHeight, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                        x += halfFontHeight;
                        final boolean canDecrease = garageValues[i] > garageMin[i];
                        final boolean canIncrease = garageValues[i] < garageMax[i];
                        if (selected) {
                            drawArrow(g, x, y + halfFontHeight, true, !canDecrease);
                            x += fontHeight + 2;
                        }
                        g.setColor(0);
                        int end;
                        if (5 != i) {
                            final char[] label = loadString(4);
                            g.drawChars(label, 0, charCount, x, y, Graphics.TOP | Graphics.LEFT);
                            int numberX = x + font.charsWidth(label, 0, charCount);
                            numberX++;
                            final int value = fromFixed(garageValues[i]);
                            if (value < 0) {
                                final char[] minus = loadString(31);
                                g.drawChars(minus, 0, charCount, numberX, y, Graphics.TOP | Graphics.LEFT);
                                numberX += font.charsWidth(minus, 0, charCount);
                            }
                            end = numberX
                                + drawNumber(g, numberX, y, Math.abs(value), 3, false, true, true);
                        }
                        else {
                            g.setColor(0);
                            char[] label;
                            if (garageValues[i] == 0) {
                                label = loadString(30);
                            }
                            else {
                                label = loadString(29);
                            }
                            g.drawChars(label, 0, charCount, x, y, Graphics.TOP | Graphics.LEFT);
                            end = x + (font.charsWidth(label, 0, charCount) + 2);
                        }
                        if (selected) {
                            end += fontHeight + 2;
                            drawArrow(g, end, y + halfFontHeight, false, !canIncrease);
                            end += 2;
                        }
                        int textX = end + gapWidth;
                        g.setColor(0);
                        final char[] separator = loadString(2);
                        g.drawChars(separator, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        textX = textX + (font.charsWidth(separator, 0, charCount) + 2) + gapWidth;
                        final char[] name = loadString(garageNames[i]);
                        g.drawChars(name, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        font.charsWidth(name, 0, charCount);
                    }
                    return;
                }
                case 19: {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(0, shopScroll);
                    g.setColor(borderColor);
                    g.fillRoundRect(
                        2 + borderWidth, 0 + borderHeight, screenWidth - 4, fontHeight + 4, 5, 5);
                    g.setColor(0xffffff);
                    g.fillRoundRect(2, 0, screenWidth - 4, fontHeight + 4, 5, 5);
                    int titleEnd;
                    if (selectedUpgrade < 0) {
                        final char[] title = loadString(32);
                        final int x = centerX - font.charsWidth(title, 0, charCount) / 2;
                        g.setColor(0);
                        g.drawChars(title, 0, charCount, x, 2, Graphics.TOP | Graphics.LEFT);
                        titleEnd = x + font.charsWidth(title, 0, charCount);
                    }
                    else {
                        final char[] title = loadString(upgradeNames[selectedUpgrade]);
                        final int level = setupMinimums[selectedUpgrade] + upgradeLevels[selectedUpgrade];
                        final int numberWidth = measureNumber(level, 4, false, false, false);
                        final int x = centerX
                            - (gapWidth + numberWidth + font.charsWidth(title, 0, charCount)) / 2;
                        g.setColor(0);
                        g.drawChars(title, 0, charCount, x, 2, Graphics.TOP | Graphics.LEFT);
                        final int numberX = x + font.charsWidth(title, 0, charCount) + gapWidth;
                        drawNumber(g, numberX, 2, level, 4, false, false, false);
                        titleEnd = numberX + numberWidth;
                    }
                    // The arrows are placed symmetrically around centerX, each just outside the
                    // title. With titleEnd 100, gap 4, fontHeight 12 and centerX 88, the offset is
                    // 28, so the arrows go at 60 and 116.
                    final int arrowOffset = titleEnd + gapWidth + fontHeight - centerX;
                    drawArrow(g, centerX - arrowOffset, 2 + halfFontHeight, true, false);
                    drawArrow(g, centerX + arrowOffset, 2 + halfFontHeight, false, false);
                    int y = 2 + ((fontHeight << 1) + 1);
                    final int rowHeight = Math.max(fontHeight, cellHeight) + 2;
                    final int halfRow = rowHeight / 2;
                    final int tileY = halfRow - borderHeight;
                    final int textY = halfRow - halfFontHeight;
                    for (int i = 1; i < 9; i++) {
                        if (i != 5) {
                            long value;
                            if (selectedUpgrade == -1) {
                                value = brickStock[i];
                            }
                            else {
                                value = upgradeRequirements[selectedUpgrade][i];
                            }
                            drawTile(g, 2, y + tileY, i, brickStrength[i], true, 0);
                            int x = 2 + (cellWidth << 1);
                            g.setColor(borderColor);
                            g.fillRoundRect(x + borderWidth, y + borderHeight, screenWidth, rowHeight, 5, 5);
                            g.setColor(0xffffff);
                            g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                            g.setColor(0);
                            x += 5;
                            if (selectedUpgrade >= 0) {
                                // When the value is at or below the base time, the value is shown
                                // with the green suffix. Otherwise the red line shows only the
                                // excess, value - brickStock[i].
                                if (value <= brickStock[i]) {
                                    final char[] label = loadString(37);
                                    g.drawChars(label, 0, charCount, x, y + textY, Graphics.TOP | Graphics.LEFT);
                                    final int numberX = x + (font.charsWidth(label, 0, charCount) << 1);
                                    int suffixX = numberX
                                        + drawNumber(g, numberX, y + textY, (int) value, 7, true, false, false);
                                    suffixX += 5;
                                    g.setColor(0x00aa00);
                                    final char[] suffix = loadString(39);
                                    g.drawChars(suffix, 0, charCount, suffixX, y + textY, Graphics.TOP | Graphics.LEFT);
                                    font.charsWidth(suffix, 0, charCount);
                                }
                                else {
                                    g.setColor(0xff0000);
                                    final int numberX = x + drawText(g, 38, x, y + textY, Graphics.TOP | Graphics.LEFT);
                                    drawText(
                                        g, 102,
                                        numberX
                                            + drawNumber(
                                                g, numberX, y + textY, value - brickStock[i],
                                                14, true, false, false)
                                            + gapWidth,
                                        y + textY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            else {
                                final char[] label = loadString(37);
                                g.drawChars(label, 0, charCount, x, y + textY, Graphics.TOP | Graphics.LEFT);
                                drawNumber(
                                    g, x + (font.charsWidth(label, 0, charCount) << 1), y + textY,
                                    (int) value, 7, true, false, false);
                            }
                            y += rowHeight;
                        }
                    }
                    // y is measured in content coordinates (before the shopScroll translation), so
                    // this is the space left under the last row.
                    minShopScroll = screenHeight - y;
                    // The confirmation band reads setupMinimums[selectedUpgrade], so it is only valid with
                    // selectedUpgrade >= 0. The reset drops the scroll translation so the band stays
                    // centred on screen.
                    if (canBuy) {
                        GameScreen.resetGraphicsState(g);
                        g.setColor(primaryColor);
                        final int bandHeight = fontHeight * 3;
                        g.fillRect(0, centerY - bandHeight / 2, screenWidth, bandHeight);
                        g.setColor(0xffffff);
                        g.fillRect(0, centerY - fontHeight, screenWidth, fontHeight << 1);
                        g.setColor(0);
                        int lineY = centerY - fontHeight;
                        final int level = setupMinimums[selectedUpgrade] + upgradeLevels[selectedUpgrade];
                        final int x = centerX
                            - (textWidth(40) + gapWidth + measureNumber(level, 4, true, false, false)) / 2;
                        drawNumber(
                            g, x + drawText(g, 40, x, lineY, Graphics.TOP | Graphics.LEFT) + gapWidth, lineY, level, 4, true, false,
                            false);
                        g.setColor(secondaryColor);
                        lineY += fontHeight;
                        drawText(g, 41, centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                    }
                    return;
                }
                case 20: {
                    g.drawImage(layerImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    final int rowHeight = fontHeight + 2;
                    final int listTop = screenHeight - (rowHeight << 2);
                    final int rowTop = listTop + setupRow * rowHeight;
                    if (rowTop + menuScroll < 0) {
                        menuScroll += rowHeight;
                    }
                    else if (rowTop + menuScroll > screenHeight - rowHeight) {
                        menuScroll -= rowHeight;
                    }
                    g.translate(0, menuScroll);
                    final int indent = cellWidth + 2;
                    // upgradeNames, setupMinimums and upgradeLevels are indexed in step with setupValues and
                    // must be at least as long. upgradeLevels has four entries.
                    for (int i = 0; i < setupValues.length; i++) {
                        boolean selected = false;
                        int x;
                        if (setupRow == i) {
                            x = 0;
                            selected = true;
                        }
                        else {
                            x = indent;
                        }
                        final int y = listTop + i * rowHeight;
                        g.setColor(borderColor);
                        g.fillRoundRect(x + borderWidth, y + borderHeight, screenWidth, rowHeight, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                        x += halfFontHeight;
                        // These use setupRow rather than i. They only matter on the selected
                        // row, where the two are equal. The allowed range is setupMinimums[s] up to
                        // setupMinimums[s] + upgradeLevels[s].
                        final boolean canDecrease =
                            setupValues[setupRow] > setupMinimums[setupRow];
                        final boolean canIncrease = setupValues[setupRow]
                            < setupMinimums[setupRow] + upgradeLevels[setupRow];
                        if (selected) {
                            drawArrow(g, x, y + halfFontHeight, true, !canDecrease);
                            x += fontHeight + 2;
                        }
                        g.setColor(0);
                        final int value = setupValues[i];
                        int end = x + drawNumber(g, x, y, Math.abs(value), 3, false, true, true);
                        if (selected) {
                            end += fontHeight + 2;
                            drawArrow(g, end, y + halfFontHeight, false, !canIncrease);
                            end += 2;
                        }
                        int textX = end + gapWidth;
                        g.setColor(0);
                        final char[] separator = loadString(2);
                        g.drawChars(separator, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        textX = textX + (font.charsWidth(separator, 0, charCount) + 2) + gapWidth;
                        final char[] name = loadString(upgradeNames[i]);
                        g.drawChars(name, 0, charCount, textX, y, Graphics.TOP | Graphics.LEFT);
                        font.charsWidth(name, 0, charCount);
                    }
                    return;
                }
                case 21: {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-detailsScrollX, -detailsScrollY);
                    // detailsHeight is zeroed during drawing and set to the content bottom only at
                    // the end of the case. If an exception cuts the frame short, it stays 0.
                    detailsHeight = 0;
                    final int statsBoxHeight = fontHeight * 7;
                    g.setColor(borderColor);
                    g.fillRoundRect(
                        0 + borderWidth, 2 + borderHeight, detailsWidth + gapWidth, statsBoxHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, 2, detailsWidth + gapWidth, statsBoxHeight, 6, 6);
                    g.setColor(0);
                    final int titleWidth = drawText(g, 56, 2, 2, Graphics.TOP | Graphics.LEFT);
                    drawNumber(
                        g, 2 + (titleWidth + (gapWidth << 2)), 2, clearBonusBase, 14, true, false, false);
                    int y = 2 + fontHeight;
                    g.setColor(0);
                    g.drawLine(2, y, 2 + titleWidth, y);
                    y += fontHeight;
                    g.setColor(0);
                    // detailsWidth holds the widest row seen so far, including the previous frame.
                    // The boxes above were already filled at detailsWidth + gap before this frame's
                    // rows were measured, so the box width catches up with the content one frame
                    // later.
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, hitsPerPaddle * 1000 / 1000, 1000L, hitsPerPaddle, 47, false,
                            false, true, false, 6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, hitsPerBall * 100 / 1000, 100L, hitsPerBall, 48, false, false,
                            true, false, 6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, hitsPerSecond * 500 / 1000, 500L, hitsPerSecond, 49, false, false,
                            true, false, 6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, bonusesCaught * 100, 100L, bonusesCaught, 50, false, false, false,
                            false, 6, detailsScrollY),
                        detailsWidth);
                    y += (fontHeight << 1) + fontHeight;
                    final int bonusBoxHeight = fontHeight * 9 + 2;
                    g.setColor(borderColor);
                    g.fillRoundRect(
                        0 + borderWidth, y + borderHeight, detailsWidth + gapWidth, bonusBoxHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, y, detailsWidth + gapWidth, bonusBoxHeight, 6, 6);
                    y += 2;
                    g.setColor(0);
                    final int bonusTitleWidth = drawText(g, 57, 2, y, Graphics.TOP | Graphics.LEFT);
                    drawDuration(
                        g, 2 + (bonusTitleWidth + (gapWidth << 2)), y, multiplier, 2, 2, false, false,
                        true);
                    y += fontHeight;
                    g.setColor(0);
                    g.drawLine(2, y, 2 + bonusTitleWidth, y);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, 50 * bestChain, 50, bestChain, 51, true, true, false, false,
                            6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, 50 * bestCombo, 50, bestCombo, 52, true, true, false, false,
                            6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, 50 * bonusesCaught, 50, bonusesCaught, 53, true, true, false, false,
                            6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, 200 * levelsCleared, 200L, levelsCleared, 103, true, true, false,
                            false, 6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, 500 * oneVolleyStreak, 500L, oneVolleyStreak, 54, true, true, false,
                            false, 6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    detailsWidth = Math.max(
                        layoutInfoRow(
                            g, 2, y, distanceUnits / 50, 50, distanceUnits, 55, true, true, true,
                            false, 6, detailsScrollY),
                        detailsWidth);
                    y += fontHeight;
                    final long base = clearBonusBase;
                    y += fontHeight << 1;
                    int scoreHeight = (fontHeight << 2) + 4;
                    if (allCellsCleared) {
                        scoreHeight += fontHeight;
                    }
                    if (noBallLost) {
                        scoreHeight += fontHeight;
                    }
                    if (allBonusesCaught) {
                        scoreHeight += fontHeight;
                    }
                    if (perfectClear) {
                        scoreHeight += fontHeight;
                    }
                    g.setColor(borderColor);
                    g.fillRoundRect(
                        0 + borderWidth, y + borderHeight, detailsWidth + gapWidth, scoreHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, y, detailsWidth + gapWidth, scoreHeight, 6, 6);
                    y += 2;
                    g.setColor(0);
                    final int scoreTitleWidth = drawText(g, 32, 2, y, Graphics.TOP | Graphics.LEFT);
                    drawNumber(
                        g, 2 + (scoreTitleWidth + (gapWidth << 2)), y, clearBonus, 14, true, false,
                        false);
                    y += fontHeight;
                    g.drawLine(2, y, 2 + scoreTitleWidth, y);
                    y += fontHeight;
                    final long total = base * multiplier / 1000L;
                    layoutInfoRow(
                        g, 2, y, total, base, multiplier, 56, false, false, true, false, 8, detailsScrollY);
                    y += fontHeight;
                    long previous = total;
                    // each owned upgrade doubles the previous result (the last one multiplies by five)
                    if (allCellsCleared) {
                        final long doubled = previous << 1;
                        layoutInfoRow(
                            g, 2, y, doubled, previous, 2000L, 58, false, false, true, false, 8,
                            detailsScrollY);
                        y += fontHeight;
                        previous = doubled;
                    }
                    if (noBallLost) {
                        final long doubled = previous << 1;
                        layoutInfoRow(
                            g, 2, y, doubled, previous, 2000L, 59, false, false, true, false, 8,
                            detailsScrollY);
                        y += fontHeight;
                        previous = doubled;
                    }
                    if (allBonusesCaught) {
                        final long doubled = previous << 1;
                        layoutInfoRow(
                            g, 2, y, doubled, previous, 2000L, 60, false, false, true, false, 8,
                            detailsScrollY);
                        y += fontHeight;
                        previous = doubled;
                    }
                    if (perfectClear) {
                        layoutInfoRow(
                            g, 2, y, previous * 5L, previous, 5000L, 61, false, false, true, false,
                            8, detailsScrollY);
                        y += fontHeight;
                    }
                    detailsHeight = y + fontHeight;
                    return;
                }
                case 22: {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-fromFixed(scoresPanX), 0);
                    final int posX = borderWidth;
                    final int posY = borderHeight;
                    final int boxHeight = fontHeight * (3 + scoresRows);
                    final int boxWidth = screenWidth + extraWidth;
                    g.setColor(borderColor);
                    g.fillRoundRect(posX + borderWidth, posY + borderHeight, boxWidth, boxHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(posX, posY, boxWidth, boxHeight, 6, 6);
                    final int rankX = posX + gapWidth;
                    int y = posY + halfFontHeight;
                    final int scoreX = rankX + font.charsWidth(loadString(63), 0, charCount) + (gapWidth << 1);
                    final int timeX = scoreX + font.charsWidth(loadString(0), 0, charCount) + gapWidth;
                    g.setColor(primaryColor);
                    drawText(g, 63, rankX, y, Graphics.TOP | Graphics.LEFT);
                    drawText(g, 0, scoreX, y, Graphics.TOP | Graphics.LEFT);
                    drawText(g, 64, timeX, y, Graphics.TOP | Graphics.LEFT);
                    y += fontHeight + halfFontHeight;
                    g.setColor(0);
                    // Rows first to first + scoresRows - 1 are read, so highScores needs at least
                    // that many entries.
                    final int first = fromFixed(scoresTop);
                    final int last = first + scoresRows - 1;
                    int maxTimeWidth = 0;
                    for (int i = first; i <= last; i++) {
                        if (highScoreIndex == i) {
                            g.setColor(primaryColor);
                            g.drawLine(4, y + halfFontHeight, screenWidth + 4, y + halfFontHeight);
                        }
                        else {
                            g.setColor(0);
                        }
                        drawNumber(g, rankX, y, i + 1, 3, false, false, false);
                        drawNumber(g, scoreX, y, highScores[i][0], 3, false, false, false);
                        maxTimeWidth = Math.max(
                            maxTimeWidth,
                            drawNumber(g, timeX, y, highScores[i][1], 14, true, false, false));
                        y += fontHeight;
                    }
                    extraWidth = Math.max(extraWidth, timeX + maxTimeWidth - screenWidth);
                    return;
                }
                case 23: {
                    achievementsWidth = Math.max(achievementsWidth, screenWidth);
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-achievementsScrollX, -achievementsScrollY);
                    final int viewTop = achievementsScrollY;
                    final int viewBottom = viewTop + screenHeight;
                    final int boxX = borderWidth;
                    final int boxY = borderHeight;
                    g.setColor(borderColor);
                    g.fillRoundRect(
                        boxX + borderWidth, boxY + borderHeight, screenWidth - (boxX << 1),
                        fontHeight + 2, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(boxX, boxY, screenWidth - (boxX << 1), fontHeight + 2, 6, 6);
                    g.setColor(primaryColor);
                    drawText(g, 83, centerX, boxY, Graphics.TOP | Graphics.HCENTER);
                    int y = boxY + halfFontHeight;
                    achievementsTextX = boxX + gapWidth;
                    achievementsMinWidth = Math.max(achievementsTextX + (gapWidth << 1), achievementsMinWidth);
                    int labelWidth = 0;
                    int maxWidth = 0;
                    // statValues, statLimits, statRewards, statRewardKinds and completedFlags are indexed by
                    // statTextIds position and need at least statTextIds.length entries.
                    for (int i = 0; i < statTextIds.length; i++) {
                        final int itemTop = y + halfFontHeight + fontHeight;
                        final boolean completed = completedFlags[i];
                        // only items inside the visible area are drawn
                        if (itemTop < viewBottom && itemTop + (fontHeight << 2) > viewTop) {
                            final int itemX = borderWidth;
                            g.setColor(borderColor);
                            final int itemHeight = fontHeight << 2;
                            final int itemWidth = achievementsWidth - borderWidth;
                            g.fillRoundRect(
                                itemX + borderWidth, itemTop + borderHeight, itemWidth, itemHeight, 6, 6);
                            g.setColor(0xffffff);
                            g.fillRoundRect(itemX, itemTop, itemWidth, itemHeight, 6, 6);
                            int lineY = itemTop + halfFontHeight;
                            final int textX = itemX + gapWidth;
                            if (completed) {
                                g.setColor(secondaryColor);
                            }
                            else {
                                g.setColor(0);
                            }
                            labelWidth = Math.max(labelWidth, drawText(g, statTextIds[i], textX, lineY, Graphics.TOP | Graphics.LEFT));
                            lineY += fontHeight;
                            final int valueX = textX + (gapWidth << 1);
                            final int rowWidth = Math.max(maxWidth, valueX + labelWidth);
                            final long value = statValues[i];
                            if (i != 0 && i != 11) {
                                drawNumber(g, valueX, lineY, value, 14, true, false, false);
                            }
                            else if (i == 0) {
                                drawElapsedTime(value, valueX, lineY, g);
                            }
                            else {
                                drawFixedPoint1(g, valueX, lineY, value, 14, 1, true, false, false);
                            }
                            lineY += fontHeight;
                            final long reward = statRewards[i];
                            final long target = statLimits[i];
                            final int unitText = upgradeNames[statRewardKinds[i]];
                            int x;
                            if (completed) {
                                g.setColor(primaryColor);
                                x = valueX + drawText(g, 86, valueX, lineY, Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                g.setColor(0);
                                int targetEnd;
                                if (i != 0 && i != 11) {
                                    targetEnd = valueX
                                        + drawNumber(g, valueX, lineY, target, 14, true, false, false);
                                }
                                else if (i == 0) {
                                    targetEnd = valueX + drawElapsedTime(target, valueX, lineY, g);
                                }
                                else {
                                    targetEnd = valueX
                                        + drawFixedPoint1(
                                            g, valueX, lineY, target, 14, 1, true, false, false);
                                }
                                final int noteX = targetEnd + (gapWidth << 1);
                                x = noteX + drawText(g, 84, noteX, lineY, Graphics.TOP | Graphics.LEFT);
                            }
                            g.setColor(0x008800);
                            final int rewardLabelX = x + (gapWidth << 1);
                            final int rewardX = rewardLabelX + drawText(g, 85, rewardLabelX, lineY, Graphics.TOP | Graphics.LEFT);
                            final int unitX = rewardX
                                + drawNumber(g, rewardX, lineY, reward, 3, false, false, false) + gapWidth;
                            maxWidth = Math.max(rowWidth, unitX + drawText(g, unitText, unitX, lineY, Graphics.TOP | Graphics.LEFT));
                            y = lineY + fontHeight;
                        }
                        else {
                            // A hidden item must advance y by the same amount as a drawn one:
                            // halfFontHeight + fontHeight to itemTop, then halfFontHeight + 3 * fontHeight.
                            // Otherwise achievementsHeight and the position of every later item would
                            // shift as the list scrolls.
                            y = itemTop + (fontHeight * 3 + halfFontHeight);
                        }
                    }
                    achievementsMinWidth = Math.max(achievementsTextX + gapWidth, achievementsMinWidth);
                    // Only items that passed the visibility test feed maxWidth, so achievementsWidth
                    // follows what is on screen. The start of this case raises it back to at least screenWidth
                    // on the next frame.
                    achievementsWidth = maxWidth;
                    achievementsHeight = y;
                    return;
                }
                case 24: {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-awardsScrollX, -awardsScrollY);
                    boolean anyUnlocked = false;
                    for (int i = 0; i < newlyCompleted.length; i++) {
                        anyUnlocked = anyUnlocked || newlyCompleted[i];
                    }
                    if (anyUnlocked) {
                        final int boxX = borderWidth;
                        final int boxY = borderHeight;
                        final int boxWidth = screenWidth - cellWidth;
                        final int boxHeight = fontHeight << 1;
                        g.setColor(borderColor);
                        g.fillRoundRect(boxX + borderWidth, boxY + borderHeight, boxWidth, boxHeight, 6, 6);
                        g.setColor(0xffffff);
                        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
                        g.setColor(0);
                        int y = boxY + halfFontHeight;
                        drawText(g, 86, centerX, y, Graphics.TOP | Graphics.HCENTER);
                        y += fontHeight + halfFontHeight;
                        final int itemWidth = (gapWidth << 1) + textWidth(78);
                        // The loop runs over completedFlags.length but reads newlyCompleted[i], so
                        // newlyCompleted must be at least as long.
                        for (int i = 0; i < completedFlags.length; i++) {
                            if (newlyCompleted[i]) {
                                final int itemTop = y + halfFontHeight + fontHeight;
                                final int itemX = borderWidth;
                                g.setColor(borderColor);
                                final int itemHeight = fontHeight * 3;
                                g.fillRoundRect(
                                    itemX + borderWidth, itemTop + borderHeight, itemWidth, itemHeight,
                                    6, 6);
                                g.setColor(0xffffff);
                                g.fillRoundRect(itemX, itemTop, itemWidth, itemHeight, 6, 6);
                                int lineY = itemTop + halfFontHeight;
                                final int textX = itemX + gapWidth;
                                g.setColor(secondaryColor);
                                drawText(g, statTextIds[i], textX, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += fontHeight;
                                final int reward = (int) statRewards[i];
                                final int unitText = upgradeNames[statRewardKinds[i]];
                                g.setColor(primaryColor);
                                final int rewardX = textX + drawText(g, 85, textX, lineY, Graphics.TOP | Graphics.LEFT);
                                drawText(
                                    g, unitText,
                                    rewardX + drawNumber(g, rewardX, lineY, reward, 3, false, false, false)
                                        + gapWidth,
                                    lineY, Graphics.TOP | Graphics.LEFT);
                                y = lineY + fontHeight;
                            }
                        }
                        return;
                    }
                    return;
                }
                default:
                    break;
            }
            return;
        }
        catch (final Exception localException) {
            return;
        }
    }

	public static void setFireHeld(boolean held) {
		fireHeld = held;
	}

	/**
	 * Each direction setter also sets a second flag. upHeld, downHeld, leftHeld and rightHeld
	 * stay set while the key is held; the screens scroll and steer by them.
	 */
	public static void setUpHeld(boolean held) {
		upPressed = held;
		upHeld = held;
	}

	public static void setDownHeld(boolean held) {
		downPressed = held;
		downHeld = held;
	}

	public static void setLeftHeld(boolean held) {
		leftPressed = held;
		leftHeld = held;
	}

	public static void setRightHeld(boolean held) {
		rightPressed = held;
		rightHeld = held;
	}

	public static void setFirePressed(boolean held) {
		firePressed = held;
	}

	/**
	 * The second flags of the direction setters (upHeld, downHeld, leftHeld, rightHeld) are
	 * not cleared here.
	 */
	private static void resetFlags() {
		fireHeld = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		backRequested = false;
		saveRequested = false;
		quitRequested = false;
		testRequested = false;
		detailsRequested = false;
		pauseRequested = false;
		cancelRequested = false;
		yesRequested = false;
		soundOnPicked = false;
		soundOffPicked = false;
	}

	public static void handleCommand(Command command) {
		if (command == cmdBack) {
			backRequested = true;
			return;
		}
		if (command == cmdSave) {
			saveRequested = true;
			return;
		}
		if (command == cmdQuit) {
			quitRequested = true;
			return;
		}
		if (command == cmdRetry) {
			return;
		}
		if (command == cmdPowerUp) {
			return;
		}
		if (command == cmdHelp) {
			return;
		}
		if (command == cmdTest) {
			testRequested = true;
			return;
		}
		if (command == cmdDetails) {
			detailsRequested = true;
			return;
		}
		if (command == cmdRewards) {
			return;
		}
		if (command == cmdTotals) {
			return;
		}
		if (command == cmdPause) {
			pauseRequested = true;
			return;
		}
		if (command == cmdCancel) {
			cancelRequested = true;
			return;
		}
		if (command == cmdYes) {
			yesRequested = true;
			return;
		}
		// cmdSoundOff and cmdMenuSoundOff both raise soundOffPicked; cmdSoundOn and cmdMenuSoundOn both
		// raise soundOnPicked.
		if (command == cmdSoundOff) {
			soundOffPicked = true;
			return;
		}
		if (command == cmdSoundOn) {
			soundOnPicked = true;
			return;
		}
		if (command == cmdMenuSoundOff) {
			soundOffPicked = true;
			return;
		}
		if (command == cmdMenuSoundOn)
			soundOnPicked = true;
	}

	// Pre-renders the digits 0-9 and the separator glyph side by side into one image strip
	private void buildDigitImages() {
		if (digitImage != null) {
			return;
		}
		int x = 0;
		digitWidths = new int[11];
		digitOffsets = new int[11];
		for (int digit = 0; digit < 10; digit++) {
			digitWidths[digit] = font.charWidth((char) (digit + 0x30)) + 1;
			digitOffsets[digit] = x;
			x += digitWidths[digit];
		}
		digitOffsets[10] = x;
		digitWidths[10] = textWidth(98) + 1;
		int totalWidth = x + digitWidths[10];
		int height = font.getHeight();
		Graphics graphics;
		(graphics = (digitImage = Image.createImage(totalWidth, height)).getGraphics()).setFont(font);
		for (int digit = 0; digit < 10; digit++) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, digitWidths[digit], height);
			graphics.setColor(0);
			graphics.drawChar((char) (digit + 0x30), 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.translate(digitWidths[digit], 0);
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, digitWidths[10], height);
		graphics.setColor(0);
		drawText(graphics, 98, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// value is a fixed-point number with 10 fractional bits; drawn with one decimal place
	private int drawFixedPoint1(Graphics graphics, int x, int y, long value, int width, int height, boolean padZeros, boolean showZeros, boolean showDot) {
		long whole = value >> 10;
		long fraction = value % 1024L;
		for (int k = 0; k < 1; k++) {
			fraction *= 10L;
		}
		long fractionRounded = fraction + 512L >> 10;
		// From about .95 up the tenths round to 10, which carries into the whole part: 2038 is 2.0.
		if (fractionRounded == 10L) {
			whole++;
			fractionRounded = 0L;
		}
		int afterNumber;
		int dotX = (afterNumber = x + drawNumber(graphics, x, y, whole, 14, true, false, false)) + drawText(graphics, 1, afterNumber, y, Graphics.TOP | Graphics.LEFT);
		dotX++;
		return dotX + drawNumber(graphics, dotX, y, fractionRounded, 1, false, true, true) - x;
	}

	// value is in milliseconds; drawn as seconds with two decimal places
	private int drawDuration(Graphics graphics, int x, int y, long value, int width, int height, boolean padZeros, boolean showZeros, boolean showDot) {
		long seconds = value / 1000L;
		long millis = value % 1000L;
		for (int k = 0; k < 2; k++) {
			millis *= 10L;
		}
		long fraction = millis / 1000L;
		int afterNumber;
		int dotX = (afterNumber = x + drawNumber(graphics, x, y, seconds, width, padZeros, false, true)) + drawText(graphics, 1, afterNumber, y, Graphics.TOP | Graphics.LEFT);
		dotX++;
		return dotX + drawNumber(graphics, dotX, y, fraction, 2, false, true, true) - x;
	}

	private static int measureNumber(long value, int digits, boolean separators, boolean showZeros, boolean reserveBlank) {
		int count = Math.min(digits, 10);
		for (int d = 0; d < count; d++) {
			digitBuffer[d] = (int) (value % 10L);
			value /= 10L;
		}
		int width = 0;
		int leadingZero = 1;
		int wasLeadingZero = 1;
		for (int pos = count - 1; pos > 0; pos--) {
			if (digitBuffer[pos] != 0) {
				leadingZero = 0;
			}
			if (showZeros || leadingZero == 0) {
				if ((leadingZero == 0 || showZeros) &&
						(wasLeadingZero == 0 || showZeros) &&
						separators && pos % 3 == 2 && pos < count - 1) {
					width += digitWidths[10];
				}
				if (showZeros || leadingZero == 0) {
					width += digitWidths[digitBuffer[pos]];
				}
			}
			if (leadingZero != 0 && reserveBlank && !showZeros) {
				width += digitWidths[digitBuffer[pos]];
			}
			if (digitBuffer[pos] != 0) {
				wasLeadingZero = 0;
			}
		}
		return width + digitWidths[digitBuffer[0]];
	}

	private int drawNumber(Graphics graphics, int x, int y, long value, int digits, boolean separators, boolean showZeros, boolean reserveBlank) {
		if (value < 0L) {
			System.out.println(new StringBuffer("drawing num=").append(value).append(", which is less than 0").toString());
			return 0;
		}
		int count = Math.min(digits, 10);
		for (int d = 0; d < count; d++) {
			digitBuffer[d] = (int) (value % 10L);
			value /= 10L;
		}
		saveClip(graphics);
		int cursorX = x;
		int leadingZero = 1;
		int wasLeadingZero = 1;
		for (int pos = count - 1; pos > 0; pos--) {
			if (digitBuffer[pos] != 0) {
				leadingZero = 0;
			}
			if (showZeros || leadingZero == 0) {
				if ((leadingZero == 0 || showZeros) &&
						(wasLeadingZero == 0 || showZeros) &&
						separators && pos % 3 == 2 && pos < count - 1) {
					// Each glyph is cut from the strip by clipping to its cell and shifting the
					// strip left by that cell's offset. The clip height is fontHeight.
					graphics.setClip(cursorX, y, digitWidths[10], fontHeight);
					graphics.drawImage(digitImage, cursorX - digitOffsets[10], y, Graphics.TOP | Graphics.LEFT);
					cursorX += digitWidths[10];
				}
				if (showZeros || leadingZero == 0) {
					graphics.setClip(cursorX, y, digitWidths[digitBuffer[pos]], fontHeight);
					graphics.drawImage(digitImage, cursorX - digitOffsets[digitBuffer[pos]], y, Graphics.TOP | Graphics.LEFT);
					cursorX += digitWidths[digitBuffer[pos]];
				}
			}
			if (leadingZero != 0 && reserveBlank && !showZeros) {
				cursorX += digitWidths[digitBuffer[pos]];
			}
			if (digitBuffer[pos] != 0) {
				wasLeadingZero = 0;
			}
		}
		graphics.setClip(cursorX, y, digitWidths[digitBuffer[0]], fontHeight);
		graphics.drawImage(digitImage, cursorX - digitOffsets[digitBuffer[0]], y, Graphics.TOP | Graphics.LEFT);
		int endX = cursorX + digitWidths[digitBuffer[0]];
		restoreClip(graphics);
		return endX - x;
	}

	/**
	 * completedFlags, statValues and runStats all take their length from statRewards, which must be set
	 * first.
	 */
	private void initStats() {
		completedFlags = new boolean[statRewards.length];
		statValues = new long[completedFlags.length];
		runStats = new long[statValues.length];
		for (int i = 0; i < completedFlags.length; i++) {
			completedFlags[i] = false;
			statValues[i] = 0L;
			runStats[i] = 0L;
		}
	}

	/**
	 * Adds amount to stat index and returns true only on the call that first reaches
	 * statLimits[index]. That call also grants statRewards[index] levels to upgrade statRewardKinds[index],
	 * capped at maxUpgradeLevels, and saves the upgrade levels. Later calls keep adding but grant
	 * nothing, because completedFlags[index] stays set.
	 */
	private boolean addStatProgress(int index, long amount, boolean quiet) {
		boolean wasFlagged = completedFlags[index];
		boolean completed = false;
		statValues[index] += amount;
		if (statLimits[index] <= statValues[index]) {
			completed = true;
			completedFlags[index] = true;
			if (!wasFlagged) {
				int kind = statRewardKinds[index];
				upgradeLevels[kind] = (int) (upgradeLevels[kind] + statRewards[index]);
				this.upgradeLevels[statRewardKinds[index]] = Math.min(this.upgradeLevels[statRewardKinds[index]], maxUpgradeLevels[statRewardKinds[index]]);
				scaleRequirements(statRewardKinds[index]);
				// setupValues is recomputed as base plus the new level; only the upgrade levels
				// are written to the store here.
				setupValues[statRewardKinds[index]] = setupDefaults[statRewardKinds[index]] + this.upgradeLevels[statRewardKinds[index]];
				saveUpgrades();
			}
		}
		if (!wasFlagged && completed) {
			return true;
		}
		return false;
	}

	private void drawInfoScreen(Graphics graphics) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.translate(-infoScrollX, -infoScrollY);
		int width = textWidth(45) + (gapWidth << 1);
		int height = fontHeight << 2;
		graphics.setColor(borderColor);
		// This x is twice borderWidth, one borderWidth right of the panel.
		graphics.fillRoundRect(borderWidth + borderWidth, halfFontHeight + borderHeight, width, height, 6, 6);
		graphics.setColor(0xffffff);
		graphics.fillRoundRect(borderWidth, halfFontHeight, width, height, 6, 6);
		int firstRowY = halfFontHeight + halfFontHeight;
		int textX = borderWidth + gapWidth;
		graphics.setColor(0);
		drawText(graphics, 17, textX, firstRowY, Graphics.TOP | Graphics.LEFT);
		int secondRowY = firstRowY + fontHeight;
		drawText(graphics, 43, textX, secondRowY, Graphics.TOP | Graphics.LEFT);
		int thirdRowY = secondRowY + fontHeight;
		drawText(graphics, 70, textX, thirdRowY, Graphics.TOP | Graphics.LEFT);
		int panelY = thirdRowY + fontHeight + halfFontHeight + fontHeight;
		int panelHeight = fontHeight * 5;
		int panelX = borderWidth;
		graphics.setColor(borderColor);
		graphics.fillRoundRect(panelX + borderWidth, panelY + borderHeight, width, panelHeight, 6, 6);
		graphics.setColor(0xffffff);
		graphics.fillRoundRect(panelX, panelY, width, panelHeight, 6, 6);
		int panelRowY = panelY + halfFontHeight;
		int panelTextX = panelX + gapWidth;
		graphics.setColor(0);
		drawText(graphics, 44, panelTextX, panelRowY, Graphics.TOP | Graphics.LEFT);
		int row2 = panelRowY + fontHeight;
		drawText(graphics, 45, panelTextX, row2, Graphics.TOP | Graphics.LEFT);
		int row3 = row2 + fontHeight;
		drawText(graphics, 46, panelTextX, row3, Graphics.TOP | Graphics.LEFT);
		int row4 = row3 + fontHeight;
		graphics.setColor(primaryColor);
		drawText(graphics, 11, panelTextX, row4, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(secondaryColor);
		drawText(graphics, 11, panelTextX + 1, row4 + 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Scrolls the awards screen by the direction flags. It leaves the screen on fire, or when
	 * nothing is unlocked.
	 */
	private void updateAwardsScreen() {
		boolean anyUnlocked = false;
		int unlockedCount = 0;
		for (int index = 0; index < newlyCompleted.length; index++) {
			anyUnlocked = anyUnlocked || newlyCompleted[index];
			if (newlyCompleted[index])
				unlockedCount++;
		}
		// frameRate must not be 0, because every scroll step divides by it.
		int frameRate = (int) gameTimer.frameRate();
		// Scroll speed of 100 pixels per second, in 10-bit fixed point
		if (downHeld) {
			// The step is (100 << 20) / frameRate, and shifting it right by 10 gives the amount
			// for this frame. For example, a frameRate of 1024 gives 100.
			this.awardsScrollY = awardsScrollY + ((100 << 20) / frameRate >> 10);
		} else if (upHeld) {
			this.awardsScrollY = awardsScrollY - ((100 << 20) / frameRate >> 10);
		}
		if (rightHeld) {
			this.awardsScrollX = awardsScrollX + ((100 << 20) / frameRate >> 10);
		} else if (leftHeld) {
			this.awardsScrollX = awardsScrollX - ((100 << 20) / frameRate >> 10);
		}
		int maxScrollX = borderWidth + gapWidth * 3 + textWidth(78);
		int maxScrollY = fontHeight * (unlockedCount + 3);
		// Each scroll is capped at its upper bound first and then raised to 0, so a negative bound
		// still leaves 0. With 2 unlocked entries and fontHeight 12, awardsScrollY stays within 0..60.
		this.awardsScrollX = Math.min(maxScrollX, this.awardsScrollX);
		this.awardsScrollY = Math.min(maxScrollY, this.awardsScrollY);
		this.awardsScrollX = Math.max(0, this.awardsScrollX);
		this.awardsScrollY = Math.max(0, this.awardsScrollY);
		if (!anyUnlocked || firePressed) {
			if (launchAwarded) {
				this.awardsScrollX = 0;
				this.awardsScrollY = 0;
				setState(2);
				return;
			}
			this.awardsScrollX = 0;
			this.awardsScrollY = 0;
			int zeroA = 0;
			int zeroB = 0;
			int found = 0;
			// Picks the last upgrade below its maximum whose every requirement is met by the
			// matching brickStock entry; the loop does not stop at the first match.
			// upgradeRequirements rows must not be longer than brickStock.
			for (int level = 0; level < upgradeLevels.length; level++) {
				if (upgradeLevels[level] < maxUpgradeLevels[level]) {
					boolean allMet = true;
					for (int req = 0; req < upgradeRequirements[level].length; req++) {
						allMet = allMet && upgradeRequirements[level][req] <= brickStock[req];
					}
					if (allMet) {
						found = 1;
						selectedUpgrade = level;
					}
				}
			}
			if (found != 0) {
				enterTitleScreen();
				setCommands(cmdBack, null);
				setState(19);
				return;
			}
			setCommands(cmdBack, null);
			setState(22);
			return;
		}
	}

	private static void saveIntArray(int[] values, String name) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			for (int i = 0; i < values.length; i++) {
				dataOut.writeInt(values[i]);
			}
			dataOut.flush();
			byte[] bytes = bytesOut.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(1, bytes, 0, bytes.length);
				}
			} catch (Exception e) {
				store.closeRecordStore();
				throw e;
			}
			try {
				dataOut.close();
				store.closeRecordStore();
				return;
			} catch (Exception e) {
				return;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer("error saving array values :").append(e.toString()).toString());
			try {
				RecordStore.deleteRecordStore(name);
				return;
			} catch (Exception ignored) {
				return;
			}
		}
	}

	private static void loadLongGrid(long[][] grid, String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		byte[] record;
		try {
			record = store.getRecord(1);
		} catch (Exception e) {
			store.closeRecordStore();
			throw e;
		}
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
		DataInputStream dataIn = new DataInputStream(bytesIn);
		int rows = grid.length;
		int index = 0;
		try {
			for (int row = 0; row < rows; row++) {
				int cols = grid[row].length;
				for (int col = 0; col < cols; col++) {
					grid[row][col] = dataIn.readLong();
				}
			}
		} catch (Exception e) {
			store.closeRecordStore();
			throw e;
		}
		try {
			dataIn.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		Runtime.getRuntime().gc();
	}

	private static void loadIntArray(int[] values, String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		byte[] record;
		try {
			record = store.getRecord(1);
		} catch (Exception e) {
			store.closeRecordStore();
			throw e;
		}
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
		DataInputStream dataIn = new DataInputStream(bytesIn);
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = dataIn.readInt();
			}
		} catch (Exception e) {
			store.closeRecordStore();
			throw e;
		}
		try {
			dataIn.close();
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * A missing or short GARAGE record falls back to garageDefaults, which must be at least as
	 * long as garageValues.
	 */
	private void loadGarage() {
		try {
			loadIntArray(garageValues, "GARAGE");
		} catch (Exception e) {
			for (int i = 0; i < garageValues.length; i++) {
				garageValues[i] = garageDefaults[i];
			}
		}
		garageLoaded = true;
	}

	private static void saveSetup() {
		saveIntArray(setupValues, "SETUP");
	}

	private static void loadSetup() {
		try {
			loadIntArray(setupValues, "SETUP");
		} catch (Exception e) {
			for (int i = 0; i < setupValues.length; i++) {
				setupValues[i] = setupDefaults[i];
			}
		}
		setupLoaded = true;
	}

	private void saveUpgrades() {
		saveIntArray(upgradeLevels, "UPGRADES");
	}

	private void loadUpgrades() {
		try {
			loadIntArray(upgradeLevels, "UPGRADES");
		} catch (Exception e) {
			for (int i = 0; i < upgradeLevels.length; i++) {
				upgradeLevels[i] = 0;
			}
		}
		// Levels are capped at maxUpgradeLevels and requirements rescaled, whether the levels were loaded
		// or defaulted.
		for (int i = 0; i < upgradeLevels.length; i++) {
			upgradeLevels[i] = Math.min(upgradeLevels[i], maxUpgradeLevels[i]);
			scaleRequirements(i);
		}
		upgradesLoaded = true;
	}

	private void saveBricks() {
		saveLongArray(brickStock, "BRICKS", brickStock.length);
	}

	private void loadBricks() {
		try {
			loadLongArray(brickStock, "BRICKS");
		} catch (Exception e) {
			for (int i = 0; i < brickStock.length; i++) {
				brickStock[i] = 0L;
			}
		}
		bricksLoaded = true;
	}

	private static void saveLongGrid(long[][] grid, String name) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			for (int i = 0; i < grid.length; i++) {
				for (int i1 = 0; i1 < grid[i].length; i1++) {
					dataOut.writeLong(grid[i][i1]);
				}
				dataOut.flush();
			}
			dataOut.flush();
			byte[] bytes = bytesOut.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(1, bytes, 0, bytes.length);
				}
			} catch (Exception e) {
				store.closeRecordStore();
				throw e;
			}
			try {
				dataOut.close();
				store.closeRecordStore();
			} catch (Exception ignored) {
			}

		} catch (Exception e) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignored) {
			}
		}
		Runtime.getRuntime().gc();
	}

	private void loadScores() {
		try {
			loadLongGrid(highScores, "SCORES");
		} catch (Exception e) {
			for (int i = 0; i < highScores.length; i++) {
				highScores[i][0] = 0L;
				highScores[i][1] = 0L;
			}
		}
		scoresLoaded = true;
	}

	private void saveStats() {
		saveLongArray(statValues, "STATS", statValues.length);
	}

	private void loadStats() {
		try {
			loadLongArray(statValues, "STATS");
			for (int i = 0; i < statValues.length; i++) {
				if (statValues[i] < 0L) {
					statValues[i] = 0L;
				}
			}
		} catch (Exception e) {
			for (int i = 0; i < statValues.length; i++) {
				statValues[i] = 0L;
			}
		}
		for (int i = 0; i < statValues.length; i++) {
			// Flags are rebuilt from the loaded totals so addStatProgress will not grant a
			// completed reward again. completedFlags and statLimits must be at least as long as statValues.
			completedFlags[i] = statValues[i] >= statLimits[i];
		}
		statsLoaded = true;
	}

	private void loadGameState() {
		// Rows 0-6 hold one value each, and row 7 holds one value per lifetime stat, so
		// runStats must be allocated first. If runStats grows, an older, shorter record
		// fails to load.
		savedGame = new long[8][];
		savedGame[0] = new long[1];
		savedGame[1] = new long[1];
		savedGame[2] = new long[1];
		savedGame[3] = new long[1];
		savedGame[4] = new long[1];
		savedGame[5] = new long[1];
		savedGame[6] = new long[1];
		savedGame[7] = new long[runStats.length];
		for (int i = 0; i < savedGame.length; i++) {
			for (int i1 = 0; i1 < savedGame[i].length; i1++) {
				savedGame[i][i1] = 0L;
			}
		}
		// -1 in savedGame[0][0] remains only when no saved state was read.
		savedGame[0][0] = -1L;
		try {
			loadLongGrid(savedGame, "INGAME");
			return;
		} catch (Exception e) {
			for (int i = 0; i < savedGame.length; i++) {
				for (int i1 = 0; i1 < savedGame[i].length; i1++) {
					savedGame[i][i1] = 0L;
				}
			}
			savedGame[0][0] = -1L;
			return;
		}
	}

	private void saveGameState() {
		// Rows are fixed by index, not by write order: row 1 holds ballStock and row 2 holds
		// currentLevel.
		savedGame[0][0] = score;
		savedGame[2][0] = currentLevel;
		savedGame[1][0] = ballStock;
		savedGame[3][0] = paddleWidthFp;
		savedGame[4][0] = shots;
		savedGame[5][0] = oneVolleyStreak;
		savedGame[6][0] = levelsCleared;
		for (int i = 0; i < runStats.length; i++) {
			savedGame[7][i] = runStats[i];
		}
		saveLongGrid(savedGame, "INGAME");
	}

	private boolean isSoundOn() {
		if (soundManager == null) {
			return false;
		}
		return soundManager.isReady();
	}

	private static void loadLongArray(long[] values, String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		byte[] record;
		try {
			record = store.getRecord(1);
		} catch (Exception e) {
			store.closeRecordStore();
			throw e;
		}
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
		DataInputStream dataIn = new DataInputStream(bytesIn);
		int length = values.length;
		try {
			for (int i = 0; i < length; i++) {
				values[i] = dataIn.readLong();
			}
		} catch (Exception e) {
			store.closeRecordStore();
			throw e;
		}
		try {
			dataIn.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		Runtime.getRuntime().gc();
	}

	private static void saveLongArray(long values[], String name, int count) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			if (count < 0) {
				count = values.length;
			}
			for (int i = 0; i < count; i++) {
				dataOut.writeLong(values[i]);
			}
			dataOut.flush();
			byte bytes[] = bytesOut.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(1, bytes, 0, bytes.length);
				}
			} catch (Exception e) {
				store.closeRecordStore();
				throw e;
			}
			try {
				dataOut.close();
				store.closeRecordStore();
			} catch (Exception ignored) {
			}

		} catch (Exception e) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignored) {
			}
		}
		Runtime.getRuntime().gc();
	}
}
