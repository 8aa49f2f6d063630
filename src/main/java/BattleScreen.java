/*
 * Runs one battle session on a 240 by 320 screen. It loads the shared tables and sprites once,
 * builds a fresh map and units or restores them from saveData, advances the game once per frame
 * through updateFrame and draws it through paint. Map state is held in row-major per-cell arrays
 * (tileData, seenTiles, cellBits, seenBlocked), which the flag helpers read and write. Units live
 * in mapUnits and in per-owner arrays that flushPending and applyRemovals keep in step through the
 * pending queues. Script commands flow from eventQueue through executeCommand and
 * processCurrentEvent, and objectives are tracked in objectiveList. Path requests are served a few
 * search steps per frame by processQueue over an A* search that resumes where it stopped.
 */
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
    /**
     * These static tables are shared by every session and filled by loadAssets from one resource
     * stream; the read order inside loadAssets, not the order of these declarations, has to match
     * that resource.
     */
    public static byte[] troopGraphics;
    public static byte[] buildingGraphics;
    public static byte[] tileTypes;
    public static byte[] cellLayerD;
    public static byte[] tileKinds;
    /**
     * Eight (x, y) step pairs, one per direction 0 to 7, read at indices 2 * dir and 2 * dir + 1
     * by the rotation tables, the spiral search and cursor movement.
     */
    public static byte[] directionSteps;
    public static short[][] troopNameIds;
    public static byte[][] nameByLevel;
    public static short[] troopHealth;
    /**
     * Rank per troop type used by selectUnit to order a selection group; a lower value is placed
     * earlier in the group.
     */
    public static byte[] queuePriority;
    public static short[] buildingHealth;
    public static short[] buildingDamage;
    public static short[] troopDamage;
    public static byte[] damageSpread;
    public static short[] buildTicks;
    public static byte[] buildingRange;
    public static byte[] troopRange;
    public static byte[] troopSpeed;
    public static byte[] troopSight;
    public static byte[][] itemLists;
    public static byte[] troopCategory;
    public static byte[] buildingPopulation;
    public static byte[] cellTimers;
    public static byte[] terrainP;
    public static short[] pathCosts;
    public static byte[][] footprints;
    public static byte[][] agedFootprints;
    public static byte[] cellLayerQ;
    public static byte[] effectData;
    public static byte[] cellLayerS;
    public static byte[][] itemMenus;
    public static byte[] itemTypes;
    /**
     * Indexed by item: the age that ageLevels[0] must have reached before buildItemMenu offers the
     * item.
     */
    public static byte[] levelTable;
    /**
     * Three costs per item, compared field by field with a resourceStock row by hasResources and
     * subtracted by spendResources; executeAction refunds the same row when a queued item is taken
     * back.
     */
    public static short[][] itemCosts;
    public static byte[] upgradeCategories;
    public static byte[] upgradeItems;
    public static short[] groupTable;
    public static short[] scoreTable;
    public static byte[] resourceItems;
    /**
     * Maps a tile id to a resource index through DrawUtil.lookup; resourceAmounts at that index is
     * the full amount a resource tile starts with in loadLevel, and it must fit the 12-bit cell
     * field it is stored in.
     */
    public static byte[] tileResources;
    public static short[] resourceAmounts;
    public static byte[] emptiedTiles;
    /**
     * Tile ids that count as walkable for isWalkableCell; every other id blocks movement, the path
     * search and the free ring around a building.
     */
    public static byte[] walkableTiles;
    public static byte[] stepRules;
    /**
     * Flat (key, direction) pairs read by handleCursorInput; altKeyDirections replaces
     * keyDirections when DrawUtil.altLayout is set.
     */
    public static int[] altKeyDirections;
    public static int[] keyDirections;
    public static byte[] fontBytes;
    public static byte[] specialIconItems;
    /**
     * One command per special item: entry 0 is the command number, entry 1 a type or argument slot
     * and entry 2 the amount. useSpecialItem expands it into a full executeCommand array.
     */
    public static short[][] specialCommands;
    /**
     * Three rows of special item indices for the item screen; the items listed in row 0 also start
     * with an unlimited stock of -1 in initSession.
     */
    public static byte[][] specialRows;
    /**
     * Per stage, the command arrays that queueStageScript copies into eventQueue; its length also
     * caps unlockedLevel in showStageResult.
     */
    public static short[][][] stageScripts;
    public static byte[] stageMaps;
    public static byte[][] startAges;
    /**
     * Per stage bit mask of offered items, copied to offeredItems; bit n set lets item n appear in
     * a menu.
     */
    public static int[] stageItems;
    public static byte[] rulesBytes;
    public static int[] mapResourceIds;
    public static byte[] outlineOffsets;
    /**
     * Two bytes per tile id: byte 2 * id is the sprite kind (below 100 a front set, 100 and up a
     * back set) and byte 2 * id + 1 is a code turned into a transform through transformCodes.
     */
    public static byte[] tileSpriteCodes;
    public static byte[] iconA;
    public static byte[] soundBytes;
    public static byte[] iconC;
    public static byte[] cellLayerL;
    public static byte[] mapBytesM;
    public static byte[][] stageRows;
    public static byte[] mapPlayers;
    public static byte[] mapBytesO;
    public static byte[] mapBytesP;
    /**
     * For each of the 24 graphics sets, a list of candidate resource ids; loadLevelResources loads
     * the first one that is not -1.
     */
    public static int[][] graphicsSetIds;
    public static byte[] placeholder2Tiles;
    public static byte[] placeholder3Tiles;
    public static byte[] rubbleTiles;
    public static byte[] resourceTiles;
    public static byte[] itemIcons;
    /**
     * Entry 0 is added to the board cell height and entry 1 to the overview cell height in
     * computeLayout.
     */
    public static byte[] cellHeightExtra;
    /**
     * Lookup from stored sprite kind codes to transform values; used when loading animation cells
     * and when drawing tiles.
     */
    public static short[] transformCodes;
    /**
     * Set once the full first load has finished; being static, it stays true for every later
     * BattleScreen, which then only reloads images.
     */
    public static boolean assetsLoaded;
    /**
     * Compared with the four state fields below; when it matches the item, text or credits state,
     * paint and updateFrame hand the whole frame to that screen.
     */
    public int screenMode;
    public int stateIdle;
    public int stateItems;
    public int stateMessage;
    public int stateCredits;
    public int viewTop;
    public int viewHeight;
    /**
     * Camera position in board pixels, the top-left of the visible area; centerView moves it
     * toward focusUnit.
     */
    public int originX;
    public int originY;
    public boolean followFocus;
    /**
     * Height of the HUD strip, a font height plus progressBarH as set by computeLayout; the board
     * view starts just below it.
     */
    public int hudHeight;
    public int progressBarH;
    public int levelCountX;
    public int resource0X;
    public int resource1X;
    public int resource2X;
    public int populationX;
    public short[] costIconX;
    public short[] costTextX;
    /**
     * Pixels kept free under the board view; computeLayout subtracts it from the screen height to
     * get viewHeight.
     */
    public int viewBottomInset;
    public boolean menuOpen;
    /**
     * Cursor index in the items row, or in the queue row of menuBuilding when inQueueRow is set;
     * scrollMenu keeps it inside whichever list is active.
     */
    public int menuCursor;
    public int menuRow;
    public Unit menuBuilding;
    public boolean inQueueRow;
    /**
     * Building type being placed while the cursor is in phase 1, or -1; it is an item index plus
     * one, so itemCosts[placingType - 1] is its cost.
     */
    public int placingType;
    public int[] menuItems;
    /**
     * First visible indices of the items row and of the queue row; both change only through
     * clampScroll.
     */
    public int itemsTop;
    public int queueTop;
    public int leftArrowX;
    public int rightArrowX;
    public int itemsArrowY;
    public int queueArrowY;
    public int columnCount;
    public int ribbonX;
    public int itemsRowY;
    public int queueRowY;
    public int barHeight;
    /**
     * Text of the menu message bar. messageScrollX is its x position, messageScrollMin the
     * leftmost position for text wider than the bar, and messagePause a frame countdown, or -1
     * when the text fits and never scrolls.
     */
    public String message;
    public int messageScrollX;
    public int messageScrollMin;
    public int messagePause;
    public boolean demolishPrompted;
    public boolean detailOpen;
    /**
     * Frames left before refreshDetail opens the detail box; updateDescription restarts it at 15
     * whenever the selection changes.
     */
    public int detailDelay;
    public String[] detailLines;
    public int detailHeight;
    public int mapIndex;
    /**
     * Live tile id per cell, row-major with mapCols cells per row, as read by loadLevel.
     */
    public byte[] tileData;
    /**
     * Tile ids as last seen; setTileValue and syncTileState copy live tiles here only while the
     * cell is in sight, and drawing reads them through tileAt.
     */
    public byte[] seenTiles;
    /**
     * Packed per-cell fields, each read and written with a mask and a shift: bit 0 (mask 1), bit 1
     * (mask 2), a count in bits 2 to 8 (mask 508), bit 9 (mask 512), a count of 0 to 4 in bits 10
     * to 12 (mask 7168), an amount in bits 17 to 28 (mask 536739840) and bit 29 (mask 536870912).
     */
    public int[] cellBits;
    /**
     * Remembered copy of bit 9 per cell, updated only while the cell is in sight; isBlockedCell
     * reads it when asked for seen data.
     */
    public boolean[] seenBlocked;
    public int mapRows;
    public int mapCols;
    /**
     * The last grid pixel of the map on each axis, used by updateScroll to clamp the overview
     * scroll point.
     */
    public int maxGridX;
    public int maxGridY;
    public static int cellWidth;
    public static int cellHeight;
    public static int overviewCellWidth;
    public static int overviewCellHeight;
    /**
     * Unit placement lists read by loadLevel as (code, x, y) byte triples; placeSection consumes
     * one list and sets its entry to null.
     */
    public byte[][] mapSections;
    /**
     * drawMapCells draws type 1 maps only when this is set.
     */
    public static boolean hasMapKey;
    public boolean overviewShown;
    /**
     * Size of the white view rectangle drawn on the overview: the board view scaled by the ratio
     * of overview to board cell width.
     */
    public int viewRectWidth;
    public int viewRectHeight;
    /**
     * Scroll point in overview image pixels; updateScroll keeps it over the map and paint centres
     * the view rectangle on it.
     */
    public int overviewX;
    public int overviewY;
    public int overviewLeft;
    public int overviewTop;
    public Image overviewImage;
    /**
     * Unit that centerView keeps in the middle of the view; the constructor points it at
     * mapCursor.
     */
    public Unit focusUnit;
    /**
     * Units to draw this frame, rebuilt and depth-sorted by rebuildVisible; drawMapCells walks it
     * in order, one diagonal at a time.
     */
    public Unit[] visibleUnits;
    public Unit selectorUnit;
    /**
     * Every unit on the map, in slots that may be null. appendUnit fills a free slot or grows the
     * array by 5, and removeUnit nulls a slot, so an index is not a stable id.
     */
    public Unit[] mapUnits;
    /**
     * Per-owner subsets of mapUnits, kept in step by flushPending and applyRemovals.
     */
    public Unit[][] ownerUnits;
    public Unit[][] ownerTroops;
    public Unit[][] ownerBuildings;
    /**
     * One selection Vector per owner, ordered by selectUnit by type rank.
     */
    public Vector[] selectedGroups;
    public Unit alertMarker;
    /**
     * Units waiting for flushPending or applyRemovals; deferring changes keeps mapUnits unchanged
     * while updateFrame iterates it.
     */
    public Vector pendingAdds;
    public Vector pendingRemovals;
    /**
     * Formation offsets for 15 and 30 slots, one table per direction, built by initFormations.
     */
    public byte[][] smallFormations;
    public byte[][] largeFormations;
    /**
     * The map cursor, held as a Unit so it has a cell and a fixed-point position. slots[0] holds
     * its outline as (row, col, piece) triples, and its phase is 0 normally, 1 while placing a
     * building and 2 while choosing a target cell for menuBuilding.
     */
    public Unit mapCursor;
    public boolean cursorVisible;
    /**
     * Cursor blink state, advanced in paint: blinkTimer counts down frames, blinkPeriod reloads
     * it, and blinkCount is the flips left or -1 for no limit.
     */
    public int blinkTimer;
    public int blinkCount;
    public int blinkPeriod;
    /**
     * Icon, text and unit of the status line at the bottom, filled by showCellInfo for the cell
     * under the cursor.
     */
    public Sprite statusIcon;
    public String statusText;
    public Unit statusUnit;
    /**
     * Board tile sprites indexed by sprite kind. The Dark sets are drawn for cells out of sight,
     * and kinds of 100 and up index the back sets minus 100.
     */
    public static Sprite[] frontTiles;
    public static Sprite[] backTiles;
    public static Sprite[] overviewTiles;
    public static Sprite[] overviewBackTiles;
    public static Sprite[] overviewMarks;
    public static Sprite[] hudFrames;
    public static Sprite[] outlineSprites;
    public static Sprite[] ribbonFrames;
    public static Sprite messageIcon;
    public static Sprite[] stageTable8;
    public static Sprite[] pauseIcons;
    public static Sprite bannerFrame;
    public static Sprite[] stageTable10;
    public static Sprite itemScreenImage;
    public static Sprite[] itemRowIcons;
    public static Sprite rallyMarker;
    public static Sprite[] frontTilesDark;
    public static Sprite[] backTilesDark;
    public static Sprite[] digitSprites;
    /**
     * Per graphics set: slot 0 holds the base frames and slot n + 1 the frames of variant n, as
     * built by loadResourceBlock.
     */
    public static Sprite[][][] unitSprites;
    /**
     * Two bytes per graphics set, read from the head of its resource.
     */
    public static int[][] unitOffsets;
    public static byte[][][] animFrameIds;
    public static byte[][] levelRowCounts;
    public static short[][][] animTransforms;
    public static byte[][][] animTicks;
    /**
     * One planner per computer side; entry 0 stays null because side 0 has none.
     */
    public ZonePlanner[] zonePlanners;
    /**
     * Three resource amounts per owner; addResources caps each at 29999.
     */
    public short[][] resourceStock;
    /**
     * Experience toward the next level; addExperience subtracts the cost when a level is gained,
     * and xpShown trails it for the HUD bar.
     */
    public int xpProgress;
    public int levelPoints;
    /**
     * Population used and population limit per owner, shown as used/limit in the HUD for side 0.
     */
    public int[] popCounts;
    public int[] popCaps;
    /**
     * Living troops and buildings per owner as counted by flushPending; checkEliminations and
     * enemiesDefeated treat a side with both at zero as gone.
     */
    public int[] troopCounts;
    public int[] buildingCounts;
    /**
     * Age per owner; it picks the footprint table in getFootprint and gates menu items against
     * levelTable.
     */
    public int[] ageLevels;
    public int xpShown;
    /**
     * Player 0 counts per building type and per troop type, compared with targets by objectives of
     * kind 0 and 1.
     */
    public byte[] buildingsByType;
    public byte[] troopsByType;
    /**
     * Upgrade level per owner and per troop category, used by getTroopName and getUpgradeName.
     */
    public byte[][] upgradeLevels;
    public boolean[] hasTownCentre;
    /**
     * Play time in milliseconds; updateFrame adds 50 per frame that is not paused.
     */
    public int playTimeMs;
    /**
     * Nine counters shown one per line on the results screen.
     */
    public short[] battleStats;
    /**
     * Objectives as [type, state, text id, args...]; state 0 is open, 1 done and 2 failed.
     */
    public Vector objectiveList;
    /**
     * Script commands still to run; currentEvent is the one running now, or null.
     */
    public Vector eventQueue;
    public short[] currentEvent;
    public int bannerLine;
    public int bannerHeight;
    public int bannerRows;
    public int bannerDelay;
    /**
     * Wrapped lines of the current banner event, or null when no banner is up; paint draws them
     * and processCurrentEvent pages through them.
     */
    public String[] messageLines;
    /**
     * Parallel queues: message text and a target, which is either {row, col} or {serialId}.
     */
    public Vector messageQueue;
    public Vector messageTargets;
    /**
     * Wrapped lines of the message shown now; updateMessages clears it after 40 frames.
     */
    public String[] currentMessage;
    public int messageTimer;
    /**
     * Cell of the last alert, or -1; the jump key moves the cursor there until highlightTimer runs
     * out.
     */
    public int alertRow;
    public int alertCol;
    public Unit alertUnit;
    public int highlightTimer;
    public int bannerTimer;
    public int idleWorkerIndex;
    public String[] screenTextLines;
    public boolean paused;
    public boolean iconBlinkOn;
    public int iconBlinkTimer;
    /**
     * resultTimer is 0 while the stage runs, counts down from 40 once a result is set, and is -1
     * after the result transition has started.
     */
    public boolean victory;
    public int resultTimer;
    public int resumeIconTimer;
    /**
     * Serialized game from saveGame; a non-null value makes the next constructor restore it
     * instead of starting fresh.
     */
    public static byte[] saveData;
    /**
     * True only inside restoreGame, which changes how flushPending treats troops.
     */
    public static boolean restoring;
    /**
     * Bit mask of items that menus may offer; mode 1 sets every bit.
     */
    public int offeredItems;
    /**
     * Frames until the placement outline is checked again while the cursor is in phase 1.
     */
    public int outlineTimer;
    /**
     * Set when something under or around the cursor changed; updateFrame then rebuilds the outline
     * and the status line once.
     */
    public boolean cursorDirty;
    public int musicTrack;
    /**
     * Set by restoreGame so that initEntityArrays keeps the shuffledOrder that was just read.
     */
    public static boolean orderRestored;
    /**
     * Maps each owner index to a placement group: placeSection gives a unit of group g to the
     * owner at the index where g is found.
     */
    public static byte[] shuffledOrder;
    /**
     * The four straight directions in the numbering of directionBetween; findNextCell picks its
     * start direction from these.
     */
    public byte[] orthogonalDirs;
    /**
     * Parallel queues of units and their {startX, startY, targetX, targetY} path requests, one
     * pair for side 0 and one for all other sides.
     */
    public Vector playerPathUnits;
    public Vector playerPathRequests;
    public Vector aiPathUnits;
    public Vector aiPathRequests;
    /**
     * State of the path search in progress: the node being expanded, the open list sorted by total
     * score, and every node made so far keyed by cell.
     */
    public LinkedBox searchNode;
    public Vector openList;
    public Hashtable nodeIndex;
    /**
     * Cursor row and column on the item screen; specialRowTops holds each row's first visible
     * column.
     */
    public int specialRow;
    public int specialCol;
    public int[] specialRowTops;
    public int specialVisible;
    public String cursorLabel;
    public int specialLeftArrowX;
    public int specialRightArrowX;
    public int specialListX;
    /**
     * Icon item per special slot, built when the item screen opens and dropped when it closes.
     */
    public int[][] specialIcons;
    /**
     * Stock per special item: -1 unlimited, 0 used up, otherwise the uses left.
     */
    public byte[] specialStock;
    /**
     * Row being painted, set just before each row of the item screen goes to paintList.
     */
    public int paintedRow;
    public boolean screenTextClosed;
    /**
     * How the text screen closes: 0 waits for a key and 1 also closes after screenTextTimer
     * frames; screenTextCommand is the transition started on close.
     */
    public int screenTextMode;
    public int screenTextCommand;
    public int screenTextTimer;
    public Sprite creditImage;
    public String[] creditRows;
    /**
     * Credits positions in 8.8 fixed point: the image x and the y of the first text line.
     */
    public int creditImageX;
    public int creditTextY;

    // Integrity check values, compared against Checks.guardValues
    public static int guard0 = 6012;
    /**
     * Each method below compares one of these with the matching Checks.guardValues entry and, when
     * they differ, returns 0, false, null or nothing without doing its work.
     */
    public static int guard1 = 63150;
    public static int guard2 = 43315;
    public static int guard3 = 43640;
    public static int guard4 = 24041;
    public static int guard5 = 34093;
    public static int guard6 = 44187;
    public static int guard7 = 40982;

    static {
        // All per-set tables are sized for 24 graphics sets. The inner arrays are filled by
        // loadResourceBlock.
        unitSprites = new Sprite[24][][];
        unitOffsets = new int[24][2];
        animFrameIds = new byte[24][][];
        levelRowCounts = new byte[24][];
        animTransforms = new short[24][][];
        animTicks = new byte[24][][];
    }

    /**
     * Starts a session. Assets load only on the first construction; then the layout is computed,
     * the game is restored from saveData or a fresh map and script are set up, the hint dialog may
     * be queued, the camera is centred on the cursor, and the first events run before the first
     * frame. Progress is reported at 10, 40, 70, 80, 95 and 100.
     */
    public BattleScreen() {
        stateIdle = 0;
        stateItems = 1;
        stateMessage = 2;
        stateCredits = 3;
        followFocus = true;
        menuRow = -1;
        placingType = -1;
        // The pending queues must exist before any unit is added, because addUnit writes to them.
        pendingRemovals = new Vector();
        pendingAdds = new Vector();
        cursorVisible = true;
        // Nine counters, one for each statistics line on the results screen.
        battleStats = new short[9];
        objectiveList = new Vector();
        eventQueue = new Vector();
        messageQueue = new Vector();
        messageTargets = new Vector();
        alertRow = -1;
        alertCol = -1;
        orthogonalDirs = new byte[] {
            0, 6, 4, 2
        };
        playerPathUnits = new Vector();
        playerPathRequests = new Vector();
        aiPathUnits = new Vector();
        aiPathRequests = new Vector();
        // Registered before anything is loaded, so the DrawUtil and Unit calls below reach this
        // screen; unit ids restart at 0 for every session.
        DrawUtil.instance.screen = this;
        Unit.nextId = 0;
        Unit.world = this;
        DrawUtil.setProgress(10);
        // The full load runs only on the first construction, and setting assetsLoaded afterwards
        // marks it as done. Later constructions only reload images and reuse the static tables.
        if(!assetsLoaded) {
            // initCaches also calls loadImages, so the first load does not load the board images
            // separately.
            initCaches();
            DrawUtil.setProgress(40);
            loadLevelResources();
            DrawUtil.finishLoading();
            DrawUtil.setProgress(70);
            assetsLoaded = true;
        } else {
            loadImages(false);
        }
        // computeLayout reads sizes from HUD, ribbon, border and tile sprites, so it has to follow
        // the image loading above.
        computeLayout();
        Display.setMode(4);
        DrawUtil.setProgress(80);
        if(saveData != null) {
            // restoreGame runs initSession and loadLevel itself, after reading the settings they
            // depend on.
            restoreGame();
        } else {
            initSession();
            // Mode 1 loads the map in DrawUtil.selectedMap, places section 0 and queues three
            // events: command 7 gives every player 300 of each resource, command 2 adds an
            // objective of type 2 with text 233, and command 4 with argument 0 waits until every
            // objective is done.
            if(DrawUtil.gameMode == 1) {
                loadLevel(DrawUtil.selectedMap);
                // Only section 0 is placed here; any other section is placed by a command 1 event.
                placeSection(0);
                eventQueue.addElement(new short[] {
                    7, 300, 300, 300
                });
                eventQueue.addElement(new short[] {
                    2, 2, 233
                });
                eventQueue.addElement(new short[] {
                    4, 0
                });
            } else {
                // Stage mode takes the map index from stageMaps and the events from that stage's
                // script.
                loadLevel(stageMaps[DrawUtil.currentStage]);
                queueStageScript();
            }
        }
        // A pending hint is handled once and then cleared, whether or not hints are enabled.
        if(DrawUtil.hintPending) {
            if(DrawUtil.hintEnabled) {
                // The hint goes at index 1, after the first event; in stage mode it goes right
                // after the first command 10 text screen instead, when one is queued.
                int insertAt = 1;
                if(DrawUtil.gameMode == 0) {
                    for(int i = 0; i < eventQueue.size(); i++) {
                        short event[] = (short[])eventQueue.elementAt(i);
                        if(event[0] == 10) {
                            insertAt = i + 1;
                            break;
                        }
                    }
                }
                // Command 0 with a nonzero third entry opens a dialog, here text 98 with title 88;
                // text 98 also makes executeCommand mark the dialog as a hint.
                eventQueue.insertElementAt(new short[] {
                    0, 98, 1, 88
                }, insertAt);
            }
            DrawUtil.hintPending = false;
        }
        DrawUtil.setProgress(95);
        // Mode 1 offers every item: all bits of the mask are set.
        offeredItems = DrawUtil.gameMode != 1 ? stageItems[DrawUtil.currentStage] : 0x7fffffff;
        // The camera follows the cursor from the start, snapped rather than eased.
        focusUnit = mapCursor;
        centerView(true);
        // Running the queue now lets events that finish at once take effect before the first frame
        // is drawn.
        updateEvents();
        DrawUtil.updateProgress(100, true);
        // Track 1, 2 or 3: stage mode cycles with the stage number, so stage 4 gives 1 + 4 % 3 =
        // 2; mode 1 picks at random.
        musicTrack = 1 + (DrawUtil.gameMode != 1 ? DrawUtil.currentStage % 3 : DrawUtil.random(3));
    }

    /**
     * Reads every static table from resource 65581. Each DrawUtil read call takes the next block
     * of the stream, so the order of the calls defines the resource layout and cannot change on
     * its own. An exception ends reading quietly and leaves the tables not yet read null.
     */
    public static void loadAssets() {
        if(guard7 != Checks.guardValues[7]) return;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(DrawUtil.loadResource(65581)));
            troopGraphics = DrawUtil.readBytes(stream);
            buildingGraphics = DrawUtil.readBytes(stream);
            tileTypes = DrawUtil.readBytes(stream);
            cellLayerD = DrawUtil.readBytes(stream);
            tileKinds = DrawUtil.readBytes(stream);
            directionSteps = DrawUtil.readBytes(stream);
            altKeyDirections = DrawUtil.readInts(stream);
            keyDirections = DrawUtil.readInts(stream);
            fontBytes = DrawUtil.readBytes(stream);
            resourceItems = DrawUtil.readBytes(stream);
            itemTypes = DrawUtil.readBytes(stream);
            levelTable = DrawUtil.readBytes(stream);
            itemCosts = DrawUtil.readShortTable(stream);
            groupTable = DrawUtil.readShorts(stream);
            tileResources = DrawUtil.readBytes(stream);
            resourceAmounts = DrawUtil.readShorts(stream);
            emptiedTiles = DrawUtil.readBytes(stream);
            walkableTiles = DrawUtil.readBytes(stream);
            stepRules = DrawUtil.readBytes(stream);
            mapResourceIds = DrawUtil.readInts(stream);
            mapPlayers = DrawUtil.readBytes(stream);
            mapBytesO = DrawUtil.readBytes(stream);
            mapBytesP = DrawUtil.readBytes(stream);
            placeholder2Tiles = DrawUtil.readBytes(stream);
            placeholder3Tiles = DrawUtil.readBytes(stream);
            rubbleTiles = DrawUtil.readBytes(stream);
            resourceTiles = DrawUtil.readBytes(stream);
            transformCodes = DrawUtil.readShorts(stream);
            rulesBytes = DrawUtil.readBytes(stream);
            specialIconItems = DrawUtil.readBytes(stream);
            specialCommands = DrawUtil.readShortTable(stream);
            specialRows = DrawUtil.readByteTable(stream);
            tileSpriteCodes = DrawUtil.readPackedBytes(stream, true);
            graphicsSetIds = DrawUtil.readIntTable(stream);
            cellTimers = DrawUtil.readBytes(stream);
            terrainP = DrawUtil.readBytes(stream);
            troopHealth = DrawUtil.readShorts(stream);
            queuePriority = DrawUtil.readBytes(stream);
            buildingHealth = DrawUtil.readShorts(stream);
            buildingDamage = DrawUtil.readShorts(stream);
            troopDamage = DrawUtil.readShorts(stream);
            damageSpread = DrawUtil.readBytes(stream);
            buildTicks = DrawUtil.readShorts(stream);
            buildingRange = DrawUtil.readBytes(stream);
            troopRange = DrawUtil.readBytes(stream);
            troopSpeed = DrawUtil.readBytes(stream);
            troopSight = DrawUtil.readBytes(stream);
            itemLists = DrawUtil.readByteTable(stream);
            troopCategory = DrawUtil.readBytes(stream);
            buildingPopulation = DrawUtil.readBytes(stream);
            upgradeCategories = DrawUtil.readBytes(stream);
            upgradeItems = DrawUtil.readBytes(stream);
            scoreTable = DrawUtil.readShorts(stream);
            troopNameIds = DrawUtil.readShortTable(stream);
            nameByLevel = DrawUtil.readByteTable(stream);
            footprints = DrawUtil.readByteTable(stream);
            cellLayerQ = DrawUtil.readBytes(stream);
            pathCosts = DrawUtil.readShorts(stream);
            effectData = DrawUtil.readBytes(stream);
            cellLayerS = DrawUtil.readBytes(stream);
            itemMenus = DrawUtil.readByteTable(stream);
            agedFootprints = DrawUtil.readByteTable(stream);
            stageRows = DrawUtil.readByteTable(stream);
            cellLayerL = DrawUtil.readBytes(stream);
            mapBytesM = DrawUtil.readBytes(stream);
            itemIcons = DrawUtil.readBytes(stream);
            outlineOffsets = DrawUtil.readBytes(stream);
            iconA = DrawUtil.readBytes(stream);
            iconC = DrawUtil.readBytes(stream);
            cellHeightExtra = DrawUtil.readBytes(stream);
            soundBytes = DrawUtil.readBytes(stream);
            stageMaps = DrawUtil.readBytes(stream);
            startAges = DrawUtil.readByteTable(stream);
            stageItems = DrawUtil.readInts(stream);
            // The stage count is one signed byte, so at most 127 scripts can be read.
            stageScripts = new short[stream.readByte()][][];
            for(int i = 0; i < stageScripts.length; i++)
                stageScripts[i] = DrawUtil.readShortTable(stream);

            stream.close();
        }
        catch(Exception ex) { }
    }

    /**
     * Builds offset tables for 15 slots in rows of 3 and 30 slots in rows of 5, each in eight
     * directions.
     */
    private void initFormations() {
        if(guard5 != Checks.guardValues[5]) return;
        smallFormations = buildRotationTables(15, 3);
        largeFormations = buildRotationTables(30, 5);
    }

    /**
     * Returns eight tables indexed by direction 0 to 7, each from buildRotationTable with the same
     * count and width.
     */
    private byte[][] buildRotationTables(int count, int width) {
        if(guard6 != Checks.guardValues[6]) return null;
        byte[][] tables = new byte[8][];
        for(int dir = 0; dir < 8; dir++)
            tables[dir] = buildRotationTable(count, width, dir);

        return tables;
    }

    /**
     * Builds a table of count cell offsets in rows of width cells, stored as x,y byte pairs. It
     * reads directionSteps as eight x,y direction pairs, so directionSteps needs at least 16 entries.
     */
    private static byte[] buildRotationTable(int count, int width, int dir) {
        if(guard3 != Checks.guardValues[3]) return null;
        // dirA is two steps round from dir and sets the sideways spread within a row; dirB is four
        // steps round, the opposite of dir, and moves each later row one step back.
        int dirA = (dir + 2) % 8;
        byte ax = directionSteps[2 * dirA];
        byte ay = directionSteps[2 * dirA + 1];
        int dirB = (dir + 4) % 8;
        byte bx = directionSteps[2 * dirB];
        byte by = directionSteps[2 * dirB + 1];
        // Two bytes per slot, x then y, so slot k sits at indices 2k and 2k + 1.
        byte[] result = new byte[2 * count];
        for(int k = 0; k < count; k++) {
            int row = k / width;
            int col = k % width;
            // Columns alternate around the row centre: column 0 at 0, 1 at -1, 2 at +1, 3 at -2
            // and 4 at +2.
            int offset = col == 0 ? 0 : (col + 1) / 2;
            if(col % 2 == 1)
                offset = -offset;
            // Example: width 3 and k = 4 give row 1 and column 1, so offset -1 and a slot one dirB
            // step back and one dirA step to the negative side.
            int x = row * bx + offset * ax;
            int y = row * by + offset * ay;
            result[2 * k] = (byte)x;
            result[2 * k + 1] = (byte)y;
        }

        return result;
    }

    /**
     * Sets up a new session's state: team slots in stage mode, per-owner arrays, formations, type
     * counters, the cursor, selector and alert marker units, and the special item stock.
     */
    private void initSession() {
        if(guard6 != Checks.guardValues[6]) return;
        // Sides whose slot equals side 0's are allies for enemiesDefeated, so on stage 14 side 2
        // is on side 0's team and only side 1 is hostile.
        if(DrawUtil.gameMode == 0) {
            if(DrawUtil.currentStage == 14)
                DrawUtil.teamSlots = new byte[] {
                    0, 1, 0
                };
            else
                DrawUtil.teamSlots = new byte[] {
                    0, 1
                };
        }
        // initEntityArrays comes first because it creates the per-owner arrays the rest of the
        // session counts into.
        initEntityArrays();
        initFormations();
        // Player 0 counters: nine building types and eight troop types.
        buildingsByType = new byte[9];
        troopsByType = new byte[8];
        mapCursor = new Unit(1);
        selectorUnit = Unit.createSelector();
        alertMarker = Unit.createMarker(21);
        // Twelve stock entries, indexed by the special item numbers used in specialRows and
        // specialCommands.
        specialStock = new byte[12];
        // Indices listed in specialRows[0] start at -1 and all others at 1. specialRows must be loaded
        // before a session starts.
        for(int i = 0; i < 12; i++)
            if(DrawUtil.indexOf(specialRows[0], i) != -1)
                specialStock[i] = -1;
            else
                specialStock[i] = 1;
    }

    /**
     * Sizes every per-owner array by DrawUtil.playerCount, which must already hold this session's
     * value. Unit arrays start with five slots and grow on demand.
     */
    private void initEntityArrays() {
        if(guard6 != Checks.guardValues[6]) return;
        troopCounts = new int[DrawUtil.playerCount];
        buildingCounts = new int[DrawUtil.playerCount];
        resourceStock = new short[DrawUtil.playerCount][3];
        popCounts = new int[DrawUtil.playerCount];
        popCaps = new int[DrawUtil.playerCount];
        selectedGroups = new Vector[DrawUtil.playerCount];
        hasTownCentre = new boolean[DrawUtil.playerCount];
        mapUnits = new Unit[5];
        ownerUnits = new Unit[DrawUtil.playerCount][5];
        ownerTroops = new Unit[DrawUtil.playerCount][5];
        ownerBuildings = new Unit[DrawUtil.playerCount][5];
        ageLevels = new int[DrawUtil.playerCount];
        upgradeLevels = new byte[DrawUtil.playerCount][3];
        zonePlanners = new ZonePlanner[DrawUtil.playerCount];
        for(int i = 0; i < DrawUtil.playerCount; i++) {
            if(DrawUtil.gameMode == 0) {
                // In stage mode sides 0 and 1 start at the stage's ages from startAges and later
                // sides at 0; in other modes every age stays 0.
                ageLevels[i] = i >= 2 ? 0 : startAges[DrawUtil.currentStage][i];
            }
            // Category j starts at upgrade level j, so the three categories begin at levels 0, 1
            // and 2.
            for(int j = 0; j < 3; j++)
                upgradeLevels[i][j] = (byte)j;

            selectedGroups[i] = new Vector();
            // Player 0 gets no ZonePlanner, so zonePlanners[0] stays null.
            if(i != 0)
                zonePlanners[i] = new ZonePlanner(this, i);
        }

        // The order is rebuilt when none exists yet or when orderRestored is false. orderRestored is
        // cleared below, so a carried-over order survives only one construction.
        if(shuffledOrder == null || !orderRestored) {
            shuffledOrder = new byte[DrawUtil.playerCount];
            if(DrawUtil.gameMode == 1) {
                for(int i = 0; i < DrawUtil.playerCount; i++)
                    shuffledOrder[i] = -1;

                // Random order without repeats: retry the slot until an unused value comes up
                for(int i = 0; i < DrawUtil.playerCount; i++) {
                    // This needs DrawUtil.factionCount to be at least playerCount, or no unused
                    // value is ever found and the loop does not end. With three factions and three
                    // players the result is a random order of 0, 1 and 2.
                    int pick = DrawUtil.random(DrawUtil.factionCount);
                    if(DrawUtil.indexOf(shuffledOrder, pick) == -1) {
                        shuffledOrder[i] = (byte)pick;
                    } else {
                        i--;
                    }
                }

            } else {
                // Outside mode 1 owner i simply takes group i.
                for(int i = 0; i < DrawUtil.playerCount; i++)
                    shuffledOrder[i] = (byte)i;

            }
        }
        orderRestored = false;
    }

    /**
     * Loads the board images plus the overview, HUD, ribbon, banner and marker sprites. These stay
     * loaded across sessions, since unloadImages drops only the sets made by loadImages.
     */
    private void initCaches() {
        if(guard6 != Checks.guardValues[6]) return;
        loadImages(false);
        // Each split count must cover the highest frame index used later: for example, three
        // overview marks serve owners 0 to 2 through id minus 200 in pickTileSprite.
        overviewTiles = new Sprite(65608).split(20);
        overviewBackTiles = new Sprite(65610).split(2);
        overviewMarks = new Sprite(65609).split(3);
        stageTable8 = new Sprite(65603).split(3);
        // The ribbon strip is split into one frame per kind, up to the highest value in itemIcons. If
        // itemIcons is empty or has no positive values, this leaves a single frame.
        byte maxKind = 0;
        for(int i = 0; i < itemIcons.length; i++)
            if(itemIcons[i] > maxKind)
                maxKind = itemIcons[i];

        ribbonFrames = new Sprite(65591).split(maxKind + 1);
        // Frame 0 is drawn beside the level count, frames 1 to 3 beside the three resources and
        // frame 4 beside the population in drawHud.
        hudFrames = new Sprite(65612).split(5);
        messageIcon = new Sprite(65602);
        pauseIcons = new Sprite(65604).split(2);
        stageTable10 = new Sprite(65607).split(2);
        rallyMarker = new Sprite(65606);
    }

    /**
     * Loads the animation tables and sprites of all 24 graphics sets. Sets below 14 take variant
     * patches from the listed external resources, and the others from data inside their own
     * resource.
     */
    private void loadLevelResources() {
        if(guard0 != Checks.guardValues[0]) return;
        int idsShort[] = {
            65587, 65583
        };
        int idsMedium[] = {
            65587, 65583, 65582
        };
        int idsFull[] = {
            65587, 65583, 65584, 65586, 65585
        };
        // The 24 here must match the set dimension allocated in the static block.
        for(int graphicsSet = 0; graphicsSet < 24; graphicsSet++) {
            int id = -1;
            // The set's resource id is the first entry that is not -1. If every entry is -1, id
            // stays -1 and the block is skipped.
            for(int k = 0; k < graphicsSetIds[graphicsSet].length; k++) {
                if(graphicsSetIds[graphicsSet][k] == -1)
                    continue;
                id = graphicsSetIds[graphicsSet][k];
                break;
            }

            int ids[] = null;
            // Sets 4 and 5 use three external variant ids, set 12 uses five, and other sets
            // below 14 use two. Sets 14 and up read their variants from the resource itself.
            if(graphicsSet == 4 || graphicsSet == 5)
                ids = idsMedium;
            else
            if(graphicsSet == 12)
                ids = idsFull;
            else
            if(graphicsSet < 14)
                ids = idsShort;
            // A null ids array tells loadResourceBlock to read the variants inline.
            loadResourceBlock(id, graphicsSet, ids);
        }

    }

    /**
     * Reads one graphics set: a header, animation sections, base frames, then variants made by
     * patching the base frames. Any exception stops reading quietly and can leave the set partly
     * filled.
     */
    private static void loadResourceBlock(int id, int graphicsSet, int ids[]) {
        if(guard4 != Checks.guardValues[4]) return;
        // Sets whose graphicsSetIds list held no usable id are skipped, leaving their slots null.
        if(id == -1) return;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(DrawUtil.loadResource(id)));
            // When the set has a single frame block, this first byte is the number of frames that
            // block is split into.
            byte bitsPerPixel = stream.readByte();
            unitOffsets[graphicsSet][0] = stream.readByte();
            unitOffsets[graphicsSet][1] = stream.readByte();
            // Each section holds a row count and a list of animation cells; each cell is a frame
            // id, a sprite kind and a tick count.
            byte sectionCount = stream.readByte();
            animFrameIds[graphicsSet] = new byte[sectionCount][];
            animTransforms[graphicsSet] = new short[sectionCount][];
            animTicks[graphicsSet] = new byte[sectionCount][];
            levelRowCounts[graphicsSet] = new byte[sectionCount];
            for(int sec = 0; sec < sectionCount; sec++) {
                levelRowCounts[graphicsSet][sec] = stream.readByte();
                byte cellCount = stream.readByte();
                animFrameIds[graphicsSet][sec] = new byte[cellCount];
                animTransforms[graphicsSet][sec] = new short[cellCount];
                animTicks[graphicsSet][sec] = new byte[cellCount];
                for(int cell = 0; cell < cellCount; cell++) {
                    animFrameIds[graphicsSet][sec][cell] = stream.readByte();
                    byte spriteKind = stream.readByte();
                    // The stored byte is a sprite kind. It is turned into a weight through
                    // transformCodes rather than kept as is.
                    animTransforms[graphicsSet][sec][cell] = DrawUtil.lookup(transformCodes, spriteKind);
                    animTicks[graphicsSet][sec][cell] = stream.readByte();
                }

            }

            // Frame blocks follow, each an int length and then that many bytes.
            byte frameCount = stream.readByte();
            byte frames[][] = new byte[frameCount][];
            for(int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
                byte frameData[] = new byte[stream.readInt()];
                stream.readFully(frameData);
                frames[frameIdx] = frameData;
            }

            // The variant count byte is always read to keep the stream in step, then replaced by
            // ids.length when ids are given.
            int spriteCount = stream.readByte();
            if(ids != null)
                spriteCount = ids.length;
            // Slot 0 holds the base frames and slot n + 1 variant n; a variant whose data is
            // missing leaves its slot null.
            unitSprites[graphicsSet] = new Sprite[spriteCount + 1][];
            // One frame block is a strip cut into frames; several blocks are one frame each.
            if(frameCount == 1) {
                unitSprites[graphicsSet][0] = new Sprite(frames[0]).split(bitsPerPixel);
            } else {
                unitSprites[graphicsSet][0] = new Sprite[frameCount];
                for(int i = 0; i < frameCount; i++)
                    unitSprites[graphicsSet][0][i] = new Sprite(frames[i]);
            }

            // Further variants: base frames patched with extra data
            for(int spriteIdx = 0; spriteIdx < spriteCount; spriteIdx++) {
                byte patchData[] = null;
                if(ids != null) {
                    // An external id of -1 means the variant does not exist.
                    if(ids[spriteIdx] != -1)
                        patchData = DrawUtil.loadResource(ids[spriteIdx]);
                } else {
                    // Inline variant data is a short length followed by that many bytes.
                    patchData = new byte[stream.readShort()];
                    stream.readFully(patchData);
                }
                if(patchData == null)
                    continue;
                if(frameCount == 1) {
                    // A variant applies its patch to every base frame, so it has the same frame
                    // count as slot 0.
                    unitSprites[graphicsSet][spriteIdx + 1] = new Sprite(DrawUtil.applyPatch(frames[0], patchData)).split(bitsPerPixel);
                    continue;
                }
                unitSprites[graphicsSet][spriteIdx + 1] = new Sprite[frameCount];
                for(int k = 0; k < frameCount; k++)
                    unitSprites[graphicsSet][spriteIdx + 1][k] = new Sprite(DrawUtil.applyPatch(frames[k], patchData));

            }

            stream.close();
        }
        catch(Exception ex) { }
    }

    /**
     * This throws if the graphics set's slot was never loaded, because a skipped or failed block leaves
     * it null.
     */
    public static int getFirstFrameSize(int index) {
        if(guard1 != Checks.guardValues[1]) return 0;
        return unitSprites[index][0][0].frameSize;
    }

    /**
     * Derives every HUD, menu, item screen, banner and overview dimension from sprite and font
     * sizes for the 240 by 320 screen.
     */
    private void computeLayout() {
        if (guard2 != Checks.guardValues[2]) return;
        Display.useFontMetrics = true;

        short hudWidth = hudFrames[1].width;
        // Display.useFontMetrics is forced true at the start and reset at the end, so only the
        // compact branches run here; the others only read the sprite sizes.
        int digitW = Display.useFontMetrics ? DrawUtil.glyphWidth(DrawUtil.hudFont, '0')
                : digitSprites[0].width;
        // The progress bar under the HUD is at least one pixel high.
        progressBarH = Math.max(1, DrawUtil.randomRange(2, 1));
        if (Display.useFontMetrics) {
            hudHeight = DrawUtil.fontHeights[DrawUtil.hudFont] + progressBarH;
        } else {
            hudHeight = digitSprites[0].height + 2 + progressBarH;
        }
        // Spare width split into four gaps. Example: icon width 16 and digit width 6 give 80 + 6 +
        // 120 + 4 = 210 used, so gap = 30 / 4 = 7.
        int gap = Math.max(0,
                (240 - (5 * hudWidth + 6 + 20 * digitW + 2 * digitW / 3)) / 4);
        // Each resource block is an icon plus room for five digits plus the gap; with the example
        // above resource0X = 31 and step = 54, so the blocks start at 31, 85, 139 and 193.
        levelCountX = hudWidth + 1;
        resource0X = hudWidth + 2 + digitW + gap;
        int step = hudWidth + 1 + 5 * digitW + gap;
        resource1X = resource0X + step;
        resource2X = resource1X + step;
        populationX = resource2X + step;
        // Counts the ribbon cells, each its width plus 2, that fit between the borders and arrows.
        // Example: ribbon width 20, border 4 and arrow 8 give 214 / 22 = 9 columns.
        columnCount = (240 - 2 * DrawUtil.borderSprites[0].width - 2
                * DrawUtil.arrowSprites[0].width - 4 + 2) / (ribbonFrames[0].width + 2);
        // The last cell needs no trailing gap, so 9 columns of 22 give a row of 196, centred at
        // ribbonX = 22.
        int rowWidth = columnCount * (ribbonFrames[0].width + 2) - 2;
        ribbonX = (240 - rowWidth) / 2;
        int leftEdge = 1 + DrawUtil.borderSprites[0].width + 2;
        int rightEdge = 240 - 1 - DrawUtil.borderSprites[0].width - 2;
        // Each arrow is centred in the space between the screen border and the row, pushed one
        // pixel outward.
        leftArrowX = leftEdge + (ribbonX - leftEdge) / 2
                - DrawUtil.arrowSprites[0].width / 2 - 1;
        rightArrowX = ribbonX + rowWidth + (rightEdge - (ribbonX + rowWidth))
                / 2 - DrawUtil.arrowSprites[0].width / 2 + 1;
        // The items row sits on the bottom panel, with the arrows centred on the panel height.
        itemsArrowY = 320 - DrawUtil.panelImage.height
                + (DrawUtil.panelImage.height - DrawUtil.arrowSprites[0].height) / 2;
        itemsRowY = 320 - DrawUtil.panelImage.height;
        // The bar holds the message line plus the cost line, so it is two font heights high.
        if (Display.useFontMetrics) {
            barHeight = 2 * DrawUtil.fontHeights[DrawUtil.hudFont];
        } else {
            barHeight = DrawUtil.fontHeights[DrawUtil.hudFont] + digitSprites[0].height;
        }
        // The queue row sits above the message bar, with 5 pixels of spacing around the ribbon
        // cell.
        queueRowY = itemsRowY - barHeight - ribbonFrames[0].height - 5;
        queueArrowY = queueRowY + 1 + ribbonFrames[0].height / 2 - DrawUtil.arrowSprites[0].height / 2;
        // Cost columns: each icon is followed by its text one pixel after it, and the next icon
        // starts four digit widths after that text.
        costIconX = new short[3];
        costTextX = new short[3];
        costIconX[0] = 1;
        costTextX[0] = (short) (costIconX[0] + hudWidth + 1);
        costIconX[1] = (short) (costTextX[0] + 4 * digitW);
        costTextX[1] = (short) (costIconX[1] + hudWidth + 1);
        costIconX[2] = (short) (costTextX[1] + 4 * digitW);
        costTextX[2] = (short) (costIconX[2] + hudWidth + 1);
        // Like columnCount, but room is left for a row icon at the left of the item screen.
        specialVisible = (240 - 2 * DrawUtil.borderSprites[0].width - 2
                * DrawUtil.arrowSprites[0].width - 2 - itemRowIcons[0].width + 2)
                / (ribbonFrames[0].width + 2);
        int listWidth = specialVisible * (ribbonFrames[0].width + 2) - 2;
        int boardX = 2 + itemRowIcons[0].width + 2;
        int boardRight = 240 - DrawUtil.borderSprites[0].width;
        specialListX = boardX + (boardRight - boardX - listWidth) / 2;
        specialLeftArrowX = boardX + (specialListX - boardX) / 2
                - DrawUtil.arrowSprites[0].width / 2 - 1;
        specialRightArrowX = specialListX + listWidth + (boardRight - (specialListX + listWidth)) / 2
                - DrawUtil.arrowSprites[0].width / 2 + 1;
        // The board view spans from the bottom of the HUD to the bottom inset.
        viewTop = hudHeight;
        viewHeight = 320 - hudHeight - viewBottomInset;
        // Board cells take the front tile size plus cellHeightExtra[0]; overview cells use
        // overview tile 1 plus cellHeightExtra[1].
        cellWidth = frontTiles[0].width;
        cellHeight = frontTiles[0].height + cellHeightExtra[0];
        overviewCellWidth = overviewTiles[1].width;
        overviewCellHeight = overviewTiles[1].height + cellHeightExtra[1];
        // Ratio of overview to board cell width in 8.8 fixed point; 61440 is 240 << 8, so the view
        // rectangle is the 240 pixel view width and viewHeight scaled by it.
        int overviewScale = DrawUtil.fixedDiv(overviewCellWidth << 8, cellWidth << 8);
        viewRectWidth = DrawUtil.fixedMul(61440, overviewScale) >> 8;
        viewRectHeight = DrawUtil.fixedMul(viewHeight << 8, overviewScale) >> 8;
        // The banner starts at three quarters of its frame height; if fewer than three text rows
        // fit, it grows to exactly three rows.
        bannerHeight = 3 * bannerFrame.height / 4;
        bannerRows = (bannerHeight - DrawUtil.borderHeight / 3 - 4) / DrawUtil.fontHeights[DrawUtil.hudFont];
        if (bannerRows < 3) {
            bannerHeight = 3 * DrawUtil.fontHeights[DrawUtil.hudFont] + DrawUtil.borderHeight / 3 + 4;
            bannerRows = 3;
        }

        // The flag is left off outside this method; paintPanel and drawHud set it again while they
        // draw.
        Display.useFontMetrics = false;
    }

    /**
     * The name depends on the owner's upgrade level in the troop's category: troopCategory gives
     * the category, its level picks an index from nameByLevel, and that index picks a text id from
     * troopNameIds.
     */
    public final String getTroopName(int owner, int troopType) {
        if (guard5 != Checks.guardValues[5]) return null;
        byte category = troopCategory[troopType];
        byte nameIndex = nameByLevel[troopType][upgradeLevels[owner][category]];
        return DrawUtil.getText(troopNameIds[troopType][nameIndex]);
    }

    /**
     * Building names are texts 173 and up, one per type.
     */
    public final String getBuildingName(int owner, int buildingType) {
        if (guard2 != Checks.guardValues[2]) return null;
        // Building type 3 gets a different label when the owner's age is 2.
        if (buildingType == 3 && ageLevels[owner] == 2) {
            return DrawUtil.getText(182);
        }
        return DrawUtil.getText(173 + buildingType);
    }

    private static String getAgeName(int id) {
        if (guard2 != Checks.guardValues[2]) return null;
        return DrawUtil.getText(184 + id);
    }

    private static String getPurchaseName(int id) {
        if (guard3 != Checks.guardValues[3]) return null;
        return DrawUtil.getText(188 + id);
    }

    /**
     * Combines the category of the building type with level text 205 + id through template 115.
     */
    private static String getUpgradeName(int buildingType, int id) {
        if (guard5 != Checks.guardValues[5]) return null;
        String categoryName = getCategoryName(DrawUtil.lookup(upgradeCategories, buildingType));
        String levelName = DrawUtil.getText(204 + id + 1);
        return DrawUtil.formatText(115, new String[]{categoryName, levelName});
    }

    private static String getCategoryName(int id) {
        if (guard1 != Checks.guardValues[1]) return null;
        return DrawUtil.getText(199 + id + 1);
    }

    private static String getResourceName(int id) {
        if (guard4 != Checks.guardValues[4]) return null;
        return DrawUtil.getText(195 + id + 1);
    }

    /**
     * Command 8 entries read "amount x troop name" and all others "amount resource name", with
     * info[1] as the type and info[2] as the amount.
     */
    private String describeSpecialItem(int index) {
        if (guard7 != Checks.guardValues[7]) return null;
        short[] info = specialCommands[index];
        if (info[0] == 8) {
            return new StringBuffer().append(info[2]).append(" x ")
                    .append(getTroopName(0, info[1])).toString();
        }
        return new StringBuffer().append(info[2]).append(" ")
                .append(getResourceName(info[1])).toString();
    }

    /**
     * Reads a map resource: a row byte, a column byte, one tile byte per cell row by row, then a
     * section count and that many unit lists. Any exception stops reading quietly.
     */
    private void loadLevel(int index) {
        if (guard1 != Checks.guardValues[1]) return;
        mapIndex = index;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                    DrawUtil.loadResource(mapResourceIds[index])));
            mapRows = stream.readByte();
            mapCols = stream.readByte();
            // The map is 48 pixels per cell, and these are its last pixels; note maxGridX uses
            // the column count and maxGridY the row count.
            maxGridX = mapCols * 48 - 1;
            maxGridY = mapRows * 48 - 1;
            int count = mapRows * mapCols;
            // Every per-cell array is replaced, so nothing from a previous map survives.
            tileData = new byte[count];
            seenTiles = new byte[count];
            seenBlocked = new boolean[count];
            cellBits = new int[count];
            // Each tile value is a byte; 2 and 3 are placeholders replaced by a random entry from
            // placeholder2Tiles or placeholder3Tiles, so a reload gives different tiles for them.
            for (int i = 0; i < count; i++) {
                byte value = stream.readByte();
                if (value == 2) {
                    value = placeholder2Tiles[DrawUtil.random(placeholder2Tiles.length)];
                } else if (value == 3) {
                    value = placeholder3Tiles[DrawUtil.random(placeholder3Tiles.length)];
                }
                tileData[i] = value;
                // Remembered tiles start equal to the live tiles.
                seenTiles[i] = tileData[i];
                // A resource tile stores its full starting amount in bits 17 to 28 of its cell.
                if (isResourceTile(tileData[i])) {
                    // Tiles run row by row with mapCols columns per row, so index i maps to (i /
                    // mapCols, i % mapCols); with mapCols 10, i = 23 gives (2, 3).
                    setCellFlags(536739840, 17, i / mapCols, i % mapCols,
                            resourceAmounts[DrawUtil.lookup(tileResources, tileData[i])], false);
                }
            }
            // Each section is a size byte and then size triples, so size 4 means 12 bytes and four
            // units.
            byte sections = stream.readByte();
            mapSections = new byte[sections][];
            for (int i = 0; i < sections; i++) {
                byte size = stream.readByte();
                byte[] sectionData = new byte[size * 3];
                stream.readFully(sectionData);
                mapSections[i] = sectionData;
            }
            stream.close();
        } catch (Exception ex) {}
    }

    /**
     * Creates the units of one section. Each triple is a code, an x and a y; the code's high
     * nibble is a placement group and its low nibble a kind, which itemTypes resolves to a troop
     * or a building.
     */
    private void placeSection(int section) {
        if (guard5 != Checks.guardValues[5]) return;
        for (int pos = 0; pos < mapSections[section].length; pos += 3) {
            byte code = mapSections[section][pos];
            int x = mapSections[section][pos + 1];
            int y = mapSections[section][pos + 2];
            // Example: code 35 gives group 2 and kind 3.
            int group = code / 16;
            // Units are placed only for groups present in shuffledOrder, and the owner is the
            // index where the group appears.
            if (shuffledOrder == null || DrawUtil.indexOf(shuffledOrder, group) != -1) {
                int owner;
                if (shuffledOrder != null) {
                    owner = DrawUtil.indexOf(shuffledOrder, group);
                } else {
                    owner = section;
                }
                int kind = code % 16;
                byte itemType = itemTypes[kind];
                if (itemType == 0) {
                    // A troop is skipped once its owner already has 30 counted troops.
                    if (troopCounts[owner] < 30) {
                        int subType = kind - 8;
                        // A cell with bit 0 set sends the troop to the nearest free walkable cell
                        // found within 100 spiral steps.
                        if (testFlag(1, 0, x, y, false)) {
                            int[] found = findNextCell(x, y, 1, -1, 100, null);
                            x = found[0];
                            y = found[1];
                        }
                        addUnit(Unit.createTroop(subType, owner, x, y), true);
                        // Placed troops raise their owner's population directly.
                        popCounts[owner]++;
                        // The cursor jumps to side 0's troop only while the cursor has no outline
                        // yet, in effect the first one placed.
                        if (mapCursor.slots[0] == null && owner == 0) {
                            mapCursor.setTile(x, y);
                            centerView(true);
                        }
                    }
                } else {
                    // Building kind 0 becomes subtype 1.
                    int subType = kind + 1;
                    Unit unit = Unit.createBuilding(subType, owner);
                    addUnit(unit, true);
                    // Buildings are placed and finished at once, so they start complete.
                    unit.placeBuilding(x, y);
                    unit.finishBuild(false);
                    // The cursor moves to each type 1 building of side 0, so the last one placed
                    // wins.
                    if (subType == 1 && owner == 0) {
                        mapCursor.setTile(x, y);
                        centerView(true);
                    }
                }
            }
        }
        // The section is cleared after use, so calling placeSection again for it fails on the
        // null entry.
        mapSections[section] = null;
        // Refreshes the draw list and the cursor's outline and status line for the new units.
        rebuildVisible(false);
        reselectCursor();
    }

    /**
     * Copies each script event into eventQueue. Copies are needed because processCurrentEvent
     * counts down entry 2 of a waiting event, which would otherwise change the static script for
     * every later play.
     */
    private void queueStageScript() {
        if (guard5 != Checks.guardValues[5]) return;
        for (int i = 0; i < stageScripts[DrawUtil.currentStage].length; i++) {
            short[] src = stageScripts[DrawUtil.currentStage][i];
            short[] copy = new short[src.length];
            System.arraycopy(src, 0, copy, 0, src.length);
            eventQueue.addElement(copy);
        }
    }

    /**
     * Serializes the session into saveData. restoreGame reads the same fields in the same order,
     * so the two have to change together. An exception leaves saveData as it was.
     */
    public final void saveGame() {
        if (guard2 != Checks.guardValues[2]) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(playTimeMs);
            out.writeByte(DrawUtil.gameMode);
            if (DrawUtil.gameMode == 0) {
                out.writeByte(DrawUtil.autoAdvance);
                out.writeByte(DrawUtil.currentStage);
            }
            out.writeByte(DrawUtil.factionCount);
            out.writeByte(DrawUtil.playerCount);
            DrawUtil.writeBytes(DrawUtil.teamSlots, out);
            DrawUtil.writeBytes(shuffledOrder, out);
            out.writeByte(mapIndex);
            // Per player: age, three resource amounts and the upgrade levels.
            for (int i = 0; i < DrawUtil.playerCount; i++) {
                out.writeByte(ageLevels[i]);
                DrawUtil.writeShorts(resourceStock[i], out);
                DrawUtil.writeBytes(upgradeLevels[i], out);
            }
            out.writeShort(xpProgress);
            out.writeByte(levelPoints);
            DrawUtil.writeShorts(battleStats, out);
            out.writeByte(resultTimer);
            out.writeBoolean(victory);
            DrawUtil.writeBytes(specialStock, out);
            // Changed map cells as {kind, row, col[, value]} records.
            Vector cellChanges = new Vector();
            for (int cellRow = 0; cellRow < mapRows; cellRow++) {
                for (int cellCol = 0; cellCol < mapCols; cellCol++) {
                    int tile = getTileIndex(cellRow, cellCol);
                    // A tile in rubbleTiles is recorded as kind 3 and skips the kind 1 check;
                    // restoreGame picks a random rubbleTiles tile for it, so the exact tile is not
                    // kept.
                    if (DrawUtil.indexOf(rubbleTiles, tile) != -1) {
                        cellChanges.addElement(new int[]{3, cellRow, cellCol});
                    } else if (testFlag(536870912, 29, cellRow, cellCol, false)) {
                        cellChanges.addElement(new int[]{1, cellRow, cellCol});
                    }
                    // Cells with bit 1 set are also recorded, as kind 0, so one cell can add more
                    // than one record.
                    if (testFlag(2, 1, cellRow, cellCol, false)) {
                        cellChanges.addElement(new int[]{0, cellRow, cellCol});
                    }
                    int cellVal;
                    // A spawn tile is recorded only when its stored value has dropped below the
                    // starting value from resourceAmounts; untouched spawn tiles are rebuilt by
                    // loadLevel instead.
                    if (isResourceTile(tile) && (cellVal = cellValue(536739840, 17, cellRow, cellCol))
                            < resourceAmounts[DrawUtil.lookup(tileResources, tile)]) {
                        cellChanges.addElement(new int[]{2, cellRow, cellCol, cellVal});
                    }
                }
            }
            // The record count is a short; only kind 2 records carry a value after the three
            // bytes.
            out.writeShort(cellChanges.size());
            for (int index = 0; index < cellChanges.size(); index++) {
                int[] entry = (int[]) cellChanges.elementAt(index);
                out.writeByte(entry[0]);
                out.writeByte(entry[1]);
                out.writeByte(entry[2]);
                if (entry[0] == 2) {
                    out.writeShort(entry[3]);
                }
            }
            // The remembered tiles and blocked flags are written whole, so restoring relies on the
            // same map size.
            DrawUtil.writeBytes(seenTiles, out);
            DrawUtil.writeFlags(seenBlocked, out);
            // The cursor comes first, then only units whose isUnitKind is true; other entries of
            // mapUnits are not saved.
            out.write(mapCursor.toBytes());
            Vector units = new Vector();
            for (int index = 0; index < mapUnits.length; index++) {
                if (mapUnits[index] != null && mapUnits[index].isUnitKind()) {
                    units.addElement(mapUnits[index]);
                }
            }
            out.writeShort(units.size());
            for (int index = 0; index < units.size(); index++) {
                out.write(((Unit) units.elementAt(index)).toBytes());
            }
            // The script follows: the current event, then the queue and the objectives, each count
            // written as a single byte.
            DrawUtil.writeShorts(currentEvent, out);
            out.writeByte(eventQueue.size());
            Enumeration events = eventQueue.elements();
            while (events.hasMoreElements()) {
                DrawUtil.writeShorts((short[]) events.nextElement(), out);
            }
            out.writeByte(objectiveList.size());
            Enumeration objectives = objectiveList.elements();
            while (objectives.hasMoreElements()) {
                DrawUtil.writeShorts((short[]) objectives.nextElement(), out);
            }
            // Entry 0 is skipped on both write and read, so zonePlanners[0] is never saved and keeps
            // whatever value it had before the load.
            for (int i = 0; i < DrawUtil.playerCount; i++) {
                if (i != 0) {
                    out.writeByte(zonePlanners[i].locked);
                    out.writeByte(zonePlanners[i].level);
                    out.writeShort(zonePlanners[i].delay);
                    out.writeByte(zonePlanners[i].homeX);
                    out.writeByte(zonePlanners[i].homeY);
                    out.writeBoolean(zonePlanners[i].finished);
                    out.writeBoolean(zonePlanners[i].pendingSpecial);
                    out.writeBoolean(zonePlanners[i].marketBuilt);
                    out.writeByte(zonePlanners[i].cycleIndex);
                }
            }
            saveData = bytes.toByteArray();
        } catch (Exception ex) {}
    }

    /**
     * Rebuilds a saved session from saveData: settings, a fresh map with the saved cell changes,
     * then units, links between units, script and planners. Reading stops quietly at the first
     * exception.
     */
    private void restoreGame() {
        if (guard3 != Checks.guardValues[3]) return;
        // While this is set, flushPending marks each troop's saved cell instead of stopping the
        // troop.
        restoring = true;
        try {
            int i;
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(saveData));
            playTimeMs = input.readInt();
            // Session settings go back into DrawUtil before anything is rebuilt from them.
            DrawUtil.gameMode = input.readByte();
            if (DrawUtil.gameMode == 0) {
                DrawUtil.autoAdvance = input.readByte();
                DrawUtil.currentStage = input.readByte();
            }
            DrawUtil.factionCount = input.readByte();
            DrawUtil.playerCount = input.readByte();
            DrawUtil.teamSlots = DrawUtil.readBytes(input);
            shuffledOrder = DrawUtil.readBytes(input);
            // orderRestored and the DrawUtil.teamSlots and order fields must be set before initSession
            // and loadLevel run, since the level data depends on them.
            orderRestored = true;
            initSession();
            // loadLevel rebuilds the base map from its resource; the cell records below then
            // replay the saved changes on top.
            loadLevel(input.readByte());
            for (i = 0; i < DrawUtil.playerCount; i++) {
                ageLevels[i] = input.readByte();
                resourceStock[i] = DrawUtil.readShorts(input);
                upgradeLevels[i] = DrawUtil.readBytes(input);
            }
            xpProgress = input.readShort();
            xpShown = xpProgress;
            levelPoints = input.readByte();
            battleStats = DrawUtil.readShorts(input);
            resultTimer = input.readByte();
            victory = input.readBoolean();
            specialStock = DrawUtil.readBytes(input);
            short entries = input.readShort();
            for (int index = 0; index < entries; index++) {
                byte kind = input.readByte();
                byte x = input.readByte();
                byte y = input.readByte();
                // Kind 3 puts a random rubble tile, kind 0 sets bit 1, kind 1 swaps in the emptied
                // form of the tile and sets bit 29, and kind 2 restores a resource amount.
                if (kind == 3) {
                    setTileValue(x, y, rubbleTiles[DrawUtil.random(rubbleTiles.length)]);
                } else if (kind == 0) {
                    setCellFlags(2, 1, x, y, 1, false);
                } else if (kind == 1) {
                    setTileValue(x, y, DrawUtil.lookup(emptiedTiles, getTileIndex(x, y)));
                    setCellFlags(536870912, 29, x, y, 1, false);
                } else if (kind == 2) {
                    // The amount is stored before pickCellSprite runs, since the sprite depends on
                    // how much is left.
                    setCellFlags(536739840, 17, x, y, input.readShort(), false);
                    setTileValue(x, y, pickCellSprite(x, y));
                }
            }
            // The remembered tiles and blocked flags from the save replace those loadLevel set up.
            seenTiles = DrawUtil.readBytes(input);
            seenBlocked = DrawUtil.readFlags(input);
            // The cursor is read before the units; cursorDirty rebuilds its outline on the next
            // frame.
            mapCursor = Unit.deserialize(input);
            cursorDirty = true;
            // Maps each restored unit's serialId to the new object so that references can be
            // relinked afterwards.
            Hashtable byId = new Hashtable();
            short unitCount = input.readShort();
            for (int index = 0; index < unitCount; index++) {
                Unit unit = Unit.deserialize(input);
                addUnit(unit, true);
                byId.put(new Integer(unit.serialId), unit);
                // Each troop adds one to population; buildings are placed again, and finished when
                // they were past phase 0 when saved.
                if (unit.kind == 2) {
                    addPopulation(unit.getOwner(), 1);
                } else if (unit.kind == 3) {
                    // The phase is read before placeBuilding runs, so the loaded phase decides
                    // whether finishBuild is called.
                    int phase = unit.phase;
                    unit.placeBuilding(unit.tileRow, unit.tileCol);
                    if (phase != 0) {
                        unit.finishBuild(false);
                    }
                }
            }
            // Units are all added before references are fixed up; relinkTargets swaps each loaded
            // target for the restored unit with the same serialId, and a target whose id was not
            // saved becomes null.
            relinkUnits();
            relinkTargets(byId);
            currentEvent = DrawUtil.readShorts(input);
            byte eventCount = input.readByte();
            for (i = 0; i < eventCount; i++) {
                eventQueue.addElement(DrawUtil.readShorts(input));
            }
            byte objectiveCount = input.readByte();
            for (i = 0; i < objectiveCount; i++) {
                objectiveList.addElement(DrawUtil.readShorts(input));
            }
            // Planner fields come back in the order saveGame wrote them, skipping side 0.
            for (i = 0; i < DrawUtil.playerCount; i++) {
                if (i != 0) {
                    zonePlanners[i].locked = input.readByte();
                    zonePlanners[i].level = input.readByte();
                    zonePlanners[i].delay = input.readShort();
                    zonePlanners[i].homeX = input.readByte();
                    zonePlanners[i].homeY = input.readByte();
                    zonePlanners[i].finished = input.readBoolean();
                    zonePlanners[i].pendingSpecial = input.readBoolean();
                    zonePlanners[i].marketBuilt = input.readBoolean();
                    zonePlanners[i].cycleIndex = input.readByte();
                }
            }
        } catch (Exception ex) {}
        // Reached even after a failed read, since the catch block falls through, so restoring
        // never stays set.
        restoring = false;
    }

    // Bookkeeping that re-adding the units does not redo: the population held by troops queued
    // in buildings, and the computer players' record of their buildings.
    private void relinkUnits() {
        if (guard7 != Checks.guardValues[7]) return;
        for (int index = 0; index < mapUnits.length; index++) {
            Unit unit = mapUnits[index];
            if (unit == null || unit.kind != 3) continue;
            // Troops waiting in a building's queue already count toward population.
            addPopulation(unit.getOwner(), unit.queuedTroops());
            if (unit.getOwner() != 0) {
                // Computer players' buildings go back into their planner's building list.
                zonePlanners[unit.getOwner()].ownBuildings.addElement(unit);
            }
        }
    }

    // Replaces loaded target references with the units restored under the same id.
    private void relinkTargets(Hashtable byId) {
        if (guard7 != Checks.guardValues[7]) return;
        for (int index = 0; index < mapUnits.length; index++) {
            Unit[] unitTargets;
            if (mapUnits[index] != null
                    && (unitTargets = mapUnits[index].targets) != null) {
                for (int k = 0; k < unitTargets.length; k++) {
                    if (unitTargets[k] != null) {
                        unitTargets[k] = (Unit) byId.get(new Integer(unitTargets[k].serialId));
                    }
                }
            }
        }
    }

    public final int[] splitGameTime() {
        if (guard1 != Checks.guardValues[1]) return null;
        // playTimeMs is in milliseconds; 3725000 gives 1 hour, 2 minutes, 5 seconds.
        int totalSeconds = playTimeMs / 1000;
        int totalMinutes = totalSeconds / 60;
        int seconds = totalSeconds - totalMinutes * 60;
        int hours = totalMinutes / 60;
        return new int[]{hours, totalMinutes - hours * 60, seconds};
    }

    /**
     * Draws the whole map once into an image for the overview. Example: a 10 by 10 map with
     * overview cells 8 by 4 gives an image 80 wide and 42 high.
     */
    private void createMapImage() {
        if (guard5 != Checks.guardValues[5]) return;
        int width = (mapRows + mapCols) * (overviewCellWidth / 2);
        int height = (mapRows + mapCols) * (overviewCellHeight / 2) + overviewCellHeight / 2;
        overviewImage = Image.createImage(width, height);
        Graphics graphics = overviewImage.getGraphics();
        DrawUtil.fillBackground(graphics, 0);
        // Type 3 uses overview tiles and owner marks; the x shift of mapRows half cells puts the
        // left corner of the map at x 0.
        drawMap(graphics, mapRows * (overviewCellWidth / 2), 0, width, height, 3);
    }

	/**
	 * Puts obj in a free slot, growing the array by five slots when none is free. The returned
	 * array may be a new one, so callers must store it back.
	 */
	private static Unit[] appendUnit(Unit[] arr, Unit obj) {
		if (guard2 != Checks.guardValues[2]) {
			return null;
		}
		int index = -1;
		for(int i = 0; i < arr.length;i++){
			// The loop does not stop at the first null, so the highest free index is used.
			if(arr[i] == null) index = i;
		}
		if(index == -1){
			Unit[] grown = new Unit[arr.length + 5];
			System.arraycopy(arr, 0, grown, 0, arr.length);
			index = arr.length;
			arr = grown;
		}
		arr[index] = obj;
		return arr;
	}

	/**
	 * Queues a unit without adding it; it joins mapUnits at the next flushPending, after the
	 * current update pass.
	 */
	public final void queueAdd(Unit obj) {
		if (guard5 != Checks.guardValues[5]) {
			return;
		}
		addUnit(obj, false);
	}

	/**
	 * Queues obj once; with instant set, flushPending applies it together with anything else
	 * already pending.
	 */
	public final void addUnit(Unit obj, boolean instant) {
		if (guard6 != Checks.guardValues[6]) {
			return;
		}
		if (!pendingAdds.contains(obj)) {
			pendingAdds.addElement(obj);
		}
		if (instant) {
			flushPending();
		}
	}

	/**
	 * Nulls the first slot holding unit; an absent unit changes nothing.
	 */
	private static void removeUnit(Unit[] arr, Unit unit) {
		if (guard5 != Checks.guardValues[5]) {
			return;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == unit) {
				arr[i] = null;
				return;
			}
		}
	}

	/**
	 * Removal waits for applyRemovals, so units can be queued for removal while mapUnits is being
	 * iterated.
	 */
	public final void queueRemove(Unit obj) {
		if (guard5 != Checks.guardValues[5]) {
			return;
		}
		if (!pendingRemovals.contains(obj)) {
			pendingRemovals.addElement(obj);
		}
	}

	/**
	 * Adds each pending unit to mapUnits and, when isUnitKind is true, to its owner's list. Troops
	 * also update counters, their planner, cell marks and sight; buildings update the building
	 * count.
	 */
	private void flushPending() {
		if (guard7 != Checks.guardValues[7]) {
			return;
		}
		Enumeration queue = pendingAdds.elements();
		while (queue.hasMoreElements()) {
			Unit unit = (Unit) queue.nextElement();
			mapUnits = appendUnit(mapUnits, unit);
			if (unit.isUnitKind()) {
				ownerUnits[unit.getOwner()] = appendUnit(ownerUnits[unit.getOwner()], unit);
			}
			// Kind-2 units that are neither carrying nor alive stay in mapUnits and ownerUnits but
			// are not counted in troopCounts or ownerTroops.
			if (unit.kind == 2) {
				if (!unit.isCarrying() && !unit.isAlive()) continue;
				int troopOwner = unit.getOwner();
				// Counted troops also join their owner's troop list, which drives the idle worker
				// search and placement checks.
				ownerTroops[troopOwner] = appendUnit(ownerTroops[troopOwner], unit);
				troopCounts[troopOwner]++;
				if (troopOwner == 0) {
					// Player 0 counts troops by type in state[12]; other owners hand the troop to
					// their planner.
					troopsByType[unit.state[12]]++;
				} else {
					zonePlanners[troopOwner].registerUnit(unit);
				}
				// During a restore the troop's saved cell in state[14] and state[15] gets bit 0
				// again; otherwise the new troop is stopped.
				if (restoring) {
					if (unit.state[14] != -1) {
						setCellFlags(1, 0, unit.state[14], unit.state[15], 1, false);
					}
				} else {
					unit.stop();
				}
				// Troops on side 0's team reveal cells around them with their type's sight range.
				if (unit.sameTeam(0)) {
					updateSight(unit.tileRow, unit.tileCol, troopSight[unit.state[12]], true);
				}
				// Counts the troop in bits 10 to 12 of its cell; setCellFlags ignores values above
				// 4, so a fifth troop on one cell leaves the count at 4.
				addCellBits(7168, 10, unit.tileRow, unit.tileCol, 1);
				// Remembers the cell where the count was added.
				unit.state[23] = (byte) unit.tileRow;
				unit.state[24] = (byte) unit.tileCol;
			} else if (unit.kind == 3) {
				int buildingOwner = unit.getOwner();
				ownerBuildings[buildingOwner] = appendUnit(ownerBuildings[buildingOwner], unit);
				buildingCounts[buildingOwner]++;
			}
			// A unit added on the cursor's cell changes what the status line should show.
			if (mapCursor != null && unit.tileRow == mapCursor.tileRow && unit.tileCol == mapCursor.tileCol) {
				cursorDirty = true;
			}
		}
		// Cleared only after the whole queue is applied; an element added to pendingAdds during
		// this loop is not covered by the enumeration's guarantees.
		pendingAdds.removeAllElements();
	}

	/**
	 * Removes each queued unit from mapUnits and from its owner's lists, then checks for cleared
	 * sides. Counters and cell marks are not changed here.
	 */
	public final void applyRemovals() {
		if (guard3 != Checks.guardValues[3]) {
			return;
		}
		Enumeration enu = pendingRemovals.elements();
		while (enu.hasMoreElements()) {
			Unit toRemove = (Unit) enu.nextElement();
			removeUnit(mapUnits, toRemove);
			if (toRemove.isUnitKind()) {
				int owningTeam = toRemove.getOwner();
				removeUnit(ownerUnits[owningTeam], toRemove);
				if (toRemove.kind == 2) {
					removeUnit(ownerTroops[owningTeam], toRemove);
				} else {
					removeUnit(ownerBuildings[owningTeam], toRemove);
				}
				// Runs once per removed unit kind; with several removals in one frame the
				// stage-clear check repeats, and resultTimer keeps team 0 from firing twice.
				checkEliminations();
			}
		}
		// Emptied after the loop, so every queued removal in this frame is applied once.
		pendingRemovals.removeAllElements();
	}

	public final void checkEliminations() {
		if (guard5 != Checks.guardValues[5]) {
			return;
		}
		// A team counts as cleared when it has no kind-2 and no kind-3 units left. Team 0 starts
		// the 40-frame resultTimer, which later opens dialog 7; other teams are only marked
		// finished in game mode 1.
		for (int i = 0; i < DrawUtil.playerCount; i++) {
			if (troopCounts[i] == 0 && buildingCounts[i] == 0) {
				if (i == 0) {
					// resultTimer is 0 only before the clear; it counts down to 0 and is then set
					// to -1, so this branch runs at most once per level.
					if (resultTimer == 0) {
						failLastObjective();
						victory = false;
						resultTimer = 40;
					}
				} else if (DrawUtil.gameMode == 1 && !zonePlanners[i].finished) {
					zonePlanners[i].finished = true;
					// The message names the cleared side with text 224 + i through template 148.
					showMessage(DrawUtil.formatText(148, new String[]{DrawUtil.getText(223 + i + 1)}));
				}
			}
		}
	}

	public final void failLastObjective() {
		if (guard5 != Checks.guardValues[5]) {
			return;
		}
		// Marks the most recent objective as state 2. The objectiveList list must be non-empty here, or
		// elementAt throws.
		short[] objective = (short[]) objectiveList.elementAt(objectiveList.size() - 1);
		objective[1] = 2;
		showMessage(DrawUtil.formatText(139, new String[]{describeObjective(objective)}));
	}

	/**
	 * Ends the battle: it drops the saved game and the board images, then shows a dialog with play
	 * time and the nine statistics. A stage-mode win unlocks the next stage and saves progress;
	 * with autoAdvance set it also prepares the loading screen for the next stage.
	 */
	private void showStageResult() {
		if (guard5 != Checks.guardValues[5]) {
			return;
		}
		// The session's saved game is cleared, so a finished battle cannot be resumed.
		DrawUtil.session.savedGame = null;
		DrawUtil.stopSound();
		unloadImages();
		DrawUtil.setScene(2);
		int[] time = splitGameTime();
		// Time shown as hh:mm:ss with each part padded to two digits, followed by the nine
		// battleStats counters in order.
		String message = DrawUtil.formatText(123, new String[]{DrawUtil.padLeft("" + time[0], 2) + ":" + DrawUtil.padLeft("" + time[1], 2) + ":" + DrawUtil.padLeft("" + time[2], 2)}) + "\n" + DrawUtil.formatText(124, new String[]{"" + battleStats[0]}) + "\n" + DrawUtil.formatText(125, new String[]{"" + battleStats[1]}) + "\n" + DrawUtil.formatText(126, new String[]{"" + battleStats[2]}) + "\n" + DrawUtil.formatText(127, new String[]{"" + battleStats[3]}) + "\n" + DrawUtil.formatText(128, new String[]{"" + battleStats[4]}) + "\n" + DrawUtil.formatText(129, new String[]{"" + battleStats[5]}) + "\n" + DrawUtil.formatText(130, new String[]{"" + battleStats[6]}) + "\n" + DrawUtil.formatText(131, new String[]{"" + battleStats[7]}) + "\n" + DrawUtil.formatText(132, new String[]{"" + battleStats[8]});
		Choice choice = DrawUtil.createChoice(DrawUtil.getText(victory ? 118 : 119), message, null, null);

		if (victory) {
			if (DrawUtil.gameMode == 1) {
				choice.dialogKind = DrawUtil.FINISHED;
			} else {
				// Unlocks the next level, capped at the last index of stageScripts; for example,
				// with 10 layouts and current level 9, unlockedLevel stays 9.
				DrawUtil.unlockedLevel = Math.min(Math.max(DrawUtil.unlockedLevel, DrawUtil.currentStage + 1), stageScripts.length - 1);
				DrawUtil.saveProgress(0);
				// With autoAdvance 0 the dialog offers the next stage unless this stage was the
				// last script.
				if (DrawUtil.autoAdvance == 0) {
					if (DrawUtil.currentStage < stageScripts.length - 1) {
						choice.dialogKind = DrawUtil.NEXT_STAGE;
					} else {
						choice.dialogKind = DrawUtil.FINISHED;
					}
				} else {
					// With autoAdvance set, the loading screen is given the next stage, capped at
					// the last one, and set to continue into gameScreen.
					choice.dialogKind = DrawUtil.FINISHED;
					DrawUtil.prepareLevel();
					DrawUtil.reloadImages(true);
					DrawUtil.loadingScreen.setLevel(Math.min(DrawUtil.currentStage + 1, stageScripts.length - 1));
					DrawUtil.loadingScreen.nextScreen = DrawUtil.gameScreen;
					DrawUtil.gameScreen.setState(0);
					DrawUtil.currentScreen = DrawUtil.loadingScreen;
				}
			}
		} else {
			// A loss gets the LOST dialog.
			choice.dialogKind = DrawUtil.LOST;
		}

		DrawUtil.showChoice(choice, true, false);
		switchToMenu();
		DrawUtil.refresh();
	}

	/**
	 * Advances one frame. Path searches always run; other screen modes and script events can take
	 * the frame over. Otherwise it handles the overview, pause, jump and menu or cursor keys,
	 * updates units, applies removals and additions, then moves the camera, rebuilds the draw list
	 * and updates messages. Counters, planners and objectives advance only when not paused.
	 */
	public final void updateFrame() {
		if (guard3 != Checks.guardValues[3]) {
			return;
		}
		// Path searches run every frame, even while another screen or a script event holds the
		// frame.
		processPending();
		if (screenMode == stateItems) {
			handleSpecialInput();
			return;
		}
		if (screenMode == stateMessage) {
			updateTextScreen();
			return;
		}
		if (screenMode == stateCredits) {
			updateCredits();
			return;
		}
		// The banner closes itself after bannerDelay frames.
		if (bannerDelay > 0) {
			bannerDelay--;
			if (bannerDelay <= 0) {
				DrawUtil.hideBanner();
			}
		}
		// A running event other than a type 4 wait blocks all input and unit updates for the
		// frame.
		if (updateEvents()) return;

		// The overview key toggles the overview; while it is shown, keys 128 and 16 also leave it.
		// Neither works while the item menu is open.
		if (!menuOpen && (DrawUtil.isKeyPressed(8192) || overviewShown && (DrawUtil.isKeyPressed(128) || DrawUtil.isKeyPressed(16)))) {
			// Assignment inside the condition toggles overviewShown: entering the map view builds the map
			// image and moves the scroll to the mapCursor's cell, and leaving it converts the
			// scroll position back into a tile (48 px per tile) and drops the image.
			if (overviewShown = !overviewShown) {
				rebuildVisible(true);
				createMapImage();
				// The cursor's grid position becomes the overview scroll point, shifted by mapRows
				// half cells as in createMapImage.
				int[] cellPos = gridToScreen(mapCursor.posX >> 8, mapCursor.posY >> 8, overviewCellWidth, overviewCellHeight);
				overviewX = cellPos[0] + mapRows * (overviewCellWidth / 2);
				overviewY = cellPos[1];
				updateScroll();
				followFocus = false;
				if (!paused) {
					iconBlinkOn = true;
					iconBlinkTimer = 3;
				}
				return;
			}
			// On leaving, the grid point under the scroll position becomes the cursor's cell.
			int[] cellPos = screenToGrid(overviewX - mapRows * (overviewCellWidth / 2), overviewY, overviewCellWidth, overviewCellHeight);
			mapCursor.setTileRow(cellPos[1] / 48);
			mapCursor.setTileCol(cellPos[0] / 48);
			reselectCursor();
			centerView(true);
			overviewImage = null;
			followFocus = true;
			rebuildVisible(false);
			if (!paused) {
				iconBlinkOn = false;
			}
			return;
		}
		// The pause or overview icon blinks with a 3 frame period.
		if (iconBlinkTimer > 0 && --iconBlinkTimer <= 0) {
			iconBlinkOn = !iconBlinkOn;
			iconBlinkTimer = 3;
		}
		// In the overview only scrolling runs; units stay frozen.
		if (overviewShown) {
			updateScroll();
			return;
		}
		// Key 128 opens the game menu only in phase 0 with nothing selected; otherwise
		// handleSelect or handleCancel gets it.
		if (!menuOpen && mapCursor.phase != 1 && mapCursor.phase != 2 && !hasSelection(0) && DrawUtil.isKeyPressed(128)) {
			DrawUtil.stopSound();
			unloadImages();
			DrawUtil.setScene(2);
			DrawUtil.showChoice(DrawUtil.gameMenu, true, true);
			switchToMenu();
			DrawUtil.menuSelection = -1;
			DrawUtil.refresh();
			return;
		}
		// Pausing starts the blinking pause icon; resuming shows the resume icon for 15 frames.
		if (DrawUtil.isKeyPressed(4096)) {
			if (paused = !paused) {
				iconBlinkOn = true;
				iconBlinkTimer = 3;
			} else {
				resumeIconTimer = 15;
			}
		} else if (DrawUtil.isKeyPressed(16384)) {
			int nx = -1;
			int ny = 0;
			if (alertUnit != null) {
				// An alert unit whose flags[0] is set is dropped, and this press then falls
				// through to the worker search.
				if (alertUnit.flags[0]) {
					alertUnit = null;
				} else {
					nx = alertUnit.tileRow;
					ny = alertUnit.tileCol;
				}
			} else if (alertRow != -1) {
				nx = alertRow;
				ny = alertCol;
			}
			if (nx != -1) {
				mapCursor.setTileRow(nx);
				mapCursor.setTileCol(ny);
				cursorDirty = true;
			} else {
				Unit idleWorker;
				// findIdleWorker resumes from idleWorkerIndex; if nothing is found after the last hit,
				// the search restarts once from 0 so the key cycles through all ready units.
				if ((idleWorker = findIdleWorker()) == null) {
					idleWorkerIndex = 0;
					idleWorker = findIdleWorker();
				}
				if (idleWorker != null) {
					mapCursor.setTile(idleWorker.tileRow, idleWorker.tileCol);
					cursorDirty = true;
				}
			}
		}
		// The item menu takes the keys while open; otherwise they move the cursor.
		if (menuOpen) {
			handleMenuInput();
		} else {
			handleCursorInput();
		}
		// xpShown catches up to xpProgress by at most 200 per frame.
		if (xpShown < xpProgress) {
			xpShown = Math.min(xpShown + 200, xpProgress);
		}
		// The detail box opens once detailDelay runs out.
		if (detailDelay > 0 && --detailDelay <= 0) {
			refreshDetail();
		}
		// Scrolls the message bar of the open menu when setMessage allowed it to scroll.
		if (menuOpen && messagePause != -1) {
			if (messagePause > 0) {
				messagePause--;
				// messagePause counts down 10 frames. At 0 messageScrollX falls to messageScrollMin one step at a
				// time; on reaching it, the next countdown resets messageScrollX to 2, which repeats
				// the fade.
				if (messagePause == 0 && messageScrollX == messageScrollMin) {
					messageScrollX = 2;
					messagePause = 10;
				}
			} else if (messagePause == 0) {
				if (messageScrollX > messageScrollMin) {
					messageScrollX--;
				} else {
					messagePause = 10;
				}
			}
		}
		// Units of kind 1 are not updated here.
		for (int i = 0; i < mapUnits.length; i++) {
			if (mapUnits[i] != null && mapUnits[i].kind != 1) {
				mapUnits[i].update();
			}
		}
		// Removals queued during the updates are applied before the additions queued in the same
		// pass are flushed.
		applyRemovals();
		flushPending();
		// The camera eases toward focusUnit unless the overview turned following off.
		if (followFocus) {
			centerView(false);
		}
		rebuildVisible(false);
		updateMessages();
		if (cursorDirty) {
			reselectCursor();
			cursorDirty = false;
		}
		// While paused is on, the counters, dialogs, planners and triggers below do not
		// advance.
		if (paused) {
			return;
		}
		// One frame counts as 50 ms of play time, so 20 unpaused frames make one second.
		playTimeMs += 50;
		if (resumeIconTimer > 0) {
			resumeIconTimer--;
		}
		// 40 frames after a result, resultTimer becomes -1 and transition 7 starts, which
		// handleCommand turns into the results screen.
		if (resultTimer > 0) {
			resultTimer--;
			if (resultTimer <= 0) {
				resultTimer = -1;
				DrawUtil.startTransition(false, 7);
			}
		}
		// While placing, the outline is checked again every 15 frames, so its blocked look follows
		// units moving onto or off the footprint.
		if (mapCursor.phase == 1 && outlineTimer > 0) {
			outlineTimer--;
			if (outlineTimer <= 0 && mapCursor.phase == 1) {
				setCursorOutline();
				outlineTimer = 15;
			}
		}
		// The alert marker is moved to follow the current alert.
		alertMarker.followAlert();
		// Every computer planner gets one tick per unpaused frame; the null entry for side 0 is
		// skipped.
		for (int i = 0; i < DrawUtil.playerCount; i++) {
			if (zonePlanners[i] != null) {
				zonePlanners[i].tick();
			}
		}
		// Objectives are checked last, after all of this frame's changes.
		updateObjectives();
	}

	/**
	 * Returns the next ready unit of team 0 at index idleWorkerIndex or later and advances idleWorkerIndex past
	 * it, or null when none remain.
	 */
	private Unit findIdleWorker() {
		if (guard3 != Checks.guardValues[3]) {
			return null;
		}
		Unit[] units = ownerTroops[0];
		for (int i = idleWorkerIndex; i < units.length; i++) {
			Unit unit;
			// A candidate is a troop of side 0 for which isType(0) and isReadyForOrder are both
			// true.
			if ((unit = units[i]) != null && unit.isType(0) && unit.isReadyForOrder()) {
				idleWorkerIndex = i + 1;
				return unit;
			}
		}
		return null;
	}

	/**
	 * Rebuilds visibleUnits from mapUnits each call. With troopsOnly, only kind-2 units on cells in
	 * sight are kept; otherwise animation 19 is always kept.
	 */
	public final void rebuildVisible(boolean troopsOnly) {
		if (guard4 != Checks.guardValues[4]) {
			return;
		}
		// A scratch array as long as mapUnits holds the visible ones before they are copied into
		// an exact-size array.
		Unit[] tmp = new Unit[mapUnits.length];
		int count = 0;
		for (int i = 0; i < mapUnits.length; i++) {
			Unit unit;
			if ((unit = mapUnits[i]) != null) {
				if (troopsOnly) {
					unit.visible = unit.kind == 2 && testFlag(508, 2, unit.tileRow, unit.tileCol, false);
				} else {
					// Units with animation 19 are always shown; otherwise a unit must be present,
					// and then a building must be explored while any other unit needs its cell in
					// sight.
					unit.visible = unit.animId == 19 || unit.isPresent(false) && (unit.kind == 3 ? unit.isExplored() : testFlag(508, 2, unit.tileRow, unit.tileCol, false));
				}
				if (unit.visible) {
					tmp[count++] = mapUnits[i];
				}
			}
		}
		visibleUnits = new Unit[count];
		if (count > 0) {
			System.arraycopy(tmp, 0, visibleUnits, 0, visibleUnits.length);
			// Sorted by depth so that drawMapCells can paint units back to front as it walks its
			// diagonals.
			sortByDepth(visibleUnits, 0, visibleUnits.length - 1);
		}
	}

	// Quicksort of the range low..high by draw depth
	private void sortByDepth(Unit[] arr, int low, int high) {
		if (guard6 != Checks.guardValues[6]) {
			return;
		}
		int left = low;
		int right = high + 1;
		// The first element is the pivot; the two scans swap elements that sit on the wrong side
		// of it.
		Unit pivot = arr[low];
		while (true) {
			while (++left < arr.length && arr[left].compareDepth(pivot) < 0) {
			}
			while (arr[--right].compareDepth(pivot) > 0) {
			}
			if (left < right) {
				Unit temp = arr[left];
				arr[left] = arr[right];
				arr[right] = temp;
			}
			// Once the scans cross, the pivot goes to position right and each side is sorted on
			// its own.
			if (left > right) {
				Unit temp = arr[low];
				arr[low] = arr[right];
				arr[right] = temp;
				if (low < right) {
					sortByDepth(arr, low, right);
				}
				if (left < high) {
					sortByDepth(arr, left, high);
				}
				return;
			}
		}
	}

	/**
	 * Runs one script command. It returns true when the command is finished so updateEvents can go
	 * on to the next, and false to keep it as currentEvent for processCurrentEvent.
	 */
	private boolean executeCommand(short[] cmd) {
		if (guard3 != Checks.guardValues[3]) {
			return false;
		}
		switch (cmd[0]) {
			// Command 0: entry 1 is a text id, entry 2 picks a banner (0) or a dialog, and entry 3
			// is the dialog title id or -1.
			case 0: {
				DrawUtil.hideBanner();
				// A banner is wrapped beside the banner frame and waits for key presses to page
				// through; bannerDelay holds off paging for 20 frames.
				if (cmd[2] == 0) {
					messageLines = DrawUtil.wrapText(DrawUtil.getText(cmd[1]), 240 - bannerFrame.width - 10, DrawUtil.smallFont);
					bannerLine = 0;
					bannerDelay = 20;
				} else {
					// With dialogs turned off, the event ends at once and the queue moves on.
					if (!DrawUtil.dialogsEnabled) {
						currentEvent = null;
						return true;
					}
					Choice choice = DrawUtil.createChoice(cmd[3] == -1 ? null : DrawUtil.getText(cmd[3]), DrawUtil.getText(cmd[1]), null, null);
					if (cmd[1] == 98) {
						rebuildVisible(false);
						choice.dialogKind = DrawUtil.HINT;
					} else {
						choice.dialogKind = DrawUtil.MESSAGE;
					}
					DrawUtil.showChoice(choice, true, false);
				}
				break;
			}
			// Command 1 places map section cmd[1].
			case 1:
				placeSection(cmd[1]);
				return true;
			// Command 2 adds an objective of type cmd[1] and announces it with template 137.
			case 2: {
				short[] objective = null;
				switch (cmd[1]) {
					case 0:
					case 1:
					case 3:
						// Objective layout: [type, state, args...]. Types 0, 1 and 3 take three
						// arguments and 2 and 4 take one. State starts at 0 and is set to 1 or 2
						// when the objective ends; any other type adds a null entry.
						objective = new short[]{cmd[1], 0, cmd[2], cmd[3], cmd[4]};
						break;
					case 2:
					case 4:
						objective = new short[]{cmd[1], 0, cmd[2]};
						break;
				}
				objectiveList.addElement(objective);
				showMessage(DrawUtil.formatText(137, new String[]{describeObjective(objective)}));
				return true;
			}
			case 3:
				// Marks the last objective as state 1 only before the stage-clear countdown has
				// started.
				if (resultTimer == 0) {
					// The objective completed is always the most recent one; the list must not be
					// empty.
					short[] objective = (short[]) objectiveList.elementAt(objectiveList.size() - 1);
					objective[1] = 1;
					showMessage(DrawUtil.formatText(138, new String[]{describeObjective(objective)}));
					return true;
				}
				// After a result has started, the event stays current for one frame and
				// processCurrentEvent then drops it.
				break;
			// Command 5 sets the unit at cell (cmd[1], cmd[2]) to caption text cmd[3], fills its
			// health to the maximum and restarts its animation.
			case 5: {
				Unit unit = findUnitAt(cmd[1], cmd[2]);
				unit.values[4] = cmd[3];
				unit.values[0] = unit.getMaxHealth();
				unit.setAnimation(unit.animId, 3);
				cursorDirty = true;
				return true;
			}
			// Command 4 is a wait; processCurrentEvent decides when it ends.
			case 4:
				return false;
			// Command 6 sets values[1] of the unit at cell (cmd[1], cmd[2]).
			case 6:
				findUnitAt(cmd[1], cmd[2]).values[1] = cmd[3];
				return true;
			// Command 7 gives every player cmd[1], cmd[2] and cmd[3] of the three resources.
			case 7:
				for (int i = 0; i < DrawUtil.playerCount; i++) {
					addResources(i, new short[]{cmd[1], cmd[2], cmd[3]});
				}
				return true;
			// Command 8 spawns cmd[5] troops of type cmd[1] for owner cmd[2], each at a free
			// walkable cell found by a spiral search from (cmd[3], cmd[4]).
			case 8: {
				short type = cmd[1];
				short owner = cmd[2];
				short tx = cmd[3];
				short ty = cmd[4];
				short count = cmd[5];
				for (int j = 0; j < count; j++) {
					int[] coord = findNextCell(tx, ty, 1, -1, 100, null);
					queueAdd(Unit.createTroop(type, owner, coord[0], coord[1]));
					addPopulation(owner, 1);
				}
				return true;
			}
			// Command 9 sets the locked value of side 1's planner.
			case 9:
				zonePlanners[1].locked = cmd[1];
				return true;
			// Command 10 shows text cmd[1] on a full screen, going through transition 6 unless the
			// display is already in mode 3; the event stays current until the screen closes.
			case 10: {
				screenTextClosed = false;
				if (DrawUtil.displayMode != 3) {
					DrawUtil.startTransition(false, 6);
					DrawUtil.transitionArgs = new int[]{cmd[1]};
				} else {
					showTextScreen(DrawUtil.getText(cmd[1]));
				}
				// A command with more than 2 entries gives screenTextMode and screenTextCommand itself; state 1
				// also starts a 70-frame countdown.
				if (cmd.length > 2) {
					screenTextMode = cmd[2];
					if (screenTextMode == 1) {
						screenTextTimer = 70;
					}
					screenTextCommand = cmd[3];
				} else {
					screenTextMode = 0;
					screenTextCommand = 5;
				}
				break;
			}
			// Command 11 sets victory and starts transition 9, which handleCommand turns into the
			// credits.
			case 11:
				victory = true;
				DrawUtil.startTransition(false, 9);
				break;
			// Command 12 sets the three upgrade levels of every player to cmd[1], cmd[2] and
			// cmd[3].
			case 12:
				for (int i = 0; i < DrawUtil.playerCount; i++) {
					for (int j = 0; j < 3; j++) {
						upgradeLevels[i][j] = (byte) cmd[j + 1];
					}
				}
				return true;
			// Command 13 opens screen 3 with argument 0.
			case 13:
				Display.openScreen(3, new int[]{0});
				return true;
		}
		return false;
	}

	/**
	 * Reopens screen 3 with this session's music track.
	 */
	public final void showBattle() {
		if (guard4 != Checks.guardValues[4]) {
			return;
		}
		Display.openScreen(3, new int[]{musicTrack});
	}

	private static void switchToMenu() {
		if (guard1 != Checks.guardValues[1]) {
			return;
		}
		Display.switchScreen(1);
	}

	/**
	 * Shows every objective with a done, failed or pending mark, using symbol characters when the
	 * symbol font is on.
	 */
	public final void showObjectives() {
		if (guard6 != Checks.guardValues[6]) {
			return;
		}
		String doneMark = Display.useSymbolFont ? "{" : "V";
		String pendingMark = Display.useSymbolFont ? "[" : "-";
		String failedMark = Display.useSymbolFont ? "}" : "X";
		StringBuffer sb = new StringBuffer();
		if (objectiveList.size() == 0) {
			sb.append("");
		} else {
			for (int i = 0; i < objectiveList.size(); i++) {
				short[] objective = (short[]) objectiveList.elementAt(i);
				String mark = objective[1] == 1 ? doneMark + " " : objective[1] == 2 ? failedMark + " " : pendingMark + " ";
				sb.append(mark + describeObjective(objective) + "\n");
			}
		}
		Choice choice = DrawUtil.createChoice(DrawUtil.getText(30), sb.toString(), DrawUtil.defaultIcon, null);
		// The rank of 20 is given to the objectives dialog before it is pushed.
		choice.rank = 20;
		DrawUtil.pushChoice(choice);
	}

    private void updateObjectives() {
        if (guard3 != Checks.guardValues[3]) {
            return;
        }
        Enumeration enumeration = objectiveList.elements();
        while (enumeration.hasMoreElements()) {
            short[] objective = (short[]) enumeration.nextElement();
            boolean reached = objective[1] == 1;
            if (!reached) {
                // Kind 0 compares a building type count, 1 a troop type count, 3 the player's stock
                // of one resource, each against the target at index 4; kind 2 waits for every
                // hostile side to be gone. Any other kind, including 4, is never set done here.
                switch (objective[0]) {
                    case 0:
                        if (buildingsByType[objective[3]] >= objective[4]) {
                            reached = true;
                        }
                        break;
                    case 1:
                        if (troopsByType[objective[3]] >= objective[4]) {
                            reached = true;
                        }
                        break;
                    case 2:
                        if (enemiesDefeated()) {
                            reached = true;
                        }
                        break;
                    case 3:
                        // Row 0 of resourceStock belongs to side 0, the player, so only the player's
                        // stock can meet this goal.
                        if (resourceStock[0][objective[3]] >= objective[4]) {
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
     * True when every side whose team slot differs from side 0's has no troops and no buildings;
     * allies and side 0 itself are ignored.
     */
    private boolean enemiesDefeated() {
        if (guard1 != Checks.guardValues[1]) {
            return false;
        }
        for (int side = 0; side < DrawUtil.playerCount; side++) {
            if (DrawUtil.teamSlots[side] != DrawUtil.teamSlots[0] && (troopCounts[side] > 0 || buildingCounts[side] > 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every objective has state 1, and also when the list is empty; a failed objective
     * keeps it false.
     */
    private boolean allObjectivesDone() {
        if (guard7 != Checks.guardValues[7]) {
            return false;
        }
        Enumeration enumeration = objectiveList.elements();
        while (enumeration.hasMoreElements()) {
            short[] objective = (short[]) enumeration.nextElement();
            if (objective[1] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an objective's text from its text id: kinds 0, 1 and 3 fill in the target count and a
     * building, troop or resource name, while kinds 2 and 4 use the text as it is.
     */
    private String describeObjective(short[] objective) {
        if (guard6 != Checks.guardValues[6]) {
            return null;
        }
        short textId = objective[2];
        switch (objective[0]) {
            case 0:
                return DrawUtil.formatText(textId, new String[]{"" + objective[4], getBuildingName(0, objective[3])});
            case 1:
                return DrawUtil.formatText(textId, new String[]{"" + objective[4], getTroopName(0, objective[3])});
            case 2:
            case 4:
                return DrawUtil.getText(textId);
            case 3:
                return DrawUtil.formatText(textId, new String[]{"" + objective[4], getResourceName(objective[3])});
            default:
                return null;
        }
    }

    /**
     * Moves the overview scroll point with the held direction keys, clamps it to the map in grid
     * coordinates, then places the image so the scroll point stays centred where the image allows.
     */
    private void updateScroll() {
        if (guard3 != Checks.guardValues[3]) {
            return;
        }
        if (DrawUtil.isKeyHeld(1)) {
            overviewY -= DrawUtil.scrollSpeed(2, 3);
        } else if (DrawUtil.isKeyHeld(2)) {
            overviewY += DrawUtil.scrollSpeed(2, 3);
        }
        if (DrawUtil.isKeyHeld(4)) {
            overviewX -= DrawUtil.scrollSpeed(2, 3);
        } else if (DrawUtil.isKeyHeld(8)) {
            overviewX += DrawUtil.scrollSpeed(2, 3);
        }
        // The scroll point is turned back into grid pixels so the map bounds can be checked there;
        // only a clamped point is converted forward again.
        int[] cell = screenToGrid(overviewX - mapRows * (overviewCellWidth / 2), overviewY, overviewCellWidth, overviewCellHeight);
        boolean clamped = false;
        if (cell[0] > maxGridX) {
            cell[0] = maxGridX;
            clamped = true;
        } else if (cell[0] < 0) {
            cell[0] = 0;
            clamped = true;
        }
        if (cell[1] > maxGridY) {
            cell[1] = maxGridY;
            clamped = true;
        } else if (cell[1] < 0) {
            cell[1] = 0;
            clamped = true;
        }
        if (clamped) {
            int[] pixel = gridToScreen(cell[0], cell[1], overviewCellWidth, overviewCellHeight);
            overviewX = pixel[0] + mapRows * (overviewCellWidth / 2);
            overviewY = pixel[1];
        }
        // An image narrower than the screen is centred. Otherwise, for example with width 400 and
        // overviewX 300, the left edge would be -180 and is held at 240 - 400 = -160 so the image
        // still fills the screen.
        if (overviewImage.getWidth() < 240) {
            overviewLeft = (240 - overviewImage.getWidth()) / 2;
        } else {
            overviewLeft = Math.max(Math.min(0, -overviewX + 120), 240 - overviewImage.getWidth());
        }
        if (overviewImage.getHeight() < viewHeight) {
            overviewTop = hudHeight + (viewHeight - overviewImage.getHeight()) / 2;
            return;
        }
        // Vertically the image may not move below the HUD or end above the screen bottom.
        overviewTop = Math.min(hudHeight, Math.max(320 - overviewImage.getHeight(), hudHeight + viewHeight / 2 - overviewY));
    }

    /**
     * Runs the script. With an event current it is advanced; otherwise queued events are run one
     * after another. An empty queue with no messages and no result yet means the stage is won.
     * Returns true while an event other than a type 4 wait is current.
     */
    private boolean updateEvents() {
        if (guard4 != Checks.guardValues[4]) {
            return false;
        }
        if (currentEvent != null) {
            processCurrentEvent();
        } else if (eventQueue.size() > 0) {
            // Events keep running while each finishes at once, the queue is not empty and the
            // finished event is not a text event.
            do {
                currentEvent = (short[]) eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
            } while (executeCommand(currentEvent) && eventQueue.size() > 0 && !isTextEvent());
        } else if (messageQueue.size() == 0 && resultTimer == 0) {
            // The script ran out with nothing left to show, so the stage counts as won and the 40
            // frame result countdown starts.
            victory = true;
            resultTimer = 40;
        }
        // Type 4 waits let the game go on; any other current event blocks updateFrame's input and
        // simulation.
        if (currentEvent != null && currentEvent[0] != 4) {
            return true;
        }
        return false;
    }

    private void processCurrentEvent() {
        if (guard5 != Checks.guardValues[5]) {
            return;
        }
        // Case 0 pages a banner, case 4 waits for a condition and case 10 waits for the text
        // screen to close; any other type is dropped at once.
        switch (currentEvent[0]) {
            case 0:
                // After the banner delay, key 16 or 64 moves on by one page of bannerRows lines,
                // and the event ends when the page passes the last line.
                if (currentEvent[2] == 0 && bannerDelay == 0 && (DrawUtil.isKeyPressed(16) || DrawUtil.isKeyPressed(64))) {
                    bannerLine += bannerRows;
                    if (bannerLine >= messageLines.length) {
                        currentEvent = null;
                        messageLines = null;
                        return;
                    }
                }
                return;
            // Waits are frozen while paused. Subtype 0 waits for every objective, 1 for every
            // hostile side to be gone, and 2 for a countdown in entry 2.
            case 4:
                if (!paused) {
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
                        // Example: entry 2 of 3 takes four unpaused frames, counting 3, 2, 1 and
                        // 0, before the wait ends.
                        if (currentEvent[2] <= 0) {
                            break;
                        }
                        currentEvent[2]--;
                        return;
                    }
                }
                return;
            // Ends once updateTextScreen has set screenTextClosed.
            case 10:
                if (screenTextClosed) {
                    break;
                }
                return;
            default:
                break;
        }
        // Reached by a break in the switch above or by any other event type; the event is over.
        currentEvent = null;
    }

    /**
     * True while the current event is a banner or dialog (0) or a text screen (10); drawMapCells
     * also hides the cursor then.
     */
    private boolean isTextEvent() {
        if (guard0 != Checks.guardValues[0]) {
            return false;
        }
        if (currentEvent != null && (currentEvent[0] == 0 || currentEvent[0] == 10)) {
            return true;
        }
        return false;
    }

    /**
     * Both blinkTimer and blinkPeriod get the period, so each cursor flip reloads the timer with
     * it; blinkCount gets the flip count.
     */
    public final void startBlink(int period, int flipCount) {
        if (guard2 != Checks.guardValues[2]) {
            return;
        }
        blinkTimer = period;
        blinkPeriod = period;
        this.blinkCount = flipCount;
    }

    /**
     * Select, confirm and cancel take priority; only when none was pressed do the direction keys
     * move the mapCursor.
     */
    private void handleCursorInput() {
        if (guard1 != Checks.guardValues[1]) {
            return;
        }
        if (DrawUtil.isKeyPressed(16)) {
            handleSelect(16, mapCursor.tileRow, mapCursor.tileCol);
            return;
        }
        if (DrawUtil.isKeyPressed(64)) {
            handleSelect(64, mapCursor.tileRow, mapCursor.tileCol);
            return;
        }
        if (DrawUtil.isKeyPressed(128)) {
            handleCancel();
            return;
        }
        // The old cell is kept so the cursor is only re-evaluated when it actually moved.
        int oldX = mapCursor.tileRow;
        int oldY = mapCursor.tileCol;
        // Pairs of (key, direction) entries; the direction picks a (y, x) offset pair in
        // directionSteps, shifted by 48 and then by 8 bits into the mapCursor's fixed point units. Two
        // layouts give two key maps.
        int[] keyMap = DrawUtil.altLayout ? altKeyDirections : keyDirections;
        for (int i = 0; i < keyMap.length; i += 2) {
            if (DrawUtil.isKeyRepeated(keyMap[i])) {
                mapCursor.shiftX(directionSteps[2 * keyMap[i + 1] + 1] * 48 << 8);
                mapCursor.shiftY(directionSteps[2 * keyMap[i + 1]] * 48 << 8);
            }
        }
        // The mapCursor is clamped to the grid of mapRows by mapCols cells before any
        // selection update.
        int newX = Math.min(Math.max(0, mapCursor.tileRow), mapRows - 1);
        int newY = Math.min(Math.max(0, mapCursor.tileCol), mapCols - 1);
        mapCursor.setTileRow(newX);
        mapCursor.setTileCol(newY);
        if (newX != oldX || newY != oldY) {
            moveCursorTo(oldX, oldY, newX, newY);
        }
    }

    /**
     * In placing phase (1) select checks the footprint, then cost, before paying and placing; in
     * target phase (2) it sets the chosen unit's destination; otherwise it picks the owned unit or
     * building under the mapCursor, or orders the current group there.
     */
    private void handleSelect(int key, int cellX, int cellY) {
        if (guard3 != Checks.guardValues[3]) {
            return;
        }
        // Key 64 outside the placing and target phases opens menu 0 with no building; in those
        // phases it does nothing.
        if (key == 64) {
            if (mapCursor.phase != 1 && mapCursor.phase != 2) {
                buildItemMenu(null, 0, true);
                return;
            }
        } else if (key == 16) {
            if (mapCursor.phase == 1) { // placing a new building
                // Building type N uses cost row N-1.
                short[] cost = itemCosts[placingType - 1];
                // The footprint must fit before the cost is checked, so a blocked spot reports
                // text 140 rather than the cost message.
                boolean valid = canPlaceBuilding(0, placingType, cellX, cellY);
                if (valid) {
                    if (hasResources(0, cost)) {
                        spendResources(0, cost);
                        Unit unit = Unit.createBuilding(placingType, 0);
                        addUnit(unit, true);
                        unit.placeBuilding(cellX, cellY);
                        // After a successful placement the cursor returns to phase 0 and stops
                        // blinking.
                        placingType = -1;
                        mapCursor.phase = 0;
                        startBlink(0, 0);
                        cursorVisible = true;
                    } else {
                        showMessage(DrawUtil.getText(133));
                    }
                    // An unaffordable placement keeps phase 1, so the player can cancel or try
                    // again.
                    cursorDirty = true;
                    return;
                }
                setCursorOutline();
                showMessage(DrawUtil.getText(140));
                return;
            }
            if (mapCursor.phase == 2) { // choosing a move target
                // The target is stored in the building's state[7] and state[8] only when the cell
                // is walkable; otherwise the press is ignored and phase 2 continues.
                if (isWalkableCell(mapCursor.tileRow, mapCursor.tileCol)) {
                    menuBuilding.state[7] = (byte) mapCursor.tileRow;
                    menuBuilding.state[8] = (byte) mapCursor.tileCol;
                    mapCursor.setTile(menuBuilding.tileRow, menuBuilding.tileCol);
                    mapCursor.phase = 0;
                    setCursorOutline();
                    detailOpen = false;
                    detailDelay = 15;
                    menuOpen = true;
                    return;
                }
            } else {
                // With a group selected, the search prefers a unit not owned by side 0, so the
                // owner check fails and the group is sent to the cell instead.
                boolean groupSelected = hasSelection(0);
                Unit unit;
                if ((unit = findUnitMatch(cellX, cellY, groupSelected ? 2 : 1, 0, -1)) != null && unit.isOwnedBy(0)) {
                    if (unit.kind == 2) {
                        // Selecting an already selected troop runs checkUnit, which may narrow the
                        // selection to that troop alone.
                        if (isSelected(unit)) {
                            checkUnit(unit);
                            return;
                        }
                        selectUnit(unit);
                        return;
                    }
                    // A building past phase 0 opens its menu, taking the menu index from state[4];
                    // a building still in phase 0 does nothing.
                    if (unit.phase != 0) {
                        buildItemMenu(unit, unit.state[4], true);
                        return;
                    }
                } else if (groupSelected) {
                    // An empty cell, or one holding another side's unit, becomes a move order for
                    // the whole group.
                    moveUnitsTo(selectedGroups[0], cellX, cellY, true);
                }
            }
        }
    }

    /**
     * Cancel backs out one level: leaves placing phase, then target phase, and only then undoes
     * pending moves for side 0.
     */
    private void handleCancel() {
        if (guard0 != Checks.guardValues[0]) {
            return;
        }
        if (mapCursor.phase == 1) {
            mapCursor.phase = 0;
            cursorVisible = true;
            startBlink(0, 0);
            clearPlacement();
            cursorDirty = true;
            return;
        }
        if (mapCursor.phase == 2) {
            mapCursor.setTile(menuBuilding.tileRow, menuBuilding.tileCol);
            mapCursor.phase = 0;
            setCursorOutline();
            menuOpen = true;
            detailOpen = false;
            detailDelay = 15;
            return;
        }
        if (hasSelection(0)) {
            deselectAll(0);
            cursorDirty = true;
        }
    }

    // Drops the building whose place was being chosen.
    private void clearPlacement() {
        if (guard0 != Checks.guardValues[0]) {
            return;
        }
        placingType = -1;
    }

    /**
     * Calls moveCursorTo with the same cell as start and end, which skips the jump logic but
     * rebuilds the status line and the outline.
     */
    private void reselectCursor() {
        if (guard6 != Checks.guardValues[6]) {
            return;
        }
        moveCursorTo(mapCursor.tileRow, mapCursor.tileCol, mapCursor.tileRow, mapCursor.tileCol);
    }

    /**
     * In normal phase a mapCursor leaving a multi-cell unit jumps past all of its cells, and one
     * entering such a unit snaps to the unit's origin cell. In placing phase the mapCursor is
     * pulled back one cell when a larger footprint would run off the right or bottom edge.
     */
    private void moveCursorTo(int fromX, int fromY, int toX, int toY) {
        if (guard4 != Checks.guardValues[4]) {
            return;
        }
        // The status line is cleared first, and shown again below only in phase 0.
        clearCellInfo();
        if (mapCursor.phase == 0) {
            if (fromX != toX || fromY != toY) {
                // Leaving a cell of an explored, blocked unit: the step direction is taken from
                // the first axis that changed.
                if (testFlag(2, 1, fromX, fromY, false) && isBlockedCell(fromX, fromY, true)) {
                    int deltaX = 0;
                    int deltaY = 0;
                    if (fromX < toX) {
                        deltaX = 1;
                    } else if (fromX > toX) {
                        deltaX = -1;
                    } else if (fromY < toY) {
                        deltaY = 1;
                    } else {
                        deltaY = -1;
                    }
                    // step past the cells covered by the same unit, stopping at the map edge
                    for (; isBlockedCell(toX, toY, true) && inBounds(toX + deltaX, toY + deltaY); toX += deltaX, toY += deltaY) {}
                    mapCursor.setTileRow(toX);
                    mapCursor.setTileCol(toY);
                } else if (testFlag(2, 1, toX, toY, false) && isBlockedCell(toX, toY, true)) {
                    // Entering a multi-cell unit snaps to its origin cell, so every cell of a
                    // building selects the same spot.
                    Unit unit = findUnitAt(toX, toY);
                    mapCursor.setTileRow(unit.tileRow);
                    mapCursor.setTileCol(unit.tileCol);
                }
            }
            showCellInfo();
        } else {
            byte[] bounds;
            // Only footprints of more than one cell can run off the map, so single-cell ones skip
            // the edge check.
            if (mapCursor.phase == 1 && (bounds = getFootprint(0, placingType)).length > 3) {
                // keep the placed footprint inside the map
                for (int i = 0; i < bounds.length; i += 3) {
                    int newX = toX + bounds[i];
                    int newY = toY + bounds[i + 1];
                    if (!inBounds(newX, newY)) {
                        // Pulls back by one cell on each axis where a footprint cell passed the
                        // last row or column; the loop stops at the first cell out of bounds.
                        if (newX > mapRows - 1) {
                            mapCursor.setTileRow(toX - 1);
                        }
                        if (newY > mapCols - 1) {
                            mapCursor.setTileCol(toY - 1);
                        }
                        break;
                    }
                }
            }
        }
        // The outline is rebuilt on every move, including for the cell the cursor was pulled back
        // to.
        setCursorOutline();
    }

    /**
     * Drops the status text, icon and unit; nothing happens when no text is shown.
     */
    public final void clearCellInfo() {
        if (guard0 != Checks.guardValues[0]) {
            return;
        }
        if (statusText != null) {
            statusText = null;
            statusIcon = null;
            statusUnit = null;
        }
    }

    /**
     * Fills the status line for the cell under the mapCursor. Troops on cells not in sight (layer
     * 508 count 0), and buildings not yet explored, show nothing.
     */
    private void showCellInfo() {
        if (guard4 != Checks.guardValues[4]) {
            return;
        }
        // Called again inside so a direct call also starts from an empty status line.
        clearCellInfo();
        // Sight is taken from the count in bits 2 to 8, which counts as set for every cell when
        // revealAll is on.
        boolean inSight = testFlag(508, 2, mapCursor.tileRow, mapCursor.tileCol, false);
        Unit unit;
        if ((unit = findUnitAt(mapCursor.tileRow, mapCursor.tileCol)) != null) {
            if (unit.kind == 3 && !unit.isExplored() || unit.kind == 2 && !inSight) {
                return;
            }
            statusUnit = unit;
            // A troop shows its caption text from values[4] if it has one, otherwise its type's
            // name; any other troop leaves the line empty.
            if (unit.kind == 2 && (unit.hasCaption() || unit.hasTypeLabel())) {
                if (unit.hasCaption()) {
                    statusText = DrawUtil.getText(unit.values[4]);
                    return;
                }
                statusText = getTroopName(unit.getOwner(), unit.state[12]);
                return;
            }
            if (unit.kind == 3) {
                statusText = getBuildingName(unit.state[0], unit.state[4]);
                return;
            }
        } else if (isResourceCell(mapCursor.tileRow, mapCursor.tileCol)) {
            if (!inSight) {
                return;
            }
            // A resource cell shows the amount left, from bits 17 to 28.
            statusText = "" + cellValue(536739840, 17, mapCursor.tileRow, mapCursor.tileCol);
            int tileIndex;
            // The tiles isStoneTile accepts show HUD frame 1, tiles 0 and 1 and their depleted
            // forms 76 and 77 show frame 2, and the tiles isGoldTile accepts show frame 3.
            if ((tileIndex = getTileIndex(mapCursor.tileRow, mapCursor.tileCol)) == 5 || tileIndex == 78 || tileIndex == 79) {
                statusIcon = hudFrames[1];
                return;
            }
            if (tileIndex == 0 || tileIndex == 76 || tileIndex == 1 || tileIndex == 77) {
                statusIcon = hudFrames[2];
                return;
            }
            if (tileIndex == 6 || tileIndex == 74 || tileIndex == 75) {
                statusIcon = hudFrames[3];
            }
        }
    }

    /**
     * Rebuilds mapCursor.slots[0] as (row, col, piece) triples. Pieces 0 to 7 go around a ring,
     * and 8 is added to each when a placement is blocked, which is why outlineSprites has 16
     * frames.
     */
    public final void setCursorOutline() {
        if (guard5 != Checks.guardValues[5]) {
            return;
        }
        int curX = mapCursor.tileRow;
        int curY = mapCursor.tileCol;
        int outlineFlag = 0;
        // Outlines follow a building when placing, or when the cursor sits on an explored, blocked
        // unit cell.
        if (mapCursor.phase == 1 || testFlag(2, 1, curX, curY, false) && isBlockedCell(curX, curY, true)) {
            boolean blocked = false;
            int buildingType;
            int newX;
            int newY;
            if (mapCursor.phase == 1) {
                buildingType = placingType;
                newX = curX;
                newY = curY;
                blocked = !canPlaceBuilding(0, buildingType, newX, newY);
            } else {
                // On an existing building the outline uses its type and origin cell, so it fits
                // the building from any of its cells.
                Unit unit = findUnitAt(curX, curY);
                buildingType = unit.state[4];
                newX = unit.tileRow;
                newY = unit.tileCol;
            }
            // Only a failed placement check gets the blocked set of pieces.
            outlineFlag = blocked ? 8 : 0;
            byte[] bounds;
            if ((bounds = getFootprint(0, buildingType)).length > 3) {
                // outline around a 2x2 footprint
                int cornerX = newX;
                int cornerY = newY;
                mapCursor.slots[0] = new int[]{cornerX - 1, cornerY - 1, 7 + outlineFlag, cornerX + 2, cornerY + 2, 3 + outlineFlag,
                        cornerX, cornerY - 1, 6 + outlineFlag, cornerX + 1, cornerY - 1, 6 + outlineFlag,
                        cornerX + 2, cornerY - 1, 5 + outlineFlag, cornerX + 2, cornerY, 4 + outlineFlag,
                        cornerX + 2, cornerY + 1, 4 + outlineFlag, cornerX + 1, cornerY + 2, 2 + outlineFlag,
                        cornerX, cornerY + 2, 2 + outlineFlag, cornerX - 1, cornerY + 2, 1 + outlineFlag,
                        cornerX - 1, cornerY, 0 + outlineFlag, cornerX - 1, cornerY + 1, 0 + outlineFlag};
                return;
            }
        }
        // The default ring of eight pieces surrounds the cursor's own cell.
        mapCursor.slots[0] = new int[]{curX - 1, curY - 1, 7 + outlineFlag, curX, curY - 1, 6 + outlineFlag,
                curX + 1, curY - 1, 5 + outlineFlag, curX + 1, curY, 4 + outlineFlag,
                curX + 1, curY + 1, 3 + outlineFlag, curX, curY + 1, 2 + outlineFlag,
                curX - 1, curY + 1, 1 + outlineFlag, curX - 1, curY, 0 + outlineFlag};
    }

    /**
     * A placement fits only if every footprint cell is on the map, not on terrain 25, 26, 30, 31
     * or 32, not on layer 1 bit 0, and not on any troop or troop target; side 0 also needs cells
     * with layer 2 bit 1 and must be at least 8 cells from any other active side's base. The one
     * cell ring around the footprint must be on the map and passable too.
     */
    private boolean canPlaceBuilding(int owner, int buildingType, int x, int y) {
        if (guard0 != Checks.guardValues[0]) {
            return false;
        }
        int maxX = -1;
        int maxY = -1;
        byte[] bounds = getFootprint(owner, buildingType);
        // Each footprint triple is (row offset, column offset, sprite); only the offsets matter
        // here.
        for (int i = 0; i < bounds.length; i += 3) {
            int newX = x + bounds[i];
            int newY = y + bounds[i + 1];
            if (!inBounds(newX, newY)) {
                return false;
            }
            int tileIndex;
            // Tile ids 25, 26 and 30 to 32 refuse a building outright.
            if ((tileIndex = getTileIndex(newX, newY)) == 25 || tileIndex == 26 || tileIndex == 30 || tileIndex == 31 || tileIndex == 32) {
                return false;
            }
            if (hasFlag(1, 0, newX, newY)) {
                return false;
            }
            if (owner == 0) {
                if (!hasFlag(2, 1, newX, newY)) {
                    return false;
                }
                // keep clear of other sides' bases
                for (int side = 0; side < DrawUtil.playerCount; side++) {
                    // The distance check uses the placement origin (x, y), not each footprint
                    // cell, and isWithinRange with range 7 also lets exact diagonal corners
                    // through.
                    if (side != 0 && zonePlanners[side].active && isWithinRange(x, y, zonePlanners[side].homeX, zonePlanners[side].homeY, 7)) {
                        return false;
                    }
                }
            }
            for (int side = 0; side < DrawUtil.playerCount; side++) {
                Unit[] troops = ownerTroops[side];
                for (int k = 0; k < troops.length; k++) {
                    Unit troop;
                    // A cell is refused when a troop stands on it or when a troop's state[4] and
                    // state[5] name it.
                    if ((troop = troops[k]) != null && (troop.tileRow == newX && troop.tileCol == newY || troop.state[4] == newX && troop.state[5] == newY)) {
                        return false;
                    }
                }
            }
            // Tracks the largest row and column used, which bound the ring check below.
            if (newX > maxX) {
                maxX = newX;
            }
            if (newY > maxY) {
                maxY = newY;
            }
        }
        // The ring runs from x - 1 and y - 1, so footprint offsets are taken to be zero or more.
        for (int i = x - 1; i <= maxX + 1; i++) {
            for (int j = y - 1; j <= maxY + 1; j++) {
                if (!inBounds(i, j)) {
                    return false;
                }
                if (!isWalkableCell(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends every member of a non-empty group to one cell. All of them share the leader's main
     * direction and the slowest member's speed, so the group moves at one pace.
     */
    public static void moveUnitsTo(Vector group, int targetX, int targetY, boolean playerOrder) {
        if (guard3 != Checks.guardValues[3]) {
            return;
        }
        Unit leader = (Unit) group.elementAt(0);
        int size = group.size();
        // The direction runs from the leader's cell toward the target along the axis with the
        // larger distance.
        int direction = primaryDirection(leader.tileRow, leader.tileCol, targetX, targetY);
        int minSpeed = Integer.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            int speed;
            if ((speed = ((Unit) group.elementAt(i)).getSpeed()) < minSpeed) {
                minSpeed = speed;
            }
        }
        // Speed and direction are stored in each member before moveTo is called.
        for (int i = 0; i < size; i++) {
            Unit member = (Unit) group.elementAt(i);
            member.state[13] = (byte) direction;
            member.values[2] = minSpeed;
            member.moveTo(targetX, targetY, playerOrder);
        }
    }

    /**
     * Reveals (show true) or hides the cells within the given range of a centre. Revealing a
     * building marks and reveals its whole footprint, and any change under the mapCursor requests a
     * redraw.
     */
    public final void updateSight(int centerX, int centerY, int radius, boolean show) {
        if (guard6 != Checks.guardValues[6]) {
            return;
        }
        // Scans the square around the centre, skipping cells off the map.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                int newX = centerX + dx;
                int newY = centerY + dy;
                if (inBounds(newX, newY)) {
                    boolean explored = testFlag(2, 1, newX, newY, false);
                    // isWithinRange against the origin drops the exact diagonal corners when the
                    // radius is over 1, rounding off the square.
                    if (isWithinRange(0, 0, dx, dy, radius)) {
                        if (show) {
                            // Sight is a count in bits 2 to 8, so overlapping units each add one
                            // and a cell goes dark only when every viewer has hidden it again.
                            addCellBitsTo(508, 2, newX, newY, 1, false);
                            if (isBlockedCell(newX, newY, false)) {
                                Unit unit;
                                // A blocked cell looks for a building that covers it, preferring
                                // one not owned by side 0, and reveals every cell of its
                                // footprint.
                                if ((unit = findUnitMatch(newX, newY, 2, 0, 3)) != null) {
                                    int buildingX = unit.tileRow;
                                    int buildingY = unit.tileCol;
                                    byte[] bounds = getFootprint(0, unit.state[4]);
                                    for (int i = 0; i < bounds.length; i += 3) {
                                        int cellX = buildingX + bounds[i];
                                        int cellY = buildingY + bounds[i + 1];
                                        setCellFlags(2, 1, cellX, cellY, 1, false);
                                        syncTileState(cellX, cellY);
                                        if (mapCursor.coversTile(cellX, cellY)) {
                                            cursorDirty = true;
                                        }
                                    }
                                }
                            } else {
                                // Open cells get bit 1 the first time they are seen, and their
                                // remembered tile and blocked flag are refreshed each time.
                                if (!explored) {
                                    setCellFlags(2, 1, newX, newY, 1, false);
                                }
                                syncTileState(newX, newY);
                            }
                        } else {
                            // Hiding only lowers the count; remembered tiles keep their last seen
                            // state.
                            addCellBitsTo(508, 2, newX, newY, -1, false);
                            if (mapCursor.coversTile(newX, newY)) {
                                cursorDirty = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a step between two cells to a direction 0 to 7. Examples: (1, 0) gives 4, (0, 1) gives
     * 2, (-1, -1) gives 7 and (1, 1) gives 3; no movement at all gives 0.
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        int viewDir = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (guard7 != Checks.guardValues[7])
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

    /**
     * Direction along the axis with the larger distance, ties going to the first axis. Example:
     * from (0, 0) to (3, 5) the second axis wins, giving direction 2.
     */
    public static int primaryDirection(int x1, int y1, int x2, int y2) {
        if (guard1 != Checks.guardValues[1])
            return 0;
        return (Math.abs(x2 - x1) < Math.abs(y2 - y1))
                ? directionBetween(x1, y1, x1, y2) : directionBetween(x1, y1, x2, y1);
    }

    /**
     * Changes a live tile; cells off the map are ignored.
     */
    public final void setTileValue(int x, int y, int tile) {
        if (guard1 != Checks.guardValues[1])
            return;
        if (!inBounds(x, y))
            return;
        this.tileData[x * this.mapCols + y] = (byte) tile;
        // The remembered seenTiles copy only follows tileData on cells whose 508 field is nonzero.
        if (testFlag(508, 2, x, y, false))
            this.seenTiles[x * this.mapCols + y] = (byte) tile;
    }

    // Walks an outward square spiral from the start cell until a cell matches the given mode.
    public final int[] findNextCell(int startX, int startY, int mode, int startDir, int maxSteps, int[] param) {
        if (guard1 != Checks.guardValues[1])
            return null;

        // With no start direction, one of the four orthogonal directions in orthogonalDirs is
        // picked at random, and the turn sense is random too, so repeated searches spread out
        // evenly.
        int dir = (startDir == -1) ? this.orthogonalDirs[DrawUtil.random(4)] : startDir;
        // The turn sense is random too, so repeated searches from one cell spread out in different
        // directions.
        boolean increaseDir = (DrawUtil.random(2) == 0);
        boolean found = false;
        // Legs grow 1, 1, 2, 2, 3, 3 and so on: the leg length goes up after every second turn,
        // which traces a square spiral.
        int legLength = 1;
        int stepsLeft = 1;
        int turnCount = 0;
        int cellX = startX, cellY = startY;
        int stepCount = 0;
        while (true) {
            // The first cell tested is one step from the start, so the start cell itself never
            // matches.
            cellX += directionSteps[2 * dir];
            cellY += directionSteps[2 * dir + 1];
            if (--stepsLeft <= 0) {
                if (++turnCount == 2) {
                    turnCount = 0;
                    legLength++;
                }
                stepsLeft = legLength;
                // Each turn is two direction steps, a quarter turn in the eight-direction
                // numbering.
                if (increaseDir) {
                    dir = (dir + 2) % 8;
                } else {
                    dir -= 2;
                    if (dir < 0) {
                        dir += 8;
                    }
                }
            }

            // Mode 0 wants a walkable cell, mode 1 a walkable cell without bit 0, mode 2 a
            // resource cell with an open neighbour, and mode 3 a valid building spot.
            if (mode == 0) {
                found = (inBounds(cellX, cellY) && isWalkableCell(cellX, cellY));
            }
            else if (mode == 1) {
                found = (inBounds(cellX, cellY) && !testFlag(1, 0, cellX, cellY, false) && isWalkableCell(cellX, cellY));
            }
            else if (mode == 2) {
                // In mode 2, param[0] of -1 accepts any special tile; any other value must equal
                // the tileResources position of the cell's tile.
                found = (inBounds(cellX, cellY) && !isDeadEnd(cellX, cellY, 1) && ((param[0] == -1) ?
                        isResourceAt(cellX, cellY) : (DrawUtil.lookup(tileResources, getTileIndex(cellX, cellY))
                        == param[0])));
            }
            else if (mode == 3) {
                // Mode 3 ignores map bounds here and leaves them to canPlaceBuilding, with param
                // holding the owner and the building type.
                found = canPlaceBuilding(param[0], param[1], cellX, cellY);
            }
            // After maxSteps cells the search gives up and returns null, so callers need to handle
            // null.
            stepCount = stepCount + 1;
            if (stepCount >= maxSteps)
                return null;
            if (found)
                return new int[]{cellX, cellY};
        }
    }

    /**
     * Picks the qualifying cell nearest the attacker by row plus column distance, with ties
     * keeping the first one found. Returns (-1, -1) when no cell qualifies.
     */
    public final int[] findAttackCell(Unit attacker, Unit target, boolean withRing) {
        if (guard2 != Checks.guardValues[2])
            return null;
        int minDis = 2147483647;
        int bestX = -1;
        int bestY = -1;
        // With withRing set, the scan covers the target's footprint grown by one cell on each side,
        // from (tileRow, tileCol) to (state[5], state[6]).
        for (int x = target.tileRow - (withRing ? 1 : 0); x <= target.state[5] + (withRing ? 1 : 0); x++) {
            for (int y = target.tileCol - (withRing ? 1 : 0); y <= target.state[6] + (withRing ? 1 : 0); y++) {
                // Ring cells must be unblocked and either walkable and free of bit 0, or the
                // attacker's own cell in state[14]/state[15]; without withRing, every footprint cell
                // counts.
                if ((!withRing || !testFlag(512, 9, x, y, true)) && (!withRing ||
                        (x == attacker.state[14] && y == attacker.state[15]) || (isWalkableCell(x, y) &&
                        !hasFlag(1, 0, x, y)))) {

                    // Distance is rows plus columns, so a diagonal neighbour counts as 2.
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

    /**
     * Live tile at the cell, never the remembered copy.
     */
    public final int getTileIndex(int x, int y) {
        if (guard6 != Checks.guardValues[6])
            return 0;
        return tileAt(x, y, false);
    }

    private int tileAt(int x, int y, boolean useSeen) {
        if (guard3 != Checks.guardValues[3])
            return 0;
        // Passing useSeen true reads the remembered copy unless revealAll is set; false always reads
        // live data.
        return (DrawUtil.revealAll || !useSeen)
                ? this.tileData[x * this.mapCols + y] : this.seenTiles[x * this.mapCols + y];
    }

    /**
     * Picks the sprite for a resource cell's fill level from its remembered tile and live amount.
     * Example: a full amount of 300 on tile 0 shows 76 below 150; a tile isStoneTile accepts shows
     * 79 below 100 and 78 below 200.
     */
    public final int pickCellSprite(int x, int y) {
        if (guard3 != Checks.guardValues[3])
            return 0;
        int tile = tileAt(x, y, true);
        int spriteId = tile;
        int amount = cellValue(536739840, 17, x, y);
        // The full amount comes from the resource index of the tile, as at load time.
        short capacity = resourceAmounts[DrawUtil.lookup(tileResources, tile)];
        if (tile == 0 || tile == 76) {
            if (amount < capacity / 2)
                spriteId = 76;
        }
        else if (tile == 1 || tile == 77) {
            if (amount < capacity / 2) {
                spriteId = 77;
            }
        } else if (isStoneTile(tile)) {
            if (amount < capacity / 3) {
                spriteId = 79;
            }
            else if (amount < 2 * capacity / 3) {
                spriteId = 78;
            }
        }
        else if (isGoldTile(tile)) {
            if (amount < capacity / 3) {
                spriteId = 75;
            }
            else if (amount < 2 * capacity / 3) {
                spriteId = 74;
            }
        }
        return spriteId;
    }

    /**
     * Whether a tile's sprite kind is 100 or more. Without the other flag, tiles 0 and 1 never
     * count; -1, a cell without a tile, never counts either way.
     */
    private static boolean isHeightBlocked(int terrain, boolean other) {
        if (guard5 != Checks.guardValues[5])
            return false;
        if (other) {
            if (terrain != -1 && tileSpriteCodes[2 * terrain] >= 100)
                return true;
            return false;
        }
        if (terrain == 0 || terrain == 1 || terrain == -1 || tileSpriteCodes[2 * terrain] < 100) {
            return false;
        }
        return true;
    }

    /**
     * Writes value into a masked field of a cell; value must fit the field, because it is shifted
     * and ORed in without masking. With checkBounds, writes off the map are ignored.
     */
    public final void setCellFlags(int mask, int shift, int x, int y, int value, boolean checkBounds) {
        if (guard2 != Checks.guardValues[2])
            return;
        if (checkBounds && !inBounds(x, y))
            return;
        // The count in bits 10 to 12 accepts only 0 to 4; any other value leaves the field
        // unchanged.
        if (mask == 7168)
            if (value < 0 || value > 4)
                return;
        this.cellBits[x * this.mapCols + y] &= ~mask;
        this.cellBits[x * this.mapCols + y] |= value << shift;
        // Writes to the blocked bit (512) also update the remembered seenBlocked copy, but only on cells
        // whose 508 field is nonzero.
        if (mask == 512)
            if (testFlag(508, 2, x, y, false))
                this.seenBlocked[x * this.mapCols + y] = (value != 0);
    }

    /**
     * Adds count to a field, ignoring cells off the map.
     */
    public final void addCellBits(int mask, int shift, int x, int y, int count) {
        if (guard6 != Checks.guardValues[6])
            return;
        addCellBitsTo(mask, shift, x, y, count, true);
    }

    /**
     * Read, add and write back; the result still passes through setCellFlags, so out-of-range
     * counts are dropped there.
     */
    public final void addCellBitsTo(int mask, int shift, int x, int y, int amount, boolean checkBounds) {
        if (guard5 != Checks.guardValues[5])
            return;
        int value = cellValue(mask, shift, x, y);
        value += amount;
        setCellFlags(mask, shift, x, y, value, checkBounds);
    }

    /**
     * Reads a field, giving 0 for cells off the map.
     */
    public final int cellValue(int mask, int shift, int x, int y) {
        if (guard5 != Checks.guardValues[5])
            return 0;
        return readCellBits(mask, shift, x, y, true);
    }

    private int readCellBits(int mask, int shift, int x, int y, boolean checkBounds) {
        if (guard5 != Checks.guardValues[5])
            return 0;
        if (checkBounds && !inBounds(x, y))
            return 0;
        // Cells are stored row-major: index x * mapCols + y.
        return (this.cellBits[x * this.mapCols + y] & mask) >> shift;
    }

    /**
     * Copies the live tile and blocked state of a cell into the remembered copies, with no sight
     * check; callers do this for cells in view.
     */
    public final void syncTileState(int x, int y) {
        if (guard0 != Checks.guardValues[0])
            return;
        this.seenTiles[this.mapCols * x + y] = this.tileData[this.mapCols * x + y];
        this.seenBlocked[this.mapCols * x + y] = isBlockedCell(x, y, false);
    }

    public final boolean isBlockedCell(int x, int y, boolean useSeen) {
        if (guard2 != Checks.guardValues[2])
            return false;
        // With useSeen true the remembered seenBlocked answers unless revealAll is set; otherwise the live
        // 512 bit.
        return (DrawUtil.revealAll || !useSeen)
                ? hasFlag(512, 9, x, y) : this.seenBlocked[x * this.mapCols + y];
    }

    public final boolean hasFlag(int mask, int shift, int x, int y) {
        if (guard2 != Checks.guardValues[2])
            return false;
        return testFlag(mask, shift, x, y, true);
    }

    /**
     * True when the field is nonzero. With revealAll on, bit 1 and the sight count read as set
     * everywhere.
     */
    public final boolean testFlag(int mask, int shift, int x, int y, boolean checkBounds) {
        if (guard0 != Checks.guardValues[0])
            return false;
        if (DrawUtil.revealAll)
            if (mask == 2 || mask == 508)
                return true;
        if (readCellBits(mask, shift, x, y, checkBounds) != 0)
            return true;
        return false;
    }

    public final boolean isWalkableCell(int x, int y) {
        if (guard1 != Checks.guardValues[1])
            return false;
        return hasWalkableTile(x, y, true);
    }

    /**
     * A cell is walkable only if its tile id is in walkableTiles; off the map it is not walkable
     * when checkBounds is set.
     */
    private boolean hasWalkableTile(int x, int y, boolean checkBounds) {
        if (guard2 != Checks.guardValues[2])
            return false;
        if (checkBounds && !inBounds(x, y))
            return false;

        if (DrawUtil.indexOf(walkableTiles, getTileIndex(x, y)) == -1)
            return false;
        return true;
    }

    public final boolean isResourceAt(int x, int y) {
        if (guard6 != Checks.guardValues[6])
            return false;
        return isResourceTile(getTileIndex(x, y));
    }

    /**
     * Resource tiles are the ids listed in resourceTiles.
     */
    public static boolean isResourceTile(int type) {
        if (guard2 != Checks.guardValues[2])
            return false;
        if (DrawUtil.indexOf(resourceTiles, type) != -1)
            return true;
        return false;
    }

    /**
     * Tile 5 and its two depleted forms 78 and 79, the ids pickCellSprite switches between.
     */
    private static boolean isStoneTile(int id) {
        if (guard4 != Checks.guardValues[4])
            return false;
        if (id != 5)
            if (id != 78)
                if (id != 79)
                    return false;
        return true;
    }

    /**
     * Tile 6 and its two depleted forms 74 and 75.
     */
    private static boolean isGoldTile(int id) {
        if (guard5 != Checks.guardValues[5])
            return false;
        if (id != 6)
            if (id != 74)
                if (id != 75)
                    return false;
        return true;
    }

    public final boolean isResourceCell(int x, int y) {
        if (guard2 != Checks.guardValues[2])
            return false;
        return isResourceAt(x, y);
    }

    public final boolean inBounds(int x, int y) {
        if (guard0 != Checks.guardValues[0])
            return false;
        return isInside(x, y, this.mapRows, this.mapCols);
    }

    /**
     * x is checked against mapWidth and y against mapHeight; inBounds passes mapRows then mapCols,
     * so here x is a row.
     */
    public static boolean isInside(int x, int y, int mapWidth, int mapHeight) {
        if (guard6 != Checks.guardValues[6])
            return false;
        if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1)
            return false;
        return true;
    }

    /**
     * Largest of the two axis distances; for example (0, 0) to (3, 1) gives 3.
     */
    public static int chebyshevDistance(int x1, int y1, int x2, int y2) {
        if (guard7 != Checks.guardValues[7])
            return 0;
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    // Within the square of the given range, except its exact diagonal corners when range > 1.
    public static boolean isWithinRange(int x1, int y1, int x2, int y2, int range) {
        if (guard4 != Checks.guardValues[4])
            return false;
        // Example with range 2: (2, 1) is within, but the exact corner (2, 2) is not; with range 1
        // the corner (1, 1) is kept.
        if (chebyshevDistance(x1, y1, x2, y2) > range)
            return false;
        if (range > 1)
            if (Math.abs(x1 - x2) == Math.abs(y1 - y2))
                if (Math.abs(x1 - x2) == range)
                    return false;
        return true;
    }

    public final boolean isAttackable(Unit attacker, Unit target, int range) {
        if (guard5 != Checks.guardValues[5])
            return false;
        // Kind 2 units use their own cell; others use the footprint point from getFootprint
        // nearest the other unit's origin, read as triples of (dx, dy, extra).
        int attackerX = 0, attackerY = 0;
        if (attacker.kind == 2) {
            attackerX = attacker.tileRow;
            attackerY = attacker.tileCol;
        } else {
            int minDis = 2147483647;
            byte[] footprint = getFootprint(0, attacker.state[4]);
            for (int i = 0; i < footprint.length; i += 3) {
                int offsetX = attacker.tileRow + footprint[i];
                int offsetY = attacker.tileCol + footprint[i + 1];
                int dist = chebyshevDistance(offsetX, offsetY, target.tileRow, target.tileCol);
                if (dist < minDis) {
                    minDis = dist;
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
            byte[] points = getFootprint(0, target.state[4]);
            for (int i = 0; i < points.length; i += 3) {
                int offsetX = target.tileRow + points[i];
                int offsetY = target.tileCol + points[i + 1];
                int dist = chebyshevDistance(offsetX, offsetY, attacker.tileRow, attacker.tileCol);
                if (dist < minDis) {
                    minDis = dist;
                    targetX = offsetX;
                    targetY = offsetY;
                }
            }
        }

        // The range test runs between the two nearest points found above.
        return isWithinRange(attackerX, attackerY, targetX, targetY, range);
    }

    /**
     * True only when all three stocks cover the costs.
     */
    public final boolean hasResources(int owner, short[] resources) {
        if (guard1 != Checks.guardValues[1])
            return false;
        if (this.resourceStock[owner][0] >= resources[0])
            if (this.resourceStock[owner][1] >= resources[1])
                if (this.resourceStock[owner][2] >= resources[2])
                    return true;
        return false;
    }

    /**
     * Shortfall per resource, 0 where the stock is enough; a stock of 50 against a cost of 80
     * gives 30.
     */
    private short[] missingResources(int owner, short[] resources) {
        if (guard5 != Checks.guardValues[5])
            return null;
        short[] missing = {(short) Math.max(0, resources[0] - this.resourceStock[owner][0]),
                (short) Math.max(0, resources[1] - this.resourceStock[owner][1]),
                (short) Math.max(0, resources[2] - this.resourceStock[owner][2])};
        return missing;
    }

    /**
     * Index of the lowest stock, ties going to the lower index.
     */
    public final int scarcestResource(int owner) {
        if (guard1 != Checks.guardValues[1])
            return 0;
        int bestType = -1;
        int bestValue = 2147483647;
        for (int type = 0; type < 3; type++) {
            if (this.resourceStock[owner][type] < bestValue) {
                bestValue = this.resourceStock[owner][type];
                bestType = type;
            }
        }
        return bestType;
    }

    /**
     * Adds to each stock with a ceiling of 29999 and no floor, so negative amounts lower the
     * stock.
     */
    public final void addResources(int owner, short[] amounts) {
        if (guard3 != Checks.guardValues[3])
            return;
        for (int i = 0; i < 3; i++) {
            this.resourceStock[owner][i] = (short) Math.min(29999, this.resourceStock[owner][i] + amounts[i]);
        }
    }

    /**
     * Adds an amount to one resource only, through addResources so the same cap applies.
     */
    public final void addResource(int owner, int type, int amount) {
        if (guard5 != Checks.guardValues[5])
            return;

        addResources(owner, new short[]{(type == 0) ? (short) amount : 0,
                (type == 1) ? (short) amount : 0,
                (type == 2) ? (short) amount : 0});
    }

    /**
     * Subtracts without checking; callers in this class check hasResources first.
     */
    public final void spendResources(int owner, short[] resources) {
        if (guard4 != Checks.guardValues[4])
            return;
        for (int i = 0; i < 3; i++)
            this.resourceStock[owner][i] = (short) (this.resourceStock[owner][i] - resources[i]);
    }

    public final void addPopulation(int owner, int delta) {
        if (guard0 != Checks.guardValues[0])
            return;
        this.popCounts[owner] += delta;
    }

    public final void addPopulationCap(int owner, int delta) {
        if (guard6 != Checks.guardValues[6])
            return;
        this.popCaps[owner] += delta;
    }

    public final void addExperience(int points, int row, int col, boolean discovered, Unit target) {
        if (guard7 != Checks.guardValues[7])
            return;
        this.xpProgress += points;
        // Each level costs 3000 times the next level number. Example: levelPoints 0 needs 3000;
        // after the rise 3000 is subtracted and level 2 needs 6000.
        if (this.xpProgress >= 3000 * (this.levelPoints + 1)) {
            this.levelPoints++;
            this.xpProgress -= 3000 * this.levelPoints;
            this.xpShown = 0;
            showMessage(DrawUtil.getText(134));
            if (DrawUtil.hintEnabled && !DrawUtil.hintShown[0]) {
                DrawUtil.hintShown[0] = true;

                if (!DrawUtil.isHintSuppressed()) {
                    executeCommand(new short[]{0, 94, 1, 88});
                }
            }
        }
        if (discovered) {
            // The popup starts at grid pixels (col * 48 - 24, row * 48 - 24) with its height from
            // the target's sprite, so target must not be null when discovered is set.
            queueAdd(Unit.createPopup(col * 48 - 24, row * 48 - 24, 2 * target.spriteHeight() << 8, points));
        }
    }

    /**
     * Any unit of a unit kind at the cell, troop or building, whatever its owner.
     */
    public final Unit findUnitAt(int row, int col) {
        if (guard5 != Checks.guardValues[5])
            return null;
        return findUnitMatch(row, col, 0, -1, -1);
    }

    /**
     * ownerMode 1 searches ownerUnits[owner] and returns the first match owned by owner; ownerMode
     * 2 searches mapUnits and returns the first match not owned by owner; ownerMode 0 returns the
     * first match. If nothing preferred is found, the last match seen is returned. kind -1 accepts
     * both troops and buildings.
     */
    private Unit findUnitMatch(int row, int col, int ownerMode, int owner, int kind) {
        if (guard5 != Checks.guardValues[5])
            return null;
        Unit[] arr = (ownerMode == 1) ? this.ownerUnits[owner] : this.mapUnits;
        Unit result = null;
        for (int i = 0; i < arr.length; i++) {
            Unit node = arr[i];
            if (node != null) {
                if (node.isUnitKind()) {
                    boolean matches = false;
                    // Buildings match anywhere in their footprint rectangle from (tileRow,
                    // tileCol) to (state[5], state[6]).
                    if ((kind != 2 && kind != -1) || node.kind != 2) {
                        if ((kind == 3 || kind == -1) && node.kind == 3
                                && row >= node.tileRow && row <= node.state[5]
                                && col >= node.tileCol && col <= node.state[6]) {
                            matches = true;
                        }
                    } else if ((node.isAlive() || node.isCarrying()) && node.tileRow == row && node.tileCol == col) {
                        matches = true;
                    }
                    if (matches) {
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

    /**
     * First unit of a unit kind with that serialId, or null.
     */
    private Unit findUnitById(int id) {
        if (guard7 != Checks.guardValues[7])
            return null;
        for (int i = 0; i < this.mapUnits.length; i++) {
            Unit node = this.mapUnits[i];
            if (node != null)
                if (node.isUnitKind())
                    if (node.serialId == id)
                        return node;
        }
        return null;
    }

    /**
     * First troop (kind 2) or building of an owner whose type is unitType, read from state[12] for
     * troops and state[4] for buildings; unitType -1 accepts any.
     */
    public final Unit findUnitOfKind(int kind, int unitType, int owner) {
        if (guard1 != Checks.guardValues[1])
            return null;
        Unit[] arr = (kind == 2) ? this.ownerTroops[owner] : this.ownerBuildings[owner];
        for (int i = 0; i < arr.length; i++) {
            Unit node = arr[i];
            if (node != null)
                if (unitType == -1 || (kind == 2 && unitType == node.state[12]) || (kind == 3 && unitType == node.state[4]))
                    return node;
        }
        return null;
    }

    /**
     * Counts over all of mapUnits with isOwnedBy, whereas findUnitOfKind searches the per-owner
     * arrays.
     */
    public final int countUnits(int kind, int unitType, int owner) {
        if (guard1 != Checks.guardValues[1])
            return 0;
        int count = 0;
        for (int i = 0; i < this.mapUnits.length; i++) {
            Unit node = this.mapUnits[i];
            if (node == null)
                continue;
            if (node.kind == kind)
                if (node.isOwnedBy(owner))
                    if (unitType == -1 || (kind == 2 && unitType == node.state[12]) || (kind == 3 && unitType == node.state[4]))
                        count++;
        }
        return count;
    }

    /**
     * Footprint triples are (row offset, column offset, sprite id); a sprite id of 0 or more is
     * drawn under a building being placed, and a negative one draws nothing.
     */
    public final byte[] getFootprint(int owner, int buildingType) {
        if (guard7 != Checks.guardValues[7])
            return null;
        // ageLevels[owner] of 0 selects footprints, otherwise agedFootprints.
        return (this.ageLevels[owner] == 0) ? footprints[buildingType] : agedFootprints[buildingType];
    }

    /**
     * First troop of side 0 for which isCarrying is true, or null.
     */
    private Unit findCarrier() {
        if (guard7 != Checks.guardValues[7])
            return null;
        Unit[] arr = this.ownerTroops[0];
        for (int i = 0; i < arr.length; i++) {
            Unit node = arr[i];
            if (node != null)
                if (node.isCarrying())
                    return node;
        }
        return null;
    }

    public final void deselectUnit(Unit node) {
        if (guard0 != Checks.guardValues[0])
            return;
        this.selectedGroups[node.getOwner()].removeElement(node);
    }

    public final void deselectAll(int owner) {
        if (guard6 != Checks.guardValues[6])
            return;
        this.selectedGroups[owner].removeAllElements();
    }

    /**
     * Replaces the owner's selection with this one unit.
     */
    private void selectOnly(Unit node) {
        if (guard4 != Checks.guardValues[4])
            return;
        deselectAll(node.getOwner());
        selectUnit(node);
    }

    public final void selectUnits(Vector target) {
        if (guard5 != Checks.guardValues[5])
            return;
        for (int i = 0; i < target.size(); i++)
            selectUnit((Unit) target.elementAt(i));
    }

    // Inserts the unit into its owner's queue, ordered by type priority.
    public final boolean selectUnit(Unit node) {
        if (guard3 != Checks.guardValues[3])
            return false;
        // A unit already selected keeps its single entry.
        if (isSelected(node))
            return true;
        int owner = node.getOwner();
        // A unit whose values[4] is not -1 gets rank -1 and goes ahead of typed units; others take
        // queuePriority for their type. The strict comparison puts a new unit after those of equal
        // rank, so ranks 1 and 3 plus a new 3 become 1, 3 and then the new 3.
        byte priority = (node.values[4] == -1) ? queuePriority[node.state[12]] : -1;
        int size = this.selectedGroups[owner].size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) this.selectedGroups[owner].elementAt(i);
            if (priority < ((unit.values[4] == -1) ? queuePriority[unit.state[12]] : -1)) {
                this.selectedGroups[owner].insertElementAt(node, i);
                return true;
            }
        }
        this.selectedGroups[owner].addElement(node);
        return true;
    }

    public final boolean isSelected(Unit unit) {
    if(guard6 != Checks.guardValues[6])
    return false;
        return selectedGroups[unit.getOwner()].contains(unit);
    }

    private boolean hasSelection(int owner) {
    if(guard4 != Checks.guardValues[4])
    return false;
        if (selectedGroups[owner].size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Position in the owner's selection, or -1 when not selected.
     */
    public final int selectionIndex(Unit unit) {
    if(guard6 != Checks.guardValues[6])
    return 0;
        return selectedGroups[unit.getOwner()].indexOf(unit);
    }

    private void checkUnit(Unit unit) {
    if(guard3 != Checks.guardValues[3])
    return;
        if (!unit.isActive()) {
            return;
        }
        // A zero in state[12] marks the unit as idle; an idle unit is dropped as soon as
        // canAct(true) fails, the others only when canAct(false) fails as well.
        boolean idle = unit.state[12] == 0;
        if (!unit.canAct(true)) {
            if (idle) {
                selectOnly(unit);
            } else if (!unit.canAct(false)) {
                selectOnly(unit);
            }
        }
    }

    /**
     * Fixed-point position to cell: pos 24576 is 96 pixels, which is cell 2.
     */
    public static int toCell(int pos) {
    if(guard6 != Checks.guardValues[6])
    return 0;
        return (pos >> 8) / 48;
    }

    /**
     * Same conversion as toCell.
     */
    public static int toCellIndex(int pos) {
    if(guard4 != Checks.guardValues[4])
    return 0;
        return (pos >> 8) / 48;
    }

    private void centerView(boolean snap) {
    if(guard0 != Checks.guardValues[0])
    return;
        if (focusUnit != null) {
            // The target is the focus unit's screen position minus half the view, so the unit ends
            // up centred.
            int[] pos = gridToScreen(focusUnit.posX >> 8, focusUnit.posY >> 8, cellWidth, cellHeight);
            int targetX = pos[0] - 120;
            int targetY = pos[1] - viewHeight / 2;
            if (snap) {
                originX = targetX;
                originY = targetY;
            } else {
                // Move halfway towards the target, snapping when the step becomes zero.
                int dx = (targetX - originX) / 2;
                // Example: from 0 toward 100 the origin goes 50, 75, 87, 93, 96, 98, 99 and, once
                // the half step is 0, snaps to 100.
                int dy = (targetY - originY) / 2;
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

    /**
     * Raises an owner's age by one. For side 0 the menu is refreshed and announced. Every building
     * of the owner then redraws its tiles, since footprints and sprites depend on the age.
     */
    public final void advanceAge(int owner) {
    if(guard2 != Checks.guardValues[2])
    return;
        ageLevels[owner]++;
        if (owner == 0) {
            if (menuOpen) {
                refreshItemMenu();
            }
            showMessage(DrawUtil.formatText(141, new String[]{getAgeName(ageLevels[owner])}));
        }
        Unit[] units = ownerBuildings[owner];
        for (int i2 = 0; i2 < units.length; i2++) {
            Unit unit;
            if ((unit = units[i2]) != null) {
                if (unit.phase != 0) {
                    // Only buildings past phase 0 refresh their tiles.
                    unit.refreshTiles(false);
                }
                // A unit standing on the mapCursor's tile changes what the cursor shows, so the
                // cursor is marked for a refresh.
                if (unit.tileRow == mapCursor.tileRow && unit.tileCol == mapCursor.tileCol) {
                    cursorDirty = true;
                }
            }
        }
    }

    /**
     * Stores a new upgrade level for one category of the unit's owner. For side 0 it refreshes the
     * menu, announces the upgrade, scales the health of affected troops, and has every computer
     * planner queue the same upgrade.
     */
    public final void applyUpgrade(Unit unit, int category, int level, int item) {
    if(guard2 != Checks.guardValues[2])
    return;
        int owner = unit.getOwner();
        upgradeLevels[owner][category] = (byte) level;
        if (owner == 0) {
            if (menuOpen) {
                refreshItemMenu();
            }
            showMessage(DrawUtil.formatText(146, new String[]{getUpgradeName(unit.state[4], level - 1)}));
            int oldLevel = level - 1;
            Unit[] units = ownerTroops[0];
            for (int i2 = 0; i2 < units.length; i2++) {
                Unit obj;
                if ((obj = units[i2]) != null) {
                    if (obj.getCategory() == category) {
                        int oldHealth = Unit.healthAtLevel(oldLevel, obj.state[12]);
                        int newHealth;
                        if ((newHealth = obj.upgradedHealth()) > oldHealth) {
                            // Stat 0 is raised by the amount the new max health exceeds the old
                            // level's, in percent: 30 against 10 gives values[0] * 120 / 100. A
                            // new health at or below the old one leaves it unchanged.
                            obj.values[0] = obj.values[0] * (100 + newHealth - oldHealth) / 100;
                        }
                    }
                }
            }
            for (int i2 = 0; i2 < DrawUtil.playerCount; i2++) {
                if (i2 == 0) continue;
                // The computer sides receive the building type and the item to queue for
                // themselves.
                zonePlanners[i2].queueUpgrade(unit.state[4], item);
            }
        }
        cursorDirty = true;
    }

    /**
     * Rebuilds menuItems for menu index menuIndex from the items the player can use now. With
     * opening set it also resets the cursor and scroll and opens the menu; otherwise it keeps the
     * cursor, clamped to the new list.
     */
    private void buildItemMenu(Unit unit, int menuIndex, boolean opening) {
    if(guard3 != Checks.guardValues[3])
    return;
        // A menu index with no item list leaves the current menu unchanged.
        if (itemMenus[menuIndex] != null) {
            Vector itemList = new Vector();
            for (int c = 0; c < itemMenus[menuIndex].length; c++) {
                boolean offered = false;
                byte item = itemMenus[menuIndex][c];
                byte type = itemTypes[item];
                // Items without an icon are never offered, and building items other than item 0
                // need hasTownCentre[0].
                if (itemIcons[item] == -1) {
                    offered = false;
                } else if (type == 1 && item != 0) {
                    offered = hasTownCentre[0];
                } else {
                    offered = true;
                }
                // An item is offered only when its bit is set in offeredItems and the player's counter
                // has reached that item's level in levelTable.
                if (offered && (offeredItems & 1 << item) != 0 && ageLevels[0] >= levelTable[item]) {
                    if (type == 2) {
                        // Type 2 entries appear only on the exact level they unlock, and only
                        // while no own building has it queued.
                        offered = ageLevels[0] == levelTable[item] && !isItemQueued(item);
                    } else if (type == 4) {
                        int idx = DrawUtil.indexOfKey(upgradeCategories, menuIndex);
                        // Type 4 entries need the menu index's position in upgradeCategories to be within the
                        // age, and the upgrade level for that position must match the item's
                        // place in upgradeItems minus one.
                        if (ageLevels[0] >= idx && upgradeLevels[0][idx] == DrawUtil.indexOfKey(upgradeItems, item) - 1 && !hasQueuedItem(unit, item)) {
                            offered = true;
                        } else {
                            offered = false;
                        }
                    }
                    if (offered) {
                        itemList.addElement(new Integer(item));
                    }
                }
            }
            // The kept items become a plain int array in menu order.
            menuItems = DrawUtil.toIntArray(itemList);
            if (opening) {
                menuBuilding = unit;
                menuRow = menuIndex;
                menuCursor = 0;
                itemsTop = 0;
                queueTop = 0;
                inQueueRow = false;
                menuOpen = true;
            } else {
                // Not opening: only the cursor and scroll are kept inside the shorter or longer
                // list.
                scrollMenu(false);
            }
            // The message bar and detail box follow the item under the cursor.
            updateDescription();
        }
    }

    public final void refreshItemMenu() {
    if(guard1 != Checks.guardValues[1])
    return;
        buildItemMenu(menuBuilding, menuRow, false);
    }

    private boolean isItemQueued(int item) {
    if(guard7 != Checks.guardValues[7])
    return false;
        Unit[] units = ownerBuildings[0];
        for (int i2 = 0; i2 < units.length; i2++) {
            Unit unit;
            if ((unit = units[i2]) != null && hasQueuedItem(unit, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasQueuedItem(Unit unit, int item) {
    if(guard3 != Checks.guardValues[3])
    return false;
        int[] queue;
        if ((queue = unit.slots[0]) != null) {
            // The production queue holds (item, amount) pairs, so only even slots hold items.
            for (int i2 = 0; i2 < queue.length; i2 += 2) {
                if (queue[i2] == item) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Left and right move the cursor; up enters the building's queue row when it has entries and
     * down returns to the items row. Cancel closes the menu and select or confirm runs the item.
     */
    private void handleMenuInput() {
    if(guard4 != Checks.guardValues[4])
    return;
        boolean changed = false;
        if (DrawUtil.isKeyRepeated(4)) {
            menuCursor--;
            changed = true;
        } else if (DrawUtil.isKeyRepeated(8)) {
            menuCursor++;
            changed = true;
        } else if (DrawUtil.isKeyPressed(1)) {
            if (menuBuilding != null && menuBuilding.slots[0].length > 0 && !inQueueRow) {
                inQueueRow = true;
                // Shifting by the difference of the two window tops keeps the cursor in the same
                // screen column when changing rows.
                menuCursor += queueTop - itemsTop;
                changed = true;
            }
        } else if (DrawUtil.isKeyPressed(2)) {
            if (inQueueRow)
                menuCursor += itemsTop - queueTop;
            inQueueRow = false;
            changed = true;
        } else if (DrawUtil.isKeyPressed(128)) {
            closeItemMenu();
        } else if (DrawUtil.isKeyPressed(16) || DrawUtil.isKeyPressed(64)) {
            executeAction();
        }
        if (changed) {
            scrollMenu(true);
            updateDescription();
        }
    }

    /**
     * Closes the menu and clears its building, list and message; the cursor is refreshed on the
     * next frame.
     */
    public final void closeItemMenu() {
    if(guard6 != Checks.guardValues[6])
    return;
        if (menuBuilding != null) {
            menuBuilding = null;
        }
        menuItems = null;
        message = null;
        menuOpen = false;
        cursorDirty = true;
    }

    /**
     * The queue row counts its (item, amount) pairs, so the length is halved.
     */
    public final void scrollMenu(boolean forward) {
    if(guard2 != Checks.guardValues[2])
    return;
        if (inQueueRow) {
            int[] clamped = clampScroll(menuBuilding.slots[0].length / 2, menuCursor, queueTop, columnCount, forward);
            menuCursor = clamped[0];
            queueTop = clamped[1];
        } else {
            int[] clamped = clampScroll(menuItems.length, menuCursor, itemsTop, columnCount, forward);
            menuCursor = clamped[0];
            itemsTop = clamped[1];
        }
    }

    // Keeps the cursor inside the list and the visible window around it; wraps around when forward is set.
    private static int[] clampScroll(int count, int cursor, int top, int visible, boolean forward) {
    if(guard4 != Checks.guardValues[4])
    return null;
        // Example with 10 items and 4 visible: cursor -1 with forward becomes 9 with top 6, and
        // cursor 10 with forward becomes 0 with top 0; without forward both stop at the ends.
        if (cursor < 0) {
            if (forward) {
                cursor = count - 1;
                top = Math.max(0, cursor - visible + 1);
            } else {
                cursor = 0;
                top = 0;
            }
        } else if (cursor < top) {
            // A cursor just past the window edge moves the window by one.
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
        // The window never runs past the end of the list; a list shorter than the window starts at
        // 0.
        if (top + visible > count) {
            top = Math.max(0, count - visible);
        }
        return new int[]{cursor, top};
    }

    /**
     * Shows the name of the selected item in the message bar and builds its detail lines, opening
     * the box after 15 frames.
     */
    public final void updateDescription() {
    if(guard5 != Checks.guardValues[5])
    return;
        int item;
        if (inQueueRow) {
            item = menuBuilding.slots[0][2 * menuCursor];
        } else {
            item = menuItems[menuCursor];
        }
        byte type = itemTypes[item];
        String msg = null;
        // Item types map to names by offset: troops by item minus 8, buildings by item plus 1,
        // ages by item minus 15, purchases by item minus 18 and upgrades by item minus 24.
        if (type == 0) {
            msg = getTroopName(0, item - 8);
        } else if (type == 1) {
            // Type 1 labels and stats are indexed by item plus one.
            msg = getBuildingName(0, item + 1);
        } else if (type == 2) {
            msg = DrawUtil.formatText(114, new String[]{getAgeName(item - 16 + 1)});
        } else if (type == 3) {
            msg = getPurchaseName(item - 18);
        } else if (type == 4) {
            msg = getUpgradeName(menuBuilding.state[4], item - 24);
        } else if (item == 22) {
            msg = DrawUtil.getText(192);
            // Leaving the item 22 entry clears the flag, so the next press shows the prompt again
            // instead of acting on it.
            demolishPrompted = false;
        } else if (item == 23) {
            msg = DrawUtil.getText(194);
        }
        if (msg != null) {
            setMessage(msg);
        }
        detailLines = buildDescription(item);
        if (detailLines != null) {
            detailHeight = 4 + Math.max(3, detailLines.length) * DrawUtil.fontHeights[DrawUtil.currentFont];
            detailDelay = 15;
        }
        detailOpen = false;
    }

    /**
     * Builds the detail text for an item: its description text 57 + item, then health, damage and
     * range lines for troops and buildings. All age items share description 16 and all upgrades
     * description 24; purchases have none.
     */
    private static String[] buildDescription(int item) {
    if(guard4 != Checks.guardValues[4])
    return null;
        byte type;
        if ((type = itemTypes[item]) == 2) {
            item = 16;
        } else if (type == 4) {
            item = 24;
        } else if (type == 3) {
            return null;
        }
        StringBuffer buf = new StringBuffer(DrawUtil.getText(56 + item + 1) + "\n\n");
        if (type == 0) {
            int unitType = item - 8;
            buf.append(DrawUtil.getText(84) + Unit.typeHealth(0, 2, unitType, false) + "\n");
            int damage;
            if ((damage = Unit.typeDamage(0, 2, unitType, false)) > 0) {
                byte spread = damageSpread[unitType];
                // Damage is shown as a range of plus or minus damageSpread around the base value.
                buf.append(DrawUtil.getText(85) + (damage - spread) + " - " + (damage + spread) + "\n");
                byte range = troopRange[unitType];
                // Text 26 is used for a range above 1 and text 27 otherwise.
                buf.append(DrawUtil.getText(86) + DrawUtil.getText(range > 1 ? 26 : 27) + "\n");
            }
            byte[] items;
            if ((items = itemLists[unitType]) != null) {
                buf.append(DrawUtil.getText(87));
                for (int i2 = 0; i2 < items.length; i2++) {
                    buf.append(getCategoryName(items[i2]));
                    if (i2 < items.length - 1) {
                        buf.append(", ");
                    }
                }
            }
        } else if (type == 1) {
            int unitType = item + 1;
            buf.append(DrawUtil.getText(84) + Unit.typeHealth(0, 3, unitType, false));
            int damage;
            if ((damage = Unit.typeDamage(0, 3, unitType, false)) > 0) {
                buf.append("\n" + DrawUtil.getText(85) + damage);
            }
        }
        if (buf.length() == 0) {
            return null;
        }
        return DrawUtil.wrapText(buf.toString(), 232, DrawUtil.currentFont);
    }

    /**
     * Runs the selected entry. In the queue row it cancels the queued item with a full refund; in
     * the items row it checks the cost and then places, buys, queues or runs the item by its type.
     */
    private void executeAction() {
    if(guard6 != Checks.guardValues[6])
    return;
        if (inQueueRow) {
            // Cancelling refunds the whole cost of the item.
            int queuedItem = menuBuilding.slots[0][2 * menuCursor];
            addResources(0, itemCosts[queuedItem]);
            if (itemTypes[queuedItem] == 0) {
                // Only type 0 items lower the owner's population by one when removed.
                addPopulation(menuBuilding.getOwner(), -1);
            }
            menuBuilding.removeFromQueue(menuCursor, 1);
        } else {
            int item = menuItems[menuCursor];
            byte type = itemTypes[item];
            if (!hasResources(0, itemCosts[item])) {
                showMessage(DrawUtil.getText(133));
            } else {
                if (type == 1) {
                    if (item == 0 || item == 1) {
                        int housingTotal = 0;
                        Unit[] units = ownerBuildings[0];
                        for (int i2 = 0; i2 < units.length; i2++) {
                            if (units[i2] != null) {
                                if (units[i2].state[4] == 2) {
                                    housingTotal += 5;
                                } else if (units[i2].state[4] == 1) {
                                    housingTotal += 10;
                                }
                            }
                        }
                        // Buildings of type 2 (state[4]) house 5 and those of type 1 house 10, and
                        // the new one adds 10 for item 0 or 5 for item 1; the total may not go above
                        // 30. Example: two buildings housing 10 each plus item 0 gives 30, which is
                        // allowed, while a third such building would be refused.
                        if (housingTotal + (item == 0?10:5) > 30) {
                            showMessage(DrawUtil.getText(136));
                            return;
                        }
                    }
                    // Placing uses type item + 1, matching itemCosts[placingType - 1] in
                    // handleSelect, and starts a blink that never ends until placement is done or
                    // cancelled.
                    placingType = item + 1;
                    blinkTimer = 2;
                    outlineTimer = 15;
                    mapCursor.phase = 1;
                    startBlink(2, -1);
                    cursorDirty = true;
                    closeItemMenu();
                } else if (type == 3) {
                    // Purchases pay at once and add to the resource whose position in
                    // resourceItems matches the item.
                    spendResources(0, itemCosts[item]);
                    // Items 18 and 19 use 75 as their value, all others 100.
                    int amount = (item == 18 || item == 19?75:100);
                    addResource(0, DrawUtil.indexOfKey(resourceItems, item), amount);
                } else if (type == 0 || type == 2 || type == 4) {
                    // Troops, ages and upgrades go into the building's queue; ages and upgrades
                    // then leave the menu, since buildItemMenu hides items already queued.
                    menuBuilding.queueItem(item);
                    if (type == 2 || type == 4) {
                        refreshItemMenu();
                    }
                } else if (item == 22) {
                    // Item 22 needs two presses: the first only shows a prompt, the second applies
                    // damage equal to the unit's values[0].
                    if (demolishPrompted) {
                        menuBuilding.takeDamage(null, menuBuilding.values[0]);
                        closeItemMenu();
                    } else {
                        demolishPrompted = true;
                        setMessage(DrawUtil.getText(193));
                    }
                } else if (item == 23) {
                    // Item 23 moves the cursor to the building's stored target cell and enters
                    // phase 2 to choose a new one.
                    mapCursor.setTile(menuBuilding.state[7], menuBuilding.state[8]);
                    mapCursor.phase = 2;
                    menuOpen = false;
                }
            }
        }
    }

    /**
     * Sets the message bar text. Text wider than 236 pixels scrolls: width 300 gives
     * messageScrollMin = 2 - 64 - 2 = -64, so the text's end stops 4 pixels from the right edge.
     */
    private void setMessage(String s) {
    if(guard6 != Checks.guardValues[6])
    return;
        message = s;
        int width = DrawUtil.textWidth(DrawUtil.currentFont, s);
        messageScrollX = 2;
        if (width > 236) {
            messageScrollMin = 2 - (width - 236) - 2;
            messagePause = 10;
        } else {
            messagePause = -1;
        }
    }

    /**
     * Opens the detail box only when details are enabled in the settings.
     */
    private void refreshDetail() {
    if(guard1 != Checks.guardValues[1])
    return;
        if (DrawUtil.detailsEnabled) {
            detailOpen = true;
        }
    }

    /**
     * Draws the open menu: the items row, the building's queue row, the message bar, the cost line
     * with any shortfall highlighted, and the detail box above the rows.
     */
    private void paintPanel(Graphics g) {
    if(guard0 != Checks.guardValues[0])
    return;
        Display.useFontMetrics = true;
        paintList(g, ribbonX, itemsRowY, leftArrowX, rightArrowX, itemsArrowY, menuItems, itemsTop, columnCount, inQueueRow?-1:menuCursor, 0);
        if (menuBuilding != null) {
            paintList(g, ribbonX, queueRowY, leftArrowX, rightArrowX, queueArrowY, menuBuilding.slots[0], queueTop, columnCount, inQueueRow?menuCursor:-1, 1);
        }
        int y = 320 - DrawUtil.panelImage.height - barHeight;
        g.setColor(3155992);
        g.fillRect(0, y, 240, barHeight);
        DrawUtil.drawText(DrawUtil.currentFont, g, message, messageScrollX, y, 20);
        int h2;
        if (!inQueueRow) {
            h2 = (Display.useFontMetrics?DrawUtil.fontHeights[DrawUtil.currentFont]:digitSprites[0].height);
            short[] costs;
            // The cost line is drawn only for the items row and only when the item costs
            // something.
            if ((costs = itemCosts[menuItems[menuCursor]])[0] != 0 || costs[1] != 0 || costs[2] != 0) {
                short[] missing = missingResources(0, costs);
                int textY = 320 - DrawUtil.panelImage.height - h2;
                int iconY = textY + h2 / 2;
                int i2;
                for (i2 = 0; i2 < 3; i2++) {
                    hudFrames[1 + i2].draw(g, costIconX[i2], iconY, 6);
                    String text = "" + costs[i2];
                    // A missing (unaffordable) amount above zero gets a highlighted background behind
                    // the cost text.
                    if (missing[i2] > 0) {
                        int boxWidth;
                        if (Display.useFontMetrics) {
                            boxWidth = DrawUtil.textWidth(DrawUtil.currentFont, text);
                        } else {
                            boxWidth = text.length() * digitSprites[0].width;
                        }
                        g.setColor(10423571);
                        g.fillRect(costTextX[i2], textY, boxWidth, (Display.useFontMetrics?barHeight / 2:digitSprites[0].height));
                    }
                    if (Display.useFontMetrics) {
                        DrawUtil.drawText(DrawUtil.currentFont, g, text, costTextX[i2], textY, 20);
                    } else {
                        drawDigits(g, text, costTextX[i2], textY, 20);
                    }
                }
            }
        }
        if (detailOpen && detailLines != null) {
            // The detail box sits above the message bar and is raised further when the queue row
            // is shown.
            y = itemsRowY - barHeight - 2 - detailHeight;
            if (menuBuilding != null && menuBuilding.slots[0].length > 0) {
                y -= 4 + ribbonFrames[0].height;
            }
            DrawUtil.fillRect(g, 2, y, 236, detailHeight, -1728053248);
            y += 2;
            for (h2 = 0; h2 < detailLines.length; h2++) {
                DrawUtil.drawText(DrawUtil.currentFont, g, detailLines[h2], 4, y, 20);
                y += DrawUtil.fontHeights[DrawUtil.currentFont];
            }
        }
        DrawUtil.resetClip(g, 16);
        Display.useFontMetrics = false;
    }

    /**
     * Draws a scrolling row of ribbon icons. listKind 0 is the items row on the panel background,
     * 1 the queue of (item, amount) pairs, and 2 a row of the item screen; sel is the highlighted
     * index or -1.
     */
    private void paintList(Graphics g, int x, int y, int leftX, int rightX, int arrowY, int[] values, int start, int count, int sel, int listKind) {
    if(guard4 != Checks.guardValues[4])
    return;
        // In list kind 1 the values are (id, amount) pairs.
        boolean grouped = listKind == 1;
        int cellSize = ribbonFrames[0].height + 2;
        int top = y + 2;
        if (!grouped) {
            DrawUtil.drawTiled(g, DrawUtil.panelImage, 0, y, 240);
        }
        int drawX = x;
        int drawY = top;
        int end = grouped ? values.length / 2 : values.length;
        int drawn = 0;
        for (int idx = start; idx < end && drawn < count; idx++, drawn++) {
            if (idx == sel || grouped) {
                // The selected cell is white, or green in item screen rows; every queue cell gets
                // a black background.
                g.setColor(idx == sel?(listKind == 2?47616:16777215):0);
                g.fillRect(drawX - 1, drawY - 1, cellSize, cellSize);
            }
            ribbonFrames[itemIcons[grouped?values[2 * idx]:values[idx]]].draw(g, drawX, drawY);
            if (grouped) {
                if (idx == 0) {
                    int maxhp;
                    // The head of the queue is shaded by the share of work left: values[3] of 30
                    // against values[4] of 120 is 25 percent done, so 75 percent of the icon is
                    // shaded, and a values[4] of 0 shades it fully.
                    int shadeHeight = (100 - ((maxhp = menuBuilding.values[4]) == 0?0:100 * menuBuilding.values[3] / maxhp)) * ribbonFrames[0].height / 100;
                    DrawUtil.fillRect(g, drawX, drawY, ribbonFrames[0].width, shadeHeight, -1776689094);
                }
                int amount;
                if ((amount = values[2 * idx + 1]) > 1) {
                    DrawUtil.drawText(DrawUtil.currentFont, g, "" + amount, drawX + 2, drawY + ribbonFrames[0].height - 2, 68);
                }
            } else if (listKind == 2) {
                byte item = specialRows[paintedRow][idx];
                // Item screen entries are dimmed when the player's age is below the row or the
                // stock is used up.
                if (ageLevels[0] < paintedRow || specialStock[item] == 0) {
                    DrawUtil.fillRect(g, drawX, drawY, ribbonFrames[0].width, ribbonFrames[0].height, -1437379757);
                }
            }
            drawX += ribbonFrames[0].width + 2;
        }
        // Arrows appear only on the side where more entries are hidden.
        if (start > 0) {
            DrawUtil.arrowSprites[0].draw(g, leftX, arrowY);
        }
        if (start + count < end) {
            DrawUtil.arrowSprites[1].draw(g, rightX, arrowY);
        }
    }

    /**
     * Renders one frame; the three screen modes each draw their own screen and return early, so
     * the board, HUD and banner are drawn only when screenMode matches none of them.
     */
    public final void paint(Graphics graphics) {
        if (guard2 != Checks.guardValues[2]) {
            return;
        }
        if (screenMode == stateItems) {
            drawSpecialItems(graphics);
            return;
        }
        if (screenMode == stateMessage) {
            drawTextScreen(graphics);
            return;
        }
        if (screenMode == stateCredits) {
            drawCredits(graphics);
            return;
        }
        // Camera offset in screen pixels: the board is shifted left by originX and down by
        // viewTop minus originY.
        int xStart = -originX, yStart = viewTop - originY;
        // Clips to the 240x320 area below the HUD strip, whose height is hudHeight; drawHud resets
        // the clip to the strip itself.
        graphics.setClip(0, hudHeight, 240, 320 - hudHeight);
        if (overviewShown) {
            DrawUtil.fillBackground(graphics, 0);
            // Anchor 20 is TOP|LEFT; the rectangle is centred on overviewX/overviewY relative to the image
            // origin.
            graphics.drawImage(overviewImage, overviewLeft, overviewTop, 20);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(overviewLeft + overviewX - viewRectWidth / 2, 
                              overviewTop + overviewY - viewRectHeight / 2, viewRectWidth, viewRectHeight);
        } else {
            DrawUtil.fillBackground(graphics, 0);
            // The board is drawn from the camera offset across the screen width and viewHeight.
            drawMap(graphics, xStart, yStart, 240, viewHeight, 0);
        }
        // The HUD and overlay are drawn over the board, and the banner over both.
        drawHud(graphics);
        drawOverlay(graphics);
        if (messageLines != null) {
            int y;
            int i;
            // Fills the banner area from 320 - bannerHeight to the bottom of the screen with panel
            // tiles, then edges its top with border sprites.
            for (y = 320 - bannerHeight, i = y; i < 320; i += DrawUtil.panelImage.height) {
                DrawUtil.drawTiled(graphics, DrawUtil.panelImage, 0, i, 240);
            }
            y = 320 - bannerHeight;
            Sprite edge = DrawUtil.borderSprites[4];
            for (i = 0; i < 240; i += DrawUtil.borderWidth) {
                edge.drawTopLeft(graphics, i, y);
            }
            bannerFrame.draw(graphics, 0, 320, 36);
            y = (320 - bannerHeight) + DrawUtil.borderHeight / 3 + 2;
            // bannerLine is the index of the first message line shown, so at most bannerRows
            // lines from that offset are drawn.
            i = bannerLine;
            for (int linesDrawn = 0; i < messageLines.length && linesDrawn < bannerRows; i++, linesDrawn++) {
                int x = 2;
                DrawUtil.drawText(DrawUtil.hudFont, graphics, messageLines[i], bannerFrame.width + x, y, 20);
                y += DrawUtil.fontHeights[DrawUtil.hudFont];
            }
            if (bannerDelay == 0) {
                DrawUtil.drawSoftKeys(graphics, 2);
            }
        }
        // blinkTimer counts frames; each time it runs out cursorVisible flips. blinkCount of -1
        // means blink forever; otherwise, when it reaches 0, blinking stops with cursorVisible left
        // true and the timer not restarted.
        if (blinkTimer > 0) {
            blinkTimer--;
            if (blinkTimer <= 0) {
                cursorVisible = !cursorVisible;
                if (blinkCount != -1) {
                    blinkCount--;
                    if (blinkCount == 0) {
                        cursorVisible = true;
                        return;
                    }
                }
                blinkTimer = blinkPeriod;
            }
        }
    }

    /**
     * Draws the map with no extra offset.
     */
    private void drawMap(Graphics graphics, int x, int y, int right, int bottom, int type) {
        if (guard6 != Checks.guardValues[6]) {
            return;
        }
        drawMapCells(graphics, x, y, right, bottom, type, 0, 0);
    }

    /**
     * Walks the isometric grid one diagonal row at a time, from the top-left of the view down to
     * the bottom, drawing tiles, markers and units in depth order. Type 3 draws the map overview
     * with overview tiles; type 1 draws only when hasMapKey is set.
     */
    private void drawMapCells(Graphics graphics, int x, int y, int right, int bottom, int type, int dx, int dy) {
        if (guard2 != Checks.guardValues[2]) {
            return;
        }
        int w = type == 3 ? overviewCellWidth : cellWidth;
        int h = type == 3 ? overviewCellHeight : cellHeight;
        int[] cell;
        // Finds the grid cell at the top-left of the area to draw, moved by half a cell.
        cell = screenToGrid(-x - w / 2, -y - h / 2, w, h);
        if (cell[0] < 0) {
            // Negative grid values are moved down one cell so the division rounds toward the cell
            // above: -10 becomes -58 and gives -1 instead of 0.
            cell[0] -= 48;
        }
        if (cell[1] < 0) {
            cell[1] -= 48;
        }
        int startRow = cell[1] / 48;
        int startCol = cell[0] / 48;
        // Screen position of the starting cell; every later cell is placed relative to it.
        cell = gridToScreen(startCol * 48, startRow * 48, w, h);
        int cellX = cell[0];
        int cellY = cell[1];
        int baseCellX = cellX;
        // ox/oy are the screen position of mapCursor's tile relative to the first drawn cell. For
        // example, with w = 32, a tile one column right of the base gives ox = cellX + 16.
        int ox = cellX + ((mapCursor.tileCol - startCol) * w) / 2 - ((mapCursor.tileRow - startRow) * w) / 2;
        int oy = cellY + ((mapCursor.tileCol - startCol) * h) / 2 + ((mapCursor.tileRow - startRow) * h) / 2;
        int row = startRow;
        int col = startCol;
        int r = row;
        int c = col;
        int idx = 0;
        int unitOffset = 0;
        int cls;
        // Loops until the row just finished lies far enough below the bottom edge.
        do {
            int spriteId = -1;
            // A tile is drawn only if the cell is in bounds, lies in the view (overview and map modes
            // skip this culling), and has a cell index; the overview also accepts a blocked cell.
            if (inBounds(r, c)
                    && (type == 3 || type == 1 
                           || intersectsView(cellX - w / 2, cellY - h * 2, w, h + h * 2))
                    && (type != 1 || hasMapKey)
                    && ((cls = tileAt(r, c, true)) != -1 
                           || (type == 3 && isBlockedCell(r, c, true)))) {
                // Bit 1 decides whether a tile is drawn at all, and sight picks the normal or dark
                // sprite.
                boolean explored = testFlag(2, 1, r, c, false);
                boolean visible = testFlag(508, 2, r, c, false);
                int b = 0;
                int mode = 0;
                if (explored) {
                    if (type == 3) {
                        // In the overview a blocked or index-less cell shows the occupying unit's
                        // owner sprite, with id 200 plus the owner.
                        if (cls == -1 || isBlockedCell(r, c, true)) {
                            mode = 1;
                            spriteId = 200 + findUnitAt(r, c).getOwner();
                        } else {
                            spriteId = cls;
                        }
                    } else {
                        spriteId = cls;
                    }
                }
                int drawY;
                Sprite spr;
                if (spriteId != -1) {
                    spr = pickTileSprite(spriteId, type == 3, visible);
                    // Tiles are drawn with anchor 33, at the bottom of their cell.
                    drawY = cellY + h + y + dy;
                    if (spriteId == -2 || mode != 0) {
                        b = 0;
                    } else {
                        // The sprite transform comes from transformCodes and is skipped for owner
                        // sprites, since mode is nonzero for them.
                        b = DrawUtil.lookup(transformCodes, tileSpriteCodes[spriteId * 2 + 1]);
                    }
                    spr.drawTransformed(graphics, cellX + x + dx, drawY, b, 33);
                }
            }
    
            // Moving one row up and one column right goes one cell width to the right along the
            // same screen row.
            r--;
            c++;
            cellX += w;
            // Past the right edge, the cursor outline and the units for this screen row are drawn
            // before stepping down.
            if (cellX - w / 2 + x > right) {
                if (type == 0 || type == 2) {
                    if (cursorVisible && !isTextEvent()) {
                        int[] screenPos;
                        if (mapCursor.phase == 2) {
                            // In phase 2 only the target marker is drawn, on the screen row whose
                            // row plus column equals the cursor's.
                            if (mapCursor.tileRow + mapCursor.tileCol == r + c) {
                                screenPos = gridToScreen(
                                        mapCursor.tileCol * 48, mapCursor.tileRow * 48, w, h);
                                rallyMarker.draw(graphics, screenPos[0] + x + dx, screenPos[1] + h / 2 + y + dy, 33);
                            }
                        } else {
                            int[] outlineCells = mapCursor.slots[0];
                            int i;
                            for (i = 0; i < outlineCells.length; i += 3) {
                                int outlineRow = outlineCells[i];
                                int outlineCol = outlineCells[i + 1];
                                // Outline pieces run 0 to 7, with 8 added for the blocked set; the
                                // position offset is picked by the piece alone.
                                int piece = outlineCells[i + 2] % 8;
                                // A slot is skipped when it lies on another diagonal, or when it
                                // is of kind 2, 3 or 4 and its cell is in bounds, height-blocked and explored.
                                if (outlineRow + outlineCol != r + c || ((piece == 4 || piece == 2 || piece == 3) 
                                        && inBounds(outlineRow, outlineCol) 
                                        && isHeightBlocked(tileAt(outlineRow, outlineCol, true), false) 
                                        && testFlag(2, 1, outlineRow, outlineCol, false))) {
                                } else {
                                    int mRow = outlineCol - mapCursor.tileCol;
                                    int mCol = outlineRow - mapCursor.tileRow;
                                    screenPos = new int[]{
                                        mRow * w / 2 - mCol * w / 2,
                                        mRow * h / 2 + mCol * h / 2
                                    };
                                    outlineSprites[outlineCells[i + 2]].drawTopLeft(
                                            graphics, 
                                            ox + screenPos[0] + outlineOffsets[piece * 2] + x + dx, 
                                            oy + screenPos[1] + outlineOffsets[piece * 2 + 1] + y + dy);
                                }
                            }
                            if (mapCursor.phase == 1) {
                                byte[] footprint;
                                int mRow = mapCursor.tileRow;
                                int mCol = mapCursor.tileCol;
                                footprint = getFootprint(0, placingType);
                                // While placing, each footprint cell shows its own sprite on the
                                // screen row it belongs to.
                                for (i = 0; i < footprint.length; i += 3) {
                                    int footRow = mRow + footprint[i];
                                    int footCol = mCol + footprint[i + 1];
                                    if (footRow + footCol == r + c) {
                                        int colOffset = footCol - mapCursor.tileCol;
                                        int rowOffset = footRow - mapCursor.tileRow;
                                        screenPos = new int[]{
                                            colOffset * w / 2 - rowOffset * w / 2,
                                            colOffset * h / 2 + rowOffset * h / 2
                                        };
                                        byte b = footprint[i + 2];
                                        if (b >= 0) {
                                            Sprite sprite = 
                                                pickTileSprite(b, false, true);
                                            sprite.draw(graphics, 
                                                    ox + screenPos[0] + x + dx, 
                                                    oy + screenPos[1] + cellHeight + y + dy, 33);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // visibleUnits must be sorted by depth (row + col). unitOffset remembers where the
                    // previous diagonal stopped, so each unit is painted once, after the first
                    // deeper unit stops the loop.
                    for (int i = unitOffset; i < visibleUnits.length; i++) {
                        Unit unit = visibleUnits[i];
                        unitOffset++;
                        int depth = unit.kind == 3 ? unit.tileRow + unit.tileCol 
                                              : unit.rowAt(10) + unit.colAt(10);
                        if (depth > r + c) {
                            unitOffset--;
                            break;
                        }
                        unit.paint(graphics, x + dx, y + dy, false);
                    }
                }
                cellY += h / 2;
                // Rows are stepped by half a cell height; drawing stops after the last row that
                // can still reach the bottom edge, allowing for sprites up to 3 cell heights tall.
                // The overview then paints every unit again with the final flag set.
                if (cellY - 3 * h + y > bottom) {
                    if (type == 3) {
                        for (cls = 0; cls < visibleUnits.length; cls++) {
                            Unit unit = visibleUnits[cls];
                            unit.paint(graphics, x + dx, y + dy, true);
                        }
                    }
                    return;
                }
                // Screen rows alternate between starting one row further and starting one column
                // further, shifted half a cell, which walks the grid in zigzag rows.
                if (idx % 2 == 0) {
                    r = row + 1;
                    c = col;
                    cellX = baseCellX - w / 2;
                } else {
                    r = row;
                    c = col + 1;
                    cellX = baseCellX;
                }
                row = r;
                col = c;
                idx++;
            }
        } while (true);
    }

    /**
     * Returns null when the integrity check fails. The overview mode first folds several ids into
     * shared ids 0 to 6. tileSpriteCodes kinds of 100 or more select the back tile sets, offset by
     * 100.
     */
    private static Sprite pickTileSprite(int id, boolean overview, boolean isVisible) {
        // Returns null here, which callers do not check before drawing.
        if (guard6 != Checks.guardValues[6]) {
            return null;
        }
        if (overview) {
            if (id >= 200) {
                return overviewMarks[id - 200];
            }
            if (DrawUtil.indexOf(rubbleTiles, id) != -1) {
                id = 2;
            } else if (DrawUtil.indexOf(placeholder2Tiles, id) != -1) {
                id = 2;
            } else if (DrawUtil.indexOf(placeholder3Tiles, id) != -1) {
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
        // Kinds of 100 or more come from the back sets; within either group, cells out of sight
        // get the dark variant.
        byte frame = tileSpriteCodes[id * 2];
        if (frame >= 100) {
            if (overview) {
                return overviewBackTiles[frame - 100];
            }
            if (!isVisible) {
                return backTilesDark[frame - 100];
            }
            return backTiles[frame - 100];
        }
        if (overview) {
            return overviewTiles[frame];
        }
        if (!isVisible) {
            return frontTilesDark[frame];
        }
        return frontTiles[frame];
    }

    /**
     * Converts a pixel offset to isometric screen coordinates on a 48-pixel grid. When 48 divides
     * evenly by the half cell size, integer division is used; otherwise 8.8 fixed point is used
     * (12288 is 48 << 8). For example, with w = 32 and h = 16, px = 96 and py = 0 give screenX = 96 / 3
     * = 32 and screenY = 96 / 6 = 16.
     */
    public static int[] gridToScreen(int px, int py, int w, int h) {
        if (guard0 != Checks.guardValues[0]) {
            return null;
        }
        int screenX;
        int screenY;
        // With w = 32 and h = 16, 48 is divisible by 16 and by 8, so the integer branch divides by
        // 3 and by 6.
        if (48 % (w / 2) == 0 && 48 % (h / 2) == 0) {
            screenX = (px - py) / (48 / (w / 2));
            screenY = (px + py) / (48 / (h / 2));
        } else {
            screenX = DrawUtil.fixedDiv(px - py << 8, DrawUtil.fixedDiv(12288, (w << 8) / 2)) >> 8;
            screenY = DrawUtil.fixedDiv(px + py << 8, DrawUtil.fixedDiv(12288, (h << 8) / 2)) >> 8;
        }
        return new int[] { screenX, screenY };
    }

    /**
     * Inverse of gridToScreen in 8.8 fixed point; the results are grid pixels, where a multiple of
     * 48 is one tile.
     */
    private static int[] screenToGrid(int px, int py, int w, int h) {
        if (guard2 != Checks.guardValues[2]) {
            return null;
        }
        // Uses full cell sizes where gridToScreen uses half sizes, so the axes come out at the
        // same grid scale.
        int scaleX = DrawUtil.fixedDiv(12288, w << 8);
        int scaleY = DrawUtil.fixedDiv(12288, h << 8);
        int x = DrawUtil.fixedMul(px << 8, scaleX) + DrawUtil.fixedMul(py << 8, scaleY);
        int y = DrawUtil.fixedMul(py << 8, scaleY) - DrawUtil.fixedMul(px << 8, scaleX);
        return new int[] { x >> 8, y >> 8 };
    }

    /**
     * Draws the HUD strip: level count and experience bar, the three resources and the population
     * of side 0.
     */
    private void drawHud(Graphics graphics) {
        if (guard4 != Checks.guardValues[4]) {
            return;
        }
        int baseY = 0;
        Display.useFontMetrics = true;
        DrawUtil.setClip(graphics, baseY, 0, 240, hudHeight);
        graphics.setColor(3221272);
        // The strip is filled above a darker bar, which the experience bar then covers in part.
        graphics.fillRect(0, baseY, 240, hudHeight - progressBarH);
        graphics.setColor(525571);
        graphics.fillRect(0, hudHeight - progressBarH, 240, progressBarH);
        int y = hudHeight - progressBarH;
        int iconWidth = hudFrames[1].width;
        int textY = Display.useFontMetrics ? 0 : 1;
        hudFrames[0].draw(graphics, 0, y / 2 + baseY, 6);
        if (Display.useFontMetrics) {
            DrawUtil.drawText(DrawUtil.hudFont, graphics, levelPoints + "", levelCountX, textY, 20);
        } else {
            drawDigits(graphics, levelPoints + "", levelCountX, textY, 20);
        }
        graphics.setColor(47616);
        // Progress bar width as a percentage. For example, xpShown = 6000 and levelPoints = 1 give
        // 100 * 6000 / 6000 = 100, which is the full 240 pixels; a larger value would overflow the
        // bar.
        int percent = (100 * xpShown) / ((levelPoints + 1) * 3000);
        graphics.fillRect(0, hudHeight - progressBarH, (percent * 240) / 100, progressBarH);
        hudFrames[1].draw(graphics, resource0X, y / 2 + baseY, 6);
        if (Display.useFontMetrics) {
            DrawUtil.drawText(DrawUtil.hudFont, graphics, resourceStock[0][0] + "", resource0X + iconWidth + 1, textY, 20);
        } else {
            drawDigits(graphics, resourceStock[0][0] + "", resource0X + iconWidth + 1, textY, 20);
        }
        hudFrames[2].draw(graphics, resource1X, y / 2 + baseY, 6);
        if (Display.useFontMetrics) {
            DrawUtil.drawText(DrawUtil.hudFont, graphics, resourceStock[0][1] + "", resource1X + iconWidth + 1, textY, 20);
        } else {
            drawDigits(graphics, resourceStock[0][1] + "", resource1X + iconWidth + 1, textY, 20);
        }
        hudFrames[3].draw(graphics, resource2X, y / 2 + baseY, 6);
        if (Display.useFontMetrics) {
            DrawUtil.drawText(DrawUtil.hudFont, graphics, resourceStock[0][2] + "", resource2X + iconWidth + 1, textY, 20);
        } else {
            drawDigits(graphics, resourceStock[0][2] + "", resource2X + iconWidth + 1, textY, 20);
        }
        hudFrames[4].draw(graphics, populationX, y / 2 + baseY, 6);
        if (Display.useFontMetrics) {
            DrawUtil.drawText(
                    DrawUtil.hudFont, 
                    graphics, 
                    popCounts[0] + "/" + popCaps[0], 
                    populationX + iconWidth + 0, 
                    textY, 
                    20);
        } else {
            drawDigits(
                    graphics, 
                    popCounts[0] + "/" + popCaps[0], 
                    populationX + iconWidth + 0, 
                    textY, 
                    20);
        }
        DrawUtil.resetClip(graphics);
        Display.useFontMetrics = false;
    }
    
    /**
     * Draws a number with the digit sprites; the text may hold only digits and '/', which uses
     * sprite 10.
     */
    private static void drawDigits(Graphics graphics, String digits, int x, int y, int anchor) {
        if (guard5 != Checks.guardValues[5]) {
            return;
        }
        int drawX;
        int j;
        drawX = x;
        for (j = 0; j < digits.length(); j++) {
            int idx = digits.charAt(j) == '/' ? 10 : digits.charAt(j) - '0';
            digitSprites[idx].draw(graphics, drawX, y, anchor);
            drawX += digitSprites[idx].width;
        }
    }

    /**
     * Draws the pause or resume icon, the status line, the current message with its icon, and the
     * soft keys.
     */
    private void drawOverlay(Graphics graphics) {
        if (guard0 != Checks.guardValues[0]) {
            return;
        }
        if (overviewShown || paused) {
            if (iconBlinkOn) {
                pauseIcons[0].draw(graphics, 236, hudHeight + 4, 24);
            }
        } else if (resumeIconTimer > 0) {
            pauseIcons[1].draw(graphics, 236, hudHeight + 4, 24);
        }
        // Soft key set 1 is used while a menu, the overview, placing, targeting or a selection is
        // active, and set 4 otherwise; 16 is added in free cursor mode.
        int mask = ((menuOpen || overviewShown
                             || mapCursor.phase == 1 
                             || mapCursor.phase == 2) 
                        || hasSelection(0)) 
                ? 1 : 4;
        if (!overviewShown && !menuOpen && mapCursor.phase == 0) {
            mask |= 16;
        }
        if (menuOpen) {
            if (messageLines == null) {
                paintPanel(graphics);
            }
        } else if (!overviewShown && statusText != null && mapCursor.phase != 1 && mapCursor.phase != 2) {
            int y = 318 - DrawUtil.fontHeights[DrawUtil.hudFont] / 2;
            int x = DrawUtil.softKeyIcons[0].width + 6;
            if (statusIcon != null) {
                statusIcon.draw(graphics, x, y - 1, 6);
                x += statusIcon.width + 1;
            }
            DrawUtil.drawText(DrawUtil.hudFont, graphics, statusText, x, 318, 68);
        }
        if (!overviewShown && currentMessage != null) {
            messageIcon.drawTopLeft(graphics, 1, hudHeight + 1);
            int x = messageIcon.width + 2;
            int y = hudHeight + 1;
            for (int i = 0; i < currentMessage.length; i++) {
                DrawUtil.drawText(DrawUtil.hudFont, graphics, currentMessage[i], x, y, 20);
                y += DrawUtil.fontHeights[DrawUtil.hudFont] + 1;
            }
        }
        DrawUtil.drawSoftKeys(graphics, mask);
    }

    /**
     * Tests a rectangle in board pixels against the view, including touching edges.
     */
    public final boolean intersectsView(int px, int py, int w, int h) {
        if (guard7 != Checks.guardValues[7]) {
            return false;
        }
        int top = originY;
        int bottom = top + viewHeight;
        int left = originX;
        int right = left + 240;
        return py <= bottom && py + h >= top && px <= right && px + w >= left;
    }

    public final void showMessage(String text) {
        if (guard4 != Checks.guardValues[4]) {
            return;
        }
        queueMessage(text, -1, -1);
    }

    /**
     * Unlike queueMessage there is no duplicate check; the target is a one-element array holding
     * the serialId, which updateMessages resolves with findUnitById.
     */
    public final void queueMessageWithObject(String text, Unit object) {
        if (guard5 != Checks.guardValues[5]) {
            return;
        }
        messageQueue.addElement(text);
        messageTargets.addElement(new int[] { object.serialId });
    }

    /**
     * Messages whose text is already queued are dropped. row and col of -1 mean no highlight.
     */
    public final void queueMessage(String text, int row, int col) {
        if (guard3 != Checks.guardValues[3]) {
            return;
        }
        boolean dup = false;
        Enumeration e = messageQueue.elements();
        while (e.hasMoreElements()) {
            if (text.equals(e.nextElement())) { dup = true; break; }
        }
        if (!dup) {
            messageQueue.addElement(text);
            messageTargets.addElement(new int[] { row, col });
        }
    }

    /**
     * Shows queued messages one at a time for 40 frames each. A message with a target keeps the
     * jump key pointing at that cell or unit for 100 frames.
     */
    private void updateMessages() {
        if (guard3 != Checks.guardValues[3]) {
            return;
        }
        if (currentMessage == null) {
            if (messageQueue.size() > 0) {
                String text = (String)messageQueue.elementAt(0);
                int[] args = (int[])messageTargets.elementAt(0);
                currentMessage = DrawUtil.wrapText(
                        text, 240 - messageIcon.width - pauseIcons[0].width - 6, DrawUtil.hudFont);
                // A two-element target is a cell, where -1 means none; a one-element target is a
                // unit id.
                if (args.length == 2) {
                    if (args[0] != -1) {
                        alertRow = args[0];
                        alertCol = args[1];
                    }
                } else {
                    alertUnit = findUnitById(args[0]);
                }
                messageQueue.removeElementAt(0);
                messageTargets.removeElementAt(0);
                messageTimer = 40;
                highlightTimer = 100;
            }
        } else {
            messageTimer--;
            if (messageTimer <= 0) {
                currentMessage = null;
            }
        }
        if (bannerTimer > 0) {
            bannerTimer--;
        }
        if (highlightTimer > 0) {
            highlightTimer--;
            if (highlightTimer <= 0) {
                alertRow = -1;
                alertCol = -1;
                alertUnit = null;
            }
        }
    }

    /**
     * Queues a path search for a unit, replacing any request it already has. Side 0's requests go
     * to a separate queue so they are served ahead of the others each frame. Coordinates are
     * stored as bytes, so they must stay within 0 to 127.
     */
    public final void requestPath(Unit unit, int startX, int startY, int targetX, int targetY) {
        if (guard3 != Checks.guardValues[3]) {
            return;
        }
        if (hasPathRequest(unit)) {
            removePending(unit);
        }
        if (unit.getOwner() == 0) {
            playerPathUnits.addElement(unit);
            playerPathRequests.addElement(new byte[] { (byte)startX, (byte)startY, (byte)targetX, (byte)targetY });
            return;
        }
        aiPathUnits.addElement(unit);
        aiPathRequests.addElement(new byte[] { (byte)startX, (byte)startY, (byte)targetX, (byte)targetY });
    }

    public final boolean hasPathRequest(Unit unit) {
        if (guard3 != Checks.guardValues[3]) {
            return false;
        }
        return playerPathUnits.contains(unit) || aiPathUnits.contains(unit);
    }

   /**
    * Drops a unit's request from whichever queue holds it, removing unit and request at the same
    * index so the two Vectors stay in step.
    */
   private void removePending(Unit unit) {
      if (guard7 != Checks.guardValues[7]) {
         return;
      }
      int index;
      if((index = this.playerPathUnits.indexOf(unit)) != -1) {
         this.playerPathUnits.removeElementAt(index);
         this.playerPathRequests.removeElementAt(index);
         return;
      }
      int deferredIndex;
      if((deferredIndex = this.aiPathUnits.indexOf(unit)) != -1) {
         this.aiPathUnits.removeElementAt(deferredIndex);
         this.aiPathRequests.removeElementAt(deferredIndex);
      }
   }

   /**
    * Each queue gets three slices of up to 20 expansions per frame, side 0's first.
    */
   private void processPending() {
      if (guard3 != Checks.guardValues[3]) {
         return;
      }
      this.processQueue(this.playerPathUnits, this.playerPathRequests, 3);
      this.processQueue(this.aiPathUnits, this.aiPathRequests, 3);
   }

   /**
    * Only the head of the queue is searched. The search state in searchNode, openList and
    * nodeIndex is not reset when the step budget runs out, so the next slice resumes the same
    * request. That is only correct because the head stays the same until its search finishes.
    */
   private void processQueue(Vector units, Vector requests, int count) {
      if (guard2 != Checks.guardValues[2]) {
         return;
      }

      // The three slices may finish one request and start the next within the same frame.
      for(int step = 0; step < count; ++step) {
         if(units.size() > 0) {
            Unit unit = (Unit)units.elementAt(0);
            byte[] request = (byte[])requests.elementAt(0);
            int[] path;
            // A non-empty path is handed to the unit; null means no path exists; an empty array
            // means the budget ran out and the request stays at the head.
            if((path = this.findPath(request[0], request[1], request[2], request[3], 20)) != null && path.length > 0) {
               this.removePending(unit);
               unit.setPath(path, true);
               this.searchNode = null;
               this.openList = null;
               this.nodeIndex = null;
            } else if(path == null) {
               this.removePending(unit);
               this.searchNode = null;
               this.openList = null;
               this.nodeIndex = null;
            }

            // Both the no-path and the still-searching results clear slots[1] and stop the unit
            // for now.
            if(path == null || path.length == 0) {
               unit.slots[1] = null;
               unit.stop();
            }
         }
      }

   }

   /**
    * Returns true when none of the eight neighbours is open and walkable. With a nonzero
    * checkBlocked, a neighbour also counts only if hasFlag(1, 0, x, y) is false. The centre cell
    * itself is ignored.
    */
   private boolean isDeadEnd(int centerX, int centerY, int checkBlocked) {
      if (guard1 != Checks.guardValues[1]) {
         return false;
      }

      for(int x = centerX - 1; x <= centerX + 1; ++x) {
         for(int y = centerY - 1; y <= centerY + 1; ++y) {
            // The check runs over the eight cells around the centre.
            if((x != centerX || y != centerY) && this.inBounds(x, y) && this.isWalkableCell(x, y) && (checkBlocked == 0 || !this.hasFlag(1, 0, x, y))) {
               return false;
            }
         }
      }

      return true;
   }

   // A* search over the map grid; the open list and node index survive between calls,
   // so an empty result means the step budget ran out before the target was reached.
   private int[] findPath(int startX, int startY, int targetX, int targetY, int maxSteps) {
      if (guard0 != Checks.guardValues[0]) {
         return null;
      }

      if(startX == targetX && startY == targetY) {
         return new int[]{startX, startY};
      }
      // A new search for a target off the map or without a walkable neighbour fails at once; a
      // resumed search skips this check.
      if(this.nodeIndex == null && (this.isDeadEnd(targetX, targetY, 0) || !this.inBounds(targetX, targetY))) {
         return null;
      }
      try {
         if(this.nodeIndex == null) {
            // A fresh search seeds the start node as open, with zero cost.
            this.searchNode = new LinkedBox(null, startX, startY, 0, 0, 0, 1);
            this.nodeIndex = new Hashtable();
            // Nodes are keyed by row * mapCols + column, narrowed to a short. Keys are distinct
            // only while mapRows * mapCols stays within the short range.
            this.nodeIndex.put(new Short((short)(startX * this.mapCols + startY)), this.searchNode);
            this.openList = new Vector();
         }

         for(int step = 0; maxSteps == -1 || step < maxSteps; ++step) {
            if(this.searchNode == null) {
               return null;
            }

            // The node being expanded is closed, state 2; state 1 means it is on the open list.
            this.searchNode.listState = 2;
            for(int dx = -1; dx <= 1; ++dx) {
               for(int dy = -1; dy <= 1; ++dy) {
                  int nextX = this.searchNode.gridX + dx;
                  int nextY = this.searchNode.gridY + dy;
                  boolean blocked = false;
                  // diagonal steps may not cut a corner
                  if(Math.abs(dx) + Math.abs(dy) == 2 && (!this.isWalkableCell(nextX, nextY - dy) || !this.isWalkableCell(nextX - dx, nextY))) {
                     blocked = true;
                  }

                  if(!blocked) {
                     int fromKind = this.getTileIndex(this.searchNode.gridX, this.searchNode.gridY);
                     int toKind = this.inBounds(nextX, nextY) ? this.getTileIndex(nextX, nextY) : -1;
                     int direction = directionBetween(this.searchNode.gridX, this.searchNode.gridY, nextX, nextY);

                     // stepRules holds triples of (side, kind, direction). Side 0 matches the
                     // kind of the cell being left and side 1 the kind of the cell being entered.
                     // A match with the step's direction forbids the step. A cell that is out
                     // of bounds has kind -1.
                     for(int rule = 0; rule < stepRules.length; rule += 3) {
                        if((stepRules[rule] == 0 && stepRules[rule + 1] == fromKind || stepRules[rule] == 1 && stepRules[rule + 1] == toKind)
                              && stepRules[rule + 2] == direction) {
                           blocked = true;
                           break;
                        }
                     }
                  }

                  if(!blocked) {
                     // Reaching the target ends the search at once, before the open list is
                     // touched.
                     if(nextX == targetX && nextY == targetY) {
                        return this.buildPath(startX, startY, nextX, nextY);
                     }
                     LinkedBox known;
                     if(nextX >= 0 && nextX < this.mapRows && nextY >= 0 && nextY < this.mapCols
                           && ((known = (LinkedBox)this.nodeIndex.get(new Short((short)(nextX * this.mapCols + nextY)))) == null || known.listState != 2)) {
                        if(this.isWalkableCell(nextX, nextY)) {
                           int cost;
                           if(Math.abs(dy) + Math.abs(dx) == 2) {
                              // Straight steps cost 256 and diagonal ones 361, about 256 times the
                              // square root of 2; the estimate is the row plus column distance
                              // times 256.
                              cost = this.searchNode.costSoFar + 361;
                           } else {
                              cost = this.searchNode.costSoFar + 256;
                           }

                           int estimate = (Math.abs(nextX - targetX) + Math.abs(nextY - targetY)) << 8;
                           int total = cost + estimate;
                           if(known == null || known.listState != 1) {
                              LinkedBox node = new LinkedBox(this.searchNode, nextX, nextY, cost, estimate, total, 1);
                              this.nodeIndex.put(new Short((short)(nextX * this.mapCols + nextY)), node);
                              boolean inserted = false;

                              // The open list stays sorted by total score through a linear insert,
                              // so its first element is always the best node.
                              for(int index = 0; index < this.openList.size(); ++index) {
                                 LinkedBox other = (LinkedBox)this.openList.elementAt(index);
                                 if(node.totalScore < other.totalScore) {
                                    this.openList.insertElementAt(node, index);
                                    inserted = true;
                                    break;
                                 }
                              }

                              if(!inserted) {
                                 this.openList.addElement(node);
                              }
                              continue;
                           }

                           // A shorter route to an open node takes over its parent and scores, but
                           // the node keeps its place in the list.
                           if(cost < known.costSoFar) {
                              known.parentNode = this.searchNode;
                              known.costSoFar = cost;
                              known.totalScore = total;
                           }
                        } else if(nextX == targetX && nextY == targetY) {
                           return this.buildPath(startX, startY, nextX, nextY);
                        }
                     }
                  }
               }
            }

            // An empty open list sets searchNode to null, so the next step returns null, meaning
            // no path exists.
            if(this.openList.size() == 0) {
               this.searchNode = null;
            } else {
               this.searchNode = (LinkedBox)this.openList.elementAt(0);
               this.openList.removeElementAt(0);
            }
         }
      } catch (Exception ignored) {
      }
      // Running out of steps, or an exception, returns an empty array, which processQueue treats
      // as unfinished.
      return new int[0];
   }

   /**
    * Follows parent links from searchNode back to the origin cell and then reverses them into a
    * flat array of row, column pairs. The origin itself is left out. This consumes searchNode,
    * which ends at the origin node or null.
    */
   private int[] buildPath(int startX, int startY, int endX, int endY) {
      if (guard0 != Checks.guardValues[0]) {
         return null;
      }
      Vector points = new Vector();
      // The target cell is added first and the parents follow, so the list runs backwards until it
      // is reversed.
      points.addElement(new int[]{endX, endY});

      while(this.searchNode != null && (this.searchNode.gridX != startX || this.searchNode.gridY != startY)) {
         points.addElement(new int[]{this.searchNode.gridX, this.searchNode.gridY});
         this.searchNode = this.searchNode.parentNode;
      }

      int[] path = new int[points.size() << 1];
      int index = points.size() - 1;
      int offset = 0;

      while(index >= 0) {
         int[] point = (int[])points.elementAt(index);
         // Values are cast to short on the way in, which does not change cells on the map.
         path[offset] = (short)point[0];
         path[offset + 1] = (short)point[1];
         --index;
         offset += 2;
      }

      return this.trimPath(path, startX, startY);
   }

   // Cuts the path after its last walkable cell.
   private int[] trimPath(int[] path, int startX, int startY) {
      if (guard4 != Checks.guardValues[4]) {
         return null;
      }

      // The search is from the end of the path toward its start.
      for(int index = path.length - 2; index >= 0; index -= 2) {
         if(this.isWalkableCell(path[index], path[index + 1])) {
            int[] trimmed = new int[index + 2];
            System.arraycopy(path, 0, trimmed, 0, trimmed.length);
            return trimmed;
         }
      }

      // If no cell is walkable, the unit is given its start cell.
      return new int[]{startX, startY};
   }

   public final void openSpecialItems() {
      if (guard2 != Checks.guardValues[2]) {
         return;
      }

      // The item screen opens only when findUnitOfKind(3, 1, 0) finds a unit. Otherwise text 149 is
      // shown instead.
      if(this.findUnitOfKind(3, 1, 0) == null) {
         showDialog(null, DrawUtil.getText(149), false);
         return;
      }
      // The item screen always opens on the first entry of row 0 with all rows scrolled to the
      // start.
      this.specialRow = 0;
      this.specialCol = 0;
      this.specialRowTops = new int[3];
      // Builds one row of values per specialRows row by looking each entry up in specialIconItems. The rows
      // are drawn by paintList and are dropped again when the screen closes.
      this.specialIcons = new int[specialRows.length][];

      for(int row = 0; row < this.specialIcons.length; ++row) {
         this.specialIcons[row] = new int[specialRows[row].length];

         for(int col = 0; col < this.specialIcons[row].length; ++col) {
            this.specialIcons[row][col] = specialIconItems[specialRows[row][col]];
         }
      }

      this.updateLabel();
      this.screenMode = this.stateItems;
      // This screen ticks every 100 units of delay; leaving it by F2 or by using an item restores 10.
      DrawUtil.tickDelay = 100;
      if(DrawUtil.hintEnabled && !DrawUtil.hintShown[1]) {
         DrawUtil.hintShown[1] = true;
         // The first visit may show a hint dialog without options.
         showDialog(DrawUtil.getText(47), DrawUtil.getText(95), true);
      }
   }

   /**
    * Cancel closes the item screen; left and right move within a row; up and down change rows,
    * keeping the screen column; select or confirm uses the item.
    */
   private void handleSpecialInput() {
      if (guard6 != Checks.guardValues[6]) {
         return;
      }
      boolean moved = false;
      if(DrawUtil.isKeyPressed(128)) {
         this.screenMode = this.stateIdle;
         this.specialIcons = null;
         DrawUtil.tickDelay = 10;
      } else if(DrawUtil.isKeyRepeated(4)) {
         --this.specialCol;
         moved = true;
      } else if(DrawUtil.isKeyRepeated(8)) {
         ++this.specialCol;
         moved = true;
      } else if(DrawUtil.isKeyRepeated(1)) {
         if(this.specialRow > 0) {
            // Moving between rows adjusts the column by the difference of the two rows' window
            // tops.
            this.specialCol += this.specialRowTops[this.specialRow - 1] - this.specialRowTops[this.specialRow];
            --this.specialRow;
            moved = true;
         }
      } else if(DrawUtil.isKeyRepeated(2)) {
         if(this.specialRow < 2) {
            this.specialCol += this.specialRowTops[this.specialRow + 1] - this.specialRowTops[this.specialRow];
            ++this.specialRow;
            moved = true;
         }
      } else if(DrawUtil.isKeyPressed(16) || DrawUtil.isKeyPressed(64)) {
         this.useSpecialItem();
      }

      if(moved) {
         this.refreshCursor(true);
         this.updateLabel();
      }

   }

   /**
    * Clamps the item screen cursor and its row's window through clampScroll, wrapping when asked.
    */
   private void refreshCursor(boolean wrap) {
      if (guard7 != Checks.guardValues[7]) {
         return;
      }
      int[] clamped = clampScroll(specialRows[this.specialRow].length, this.specialCol, this.specialRowTops[this.specialRow], this.specialVisible, wrap);
      this.specialCol = clamped[0];
      this.specialRowTops[this.specialRow] = clamped[1];
   }

   private void updateLabel() {
      if (guard0 != Checks.guardValues[0]) {
         return;
      }

      // The label describes the item under the cursor.
      this.cursorLabel = this.describeSpecialItem(specialRows[this.specialRow][this.specialCol]);
   }

   /**
    * Draws the item screen: the HUD, the current age name, the screen image, the item's label and
    * stock, then the three rows with their icons.
    */
   private void drawSpecialItems(Graphics graphics) {
      if (guard6 != Checks.guardValues[6]) {
         return;
      }

      this.drawHud(graphics);
      byte item = specialRows[this.specialRow][this.specialCol];
      int top = this.hudHeight;
      int lineHeight = DrawUtil.fontHeights[DrawUtil.currentFont];
      graphics.setColor(0);
      graphics.fillRect(0, top, 240, lineHeight);
      DrawUtil.drawText(DrawUtil.currentFont, graphics, getAgeName(this.ageLevels[0]), 120, top, 17);
      itemScreenImage.draw(graphics, 0, top + lineHeight);
      int y = 320 - 3 * DrawUtil.panelImage.height - lineHeight - 1;
      graphics.setColor(3221272);
      graphics.fillRect(0, y, 240, lineHeight);
      DrawUtil.drawText(DrawUtil.currentFont, graphics, this.cursorLabel, 2, y, 20);
      // An unlimited stock of -1 shows text 117; any other stock shows its count through template
      // 116.
      DrawUtil.drawText(DrawUtil.currentFont, graphics, DrawUtil.formatText(116, new String[]{this.specialStock[item] == -1 ? DrawUtil.getText(117) : "" + this.specialStock[item]}), 238, y, 24);
      int rowY = y + lineHeight;

      for(int row = 0; row < 3; ++row) {
         int iconY = rowY + (DrawUtil.panelImage.height - DrawUtil.arrowSprites[0].height) / 2;
         this.paintedRow = row;
         paintList(graphics, this.specialListX, rowY, this.specialLeftArrowX, this.specialRightArrowX, iconY, this.specialIcons[row], this.specialRowTops[row], this.specialVisible, row == this.specialRow ? this.specialCol : -1, 2);
         itemRowIcons[row].draw(graphics, 2, rowY + 2);
         rowY += DrawUtil.panelImage.height;
      }

      // Soft key set 3 appears only when the same conditions that useSpecialItem checks are met.
      DrawUtil.drawSoftKeys(graphics, this.levelPoints > 0 && this.ageLevels[0] >= this.specialRow && this.specialStock[item] != 0 ? 3 : 1);
   }

   private void useSpecialItem() {
      if (guard5 != Checks.guardValues[5]) {
         return;
      }

      byte item = specialRows[this.specialRow][this.specialCol];
      // An action needs levelPoints above zero, ageLevels[0] at least the row index, and a nonzero
      // item count.
      if(this.levelPoints > 0 && this.ageLevels[0] >= this.specialRow && this.specialStock[item] != 0) {
         short[] command;
         // Type 8 commands act on a tile. The tile is taken from the unit found by
         // findUnitOfKind(3, 1, 0), otherwise from a spare unit, otherwise from findUnitOfKind(2,
         // -1, 0). A row of -1 skips the command.
         if((command = specialCommands[item])[0] == 8) {
            int tileX;
            int tileY;
            Unit unit;
            if((unit = this.findUnitOfKind(3, 1, 0)) != null) {
               tileX = unit.tileRow;
               tileY = unit.tileCol;
            } else {
               Unit spare;
               if((spare = this.findCarrier()) == null) {
                  spare = this.findUnitOfKind(2, -1, 0);
               }

               tileX = spare.tileRow;
               tileY = spare.tileCol;
            }

            // The command is skipped when the chosen unit's row is -1.
            if(tileX != -1) {
               // The expanded command 8 spawns command[2] troops of type command[1] for side 0
               // around that cell.
               this.executeCommand(new short[]{command[0], command[1], 0, (short)tileX, (short)tileY, command[2]});
               this.mapCursor.setTile(tileX, tileY);
               this.cursorDirty = true;
            }
         } else {
            // For other commands, command[1] picks which of the three argument slots receives
            // command[2]. The remaining slots are zero.
            this.executeCommand(new short[]{command[0], command[1] == 0 ? command[2] : 0, command[1] == 1 ? command[2] : 0,
                  command[1] == 2 ? command[2] : 0});
         }

         // Every use costs one level point.
         --this.levelPoints;
         // a count of -1 means the item is unlimited
         if(this.specialStock[item] > 0) {
            --this.specialStock[item];
         }

         // The board images are reloaded before the battle screen returns.
         DrawUtil.beginLoading();
         DrawUtil.releaseImages();
         loadImages(true);
         this.showBattle();
         this.screenMode = this.stateIdle;
         DrawUtil.tickDelay = 10;
         DrawUtil.finishLoading();
      }
   }

   private void showTextScreen(String text) {
      if (guard0 != Checks.guardValues[0]) {
         return;
      }

      // Text is wrapped to 230 pixels, and the screen takes over drawing and input.
      this.screenTextLines = DrawUtil.wrapText(text, 230, DrawUtil.currentFont);
      this.screenMode = this.stateMessage;
   }

   private void drawTextScreen(Graphics graphics) {
      if (guard0 != Checks.guardValues[0]) {
         return;
      }

      DrawUtil.fillBackground(graphics, 0);
      // The block of lines is centred vertically, each line centred at x 120.
      int y = (320 - this.screenTextLines.length * DrawUtil.fontHeights[DrawUtil.currentFont]) / 2;

      for(int line = 0; line < this.screenTextLines.length; ++line) {
         DrawUtil.drawText(DrawUtil.currentFont, graphics, this.screenTextLines[line], 120, y, 17);
         y += DrawUtil.fontHeights[DrawUtil.currentFont];
      }

      if(this.screenTextMode == 0) {
         DrawUtil.drawSoftKeys(graphics, 2);
      }

   }

   /**
    * Closes the text screen by key or by timer and starts the transition in screenTextCommand;
    * nothing happens while a transition is running.
    */
   private void updateTextScreen() {
      if (guard4 != Checks.guardValues[4]) {
         return;
      }
      if(DrawUtil.isTransitioning()) {
         return;
      }

      boolean done = false;
      if(this.screenTextMode == 1) {
         if(!DrawUtil.isKeyPressed(16) && !DrawUtil.isKeyPressed(64)) {
            // In state 1 the screen closes on its own once screenTextTimer reaches zero. A key press
            // closes it at once, with transition 7.
            done = --this.screenTextTimer <= 0;
         } else {
            this.screenTextCommand = 7;
            done = true;
         }
      } else if(DrawUtil.isKeyPressed(16) || DrawUtil.isKeyPressed(64)) {
         done = true;
      }

      if(done) {
         this.screenTextClosed = true;
         DrawUtil.resetKeys();
         DrawUtil.startTransition(false, this.screenTextCommand);
      }

   }

   /**
    * Continues after a transition. The numbers match those passed to DrawUtil.startTransition in
    * this class: 5 returns to the battle, 6 shows a text screen from transitionArgs, 7 shows the
    * results, 8 restarts the level and 9 starts the credits.
    */
   public final void handleCommand(int command) {
      if (guard6 != Checks.guardValues[6]) {
         return;
      }

      switch(command) {
      case 5:
         DrawUtil.setPaused(false);
         this.showBattle();
         this.screenMode = this.stateIdle;
         return;
      case 6:
         switchToMenu();
         this.showTextScreen(DrawUtil.getText(DrawUtil.transitionArgs[0]));
         return;
      case 7:
         if(this.creditImage != null) {
            this.clearCredits();
         }

         this.showStageResult();
         return;
      case 8:
         this.currentEvent = null;
         this.reloadLevel();
         return;
      case 9:
         this.startCredits();
         break;
      default:
         break;
      }

   }

   // Restarts the stage, or the skirmish map, from its beginning.
   private void reloadLevel() {
      if (guard6 != Checks.guardValues[6]) {
         return;
      }
      saveData = null;
      DrawUtil.startStage(DrawUtil.gameMode, DrawUtil.gameMode == 1 ? DrawUtil.selectedMap : DrawUtil.currentStage);
   }

   /**
    * Shows a dialog: with noOptions it is a plain message, otherwise it offers
    * DrawUtil.dialogOptions.
    */
   private static void showDialog(String title, String message, boolean noOptions) {
      if (guard7 != Checks.guardValues[7]) {
         return;
      }

      Choice dialog = DrawUtil.createChoice(title, message, null, noOptions ? null : DrawUtil.dialogOptions);
      if(noOptions) {
         dialog.dialogKind = DrawUtil.MESSAGE;
      }

      DrawUtil.showChoice(dialog, true, false);
      DrawUtil.tickDelay = 10;
   }

   /**
    * Starts the credits: the image starts at x 0 and the text at 81920, which is 320 << 8, just
    * below the screen. Text 100 holds the number of credit lines, which are texts 101 onward.
    */
   private void startCredits() {
      if (guard7 != Checks.guardValues[7]) {
         return;
      }
      this.creditImage = new Sprite(65593);
      this.creditImageX = 0;
      this.creditTextY = 81920;
      StringBuffer buffer = new StringBuffer();
      buffer.append(DrawUtil.getText(296) + "\n\n\n\n\n\n\n\n\n\n");
      int lineCount = Integer.parseInt(DrawUtil.getText(100));

      for(int line = 0; line < lineCount; ++line) {
         buffer.append(DrawUtil.getText(101 + line) + "\n\n\n");
      }

      this.creditRows = DrawUtil.wrapText(buffer.toString(), 230, DrawUtil.currentFont);
      Sound.play(3, new int[]{0});
      this.screenMode = this.stateCredits;
   }

   private void updateCredits() {
      if (guard6 != Checks.guardValues[6]) {
         return;
      }
      // The image slides 85/256 of a pixel left per frame until its right edge reaches the
      // screen's right edge.
      int lineHeight = DrawUtil.fontHeights[DrawUtil.currentFont];
      // positions are kept in 8.8 fixed point
      if(this.creditImageX >> 8 > -(this.creditImage.width - 240)) {
         this.creditImageX -= 85;
      }

      // Once the last line has scrolled above the top, transition 7 leads to the results;
      // otherwise the text rises 170/256 of a pixel per frame.
      if((this.creditTextY >> 8) + this.creditRows.length * lineHeight < -lineHeight) {
         if(!DrawUtil.isTransitioning()) {
            DrawUtil.startTransition(false, 7);
         }
      } else {
         this.creditTextY -= 170;
      }

      // Select or confirm skips to the results at once.
      if((DrawUtil.isKeyPressed(16) || DrawUtil.isKeyPressed(64)) && !DrawUtil.isTransitioning()) {
         DrawUtil.startTransition(false, 7);
      }

   }

   private void clearCredits() {
      if (guard6 != Checks.guardValues[6]) {
         return;
      }

      this.creditImage = null;
      this.creditRows = null;
   }

   /**
    * Draws the sliding image centred at y 160 and only the credit lines that are on screen.
    */
   private void drawCredits(Graphics graphics) {
      if (guard3 != Checks.guardValues[3]) {
         return;
      }

      int lineHeight = DrawUtil.fontHeights[DrawUtil.currentFont];
      DrawUtil.fillBackground(graphics, 0);
      this.creditImage.draw(graphics, this.creditImageX >> 8, 160, 6);
      int y = this.creditTextY >> 8;

      for(int line = 0; line < this.creditRows.length; ++line) {
         if(y > -lineHeight && y + lineHeight < 320 + lineHeight) {
            DrawUtil.drawText(DrawUtil.currentFont, graphics, this.creditRows[line], 120, y, 17);
         }

         y += lineHeight;
      }

   }

   /**
    * Each sprite set is split into enough frames for the highest kind used. tileSpriteCodes is read in
    * pairs, with the kind as the first byte. For example, kinds 3 and 102 give 4 front frames and
    * 3 back frames.
    */
   public static void loadImages(boolean showProgress) {
      // Returns without loading when the guard check fails, leaving the earlier sprite sets in
      // place.
      if (guard4 != Checks.guardValues[4]) {
         return;
      }
      int frontCount = 0;
      int backCount = 0;

      // kinds below 100 use the front sprite sets, the rest the back ones
      for(int index = 0; index < tileSpriteCodes.length; index += 2) {
         byte kind;
         if((kind = tileSpriteCodes[index]) < 100) {
            if(kind + 1 > frontCount) {
               frontCount = kind + 1;
            }
         } else if(kind + 1 - 100 > backCount) {
            backCount = kind + 1 - 100;
         }
      }

      frontTiles = new Sprite(65614).split(frontCount);
      if(showProgress) {
         DrawUtil.setProgress(20);
      }

      backTiles = new Sprite(65616).split(backCount);
      frontTilesDark = new Sprite(65615).split(frontCount);
      backTilesDark = new Sprite(65617).split(backCount);
      if(showProgress) {
         DrawUtil.setProgress(40);
      }

      // 16 outline frames: eight ring pieces plus eight for a blocked placement.
      outlineSprites = new Sprite(65594).split(16);
      bannerFrame = new Sprite(65605);
      if(showProgress) {
         DrawUtil.setProgress(60);
      }

      itemScreenImage = new Sprite(65592);
      itemRowIcons = new Sprite(65588).split(3);
      // Digit sprites load only without low memory, and unloadImages drops them under the same
      // condition.
      if(!Sound.lowMemory) {
         digitSprites = DrawUtil.loadSpriteSet(-1, 11);
      }

      if(showProgress) {
         DrawUtil.setProgress(80);
      }

      if(showProgress) {
         DrawUtil.setProgress(100);
      }

   }

   /**
    * Releases the sets that loadImages creates, except itemScreenImage and itemRowIcons, and then
    * requests garbage collection.
    */
   public static void unloadImages() {
      // Returns without releasing anything when the guard check fails.
      if (guard2 != Checks.guardValues[2]) {
         return;
      }

      frontTiles = null;
      backTiles = null;
      frontTilesDark = null;
      backTilesDark = null;
      bannerFrame = null;
      outlineSprites = null;
      if(!Sound.lowMemory) {
         digitSprites = null;
      }

      System.gc();
   }
}
