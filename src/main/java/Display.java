/**
 * Screen-mode state and the font switches that the drawing code flips.
 */
public final class Display {
    // true while a method draws its numbers with the system font instead of the digit sprites
    public static boolean useFontMetrics;
    public static boolean useSymbolFont;

    public static void setMode(int mode) {
        DrawUtil.displayMode = mode;
    }

    public static void switchScreen(int mode) {
        DrawUtil.displayMode = mode;
        DrawUtil.refresh();
    }
}
