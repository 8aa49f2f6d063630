/**
 * The screen mode (DrawUtil.displayMode: 4 while a battle is built, 1 a menu over it, 3 the
 * battle shown, with its music) and the font switches that the drawing code flips.
 */
public final class Display {
    // true while a method draws its numbers with the system font instead of the digit sprites
    public static boolean useFontMetrics;
    public static boolean useSymbolFont;

    public static void setMode(int mode) {
        DrawUtil.displayMode = mode;
    }

    public static void openScreen(int mode, int[] args) {
        DrawUtil.displayMode = mode;
        Sound.play(mode, args);
    }

    /**
     * Unlike setMode, this asks for a repaint at once. openScreen instead hands the mode and its
     * args to Sound.play.
     */
    public static void switchScreen(int mode) {
        DrawUtil.displayMode = mode;
        DrawUtil.refresh();
    }
}
