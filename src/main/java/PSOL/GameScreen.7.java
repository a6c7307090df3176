package PSOL;

import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import jukebox.SoundManager;

/**
 * Game canvas that keeps the whole game state in static fields. state selects the current screen
 * and handleInput moves between screens.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static int[] keyBuffer = new int[8];
    static byte[] dataBytes;
    public static int state;
    public static int subState;
    static int lastSeen;
    public static int score;

    // bit flags; 0x10 is set while sound is on
    public static int featureFlags;
    public static FontRenderer cursor;
    public static boolean paused;
    public static boolean firstRun = true;
    public static int cursorY;
    public static boolean[] keyPressed;
    public static boolean dragging;
    public static int animationSpeed = 2;
    public static int animTick;
    public static int[] pieceX;
    public static int cursorX;
    public static Sprite fontTiny;
    public static Sprite bottomSprite;
    public static Sprite cursorSprite;
    public static Sprite footerSprite;
    public static boolean dirty;
    public static int idleCounter;
    /**
     * Indexed by gameMode - 6, so four entries cover modes 6 to 9.
     */
    public static boolean[] keyHeld = new boolean[4];
    public static int activeOption;
    public static int cursorIndex2;
    /**
     * Each row is {first entry, last entry} of a menu's cursor range, indexed by activeOption.
     */
    public static int[][] menuRanges;
    public static int[] cardIndexes;
    static boolean soundPending;
    public static boolean gameOver;
    public static int level;
    public static int iconMode;
    public static int frameCounter;
    public static Random random;
    /**
     * Read for indexes 0 to 3 by the menu skip loop and by the level checks.
     */
    public static boolean[] foundationDone;
    public static int[][][] boardCells;
    public static int boardSize;
    public static int[] columnCounts2;
    public static int[] comboSizes;
    public static int fadeStep;
    public static String[] labels;
    public static int[] pendingCards;
    public static boolean hardMode;
    public static int discardCount;
    public static int itemIndex;
    public static int combo = 0;
    public static int[] bestScores;
    public static int[] clearCounts;
    public static int actionFlag;
    public static int[] palette = {171520, 10354688, 10387712, 14238};
    public static int dirtyBits;
    public static int demoFlag;
    public static int gameMode;
    public static int sourceColumn;
    public static int targetColumn;
    public static int activeColumn;
    public static int visibleCount;
    public static boolean fireHeld;
    public static boolean autoPlay;
    public static int selectPhase;
    public static boolean dragging2;
    public static int savedColumn;
    public static int dragOrigin;
    public static int dragCount;
    public static boolean exitPending;
    public static int dragMode;
    public static boolean exitRequested2;
    public static int exitFlag;
    public static int[] baseScores;
    public static int credits;
    public static int bossTimer;
    public static int lastAction;
    public static int bonusTimer2;
    public static int animStep2;
    public static int bonus;

    /**
     * Handles at most one queued key per call and dispatches it on state. In most menu states,
     * activeOption picks the menu and cursorIndex2 the entry within menuRanges.
     */
    private static void handleInput() {
        int key;
        if (hasKey()) {
            key = pollKey();
            // in auto play the direction keys act like the number keys
            if (autoPlay) {
                // Key codes here are character codes: 50, 56, 52 and 54 are '2', '8', '4' and '6'.
                if (key == -1) {
                    key = 50;
                } else if (key == -2) {
                    key = 56;
                } else if (key == -3) {
                    key = 52;
                } else if (key == -4) {
                    key = 54;
                }
            }

            // This check runs before the per-state switch. In states 6, 7, 8 and 33 it only opens
            // the pause menu (menu 5 at entry 31 in auto play, otherwise the first entry of menu
            // 2). The key is still passed on to the state's own case below.
            if (key == -6 && (state == 6 || state == 7 || state == 8 || state == 33)) {
                if (autoPlay) {
                    activeOption = 5;
                    cursorIndex2 = 31;
                } else {
                    activeOption = 2;
                    cursorIndex2 = GameScreen.menuRanges[2][0];
                }
                paused = true;
            }

            switch (state) {
                case 30:
                    // keyHeld has four entries, indexed by gameMode - 6, so gameMode must be
                    // between 6 and 9 here. Any key other than -10 restarts animStep2 at 5, but
                    // only once the previous run has gone below 0.
                    if (keyHeld[gameMode - 6] && animStep2 < 0 && key != -10) {
                        animStep2 = 5;
                    }
                    break;

                case 50:
                    switch (key) {
                        case -6:
                        case 53:
                            featureFlags |= 0x10;
                            setScreenState(54);
                            playTrack(0);
                            break;
                        case -7:
                            featureFlags &= ~0x10;
                            setScreenState(54);
                            break;
                    }
                    break;

                case 35:
                    if ((featureFlags & 8) != 0) {
                        setScreenState(12);
                        advanceStage();
                    } else {
                        setScreenState(45);
                    }
                    break;

                case 34:
                    switch (key) {
                        case -6:
                        case -5:
                        case 53:
                            // The chosen level opens only if its foundationDone flag is set and
                            // credits reach power(10, level + 1). That is 10 credits for level 0
                            // and 10000 for level 3.
                            if (foundationDone[level] && credits >= power(10, level + 1)) {
                                activeOption = 1;
                                cursorIndex2 = 6;
                                setScreenState(11);
                                combo = level;
                            }
                            break;
                        case -4:
                        case 54:
                            // level cycles through 0 to 3 in both directions. This matches the
                            // four foundationDone entries the unlock checks read.
                            if (level < 3) {
                                level++;
                            } else {
                                level = 0;
                            }
                            dirtyBits = 1;
                            animTick = 0;
                            break;
                        case -3:
                        case 52:
                            if (level > 0) {
                                level--;
                            } else {
                                level = 3;
                            }
                            dirtyBits = 1;
                            animTick = 0;
                            break;
                        case -7:
                            scoreMove();
                            activeOption = 0;
                            featureFlags |= 8;
                            cursorIndex2 = 1;
                            setScreenState(11);
                            break;
                    }
                    break;

                case 39:
                    switch (key) {
                        case -7:
                            setScreenState(11);
                            drawFrame();
                            break;
                        case -6:
                            dragging = true;
                            setScreenState(63);
                            break;
                    }
                    break;

                case 38:
                    switch (key) {
                        case -6:
                            soundPending = false;
                            break;
                        case -7:
                            setScreenState(11);
                            if (demoFlag == 0) {
                                drawFrame();
                            }
                            break;
                    }
                    break;

                case 37:
                    switch (key) {
                        case -6:
                            credits = 100;
                            combo = 0;

                            // The reset sets credits to 100, clears scores, counts and unlocks for
                            // levels 1 to 3, and sets all four keyHeld entries. frameCounter 0
                            // means the next game start picks a random level.
                            for (int i = 0; i < 4; i++) {
                                bestScores[i] = 0;
                            }

                            foundationDone[1] = false;
                            foundationDone[2] = false;
                            foundationDone[3] = false;

                            keyPressed[1] = false;
                            keyPressed[2] = false;
                            keyPressed[3] = false;

                            pieceX[0] = 0;
                            pieceX[1] = 0;
                            pieceX[2] = 0;
                            pieceX[3] = 0;

                            clearCounts[0] = 0;
                            clearCounts[1] = 0;
                            clearCounts[2] = 0;
                            clearCounts[3] = 0;

                            keyHeld[0] = true;
                            keyHeld[1] = true;
                            keyHeld[2] = true;
                            keyHeld[3] = true;

                            keyPressed[0] = false;
                            keyPressed[1] = false;
                            keyPressed[2] = false;
                            keyPressed[3] = false;

                            frameCounter = 0;
                            setScreenState(49);
                            break;
                        case -7:
                            setScreenState(11);
                            break;
                    }
                    break;

                case 36:
                    switch (key) {
                        case -6:
                            resetBoard(true);
                            setScreenState(3);
                            break;
                        case -7:
                            subState = 1;
                            setScreenState(45);
                            break;
                    }
                    break;

                case 55:
                    switch (key) {
                        case -6:
                            animationSpeed = 2;
                            subState = 0;
                            setScreenState(45);
                            cursorIndex2 = 0;
                            break;
                        case -7:
                            setScreenState(11);
                            drawFrame();
                            break;
                    }
                    break;

                case 54:
                    // Any key except -10 leaves this screen. -10 is ignored here, as it is in
                    // states 28, 30 and 42.
                    if (key != -10) {
                        System.gc();
                        cursorIndex2 = 0;
                        setScreenState(11);
                    }
                    break;

                case 40:
                    switch (key) {
                        case -6:
                            // Confirming clears bit 8 before entering play in state 30. Cancelling
                            // returns to menu 1 with bit 8 unchanged.
                            featureFlags &= ~8;
                            exitRequested2 = true;
                            setScreenState(30);
                            activeOption = 1;
                            cursorIndex2 = 6;
                            break;
                        case -7:
                            exitRequested2 = false;
                            activeOption = 1;
                            cursorIndex2 = 6;
                            setScreenState(11);
                            break;
                    }
                    break;

                case 28:
                    if (key != -10) {
                        footerSprite = null;
                        labels = null;
                        animationSpeed = 28;
                        setScreenState(45);
                    }
                    break;

                case 42:
                    if (key != -10) {
                        // Two keys are needed to leave this screen. The first only raises
                        // idleCounter from 0 to 1, and the second sets dragMode and moves to state
                        // 25.
                        if (idleCounter < 1) {
                            idleCounter++;
                        } else {
                            dragMode = 1;

                            setScreenState(25);
                        }
                    }
                    break;

                case 33:
                    // This case runs on every pass with a key, whatever the key is. It settles the
                    // round and either ends it (state 35 or 43) or returns to play in state 2.
                    selectPhase = 1;
                    if (gameMode == 7) {
                        if (!isRoundOver()) {
                            targetColumn = savedColumn;
                            computeTarget(savedColumn);
                        } else {
                            setScreenState(35);
                        }
                    } else if (gameMode == 9) {
                        if (isGameLost()) {
                            clearKeys();
                            setScreenState(43);
                        } else if (isGameWon()) {
                            setScreenState(35);
                        }
                    } else if (animationSpeed == 31) {
                        if (!findAutoTarget(true)) {
                            setScreenState(2);
                        }
                    } else {
                        setScreenState(2);
                    }
                    break;

                case 2:
                    iconMode = 0;

                    switch (key) {
                        case 52:
                        case -3:
                            moveCursor(1);
                            break;
                        case 54:
                        case -4:
                            moveCursor(2);
                            break;
                        case 53:
                        case 23:
                        case -5:
                            handleTap();
                            break;
                        case -6:
                            // With no drag in progress this opens the menu. During a drag it marks
                            // the game paused and lets handleTap finish the drag first.
                            if (dragCount == 0) {
                                cursorIndex2 = GameScreen.menuRanges[2][0];
                                activeOption = 2;
                                setScreenState(11);
                            } else {
                                cursorIndex2 = GameScreen.menuRanges[2][0];
                                activeOption = 2;
                                paused = true;
                                handleTap();
                            }
                            break;
                        case 35:
                            if (dragCount == 0) {
                                stepBack();
                            }
                            break;
                        case 50:
                        case -1:
                            if (dragCount == 0) {
                                moveCursor(8);
                            } else if (dragCount == 1) {
                                moveCursor(7);
                            } else if (gameMode != 9 && gameMode != 7 && sourceColumn >= 0 && sourceColumn < boardSize && sourceColumn == dragOrigin) {
                                handleAction(false);
                            }
                            break;
                        case 55:
                            moveCursor(4);
                            break;
                        case 57:
                            moveCursor(5);
                            break;
                        case 48:
                            // Because of the short-circuit order, findAutoTarget(true) is
                            // evaluated for every mode other than 9 and 7, including mode 8,
                            // before gameMode == 6 is tested. It is also evaluated only while
                            // dragCount is 0.
                            if (dragCount == 0 && (gameMode == 9 || gameMode == 7 || (!findAutoTarget(true) && gameMode == 6))) {
                                // With bit 4 of featureFlags set, a negative bonusTimer2 is
                                // restarted at 0 before the move.
                                if ((featureFlags & 4) != 0 && bonusTimer2 < 0) {
                                    bonusTimer2 = 0;
                                }
                                if (gameMode == 9 && fadeStep != 0) {
                                    selectSlot(pendingCards[0]);
                                }
                                exitFlag = 1;
                                moveCursor(6);
                            }
                            break;
                        case 49:
                            moveCursor(8);
                            break;
                        case 51:
                            moveCursor(7);
                            break;
                        case -2:
                        case 56:
                            // A sourceColumn at or beyond boardSize means the cursor is off the
                            // board columns. In that case down just moves the cursor.
                            if (sourceColumn >= boardSize) {
                                moveCursor(3);
                            } else if (gameMode != 9 && gameMode != 7 && sourceColumn >= 0 && sourceColumn < boardSize) {
                                targetColumn = sourceColumn;
                                if (sourceColumn == dragOrigin) {
                                    handleAction(true);
                                } else if (dragCount == 0 && (boardCells[targetColumn][columnCounts2[targetColumn] - 1][0] & 2) != 0) {
                                    bossTimer = 1;
                                    dropCards();
                                }
                            }
                            break;
                    }
                    break;

                case 11:
                    switch (key) {
                        case -7:
                            // While musicPlaying is set, the first -7 only clears it and reopens
                            // menu 2 at its first entry. The return skips the rest of the back
                            // handling for this key.
                            if (musicPlaying) {
                                musicPlaying = false;
                                cursorIndex2 = GameScreen.menuRanges[2][0];
                                activeOption = 2;
                                actionFlag = 1;
                                return;
                            }
                            // Menus 2 and 5 are the pause menus, so back resumes the game. In
                            // other menus back moves to a parent menu entry, and menu 0 ignores
                            // it.
                            if (activeOption == 2 || activeOption == 5) {
                                resumeTrack();
                                animTick = 0;
                                animStep2 = -1;
                                selectPhase = 1;
                                targetColumn = sourceColumn;
                                computeTarget(sourceColumn);
                                drawFrame();
                                activeColumn = -1;

                                if (autoPlay) {
                                    dragging2 = true;
                                }
                            } else if (activeOption != 0) {
                                if (activeOption == 3) {
                                    if (demoFlag == 1) {
                                        cursorIndex2 = 2;
                                        activeOption = 0;
                                    } else {
                                        cursorIndex2 = 12;
                                        activeOption = 2;
                                    }
                                } else if (activeOption == 4) {
                                    if (demoFlag == 1) {
                                        cursorIndex2 = 3;
                                        activeOption = 0;
                                    } else {
                                        cursorIndex2 = 13;
                                        activeOption = 2;
                                    }
                                } else if (activeOption != 1) {
                                    cursorIndex2 = 4;
                                    activeOption = 0;
                                }
                                actionFlag = 1;
                                dirtyBits = 1;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (cursorIndex2) {
                                case 0:
                                case 10:
                                    SoundManager.stopAll();
                                    soundPending = false;
                                    return;
                                case 1:
                                    stopTrack();
                                    // With busyLevel at 0 or below, this entry stops the track and
                                    // returns, leaving every flag and the state unchanged. Only a
                                    // playTime of exactly 90000 triggers releaseSound.
                                    if (busyLevel <= 0) {
                                        soundPending = false;
                                        return;
                                    } else if (playTime == 90000L) {
                                        releaseSound((byte) 0);
                                    }
                                    featureFlags &= ~8;
                                    exitRequested2 = false;
                                    activeOption = 1;
                                    cursorIndex2 = 6;
                                    hardMode = true;

                                    if (GameScreen.frameCounter == 0) {
                                        int count = 0;
                                        for (int i = 0; i < foundationDone.length; i++) {
                                            if (foundationDone[i]) {
                                                count++;
                                            }
                                        }
                                        random = new Random(System.currentTimeMillis());
                                        // count must be at least 1, because a modulo by zero
                                        // throws ArithmeticException. So at least one
                                        // foundationDone entry has to be set before this menu
                                        // entry is chosen.
                                        int sub = Math.abs(random.nextInt()) % count;
                                        random = null;
                                        int index;
                                        // Walks to the entry just past the sub-th set flag in
                                        // foundationDone. For example, with {true, true, true,
                                        // false}, count is 3, and a sub of 2 stops with index 2,
                                        // so level becomes 2. A sub of 0 leaves level at 0.
                                        for (index = 0; index < foundationDone.length && sub > 0; index++) {
                                            if (foundationDone[index]) {
                                                sub--;
                                            }
                                        }
                                        level = index;
                                    } else {
                                        // A nonzero frameCounter fixes the level at frameCounter -
                                        // 1. Zero, which the reset in state 37 sets, picks a
                                        // random unlocked level instead.
                                        level = frameCounter - 1;
                                    }
                                    dirtyBits = 1;

                                    gameMode = 6;
                                    exitRequested2 = false;
                                    setScreenState(30);
                                    break;
                                case 2:
                                case 12:
                                    cursorIndex2 = 16;
                                    activeOption = 3;
                                    actionFlag = 1;
                                    break;
                                case 3:
                                    cursorIndex2 = 22;
                                    activeOption = 4;
                                    actionFlag = 1;
                                    break;
                                case 4:
                                    activeOption = 8;
                                    dirtyBits = 1;
                                    setScreenState(15);
                                    break;
                                case 5:
                                    setScreenState(38);
                                    break;
                                case 6:
                                    gameMode = cursorIndex2;

                                    // In auto play, entry 6 goes to state 29 instead of starting a
                                    // game.
                                    if (!autoPlay) {
                                        if (hardMode) {
                                            int count = 0;

                                            for (int i = 0; i < foundationDone.length; i++) {
                                                if (foundationDone[i]) {
                                                    count++;
                                                }
                                            }

                                            if (frameCounter == 0) {
                                                random = new Random(System.currentTimeMillis());
                                                // Same precondition as above: count must not be 0.
                                                // Here level is the random remainder itself, from 0
                                                // to count - 1.
                                                level = Math.abs(random.nextInt()) % count;
                                            } else {
                                                level = frameCounter - 1;
                                            }
                                        }

                                        // This reduces to: bit 8 is set and credits are below
                                        // baseScores[0] * power(10, level). In that case the menu
                                        // stays where it is. For example, with baseScores[0] = 5
                                        // and level 2, starting needs at least 500 credits. When
                                        // bit 8 is clear, nothing is checked.
                                        if ((featureFlags & 8) != 0 && ((featureFlags & 8) == 0 || credits < baseScores[0] * power(10, level))) {
                                            break;
                                        }

                                        exitRequested2 = false;
                                        setScreenState(30);
                                    } else {
                                        setScreenState(29);
                                    }
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    break;
                                case 11:
                                case 31:
                                    resumeTrack();
                                    int state = GameScreen.animationSpeed;
                                    int savedStep = animStep2;
                                    animTick = 0;
                                    animStep2 = -1;
                                    selectPhase = 1;
                                    targetColumn = sourceColumn;
                                    computeTarget(sourceColumn);
                                    drawFrame();
                                    activeColumn = -1;

                                    if (autoPlay) {
                                        dragging2 = true;
                                    }

                                    GameScreen.state = state;
                                    animStep2 = savedStep;
                                    break;
                                case 13:
                                    cursorIndex2 = 22;
                                    activeOption = 4;
                                    musicPlaying = true;
                                    actionFlag = 1;
                                    break;
                                case 14:
                                    setScreenState(55);
                                    break;
                                case 15:
                                    if ((featureFlags & 8) != 0) {
                                        setScreenState(39);
                                    } else {
                                        setScreenState(39);
                                    }
                                    break;
                                case 16:
                                    // Toggles bit 0x10. Turning it on starts track 0 when demoFlag
                                    // is 1 and track 5 otherwise.
                                    if ((featureFlags & 0x10) != 0) {
                                        stopTrack();
                                        featureFlags &= ~0x10;
                                    } else {
                                        featureFlags |= 0x10;

                                        if (demoFlag == 1) {
                                            playTrack(0);
                                        } else {
                                            playTrack(5);
                                        }
                                    }
                                    dirtyBits = 1;
                                    break;
                                case 21:
                                case 25:
                                    // The key queue is emptied first, so the -7 queued here is the
                                    // next key handled. That backs out of the current menu on the
                                    // following pass.
                                    clearKeys();
                                    enqueueKey(-7);
                                    break;
                                case 22:
                                    activeOption = 10;
                                    setScreenState(16);
                                    break;
                                case 23:
                                    activeOption = 11;
                                    setScreenState(17);
                                    break;
                                case 24:
                                    activeOption = 16;
                                    setScreenState(47);
                                    break;
                                case 26:
                                    activeOption = 12;
                                    setScreenState(17);
                                    break;
                                case 27:
                                    activeOption = 13;
                                    setScreenState(17);
                                    break;
                                case 28:
                                    activeOption = 14;
                                    setScreenState(17);
                                    break;
                                case 29:
                                    activeOption = 15;
                                    setScreenState(19);
                                    break;
                                case 30:
                                    activeOption = 17;
                                    setScreenState(48);
                                    break;
                                case 32:
                                    footerSprite = null;
                                    subState = 0;
                                    animationSpeed = 28;
                                    setScreenState(45);
                                    break;
                            }
                            break;
                        case -4:
                        case -2:
                        case 54:
                        case 56:
                            // menu 1 steps with left/right, the others with up/down
                            if (activeOption == 1 ? (key != 54 && key != -4) : (key != 56 && key != -2)) {
                                break;
                            }

                            // menuRanges[m] holds the first and last cursor entry of menu m.
                            // Stepping past the last entry wraps to the first. For a range {22,
                            // 30}, the entry after 30 is 22.
                            if (cursorIndex2 == GameScreen.menuRanges[activeOption][1]) {
                                cursorIndex2 = GameScreen.menuRanges[activeOption][0];
                            } else {
                                cursorIndex2++;
                            }

                            if (activeOption == 3 && demoFlag == 0 && cursorIndex2 == 20) {
                                cursorIndex2 = 21;
                            }
                            // skip entries that do not apply to the current game mode
                            if (activeOption == 4 && GameScreen.demoFlag == 0) {
                                switch (GameScreen.gameMode) {
                                    case 6:
                                        if (cursorIndex2 == 26) {
                                            cursorIndex2 = 29;
                                        }
                                        break;
                                    case 7:
                                        if (cursorIndex2 == 23) {
                                            cursorIndex2 = 26;
                                        } else if (cursorIndex2 == 27) {
                                            cursorIndex2 = 29;
                                        }
                                        break;
                                    case 8:
                                        if (cursorIndex2 == 23) {
                                            cursorIndex2 = 27;
                                        } else if (cursorIndex2 == 28) {
                                            cursorIndex2 = 29;
                                        }
                                        break;
                                    case 9:
                                        if (cursorIndex2 == 23) {
                                            cursorIndex2 = 28;
                                        }
                                        break;
                                }
                            }
                            dirtyBits = 1;
                            break;
                        case -3:
                        case -1:
                        case 50:
                        case 52:
                            if (activeOption == 1 ? (key != 52 && key != -3) : (key != 50 && key != -1)) {
                                break;
                            }

                            // from the first entry of menu 6 jump past the unlocked entries
                            if (activeOption == 6 && cursorIndex2 == GameScreen.menuRanges[activeOption][0]) {
                                // steps - 1 equals the number of leading set flags in
                                // foundationDone[0..3]. With {true, true, false, false} the cursor
                                // moves two entries ahead. With no flags set it stays put. This
                                // branch never wraps to the last entry.
                                int steps = 1;
                                for (int i = 0; i <= 3; i++) {
                                    if (foundationDone[i]) {
                                        steps++;
                                    } else {
                                        break;
                                    }
                                }
                                cursorIndex2 += steps - 1;
                                dirtyBits = 1;
                                break;
                            }

                            if (cursorIndex2 == GameScreen.menuRanges[activeOption][0]) {
                                cursorIndex2 = GameScreen.menuRanges[activeOption][1];
                            } else {
                                cursorIndex2--;
                            }

                            if (activeOption == 3 && GameScreen.demoFlag == 0 && cursorIndex2 == 20) {
                                cursorIndex2 = 19;
                            }
                            // These jumps mirror the downward skips so that the same entries stay
                            // hidden in both directions. For example, in mode 6, stepping up from
                            // 29 reaches 28 and jumps back to 23.
                            if (activeOption == 4 && GameScreen.demoFlag == 0) {
                                switch (GameScreen.gameMode) {
                                    case 6:
                                        if (cursorIndex2 == 28) {
                                            cursorIndex2 = 23;
                                        }
                                        break;
                                    case 7:
                                        if (cursorIndex2 == 28) {
                                            cursorIndex2 = 26;
                                        } else if (cursorIndex2 == 23) {
                                            cursorIndex2 = 22;
                                        }
                                        break;
                                    case 8:
                                        if (cursorIndex2 == 28) {
                                            cursorIndex2 = 27;
                                        } else if (cursorIndex2 == 26) {
                                            cursorIndex2 = 22;
                                        }
                                        break;
                                    case 9:
                                        if (cursorIndex2 == 27) {
                                            cursorIndex2 = 22;
                                        }
                                        break;
                                }
                            }
                            dirtyBits = 1;
                            break;
                    }
                    break;

                case 22:
                case 24:
                case 27:
                    break;
                case 15:
                    switch (key) {
                        case -4:
                        case 54:
                            // On this screen itemIndex is held to 0 or 1.
                            if (itemIndex < 1) {
                                itemIndex++;
                            }
                            dirtyBits = 1;
                            actionFlag = 1;
                            break;
                        case -3:
                        case 52:
                            if (itemIndex > 0) {
                                itemIndex--;
                            }
                            dirtyBits = 1;
                            actionFlag = 1;
                            break;
                        case -7:
                            cursorIndex2 = 4;
                            activeOption = 0;
                            firstRun = true;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 16:
                    switch (key) {
                        case -7:
                            activeOption = 4;
                            cursorIndex2 = 22;
                            firstRun = true;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 47:
                    switch (key) {
                        case -7:
                            activeOption = 4;
                            cursorIndex2 = 24;
                            firstRun = true;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 17:
                case 19:
                case 48:
                    switch (key) {
                        case -4:
                        case 54:
                            // The index into comboSizes is activeOption - 11, so activeOption must
                            // be 11 or more on these screens. itemIndex stays between 0 and
                            // comboSizes entry - 1.
                            if (itemIndex < comboSizes[activeOption - 11] - 1) {
                                itemIndex++;
                                dirtyBits = 1;
                                actionFlag = 1;
                            }
                            break;
                        case -3:
                        case 52:
                            if (itemIndex > 0) {
                                itemIndex--;
                                dirtyBits = 1;
                                actionFlag = 1;
                            }
                            break;
                        case -7:
                            switch (state) {
                                case 17:
                                    cursorIndex2 = 23 + (activeOption - 11);
                                    break;
                                case 19:
                                    cursorIndex2 = 29;
                                    break;
                                case 48:
                                    cursorIndex2 = 30;
                                    break;
                            }
                            firstRun = true;
                            activeOption = 4;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 18:
                    firstRun = true;
                    setScreenState(11);
                    break;

                default:
                    break;
            }
        }
    }

    private static void syncLastSeen() {
        // lastSeen catches up with score at most once every 30 animation ticks (ticks 0, 30, 60
        // and so on). This happens only on state 2 while no drag is in progress.
        if (state == 2 && dragCount == 0 && (lastSeen != score) && (animTick % 30 == 0)) {
            lastSeen = score;
        }
    }

    static boolean initialized = false;
    public static boolean musicPlaying;
    public static long playTime;
    static byte busyLevel;
}
