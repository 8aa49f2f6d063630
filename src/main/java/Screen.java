/**
 * A step of the sequence DrawUtil runs between battles: the loading screen builds the battle for
 * its level and then hands over to its next screen.
 */
public final class Screen {
    /**
     * The screen DrawUtil moves to once this one has finished its work.
     */
    public Screen nextScreen;
    /**
     * The level the loading screen builds its battle for.
     */
    public int level;
    public int state;

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setState(int state) {
        this.state = state;
    }
}
