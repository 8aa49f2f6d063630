/*
 * Checks single units on skirmish map 2: walking, selection order, harvesting, placing buildings,
 * dying, production queues, blocked placement and destroying a building that has a queue. The find
 * helper here is also used by JobsTest to pick the units these tests act on.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class UnitTest {

    /**
     * Returns the first unit in mapUnits with the given owner and kind whose type matches, or null
     * if there is none. The type is read from state[12] for kind 2 and from state[4] for every
     * other kind. In these tests kind 2 finds troops and kind 3 finds buildings.
     */
    static Unit find(BattleScreen s, int owner, int kind, int type) {
        for (int i = 0; i < s.mapUnits.length; i++) {
            Unit u = s.mapUnits[i];
            if (u != null && u.kind == kind && u.getOwner() == owner && (kind == 2 ? u.state[12] : u.state[4]) == type) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void troopOrderedToACellWalksThere() {
        BattleScreen s = Phone.battle(1, 2);
        s.zonePlanners[1].locked = 1; // the computer sends no attack meanwhile
        Unit troop = find(s, 0, 2, 1);
        // The target is a free cell near the spot four rows below the troop; 300 ticks give the
        // one-troop group time to reach it exactly.
        int[] cell = s.findNextCell(troop.tileRow + 4, troop.tileCol, 1, -1, 100, null);
        Vector group = new Vector();
        group.addElement(troop);
        BattleScreen.moveUnitsTo(group, cell[0], cell[1], true);
        Phone.ticks(300);
        assertEquals(cell[0], troop.tileRow);
        assertEquals(cell[1], troop.tileCol);
    }

    @Test
    public void aCaptionedTroopStaysFirstInTheSelection() {
        BattleScreen s = Phone.battle(0, 1);
        for (int i = 0; i < 2; i++) { // the opening text, then the briefing
            Phone.ticks(30);
            Phone.press(Canvas.KEY_NUM5);
        }
        Phone.ticks(30);
        Unit hero = s.findUnitAt(18, 7); // captioned by the stage script
        assertTrue(hero.hasCaption());
        int[] cell = s.findNextCell(hero.tileRow, hero.tileCol, 1, -1, 100, null);
        Unit troop = Unit.createTroop(5, 0, cell[0], cell[1]); // a type that lists before the hero's
        s.addUnit(troop, true);
        // The hero is selected first and the new troop second; both are in the group, and the hero
        // must stay at index 0 even though its type lists later.
        s.mapCursor.setTile(hero.tileRow, hero.tileCol);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        s.mapCursor.setTile(troop.tileRow, troop.tileCol);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        assertEquals(2, s.selectedGroups[0].size());
        assertSame(hero, s.selectedGroups[0].elementAt(0));
    }

    @Test
    public void workersHarvestRaisesItsOwnersStock() {
        BattleScreen s = Phone.battle(1, 2);
        Unit worker = find(s, 0, 2, 0);
        // A tree cell near the worker is found, and the same cellValue query is read before and
        // after harvesting; it must fall while owner 0's stock 1 rises.
        int[] tree = s.findNextCell(worker.tileRow, worker.tileCol, 2, -1, 900, new int[] {1});
        int stock = s.resourceStock[0][1];
        int amount = s.cellValue(536739840, 17, tree[0], tree[1]);
        worker.moveTo(tree[0], tree[1], true);
        Phone.ticks(900);
        assertTrue(s.resourceStock[0][1] > stock);
        assertTrue(s.cellValue(536739840, 17, tree[0], tree[1]) < amount);
    }

    @Test
    public void buildingPlacedAndFinishedRaisesThePopulationCap() {
        BattleScreen s = Phone.battle(1, 2);
        Unit centre = find(s, 0, 3, 1);
        int[] cell = s.findNextCell(centre.tileRow, centre.tileCol, 3, -1, 500, new int[] {0, 2});
        int cap = s.popCaps[0];
        int wood = s.resourceStock[0][1];
        // placingType 2 and cursor phase 1 put the cursor into placing mode, so the fire press
        // places a building of type 2 on the free cell.
        s.placingType = 2;
        s.mapCursor.phase = 1;
        s.mapCursor.setTile(cell[0], cell[1]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        Unit house = find(s, 0, 3, 2);
        // The house is charged item 1's wood cost at once, but the population cap rises only after
        // item 1's build ticks, by building type 2's population.
        assertEquals(wood - BattleScreen.itemCosts[1][1], s.resourceStock[0][1]);
        assertEquals(0, house.phase);
        assertEquals(cap, s.popCaps[0]);
        Phone.ticks(BattleScreen.buildTicks[1]);
        assertEquals(1, house.phase);
        assertEquals(cap + BattleScreen.buildingPopulation[2], s.popCaps[0]);
    }

    @Test
    public void unitAttackedToDeathIsRemovedAndCounted() {
        BattleScreen s = Phone.battle(1, 2);
        Unit enemy = find(s, 1, 2, 1);
        Unit attacker = find(s, 0, 2, 1);
        int troops = s.troopCounts[1];
        int population = s.popCounts[1];
        // After one tick the dead enemy is gone from the counts, the selection and mapUnits, and
        // owner 0's kill count reads 1.
        enemy.takeDamage(attacker, 10000);
        Phone.ticks(1);
        assertEquals(troops - 1, s.troopCounts[1]);
        assertEquals(population - 1, s.popCounts[1]);
        assertEquals(-1, s.selectionIndex(enemy));
        for (int i = 0; i < s.mapUnits.length; i++) {
            assertNotSame(enemy, s.mapUnits[i]);
        }
        assertEquals(1, s.battleStats[0]);
    }

    @Test
    public void productionWaitsForPopulationRoomAndMakesTheTroop() {
        BattleScreen s = Phone.battle(1, 2);
        Unit centre = find(s, 0, 3, 1);
        // With owner 0's population at the cap, queueing fails; with it at zero, two orders fill
        // slot 0 with a count of 2 and charge item 8's stock 0 cost twice.
        s.popCounts[0] = s.popCaps[0];
        assertFalse(centre.queueItem(8));
        s.popCounts[0] = 0;
        int troops = s.troopCounts[0];
        int gold = s.resourceStock[0][0];
        assertTrue(centre.queueItem(8));
        assertTrue(centre.queueItem(8));
        assertEquals(2, centre.slots[0][1]);
        assertEquals(gold - 2 * BattleScreen.itemCosts[8][0], s.resourceStock[0][0]);
        // One build period plus a tick turns out one troop and leaves one order in the slot.
        Phone.ticks(BattleScreen.buildTicks[8] + 1);
        assertEquals(troops + 1, s.troopCounts[0]);
        assertEquals(1, centre.slots[0][1]);
    }

    @Test
    public void aBuildingCannotGoOnAnotherOne() {
        BattleScreen s = Phone.battle(1, 2);
        Unit centre = find(s, 0, 3, 1);
        int wood = s.resourceStock[0][1];
        // Trying to place a building on the centre's own cell spends no wood and leaves the cursor
        // in placing phase 1.
        s.placingType = 2;
        s.mapCursor.phase = 1;
        s.mapCursor.setTile(centre.tileRow, centre.tileCol);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        assertEquals(wood, s.resourceStock[0][1]);
        assertEquals(1, s.mapCursor.phase);
    }

    @Test
    public void aDestroyedBuildingGivesBackItsQueuedPopulationAndClosesItsMenu() {
        BattleScreen s = Phone.battle(1, 2);
        Unit centre = find(s, 0, 3, 1);
        int population = s.popCounts[0];
        // Fire opens the centre's menu, and a second fire queues its first entry, which adds one
        // to owner 0's population. Destroying the centre gives that place back and closes the menu
        // at once, with no tick in between.
        s.mapCursor.setTile(centre.tileRow, centre.tileCol);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        assertSame(centre, s.menuBuilding);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        assertEquals(population + 1, s.popCounts[0]);
        centre.takeDamage(find(s, 1, 2, 1), 10000);
        assertEquals(population, s.popCounts[0]);
        assertNull(s.menuBuilding);
        assertFalse(s.menuOpen);
    }
}
