import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    public static byte[] mapData;
    public static byte[] unitData;
    public static byte[] tileData;
    public static byte[] cellFlags;
    public static short[][] unitShorts;
    public static byte[][] unitTables;
    public static short[] unitHealth;
    public static short[] unitAttack;
    public static short[] unitDefense;
    public static byte[] unitSpeeds;
    public static byte[] unitRanges;
    public static byte[][] unitFootprints;
    public static byte[][] buildingFootprints;
    public static short[][] abilityTable;
    public static byte[] buildingSizes;
    public static int[] hpValues;
    public static int[] cellSeeds;
    public static byte[] terrainCosts;
    public static byte[] terrainDefense;
    public static byte[] terrainFlags;
    public static byte[] upgradeLevels;
    public static byte[] upgradeCosts;
    public static byte[] unitClasses;
    public static int[][] spawnPoints;
    public static boolean loaded;
    public int phase;
    public int viewHeight;
    public int viewTop;
    public boolean inView;
    public Unit activeNode;
    public boolean selecting;
    public int curAction = -1;
    public boolean detailOpen;
    public int detailY;
    public String[] menuItems;
    public boolean[] menuEnabled;
    public int cameraLeft;
    public int cameraTop;
    public int maxScrollX;
    public int maxScrollY;
    public static int cellWidthBig;
    public static int cellHeightBig;
    public int scrollX;
    public int scrollY;
    public int drawX;
    public int drawY;
    public Image mapImage;
    public Unit[] units;
    public Unit[][] unitsBySide;
    public Unit[][] doorObjects;
    public Vector[] selectedGroups;
    public Vector groupQueue = new Vector();
    public Unit cursor;
    public boolean blinkOn = true;
    public int anchorX;
    public int anchorY;
    public int anchorStartX;
    public Sprite currentLevel;
    public String statusText;
    public Unit hudObject;
    public static Sprite[] hudFrames;
    public static Sprite[][][] boardSprites;
    public static byte[][][] eventTable;
    public Side[] cellInfo;
    public short[][] resources;
    public int[] unitCounts;
    public int[] buildingCounts;
    public byte[] unitTypeCounts;
    public byte[] buildingTypeCounts;
    // each entry: {type, done, text id, index, target}
    public Vector objectives = new Vector();
    public Vector eventQueue = new Vector();
    public short[] currentEvent;
    public int textLine;
    public int linesPerPage;
    public int textDelay;
    public String[] textLines;
    public Vector runningActions = new Vector();
    public boolean waitSuspended;
    public boolean stageOver;
    public int endDelay;
    public boolean changed;
    public boolean eventDone;
    // each method runs only while its key matches Checks.expected
    public static int integrityKey0 = 6012;
    public static int integrityKey1 = 63150;
    public static int integrityKey2 = 43315;
    public static int integrityKey3 = 43640;
    public static int integrityKey4 = 24041;
    public static int integrityKey5 = 34093;
    public static int integrityKey6 = 44187;
    public static int integrityKey7 = 40982;

    /**
     * Marks each objective whose goal is now met and announces it once; entries already flagged
     * done (index 1 == 1) are skipped, so repeated calls never re-announce.
     */
    private void updateObjectives() {
        if (integrityKey3 != Checks.expected[3]) {
            return;
        }
        Enumeration enumeration = objectives.elements();
        while (enumeration.hasMoreElements()) {
            short[] objective = (short[]) enumeration.nextElement();
            boolean reached = objective[1] == 1;
            if (!reached) {
                // Kind 0 compares a unit type count, 1 a building type count, 3 the player's stock
                // of one resource, each against the target at index 4; kind 2 waits for every
                // hostile side to be gone. Any other kind, including 4, is never set done here.
                switch (objective[0]) {
                    case 0:
                        if (unitTypeCounts[objective[3]] >= objective[4]) {
                            reached = true;
                        }
                        break;
                    case 1:
                        if (buildingTypeCounts[objective[3]] >= objective[4]) {
                            reached = true;
                        }
                        break;
                    case 2:
                        if (enemiesDefeated()) {
                            reached = true;
                        }
                        break;
                    case 3:
                        // Row 0 of resources belongs to side 0, the player, so only the player's
                        // stock can meet this goal.
                        if (resources[0][objective[3]] >= objective[4]) {
                            reached = true;
                        }
                        break;
                    default:
                        break;
                }
                if (reached) {
                    objective[1] = 1;
                    showMessage(DrawUtil.formatText(138, new String[]{describeObjective(objective)}));
                }
            }
        }
    }

    /**
     * True once every side on a different team from side 0 has no units and no buildings left;
     * sides sharing side 0's team never block it. With no hostile sides at all it is already true.
     */
    private boolean enemiesDefeated() {
        if (integrityKey1 != Checks.expected[1]) {
            return false;
        }
        for (int side = 0; side < DrawUtil.sideCount; side++) {
            if (DrawUtil.sideTeams[side] != DrawUtil.sideTeams[0] && (unitCounts[side] > 0 || buildingCounts[side] > 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every objective is flagged done; an empty list counts as done, so a wait on
     * objectives ends at once.
     */
    private boolean allObjectivesDone() {
        if (integrityKey7 != Checks.expected[7]) {
            return false;
        }
        Enumeration enumeration = objectives.elements();
        while (enumeration.hasMoreElements()) {
            short[] objective = (short[]) enumeration.nextElement();
            if (objective[1] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the objective text: the target count is passed as the first argument and the type,
     * building or resource name as the second. Kinds 2 and 4 take the text id as is; unknown kinds
     * give null.
     */
    private String describeObjective(short[] objective) {
        if (integrityKey6 != Checks.expected[6]) {
            return null;
        }
        short textId = objective[2];
        switch (objective[0]) {
            case 0:
                return DrawUtil.formatText(textId, new String[]{new StringBuffer().append("").append(objective[4]).toString(), getTypeName(0, objective[3])});
            case 1:
                return DrawUtil.formatText(textId, new String[]{new StringBuffer().append("").append(objective[4]).toString(), getFrameLabel(0, objective[3])});
            case 2:
            case 4:
                return DrawUtil.getText(textId);
            case 3:
                return DrawUtil.formatText(textId, new String[]{new StringBuffer().append("").append(objective[4]).toString(), getResourceName(objective[3])});
            default:
                return null;
        }
    }

    /**
     * Moves the view with the held direction keys, then clamps it to the map by converting to
     * cells and back, so the stored scroll position always falls on a cell boundary after a clamp.
     */
    private void updateScroll() {
        if (integrityKey3 != Checks.expected[3]) {
            return;
        }
        if (DrawUtil.isKeyHeld(1)) {
            scrollY -= DrawUtil.scrollSpeed(2, 3);
        } else if (DrawUtil.isKeyHeld(2)) {
            scrollY += DrawUtil.scrollSpeed(2, 3);
        }
        if (DrawUtil.isKeyHeld(4)) {
            scrollX -= DrawUtil.scrollSpeed(2, 3);
        } else if (DrawUtil.isKeyHeld(8)) {
            scrollX += DrawUtil.scrollSpeed(2, 3);
        }
        // The horizontal offset of half a big cell per map column is removed before the cell
        // lookup and added back after, so both conversions agree on the same origin.
        int[] cell = pixelToCell(scrollX - cameraLeft * (cellWidthBig / 2), scrollY, cellWidthBig, cellHeightBig);
        boolean clamped = false;
        if (cell[0] > maxScrollX) {
            cell[0] = maxScrollX;
            clamped = true;
        } else if (cell[0] < 0) {
            cell[0] = 0;
            clamped = true;
        }
        if (cell[1] > maxScrollY) {
            cell[1] = maxScrollY;
            clamped = true;
        } else if (cell[1] < 0) {
            cell[1] = 0;
            clamped = true;
        }
        if (clamped) {
            int[] pixel = cellToPixel(cell[0], cell[1], cellWidthBig, cellHeightBig);
            scrollX = pixel[0] + cameraLeft * (cellWidthBig / 2);
            scrollY = pixel[1];
        }
        // A map narrower than the 240 pixel screen is centred; otherwise the scroll point is kept
        // at screen centre (120) but the image edge never goes past either screen side.
        if (mapImage.getWidth() < 240) {
            drawX = (240 - mapImage.getWidth()) / 2;
        } else {
            drawX = Math.max(Math.min(0, -scrollX + 120), 240 - mapImage.getWidth());
        }
        // The same rule vertically: a short map is centred in the view area, a tall one follows
        // the scroll point but stays between the view top and the 320 pixel bottom.
        if (mapImage.getHeight() < viewHeight) {
            drawY = viewTop + (viewHeight - mapImage.getHeight()) / 2;
            return;
        }
        drawY = Math.min(viewTop, Math.max(320 - mapImage.getHeight(), viewTop + viewHeight / 2 - scrollY));
    }

    /**
     * Advances the scripted event queue. Returns true while an event other than a wait (kind 4) is
     * active, which callers can use to hold back normal input.
     */
    private boolean updateEvents() {
        if (integrityKey4 != Checks.expected[4]) {
            return false;
        }
        if (currentEvent != null) {
            processCurrentEvent();
        } else if (eventQueue.size() > 0) {
            // Starts queued events one after another in the same tick until one reports it must
            // keep running, the queue is empty, or a text event (kind 0 or 10) becomes current, so
            // text is never skipped over.
            do {
                currentEvent = (short[]) eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
            } while (runEvent(currentEvent) && eventQueue.size() > 0 && !isTextEvent());
        } else if (runningActions.size() == 0 && endDelay == 0) {
            stageOver = true;
            endDelay = 40;
        }
        if (currentEvent != null && currentEvent[0] != 4) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the current event is finished. Any case that breaks out of the switch clears
     * currentEvent; a return keeps it for the next tick.
     */
    private void processCurrentEvent() {
        if (integrityKey5 != Checks.expected[5]) {
            return;
        }
        switch (currentEvent[0]) {
            case 0:
                // A text page turns only on a fresh select or confirm press, after the display
                // delay, and only when index 2 is zero; past the last page the text is dropped and
                // the event ends.
                if (currentEvent[2] == 0 && textDelay == 0 && (DrawUtil.isKeyPressed(16) || DrawUtil.isKeyPressed(64))) {
                    textLine += linesPerPage;
                    if (textLine >= textLines.length) {
                        currentEvent = null;
                        textLines = null;
                        return;
                    }
                }
                return;
            case 4:
                // Wait kinds at index 1: 0 until all objectives are done, 1 until all hostile
                // sides are gone, 2 for a count of ticks held at index 2. While waiting is
                // suspended, or for any other kind, the wait never ends.
                if (!waitSuspended) {
                    if (currentEvent[1] == 0) {
                        if (allObjectivesDone()) {
                            break;
                        }
                        return;
                    }
                    if (currentEvent[1] == 1) {
                        if (enemiesDefeated()) {
                            break;
                        }
                        return;
                    }
                    if (currentEvent[1] == 2) {
                        // Counts down in place inside the event array, so a wait of 3 ends on the
                        // fourth tick.
                        if (currentEvent[2] <= 0) {
                            break;
                        }
                        currentEvent[2]--;
                        return;
                    }
                }
                return;
            case 10:
                if (eventDone) {
                    break;
                }
                return;
            default:
                break;
        }
        currentEvent = null;
    }

    private boolean isTextEvent() {
        if (integrityKey0 != Checks.expected[0]) {
            return false;
        }
        if (currentEvent != null && (currentEvent[0] == 0 || currentEvent[0] == 10)) {
            return true;
        }
        return false;
    }

    /**
     * Both the current and the starting anchor X get the same value, so a later reset to the start
     * returns here.
     */
    public final void setAnchor(int x, int anchorY) {
        if (integrityKey2 != Checks.expected[2]) {
            return;
        }
        anchorX = x;
        anchorStartX = x;
        this.anchorY = anchorY;
    }

    /**
     * Select, confirm and cancel take priority; only when none was pressed do the direction keys
     * move the cursor.
     */
    private void handleCursorInput() {
        if (integrityKey1 != Checks.expected[1]) {
            return;
        }
        if (DrawUtil.isKeyPressed(16)) {
            handleSelect(16, cursor.tileX, cursor.tileY);
            return;
        }
        if (DrawUtil.isKeyPressed(64)) {
            handleSelect(64, cursor.tileX, cursor.tileY);
            return;
        }
        if (DrawUtil.isKeyPressed(128)) {
            handleCancel();
            return;
        }
        int oldX = cursor.tileX;
        int oldY = cursor.tileY;
        // Pairs of (key, direction) entries; the direction picks a (y, x) offset pair in
        // cellFlags, shifted by 48 and then by 8 bits into the cursor's fixed point units. Two
        // layouts give two key maps.
        int[] seeds = DrawUtil.altLayout ? hpValues : cellSeeds;
        for (int i = 0; i < seeds.length; i += 2) {
            if (DrawUtil.isKeyRepeated(seeds[i])) {
                cursor.shiftX(cellFlags[2 * seeds[i + 1] + 1] * 48 << 8);
                cursor.shiftY(cellFlags[2 * seeds[i + 1]] * 48 << 8);
            }
        }
        // The cursor is clamped to the grid of cameraLeft by cameraTop cells before any selection
        // update.
        int newX = Math.min(Math.max(0, cursor.tileX), cameraLeft - 1);
        int newY = Math.min(Math.max(0, cursor.tileY), cameraTop - 1);
        cursor.setTileX(newX);
        cursor.setTileY(newY);
        if (newX != oldX || newY != oldY) {
            moveCursorTo(oldX, oldY, newX, newY);
        }
    }

    /**
     * In placing mode (1) select checks the footprint, then cost, before paying and placing; in
     * target mode (2) it sets the chosen unit's destination; otherwise it picks the owned unit or
     * building under the cursor, or orders the current group there.
     */
    private void handleSelect(int action, int cellX, int cellY) {
        if (integrityKey3 != Checks.expected[3]) {
            return;
        }
        if (action == 64) {
            if (cursor.mode != 1 && cursor.mode != 2) {
                buildMoveOptions(null, 0, true);
                return;
            }
        } else if (action == 16) {
            if (cursor.mode == 1) { // placing a new unit
                // Ability rows are indexed from 1, so action N uses row N-1.
                short[] rule = abilityTable[-1 + curAction];
                boolean valid = isPathClear(0, curAction, cellX, cellY);
                if (valid) {
                    if (canAfford(0, rule)) {
                        payCost(0, rule);
                        Unit item = Unit.create(curAction, 0);
                        addUnit(item, true);
                        item.placeAt(cellX, cellY);
                        curAction = -1;
                        cursor.mode = 0;
                        setAnchor(0, 0);
                        blinkOn = true;
                    } else {
                        showMessage(DrawUtil.getText(133));
                    }
                    // Set even when the player cannot afford the unit, so the screen redraws the
                    // message.
                    changed = true;
                    return;
                }
                setCursorOutline();
                showMessage(DrawUtil.getText(140));
                return;
            }
            if (cursor.mode == 2) { // choosing a move target
                if (isPassable(cursor.tileX, cursor.tileY)) {
                    // The move target is stored as bytes, so cells must stay below 128 in each
                    // axis.
                    activeNode.params[7] = (byte) cursor.tileX;
                    activeNode.params[8] = (byte) cursor.tileY;
                    cursor.setTile(activeNode.tileX, activeNode.tileY);
                    cursor.mode = 0;
                    setCursorOutline();
                    detailOpen = false;
                    detailY = 15;
                    inView = true;
                    return;
                }
            } else {
                boolean isUnit = hasEntries(0);
                Unit item;
                if ((item = findUnit(cellX, cellY, isUnit ? 2 : 1, 0, -1)) != null && item.isOwnedBy(0)) {
                    if (item.kind == 2) {
                        if (containsUnit(item)) {
                            checkUnit(item);
                            return;
                        }
                        dropNode(item);
                        return;
                    }
                    if (item.mode != 0) {
                        buildMoveOptions(item, item.params[4], true);
                        return;
                    }
                } else if (isUnit) {
                    moveUnitsTo(selectedGroups[0], cellX, cellY, true);
                }
            }
        }
    }

    /**
     * Cancel backs out one level: leaves placing mode, then target mode, and only then undoes
     * pending moves for side 0.
     */
    private void handleCancel() {
        if (integrityKey0 != Checks.expected[0]) {
            return;
        }
        if (cursor.mode == 1) {
            cursor.mode = 0;
            blinkOn = true;
            setAnchor(0, 0);
            resetDeployMenu();
            changed = true;
            return;
        }
        if (cursor.mode == 2) {
            cursor.setTile(activeNode.tileX, activeNode.tileY);
            cursor.mode = 0;
            setCursorOutline();
            inView = true;
            detailOpen = false;
            detailY = 15;
            return;
        }
        if (hasEntries(0)) {
            restorePositions(0);
            changed = true;
        }
    }

    private void reselectCursor() {
        if (integrityKey6 != Checks.expected[6]) {
            return;
        }
        moveCursorTo(cursor.tileX, cursor.tileY, cursor.tileX, cursor.tileY);
    }

    /**
     * In normal mode a cursor leaving a multi-cell unit jumps past all of its cells, and one
     * entering such a unit snaps to the unit's origin cell. In placing mode the cursor is pulled
     * back one cell when a larger footprint would run off the right or bottom edge.
     */
    private void moveCursorTo(int fromX, int fromY, int toX, int toY) {
        if (integrityKey4 != Checks.expected[4]) {
            return;
        }
        clearSelection();
        if (cursor.mode == 0) {
            if (fromX != toX || fromY != toY) {
                if (hasLayer(2, 1, fromX, fromY, false) && hasUnitAt(fromX, fromY, true)) {
                    int deltaX = 0;
                    int deltaY = 0;
                    // Only one axis is stepped; a move in X takes priority over Y.
                    if (fromX < toX) {
                        deltaX = 1;
                    } else if (fromX > toX) {
                        deltaX = -1;
                    } else if (fromY < toY) {
                        deltaY = 1;
                    } else {
                        deltaY = -1;
                    }
                    // step past the cells covered by the same unit
                    for (; hasUnitAt(toX, toY, true); toX += deltaX, toY += deltaY) {}
                    cursor.setTileX(toX);
                    cursor.setTileY(toY);
                } else if (hasLayer(2, 1, toX, toY, false) && hasUnitAt(toX, toY, true)) {
                    Unit unit = unitAt(toX, toY);
                    cursor.setTileX(unit.tileX);
                    cursor.setTileY(unit.tileY);
                }
            }
            showCellInfo();
        } else {
            byte[] bounds;
            if (cursor.mode == 1 && (bounds = getFootprint(0, curAction)).length > 3) {
                // keep the placed footprint inside the map
                for (int i = 0; i < bounds.length; i += 3) {
                    int newX = toX + bounds[i];
                    int newY = toY + bounds[i + 1];
                    if (!isOpen(newX, newY)) {
                        if (newX > cameraLeft - 1) {
                            cursor.setTileX(toX - 1);
                        }
                        if (newY > cameraTop - 1) {
                            cursor.setTileY(toY - 1);
                        }
                        break;
                    }
                }
            }
        }
        setCursorOutline();
    }

    public final void clearSelection() {
        if (integrityKey0 != Checks.expected[0]) {
            return;
        }
        if (statusText != null) {
            statusText = null;
            currentLevel = null;
            hudObject = null;
        }
    }

    /**
     * Fills the status line for the cell under the cursor. Hidden units, and buildings on cells
     * whose layer-508 bit is clear, show nothing.
     */
    private void showCellInfo() {
        if (integrityKey4 != Checks.expected[4]) {
            return;
        }
        clearSelection();
        boolean isEnemy = hasLayer(508, 2, cursor.tileX, cursor.tileY, false);
        Unit unit;
        if ((unit = unitAt(cursor.tileX, cursor.tileY)) != null) {
            if (unit.kind == 3 && !unit.isVisible() || unit.kind == 2 && !isEnemy) {
                return;
            }
            hudObject = unit;
            if (unit.kind == 2 && (unit.hasCaption() || unit.hasTypeLabel())) {
                if (unit.hasCaption()) {
                    statusText = DrawUtil.getText(unit.values[4]);
                    return;
                }
                statusText = getFrameLabel(unit.getCategory(), unit.params[12]);
                return;
            }
            if (unit.kind == 3) {
                statusText = getTypeName(unit.params[0], unit.params[4]);
                return;
            }
        } else if (isExplored(cursor.tileX, cursor.tileY)) {
            if (!isEnemy) {
                return;
            }
            statusText = new StringBuffer().append("").append(cellValue(536739840, 17, cursor.tileX, cursor.tileY)).toString();
            int val;
            if ((val = terrainAt(cursor.tileX, cursor.tileY)) == 5 || val == 78 || val == 79) {
                currentLevel = hudFrames[1];
                return;
            }
            if (val == 0 || val == 76 || val == 1 || val == 77) {
                currentLevel = hudFrames[2];
                return;
            }
            if (val == 6 || val == 74 || val == 75) {
                currentLevel = hudFrames[3];
            }
        }
    }

    /**
     * Builds the ring of outline cells as (x, y, piece) triples around a 1x1 or 2x2 footprint.
     * Pieces 0 to 7 walk the edges; adding 8 picks the blocked style, which is only used while
     * placing.
     */
    public final void setCursorOutline() {
        if (integrityKey5 != Checks.expected[5]) {
            return;
        }
        int curX = cursor.tileX;
        int curY = cursor.tileY;
        int outlineFlag = 0;
        if (cursor.mode == 1 || hasLayer(2, 1, curX, curY, false) && hasUnitAt(curX, curY, true)) {
            boolean blocked = false;
            int actionIndex;
            int newX;
            int newY;
            if (cursor.mode == 1) {
                actionIndex = curAction;
                newX = curX;
                newY = curY;
                blocked = !isPathClear(0, actionIndex, newX, newY);
            } else {
                Unit unit = unitAt(curX, curY);
                actionIndex = unit.params[4];
                newX = unit.tileX;
                newY = unit.tileY;
            }
            outlineFlag = blocked ? 8 : 0;
            byte[] bounds;
            if ((bounds = getFootprint(0, actionIndex)).length > 3) {
                // outline around a 2x2 footprint
                int centerX = newX;
                int centerY = newY;
                cursor.outlines[0] = new int[]{centerX - 1, centerY - 1, 7 + outlineFlag, centerX + 2, centerY + 2, 3 + outlineFlag,
                        centerX, centerY - 1, 6 + outlineFlag, centerX + 1, centerY - 1, 6 + outlineFlag,
                        centerX + 2, centerY - 1, 5 + outlineFlag, centerX + 2, centerY, 4 + outlineFlag,
                        centerX + 2, centerY + 1, 4 + outlineFlag, centerX + 1, centerY + 2, 2 + outlineFlag,
                        centerX, centerY + 2, 2 + outlineFlag, centerX - 1, centerY + 2, 1 + outlineFlag,
                        centerX - 1, centerY, 0 + outlineFlag, centerX - 1, centerY + 1, 0 + outlineFlag};
                return;
            }
        }
        cursor.outlines[0] = new int[]{curX - 1, curY - 1, 7 + outlineFlag, curX, curY - 1, 6 + outlineFlag,
                curX + 1, curY - 1, 5 + outlineFlag, curX + 1, curY, 4 + outlineFlag,
                curX + 1, curY + 1, 3 + outlineFlag, curX, curY + 1, 2 + outlineFlag,
                curX - 1, curY + 1, 1 + outlineFlag, curX - 1, curY, 0 + outlineFlag};
    }

    /**
     * A placement fits only if every footprint cell is on the map, not on terrain 25, 26, 30, 31
     * or 32, not on layer 1 bit 0, and not on any door or door target; side 0 also needs cells
     * with layer 2 bit 1 and must be at least 8 cells from any other active side's base. The one
     * cell ring around the footprint must be on the map and passable too.
     */
    private boolean isPathClear(int slot, int action, int x, int y) {
        if (integrityKey0 != Checks.expected[0]) {
            return false;
        }
        int maxX = -1;
        int maxY = -1;
        byte[] bounds = getFootprint(slot, action);
        for (int i = 0; i < bounds.length; i += 3) {
            int newX = x + bounds[i];
            int newY = y + bounds[i + 1];
            if (!isOpen(newX, newY)) {
                return false;
            }
            int rect;
            if ((rect = terrainAt(newX, newY)) == 25 || rect == 26 || rect == 30 || rect == 31 || rect == 32) {
                return false;
            }
            if (matchesLayer(1, 0, newX, newY)) {
                return false;
            }
            if (slot == 0) {
                if (!matchesLayer(2, 1, newX, newY)) {
                    return false;
                }
                // keep clear of other sides' bases
                for (int side = 0; side < DrawUtil.sideCount; side++) {
                    if (side != 0 && cellInfo[side].active && withinRange(x, y, cellInfo[side].baseX, cellInfo[side].baseY, 7)) {
                        return false;
                    }
                }
            }
            for (int side = 0; side < DrawUtil.sideCount; side++) {
                Unit[] doors = doorObjects[side];
                for (int k = 0; k < doors.length; k++) {
                    Unit door;
                    if ((door = doors[k]) != null && (door.tileX == newX && door.tileY == newY || door.params[4] == newX && door.params[5] == newY)) {
                        return false;
                    }
                }
            }
            if (newX > maxX) {
                maxX = newX;
            }
            if (newY > maxY) {
                maxY = newY;
            }
        }
        for (int i = x - 1; i <= maxX + 1; i++) {
            for (int j = y - 1; j <= maxY + 1; j++) {
                if (!isOpen(i, j)) {
                    return false;
                }
                if (!isPassable(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends every unit in the group to the target cell at the pace of its slowest member, all
     * facing the direction from the first member. The group must not be empty.
     */
    public static void moveUnitsTo(Vector vector, int deltaX, int deltaY, boolean flag) {
        if (integrityKey3 != Checks.expected[3]) {
            return;
        }
        Unit item = (Unit) vector.elementAt(0);
        int size = vector.size();
        int direction = directionTo(item.tileX, item.tileY, deltaX, deltaY);
        int level = Integer.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            Unit member;
            int value;
            if ((value = (member = (Unit) vector.elementAt(i)).getSpeed()) < level) {
                level = value;
            }
        }
        for (int i = 0; i < size; i++) {
            Unit member;
            (member = (Unit) vector.elementAt(i)).params[13] = (byte) direction;
            member.values[2] = level;
            member.moveTo(deltaX, deltaY, flag);
        }
    }

    /**
     * Reveals (show true) or hides the cells within the given range of a centre. Revealing a
     * building marks and reveals its whole footprint, and any change under the cursor requests a
     * redraw.
     */
    public final void highlightArea(int centerX, int centerY, int radius, boolean show) {
        if (integrityKey6 != Checks.expected[6]) {
            return;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                int newX = centerX + dx;
                int newY = centerY + dy;
                if (isOpen(newX, newY)) {
                    boolean isUnit = hasLayer(2, 1, newX, newY, false);
                    if (withinRange(0, 0, dx, dy, radius)) {
                        if (show) {
                            // The paint call adds 1 on reveal and subtracts 1 on hide, so
                            // overlapping areas only hide a cell after every one of them has been
                            // removed.
                            paintRow(508, 2, newX, newY, 1, false);
                            if (hasUnitAt(newX, newY, false)) {
                                Unit unit;
                                if ((unit = findUnit(newX, newY, 2, 0, 3)) != null) {
                                    int toX = unit.tileX;
                                    int toY = unit.tileY;
                                    byte[] bounds = getFootprint(0, unit.params[4]);
                                    for (int i = 0; i < bounds.length; i += 3) {
                                        int newDX = toX + bounds[i];
                                        int newDY = toY + bounds[i + 1];
                                        markLayer(2, 1, newDX, newDY, 1, false);
                                        revealCell(newDX, newDY);
                                        if (cursor.coversTile(newDX, newDY)) {
                                            changed = true;
                                        }
                                    }
                                }
                            } else {
                                if (!isUnit) {
                                    markLayer(2, 1, newX, newY, 1, false);
                                }
                                revealCell(newX, newY);
                            }
                        } else {
                            paintRow(508, 2, newX, newY, -1, false);
                            if (cursor.coversTile(newX, newY)) {
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
    }
}
