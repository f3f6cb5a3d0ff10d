/*
 * Checks, through reflection on a running emulated phone, that sound effects load as WAV data into
 * a table of player slots, that the sound and vibration options suppress playback and vibration,
 * and that the slot table reuses and grows its entries. slotOf scans the parallel soundIds array
 * and load falls back to it when player creation fails. Both tests read the same game fields by
 * name, and each starts its own phone and stops it at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

/** Job 13: sound and vibration. */
public class SoundTest {
    /**
     * Scans only the first slotCount entries, the occupied slots, and returns -1 when the id is
     * absent, which the tests read as not loaded.
     */
    private static int slotOf(Phone phone, int sound) throws Exception {
        short[] ids = (short[]) phone.get("soundIds");
        for (int i = 0; i < phone.getInt("slotCount"); i++) {
            if (ids[i] == sound) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads a sound's player. Without a sound device MicroEmulator's WAV player cannot open a line and
     * Manager.createPlayer throws, which the game catches; the slot and the data are set up before.
     */
    private static int load(Phone phone, int sound) throws Exception {
        try {
            return (Integer) Phone.call(phone.canvas, "loadPlayer", sound);
        } catch (InvocationTargetException e) {
            // Only an IllegalArgumentException counts as the expected failure of player creation;
            // any other cause fails the test with the cause's text as the message.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
            // The slot and its data were set up before the throw, so the slot can still be found
            // by id.
            return slotOf(phone, sound);
        }
    }

    @Test
    public void soundsResolveToWavDataAndTheOptionsGateSoundAndVibration() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        // With option 0 set to 0, playEffect must return before it allocates any slot, so sound
        // 204 stays absent.
        Phone.call(phone.midlet, "setOption", 0, 0);
        Phone.call(phone.canvas, "playEffect", 204);
        assertEquals("with sound off nothing is loaded", -1, slotOf(phone, 204));
        Phone.call(phone.midlet, "setOption", 0, 1);
        for (int sound = 196; sound <= 204; sound++) {
            Phone.call(phone.canvas, "playEffect", sound);
            int slot = slotOf(phone, sound);
            assertTrue("sound " + sound, slot >= 0);
            // soundTypes holds each slot's index into MIME_TYPES; the same slot index addresses
            // soundIds, soundTypes and soundStreams.
            assertEquals("audio/x-wav", ((String[]) phone.get("MIME_TYPES"))[((int[]) phone.get("soundTypes"))[slot]]);
            assertNotNull(((java.io.InputStream[]) phone.get("soundStreams"))[slot]);
        }

        // The device counter is static, so it is cleared before each vibrate to measure only that
        // call.
        Phone.Device.vibrated = 0;
        Phone.call(phone.canvas, "vibrate", 800L);
        assertEquals(800, Phone.Device.vibrated);
        // Option 2 gates vibration as option 0 gates sound.
        Phone.call(phone.midlet, "setOption", 2, 0);
        Phone.Device.vibrated = 0;
        Phone.call(phone.canvas, "vibrate", 800L);
        assertEquals("no vibration with the option off", 0, Phone.Device.vibrated);
        phone.stop();
    }

    @Test
    public void playerCacheReusesAndGrowsItsSlots() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        int first = phone.getInt("slotCount");
        int capacity = phone.getInt("slotCapacity");
        for (int sound = 196; sound <= 204; sound++) {
            load(phone, sound);
        }
        assertEquals(9, phone.getInt("slotCount"));
        // Math.max covers a table that already had room for all nine sounds. Example: a starting
        // capacity of 5 fills at the fifth sound and grows by 5 to 10, which holds all nine.
        assertEquals("a full table grows by 5", Math.max(capacity, 10), phone.getInt("slotCapacity"));
        int slot = slotOf(phone, 198);
        assertEquals("a loaded sound keeps its slot", slot, load(phone, 198));
        ((short[]) phone.get("soundIds"))[3] = 0;
        assertEquals("a free slot is reused", 3, Phone.call(phone.canvas, "allocateSlot"));
        assertTrue(first <= 9);
        phone.stop();
    }
}
