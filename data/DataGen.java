import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into src/main/resources, each named by its resource number n
 * (resource id 0x10000 + n). Run from the project root: java data/DataGen.java
 * The art is blank placeholders: flat single-colour images of the sizes the layout needs.
 */
public class DataGen {
    /**
     * Ends in a slash because write() appends the bare resource number to it.
     */
    static String out = "src/main/resources/";
    static DataOutputStream blob;

    public static void main(String[] args) throws IOException {
        // Creates the folder first; otherwise every FileOutputStream below fails on a fresh tree.
        new File(out).mkdirs();
        texts();
        rules();
        patches();
        sprites();
        graphicsSets();
        maps();
    }

    /**
     * The file is named by the decimal number alone, with no extension, because
     * DrawUtil.loadResource opens "/" + (id - 0x10000). For example, write(45, ...) is resource
     * 65581.
     */
    static void write(int n, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(out + n);
        f.write(data);
        f.close();
    }

    // Texts: line n is text n, holding its id and a {k} for each argument the code gives it.

    static void texts() throws IOException {
        StringBuilder s = new StringBuilder();
        // Every text ends in '\n', so text id lands on line id of the file, and getText's split
        // gives exactly 300 lines with no empty one at the end.
        for (int id = 0; id < 300; id++) {
            int args = 0;
            // The number of {k} marks a text carries. formatText replaces only the first copy of
            // each mark, so each mark appears once.
            if (id == 114 || id == 116 || (id >= 123 && id <= 132) || (id >= 137 && id <= 141 && id != 140) || id == 146 || id == 148) {
                args = 1;
            } else if (id == 115 || id == 152 || id == 153 || id == 156) {
                args = 2;
            }
            s.append(id == 100 ? "3" : "" + id);
            for (int k = 0; k < args; k++) {
                s.append(" {" + k + "}");
            }
            s.append('\n');
        }
        write(0, s.toString().getBytes("UTF-8"));
    }

    // The rules blob (65581), in the order BattleScreen.loadAssets reads it.

    static void bytes(int... v) throws IOException {
        blob.writeInt(v.length);
        for (int x : v) {
            blob.writeByte(x);
        }
    }

    /**
     * Each value keeps its low 16 bits and reads back signed, so the usable range is -32768 to
     * 32767.
     */
    static void shorts(int... v) throws IOException {
        blob.writeInt(v.length);
        for (int x : v) {
            blob.writeShort(x);
        }
    }

    static void ints(int... v) throws IOException {
        blob.writeInt(v.length);
        for (int x : v) {
            blob.writeInt(x);
        }
    }

    /**
     * A null row is written as length -1, which DrawUtil.readBytes turns back into null.
     * shortTable and intTable write every row through shorts() and ints(), so their rows must not
     * be null.
     */
    static void byteTable(int[][] rows) throws IOException {
        blob.writeInt(rows.length);
        for (int[] r : rows) {
            if (r == null) {
                blob.writeInt(-1);
            } else {
                bytes(r);
            }
        }
    }

    static void shortTable(int[][] rows) throws IOException {
        blob.writeInt(rows.length);
        for (int[] r : rows) {
            shorts(r);
        }
    }

    static void intTable(int[][] rows) throws IOException {
        blob.writeInt(rows.length);
        for (int[] r : rows) {
            ints(r);
        }
    }

    // Tiles: 0 1 trees (resource 1), 5 stone (resource 0), 6 gold (resource 2), 76 77 78 79 74 75
    // their worn forms; 2 3 stand for random grass; 4 9 10 grass, 7 cleared ground, 8 water,
    // 11 12 rubble; 41-48 and 51-58 the buildings of types 1-8 before and after the first age.
    static final int[] RESOURCE_TILES = {0, 1, 5, 6, 74, 75, 76, 77, 78, 79};

    /**
     * This is the per-tile code stored in tileSpriteCodes. Codes 0-14 match the 15 frontTiles
     * colours, and 100 and 101 match the two backTiles. Building tiles map to 6 + tile % 10, so 43
     * and its aged form 53 both give 9, and 48 and 58 both give 14.
     */
    static int tileKind(int tile) {
        switch (tile) {
            case 0: case 1: case 76: case 77: return 100;
            case 5: case 78: case 79: return 101;
            case 6: case 74: case 75: return 6;
            case 3: case 10: return 1;
            case 7: return 2;
            case 11: case 12: return 3;
            case 8: return 4;
            case 25: return 5;
        }
        if (tile > 40 && tile < 59) {
            return 6 + tile % 10;
        }
        return 0;
    }

    /**
     * The fields are written strictly in the order BattleScreen.loadAssets reads them, with every
     * field present even when empty. Adding, dropping or moving one shifts every field after it.
     * The numbers in the comments count the fields.
     */
    static void rules() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        blob = new DataOutputStream(data);
        // items: 0-7 buildings of types 1-8, 8-15 troops of types 0-7, 16 17 ages, 18-21 bought
        // resources, 22 demolish, 23 rally point, 24-27 upgrade levels 1-4
        bytes(14, 15, 16, 17, 18, 19, 20, 22);                       // 1 troopGraphics: troop graphics set
        bytes(0, 0, 1, 2, 3, 4, 5, 6, 7);                             // 2 buildingGraphics: building graphics set
        bytes();                                                      // 3 tileTypes
        bytes();                                                      // 4 cellLayerD
        bytes();                                                      // 5 tileKinds
        // These are eight (dx, dy) pairs.
        bytes(-1, 0, -1, 1, 0, 1, 1, 1, 1, 0, 1, -1, 0, -1, -1, -1);  // 6 directionSteps: directions
        // key bit, direction: 2 4 6 8 move straight up, left, right, down on the screen and 1 3 7 9
        // along the map's rows and columns (the other map swaps them)
        ints(1, 0, 2, 4, 4, 6, 8, 2, 256, 7, 512, 1, 1024, 5, 2048, 3); // 7 altKeyDirections
        // These are (key bit, direction) pairs. The bits are the ones DrawUtil.keyBit returns: 1
        // up, 2 down, 4 left, 8 right, and 256, 512, 1024, 2048 for keys 1, 3, 7, 9.
        ints(1, 7, 2, 3, 4, 5, 8, 1, 256, 6, 512, 0, 1024, 4, 2048, 2); // 8 keyDirections
        bytes();                                                      // 9 fontBytes
        bytes(18, 0, 19, 0, 20, 0);                                   // 10 resourceItems: bought resource
        // There is one entry for each of items 0-27, listed in the order given in the item comment
        // above.
        bytes(1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 3, 3, 3, 3, 5, 6, 4, 4, 4, 4); // 11 itemTypes
        bytes(0, 0, 0, 1, 1, 1, 1, 2, 0, 0, 0, 1, 1, 1, 2, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); // 12 levelTable
        // There are 28 rows, one per item, each with a cost in three columns.
        shortTable(new int[][] {{100, 200, 0}, {0, 50, 0}, {0, 120, 0}, {0, 150, 20}, {50, 150, 50},
                {80, 50, 0}, {0, 150, 50}, {100, 150, 100}, {50, 0, 0}, {40, 20, 0}, {30, 30, 0},
                {20, 40, 0}, {30, 40, 20}, {60, 0, 30}, {80, 0, 60}, {0, 150, 80}, {0, 200, 100},
                {0, 300, 200}, {0, 0, 60}, {0, 0, 60}, {50, 50, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
                {100, 50, 50}, {150, 100, 100}, {200, 150, 150}, {250, 200, 200}}); // 13 itemCosts: costs
        shorts();                                                     // 14 groupTable
        // These are (tile, resource) pairs that agree with the tile comment: trees give 1, stone
        // gives 0, gold gives 2.
        bytes(0, 1, 1, 1, 76, 1, 77, 1, 5, 0, 78, 0, 79, 0, 6, 2, 74, 2, 75, 2); // 15 tileResources: tile, resource
        shorts(90, 60, 120);                                          // 16 resourceAmounts: amount per resource tile
        // Every resource tile, worn forms included, empties to tile 7, cleared ground.
        bytes(0, 7, 1, 7, 76, 7, 77, 7, 5, 7, 78, 7, 79, 7, 6, 7, 74, 7, 75, 7); // 17 emptiedTiles: emptied tile
        bytes(4, 7, 9, 10, 11, 12, 25);                               // 18 walkableTiles: walkable tiles
        bytes();                                                      // 19 stepRules: no path rules
        // These must match the files maps() writes, 130 to 133. The list's length is also the
        // number of skirmish maps on offer.
        ints(0x10000 + 130, 0x10000 + 131, 0x10000 + 132, 0x10000 + 133); // 20 mapResourceIds: maps
        // There is one count per map, in the same order as mapResourceIds. Map 133's start section
        // uses groups 0, 1 and 2, which is why its count is 3.
        bytes(2, 2, 2, 3);                                            // 21 mapPlayers: players per map
        bytes();                                                      // 22 mapBytesO
        bytes();                                                      // 23 mapBytesP
        bytes(4, 9);                                                  // 24 placeholder2Tiles: tiles for 2
        bytes(10, 4);                                                 // 25 placeholder3Tiles: tiles for 3
        bytes(11, 12);                                                // 26 rubbleTiles: rubble
        bytes(RESOURCE_TILES);                                        // 27 resourceTiles: resource tiles
        shorts(0, 0);                                                 // 28 transformCodes: code, transform
        bytes(10, 8, 15, 20);                                         // 29 rulesBytes
        bytes(9, 10, 11, 13, 18, 19);                                 // 30 specialIconItems: special item icons
        shortTable(new int[][] {{8, 1, 2}, {8, 0, 2}, {8, 3, 2}, {8, 5, 2}, {7, 0, 150}, {7, 1, 150}}); // 31 specialCommands
        byteTable(new int[][] {{0, 1}, {2, 3}, {4, 5}});              // 32 specialRows: special items
        // There are two bytes per tile for tiles 0-79: tileKind, then 0, making 160 bytes in all.
        ByteArrayOutputStream heights = new ByteArrayOutputStream();
        for (int tile = 0; tile < 80; tile++) {
            heights.write(tileKind(tile));
            heights.write(0);
        }
        byte[] h = heights.toByteArray();
        // The unpacked length goes first. readPackedBytes then reads (count, value) runs until it
        // has filled exactly that many bytes. For example, tile 12's trailing 0 and the bytes of
        // tiles 13-24 (all kind 0) form 25 zeros, stored as the single run (25, 0).
        blob.writeInt(h.length);                                      // 33 tileSpriteCodes, packed in runs
        for (int i = 0; i < h.length;) {
            int run = 1;
            // A run is capped at 255 because the reader reads the count as an unsigned byte.
            while (i + run < h.length && run < 255 && h[i + run] == h[i]) {
                run++;
            }
            blob.writeByte(run);
            blob.writeByte(h[i]);
            i += run;
        }
        // There is one row per graphics set, 0-23. Sets 8-13 hold {-1}, because graphicsSets()
        // writes no file for them.
        int[][] sets = new int[24][];
        for (int s = 0; s < 24; s++) {
            sets[s] = s < 8 || s >= 14 ? new int[] {0x10000 + 100 + s} : new int[] {-1};
        }
        intTable(sets);                                               // 34 graphicsSetIds: graphics sets
        bytes();                                                      // 35 cellTimers
        bytes();                                                      // 36 terrainP
        shorts(30, 60, 55, 35, 40, 70, 90, 50);                       // 37 troopHealth: troop health
        bytes(5, 1, 1, 3, 3, 0, 0, 4);                                // 38 queuePriority: group order
        shorts(0, 600, 150, 350, 350, 400, 300, 300, 450);            // 39 buildingHealth: building health
        shorts(0, 0, 0, 0, 0, 0, 6, 0, 0);                            // 40 buildingDamage: building damage
        shorts(3, 8, 7, 6, 8, 9, 12, 15);                             // 41 troopDamage: troop damage
        bytes(1, 2, 2, 1, 2, 2, 3, 4);                                // 42 damageSpread: damage spread
        shorts(200, 100, 250, 300, 300, 250, 300, 400, 100, 150, 150, 150, 200, 200, 250, 300, 400,
                600, 0, 0, 0, 0, 0, 0, 300, 400, 500, 600);           // 43 buildTicks: ticks to build
        bytes(0, 5, 2, 3, 3, 3, 6, 3, 3);                             // 44 buildingRange: building sight
        bytes(1, 1, 1, 4, 5, 1, 1, 6);                                // 45 troopRange: troop range
        bytes(2, 2, 2, 2, 2, 3, 3, 1);                                // 46 troopSpeed: troop speed
        bytes(4, 4, 4, 6, 6, 5, 5, 6);                                // 47 troopSight: troop sight
        // The null first row is stored as -1 and reads back as null.
        byteTable(new int[][] {null, {2}, {2}, {0}, {0}, {1}, {1}, {0, 1, 2}}); // 48 itemLists
        bytes(0, 0, 0, 1, 1, 2, 2, 1);                                // 49 troopCategory: troop category
        bytes(0, 10, 5, 0, 0, 0, 0, 0, 0);                            // 50 buildingPopulation: population
        bytes(3, 0, 4, 1, 5, 2);                                      // 51 upgradeCategories: building, category
        bytes(-1, 0, 24, 0, 25, 0, 26, 0, 27, 0);                     // 52 upgradeItems: upgrade levels
        shorts(600, 1500);                                            // 53 scoreTable: experience
        shortTable(new int[][] {{240, 241}, {242, 243}, {244, 245}, {246, 247}, {248, 249},
                {250, 251}, {252, 253}, {254, 255}});                 // 54 troopNameIds: troop names
        byteTable(new int[][] {{0, 0, 0, 0, 0}, {0, 0, 1, 1, 1}, {0, 0, 1, 1, 1}, {0, 0, 1, 1, 1},
                {0, 0, 1, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 0, 1, 1}, {0, 0, 0, 0, 1}}); // 55 nameByLevel
        // Index 0 is an empty row, so that types 1-8 can be looked up directly. A row is a list of
        // (dx, dy, tile) triples. Types 2 and 6 take one cell; the others take 2x2. For type 3
        // that is cells (0,0), (1,0), (0,1), (1,1), all tile 43.
        int[][] footprint = new int[9][];
        int[][] footprintAged = new int[9][];
        for (int b = 1; b <= 8; b++) {
            footprint[b] = b == 2 || b == 6 ? new int[] {0, 0, 40 + b}
                    : new int[] {0, 0, 40 + b, 1, 0, 40 + b, 0, 1, 40 + b, 1, 1, 40 + b};
            footprintAged[b] = footprint[b].clone();
            // The loop starts at 2 and steps by 3, so only the tile of each triple changes. 43
            // becomes 53, the aged building tile from the tile comment.
            for (int i = 2; i < footprintAged[b].length; i += 3) {
                footprintAged[b][i] += 10;
            }
        }
        // Row 0 is written empty, not null, so the reader gets a zero-length array.
        footprint[0] = new int[0];
        footprintAged[0] = new int[0];
        byteTable(footprint);                                         // 56 footprints
        bytes();                                                      // 57 cellLayerQ
        shorts();                                                     // 58 pathCosts
        bytes();                                                      // 59 effectData
        bytes();                                                      // 60 cellLayerS
        byteTable(new int[][] {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 16, 17, 18, 19, 20, 21, 22, 23}, {22},
                {9, 10, 24, 25, 26, 27, 22, 23}, {11, 12, 24, 25, 26, 27, 22, 23},
                {13, 14, 24, 25, 26, 27, 22, 23}, {22}, {18, 19, 20, 22}, {15, 22, 23}}); // 61 itemMenus
        byteTable(footprintAged);                                     // 62 agedFootprints
        byteTable(new int[0][]);                                      // 63 stageRows
        bytes();                                                      // 64 cellLayerL
        bytes();                                                      // 65 mapBytesM
        bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -1, 22, 23,
                24, 25, 26, 27);                                      // 66 itemIcons: item icons
        bytes(-4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4); // 67 outlineOffsets: outline offsets
        bytes();                                                      // 68 iconA
        bytes();                                                      // 69 iconC
        bytes(0, 0);                                                  // 70 cellHeightExtra: cell heights
        bytes();                                                      // 71 soundBytes
        bytes(0, 1);                                                  // 72 stageMaps: stage maps
        byteTable(new int[][] {{0, 0}, {0, 1}});                      // 73 startAges: starting ages
        ints(0x0FFFFFFF, 0x0FFFFFFF);                                 // 74 stageItems: items offered
        // This count must equal the number of script tables that follow.
        blob.writeByte(2);                                            // 75 the stage scripts
        int[][] stage0 = {{1, 0}, {1, 1}, {12, 0, 0, 0}, {9, 1}, {0, 150, 0, -1}, {2, 2, 151}, {2, 0, 152, 2, 1},
                {2, 3, 153, 1, 30}, {4, 0}, {13}, {11}};
        int[][] stage1 = {{1, 0}, {5, 18, 7, 160}, {6, 18, 7, 2}, {0, 154, 1, 88}, {10, 155},
                {2, 1, 156, 1, 2}, {2, 4, 157}, {7, 100, 100, 100}, {9, 1}, {4, 2, 200}, {3},
                {8, 3, 0, 20, 8, 2}, {1, 1}, {9, 0}, {2, 2, 158}, {4, 1}, {11}};
        shortTable(stage0);
        shortTable(stage1);
        blob.close();
        // 45 is resource 65581, the rules blob.
        write(45, data.toByteArray());
    }

    // Images

    static final int[] OWNER_COLOURS = {0x3050E0, 0xE03030, 0x30B040, 0xE0C020, 0x9040C0};

    /**
     * This builds a PNG chunk: data length, 4-byte ASCII type, data, then the CRC-32 of type plus
     * data. The type must be exactly 4 characters.
     */
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        byte[] body = new byte[4 + data.length];
        System.arraycopy(type.getBytes("US-ASCII"), 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, data.length);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        d.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    static byte[] png(int w, int h, int[] colours, boolean palette) throws IOException {
        return png(w, h, colours, palette, false);
    }

    /**
     * A PNG strip of frames of width w, each one flat colour. With palette set it is a
     * one-colour palette image whose palette an owner patch replaces. With tile set each frame is
     * an isometric tile, a diamond as wide as the frame raised to its height, transparent around.
     */
    static byte[] png(int w, int h, int[] colours, boolean palette, boolean tile) throws IOException {
        // Frames sit side by side, so frame f covers columns f*w to f*w + w - 1.
        int width = w * colours.length;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every scanline starts with filter type 0 (none). The bytes that follow are 1 palette
            // index, 3 RGB bytes, or 4 RGBA bytes per pixel.
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int c = colours[x / w];
                if (palette) {
                    // Every pixel uses palette index 0. A palette image is therefore a single
                    // colour, colours[0], in all its frames.
                    raw.write(0);
                } else {
                    raw.write(c >> 16);
                    raw.write(c >> 8);
                    raw.write(c);
                    if (tile) {
                        // The pixel is opaque when its distance from the frame's centre column is
                        // within 2 pixels per row from the nearer edge. With w 32 and h 16, row 0
                        // keeps columns 14-17 and rows 7-8 keep all 32.
                        raw.write(Math.abs(2 * (x % w) + 1 - w) <= 4 * Math.min(y + 1, h - y) ? 255 : 0);
                    }
                }
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        // Only one deflate call is made, so the buffer is sized above the raw data to take the
        // whole stream at once.
        byte[] buffer = new byte[raw.size() + 100];
        byte[] packed = new byte[deflater.deflate(buffer)];
        System.arraycopy(buffer, 0, packed, 0, packed.length);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(width);
        d.writeInt(h);
        // The five bytes are bit depth 8, colour type (3 palette, 6 RGBA, 2 RGB), then
        // compression, filter and interlace, all 0.
        d.write(new byte[] {8, (byte) (palette ? 3 : tile ? 6 : 2), 0, 0, 0});
        png.write(chunk("IHDR", ihdr.toByteArray()));
        if (palette) {
            // PLTE must come straight after IHDR, because patch() writes at a fixed offset that
            // assumes it.
            png.write(chunk("PLTE", rgb(colours[0])));
        }
        png.write(chunk("IDAT", packed));
        png.write(chunk("IEND", new byte[0]));
        return png.toByteArray();
    }

    static byte[] rgb(int c) {
        return new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c};
    }

    static int[] shades(int n, int base, int step) {
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            c[i] = base + i * step;
        }
        return c;
    }

    /**
     * An owner's patch: the palette of a one-colour palette PNG (at byte 41, after the signature,
     * IHDR and the PLTE chunk's length and type) and the chunk's CRC.
     */
    static byte[] patch(int colour) throws IOException {
        // The patch writes at offset 41, which is 8 signature bytes + 25 for IHDR (length, type,
        // 13 data bytes, CRC) + 8 for PLTE's length and type. The 7 bytes written are the 3
        // palette bytes and the 4-byte CRC that follows them. This holds only for a one-colour
        // palette PNG from png().
        byte[] plte = chunk("PLTE", rgb(colour));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(41);
        // The record layout (int offset, short length, bytes) is the one DrawUtil.applyPatch
        // reads.
        d.writeShort(7);
        d.write(plte, 8, 7);
        return b.toByteArray();
    }

    static void patches() throws IOException {
        write(51, patch(OWNER_COLOURS[0]));   // 65587, owner 0
        write(47, patch(OWNER_COLOURS[1]));   // 65583, owner 1
        write(46, patch(OWNER_COLOURS[2]));   // 65582, owner 2
        write(48, patch(OWNER_COLOURS[2]));   // 65584
        write(50, patch(OWNER_COLOURS[3]));   // 65586
        write(49, patch(OWNER_COLOURS[4]));   // 65585
    }

    static void sprites() throws IOException {
        // tiles: 15 kinds below 100 and 2 above, live and remembered (darker)
        int[] front = {0x40A040, 0x50B050, 0x907050, 0x808070, 0x3060C0, 0xA09060, 0xE0D040,
                0x6070E0, 0xB0B0B0, 0x9080A0, 0xC06060, 0x60A0A0, 0xA0A060, 0x7090C0, 0xC0A0E0};
        int[] back = {0x206020, 0x909090};
        int[] frontDark = new int[front.length];
        for (int i = 0; i < front.length; i++) {
            // This halves each channel. The mask drops the bit each shift moves into the channel
            // below, so 0x40A040 becomes 0x205020.
            frontDark[i] = (front[i] >> 1) & 0x7F7F7F;
        }
        write(78, png(32, 16, front, false, true));              // 65614 frontTiles: in sight
        write(79, png(32, 16, frontDark, false, true));          // 65615 frontTilesDark
        write(80, png(32, 28, back, false, true));               // 65616 backTiles: in sight
        write(81, png(32, 28, new int[] {0x103010, 0x484848}, false, true)); // 65617 backTilesDark
        // The overview strip has 20 frames. Those past the 15 tile colours are black (0).
        int[] overview = new int[20];
        for (int i = 0; i < 20; i++) {
            overview[i] = i < front.length ? front[i] : 0;
        }
        write(72, png(8, 4, overview, false));                   // 65608 overviewTiles
        write(74, png(8, 4, back, false));                       // 65610 overviewBackTiles
        write(73, png(4, 4, new int[] {OWNER_COLOURS[0], OWNER_COLOURS[1], OWNER_COLOURS[2]}, false)); // 65609 overviewMarks
        write(76, png(12, 12, new int[] {0xE0C080, 0x909090, 0x307030, 0xE0D040, 0xC08040}, false)); // 65612 hudFrames
        // The step is added to the whole int, so channels stay separate only while none passes
        // 0xFF. The last of these 28 frames is 0x402010 + 27 * 0x060402 = 0xE28C46.
        write(55, png(20, 20, shades(28, 0x402010, 0x060402), false)); // 65591 ribbonFrames
        write(52, png(16, 16, new int[] {0xC04040, 0x40C040, 0x4040C0}, false)); // 65588 itemRowIcons
        write(56, png(240, 200, new int[] {0x202840}, false));   // 65592 itemScreenImage
        write(57, png(400, 100, new int[] {0x303030}, false));   // 65593 creditImage
        // A step of 0 gives identical frames; only the frame count matters here.
        write(58, png(8, 8, shades(16, 0xF0F0F0, 0), false));    // 65594 outlineSprites
        write(66, png(12, 12, new int[] {0xF0E060}, false));     // 65602 messageIcon
        write(67, png(8, 8, new int[] {0x808080, 0x909090, 0xA0A0A0}, false)); // 65603 stageTable8
        write(68, png(8, 8, new int[] {0xF0F040, 0xF04040}, false)); // 65604 pauseIcons
        write(69, png(40, 60, new int[] {0x806040}, false));     // 65605 bannerFrame
        write(70, png(12, 12, new int[] {0xF0F0F0}, false));     // 65606 rallyMarker
        write(71, png(8, 8, new int[] {0x808080, 0x909090}, false)); // 65607 stageTable10
        write(53, png(24, 26, new int[] {0x302818}, false));     // 65589 panel
        // 5 frames, matching DrawUtil.init's split(5).
        write(54, png(6, 6, shades(5, 0x605040, 0), false));     // 65590 borders
        write(59, png(8, 12, new int[] {0xF0F0F0, 0xF0F0F0}, false)); // 65595 list arrows
        write(60, png(16, 16, new int[] {0x40A0F0, 0xF0A040}, false)); // 65596 soft keys
        write(61, png(16, 16, new int[] {0xA0A0F0}, false));     // 65597 dialog icon
        // 11 frames, matching DrawUtil.loadSpriteSet's strip of 0-9 and '/'.
        write(75, png(6, 8, shades(11, 0xF0F0F0, 0), false));    // 65611 digits
    }

    /**
     * Graphics sets (resource 100 + set): sets 0-7 buildings, 14-20 and 22 troops, 21 the alert
     * marker. Each has a strip of 4 frames and sections (animations) 0 idle, 1 walk, 2 attack,
     * 3 work, each two frames of (frame, draw code, ticks per frame).
     */
    static void graphicsSets() throws IOException {
        for (int s = 0; s < 24; s++) {
            if (s >= 8 && s < 14) {
                continue;
            }
            boolean building = s < 8;
            // Troop widths run from 10 (set 14) to 22 (set 20). Heights are 16, 18 or 20 by s % 3.
            int w = building ? 28 : s == 21 ? 10 : 10 + (s % 7) * 2;
            int h = building ? 24 : s == 21 ? 10 : 16 + (s % 3) * 2;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(4);
            d.writeByte(0);
            d.writeByte(building ? 4 : 0);
            d.writeByte(4);
            for (int section = 0; section < 4; section++) {
                d.writeByte(1);
                d.writeByte(2);
                // Section n shows frame n and then frame (n + 1) % 4, so section 3 wraps to frame
                // 0.
                d.write(new byte[] {(byte) section, 0, 6, (byte) ((section + 1) % 4), 0, 6});
            }
            // The frames are a palette PNG, so an owner patch can recolour them.
            byte[] frames = png(w, h, new int[] {0xC0C0C0, 0xC0C0C0, 0xC0C0C0, 0xC0C0C0}, true);
            d.writeByte(1);
            d.writeInt(frames.length);
            d.write(frames);
            // Buildings and set 21 carry no owner patches. Troops carry one per owner 0-2, each
            // prefixed by its length.
            if (s < 14) {
                d.writeByte(0);
            } else {
                d.writeByte(s == 21 ? 0 : 3);
                for (int owner = 0; s != 21 && owner < 3; owner++) {
                    byte[] p = patch(OWNER_COLOURS[owner]);
                    d.writeShort(p.length);
                    d.write(p);
                }
            }
            write(100 + s, b.toByteArray());
        }
    }

    // Maps (resource 130 + n): size, tiles, then sections of (group << 4 | kind, x, y).

    static void maps() throws IOException {
        // equal starts; the rest is campaign stage 1's garrison
        write(130, map(30, new int[][] {{0x00, 4, 4}, {0x08, 7, 4}, {0x10, 14, 13}, {0x18, 16, 12}},
                new int[][] {{0x08, 7, 5}, {0x09, 4, 7}, {0x09, 5, 7}, {0x0B, 6, 7}, {0x0B, 6, 8},
                {0x0D, 7, 8}, {0x0D, 8, 8}, {0x1A, 13, 12}}));
        write(131, map(30, new int[][] {{0x00, 4, 4}, {0x08, 7, 4}, {0x09, 18, 7}, {0x0B, 7, 6},
                {0x10, 24, 24}, {0x18, 22, 24}, {0x19, 22, 22}, {0x1A, 23, 22}, {0x1D, 21, 23},
                {0x15, 20, 20}}, new int[][] {{0x09, 8, 8}, {0x0B, 9, 8}}));
        write(132, map(30, new int[][] {{0x00, 4, 4}, {0x08, 7, 4}, {0x09, 4, 7}, {0x10, 24, 24},
                {0x18, 22, 24}, {0x19, 22, 22}}, null));
        write(133, map(36, new int[][] {{0x00, 4, 4}, {0x08, 7, 4}, {0x09, 4, 7}, {0x10, 30, 30},
                {0x18, 28, 30}, {0x19, 28, 28}, {0x20, 4, 30}, {0x28, 7, 30}, {0x29, 4, 28}}, null));
    }

    /**
     * Tiles are written column by column, so tile (x, y) sits at byte x * size + y. The edge ring
     * is water (8).
     */
    static byte[] map(int size, int[][] start, int[][] later) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(size);
        d.writeByte(size);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int tile = (x + y) % 5 == 0 ? 2 : (x * y) % 7 == 3 ? 3 : 4;
                if (x == 0 || y == 0 || x == size - 1 || y == size - 1) {
                    tile = 8;
                }
                // trees, stone and gold near each corner and in the middle
                int cx = x % (size / 2);
                int cy = y % (size / 2);
                if (cx >= 10 && cx <= 11 && cy >= 2 && cy <= 5) {
                    tile = cy % 2;
                } else if (cx >= 2 && cx <= 3 && cy >= 10 && cy <= 11) {
                    tile = 5;
                } else if (cx == 11 && cy >= 10 && cy <= 11) {
                    tile = 6;
                }
                d.writeByte(tile);
            }
        }
        // There are 1 or 2 sections, each a byte count of (group << 4 | kind, x, y) entries. For
        // example, 0x1A is group 1, kind 10. Every value must fit in a byte.
        d.writeByte(later == null ? 1 : 2);
        for (int[][] section : later == null ? new int[][][] {start} : new int[][][] {start, later}) {
            d.writeByte(section.length);
            for (int[] u : section) {
                d.writeByte(u[0]);
                d.writeByte(u[1]);
                d.writeByte(u[2]);
            }
        }
        return b.toByteArray();
    }
}
