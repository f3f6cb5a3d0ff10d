import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Race screen and menus. Node buffers are int arrays whose [0] holds the end of the used area,
 * with entries recording their length in the upper 16 bits of their first int. Most state is
 * static and outlives a single instance.
 */
public final class GameView extends GameCanvas //
        implements PlayerListener, Runnable, CommandListener {
    int runState;
    public ResourceLoader host;
    private Graphics graphics;
    public int scrollX;
    public int scrollY;
    int cameraX2;
    protected long elapsedTime;
    boolean paused2;
    boolean paused3;
    long startTime;
    public int inputFlags;
    int cursorX;
    boolean lastProcessed;
    InputStream[] streams;
    int[] intBuffers;
    short[] resourceIds;
    boolean[] flagMask;
    int channel;
    int ticks;
    int gear;
    int lives;
    int speed;
    int bufferedBytes;
    public int[] currentFrame;
    public int currentId;
    public int offsetX;
    public int depth;
    private static Font[] fonts;
    public static int[] imageSizes;
    public static Image[][] spriteImages;
    static int errorCount;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int bestLap;
    public static int carIndex2;
    public static int focusX;
    public static int focusY;
    public static int offsetY;
    static int bonusTimer;
    static int bonusCount;
    public static int cameraBase;
    public static int mapPosB;
    public static int endIndex;
    public static int[] trackParams;
    public static short[] trackData;
    public static int[] lapTimes;
    public static int[] levelData;
    public static int fixedMode;
    public static int pitchSin;
    public static int highScore;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int pitchAngle;
    public static int playerCol;
    public static int groundY;
    static int leftSprite;
    static int rightSprite;
    public static int projectedX;
    public static int projectedY;
    static boolean gameOver;
    static int lastCommand;
    static int[] lapLimits;
    static int[] checkpointTimes;
    static int[] config;
    public static int[] seeds;
    public static int[] offsets;
    static int[] modeTable;
    static int cursorRow;
    static int cursorCol;
    static int activeSlot;
    static int trackMarkA;
    static int trackMarkB;
    static int trackMarkC;
    static int comboCount;
    static int lastComboSlot;
    static int comboValue;
    static int bonusTimer2;
    static int raceStage;
    static int actionCount;
    public static int bufferWidth;
    public static int bufferHeight;
    static int tickCount;
    static int minutesCount;
    static int tensSeconds;
    static int scoreHigh;
    static int scoreLow;
    static int levelMajor;
    static int levelMinor;
    static int barStart;
    static int barValue;
    static int barEnd;
    static int aiLap;
    static int aiLapFlag;
    static int enemyBase;
    static int[] enemyLimits;
    static int[] enemySpeeds;
    static int[] enemyTimers;
    static boolean hasLoaded;
    static short[] carShapeA;
    static short[] carShapeB;
    public static int[] fontWidths;
    public static int[] levelOffsets;
    public static int[] levelRanges;
    public static int[] levelSizes;
    public static int[] rpmTable;
    public static int[] stageSizes;
    public static int[] gearTable;
    public static int[] iconSizes;
    public static int[] scriptData;
    static int raceTicks;
    static int returnState;
    static boolean active;
    static int[] dragTable;
    static int[] brakeTable;
    static int[] gripTable;
    static int[] downforceTable;
    static int keyLatch;
    static int keyHold;
    static int[] gearTable2;
    static int menuDelay;
    static int raceNode;
    static int hintStart;
    static int hintEnd;
    static int messageNode;
    static int messageStart;
    boolean raceReady;
    int startDelay;
    int startPosition;
    int startStep;
    static int barSpeed;
    int loadSignal;
    int loadingBarNode;
    int loadingIconNode;
    static int[][] eventQueue;
    boolean finished;
    ResourceLoader menuLoader;
    static int[] activeLayer;
    static int scoreSlot;
    static int lastSlot;
    static int panelNode;
    static int menuDepth;
    static int[] activeBuffer;
    static int[] bufferA;
    static int[] bufferB;
    static int[] bufferC;
    public static boolean colorsLoaded;
    boolean activeFlag;
    static int stepSize;
    static int stepCount;
    static int carX;
    static int carY;
    static int carZ;
    static int carHeading;
    static int carTurn;
    static int carSpeed;
    static int carAccel;
    static int trackPos;
    static int lastSegment;
    static int segmentCount;
    static int segmentTick;
    static int carLevel;
    static int carEnergy;
    static int effectTimer;
    static int effectX;
    static int effectY;
    static int effectZ;
    static int effectPhase;
    static int targetSlot;
    static int messageTimer;
    static int menuStep;
    static int startPitch;
    int[] hudBuffer;
    int[] colIndices;
    static int carSprite;
    public static byte[] byteBlobA;
    public static byte[] paletteData;
    public static byte[][] byteBlobs;
    public static int[] decodeBuffer;
    public Image backBuffer;
    static int[] hintData;
    public static int colorStep;
    public static int colorPhase;

    /**
     * bufferA is built once with its first free offset at 1, since index 0 holds the end mark.
     * lastSlot marks where layout 210 begins and scoreSlot where it ends, so restoreScreen can
     * free back to either. When paused, bufferB is reused as it stands.
     */
    public final void startLevel() {
        restartRace();
        if (!isPaused()) {
            releaseGroup(153, true);
            loadBoard();
            preloadGroup(195);
            if (bufferA == null) {
                bufferA = new int[768];
                bufferA[0] = 1;
            }
            activeBuffer = bufferA;
            lastSlot = activeBuffer[0];
            freeNodes(activeBuffer, 0, false);
            loadLayout(activeBuffer, 210);
            sendEvent(198, -1);
        } else {
            activeBuffer = bufferB;
            lastSlot = activeBuffer[0];
        }
        scoreSlot = activeBuffer[0];
    }

    public final void stopPlayback() {
        releaseGroup(195, true);
    }

    /**
     * Builds a menu screen from eventData: [0] layout id, [1] flag bits, [4] title text. It then
     * applies the per-command extras.
     */
    public final void processEvent(int command, int[] eventData) {
        int flags;
        // A screen without bit 0x10000 replaces whatever menu is open. restoreScreen drops
        // menuDepth from 1 to 0 and frees back to scoreSlot, then the increment below makes this
        // the only level.
        if (((flags = eventData[1]) & 0x10000) == 0 && menuDepth > 0) {
            menuDepth = 1;
            restoreScreen(false);
        }
        menuDepth++;
        if ((flags & 0x40000000) != 0) {
            hudBuffer = loadLayout(activeBuffer, eventData[0]);
        }
        if ((flags & 3) != 0) {
            int textIndex = eventData[4];
            // Screen 304 shifts its text by config[12]-1, capped at 3: values 1, 3 and 5 add 0, 2
            // and 3, so every value from 4 up shares one text.
            if (currentId == 304) {
                if (config[12] > 3) {
                    textIndex += 3;
                } else {
                    textIndex += config[12] - 1;
                }
            }
            addTextNode(activeBuffer, 0, 0, hudBuffer[3], getText(textIndex),
                    16777215, 1, 0, 1);
            addSpriteNode(activeBuffer, 0, 0, 0, 176, 220, 1);
        }
        if ((flags & 0x20000) != 0) {
            panelNode = addImageNode(activeBuffer, 0, 0, hudBuffer[3], 176,
                    getFontHeight(1) + 2, 2264063, 1);
            int row = 1;
            int index = 0;
            // currentFrame[2] is the item count, and items are 4 ints each from index 4: text id,
            // flags, node slot (filled here) and option key in the low nibble. Item 2 starts at
            // 12.
            for (int n = 0; n < currentFrame[2]; n++) {
                int base = 4 + n * 4;
                currentFrame[base + 2] = activeBuffer[0];
                int height = 20;
                int column = 1;
                if ((currentFrame[base + 1] & 0x10000) != 0) {
                    height = 17;
                    column = 66;
                }
                addTextNode(activeBuffer, column, row, hudBuffer[3],
                        getText(currentFrame[base + 0]), 16777215, 1, height, 1);
                if ((currentFrame[base + 1] & 0x20000) != 0) {
                    addTextNode(activeBuffer, 132, row, hudBuffer[3],
                            getText(602), 16777215, 1, 24, 1);
                    drawButton(n);
                }
                // Rows step by font height plus 2, the same height as the panel added above.
                row += getFontHeight(1);
                row += 2;
            }
        }
        if ((flags & 0x10000) == 0 && menuDepth > 0) {
            colIndices = loadLayout(activeBuffer, 208);
        }
        drawHud(activeBuffer);
        menuDelay = 401;
        activeFlag = true;
        switch (command) {
            case 148:
                finished = true;
                break;
            case 216: {
                int row = hudBuffer[6];
                for (int n = 0; n < 12; n++) {
                    // config[13] is a 12-bit mask; for each clear bit the item's node field 9 and
                    // its frame field 3 are zeroed. Node rows are 14 ints apart, the same stride
                    // drawButton uses.
                    if ((config[13] & 1 << n) == 0) {
                        activeBuffer[row + 9] = 0;
                        currentFrame[4 + 4 * n + 3] = 0;
                    }
                    row += 14;
                }
                break;
            }
            case 292:
                setNodeText(activeBuffer, hudBuffer[0],
                        new StringBuffer().append(getText(411)).append(" ")
                                .append(Integer.toString(minutesCount))
                                .append(Integer.toString(tensSeconds))
                                .append(":")
                                .append(Integer.toString(scoreHigh))
                                .append(Integer.toString(scoreLow)).toString());
                setNodeText(activeBuffer, hudBuffer[1],
                        new StringBuffer().append(getText(413)).append(carLevel)
                                .toString());
                // The product is taken first and then shifted, a 16.16 fixed-point multiply;
                // segmentCount 10 with lastCommand 0x18000 (1.5) shows 15.
                setNodeText(activeBuffer, hudBuffer[2],
                        new StringBuffer().append(segmentCount * lastCommand >> 16).append(" ")
                                .append(getText(414)).toString());
                // segmentCount*9 is trackPos before the wrap in initLevel, so dividing by the
                // track length counts completed wraps; 225 over a track of 90 shows 2. trackData
                // must not be empty here.
                setNodeText(activeBuffer, hudBuffer[3],
                        new StringBuffer().append(segmentCount * 9 / trackData.length).append(" ")
                                .append(getText(415)).toString());
                if (config[2] >= 12) {
                    // From stage 12 up the race is reset and the screen gets action 1073742336,
                    // which handleAction treats as the switch back into play.
                    restartRace();
                    fillRegion(13, 1, 0, 1073742336);
                    drawHud(activeBuffer);
                }
                break;
            case 320:
                messageStart = scoreSlot;
                messageNode = hudBuffer[3];
                sendOnce(201);
                hideMessage(activeBuffer, scoreSlot);
                showTimedMessage(activeBuffer, 427);
                messageTimer = 0;
                activeSlot = addIndexedNode(activeBuffer, 0, 0, 0, 0, 941,
                        917761, 0);
                break;
            default:
                break;
        }
        activeLayer = activeBuffer;
        freeNodes(bufferC, 0, false);
    }

    /**
     * Frees back to lastSlot or scoreSlot; menuDepth never goes below 0 here.
     */
    public final void restoreScreen(boolean useAlt) {
        if (useAlt) {
            freeNodes(activeBuffer, lastSlot, false);
        } else {
            freeNodes(activeBuffer, scoreSlot, false);
        }
        if (menuDepth < 1) {
            return;
        }
        menuDepth--;
    }

    /**
     * Rebuilds all race state for config[2]; the setVolume argument rises from 5 to 100 through
     * the steps. bufferA is dropped so startLevel builds it again.
     */
    public final void initLevel(boolean reload, boolean showHint, boolean resetPos) {
        int level = config[2];
        bufferA = null;
        setVolume(5);
        menuLoader.clearInput();
        if (level < 12) {
            // For levels under 12 the stage mode may be replaced. Both values set bit 30, which
            // adds the enemy rows below, and 0x60000004 also sets bit 29, which loadStage reads
            // for track marks.
            if (ResourceLoader.random(10) > 7) {
                if ((config[3] & 0xF) == 2) {
                    config[3] = 0x40000002;
                } else {
                    config[3] = 0x60000004;
                }
            }
        }
        carSprite = rpmTable[config[1]];
        if (resetPos) {
            ensureLoaded(carSprite, 0);
        }
        pauseRace();
        setVolume(9);
        gearTable = ResourceLoader.readIntTable(71);
        iconSizes = ResourceLoader.readIntTable(72);
        levelRanges = ResourceLoader.readIntTable(111);
        levelOffsets = ResourceLoader.readIntTable(112);
        levelSizes = ResourceLoader.readIntTable(113);
        ResourceLoader.closeResource(6);
        hasLoaded = false;
        setVolume(10);
        loadModels();
        setVolume(15);
        scriptData = ResourceLoader.readIntTable(116);
        gameOver = false;
        stepCount = 0;
        stepSize = 1;
        downforceTable = ResourceLoader.readIntTable(47);
        dragTable = ResourceLoader.readIntTable(65);
        brakeTable = ResourceLoader.readIntTable(66);
        gripTable = ResourceLoader.readIntTable(67);
        gearTable2 = ResourceLoader.readIntTable(68);
        effectTimer = 0;
        keyLatch = 0;
        keyHold = 0;
        effectX = 0;
        effectY = 0;
        effectZ = 0;
        effectPhase = 0;
        setVolume(18);
        bufferB = new int[2500];
        freeNodes(bufferB, 0, false);
        setVolume(19);
        setSpriteArray(bufferB);
        addPlayerSprite(16777215, 0);
        setVolume(25);
        if (showHint) {
            if (config[2] == 14) {
                loadObjects(61);
            } else {
                loadObjects(60);
            }
        }
        setVolume(30);
        loadStage(config[3]);
        setVolume(40);
        if ((getState2() & 0xFFF) != 5) {
            int left = levelData[cameraMinY + 6];
            int focus = levelData[focusY + 6];
            int offset = levelData[offsetY + 6];
            int unused = 0;
            int node = addIndexedNode(bufferC, -100, 108, 0, 0, left, 917761, 1);
            addIndexedNode(bufferC, -100 + bufferC[node + 7], 108, 0, 0, left, 917761,
                    1);
            loadingBarNode = addIndexedNode(bufferC, 190, 0, node, 0, focus, 917761, 1);
            loadingIconNode = addIndexedNode(bufferC, 222, 6, node, 0, offset, 917761, 1);
            // another thread clears the flag once it has handled the request
            loadSignal = 1;
            // Runs only when the low 12 state bits are not 5; it yields until loadSignal leaves 1.
            while (loadSignal == 1) {
                Thread.yield();
            }
        }
        setVolume(45);
        int doubled;
        // Two single digits for the HUD in the 292 case: config[2] of 7 doubles to 14, giving 1
        // and 4. Values from 50 up would need a third digit.
        minutesCount = (doubled = config[2] * 2) / 10;
        tensSeconds = doubled % 10;
        scoreHigh = 0;
        scoreLow = 0;
        tickCount = 0;
        int lapsRaw;
        // config[14] is split into its tens and units digits; 23 gives 2 and 3.
        levelMajor = (lapsRaw = config[14]) / 10;
        levelMinor = lapsRaw % 10;
        setCenter(88, 139);
        setVolume(47);
        if (level < 12 && resetPos) {
            carSpeed = config[5];
            carAccel = config[6];
            carTurn = 0;
            lastSegment = -1;
            segmentCount = config[4];
            segmentTick = 0;
            carLevel = config[12];
            carEnergy = config[7];
            keyHold = config[8];
            trackPos = segmentCount * 9;
            // trackPos must land in 0..trackData.length-1, and segmentCount*9 can be several
            // lengths over, so this loop subtracts until it fits; a track of 40 and segmentCount
            // 25 gives 225, then 185, 145, 105, 65, 25. An empty trackData never ends the loop.
            while (trackPos >= trackData.length) {
                trackPos -= trackData.length;
            }
            carX = config[9];
            carY = sampleHeight(carX, carZ, trackPos);
            carZ = config[10];
            carHeading = config[11];
            cameraBase = trackPos;
            playerCol = carHeading;
            pitchAngle = startPitch;
            computeViewAngles();
            transformPoint(carX, carY + 448, carZ, 512);
        } else {
            cameraBase = 0;
            cameraX = 0;
            cameraY = 0;
            cameraZ = 0;
            pitchAngle = 0;
            playerCol = 0;
            computeViewAngles();
        }
        setVolume(50);
        prepareScene();
        int slot = appendEntry(bufferB, 590144);
        bufferB[slot + 4] = 1;
        setVolume(60);
        // activeSlot stays -1 without a car node, so the check before addNode below skips the
        // projection.
        if (resetPos && (config[3] & 0x8000000) == 0) {
            activeSlot = addIndexedNode(bufferB, 0, 0, 0, 10, carSprite, 917761, 1);
        } else {
            activeSlot = -1;
        }
        setVolume(70);
        preloadGroup(127);
        setVolume(75);
        int stage;
        if ((stage = config[2]) < 12) {
            saveRecord(0);
            if (config[1] >= 4) {
                // config[12] is used 1-based here and must be at least 1; config[1] of 4 or more
                // takes levelRanges instead of levelOffsets.
                drawLayers(levelRanges[config[12] - 1],
                        levelSizes[config[12] - 1]);
            } else {
                drawLayers(levelOffsets[config[12] - 1],
                        levelSizes[config[12] - 1]);
            }
        } else if (stage == 14) {
            drawLayers(stageSizes[config[1]],
                    stageSizes[config[1]]);
        } else {
            drawLayers(stageSizes[ResourceLoader.random(8)],
                    stageSizes[ResourceLoader.random(8)]);
        }
        setVolume(85);
        barStart = trackParams[12];
        barValue = 0;
        barEnd = trackParams[13];
        startAiCar();
        setVolume(87);
        // hintStart and hintEnd bracket whatever layout 220 appends, and they are equal when
        // reload is false.
        hintStart = bufferB[0];
        if (reload) {
            hintData = loadLayout(bufferB, 220);
        }
        hintEnd = bufferB[0];
        setVolume(90);
        if ((config[3] & 0x40000000) != 0) {
            enemyTimers = new int[30];
            enemyLimits = new int[30];
            enemySpeeds = new int[30];
            for (int k = 0; k < 30; k++) {
                enemyTimers[k] = ResourceLoader.random(20);
            }
            enemyBase = bufferB[0];
            int lane = 17;
            // 30 enemy entries share 10 lanes 17 apart: 17, 34, ..., 170, then 187 exceeds 176 and
            // wraps to 17, so each lane gets three.
            for (int k = 0; k < 30; k++) {
                int entry = appendEntry(bufferB, 655619);
                bufferB[entry + 7] = 0;
                bufferB[entry + 2] = 221;
                bufferB[entry + 1] = lane;
                bufferB[entry + 4] = 1;
                lane += 17;
                if (lane > 176) {
                    lane = 17;
                }
                enemyLimits[k] = 220;
            }
        } else {
            enemyBase = 0;
        }
        setVolume(95);
        setupKeys(level);
        setVolume(96);
        keyLatch = 0;
        effectTimer = 0;
        comboCount = -1;
        lastComboSlot = -1;
        comboValue = 0;
        targetSlot = -1;
        raceStage = -1;
        actionCount = 0;
        setVolume(97);
        loadPalette();
        setVolume(98);
        messageStart = bufferB[0];
        int[] sizes;
        messageNode = (sizes = loadLayout(bufferB, 213))[3];
        setVolume(100);
        updateSprites();
        active = true;
        barSpeed = 75;
        startDelay = 3;
        // One segment ahead of the start (segments are 9 apart), not wrapped to the track length.
        startPosition = trackPos + 9;
        startStep = 4;
        raceReady = true;
        showTimedMessage(bufferB, 501);
        stepCar();
        if (activeSlot > 0) {
            bufferB[activeSlot + 9] = 10 + gearTable[4];
            projectPoint(carX, carY, carZ);
            addNode(bufferB, activeSlot, projectedX, projectedY, 20);
        }
        freeNodes(bufferC, 0, false);
        menuLoader.clearInput();
    }

    /**
     * b is added before a.
     */
    public final void drawLayers(int a, int b) {
        addSprite(b, 0, 0, 0, 0);
        addSprite(a, 0, 0, 0, 0);
    }

    /**
     * The low 3 bits of stageIndex pick the seed and the high bits pick options: bit 26 sets track
     * size, bit 28 sets up the copied background and two palettes, bit 29 or 31 sets track marks.
     */
    final void loadStage(int stageIndex) {
        int[] stageData;
        bestLap = (stageData = loadLayout(levelData, seeds[stageIndex & 7]))[0];
        cameraMinX = stageData[1];
        leftSprite = levelData[cameraMinX + 6];
        cameraMinY = stageData[2];
        rightSprite = levelData[cameraMinY + 6];
        focusY = stageData[3];
        offsetY = stageData[4];
        focusX = stageData[5];
        setVolume(33);
        if ((stageIndex & 0x4000000) != 0) {
            int size = 12;
            if (config[12] > 3) {
                size = 13;
            }
            int unused = 0;
            trackData[14] = (short) size;
            trackData[15] = 0;
        }
        if ((stageIndex & 0x10000000) != 0) {
            for (int p = stageData[5]; p < levelData[0];
                 p += levelData[p] >> 16) {
                levelData[p + 4] = 0;
            }
            backBuffer = copyImage(
                    getImage(levelData[cameraMinX + 6], 0));
            setImage(levelData[cameraMinX + 6], 0, backBuffer);
            byteBlobA = //
                    readFrameData(51, 0);
            decodeBuffer = new int[byteBlobA.length - 4];
            // imageSizes packs width in the low 16 bits and height in the high 16.
            bufferWidth = imageSizes[55] & 0xFFFF;
            bufferHeight = imageSizes[55] >> 16;
            System.gc();
            // Addition binds tighter than &, so the second palette is the next of four, wrapping:
            // low bits 3 give entries 3 and 0.
            loadPalettes(offsets[stageIndex & 3], offsets[stageIndex + 1 & 3]);
            colorPhase = 0;
            colorStep = 0;
            colorsLoaded = false;
        } else {
            // This path indexes with the low 3 bits, so offsets needs at least 8 entries, while
            // the branch above uses only 4.
            loadPalettes(offsets[stageIndex & 7], offsets[stageIndex & 7]);
            paletteData = byteBlobs[0];
            byteBlobs = (byte[][]) null;
            if ((stageIndex & 0x20000000) != 0) {
                trackMarkB = stageData[6];
                trackMarkC = stageData[7];
                bonusTimer2 = -1;
            }
            if ((stageIndex & 0x80000000) != 0) {
                trackMarkA = stageData[6];
                trackMarkB = stageData[7];
                trackMarkC = stageData[8];
            }
        }
        // The difference is shifted, not just the second operand: 10 becomes 2560.
        levelData[cameraMinX + 2] = groundY - levelData[cameraMinX + 8] << 8;
        levelData[cameraMinY + 2] = levelData[cameraMinY + 8] - levelData[cameraMinY + 8] << 8;
    }

    final void setupKeys(int level) {
        if (level == 15) {
            selectFrameKey(-1);
            selectFrameKey(203);
            selectFrameKey(196);
        } else if (level == 14) {
            selectFrameKey(199);
            selectFrameKey(197);
            selectFrameKey(201);
        } else {
            selectFrameKey(203);
            selectFrameKey(203);
            selectFrameKey(204);
            selectFrameKey(202);
            selectFrameKey(-1);
        }
    }

    final void releaseResources() {
        byteBlobA = null;
        decodeBuffer = null;
        backBuffer = null;
        paletteData = null;
        byteBlobs = (byte[][]) null;
    }

    /**
     * Frees bufferB's nodes before bufferB is nulled, since freeNodes needs the array.
     */
    public final synchronized void clearSession() {
        hintData = null;
        hudBuffer = null;
        release(carSprite, true);
        returnState = -1;
        activeLayer = null;
        freeNodes(bufferB, 0, false);
        unloadObjects();
        pauseRace();
        scriptData = null;
        dragTable = null;
        brakeTable = null;
        gripTable = null;
        gearTable2 = null;
        bufferB = null;
        releaseAll2();
        scriptData = null;
        releaseResources();
        hintData = null;
        gearTable = null;
        iconSizes = null;
        levelRanges = null;
        levelOffsets = null;
        levelSizes = null;
        carShapeA = null;
        carShapeB = null;
        releaseGroup(127, true);
        active = false;
    }

    public final void drawButton(int index) {
        int base = 4 + index * 4;
        // The value text is the node added right after the item's label, so it starts 14 ints past
        // the slot saved in currentFrame[base + 2]. Field 4 is cleared while the text changes and
        // set to 1 again afterwards.
        int row = currentFrame[base + 2];
        row += 14;
        activeBuffer[row + 4] = 0;
        setNodeText(activeBuffer, row,
                getText(
                        host.getOption(currentFrame[base + 3] & 0xF) == 0
                                ? 603 : 602));
        activeBuffer[row + 4] = 1;
    }

    public final void handleAction(int action) {
        // While an event queue exists, every action is dropped, including the recursive call in
        // the 1073743872 case.
        if (eventQueue != null) {
            return;
        }
        if ((action & 0x40000000) == 0) {
            handleCommand(action);
        }
        // Clearing the low byte leaves the case value, while the low byte carries an argument such
        // as the option key. Every case value has bit 30 set (1073742080 is 0x40000100, each case
        // 0x100 further), so actions without it go only to handleCommand above and match no case.
        switch (action & -256) {
            case 1073742080:
                config[2] = offsetX;
                config[3] = modeTable[offsetX];
                handleCommand(262360);
                break;
            case 1073742336: {
                clearSession();
                int level = config[2];
                config[3] = modeTable[level];
                if (level == 14) {
                    setState(12291);
                } else {
                    setState(12288);
                }
                break;
            }
            case 1073742592:
                packStats();
                restartSession();
                selectFrame(104);
                break;
            case 1073742848:
                processOpcode();
                break;
            case 1073743104:
                resetState();
                handleCommand(262360);
                break;
            case 1073743360:
                setState(returnState);
                activeLayer = bufferB;
                break;
            case 1073743616:
                config[1] = offsetX;
                handleCommand(262348);
                break;
            case 1073743872:
                cursorRow = fontWidths[config[1]];
                cursorCol = 0;
                // Shift binds tighter than &, so this tests bit cursorRow of config[13]. An
                // unlocked bit drops back to 0, and a zero row falls through to the 1073744896
                // race case below.
                if ((config[13] & 1 << cursorRow) != 0) {
                    cursorRow = 0;
                }
                if ((config[13] & 1 << cursorCol) != 0) {
                    cursorCol = 0;
                }
                if (cursorRow == 0) {
                    cursorRow = cursorCol;
                    cursorCol = 0;
                }
                if (cursorRow > 0 && config[12] <= 3) {
                    config[13] |= 1 << cursorRow;
                    config[13] |= 1 << cursorCol;
                    restoreScreen(false);
                    freeNodes(bufferB, scoreSlot, false);
                    selectFrame(320);
                    break;
                } else {
                    handleAction(1073744896);
                    break;
                }
            case 1073744128:
                if (bufferB[raceNode + 4] > 0) {
                    restartSession();
                    loadRecord(0);
                    selectFrame(180);
                } else {
                    menuStep = 4;
                }
                break;
            case 1073744384:
                if ((action & 0xFF) != 0) {
                    host.setOption(0, 1);
                } else {
                    host.setOption(0, 0);
                }
                menuStep++;
                break;
            case 1073744640: {
                int key = action & 255;
                if (host.getOption(key) > 0) {
                    host.setOption(key, 0);
                } else {
                    host.setOption(key, 1);
                }
                // The effect plays only when the toggle has just turned the option on.
                if (host.getOption(key) > 0) {
                    switch (key) {
                        case 0:
                            sendOnce(203);
                            break;
                        case 2:
                            vibrate2(800L);
                            break;
                    }
                }
                drawButton(offsetX);
                break;
            }
            case 1073744896: {
                setState(12294);
                int delta = 0;
                raceTicks = 0;
                int sum = 0;
                trackData[14] = 0;
                trackData[15] = 0;
                prepareScene();
                raceNode = createNode(bufferB, 1, 220, 1);
                int cursor = bufferB[0];
                loadLayout(bufferB, 223);
                do {
                    // Each entry added by layout 223 gets raceNode added to field 5 and is placed
                    // after the previous one: field 2 gains the running end, field 2 plus field 8.
                    // Widths 30 then 20 with offsets 0 and 4 end at 30 and 54, and the last end
                    // goes into raceNode's field 8.
                    bufferB[cursor + 5] = bufferB[cursor + 5] + raceNode;
                    bufferB[cursor + 2] = bufferB[cursor + 2] + delta;
                    delta = bufferB[cursor + 2] + bufferB[cursor + 8];
                    bufferB[cursor + 4] = 1;
                    // The upper 16 bits of an entry's first int are its length in ints, and
                    // bufferB[0] is the end of the used area. The do-while runs its body at least
                    // once, so layout 223 must add at least one entry.
                    cursor += bufferB[cursor] >> 16;
                } while (cursor < bufferB[0]);
                bufferB[raceNode + 8] = delta;
                raceStage = 0;
                carLevel = 12;
                checkpointTimes = new int[lapLimits.length];
                for (int i = 0; i < checkpointTimes.length; i++) {
                    checkpointTimes[i] = 0;
                }
                aiLap = 0;
                aiLapFlag = 0;
                startAiCar();
                errorCount = 0;
                activeLayer = bufferB;
                freeNodes(bufferC, 0, false);
                break;
            }
            case 1073745152:
                if ((getState2() & 0xFFF) != 2) {
                    hasLoaded = true;
                }
                break;
            case 1073745408:
                selectItem(offsetX);
                // Screen 148 switches state and returns without popping history.
                if (currentId == 148) {
                    setState(4098);
                    return;
                }
                popHistory();
                break;
        }
    }

    /**
     * Runs startLevel only when the state's 0xF000 group is 0x2000. clearSession is synchronized
     * on the same monitor, which this thread already holds.
     */
    public final synchronized void restartSession() {
        clearSession();
        resumeGame();
        if ((getState2() & 0xF000) == 8192) {
            startLevel();
        }
    }
}
