/*
 * Drives the game through Phone with keypad codes and checks each code's effect by reading canvas
 * fields by reflection. Phone.type presses and releases one key at a time, 80 ms apart, so a code
 * arrives over several frames. After each code the test either polls with waitInt or waitMode, or
 * sleeps 200 to 300 ms before it reads the race position, the message node, the dialog flag, the
 * mode or a config slot. The race tests start from Phone.race, so the rolling start is already
 * over when the first code is typed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the keypad codes. */
public class CodesTest {
    /**
     * Phone.shown reads slot 11 past the node as an index into the string table, so this returns
     * the first line the race message node shows.
     */
    private static String message(Phone phone) throws Exception {
        return phone.shown("raceScene", phone.getInt("messageNode"));
    }

    @Test
    public void raceCodesSetPositionsShowMessagesAndSkipToTheFinalStage() throws Exception {
        Phone phone = Phone.race();
        phone.key(Phone.LEFT);
        // Each of these three codes moves racePosition to a fixed place. waitInt polls every 20 ms
        // for up to 2 s, which gives the game loop time to apply the code.
        phone.type("*84473");
        assertTrue("position 3", phone.waitInt("racePosition", 3, 2000));
        phone.key(Phone.LEFT);
        phone.type("*732663");
        assertTrue("position 2", phone.waitInt("racePosition", 2, 2000));
        phone.key(Phone.LEFT);
        phone.type("*34778");
        assertTrue("position 1", phone.waitInt("racePosition", 1, 2000));

        // messageTimer is forced to -1 before this code is typed. After 200 ms the message node
        // must start with "Used: ", and the whole message becomes the failure text.
        phone.set("messageTimer", -1);
        phone.key(Phone.LEFT);
        phone.type("43274327");
        Thread.sleep(200);
        assertTrue(message(phone), message(phone).startsWith("Used: "));

        phone.key(Phone.LEFT);
        phone.type("37748666");
        Thread.sleep(200);
        // This code opens a dialog. Key '0', and then two '*' presses, each change the message
        // node, which is compared with texts 500 and 538 of the loaded language.
        assertTrue((Boolean) phone.get("inDialog"));
        phone.key('0');
        assertEquals(phone.text(500), message(phone));
        phone.key('*');
        phone.key('*');
        assertEquals(phone.text(538), message(phone));

        phone.key(Phone.LEFT);
        phone.type("*363");
        // Waits up to 20 s for the final stage mode and expects config slot 2 to be 14, the stage
        // value EndingTest writes before it enters the same mode.
        assertTrue("final stage", phone.waitMode(0x20003003, 20000));
        assertEquals(14, phone.getInts("config")[2]);
        phone.stop();
    }

    @Test
    public void allCarsCodeUnlocksTheGridAndSkipCodeEndsTheStage() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.key(Phone.FIRE);
        assertTrue(phone.waitMode(0x200020D8, 5000));
        // The code's 8, 6, 2 move the cursor and its 5s select: from car 0 both land on locked cars.
        phone.type("*865625");
        Thread.sleep(200);
        // 4095 has the low twelve bits set, while a first start has 3, as RaceTest checks. The
        // code therefore widens the unlock mask in config slot 13.
        assertEquals(4095, phone.getInts("config")[13]);
        int label = phone.getInts("menuNodes")[8];
        // 430 + 3 * 2 + 1 is text 437. It must appear on menuNodes[8], the label that RaceTest
        // finds reading "Locked" for a car that is still locked.
        assertEquals("the locked car now shows its name", phone.text(430 + 3 * 2 + 1),
                phone.shown("currentScene", label));
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitMode(0x200020CC, 5000));
        phone.key(Phone.FIRE);
        assertTrue(phone.waitMode(0x20003000, 20000));
        phone.key(Phone.LEFT);
        // In the race this code reaches the results mode within 3 s and leaves config slot 2 at 1.
        phone.type("*6398");
        assertTrue("results", phone.waitMode(0x20002124, 3000));
        assertEquals(1, phone.getInts("config")[2]);
        phone.stop();
    }

    @Test
    public void codeRules() throws Exception {
        Phone phone = Phone.race();
        phone.type("*63");
        // RIGHT is not a digit, so "98" is typed into an emptied buffer, and 300 ms later the race
        // mode is unchanged.
        phone.key(Phone.RIGHT);
        phone.type("98");
        Thread.sleep(300);
        assertEquals("a non-digit key starts the buffer over", 0x20003000, phone.mode());
        // inputFlags is written directly, without typing anything. With both bits set,
        // racePosition must end at 1.
        phone.set("inputFlags", 0x8 | 0x10);
        Thread.sleep(300);
        assertEquals("only the first set bit acts", 1, phone.getInt("racePosition"));
        phone.stop();
    }
}
