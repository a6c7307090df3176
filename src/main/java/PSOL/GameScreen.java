package PSOL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import jukebox.CMIDlet;

// Main game canvas. Holds the game state (board, cards, score) and the music playback.
public final class GameScreen extends GameCanvas implements Runnable {

    // MIME type of each track in SOUND.pak
    public static final String[] TRACK_MIME_TYPES = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi"
    };
    /**
     * -1 means no track is loaded. Valid tracks are 0..7, one per entry of TRACK_MIME_TYPES.
     */
    static int currentTrack = -1;

    static Player musicPlayer = null;
    // size and offset of each track inside rawBytes
    static int[] pileSizes = new int[8];
    static int[] cellValues = new int[8];
    static int maxTrackSize;
    static byte[] rawBytes;
    /**
     * resumeTrack does nothing unless this is true. Both playTrack and resumeTrack clear it.
     */
    static boolean initialized = false;
    static long savedMediaTime = 0L;

    public static boolean paused = false;
    public static int menuSelection = 0;
    public static int menuScroll = 0;
    public static boolean running = true;
    public static boolean firstRun = true;
    public static int animationSpeed = 2;
    public static int savedLevel;
    public static boolean dirty;
    public static boolean[] keyHeld = new boolean[4];
    public static int[] cardIndexes;
    public static int delay = 0;
    public static int level;
    public static int frameCounter;
    public static boolean hardMode;
    public static int combo = 0;
    public static int[] palette = new int[]{171520, 10354688, 10387712, 14238};

    public static SpriteSheet currentScreen;
    public static boolean fireHeld;
    public static boolean autoPlay;
    public static boolean exitRequested;
    public static boolean gameOver;
    public static boolean dragging;
    public static boolean confirmPending;
    public static boolean flagM;
    public static boolean animating;
    public static boolean flagO;
    public static boolean cardDrawn;
    public static boolean exitRequested2;
    public static int cursorX;
    public static int cursorY;
    public static SpriteSheet bigFont;
    public static SpriteSheet smallFont;
    public static SpriteSheet fontTiny;
    public static SpriteSheet bottomSprite;
    public static SpriteSheet helpScreen;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet footerSprite;
    public static SpriteSheet creditsScreen;
    public static SpriteSheet backdropSprite;
    public static SpriteSheet backgroundSprite;
    public static SpriteSheet cardSprites;
    public static SpriteSheet aboutScreen;
    public static SpriteSheet buttonSprites;
    public static GameState cursor;
    public static GameState gameButtons;
    public static GameState actionMenu;
    public static GameState hudButtons;
    public static String[] strings;
    public static String[] labels;
    public static int gameMode;
    public static Image logoImage;
    public static Image splashImage;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics screenGraphics2;
    public static int idleCounter;
    public static int cycleDirection;
    public static int bounceOffset;
    public static int[] comboSizes;
    public static boolean[] keyPressed;
    public static boolean[] foundationDone;
    public static int[] foundationTargets;
    public static int[] levelModes;
    public static int[] bestScores;
    public static int[] pieceX;
    public static int[] clearCounts;
    public static int levelIndex;
    public static int[] multipliers;
    public static int[] baseScores;
    public static int[] modeDivisors;
    public static int[][] levelRanges;
    public static int[][] menuRanges;
    public static int[] cardValues;
    public static int[][] cellOffsets;
    public static final boolean[] repeatableKeys;
    public static int state;
    public static int subState;
    public static int pendingEvent;
    public static CMIDlet midlet;
    public static int cursorIndex2;
    public static int roundIndex;
    public static int count;
    public static int[][] boardGrid;
    public static int bonus;
    public static int[][] moveHistory;
    public static int delay2;
    public static int moveIndex;
    public static int[] columnCounts;
    public static int[] columnCounts2;
    public static boolean[] cardAvailable;
    public static int[][] foundations;
    public static int[][] handCards;
    public static int[][][] boardCells;
    public static int boardSize;
    public static int[][][] bankStacks;
    public static int[] cardSeen;
    public static int[] heldCards;
    public static int emptyPileCount;
    public static int fadeStep;
    public static int[] pendingCards;
    public static int dealCountdown;
    public static int dealRows;
    public static int discardCount;
    public static int frameLimit;
    public static int[] hintMoves;
    public static int[] columnOffsets;
    public static int[] blockedFlags;
    public static int[] bonusLeft;
    public static int animStep;
    public static Random random;
    public static int deckRemaining;
    public static int animTick;
    public static int animTarget;
    public static int animStep2;
    public static int iconMode;
    public static int lastAction;
    public static int exitFlag;
    public static int activeColumn;
    public static int activeRow;
    public static int scoreDirty;
    public static int dragMode;
    public static boolean actionPending;
    public static int scrollX;
    public static int dragCount;
    public static int columnX;
    public static int bossTimer;
    public static int dropY;
    public static int sourceColumn;
    public static int targetColumn;
    public static int cardX;
    public static int cardY;
    public static int cursorIndex;
    public static int currentX2;
    public static int currentY2;
    public static int animFrame;
    public static int animTotal;
    public static int shakeAmount;
    public static int flashTimer;
    public static int bonusPoints;
    public static int bonusTimer;
    public static int dragOrigin;
    public static int autoFlag;
    public static int handOpen;
    public static int credits;
    public static int score;
    public static int bonusTimer2;
    public static int deckState;
    public static int actionFlag;
    public static int dirtyBits;
    public static int featureFlags;
    public static int activeOption;
    public static int itemIndex;
    public static int demoFlag;
    public static int hintCounter;
    public static boolean musicPlaying;
    public static int flashTimer2;
    public static boolean autoSort;
    public static int cardWidth;
    public static int cardHeight;
    public static int bufferX;
    public static int bufferY;
    public static int cellSize;
    public static int boardLeft;
    public static int boardTop;
    public static int boardOriginX;
    public static int foundationY;
    public static int baseX;
    public static int baseY;
    public static int cardGap;
    public static int hudY;
    public static long frameStart;
    public static int baseGain;
    public static int bestScore;
    public static int bestLevel;
    public static int queuedKey;
    public static int jumpDistance;
    public static int fallDistance;
    static boolean introShown;
    public static int currentSlot;
    public static int[] kickOffsetsX;
    public static int[] kickCounts;
    public static int introStep;
    static final int[] bandColors;
    static final int[] bandOffsets;
    static int renderPass;
    static int animationFrame;
    static int[] actionUsage;
    static int lastSeen;
    static boolean soundPending;
    static short[] cosineTable;
    public static long elapsedMillis;
    public static long elapsedSeconds;
    static byte busyLevel;
    static Image loadingImage;
    public static int[] animTable;
    public static int[] scratchB;
    public static int[] currentX;
    public static int[] currentY;
    public static int flagA;
    public static int flagB;
    public static int[] extraTable;
    public static int[] extraTable2;
    public static boolean debugFlag;
    static boolean autoMoving;

    static {
        int[] slotOrder = {0, 1, 2};
        int[] speedSteps = {33, 66, 100, 200, 400, 800};
        comboSizes = new int[]{6, 4, 5, 4, 4, 3, 2, 2};
        foundationTargets = new int[]{0, 1000, 10000, 100000};
        levelModes = new int[]{7, 8, 9, 6};
        int[] keyCodes = {83, 81, 85, 84};
        bestScores = new int[]{0, 0, 0, 0, 0};
        multipliers = new int[]{3, 4, 5, 6, 8, 10, 13, 16, 20};
        baseScores = new int[]{10, 20, 35, 50, 65, 80, 100, 115, 135};
        modeDivisors = new int[]{200, 200, 330, 330};
        levelRanges = new int[][]{{147, 146, 7, 8, 1, 2}, {3, 4, 5, 6}, {147, 10, 7, 8, 14, 2},
            {24, 25, 42, 26, 38, 81}, {15, 19, 41, 81}, {10, 12}, {120, 121, 122, 123, 124},
            {24, 25, 42, 26, 81}};
        menuRanges = new int[][]{{0, 5}, {6, 9}, {10, 15}, {16, 21}, {22, 25}, {31, 32}, {33, 37}, {38, 42}};
        // There are 52 values, each with a rank 1..13 in the low four bits and a group 0..3 in
        // bits 4-5. For example, 35 gives group (35 & 48) >> 4 = 2 and rank 3. The bank code reads
        // that group the same way.
        cardValues = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
            59, 60, 61};
        cellOffsets = new int[][]{{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
        repeatableKeys = new boolean[]{false, false, true, false, false, false, false, false, false, false, false, true,
            true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
            false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false, true,
            true, true, true, true, true, false, false, false, false, false, false, true, true, false, true, true,
            true, true, false};
        credits = 100;
        demoFlag = -1;
        hintCounter = 0;
        queuedKey = -1;
        introShown = false;
        kickOffsetsX = new int[]{-1, -1, -1, -1, 1, 1};
        kickCounts = new int[]{3, 3, 6};
        introStep = -1;
        bandColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        bandOffsets = new int[320];
        renderPass = 0;
        animationFrame = 0;
        actionUsage = null;
        lastSeen = 0;
        soundPending = false;
        cosineTable = null;
        elapsedMillis = 0L;
        elapsedSeconds = 90000L;
        busyLevel = 0;
        loadingImage = null;
        autoMoving = false;
    }

    // load SOUND.pak into memory and read the size and offset of each track
    private static void loadSoundData() {
        Object midiData = null;

        try {
            InputStream inputStream;
            // SOUND.pak starts with a 32-byte header of eight little-endian 32-bit track sizes,
            // followed by the tracks back to back. The file size comes from available() and a
            // single read() call; any failure is swallowed, so rawBytes may stay null or be only
            // partly filled.
            rawBytes = new byte[(inputStream = Resources.anchor.getClass().getResourceAsStream("/PSOL/SOUND.pak"))
                .available()];
            inputStream.read(rawBytes);
            maxTrackSize = 0;

            for (int i = 0; i < 8; i++) {
                pileSizes[i] = (rawBytes[i << 2] & 255) + ((rawBytes[(i << 2) + 1] & 255) << 8) + ((rawBytes[(i << 2) + 2] & 255) << 16)
                    + ((rawBytes[(i << 2) + 3] & 255) << 24);
                if (i != 0) {
                    // Each track starts where the previous one ends. With sizes 100 and 200, the
                    // offsets are 32, 132 and 332.
                    cellValues[i] = cellValues[i - 1] + pileSizes[i - 1];
                } else {
                    // The first track starts right after the 8 × 4 = 32-byte header.
                    cellValues[i] = 32;
                }

                if (pileSizes[i] > maxTrackSize) {
                    maxTrackSize = pileSizes[i];
                }
            }

        } catch (Exception ignored) {
        }
    }

    // load track chunk from rawBytes
    private static void loadTrack(int trackIndex) {
        try {
            // Copies this track's slice so the player stream holds only that track. A bad size or
            // offset throws here and leaves the current player untouched.
            byte[] trackData = new byte[pileSizes[trackIndex]];
            System.arraycopy(rawBytes, cellValues[trackIndex], trackData, 0, pileSizes[trackIndex]);
            // The previous player is closed before a new one is made, so only one Player exists at
            // a time.
            if (musicPlayer != null) {
                musicPlayer.close();
            }

            // If createPlayer throws, musicPlayer stays null. playTrack's prefetch() then fails
            // into its own catch, and currentTrack is not set.
            musicPlayer = null;
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(trackData, 0, pileSizes[trackIndex]),
                TRACK_MIME_TYPES[trackIndex]);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void stopTrack() {
        // Only a track index in 0..7 counts as loaded. With currentTrack at -1, a non-null player
        // is left alone here.
        if (currentTrack < 8 && currentTrack >= 0 && musicPlayer != null) {
            try {
                // stop() is only called on a started player; close() follows in every case.
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }

                musicPlayer.close();
                musicPlayer = null;
                System.gc();
                // currentTrack is reset only after close() succeeds. If close() throws, the old
                // index is kept.
                currentTrack = -1;
            } catch (Exception ignored) {
            }
        }
    }

    // stop current + load + start trackIndex, if music is enabled
    private static void playTrack(int trackIndex) {
        // Any pending resume is cancelled first, even when music is off and nothing is played.
        initialized = false;
        // Bit 16 of featureFlags enables music. When it is clear, no track is started or stopped.
        if ((featureFlags & 16) == 0) {
            return;
        }

        System.gc();
        if (trackIndex < 0 || trackIndex >= 8) {
            return;
        }

        try {
            stopTrack();
            loadTrack(trackIndex);
            musicPlayer.prefetch();
            musicPlayer.start();
            currentTrack = trackIndex;
        } catch (Exception ignored) {
        }
    }

    // has the track music been Prefetched?
    private static boolean isTrackPrefetched() {
        if (musicPlayer != null && musicPlayer.getState() == Player.PREFETCHED) {
            return true;
        } else {
            return false;
        }
    }

    // has the track music STARTED?
    private static boolean isTrackPlaying() {
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    // resume the current track from the saved media time, restarting it if that fails
    private static void resumeTrack() {
        // The index is captured before the fallback, because stopTrack resets currentTrack to -1
        // and would otherwise lose which track to restart.
        int track = currentTrack;
        // This only runs while a resume is pending. The flag is cleared before start() so a second
        // call does not resume twice.
        if (!initialized) {
            return;
        }

        try {
            // A player that is not PREFETCHED cannot be repositioned and started, so the restart
            // path in the catch is forced instead.
            if (!isTrackPrefetched()) {
                throw new Exception();
            }

            initialized = false;
            // setMediaTime takes microseconds, so savedMediaTime must be stored in microseconds.
            musicPlayer.setMediaTime(savedMediaTime);
            musicPlayer.start();
        } catch (Exception e) {
            stopTrack();
            playTrack(track);
        }

        // The saved position is used once and then dropped, whether the resume succeeded or fell
        // back to a restart.
        savedMediaTime = 0L;
    }

    // card move animation steps below
    private static void undoMove() {
        switch (animStep2) {
            case 0 -> {
                currentY2++;
                ++currentX2;
                drawFrame();
            }
            case 1 -> {
                currentX2++;
                currentY2++;
                drawFrame();
            }
            case 2 -> {
                currentY2++;
                drawFrame();
            }
            case 3 -> {
                // The source encoding is checked in order, and the first match wins. Below
                // boardSize is a board column, 74..77 is a foundation slot, 8..71 is a bank stack,
                // and anything else is the hand slot at dealCountdown.
                if (sourceColumn < boardSize) {
                    int top = columnCounts2[sourceColumn] - 1;
                    heldCards[0] = boardCells[sourceColumn][top][1];
                    // Removing the only card empties the column, so the empty-pile count goes up.
                    if (top == 0) {
                        ++emptyPileCount;
                    }

                    boardCells[sourceColumn][top][0] = 0;
                    boardCells[sourceColumn][top][1] = 0;
                    --columnCounts2[sourceColumn];
                    if (gameMode != 9) {
                        layoutColumn(sourceColumn);
                    }
                } else if (sourceColumn >= 74 && sourceColumn <= 77) {
                    heldCards[0] = foundations[sourceColumn - 74][1];
                    foundations[sourceColumn - 74][0] = 0;
                    foundations[sourceColumn - 74][1] = 0;
                    ++emptyPileCount;
                } else if (sourceColumn >= 8 && sourceColumn < 72) {
                    // Bits 4-5 of the column code pick the bank stack. For example, 40 & 48 = 32,
                    // and 32 >> 4 = 2.
                    int suit = (sourceColumn & 48) >> 4;
                    int top = columnCounts[suit] - 1;
                    heldCards[0] = bankStacks[suit][top][1];
                    bankStacks[suit][top][0] = 0;
                    bankStacks[suit][top][1] = 0;
                    --columnCounts[suit];
                    // Taking a card off a bank stack subtracts the same amount that rollbackMove
                    // adds when placing on the hand in mode 7.
                    score -= multipliers[levelIndex] * power(10, level);
                    scoreDirty = 1;
                } else {
                    heldCards[0] = handCards[dealCountdown][1];

                    int slot;
                    // Closes the gap left at dealCountdown by shifting later hand entries down one
                    // slot. The freed last slot is then zeroed.
                    for (slot = dealCountdown; slot < dealRows - 1; ++slot) {
                        handCards[slot][1] = handCards[slot + 1][1];
                        handCards[slot][0] = handCards[slot + 1][0];
                    }

                    handCards[dealRows - 1][1] = 0;
                    handCards[dealRows - 1][0] = 0;
                    --dealRows;
                    if (gameMode == 7) {
                        score -= multipliers[levelIndex] * power(10, level);
                        scoreDirty = 1;
                    }

                    if (autoFlag == 1) {
                        autoSort = true;
                    } else {
                        autoSort = false;
                    }

                    updateIdleTimer();
                }

                dragOrigin = sourceColumn;
                // The source is highlighted for this one frame only and reset to -1 right after
                // drawing.
                activeColumn = sourceColumn;
                ++currentY2;
                dragMode = 1;
                dragCount = 1;
                drawFrame();
                activeColumn = -1;
            }
            case 4 -> {
                drawFrame();
                currentX2 += 3;
                currentY2--;
            }
            case 5 -> {
                dragMode = 0;
                drawFrame();
                currentX2 += 3;
                currentY2--;
            }
            default -> {

            }
        }

        --animStep2;
    }

    private static void rollbackMove() {
        // This is only valid while animStep2 is 0..5, since kickOffsetsX has six entries. The
        // first three steps move the card up by 1 and the last three move it down by 1.
        currentY2 += kickOffsetsX[5 - animStep2];
        switch (animStep2) {
            case 0 -> {
                dragOrigin = -1;
                currentX2 -= 3;
                drawFrame();
                activeColumn = -1;
                if (confirmPending) {
                    confirmPending = false;
                }
            }
            case 1 -> {
                dragMode = 1;
                currentX2 -= 3;
                drawFrame();
            }
            case 2 -> {
                if (targetColumn < boardSize) {
                    int top;
                    // A count of 0 means the target column was empty, so placing cards there
                    // lowers the empty-pile count.
                    if ((top = columnCounts2[targetColumn] - 1) < 0) {
                        --emptyPileCount;
                    }

                    for (int offset = 0; offset < dragCount; ++offset) {
                        // Every held card is appended in order with flag 3. The column's cell
                        // array must have room for dragCount more cards.
                        boardCells[targetColumn][top + 1 + offset][0] = 3;
                        boardCells[targetColumn][top + 1 + offset][1] = heldCards[offset];
                        ++columnCounts2[targetColumn];
                        heldCards[offset] = 0;
                    }

                    if (gameMode != 9) {
                        layoutColumn(targetColumn);
                        // After layout, the card's Y snaps to the new top of the target column,
                        // replacing the accumulated offsets.
                        currentY2 = boardTop + hudY + columnOffsets[targetColumn] - cardHeight;
                    }

                    playTrack(2);
                } else if (targetColumn == 72) {
                    if (gameMode == 7) {
                        // The condition reduces to "not autoplay, or not the last autoplay round".
                        // On the last round the sound is skipped, but score and gameOver are still
                        // applied.
                        if (!autoPlay || autoPlay && roundIndex < count - 1) {
                            playTrack(4);
                        }

                        score += multipliers[levelIndex] * power(10, level);
                        gameOver = true;
                    }

                    ++dealRows;

                    int slot;
                    // Opens a slot at dealCountdown by shifting up entries whose flag bit 0 is
                    // set. When the loop runs, slot ends equal to dealCountdown.
                    for (slot = dealRows - 1; slot > dealCountdown; --slot) {
                        if ((handCards[slot - 1][0] & 1) != 0) {
                            handCards[slot][1] = handCards[slot - 1][1];
                            handCards[slot][0] = handCards[slot - 1][0];
                        }
                    }

                    flashTimer2 = 1;
                    handCards[slot][1] = heldCards[0];
                    handCards[slot][0] = 3;
                    if (gameMode != 7) {
                        playTrack(2);
                    }
                } else if (targetColumn >= 74 && targetColumn <= 77) {
                    foundations[targetColumn - 74][0] = 3;
                    foundations[targetColumn - 74][1] = heldCards[0];
                    // The foundation slot is assumed to be empty, so the count is lowered without
                    // checking.
                    --emptyPileCount;
                    heldCards[0] = 0;
                    playTrack(2);
                } else {
                    // The bank stack comes from bits 4-5 of the card value itself, not from
                    // targetColumn.
                    int suit = (heldCards[0] & 48) >> 4;
                    int height = columnCounts[suit];
                    bankStacks[suit][height][0] = 3;
                    bankStacks[suit][height][1] = heldCards[0];
                    ++columnCounts[suit];
                    scoreDirty = 1;
                    playTrack(4);
                }

                activeColumn = targetColumn;
                dragCount = 0;
                dragMode = 0;
                drawFrame();
                activeColumn = -1;
            }
            case 3 -> drawFrame();

            case 4 -> {
                currentX2--;
                drawFrame();
            }
            case 5 -> {
                currentX2--;
                drawFrame();
            }
            default -> {

            }
        }

        --animStep2;
    }

    private static void pickUpCard() {
        activeColumn = sourceColumn;
        switch (animStep2) {
            case 0 -> {
                int slot;
                // Shifts the held cards up so heldCards[0] is always the most recently picked
                // card. heldCards must be longer than dragCount.
                for (slot = dragCount; slot > 0; --slot) {
                    heldCards[slot] = heldCards[slot - 1];
                }

                // The source column must be non-empty, or slot is -1 and the array access throws.
                // Taking the last card raises the empty-pile count.
                if ((slot = columnCounts2[sourceColumn] - 1) == 0) {
                    ++emptyPileCount;
                }

                heldCards[0] = boardCells[sourceColumn][slot][1];
                boardCells[sourceColumn][slot][0] = 0;
                boardCells[sourceColumn][slot][1] = 0;
                --columnCounts2[sourceColumn];
                if (gameMode != 9) {
                    layoutColumn(sourceColumn);
                }

                ++dragCount;
                dragMode = 1;
                activeColumn = sourceColumn;
                drawFrame();
                if (columnX == 1) {
                    columnX = 0;
                }
            }

            case 1 -> {
                currentX2 -= 5;
                drawFrame();
                // Card values start at 1, so 1 is subtracted to get the icon index.
                drawIcon(screenGraphics, heldCards[0] - 1, currentX2 - 10, currentY2 - 4, false);
            }

            case 2 -> {
                currentX2 += 13;
                currentY2 -= 4;
                drawFrame();
                drawIcon(screenGraphics, heldCards[0] - 1, currentX2 - 10, currentY2 - 4, false);
            }
            default -> {

            }
        }

        --animStep2;
    }

    private static void putBackCard() {
        if (blockedFlags[targetColumn] == 0) {
            // Only valid for animStep2 0..2, since kickCounts has three entries. A blocked target
            // makes the card rise by 2 each step instead.
            currentY2 += kickCounts[2 - animStep2];
        } else {
            currentY2 -= 2;
        }

        // The post-decrement makes the switch test the value from before this call's decrement.
        switch (animStep2--) {
            case 0 -> {
                dragMode = 1;
                int top;
                if ((top = columnCounts2[sourceColumn] - 1) < 0) {
                    --emptyPileCount;
                }

                boardCells[sourceColumn][top + 1][1] = heldCards[0];
                boardCells[sourceColumn][top + 1][0] = 3;
                ++columnCounts2[sourceColumn];
                if (gameMode != 9) {
                    layoutColumn(sourceColumn);
                }

                // Shifts the remaining held cards down over the returned one. This reads
                // heldCards[dragCount], so the array must be longer than dragCount.
                for (int slot = 0; slot < dragCount; ++slot) {
                    heldCards[slot] = heldCards[slot + 1];
                }

                --dragCount;
                activeColumn = sourceColumn;
                currentY2 += 10;
                drawFrame();
                activeColumn = -1;
            }
            default -> {

            }
        }
    }

    private static void toggleDrag() {
        // Bit 1 of the step gives the drag state. Steps 3 and 2 give 0, and steps 1 and 0 give 1;
        // for example, 6 (binary 110) gives 0.
        dragMode = 1 - (animStep2 >> 1 & 1);
        drawFrame();
        --animStep2;
    }

    /**
     * This runs from step 6 down to 0. A hand card is lifted in step 6 and put back in step 2 at
     * the same dealCountdown slot. X moves +21 then -21, and the jumpDistance offsets cancel, so
     * the card ends where it started.
     */
    private static void finishMove() {
        switch (animStep2) {
            case 0 -> {
                currentX2 -= 7;
                currentY2--;
                currentX2 -= jumpDistance;
                currentY2 -= jumpDistance;
                dragMode = 1;
                activeColumn = 72;
                drawFrame();
            }
            case 1 -> {
                currentX2 -= 7;
                currentY2--;
                dragMode = 1;
                activeColumn = 72;
                drawFrame();
            }
            case 2 -> {
                ++dealRows;

                int i;
                for (i = dealRows - 1; i > dealCountdown; --i) {
                    if ((handCards[i - 1][0] & 1) != 0) {
                        handCards[i][1] = handCards[i - 1][1];
                        handCards[i][0] = handCards[i - 1][0];
                    }
                }

                flashTimer2 = 1;
                handCards[i][1] = heldCards[0];
                handCards[i][0] = 3;
                dragCount = 0;
                currentX2 -= 7;
                currentY2 += 2;
                dragMode = 1;
                drawFrame();
                activeColumn = -1;
            }
            case 3, 4, 5 -> {
                dragMode = 1;
                currentX2 += 7;
                activeColumn = 72;
                drawFrame();
            }
            case 6 -> {
                // The offset comes from dealCountdown before the decrement; for example, 17 >> 3 =
                // 2. Step 0 subtracts the same amount.
                jumpDistance = dealCountdown >> 3;
                currentX2 += jumpDistance;
                currentY2 += jumpDistance;
                dragMode = 1;
                drawFrame();
                // dealCountdown is decremented before reading, so the card is taken from the slot
                // below the old value. It must be at least 1 here.
                dealCountdown--;
                heldCards[0] = handCards[dealCountdown][1];
                dragCount = 1;

                int k;
                for (k = dealCountdown; k < dealRows - 1; ++k) {
                    handCards[k][1] = handCards[k + 1][1];
                    handCards[k][0] = handCards[k + 1][0];
                }

                handCards[dealRows - 1][1] = 0;
                handCards[dealRows - 1][0] = 0;
                --dealRows;
                if (autoFlag == 1) {
                    autoSort = true;
                } else {
                    autoSort = false;
                }

                updateIdleTimer();
            }
            default -> {
            }
        }
        animStep2--;
    }
}
