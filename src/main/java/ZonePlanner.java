/*
 * Runs one computer-controlled owner in a battle: economy, build and research queues, worker
 * placement and attack planning. tick runs initGrid once, then every planInterval ticks refreshes
 * enemy density per 10-by-10-tile zone, works the troop, build, research and upgrade queues, and
 * picks an attack target. Between those passes it scans one zone's resource tiles per tick. Each
 * queue is a flat int array of fixed-size records whose last field records whether the item's cost
 * is already in pendingCost; only the head record is tried, and it is removed only when it
 * succeeds. The game keeps the unit lists and flags current through registerUnit, removeUnit,
 * onBuildingFinished, unregisterBuilding, notifyEngaged and depositResource.
 */
import java.util.Enumeration;
import java.util.Vector;

// Per-player AI: economy, build queues, zone scanning and attack planning
public final class ZonePlanner {

    public BattleScreen game;
    /**
     * Index into the per-owner arrays of game, such as ownerUnits, ageLevels, popCounts and
     * resourceStock.
     */
    public int ownerIndex;
    public int phase; // 0=init, 1=running
    /**
     * Countdown to the next planning pass. initGrid seeds it with DrawUtil.random(planInterval),
     * and each pass resets it to planInterval.
     */
    public int timer;
    /**
     * Countdown to the next level. It starts at 2000. At level 1 it is reset to (1+1)*2000 = 4000.
     * At level 2 it stays at 0, so level never goes past 2, which keeps it inside levelCaps and
     * spawnWeights.
     */
    public int delay = levelDelay;
    public int level;
    public int locked; // non-zero blocks new target planning
    public int rows; // zone grid rows
    public int cols; // zone grid columns
    /**
     * Indexed as zoneRow * cols + zoneCol. Firing enemies add 2 and other enemies add 1.
     */
    public byte[] density; // weighted enemy unit count per zone
    public byte[][] zoneResourceTiles; // resource score per zone [row*cols+col][resource]
    /**
     * Set to -1 once every zone has been scanned. tick resets it to 0 on each planning pass.
     */
    public int scanRow;
    public int scanCol; // resumable scan position
    /**
     * dispatchUnits sends a worker only while this is true. A pass sees it as true only if all
     * rows*cols zones were scanned during the planInterval ticks since the previous reset.
     */
    public boolean scanDone;

    /**
     * A worker's state[19] holds its assigned resource (0 to 2), or -1 when it is idle.
     */
    public Vector workerUnits = new Vector(); // worker units (state[12] == 0)
    public Vector allUnits = new Vector(); // all alive members

    /**
     * countQueued reads the production slots of these buildings.
     */
    public Vector ownBuildings = new Vector(); // buildings placed by this planner
    public Vector waitingUnits = new Vector(); // members not fighting

    /**
     * -1 means no target. removeUnit and planTarget reset it.
     */
    public int targetRow = -1; // zone row of the current attack target
    public int targetCol = -1; // zone column of the current attack target

    public Vector defenders = new Vector(); // fighting units
    public int homeX = -1; // home base tile row
    public int homeY = -1; // home base tile column
    public int homeZoneX = -1; // home base in zone coords
    public int homeZoneY = -1;

    /**
     * Set by initGrid when the owner has a worker or a kind-3 unit with state[4] == 1. Most
     * queueing methods do nothing while it is false.
     */
    public boolean active;
    /**
     * tick does nothing while this is set.
     */
    public boolean finished;

    /**
     * Set on reaching level 2 and cleared when a type-8 building finishes. While it is set, each
     * pass queues building 8 if the owner has none.
     */
    public boolean pendingSpecial;
    public boolean marketBuilt; // when set, spending rotates through cycleTable

    /**
     * Column of cycleTable in use. tick moves it on every 10 ticks and wraps it after column 9.
     */
    public int cycleIndex; // resource drain rotation index
    public int cycleTicks; // ticks remaining on current drain step
    /**
     * While marketBuilt, depositResource uses the deposited index as the row and cycleIndex as the
     * column, and sends the portion to the resource found there.
     */
    private static final byte[][] cycleTable = new byte[][]{{0, 0, 1, 2, -1, 0, 0, 1, 2, -1}, {1, 1, 0, 2, -1, 1, 1, 0, 2, -1}, {2, 2, 2, 2, 2, 0, 0, -1, 1, 1}};
    /**
     * One row per level. Column j is the chance weight of spawn slot j, which processTroopQueue
     * turns into item 8 + j.
     */
    public static final byte[][] spawnWeights = new byte[][]{{0, 100, 0, 0, 0, 0, 0, 0}, {0, 20, 24, 23, 23, 0, 10, 0}, {0, 5, 15, 15, 24, 23, 8, 10}};

    public static int planInterval = 100;
    public static int costPerWorker = 30;
    public static int workerCapBase = 3;
    public static int levelDelay = 2000;
    public static byte[] levelCaps = new byte[]{3, 10, 14};
    /**
     * Defenders are capped at extraSlots + level, which is 2, 3 and then 4. planTarget also adds
     * the same amount to the group size it wants before attacking.
     */
    public static int extraSlots = 2;
    public static int barracksBase = 0;
    public static int barracksPerLevel = 1;
    /**
     * Base and per-level step of the rush chance rolled in planTarget.
     */
    public static int rushChanceBase = 25;
    public static int rushChanceStep = 7;

    // every method returns early unless these match the integrity table
    public static int checkValue18 = 49266;
    public static int checkValue19 = 60457;

    /**
     * Highest research age already handed to a producing unit. queueResearch never queues an age
     * at or below it.
     */
    public int orderedAge;

    /**
     * Records of (age, costAdded).
     */
    public int[] researchQueue = new int[0];

    /**
     * Records of (buildingType, costAdded). A type appears at most once.
     */
    public int[] buildQueue = new int[0];

    /**
     * Houses (building type 2) that are placed but not yet finished. processTroopQueue counts each
     * as 5 extra population cap.
     */
    public int pendingHouses = 0;

    /**
     * Records of (spawn slot, costAdded). Slot 0 is the harvesting troop that dispatchUnits asks
     * for.
     */
    public int[] troopQueue = new int[0];

    /**
     * Total cost per resource of the items taken into the queues. depositResource lowers it, never
     * below 0. dispatchUnits sizes the worker split from it.
     */
    public short[] pendingCost = new short[3];

    /**
     * Number of workers assigned to each resource, rebuilt by countAssigned each pass.
     */
    public byte[] assignedCounts = new byte[3];

    /**
     * Records of (building type, item, costAdded).
     */
    public int[] upgradeQueue = new int[0];

    public ZonePlanner(BattleScreen game, int ownerIndex) {
        this.game = game;
        this.ownerIndex = ownerIndex;
        // The grid arrays stay null until the first tick runs initGrid.
        phase = 0;
    }

    // Main tick: init grid, scan zones, manage economy
    public final void tick() {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        if (finished) {
            return;
        }
        // Phase 0 only sets up and returns, so the first planning pass can come on the next tick
        // at the earliest. Any phase other than 0 or 1 does nothing.
        switch (phase) {
        case 0:
            initGrid();
            return;
        case 1:
            break;
        default:
            return;
        }

        // Periodic decisions (every planInterval ticks)
        if (--timer <= 0) {
            timer = planInterval;
            refreshDensity();
            if (active) {
                countAssigned();
                dispatchUnits();
                processTroopQueue();
                processBuildQueue();
                processResearchQueue();
                processUpgradeQueue();
                // Wanted barracks count is barracksBase + level * barracksPerLevel: none at level
                // 0, one at level 1, two at level 2. queueBuilding drops duplicates, so repeating
                // this each pass is harmless.
                if (game.countUnits(3, 3, ownerIndex) < barracksBase + level * barracksPerLevel) {
                    queueBuilding(3, false);
                }
                if (pendingSpecial && game.findUnitOfKind(3, 8, ownerIndex) == null) {
                    queueBuilding(8, false);
                }
                // From level 1 on, keeps one type-7 building. Finishing it turns on the cycleTable
                // deposit rotation.
                if (level >= 1 && game.findUnitOfKind(3, 7, ownerIndex) == null) {
                    queueBuilding(7, false);
                }
            }
            // Runs even when inactive, so an inactive planner can still send its waiting units.
            planTarget();
            // reset scan for new cycle
            scanRow = 0;
            scanCol = 0;
            scanDone = false;
        }

        // Amortized zone scan (1 zone per tick)
        if (active) {
            scanNextCell();
            // drain rotation ticks
            cycleTicks--;
            if (cycleTicks <= 0) {
                cycleIndex = (cycleIndex + 1) % cycleTable[0].length;
                cycleTicks = 10;
            }
        }

        // Level up timer
        if (delay > 0) {
            if (--delay <= 0) {
                level++;
                if (level == 2) {
                    pendingSpecial = true;
                }
                if (level < 2) {
                    delay = (level + 1) * levelDelay;
                }
            }
        }
    }

    private void initGrid() {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        // Records whether a home was set before this pass. If not, the first worker found sets
        // home, but each kind-3 unit with state[4] == 1 overwrites it, so the last such building
        // wins over workers.
        int hadHome = homeX != -1 ? 1 : 0;

        Unit[] units = game.ownerUnits[ownerIndex];
        Unit u;
        for (int i = 0; i < units.length; i++) {
            u = units[i];
            if (u == null) {
                continue;
            }
            if (u.kind == 2) {
                if (u.state[12] == 0) {
                    if (hadHome == 0 && homeX == -1) {
                        homeX = u.tileRow;
                        homeY = u.tileCol;
                    }
                    active = true;
                }
            } else if (u.kind == 3 && u.state[4] == 1) {
                if (hadHome == 0) {
                    homeX = u.tileRow;
                    homeY = u.tileCol;
                }
                active = true;
            }
        }
        // If no home was found, -1 / 10 truncates to 0, so the home zone becomes (0, 0).
        homeZoneX = homeX / 10;
        homeZoneY = homeY / 10;
        // Rounds up so a partial strip at the map edge still gets a zone: 45 map rows give 5
        // rows.
        rows = game.mapRows / 10;
        if (game.mapRows % 10 != 0) {
            rows++;
        }
        cols = game.mapCols / 10;
        if (game.mapCols % 10 != 0) {
            cols++;
        }
        density = new byte[rows * cols];
        zoneResourceTiles = new byte[rows * cols][3];
        scanRow = 0;
        scanCol = 0;
        // The first planning pass therefore comes after a random number of ticks.
        timer = DrawUtil.random(planInterval);

        // Seeds the research order from the owner's current counter, so queueResearch never requests
        // a level that is already reached.
        orderedAge = game.ageLevels[ownerIndex];
        cycleTicks = 10;
        phase = 1;
    }

    private void refreshDensity() {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        // Cleared on every pass, so units that have left a zone stop counting there.
        for (int i = 0; i < density.length; i++) {
            density[i] = 0;
        }
        // Counts units of every other owner that are unit-kind and not on this owner's team.
        // Example: with cols = 5, two firing units and one non-firing unit in zone (1, 2) give
        // density[7] = 2 + 2 + 1 = 5.
        for (int t = 0; t < DrawUtil.playerCount; t++) {
            if (t == ownerIndex) continue;
            Unit[] units = game.ownerUnits[t];
            for (int i = 0; i < units.length; i++) {
                Unit u = units[i];
                if (u == null || !u.isUnitKind()) continue;
                if (u.sameTeam(ownerIndex)) continue;
                int zoneRow = u.tileRow / 10;
                int zoneCol = u.tileCol / 10;
                int weight = u.canFire() ? 2 : 1;
                density[zoneRow * cols + zoneCol] += weight;
            }
        }
    }

    private void scanNextCell() {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        // Nothing is scanned once the grid is done, until tick resets the scan.
        if (scanRow == -1) {
            return;
        }
        int zoneIndex = scanRow * cols + scanCol;
        for (int i = 0; i < 3; i++) {
            zoneResourceTiles[zoneIndex][i] = 0;
        }
        // The bounds are inclusive and run to start + 10, so a zone covers up to 11 rows and
        // columns and shares its last row and column with the next zone. The bounds are clamped to
        // the map edge.
        int startX = scanRow * 10;
        int startY = scanCol * 10;
        int endX = Math.min(game.mapRows - 1, startX + 10);
        int endY = Math.min(game.mapCols - 1, startY + 10);
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                int tile = game.getTileIndex(x, y);
                if (BattleScreen.isResourceTile(tile)) {
                    // The tile's resource index, 0 to 2, picks the counter to raise.
                    zoneResourceTiles[zoneIndex][DrawUtil.lookup(BattleScreen.tileResources, tile)]++;
                }
            }
        }
        // Moves along a zone row. After the last column of the last row it marks the scan done.
        if (++scanCol >= cols) {
            if (++scanRow >= rows) {
                scanRow = -1;
                scanCol = -1;
                scanDone = true;
                return;
            }
            scanCol = 0;
        }
    }

    private void countAssigned() {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            assignedCounts[i] = 0;
        }
        for (Enumeration e = workerUnits.elements(); e.hasMoreElements();) {
            Unit u = (Unit) e.nextElement();
            byte slot = u.state[19];
            // An assigned slot is used as an array index, so it must be 0 to 2.
            if (slot != -1) {
                assignedCounts[slot]++;
            }
        }
    }

    private byte[] findBestCell() {
        if (checkValue18 != Checks.guardValues[18]) {
            return null;
        }
        // Picks the zone with any enemy density that is nearest the home zone by Chebyshev
        // distance. Strict < keeps the first such zone in row-major order when distances tie.
        int bestWeight = -1;
        int bestDist = Integer.MAX_VALUE;
        int bestRow = -1;
        int bestCol = -1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                byte den = density[r * cols + c];
                int dist = BattleScreen.chebyshevDistance(homeZoneX, homeZoneY, r, c);
                if (dist < bestDist && den > 0) {
                    bestDist = dist;
                    bestRow = r;
                    bestCol = c;
                    bestWeight = den;
                }
            }
        }
        if (bestDist < Integer.MAX_VALUE) {
            // The loops stop below bestRow+1, so only the zone itself, the ones above, to the left
            // and above-left add an eighth of their density (the zone itself added again).
            for (int r = bestRow - 1; r < bestRow + 1; r++) {
                for (int c = bestCol - 1; c < bestCol + 1; c++) {
                    if (BattleScreen.isInside(r, c, rows, cols)) {
                        bestWeight += density[r * cols + c] / 8;
                    }
                }
            }
            // Example: the best zone has density 8 and the three neighbours checked are empty, so
            // the weight is 8 + 8/8 = 9. The record is row, column, weight.
            return new byte[]{(byte) bestRow, (byte) bestCol, (byte) bestWeight};
        }
        return null;
    }

    private byte[] findBestCellFor(int resourceType) {
        if (checkValue18 != Checks.guardValues[18]) {
            return null;
        }
        // Among zones that hold the resource, prefers the lowest enemy density, then the nearer
        // zone on equal density. Example: zone A (density 0, distance 3) is replaced by a later
        // zone B (density 0, distance 1); a zone C (density 2, distance 0) is not taken.
        byte bestVal = -1;
        int bestDist = Integer.MAX_VALUE;
        int bestRow = -1;
        int bestCol = -1;
        int minDensity = Integer.MAX_VALUE;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                byte count = zoneResourceTiles[r * cols + c][resourceType];
                if (count <= 0) continue;
                byte den = density[r * cols + c];
                int dist = BattleScreen.chebyshevDistance(homeZoneX, homeZoneY, r, c);
                byte bestInCell = 0;
                if (den < minDensity || (den == minDensity && dist < bestDist)) {
                    minDensity = den;
                    bestInCell = count;
                }
                if (bestInCell > 0) {
                    bestDist = dist;
                    bestRow = r;
                    bestCol = c;
                    bestVal = bestInCell;
                }
            }
        }
        if (bestDist < Integer.MAX_VALUE) {
            // The third byte is the chosen zone's tile count for the resource.
            return new byte[]{(byte) bestRow, (byte) bestCol, bestVal};
        }
        return null;
    }

    private void queueBuilding(int buildingType, boolean force) {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        if (!active) {
            return;
        }
        // Only the first field of each pair is compared, so a building type is queued at most
        // once.
        if (containsValue(buildQueue, buildingType, 2)) {
            return;
        }
        buildQueue = DrawUtil.addEntries(buildQueue, new int[]{buildingType, 0}, force);
    }

    private void processBuildQueue() {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        if (buildQueue.length == 0) {
            return;
        }
        int buildingType = buildQueue[0];
        int buildItem = buildingType - 1;
        boolean blocked = false;
        // The costAdded flag lets the head be retried every pass while its cost is added to
        // pendingCost only once.
        if (buildQueue[1] == 0) {
            buildQueue[1] = 1;
            addPendingCost(BattleScreen.itemCosts[buildItem]);
        }

        // blocked if resources are insufficient or no builder is available
        blocked = !game.hasResources(ownerIndex, BattleScreen.itemCosts[buildItem]);
        if (!blocked) {
            // Item 0 (building type 1) needs no builder. Every other building needs a ready type-1
            // unit, and findUnitFor queues one if the owner has none.
            blocked = buildItem != 0 && findUnitFor(new int[]{1}) == null;
        }

        // blocked if the tech level is too low
        if (!blocked) {
            blocked = requestLevel(BattleScreen.levelTable[buildItem]);
        }

        // everything ok, construct
        int[] dest;
        // If no cell is found, the record stays at the head and is retried on the next pass.
        if (!blocked && (dest = game.findNextCell(homeX, homeY, 3, -1, 500, new int[]{ownerIndex, buildingType})) != null) {
            int bx = dest[0];
            int by = dest[1];
            game.spendResources(ownerIndex, BattleScreen.itemCosts[buildItem]);
            Unit newBuilding = Unit.createBuilding(buildingType, ownerIndex);
            game.addUnit(newBuilding, true);
            newBuilding.placeBuilding(bx, by);
            ownBuildings.addElement(newBuilding);
            // A placed house counts toward the population check until onBuildingFinished reports
            // it done.
            if (buildingType == 2) {
                pendingHouses++;
            }
            buildQueue = DrawUtil.removeEntries(buildQueue, 2, true);
            return;
        }
    }

    /**
     * Queues research up to the given level, adding lower levels first so they are done in order:
     * from orderedAge 1, asking for 3 queues 2 and then 3.
     */
    private void queueResearch(int age, boolean push) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        if (!active) {
            return;
        }
        // An age already queued is not queued again.
        if (containsValue(researchQueue, age, 2)) {
            return;
        }
        if (orderedAge >= age) {
            return;
        }
        if (age - orderedAge > 1) {
            queueResearch(age - 1, true);
        }
        researchQueue = DrawUtil.addEntries(researchQueue, new int[]{age, 0}, push);
    }

    private void processResearchQueue() {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        if (researchQueue.length == 0) {
            return;
        }
        int age = researchQueue[0];
        // Research items start at 16: age 1 is item 16 and age 3 is item 18.
        int researchItem = 16 + age - 1;
        boolean fail = false;
        Unit unit = null;
        if (researchQueue[1] == 0) {
            researchQueue[1] = 1;
            addPendingCost(BattleScreen.itemCosts[researchItem]);
        }
        fail = !game.hasResources(ownerIndex, BattleScreen.itemCosts[researchItem]);
        if (!fail) {
            // Any building type whose menu offers the item may do the research.
            fail = (unit = findUnitFor(collectOwners(researchItem))) == null;
        }
        // everything ok, research
        if (!fail && unit.queueItem(researchItem)) {
            // orderedAge advances only once the producing unit has accepted the item.
            orderedAge = age;
            researchQueue = DrawUtil.removeEntries(researchQueue, 2, true);
        }
    }

    /**
     * Returns true when the owner's age is below needed and research toward it was queued. Callers
     * treat true as blocked.
     */
    private boolean requestLevel(int needed) {
        if (checkValue18 != Checks.guardValues[18]) {
            return false;
        }
        if (game.ageLevels[ownerIndex] < needed) {
            queueResearch(needed, false);
            return true;
        }
        return false;
    }

    public final void unregisterBuilding(Unit u) {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        ownBuildings.removeElement(u);
        // Losing the type-7 building ends the rotation, so deposits go straight to their own
        // resource again.
        if (u.state[4] == 7) {
            marketBuilt = false;
        }
    }

    private Unit findUnitFor(int[] trialTypes) {
        if (checkValue19 != Checks.guardValues[19]) {
            return null;
        }
        // Tries the types in order and keeps the last unit found, stopping at the first whose
        // phase is not 0. Only a unit with non-zero phase is returned. Example: types {4, 6} where
        // type 4 exists with phase 0 and type 6 is missing give null, and nothing is queued.
        Unit chosen = null;
        for (int i = 0; i < trialTypes.length; i++) {
            Unit found;
            if ((found = game.findUnitOfKind(3, trialTypes[i], ownerIndex)) != null) {
                chosen = found;
                if (found.phase != 0) {
                    break;
                }
            }
        }
        // queue missing required unit
        if (chosen == null) {
            // force is passed to addEntries only when the missing type is 1.
            queueBuilding(trialTypes[0], trialTypes[0] == 1);
        } else if (chosen.phase != 0) {
            return chosen;
        }

        return null;
    }

    private void queueTroop(int troopSlot, boolean force) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        if (!active) {
            return;
        }
        // Unlike buildings, troops are not checked for duplicates, so one slot can be queued many
        // times.
        troopQueue = DrawUtil.addEntries(troopQueue, new int[]{troopSlot, 0}, force);
    }

    private void processTroopQueue() {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        if (troopQueue.length == 0) {
            return;
        }
        // Offset 8 maps a spawn slot j to the item index used by itemCosts, levelTable and
        // itemIcons.
        int troopItem = 8 + troopQueue[0];
        Unit unit = null;
        boolean blocked = false;
        if (troopQueue[1] == 0) {
            troopQueue[1] = 1;
            addPendingCost(BattleScreen.itemCosts[troopItem]);
        }
        // blocked if resources are insufficient or the tech level is too low
        blocked = !game.hasResources(ownerIndex, BattleScreen.itemCosts[troopItem]);
        if (!blocked) {
            blocked = requestLevel(BattleScreen.levelTable[troopItem]);
        }

        // blocked if no producing unit is ready
        if (!blocked) {
            blocked = (unit = findUnitFor(collectOwners(troopItem))) == null;
        }

        // blocked when the population cap (with pending houses) is reached
        if (!blocked && game.popCounts[ownerIndex] >= game.popCaps[ownerIndex] + pendingHouses * 5) {
            queueBuilding(2, true);
            blocked = true;
        }

        // everything ok, queue the item
        if (!blocked && unit.queueItem(troopItem)) {
            troopQueue = DrawUtil.removeEntries(troopQueue, 2, true);
        }
    }

    private static int[] collectOwners(int producedItem) {
        if (checkValue18 != Checks.guardValues[18]) {
            return null;
        }
        // Index i of itemMenus is a building type. A type is added once for each time the item
        // appears in its menu.
        Vector results = new Vector();
        for (int i = 0; i < BattleScreen.itemMenus.length; i++) {
            if (BattleScreen.itemMenus[i] != null) {
                for (int k = 0; k < BattleScreen.itemMenus[i].length; k++) {
                    if (BattleScreen.itemMenus[i][k] == producedItem) {
                        results.addElement(new Integer(i));
                    }
                }
            }
        }
        return DrawUtil.toIntArray(results);
    }

    public final void registerUnit(Unit u) {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        allUnits.addElement(u);
        // state[12] == 0 marks a worker. Other units become defenders if already flagged 2 in
        // state[20], or if the planner is active and defenders are below extraSlots + level, for
        // example 3 at level 1. Otherwise they are flagged 1 and wait.
        if (u.state[12] == 0) {
            workerUnits.addElement(u);
        } else {
            if (u.state[20] == 2 || (active && defenders.size() < extraSlots + level)) {
                u.state[20] = 2;
                defenders.addElement(u);
            } else {
                u.state[20] = 1;
                waitingUnits.addElement(u);
            }
        }
    }

    public final void removeUnit(Unit u) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        allUnits.removeElement(u);
        if (u.isType(0)) {
            workerUnits.removeElement(u);
        } else {
            defenders.removeElement(u);
            waitingUnits.removeElement(u);
            // When the last waiting unit is gone, the target is dropped and the waiting list is
            // rebuilt from non-worker members that are not defenders. The removed unit is already
            // out of allUnits, so it is not added back.
            if (waitingUnits.size() == 0) {
                targetRow = -1;
                targetCol = -1;
                for (int i = 0; i < allUnits.size(); i++) {
                    Unit member;
                    if ((member = (Unit) allUnits.elementAt(i)).state[12] != 0 && !defenders.contains(member)) {
                        waitingUnits.addElement(member);
                    }
                }
            }
        }
    }

    public final void onBuildingFinished(Unit u) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        if (u.state[4] == 2) {
            // Floored at 0 so a house the planner did not place cannot push the count negative.
            pendingHouses = Math.max(0, pendingHouses - 1);
        }
        if (u.state[4] == 8) {
            pendingSpecial = false;
        }
        if (u.state[4] == 7) {
            marketBuilt = true;
        }
    }

    public final void notifyEngaged(Unit target) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        // Only defenders that isReadyForOrder accepts are sent. Waiting units are not.
        for (int i = 0; i < defenders.size(); i++) {
            Unit unit;
            if ((unit = (Unit) defenders.elementAt(i)).isReadyForOrder()) {
                unit.attackOrMove(target.tileRow, target.tileCol, target);
            }
        }
    }

    private void planTarget() {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        if (targetRow != -1) {
            // clear stale target
            if (density[targetRow * cols + targetCol] == 0) {
                targetRow = -1;
                targetCol = -1;
            } else {
                // re-order waiting units
                int worldX = targetRow * 10 + 5;
                int worldY = targetCol * 10 + 5;
                Unit unit;
                for (int i = 0; i < waitingUnits.size(); i++) {
                    if ((unit = (Unit) waitingUnits.elementAt(i)).phase == 1 && unit.state[16] == -1) {
                        unit.moveTo(worldX, worldY, false);
                    }
                }
            }
        }
        if (targetRow != -1) {
            return;
        }

        // 2. find best enemy cluster
        byte[] best;
        if ((best = findBestCell()) == null) {
            return;
        }
        byte bestRow = best[0];
        byte bestCol = best[1];
        int baseLevel = level;
        // Example: weight 9 at level 0 gives max(1, 4) = 4, capped by levelCaps[0] to 3, then 3 +
        // 2 + 0 = 5 units wanted.
        int desired = Math.min(levelCaps[baseLevel], Math.max(1, best[2] / 2));
        desired += extraSlots + level;
        // The chance of attacking with everyone waiting falls with level: 26, 19, then 12 out of
        // 101 rolls.
        boolean maxAttack = DrawUtil.random(101) <= rushChanceBase - level * rushChanceStep;
        int waiting = waitingUnits.size();

        // 3. spawn during active campaign
        if (active) {
            int needed;
            if (maxAttack && waiting > 0) {
                // On a rush, the wanted size equals the waiting count, so the group attacks now
                // and no troops are queued.
                desired = waiting;
            } else {
                // countQueued(0) counts queued troops other than slot 0. Example: wanting 5 with 1
                // waiting and 2 queued gives 2 rolls.
                needed = desired - waiting - countQueued(0);
                if (needed > 0) {
                    int roll;
                    for (int i = 0; i < needed; i++) {
                        int sum = 0;
                        roll = DrawUtil.random(101);
                        // Each level's weights add up to 100, so any roll from 0 to 100 picks a
                        // slot. Slots whose itemIcons is negative are skipped, and the roll then
                        // falls to a later slot or to none.
                        for (int j = 0; j < spawnWeights[baseLevel].length; j++) {
                            sum += spawnWeights[baseLevel][j];
                            if (roll <= sum && BattleScreen.itemIcons[8 + j] >= 0) {
                                queueTroop(j, false);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // 4. only attack with full team
        boolean holdBack = active && waiting < desired;
        if (!active && waiting == 0) {
            holdBack = true;
        }
        if (locked == 0 && !holdBack) {
            game.selectUnits(waitingUnits);
            int[] dest;
            // The target is recorded only if a cell near the zone centre is found. Selection is
            // cleared either way.
            if ((dest = game.findNextCell(bestRow * 10 + 5, bestCol * 10 + 5, 0, -1, 99, null)) != null) {
                BattleScreen.moveUnitsTo(game.selectedGroups[ownerIndex], dest[0], dest[1], false);
                targetRow = bestRow;
                targetCol = bestCol;
            }
            game.deselectAll(ownerIndex);
        }
    }

    private void addPendingCost(short[] extra) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        // While inactive, queued costs are not counted.
        if (!active) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            pendingCost[i] += extra[i];
        }
    }

    private void dispatchUnits() {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        if (!active) {
            return;
        }
        int minSurplus = Integer.MAX_VALUE;
        int neediest = -1;
        // 1. find most under-assigned resource
        int wantedWorkers;
        for (int i = 0; i < 3; i++) {
            if (pendingCost[i] == 0) {
                continue;
            }
            // Workers wanted per resource are the pending cost divided by costPerWorker, capped at
            // workerCapBase+level: 150 pending at level 0 gives min(5, 3)=3.
            wantedWorkers = Math.min(pendingCost[i] / costPerWorker, workerCapBase + level);
            int surplus;
            // The most negative difference marks the resource with the fewest workers; minSurplus >=
            // 0 means nothing is short.
            if ((surplus = assignedCounts[i] - wantedWorkers) < minSurplus) {
                minSurplus = surplus;
                neediest = i;
            }
        }

        // 2. find available idle unit
        Unit unit = null;
        Unit candidate;
        for (Enumeration e = workerUnits.elements(); e.hasMoreElements();) {
            if ((candidate = (Unit) e.nextElement()).state[19] == -1) {
                unit = candidate;
                break;
            }
        }

        // 3. pick the resource to work on, or queue a harvester if short
        int resource = -1;
        if (unit != null) {
            if (minSurplus >= 0) {
                // When no resource is short, the owner's scarcest resource is worked instead.
                resource = game.scarcestResource(ownerIndex);
            } else {
                resource = neediest;
            }
        } else if (minSurplus < 0) {
            // With no idle worker, a shortage of resource 0 while stock is below item 8's first
            // cost moves the first worker not already on resource 0. Any other shortage queues a
            // slot-0 troop with force, unless one is already queued.
            if (neediest == 0 && game.resourceStock[ownerIndex][0] < BattleScreen.itemCosts[8][0]) {
                resource = 0;
                // reassign a worker that is not yet on resource 0
                for (Enumeration e = workerUnits.elements(); e.hasMoreElements();) {
                    if ((candidate = (Unit) e.nextElement()).state[19] != 0) {
                        unit = candidate;
                        break;
                    }
                }
            } else if (!containsValue(troopQueue, 0, 2)) {
                queueTroop(0, true);
            }
        }

        // 4. send unit to best resource zone
        if (scanDone && unit != null && resource != -1) {
            byte[] zone;
            // If no zone holds the chosen resource, the first other resource that has a zone is
            // used, but state[19] still records the chosen resource.
            if ((zone = findBestCellFor(resource)) == null) {
                for (int i = 0; i < 3; i++) {
                    if (i == resource) continue;
                    if ((zone = findBestCellFor(i)) != null) {
                        break;
                    }
                }
            }
            if (zone != null) {
                int worldX = zone[0] * 10 + 5;
                int worldY = zone[1] * 10 + 5;
                int[] dest;
                // The search starts at the zone centre, in the direction of the worker.
                if ((dest = game.findNextCell(worldX, worldY, 0, BattleScreen.directionBetween(worldX, worldY, unit.tileRow, unit.tileCol), 48, null)) != null) {
                    unit.clearTarget();
                    unit.moveTo(dest[0], dest[1], false);
                    // The worker counts as assigned only when a destination was found. Otherwise
                    // it stays idle for the next pass.
                    unit.state[19] = (byte) resource;
                }
            }
        }
    }

    public final void depositResource(int index, int portion) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        if (marketBuilt) {
            // While marketBuilt, the index picks a row of cycleTable, so it must be 0 to 2. An
            // entry of -1 spends nothing.
            index = cycleTable[index][cycleIndex];
        }
        if (index != -1) {
            game.addResource(ownerIndex, index, portion);
            // Example: 50 pending and a portion of 20 leave 30. A portion of 60 leaves 0.
            pendingCost[index] = (short) Math.max(0, pendingCost[index] - portion);
        }
    }

    private int countQueued(int mode) {
        if (checkValue18 != Checks.guardValues[18]) {
            return 0;
        }
        int count = 0;
        // troopQueue holds (item, costAdded) pairs, so only every other element is an item.
        for (int i = 0; i < troopQueue.length; i += 2) {
            // Mode 0 counts troops other than slot 0. Mode 1 counts only slot 0.
            if (mode == 0 && troopQueue[i] != 0 || mode == 1 && troopQueue[i] == 0) {
                count++;
            }
        }
        for (int i = 0; i < ownBuildings.size(); i++) {
            Unit u = (Unit) ownBuildings.elementAt(i);
            // A building's slots[0] holds (item, count) pairs. Only items whose itemTypes entry is
            // 0 count, and an item maps back to its spawn slot by subtracting 8.
            int[] queue = u.slots[0];
            if (queue == null) continue;
            for (int k = 0; k < queue.length; k += 2) {
                byte cat = BattleScreen.itemTypes[queue[k]];
                if (cat == 0) {
                    int troopType = queue[k] - 8;
                    if (mode == 0 && troopType != 0 || mode == 1 && troopType == 0) {
                        count += queue[k + 1];
                    }
                }
            }
        }
        return count;
    }

    public final void queueUpgrade(int upgradeBuilding, int upgradeItem) {
        if (checkValue19 != Checks.guardValues[19]) {
            return;
        }
        if (!active) {
            return;
        }
        // The flag in the third field starts at 0, so processUpgradeQueue adds the cost once.
        upgradeQueue = DrawUtil.addEntries(upgradeQueue, new int[]{upgradeBuilding, upgradeItem, 0}, false);
    }

    private void processUpgradeQueue() {
        if (checkValue18 != Checks.guardValues[18]) {
            return;
        }
        if (upgradeQueue.length == 0) {
            return;
        }
        int upgraderType = upgradeQueue[0];
        int upgradeItem = upgradeQueue[1];
        Unit unit = null;
        boolean blocked = false;
        if (upgradeQueue[2] == 0) {
            upgradeQueue[2] = 1;
            addPendingCost(BattleScreen.itemCosts[upgradeItem]);
        }
        // blocked if resources are insufficient or the tech level is too low
        blocked = !game.hasResources(ownerIndex, BattleScreen.itemCosts[upgradeItem]);
        if (!blocked) {
            blocked = requestLevel(BattleScreen.levelTable[upgradeItem]);
        }

        // blocked if no unit of the requested type is ready
        if (!blocked) {
            // Only the building type stored in the record may run the upgrade. findUnitFor queues
            // it if missing.
            blocked = (unit = findUnitFor(new int[]{upgraderType})) == null;
        }

        // everything ok, queue the item
        if (!blocked && unit.queueItem(upgradeItem)) {
            // Drops the head triple once the unit has accepted the item.
            upgradeQueue = DrawUtil.removeEntries(upgradeQueue, 3, true);
        }
    }

    private static boolean containsValue(int[] arr, int value, int stride) {
        if (checkValue19 != Checks.guardValues[19]) {
            return false;
        }
        // Steps by stride, so only the first field of each record is compared.
        for (int i = 0; i < arr.length; i += stride) {
            if (arr[i] == value) return true;
        }
        return false;
    }
}
