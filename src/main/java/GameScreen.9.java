import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    private static int[] settingValues;
    private int[] bonuses = new int[4];
    private static final int[] baseValues;
    private long finalScore;
    private static final int[] cellColors;
    private static int cellWidth;
    private static int cellHeight;
    private static int borderHeight;
    private static int borderWidth;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int[] valueTable;
    private int bodyCount;
    private int[] bodyX;
    private int[] bodyY;
    private Image[] images;
    private static int gap;
    private int rollerIndex;
    private static int[] rollerTextIds;
    private int lastAction;
    private static int tickLength;
    private int bufferHeight;
    private int firstLayer;
    private int lastLayer;
    private int combo;
    private static int layerOffsetX;
    private static int originY;
    private int layerHeight;
    private Font font;
    private Image bufferImage;
    private int arcSize;
    private int fontHalf;
    private int lineBonus;
    private int comboCount;
    private int fireLevel;
    private int bonusCount;
    private int gamesCount;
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
    private long[] baseTimes2;
    private int[] currentValues;
    private int[] minValues;
    private int[] maxValues;
    private boolean confirmPending;
    private int selectedIndex;
    private boolean[] unlockedFlags;
    private static int charCount;
    private static int primaryColor;
    private static int secondaryColor;
    private boolean confirmDone;
    private boolean confirmFailed;
    private int deltaValue;
    private int offsetY;
    private int offsetX;
    private int blinkCount;
    private int blinkTimer;
    private static int colorBackgroundA;
    private static int colorBorderA;
    private static final int[] labelKeys;
    private static int[][] palette;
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
    private long[][] highScores;
    private int firstItem;
    private int itemSpan;
    private int fastScroll;
    private int extraWidth;
    private int highScoreIndex;
    private long[] rates;
    private int[] keyCodes;
    private long[] targets;
    private int[] iconIds;
    private long[] limitTimes;
    private boolean[] completedFlags;
    private int levelWidth;
    private int levelHeight;
    private int itemLeft;
    private int minWidth;
    private int panX;
    private int panY;
    private int helpPhase;
    private int aboutPhase;

    /**
     * Draws the screen for the current lastAction state. Any exception ends the frame silently, so
     * a failing state draws only part of its content and carries on next frame.
     */
    public final void renderScreen(Graphics graphics)
    {
        try {
            final Graphics g = graphics;
            // Every case starts after this reset. Cases that translate or clip call it again
            // before drawing overlays in screen coordinates.
            GameScreen.resetGraphicsState(graphics);
            switch (lastAction) {
                case 0: {
                    paintMainScreen(g);
                    return;
                }
                case 1: {
                    paintMainScreen(g);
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
                    for (int layer = firstLayer; layer <= lastLayer; layer++) {
                        // Only layers firstLayer to lastLayer are drawn, each placed layerHeight
                        // below the previous one starting at originY.
                        g.drawImage(images[layer], 0, originY + layer * layerHeight, 20);
                    }
                    // After this translation the markers are positioned relative to layerOffsetX,
                    // originY.
                    g.translate(layerOffsetX, originY);
                    g.setColor(0xff0000);
                    // The loop runs backwards so index 0 is drawn last and ends up on top.
                    for (int i = bodyCount - 1; i >= 0; i--) {
                        drawMarker(g, fromFixed(bodyX[i]), fromFixed(bodyY[i]), false, 0);
                    }
                    GameScreen.resetGraphicsState(g);
                    // The buffer image is drawn so its bottom edge meets originY, and only while
                    // originY is not negative.
                    if (originY >= 0) {
                        g.drawImage(bufferImage, 0, originY - bufferHeight, 20);
                    }
                    GameScreen.resetGraphicsState(g);
                    final int unitHeight = arcSize;
                    int windowLength = rollerTextIds.length;
                    // The window gets an odd row count so the selected entry has the same number
                    // of rows above and below it. Six entries give 5 rows, two on each side, so
                    // one entry is off the window. Seven entries give all 7.
                    if (windowLength % 2 == 0) {
                        windowLength--;
                    }
                    // This keeps at least one row when the length comes out as zero or -1.
                    final int windowRows = Math.max(windowLength, 1);
                    final int rollerHeight = (unitHeight + fontHalf) * windowRows;
                    // The roller's width comes from text 21 plus a gap on each side, not from the
                    // entries shown.
                    final int rollerWidth = textWidth(21) + (gap << 1);
                    final int rollerX = centerX - rollerWidth / 2;
                    final int rollerY = centerY - rollerHeight / 2;
                    // The box is drawn first in colorBorderA, offset by borderWidth and
                    // borderHeight, then in white at its real position. That leaves a shadow on
                    // the lower right, a pattern repeated throughout this method.
                    g.setColor(colorBorderA);
                    g.fillRoundRect(
                        rollerX + borderWidth, rollerY + borderHeight, rollerWidth, rollerHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(rollerX, rollerY, rollerWidth, rollerHeight, 6, 6);
                    // The clip is inset by half a gap on each side so entry text stays inside the
                    // box.
                    g.setClip(rollerX + gap / 2, rollerY, rollerWidth - gap, rollerHeight);
                    final int startIndex = rollerIndex - windowRows / 2;
                    final int endIndex = rollerIndex + windowRows / 2;
                    // This puts the middle row, which is always rollerIndex, with its top at
                    // centerY - fontHalf. Each following row is one arcSize + fontHalf further
                    // down.
                    final int topY = centerY - windowRows / 2 * (arcSize + fontHalf) - fontHalf;
                    // the list wraps around, so the selected entry stays in the middle
                    for (int row = startIndex; row <= endIndex; row++) {
                        // Adding the length first keeps the index non-negative, because Java's %
                        // keeps the sign of a negative operand. With 6 entries and rollerIndex 0,
                        // row -2 maps to (6 - 2) % 6 = 4.
                        final int index = (rollerTextIds.length + row) % rollerTextIds.length;
                        final int x = centerX;
                        final int y = topY + (row - startIndex) * (arcSize + fontHalf);
                        if (index == rollerIndex) {
                            g.setColor(secondaryColor);
                            // The shadow copy goes down first, one pixel lower right, and the
                            // primary copy is drawn over it. Anchor 17 is TOP | HCENTER, and
                            // anchor 20 used elsewhere is TOP | LEFT.
                            drawText(g, rollerTextIds[index], x + 1, y + 1, 17);
                            g.setColor(primaryColor);
                            drawText(g, rollerTextIds[index], x, y, 17);
                        }
                        else {
                            g.setColor(0);
                            drawText(g, rollerTextIds[index], x, y, 17);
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
                    // The box holds four lines of arcSize each, with 2 px padding top and bottom.
                    final int boxHeight = (arcSize << 2) + 4;
                    int y = centerY - boxHeight / 2;
                    g.setColor(colorBorderA);
                    g.fillRoundRect(0 + borderWidth, y + borderHeight, screenWidth, boxHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, y, screenWidth, boxHeight, 6, 6);
                    g.setColor(0);
                    y += 2;
                    g.setColor(secondaryColor);
                    drawText(g, 62, centerX, y, 17);
                    y += arcSize;
                    g.setColor(0x008800);
                    drawText(g, 56, centerX, y, 17);
                    y += arcSize;
                    g.setColor(0);
                    // The number is measured with the same arguments it is drawn with, so it
                    // centres exactly on centerX.
                    drawNumber(
                        g, centerX - measureNumber(durationValue, 14, true, false, false) / 2, y,
                        durationValue, 14, true, false, false);
                    y += arcSize;
                    g.setColor(primaryColor);
                    drawText(g, 6, centerX, y, 17);
                    return;
                }
                case 9: {
                    // Initialization runs once per entry into this state. Later frames do not
                    // repaint the scene, so the tiles add onto what is already on screen.
                    if (!initialized) {
                        paintScene(g);
                        drawnCount = 0;
                        // drawPerFrame is always at least 1. With tickLength 5 it is 20 / 5 + 1 =
                        // 5 tiles per frame.
                        drawPerFrame = 20 / tickLength + 1;
                        initialized = true;
                        // The grid is 30 rows by 15 columns, indexed [row][col]. Every cell is
                        // cleared before the fill starts.
                        for (int col = 0; col < 15; col++) {
                            for (int row = 0; row < 30; row++) {
                                grid[row][col] = false;
                            }
                        }
                        gridColumns = 15;
                        visibleRows = screenHeight / cellHeight + 1;
                        // Rows below the visible area are pre-marked as filled. The spiral treats
                        // them as walls and never walks below the screen. The +1 in visibleRows
                        // covers a partially visible last row.
                        for (int col = 0; col < gridColumns; col++) {
                            for (int row = visibleRows; row < 30; row++) {
                                grid[row][col] = true;
                            }
                        }
                        // The spiral starts one column left of the grid. With up blocked and (0,0)
                        // free, its first step moves right onto (0,0). The x >= 0 and y >= 0 tests
                        // short-circuit before any negative index is read.
                        cursorX = -1;
                        cursorY = 0;
                        startDirection = randomInt(2);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameScreen.resetGraphicsState(g);
                    // The fill stops after gridColumns * visibleRows tiles, for example 15 * 11 =
                    // 165. After that only the text box is redrawn.
                    if (drawnCount < gridColumns * visibleRows) {
                        if (startDirection == 0) {
                            // fill row by row from the top left
                            for (int i = 0; i < drawPerFrame; i++) {
                                // The divisor 15 equals gridColumns, so tiles are laid out left to
                                // right, one row at a time.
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
                                int x = cursorX;
                                int y = cursorY;
                                final boolean upBlocked =
                                    !(x >= 0 && cursorY > 0 && !grid[y - 1][x]);
                                final boolean downBlocked =
                                    !(x >= 0 && cursorY < 29 && !grid[y + 1][x]);
                                final boolean leftBlocked =
                                    !(y >= 0 && cursorX > 0 && !grid[y][x - 1]);
                                final boolean rightBlocked =
                                    !(y >= 0 && cursorX < 14 && !grid[y][x + 1]);
                                // The priority order produces a clockwise turn (right, down, left,
                                // up). If every way is blocked, the cursor stays put and redraws
                                // the same cell.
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
                                cursorX = x;
                                cursorY = y;
                                drawnCount++;
                            }
                        }
                    }
                    int textId = 42;
                    // Text 99 replaces 42 only when combo is past getLastIndex().
                    if (combo > getLastIndex()) {
                        textId = 99;
                    }
                    g.setColor(0);
                    g.fillRoundRect(
                        2 + borderWidth, centerY - arcSize + borderHeight - 2, screenWidth - 4,
                        (arcSize << 1) + 4, 5, 5);
                    g.setColor(0xffffff);
                    g.fillRoundRect(
                        2, centerY - arcSize - 2, screenWidth - 4, (arcSize << 1) + 4, 5, 5);
                    g.setColor(0);
                    int y = centerY - arcSize;
                    drawText(g, textId, centerX, y, 17);
                    y += arcSize;
                    g.setColor(primaryColor);
                    final int scoreWidth = measureNumber(finalScore, 14, true, false, false);
                    drawNumber(g, centerX - scoreWidth / 2, y, finalScore, 14, true, false, false);
                    return;
                }
                case 11: {
                    try {
                        paintScene(g);
                        // This cancels whatever translation paintScene left, so the box below is
                        // placed in screen coordinates.
                        g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
                        final int height = font.getHeight();
                        final int fullHeight = height * 3;
                        int boxHeight;
                        // The sign of deltaValue selects the branch, but only its magnitude sets
                        // the height. At zero nothing is drawn over the scene.
                        if (deltaValue > 0) {
                            boxHeight = fromFixed(deltaValue * fullHeight);
                        }
                        else {
                            if (deltaValue >= 0) {
                                return;
                            }
                            boxHeight = fromFixed(Math.abs(deltaValue * fullHeight));
                        }
                        final int top = centerY - boxHeight / 2;
                        // The clip matches the current box height, so a partly opened box cuts its
                        // text off.
                        g.setClip(0, top, screenWidth, boxHeight);
                        g.setColor(0xffffff);
                        g.fillRect(0, top, screenWidth, boxHeight);
                        g.setColor(0);
                        int y = top + 3;
                        final int x = centerX
                            - ((gap << 1) + textWidth(0) + measureNumber(combo, 3, false, true, true)) / 2;
                        g.setColor(0);
                        drawNumber(
                            g, x + drawText(g, 0, x, y, 20) + (gap << 1), y, combo, 3, false, true,
                            true);
                        y += height;
                        g.setColor(primaryColor);
                        // charCount is used as the length of the array returned by loadString,
                        // here and at every other drawChars call.
                        g.drawChars(loadString(6), 0, charCount, centerX, y, 17);
                        g.setColor(0);
                        g.drawRect(0, top, screenWidth - 1, boxHeight - 1);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, textWidth(104) + 1, arcSize + 2);
                        g.setColor(primaryColor);
                        // Here the secondary-colour copy is drawn last, so the offset copy sits on
                        // top. That is the reverse of the roller's shadow.
                        drawText(g, 104, 0, 0, 20);
                        g.setColor(secondaryColor);
                        drawText(g, 104, 1, 1, 20);
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                case 16: {
                    final int boxWidth = Math.max(textWidth(97), textWidth(96)) + (gap << 1);
                    final int boxHeight = arcSize * 3;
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
                    g.setColor(colorBorderA);
                    g.fillRoundRect(
                        boxX + borderWidth, centerY - boxHeight / 2 + borderHeight, boxWidth,
                        boxHeight, 6, 6);
                    g.setColor(0);
                    // The black box, one pixel larger on each side, leaves a 1 px outline around
                    // the white box.
                    g.fillRoundRect(
                        boxX - 1, centerY - boxHeight / 2 - 1, boxWidth + 2, boxHeight + 2, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(boxX, centerY - boxHeight / 2, boxWidth, boxHeight, 6, 6);
                    // confirmFailed is checked first, so the failure text wins if both flags are
                    // set.
                    if (confirmFailed) {
                        final int y = centerY - fontHalf;
                        g.setColor(0xff0000);
                        drawText(g, 97, centerX, y, 17);
                        return;
                    }
                    if (confirmDone) {
                        final int y = centerY - fontHalf;
                        g.setColor(0x008800);
                        drawText(g, 96, centerX, y, 17);
                        return;
                    }
                    g.setColor(primaryColor);
                    int y = centerY - arcSize;
                    drawText(g, 10, centerX, y, 17);
                    y += arcSize;
                    g.setColor(secondaryColor);
                    drawText(g, 6, centerX, y, 17);
                    return;
                }
                case 17: {
                    drawUpgradeMenu(g);
                    break;
                }
                case 18: {
                    final int rowHeight = arcSize + 2;
                    final int rowTop = 5 + cursorRow * rowHeight;
                    // Scrolling moves by at most one row per frame, just enough to bring the
                    // selected row back between the top edge and screenHeight - rowHeight. A jump
                    // of several rows catches up over several frames.
                    if (rowTop + menuScroll < 0) {
                        menuScroll += rowHeight;
                    }
                    else if (rowTop + menuScroll > screenHeight - rowHeight) {
                        menuScroll -= rowHeight;
                    }
                    g.setColor(colorBackgroundA);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(0, menuScroll);
                    final int indent = cellWidth + 2;
                    // There are always six rows, so currentValues, minValues, maxValues and
                    // levelCodes need at least six entries.
                    for (int i = 0; i < 6; i++) {
                        boolean selected = false;
                        int x;
                        if (cursorRow == i) {
                            x = 0;
                            selected = true;
                        }
                        else {
                            x = indent;
                        }
                        final int y = 5 + i * rowHeight;
                        g.setColor(colorBorderA);
                        g.fillRoundRect(x + borderWidth, y + borderHeight, screenWidth, rowHeight, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                        x += fontHalf;
                        // An arrow is drawn disabled when the value already sits at its bound.
                        final boolean canDecrease = currentValues[i] > minValues[i];
                        final boolean canIncrease = currentValues[i] < maxValues[i];
                        if (selected) {
                            drawArcIndicator(g, x, y + fontHalf, true, !canDecrease);
                            x += arcSize + 2;
                        }
                        g.setColor(0);
                        int end;
                        // Row 5 is a two-state row showing text 30 for zero and text 29 otherwise.
                        // The other rows show a number.
                        if (5 != i) {
                            final char[] label = loadString(4);
                            g.drawChars(label, 0, charCount, x, y, 20);
                            int numberX = x + font.charsWidth(label, 0, charCount);
                            numberX++;
                            final int value = fromFixed(currentValues[i]);
                            // drawNumber is given the absolute value, so the minus sign is drawn
                            // as separate text 31 in front of it.
                            if (value < 0) {
                                final char[] minus = loadString(31);
                                g.drawChars(minus, 0, charCount, numberX, y, 20);
                                numberX += font.charsWidth(minus, 0, charCount);
                            }
                            end = numberX
                                + drawNumber(g, numberX, y, Math.abs(value), 3, false, true, true);
                        }
                        else {
                            g.setColor(0);
                            char[] label;
                            if (currentValues[i] == 0) {
                                label = loadString(30);
                            }
                            else {
                                label = loadString(29);
                            }
                            g.drawChars(label, 0, charCount, x, y, 20);
                            end = x + (font.charsWidth(label, 0, charCount) + 2);
                        }
                        if (selected) {
                            end += arcSize + 2;
                            drawArcIndicator(g, end, y + fontHalf, false, !canIncrease);
                            end += 2;
                        }
                        int textX = end + gap;
                        g.setColor(0);
                        final char[] separator = loadString(2);
                        g.drawChars(separator, 0, charCount, textX, y, 20);
                        textX = textX + (font.charsWidth(separator, 0, charCount) + 2) + gap;
                        final char[] name = loadString(levelCodes[i]);
                        g.drawChars(name, 0, charCount, textX, y, 20);
                        font.charsWidth(name, 0, charCount);
                    }
                    return;
                }
                case 19: {
                    g.setColor(colorBackgroundA);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(0, cursorX2);
                    g.setColor(colorBorderA);
                    g.fillRoundRect(
                        2 + borderWidth, 0 + borderHeight, screenWidth - 4, arcSize + 4, 5, 5);
                    g.setColor(0xffffff);
                    g.fillRoundRect(2, 0, screenWidth - 4, arcSize + 4, 5, 5);
                    int titleEnd;
                    if (cursorY2 < 0) {
                        final char[] title = loadString(32);
                        final int x = centerX - font.charsWidth(title, 0, charCount) / 2;
                        g.setColor(0);
                        g.drawChars(title, 0, charCount, x, 2, 20);
                        titleEnd = x + font.charsWidth(title, 0, charCount);
                    }
                    else {
                        final char[] title = loadString(labelKeys[cursorY2]);
                        final int level = baseValues[cursorY2] + bonuses[cursorY2];
                        final int numberWidth = measureNumber(level, 4, false, false, false);
                        final int x = centerX
                            - (gap + numberWidth + font.charsWidth(title, 0, charCount)) / 2;
                        g.setColor(0);
                        g.drawChars(title, 0, charCount, x, 2, 20);
                        final int numberX = x + font.charsWidth(title, 0, charCount) + gap;
                        drawNumber(g, numberX, 2, level, 4, false, false, false);
                        titleEnd = numberX + numberWidth;
                    }
                    // The arrows are placed symmetrically around centerX, each just outside the
                    // title. With titleEnd 100, gap 4, arcSize 12 and centerX 88, the offset is
                    // 28, so the arrows go at 60 and 116.
                    final int arrowOffset = titleEnd + gap + arcSize - centerX;
                    drawArcIndicator(g, centerX - arrowOffset, 2 + fontHalf, true, false);
                    drawArcIndicator(g, centerX + arrowOffset, 2 + fontHalf, false, false);
                    int y = 2 + ((arcSize << 1) + 1);
                    // Each row is tall enough for either a tile or a line of text. The tile and
                    // the text are each offset by halfRow minus their own half height.
                    final int rowHeight = Math.max(arcSize, cellHeight) + 2;
                    final int halfRow = rowHeight / 2;
                    final int tileY = halfRow - borderHeight;
                    final int textY = halfRow - fontHalf;
                    // Indices 1 to 8 are drawn with 5 skipped, so there are seven rows.
                    for (int i = 1; i < 9; i++) {
                        final int colorIndex = i;
                        if (i != 5) {
                            long value;
                            if (cursorY2 == -1) {
                                value = baseTimes2[colorIndex];
                            }
                            else {
                                value = palette[cursorY2][colorIndex];
                            }
                            drawTile(g, 2, y + tileY, colorIndex, cellColors[colorIndex], true, 0);
                            int x = 2 + (cellWidth << 1);
                            g.setColor(colorBorderA);
                            g.fillRoundRect(x + borderWidth, y + borderHeight, screenWidth, rowHeight, 5, 5);
                            g.setColor(0xffffff);
                            g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                            g.setColor(0);
                            x += 5;
                            if (cursorY2 >= 0) {
                                // When the value is at or below the base time, the value is shown
                                // with the green suffix. Otherwise the red line shows only the
                                // excess, value - baseTimes2[colorIndex].
                                if (value <= baseTimes2[colorIndex]) {
                                    final char[] label = loadString(37);
                                    g.drawChars(label, 0, charCount, x, y + textY, 20);
                                    final int numberX = x + (font.charsWidth(label, 0, charCount) << 1);
                                    int suffixX = numberX
                                        + drawNumber(g, numberX, y + textY, (int) value, 7, true, false, false);
                                    suffixX += 5;
                                    g.setColor(0x00aa00);
                                    final char[] suffix = loadString(39);
                                    g.drawChars(suffix, 0, charCount, suffixX, y + textY, 20);
                                    font.charsWidth(suffix, 0, charCount);
                                }
                                else {
                                    g.setColor(0xff0000);
                                    final int numberX = x + drawText(g, 38, x, y + textY, 20);
                                    drawText(
                                        g, 102,
                                        numberX
                                            + drawNumber(
                                                g, numberX, y + textY, value - baseTimes2[colorIndex],
                                                14, true, false, false)
                                            + gap,
                                        y + textY, 20);
                                }
                            }
                            else {
                                final char[] label = loadString(37);
                                g.drawChars(label, 0, charCount, x, y + textY, 20);
                                drawNumber(
                                    g, x + (font.charsWidth(label, 0, charCount) << 1), y + textY,
                                    (int) value, 7, true, false, false);
                            }
                            y += rowHeight;
                        }
                    }
                    // y is measured in content coordinates (before the cursorX2 translation), so
                    // this is the space left under the last row.
                    bottomMargin = screenHeight - y;
                    // The confirmation band reads baseValues[cursorY2], so it is only valid with
                    // cursorY2 >= 0. The reset drops the scroll translation so the band stays
                    // centred on screen.
                    if (confirmPending) {
                        GameScreen.resetGraphicsState(g);
                        g.setColor(primaryColor);
                        final int bandHeight = arcSize * 3;
                        g.fillRect(0, centerY - bandHeight / 2, screenWidth, bandHeight);
                        g.setColor(0xffffff);
                        g.fillRect(0, centerY - arcSize, screenWidth, arcSize << 1);
                        g.setColor(0);
                        int lineY = centerY - arcSize;
                        final int level = baseValues[cursorY2] + bonuses[cursorY2];
                        final int x = centerX
                            - (textWidth(40) + gap + measureNumber(level, 4, true, false, false)) / 2;
                        drawNumber(
                            g, x + drawText(g, 40, x, lineY, 20) + gap, lineY, level, 4, true, false,
                            false);
                        g.setColor(secondaryColor);
                        lineY += arcSize;
                        drawText(g, 41, centerX, lineY, 17);
                    }
                    return;
                }
                case 20: {
                    g.drawImage(images[0], 0, 0, 20);
                    final int rowHeight = arcSize + 2;
                    // The list is anchored to the bottom four rows. With screenHeight 160 and
                    // rowHeight 14, it starts at 104. Longer lists run below the screen until the
                    // scroll check brings the selected row up.
                    final int listTop = screenHeight - (rowHeight << 2);
                    final int rowTop = listTop + selectedIndex * rowHeight;
                    if (rowTop + menuScroll < 0) {
                        menuScroll += rowHeight;
                    }
                    else if (rowTop + menuScroll > screenHeight - rowHeight) {
                        menuScroll -= rowHeight;
                    }
                    g.translate(0, menuScroll);
                    final int indent = cellWidth + 2;
                    // labelKeys, baseValues and bonuses are indexed in step with settingValues and
                    // must be at least as long. bonuses has four entries.
                    for (int i = 0; i < settingValues.length; i++) {
                        boolean selected = false;
                        int x;
                        if (selectedIndex == i) {
                            x = 0;
                            selected = true;
                        }
                        else {
                            x = indent;
                        }
                        final int y = listTop + i * rowHeight;
                        g.setColor(colorBorderA);
                        g.fillRoundRect(x + borderWidth, y + borderHeight, screenWidth, rowHeight, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(x, y, screenWidth, rowHeight, 5, 5);
                        x += fontHalf;
                        // These use selectedIndex rather than i. They only matter on the selected
                        // row, where the two are equal. The allowed range is baseValues[s] up to
                        // baseValues[s] + bonuses[s].
                        final boolean canDecrease =
                            settingValues[selectedIndex] > baseValues[selectedIndex];
                        final boolean canIncrease = settingValues[selectedIndex]
                            < baseValues[selectedIndex] + bonuses[selectedIndex];
                        if (selected) {
                            drawArcIndicator(g, x, y + fontHalf, true, !canDecrease);
                            x += arcSize + 2;
                        }
                        g.setColor(0);
                        final int value = settingValues[i];
                        int end = x + drawNumber(g, x, y, Math.abs(value), 3, false, true, true);
                        if (selected) {
                            end += arcSize + 2;
                            drawArcIndicator(g, end, y + fontHalf, false, !canIncrease);
                            end += 2;
                        }
                        int textX = end + gap;
                        g.setColor(0);
                        final char[] separator = loadString(2);
                        g.drawChars(separator, 0, charCount, textX, y, 20);
                        textX = textX + (font.charsWidth(separator, 0, charCount) + 2) + gap;
                        final char[] name = loadString(labelKeys[i]);
                        g.drawChars(name, 0, charCount, textX, y, 20);
                        font.charsWidth(name, 0, charCount);
                    }
                    return;
                }
                case 21: {
                    g.setColor(colorBackgroundA);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-offsetX, -offsetY);
                    // blinkCount is zeroed during drawing and set to the content bottom only at
                    // the end of the case. If an exception cuts the frame short, it stays 0.
                    blinkCount = 0;
                    final int infoHeight = arcSize * 7;
                    g.setColor(colorBorderA);
                    g.fillRoundRect(
                        0 + borderWidth, 2 + borderHeight, blinkTimer + gap, infoHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, 2, blinkTimer + gap, infoHeight, 6, 6);
                    g.setColor(0);
                    final int titleWidth = drawText(g, 56, 2, 2, 20);
                    drawNumber(
                        g, 2 + (titleWidth + (gap << 2)), 2, elapsedMillis, 14, true, false, false);
                    int y = 2 + arcSize;
                    g.setColor(0);
                    g.drawLine(2, y, 2 + titleWidth, y);
                    y += arcSize;
                    g.setColor(0);
                    // blinkTimer holds the widest row seen so far, including the previous frame.
                    // The boxes above were already filled at blinkTimer + gap before this frame's
                    // rows were measured, so the box width catches up with the content one frame
                    // later.
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, healthLevel * 1000 / 1000, 1000L, healthLevel, 47, false,
                            false, true, false, 6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, rangeLevel * 100 / 1000, 100L, rangeLevel, 48, false, false,
                            true, false, 6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, bombLevel * 500 / 1000, 500L, bombLevel, 49, false, false,
                            true, false, 6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, fireLevel * 100, 100L, fireLevel, 50, false, false, false,
                            false, 6, offsetY),
                        blinkTimer);
                    // This leaves a gap of three lines between the info box and the bonus box.
                    y += (arcSize << 1) + arcSize;
                    final int bonusHeight = arcSize * 9 + 2;
                    g.setColor(colorBorderA);
                    g.fillRoundRect(
                        0 + borderWidth, y + borderHeight, blinkTimer + gap, bonusHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, y, blinkTimer + gap, bonusHeight, 6, 6);
                    y += 2;
                    g.setColor(0);
                    final int bonusTitleWidth = drawText(g, 57, 2, y, 20);
                    drawDecimal(
                        g, 2 + (bonusTitleWidth + (gap << 2)), y, multiplier, 2, 2, false, false,
                        true);
                    y += arcSize;
                    g.setColor(0);
                    g.drawLine(2, y, 2 + bonusTitleWidth, y);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, 50 * lineBonus, 50, lineBonus, 51, true, true, false, false,
                            6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, 50 * comboCount, 50, comboCount, 52, true, true, false, false,
                            6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, 50 * fireLevel, 50, fireLevel, 53, true, true, false, false,
                            6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, 200 * gamesCount, 200L, gamesCount, 103, true, true, false,
                            false, 6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, 500 * bonusCount, 500L, bonusCount, 54, true, true, false,
                            false, 6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    blinkTimer = Math.max(
                        layoutInfoRow(
                            g, 2, y, distanceUnits / 50, 50, distanceUnits, 55, true, true, true,
                            false, 6, offsetY),
                        blinkTimer);
                    y += arcSize;
                    final long base = elapsedMillis;
                    y += arcSize << 1;
                    // There are four base lines plus 2 px padding each side, and one more line for
                    // each owned upgrade. This must match the rows drawn below or the last row
                    // falls outside the box.
                    int scoreHeight = (arcSize << 2) + 4;
                    if (hasUpgradeC) {
                        scoreHeight += arcSize;
                    }
                    if (hasUpgradeB) {
                        scoreHeight += arcSize;
                    }
                    if (hasUpgradeD) {
                        scoreHeight += arcSize;
                    }
                    if (allBonus) {
                        scoreHeight += arcSize;
                    }
                    g.setColor(colorBorderA);
                    g.fillRoundRect(
                        0 + borderWidth, y + borderHeight, blinkTimer + gap, scoreHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(0, y, blinkTimer + gap, scoreHeight, 6, 6);
                    y += 2;
                    g.setColor(0);
                    final int scoreTitleWidth = drawText(g, 32, 2, y, 20);
                    drawNumber(
                        g, 2 + (scoreTitleWidth + (gap << 2)), y, durationValue, 14, true, false,
                        false);
                    y += arcSize;
                    g.drawLine(2, y, 2 + scoreTitleWidth, y);
                    y += arcSize;
                    // multiplier is in thousandths. For example, base 12000 with multiplier 1500
                    // gives 12000 * 1500 / 1000 = 18000.
                    final long total = base * multiplier / 1000L;
                    layoutInfoRow(
                        g, 2, y, total, base, multiplier, 56, false, false, true, false, 8, offsetY);
                    y += arcSize;
                    long previous = total;
                    // each owned upgrade doubles the previous result (the last one multiplies by five)
                    if (hasUpgradeC) {
                        final long doubled = previous << 1;
                        layoutInfoRow(
                            g, 2, y, doubled, previous, 2000L, 58, false, false, true, false, 8,
                            offsetY);
                        y += arcSize;
                        previous = doubled;
                    }
                    if (hasUpgradeB) {
                        final long doubled = previous << 1;
                        layoutInfoRow(
                            g, 2, y, doubled, previous, 2000L, 59, false, false, true, false, 8,
                            offsetY);
                        y += arcSize;
                        previous = doubled;
                    }
                    if (hasUpgradeD) {
                        final long doubled = previous << 1;
                        layoutInfoRow(
                            g, 2, y, doubled, previous, 2000L, 60, false, false, true, false, 8,
                            offsetY);
                        y += arcSize;
                        previous = doubled;
                    }
                    if (allBonus) {
                        layoutInfoRow(
                            g, 2, y, previous * 5L, previous, 5000L, 61, false, false, true, false,
                            8, offsetY);
                        y += arcSize;
                    }
                    blinkCount = y + arcSize;
                    return;
                }
                case 22: {
                    g.setColor(colorBackgroundA);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-fromFixed(fastScroll), 0);
                    final int posX = borderWidth;
                    final int posY = borderHeight;
                    final int boxHeight = arcSize * (3 + itemSpan);
                    final int boxWidth = screenWidth + extraWidth;
                    g.setColor(colorBorderA);
                    g.fillRoundRect(posX + borderWidth, posY + borderHeight, boxWidth, boxHeight, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(posX, posY, boxWidth, boxHeight, 6, 6);
                    final int rankX = posX + gap;
                    int y = posY + fontHalf;
                    // Column positions come from the header text widths (63, then 0), so the
                    // numbers line up under their headers.
                    final int scoreX = rankX + font.charsWidth(loadString(63), 0, charCount) + (gap << 1);
                    final int timeX = scoreX + font.charsWidth(loadString(0), 0, charCount) + gap;
                    g.setColor(primaryColor);
                    drawText(g, 63, rankX, y, 20);
                    drawText(g, 0, scoreX, y, 20);
                    drawText(g, 64, timeX, y, 20);
                    y += arcSize + fontHalf;
                    g.setColor(0);
                    // Rows first to first + itemSpan - 1 are read, so highScores needs at least
                    // that many entries.
                    final int first = fromFixed(firstItem);
                    final int last = first + itemSpan - 1;
                    int maxTimeWidth = 0;
                    for (int i = first; i <= last; i++) {
                        if (highScoreIndex == i) {
                            g.setColor(primaryColor);
                            // The current entry is marked with a line through the middle of its
                            // row.
                            g.drawLine(4, y + fontHalf, screenWidth + 4, y + fontHalf);
                        }
                        else {
                            g.setColor(0);
                        }
                        drawNumber(g, rankX, y, i + 1, 2, false, false, false);
                        drawNumber(g, scoreX, y, highScores[i][0], 3, false, false, false);
                        maxTimeWidth = Math.max(
                            maxTimeWidth,
                            drawNumber(g, timeX, y, highScores[i][1], 14, true, false, false));
                        y += arcSize;
                    }
                    // extraWidth only grows, to how far the widest time reaches past the screen
                    // edge. It widens the box and the scroll range from the next frame on.
                    extraWidth = Math.max(extraWidth, timeX + maxTimeWidth - screenWidth);
                    return;
                }
                case 23: {
                    levelWidth = Math.max(levelWidth, screenWidth);
                    g.setColor(colorBackgroundA);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-panX, -panY);
                    final int viewTop = panY;
                    final int viewBottom = viewTop + screenHeight;
                    final int boxX = borderWidth;
                    final int boxY = borderHeight;
                    g.setColor(colorBorderA);
                    g.fillRoundRect(
                        boxX + borderWidth, boxY + borderHeight, screenWidth - (boxX << 1),
                        arcSize + 2, 6, 6);
                    g.setColor(0xffffff);
                    g.fillRoundRect(boxX, boxY, screenWidth - (boxX << 1), arcSize + 2, 6, 6);
                    g.setColor(primaryColor);
                    drawText(g, 83, centerX, boxY, 17);
                    int y = boxY + fontHalf;
                    itemLeft = boxX + gap;
                    minWidth = Math.max(itemLeft + (gap << 1), minWidth);
                    int labelWidth = 0;
                    int maxWidth = 0;
                    // rates, targets, limitTimes, iconIds and completedFlags are indexed by
                    // keyCodes position and need at least keyCodes.length entries.
                    for (int i = 0; i < keyCodes.length; i++) {
                        final int itemTop = y + fontHalf + arcSize;
                        final boolean completed = completedFlags[i];
                        // only items inside the visible area are drawn
                        if (itemTop < viewBottom && itemTop + (arcSize << 2) > viewTop) {
                            final int itemX = borderWidth;
                            g.setColor(colorBorderA);
                            final int itemHeight = arcSize << 2;
                            final int itemWidth = levelWidth - borderWidth;
                            g.fillRoundRect(
                                itemX + borderWidth, itemTop + borderHeight, itemWidth, itemHeight, 6, 6);
                            g.setColor(0xffffff);
                            g.fillRoundRect(itemX, itemTop, itemWidth, itemHeight, 6, 6);
                            int lineY = itemTop + fontHalf;
                            final int textX = itemX + gap;
                            if (completed) {
                                g.setColor(secondaryColor);
                            }
                            else {
                                g.setColor(0);
                            }
                            labelWidth = Math.max(labelWidth, drawText(g, keyCodes[i], textX, lineY, 20));
                            lineY += arcSize;
                            final int valueX = textX + (gap << 1);
                            final int rowWidth = Math.max(maxWidth, valueX + labelWidth);
                            final long value = rates[i];
                            // Entry 0 is shown as an elapsed time and entry 11 as a fixed-point
                            // number with one decimal. All other entries are plain numbers.
                            // Targets use the same split.
                            if (i != 0 && i != 11) {
                                drawNumber(g, valueX, lineY, value, 14, true, false, false);
                            }
                            else if (i == 0) {
                                drawElapsedTime(value, valueX, lineY, g);
                            }
                            else {
                                drawFixedPoint1(g, valueX, lineY, value, 14, 1, true, false, false);
                            }
                            lineY += arcSize;
                            final long reward = limitTimes[i];
                            final long target = targets[i];
                            final int unitText = labelKeys[iconIds[i]];
                            int x;
                            if (completed) {
                                g.setColor(primaryColor);
                                x = valueX + drawText(g, 86, valueX, lineY, 20);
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
                                final int noteX = targetEnd + (gap << 1);
                                x = noteX + drawText(g, 84, noteX, lineY, 20);
                            }
                            g.setColor(0x008800);
                            final int rewardLabelX = x + (gap << 1);
                            final int rewardX = rewardLabelX + drawText(g, 85, rewardLabelX, lineY, 20);
                            final int unitX = rewardX
                                + drawNumber(g, rewardX, lineY, reward, 3, false, false, false) + gap;
                            maxWidth = Math.max(rowWidth, unitX + drawText(g, unitText, unitX, lineY, 20));
                            y = lineY + arcSize;
                        }
                        else {
                            // A hidden item must advance y by the same amount as a drawn one:
                            // fontHalf + arcSize to itemTop, then fontHalf + 3 * arcSize.
                            // Otherwise levelHeight and the position of every later item would
                            // shift as the list scrolls.
                            y = itemTop + (arcSize * 3 + fontHalf);
                        }
                    }
                    minWidth = Math.max(itemLeft + gap, minWidth);
                    // Only items that passed the visibility test feed maxWidth, so levelWidth
                    // follows what is on screen. Line 868 raises it back to at least screenWidth
                    // on the next frame.
                    levelWidth = maxWidth;
                    levelHeight = y;
                    return;
                }
                case 24: {
                    g.setColor(colorBackgroundA);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(-helpPhase, -aboutPhase);
                    boolean anyUnlocked = false;
                    // The panel is drawn only when at least one flag is set. Otherwise this state
                    // shows just the background.
                    for (int i = 0; i < unlockedFlags.length; i++) {
                        anyUnlocked = anyUnlocked || unlockedFlags[i];
                    }
                    if (anyUnlocked) {
                        final int boxX = borderWidth;
                        final int boxY = borderHeight;
                        final int boxWidth = screenWidth - cellWidth;
                        final int boxHeight = arcSize << 1;
                        g.setColor(colorBorderA);
                        g.fillRoundRect(boxX + borderWidth, boxY + borderHeight, boxWidth, boxHeight, 6, 6);
                        g.setColor(0xffffff);
                        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
                        g.setColor(0);
                        int y = boxY + fontHalf;
                        drawText(g, 86, centerX, y, 17);
                        y += arcSize + fontHalf;
                        final int itemWidth = (gap << 1) + textWidth(78);
                        // The loop runs over completedFlags.length but reads unlockedFlags[i], so
                        // unlockedFlags must be at least as long.
                        for (int i = 0; i < completedFlags.length; i++) {
                            if (unlockedFlags[i]) {
                                final int itemTop = y + fontHalf + arcSize;
                                final int itemX = borderWidth;
                                g.setColor(colorBorderA);
                                final int itemHeight = arcSize * 3;
                                g.fillRoundRect(
                                    itemX + borderWidth, itemTop + borderHeight, itemWidth, itemHeight,
                                    6, 6);
                                g.setColor(0xffffff);
                                g.fillRoundRect(itemX, itemTop, itemWidth, itemHeight, 6, 6);
                                int lineY = itemTop + fontHalf;
                                final int textX = itemX + gap;
                                g.setColor(secondaryColor);
                                drawText(g, keyCodes[i], textX, lineY, 20);
                                lineY += arcSize;
                                // The reward is narrowed from long to int for drawing.
                                final int reward = (int) limitTimes[i];
                                final int unitText = labelKeys[iconIds[i]];
                                g.setColor(primaryColor);
                                final int rewardX = textX + drawText(g, 85, textX, lineY, 20);
                                drawText(
                                    g, unitText,
                                    rewardX + drawNumber(g, rewardX, lineY, reward, 3, false, false, false)
                                        + gap,
                                    lineY, 20);
                                y = lineY + arcSize;
                            }
                        }
                        return;
                    }
                    return;
                }
                default:
                    break;
            }
            // Case 17 breaks out of the switch instead of returning, so it ends here. The default
            // case covers the values with no case (6, 7, 10, 12 to 15) and draws nothing after the
            // initial reset.
            return;
        }
        catch (final Exception localException) {
            return;
        }
    }

}
