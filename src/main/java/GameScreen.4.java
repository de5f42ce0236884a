import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    private static final int CELL_ASPECT;
    private static int fallSpeed;
    private static int layerCount;
    private static int specialTileTimer;
    private static int spawnInterval;
    private static final int CURSOR_SCALE;
    private static final int CURSOR_MAX_SCALE;
    private int[] levels = new int[9];
    private static final int[] ballColors;
    private int bonusCount;
    private long score;
    private static int frameCount;
    private static int cellWidthFp;
    private static int cellHeightFp;
    private static int cellWidth;
    private static int cellHeight;
    private static int blockSizeFp;
    private static int blockSize;
    private static int halfCellHeight;
    private static int halfCellWidth;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] palette;
    private static int markerSizeFp;
    private static int halfBlockSizeFp;
    private static int gridWidthFp;
    private static int gridHeightFp;
    private static int halfGridWidthFp;
    private static int markerSize;
    private static int halfBlockSize;
    private static int halfMarkerSize;
    private static int gridWidth;
    private static int gridHeight;
    private int cursorXFp = 0;
    private int cursorYFp = 0;
    private int cursorWidth;
    private int cursorWidthFp;
    private int halfCursorWidth;
    private int halfCursorWidthFp;
    private int cursorHeight;
    private int cursorHeightFp;
    private int comboCount;
    private int lives;
    private int activeLives;
    private int[][] tileTypes;
    private int[][] tileHealth;
    private boolean[][] tileHit;
    private int[][] tileEffectIndex;
    private Image[] layerImages;
    private Graphics[] layerGraphics;
    private Image cursorImage;
    private int[] columnX;
    private int[] rowY;
    private int[] columnXFp;
    private int[] rowYFp;
    private int menuIndex;
    private static int[] menuItems;
    private static GameTimer gameTimer;
    private Command cmdLeft;
    private Command cmdRight;
    private static Command cmdBack;
    private static Command cmdSelect;
    private static Command cmdSoundMax;
    private static Command cmdSoundMin;
    private static Command cmdMax;
    private static Command cmdMin;
    private int elapsedTicks;
    private static int pauseDelay;
    private int tilesRemaining;
    private int hitTilesCount;
    private static Random random;
    private int messageTimer;
    private int messageId;
    private int messageColor;
    private int bufferHeight;
    private int bufferWidth;
    private int[] effectCol;
    private int[] effectRow;
    private int[] effectFrame;
    private int[] effectTimer;
    private int effectCount;
    private int viewTop;
    private int viewBottom;
    private int firstVisibleLayer;
    private int lastVisibleLayer;
    private int scrollPosFp;
    private static int scrollStep;
    private int scrollPause;
    private int level;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int moveSpeed;
    private static int settingLevel;
    private int layerHeight;
    private Font font;
    private Graphics bufferGraphics;
    private int cursorMaxWidth;
    private int cursorMinWidth;
    private static final int BALL_WIDTH_RATIO;
    private static final int BALL_HEIGHT_RATIO;
    private int ballWidth;
    private int ballHeight;
    private int ballWidthFp;
    private int ballHeightFp;
    private int[] bevelSteps;
    private int[] curveOffsets;
    private int cursorDefaultWidth;
    private int textGap;
    private static boolean cursorImageReady;
    private static boolean defaultMode;
    private int boostSpeed;
    private int destroyedCount;
    private int removedCount;
    private int droppedCount;
    private int chainCount;
    private int comboTimer;
    private int comboLength;
    private int bonusTimer;
    private int bonusPoints;
    private int bestChain;
    private int bestCombo;
    private int roundHits;
    private int roundMisses;
    private int roundBonus;
    private int roundTime;
    private int shotCount;
    private int pendingEvent;
    private int targetYFp;
    private int startLives;
    private int[] settingPercents;
    private int livesCap;
    private int continueCount;
    private boolean continued;
    private int speedStep;
    private boolean paused;
    private boolean gameOver;
    private static int labelLength;
    private Image[] icons;
    private static boolean leftKey;
    private static boolean rightKey;
    private static boolean key;
    private static boolean exit;
    private long[] savedStats;
    private long[][] savedGame;

    // Applies damage to the tile at (col, row); returns true when the tile is destroyed.
    private boolean hitTile(int col, int row, boolean direct, int damage) {
        int type;
        if ((type = tileTypes[row][col]) <= 0) {
            return false;
        }
        int effect;
        // Each tile owns at most one effect slot. A repeat hit restarts that slot instead of
        // adding a new one. Type 8 gets a timed effect; other types get -1.
        if ((effect = tileEffectIndex[row][col]) >= 0) {
            effectFrame[effect] = frameCount + 1;
            if (type == 8) {
                effectTimer[effect] = specialTileTimer;
            } else {
                effectTimer[effect] = -1;
            }
        } else {
            effectCol[effectCount] = col;
            effectRow[effectCount] = row;
            effectFrame[effectCount] = frameCount + 1;
            if (type == 8) {
                effectTimer[effectCount] = specialTileTimer;
            } else {
                effectTimer[effectCount] = -1;
            }
            tileEffectIndex[row][col] = effectCount;
            effectCount++;
        }
        // Type 5 is marked hit and shows an effect but never loses health, so it is never
        // destroyed here.
        if (type == 5) {
            tileHit[row][col] = true;
            return false;
        }
        // The first damaging hit on a tile spends one damage point on marking it as hit; only the
        // rest reduces health. Example: a fresh tile with health 3 hit for 2 drops to 2, and a
        // second hit for 2 destroys it.
        if (damage > 0 && !tileHit[row][col]) {
            tileHit[row][col] = true;
            // hitTilesCount counts only types other than 5, 6, 7 and 8 that have been hit but not
            // yet destroyed, so the same type test must be used when it is decremented below.
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                hitTilesCount++;
            }
            damage--;
        }
        tileHealth[row][col] -= damage;
        if (tileHealth[row][col] <= 0) {
            if (type != 8 && type != 7 && type != 5 && type != 6) {
                hitTilesCount--;
            }
            tilesRemaining--;
            tileTypes[row][col] = -2;
            return true;
        }
        return false;
    }

    /**
     * bound must not be 0, or the remainder throws ArithmeticException.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    private void drawBackground() {
        resetDrawTextState(bufferGraphics);
        bufferGraphics.setColor(0xff00);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        // Centres the 15-column strip on the buffer. One extra column (j = 15) covers a partial
        // cell on the right.
        int x = (15 * cellWidth - bufferWidth) / 2;
        // Rows are drawn from the bottom up, one more than fits. Example: height 100 with
        // cellHeight 12 gives 9 rows, and the top row starts at y = -8.
        int maxItems = (bufferHeight + cellHeight) / cellHeight;
        for (int i = 0; i < maxItems; i++) {
            for (int j = 0; j <= 15; j++) {
                int tileX = j * cellWidth - x;
                int tileY = -i * cellHeight + (bufferHeight - cellHeight);
                drawTile(bufferGraphics, tileX, tileY, 5, 255, false, 0);
            }
        }
    }

    private void drawMessage(boolean showBubbles, boolean clear, boolean scrollMessage)
    {
        if (scrollMessage)
        {
            if (clear)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
            bufferGraphics.setColor(0);
            // Message 18 is always drawn in black. Others use the colour at messageColor.
            if (messageId != 18)
                bufferGraphics.setColor(ballColors[messageColor]);
            drawText(bufferGraphics, messageId, bufferWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (showBubbles) {
            // While messageTimer is positive, this mode draws nothing.
            if (messageTimer <= 0)
            {
                if (clear)
                {
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                }
                drawLongNumber(bufferGraphics, 2, 0, score, 13, true, false, false);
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
            bufferGraphics.drawChars(label, 0, labelLength, 2, 0, Graphics.TOP | Graphics.LEFT);

            int X = 2 + font.charsWidth(label, 0, labelLength);

            // drawNumber's return value is used as the width to advance past.
            X += drawNumber(bufferGraphics, X, 0, level, 3, false, false, false);
            X += textGap;

            bufferGraphics.drawImage(icons[0], X, bufferHeight / 2 - halfMarkerSize, Graphics.LEFT | Graphics.TOP);
            X += blockSize + 2;

            X += 2;
            drawNumber(bufferGraphics, X, 0, lives, 6, false, false, false);
        }
    }

    private void updateCamera(int newScrollY) {
        // keep the cursor inside the visible area
        int min = Math.min(newScrollY, (cursorYFp + cursorHeightFp - (screenHeight << 10)) >> 10);
        // Values ending in Fp are pixels shifted left by 10. The offset is capped at bufferHeight,
        // and the visible layer range is clamped to valid layer indexes.
        gridOffsetY = Math.min(bufferHeight, -min);
        viewTop = -gridOffsetY;
        viewBottom = viewTop + screenHeight;
        firstVisibleLayer = Math.max(0, viewTop / layerHeight);
        lastVisibleLayer = Math.min(layerCount - 1, viewBottom / layerHeight);
    }

    private void tick() {
        if (cookieIsAvailable()) {
            setCommands(cmdSelect, cmdSoundMax);
        } else {
            setCommands(cmdSelect, cmdSoundMin);
        }
        animateMenu(false);
        // background scrolls up and down, pausing at each end
        if (scrollPause > 0) {
            scrollPause--;
        } else {
            scrollPosFp += scrollStep;
            if (scrollPosFp > gridHeightFp - (screenHeight << 10)) {
                scrollPosFp = gridHeightFp - (screenHeight << 10);
                scrollStep = -1 * Math.abs(scrollStep);
                scrollPause = pauseDelay << 1;
            } else if (scrollPosFp < 0) {
                scrollPosFp = 0;
                scrollStep = Math.abs(scrollStep);
                scrollPause = pauseDelay << 1;
            }
        }

        updateCamera(scrollPosFp >> 10);
        // Only one input is acted on per tick, and select takes priority over left, right and
        // exit.
        if (key) {
            switch (menuIndex) {
            case 0:
                gameTimer.setVolume(true);
                applyFrameRate(gameTimer.getTime() + 1000L);
                // A negative saved score means there is no saved game, so a fresh game starts at
                // level 1 with 3 lives.
                if (savedGame[0][0] < 0L) {
                    level = 1;
                    lives = 3;
                    setBricks(20);
                    clearGrid();
                    initCells();
                    continueCount = 0;
                    continued = false;
                    setCommands(cmdBack, null);
                    break;
                }
                // Saved rows: 0 score, 1 lives, 2 level, 3 cursor width in 1/1024 pixels, 4 lives
                // cap, 5 best chain, 6 best combo, 7 stats. Row 7 must have at least
                // savedStats.length entries.
                try {
                    level = (int) savedGame[2][0];
                    lives = (int) savedGame[1][0];
                    livesCap = (int) savedGame[4][0];
                    bestCombo = (int) savedGame[6][0];
                    bestChain = (int) savedGame[5][0];
                    score = savedGame[0][0];
                    setLeftSoft((int) (savedGame[3][0] >> 10));
                    for (int i = 0; i < savedStats.length; i++) {
                        savedStats[i] = savedGame[7][i];
                    }
                    setBricks(4);
                    setCommands((Command) null, (Command) null);
                    break;
                } catch (Exception e) {
                    resetSavedGame();
                    setBricks(2);
                    break;
                }
            case 1:
                setBricks(18);
                gameTimer.setVolume(true);
                applyFrameRate(gameTimer.getTime() + 1000L);
                break;
            case 2:
                setBricks(19);
                break;
            case 3:
                setBricks(22);
                setCommands(cmdBack, null);
                break;
            case 4:
                setBricks(23);
                setCommands(cmdBack, null);
                break;
            case 5:
                setBricks(17);
                setCommands(cmdBack, null);
                break;
            case 6:
                quitGame();
                break;
            default:
                break;
            }
        } else if (leftKey) {
            menuIndex--;
        } else if (rightKey) {
            menuIndex++;
        } else if (exit) {
            quitGame();
        }

        // Wraps the index both ways: -1 becomes the last item. This holds because it moves by at
        // most one per tick.
        menuIndex = (menuIndex + menuItems.length) % menuItems.length;
    }

    private static void quitGame() {
        gameTimer.exitApp();
    }

    private void initLayout() {
        // The screen is 13 cells wide but the grid has 15 columns, so gridOffsetX is negative and
        // centres the overflow. Example: width 176 gives cellWidth 13, gridWidth 195 and
        // gridOffsetX -9.
        cellWidth = screenWidth / 13;
        cellHeight = cellWidth * CELL_ASPECT >> 10;
        halfCellWidth = cellWidth / 2;
        halfCellHeight = cellHeight / 2;
        cellWidthFp = cellWidth << 10;
        cellHeightFp = cellHeight << 10;
        gridWidth = cellWidth * 15;
        gridHeight = cellHeight * 30;
        gridWidthFp = gridWidth << 10;
        gridHeightFp = gridHeight << 10;
        halfGridWidthFp = gridWidthFp / 2;
        gridOffsetX = (screenWidth - gridWidth) / 2;
        gridOffsetY = 0;
        markerSize = Math.max(cellHeight / 2, cellWidth / 3);
        markerSize = Math.max(1, markerSize);
        blockSize = markerSize;
        blockSizeFp = markerSize << 10;
        halfBlockSize = Math.max(1, blockSize / 2);
        halfMarkerSize = Math.max(1, markerSize / 2);
        markerSizeFp = markerSize << 10;
        halfBlockSizeFp = blockSizeFp / 2;
        cursorDefaultWidth = cellWidth * CURSOR_SCALE >> 10;
        cursorMaxWidth = CURSOR_MAX_SCALE * cellWidth >> 10;
        cursorMinWidth = cursorDefaultWidth / 2;
        cursorMinWidth = Math.max(4, cursorMinWidth);
        // The minimum and maximum cursor widths must be set before this call, because it clamps
        // against them.
        setLeftSoft(cursorDefaultWidth);
        cursorHeight = Math.max((cellHeightFp / 2) >> 10, (cellWidthFp / 2) >> 10);
        cursorHeightFp = cursorHeight << 10;
        layerHeight = screenHeight;
        // The ceiling of gridHeight / layerHeight. Example: gridHeight 390 with layerHeight 208
        // gives 2 layers.
        layerCount = gridHeight / layerHeight;
        if (layerHeight * layerCount < gridHeight) {
            layerCount++;
        }

        layerImages = new Image[layerCount];
        layerGraphics = new Graphics[layerCount];
        for (int i = 0; i < layerCount; i++)
        {
            layerImages[i] = Image.createImage(screenWidth, layerHeight);
            layerGraphics[i] = layerImages[i].getGraphics();
        }

        // Both loops write one boundary past the last cell, so columnX and columnXFp need at least
        // 16 entries, and rowY and rowYFp at least 31.
        for (int i = 0; i <= 15; i++)
        {
            columnX[i] = i * cellWidth;
            columnXFp[i] = columnX[i] << 10;
        }

        for (int i = 0; i <= 30; i++)
        {
            rowY[i] = i * cellHeight;
            rowYFp[i] = rowY[i] << 10;
        }

        ballWidth = BALL_WIDTH_RATIO * cellWidth >> 10;
        ballWidth = Math.max(1, ballWidth);
        ballWidthFp = ballWidth << 10;
        ballHeight = BALL_HEIGHT_RATIO * cellHeight >> 10;
        ballHeightFp = ballHeight << 10;
        int steps = halfCellHeight;
        curveOffsets = new int[7];
        bevelSteps = new int[steps];
        for (int i = 0; i <= 6; i++)
        {
            // The division happens before the multiply. Example: steps 6 and i 4 gives (3072 / 6)
            // * 6 = 3072. At i 0 the value is negative.
            curveOffsets[i] = fromFixed(((i - 1) << 10) / 6 * steps);
        }
        for (int i = 0; i < steps; i++)
        {
            bevelSteps[i] = i + 1;
        }
    }

    private void setLeftSoft(int width) {
        // The maximum is applied first and the minimum second, so the minimum wins if the limits
        // cross. The half width is halved as an integer first. Example: width 25 gives
        // halfCursorWidthFp 12288, not 12800.
        cursorWidth = Math.min(width, cursorMaxWidth);
        cursorWidth = Math.max(cursorWidth, cursorMinWidth);
        halfCursorWidth = cursorWidth / 2;
        cursorWidthFp = cursorWidth << 10;
        halfCursorWidthFp = (cursorWidth / 2) << 10;
    }

    private void createBufferContent() {
        cursorImageReady = true;
        // The image holds both variants stacked, each cursorHeight tall, at the maximum cursor
        // width.
        cursorImage = Image.createImage(cursorMaxWidth, cursorHeight << 1);
        Graphics gfx = cursorImage.getGraphics();
        gfx.setFont(font);
        cursorWidth = cursorMaxWidth;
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
            int offsetY = variant * cursorHeight;
            int offsetX = 0 + cursorWidth;
            int offsetY2 = offsetY + cursorHeight;
            gfx.setColor(face);
            gfx.fillRect(0, offsetY, cursorWidth, cursorHeight);
            // right side
            gfx.setColor(shadow);
            gfx.fillRect(offsetX - halfCursorWidth, offsetY, halfCursorWidth, cursorHeight);
            // bevelled top and bottom edges
            int sizeSteps = cursorHeight / 2;
            int lastRow = offsetY2 - 1;
            // Each bevel row is inset one more pixel from both ends.
            for (int i = 0; i < sizeSteps; i++)
            {
                int dx = i;
                gfx.setColor(light);
                gfx.drawLine(dx + 0, offsetY + i, offsetX - dx - 1, offsetY + i);
                gfx.setColor(dark);
                gfx.drawLine(dx + 0, lastRow - (i + 1), offsetX - dx - 1, lastRow - (i + 1));
            }
            // fill inside with the main colour
            if (sizeSteps > 0)
            {
                int offset = bevelSteps[sizeSteps - 1];
                gfx.setColor(middle);
                gfx.fillRect(offset + 0, offsetY + offset, cursorWidth - (offset << 1) - 1, cursorHeight - (sizeSteps << 1) - 1);
            } else
            {
                gfx.setColor(middle);
                gfx.fillRect(0, offsetY, cursorWidth, cursorHeight);
            }
            // outline on the bottom and right side
            gfx.setColor(0);
            gfx.drawLine(0, offsetY2 - 1, offsetX - 1, offsetY2 - 1);
            gfx.drawLine(offsetX - 1, offsetY, offsetX - 1, offsetY2 - 1);
        }
    }

    private void startGame()
    {
        for (int i = 0; i < levels.length; i++)
        {
            levels[i] = 0;
        }

        messageTimer = -1;
        // boostSpeed is computed before moveSpeed is rescaled, so it uses the unscaled value.
        // settingPercents[n] / 100 is a factor out of 1024. Example: 102400 gives 1024, which
        // leaves the speed unchanged. fallSpeed, moveSpeed and spawnInterval are static and scaled
        // in place, so every call scales the current values again.
        boostSpeed = moveSpeed * (settingPercents[3] / 100) >> 10;
        settingLevel = settingPercents[2] / 100;
        fallSpeed = fallSpeed * (settingPercents[0] / 100) >> 10;
        moveSpeed = moveSpeed * (settingPercents[1] / 100) >> 10;
        spawnInterval = spawnInterval * (settingPercents[4] / 100) >> 10;
        defaultMode = settingPercents[5] == 0;
        pendingEvent = 0;
        elapsedTicks = 0;
        cursorYFp = gridHeightFp - cellHeightFp;
        cursorXFp = halfGridWidthFp - halfCursorWidthFp;
        targetYFp = cursorYFp;
        gameTimer.setVolume(true);
        elapsedTicks = 0;
        speedStep = 1;
        loadLevel(level);
        bonusCount = 0;
        shotCount = 0;
        comboCount = 0;
        speedStep = 1;
        gameOver = false;
        paused = false;
        setBricks(5);
        targetYFp = cursorYFp;
        bonusPoints = 0;
        comboLength = 0;
        comboTimer = 0;
        destroyedCount = 0;
        removedCount = 0;
        bonusTimer = 0;
        droppedCount = 0;
        chainCount = 0;
        roundHits = 0;
        roundMisses = 0;
        roundBonus = 0;
        roundTime = 0;
        livesCap = Math.max(1, livesCap);
        // livesCap is kept at 1 or more, so at least one life is active whenever lives is
        // positive.
        activeLives = Math.min(lives, livesCap);
        startLives = activeLives;
        if (level > 0) {
            drawMessage(false, true, false);
        } else {
            drawBackground();
        }

        // Level 0 leaves the current commands in place.
        if (level > 0) {
            setCommands((Command) null, (Command) null);
        } else if (level < 0) {
            if (cookieIsAvailable()) {
                setCommands(cmdBack, cmdMax);
            } else {
                setCommands(cmdBack, cmdMin);
            }
        }
        // The first argument is at least gridHeightFp, which is never below the cursor term in
        // updateCamera. So the camera starts aligned to the cursor.
        updateCamera(Math.max(gridHeightFp, (cursorYFp - (cellHeightFp << 2)) >> 10));
    }

    private void setCommands(Command sLeft, Command sRight) {
        // Nothing changes when the same pair is requested, in either order.
        if ((this.cmdLeft != sLeft || this.cmdRight != sRight) && (this.cmdLeft != sRight || this.cmdRight != sLeft)) {
            gameTimer.removeCommand(this.cmdRight);
            gameTimer.removeCommand(this.cmdLeft);
            // Command type 4 is OK and 7 is EXIT. The pair keeps its order when the left one is OK
            // or the right one is EXIT, and is swapped otherwise.
            if (sLeft != null && sLeft.getCommandType() == 4 || sRight != null && sRight.getCommandType() == 7) {
                this.cmdLeft = sLeft;
                this.cmdRight = sRight;
            } else {
                this.cmdLeft = sRight;
                this.cmdRight = sLeft;
            }

            if (this.cmdLeft != null) {
                gameTimer.addSoftCommand(this.cmdLeft);
            }

            if (this.cmdRight != null) {
                gameTimer.addSoftCommand(this.cmdRight);
            }
        }
    }
}
