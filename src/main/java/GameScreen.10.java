import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
	private static int[] currentValues;
	private static final int[] baseValues;
	private int[] upgradeLevels = new int[4];
	private static final int[] maxLevels;
	private static final int[] valueTable;
	private long totalScore;
	private static int borderHeight;
	private static int borderWidth;
	private static int screenWidth;
	private static int screenHeight;
	private int ballsLeft;
	private int bonusScore;
	private static int gap;
	private static GameTimer gameTimer;
	private static Command cmdBack;
	private static Command backCommand;
	private static Command cmdRetry;
	private static Command menuCommand;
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
	private boolean gameOver;
	private int combo;
	private Font font;
	private int arcSize;
	private int fontHalf;
	private int bonus;
	private int gamesCount;
	private long[] baseTimes;
	private int[] currentLevels;
	private static final int[] garageDefaults;
	private int shots;
	private boolean[] unlockedFlags;
	private static int accentColor;
	private static int highlightColor;
	private static int backgroundColor;
	private static int borderColor;
	private static int[][] upgradeRequirements;
	private int selectedUpgrade;

	private static boolean downPressed;
	private static boolean keyDown;
	private static boolean keyLeft;
	private static boolean fullscreen;
	private static boolean fireHeld;
	private static boolean leftHeld;
	private static boolean nextKey;
	private static boolean menuUp;
	private static boolean downHeld;
	private static boolean fireKey;
	private static boolean exitKey;
	private static boolean menuSelect;
	private static boolean menuRequested;
	private static boolean retryRequested;
	private static boolean cancelPressed;
	private static boolean menuKeyPressed;
	private static boolean garageRequested;
	private static boolean backPressed;
	private static boolean settingsRequested;
	private static boolean helpRequested;
	private static Image digitImage;
	private static int digitWidths[];
	private static int digitOffsets[];
	private static int digitBuffer[];
	private long[][] highScores;
	private long[] statValues;
	private long[] lifetimeStats;
	private long[] limits;
	private int[] iconIds;
	private long[] limitTimes;
	private boolean[] flags;
	private int sessionCount;
	private int scrollX;
	private int scrollY;
	private int helpPhase;
	private int aboutPhase;
	private static boolean garageLoaded;
	private static boolean setupLoaded;
	private static boolean bricksLoaded;
	private static boolean spritesLoaded;
	private static boolean fontsLoaded;
	private static boolean soundsLoaded;
	private long[][] gameState;
	private SoundManager soundManager;

	public static void setFireHeld(boolean held) {
		fireHeld = held;
	}

	/**
	 * Each direction setter also sets a second flag. downPressed, keyDown, keyLeft and fullscreen
	 * are the ones updateInfoScreen scrolls by.
	 */
	public static void setLeftHeld(boolean held) {
		leftHeld = held;
		downPressed = held;
	}

	public static void setRightHeld(boolean held) {
		nextKey = held;
		keyDown = held;
	}

	public static void setUpHeld(boolean held) {
		menuUp = held;
		keyLeft = held;
	}

	public static void setDownHeld(boolean held) {
		downHeld = held;
		fullscreen = held;
	}

	public static void setForceRedraw(boolean held) {
		fireKey = held;
	}

	/**
	 * The second flags of the direction setters (downPressed, keyDown, keyLeft, fullscreen) are
	 * not cleared here.
	 */
	private static void resetFlags() {
		fireHeld = false;
		leftHeld = false;
		nextKey = false;
		menuUp = false;
		downHeld = false;
		fireKey = false;
		exitKey = false;
		menuSelect = false;
		menuRequested = false;
		retryRequested = false;
		cancelPressed = false;
		garageRequested = false;
		menuKeyPressed = false;
		backPressed = false;
		settingsRequested = false;
		helpRequested = false;
	}

	/**
	 * Only raises flags for later handling, matching commands by identity. cmdRetry, cmdPowerUp,
	 * cmdHelp, cmdRewards, cmdTotals and unknown commands change nothing. A null command matches
	 * the first of these fields that is still null.
	 */
	public static void handleCommand(Command command) {
		if (command == cmdBack) {
			exitKey = true;
			return;
		}
		if (command == backCommand) {
			menuSelect = true;
			return;
		}
		if (command == menuCommand) {
			menuRequested = true;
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
		if (command == retryCommand) {
			retryRequested = true;
			return;
		}
		if (command == cmdDetails) {
			cancelPressed = true;
			return;
		}
		if (command == cmdRewards) {
			return;
		}
		if (command == cmdTotals) {
			return;
		}
		if (command == cmdPause) {
			garageRequested = true;
			return;
		}
		if (command == cmdCancel) {
			menuKeyPressed = true;
			return;
		}
		if (command == cmdYes) {
			backPressed = true;
			return;
		}
		// cmdNo and cmdSoundOffSmall both raise helpRequested; cmdSoundOn and cmdSoundOnSmall both
		// raise settingsRequested.
		if (command == cmdNo) {
			helpRequested = true;
			return;
		}
		if (command == cmdSoundOn) {
			settingsRequested = true;
			return;
		}
		if (command == cmdSoundOffSmall) {
			helpRequested = true;
			return;
		}
		if (command == cmdSoundOnSmall)
			settingsRequested = true;
	}

	// Pre-renders the digits 0-9 and the separator glyph side by side into one image strip
	private void buildDigitImages() {
		// Built only once; the strip keeps the glyph widths of the font set at that time.
		if (digitImage != null) {
			return;
		}
		int x = 0;
		digitWidths = new int[11];
		digitOffsets = new int[11];
		for (int digit = 0; digit < 10; digit++) {
			// Each cell is one pixel wider than its glyph, leaving a gap between adjacent
			// characters.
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
			// Anchor 0x14 is TOP | LEFT.
			graphics.drawChar((char) (digit + 0x30), 0, 0, 0x14);
			// Moving the origin to the next cell lets every glyph be drawn at (0,0), and the
			// separator lands at digitOffsets[10].
			graphics.translate(digitWidths[digit], 0);
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, digitWidths[10], height);
		graphics.setColor(0);
		drawText(graphics, 98, 0, 0, 0x14);
	}

	// value is a fixed-point number with 10 fractional bits; drawn with one decimal place
	private int drawFixedPoint(Graphics graphics, int x, int y, long value, int width, int height, boolean padZeros, boolean showZeros, boolean showDot) {
		long raw = value;
		// The whole part is the value shifted right by 10 bits; the low 10 bits become the
		// fraction.
		long whole = value >> 10;
		long fraction = value % 1024L;
		for (int k = 0; k < 1; k++) {
			fraction *= 10L;
		}
		long fractionScaled = fraction;
		// Adding half of 1024 before the shift rounds the tenths digit instead of cutting it. 2560
		// (2.5) gives 5120 + 512 >> 10 = 5, and 1434 gives 4100 + 512 >> 10 = 4, drawn as 1.4.
		long fractionRounded = fraction + 512L >> 10;
		int startX = x;
		int rowY = y;
		int afterNumber;
		int dotX = (afterNumber = startX + drawNumber(graphics, startX, rowY, whole, 14, true, false, false)) + drawText(graphics, 1, afterNumber, rowY, 0x14);
		dotX++;
		return dotX + drawNumber(graphics, dotX, rowY, fractionRounded, 1, false, true, true) - x;
	}

	// value is in milliseconds; drawn as seconds with two decimal places
	private int drawDuration(Graphics graphics, int x, int y, long value, int width, int height, boolean padZeros, boolean showZeros, boolean showDot) {
		long seconds = value / 1000L;
		long millis = value % 1000L;
		for (int k = 0; k < 2; k++) {
			millis *= 10L;
		}
		// Hundredths are truncated, not rounded. 12345 ms gives 12 and 345 * 100 / 1000 = 34,
		// drawn as 12.34. The fraction is drawn as two digits with zeros shown, so 50 ms reads
		// .05.
		long fraction = millis / 1000L;
		int startX = x;
		int rowY = y;
		int afterNumber;
		int dotX = (afterNumber = startX + drawNumber(graphics, startX, rowY, seconds, width, padZeros, false, true)) + drawText(graphics, 1, afterNumber, rowY, 0x14);
		dotX++;
		return dotX + drawNumber(graphics, dotX, rowY, fraction, 2, false, true, true) - x;
	}

	/**
	 * Returns the width drawNumber would produce for the same arguments without drawing. Both
	 * methods must follow the same steps, or the measured and drawn widths differ.
	 */
	private static int measureNumber(long value, int digits, boolean separators, boolean showZeros, boolean reserveBlank) {
		// At most 10 digits are taken, so digitBuffer needs 10 entries and any higher digits of a
		// larger value are dropped.
		int count = Math.min(digits, 10);
		for (int d = 0; d < count; d++) {
			digitBuffer[d] = (int) (value % 10L);
			value /= 10L;
		}
		int width = 0;
		int leadingZero = 1;
		int wasLeadingZero = 1;
		// The walk goes from the highest digit down to position 1. The units digit is always added
		// afterwards, so zero still yields one glyph.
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

	/**
	 * Draws value from the pre-rendered digit strip and returns the width used. digits caps how
	 * many low digits are shown, at most 10. separators puts the separator glyph every three
	 * digits, showZeros draws leading zeros, and reserveBlank leaves their space empty.
	 */
	private int drawNumber(Graphics graphics, int x, int y, long value, int digits, boolean separators, boolean showZeros, boolean reserveBlank) {
		// Negative values draw nothing and report zero width.
		if (value < 0L) {
			System.out.println(new StringBuffer("drawing num=").append(value).append(", which is less than 0").toString());
			return 0;
		}
		int count = Math.min(digits, 10);
		for (int d = 0; d < count; d++) {
			digitBuffer[d] = (int) (value % 10L);
			value /= 10L;
		}
		// The caller's clip is saved here and restored after the per-glyph clipping.
		saveClip(graphics);
		int cursorX = x;
		int leadingZero = 1;
		int wasLeadingZero = 1;
		for (int pos = count - 1; pos > 0; pos--) {
			if (digitBuffer[pos] != 0) {
				leadingZero = 0;
			}
			if (showZeros || leadingZero == 0) {
				// A separator goes before positions 2, 5 and 8, but only once a nonzero digit has
				// been passed at a higher position. So 1234567 draws as 1,234,567 and 234567 gets
				// no leading separator. For this reason wasLeadingZero is updated only after the
				// check.
				if ((leadingZero == 0 || showZeros) &&
						(wasLeadingZero == 0 || showZeros) &&
						separators && pos % 3 == 2 && pos < count - 1) {
					// Each glyph is cut from the strip by clipping to its cell and shifting the
					// strip left by that cell's offset. The clip height is arcSize.
					graphics.setClip(cursorX, y, digitWidths[10], arcSize);
					graphics.drawImage(digitImage, cursorX - digitOffsets[10], y, 0x14);
					cursorX += digitWidths[10];
				}
				if (showZeros || leadingZero == 0) {
					graphics.setClip(cursorX, y, digitWidths[digitBuffer[pos]], arcSize);
					graphics.drawImage(digitImage, cursorX - digitOffsets[digitBuffer[pos]], y, 0x14);
					cursorX += digitWidths[digitBuffer[pos]];
				}
			}
			// With reserveBlank, each suppressed leading zero still advances by the width of the
			// '0' glyph, so the number keeps a fixed total width.
			if (leadingZero != 0 && reserveBlank && !showZeros) {
				cursorX += digitWidths[digitBuffer[pos]];
			}
			if (digitBuffer[pos] != 0) {
				wasLeadingZero = 0;
			}
		}
		graphics.setClip(cursorX, y, digitWidths[digitBuffer[0]], arcSize);
		graphics.drawImage(digitImage, cursorX - digitOffsets[digitBuffer[0]], y, 0x14);
		int endX = cursorX + digitWidths[digitBuffer[0]];
		restoreClip(graphics);
		return endX - x;
	}

	/**
	 * flags, statValues and lifetimeStats all take their length from limitTimes, which must be set
	 * first.
	 */
	private void initStats() {
		flags = new boolean[limitTimes.length];
		statValues = new long[flags.length];
		lifetimeStats = new long[statValues.length];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
			statValues[i] = 0L;
			lifetimeStats[i] = 0L;
		}
	}

	/**
	 * Adds amount to stat index and returns true only on the call that first reaches
	 * limits[index]. That call also grants limitTimes[index] levels to upgrade iconIds[index],
	 * capped at maxLevels, and saves the upgrade levels. Later calls keep adding but grant
	 * nothing, because flags[index] stays set.
	 */
	private boolean addStatProgress(int index, long amount, boolean quiet) {
		boolean wasFlagged = flags[index];
		boolean completed = false;
		statValues[index] += amount;
		if (limits[index] <= statValues[index]) {
			completed = true;
			flags[index] = true;
			if (!wasFlagged) {
				int[] levels = this.upgradeLevels;
				int kind = iconIds[index];
				levels[kind] = (int) (levels[kind] + limitTimes[index]);
				this.upgradeLevels[iconIds[index]] = Math.min(this.upgradeLevels[iconIds[index]], maxLevels[iconIds[index]]);
				scaleRequirements(iconIds[index]);
				// currentValues is recomputed as base plus the new level; only the upgrade levels
				// are written to the store here.
				currentValues[iconIds[index]] = baseValues[iconIds[index]] + this.upgradeLevels[iconIds[index]];
				saveUpgrades();
			}
		}
		if (!wasFlagged && completed) {
			return true;
		}
		return false;
	}

	/**
	 * Each panel is drawn as a borderColor shadow offset by (borderWidth, borderHeight), with the
	 * white panel drawn over it. The scroll translation is not undone in this method.
	 */
	private void drawUpgradeMenu(Graphics graphics) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.translate(-scrollX, -scrollY);
		int width = textWidth(45) + (gap << 1);
		int height = arcSize << 2;
		int fontHalf = this.fontHalf;
		int borderWidth = GameScreen.borderWidth;
		graphics.setColor(borderColor);
		// The local borderWidth has the same value as the static one, so this x is twice
		// borderWidth, one borderWidth right of the panel.
		graphics.fillRoundRect(borderWidth + GameScreen.borderWidth, fontHalf + borderHeight, width, height, 6, 6);
		graphics.setColor(0xffffff);
		graphics.fillRoundRect(borderWidth, fontHalf, width, height, 6, 6);
		int firstRowY = fontHalf + this.fontHalf;
		int textX = borderWidth + gap;
		graphics.setColor(0);
		drawText(graphics, 17, textX, firstRowY, 0x14);
		int secondRowY = firstRowY + arcSize;
		drawText(graphics, 43, textX, secondRowY, 0x14);
		int thirdRowY = secondRowY + arcSize;
		drawText(graphics, 70, textX, thirdRowY, 0x14);
		int panelY = thirdRowY + arcSize + this.fontHalf + arcSize;
		int panelHeight = arcSize * 5;
		int panelX = GameScreen.borderWidth;
		graphics.setColor(borderColor);
		graphics.fillRoundRect(panelX + GameScreen.borderWidth, panelY + borderHeight, width, panelHeight, 6, 6);
		graphics.setColor(0xffffff);
		graphics.fillRoundRect(panelX, panelY, width, panelHeight, 6, 6);
		int panelRowY = panelY + this.fontHalf;
		int panelTextX = panelX + gap;
		graphics.setColor(0);
		drawText(graphics, 44, panelTextX, panelRowY, 0x14);
		int row2 = panelRowY + arcSize;
		drawText(graphics, 45, panelTextX, row2, 0x14);
		int row3 = row2 + arcSize;
		drawText(graphics, 46, panelTextX, row3, 0x14);
		int row4 = row3 + arcSize;
		graphics.setColor(accentColor);
		// Text 11 is drawn twice, one pixel apart in two colours, giving a shadowed look.
		drawText(graphics, 11, panelTextX, row4, 0x14);
		graphics.setColor(highlightColor);
		drawText(graphics, 11, panelTextX + 1, row4 + 1, 0x14);
	}

	/**
	 * Scrolls the info screen by the direction flags. It leaves the screen on fire, or when
	 * nothing is unlocked.
	 */
	private void updateInfoScreen() {
		boolean anyUnlocked = false;
		int unlockedCount = 0;
		for (int index = 0; index < unlockedFlags.length; index++) {
			anyUnlocked = anyUnlocked || unlockedFlags[index];
			if (unlockedFlags[index])
				unlockedCount++;
		}
		// frameTime must not be 0, because every scroll step divides by it.
		int frameTime = (int) gameTimer.getFrameTime();
		// Scroll speed of 100 pixels per second, in 10-bit fixed point
		if (keyDown) {
			int aboutPhase = this.aboutPhase;
			int hundred = 100;
			int step;
			// The step is (100 << 20) / frameTime, and shifting it right by 10 gives the amount
			// for this frame. For example, a frameTime of 1024 gives 100.
			this.aboutPhase = aboutPhase + ((step = (hundred << 20) / frameTime) >> 10);
		} else if (downPressed) {
			int aboutPhase = this.aboutPhase;
			int hundred = 100;
			int step;
			this.aboutPhase = aboutPhase - ((step = (hundred << 20) / frameTime) >> 10);
		}
		if (fullscreen) {
			int helpPhase = this.helpPhase;
			int hundred = 100;
			int step;
			this.helpPhase = helpPhase + ((step = (hundred << 20) / frameTime) >> 10);
		} else if (keyLeft) {
			int helpPhase = this.helpPhase;
			int hundred = 100;
			int step;
			this.helpPhase = helpPhase - ((step = (hundred << 20) / frameTime) >> 10);
		}
		int maxHelp = borderWidth + gap * 3 + textWidth(78);
		int maxAbout = arcSize * (unlockedCount + 3);
		// Each phase is capped at its upper bound first and then raised to 0, so a negative bound
		// still leaves 0. With 2 unlocked entries and arcSize 12, aboutPhase stays within 0..60.
		this.helpPhase = Math.min(maxHelp, this.helpPhase);
		this.aboutPhase = Math.min(maxAbout, this.aboutPhase);
		this.helpPhase = Math.max(0, this.helpPhase);
		this.aboutPhase = Math.max(0, this.aboutPhase);
		if (!anyUnlocked || fireKey) {
			// After game over, the scroll is reset and command 2 is set without checking upgrades.
			if (gameOver) {
				this.helpPhase = 0;
				this.aboutPhase = 0;
				setCommand(2);
				return;
			}
			this.helpPhase = 0;
			this.aboutPhase = 0;
			int zeroA = 0;
			int zeroB = 0;
			int found = 0;
			// Picks the last upgrade below its maximum whose every requirement is met by the
			// matching baseTimes entry; the loop does not stop at the first match.
			// upgradeRequirements rows must not be longer than baseTimes.
			for (int level = 0; level < upgradeLevels.length; level++) {
				if (upgradeLevels[level] < maxLevels[level]) {
					boolean allMet = true;
					for (int req = 0; req < upgradeRequirements[level].length; req++) {
						allMet = allMet && upgradeRequirements[level][req] <= baseTimes[req];
					}
					if (allMet) {
						found = 1;
						selectedUpgrade = level;
					}
				}
			}
			if (found != 0) {
				resetGame();
				setSoftKeys(cmdBack, null);
				setCommand(19);
				return;
			}
			setSoftKeys(cmdBack, null);
			setCommand(22);
			return;
		}
	}

	/**
	 * Writes values as 4-byte big-endian ints into record 1 of store name, creating the store if
	 * needed. Any failure deletes the whole store, so the next load falls back to defaults.
	 */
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
				// The first record added to a new store gets ID 1, which is the ID every load
				// reads.
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(1, bytes, 0, bytes.length);
				}
			} catch (Exception e) {
				// The store is closed before rethrowing, because deleteRecordStore in the outer
				// handler fails on a store that is still open.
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

	/**
	 * Reads longs row by row in the shape grid already has. The record must come from saveLongGrid
	 * with the same row lengths.
	 */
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
		for (int row = 0; row < rows; row++) {
			int cols = grid[row].length;
			for (int col = 0; col < cols; col++) {
				grid[row][col] = dataIn.readLong();
			}
		}
		try {
			dataIn.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * Fills values in order from record 1. A missing record or a record that is too short throws
	 * to the caller, which applies defaults. Extra bytes are ignored.
	 */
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
		for (int i = 0; i < values.length; i++) {
			values[i] = dataIn.readInt();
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
	 * long as currentLevels.
	 */
	private void loadGarage() {
		try {
			loadIntArray(currentLevels, "GARAGE");
		} catch (Exception e) {
			for (int i = 0; i < currentLevels.length; i++) {
				currentLevels[i] = garageDefaults[i];
			}
		}
		garageLoaded = true;
	}

	private static void saveSetup() {
		saveIntArray(currentValues, "SETUP");
	}

	private static void loadSetup() {
		try {
			loadIntArray(currentValues, "SETUP");
		} catch (Exception e) {
			for (int i = 0; i < currentValues.length; i++) {
				currentValues[i] = baseValues[i];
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
		// Levels are capped at maxLevels and requirements rescaled, whether the levels were loaded
		// or defaulted.
		for (int i = 0; i < upgradeLevels.length; i++) {
			upgradeLevels[i] = Math.min(upgradeLevels[i], maxLevels[i]);
			scaleRequirements(i);
		}
		soundsLoaded = true;
	}

	private void saveBricks() {
		saveLongArray(baseTimes, "BRICKS", baseTimes.length);
	}

	private void loadBricks() {
		try {
			loadLongArray(baseTimes, "BRICKS");
		} catch (Exception e) {
			for (int i = 0; i < baseTimes.length; i++) {
				baseTimes[i] = 0L;
			}
		}
		bricksLoaded = true;
	}

	/**
	 * Follows the same record and failure rules as saveIntArray, writing longs row by row.
	 */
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
			// Only the first two columns are reset, so every row must have at least two.
			for (int i = 0; i < highScores.length; i++) {
				highScores[i][0] = 0L;
				highScores[i][1] = 0L;
			}
		}
		fontsLoaded = true;
	}

	private void saveStats() {
		saveLongArray(statValues, "STATS", statValues.length);
	}

	private void loadStats() {
		try {
			loadLongArray(statValues, "STATS");
			for (int i = 0; i < statValues.length; i++) {
				// Negative stored totals are treated as zero.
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
			// completed reward again. flags and limits must be at least as long as statValues.
			flags[i] = statValues[i] >= limits[i];
		}
		spritesLoaded = true;
	}

	private void loadGameState() {
		// Rows 0-6 hold one value each, and row 7 holds one value per lifetime stat, so
		// lifetimeStats must be allocated first. If lifetimeStats grows, an older, shorter record
		// fails to load.
		gameState = new long[8][];
		gameState[0] = new long[1];
		gameState[1] = new long[1];
		gameState[2] = new long[1];
		gameState[3] = new long[1];
		gameState[4] = new long[1];
		gameState[5] = new long[1];
		gameState[6] = new long[1];
		gameState[7] = new long[lifetimeStats.length];
		for (int i = 0; i < gameState.length; i++) {
			for (int i1 = 0; i1 < gameState[i].length; i1++) {
				gameState[i][i1] = 0L;
			}
		}
		// -1 in gameState[0][0] remains only when no saved state was read.
		gameState[0][0] = -1L;
		try {
			loadLongGrid(gameState, "INGAME");
			return;
		} catch (Exception e) {
			// A partial read may already have overwritten some entries, so everything is reset
			// again.
			for (int i = 0; i < gameState.length; i++) {
				for (int i1 = 0; i1 < gameState[i].length; i1++) {
					gameState[i][i1] = 0L;
				}
			}
			gameState[0][0] = -1L;
			return;
		}
	}

	private void saveGameState() {
		// Rows are fixed by index, not by write order: row 1 holds bonusScore and row 2 holds
		// combo.
		gameState[0][0] = totalScore;
		gameState[2][0] = combo;
		gameState[1][0] = bonusScore;
		gameState[3][0] = ballsLeft;
		gameState[4][0] = shots;
		gameState[5][0] = bonus;
		gameState[6][0] = gamesCount;
		for (int i = 0; i < lifetimeStats.length; i++) {
			gameState[7][i] = lifetimeStats[i];
		}
		saveLongGrid(gameState, "INGAME");
	}

	private boolean isHostReady() {
		// Without a sound manager, the host is reported as not ready.
		if (soundManager == null) {
			return false;
		}
		return soundManager.isReady();
	}

	/**
	 * Follows the same rules as loadIntArray, reading 8-byte longs.
	 */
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
		for (int i = 0; i < length; i++) {
			values[i] = dataIn.readLong();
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
			// A negative count writes the whole array.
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
