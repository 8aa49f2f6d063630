import java.io.InputStream;
import java.util.ArrayList;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: a MicroEmulator phone with no window, records kept in memory, and the game
 * prepared the way BattleMidlet prepares it; the tests run DrawUtil's ticks themselves.
 */
public class Phone {
    /**
     * Guards the one-time emulator setup; start() is synchronized so two callers cannot both run
     * it.
     */
    private static boolean ready;

    public static synchronized void start() {
        if (ready) {
            return;
        }
        // A context with no window; resources come from the test classpath.
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // Refuses every platform request, so no test can open outside content.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        ArrayList params = new ArrayList();
        // Record stores are kept in memory, so saves from one run never reach the next JVM.
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Runs only after the emulator is initialised, since the game's preparation needs the
        // device in place.
        BattleMidlet.prepare();
        ready = true;
    }

    /** Starts a campaign stage (mode 0) or skirmish map (mode 1) as the title menu does. */
    public static BattleScreen battle(int mode, int index) {
        start();
        // Clears any pending hint so no hint dialog takes the first key presses of a test.
        DrawUtil.hintPending = false;
        DrawUtil.startStage(mode, index);
        return DrawUtil.instance.screen;
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            DrawUtil.tick();
        }
    }

    /** A key press as the canvas receives it, seen by the next tick. */
    public static void press(int keyCode) {
        // Release follows at once, so key-repeat never starts; tests that need a held key call
        // keyPressed themselves.
        DrawUtil.instance.keyPressed(keyCode);
        DrawUtil.instance.keyReleased(keyCode);
    }
}
