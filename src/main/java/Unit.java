/*
 * Each object on the battle map is one Unit, told apart by kind, and its per-kind data lives in
 * the state, values, slots and targets arrays rather than in named fields. Every unit consults the
 * shared static world, which must be set before a troop is created, because createTroop reads
 * world.upgradeLevels. Orders from moveTo, attackOrMove and lookAround write an order code into
 * state[16]. go asks the world for a path, and setPath hands it back. Each frame, update runs walk
 * and then the current order for troops, and construction, production and shooting for buildings.
 * takeDamage and die keep the world's counts, cell flags and sight in step, and toBytes and
 * deserialize write and read a unit in the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * Everything on the map that moves or stands: the cursor (kind 1), troops (2), buildings (3), the
 * experience popup (4), the selector (5) and the alert marker (6). Numbers come from the tables
 * BattleScreen.loadAssets reads: per troop type troopHealth (health), troopDamage (damage), damageSpread
 * (damage spread), troopRange (range), troopSight (sight), troopSpeed (pixels per tick), troopGraphics
 * (graphics set); per building type buildingHealth (health), buildingDamage (damage), buildingRange (sight
 * and range), buildingPopulation (population), buildingGraphics (graphics set); per item buildTicks (ticks to
 * build); scoreTable the experience for a troop and a building; rulesBytes the carried load, the
 * ticks per harvest, the ticks between attacks and the health percent per upgrade level.
 */
public final class Unit {
    /**
     * Source of serialIds; deserialize raises it above every restored id so that later units never
     * reuse one.
     */
    public static int nextId;
    /**
     * The battle every unit reads and changes; createTroop needs it already set because troop
     * health depends on world.upgradeLevels.
     */
    public static BattleScreen world;

    // orders, kept in state[16]
    private static final int MOVE = 0, ATTACK = 1, GATHER = 2, DELIVER = 3;

    /**
     * One of the kinds listed above; kind 0 appears only in the target placeholders deserialize
     * creates.
     */
    public int kind;
    /**
     * Identifies the unit across a save, where toBytes writes attack targets as this number.
     */
    public int serialId;
    public int tileRow;
    public int tileCol;
    // 8.8 fixed-point grid pixels, 48 to a cell: posX runs along tileCol, posY along tileRow
    public int posX;
    public int posY;
    /**
     * Troops start at 1. A building stays at 0 while under construction and becomes 1 in
     * finishBuild. A popup counts down its remaining updates, and the alert marker is 0 while off
     * the map. isActive requires it to be nonzero.
     */
    public int phase;
    /**
     * Chooses the animation section, taken modulo the number of sections in paint; troops set 0
     * idle, 1 walking, 2 attacking and 3 harvesting.
     */
    public int animId;
    /**
     * Counts unpaused updates since the last setAnimation; paint derives the frame from it and
     * idle troops look around when it is a multiple of 10.
     */
    private int animTick;
    public boolean visible;
    /**
     * [0] owner, [2] load carried, [3] resource carried, [4] building type or troop destination
     * row, [5] destination column or the building's last row, [6] the building's last column,
     * [7] [8] rally point, [9] attack wait, [10] path step, [11] harvest wait, [12] troop type,
     * [13] facing, [14] [15] reserved cell, [16] order, [17] [18] resource cell, [19] resource
     * the computer player assigned, [20] its group, [23] [24] the cell counted as occupied.
     */
    public byte[] state = new byte[25];
    // [0] health, [1] armour or popup points, [2] pixels per tick, [3] [4] work done and needed
    // (buildings), [3] popup height, or [4] caption text id (troops)
    public int[] values = new int[5];
    // [0] a building's production queue as (item, count) pairs, or the cursor outline; [1] the
    // path
    public int[][] slots = new int[2][];
    /**
     * targets[0] is the unit being attacked, or null.
     */
    public Unit[] targets = new Unit[1];
    /**
     * flags[0] is set on death; isPresent and followAlert then treat the unit as removed.
     */
    public boolean[] flags = new boolean[1];

    /**
     * Every new unit takes the next serialId. The value -1 means "none" for the reserved cell, the
     * order, the resource cell, the assigned resource and its group, the rally point, the occupied
     * cell and the caption, so a new unit has no order and isReadyForOrder holds once it is alive.
     */
    public Unit(int kind) {
        this.kind = kind;
        serialId = nextId++;
        for (int i = 14; i < 20; i++) {
            state[i] = -1;
        }
        state[7] = -1;
        state[23] = -1;
        values[4] = -1;
    }

    /**
     * x and y are the cell row and column. Health is set at the owner's current upgrade level, and
     * the troop is active at once. It is not registered with the world here; produce does that
     * with queueAdd.
     */
    public static Unit createTroop(int type, int owner, int x, int y) {
        Unit u = new Unit(2);
        u.state[0] = (byte) owner;
        u.state[12] = (byte) type;
        u.setTile(x, y);
        u.phase = 1;
        u.values[0] = u.getMaxHealth();
        u.values[2] = u.getSpeed();
        return u;
    }

    /**
     * Has no position until placeBuilding. values[4] = 0 tells placeBuilding to take the build
     * time from buildTicks, while a restored building keeps its saved value.
     */
    public static Unit createBuilding(int type, int owner) {
        Unit u = new Unit(3);
        u.state[0] = (byte) owner;
        u.state[4] = (byte) type;
        u.values[0] = u.getMaxHealth();
        u.values[4] = 0;
        u.slots[0] = new int[0];
        return u;
    }

    public static Unit createSelector() {
        return new Unit(5);
    }

    /**
     * graphicsSet() reads state[4] for kinds other than troops and buildings, so the marker's
     * sprite set is stored there.
     */
    public static Unit createMarker(int graphicsSet) {
        Unit u = new Unit(6);
        u.state[4] = (byte) graphicsSet;
        u.animId = 19;
        return u;
    }

    // the experience popup: x, y in grid pixels, z its height in 8.8, value the points shown
    public static Unit createPopup(int x, int y, int z, int value) {
        Unit u = new Unit(4);
        u.posX = x << 8;
        u.posY = y << 8;
        u.values[3] = z;
        u.values[1] = value;
        u.phase = 20;
        u.animId = 19;
        return u;
    }

    public final int getOwner() {
        return state[0];
    }

    public final boolean isOwnedBy(int owner) {
        return state[0] == owner;
    }

    /**
     * Compares the owners' slots in DrawUtil.teamSlots, so an owner is always on its own team and
     * owners sharing a slot are allies.
     */
    public final boolean sameTeam(int owner) {
        return DrawUtil.teamSlots[state[0]] == DrawUtil.teamSlots[owner];
    }

    public final boolean isUnitKind() {
        return kind == 2 || kind == 3;
    }

    /**
     * Always false for buildings, whatever state[12] holds.
     */
    public final boolean isType(int type) {
        return kind == 2 && state[12] == type;
    }

    public final boolean isAlive() {
        return isUnitKind() && values[0] > 0;
    }

    public final boolean isActive() {
        return isAlive() && phase != 0;
    }

    public final boolean isCarrying() {
        return kind == 2 && state[2] > 0;
    }

    public final boolean isReadyForOrder() {
        return isAlive() && state[16] == -1;
    }

    // gather: can it work the resources; otherwise: can it fight
    public final boolean canAct(boolean gather) {
        return gather ? isType(0) : canFire();
    }

    public final boolean canFire() {
        return damage(false) > 0;
    }

    public final boolean hasCaption() {
        return values[4] != -1;
    }

    public final boolean hasTypeLabel() {
        return isAlive();
    }

    /**
     * With removedToo set, dead units count as well.
     */
    public final boolean isPresent(boolean removedToo) {
        return removedToo || !flags[0];
    }

    // a building counts as seen once any cell under it has been explored
    public final boolean isExplored() {
        // Footprint entries are (row offset, column offset, tile) triples measured from the
        // building's top-left cell; the first explored cell found ends the search.
        byte[] cells = world.getFootprint(getOwner(), state[4]);
        for (int i = 0; i < cells.length; i += 3) {
            if (world.testFlag(2, 1, tileRow + cells[i], tileCol + cells[i + 1], true)) {
                return true;
            }
        }
        return false;
    }

    public final boolean coversTile(int x, int y) {
        // x is a row and y a column. A building covers the rectangle from its top-left cell to the
        // last row and column that placeTiles stored in state[5] and state[6].
        if (kind == 3) {
            return x >= tileRow && x <= state[5] && y >= tileCol && y <= state[6];
        }
        return x == tileRow && y == tileCol;
    }

    public final int getCategory() {
        return BattleScreen.troopCategory[state[12]];
    }

    public final int getSpeed() {
        return BattleScreen.troopSpeed[state[12]];
    }

    public final int getMaxHealth() {
        // Uses the owner's present upgrade level, so after an upgrade the maximum rises without
        // raising values[0]; paint then shows the difference as a health bar.
        return typeHealth(getOwner(), kind, kind == 2 ? state[12] : state[4], false);
    }

    // the troop's health at its owner's present upgrade level
    public final int upgradedHealth() {
        return getMaxHealth();
    }

    // a troop type's health at an upgrade level
    public static int healthAtLevel(int level, int type) {
        // Each level adds rulesBytes[3] percent, with integer division. For example, health 100 at
        // level 2 with 10 percent per level gives 100 * 120 / 100 = 120.
        return BattleScreen.troopHealth[type] * (100 + level * BattleScreen.rulesBytes[3]) / 100;
    }

    // health of a troop (kind 2) or building (kind 3) type; raw leaves out the owner's upgrades
    public static int typeHealth(int owner, int kind, int type, boolean raw) {
        if (kind == 3) {
            return BattleScreen.buildingHealth[type];
        }
        return healthAtLevel(raw ? 0 : world.upgradeLevels[owner][BattleScreen.troopCategory[type]], type);
    }

    // damage of a troop (kind 2) or building (kind 3) type
    public static int typeDamage(int owner, int kind, int type, boolean raw) {
        // Buildings ignore upgrades; troops scale like healthAtLevel.
        if (kind == 3) {
            return BattleScreen.buildingDamage[type];
        }
        int level = raw ? 0 : world.upgradeLevels[owner][BattleScreen.troopCategory[type]];
        return BattleScreen.troopDamage[type] * (100 + level * BattleScreen.rulesBytes[3]) / 100;
    }

    /**
     * Only troops with positive damage get the random spread, which is drawn from
     * randomRange(-spread, spread). takeDamage still deals at least 1 whatever this returns.
     */
    private int damage(boolean spread) {
        if (kind != 2 && kind != 3) {
            return 0;
        }
        int type = kind == 2 ? state[12] : state[4];
        int d = typeDamage(getOwner(), kind, type, false);
        if (spread && kind == 2 && d > 0) {
            d += DrawUtil.randomRange(-BattleScreen.damageSpread[type], BattleScreen.damageSpread[type]);
        }
        return d;
    }

    private int range() {
        return kind == 2 ? BattleScreen.troopRange[state[12]] : BattleScreen.buildingRange[state[4]];
    }

    private int sight() {
        // Buildings use buildingRange for both sight and range.
        return kind == 2 ? BattleScreen.troopSight[state[12]] : BattleScreen.buildingRange[state[4]];
    }

    public final int spriteHeight() {
        return BattleScreen.getFirstFrameSize(graphicsSet());
    }

    private int graphicsSet() {
        if (kind == 2) {
            return BattleScreen.troopGraphics[state[12]];
        }
        return kind == 3 ? BattleScreen.buildingGraphics[state[4]] : state[4];
    }

    // Position

    public final void setTile(int row, int col) {
        setTileRow(row);
        setTileCol(col);
    }

    public final void setTileRow(int row) {
        tileRow = row;
        // Puts the unit at the cell centre in 8.8; row 2 gives (96 + 24) << 8 = 30720. Occupancy
        // and sight are not updated here; only enter does that.
        posY = (row * 48 + 24) << 8;
    }

    public final void setTileCol(int col) {
        tileCol = col;
        posX = (col * 48 + 24) << 8;
    }

    /**
     * amount is in 8.8 units, and the cell index is recomputed from the new position.
     */
    public final void shiftX(int amount) {
        posX += amount;
        tileCol = BattleScreen.toCellIndex(posX);
    }

    public final void shiftY(int amount) {
        posY += amount;
        tileRow = BattleScreen.toCell(posY);
    }

    // the cell under a point offset pixels below the unit, by which it is drawn in order
    public final int rowAt(int offset) {
        // offset is in whole pixels and is shifted into 8.8 before the cell is found.
        return BattleScreen.toCell(posY + (offset << 8));
    }

    public final int colAt(int offset) {
        return BattleScreen.toCellIndex(posX + (offset << 8));
    }

    public final int compareDepth(Unit other) {
        // Positive when this unit lies deeper, meaning a larger row plus column sum, than other.
        return depth() - other.depth();
    }

    private int depth() {
        // Troops are measured at a point 10 pixels below their centre; buildings are measured at
        // their top-left cell.
        return kind == 3 ? tileRow + tileCol : rowAt(10) + colAt(10);
    }

    // Orders

    /**
     * A troop's move. A player's order onto an enemy attacks it, and a worker sent onto a
     * resource gathers it; a troop moving with a group takes its place in the formation.
     */
    public final void moveTo(int x, int y, boolean player) {
        // Only a player's order is checked for an enemy or a resource under the target cell; group
        // and automatic moves always walk.
        if (player) {
            Unit enemy = world.findUnitAt(x, y);
            if (enemy != null && enemy.isAlive() && !enemy.sameTeam(getOwner()) && canFire()) {
                attack(enemy);
                return;
            }
            if (isType(0) && BattleScreen.isResourceTile(world.getTileIndex(x, y))) {
                gather(x, y);
                return;
            }
        }
        // Slot 0 (the leader) or a troop that is not selected goes to the exact cell. Other slots
        // add the offset pair at 2 * slot from the formation table for the troop's facing, and a
        // group larger than 15 uses the large table. Slots beyond the table get no offset.
        int slot = world.selectionIndex(this);
        if (slot > 0) {
            int size = world.selectedGroups[getOwner()].size();
            byte[] table = size <= 15 ? world.smallFormations[state[13]] : world.largeFormations[state[13]];
            if (2 * slot < table.length) {
                x += table[2 * slot];
                y += table[2 * slot + 1];
            }
        }
        // An unwalkable or out-of-map cell, or one already reserved by another troop's reserve(),
        // is swapped for a free cell found nearby. If none is found, the troop keeps its previous
        // order.
        if (!world.inBounds(x, y) || !world.isWalkableCell(x, y) || world.hasFlag(1, 0, x, y)) {
            int[] free = world.findNextCell(x, y, 1, -1, 100, null);
            if (free == null) {
                return;
            }
            x = free[0];
            y = free[1];
        }
        state[16] = MOVE;
        go(x, y);
    }

    public final void attackOrMove(int x, int y, Unit target) {
        if (target != null && target.isAlive()) {
            attack(target);
        } else {
            moveTo(x, y, false);
        }
    }

    private void attack(Unit target) {
        targets[0] = target;
        state[16] = ATTACK;
        // Clearing the wait lets the first hit land as soon as the target is in range.
        state[9] = 0;
    }

    private void gather(int x, int y) {
        state[16] = GATHER;
        state[17] = (byte) x;
        state[18] = (byte) y;
        // The resource type comes from the tile under the cell. No path is requested here; harvest
        // walks the troop there on its next update.
        state[3] = (byte) DrawUtil.lookup(BattleScreen.tileResources, world.getTileIndex(x, y));
    }

    // sends the troop to a cell, asking BattleScreen for the path
    private void go(int x, int y) {
        // For troops, state[4] and state[5] hold the destination. The old path is dropped, so walk
        // stops until setPath delivers the new one, and pathPending stays true meanwhile through
        // hasPathRequest.
        state[4] = (byte) x;
        state[5] = (byte) y;
        reserve(x, y);
        slots[1] = null;
        world.requestPath(this, tileRow, tileCol, x, y);
    }

    public final void setPath(int[] path, boolean found) {
        // A path that was not found, or that arrives after the troop died, is ignored. The path
        // holds (row, column) pairs and walking starts again at its first step.
        if (found && isAlive()) {
            slots[1] = path;
            state[10] = 0;
        }
    }

    public final void clearTarget() {
        // The path and the reserved cell are left as they are.
        targets[0] = null;
        state[16] = -1;
        state[17] = -1;
    }

    // halts where it stands and holds that cell
    public final void stop() {
        slots[1] = null;
        reserve(tileRow, tileCol);
    }

    private void reserve(int x, int y) {
        // A troop holds at most one reserved cell; the previous one is released first so no
        // reservation bit is left behind.
        if (state[14] != -1) {
            world.setCellFlags(1, 0, state[14], state[15], 0, true);
        }
        state[14] = (byte) x;
        state[15] = (byte) y;
        world.setCellFlags(1, 0, x, y, 1, true);
    }

    private boolean pathPending() {
        // True while walking or while a path request is still open, which keeps the orders from
        // asking again each tick.
        return slots[1] != null || world.hasPathRequest(this);
    }

    // Per frame

    public final void update() {
        // A paused battle also freezes animTick, so animations hold still.
        if (world.paused) {
            return;
        }
        animTick++;
        if (kind == 2) {
            updateTroop();
        } else if (kind == 3) {
            updateBuilding();
        } else if (kind == 4) {
            values[3] += 256;
            if (--phase <= 0) {
                world.queueRemove(this);
            }
        }
    }

    private void updateTroop() {
        if (!isAlive()) {
            return;
        }
        // The attack wait counts down even while the troop is walking or doing another order.
        if (state[9] > 0) {
            state[9]--;
        }
        // Movement runs before the order logic, so range and arrival checks see this tick's
        // position.
        walk();
        Unit target = targets[0];
        switch (state[16]) {
            case MOVE:
                // The move order ends once the path is walked and no request is left open.
                if (!pathPending()) {
                    idle();
                }
                break;
            case ATTACK:
                if (target == null || !target.isAlive()) {
                    idle();
                } else if (world.isAttackable(this, target, range())) {
                    // Stops walking while in range, and attacks again every rulesBytes[2] ticks.
                    slots[1] = null;
                    animId = 2;
                    if (state[9] == 0) {
                        target.takeDamage(this, damage(true));
                        state[9] = BattleScreen.rulesBytes[2];
                    }
                } else if (!pathPending()) {
                    // A building is approached at the cell findAttackCell picks, where -1 means
                    // none; a troop is chased to the cell it stands on now. The troop goes idle if
                    // there is no cell or it is already there, so it does not ask for the same
                    // path again.
                    int[] cell = target.kind == 3 ? world.findAttackCell(this, target, true)
                            : new int[] {target.tileRow, target.tileCol};
                    if (cell[0] == -1 || (cell[0] == tileRow && cell[1] == tileCol)) {
                        idle();
                    } else {
                        go(cell[0], cell[1]);
                    }
                }
                break;
            case GATHER:
                harvest();
                break;
            case DELIVER:
                deliver();
                break;
            default:
                // Idle troops scan only every tenth tick.
                if (animTick % 10 == 0) {
                    lookAround();
                }
        }
    }

    private void idle() {
        state[16] = -1;
        targets[0] = null;
        // Restores the normal speed, drops the path and holds the current cell.
        values[2] = getSpeed();
        animId = 0;
        stop();
    }

    // an idle soldier fights the nearest enemy it can see, and a computer player's worker goes
    // back to the resource it was given
    private void lookAround() {
        // Applies only to a worker of a computer player that has an assigned resource (state[19])
        // and empty hands; it looks within 400 for a cell of that resource.
        if (state[19] != -1 && isType(0) && state[2] == 0) {
            int[] cell = world.findNextCell(tileRow, tileCol, 2, -1, 400, new int[] {state[19]});
            if (cell != null) {
                gather(cell[0], cell[1]);
                return;
            }
        }
        Unit enemy = nearestEnemy(sight());
        // Workers never start a fight on their own.
        if (enemy != null && canFire() && !isType(0)) {
            attack(enemy);
        }
    }

    private Unit nearestEnemy(int distance) {
        Unit best = null;
        // The search radius shrinks to each find, and ties pass the <= test, so among enemies at
        // equal distance the last one in mapUnits wins.
        for (int i = 0; i < world.mapUnits.length; i++) {
            Unit u = world.mapUnits[i];
            if (u != null && u.isAlive() && !u.sameTeam(getOwner())
                    && BattleScreen.chebyshevDistance(tileRow, tileCol, u.tileRow, u.tileCol) <= distance) {
                distance = BattleScreen.chebyshevDistance(tileRow, tileCol, u.tileRow, u.tileCol);
                best = u;
            }
        }
        return best;
    }

    // moves along the path at values[2] pixels a tick
    private void walk() {
        int[] path = slots[1];
        if (path == null) {
            return;
        }
        int step = state[10];
        if (2 * step >= path.length) {
            slots[1] = null;
            return;
        }
        animId = 1;
        int x = (path[2 * step + 1] * 48 + 24) << 8;
        int y = (path[2 * step] * 48 + 24) << 8;
        int speed = values[2] << 8;
        posX += Math.max(-speed, Math.min(speed, x - posX));
        posY += Math.max(-speed, Math.min(speed, y - posY));
        if (posX == x && posY == y) {
            state[10]++;
        }
        int row = BattleScreen.toCell(posY);
        int col = BattleScreen.toCellIndex(posX);
        if (row != tileRow || col != tileCol) {
            // The facing is taken from the old cell to the new one, before tileRow and tileCol
            // change.
            state[13] = (byte) BattleScreen.directionBetween(tileRow, tileCol, row, col);
            enter(row, col);
        }
    }

    // moves the troop's occupancy and sight to another cell
    private void enter(int row, int col) {
        // Only units on player 0's team change the revealed area; old sight is removed before new
        // sight is added.
        if (sameTeam(0)) {
            world.updateSight(tileRow, tileCol, sight(), false);
            world.updateSight(row, col, sight(), true);
        }
        // The occupancy count (mask 7168 at shift 10) is decreased on the old cell and increased
        // on the new one, so each troop adds exactly one to the cell it is in.
        if (state[23] != -1) {
            world.addCellBitsTo(7168, 10, state[23], state[24], -1, true);
        }
        world.addCellBitsTo(7168, 10, row, col, 1, true);
        state[23] = (byte) row;
        state[24] = (byte) col;
        tileRow = row;
        tileCol = col;
    }

    private void harvest() {
        int x = state[17];
        int y = state[18];
        // If the cell stopped being a resource, the worker looks within 100 for another cell of
        // the resource it carries; if none is found, it goes idle.
        if (!BattleScreen.isResourceTile(world.getTileIndex(x, y))) {
            int[] cell = world.findNextCell(x, y, 2, -1, 100, new int[] {state[3]});
            if (cell == null) {
                idle();
            } else {
                gather(cell[0], cell[1]);
            }
            return;
        }
        // Harvesting needs the worker next to the cell (Chebyshev distance 1). Otherwise it walks
        // to a free cell found within 10 of it.
        if (BattleScreen.chebyshevDistance(tileRow, tileCol, x, y) > 1) {
            if (!pathPending()) {
                int[] cell = world.findNextCell(x, y, 1, -1, 10, null);
                if (cell == null) {
                    idle();
                } else {
                    go(cell[0], cell[1]);
                }
            }
            return;
        }
        slots[1] = null;
        animId = 3;
        // One unit is taken every rulesBytes[1] ticks next to the cell.
        if (++state[11] < BattleScreen.rulesBytes[1]) {
            return;
        }
        state[11] = 0;
        // The tile is read before the cell changes, so emptiedTiles is looked up for the resource
        // tile.
        int tile = world.getTileIndex(x, y);
        world.addCellBitsTo(536739840, 17, x, y, -1, true);
        state[2]++;
        if (world.cellValue(536739840, 17, x, y) <= 0) {
            // an emptied resource cell becomes the tile emptiedTiles gives for it
            world.setTileValue(x, y, DrawUtil.lookup(BattleScreen.emptiedTiles, tile));
            world.setCellFlags(536870912, 29, x, y, 1, true);
        } else {
            world.setTileValue(x, y, world.pickCellSprite(x, y));
        }
        // A load of rulesBytes[0] units ends gathering and starts the trip to a town centre.
        if (state[2] >= BattleScreen.rulesBytes[0]) {
            state[16] = DELIVER;
        }
    }

    // the owner's nearest finished town centre (building type 1)
    private Unit townCentre() {
        Unit home = null;
        Unit[] buildings = world.ownerBuildings[getOwner()];
        for (int i = 0; i < buildings.length; i++) {
            Unit b = buildings[i];
            // Only finished, living town centres count. Distance is measured to the building's
            // top-left cell, and strict < keeps the first one found on a tie.
            if (b != null && b.state[4] == 1 && b.phase != 0 && b.isAlive() && (home == null
                    || BattleScreen.chebyshevDistance(tileRow, tileCol, b.tileRow, b.tileCol)
                    < BattleScreen.chebyshevDistance(tileRow, tileCol, home.tileRow, home.tileCol))) {
                home = b;
            }
        }
        return home;
    }

    // carries the load to the nearest town centre
    private void deliver() {
        Unit home = townCentre();
        if (home == null) {
            idle();
            return;
        }
        // Range 1 means the worker must stand next to the town centre. Player 0's load goes to its
        // stock and to battleStats[6 + resource], while a computer player's goes to its planner.
        // Afterwards the worker returns to the cell in state[17] and state[18].
        if (world.isAttackable(this, home, 1)) {
            int owner = getOwner();
            if (owner == 0) {
                world.addResource(0, state[3], state[2]);
                world.battleStats[6 + state[3]] += state[2];
            } else {
                world.zonePlanners[owner].depositResource(state[3], state[2]);
            }
            state[2] = 0;
            state[16] = GATHER;
        } else if (!pathPending()) {
            int[] cell = world.findAttackCell(this, home, true);
            if (cell[0] == -1) {
                idle();
            } else {
                go(cell[0], cell[1]);
            }
        }
    }

    private void updateBuilding() {
        if (!isAlive()) {
            return;
        }
        // During construction values[3] counts ticks up to values[4], and reaching it finishes the
        // building.
        if (phase == 0) {
            if (++values[3] >= values[4]) {
                finishBuild(true);
            }
            return;
        }
        int[] queue = slots[0];
        // Production only advances with a non-empty queue. When the head item is done,
        // removeFromQueue takes one from its count and startItem restarts the timer for whatever
        // is now at the head.
        if (queue.length > 0 && ++values[3] >= values[4]) {
            produce(queue[0]);
            removeFromQueue(0, 1);
        }
        // Buildings that deal damage shoot the nearest enemy in range without spread, then wait
        // rulesBytes[2] ticks.
        if (canFire()) {
            if (state[9] > 0) {
                state[9]--;
            } else {
                Unit enemy = nearestEnemy(range());
                if (enemy != null) {
                    enemy.takeDamage(this, damage(false));
                    state[9] = BattleScreen.rulesBytes[2];
                }
            }
        }
    }

    private void produce(int item) {
        int owner = getOwner();
        byte category = BattleScreen.itemTypes[item];
        // Category 0 is a troop whose type is item - 8; item 10 gives troop type 2. It appears on
        // a free cell near the building's top-left cell. If no cell is free, no troop appears, and
        // updateBuilding still removes the item.
        if (category == 0) {
            int[] cell = world.findNextCell(tileRow, tileCol, 1, -1, 100, null);
            if (cell == null) {
                return;
            }
            Unit troop = createTroop(item - 8, owner, cell[0], cell[1]);
            world.queueAdd(troop);
            // The troop walks to the rally point only if it was moved off the building's own cell.
            if (state[7] != tileRow || state[8] != tileCol) {
                troop.moveTo(state[7], state[8], false);
            }
            if (owner == 0) {
                world.battleStats[4]++;
            }
        } else if (category == 2) {
            world.advanceAge(owner);
        } else if (category == 4) {
            // The upgrade category is looked up by building type, and the upgrade number is the
            // item's index in upgradeItems.
            world.applyUpgrade(this, DrawUtil.lookup(BattleScreen.upgradeCategories, state[4]),
                    DrawUtil.indexOfKey(BattleScreen.upgradeItems, item), item);
        }
    }

    // Production

    /**
     * Pays for an item and queues it; a troop also needs room under the owner's population cap.
     * The last entry's count grows when the same item is queued again.
     */
    public final boolean queueItem(int item) {
        // The queue holds (item, count) pairs. At most five different entries are allowed (length
        // 10), but an item equal to the last entry always just raises that entry's count. For
        // example, [8, 2] plus item 8 gives [8, 3], and plus item 9 gives [8, 2, 9, 1]. Nothing is
        // queued while the building is under construction or if the owner cannot pay.
        int owner = getOwner();
        short[] cost = BattleScreen.itemCosts[item];
        int[] queue = slots[0];
        boolean same = queue.length > 0 && queue[queue.length - 2] == item;
        if (phase == 0 || !world.hasResources(owner, cost) || (!same && queue.length >= 10)) {
            return false;
        }
        if (BattleScreen.itemTypes[item] == 0) {
            if (world.popCounts[owner] >= world.popCaps[owner]) {
                if (owner == 0) {
                    world.showMessage(DrawUtil.getText(136));
                }
                return false;
            }
            // Population is counted when a troop is queued, not when it appears; die gives it back
            // through queuedTroops.
            world.addPopulation(owner, 1);
        }
        world.spendResources(owner, cost);
        if (same) {
            queue[queue.length - 1]++;
        } else {
            slots[0] = DrawUtil.addEntries(queue, new int[] {item, 1}, false);
            // queue still refers to the array before the append; if it was empty, the new item is
            // the head and its timer must be set.
            if (queue.length == 0) {
                startItem();
            }
        }
        return true;
    }

    public final void removeFromQueue(int pair, int count) {
        int[] queue = slots[0];
        // pair is an entry index and count how many to take off. An entry whose count reaches 0 or
        // less is cut out of the array.
        queue[2 * pair + 1] -= count;
        if (queue[2 * pair + 1] <= 0) {
            int[] rest = new int[queue.length - 2];
            System.arraycopy(queue, 0, rest, 0, 2 * pair);
            System.arraycopy(queue, 2 * pair + 2, rest, 2 * pair, rest.length - 2 * pair);
            slots[0] = rest;
        }
        // Any change to the head entry restarts its timer, so progress made on it is lost.
        if (pair == 0) {
            startItem();
        }
        // the open menu of this building follows its queue
        if (world.menuOpen && world.menuBuilding == this) {
            if (slots[0].length == 0) {
                world.inQueueRow = false;
            }
            world.refreshItemMenu();
        }
    }

    // the population held by the troops in the production queue
    public final int queuedTroops() {
        int count = 0;
        int[] queue = slots[0];
        // Sums the counts of troop items (category 0) in the queue; a null queue gives 0.
        for (int i = 0; queue != null && i < queue.length; i += 2) {
            if (BattleScreen.itemTypes[queue[i]] == 0) {
                count += queue[i + 1];
            }
        }
        return count;
    }

    private void startItem() {
        values[3] = 0;
        // The timer is set from the head item's buildTicks, or to 0 when the queue is empty.
        values[4] = slots[0].length == 0 ? 0 : BattleScreen.buildTicks[slots[0][0]];
    }

    // Buildings

    /**
     * Puts a building on the map at a cell: its footprint turns into the building's tiles and is
     * marked taken, and construction starts; a restored building keeps the progress it saved.
     */
    public final void placeBuilding(int x, int y) {
        setTile(x, y);
        phase = 0;
        // values[4] is 0 only for a fresh building from createBuilding; a restored one keeps its
        // saved total.
        if (values[4] == 0) {
            values[4] = BattleScreen.buildTicks[state[4] - 1];
        }
        // The rally point defaults to the building's own cell, which produce treats as "no rally".
        if (state[7] == -1) {
            state[7] = (byte) x;
            state[8] = (byte) y;
        }
        placeTiles();
        if (sameTeam(0)) {
            world.updateSight(x, y, sight(), true);
        }
    }

    private void placeTiles() {
        // Each footprint cell is marked taken (mask 512 at shift 9), and a negative tile entry
        // leaves the terrain tile in place. The last row and column grow from the top-left cell;
        // offsets (0,0) to (1,1) at row 5, column 7 give row 6, column 8.
        byte[] cells = world.getFootprint(getOwner(), state[4]);
        state[5] = (byte) tileRow;
        state[6] = (byte) tileCol;
        for (int i = 0; i < cells.length; i += 3) {
            int x = tileRow + cells[i];
            int y = tileCol + cells[i + 1];
            world.setCellFlags(512, 9, x, y, 1, true);
            if (cells[i + 2] >= 0) {
                world.setTileValue(x, y, cells[i + 2]);
            }
            state[5] = (byte) Math.max(state[5], x);
            state[6] = (byte) Math.max(state[6], y);
        }
    }

    /**
     * With built false, the production timer is not restarted and battleStats[5] does not count
     * it. The population cap added here is taken back in die only when phase is nonzero, which
     * matches.
     */
    public final void finishBuild(boolean built) {
        int owner = getOwner();
        phase = 1;
        if (built) {
            startItem();
        }
        world.addPopulationCap(owner, BattleScreen.buildingPopulation[state[4]]);
        // an owner with a town centre may put up its other buildings
        if (state[4] == 1) {
            world.hasTownCentre[owner] = true;
        }
        if (owner == 0) {
            world.buildingsByType[state[4]]++;
            if (built) {
                world.battleStats[5]++;
            }
        } else {
            world.zonePlanners[owner].onBuildingFinished(this);
        }
    }

    // after the owner's tech level rises, its buildings take the new level's tiles
    public final void refreshTiles(boolean heal) {
        placeTiles();
        if (heal) {
            // Raising to the new maximum is optional, since getMaxHealth already reflects the
            // owner's current level.
            values[0] = getMaxHealth();
        }
    }

    // Damage and death

    public final void takeDamage(Unit attacker, int amount) {
        if (!isAlive()) {
            return;
        }
        // Armour in values[1] is subtracted, but every hit removes at least 1; an amount of 5
        // against armour 8 removes 1.
        values[0] -= Math.max(1, amount - values[1]);
        int owner = getOwner();
        if (attacker != null) {
            // For player 0, the alert is queued only if the same text is not already waiting.
            // Computer players' planners hear of the attacker instead.
            String alert = DrawUtil.getText(135);
            if (owner == 0 && !world.messageQueue.contains(alert)) {
                world.queueMessageWithObject(alert, this);
            } else if (owner != 0 && world.zonePlanners[owner] != null) {
                world.zonePlanners[owner].notifyEngaged(attacker);
            }
            // An armed troop with no order strikes back.
            if (kind == 2 && state[16] == -1 && canFire()) {
                attack(attacker);
            }
        }
        if (values[0] <= 0) {
            die(attacker);
        }
    }

    private void die(Unit killer) {
        int owner = getOwner();
        // Health drops to 0 before anything else, so isAlive is false here and townCentre below no
        // longer finds this building.
        values[0] = 0;
        flags[0] = true;
        world.queueRemove(this);
        if (kind == 2) {
            world.troopCounts[owner]--;
            world.addPopulation(owner, -1);
            // Frees this troop's reserved cell, occupancy count and sight, mirroring reserve and
            // enter.
            if (state[14] != -1) {
                world.setCellFlags(1, 0, state[14], state[15], 0, true);
            }
            if (state[23] != -1) {
                world.addCellBitsTo(7168, 10, state[23], state[24], -1, true);
            }
            if (sameTeam(0)) {
                world.updateSight(tileRow, tileCol, sight(), false);
            }
            world.deselectUnit(this);
            if (owner == 0) {
                world.troopsByType[state[12]]--;
                world.battleStats[2]++;
            } else {
                world.zonePlanners[owner].removeUnit(this);
            }
        } else {
            world.buildingCounts[owner]--;
            // Troops still in the queue were already counted in population, so they are given
            // back.
            world.addPopulation(owner, -queuedTroops());
            if (world.menuBuilding == this) {
                world.closeItemMenu();
            }
            byte[] cells = world.getFootprint(owner, state[4]);
            for (int i = 0; i < cells.length; i += 3) {
                int x = tileRow + cells[i];
                int y = tileCol + cells[i + 1];
                world.setCellFlags(512, 9, x, y, 0, true);
                // Each footprint cell becomes free again and shows a random rubble tile.
                world.setTileValue(x, y, BattleScreen.rubbleTiles[DrawUtil.random(BattleScreen.rubbleTiles.length)]);
            }
            if (sameTeam(0)) {
                world.updateSight(tileRow, tileCol, sight(), false);
            }
            world.hasTownCentre[owner] = townCentre() != null;
            if (phase != 0) {
                world.addPopulationCap(owner, -BattleScreen.buildingPopulation[state[4]]);
                if (owner == 0) {
                    world.buildingsByType[state[4]]--;
                }
            }
            if (owner == 0) {
                world.battleStats[3]++;
            } else {
                world.zonePlanners[owner].unregisterBuilding(this);
            }
        }
        // Only kills by player 0 of a non-allied unit count. battleStats[0] counts troops and
        // battleStats[1] buildings, and scoreTable gives the experience.
        if (killer != null && killer.getOwner() == 0 && !sameTeam(0)) {
            world.battleStats[kind - 2]++;
            world.addExperience(BattleScreen.scoreTable[kind - 2], tileRow, tileCol,
                    world.testFlag(508, 2, tileRow, tileCol, false), this);
        }
    }

    // Animation and drawing

    public final void setAnimation(int anim, int flashes) {
        animId = anim;
        animTick = 0;
        // paint hides the unit while the counter mod 4 is below 2. With 2 flashes the counter
        // starts at 8, and of the next 8 paints, 1, 4, 5 and 8 are hidden.
        state[21] = (byte) (flashes * 4);
    }

    // The alert marker stands on the unit the latest alert is about while its highlight lasts.
    public final void followAlert() {
        // Uses phase to tell whether the marker is on the map, adding it once when an alert unit
        // appears and removing it once when there is none.
        Unit subject = world.alertUnit;
        if (subject != null && !subject.flags[0]) {
            setTile(subject.tileRow, subject.tileCol);
            if (phase == 0) {
                phase = 1;
                world.queueAdd(this);
            }
        } else if (phase != 0) {
            phase = 0;
            world.queueRemove(this);
        }
    }

    /**
     * Draws the unit; offX, offY place the grid on the screen. On the map overview (overview set)
     * a unit is its owner's mark.
     */
    public final void paint(Graphics g, int offX, int offY, boolean overview) {
        // The counter decreases on every paint call while it is positive.
        if (state[21] > 0 && state[21]-- % 4 < 2) {
            return;
        }
        int w = overview ? BattleScreen.overviewCellWidth : BattleScreen.cellWidth;
        int h = overview ? BattleScreen.overviewCellHeight : BattleScreen.cellHeight;
        int[] p = BattleScreen.gridToScreen(posX >> 8, posY >> 8, w, h);
        int x = p[0] + offX;
        // The screen position is shifted half a cell down, and sprites are anchored there at their
        // bottom centre.
        int y = p[1] + offY + h / 2;
        if (kind == 4) {
            // The popup's text rises by its height in whole pixels.
            DrawUtil.drawText(DrawUtil.hudFont, g, "+" + values[1], x, y - (values[3] >> 8), Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if (overview) {
            if (kind == 2) {
                BattleScreen.overviewMarks[getOwner()].draw(g, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }
        int set = graphicsSet();
        Sprite[][] variants = BattleScreen.unitSprites[set];
        byte[][] sections = BattleScreen.animFrameIds[set];
        // Owner n uses colour variant n + 1 when that variant exists; otherwise, and always for
        // the marker, variant 0 is used.
        int variant = kind == 6 || getOwner() + 1 >= variants.length || variants[getOwner() + 1] == null ? 0 : getOwner() + 1;
        int section = animId % sections.length;
        byte[] frames = sections[section];
        // The frame advances once every animTicks ticks of the section; with 3 ticks a frame and 4
        // frames, animTick 10 shows frame 10 / 3 % 4 = 3.
        int step = animTick / Math.max(1, BattleScreen.animTicks[set][section][0]) % frames.length;
        variants[variant][frames[step]].drawTransformed(g, x + BattleScreen.unitOffsets[set][0],
                y + BattleScreen.unitOffsets[set][1], BattleScreen.animTransforms[set][section][step],
                Graphics.BOTTOM | Graphics.HCENTER);
        if (kind == 2 && world.isSelected(this)) {
            g.setColor(0xFFFFFF);
            g.drawRect(x - 8, y - 6, 16, 8);
        }
        // The bar is 20 pixels wide: yellow build progress for a building under construction,
        // otherwise green health. Health 30 of 40 fills 15 pixels.
        if (isUnitKind() && (values[0] < getMaxHealth() || (kind == 3 && phase == 0))) {
            int bar = phase == 0 && kind == 3 ? 20 * values[3] / Math.max(1, values[4]) : 20 * values[0] / getMaxHealth();
            g.setColor(0);
            g.fillRect(x - 10, y - 4, 20, 3);
            g.setColor(phase == 0 && kind == 3 ? 0xFFFF00 : 0x00FF00);
            g.fillRect(x - 10, y - 4, bar, 3);
        }
    }

    // Saving

    public final byte[] toBytes() throws IOException {
        // The field order must match deserialize. animTick, visible and flags are not written, so
        // a restored unit restarts its animation at tick 0 and counts as present.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeInt(serialId);
        out.writeByte(tileRow);
        out.writeByte(tileCol);
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeByte(phase);
        out.writeByte(animId);
        DrawUtil.writeBytes(state, out);
        writeInts(values, out);
        writeInts(slots[0], out);
        writeInts(slots[1], out);
        out.writeInt(targets[0] == null ? -1 : targets[0].serialId);
        return bytes.toByteArray();
    }

    /**
     * Reads a unit that toBytes wrote. A target is read as a placeholder holding only its
     * serialId, for BattleScreen to swap for the restored unit.
     */
    public static Unit deserialize(DataInputStream in) throws IOException {
        // The constructor's defaults are then replaced by the saved arrays. Both this unit and the
        // placeholder first take a serialId from nextId, which the saved id overwrites.
        Unit u = new Unit(in.readByte());
        u.serialId = in.readInt();
        nextId = Math.max(nextId, u.serialId + 1);
        u.tileRow = in.readByte();
        u.tileCol = in.readByte();
        u.posX = in.readInt();
        u.posY = in.readInt();
        u.phase = in.readByte();
        u.animId = in.readByte();
        u.state = DrawUtil.readBytes(in);
        u.values = DrawUtil.readInts(in);
        u.slots[0] = DrawUtil.readInts(in);
        u.slots[1] = DrawUtil.readInts(in);
        int target = in.readInt();
        if (target != -1) {
            u.targets[0] = new Unit(0);
            u.targets[0].serialId = target;
        }
        return u;
    }

    private static void writeInts(int[] a, DataOutputStream out) throws IOException {
        // Each array is written as its length followed by its elements, and a null array as the
        // single length -1.
        if (a == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }
}
