import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen
{
   public static byte[] typeCodes;
   public static byte[] typeFlags;
   public static byte[] typeLevels;
   public static short[][] shortTables;
   public static byte[][] byteTables;
   public static short[] shortValues;
   public static short[] shortLimits;
   public static byte[] hintBytes;
   public static short[] extraValues;
   public static byte[] rangeBytes;
   public static byte[] healthData;
   public static byte[] levelBytes;
   public static byte[][] itemLists;
   public static byte[] modeBytes;
   public static byte[][] effectLists;
   public static byte[] effectTypes;
   public static byte[] levelTable;
   public static short[][] costTable;
   public static byte[] itemIds;
   public static byte[] itemCounts;
   public static byte[] switchIds;
   public static int[] intValues;
   public static int[] intLimits;
   public static byte[][] flagRows;
   public static short[][][] shortGrids;
   public static int[] intOffsets;
   public static byte[] stepBytes;
   public static byte[] sizeBytes;
   public static byte[] kindBytes;
   public static byte[] iconD;
   public int anchorX;
   public int MODE_PLACE = 1;
   public int viewHeight;
   public int originX;
   public int originY;
   public short[] barX;
   public short[] barY2;
   public boolean actionPending;
   public int cursor;
   public int cursorRow2 = -1;
   public Unit activeNode;
   public boolean hasMessage;
   public int lastAction = -1;
   public int[] cellIndexBuffer;
   public int bossHealth;
   public int bossPhase;
   public int enemyCount;
   public int bulletCount;
   public int coinCount;
   public int gridH;
   public int columnCount;
   public int cellX;
   public int cellY;
   public int barY;
   public int barHeight;
   public String message;
   public int fadeLevel;
   public int messageX;
   public int menuIndex;
   public boolean helpShown;
   public boolean detailOpen;
   public int detailY;
   public String[] labels;
   public int detailHeight;
   public boolean[] blockedGrid;
   public static int cellWidth;
   public static int cellHeight;
   public boolean dirty;
   public Unit focusUnit;
   public Unit[][] doorObjects;
   public Unit[][] buildPath;
   public Vector[] pathQueues;
   public Unit coinObject;
   public Vector messageList = new Vector();
   public Unit boardView;
   public int blinkTimer;
   public Sprite currentLevel;
   public static Sprite[] frameSets;
   public static Sprite[] hudFrames;
   public static Sprite[] ribbonFrames;
   public static Sprite[] digitSprites;
   public ZonePlanner[] cellInfo;
   public int[] counters;
   public byte[][] enemyPaths;
   public boolean[] enabled;
   public int stageTime;
   public int delay;
   public boolean changed;
   public byte[] cellCounts;
   public int currentRow;
   // Integrity values compared with Checks.tokens; on a mismatch the methods do nothing.
   public static int checkToken0 = 6012;

   public static int checkToken1 = 63150;

   public static int checkToken2 = 43315;

   public static int checkToken3 = 43640;

   public static int checkToken4 = 24041;

   public static int checkToken5 = 34093;

   public static int checkToken6 = 44187;

   public static int checkToken7 = 40982;

    public final boolean containsUnit(Unit unit) {
    if(checkToken6 != Checks.tokens[6])
    return false;
        return pathQueues[unit.getOwner()].contains(unit);
    }

    private boolean hasEntries(int owner) {
    if(checkToken4 != Checks.tokens[4])
    return false;
        if (pathQueues[owner].size() > 0) {
            return true;
        }
        return false;
    }

    public final int indexOfUnit(Unit unit) {
    if(checkToken6 != Checks.tokens[6])
    return 0;
        return pathQueues[unit.getOwner()].indexOf(unit);
    }

    private void checkUnit(Unit unit) {
    if(checkToken3 != Checks.tokens[3])
    return;
        if (!unit.isActive()) {
            return;
        }
        // A zero in attributes[12] marks the unit as idle; an idle unit is dropped as soon as
        // canAct(true) fails, the others only when canAct(false) fails as well.
        boolean idle = unit.attributes[12] == 0;
        if (!unit.canAct(true)) {
            if (idle) {
                dropNode(unit);
            } else if (!unit.canAct(false)) {
                dropNode(unit);
            }
        }
    }

    public static int toCell(int pos) {
    if(checkToken6 != Checks.tokens[6])
    return 0;
        // Positions are fixed point with 8 fraction bits and a cell is 48 pixels wide, so 24576
        // becomes 96 pixels and then cell 2.
        return (pos >> 8) / 48;
    }

    public static int toCellIndex(int pos) {
    if(checkToken4 != Checks.tokens[4])
    return 0;
        // This does the same sum as toCell but is gated by a different check token.
        return (pos >> 8) / 48;
    }

    /**
     * Keeps the focus unit at horizontal pixel 120, the middle of the 240 pixel screen, and
     * vertically in the middle of viewHeight.
     */
    private void centerView(boolean snap) {
    if(checkToken0 != Checks.tokens[0])
    return;
        if (focusUnit != null) {
            int[] pos = pixelToCell(focusUnit.posX >> 8, focusUnit.posY >> 8, cellWidth, cellHeight);
            int targetX = pos[0] - 120;
            int targetY = pos[1] - viewHeight / 2;
            if (snap) {
                originX = targetX;
                originY = targetY;
            } else {
                // Move halfway towards the target, snapping when the step becomes zero.
                int dx = (targetX - originX) / 2;
                int dy = (targetY - originY) / 2;
                // With a gap of 1 pixel, halving gives 0, so without this snap the origin would
                // stop one pixel short of the target.
                if (dx == 0 && originX != targetX) {
                    originX = targetX;
                } else {
                    originX += dx;
                }
                if (dy == 0 && originY != targetY) {
                    originY = targetY;
                } else {
                    originY += dy;
                }
            }
        }
    }

    public final void advanceTurn(int owner) {
    if(checkToken2 != Checks.tokens[2])
    return;
        counters[owner]++;
        if (owner == 0) {
            if (actionPending) {
                checkPending();
            }
            showMessage(DrawUtil.format(141, new String[]{getStatusLabel(counters[owner])}));
        }
        Unit[] units = buildPath[owner];
        for (int i2 = 0; i2 < units.length; i2++) {
            Unit unit;
            if ((unit = units[i2]) != null) {
                // Units whose phase is already 0 are not reset again.
                if (unit.phase != 0) {
                    unit.resetTurn(false);
                }
                // A unit standing on the board view's tile changes what that view shows, so the
                // screen is marked for redraw.
                if (unit.tileX == boardView.tileX && unit.tileY == boardView.tileY) {
                    changed = true;
                }
            }
        }
    }

    public final void setCellState(Unit unit, int row, int col, int state) {
    if(checkToken2 != Checks.tokens[2])
    return;
        int owner = unit.getOwner();
        enemyPaths[owner][row] = (byte) col;
        if (owner == 0) {
            if (actionPending) {
                checkPending();
            }
            showMessage(DrawUtil.format(146, new String[]{getComboLabel(unit.attributes[4], col - 1)}));
            int status = col - 1;
            Unit[] units = doorObjects[0];
            for (int i2 = 0; i2 < units.length; i2++) {
                Unit obj;
                if ((obj = units[i2]) != null) {
                    if (obj.getCategory() == row) {
                        int def = Unit.getArmor(status, obj.attributes[12]);
                        int hp;
                        if ((hp = obj.getGrade()) > def) {
                            // Stat 0 is raised by the amount the grade exceeds the armor, in
                            // percent: grade 30 against armor 10 gives stats[0] * 120 / 100. A
                            // grade at or below the armor leaves it unchanged.
                            obj.stats[0] = obj.stats[0] * (100 + hp - def) / 100;
                        }
                    }
                }
            }
            // Player 0 is the local side, so only the other players' planners are told about the
            // move.
            for (int i2 = 0; i2 < DrawUtil.playerCount; i2++) {
                if (i2 == 0) continue;
                cellInfo[i2].queueMove(unit.attributes[4], state);
            }
        }
        changed = true;
    }

    private void buildMoveOptions(Unit unit, int row, boolean show) {
    if(checkToken3 != Checks.tokens[3])
    return;
        if (effectLists[row] != null) {
            Vector v = new Vector();
            for (int c = 0; c < effectLists[row].length; c++) {
                boolean show2 = false;
                byte cell = effectLists[row][c];
                byte type = effectTypes[cell];
                if (iconD[cell] == -1) {
                    show2 = false;
                } else if (!(type != 1 || cell == 0)) {
                    show2 = enabled[0];
                } else {
                    show2 = true;
                }
                // A cell is offered only when its bit is set in stageTime and the player's counter
                // has reached that cell's level in levelTable.
                if (show2 && (stageTime & 1 << cell) != 0 && counters[0] >= levelTable[cell]) {
                    if (type == 2) {
                        // Type 2 entries appear only on the exact level they unlock, and only
                        // while no own unit already has that ability.
                        show2 = counters[0] == levelTable[cell] && !isTargetable(cell);
                    } else if (type == 4) {
                        int idx = DrawUtil.indexOfByte(itemIds, row);
                        // Type 4 entries need the row's position in itemIds to be within the
                        // counter, and the stored path for that position must match the cell's
                        // place in itemCounts minus one.
                        if (!(counters[0] < idx) && enemyPaths[0][idx] == DrawUtil.indexOfByte(itemCounts, cell) - 1 && !hasAbility(unit, cell)) {
                            show2 = true;
                        } else {
                            show2 = false;
                        }
                    }
                    if (show2) {
                        v.addElement(new Integer(cell));
                    }
                }
            }
            cellIndexBuffer = DrawUtil.toIntArray(v);
            // Opening resets both cursors and windows; a refresh only clamps the existing cursor
            // to the rebuilt list.
            if (show) {
                activeNode = unit;
                cursorRow2 = row;
                cursor = 0;
                bossHealth = 0;
                bossPhase = 0;
                hasMessage = false;
                actionPending = true;
            } else {
                scrollMenu(false);
            }
            updateDescription();
        }
    }

    public final void checkPending() {
    if(checkToken1 != Checks.tokens[1])
    return;
        buildMoveOptions(activeNode, cursorRow2, false);
    }

    private boolean isTargetable(int cellIndex) {
    if(checkToken7 != Checks.tokens[7])
    return false;
        Unit[] units = buildPath[0];
        for (int i2 = 0; i2 < units.length; i2++) {
            Unit unit;
            if ((unit = units[i2]) != null && hasAbility(unit, cellIndex)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAbility(Unit unit, int cellIndex) {
    if(checkToken3 != Checks.tokens[3])
    return false;
        int[] skills;
        if ((skills = unit.queues[0]) != null) {
            // The skill queue is stored as (id, amount) pairs, so only even slots hold ids.
            for (int i2 = 0; i2 < skills.length; i2 += 2) {
                if (skills[i2] == cellIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handleInput() {
    if(checkToken4 != Checks.tokens[4])
    return;
        boolean changed = false;
        if (DrawUtil.isHeld(4)) {
            cursor--;
            changed = true;
        } else if (DrawUtil.isHeld(8)) {
            cursor++;
            changed = true;
        } else if (DrawUtil.isPressed(1)) {
            if (activeNode != null && activeNode.queues[0].length > 0) {
                hasMessage = true;
                // Moving to the second list keeps the cursor in the same visible column by adding
                // the difference of the two window offsets; pressing 2 does the reverse.
                cursor += bossPhase - bossHealth;
                changed = true;
            }
        } else if (DrawUtil.isPressed(2)) {
            hasMessage = false;
            cursor += bossHealth - bossPhase;
            changed = true;
        } else if (DrawUtil.isPressed(128)) {
            clearSelection2();
        } else if (DrawUtil.isPressed(16) || DrawUtil.isPressed(64)) {
            executeAction();
        }
        if (changed) {
            scrollMenu(true);
            updateDescription();
        }
    }

    public final void clearSelection2() {
    if(checkToken6 != Checks.tokens[6])
    return;
        if (activeNode != null) {
            activeNode = null;
        }
        cellIndexBuffer = null;
        message = null;
        actionPending = false;
        changed = true;
    }

    public final void scrollMenu(boolean forward) {
    if(checkToken2 != Checks.tokens[2])
    return;
        if (hasMessage) {
            // The unit's queue holds (id, amount) pairs, so its item count is half the array
            // length.
            int[] r = clampScroll(activeNode.queues[0].length / 2, cursor, bossPhase, columnCount, forward);
            cursor = r[0];
            bossPhase = r[1];
        } else {
            int[] r = clampScroll(cellIndexBuffer.length, cursor, bossHealth, columnCount, forward);
            cursor = r[0];
            bossHealth = r[1];
        }
    }

    // Keeps the cursor inside the list and the visible window around it; wraps around when forward is set.
    private static int[] clampScroll(int count, int cursor, int top, int visible, boolean forward) {
    if(checkToken4 != Checks.tokens[4])
    return null;
        if (cursor < 0) {
            if (forward) {
                cursor = count - 1;
                top = Math.max(0, cursor - visible + 1);
            } else {
                cursor = 0;
                top = 0;
            }
        } else if (cursor < top) {
            // A step of one item only needs the window to move by one row, because input changes
            // the cursor by one at a time.
            top--;
        }
        if (cursor > count - 1) {
            if (forward) {
                cursor = 0;
                top = 0;
            } else {
                cursor = count - 1;
                top = Math.max(0, cursor - visible + 1);
            }
        } else if (cursor > top + visible - 1) {
            top++;
        }
        // This pulls the window back when the list has shrunk, for example top 3 in a list of 4
        // with 3 visible becomes top 1; a list shorter than the window keeps top 0.
        if (top + visible > count) {
            top = Math.max(0, count - visible);
        }
        return new int[]{cursor, top};
    }

    public final void updateDescription() {
    if(checkToken5 != Checks.tokens[5])
    return;
        int cell;
        if (hasMessage) {
            cell = activeNode.queues[0][2 * cursor];
        } else {
            cell = cellIndexBuffer[cursor];
        }
        byte type = effectTypes[cell];
        String msg = null;
        if (type == 0) {
            msg = getFrameLabel(0, cell - 8);
        } else if (type == 1) {
            // Type 1 labels and stats are indexed by cell plus one.
            msg = getActionLabel(0, cell - -1);
        } else if (type == 2) {
            msg = DrawUtil.format(114, new String[]{getStatusLabel(cell - 16 + 1)});
        } else if (type == 3) {
            msg = getTitleLabel(cell - 18);
        } else if (type == 4) {
            msg = getComboLabel(activeNode.attributes[4], cell - 24);
        } else if (cell == 22) {
            msg = DrawUtil.getText(192);
            // Leaving the cell 22 entry clears the flag, so the next press shows the prompt again
            // instead of acting on it.
            helpShown = false;
        } else if (cell == 23) {
            msg = DrawUtil.getText(194);
        }
        if (msg != null) {
            setMessage(msg);
        }
        labels = buildDescription(cell);
        if (labels != null) {
            // The detail box is always at least three lines tall plus 4 pixels of padding.
            detailHeight = 4 + Math.max(3, labels.length) * DrawUtil.fontHeights[DrawUtil.currentFont];
            detailY = 15;
        }
        detailOpen = false;
    }

    private static String[] buildDescription(int cell) {
    if(checkToken4 != Checks.tokens[4])
    return null;
        byte type;
        if ((type = effectTypes[cell]) == 2) {
            cell = 16;
        } else if (type == 4) {
            cell = 24;
        } else if (type == 3) {
            return null;
        }
        StringBuffer buf = new StringBuffer(DrawUtil.getText(56 + cell + 1) + "\n\n");
        if (type == 0) {
            int p2 = cell - 8;
            buf.append(DrawUtil.getText(84) + Unit.getAttackValue(0, 2, p2, false) + "\n");
            int t2;
            if ((t2 = Unit.getDefenseValue(0, 2, p2, false)) > 0) {
                byte rand = hintBytes[p2];
                buf.append(DrawUtil.getText(85) + (t2 - rand) + " - " + (t2 + rand) + "\n");
                byte firstStrike = healthData[p2];
                buf.append(DrawUtil.getText(86) + DrawUtil.getText(firstStrike > 1 ? 26 : 27) + "\n");
            }
            byte[] items;
            if ((items = itemLists[p2]) != null) {
                buf.append(DrawUtil.getText(87));
                for (int i2 = 0; i2 < items.length; i2++) {
                    buf.append(getDigitLabel(items[i2]));
                    if (i2 < items.length - 1) {
                        buf.append(", ");
                    }
                }
            }
        } else if (type == 1) {
            int p2 = cell - -1;
            buf.append(DrawUtil.getText(84) + Unit.getAttackValue(0, 3, p2, false));
            int t2;
            if ((t2 = Unit.getDefenseValue(0, 3, p2, false)) > 0) {
                buf.append("\n" + DrawUtil.getText(85) + t2);
            }
        }
        if ((cell = buf.length()) == 0) {
            return null;
        }
        return DrawUtil.wrapLines(buf.toString(), 232, DrawUtil.currentFont);
    }

    private void executeAction() {
    if(checkToken6 != Checks.tokens[6])
    return;
        if (hasMessage) {
            int skill = activeNode.queues[0][2 * cursor];
            applyCost(0, costTable[skill]);
            if (effectTypes[skill] == 0) {
                // Only type 0 skills move the owner's page offset back by one when removed.
                pageOffsets(activeNode.getOwner(), -1);
            }
            activeNode.removeFromQueue(cursor, 1);
        } else {
            int cell = cellIndexBuffer[cursor];
            byte type = effectTypes[cell];
            if (!checkCost(0, costTable[cell])) {
                showMessage(DrawUtil.getText(133));
            } else {
                if (type == 1) {
                    if (cell == 0 || cell == 1) {
                        int n2 = 0;
                        Unit[] units = buildPath[0];
                        for (int i2 = 0; i2 < units.length; i2++) {
                            if (units[i2] != null) {
                                if (units[i2].attributes[4] == 2) {
                                    n2 += 5;
                                } else if (units[i2].attributes[4] == 1) {
                                    n2 += 10;
                                }
                            }
                        }
                        // Units with attributes[4] of 2 count 5 and those with 1 count 10, and the
                        // new one adds 10 for cell 0 or 5 for cell 1; the total may not go above
                        // 30. Example: two units counting 10 each plus cell 0 gives 30, which is
                        // allowed, while a third such unit would be refused.
                        if (n2 + (cell == 0?10:5) > 30) {
                            showMessage(DrawUtil.getText(136));
                            return;
                        }
                    }
                    lastAction = cell + 1;
                    blinkTimer = 2;
                    delay = 15;
                    boardView.phase = 1;
                    setAnchor(2, -1);
                    changed = true;
                    clearSelection2();
                } else if (type == 3) {
                    showCost(0, costTable[cell]);
                    // Cells 18 and 19 use 75 as their value, all others 100.
                    int evo = (cell == 18 || cell == 19?75:100);
                    showValue(0, DrawUtil.indexOfByte(switchIds, cell), evo);
                } else if (type == 0 || type == 2 || type == 4) {
                    activeNode.queueItem(cell);
                    if (type == 2 || type == 4) {
                        checkPending();
                    }
                } else if (cell == 22) {
                    // Cell 22 needs two presses: the first only shows a prompt, the second applies
                    // damage equal to the unit's stats[0].
                    if (helpShown) {
                        activeNode.takeDamage(null, activeNode.stats[0]);
                        clearSelection2();
                    } else {
                        helpShown = true;
                        setMessage(DrawUtil.getText(193));
                    }
                } else if (cell == 23) {
                    boardView.setTile(activeNode.attributes[7], activeNode.attributes[8]);
                    boardView.phase = 2;
                    actionPending = false;
                }
            }
        }
    }

    private void setMessage(String s) {
    if(checkToken6 != Checks.tokens[6])
    return;
        message = s;
        int width = DrawUtil.textWidth(DrawUtil.currentFont, s);
        fadeLevel = 2;
        if (width > 236) {
            // Text wider than 236 pixels gets a negative start; a width of 300 gives 2 - 64 - 2 =
            // -64.
            messageX = 2 - (width - 236) - 2;
            menuIndex = 10;
        } else {
            menuIndex = -1;
        }
    }

    private void refreshDetail() {
    if(checkToken1 != Checks.tokens[1])
    return;
        if (DrawUtil.soundOn) {
            detailOpen = true;
        }
    }

    private void paintPanel(Graphics g) {
    if(checkToken0 != Checks.tokens[0])
    return;
        // Font metrics are turned on only while the panel is painted and turned off again at the
        // end, so drawing elsewhere uses the digit sprites.
        Display.useFontMetrics = true;
        paintList(g, cellX, cellY, enemyCount, bulletCount, coinCount, cellIndexBuffer, bossHealth, columnCount, hasMessage?-1:cursor, 0);
        if (activeNode != null) {
            paintList(g, cellX, barY, enemyCount, bulletCount, gridH, activeNode.queues[0], bossPhase, columnCount, hasMessage?cursor:-1, 1);
        }
        // The message bar sits just above the bottom panel image on the 320 pixel tall screen.
        int y = 320 - DrawUtil.panelImage.height - barHeight;
        g.setColor(3155992);
        g.fillRect(0, y, 240, barHeight);
        DrawUtil.drawText(DrawUtil.currentFont, g, message, fadeLevel, y, 20);
        int h2;
        if (!hasMessage) {
            h2 = (Display.useFontMetrics?DrawUtil.fontHeights[DrawUtil.currentFont]:(int) digitSprites[0].height);
            int cost;
            short[] stats;
            // The cost row is drawn only when at least one of the three costs is not zero.
            if ((stats = costTable[cost = cellIndexBuffer[cursor]])[0] != 0 || stats[1] != 0 || stats[2] != 0) {
                short[] raw = scaleCosts(0, stats);
                int textY = 320 - DrawUtil.panelImage.height - h2;
                int iconY = textY + h2 / 2;
                int i2;
                for (i2 = 0; i2 < 3; i2++) {
                    hudFrames[1 + i2].draw(g, (int) barX[i2], iconY, 6);
                    String text = "" + stats[i2];
                    // A positive value after scaling gets a highlighted background behind the cost
                    // text.
                    if (raw[i2] > 0) {
                        int w2;
                        if (Display.useFontMetrics) {
                            w2 = DrawUtil.textWidth(DrawUtil.currentFont, text);
                        } else {
                            w2 = text.length() * digitSprites[0].width;
                        }
                        g.setColor(10423571);
                        g.fillRect((int) barY2[i2], textY, w2, (Display.useFontMetrics?barHeight / 2:(int) digitSprites[0].height));
                    }
                    if (Display.useFontMetrics) {
                        DrawUtil.drawText(DrawUtil.currentFont, g, text, (int) barY2[i2], textY, 20);
                    } else {
                        drawDigits(g, text, (int) barY2[i2], textY, 20);
                    }
                }
            }
        }
        if (detailOpen && labels != null) {
            y = cellY - barHeight - 2 - detailHeight;
            if (activeNode != null && activeNode.queues[0].length > 0) {
                // The box moves up by one ribbon row when the unit's queue row is also shown.
                y -= 4 + ribbonFrames[0].height;
            }
            DrawUtil.fillRect(g, 2, y, 236, detailHeight, -1728053248);
            y += 2;
            for (h2 = 0; h2 < labels.length; h2++) {
                DrawUtil.drawText(DrawUtil.currentFont, g, labels[h2], 4, y, 20);
                y += DrawUtil.fontHeights[DrawUtil.currentFont];
            }
        }
        DrawUtil.resetClip(g, 16);
        Display.useFontMetrics = false;
    }

    private void paintList(Graphics g, int x, int y, int leftX, int rightX, int arrowY, int[] values, int start, int count, int sel, int col) {
    if(checkToken4 != Checks.tokens[4])
    return;
        // In list kind 1 the values are (id, amount) pairs.
        boolean grouped = col == 1;
        int cellSize = ribbonFrames[0].height + 2;
        int top = y + 2;
        if (!grouped) {
            DrawUtil.drawImage(g, DrawUtil.panelImage, 0, y, 240);
        }
        int drawX = x;
        int drawY = top;
        int end = grouped ? values.length / 2 : values.length;
        int drawn = 0;
        for (int idx = start; idx < end && drawn < count; idx++, drawn++) {
            // Grouped lists fill every slot, black when not selected; plain lists fill only the
            // selected slot.
            if (idx == sel || grouped) {
                g.setColor(idx == sel?(col == 2?47616:16777215):0);
                g.fillRect(drawX - 1, drawY - 1, cellSize, cellSize);
            }
            ribbonFrames[iconD[grouped?values[2 * idx]:values[idx]]].draw(g, drawX, drawY);
            if (grouped) {
                if (idx == 0) {
                    int maxhp;
                    // The shade covers the missing share of health: 50 of 100 on a 20 pixel icon
                    // gives (100 - 50) * 20 / 100 = 10 pixels. A max of zero counts as no health,
                    // so the whole icon is shaded.
                    int sy = (100 - ((maxhp = activeNode.stats[4]) == 0?0:100 * activeNode.stats[3] / maxhp)) * ribbonFrames[0].height / 100;
                    DrawUtil.fillRect(g, drawX, drawY, ribbonFrames[0].width, sy, -1776689094);
                }
                int amount;
                // An amount of one is not printed.
                if ((amount = values[2 * idx + 1]) > 1) {
                    DrawUtil.drawText(DrawUtil.currentFont, g, "" + amount, drawX + 2, drawY + ribbonFrames[0].height - 2, 68);
                }
            } else if (col == 2) {
                byte flag = flagRows[currentRow][idx];
                // In list kind 2 an entry is greyed while the row's level is not reached or its
                // count is zero.
                if (counters[0] < currentRow || cellCounts[flag] == 0) {
                    DrawUtil.fillRect(g, drawX, drawY, ribbonFrames[0].width, ribbonFrames[0].height, -1437379757);
                }
            }
            drawX += ribbonFrames[0].width + 2;
        }
        if (start > 0) {
            DrawUtil.arrowSprites[0].draw(g, leftX, arrowY);
        }
        // Arrows appear only when items exist before the window or after it.
        if (start + count < end) {
            DrawUtil.arrowSprites[1].draw(g, rightX, arrowY);
        }
    }
}
