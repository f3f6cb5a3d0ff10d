/*
 * Checks that a first start goes through the language menu, that a second start skips it and keeps
 * the chosen language, and how the host's text, table, record and line-splitting helpers answer
 * missing or empty input. Each test starts its own phone and stops it at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 (start) and job 2 (choose the language). */
public class StartTest {
    @Test
    public void firstStartGoesThroughTheLanguageMenuAndASecondStartSkipsIt() throws Exception {
        Phone phone = Phone.start();
        assertEquals("GameView", phone.canvas.getClass().getName());
        assertTrue("language menu", phone.waitMode(0x20002094, 15000));
        // While the language menu is shown, the current scene is the base scene object itself.
        assertSame(phone.get("baseScene"), phone.get("currentScene"));
        // DOWN then FIRE picks the second entry; text 30 then reads "Jouer" and distanceScale is
        // 814.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        // The title may already have passed by the time the wait ends, so any of these later modes
        // also counts.
        assertTrue("title", phone.waitMode(0x20001002, 10000) || phone.mode() == 0x1004 || phone.mode() == 0x20001004
                || phone.mode() == 0x20003005);
        phone.intro();
        assertEquals("Jouer", phone.text(30));
        assertEquals(814, phone.getInt("distanceScale"));

        phone = phone.restart();
        long end = System.currentTimeMillis() + 20000;
        // The language menu must not appear at any polled moment before mode 0x20003005 is
        // reached.
        while (phone.mode() != 0x20003005 && System.currentTimeMillis() < end) {
            assertNotEquals("no language menu on a second start", 0x20002094, phone.mode());
            Thread.sleep(20);
        }
        assertEquals(0x20003005, phone.mode());
        assertEquals("Jouer", phone.text(30));
        assertEquals(814, phone.getInt("distanceScale"));
        phone.stop();
    }

    @Test
    public void textsAndTablesOfTheHost() throws Exception {
        Phone phone = Phone.start();
        // An unknown text id yields an empty string.
        assertEquals("", phone.text(9999));
        assertEquals("Play", phone.text(30));
        // An unknown table id yields an empty array, record slot 4 holds nothing here, and
        // readLanguage gives -1.
        assertEquals(0, ((int[]) Phone.call(phone.midlet, "loadIntTable", 7777)).length);
        assertNull(Phone.call(phone.midlet, "readRecord", 4));
        assertEquals(-1, Phone.call(phone.canvas, "readLanguage"));
        String[] lines = (String[]) Phone.call(phone.midlet, "splitLines", "");
        // Splitting an empty string gives one line, not zero.
        assertEquals(1, lines.length);
        phone.stop();
    }
}
