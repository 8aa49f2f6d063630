import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    public static byte[] spriteData, tileFlags, tileTypes;

    public static short[][] frameOffsets;
    public static byte[][] animFrames;

    public static short[] costTable, offsetsY, sizesW;

    public static byte[] cellLayerJ;
    public static byte[][] itemLists;
    public static byte[] cellTypes, cellOwners, cellTimers;

    public static byte[][] chunkGrid;
    public static byte[][] bonusTiles;
    public static byte[] cellLayerQ;
    public static byte[][] effectLists;

    public static byte[] effectTypes;
    public static byte[] levelTable, itemIds, itemCounts;

    public static short[] scoreTable;
    public static byte[] healthData, tileIndexMap;

    public static short[] bombTimes;
    public static byte[] resetState;
    public static int[] cellSeeds;
    public static short[][] shortMoves;
    public static short[][][] levelLayouts;
    public static int[] pageOffsets;
    public static int[] countAdjacent;
    public static byte[] levelBlob, handleMenuKey, altTiles, mapBytesS;
    public static byte[] startPositions;
    public static short[] stageCounts;
    public static boolean debugEnabled;

    public int playerTop;
    public int barHalf;
    public int cellH;
    public int cellW;
    public int gemX;
    public int lives;
    public int timeX;
    public int upBuX;
    public int treasureX;
    public short[] wallPiecesX;
    public short[] wallPiecesY;
    public int furnaceCap;
    public Unit curBag;
    public int queueXText;
    public int farmWidth;
    public int ritForce;
    public int lineBarW;
    public int ritLine;
    public int combatX;
    public int queueYText;
    public int lineBarY;
    public int lineBarX;
    public String message;
    public String[] countRun;
    public int combo;
    public byte[] baseTiles, overlayTiles;
    public int[] tileStates;
    public boolean[] flags;
    public int cameraLeft, cameraTop, cameraRight, cameraBottom;
    public static int cellWidth, cellHeight, cellWidthBig, cellHeightBig;
    public byte[][] paletteBuffer;
    public int portraitW, portraitH;
    public Image backImage;
    public Unit[] bombs;
    public Unit[] allUnits;
    public Vector[] pathQueues;
    public Unit boardView;
    public static Sprite[] frameSets, numberFrames, hudFrames;
    public static Sprite[] ribbonFrames;
    public static Sprite bannerFrame;
    public static Sprite[] arrowSprites;
    public static Sprite[] digitSprites;
    public ZonePlanner[] cellInfo;
    public short[][] cellAttrs;
    public int bonusCounter;
    public int goldValue;
    public int[] bombCounts;
    public int[] enemyCounts;
    public int[] counters;
    public int pathFlags;
    public byte[][] enemyPaths;
    public int enemyTotal;
    public short[] keyBuffer = new short[9];
    public Vector bulletList = new Vector();
    public Vector frameList = new Vector();
    public short[] bulletSpeeds;
    public int barW;
    public int waitTime;
    public boolean gemTaken;
    public int difficulty2;
    public static byte[] saveData;
    public static boolean isLoading;
    public boolean changed;
    public static boolean dataReady;
    public static byte[] shuffledOrder;
    public int lastSound;
    public int boardTop;
    public int boardSpan;
    public int boardLeft;
    public byte[] cellCounts;
    // Compared with Checks.tokens; a method does nothing when its token differs.
    public static int checkToken1 = 63150;
    public static int checkToken2 = 43315;
    public static int checkToken3 = 43640;
    public static int checkToken4 = 24041;
    public static int checkToken5 = 34093;
    public static int checkToken7 = 40982;

    private void computeLayout() {
        if (checkToken2 != Checks.tokens[2]) return;
        Object marker1 = null;
        Display.compactView = true;

        short hudWidth = hudFrames[1].width;
        // compactView is forced true at the start and reset at the end, so only the compact
        // branches run here; the others only read the sprite sizes.
        int digitW = Display.compactView ? DrawUtil.countOf(DrawUtil.digitIndex, '0')
                : digitSprites[0].width;
        cellW = Math.max(1, DrawUtil.randomRange(2, 1));
        if (Display.compactView) {
            cellH = DrawUtil.cellHeights[DrawUtil.digitIndex] + cellW;
        } else {
            cellH = digitSprites[0].height + 2 + cellW;
        }
        int gap = Math.max(0,
                (240 - (5 * hudWidth + 6 + 20 * digitW + 2 * digitW / 3)) / 4);
        gemX = hudWidth + 1;
        lives = hudWidth + 2 + digitW + gap;
        int step = hudWidth + 1 + 5 * digitW + gap;
        timeX = lives + step;
        upBuX = timeX + step;
        treasureX = upBuX + step;
        // Counts how many ribbon cells of width plus a 2 pixel gap fit between the side borders;
        // with width 20 and 180 free pixels that gives 8.
        ritLine = (240 - 2 * DrawUtil.name[0].width - 2
                * DrawUtil.frameBorders[0].width - 4 + 2) / (ribbonFrames[0].width + 2);
        int rowWidth = ritLine * (ribbonFrames[0].width + 2) - 2;
        combatX = (240 - rowWidth) / 2;
        int leftEdge = 1 + DrawUtil.name[0].width + 2;
        int rightEdge = 240 - 1 - DrawUtil.name[0].width - 2;
        queueXText = leftEdge + (combatX - leftEdge) / 2
                - DrawUtil.frameBorders[0].width / 2 - 1;
        farmWidth = combatX + rowWidth + (rightEdge - (combatX + rowWidth))
                / 2 - DrawUtil.frameBorders[0].width / 2 + 1;
        // The screen is assumed to be 240 by 320; these values centre the title inside the footer
        // strip.
        ritForce = 320 - DrawUtil.footerSprite.height
                + (DrawUtil.footerSprite.height - DrawUtil.titleSprites[0].height) / 2;
        queueYText = 320 - DrawUtil.footerSprite.height;
        if (Display.compactView) {
            lineBarX = 2 * DrawUtil.cellHeights[DrawUtil.digitIndex];
        } else {
            lineBarX = DrawUtil.cellHeights[DrawUtil.digitIndex] + digitSprites[0].height;
        }
        lineBarY = queueYText - lineBarX - ribbonFrames[0].height - 5;
        lineBarW = lineBarY + 1 + ribbonFrames[0].height / 2 - DrawUtil.titleSprites[0].height / 2;
        wallPiecesX = new short[3];
        wallPiecesY = new short[3];
        wallPiecesX[0] = 1;
        wallPiecesY[0] = (short) (wallPiecesX[0] + hudWidth + 1);
        wallPiecesX[1] = (short) (wallPiecesY[0] + 4 * digitW);
        wallPiecesY[1] = (short) (wallPiecesX[1] + hudWidth + 1);
        wallPiecesX[2] = (short) (wallPiecesY[1] + 4 * digitW);
        wallPiecesY[2] = (short) (wallPiecesX[2] + hudWidth + 1);
        lastSound = (240 - 2 * DrawUtil.name[0].width - 2
                * DrawUtil.frameBorders[0].width - 2 - arrowSprites[0].width + 2)
                / (ribbonFrames[0].width + 2);
        int boardW2 = lastSound * (ribbonFrames[0].width + 2) - 2;
        int boardX = 2 + arrowSprites[0].width + 2;
        int boardRight = 240 - DrawUtil.name[0].width;
        boardLeft = boardX + (boardRight - boardX - boardW2) / 2;
        boardTop = boardX + (boardLeft - boardX) / 2
                - DrawUtil.frameBorders[0].width / 2 - 1;
        boardSpan = boardLeft + boardW2 + (boardRight - (boardLeft + boardW2)) / 2
                - DrawUtil.frameBorders[0].width / 2 + 1;
        playerTop = cellH;
        barHalf = 320 - cellH - furnaceCap;
        cellWidth = frameSets[0].width;
        cellHeight = frameSets[0].height + startPositions[0];
        cellWidthBig = numberFrames[1].width;
        cellHeightBig = numberFrames[1].height + startPositions[1];
        int dist = DrawUtil.computeDistance(cellWidthBig << 8, cellWidth << 8);
        // 61440 is 240 in 8-bit fixed point; the width and the bar height are both scaled by the
        // same ratio of the big and small cell sizes.
        portraitW = DrawUtil.scaleValue(61440, dist) >> 8;
        portraitH = DrawUtil.scaleValue(barHalf << 8, dist) >> 8;
        barW = 3 * bannerFrame.height / 4;
        waitTime = (barW - DrawUtil.margin / 3 - 4) / DrawUtil.cellHeights[DrawUtil.digitIndex];
        // The banner must hold at least three text rows; when it is too short it is widened to fit
        // exactly three.
        if (waitTime < 3) {
            barW = 3 * DrawUtil.cellHeights[DrawUtil.digitIndex] + DrawUtil.margin / 3 + 4;
            waitTime = 3;
        }

        Object marker2 = null;
        Object marker3 = null;
        Display.compactView = false;
    }

    public final String getFrameLabel(int pathIndex, int cellIndex) {
        if (checkToken5 != Checks.tokens[5]) return null;
        byte typeId = cellTypes[cellIndex];
        byte frameId = animFrames[cellIndex][enemyPaths[pathIndex][typeId]];
        return DrawUtil.getString(frameOffsets[cellIndex][frameId]);
    }

    public final String getActionLabel(int slot, int action) {
        if (checkToken2 != Checks.tokens[2]) return null;
        // Action 3 gets a different label when the counter for that slot is 2.
        if (action == 3 && counters[slot] == 2) {
            return DrawUtil.getString(182);
        }
        return DrawUtil.getString(173 + action);
    }

    private static String getStatusLabel(int id) {
        if (checkToken2 != Checks.tokens[2]) return null;
        return DrawUtil.getString(184 + id);
    }

    private static String getTitleLabel(int id) {
        if (checkToken3 != Checks.tokens[3]) return null;
        return DrawUtil.getString(188 + id);
    }

    private static String getComboLabel(int value, int id) {
        if (checkToken5 != Checks.tokens[5]) return null;
        String s1 = getDigitLabel(DrawUtil.lookup(itemIds, value));
        String s2 = DrawUtil.getString(204 + id + 1);
        return DrawUtil.format(115, new String[]{s1, s2});
    }

    private static String getDigitLabel(int id) {
        if (checkToken1 != Checks.tokens[1]) return null;
        return DrawUtil.getString(199 + id + 1);
    }

    private static String getIconLabel(int id) {
        if (checkToken4 != Checks.tokens[4]) return null;
        return DrawUtil.getString(195 + id + 1);
    }

    private String describeCell(int index) {
        if (checkToken7 != Checks.tokens[7]) return null;
        short[] info = shortMoves[index];
        // Kind 8 entries name a frame and show as "count x name"; every other kind shows as "count
        // icon".
        if (info[0] == 8) {
            return new StringBuffer().append(info[2]).append(" x ")
                    .append(getFrameLabel(0, info[1])).toString();
        }
        return new StringBuffer().append(info[2]).append(" ")
                .append(getIconLabel(info[1])).toString();
    }

    private void loadLevel(int index) {
        if (checkToken1 != Checks.tokens[1]) return;
        combo = index;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                    DrawUtil.getResource(countAdjacent[index])));
            cameraLeft = stream.readByte();
            cameraTop = stream.readByte();
            // The map is 48 pixels per cell; note cameraRight uses the row count and cameraBottom
            // the column count.
            cameraRight = cameraTop * 48;
            cameraBottom = cameraLeft * 48;
            int count = cameraLeft * cameraTop;
            baseTiles = new byte[count];
            overlayTiles = new byte[count];
            flags = new boolean[count];
            tileStates = new int[count];
            // Each tile value is a byte; 2 and 3 are placeholders replaced by a random entry from
            // handleMenuKey or altTiles, so a reload gives different tiles for them.
            for (int i = 0; i < count; i++) {
                byte value = stream.readByte();
                if (value == 2) {
                    value = handleMenuKey[DrawUtil.randomBelow(handleMenuKey.length)];
                } else if (value == 3) {
                    value = altTiles[DrawUtil.randomBelow(altTiles.length)];
                }
                baseTiles[i] = value;
                overlayTiles[i] = baseTiles[i];
                if (isSpawnTile(baseTiles[i])) {
                    // Tiles run row by row with cameraTop columns per row, so index i maps to (i /
                    // cameraTop, i % cameraTop); with cameraTop 10, i = 23 gives (2, 3).
                    placeObject(536739840, 17, i / cameraTop, i % cameraTop,
                            bombTimes[DrawUtil.lookup(tileIndexMap, baseTiles[i])], false);
                }
            }
            byte sections = stream.readByte();
            paletteBuffer = new byte[sections][];
            for (int i = 0; i < sections; i++) {
                byte size = stream.readByte();
                // Each section holds size records of three bytes: code, x, y. A negative size byte
                // makes the array allocation throw, and the catch below drops the rest of the
                // level.
                byte[] bs = new byte[size * 3];
                stream.readFully(bs);
                paletteBuffer[i] = bs;
            }
            stream.close();
        } catch (Exception ex) {}
    }

    private void processSection(int section) {
        if (checkToken5 != Checks.tokens[5]) return;
        for (int pos = 0; pos < paletteBuffer[section].length; pos += 3) {
            byte code = paletteBuffer[section][pos];
            int x = paletteBuffer[section][pos + 1];
            int y = paletteBuffer[section][pos + 2];
            // The high nibble of code picks the group and the low nibble picks the kind; 0x25
            // gives group 2, kind 5. A negative code byte gives negative values here.
            int group = code / 16;
            // When shuffledOrder is set, only groups listed in it are placed and the owner is the
            // group's position in that list; otherwise the section number is the owner.
            if (shuffledOrder == null || DrawUtil.indexOf(shuffledOrder, group) != -1) {
                int owner;
                if (shuffledOrder != null) {
                    owner = DrawUtil.indexOf(shuffledOrder, group);
                } else {
                    owner = section;
                }
                int kind = code % 16;
                byte flag = effectTypes[kind];
                if (flag == 0) {
                    // Troops beyond 30 for one owner are dropped without any message.
                    if (enemyCounts[owner] < 30) {
                        int subType = kind - 8;
                        if (canPlace(1, 0, x, y, false)) {
                            int[] found = findNearbyCell(x, y, 1, -1, 100, null);
                            x = found[0];
                            y = found[1];
                        }
                        addUnit(Unit.createTroop(subType, owner, x, y), true);
                        bombCounts[owner]++;
                        if (boardView.slots[0] == null && owner == 0) {
                            boardView.setTile(x, y);
                            centerView(true);
                        }
                    }
                } else {
                    // Subtracting -1 adds one, so building kind 0 becomes subtype 1.
                    int subType = kind - -1;
                    Unit unit = Unit.createBuilding(subType, owner);
                    addUnit(unit, true);
                    unit.paintFootprint(x, y);
                    unit.finishBuild(false);
                    if (subType == 1 && owner == 0) {
                        boardView.setTile(x, y);
                        centerView(true);
                    }
                }
            }
        }
        // The section is cleared after use, so calling processSection again for it fails on the
        // null entry.
        paletteBuffer[section] = null;
        rebuildVisible(false);
        updateView();
    }

    private void copyLevelLayout() {
        if (checkToken5 != Checks.tokens[5]) return;
        for (int i = 0; i < levelLayouts[DrawUtil.seedB].length; i++) {
            short[] src = levelLayouts[DrawUtil.seedB][i];
            short[] copy = new short[src.length];
            System.arraycopy(src, 0, copy, 0, src.length);
            frameList.addElement(copy);
        }
    }

    public final void saveGame() {
        if (checkToken2 != Checks.tokens[2]) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout must stay in step with restoreGame, which reads the same fields in the same
            // order; the seed bytes appear only when mode is 0, so the reader must branch on the
            // same value.
            out.writeInt(enemyTotal);
            out.writeByte(DrawUtil.mode);
            if (DrawUtil.mode == 0) {
                out.writeByte(DrawUtil.seedA);
                out.writeByte(DrawUtil.seedB);
            }
            out.writeByte(DrawUtil.seedC);
            out.writeByte(DrawUtil.cellCount);
            DrawUtil.writeBytes(DrawUtil.palette, out);
            DrawUtil.writeBytes(shuffledOrder, out);
            out.writeByte(combo);
            for (int i = 0; i < DrawUtil.cellCount; i++) {
                out.writeByte(counters[i]);
                DrawUtil.writeShorts(cellAttrs[i], out);
                DrawUtil.writeBytes(enemyPaths[i], out);
            }
            out.writeShort(bonusCounter);
            out.writeByte(goldValue);
            DrawUtil.writeShorts(keyBuffer, out);
            out.writeByte(difficulty2);
            out.writeBoolean(gemTaken);
            DrawUtil.writeBytes(cellCounts, out);
            // Changed map cells as {kind, col, row[, value]} records.
            Vector placed = new Vector();
            for (int col = 0; col < cameraLeft; col++) {
                for (int row = 0; row < cameraTop; row++) {
                    int tile = getTileAt(col, row);
                    // A tile in mapBytesS is recorded as kind 3 and skips the kind 1 check;
                    // restoreGame picks a random mapBytesS tile for it, so the exact tile is not
                    // kept.
                    if (DrawUtil.indexOf(mapBytesS, tile) != -1) {
                        placed.addElement(new int[]{3, col, row});
                    } else if (canPlace(536870912, 29, col, row, false)) {
                        placed.addElement(new int[]{1, col, row});
                    }
                    if (canPlace(2, 1, col, row, false)) {
                        placed.addElement(new int[]{0, col, row});
                    }
                    int cellVal;
                    // A spawn tile is recorded only when its stored value has dropped below the
                    // starting value from bombTimes; untouched spawn tiles are rebuilt by
                    // loadLevel instead.
                    if (isSpawnTile(tile) && (cellVal = cellValue(536739840, 17, col, row))
                            < bombTimes[DrawUtil.lookup(tileIndexMap, tile)]) {
                        placed.addElement(new int[]{2, col, row, cellVal});
                    }
                }
            }
            // The count is a short and each column and row is written as a byte, so maps wider or
            // taller than 127 cells, or more than 32767 records, do not survive the round trip.
            out.writeShort(placed.size());
            for (int index = 0; index < placed.size(); index++) {
                int[] entry = (int[]) (int[]) placed.elementAt(index);
                out.writeByte(entry[0]);
                out.writeByte(entry[1]);
                out.writeByte(entry[2]);
                // Only kind 2 records carry a fourth value; restoreGame reads the extra short only
                // for kind 2, so the two sides must agree on which kinds have it.
                if (entry[0] == 2) {
                    out.writeShort(entry[3]);
                }
            }
            DrawUtil.writeBytes(overlayTiles, out);
            DrawUtil.writeFlags(flags, out);
            out.write(boardView.toBytes());
            Vector units = new Vector();
            for (int index = 0; index < allUnits.length; index++) {
                if (allUnits[index] != null && allUnits[index].isUnitKind()) {
                    units.addElement(allUnits[index]);
                }
            }
            out.writeShort(units.size());
            for (int index = 0; index < units.size(); index++) {
                out.write(((Unit) units.elementAt(index)).toBytes());
            }
            DrawUtil.writeShorts(bulletSpeeds, out);
            out.writeByte(frameList.size());
            Enumeration frames = frameList.elements();
            while (frames.hasMoreElements()) {
                DrawUtil.writeShorts((short[]) (short[]) frames.nextElement(), out);
            }
            out.writeByte(bulletList.size());
            Enumeration bullets = bulletList.elements();
            while (bullets.hasMoreElements()) {
                DrawUtil.writeShorts((short[]) (short[]) bullets.nextElement(), out);
            }
            // Entry 0 is skipped on both write and read, so cellInfo[0] is never saved and keeps
            // whatever value it had before the load.
            for (int i = 0; i < DrawUtil.cellCount; i++) {
                if (i != 0) {
                    out.writeByte(cellInfo[i].locked);
                    out.writeByte(cellInfo[i].level);
                    out.writeShort(cellInfo[i].delay);
                    out.writeByte(cellInfo[i].targetX);
                    out.writeByte(cellInfo[i].targetY);
                    out.writeBoolean(cellInfo[i].finished);
                    out.writeBoolean(cellInfo[i].pendingSpecial);
                    out.writeBoolean(cellInfo[i].suppressed);
                    out.writeByte(cellInfo[i].cycleIndex);
                }
            }
            saveData = bytes.toByteArray();
        } catch (Exception ex) {}
    }

    private void restoreGame() {
        if (checkToken3 != Checks.tokens[3]) return;
        isLoading = true;
        try {
            int i;
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(saveData));
            // Field order here must match saveGame exactly; every read consumes the bytes the
            // matching write produced, so adding or reordering a field on one side breaks every
            // later read.
            enemyTotal = input.readInt();
            DrawUtil.mode = input.readByte();
            if (DrawUtil.mode == 0) {
                DrawUtil.seedA = input.readByte();
                DrawUtil.seedB = input.readByte();
                DrawUtil.seedB = DrawUtil.seedB;
            }
            DrawUtil.seedC = input.readByte();
            DrawUtil.cellCount = input.readByte();
            DrawUtil.palette = DrawUtil.readBytes(input);
            shuffledOrder = DrawUtil.readBytes(input);
            // dataReady and the palette and order fields must be set before rebuildState and
            // loadLevel run, since the level data depends on them.
            dataReady = true;
            rebuildState();
            // loadLevel rebuilds the base map and its spawn objects; the change records read below
            // are applied on top of that fresh map, so this call must come first.
            loadLevel(input.readByte());
            for (i = 0; i < DrawUtil.cellCount; i++) {
                counters[i] = input.readByte();
                cellAttrs[i] = DrawUtil.readShorts(input);
                enemyPaths[i] = DrawUtil.readBytes(input);
            }
            bonusCounter = input.readShort();
            pathFlags = bonusCounter;
            goldValue = input.readByte();
            keyBuffer = DrawUtil.readShorts(input);
            difficulty2 = input.readByte();
            gemTaken = input.readBoolean();
            cellCounts = DrawUtil.readBytes(input);
            short entries = input.readShort();
            for (int index = 0; index < entries; index++) {
                byte kind = input.readByte();
                byte x = input.readByte();
                byte y = input.readByte();
                if (kind == 3) {
                    setTileAt(x, y, mapBytesS[DrawUtil.randomBelow(mapBytesS.length)]);
                } else if (kind == 0) {
                    placeObject(2, 1, x, y, 1, false);
                } else if (kind == 1) {
                    setTileAt(x, y, DrawUtil.lookup(resetState, getTileAt(x, y)));
                    placeObject(536870912, 29, x, y, 1, false);
                } else if (kind == 2) {
                    // The saved value replaces the starting one that loadLevel placed for this
                    // spawn tile, and the tile variant is then recomputed from the restored state.
                    placeObject(536739840, 17, x, y, input.readShort(), false);
                    setTileAt(x, y, getVariant(x, y));
                }
            }
            overlayTiles = DrawUtil.readBytes(input);
            flags = DrawUtil.readFlags(input);
            boardView = Unit.deserialize(input);
            changed = true;
            Hashtable byId = new Hashtable();
            short unitCount = input.readShort();
            for (int index = 0; index < unitCount; index++) {
                Unit unit = Unit.deserialize(input);
                addUnit(unit, true);
                byId.put(new Integer(unit.serialId), unit);
                if (unit.kind == 2) {
                    setNodeFlag(unit.getOwner(), 1);
                } else if (unit.kind == 3) {
                    int phase = unit.phase;
                    unit.paintFootprint(unit.tileRow, unit.tileCol);
                    if (phase != 0) {
                        unit.finishBuild(false);
                    }
                }
            }
            // Units are all added before references are fixed up; linkSprites swaps each loaded
            // target for the restored unit with the same serialId, and a target whose id was not
            // saved becomes null.
            relinkUnits();
            linkSprites(byId);
            bulletSpeeds = DrawUtil.readShorts(input);
            byte frames = input.readByte();
            for (i = 0; i < frames; i++) {
                frameList.addElement(DrawUtil.readShorts(input));
            }
            byte bullets = input.readByte();
            for (i = 0; i < bullets; i++) {
                bulletList.addElement(DrawUtil.readShorts(input));
            }
            for (i = 0; i < DrawUtil.cellCount; i++) {
                if (i != 0) {
                    cellInfo[i].locked = input.readByte();
                    cellInfo[i].level = input.readByte();
                    cellInfo[i].delay = input.readShort();
                    cellInfo[i].targetX = input.readByte();
                    cellInfo[i].targetY = input.readByte();
                    cellInfo[i].finished = input.readBoolean();
                    cellInfo[i].pendingSpecial = input.readBoolean();
                    cellInfo[i].suppressed = input.readBoolean();
                    cellInfo[i].cycleIndex = input.readByte();
                }
            }
        } catch (Exception ex) {}
        isLoading = false;
    }

    // Replaces loaded target references with the units restored under the same id.
    private void linkSprites(Hashtable byId) {
        if (checkToken7 != Checks.tokens[7]) return;
        for (int index = 0; index < allUnits.length; index++) {
            Unit[] unitTargets;
            if (allUnits[index] != null
                    && allUnits[index].targets != null
                    && (unitTargets = allUnits[index].targets) != null) {
                for (int k = 0; k < unitTargets.length; k++) {
                    if (unitTargets[k] != null) {
                        unitTargets[k] = (Unit) byId.get(new Integer(unitTargets[k].serialId));
                    }
                }
            }
        }
    }

    public final int[] splitGameTime() {
        if (checkToken1 != Checks.tokens[1]) return null;
        int time;
        // enemyTotal is in milliseconds; 3725000 gives 1 hour, 2 minutes, 5 seconds.
        int totalSeconds = (time = enemyTotal) / 1000;
        int totalMinutes = totalSeconds / 60;
        int seconds = totalSeconds - totalMinutes * 60;
        int hours = totalMinutes / 60;
        return new int[]{hours, totalMinutes - hours * 60, seconds};
    }

    private void createMapImage() {
        if (checkToken5 != Checks.tokens[5]) return;
        // Size of the diamond-shaped map at half the big cell size per step along each axis, plus
        // half a cell so the bottom edge is not cut off.
        int width = (cameraLeft + cameraTop) * (cellWidthBig / 2);
        int height = (cameraLeft + cameraTop) * (cellHeightBig / 2) + cellHeightBig / 2;
        backImage = Image.createImage(width, height);
        Graphics graphics = backImage.getGraphics();
        DrawUtil.fillBackground(graphics, 0);
        drawRow(graphics, cameraLeft * (cellWidthBig / 2), 0, width, height, 3);
    }
}
