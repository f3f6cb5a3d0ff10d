/*
 * Drives races on an emulated phone to check the stage results screen, the move to the next stage
 * with saved progress, resuming that save after a restart, and the record's version and length
 * checks. endStage sets the race clock just short of its mark so the game's own tick ends the
 * stage. text reads a shown string from the current scene through the menuNodes indices. The first
 * test's steps must run in order: race, results, next stage, save, restart, continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8 (stage end and next stage) and 11 (continue a saved race). */
public class StageTest {
    /**
     * nodes maps a menu entry index to a node of currentScene, whose shown text is returned.
     */
    private static String text(Phone phone, int[] nodes, int id) throws Exception {
        return phone.shown("currentScene", nodes[id]);
    }

    /** Sets the race clock one carry before the end of stage 0 (two game hours). */
    private static void endStage(Phone phone) throws Exception {
        // The clock reads 01:59 with 960 ms elapsed, so the next carries roll it over to the 02:00
        // that the results screen shows.
        phone.set("hourTens", 0);
        phone.set("hourUnits", 1);
        phone.set("minuteTens", 5);
        phone.set("minuteUnits", 9);
        phone.set("elapsedMs", 960);
    }

    @Test
    public void stageEndShowsResultsAndSavesTheNextStageWhichContinueResumesAfterARestart() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        // Written before newRace, so the value is in place when stage 1 is set up.
        phone.getInts("stageModes")[1] = 0xC0000003;
        phone.newRace();
        // Waits until throttle reaches 256 so the car moves and covers some distance before the
        // clock is forced; the sleep adds more.
        assertTrue(phone.waitInt("throttle", 256, 10000));
        Thread.sleep(1000);
        endStage(phone);
        assertTrue("results", phone.waitMode(0x20002124, 5000));
        int[] config = phone.getInts("config");
        int distance = config[4];
        assertEquals(1, config[2]);
        assertTrue(distance > 0);
        int[] nodes = phone.getInts("menuNodes");
        assertEquals("Time 02:00", text(phone, nodes, 0));
        assertEquals("Position " + config[12], text(phone, nodes, 1));
        // Example: a distance of 10000 gives 10000 * 503 = 5030000, which shifted right 16 bits is
        // 76 miles.
        assertEquals((distance * 503 >> 16) + " miles", text(phone, nodes, 2));
        // trackData holds 9 shorts per record, and laps are the distance divided by the record
        // count in integer division.
        int records = ((short[]) phone.get("trackData")).length / 9;
        assertEquals(distance / records + " laps", text(phone, nodes, 3));
        phone.key(Phone.FIRE);
        assertTrue("next stage", phone.waitMode(0x20003000, 20000));
        assertTrue("the car goes on from where it was", phone.getInt("distance") >= distance);
        assertEquals("the clock starts at 2 x stage", 2, phone.getInt("hourUnits"));
        int[] race = phone.getInts("raceScene");
        int rain = phone.getInt("rainBase");
        // Reads the value at rain + 2 in raceScene, then polls for up to three seconds until it
        // changes, which shows the rain moving.
        int y = race[rain + 2];
        long end = System.currentTimeMillis() + 3000;
        while (race[rain + 2] == y && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("rain falls under the sun flare too", rain > 0 && race[rain + 2] != y);
        byte[] saved = (byte[]) Phone.call(phone.midlet, "readRecord", 0);
        // The saved record starts with version byte 17, which loadRecord checks; a 16 is refused
        // further down.
        assertEquals(17, saved[0]);

        phone = phone.restart();
        phone.intro();
        // The saved distance is already loaded into config during the intro, before the continue
        // prompt.
        assertEquals(distance, phone.getInts("config")[4]);
        phone.key(Phone.FIRE);
        assertTrue("continue prompt", phone.waitMode(0x20002058, 5000));
        phone.key(Phone.SOFT_LEFT);
        assertTrue("continued race", phone.waitMode(0x20003000, 20000));
        assertEquals(1, phone.getInts("config")[2]);
        assertTrue(phone.getInt("distance") >= distance);
        phone.stop();
    }

    @Test
    public void recordRules() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        int[] config = phone.getInts("config");
        config[2] = 5;
        config[4] = 123;
        Phone.call(phone.canvas, "saveRecord", 0);
        int[] saved = config.clone();
        config[2] = 9;
        config[4] = 1;
        // getInts returns the live config array, so the writes above change game state that
        // loadRecord must overwrite with the saved values.
        assertTrue(phone.getInts("config") == config);
        assertTrue((Boolean) Phone.call(phone.canvas, "loadRecord", 0));
        assertArrayEquals(saved, phone.getInts("config"));

        byte[] record = (byte[]) Phone.call(phone.midlet, "readRecord", 0);
        record[0] = 16;
        Phone.call(phone.midlet, "writeRecord", 0, record, true);
        config[2] = 9;
        assertFalse("a wrong version is refused", (Boolean) Phone.call(phone.canvas, "loadRecord", 0));
        // A refused record leaves config unchanged.
        assertEquals(9, config[2]);
        record[0] = 17;
        // Dropping the last four bytes leaves the record shorter than loadRecord accepts.
        byte[] cut = new byte[record.length - 4];
        System.arraycopy(record, 0, cut, 0, cut.length);
        Phone.call(phone.midlet, "writeRecord", 0, cut, true);
        assertFalse("a record cut short is refused", (Boolean) Phone.call(phone.canvas, "loadRecord", 0));
        phone.stop();
    }
}
