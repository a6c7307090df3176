package PSOL;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state lives in static fields, so every GameScreen shares one game. Drawing targets a 240x320
 * screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static int[] keyBuffer = new int[8];
    static byte[] dataBytes;
    public static boolean menuRequested = false;
    public static int menuRelativeIndex = 0;
    public static boolean enabledFlag = true;
    public static int previousState = 2;
    public static int auxCounter;
    public static boolean fullRedraw;
    public static boolean[] showKeysHelp = new boolean[4];
    public static int[] pileValues;
    public static int selectedIndex = 0;
    public static int introIndex;
    public static int gameIndex;
    public static boolean pausedFlag;
    public static int frameDelay = 0;
    public static int[] themeColors = {171520, 10354688, 10387712, 14238};
    public static Sprite keysSprite;
    public static boolean tutorialActive;
    public static boolean restartPending;
    public static boolean pendingFollowUp;
    public static boolean settingFlag;
    public static boolean autoPlay;
    public static boolean moveRequested;
    public static boolean moveInProgress;
    public static boolean auxFlag;
    public static boolean secondaryFlag;
    public static boolean newGame;
    public static int queuedTarget;
    public static int lastTarget;
    public static Sprite mainFont;
    public static Sprite smallFont;
    public static Sprite labelFont;
    public static Sprite iconSprite;
    public static Sprite arrowSprite;
    public static SpriteAnimation turnAnimation;
    public static SpriteAnimation menuAnimation;
    public static String[] texts;
    public static int gameMode;
    public static Image splashImage;
    public static Image bufferImage;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int introPage;
    public static int arrowOffset;
    public static boolean[] introShown;
    public static int introStep;
    public static int[][] menuRanges;
    public static int state;
    public static int inGame;
    public static int nextState;
    public static int menuCursor;
    public static int tutorialStep;
    public static int selectedItem;
    public static int[][] tutorialSteps;
    public static int repeatCount;
    public static int hintIndex;
    public static int[] foundationCounts;
    public static int pileCount;
    public static int pendingCount;
    public static int[] lastMove;
    public static int cardsPlaced;
    public static int handIndex;
    public static int deckIndex;
    public static int frameCount;
    public static int transitionLength;
    public static int transitionStep;
    public static int originPile;
    public static int selectedPile;
    public static int boardDirty;
    public static int drawCursor;
    public static int scoreValue;
    public static int bonusValue;
    public static int timeValue;
    public static int waitCounter;
    public static int currentPile;
    public static int previousPile;
    public static int destinationPile;
    public static int cursorOffset;
    public static int activePile;
    public static int deckState;
    public static int movesLeft;
    public static int menuRedraw;
    public static int dialogRedraw;
    public static int flags;
    public static int menuId;
    public static int overlayState;
    public static int stockDrawn;
    public static int baseOffset;
    public static int rowOffset;
    public static int splashFrames;
    static int tipTimer;
    static int[] movePath;
    static boolean loopActive;
    public static boolean undoPending;

    // Draws and advances the current state; transitionStep >= 0 means a state transition is still running.
    private void paintState(Graphics graphics) {
        Graphics screen;
        (screen = GameScreen.screenGraphics).setClip(0, 0, 240, 320);
        try {
            switch (state) {
                case 1:
                    // Incremented before the test, so splashFrames == 0 holds only if it entered
                    // at -1. Otherwise the black fill depends on fullRedraw.
                    splashFrames++;
                    if (splashFrames == 0 || fullRedraw) {
                        screen.setClip(0, 0, 240, 320);
                        screen.setColor(0);
                        screen.fillRect(0, 0, 240, 320);
                    }
                    drawSplash(screen);
                    // Moves on after 44 frames if splashFrames started at 0. Dropping splashImage
                    // lets the image be collected.
                    if (splashFrames > 43) {
                        setState(21);
                        splashImage = null;
                    }
                    // return, not break, so frameCount is not advanced while the splash runs.
                    return;
                case 2:
                    drawBoard();
                    if ((flags & 0x40) != 0) {
                        tipTimer++;
                        // The tip is loaded once at frame 15 and drawn on frames 16 to 74.
                        // tipTimer is not reset here.
                        if (tipTimer == 15) {
                            loadTip();
                        }
                        if (tipTimer > 15 && tipTimer < 75) {
                            drawTip(GameScreen.screenGraphics);
                        }
                    }
                    updateGame();
                    // Handled after updateGame, so the frame's game step completes. previousState
                    // 2 marks where the menu returns to.
                    if (menuRequested) {
                        GameScreen.previousState = 2;
                        setState(11);
                        menuRequested = false;
                        stopSounds();
                    }
                    break;
                case 3:
                    if (transitionStep >= 0) {
                        switch (gameMode) {
                            case 6:
                                animateDeal();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Mode 9 keeps its piles. Every other mode resets each of the pileCount piles.
                    if (gameMode != 9) {
                        for (int i = 0; i < pileCount; i++) {
                            resetPile(i);
                        }
                    }
                    selectedPile = -1;
                    drawCursor = 1;
                    if ((flags & 8) != 0) {
                        // Coming back from state 36 skips the intro and help and returns straight
                        // to play.
                        if (GameScreen.previousState != 36) {
                            introStep = 0;
                            if (!introShown[introIndex]) {
                                setState(42);
                            } else {
                                setState(25);
                            }
                        } else {
                            stopSounds();
                            clearKeyStates();
                            setState(2);
                        }
                    } else {
                        clearKeyStates();
                        setState(2);
                    }
                    // Set after setState, so these values are what the next state starts with.
                    transitionLength = 1;
                    movePath = null;
                    break;
                case 4:
                    if (transitionStep >= 0) {
                        if (gameMode != 9) {
                            if (!autoPlay) {
                                animateDraw();
                                break;
                            }
                            animateAutoDraw();
                            break;
                        }
                        if (!autoPlay) {
                            animateFreeCellDraw();
                            break;
                        }
                        animateFreeCellAutoDraw();
                        break;
                    }
                    // A tutorial step of type 2 aimed at 53 or 48 holds this state, with no
                    // follow-up, until the tutorial moves on.
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                        break;
                    }
                    // Stock not yet turned and nothing drawn: turn it (deckState 1) and start a
                    // move toward pile 72.
                    if (GameScreen.deckState == 0 && stockDrawn == 0) {
                        GameScreen.deckState = 1;
                        destinationPile = 72;
                        startMove(activePile);
                        break;
                    }
                    // && binds tighter than ||: (mode 7 and isGameBlocked) or (mode 9 and
                    // isBoardBlocked). Each check runs only for its own mode.
                    if (gameMode == 7 && isGameBlocked() || gameMode == 9 && isBoardBlocked()) {
                        setState(35);
                        break;
                    }
                    setState(2);
                    break;
                case 5:
                    // Only steps 0 to 5 animate, and this state never leaves on its own.
                    if (transitionStep >= 0 && transitionStep <= 5) {
                        animateReturn();
                    }
                    break;
                case 6:
                    if (transitionStep >= 0) {
                        animateUndo();
                        break;
                    }
                    if (moveInProgress) {
                        finishMove();
                        moveInProgress = false;
                        break;
                    }
                    // Auto play: with no repeats left go back to state 4. Otherwise spend one of
                    // movesLeft and go to state 5.
                    if (autoPlay) {
                        if (repeatCount == 0) {
                            setState(4);
                            break;
                        }
                        movesLeft--;
                        setState(5);
                        break;
                    }
                    setState(2);
                    break;
                case 7:
                    if (gameMode != 9) {
                        if (transitionStep >= 0) {
                            animateMoveOut();
                            break;
                        }
                        // Pre-decrement, and only when autoPlay is set, since && short-circuits.
                        // With repeatCount 3 this gives 2 and goes to state 9; state 9 then gives
                        // 1 and repeats, and at 0 it falls through.
                        if (autoPlay && --repeatCount > 0) {
                            setState(9);
                            break;
                        }
                        // && binds tighter than ||, so this reads (queuedTarget != -1 and no move
                        // running) or autoPlay. Under autoPlay a move starts even with no queued
                        // target.
                        if (queuedTarget != -1 && !moveInProgress || autoPlay) {
                            moveInProgress = true;
                            destinationPile = queuedTarget;
                            moveRequested = true;
                            startMove(activePile);
                            queuedTarget = -1;
                            break;
                        }
                        // Mode 7 with nothing queued always sends the active pile to 72 and resets
                        // deckState to 0.
                        if (gameMode == 7) {
                            moveInProgress = true;
                            destinationPile = 72;
                            GameScreen.deckState = 0;
                            moveRequested = true;
                            startMove(activePile);
                            queuedTarget = -1;
                            break;
                        }
                        setState(2);
                        break;
                    }
                    setState(2);
                    break;
                case 8:
                    if (transitionStep >= 0) {
                        animateMoveIn();
                        break;
                    }
                    // Win: all four foundations at 13 cards, or in mode 7 all 52 cards placed.
                    // This is checked before the tutorial and follow-up holds, so a win is never
                    // delayed by them.
                    if (foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13 || gameMode == 7 && cardsPlaced == 52) {
                        clearKeyStates();
                        setState(43);
                        break;
                    }
                    // Same tutorial hold as state 4, except target 53 only holds while waitCounter
                    // is 0.
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && (tutorialSteps[tutorialStep][2] == 53 && waitCounter == 0 || tutorialSteps[tutorialStep][2] == 48)) {
                        break;
                    }
                    // One-shot: cleared before moving to state 33 so the follow-up runs once.
                    if (pendingFollowUp) {
                        pendingFollowUp = false;
                        setState(33);
                        break;
                    }
                    setState(2);
                    break;
                case 9:
                    if (transitionStep >= 0) {
                        animateRepeat();
                        break;
                    }
                    if (autoPlay && --repeatCount > 0) {
                        setState(9);
                        break;
                    }
                    if (queuedTarget != -1 && !moveInProgress) {
                        moveInProgress = true;
                        destinationPile = queuedTarget;
                        startMove(activePile);
                        queuedTarget = -1;
                        break;
                    }
                    setState(2);
                    break;
                case 10:
                    if (transitionStep >= 0) {
                        animateShuffle();
                        break;
                    }
                    setState(2);
                    break;
                case 11:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 47:
                case 48:
                    {
                        int i = 0;
                        // menuId 1 gets only the background redraw. Panels below are for menus 0
                        // and 2 to 6.
                        if (dialogRedraw == 1 || menuRedraw == 1 || menuId == 1) {
                            drawMenuBackground();
                        }
                        if (menuId != 0 && menuId != 2 && menuId != 4 && menuId != 3 && menuId != 6 && menuId != 5) {
                            break;
                        }
                        // The clip limits each repaint to a 16-pixel strip. The strip is restored
                        // from bufferImage before drawPanel, so only that strip changes each
                        // frame. Anchor 20 is TOP|LEFT.
                        GameScreen.screenGraphics.setClip(30, 120, 180, 16);
                        GameScreen.screenGraphics.drawRegion(bufferImage, 30, 120, 180, 16, 0, 30, 120, 20);
                        drawPanel(30, 120, 180, 112, true);
                        // Cursor position within this menu's range, for example range start 10 and
                        // cursor 12 give 2.
                        menuRelativeIndex = menuCursor - menuRanges[menuId][0];
                        // scroll arrows only for menus with enough entries
                        if (menuId != 6 && menuId != 5 && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
                            // Top arrow sits at 130 - arrowOffset, and the bottom one at 222 +
                            // arrowOffset. The two move apart as arrowOffset grows.
                            arrowSprite.paintFrame(GameScreen.screenGraphics, 2, 120, 120 - arrowOffset + 10, 0, 0, 0);
                        }
                        // Menu 5 uses a 64-high panel, so its bottom strip is at 120 + 64 - 16 =
                        // 168. The others are 112 high, giving 216.
                        if (menuId == 5) {
                            GameScreen.screenGraphics.setClip(30, 168, 180, 16);
                            GameScreen.screenGraphics.drawRegion(bufferImage, 30, 168, 180, 16, 0, 30, 168, 20);
                            drawPanel(30, 120, 180, 64, true);
                        } else {
                            GameScreen.screenGraphics.setClip(30, 216, 180, 16);
                            GameScreen.screenGraphics.drawRegion(bufferImage, 30, 216, 180, 16, 0, 30, 216, 20);
                            drawPanel(30, 120, 180, 112, true);
                            // menuId 5 cannot reach this branch, so only 6 needs excluding.
                            if (menuId != 6 && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
                                arrowSprite.paintFrame(GameScreen.screenGraphics, 3, 120, 232 + arrowOffset - 10, 0, 0, 0);
                            }
                        }
                        drawMenuItems();
                        break;
                    }
                case 13:
                    if (transitionStep >= 0) {
                        animateCollect();
                        break;
                    }
                    setState(2);
                    break;
                case 21:
                    if (transitionStep >= 0) {
                        loadStep();
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        GameScreen.screenGraphics.setColor(0);
                        GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
                        // Filled part is steps done out of transitionLength, for example length 10
                        // and step 7 give 3 of 10.
                        drawProgressBar(GameScreen.screenGraphics, transitionLength - transitionStep, transitionLength, 300);
                        smallFont.palette = 1;
                        smallFont.drawString(GameScreen.screenGraphics, texts[33].toUpperCase(), 20, 290, 20);
                        smallFont.palette = 0;
                        transitionStep--;
                        break;
                    }
                    // Keeps bit 0x10 of flags in step with the jukebox music setting before the
                    // first track starts.
                    if (jukebox.Jukebox.musicOn) {
                        flags |= 0x10;
                    } else {
                        flags &= ~0x10;
                    }
                    setState(54);
                    playTrack(0);
                    break;
                case 22:
                    if (transitionStep >= 0) {
                        animateRedeal();
                        break;
                    }
                    // Cleared once the redeal animation ends, before state 33 runs.
                    pendingCount = 0;
                    setState(33);
                    break;
                case 23:
                    if (transitionStep >= 0) {
                        animateHint();
                        break;
                    }
                    setState(2);
                    break;
                case 24:
                    {
                        if (transitionStep >= 0) {
                            drawBoard();
                            transitionStep--;
                            break;
                        }
                        // A pending undo goes to the redeal in state 22 instead of the pile
                        // redraw.
                        if (undoPending) {
                            setState(22);
                            undoPending = false;
                            break;
                        }
                        // Destination (lastMove[1]) first, then the source (lastMove[0]).
                        drawPile(lastMove[1]);
                        drawBoard();
                        // The source pile is drawn with deckState forced to 0 when it is pile 72.
                        // The saved value is put back before the next drawBoard, so only that one
                        // pile sees the change.
                        int savedDeckState = GameScreen.deckState;
                        if (lastMove[0] == 72) {
                            GameScreen.deckState = 0;
                        }
                        drawPile(lastMove[0]);
                        GameScreen.deckState = savedDeckState;
                        drawBoard();
                        setState(2);
                        break;
                    }
                case 25:
                    if (dialogRedraw == 1) {
                        drawPauseScreen();
                    }
                    break;
                case 26:
                    if (menuRedraw == 1 || dialogRedraw == 1) {
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        GameScreen.screenGraphics.drawImage(bufferImage, 0, 0, 0);
                        mainFont.palette = 0;
                        drawSoftKey(mainFont, texts[28].toUpperCase(), true);
                        highlightSoftKey(-1, false);
                        menuRedraw = 0;
                    }
                    GameScreen.screenGraphics.setClip(18, 175, 135, 50);
                    GameScreen.screenGraphics.drawImage(bufferImage, 0, 0, 0);
                    menuAnimation.paint(GameScreen.screenGraphics);
                    // After animation 2 finishes, the menu animation drops back to 0. The text box
                    // is drawn only while animation 0 plays.
                    if (menuAnimation.animation == 2 && menuAnimation.isFinished()) {
                        menuAnimation.setAnimation(0);
                        break;
                    }
                    if (menuAnimation.animation == 0) {
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        drawTextBox(GameScreen.screenGraphics, labelFont, 0, texts[111].toUpperCase(), 2, 10, 4, true, 0);
                    }
                    break;
                case 27:
                    if (transitionStep >= 0) {
                        animateAutoPlay();
                        break;
                    }
                    continueAutoPlay(2);
                    break;
                case 30:
                    if (transitionStep >= 0) {
                        // Steps count down, so work runs highest first. 3 fills the back buffer
                        // with the keys help or black, 2 frees images, 1 loads game images, 0
                        // prepares the game. prepareGame must stay last, after the images it needs
                        // are loaded.
                        switch (transitionStep) {
                            case 0:
                                prepareGame(!newGame);
                                break;
                            case 1:
                                loadGameImages();
                                break;
                            case 2:
                                freeImages();
                                break;
                            case 3:
                                GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                                freeImages();
                                if (showKeysHelp[gameMode - 6]) {
                                    if (keysSprite == null) {
                                        keysSprite = new Sprite();
                                        keysSprite.load("/keys.bsprite", true);
                                    }
                                    bufferGraphics.setClip(0, 0, 240, 320);
                                    bufferGraphics.setColor(527397);
                                    bufferGraphics.fillRect(0, 0, 240, 320);
                                    keysSprite.paintFrame(bufferGraphics, 0, 100, 100, 0, 0, 0);
                                    if (gameMode != 9 && gameMode != 7) {
                                        keysSprite.paintFrame(bufferGraphics, 1, 100, 100, 0, 0, 0);
                                    }
                                    // The sprite is only painted once into bufferImage, so the
                                    // reference is dropped right away. The buffer keeps the
                                    // picture.
                                    keysSprite = null;
                                    break;
                                }
                                bufferGraphics.setClip(0, 0, 240, 320);
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                        GameScreen.screenGraphics.drawImage(bufferImage, 0, 0, 0);
                        drawProgressBar(GameScreen.screenGraphics, transitionLength - transitionStep, transitionLength, 300);
                        // The loading text is only drawn on the last five steps, 4 down to 0.
                        if (transitionStep < 5) {
                            smallFont.palette = 1;
                            smallFont.drawString(GameScreen.screenGraphics, texts[33], 20, 290, 20);
                            smallFont.palette = 0;
                        }
                        transitionStep--;
                    }
                    // Without keys help, a negative step is bumped to 5. The next frame runs step
                    // 5 (no work), counts down to 4 and passes the check below in that same frame.
                    // With keys help shown, the blinking prompt stays until transitionStep is set
                    // to 4 elsewhere.
                    if (showKeysHelp[gameMode - 6]) {
                        if (transitionStep < 0) {
                            GameScreen.screenGraphics.drawImage(bufferImage, 0, 0, 0);
                            // blinking prompt
                            if (frameCount % 10 < 5) {
                                // Only used here, so this line must stay below the check that
                                // gameMode is 6 to 9: showKeysHelp has four entries and is indexed
                                // by gameMode - 6, so any other gameMode here throws an index
                                // exception.
                                mainFont.palette = 0;
                                mainFont.drawString(GameScreen.screenGraphics, texts[143], 120, 300, 17);
                            }
                        }
                    } else if (transitionStep < 0) {
                        transitionStep = 5;
                    }
                    if (transitionStep == 4) {
                        clearKeyStates();
                        overlayState = 0;
                        // Cleared so the keys help for this mode is shown only once.
                        showKeysHelp[gameMode - 6] = false;
                        // A new game resets the piles and deals here, then goes straight to play.
                        // Otherwise state 3 does the pile reset.
                        if (newGame) {
                            if (gameMode != 9) {
                                for (int i = 0; i < pileCount; i++) {
                                    resetPile(i);
                                }
                            }
                            GameScreen.previousState = 2;
                            newDeal();
                            menuCursor = menuRanges[2][0];
                            menuId = 2;
                            setState(2);
                        } else {
                            setState(3);
                        }
                    }
                    break;
                case 31:
                    if (transitionStep >= 0) {
                        animateDrop();
                        break;
                    }
                    // Only indices below pileCount are real piles; 72 is not reset here.
                    if (previousPile < pileCount) {
                        resetPile(previousPile);
                    }
                    // A stock-to-stock move turns the stock: deckState 1 and the cursor moved to
                    // baseOffset + rowOffset + 4.
                    if (GameScreen.deckState == 0 && previousPile == 72 && currentPile == 72) {
                        GameScreen.deckState = 1;
                        drawCursor = 1;
                        cursorOffset = baseOffset + rowOffset + 4;
                        drawBoard();
                    }
                    if (foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13 || gameMode == 7 && cardsPlaced == 52) {
                        fullRedraw = true;
                        drawBoard();
                        menuRequested = false;
                        clearKeyStates();
                        setState(43);
                        break;
                    }
                    if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 48) {
                        break;
                    }
                    // previousState 31 tells state 33 to try auto-complete after this drop.
                    previousPile = currentPile;
                    GameScreen.previousState = 31;
                    setState(33);
                    break;
                case 33:
                    if (transitionStep >= 0) {
                        // The board is marked dirty on the first transition frame and again when
                        // it ends.
                        if (transitionStep == transitionLength) {
                            boardDirty = 1;
                        }
                        drawBoard();
                        // The turn animation starts looping once 10 steps remain, at 203, 296.
                        if (transitionStep == 10) {
                            turnAnimation.loopCount = -1;
                            turnAnimation.setAnimation(2);
                            turnAnimation.setPosition(203, 296);
                        }
                        turnAnimation.paint(GameScreen.screenGraphics);
                        transitionStep--;
                        break;
                    }
                    boardDirty = 1;
                    if (gameMode == 7) {
                        // Mode 7 keeps going toward lastTarget until isGameBlocked reports a
                        // block.
                        if (!isGameBlocked()) {
                            destinationPile = lastTarget;
                            startMove(lastTarget);
                            break;
                        }
                        setState(35);
                        break;
                    }
                    if (gameMode == 9) {
                        if (isBoardCleared()) {
                            clearKeyStates();
                            setState(43);
                            break;
                        }
                        if (isBoardBlocked()) {
                            setState(35);
                            break;
                        }
                        // After a move from a real pile, mode 9 continues auto play. Otherwise
                        // control returns to the player.
                        if (previousPile < pileCount) {
                            continueAutoPlay(2);
                            break;
                        }
                        setState(2);
                        break;
                    }
                    if (GameScreen.previousState == 31) {
                        // State 2 follows only when tryAutoComplete returns false. On true the
                        // state is left as it is.
                        if (!tryAutoComplete(true)) {
                            setState(2);
                        }
                        break;
                    }
                    setState(2);
                    break;
                case 35:
                    if (dialogRedraw == 1) {
                        drawBoard();
                        mainFont.measureWrapped(texts[59]);
                        // Frame height is the wrapped text height plus 25, for example 30 gives
                        // 55. The footer is bottom-anchored (33 = HCENTER|BOTTOM) 5 pixels above
                        // the frame's lower edge.
                        int i = 10 + Sprite.wrappedHeight + 15;
                        drawFrame(1, 141, 236, i);
                        mainFont.palette = 1;
                        mainFont.drawWrappedString(GameScreen.screenGraphics, texts[59], 120, 146, 17);
                        smallFont.palette = 1;
                        smallFont.drawWrappedString(GameScreen.screenGraphics, texts[44], 120, 141 + i - 5, 33);
                        smallFont.palette = 0;
                    }
                    break;
                case 36:
                case 39:
                case 55:
                    if (dialogRedraw == 1) {
                        drawBoard();
                        drawFrame(1, 270, 237, 50);
                        mainFont.palette = 1;
                        int i = 144;
                        if (state == 55) {
                            i = 16;
                        }
                        if (state == 39) {
                            i = 57;
                        } else if (state == 36) {
                            i = 51;
                        }
                        mainFont.drawWrappedString(GameScreen.screenGraphics, texts[i].toUpperCase(), 120, 275, 17);
                        mainFont.palette = 0;
                        drawSoftKey(mainFont, texts[53].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[52].toUpperCase(), true);
                        // Reset so the dialog is drawn once per redraw request, not every frame.
                        dialogRedraw = 0;
                    }
                    break;
                case 37:
                    if (dialogRedraw == 1) {
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        drawFrame(1, 270, 237, 50);
                        mainFont.palette = 1;
                        mainFont.drawWrappedString(GameScreen.screenGraphics, texts[40].toUpperCase(), 120, 275, 17);
                        mainFont.palette = 0;
                        drawSoftKey(mainFont, texts[53].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[52].toUpperCase(), true);
                        dialogRedraw = 0;
                    }
                    break;
                case 38:
                    if (dialogRedraw == 1) {
                        if (overlayState == 0) {
                            drawBoard();
                        }
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        drawFrame(1, 270, 237, 50);
                        mainFont.palette = 1;
                        mainFont.drawWrappedString(GameScreen.screenGraphics, texts[55].toUpperCase(), 120, 275, 17);
                        mainFont.palette = 0;
                        drawSoftKey(mainFont, texts[53].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[52].toUpperCase(), true);
                        dialogRedraw = 0;
                    }
                    break;
                case 40:
                    if (dialogRedraw == 1) {
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        drawFrame(1, 270, 237, 50);
                        mainFont.palette = 1;
                        mainFont.drawWrappedString(GameScreen.screenGraphics, texts[58].toUpperCase(), 120, 275, 17);
                        drawSoftKey(mainFont, texts[53].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[52].toUpperCase(), true);
                        mainFont.palette = 0;
                        dialogRedraw = 0;
                    }
                    break;
                case 42:
                    drawCursor = 0;
                    drawBoard();
                    if ((flags & 1) == 0) {
                        drawIntroPage();
                    }
                    // Each intro page shows for 150 frames. After page 1 the intro ends in state
                    // 25.
                    if (frameCount == 150) {
                        frameCount = 0;
                        if (introPage < 1) {
                            introPage++;
                        } else {
                            drawCursor = 1;
                            clearKeyStates();
                            setState(25);
                        }
                    }
                    break;
                case 45:
                    if (transitionStep >= 0) {
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        GameScreen.screenGraphics.setColor(0);
                        GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
                        drawProgressBar(GameScreen.screenGraphics, transitionLength - transitionStep, transitionLength, 300);
                        smallFont.palette = 1;
                        smallFont.drawString(GameScreen.screenGraphics, texts[33], 20, 290, 20);
                        smallFont.palette = 0;
                        switch (transitionStep) {
                            case 0:
                                // Step 0 picks the menu and cursor to open. For nextState 34 it
                                // switches state at once and sets nextState back to 11.
                                if (GameScreen.previousState == 28) {
                                    menuId = 1;
                                    menuCursor = gameMode;
                                    break;
                                }
                                if (GameScreen.previousState == 26) {
                                    menuId = 0;
                                    menuCursor = 1;
                                    break;
                                }
                                if (nextState == 34) {
                                    setState(34);
                                    nextState = 11;
                                    break;
                                }
                                if (inGame != 0) {
                                    menuId = 1;
                                    menuCursor = gameMode;
                                    break;
                                }
                                menuId = 0;
                                break;
                            case 1:
                                loadMenuData();
                                menuRequested = false;
                                break;
                            case 2:
                                // Images are freed before the menu images load, and collection is
                                // run on two steps to free memory.
                                freeImages();
                                loadMenuImages();
                                System.gc();
                                break;
                            case 3:
                                System.gc();
                                break;
                            default:
                                break;
                        }
                        transitionStep--;
                        break;
                    }
                    // restartPending is cleared on every path out of loading.
                    if (GameScreen.previousState == 46) {
                        setState(56);
                    } else if (restartPending) {
                        setState(56);
                    } else {
                        inGame = 1;
                        setState(11);
                    }
                    restartPending = false;
                    break;
                case 49:
                    if (dialogRedraw == 1) {
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        GameScreen.screenGraphics.drawImage(bufferImage, 0, 0, 20);
                        drawMenuBackground();
                        drawPanel(1, 270, 237, 50, false);
                        mainFont.palette = 1;
                        mainFont.drawString(GameScreen.screenGraphics, texts[47].toUpperCase(), 120, 275, 17);
                        mainFont.palette = 0;
                        drawSoftKey(mainFont, texts[28].toUpperCase(), true);
                        highlightSoftKey(-1, false);
                        dialogRedraw = 0;
                    }
                    break;
                case 50:
                    if (dialogRedraw == 1) {
                        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
                        GameScreen.screenGraphics.setColor(0);
                        GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
                        drawFrame(1, 140, 238, 42);
                        mainFont.palette = 0;
                        mainFont.drawWrappedString(GameScreen.screenGraphics, texts[125].toUpperCase(), 120, 161, 3);
                        drawSoftKey(mainFont, texts[53].toUpperCase(), false);
                        drawSoftKey(mainFont, texts[52].toUpperCase(), true);
                        dialogRedraw = 0;
                    }
                    break;
                case 53:
                    if (transitionStep >= 0) {
                        animateOptions();
                        break;
                    }
                    setState(2);
                    break;
                case 54:
                    GameScreen.screenGraphics.setColor(0);
                    GameScreen.screenGraphics.fillRect(0, 0, 240, 320);
                    GameScreen.screenGraphics.drawImage(bufferImage, 0, 0, 20);
                    // Blinks: drawn on 5 of every 10 frames.
                    if (frameCount % 10 < 5) {
                        mainFont.palette = 2;
                        mainFont.drawWrappedString(GameScreen.screenGraphics, texts[143].toUpperCase(), 120, 160, 3);
                    }
                    break;
                case 63:
                    loopActive = false;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }
        frameCount++;
    }
}
