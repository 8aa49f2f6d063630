/**
 * The integrity table that every guarded method compares its own constant with. The MIDlet fills
 * it before anything else runs.
 */
public final class Checks {
    /**
     * Only the entries set in BattleMidlet.prepare are non-zero. Entries 8-17 stay 0.
     */
    public static int[] guardValues = new int[20];
}
