/*
 * Checks that the static tables loaded when the game is prepared have the lengths that the rest of
 * the game indexes them by. It also checks that every campaign stage and skirmish map starts each
 * side with troops and buildings, and that one graphics set tints each owner differently.
 * Phone.start prepares the game only once, so every test here reads the same loaded tables.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DataTest {

    @Test
    public void loadAssetsFillsEveryTableThatIsRead() {
        // A second call returns at once, so these tables stay loaded for every later test in the
        // run.
        Phone.start();
        assertEquals(16, BattleScreen.directionSteps.length);
        assertEquals(24, BattleScreen.graphicsSetIds.length);
        assertNotNull(BattleScreen.specialRows[0]);
        // There are two codes per tile for 80 tiles, which makes 160 entries; the tile loop at the
        // end walks the same 80 tiles.
        assertEquals(2 * 80, BattleScreen.tileSpriteCodes.length);
        // Every per-stage table needs one entry per stage script, so that any stage index valid in
        // stageScripts is valid in each of them.
        assertEquals(BattleScreen.stageScripts.length, BattleScreen.stageMaps.length);
        assertEquals(BattleScreen.stageScripts.length, BattleScreen.stageItems.length);
        assertEquals(BattleScreen.stageScripts.length, BattleScreen.startAges.length);
        // All item tables are indexed by the same item id, so each must be exactly as long as
        // itemTypes.
        int items = BattleScreen.itemTypes.length;
        assertEquals(items, BattleScreen.levelTable.length);
        assertEquals(items, BattleScreen.itemCosts.length);
        assertEquals(items, BattleScreen.itemIcons.length);
        assertEquals(items, BattleScreen.buildTicks.length);
        assertEquals(9, BattleScreen.itemMenus.length);
        assertEquals(9, BattleScreen.footprints.length);
        assertEquals(9, BattleScreen.agedFootprints.length);
        // These seven per-troop byte tables are checked together; each must have one entry for
        // each of the 8 troop types.
        byte[][] troopTables = {BattleScreen.troopCategory, BattleScreen.queuePriority, BattleScreen.damageSpread,
                BattleScreen.troopRange, BattleScreen.troopSpeed, BattleScreen.troopSight, BattleScreen.troopGraphics};
        for (int i = 0; i < troopTables.length; i++) {
            assertEquals(8, troopTables[i].length);
        }
        assertEquals(8, BattleScreen.troopHealth.length);
        assertEquals(8, BattleScreen.troopDamage.length);
        assertEquals(8, BattleScreen.itemLists.length);
        assertEquals(8, BattleScreen.troopNameIds.length);
        assertEquals(8, BattleScreen.nameByLevel.length);
        assertTrue(BattleScreen.outlineOffsets.length >= 16);
        // Each special icon item is matched with a command at the same index, so there must be at
        // least as many commands.
        assertTrue(BattleScreen.specialCommands.length >= BattleScreen.specialIconItems.length);
        // a blob out of step with loadAssets leaves the last records unread
        for (int stage = 0; stage < BattleScreen.stageScripts.length; stage++) {
            assertTrue(BattleScreen.stageScripts[stage].length > 0);
        }
        for (int tile = 0; tile < 80; tile++) {
            // Only resource tiles are checked; a negative lookup result would mean the tile has no
            // entry in that table.
            if (BattleScreen.isResourceTile(tile)) {
                assertTrue(DrawUtil.lookup(BattleScreen.tileResources, tile) >= 0);
                assertTrue(DrawUtil.lookup(BattleScreen.emptiedTiles, tile) >= 0);
            }
        }
    }

    @Test
    public void everyStageAndMapLoadsWithItsOwnersUnits() {
        // Each campaign stage runs in mode 0, and both owner 0 and owner 1 must start with at
        // least one troop and one building.
        for (int stage = 0; stage < BattleScreen.stageScripts.length; stage++) {
            BattleScreen s = Phone.battle(0, stage);
            assertTrue(s.troopCounts[0] > 0 && s.buildingCounts[0] > 0);
            assertTrue(s.troopCounts[1] > 0 && s.buildingCounts[1] > 0);
        }
        // Each skirmish map runs in mode 1; loading it must set playerCount to the map's listed
        // player count, and every one of those owners must start with units.
        for (int map = 0; map < BattleScreen.mapResourceIds.length; map++) {
            BattleScreen s = Phone.battle(1, map);
            assertEquals(BattleScreen.mapPlayers[map], DrawUtil.playerCount);
            for (int owner = 0; owner < DrawUtil.playerCount; owner++) {
                assertTrue(s.troopCounts[owner] > 0 && s.buildingCounts[owner] > 0);
            }
        }
    }

    @Test
    public void aGraphicsSetHasItsOwnColourForEveryOwner() {
        Phone.start();
        // Set 14 holds four variants, one per owner; the top-left pixel of each variant's first
        // frame is read through a one-element getRGB buffer.
        Sprite[][] set = BattleScreen.unitSprites[14];
        assertEquals(4, set.length);
        int[] colours = new int[4];
        for (int v = 0; v < 4; v++) {
            int[] pixel = new int[1];
            set[v][0].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            colours[v] = pixel[0];
            // Each new colour is compared with every earlier one, so after the loop all four
            // colours are known to differ from each other.
            for (int k = 0; k < v; k++) {
                assertTrue(colours[k] != colours[v]);
            }
        }
        assertEquals(BattleScreen.unitSprites[0][0].length, BattleScreen.unitSprites[0][2].length);
    }
}
