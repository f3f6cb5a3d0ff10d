/*
 * Checks that the pause menu freezes a running race, that resume and quit lead back to the race or
 * to the main menu, and that hiding the program pauses the race. Each test starts from Phone.race,
 * so the rolling start is over and the car is moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: pause and resume. */
public class PauseTest {
    @Test
    public void pauseKeyFreezesTheRaceAndResumeGoesOnWhereItStopped() throws Exception {
        Phone phone = Phone.race();
        // SOFT_LEFT opens the pause menu here and SOFT_RIGHT opens it in the quit test. Either way
        // the menu is drawn over the race scene itself.
        phone.key(Phone.SOFT_LEFT);
        assertTrue("pause menu", phone.waitMode(0x20002114, 3000));
        assertSame("over the race scene", phone.get("raceScene"), phone.get("currentScene"));
        int hud = phone.getInts("hudNodes")[3];
        // Bit 0 of slot 4 of a HUD node tells whether that node shows.
        assertEquals("HUD hidden", 0, phone.getInts("raceScene")[hud + 4] & 1);
        int distance = phone.getInt("distance");
        int clock = phone.getInt("minuteUnits") + 10 * phone.getInt("minuteTens");
        int posZ = phone.getInt("posZ");
        // For 1.5 s neither posZ nor the clock, read as tens * 10 + units, may change.
        Thread.sleep(1500);
        assertEquals(posZ, phone.getInt("posZ"));
        assertEquals(clock, phone.getInt("minuteUnits") + 10 * phone.getInt("minuteTens"));
        phone.key(Phone.FIRE);
        assertTrue("race again", phone.waitMode(0x20003000, 3000));
        assertEquals(1, phone.getInts("raceScene")[hud + 4] & 1);
        // Resuming must not jump: distance gains fewer than 10 in the frames since FIRE.
        assertTrue(phone.getInt("distance") - distance < 10);
        Thread.sleep(1000);
        assertTrue("the car moves on", phone.getInt("posZ") != posZ);
        phone.stop();
    }

    @Test
    public void quitFromThePauseMenuEndsTheRace() throws Exception {
        Phone phone = Phone.race();
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(phone.waitMode(0x20002114, 3000));
        // DOWN selects the second pause entry, which leaves the race, unloads its scene and clears
        // paused.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("main menu", phone.waitMode(0x200020B4, 5000));
        assertFalse((Boolean) phone.get("paused"));
        assertNull("no race left loaded", phone.get("raceScene"));
        phone.stop();
    }

    @Test
    public void hidingTheProgramPausesTheRace() throws Exception {
        Phone phone = Phone.race();
        // hideNotify is called directly, the call pauseApp makes in the MIDlet. showNotify then
        // brings up the pause menu, not the running race.
        Phone.call(phone.canvas, "hideNotify");
        int posZ = phone.getInt("posZ");
        Thread.sleep(500);
        assertEquals("nothing runs while hidden", posZ, phone.getInt("posZ"));
        Phone.call(phone.canvas, "showNotify");
        assertTrue("pause menu on return", phone.waitMode(0x20002114, 3000));
        phone.stop();
    }
}
