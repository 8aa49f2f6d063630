/**
 * The saved game kept between runs, as the bytes BattleScreen.saveGame produced.
 */
public final class Session {
    /**
     * Holds the saved game exactly as saveGame produced it; nothing here parses it.
     */
    public byte[] savedGame;
}
