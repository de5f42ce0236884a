import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	private static int layerCount;
	private static int tileStamp;
	private static final int[] barWidth;
	private static final int[] brightColors;
	private static final int[] mediumColors;
	private static final int[] basicColors;
	private static final int[] darkColors;
	private static final int[] palette4;
	private static int stepInterval;
	private static int frameCount;
	private static int barHeight;
	private static int cellHeight;
	private static int borderWidth;
	private static int borderHeight;
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private static int centerY;
	private static int[] auxTable;
	private static String statusText;
	private static int boardWidth;
	private int markerWidth;
	private int markerHeight;
	private int[][] cellKind;
	private int[][] cellColors;
	private boolean[][] cellVisible;
	private int[][] cellIndex;
	private Graphics[] layerGraphics;
	private Image markerImage;
	private int[] baseX;
	private int[] baseY2;
	private static int separatorGap;
	private int frameIndex;
	private int countValue;
	private int levelCount;
	private int[] activeCol;
	private int[] activeRow;
	private int[] activeDelay;
	private int[] activeTimer;
	private int activeCount;
	private static int layerOffsetX;
	private int layerHeight;
	private Font font;
	private int markerMargin;
	private int[] bevelInsets;
	private int[] bevelSteps;
	private int lineHeight;
	private boolean markerSecondFrame;
	private boolean markerHighlighted;
	private static int charCount;
	private static int accentColor;
	private static int colorB;
	private static int backgroundColor;
	private static int borderColor;
	private Image[] tileImages;
	private int[] tileIndexMap;
	private int savedClipX;
	private int savedClipY;
	private int savedClipWidth;
	private int savedClipHeight;
	private Image[] backgroundImages;

// Строка из трёх чисел с подписями; возвращает её ширину (0, если строка вне экрана)
	private int drawStatsLine(Graphics graphics, int x, int y, long first, long second, long third, int labelId,
			boolean firstPadded, boolean secondPadded, boolean thirdPadded, boolean extraFlag, int digits,
			int scrollY) {
		// Returns 0 without drawing when the row is fully above or below the visible area after
		// scrolling.
		if (y + lineHeight - scrollY < 0) {
			return 0;
		}
		if (y - scrollY > screenHeight) {
			return 0;
		}
		int rowY = y;
		// At least six digits are used; the padded variants take two fewer.
		int maxDigits = Math.max(digits, 6);
		int paddedDigits = maxDigits - 2;
		int posX;
		if (firstPadded) {
			posX = 2 + drawNumberPadded(graphics, 2, rowY, first, paddedDigits, 2, false, false, true);
		} else {
			posX = 2 + drawNumber(graphics, 2, rowY, first, maxDigits, false, false, true);
		}
		posX += 2;
		posX += drawText(graphics, 2, posX, rowY, 20);
		posX += 2;
		if (secondPadded) {
			posX += drawNumberPadded(graphics, posX, rowY, second, paddedDigits, 2, false, false, true);
		} else {
			posX += drawNumber(graphics, posX, rowY, second, maxDigits, false, false, true);
		}
		posX += separatorGap;
		posX += drawText(graphics, 37, posX, rowY, 20) + separatorGap;
		if (thirdPadded) {
			posX += drawNumberPadded(graphics, posX, rowY, third, paddedDigits, 2, false, false, true);
		} else {
			posX += drawNumber(graphics, posX, rowY, third, maxDigits, false, false, true);
		}
		posX += separatorGap << 1;
		// Gives the width of the row from its start at x=2, counting both labels and the widened
		// final gap.
		return posX + drawText(graphics, labelId, posX, rowY, 20) - 2;
	}

	private int textWidth(int id) {
		// charCount is read right after loadString, so the two calls must stay next to each other.
		char[] chars = loadString(id);
		return font.charsWidth(chars, 0, charCount);
	}

	private int drawText(Graphics graphics, int id, int x, int y, int anchor) {
		char[] chars = loadString(id);
		graphics.drawChars(chars, 0, charCount, x, y, anchor);
		return font.charsWidth(chars, 0, charCount);
	}

	private int getLastIndex() {
		return levelCount - 1;
	}

// Методы работы с изображениями.
	private void initCells() {
		int i;
		for (i = 0; i < layerCount; i++) {
			resetGraphicsState(layerGraphics[i]);
			layerGraphics[i].setColor(backgroundColor);
			layerGraphics[i].fillRect(0, 0, boardWidth, layerHeight);

			// After this shift every layer is drawn in board coordinates; layer i shows the rows
			// from i*layerHeight onward.
			layerGraphics[i].translate(layerOffsetX, -i * layerHeight);
		}

//		Все клетки поля 15x30 ставятся в очередь на перерисовку
		activeCount = 0;
		// Queues every cell of the 15x30 board with delay 1, so the updateCells call below draws
		// all of them once.
		for (i = 0; i < 15; i++) {
			for (int j = 0; j < 30; j++) {
				activeCol[activeCount] = i;
				activeRow[activeCount] = j;
				activeDelay[activeCount] = 1;
				// cellIndex is indexed [row][column], the reverse of the loop order here.
				cellIndex[j][i] = activeCount;
				activeCount++;
			}
		}

		updateCells(true);
	}

//	Обновление таймеров активных клеток и их перерисовка в слоях
	private void updateCells(boolean all) {
		// With mask 64 a type 6 cell redraws only on frames where (row*15+col)%64 matches
		// frameIndex%64, spreading the cost over 64 frames; mask 1 redraws every cell.
		int mask = all ? 1 : 64;

		int restn = frameIndex % mask;

		// Walks the active list from the end because removal swaps the last entry into the current
		// slot; that entry was already visited, so nothing is skipped or updated twice in one
		// pass.
		for (int index = activeCount - 1; index >= 0; index--) {
			int drawy = activeCol[index];
			int drawx = activeRow[index];
			int state = cellKind[drawx][drawy];

			boolean remove = false;

			int delay = activeDelay[index];
			delay--;
			activeDelay[index] = delay;

			int animState = activeTimer[index] - 1;
			// Redraws when the timer has just run out or the countdown crosses a step; frame =
			// delay/stepInterval picks the column of the five-column tile sheet.
			if (animState == 0 || delay % stepInterval == 0) {
//				Клетки типа 6 перерисовываются по частям: за кадр только одна доля из mask
				if (state == 6 && (((drawx * 15) + drawy) % mask) != restn) {
				} else {
					int frame = delay / stepInterval;
					// Layers are horizontal strips of layerHeight rows, so a cell near a boundary
					// is drawn into every strip it touches. Example: layerHeight 40, baseY2 70,
					// cellHeight 10, borderWidth 2 gives start 1 and end (70+10+2+1)/40 = 2.
					int start = Math.max(baseY2[drawx] / layerHeight, 0);
					int end = Math.min((baseY2[drawx] + cellHeight + borderWidth + 1) / layerHeight, layerCount - 1);
					int behavior = cellKind[drawx][drawy];
					int imageIndex = cellColors[drawx][drawy];
					boolean visible = cellVisible[drawx][drawy];

					// Levels above the bevel table reuse its last entry, the same clamp drawTile
					// applies.
					if (imageIndex >= bevelSteps.length)
						imageIndex = bevelSteps.length - 1;

					if (behavior == -1) {
					} else {
						int x2 = baseX[drawy] + barHeight;
						int y2 = baseY2[drawx] + cellHeight;
						int w2 = 0, h2 = 0;
						// Borders get one extra pixel when they are less than half the cell size,
						// so neighbouring cells' borders meet without a gap.
						if (borderHeight << 1 < barHeight)
							w2 = 1;
						if (borderWidth << 1 < cellHeight)
							h2 = 1;

						for (int k = start; k <= end; k++) {
							Graphics g = layerGraphics[k];
							switch (behavior) {
							case 0:
								saveClip(g);
								g.setClip(baseX[drawy], baseY2[drawx], 1, 1);
								g.drawImage(backgroundImages[0], baseX[drawy], baseY2[drawx], 20);
								restoreClip(g);
								g.setColor(backgroundColor);
								g.fillRect(baseX[drawy], baseY2[drawx], barHeight, cellHeight);
								g.setColor(borderColor);

								if (drawy > 0 && drawx > 0
										&& cellKind[drawx - 1][drawy - 1] > 0 && cellVisible[drawx - 1][drawy - 1]) {
									g.fillRect(baseX[drawy], baseY2[drawx], borderHeight + w2, borderWidth + h2);
								}
								if (drawx > 0 && cellKind[drawx - 1][drawy] > 0
										&& cellVisible[drawx - 1][drawy]) {
									g.fillRect(x2 - borderHeight, baseY2[drawx], borderHeight, borderWidth + h2);
								}
								if (drawy > 0 && cellKind[drawx][drawy - 1] > 0
										&& cellVisible[drawx][drawy - 1]) {
									g.fillRect(baseX[drawy], y2 - borderWidth, borderHeight + w2, borderWidth);
								}
								break;
							case -2:
								saveClip(g);
								g.setClip(baseX[drawy], baseY2[drawx], 1, 1);
								g.drawImage(backgroundImages[0], baseX[drawy], baseY2[drawx], 20);
								restoreClip(g);
								g.setColor(0x00ffffff);
								g.fillRect(baseX[drawy], baseY2[drawx], barHeight, cellHeight);
								g.setColor(backgroundColor);

								if (drawy < 14
										&& (cellKind[drawx][drawy + 1] <= 0 || !cellVisible[drawx][drawy + 1])) {
									g.fillRect(x2, y2 - borderWidth, borderHeight + w2, borderWidth);
								}

								if (drawy < 14 && drawx < 29
										&& (cellKind[drawx + 1][drawy + 1] <= 0 || !cellVisible[drawx + 1][drawy + 1])) {
									g.fillRect(x2, y2, borderHeight + w2, borderWidth + h2);
								}

								if (drawx < 29
										&& (cellKind[drawx + 1][drawy] <= 0 || !cellVisible[drawx + 1][drawy])) {
									g.fillRect(x2 - borderHeight, y2, borderHeight, borderWidth + h2);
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
										g.setClip(baseX[drawy], baseY2[drawx], barHeight, cellHeight);
										// Type 5 sheets hold one row only, so its row is always 0.
										int row = tileIndexMap[imageIndex];
										if (behavior == 5) {
											row = 0;
										}
										g.drawImage(tileImages[behavior], baseX[drawy] - frame * barHeight,
												baseY2[drawx] - row * cellHeight, 20);
										restoreClip(g);
									} else {
										saveClip(g);
										g.setClip(baseX[drawy], baseY2[drawx], 1, 1);
										g.drawImage(backgroundImages[0], baseX[drawy], baseY2[drawx], 20);
										restoreClip(g);
										g.setColor(accentColor);
										g.fillRect(baseX[drawy], baseY2[drawx], barHeight, cellHeight);
										g.setColor(0x00000000);
										g.drawLine(baseX[drawy], y2 - 1, x2 - 1, y2 - 1);
										g.drawLine(x2 - 1, baseY2[drawx], x2 - 1, y2 - 1);
									}

									if (drawy < 14 && drawx < 29) {
										g.setColor(borderColor);
										if (drawy < 14
												&& (cellKind[drawx][drawy + 1] <= 0 || !cellVisible[drawx][drawy + 1])) {
											g.fillRect(x2, y2 - borderWidth, borderHeight + w2, borderWidth);
										}
										if (drawy < 14 && drawx < 29 && (cellKind[drawx + 1][drawy + 1] <= 0
												|| !cellVisible[drawx + 1][drawy + 1])) {
											g.fillRect(x2, y2, borderHeight + w2, borderWidth + h2);
										}
										if (drawx < 29
												&& (cellKind[drawx + 1][drawy] <= 0 || !cellVisible[drawx + 1][drawy])) {
											g.fillRect(x2 - borderHeight, y2, borderHeight, borderWidth + h2);
										}
									}
									break;
								}
								saveClip(g);
								g.setClip(baseX[drawy], baseY2[drawx], 1, 1);
								g.drawImage(backgroundImages[0], baseX[drawy], baseY2[drawx], 20);
								g.setColor(backgroundColor);
								g.fillRect(baseX[drawy], baseY2[drawx], 1, 1);
								restoreClip(g);
								// Cells that are not visible get their borders redrawn only on
								// frame 0, not on every step.
								if (frame == 0) {
									g.setColor(borderColor);
									if (drawy < 14 && drawx < 29) {
										if (drawy > 0 && drawx > 0 && cellKind[drawx - 1][drawy - 1] > 0
												&& cellVisible[drawx - 1][drawy - 1]) {
											g.fillRect(baseX[drawy], baseY2[drawx], borderHeight + w2,
													borderWidth + h2);
										}
										if (drawx > 0 && cellKind[drawx - 1][drawy] > 0
												&& cellVisible[drawx - 1][drawy]) {
											g.fillRect(x2 - borderHeight, baseY2[drawx], borderHeight, borderWidth + h2);
										}
										if (drawy > 0 && cellKind[drawx][drawy - 1] > 0
												&& cellVisible[drawx][drawy - 1]) {
											g.fillRect(baseX[drawy], y2 - borderWidth, borderHeight + w2, borderWidth);
										}
									}
									g.setColor(backgroundColor);
									if (drawy < 14
											&& (cellKind[drawx][drawy + 1] <= 0 || !cellVisible[drawx][drawy + 1])) {
										g.fillRect(x2, y2 - borderWidth, borderHeight + w2, borderWidth);
									}
									if (drawy < 14 && drawx < 29 && (cellKind[drawx + 1][drawy + 1] <= 0
											|| !cellVisible[drawx + 1][drawy + 1])) {
										g.fillRect(x2, y2, borderHeight + w2, borderWidth + h2);
									}
									if (drawx < 29
											&& (cellKind[drawx + 1][drawy] <= 0 || !cellVisible[drawx + 1][drawy])) {
										g.fillRect(x2 - borderHeight, y2, borderHeight, borderWidth + h2);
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
					cellColors[drawx][drawy] = 0;
					cellKind[drawx][drawy] = -1;
					int n1 = cellIndex[drawx][drawy];
					if (n1 >= 0) {
						int n2 = activeCount - 1;
						if (n2 >= 0) {
							int cx = activeRow[n2];
							int cy = activeCol[n2];
							// Must run before clearing this cell's index: when the removed entry
							// is itself the last one, the next line overwrites this with -1, which
							// is correct.
							cellIndex[cx][cy] = n1;
							activeDelay[n1] = activeDelay[activeCount - 1];
							activeTimer[n1] = activeTimer[activeCount - 1];
							activeCol[n1] = activeCol[activeCount - 1];
							activeRow[n1] = activeRow[activeCount - 1];
						}
						cellIndex[drawx][drawy] = -1;
						activeCount--;
					}
					remove = true;
				} else if (state == -2) {
					cellKind[drawx][drawy] = 0;
					delay = 1;
				} else if (state == 8 && animState == 0 && cellColors[drawx][drawy] < barWidth[8]) {
					cellColors[drawx][drawy]++;
					delay = frameCount + 1;
					animState = -1;
					if (cellColors[drawx][drawy] < barWidth[8]) {
						animState = tileStamp;
					}
				}
			}
			if (!remove) {
				// Clamps the countdown at -1 so a long-lived entry cannot keep decrementing toward
				// overflow.
				delay = Math.max(delay, -1);
				activeTimer[index] = animState;
				activeDelay[index] = delay;
				// Type 6 cells never leave the active list: their countdown is held at 1.
				if (state == 6) {
					delay = 1;
					activeDelay[index] = 1;
				}
				// An entry leaves the list only once both its countdown and its timer are
				// finished.
				if (delay <= 0 && animState <= 0) {
					int n2 = activeCount - 1;
					int cx = activeRow[n2];
					int cy = activeCol[n2];
					// Same swap-with-last removal as above; when index is already the last entry
					// it swaps with itself and the -1 written next is kept.
					cellIndex[cx][cy] = index;
					cellIndex[drawx][drawy] = -1;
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
	 * Type 7 is always pure red (0xFF0000). Type 6 uses accentColor for variants up to 2 and
	 * colorB above that. An index outside a palette array returns -1 instead of throwing.
	 */
	private static int tileColor(int type, int variant) {
		try {
			int color = 0;
			if (type == 6) {
				if (variant <= 2) {
					color = accentColor;
				} else {
					color = colorB;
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
					color = palette4[type];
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
		int tx, hs, wd, trs;
		Graphics dbg;
		tileIndexMap = new int[257];
		int lasth = 0;
		int cnt = -1;
		hs = 0;
//		Номер строки в листе плиток для каждого уровня: новая строка при смене высоты фаски
		for (tx = 0; tx < tileIndexMap.length; tx++) {
			lasth = hs;
			hs = (tx < bevelSteps.length)
					? bevelSteps[tx]
					: bevelSteps[bevelSteps.length - 1];
			if (tx == 0)
				hs = -1;
			else if (hs != lasth)
				cnt++;
			tileIndexMap[tx] = cnt;
		}
		for (wd = 1; wd < tileImages.length; wd++) {
			int top = barWidth[wd];
			// The sheet needs as many rows as there are distinct bevel heights up to this type's
			// top level.
			int reps = tileIndexMap[top] + 1;
			int tw = barHeight * 5, th = cellHeight * reps;
			if (wd == 5)
				th = cellHeight;
			tileImages[wd] = Image.createImage(tw, th);
			dbg = tileImages[wd].getGraphics();
			int lst = -1;
			for (trs = 1; trs <= top; trs++) {
				// Type 5 has a single row, so the loop jumps straight to the top level and draws
				// it once.
				if (wd == 5)
					trs = top;
				lasth = lst;
				lst = tileIndexMap[trs];
				// Only the first level that maps to a row draws it; the levels after it share that
				// row.
				if (lst != lasth) {
					int y = wd == 5 ? 0 : lst * cellHeight;
					for (tx = 0; tx < 5; tx++)
						drawTile(dbg, tx * barHeight, y, wd, trs, false, tx);
				}
			}
		}
		rt.gc();
	}

	private void drawTile(Graphics g, int x, int y, int key, int level,
			boolean selected, int variant) {
		int i, ty, hs, wd;
		if (level >= bevelSteps.length)
			level = bevelSteps.length - 1;
		int rx = x + barHeight, by = y + cellHeight;
		int w2 = 0, h2 = 0;
		if (borderHeight << 1 < barHeight)
			w2 = 1;
		if (borderWidth << 1 < cellHeight)
			h2 = 1;
		switch (key) {
		case 7:
			g.setColor(16777215);
			g.fillRect(x, y, barHeight, cellHeight);
			// The stripes repeat every 5 pixels and shift by one row per variant, which makes them
			// appear to move across the frames.
			i = 5 - variant;
			g.setColor(0);
			for (ty = y + i - 2; ty < by; ty += 5)
				if (ty > y)
					g.drawLine(x, ty, rx - 1, ty);
			g.setColor(0);
			g.drawLine(x, by - 1, rx - 1, by - 1);
			g.drawLine(rx - 1, y, rx - 1, by - 1);
			if (selected) {
				g.setColor(borderColor);
				g.fillRect(rx, by - borderWidth, borderHeight + w2, borderWidth);
				g.fillRect(rx, by, borderHeight + w2, borderWidth + h2);
				g.fillRect(rx - borderHeight, by, borderHeight,
						borderWidth + h2);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			int topColor = tileColor(key, 1);
			int fillColor = tileColor(key, 0);
			int bottomColor = tileColor(key, 3);
			int sideColor = tileColor(key, 4);
			int centerColor = tileColor(key, 2);

			// Variants 1 to 5 whiten different parts of the tile; they become the five animation
			// columns of the sheet.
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
			g.fillRect(x, y, barHeight, cellHeight);
			g.setColor(sideColor);
			g.fillRect(rx - borderHeight, y, borderHeight, cellHeight);
			hs = bevelSteps[level];
			// The bottom bevel lines start one row above the bottom edge, leaving that row for the
			// black line drawn below.
			int yb = by - 1;
			for (ty = 0; ty < hs; ty++) {
				wd = bevelInsets[ty];
				g.setColor(topColor);
				g.drawLine(x + wd, y + ty, rx - wd - 1, y + ty);
				g.setColor(bottomColor);
				g.drawLine(x + wd, yb - (ty + 1), rx - wd - 1, yb - (ty + 1));
			}
			if (hs > 0) {
				wd = bevelInsets[hs - 1];
				g.setColor(centerColor);
				g.fillRect(x + wd, y + wd, barHeight - (wd << 1) - 1,
						cellHeight - (hs << 1) - 1);
			} else {
				g.setColor(centerColor);
				g.fillRect(x, y, barHeight, cellHeight);
			}
			g.setColor(0x00000000);
			g.drawLine(x, by - 1, rx - 1, by - 1);
			g.drawLine(rx - 1, y, rx - 1, by - 1);
			if (selected) {
				g.setColor(borderColor);
				g.fillRect(rx, by - borderWidth, borderHeight + w2, borderWidth);
				g.fillRect(rx, by, borderHeight + w2, borderWidth + h2);
				g.fillRect(rx - borderHeight, by, borderHeight,
						borderWidth + h2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * There is only one saved clip, so calls cannot nest: each saveClip must be followed by its
	 * restoreClip before the next saveClip.
	 */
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
	private void drawOverlay(Graphics graphics) {
		graphics.setColor(0x00ffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (statusText != null) {
			int num = 0;
			int x = centerX;
			int h = font.getHeight();
			int y = centerY - (h * 5) / 2;
			graphics.setColor(0x000000ff);
			// Anchor 0x11 is HCENTER|TOP; the count line below uses 0x14, LEFT|TOP, after centring
			// by its measured width.
			graphics.drawChars(loadString(9), 0, charCount, x, y, 0x11);
			y += h;
			graphics.setColor(0x0000bb00);
			graphics.drawChars(loadString(8), 0, charCount, x, y, 0x11);
			y += h;
			graphics.drawChars(loadString(11), 0, charCount, x, y, 0x11);
			y += h;
			graphics.setColor(0x00000000);
			num = font.charsWidth(loadString(5), 0, charCount)
					+ measureNumber(countValue, 3, false, false, true)
					+ font.charsWidth(loadString(4), 0, charCount);
			x = centerX - num / 2;
			graphics.drawChars(loadString(5), 0, charCount, x, y, 0x14);
			x += font.charsWidth(loadString(5), 0, charCount);
			countValue = Math.min(99, countValue);
			x += drawNumber(graphics, x, y, countValue, 3, false, false, true);
			graphics.drawChars(loadString(4), 0, charCount, x, y, 0x14);
		}
	}

//	Маркер из двух кадров, один над другим; при подсветке рисуются серые полосы по бокам
	private void drawMarker(Graphics graphics, int x, int y) {
		saveClip(graphics);
		graphics.setClip(x, y, markerWidth, markerHeight);
		// The marker image has two frames stacked vertically; shifting it up by one frame height
		// shows the lower frame through the clip.
		if (markerSecondFrame) {
			y -= markerHeight;
		}
		graphics.drawImage(markerImage, x, y, 20);
		restoreClip(graphics);
		if (markerHighlighted) {
			graphics.setColor(13421772);
			graphics.fillRect(x - markerMargin, y - borderWidth, markerMargin << 1, cellHeight << 1);
			graphics.fillRect(x - markerMargin + markerWidth - 1, y - borderWidth, markerMargin << 1,
					cellHeight << 1);
		}
	}

}
