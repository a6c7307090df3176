package PSOL;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import jukebox.CMIDlet;

// Main game canvas: runs the frame loop, switches screen states, loads the stage resources and draws
// the arrows, labels, result screen and playing field.
public final class GameScreen extends GameCanvas implements Runnable {

    /** Classic solitaire: 13 ranks x 4 suits. */
    private static final int DECK_SIZE = 52;

    static int currentTrack = -1;
    static int[] cellValues = new int[8];
    public static boolean leaving = false;
    public static boolean paused = true;
    public static boolean seeVendor = true;
    public static int rotateSpeed = 2;
    public static boolean needsRedraw;
    public static int level;
    public static int frameCount;
    public static int combo = 0;
    public static int[] palette = {
        171520, 10354688, 10387712, 14238
    };
    public static boolean fire;
    public static boolean autoPlay;
    public static boolean undoLocked;
    public static boolean undoUsed;
    public static boolean dragging;
    public static boolean animating;
    public static boolean overlayShown;
    public static boolean exiting;
    public static boolean exitRequested;
    public static Sprite bottomPanel;
    public static Sprite smallFont;
    public static Sprite supportTextName;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static Sprite footerSprite;
    public static Sprite creditsScreen;
    public static Sprite backdropSprite;
    public static Sprite backgroundSprite;
    public static Sprite cardSprites;
    public static Sprite aboutScreen;
    public static GameState cursor;
    public static GameState actionMenu;
    public static GameState levelMarker;
    public static String[] hints;
    public static String[] captions;
    public static int gameMode;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics screenGraphics2;
    public static int menuIndex;
    public static int menuOffset;
    public static boolean[] touchX;
    public static boolean[] touchY;
    public static int[] touchZ;
    public static int[] touchW;
    public static int levelIndex;
    public static int[] baseScores;
    public static int pauseStage;
    public static CMIDlet midlet;
    public static int hintStep;
    public static int plane;
    public static int moveX;
    public static int[][] boardGrid;
    public static int[][] moveHistory;
    public static int undoCount;
    public static int moveIndex;
    public static int[] columnCounts;
    public static int[] pileCounts;
    public static boolean[] fillStock;
    public static int[][] foundations;
    public static int[][] stockStack;
    public static int[][][] boardCells;
    public static int boardSize;
    public static int[][][] bankStacks;
    public static int[] fillBank;
    public static int[] itemLinger;
    public static int handSize;
    public static int[] handCards;
    public static int dealCount;
    public static int gameResult;
    public static int[] hintMoves;
    public static int[] stockLeft;
    public static int[] lockRow;
    public static int[] activeRow;
    public static int animStep;
    public static int animTick;
    public static int animTarget;
    public static int animMax;
    public static int moveCounter;
    public static int scoreCounter;
    public static int nextMode;
    public static int changedPile;
    public static int backgroundDirty;
    public static int pauseUnit;
    public static int timerStep;
    public static boolean hintChanged;
    public static int blinkTimer;
    public static int blinkPhase;
    public static int confirmPending;
    public static int stockIndex;
    public static int sourceColumn;
    public static int targetColumn;
    public static int cursorX;
    public static int cursorY;
    public static int credits;
    public static int menuDirty;
    public static int dirty;
    public static int optionsFlags;
    public static int itemIndex;
    public static int menuCursor;
    public static int demoFlag;
    public static int selectedCount;
    public static int columnWidth;
    public static int columnGap;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int stackRowY;
    public static long frameStart;
    public static int queuedTrack;
    static boolean looping;
    static short[] sinTable;
    public static long elapsedTime;
    static byte soundState;
    public static int[] animTable;
    public static int[] scratchTable;
    public static int[] currentX;
    public static int[] currentY;
    public static int[] extraTable;
    public static int[] spareTable;
    static boolean cardRevealed;

    public final void run() {
        soundState = getSoundState((byte) 0);
        screenGraphics = getGraphics();
        looping = true;
        while (looping) {
            // While paused no input or painting happens; the loop only polls every 50 ms.
            if (paused) // paused: stop the music and remember the track to restart it later
            {
                if (isTrackPlaying()) {
                    queuedTrack = currentTrack;
                    stopTrack();
                }
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {
                }
                continue;
            }

            frameStart = System.currentTimeMillis();
            Thread.yield();
            updateTimer();
            // The queued track is cleared even while leaving, so it is never played after shutdown
            // has begun.
            if (queuedTrack >= 0) {
                if (!leaving) playTrack(queuedTrack);
                queuedTrack = -1;
            }
            handleInput();
            paintScreen(screenGraphics);
            flushGraphics();
            try {
                Thread.sleep(50L);
            } catch (Exception exception) {
            }
            // Sleeps first, then busy-waits until 50 ms have passed since frameStart, so a frame
            // never takes less than 50 ms.
            for (; System.currentTimeMillis() - frameStart < 50L; Thread.yield());
        }

        // Teardown runs only after the loop stops: music is stopped and the large images and
        // sprites are released before the MIDlet is destroyed.
        stopTrack();
        releaseSplashImage();
        releaseGameSprites();
        backBuffer = null;
        AppHost.instance = null;
        System.gc();
        midlet.destroyApp(false);
    }

    /**
     * Every path that reaches the end stores the state in pauseStage. The early returns in state 2
     * leave pauseStage unchanged, so the stage it was in still drives the next step.
     */
    private static void setScreenState(int state) {
        animTick = 0;
        switch (state) {
            case 2:
                rotateSpeed = 2;
                // State 2 does not always settle: a pending confirm in stage 10, 7 or 9, or a
                // pending deal in stage 6, is carried out instead.
                if (pauseStage == 10 && confirmPending == 1) {
                    dropCards();
                    return;
                }
                if (pauseStage != 7 && pauseStage != 9 || confirmPending != 1) {
                    if (pauseStage == 6 && nextMode == 1) {
                        nextMode = 0;
                        dealStock();
                        return;
                    }
                    if (fire) {
                        fire = false;
                        return;
                    }
                    break;
                }
                onAction(true);
                return;

            case 3:
                playTrack(1);
                if (gameMode != 8) {
                    animTarget = 40;
                    animMax = 40;
                    break;
                }
                animTarget = 60;
                animMax = 60;
                break;

            case 4:
                animMax = 6;
                animTarget = 6;
                break;

            case 5:
                if (!undoUsed) {
                    animTarget = 5;
                    animMax = 5;
                    break;
                }
                animMax = 0;
                break;

            case 6:
                animMax = animTarget;
                break;

            case 7:
                animMax = 5;
                selectedCount++;
                if (selectedCount > 1) {
                    cursorY -= 12;
                }
                break;

            case 8:
                animMax = 5;
                selectedCount--;
                if (selectedCount > 0 && lockRow[targetColumn] == 0) {
                    cursorY += 12;
                }
                break;

            case 9:
                animMax = 0;
                selectedCount++;
                if (selectedCount > 1 && lockRow[targetColumn] == 0) {
                    cursorY -= 12;
                }
                break;

            case 10:
                animMax = 0;
                selectedCount--;
                cursorY -= 12;
                break;

            case 11:
                menuOffset = 0;
                if (demoFlag == 1 && itemIndex != 1 && !seeVendor) {
                    playTrack(0);
                }
                seeVendor = false;
                menuDirty = 1;
                dirty = 1;
                break;

            case 13:
                animMax = 8;
                break;

            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                menuCursor = 0;
                // fall through
            case 16:
            case 47:
                menuDirty = 1;
                break;

            case 21:
                animTarget = 6;
                animMax = 6;
                break;

            case 22:
                animMax = 10;
                animTarget = 10;
                break;

            case 23:
                animMax = 4;
                break;

            case 24:
                animMax = 4;
                break;

            case 27:
                animMax = 10;
                animTarget = 10;
                break;

            case 28:
                animTarget = 1;
                animMax = 1;
                break;

            case 29:
                animMax = 6;
                animTarget = 6;
                break;

            case 30:
            case 45:
                animTarget = 3;
                animMax = 3;
                break;

            case 31:
                animMax = 7;
                // Records the move before advance(), which resets undoLocked and cardRevealed for
                // the new move.
                moveHistory[moveIndex][0] = sourceColumn;
                moveHistory[moveIndex][1] = targetColumn;
                moveHistory[moveIndex][2] = 1;
                advance();
                cursor.selectedItem = -1;
                cursor.hoverItem = -1;
                cursor.setMode(1);
                cursor.setPosition(cursorX, cursorY);
                break;

            case 33:
                actionMenu.selectedItem = -1;
                actionMenu.setMode(0);
                if (gameMode == 9) {
                    targetColumn = 72;
                }
                // Column x comes from targetColumn >> 4. Example: the forced 72 gives column 4, so
                // x is boardOriginX + 4 * (columnWidth + columnGap).
                actionMenu.setPosition(boardOriginX + (targetColumn >> 4) * (columnWidth + columnGap),
                        stackRowY + 10);
                animTarget = 16;
                animMax = 16;
                break;

            case 34:
                level = combo;
                dirty = 1;
                break;

            case 35:
                // touchZ and touchW hold 4 entries, so this needs gameMode in 6..9.
                touchZ[gameMode - 6]++;
                dirty = 1;
                break;

            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 49:
            case 50:
            case 55:
                dirty = 1;
                break;

            case 42:
                menuIndex = 0;
                touchX[level] = true;
                break;

            case 43:
                touchW[gameMode - 6]++;
                touchZ[gameMode - 6]++;
                clearKeys();
                scoreMove();
                if (gameMode != 6 && gameMode != 8) {
                    break;
                }
                cardSprites.style = 0;
                levelMarker.hoverItem = -1;
                levelMarker.selectedItem = -1;
                levelMarker.setMode(0);
                levelMarker.setPosition(boardOriginX - 70, boardOriginY + 20);
                break;

            case 44:
                // The message is drawn before the sprites are dropped, and no code after this
                // point draws with them.
                drawPanel(1, 140, 237, 38);
                smallFont.style = 1;
                smallFont.drawLabel(screenGraphics, hints[44], 120, 170, 17);
                smallFont.style = 0;
                backdropSprite = null;
                aboutScreen = null;
                actionMenu = null;
                cardSprites = null;
                System.gc();
                break;

            case 53:
                animMax = 6;
                animTarget = 6;
                break;

            default:
                break;
        }
        pauseStage = state;
    }

    private static void drawArrow(int row, boolean left) {
        int flipped = !left ? 1 : 0;
        if (row == -1)
            return;
        int x;
        if (flipped != 0) {
            // Right-hand arrows end at x = 236; both sides rest on the bottom row, y = 319.
            x = 236 - cursorSprite.getFrameWidth(row);
        } else {
            x = 4;
        }
        int y = 319 - cursorSprite.getFrameHeight(row);
        cursorSprite.paintArrow(screenGraphics, row, x, y, 0);
    }

    private static void drawLocalizedText(Sprite text_set, String text,
            boolean drawFlipped) {
        // Digits are mapped to other characters of the sprite font before drawing.
        text = text.replace('0', '\344');
        text = text.replace('1', '\351');
        text = text.replace('2', '\332');
        text = text.replace('3', '\334');
        text = text.replace('6', '\323');
        text = text.replace('7', '\331');
        text = text.replace('4', '\315');
        text = text.replace('5', '\314');
        text = text.replace('6', '\363');
        text = text.replace('7', '\331');
        // right-aligned at the right edge unless drawn on the left side
        int flipped = !drawFlipped ? 1 : 0;
        int x_pos;
        int alight;
        if (flipped != 0) {
            x_pos = 236;
            alight = 8;
        } else {
            x_pos = 4;
            alight = 4;
        }
        // Anchor 8 is RIGHT and 4 is LEFT, combined with 0x20 (BOTTOM), so the baseline sits on
        // the last pixel row.
        text_set.drawString(screenGraphics, text, x_pos, 319, alight | 0x20);
    }

    private static void advance() {
        moveIndex++;
        // The history has a single slot and undoCount is capped at 1, so only the last move can be
        // undone; the modulo keeps moveIndex at 0.
        moveIndex %= 1;
        undoCount++;
        if (undoCount > 1)
            undoCount = 1;
        undoLocked = false;
        cardRevealed = false;
    }

    private static void stepBack() {
        // Undo is refused with no recorded move, or when the last move was already undone.
        if (undoCount == 0 || undoLocked)
            return;
        undoCount--;
        moveIndex--;
        if (moveIndex < 0)
            moveIndex = 0;
        // lock undo until the next move
        undoUsed = true;
        undoLocked = true;
        // The last move exposed a card, so field 0 of the source pile's top card is set back to 1
        // and that pile is marked for redraw.
        if (cardRevealed) {
            if (moveHistory[moveIndex][0] < boardSize
                    && pileCounts[moveHistory[moveIndex][0]] > 0) {
                boardCells[moveHistory[moveIndex][0]][pileCounts[moveHistory[moveIndex][0]] - 1][0] = 1;
                changedPile = moveHistory[moveIndex][0];
            }
            cardRevealed = false;
        }
        if (gameMode == 9 && handSize != 0) {
            selectSlot(handCards[0]);
        }
        // Replays the recorded move with source and target swapped, which reverses it.
        startMove(moveHistory[moveIndex][1], moveHistory[moveIndex][0],
                moveHistory[moveIndex][2]);
    }

    /**
     * Loads one stage per call, chosen by how far animMax has counted down from animTarget, which
     * spreads allocation and resource loading over several frames. The first stage runs when the
     * two are equal, then animTarget-1 down to animTarget-6.
     */
    private static void initStage() {

        if (animMax == animTarget) {
            backBuffer = Image.createImage(240, 320);
            screenGraphics2 = backBuffer.getGraphics();
            hintMoves = new int[52];
            touchX = new boolean[4];
            touchY = new boolean[4];
            touchY[0] = true;
            touchZ = new int[4];
            touchW = new int[4];
            return;
        }
        if (animMax == animTarget - 1) {
            bankStacks = new int[4][13][2];
            boardCells = new int[8][21][2];
            stockLeft = new int[8];
            lockRow = new int[8];
            activeRow = new int[8];
            fillBank = new int[DECK_SIZE];
            stockStack = new int[DECK_SIZE][2];
            foundations = new int[4][2];
            handCards = new int[2];
            pileCounts = new int[8];
            columnCounts = new int[4];
            moveHistory = new int[1][3];
            animTable = new int[2];
            scratchTable = new int[2];
            currentX = new int[2];
            currentY = new int[2];
            extraTable = new int[2];
            spareTable = new int[2];
            smallFont.prepare();
            supportTextName = new Sprite("/font_small_7.bsprite");
            supportTextName.prepare();
            supportTextName.spacing = 4;
            return;
        }
        if (animMax == animTarget - 2) {
            bottomPanel = new Sprite("/font_middle.bsprite");
            bottomPanel.spacing = 4;
            bottomPanel.prepare();
            loadMenuAssets();
            return;
        }
        if (animMax == animTarget - 3) {
            arrowSprite = new Sprite();
            arrowSprite.load("/big_arrows.bsprite", true);
            arrowSprite.init();
            cursorSprite = new Sprite();
            cursorSprite.load("/arrows.bsprite", true);
            cursorSprite.init();
            fillStock = new boolean[DECK_SIZE];
            return;
        }
        if (animMax == animTarget - 4) {
            itemLinger = new int[14];
            return;
        }
        if (animMax == animTarget - 5) {
            animTick = 0;
            sinTable = new short[181];
            byte buf[] = null;
            try {
                Object x = null;
                InputStream instr = "a".getClass().getResourceAsStream(
                        "/PSOL/cosin.bin");
                buf = new byte[sinTable.length * 2];
                for (int i = 0; i < sinTable.length * 2; i++) {
                    buf[i] = (byte) instr.read();
                }
                instr.close();
            } catch (Exception exception) {
            }
            // little-endian 16-bit values
            for (int i = 0; i <= 180; i++) {
                // Masking with 0xff stops the low byte from sign-extending. Example: bytes 0x34
                // then 0x12 give 0x1234; results above 0x7FFF become negative after the short
                // cast.
                sinTable[i] = (short) ((((buf[i * 2 + 1] & 0xff) << 8) | buf[i * 2] & 0xff));
            }
            return;
        }
        if (animMax == animTarget - 6) {
            // Last stage: loading is complete, so the demo starts.
            demoFlag = 1;
            startDemo();
            return;
        }
    }

    private static void drawBackground(Graphics pg) {
        // palette holds 4 colors, so level must stay in 0..3; the backdrop frame index needs
        // gameMode of 6 or more.
        pg.setColor(palette[level]);
        pg.fillRect(0, 0, 240, 320);
        backdropSprite.paintFrame(pg, gameMode - 6, 120, 123, 0, 0, 0);
        backdropSprite.paintFrame(pg, 4, 120, 173, 0, 0, 0);
    }

    private static void drawResultScreen() {
        drawFrame();
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(48, 128, 142, 24);
        screenGraphics.fillRect(35, 208, 167, 33);
        screenGraphics.fillRect(10, 128, 32, 74);
        screenGraphics.fillRect(196, 128, 32, 74);
        creditsScreen.paintFrame(screenGraphics, 0, 102, 160, 0, 0, 0);
        // The left column draws 8 - levelIndex markers and the right column levelIndex + 1, nine
        // in total. Example: levelIndex 2 gives left y = 194..154 and right y = 194, 186, 178.
        for (int i = levelIndex + 1; i < 9; i++) {
            creditsScreen.paintFrame(screenGraphics, 1, 10,
                    202 - 8 * (i - levelIndex), 0, 0, 0);
        }

        for (int i = 1; i <= levelIndex + 1; i++) {
            creditsScreen.paintFrame(screenGraphics, 1, 196, 202 - 8 * i, 0, 0,
                    0);
        }

        bottomPanel.style = 0;
        bottomPanel.drawString(screenGraphics,
                (new StringBuffer()).append(hints[37].toUpperCase()).append(
                        baseScores[levelIndex] * power(10, level)).toString(),
                120, 213, 17);
        bottomPanel.drawString(screenGraphics,
                (new StringBuffer()).append(hints[39].toUpperCase()).append(
                        credits).append("$").toString(), 120, 135, 17);
        backgroundSprite.paintFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
        drawArrow(4, false);
        drawArrow(6, true);
        smallFont.style = 1;
        // Example: levelIndex 8 gives 36, or 35 in mode 7.
        animStep = 4 * (levelIndex + 1);
        if (gameMode == 7 && levelIndex == 8) {
            animStep--;
        }
        smallFont.drawString(screenGraphics, (new StringBuffer()).append(
                animStep).append(" ").append(hints[82].toUpperCase())
                .toString(), 120, 227, 17);
        smallFont.style = 0;
        dirty = 0;
    }

    private static void drawFrame() {
        int i;
        if (backgroundDirty == 1 || needsRedraw) {
            screenGraphics2.setClip(0, 0, 240, 320);
            drawBackground(screenGraphics2);
            backgroundDirty = 0;
        }

        if (needsRedraw) {
            if (gameMode == 9) {
                for (i = 0; i < boardSize; i++)
                    drawCellColumn(i);

                drawHotIndicators();
            } else {
                for (i = 0; i < boardSize; i++)
                    drawBonusColumn(i);

                for (i = 0; i < 4; i++)
                    drawSideColumn(i);

            }
            if (gameMode != 8)
                drawStackPanel();
            else
                for (i = 0; i < 4; i++)
                    drawTopSlot(i);

            needsRedraw = false;
        } else if (changedPile != -1) {
            // Dirty-pile codes: below boardSize is a board column, 8..71 is a side column
            // (changedPile >> 4, so 16..31 is 1), 72 is the stack panel, 80 is the hot indicators,
            // and 74 and up is a top slot (74 is slot 0). 80 must be tested before the 74-and-up
            // branch.
            if (changedPile < boardSize) {
                if (gameMode == 9)
                    drawCellColumn(changedPile);
                else
                    drawBonusColumn(changedPile);
            } else if (changedPile >= 8 && changedPile < 72)
                drawSideColumn(changedPile >> 4);
            else if (changedPile == 72)
                drawStackPanel();
            else if (changedPile == 80)
                drawHotIndicators();
            else if (changedPile >= 74)
                drawTopSlot(changedPile - 74);
            changedPile = -1;
        }

        if (pauseUnit == 1
                && (pauseStage != 25 && pauseStage != 3
                        && pauseStage != 42 && !autoPlay))
            drawStatusBar(pauseStage == 33 ? 1 : 0);
        if (autoPlay && hintChanged) {
            // The footer is repainted only when the hint changes, and only inside the 60-pixel
            // band starting at y = 240.
            screenGraphics2.setClip(0, 240, 240, 60);
            footerSprite.paintFrame(screenGraphics2, 0, 120, 240, 0, 0, 0);
            if (moveX > 0 && boardGrid[plane][1] != -1) {
                int offset = 0;
                // A first field of 3 adds a second line, so the caption is raised 4 pixels.
                if (boardGrid[plane][0] == 3) {
                    offset = 4;
                    smallFont.drawString(screenGraphics2, hints[44], 120,
                            296, 33);
                }
                supportTextName.drawLabel(screenGraphics2,
                        captions[boardGrid[plane][1]], 120, 270 - offset, 3);
            }
            hintChanged = false;
        }
        screenGraphics2.setClip(0, 0, 240, 320);
        cursorSprite.paintFrame(screenGraphics2, 5, 22, 312, 0, 0, 0);
        // Anchor 20 is TOP|LEFT. The back buffer is composed first, so items drawn after this
        // overlay it.
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        if (!autoPlay && (optionsFlags & 1) != 0)
            resetClip();
        if (pauseStage != 25)
            drawPlayerUnit();
        try {
            // The clip is saved and restored so the timer text can be drawn across the whole
            // screen without changing the clip later drawing uses.
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipWidth = screenGraphics.getClipWidth();
            int clipHeight = screenGraphics.getClipHeight();
            screenGraphics.setClip(0, 0, 240, 320);

            // Anchor 24 is TOP|RIGHT, so the text ends at x = 120; elapsedTime is in milliseconds
            // and is shown in whole seconds.
            bottomPanel.drawString(screenGraphics, (new StringBuffer()).append(
                    "").append(elapsedTime / 1000L).toString(), 120, 301,
                    24);
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } catch (Exception exception) {
        }
    }

    /**
     * Frame index: the low 4 bits are added to an offset, 0x10 adds 30, a clear 0x20 bit adds 13,
     * and mode 8 adds 56. Example: 0x15 outside mode 8 gives 30 + 13 + 5 = 48, and 0x25 gives 5.
     * Code 13 uses frame 26 + level instead, or 82 + level in mode 8.
     */
    private static void drawIcon(Graphics g, int cardCode, int x, int y, boolean enabled) {
        int y_offs = 0;
        if (gameMode == 8)
            y_offs += 56;
        else
            y_offs += 0;
        if (cardCode == 13) {
            cardSprites.style = 0;
            if (gameMode == 8) {
                cardSprites.paintFrame(g, 82 + level, x, y, 0, 0, 0);
                return;
            }
            cardSprites.paintFrame(g, 26 + level, x, y, 0, 0, 0);
            return;
        }
        int n;
        if (((cardCode & 0x10) >> 4) == 0) {
            if ((cardCode & 0x20) == 0)
                y_offs += 13;
            n = y_offs + (cardCode & 0xf);
        } else {
            y_offs += 30;
            if ((cardCode & 0x20) == 0)
                y_offs += 13;
            n = y_offs + (cardCode & 0xf);
        }
        if (enabled)
            cardSprites.style = 1;
        else
            cardSprites.style = 0;
        cardSprites.paintFrame(g, n, x, y, 0, 0, 0);
    }

    private static void resetClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }

}
