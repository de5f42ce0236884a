import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private static Image spriteImage;
    private int[] cellFrame;
    private int[] cellX;
    private int[] cellY;
    private int cellCount;
    private int objectHeight;
    private int height;

    private static int bottomOffset, gridOffsetX, markerHeight, innerWidth;
    private static int layerOffsetX;
    private static int cellHeight, screenWidth, screenHeight, originY, bottomY, gap;
    private static int accentColor, colorB;
    private static final int arcRange;
    private int headLength, baseY, imageHeight;
    private int arcSize, cellWidth3, cellHeight2, layerHeight, arcAngle;
    private Image[] images, cellImages;

    // positions are fixed-point values with 10 fractional bits
    private int scrollX = 0;
    private int scrollY = 0;

    // marker positions, removal flags and delays
    private int bodyCount;
    private int animFrames;
    private int[] bodyX, bodyY, delayTicks;
    private boolean[] isRemoved;

    //frame index and buffer height
    private int frameIndex, bufferHeight;

    //combo count and timer, combo level and chain count
    private int comboCount, comboTimer, comboLevel, chainCount, combo;

    //buffer image and cell arrays
    private Image bufferImage;
    private int[] cellXs, cellYs;
    private int cellCount2, blockThreshold;

    private void drawMarker(Graphics graphics, int x, int y, boolean isRemove, int marker) {
        if (isRemove) {
            // Shifts bind looser than +, so this is (scrollX + headLength + ((headLength * marker)
            // >> 10)) >> 10; marker scales headLength with 10 fractional bits, e.g. marker 512
            // adds half of headLength.
            x = scrollX + headLength + (headLength * marker >> 10) >> 10;
            y = scrollY >> 10;
            x -= innerWidth;
            y -= bottomOffset;
        }


        // Drawn only when y lies from comboCount to comboTimer; any blockThreshold without a case
        // draws nothing.
        if (y >= comboCount) {
            if (y <= comboTimer) {
                switch (blockThreshold) {
                    case 1:
                        // Anchor 20 is TOP | LEFT.
                        graphics.drawImage(cellImages[0], x, y, 20);
                        return;
                    default: return;
                    case 2:
                        graphics.drawImage(cellImages[1], x, y, 20);
                        return;
                    case 500:
                        graphics.drawImage(cellImages[2], x, y, 20);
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
        for(imgIdx = comboLevel; imgIdx <= chainCount; ++imgIdx) {
            graphics.drawImage(images[imgIdx], 0, originY + imgIdx * layerHeight, 20);
        }

        graphics.translate(layerOffsetX, originY);

        for(imgIdx = cellCount2 - 1; imgIdx >= 0; --imgIdx) {
            drawX = cellXs[imgIdx];
            drawX >>= 10;
            drawY = cellYs[imgIdx];
            drawY >>= 10;

            graphics.setColor(16777215);
            graphics.fillRect(drawX, drawY, cellWidth3, cellHeight2);
        }

        for(imgIdx = cellCount - 1; imgIdx >= 0; --imgIdx) {
            int frame = cellFrame[imgIdx];
            drawX = cellX[imgIdx];
            drawX >>= 10;
            drawY = cellY[imgIdx];
            drawY >>= 10;
            // Saved and restored around the per-cell clip so it does not carry over to later
            // drawing.
            saveClip(graphics);
            graphics.setClip(drawX, drawY, objectHeight, height);
            // Clipped to one cell; the image is shifted left by frame cells (objectHeight wide)
            // and up by one row on odd frameIndex.
            graphics.drawImage(spriteImage, drawX - frame * objectHeight, drawY - height * (frameIndex % 2), 20);
            restoreClip(graphics);
        }

        if (animFrames > 0) {
            imgIdx = arcAngle;
            // Clamps the arc centre so centre ± w stays within 90° ± arcRange/2, all in 10-bit
            // fixed point.
            drawY = (90 << 10) - arcRange / 2;
            drawX = (90 << 10) + arcRange / 2;
            // animFrames / 2 truncates first, so odd counts round down; e.g. animFrames 6 gives w
            // = 6144, which is 6 degrees.
            w = (animFrames / 2 << 10 << 2) / 2;
            if (imgIdx + w > drawX) {
                imgIdx = drawX - w;
            } else if (imgIdx - w < drawY) {
                imgIdx = drawY + w;
            }

            drawY = cellHeight << 2;
            w >>= 10;
            graphics.setColor(16711680);
            drawX = (scrollX + headLength >> 10) - drawY;
            drawY1 = (scrollY - markerHeight / 2 >> 10) - drawY;
            int arcTopY = drawY << 1;
            // Start and length come from the clamped centre and widen by one degree on each side;
            // the bounding square has side 2 * (cellHeight << 2) around the head point.
            graphics.fillArc(drawX, drawY1, arcTopY, arcTopY, (imgIdx >> 10) - w - 1, (w << 1) + 2);
        }

        graphics.setColor(16711680);
        for(imgIdx = bodyCount - 1; imgIdx >= 0; --imgIdx) {
            int bodyXi;
            int bodyYi;
            int markerOffset;
            bodyXi = bodyX[imgIdx];
            bodyXi >>= 10;
            bodyYi = bodyY[imgIdx];
            bodyYi >>= 10;
            markerOffset = delayTicks[imgIdx];
            drawMarker(graphics, bodyXi, bodyYi, isRemoved[imgIdx], markerOffset);
        }

        graphics.setColor(16777215);
        int rowY = scrollY >> 10;
        // screenHeight - originY is the visible height after the translate; when the frame reaches
        // past it, the outline is pinned to the bottom edge instead.
        if (screenHeight - originY < rowY + imageHeight) {
            drawX = (scrollX >> 10);
            drawY = screenHeight - imageHeight - originY;
            graphics.drawRect(drawX, drawY, baseY, imageHeight);
            // The frame is still drawn if its top row is on screen.
            if (rowY < screenHeight - originY) {
                drawX = scrollX >> 10;
                drawY = scrollY >> 10;
                drawFrame(graphics, drawX, drawY);
            }
        } else {
            drawX = scrollX >> 10;
            drawY = scrollY >> 10;
            drawFrame(graphics, drawX, drawY);
            if (animFrames > 0) {
                imgIdx = scrollX + headLength - gridOffsetX;
                drawX = imgIdx >> 10;
                drawY1 = scrollY - markerHeight >> 10;
                drawMarker(graphics, drawX, drawY1, false, 0);
            }

            if (screenHeight - originY > rowY + imageHeight) {
                graphics.setColor(65280);
                int color = accentColor | 16711680;
                graphics.setColor(color);
                // Starts at -layerOffsetX to cancel the translate, so the fill spans the full
                // screen width down to bottomY.
                drawX = -layerOffsetX;
                drawY = (scrollY >> 10) + imageHeight;
                int fillWidth = screenWidth;
                drawY1 = bottomY - ((scrollY >> 10) + imageHeight);
                graphics.fillRect(drawX, drawY, fillWidth, drawY1);
            }
        }

        // Removes the translation so the buffer image is placed in screen coordinates.
        resetGraphicsState(graphics);
        if (combo > 0) {
            graphics.drawImage(bufferImage, 0, 0, 20);
        } else if (originY >= 0) {
            graphics.drawImage(bufferImage, 0, originY - bufferHeight, 20);
            graphics.setColor(16711935);
        }

    }

    private void drawArcIndicator(Graphics g, int cx, int cy, boolean highlight, boolean outlineOnly) {
        int rx = 0;
        int ry = 0;
        int w = arcSize;
        int h = arcSize;
        int startAngle = 150;
        int arcLength = 60;
        int x;
        int y;

        if (highlight) {
            g.setColor(accentColor);
            x = cx - rx - w / 2;
            y = cy - ry - h / 2;
            // Highlight moves the 60-degree arc to the opposite side, 180 degrees round.
            startAngle = 330;
        } else {
            g.setColor(colorB);
            x = cx - rx - w / 2;
            y = cy - ry - h / 2;
        }

        if (outlineOnly) {
            g.drawArc(x, y, w, h, startAngle, arcLength);
        } else {
            g.fillArc(x, y, w, h, startAngle, arcLength);
        }
    }

    /**
     * Days are not wrapped; e.g. 90061000 ms shows 1 day, 1 h, 1 min, 1 s. Returns the total width
     * drawn.
     */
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
        pos += drawText(g, 87, pos, y, 20);
        pos += gap;

        pos += drawNumber(g, pos, y, hour, 2, false, true, true);
        pos += drawText(g, 88, pos, y, 20);
        pos += gap;

        pos += drawNumber(g, pos, y, min, 2, false, true, true);
        pos += drawText(g, 89, pos, y, 20);
        pos += gap;

        pos += drawNumber(g, pos, y, sec, 2, false, true, true);
        pos += drawText(g, 90, pos, y, 20);
        return pos - x;
    }


    private static void resetGraphicsState(Graphics g) {
        // Graphics.translate adds to the current offset, so negating the current offset returns to
        // the origin.
        g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
