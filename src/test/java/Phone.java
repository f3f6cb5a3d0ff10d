import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet in MicroEmulator without a display, the way org.microemu.app.Headless does, and
 * plays it through its keys. Each start loads the game's classes afresh, like a new run of the program;
 * a restart keeps the record stores.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final MIDlet midlet;
    final Object canvas;
    final RecordStoreManager records;

    private Phone(MIDlet midlet, RecordStoreManager records) throws InterruptedException {
        this.midlet = midlet;
        this.records = records;
        Object current = null;
        for (int i = 0; i < 250 && current == null; i++) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        this.canvas = current;
    }

    /** The default device, remembering the last vibration it was asked for. */
    public static class Device extends J2SEDevice {
        static int vibrated;

        public boolean vibrate(int duration) {
            vibrated = duration;
            return super.vibrate(duration);
        }
    }

    static Phone start() throws Exception {
        return start(null);
    }

    /** A start with the record stores of an earlier run, or fresh ones when records is null. */
    static Phone start(RecordStoreManager records) throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "ResourceLoader"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), Device.class);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        return new Phone(MIDletBridge.getCurrentMIDlet(), emulator.getRecordStoreManager());
    }

    Phone restart() throws Exception {
        stop();
        return start(records);
    }

    void stop() throws Exception {
        call(canvas, "stopThread");
        Thread.sleep(100);
    }

    /** Presses and releases a key, one frame apart. */
    void key(int code) throws Exception {
        call(canvas, "keyPressed", code);
        Thread.sleep(80);
        call(canvas, "keyReleased", code);
        Thread.sleep(80);
    }

    void hold(int code, long millis) throws Exception {
        call(canvas, "keyPressed", code);
        Thread.sleep(millis);
        call(canvas, "keyReleased", code);
        Thread.sleep(80);
    }

    void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    int mode() throws Exception {
        return getInt("mode");
    }

    /** Waits until mode equals state and no screen wipe runs (input is dropped during one). */
    boolean waitMode(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (mode() == state && get("wipeGrid") == null) {
                Thread.sleep(120);
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** From a first start: English, sound on, intro skipped, up to the main menu (frame 180). */
    Phone toMainMenu() throws Exception {
        if (waitMode(0x20002094, 15000)) {
            key(FIRE);
        }
        intro();
        return this;
    }

    /** From the title: answers the sound question and skips the intro to the main menu. */
    void intro() throws Exception {
        check(waitMode(0x20003005, 20000), "intro");
        check(waitInt("introStep", 1, 10000), "sound question");
        key(SOFT_LEFT);
        check(waitInt("introStep", 3, 5000), "intro pan");
        key(SOFT_LEFT);
        Thread.sleep(300);
        key(SOFT_LEFT);
        check(waitMode(0x200020B4, 10000), "main menu");
    }

    /** From the main menu: Play, the first car, the route, up to the running race. */
    void newRace() throws Exception {
        key(FIRE);
        check(waitMode(0x200020D8, 5000), "car select");
        key(FIRE);
        check(waitMode(0x200020CC, 5000), "route");
        key(FIRE);
        check(waitMode(0x20003000, 20000), "race");
    }

    /** A first start through to a new race whose rolling start is over. */
    static Phone race() throws Exception {
        Phone phone = start().toMainMenu();
        phone.newRace();
        check(phone.waitInt("throttle", 256, 10000), "the end of the rolling start");
        return phone;
    }

    boolean waitInt(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("did not reach " + what);
        }
    }

    Object get(String name) throws Exception {
        return field(canvas.getClass(), name).get(canvas);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int[] getInts(String name) throws Exception {
        return (int[]) get(name);
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    /** The first line a text node of a node buffer shows. */
    String shown(String buffer, int node) throws Exception {
        return ((String[]) get("stringTable"))[getInts(buffer)[node + 11]];
    }

    String text(int id) throws Exception {
        return (String) call(midlet, "getText", id);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Paints the canvas into a PNG file. */
    void shot(String file) throws Exception {
        Image image = Image.createImage(176, 220);
        call(canvas, "paintNodes", image.getGraphics(), get("currentScene"));
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        BufferedImage out = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 176, 220, rgb, 0, 176);
        ImageIO.write(out, "png", new File(file));
    }
}
