/*
 * Plays whole battles through key presses and ticks to check gameplay end to end: the computer
 * player's economy, hidden enemies, spending levels, pause, finding a worker, the map overview,
 * objectives, building menus and experience. In these tests key 5 fires, key 6 moves, key 0
 * toggles pause, pound and star have their own actions, and key code -7 opens the game menu. The
 * battles use skirmish map 2, except the objectives test, which uses campaign stage 0; the tests
 * locate units through UnitTest.find.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class JobsTest {

    // moves the open building menu's selection onto an item and presses fire on it
    private static void order(BattleScreen s, int item) {
        // Presses 6 at most ten times, one tick each, and stops once the entry under the cursor is
        // the item; if the item is more than ten steps away the assert fails. The fire press then
        // needs one tick to take effect.
        for (int i = 0; i < 10 && s.menuItems[s.menuCursor] != item; i++) {
            Phone.press(Canvas.KEY_NUM6);
            Phone.ticks(1);
        }
        assertEquals(item, s.menuItems[s.menuCursor]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
    }

    @Test
    public void computerPlayerGathersBuildsAndTrains() {
        BattleScreen s = Phone.battle(1, 2);
        int buildings = s.buildingCounts[1];
        int troops = s.troopCounts[1];
        boolean delivered = false;
        // Over 3000 ticks the sum of owner 1's three stocks is compared before and after each
        // tick. One rise is enough to set delivered, even if spending lowers the sum afterwards.
        for (int i = 0; i < 3000; i++) {
            int stock = s.resourceStock[1][0] + s.resourceStock[1][1] + s.resourceStock[1][2];
            Phone.ticks(1);
            delivered |= s.resourceStock[1][0] + s.resourceStock[1][1] + s.resourceStock[1][2] > stock;
        }
        assertTrue(delivered);
        assertTrue(s.buildingCounts[1] > buildings);
        assertTrue(s.troopCounts[1] > troops);
    }

    @Test
    public void enemyOutOfSightIsHiddenUntilATroopComesNear() {
        BattleScreen s = Phone.battle(1, 2);
        Unit troop = UnitTest.find(s, 0, 2, 1);
        Unit enemy = UnitTest.find(s, 1, 2, 1);
        // The flag test at the enemy's cell starts false; the loop below runs until it turns true
        // or 1000 ticks pass.
        assertFalse(s.testFlag(508, 2, enemy.tileRow, enemy.tileCol, false));
        troop.moveTo(enemy.tileRow, enemy.tileCol, false);
        for (int i = 0; i < 1000 && !s.testFlag(508, 2, enemy.tileRow, enemy.tileCol, false); i++) {
            // The enemy must stay hidden, neither visible nor in visibleUnits, on every tick
            // before the flag turns true.
            assertFalse(enemy.visible || Arrays.asList(s.visibleUnits).contains(enemy));
            Phone.ticks(1);
        }
        // The flag turns true only with the troop alive and within troop type 1's sight range,
        // measured as the larger of the row and column distances.
        assertTrue(troop.isAlive() && BattleScreen.chebyshevDistance(troop.tileRow, troop.tileCol,
                enemy.tileRow, enemy.tileCol) <= BattleScreen.troopSight[1]);
        assertTrue(enemy.visible && Arrays.asList(s.visibleUnits).contains(enemy));
    }

    @Test
    public void spendingALevelOnSpecialItemsAddsItsTroops() {
        BattleScreen s = Phone.battle(1, 2);
        s.levelPoints = 1; // a level earned in battle
        DrawUtil.hintShown[1] = true; // the screen's first-visit hint is not in the way
        int troops = s.troopCounts[0];
        // Code -7 opens the game menu, and its entry 2 leads to the items screen.
        Phone.press(-7);
        Phone.ticks(1);
        DrawUtil.choose(DrawUtil.gameMenu, 2);
        assertEquals(s.stateItems, s.screenMode);
        // Fire on the first item spends the level point and adds its troops; two ticks later the
        // screen is back to idle.
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(2);
        assertEquals(0, s.levelPoints);
        assertEquals(troops + 2, s.troopCounts[0]); // the first item brings two soldiers
        assertEquals(s.stateIdle, s.screenMode);
        assertEquals(10, DrawUtil.tickDelay); // the battle runs at its own speed again
    }

    @Test
    public void pauseHoldsTroopsAndClockAndPoundFindsAnIdleWorker() {
        BattleScreen s = Phone.battle(1, 2);
        Unit troop = UnitTest.find(s, 0, 2, 1);
        Unit worker = UnitTest.find(s, 0, 2, 0);
        // The troop is sent four rows down and given 20 ticks to start walking before key 0 pauses
        // the game.
        troop.moveTo(troop.tileRow + 4, troop.tileCol, false);
        Phone.ticks(20);
        Phone.press(Canvas.KEY_NUM0);
        Phone.ticks(1);
        int x = troop.posX;
        int y = troop.posY;
        int clock = s.playTimeMs;
        // Fifty paused ticks must move neither the troop nor playTimeMs.
        Phone.ticks(50);
        assertTrue(troop.posX == x && troop.posY == y);
        assertEquals(clock, s.playTimeMs);
        // Pound puts the map cursor on a worker even while the game is paused; the worker expected
        // is the first owner-0 worker that find returns.
        Phone.press(Canvas.KEY_POUND);
        Phone.ticks(1);
        assertEquals(worker.tileRow, s.mapCursor.tileRow);
        assertEquals(worker.tileCol, s.mapCursor.tileCol);
        // Pressing 0 again resumes the game, so within ten ticks the troop moves and the clock
        // runs.
        Phone.press(Canvas.KEY_NUM0);
        Phone.ticks(10);
        assertTrue(troop.posX != x || troop.posY != y);
        assertTrue(s.playTimeMs > clock);
    }

    @Test
    public void mapOverviewScrollsAndFireReturnsToTheCellChosen() {
        BattleScreen s = Phone.battle(1, 2);
        int row = s.mapCursor.tileRow;
        int col = s.mapCursor.tileCol;
        // Star opens the overview and builds its image; key 6 then moves the overview's cell and
        // leaves the map cursor where it was.
        Phone.press(Canvas.KEY_STAR);
        Phone.ticks(1);
        assertNotNull(s.overviewImage);
        for (int i = 0; i < 2; i++) {
            Phone.press(Canvas.KEY_NUM6);
            Phone.ticks(1);
        }
        assertEquals(row, s.mapCursor.tileRow);
        // Fire drops the image and moves the map cursor to the chosen cell. Each 6 press is one
        // row up and one column right, so two presses give row - 2 and col + 2.
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        assertNull(s.overviewImage);
        assertEquals(row - 2, s.mapCursor.tileRow);
        assertEquals(col + 2, s.mapCursor.tileCol);
    }

    @Test
    public void objectiveMetIsMarkedDoneAndAnnounced() {
        // Campaign stage 0 opens with text that fire closes after 30 ticks; objective 2 asks for
        // wood, with its amount at index 4 and its done flag at index 1.
        BattleScreen s = Phone.battle(0, 0);
        Phone.ticks(30);
        Phone.press(Canvas.KEY_NUM5); // closes the opening text; the objectives follow
        Phone.ticks(2);
        short[] wood = (short[]) s.objectiveList.elementAt(2);
        assertEquals(0, wood[1]);
        s.resourceStock[0][1] = wood[4]; // the wood the stage asks for
        Phone.ticks(1);
        // Formatted text comes out as its id followed by its arguments, so the announcement can be
        // compared as a plain string.
        assertEquals("138 153 30 197", s.messageQueue.lastElement());
        s.deselectAll(0); // the fire that closed the text also selected a troop
        Phone.press(-7);
        Phone.ticks(1);
        // Entry 1 of the game menu lists the objectives; the open one starts with "-" and the one
        // just met with "V".
        DrawUtil.choose(DrawUtil.gameMenu, 1);
        String[] lines = DrawUtil.choice.values;
        assertEquals("- 152 1 175", lines[1]);
        assertEquals("V 153 30 197", lines[2]);
    }

    @Test
    public void townCentreMenuTradesResearchesAndSetsTheRallyPoint() {
        BattleScreen s = Phone.battle(1, 2);
        s.zonePlanners[1].locked = 1; // the computer sends no attack meanwhile
        Unit centre = UnitTest.find(s, 0, 3, 1);
        // Fire on the town centre opens its menu, and menuCursor then indexes menuItems.
        s.mapCursor.setTile(centre.tileRow, centre.tileCol);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        int first = s.menuCursor;
        DrawUtil.instance.keyPressed(Canvas.KEY_NUM6); // a tap held over three ticks moves one entry
        Phone.ticks(3);
        DrawUtil.instance.keyReleased(Canvas.KEY_NUM6);
        assertEquals(first + 1, s.menuCursor);
        // Item 18 raises stock 0 and takes exactly its gold cost, index 2 of itemCosts, from stock
        // 2.
        int stone = s.resourceStock[0][0];
        int gold = s.resourceStock[0][2];
        order(s, 18);
        assertTrue(s.resourceStock[0][0] > stone);
        assertEquals(gold - BattleScreen.itemCosts[18][2], s.resourceStock[0][2]);
        // Item 16 finishes after its build ticks and raises owner 0's age level to 1.
        order(s, 16);
        Phone.ticks(BattleScreen.buildTicks[16]);
        assertEquals(1, s.ageLevels[0]);
        // Item 23 lets the cursor pick a rally cell: one 6 press moves the cursor, and fire fixes
        // that cell.
        order(s, 23);
        Phone.press(Canvas.KEY_NUM6);
        Phone.ticks(1);
        int row = s.mapCursor.tileRow;
        int col = s.mapCursor.tileCol;
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        // Item 8 trains a troop; after its build ticks and 150 more, a type 0 unit of owner 0 must
        // stand on the rally cell.
        order(s, 8);
        Phone.ticks(BattleScreen.buildTicks[8] + 150);
        Unit trained = s.findUnitAt(row, col);
        assertTrue(trained != null && trained.isType(0) && trained.isOwnedBy(0));
    }

    @Test
    public void barracksMenuUpgradesItsTroopsAndDemolishes() {
        BattleScreen s = Phone.battle(1, 2);
        Unit centre = UnitTest.find(s, 0, 3, 1);
        // A free cell near the centre is found, and a building is added, placed there and finished
        // at once, so its menu is ready without waiting.
        int[] cell = s.findNextCell(centre.tileRow, centre.tileCol, 3, -1, 500, new int[] {0, 3});
        Unit barracks = Unit.createBuilding(3, 0);
        s.addUnit(barracks, true);
        barracks.placeBuilding(cell[0], cell[1]);
        barracks.finishBuild(false);
        Unit troop = UnitTest.find(s, 0, 2, 1);
        int health = troop.getMaxHealth();
        int buildings = s.buildingCounts[0];
        s.mapCursor.setTile(cell[0], cell[1]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(1);
        // Item 24 must raise the maximum health of a troop already on the map once its build ticks
        // pass.
        order(s, 24);
        Phone.ticks(BattleScreen.buildTicks[24]);
        assertTrue(troop.getMaxHealth() > health);
        // Item 22 takes two orders: the first leaves the building standing, and the second removes
        // it, closes the menu and lowers owner 0's building count by one.
        order(s, 22);
        assertTrue(barracks.isAlive());
        order(s, 22);
        assertFalse(barracks.isAlive());
        assertFalse(s.menuOpen);
        assertEquals(buildings - 1, s.buildingCounts[0]);
    }

    @Test
    public void killsEarnExperienceUntilTheLevelRises() {
        BattleScreen s = Phone.battle(1, 2);
        Unit troop = UnitTest.find(s, 0, 2, 1);
        for (int i = 0; i < 5; i++) { // five troop kills make the first level
            // Each foe is placed on a free cell near the troop so the troop meets it without a
            // long walk.
            int[] cell = s.findNextCell(troop.tileRow, troop.tileCol, 1, -1, 100, null);
            Unit foe = Unit.createTroop(0, 1, cell[0], cell[1]);
            foe.values[0] = 1; // wounded: one blow kills it
            s.addUnit(foe, true);
        }
        // Runs up to 600 ticks until five kills are counted; the level point then reaches 1 and
        // xpProgress returns to 0, so five kills exactly fill one level.
        for (int i = 0; i < 600 && s.battleStats[0] < 5; i++) {
            Phone.ticks(1);
        }
        assertEquals(5, s.battleStats[0]);
        assertEquals(1, s.levelPoints);
        assertEquals(0, s.xpProgress);
    }
}
