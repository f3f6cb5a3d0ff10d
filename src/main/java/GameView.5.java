import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas driven by packed state ints (group, kind, code) that step through loading, menus, races
 * and a tile wipe, with frames paced at 40 ms.
 */
public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int currentState;
    public DataLoader mainLoader;
    public int canvasWidth;
    public int canvasHeight;
    int pressedKeys;
    int releasedKeys;
    private long startTime;
    protected long elapsedTime;
    boolean paused;
    long pauseTime;
    public int stateFlags;
    int frameIndex;
    boolean[] keyStates;
    int marginX;
    int marginY;
    int lineHeight;
    public int[] menuData;
    public int menuId;
    public int selection;
    public int[] menuHistory;
    public int menuDepth;
    public static Image[][] images;
    public static int[][] frameTables;
    static int tick;
    public static int offsetX;
    public static int offsetY;
    public static int offsetZ;
    static int boundMin;
    static int boundMax;
    public static int speed;
    public static int acceleration;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public int paintFlags;
    static int[] trackTable;
    static int[] trackProgress;
    static int[] segmentTable;
    static int[] curveTable;
    static int[] heightTable;
    static final int[] gameSettings;
    public static int[] laneTable;
    public static int[] speedTable;
    static int[] stageLimits;
    static int currentItem;
    static int newItem;
    static final int[] upperMasks;
    static final int[] lowerMasks;
    static int[] stageMasks;
    static int popupNode;
    static int focusNode;
    static int updateCount;
    static int pendingAction;
    static int pendingTarget;
    static int raceCounter;
    static int raceTimer;
    static int stageNumber;
    static int stageProgress;
    public static int[] colorTable;
    public static int[] textTable;
    public static int[] offsetTable;
    static int racePhase;
    static int resultIndex;
    static boolean transitionLocked;
    static int tickerTextId;
    static int raceRootNode;
    static int popupTextNode;
    static int popupAltNode;
    static boolean keyHandled;
    int[] loadingNodes;
    int loadingBarNode;
    int loadingTimer;
    int loadingPhase;
    int spinnerNode;
    int dotsNode;
    static int wipeDiagonal;
    static int wipeDirection;
    static int wipeStepTimer;
    static int wipeFrameTimer;
    /**
     * Indexed [col 0-3][row 0-4], with levels 0 to 5. Null whenever no wipe is running.
     */
    static int[][] wipeGrid;
    boolean wipeFlipX;
    boolean wipeFlipY;
    DataLoader auxLoader;
    public static final int[] nextStates;
    static int[] currentScene;
    static int popupRoot;
    static int menuRoot;
    static int cursorNode;
    static int[] menuScene;
    static int[] baseScene;
    static int[] gameScene;
    static int[] overlayScene;
    static int titleNode;
    static int titleFocusNode;
    static int readPos;
    static long nextFrameTime;
    static int skippedFrames;
    boolean selectionChanged;
    static boolean frameLate;
    static int countdown;
    static int popupStep;
    int[] menuNodes;
    public Image backBuffer;
    static int[] hudNodes;

    public final void switchState(int from, int to) {
        // high nibble: state group, 0xf000: state kind, 0xfff: state code
        int group = to & 0xf0000000;
        int kind = to & 0xf000;
        int fromKind = from & 0xf000;
        stateFlags = 0;
        // Entering a 0x3000 state from a 0x2000 state calls leaveGame before prepareLoading. Codes
        // 5, 3 and 6 skip the two queued events.
        if (kind == 12288) {
            if (fromKind == 8192) {
                leaveGame();
            }
            prepareLoading();
            if ((to & 0xfff) != 5 && (to & 0xfff) != 3 && (to & 0xfff) != 6) {
                queueEvent(43, 2, 0, 1073742848);
                queueEvent(43, 1, 0, 1073742848);
            }
        } else if (group == 0 && kind == 8192 && fromKind != 8192) {
            if ((to & 0xfff) == 148) {
                menuScene = baseScene;
                menuRoot = menuScene[0];
                findNodes(baseScene, 209);
                popupRoot = menuScene[0];
            } else {
                enterMenu();
            }
        }
        if (group == 0) {
            focusNode = -1;
            currentScene = null;
            // Restarts the 40 ms pacing clock from now, so the first frame of the new state is not
            // counted late.
            nextFrameTime = System.currentTimeMillis();
            skippedFrames = 0;
        }
        // By the layout above this is group 0x20000000, kind 0x3000, code 4.
        if (to == 536883204) {
            applyOption(-1);
        }
        // Cleared before onStateChanged, so the callback sees tick 0 and no handled key.
        tick = 0;
        keyHandled = false;
        onStateChanged(from, to);
    }

    /**
     * Runs one numbered setup step. Step -1 builds baseScene, which -5 and the race steps use.
     * Step -2 fills the tables that 259 and 262 read.
     */
    public final void loadState(int step) throws IOException {
        switch (step) {
            case -5:
                {
                    pendingAction = -1;
                    pendingTarget = -1;
                    stageNumber = 14;
                    stageProgress = 0;
                    resultIndex = -1;
                    transitionLocked = false;
                    gameScene = null;
                    skippedFrames = 0;
                    frameLate = false;
                    setNodesActive(baseScene, 0, true);
                    int[] nodes;
                    titleNode = (nodes = findNodes(baseScene, 205))[1];
                    titleFocusNode = focusNode = nodes[4];
                    elapsedTime = 0L;
                    currentScene = baseScene;
                    setProgress(10);
                    setNodesActive(overlayScene, 0, false);
                    return;
                }
            case -2:
                {
                    setProgress(1);
                    loadResource(194);
                    loadBank(41, 0);
                    textTable = DataLoader.loadTable(109);
                    offsetTable = DataLoader.loadTable(110);
                    colorTable = DataLoader.loadTable(114);
                    int[] data = DataLoader.loadTable(9);
                    // Rewinds the shared cursor. The eight reads below must follow the order in
                    // which table 9 stores them, each as a count followed by its entries.
                    readPos = 0;
                    trackTable = readTable(data);
                    segmentTable = readTable(data);
                    curveTable = readTable(data);
                    heightTable = readTable(data);
                    laneTable = readTable(data);
                    speedTable = readTable(data);
                    stageLimits = readTable(data);
                    stageMasks = readTable(data);
                    initRaceData();
                    // 176 x 220 matches the canvas size used by render, the wipe and the loading
                    // overlay.
                    createBuffers(176, 220);
                    setProgress(2);
                    break;
                }
            case -1:
                {
                    initGraphics();
                    initFonts();
                    initSound();
                    setupStatics(5);
                    baseScene = new int[420];
                    baseScene[0] = 1;
                    addRect(baseScene, 0, 0, 0, 176, 220, 16777215, 1);
                    int logo = addRect(baseScene, 56, 104, 0, 63, 11, 0, 3);
                    focusNode = addRect(baseScene, 2, 2, logo, 29, 8, 16711680, 1);
                    currentScene = baseScene;
                    setProgress(33);
                    auxLoader.configure(1, 1);
                    mainLoader.reset();
                    setProgress(66);
                    loadBank(1, 0);
                    setProgress(100);
                    return;
                }
            case 257:
                if (!isUnlocked()) {
                    initRaceData();
                }
                setupRace(true, true, true);
                currentScene = gameScene;
                setNodesActive(overlayScene, 0, false);
                return;
            case 259:
                gameSettings[2] = 14;
                gameSettings[3] = stageLimits[14];
                setupRace(false, true, false);
                cameraX = -2048;
                currentScene = gameScene;
                setNodesActive(overlayScene, 0, false);
                resetCamera();
                return;
            case 260:
                return;
            case 262:
                gameSettings[2] = 15;
                gameSettings[3] = 2;
                setupRace(false, false, false);
                cameraX = -1280;
                cameraY = 448;
                cameraZ = 0;
                racePhase = 0;
                raceRootNode = gameScene[0];
                hudNodes = findNodes(gameScene, 205);
                currentScene = gameScene;
                setNodesActive(baseScene, 0, true);
                resetCamera();
                countdown = 12;
                // Sized from trackTable, so step -2 must already have run.
                trackProgress = new int[trackTable.length];
                for (int index = 0; index < trackProgress.length; index++) {
                    trackProgress[index] = 0;
                }
                raceCounter = 0;
                raceTimer = 0;
                startRace();
                // tick and keyHandled are cleared again after startRace, so the race begins from
                // tick 0.
                tick = 0;
                keyHandled = false;
                return;
            default:
                break;
        }
    }

    // reads a length-prefixed table from data, starting at readPos
    final int[] readTable(int[] data) {
        int count;
        // The first int is the entry count. A count of 0 gives an empty table and consumes only
        // that int. readPos is left just past the table, so successive calls read tables stored
        // back to back.
        int[] table = new int[count = data[readPos++]];
        for (int index = 0; index < count; index++) {
            table[index] = data[readPos];
            readPos++;
        }
        return table;
    }

    public final void paint(Graphics graphics) {
        render(graphics, 0);
    }

    public final synchronized void render(Graphics graphics, int layer) {
        // At most two paints in a row are skipped after a late update. updateFrame resyncs its
        // clock once the count reaches 2, so the third paint always draws.
        if (frameLate && skippedFrames < 2) {
            skippedFrames++;
            return;
        }
        Graphics target = graphics;
        skippedFrames = 0;
        // While covering (direction 0) the scene is not redrawn, so tiles are painted over
        // whatever the buffer already holds. The scene returns under the shrinking tiles once
        // direction is 1.
        if (currentScene != null && (wipeGrid == null || wipeDirection == 1)) {
            drawNodes(target, currentScene);
        }
        // tile wipe transition over a 4x5 grid of 44px cells
        if (wipeGrid != null) {
            target.setClip(0, 0, 176, 220);
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 5; row++) {
                    // The flips mirror the pattern on screen without changing the grid.
                    int level = wipeGrid[wipeFlipX ? 3 - col : col][wipeFlipY ? 4 - row : row];
                    // This parses as ((col + row) & 1), a checkerboard of two shades. The product
                    // is at most 98 * 5 / 6 = 81, so only the blue byte of the RGB colour is set.
                    target.setColor(((col + row & 1) == 0 ? 98 : 68) * level / 6);
                    // Level 1 gives 44 / 5 = 8 px, centred at (44 - 8) >> 1 = 18. Level 5 fills
                    // the whole 44 px cell.
                    int width = 44 * level / 5;
                    int height = 44 * level / 5;
                    target.fillRect(col * 44 + (44 - width >> 1), row * 44 + (44 - height >> 1), width, height);
                }
            }
        }
    }

    public final void paintFrame(Graphics graphics) {
        drawScene(graphics);
        // Only the low two bits of paintFlags survive a drawn frame.
        paintFlags &= 3;
    }

    public final synchronized void updateFrame(long elapsed, int state, long time, long keys) {
        updateLogic(elapsed, state, time, keys);
        long currentTimeMillis = System.currentTimeMillis();
        // 40 ms per frame
        nextFrameTime += 40L;
        // After two skipped paints the schedule jumps to now rather than chasing lost frames. This
        // also marks the frame late, but render still draws because skippedFrames is 2.
        if (skippedFrames >= 2) {
            nextFrameTime = currentTimeMillis;
        }
        frameLate = false;
        // Late means less than 5 ms is left before the target, and then there is no sleep.
        // Otherwise the thread sleeps until 5 ms before the target: with a target of 1040 at 1020,
        // it sleeps 15 ms. Exactly 5 ms left does neither. An interrupted sleep just ends the
        // frame early.
        if (currentTimeMillis > nextFrameTime - 5L) {
            frameLate = true;
            return;
        }
        if (currentTimeMillis < nextFrameTime - 5L) {
            try {
                Thread.sleep(nextFrameTime - currentTimeMillis - 5L);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public final synchronized void updateLogic(long elapsed, int state, long time, long keys) {
        updateCount++;
        int group = state & 0xf0000000;
        int kind = state & 0xf000;
        int code = state & 0xfff;
        // The loading animation runs for every group-0x10000000 state, whatever its kind.
        if (group == 268435456) {
            animateLoading(elapsed, state, time, keys);
        }
        // For kind 0x3000, group 0 advances through nextStates[code], and a negative entry or
        // transitionLocked means goBack. Group 0x20000000 runs the race. Either way, the code only
        // goes on below while a wipe is active, and the switch below has no 0x3000 case.
        if (kind == 12288) {
            switch (group) {
                case 0:
                    if (!transitionLocked) {
                        clearKeys();
                        int next;
                        if ((next = nextStates[code]) >= 0) {
                            // Code 5 returns straight to the title scene and focus, without the
                            // loading overlay.
                            if (code != 5) {
                                showLoadingScreen();
                            } else {
                                focusNode = titleFocusNode;
                                currentScene = baseScene;
                            }
                            requestState(next);
                            return;
                        }
                        goBack();
                        return;
                    }
                    goBack();
                    return;
                case 536870912:
                    updateRace(elapsed, state, time, keys);
                    if (wipeGrid == null) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            if (wipeGrid == null) {
                return;
            }
        }
        switch (state & 0xf000) {
            case 4096:
                // Group and code are matched together. Group-0 codes 0, 2 and 4 request load steps
                // -1, -5 and -2.
                switch (code | group) {
                    case 0:
                        requestState(-1);
                        return;
                    case 2:
                        requestState(-5);
                        return;
                    case 4:
                        requestState(-2);
                        return;
                    case 536870912:
                        {
                            int slot;
                            // With no free slot, menu 148 opens instead of moving to state 4098.
                            if ((slot = findFreeSlot()) < 0) {
                                openMenu(148);
                                return;
                            }
                            selectSlot(slot);
                            getText(308);
                            gotoState(4098);
                            return;
                        }
                    case 536870914:
                        gotoState(4100);
                        return;
                    case 536870916:
                        gotoState(12293);
                        break;
                    default:
                        break;
                }
                return;
            case 8192:
                switch (state & 0xf0000000) {
                    case 0:
                        // While isUnlocked() is false, code 88 opens menu 216 instead of
                        // confirming.
                        if (code == 88 && !isUnlocked()) {
                            openMenu(216);
                            return;
                        }
                        confirmMenu(menuId, menuData);
                        goBack();
                        break;
                    case 536870912:
                        {
                            if (menuId == 104) {
                                setMenuMode(0);
                                openMenu(180);
                                return;
                            }
                            if ((menuData[1] & 3) != 0) {
                                updateMenuAnimation(elapsed, state, time, keys);
                            }
                            // Either key bit consumes 0x100000 and ends the frame, skipping the
                            // selection, popup, ticker and carousel code below.
                            if ((keys & 0x100020L) != 0L) {
                                consumeKey(1048576);
                                return;
                            }
                            if (menuId == 216) {
                                if ((stateFlags & 1) != 0) {
                                    // Sets bits 0-11, which the label code below tests one bit per
                                    // selection.
                                    gameSettings[13] = 4095;
                                }
                                // grid of 4 columns: up/down moves by a row, left/right by one
                                if ((keys & 0x40004L) != 0L) {
                                    // Wrapping is by the item count, so when the count is not a
                                    // multiple of 4 the column changes. With 10 items, moving up
                                    // from 1 gives 1 - 4 + 10 = 7.
                                    selection -= 4;
                                    if (selection < 0) {
                                        selection += menuData[2];
                                    }
                                    selectionChanged = true;
                                } else if ((keys & 0x80100L) != 0L) {
                                    selection += 4;
                                    if (selection >= menuData[2]) {
                                        selection -= menuData[2];
                                    }
                                    selectionChanged = true;
                                }
                                if ((keys & 0x10010L) != 0L) {
                                    if (selection > 0) {
                                        selection--;
                                    } else {
                                        selection = menuData[2] - 1;
                                    }
                                    selectionChanged = true;
                                } else if ((keys & 0x20040L) != 0L) {
                                    if (selection + 1 >= menuData[2]) {
                                        selection = 0;
                                    } else {
                                        selection++;
                                    }
                                    selectionChanged = true;
                                }
                                if (selectionChanged) {
                                    int cursor = menuNodes[7];
                                    // Scene nodes are 14 ints apart. The cursor copies slots 1 and
                                    // 2 of the selected item node.
                                    int item = menuNodes[6] + selection * 14;
                                    currentScene[cursor + 1] = currentScene[item + 1];
                                    currentScene[cursor + 2] = currentScene[item + 2];
                                    // Each item owns three consecutive texts from 430. An item
                                    // whose bit in gameSettings[13] is clear shows the texts after
                                    // 466 instead. The two label nodes are 14 ints apart.
                                    int textId = 430 + selection * 3;
                                    if ((gameSettings[13] & 1 << selection) == 0) {
                                        textId = 466;
                                    }
                                    int label = menuNodes[8];
                                    setNodeText(menuScene, label, getText(textId + 1));
                                    label += 14;
                                    setNodeText(menuScene, label, getText(textId + 2));
                                }
                            } else if ((keys & 0x40004L) != 0L) {
                                if (selection > 0) {
                                    selection--;
                                } else {
                                    selection = menuData[2] - 1;
                                }
                                selectionChanged = true;
                            } else if ((keys & 0x80100L) != 0L) {
                                if (selection + 1 >= menuData[2]) {
                                    selection = 0;
                                } else {
                                    selection++;
                                }
                                selectionChanged = true;
                            }
                            // The popup takes at most two steps, one per frame while popupRoot is
                            // visible. Step 0 shows currentItem's two name texts. Step 1 shows
                            // newItem's three texts if newItem is above 0, and otherwise hides the
                            // popup.
                            if (menuId == 320 && popupStep < 2 && isNodeVisible(menuScene, popupRoot)) {
                                if (popupStep == 0) {
                                    int textId = 430 + currentItem * 3;
                                    setNodeText(menuScene, popupTextNode,
                                            new StringBuffer().append(getText(textId + 1)).append(" ").append(getText(textId + 2))
                                            .toString());
                                    menuScene[popupTextNode + 1] = 226;
                                    menuScene[popupNode + 9] = currentItem + 1;
                                    // Slot 1 becomes -(slot 7) - 1, so slot 1 plus slot 7 is below
                                    // 0, the same off-screen test the ticker uses.
                                    menuScene[popupNode + 1] = -menuScene[popupNode + 7] - 1;
                                    menuScene[popupNode + 5] = popupTextNode;
                                    menuScene[popupNode + 2] = -4;
                                    menuScene[popupNode + 4] = 1;
                                } else if (popupStep == 1 && newItem > 0) {
                                    int textId = 430 + newItem * 3;
                                    setNodeText(menuScene, popupTextNode,
                                            new StringBuffer().append(getText(textId)).append(" ").append(getText(textId + 1))
                                            .append(" ").append(getText(textId + 2)).toString());
                                    menuScene[popupNode + 9] = newItem + 1;
                                    menuScene[popupNode + 1] = -menuScene[popupNode + 7] - 1;
                                    menuScene[popupNode + 5] = popupAltNode;
                                    menuScene[popupNode + 2] = -4;
                                    menuScene[popupNode + 4] = 1;
                                    menuScene[popupTextNode + 1] = 226;
                                } else {
                                    hideNode(menuScene, popupRoot);
                                }
                                popupStep++;
                            }
                            if (menuId == 204) {
                                // scrolling ticker text, wraps around to the first entry
                                int ticker = menuNodes[4];
                                // Scrolls 3 px per frame. Once slot 1 plus slot 7 reaches 0 the
                                // text is fully past the left edge. It then restarts at 176, the
                                // canvas width, with the next of texts 401 to 403.
                                currentScene[ticker + 1] -= 3;
                                if (currentScene[ticker + 1] + currentScene[ticker + 7] <= 0) {
                                    tickerTextId++;
                                    if (tickerTextId > 403) {
                                        tickerTextId = 401;
                                    }
                                    setNodeText(currentScene, ticker, getText(tickerTextId));
                                    currentScene[ticker + 1] = 176;
                                }
                                int upperIndex = 0;
                                int upperNode = menuNodes[1];
                                while (upperIndex < upperMasks.length) {
                                    // tickerTextId must stay within 401 to 403 here, since
                                    // tickerTextId - 401 indexes stageMasks. tick >> 3 & 1 flips
                                    // every 8 ticks, so nodes whose mask overlaps the stage mask
                                    // blink through bit 0 of slot 9.
                                    if ((upperMasks[upperIndex] & stageMasks[tickerTextId - 401]) != 0 && (tick >> 3 & 1) == 1) {
                                        currentScene[upperNode + 9] = currentScene[upperNode + 9] | 1;
                                    } else {
                                        currentScene[upperNode + 9] = currentScene[upperNode + 9] & ~1;
                                    }
                                    upperIndex++;
                                    upperNode += 14;
                                }
                                int lowerIndex = 0;
                                int lowerNode = menuNodes[2];
                                while (lowerIndex < lowerMasks.length) {
                                    if ((lowerMasks[lowerIndex] & stageMasks[tickerTextId - 401]) != 0 && (tick >> 3 & 1) == 1) {
                                        currentScene[lowerNode + 9] = currentScene[lowerNode + 9] | 1;
                                    } else {
                                        currentScene[lowerNode + 9] = currentScene[lowerNode + 9] & ~1;
                                    }
                                    lowerIndex++;
                                    lowerNode += 14;
                                }
                            }
                            if (menuId == 180 || menuId == 276) {
                                // carousel: slide the selected entry to its place, neighbours beside it
                                int captionNode = menuNodes[menuData[2] * 2];
                                int labelNode = menuNodes[menuData[2] * 2 + 1];
                                int offset;
                                // The selected node slides toward position 16 by 1 + offset / 4
                                // (floored) per frame. An offset of 20 moves 6, then 4, 3, 2, 2,
                                // 1, 1, 1. A small negative offset can overshoot by one (-1 ends
                                // at 1) and settles on the next frame.
                                if ((offset = currentScene[menuNodes[selection] + 1] - 16) != 0) {
                                    int step;
                                    if (offset > 0) {
                                        step = 1 + (offset >> 2);
                                    } else {
                                        step = -1 + (offset >> 2);
                                    }
                                    // During the slide every item's slot-4 flag is cleared. Only
                                    // the selected node and its two neighbours are set again
                                    // below. The caption and label stay cleared until the slide
                                    // ends.
                                    for (int index = 0; index < menuData[2]; index++) {
                                        currentScene[menuNodes[index] + 4] = 0;
                                    }
                                    int current = menuNodes[selection];
                                    currentScene[current + 1] -= step;
                                    currentScene[current + 2] -= step;
                                    currentScene[captionNode + 4] = 0;
                                } else {
                                    currentScene[captionNode + 4] = 1;
                                    currentScene[labelNode + 4] = 1;
                                }
                                currentScene[menuNodes[selection] + 4] = 1;
                                int centerNode = menuNodes[selection];
                                int prevIndex;
                                if ((prevIndex = selection - 1) < 0) {
                                    prevIndex = menuData[2] - 1;
                                }
                                // Neighbours wrap around the list and sit 64 before and after the
                                // selected node on both slots 1 and 2.
                                int prevNode = menuNodes[prevIndex];
                                currentScene[prevNode + 1] = currentScene[centerNode + 1] - 64;
                                currentScene[prevNode + 2] = currentScene[centerNode + 2] - 64;
                                currentScene[prevNode + 4] = 1;
                                int nextIndex;
                                if ((nextIndex = selection + 1) >= menuData[2]) {
                                    nextIndex = 0;
                                }
                                int nextNode = menuNodes[nextIndex];
                                currentScene[nextNode + 1] = currentScene[centerNode + 1] + 64;
                                currentScene[nextNode + 2] = currentScene[centerNode + 2] + 64;
                                currentScene[nextNode + 4] = 1;
                                for (int index = 0; index < menuData[2]; index++) {
                                    // The second half of menuNodes mirrors the first half's slot-4
                                    // flags.
                                    currentScene[menuNodes[index + menuData[2]] + 4] = currentScene[menuNodes[index] + 4];
                                }
                                if (selectionChanged) {
                                    // menuData holds 4 ints per entry, starting at index 4, and
                                    // the first is the label text id. The label is cleared while
                                    // its text changes and is re-centred on the caption.
                                    int entry = 4 + 4 * selection;
                                    currentScene[labelNode + 4] = 0;
                                    setNodeText(currentScene, labelNode, getText(menuData[entry + 0]));
                                    selectionChanged = false;
                                    int middle = currentScene[captionNode + 2] + (currentScene[captionNode + 8] >> 1);
                                    currentScene[labelNode + 2] = middle - (currentScene[labelNode + 8] >> 1);
                                }
                            }
                            // Only menus 48, 148 and 24 move cursorNode here.
                            if (menuId != 48 && menuId != 148 && menuId != 24 || !selectionChanged && (keys & 0x100020L) == 0L) {
                                break;
                            }
                            int cursor = cursorNode;
                            // The third int of the entry is the node the cursor centres on.
                            int item = menuData[4 + selection * 4 + 2];
                            int middle = menuScene[item + 2] + (menuScene[item + 8] >> 1);
                            menuScene[cursor + 2] = middle - (menuScene[cursor + 8] >> 1);
                            selectionChanged = false;
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (wipeGrid != null) {
            wipeFrameTimer++;
            wipeStepTimer++;
            if (wipeFrameTimer >= 1) {
                // total sums the levels before this frame's step, so the reversal or finish below
                // happens one frame after the grid gets there.
                int total = 0;
                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 5; row++) {
                        int level = wipeGrid[col][row];
                        total += level;
                        if (wipeDirection == 0) {
                            // Only cells strictly between 0 and 5 move. Cells at 0 or 5 stay put
                            // until a diagonal seeds them, which staggers the wipe.
                            if (level > 0 && level < 5) {
                                wipeGrid[col][row]++;
                            }
                        } else if (level < 5 && level > 0) {
                            wipeGrid[col][row]--;
                        }
                    }
                }
                wipeFrameTimer = 0;
                // all 20 cells full: reverse; all empty: transition done
                if (total == 100 && wipeDirection == 0) {
                    wipeDirection = 1 - wipeDirection;
                    wipeDiagonal = 0;
                    wipeStepTimer = 0;
                } else if (total == 0 && wipeDirection == 1) {
                    wipeDirection = 0;
                    wipeGrid = (int[][]) null;
                }
            }
            if (wipeStepTimer == 1) {
                int row = wipeDiagonal;
                int col = 0;
                // Seeds one anti-diagonal, the cells whose col + row equals wipeDiagonal. Rows
                // past 4 are skipped, so diagonal 8 seeds nothing. A seed is 1 when covering and 4
                // when uncovering, and the per-frame step then carries it to 5 or 0.
                for (; row >= 0 && col < 4; row--, col++) {
                    if (row < 5) {
                        wipeGrid[col][row] = wipeDirection == 0 ? 1 : 4;
                    }
                }
                // Diagonals run 0, 2, 4, 6, 8, 1, 3, 5, 7 and then wrap to 0. At 0, wipeStepTimer
                // is left to count past 1, so seeding stops until a reversal resets both values.
                wipeDiagonal = (wipeDiagonal + 2) % 9;
                if (wipeDiagonal != 0) {
                    wipeStepTimer = 0;
                }
            }
        }
    }

    public final void showLoadingScreen() {
        // Phase 0 leaves animateLoading idle until loadingPhase is raised to 1.
        loadingPhase = 0;
        setNodesActive(overlayScene, 0, false);
        loadingNodes = findNodes(overlayScene, 217);
        focusNode = loadingNodes[3];
        loadingTimer = 0;
        loadingBarNode = loadingNodes[0];
        // The overlay is sized to the full canvas before it becomes the current scene.
        setBounds(overlayScene, 0, 0, 0, 176, 220, 1);
        currentScene = overlayScene;
    }

    public final synchronized void animateLoading(long elapsed, int state, long time, long keys) {
        if (loadingPhase >= 1) {
            loadingTimer = (int) (loadingTimer + elapsed);
            if (loadingPhase == 1) {
                int top;
                // The bar rises 0.2 px per ms from 146. At 500 ms, 500 * 3200 / 1000 = 1600 and >>
                // 4 = 100, so top is 46. Top drops below -20 after about 835 ms, which ends phase
                // 1 and clears the bar's slot-4 flag.
                if ((top = 146 - (loadingTimer * 3200 / 1000 >> 4)) < -20) {
                    loadingPhase = 2;
                    overlayScene[loadingBarNode + 4] = 0;
                    return;
                }
                overlayScene[loadingBarNode + 2] = top;
                // A height of 220 - top keeps the bar's bottom on the bottom edge of the 220-pixel
                // canvas.
                overlayScene[loadingBarNode + 8] = 220 - top;
            }
            // The spinner cycles 3 frames and the dots 5, both advancing every 4 ticks.
            if ((tick & 3) == 0) {
                int frame = overlayScene[spinnerNode + 9];
                if (++frame >= 3) {
                    frame = 0;
                }
                overlayScene[spinnerNode + 9] = frame;
                int dots = overlayScene[dotsNode + 9];
                if (++dots >= 5) {
                    dots = 0;
                }
                overlayScene[dotsNode + 9] = dots;
            }
        }
    }
}
