import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    public int stateIdle = 0;

    public int MODE_SELECT = 2;

    public boolean soundOn = true;

    public Unit activeNode;

    public String message;

    public String[] countRun;

    public byte[] tileData;

    public byte[] tileState;

    // Packed per-cell bit fields, read and written through mask/shift pairs.
    public int[] cellFlags;

    public boolean[] flags;

    public int mapWidth;

    public int mapHeight;

    public Image backImage;

    public Unit focusUnit;

    public Unit[] bombs;

    public Unit[] allUnits;

    public Unit[][] isWalkable;

    public Unit[][] doorObjects;

    public Unit[][] buildPath;

    public Vector[] pathQueues;

    public Vector effectList = new Vector();

    public Sprite currentLevel;

    public static Sprite[] frameSets;

    public static Sprite[][][] cellSpriteGrid;

    public static byte[][][] levelTiles;

    public ZonePlanner[] cellInfo;

    public short[][] cellAttrs;

    public int bonusCounter;

    public int goldValue;

    public int[] bombCounts;

    public int[] maxHpValues;

    public int[] counters;

    public int pathFlags;

    public byte[] sequenceTable = {0, 6, 4, 2};

    public LinkedBox findNode;

    public Hashtable nodeIndex;

    // Integrity tokens: every method returns a neutral value when its token differs from Checks.tokens.
    public static int checkToken0 = 6012;

    public static byte[] spriteData;

    public static byte[] tileFlags;

    public static byte[] tileTypes;

    public static int checkToken1 = 63150;

    // Pairs of (dx, dy) per direction.
    public static byte[] directionOffsets;

    public static byte[][] animFrames;

    public static int checkToken2 = 43315;

    public static short[] costTable;

    public static byte[] cellLayerG;

    public static short[] offsetsY;

    public static int checkToken3 = 43640;

    public static byte[] soundBytes2;

    public static byte[] cellLayerJ;

    public static byte[][] itemLists;

    public static int checkToken4 = 24041;

    public static byte[][] chunkGrid;

    public static byte[][] bonusTiles;

    public static short[][] abilityTable;

    public static byte[] tileIndexMap;

    public static short[] bombTimes;

    public static byte[] altBytes;

    public static int checkToken5 = 34093;

    public static int[] cellSeeds;

    public static short[][] shortMoves;

    public static byte[][] flagRows;

    public static int[] pageOffsets;

    public static int[] countAdjacent;

    public static byte[] heightBytes;

    public static byte[] clearCredits;

    public static int checkToken6 = 44187;

    public static int checkToken7 = 40982;

    public static int directionBetween(int x1, int y1, int x2, int y2) {
        int viewDir = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (checkToken7 != Checks.tokens[7])
            return 0;
        if (Math.abs(dy) == 0) {
            if (dx > 0) {
                viewDir = 4;
            } else {
                viewDir = 0;
            }
        } else {
            if (Math.abs(dx) == 0) {
                if (dy > 0) {
                    viewDir = 2;
                } else {
                    viewDir = 6;
                }
            } else {
                if (dx < 0) {
                    if (dy < 0) {
                        viewDir = 7;
                    } else {
                        viewDir = 1;
                    }
                } else {
                    if (dy < 0) {
                        viewDir = 5;
                    } else {
                        viewDir = 3;
                    }
                }
            }
        }
        return viewDir;
    }

    public static int primaryDirection(int x1, int y1, int x2, int y2) {
        if (checkToken1 != Checks.tokens[1])
            return 0;
        return (Math.abs(x2 - x1) < Math.abs(y2 - y1))
                ? directionBetween(x1, y1, x1, y2) : directionBetween(x1, y1, x2, y1);
    }

    public final void setTileValue(int x, int y, int tile) {
        if (checkToken1 != Checks.tokens[1])
            return;
        if (!inBounds(x, y))
            return;
        this.tileData[x * this.mapHeight + y] = (byte) tile;
        // The remembered tileState copy only follows tileData on cells whose 508 field is nonzero.
        if (testFlag(508, 2, x, y, false))
            this.tileState[x * this.mapHeight + y] = (byte) tile;
    }

    // Walks an outward square spiral from the start cell until a cell matches the given mode.
    public final int[] findNextCell(int startX, int startY, int mode, int startDir, int maxSteps, int[] param) {
        if (checkToken1 != Checks.tokens[1])
            return null;

        // With no start direction, one of the four orthogonal directions in sequenceTable is
        // picked at random, and the turn sense is random too, so repeated searches spread out
        // evenly.
        int viewDir = (startDir == -1) ? this.sequenceTable[Main.randomInt(4)] : startDir;
        boolean flag = (Main.randomInt(2) == 0);
        boolean flag2 = false;
        int countSteps2 = 1;
        int countSteps3 = 1;
        int counter = 0;
        int offsetX = startX, offsetY = startY;
        int startTries = 0;
        while (true) {
            // The spiral turns 90 degrees (two direction steps) each time a leg runs out; every
            // second turn lengthens the leg by one, giving legs of 1,1,2,2,3,3... cells around the
            // start.
            offsetX += directionOffsets[2 * viewDir];
            offsetY += directionOffsets[2 * viewDir + 1];
            if (--countSteps3 <= 0) {
                if (++counter == 2) {
                    counter = 0;
                    countSteps2++;
                }
                countSteps3 = countSteps2;
                if (flag) {
                    viewDir = (viewDir + 2) % 8;
                } else {
                    viewDir -= 2;
                    if (viewDir < 0) {
                        viewDir += 8;
                    }
                }
            }

            // Out-of-map cells are still stepped over; they only fail the test, so the spiral
            // keeps its shape near edges.
            if (mode == 0) {
                flag2 = (inBounds(offsetX, offsetY) && isWalkableCell(offsetX, offsetY));
            }
            else if (mode == 1) {
                flag2 = (inBounds(offsetX, offsetY) && !testFlag(1, 0, offsetX, offsetY, false) && isWalkableCell(offsetX, offsetY));
            }
            else if (mode == 2) {
                // In mode 2, param[0] of -1 accepts any special tile; any other value must equal
                // the tileIndexMap position of the cell's tile.
                flag2 = (inBounds(offsetX, offsetY) && !isDeadEnd(offsetX, offsetY, 1) && ((param[0] == -1) ?
                        isSpecialTile(offsetX, offsetY) : (Main.lookupIndex(tileIndexMap, getTileIndex(offsetX, offsetY))
                        == param[0])));
            }
            else if (mode == 3) {
                // Mode 3 ignores map bounds here and leaves them to isPathClear, with param
                // holding the origin cell.
                flag2 = isPathClear(param[0], param[1], offsetX, offsetY);
            }
            // maxSteps counts visited cells, not legs; the cell reached on the last allowed step
            // is not tested and the search returns null.
            startTries = startTries + 1;
            if (startTries >= maxSteps)
                return null;
            if (flag2)
                return new int[]{offsetX, offsetY};
        }
    }

    public final int[] findAttackCell(Unit attacker, Unit target, boolean other) {
        if (checkToken2 != Checks.tokens[2])
            return null;
        int minDis = 2147483647;
        int bestX = -1;
        int bestY = -1;
        // With other set, the scan covers the target's footprint grown by one cell on each side,
        // from (tileRow, tileCol) to (state[5], state[6]).
        for (int x = target.tileRow - (other ? 1 : 0); x <= target.state[5] + (other ? 1 : 0); x++) {
            for (int y = target.tileCol - (other ? 1 : 0); y <= target.state[6] + (other ? 1 : 0); y++) {
                // Ring cells must be unblocked and either walkable and free of bit 0, or the
                // attacker's own cell in state[14]/state[15]; without other, every footprint cell
                // counts.
                if ((!other || !testFlag(512, 9, x, y, false)) && (!other ||
                        (x == attacker.state[14] && y == attacker.state[15]) || (isWalkableCell(x, y) &&
                        !hasFlag(1, 0, x, y)))) {

                    // Manhattan distance from the attacker; the first cell at the minimum wins,
                    // and if none qualifies the result is {-1, -1}.
                    int dis = Math.abs(attacker.tileRow - x) + Math.abs(attacker.tileCol - y);
                    if (dis < minDis) {
                        minDis = dis;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        return new int[]{bestX, bestY};
    }

    public final int getTileIndex(int x, int y) {
        if (checkToken6 != Checks.tokens[6])
            return 0;
        return tileAt(x, y, false);
    }

    private int tileAt(int x, int y, boolean flag) {
        if (checkToken3 != Checks.tokens[3])
            return 0;
        // Passing flag true reads the remembered copy unless revealAll is set; false always reads
        // live data.
        return (Main.revealAll || !flag)
                ? this.tileData[x * this.mapHeight + y] : this.tileState[x * this.mapHeight + y];
    }

    public final int pickCellSprite(int x, int y) {
        if (checkToken3 != Checks.tokens[3])
            return 0;
        int tile = tileAt(x, y, true);
        int spriteId = tile;
        // Bits 17 and up of the cell hold the remaining amount, which picks a worn sprite by
        // fraction of the tile's capacity.
        int amount = cellValue(536739840, 17, x, y);
        short capacity = bombTimes[Main.lookupIndex(tileIndexMap, tile)];
        // Tiles 0/1 switch to 76/77 below half capacity; walls and gates use thirds. Example:
        // capacity 90, amount 25 is below 30, so a wall shows 79; amount 50 is below 60, so 78.
        if (tile == 0 || tile == 76) {
            if (amount < capacity / 2)
                spriteId = 76;
        }
        else if (tile == 1 || tile == 77) {
            if (amount < capacity / 2) {
                spriteId = 77;
            }
        } else if (isWallTile(tile)) {
            if (amount < capacity / 3) {
                spriteId = 79;
            }
            else if (amount < 2 * capacity / 3) {
                spriteId = 78;
            }
        }
        else if (isGateTile(tile)) {
            if (amount < capacity / 3) {
                spriteId = 75;
            }
            else if (amount < 2 * capacity / 3) {
                spriteId = 74;
            }
        }
        return spriteId;
    }

    private static boolean isHeightBlocked(int terrain, boolean other) {
        if (checkToken5 != Checks.tokens[5])
            return false;
        if (other) {
            if (terrain != -1 && heightBytes[2 * terrain] >= 100)
                return true;
            return false;
        }
        // Without other, terrains 0 and 1 and -1 never block; otherwise a height byte of 100 or
        // more blocks.
        if (terrain == 0 || terrain == 1 || terrain == -1 || heightBytes[2 * terrain] < 100) {
            return false;
        }
        return true;
    }

    public final void setCellFlags(int mask, int shift, int x, int y, int value, boolean checkBounds) {
        if (checkToken2 != Checks.tokens[2])
            return;
        if (checkBounds && !inBounds(x, y))
            return;
        // Field 7168 holds values 0 to 4 only; anything outside is dropped and the old value
        // stays.
        if (mask == 7168)
            if (value < 0 || value > 4)
                return;
        // Clear the field before OR-ing, so a smaller value fully replaces a larger one; value is
        // not masked, so a too-large value spills into neighbouring bits.
        this.cellFlags[x * this.mapHeight + y] &= ~mask;
        this.cellFlags[x * this.mapHeight + y] |= value << shift;
        // Writes to the blocked bit (512) also update the remembered flags copy, but only on cells
        // whose 508 field is nonzero.
        if (mask == 512)
            if (testFlag(508, 2, x, y, false))
                this.flags[x * this.mapHeight + y] = (value != 0);
    }

    public final void addCellBits(int mask, int shift, int x, int y, int count) {
        if (checkToken6 != Checks.tokens[6])
            return;
        addCellBitsTo(mask, shift, x, y, count, true);
    }

    public final void addCellBitsTo(int mask, int shift, int x, int y, int amount, boolean checkBounds) {
        if (checkToken5 != Checks.tokens[5])
            return;
        // Read-modify-write: the sum is not clamped, so it can overflow the field width unless the
        // mask is 7168.
        int value = cellValue(mask, shift, x, y);
        value += amount;
        setCellFlags(mask, shift, x, y, value, checkBounds);
    }

    public final int cellValue(int mask, int shift, int x, int y) {
        if (checkToken5 != Checks.tokens[5])
            return 0;
        return readCellBits(mask, shift, x, y, true);
    }

    private int readCellBits(int mask, int shift, int x, int y, boolean checkBounds) {
        if (checkToken5 != Checks.tokens[5])
            return 0;
        if (checkBounds && !inBounds(x, y))
            return 0;
        // Cells are stored column-major: index x * mapHeight + y.
        return (this.cellFlags[x * this.mapHeight + y] & mask) >> shift;
    }

    public final void syncTileState(int x, int y) {
        if (checkToken0 != Checks.tokens[0])
            return;
        this.tileState[this.mapHeight * x + y] = this.tileData[this.mapHeight * x + y];
        this.flags[this.mapHeight * x + y] = isBlockedCell(x, y, false);
    }

    public final boolean isBlockedCell(int x, int y, boolean other) {
        if (checkToken2 != Checks.tokens[2])
            return false;
        // With other true the remembered flags answer unless revealAll is set; otherwise the live
        // 512 bit.
        return (Main.revealAll || !other)
                ? hasFlag(512, 9, x, y) : this.flags[x * this.mapHeight + y];
    }

    public final boolean hasFlag(int mask, int shift, int x, int y) {
        if (checkToken2 != Checks.tokens[2])
            return false;
        return testFlag(mask, shift, x, y, true);
    }

    public final boolean testFlag(int mask, int shift, int x, int y, boolean checkBounds) {
        if (checkToken0 != Checks.tokens[0])
            return false;
        // With revealAll, masks 2 and 508 always test true, so every cell counts as seen.
        if (Main.revealAll)
            if (mask == 2 || mask == 508)
                return true;
        if (readCellBits(mask, shift, x, y, checkBounds) != 0)
            return true;
        return false;
    }

    public final boolean isWalkableCell(int x, int y) {
        if (checkToken1 != Checks.tokens[1])
            return false;
        return hasTerrain(x, y, true);
    }

    private boolean hasTerrain(int x, int y, boolean checkBounds) {
        if (checkToken2 != Checks.tokens[2])
            return false;
        if (checkBounds && !inBounds(x, y))
            return false;

        if (Main.indexOf(altBytes, getTileIndex(x, y)) == -1)
            return false;
        return true;
    }

    public final boolean isSpecialTile(int x, int y) {
        if (checkToken6 != Checks.tokens[6])
            return false;
        return isSpecialIndex(getTileIndex(x, y));
    }

    public static boolean isSpecialIndex(int type) {
        if (checkToken2 != Checks.tokens[2])
            return false;
        if (Main.indexOf(clearCredits, type) != -1)
            return true;
        return false;
    }

    private static boolean isWallTile(int id) {
        if (checkToken4 != Checks.tokens[4])
            return false;
        if (id != 5)
            if (id != 78)
                if (id != 79)
                    return false;
        return true;
    }

    private static boolean isGateTile(int id) {
        if (checkToken5 != Checks.tokens[5])
            return false;
        if (id != 6)
            if (id != 74)
                if (id != 75)
                    return false;
        return true;
    }

    public final boolean isSpecialCell(int x, int y) {
        if (checkToken2 != Checks.tokens[2])
            return false;
        return isSpecialTile(x, y);
    }

    public final boolean inBounds(int x, int y) {
        if (checkToken0 != Checks.tokens[0])
            return false;
        return isInside(x, y, this.mapWidth, this.mapHeight);
    }

    public static boolean isInside(int x, int y, int mapWidth, int mapHeight) {
        if (checkToken6 != Checks.tokens[6])
            return false;
        if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1)
            return false;
        return true;
    }

    public static int chebyshevDistance(int x1, int y1, int x2, int y2) {
        if (checkToken7 != Checks.tokens[7])
            return 0;
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    // Within the square of the given range, except its exact diagonal corners when range > 1.
    public static boolean isWithinRange(int x1, int y1, int x2, int y2, int range) {
        if (checkToken4 != Checks.tokens[4])
            return false;
        if (chebyshevDistance(x1, y1, x2, y2) > range)
            return false;
        // Exact diagonal corners at the range are excluded only for range above 1. Example: range
        // 2 rejects (2,2) but accepts (2,1); range 1 accepts (1,1).
        if (range > 1)
            if (Math.abs(x1 - x2) == Math.abs(y1 - y2))
                if (Math.abs(x1 - x2) == range)
                    return false;
        return true;
    }

    public final boolean isAttackable(Unit attacker, Unit target, int distance) {
        if (checkToken5 != Checks.tokens[5])
            return false;
        // Kind 2 units use their own cell; others use the footprint point from getSpriteFrames
        // nearest the other unit's origin, read as triples of (dx, dy, extra).
        int attackerX = 0, attackerY = 0;
        if (attacker.kind == 2) {
            attackerX = attacker.tileRow;
            attackerY = attacker.tileCol;
        } else {
            int minDis = 2147483647;
            byte[] arr = getSpriteFrames(0, attacker.state[4]);
            for (int i = 0; i < arr.length; i += 3) {
                int offsetX = attacker.tileRow + arr[i];
                int offsetY = attacker.tileCol + arr[i + 1];
                int value = chebyshevDistance(offsetX, offsetY, target.tileRow, target.tileCol);
                if (value < minDis) {
                    minDis = value;
                    attackerX = offsetX;
                    attackerY = offsetY;
                }
            }
        }
        int targetX = 0, targetY = 0;
        if (target.kind == 2) {
            targetX = target.tileRow;
            targetY = target.tileCol;
        } else {
            int minDis = 2147483647;
            byte[] points = getSpriteFrames(0, target.state[4]);
            for (int i = 0; i < points.length; i += 3) {
                int offsetX = target.tileRow + points[i];
                int offsetY = target.tileCol + points[i + 1];
                int value = chebyshevDistance(offsetX, offsetY, attacker.tileRow, attacker.tileCol);
                if (value < minDis) {
                    minDis = value;
                    targetX = offsetX;
                    targetY = offsetY;
                }
            }
        }

        // Each side picks its nearest point relative to the other's origin, not the other's chosen
        // point.
        return isWithinRange(attackerX, attackerY, targetX, targetY, distance);
    }

    public final boolean hasResources(int id, short[] resources) {
        if (checkToken1 != Checks.tokens[1])
            return false;
        // All three resource types must be met; any shortfall fails.
        if (this.cellAttrs[id][0] >= resources[0])
            if (this.cellAttrs[id][1] >= resources[1])
                if (this.cellAttrs[id][2] >= resources[2])
                    return true;
        return false;
    }

    private short[] missingResources(int id, short[] resources) {
        if (checkToken5 != Checks.tokens[5])
            return null;
        short[] value = {(short) Math.max(0, resources[0] - this.cellAttrs[id][0]),
                (short) Math.max(0, resources[1] - this.cellAttrs[id][1]),
                (short) Math.max(0, resources[2] - this.cellAttrs[id][2])};
        return value;
    }

    public final int scarcestResource(int id) {
        if (checkToken1 != Checks.tokens[1])
            return 0;
        // Ties keep the lowest type; returns 0, 1 or 2.
        int bestType = -1;
        int bestValue = 2147483647;
        for (int type = 0; type < 3; type++) {
            if (this.cellAttrs[id][type] < bestValue) {
                bestValue = this.cellAttrs[id][type];
                bestType = type;
            }
        }
        return bestType;
    }

    public final void addResources(int id, short[] amounts) {
        if (checkToken3 != Checks.tokens[3])
            return;
        for (int i = 0; i < 3; i++) {
            // Gains clamp at 29999 to stay inside a short.
            this.cellAttrs[id][i] = (short) Math.min(29999, this.cellAttrs[id][i] + amounts[i]);
        }
    }

    public final void addResource(int id, int type, int amount) {
        if (checkToken5 != Checks.tokens[5])
            return;

        addResources(id, new short[]{(type == 0) ? (short) amount : 0,
                (type == 1) ? (short) amount : 0,
                (type == 2) ? (short) amount : 0});
    }

    public final void spendResources(int id, short[] resources) {
        if (checkToken4 != Checks.tokens[4])
            return;
        for (int i = 0; i < 3; i++)
            this.cellAttrs[id][i] = (short) (this.cellAttrs[id][i] - resources[i]);
    }

    public final void addBombCount(int id, int bombCount) {
        if (checkToken0 != Checks.tokens[0])
            return;
        this.bombCounts[id] += bombCount;
    }

    public final void addMaxHp(int id, int hp) {
        if (checkToken6 != Checks.tokens[6])
            return;
        this.maxHpValues[id] += hp;
    }

    public final void advanceTime(int time, int row, int col, boolean discovered, Unit target) {
        if (checkToken7 != Checks.tokens[7])
            return;
        this.bonusCounter += time;
        // Each level costs 3000 times the next level number. Example: goldValue 0 needs 3000;
        // after the rise 3000 is subtracted and level 2 needs 6000.
        if (this.bonusCounter >= 3000 * (this.goldValue + 1)) {
            this.goldValue++;
            this.bonusCounter -= 3000 * this.goldValue;
            this.pathFlags = 0;
            showMessage(Main.getText(134));
            if (Main.hintsEnabled && !Main.hintShown[0]) {
                Main.hintShown[0] = true;

                if (!Main.isHintSuppressed()) {
                    executeCommand(new short[]{0, 94, 1, 88});
                }
            }
        }
        if (discovered) {
            // Cell centres are 48 pixels apart, offset back by 24.
            queueAdd(Unit.createCarrier(col * 48 - 24, row * 48 - 24, 2 * target.getSelectionOffset() << 8, time));
        }
    }

    public final Unit findUnitAt(int row, int col) {
        if (checkToken5 != Checks.tokens[5])
            return null;
        return findUnitMatch(row, col, 0, -1, -1);
    }

    private Unit findUnitMatch(int row, int col, int ownerMode, int owner, int kind) {
        if (checkToken5 != Checks.tokens[5])
            return null;
        Unit[] arr = (ownerMode == 1) ? this.isWalkable[owner] : this.allUnits;
        Unit result = null;
        for (int i = 0; i < arr.length; i++) {
            Unit node = arr[i];
            if (node != null) {
                if (node.isUnitKind()) {
                    boolean flag = false;
                    // Kind 2 units match only their exact cell while alive or carrying; kind 3
                    // match anywhere inside their rectangle.
                    if ((kind != 2 && kind != -1) || node.kind != 2) {
                        if ((kind == 3 || kind == -1) && node.kind == 3
                                && row >= node.tileRow && row <= node.state[5]
                                && col >= node.tileCol && col <= node.state[6]) {
                            flag = true;
                        }
                    } else if ((node.isAlive() || node.isCarrying()) && node.tileRow == row && node.tileCol == col) {
                        flag = true;
                    }
                    // Mode 1 returns the first match owned by owner, mode 2 the first not owned;
                    // if none qualifies, the last match found is returned anyway.
                    if (flag) {
                        result = node;
                        if (ownerMode == 1) {
                            if (node.isOwnedBy(owner)) {
                                return result;
                            }
                        }
                        else if (ownerMode == 2) {
                            if (!node.isOwnedBy(owner))
                                return result;
                        } else {
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    private Unit findUnitById(int id) {
        if (checkToken7 != Checks.tokens[7])
            return null;
        for (int i = 0; i < this.allUnits.length; i++) {
            Unit node = this.allUnits[i];
            if (node != null)
                if (node.isUnitKind())
                    if (node.serialId == id)
                        return node;
        }
        return null;
    }

    public final Unit findUnitOfKind(int kind, int unit, int id) {
        if (checkToken1 != Checks.tokens[1])
            return null;
        Unit[] arr = (kind == 2) ? this.doorObjects[id] : this.buildPath[id];
        for (int i = 0; i < arr.length; i++) {
            Unit node = arr[i];
            if (node != null)
                if (unit == -1 || (kind == 2 && unit == node.state[12]) || (kind == 3 && unit == node.state[4]))
                    return node;
        }
        return null;
    }

    public final int countUnits(int kind, int unit, int id) {
        if (checkToken1 != Checks.tokens[1])
            return 0;
        int count = 0;
        for (int i = 0; i < this.allUnits.length; i++) {
            Unit node = this.allUnits[i];
            if (node == null)
                continue;
            if (node.kind == kind)
                if (node.isOwnedBy(id))
                    if (unit == -1 || (kind == 2 && unit == node.state[12]) || (kind == 3 && unit == node.state[4]))
                        count++;
        }
        return count;
    }

    public final byte[] getSpriteFrames(int type, int index) {
        if (checkToken7 != Checks.tokens[7])
            return null;
        // counters[type] of 0 selects chunkGrid, otherwise bonusTiles.
        return (this.counters[type] == 0) ? chunkGrid[index] : bonusTiles[index];
    }

    private Unit findCarrier() {
        if (checkToken7 != Checks.tokens[7])
            return null;
        Unit[] arr = this.doorObjects[0];
        for (int i = 0; i < arr.length; i++) {
            Unit node = arr[i];
            if (node != null)
                if (node.isCarrying())
                    return node;
        }
        return null;
    }

    public final void removePathUnit(Unit node) {
        if (checkToken0 != Checks.tokens[0])
            return;
        this.pathQueues[node.getOwner()].removeElement(node);
    }

    public final void clearPathQueue(int index) {
        if (checkToken6 != Checks.tokens[6])
            return;
        this.pathQueues[index].removeAllElements();
    }

    private void resetPathQueue(Unit node) {
        if (checkToken4 != Checks.tokens[4])
            return;
        clearPathQueue(node.getOwner());
        enqueuePath(node);
    }

    public final void addAllUnits(Vector target) {
        if (checkToken5 != Checks.tokens[5])
            return;
        for (int i = 0; i < target.size(); i++)
            enqueuePath((Unit) target.elementAt(i));
    }

    // Inserts the unit into its owner's queue, ordered by type priority.
    public final boolean enqueuePath(Unit node) {
        if (checkToken3 != Checks.tokens[3])
            return false;
        // A unit already queued is left where it is and still reported as added.
        if (containsUnit(node))
            return true;
        int index = node.getOwner();
        // Units with values[4] other than -1 get priority -1, so they go ahead of every unit whose
        // priority is 0 or more.
        byte deco = (node.values[4] == -1) ? cellLayerG[node.state[12]] : (byte) -1;
        int size = this.pathQueues[index].size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) this.pathQueues[index].elementAt(i);
            // Insert before the first entry with strictly higher priority, so equal priorities
            // keep arrival order.
            if (deco < cellLayerG[unit.state[12]]) {
                this.pathQueues[index].insertElementAt(node, i);
                return true;
            }
        }
        this.pathQueues[index].addElement(node);
        return true;
    }
}
