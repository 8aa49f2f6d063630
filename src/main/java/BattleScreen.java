import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    public static byte[] spriteData;
    public static byte[] tileFlags;
    public static byte[] tileTypes;
    public static byte[] cellLayerD;
    public static byte[] tileKinds;
    public static byte[] cellFlags;
    public static short[][] frameOffsets;
    public static byte[][] animFrames;
    public static short[] costTable;
    public static byte[] cellLayerG;
    public static short[] levelCounts;
    public static short[] canMove;
    public static short[] offsetsY;
    public static byte[] hintBytes;
    public static short[] sizesW;
    public static byte[] soundBytes2;
    public static byte[] cellLayerJ;
    public static byte[] pathFlags2;
    public static byte[] terrainC;
    public static byte[][] itemLists;
    public static byte[] cellTypes;
    public static byte[] cellOwners;
    public static byte[] cellTimers;
    public static byte[] terrainP;
    public static short[] pathCosts;
    public static byte[][] chunkGrid;
    public static byte[][] bonusTiles;
    public static byte[] cellLayerQ;
    public static byte[] effectData;
    public static byte[] cellLayerS;
    public static byte[][] effectLists;
    public static byte[] effectTypes;
    public static byte[] levelTable;
    public static short[][] abilityTable;
    public static byte[] itemIds;
    public static byte[] itemCounts;
    public static short[] groupTable;
    public static short[] scoreTable;
    public static byte[] healthData;
    public static byte[] tileIndexMap;
    public static short[] bombTimes;
    public static byte[] stageIndex;
    public static byte[] altBytes;
    public static byte[] bonusBytes;
    public static int[] hpValues;
    public static int[] cellSeeds;
    public static byte[] fontBytes;
    public static byte[] depthBytes;
    public static short[][] shortMoves;
    public static byte[][] flagRows;
    public static short[][][] levelLayouts;
    public static byte[] startPositions;
    public static byte[][] spriteSetG;
    public static int[] pageOffsets;
    public static byte[] rulesBytes;
    public static int[] countAdjacent;
    public static byte[] levelBlob;
    public static byte[] heightBytes;
    public static byte[] iconA;
    public static byte[] soundBytes;
    public static byte[] iconC;
    public static byte[] cellLayerL;
    public static byte[] mapBytesM;
    public static byte[][] stageRows;
    public static byte[] mapBytesN;
    public static byte[] mapBytesO;
    public static byte[] mapBytesP;
    public static int[][] cellCoords;
    public static byte[] mapBytesQ;
    public static byte[] mapBytesR;
    public static byte[] mapBytesS;
    public static byte[] mapBytesT;
    public static byte[] iconD;
    public static byte[] markerBytes;
    public static short[] stageCounts;
    public static boolean debugEnabled;
    public int anchorX;
    public int stateIdle;
    public int MODE_PLACE;
    public int MODE_SELECT;
    public int MODE_SCROLL;
    public int playerTop;
    public int viewHeight;
    public int originX;
    public int originY;
    public boolean soundOn;
    public int cursorY;
    public int cellSpacing;
    public int goldX;
    public int lives;
    public int row3Y;
    public int level;
    public int row5Y;
    public short[] moveTable;
    public short[] cursorTable;
    public int cursorIndex;
    public boolean actionPending;
    public int cursor;
    public int cursorRow2;
    public Unit activeNode;
    public boolean hasMessage;
    public int lastAction;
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
    public String[] countRun;
    public int detailHeight;
    public int combo;
    public byte[] tileData;
    public byte[] tileState;
    public int[] tileStates;
    public boolean[] flags;
    public int cameraLeft;
    public int cameraTop;
    public int cameraRight;
    public int cameraBottom;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellWidthBig;
    public static int cellHeightBig;
    public byte[][] paletteBuffer;
    public static boolean hasMapKey;
    public boolean dirty;
    public int portraitW;
    public int portraitH;
    public int exitX;
    public int exitY;
    public int goalCount;
    public int difficulty;
    public Image backImage;
    public Unit focusUnit;
    public Unit[] bombs;
    public Unit bulletObject;
    public Unit[] unitList2;
    public Unit[][] isWalkable;
    public Unit[][] doorObjects;
    public Unit[][] buildPath;
    public Vector[] pathQueues;
    public Unit coinObject;
    public Vector effectList;
    public Vector messageList;
    public byte[][] scrollTables;
    public byte[][] scrollTables2;
    public Unit boardView;
    public boolean cursorVisible;
    public int blinkTimer;
    public int blinkCount;
    public int blinkPeriod;
    public Sprite currentLevel;
    public String statusText;
    public Unit hudObject;
    public static Sprite[] frameSets;
    public static Sprite[] spriteSetB;
    public static Sprite[] numberFrames;
    public static Sprite[] stageTable3;
    public static Sprite[] stageTable4;
    public static Sprite[] hudFrames;
    public static Sprite[] cellSprites;
    public static Sprite[] ribbonFrames;
    public static Sprite messageIcon;
    public static Sprite[] stageTable8;
    public static Sprite[] arrowIcons;
    public static Sprite bannerFrame;
    public static Sprite[] stageTable10;
    public static Sprite stageObject2;
    public static Sprite[] arrowSprites;
    public static Sprite heroMarker;
    public static Sprite[] spriteSetM;
    public static Sprite[] spriteSetN;
    public static Sprite[] digitSprites;
    public static Sprite[][][] cellSpriteGrid;
    public static int[][] levelOffsets;
    public static byte[][][] levelTiles;
    public static byte[][] levelRowCounts;
    public static short[][][] levelWeights;
    public static byte[][][] levelFlags;
    public ZonePlanner[] cellInfo;
    public short[][] cellAttrs;
    public int bonusCounter;
    public int goldValue;
    public int[] bombCounts;
    public int[] maxHpValues;
    public int[] enemyCounts;
    public int[] pathDelay;
    public int[] counters;
    public int pathFlags;
    public byte[] enemyStates;
    public byte[] enemyTimers;
    public byte[][] enemyPaths;
    public boolean[] enabled;
    public int enemyTotal;
    public short[] bulletSpeeds;
    public Vector commandList;
    public Vector frameList;
    public short[] bulletPattern;
    public int bulletDamage;
    public int bannerY;
    public int bannerRows;
    public int bulletIndex;
    public String[] messageLines;
    public Vector messageQueue;
    public Vector messageLog;
    public String[] currentMessage;
    public int messageTimer;
    public int doorIndex;
    public int doorIndex2;
    public Unit doorObject;
    public int highlightTimer;
    public int bannerTimer;
    public int keyTimer;
    public String[] keyNames;
    public boolean paused;
    public boolean gameOver;
    public int resultCode;
    public boolean victory;
    public int resultTimer;
    public int resultScore;
    public static byte[] saveData;
    public static boolean savePending;
    public int stageTime;
    public int elapsedTime;
    public boolean timeUp;
    public int stageCount;
    public static boolean dataReady;
    public static byte[] shuffledOrder;
    public byte[] sequenceTable;
    public Vector pendingNodes;
    public Vector pendingData;
    public Vector deferredNodes;
    public Vector deferredData;
    public Session session;
    public Vector undoStack;
    public Hashtable stateTable;
    public int scrollX;
    public int scrollY;
    public int[] selection;
    public int lastSound;
    public String cursorLabel;
    public int boardLeft;
    public int boardTop;
    public int boardSpan;
    public int[][] cellRows;
    public byte[] cellCounts;
    public int currentRow;
    public boolean exitOpen;
    public int menuState;
    public int menuTimer;
    public int menuCountdown;
    public Sprite creditImage;
    public String[] creditRows;
    public int animFrame;
    public int animTimer;

    // Integrity check values, compared against Checks.guardValues
    public static int guard0 = 6012;
    public static int guard1 = 63150;
    public static int guard2 = 43315;
    public static int guard3 = 43640;
    public static int guard4 = 24041;
    public static int guard5 = 34093;
    public static int guard6 = 44187;
    public static int guard7 = 40982;

    static {
        // All per-level tables are sized for 24 levels. The inner arrays are filled by
        // loadResourceBlock.
        cellSpriteGrid = new Sprite[24][][];
        levelOffsets = new int[24][2];
        levelTiles = new byte[24][][];
        levelRowCounts = new byte[24][];
        levelWeights = new short[24][][];
        levelFlags = new byte[24][][];
    }

    public BattleScreen() {
        stateIdle = 0;
        MODE_PLACE = 1;
        MODE_SELECT = 2;
        MODE_SCROLL = 3;
        soundOn = true;
        cursorRow2 = -1;
        lastAction = -1;
        messageList = new Vector();
        effectList = new Vector();
        cursorVisible = true;
        bulletSpeeds = new short[9];
        commandList = new Vector();
        frameList = new Vector();
        messageQueue = new Vector();
        messageLog = new Vector();
        doorIndex = -1;
        doorIndex2 = -1;
        sequenceTable = (new byte[] {
            0, 6, 4, 2
        });
        new Vector();
        new Vector();
        new Vector();
        new Vector();
        new Vector();
        pendingNodes = new Vector();
        pendingData = new Vector();
        deferredNodes = new Vector();
        deferredData = new Vector();
        // Shared statics are pointed at this instance before any loading, so code run during
        // loading can reach the new screen.
        DrawUtil.instance.screen = this;
        // Unit ids restart from zero for each screen.
        Unit.nextId = 0;
        Unit.world = this;
        DrawUtil.setProgress(10);
        // The full load runs only on the first construction, and setting debugEnabled afterwards
        // marks it as done. Later constructions only reload images and reuse the static tables.
        if(!debugEnabled) {
            initCaches();
            DrawUtil.setProgress(40);
            loadLevelResources();
            DrawUtil.finishLoading();
            DrawUtil.setProgress(70);
            debugEnabled = true;
        } else {
            loadImages(false);
        }
        computeLayout();
        Display.setMode(4);
        DrawUtil.setProgress(80);
        // A pending save takes priority over starting a new session, so none of the new-stage
        // setup below runs on restore.
        if(saveData != null) {
            restoreGame();
        } else {
            initSession();
            // Mode 1 loads the chosen map and queues a fixed opening sequence. Other modes load
            // the stage's start position and copy its layout.
            if(DrawUtil.gameMode == 1) {
                loadLevel(DrawUtil.selectedMap);
                processSection(0);
                frameList.addElement(new short[] {
                    7, 300, 300, 300
                });
                frameList.addElement(new short[] {
                    2, 2, 233
                });
                frameList.addElement(new short[] {
                    4, 0
                });
            } else {
                loadLevel(startPositions[DrawUtil.currentStage]);
                copyLevelLayout();
            }
        }
        if(DrawUtil.hintPending) {
            if(DrawUtil.hintEnabled) {
                int insertAt = 1;
                // In mode 0 the hint goes right after the first queued entry whose code is 10.
                // Otherwise, or when no such entry exists, it goes at position 1.
                if(DrawUtil.gameMode == 0) {
                    for(int i = 0; i < frameList.size(); i++) {
                        short args[] = (short[])frameList.elementAt(i);
                        if(args[0] == 10) {
                            insertAt = i + 1;
                            break;
                        }
                    }
                }
                frameList.insertElementAt(new short[] {
                    0, 98, 1, 88
                }, insertAt);
            }
            // The pending flag is cleared even when hints are disabled, so the hint is offered
            // once at most.
            DrawUtil.hintPending = false;
        }
        DrawUtil.setProgress(95);
        // Mode 1 has no time limit: Integer.MAX_VALUE stands in for an endless stage.
        stageTime = DrawUtil.gameMode != 1 ? pageOffsets[DrawUtil.currentStage] : 0x7fffffff;
        focusUnit = boardView;
        centerView(true);
        processQueue();
        DrawUtil.updateProgress(100, true);
        // The result is always 1 to 3. Other modes cycle it by stage number, while mode 1 picks it
        // at random.
        stageCount = 1 + (DrawUtil.gameMode != 1 ? DrawUtil.currentStage % 3 : DrawUtil.random(3));
    }

    public static void loadAssets() {
        if(guard7 != Checks.guardValues[7]) return;
        try {
            DataInputStream stream;
            // Every read takes the next record from one shared stream. Their order must match the
            // resource layout exactly: moving or removing one line shifts every field after it.
            spriteData = DrawUtil.readBytes((stream = new DataInputStream(new ByteArrayInputStream(DrawUtil.loadResource(65581)))));
            tileFlags = DrawUtil.readBytes(stream);
            tileTypes = DrawUtil.readBytes(stream);
            cellLayerD = DrawUtil.readBytes(stream);
            tileKinds = DrawUtil.readBytes(stream);
            cellFlags = DrawUtil.readBytes(stream);
            hpValues = DrawUtil.readInts(stream);
            cellSeeds = DrawUtil.readInts(stream);
            fontBytes = DrawUtil.readBytes(stream);
            healthData = DrawUtil.readBytes(stream);
            effectTypes = DrawUtil.readBytes(stream);
            levelTable = DrawUtil.readBytes(stream);
            abilityTable = DrawUtil.readShortTable(stream);
            groupTable = DrawUtil.readShorts(stream);
            tileIndexMap = DrawUtil.readBytes(stream);
            bombTimes = DrawUtil.readShorts(stream);
            stageIndex = DrawUtil.readBytes(stream);
            altBytes = DrawUtil.readBytes(stream);
            bonusBytes = DrawUtil.readBytes(stream);
            countAdjacent = DrawUtil.readInts(stream);
            mapBytesN = DrawUtil.readBytes(stream);
            mapBytesO = DrawUtil.readBytes(stream);
            mapBytesP = DrawUtil.readBytes(stream);
            mapBytesQ = DrawUtil.readBytes(stream);
            mapBytesR = DrawUtil.readBytes(stream);
            mapBytesS = DrawUtil.readBytes(stream);
            mapBytesT = DrawUtil.readBytes(stream);
            stageCounts = DrawUtil.readShorts(stream);
            rulesBytes = DrawUtil.readBytes(stream);
            depthBytes = DrawUtil.readBytes(stream);
            shortMoves = DrawUtil.readShortTable(stream);
            flagRows = DrawUtil.readByteTable(stream);
            heightBytes = DrawUtil.readPackedBytes(stream, true);
            cellCoords = DrawUtil.readIntTable(stream);
            cellTimers = DrawUtil.readBytes(stream);
            terrainP = DrawUtil.readBytes(stream);
            costTable = DrawUtil.readShorts(stream);
            cellLayerG = DrawUtil.readBytes(stream);
            levelCounts = DrawUtil.readShorts(stream);
            canMove = DrawUtil.readShorts(stream);
            offsetsY = DrawUtil.readShorts(stream);
            hintBytes = DrawUtil.readBytes(stream);
            sizesW = DrawUtil.readShorts(stream);
            soundBytes2 = DrawUtil.readBytes(stream);
            cellLayerJ = DrawUtil.readBytes(stream);
            pathFlags2 = DrawUtil.readBytes(stream);
            terrainC = DrawUtil.readBytes(stream);
            itemLists = DrawUtil.readByteTable(stream);
            cellTypes = DrawUtil.readBytes(stream);
            cellOwners = DrawUtil.readBytes(stream);
            itemIds = DrawUtil.readBytes(stream);
            itemCounts = DrawUtil.readBytes(stream);
            scoreTable = DrawUtil.readShorts(stream);
            frameOffsets = DrawUtil.readShortTable(stream);
            animFrames = DrawUtil.readByteTable(stream);
            chunkGrid = DrawUtil.readByteTable(stream);
            cellLayerQ = DrawUtil.readBytes(stream);
            pathCosts = DrawUtil.readShorts(stream);
            effectData = DrawUtil.readBytes(stream);
            cellLayerS = DrawUtil.readBytes(stream);
            effectLists = DrawUtil.readByteTable(stream);
            bonusTiles = DrawUtil.readByteTable(stream);
            stageRows = DrawUtil.readByteTable(stream);
            cellLayerL = DrawUtil.readBytes(stream);
            mapBytesM = DrawUtil.readBytes(stream);
            iconD = DrawUtil.readBytes(stream);
            levelBlob = DrawUtil.readBytes(stream);
            iconA = DrawUtil.readBytes(stream);
            iconC = DrawUtil.readBytes(stream);
            markerBytes = DrawUtil.readBytes(stream);
            soundBytes = DrawUtil.readBytes(stream);
            startPositions = DrawUtil.readBytes(stream);
            spriteSetG = DrawUtil.readByteTable(stream);
            pageOffsets = DrawUtil.readInts(stream);
            // The layout count is a signed byte, so a stored value above 127 would read as
            // negative and the array allocation would throw.
            levelLayouts = new short[stream.readByte()][][];
            for(int i = 0; i < levelLayouts.length; i++)
                levelLayouts[i] = DrawUtil.readShortTable(stream);

            stream.close();
        }
        catch(Exception ex) { }
    }

    private void loadScrollTables() {
        if(guard5 != Checks.guardValues[5]) return;
        // The two table sets differ only in size: 15 cells in rows of 3, and 30 cells in rows of
        // 5, each built for all eight directions.
        scrollTables = buildRotationTables(15, 3);
        scrollTables2 = buildRotationTables(30, 5);
    }

    private byte[][] buildRotationTables(int count, int width) {
        if(guard6 != Checks.guardValues[6]) return null;
        // One table per direction, indexed 0..7.
        byte[][] tables = new byte[8][];
        for(int dir = 0; dir < 8; dir++)
            tables[dir] = buildRotationTable(count, width, dir);

        return tables;
    }

    /**
     * Builds a table of count cell offsets in rows of width cells, stored as x,y byte pairs. It
     * reads cellFlags as eight x,y direction pairs, so cellFlags needs at least 16 entries.
     */
    private static byte[] buildRotationTable(int count, int width, int dir) {
        if(guard3 != Checks.guardValues[3]) return null;
        // Direction dir+2 (mod 8) gives the sideways step within a row, and dir+4 (mod 8) the step
        // from one row to the next.
        int dirA = (dir + 2) % 8;
        byte ax = cellFlags[2 * dirA];
        byte ay = cellFlags[2 * dirA + 1];
        int dirB = (dir + 4) % 8;
        byte bx = cellFlags[2 * dirB];
        byte by = cellFlags[2 * dirB + 1];
        byte[] result = new byte[2 * count];
        for(int k = 0; k < count; k++) {
            int row = k / width;
            int col = k % width;
            // Column offsets alternate around the centre. For width 5 the offsets are 0, -1, +1,
            // -2, +2; for width 3 they are 0, -1, +1.
            int offset = col == 0 ? 0 : (col + 1) / 2;
            if(col % 2 == 1)
                offset = -offset;
            // Worked example: with count 15 and width 3, k = 7 gives row 2 and col 1, so offset -1
            // and x = 2*bx - ax.
            int x = row * bx + offset * ax;
            int y = row * by + offset * ay;
            // The cast to byte wraps any value outside -128..127, so row*step plus offset*step
            // must stay small.
            result[2 * k] = (byte)x;
            result[2 * k + 1] = (byte)y;
        }

        return result;
    }

    private void initSession() {
        if(guard6 != Checks.guardValues[6]) return;
        // Stage 14 in mode 0 gets three team slots and every other stage two.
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
        initEntityArrays();
        loadScrollTables();
        enemyStates = new byte[9];
        enemyTimers = new byte[8];
        boardView = new Unit(1);
        bulletObject = Unit.createSelector();
        coinObject = Unit.createMarker(21);
        cellCounts = new byte[12];
        // Indices listed in flagRows[0] start at -1 and all others at 1. flagRows must be loaded
        // before a session starts.
        for(int i = 0; i < 12; i++)
            if(DrawUtil.indexOf(flagRows[0], i) != -1)
                cellCounts[i] = -1;
            else
                cellCounts[i] = 1;
    }

    private void initEntityArrays() {
        if(guard6 != Checks.guardValues[6]) return;
        enemyCounts = new int[DrawUtil.playerCount];
        pathDelay = new int[DrawUtil.playerCount];
        cellAttrs = new short[DrawUtil.playerCount][3];
        bombCounts = new int[DrawUtil.playerCount];
        maxHpValues = new int[DrawUtil.playerCount];
        pathQueues = new Vector[DrawUtil.playerCount];
        enabled = new boolean[DrawUtil.playerCount];
        unitList2 = new Unit[5];
        isWalkable = new Unit[DrawUtil.playerCount][5];
        doorObjects = new Unit[DrawUtil.playerCount][5];
        buildPath = new Unit[DrawUtil.playerCount][5];
        counters = new int[DrawUtil.playerCount];
        enemyPaths = new byte[DrawUtil.playerCount][3];
        cellInfo = new ZonePlanner[DrawUtil.playerCount];
        for(int i = 0; i < DrawUtil.playerCount; i++) {
            if(DrawUtil.gameMode == 0) {
                // In mode 0, only players 0 and 1 take a starting counter from the stage row. Any
                // further players start at 0.
                counters[i] = i >= 2 ? 0 : spriteSetG[DrawUtil.currentStage][i];
            }
            for(int j = 0; j < 3; j++)
                enemyPaths[i][j] = (byte)j;

            pathQueues[i] = new Vector();
            // Player 0 gets no ZonePlanner, so cellInfo[0] stays null.
            if(i != 0)
                cellInfo[i] = new ZonePlanner(this, i);
        }

        // The order is rebuilt when none exists yet or when dataReady is false. dataReady is
        // cleared below, so a carried-over order survives only one construction.
        if(shuffledOrder == null || !dataReady) {
            shuffledOrder = new byte[DrawUtil.playerCount];
            if(DrawUtil.gameMode == 1) {
                for(int i = 0; i < DrawUtil.playerCount; i++)
                    shuffledOrder[i] = -1;

                // Random order without repeats: retry the slot until an unused value comes up
                for(int i = 0; i < DrawUtil.playerCount; i++) {
                    int pick = DrawUtil.random(DrawUtil.factionCount);
                    if(DrawUtil.indexOf(shuffledOrder, pick) == -1) {
                        shuffledOrder[i] = (byte)pick;
                    } else {
                        // The decrement cancels the loop's i++ so the same slot is drawn again.
                        i--;
                    }
                }

            } else {
                for(int i = 0; i < DrawUtil.playerCount; i++)
                    shuffledOrder[i] = (byte)i;

            }
        }
        dataReady = false;
    }

    private void initCaches() {
        if(guard6 != Checks.guardValues[6]) return;
        loadImages(false);
        numberFrames = new Sprite(65608).split(20);
        stageTable3 = new Sprite(65610).split(2);
        stageTable4 = new Sprite(65609).split(3);
        stageTable8 = new Sprite(65603).split(3);
        // The ribbon strip is split into one frame per kind, up to the highest value in iconD. If
        // iconD is empty or has no positive values, this leaves a single frame.
        byte maxKind = 0;
        for(int i = 0; i < iconD.length; i++)
            if(iconD[i] > maxKind)
                maxKind = iconD[i];

        ribbonFrames = new Sprite(65591).split(maxKind + 1);
        hudFrames = new Sprite(65612).split(5);
        messageIcon = new Sprite(65602);
        arrowIcons = new Sprite(65604).split(2);
        stageTable10 = new Sprite(65607).split(2);
        heroMarker = new Sprite(65606);
    }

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
        // The 24 here must match the level dimension allocated in the static block.
        for(int level = 0; level < 24; level++) {
            int id = -1;
            // The level's resource id is the first entry that is not -1. If every entry is -1, id
            // stays -1 and the block is skipped.
            for(int k = 0; k < cellCoords[level].length; k++) {
                if(cellCoords[level][k] == -1)
                    continue;
                id = cellCoords[level][k];
                break;
            }

            int ids[] = null;
            // Levels 4 and 5 use three external variant ids, level 12 uses five, and other levels
            // below 14 use two. Levels 14 and up read their variants from the resource itself.
            if(level == 4 || level == 5)
                ids = idsMedium;
            else
            if(level == 12)
                ids = idsFull;
            else
            if(level < 14)
                ids = idsShort;
            loadResourceBlock(id, level, ids);
        }

    }

    /**
     * Resource format: bits-per-pixel, two offset bytes, a section count, then each section's row
     * count and cell triples. Next come the frame blobs (each prefixed with an int length) and
     * then the variant patches.
     */
    private static void loadResourceBlock(int id, int level, int ids[]) {
        if(guard4 != Checks.guardValues[4]) return;
        // Levels whose coordinate list held no usable id are skipped, leaving their slots null.
        if(id == -1) return;
        try {
            DataInputStream stream;
            byte bitsPerPixel = (stream = new DataInputStream(new ByteArrayInputStream(DrawUtil.loadResource(id)))).readByte();
            levelOffsets[level][0] = stream.readByte();
            levelOffsets[level][1] = stream.readByte();
            byte sectionCount = stream.readByte();
            levelTiles[level] = new byte[sectionCount][];
            levelWeights[level] = new short[sectionCount][];
            levelFlags[level] = new byte[sectionCount][];
            levelRowCounts[level] = new byte[sectionCount];
            for(int sec = 0; sec < sectionCount; sec++) {
                levelRowCounts[level][sec] = stream.readByte();
                byte cellCount = stream.readByte();
                levelTiles[level][sec] = new byte[cellCount];
                levelWeights[level][sec] = new short[cellCount];
                levelFlags[level][sec] = new byte[cellCount];
                for(int cell = 0; cell < cellCount; cell++) {
                    levelTiles[level][sec][cell] = stream.readByte();
                    byte spriteKind = stream.readByte();
                    // The stored byte is a sprite kind. It is turned into a weight through
                    // stageCounts rather than kept as is.
                    levelWeights[level][sec][cell] = DrawUtil.valueAt(stageCounts, spriteKind);
                    levelFlags[level][sec][cell] = stream.readByte();
                }

            }

            byte frameCount;
            byte frames[][] = new byte[frameCount = stream.readByte()][];
            for(int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
                int length;
                byte frameData[] = new byte[length = stream.readInt()];
                stream.readFully(frameData);
                frames[frameIdx] = frameData;
            }

            // The sprite count byte is always read to advance the stream, but a supplied ids list
            // overrides it.
            int spriteCount = stream.readByte();
            if(ids != null)
                spriteCount = ids.length;
            // Slot 0 holds the base frames, and slot i+1 holds variant i built by patching those
            // base frames.
            cellSpriteGrid[level] = new Sprite[spriteCount + 1][];
            // A single frame blob is a strip that split cuts into bitsPerPixel pieces. Several
            // blobs are used one sprite per blob.
            if(frameCount == 1) {
                cellSpriteGrid[level][0] = new Sprite(frames[0]).split(bitsPerPixel);
            } else {
                cellSpriteGrid[level][0] = new Sprite[frameCount];
                for(int i = 0; i < frameCount; i++)
                    cellSpriteGrid[level][0][i] = new Sprite(frames[i]);
            }

            // Further variants: base frames patched with extra data
            for(int spriteIdx = 0; spriteIdx < spriteCount; spriteIdx++) {
                byte cellData[] = null;
                // With an ids list, each variant patch comes from its own resource. Without one,
                // the patch is read inline from the stream with a short length prefix.
                if(ids != null) {
                    if(ids[spriteIdx] != -1)
                        cellData = DrawUtil.loadResource(ids[spriteIdx]);
                } else {
                    short size;
                    cellData = new byte[size = stream.readShort()];
                    stream.readFully(cellData);
                }
                // A missing patch leaves that variant slot null instead of falling back to the
                // base frames.
                if(cellData == null)
                    continue;
                if(frameCount == 1) {
                    cellSpriteGrid[level][spriteIdx + 1] = new Sprite(DrawUtil.applyPatch(frames[0], cellData)).split(bitsPerPixel);
                    continue;
                }
                cellSpriteGrid[level][spriteIdx + 1] = new Sprite[frameCount];
                for(int k = 0; k < frameCount; k++)
                    cellSpriteGrid[level][spriteIdx + 1][k] = new Sprite(DrawUtil.applyPatch(frames[k], cellData));

            }

            stream.close();
        }
        catch(Exception ex) { }
    }

    /**
     * This throws if the level's slot was never loaded, because a skipped or failed block leaves
     * it null.
     */
    public static int getFirstFrameSize(int index) {
        if(guard1 != Checks.guardValues[1]) return 0;
        return cellSpriteGrid[index][0][0].frameSize;
    }
}
