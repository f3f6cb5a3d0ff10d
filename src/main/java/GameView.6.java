import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas whose driving state is mostly static. updatePhysics reads and writes it once per
 * call, and the HUD is written into shared int node buffers whose records are 10 ints apart.
 */
public final class GameView
        extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {
    int mode;
    public int scrollX;
    int cameraX2;
    protected long elapsedTime;
    long startTime;
    boolean[] flagMask;
    int speed;
    private static Font[] fonts;
    public static int[] levelData;
    public static Image[][] spriteImages;
    static int errorCount;
    public static short[] trackData;
    public static int pitchSin;
    public static int highScore;
    public static int pitchCos;
    public static int penaltyTime;
    static int slideAngle;
    static int slideDirection;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    static int resultX;
    static boolean inDialog;
    static int menuSelection;
    static boolean gameOver;
    static int[] rowsRight;
    static int[] tileMapA;
    static final int[] config;
    static int activeSlot;
    static int shadowOffset;
    static int shiftTimer;
    static int obstacleX;
    static int obstacleY;
    static int checkpointActive;
    static int carSpeed;
    static int aiX;
    static int aiY;
    static int aiTarget;
    static int aiSpeed;
    static int aiLap;
    static int aiLapFlag;
    static int hudSlot;
    static int carIndex;
    static int leftWheelIndex;
    static int rightWheelIndex;
    static int focusIndex;
    static int dragState;
    static boolean hasLoaded;
    static short[] carShapeA;
    static short[] carShapeB;
    public static int[] rpmTable;
    public static int[] gearTable;
    static int[] dragTable;
    static int[] brakeTable;
    static int[] gripTable;
    static int[] downforceTable;
    static int throttle;
    static int gear;
    static int[] gearTable2;
    static int messageNode;
    static int messagePanel;
    boolean drawDirty;
    int curveDX;
    int curveDZ;
    int curveDH;
    int autoStep;
    int autoTarget;
    int autoLane;
    int targetLean;
    static int autoFrames;
    static int eventHead;
    static int eventTail;
    static int[][] eventQueue;
    boolean finished;
    boolean flipRows;
    boolean crashed;
    static int[] activeLayer;
    static int[] activeBuffer;
    static int[] bufferB;
    static int viewMode;
    static int clock;
    static int posX;
    static int posY;
    static int posZ;
    static int heading;
    static int pitchTarget;
    static int lateralForce;
    static int zone;
    static int damage;
    static int wear;
    static int trackPos;
    static int lastZone;
    static int distance;
    static int segmentTime;
    static int racePosition;
    static int velocity;
    static int steering;
    static int drift;
    static int driftVelocity;
    static int driftLimit;
    static int driftDecay;
    static int messageTimer;
    static int currentPitch;
    int[] hudBuffer;
    public static byte[][] byteBlobs;
    public Image backBuffer;
    static int[] hintData;

    /**
     * One driving step. Angles are 18-bit, so a full turn is 262144 and 45 degrees is 32768. Later
     * steps read values that earlier steps update, so reordering changes behaviour.
     */
    public final void updatePhysics(long time, long keys, long extra) {
        int lane = 4;
        int turn = 0;
        int dummy = 0;
        // Keeps velocity >> 13 within 0..15 (131071 >> 13 = 15), the column used in gearTable2
        // rows of 16 and in gripTable.
        if (velocity >= 131072) {
            velocity = 131071;
        } else if (velocity < 0) {
            velocity = 0;
        }
        int engineForce;
        // Damage scales force down to as little as half (damage 512 gives 256 - 128). When the
        // current gear yields no force, it shifts up, but never past gear 5.
        if ((engineForce = rowsRight[config[1]] * (gearTable2[(gear << 4) + (velocity >> 13)] * (256 - (damage >> 2))) >> 16) == 0 && gear < 5) {
            gear++;
            shiftTimer = 0;
        } else {
            int gearNext;
            // Shifts down only below column 10, and only if the lower gear gives at least the
            // current force.
            if (gear > 0 && velocity >> 13 < 10
                    && (gearNext = rowsRight[config[1]] * (gearTable2[(gear - 1 << 4) + (velocity >> 13)] * (256 - (damage >> 2))) >> 16) >= engineForce) {
                gear--;
                shiftTimer = 0;
            }
        }
        if ((keys & 262148L) != 0L) {
            if (throttle <= 0) {
                shiftTimer = 0;
            }
            throttle = 256;
        }
        // The first call with these bits only zeroes a positive throttle. Later calls step it down
        // by 10 until it passes -256, where the slowdown is about 2900 per call (-256 * 2900 >>
        // 8).
        if ((keys & 524928L) != 0L) {
            if (throttle > 0) {
                throttle = 0;
            } else if (throttle > -256) {
                throttle -= 10;
            }
            velocity += throttle * 2900 >> 8;
        } else if (throttle < 0) {
            throttle = 0;
        }
        if (throttle > 0) {
            velocity += engineForce;
        }
        // Drift costs speed in proportion, at 1/32 of its magnitude.
        velocity -= absValue(drift) >> 5;
        if (velocity < 0) {
            velocity = 0;
        }
        int slipIdx;
        // Steering stays within [-256, 256], so this index runs 0..16 and dragTable and brakeTable
        // need 17 entries.
        if ((slipIdx = steering >> 4) < 0) {
            slipIdx = -slipIdx;
        }
        int grip = gripTable[velocity >> 13];
        if ((keys & 131136L) != 0L) {
            int drag = dragTable[slipIdx] * grip >> 8;
            // Applied twice while still on the opposite side, so counter-steering returns to
            // centre at double rate.
            steering += drag;
            if (steering < 0) {
                steering += drag;
            }
            if (steering > 256) {
                steering = 256;
            }
        } else if ((keys & 65552L) != 0L) {
            int drag = dragTable[slipIdx] * grip >> 8;
            steering -= drag;
            if (steering > 0) {
                steering -= drag;
            }
            if (steering < -256) {
                steering = -256;
            }
        } else if (steering > 0) {
            int drag = brakeTable[slipIdx];
            steering -= drag;
            if (steering < 0) {
                steering = 0;
            }
        } else if (steering < 0) {
            int drag = brakeTable[slipIdx];
            steering += drag;
            if (steering > 0) {
                steering = 0;
            }
        }
        int drag = 0;
        int scaledSpeed;
        int slideRaw;
        // At top speed scaledSpeed is 8720 (511 * 4369 >> 8), so full lock gives about ±8720
        // before the clamp.
        int slide = slideRaw = (scaledSpeed = (velocity >> 8) * 4369 >> 8) * steering >> 8;
        // Clamps against driftLimit from the previous call, because the new limit is computed
        // below.
        if (slide < -driftLimit) {
            slide = -driftLimit;
        } else if (slide > driftLimit) {
            slide = driftLimit;
        }
        int steer = slideRaw + drift;
        int downIdx;
        if ((downIdx = absValue(drift) >> 11) > 8) {
            downIdx = 8;
        }
        int baseY;
        driftLimit = (baseY = tileMapA[config[1]]) + downforceTable[downIdx];
        driftDecay = baseY - 220;
        // Full wear (255 * 84 = 21420) takes about a third (21420/65536) off both limits.
        int fade = (wear >> 8) * 84;
        driftLimit -= driftLimit * fade >> 16;
        driftDecay -= driftDecay * fade >> 16;
        // zone is assigned later in this method, so this uses the previous call's zone.
        if (zone == 1) {
            driftLimit -= 450;
            driftDecay -= 450;
        }
        int steerClamped;
        if (steer >= 0) {
            if (steer > driftLimit) {
                steer = driftLimit;
            }
            steerClamped = steer;
            // Only |steer| >= 512 shifts the lane by one.
            if (steer >> 9 > 0) {
                lane--;
            }
        } else {
            if (steer < -driftLimit) {
                steer = -driftLimit;
            }
            steerClamped = steer;
            if (-steer >> 9 > 0) {
                lane++;
            }
        }
        int diffA;
        int diffB;
        int angleDiff;
        // The difference to the track heading is wrapped into ±131072 (half a turn) before taking
        // its size.
        if ((angleDiff = (diffB = (diffA = (trackData[trackPos + 4] << 3) - heading) < 0 ? diffA + 262144 : diffA) > 131072 ? diffB - 262144 : diffB) < 0) {
            angleDiff = -angleDiff;
        }
        int angleDeg;
        // At 45 degrees or more off the track heading, heading stops changing unless steer has the
        // opposite sign to the one recorded when the limit was crossed. A zero slideDirection
        // freezes it as well.
        if ((angleDeg = 360 * (angleDiff < 0 ? -angleDiff : angleDiff) >> 18) >= 45 && steer * slideDirection >= 0) {
            if (slideAngle < 45 && steer != 0) {
                slideDirection = steer;
            }
        } else {
            heading = heading + steerClamped & 262143;
            if (angleDeg < 45) {
                slideDirection = 0;
            }
        }
        slideAngle = angleDeg;
        driftVelocity += slide;
        // Decays toward zero by driftDecay per call, and adds 24 wear each call it stays nonzero.
        // Wear saturates at 65535 after about 2731 such calls.
        if (driftVelocity > 0) {
            driftVelocity -= driftDecay;
            if (driftVelocity < 0) {
                driftVelocity = 0;
            } else {
                wear += 24;
            }
        } else if (driftVelocity < 0) {
            driftVelocity += driftDecay;
            if (driftVelocity > 0) {
                driftVelocity = 0;
            } else {
                wear += 24;
            }
        }
        if (wear >= 65536) {
            wear = 65535;
        }
        drift = driftVelocity;
        // Lane starts at 4 and is offset by drift in steps of 2048. It is clamped to gearTable's
        // range before use.
        int laneIndex = lane - (drift >> 11);
        if (drift >> 11 < -2 || drift >> 11 > 2) {
            checkTimeout(204, 50, 40);
        }
        computeYawDirection(heading);
        int dirX = cameraOffsetX;
        int dirY = cameraOffsetY;
        shadowOffset = bufferB[activeSlot + 9] - 10;
        if (activeSlot >= 0) {
            if (shiftTimer < 0 && 384 + ResourceLoader.nextRandom(1024) < damage) {
                shiftTimer = 0;
            }
            if (lateralForce != 0) {
                int latStep;
                if (lateralForce < 0) {
                    // Lateral push shrinks by 8 plus half its value per call and stops at zero
                    // rather than changing sign.
                    latStep = -8 + (lateralForce >> 1);
                    lateralForce -= latStep;
                    if (lateralForce > 0) {
                        lateralForce = 0;
                    }
                    laneIndex--;
                } else {
                    latStep = 8 + (lateralForce >> 1);
                    lateralForce -= latStep;
                    if (lateralForce < 0) {
                        lateralForce = 0;
                    }
                    laneIndex++;
                }
                posX += latStep * dirX >> 8;
                posZ -= latStep * dirY >> 8;
            }
            int slot = activeSlot;
            if (drawDirty) {
                laneIndex = autoLane;
            }
            if (laneIndex < 0) {
                laneIndex = 0;
            } else if (laneIndex >= gearTable.length) {
                laneIndex = gearTable.length - 1;
            }
            bufferB[slot + 9] = gearTable[laneIndex];
        }
        int slot5 = hintData[5];
        if (viewMode == 2) {
            bufferB[slot5 + 7] = 44 * velocity >> 17;
        } else {
            bufferB[slot5 + 7] = 44 * velocity >> 17;
        }
        int slot3 = hintData[3];
        int tilt;
        // Wear gauge colour: green towards yellow, then yellow towards red
        if ((tilt = wear >> 8) < 128) {
            // Below half wear red rises 0..254 at full green. Above it green falls 255..1 at full
            // red.
            bufferB[slot3 + 9] = wear >> 7 << 16 | 65280;
        } else {
            bufferB[slot3 + 9] = 16711680 | 255 - (tilt - 128 << 1) << 8;
        }
        // Advances whole 9-short track records, wrapping at the end of trackData. In autopilot it
        // advances until autoTarget is reached.
        while (projectSprite(posX, posZ, trackPos) < -1024 || drawDirty && autoStep >= 3 && trackPos != autoTarget) {
            trackPos += 9;
            if (trackPos >= trackData.length) {
                trackPos -= trackData.length;
            }
            distance++;
            segmentTime = clock;
            // Overtaking: passing aiLap, or tying it later in time, lowers racePosition, but never
            // below 1.
            if (distance <= aiLap && (distance != aiLap || segmentTime > aiLapFlag) || racePosition <= 1) {
                continue;
            }
            racePosition--;
            startAiCar();
            showTimedMessage(bufferB, 523 + (ResourceLoader.nextRandom(65536) >> 14));
            if (ResourceLoader.nextRandom(2) > 0) {
                checkTimeout(203, 55, 30);
                continue;
            }
            checkTimeout(203, 55, 30);
        }
        if (trackPos >= 0 && trackPos < 270) {
            zone = 2;
        } else if (absValue(resultX) > 1024 && (resultX >= -1024 || trackPos < 90 || trackPos > 306)) {
            zone = 1;
        } else {
            zone = 0;
        }
        // The direction came from computeYawDirection(heading) above; X moves by dirY and Z by
        // dirX.
        int speedHi = velocity >> 8;
        posX += dirY * speedHi >> 8;
        posY = sampleHeight(posX, posZ, trackPos);
        posZ += dirX * speedHi >> 8;
        pitchTarget = currentPitch;
        // Autopilot holds a fixed speed and gear and walks the segment to the next record in 3
        // steps. Each step is one third of the segment: step 0 lands at 1/3, step 2 at the record
        // itself.
        if (drawDirty) {
            velocity = 87381;
            gear = 3;
            if (autoStep >= 3) {
                autoTarget = trackPos + 9;
                if (autoTarget >= trackData.length) {
                    autoTarget = 0;
                }
                autoStep = 0;
                // Record deltas use the same <<5 and <<3 scaling as the positions and heading
                // below. The heading delta is wrapped so turns near ±half a turn take the short
                // way.
                curveDZ = trackData[autoTarget + 2] - trackData[trackPos + 2] << 5;
                curveDX = trackData[autoTarget + 0] - trackData[trackPos + 0] << 5;
                curveDH = (trackData[autoTarget + 4] << 3) - (trackData[trackPos + 4] << 3);
                if (curveDH >= 65536) {
                    curveDH -= 262144;
                }
                if (curveDH <= -65536) {
                    curveDH += 262144;
                }
            }
            posX = ((trackData[trackPos + 0] << 5) * 3 + (autoStep + 1) * curveDX) / 3;
            posZ = ((trackData[trackPos + 2] << 5) * 3 + (autoStep + 1) * curveDZ) / 3;
            heading = ((trackData[trackPos + 4] << 3) * 3 + (autoStep + 1) * curveDH) / 3 & 262143;
            autoStep++;
            autoFrames--;
            if (autoFrames <= 0) {
                drawDirty = false;
                throttle = 256;
            }
            // autoLane moves by at most 1 per call toward the lean from the curve; for example
            // curveDH 3000 gives 1.
            targetLean = 4 - curveDH / 1000;
            if (targetLean < autoLane) {
                autoLane--;
            }
            if (targetLean > autoLane) {
                autoLane++;
            }
        }
        int overshoot = 0;
        // Beyond ±2444 the car is pushed back by the overshoot plus 16.
        if (resultX < -2444) {
            overshoot = resultX + 2444 - 16;
        } else if (resultX > 2444) {
            overshoot = resultX - 2444 + 16;
        }
        if (overshoot != 0 && velocity > 0) {
            if (!gameOver) {
                checkTimeout(202, 25, 20);
            }
            vibrate2(1500L);
            computeYawDirection((trackData[trackPos + 4] & 65535) << 3);
            posX += overshoot * cameraOffsetX >> 8;
            posZ -= overshoot * cameraOffsetY >> 8;
            int yawA;
            if ((yawA = heading) > 131072) {
                yawA -= 262144;
            }
            int trackYaw;
            if ((trackYaw = (trackData[trackPos + 4] & 65535) << 3) > 131072) {
                trackYaw -= 262144;
            }
            int yawDiff;
            if ((yawDiff = yawA - trackYaw) < -131072) {
                yawDiff = 262144 + yawDiff;
            } else if (yawDiff > 131072) {
                yawDiff -= 262144;
            }
            int yawFix;
            if ((yawFix = -(yawDiff >> 1)) < -65536) {
                yawFix = 65536;
            } else if (yawFix > 65536) {
                yawFix = 65536;
            }
            heading = heading + yawFix & 262143;
            int excess;
            // Only speed above 8192 is punished. At 40960 the excess of 32768 costs 8448 speed and
            // adds 16 damage, and damage stops at 512.
            if ((excess = velocity - 8192) > 0) {
                velocity -= (excess >> 2) + 256;
                damage += excess >> 11;
                if (damage > 512) {
                    damage = 512;
                }
            }
        }
        // Contact box: |dx| < 384 and 64 behind to 512 ahead. At least 8192 speed moves to the
        // other car, and the push sideways grows with the offset.
        if (checkpointActive >= 0 && absValue(posX - obstacleX) < 384 && obstacleY - posZ < 512 && obstacleY - posZ > -64) {
            int assist;
            if ((assist = velocity - carSpeed >> 2) < 8192) {
                assist = 8192;
            }
            lateralForce = (assist >> 8) * (obstacleX - posX) >> 5;
            velocity -= assist;
            carSpeed += assist;
            if (!gameOver) {
                checkTimeout(202, 25, 20);
            }
            vibrate2(1000L);
        }
        if (aiTarget >= 0 && absValue(posX - aiX) < 384 && aiY - posZ < 512 && aiY - posZ > -64) {
            int assist;
            if ((assist = velocity - aiSpeed >> 2) < 8192) {
                assist = 8192;
            }
            lateralForce = (assist >> 8) * (aiX - posX) >> 5;
            velocity -= assist;
            aiSpeed += assist;
            if (!gameOver) {
                checkTimeout(202, 25, 20);
            }
            vibrate2(1000L);
        }
        // The message is shown only when entering zone 2 after distance 1000.
        if (lastZone != zone && zone == 2 && distance > 1000) {
            hideMessage(bufferB, messagePanel);
            showTimedMessage(bufferB, 700);
        }
        lastZone = zone;
        // One-shot reset after loading. The event queue is rebuilt only if the race was not
        // finished.
        if (hasLoaded) {
            hasLoaded = false;
            if (!finished) {
                eventQueue = new int[4][5];
                flipRows = ResourceLoader.nextRandom(65536) > 32768;
                crashed = ResourceLoader.nextRandom(65536) > 32768;
                eventHead = 0;
                eventTail = 0;
            }
            finished = false;
            posX = 7602;
            posZ = 19224;
            // Keeps distance counting records while trackPos jumps to record 20 (180/9).
            distance += (180 - trackPos) / 9;
            trackPos = 180;
            heading = 14336;
            bufferB[activeSlot + 9] = gearTable[4];
            velocity = 0;
            hudSlot = bufferB[0];
            int[] layout;
            carIndex = (layout = loadLayout(bufferB, 218))[3];
            drawDirty = false;
            // Wear is never left at 0 here, so the scale below gets a nonzero value.
            if (wear == 0) {
                wear = 1024;
            }
            bufferB[carIndex + 7] = wear * (levelData[675] & 65535) >> 16;
            carShapeA = ResourceLoader.loadShorts(125);
            carShapeB = ResourceLoader.loadShorts(126);
            leftWheelIndex = layout[4];
            rightWheelIndex = layout[5];
            focusIndex = 0;
            dragState = wear;
            bufferB[leftWheelIndex + 4] = wear > 0 ? 1 : 0;
            bufferB[rightWheelIndex + 4] = wear > 0 ? 1 : 0;
            int baseH = bufferB[activeSlot + 8];
            bufferB[leftWheelIndex + 2] = bufferB[activeSlot + 2] + baseH - bufferB[leftWheelIndex + 8];
            bufferB[rightWheelIndex + 2] = bufferB[activeSlot + 2] + baseH - bufferB[rightWheelIndex + 8];
            bufferB[leftWheelIndex + 1] = 88 - bufferB[leftWheelIndex + 7] - 23;
            bufferB[rightWheelIndex + 1] = 111;
            int rpm = rpmTable[config[1]];
            int px = bufferB[activeSlot + 1];
            int py = bufferB[activeSlot + 2];
            addIndexedNode(bufferB, px, py, 0, gearTable[4] + 0, rpm, 917761, 1);
            damage = 0;
            hideMessage(bufferB, messagePanel);
            setStateBits(2);
            activeLayer = bufferB;
        }
        // Runs after the player's position is final for this call.
        stepCar();
        clampSplits();
        stepAiCar();
    }

    /**
     * Cycles the dialog choice within 310..317, scrolls its text node and sets the two indicator
     * nodes.
     */
    public final void handleInput(long time, int flag, long keys, long pressed) {
        int base = hudBuffer[3] + 9;
        int leftIdx = hudBuffer[1];
        int rightIdx = hudBuffer[2];
        // The text changes on wrap in either direction, and the scroll resets to the top.
        if (inDialog && (pressed & 1L) != 0L) {
            ++menuSelection;
            if (menuSelection < 310) {
                menuSelection = 317;
            }
            if (menuSelection > 317) {
                menuSelection = 310;
            }
            setNodeText(activeBuffer, base, getText(menuSelection));
            activeBuffer[base + 2] = 0;
        }
        if (inDialog && (pressed & 1024L) != 0L) {
            --menuSelection;
            if (menuSelection < 310) {
                menuSelection = 317;
            }
            if (menuSelection > 317) {
                menuSelection = 310;
            }
            setNodeText(activeBuffer, base, getText(menuSelection));
            activeBuffer[base + 2] = 0;
        }
        int height = activeBuffer[base + 8];
        int offset = activeBuffer[base + 2];
        if ((keys & 524288L) != 0L) {
            offset -= 3;
        }
        if ((keys & 262144L) != 0L) {
            offset += 3;
        }
        // Text under 110 high does not scroll. Otherwise offset ranges from -(height - 110) to 0,
        // in steps of 3.
        if (height < 110) {
            offset = 0;
        } else {
            if (offset > 0) {
                offset = 0;
            }
            if (offset < -(height - 122 + 6 + 6)) {
                offset = -(height - 122 + 6 + 6);
            }
        }
        activeBuffer[base + 2] = offset;
        if (offset >= 0) {
            activeBuffer[leftIdx + 4] = 0;
        } else {
            activeBuffer[leftIdx + 4] = 1;
        }
        if (height + offset > 110) {
            activeBuffer[rightIdx + 4] = 1;
        } else {
            activeBuffer[rightIdx + 4] = 0;
        }
        // errorCount & 15 >> 2 bobs both nodes by 0..3.
        activeBuffer[leftIdx + 2] = 31 + ((errorCount & 15) >> 2);
        activeBuffer[rightIdx + 2] = 153 + ((errorCount & 15) >> 2);
    }

    /**
     * Does nothing while a message is running (messageTimer >= 0). A new text never interrupts the
     * current one.
     */
    public final void showTimedMessage(int[] buf, int textId) {
        if (messageTimer >= 0) {
            return;
        }
        messageTimer = 0;
        setNodeText(buf, messageNode, getText(textId));
        buf[messageNode + 1] = 176;
        buf[messageNode + 4] = 1;
    }

    public final void showMessage(int[] buf, String text) {
        if (messageTimer >= 0) {
            return;
        }
        messageTimer = 0;
        setNodeText(buf, messageNode, text);
        buf[messageNode + 1] = 176;
        buf[messageNode + 4] = 1;
    }

    /**
     * Resets the timer to idle (-1) and clears field +4 of the three nodes 10 ints apart from
     * start, and of the message node.
     */
    public final void hideMessage(int[] buf, int start) {
        messageTimer = -1;
        int pos = start;
        buf[pos + 4] = 0;
        pos += 10;
        buf[pos + 4] = 0;
        pos += 10;
        buf[pos + 4] = 0;
        buf[messageNode + 4] = 0;
    }

    /**
     * Returns true when idle or once the message has scrolled fully off the left edge.
     */
    public final boolean updateMessage(int[] buf, int idx) {
        if (messageTimer < 0) {
            return true;
        }
        int cur = messageTimer;
        messageTimer = cur + 1;
        int row2 = cur;
        // x reaches 0 after 6 calls and y after 11. From then on the message node slides left 3
        // per call.
        int x = (cur << 5) - 176;
        int y = (row2 << 4) - 176;
        if (x > 0) {
            x = 0;
            buf[messageNode + 1] = buf[messageNode + 1] - 3;
        }
        if (y >= 0) {
            y = 0;
        }
        int at = idx;
        buf[at + 1] = y;
        buf[at + 4] = 1;
        at += 10;
        buf[at + 1] = x;
        buf[at + 4] = 1;
        // at becomes idx + 21, so this writes field +1 of the third node and the next line writes
        // its field +4.
        buf[at += 10 + 1] = y;
        buf[at + 3] = 1;
        buf[messageNode + 4] = 1;
        if (buf[messageNode + 1] + buf[messageNode + 7] < 0) {
            return true;
        }
        return false;
    }
}
