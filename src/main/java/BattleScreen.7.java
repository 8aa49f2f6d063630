import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    public static byte[] spriteData;
    public static byte[] tileFlags;
    public static byte[] tileTypes;
    public static byte[] cellFlags;
    public static byte[][] animFrames;
    public static byte[] cellLayerG;
    public static short[] levelCounts;
    public static byte[] cellLayerJ;
    public static byte[][] bonusTiles;
    public static byte[] cellLayerQ;
    public static byte[][] effectLists;
    public static int[] cellSeeds;
    public static short[][][] levelLayouts;
    public static byte[] levelBlob;
    public static byte[] heightBytes;
    public static byte[] cellLayerL;
    public static int[][] cellCoords;
    public static byte[] handleMenuKey;
    public static byte[] mapBytesR;
    public static byte[] mapBytesS;
    public static short[] stageCounts;

    // --- mode ---
    public int mode;
    public int MODE_PLACE = 1;
    public int MODE_SELECT = 2;
    public int MODE_SCROLL = 3;

    // --- view/camera ---
    public int originY;
    public int panelHeight;
    public int originX;
    public int playerTop;
    public int cursorY;
    public int cellSpacing;
    public int row5Y;
    public int row3Y;
    public int level;
    public int goldX;
    public int lives;
    public boolean inView;
    public Unit activeNode;
    public boolean hasMessage;

    public int lastAction = -1;
    public int[] cellIndexBuffer;
    public boolean[] flags;

    public static int cellWidth;
    public static int cellHeight;
    public static int cellWidthBig;
    public static int cellHeightBig;
    public static boolean hasMapKey;
    public boolean dirty;
    public int portraitW;
    public int portraitH;
    public int exitX;
    public int exitY;
    public int goalCount;
    public int difficulty;
    public Image backImage;
    public Unit[] bombs;
    public Unit bulletObject;
    public Unit boardView;
    public boolean blinkOn = true;
    public int blinkTimer;
    public int blinkCount;
    public int blinkPeriod;
    public Sprite currentLevel;
    public String statusText;

    public static Sprite[] frameSets;
    public static Sprite[] spriteSetB;
    public static Sprite[] numberFrames;
    public static Sprite[] stageTable3;
    public static Sprite[] stageTable4;
    public static Sprite[] hudFrames;
    public static Sprite[] cellSprites;
    public static Sprite messageIcon;
    public static Sprite[] arrowIcons;
    public static Sprite bannerFrame;
    public static Sprite heroMarker;
    public static Sprite[] spriteSetM;
    public static Sprite[] spriteSetN;
    public static Sprite[] digitSprites;
    public static Sprite[][][] cellSpriteGrid;

    public ZonePlanner[] cellInfo;
    public short[][] cellAttrs;
    public int goldValue;
    public int[] bombCounts;
    public int[] maxHpValues;
    public int pathFlags;
    public int bulletDamage;
    public int bannerY;
    public int bannerRows;
    public int bulletIndex;
    public String[] messageLines;

    // --- messages ---
    public Vector itemList = new Vector<>();
    public Vector pendingArgs = new Vector<>();
    public String[] currentMessage;
    public int messageTimer;
    public int highlightX = -1;
    public int doorIndex2 = -1;
    public Unit doorObject;
    public int highlightTimer;
    public int bannerTimer;

    public boolean hasSelection;

    public boolean blinkOn2;
    public int gemTotal;

    public Vector pendingNodes;
    public Vector pendingData;
    public Vector deferredNodes;
    public Vector deferredData;

    // Integrity codes; a guarded method does nothing unless its code matches the entry in Integrity.codes
    public static int guardCode0 = 6012;
    public static int guardCode2 = 43315;
    public static int guardCode3 = 43640;
    public static int guardCode4 = 24041;
    public static int guardCode5 = 34093;
    public static int guardCode6 = 44187;
    public static int guardCode7 = 40982;

    /**
     * Renders one frame; the three screen modes each draw their own screen and return early, so
     * the board, HUD and banner are drawn only when mode matches none of them.
     */
    public final void paint(Graphics graphics) {
        if (guardCode2 != Integrity.codes[2]) {
            return;
        }
        if (mode == MODE_PLACE) {
            drawCursorScreen(graphics);
            return;
        }
        if (mode == MODE_SELECT) {
            drawMessage(graphics);
            return;
        }
        if (mode == MODE_SCROLL) {
            drawCredits(graphics);
            return;
        }
        // Camera offset in screen pixels: the board is shifted left by originX and down by
        // playerTop minus originY.
        int xStart = -originX, yStart = playerTop - originY;
        // Clips to the 240x320 area below the HUD strip, whose height is cursorY; drawBoard resets
        // the clip to the strip itself.
        graphics.setClip(0, cursorY, 240, 320 - cursorY);
        if (dirty) {
            DrawUtil.clearScreen(graphics, 0);
            // Anchor 20 is TOP|LEFT; the rectangle is centred on exitX/exitY relative to the image
            // origin.
            graphics.drawImage(backImage, goalCount, difficulty, 20);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(goalCount + exitX - portraitW / 2, 
                              difficulty + exitY - portraitH / 2, portraitW, portraitH);
        } else {
            DrawUtil.clearScreen(graphics, 0);
            drawRow(graphics, xStart, yStart, 240, panelHeight, 0);
        }
        drawBoard(graphics);
        drawOverlay(graphics);
        if (messageLines != null) {
            int y;
            int i;
            // Fills the banner area from 320 - bannerY to the bottom of the screen with panel
            // tiles, then edges its top with border sprites.
            for (y = 320 - bannerY, i = y; i < 320; i += DrawUtil.panelTile.height) {
                DrawUtil.drawTiledRow(graphics, DrawUtil.panelTile, 0, i, 240);
            }
            y = 320 - bannerY;
            Sprite edge = DrawUtil.borderSprites[4];
            for (i = 0; i < 240; i += DrawUtil.borderWidth) {
                edge.drawTopLeft(graphics, i, y);
            }
            bannerFrame.draw(graphics, 0, 320, 36);
            y = (320 - bannerY) + DrawUtil.borderHeight / 3 + 2;
            // bulletDamage is the index of the first message line shown, so at most bannerRows
            // lines from that offset are drawn.
            i = bulletDamage;
            for (int b2 = 0; i < messageLines.length && b2 < bannerRows; i++, b2++) {
                int x = 2;
                DrawUtil.drawString(DrawUtil.fontIndex, graphics, messageLines[i], bannerFrame.width + x, y, 20);
                y += DrawUtil.fontHeights[DrawUtil.fontIndex];
            }
            if (bulletIndex == 0) {
                DrawUtil.drawSoftKeys(graphics, 2);
            }
        }
        // blinkTimer counts frames; each time it runs out blinkOn flips. blinkCount of -1 means
        // blink forever; otherwise, when it reaches 0, blinking stops with blinkOn left true and
        // the timer not restarted.
        if (blinkTimer > 0) {
            blinkTimer--;
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                if (blinkCount != -1) {
                    blinkCount--;
                    if (blinkCount == 0) {
                        blinkOn = true;
                        return;
                    }
                }
                blinkTimer = blinkPeriod;
            }
        }
    }

    private void drawRow(Graphics graphics, int x, int y, int right, int bottom, int type) {
        if (guardCode6 != Integrity.codes[6]) {
            return;
        }
        drawCellsRow(graphics, x, y, right, bottom, type, 0, 0);
    }

    /**
     * Walks the isometric grid one diagonal row at a time, from the top-left of the view down to
     * the bottom, drawing tiles, markers and units in depth order. Type 3 uses the big cell size;
     * type 1 draws only when hasMapKey is set.
     */
    private void drawCellsRow(Graphics graphics, int x, int y, int right, int bottom, int type, int dx, int dy) {
        if (guardCode2 != Integrity.codes[2]) {
            return;
        }
        int w = type == 3 ? cellWidthBig : cellWidth;
        int h = type == 3 ? cellHeightBig : cellHeight;
        int[] cell;
        // Maps the view corner to 48-pixel grid units. Negative values are moved down by one cell
        // so that the division by 48 floors instead of truncating toward zero.
        cell = cellToPixel(-x - w / 2, -y - h / 2, w, h);
        if (cell[0] < 0) {
            cell[0] -= 48;
        }
        if (cell[1] < 0) {
            cell[1] -= 48;
        }
        int baseCol = cell[1] / 48;
        int baseRow = cell[0] / 48;
        cell = pixelToCell(baseRow * 48, baseCol * 48, w, h);
        int cellRow = cell[0];
        int cellCol = cell[1];
        int baseCellRow = cellRow;
        // ox/oy are the screen position of boardView's tile relative to the first drawn cell. For
        // example, with w = 32, a tile one column right of the base gives ox = cellRow + 16.
        int ox = cellRow + ((boardView.tileCol - baseRow) * w) / 2 - ((boardView.tileRow - baseCol) * w) / 2;
        int oy = cellCol + ((boardView.tileCol - baseRow) * h) / 2 + ((boardView.tileRow - baseCol) * h) / 2;
        int row = baseCol;
        int col = baseRow;
        int r = row;
        int c = col;
        int idx = 0;
        int unitOffset = 0;
        int cls;
        do {
            int role = -1;
            // A tile is drawn only if the cell is open, lies in the view (big and map modes skip
            // this culling), and has a cell index; the big mode also accepts a blocked cell.
            if (isOpen(r, c)
                    && (type == 3 || type == 1 
                           || intersectsView(cellRow - w / 2, cellCol - h * 2, w, h + h * 2))
                    && (type != 1 || hasMapKey)
                    && ((cls = getCellIndex(r, c, true)) != -1 
                           || (type == 3 && isBlocked(r, c, true)))) {
                boolean passable = isPassable(2, 1, r, c, false);
                boolean vp = isPassable(508, 2, r, c, false);
                int b = 0;
                int mode = 0;
                if (passable) {
                    if (type == 3) {
                        // In the big mode a blocked or index-less cell shows the occupying unit's
                        // owner sprite, with id 200 plus the owner.
                        if (cls == -1 || isBlocked(r, c, true)) {
                            mode = 1;
                            role = 200 + getUnitAt(r, c).getOwner();
                        } else {
                            role = cls;
                        }
                    } else {
                        role = cls;
                    }
                }
                int interY;
                Sprite spr;
                if (role != -1) {
                    spr = pickTileSprite(role, type == 3, vp);
                    interY = cellCol + h + y + dy;
                    if (role == -2 || mode != 0) {
                        b = 0;
                    } else {
                        // The height offset comes from stageCounts and is skipped for owner
                        // sprites, since mode is nonzero for them.
                        b = (int) DrawUtil.lookup(stageCounts, heightBytes[role * 2 + 1]);
                    }
                    spr.drawTransformed(graphics, cellRow + x + dx, interY, b, 33);
                }
            }
    
            // Steps along the current diagonal: the row goes down, the column goes up, and the x
            // position moves right by one cell width.
            r--;
            c++;
            cellRow += w;
            // Once past the right edge, this diagonal is finished. Markers and units for the
            // diagonal r + c are drawn now, so that they overlap the tiles behind them.
            if (cellRow - w / 2 + x > right) {
                if (type == 0 || type == 2) {
                    if (blinkOn && !isTurnEnding()) {
                        int[] gp;
                        if (boardView.phase == 2) {
                            if (boardView.tileRow + boardView.tileCol == r + c) {
                                gp = pixelToCell(
                                        boardView.tileCol * 48, boardView.tileRow * 48, w, h);
                                heroMarker.draw(graphics, gp[0] + x + dx, gp[1] + h / 2 + y + dy, 33);
                            }
                        } else {
                            int[] szs = boardView.slots[0];
                            int i;
                            for (i = 0; i < szs.length; i += 3) {
                                int gr = szs[i];
                                int gc = szs[i + 1];
                                int bs = szs[i + 2] % 8;
                                // A slot is skipped when it lies on another diagonal, or when it
                                // is of kind 2, 3 or 4 and its cell is open, free and passable.
                                if (gr + gc != r + c || ((bs == 4 || bs == 2 || bs == 3) 
                                        && isOpen(gr, gc) 
                                        && isFreeTile(getCellIndex(gr, gc, true), false) 
                                        && isPassable(2, 1, gr, gc, false))) {
                                } else {
                                    int mRow = gc - boardView.tileCol;
                                    int mCol = gr - boardView.tileRow;
                                    gp = new int[]{
                                        mRow * w / 2 - mCol * w / 2,
                                        mRow * h / 2 + mCol * h / 2
                                    };
                                    cellSprites[szs[i + 2]].drawTopLeft(
                                            graphics, 
                                            ox + gp[0] + levelBlob[bs * 2] + x + dx, 
                                            oy + gp[1] + levelBlob[bs * 2 + 1] + y + dy);
                                }
                            }
                            if (boardView.phase == 1) {
                                byte[] ps;
                                int mRow = boardView.tileRow;
                                int mCol = boardView.tileCol;
                                ps = getPathBytes(0, lastAction);
                                for (i = 0; i < ps.length; i += 3) {
                                    int ar = mRow + ps[i];
                                    int ac = mCol + ps[i + 1];
                                    if (ar + ac == r + c) {
                                        int pRow = ac - boardView.tileCol;
                                        int pCol = ar - boardView.tileRow;
                                        gp = new int[]{
                                            pRow * w / 2 - pCol * w / 2,
                                            pRow * h / 2 + pCol * h / 2
                                        };
                                        byte b = ps[i + 2];
                                        if (b >= 0) {
                                            Sprite sprite = 
                                                pickTileSprite(b, false, true);
                                            sprite.draw(graphics, 
                                                    ox + gp[0] + x + dx, 
                                                    oy + gp[1] + cellHeight + y + dy, 33);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // bombs must be sorted by depth (row + col). unitOffset remembers where the
                    // previous diagonal stopped, so each unit is painted once, after the first
                    // deeper unit stops the loop.
                    for (int i = unitOffset; i < bombs.length; i++) {
                        Unit unit = bombs[i];
                        unitOffset++;
                        int axis = unit.kind == 3 ? unit.tileRow + unit.tileCol 
                                              : unit.rowAt(10) + unit.colAt(10);
                        if (axis > r + c) {
                            unitOffset--;
                            break;
                        }
                        unit.paint(graphics, x + dx, y + dy, false);
                    }
                }
                cellCol += h / 2;
                // Rows are stepped by half a cell height; drawing stops after the last row that
                // can still reach the bottom edge, allowing for sprites up to 3 cell heights tall.
                // The big mode then paints every unit again with the final flag set.
                if (cellCol - 3 * h + y > bottom) {
                    if (type == 3) {
                        for (cls = 0; cls < bombs.length; cls++) {
                            Unit unit = bombs[cls];
                            unit.paint(graphics, x + dx, y + dy, true);
                        }
                    }
                    return;
                }
                // The start of each new diagonal alternates between the next row and the next
                // column, shifting x by half a cell, so the grid zig-zags down the screen.
                if (idx % 2 == 0) {
                    r = row + 1;
                    c = col;
                    cellRow = baseCellRow - w / 2;
                } else {
                    r = row;
                    c = col + 1;
                    cellRow = baseCellRow;
                }
                row = r;
                col = c;
                idx++;
            }
        } while (true);
    }

    /**
     * Returns null when the integrity check fails. The big mode first folds several ids into
     * shared ids 0 to 6. Height bytes of 100 or more select the second set of tables, offset by
     * 100.
     */
    private static Sprite pickTileSprite(int id, boolean big, boolean isShadow) {
        if (guardCode6 != Integrity.codes[6]) {
            return null;
        }
        if (big) {
            if (id >= 200) {
                return stageTable4[id - 200];
            }
            if (DrawUtil.indexOf(mapBytesS, id) != -1) {
                id = 2;
            } else if (DrawUtil.indexOf(handleMenuKey, id) != -1) {
                id = 2;
            } else if (DrawUtil.indexOf(mapBytesR, id) != -1) {
                id = 3;
            } else if (id == 78 || id == 79) {
                id = 5;
            } else if (id == 74 || id == 75) {
                id = 6;
            } else if (id == 76) {
                id = 0;
            } else if (id == 77) {
                id = 1;
            }
        }
        byte h = heightBytes[id * 2];
        if (h >= 100) {
            if (big) {
                return stageTable3[h - 100];
            }
            if (!isShadow) {
                return spriteSetN[h - 100];
            }
            return spriteSetB[h - 100];
        }
        if (big) {
            return numberFrames[h];
        }
        if (!isShadow) {
            return spriteSetM[h];
        }
        return frameSets[h];
    }

    /**
     * Converts a pixel offset to isometric screen coordinates on a 48-pixel grid. When 48 divides
     * evenly by the half cell size, integer division is used; otherwise 8.8 fixed point is used
     * (12288 is 48 << 8). For example, with w = 32 and h = 16, px = 96 and py = 0 give cc = 96 / 3
     * = 32 and rc = 96 / 6 = 16.
     */
    public static int[] pixelToCell(int px, int py, int w, int h) {
        if (guardCode0 != Integrity.codes[0]) {
            return null;
        }
        int cc;
        int rc;
        if (48 % (w / 2) == 0 && 48 % (h / 2) == 0) {
            cc = (px - py) / (48 / (w / 2));
            rc = (px + py) / (48 / (h / 2));
        } else {
            cc = DrawUtil.fixedDiv(px - py << 8, DrawUtil.fixedDiv(12288, (w << 8) / 2)) >> 8;
            rc = DrawUtil.fixedDiv(px + py << 8, DrawUtil.fixedDiv(12288, (h << 8) / 2)) >> 8;
        }
        return new int[] { cc, rc };
    }

    /**
     * Inverse of pixelToCell in 8.8 fixed point; the results are grid pixels, where a multiple of
     * 48 is one tile.
     */
    private static int[] cellToPixel(int px, int py, int w, int h) {
        if (guardCode2 != Integrity.codes[2]) {
            return null;
        }
        int cc = DrawUtil.fixedDiv(12288, w << 8);
        int rc = DrawUtil.fixedDiv(12288, h << 8);
        int x = DrawUtil.fixedMul(px << 8, cc) + DrawUtil.fixedMul(py << 8, rc);
        int y = DrawUtil.fixedMul(py << 8, rc) - DrawUtil.fixedMul(px << 8, cc);
        return new int[] { x >> 8, y >> 8 };
    }

    private void drawBoard(Graphics graphics) {
        if (guardCode4 != Integrity.codes[4]) {
            return;
        }
        int baseY = 0;
        // Forces the system font while the HUD is drawn and clears the flag at the end, so the
        // drawDigits branches run only if that assignment changes.
        Settings.useSystemFont = true;
        DrawUtil.setClip(graphics, baseY, 0, 240, cursorY);
        graphics.setColor(3221272);
        graphics.fillRect(0, baseY, 240, cursorY - cellSpacing);
        graphics.setColor(525571);
        graphics.fillRect(0, cursorY - cellSpacing, 240, cellSpacing);
        int y = cursorY - cellSpacing;
        int wLevel = hudFrames[1].width;
        int textY = Settings.useSystemFont ? 0 : 1;
        hudFrames[0].draw(graphics, 0, y / 2 + baseY, 6);
        if (Settings.useSystemFont) {
            DrawUtil.drawString(DrawUtil.fontIndex, graphics, goldValue + "", goldX, textY, 20);
        } else {
            drawDigits(graphics, goldValue + "", goldX, textY, 20);
        }
        graphics.setColor(47616);
        // Progress bar width as a percentage. For example, pathFlags = 6000 and goldValue = 1 give
        // 100 * 6000 / 6000 = 100, which is the full 240 pixels; a larger value would overflow the
        // bar.
        int percent = (100 * pathFlags) / ((goldValue + 1) * 3000);
        graphics.fillRect(0, cursorY - cellSpacing, (percent * 240) / 100, cellSpacing);
        hudFrames[1].draw(graphics, lives, y / 2 + baseY, 6);
        if (Settings.useSystemFont) {
            DrawUtil.drawString(DrawUtil.fontIndex, graphics, cellAttrs[0][0] + "", lives + wLevel + 1, textY, 20);
        } else {
            drawDigits(graphics, cellAttrs[0][0] + "", lives + wLevel + 1, textY, 20);
        }
        hudFrames[2].draw(graphics, row3Y, y / 2 + baseY, 6);
        if (Settings.useSystemFont) {
            DrawUtil.drawString(DrawUtil.fontIndex, graphics, cellAttrs[0][1] + "", row3Y + wLevel + 1, textY, 20);
        } else {
            drawDigits(graphics, cellAttrs[0][1] + "", row3Y + wLevel + 1, textY, 20);
        }
        hudFrames[3].draw(graphics, level, y / 2 + baseY, 6);
        if (Settings.useSystemFont) {
            DrawUtil.drawString(DrawUtil.fontIndex, graphics, cellAttrs[0][2] + "", level + wLevel + 1, textY, 20);
        } else {
            drawDigits(graphics, cellAttrs[0][2] + "", level + wLevel + 1, textY, 20);
        }
        hudFrames[4].draw(graphics, row5Y, y / 2 + baseY, 6);
        if (Settings.useSystemFont) {
            DrawUtil.drawString(
                    DrawUtil.fontIndex, 
                    graphics, 
                    bombCounts[0] + "/" + maxHpValues[0], 
                    row5Y + wLevel + 0, 
                    textY, 
                    20);
        } else {
            drawDigits(
                    graphics, 
                    bombCounts[0] + "/" + maxHpValues[0], 
                    row5Y + wLevel + 0, 
                    textY, 
                    20);
        }
        DrawUtil.resetClip(graphics);
        Settings.useSystemFont = false;
    }
    
    /**
     * Digits and '/' map to sprites 0 to 10; any other character gives an index out of range.
     */
    private static void drawDigits(Graphics graphics, String digits, int x, int y, int anchor) {
        if (guardCode5 != Integrity.codes[5]) {
            return;
        }
        int i;
        int j;
        i = x;
        for (j = 0; j < digits.length(); j++) {
            int idx = digits.charAt(j) == '/' ? 10 : digits.charAt(j) - '0';
            digitSprites[idx].draw(graphics, i, y, anchor);
            i += digitSprites[idx].width;
        }
    }

    private void drawOverlay(Graphics graphics) {
        if (guardCode0 != Integrity.codes[0]) {
            return;
        }
        if (dirty || hasSelection) {
            if (blinkOn2) {
                arrowIcons[0].draw(graphics, 236, cursorY + 4, 24);
            }
        } else if (gemTotal > 0) {
            arrowIcons[1].draw(graphics, 236, cursorY + 4, 24);
        }
        // Soft-key mask: 1 when something is active or entries exist, otherwise 4; 16 is added
        // when the board is idle.
        int mask = ((inView || dirty
                             || boardView.phase == 1 
                             || boardView.phase == 2) 
                        || hasEntries(0)) 
                ? 1 : 4;
        if (!dirty && !inView && boardView.phase == 0) {
            mask |= 16;
        }
        if (inView) {
            if (messageLines == null) {
                paintPanel(graphics);
            }
        } else if (!dirty && statusText != null && boardView.phase != 1 && boardView.phase != 2) {
            int y = 318 - DrawUtil.fontHeights[DrawUtil.fontIndex] / 2;
            int x = DrawUtil.softKeyIcons[0].width + 6;
            if (currentLevel != null) {
                currentLevel.draw(graphics, x, y - 1, 6);
                x += currentLevel.width + 1;
            }
            DrawUtil.drawString(DrawUtil.fontIndex, graphics, statusText, x, 318, 68);
        }
        if (!dirty && currentMessage != null) {
            messageIcon.drawTopLeft(graphics, 1, cursorY + 1);
            int x = messageIcon.width + 2;
            int y = cursorY + 1;
            for (int i = 0; i < currentMessage.length; i++) {
                DrawUtil.drawString(DrawUtil.fontIndex, graphics, currentMessage[i], x, y, 20);
                y += DrawUtil.fontHeights[DrawUtil.fontIndex] + 1;
            }
        }
        DrawUtil.drawSoftKeys(graphics, mask);
    }

    public final boolean intersectsView(int px, int py, int w, int h) {
        if (guardCode7 != Integrity.codes[7]) {
            return false;
        }
        int t = originY;
        int b = t + panelHeight;
        int l = originX;
        int r = l + 240;
        // Inclusive overlap test against the 240-wide view, so rectangles that only touch the edge
        // also count.
        return py <= b && py + h >= t && px <= r && px + w >= l;
    }

    public final void showMessage(String text) {
        if (guardCode4 != Integrity.codes[4]) {
            return;
        }
        queueMessage(text, -1, -1);
    }

    public final void queueMessageWithObject(String text, Unit object) {
        if (guardCode5 != Integrity.codes[5]) {
            return;
        }
        itemList.addElement(text);
        pendingArgs.addElement(new int[] { object.serialId });
    }

    /**
     * Messages whose text is already queued are dropped. p and q of -1 mean no highlight.
     */
    public final void queueMessage(String text, int p, int q) {
        if (guardCode3 != Integrity.codes[3]) {
            return;
        }
        // Only texts still waiting are compared; the message now on screen has been removed from
        // the queue, so the same text can be queued again.
        boolean dup = false;
        Enumeration e = itemList.elements();
        while (e.hasMoreElements()) {
            if (text.equals(e.nextElement())) { dup = true; break; }
        }
        if (!dup) {
            itemList.addElement(text);
            pendingArgs.addElement(new int[] { p, q });
        }
    }

    /**
     * Called once per tick. A queued message is shown for 40 ticks, and its highlight lasts 100
     * ticks, so it outlives the text.
     */
    private void updateMessages() {
        if (guardCode3 != Integrity.codes[3]) {
            return;
        }
        if (currentMessage == null) {
            if (itemList.size() > 0) {
                String text = (String)itemList.elementAt(0);
                int[] args = (int[])pendingArgs.elementAt(0);
                currentMessage = DrawUtil.wrapText(
                        text, 240 - messageIcon.width - arrowIcons[0].width - 6, DrawUtil.fontIndex);
                // Two values mean a highlight position; one value is a unit's serialId and is
                // resolved to a unit when the message is shown.
                if (args.length == 2) {
                    if (args[0] != -1) {
                        highlightX = args[0];
                        doorIndex2 = args[1];
                    }
                } else {
                    doorObject = findUnitById(args[0]);
                }
                itemList.removeElementAt(0);
                pendingArgs.removeElementAt(0);
                messageTimer = 40;
                highlightTimer = 100;
            }
        } else {
            messageTimer--;
            if (messageTimer <= 0) {
                currentMessage = null;
                doorObject = null;
            }
        }
        if (bannerTimer > 0) {
            bannerTimer--;
        }
        if (highlightTimer > 0) {
            highlightTimer--;
            if (highlightTimer <= 0) {
                highlightX = -1;
                doorIndex2 = -1;
                doorObject = null;
            }
        }
    }

    /**
     * Re-adding a unit first detaches it, so it appears in only one list. Owner 0 goes to the
     * pending lists, others to the deferred lists. Coordinates are stored as bytes, so values
     * outside -128..127 wrap.
     */
    public final void addStaticObject(Unit unit, int tx, int ty, int dx, int dy) {
        if (guardCode3 != Integrity.codes[3]) {
            return;
        }
        if (containsObject(unit)) {
            detachObject(unit);
        }
        if (unit.getOwner() == 0) {
            pendingNodes.addElement(unit);
            pendingData.addElement(new byte[] { (byte)tx, (byte)ty, (byte)dx, (byte)dy });
            return;
        }
        deferredNodes.addElement(unit);
        deferredData.addElement(new byte[] { (byte)tx, (byte)ty, (byte)dx, (byte)dy });
    }

    public final boolean containsObject(Unit unit) {
        if (guardCode3 != Integrity.codes[3]) {
            return false;
        }
        return pendingNodes.contains(unit) || deferredNodes.contains(unit);
    }

}
