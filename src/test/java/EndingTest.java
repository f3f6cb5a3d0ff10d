/*
 * Reaches the final stage by writing stage 14 and a finishing position straight into the canvas
 * and then calling setState(0x3003). It then follows FIRE presses through the briefing, the unlock
 * screen, the credits and saving. One test checks that a podium finish unlocks a car that can then
 * be chosen. The other checks that position 5 unlocks nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the final stage and the ending. */
public class EndingTest {
    /**
     * A new race is started first, so a race scene exists before the state change. The position
     * goes into both config slot 12 and racePosition, and transitionLocked is cleared before
     * setState is called.
     */
    private static Phone finalStage(int position) throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.newRace();
        phone.getInts("config")[2] = 14;
        phone.getInts("config")[12] = position;
        phone.set("racePosition", position);
        phone.set("transitionLocked", false);
        Phone.call(phone.canvas, "setState", 0x3003);
        assertTrue("final stage pan", phone.waitMode(0x20003003, 20000));
        assertTrue("briefing", phone.waitMode(0x20002130, 20000));
        return phone;
    }

    @Test
    public void podiumUnlocksACarThenCreditsAndSavingLeadToTheMainMenu() throws Exception {
        Phone phone = finalStage(2);
        assertEquals(14, phone.getInts("config")[2]);
        phone.key(Phone.FIRE);
        assertTrue("new car", phone.waitMode(0x20002140, 3000));
        int unlocked = phone.getInts("config")[13];
        // 3 | 1 << 2 is 7: the first-start mask 3 plus bit 2.
        assertEquals("car 2 is unlocked by car 0", 3 | 1 << 2, unlocked);
        phone.key(Phone.FIRE);
        assertTrue("credits", phone.waitMode(0x20003006, 3000));
        assertCreditsUnderTheRoot(phone);
        phone.key(Phone.SOFT_LEFT);
        assertTrue("main menu after saving", phone.waitMode(0x200020B4, 10000));
        phone.key(Phone.FIRE);
        assertTrue(phone.waitMode(0x200020D8, 5000));
        // From car 0, two RIGHT presses reach car 2. FIRE now leads to the route screen, and
        // config slot 1 records 2.
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertTrue("the unlocked car can be chosen", phone.waitMode(0x200020CC, 5000));
        assertEquals(2, phone.getInts("config")[1]);
        phone.stop();
    }

    private static void assertCreditsUnderTheRoot(Phone phone) throws Exception {
        int[] scene = phone.getInts("raceScene");
        int root = phone.getInt("introNode");
        assertEquals("credits hang under the root node", 590080, scene[root]);
        // The slot 14 past the root node must hold the root's own index.
        assertEquals(root, scene[root + 9 + 5]);
    }

    @Test
    public void noUnlockOffThePodium() throws Exception {
        // With position 5, FIRE skips the unlock screen and the mask keeps its first-start value
        // 3.
        Phone phone = finalStage(5);
        phone.key(Phone.FIRE);
        assertTrue("straight to the credits", phone.waitMode(0x20003006, 3000));
        assertEquals(3, phone.getInts("config")[13]);
        phone.stop();
    }
}
