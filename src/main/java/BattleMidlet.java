import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone (MicroEmulator) runs: it fills the integrity table, loads the game's data
 * once and shows the game's canvas full screen.
 */
public final class BattleMidlet extends MIDlet {

    /**
     * The integrity table is filled before any other game code runs. DrawUtil.instance must exist
     * before init(), because init ends in showTitle, which sets instance.screen.
     */
    public static void prepare() {
        int[] values = Checks.guardValues;
        values[0] = 6012;
        values[1] = 63150;
        values[2] = 43315;
        values[3] = 43640;
        values[4] = 24041;
        values[5] = 34093;
        values[6] = 44187;
        values[7] = 40982;
        values[18] = 49266;
        values[19] = 60457;
        BattleScreen.loadAssets();
        DrawUtil.instance = new DrawUtil();
        DrawUtil.init();
    }

    protected void startApp() {
        // A startApp after pauseApp finds the canvas already built. This keeps a second loop
        // thread from starting.
        if (DrawUtil.instance == null) {
            prepare();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(DrawUtil.instance);
            DrawUtil.instance.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
