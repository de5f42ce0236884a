import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class GameScreen
{
    private static int[] score;
    private static final int BALL_SPEED;
    private static final int MAX_SPEED;
    private static final int MIN_SPEED;
    private static final int EFFECT_DURATION;
    private static final int GRAVITY;
    private static final int STRONG_GRAVITY;
    private static final int PADDLE_SPEED;
    private static final int[] initialScore;
    private static int gravityStep;
    private static int blinkTicks;
    private static int effectTicks;
    private static int maxSpeed;
    private static int maxSpeedSq;
    private static int minSpeed;
    private static int paddleSpeed;
    private static final int BLINK_TIME;
    private static int animTime;
    private static final int[] DROP_WEIGHTS;
    private int[] dropTable;
    private static final int[] BLOCK_STRENGTH;
    private static int animStep;
    private static int animCycle;
    private static int gravityScale;
    private static int rowHeight;
    private static int unitScale;
    private static int horizontalScale;
    private static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;
    private static int SCREEN_X;
    private static int SCREEN_Y;
    private static int spawnOffset;
    private static int fieldBottom;
    private static int fieldCenterX;
    private int playerX = 0;
    private int playerY = 0;
    private int curX;
    private int curY;
    private int paddleHalfWidth;
    private int curScrollY;
    private int numSnakes;
    private int livesLeft;
    private int spawnCount;
    private int[] snakeXFrame;
    private int[] snakeYFrame;
    private int[] snakeDirXFrame;
    private int[] snakeDirYFrame;
    private int[] newDestGrayFrame;
    private int[] staleFrame;
    private int[] motionFrame;
    private int[] motionStartFrame;
    private int[] holdTerminalFrame;
    private int[] motionEndFrame;
    private int[] newStartGrayFrame;
    private boolean[] grayStaleFrame;
    private int[] timeFrame;
    private int[] grayFrame;
    private int[] fadeFrame;
    private boolean[] blackToWhite;
    private int[][] pathGridCells;
    private int[][] pathGrid;
    private boolean[][] solidGrid;
    private int[][] gridIndexGrid;
    private int[] gridX;
    private int[] gridY;
    private int[] gridX1;
    private int[] gridY1;
    private int tickCount;
    private static int[] spriteIds;
    private static long frameRate;
    private static long frameInterval;
    private int menuIndex;
    private int currentState;
    private boolean paused;
    private static GameTimer gTimer;
    private int screenIndex;
    private Command left;
    private Command right;
    private static Command mnuBack;
    private static Command mnuNext;
    private static Command mnuRetry;
    private static Command backCommand;
    private static Command mnuTertiary;
    private static Command mnuHelp;
    private static Command mnuReplay;
    private static Command mnuAbout;
    private static Command mnuPurchase;
    private static Command mnuScores;
    private static Command mnuRestart;
    private static Command mnuPause;
    private static Command mnuVictory;
    private static Command mnuSndOnS;
    private static Command mnuSndOffS;
    private static Command mnuSndOn;
    private static Command mnuSndOff;
    private int elapsedTicks;
    private static int frameMillis;
    private static int frameTime;
    private static int doubleFrameTime;
    private static int fadeStep;
    private static int ballSpeed;
    private static final int ACCELERATION;
    private static int acceleration;
    private int blockCount;
    private int breakableCount;
    private int startY;
    public boolean suspended;
    private int loadStep;
    private boolean dataReady;
    private boolean levelsLoaded;
    private int levelCount;
    private byte[] levelRows;
    private int[] levelOffsets;
    private byte[] tileTypes;
    private boolean[] tileFlags;
    private DataInputStream levelStream;
    private int levelsRead;
    private int fadeLevel;
    private int[] eventQueue;
    private static Random rnd;
    private int comboCount;
    private int comboTimer;
    private int bonusScore;
    private int[] particleX;
    private int[] particleY;
    private int[] particleDx;
    private int[] particleDy;
    private int particleCount;
    private int[] itemX;
    private int[] itemY;
    private int[] itemDx;
    private int[] itemDy;
    private boolean[] itemActive;
    private boolean[] itemFalling;
    private int[] itemType;
    private int[] itemTimer;
    private int[] itemFrame;
    private int[] trail;
    private int trailCount;
    private int trailHead;
    private int trailTail;
    private int flashTimer;
    private int shakeTimer;
    private static int currentSpeed;
    private int shakeX;
    private int shakeY;
    private static int gravity;
    private static int strongGravity;
    private Font textFont;
    private static final int SCROLL_SPEED;
    private int fontHeight;
    private int halfFontHeight;
    private static int scrollSpeed;
    private int[] starX;
    private int[] starY;
    private int starCount;
    private boolean powerActive;
    private int powerType;
    private int powerTimer;
    private int paddleScaleNum;
    private int paddleScaleDen;
    private int powerLevel;
    private boolean slowMotion;
    private int slowTimer;
    private long[] stats;
    private int[] xpAvail;
    private static final int[] levelXP_T4;
    private int[] minXP;
    private int[] maxXP;
    private static final int LAUNCH_DELAY;
    private static int launchTicks;
    private int menuScroll;
    private boolean menuOpen;
    private int speedLevel;
    private int menuSelection;
    private int menuOffset;
    private int menuTimer;
    private boolean helpShown;
    private int helpPage;
    private boolean confirmShown;
    private int confirmChoice;
    private boolean[] levelUnlocked;
    public boolean nullify;
    private Command savedLeft;
    private Command savedRight;
    private int pageIndex;
    private int pageCount;
    public boolean resumed;
    private boolean quitRequested;
    private boolean saveRequested;
    private int messageTimer;
    private int messageX;
    private int messageY;
    private boolean VictCountDown;
    private int rewardIndex;
    private static int[][] tableValues;
    private static final int[][] TABLE_DEFAULTS;
    private int selectedReward;
    private int lastReward;
    private int rewardDelay;
    private int[] rewardSprites;
    private int rewardFrame;
    private int rewardCount;
    private boolean rewardShown;
    private boolean[][] MazeArr;
    private static boolean keyPressedA;
    private static boolean keyReleased;
    private static boolean keyPressed;
    private static boolean keyFired;
    private long[][] highScores;
    private int highScoreCount;
    private int entryIndex;
    private int entryLetter;
    private int entryCursor;
    private int entryTimer;
    private int entryBlink;
    private int[] letterCodes;
    private long[] statLimits;
    private int[] statKinds;
    private long[] statSteps;
    private int statIndex;
    private int statPage;
    private int statScroll;
    private int statTimer;
    private int lastScreenWidth;
    private int totalsIndex;
    private int totalsPage;
    private int totalsScroll;
    private int totalsTimer;
    private int detailIndex;
    private int detailPage;
    private int detailScroll;
    private int detailTimer;
    private long[][] records;
    private boolean recordsChanged;

    /**
     * Creates the game screen.
     * @param timer supplies the screen size and the timing
     */
    public GameScreen(GameTimer timer)
    {
        // These are 2.0 and 1.0 in 10-bit fixed point (2048 and 1024).
        curX = 2 << 10;
        curY = curX / 2;
        curScrollY = 1024;
        numSnakes = 0;
        livesLeft = 0;
        spawnCount = 0;
        tickCount = 0;
        currentState = -1;
        suspended = false;
        loadStep = 0;
        dataReady = false;
        levelsLoaded = false;
        levelsRead = 0;
        fadeLevel = 15;
        eventQueue = new int[64];
        comboCount = 0;
        comboTimer = 0;
        bonusScore = 0;
        particleX = new int[450];
        particleY = new int[450];
        particleDx = new int[450];
        particleDy = new int[450];
        particleCount = 0;
        itemX = new int[19];
        itemY = new int[19];
        itemDx = new int[19];
        itemDy = new int[19];
        itemActive = new boolean[19];
        itemFalling = new boolean[19];
        itemType = new int[19];
        itemTimer = new int[19];
        itemFrame = new int[19];
        trail = new int[512];
        trailCount = 0;
        trailHead = 0;
        trailTail = 0;
        flashTimer = 0;
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
        powerActive = false;
        powerType = 0;
        powerTimer = 0;
        paddleScaleNum = 1;
        paddleScaleDen = 1;
        powerLevel = 0;
        slowMotion = false;
        slowTimer = 30;
        stats = new long[9];
        xpAvail = new int[6];
        // Shifted values are 10-bit fixed point. The last range, 0..1, is not shifted.
        minXP = new int[]{0, 0, 0, 0, -200 << 10, 0};
        maxXP = new int[]{300 << 10, 300 << 10, 100 << 10, 500 << 10, 200 << 10, 1};
        menuScroll = 0;
        menuOpen = false;
        speedLevel = 1;
        menuSelection = 0;
        menuOffset = 0;
        menuTimer = 0;
        helpShown = false;
        helpPage = 1;
        confirmShown = false;
        confirmChoice = 0;
        levelUnlocked = new boolean[99];
        nullify = false;
        savedLeft = null;
        savedRight = null;
        pageIndex = 0;
        pageCount = 0;
        resumed = false;
        quitRequested = false;
        saveRequested = false;
        messageTimer = 0;
        messageX = 0;
        messageY = 0;
        VictCountDown = true;
        rewardIndex = 0;
        selectedReward = 0;
        lastReward = -1;
        rewardDelay = 1000;
        rewardSprites = new int[]{23, 24, 25, 26, 27, 28};
        rewardFrame = 0;
        rewardCount = 0;
        rewardShown = false;
        MazeArr = new boolean[30][15];
        highScores = new long[100][2];
        highScoreCount = 0;
        entryIndex = 0;
        entryLetter = 0;
        entryCursor = 0;
        entryTimer = 0;
        entryBlink = 0;
        letterCodes = new int[]{65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82};
        // statLimits, statKinds and statSteps are parallel arrays of 17 entries each and must keep
        // the same length.
        statLimits = new long[]{10800000L, 10L, 45L, 75000000L, 2000L, 195L, 30L, 10000L, 500L, 80000L, 17500L,
                285 << 10, 30L, 20L, 30L, 10L, 7000000L};
        statKinds = new int[]{3, 3, 3, 2, 1, 1, 0, 0, 2, 0, 1, 3, 3, 2, 2, 3, 0};
        statSteps = new long[]{30L, 10L, 30L, 10L, 2L, 2L, 10L, 30L, 1L, 20L, 2L, 20L, 15L, 1L, 1L, 30L, 20L};
        statIndex = 0;
        statPage = 0;
        statScroll = 0;
        statTimer = 0;
        // This is read before SCREEN_WIDTH is set from timer below, so it holds the width from
        // before this construction.
        lastScreenWidth = SCREEN_WIDTH;
        totalsIndex = 0;
        totalsPage = 0;
        totalsScroll = 0;
        totalsTimer = 0;
        detailIndex = 0;
        detailPage = 0;
        detailScroll = 0;
        detailTimer = 0;
        recordsChanged = false;

        // rnd is static, so every new GameScreen reseeds the shared generator.
        rnd = new Random( System.currentTimeMillis() );

        SCREEN_WIDTH = timer.getScreenWidth();
        SCREEN_HEIGHT = timer.getScreenHeight();
        SCREEN_Y = SCREEN_HEIGHT/2;
        SCREEN_X = SCREEN_WIDTH/2;

        backCommand = new Command("Quit",Command.OK,1);
        mnuHelp = new Command("Help",Command.OK,1);
        mnuReplay = new Command("Test",Command.OK,1);
        mnuAbout = new Command("Details",Command.OK,1);
        mnuPurchase = new Command("Rewards",Command.OK,1);
        mnuScores = new Command("Totals",Command.OK,1);
        mnuPause = new Command("Cancel",Command.OK,1);

        mnuSndOn= new Command("Snd:ON",Command.OK,1);
        mnuSndOff= new Command("Snd:OFF",Command.OK,1);
        mnuNext = new Command("Save",Command.EXIT,2);
        mnuBack = new Command("Back",Command.EXIT,2);

        mnuRetry    = new Command("Retry",Command.EXIT,2);
        mnuTertiary = new Command("PowerUp",Command.EXIT,2);
        mnuRestart  = new Command("Pause",Command.EXIT,2);

        mnuVictory  = new Command("Yes",Command.EXIT,2);
        mnuSndOnS= new Command("Snd:ON",Command.EXIT,2);
        mnuSndOffS= new Command("Snd:OFF",Command.EXIT,2);

        left=null;
        right=null;
        paused=false;
        currentState=0;
        menuIndex=0;
        gTimer=timer;
        screenIndex=0;
        keyReleased=false;
        keyPressed=false;
        keyFired=false;
        keyPressedA=false;

        // Grids are indexed [row][column], with 30 rows of 15 columns.
        pathGrid = new int[30][15];
        pathGridCells = new int[30][15];
        solidGrid = new boolean[30][15];
        gridIndexGrid = new int[30][15];

        snakeXFrame = new int[64];
        snakeYFrame = new int[64];
        snakeDirXFrame = new int[64];
        snakeDirYFrame = new int[64];
        motionEndFrame = new int[64];
        motionFrame = new int[64];
        motionStartFrame = new int[64];
        holdTerminalFrame = new int[64];
        newDestGrayFrame = new int[64];
        staleFrame = new int[64];
        grayStaleFrame = new boolean[64];
        timeFrame = new int[64];
        newStartGrayFrame = new int[64];
        grayFrame = new int[64];
        fadeFrame = new int[64];
        blackToWhite = new boolean[64];
        numSnakes = 0;

        // Each of these has one more entry than there are columns (16) or rows (31).
        gridX = new int[16];
        gridY = new int[31];
        gridX1 = new int[16];
        gridY1 = new int[31];

        starX = new int[8];
        starY = new int[8];
        starCount = 0;

        // each index appears as often as its weight says
        dropTable = new int[100];
        // The weights must add up to at most 100. Slots past their sum stay 0 and so draw index 0.
        int slot = 0;
        for ( int i=0; i<DROP_WEIGHTS.length ; i++ )
        {
            for ( int j=0; j<DROP_WEIGHTS[i]; j++ )
            {
                dropTable[slot] = i;
                slot++;
            }
        }

        // Every row is sized by row 0, so TABLE_DEFAULTS must be non-empty with rows of equal
        // length.
        tableValues = new int[TABLE_DEFAULTS.length][TABLE_DEFAULTS[0].length];
        for ( int i=0; i<TABLE_DEFAULTS.length ; i++ )
        {
            resetTableRow(i);
        }

        // initialScore must be at least as long as score.
        for ( int i=0 ; i<score.length ; i++ )
        {
            score[i] = initialScore[i];
        }

        try
        {
            // Any exception from getFont falls back to the default font before getHeight is
            // called.
            textFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        }
        catch (Exception e)
        {
            textFont = Font.getDefaultFont();
        }
        fontHeight = textFont.getHeight();
        halfFontHeight = fontHeight / 2;
        gTimer.setFont(textFont);

        for ( int i=0 ; i<100; i++ )
        {
            highScores[i][0] = 0L;
            highScores[i][1] = 0L;
        }

        // levelXP_T4 may hold at most 6 entries, the size of xpAvail.
        for ( int i=0; i<levelXP_T4.length; i++ )
            xpAvail[i] = levelXP_T4[i];

        // initGame is called last, after every array and table above exists.
        initGame();
    }

    /**
     * Sets the frame interval in microseconds (kept within 10000..90000)
     * and rescales every speed and duration to it.
     */
    private static void setFrameInterval(long interval)
    {
        // The clamp keeps frameMillis and frameTime between 10 and 90, so the divisions by
        // frameTime and ticks below never divide by zero.
        long clamped = Math.max(Math.min(interval, 90000L), 10000L);
        frameInterval = clamped;
        // For example, 20000 us gives 50 frames per second.
        frameRate = 1000000L / clamped;
        // This uses the static gTimer, so a GameScreen must have been constructed first.
        gTimer.resetTiming();
        gTimer.setTiming(frameRate, frameInterval);

        // frame length in milliseconds, fixed point
        long ticks = (int) ((frameInterval << 10) / 1000L);
        // This rounds to whole milliseconds: 20000 us gives 20, and then fadeStep = 255 / 20 = 12.
        frameMillis = (int) ((frameInterval + 500L) / 1000L);
        // (frameMillis << 1) / 2 equals frameMillis.
        frameTime = (frameMillis << 1) / 2;
        fadeStep = 255 / frameTime;
        doubleFrameTime = frameTime << 1;

        long speedBase = BALL_SPEED * unitScale;
        // The rate is shifted left by 10 and then divided by the 10-bit ticks, so the fixed-point
        // scale of ticks cancels out.
        ballSpeed = (int) ((speedBase << 10) / ticks);

        long animBase = animTime * ticks;
        int animSteps = (int) (animBase >> 10) / 5;
        animStep = animSteps >> 10;
        // animStep is never below 1, so animCycle is at least 5.
        animStep = Math.max(1, animStep);
        animCycle = animStep * 5;

        int gravityBase = GRAVITY * gravityScale;
        long gravityUnits = gravityBase >> 10;
        // This divides by ticks squared, so the shift is 20 to cancel both 10-bit factors. The >>
        // 10 above first drops 10 bits from the product.
        gravity = (int) ((gravityUnits << 20) / (ticks * ticks));

        int strongBase = STRONG_GRAVITY * gravityScale;
        long strongUnits = strongBase >> 10;
        strongGravity = (int) ((strongUnits << 20) / (ticks * ticks));

        long paddleBase = PADDLE_SPEED * horizontalScale;
        paddleSpeed = (int) ((paddleBase << 10) / ticks);

        // This depends on gravity, so it must stay after it. (x << 2) / 2 doubles gravity * ticks.
        long gravityTicks = (gravity * ticks << 2) / 2L;
        gravityStep = (int) (gravityTicks >> 10);

        long maxBase = MAX_SPEED * unitScale;
        maxSpeed = (int) ((maxBase << 10) / ticks);
        maxSpeedSq = maxSpeed * maxSpeed;

        long effectBase = EFFECT_DURATION;
        effectTicks = (int) ((effectBase << 10) / ticks);

        long minBase = MIN_SPEED * unitScale;
        minSpeed = (int) ((minBase << 10) / ticks);

        long scrollBase = SCROLL_SPEED * horizontalScale;
        scrollSpeed = (int) ((scrollBase << 10) / ticks);

        long accelBase = ACCELERATION * unitScale;
        acceleration = (int) ((accelBase << 20) / (ticks * ticks));

        int launchDelay = LAUNCH_DELAY;
        launchTicks = (int) ((launchDelay << 10) / ticks);

        // currentSpeed is set after ballSpeed so it restarts from the rescaled value.
        currentSpeed = ballSpeed;

        long blinkBase = BLINK_TIME * ticks;
        // Unlike the rates, this is scaled by ticks rather than divided by it, so it grows with
        // the frame length.
        blinkTicks = (int) (blinkBase >> 20);
    }

    private void setState(int newState)
    {
        this.currentState = newState;
        // Every state change also sets paused.
        paused = true;
    }

    /**
     * Puts a block of the given type into the grid; a type of 0 or less clears the cell.
     */
    private void setTile(int column, int row, int type, boolean flag)
    {
        // type indexes BLOCK_STRENGTH, so it must be below that array's length.
        if ( type > 0 )
        {
            pathGridCells[row][column] = type;
            solidGrid[row][column] = flag;
            pathGrid[row][column] = BLOCK_STRENGTH[type];
            // Type 5, used for the border walls, counts toward neither total.
            if ( type != 5 )
            {
                // Only flagged cells of types other than 6, 7 and 8 count as breakable.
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
            // A cleared cell gets strength -1 here, while clearGrid sets strength 0.
            pathGridCells[row][column] = -1;
            solidGrid[row][column] = true;
            pathGrid[row][column] = -1;
        }
    }

    private void clearGrid()
    {
        for ( int column=0 ; column<15 ; column++ )
        {
            for ( int row=0 ; row<30 ; row++ )
            {
                pathGridCells[row][column] = -1;
                pathGrid[row][column] = 0;
                gridIndexGrid[row][column] = -1;
                solidGrid[row][column] = true;
            }
        }
        // numSnakes is left alone here; buildLevel resets it separately.
        blockCount = 0;
        breakableCount = 0;
        particleCount = 0;
    }

    /**
     * addSnakeLink. Adds another snake link to the snake structure
     * @param x The x position
     * @param y The y position
     * @param dx The x direction
     * @param dy The y direction
     * @param isStale The link's flag
     * @param time The link's time
     */
    private void addSnakeLink(int x, int y,int dx,int dy,boolean isStale,int time)
    {
        // numSnakes must be below 64, the size of every link array. All other per-link state
        // starts at 0 or false.
        snakeYFrame[numSnakes] = y;
        snakeXFrame[numSnakes] = x;
        snakeDirXFrame[numSnakes] = dx;
        snakeDirYFrame[numSnakes] = dy;
        motionFrame[numSnakes] = 0;
        motionStartFrame[numSnakes] = 0;
        motionEndFrame[numSnakes] = 0;
        holdTerminalFrame[numSnakes] = 0;
        newStartGrayFrame[numSnakes] = 0;
        grayStaleFrame[numSnakes] = isStale;
        timeFrame[numSnakes] = time;
        newDestGrayFrame[numSnakes] = 0;
        staleFrame[numSnakes] = 0;
        grayFrame[numSnakes] = 0;
        fadeFrame[numSnakes] = 0;
        blackToWhite[numSnakes] = false;
        numSnakes++;
    }

    /**
     * Removes a snake link by moving the last link into its place.
     */
    private void removeSnakeLink(int index)
    {
        // numSnakes must be above 0. Link order is not kept, so a forward loop that removes index
        // i must look at i again, which now holds the former last link.
        snakeXFrame[index] = snakeXFrame[numSnakes - 1];
        snakeYFrame[index] = snakeYFrame[numSnakes - 1];
        snakeDirXFrame[index] = snakeDirXFrame[numSnakes - 1];
        snakeDirYFrame[index] = snakeDirYFrame[numSnakes - 1];
        newDestGrayFrame[index] = newDestGrayFrame[numSnakes - 1];
        staleFrame[index] = staleFrame[numSnakes - 1];
        grayStaleFrame[index] = grayStaleFrame[numSnakes - 1];
        timeFrame[index] = timeFrame[numSnakes - 1];
        motionFrame[index] = motionFrame[numSnakes - 1];
        motionStartFrame[index] = motionStartFrame[numSnakes - 1];
        holdTerminalFrame[index] = holdTerminalFrame[numSnakes - 1];
        motionEndFrame[index] = motionEndFrame[numSnakes - 1];
        newStartGrayFrame[index] = newStartGrayFrame[numSnakes - 1];
        grayFrame[index] = grayFrame[numSnakes - 1];
        fadeFrame[index] = fadeFrame[numSnakes - 1];
        blackToWhite[index] = blackToWhite[numSnakes - 1];
        numSnakes--;
    }

    /**
     * Copies the stored cells of a level (13 per row) into the grid.
     */
    private void loadLevelTiles(int level)
    {
        int offset = levelOffsets[level];
        // levelRows holds the row count plus one, hence the - 1.
        int cellCount = (levelRows[level] - 1) * 13;
        int first = offset * 13;
        int last = first + (cellCount - 1);
        // With zero stored rows, last falls below first and nothing is copied.
        for ( int cell=first ; cell<=last ; cell++ )
        {
            int row = cell / 13;
            // Cells land one column and one row in from the edge, leaving row 0 and columns 0 and
            // 14 for walls. For example, with offset 3, cell 40 goes to row 40 / 13 - 3 + 1 = 1
            // and column 40 % 13 + 1 = 2.
            setTile(cell % 13 + 1, row - offset + 1, tileTypes[cell], tileFlags[cell]);
        }
    }

    /**
     * Builds the grid for a level; -1 builds an empty walled field.
     */
    private void buildLevel(int level)
    {
        // clearGrid leaves the link arrays alone, so numSnakes is reset next.
        clearGrid();
        numSnakes = 0;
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
            // These are set after the walls. setTile never changes the counts for type 5, so these
            // values stand.
            breakableCount = 9999;
            playerY = 19 * rowHeight;
            setLevelRows(19);
            spawnCount = 3;
            livesLeft = 9999;
            setCommands(mnuBack, null);
        }
        else
        {
            // Level cells fill columns 1..13 from row 1 down, so the walls placed next never
            // overwrite them.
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
            playerY = rows * rowHeight;
            // startY keeps this value even when level 0 moves playerY below.
            startY = playerY;
            setLevelRows(rows);
            if ( level == 0 )
            {
                // Only level 0 gets a bottom wall.
                for ( int column=0 ; column<15 ; column++ )
                {
                    setTile(column, 29, 5, true);
                }
                spawnCount = 4;
                // spread the links evenly around a circle, starting at 30 degrees
                int angle = 30 << 10;
                // Angles are degrees shifted left by 10. With 4 links the step is 90 degrees,
                // giving 30, 120, 210 and 300.
                int angleStep = (360 << 10) / spawnCount;
                int x = fieldCenterX - spawnOffset;
                int y = fieldBottom - (rowHeight << 2);
                playerY = fieldBottom - rowHeight;
                for ( int i=0 ; i<spawnCount ; i++ )
                {
                    int dx = FixedMath.cos(angle) * ballSpeed;
                    int dy = FixedMath.sin(angle) * ballSpeed;
                    // The >> 10 drops the extra 10 bits of the product.
                    addSnakeLink(x, y, dx >> 10, dy >> 10, false, 0);
                    angle += angleStep;
                }
                // spawnCount is zeroed once all links are placed.
                spawnCount = 0;
            }
        }
        // This runs last, after the grid, the counts and the links are in place.
        resetLevelState();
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
            // The header holds the level count, the total row count over all levels, then one
            // row-count byte per level.
            levelCount = stream.readInt();
            int cells = stream.readInt() * 13;
            tileTypes = new byte[cells];
            tileFlags = new boolean[cells];
            levelRows = new byte[levelCount];
            levelOffsets = new int[levelCount];
            int offset = 0;
            for ( int i=0 ; i<levelCount ; i++ )
            {
                // The stored count is kept plus one, and the sum must fit a byte, so a level has
                // at most 126 rows.
                levelRows[i] = (byte) (stream.readByte() + 1);
                levelOffsets[i] = offset;
                // An offset counts the rows of all earlier levels: row counts 5 and 7 give offsets
                // 0 and 5.
                offset += levelRows[i] - 1;
            }
            // The stream is kept open so readLevelData can read the cells in batches.
            levelStream = stream;
        }
        catch (Exception e) {}
        // levelsLoaded is cleared whether or not the header could be read.
        levelsLoaded = false;
    }

    /**
     * Reads the cells of up to 10 more levels. Each byte holds two cells,
     * one per nibble, and the bytes come in big-endian groups of four.
     */
    private void readLevelData()
    {
        DataInputStream stream = this.levelStream;
        try
        {
            int level;
            // Loading resumes at levelsRead and stops after 10 levels, so it spreads over several
            // calls. levelsRead advances only if the loop ends without an exception.
            for ( level = this.levelsRead ; level < levelCount && level < this.levelsRead + 10 ; level++ )
            {
                int cellCount = (levelRows[level] - 1) * 13;
                // Cells are packed two per byte, rounded up: 3 rows give 39 cells and 20 bytes.
                int pairCount = (cellCount + 1) / 2;
                int packed = 0;
                for ( int pair=0 ; pair<pairCount ; pair++ )
                {
                    int firstCell = pair << 1;
                    int secondCell = firstCell + 1;
                    int row = firstCell / 13;
                    int column = firstCell % 13 + 1;
                    int gridRow = row + 1;
                    // Bytes are fetched four at a time, and a level's data is not padded to a
                    // multiple of four.
                    if ( pair % 4 == 0 )
                    {
                        // Fewer than four bytes remain exactly when pair > pairCount - 4. For
                        // example, with 18 bytes the group at pair 16 reads only 2 bytes, into the
                        // high end of packed, so the shift below finds them where readInt would
                        // have put them.
                        if ( pair >= pairCount - 3 )
                        {
                            packed = 0;
                            for ( int b=0 ; b<pairCount - pair ; b++ )
                            {
                                // Java parses this as (3 - b) << 3, because shift binds looser
                                // than minus, so byte 0 lands in bits 24..31.
                                packed |= (0xff & stream.readByte()) << (3 - b << 3);
                            }
                        }
                        else
                        {
                            packed = stream.readInt();
                        }
                    }
                    // Java parses this as 0xff & (packed >> ...). The high nibble is the first
                    // cell of the pair and the low nibble the second.
                    int value = 0xff & packed >> (3 - pair % 4 << 3);
                    int high = value >> 4;
                    int low = value & 0xf;
                    boolean highFlag = isBreakableCode(high);
                    boolean lowFlag = isBreakableCode(low);
                    int highType = decodeTileType(high);
                    int lowType = decodeTileType(low);
                    // This equals levelOffsets[level] * 13 + firstCell, the flat index that
                    // loadLevelTiles reads back.
                    int index = (gridRow + levelOffsets[level] - 1) * 13 + (column - 1);
                    tileTypes[index] = (byte) highType;
                    tileFlags[index] = highFlag;
                    // With an odd cell count, the low nibble of the last byte belongs to no cell
                    // and is dropped.
                    if ( secondCell < cellCount )
                    {
                        // The next flat index is right even when firstCell is in the last column,
                        // since rows follow one another at 13 cells each.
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
        // This must stay in step with isBreakableCode. Codes 0 to 8 pass through unchanged, and 0
        // makes setTile clear the cell.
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
        // This is true exactly for codes 0 to 8, the ones decodeTileType passes through. Type 6
        // has no flagless code.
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
        elapsedTicks = 0;
        playerY = fieldBottom - rowHeight;
        playerX = fieldCenterX - paddleHalfWidth;
        gTimer.setBacklight(false);
        if ( records[0][0] >= 0L )
        {
            spriteIds[0] = 95;
        }
        else
        {
            spriteIds[0] = 91;
        }
        // buildLevel(0) sets playerY to the same fieldBottom - rowHeight and sets no commands, so
        // the commands are chosen below.
        buildLevel(0);
        setState(3);
        // The sound toggle uses its EXIT-type form, placed beside backCommand.
        if ( isSoundOn() )
        {
            setCommands(backCommand, mnuSndOnS);
        }
        else
        {
            setCommands(backCommand, mnuSndOffS);
        }
        resetPlayer();
        scrollTo(fieldBottom);
    }
}
