/*
 * Checks the main menu carousel, the options, the language change, the help text scroll and exit.
 * It presses keys through Phone and reads the menu node arrays and the MIDlet's option flags.
 * Every test starts from a fresh run taken to the main menu, where Play is item 0 and Exit is item
 * 4. The option checks go by ResourceLoader.setOption, which derives the sound flags from option 0
 * and vibration from option 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Jobs 3 (main menu), 4 (options), 5 (help and about), 2 (language later) and 15 (exit). */
public class MenuTest {
    /**
     * The last entry of menuNodes is the node of the carousel's label text.
     */
    private static int labelTextNode(Phone phone) throws Exception {
        int[] nodes = phone.getInts("menuNodes");
        return nodes[nodes.length - 1];
    }

    private static String nodeText(Phone phone, int node) throws Exception {
        return phone.shown("currentScene", node);
    }

    @Test
    public void carouselSlidesWrapsSelectsAndGoesBack() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        assertEquals("Play", nodeText(phone, labelTextNode(phone)));
        // UP from item 0 wraps to item 4. The 300 ms wait lets the slide finish before the label
        // and the icon positions are read.
        phone.key(Phone.UP);
        assertEquals("wraps to the last item", 4, phone.getInt("selection"));
        Thread.sleep(300);
        assertEquals("Exit", nodeText(phone, labelTextNode(phone)));
        int[] nodes = phone.getInts("menuNodes");
        int[] scene = phone.getInts("currentScene");
        // Slot 1 past a node holds its x. Icons sit 64 apart, so item 3 ends at 16 - 64 = -48.
        assertEquals("the selected icon slides to x 16", 16, scene[nodes[4] + 1]);
        assertEquals(scene[nodes[4] + 1] - 64, scene[nodes[3] + 1]);
        // One DOWN returns to item 0, and two more reach item 2, the help entry, which opens mode
        // 0x20002040.
        phone.key(Phone.DOWN);
        assertEquals(0, phone.getInt("selection"));
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("help", phone.waitMode(0x20002040, 3000));
        phone.key(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", phone.waitMode(0x200020B4, 3000));
        assertEquals("the chosen item is kept", 2, phone.getInt("selection"));
        phone.stop();
    }

    @Test
    public void optionsToggleAndTheHostFollows() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("options", phone.waitMode(0x20002030, 3000));
        int[] menu = phone.getInts("menuData");
        // The value text of the first options row sits 14 slots past menuData[6].
        int valueNode = menu[4 + 2] + 14;
        assertEquals("On", nodeText(phone, valueNode));
        // FIRE toggles option 0, and setOption sets both musicEnabled and effectsEnabled from it.
        // Turning sound off also removes 203 from the canvas sound ids, and turning it back on
        // plays 203 again.
        phone.key(Phone.FIRE);
        assertEquals(0, Phone.call(phone.midlet, "getOption", 0));
        assertFalse(phone.midlet.getClass().getField("effectsEnabled").getBoolean(phone.midlet));
        assertEquals("Off", nodeText(phone, valueNode));
        assertFalse("the intro's sounds are released",
                Arrays.toString((short[]) phone.get("soundIds")).contains("203"));
        phone.key(Phone.FIRE);
        assertEquals(1, Phone.call(phone.midlet, "getOption", 0));
        assertTrue(phone.midlet.getClass().getField("effectsEnabled").getBoolean(phone.midlet));
        assertTrue("turning sound on plays 203", Arrays.toString((short[]) phone.get("soundIds")).contains("203"));
        // The second row toggles vibrationEnabled, which setOption takes from option 2.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertFalse(phone.midlet.getClass().getField("vibrationEnabled").getBoolean(phone.midlet));
        phone.key(Phone.FIRE);
        assertTrue(phone.midlet.getClass().getField("vibrationEnabled").getBoolean(phone.midlet));
        phone.stop();
    }

    @Test
    public void languageChangeFromTheOptionsSwitchesTextsAndIsStored() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitMode(0x20002030, 3000));
        // The third row opens the language list, and UP picks the entry above the current one.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("language list", phone.waitMode(0x20002018, 3000));
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertTrue("back to the options", phone.waitMode(0x20002030, 3000));
        assertEquals("Idioma", phone.text(40));
        // The choice is stored as the first byte of record slot 4, and distanceScale changes to
        // 814 along with the texts.
        assertEquals(4, ((byte[]) Phone.call(phone.midlet, "readRecord", 4))[0]);
        assertEquals(814, phone.getInt("distanceScale"));
        phone.stop();
    }

    @Test
    public void longTextScrollsWithinItsBounds() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitMode(0x20002040, 3000));
        int[] nodes = phone.getInts("menuNodes");
        // The help text node is 9 slots past menuNodes[3]. Slot 8 of it is taken as its height and
        // slot 2 as its vertical offset.
        int text = nodes[3] + 9;
        int[] scene = phone.getInts("currentScene");
        int height = scene[text + 8];
        assertTrue("the help text is taller than the window", height > 110);
        // Slot 4 of nodes 1 and 2 swap between 0 and 1 from the top of the scroll to the bottom.
        assertEquals(0, scene[nodes[1] + 4]);
        assertEquals(1, scene[nodes[2] + 4]);
        phone.hold(Phone.UP, 400);
        assertEquals("no scrolling above the top", 0, scene[text + 2]);
        phone.hold(Phone.DOWN, 8000);
        // The window is 110 high, so the offset stops at -(height - 110). For example, a text 300
        // high stops at -190.
        assertEquals("stops at the bottom", -(height - 110), scene[text + 2]);
        assertEquals(1, scene[nodes[1] + 4]);
        assertEquals(0, scene[nodes[2] + 4]);
        phone.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        // UP from Play wraps to Exit. After FIRE the canvas thread field is null and no MIDlet
        // context remains, so the test has no stop call.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        Thread.sleep(500);
        assertNull(phone.get("gameThread"));
        assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.midlet));
    }
}
