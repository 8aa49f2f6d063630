/*
 * A MIDP canvas drives the game from one thread, about every 50 ms. Key events set bits in down
 * and latched; each tick turns them into the pressed, held and repeated bits the game polls. The
 * tick then does one thing, in this order of priority: count down a fade, drive the open dialog,
 * start a queued campaign stage, or update an unpaused battle. paint draws a progress bar during
 * loading, or else the battle, the fade and the dialog. Dialogs are Choice objects chained through
 * prev, and choose acts on one by its dialogKind. The static helpers read the length-prefixed
 * binary formats the data generator writes, keep progress in a RecordStore, and look up and wrap
 * texts. init must run after instance is set, because showTitle writes instance.screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and the static state, helpers and dialogs that BattleScreen and ZonePlanner
 * share. Its loop turns the keys into polled bits, runs the open dialog or transition, or else
 * the battle, and paints them.
 */
public final class DrawUtil extends Canvas implements Runnable {
    public static DrawUtil instance;
    /**
     * The battle being played. showTitle sets it to null, and tick, paint and choose check it
     * before use.
     */
    public BattleScreen screen;

    /**
     * 0 for a campaign stage and 1 for a skirmish, set by startStage; a saved game (mode -1)
     * leaves it as it was.
     */
    public static int gameMode;
    public static int currentStage;
    public static int selectedMap;
    public static int playerCount = 2;
    public static int factionCount = 2;
    public static int autoAdvance;
    /**
     * Stored as one byte in the progress record; the Campaign menu offers stages 0 to
     * unlockedLevel.
     */
    public static int unlockedLevel;
    /**
     * Player slots; a skirmish gives slot i to player i.
     */
    public static byte[] teamSlots = {0, 1};
    public static boolean hintPending;
    public static boolean hintEnabled = true;
    public static boolean[] hintShown = new boolean[2];
    public static boolean dialogsEnabled = true;
    public static boolean detailsEnabled = true;
    public static boolean revealAll;
    public static boolean altLayout;
    public static int displayMode;
    /**
     * The shortest sleep between ticks, in milliseconds. run sleeps 50 ms minus the tick's time,
     * but never less than this: a 12 ms tick sleeps 38 ms, and a 45 ms tick sleeps 10.
     */
    public static int tickDelay = 10;

    /**
     * Index 0 is the small system font and 1 the medium one; fontHeights holds their heights in
     * the same order, and dialogs use currentFont.
     */
    private static Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
    public static int[] fontHeights = {fonts[0].getHeight(), fonts[1].getHeight()};
    public static int smallFont = 0;
    public static int hudFont = 0;
    public static int currentFont = 1;
    /**
     * The most rows a dialog draws at once; rows outside top to top + visibleRows are not drawn.
     */
    public static int visibleRows = 13;

    public static Sprite panelImage;
    public static Sprite[] borderSprites;
    public static Sprite[] arrowSprites;
    public static Sprite[] softKeyIcons;
    public static Sprite defaultIcon;
    public static int borderWidth;
    public static int borderHeight;

    public static Choice gameMenu;
    private static Choice titleMenu;
    static Choice choice;
    public static int menuSelection = -1;
    public static String[] dialogOptions = {"OK"};
    public static int[] transitionArgs;

    /**
     * When currentScreen is loadingScreen, the next tick switches to loadingScreen.nextScreen and
     * starts the campaign stage held in loadingScreen.level.
     */
    public static Screen loadingScreen = new Screen();
    public static Screen gameScreen = new Screen();
    public static Screen currentScreen = gameScreen;
    public static Session session = new Session();

    private static Random rng = new Random();
    private static String[] texts;
    /**
     * Bits of the keys newly pressed this tick, copied from latched.
     */
    private static int pressed;
    /**
     * down | pressed, so a key tapped and released between two ticks still counts as held for one
     * tick.
     */
    private static int held;
    /**
     * pressed plus auto-repeat bits from keys held long enough.
     */
    private static int repeated;
    /**
     * Press bits gathered by keyPressed since the last tick, so a press released before the tick
     * is still seen.
     */
    private static int latched;
    /**
     * Bits of the keys physically down right now, cleared by keyReleased.
     */
    private static int down;
    /**
     * Ticks the current keys have been held; it drives auto-repeat and scrollSpeed.
     */
    private static int holdTicks;
    /**
     * The command passed to screen.handleCommand when transitionTicks counts down to 0.
     */
    private static int transitionCode;
    private static int transitionTicks;
    private static boolean paused;
    private static int scene;
    private static int progress = 100;
    private static boolean loading;

    // kinds of dialog, kept in Choice.dialogKind
    static final int NEXT_STAGE = 0, MESSAGE = 1, LOST = 2, HINT = 4, FINISHED = 5;
    static final int TITLE = 10, STAGES = 11, MAPS = 12, MENU = 13;

    public static void init() {
        // Sprites load by resource id, 0x10000 plus the name of the packaged file; the border
        // strip is cut into five pieces, and the fifth piece gives borderWidth and borderHeight.
        panelImage = new Sprite(65589);
        borderSprites = new Sprite(65590).split(5);
        borderWidth = borderSprites[4].width;
        borderHeight = borderSprites[4].height;
        arrowSprites = new Sprite(65595).split(2);
        softKeyIcons = new Sprite(65596).split(2);
        defaultIcon = new Sprite(65597);
        gameMenu = new Choice(null, new String[] {"Resume", "Objectives", "Special items", "Save", "Restart",
                "Quit"}, 6);
        gameMenu.dialogKind = MENU;
        // Progress is read before the title is built, so the title menu knows whether to offer
        // Continue.
        loadProgress();
        showTitle();
    }

    /**
     * Full-screen mode is set first, then the loop runs on its own thread.
     */
    public final void start() {
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * An exception in a tick or paint is printed and the loop goes on with the next tick; only an
     * interrupt during the sleep ends the thread.
     */
    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                tick();
                repaint();
                serviceRepaints();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            long wait = Math.max(tickDelay, 50 - (System.currentTimeMillis() - start));
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Key snapshots are taken first, because everything run later in the tick polls pressed, held
     * and repeated.
     */
    static void tick() {
        pressed = latched;
        latched = 0;
        held = down | pressed;
        repeated = pressed;
        // Auto-repeat starts after more than six ticks of holding and fires on every even count. A
        // key pressed at tick 1 repeats at counts 8, 10, 12 and on, about every 100 ms.
        if (down != 0 && ++holdTicks > 6 && holdTicks % 2 == 0) {
            repeated |= down;
        } else if (down == 0) {
            holdTicks = 0;
        }
        // Only one branch runs each tick: a fade blocks dialogs and the battle, and an open dialog
        // blocks the battle.
        if (transitionTicks > 0) {
            // The queued command runs once, on the tick the countdown reaches 0, and only while a
            // battle exists.
            if (--transitionTicks == 0 && instance.screen != null) {
                instance.screen.handleCommand(transitionCode);
            }
        } else if (choice != null) {
            driveChoice();
        } else if (currentScreen == loadingScreen) {
            currentScreen = loadingScreen.nextScreen;
            startStage(0, loadingScreen.level);
        } else if (instance.screen != null && !paused) {
            instance.screen.updateFrame();
        }
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // '*' and '#' act once a press and are never held: MicroEmulator releases a shifted one
        // as its digit
        down |= bit & ~(8192 | 16384);
        latched |= bit;
    }

    protected final void keyReleased(int keyCode) {
        down &= ~keyBit(keyCode);
    }

    /**
     * Number keys are matched before game actions, so 2 always gives bit 1 even where it is also
     * mapped to UP. Bits: 1 up, 2 down, 4 left, 8 right, 16 fire or 5, 256, 512, 1024 and 2048 for
     * 1, 3, 7 and 9, 4096 for 0, 8192 for star, and 16384 for pound or '/'. The codes -6 and -7
     * give 64 and 128, which driveChoice takes as select and back.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return 1;
            case KEY_NUM8: return 2;
            case KEY_NUM4: return 4;
            case KEY_NUM6: return 8;
            case KEY_NUM5: return 16;
            case KEY_NUM1: return 256;
            case KEY_NUM3: return 512;
            case KEY_NUM7: return 1024;
            case KEY_NUM9: return 2048;
            case -6: return 64;
            case -7: return 128;
            case KEY_NUM0: return 4096;
            case KEY_STAR: return 8192;
            case KEY_POUND:
            case '/': return 16384;
        }
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
        }
        return 0;
    }

    /**
     * True only on the tick a key was newly pressed.
     */
    public static boolean isKeyPressed(int bit) {
        return (pressed & bit) != 0;
    }

    public static boolean isKeyHeld(int bit) {
        return (held & bit) != 0;
    }

    /**
     * True on a new press and on each auto-repeat tick.
     */
    public static boolean isKeyRepeated(int bit) {
        return (repeated & bit) != 0;
    }

    /**
     * Clears only this tick's presses and the latched ones, so code later in the same tick does
     * not act on the key that opened a dialog. down and held stay, so a key still held keeps
     * repeating.
     */
    public static void resetKeys() {
        pressed = 0;
        repeated = 0;
        latched = 0;
    }

    public static void hideBanner() {
        resetKeys();
    }

    // pixels the map view scrolls per tick: base, growing while the key is held, up to base * max
    public static int scrollSpeed(int base, int max) {
        // With base 2 and max 3, holding for 0 ticks gives 2 * 1 * 4 = 8 pixels; at 16 ticks 1 +
        // 16 / 8 = 3, giving 24; at 40 ticks it stays 24, because the factor is capped at max.
        return base * Math.min(max, 1 + holdTicks / 8) * 4;
    }

    protected final void paint(Graphics g) {
        resetClip(g);
        // While loading, or until progress reaches 100, only the bar is drawn: 200 pixels wide at
        // 2 pixels per percent.
        if (loading || progress < 100) {
            fillBackground(g, 0);
            g.setColor(0xFFFFFF);
            g.drawRect(20, 150, 200, 10);
            g.fillRect(20, 150, 2 * progress, 10);
            return;
        }
        // The battle is drawn only in scene 1, once the screen has its visible units; anything
        // else gets a black screen.
        if (scene == 1 && screen != null && screen.visibleUnits != null) {
            screen.paint(g);
            resetClip(g);
        } else {
            fillBackground(g, 0);
        }
        if (transitionTicks > 0) {
            // The fade darkens as the countdown runs down: alpha is 255 - 40 * 6 = 15 at six ticks
            // left and 215 at one.
            fillRect(g, 0, 0, 240, 320, (255 - 40 * transitionTicks) << 24);
        }
        if (choice != null) {
            paintChoice(g, choice);
        }
    }

    /**
     * The box holds the visible rows plus a title row, with 8 pixels of padding, centred on the
     * 320-pixel-high screen. At a line height of 16, five rows and a title give 6 * 16 + 8 = 104
     * pixels, starting at y = 108. Only a dialog with options highlights its selected row. Mask 3
     * shows both soft keys, and mask 2 only the left one.
     */
    private static void paintChoice(Graphics g, Choice c) {
        int lineHeight = fontHeights[currentFont];
        int rows = Math.min(visibleRows, c.getLength());
        int titleRows = c.name != null ? 1 : 0;
        int h = (rows + titleRows) * lineHeight + 8;
        int y = (320 - h) / 2;
        fillRect(g, 8, y, 224, h, 0xE0202040);
        g.setColor(0xFFFFFF);
        g.drawRect(8, y, 223, h - 1);
        y += 4;
        if (c.name != null) {
            drawText(currentFont, g, c.name, 120, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        for (int i = c.top; i < c.getLength() && i < c.top + rows; i++) {
            if (c.optionCount > 0 && i == c.index) {
                g.setColor(0x4060A0);
                g.fillRect(12, y, 216, lineHeight);
            }
            drawText(currentFont, g, c.values[i], 16, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        drawSoftKeys(g, c.optionCount > 0 ? 3 : 2);
    }

    public static void refresh() {
        if (instance != null) {
            instance.repaint();
        }
    }

    // Dialogs

    public static Choice createChoice(String title, String text, Object icon, String[] options) {
        String[] lines = text == null ? new String[0] : wrapText(text, 208, currentFont);
        int count = options == null ? 0 : options.length;
        String[] values = new String[lines.length + count];
        System.arraycopy(lines, 0, values, 0, lines.length);
        if (count > 0) {
            System.arraycopy(options, 0, values, lines.length, count);
        }
        Choice c = new Choice(title, values, count);
        c.index = lines.length;
        return c;
    }

    /**
     * Shows a dialog. A dialog without options gets the ones its kind calls for; replace drops
     * the dialogs already open, and back lets the right soft key close a menu.
     */
    public static void showChoice(Choice c, boolean replace, boolean back) {
        // Options the kind calls for are appended to a dialog that has none, so every dialog
        // driveChoice runs has at least one row to choose.
        if (c.optionCount == 0) {
            String[] options = optionsFor(c.dialogKind);
            String[] values = new String[c.values.length + options.length];
            System.arraycopy(c.values, 0, values, 0, c.values.length);
            System.arraycopy(options, 0, values, c.values.length, options.length);
            c.values = values;
            c.optionCount = options.length;
        }
        c.index = c.getLength() - c.optionCount;
        c.top = 0;
        c.setIndex(c.index);
        c.backAllowed = back;
        // Without replace, the dialog open now becomes prev and returns when this one closes; with
        // replace the whole chain is dropped.
        c.prev = replace ? null : choice;
        choice = c;
        // Clears the press that opened the dialog, so it cannot also choose an option in it.
        resetKeys();
    }

    /**
     * Stacks a dialog over the current one and lets the back key close it.
     */
    public static void pushChoice(Choice c) {
        showChoice(c, false, true);
    }

    private static String[] optionsFor(int kind) {
        switch (kind) {
            case NEXT_STAGE: return new String[] {"Next stage", "Retry", "Title"};
            case LOST: return new String[] {"Retry", "Title"};
            case HINT: return new String[] {"Yes", "No"};
            case FINISHED: return new String[] {"Title"};
        }
        // MESSAGE and any other kind get dialogOptions, which starts as a single OK.
        return dialogOptions;
    }

    private static void driveChoice() {
        Choice c = choice;
        // Index of the first option; rows above it are the text lines, which can be seen but not
        // chosen.
        int first = c.getLength() - c.optionCount;
        if (isKeyRepeated(1)) {
            // Up stops at the first option; reaching it puts top back to 0, so the text lines
            // above show again.
            c.setIndex(Math.max(first, c.index - 1));
            if (c.index == first) {
                c.top = 0;
            }
        } else if (isKeyRepeated(2)) {
            c.setIndex(Math.min(c.getLength() - 1, c.index + 1));
        } else if (isKeyPressed(16) || isKeyPressed(64)) {
            // Fire or the left soft key picks the option, numbered from 0 at the first option.
            choose(c, c.index - first);
        } else if (isKeyPressed(128) && c.backAllowed) {
            choose(c, -1);
        }
    }

    /**
     * Closes the dialog with the option picked (-1 for the back key) and does what its kind asks.
     */
    static void choose(Choice c, int option) {
        // The previous dialog comes back first, so handlers below that set choice themselves, as
        // chooseMenu does, override it.
        choice = c.prev;
        c.sel = option;
        menuSelection = option;
        resetKeys();
        BattleScreen s = instance.screen;
        switch (c.dialogKind) {
            case MESSAGE:
            case HINT:
                if (c.dialogKind == HINT) {
                    hintEnabled = option == 0;
                }
                // a script dialog holds its step until it is closed
                if (s != null && s.currentEvent != null && s.currentEvent[0] == 0) {
                    s.currentEvent = null;
                }
                break;
            case NEXT_STAGE:
            case LOST:
            case FINISHED:
                // the options end with Next stage, Retry, Title: counted from the last
                int action = option < 0 ? 0 : c.optionCount - 1 - option;
                if (action == 2) {
                    startStage(0, currentStage + 1);
                } else if (action == 1) {
                    // Retry fades out over six ticks, then hands command 8 to the battle screen.
                    startTransition(false, 8);
                } else if (currentScreen != loadingScreen) {
                    showTitle();
                }
                break;
            case TITLE:
                chooseTitle(option);
                break;
            case STAGES:
                if (option < 0) {
                    showTitle();
                } else {
                    startStage(0, option);
                }
                break;
            case MAPS:
                if (option < 0) {
                    showTitle();
                } else {
                    startStage(1, option);
                }
                break;
            case MENU:
                chooseMenu(s, option);
                break;
        }
    }

    // Campaign, Skirmish, and Continue when there is a saved game
    private static void chooseTitle(int option) {
        if (option < 0) {
            return;
        }
        // Continue is option 2 and only listed when a saved game exists; it hands the saved bytes
        // to the battle screen and builds in mode -1.
        if (option == 2) {
            BattleScreen.saveData = session.savedGame;
            startStage(-1, 0);
        } else if (option == 1) {
            // One skirmish entry for each map resource id.
            String[] maps = new String[BattleScreen.mapResourceIds.length];
            for (int i = 0; i < maps.length; i++) {
                maps[i] = "Map " + (i + 1);
            }
            openMenu("Skirmish", maps, MAPS);
        } else {
            String[] stages = new String[unlockedLevel + 1];
            for (int i = 0; i < stages.length; i++) {
                stages[i] = "Stage " + (i + 1);
            }
            openMenu("Campaign", stages, STAGES);
        }
    }

    /**
     * Options follow gameMenu's order: 0 Resume, 1 Objectives, 2 Special items, 3 Save, 4 Restart,
     * 5 Quit, with -1 for back.
     */
    private static void chooseMenu(BattleScreen s, int option) {
        if (option == 1) {
            // The game menu is made the open dialog again before the objectives are shown.
            choice = gameMenu;
            s.showObjectives();
            return;
        }
        if (option == 3) {
            // The screen writes its state to saveData; the bytes move into the session and go to
            // slot 0, the slot loadProgress reads. The Saved notice is pushed over the menu, so
            // closing it brings the menu back.
            s.saveGame();
            session.savedGame = BattleScreen.saveData;
            BattleScreen.saveData = null;
            saveProgress(0);
            choice = gameMenu;
            Choice done = createChoice(null, "Saved", null, null);
            done.dialogKind = -1;
            pushChoice(done);
            return;
        }
        if (option == 5) {
            showTitle();
            return;
        }
        if (option == 4) {
            startTransition(false, 8);
            return;
        }
        // Resume, back and Special items reload the battle's images and return to scene 1; Resume
        // and back then fade out and send command 5.
        reloadImages(true);
        setScene(1);
        if (option == 2) {
            s.showBattle();
            s.openSpecialItems();
        } else {
            startTransition(false, 5);
        }
    }

    /**
     * Replaces every open dialog and allows back.
     */
    private static void openMenu(String title, String[] options, int kind) {
        Choice c = new Choice(title, options, options.length);
        c.dialogKind = kind;
        showChoice(c, true, true);
    }

    /**
     * Stops the music, drops the battle and its images, and pauses through scene 0. The title menu
     * replaces all dialogs and cannot be closed with back.
     */
    private static void showTitle() {
        stopSound();
        instance.screen = null;
        BattleScreen.unloadImages();
        setScene(0);
        String[] options = session.savedGame != null ? new String[] {"Campaign", "Skirmish", "Continue"}
                : new String[] {"Campaign", "Skirmish"};
        titleMenu = new Choice(null, options, options.length);
        titleMenu.dialogKind = TITLE;
        showChoice(titleMenu, true, false);
    }

    /**
     * Builds a battle: a campaign stage (mode 0), a skirmish on a map (mode 1), or the saved game
     * (mode -1, from BattleScreen.saveData).
     */
    public static void startStage(int mode, int index) {
        // Any open dialog is dropped, so the battle starts with none on top.
        choice = null;
        if (mode == 0) {
            gameMode = 0;
            currentStage = index;
            // Campaign stage 14 is played by three players, and the other stages by two.
            playerCount = index == 14 ? 3 : 2;
            factionCount = playerCount;
        } else if (mode == 1) {
            gameMode = 1;
            selectedMap = index;
            playerCount = BattleScreen.mapPlayers[index];
            factionCount = playerCount;
            teamSlots = new byte[playerCount];
            for (int i = 0; i < playerCount; i++) {
                teamSlots[i] = (byte) i;
            }
        }
        // Loading begins before the screen is built, so paint shows only the progress bar while it
        // is built.
        setScene(1);
        beginLoading();
        new BattleScreen();
        // saveData is cleared once the screen is built, so a later build does not reuse it.
        BattleScreen.saveData = null;
        finishLoading();
        instance.screen.showBattle();
    }

    public static void startTransition(boolean instant, int code) {
        transitionCode = code;
        // A fade lasts six ticks, about 300 ms at 50 ms a tick; an instant one lasts one tick, and
        // the command still waits for the next tick.
        transitionTicks = instant ? 1 : 6;
    }

    public static boolean isTransitioning() {
        return transitionTicks > 0;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    // 0 title, 1 battle, 2 a menu over the battle (its images are unloaded, so it is not drawn)
    public static void setScene(int value) {
        scene = value;
        // Every scene except 1 pauses the battle's updates.
        paused = value != 1;
    }

    public static void stopSound() {
        // A failure to close the player is ignored; the player is dropped either way.
        if (Sound.player != null) {
            try {
                Sound.player.close();
            } catch (Exception ex) {
            }
            Sound.player = null;
        }
    }

    public static void prepareLevel() {
        BattleScreen.saveData = null;
        gameMode = 0;
    }

    public static void reloadImages(boolean showProgress) {
        beginLoading();
        BattleScreen.loadImages(showProgress);
        finishLoading();
    }

    public static void releaseImages() {
        BattleScreen.unloadImages();
    }

    public static boolean isHintSuppressed() {
        return !dialogsEnabled;
    }

    // Loading progress

    public static void beginLoading() {
        loading = true;
        setProgress(0);
    }

    public static void finishLoading() {
        // paint keeps showing the bar until progress also reaches 100.
        loading = false;
        refresh();
    }

    /**
     * Loading runs inside a tick on the game thread, so the bar is repainted and serviced right
     * away, while the canvas is shown, instead of after the tick.
     */
    public static void setProgress(int percent) {
        progress = percent;
        if (instance != null && instance.isShown()) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    public static void updateProgress(int percent, boolean done) {
        if (done) {
            loading = false;
        }
        setProgress(percent);
    }

    // Campaign progress and the saved game, kept in a RecordStore

    public static void saveProgress(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(unlockedLevel);
            out.writeBoolean(hintPending);
            out.writeBoolean(hintEnabled);
            writeBytes(session.savedGame, out);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("battle" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void loadProgress() {
        // Defaults to true for a new store with no record.
        hintPending = true;
        try {
            RecordStore store = RecordStore.openRecordStore("battle0", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Fields are read in the order saveProgress writes them; changing one means
                // changing both.
                unlockedLevel = in.readByte();
                hintPending = in.readBoolean();
                hintEnabled = in.readBoolean();
                session.savedGame = readBytes(in);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Resources and data

    /**
     * The game's resource 0x10000 + n is the packaged file /n; null when there is none.
     */
    public static byte[] loadResource(int id) {
        try {
            // File name is the id minus 0x10000, so resource 65581 is the file /45 the data
            // generator writes.
            InputStream in = DrawUtil.class.getResourceAsStream("/" + (id - 0x10000));
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    // Arrays are stored as an int length (-1 for null) and their elements.

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] a = new byte[n];
        in.readFully(a);
        return a;
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    /**
     * An int row count, then one length-prefixed row each; a row stored as -1 comes back null.
     */
    public static byte[][] readByteTable(DataInputStream in) throws IOException {
        byte[][] t = new byte[in.readInt()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = readBytes(in);
        }
        return t;
    }

    public static short[][] readShortTable(DataInputStream in) throws IOException {
        short[][] t = new short[in.readInt()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = readShorts(in);
        }
        return t;
    }

    public static int[][] readIntTable(DataInputStream in) throws IOException {
        int[][] t = new int[in.readInt()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = readInts(in);
        }
        return t;
    }

    /**
     * With packed set, the array is stored as its length and runs of (count, value) bytes.
     */
    public static byte[] readPackedBytes(DataInputStream in, boolean packed) throws IOException {
        if (!packed) {
            return readBytes(in);
        }
        // Runs are (count, value) byte pairs with an unsigned count of up to 255. The pairs (3, 7)
        // then (2, 0) give 7, 7, 7, 0, 0. A run longer than the space left throws
        // ArrayIndexOutOfBoundsException.
        byte[] a = new byte[in.readInt()];
        for (int i = 0; i < a.length;) {
            int count = in.readUnsignedByte();
            byte value = in.readByte();
            while (count-- > 0) {
                a[i++] = value;
            }
        }
        return a;
    }

    public static boolean[] readFlags(DataInputStream in) throws IOException {
        byte[] a = readBytes(in);
        if (a == null) {
            return null;
        }
        boolean[] flags = new boolean[a.length];
        for (int i = 0; i < a.length; i++) {
            // Any nonzero byte is true.
            flags[i] = a[i] != 0;
        }
        return flags;
    }

    /**
     * Mirrors readBytes: -1 for null, else the length and the bytes.
     */
    public static void writeBytes(byte[] a, DataOutputStream out) throws IOException {
        if (a == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(a.length);
        out.write(a);
    }

    public static void writeShorts(short[] a, DataOutputStream out) throws IOException {
        if (a == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    public static void writeFlags(boolean[] flags, DataOutputStream out) throws IOException {
        byte[] a = null;
        if (flags != null) {
            a = new byte[flags.length];
            for (int i = 0; i < flags.length; i++) {
                a[i] = (byte) (flags[i] ? 1 : 0);
            }
        }
        writeBytes(a, out);
    }

    /**
     * A patch is a list of (int offset, short length, bytes) records written over a copy of the
     * image; an owner's patch replaces the palette of a PNG frame with that owner's colours.
     */
    public static byte[] applyPatch(byte[] image, byte[] patch) throws IOException {
        // The patch is written to a copy, so one image can take several owners' patches.
        byte[] result = new byte[image.length];
        System.arraycopy(image, 0, result, 0, image.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(patch));
        while (in.available() > 0) {
            int offset = in.readInt();
            // The generator's owner patch is one record: offset 41 (the 8-byte signature, the
            // 25-byte IHDR chunk, then the PLTE chunk's length and type), length 7, then the 3
            // palette bytes and the chunk's 4 CRC bytes.
            in.readFully(result, offset, in.readShort());
        }
        return result;
    }

    // Helpers

    public static int random(int n) {
        // The shift clears the sign bit, so the result runs from 0 to n - 1; n must be positive,
        // and 0 throws ArithmeticException.
        return (rng.nextInt() >>> 1) % n;
    }

    // a random value from low to high, inclusive, whichever order they come in
    public static int randomRange(int a, int b) {
        // randomRange(5, 2) gives 2 + random(4), a value from 2 to 5.
        return Math.min(a, b) + random(Math.abs(a - b) + 1);
    }

    public static int indexOf(byte[] a, int value) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // position of the (key, value) pair whose key matches; -1 when there is none
    public static int indexOfKey(byte[] table, int key) {
        // Returns the pair's index, not its byte position: in {3, 9, 5, 1}, key 5 gives 1. Keys
        // compare as signed bytes.
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == key) {
                return i / 2;
            }
        }
        return -1;
    }

    /**
     * The tables read here hold (key, value) pairs; -1 when the key is missing.
     */
    public static int lookup(byte[] table, int key) {
        // With the tile-to-resource table {0, 1, 1, 1, 76, 1, ...}, key 76 gives 1; only the first
        // pair with the key counts.
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == key) {
                return table[i + 1];
            }
        }
        return -1;
    }

    public static short lookup(short[] table, int key) {
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == key) {
                return table[i + 1];
            }
        }
        return -1;
    }

    // width of one character in a font
    public static int glyphWidth(int font, char c) {
        return fonts[font].charWidth(c);
    }

    public static int[] addEntries(int[] queue, int[] entries, boolean front) {
        // With front set, the entries go before the queue: queue {1, 2} and entries {9} give {9,
        // 1, 2}, and {1, 2, 9} without it.
        int[] result = new int[queue.length + entries.length];
        System.arraycopy(entries, 0, result, front ? 0 : queue.length, entries.length);
        System.arraycopy(queue, 0, result, front ? entries.length : 0, queue.length);
        return result;
    }

    public static int[] removeEntries(int[] queue, int count, boolean front) {
        // Drops count entries from the front, or from the end without front; count must not exceed
        // the length.
        int[] result = new int[queue.length - count];
        System.arraycopy(queue, front ? count : 0, result, 0, result.length);
        return result;
    }

    public static int[] toIntArray(Vector v) {
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            // Each element must be an Integer, or the cast throws.
            a[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return a;
    }

    public static String padLeft(String s, int length) {
        // padLeft("7", 3) gives "007"; a string already that long is returned as is.
        while (s.length() < length) {
            s = "0" + s;
        }
        return s;
    }

    // 8.8 fixed point
    public static int fixedMul(int a, int b) {
        // 256 stands for 1.0; 384 * 512 >> 8 = 768, that is 1.5 * 2 = 3. The long product keeps
        // large values from overflowing.
        return (int) ((long) a * b >> 8);
    }

    public static int fixedDiv(int a, int b) {
        // (768 << 8) / 512 = 384, that is 3 / 2 = 1.5; b of 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    // Texts

    /**
     * Text n is line n of resource 65536; {0}, {1} ... mark the places of its arguments.
     */
    public static String getText(int id) {
        // The text file is read and split into lines once, on first use. A final newline adds no
        // empty line, because splitting stops when start reaches the end.
        if (texts == null) {
            String all;
            try {
                all = new String(loadResource(0x10000), "UTF-8");
            } catch (IOException ex) {
                all = "";
            }
            Vector lines = new Vector();
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                lines.addElement(all.substring(start, end));
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        // An id outside the lines gives the id itself as text.
        return id >= 0 && id < texts.length ? texts[id] : "" + id;
    }

    public static String formatText(int id, String[] args) {
        String s = getText(id);
        // Only the first place of each mark is filled. Text "115 {0} {1}" with args {"a", "b"}
        // gives "115 a b"; marks with no argument stay as they are.
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at = s.indexOf(mark);
            if (at >= 0) {
                s = s.substring(0, at) + args[i] + s.substring(at + mark.length());
            }
        }
        return s;
    }

    public static int textWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    /**
     * Breaks a text into lines no wider than width, at its newlines and between words.
     */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            String para = text.substring(start, newline < 0 ? text.length() : newline);
            String line = "";
            int from = 0;
            while (from < para.length()) {
                int space = para.indexOf(' ', from);
                String word = para.substring(from, space < 0 ? para.length() : space);
                String next = line.length() == 0 ? word : line + " " + word;
                // The width is tested only once the line already holds a word, so a single word
                // wider than the limit is kept whole on its own line.
                if (line.length() > 0 && textWidth(font, next) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                from = space < 0 ? para.length() : space + 1;
            }
            // Each paragraph adds a line even when it is empty, so an empty text gives one empty
            // line and a final newline adds an empty last line.
            lines.addElement(line);
            if (newline < 0) {
                break;
            }
            start = newline + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawText(int font, Graphics g, String s, int x, int y, int anchor) {
        g.setFont(fonts[font]);
        // Always white, in the font given.
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    // Drawing

    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        // Fills the current clip, not the whole screen.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Soft key icons: the left one for bits 2 and 16 of the mask, the right one for 1 and 4.
     */
    public static void drawSoftKeys(Graphics g, int mask) {
        // Mask 18 covers bits 2 and 16 for the left icon, and mask 5 covers bits 1 and 4 for the
        // right one.
        if ((mask & 18) != 0) {
            softKeyIcons[0].draw(g, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((mask & 5) != 0) {
            softKeyIcons[1].draw(g, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // repeats the sprite along a row of the given width
    public static void drawTiled(Graphics g, Sprite sprite, int x, int y, int width) {
        // Whole sprites are drawn, so the last one can reach past the width.
        for (int i = x; i < x + width; i += sprite.width) {
            sprite.drawTopLeft(g, i, y);
        }
    }

    // a rectangle in an ARGB colour, alpha included
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // Each call builds a w by h ARGB image with alpha applied; a full-screen fade allocates
        // 240 * 320 = 76800 ints on every paint.
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        // The whole 240 by 320 screen; the other form keeps the rows from top down.
        g.setClip(0, 0, 240, 320);
    }

    public static void resetClip(Graphics g, int top) {
        g.setClip(0, top, 240, 320 - top);
    }

    // resource -1 is the digit strip 0-9 and '/'
    public static Sprite[] loadSpriteSet(int id, int count) {
        return new Sprite(id == -1 ? 65611 : id).split(count);
    }
}
