/*
 * Plays through car select, the route and the race, and checks steering, braking, the gearbox,
 * walls, locked cars, overtaking, checkpoints, the countdown and the pit stop. Several tests write
 * fields such as distance, tyreWear or the countdown digits while the race runs and then poll
 * until the game loop reacts. The heading test calls computeYawDirection on a stopped canvas and
 * compares the direction fields it writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 (new game), 7 (race) and 9 (pit stop). */
public class RaceTest {
    @Test
    public void newGameRunsThroughCarSelectAndRouteIntoARaceThatMoves() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.key(Phone.FIRE);
        assertTrue("car select", phone.waitMode(0x200020D8, 5000));
        // RIGHT moves to car 1, so config slot 1 holds 1 at the route screen.
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertTrue("route", phone.waitMode(0x200020CC, 5000));
        assertEquals(1, phone.getInts("config")[1]);
        phone.key(Phone.FIRE);
        assertTrue("race", phone.waitMode(0x20003000, 20000));
        assertEquals(phone.get("raceScene"), phone.get("currentScene"));
        // With no key pressed, distance must grow by more than 5 in 2.5 s.
        int start = phone.getInt("distance");
        Thread.sleep(2500);
        assertTrue("the rolling start moves the car", phone.getInt("distance") > start + 5);
        int trackPos = phone.getInt("trackPos");
        int trackIndex = phone.getInt("trackIndex");
        int records = ((short[]) phone.get("trackData")).length;
        // The track records form a loop, so the gap is taken modulo their count. With 400 records,
        // trackPos 2 and trackIndex 395 give (2 - 395 + 400) % 400 = 7, which is within 18 either
        // way.
        int gap = (trackPos - trackIndex + records) % records;
        assertTrue("the camera follows the car", gap <= 9 * 2 || gap >= records - 9 * 2);
        phone.stop();
    }

    @Test
    public void headingsFoldOntoOneTurn() throws Exception {
        Phone phone = Phone.start();
        // The test waits only for the language menu and then stops the thread, so the direction
        // fields are not rewritten between the two calls.
        assertTrue("language menu", phone.waitMode(0x20002094, 15000));
        phone.stop();
        Phone.call(phone.canvas, "computeYawDirection", 1000 << 3);
        int x = phone.getInt("dirCos");
        int z = phone.getInt("dirSin");
        // Adding 32768 to a 16-bit heading, masked with 65535, must give the same dirCos and
        // dirSin. Both headings are shifted left 3 before the call; for example, 1000 and 33768
        // fold onto the same values.
        Phone.call(phone.canvas, "computeYawDirection", ((1000 + 32768) & 65535) << 3);
        assertEquals(x, phone.getInt("dirCos"));
        assertEquals(z, phone.getInt("dirSin"));
    }

    @Test
    public void lockedCarsCannotBeChosen() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.key(Phone.FIRE);
        assertTrue(phone.waitMode(0x200020D8, 5000));
        // 3 is the first-start mask. Two RIGHT presses reach car 2, whose label reads "Locked".
        assertEquals(3, phone.getInts("config")[13]);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        Thread.sleep(200);
        int[] nodes = phone.getInts("menuNodes");
        String label = phone.shown("currentScene", nodes[8]);
        assertEquals("Locked", label);
        // FIRE on a locked car leaves the mode at car select 500 ms later.
        phone.key(Phone.FIRE);
        Thread.sleep(500);
        assertEquals(0x200020D8, phone.mode());
        phone.stop();
    }

    @Test
    public void throttleGearsSteeringAndTheWalls() throws Exception {
        Phone phone = Phone.race();
        // Holding RIGHT for 1.5 s must not take steering past 256. Holding LEFT for 3 s then has
        // to cause damage.
        phone.hold(Phone.RIGHT, 1500);
        int steering = phone.getInt("steering");
        assertTrue("steering stays within its lock", steering <= 256);
        phone.hold(Phone.LEFT, 3000);
        assertTrue("a wall costs speed and damages the car", phone.getInt("damage") > 0);
        // Holding DOWN for 2.5 s brings velocity to 0 and the gear to 0 without any gear key.
        phone.hold(Phone.DOWN, 2500);
        assertEquals("braking stops the car", 0, phone.getInt("velocity"));
        assertEquals("the gearbox shifts down by itself to gear 0", 0, phone.getInt("gear"));
        phone.hold(Phone.UP, 3000);
        assertTrue("throttle pulls away again", phone.getInt("velocity") > 0);
        phone.stop();
    }

    @Test
    public void overtakingLowersThePositionAndShowsAMessage() throws Exception {
        Phone phone = Phone.race();
        assertEquals(12, phone.getInt("racePosition"));
        // A new race starts at position 12. Placing distance 3 past aiDistance must lower the
        // position within 5 s.
        phone.set("distance", phone.getInt("aiDistance") + 3);
        long end = System.currentTimeMillis() + 5000;
        while (phone.getInt("racePosition") == 12 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("overtaken", phone.getInt("racePosition") < 12);
        Thread.sleep(200);
        String shown = phone.shown("raceScene", phone.getInt("messageNode"));
        // An overtake message (523-526), unless the start (501) or a checkpoint (531-534) message still runs.
        boolean expected = shown.equals(phone.text(501));
        for (int id = 523; id <= 534; id++) {
            expected |= (id <= 526 || id >= 531) && shown.equals(phone.text(id));
        }
        assertTrue(shown, expected);
        phone.stop();
    }

    @Test
    public void checkpointAddsTimeAndTheCountdownEndsTheRun() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.newRace();
        // The countdown is set to 15 (tens 1, units 5). Once trackIndex reaches 234, the tens must
        // read 8 or more.
        phone.set("countdownTens", 1);
        phone.set("countdownUnits", 5);
        long end = System.currentTimeMillis() + 10000;
        while (phone.getInt("trackIndex") < 234 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertTrue("the checkpoint at record 26 adds time", phone.getInt("countdownTens") >= 8);
        // With the countdown set to 01, gameOver must turn true within 5 s, and the game must
        // reach the main menu within 20 s.
        phone.set("countdownTens", 0);
        phone.set("countdownUnits", 1);
        long over = System.currentTimeMillis() + 5000;
        while (!(Boolean) phone.get("gameOver") && System.currentTimeMillis() < over) {
            Thread.sleep(20);
        }
        assertTrue("time up", (Boolean) phone.get("gameOver"));
        assertTrue("back to the main menu", phone.waitMode(0x200020B4, 20000));
        phone.stop();
    }

    @Test
    public void pitStopServicesAndReturnsToTheRace() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.newRace();
        // Distance 1001 lies in zone 2. The high tyreWear gives the service wear to remove.
        phone.set("distance", 1001);
        phone.set("tyreWear", 40000);
        assertEquals("the pit lane is zone 2", 2, phone.getInt("zone"));
        // '#' in zone 2 enters the pit mode. Two FIRE presses lower tyreWear, and UP leaves for
        // mode 0x20003001.
        phone.key('#');
        assertTrue("pit", phone.waitMode(0x20003002, 3000));
        int wear = phone.getInt("tyreWear");
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertTrue("service lowers wear", phone.getInt("tyreWear") < wear);
        phone.key(Phone.UP);
        assertTrue("back in the race", phone.waitMode(0x20003001, 3000));
        phone.stop();
    }
}
