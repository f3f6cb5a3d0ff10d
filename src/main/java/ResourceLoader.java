import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It starts the game canvas and serves it the game's data: each resource is one file
 * named by its id (int tables as text, byte streams as .bin, sounds by their extension), the
 * texts of each language, the record store and the options.
 */
public final class ResourceLoader extends MIDlet {
    public boolean musicEnabled = true;
    public boolean effectsEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean continueGame;
    private final int[] options = {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Hashtable texts = new Hashtable();
    private GameView canvas;
    private static final Random random = new Random();
    private static final Vector foundNames = new Vector();

    protected void startApp() {
        if (canvas == null) {
            loadTexts("en");
            try {
                canvas = new GameView(this);
            } catch (IOException e) {
                notifyDestroyed();
                return;
            }
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setState(0x1000);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.showNotify();
        }
        canvas.startThread();
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopThread();
            canvas.releaseAll();
        }
        notifyDestroyed();
    }

    // ================== Resources ==================

    /** The bytes of resource id (file id.bin), or of a handle from findResource; null if absent. */
    public static byte[] loadResource(int id) {
        if (id >= 0) {
            return readAll("/" + id + ".bin");
        }
        if (id < -1 && -2 - id < foundNames.size()) {
            return readAll((String) foundNames.elementAt(-2 - id));
        }
        return null;
    }

    /** A handle to the file id.ext for loadResource, or -1 when there is none. */
    public static int findResource(int id, String ext) {
        String name = "/" + id + "." + ext;
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            return -1;
        }
        closeQuietly(in);
        if (!foundNames.contains(name)) {
            foundNames.addElement(name);
        }
        return -2 - foundNames.indexOf(name);
    }

    /** Resource id as a fully buffered stream, or null if absent. */
    public static DataInputStream openStream(int id) {
        byte[] data = loadResource(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Int table id (file id.txt: whitespace-separated ints, # to the end of a line is a comment). */
    public static int[] loadIntTable(int id) {
        byte[] data = readAll("/" + id + ".txt");
        if (data == null) {
            return new int[0];
        }
        int[] values = new int[data.length / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < data.length) {
            int c = data[i];
            if (c == '#') {
                while (i < data.length && data[i] != '\n') {
                    i++;
                }
            } else if (c == '-' || c >= '0' && c <= '9') {
                int start = i++;
                while (i < data.length && data[i] > ' ' && data[i] != '#') {
                    i++;
                }
                String word = new String(data, start, i - start);
                values[count++] = word.startsWith("0x") ? (int) Long.parseLong(word.substring(2), 16)
                        : word.startsWith("-0x") ? -(int) Long.parseLong(word.substring(3), 16) : Integer.parseInt(word);
            } else {
                i++;
            }
        }
        int[] table = new int[count];
        System.arraycopy(values, 0, table, 0, count);
        return table;
    }

    /** Int table id narrowed to shorts. */
    public static short[] loadShorts(int id) {
        int[] values = loadIntTable(id);
        short[] table = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            table[i] = (short) values[i];
        }
        return table;
    }

    /** Skips exactly n bytes, or up to the end of the stream. */
    public static void skip(DataInputStream in, int n) throws IOException {
        while (n > 0 && in.read() >= 0) {
            n--;
        }
    }

    /** The lines of s, split on '\n'; at least one. */
    public static String[] splitLines(String s) {
        Vector lines = new Vector();
        int start = 0;
        if (s == null) {
            s = "";
        }
        for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(s.substring(start, end));
        }
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Uniform in [0, n). */
    public static int nextRandom(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /** Resources are single files, so there is no pack to open. */
    public static void loadResources(int pack) {
    }

    /** Resources are single files, so there is no pack to close. */
    public static void closeResource(int pack) {
    }

    private static byte[] readAll(String name) {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    // ================== Texts ==================

    /** Loads the texts of language lang (file lang.txt: lines "id=text", \n for a line break). */
    public void loadTexts(String lang) {
        byte[] data = readAll("/" + lang + ".txt");
        if (data == null) {
            return;
        }
        String[] lines;
        try {
            lines = splitLines(new String(data, "UTF-8"));
        } catch (IOException e) {
            return;
        }
        Hashtable table = new Hashtable();
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0 && lines[i].charAt(0) != '#') {
                StringBuffer text = new StringBuffer(lines[i].substring(eq + 1));
                for (int k; (k = text.toString().indexOf("\\n")) >= 0; ) {
                    text.delete(k, k + 2).insert(k, '\n');
                }
                table.put(Integer.valueOf(lines[i].substring(0, eq).trim()), text.toString());
            }
        }
        texts = table;
    }

    /** Text id of the current language, or "" when it has none. */
    public String getText(int id) {
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** 4: sounds served under their own id are WAV (MIME type index 1 of the canvas). */
    public int getSoundFormat() {
        return 4;
    }

    // ================== Options ==================

    public int getOption(int key) {
        return options[key & 0xF];
    }

    /** Key 0 is sound, key 2 vibration; the flags follow them. */
    public void setOption(int key, int value) {
        options[key & 0xF] = value;
        musicEnabled = effectsEnabled = options[0] > 0;
        vibrationEnabled = options[2] > 0;
    }

    public void setVariable(int key, int value) {
        setOption(key, value);
    }

    public int adjustVariable(int key, int delta) {
        return getOption(key) + delta;
    }

    public void resetGame() {
        continueGame = false;
    }

    /** Housekeeping around a long load. */
    public void collectGarbage() {
        System.gc();
    }

    // ================== Records ==================

    /** Stores data as record slot (record id slot + 1). */
    public void writeRecord(int slot, byte[] data, boolean create) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game", true);
            while (store.getNextRecordID() <= slot + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot + 1, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /** Record slot, or null when it is absent or empty. */
    public byte[] readRecord(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game", true);
            byte[] data = store.getRecord(slot + 1);
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
