import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects through the MIDP media API. Sound n of kind k is the resource
 * 0x10000 + 200 + 10 * k + n; the game ships no sound resources, so it stays silent.
 */
public final class Sound {
    public static boolean lowMemory;
    public static Player player;

    public static void play(int kind, int[] args) {
        DrawUtil.stopSound();
        // Resource id example: kind 1 with args[0] = 2 gives 0x10000 + 200 + 10 + 2 = 0x10000 +
        // 212.
        byte[] data = DrawUtil.loadResource(0x10000 + 200 + 10 * kind + args[0]);
        // A missing resource means silence rather than an error.
        if (data == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.start();
        } catch (Exception ex) {
            // If creating or starting the player fails, no player is kept.
            player = null;
        }
    }
}
