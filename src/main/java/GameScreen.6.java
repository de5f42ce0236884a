import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private int prevState = 0;
    private static Image spriteImage;
    private long totalScore;
    private static int cellWidth2;
    private static int cellHeight;
    private static int tileWidth;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] charBuffer;
    private static int[] stringEnds;
    private static String statusText;
    private static int bottomOffset;
    private static int innerWidth;
    private static int innerHeight;
    private int scrollY = 0;
    private int bonusScore;
    private static int gap;
    private static long frameNanos;
    private static int speedDivisor;
    private int lastAction;
    private int nextState;
    private boolean hasCommand;
    private static GameTimer gameTimer;
    private int frameIndex;
    private Command leftCommand;
    private Command rightCommand;
    private static Command cmdBack;
    private static Command backCommand;
    private static Command backCommand2;
    private static Command retryCommand;
    private static Command cmdDetails;
    private static Command cmdPause;
    private static Command cmdCancel;
    private static Command cmdYes;
    private static Command cmdSoundOnSmall;
    private static Command cmdSoundOffSmall;
    private static Command cmdSoundOn;
    private static Command cmdNo;
    private int frameCount;
    private static int bounceDelay;
    private static int halfPeriod;
    private static int cycleLength;
    private static int brightnessStep;
    public boolean running;
    private int countValue;
    private boolean gameOver;
    private boolean levelsLoaded;
    private int levelCount;
    private byte[] cellValues;
    private int dataCount;
    private int fillValue;
    private int bufferHeight;
    private int bufferWidth;
    private int chainTimer;
    private static int pixelScale;
    private int bounceTimer;
    private int combo;
    private Font font;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private int selectedIndex;
    private int arcSize;
    private static boolean assetsLoaded;
    private int fireLevel;
    private int moveCount;
    private int comboCount3;
    private int actionCount;
    private int missedCount;
    private int levelCount2;
    private int dropCount;
    private int distanceUnits;
    private boolean allBonus;
    private boolean hasUpgradeB;
    private boolean hasUpgradeC;
    private boolean hasUpgradeD;
    private long elapsedMillis;
    private long durationValue;
    private int[] currentLevels;
    private int[] minLevels;
    private int[] maxLevels2;
    private static int accelStep;
    private int doneCount;
    private boolean[] unlockedFlags;
    private static char[] charBuffer2;
    private static int charCount;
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
    private Image[] tileImages;
    private Image[] cellImages;
    private int cursorRow;
    private static boolean downPressed;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean fullscreen;
    private static boolean leftHeld;
    private static boolean nextKey;
    private static boolean fireKey;
    private static boolean exitKey;
    private static boolean menuSelect;
    private static boolean menuRequested;
    private static boolean retryRequested;
    private static boolean cancelPressed;
    private static boolean menuKeyPressed;
    private static boolean backPressed;
    private static Image digitImage;
    private int firstItem;
    private int itemSpan;
    private int rankCount;
    private int fastScroll;
    private int extraWidth;
    private long[] lifetimeStats;
    private boolean[] flags;
    private int sessionCount;
    private int levelPhase;
    private int scrollX2;
    private int scrollY2;
    private int levelWidth;
    private int levelHeight;
    private int panX;
    private int panY;
    private static boolean garageLoaded;
    private static boolean setupLoaded;
    private static boolean bricksLoaded;
    private static boolean spritesLoaded;
    private static boolean fontsLoaded;
    private static boolean soundsLoaded;
    private long[][] scoreTable2;
    private boolean recordsDirty;
    private SoundManager soundManager;

   // Copies string #index of the packed string table into the shared char buffer.
   private static char[] stringChars(int index) {statusText.getChars(charBuffer[index], stringEnds[index], charBuffer2, 0);charCount = stringEnds[index] - charBuffer[index];return charBuffer2;}

    public final void update(int i) {
      try{
          this.frameIndex = i;
          int phase, shade;
          // This is a triangle wave over cycleLength frames. With cycleLength 20, halfPeriod 10
          // and step s, phases 0..10 give 0..10s and phase 15 gives 5s. shade2 is shifted by half
          // a period, so it peaks when shade is lowest.
          if ((phase = this.frameIndex % cycleLength) > halfPeriod) shade = (cycleLength - phase) * brightnessStep; else shade = phase * brightnessStep;
          int phase2, shade2;
          if ((phase2 = (this.frameIndex + halfPeriod) % cycleLength) > halfPeriod) shade2 = (cycleLength - phase2) * brightnessStep; else shade2 = phase2 * brightnessStep;
          // pulsing grey level repeated in the upper three colour bytes
          accentColor = (shade << 8) + (shade << 16) + (shade << 24);
          // The same level is repeated in bytes 1 to 3, with byte 0 left at zero. The largest
          // shade, halfPeriod × brightnessStep, must stay at or below 255, or one byte carries
          // into the next.
          colorB = (shade2 << 8) + (shade2 << 16) + (shade2 << 24);
          if (this.hasCommand) {
                  this.hasCommand = false;
                  // A nextState of -1 means go back. prevState still holds the state before the
                  // current one when it is read here.
                  if (this.nextState == -1) this.nextState = this.prevState;
                  this.prevState = lastAction;
                  this.lastAction = this.nextState;
          }
          switch (lastAction) {
                  case 0: {
                          GameScreen g = this;
                          Runtime r = Runtime.getRuntime();
                          if (g.running) {
                                  g.setCommand(2);
                                  gameTimer.reset();
                                  gameTimer.setPaused(false);
                                  delay(10000L);
                                  if (g.gameOver) g.setCommand(24);
                          } else {
                                  // staged loading, one step per frame
                                  try {
                                          // Each frame runs only the first stage whose result is
                                          // still missing, so each call must leave its own test
                                          // false. If it doesn't, loading repeats that stage
                                          // forever. The order of the branches is the load order.
                                          if (statusText == null) {
                                                  try {
                                                          // statusText is assigned before the split loop. If
                                                          // the loop throws, the empty catch swallows it and
                                                          // this stage is not run again.
                                                          DataInputStream in = new DataInputStream(Startup.instance.getClass().getResourceAsStream("/allstr.dat"));
                                                          // Strings are packed into one text split by '^'. The
                                                          // first string starts at index 1, so the first
                                                          // character is always skipped. For the text
                                                          // "^ab^cd", pos 3 gives start 4 and end 3, and after
                                                          // the loop end 6 is set, so string 0 is "ab" and
                                                          // string 1 is "cd". The count read first must be at
                                                          // least the number of pieces, or the arrays
                                                          // overflow.
                                                          charBuffer = new int[in.readInt()];stringEnds = new int[charBuffer.length];statusText = in.readUTF();charBuffer[0] = 1;int next = 1;
                                                          for (int pos = 1; pos < statusText.length(); pos++) {
                                                                  if (statusText.charAt(pos) == '^') {charBuffer[next] = pos + 1;stringEnds[next - 1] = pos;next++;}
                                                          }
                                                          stringEnds[next - 1] = statusText.length();
                                                          in.close();
                                                  } catch (Exception ex) {}
                                                  r.gc();
                                                  // countValue is the progress shown while loading. It
                                                  // only rises, from 5 to 100.
                                                  g.countValue = 5;
                                          } else if (digitImage == null) {
                                                  g.buildDigitImages();
                                                  r.gc();
                                                  g.countValue = 7;
                                          } else if (!BaseAssets.isLoaded()) {
                                                  BaseAssets.load();
                                                  SharedAssets.prepare();
                                                  r.gc();
                                                  g.countValue = 10;
                                          } else if (!ExtraAssets.isLoaded()) {
                                                  ExtraAssets.load();
                                                  r.gc();
                                                  g.countValue = 14;
                                          } else if (spriteImage == null) {
                                                  g.buildSwatches();
                                                  r.gc();
                                                  g.countValue = 18;
                                          } else if (!assetsLoaded) {
                                                  g.loadAssets();
                                                  g.countValue = 20;
                                          } else if (g.cellImages == null) {
                                                  g.cellImages = new Image[3];
                                                  Image imgA = Image.createImage(tileWidth, bottomOffset);
                                                  // The image is only tileWidth × bottomOffset, so
                                                  // later fills clip to it. The inner face is drawn
                                                  // from the top-left, so any border shows only on the
                                                  // right and bottom edges.
                                                  Graphics gphA = imgA.getGraphics();gphA.setColor(0);gphA.fillRect(0, 0, tileWidth + 1, bottomOffset + 1);gphA.setColor(8947848);gphA.fillRect(0, 0, tileWidth, bottomOffset);gphA.setColor(14540253);gphA.fillRect(0, 0, innerWidth, innerHeight);g.cellImages[0] = imgA;
                                                  Image imgB = Image.createImage(tileWidth, bottomOffset);
                                                  Graphics gphB = imgB.getGraphics();gphB.setColor(0);gphB.fillRect(0, 0, tileWidth + 1, bottomOffset + 1);gphB.setColor(4474111);gphB.fillRect(0, 0, tileWidth, bottomOffset);gphB.setColor(13421823);gphB.fillRect(0, 0, innerWidth, innerHeight);g.cellImages[1] = imgB;
                                                  Image imgC = Image.createImage(tileWidth, bottomOffset);
                                                  Graphics gphC = imgC.getGraphics();gphC.setColor(0);gphC.fillRect(0, 0, tileWidth + 1, bottomOffset + 1);gphC.setColor(16751001);gphC.fillRect(0, 0, tileWidth, bottomOffset);gphC.setColor(16776960);gphC.fillRect(0, 0, innerWidth, innerHeight);g.cellImages[2] = imgC;
                                                  g.countValue = 22;
                                          } else if (g.bufferImage == null) {
                                                  // The buffer is one text row (arcSize) high and the
                                                  // full screen width.
                                                  g.bufferHeight = g.arcSize;g.bufferWidth = screenWidth;g.bufferImage = Image.createImage(g.bufferWidth, g.bufferHeight);g.bufferGraphics = g.bufferImage.getGraphics();g.bufferGraphics.setFont(g.font);
                                                  g.countValue = 24;
                                          } else if (g.flags == null) {
                                                  g.initStats();
                                                  g.countValue = 27;
                                          } else if (g.tileImages == null) {
                                                  g.buildTileImages();
                                                  g.countValue = 35;
                                          } else if (g.scoreTable2 == null) {
                                                  g.loadGameState();
                                                  g.countValue = 37;
                                          } else if (!spritesLoaded) {
                                                  g.loadStats();
                                                  g.countValue = 39;
                                          } else if (!fontsLoaded) {
                                                  g.loadUpgrades();
                                                  g.countValue = 42;
                                          } else if (g.cellValues == null) {
                                                  g.openLevelData();
                                                  g.countValue = 43;
                                          } else if (!g.levelsLoaded) {
                                                  g.readLevelChunk();
                                                  // Progress grows with the level data read so far.
                                                  // For example, dataCount 100 gives 43 + 25 = 68, and
                                                  // dataCount 212 reaches 96, the value of the next
                                                  // stage.
                                                  g.countValue = 43 + g.dataCount / 4;
                                          } else if (!garageLoaded) {
                                                  g.loadGarage();
                                                  g.countValue = 96;
                                          } else if (!soundsLoaded) {
                                                  g.loadSounds();
                                                  g.countValue = 97;
                                          } else if (!setupLoaded) {
                                                  loadSetup();
                                                  g.countValue = 98;
                                          } else if (!bricksLoaded) {
                                                  g.loadBricks();
                                                  g.countValue = 99;
                                          } else if (g.recordsDirty) {
                                                  // unlockedFlags must be at least as long as
                                                  // lifetimeStats.
                                                  int k = 0;
                                                  for (; k < g.lifetimeStats.length; k++) g.unlockedFlags[k] = false;
                                                  g.unlockedFlags[1] = g.addStatProgress(1, 1L, true);
                                                  g.gameOver = g.unlockedFlags[1];
                                                  g.saveStats();
                                                  r.gc();
                                                  // Once running is true, the next frame leaves
                                                  // loading and requests state 2.
                                                  g.running = true;
                                                  g.countValue = 100;
                                                  gap = g.textWidth(3);
                                          } else {
                                                  // recordsDirty is set before the sound probe, so
                                                  // this branch runs only once, and the next frame
                                                  // takes the finalising branch above.
                                                  g.recordsDirty = true;
                                                  try {
                                                          // Class.forName throws when the platform class is
                                                          // absent. That moves the probe on to the MIDI
                                                          // manager. If both are absent, the sound commands
                                                          // are nulled so they cannot be offered.
                                                          Class.forName("com.nokia.mid.sound.Sound");
                                                          g.soundManager = (SoundManager) Class.forName("NokiaSoundManager").newInstance();
                                                  } catch (Exception ex2) {
                                                          g.soundManager = null;
                                                          try {
                                                                  Class.forName("javax.microedition.media.Manager");
                                                                  g.soundManager = (SoundManager) Class.forName("MidiSoundManager").newInstance();
                                                          } catch (Exception ex3) {
                                                                  g.soundManager = null;
                                                                  if (g.soundManager == null) {
                                                                          cmdNo = null;
                                                                          cmdSoundOn = null;
                                                                          cmdSoundOffSmall = null;
                                                                          cmdSoundOnSmall = null;
                                                                  }
                                                          }
                                                  }
                                                  g.countValue = 100;
                                          }
                                  } catch (Exception ex) {}
                          }
                          r.gc();
                          break;
                  }
                  case 1:
                          if (!fireKey && fillValue > 0) {
                                  --fillValue;
                                  break;
                          }
                          setCommand(2);break;
                  case 2:
                          resetGame();break;
                  case 3:
                          updateLevelEnd();break;
                  case 4:
                          updateBonusRound();break;
                  case 5:
                          tick();break;
                  case 8:
                          if (cancelPressed) {
                                  setCommands(cmdBack, null);
                                  offsetX = 0;offsetY = 0;
                                  setCommand(21);
                          } else if (fireKey) {
                                  // --- accumulate lifetime stats from session-local counters ---
                                  if (hasUpgradeD) lifetimeStats[14] += 1;
                                  // Session flags add one count each to their lifetime totals
                                  // before the counters are merged.
                                  if (hasUpgradeC) lifetimeStats[12] += 1;
                                  if (hasUpgradeB) lifetimeStats[13] += 1;
                                  if (allBonus) lifetimeStats[15] += 1;
                                  lifetimeStats[16] += durationValue;
                                  accumulateStats2();
                                  totalScore += durationValue;
                                  applyFlags(true, true, false);
                                  combo++;saveGameState();
                                  // After the last level (combo reaches levelCount) the game goes
                                  // to the high-score state 9 instead of the next level.
                                  if (combo > levelCount - 1) {
                                          setCommands(null, null);clearScoreTable();
                                          setCommand(9);
                                  } else {
                                          setCommand(4);
                                  }
                          }
                          // This auto-scroll step runs even on the frame in which cancel or fire
                          // changed state.
                          if (bounceTimer > 0) {
                                  --bounceTimer;
                          } else {
                                  chainTimer = chainTimer + pixelScale;
                                  // chainTimer is in 1/1024 pixel, so scrollY and cellHeight must
                                  // use the same scale. At each end the direction flips and
                                  // scrolling holds for 2 × bounceDelay frames. A pixelScale of
                                  // 512 moves half a pixel per frame.
                                  if (chainTimer > scrollY + cellHeight - (screenHeight << 10)) {
                                          chainTimer = scrollY + cellHeight - (screenHeight << 10);
                                          pixelScale = -1 * Math.abs(pixelScale);
                                          bounceTimer = bounceDelay << 1;
                                  } else if (chainTimer < 0) {
                                          chainTimer = 0;
                                          pixelScale = Math.abs(pixelScale);
                                          bounceTimer = bounceDelay << 1;
                                  }
                          }
                          updateScroll(chainTimer >> 10);break;
                  case 9:
                          checkHighScore();break;
                  case 11:
                          // The fade runs in steps of 2048 / speedDivisor. Speed 16 gives 128 per
                          // step, so 0 reaches 1024 in 8 frames. A negative value counts up to
                          // zero first and waits, so -1024 lasts as long as a full fade.
                          deltaValue = deltaValue + (1024 / speedDivisor << 1);
                          if (deltaValue > 1024) deltaValue = 1024;
                          if ((blink) || (deltaValue < 0)) {
                                  if (!blink || deltaValue < 1024 || !fireKey) break;
                                  setCommands(null, null);
                                  deltaValue = -deltaValue;
                                  blink = false;
                                  break;
                          }
                          if (isHostReady()) {
                                  setCommands(cmdPause, cmdSoundOn);
                          } else {
                                  setCommands(cmdPause, cmdNo);
                          }
                          setCommand(5);
                          blink = true;
                          deltaValue = 0;break;
                  case 16:
                          // flagE waits for confirmation of a menu request. backPressed confirms,
                          // and menuKeyPressed cancels and restores the pause commands.
                          if (flagE) {
                                  if (backPressed) {
                                          exitPause();
                                          clearScoreTable();
                                          setCommands(null, null);
                                          setCommand(2);
                                  } else if (menuKeyPressed) {
                                          flagE = false;
                                          // This list of in-game states must match the one in
                                          // enterPause. Only those states, or a pause opened from
                                          // the menu, get the two-button command set.
                                          if ((dirty) || (savedState == 5) || (savedState == 4) || (savedState == 8) || (savedState == 11) || (savedState == 21)) {
                                                  setCommands(backCommand, backCommand2);
                                          } else {
                                                  setCommands(backCommand2, null);
                                          }
                                  }
                          }
                          // backPending waits for confirmation of leaving. It exits the game when
                          // not dirty, and restarts at state 2 when dirty.
                          if (backPending) {
                                  if (backPressed) {
                                          if (!dirty) {
                                                  exitPause();
                                                  exitGame();
                                                  break;
                                          }
                                          exitPause();
                                          setCommand(2);
                                          break;
                                  }
                                  if (menuKeyPressed) {
                                          backPending = false;
                                          if ((dirty) || (savedState == 5) || (savedState == 4) || (savedState == 8) || (savedState == 11) || (savedState == 21)) {
                                                  setCommands(backCommand, backCommand2);
                                                  break;
                                          }
                                          setCommands(backCommand2, null);
                                          break;
                                  }
                                  break;
                          }
                          // Fire or exit resumes the saved state and its commands.
                          if (fireKey || exitKey) {
                                  exitPause();
                                  break;
                          }
                          if (menuSelect) {
                                  backPending = true;
                                  setCommands(cmdCancel, cmdYes);
                                  break;
                          }
                          if (!menuRequested) break;
                          flagE = true;
                          setCommands(cmdCancel, cmdYes);break;
                  case 17: {
                          levelPhase = arcSize * 10;
                          sessionCount = textWidth(45) + (gap << 1) + cellWidth2;
                          int l = (int) gameTimer.frameTime();
                          // The step is (100 × 1024 / frameTime) >> 10, which is inversely
                          // proportional to frame time. frameTime 51200 gives 2048 >> 10 = 2. A
                          // frameTime of 0 throws, and the outer catch then drops the rest of the
                          // frame.
                          if (keyDown) scrollY2 = scrollY2 + ((100 << 20) / l >> 10);
                          else if (downPressed) scrollY2 = scrollY2 - ((100 << 20) / l >> 10);
                          if (fullscreen) scrollX2 = scrollX2 + ((100 << 20) / l >> 10);
                          else if (keyLeft) scrollX2 = scrollX2 - ((100 << 20) / l >> 10);
                          // Upper bounds are applied before zero, so content smaller than the
                          // screen pins the scroll at 0.
                          scrollX2 = Math.min(sessionCount - screenWidth, scrollX2);
                          scrollY2 = Math.min(levelPhase - screenHeight, scrollY2);
                          scrollX2 = Math.max(0, scrollX2);
                          scrollY2 = Math.max(0, scrollY2);
                          if (!fireKey && !exitKey) break;
                          setCommand(3);break;
                  }
                  case 18: {
                          GameScreen g = this;
                          setCommands(cmdBack, retryCommand);
                          if (leftHeld) {
                                  --g.cursorRow;
                                  g.doneCount = 0;
                                  g.cursorRow = Math.max(0, g.cursorRow);
                          } else if (nextKey) {
                                  ++g.cursorRow;
                                  g.doneCount = 0;
                                  // Rows run 0..5, so every level array must hold at least six
                                  // entries.
                                  g.cursorRow = Math.min(5, g.cursorRow);
                          } else {
                                  // Holding a direction adds accelStep to the step each frame, so
                                  // with accelStep 1 the value moves by 1, 2, 3, and so on.
                                  // Reversing direction restarts at ±accelStep. The result is
                                  // clamped to the row's range.
                                  if (keyLeft) {
                                          if (g.doneCount <= 0) g.doneCount -= accelStep;
                                          else g.doneCount = -accelStep;
                                  } else if (fullscreen) {
                                          if (g.doneCount >= 0) g.doneCount += accelStep;
                                          else g.doneCount = accelStep;
                                  } else {
                                          g.doneCount = 0;
                                  }
                                  g.currentLevels[g.cursorRow] = g.currentLevels[g.cursorRow] + g.doneCount;
                                  g.currentLevels[g.cursorRow] = Math.min(g.maxLevels2[g.cursorRow], g.currentLevels[g.cursorRow]);
                                  g.currentLevels[g.cursorRow] = Math.max(g.minLevels[g.cursorRow], g.currentLevels[g.cursorRow]);
                          }
                          if (exitKey) {
                                  g.combo = 0;
                                  // Leaving with the exit key stores the tuning under "GARAGE".
                                  // Fire instead starts a run with combo -1 and bonusScore 999999.
                                  saveIntArray(g.currentLevels, "GARAGE");
                                  g.setCommand(2);
                          } else if (fireKey || retryRequested) {
                                  g.combo = -1;
                                  g.bonusScore = 999999;
                                  g.selectLevel(g.selectedIndex);
                                  g.setCommand(4);
                          }
                          break;
                  }
                  case 19:
                          updateMenu();break;
                  case 20:
                          updateOptions();break;
                  case 21: {
                          int l2 = (int) gameTimer.frameTime();
                          if (keyDown) offsetY = offsetY + ((100 << 20) / l2 >> 10);
                          else if (downPressed) offsetY = offsetY - ((100 << 20) / l2 >> 10);
                          if (fullscreen) offsetX = offsetX + ((100 << 20) / l2 >> 10);
                          else if (keyLeft) offsetX = offsetX - ((100 << 20) / l2 >> 10);
                          offsetX = Math.max(0, offsetX);
                          offsetY = Math.max(0, offsetY);
                          // Here the upper bound is applied last, so content smaller than the
                          // screen gives a negative offset.
                          offsetX = Math.min(blinkTimer - screenWidth, offsetX);
                          offsetY = Math.min(blinkCount - screenHeight, offsetY);
                          if (!fireKey && !exitKey) {
                                  break;
                          }
                          setCommands(cmdDetails, null);
                          setCommand(8);
                          break;
                  }
                  case 22: {
                          GameScreen g = this;
                          if (keyDown) {
                                  g.rankCount = (int) (g.rankCount + (1 << 20) / gameTimer.frameTime());
                                  // The velocity keeps its sign while the key is held and drops to
                                  // zero on release, so the list stops at once.
                                  g.rankCount = Math.max(0, g.rankCount);
                          } else if (downPressed) {
                                  g.rankCount = (int) (g.rankCount - (1 << 20) / gameTimer.frameTime());
                                  g.rankCount = Math.min(0, g.rankCount);
                          } else {
                                  g.rankCount = 0;
                          }
                          if (fullscreen) g.fastScroll = (int) (g.fastScroll + (50 << 20) / gameTimer.frameTime());
                          else if (keyLeft) g.fastScroll = (int) (g.fastScroll - (50 << 20) / gameTimer.frameTime());
                          g.fastScroll = Math.max(0, g.fastScroll);
                          // fastScroll is also 1/1024-pixel fixed point, limited to extraWidth
                          // pixels.
                          g.fastScroll = Math.min(g.extraWidth << 10, g.fastScroll);
                          g.firstItem = g.firstItem + g.rankCount;
                          g.itemSpan = (screenHeight - (g.arcSize << 2)) / g.arcSize;
                          g.firstItem = Math.max(0, g.firstItem);
                          // firstItem is in 1/1024 item. Because of precedence the limit is (99 -
                          // itemSpan) << 10. For screenHeight 320 and arcSize 16, itemSpan is (320
                          // - 64) / 16 = 16, so the limit is 83 << 10 = 84992.
                          g.firstItem = Math.min(99 - g.itemSpan << 10, g.firstItem);
                          if (!fireKey && !exitKey) {
                                  break;
                          }
                          g.setCommands(backCommand2, null);
                          g.setCommand(3);
                          break;
                  }
                  case 23: {
                          // Levels shorter than the screen are treated as screen height.
                          levelHeight = Math.max(screenHeight, levelHeight);
                          int l3 = (int) gameTimer.frameTime();
                          if (keyDown) panY = panY + ((100 << 20) / l3 >> 10);
                          else if (downPressed) panY = panY - ((100 << 20) / l3 >> 10);
                          if (fullscreen) panX = panX + ((100 << 20) / l3 >> 10);
                          else if (keyLeft) panX = panX - ((100 << 20) / l3 >> 10);
                          panX = Math.min(levelWidth - screenWidth, panX);
                          // The vertical range is one text row (arcSize) taller than the level.
                          panY = Math.min(levelHeight + arcSize - screenHeight, panY);
                          panX = Math.max(0, panX);
                          panY = Math.max(0, panY);
                          if (!exitKey && !fireKey) {
                                  break;
                          }
                          setCommands(backCommand2, null);
                          setCommand(3);
                          break;
                  }
                  case 24:
                          updateMenu2();break;
                  default:
                          break;
          }
          // An exception skips this, so input flags survive into the next frame.
          resetFlags();
          return;
        }
        catch (Exception ex) {
            return;
        }
    }

    public final void enterPause(boolean fromPauseMenu) {
        // A second pause request while already paused only re-marks the interruption, so the saved
        // state is not overwritten with 16.
        if (lastAction == 16) { interrupted = true; return; }
        if (interrupted) { return; }
        dirty = fromPauseMenu;
        savedState = lastAction;
        lastIndex  = nextState;
        interrupted = true;
        backCommand3         = leftCommand;
        savedRightCommand = rightCommand;
        flagE = false;
        backPending = false;
        if ((fromPauseMenu) || (savedState == 5) || (savedState == 4) || (savedState == 8) || (savedState == 11) || (savedState == 21)) setCommands(backCommand, backCommand2);
        else setCommands(backCommand2, null);
        lastAction = 16;
        // Held direction flags are cleared so movement does not carry on after resume.
        resetFlags(); keyDown = false; downPressed = false; keyLeft = false; fullscreen = false;
    }

    private void exitPause() {
        interrupted = false;
        lastAction = savedState;
        nextState = lastIndex;
        setCommands(backCommand3, savedRightCommand);
        dirty = false;
    }

    private void accumulateStats2() {
        // frameCount × frameNanos is computed as a long, since frameNanos is a long.
        lifetimeStats[0] += frameCount * frameNanos;
        lifetimeStats[8] += comboCount3;
        lifetimeStats[4] += missedCount;
        lifetimeStats[9] += dropCount;
        lifetimeStats[7] += actionCount;
        // This converts to 1/1024 scale per thousand units: 5000 gives 5120. The shift is done in
        // int, so distanceUnits must stay below 2097152.
        lifetimeStats[11] += (distanceUnits << 10) / 1000;
        lifetimeStats[10] += moveCount;
        // levelCount2 is counted from 1, so one level reached adds nothing.
        lifetimeStats[5] += levelCount2 - 1;
        lifetimeStats[6] += fireLevel;
    }
}
