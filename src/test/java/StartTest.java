import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest {

    @Test
    public void pressedArrowMovesTheCursor() {
        BattleScreen s = Phone.battle(0, 0);
        s.bulletPattern = null;
        s.frameList.removeAllElements();
        int row = s.boardView.tileRow;
        int col = s.boardView.tileCol;
        Phone.press(Canvas.KEY_NUM6);
        Phone.ticks(1);
        assertTrue(s.boardView.tileRow != row || s.boardView.tileCol != col);
    }
}
