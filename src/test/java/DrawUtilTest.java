/*
 * Runs DrawUtil's transitions, text formatting and event queue against loaded games, advancing
 * them one tick at a time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DrawUtilTest {

    @Test
    public void aDialogOpenedWithACodeEndsInHandleCommand() {
        BattleScreen s = Phone.battle(1, 2);
        // A transition with code 9 keeps the screen idle for its first tick and ends in credits
        // mode within five more ticks.
        DrawUtil.startTransition(false, 9);
        Phone.ticks(1);
        assertTrue(DrawUtil.isTransitioning());
        assertEquals(s.stateIdle, s.screenMode);
        Phone.ticks(5);
        assertFalse(DrawUtil.isTransitioning());
        assertEquals(s.stateCredits, s.screenMode);
    }

    @Test
    public void aTextWithArgumentsIsFormatted() {
        Phone.start();
        assertEquals("115 a b", DrawUtil.formatText(115, new String[] {"a", "b"}));
        assertEquals("3", DrawUtil.getText(100));
    }

    @Test
    public void markingAnObjectiveDoneAfterTheStageEndedIsSkipped() {
        BattleScreen s = Phone.battle(1, 2);
        // A nonzero resultTimer stands for a stage that has already ended; event 3 is queued with
        // no current event, so the next ticks take it up, leave objective 0 undone and empty the
        // queue.
        s.resultTimer = 40;
        s.eventQueue.addElement(new short[] {3});
        s.currentEvent = null;
        Phone.ticks(2);
        short[] objective = (short[]) s.objectiveList.elementAt(0);
        assertEquals(0, objective[1]);
        assertEquals(0, s.eventQueue.size());
    }
}
