import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas. Handles sound playback, script frame navigation,
 * image loading and font tables.
 */
public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int mode;
    public ResourceLoader host;
    private Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    int cameraX2;
    int cameraY2;
    private long lastTime;
    protected long elapsedTime;
    boolean paused;
    boolean running;
    boolean soundMuted;
    long frameStartTime;
    long frameElapsedTime;
    long frameLastTime;
    int frameCount;
    boolean soundEnabled;

    // Sound system
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    Player[] players;
    InputStream[] soundStreams;
    int[] soundTypes;
    short[] soundIds;
    short[] playCounts;
    boolean[] autoRelease;
    int channel;
    int slotCapacity;
    int slotCount;
    int maxPrefetched;
    int prefetchedCount;
    int maxSoundBytes;
    int soundBytes;
    boolean keepPlayers;
    int loopsLeft;

    // Script interpreter state
    public int[] frameData;       // Current frame data
    public int currentFrame;      // Current frame index
    public int frameParam;        // Current frame parameter
    public int[] frameStack;      // Return stack: frame IDs
    public int[] paramStack;      // Return stack: parameter offsets
    public int stackSize;         // Stack pointer
    public int[] scriptTable;     // Full script table
    public int[] commandQueue;    // Command queue buffer (12 ints)
    private static Font[] fonts;
    private static int fontCount;
    private static String[] fontStrings;
    private static int stringCount;
    public static Image[][] imageSets;
    public static int[][] imageOffsets;
    public static int x;
    public static int y;
    public static int areaWidth;
    public static int areaHeight;
    public static int areaFlags;
    static boolean[] frameFilter;

    public final void playSound(int kind, int soundId, int loops, boolean loop, int volume) {
        int i;
        // Plays only when the sound's class is enabled, sound is not muted and volume is positive;
        // a negative kind is skipped only when music and effects are both off.
        if (!(kind==0 && !host.musicEnabled || kind>=1 && !host.effectsEnabled || !host.musicEnabled && !host.effectsEnabled || soundMuted || volume<=0)) {
            try {
                // Stops every player first, so one sound plays at a time and the shared loopsLeft
                // belongs to it.
                stopPlayback2();
                i = loadPlayer(soundId);
                autoRelease[i] = loop;
                // Counted down by playerUpdate; -1 keeps a looping sound alive across end-of-media
                // events.
                loopsLeft = loops;
                players[i].setLoopCount(loops);
                if (volume<100) {
                    try {
                        ((VolumeControl)((Controllable)players[i]).getControl("VolumeControl")).setLevel(volume);
                    } catch (Exception e) {}
                }
                try {
                    // Rewinds a reused player so it starts from the beginning.
                    players[i].setMediaTime(0L);
                } catch (Exception e) {}
                players[i].start();
                // Play counts pick the eviction victim in prefetchPlayer.
                playCounts[i]++;
                return;
            } catch (Exception e) {}
        }
    }

    public final void stopAll(int flag) {
        int i;
        // With loopsLeft at 0, the stop events from these players release any auto-release player
        // instead of keeping it for more loops.
        loopsLeft = 0;
        i = 0;
        while (i<slotCount) {
            if (players[i]!=null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {}
            }
            i++;
        }
    }

    public final void stopPlayback2() {
        stopAll(0);
    }

    public final void setChannel(int channel) {
        this.channel = channel;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        int i;

        event.equals("started");
        // Only events that end playback count; others are ignored.
        if (!(!event.equals("endOfMedia") && !event.equals("stopped") && !event.equals("deviceUnavailable") && !event.equals("closed"))) {
            i = 0;
            while (i<slotCount) {
                if (players[i]==player) {
                    break;
                }
                i++;
            }
            if (i<slotCount && autoRelease[i]) {
                if (event.equals("endOfMedia") && loopsLeft==-1) {
                    return;
                }
                // Each end event uses one loop; the player stays cached while loops remain.
                if (--loopsLeft>0) {
                    return;
                }
                autoRelease[i] = false;
                releasePlayer(soundIds[i]);
            }
        }
    }

    public final int loadPlayer(int resourceId) throws MediaException, IOException {
        int offset;
        int soundType;
        int index;
        byte[] data;

        // A sound already in a slot reuses that slot, its data and its player.
        offset = findPlayerIndex(resourceId);
        if (offset==-1) {
            offset = allocateSlot();
            soundIds[offset] = (short)resourceId;
            playCounts[offset] = 0;
        }
        if (soundStreams[offset]==null) {
            if ((data = ResourceLoader.loadResource(resourceId))!=null) {
                // Directly found data takes its type from the host format; the value indexes
                // MIME_TYPES.
                soundType = host.getSoundFormat()-3;
            } else {
                index = 0;
                // Otherwise extensions are tried in order and the first match's index becomes the
                // type, so "bin" gives type 6.
                while (index<SOUND_EXTENSIONS.length) {
                    if ((data = ResourceLoader.loadResource(ResourceLoader.findResource(resourceId, SOUND_EXTENSIONS[index])))!=null) {
                        break;
                    }
                    index++;
                }
                if (data==null) {
                    throw new IOException();
                }
                soundType = index;
            }
            // Tracks the cached bytes held against maxSoundBytes.
            soundBytes += data.length;
            soundStreams[offset] = new ByteArrayInputStream(data);
            soundTypes[offset] = soundType;
        }
        // Rewinds the cached stream so the player or tone copy reads from the first byte.
        soundStreams[offset].reset();
        if (players[offset]==null) {
            if (soundTypes[offset]==6) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                while ((index = soundStreams[offset].read())!=-1) {
                    buf.write(index);
                }
                // Type 6 has no MIME entry and plays as a tone sequence; realize must come before
                // ToneControl is available.
                players[offset] = Manager.createPlayer("device://tone");
                players[offset].realize();
                ToneControl tc;
                (tc = (ToneControl)((Controllable)players[offset]).getControl("ToneControl")).setSequence(buf.toByteArray());
            } else {
                players[offset] = Manager.createPlayer(soundStreams[offset], MIME_TYPES[soundTypes[offset]]);
            }
            // Needed for playerUpdate to see end events and release auto-release players.
            players[offset].addPlayerListener(this);
        }
        prefetchPlayer(offset);
        resetTimer();
        return offset;
    }

    public final void releasePlayer(int resourceId) {
        int index;

        if ((index = findPlayerIndex(resourceId))!=-1) {
            try {
                closePlayer(index, false);
                if (soundStreams[index]!=null) {
                    soundStreams[index].reset();
                    // After reset, available() is the full data length, the amount added to
                    // soundBytes.
                    soundBytes -= soundStreams[index].available();
                    soundStreams[index] = null;
                }
                // Id 0 marks the slot free for allocateSlot.
                soundIds[index] = 0;
                // slotCount shrinks only when the last slot is freed; freed slots below it stay
                // counted for reuse.
                if (index==slotCount-1) {
                    slotCount--;
                }
            } catch (Exception e) {}
        }
    }

    public final void releaseAll() {
        int i;
        i = 0;
        while (i<soundIds.length) {
            if (soundIds[i]!=0) {
                releasePlayer(soundIds[i]);
            }
            i++;
        }
    }

    private void growArrays(int size) {
        Player[] oldPlayers = players;
        boolean[] oldFlags = autoRelease;
        short[] oldIds = soundIds;
        short[] oldCounts = playCounts;
        InputStream[] oldStreams = soundStreams;
        int[] oldTypes = soundTypes;

        players = new Player[size];
        soundIds = new short[size];
        autoRelease = new boolean[size];
        playCounts = new short[size];
        soundStreams = new InputStream[size];
        soundTypes = new int[size];

        if (oldPlayers != null) {
            // Only the first slotCount entries are live and copied; new space starts empty.
            System.arraycopy(oldPlayers, 0, players, 0, slotCount);
            System.arraycopy(oldFlags, 0, autoRelease, 0, slotCount);
            System.arraycopy(oldIds, 0, soundIds, 0, slotCount);
            System.arraycopy(oldCounts, 0, playCounts, 0, slotCount);
            System.arraycopy(oldStreams, 0, soundStreams, 0, slotCount);
            System.arraycopy(oldTypes, 0, soundTypes, 0, slotCount);
        }

        slotCapacity = size;
    }

    private int findPlayerIndex(int resourceId) {
        int index;
        index = 0;
        while (index<slotCount) {
            if (soundIds[index]==resourceId) {
                break;
            }
            index++;
        }
        if (index<slotCount) {
            return index;
        }
        return -1;
    }

    private int allocateSlot() {
        // Reuses the first slot whose id is 0 or negative, else appends; a full table of 5 grows
        // to 10 and returns 5.
        int index = slotCount;
        for (int i = 0; i < slotCount; i++) {
            if (soundIds[i] <= 0) {
                index = i;
                break;
            }
        }
        if (index==slotCount) {
            if (slotCount==slotCapacity) {
                growArrays(slotCapacity+5);
            }
            slotCount++;
        }
        return index;
    }

    private void prefetchPlayer(int index) {
        int victim;
        int state;
        // MMAPI state 300 is PREFETCHED and 400 is STARTED; such a player needs no prefetch.
        if ((state = players[index].getState()) != 300 && state != 400) {
            // Evict the least used players until there is room to prefetch this one
            while(prefetchedCount >= maxPrefetched || soundBytes > maxSoundBytes) {
                victim = -1;
                int minCount = Integer.MAX_VALUE;

                for(int other = 0; other < slotCount; ++other) {
                    if (!(index != other && players[other] != null && ((state = players[other].getState()) == 300 || state == 400 || soundBytes > maxSoundBytes) && playCounts[other] < minCount)) {
                        continue;
                    }

                    victim = other;
                    minCount = playCounts[other];
                }

                if (victim == -1) {
                    // Nothing left to evict, so prefetch is skipped and start() prefetches
                    // implicitly without updating prefetchedCount.
                    return;
                }

                this.closePlayer(victim, this.keepPlayers);
            }

            try {
                players[index].prefetch();
                // Counted only when prefetch succeeds.
                ++prefetchedCount;
            } catch (Exception e) {
            }

        }
    }

    private void closePlayer(int index, boolean keep) {
        int state;
        if ((state = players[index].getState()) == 300 || state == 400) {
            // Only prefetched or started players count against maxPrefetched.
            --this.prefetchedCount;
        }

        if (this.soundBytes > this.maxSoundBytes) {
            // Over the byte budget the player is always fully closed.
            keep = false;
        }

        if (keep) {
            try {
                players[index].stop();
                // Deallocating returns the player to REALIZED so it can be prefetched again
                // without recreating it.
                players[index].deallocate();
            } catch (Exception e) {
            }
        } else {
            players[index].close();
            // A null player makes loadPlayer create a new one from the cached stream.
            players[index] = null;
        }

        // Cached data is dropped only while over the budget; the stream must be rewound so
        // available() reports its full size.
        if (this.soundBytes > this.maxSoundBytes && soundStreams[index] != null) {
            try {
                soundStreams[index].reset();
                this.soundBytes -= this.soundStreams[index].available();
                soundStreams[index] = null;
            } catch (Exception e) {
            }
        }

    }

    public final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public final void setResources(ResourceLoader resources) {
        attachHost(resources);
        // Each return stack holds 8 entries; selectFrame pushes without checking the depth.
        frameStack = new int[8];
        paramStack = new int[8];
    }

    protected final void startGame() {
        initKeyCodes();
        scriptTable = ResourceLoader.loadIntTable(224);
        restartRace();
        setSoundEnabled(true);
    }

    public final void enqueueCommand(int cmd, int arg0, int arg1, int arg2) {
        // Two 4-int entries live at 4 and 8 as cmd, arg0, arg1, arg2; an entry goes to 4 while the
        // arg0 stored there is 0, else to 8 and replaces what was there.
        int index = 4;
        if (commandQueue[5] != 0) {
            index = 8;
        }
        commandQueue[index++] = cmd;
        commandQueue[index++] = arg0;
        commandQueue[index++] = arg1;
        commandQueue[index] = arg2;
        // Counts every enqueue, including ones that replaced an earlier entry.
        commandQueue[2]++;
        // The swap keeps an arg0 of 2 at 4 and an arg0 of 1 at 8; enqueuing (c,1) then (d,2) puts
        // c at 4, swaps it to 8, then d fills 4.
        if (commandQueue[5] == 1 || commandQueue[9] == 2) {
            int[] tmp = new int[4];
            System.arraycopy(commandQueue, 4, tmp, 0, 4);
            System.arraycopy(commandQueue, 8, commandQueue, 4, 4);
            System.arraycopy(tmp, 0, commandQueue, 8, 4);
        }
    }

    public final void clearQueue() {
        // Must run before enqueueCommand, which expects the 12-int buffer to exist.
        if (commandQueue == null) {
            commandQueue = new int[12];
        } else {
            for (int i = 0; i < commandQueue.length; i++) {
                commandQueue[i] = 0;
            }
        }
    }

    /**
     * Queued actions run only while the top nibble of mode is 2.
     */
    public final boolean executeQueued(int index) {
        if ((mode & 0xf0000000) != 0x20000000) {
            return false;
        }
        int action;
        // Index 0 reads the entry at 4 and index 1 the entry at 8; its arg2 is the action, and 0
        // means the slot is empty.
        if ((action = commandQueue[4 + index * 4 + 3]) == 0) {
            return false;
        }
        handleAction(action);
        return true;
    }

    // CommandListener implementation, unused
    public final void commandAction(Command command, Displayable displayable) {}

    /**
     * Navigates to a frame and sets the parameter offset.
     */
    public final int jumpTo(int frame, int offset) {
        selectFrame(frame);
        // Set after selectFrame because selectFrame overwrites frameParam with the frame's
        // default.
        frameParam = offset;
        return frame;
    }

    /**
     * Selects a frame. When flags have the popup bit (0x00001000),
     * the frame is not pushed on the return stack.
     */
    public final int selectFrame(int frame) {
        frameLastTime = 0;
        frameElapsedTime = 0;
        frameStartTime = 0;
        // Entering from another state starts a fresh return stack; moving between frames in the
        // 0x2000 state keeps the history.
        if ((mode & 0xf000)!=0x2000) {
            resetHistory();
            setState(0x2000|frame);
        } else {
            restartRace();
            setState(0x2000|frame);
        }
        currentFrame = frame;
        // Frame layout: [1] flags, [2] block count, [3] default parameter, then 4-int blocks from
        // 4, then two 4-int rectangles when the 0x200 layout is used.
        frameData = readFrame(frame);
        frameParam = frameData[3];
        int flags = frameData[1];
        int loopCount = frameData[2];
        // With 3 blocks the rectangles start at 16 and 20.
        int i = 4+loopCount*4;
        int j = i+4;

        // Store frame ID in history unless it's a popup
        if ((flags & 0x00001000)==0) {
            // Popup frames leave the stack untouched, so returning from one goes back past it.
            frameStack[stackSize++] = frame;
        }

        if ((flags & 0x00000f00)==0x100) {
            switch (flags&0xff) {
                case 3:
                    fillRegion(0xc, 0x2, 0, 0x80000);
                    break;

                default:
                    if (stackSize>1) {
                        fillRegion(0x2c, 0x1, 0, 0x100000);
                        fillRegion(0xc, 0x2, 0, 0x80000);
                    } else {
                        fillRegion(0x2c, 0x1, 0, 0x100000);
                    }
                    break;
            }
        } else if ((flags & 0x00000f00)==0x200) {
            fillRegion(frameData[i+0], frameData[i+1], frameData[i+2], frameData[i+3]);
            fillRegion(frameData[j+0], frameData[j+1], frameData[j+2], frameData[j+3]);
        }
        if ((mode & 0xf0000000)==0x20000000) {
            setSoundEnabled(true);
        }
        return frame;
    }

    /**
     * Returns to the previous frame on the return stack.
     */
    public final void popHistory() {
        if (stackSize>1) {
            // Drops the current frame and the one below it; selectFrame pushes that earlier frame
            // again, so [A,B,C] ends as [A,B] with B's saved parameter restored.
            stackSize--;
            stackSize--;
            jumpTo(frameStack[stackSize], paramStack[stackSize]);
        }
    }

    /**
     * Resets the frame history/return stack.
     */
    public final void resetHistory() {
        stackSize = 0;
    }

    /**
     * Handles a command from the interpreter. Dispatches based on the high bits
     * of the command word.
     */
    public final void handleCommand(int cmd) {
        // The high 16 bits select the command and the low bits carry its argument; a word with two
        // command bits set matches no case.
        switch (cmd & 0xffff0000) {
            case 0x10000:
                host.continueGame = (cmd & 0xff) == 1;
                elapsedTime = 0L;
                setState(0x1002);
                break;

            case 0x20000:
                setState(cmd&0xffff);
                break;

            // JUMP_FRAME
            case 0x40000: {
                selectFrame(cmd&0xffff);
                break;
            }

            // RETURN_FRAME
            case 0x80000:
                popHistory();
                break;

            // RETURN_ACTION
            case 0x100000:
                // A zero argument keeps the current frameParam.
                if ((cmd&0xffff)>0) {
                    frameParam = cmd&0xffff;
                }
                returnTo(frameParam);
                break;

            case 0x200000:
                cameraX2 = 0;
                setState(0x3000);
                break;

            case 0x400000:
                setState(0x3000);
                break;

            case 0x800000:
                if (isPaused()) {
                    lockFixedMode();
                    processOpcode();
                } else {
                    shutdown();
                }
                break;

            case 0x1000000:
                if (isAtEnd() || paused) {
                    handleAction(0x40058);
                } else {
                    handleAction(0x200000);
                }
                break;

            case 0x2000000:
                if (paused) {
                    lockFixedMode();
                }
                host.resetGame();
                resetHistory();
                processOpcode();
                break;

            // Updates a script variable: index in bits 8-15, value in the low byte
            case 0x4000000: {
                // 0x04000305 sets variable 3 from value 5.
                int varIdx = (cmd & 0x0000ff00) >> 8;
                int val = cmd & 0xff;
                host.setVariable(varIdx, host.adjustVariable(varIdx, val));
                break;
            }
        }
    }

    /**
     * Stores the action on the return stack (unless the frame is a popup)
     * and runs the action's handler.
     */
    public final void returnTo(int action) {
        if ((frameData[1]&0x1000)==0) {
            // Saves the chosen block for the frame on top of the stack so popHistory restores it;
            // needs at least one pushed frame.
            paramStack[stackSize-1] = action;
        }
        // The fourth int of block n holds its action word.
        handleAction(frameData[4+action*4+3]);
    }

    /**
     * Reads a frame's data from the script table.
     * Returns a new int[] with just this frame's data.
     */
    public final int[] readFrame(int frame) {
        // frame is an int offset into scriptTable, not an ordinal.
        int blockCount = scriptTable[frame+2];
        int bytecodeLen = 4+blockCount*4;

        // Frame flags bit 9 (0x200): 8 extra ints follow the frame header (two 4-int rects).
        if ((scriptTable[frame+1]&0x00000200)!=0) {
            // Two blocks plus the rectangles give 4 + 8 + 8 = 20 ints.
            bytecodeLen += 8;
        }

        int[] frameData = new int[bytecodeLen];
        // Clipped at the end of the table; a frame near the end gets zeros for the missing ints.
        System.arraycopy(scriptTable, frame, frameData, 0, Math.min(bytecodeLen, scriptTable.length-frame));
        return frameData;
    }

    public final void reloadResources(ResourceLoader resources) {
        setResources(resources);
    }

    public final void restoreResources(ResourceLoader resources) {
        reloadResources(resources);
    }

    /** Writes a 16-bit little-endian value to a byte buffer, returns new offset. */
    public static final int writeShort(byte[] buffer, int offset, int value) {
        // Low byte first: 0x1234 writes 0x34, 0x12; bits above 16 are dropped and the returned
        // offset is two higher.
        buffer[offset++] = (byte)(value);
        buffer[offset++] = (byte)(value>>8);
        return offset;
    }

    public final void refreshResources(ResourceLoader resources) {
        restoreResources(resources);
    }

    public final int loadImages(int imageId, int paletteId, int repeat, int flags) {
        byte[] palette = null;
        int[] offsets;
        Image[] images;
        int outIndex;
        DataInputStream input;
        byte[] compressed;
        byte[] decompressed;

        outIndex = 0;
        compressed = null;
        if ((flags&0x10000)==0) {
            // Without flag 0x10000 every frame is decoded once.
            repeat = 1;
        }
        if (imageId<0) {
            return -1;
        }
        if (paletteId>=0) {
            input = new DataInputStream(ResourceLoader.openResource(paletteId));
            try {
                // The first byte is entry count minus one and each entry is 3 bytes, so 15 gives
                // 48 bytes.
                palette = new byte[(input.read()+1)*3];
                input.read(palette, 0, palette.length);
            } catch (Exception e) {}
            try {
                input.close();
            } catch (Exception e) {}
        }
        input = new DataInputStream(ResourceLoader.openResource(imageId));
        try {
            // Header: flags, width and height as big-endian 16-bit values, then a byte whose low
            // nibble is rowStride and high nibble the storage method.
            int imageFlags = input.read()<<8|input.read();
            int width = (input.read()<<8|input.read());
            int height = (input.read()<<8|input.read());
            int compression = input.read();
            int rowStride = compression&0xf;
            input.read();
            int count = input.read();
            input.read();
            // Per-step shrink in 8.8 fixed point; 0 lets buildScaledImages derive it.
            int shrinkX = input.read()<<4;
            int shrinkY = input.read()<<4;
            input.read();

            if ((imageFlags&0x10000)!=0 && frameFilter!=null) {
                int selected = 0;
                for (int index = 0; index<frameFilter.length; ++index) {
                    if (frameFilter[index]) {
                        ++selected;
                    }
                }
                images = new Image[selected*repeat];
            } else {
                images = new Image[count*repeat];
            }
            // Holds an x, y offset pair per image.
            offsets = new int[images.length<<1];
            // One frame buffer reused for every frame of the set.
            decompressed = new byte[width*height];
            for (int index = 0; index<count; ++index) {
                switch (compression&0xf0) {
                    case 16: {
                        int xOffset = input.read();
                        int yOffset = input.read();
                        int imageWidth = width-input.read();
                        int imageHeight = height-input.read();
                        int frameIndex = input.read();
                        input.read();
                        int compressedSize = input.read()<<8|input.read();
                        // The compressed buffer only grows, so it is reused across frames.
                        if (compressed==null || compressed.length<compressedSize) {
                            compressed = new byte[compressedSize];
                        }
                        input.read(compressed, 0, compressedSize);
                        decodeRle(decompressed, 0, compressed, rowStride);
                        if (repeat>1) {
                            if (frameFilter!=null && !frameFilter[index]) break;
                            // Scaled sequences use the palette directly; a null palette throws and
                            // the whole load returns -1.
                            outIndex = buildScaledImages(images, offsets, outIndex, width, height, shrinkX, shrinkY, repeat, decompressed, palette, imageFlags);
                            break;
                        }
                        offsets[outIndex<<1] = xOffset;
                        offsets[(outIndex<<1)+1] = yOffset;
                        // A frame whose index byte differs from its position leaves its image null
                        // but still takes an offset slot.
                        if (frameIndex==index) {
                            images[outIndex] = buildImage(imageWidth, imageHeight, 8, decompressed, imageWidth*imageHeight, palette, 255, imageFlags);
                        }
                        ++outIndex;
                        break;
                    }

                    case 32: {
                        int compressedSize = input.readInt();
                        offsets[outIndex<<1] = 0;
                        offsets[(outIndex<<1)+1] = 0;
                        if (compressed==null || compressed.length<compressedSize) {
                            compressed = new byte[compressedSize];
                        }
                        input.read(compressed, 0, compressedSize);
                        images[outIndex] = Image.createImage(compressed, 0, compressedSize);
                        ++outIndex;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any read or decode failure discards the whole set.
            return -1;
        }
        try {
            input.close();
        } catch (Exception e) {}
        int slot = findFreeSlot();
        imageSets[slot] = images;
        imageOffsets[slot] = offsets;
        return slot;
    }

    // ================== Scaled image sequences ==================

    public final int buildScaledImages(Image[] imageArray, int[] offsets, int offset, int width, int height, int shrinkX, int shrinkY, int count, byte[] inputData, byte[] colorTable, int flags) {
        int outData = 0;
        byte[] tempData = new byte[width * height];
        byte[] colorTable2 = new byte[colorTable.length];
        System.arraycopy(colorTable, 0, colorTable2, 0, colorTable.length);
        // Sizes are 8.8 fixed point; 32 pixels is 8192.
        int pixelSize = width * height << 8;
        int startWidth = width << 8;
        int startHeight = height << 8;
        if (shrinkX <= 0) {
            // Default shrink takes the width to zero over count steps; 32 pixels over 4 images
            // shrinks 8 pixels per image.
            shrinkX = (width << 8) / count;
        }
        if (shrinkY <= 0) {
            shrinkY = 1 + (height << 8) / count;
        }

        for (int imgIdx = 0; imgIdx < count; ++imgIdx) {
            // Fixed-point (8.8) nearest-neighbour scaling of the source image
            int rowWidth2 = (width << 16) / startWidth;
            int rowHeight2 = (height << 16) / startHeight;
            int rowH = 0;
            int rowW = 0;
            int indexIn = 0;
            int nextRowW = width << 8;

            do {
                // Starts each row half a step in, so samples fall near pixel centres.
                int colStart = rowW + (127 + (rowWidth2 >> 1));
                int pixelW = 0;

                while (pixelW < startWidth >> 8) {
                    tempData[indexIn++] = (byte)inputData[colStart >> 8];
                    colStart += rowWidth2;
                    ++pixelW;
                }

                rowH += rowHeight2;
                // Whole rows beyond one that the accumulated step crosses are skipped.
                int heightBits = rowH - 256 & -256;
                int pIndex = nextRowW + width * heightBits;
                rowH &= 255;
                rowW = pIndex;
                nextRowW = pIndex + (width << 8);
            } while (rowW < pixelSize);

            if ((flags & 512) != 0) {
                // Flag 512 centres the smaller image horizontally; otherwise it is aligned to the
                // right edge.
                offsets[offset << 1] = width - (startWidth >> 8) >> 1;
            } else {
                offsets[offset << 1] = width - (startWidth >> 8);
            }

            if ((flags & 1024) != 0) {
                // Flag 1024 centres vertically; otherwise it is aligned to the bottom.
                offsets[(offset << 1) + 1] = height - (startHeight >> 8) >> 1;
            } else {
                offsets[(offset << 1) + 1] = height - (startHeight >> 8);
            }

            imageArray[offset] = this.buildImage(startWidth >> 8, startHeight >> 8, 8, tempData, indexIn, colorTable2, 255, flags);
            ++offset;
            // Flags 128 and 256 turn on shrinking in x and y.
            if ((flags & 128) != 0) {
                startWidth -= shrinkX;
            }

            if ((flags & 256) != 0) {
                startHeight -= shrinkY;
            }

            if (startWidth < 1) {
                startWidth = 1;
            }

            if (startHeight < 1) {
                startHeight = 1;
            }

            startWidth &= -2;
            // Fade the palette over the last three quarters of the sequence
            if (imgIdx > count >> 2) {
                int colorIndex = 0;

                do {
                    colorTable2[colorIndex] = (byte)((0 * outData + (0xFF & colorTable[colorIndex]) * (256 - outData)) >> 8);
                    ++colorIndex;
                    colorTable2[colorIndex] = (byte)((0 * outData + (0xFF & colorTable[colorIndex]) * (256 - outData)) >> 8);
                    ++colorIndex;
                    colorTable2[colorIndex] = (byte)((0 * outData + (0xFF & colorTable[colorIndex]) * (256 - outData)) >> 8);
                    ++colorIndex;
                } while (colorIndex < colorTable.length);

                outData += 140 / (count - (count >> 2));
            }
        }

        return offset;
    }

    // ================== RLE image decoding ==================

    /**
     * Decodes RLE-compressed image data into an output byte array.
     * The data holds a run-type table, a run-length table and the pixel values.
     */
    public final void decodeRle(byte[] output, int outIndex, byte[] data, int rowStride) {
        int bitstreamIndex = outIndex;
        int typeIndex = 2;
        // Layout: big-endian count n, n type bytes, n length bytes, then pixel values.
        int lengthIndex = 2 + ((0xFF & data[0]) << 8 | 0xFF & data[1]);
        int valueIndex = lengthIndex + ((0xFF & data[0]) << 8 | 0xFF & data[1]);

        while (true) {
            int rleType = 0xFF & data[typeIndex++];
            int runLength;
            // Decoding stops at the first zero length, so the length table must contain one.
            if ((runLength = 0xFF & data[lengthIndex++]) <= 0) {
                return;
            }

            switch (rleType) {
                // Type 0 copies runLength literal bytes and type 1 repeats one byte; types
                // [1,0,0], lengths [3,2,0], values [7,8,9] give 7 7 7 8 9.
                case 0:
                    for (int i = 0; i < runLength; ++i) {
                        output[bitstreamIndex++] = (byte)(0xFF & data[valueIndex++]);
                    }
                    break;

                case 1: {
                    int value = 0xFF & data[valueIndex++];

                    for (int i = 0; i < runLength; ++i) {
                        output[bitstreamIndex++] = (byte)value;
                    }
                    break;
                }
            }
        }
    }

    // ================== Reset / lifecycle ==================

    public final void applyResources(ResourceLoader resources) {
        refreshResources(resources);
    }

    // ================== Font management ==================

    public static final void initFonts(int maxFonts) {
        fonts = new Font[maxFonts];
        fontStrings = new String[maxFonts];
        fontCount = 0;
        stringCount = 0;
    }

}
