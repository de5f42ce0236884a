import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Angles are in fixed point degrees. angleMax is 15360 (15.0), and angleMin is 180 - 15 = 165
     * degrees, which is 168960. angleMin reads angleMax, so angleMax must be declared first.
     */
    private static final int angleMax = toFixed(15), angleMin = (toFixed(180) - angleMax);
    /**
     * Static, so all instances share one table.
     */
    private static int[] tiltTable = new int[4];
    /**
     * 12288 / 2 = 6144, which is 6.0 in fixed point.
     */
    private static final int frameTicks = toFixed(12) / 2;
    private static final int levelBonus = toFixed(13);
    /**
     * Integer division truncates: 1024 / 10 = 102, slightly under 0.1.
     */
    private static final int lineBonus = toFixed(1) / 10;
    private static final int startTime = toFixed(90);
    private static final int speedFactorA = toFixed(25);
    private static final int ballRadius = toFixed(12);
    private static final int gravityScale = toFixed(1);
    private int prevState = 0;
    private static final int[] baseValues = {3, 0, 1, 1};
    /**
     * Four slots, the same count as baseValues, baseValues2 and maxLevels.
     */
    private int[] bonuses = new int[4];
    private static final int[] maxLevels = {399, 16, 63, 211};
    private static final int[] baseValues2 = {3, 0, 1, 1};
    /**
     * 7168 / 10 = 716, slightly under 0.7 because of truncation.
     */
    private static final int scaleFactor = toFixed(7) / 10;
    private static int divisor;
    private static int maxSpeed;
    private static int layerCount;
    private static int cellResetCount;
    private static int dropSpeed;
    private static int clampLength;
    private static int maxDistance;
    private static final int lives = toFixed(3);
    private static final int gravity = toFixed(7);
    private static int decel;
    private static final int jumpPower = toFixed(2);
    /**
     * 1024 / 3 = 341, about 0.333. The field is not final, so the class can change it after
     * loading.
     */
    private static int dragFactor = toFixed(1) / 3;
    private int[] bonusRates = new int[9];
    private static final int[] indexTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] hitPointsTable = new int[]{25, 25, 21, 8, 7, 4, 4, 3, 3};
    private static final int[] delayTable = new int[]{200, 200, 10, 10, 10, 500, 500, 500, 300};
    private static final int[] colorPalette = new int[]{16711680, 0, 255, 34816, 16777215, 10066329, 2293504, 16755200, 16711935};
    private int[] cellX;
    private int cellCount;
    private int[] cellY;
    private int[] cellW;
    private int[] cellH;
    private static Image blockSheet;
    private int blockTileWidth;
    private int blockTileHeight;
    /**
     * kindCount follows the length of indexTable, which is 9. The per-kind tables of nine entries
     * line up with it by index.
     */
    private int kindCount = GameScreen.indexTable.length;
    private int[] kindStates;
    private static final int[] scoreTable = new int[]{0, 20, 30, 40, 50, 0, 100, 80, 60};
    private long savedTime;
    private static final int[] bonusTable = new int[]{0, 100, 300, 1000, 2000, 0, 5000, 10000, 4000};
    private static final int[] cellColors = new int[]{0, 1, 2, 4, 8, 255, 1, 12, 6};
    private static final int[] brightColors = new int[]{0, 16759739, 13434811, 12303359, 12320767, 16777147, 0, 0, 16759807};
    private static final int[] mediumColors = new int[]{0, 16737894, 13434726, 6711039, 6750207, 16777028, 0, 0, 16738047};
    private static final int[] basicColors = new int[]{0, 16711680, 65280, 255, 65535, 16776960, 65280, 0, 16711935};
    private static final int[] darkColors = new int[]{0, 13369344, 52224, 204, 52428, 13421568, 65280, 0, 13369548};
    private static final int[] palette4 = new int[]{0, 8912896, 34816, 136, 34952, 8947712, 65280, 0, 8913032};
    private static int stepInterval;
    private static int flagDelay;
    private static int cellWidth;
    private static int rowHeight;
    private static int cellWidth2;
    private static int cellHeight;
    private static int padX;
    private static int tileWidth;
    private static int borderHeight;
    private static int borderWidth;
    /**
     * Screen metrics start at -1 rather than 0, so a real size of 0 can be told apart from an
     * unset one.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    private static int centerX = -1;
    private static int centerY = -1;
    private static int[] layoutX;
    private static int[] layoutY;
    private static String statusText = null;
    private static int markerHeight;
    private static int gridOffsetX;
    private static int fieldWidth;
    private static int gridWidthPx;
    private static int gridHeightPx;
    private static int tileHeight;
    private static int innerWidth;
    private static int innerHeight;
    private static int boardWidth;
    private static int bottomY;
    private int scrollX = 0;
    private int scrollY = 0;
    private int baseY;
    private int ballsLeft;
    private int halfCell;
    private int headLength;
    private int imageHeight;
    private int dropThreshold;
    private int bodyCount;
    private int bonusScore;
    private int animFrames;
    private int[] bodyX;
    private int[] bodyY;
    private int[] dirX;
    private int[] dirY;
    private int[] spriteVx;
    private int[] spriteVy;
    private int[] pendingTurn;
    private int[] bodyScale;
    private int[] pendingRemain;
    private int[] pendingAngle;
    private int[] idleCounter;
    private boolean[] isRemoved;
    private int[] delayTicks;
    private int[] spriteA;
    private int[] spriteB;
    private boolean[] isTurning;
    private int[][] cellKind;
    private int[][] blockedTicks;
    private boolean[][] cellSolid;
    private int[][] cellIndex;
    private Image[] images;
    private Graphics[] layerGraphics;
    private Image sourceImage;
    private int[] baseX;
    private int[] baseY2;
    private int[] gridEdgeX;
    private int[] gridEdgeY;
    private static int speedCap;
    private int pendingState;
    private static int[] digitGlyphs = new int[]{91, 22, 21, 93, 94, 15, 92};
    private static long frameNanos = 0L;
    private static long frameRate = 10000L;
    private static int speedDivisor = 9;
    private int lastAction;
    private int nextState;
    private boolean hasCommand;
    private static GameTimer gameTimer;
    private int frameIndex;
    private Command leftCommand;
    private Command rightCommand;
    private static Command cmdBack;
    private static Command backCommand;
    private static Command cmdRetry;
    private static Command backCommand2;
    private static Command cmdPowerUp;
    private static Command cmdHelp;
    private static Command retryCommand;
    private static Command cmdDetails;
    private static Command cmdRewards;
    private static Command cmdTotals;
    private static Command cmdPause;
    private static Command cmdCancel;
    private static Command cmdYes;
    private static Command cmdSoundOnSmall;
    private static Command cmdSoundOffSmall;
    private static Command cmdSoundOn;
    private static Command cmdNo;
    private int frameCount;
    private static int bounceDelay = 10;
    private static int halfPeriod = 8;
    private static int cycleLength = 16;
    private static int brightnessStep = 32;
    private static int accelLimit = toFixed(2);
    private static final int maxAccel = toFixed(10);
    private static int accelScale;
    private int blockCount;
    private int lineCount;
    private int startScroll;
    public boolean running;
    private int countValue;
    private boolean gameOver;
    private boolean levelsLoaded;
    private int levelCount;
    private byte[] levelWidths;
    private int[] levelOffsets;
    private byte[] cellValues;
    private boolean[] cellFlags;
    private DataInputStream levelStream;
    private int dataCount;
    private int fillValue;
    private int[] activeIndices;
    private int candDist;
    private int candDirX;
    private int candDirY;
    private int candOffX;
    private int candOffY;
    private int candX;
    private int candY;
    private int candRatio;
    private int candTurn;
    private int candClamp;
    private int candAngle;
    private int candScale;
    private static Random random;
    private int delayTimer;
    private int moveStep;
    private int lastEvent;
    private int bufferHeight;
    private int bufferWidth;
    private int[] activeCol;
    private int[] activeRow;
    private int[] activeDelay;
    private int[] activeTimer;
    private int activeCount;
    private int[] candCol;
    private int[] candRow;
    private int[] candPosX;
    private int[] candPosY;
    private boolean[] candXAligned;
    private boolean[] candYAligned;
    private int[] candVelX;
    private int[] candVelY;
    private int[] candCost;
    private int[] cellBuffer;
    private int comboCount;
    private int comboTimer;
    private int comboLevel;
    private int chainCount;
    private int chainTimer;
    private static int pixelScale = 0;
    private int bounceTimer;
    private int combo;
    private static int layerOffsetX;
    private static int originY;
    private static int dragStep;
    private static int dragFactor2;
    private int layerHeight;
    private Font font;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private int panelWidthLimit;
    private int panelMinWidth;
    private static final int cellPadding = toFixed(8);
    /**
     * 1024 / 8 = 128, which is exactly 0.125, so nothing is lost.
     */
    private static final int tileScaleX = toFixed(1) / 8;
    private static final int tileScaleY = toFixed(2);
    private int cellWidth3;
    private int cellHeight2;
    private int blockWidthPx;
    private int blockMargin;
    private int[] bevelInsets;
    private int[] bevelSteps;
    private int selectedIndex;
    private int arcSize;
    private int fontHalf;
    private static boolean assetsLoaded = false;
    private static boolean smoothSteering = false;
    private int slideStep;
    private int lineBonus2;
    private int comboCount2;
    private int fireLevel;
    private int landedCount;
    private int streak;
    private int bestStreak;
    private int moveCount;
    private int comboCount3;
    private int bonus;
    private int gamesCount;
    private int actionCount;
    private int missedCount;
    private int levelCount2;
    private int dropCount;
    private int bombLevel;
    private int rangeLevel;
    private int distanceUnits;
    private int healthLevel;
    private boolean allBonus;
    private boolean hasUpgradeB;
    private boolean hasUpgradeC;
    private boolean hasUpgradeD;
    private long elapsedMillis;
    private long multiplier;
    private long durationValue;
    private static int baseSpeed;
    private int[] cellXs;
    private int[] cellYs;
    private int cellCount2;
    private boolean canSpawn;
    private int heading;
    private int lives2;
    private int leftFill;
    private int divisor2;
    private int hintIndex;
    private long prevScore;
    private boolean prevFlag;
    private int arcAngle;
    /**
     * 180 minus twice angleMax gives 150 degrees, which is 153600 in fixed point.
     */
    private static final int arcRange = (toFixed(180) - (angleMax << 1));
    private long[] baseTimes;
    private int[] currentLevels;
    /**
     * The first five entries are fixed point values. The last is a plain 1 and is not scaled.
     */
    private static final int[] garageDefaults = new int[]
            {
                toFixed(100),toFixed(100),toFixed(80),toFixed(100),toFixed(90),1
            };
    private int[] minLevels;
    private int[] maxLevels2;
    /**
     * 1024 / 2 = 512, exactly 0.5 in fixed point, even though it is named like a level.
     */
    private static final int maxLevel = toFixed(1) / 2;
    private static int accelStep;
    private int doneCount;
    private boolean canAdvance;
    private int shots;
    private int selectedIndex2;
    private int displayValue;
    private int idleTicks;
    private boolean finished;
    private int blockThreshold;
    private boolean flipVertical;
    private boolean flagC;
    private int pauseLevel;
    private boolean[] unlockedFlags;
    private static char[] charBuffer2 = new char[256];
    private static int charCount = 0;
    private static int accentColor;
    private static int colorB;
    public boolean interrupted;
    private Command backCommand3;
    private Command savedRightCommand;
    private int savedState;
    private int lastIndex;
    public boolean dirty;
    private boolean backPending;
    private boolean flagE;
    private int deltaValue;
    private int offsetY;
    private int offsetX;
    private int blinkCount;
    private int blinkTimer;
    private boolean blink;
    private static int backgroundColor = 0x5500, borderColor = 0x3300;
    private Image[] tileImages;
    private int[] tileIndexMap;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private Image[] cellImages;
    private int lowestY;
    private static final int[] labelKeys = new int[]{
            0x21, 0x22, 0x23, 0x24};
    private static int[][] palette;
    /**
     * Each row has nine columns, the same width as the per-kind tables. There are four rows,
     * matching the four-entry arrays such as baseValues, maxLevels and labelKeys.
     */
    private static final int[][] baseRequirements = new int[][]
            {
                    {0, 2, 1, 0, 0, 0, 0, 0, 0},
                    {0, 10, 10, 20, 30, 0, 0, 0, 25},
                    {0, 100, 100, 100, 100, 0, 100, 15, 10},
                    {0, 0, 0, 2, 2, 0, 1, 0, 0}
            };
    private int cursorX2;
    private int cursorY2;
    private int bottomMargin;
    private int[] levelCodes;
    private int cursorRow;
    private int menuScroll;
    private boolean initialized;
    private int drawnCount;
    private int drawPerFrame;
    private boolean[][] grid;
    private int gridColumns;
    private int visibleRows;
    private int cursorX;
    private int cursorY;
    private int startDirection;
    private static boolean downPressed;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean fullscreen;
    private static boolean fireHeld = false;
    private static boolean leftHeld = false;
    private static boolean nextKey = false;
    private static boolean menuUp = false;
    private static boolean downHeld = false;
    private static boolean fireKey = false;
    private static boolean exitKey = false;
    private static boolean menuSelect = false;
    private static boolean menuRequested = false;
    private static boolean retryRequested = false;
    private static boolean cancelPressed = false;
    private static boolean menuKeyPressed = false;
    private static boolean garageRequested = false;
    private static boolean backPressed = false;
    private static boolean settingsRequested = false;
    private static boolean helpRequested = false;
    private static Image digitImage;
    private static int[] digitWidths;
    private static int[] digitOffsets;
    private static int[] digitBuffer = new int[10];
    private long[][] highScores;
    private int firstItem;
    private int itemSpan;
    private int rankCount;
    private int fastScroll;
    private int extraWidth;
    private int highScoreIndex;
    private long[] ratesA;
    private long[] lifetimeStats;
    private int[] keyCodes;
    private long[] limits;
    private int[] iconIds;
    private long[] limitTimes;
    private boolean[] flags;
    private int sessionCount;
    private int levelPhase;
    private int scrollX2;
    private int scrollY2;
    private int levelWidth;
    private int levelHeight;
    private int exitPhase;
    private int winPhase;
    private int losePhase;
    private int panX;
    private int panY;
    private int helpPhase;
    private int aboutPhase;
    private static boolean garageLoaded = false;
    private static boolean setupLoaded = false;
    private static boolean bricksLoaded = false;
    private static boolean spritesLoaded = false;
    private static boolean fontsLoaded = false;
    private static boolean soundsLoaded = false;
    private long[][] scoreTable2;
    private boolean recordsDirty;
    private SoundManager soundManager;

    // Removes a cell by moving the last one into its slot.
    private void removeCell(int index) {
        // Fills the gap with the last entry, so removal costs constant time but does not keep
        // order. A caller looping forward must look at the same index again after a removal. The
        // index must be below cellCount, and cellCount must be positive. Removing the last entry
        // copies it onto itself and then shrinks the count.
        cellX[index] = cellX[cellCount - 1];
        cellY[index] = cellY[cellCount - 1];
        cellW[index] = cellW[cellCount - 1];
        cellH[index] = cellH[cellCount - 1];
        cellCount--;
    }

    // Builds the block sheet: one column per kind, normal row on top, highlighted row below.
    private void createCellSheet() {
        // Tiles are 2.5 times the base tile size in integer math, so a tileWidth of 8 gives 20 and
        // 7 gives 17. A tileWidth or tileHeight of 0 makes a zero-sized sheet, which
        // Image.createImage rejects.
        blockTileWidth = tileWidth * 5 / 2;
        blockTileHeight = tileHeight * 5 / 2;
        // Every call throws away the cell arrays and resets the count. Capacity is 30 entries, and
        // removeCell has no arrays to work on until this has run.
        cellX = new int[30];
        cellCount = 0;
        cellY = new int[30];
        cellW = new int[30];
        cellH = new int[30];
        // One column per kind and two rows, giving a sheet of blockTileWidth * kindCount by 2 *
        // blockTileHeight.
        blockSheet = Image.createImage(blockTileWidth * kindCount, blockTileHeight << 1);
        Graphics graphics = blockSheet.getGraphics();
        graphics.setFont(font);
        // The frame is at least 1 pixel even for tiny tiles. With a tileWidth of 1 the tile is 2
        // wide, so the inner rectangle has zero width.
        int border = Math.max(1, tileWidth / 2);
        for (int i = 0; i < kindCount; i++) {
            // colorPalette is indexed by every kind below kindCount. It must have at least as many
            // entries as indexTable, or this throws ArrayIndexOutOfBoundsException.
            int color = colorPalette[i];
            // The whole cell is painted black first, then the inset color is drawn over it. The
            // black that stays visible forms the frame.
            graphics.setColor(0);
            graphics.fillRect(i * blockTileWidth, 0, blockTileWidth, blockTileHeight);
            graphics.setColor(color);
            graphics.fillRect(i * blockTileWidth + border, border, blockTileWidth - (border << 1), blockTileHeight - (border << 1));
            // In the lower row the first two kinds get a different frame color from the rest. The
            // fill color is the same as in the upper row.
            if (i < 2) {
                graphics.setColor(8912896);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(i * blockTileWidth, blockTileHeight, blockTileWidth, blockTileHeight);
            graphics.setColor(color);
            graphics.fillRect(i * blockTileWidth + border, blockTileHeight + border, blockTileWidth - (border << 1), blockTileHeight - (border << 1));
        }
    }

    public static int toFixed(int value) {
        // Fixed point with 10 fraction bits, so 1.0 is 1024 and toFixed(15) is 15360. Inputs above
        // 2097151 or below -2097152 overflow the int result.
        return value << 10;
    }
    public static long toFixed(long value) {
        return value << 10;
    }
    public static long toFixed20(long value) {
        // Long fixed point with 20 fraction bits, so 1.0 is 1048576. It does not mix with the
        // 10-bit values without shifting by a further 10.
        return value << 20;
    }
    private static int fromFixed(int value) {
        // The arithmetic shift floors toward negative infinity rather than truncating toward zero.
        // 1536 gives 1, but -1 gives -1, not 0.
        return value >> 10;
    }
    public static int fromFixedRounded(int value) {
        // Adds half a unit (512) before shifting, so halves round up. 1536 (1.5) gives 2, 1535
        // gives 1, and -1536 gives -1. Values within 512 of Integer.MAX_VALUE overflow to negative
        // before the shift.
        return (value + (1 << (10 - 1))) >> 10;
    } //512 = 1<<9
    public static long fromFixed20(long value) {
        return value >> 20;
    }

}
