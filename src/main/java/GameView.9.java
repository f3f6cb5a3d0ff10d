import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas. This part moves the traffic car and the rival
 * ahead of the player along the track and saves and loads progress.
 */
public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int mode;
    public ResourceLoader host;
    private Graphics graphics;
    public int scrollX;
    int cameraX2;
    protected long elapsedTime;
    boolean paused3;
    long startTime;
    int cursorX;
    int distance;
    int gear;
    int lapIndex;
    int speed;
    int bufferedBytes;
    public int[] currentFrame;
    public int currentId;
    public int[] historyIds;
    public int[] flags;
    public static int[] levelData;
    public static Image[][] spriteImages;
    static int errorCount;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int bestLap;
    public static int cameraBase;
    public static int[] collisionData; // waypoint records: [k] x, [k+1] z, [k+2] target speed, [k+3] step to next record
    public static short[] trackData; // 9 values per track cell: [0] x, [2] z, [4] heading
    public static int[] lapTimes;
    public static int[] cameraState; // [0..2] traffic car position, [8] traffic car active,
                                     // [14..16] rival position, [22] rival visible
    public static int fogDensity;
    public static int pitchSin;
    public static int highScore;
    public static int pitchCos;
    public static int penaltyTime;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int pitchAngle;
    public static int playerCol;
    static boolean[] visibleFlags;
    static int resultX;
    static int resultDepth;
    static final String[] menuLabels;
    static final int[] menuIds;
    static int lastCommand;
    static int[] lapLimits;
    static int[] checkpointTimes;
    static final int[] config;
    static int targetIndex;
    static int actionCount;
    static int levelMajor;
    static int levelMinor;
    static int barL;
    static int barM;
    static int barN;
    static int checkpointActive;
    static int dirX;
    static int dirY;
    static int startDelay;
    static int trackCell;
    static int trackStep;
    static int gearShift;
    static int carSpeed;
    static int accel;
    static int maxSpeed;
    static int aiX;
    static int aiHeight;
    static int aiY;
    static int aiTarget;
    static int aiDirX;
    static int aiDirY;
    static int aiCell;
    static int aiGear;
    static int aiSpeed;
    static int aiAccel;
    static int aiMaxSpeed;
    static int aiLap;
    static int aiLapFlag;
    static int lapCount;
    static int[] gearTable2;
    static int messageSlot;
    boolean drawDirty;
    int redrawState;
    int cursorY;
    boolean finished;
    static int[] activeLayer;
    static int[] bufferB;
    static int[] bufferC;

    boolean activeFlag;
    static int frameTick;
    static int raceTicks;
    static int crashCount;
    static int playerHeading;
    static int score;
    static int bonus;
    static int playerCell;
    static int racePosition;
    static int playerSpeed;
    int[] colIndices;
    public int focusRow;

    /**
     * Once the spawn delay has run out, places the traffic car 16 track
     * cells ahead of the player and aims it at the nearest waypoint.
     */
    public final void startLap() {
        int bestDepth = Integer.MAX_VALUE;
        // Counts down by playerSpeed >> 8 per call, so the car returns sooner when the player is
        // fast.
        if (startDelay > 0) {
            startDelay -= playerSpeed >> 8;
            return;
        }

        trackStep = playerCell + 16;
        int cell;
        // Each cell is 9 shorts, so this is trackStep * 9 modulo trackData.length, done by
        // subtraction for a non-negative index.
        for (cell = trackStep * 9; cell >= trackData.length; cell -= trackData.length) ;
        startDelay = 0;
        barL = trackData[cell + 0] << 5;
        barN = trackData[cell + 2] << 5;
        trackCell = cell;
        dirX = 0;
        dirY = 1;
        gearShift = 0;
        accel = 0;
        maxSpeed = 0x0200;

        for (int k = 0; k < collisionData.length; k += collisionData[3]) {
            projectSprite(collisionData[k], collisionData[k + 1], cell);
            // Negated so that candidates need a positive depth. Among those with resultX inside
            // ±2444, the smallest depth wins.
            resultDepth = -resultDepth;
            if (resultX > -2444 && resultX < 2444 && resultDepth > 0 && resultDepth < bestDepth) {
                checkpointActive = k;
                bestDepth = resultDepth;
            }
        }
        // checkpointActive is negative on entry, because stepCar only calls this then. If no
        // waypoint qualifies it stays negative, and the next stepCar call searches again with
        // startDelay already 0.
        if (checkpointActive < 0) {
            return;
        }

        int dx = collisionData[checkpointActive] - barL;
        int dy = collisionData[checkpointActive + 1] - barN;
        int len = isqrt(dx * dx + dy * dy);
        // The direction is scaled to length 256: dx 300 and dy 400 give len 500, dirX 153, dirY
        // 204.
        dirX = (dx << 8) / len;
        dirY = (dy << 8) / len;
        maxSpeed = collisionData[checkpointActive + 2] << 8;
        carSpeed = maxSpeed;

        int spare = 0;
        // The traffic car starts below the player. The cap is playerSpeed - 0x5000 but at least
        // 0x6000, so playerSpeed 0x10000 gives 0xB000.
        int limit = playerSpeed - 0x5000;
        if (limit < 0x6000) limit = 0x6000;
        if (carSpeed > limit) carSpeed = limit;
    }

    /**
     * Moves the traffic car toward its waypoint. Once it leaves the
     * 16-cell window ahead of the player it is removed and respawns
     * after a random delay.
     */
    public final void stepCar() {
        if (checkpointActive < 0) {
            startLap();
            return;
        }

        if (carSpeed < 0) {
            carSpeed = 0;
        } else if (carSpeed > 0x20000) {
            carSpeed = 0x20000;
        }

        int phase = trackStep - playerCell;
        // The car is dropped when it falls behind the player or gets more than 16 cells ahead.
        if (phase < 0 || phase > 16) {
            checkpointActive = -1;
            // startLap subtracts playerSpeed >> 8 from this delay per call. With config[2] 0,
            // random 0 and playerSpeed 0x10000, that is 20480 / 256 = 80 calls.
            startDelay = ((80 - (config[2] << 1)) + ResourceLoader.randomInt(80)) << 8;
            cameraState[8] = 0;
            return;
        }

        // With a 256-scaled direction, a speed of 0x10000 moves 256 units per call along that
        // axis.
        barL += (dirX * carSpeed) >> 16;
        barM = sampleHeight(barL, barN, trackCell);
        barN += (dirY * carSpeed) >> 16;
        computeYawDirection(playerHeading);

        cameraState[0] = barL;
        cameraState[1] = barM;
        cameraState[2] = barN;
        cameraState[8] = 1;

        while (projectSprite(barL, barN, trackCell) < -1024) {
            trackCell += 9;
            // trackStep counts cells without wrapping, unlike trackCell, so it stays comparable
            // with playerCell.
            trackStep++;
            if (trackCell >= trackData.length) trackCell -= trackData.length;
        }

        int dx = collisionData[checkpointActive] - barL;
        int dy = collisionData[checkpointActive + 1] - barN;
        // A waypoint counts as reached inside a 256 by 256 square around it. The next record is
        // found by the step in [k + 3], wrapping to the start once.
        if (absValue(dx) < 256 && absValue(dy) < 256) {
            checkpointActive += collisionData[checkpointActive + 3];
            if (checkpointActive >= collisionData.length) checkpointActive -= collisionData.length;
            dx = collisionData[checkpointActive] - barL;
            dy = collisionData[checkpointActive + 1] - barN;
            maxSpeed = collisionData[checkpointActive + 2] << 8;
            int len = isqrt(dx * dx + dy * dy);
            dirX = (dx << 8) / len;
            dirY = (dy << 8) / len;
        }

        int cap = playerSpeed - 0x5000;
        if (cap < 0x6000) cap = 0x6000;
        if (maxSpeed >= carSpeed && carSpeed <= cap) {
            accel = 256;
        } else {
            // Leaving full throttle drops accel to 0 for one call, then by 10 per call. It stops
            // at -260, which takes 260 * 2048 >> 8 = 2080 off carSpeed each call.
            if (accel > 0) {
                accel = 0;
            } else if (accel > -256) {
                accel -= 10;
            }
            carSpeed += (accel * 2048) >> 8;
            if (carSpeed < 0) carSpeed = 0;
        }

        // Each gear owns 16 table entries, picked by speed in steps of 0x2000. The traffic car
        // gets 160/256 of the entry as acceleration, the rival 190/256. A zero entry triggers an
        // upshift, up to gear 5.
        int gearLimit = (gearTable2[(gearShift << 4) + (carSpeed >> 13)] * 160) >> 8;
        if (accel > 0) {
            if (gearLimit == 0 && gearShift < 5) {
                gearShift++;
            }
        } else if (accel < 0 && gearShift > 0) {
            // Shift down while braking once the lower gear's raw entry reaches the current scaled
            // one.
            int nextGear = gearTable2[((gearShift - 1) << 4) + (carSpeed >> 13)];
            if (nextGear >= gearLimit) {
                gearShift--;
            }
        }
        if (accel > 0) {
            carSpeed += gearLimit;
        }
    }

    /**
     * Places the rival directly ahead of the player in the race order
     * on its track cell and aims it at the nearest waypoint.
     */
    public final void startAiCar() {
        int bestDepth = Integer.MAX_VALUE;
        if (racePosition <= 1) {
            aiTarget = -1;
            return;
        }

        // Index racePosition - 2 is the entry of the car one place ahead. With racePosition 1 or
        // less there is none, hence the early return.
        int index = racePosition - 2;
        aiLap = checkpointTimes[index] >> 8;
        aiLapFlag = frameTick;
        int cell;
        for (cell = aiLap * 9; cell >= trackData.length; cell -= trackData.length) ;
        aiX = trackData[cell] << 5;
        aiY = trackData[cell + 2] << 5;
        aiCell = cell;
        aiDirX = 0;
        aiDirY = 1;
        aiGear = 0;
        aiSpeed = playerSpeed;
        aiAccel = 0;
        aiMaxSpeed = 0x0200;

        for (int k = 0; k < collisionData.length; k += collisionData[k + 3]) {
            projectSprite(collisionData[k], collisionData[k + 1], cell);
            resultDepth = -resultDepth;
            if (resultX > -4888 && resultX < 4888 && resultDepth > 0 && resultDepth < bestDepth) {
                aiTarget = k;
                bestDepth = resultDepth;
            }
        }
        if (aiTarget < 0) {
            return;
        }

        int dx = collisionData[aiTarget] - aiX;
        int dy = collisionData[aiTarget + 1] - aiY;
        int len = isqrt(dx * dx + dy * dy);
        aiDirX = (dx << 8) / len;
        aiDirY = (dy << 8) / len;
        aiMaxSpeed = collisionData[aiTarget + 2] << 8;
        aiSpeed = aiMaxSpeed;

        // The rival's cap is playerSpeed minus 5000 + 2200 * racePosition, but at least 0x8000.
        // racePosition 3 and playerSpeed 0x10000 give 53936.
        int offset = 5000 + 2200 * racePosition;
        if (offset < 0) offset = 0;
        int floor = playerSpeed - offset;
        if (floor < 0x8000) floor = 0x8000;
        if (aiSpeed > floor) aiSpeed = floor;
        computeYawDirection(trackData[cell + 4]);
    }

    /**
     * Moves the rival, publishes its position in cameraState and lets it
     * switch waypoints or brake when the traffic car is in its way.
     */
    public final void stepAiCar() {
        if (racePosition < 2 || aiTarget < 0) {
            aiTarget = -1;
            cameraState[22] = 0;
            return;
        }

        projectSprite(aiX, aiY, cameraBase);
        resultDepth = -resultDepth;
        // cameraState[22] marks the rival visible only while its negated depth from cameraBase
        // lies between 0 and 0x4600.
        if (resultDepth < 0 || resultDepth > 0x4600) {
            cameraState[22] = 0;
        } else {
            cameraState[22] = 1;
        }

        aiX += (aiDirX * aiSpeed) >> 16;
        aiY += (aiDirY * aiSpeed) >> 16;
        aiHeight = sampleHeight(aiX, aiY, aiCell);
        while (projectSprite(aiX, aiY, aiCell) < -1024) {
            aiCell += 9;
            if (aiCell >= trackData.length) aiCell -= trackData.length;
            aiLap++;
            aiLapFlag = frameTick;
        }
        // checkpointTimes holds each opponent's progress as a cell count shifted left by 8, the
        // form startAiCar reads back with >> 8.
        checkpointTimes[racePosition - 2] = aiLap << 8;
        focusRow = aiCell / 9;

        cameraState[14] = aiX;
        cameraState[15] = aiHeight;
        cameraState[16] = aiY;

        int dx = collisionData[aiTarget] - aiX;
        int dy = collisionData[aiTarget + 1] - aiY;
        if (absValue(dx) < 256 && absValue(dy) < 256) {
            int spare = 0;
            aiTarget += collisionData[aiTarget + 3];
            if (aiTarget >= collisionData.length) aiTarget -= collisionData.length;
            dx = collisionData[aiTarget] - aiX;
            dy = collisionData[aiTarget + 1] - aiY;
            aiMaxSpeed = collisionData[aiTarget + 2] << 8;
            int len = isqrt(dx * dx + dy * dy);
            aiDirX = (dx << 8) / len;
            aiDirY = (dy << 8) / len;
        }

        boolean hit = false;
        // checkpointActive >= 0 means the traffic car is present.
        if (checkpointActive >= 0 && segmentHit(aiX, aiY, aiDirX, aiDirY, barL, barN, 0x0200)) {
            // A step above 4 means another record follows directly after this one. The rival
            // swerves to it, with the speed limit lifted to 0x20000.
            if (resultDepth < 5000 && collisionData[aiTarget + 3] > 4) {
                aiTarget += 4;
                dx = collisionData[aiTarget] - aiX;
                dy = collisionData[aiTarget + 1] - aiY;
                aiMaxSpeed = 0x20000;
                int len = isqrt(dx * dx + dy * dy);
                aiDirX = (dx << 8) / len;
                aiDirY = (dy << 8) / len;
            }
            // Braking distance grows with closing speed: aiSpeed 0x10000 against carSpeed 0x8000
            // gives 0x2000 + 0x300 = 8960. hit forces the braking branch below.
            int brake = (((aiSpeed - carSpeed) >> 2) + 0x300);
            if (resultDepth < brake) hit = true;
        }

        int offset = 5000 + 2200 * racePosition;
        if (offset < 0) offset = 0;
        int floor = playerSpeed - offset;
        if (floor < 0x8000) floor = 0x8000;
        if (!hit && aiMaxSpeed >= aiSpeed && aiSpeed <= floor) {
            aiAccel = 256;
        } else {
            if (aiAccel > 0) {
                aiAccel = 0;
            } else if (aiAccel > -256) {
                aiAccel -= 10;
            }
            aiSpeed += (aiAccel * 2048) >> 8;
            if (aiSpeed < 0) aiSpeed = 0;
        }

        int gearLimit = (gearTable2[(aiGear << 4) + (aiSpeed >> 13)] * 190) >> 8;
        if (aiAccel > 0) {
            if (gearLimit == 0 && aiGear < 5) {
                aiGear++;
            }
        } else if (aiAccel < 0 && aiGear > 0) {
            int nextGear = gearTable2[((aiGear - 1) << 4) + (aiSpeed >> 13)];
            if (nextGear >= gearLimit) {
                aiGear--;
            }
        }
        if (aiAccel > 0) {
            aiSpeed += gearLimit;
        }
    }

    /**
     * Keeps every entry of checkpointTimes at least lapLimits[index]
     * ahead of the next one; entries below 1 become -1.
     */
    public final void clampSplits() {
        // Runs from the last entry back, so a raised entry is final before the one ahead of it is
        // checked. Entries at 0 or below are not raised. For example, 100 then 90 with
        // lapLimits[0] 20 makes the first 110. checkpointTimes must not be longer than lapLimits.
        for (int index = checkpointTimes.length - 1; index >= 0; index--) {
            int gap;
            if (index < checkpointTimes.length - 1 && checkpointTimes[index] > 0 &&
                    (gap = checkpointTimes[index] - checkpointTimes[index + 1]) < lapLimits[index]) {
                checkpointTimes[index] = checkpointTimes[index + 1] + lapLimits[index];
            }
            if (checkpointTimes[index] < 1) {
                checkpointTimes[index] = -1;
            }
        }
    }

    public final void processOpcode() {
        // The upper 4 bits of getState2 select the kind, the lower 12 the code. 12288 is kind
        // 0x3000.
        int kind = getState2() & 0xf000;
        int code = getState2() & 0xfff;
        resetHistory();

        switch (kind) {
            case 12288: {
                if (code == 5) {
                    return;
                }
                if (code == 3 || code == 4 || code == 6) {
                    break;
                }
                selectFrame(276);
                setFlagAll(false);
                hideMessage(bufferB, messageSlot);
                break;
            }

            default: {
                selectFrame(180);
                break;
            }
        }
    }

    public final void restartRace() {
        clearQueue();
    }

    public final void fillRegion(int destX, int destY, int clipWidth, int clipHeight) {
        enqueueCommand(destX, destY, clipWidth, clipHeight);
    }

    public final void drawHud(int[] nodes) {
        if (colIndices != null && nodes[0] > 1) {
            if (flags[7] != 0 && flags[4] > 0) {
                nodes[colIndices[2] + 13] |= 24;
                nodes[colIndices[2] + 4] = 1;
                setNodeText(nodes, colIndices[2], getText(flags[4]));
            } else {
                nodes[colIndices[2] + 4] = 0;
            }

            if (flags[11] != 0 && flags[8] > 0) {
                nodes[colIndices[1] + 13] |= 20;
                nodes[colIndices[1] + 4] = 1;
                setNodeText(nodes, colIndices[1], getText(flags[8]));
            } else {
                nodes[colIndices[1] + 4] = 0;
            }
        }
        setSoundEnabled(true);
    }

    /**
     * Clears the saved race values in config and resets
     * checkpointTimes to lapLimits.
     */
    public final void resetState() {
        config[2] = 0;
        config[3] = 0;
        config[4] = 0;
        config[5] = 0;
        config[6] = 0;
        config[7] = 0;
        config[8] = 0;
        config[9] = 0;
        config[10] = 0;
        config[11] = 0;
        // config[12] holds racePosition and config[14] holds levelMajor * 10 + levelMinor (see
        // packStats), so the reset is position 12 with levelMajor 9, levelMinor 0.
        config[12] = 12;
        config[14] = 90;
        if (config[13] < 3) {
            config[13] = 3;
        }
        checkpointTimes = new int[lapLimits.length];
        for (int i = 0; i < lapLimits.length; i++) {
            checkpointTimes[i] = lapLimits[i];
        }
    }

    /** Copies the current race values into config. */
    public final void packStats() {
        config[4] = playerCell;
        config[5] = score;
        config[6] = bonus;
        config[7] = playerSpeed;
        config[8] = lapCount;
        config[9] = raceTicks;
        config[10] = crashCount;
        config[11] = playerHeading;
        config[12] = racePosition;
        // levelMajor 3 with levelMinor 2 gives 32. levelMinor must stay below 10 for the pair to
        // be recoverable.
        config[14] = levelMajor * 10 + levelMinor;
    }

    /**
     * Writes version byte 17, config and checkpointTimes to the given record.
     */
    final void saveRecord(int slot) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(config.length * 4);
            DataOutputStream out = new DataOutputStream(buffer);

            try {
                out.write(17);
                for (int j = 0; j < config.length; j++) {
                    out.writeInt(config[j]);
                }
                // loadRecord reads exactly lapLimits.length values here, so checkpointTimes must
                // keep that length. The record is 1 + 4 * (config.length + lapLimits.length)
                // bytes.
                for (int j = 0; j < checkpointTimes.length; j++) {
                    out.writeInt(checkpointTimes[j]);
                }
            } catch (Exception ignored) {
            }

            byte[] data = buffer.toByteArray();
            host.writeRecord(slot, data, true);

            try {
                out.close();
                buffer.close();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads what saveRecord wrote; false on a wrong version byte or
     * incomplete data.
     */
    final boolean loadRecord(int slot) {
        ByteArrayInputStream input = null;
        DataInputStream dataIn = null;
        int count = 0;

        try {
            byte[] data = host.readRecord(slot);
            input = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(input);

            int version = dataIn.read();
            if (version != 17) {
                return false;
            }

            // config is overwritten in place as values are read, so a record cut short returns
            // false but can leave config partly changed and checkpointTimes replaced.
            for (int k = 0; k < config.length; k++) {
                config[k] = dataIn.readInt();
                count++;
            }

            checkpointTimes = new int[lapLimits.length];
            for (int m = 0; m < checkpointTimes.length; m++) {
                checkpointTimes[m] = dataIn.readInt();
                count++;
            }
        } catch (Exception ignored) {
        }

        try {
            dataIn.close();
            input.close();
        } catch (Exception ignored) {
        }

        // An exception while reading leaves count short of config.length plus lapLimits.length,
        // which is how incomplete data turns into false.
        if (count != config.length + lapLimits.length) {
            return false;
        }
        return true;
    }

    public final void setVolume(int level) {
        if (targetIndex > 0 && activeLayer != null) {
            if (activeLayer != bufferC) {
                // level is a percentage: 50 gives 29 outside bufferC and 86 for bufferC.
                activeLayer[targetIndex + 7] = (59 * level) / 100;
            } else {
                activeLayer[targetIndex + 7] = (172 * level) / 100;
            }
        }
    }

    public final void pauseRace() {
        releaseAll();
    }

    final void checkTimeout(int slot, int time, int maxCount) {
        if (slot < 0) {
            return;
        }
        if (actionCount >= maxCount || (actionCount >= 2 && time < time)) {
            setTone(1, slot);
            actionCount = 0;
        }
    }

    final void sendOnce(int tone) {
        if (tone >= 0) {
            setTone(1, tone);
        }
    }

    final void sendEvent(int kind, int value) {
        if (kind >= 0) {
            setSoundFlags(1, kind, value, false);
        }
    }

    public final int readValue(int slot) {
        if (slot >= 0) {
            try {
                return loadPlayer(slot);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Applies entry index of menuLabels and menuIds and stores the
     * index in record 4.
     */
    public final void selectItem(int index) {
        host.loadResource(menuLabels[index]);
        lastCommand = menuIds[index];

        byte[] data = new byte[1];
        // The index must fit a byte. readSelection reads it back signed, so 128 and up come back
        // negative.
        data[0] = (byte) index;
        host.writeRecord(4, data, true);
    }

    /** The index stored by selectItem, or -1 if there is none. */
    public final int readSelection() {
        byte[] data = host.readRecord(4);
        if (data == null) {
            return -1;
        }
        return data[0];
    }

    protected final void pointerPressed(int x, int y) {
    }

    public GameView(ResourceLoader parent) throws IOException {
        super(false);

        int[] values = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        this.cursorX = -1;
        this.drawDirty = false;
        this.redrawState = 0;
        this.cursorY = 0;
        this.finished = false;
        this.activeFlag = false;
        // focusRow stays -1 until stepAiCar sets it to the rival's track row.
        this.focusRow = -1;

        attachModel(parent);
    }
}
