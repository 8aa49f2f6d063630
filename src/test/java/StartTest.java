/*
 * Checks the start and end of play: cursor movement, saving and continuing a stage, unlocking the
 * next stage after a victory, and restarting after a loss. Each test loads a battle through
 * Phone.battle and then drives it with key presses, menu choices and ticks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest {

    @Test
    public void pressedArrowMovesTheCursor() {
        BattleScreen s = Phone.battle(1, 2);
        int row = s.mapCursor.tileRow;
        int col = s.mapCursor.tileCol;
        // On the map one 6 press moves the cursor one row up and one column right.
        Phone.press(Canvas.KEY_NUM6);
        Phone.ticks(1);
        assertEquals(row - 1, s.mapCursor.tileRow);
        assertEquals(col + 1, s.mapCursor.tileCol);
    }

    @Test
    public void saveThenContinueRestoresTheStage() {
        // The opening text is closed by fire after 30 ticks, and 100 more ticks let the stage
        // settle before the setup.
        BattleScreen s = Phone.battle(0, 0);
        Phone.ticks(30);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(100);
        Unit centre = UnitTest.find(s, 0, 3, 1);
        // Stocks 0 and 1 are topped up so that the centre can queue item 8 and a house can be
        // placed beside it.
        s.resourceStock[0][0] = 100;
        s.resourceStock[0][1] = 100;
        assertTrue(centre.queueItem(8));
        s.placingType = 2;
        s.mapCursor.phase = 1;
        int[] cell = s.findNextCell(centre.tileRow, centre.tileCol, 3, -1, 500, new int[] {0, 2});
        s.mapCursor.setTile(cell[0], cell[1]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.ticks(20);
        Unit house = UnitTest.find(s, 0, 3, 2);
        // After 20 ticks the centre is producing and the house has started, but it is still under
        // construction in phase 0.
        assertTrue(centre.values[3] > 0 && house.values[3] > 0 && house.phase == 0);
        // Stock 2 is set to 77 to mark this game, so the restored screen can be told apart from a
        // freshly started stage.
        s.resourceStock[0][2] = 77;
        s.deselectAll(0);
        Phone.press(-7);
        Phone.ticks(1);
        assertSame(DrawUtil.gameMenu, DrawUtil.choice);
        // These menu choices store the game; savedGame is then cleared and init rebuilds the title
        // menu, which must offer Continue at index 2.
        DrawUtil.choose(DrawUtil.gameMenu, 3);
        DrawUtil.choose(DrawUtil.choice, 0);
        DrawUtil.choose(DrawUtil.gameMenu, 5);
        DrawUtil.session.savedGame = null;
        DrawUtil.init();
        Choice title = DrawUtil.choice;
        assertEquals("Continue", title.values[2]);
        DrawUtil.choose(title, 2);
        BattleScreen restored = DrawUtil.instance.screen;
        // Continue must build a new screen with the same stage, marker stock, troop counts and
        // clock, and must clear saveData once it is loaded.
        assertNotSame(s, restored);
        assertEquals(0, DrawUtil.currentStage);
        assertEquals(77, restored.resourceStock[0][2]);
        assertEquals(s.troopCounts[0], restored.troopCounts[0]);
        assertEquals(s.troopCounts[1], restored.troopCounts[1]);
        assertEquals(s.playTimeMs, restored.playTimeMs);
        // construction and production go on where they were saved
        assertArrayEquals(house.values, UnitTest.find(restored, 0, 3, 2).values);
        assertArrayEquals(centre.values, UnitTest.find(restored, 0, 3, 1).values);
        assertNull(BattleScreen.saveData);
    }

    @Test
    public void clearingStage0UnlocksStage1() {
        BattleScreen s = Phone.battle(0, 0);
        // Starting from unlockedLevel 0, a won stage ended with transition code 7 must unlock
        // level 1 within six ticks and offer the next-stage dialog.
        DrawUtil.unlockedLevel = 0;
        s.victory = true;
        DrawUtil.startTransition(false, 7);
        Phone.ticks(6);
        assertEquals(1, DrawUtil.unlockedLevel);
        assertEquals(DrawUtil.NEXT_STAGE, DrawUtil.choice.dialogKind);
        // Choice 0 of that dialog starts stage 1 on a new screen.
        DrawUtil.choose(DrawUtil.choice, 0);
        assertEquals(1, DrawUtil.currentStage);
        assertNotSame(s, DrawUtil.instance.screen);
    }

    @Test
    public void losingEveryUnitLosesTheStage() {
        BattleScreen s = Phone.battle(1, 2);
        // Every unit-kind unit of owner 0 takes 10000 damage; within 60 ticks the lost dialog
        // appears.
        for (int i = 0; i < s.mapUnits.length; i++) {
            Unit u = s.mapUnits[i];
            if (u != null && u.isUnitKind() && u.getOwner() == 0) {
                u.takeDamage(null, 10000);
            }
        }
        Phone.ticks(60);
        assertEquals(DrawUtil.LOST, DrawUtil.choice.dialogKind);
        // Choice 0 restarts the game, and after six ticks the new screen again gives owner 0
        // troops.
        DrawUtil.choose(DrawUtil.choice, 0);
        Phone.ticks(6);
        assertNotSame(s, DrawUtil.instance.screen);
        assertTrue(DrawUtil.instance.screen.troopCounts[0] > 0);
    }
}
