public final class GameScreen {

    private static final int angleMax;
    private static final int angleMin;
    private static int maxSpeed;
    private static int dropSpeed;
    private static int clampLength;
    private static int maxDistance;
    private static int fallStep;
    private int[] bonusRates = new int[9];
    private int[] cellX;
    private int cellCount;
    private int[] cellY;
    private int[] cellW;
    private int[] cellH;
    private int objectHeight;
    private int height;
    private int[] columnLevel;
    private static final int[] scoreTable;
    private long levelTimer;
    private static final int[] bonusTable;
    private static int cellWidth;
    private static int rowHeight;
    private static int padX;
    private static int borderHeight;
    private static int borderWidth;
    private static int markerHeight;
    private static int gridOffsetX;
    private static int fieldWidth;
    private static int cellSize;
    private int scrollX = 0;
    private int scrollY = 0;
    private int objectSize;
    private int headLength;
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
    private int[] baseX;
    private int[] baseY2;
    private int[] gridEdgeX;
    private int[] gridEdgeY;
    private static int bounceDelay;
    private static int accelScale;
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
    private static boolean smoothSteering;
    private int lineBonus2;
    private int comboCount2;
    private int moveCount;
    private int actionCount;
    private int missedCount;
    private int dropCount;
    private int heading;
    private int blockThreshold;
    private boolean flipVertical;
    private int lowestY;

    /**
     * Moves every active body for one tick, sweeping its box against filled cells and, when
     * followTarget is set, against the paddle. A body is swept again after each collision until
     * its move is used up.
     */
    private void updateBodies(boolean followTarget) {
        try {
            int count = 0;
            lowestY = 0;
            // Bodies already marked removed are parked just above the paddle line instead of being
            // moved.
            for (int i = 0; i < bodyCount; i++) {
                if (!isRemoved[i]) {
                    activeIndices[count] = i;
                    count++;
                } else {
                    bodyY[i] = scrollY - markerHeight;
                    lowestY = bodyY[i];
                }
            }

            int passes = 0;
            while (count > 0) {

                // safety: if still stuck, flush remaining bodies
                if (++passes > 6) {
                    // After 6 passes any body still colliding is removed and scored, so a body
                    // wedged between blocks cannot stall the tick.
                    for (int k = count - 1; k >= 0; k--) {
                        removeSprite(k);

                        animFrames++;
                        bonusScore++;
                    }
                    count = 0;
                    break;
                }

                for (int k = count - 1; k >= 0; k--) {
                    int i = activeIndices[k];
                    boolean moved;
                    if (!isRemoved[i]) {
                        int left1 = bodyX[i];
                        int right1 = left1 + padX;
                        int top1 = bodyY[i];
                        int bottom1 = top1 + markerHeight;

                        int left2 = left1 + spriteVx[i];
                        int right2 = right1 + spriteVx[i];
                        int top2 = top1 + spriteVy[i];
                        int bottom2 = bottom1 + spriteVy[i];

                        int minX = Math.min(left1, left2);
                        int maxX = Math.max(right1, right2);
                        int minY = Math.min(top1, top2);
                        int maxY = Math.max(bottom1, bottom2);

                        // The swept box is mapped to grid cells and limited to the 15 x 30 field,
                        // columns 0..14 and rows 0..29.
                        int startCell = minX / cellWidth;
                        int endCell = maxX / cellWidth;
                        int startRow = minY / rowHeight;
                        int endRow = maxY / rowHeight;

                        int minCol = Math.max(startCell, 0);
                        int maxCol = Math.min(endCell, 14);
                        int minRow = Math.max(startRow, 0);
                        int maxRow = Math.min(endRow, 29);

                        // collect the filled cells touched by the swept box
                        int n = 0;
                        for (int x = minCol; x <= maxCol; x++) {
                            for (int y = minRow; y <= maxRow; y++) {
                                if (cellKind[y][x] > 0) {
                                    // Cells are packed as row * 15 + col; for example, row 2,
                                    // column 3 gives 33.
                                    cellBuffer[n] = y * 15 + x;
                                    n++;
                                }
                            }
                        }

                        boolean hit = false;
                        int t1 = 0;
                        int bestCost = 999999999;

                        if (n != 0) {
                            for (int l = n - 1; l >= 0; l--) {
                                int ci = cellBuffer[l];
                                int col2 = ci % 15;
                                int row2 = ci / 15;
                                int before = t1;

                                int x1 = gridEdgeX[col2];
                                int x2 = gridEdgeX[col2 + 1];
                                int y1 = gridEdgeY[row2];
                                int y2 = gridEdgeY[row2 + 1];

                                boolean b3 = true;
                                boolean b4 = true;

                                int hitX;
                                int tt1;
                                int tt2;

                                if (spriteVx[i] > 0) {
                                    hitX = x1 - padX;
                                    // If the neighbouring cell on the entry side is filled, this
                                    // face lies between two blocks and cannot be struck, so no
                                    // x-face candidate is made for it.
                                    if (col2 > 0 && cellKind[row2][col2 - 1] > 0) {
                                        b3 = false;
                                    }
                                    // Times of impact are fractions of this tick's remaining move
                                    // in 10-bit fixed point, where 1024 is the whole move; for
                                    // example, a face 8 px away at spriteVx 32 gives (8 << 10) /
                                    // 32 = 256, a quarter of the step. tt1 is when the box starts
                                    // to overlap the cell on x and tt2 is when it stops.
                                    tt1 = ((hitX - bodyX[i]) << 10) / spriteVx[i];
                                    tt2 = ((x2 - bodyX[i]) << 10) / spriteVx[i];
                                } else if (spriteVx[i] < 0) {
                                    hitX = x2;
                                    if (col2 < 14 && cellKind[row2][col2 + 1] > 0) {
                                        b3 = false;
                                    }
                                    tt1 = ((hitX - bodyX[i]) << 10) / spriteVx[i];
                                    tt2 = ((x1 - padX - bodyX[i]) << 10) / spriteVx[i];
                                } else {
                                    hitX = bodyX[i];
                                    tt1 = 0;
                                    tt2 = 999999999;
                                }

                                int hitY;
                                int k1;
                                int k2;

                                if (spriteVy[i] > 0) {
                                    hitY = y1 - markerHeight;
                                    if (row2 > 0 && cellKind[row2 - 1][col2] > 0) {
                                        b4 = false;
                                    }
                                    k1 = ((hitY - bodyY[i]) << 10) / spriteVy[i];
                                    k2 = ((y2 - bodyY[i]) << 10) / spriteVy[i];
                                } else if (spriteVy[i] < 0) {
                                    hitY = y2;
                                    if (row2 < 29 && cellKind[row2 + 1][col2] > 0) {
                                        b4 = false;
                                    }
                                    k1 = ((hitY - bodyY[i]) << 10) / spriteVy[i];
                                    k2 = ((y1 - markerHeight - bodyY[i]) << 10) / spriteVy[i];
                                } else {
                                    hitY = bodyY[i];
                                    k1 = 0;
                                    k2 = 999999999;
                                }

                                // The box touches the cell only if the x overlap interval [tt1,
                                // tt2] and the y overlap interval [k1, k2] intersect.
                                if (tt2 >= tt1 && tt2 >= k1 && k2 >= k1 && k2 >= tt1) {
                                    // Whichever axis starts overlapping later is the face actually
                                    // hit. The candidate keeps the contact point and the part of
                                    // the velocity still unused after contact, (1024 - cost) /
                                    // 1024.
                                    if (b3 && tt1 > k1) {
                                        candCol[t1] = col2;
                                        candRow[t1] = row2;
                                        int rest = 1024 - tt1;
                                        candCost[t1] = tt1;
                                        candPosX[t1] = hitX;
                                        candPosY[t1] = bodyY[i] + ((tt1 * spriteVy[i]) >> 10);
                                        candVelX[t1] = (rest * spriteVx[i]) >> 10;
                                        candVelY[t1] = (rest * spriteVy[i]) >> 10;
                                        candXAligned[t1] = true;
                                        candYAligned[t1] = false;

                                        t1++;
                                    } else if (b4 && k1 > tt1) {
                                        candCol[t1] = col2;
                                        candRow[t1] = row2;
                                        int rest = 1024 - k1;
                                        candCost[t1] = k1;
                                        candPosY[t1] = hitY;
                                        candPosX[t1] = bodyX[i] + ((k1 * spriteVx[i]) >> 10);
                                        candVelY[t1] = (rest * spriteVy[i]) >> 10;
                                        candVelX[t1] = (rest * spriteVx[i]) >> 10;
                                        candYAligned[t1] = true;
                                        candXAligned[t1] = false;

                                        t1++;
                                    } else if (b3 && b4 && tt1 == k1) {
                                        // corner hit
                                        candCol[t1] = col2;
                                        candRow[t1] = row2;
                                        int rest = 1024 - k1;
                                        candCost[t1] = k1;
                                        candPosY[t1] = hitY;
                                        candPosX[t1] = hitX;
                                        // When both faces are hit at the same moment, the leftover
                                        // speeds are stored as magnitudes. Their signs are set
                                        // later from the flipped direction.
                                        candVelY[t1] = Math.abs((rest * spriteVy[i]) >> 10);
                                        candVelX[t1] = Math.abs((rest * spriteVx[i]) >> 10);
                                        candYAligned[t1] = true;
                                        candXAligned[t1] = true;

                                        t1++;
                                    }
                                }

                                if (before != t1) {
                                    hit = true;
                                    // bestCost tracks the earliest contact among all cells, so
                                    // only the first collision along the path is resolved in this
                                    // pass.
                                    if (candCost[t1 - 1] < bestCost) {
                                        bestCost = candCost[t1 - 1];
                                    }
                                }
                            }
                        }

                        // paddle contact
                        boolean paddleHit = false;
                        boolean reversed = false;
                        if (followTarget && maxY > scrollY && dirY[i] > 0) {
                            boolean caught;
                            int bottom = bodyY[i] + markerHeight;
                            // k0 is the moment the body's bottom reaches the paddle line at
                            // scrollY. The paddle is advanced by heading over the same time so
                            // that the overlap test uses both positions at that moment.
                            int k0 = (scrollY - bottom) / dirY[i];
                            int ballX = bodyX[i] + ((k0 * dirX[i]) >> 10);
                            int ballRight = ballX + padX;
                            int paddleX = scrollX + ((k0 * heading) >> 10);
                            if (paddleX + objectSize >= ballX && paddleX <= ballRight) {
                                candTurn = 0;
                                candClamp = 0;
                                int rest = 1024 - k0;
                                candDist = k0;
                                candY = scrollY - markerHeight - 1;
                                candX = ballX;
                                int angle = AngleMath.angleOf(spriteVx[i], dirY[i]);
                                int ballCenter = ballX + gridOffsetX;
                                int paddleRight = paddleX + headLength;
                                // candRatio is the signed offset of the body centre from paddleX +
                                // headLength, scaled so that an offset of headLength + gridOffsetX
                                // gives 1024. It is kept as the delay when the body is held on the
                                // paddle.
                                candRatio = ((paddleRight - ballCenter) << 10) / (headLength + gridOffsetX);
                                int newAngle;
                                if (smoothSteering) {
                                    // Dividing by 1.4 times the half-span keeps offset * 90 short
                                    // of a quarter turn. A centred hit gives offset 0 and sin 0,
                                    // so newAngle is exactly 90 << 10 and the body leaves straight
                                    // up.
                                    int maxAbs = (headLength + gridOffsetX) * 14 / 10;
                                    int offset = ((paddleRight - ballCenter) << 10) / maxAbs;
                                    int sin = TrigTable.sin(offset * 90);
                                    newAngle = (90 << 10) - (((85 << 10) * -sin) >> 10);
                                    int speedRatio = (heading << 10) / maxSpeed;
                                    int turn = (speedRatio * -1 * dropSpeed) >> 10;
                                    // Paddle motion adds a turn only when its speed exceeds 360 /
                                    // 3.5 (about 103 of 1024) of maxSpeed. The comparison is done
                                    // in double arithmetic.
                                    if (Math.abs(speedRatio) > 360 / 3.5) {
                                        candTurn = -turn;
                                        int clamp = 0;
                                        candAngle = newAngle;
                                        // candClamp is nonzero only when newAngle is already past
                                        // angleMax or angleMin in the turn's direction. It becomes
                                        // the turn still to apply over later ticks.
                                        if (turn > 0 && newAngle > angleMax) {
                                            clamp = angleMax - newAngle;
                                        } else if (turn < 0 && newAngle < angleMin) {
                                            clamp = angleMin - newAngle;
                                        }
                                        candClamp = clamp;
                                    }
                                } else {
                                    int speedRatio = (heading << 10) / maxSpeed;
                                    int turn = (speedRatio * -1 * dropSpeed) >> 10;
                                    newAngle = angle;
                                    if (Math.abs(speedRatio) > 360 / 3.5) {
                                        candTurn = -turn;
                                        int clamp = 0;
                                        candAngle = newAngle;
                                        if (turn > 0 && newAngle > angleMax) {
                                            clamp = angleMax - newAngle;
                                        } else if (turn < 0 && newAngle < angleMin) {
                                            clamp = angleMin - newAngle;
                                        }
                                        candClamp = clamp;
                                    }
                                }

                                // Limits the outgoing angle to 5..185 degrees in 10-bit fixed
                                // point so the bounce never leaves flat along the paddle.
                                int clamped = Math.max(5 << 10, newAngle);
                                clamped = Math.min(185 << 10, clamped);

                                int speed = AngleMath.length(dirX[i], dirY[i]);
                                candScale = speed;
                                candDirX = (TrigTable.cos(clamped) * speed) >> 10;
                                // The speed is kept from before the bounce. dirY is forced
                                // negative so the body always leaves upward. candOff spends only
                                // the part of the tick left after contact.
                                candDirY = -Math.abs((TrigTable.sin(clamped) * speed) >> 10);
                                candOffX = (candDirX * rest) >> 10;
                                candOffY = (candDirY * rest) >> 10;
                                caught = true;
                            } else {
                                caught = false;
                            }

                            if (caught) {
                                hit = true;
                                // On a tie with a cell contact the paddle wins, because the
                                // comparison is <=.
                                if (candDist <= bestCost) {
                                    paddleHit = true;
                                    bestCost = candDist;

                                    // Set when the paddle changed the horizontal sign, so that a
                                    // cell contact at the same time cannot flip x back.
                                    if (candDirX > 0 && dirX[i] < 0) {
                                        reversed = true;
                                    } else if (candDirX < 0 && dirX[i] > 0) {
                                        reversed = true;
                                    }

                                    dirX[i] = candDirX;
                                    dirY[i] = candDirY;
                                    spriteVx[i] = candOffX;
                                    spriteVy[i] = candOffY;
                                    bodyX[i] = candX;
                                    bodyY[i] = candY;
                                    bodyScale[i] = candScale;
                                    pendingTurn[i] = candTurn;
                                    pendingRemain[i] = candClamp;
                                    pendingAngle[i] = candAngle;
                                    spriteA[i] = 0;
                                    // isTurning is set by cell hits, so spriteB counts paddle
                                    // contacts that each followed at least one cell hit. A paddle
                                    // contact with no cell hit since the last one resets it to 0.
                                    if (isTurning[i]) {
                                        spriteB[i] = spriteB[i] + 1;
                                        comboCount2 = Math.max(spriteB[i], comboCount2);
                                    } else {
                                        spriteB[i] = 0;
                                    }
                                    isTurning[i] = false;

                                    moveCount = moveCount + 1;
                                    idleCounter[i] = 0;
                                }
                            }
                        }

                        boolean hitCell = false;
                        if (hit) {
                            boolean flipX = false;
                            boolean flipY = false;
                            boolean bounceUp = false;
                            // In this mode a paddle contact holds the body: it stops, is marked
                            // removed, and stores the hit offset as its delay.
                            if (paddleHit && flipVertical) {
                                spriteVx[i] = 0;
                                spriteVy[i] = 0;
                                delayTicks[i] = -candRatio;
                                isRemoved[i] = true;
                                moved = false;
                            } else {
                                for (int l = 0; l < t1; l++) {
                                    boolean passThrough = false;
                                    // Every cell hit at the earliest moment is resolved, so
                                    // hitting two blocks at once counts both.
                                    if (candCost[l] == bestCost) {
                                        hitCell = true;
                                        int kind = cellKind[candRow[l]][candCol[l]];
                                        if (kind != 5) {
                                            isTurning[i] = true;
                                            idleCounter[i] = 0;
                                        }
                                        if (!paddleHit) {
                                            // With blockThreshold 500, a cell of kind other than 5
                                            // whose blockedTicks is at or under the threshold is
                                            // passed through without a bounce, though it still
                                            // goes to checkCell.
                                            if (blockThreshold == 500 && kind != 5
                                                    && blockedTicks[candRow[l]][candCol[l]] <= blockThreshold) {
                                                passThrough = true;
                                            }
                                            flipY = flipY || (!passThrough && candYAligned[l]);

                                            spriteVy[i] = candVelY[l];
                                            bodyY[i] = candPosY[l];
                                            spriteVx[i] = candVelX[l];
                                            bodyX[i] = candPosX[l];
                                        }

                                        if (!reversed) {
                                            flipX = flipX || (!passThrough && candXAligned[l]);
                                        }
                                        // A side hit on kind 7 sends the body downward when it is
                                        // moving up.
                                        if (kind == 7 && !passThrough && candXAligned[l]) {
                                            bounceUp = true;
                                        }

                                        if (candCol[l] >= 0 && checkCell(candCol[l], candRow[l], false, blockThreshold)) {
                                            spriteA[i] = spriteA[i] + 1;
                                            lineBonus2 = Math.max(spriteA[i], lineBonus2);
                                            spawnBody(kind, candCol[l], candRow[l]);
                                        }
                                    }
                                }

                                if (hitCell) {
                                    if (flipX) {
                                        dirX[i] = -dirX[i];
                                        // A bounce invalidates the steering curve set by the
                                        // paddle, so any pending turn is dropped.
                                        pendingRemain[i] = 0;
                                        pendingTurn[i] = 0;
                                    }

                                    if (flipY) {
                                        dirY[i] = -dirY[i];
                                        pendingRemain[i] = 0;
                                        pendingTurn[i] = 0;
                                    }

                                    // The leftover velocity must point the same way as the
                                    // possibly flipped direction. After a flip, the 1 px nudge
                                    // moves the body off the face so the next pass does not hit it
                                    // again at time 0.
                                    if (!paddleHit) {
                                        if (dirX[i] < 0) {
                                            spriteVx[i] = -Math.abs(spriteVx[i]);

                                            if (flipX) {
                                                bodyX[i]--;
                                            }
                                        } else {
                                            spriteVx[i] = Math.abs(spriteVx[i]);

                                            if (flipX) {
                                                bodyX[i]++;
                                            }
                                        }
                                        if (dirY[i] < 0) {

                                            if (bounceUp) {
                                                dirY[i] = Math.abs(dirY[i]);
                                                spriteVy[i] = Math.abs(spriteVy[i]);
                                            } else {
                                                spriteVy[i] = -Math.abs(spriteVy[i]);
                                            }

                                            if (flipY) {
                                                bodyY[i]--;
                                            }
                                        } else {
                                            spriteVy[i] = Math.abs(spriteVy[i]);

                                            if (flipY) {
                                                bodyY[i]++;
                                            }
                                        }
                                    }
                                }
                                // A collision leaves part of the move unspent, so the body stays
                                // active and is swept again in the next pass.
                                moved = hit;
                            }
                        } else {
                            // With no contact the whole move is taken and nothing remains for this
                            // tick.
                            bodyX[i] = left2;
                            bodyY[i] = top2;
                            spriteVx[i] = 0;
                            spriteVy[i] = 0;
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
                            // The step is bounded by the per-tick turn in its direction. Once
                            // nothing remains both fields are cleared; otherwise the angle
                            // advances and the rest waits for the next tick.
                            if (pendingTurn[i] > 0) {
                                step = Math.min(pendingTurn[i], pendingRemain[i]);
                            } else {
                                step = Math.max(pendingTurn[i], pendingRemain[i]);
                            }

                            int left = remain - step;
                            int newAngle = angle + step;

                            dirX[i] = fromFixedRounded(TrigTable.cos(newAngle) * bodyScale[i]);
                            dirY[i] = -Math.abs(fromFixedRounded(TrigTable.sin(newAngle) * bodyScale[i]));
                            if (left == 0) {
                                pendingTurn[i] = 0;
                                pendingRemain[i] = 0;
                            } else {
                                pendingRemain[i] = left;
                                pendingAngle[i] = newAngle;
                            }
                        }
                        if (isRemoved[i]) {
                            bodyY[i] = scrollY - cellSize;
                        }
                        // Swap-removal is used because k counts down: the entry moved in from
                        // count - 1 has already been handled in this pass.
                        activeIndices[k] = activeIndices[count - 1];
                        count--;

                        lowestY = Math.max(bodyY[i], lowestY);
                    } else {
                        idleCounter[i] = idleCounter[i] + 1;
                        dropCount = dropCount + 1;
                        // Each collision speeds the body up by fallStep. idleCounter grows with
                        // every bounce and is reset only by a paddle contact or a hit on a cell of
                        // kind other than 5.
                        stepBody(i, fallStep);
                    }
                }
            }

            int scrollBottom = scrollY + dropThreshold;

            // loop backwards because bodies may be removed while going through the array
            for (int i = bodyCount - 1; i >= 0; i--) {
                // The next tick's move starts again from the full direction vector.
                spriteVx[i] = dirX[i];
                spriteVy[i] = dirY[i];
                // Falling past scrollY + dropThreshold counts as a miss. Leaving the field above
                // or to the sides, or bouncing more than 200 times without a reset, is scored in
                // animFrames and bonusScore.
                if (bodyY[i] > scrollBottom) {
                    removeSprite(i);
                    missedCount = missedCount + 1;

                } else if (bodyY[i] < 0 || bodyX[i] < 0 || bodyX[i] > fieldWidth) {
                    removeSprite(i);

                    animFrames++;
                    bonusScore++;

                } else {
                    // remove bodies stuck bouncing for too long
                    if (idleCounter[i] > 200) {
                        removeSprite(i);

                        animFrames++;
                        bonusScore++;
                    }
                }

            }
        } catch (Exception e) {
            // Any exception is printed and ends this update, so bodies not yet reached keep their
            // old state for this tick.
            System.out.println(e);
        }

    }

    /**
     * Adds speed along the current heading. If the approximate length would exceed maxDistance,
     * the vector is reset to clampLength along the same heading rather than to maxDistance.
     */
    private void stepBody(int i, int speed) {
        int angle;
        int newVx;
        int newVy;
        int vx = dirX[i];
        int vy = dirY[i];
        angle = AngleMath.angleOf(vx, vy);
        newVx = vx + fromFixedRounded(TrigTable.cos(angle) * speed);
        newVy = vy + fromFixedRounded(TrigTable.sin(angle) * speed);
        if (AngleMath.approxLength(newVx, newVy) > maxDistance) {
            vx = fromFixedRounded(TrigTable.cos(angle) * clampLength);
            dirX[i] = vx;
            vy = fromFixedRounded(TrigTable.sin(angle) * clampLength);
            dirY[i] = vy;

            return;
        }
        dirX[i] = newVx;
        dirY[i] = newVy;

    }

    /**
     * Records a hit on a cell of the given kind and may spawn an item at the cell's centre.
     * levelTimer and actionCount advance whether or not an item spawns.
     */
    private void spawnBody(int kind, int col, int row) {
        bonusRates[kind] = bonusRates[kind] + 1;
        int r = randomBelow(100);
        // scoreTable[kind] is the spawn threshold on a roll from randomBelow(100).
        if (r <= scoreTable[kind]) {
            r = randomBelow(100);
            // The second roll indexes columnLevel, so columnLevel needs an entry for every value
            // the roll can return.
            r = columnLevel[r];
            // At most 30 items exist at once. Further spawns are dropped.
            if (cellCount < 30) {

                int spawnX = baseX[col] + borderWidth - objectHeight / 2;
                int spawnY = baseY2[row] + borderHeight - height / 2;
                // cellY receives the x position and cellW the y position, both in 10-bit fixed
                // point. cellH starts negative, so the item first moves up.
                cellX[cellCount] = r;
                cellY[cellCount] = (spawnX << 10);
                cellW[cellCount] = (spawnY << 10);
                cellH[cellCount] = -1 * accelScale * (bounceDelay / 2);
                cellCount++;
            }
        }
        levelTimer += (long) bonusTable[kind];
        actionCount = actionCount + 1;
    }
}
