import static org.junit.Assert.*;

import org.junit.Test;

public class DataTest {

    @Test
    public void loadAssetsFillsEveryTableThatIsRead() {
        Phone.start();
        assertEquals(16, BattleScreen.cellFlags.length);
        assertEquals(24, BattleScreen.cellCoords.length);
        assertNotNull(BattleScreen.flagRows[0]);
        assertEquals(2 * 80, BattleScreen.heightBytes.length);
        assertEquals(BattleScreen.levelLayouts.length, BattleScreen.startPositions.length);
        assertEquals(BattleScreen.levelLayouts.length, BattleScreen.pageOffsets.length);
        assertEquals(BattleScreen.levelLayouts.length, BattleScreen.spriteSetG.length);
        int items = BattleScreen.effectTypes.length;
        assertEquals(items, BattleScreen.levelTable.length);
        assertEquals(items, BattleScreen.abilityTable.length);
        assertEquals(items, BattleScreen.iconD.length);
        assertEquals(items, BattleScreen.sizesW.length);
        assertEquals(9, BattleScreen.effectLists.length);
        assertEquals(9, BattleScreen.chunkGrid.length);
        assertEquals(9, BattleScreen.bonusTiles.length);
        byte[][] troopTables = {BattleScreen.cellTypes, BattleScreen.cellLayerG, BattleScreen.hintBytes,
                BattleScreen.cellLayerJ, BattleScreen.pathFlags2, BattleScreen.terrainC, BattleScreen.spriteData};
        for (int i = 0; i < troopTables.length; i++) {
            assertEquals(8, troopTables[i].length);
        }
        assertEquals(8, BattleScreen.costTable.length);
        assertEquals(8, BattleScreen.offsetsY.length);
        assertEquals(8, BattleScreen.itemLists.length);
        assertEquals(8, BattleScreen.frameOffsets.length);
        assertEquals(8, BattleScreen.animFrames.length);
        assertTrue(BattleScreen.levelBlob.length >= 16);
        assertTrue(BattleScreen.shortMoves.length >= BattleScreen.depthBytes.length);
        // a blob out of step with loadAssets leaves the last records unread
        for (int stage = 0; stage < BattleScreen.levelLayouts.length; stage++) {
            assertTrue(BattleScreen.levelLayouts[stage].length > 0);
        }
        for (int tile = 0; tile < 80; tile++) {
            if (BattleScreen.isSpecialIndex(tile)) {
                assertTrue(DrawUtil.lookup(BattleScreen.tileIndexMap, tile) >= 0);
                assertTrue(DrawUtil.lookup(BattleScreen.stageIndex, tile) >= 0);
            }
        }
    }

    @Test
    public void everyStageAndMapLoadsWithItsOwnersUnits() {
        for (int stage = 0; stage < BattleScreen.levelLayouts.length; stage++) {
            BattleScreen s = Phone.battle(0, stage);
            assertTrue(s.enemyCounts[0] > 0 && s.pathDelay[0] > 0);
            assertTrue(s.enemyCounts[1] > 0 && s.pathDelay[1] > 0);
        }
        for (int map = 0; map < BattleScreen.countAdjacent.length; map++) {
            BattleScreen s = Phone.battle(1, map);
            assertEquals(BattleScreen.mapBytesN[map], DrawUtil.playerCount);
            for (int owner = 0; owner < DrawUtil.playerCount; owner++) {
                assertTrue(s.enemyCounts[owner] > 0 && s.pathDelay[owner] > 0);
            }
        }
    }

    @Test
    public void aGraphicsSetHasItsOwnColourForEveryOwner() {
        Phone.start();
        Sprite[][] set = BattleScreen.cellSpriteGrid[14];
        assertEquals(4, set.length);
        int[] colours = new int[4];
        for (int v = 0; v < 4; v++) {
            int[] pixel = new int[1];
            set[v][0].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            colours[v] = pixel[0];
            for (int k = 0; k < v; k++) {
                assertTrue(colours[k] != colours[v]);
            }
        }
        assertEquals(BattleScreen.cellSpriteGrid[0][0].length, BattleScreen.cellSpriteGrid[0][2].length);
    }
}
