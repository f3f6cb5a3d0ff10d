import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    public int scrollX;
    public int scrollY;
    int subMode;
    int stepCount;
    boolean paused;
    long lastTime;
    public int inputFlags;
    boolean[] flagMask;
    int counter;
    public int[] currentFrame;
    public int width;
    public static int[] levelData;
    public static Image[][] spriteImages;
    static int errorCount;
    public static int bestLap;
    public static int cameraMinY;
    public static int backdropNode;
    public static int focusX;
    static int horizonColor;
    static int backgroundColor;
    public static int trackIndex;
    public static int lastTrackIndex;
    public static int tailTrackIndex;
    public static short[] trackData;
    public static int[] colorTable;
    public static int[] cameraState;
    public static int fixedMode;
    public static int pitchCos;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int pitchAngle;
    public static int playerCol;
    public static int centerX;
    static boolean[] visibleFlags;
    public static int markerX;
    public static int markerY;
    static int resultDepth;
    static int pauseCount;
    static boolean inDialog;
    static int menuSelection;
    static boolean gameOver;
    static final int[] config;
    static int activeSlot;
    static int flareNode;
    static int glareNode;
    static int haloNode;
    static int bumpPhase;
    static int shakeAccum;
    static int lightningTimer;
    static int effectTimer;
    static int stageTimer;
    static int elapsedMs;
    static int minutesCount;
    static int tensSeconds;
    static int scoreHigh;
    static int scoreLow;
    static int levelMajor;
    static int levelMinor;
    static int aiX;
    static int aiZ;
    static int scriptClock;
    static int introSpeed;
    static int enemyBase;
    static int[] enemyWidths;
    static int[] enemyLimits;
    static int[] enemySpeeds;
    static int[] enemyTimers;
    static int hudSlot;
    static int carIndex;
    static int leftWheelIndex;
    static int rightWheelIndex;
    static int focusIndex;
    static int signalReturn;
    static int dragState;
    static short[] carShapeA;
    static short[] carShapeB;
    public static int[] scriptData;
    static int scriptPos;
    static int fadeLevel;
    static int introNode;
    static int nodeStart;
    static int nodeEnd;
    static int messageNode;
    static int messageId;
    static boolean introDone;
    static int lastThrottle;
    static int lastSpeed;
    static int[][] pendingTable;
    boolean finished;
    private static boolean soundLoaded;
    static int[] activeLayer;
    static int[] bufferB;
    public static boolean colorsLoaded;
    static int tickCount;
    static int carX;
    static int carY;
    static int carZ;
    static int colTarget;
    static int pitchTarget;
    static int driveMode;
    static int speed;
    static int throttle;
    static int stateTime;
    static int gear;
    static int shakeSpeed;
    static boolean inputSeen;
    static int introStep;
    static int deltaX;
    static int deltaY;
    static int deltaZ;
    static int trackHeading;
    int[] layoutNodes;
    public static byte[] paletteData;
    public static byte[][] byteBlobs;
    public Image backBuffer;
    static int[] hintData;
    public static int blendStep;

    public final void update(long time, int n, long now, long last) {
        final int[] array = bufferB;
        final int state = n & 0xFFF;
        ++tickCount;
        inputSeen = false;
        switch (state) {
            case 0:
            case 1: {
                // In driveMode 2, once stateTime passes 1000, the message advances twice per
                // update and is not hidden. Otherwise a finished message is hidden and, after game
                // over, ends the run.
                if (driveMode == 2 && stateTime > 1000) {
                    if ((last & 0x800L) != 0x0L) {
                        this.handleAction(1073745152);
                    }
                    if (array[messageNode + 1] > 2) {
                        this.updateMessage(array, messageId);
                        this.updateMessage(array, messageId);
                    }
                }
                else {
                    if (soundLoaded) {
                        this.hideMessage(array, messageId);
                        soundLoaded = false;
                    }
                    if (this.updateMessage(array, messageId)) {
                        this.hideMessage(array, messageId);
                        if (gameOver) {
                            this.finishRun();
                            this.selectFrame(180);
                            return;
                        }
                    }
                }
                this.updatePhysics(time, now, last);
                // menuSelection wraps within 500..538. The 0x400 key steps back before showing,
                // while the 0x1 key shows the current entry and then steps forward.
                if (inDialog && (last & 0x400L) != 0x0L) {
                    --menuSelection;
                    if (menuSelection < 500) {
                        menuSelection = 538;
                    }
                    this.hideMessage(array, messageId);
                    this.showTimedMessage(array, menuSelection);
                }
                if (inDialog && (last & 0x1L) != 0x0L) {
                    this.hideMessage(array, messageId);
                    this.showTimedMessage(array, menuSelection);
                    ++menuSelection;
                    if (menuSelection > 538) {
                        menuSelection = 500;
                    }
                }
                // Every branch except 0x2 clears all of inputFlags, so only the first set bit in
                // this order acts in an update. The 0x2 branch returns with the flags still set.
                if (this.inputFlags != 0) {
                    if ((this.inputFlags & 0x80) != 0x0) {
                        this.inputFlags = 0;
                        inDialog = true;
                        menuSelection = 500;
                    }
                    if ((this.inputFlags & 0x40) != 0x0) {
                        this.inputFlags = 0;
                        this.hideMessage(array, messageId);
                        this.showMessage(array, "Used: "
                                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                                + "Free: " + Runtime.getRuntime().freeMemory());
                    }
                    if ((this.inputFlags & 0x2) != 0x0) {
                        ++pauseCount;
                        setFlagAll(false);
                        int level;
                        // config[2] rises by one per advance but skips 12 and 13: 11 becomes 14,
                        // and 14 stays 14.
                        if ((level = config[2] + 1) >= 12) {
                            level = 14;
                        }
                        config[2] = level;
                        this.packStats();
                        this.selectFrame(292);
                        return;
                    }
                    if ((this.inputFlags & 0x8) != 0x0) {
                        this.inputFlags = 0;
                        gear = 1;
                    }
                    if ((this.inputFlags & 0x10) != 0x0) {
                        this.inputFlags = 0;
                        gear = 2;
                    }
                    if ((this.inputFlags & 0x20) != 0x0) {
                        this.inputFlags = 0;
                        gear = 3;
                    }
                    if ((this.inputFlags & 0x4) != 0x0) {
                        this.inputFlags = 0;
                        setFlagAll(false);
                        this.packStats();
                        this.suspendRun();
                        this.setState(12291);
                        return;
                    }
                }
                playerCol = colTarget;
                pitchAngle = pitchTarget;
                this.computeViewAngles();
                // The camera reference point sits 448 above the car, the same offset state 3 adds
                // to the sampled track height.
                this.transformPoint(carX, carY + 448, carZ, 512);
                array[activeSlot + 4] = 1;
                // This value is kept so the checkpoint tests below can see that the stepping loop
                // carried the index past a checkpoint.
                lastTrackIndex = trackIndex;
                // step along the track until the camera lies within the current segment
                while (true) {
                    this.projectSprite(cameraX, cameraZ, trackIndex);
                    // Outside ±1024 the camera has left this record, and one update may step
                    // through several records.
                    if (resultDepth < -1024) {
                        // Moving forward rebuilds the road at the old tail before the tail
                        // advances. Moving back steps both indices first and rebuilds at the new
                        // head. Both wrap by the full array length, which keeps them on 9-short
                        // record boundaries only if that length is a multiple of 9.
                        trackIndex += 9;
                        this.buildRoadQuads(tailTrackIndex, 0);
                        tailTrackIndex += 9;
                        if (trackIndex >= trackData.length) {
                            trackIndex -= trackData.length;
                        }
                        if (tailTrackIndex >= trackData.length) {
                            tailTrackIndex -= trackData.length;
                        }
                    }
                    else if (resultDepth > 1024) {
                        trackIndex -= 9;
                        tailTrackIndex -= 9;
                        if (trackIndex < 0) {
                            trackIndex += trackData.length;
                        }
                        if (tailTrackIndex < 0) {
                            tailTrackIndex += trackData.length;
                        }
                        this.buildRoadQuads(trackIndex, 1);
                    }
                    else {
                        break;
                    }
                }
                boolean b = false;
                // The checkpoints are the record starts 234, 3294 and 6588. Comparing with
                // lastTrackIndex makes each one fire only on the update where the index moves
                // forward past it.
                if (trackIndex >= 234 && lastTrackIndex < 234) {
                    b = true;
                }
                if ((trackIndex >= 3294 && lastTrackIndex < 3294) || (trackIndex >= 6588 && lastTrackIndex < 6588)) {
                    b = true;
                }
                if (b) {
                    this.checkTimeout(-1, 60, 10);
                    int remaining;
                    // The countdown gains 72 minus twice config[2], capped at 99. For example, 15
                    // left with config[2] = 3 gives 15 + 72 - 6 = 81, stored as 8 and 1.
                    if ((remaining = levelMajor * 10 + levelMinor + 72 - 2 * config[2]) > 99) {
                        remaining = 99;
                    }
                    levelMinor = remaining % 10;
                    levelMajor = remaining / 10;
                    this.showTimedMessage(array, 531 + ResourceLoader.nextRandom(4));
                    effectTimer = 50;
                }
                break;
            }
            case 2: {
                inputSeen = true;
                // While pendingTable is set, this state only marks inputSeen, which holds the
                // countdown.
                if (pendingTable != null) {
                    break;
                }
                final int n5 = hudSlot;
                array[n5 + 9] = errorCount >> 0 & 0x1;
                array[n5 + 14 + 4] = errorCount >> 0 & 0x1;
                array[hintData[6] + 4] = 0;
                array[hintData[4] + 4] = 0;
                // The low 16 bits of levelData[675] scale throttle as a fraction of 65536.
                array[carIndex + 7] = throttle * (levelData[675] & 0xFFFF) >> 16;
                if ((last & 0x100020L) != 0x0L) {
                    throttle -= 1024;
                    if (throttle < 0) {
                        throttle = 0;
                    }
                }
                array[leftWheelIndex + 9] = carShapeA[focusIndex];
                array[rightWheelIndex + 9] = carShapeA[focusIndex + 1];
                if (tickCount % 5 == 0) {
                    // Every 5 updates the wheel frame pair advances by two entries. Low throttle
                    // jumps ahead to carShapeB[0], and zero throttle jumps from within that range
                    // to carShapeB[1].
                    if (throttle < dragState >> 1 && focusIndex < carShapeB[0]) {
                        focusIndex = carShapeB[0];
                    }
                    if (throttle <= 0 && focusIndex < carShapeB[1] && focusIndex >= carShapeB[0]) {
                        focusIndex = carShapeB[1];
                    }
                    focusIndex += 2;
                    // In carShapeA, -1 loops back to signalReturn. -2 marks a loop start: the
                    // index steps past it and is remembered.
                    if (carShapeA[focusIndex] == -1) {
                        focusIndex = signalReturn;
                    }
                    if (carShapeA[focusIndex] == -2) {
                        focusIndex += 2;
                        signalReturn = focusIndex;
                    }
                }
                // The state ends when throttle is spent and the frames are past carShapeB[2], or
                // on a 0x40004 bit in now.
                if ((throttle == 0 && focusIndex > carShapeB[2]) || (now & 0x40004L) != 0x0L) {
                    this.freeNodes(array, hudSlot, false);
                    this.setStateBits(1);
                    activeLayer = array;
                    fadeLevel = 256;
                    array[hintData[6] + 4] = 1;
                    array[hintData[4] + 4] = 1;
                }
                this.stepAiCar();
                break;
            }
            case 3: {
                if (!introDone) {
                    if (config[12] <= 3) {
                        this.sendOnce(199);
                    }
                    else {
                        this.sendOnce(200);
                    }
                    introDone = true;
                }
                activeSlot = -1;
                // The camera pans toward x 0 by 8 per update, following the track height plus 448.
                if (cameraX < 0) {
                    cameraX += 8;
                    cameraY = this.sampleHeight(cameraX, cameraZ, trackIndex) + 448;
                    this.computeViewAngles();
                    blendStep = 0;
                    break;
                }
                this.selectFrame(304);
                return;
            }
            case 4:
                this.setState(12288);
                return;
            case 5:
                this.setFogLevel(6316128);
                shakeSpeed = 131072;
                switch (introStep) {
                    case 0: {
                        final int n4 = hintData[0];
                        // Step 0 slides node hintData[0] right by 8 while shrinking its word 8 by
                        // 9 per update. At 0 it loads layout 206 and moves to step 1.
                        int n6 = array[n4 + 8];
                        n6 -= 9;
                        array[n4 + 2] += 8;
                        if (n6 <= 0) {
                            ++introStep;
                            n6 = 0;
                            hintData = this.loadLayout(array, 206);
                            this.layoutNodes = hintData;
                            this.resetScene();
                            this.fillRegion(222, 2, -1, 1073744384);
                            this.fillRegion(221, 1, -1, 1073744385);
                            this.drawHud(array);
                        }
                        array[n4 + 8] = n6;
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        this.freeNodes(array, introNode, false);
                        this.resetScene();
                        this.fillRegion(43, 2, 0, 1073744128);
                        this.fillRegion(43, 1, 0, 1073744128);
                        ++introStep;
                        this.sendOnce(-1);
                        stageTimer = 0;
                        hintData = this.loadLayout(array, 207);
                        array[introNode + 14 + 4] = 1;
                        break;
                    }
                    case 3: {
                        if (stageTimer >= 3000) {
                            array[introNode + 14 + 4] = 0;
                        }
                        stageTimer = (int)(stageTimer + time);
                        if (cameraX < 0) {
                            cameraX += 4;
                            break;
                        }
                        // Reaching cameraX 0 goes straight to step 5, passing over step 4.
                        introStep = 5;
                        introSpeed = 102400;
                        this.sendOnce(203);
                        array[introNode + 14 + 4] = 0;
                        stageTimer = 0;
                        break;
                    }
                    case 4: {
                        introSpeed = 102400;
                        if (scriptPos <= 0) {
                            cameraX = 0;
                        }
                        ++introStep;
                        array[introNode + 4] = 1;
                        // Starting stageTimer at 1950 makes the 1950 cue in the default step fire
                        // on its first update if introDone is still false.
                        stageTimer = 1950;
                        array[introNode + 14 + 4] = 0;
                        break;
                    }
                    default: {
                        stageTimer = (int)(stageTimer + time);
                        this.stepAiCar();
                        array[introNode + 14 + 14 + 4] = errorCount >> 3 & 0x1;
                        if (scriptPos < scriptData.length) {
                            // Script records are 11 ints: nine values read below and two skipped.
                            // The key time is taken from offset 5, the same slot that becomes
                            // trackIndex. Between keys the camera drifts by the stored deltas each
                            // update.
                            final int keyTime = scriptData[scriptPos + 5];
                            if (scriptClock >= keyTime) {
                                // next camera key: position, angles, track index and per-tick motion
                                cameraX = scriptData[scriptPos++];
                                cameraY = scriptData[scriptPos++];
                                cameraZ = scriptData[scriptPos++];
                                pitchAngle = scriptData[scriptPos++];
                                playerCol = scriptData[scriptPos++];
                                trackIndex = scriptData[scriptPos++];
                                deltaX = scriptData[scriptPos++];
                                deltaY = scriptData[scriptPos++];
                                deltaZ = scriptData[scriptPos++];
                                ++scriptPos;
                                ++scriptPos;
                                this.prepareScene();
                                this.computeViewAngles();
                            }
                            else {
                                cameraX += deltaX;
                                cameraY += deltaY;
                                cameraZ += deltaZ;
                            }
                        }
                        if (stageTimer >= 1950 && !introDone) {
                            this.sendOnce(196);
                            introDone = true;
                        }
                        if (stageTimer >= 20000) {
                            array[introNode + 4] = 1;
                        }
                        if (stageTimer >= 28000) {
                            this.finishRun();
                            this.loadRecord(0);
                            this.selectFrame(180);
                            return;
                        }
                        break;
                    }
                }
                break;
            case 6: {
                if (!introDone) {
                    this.stopSounds();
                    this.sendOnce(197);
                    introDone = true;
                }
                activeSlot = -1;
                if (array[introNode + 2] + array[introNode + 8] > -5 && (now & 0xC000L) == 0x0L) {
                    // effectTimer keeps 4 fraction bits, and the node's word 2 is set to 220 minus
                    // its whole part. The state ends once word 2 plus word 8 is -5 or below, or a
                    // 0xC000 bit appears in now.
                    effectTimer += (array[introNode + 8] << 4) / 1125;
                    array[introNode + 2] = 220 - (effectTimer >> 4);
                    this.stepAiCar();
                    cameraState[8] = 0;
                    // These are the same 11-int records as in state 5, but here the camera does
                    // not drift between keys.
                    if (scriptPos < scriptData.length) {
                        final int keyTime = scriptData[scriptPos + 5];
                        if (scriptClock >= keyTime) {
                            cameraX = scriptData[scriptPos++];
                            cameraY = scriptData[scriptPos++];
                            cameraZ = scriptData[scriptPos++];
                            pitchAngle = scriptData[scriptPos++];
                            playerCol = scriptData[scriptPos++];
                            trackIndex = scriptData[scriptPos++];
                            deltaX = scriptData[scriptPos++];
                            deltaY = scriptData[scriptPos++];
                            deltaZ = scriptData[scriptPos++];
                            ++scriptPos;
                            ++scriptPos;
                            this.prepareScene();
                            this.computeViewAngles();
                        }
                    }
                    break;
                }
                this.finished = true;
                this.handleAction(1073742592);
                return;
            }
            default:
                break;
        }
        if (byteBlobs != null) {
            if (!colorsLoaded) {
                // blendStep is raised before the test, so steps 1 to 256 are blended and the blobs
                // are dropped on the 257th. While colorsLoaded is true, decodeChunk runs instead.
                ++blendStep;
                if (blendStep > 256) {
                    byteBlobs = null;
                    blendStep = 0;
                }
                else {
                    this.blendPalette(byteBlobs[0], byteBlobs[1], paletteData, blendStep);
                    this.applyPalette();
                    colorsLoaded = true;
                }
            }
            else {
                this.decodeChunk();
            }
        }
        this.projectPoint(carX, carY, carZ);
        if (activeSlot >= 0) {
            switch (driveMode) {
                case 1: {
                    // shakeAccum >> 17 is the bump phase. Odd phases lift markerY by one, and
                    // phase 3 restarts the cycle. shakeSpeed fades by 512 per update until it
                    // falls below 32768, so from 131072 the phase changes every update at first.
                    shakeAccum += shakeSpeed;
                    bumpPhase = -1;
                    int phase;
                    if (((phase = shakeAccum >> 17) & 0x1) != 0x0) {
                        --markerY;
                    }
                    if (phase >= 3) {
                        shakeAccum = 0;
                    }
                    if (shakeSpeed >= 32768) {
                        shakeSpeed -= 512;
                    }
                    break;
                }
                default: {
                    shakeAccum = 0;
                    if (bumpPhase > 1 && bumpPhase < 4) {
                        --markerY;
                    }
                    break;
                }
            }
            this.layoutNode(array, activeSlot, markerX, markerY, 20);
        }
        if (nodeStart != nodeEnd) {
            // Each update counts as 40, whatever the time argument, so the clock ticks once every
            // 25 updates. scoreLow wraps after 9 and scoreHigh after 5, then tensSeconds carries
            // into minutesCount.
            elapsedMs += 40;
            if (elapsedMs >= 1000) {
                elapsedMs = 0;
                if (scoreLow >= 9) {
                    scoreLow = 0;
                    if (scoreHigh >= 5) {
                        scoreHigh = 0;
                        if (tensSeconds >= 9) {
                            ++minutesCount;
                            tensSeconds = 0;
                        }
                        else {
                            ++tensSeconds;
                        }
                        // Precedence makes the limit (config[2] + 1) << 1. It is compared with
                        // tensSeconds and minutesCount read as one two-digit number, so with
                        // config[2] = 2 the run ends once that pair reaches 6. The test runs only
                        // when scoreHigh carries, and it advances config[2] the same way the 0x2
                        // input does.
                        if (tensSeconds + minutesCount * 10 >= config[2] + 1 << 1) {
                            if ((state & 0xFFF) == 0x2) {
                                throttle -= 16384;
                                if (throttle < 0) {
                                    throttle = 0;
                                }
                            }
                            setFlagAll(false);
                            int level;
                            if ((level = config[2] + 1) >= 12) {
                                level = 14;
                            }
                            config[2] = level;
                            this.packStats();
                            this.selectFrame(292);
                            return;
                        }
                    }
                    else {
                        ++scoreHigh;
                    }
                }
                else {
                    ++scoreLow;
                }
                // inputSeen is cleared at the top of every update and set only by state 2. The
                // countdown therefore stands still in that state, while a dialog is open and after
                // game over.
                if (!inputSeen && !gameOver && !inDialog) {
                    // levelMajor and levelMinor are the two decimal digits of one countdown. It
                    // borrows from levelMajor, cues a message when it drops from 20 to 19, and at
                    // 00 ends the run and stays at 00.
                    if (levelMinor <= 0) {
                        levelMinor = 9;
                        if (levelMajor > 0) {
                            --levelMajor;
                            if (levelMajor == 1) {
                                this.showTimedMessage(array, 527 + ResourceLoader.nextRandom(4));
                                effectTimer = 500;
                            }
                        }
                        else {
                            this.hideMessage(array, messageId);
                            this.showTimedMessage(array, 535 + ResourceLoader.nextRandom(4));
                            gameOver = true;
                            this.triggerGameOver();
                            levelMinor = 0;
                            levelMajor = 0;
                            this.checkTimeout(200, 1, 80);
                        }
                    }
                    else {
                        --levelMinor;
                    }
                }
            }
            int n7 = hintData[7];
            array[n7 + 9] = minutesCount;
            n7 += 14;
            array[n7 + 9] = tensSeconds;
            n7 += 28;
            array[n7 + 9] = scoreHigh;
            n7 += 14;
            array[n7 + 9] = scoreLow;
            int n8 = hintData[9];
            array[n8 + 9] = levelMinor;
            n8 += 14;
            array[n8 + 9] = levelMajor;
            if (!inputSeen && effectTimer > 0) {
                array[n8 + 4] = errorCount >> 2 & 0x1;
                n8 -= 14;
                array[n8 + 4] = errorCount >> 2 & 0x1;
                --effectTimer;
            }
            else {
                array[n8 + 4] = 1;
                n8 -= 14;
                array[n8 + 4] = 1;
            }
            final int n9 = hintData[1];
            // Position maps to the mini-map at 21/256 per 512 units, so carZ 65536 gives 17 - 10 =
            // 7.
            array[n9 + 1] = 17 - ((carZ >> 9) * 21 >> 8);
            array[n9 + 2] = 26 - ((carX >> 9) * 21 >> 8);
            final int n10 = hintData[2];
            array[n10 + 1] = 17 - ((aiZ >> 9) * 21 >> 8);
            array[n10 + 2] = 26 - ((aiX >> 9) * 21 >> 8);
            if (gear <= 1) {
                array[n10 + 4] = 0;
            }
            int n11 = hintData[10];
            array[n11 + 9] = gear / 10;
            n11 += 14;
            array[n11 + 9] = gear % 10;
            n11 += 14;
            int n12;
            if ((n12 = 10 + gear) > 14) {
                n12 = 14;
            }
            array[n11 + 9] = n12;
        }
        if (state != 6) {
            int weather;
            if (((weather = config[3]) & 0x20000000) != 0x0) {
                // lightningTimer -1 means idle. A strike sets a white fog; updates 1 to 11 show
                // glare frames 0 to 2 (timer >> 2), update 12 restores the palette, and after 40
                // it goes idle again.
                if (lightningTimer < 0) {
                    if (ResourceLoader.nextRandom(100) > 90) {
                        lightningTimer = 0;
                        array[glareNode + 1] = ResourceLoader.nextRandom(176);
                        array[glareNode + 2] = array[bestLap + 2] - 10 - (ResourceLoader.nextRandom(4) << 2);
                        array[glareNode + 9] = 0;
                        array[glareNode + 4] = 1;
                        array[haloNode + 4] = 1;
                        this.setFogLevel(16777215);
                    }
                }
                else {
                    if (lightningTimer == 0) {
                        array[haloNode + 4] = 0;
                    }
                    ++lightningTimer;
                    if (lightningTimer < 12) {
                        array[glareNode + 9] = lightningTimer >> 2;
                    }
                    else {
                        this.applyPalette();
                        array[glareNode + 4] = 0;
                        if (lightningTimer > 40) {
                            lightningTimer = -1;
                        }
                    }
                }
            }
            else if ((weather & Integer.MIN_VALUE) != 0x0) {
                weather = 176 - (array[bestLap + 7] * (playerCol >> 9) >> 8);
                array[flareNode + 1] = weather;
                array[flareNode + 2] = array[bestLap + 2];
                array[flareNode + 4] = 1;
                // The glare and halo sit on the line from 88 through the flare, at two and three
                // times its offset. A flare at 120 puts them at 152 and 184.
                final int spacing = weather - 88;
                array[glareNode + 1] = weather + spacing;
                array[glareNode + 2] = array[bestLap + 2];
                array[glareNode + 4] = 1;
                array[haloNode + 1] = weather + (spacing << 1);
                array[haloNode + 2] = array[bestLap + 2];
                array[haloNode + 4] = 1;
            }
            if ((weather & 0x40000000) != 0x0 && enemyBase > 0) {
                int node = enemyBase;
                // There are 30 nodes, 10 ints apart from enemyBase. Each moves word 2 by its
                // speed. Once past its limit with its timer run out, it restarts at -16 with one
                // of three random sizes.
                for (int i = 0; i < 30; ++i) {
                    final int n13 = array[node + 2] + enemySpeeds[i];
                    --enemyTimers[i];
                    if (n13 > enemyLimits[i] && enemyTimers[i] <= 0) {
                        final int kind = ResourceLoader.nextRandom(3);
                        enemyTimers[i] = ResourceLoader.nextRandom(27);
                        enemySpeeds[i] = 12 + (3 - kind);
                        enemyLimits[i] = kind << 3;
                        array[node + 9] = enemyWidths[kind];
                        array[node + 8] = 12 + (3 - kind << 1);
                        array[node + 2] = -16;
                    }
                    else {
                        array[node + 2] = n13;
                    }
                    node += 10;
                }
            }
            // Each cue fires only on the update where a threshold is crossed upward (32768 and
            // 52428 of 65536). The else-if chains allow at most one throttle cue and one speed cue
            // per update.
            if (lastThrottle < 32768 && throttle >= 32768) {
                this.showTimedMessage(array, 515 + ResourceLoader.nextRandom(4));
            }
            else if (lastThrottle < 52428 && throttle >= 52428) {
                this.showTimedMessage(array, 519 + ResourceLoader.nextRandom(4));
            }
            if (lastSpeed < 51 && speed >= 51) {
                this.showTimedMessage(array, 503 + ResourceLoader.nextRandom(4));
            }
            else if (lastSpeed < 256 && speed >= 256) {
                this.showTimedMessage(array, 507 + ResourceLoader.nextRandom(4));
            }
            else if (lastSpeed < 409 && speed >= 409) {
                this.showTimedMessage(array, 511 + ResourceLoader.nextRandom(4));
            }
            if (state == 1 || state == 2 || state == 0) {
                final int n15 = hintData[3];
                int level;
                // Below half throttle, red rises to 255 with green full. Above half, green falls:
                // throttle 49152 gives level 192 and 0xFF7F00.
                if ((level = throttle >> 8) < 128) {
                    array[n15 + 9] = throttle >> 7 << 16 | 0xFF00;
                }
                else {
                    array[n15 + 9] = 0xFF0000 | 255 - (level - 128 << 1) << 8;
                }
            }
            lastThrottle = throttle;
            lastSpeed = speed;
        }
        this.updateSprites();
    }

    public static final void setFlagAll(final boolean b) {
        // The do-while visits nodeStart before testing, so an empty list has to be rejected here.
        if (nodeStart == nodeEnd) {
            return;
        }
        if (bufferB == null) {
            return;
        }
        int n = nodeStart;
        int n2;
        do {
            // Bits 16 and up of each node's first word give its length in ints, which is the step
            // to the next node. Every node between nodeStart and nodeEnd must store a positive
            // length there for the walk to advance.
            n2 = bufferB[n];
            if (b) {
                bufferB[n + 4] |= 0x1;
            }
            else {
                // Only bit 0 of word 4 changes; the other bits of that word are kept.
                bufferB[n + 4] &= ~1;
            }
        } while ((n += n2 >> 16) < nodeEnd);
    }

    final int sampleHeight(final int n, final int n2, final int n3) {
        int n4 = n3 + 9;
        if (n4 >= trackData.length) {
            n4 = 0;
        }
        this.projectSprite(n, n2, n4);
        // Record slot 1 holds a height and slot 3 an unsigned heading. Both are blended toward the
        // next record, which wraps to 0 past the end, using resultDepth from projecting against
        // that next record.
        final int n5 = trackData[n4 + 1] - trackData[n3 + 1] << 5;
        // This is the weight out of 256. resultDepth 512 gives 128, so heights 10 and 20 blend to
        // 320 + 320 * 128 / 256 = 480 in the << 5 scale.
        final int n6 = 1024 - resultDepth >> 2;
        final int n7 = (trackData[n3 + 1] << 5) + (n5 * n6 >> 8);
        // Headings are scaled by 8 onto a full turn of 262144, which is why the result is masked
        // with 0x3FFFF.
        final int n8 = (trackData[n3 + 3] & 0xFFFF) << 3;
        final int n9 = (trackData[n4 + 3] & 0xFFFF) << 3;
        int n10;
        // wrap the heading difference into a half turn either way
        if ((n10 = n9 - n8) < 0) {
            if (n10 <= -131072) {
                // Going from 250000 to 10000, the raw difference -240000 becomes +22144, the short
                // way round.
                n10 = -(-262144 - n10);
            }
        }
        else if (n10 >= 131072) {
            n10 = -(262144 - n10);
        }
        trackHeading = n8 + (n10 * n6 >> 8) & 0x3FFFF;
        return n7;
    }

    final void applyPalette() {
        // Java bytes are signed, so each channel is masked with 0xFF before packing into 0xRRGGBB.
        // Colours are read as RGB triples at byte offsets 0, 66, 99 and 102.
        bufferB[backdropNode + 9] = (paletteData[99] & 0xFF) << 16 | (paletteData[100] & 0xFF) << 8 | paletteData[101] & 0xFF;
        backgroundColor = (paletteData[0] & 0xFF) << 16 | (paletteData[1] & 0xFF) << 8 | paletteData[2] & 0xFF;
        horizonColor = (paletteData[102] & 0xFF) << 16 | (paletteData[103] & 0xFF) << 8 | paletteData[104] & 0xFF;
        this.setFogLevel((paletteData[66] & 0xFF) << 16 | (paletteData[67] & 0xFF) << 8 | paletteData[68] & 0xFF);
    }
}
