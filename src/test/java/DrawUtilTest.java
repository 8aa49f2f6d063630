import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class DrawUtilTest {

    @Test
    public void aDialogOpenedWithACodeEndsInHandleCommand() {
        BattleScreen s = Phone.battle(1, 2);
        DrawUtil.openDialog(false, 9);
        Phone.ticks(1);
        assertTrue(DrawUtil.isTransitioning());
        assertEquals(s.stateIdle, s.anchorX);
        Phone.ticks(5);
        assertFalse(DrawUtil.isTransitioning());
        assertEquals(s.MODE_SCROLL, s.anchorX);
    }

    @Test
    public void aTextWithArgumentsIsFormatted() {
        Phone.start();
        assertEquals("115 a b", DrawUtil.formatText(115, new String[] {"a", "b"}));
        assertEquals("3", DrawUtil.getText(100));
    }

    @Test
    public void arraysReadBackAsWrittenNullIncluded() throws Exception {
        Phone.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        DrawUtil.writeBytes(new byte[] {1, -2}, out);
        DrawUtil.writeBytes(null, out);
        DrawUtil.writeShorts(new short[] {300, -4}, out);
        DrawUtil.writeShorts(null, out);
        DrawUtil.writeFlags(new boolean[] {true, false}, out);
        DrawUtil.writeFlags(null, out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new byte[] {1, -2}, DrawUtil.readBytes(in));
        assertNull(DrawUtil.readBytes(in));
        assertArrayEquals(new short[] {300, -4}, DrawUtil.readShorts(in));
        assertNull(DrawUtil.readShorts(in));
        boolean[] flags = DrawUtil.readFlags(in);
        assertTrue(flags[0] && !flags[1]);
        assertNull(DrawUtil.readFlags(in));
    }

    @Test
    public void pairTablesAndQueues() {
        Phone.start();
        byte[] pairs = {5, 0, 76, 1};
        assertEquals(1, DrawUtil.lookup(pairs, 76));
        assertEquals(-1, DrawUtil.lookup(pairs, 0));
        assertEquals(1, DrawUtil.indexOfByte(pairs, 76));
        assertEquals(-1, DrawUtil.indexOfByte(pairs, 1));
        int[] queue = DrawUtil.addEntries(new int[] {1, 0}, new int[] {2, 0}, true);
        assertArrayEquals(new int[] {2, 0, 1, 0}, queue);
        assertArrayEquals(new int[] {2, 0, 1, 0, 3, 0}, DrawUtil.addEntries(queue, new int[] {3, 0}, false));
        assertArrayEquals(new int[] {1, 0}, DrawUtil.removeEntries(queue, 2, true));
    }

    @Test
    public void wrappedLinesFitTheWidth() {
        Phone.start();
        String[] lines = DrawUtil.wrapText("aaa bbb ccc ddd\neee", DrawUtil.textWidth(0, "aaa bbb"), 0);
        assertArrayEquals(new String[] {"aaa bbb", "ccc ddd", "eee"}, lines);
    }

    @Test
    public void markingAnObjectiveDoneAfterTheStageEndedIsSkipped() {
        BattleScreen s = Phone.battle(1, 2);
        s.resultTimer = 40;
        s.frameList.addElement(new short[] {3});
        s.bulletPattern = null;
        Phone.ticks(2);
        short[] objective = (short[]) s.commandList.elementAt(0);
        assertEquals(0, objective[1]);
        assertEquals(0, s.frameList.size());
    }
}
