import javax.microedition.lcdui.Command;

public final class GameScreen {
  private static int[] currentValues;
  private static final int[] baseValues;
  private int[] bonuses = new int[4];
  private static final int[] maxLevels;
  private static final int[] baseValues2;
  private static int maxSpeed;
  private static int clampLength;
  private static int decel;
  private int[] bonusRates = new int[9];

  // score awarded for each kind of falling bonus
  private static final int[] delayTable;

  private int[] cellX;
  private int cellCount;
  private int[] cellY;
  private int[] cellW;
  private int[] cellH;

  private int objectHeight;
  private int height;

  private long totalScore;
  private static int cellWidth;
  private static int rowHeight;
  private static int cellWidth2;
  private static int cellHeight;
  private static int markerHeight;
  private static int gridOffsetX;
  private static int fieldWidth;

  private int scrollX = 0;
  private int scrollY = 0;
  private int baseY;
  private int ballsLeft;
  private int headLength;
  private int bottomMargin;

  private int bodyCount;
  private int bonusScore;
  private int animFrames;
  private int[] bodyX;
  private int[] bodyY;
  private int[] dirX;
  private int[] dirY;
  private boolean[] isRemoved;
  private int[] delayTicks;
  private int[][] cellKind;

  private static long frameNanos;
  private static GameHost gameTimer;
  private static Command cmdBack;
  private static Command backCommand2;
  private static Command cmdDetails;
  private static Command cmdPause;
  private static Command cmdSoundOn;
  private static Command cmdNo;

  private int frameCount;
  private static int bounceDelay;
  private static int scaleBase;
  private static int accelScale;
  private int blockCount;
  private int lineCount;
  private int startScroll;
  private int delayTimer;
  private int moveStep;
  private int lastEvent;
  private int chainTimer;
  private int combo;
  private static int dragStep;
  private static int dragFactor2;
  private int blockWidthPx;
  private int blockMargin;
  private int selectedIndex;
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
  private int divisor;
  private int hintIndex;
  private long prevScore;

  private static final int arcRange;
  private long[] baseTimes;
  private static int accelStep;

  private int shots;
  private int blockThreshold;
  private boolean flipVertical;
  private boolean flagC;
  private boolean[] unlockedFlags;
  private int lowestY;

  private static final int[] labelKeys;
  private static int[][] palette;

  private int cursorX2;
  private int minCursorX;
  private boolean initialized;

  private static boolean downPressed;
  private static boolean downKey;
  private static boolean leftHeld;
  private static boolean fullscreen;
  private static boolean fireHeld;
  private static boolean keyLeft;
  private static boolean keyDown;
  private static boolean menuUp;
  private static boolean downKey2;
  private static boolean fireKey;
  private static boolean exitKey;
  private static boolean menuSelect;
  private static boolean garageRequested;
  private static boolean settingsRequested;
  private static boolean helpRequested;

  private long[][] highScores;

  private int firstItem;
  private int highScoreIndex;
  private long[] lifetimeStats;
  private long[][] scoreTable2;

    private void tick() {
    int endRequested;

    endRequested = 0;
    prevScore = totalScore;
    prevFlag = flipVertical;

    if (delayTimer == 0) {
      if (combo > 0) {
        applyState(true, true, false);
      }
    }
    else {
      delayTimer--;
    }

    if (combo == -1 && bodyCount < 3) {
        animFrames = 3 - bodyCount;
    }
    else if (animFrames == 0 && bodyCount == 0) {
        streak = 0;
        bonus = 0;
        if (combo > 0) {
          delayTimer = -1;
          applyState(false, true, false);
        }
        if (bonusScore > 0) {
        animFrames = Math.min(bonusScore, shots);
        hintIndex = animFrames;
        blockThreshold = 1;
        resizePanel(selectedIndex);
          flipVertical = false;
          flagC = false;
      }
      // no balls left in stock: the run ends below
      else {
        endRequested = 1;
      }
    }

    // swing the aim back and forth while balls wait to be shot
    if (animFrames > 0) {
      // Triangle wave over 6*bounceDelay frames: the value climbs 0..2047 and is folded back above
      // 1024, so it runs 0 to 1024 and back. With bounceDelay 10, frame 15 gives (15<<10)/30 =
      // 512, and frame 45 gives 1536, folded to 512.
      int arcFraction = (frameCount % (6 * bounceDelay) << 10) / (3 * bounceDelay);
      if (arcFraction > 1024) {
        arcFraction = 2048 - arcFraction;
      }
      // Maps 0..1024 onto -arcRange/2..+arcRange/2, then centres it on 90<<10, matching the limits
      // used when shooting.
      arcAngle = arcRange*arcFraction - ((arcRange << 10) / 2);
      arcAngle >>= 10;
        arcAngle += 90 << 10;
    }

    canSpawn = false;
    frameCount++;

    if (combo >= 0 && frameCount == 1) {
      setCommand(11);
      handleCommand(null, null);
      return;
    }

    canSpawn = lineCount == 0;

    if (heading > 0) {
      if (!fullscreen) {
        // dragFactor2 is 1024-scaled. Pressing the opposite key brakes by 2*slideStep instead, and
        // the clamp below stops braking from reversing the direction.
        heading *= dragFactor2;
        heading >>= 10;
      }
      else if (leftHeld) {
        heading -= slideStep << 1;
      }
      if (heading < 0) {
        heading = 0;
      }
    }
    boolean leftKey = leftHeld;
    boolean fullscreenKey = fullscreen;

    if (heading < 0) {
      if (!leftKey) {
        heading *= dragFactor2;
        heading >>= 10;
      }
      else if (fullscreenKey) {
        heading += slideStep << 1;
      }
      if (heading > 0) {
        heading = 0;
      }
    }
    if (leftKey) {
      heading -= dragStep;
    }
    else if (fullscreenKey) {
      heading += dragStep;
    }
    // *** Cut acceleration ***
    heading = Math.min(maxSpeed, heading);
    heading = Math.max(-maxSpeed, heading);
    int leftBound = cellWidth;
    int rightBound = fieldWidth - cellWidth - ballsLeft;
    // correct movement if it goes out of bounds
    scrollX = Math.max(scrollX, leftBound);
    scrollX = Math.min(scrollX, rightBound);
    // Limits heading so that scrollX + heading, applied later this tick, stays within the bounds.
    heading = Math.max(heading, leftBound - scrollX);
    heading = Math.min(heading, rightBound - scrollX);

        // Walks from the end because a spent entry is overwritten by the last one; that entry has
        // already been visited.
        for (int i = cellCount2 - 1; i >= 0; i--) {
      boolean charged = false;

        cellYs[i] -= baseSpeed;
        int ex1 = (cellYs[i] >> 10) / cellHeight;
        int ex2 = ((cellXs[i] >> 10) / cellWidth2);
        int ex3 = (((cellXs[i] + blockWidthPx) >> 10) / cellWidth2);

      // Checks every column the block spans and stops at the first non-empty cell. The block is
      // used up even when canOccupy refuses the spawn.
      for (int x = ex2; !charged && x <= ex3; x++) {
          int element = cellKind[ex1][x];

        if ( element > 0) {
          if (canOccupy(x, ex1, false, 1)) {
              spawnBody(element, x, ex1);
          }
            cellXs[i] = cellXs[cellCount2 - 1];
            cellYs[i] = cellYs[cellCount2 - 1];
            cellCount2--;

          charged = true;
        }
      }
    }

    updateBodies(true);

        // Walks from the end so that removing entry i does not disturb entries still to be
        // visited.
        for (int i = cellCount - 1; i >= 0; i--) {
            boolean collided = false;
        // cellH is the fall speed: it grows by accelScale each tick, capped at clampLength.
        cellW[i] += cellH[i];
        cellH[i] += accelScale;
        cellH[i] = Math.min(clampLength, cellH[i]);
        // Caught when the bonus reaches the paddle's top edge and overlaps it horizontally.
        boolean a = cellW[i] + (height << 10) >= scrollY;
        boolean b = cellY[i] < scrollX + ballsLeft;
        boolean c = cellY[i] + (objectHeight << 10) >= scrollX;

        if (a && b && c) {
          totalScore += delayTable[cellX[i]];
          fireLevel++;
          landedCount++;
          if (cellX[i] < 2) {
            streak++;
            bestStreak = Math.max(streak, bestStreak);
          }
            final int eve = cellX[i];
            // Width is read before resizePanel changes baseY, so the paddle shifts by half the
            // change and keeps its centre. Shrinking 64 to 48 moves scrollX 8<<10 to the right.
            final int preLeaveY = this.baseY;
            lastEvent = eve;
            switch (eve) {
            case 0:
                for (int x = bodyCount - 1; x >= 0; x--) {
                    stepBody(x, scaleBase / 5);
                }
                moveStep = 100;
                break;
            case 1: // shrink the paddle around its centre
              resizePanel(baseY * 3 / 4);
              scrollX += ((preLeaveY - baseY) / 2) << 10;
              flipVertical = false;
              flagC = false;
              moveStep = 101;
              break;
            case 2: // duplicate every ball
              // Copies run at 3/4 speed, and duplication stops once 64 balls exist.
              for (int x = bodyCount - 1; x >= 0 && bodyCount < 64; x--) {
                    addSprite(bodyX[x], bodyY[x], dirX[x] * 3 / 4, dirY[x] * 3 / 4, isRemoved[x], delayTicks[x]);
              }
              blockThreshold = 1;
              moveStep = 13;
              break;
            case 3: { // reset ball speed, keeping the direction
            for (int x = bodyCount - 1; x >= 0; x--) {
                final int energyUsed = scaleBase;
                final int speedx = dirX[x];
                final int speedy = dirY[x];
                final int ang = AngleMath.atan2(speedx, speedy);
                // max(min(a, b), a) is always a, so every ball ends up at speed scaleBase whatever
                // clampLength is.
                final int deaccel = Math.max(Math.min(energyUsed, clampLength), scaleBase);
                dirX[x] = TrigTable.cos(ang) * deaccel;
                dirX[x] = dirX[x] >> 10;
                dirY[x] = TrigTable.sin(ang) * deaccel;
                dirY[x] = dirY[x] >> 10;
              }
              moveStep = 12;
            }
            break;
            case 4: // widen the paddle around its centre
              resizePanel(baseY + (cellWidth2 << 1));
              scrollX -= ((baseY - preLeaveY) / 2) << 10;
              flipVertical = false;
              flagC = false;
              moveStep = 18;
              break;
            case 5: // extra ball
                bonusScore++;
                moveStep = 14;
                break;
            case 6:
              flipVertical = true;
              flagC = false;
              blockThreshold = 1;
              moveStep = 20;
              break;
            case 7:
              blockThreshold = 500;
              flipVertical = false;
              flagC = false;
              moveStep = 16;
              break;
            case 8:
              flagC = true;
              flipVertical = false;
              blockThreshold = 1;
              moveStep = 19;
              break;
            default:
              break;
          }
          // Only with balls in play; otherwise delayTimer is left alone.
          if (bodyCount > 0) {
            delayTimer = bounceDelay;
            applyState(false, true, true);
          }
          removeCell(i);
          collided = true;
        }
        // missed bonus fell below the bottom edge
        if (!collided) {
          // A missed bonus raises landedCount but not fireLevel, so fireLevel == landedCount later
          // means every bonus was caught.
          if (cellW[i] > scrollY + bottomMargin) {
            landedCount++;
            removeCell(i);
          }
        }
      }
      if (prevScore != totalScore && combo > 0) {
        applyState(animFrames == 0, false, false);
      }

      // ***** position Scroll *****
      if (bodyCount == 0) {
          lowestY = scrollY;
      }

      if (lineCount > 0) {
      }
      else {
        canSpawn = true;
      }
    scrollTo((lowestY - (rowHeight << 2)) >> 10);
    scrollX += heading;

    // Glides scrollY toward lives2 by decel per tick without overshooting.
    if (scrollY > lives2) {
      // moving map
      scrollY -= decel;
      if (scrollY < lives2) {
        scrollY = lives2;
      }
    }
    else if (lowestY < scrollY - (rowHeight * 3) && downPressed && scrollY > rowHeight * 3) {
        int ey = (scrollY - decel) >> 10;
        int ey2 = ey / cellHeight;

        int y = ey2;
      boolean countLeft = true;

      // Row 0 is the top wall, so it is never tested. Only interior columns 1..13 are checked;
      // columns 0 and 14 are walls.
      int startY = Math.max(1, y - 3);
      int endY = y;

      // the rows above may only hold empty cells or walls
      for (int y2 = startY; countLeft && y2 <= endY; y2++) {
          for (int x = 1; countLeft && x < 14; x++) {
            countLeft = countLeft && (cellKind[y2][x] <= 0 || cellKind[y2][x] == 5);
          }
      }

      if (countLeft) {
        countRowFill(y);
          lives2 = ey2 * rowHeight;
      }
    }

    if (endRequested != 0) {
      setCommand(9);
      initialized = false;
      handleCommand(null, null);
    }
    else if (canSpawn) {
      bonusScore += Math.min(bodyCount, hintIndex);
          accumulateStats2();
        saveBricks();

        // Zero shots or moves give 0 instead of an exception.
        try {
      rangeLevel = 1000 * actionCount / comboCount3;
        }
        catch (Exception e) {
      rangeLevel = 0;
    }

        try {
      healthLevel = 1000 * actionCount / moveCount;
        }
        catch (Exception e) {
      healthLevel = 0;
    }

    int levelTimeLocal = (int) (frameCount * frameNanos);
      distanceUnits = fromFixedRounded(1000 * (startScroll - scrollY)) / cellHeight;
      bombLevel = 1000000 * actionCount / levelTimeLocal;

      // Rounds down to a multiple of 10, for example 1237 to 1230.
      rangeLevel = (rangeLevel / 10) * 10;
      healthLevel = (healthLevel / 10) * 10;
      distanceUnits = (distanceUnits / 10) * 10;
      bombLevel = (bombLevel / 10) * 10;

      hasUpgradeB = allBonus = hasUpgradeD = hasUpgradeC = false;

      if (missedCount == 0) {
        hasUpgradeB = true;
      }
      if (fireLevel == landedCount) {
          hasUpgradeD = true;
      }
      if (blockCount == 0) {
          hasUpgradeC = true;
      }

      if (hasUpgradeB && hasUpgradeD && hasUpgradeC) {
          allBonus = true;
      }

      if (levelCount2 == 1) {
          bonus++;
      }

      gamesCount++;

      // Example: rangeLevel 800, bombLevel 400, fireLevel 3 and healthLevel 500 give 80 + 200 +
      // 300 + 500 = 1080.
      elapsedMillis = 0;
      elapsedMillis += rangeLevel * 100 / 1000;
      elapsedMillis += bombLevel * 500 / 1000;
      elapsedMillis += fireLevel * 100;
      elapsedMillis += healthLevel;


      // 1000 means x1.0. Each line bonus, combo and catch adds 0.05, each bonus 0.5 and each game
      // 0.2.
      multiplier = 1000;
          multiplier += 50 * lineBonus2;
          multiplier += 50 * comboCount2;
          multiplier += 50 * fireLevel;
      multiplier += 500 * bonus;
          multiplier += 200 * gamesCount;
      multiplier += distanceUnits / 50;
      durationValue = elapsedMillis * multiplier / 1000;
      // Each flag doubles the result, and all three together multiply it by a further 5, for x40
      // overall.
      if (hasUpgradeB) {
          durationValue <<= 1;
      }
      if (hasUpgradeC) {
          durationValue <<= 1;
      }
      if (hasUpgradeD) {
          durationValue <<= 1;
      }
      if (allBonus) {
          durationValue *= 5;
      }

    handleCommand(cmdDetails, null);
    gameTimer.setPaused(true);
    applyFrameRate(gameTimer.getTime() + 1000);
    setCommand(8);
    chainTimer = scrollY;
    } else if (menuSelect) {

        clearScoreTable();

        setCommand(2);

    }
    else if (exitKey) {
      setCommand(18);
    }
    else if (garageRequested) {
      enterPause(true);
    }
    else if (settingsRequested || helpRequested) {
      if (combo > 0) {
        if (isHostReady()) {
          handleCommand(cmdPause, cmdSoundOn);
        }
        else {
          handleCommand(cmdPause, cmdNo);
        }
      }
      else {
        if (isHostReady()) {
          handleCommand(cmdBack, cmdSoundOn);
        }
        else {
          handleCommand(cmdBack, cmdNo);
        }
      }
    }

    // release the balls held on the paddle
    if ((flipVertical && fireKey) || ( prevFlag && !flipVertical)) {
        // Paddle speed as a 1024-scaled fraction of maxSpeed, within -1024..1024 because heading
        // is clamped. At heading = maxSpeed/2, dirX gains clampLength/4.
        final int speed = (heading << 10) / maxSpeed;
        for (int c = bodyCount - 1; c >= 0; c--) {
            if (isRemoved[c]) {
          // activate
          isRemoved[c] = false;
                bodyX[c] = scrollX + headLength + (headLength * delayTicks[c] >> 10) - gridOffsetX;
                bodyY[c] = scrollY - markerHeight;
                dirX[c] += speed * (clampLength / 2) >> 10;
          }
        }
      }

    // *************** shooting ***************
      if (fireKey) {
        if (animFrames > 0) {
        if (combo > 0) {
          applyState(true, true, false);
        }
        levelCount2++;
      }
      int curAng = arcAngle;

        int minAngleA = (90 << 10) - arcRange / 2;
        int minAngleB = (90 << 10) + arcRange / 2;
        // Half the width of the fan, in the same units as the per-shot spacing of 2<<10. With 5
        // shots the angles are cur, cur-2, cur+2, cur-4 and cur+4 (<<10), and width is 4<<10,
        // exactly the outermost offset.
        int width = ((animFrames / 2 << 10) << 2) / 2;
      // keep the whole fan of shots inside the aiming arc
      if (curAng + width > minAngleB) {
        curAng = minAngleB - width;
      }
      else if (curAng - width < minAngleA) {
        curAng = minAngleA + width;
      }
        final int pY = scrollY - markerHeight;
        int angle = 0;
        int pX = scrollX + headLength - gridOffsetX;

      for (int c = 0; c < animFrames; c++) {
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

        int dx = TrigTable.cos(angle) * scaleBase;
        int dy = TrigTable.sin(angle) * scaleBase;

          // dy is negated so a 90-degree shot moves toward smaller y, away from the paddle.
          addSprite(pX, pY, dx >> 10, -(dy >> 10), false, 0);
          comboCount3++;
            bonusScore--;
        }

        animFrames = 0;

        // Adds a pair of blocks at the paddle's two ends, only while fewer than six are active.
        if (flagC && cellCount2 < 6) {
            final int aX1 = scrollX;
            final int aX2 = scrollX + ballsLeft - blockWidthPx;
            cellXs[cellCount2] = aX1;
            cellYs[cellCount2] = scrollY - rowHeight / 2 - blockMargin;
            cellCount2++;

            cellXs[cellCount2] = aX2;
            cellYs[cellCount2] = scrollY - rowHeight / 2 - blockMargin;
            cellCount2++;
        }
    }
  }

  private void accumulateStats2()
    {
        for (int i = 0; i < baseTimes.length; i++) {
            baseTimes[i] += bonusRates[i];
        }
    }

  private int doneCount;
  private boolean canAdvance;
  private int selectedIndex2;
  private void updateMenu() {
    int SPEED = 100;

    handleCommand(cmdBack, null);

    if (menuUp) {
      selectedIndex2--;
    }
    else if (downKey2) {
      selectedIndex2++;
    }

    // Wraps between -1 and the last entry. -1 selects nothing, so nothing can be bought there.
    if (selectedIndex2 < -1) {
      selectedIndex2 = labelKeys.length - 1;
    }
    else if (selectedIndex2 > labelKeys.length - 1) {
      selectedIndex2 = -1;
    }

    int fps = (int) gameTimer.getFrameRate();

    if (downKey) {
        // Per-frame step chosen so the cursor moves SPEED<<10 units per second at any frame rate:
        // at 20 fps, (100<<20)/20>>10 = 5120 per frame.
        cursorX2 -= (SPEED << 20) / fps >> 10;
    }
    else if (downPressed) {
        cursorX2 += (SPEED << 20) / fps >> 10;
    }
    cursorX2 = Math.max(minCursorX, cursorX2);
    cursorX2 = Math.min(0, cursorX2);

    canAdvance = false;

      // Buyable only below the maximum level and when every stock in baseTimes covers its cost.
      if (selectedIndex2 >= 0 && bonuses[selectedIndex2] < maxLevels[selectedIndex2]) {
      canAdvance = true;
          for (int i = 0; i < palette[selectedIndex2].length; i++) {
              canAdvance = canAdvance && palette[selectedIndex2][i] <= baseTimes[i];
          }
      }

      if (fireKey) {
      if (canAdvance) {
              bonuses[selectedIndex2]++;
              for (int i = 0; i < palette[selectedIndex2].length; i++) {
                  baseTimes[i] -= palette[selectedIndex2][i];
              }
              scaleRequirements(selectedIndex2);
              currentValues[selectedIndex2] = baseValues[selectedIndex2] + bonuses[selectedIndex2];
          }
    }
    else if (exitKey) {
      saveUpgrades();
      saveBricks();
      setCommand(3);
    }
  }

  private void scaleRequirements(int level) {
    final int index = bonuses[level];
    for (int c = 0; c < palette[level].length; c++) {
      // Cost grows linearly with the level: a base of 30 costs 60 after the first purchase.
      palette[level][c] = baseRequirements[level][c] * (index + 1);
    }
  }

    private static final int[][] baseRequirements;

  private int selectedIndex3;
    private int idleTicks;
    private boolean finished;
    private int pauseLevel;

    private int displayValue;

  private void updateOptions()
    {
    if (keyLeft) {
        selectedIndex3--;
      selectedIndex3 = Math.max(0, selectedIndex3);
      displayValue = currentValues[selectedIndex3] << 10;
    }
    else if (keyDown) {
        selectedIndex3++;
      selectedIndex3 = Math.min(currentValues.length - 1, selectedIndex3);
      displayValue = currentValues[selectedIndex3] << 10;
    }

    boolean up = false;
    boolean down = false;

    if (leftHeld) {
      up = true;
    }
    else if (fullscreen) {
      down = true;
    }
    // Releasing the key resets the speed and drops the fractional value, so the next press starts
    // from the whole value.
    if (!down && !up) {
        doneCount = 0;
      displayValue = currentValues[selectedIndex3] << 10;
    }

    if (down) {
        doneCount += accelStep;
    }
    else if (up) {
        doneCount -= accelStep;
    }

    // doneCount accelerates while a key is held, and the result is kept within baseValues2 ..
    // baseValues2 + bonuses.
    displayValue += doneCount;
    currentValues[selectedIndex3] = fromFixedRounded(displayValue);
    currentValues[selectedIndex3] = Math.max(baseValues2[selectedIndex3], currentValues[selectedIndex3]);
    currentValues[selectedIndex3] = Math.min(currentValues[selectedIndex3], baseValues2[selectedIndex3] + bonuses[selectedIndex3]);

    idleTicks++;
    // Changing option 3 marks the preview stale, and it is rebuilt on a later tick.
    if (doneCount != 0 && selectedIndex3 == 3) {
      idleTicks = 0;
      finished = false;
    }

    // *** start with selected options ***
    if (fireKey) {
      combo = currentValues[3];
      bonusScore = currentValues[0];
      shots = currentValues[2];
      gamesCount = bonus = 0;
      // The whole sum is shifted, giving selectedIndex + currentValues[1]*cellWidth2/4. A value of
      // 2 with cellWidth2 16 adds 8.
      resizePanel((selectedIndex << 10) + (currentValues[1] << 10) / 4 * cellWidth2 >> 10);
      totalScore = 0;
        for (int i = 0; i < lifetimeStats.length; i++) {
            lifetimeStats[i] = 0;
        }
      saveSetup();
      handleCommand(cmdPause, null);
      setCommand(4);
    }
    else if (exitKey) {
      saveSetup();
      handleCommand(backCommand2, null);
      clearGrid();
      loadLevelRows(0);
      initCells();
      setCommand(2);
    }
    else if (finished || idleTicks < 1) {
    }
    else {
      // rebuild the preview field with walls on top and both sides
      clearGrid();
      loadLevelRows(currentValues[3]);
      // Wall kind 5 along row 0 and columns 0 and 14 frames the 13 interior columns.
      for (int x = 0; x < 15; x++) {
        setCell(x, 0, 5, true);
      }
      for (int y = 1; y < 30; y++) {
        setCell(0, y, 5, true);
        setCell(14, y, 5, true);
      }
      initCells();
      finished = true;
    }
  }

    // counts the wall cells at the left and right ends of a row
    private void countRowFill(int y) {
    boolean countLeft = false;
    leftFill = 0;
      // leftFill stops at 14 even for a row made entirely of walls, while divisor can reach 15.
      for (int x = 0; !countLeft && x < 14; x++) {
          if (cellKind[y][x] == 5) {
        leftFill++;
      }
      else {
        countLeft = true;
      }
    }
    boolean countRight = false;
    divisor = 0;
      for (int x = 14; !countRight && x >= 0; x--) {
          if (cellKind[y][x] == 5) {
        divisor++;
      }
      else {
        countRight = true;
      }
    }
  }

    private boolean prevFlag;
    private int arcAngle;

    private void checkHighScore()
  {
    if (fireHeld) {
        for (int c = 0; c < unlockedFlags.length; c++) {
            unlockedFlags[c] = false;
        }
        collectRunStats();
        // Slot 2 counts runs and slot 3 accumulates score.
        lifetimeStats[2] += 1;
        lifetimeStats[3] += totalScore;
        for (int c = 0; c < lifetimeStats.length; c++) {
          unlockedFlags[c] = addStatProgress(c, lifetimeStats[c], true);
        }
        saveStats();
        accumulateStats2();
        saveBricks();

        clearScoreTable();

      final int tChar = combo;
        final long tScore = totalScore;

        int position = 100; // at bottom of table
      // Strict comparison, so a tie ranks below the existing entry. Entries z..98 move down one
      // place and entry 99 is dropped. position stays 100 when the score does not qualify.
      for (int z = 0; z < 100; z++) {
          if (tScore > highScores[z][1]) {
          for (int y = 98; y >= z; y--) {
            highScores[y + 1][0] = highScores[y][0];
            highScores[y + 1][1] = highScores[y][1];
          }
          highScores[z][0] = tChar;
          highScores[z][1] = tScore;

          position = z;
          highScoreIndex = z;
          saveLongGrid(highScores, "SCORES");
          break;
        }
      }

      final int entryVisible = 5;
      int newScroll = position - entryVisible / 2;
      // Centres the new entry in a 5-row view: position 10 scrolls to 8<<10, and the top entries
      // clamp to 0.
      newScroll = Math.max(0, newScroll << 10);

      resetGame();
      firstItem = newScroll;
      pauseLevel = 0;

      setCommand(24);
    }
    pauseLevel++;
  }

  private void clearScoreTable()
    {
        for (int i = 0; i < scoreTable2.length; i++) {
            for (int j = 0; j < scoreTable2[i].length; j++) {
                scoreTable2[i][j] = 0;
            }
        }
        // Row 0 is marked with -1 after zeroing the table.
        scoreTable2[0][0] = -1;
    saveLongGrid(scoreTable2, "INGAME");
  }
}
