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
                true, false), J2SEDevice.class);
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

    /** Waits until mode equals state; false after the time runs out. */
    boolean waitMode(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (mode() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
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
        call(canvas, "paint", image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        BufferedImage out = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 176, 220, rgb, 0, 176);
        ImageIO.write(out, "png", new File(file));
    }
}
